package com.calnera.bookmap.pipper.whatif;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The rule sentences of the What-If lab. */
class WhatIfTextTest {

    @Test
    void comparedTextCountsDecidedChangedAndUnsettled() {
        // 10 trades: 8 decided, 3 of them changed, 2 can't tell.
        RiskPlan.Stats stats = new RiskPlan.Stats(10, 8, 2, 3, 0);
        assertEquals("Compared on 8 trades (3 changed). 2 can't be settled from what was recorded.",
                WhatIfText.comparedText(stats));
        assertEquals("Compared on 1 trade (0 changed).",
                WhatIfText.comparedText(new RiskPlan.Stats(1, 1, 0, 0, 0)));
    }
}

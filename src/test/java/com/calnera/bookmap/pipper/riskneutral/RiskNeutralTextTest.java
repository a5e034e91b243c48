package com.calnera.bookmap.pipper.riskneutral;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

/** The risk-neutral solver and the stop sentence that names its resting order. */
class RiskNeutralTextTest {

    @Test
    void restingCoverOrderIsNamedAtItsPrice() {
        // Long 3 at 100 with 2 pt risk each: exits at 103 and 104 cover the last contract.
        RiskNeutralSolver.RiskNeutralResult plan = RiskNeutralSolver.computePlan(
                1, 100, 2, 0, 3, List.of(104.0, 103.0), 2, 5, 0.25);
        assertTrue(plan.covered);
        assertEquals(104, plan.coverPrice, 1e-9);
        RiskNeutralText.StatusMessage text = RiskNeutralText.stopStatusWithOrder(3, -2, 0, 1, false, plan);
        assertTrue(text.text.contains("RN order in at 104"), text.text);
    }
}

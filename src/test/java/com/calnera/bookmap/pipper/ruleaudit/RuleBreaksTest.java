/*
 * Checks RuleBreaks.evaluate on hand-built RuleInput values: an open trade with no stop past the
 * daily loss limit, a flat trade, and a long that added at a lower price. The first test also
 * passes the verdict through serialize and parse, and checks that both the broken and unknown sets
 * come back unchanged.
 */
package com.calnera.bookmap.pipper.ruleaudit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class RuleBreaksTest {

    @Test
    void openTradeWithoutAStopAndPastTheDailyLimitBreaksBothRules() {
        RuleBreaks.RuleInput in = new RuleBreaks.RuleInput();
        in.tradeOpen = true;
        in.maxDailyLoss = 500.0;
        // A daily P&L of −520 is past the 500 limit, so DAILY_LOSS is expected alongside NO_STOP.
        in.dailyPnl = -520.0;
        in.maxTradeLoss = 0.0;
        RuleBreaks.RuleVerdict verdict = RuleBreaks.evaluate(in);
        assertTrue(verdict.broken.containsAll(
                List.of(RuleBreaks.RuleFlag.NO_STOP, RuleBreaks.RuleFlag.DAILY_LOSS)));
        // The stored string must parse back to equal broken and unknown sets.
        RuleBreaks.RuleVerdict stored = RuleBreaks.RuleVerdict.parse(verdict.serialize());
        assertEquals(verdict.broken, stored.broken);
        assertEquals(verdict.unknown, stored.unknown);
    }

    @Test
    void flatTradeLeavesStopRulesUnchecked() {
        RuleBreaks.RuleInput in = new RuleBreaks.RuleInput();
        // With the position flat, NO_STOP goes into unknown rather than broken.
        in.flat = true;
        RuleBreaks.RuleVerdict verdict = RuleBreaks.evaluate(in);
        assertFalse(verdict.broken.contains(RuleBreaks.RuleFlag.NO_STOP));
        assertTrue(verdict.unknown.contains(RuleBreaks.RuleFlag.NO_STOP));
    }

    @Test
    void addingToALosingLongBreaksTheAddRule() {
        RuleBreaks.RuleInput in = new RuleBreaks.RuleInput();
        in.isLong = true;
        // One contract at 100, one more added at 90: the average falls to 95.
        in.fills = List.of(new RuleBreaks.Fill(1, 2, 95.0, 90.0, 1000L));
        assertTrue(RuleBreaks.evaluate(in).broken.contains(RuleBreaks.RuleFlag.ADDED_TO_LOSER));
    }
}

/*
 * Checks that trade insights build pattern groups from repeated problems. Two losing trades share
 * both a recorded error and a broken no-stop rule, which gives one ERROR group and one RULE_BREAK
 * group. A third, clean winning trade appears in neither group. The second test checks the outcome
 * and loss streak recorded for a trade that follows a loss on the same instrument.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import static com.calnera.bookmap.pipper.analytics.chart.BTrades.DAY;
import static com.calnera.bookmap.pipper.analytics.chart.BTrades.MIN;
import static com.calnera.bookmap.pipper.analytics.chart.BTrades.T0;
import static com.calnera.bookmap.pipper.analytics.chart.BTrades.trade;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calnera.bookmap.pipper.fees.NetPnlCalculator;
import com.calnera.bookmap.pipper.ruleaudit.RuleBreaks;
import java.util.List;
import org.junit.jupiter.api.Test;

class BTradeInsightsTest {

    @Test
    void repeatedRuleBreaksAndErrorsFormPatterns() {
        // The parsed verdict lists no_stop as broken, and both losing trades share this one check
        // object.
        RuleBreakStats.TradeRuleCheck noStop = new RuleBreakStats.TradeRuleCheck(
                RuleBreaks.RuleVerdict.parse("v1;broken=no_stop"), true, false, 0L);
        List<TradeSummary> trades = List.of(
                trade("a", T0, T0 + 5 * MIN, -50)
                        .context(0, false, null, List.of("late entry"), List.of(), List.of(), false)
                        .build().withAnalysis(noStop),
                trade("b", T0 + DAY, T0 + DAY + 5 * MIN, -30)
                        .context(0, false, null, List.of("late entry"), List.of(), List.of(), false)
                        .build().withAnalysis(noStop),
                trade("c", T0 + 2 * DAY, T0 + 2 * DAY + 5 * MIN, 40).build());
        // The same list is passed as both trade arguments, with default session hours and 30 as
        // the last argument.
        TradeInsights.TradeReport report = TradeInsights.buildReport(trades, trades,
                NetPnlCalculator.PnlBasis.GROSS, SessionHours.defaults(), 30);
        // The labels are sorted, so the order of the groups does not matter for this assertion;
        // the rule-break label is a readable phrase, not the raw rule key.
        List<String> labels = report.groups.stream().map(g -> g.kind + ":" + g.label).sorted().toList();
        assertEquals(List.of("ERROR:late entry", "RULE_BREAK:no stop order in"), labels);
        // Each group holds both losing trades, so the count is 2 whichever group comes first.
        assertEquals(2, report.groups.get(0).trades.size());
    }

    @Test
    void theTradeJustBeforeMayBeOnTheSameInstrument() {
        // Both trades share the default instrument; b enters 5 minutes after a closes at a loss
        // and has the same error, so the two form a group.
        List<TradeSummary> trades = List.of(
                trade("a", T0, T0 + 5 * MIN, -50)
                        .context(0, false, null, List.of("late entry"), List.of(), List.of(), false).build(),
                trade("b", T0 + 10 * MIN, T0 + 15 * MIN, 20)
                        .context(0, false, null, List.of("late entry"), List.of(), List.of(), false).build());
        TradeInsights.TradeReport report = TradeInsights.buildReport(trades, trades,
                NetPnlCalculator.PnlBasis.GROSS, SessionHours.defaults(), 30);
        TradeInsights.TradeMetrics later = report.groups.get(0).trades.get(0);
        // The first metrics row of the only group records outcome "loss" and a streak of one
        // consecutive loss; only trade a lost.
        assertEquals("loss", later.outcome);
        assertEquals(1, later.consecutiveLosses);
    }
}

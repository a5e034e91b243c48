/*
 * Checks that the plan report's tagged rows are grouped by the grade set through each trade's
 * context and not by its label. The two trades share the "Breakout" label but carry grades "B" and
 * "A". The rows must come out in the order A, then B, even though the B trade is given first.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import static com.calnera.bookmap.pipper.analytics.chart.BTrades.MIN;
import static com.calnera.bookmap.pipper.analytics.chart.BTrades.T0;
import static com.calnera.bookmap.pipper.analytics.chart.BTrades.trade;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import org.junit.jupiter.api.Test;

class APlanReportTest {

    @Test
    void tradeGradesGroupBySelfGradeNotTrigger() {
        // Both trades share the label and timings and differ only in grade and P&L, so two rows
        // can only come from grouping by grade.
        List<TradeSummary> trades = List.of(
                trade("a", T0, T0 + 5 * MIN, 100).context(0, false, "B", List.of(), List.of(), List.of(), false)
                        .label("Breakout").build(),
                trade("b", T0, T0 + 5 * MIN, -40).context(0, false, "A", List.of(), List.of(), List.of(), false)
                        .label("Breakout").build());
        PlanReport report = PlanReport.builder().setReturnBasis(TradeStatistics2.FeeBasis.GROSS)
                .setTrades(trades, null).build();
        assertEquals(List.of("A", "B"), report.tagged.stream().map(TradeStats.GroupRow::getLabel).toList());
    }
}

/*
 * Covers two summaries built from test trades. The context summary groups four trades by their
 * manual opening context and counts its coverage: two trades carry a context, and one of the other
 * two counts as old format. The test checks the day-type entry's totals and its labels, and that
 * sorting puts the Long bias first. The emergency stop summary counts facts from planned exits
 * attached to two of three trades and is described as four text lines.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import static com.calnera.bookmap.pipper.analytics.chart.BTrades.T0;
import static com.calnera.bookmap.pipper.analytics.chart.BTrades.trade;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.calnera.bookmap.pipper.context.OpeningContext;
import com.calnera.bookmap.pipper.exit2.PlannedExit;
import com.calnera.bookmap.pipper.fees.NetPnlCalculator;
import java.util.List;
import org.junit.jupiter.api.Test;

class BContextStatsTest {
    /**
     * Builds a manual context in which only the day type, the bias and the "Open" argument are
     * set; every other field is null and both times are T0.
     */
    private static OpeningContext context(String dayType, String bias) {
        return new OpeningContext(OpeningContext.ContextSource.MANUAL, T0, T0, null, null, null, null, null,
                dayType, null, bias, null, null, null, null, null, null, null, null, null, null,
                "Open", null, null);
    }

    @Test
    void openingContextGroupsTradesAndCountsCoverage() {
        // Only trade a has a strategy, and only trades a and b get an opening context; both
        // contexts use day type Trend but opposite biases.
        List<TradeSummary> trades = List.of(
                trade("a", T0, T0 + 1000, 100).strategy("Breakout").openingContext(context("Trend", "Long")).build(),
                trade("b", T0, T0 + 1000, -50).openingContext(context("Trend", "Short")).build(),
                trade("c", T0, T0 + 1000, 20).contract(null, null, TradeStatus.CAPTURED_FRESH_MATCHED).build(),
                trade("d", T0, T0 + 1000, 20).build());
        Curves.ContextSummary summary = Curves.buildContext(trades, NetPnlCalculator.PnlBasis.GROSS);
        assertEquals(4, summary.getTotalTrades());
        assertEquals(2, summary.getTradesWithContext());
        assertEquals(1, summary.getOldFormatCount());
        Curves.ContextEntry dayType = summary.getEntries().stream()
                .filter(e -> e.getGroup().equals("Day type")).findFirst().orElseThrow();
        // The label puts the trade symbol before the value; trades built without a convention
        // carry ESZ6.
        assertEquals("ESZ6 · Trend", Curves.label(dayType));
        assertEquals(2, dayType.getTradeCount());
        // Trades a (+100) and b (-50) share the Trend day type: one win in two trades gives 0.5,
        // and 100 - 50 = 50.
        assertEquals(0.5, dayType.getWinRate(), 1e-9);
        assertEquals(50.0, dayType.getTotalPnl(), 1e-9);
        // Trade b has no strategy, so its per-setup entry shows "(no setup)" between the symbol
        // and the day type.
        assertNotNull(summary.getEntries().stream()
                .filter(e -> Curves.label(e).equals("ESZ6 · (no setup) · Trend")).findFirst().orElse(null));
        // After sorting, the first bias entry must be Long, the bias of the +100 trade, ahead of
        // Short.
        assertEquals("Long", Curves.sortedEntries(summary.getEntries()).stream()
                .filter(e -> e.getGroup().equals("Bias")).findFirst().orElseThrow().getValue());
    }

    @Test
    void emergencyStopSummaryCountsPlannedExitFacts() {
        PlannedExit passedAndFilled = new PlannedExit(6000, 6000, 5999.5, T0 + 500, false, 1, 5998);
        PlannedExit untouched = new PlannedExit(6010, 6010, Double.NaN, 0, false, 0, Double.NaN);
        EmergencyStopStats.EmergencyStopSummary summary = EmergencyStopStats.summarize(List.of(
                trade("a", T0, T0 + 1000, -80).build().withSource(passedAndFilled),
                trade("b", T0, T0 + 1000, 40).build().withSource(untouched),
                trade("c", T0, T0 + 1000, 40).build()));
        assertEquals(3, summary.tradeCount);
        // Two of the three trades carry planned-exit facts and the third carries none, which gives
        // 2 emergency stops across 3 trades.
        assertEquals(2, summary.emergencyStopCount);
        assertEquals(1, summary.passedPlannedExitCount);
        assertEquals(1, summary.stopFilledCount);
        assertEquals(1, summary.movedFartherCount);
        // Each of the passed, filled and moved-farther counts is 1, and the summary is described
        // in four lines.
        assertEquals(4, EmergencyStopStats.describeSummary(summary).size());
    }
}

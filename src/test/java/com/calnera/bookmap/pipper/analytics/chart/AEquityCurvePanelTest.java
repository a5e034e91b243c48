/*
 * Builds a period equity panel from the gross report of two trades and reads the accessible name
 * of its first child component. The name must state the final P&L, 100 + 25.5 = 125.50, formatted
 * with a dollar sign and two decimals, and not the number of trades.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import static com.calnera.bookmap.pipper.analytics.chart.BTrades.DAY;
import static com.calnera.bookmap.pipper.analytics.chart.BTrades.MIN;
import static com.calnera.bookmap.pipper.analytics.chart.BTrades.T0;
import static com.calnera.bookmap.pipper.analytics.chart.BTrades.trade;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

class AEquityCurvePanelTest {

    @Test
    void periodCurveShowsTheFinalPnlNotTheTradeCount() {
        List<TradeSummary> trades = List.of(
                trade("a", T0, T0 + 5 * MIN, 100).build(),
                trade("b", T0 + DAY, T0 + DAY + 5 * MIN, 25.5).build());
        TradeSummaries.Summary summary = TradeSummaries.summarize(trades, TradeStatistics2.FeeBasis.GROSS);
        PeriodEquityPanel panel = new PeriodEquityPanel(summary.report(), "March", 12, Theme.DARK);
        String name = panel.getComponent(0).getAccessibleContext().getAccessibleName();
        // The full accessible name is passed as the failure message, so a mismatch shows what the
        // panel actually reported.
        assertTrue(name.contains("All trades P&L: $125.50"), name);
    }
}

/*
 * Checks the dollar risk of one trade and that the size-risk report publishes both risk histograms
 * as facts. The trade's plan value is 12.5, its resolved count is 4 and its plan ratio is 8, and
 * the asserted 400 equals 12.5 × 4 × 8. Each fact is read back from the built analytics data under
 * its histogram key.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import static com.calnera.bookmap.pipper.analytics.chart.BTrades.MIN;
import static com.calnera.bookmap.pipper.analytics.chart.BTrades.T0;
import static com.calnera.bookmap.pipper.analytics.chart.BTrades.trade;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

class BSizeRiskChartTest {

    @Test
    void riskHistogramsArePublishedAsFacts() {
        TradeSummary trade = trade("a", T0, T0 + 5 * MIN, 100)
                .planValue(12.5, TradeStatus.MEASURED_LOCKED_PLAN)
                .tradeCount(4, TradeStatus.RESOLVED).planRatio(8).build();
        assertEquals(400.0, SizeRiskChart.riskDollars(trade), 1e-9);
        AnalyticsData.Builder builder = new AnalyticsData.Builder();
        // The same one-trade list is passed twice, the third argument is null, and the cancel
        // check always returns false.
        SizeRiskChart.report(List.of(trade), List.of(trade), null, builder, () -> false);
        AnalyticsData data = builder.build(() -> false);
        // Only the opening words of each first fact are checked.
        assertTrue(data.getFacts("RiskDollarHistogram").get(0).getText().startsWith("Dollars at risk"));
        assertTrue(data.getFacts("RiskPercentHistogram").get(0).getText().startsWith("Risk as a percent"));
    }
}

/*
 * Adds the plan charts for a single trade to an analytics builder and checks that the capture
 * histogram produces at least one text fact under its key. The callbacks passed in are a cancel
 * check that always returns false and a per-trade function that always returns NaN.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import static com.calnera.bookmap.pipper.analytics.chart.BTrades.MIN;
import static com.calnera.bookmap.pipper.analytics.chart.BTrades.T0;
import static com.calnera.bookmap.pipper.analytics.chart.BTrades.trade;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

class APlanMetricsTest {

    @Test
    void captureHistogramIsStoredAsFacts() {
        AnalyticsData.Builder builder = new AnalyticsData.Builder();
        PlanMetrics.addPlanCharts(List.of(trade("a", T0, T0 + 5 * MIN, 100).build()), builder,
                () -> false, t -> Double.NaN);
        // Only the wording at the start of the first fact is checked, so the text after that
        // prefix can change without breaking the test.
        List<ChartSummary.SummaryLine> facts = builder.build(() -> false).getFacts("CaptureHistogram");
        assertTrue(!facts.isEmpty() && facts.get(0).getText().startsWith("Share of the best price move kept"));
    }
}

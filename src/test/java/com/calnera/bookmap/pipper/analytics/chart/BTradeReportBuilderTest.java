/*
 * Checks that the adherence equity chart built by TradeReportBuilder names its fee basis in the
 * running-total label. One resolved trade goes through buildReport into an AnalyticsData builder.
 * The test then reads the label of the chart's first point.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import static com.calnera.bookmap.pipper.analytics.chart.BTrades.MIN;
import static com.calnera.bookmap.pipper.analytics.chart.BTrades.T0;
import static com.calnera.bookmap.pipper.analytics.chart.BTrades.trade;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.bookmap.pipper.fees.NetPnlCalculator;
import java.util.List;
import org.junit.jupiter.api.Test;

class BTradeReportBuilderTest {

    @Test
    void runningTotalNamesTheFeeBasis() {
        TradeSummary trade = trade("a", T0, T0 + 5 * MIN, 100)
                .exitPrice(92.5, TradeStatus.RESOLVED).build();
        AnalyticsData.Builder data = new AnalyticsData.Builder();
        // The last argument to buildReport, and the one later given to build, is a supplier that
        // always answers false.
        TradeReportBuilder.buildReport(List.of(trade), NetPnlCalculator.PnlBasis.NET_AFTER_RESOLVED_FEES,
                data, () -> false);
        String label = data.build(() -> false).getChart("AdherenceEquity").getPoints().get(0).getLabel();
        // The trailing space means the basis label must be followed by a space, so it matches only
        // as a whole phrase.
        assertTrue(label.contains("Running " + ReportFormat.pnlBasisLabel(
                TradeStatistics2.FeeBasis.NET_AFTER_RESOLVED_FEES) + " "), label);
    }
}

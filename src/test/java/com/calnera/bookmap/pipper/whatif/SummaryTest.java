/*
 * Checks the AVG_STOP row of Summary: trades on one instrument give the mean of their plan stops,
 * while trades on mixed instruments give no value.
 */
package com.calnera.bookmap.pipper.whatif;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.bookmap.pipper.analytics.chart.TradeStatistics2;
import com.calnera.bookmap.pipper.analytics.chart.TradeStatus;
import com.calnera.bookmap.pipper.analytics.chart.TradeSummary;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The What-If stat cards' figures for one trade set. */
class SummaryTest {

    /**
     * The instrument becomes the trade's convention and the stop becomes its plan value, marked
     * MEASURED_LOCKED_PLAN.
     */
    private static TradeSummary trade(String id, String instrument, double stop) {
        return TradeSummary.builder(id).convention(instrument)
                .planValue(stop, TradeStatus.MEASURED_LOCKED_PLAN).build();
    }

    @Test
    void averageStopIsTakenOverOneInstrumentOnly() {
        Summary.MetricRow oneInstrument = Summary.of(List.of(trade("a", "ESZ6", 4), trade("b", "ESZ6", 6)),
                null, TradeStatistics2.FeeBasis.GROSS).metricRow(Summary.Metric.AVG_STOP);
        // Two ESZ6 trades with stops 4 and 6 average to (4 + 6) / 2 = 5.
        assertEquals(5.0, oneInstrument.getPrimary().getPrimary(), 1e-9);
        // With a value present, the row reports that a lower average stop is better.
        assertFalse(oneInstrument.isHigherBetter());

        Summary.MetricRow mixed = Summary.of(List.of(trade("a", "ESZ6", 4), trade("b", "NQZ6", 6)),
                null, TradeStatistics2.FeeBasis.GROSS).metricRow(Summary.Metric.AVG_STOP);
        // ESZ6 and NQZ6 differ, so no average is given, and the empty row then reports higher as
        // better.
        assertFalse(mixed.getPrimary().isPresent());
        assertTrue(mixed.isHigherBetter());
    }
}

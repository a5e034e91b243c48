/*
 * Exercises the chart-settings object that a BreakdownPanel hands out through getDataUpdater. One
 * test sets a chart type, a unit for that type and the hide-zeros flag, then moves them to a
 * second, fresh instance through saveState and restoreState. The other attaches a window listener
 * and checks that one scope change reaches the listener's first callback once and triggers exactly
 * one refresh.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class AAnalyticsPanel2Test {

    /**
     * Each call builds a new panel, so the second instance in the first test can only get the
     * settings through restoreState; the mask callback does nothing.
     */
    private static AnalyticsPanel2 charts() {
        return new BreakdownPanel(13, 0, mask -> { }, Color.BLACK, Color.WHITE).getDataUpdater();
    }

    @Test
    void savedChartViewIsRestored() {
        AnalyticsPanel2 first = charts();
        first.setChartType(AnalyticsPanel2.ChartType.ERRORS);
        first.setUnitFor(AnalyticsPanel2.ChartType.ERRORS, Metric.WIN_RATE);
        first.setHideZeros(true);
        AnalyticsPanel2 second = charts();
        second.restoreState(first.saveState());
        assertEquals(AnalyticsPanel2.ChartType.ERRORS, second.getChartType());
        assertEquals(Metric.WIN_RATE, second.unitFor(AnalyticsPanel2.ChartType.ERRORS));
        assertTrue(second.isHideZeros());
    }

    @Test
    void scopeChangeIsSavedAndRefreshed() {
        List<String> saved = new ArrayList<>();
        int[] refreshes = {0};
        AnalyticsPanel2 charts = charts();
        // Only the scope callback and the refresh callback are given; the two middle callbacks are
        // null because this test does not use them.
        charts.attach("All", false, new ChartWindowListener(
                (scope, compact) -> saved.add(scope + "/" + compact), null, null, () -> refreshes[0]++));
        charts.setScope(PeriodRange.Period.M3);
        // The callback receives the new scope joined with the compact flag passed to attach, which
        // is false, hence "M3/false".
        assertEquals(List.of("M3/false"), saved);
        assertEquals(1, refreshes[0]);
    }
}

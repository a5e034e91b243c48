/*
 * Checks period scoping over three fixed gross trades with P&L of 100, -40 and 30, closing 0, 45
 * and 70 days after T0. A one-month scope keeps only b and c, and its gross curve ends at their
 * sum, while the ALL period keeps all three trades. The second test reads the unscoped daily
 * series at the last trading day. Per-day values are kept apart from running totals there.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import static com.calnera.bookmap.pipper.analytics.chart.BTrades.DAY;
import static com.calnera.bookmap.pipper.analytics.chart.BTrades.MIN;
import static com.calnera.bookmap.pipper.analytics.chart.BTrades.T0;
import static com.calnera.bookmap.pipper.analytics.chart.BTrades.trade;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calnera.bookmap.pipper.fees.NetPnlCalculator.PnlBasis;
import java.util.List;
import org.junit.jupiter.api.Test;

class AChartScopeTest {

    /**
     * Each trade lasts five minutes. b closes 25 days before c and a closes 70 days before it, so
     * the M1 case shows a falling outside the month and b inside it.
     */
    private static final List<TradeSummary> TRADES = List.of(
            trade("a", T0, T0 + 5 * MIN, 100).build(),
            trade("b", T0 + 45 * DAY, T0 + 45 * DAY + 5 * MIN, -40).build(),
            trade("c", T0 + 70 * DAY, T0 + 70 * DAY + 5 * MIN, 30).build());

    /**
     * Every scope gets the same full summary and aggregate; only the period in the filter changes
     * between calls, and the filter's second argument is null.
     */
    private static ChartScope scope(PeriodRange.Period period) {
        TradeSummaries.Summary full = TradeSummaries.summarize(TRADES, TradeStatistics2.FeeBasis.GROSS);
        return ChartScope.create(new PeriodRange.PeriodFilter(period, null), TRADES, full,
                TradeSummaryAggregator.buildSummary(TRADES, PnlBasis.GROSS), PnlBasis.GROSS, "all");
    }

    @Test
    void monthScopeKeepsTradesClosingInTheLastMonth() {
        ChartScope month = scope(PeriodRange.Period.M1);
        assertEquals(List.of("b", "c"), month.getTrades().stream().map(TradeSummary::getId).toList());
        // The curve covers only the kept trades: -40 + 30 = -10.
        assertEquals(-10.0, month.getScopedChart().grossCurve().finalValue(), 1e-9);
        assertEquals(3, scope(PeriodRange.Period.ALL).getTrades().size());
    }

    @Test
    void dailySeriesCarriesDayTotalsAndOutcomes() {
        DailySeries days = TradeSummaries.summarize(TRADES, TradeStatistics2.FeeBasis.GROSS).timeframe();
        // Resolves to the index of the latest day on or before the given date; on that day trade c
        // is the only trade.
        int last = days.indexOnOrBefore(java.time.LocalDate.of(2026, 5, 11));
        assertEquals(30.0, days.valueAt(last), 1e-9);
        assertEquals(1, days.totalCountAt(last));
        assertEquals(1, days.firstCountAt(last));
        assertEquals(0, days.secondCountAt(last));
        // valueAt gives that day's own total of 30, while cumulativeAt runs over all days: 100 -
        // 40 + 30 = 90. The day's single winning trade shows up in the first count and not in the
        // second.
        assertEquals(90.0, days.cumulativeAt(last), 1e-9);
    }
}

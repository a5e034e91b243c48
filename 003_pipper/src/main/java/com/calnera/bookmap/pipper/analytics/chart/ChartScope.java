/*
 * Narrows the analytics inputs to one period filter. create resolves the filter's date range from
 * the full summary's timeframe. For the ALL period it keeps the full summary, the given rollups
 * and the trade list unchanged. For any other period it keeps only non-null resolved trades whose
 * entry-duration value, read as epoch milliseconds, falls on a New York date inside the range, and
 * it rebuilds the totals, report, summary and rollups from that subset. The constructor derives a
 * bucket index from the timeframe, filter and range, and copies the trade list. withState returns
 * a copy that differs only in its attached analytics data.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import com.calnera.bookmap.pipper.analytics.chart.PeriodRange.DateRange;
import com.calnera.bookmap.pipper.analytics.chart.PeriodRange.Period;
import com.calnera.bookmap.pipper.analytics.chart.PeriodRange.PeriodFilter;
import com.calnera.bookmap.pipper.analytics.chart.TradeSummaryAggregator.SummaryReport;
import com.calnera.bookmap.pipper.analytics.chart.TradeStats.TradeReport;
import com.calnera.bookmap.pipper.analytics.chart.TradeSummaries.Summary;
import com.calnera.bookmap.pipper.fees.NetPnlCalculator.PnlBasis;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

/**
 * Trades and summaries for one selected period.  The ALL period reuses the
 * full-range summary; other periods are rebuilt from the resolved trades
 * whose ET close date falls in the range.
 */
public final class ChartScope {

    /**
     * Turns epoch milliseconds into a local calendar date. The zone rules apply daylight saving,
     * so 03:30 UTC on a summer day is 23:30 the evening before and counts on that earlier date.
     */
    private static final ZoneId easternZone = ZoneId.of("America/New_York");

    private final PeriodFilter filter;
    private final Summary fullChart;
    private final Summary scopedChart;
    private final SummaryReport rollups;
    private final DateRange scopeRange;
    /**
     * Derived in the constructor rather than passed in, so both create paths and withState rebuild
     * it from the same three inputs.
     */
    private final BucketIndex scopeStats;
    private final List<TradeSummary> trades;
    /**
     * Both create paths leave this null; only withState attaches a value.
     */
    private final AnalyticsData state;

    private ChartScope(PeriodFilter filter, Summary fullChart,
                       Summary scopedChart, SummaryReport rollups,
                       DateRange scopeRange, List<TradeSummary> trades,
                       AnalyticsData state) {
        this.filter = filter;
        this.fullChart = fullChart;
        this.scopedChart = scopedChart;
        this.rollups = rollups;
        this.scopeRange = scopeRange;
        this.scopeStats = BucketIndex.build(
                fullChart.timeframe(), filter, scopeRange);
        // Copied so that later changes to the caller's list do not reach this scope; null entries
        // pass through the copy.
        this.trades = Collections.unmodifiableList(
                new ArrayList<>(trades));
        this.state = state;
    }

    public PeriodFilter getFilter() { return filter; }

    public Summary getFullChart() { return fullChart; }

    public Summary getScopedChart() { return scopedChart; }

    public SummaryReport getRollups() { return rollups; }

    public DateRange getScopeRange() { return scopeRange; }

    public BucketIndex getScopeStats() { return scopeStats; }

    public List<TradeSummary> getTrades() { return trades; }

    public AnalyticsData getState() { return state; }

    /**
     * A scope with no attached state counts as included; otherwise the result follows the state's
     * not-cancelled flag.
     */
    public boolean isIncluded() {
        return state == null || state.isNotCancelled();
    }

    /**
     * Keeps every other input, but the constructor runs again, so the bucket index is rebuilt and
     * the trade list copied afresh.
     */
    ChartScope withState(AnalyticsData state) {
        return new ChartScope(filter, fullChart, scopedChart, rollups,
                scopeRange, trades, state);
    }

    /** Builds the scoped data for one period filter. */
    static ChartScope create(PeriodFilter filter, List<TradeSummary> trades,
                             Summary fullChart, SummaryReport rollups,
                             PnlBasis basis, String strategy) {
        // The supplier never reports true, so this overload always runs to the end.
        return create(filter, trades, fullChart, rollups, basis, strategy,
                () -> false);
    }

    /** Builds the scoped data for one period filter, checking shouldCancel per trade. */
    static ChartScope create(PeriodFilter filter, List<TradeSummary> trades,
                             Summary fullChart, SummaryReport rollups,
                             PnlBasis basis, String strategy,
                             BooleanSupplier shouldCancel) {
        // The range is resolved before the ALL test, so an ALL scope still carries the concrete
        // range for its timeframe.
        DateRange range = PeriodRange.rangeFor(fullChart.timeframe(), filter);
        // ALL skips filtering entirely. The scoped chart is the same object as the full chart, and
        // the trade list keeps unresolved and null entries as they were passed.
        if (filter.getPeriod() == Period.ALL) {
            return new ChartScope(filter, fullChart, fullChart, rollups,
                    range, trades, null);
        }
        List<TradeSummary> scoped = new ArrayList<>();
        for (TradeSummary trade : trades) {
            // Polled once per trade in this loop; the summary builders below receive the same
            // supplier.
            if (shouldCancel.getAsBoolean()) {
                throw new CancellationException(
                        "Chart scope superseded");
            }
            // Null entries and any status other than RESOLVED are dropped before the date test.
            if (trade != null
                    && trade.durationsInfo().status()
                    == TradeStatus.RESOLVED
                    && range.contains(Instant.ofEpochMilli(
                            trade.durationsInfo().entryDuration())
                            .atZone(easternZone).toLocalDate())) {
                scoped.add(trade);
            }
        }
        // The scoped totals and summary use the full summary's measure basis, while the report and
        // the rollups use the basis argument.
        TradeStatistics2.TradeSummary scopedTotals = TradeStatistics2.summarize(
                scoped, fullChart.measureBasis());
        TradeReport scopedReport = TradeStats.buildReport(scoped, basis);
        Summary chart = TradeSummaries.buildSummary(scoped,
                fullChart.measureBasis(), scopedTotals, scopedReport, strategy,
                shouldCancel);
        // The rollups are rebuilt from the scoped trades, not taken from the rollups that were
        // passed in.
        return new ChartScope(filter, fullChart, chart,
                TradeSummaryAggregator.buildSummary(scoped, basis), range, scoped,
                null);
    }
}

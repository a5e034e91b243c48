/*
 * Holds the results of one analytics pass as public final fields, filled from a Builder. The
 * constructor puts defaults in place of a missing options, fee basis, label, tilt settings or
 * display mode, and copies the lists, the tag map and the timestamp array so later builder changes
 * cannot reach the report. Builder.setTrades does the real work: it groups the trades with
 * StatsReport and TradeStats under the PnlBasis mapped from the current return basis, sorts the
 * groups, and on any failure empties them and hands the error to a callback. Static helpers map
 * fee bases, label outcomes and compute planned R per contract.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import com.calnera.bookmap.pipper.analytics.chart.Curves.ContextSummary;
import com.calnera.bookmap.pipper.analytics.chart.OutcomeClassifier.OutcomeResult;
import com.calnera.bookmap.pipper.analytics.chart.TradeStatistics2.FeeBasis;
import com.calnera.bookmap.pipper.analytics.chart.RuleBreakStats.RuleBreakSummary;
import com.calnera.bookmap.pipper.analytics.chart.TiltDetector.TiltResult;
import com.calnera.bookmap.pipper.analytics.chart.TiltDetector.TiltSettings;
import com.calnera.bookmap.pipper.analytics.chart.TradeSummaryAggregator.SummaryReport;
import com.calnera.bookmap.pipper.analytics.chart.TradeStats.GroupRow;
import com.calnera.bookmap.pipper.analytics.chart.TradeStats.TradeReport;
import com.calnera.bookmap.pipper.fees.NetPnlCalculator.PnlBasis;
import com.calnera.bookmap.pipper.metrics.RatioMath;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Holder for one analytics pass: summaries, grouped rows, options and the
 * trades used.
 */
public final class PlanReport {

    public final TradeStatistics2.TradeSummary summary;
    public final TradeReport breakdown;
    public final SummaryReport curve;
    public final ContextSummary metrics;
    public final TiltResult costModel;
    public final TiltSettings costDefaults;
    public final RuleBreakSummary bounds;
    public final List<GroupRow> winners;
    public final List<GroupRow> losers;
    public final List<GroupRow> tagged;
    public final Map<String, List<GroupRow>> tagGroups;
    public final StatsFilter options;
    public final FeeBasis returnBasis;
    public final String label;
    public final List<TradeSummary> trades;
    public final TradeInsights.TradeReport displayMode;
    /**
     * Kept private because arrays are mutable; the getter returns a clone, and null stays null.
     */
    private final long[] timestamps;

    public long[] getTimestamps() {
        return timestamps == null ? null : timestamps.clone();
    }

    private PlanReport(Builder builder) {
        summary = builder.summary;
        breakdown = builder.breakdown;
        curve = builder.curve;
        metrics = builder.metrics;
        costModel = builder.costModel;
        // A null tilt setting falls back to TiltSettings.defaults(), so readers never see null
        // here.
        costDefaults = builder.costDefaults == null
                ? TiltSettings.defaults() : builder.costDefaults;
        bounds = builder.bounds;
        winners = unmodifiable(builder.winners);
        losers = unmodifiable(builder.losers);
        tagged = unmodifiable(builder.tagged);
        // The LinkedHashMap keeps the source map's order; only the map itself is copied, not the
        // row lists inside it.
        tagGroups = Collections.unmodifiableMap(
                new LinkedHashMap<>(builder.tagGroups == null
                        ? Collections.<String, List<GroupRow>>emptyMap()
                        : builder.tagGroups));
        options = builder.options == null
                ? StatsFilter.builder().build() : builder.options;
        returnBasis = builder.returnBasis == null
                ? FeeBasis.GROSS : builder.returnBasis;
        label = builder.label == null ? "" : builder.label;
        trades = unmodifiable(builder.trades);
        displayMode = builder.displayMode == null
                ? TradeInsights.TradeReport.EMPTY : builder.displayMode;
        timestamps = builder.timestamps == null
                ? null : builder.timestamps.clone();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Only the two net values map across; GROSS, null and any other value all become
     * PnlBasis.GROSS.
     */
    public static PnlBasis toFeeBasis(FeeBasis basis) {
        return basis == FeeBasis
                .NET_AFTER_RESOLVED_FEES
                ? PnlBasis
                .NET_AFTER_RESOLVED_FEES
                : basis == FeeBasis
                .NET_ESTIMATE_CURRENT_PROFILES
                ? PnlBasis
                .NET_ESTIMATE_CURRENT_PROFILES
                : PnlBasis.GROSS;
    }

    /**
     * A null trade, and any outcome other than win, loss or break-even, reads as "no result".
     */
    public static String outcomeLabel(TradeSummary trade,
                                      FeeBasis basis) {
        if (trade == null) {
            return "no result";
        }
        OutcomeResult result
                = OutcomeClassifier
                .resolveTradeBasis(toFeeBasis(basis), trade);
        switch (result.getOutcome()) {
            case WIN:
                return "win";
            case LOSS:
                return "loss";
            case BREAKEVEN:
                return "break even";
            default:
                return "no result";
        }
    }

    /**
     * Defined only for a trade with a measured locked plan and a resolved count; any other trade,
     * or null, gives NaN.
     */
    public static double plannedR(TradeSummary trade) {
        return trade != null
                && trade.planMeasure().planStatus()
                == TradeStatus.MEASURED_LOCKED_PLAN
                && trade.countStatus()
                == TradeStatus.RESOLVED
                ? RatioMath.perContract(trade.pnlValue(),
                trade.planMeasure().planValue(), trade.tradeCount())
                : Double.NaN;
    }

    public static boolean isResolved(TradeSummary trade) {
        return trade != null
                && trade.durationsInfo().status()
                == TradeStatus.RESOLVED;
    }

    /**
     * Orders by ascending total, with non-finite totals treated as positive infinity and so placed
     * last, then by more trades first, then by label ignoring case. Totals of 20, NaN and -50 sort
     * as -50, 20, NaN.
     */
    private static List<GroupRow> sortByScore(
            List<GroupRow> rows) {
        List<GroupRow> sorted = new ArrayList<>(
                rows == null ? Collections.<GroupRow>emptyList() : rows);
        sorted.sort(Comparator
                .comparingDouble((GroupRow row) -> Double.isFinite(row.getTotalPnl())
                        ? row.getTotalPnl() : Double.POSITIVE_INFINITY)
                .thenComparing(
                        Comparator
                                .comparingInt(
                                        GroupRow::getTradeCount)
                                .reversed())
                .thenComparing(GroupRow::getLabel,
                        String.CASE_INSENSITIVE_ORDER));
        return sorted;
    }

    /**
     * Known grades come in the listed order and any other label comes after F. The match is exact
     * and case-sensitive, so "a" counts as unknown; labels B, Other, A+ sort as A+, B, Other.
     */
    private static List<GroupRow> sortByGrade(
            List<GroupRow> rows) {
        List<String> order = Arrays.asList("A+", "A", "B", "C", "D", "F");
        List<GroupRow> sorted
                = new ArrayList<>(rows);
        sorted.sort(Comparator
                .comparingInt((GroupRow row) -> {
                    int index
                            = order.indexOf(row.getLabel());
                    return index < 0 ? order.size() : index;
                })
                .thenComparing(GroupRow::getLabel,
                        String.CASE_INSENSITIVE_ORDER));
        return sorted;
    }

    /**
     * Copies, then wraps, so the result is read-only and null becomes an empty list.
     */
    private static <T> List<T> unmodifiable(
            List<T> values) {
        return Collections.unmodifiableList(
                new ArrayList<>(values == null
                        ? Collections.<T>emptyList() : values));
    }

    /**
     * Fields are package-private and each setter returns this, so calls chain; build copies
     * whatever the fields hold at that moment.
     */
    public static final class Builder {
        TradeStatistics2.TradeSummary summary;
        TradeReport breakdown;
        SummaryReport curve;
        ContextSummary metrics;
        TiltResult costModel;
        TiltSettings costDefaults;
        RuleBreakSummary bounds;
        List<GroupRow> winners;
        List<GroupRow> losers;
        List<GroupRow> tagged;
        Map<String, List<GroupRow>> tagGroups;
        StatsFilter options;
        FeeBasis returnBasis;
        String label;
        List<TradeSummary> trades;
        long[] timestamps;
        TradeInsights.TradeReport displayMode;

        public Builder setDisplayMode(TradeInsights.TradeReport displayMode) {
            this.displayMode = displayMode;
            return this;
        }

        public Builder setTimestamps(long[] timestamps) {
            this.timestamps = timestamps;
            return this;
        }

        public Builder setSummary(
                TradeStatistics2.TradeSummary summary) {
            this.summary = summary;
            return this;
        }

        public Builder setBreakdown(
                TradeReport breakdown) {
            this.breakdown = breakdown;
            return this;
        }

        public Builder setCurve(
                SummaryReport curve) {
            this.curve = curve;
            return this;
        }

        public Builder setMetrics(
                ContextSummary metrics) {
            this.metrics = metrics;
            return this;
        }

        public Builder setCostModel(
                TiltResult costModel,
                TiltSettings defaults) {
            this.costModel = costModel;
            this.costDefaults = defaults;
            return this;
        }

        public Builder setBounds(
                RuleBreakSummary bounds) {
            this.bounds = bounds;
            return this;
        }

        public Builder setOptions(
                StatsFilter options) {
            this.options = options;
            return this;
        }

        public Builder setReturnBasis(
                FeeBasis returnBasis) {
            this.returnBasis = returnBasis;
            return this;
        }

        public Builder setLabel(String label) {
            this.label = label;
            return this;
        }

        /**
         * Reads returnBasis at the time of the call, so setReturnBasis must come first; otherwise
         * the groups are built on GROSS. It also replaces any winners, losers, tagged rows or tag
         * groups set before.
         */
        public Builder setTrades(
                List<TradeSummary> trades,
                Consumer<Throwable> onFailure) {
            this.trades
                    = trades == null
                    ? Collections.emptyList() : trades;
            PnlBasis basis
                    = toFeeBasis(returnBasis);
            try {
                // The never-cancel supplier means the grouping always runs to the end.
                StatsReport types
                        = StatsReport.buildSummary(this.trades,
                        basis,
                        () -> false);
                winners
                        = sortByScore(types.getPrimaryTrades());
                losers
                        = sortByScore(types.getSecondaryTrades());
                tagGroups
                        = types.getErrorTagTrades();
                // Groups by the trimmed context name; a null or blank name maps to null.
                tagged
                        = sortByGrade(TradeStats
                        .groupBy(this.trades,
                                basis,
                                (TradeSummary tradeItem) -> {
                                    String
                                            text
                                            = tradeItem
                                            .context()
                                            .name();
                                    return text != null
                                            && !text.trim().isEmpty()
                                            ? text.trim()
                                            : null;
                                }));
            } catch (Throwable error) {
                // Catches any Throwable and resets all four groupings together, so no partial mix
                // remains; the trade list itself stays set.
                tagged
                        = losers
                        = winners
                        = Collections.emptyList();
                tagGroups
                        = Collections.emptyMap();
                if (onFailure != null) {
                    onFailure.accept(error);
                }
            }
            return this;
        }

        /**
         * Can be called more than once; each report copies the builder's state at that call.
         */
        public PlanReport build() {
            return new PlanReport(this);
        }
    }
}

/*
 * Turns a MissedSummary feed into a Summary of counts, P&L totals and TradeSummary rows, narrowed
 * by a Filter. summarize first counts symbols and strategy tags over every row, then walks the
 * rows again, skips those the filter rejects, prices the rest under the chosen fee basis and
 * converts each kept row with toTradeSummary. The ids it builds start with MISSED_PREFIX, which
 * isMissed checks later. Filter and Summary are immutable value holders, and the outer class keeps
 * no state.
 */
package com.calnera.bookmap.pipper.whatif;

import com.calnera.bookmap.pipper.analytics.chart.TradeSummary;
import com.calnera.bookmap.pipper.analytics.chart.TradeStatus;
import com.calnera.bookmap.pipper.analytics.chart.TradeStatistics2.FeeBasis;
import com.calnera.bookmap.pipper.fees.FeeSummaries;
import com.calnera.bookmap.pipper.missed.MissedSummary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

/**
 * Summarises the missed rows, narrowed by a symbol and strategy
 * {@link Filter}.
 */
public final class WhatIfStats {
    /** Missed rows are keyed {@code missed:<id>}. */
    public static final String MISSED_PREFIX = "missed:";

    private WhatIfStats() {
    }

    /** True for a row derived from a missed trade. */
    public static boolean isMissed(TradeSummary trade) {
        // A null trade or a null id gives false rather than an exception.
        return trade != null && trade.getTradeId() != null
                && trade.getTradeId().startsWith(MISSED_PREFIX);
    }

    /**
     * Summarise the missed feed.
     *
     * <p>Under a net basis each value is the row's P&L minus its fee;
     * rows without a usable fee are counted as unpriced and left out of
     * the P&L. With no basis or the gross basis every value is gross.
     */
    public static Summary summarize(MissedSummary missed, Filter filter,
                                    FeeBasis basis) {
        // Null inputs fall back to EMPTY, so a null feed yields a Summary with zero counts and NaN
        // totals.
        MissedSummary source = missed == null ? MissedSummary.EMPTY : missed;
        Filter f = filter == null ? Filter.EMPTY : filter;
        // Any non-null basis other than GROSS counts as net, so each row's fee is subtracted.
        boolean net = basis != null && basis != FeeBasis.GROSS;

        // Case-insensitive sorted keys, so names or tags that differ only in case share one count,
        // under the first spelling seen.
        Map<String, Integer> bySymbol = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Map<String, Integer> byStrategy = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        List<TradeSummary> trades = new ArrayList<>();
        // The total, pending and cancelled counts come from the feed as a whole; the filter never
        // narrows them.
        int total = source.getTotal();
        int longs = 0;
        int shorts = 0;
        int pending = source.getUnknownCount();
        int cancelled = source.getUnmeasurableCount();
        int unmeasured = 0;
        int entered = 0;
        int flagged = 0;
        int included = 0;
        double longPnl = 0;
        double shortPnl = 0;
        double totalPnl = 0;
        boolean multiTag = false;

        // This first pass ignores the filter, so the symbol and strategy counts describe every row
        // whatever is currently selected.
        for (MissedSummary.MissedRow r : source.getRows()) {
            if (r.setupName != null && !r.setupName.isEmpty()) {
                bySymbol.merge(r.setupName, 1, Integer::sum);
            }
            for (String tag : r.setupTags) {
                byStrategy.merge(tag, 1, Integer::sum);
            }
        }

        for (MissedSummary.MissedRow r : source.getRows()) {
            // With a symbol filter set, a row without a setup name never matches.
            if (!f.getSymbols().isEmpty() &&
                    (r.setupName == null || !f.getSymbols().contains(r.setupName))) {
                continue;
            }
            // A row passes the strategy filter when it shares at least one tag with it; all of its
            // tags are not required.
            if (!f.getStrategies().isEmpty() &&
                    Collections.disjoint(f.getStrategies(), r.setupTags)) {
                continue;
            }
            // Counts every row that passed the filter, before pricing; it becomes the Summary's
            // candidate count.
            flagged++;
            // A fee needs a plan and a finite, non-negative measure; otherwise it is null. It is
            // worked out under either basis and always passed to toTradeSummary.
            Double fee = r.hasPlan && Double.isFinite(r.measure)
                    && r.measure >= 0 ? r.measure : null;
            double value;
            if (net) {
                if (fee == null) {
                    // Under net, an unpriced row is counted here and skipped, so it is a candidate
                    // but not included.
                    unmeasured++;
                    continue;
                }
                // Example: lowValue 50 with measure 4.5 gives 45.5.
                value = r.lowValue - fee;
            } else {
                value = r.lowValue;
            }
            included++;
            // Rows with winner set go to the long tallies and all others to the short tallies.
            if (r.winner) {
                longs++;
                longPnl += value;
            } else {
                shorts++;
                shortPnl += value;
            }
            totalPnl += value;
            // Counts included rows that were entered; this value becomes the Summary's
            // flaggedCount.
            if (r.entered) {
                entered++;
            }
            // Only recorded when a strategy filter is active, because only then can a row with
            // several tags be matched by any one of them.
            if (!f.getStrategies().isEmpty() && r.setupTags.size() > 1) {
                multiTag = true;
            }
            trades.add(toTradeSummary(r, fee));
        }
        // The argument order puts entered into flaggedCount and flagged into candidateCount.
        return new Summary(trades, bySymbol, byStrategy, total,
                included, longs, shorts, pending, cancelled, unmeasured,
                entered, flagged, longPnl, shortPnl, totalPnl, multiTag);
    }

    private static TradeSummary toTradeSummary(MissedSummary.MissedRow row,
                                               Double fee) {
        // NaN when there is no finite fee, which also makes the exit status UNRESOLVED_MONEY and
        // the estimate source UNAVAILABLE below.
        double netPnl = (fee != null && Double.isFinite(fee))
                ? row.lowValue - fee : Double.NaN;
        // Used only to pick the outcome. A finite highValue is taken as is; otherwise the sign of
        // lowValue decides. For example, NaN and -12 give -1e-6, so the outcome is LOSS, and a
        // lowValue of 0 gives SCRATCH.
        double rMultiple = Double.isFinite(row.highValue) ? row.highValue
                : row.lowValue > 0 ? 1e-6 : row.lowValue < 0 ? -1e-6 : 0;
        // The id is MISSED_PREFIX plus the row id, and the builder's rMultiple receives netPnl,
        // not the local rMultiple.
        TradeSummary.Builder builder = TradeSummary.builder(MISSED_PREFIX + row.id)
                .mode("unknown")
                .entryTime(row.timestamp)
                .strategy(row.setupName)
                .exitTime(row.lastTime)
                .holdTime(row.lastTime)
                .pnlValue(row.lowValue).entryPrice(row.lowValue, TradeStatus.RESOLVED)
                .outcome(rMultiple > 0 ? TradeSummary.TradeOutcome.WIN
                        : rMultiple < 0 ? TradeSummary.TradeOutcome.LOSS
                        : TradeSummary.TradeOutcome.SCRATCH)
                .exitPrice(netPnl, Double.isFinite(netPnl)
                        ? TradeStatus.RESOLVED : TradeStatus.UNRESOLVED_MONEY)
                .rMultiple(netPnl, Double.isFinite(netPnl)
                        ? FeeSummaries.EstimateSource.BASELINE_ROUND_TRIP_ESTIMATE
                        : FeeSummaries.EstimateSource.UNAVAILABLE)
                .planRatio(row.planHigh);
        // A trade count is only set for a positive contract count.
        if (row.contracts > 0) {
            builder.tradeCount(row.contracts, TradeStatus.RESOLVED);
        }
        // Plan values apply only to rows that were not entered and that have bars, a finite
        // positive plan range and contracts.
        if (!row.entered && row.barsOnly != null
                && Double.isFinite(row.planRange) && row.planRange > 0
                && row.contracts > 0) {
            builder.planValue(row.planRange, TradeStatus.MEASURED_LOCKED_PLAN)
                    .flagStatus(row.barsOnly, TradeStatus.MEASURED_LOCKED_PLAN);
        }
        if (row.showOnChart != null) {
            // A non-null showOnChart becomes the risk-neutral flag, with 1.0 for true and 0.0 for
            // false.
            builder.riskNeutral(row.showOnChart, row.showOnChart ? 1.0 : 0.0,
                    TradeStatus.MEASURED_RISK_NEUTRAL);
        }
        return builder.build();
    }

    /**
     * The summary's filter. Independent dimensions: a row must match both
     * the chosen symbols and the chosen strategies. Empty on a dimension
     * = no constraint there; all empty = unfiltered.
     */
    public static final class Filter {
        /**
         * Has no symbols, no strategies and no selection flag, so it lets every row through.
         */
        public static final Filter EMPTY = new Filter(false, Collections.emptySet(),
                Collections.emptySet());

        private final boolean fromSelection;
        private final Set<String> symbols;
        private final Set<String> strategies;

        private Filter(boolean fromSelection, Set<String> symbols, Set<String> strategies) {
            this.fromSelection = fromSelection;
            // Copies into insertion-ordered sets before wrapping them, so later changes to the
            // caller's sets do not reach the filter.
            this.symbols = Collections.unmodifiableSet(new LinkedHashSet<>(symbols));
            this.strategies = Collections.unmodifiableSet(new LinkedHashSet<>(strategies));
        }

        public static Filter of(boolean fromSelection, Set<String> symbols, Set<String> strategies) {
            // Null sets become empty sets, which means no constraint on that dimension.
            return new Filter(fromSelection,
                    symbols == null ? Collections.emptySet() : symbols,
                    strategies == null ? Collections.emptySet() : strategies);
        }

        public boolean isFromSelection() {
            return fromSelection;
        }

        public Set<String> getSymbols() {
            return symbols;
        }

        public Set<String> getStrategies() {
            return strategies;
        }

        @Override
        public boolean equals(Object o) {
            // Set equality ignores order, so the same symbols given in a different order compare
            // equal.
            return o instanceof Filter
                    && fromSelection == ((Filter) o).fromSelection
                    && symbols.equals(((Filter) o).symbols)
                    && strategies.equals(((Filter) o).strategies);
        }

        @Override
        public int hashCode() {
            return Objects.hash(fromSelection, symbols, strategies);
        }
    }

    /** Immutable summary result. */
    public static final class Summary {
        private final List<TradeSummary> trades;
        private final Map<String, Integer> symbolCounts;
        private final Map<String, Integer> strategyCounts;
        private final int totalCount;
        private final int includedCount;
        private final int longCount;
        private final int shortCount;
        private final int pendingCount;
        private final int cancelledCount;
        private final int unpricedCount;
        private final int flaggedCount;
        private final int candidateCount;
        private final double longPnl;
        private final double shortPnl;
        private final double totalPnl;
        private final boolean multiTag;

        Summary(List<TradeSummary> trades,
                Map<String, Integer> symbolCounts,
                Map<String, Integer> strategyCounts,
                int totalCount, int includedCount,
                int longCount, int shortCount, int pendingCount,
                int cancelledCount, int unpricedCount, int flaggedCount,
                int candidateCount,
                double longPnl, double shortPnl, double totalPnl,
                boolean multiTag) {
            // Wraps the lists and maps without copying them; summarize builds fresh collections
            // that nothing else keeps.
            this.trades = Collections.unmodifiableList(trades);
            this.symbolCounts = Collections.unmodifiableMap(symbolCounts);
            this.strategyCounts = Collections.unmodifiableMap(strategyCounts);
            this.totalCount = totalCount;
            this.includedCount = includedCount;
            this.longCount = longCount;
            this.shortCount = shortCount;
            this.pendingCount = pendingCount;
            this.cancelledCount = cancelledCount;
            this.unpricedCount = unpricedCount;
            this.flaggedCount = flaggedCount;
            this.candidateCount = candidateCount;
            // A total with no contributing rows becomes NaN rather than 0; for example, zero
            // winners give a NaN long P&L.
            this.longPnl = longCount > 0 ? longPnl : Double.NaN;
            this.shortPnl = shortCount > 0 ? shortPnl : Double.NaN;
            this.totalPnl = includedCount > 0 ? totalPnl : Double.NaN;
            this.multiTag = multiTag;
        }

        public List<TradeSummary> getTrades() {
            return trades;
        }

        public Map<String, Integer> getSymbolCounts() {
            return symbolCounts;
        }

        public Map<String, Integer> getStrategyCounts() {
            return strategyCounts;
        }

        public int getTotalCount() {
            return totalCount;
        }

        /** Rows the filter left as candidates. */
        public int getCandidateCount() {
            return candidateCount;
        }

        /** Candidates counted toward the P&L under the active basis. */
        public int getIncludedCount() {
            return includedCount;
        }

        public int getLongCount() {
            return longCount;
        }

        public int getShortCount() {
            return shortCount;
        }

        /** NaN when no long row is included. */
        public double getLongPnl() {
            return longPnl;
        }

        /** NaN when no short row is included. */
        public double getShortPnl() {
            return shortPnl;
        }

        /** NaN when no row is included. */
        public double getTotalPnl() {
            return totalPnl;
        }

        public int getPendingCount() {
            return pendingCount;
        }

        public int getCancelledCount() {
            return cancelledCount;
        }

        public int getUnpricedCount() {
            return unpricedCount;
        }

        /** Included rows that were entered. */
        public int getFlaggedCount() {
            return flaggedCount;
        }

        public boolean hasMultiTag() {
            return multiTag;
        }
    }
}

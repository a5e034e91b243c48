package com.calnera.bookmap.pipper.journal;

import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.calnera.bookmap.pipper.analytics.chart.Feed;
import com.calnera.bookmap.pipper.fees.NetPnlCalculator;
import com.calnera.bookmap.pipper.review.TradeScores;

/**
 * Pure grouped statistics for one already-loaded journal window.
 *
 * <p>
 * Groups trades and extra items by ET market day, counts tags and
 * score levels, and aggregates P&L under a chosen {@code PnlBasis}.
 * All fields are final and the group list is unmodifiable. The grain
 * is the ET market-day boundary, not the viewer's local clock.
 */
public final class PeriodStats {

    /** Per-day grouped row. */
    public static final class GroupRow {

        public final String key;
        public final int trades;
        public final int valid;
        public final int tags;
        public final int misses;
        public final int reviewedTrades;
        public final double pnl;

        private GroupRow(String key, GroupAccumulator accumulator) {
            this.key = key;
            this.trades = accumulator.trades;
            this.valid = accumulator.valid;
            this.tags = accumulator.tags;
            this.misses = accumulator.extras;
            this.reviewedTrades = accumulator.flagged;
            this.pnl = accumulator.pnl;
        }
    }

    public final int tradeCount;      // = snapshot rows
    public final int validCount;      // rows whose selected P&L is finite
    public final int tagCount;        // tags incl. per-grain extras
    public final int groupCount;      // distinct ET days that have data
    public final int profitableGroups;
    public final int completeGroups;
    public final int untaggedCount;
    public final int flaggedCount;
    public final double totalPnl;     // sum over validCount rows only
    public final double averagePnl;   // totalPnl / validCount, or NaN
    public final double totalLoss;    // sum of max(0, -pnl) over valid rows
    public final double tagsPerGroup; // tagCount / groupCount, or NaN

    /** Per-group rows, ordered by key (ascending date). May be empty. */
    public final List<GroupRow> groups;

    /**
     * Per-category histogram, indexed by
     * {@code ScoreCategory.ordinal()} and bucketed by
     * {@link TradeScores.ScoreLevel#ordinal()}, with a trailing
     * bucket for trades that have no level for the category.
     */
    private final int[][] outcomeCounts;

    private PeriodStats(List<FactSnapshot.Entry> entries, List<Feed> feeds,
            NetPnlCalculator.PnlBasis basis) {
        // Keys are ISO date strings, so the TreeMap's lexical order is ascending date order.
        Map<String, GroupAccumulator> groupsMap =
                new TreeMap<String, GroupAccumulator>();

        int valid = 0;
        int tags = 0;
        int untagged = 0;
        int flagged = 0;
        double total = 0.0;
        double loss = 0.0;
        // Index 3 is the no-level bucket, so level ordinals must stay below 3.
        this.outcomeCounts = new int[TradeScores.ScoreCategory.values().length][4];

        for (FactSnapshot.Entry entry : entries) {
            // A day group is created for every trade, even one with non-finite P&L, so groupCount
            // counts every day with trades.
            GroupAccumulator group = groupsMap.computeIfAbsent(
                    key(entry.record.timestamp()),
                    row -> new GroupAccumulator());
            group.trades++;

            for (TradeScores.ScoreCategory category : TradeScores.ScoreCategory.values()) {
                // A trade without scores falls into the no-level bucket for every category.
                TradeScores.ScoreLevel level = entry.record.scores == null ? null
                        : entry.record.scores.levelFor(category);
                outcomeCounts[category.ordinal()][level == null ? 3 : level.ordinal()]++;
            }
            // Duplicate tags on one trade count once.
            int tagCount = new LinkedHashSet<String>(entry.tags).size();
            tags += tagCount;
            group.tags += tagCount;
            if (tagCount == 0) {
                untagged++;
            }
            if (entry.record.flagged) {
                flagged++;
                group.flagged++;
            }

            // Any basis other than GROSS or NET_AFTER_RESOLVED_FEES uses summaryNetPnl.
            double pnl = basis == NetPnlCalculator.PnlBasis.GROSS
                    ? entry.grossPnl
                    : basis == NetPnlCalculator.PnlBasis.NET_AFTER_RESOLVED_FEES
                    ? entry.netPnl
                    : entry.summaryNetPnl;
            // A non-finite P&L still counts toward trades, tags and flags, but not toward valid,
            // total or loss.
            if (!Double.isFinite(pnl)) {
                continue;
            }
            valid++;
            total += pnl;
            // Only losing trades add to loss. For example, +30, -20 and -5 give a loss of 25 and a
            // total of 5.
            loss += Math.max(0.0, -pnl);
            group.valid++;
            group.pnl += pnl;
        }

        // Extras with a repeated non-empty name are counted once.
        Set<String> extrasSeen = new HashSet<String>();
        for (Feed extra : feeds) {
            String name = extra.getName();
            // Null or empty names are never deduplicated, so each such feed counts.
            if (name != null && !name.isEmpty()
                    && !extrasSeen.add(name)) {
                continue;
            }
            GroupAccumulator group = groupsMap.computeIfAbsent(
                    key(extra.getQuantity()),
                    row -> new GroupAccumulator());
            // A feed can create a day that has no trades.
            group.tags++;
            group.extras++;
            tags++;
        }

        List<GroupRow> rows = new ArrayList<GroupRow>();
        int complete = 0;
        int profitable = 0;
        for (Map.Entry<String, GroupAccumulator> e : groupsMap.entrySet()) {
            GroupAccumulator group = e.getValue();
            rows.add(new GroupRow(e.getKey(), group));
            // A day is complete only with at least one trade and all of its trades valid.
            // Feed-only days are never complete, and only complete days can count as profitable.
            if (group.trades > 0 && group.valid == group.trades) {
                complete++;
                if (group.pnl > 0) {
                    profitable++;
                }
            }
        }

        this.tradeCount = entries.size();
        this.validCount = valid;
        this.totalPnl = total;
        // NaN rather than dividing by zero when no trade is valid.
        this.averagePnl = valid == 0 ? Double.NaN : total / valid;
        this.totalLoss = loss;
        this.tagCount = tags;
        this.groupCount = groupsMap.size();
        // For example, 6 tags over 4 days give 1.5.
        this.tagsPerGroup = groupCount == 0 ? Double.NaN : (double) tags / groupCount;
        this.profitableGroups = profitable;
        this.completeGroups = complete;
        this.untaggedCount = untagged;
        this.flaggedCount = flagged;
        this.groups = Collections.unmodifiableList(rows);
    }

    public static PeriodStats from(FactSnapshot window) {
        return new PeriodStats(window.entries, window.items, window.catalog);
    }

    public static PeriodStats fromWithMode(FactSnapshot.Result result,
            NetPnlCalculator.PnlBasis basis) {
        return new PeriodStats(result.entries, result.items, basis);
    }

    /**
     * Loss amount: the summed per-trade losses when
     * {@code resolvedFees}, else the net loss of the total P&L.
     */
    public double lossAmount(boolean resolvedFees) {
        // Per-trade losses, or only the net shortfall of the total. For example, a total of 5
        // gives 0 and a total of -10 gives 10.
        return resolvedFees ? totalLoss : Math.max(0.0, -totalPnl);
    }

    /**
     * Excess P&L {@code totalPnl - lossAmount}, or NaN unless every
     * trade has a finite selected P&L.
     */
    public double excessPnl(double totalPnl, boolean resolvedFees) {
        // Uses the totalPnl argument, not the field.
        return validCount == tradeCount && Double.isFinite(totalPnl)
                ? totalPnl - lossAmount(resolvedFees) : Double.NaN;
    }

    /**
     * The per-level counts for one score category.
     *
     * @return a copy of the counts, the last slot counting trades
     *         without a level
     */
    public int[] countsFor(TradeScores.ScoreCategory c) {
        // The copy keeps callers from altering the stored histogram.
        return (int[]) outcomeCounts[c.ordinal()].clone();
    }

    private static String key(long utcMillis) {
        // Days split at the ET boundary, so a trade at 02:00 UTC falls on the previous ET date.
        return Instant.ofEpochMilli(utcMillis)
                .atZone(PeriodScope.MARKET_ZONE).toLocalDate().toString();
    }

    /** Day counts of a period. */
    public static final class DayCounts {
        public final int tradeDays;
        public final int flaggedDays;
        public final int preparedDays;
        public final int unpreparedDays;

        private DayCounts(int tradeDays, int flaggedDays,
                int preparedDays, int unpreparedDays) {
            this.tradeDays = tradeDays;
            this.flaggedDays = flaggedDays;
            this.preparedDays = preparedDays;
            this.unpreparedDays = unpreparedDays;
        }
    }

    /**
     * Counts the days of a period scope in the loaded book: days with
     * bookmarks, flagged days, and prepared or unprepared archived
     * days.
     */
    public static DayCounts countPeriod(PeriodScope scope,
            SnapshotMerger.BookStore book) {
        return countDays(scope.start, scope.end, scope.mode, book);
    }

    /**
     * Counts the days over a half-open ET date range. An archived day
     * whose preparedness value does not parse counts as unprepared.
     *
     * @param start first included ET day
     * @param end exclusive ET end day
     * @param mode book mode
     * @param book the book currently loaded
     * @return the day counts for the half-open range
     */
    public static DayCounts countDays(LocalDate start, LocalDate end,
            String mode, SnapshotMerger.BookStore book) {
        int trade = 0;
        int flagged = 0;
        int prepared = 0;
        int unprepared = 0;
        // end is exclusive, so a week runs 7 iterations.
        for (LocalDate day = start; day.isBefore(end); day = day.plusDays(1)) {
            String key = day.toString();
            if (!book.bookmarksFor(key, mode).isEmpty()) {
                trade++;
            }
            SnapshotMerger.Snapshot snap = book.snapshotFor(key, mode);
            // A day without a snapshot counts as neither prepared nor unprepared.
            if (snap != null) {
                if (snap.enabled) {
                    flagged++;
                }
                if (snap.archived) {
                    // Only archived snapshots count. They are prepared only when the value parses
                    // to a level.
                    if (TradeScores.ScoreLevel.fromKey(
                            snap.props.get(TradeScores.ScoreCategory.PREPAREDNESS.key))
                            != null) {
                        prepared++;
                    } else {
                        unprepared++;
                    }
                }
            }
        }
        return new DayCounts(trade, flagged, prepared, unprepared);
    }

    /** Mutable grouping helper kept together with the immutable row model. */
    private static final class GroupAccumulator {

        int trades;
        int valid;
        int tags;
        int extras;
        int flagged;
        double pnl;
    }
}

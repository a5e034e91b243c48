package com.calnera.bookmap.pipper.journal;

import com.calnera.bookmap.pipper.analytics.chart.OutcomeClassifier;
import com.calnera.bookmap.pipper.analytics.chart.TradeAnalytics;
import com.calnera.bookmap.pipper.analytics.chart.TradeSummary;
import com.calnera.bookmap.pipper.fees2.ProductKey;
import com.calnera.bookmap.pipper.review.TradeScores;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * What the daily journal shows for one day, computed from a {@link JournalBackend.DayState}:
 * the day's counts and net, its trade rows, the error counts and the per-category score
 * counts. Pure model, no Swing.
 */
public final class DayJournalData {

    public final String date;
    public final String mode;
    /** The day's title. */
    public final String title;
    public final int tradeCount;
    public final int wins;
    public final int losses;
    public final int flatCount;
    /** Trades whose outcome has a value. */
    public final int flagCount;
    /** Net over the trades with a value, NaN when none has one. */
    public final double netPnl;
    /** Trades marked reviewed. */
    public final int reviewedTrades;
    /** Errors summed over the analytics groups in the day's bounds. */
    public final int checksDone;
    /** The analytics count for the day's mode key. */
    public final int checksPending;
    /** The day's trades with any scoring category missing. */
    public final int unscoredTrades;
    /** Millis of the day's earliest trade, 0 when none. */
    public final long firstTime;
    /** The day's trade rows. */
    public final List<TradeRow> trades;
    /** Per scoring category, counts per level plus the unset tail. */
    private final int[][] scoreCounts;
    /** The account entries shown in the trades note. */
    public final List<SnapshotMerger.KeyValue> entries;
    /** Count shown on the trades note's second line. */
    public final int warningCount;

    /**
     * Counts come from the day's zone when present. Per-trade rows, review counts, score counts
     * and the first time are always computed from the trade list.
     */
    private DayJournalData(JournalBackend.DayState day) {
        this.date = day.id;
        this.mode = day.day;
        this.title = day.dayRule;
        // Without a zone the count is the list size, null entries included, while the loop below
        // skips nulls.
        this.tradeCount = day.zone == null ? day.ruleIds.size() : day.zone.quantity;
        this.wins = day.zone == null ? 0 : day.zone.filled;
        this.losses = day.zone == null ? 0 : day.zone.entryCount;
        this.flatCount = day.zone == null ? 0 : day.zone.exitCount;
        this.flagCount = day.zone == null ? 0 : day.zone.matchedQuantity;
        // NaN when there is no zone, no trade with a value, or a non-finite net.
        this.netPnl = day.zone == null || day.zone.matchedQuantity <= 0
                || !Double.isFinite(day.zone.price)
                ? Double.NaN : day.zone.price;

        List<TradeRow> rows = new ArrayList<>(day.ruleIds.size());
        int reviewed = 0;
        long firstTime = 0;
        int unscored = 0;
        // One column per level plus one extra at index values().length for unset. With 3 levels,
        // column 3 counts trades left unscored in that category.
        int[][] counts = new int[TradeScores.ScoreCategory.values().length][TradeScores.ScoreLevel.values().length + 1];
        for (TradeSummary trade : day.ruleIds) {
            if (trade == null) {
                continue;
            }
            OutcomeClassifier.OutcomeResult outcome =
                    OutcomeClassifier.resolveTradeBasis(day.mode, trade);
            boolean flagged = trade.context().flagD();
            // A context marked reviewed counts as a reviewed trade.
            if (flagged) {
                reviewed++;
            }
            long opened = trade.getSequence();
            // Only positive times are considered, so a trade without a time never becomes the
            // first one.
            if (opened > 0 && (firstTime == 0 || opened < firstTime)) {
                firstTime = opened;
            }
            rows.add(new TradeRow(trade.getId(),
                    ProductKey.displaySymbol(trade.getSymbol()),
                    opened, trade.direction(),
                    outcome.hasValue() ? outcome.getValue() : Double.NaN,
                    new ArrayList<>(new LinkedHashSet<>(trade.context().tagsA())),
                    flagged));
            TradeScores scores = day.ruleStates.get(trade.getId());
            boolean complete = true;
            for (TradeScores.ScoreCategory category : TradeScores.ScoreCategory.values()) {
                // A trade without a scores entry counts as unset in every category and as
                // unscored.
                TradeScores.ScoreLevel level = scores == null ? null : scores.levelFor(category);
                counts[category.ordinal()][level == null
                        ? TradeScores.ScoreLevel.values().length : level.ordinal()]++;
                complete &= level != null;
            }
            if (!complete) {
                unscored++;
            }
        }
        this.trades = Collections.unmodifiableList(rows);
        this.reviewedTrades = reviewed;
        this.unscoredTrades = unscored;
        this.firstTime = firstTime;
        long[] bounds = EasternDates.dayBoundsMillis(day.id);
        // Analytics are limited to the day's bounds.
        TradeAnalytics.Result analytics = TradeAnalytics.analyze(
                day.ruleIds, day.mode, day.trades, bounds[0], bounds[1], "");
        int done = 0;
        for (TradeAnalytics.SourceGroup group : analytics.getGroups()) {
            done += group.getTotal().getCount();
        }
        this.checksDone = done;
        this.checksPending = analytics.countForTag(day.day);
        this.scoreCounts = counts;
        this.entries = day.accounts;
        this.warningCount = day.rulesVersion;
    }

    public static DayJournalData from(JournalBackend.DayState day) {
        return new DayJournalData(day);
    }

    /** Per-level counts for one category, plus the never-scored tail last. */
    public int[] scoreCountsFor(TradeScores.ScoreCategory category) {
        // A copy, so callers cannot change the stored counts.
        return scoreCounts[category.ordinal()].clone();
    }

    /** Sum of both error counts. */
    public int checkTotal() {
        return checksDone + checksPending;
    }

    /** One trade row in the panel's list. */
    public static final class TradeRow {
        public final String tradeId;
        public final String symbol;
        public final long openedAt;
        public final TradeSummary.Direction direction;
        /** NaN when the value is unknown. */
        public final double pnl;
        /** Distinct error tags, discovery order. */
        public final List<String> errors;
        public final boolean reviewed;

        TradeRow(String tradeId, String symbol, long openedAt,
                 TradeSummary.Direction direction, double pnl, List<String> errors, boolean reviewed) {
            // Null id and symbol become "" and a null direction becomes UNKNOWN, so rows never
            // hold nulls there.
            this.tradeId = tradeId == null ? "" : tradeId;
            this.symbol = symbol == null ? "" : symbol;
            this.openedAt = openedAt;
            this.direction = direction == null ? TradeSummary.Direction.UNKNOWN : direction;
            this.pnl = pnl;
            this.errors = Collections.unmodifiableList(new ArrayList<>(errors));
            this.reviewed = reviewed;
        }
    }
}

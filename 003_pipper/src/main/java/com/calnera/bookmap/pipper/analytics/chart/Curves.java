/*
 * Groups closed trades by the opening context recorded with them and tallies results for each
 * grouping and value. buildContext walks the trades once and, for every trade with a context,
 * calls add once per grouping; add skips null values and accumulates into a shared map keyed by
 * grouping and value. The map's entries become an immutable ContextSummary together with coverage
 * counts for all trades seen. The sort, label and truncation helpers then order and caption those
 * entries for display and for the prompt builder, with several methods forwarding to one another
 * under a second name.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import com.calnera.bookmap.pipper.context.OpeningContext;
import com.calnera.bookmap.pipper.fees.NetPnlCalculator;
import com.calnera.bookmap.pipper.metrics.RatioMath;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Opening-context statistics: trades grouped by the opening context captured with them (bias, day
 * type, session, balance, nearest level, instrument, source, and instrument × setup × day type).
 */
public final class Curves {
    /**
     * Joins market, setup and day type in composite values; for example, market "X" and day type
     * "Trend" give "X · Trend".
     */
    private static final String SEPARATOR = " · ";

    private Curves() {
    }

    /** Results of one value within one grouping. */
    public static final class ContextEntry {
        /**
         * Counters filled only by add. Each has its own gate, so averages divide by their own
         * sample count, not by tradeCount.
         */
        private final String group;
        private final String value;
        private int tradeCount;
        private int wins;
        private int losses;
        private int resultKnown;
        private int pnlSamples;
        private double totalPnl;
        private int rSamples;
        private double totalR;
        private int riskNeutralCount;
        private int riskNeutralReached;

        ContextEntry(String group, String value) {
            this.group = group;
            this.value = value;
        }

        public String getGroup() { return group; }
        public String getValue() { return value; }
        public int getTradeCount() { return tradeCount; }
        public int getWins() { return wins; }
        /** Wins over trades with a win or loss; NaN when none. */
        public double getWinRate() { return wins + losses == 0 ? Double.NaN : (double) wins / (wins + losses); }
        public int getPnlSamples() { return pnlSamples; }
        public double getTotalPnl() { return totalPnl; }
        /**
         * Trades with non-finite P&L count in tradeCount but not here, so the average covers only
         * pnlSamples.
         */
        public double getAveragePnl() { return pnlSamples == 0 ? Double.NaN : totalPnl / pnlSamples; }
        public int getRSamples() { return rSamples; }
        public double getAverageR() { return rSamples == 0 ? Double.NaN : totalR / rSamples; }
        public int getRiskNeutralCount() { return riskNeutralCount; }
        public int getRiskNeutralReached() { return riskNeutralReached; }
        public double getRiskNeutralRate() {
            return riskNeutralCount == 0 ? Double.NaN : (double) riskNeutralReached / riskNeutralCount;
        }

        // Names the prompt builder uses.
        public int tradeCount() { return tradeCount; }
        /**
         * Returns the P&L sample count, which can be lower than tradeCount.
         */
        public int pnlCount() { return pnlSamples; }
        public double pnl() { return totalPnl; }
        public int wins() { return wins; }
        public int losses() { return losses; }
        /** Trades with a known result: win, loss or scratch. */
        public int resultKnown() { return resultKnown; }
    }

    /** All entries plus the coverage counts behind them. */
    public static final class ContextSummary {
        private final List<ContextEntry> entries;
        private final int totalTrades;
        private final int tradesWithContext;
        private final int tradesWithInstrument;
        private final int oldFormatCount;

        ContextSummary(List<ContextEntry> entries, int totalTrades, int tradesWithContext,
                       int tradesWithInstrument, int oldFormatCount) {
            // buildContext passes a fresh list, so this read-only view has no other holder that
            // could change it.
            this.entries = Collections.unmodifiableList(entries);
            this.totalTrades = totalTrades;
            this.tradesWithContext = tradesWithContext;
            this.tradesWithInstrument = tradesWithInstrument;
            this.oldFormatCount = oldFormatCount;
        }

        public List<ContextEntry> getEntries() { return entries; }
        public int getTotalTrades() { return totalTrades; }
        public int getTradesWithContext() { return tradesWithContext; }
        /** Trades with context that also carry an instrument and a day type. */
        public int getTradesWithInstrument() { return tradesWithInstrument; }
        /** Trades whose context was captured but could not be read. */
        public int getOldFormatCount() { return oldFormatCount; }

        // Names the prompt builder uses.
        public int recordedCount() { return tradesWithContext; }
        public int tradeCount() { return totalTrades; }
        public List<ContextEntry> byContext() { return entries; }
    }

    /**
     * Groups the trades by their opening context. P&L follows the basis; R is P&L per contract
     * over the locked planned risk. A trade appears once in each grouping it has a value for.
     */
    public static ContextSummary buildContext(List<TradeSummary> trades,
                                              NetPnlCalculator.PnlBasis basis) {
        // Insertion order keeps entries in first-seen order; sortedEntries does any ranking
        // afterwards.
        Map<String, ContextEntry> entries = new LinkedHashMap<>();
        int total = 0, withContext = 0, withInstrument = 0, oldFormat = 0;
        // A null list counts as empty. Null trades are skipped before counting, so they are
        // missing from total.
        for (TradeSummary trade : trades == null ? List.<TradeSummary>of() : trades) {
            if (trade == null) continue;
            total++;
            OpeningContext ctx = trade.contract().holder();
            if (ctx == null) {
                // Trades without a context still count in total. They add to the old-format count
                // only when their detail status is CAPTURED_FRESH_MATCHED.
                if (trade.contract().detailStatus() == TradeStatus.CAPTURED_FRESH_MATCHED) oldFormat++;
                continue;
            }
            withContext++;
            String market = blankToNull(trade.getLabel());
            String dayType = ctx.getDayType();
            // Both a non-blank label and a day type are needed; either alone leaves the trade out
            // of the two composite groupings below.
            if (market != null && dayType != null) withInstrument++;
            String setup = blankToNull(trade.setup());
            // The user's bias takes precedence. The auto bias is used only when no user bias was
            // set.
            add(entries, "Bias", ctx.getUserBias() != null ? ctx.getUserBias() : ctx.getAutoBias(), trade, basis);
            add(entries, "Day type", market == null || dayType == null ? null : market + SEPARATOR + dayType, trade, basis);
            add(entries, "Session", ctx.getSessionPhase(), trade, basis);
            add(entries, "Balance", ctx.getBalance(), trade, basis);
            add(entries, "Nearest level", ctx.getNearestLevel(), trade, basis);
            add(entries, "Context market", market, trade, basis);
            add(entries, "Source", ctx.getSource() == null ? null : ctx.getSource().name(), trade, basis);
            // A missing setup becomes "(no setup)", so such trades still group by market and day
            // type, e.g. "X · (no setup) · Trend".
            add(entries, "Market × setup × day type", market == null || dayType == null ? null
                    : market + SEPARATOR + (setup == null ? "(no setup)" : setup) + SEPARATOR + dayType,
                    trade, basis);
        }
        // Coverage counts cover every non-null trade, while entries hold only groupings that had a
        // value.
        return new ContextSummary(new ArrayList<>(entries.values()), total, withContext,
                withInstrument, oldFormat);
    }

    private static void add(Map<String, ContextEntry> entries, String group, String value,
                            TradeSummary trade, NetPnlCalculator.PnlBasis basis) {
        // A null value leaves the trade out of this grouping only; other groupings for the same
        // trade are unaffected.
        if (value == null) return;
        // The key joins group and value with a newline, so the same value under two groupings
        // stays in separate entries; the entry is created on first use.
        ContextEntry entry = entries.computeIfAbsent(group + '\n' + value, k -> new ContextEntry(group, value));
        entry.tradeCount++;
        if (trade.outcome() == TradeSummary.TradeOutcome.WIN) entry.wins++;
        if (trade.outcome() == TradeSummary.TradeOutcome.LOSS) entry.losses++;
        // Counts any outcome other than UNKNOWN, so scratches are included here even though they
        // are neither wins nor losses.
        if (trade.outcome() != TradeSummary.TradeOutcome.UNKNOWN) entry.resultKnown++;
        // P&L follows the requested basis; a non-finite result is left out of the sum and the
        // sample count.
        double pnl = TradeSummaries.valueFor(trade, basis);
        if (Double.isFinite(pnl)) {
            entry.pnlSamples++;
            entry.totalPnl += pnl;
        }
        // R is taken only when the plan was locked and the contract count was resolved. It uses
        // trade.pnlValue(), not the basis value from above.
        if (trade.planMeasure().planStatus() == TradeStatus.MEASURED_LOCKED_PLAN
                && trade.countStatus() == TradeStatus.RESOLVED) {
            double r = RatioMath.perContract(trade.pnlValue(), trade.planMeasure().planValue(),
                    trade.tradeCount());
            // A non-finite ratio is dropped so it cannot turn the R total into NaN or infinity.
            if (Double.isFinite(r)) {
                entry.rSamples++;
                entry.totalR += r;
            }
        }
        // Only trades whose risk-neutral state was measured count toward the rate; reached ones
        // are a subset of them.
        if (trade.riskMeasure().riskStatus() == TradeStatus.MEASURED_RISK_NEUTRAL) {
            entry.riskNeutralCount++;
            if (trade.riskMeasure().neutral()) entry.riskNeutralReached++;
        }
    }

    /** Most trades first, then by group and value. */
    public static List<ContextEntry> sortedEntries(List<ContextEntry> entries) {
        // Copies first so the caller's list is never reordered; null gives an empty list.
        List<ContextEntry> sorted = new ArrayList<>(entries == null ? List.of() : entries);
        // Ties on trade count go to group, then value; with counts 5, 5 and 3, the two 5s come
        // first in group and value order.
        sorted.sort(Comparator.comparingInt(ContextEntry::getTradeCount).reversed()
                .thenComparing(ContextEntry::getGroup)
                .thenComparing(ContextEntry::getValue));
        return sorted;
    }

    /** Same as {@link #sortedEntries}. */
    public static List<ContextEntry> rankEntries(List<ContextEntry> entries) {
        return sortedEntries(entries);
    }

    /** The row label: the entry's value. */
    public static String label(ContextEntry entry) {
        return entry.getValue();
    }

    /** Same as {@link #label}. */
    public static String entryLabel(ContextEntry entry) {
        return label(entry);
    }

    /** Note for rows left out after the first {@code shown} entries; empty when none are. */
    public static String truncationNote(List<ContextEntry> sorted, int shown) {
        // For 12 sorted rows and shown 10, hidden is 2 and the note reads "Showing the first 10 of
        // 12 rows; 2 with fewer trades are not shown."; shown of 12 or more gives "".
        int hidden = sorted.size() - shown;
        return hidden <= 0 ? "" : "Showing the first " + shown + " of " + sorted.size()
                + " rows; " + hidden + " with fewer trades are not shown.";
    }

    /** Same as {@link #truncationNote}. */
    public static String moreEntriesLine(List<ContextEntry> sorted, int shown) {
        return truncationNote(sorted, shown);
    }

    private static String blankToNull(String value) {
        // Trims non-blank values, so labels differing only in surrounding spaces share one entry.
        return value == null || value.isBlank() ? null : value.trim();
    }
}

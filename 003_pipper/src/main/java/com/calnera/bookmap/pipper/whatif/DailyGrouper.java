package com.calnera.bookmap.pipper.whatif;

import com.calnera.bookmap.pipper.balance.DailyBalanceStore;
import com.calnera.bookmap.pipper.analytics.chart.TradeStatistics2.FeeBasis;
import com.calnera.bookmap.pipper.analytics.chart.TradeSummary;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Groups a trade set by the calendar day it ENTERED on (America/New_York, see
 * <code>TradeFields.dateOf</code>) and applies a daily loss cap: once a day's running P&L
 * reaches the cap, every later trade of that day that exits at or after the breaching trade's
 * entry is removed from the set.
 *
 * <p>The cap is either a fixed dollar amount or a percent of the day's starting balance taken
 * from a {@link DailyBalanceStore.Snapshot}.</p>
 */
public final class DailyGrouper {

    /** Marks a day and size whose earliest exit cannot be trusted. */
    private static final long UNTRUSTED = Long.MIN_VALUE;

    /** Why a day was left out of the cap. */
    public enum SkipReason { NO_VALUE, NO_TIME, NO_BALANCE }

    /** The trades kept after the cap, stats of the removed trades, and per-day counts. */
    public static final class GroupResult {
        private final List<TradeSummary> trades;
        private final TradeStats balance;
        private final int dayCount;
        private final int acceptedDays;
        private final int noValueDays;
        private final int noTimeDays;
        private final int noBalanceDays;
        private final int invalidCount;

        private GroupResult(List<TradeSummary> trades, TradeStats balance,
                            int dayCount, int acceptedDays,
                            int noValueDays, int noTimeDays, int noBalanceDays,
                            int invalidCount) {
            this.invalidCount = invalidCount;
            // The list is copied before wrapping, so later changes to the caller's list do not
            // show here.
            this.trades = Collections.unmodifiableList(new ArrayList<>(trades));
            this.balance = balance;
            this.dayCount = dayCount;
            this.acceptedDays = acceptedDays;
            this.noValueDays = noValueDays;
            this.noTimeDays = noTimeDays;
            this.noBalanceDays = noBalanceDays;
        }

        public List<TradeSummary> getTrades() { return trades; }
        public TradeStats getBalance() { return balance; }
        public int getDayCount() { return dayCount; }
        public int getAcceptedDays() { return acceptedDays; }
        public int getNoValueDays() { return noValueDays; }
        public int getNoTimeDays() { return noTimeDays; }
        public int getNoBalanceDays() { return noBalanceDays; }

        /** Trades left out of grouping because their date is unknown. */
        public int getInvalidCount() { return invalidCount; }

        /** True when no day reached its loss cap. */
        public boolean isAllSkipped() { return acceptedDays == 0; }
    }

    private DailyGrouper() {
    }

    /**
     * Groups by calendar day with a FIXED per-day dollar cap, or none.
     *
     * @param trades the trade set, in any order
     * @param basis comparison basis
     * @param maxDailyLossDollars <code>> 0</code> and finite, the cap amount; otherwise nothing is removed
     * @return kept trades, stats, and counts of skipped days; never null
     */
    public static GroupResult groupByDay(List<TradeSummary> trades, FeeBasis basis,
                                         double maxDailyLossDollars) {
        // A NaN percent disables the fallback, so either the dollar cap applies or nothing is
        // removed.
        return groupByDayWithFallbackList(trades, basis, maxDailyLossDollars,
                Double.NaN, null, null);
    }

    /** Groups by calendar day; when no dollar cap applies, a valid percent of each day's
     * starting balance from the snapshot is used instead. */
    public static GroupResult groupByDayWithFallback(List<TradeSummary> trades, FeeBasis basis,
                                                     double maxDailyLossDollars,
                                                     double maxDailyLossPct,
                                                     DailyBalanceStore.Snapshot snapshot) {
        return groupByDayWithFallbackList(trades, basis, maxDailyLossDollars,
                maxDailyLossPct, snapshot, null);
    }

    /**
     * @param trades grouped population
     * @param basis comparison basis
     * @param maxDailyLossDollars daily cap amount in dollars; &lt;= 0 or NaN when unusable
     * @param maxDailyLossPct percent (0, 100] used when the dollar cap is unusable
     * @param snapshot DailyBalanceStore snapshot, or null for empty
     * @param anchorTrades trades that give each day's earliest exit, or null to use {@code trades}
     * @return kept trades, stats, and per-day counts
     */
    public static GroupResult groupByDayWithFallbackList(List<TradeSummary> trades,
                                                         FeeBasis basis,
                                                         double maxDailyLossDollars,
                                                         double maxDailyLossPct,
                                                         DailyBalanceStore.Snapshot snapshot,
                                                         List<TradeSummary> anchorTrades) {
        List<TradeSummary> source = trades == null ? Collections.<TradeSummary>emptyList() : trades;
        Map<String, Long> exitEtfByKey = null;
        TradeStats.Builder balance = new TradeStats.Builder(basis);
        // A usable dollar cap always wins. The percent is used only without one, and only within
        // (0, 100].
        boolean direct = Double.isFinite(maxDailyLossDollars) && maxDailyLossDollars > 0;
        boolean fallback = !direct
                && Double.isFinite(maxDailyLossPct)
                && maxDailyLossPct > 0
                && maxDailyLossPct <= 100;
        if (!direct && !fallback) {
            // With no usable cap, the input comes back unchanged with all counts at 0, so
            // isAllSkipped is true.
            return new GroupResult(source, balance.build(), 0, 0, 0, 0, 0, 0);
        }
        DailyBalanceStore.Snapshot store =
                snapshot == null ? DailyBalanceStore.Snapshot.EMPTY : snapshot;
        // Insertion order keeps the per-day pass in the order days first appear.
        Map<LocalDate, List<TradeSummary>> byDay =
                new LinkedHashMap<LocalDate, List<TradeSummary>>();
        // Membership is by identity, so trades that are equal but distinct objects are tracked
        // separately.
        Set<TradeSummary> acceptedDay = Collections.newSetFromMap(new IdentityHashMap<TradeSummary, Boolean>());
        int accepted = 0, noValueDays = 0, noTimeDays = 0, noBalanceDays = 0;
        int invalidCount = 0;
        // Null trades are dropped without being counted as invalid, and the retained list drops
        // them too.
        for (TradeSummary trade : source) {
            if (trade == null) { continue; }
            LocalDate traded = TradeFields.dateOf(trade);
            if (traded == null) {
                invalidCount++;
                continue;
            }
            List<TradeSummary> group = byDay.get(traded);
            if (group == null) {
                group = new ArrayList<>();
                byDay.put(traded, group);
            }
            group.add(trade);
        }
        for (Map.Entry<LocalDate, List<TradeSummary>> day : byDay.entrySet()) {
            List<TradeSummary> dayTrades = day.getValue();
            SkipReason skip = findSkipReason(dayTrades, basis);
            double lossLimit = maxDailyLossDollars;
            if (skip == null && fallback) {
                // The map is built once, and only when a fallback day needs it. Anchors default to
                // the grouped trades.
                if (exitEtfByKey == null) {
                    exitEtfByKey = earliestByKey(anchorTrades == null ? source : anchorTrades);
                }
                double starting = fallbackAmount(day.getKey(), dayTrades,
                        store, exitEtfByKey);
                // For example, 2% of a 50,000 starting balance gives a cap of 1,000.
                lossLimit = Double.isFinite(starting) && starting > 0
                        ? maxDailyLossPct / 100.0 * starting : Double.NaN;
                // A missing or non-positive starting balance leaves the day uncapped and counted
                // as NO_BALANCE.
                if (!Double.isFinite(lossLimit) || !(lossLimit > 0)) {
                    skip = SkipReason.NO_BALANCE;
                }
            }
            if (skip != null) {
                switch (skip) {
                    case NO_VALUE:
                        noValueDays++;
                        break;
                    case NO_TIME:
                        noTimeDays++;
                        break;
                    // This branch counts NO_BALANCE.
                    default:
                        noBalanceDays++;
                        break;
                }
                continue;
            }
            // Entry time, then id, so equal entries order the same way every run.
            List<TradeSummary> ordered = new ArrayList<>(dayTrades);
            // A copy is sorted so the source order survives for the retained list.
            ordered.sort(
                    Comparator.comparingLong(TradeSummary::entryMs)
                            .thenComparing(
                                    TradeSummary::id,
                                    Comparator.nullsFirst(String::compareTo)));
            double pnl = 0.0;
            long lockoutExitMs = Long.MIN_VALUE;
            TradeSummary firstBreach = null;
            for (TradeSummary trade : ordered) {
                // After the breach, a trade still counts if it exits before the breaching trade's
                // entry, because it closed before the lockout began. Any trade exiting at or after
                // that entry is removed.
                if (firstBreach == null || trade.exitMs() < lockoutExitMs) {
                    // Still counted: the trade adds to the day's P&L and may breach the cap.
                    pnl += TradeStats.pnlOf(trade, basis);
                    // Reaching the cap exactly counts as a breach. For example, with a cap of 500,
                    // running P&L of -300 then -550 breaches on the second trade. The breaching
                    // trade itself is kept.
                    if (firstBreach == null && pnl <= -lossLimit) {
                        firstBreach = trade;
                        lockoutExitMs = trade.entryMs();
                    }
                } else {
                    // Locked out: removed from the kept trades and collected into the stats.
                    balance.add(trade); acceptedDay.add(trade);
                }
            }
            // Only days that breached count as accepted. Days that never reach their cap are
            // included in dayCount only.
            if (firstBreach != null) { accepted++; }
        }
        List<TradeSummary> retained = new ArrayList<TradeSummary>(source.size());
        // The retained list keeps the input order.
        for (TradeSummary trade : source) {
            if (trade != null && !acceptedDay.contains(trade)) { retained.add(trade); }
        }
        // dayCount includes skipped days but not trades with an unknown date.
        return new GroupResult(retained, balance.build(), byDay.size(), accepted,
                noValueDays, noTimeDays, noBalanceDays, invalidCount);
    }

    /** Starting balance for one day at its size, looked up from the earliest exit of that
     * day and size. NaN when trades are unsized or sized differently, or no trusted exit is known. */
    static double fallbackAmount(LocalDate date, List<TradeSummary> dayTrades,
                                 DailyBalanceStore.Snapshot snapshot,
                                 Map<String, Long> byDayAndEtf) {
        int size = 0;
        for (TradeSummary trade : dayTrades) {
            int tradeSize = trade.lotCount();
            // An unsized trade, or two sizes on one day, means there is no single balance to look
            // up.
            if (tradeSize <= 0 || (size != 0 && size != tradeSize)) {
                return Double.NaN;
            }
            size = tradeSize;
        }
        if (size == 0) { return Double.NaN; }
        // The key must match the format that earliestByKey builds.
        Long starting = byDayAndEtf.get(dayKey(date, size));
        // Comparing with UNTRUSTED unboxes the Long, so the values are compared, not the
        // references.
        return starting == null || starting == UNTRUSTED
                ? Double.NaN
                : snapshot.getStartingBalance(date, size, starting);
    }

    /** 'yyyy-MM-dd|size'. */
    private static String dayKey(LocalDate date, int size) {
        // The ISO date from LocalDate.toString, a bar, then the lot count.
        return date + "|" + size;
    }

    /**
     * @param trades anchor trades
     * @return <code>day|size</code> keyed map to the earliest <code>exitMs</code>;
     * <code>Long.MIN_VALUE</code> records "this day+size cannot be trusted"
     */
    static Map<String, Long> earliestByKey(List<TradeSummary> trades) {
        Map<String, Long> earliest = new HashMap<>();
        for (TradeSummary trade
                : trades == null ? Collections.<TradeSummary>emptyList() : trades) {
            if (trade == null || trade.lotCount() <= 0) { continue; }
            LocalDate traded = TradeFields.dateOf(trade);
            if (traded == null) { continue; }
            String day = dayKey(traded, trade.lotCount());
            Long prior = earliest.get(day);
            // Once untrusted, a day and size stay untrusted regardless of the order of the
            // anchors.
            if (prior != null && prior == UNTRUSTED) { continue; }
            // One negative hold time makes every exit for this day and size unusable.
            if (trade.holdMs() < 0) {
                earliest.put(day, UNTRUSTED);
                continue;
            }
            earliest.put(day, prior == null ? trade.exitMs() : Math.min(prior, trade.exitMs()));
        }
        return earliest;
    }

    /** Returns the first failed trade-day gate; nets are checked before times. */
    private static SkipReason findSkipReason(List<TradeSummary> dayTrades, FeeBasis basis) {
        // Net values are checked before times, so a day that fails both is counted as NO_VALUE.
        for (TradeSummary trade : dayTrades) {
            if (!Double.isFinite(TradeStats.pnlOf(trade, basis))) {
                return SkipReason.NO_VALUE;
            }
        }
        for (TradeSummary trade : dayTrades) {
            if (trade.holdMs() < 0) { return SkipReason.NO_TIME; }
        }
        return null;
    }
}

/*
 * Turns a list of trade summaries into grouped statistics for charts without touching any Swing
 * type. buildReport wraps each non-null trade in a TradeRecord, which computes the outcome,
 * basis-selected P&L and planned risk once. It feeds that record into label-keyed accumulators,
 * and which groups a trade joins depends on its resolution statuses. Accumulators become immutable
 * GroupRow lists sorted per dimension, and the chronologically ordered P&L records drive the
 * drawdown summary. groupBy and groupByTags reuse the same accumulator-to-row path for keys chosen
 * by the caller.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import com.calnera.bookmap.pipper.metrics.RatioMath;
import com.calnera.bookmap.pipper.fees.NetPnlCalculator;
import com.calnera.bookmap.pipper.fees2.ContractSpec;

/**
 * Aggregates trades into analytics summaries without coupling
 * analysis with Swing.
 */
public final class TradeStats {

    /**
     * Entry times are converted in this zone, so weekday, hour and calendar-day groups follow US
     * Eastern wall time, including its daylight-saving shifts.
     */
    private static final ZoneId MARKET_ZONE = ZoneId.of("America/New_York");
    /**
     * This order sets the hold-duration row order in sortByHoldBucket; the strings must match
     * holdBucketLabel exactly, or the affected rows fall to the end.
     */
    public static final List<String> HOLD_BUCKET_LABELS = Collections.unmodifiableList(
            Arrays.asList("Under 5m", "5\u201315m", "15\u201330m", "30\u201360m", "60m+"));

    private TradeStats() {}

    /**
     * A null list counts as empty and null elements are skipped, but source.size() still counts
     * the nulls in the reported total. Every non-null trade joins the setup, side, instrument and
     * category groups. The weekday/hour, hold-duration and date/week groups each apply their own
     * resolution test.
     */
    public static TradeReport buildReport(List<TradeSummary> trades, NetPnlCalculator.PnlBasis basis) {
        List<TradeSummary> source = trades == null ? Collections.emptyList() : trades;
        // Maps raw symbols to display names; it is applied to instrument rows only after grouping,
        // so the groups stay keyed by raw symbol.
        Map<String, String> labels = SymbolCatalog.toDisplayMap(source);
        // Insertion-ordered maps keep first-seen order, which is the final order for dimensions
        // that are not sorted afterwards.
        LinkedHashMap<String, GroupAccumulator> setupGroups = new LinkedHashMap<>();
        LinkedHashMap<String, GroupAccumulator> sideGroups = new LinkedHashMap<>();
        LinkedHashMap<String, GroupAccumulator> instrumentGroups = new LinkedHashMap<>();
        LinkedHashMap<String, GroupAccumulator> categoryGroups = new LinkedHashMap<>();
        LinkedHashMap<String, GroupAccumulator> weekdayGroups = new LinkedHashMap<>();
        LinkedHashMap<String, GroupAccumulator> hourGroups = new LinkedHashMap<>();
        LinkedHashMap<String, GroupAccumulator> holdDurationGroups = new LinkedHashMap<>();
        LinkedHashMap<String, GroupAccumulator> dayGroups = new LinkedHashMap<>();
        LinkedHashMap<String, GroupAccumulator> weekGroups = new LinkedHashMap<>();
        List<TradeRecord> pnlRecords = new ArrayList<>();
        int resolvedCount = 0;
        int pnlCount = 0;
        int dateCount = 0;

        int wins = 0;
        int losses = 0;
        double totalHoldMs = 0.0;
        double totalWinHoldMs = 0.0;
        double totalLossHoldMs = 0.0;

        for (TradeSummary trade : source) {
            if (trade == null) continue;
            TradeRecord record = new TradeRecord(trade, basis);
            addToGroup(setupGroups, nonBlankOr(trade.setup(), "(no setup)"), record);
            addToGroup(sideGroups, sideLabel(trade), record);
            addToGroup(instrumentGroups, nonBlankOr(trade.getSymbol(), "(unknown instrument)"), record);
            addToGroup(categoryGroups, ContractSpec.categoryLabel(trade.getCategory()), record);
            // Weekday and hour rows include only resolved trades, keyed by entry time in ET.
            if (trade.status() == TradeStatus.RESOLVED) {
                resolvedCount++;
                // For example, an entry at 14:30 UTC on a winter Monday is 09:30 ET, so it lands
                // in the Monday row and the 09:00–10:00 ET row.
                ZonedDateTime enteredAt = Instant.ofEpochMilli(trade.entryTime()).atZone(MARKET_ZONE);
                addToGroup(weekdayGroups, dayName(enteredAt.getDayOfWeek()), record);
                int hour = enteredAt.getHour();
                // The (hour + 1) % 24 makes the last bin read 23:00–00:00 rather than 23:00–24:00.
                addToGroup(hourGroups,
                        String.format(Locale.US, "%02d:00\u2013%02d:00 ET", hour, (hour + 1) % 24),
                        record);
            }
            // A negative hold marks an unresolved duration; only non-negative holds count towards
            // pnlCount, the hold buckets and the hold averages.
            long holdMs = trade.resolvedHoldDuration();
            if (holdMs >= 0) {
                pnlCount++;
                totalHoldMs += (double) holdMs;
                addToGroup(holdDurationGroups, holdBucketLabel(holdMs), record);
                // Win and loss hold totals use the record's computed outcome, so a trade that is
                // neither a win nor a loss adds only to the overall hold average.
                if (record.outcome.getOutcome() == OutcomeClassifier.Outcome.WIN) {
                    totalWinHoldMs += (double) holdMs;
                    wins++;
                } else if (record.outcome.getOutcome() == OutcomeClassifier.Outcome.LOSS) {
                    totalLossHoldMs += (double) holdMs;
                    losses++;
                }
            }
            // Date and week membership tests the durations status rather than trade.status(), so
            // it can differ from weekday/hour membership.
            if (trade.durationsInfo().status() == TradeStatus.RESOLVED) {
                dateCount++;
                LocalDate day = Instant.ofEpochMilli(trade.entryTime()).atZone(MARKET_ZONE).toLocalDate();
                addToGroup(dayGroups, day.toString(), record);
                // Weeks start on Sunday: a Sunday entry is its own week start, and a Saturday
                // entry maps back six days.
                LocalDate weekStart = day.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY));
                addToGroup(weekGroups, "Week of " + weekStart, record);
                // Only finite P&L enters the drawdown series; a NaN would otherwise turn the
                // cumulative sum into NaN for every later trade.
                if (Double.isFinite(record.pnl)) {
                    pnlRecords.add(record);
                }
            }
        }

        // Drawdown needs chronological order; ties on entry time fall back to instrument, with
        // nulls first, so equal-time trades get a repeatable order.
        pnlRecords.sort(Comparator.comparingLong((TradeRecord rec) -> rec.trade.entryTime())
                .thenComparing(rec -> rec.trade.instrument(), Comparator.nullsFirst(String::compareTo)));

        // Setup, side, instrument and category rows sort by total P&L, highest first, and weekday
        // and hold rows use fixed orders. Hour, day and week rows sort as text, which is
        // chronological because those labels are zero-padded or ISO dates. Each average is NaN
        // when its count is zero.
        return new TradeReport(
                source.size(),
                resolvedCount,
                pnlCount,
                dateCount,
                toRows(setupGroups, true),
                toRows(sideGroups, true),
                toRowsRenamed(instrumentGroups, true, labels),
                toRows(categoryGroups, true),
                sortByWeekday(toRows(weekdayGroups, false)),
                toRowsSorted(hourGroups),
                sortByHoldBucket(toRows(holdDurationGroups, false)),
                toRowsSorted(dayGroups),
                toRowsSorted(weekGroups),
                summarizeDrawdown(pnlRecords, source.size()),
                new AverageStats(
                pnlCount,
                source.size(),
                pnlCount > 0 ? totalHoldMs / pnlCount : Double.NaN,
                wins > 0 ? totalWinHoldMs / wins : Double.NaN,
                losses > 0 ? totalLossHoldMs / losses : Double.NaN));
    }

    /**
     * Resolves the trade's outcome, taking an explicitly set trade outcome into account.
     */
    private static OutcomeClassifier.OutcomeResult computeOutcome(TradeSummary trade, NetPnlCalculator.PnlBasis basis) {
        // Passes the basis, the trade's own P&L value, whether a trade outcome is set, the net P&L
        // only when resolved (otherwise NaN) and the R multiple; the override rules are applied
        // inside OutcomeClassifier.
        return OutcomeClassifier.resolveWithOverrides(
                basis,
                trade.pnlValue(),
                trade.outcome() != TradeSummary.TradeOutcome.UNKNOWN,  // hasTradeOutcome
                trade.netPnl().status() == TradeStatus.RESOLVED ? trade.netPnl().value() : Double.NaN,
                trade.rMultiple()
        );
    }

    /**
     * Selects the appropriate P&L value based on the basis.
     */
    private static double selectPnl(TradeSummary trade, NetPnlCalculator.PnlBasis basis) {
        // A null basis falls back to gross. Any basis other than gross or net-after-resolved-fees
        // reads the R multiple, so sums for that basis are in R units. Unresolved or non-finite
        // values become NaN, which the accumulators skip.
        if (basis == null || basis == NetPnlCalculator.PnlBasis.GROSS) {
            return trade.grossPnl().status() == TradeStatus.RESOLVED ? trade.grossPnl().value() : Double.NaN;
        }
        if (basis == NetPnlCalculator.PnlBasis.NET_AFTER_RESOLVED_FEES) {
            return trade.netPnl().status() == TradeStatus.RESOLVED ? trade.netPnl().value() : Double.NaN;
        }
        return Double.isFinite(trade.rMultiple()) ? trade.rMultiple() : Double.NaN;
    }

    private static double plannedRisk(TradeSummary trade) {
        // Risk is computed only when the plan measure is locked and the trade count is resolved;
        // otherwise it is NaN, which keeps the trade out of the risk average.
        return trade.planMeasure().status() == TradeStatus.MEASURED_LOCKED_PLAN
                && trade.countStatus() == TradeStatus.RESOLVED
                ? RatioMath.perContract(trade.pnlValue(), trade.planMeasure().value(), trade.tradeCount())
                : Double.NaN;
    }

    /**
     * Walks the records in order, keeping a running sum and its high-water mark. The peak starts
     * at 0, so an opening loss already counts as drawdown. For example, P&L of +100, -150 and +80
     * gives cumulative values of 100, -50 and 30, a peak of 100 and a max drawdown of 150. The
     * drawdown percentage is then 150/100 = 1.5 and the recovery factor is 30/150 = 0.2.
     */
    private static DrawdownSummary summarizeDrawdown(List<TradeRecord> pnlRecords, int totalTrades) {
        double cumulative = 0.0;
        double peak = 0.0;
        double maxDrawdown = 0.0;
        double peakAtWorstDrawdown = Double.NaN;
        long peakTime = 0L;
        long runningPeakTime = 0L;
        long troughTime = 0L;

        for (TradeRecord record : pnlRecords) {
            cumulative += record.pnl;
            if (cumulative > peak) {
                peak = cumulative;
                // The peak time is copied from the running peak only when a new worst drawdown
                // appears, so peakTime and troughTime describe the same drawdown; both stay 0 when
                // the sum never falls.
                runningPeakTime = record.trade.entryTime();
            }
            double drawdown = peak - cumulative;
            if (drawdown > maxDrawdown) {
                maxDrawdown = drawdown;
                peakAtWorstDrawdown = peak;
                peakTime = runningPeakTime;
                troughTime = record.trade.entryTime();
            }
        }

        // NaN when there is no drawdown, or when the worst drawdown started from a peak of zero or
        // less, as with a losing first trade.
        double drawdownPct = maxDrawdown > 0.0 && peakAtWorstDrawdown > 0.0
                ? maxDrawdown / peakAtWorstDrawdown
                : Double.NaN;
        double recoveryFactor = maxDrawdown > 0.0 ? cumulative / maxDrawdown : Double.NaN;

        // With no records, the peak, cumulative and max drawdown are NaN rather than 0, so an
        // empty series can be told apart from a flat one.
        return new DrawdownSummary(
                pnlRecords.size(),
                totalTrades,
                pnlRecords.isEmpty() ? Double.NaN : peak,
                pnlRecords.isEmpty() ? Double.NaN : cumulative,
                pnlRecords.isEmpty() ? Double.NaN : maxDrawdown,
                drawdownPct,
                recoveryFactor,
                peakTime,
                troughTime);
    }

    private static void addToGroup(Map<String, GroupAccumulator> groups, String label, TradeRecord record) {
        // Creates the accumulator on first use; each call adds the trade once, so the caller
        // decides which groups it joins.
        groups.computeIfAbsent(label, ignored -> new GroupAccumulator()).add(record);
    }

    private static List<GroupRow> sortByWeekday(List<GroupRow> rows) {
        List<String> order = new ArrayList<>();
        DayOfWeek[] dayOrder = new DayOfWeek[] {
                DayOfWeek.SUNDAY, DayOfWeek.MONDAY, DayOfWeek.TUESDAY,
                DayOfWeek.WEDNESDAY, DayOfWeek.THURSDAY, DayOfWeek.FRIDAY,
                DayOfWeek.SATURDAY
        };
        for (DayOfWeek day : dayOrder) {
            order.add(dayName(day));
        }
        // indexOf gives 0 for Sunday through 6 for Saturday; the list from toRows is sorted in
        // place and returned.
        rows.sort(Comparator.comparingInt(row -> order.indexOf(row.getLabel())));
        return rows;
    }

    /**
     * Groups trades by an arbitrary key and returns the same
     * {@link GroupRow} aggregation (count, win/loss, total/average PnL,
     * plan-based risk) this report already produces for setup/side/instrument.
     * Trades whose key is {@code null} are skipped; the result is an unmodifiable copy.
     */
    public static List<GroupRow> groupBy(List<TradeSummary> trades,
                                         NetPnlCalculator.PnlBasis basis,
                                         Function<TradeSummary, String> keyFn) {
        LinkedHashMap<String, GroupAccumulator> groups = new LinkedHashMap<>();
        List<TradeSummary> source = trades == null ? Collections.emptyList() : trades;
        for (TradeSummary trade : source) {
            if (trade == null) {
                continue;
            }
            // Keys are used exactly as returned, without the trimming buildReport applies; a null
            // key drops the trade.
            String key = keyFn.apply(trade);
            if (key == null) {
                continue;
            }
            addToGroup(groups, key, new TradeRecord(trade, basis));
        }
        return unmodifiableCopy(toRows(groups, false));
    }

    /**
     * Groups trades by tag, counting each trimmed, non-blank tag once per trade even when a
     * trade repeats it. Throws {@link CancellationException} once {@code cancelled} reports true.
     */
    static List<GroupRow> groupByTags(List<TradeSummary> trades,
                                      NetPnlCalculator.PnlBasis basis,
                                      Function<TradeSummary, List<String>> tagsFn,
                                      BooleanSupplier cancelled) {
        LinkedHashMap<String, GroupAccumulator> groups = new LinkedHashMap<>();
        for (TradeSummary trade : trades) {
            // Cancellation is checked before each trade, so work stops at most one trade after the
            // flag turns true.
            if (cancelled.getAsBoolean()) {
                throw new CancellationException();
            }
            if (trade == null) {
                continue;
            }
            // The insertion-ordered set removes repeats after trimming, so the tags "a" and " a "
            // count once.
            Set<String> uniqueTags = new LinkedHashSet<>();
            for (String tag : tagsFn.apply(trade)) {
                if (tag == null || tag.trim().isEmpty()) {
                    continue;
                }
                uniqueTags.add(tag.trim());
            }
            // One record is shared by all of the trade's tag groups, so its values are computed
            // once; the same trade then adds to several rows, and row counts can add up to more
            // than the number of trades.
            TradeRecord record = new TradeRecord(trade, basis);
            for (String tag : uniqueTags) {
                addToGroup(groups, tag, record);
            }
        }
        return unmodifiableCopy(toRows(groups, false));
    }

    /**
     * Non-finite totals sort as negative infinity, so after the reversal, groups without P&L sink
     * below every real total. Only the P&L key is reversed, so ties go in ascending label order,
     * ignoring case.
     */
    private static List<GroupRow> toRows(Map<String, GroupAccumulator> groups, boolean sortByPnl) {
        List<GroupRow> result = new ArrayList<>();
        for (Map.Entry<String, GroupAccumulator> entry : groups.entrySet()) {
            result.add(new GroupRow(entry.getKey(), entry.getValue()));
        }
        if (sortByPnl) {
            result.sort(Comparator.comparingDouble((GroupRow row) -> Double.isFinite(row.getTotalPnl()) ? row.getTotalPnl() : Double.NEGATIVE_INFINITY)
                    .reversed()
                    .thenComparing(GroupRow::getLabel, String.CASE_INSENSITIVE_ORDER));
        }
        return result;
    }

    /**
     * Relabels rows with their display names before sorting, so ties break on the display label;
     * two symbols that map to one name stay separate rows.
     */
    private static List<GroupRow> toRowsRenamed(Map<String, GroupAccumulator> groups, boolean sortByPnl,
                                                Map<String, String> nameBySymbol) {
        List<GroupRow> result = new ArrayList<>();
        for (Map.Entry<String, GroupAccumulator> e : groups.entrySet()) {
            result.add(new GroupRow(nameBySymbol.getOrDefault(e.getKey(), e.getKey()), e.getValue()));
        }
        if (sortByPnl) {
            result.sort(Comparator.comparingDouble((GroupRow r) -> Double.isFinite(r.getTotalPnl()) ? r.getTotalPnl() : Double.NEGATIVE_INFINITY)
                    .reversed()
                    .thenComparing(GroupRow::getLabel, String.CASE_INSENSITIVE_ORDER));
        }
        return result;
    }

    private static List<GroupRow> toRowsSorted(Map<String, GroupAccumulator> groups) {
        List<GroupRow> result = toRows(groups, false);
        // Case-insensitive label order, used for hour, date and week rows, whose labels sort
        // chronologically as text.
        result.sort(Comparator.comparing(GroupRow::getLabel, String.CASE_INSENSITIVE_ORDER));
        return result;
    }

    /** Defensive copy so a group list handed to the UI can never alias live analytics state. */
    private static <T> List<T> unmodifiableCopy(List<T> rows) {
        return Collections.unmodifiableList(new ArrayList<>(rows));
    }

    private static String nonBlankOr(String value, String fallback) {
        // Both the blank test and the returned value are trimmed, so " ES " and "ES" share a
        // group.
        return value == null || value.trim().isEmpty() ? fallback : value.trim();
    }

    private static String sideLabel(TradeSummary trade) {
        // Direction is read only when the P&L status is resolved; a resolved trade whose direction
        // isn't LONG is labelled Short.
        if (trade.pnlStatusOf() != TradeStatus.RESOLVED) {
            return "Unknown";
        }
        return trade.direction() == TradeSummary.Direction.LONG ? "Long" : "Short";
    }

    private static String dayName(DayOfWeek day) {
        // Turns MONDAY into Monday; sortByWeekday builds its order from this same method, so the
        // keys and the sort order always agree.
        return day.name().substring(0, 1) + day.name().substring(1).toLowerCase(Locale.ROOT);
    }

    static List<GroupRow> sortByHoldBucket(List<GroupRow> rows) {
        // Labels missing from HOLD_BUCKET_LABELS sort after the known buckets, in alphabetical
        // order among themselves.
        rows.sort(Comparator
                .comparingInt((GroupRow row) -> {
                    int index = HOLD_BUCKET_LABELS.indexOf(row.getLabel());
                    return index < 0 ? Integer.MAX_VALUE : index;
                })
                .thenComparing(GroupRow::getLabel, String.CASE_INSENSITIVE_ORDER));
        return rows;
    }

    private static String holdBucketLabel(long holdMillis) {
        // Integer division floors the minutes: 299,999 ms is 4 minutes and falls Under 5m, while
        // exactly 300,000 ms falls in 5–15m.
        long minutes = holdMillis / 60_000L;
        if (minutes < 5L) {
            return "Under 5m";
        }
        if (minutes < 15L) {
            return "5\u201315m";
        }
        if (minutes < 30L) {
            return "15\u201330m";
        }
        if (minutes < 60L) {
            return "30\u201360m";
        }
        return "60m+";
    }

    /**
     * Holds the result of buildReport; every group list is copied and wrapped as unmodifiable on
     * construction.
     */
    public static final class TradeReport {
        private final int totalCount;
        private final int resolvedCount;
        private final int datedCount;
        private final int pnlCount;
        private final List<GroupRow> bySetup;
        private final List<GroupRow> bySide;
        private final List<GroupRow> byInstrument;
        private final List<GroupRow> byCategory;
        private final List<GroupRow> byWeekday;
        private final List<GroupRow> byEntryHour;
        private final List<GroupRow> byHoldDuration;
        private final List<GroupRow> byDate;
        private final List<GroupRow> byWeek;
        private final DrawdownSummary drawdown;
        private final double maxAbsPnl;
        private final AverageStats averages;

        TradeReport(int totalCount,
                  int resolvedCount,
                  int datedCount,
                  int pnlCount,
                  List<GroupRow> bySetup,
                  List<GroupRow> bySide,
                  List<GroupRow> byInstrument,
                  List<GroupRow> byCategory,
                  List<GroupRow> byWeekday,
                  List<GroupRow> byEntryHour,
                  List<GroupRow> byHoldDuration,
                  List<GroupRow> byDate,
                  List<GroupRow> byWeek,
                  DrawdownSummary drawdown,
                  AverageStats averages) {
            this.totalCount = totalCount;
            this.resolvedCount = resolvedCount;
            this.datedCount = datedCount;
            this.pnlCount = pnlCount;
            // Freeze every group list.
            this.bySetup = unmodifiableCopy(bySetup);
            this.bySide = unmodifiableCopy(bySide);
            this.byInstrument = unmodifiableCopy(byInstrument);
            this.byCategory = unmodifiableCopy(byCategory);
            this.byWeekday = unmodifiableCopy(byWeekday);
            this.byEntryHour = unmodifiableCopy(byEntryHour);
            this.byHoldDuration = unmodifiableCopy(byHoldDuration);
            this.byDate = unmodifiableCopy(byDate);
            this.byWeek = unmodifiableCopy(byWeek);
            this.drawdown = drawdown;
            this.averages = averages;
            // Largest absolute finite daily total: days of +200 and -350 give 350, and the value
            // is 0 when no day has a finite total.
            double maxAbs = 0.0;
            for (GroupRow row : byDate) {
                if (Double.isFinite(row.getTotalPnl())) {
                    maxAbs = Math.max(maxAbs, Math.abs(row.getTotalPnl()));
                }
            }
            this.maxAbsPnl = maxAbs;
        }

        public int getTotalCount() { return totalCount; }
        public int getResolvedCount() { return resolvedCount; }
        public int getPnlCount() { return datedCount; }
        public int getDatedCount() { return pnlCount; }
        public String getEntryTimeLabel() { return "Entry time (ET, 60-minute bins)"; }
        public List<GroupRow> getBySetup() { return bySetup; }
        public List<GroupRow> getBySide() { return bySide; }
        public List<GroupRow> getByInstrument() { return byInstrument; }
        public List<GroupRow> getByCategory() { return byCategory; }
        public List<GroupRow> getByWeekday() { return byWeekday; }
        public List<GroupRow> getByEntryHour() { return byEntryHour; }
        public List<GroupRow> getByHoldDuration() { return byHoldDuration; }
        public List<GroupRow> getByDate() { return byDate; }
        public List<GroupRow> getByWeek() { return byWeek; }
        public DrawdownSummary getDrawdown() { return drawdown; }
        public double getMaxAbsPnl() { return maxAbsPnl; }
        public AverageStats getAverages() { return averages; }
    }

    /**
     * Snapshot of one accumulator; the total and average P&L are NaN when no member had finite
     * P&L, and the average risk is NaN when no member had a risk value.
     */
    public static final class GroupRow {
        private final String label;
        private final int tradeCount;
        private final int closedCount;
        private final int winCount;
        private final int lossCount;
        private final int pnlCount;
        private final int riskCount;
        private final double totalPnl;
        private final double averagePnl;
        private final double averageRisk;

        GroupRow(String label, GroupAccumulator acc) {
            this.label = label;
            this.tradeCount = acc.tradeCount;
            this.closedCount = acc.closedCount;
            this.winCount = acc.winCount;
            this.lossCount = acc.lossCount;
            this.pnlCount = acc.pnlCount;
            this.riskCount = acc.riskCount;
            this.totalPnl = pnlCount > 0 ? acc.pnlSum : Double.NaN;
            this.averagePnl = pnlCount > 0 ? acc.pnlSum / pnlCount : Double.NaN;
            this.averageRisk = riskCount > 0 ? acc.riskSum / riskCount : Double.NaN;
        }

        public String getLabel() { return label; }
        public int getTradeCount() { return tradeCount; }
        public int getClosedCount() { return closedCount; }
        public int getWinCount() { return winCount; }
        public int getLossCount() { return lossCount; }
        public int getPnlCount() { return pnlCount; }
        public int getRiskCount() { return riskCount; }
        public double getTotalPnl() { return totalPnl; }
        public double getAveragePnl() { return averagePnl; }
        public double getAverageRisk() { return averageRisk; }
        /**
         * Closed trades that are neither wins nor losses are left out: 3 wins, 1 loss and 2 others
         * give 0.75.
         */
        public double getWinRate() {
            return winCount + lossCount > 0 ? (double) winCount / (winCount + lossCount) : Double.NaN;
        }
    }

    /**
     * Result of summarizeDrawdown; tradeCount is the number of finite-P&L records and totalCount
     * is the size of the whole input list.
     */
    public static final class DrawdownSummary {
        private final int tradeCount;
        private final int totalCount;
        private final double peakPnl;
        private final double cumulativePnl;
        private final double maxDrawdown;
        private final double drawdownPct;
        private final double recoveryFactor;
        private final long peakTime;
        private final long troughTime;

        DrawdownSummary(int tradeCount,
                        int totalCount,
                        double peakPnl,
                        double cumulativePnl,
                        double maxDrawdown,
                      double drawdownPct,
                      double recoveryFactor,
                      long peakTime,
                      long troughTime) {
            this.tradeCount = tradeCount;
            this.totalCount = totalCount;
            this.peakPnl = peakPnl;
            this.cumulativePnl = cumulativePnl;
            this.maxDrawdown = maxDrawdown;
            this.drawdownPct = drawdownPct;
            this.recoveryFactor = recoveryFactor;
            this.peakTime = peakTime;
            this.troughTime = troughTime;
        }

        public int getTradeCount() { return tradeCount; }
        public int getTotalCount() { return totalCount; }
        public double getPeakPnl() { return peakPnl; }
        public double getCumulativePnl() { return cumulativePnl; }
        /**
         * Peak minus the latest cumulative sum, i.e. how far the series currently sits below its
         * high, or NaN with no records.
         */
        public double getCurrentDrawdown() { return tradeCount > 0 ? peakPnl - cumulativePnl : Double.NaN; }
        public double getMaxDrawdown() { return maxDrawdown; }
        public double getDrawdownPct() { return drawdownPct; }
        public double getRecoveryFactor() { return recoveryFactor; }
        public long getPeakTime() { return peakTime; }
        public long getTroughTime() { return troughTime; }
    }

    /**
     * As built by buildReport, the three averages are mean hold durations in milliseconds: over
     * every trade with a non-negative hold, over wins and over losses; each is NaN when its count
     * is zero.
     */
    public static final class AverageStats {
        private final int pnlCount;
        private final int totalCount;
        private final double averagePnl;
        private final double averageWin;
        private final double averageLoss;

        AverageStats(int pnlCount, int totalCount, double averagePnl, double averageWin, double averageLoss) {
            this.pnlCount = pnlCount;
            this.totalCount = totalCount;
            this.averagePnl = averagePnl;
            this.averageWin = averageWin;
            this.averageLoss = averageLoss;
        }

        public int getPnlCount() { return pnlCount; }
        public int getTotalCount() { return totalCount; }
        public double getAveragePnl() { return averagePnl; }
        public double getAverageWin() { return averageWin; }
        public double getAverageLoss() { return averageLoss; }
    }

    /**
     * Mutable running sums for one label, frozen into a GroupRow afterwards; closedCount counts
     * every trade with an outcome, so it can exceed winCount + lossCount.
     */
    private static final class GroupAccumulator {
        int tradeCount;
        int closedCount;
        int winCount;
        int lossCount;
        int pnlCount;
        int riskCount;
        double pnlSum;
        double riskSum;

        void add(TradeRecord record) {
            tradeCount++;
            if (record.outcome.hasOutcome()) {
                closedCount++;
                if (record.outcome.getOutcome() == OutcomeClassifier.Outcome.WIN) {
                    winCount++;
                } else if (record.outcome.getOutcome() == OutcomeClassifier.Outcome.LOSS) {
                    lossCount++;
                }
            }
            // Non-finite P&L and risk are left out of both the sum and its count, so averages
            // cover only valid values.
            if (Double.isFinite(record.pnl)) {
                pnlSum += record.pnl;
                pnlCount++;
            }
            if (Double.isFinite(record.risk)) {
                riskSum += record.risk;
                riskCount++;
            }
        }
    }

    /**
     * Computes the outcome, P&L and risk once per trade, so every group the trade joins sees
     * identical values.
     */
    private static final class TradeRecord {
        final TradeSummary trade;
        final OutcomeClassifier.OutcomeResult outcome;
        final double pnl;
        final double risk;

        TradeRecord(TradeSummary trade, NetPnlCalculator.PnlBasis basis) {
            this.trade = trade;
            this.outcome = computeOutcome(trade, basis);
            this.pnl = selectPnl(trade, basis);
            this.risk = plannedRisk(trade);
        }
    }
}

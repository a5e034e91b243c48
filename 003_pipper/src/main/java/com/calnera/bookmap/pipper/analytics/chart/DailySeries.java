package com.calnera.bookmap.pipper.analytics.chart;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * Immutable per-day series built from performance entries: one slot per
 * weekday (plus the base date and any day that has an entry) from the series
 * start to its end, holding the daily value, its running sum and the per-day
 * counts. Days without an entry have a {@code NaN} value and zero counts.
 */
public final class DailySeries {

    /**
     * Number of missing days that may be kept; beyond it, missing days before
     * the first entry are dropped, oldest first.
     */
    public static final int MAX_POINTS = 20_000;

    /** How many days past the base date a custom range end may reach. */
    public static final int MAX_LOOKBACK_DAYS = 366;

    private static final long ZERO_OFFSET = 0L;

    private static final ZoneId MARKET_ZONE =
            ZoneId.of("America/New_York");

    /** How many days before the first entry the series may start at most. */
    private static final int MAX_SPAN_DAYS = 28014;

    public static final DailySeries EMPTY = new DailySeries(TransactionFilter.DateRange.ALL, null, null,
            LocalDate.of(1970, 1, 1), new int[0], new double[0], new int[0], new int[0],
            new int[0], new int[0], new int[0], new int[0], 0, false, "");

    private final TransactionFilter.DateRange rangeType;

    private final LocalDate customStart;

    private final LocalDate customEnd;
    private final LocalDate baseDate;

    private final int[] epochDays;

    private final double[] values;

    private final double[] cumulativeValues;

    private final int[] totalCounts;

    private final int[] firstCounts;

    private final int[] secondCounts;

    private final int[] residualCounts;

    private final int[] remainingCounts;

    private final int[] lastCounts;

    private final int skippedCount;

    private final int bestIndex;

    private final int baseIndex;

    private final int lastActiveIndex;

    private final double maxAbsValue;

    private final double maxAbsCumulative;

    private final String label;

    private final boolean isLastPartial;

    private DailySeries(TransactionFilter.DateRange rangeType, LocalDate customStart, LocalDate customEnd,
            LocalDate baseDate, int[] epochDays, double[] values, int[] totalCounts,
            int[] firstCounts, int[] secondCounts, int[] residualCounts, int[] remainingCounts,
            int[] lastCounts, int skippedCount, boolean isLastPartial, String label) {
        this.label = label == null ? "" : label;
        this.rangeType = rangeType == null ? TransactionFilter.DateRange.ALL : rangeType;
        this.customStart = customStart;
        this.customEnd = customEnd;
        this.baseDate = baseDate;
        this.epochDays = epochDays;
        this.values = values;
        this.totalCounts = totalCounts;
        this.firstCounts = firstCounts;
        this.secondCounts = secondCounts;
        this.residualCounts = residualCounts;
        this.remainingCounts = remainingCounts;
        this.lastCounts = lastCounts;
        this.skippedCount = skippedCount;
        this.isLastPartial = isLastPartial;
        // The running sum skips NaN days, so it carries the last total across days without an
        // entry.
        cumulativeValues = new double[epochDays.length];
        double running = 0.0d;
        double maxAbs = 0.0d;
        double maxAbsCumulative = 0.0d;
        int best = -1;
        int base = -1;
        int lastActive = -1;
        for (int index = 0; index < epochDays.length; index++) {
            if (Double.isFinite(values[index])) {
                running += values[index];
                maxAbs = Math.max(maxAbs, Math.abs(values[index]));
            }
            cumulativeValues[index] = running;
            maxAbsCumulative = Math.max(maxAbsCumulative, Math.abs(running));
            // Only positive values can be best, and with >= a tie moves to the later slot.
            if (Double.isFinite(values[index]) && values[index] > 0.0d
                    && (best < 0 || values[index] >= values[best])) {
                best = index;
            }
            if (epochDays[index] == baseDate.toEpochDay()) {
                base = index;
            }
            if (totalCounts[index] > 0) {
                lastActive = index;
            }
        }
        this.bestIndex = best;
        this.maxAbsValue = maxAbs;
        this.maxAbsCumulative = maxAbsCumulative;
        this.baseIndex = base;
        this.lastActiveIndex = lastActive;
    }

    /**
     * Entries with a positive total count and a parseable date up to the
     * series end are placed on their day; the others with a positive count
     * add to the skipped count. The series runs from the custom start, the
     * first index timestamp or the first entry (never later than the first
     * entry and at most {@link #MAX_SPAN_DAYS} before it) to the base date or
     * the custom end.
     *
     * @return the series for {@code rangeType} over the aligned index days
     */
    public static DailySeries build(List<TradeStats.GroupRow> entries, TransactionFilter.DateRange rangeType,
            LocalDate customStart, LocalDate customEnd, long[] indexTimestampRange,
            LocalDate baseDate, String label) {
        // A range counts as custom only when a custom end is given. A CUSTOM preset without an end
        // still ends on the base date, though its custom start is used below.
        boolean isCustom = rangeType == TransactionFilter.DateRange.CUSTOM && customEnd != null;
        TransactionFilter.DateRange tag = rangeType;
        LocalDate tagStart = isCustom ? customStart : null;
        LocalDate tagEnd = isCustom ? customEnd : null;
        // Nothing is built without an index range or a base date. A missing base date is replaced
        // by a fixed placeholder day.
        if (indexTimestampRange == null || baseDate == null) {
            return new DailySeries(tag, tagStart, tagEnd, baseDate == null
                    ? LocalDate.of(1970, 1, 1) : baseDate,
                    new int[0], new double[0], new int[0], new int[0], new int[0], new int[0],
                    new int[0], new int[0], 0, false, label);
        }
        // This bound lets a custom end reach at most MAX_LOOKBACK_DAYS past the base date, so an
        // end 400 days out is cut to 366. Every other case ends on the base date.
        LocalDate seriesStart = baseDate.plusDays(MAX_LOOKBACK_DAYS);
        LocalDate seriesEnd = rangeType == TransactionFilter.DateRange.CUSTOM && tagEnd != null
                ? (tagEnd.isAfter(seriesStart) ? seriesStart : tagEnd) : baseDate;
        TreeMap<Integer, TradeStats.GroupRow> aligned = new TreeMap<>();
        int skipped = 0;
        for (TradeStats.GroupRow entry : entries == null
                ? Collections.<TradeStats.GroupRow>emptyList() : entries) {
            // Null entries, entries with a total count of 0 or less, and entries whose day does
            // not parse are all dropped without touching the skipped count.
            if (entry == null || entry.getTradeCount() <= 0) {
                continue;
            }
            LocalDate day;
            try {
                day = LocalDate.parse(entry.getLabel());
            } catch (DateTimeException ignored) {
                continue;
            }
            // Days after the series end or before the epoch add their total count to skipped.
            // Excluding negative epoch days keeps the int keys below non-negative.
            if (day.isAfter(seriesEnd) || day.toEpochDay() < 0L) {
                skipped += entry.getTradeCount();
                continue;
            }
            // A later entry for the same day replaces the earlier one.
            aligned.put((int) day.toEpochDay(), entry);
        }
        if (aligned.isEmpty()) {
            return new DailySeries(tag, tagStart, tagEnd, baseDate, new int[0],
                    new double[0], new int[0], new int[0], new int[0],
                    new int[0], new int[0], new int[0], skipped, false, label);
        }
        int firstKey = aligned.firstKey();
        int today = (int) seriesEnd.toEpochDay();
        // Start from the custom range start, else from the first index
        // timestamp's day in the market zone, else from the first entry.
        int baseDay;
        // The clamp below works like this: with the first entry on epoch day 30,000, a start of
        // day 1,000 becomes 1,986, and a start of day 30,500 becomes 30,000.
        if (rangeType == TransactionFilter.DateRange.CUSTOM && customStart != null) {
            baseDay = (int) customStart.toEpochDay();
        } else if (indexTimestampRange[0] == Long.MIN_VALUE) {
            baseDay = firstKey;
        } else {
            baseDay = (int) Instant.ofEpochMilli(indexTimestampRange[0])
                    .atZone(MARKET_ZONE).toLocalDate().toEpochDay();
        }
        // Never later than the first entry, never more than MAX_SPAN_DAYS before it.
        baseDay = Math.max(Math.min(baseDay, firstKey),
                firstKey - MAX_SPAN_DAYS);
        // There are two passes with the same slot test. The first only counts, so the arrays can
        // be sized exactly; if the two predicates ever differ, the write pass overruns or leaves
        // empty slots.
        int businessDays = 0;
        int missingDays = 0;
        int missingBeforeFirstKey = 0;
        for (int day = baseDay; day <= today; day++) {
            if (!isBusinessDay(day, aligned, (int) baseDate.toEpochDay())) {
                continue;
            }
            businessDays++;
            if (!aligned.containsKey(day)) {
                missingDays++;
                if (day < firstKey) {
                    missingBeforeFirstKey++;
                }
            }
        }
        // Missing days above MAX_POINTS are dropped, but only from those before the first entry.
        int missingDaysToDrop = Math.max(0, Math.min(missingBeforeFirstKey, missingDays - MAX_POINTS));
        // For example, 20,500 missing days of which 300 precede the first entry drop only those
        // 300, leaving 20,200. Missing days from the first entry on are never dropped.
        int count = businessDays - missingDaysToDrop;
        int[] epochDays = new int[count];
        int[] totalCounts = new int[count];
        int[] firstCounts = new int[count];
        int[] secondCounts = new int[count];
        int[] residualCounts = new int[count];
        int[] remainingCounts = new int[count];
        int[] lastCounts = new int[count];
        double[] values = new double[count];
        int write = 0;
        int droppedMissingDays = 0;
        for (int day = baseDay; day <= today; day++) {
            if (!isBusinessDay(day, aligned, (int) baseDate.toEpochDay())) {
                continue;
            }
            TradeStats.GroupRow entry = aligned.get(day);
            // Walking forward, the first missing days met are all before the first entry, so
            // dropping the first missingDaysToDrop of them removes exactly the oldest ones.
            if (entry == null && droppedMissingDays < missingDaysToDrop) {
                droppedMissingDays++;
                continue;
            }
            epochDays[write] = day;
            values[write] = entry == null ? Double.NaN : entry.getTotalPnl();
            // Days without an entry keep a NaN value and zero counts.
            if (entry != null) {
            totalCounts[write] = entry.getTradeCount();
            firstCounts[write] = entry.getWinCount();
            secondCounts[write] = entry.getLossCount();
            // Residual is what the partial count holds beyond first and second, and remaining is
            // total beyond partial. Both floor at 0, so partial 5, first 3 and second 4 give 0
            // rather than -2.
            residualCounts[write] = Math.max(0, entry.getClosedCount() - entry.getWinCount() - entry.getLossCount());
            remainingCounts[write] = Math.max(0, entry.getTradeCount() - entry.getClosedCount());
            lastCounts[write] = entry.getPnlCount();
            }
            write++;
        }
        LocalDate lastDay = LocalDate.ofEpochDay(aligned.lastKey());
        LocalDate rangeStart = rangeStart(rangeType, baseDate);
        // This flags a preset range whose last entry falls before the range start; lastIndexFor
        // then stops at the last active slot. CUSTOM, ALL and null have no range start, so they
        // never set the flag.
        boolean pastEndDrawn = !isCustom
                && rangeStart != null && lastDay.isBefore(rangeStart);
        return new DailySeries(tag, tagStart, tagEnd, baseDate,
                epochDays, values, totalCounts, firstCounts, secondCounts,
                residualCounts, remainingCounts, lastCounts, skipped, pastEndDrawn, label);
    }

    /**
     * Monday to Friday, the base day and any day with an entry get a slot.
     *
     * @return whether {@code epochDay} gets a slot in the series
     */
    private static boolean isBusinessDay(int epochDay, TreeMap<Integer, ?> entriesByDay, int baseDay) {
        // Epoch day 0 was a Thursday, so adding 3 maps Monday to 0 through Sunday to 6, and
        // floorMod keeps this right for negative days. Day 4 (a Monday) gives 0 and day 2 (a
        // Saturday) gives 5.
        if (Math.floorMod(epochDay + 3, 7) < 5) {
            return true;
        }
        return epochDay == baseDay || entriesByDay.containsKey(epochDay);
    }

    private static LocalDate rangeStart(TransactionFilter.DateRange rangeType, LocalDate appDay) {
        if (rangeType == null) {
            return null;
        }
        switch (rangeType) {
            case ONE_WEEK: return appDay.minusWeeks(1L);
            case TWO_WEEKS: return appDay.minusWeeks(2L);
            case ONE_MONTH: return appDay.minusMonths(1L);
            case TWO_MONTHS: return appDay.minusMonths(2L);
            case THREE_MONTHS: return appDay.minusMonths(3L);
            case SIX_MONTHS: return appDay.minusMonths(6L);
            case TWELVE_MONTHS: return appDay.minusMonths(12L);
            // This is the first day of the base date's year.
            case YEAR_TO_DATE: return appDay.withDayOfYear(1);
            default: return null;
        }
    }

    /**
     * @param bucketDays 1 for daily charts; weekly/monthly callers pass the bar width
     * @return index of the last slot the chart should draw: without a custom
     * end, the last active slot when the series ends before its range or when
     * no slot among the last {@code bucketDays} is active, else the last slot;
     * {@code -1} for an empty series
     */
    public int lastIndexFor(int bucketDays) {
        if (epochDays.length == 0) {
            return -1;
        }
        int lastDay = epochDays.length - 1;
        // With a custom end, or with no active slot, the series is drawn to its last slot.
        if (customEnd == null && lastActiveIndex >= 0) {
            if (isLastPartial) {
                return lastActiveIndex;
            }
            // Keep the trailing bucket when any of its slots is active.
            int bucketStart = Math.max(0, lastDay - Math.max(1, bucketDays) + 1);
            return lastActiveIndex >= bucketStart ? lastDay : lastActiveIndex;
        }
        return lastDay;
    }

    /**
     * @return whether the drawn series stops before the last slot of an open range
     */
    public boolean hasPartialBucket(int bucketDays) {
        int edge = lastIndexFor(bucketDays);
        return edge >= 0 && customEnd == null && edge != epochDays.length - 1;
    }

    public int size() {
        return epochDays.length;
    }

    /**
     * @return index of the last slot on or before {@code day}, or {@code 0} when there is none
     */
    public int indexOnOrBefore(LocalDate day) {
        // This needs epochDays in ascending order, as build writes them. It returns 0 for a real
        // match at slot 0, for a day before the first slot, and for an empty series alike.
        long target = day.toEpochDay();
        int lo = 0;
        int hi = epochDays.length - 1;
        int result = 0;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            if (epochDays[mid] <= target) {
                result = mid;
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        return result;
    }

    public boolean isEmpty() {
        return epochDays.length == 0;
    }

    /**
     * @return the calendar day of the slot
     */
    public LocalDate dateAt(int index) {
        return LocalDate.ofEpochDay(epochDays[index]);
    }

    /**
     * @return the daily value, {@code NaN} for a day without an entry
     */
    public double valueAt(int index) {
        return values[index];
    }

    /**
     * @return the running sum of the finite daily values up to and including {@code index}
     */
    public double cumulativeAt(int index) {
        return cumulativeValues[index];
    }

    public int totalCountAt(int index) {
        return totalCounts[index];
    }

    public int firstCountAt(int index) {
        return firstCounts[index];
    }

    public int secondCountAt(int index) {
        return secondCounts[index];
    }

    public int residualCountAt(int index) {
        return residualCounts[index];
    }

    public int remainingCountAt(int index) {
        return remainingCounts[index];
    }

    public int lastCountAt(int index) {
        return lastCounts[index];
    }

    /**
     * @return index of the largest positive daily value, or {@code -1}
     */
    public int getBestIndex() {
        return bestIndex;
    }

    /**
     * @return index of the base date's slot, or {@code -1}
     */
    public int getBaseIndex() {
        return baseIndex;
    }

    /**
     * @return index of the last slot with a positive total count, or {@code -1}
     */
    public int getLastActiveIndex() {
        return lastActiveIndex;
    }

    /**
     * @return summed total count of the entries that fell outside the series
     */
    public int getSkippedCount() {
        return skippedCount;
    }

    public TransactionFilter.DateRange getRangeType() {
        return rangeType;
    }

    public String getLabel() {
        return label;
    }

    public LocalDate getBaseDate() {
        return baseDate;
    }

    public LocalDate getCustomStart() {
        return customStart;
    }

    public LocalDate getCustomEnd() {
        return customEnd;
    }

    /**
     * @return the largest absolute daily value
     */
    public double getMaxAbsValue() {
        return maxAbsValue;
    }

    /**
     * @return the largest absolute running sum
     */
    public double getMaxAbsCumulative() {
        return maxAbsCumulative;
    }

    // ===== labels =====
    /**
     * @return e.g. "Mar 5", with ", 2023" appended when the year differs from {@code reference}
     */
    public static String formatDayLabel(LocalDate date, LocalDate reference) {
        // Locale.US keeps the month names fixed whatever the default locale is.
        String month = date.getMonth().getDisplayName(TextStyle.SHORT, Locale.US);
        if (date.getYear() == reference.getYear()) {
            return month + " " + date.getDayOfMonth();
        }
        return month + " " + date.getDayOfMonth() + ", " + date.getYear();
    }

    /**
     * @return e.g. "Mar 5", or "Mar 2023" when the year differs from {@code reference}
     */
    public static String formatPeriodLabel(LocalDate date, LocalDate reference) {
        // Locale.US keeps the month names fixed whatever the default locale is.
        String month = date.getMonth().getDisplayName(TextStyle.SHORT, Locale.US);
        if (date.getYear() == reference.getYear()) {
            return month + " " + date.getDayOfMonth();
        }
        return month + " " + date.getYear();
    }
}

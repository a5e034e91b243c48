package com.calnera.bookmap.pipper.calendar;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Per-date position totals indexed by a date key, and the month-grid layout over them.
 *
 * @noinspection ClassCanBeRecord
 */
public final class DayStats {

    /** The first day of the week shown in the month grid. */
    public static final DayOfWeek FIRST_DAY_OF_WEEK = DayOfWeek.SUNDAY;

    /** Abbreviated day-of-week names (Monday-first), indexed by {@code DayOfWeek.getValue() - 1}. */
    private static final String[] weekdayLabels = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};

    /** Position totals keyed by ISO date string ({@code yyyy-MM-dd}); iteration order is insertion order. */
    private final Map<String, TradePosition> days;

    /**
     * Indexes the positions by label; null positions and empty labels are ignored; the last
     * position per label wins.
     *
     * @param positions positions per date label, or null
     * @return the indexed totals
     */
    public static DayStats of(List<TradePosition> positions) {
        // LinkedHashMap keeps the dates in input order. A duplicate label replaces the earlier
        // position but keeps the first one's place in that order.
        Map<String, TradePosition> index = new LinkedHashMap<>();
        if (positions != null)
            for (TradePosition position : positions)
                if (position != null && !position.label.isEmpty())
                    index.put(position.label, position);
        return new DayStats(index);
    }

    /**
     * Creates an instance.
     *
     * @param days position totals keyed by ISO date string
     */
    private DayStats(Map<String, TradePosition> days) {
        // The wrapped map is built inside of() and no other reference to it is kept, so the index
        // cannot change after construction.
        this.days = Collections.unmodifiableMap(days);
    }

    /**
     * The position for the given ISO date, or null when it has none (or {@code key} is null).
     *
     * @param key the key
     * @return the result, or null
     */

    public TradePosition get(String key) {
        return key == null ? null : days.get(key);
    }

    /**
     * The number of dated positions.
     *
     * @return the resulting value
     */
    public int size() {
        return days.size();
    }

    /**
     * The grid column (0 ... 6) of the given date in a week that starts on
     * {@link #FIRST_DAY_OF_WEEK}.
     *
     * @param firstOfMonth the date
     * @return the column of the date
     */
    public static int firstDayOffset(LocalDate firstOfMonth) {
        // floorMod keeps the column in 0 ... 6 when the difference is negative. With SUNDAY (value
        // 7), a month starting on a Wednesday (value 3) gives 3 - 7 = -4, which wraps to column 3
        // (Sun, Mon, Tue, Wed).
        return Math.floorMod(firstOfMonth.getDayOfWeek()
                .getValue() - FIRST_DAY_OF_WEEK.getValue(), 7);
    }

    /**
     * The weekday column headers, starting with {@link #FIRST_DAY_OF_WEEK}.
     *
     * @return the seven header names
     */

    public static String[] weekdayNames() {
        String[] names = new String[7];
        // DayOfWeek.plus wraps past Sunday, and the label table is Monday-first, hence the -1.
        // With SUNDAY first, i = 0 picks index 6 ("Sun") and i = 1 picks index 0 ("Mon").
        for (int i = 0; i < 7; i++)
            names[i] = weekdayLabels[FIRST_DAY_OF_WEEK.plus(i)
                    .getValue() - 1];
        return names;
    }

    /**
     * The month grid as rows of ISO date strings (rows are 7 long); cells outside the month are
     * null.
     *
     * @param year  the year
     * @param month the month (1 ... 12)
     * @return the month grid
     */
    public static String[][] monthGrid(int year, int month) {
        YearMonth yearMonth = YearMonth.of(year, month);
        int offset = firstDayOffset(yearMonth.atDay(1));
        int length = yearMonth.lengthOfMonth();
        // The row count is the ceiling of (offset + length) / 7. Offset 6 with 31 days gives 43 /
        // 7 = 6 rows; offset 0 with 28 days gives 34 / 7 = 4 rows.
        String[][] cells = new String[(offset + length + 6) / 7][7];
        for (int day = 1; day <= length; day++) {
            // Zero-based cell index counted from the top-left cell of the grid.
            int slot = offset + day - 1;
            // LocalDate.toString yields yyyy-MM-dd for four-digit years, the same form as the map
            // keys.
            cells[slot / 7][slot % 7] = yearMonth.atDay(day)
                    .toString();
        }
        return cells;
    }

    /**
     * Aggregates every dated position whose label starts with {@code prefix}. All counts are plain
     * sums. The price is the sum of the finite day prices when the summed matched quantity is
     * positive; otherwise it is 0 when there were no trades and NaN when there were. An empty
     * prefix aggregates everything.
     *
     * @param prefix the label prefix (a date prefix: {@code "2026-"}, {@code "2026-07-"}, or
     *               {@code "2026-07-13"}); null/empty for all
     * @return the totals for the prefix
     */
    public TradePosition aggregate(String prefix) {
        // A null prefix becomes empty, and every key starts with "", so all dates are aggregated.
        String key = prefix == null ? "" : prefix;
        int quantity = 0, filled = 0, entryCount = 0, exitCount = 0, matchedQuantity = 0, lastIndex = 0, remaining = 0;
        double price = 0.0;
        for (Map.Entry<String, TradePosition> day : days.entrySet()) {
            if (!day.getKey()
                    .startsWith(key))
                continue;
            TradePosition position = day.getValue();
            quantity += position.quantity;
            filled += position.filled;
            entryCount += position.entryCount;
            exitCount += position.exitCount;
            // NaN and infinite day prices are skipped so one such day cannot turn the whole sum
            // into NaN.
            if (Double.isFinite(position.price))
                price += position.price;
            matchedQuantity += position.matchedQuantity;
            lastIndex += position.lastIndex;
            remaining += position.remaining;
        }
        // If no day matched, the result is 0.0. If the matched days have trades but zero summed
        // matched quantity, the result is NaN.
        double total = matchedQuantity > 0 ? price : (quantity == 0 ? 0.0 : Double.NaN);
        // The returned position carries the prefix as its label, not a single date.
        return new TradePosition(key, quantity, filled, entryCount, exitCount, total, matchedQuantity, lastIndex, remaining);
    }

    /**
     * The totals for one month.
     *
     * @param year  the year
     * @param month the month (1 ... 12)
     * @return the month totals
     */
    public TradePosition monthTotals(int year, int month) {
        // The zero-padded month and trailing dash pin the match to one month: year 2026, month 7
        // gives "2026-07-".
        return aggregate(String.format("%04d-%02d-", year, month));
    }

    /**
     * The totals for one whole year.
     *
     * @param year the year
     * @return the year totals
     */
    public TradePosition yearTotals(int year) {
        // Gives e.g. "2026-", which matches every date of that year.
        return aggregate(String.format("%04d-", year));
    }

    /**
     * The counts of a month as {@code [filled, entryCount, exitCount, quantity]}.
     *
     * @param year  the year
     * @param month the month (1 ... 12)
     * @return the month counts
     */
    public int[] monthCounts(int year, int month) {
        TradePosition totals = monthTotals(year, month);
        // Callers read the result by index, so this order is part of the contract.
        return new int[]{totals.filled, totals.entryCount, totals.exitCount, totals.quantity};
    }

    /**
     * The summed price of a month (NaN when the month has trades but no matched quantity).
     *
     * @param year  the year
     * @param month the month (1 ... 12)
     * @return the month price
     */
    public double monthProfit(int year, int month) {
        // May be NaN; see aggregate for when.
        return monthTotals(year, month).price;
    }

    /**
     * True when any dated trading day falls in the given month.
     *
     * @param year  the year
     * @param month the month (1 ... 12)
     * @return the resulting value
     */
    public boolean hasMonth(int year, int month) {
        // Stops at the first matching key. A day with zero quantity still counts, because of()
        // keeps such positions.
        String prefix = String.format("%04d-%02d-", year, month);
        for (String key : days.keySet())
            if (key.startsWith(prefix))
                return true;
        return false;
    }
}

package com.calnera.bookmap.pipper.analytics.chart;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Objects;

import com.calnera.bookmap.pipper.markup2.EnumLookup;

/** Pure date-window calculator for immutable daily-series snapshots. */
public final class PeriodRange {
    /**
     * Window bounds convert to millis at New York midnight.
     */
    private static final ZoneId zone = ZoneId.of("America/New_York");

    private PeriodRange() {
    }

    /** Calculates the visible range. */
    public static DateRange rangeFor(DailySeries series, PeriodFilter filter) {
        // Empty or null data yields null dates and -1 indices, so isInvalid() is true.
        if (series == null || series.isEmpty())
            return new DateRange(null, null, null, null, -1, -1);
        // A null filter behaves like ALL with no anchor.
        PeriodFilter f = filter == null ? new PeriodFilter(Period.ALL, null) : filter;
        // The first and last entries are taken as the data bounds, so the series is expected in
        // ascending date order.
        LocalDate dataStart = series.dateAt(0), dataEnd = series.dateAt(series.size() - 1);
        if (f.getPeriod() == Period.ALL)
            return new DateRange(dataStart, dataEnd, dataStart, dataEnd, 0, series.size() - 1);
        LocalDate end = f.getAnchorDate();
        if (end == null) {
            // first is the first index inside the trailing window ending at dataEnd, so size -
            // first is the number of points in it. Math.max keeps that count at least 1.
            int first = indexOnOrAfter(series, dataEnd.minusMonths(f.getPeriod().getMonths()).plusDays(1));
            end = series.dateAt(series.lastIndexFor(Math.max(1, series.size() - first)));
        }
        // An anchor is clamped into the data range before the window is computed.
        if (end.isAfter(dataEnd)) end = dataEnd;
        if (end.isBefore(dataStart)) end = dataStart;
        // Both ends are inclusive. If the end is the 15th and the period is M1, the start is the
        // 16th of the previous month. When the earlier month is shorter, minusMonths clamps to its
        // last day.
        LocalDate start = end.minusMonths(f.getPeriod().getMonths()).plusDays(1);
        if (start.isBefore(dataStart)) start = dataStart;
        // from can exceed to when no observation falls inside the window. isInvalid() reports that
        // case.
        int from = indexOnOrAfter(series, start);
        int to = series.indexOnOrBefore(end);
        return new DateRange(start, end, dataStart, dataEnd, from, to);
    }

    private static int indexOnOrAfter(DailySeries s, LocalDate date) {
        int i = s.indexOnOrBefore(date);
        // Steps one past the on-or-before index when that day is strictly earlier than the
        // requested date.
        return s.dateAt(i).isBefore(date) ? i + 1 : i;
    }

    /** Supported relative analytical windows. */
    public enum Period {
        /** Calendar month. */
        M1(1, "1M"),
        /** Three calendar months. */
        M3(3, "3M"),
        /** Six calendar months. */
        M6(6, "6M"),
        /** Twelve calendar months. */
        M12(12, "12M"),
        /** Complete immutable daily series. */
        ALL(0, "All");

        private final int months;
        private final String label;

        Period(int months, String label) {
            this.months = months;
            this.label = label;
        }

        /** Calendar-month span; zero means all data. */
        public int getMonths() {
            return months;
        }

        /** User-facing period label. */
        public String getLabel() {
            return label;
        }

        /** Looks up a period from the given text, falling back to all data. */
        public static Period fromLabel(String raw) {
            return EnumLookup.find(values(), raw, ALL);
        }
    }

    /** Immutable UI selection. A null end means a relative window ending at the data end. */
    public static final class PeriodFilter {
        private final Period period;
        private final LocalDate anchorDate;
        private final String tab, metric;

        /** Defaults to the Daily tab and money metric. */
        public PeriodFilter(Period period, LocalDate anchorDate) {
            this(period, anchorDate, "Daily", Metric.MONEY.name());
        }

        /** Creates an explicit immutable period/tab/metric selection. */
        public PeriodFilter(Period period, LocalDate anchorDate, String tab, String metric) {
            // A null period becomes ALL, so getPeriod() is never null.
            this.period = period == null ? Period.ALL : period;
            this.anchorDate = anchorDate;
            this.tab = tab;
            this.metric = metric;
        }

        /** Stats tab id. */
        public String getTab() {
            return tab;
        }

        /** Metric enum name. */
        public String getMetric() {
            return metric;
        }

        /** Relative period selected for this filter. */
        public Period getPeriod() {
            return period;
        }

        /** Immutable calendar anchor; null represents the current end of data. */
        public LocalDate getAnchorDate() {
            return anchorDate;
        }

        /** True when equal, or when period and anchor match and both sides carry known tab and metric ids. */
        public boolean isEquivalentTo(PeriodFilter other) {
            // Tab and metric differences are ignored only when both sides carry known ids. A null
            // or unknown id on either side requires full equality.
            if (equals(other)) return true;
            if (other == null || period != other.period
                    || !Objects.equals(anchorDate, other.anchorDate)) return false;
            return isKnownTab(tab) && isKnownTab(other.tab)
                    && isKnownMetric(metric) && isKnownMetric(other.metric);
        }

        /**
         * A new stats tab id must be listed here, or filters using it only match when exactly
         * equal.
         */
        private static boolean isKnownTab(String id) {
            if (id == null) return false;
            switch (id) {
                case "Daily":
                case "R":
                case "Setup":
                case "Execution":
                case "Error":
                case "ErrorFree":
                case "Time":
                case "WinTrend":
                case "Instrument":
                case "Ratios":
                case "Holding":
                case "Underwater":
                case "Streaks":
                case "Emotion":
                    return true;
                default:
                    return false;
            }
        }

        private static boolean isKnownMetric(String id) {
            for (Metric metric : Metric.values()) if (metric.name().equals(id)) return true;
            return false;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof PeriodFilter f)) return false;
            return period == f.period && Objects.equals(anchorDate, f.anchorDate)
                    && Objects.equals(tab, f.tab) && Objects.equals(metric, f.metric);
        }

        @Override
        public int hashCode() {
            return Objects.hash(period, anchorDate, tab, metric);
        }
    }

    /** Immutable calculated range, restricted to available data. */
    public static final class DateRange {
        private final LocalDate start, end, dataStart, dataEnd;
        private final int startIndex, endIndex;

        private DateRange(LocalDate s, LocalDate e, LocalDate ds, LocalDate de,
                          int si, int ei) {
            start = s;
            end = e;
            dataStart = ds;
            dataEnd = de;
            startIndex = si;
            endIndex = ei;
        }

        /** First included date. */
        public LocalDate getWindowStart() {
            return start;
        }

        /** Last included date. */
        public LocalDate getWindowEnd() {
            return end;
        }

        /** First available date. */
        public LocalDate getDataStart() {
            return dataStart;
        }

        /** Last available date. */
        public LocalDate getDataEnd() {
            return dataEnd;
        }

        /** First included series index, or -1 for empty data. */
        public int getStartIndex() {
            return startIndex;
        }

        /** Last included series index, or -1 for empty data. */
        public int getEndIndex() {
            return endIndex;
        }

        /** True when the range has no daily observations. */
        public boolean isInvalid() {
            return startIndex < 0 || endIndex < startIndex;
        }

        /** True only for a date inside the calculated window. */
        public boolean contains(LocalDate date) {
            return start != null && date != null && !date.isBefore(start) && !date.isAfter(end);
        }

        /** Inclusive start instant in epoch millis, New York time. */
        public long getStartMillis() {
            return start == null ? 0 : start.atStartOfDay(zone).toInstant().toEpochMilli();
        }

        /** Exclusive end instant in epoch millis, New York time. */
        public long getEndMillis() {
            // Ends at the next day's New York midnight, so a daylight-saving day spans 23 or 25
            // hours of millis.
            return end == null ? 0
                    : end.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
        }
    }
}

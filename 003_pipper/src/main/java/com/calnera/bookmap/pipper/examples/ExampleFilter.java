package com.calnera.bookmap.pipper.examples;

import com.calnera.bookmap.pipper.examples.ExampleStore.ExampleRecord;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;

/**
 * The examples window's filters, held in one value. Free of Swing.
 */
public final class ExampleFilter {

    /** Category filter value that keeps only examples filed under none of the
     *  given categories. */
    public static final String NO_CATEGORY = "";

    /** Untagged only. */
    public final boolean unusedOnly;
    /** Category id to match, {@link #NO_CATEGORY}, or null for all. */
    public final String tagFilter;
    /** Setup name to match, or null for all setups. */
    public final String setupFilter;
    /** Instrument to match (case-insensitive, exact), or null for all instruments. */
    public final String categoryFilter;
    /** Tag to match (case-insensitive, exact), or null for all. */
    public final String listFilter;
    /** Description substring to match (case-insensitive), or empty for all. */
    public final String textFilter;
    /** How far back to look, measured from "now" in the given time zone. */
    public final TimeRange timeRange;

    /** The all-accepting filter. */
    public static final ExampleFilter ALL_EXAMPLES =
            new ExampleFilter(false, null, null, null, TimeRange.ANY, null, null);

    /**
     * instrumentFilter is stored as categoryFilter. tagFilter is matched against category ids, and
     * listFilter against tags.
     */
    public ExampleFilter(boolean unusedOnly, String tagFilter, String setupFilter,
                         String instrumentFilter, TimeRange timeRange,
                         String listFilter, String textFilter) {
        this.unusedOnly = unusedOnly;
        // Stored as given, untrimmed. The three trimmed filters turn blank into null.
        this.tagFilter = tagFilter;
        this.setupFilter = trimOrNull(setupFilter);
        this.categoryFilter = trimOrNull(instrumentFilter);
        this.timeRange = timeRange == null ? TimeRange.ANY : timeRange;
        this.listFilter = trimOrNull(listFilter);
        this.textFilter = textFilter == null ? "" : textFilter.trim();
    }

    /**
     * {@code true} if an example carries no categories and no tags.
     */
    public static boolean isUntagged(ExampleRecord record) {
        // Expects both lists to be non-null.
        return record.categories.isEmpty() && record.tags.isEmpty();
    }

    /**
     * Whether {@code record} passes every filter.
     *
     * @param categoryIdsWithName the category ids that {@link #NO_CATEGORY} checks against
     * @param nowMs current epoch millis
     * @param zone  the zone the date range is evaluated in
     */
    public boolean matches(ExampleRecord record, Set<String> categoryIdsWithName,
                           long nowMs, ZoneId zone) {
        if (unusedOnly && !isUntagged(record)) return false;
        if (tagFilter != null) {
            // Only ids in categoryIdsWithName count. An example filed solely under other ids
            // passes NO_CATEGORY.
            boolean anyCategory = false;
            for (String id : record.categories) {
                if (categoryIdsWithName.contains(id)) {
                    anyCategory = true;
                    break;
                }
            }
            boolean tagMatches;
            if (NO_CATEGORY.equals(tagFilter)) {
                tagMatches = !anyCategory;
            } else {
                // A specific id is checked without consulting categoryIdsWithName.
                tagMatches = record.categories.contains(tagFilter);
            }
            if (!tagMatches) return false;
        }
        if (setupFilter != null
                && !setupFilter.equalsIgnoreCase(record.setup == null ? "" : record.setup)) return false;
        if (categoryFilter != null
                && !categoryFilter.equalsIgnoreCase(record.instrument == null ? "" : record.instrument)) return false;
        if (listFilter != null) {
            // Tags match case-insensitively.
            boolean found = false;
            for (String tag : record.tags) {
                if (tag.equalsIgnoreCase(listFilter)) {
                    found = true;
                    break;
                }
            }
            if (!found) return false;
        }
        // ANY carries -1 and skips the date test.
        if (timeRange.days >= 0) {
            // Undated examples show only under Any time.
            if (record.capturedAtMs <= 0) return false;
            // Compared as calendar dates in zone, not as 24-hour spans.
            LocalDate saved = Instant.ofEpochMilli(record.capturedAtMs).atZone(zone).toLocalDate();
            LocalDate today = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate();
            // Both ends inclusive. WEEK, days 6, keeps today and the 6 days before it, 7 dates in
            // all. A date after today is excluded.
            if (saved.isAfter(today) || saved.isBefore(today.minusDays(timeRange.days))) return false;
        }
        // Description substring search, case-insensitive.
        if (!textFilter.isEmpty()) {
            // Expects a non-null description.
            String desc = record.description.toLowerCase(Locale.ROOT);
            if (!desc.contains(textFilter.toLowerCase(Locale.ROOT))) return false;
        }
        return true;
    }

    /** The instruments on the records, each once case-insensitively, in the
     *  first spelling met, sorted. */
    public static List<String> distinctInstruments(List<ExampleRecord> records) {
        // Keyed by lower case, so the result is sorted by lower case and keeps the first spelling
        // met.
        TreeMap<String, String> found = new TreeMap<>();
        for (ExampleRecord record : records) {
            if (record.instrument == null || record.instrument.trim().isEmpty()) continue;
            found.putIfAbsent(record.instrument.toLowerCase(Locale.ROOT), record.instrument);
        }
        return new ArrayList<>(found.values());
    }

    /** The setups on the records, case-insensitively at the first spelling met. */
    public static List<String> distinctSetups(List<ExampleRecord> records) {
        TreeMap<String, String> found = new TreeMap<>();
        for (ExampleRecord record : records) {
            // Only null is skipped. Unlike instruments, a blank setup is kept.
            if (record.setup == null) continue;
            found.putIfAbsent(record.setup.toLowerCase(Locale.ROOT), record.setup);
        }
        return new ArrayList<>(found.values());
    }

    /** Counts the untagged examples. */
    public static int countUntagged(List<ExampleRecord> records) {
        int count = 0;
        for (ExampleRecord record : records) {
            if (isUntagged(record)) count++;
        }
        return count;
    }

    private static String trimOrNull(String value) {
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    /** The date range presets. */
    public enum TimeRange {

        ANY("Any time", -1),
        TODAY("Today", 0),
        WEEK("Last 7 days", 6),
        /**
         * 29 days back plus today makes 30 dates.
         */
        MONTH("Last 30 days", 29);

        public final String label;
        /** Offset between today and the oldest shown day; -1 for everything. */
        final int days;

        TimeRange(String label, int days) {
            this.label = label;
            this.days = days;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}

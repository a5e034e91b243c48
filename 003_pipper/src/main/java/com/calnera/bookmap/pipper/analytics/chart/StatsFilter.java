/*
 * Holds an immutable set of Stats filter choices, built through StatsFilterBuilder and normalized
 * once in the private constructor. Nulls fall back to defaults, text is trimmed and case-folded,
 * and tags are frozen in insertion order. toSpec turns the choices into a strict
 * TransactionFilter, while describe and periodLabel render them as text. isValid reports whether a
 * custom range is usable, since the builder accepts any pair of dates.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import com.calnera.bookmap.pipper.fees2.ContractSpec;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class StatsFilter {
    /**
     * POINTS is the default ranking. The mode is only exposed through its getter and is not passed
     * into toSpec.
     */
    public enum RankMode { POINTS, LOCKED_RISK_R }

    private final TransactionFilter.DateRange period; private final String ticker; private final Map<String,String> tags;
    private final String firstTag; private final String firstTagLabel; private final String setup; private final String exit;
    private final LocalDate fromDate; private final LocalDate toDate;
    private final RankMode rankMode; private final SessionHours timeWindow;

    private StatsFilter(StatsFilterBuilder builder) {
        period = builder.period == null ? TransactionFilter.DateRange.ALL : builder.period;
        // The ticker is trimmed and upper-cased with a locale-independent rule, so " es " becomes
        // "ES"; a blank ticker becomes null.
        ticker = upperOrNull(builder.ticker);
        tags = copyTags(builder.tags);
        // firstTag is the first key in insertion order, and firstTagLabel is its label, which is
        // null when the label was blank.
        firstTag = firstKey(tags);
        firstTagLabel = firstTag == null ? null : tags.get(firstTag);
        setup = trimOrNull(builder.setup);
        // The exit is lower-cased, so "Stop" and "stop" filter alike.
        exit = lowerOrNull(builder.exit);
        fromDate = builder.fromDate; toDate = builder.toDate;
        rankMode = builder.rankMode == null ? RankMode.POINTS : builder.rankMode;
        timeWindow = builder.timeWindow == null ? SessionHours.defaults() : builder.timeWindow;
    }

    public static StatsFilterBuilder builder() { return new StatsFilterBuilder(); }
    public TransactionFilter.DateRange getPeriod() { return period; } public String getTicker() { return ticker; }
    /**
     * getTagKeys returns a fresh unmodifiable copy of the keys, while getTagMap returns the stored
     * unmodifiable map itself.
     */
    public String getFirstTag() { return firstTag; } public String getFirstTagLabel() { return firstTagLabel; } public Set<String> getTagKeys() { return Collections.unmodifiableSet(new LinkedHashSet<>(tags.keySet())); } public Map<String,String> getTagMap() { return tags; } public String getSetup() { return setup; }
    public String getExit() { return exit; } public LocalDate getFromDate() { return fromDate; } public LocalDate getToDate() { return toDate; }
    public RankMode getRankMode() { return rankMode; } public SessionHours getTimeWindow() { return timeWindow; }

    /**
     * Only a custom period can be invalid: both dates must be set and From must not fall after To.
     * Equal dates are valid.
     */
    public boolean isValid() {
        return period != TransactionFilter.DateRange.CUSTOM
                || (fromDate != null && toDate != null && !fromDate.isAfter(toDate));
    }

    public TransactionFilter toSpec() {
        TransactionFilter.Builder builder = TransactionFilter.builder().setRange(period).setAssetClass(ticker)
                .setSecurityClassesFromMap(tags)
                .setCurrency(setup).setStatus(exit).setStrict(true).setMatcher(timeWindow);
        // Dates are passed only for a custom period; other periods ignore any dates left on the
        // builder.
        if (period == TransactionFilter.DateRange.CUSTOM) builder.setDateRange(fromDate, toDate);
        return builder.build();
    }

    /**
     * Joins only the non-default parts with " · ". For example, period ALL, setup "breakout" and
     * exit "stop" give "setup breakout · stop exits". A tag with no label falls back to its key,
     * and an all-default filter yields an empty string.
     */
    public String describe() {
        List<String> parts = new ArrayList<>();
        if (period != TransactionFilter.DateRange.ALL) parts.add(periodLabel());
        if (ticker != null) {
            parts.add(ContractSpec.categoryLabel(ticker));
        }
        tags.forEach((key, value) -> parts.add(value == null ? key : value));
        if (setup != null) parts.add("setup " + setup);
        if (exit != null) parts.add(exit + " exits");
        if (timeWindow.getMode() != SessionHours.SessionMode.ALL) parts.add(timeWindow.describe());
        return String.join(" · ", parts);
    }

    /**
     * A custom range that fails isValid yields a prompt instead of dates. ALL and any unlisted
     * period fall through to "All dates".
     */
    public String periodLabel() {
        switch (period) {
            case ONE_WEEK: return "1 week · latest matching close ET";
            case TWO_WEEKS: return "2 weeks · latest matching close ET";
            case ONE_MONTH: return "1 month · latest matching close ET";
            case TWO_MONTHS: return "2 months · latest matching close ET";
            case THREE_MONTHS: return "3 months · latest matching close ET";
            case SIX_MONTHS: return "6 months · latest matching close ET";
            case TWELVE_MONTHS: return "12 months · latest matching close ET";
            case YEAR_TO_DATE: return "YTD · latest matching close ET";
            case CUSTOM:
                return isValid()
                        ? fromDate + " through " + toDate + " inclusive"
                        : "Custom dates unavailable — enter a valid From and To";
            default: return "All dates";
        }
    }

    private static String trimOrNull(String value) { return value == null || value.trim().isEmpty() ? null : value.trim(); }
    private static String upperOrNull(String value) { String trimmed = trimOrNull(value); return trimmed == null ? null : trimmed.toUpperCase(Locale.ROOT); }
    private static String lowerOrNull(String value) { String trimmed = trimOrNull(value); return trimmed == null ? null : trimmed.toLowerCase(Locale.ROOT); }
    /**
     * The builder's map is never null, so no null check is needed. The copy keeps insertion order
     * and cannot be changed afterwards.
     */
    private static Map<String,String> copyTags(Map<String,String> source) { return Collections.unmodifiableMap(new LinkedHashMap<>(source)); }
    private static String firstKey(Map<String,String> source) { return source.isEmpty() ? null : source.keySet().iterator().next(); }

    public static final class StatsFilterBuilder {
        private TransactionFilter.DateRange period = TransactionFilter.DateRange.ALL;
        private final Map<String,String> tags = new LinkedHashMap<>();
        private String ticker; private String setup; private String exit;
        private LocalDate fromDate; private LocalDate toDate;
        private RankMode rankMode = RankMode.POINTS; private SessionHours timeWindow = SessionHours.defaults();
        public StatsFilterBuilder setPeriod(TransactionFilter.DateRange value) { period = value; return this; }
        public StatsFilterBuilder setTicker(String value) { ticker = value; return this; }
        /**
         * Clears existing tags first, so this method leaves at most one tag. A blank key leaves
         * the map empty, and a blank label is stored as null.
         */
        public StatsFilterBuilder putTag(String key, String label) { tags.clear(); String trimmed = StatsFilter.trimOrNull(key); if (trimmed != null) tags.put(trimmed, StatsFilter.trimOrNull(label)); return this; }
        public StatsFilterBuilder addTag(String tag) { return putTag(tag, tag); }
        /**
         * Replaces all tags with the given map, skipping blank keys; a null map just clears them.
         */
        public StatsFilterBuilder setTags(Map<String,String> value) { tags.clear(); if (value != null) value.forEach((tag, label) -> { String trimmed = StatsFilter.trimOrNull(tag); if (trimmed != null) tags.put(trimmed, StatsFilter.trimOrNull(label)); }); return this; }
        public StatsFilterBuilder setSetup(String value) { setup = value; return this; }
        public StatsFilterBuilder setExit(String value) { exit = value; return this; }
        public StatsFilterBuilder setRankMode(RankMode value) { rankMode = value; return this; }
        public StatsFilterBuilder setTimeWindow(SessionHours value) { timeWindow = value; return this; }
        /**
         * Switches the period to CUSTOM. The dates are not checked here; isValid decides later.
         */
        public StatsFilterBuilder setCustomRange(LocalDate from, LocalDate to) { period = TransactionFilter.DateRange.CUSTOM; fromDate = from; toDate = to; return this; }
        public StatsFilter build() { return new StatsFilter(this); }
    }
}

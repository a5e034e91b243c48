/*
 * Classifies how a saved trade relates to what the chart is showing, and turns that relation into
 * a one-line status message. The factory converts the trade time and the chart's newest time to
 * New York calendar days, then checks in order: missing data, a different instrument, a different
 * day, and finally whether the trade is visible. Day conversion goes through a static two-entry
 * cache of day windows shared by all callers. The two dates are kept so describe can print them
 * when sessions differ.
 */
package com.calnera.bookmap.pipper.markup2;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public final class SessionMatch {

    /**
     * Session days are New York calendar days, so times near midnight there fall on the local date
     * even when UTC shows another day.
     */
    private static final ZoneId NEW_YORK_ZONE = ZoneId.of("America/New_York");
    private static final DateTimeFormatter SHORT_DATE_FORMAT = DateTimeFormatter.ofPattern("MMM d", Locale.US);
    private static final DateTimeFormatter YEAR_DATE_FORMAT = DateTimeFormatter.ofPattern("MMM d, uuuu", Locale.US);

    public enum Relation {
        SAME_SESSION_VISIBLE,
        SAME_SESSION_OFFSCREEN,
        DIFFERENT_SESSION,
        DIFFERENT_INSTRUMENT,
        UNKNOWN_SESSION
    }

    private final Relation relation;
    private final LocalDate tradeDate;
    private final LocalDate chartDate;

    private SessionMatch(Relation relation, LocalDate tradeDate, LocalDate chartDate) {
        this.relation = relation;
        this.tradeDate = tradeDate;
        this.chartDate = chartDate;
    }

    /**
     * A non-positive time for either side yields a null date, which makes the relation
     * UNKNOWN_SESSION.
     */
    public static SessionMatch of(String tradeInstrument, long tradeTimeMs, String chartInstrument,
            long chartNewestMs, boolean tradeVisibleOnChart) {
        LocalDate tradeDate = toSessionDate(tradeTimeMs);
        LocalDate chartDate = toSessionDate(chartNewestMs);
        // Instrument blankness is judged after trimming, but the equality test that follows
        // compares the raw strings exactly and case-sensitively.
        if (isBlank(tradeInstrument) || isBlank(chartInstrument) || tradeDate == null || chartDate == null) {
            return new SessionMatch(Relation.UNKNOWN_SESSION, tradeDate, chartDate);
        }
        if (!tradeInstrument.equals(chartInstrument)) {
            return new SessionMatch(Relation.DIFFERENT_INSTRUMENT, tradeDate, chartDate);
        }
        // Dates are compared only once the instruments match, so a different instrument on a
        // different day reports DIFFERENT_INSTRUMENT.
        if (!tradeDate.equals(chartDate)) {
            return new SessionMatch(Relation.DIFFERENT_SESSION, tradeDate, chartDate);
        }
        return new SessionMatch(tradeVisibleOnChart
                ? Relation.SAME_SESSION_VISIBLE : Relation.SAME_SESSION_OFFSCREEN, tradeDate, chartDate);
    }

    public Relation getRelation() {
        return relation;
    }

    public boolean isSameSessionVisible() {
        return relation == Relation.SAME_SESSION_VISIBLE;
    }

    /**
     * The instrument arguments are used only for the DIFFERENT_INSTRUMENT message. Every message
     * begins with "Markup saved" and a middle-dot separator.
     */
    public String describe(String tradeInstrument, String chartInstrument) {
        switch (relation) {
            case SAME_SESSION_VISIBLE:
                return "Markup saved \u00b7 showing on chart";
            case SAME_SESSION_OFFSCREEN:
                return "Markup saved \u00b7 scroll to the trade to see it";
            case DIFFERENT_SESSION: {
                // The year is shown on both dates only when the two years differ. Otherwise both
                // print as month abbreviation and day.
                boolean includeYears = tradeDate != null && chartDate != null
                        && tradeDate.getYear() != chartDate.getYear();
                return "Markup saved \u00b7 trade " + formatDate(tradeDate, includeYears)
                        + " \u00b7 chart " + formatDate(chartDate, includeYears);
            }
            case DIFFERENT_INSTRUMENT:
                return "Markup saved \u00b7 trade " + trimmedOrUnknown(tradeInstrument)
                        + " \u00b7 chart " + trimmedOrUnknown(chartInstrument);
            case UNKNOWN_SESSION:
            default:
                return "Markup saved \u00b7 waiting for the chart session";
        }
    }

    /**
     * Covers one New York day as a half-open millisecond range: start inclusive, next day's start
     * exclusive.
     */
    private static final class DayWindow {
        final LocalDate day;
        final long startMillis;
        final long endMillis;

        DayWindow(LocalDate day, long startMillis, long endMillis) {
            this.day = day;
            this.startMillis = startMillis;
            this.endMillis = endMillis;
        }

        boolean contains(long epochMillis) {
            return epochMillis >= startMillis && epochMillis < endMillis;
        }
    }

    /**
     * The most recently built window and the one before it. A cache miss shifts last into
     * previous, so the two days most recently looked up stay cached.
     */
    private static volatile DayWindow lastWindow;
    private static volatile DayWindow previousWindow;

    /**
     * Caches the last two New York session days as epoch-millis ranges so repeated
     * lookups collapse to two range checks; a miss converts through the zone. Each
     * window is built from the zone's own start-of-day instants, so DST is handled.
     * Racy volatile fields are fine — worst case two threads compute the same answer.
     */
    private static LocalDate toSessionDate(long epochMillis) {
        // Zero and negative times are treated as absent.
        if (epochMillis <= 0L) {
            return null;
        }
        DayWindow last = lastWindow;
        DayWindow previous = previousWindow;
        if (last != null && last.contains(epochMillis)) {
            return last.day;
        }
        if (previous != null && previous.contains(epochMillis)) {
            return previous.day;
        }
        LocalDate day;
        try {
            // The day comes from the zone conversion, not from the cached windows, so a failure to
            // build the window below still returns the right day.
            day = Instant.ofEpochMilli(epochMillis).atZone(NEW_YORK_ZONE).toLocalDate();
        } catch (RuntimeException ex) {
            return null;
        }
        try {
            DayWindow fresh = new DayWindow(day,
                    day.atStartOfDay(NEW_YORK_ZONE).toInstant().toEpochMilli(),
                    day.plusDays(1).atStartOfDay(NEW_YORK_ZONE).toInstant().toEpochMilli());
            // The two volatile writes are separate. A reader may briefly see the new last
            // alongside an older previous, and either one still maps times to its own correct day.
            previousWindow = last;
            lastWindow = fresh;
        } catch (RuntimeException ignored) {
            // Window construction is best-effort; the correct day is already known.
        }
        return day;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static String trimmedOrUnknown(String value) {
        return isBlank(value) ? "unknown" : value.trim();
    }

    /**
     * A null date prints as "unknown session" rather than failing.
     */
    private static String formatDate(LocalDate value, boolean includeYear) {
        if (value == null) {
            return "unknown session";
        }
        return (includeYear ? YEAR_DATE_FORMAT : SHORT_DATE_FORMAT).format(value);
    }
}

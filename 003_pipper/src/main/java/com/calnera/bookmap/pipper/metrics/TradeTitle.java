/*
 * Builds a trade title from the trimmed notes, defaulting to "Trade", followed by the open and
 * close times in the given zone. When either time is missing, a phrase says which one.
 */
package com.calnera.bookmap.pipper.metrics;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/** Canonical trade-title construction. Example: notes "ES" plus a UTC interval returns "ES · 07-15 14:30–16:45 UTC". */
public final class TradeTitle {
    private static final DateTimeFormatter DATE_TIME_FORMAT =
            DateTimeFormatter.ofPattern("MM-dd HH:mm");
    private static final DateTimeFormatter TIME_FORMAT =
            DateTimeFormatter.ofPattern("HH:mm");
    private static final DateTimeFormatter ZONE_FORMAT =
            DateTimeFormatter.ofPattern("z");

    private TradeTitle() {
    }

    public static String titleFor(String notes, long startMs, long endMs, ZoneId zoneId) {
        String prefix = notes == null || notes.trim().isEmpty()
                ? "Trade"
                : notes.trim();
        // Zero or negative millis count as missing, so epoch zero can never be shown.
        ZonedDateTime start = startMs > 0
                ? Instant.ofEpochMilli(startMs).atZone(zoneId) : null;
        ZonedDateTime end = endMs > 0
                ? Instant.ofEpochMilli(endMs).atZone(zoneId) : null;
        if (start != null && end != null) {
            // The end repeats the date only when it falls on a different local day than the start.
            String endText = start.toLocalDate().equals(end.toLocalDate())
                    ? TIME_FORMAT.format(end) : DATE_TIME_FORMAT.format(end);
            String startZone = ZONE_FORMAT.format(start);
            String endZone = ZONE_FORMAT.format(end);
            // Zone abbreviations can differ at the two ends, for example across a daylight-saving
            // change; both are then shown, joined by a slash.
            String zone = startZone.equals(endZone) ? endZone : startZone + "/" + endZone;
            return prefix + " · " + DATE_TIME_FORMAT.format(start) + "–"
                    + endText + " " + zone;
        }
        if (start != null) {
            return prefix + " · opened " + DATE_TIME_FORMAT.format(start) + " "
                    + ZONE_FORMAT.format(start) + " · close time unavailable";
        }
        if (end != null) {
            return prefix + " · open time unavailable · closed "
                    + DATE_TIME_FORMAT.format(end) + " " + ZONE_FORMAT.format(end);
        }
        return prefix + " · trade time unavailable";
    }
}

package com.calnera.bookmap.abdta;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Scheduled vertical lines: a time of day in a time zone, drawn on every day of the visible
 * range. The time is read in its zone on each date, so a line at 09:30 New York stays at 09:30
 * New York across a change of daylight-saving time.
 *
 * <p>Stored in the settings as one text: lines separated by {@code ;}, fields by {@code ,}:
 * {@code time,zone,enabled,style,width,color}, e.g. {@code 09:30,America/New_York,1,DOTTED,2,#ff0000}.
 */
public final class ScheduledLines {

    /** "Local" means the zone of this computer. */
    static final String LOCAL = "Local";
    /** At most this many days are scanned for one range (a very wide zoom draws no more). */
    static final int MAX_DAYS = 3700;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");

    private ScheduledLines() {
    }

    /** One scheduled line as edited in the Scheduled tab. */
    public static final class Line {
        /** "HH:mm", 24-hour. */
        public String time;
        /** A zone id such as "America/New_York", or "Local". */
        public String zone;
        public boolean enabled;
        /** Null for the default line style. */
        public Objects.LineStyle style;
        /** Width in pixels, 0 for the global line width. */
        public int width;
        /** "#rrggbb", or null for the default colour. */
        public String color;

        public Line(String time, String zone, boolean enabled) {
            this.time = time;
            this.zone = zone;
            this.enabled = enabled;
        }
    }

    /** One occurrence of a line: the line and its time in chart nanoseconds. */
    public static final class Placement {
        public final Line span;
        public final long time;

        Placement(Line span, long time) {
            this.span = span;
            this.time = time;
        }
    }

    /** Lines from the settings text; entries without a valid time are skipped. */
    public static List<Line> parse(String text) {
        List<Line> out = new ArrayList<>();
        if (text == null) return out;
        for (String entry : text.split(";")) {
            String[] f = entry.split(",", -1);
            if (f.length < 2 || parseTime(f[0]) == null) continue;
            Line line = new Line(f[0].trim(), f[1].trim(), f.length < 3 || !"0".equals(f[2].trim()));
            if (f.length > 3 && !f[3].isBlank()) {
                try {
                    line.style = Objects.LineStyle.valueOf(f[3].trim());
                } catch (IllegalArgumentException e) {
                    // unknown style: default
                }
            }
            if (f.length > 4) {
                try {
                    line.width = Math.max(0, Math.min(3, Integer.parseInt(f[4].trim())));
                } catch (NumberFormatException e) {
                    // bad width: global width
                }
            }
            String color = f.length > 5 ? normalizeColor(f[5]) : "";
            line.color = color.isEmpty() ? null : color;
            out.add(line);
        }
        return out;
    }

    /** The settings text of a list of lines; {@link #parse} reads it back. */
    public static String format(List<Line> lines) {
        StringBuilder sb = new StringBuilder();
        for (Line l : lines) {
            if (sb.length() > 0) sb.append(';');
            sb.append(l.time).append(',').append(l.zone == null ? "" : l.zone.replace(",", "").replace(";", ""))
                .append(',').append(l.enabled ? 1 : 0)
                .append(',').append(l.style == null ? "" : l.style.name())
                .append(',').append(l.width)
                .append(',').append(l.color == null ? "" : normalizeColor(l.color));
        }
        return sb.toString();
    }

    /** "HH:mm" (24-hour, two-digit hour and minute) as a time, or null. */
    public static LocalTime parseTime(String text) {
        if (text == null || !text.trim().matches("\\d{2}:\\d{2}")) return null;
        try {
            return LocalTime.parse(text.trim(), TIME);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /** "#rrggbb" in lower case, or "". */
    public static String normalizeColor(String hex) {
        return Settings.normalizeColor(hex);
    }

    /** The zone of a line, or null when it is not a known zone id. */
    static ZoneId zoneOf(String zone) {
        if (zone == null || zone.isBlank() || LOCAL.equalsIgnoreCase(zone.trim())) return ZoneId.systemDefault();
        try {
            return ZoneId.of(zone.trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Every occurrence of the enabled lines between {@code startNs} and {@code endNs} (inclusive),
     * one per day in each line's own zone. On a spring-forward day a time inside the gap moves on
     * by the length of the gap, as the clocks do.
     */
    public static List<Placement> inRange(List<Line> lines, long startNs, long endNs) {
        List<Placement> out = new ArrayList<>();
        if (endNs < startNs) return out;
        for (Line line : lines) {
            LocalTime time = line.enabled ? parseTime(line.time) : null;
            ZoneId zone = zoneOf(line.zone);
            if (time == null || zone == null) continue;
            LocalDate day = toInstant(startNs).atZone(zone).toLocalDate().minusDays(1);
            LocalDate last = toInstant(endNs).atZone(zone).toLocalDate().plusDays(1);
            for (int n = 0; !day.isAfter(last) && n < MAX_DAYS; n++, day = day.plusDays(1)) {
                Instant at = ZonedDateTime.of(day, time, zone).toInstant();
                long ns = at.getEpochSecond() * 1_000_000_000L + at.getNano();
                if (ns >= startNs && ns <= endNs) out.add(new Placement(line, ns));
            }
        }
        return out;
    }

    private static Instant toInstant(long ns) {
        return Instant.ofEpochSecond(Math.floorDiv(ns, 1_000_000_000L), Math.floorMod(ns, 1_000_000_000L));
    }
}

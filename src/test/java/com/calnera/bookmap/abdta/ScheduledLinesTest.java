/*
 * Checks ScheduledLines from its settings text to its placements. It parses and formats the
 * semicolon-separated line list, then turns enabled lines into absolute times for each day in each
 * line's own zone, including across a DST change.
 */
package com.calnera.bookmap.abdta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Scheduled vertical lines: the settings text and the daily times across a change of DST. */
class ScheduledLinesTest {

    /**
     * Converts an ISO-8601 instant to epoch nanoseconds, the unit inRange takes and Placement.time
     * holds.
     */
    private static long ns(String instant) {
        Instant i = Instant.parse(instant);
        return i.getEpochSecond() * 1_000_000_000L + i.getNano();
    }

    private static String at(ScheduledLines.Placement p) {
        return Instant.ofEpochSecond(0, p.time).toString();
    }

    @Test
    void chicagoAndUtcAcrossTheAutumnChangeAndDisabledLines() {
        // 2026-11-01: Chicago moves from UTC-5 to UTC-6.
        List<ScheduledLines.Line> lines = ScheduledLines.parse(
            "08:30,America/Chicago,1,DOTTED,2,#FF0000;12:00,UTC,1,,0,;10:00,America/New_York,0,,0,");
        List<ScheduledLines.Placement> days = ScheduledLines.inRange(lines,
            ns("2026-10-31T00:00:00Z"), ns("2026-11-01T23:59:59Z"));
        // 08:30 in Chicago is 13:30 UTC at UTC−5 and 14:30 UTC at UTC−6. Placements come line by
        // line, each in day order. The New York line, whose enabled field is 0, gives none.
        assertEquals(List.of("2026-10-31T13:30:00Z", "2026-11-01T14:30:00Z",
            "2026-10-31T12:00:00Z", "2026-11-01T12:00:00Z"), days.stream().map(ScheduledLinesTest::at).toList());
        assertEquals(Objects.LineStyle.DOTTED, days.get(0).span.style);
        assertEquals("#ff0000", days.get(0).span.color);
    }

    @Test
    void textRoundTripAndTimeParsing() {
        ScheduledLines.Line line = new ScheduledLines.Line("16:00", "Local", false);
        line.style = Objects.LineStyle.DASH_SMALL;
        line.width = 3;
        line.color = "#00ff00";
        String text = ScheduledLines.format(List.of(line, new ScheduledLines.Line("09:30", "UTC", true)));
        // The garbage entry and the 25:99 time are dropped, leaving only the two formatted lines.
        List<ScheduledLines.Line> back = ScheduledLines.parse(text + ";garbage;25:99,UTC,1,,0,");
        assertEquals(2, back.size());
        assertEquals("16:00", back.get(0).time);
        assertEquals("Local", back.get(0).zone);
        assertEquals(false, back.get(0).enabled);
        assertEquals(Objects.LineStyle.DASH_SMALL, back.get(0).style);
        assertEquals(3, back.get(0).width);
        assertEquals("#00ff00", back.get(0).color);
        assertNull(back.get(1).style);
        // Times need a two-digit hour. 09:30 is 9 × 60 + 30 = 570 minutes.
        assertNull(ScheduledLines.parseTime("9:30"));
        assertEquals(570, ScheduledLines.parseTime("09:30").toSecondOfDay() / 60);
        // An unknown zone yields no placements rather than an error.
        assertEquals(List.of(), ScheduledLines.inRange(
            ScheduledLines.parse("09:30,Mars/Olympus,1,,0,"), 0, ns("2026-01-05T00:00:00Z")));
    }
}

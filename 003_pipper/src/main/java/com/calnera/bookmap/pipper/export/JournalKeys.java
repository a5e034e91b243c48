/*
 * Produces journal scope keys of the form "kind|start|mode" and appends them, with a format tag,
 * to export rows as CSV or JSON fragments. A wall-clock time is turned into a market-zone date,
 * and the day, week and month keys for that date are derived through scopeKey, which also keys
 * scopes for the facts export.
 */
package com.calnera.bookmap.pipper.export;

import com.calnera.bookmap.pipper.journal.PeriodScope;

import java.time.Instant;
import java.time.LocalDate;

/** Key helpers for journal export scopes. */
public final class JournalKeys {
    public static final String FORMAT = "sdes.pipper.journal-export/1";

    /**
     * Column names, in the same order as the values journalFields appends, each led by a comma.
     */
    public static final String HEADER_FIELDS =
            ",journalFormat,journalDayKey,journalWeekKey,journalMonthKey";

    private JournalKeys() {}

    /**
     * Returns a fragment beginning with a comma, meant to be concatenated onto an existing CSV
     * row; values are not quoted.
     */
    public static String journalFields(long wallMs, String mode) {
        String[] keys = dayWeekMonthKeys(wallMs, mode);
        return "," + FORMAT + "," + keys[0] + "," + keys[1] + "," + keys[2];
    }

    public static String journalJsonFields(long wallMs, String mode) {
        String[] keys = dayWeekMonthKeys(wallMs, mode);
        return ",\"journalFormat\":\"" + FORMAT + "\""
                + ",\"journalDayKey\":\"" + keys[0] + "\""
                + ",\"journalWeekKey\":\"" + keys[1] + "\""
                + ",\"journalMonthKey\":\"" + keys[2] + "\"";
    }

    /**
     * Modes other than live, sim or replay give an empty key. A week or month key uses its
     * PeriodScope start, so any date in that period gives the same "week|start|mode".
     */
    public static String scopeKey(String kind, LocalDate start, String mode) {
        if (!isScopeMode(mode)) return "";
        LocalDate normalized = "day".equals(kind) ? start : new PeriodScope(kind, start, mode).start;
        return kind + "|" + normalized + "|" + mode;
    }

    private static String[] dayWeekMonthKeys(long wallMs, String mode) {
        // A non-positive timestamp or an unsupported mode yields three empty keys instead of an
        // exception.
        if (wallMs <= 0L || !isScopeMode(mode)) return new String[] {"", "", ""};
        // Converting in the market zone makes the day boundary follow that zone rather than UTC or
        // the host's zone.
        LocalDate day = Instant.ofEpochMilli(wallMs).atZone(PeriodScope.MARKET_ZONE)
                .toLocalDate();
        return new String[] {
                scopeKey("day", day, mode), scopeKey("week", day, mode), scopeKey("month", day, mode)
        };
    }

    private static boolean isScopeMode(String mode) {
        return "live".equals(mode) || "sim".equals(mode) || "replay".equals(mode);
    }
}

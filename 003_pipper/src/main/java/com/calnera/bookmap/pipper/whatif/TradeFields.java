package com.calnera.bookmap.pipper.whatif;

import com.calnera.bookmap.pipper.analytics.chart.TradeStatus;
import com.calnera.bookmap.pipper.analytics.chart.TradeSummary;
import com.calnera.bookmap.pipper.context.OpeningContext;
import com.calnera.bookmap.pipper.review.LetterGrade;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Locale;

/**
 * Null-safe reads of the per-trade fields the comparison rules condition on.
 *
 * <p>Dates and minutes of day are read in one fixed zone (America/New_York) so they are
 * independent of the machine's default zone.</p>
 */
final class TradeFields {

    /** The zone every date and minute of day is read in. */
    static final ZoneId NEW_YORK_ZONE = ZoneId.of("America/New_York");

    private TradeFields() {
    }

    /** The calendar date a trade entered (NY), the daily cap's grouping key, or {@code null} when
     * its durations are not resolved. */
    static java.time.LocalDate dateOf(TradeSummary trade) {
        // Unresolved durations give null, which the grouper counts as invalid.
        if (trade == null || trade.durationsInfo().status() != TradeStatus.RESOLVED) { return null; }
        return Instant.ofEpochMilli(trade.entryMs()).atZone(NEW_YORK_ZONE).toLocalDate();
    }

    /** Minute of day (0..1439) the trade exited, or {@code -1} when the exit is unknown. */
    static int minuteOfDay(TradeSummary trade) {
        if (trade == null || trade.status() != TradeStatus.RESOLVED) {
            return -1;
        }
        final ZonedDateTime exit = Instant.ofEpochMilli(trade.exitMs()).atZone(NEW_YORK_ZONE);
        // For example, a 14:30 exit in New York gives 870.
        return exit.getHour() * 60 + exit.getMinute();
    }

    /** The points of the trade's letter grade, or 0 when there is no trade. */
    static int sizeOf(TradeSummary trade) {
        return trade == null ? 0 : LetterGrade.gradePoints(trade.context().grade());
    }

    /** The trade's setup (what "Remove setups" leaves out), or an empty string when it has none
     * (never {@code null}). */
    static String symbolOf(TradeSummary trade) {
        return trade == null || trade.setup() == null ? "" : trade.setup();
    }

    /** How a trade's direction relates to the opening context's fuel level: with it, against it,
     * or NONE when there is no fuel read to relate it to. */
    enum Direction { WITH, AGAINST, NONE }

    /**
     * A trade's direction measured against the {@code OpeningContext} 'fuel level' text. A trade
     * is {@code AGAINST} when it is long into BEAR fuel or short into BULL fuel and {@code WITH}
     * otherwise; fuel that starts with neither, or a missing one, yields {@code NONE}.
     */
    static Direction directionOf(TradeSummary trade) {
        if (trade == null || trade.pnlStatusOf() != TradeStatus.RESOLVED) {
            return Direction.NONE;
        }
        final OpeningContext opening = trade.contract().openingContext();
        final String fuel = opening == null ? null : opening.getFuelLevel();
        // Upper-casing with ROOT keeps the result independent of the default locale. Any text
        // beginning with BULL or BEAR matches.
        final String level = fuel == null ? "" : fuel.trim().toUpperCase(Locale.ROOT);
        final boolean bull = level.startsWith("BULL");
        final boolean bear = level.startsWith("BEAR");
        if (!bull && !bear) {
            return Direction.NONE;
        }
        // Any direction other than LONG is treated as short here.
        final boolean isLong = trade.direction() == TradeSummary.Direction.LONG;
        // LONG into BEAR fuel, or SHORT into BULL fuel, is AGAINST the flow.
        final boolean against = (isLong && bear) || (!isLong && bull);
        return against ? Direction.AGAINST : Direction.WITH;
    }

    /**
     * Whether a minute-of-day falls inside {@code [acceptFromMinute, rejectBeforeMinute)} with
     * wrap-around past midnight. {@code -1} leaves that end open; equal bounds accept every minute.
     */
    static boolean isInWindow(int minuteOfDay, int acceptFromMinute, int rejectBeforeMinute) {
        final int start = acceptFromMinute == -1 ? 0 : acceptFromMinute;
        final int end = rejectBeforeMinute == -1 ? 24 * 60 : rejectBeforeMinute;
        if (start == end) {
            return true;
        }
        if (start < end) {
            return minuteOfDay >= start && minuteOfDay < end;
        }
        // The window wraps past midnight. For example, with start 1320 and end 120, minute 1380 is
        // inside and 600 is outside.
        return minuteOfDay >= start || minuteOfDay < end;
    }
}

package com.calnera.bookmap.pipper.journal;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

/**
 * The bookkeeping clock, in one place: Journal days are America/New_York calendar days.
 */
public final class EasternDates {

  private EasternDates() {}

  /** America/New_York, the zone of the Journal's day boundary. */
  public static final ZoneId NEW_YORK_ZONE = ZoneId.of("America/New_York");

  /** The zone ID as text. */
  public static final String NEW_YORK_ZONE_ID = "America/New_York";

  /** Key for the Eastern date of a trade's close. */
  public static final String ET_DATE_OF_CLOSE_KEY = "etDateOfClose";

  /** Journal mode keys. */
  public static final String LIVE_KEY = "live";
  public static final String SIM_KEY = "sim";
  public static final String REPLAY_KEY = "replay";

  /** The last millisecond of the year 9999 (UTC). */
  public static final long MAX_EPOCH_MILLIS = 253_402_300_799_999L;

  /** Any unrecognized mode key normalizes to {@link #LIVE_KEY}. */
  public static String normalizeModeKey(String modeKey) {
    return SIM_KEY.equals(modeKey) ? SIM_KEY
        : REPLAY_KEY.equals(modeKey) ? REPLAY_KEY : LIVE_KEY;
  }

  /** Clamp a timestamp to the range [0, {@link #MAX_EPOCH_MILLIS}]. */
  public static long clampEpochMillis(long epochMillis) {
    // Negative times become 0, and times past the bound become MAX_EPOCH_MILLIS. For example, -5
    // gives 0.
    return epochMillis < 0L ? 0L : Math.min(epochMillis, MAX_EPOCH_MILLIS);
  }

  /** Add whole calendar days to an ISO date string; an unparseable input comes back
   *  unchanged. */
  public static String addDaysToDate(String date, int days) {
    try {
      // plusDays rolls over month and year ends, and negative days count back. A null date also
      // comes back unchanged.
      return LocalDate.parse(date).plusDays(days).toString();
    } catch (RuntimeException ex) {
      return date;
    }
  }

  /** Whether text is a ten-character ISO calendar date. */
  public static boolean isIsoDate(String text) {
    try {
      LocalDate.parse(text);
      // LocalDate.parse also accepts signed years past 9999, such as "+10000-01-01". The length
      // check rejects them.
      return text.length() == 10;
    } catch (RuntimeException ex) {
      return false;
    }
  }

  /**
   * The New York day window {@code [start, end)} in epoch millis for an ISO date. The end
   * is the next calendar date's start, so days around DST changes get their real length.
   */
  public static long[] dayBoundsMillis(String isoDate) {
    // Unlike the other date helpers, a malformed or null date throws here. A spring-forward day
    // spans 23 hours (82,800,000 ms) and a fall-back day spans 25 hours.
    LocalDate date = LocalDate.parse(isoDate);
    return new long[] {
        date.atStartOfDay(NEW_YORK_ZONE).toInstant().toEpochMilli(),
        date.plusDays(1).atStartOfDay(NEW_YORK_ZONE).toInstant().toEpochMilli()
    };
  }

  /** The New York calendar day (ISO text) of an epoch-millis timestamp. */
  public static String epochMillisToDate(long epochMillis) {
    return Instant.ofEpochMilli(epochMillis).atZone(NEW_YORK_ZONE).toLocalDate().toString();
  }
}

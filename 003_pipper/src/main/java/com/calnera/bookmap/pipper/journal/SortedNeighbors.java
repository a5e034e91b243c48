package com.calnera.bookmap.pipper.journal;

import java.util.NavigableSet;

/**
 * The date scan behind the day-hop buttons: neighbors of a day in a sorted set of days.
 * Null sets and null days give null rather than throwing.
 */
public final class SortedNeighbors {

  private SortedNeighbors() {}

  /** The day strictly below {@code day}, or null when there is none. The day itself
   *  need not be in the set. */
  public static String lowerNeighbor(NavigableSet<String> days, String day) {
    if (days == null || day == null) return null;
    // Ten-character ISO dates sort as strings in calendar order, so the set's natural ordering is
    // chronological.
    return days.lower(day);
  }

  /** The day strictly above {@code day}, or null when there is none. */
  public static String higherNeighbor(NavigableSet<String> days, String day) {
    if (days == null || day == null) return null;
    return days.higher(day);
  }

  /** The newest day in the set, or null when the set is null or empty or its newest day
   *  equals {@code bestPresent}. */
  public static String lastIfNotEqual(NavigableSet<String> days, String bestPresent) {
    if (days == null || days.isEmpty()) return null;
    String last = days.last();
    // A null bestPresent never matches, so the newest day is returned.
    return last.equals(bestPresent) ? null : last;
  }
}

package com.calnera.bookmap.pipper.journal;

/**
 * Plain text saying which of the chosen modes were reviewed on a day, and when.
 *
 * Stateless: the caller names the modes to include, and this reads the stored records.
 */
public final class ReviewSummary {

  private ReviewSummary() {}

  /**
   * Reads the stored marks for the day in each chosen mode. Returns null when the store or
   * date is null, or when none of the chosen modes is marked reviewed.
   */
  public static String describeReviewedModes(SnapshotMerger.BookStore store, String isoDate,
      boolean live, boolean sim, boolean replay) {
    if (store == null || isoDate == null) return null;
    StringBuilder sb = new StringBuilder(JournalText.DAY_REVIEWED_PREFIX);
    boolean any = false;
    boolean first = true;
    // Modes are always listed in the order Live, Sim, Replay.
    String[] keys = {EasternDates.LIVE_KEY, EasternDates.SIM_KEY, EasternDates.REPLAY_KEY};
    boolean[] on = {live, sim, replay};
    for (int i = 0; i < keys.length; i++) {
      if (!on[i]) continue;
      SnapshotMerger.Snapshot marked = store.snapshotFor(isoDate, keys[i]);
      // Every chosen mode gets a clause, marked or not, separated by "; ".
      sb.append(first ? "" : "; ");
      first = false;
      // A stored record counts only when it is enabled. A missing record reads as not marked.
      if (marked != null && marked.enabled) {
        any = true;
        sb.append(JournalText.describeReviewedAt(JournalText.modeLabel(keys[i]), reviewTimeMillis(marked)));
      } else {
        sb.append(JournalText.describeNotMarked(JournalText.modeLabel(keys[i])));
      }
    }
    // This is also null when no mode was chosen, so the caller never gets a line made only of "not
    // marked" clauses.
    return any ? sb.toString() : null;
  }

  /** The review time: a replay record's end when it has one, otherwise its start. */
  public static long reviewTimeMillis(SnapshotMerger.Snapshot marked) {
    // A rangeEnd of 0 or less means there is no end, so the start is used.
    return EasternDates.REPLAY_KEY.equals(marked.url) && marked.rangeEnd > 0L
        ? marked.rangeEnd : marked.rangeStart;
  }
}

package com.calnera.bookmap.pipper.journal;

/**
 * Compares a bookmark of the current mode against a replay cutoff.
 */
public final class ReplayCheck {
    private ReplayCheck() {
    }

    public enum Outcome { NONE, BEFORE, AFTER, UNVERIFIED }

    public static final class Verdict {
        public final Outcome outcome;
        /** The cutoff for an AFTER verdict, otherwise 0. */
        public final long time;
        Verdict(Outcome outcome, long time) {
            this.outcome = outcome;
            this.time = time;
        }
    }

    public static Verdict check(SnapshotMerger.Bookmark bookmark, String currentMode, long legalReplayCutoff) {
        // A missing bookmark, or one from another mode, gives NONE. The current mode is normalized
        // before the compare.
        if (bookmark == null || !bookmark.mode.equals(EasternDates.normalizeModeKey(currentMode))) {
            return new Verdict(Outcome.NONE, 0L);
        }
        long start = effectiveTime(bookmark);
        // A bookmark made with the trade log off, or with no positive time, cannot be checked
        // against the cutoff.
        if (start <= 0L || !bookmark.tradeLogOn) return new Verdict(Outcome.UNVERIFIED, 0L);
        // A cutoff of 0 or less means none is set, so BEFORE. A start exactly at the cutoff counts
        // as AFTER.
        return legalReplayCutoff > 0L && start >= legalReplayCutoff
                ? new Verdict(Outcome.AFTER, legalReplayCutoff)
                : new Verdict(Outcome.BEFORE, 0L);
    }

    /** The data-clock time for "replay" rows, otherwise the wall-clock time. */
    public static long effectiveTime(SnapshotMerger.Bookmark bookmark) {
        return "replay".equals(bookmark.mode) ? bookmark.dataMillis : bookmark.wallMillis;
    }
}

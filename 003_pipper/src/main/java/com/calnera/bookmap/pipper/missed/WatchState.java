/*
 * Holds one price watch on a missed trade as an immutable value: status, mode, clamped millisecond
 * times, up to sixteen level times and an estimate. The constructor normalizes every input, so
 * each instance has a non-null status, one of the two mode constants and a finite or NaN estimate.
 * A change of state builds a new instance, and key and fingerprint give two ways to compare
 * watches.
 */
package com.calnera.bookmap.pipper.missed;

import java.util.Arrays;

public final class WatchState {

    public enum WatchStatus {
        WATCHING("watching"),
        COMPLETE("complete"),
        DAY_END("day-end"),
        LATE("late"),
        PIPPER_CLOSED("pipper-closed"),
        INSTRUMENT_CLOSED("instrument-closed"),
        CONNECTION_LOST("connection-lost"),
        REPLAY_MOVED_BACK("replay-moved-back"),
        CAPACITY("capacity");

        public final String label;
        WatchStatus(String label) { this.label = label; }

        /**
         * Exact, case-sensitive match on the label; null or an unmatched label gives null rather
         * than an exception.
         */
        public static WatchStatus fromLabel(String label) {
            if (label == null) return null;
            for (WatchStatus s : values()) {
                if (s.label.equals(label)) return s;
            }
            return null;
        }
    }

    public final WatchStatus status;
    public final String mode;
    public final long startTime;
    public final long endTime;
    public final long stopHitTime;
    public final long rnHitTime;
    private final long[] levels;
    public final double estimate;
    public final long capturedAt;
    /** Stable identity of the watch: its status and start time. */
    public final String key;

    public WatchState(WatchStatus status, String mode, long startTime, long endTime,
                      long stopHitTime, long rnHitTime, long[] levels, double estimate,
                      long capturedAt) {
        // A null status becomes PIPPER_CLOSED, and any mode other than the replay label, null
        // included, becomes live.
        this.status = status == null ? WatchStatus.PIPPER_CLOSED : status;
        this.mode = REPLAY_MODE.equals(mode) ? REPLAY_MODE : LIVE_MODE;
        this.startTime = TimestampClamp.clampMillis(startTime);
        this.endTime = TimestampClamp.clampMillis(endTime);
        this.stopHitTime = TimestampClamp.clampMillis(stopHitTime);
        this.rnHitTime = TimestampClamp.clampMillis(rnHitTime);
        // Only the first sixteen levels are kept, in a fresh array, so later changes to the
        // caller's array have no effect; null gives an empty array.
        long[] source = levels == null ? new long[0]
            : Arrays.copyOf(levels, Math.min(16, levels.length));
        for (int i = 0; i < source.length; i++) source[i] = TimestampClamp.clampMillis(source[i]);
        this.levels = source;
        // Infinities are stored as NaN, so NaN is the only no-value estimate.
        this.estimate = Double.isFinite(estimate) ? estimate : Double.NaN;
        this.capturedAt = TimestampClamp.clampMillis(capturedAt);
        this.key = this.status.label + "@" + this.startTime;
    }

    /** Hash of the watch's values, as hex; equal watches give equal fingerprints. */
    public String fingerprint() {
        // Status and startTime are left out, as the key carries them; levels count by content
        // through Arrays.hashCode.
        return Integer.toHexString(Arrays.hashCode(new Object[] {mode, endTime, stopHitTime, rnHitTime,
                Arrays.hashCode(levels), estimate, capturedAt}));
    }

    public static WatchState create(WatchStatus status, String mode, long startTime,
                                    long capturedAt) {
        return new WatchState(status, mode, startTime, 0L, 0L, 0L, null,
            Double.NaN, capturedAt);
    }

    public long[] getLevels() { return levels.clone(); }
    public int levelCount() { return levels.length; }
    /**
     * An out-of-range index answers 0 instead of throwing.
     */
    public long levelAt(int i) { return i < 0 || i >= levels.length ? 0L : levels[i]; }

    /**
     * A non-watching state is returned unchanged; a watching one is copied as PIPPER_CLOSED with
     * every other value kept, which also changes its key.
     */
    public WatchState closeIfWatching() {
        return status != WatchStatus.WATCHING
            ? this
            : new WatchState(WatchStatus.PIPPER_CLOSED, mode, startTime, endTime,
                stopHitTime, rnHitTime, levels, estimate, capturedAt);
    }

    public static final String LIVE_MODE = "live";
    public static final String REPLAY_MODE = "replay";
}

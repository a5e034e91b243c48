package com.calnera.bookmap.pipper.practicerecording;

/**
 * Sim/Replay recording policy and the account-wide pause.
 *
 * Live trades are always recorded. A Sim/Replay trade is skipped when the account-wide "Pause
 * Sim/Replay logging" flag is on, when practice logging is off, or when a Replay trade starts with
 * Replay logging off.
 *
 * The pause flag is held in memory only, so it resets when Pipper starts again.
 */
public final class PracticeRecordingState {

    /** Why a practice trade is (not) being recorded. RECORDED means it logs normally. */
    public enum SkipReason { RECORDED, PAUSED, PRACTICE_OFF, REPLAY_OFF }

    /** A recording decision and, for a skip, why it was skipped. */
    public static final class RecordingStatus {
        public final SkipReason reason;
        private RecordingStatus(SkipReason reason) { this.reason = reason; }
    }

    // Shared, immutable status objects (the reason is fully determined by the flags checked below).
    private static final RecordingStatus RECORDED = new RecordingStatus(SkipReason.RECORDED);
    private static final RecordingStatus PAUSED = new RecordingStatus(SkipReason.PAUSED);
    private static final RecordingStatus PRACTICE_OFF = new RecordingStatus(SkipReason.PRACTICE_OFF);
    private static final RecordingStatus REPLAY_OFF = new RecordingStatus(SkipReason.REPLAY_OFF);

    /** Account-wide pause flag, in memory only. */
    private volatile boolean paused;

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * The recording decision for a trade. Anything but a gated practice trade is recorded. A gated
     * practice trade (Sim or Replay) takes the first matching condition in priority order: the
     * account-wide pause, then the practice logging setting, then the Replay-only setting.
     *
     * @param isPractice whether the trade started in Sim or Replay
     * @param practiceGate whether the practice gate applies to this trade
     * @param replay whether the trade started in Replay
     */
    public RecordingStatus stateFor(boolean isPractice, boolean practiceGate, boolean replay,
                                    boolean simLoggingEnabled, boolean replayLoggingEnabled) {
        // Live trades and trades outside the practice gate return here before the pause is read,
        // so the pause never stops them being recorded.
        if (!isPractice || !practiceGate) {
            return RECORDED;
        }
        // The order of these checks sets the priority. A paused Replay trade reports PAUSED even
        // when Replay logging is also off.
        if (paused) {
            return PAUSED;
        }
        if (!simLoggingEnabled) {
            return PRACTICE_OFF;
        }
        // The Replay setting counts only when practice logging is on. With both off, PRACTICE_OFF
        // is reported.
        if (replay && !replayLoggingEnabled) {
            return REPLAY_OFF;
        }
        return RECORDED;
    }

    /**
     * Whether a trade from the given source ("sim", "replay" or anything else for Live) is recorded.
     */
    public boolean isRecordingFor(String source, boolean simLoggingEnabled, boolean replayLoggingEnabled) {
        // The match is exact and case-sensitive. Null, "Sim" or any other text counts as Live, and
        // Live is always recorded.
        boolean practice = "sim".equals(source) || "replay".equals(source);
        return isRecorded(stateFor(practice, practice, "replay".equals(source), simLoggingEnabled,
                replayLoggingEnabled));
    }

    /**
     * Null and RECORDED are treated the same, so callers may pass a status that was never set.
     */
    public static boolean isRecorded(RecordingStatus status) {
        // A missing status reads as recorded.
        return status == null || status.reason == SkipReason.RECORDED;
    }

    /**
     * The user-facing reason a trade was skipped, or {@code null} when it is being recorded.
     */
    public static String skipNotice(RecordingStatus status) {
        if (isRecorded(status)) {
            return null;
        }
        // The status is non-null here because isRecorded returns true for null. RECORDED also
        // returned early, so the default branch is not reached.
        switch (status.reason) {
            case PAUSED:
                return "This practice trade started while logging was paused and will not be saved.";
            case PRACTICE_OFF:
                return "This practice trade started with practice saving off and will not be saved.";
            case REPLAY_OFF:
                return "This Replay trade started with Replay saving off and will not be saved.";
            default:
                return null;
        }
    }

    /** Notice shown while practice logging is paused or turned off; empty when it is on. */
    public String pausedNotice(boolean simLoggingEnabled, boolean replayLoggingEnabled) {
        if (paused) {
            return "Sim/Replay logging paused \u00b7 Live logging stays on";
        }
        // The pause is checked before the settings, so while paused the pause notice hides any
        // settings notice.
        if (!simLoggingEnabled) {
            return "Sim/Replay logging off in Settings \u00b7 Live logging stays on";
        }
        // This notice shows whenever Replay logging is off, even with no Replay trade open. The
        // result is "" only when unpaused and both settings are on.
        if (!replayLoggingEnabled) {
            return "Replay logging off in Settings \u00b7 Live logging stays on";
        }
        return "";
    }
}

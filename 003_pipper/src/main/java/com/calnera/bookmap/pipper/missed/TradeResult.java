package com.calnera.bookmap.pipper.missed;

/**
 * The user's manual outcome for a trade they entered. A value outside the limit or not
 * finite is stored as NaN.
 */
public final class TradeResult {
    /** Largest absolute value kept. */
    public static final double MAX_ABS_VALUE = 10_000_000;

    public enum Outcome {
        WINNER("winner"),
        LOSER("loser"),
        UNKNOWN("unknown");

        public final String label;

        Outcome(String label) {
            this.label = label;
        }

        /**
         * An unmatched or null label returns null, not UNKNOWN.
         */
        public static Outcome fromLabel(String label) {
            for (Outcome outcome : values()) {
                if (outcome.label.equals(label)) {
                    return outcome;
                }
            }
            return null;
        }
    }

    public final Outcome outcome;
    public final double value;
    public final long time;

    public TradeResult(Outcome outcome, double value, long time) {
        // A null outcome is stored as UNKNOWN, so outcome is never null.
        this.outcome = outcome == null ? Outcome.UNKNOWN : outcome;
        // The limit is inclusive: 10,000,000 is kept and 10,000,001 becomes NaN.
        this.value = Double.isFinite(value) && Math.abs(value) <= MAX_ABS_VALUE ? value : Double.NaN;
        this.time = TimestampClamp.clampMillis(time);
    }
}

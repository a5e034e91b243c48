package com.calnera.bookmap.pipper.speech;

/**
 * Detects a false -> true edge of a boolean state.
 */
public final class EdgeDetector {

    private EdgeDetector() {
    }

    /** True only at the transition false -> true. */
    public static boolean isRising(boolean now, boolean previous) {
        // Example: (true, false) gives true, (true, true) gives false, so a state that stays true
        // is reported once.
        return now && !previous;
    }
}

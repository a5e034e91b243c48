package com.calnera.bookmap.pipper.markup2;

/**
 * Pure opacity-percent/alpha conversion for the markup fill/dot opacity controls; no UI, plugin, or chart state.
 */
public final class Opacity {

    /** Lowest operator-selectable opacity percent. */
    public static final int MIN_PERCENT = 0;

    /** Highest operator-selectable opacity percent. */
    public static final int MAX_PERCENT = 100;

    private Opacity() {
    }

    /** Converts an operator percent to a 0-255 alpha byte, clamped to that range. */
    public static int toAlpha(int percent) {
        // Example: 50 gives 127.5, which rounds to 128. Out-of-range percents clamp, so 150 gives
        // 255.
        return Math.max(0, Math.min(255, Math.round(percent / 100f * 255f)));
    }

    /** Converts a 0-255 alpha byte back to a 0-100 percent. */
    public static int toPercent(int alpha) {
        int clamped = Math.max(0, Math.min(255, alpha));
        // Example: alpha 128 gives 50.2, which rounds to 50, so whole percents survive a round
        // trip through toAlpha.
        return Math.max(0, Math.min(100, Math.round(clamped / 255f * 100f)));
    }
}

/*
 * Converts integer slider levels to and from minutes in 15-minute steps, and to and from point
 * values. Minutes use -1 for off and points use NaN for off, and both can be formatted as labels.
 */
package com.calnera.bookmap.pipper.whatif;

import java.util.Locale;

public final class ScaleCodec {
    public static final int MAX_LEVEL     = 95;
    public static final int NONE_LEVEL    = MAX_LEVEL + 1; // "None" sentinel
    public static final int MAX_RAW = 160;

    private ScaleCodec() {}
    /**
     * Level 0 means off and returns -1; other levels are clamped to 95, so level 4 gives 60
     * minutes.
     */
    public static int levelToMinutes(int level) {
        int clamped = Math.max(0, Math.min(MAX_LEVEL, level));
        return clamped == 0 ? -1 : clamped * 15;
    }
    public static int minutesToLevel(int minutes) {
        return minutes == -1 || minutes <= 0
                ? 0 : Math.min(MAX_LEVEL, minutes / 15);
    }
    /**
     * Here level 0 means 0 minutes, and NONE_LEVEL returns -1.
     */
    public static int levelToMinutesOrNone(int level) {
        int clamped = Math.max(0, Math.min(NONE_LEVEL, level));
        return clamped == NONE_LEVEL ? -1 : clamped * 15;
    }
    /**
     * Minutes are truncated, so 59 gives level 3; -1 gives NONE_LEVEL and other negatives give 0.
     */
    public static int minutesToLevelOrNone(int minutes) {
        return minutes == -1
                ? NONE_LEVEL : Math.max(0, Math.min(MAX_LEVEL, minutes / 15));
    }
    public static String formatTime(int minutes, String offLabel) {
        if (minutes == -1) {
            return offLabel;
        }
        return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
    }

    /** Point value of a raw level: quarter points up to level 80, whole points above.
     *  Returns NaN for level 0. */
    public static double levelToPoints(int rawLevel) {
        int clamped = Math.max(0, Math.min(MAX_RAW, rawLevel));
        if (clamped == 0) {
            return Double.NaN;
        }
        return clamped <= 80 ? clamped * 0.25 : 20.0 + (clamped - 80);
    }

    /**
     * Inverse of levelToPoints, rounding to the nearest step: 0.1 gives 1 rather than 0, and 25.4
     * gives 80 + 5 = 85.
     */
    public static int pointsToLevel(double points) {
        if (!Double.isFinite(points) || points <= 0) {
            return 0;
        }
        if (points <= 20.0) {
            return Math.max(1, (int) Math.round(points / 0.25));
        }
        return (int) Math.max(81, Math.min(MAX_RAW, 80 + Math.round(points - 20.0)));
    }

    public static String formatPoints(int rawLevel, String offLabel) {
        double points = levelToPoints(rawLevel);
        return Double.isNaN(points) ? offLabel : String.format(Locale.US, "%.2f pts", points);
    }
}

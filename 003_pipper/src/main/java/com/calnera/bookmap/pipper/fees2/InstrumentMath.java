/*
 * Static helpers that turn a disabled or non-finite value into NaN, and build an "x/y resolved"
 * label in which a zero or negative total always reads "0/0 resolved".
 */
package com.calnera.bookmap.pipper.fees2;

/** Small helpers for instrument values and labels. */
public final class InstrumentMath {
    private InstrumentMath() {
    }

    public static double valueIfEnabled(boolean enabled, double raw) {
        return enabled && Double.isFinite(raw) ? raw : Double.NaN;
    }

    public static boolean isFiniteValue(double value) {
        return Double.isFinite(value);
    }

    public static String resolvedLabel(int resolved, int total) {
        if (total <= 0) {
            return "0/0 resolved";
        }
        return resolved + "/" + total + " resolved";
    }
}

package com.calnera.bookmap.pipper.analytics.chart;

/**
 * The green/gold/red severity colors for metric values, judged against fixed
 * thresholds. Null for unknown, neutral, or unscaled values so the caller keeps
 * its neutral color.
 */
public final class MetricColors {

    private MetricColors() { }

    /** The unit that decides which fixed thresholds apply to a formatted value. */
    public enum MetricKind {
        /** No fixed severity scale exists. */
        PLAIN,
        /** Sign-only. */
        MONEY,
        /** Sign-only. */
        R,
        /** Percent unit: higher is better. */
        RATE,
        /** Percent unit: lower is better. */
        RATE_LOWER_BETTER,
        /** Higher is better. */
        PROFIT_FACTOR,
        /** Lower is better; no fixed severity scale. */
        LOWER_BETTER_PLAIN
    }

    /** Whether smaller values are the better ones for this kind. */
    public static boolean isLowerBetter(MetricKind kind) {
        return kind == MetricKind.RATE_LOWER_BETTER || kind == MetricKind.LOWER_BETTER_PLAIN;
    }

    /** The severity color of a live value, or null when the kind has no scale. */
    public static Theme.Accent toColor(MetricKind kind, double value) {
        if (!Double.isFinite(value) || kind == null) return null;
        switch (kind) {
            case MONEY:
            case R:
                // Exactly zero is neutral and gives null, not a color.
                return value > 0 ? Theme.Accent.GREEN : value < 0 ? Theme.Accent.RED : null;
            case RATE: {
                double p = value * 100.0;
                // RATE expects a fraction. Example: 0.55 is GREEN and 0.449 is RED. Both
                // thresholds are inclusive.
                return p >= 55 ? Theme.Accent.GREEN : p >= 45 ? Theme.Accent.GOLD : Theme.Accent.RED;
            }
            case RATE_LOWER_BETTER: {
                double p = value * 100.0;
                // Example: 0.25 is 25%, which is GOLD, and 0.41 is RED.
                return p <= 20 ? Theme.Accent.GREEN : p <= 40 ? Theme.Accent.GOLD : Theme.Accent.RED;
            }
            case PROFIT_FACTOR:
                // Inclusive thresholds: 1.5 is GREEN and 1.0 is GOLD.
                return value >= 1.5 ? Theme.Accent.GREEN
                        : value >= 1.0 ? Theme.Accent.GOLD : Theme.Accent.RED;
            case PLAIN:
            // LOWER_BETTER_PLAIN also lands here, so it never gets a color.
            default:
                return null;
        }
    }

    /** Sign polarity: the better sign is green, the other red. */
    public static Theme.Accent signColor(MetricKind kind, double value) {
        // Zero and non-finite values give null. A null kind is not lower-better, so a positive
        // value is green.
        if (!Double.isFinite(value) || value == 0) return null;
        boolean good = isLowerBetter(kind) ? value < 0 : value > 0;
        return good ? Theme.Accent.GREEN : Theme.Accent.RED;
    }
}

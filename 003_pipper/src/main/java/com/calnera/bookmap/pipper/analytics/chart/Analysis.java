package com.calnera.bookmap.pipper.analytics.chart;

/**
 * Selection types that the Stats panel publishes to its filter listeners.
 */
public final class Analysis {
    private Analysis() {
    }

    /** A selected chart point: its index and the target it marks. */
    public record Context(int index, Target target) {
    }

    /** The value of the selected point and its kind. */
    public record Target(double price, int kind) {
    }
}

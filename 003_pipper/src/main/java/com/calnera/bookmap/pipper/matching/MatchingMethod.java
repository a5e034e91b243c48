/*
 * Lists the fill matching methods, each with a display label that toString returns, so list
 * widgets show the label.
 */
package com.calnera.bookmap.pipper.matching;

public enum MatchingMethod {
    AVERAGE("Average price"), FIFO("FIFO (oldest entry first)");

    public final String label;

    MatchingMethod(String label) { this.label = label; }

    @Override
    public String toString() { return label; }

    public static MatchingMethod fromName(String value) {
        // Matches the constant names exactly and case-sensitively, which is the form name()
        // produces; any other value, including null, returns null.
        return "FIFO".equals(value) ? FIFO : "AVERAGE".equals(value) ? AVERAGE : null;
    }
}

/*
 * Lists the ways an execution fee can be charged. Each constant carries a readable description,
 * and toString returns that description so a constant displays as its text.
 */
package com.calnera.bookmap.pipper.fees;

/** Basis on which an execution fee is charged. */
public enum FeeBasis {
    NONE("No execution fee"),
    ROUND_TRIP_PER_CONTRACT("Round trip per contract"),
    PER_SIDE_PER_CONTRACT("Per contract, each side"),
    PER_EXECUTED_SHARE("Per executed share, each side"),
    FLAT_PER_TRADE("Flat per completed trade");

    private final String description;

    FeeBasis(String description) { this.description = description; }

    public String getDescription() { return description; }

    @Override
    public String toString() { return description; }
}

package com.calnera.bookmap.pipper.calendar;

/**
 * Immutable per-instrument position record.
 */
public final class TradePosition {

    /** Display label; never null. */
    public final String label;

    public final int quantity;

    public final int filled;
    public final int entryCount;
    public final int exitCount;

    /** Position price; may be NaN. */
    public final double price;

    /** Part of quantity with a known price, clamped to [0, quantity]. */
    public final int matchedQuantity;
    public final int lastIndex;
    public final int remaining;


    /** Counts all of quantity as matched when price is finite. */
    public TradePosition(String label, int quantity, int filled, int entryCount,
            int exitCount, double price, int lastIndex, int remaining) {
        // A NaN or infinite price makes the matched quantity 0.
        this(label, quantity, filled, entryCount, exitCount, price,
            Double.isFinite(price) ? quantity : 0, lastIndex, remaining);
    }

    public TradePosition(String label, int quantity, int filled, int entryCount,
            int exitCount, double price, int matchedQuantity, int lastIndex, int remaining) {
        // Null becomes "", so the label is never null.
        this.label = label == null ? "" : label;
        this.quantity = quantity;
        this.filled = filled;
        this.entryCount = entryCount;
        this.exitCount = exitCount;
        this.price = price;
        // e.g. quantity 5 with matched 7 gives 5, matched -1 gives 0; a negative quantity always
        // gives 0.
        this.matchedQuantity = Math.max(0, Math.min(quantity, matchedQuantity));
        this.lastIndex = lastIndex;
        this.remaining = remaining;
    }
}

/*
 * Stores one fee change for the audit trail: the fee before goes in price and the fee after in
 * volume. The timestamp is clamped to zero or later. The label is trimmed, and it becomes null
 * when blank or longer than 256 characters.
 */
package com.calnera.bookmap.pipper.fees;

/** Persisted fee audit marker. valueBefore/valueAfter are fee amounts. */
public final class Marker {
    private final double price;
    private final double volume;
    private final long timestamp;
    private final String label;

    public Marker(double valueBefore, double valueAfter, long timestamp, String label) {
        this.price = valueBefore;
        this.volume = valueAfter;
        this.timestamp = Math.max(0L, timestamp);
        String clean = label == null ? null : label.trim();
        this.label = clean == null || clean.isEmpty() || clean.length() > 256 ? null : clean;
    }

    public double getPrice() { return price; }
    public double getVolume() { return volume; }
    public long getTimestamp() { return timestamp; }
    public String getLabel() { return label; }
}

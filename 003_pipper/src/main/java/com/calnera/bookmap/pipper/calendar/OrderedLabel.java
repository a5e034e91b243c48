package com.calnera.bookmap.pipper.calendar;

/**
 * An item with a sequence number and a display label: it sorts by the sequence number and shows
 * the label via {@link #toString()}.
 */
public final class OrderedLabel implements Comparable {

    /** The sequence number of the item. */
    public final long sequence;

    /** The display text. */
    private final String label;

    /**
     * @param sequence sequence number (lower sorts earlier)
     * @param label    the display text (null treated as "")
     */
    public OrderedLabel(long sequence, String label) {
        this.sequence = sequence;
        // A null label shows as empty text.
        this.label = label == null ? "" : label;
    }

    /**
     * Compares the sequence numbers of this and another label.
     *
     * @param rhs the rhs to compare
     * @return the resulting value
     */
    public int compareSequence(OrderedLabel rhs) {
        // Long.compare gives the order without the overflow a subtraction could produce.
        return Long.compare(sequence, rhs.sequence);
    }

    /**
     * The display label.
     */
    @Override
    public String toString() {
        return label;
    }

    @Override
    public int compareTo(Object o) {
        // Comparable is raw, so comparing with anything but an OrderedLabel throws
        // ClassCastException.
        return compareSequence((OrderedLabel) o);
    }
}

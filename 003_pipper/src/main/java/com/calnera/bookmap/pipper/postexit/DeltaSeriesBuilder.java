/*
 * Records a step series of int values as pairs of elapsed millis and value, starting with a zero
 * point at the entry time and storing a new point only when the value changes. append grows two
 * parallel arrays by doubling up to MAX_SIZE and sets a flag instead of growing past it. build
 * passes those same arrays to a read-only DeltaSeries, which bounds-checks reads against the
 * filled size.
 */
package com.calnera.bookmap.pipper.postexit;

import java.util.Arrays;

public final class DeltaSeriesBuilder {
    public static final int MAX_SIZE = 1_000_000;
    public static final int INITIAL_CAPACITY = 4096;
    // deltas holds the elapsed millis since the previous point, values the value from that point on.
    private int[] deltas = new int[INITIAL_CAPACITY], values = new int[INITIAL_CAPACITY];
    private int size; private boolean overflowed; private long lastTime; private int lastValue;
    DeltaSeriesBuilder(long entryTime) { lastTime = entryTime; deltas[0] = 0; values[0] = 0; size = 1; lastValue = 0; }
    void append(int value, long timestamp) {
        if (value == lastValue) return;
        if (size == deltas.length) {
            if (size >= MAX_SIZE) { overflowed = true; return; }
            // Capacity doubles from 4096 through 524288, and the last step is cut to 1_000_000.
            // Once that is full, further changes are dropped and only the overflow flag is set.
            int n = Math.min(MAX_SIZE, size * 2); deltas = Arrays.copyOf(deltas, n); values = Arrays.copyOf(values, n);
        }
        // Negative gaps become 0, and gaps beyond Integer.MAX_VALUE millis are clamped so the int
        // cast cannot wrap.
        long elapsed = Math.max(0, timestamp - lastTime);
        deltas[size] = (int) Math.min(Integer.MAX_VALUE, elapsed); values[size] = value; size++; lastTime = timestamp; lastValue = value;
    }
    DeltaSeries build() { DeltaSeries s = new DeltaSeries(deltas, values, size, overflowed); deltas = null; values = null; return s; }
    public static final class DeltaSeries {
        private final int[] deltas, values; private final int size; private final boolean overflowed;
        DeltaSeries(int[] deltas, int[] values, int size, boolean overflowed) { this.deltas = deltas; this.values = values; this.size = size; this.overflowed = overflowed; }
        public int getSize() { return size; }
        public int getDelta(int index) { return deltas[checkIndex(index)]; }
        public int getValue(int index) { return values[checkIndex(index)]; }
        public boolean isOverflowed() { return overflowed; }
        /**
         * Counts array capacity, not filled size: after 4097 points each array holds 8192 ints,
         * giving 65536 bytes.
         */
        public long getMemoryBytes() { return 4L * (deltas.length + values.length); }
        private int checkIndex(int i) { if (i < 0 || i >= size) throw new IndexOutOfBoundsException(i + " of " + size); return i; }
    }
}

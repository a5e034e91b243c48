package com.calnera.bookmap.pipper.analytics.chart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

/**
 * Immutable chart data plus a segment tree over the point indices. X is the point's position
 * (or its index when unknown); Y holds the line value. Range maximum finds the plotted peak
 * and range minimum finds the lowest point.
 */
public final class ChartSeries {
    /** Value scale used to format a series' Y axis and tooltips. */
    public enum ValueFormat { NUMBER, DOLLARS, PERCENT, R, COUNT }

    private final String label;
    private final ValueFormat format;
    /** Extra reference values, copied at construction. */
    private final double[] values;
    private final List<SeriesPoint> points;

    private final int[] minTree;
    private final int[] maxTree;
    private final int[] countTree;
    private final int leafBase;

    private ChartSeries(List<SeriesPoint> points, int leafBase, int[] minTree, int[] maxTree, int[] countTree, String label, double[] values, ValueFormat format) {
        this.label = label;
        this.values = values.clone();
        this.format = format == null ? ValueFormat.NUMBER : format;
        this.points = Collections.unmodifiableList(points);
        this.leafBase = leafBase;
        this.minTree = minTree;
        this.maxTree = maxTree;
        this.countTree = countTree;
    }

    public static ChartSeries create(List<SeriesPoint> sourcePoints, BooleanSupplier cancelled) {
        return create(sourcePoints, cancelled, "");
    }

    public static ChartSeries create(List<SeriesPoint> sourcePoints, BooleanSupplier cancelled, String label) {
        return create(sourcePoints, cancelled, label, new double[0]);
    }

    public static ChartSeries create(List<SeriesPoint> sourcePoints, BooleanSupplier cancelled, String label, double[] values) {
        return create(sourcePoints, cancelled, label, values, ValueFormat.NUMBER);
    }

    /** Builds a series whose Y axis and tooltips are rendered in the given {@code format}. */
    public static ChartSeries create(List<SeriesPoint> sourcePoints, BooleanSupplier cancelled, String label, double[] values, ValueFormat format) {
        // The points are copied, so later changes to the caller's list don't reach the tree.
        List<SeriesPoint> points = new ArrayList<>(sourcePoints);
        // Leaves are padded to a power of two. For example, 5 points give 8 leaves and arrays of
        // 16, with the root at 1 and leaves at 8..15. Padding leaves hold -1 and count 0. An empty
        // list gives one leaf, so getMin and getMax return NaN.
        int leaves = 1;
        while (leaves < points.size()) {
            leaves *= 2;
        }
        int[] minTree = new int[leaves * 2];
        int[] maxTree = new int[leaves * 2];
        int[] countTree = new int[leaves * 2];
        Arrays.fill(minTree, -1);
        Arrays.fill(maxTree, -1);
        for (int i = 0; i < points.size(); i++) {
            checkCancelled(cancelled);
            SeriesPoint point = points.get(i);
            if (Double.isFinite(point.getY())) {
                maxTree[leaves + i] = i;
                minTree[leaves + i] = i;
            }
            // Counts the points that are not both finite and closed. query reports hasSpan when
            // any such point is in range.
            countTree[leaves + i] = Double.isFinite(point.getY()) && point.isClosed() ? 0 : 1;
        }
        // Built from the bottom up, so both children are final before their parent.
        for (int node = leaves - 1; node > 0; node--) {
            checkCancelled(cancelled);
            minTree[node] = pickIndex(points, minTree[node * 2], minTree[node * 2 + 1], true);
            maxTree[node] = pickIndex(points, maxTree[node * 2], maxTree[node * 2 + 1], false);
            countTree[node] = countTree[node * 2] + countTree[node * 2 + 1];
        }
        return new ChartSeries(points, leaves, minTree, maxTree, countTree, label, values, format);
    }

    /** The series' display name (may be blank). */
    public String getName() {
        return label;
    }

    /** The value scale used to format the Y axis and tooltips. */
    public ValueFormat getFormat() {
        return format;
    }

    /** Label-format {@code value} per this series' {@link #getFormat()}. */
    public String format(double value) {
        return format(format, value);
    }

    /** Label-format {@code value} per the given format, {@code NUMBER} when null. */
    public static String format(ValueFormat format, double value) {
        switch (format == null ? ValueFormat.NUMBER : format) {
            case DOLLARS: return ReportFormat.formatMoney(value);
            case PERCENT: return ReportFormat.formatPlainPercent(value);
            case R: return ReportFormat.formatR(value);
            // For example, 12345 becomes "12,345". Non-finite values show a dash.
            case COUNT: return Double.isFinite(value) ? String.format(Locale.US, "%,.0f", value) : "—";
            case NUMBER: default: return ReportFormat.formatNumber(value);
        }
    }

    public int getValueCount() {
        return values.length;
    }

    public double getValue(int index) {
        return values[index];
    }

    public List<SeriesPoint> getPoints() {
        return points;
    }
    /**
     * Finite minimum across the whole series. The segment tree records finite-Y points only,
     * so NaN points never become the axis minimum. Returns {@link Double#NaN} when the series
     * has no finite point.
     */
    public double getMin() {
        return minTree[1] < 0 ? Double.NaN : points.get(minTree[1]).getY();
    }

    /** Finite maximum across the whole series; {@link Double#NaN} when none. */
    public double getMax() {
        return maxTree[1] < 0 ? Double.NaN : points.get(maxTree[1]).getY();
    }

    public double getX(int index) {
        double collectedTime = points.get(index).getX();
        // A NaN X falls back to the ordinal index. lowerBound assumes the resulting X values never
        // decrease.
        return Double.isFinite(collectedTime) ? collectedTime : index;
    }

    /**
     * Returns the first index whose X is at least collectedTime, or size when there is none. The
     * unsigned shift keeps the midpoint from overflowing.
     */
    public int lowerBound(double collectedTime) {
        int low = 0;
        int high = points.size();
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (getX(middle) < collectedTime) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        return low;
    }

    public int floorIndex(double collectedTime) {
        // nextUp turns "at least" into "greater than". This gives the last index with X at or
        // below collectedTime, or -1 when there is none.
        return lowerBound(Math.nextUp(collectedTime)) - 1;
    }

    /** Queries an inclusive index range without copying retained points. */
    public IndexRange query(int firstInclusive, int lastInclusive) {
        // Out-of-range ends are clamped. An empty or inverted range returns -1 indices and no
        // span.
        int left = Math.max(0, firstInclusive) + leafBase;
        int right = Math.min(points.size() - 1, lastInclusive) + leafBase;
        int minimum = -1;
        int maximum = -1;
        int closed = 0;
        while (left <= right) {
            // An odd left node is a right child, so it is taken whole and the bound steps inward.
            // The same applies to an even right node.
            if ((left & 1) == 1) {
                minimum = pickIndex(points, minimum, minTree[left], true);
                maximum = pickIndex(points, maximum, maxTree[left], false);
                closed += countTree[left++];
            }
            if ((right & 1) == 0) {
                minimum = pickIndex(points, minimum, minTree[right], true);
                maximum = pickIndex(points, maximum, maxTree[right], false);
                closed += countTree[right--];
            }
            left /= 2;
            right /= 2;
        }
        return new IndexRange(minimum, maximum, closed > 0);
    }

    private static int pickIndex(List<SeriesPoint> points, int left, int right, boolean minimum) {
        // -1 marks an empty side. For equal Y, a minimum pick takes the right argument and a
        // maximum pick the left.
        if (left < 0) {
            return right;
        }
        if (right < 0) {
            return left;
        }
        return (points.get(left).getY() < points.get(right).getY()) == minimum ? left : right;
    }

    private static void checkCancelled(BooleanSupplier cancelled) {
        if (cancelled != null && cancelled.getAsBoolean()) {
            // Checked on every build step, so a superseded build stops early instead of finishing.
            throw new CancellationException("Chart line superseded");
        }
    }

    /** One chart coordinate. {@link Double#NaN} Y marks a gap. */
    public static final class SeriesPoint {
        private final double y;
        /** X position, or NaN when only the ordinal index is known. */
        private final double x;
        /** Whether the point counts as closed. */
        private final boolean closed;
        private final String label;

        public SeriesPoint(double y, boolean closed, String label) {
            this(Double.NaN, y, closed, label);
        }

        public SeriesPoint(double collectedTime, double y, boolean closed, String label) {
            this.x = collectedTime;
            this.y = y;
            this.closed = closed;
            this.label = label;
        }

        public double getX() {
            return x;
        }

        public double getY() {
            return y;
        }

        public boolean isClosed() {
            return closed;
        }

        public String getLabel() {
            return label;
        }
    }

    /** Result of an inclusive index-range query. */
    public static final class IndexRange {
        private final int minIndex;
        private final int maxIndex;
        private final boolean hasSpan;

        private IndexRange(int minIndex, int maxIndex, boolean hasSpan) {
            this.minIndex = minIndex;
            this.maxIndex = maxIndex;
            this.hasSpan = hasSpan;
        }

        /** Lowest-Y point, or -1 when the range has no finite point. */
        public int getMinIndex() {
            return minIndex;
        }

        /** Highest-Y point, or -1 when the range has no finite point. */
        public int getMaxIndex() {
            return maxIndex;
        }

        public boolean hasSpan() {
            return hasSpan;
        }
    }
}

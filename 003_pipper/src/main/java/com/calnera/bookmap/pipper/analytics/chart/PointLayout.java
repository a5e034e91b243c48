package com.calnera.bookmap.pipper.analytics.chart;

import java.util.Arrays;

/**
 * Screen points for the cumulative line of a chart scope. The scope's days are
 * split into horizontal pixel columns; each column contributes its first,
 * lowest, highest and last daily indices in increasing order, without
 * duplicates.
 */
final class PointLayout {

    static final PointLayout EMPTY = new PointLayout(new int[0], new int[0], new int[0]);

    private final int[] indices;

    private final int[] xs;

    private final int[] ys;

    private PointLayout(int[] indices, int[] xs, int[] ys) {
        this.indices = indices;
        this.xs = xs;
        this.ys = ys;
    }

    /**
     * Number of candidate points retained for rendering and hit-testing.
     *
     * @return point count
     */
    int size() {
        return indices.length;
    }

    /**
     * Daily index represented by one candidate point.
     *
     * @param pointIndex candidate point index
     * @return source daily-series index
     */
    int indexAt(int pointIndex) {
        return indices[pointIndex];
    }

    /**
     * Horizontal pixel for one candidate point.
     *
     * @param pointIndex candidate point index
     * @return source x coordinate
     */
    int xAt(int pointIndex) {
        return xs[pointIndex];
    }

    /**
     * Vertical pixel for one candidate point.
     *
     * @param pointIndex candidate point index
     * @return source y coordinate
     */
    int yAt(int pointIndex) {
        return ys[pointIndex];
    }

    /**
     * Build the visible candidate-point layout for a chart scope.
     *
     * @param chartScope chart scope
     * @param barWidth number of horizontal pixel columns
     * @param chartHeight attached chart height
     * @param topMargin top plot margin
     * @return point layout, or {@link #EMPTY}
     */
    static PointLayout compute(ChartScope chartScope, int barWidth, int chartHeight, int topMargin) {
        if (chartScope == null || chartScope.getScopeRange().isInvalid() || barWidth <= 0) {
            return EMPTY;
        }
        PeriodRange.DateRange scopeRange = chartScope.getScopeRange();
        DailySeries dailySeries = chartScope.getFullChart().timeframe();
        long epochDayStart = scopeRange.getWindowStart().toEpochDay();
        long totalWindowDays = scopeRange.getWindowEnd().toEpochDay() - epochDayStart + 1;
        // Columns take disjoint day ranges and give at most four unique indices each, so the point
        // count never exceeds the day count or 4 × barWidth.
        int capacity = (int) Math.min(
                (long) scopeRange.getEndIndex() - scopeRange.getStartIndex() + 1,
                4L * barWidth);
        int[] pointIndices = new int[capacity];
        int[] pointXs = new int[capacity];
        int[] pointYs = new int[capacity];
        int[] candidates = new int[4];
        int written = 0;
        int start = scopeRange.getStartIndex();
        // These floors keep the division finite for an all-zero line and the amplitude at least
        // one pixel.
        double maxAmplitude = Math.max(1.0e-12, dailySeries.getMaxAbsCumulative());
        int amplitude = Math.max(1, chartHeight / 2 - topMargin);
        for (int column = 0; column < barWidth && start <= scopeRange.getEndIndex(); column++) {
            // The last column takes every remaining day, so rounding never leaves days unplaced.
            int end = column == barWidth - 1
                    ? scopeRange.getEndIndex() + 1
                    : lowerBound(dailySeries, start, scopeRange.getEndIndex() + 1,
                            epochDayStart, totalWindowDays, barWidth, column + 1);
            // A column holding no day leaves start unchanged and adds nothing.
            if (end > start) {
                candidates[0] = start;
                candidates[1] = chartScope.getScopeStats().minIndex(start, end - 1);
                candidates[2] = chartScope.getScopeStats().maxIndex(start, end - 1);
                candidates[3] = end - 1;
                // Sorting puts the four candidates in index order, so equal ones are adjacent and
                // the skip below drops the duplicates.
                Arrays.sort(candidates);
                for (int i = 0; i < candidates.length; i++) {
                    if (i > 0 && candidates[i] == candidates[i - 1]) {
                        continue;
                    }
                    int index = candidates[i];
                    pointIndices[written] = index;
                    // X is the day's centre mapped onto columns. With 30 window days and 10
                    // columns, an offset of 4 gives 4.5 × 10 / 30 = 1.5, rounded to 2.
                    pointXs[written] = (int) Math.round(
                            (dailySeries.dateAt(index).toEpochDay() - epochDayStart + 0.5)
                                    * barWidth / totalWindowDays);
                    // Zero sits at mid-height, and the largest absolute cumulative value lands
                    // amplitude pixels away. With height 200 and margin 10 that puts it at y 10 or
                    // 190.
                    pointYs[written] = chartHeight / 2
                            - (int) Math.round(
                            dailySeries.cumulativeAt(index) / maxAmplitude * amplitude);
                    written++;
                }
                start = end;
            }
        }
        return new PointLayout(Arrays.copyOf(pointIndices, written), Arrays.copyOf(pointXs, written),
                Arrays.copyOf(pointYs, written));
    }

    /**
     * Binary search one exact pixel-column boundary in a contiguous row range.
     *
     * @param dailySeries daily series
     * @param fromIndex inclusive lower daily index
     * @param toIndex exclusive upper daily index
     * @param epochDayStart first epoch day in the scope
     * @param totalWindowDays inclusive scope day count
     * @param barWidth number of horizontal pixel columns
     * @param boundary requested boundary column
     * @return first daily index outside the requested column
     */
    private static int lowerBound(DailySeries dailySeries, int fromIndex, int toIndex,
            long epochDayStart, long totalWindowDays, int barWidth, int boundary) {
        // This needs slot days in ascending order, and it returns toIndex when every day lies
        // before the boundary column. It uses the same centre formula as the x mapping, so the day
        // at 1.5 above belongs to column 1.
        int low = fromIndex;
        int high = toIndex;
        while (low < high) {
            int mid = (low + high) >>> 1;
            double column = (dailySeries.dateAt(mid).toEpochDay() - epochDayStart + 0.5)
                    * barWidth / totalWindowDays;
            if (column < boundary) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        return low;
    }
}

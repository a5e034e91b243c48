package com.calnera.bookmap.pipper.analytics.chart;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Daily series slots grouped into calendar buckets (single days, weeks
 * starting on Sunday, or calendar months), together with segment trees that
 * answer lowest/highest cumulative value queries over a range of daily indices.
 */
public final class BucketIndex {

    /** Bucket granularity, chosen relative to the active range. */
    public enum Granularity {
        DAY, WEEK, MONTH
    }

    /**
     * A run of consecutive daily slots that share one calendar bucket, with
     * the summed counts and values and the indices of the highest and lowest
     * daily values in it.
     */
    public static final class Bucket {
        private final int startIndex;
        private final int endIndex;
        private final LocalDate startDate;
        private final LocalDate endDate;
        private final double sum;
        private final double maxValue;
        private final double minValue;
        private final int maxIndex;
        private final int minIndex;
        private final int count;
        private final int extra;

        /**
         * Counts and extras add up over every slot, but the sum and the highest and lowest values
         * use finite values only. A bucket with no finite value gets NaN for all three and -1 for
         * both indices.
         */
        private Bucket(DailySeries series, int startIndex, int endIndex) {
            this.startIndex = startIndex;
            this.endIndex = endIndex;
            startDate = series.dateAt(startIndex);
            endDate = series.dateAt(endIndex);
            double bucketSum = 0.0d;
            int bucketCount = 0;
            int bucketExtra = 0;
            int bestMax = -1;
            int bestMin = -1;
            for (int i = startIndex; i <= endIndex; i++) {
                bucketCount += series.totalCountAt(i);
                bucketExtra += series.lastCountAt(i);
                if (Double.isFinite(series.valueAt(i))) {
                    bucketSum += series.valueAt(i);
                    // Because these use >= and <=, a tie moves to the later slot, so equal values
                    // report their last occurrence.
                    if (bestMax < 0 || series.valueAt(i) >= series.valueAt(bestMax)) {
                        bestMax = i;
                    }
                    if (bestMin < 0 || series.valueAt(i) <= series.valueAt(bestMin)) {
                        bestMin = i;
                    }
                }
            }
            count = bucketCount;
            extra = bucketExtra;
            maxIndex = bestMax;
            minIndex = bestMin;
            sum = bestMax < 0 ? Double.NaN : bucketSum;
            maxValue = bestMax < 0 ? Double.NaN : series.valueAt(bestMax);
            minValue = bestMin < 0 ? Double.NaN : series.valueAt(bestMin);
        }

        public int getStartIndex() { return startIndex; }
        public int getEndIndex() { return endIndex; }
        public LocalDate getStartDate() { return startDate; }
        public LocalDate getEndDate() { return endDate; }
        public double getSum() { return sum; }
        public int getCount() { return count; }
        public int getExtra() { return extra; }
        public int getMaxIndex() { return maxIndex; }
        public int getMinIndex() { return minIndex; }
        public double getMaxValue() { return maxValue; }
        public double getMinValue() { return minValue; }
    }

    private final Granularity granularity;
    private final List<Bucket> buckets;
    private final double maxAbsValue;
    private final DailySeries series;
    private final int startIndex;
    private final int size;
    /**
     * Segment trees over the daily indices of the range; each node holds the
     * daily index with the lowest (or highest) cumulative value below it.
     */
    private final int[] minTree;

    private final int[] maxTree;

    private BucketIndex(Granularity granularity, List<Bucket> buckets, DailySeries series,
            PeriodRange.DateRange range) {
        this.granularity = granularity;
        this.buckets = Collections.unmodifiableList(new ArrayList<>(buckets));
        // The scale starts at 0, so with no buckets or no finite figures it stays 0. Both bucket
        // sums and daily extremes feed it, so one scale fits either kind of bar.
        double absMax = 0.0d;
        for (Bucket bucket : buckets) {
            if (Double.isFinite(bucket.getSum())) {
                absMax = Math.max(absMax, Math.abs(bucket.getSum()));
            }
            if (Double.isFinite(bucket.getMaxValue())) {
                absMax = Math.max(absMax, Math.abs(bucket.getMaxValue()));
            }
            if (Double.isFinite(bucket.getMinValue())) {
                absMax = Math.max(absMax, Math.abs(bucket.getMinValue()));
            }
        }
        maxAbsValue = absMax;
        this.series = series;
        startIndex = range.getStartIndex();
        // An invalid range gives size 0 and zero-length trees, and every query then returns -1.
        size = range.isInvalid() ? 0 : range.getEndIndex() - startIndex + 1;
        minTree = new int[2 * size];
        maxTree = new int[2 * size];
        // Leaves sit at size + i and hold absolute daily indices, not offsets into the range. The
        // bottom-up tree works for any size, not only powers of two, because pickBetter gives the
        // same result whatever the order of its arguments. Node 0 is never used.
        for (int i = 0; i < size; i++) {
            minTree[size + i] = maxTree[size + i] = startIndex + i;
        }
        for (int i = size - 1; i > 0; i--) {
            minTree[i] = pickBetter(minTree[2 * i], minTree[2 * i + 1], true);
            maxTree[i] = pickBetter(maxTree[2 * i], maxTree[2 * i + 1], false);
        }
    }

    public Granularity getGranularity() {
        return granularity;
    }

    public List<Bucket> getBuckets() {
        return buckets;
    }

    public double getMaxAbsValue() {
        return maxAbsValue;
    }

    // ===== queries =====
    /**
     * @return daily-series index of the lowest cumulative value in the range, or {@code -1} when empty
     */
    public int minIndex(int fromIndex, int toIndex) {
        return queryBest(fromIndex, toIndex, minTree, true);
    }

    /**
     * @return daily-series index of the highest cumulative value in the range, or {@code -1} when empty
     */
    public int maxIndex(int fromIndex, int toIndex) {
        return queryBest(fromIndex, toIndex, maxTree, false);
    }

    private int queryBest(int fromIndex, int toIndex, int[] tree, boolean isMin) {
        if (size == 0 || fromIndex > toIndex) {
            return -1;
        }
        // The query is clamped to the indexed range: with start 10 and size 5, a query for 3..12
        // scans 10..12.
        int lo = Math.max(fromIndex, startIndex);
        int hi = Math.min(toIndex, startIndex + size - 1);
        if (lo > hi) {
            return -1;
        }
        // This is a half-open leaf interval [l, r). An odd l or r marks a border node, which is
        // taken on its own before both ends move up a level.
        int l = (lo - startIndex) + size;
        int r = (hi - startIndex) + size + 1;
        int best = -1;
        while (l < r) {
            if ((l & 1) != 0) {
                best = pickBetter(best, tree[l++], isMin);
            }
            if ((r & 1) != 0) {
                best = pickBetter(best, tree[--r], isMin);
            }
            l /= 2;
            r /= 2;
        }
        return best;
    }

    /**
     * Compares cumulative values; a negative index loses, and ties keep the
     * lower daily index.
     *
     * @return the better of two daily indices for the requested extremum
     */
    private int pickBetter(int leftIndex, int rightIndex, boolean isMin) {
        // -1 stands for "nothing picked yet", so a query can start from it and any real index
        // wins.
        if (leftIndex < 0) {
            return rightIndex;
        }
        if (rightIndex < 0) {
            return leftIndex;
        }
        double a = series.cumulativeAt(leftIndex);
        double b = series.cumulativeAt(rightIndex);
        // Ties go to the lower index, which keeps the tree result independent of the order nodes
        // are combined in.
        if (a == b) {
            return Math.min(leftIndex, rightIndex);
        }
        return (isMin ? a < b : a > b) ? leftIndex : rightIndex;
    }

    /**
     * Uses days for the M1 and M3 periods, months for the full period when the
     * data spans more than three months, and weeks otherwise.
     *
     * @return a bucket index over {@code range}, grouping {@code series} by calendar granularity
     */
    public static BucketIndex build(DailySeries series, PeriodRange.PeriodFilter rangeType, PeriodRange.DateRange range) {
        PeriodRange.Period type = rangeType == null ? PeriodRange.Period.ALL : rangeType.getPeriod();
        Granularity granularity;
        // A null rangeType counts as ALL. isAfter is strict, so data spanning exactly three months
        // stays weekly.
        if (type == PeriodRange.Period.M1 || type == PeriodRange.Period.M3) {
            granularity = Granularity.DAY;
        } else if (type == PeriodRange.Period.ALL
                && range.getDataStart() != null
                && range.getDataEnd().isAfter(range.getDataStart().plusMonths(3))) {
            granularity = Granularity.MONTH;
        } else {
            granularity = Granularity.WEEK;
        }
        List<Bucket> buckets = new ArrayList<>();
        // Daily slots are in date order, so neighbouring slots with the same aligned key form one
        // bucket, and buckets come out contiguous and ordered. An invalid range yields no buckets.
        if (!range.isInvalid()) {
            int bucketStart = range.getStartIndex();
            LocalDate bucketKey = alignToBucket(series.dateAt(bucketStart), granularity);
            for (int i = bucketStart + 1; i <= range.getEndIndex(); i++) {
                LocalDate key = alignToBucket(series.dateAt(i), granularity);
                if (!bucketKey.equals(key)) {
                    buckets.add(new Bucket(series, bucketStart, i - 1));
                    bucketStart = i;
                    bucketKey = key;
                }
            }
            buckets.add(new Bucket(series, bucketStart, range.getEndIndex()));
        }
        return new BucketIndex(granularity, buckets, series, range);
    }

    /**
     * Weeks start on Sunday; months on their first day.
     *
     * @return the first day of {@code date}'s calendar bucket at {@code granularity}
     */
    private static LocalDate alignToBucket(LocalDate date, Granularity granularity) {
        if (granularity == Granularity.MONTH) {
            return date.withDayOfMonth(1);
        }
        if (granularity == Granularity.WEEK) {
            // getValue runs from Monday 1 to Sunday 7, and modulo 7 turns Sunday into 0 so a
            // Sunday keeps itself. A Wednesday (3), for example, goes back three days to the
            // Sunday before.
            return date.minusDays(date.getDayOfWeek().getValue() % 7);
        }
        return date;
    }
}

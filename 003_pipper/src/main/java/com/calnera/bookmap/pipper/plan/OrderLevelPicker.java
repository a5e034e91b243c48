package com.calnera.bookmap.pipper.plan;

/**
 * Pure nearest-level picker for right-clicks on order-level lines, plus the small
 * closest-point search and bucket-tolerance match that share its geometry. No Swing,
 * no Bookmap dependency: every chart value the calls need is passed in as a plain number.
 */
public final class OrderLevelPicker {

    private OrderLevelPicker() {}

    /** Snap radius of {@link #nearestLevel}, in ticks. */
    public static final int SNAP_WIDTH = 24;

    public static final int RUNG_STEP = 2;

    public static final int SPAN_LIMIT = 18;

    public static final int ORDER_ID_BASE = 1001;

    /** Which order-level line a right-click landed on. */
    public enum LevelKind { ENTRY, STOP, TARGET, RUNG }

    /** The line a right-click snapped onto: its {@link LevelKind}, and the rung index for {@link LevelKind#RUNG}. */
    public static final class LevelHit {
        public final LevelKind kind;

        /** Rung index for {@link LevelKind#RUNG} hits, -1 otherwise. */
        public final int index;

        LevelHit(LevelKind kind, int index) {
            this.kind = kind;
            this.index = index;
        }
    }

    /**
     * The order-level line nearest a right-clicked price, within the snap radius.
     *
     * <p>Every candidate inside the radius is compared and the nearest one wins; on a tie
     * the level tested later wins.
     *
     * @param clickedPrice the price under the cursor
     * @param tick         the instrument price step, in the same price units
     * @param hideEntry    whether the entry line is left out
     * @param entry        the entry price
     * @param stop         the stop price (always tested)
     * @param target       the reward target price, tested only when not scaling
     * @param rungs        the rung prices, tested only when scaling, may be {@code null}
     * @param scaling      whether rungs are tested instead of the target
     * @return the level hit, or {@code null} when the click is outside the radius around every
     *         line
     */
    public static LevelHit nearestLevel(double clickedPrice, double tick, boolean hideEntry,
                                        double entry, double stop, double target,
                                        double[] rungs, boolean scaling) {
        // The radius is 24 ticks, the same value as SNAP_WIDTH. With a tick of 0.25 a click snaps
        // to lines up to 6.0 price units away.
        double radius = 24.0 * tick;
        // Starting at the radius admits only lines within it. The comparisons use <=, so a line
        // exactly on the radius still counts, and on equal distance a later-tested line replaces
        // an earlier one.
        double bestDistance = radius;
        LevelHit best = null;
        if (!hideEntry) {
            double d = Math.abs(clickedPrice - entry);
            if (d <= bestDistance) { bestDistance = d; best = new LevelHit(LevelKind.ENTRY, -1); }
        }
        double ds = Math.abs(clickedPrice - stop);
        if (ds <= bestDistance) { bestDistance = ds; best = new LevelHit(LevelKind.STOP, -1); }
        if (!scaling) {
            double d = Math.abs(clickedPrice - target);
            if (d <= bestDistance) { bestDistance = d; best = new LevelHit(LevelKind.TARGET, -1); }
        }
        // A null rung array just leaves the stop or entry as the only candidates while scaling.
        if (scaling && rungs != null)
            for (int i = 0; i < rungs.length; i++) {
                double d = Math.abs(clickedPrice - rungs[i]);
                if (d <= bestDistance) { bestDistance = d; best = new LevelHit(LevelKind.RUNG, i); }
            }
        return best;
    }

    /** A point anchored at a price and an instant, searchable by {@link #nearestBar}. */
    public interface PricePoint {
        /** Key of the point, or {@code null} when it has none; such points are skipped. */
        String id();

        double price();

        /** The instant the point is anchored at. */
        long time();
    }

    /**
     * The anchored point nearest a click in time, among the points within {@code barsBack * tick}
     * of the click price and between {@code barsBack} bars behind and {@code barsAhead} bars
     * ahead of the click time. Ties keep the earlier point.
     *
     * @return the nearest in-range point, or {@code null}
     */
    @SuppressWarnings("unchecked")
    public static <M extends PricePoint> M nearestBar(Iterable<M> points, long clickTime, double clickPrice,
                                                      double barSpanMillis, double tick,
                                                      int barsBack, int barsAhead) {
        // The price band reuses barsBack as a tick count. With barsBack 3 and tick 0.5, points
        // more than 1.5 away in price are skipped.
        double priceBand = barsBack * tick;
        PricePoint best = null;
        double bestBars = Double.MAX_VALUE;
        for (final PricePoint p : points) {
            if (p == null || p.id() == null) continue;                   // points without a key are never picked
            if (Math.abs(clickPrice - p.price()) > priceBand) continue;
            // Positive when the point lies before the click. A point 90 000 ms earlier with a 60
            // 000 ms bar span is 1.5 bars back.
            double bars = (clickTime - p.time()) / barSpanMillis;
            if (bars < -barsAhead || bars > barsBack) continue;          // outside the bar window
            double measured = Math.abs(bars);
            // Strict < keeps the first point met in iteration order when two are equally near.
            if (measured < bestBars) { bestBars = measured; best = p; }
        }
        // best is only ever assigned from points, so it is an M or null.
        return (M) best;
    }

    /**
     * How many bar spans apart two instants are: signed, positive when {@code since} falls
     * after {@code until}.
     */
    public static double elapsedUnits(long since, long until, double barSpanMillis) {
        return (since - until) / barSpanMillis;
    }

    /**
     * The price of the first entry that matches {@code index} and {@code intraHistorical} within
     * the bucket and price tolerance of {@link #isWithinTolerance}, or {@link Double#NaN} when
     * none does. Each entry is {@code {price, anchorBucketIndex}}.
     */
    public static double matchPrice(Iterable<double[]> entries, int index, double intraHistorical,
                                    int historyBuckets, double step) {
        if (entries == null) return Double.NaN;
        for (final double[] e : entries) {
            // Each entry needs at least two elements. The bucket index is truncated toward zero,
            // so 3.9 is read as 3.
            if (isWithinTolerance(index, intraHistorical, (int) e[1], historyBuckets, step, e[0]))
                return e[0];
        }
        return Double.NaN;
    }

    public static boolean isWithinTolerance(int bucket, double intraHistorical, int anchorBucketIndex,
                                            int historyBuckets, double step, double diff) {
        // A non-positive step, or a NaN or infinite price, never matches.
        if (step <= 0 || !Double.isFinite(diff)) return false;
        double db = bucket - anchorBucketIndex;
        // the bucket may lie up to two buckets outside the anchor's history span
        if (db < -2 || db > historyBuckets + 2) return false;
        // Prices must agree within 11 steps. A step of 0.25 gives a tolerance of 2.75.
        final double tol = 11.0 * step;
        return Math.abs(intraHistorical - diff) <= tol;
    }
}

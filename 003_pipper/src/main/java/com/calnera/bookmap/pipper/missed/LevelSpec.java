package com.calnera.bookmap.pipper.missed;

import java.util.Arrays;

/**
 * The line geometry a watch follows.
 *
 * `startPrice` is the level that was marked, `stopPrice` is the stop, and
 * `rnPrice` is the RN price.  Levels are kept in order, non-finite values are
 * dropped and at most {@link #MAX_LEVELS} are kept.
 */
public final class LevelSpec {

    /** Maximum number of levels kept. */
    public static final int MAX_LEVELS = 16;

    /** Upper bound for {@link #maxIndex}. */
    public static final int MAX_INDEX = 999;

    /**
     * Any kind other than ENTERED, including null, becomes DRAWN.
     */
    public static final String DRAWN = "drawn";
    public static final String ENTERED = "entered";

    public final double startPrice;
    public final double stopPrice;
    public final double rnPrice;
    /** Stop position below {@code maxIndex}; zero when there is no RN price. */
    public final int stopIndex;

    private final double[] levels;

    /** Number of handles in the source layout (1 through MAX_INDEX). */
    public final int maxIndex;
    public final double minGap;
    public final String kind;
    /** Selection time, clamped by {@link TimestampClamp}. */
    public final long time;
    /** Stable identity of the plan: its kind and selection time. */
    public final String key;

    public LevelSpec(double startPrice, double stopPrice, double rnPrice, int stopIndex,
              double[] levels, int maxIndex, double minGap, String kind, long time) {
        this.startPrice = finiteOrNaN(startPrice);
        this.stopPrice = finiteOrNaN(stopPrice);
        this.rnPrice = finiteOrNaN(rnPrice);
        // Clamped to 1..MAX_INDEX; 0 becomes 1 and 5000 becomes 999.
        this.maxIndex = Math.max(1, Math.min(MAX_INDEX, maxIndex));
        // Clamped below maxIndex. With maxIndex 4, a stopIndex of 9 becomes 3.
        this.stopIndex = Double.isNaN(this.rnPrice)
                ? 0
                : Math.max(0, Math.min(this.maxIndex - 1, stopIndex));
        this.levels = copyCapped(levels);
        // NaN unless positive and finite.
        this.minGap = Double.isFinite(minGap) && minGap > 0 ? minGap : Double.NaN;
        this.kind = ENTERED.equals(kind) ? ENTERED : DRAWN;
        this.time = TimestampClamp.clampMillis(time);
        this.key = this.kind + "@" + this.time;
    }

    /** Hash of the plan's geometry, as hex; equal plans give equal fingerprints. */
    public String fingerprint() {
        return Integer.toHexString(Arrays.hashCode(new double[] {startPrice, stopPrice, rnPrice, stopIndex,
                Arrays.hashCode(levels), maxIndex, minGap}));
    }

    /** A defensive copy of the levels. */
    public double[] copyLevels() { return levels.clone(); }

    /** Avoid an allocation when only the count matters. */
    public int levelCount() { return levels.length; }

    /**
     * The index must be below levelCount().
     */
    public double levelAt(int index) { return levels[index]; }

    /**
     * The price for a handle of the full layout.  Handles below the stop index
     * take the RN price; handles past the last level fall onto the last level.
     */
    public double levelOrStop(int index) {
        if (index < stopIndex) return rnPrice;
        // With no levels, every handle at or past the stop index has no price.
        if (levels.length == 0) return Double.NaN;
        return levels[Math.min(index, levels.length - 1)];
    }

    public boolean isValid() {
        // NaN prices fail isFinite, and an equal start and stop gives no direction.
        return Double.isFinite(startPrice) && Double.isFinite(stopPrice) && startPrice != stopPrice;
    }

    public boolean isDescending() { return isValid() && stopPrice < startPrice; }

    /**
     * True when the spec is valid and at least one handle lies on the far side
     * of the start from the stop price.
     */
    public boolean crossesLevel() {
        if (!isValid()) return false;
        boolean descending = isDescending();
        // Scans the whole layout, including stop handles. Ascending from 100 to a stop at 110 with RN 95
        // at stopIndex 1 is true through handle 0.
        for (int i = 0; i < maxIndex; i++) {
            double level = levelOrStop(i);
            if (Double.isFinite(level) && (descending
                    ? level > startPrice : level < startPrice)) {
                return true;
            }
        }
        return false;
    }

    /** Same geometry, ignoring minGap, kind and time. */
    public boolean sameAs(LevelSpec other) {
        return other != null
                && sameValue(startPrice, other.startPrice)
                && sameValue(stopPrice, other.stopPrice)
                && sameValue(rnPrice, other.rnPrice)
                && stopIndex == other.stopIndex
                && maxIndex == other.maxIndex
                && Arrays.equals(levels, other.levels);
    }

    /** A new spec with the given geometry and time, keeping minGap and marked as entered. */
    public LevelSpec withTime(double startPrice, double stopPrice, double rnPrice,
                              int stopIndex, double[] levels, int maxIndex, long time) {
        // minGap was normalised by this instance's constructor and is passed through unchanged.
        return new LevelSpec(startPrice, stopPrice, rnPrice, stopIndex, levels,
                maxIndex, minGap, ENTERED, time);
    }

    private static boolean sameValue(double left, double right) {
        // Counts NaN as equal to NaN, so two specs with no RN price still match.
        return (Double.isNaN(left) && Double.isNaN(right)) || left == right;
    }

    private static double finiteOrNaN(double price) {
        return Double.isFinite(price) ? price : Double.NaN;
    }

    private static double[] copyCapped(double[] levels) {
        if (levels == null) return new double[0];
        double[] capped = new double[Math.min(MAX_LEVELS, levels.length)];
        int count = 0;
        for (double level : levels) {
            // Non-finite values don't use up room. With 20 inputs and one NaN among the first 16,
            // the 17th value fills the last place.
            if (count >= capped.length) break;
            if (Double.isFinite(level)) capped[count++] = level;
        }
        // Example: [1, NaN, 2] allocates 3 places, keeps 2 and returns [1, 2].
        return count == capped.length ? capped : Arrays.copyOf(capped, count);
    }
}

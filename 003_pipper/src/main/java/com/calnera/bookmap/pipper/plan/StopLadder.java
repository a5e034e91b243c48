/*
 * Builds the exit ladder for a trade together with its final price and a coverage value from
 * TradeMath.rrAverage. The pantry levels are used only when there are exactly requiredLegs of them
 * and every one lies strictly beyond entry in the trade direction. Otherwise the code falls back
 * to a copy of the repository levels and the resolved target. Result copies its levels on the way
 * in and out.
 */
package com.calnera.bookmap.pipper.plan;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class StopLadder {

    /**
     * A level within 1e-9 of entry counts as not beyond it, which absorbs rounding noise in
     * prices.
     */
    private static final double EPSILON = 1.0e-9d;

    private StopLadder() {
    }

    public static Result buildLadder(boolean isLong, int requiredLegs, double entry,
            double averageStop, double resolvedTarget, double[] repositoryLevels,
            List<Double> pantryLevels) {
        double[] source = repositoryLevels == null ? null : repositoryLevels.clone();
        List<Double> levels = pantryLevels == null ? java.util.Collections.emptyList() : pantryLevels;
        // A zero or negative requiredLegs, or a list of the wrong size, skips the pantry entirely.
        // For example, 3 levels with requiredLegs 2 falls back.
        boolean viable = requiredLegs > 0 && levels.size() == requiredLegs;
        double[] desired = viable ? new double[levels.size()] : null;
        for (int i = 0; viable && i < levels.size(); i++) {
            Double value = levels.get(i);
            // A null entry becomes NaN, which fails the finite check in isBeyond and rejects the
            // whole pantry list.
            double price = value == null ? Double.NaN : value.doubleValue();
            if (!isBeyond(isLong, entry, price)) {
                viable = false;
            } else {
                desired[i] = price;
            }
        }
        if (viable) {
            // Sorting ascending for longs and descending for shorts puts the farthest level from
            // entry last. For a long at 100 with [105, 102], the ladder is [102, 105] and the
            // price is 105.
            java.util.Arrays.sort(desired);
            if (!isLong) {
                reverse(desired);
            }
        }
        double[] ladder = viable ? desired : source;
        // On fallback, the price is resolvedTarget even when repository levels exist; those levels
        // still form the ladder.
        double price = viable ? desired[desired.length - 1] : resolvedTarget;
        // A null or empty ladder is replaced by the single price, so rrAverage always gets at
        // least one level. Result.copyLevels() can still return null.
        double[] basis = ladder == null || ladder.length == 0 ? new double[] { price } : ladder;
        return new Result(ladder, price, TradeMath.rrAverage(isLong, entry, averageStop, basis));
    }

    public static double coverageLevel(boolean isLong, double entry, double averageStop,
            double[] levels, double resolvedTarget) {
        // Copies the levels before handing them to rrAverage, so the caller's array is not passed
        // in directly.
        double[] basis = levels == null || levels.length == 0 ? new double[] { resolvedTarget }
                : levels.clone();
        return TradeMath.rrAverage(isLong, entry, averageStop, basis);
    }

    private static boolean isBeyond(boolean isLong, double entry, double level) {
        return Double.isFinite(entry) && Double.isFinite(level)
                && (isLong ? level > entry + EPSILON : level < entry - EPSILON);
    }

    private static void reverse(double[] values) {
        for (int left = 0, right = values.length - 1; left < right; left++, right--) {
            double value = values[left];
            values[left] = values[right];
            values[right] = value;
        }
    }

    public static final class Result {
        private final double[] levels;
        public final double price;
        public final double coverage;

        private Result(double[] levels, double price, double coverage) {
            // Clones on construction and again in copyLevels, so neither the builder nor any
            // caller shares the stored array.
            this.levels = levels == null ? null : levels.clone();
            this.price = price;
            this.coverage = coverage;
        }

        public double[] copyLevels() {
            return levels == null ? null : levels.clone();
        }
    }
}

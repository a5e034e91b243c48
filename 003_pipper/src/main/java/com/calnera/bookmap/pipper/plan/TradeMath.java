package com.calnera.bookmap.pipper.plan;

/**
 * Trade reward-to-risk arithmetic: the plain R:R of one target and the
 * average over several. An average is produced only when every averaged
 * target lies beyond the entry on the trade's own side. No UI here: only
 * the formulas and their guard conditions.
 */
public final class TradeMath {

    /**
     * How far the single-target and the averaged figures may differ before
     * they are flagged.
     */
    private static final double TOLERANCE = 0.005;

    /**
     * Prices within 1e-9 of entry count as at entry. A risk distance of 1e-9 or less is treated as
     * zero.
     */
    private static final double EPS = 1e-9;

    private TradeMath() {}

    /**
     * The single-target R:R, the averaged one, and whether the two are far
     * enough apart to flag.
     */
    public static final class Result {
        private final double rr;          // plain R:R of a single target, NaN if undefined
        private final double adjustedRr;  // the averaged R:R, NaN where there is no average
        private final boolean flagged;    // single and average differ by the tolerance or more

        private Result(double rr, double adjustedRr, boolean flagged) {
            this.rr = rr;
            this.adjustedRr = adjustedRr;
            this.flagged = flagged;
        }

        public double getRr() { return rr; }
        public double getAdjustedRr() { return adjustedRr; }
        public boolean isFlagged() { return flagged; }
    }

    /**
     * The full calculation. An average exists only for more than one target,
     * all of them beyond entry; a finite positive {@code livePrimaryAvgRR}
     * then takes the place of the computed average.
     */
    public static Result computeResult(boolean isLong, double entry, double stop, double target,
                                       double[] targets, int n, double livePrimaryAvgRR) {
        double rr = rrSingle(isLong, entry, stop, target);
        // Averaging needs n above 1 and exactly n targets. A length that does not match n gives no
        // average.
        boolean avgValid = n > 1 && targets != null && targets.length == n
                && allBeyond(isLong, entry, targets);
        double average = avgValid ? rrAverage(isLong, entry, stop, targets) : Double.NaN;
        // The live value overrides only where a valid average exists. Zero, a negative value or
        // NaN falls back to the computed average.
        double adjusted = !avgValid                                    ? Double.NaN
                : Double.isFinite(livePrimaryAvgRR) && livePrimaryAvgRR > EPS ? livePrimaryAvgRR
                : average;
        // Example: rr 2.0 against 1.99 differs by 0.01 and is flagged; against 1.998 it differs by
        // 0.002 and is not.
        boolean flagged = avgValid && Double.isFinite(rr) && Double.isFinite(adjusted)
                && Math.abs(rr - adjusted) >= TOLERANCE;
        return new Result(rr, adjusted, flagged);
    }

    /**
     * Plain reward to risk of a single exit:
     * (target - entry) / riskDistance, reversed for a short. A target on
     * the wrong side of entry, a stop on the wrong side of entry, or a
     * non-finite value gives NaN.
     */
    public static double rrSingle(boolean isLong, double entry, double stop, double target) {
        if (!Double.isFinite(entry) || !Double.isFinite(stop)) return Double.NaN;
        if (!isBeyond(isLong, entry, target))                  return Double.NaN;
        // The stop must sit more than EPS on the loss side of entry: below it for a long, above it
        // for a short.
        if (isLong ? stop >= entry - EPS : stop <= entry + EPS) return Double.NaN;
        double riskDistance = Math.abs(entry - stop);
        if (riskDistance <= EPS) return Double.NaN;
        // Example: a long with entry 100, stop 98 and target 105 gives 5 / 2 = 2.5.
        double rewardDistance = isLong ? (target - entry) : (entry - target);
        return rewardDistance / riskDistance;
    }

    /**
     * Sum of the distances from entry to each target, divided by the
     * number of targets times the risk distance. With one target it is the
     * same number as rrSingle. Any target on the loss side of entry, a stop
     * on the wrong side, or missing input gives NaN.
     */
    public static double rrAverage(boolean isLong, double entry, double stop, double[] targets) {
        if (!Double.isFinite(entry) || !Double.isFinite(stop) || targets == null || targets.length == 0) return Double.NaN;
        if (isLong ? stop >= entry - EPS : stop <= entry + EPS) return Double.NaN;
        if (!allBeyond(isLong, entry, targets)) return Double.NaN;
        double sum = 0;
        // Each target counts equally. Example: a long with entry 100, stop 98 and targets 102 and
        // 106 gives (2 + 6) / (2 × 2) = 2.0.
        for (double t : targets) sum += isLong ? (t - entry) : (entry - t);
        double riskDistance = Math.abs(entry - stop);
        return riskDistance <= EPS ? Double.NaN : sum / (targets.length * riskDistance);
    }

    /**
     * Whether every target lies beyond entry on the trade's own side.
     */
    private static boolean allBeyond(boolean isLong, double entry, double[] targets) {
        for (double t : targets) {
            if (!isBeyond(isLong, entry, t)) return false;
        }
        return true;
    }

    /**
     * Whether a price lies on the profit side of entry: strictly above for
     * a long, strictly below for a short. Floating-point noise right at
     * entry counts as at entry, not beyond it. Non-finite input is never
     * beyond anything.
     */
    private static boolean isBeyond(boolean isLong, double entry, double price) {
        if (!Double.isFinite(entry) || !Double.isFinite(price)) return false;
        return isLong ? price > entry + EPS : price < entry - EPS;
    }
}

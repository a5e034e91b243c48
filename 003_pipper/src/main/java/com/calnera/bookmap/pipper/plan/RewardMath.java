package com.calnera.bookmap.pipper.plan;

import java.util.Arrays;

/**
 * Reward-to-risk math for the R:R figures.
 *
 * <p>Pure logic: the only dependency is the JDK.
 */
public final class RewardMath {

    /** Tolerance for price and risk comparisons. */
    static final double EPSILON = 1e-09;
    /** Smallest gap between the two ratios that counts as a spread. */
    private static final double MIN_SPREAD = 0.005;

    private RewardMath() { }

    /**
     * Reward-to-risk figures: combined (all exits weighted over the risk) and
     * farthest (best single exit over the risk).
     *
     * <p>When no ratio is available, {@link #hasRatio()} is false and
     * {@link #status} says why.
     */
    public static final class RrFigures {

        public final double combined;
        public final double farthest;
        public final RrStatus status;
        public final int covered;
        public final int total;
        /** Every stop is at or past entry. */
        public final boolean riskFreeNow;


        RrFigures(double combined, double farthest, RrStatus status, int covered, int total) {
            this(combined, farthest, status, covered, total, false);
        }

        RrFigures(double combined, double farthest, RrStatus status, int covered, int total,
                          boolean riskFreeNow) {
            this.riskFreeNow = riskFreeNow;
            this.combined = combined;
            this.farthest = farthest;
            this.status = status;
            this.covered = covered;
            this.total = total;
        }

        /** Both ratios are real numbers. */
        public boolean hasRatio() {
            // Status-only figures carry NaN and never have a ratio.
            return Double.isFinite(combined) && Double.isFinite(farthest);
        }

        /** The two ratios differ by at least 0.005. */
        public boolean hasSpread() {
            // A gap of exactly 0.005 counts as a spread.
            return hasRatio()
                    && Math.abs(combined - farthest) >= 0.005;
        }

        public boolean isStopped() {
            // True for the two statuses about missing stop orders.
            return status == RrStatus.NO_STOP || status == RrStatus.PARTIAL_STOP;
        }

        @Override
        public String toString() {
            return "Figures[" + status
                    + " combined=" + combined + " farthest=" + farthest
                    + " covered=" + covered + "/" + total + "]";
        }
    }

    /** Why an R:R figure is (or is not) available. */
    public enum RrStatus {
        /** Figures are available. */
        NONE,
        /** No stop order is in. */
        NO_STOP,
        /** Only some contracts have a stop order. */
        PARTIAL_STOP,
        /** No target order is in. */
        NO_TARGETS,
        /** Only some contracts have a target order. */
        PARTIAL_TARGETS,
        /** Every stop is at or past entry. */
        RISK_FREE,
        /** No usable plan: no targets, no entry or stop, or a target not past entry. */
        NO_PLAN,
        /** Drawn stop at or past entry. */
        STOP_PAST_ENTRY,
        /** No open contracts or no entry price. */
        NONE_OPEN;

    }

    /** Figures over working orders with every contract stopped and no extras. */
    public static RrFigures figures(boolean isLong, double entry, int contracts,
                                    double[] stopArray, double[] targetArray) {
        // Every contract is stopped, with no extra reward and no risk override.
        return figures(isLong, entry, contracts, contracts, 0.0,
                Double.NaN, stopArray, targetArray);
    }

    /** Figures with no no-stop status; the result carries NaN ratios. */
    static RrFigures statusOnly(RrStatus status, int covered, int total) {
        return new RrFigures(Double.NaN, Double.NaN, status, covered, total);
    }

    /** Figures over working orders with no separate extra risk. */
    public static RrFigures figures(boolean isLong, double entry,
                                    int stoppedContracts, int totalContracts, double extraReward,
                                    double riskOverride,
                                    double[] stopArray, double[] targetArray) {
        return figures(isLong, entry, stoppedContracts, totalContracts, extraReward,
                riskOverride, Double.NaN, stopArray, targetArray);
    }

    /** Figures over working orders with no extra contract left out. */
    public static RrFigures figures(boolean isLong, double entry,
                                    int stoppedContracts, int totalContracts, double extraReward,
                                    double riskOverride, double extraRisk,
                                    double[] stopArray, double[] targetArray) {
        return figures(isLong, entry, stoppedContracts, totalContracts, extraReward,
                riskOverride, extraRisk, 0, stopArray, targetArray);
    }

    /**
     * Figures over working orders. Each stopped contract risks its nearest stop
     * and earns its nearest target past entry. The contracts beyond the stopped
     * ones earn {@code extraReward} against {@code extraRisk}; the first
     * {@code excludedExtras} of them are left out of the contract count.
     *
     * @param riskOverride risk per contract used instead of the stop risk when positive
     */
    public static RrFigures figures(boolean isLong, double entry,
                                    int stoppedContracts, int totalContracts, double extraReward,
                                    double riskOverride, double extraRisk,
                                    int excludedExtras, double[] stopArray, double[] targetArray) {
        // Negative counts clamp to 0 and give NONE_OPEN.
        final int slots = Math.max(0, stoppedContracts);
        // total is never below slots, so extras is never negative.
        final int total = Math.max(slots, totalContracts);
        final int extras = total - slots;
        // A non-finite extra reward counts as zero.
        final double realized = Double.isFinite(extraReward) ? extraReward : 0.0;

        if (slots == 0 || !Double.isFinite(entry)) {
            return statusOnly(RrStatus.NONE_OPEN, 0, slots);
        }
        final int s = isLong ? 1 : -1;
        // Finite stops only, nearest first: highest for a long, lowest for a short.
        final double[] currentRiskStops = sortedStops(isLong, stopArray);
        // Stops beyond the stopped contracts are ignored.
        final int stops = Math.min(slots, currentRiskStops.length);

        if (stops == 0) {
            return statusOnly(RrStatus.NO_STOP, 0, slots);
        }
        if (stops < slots) {
            return statusOnly(RrStatus.PARTIAL_STOP, stops, slots);
        }

        double currentRisk = 0.0;
        for (int i = 0; i < slots; i++) {
            // A stop at or past entry adds zero risk, not a credit. Example: long at 100 with
            // stops 98 and 101 risks 2 + 0 = 2.
            currentRisk += Math.max(0.0, s * (entry - currentRiskStops[i]));
        }
        // The override counts only when finite and above EPSILON.
        final boolean riskOverridden = Double.isFinite(riskOverride)
                && riskOverride > EPSILON;
        // With an override, zero stop risk still yields figures, with riskFreeNow set.
        if (currentRisk <= EPSILON && !riskOverridden) {
            return statusOnly(RrStatus.RISK_FREE, slots, slots);
        }
        // Targets past entry, nearest first.
        double[] tp = targetsBeyond(isLong, entry, finiteOnly(targetArray));
        Arrays.sort(tp);
        // Shorts read descending, so the nearest target below entry comes first.
        if (!isLong) reverse(tp);

        // At most one target per stopped contract; further targets are ignored.
        final int targets = Math.min(slots, tp.length);
        // Clamped to 0..extras.
        final int excluded = Math.max(0, Math.min(excludedExtras, extras));
        final int counted = total - excluded;
        // Extra contracts always count as matched through extraReward. matched is 0 only with no
        // extras left and no targets.
        final int matched = extras - excluded + targets;
        if (matched == 0) {
            return statusOnly(RrStatus.NO_TARGETS, 0, counted);
        }
        final double riskPerContract = riskOverridden ? riskOverride : currentRisk / slots;
        // Separate extra risk applies only without an override and when positive; otherwise extras
        // share the stopped contracts' risk.
        final double extraRiskPerContract = !riskOverridden && extras > 0
                && Double.isFinite(extraRisk) && extraRisk > EPSILON
                ? extraRisk / extras : riskPerContract;
        double numerator = realized;
        // Starts from the extras' average ratio. With no extras it starts at negative infinity, so
        // any target replaces it.
        double farthest = extras > 0 ? realized / extras / extraRiskPerContract : Double.NEGATIVE_INFINITY;
        for (int i = 0; i < targets; i++) {
            final double reward = s * (tp[i] - entry);
            numerator += reward;
            farthest = Math.max(farthest, reward / riskPerContract);
        }
        // The divisor counts every extra, excluded or not. Example: long at 100, stops 98 and 96,
        // targets 104 and 110: risk 3 per contract, combined 14/6 = 2.33, farthest 10/3 = 3.33.
        return new RrFigures(numerator / (riskPerContract * slots + extraRiskPerContract * extras),
                farthest, matched < counted ? RrStatus.PARTIAL_TARGETS : RrStatus.NONE,
                matched, counted, currentRisk <= EPSILON);
    }

    /**
     * Figures over the drawn plan: every target against the drawn stop.
     */
    public static RrFigures figures(boolean isLong, double entry,
                                    double stopPrice, double[] targetArray) {
        // These are the target prices. Null means none and gives NO_PLAN.
        final double[] stops = targetArray == null ? new double[0] : targetArray.clone();
        final int s = stops.length;
        if (s == 0 || !Double.isFinite(entry) || !Double.isFinite(stopPrice)) {
            return statusOnly(RrStatus.NO_PLAN, 0, s);
        }
        final int side = isLong ? 1 : -1;
        final double tightest = side * (entry - stopPrice);
        // A stop within EPSILON of entry, or past it, has no risk to divide by.
        if (tightest <= EPSILON) {
            return statusOnly(RrStatus.STOP_PAST_ENTRY, 0, s);
        }
        double combinedWorth = 0.0;
        double bestWorth = 0.0;
        for (double stp : stops) {
            final double worth = side * (stp - entry);
            // Any target not past entry voids the whole plan, unlike the working-order figures,
            // which drop such targets.
            if (!Double.isFinite(worth) || worth <= EPSILON) {
                return statusOnly(RrStatus.NO_PLAN, 0, s);
            }
            combinedWorth += worth;
            if (worth > bestWorth) bestWorth = worth;
        }
        // Example: long at 100, stop 98, targets 103 and 106: combined 9/(2*2) = 2.25, best 6/2 =
        // 3.
        final double combined = combinedWorth / (s * tightest);
        final double best = bestWorth / tightest;
        return new RrFigures(combined, best, RrStatus.NONE, s, s);
    }

    /**
     * Average risk per contract when fewer stops than contracts are given:
     * the missing ones are charged the fallback stop price. NaN otherwise.
     */
    public static double avgRiskPadded(boolean isLong, double entry,
                                       double fallbackStopPrice, int totalStops, double[] stopArray) {
        final int stops = Math.max(0, totalStops);
        final double[] given = finiteOnly(stopArray);
        // Applies only when 0 < given stops < totalStops.
        if (stops == 0 || given.length == 0 || given.length >= stops
                || !Double.isFinite(entry) || !Double.isFinite(fallbackStopPrice)) {
            return Double.NaN;
        }
        final int s = isLong ? 1 : -1;
        double sum = 0.0;
        // Every given stop counts, unsorted. A stop past entry adds zero. Example: long at 100,
        // stop 98, fallback 95, 3 stops: (2 + 2*5)/3 = 4.
        for (double stp : given) sum += Math.max(0.0, s * (entry - stp));
        final double fallback = Math.max(0.0, s * (entry - fallbackStopPrice));
        sum += (stops - given.length) * fallback;
        return sum / stops;
    }

    /**
     * Average risk over the nearest {@code totalStops} stops; NaN when there
     * are fewer stops or no risk.
     */
    public static double avgRiskOver(boolean isLong, double entry,
                                     int totalStops, double[] stopArray) {
        final int stops = Math.max(0, totalStops);
        final double[] sorted = sortedStops(isLong, stopArray);
        // Fewer stops than needed gives NaN, not a partial average.
        if (stops == 0 || sorted.length < stops || !Double.isFinite(entry)) {
            return Double.NaN;
        }
        final int s = isLong ? 1 : -1;
        double sum = 0.0;
        for (int i = 0; i < stops; i++) sum += Math.max(0.0, s * (entry - sorted[i]));
        // All stops at or past entry gives NaN rather than 0.
        return sum > EPSILON ? sum / stops : Double.NaN;
    }

    /**
     * Risk per contract: {@link #riskAvgOrDerived} while any stop is given,
     * else the entry-to-fallback distance. NaN unless positive and finite.
     */
    public static double riskWithFallback(boolean isLong, double entry,
                                          int totalStops, double fallbackStopPrice, double[] stopArray) {
        // Any finite stop takes the average path, even when it gives NaN.
        if (finiteOnly(stopArray).length > 0) {
            final double over = riskAvgOrDerived(isLong, entry, totalStops, fallbackStopPrice, stopArray);
            return Double.isFinite(over) && over > EPSILON ? over : Double.NaN;
        }
        // Without stops, a positive totalStops is still required.
        final double derived = (isLong ? 1 : -1) * (entry - fallbackStopPrice);
        return totalStops > 0 && Double.isFinite(derived) && derived > EPSILON ? derived : Double.NaN;
    }

    /**
     * Average risk: {@link #avgRiskOver} when finite, else {@link #avgRiskPadded}.
     */
    public static double riskAvgOrDerived(boolean isLong, double entry,
                                           int totalStops, double fallbackStopPrice, double[] stopArray) {
        final double over = avgRiskOver(isLong, entry, totalStops, stopArray);
        return Double.isFinite(over) ? over
                : avgRiskPadded(isLong, entry, fallbackStopPrice, totalStops, stopArray);
    }

    /**
     * {@link #avgRiskPadded} when finite; else {@link #avgRiskOver}, but only
     * when the farthest of those stops risks more than the average.
     */
    public static double cappedRisk(boolean isLong, double entry,
                                    int totalStops, double fallbackStopPrice, double[] stopArray) {
        // Padding wins whenever fewer stops than totalStops are given.
        final double padded = avgRiskPadded(isLong, entry, fallbackStopPrice, totalStops, stopArray);
        if (Double.isFinite(padded)) return padded;
        final double over = avgRiskOver(isLong, entry, totalStops, stopArray);
        if (!Double.isFinite(over)) return Double.NaN;
        final double[] sorted = sortedStops(isLong, stopArray);
        double farthest = 0.0;
        for (int i = 0; i < Math.min(totalStops, sorted.length); i++) {
            farthest = Math.max(farthest, (isLong ? 1 : -1) * (entry - sorted[i]));
        }
        // Example: risks 2 and 4 give 3. Equal risks 3 and 3 give NaN.
        return farthest - over > EPSILON ? over : Double.NaN;
    }

    /** Total risk of the nearest {@code totalStops} stops; NaN without an entry. */
    public static double totalRiskUpTo(boolean isLong, double entry,
                                       int totalStops, double[] stopArray) {
        final double[] sorted = sortedStops(isLong, stopArray);
        final int s = isLong ? 1 : -1;
        double sum = 0.0;
        for (int i = 0, n = Math.min(Math.max(0, totalStops), sorted.length); i < n; i++) {
            sum += Math.max(0.0, s * (entry - sorted[i]));
        }
        // No stops gives 0. A non-finite entry gives NaN.
        return Double.isFinite(entry) ? sum : Double.NaN;
    }

    /**
     * Average risk of the nearest {@code count} stops when more stops than
     * {@code count} are given, else {@code fallback}.
     */
    public static double avgRiskOverFirst(double fallback, boolean isLong, double entry,
                                          int count, double[] stopArray) {
        final double[] given = finiteOnly(stopArray);
        // Needs strictly more finite stops than count. Example: count 2 with 3 stops averages the
        // nearest two.
        return count > 0 && given.length > count && Double.isFinite(entry)
                ? totalRiskUpTo(isLong, entry, count, given) / count : fallback;
    }

    /** The negated {@link #riskAvgOrDerived}, or {@code fallback} when it is not finite. */
    public static double negatedRisk(double fallback, boolean isLong,
                                      double entry, int totalStops, double fallbackStopPrice,
                                      double[] stopArray) {
        final double risk = riskAvgOrDerived(isLong, entry, totalStops, fallbackStopPrice, stopArray);
        return Double.isFinite(risk) ? -risk : fallback;
    }

    /**
     * The stop array, or one of {@code max(1, totalStops)} entries filled with
     * its last finite price (or {@code anchoredPrice}) when empty or the wrong size.
     */
    public static double[] padStops(double[] stopArray, double anchoredPrice, int totalStops) {
        // A correctly sized array, or any non-empty one when totalStops <= 0, comes back as a
        // copy.
        if (stopArray != null && stopArray.length > 0
                && (totalStops <= 0 || stopArray.length == totalStops)) {
            return stopArray.clone();
        }
        double last = anchoredPrice;
        if (stopArray != null) {
            // The last finite price wins; with none, anchoredPrice is used. Example: [NaN, 98,
            // NaN] with totalStops 2 gives [98, 98].
            for (int i = stopArray.length - 1; i >= 0; i--) {
                if (Double.isFinite(stopArray[i])) { last = stopArray[i]; break; }
            }
        }
        // Always at least one entry, even when totalStops <= 0.
        final double[] padded = new double[Math.max(1, totalStops)];
        Arrays.fill(padded, last);
        return padded;
    }

    /**
     * Average over {@code totalCount} contracts: the first {@code firstCount}
     * at {@code firstAverage}, the rest at the distance from
     * {@code referencePrice} to their own average price. Returns
     * {@code firstAverage} when there are no other contracts.
     */
    public static double weightedAverage(boolean isLong, double firstAverage, int firstCount,
                                         double firstAveragePrice, int totalCount,
                                         double totalAveragePrice, double referencePrice) {
        if (Double.isFinite(firstAverage) && firstCount > 0 && totalCount > firstCount) {
            if (Double.isFinite(referencePrice) && Double.isFinite(firstAveragePrice)
                    && Double.isFinite(totalAveragePrice)) {
                final int extra = totalCount - firstCount;
                // Recovers the other contracts' average from the totals. Example: 3 at 101 and 1
                // at 100 give (303 - 100)/2 = 101.5.
                final double restAveragePrice =
                        (totalAveragePrice * totalCount - firstAveragePrice * firstCount) / extra;
                // Each other contract adds its distance from referencePrice, floored at zero.
                return (firstAverage * firstCount
                        + Math.max(0.0, (isLong ? 1 : -1) * (restAveragePrice - referencePrice)) * extra)
                        / totalCount;
            }
            return Double.NaN;
        }
        // Also reached with a NaN firstAverage, which comes back unchanged.
        return firstAverage;
    }

    /** Any finite price lies within half a tick (at least {@link #EPSILON}) of {@code price}. */
    public static boolean containsPrice(double[] prices, double price, double tickSize) {
        if (prices != null && Double.isFinite(price)) {
            // A non-positive or non-finite tick falls back to EPSILON. The boundary counts as a
            // match.
            final double tolerance = Math.max(EPSILON,
                    (Double.isFinite(tickSize) && tickSize > 0.0 ? tickSize : 0.0) * 0.5);
            for (double value : prices) {
                if (Double.isFinite(value) && Math.abs(value - price) <= tolerance) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /** Finite stops, nearest to a position of the given side first. */
    private static double[] sortedStops(boolean isLong, double[] stopArray) {
        final double[] stops = finiteOnly(stopArray);
        Arrays.sort(stops);
        // Long: descending, so the highest stop comes first.
        if (isLong) reverse(stops);
        return stops;
    }

    private static double[] finiteOnly(double[] values) {
        if (values == null) return new double[0];
        // Drops NaN and infinities into a new array, so sorting never touches the caller's array.
        return Arrays.stream(values).filter(Double::isFinite).toArray();
    }

    /** The values past entry in the favourable direction. */
    private static double[] targetsBeyond(boolean isLong, double entry, double[] values) {
        // Strict by EPSILON: a price at entry is not past it.
        return Arrays.stream(values)
                .filter(price -> isLong ? price > entry + EPSILON : price < entry - EPSILON)
                .toArray();
    }

    private static void reverse(double[] values) {
        for (int i = 0, j = values.length - 1; i < j; i++, j--) {
            final double t = values[i]; values[i] = values[j]; values[j] = t;
        }
    }

}

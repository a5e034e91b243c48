/*
 * Decides where the open contracts of a trade become risk-neutral. computePlan takes the
 * profitable exits from sortedExits and walks them nearest first, adding each exit's profit to the
 * banked points. It stops at the first exit whose running gain pays for the risk of the contracts
 * still open. The outcome is an immutable RiskNeutralResult, whose text methods turn its fields
 * into status lines through formatPrice, while formatExits renders an exit list as grouped price
 * counts. The static methods share no state between calls.
 */
package com.calnera.bookmap.pipper.riskneutral;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Finds the working order that first brings all open contracts risk-neutral.
 */
public final class RiskNeutralSolver {
    /**
     * Absolute slack for comparing points and prices, and the half-tick fallback when the tick
     * size is not a positive finite number.
     */
    private static final double TOLERANCE = 1.0e-9;

    private RiskNeutralSolver() {
    }

    /**
     * Each exit closes one contract and adds side * (exit - entry) to the gain; side acts as a
     * sign, so +1 and -1 mirror the profitable direction.
     */
    public static RiskNeutralResult computePlan(
            int side, double entry,
            double riskPerContract, double bankedPoints,
            int openContracts, List<Double> exitPrices,
            int planContracts, double oneContractPrice, double tickSize) {
        int contracts = Math.max(0, openContracts);
        // Clamps the planned size to 1..contracts-1 with a floor of 1: planContracts 4 with 3 open
        // gives 2, and with 0 or 1 open it gives 1.
        int size = Math.max(1, Math.min(planContracts, Math.max(1, contracts - 1)));
        // Rejected inputs give a disabled result that still carries the planned size, the
        // one-contract price and the tick size.
        if (contracts < 2 || !Double.isFinite(entry) || !Double.isFinite(riskPerContract) || riskPerContract < 0.0) {
            return new RiskNeutralResult(false, false, false, 0,
                    Double.NaN, 0.0, size, oneContractPrice, tickSize,
                    Double.NaN, new double[0]);
        }
        final double bankedSafe = Double.isFinite(bankedPoints) ? bankedPoints : 0.0;
        List<Double> valid = sortedExits(side, entry, exitPrices);
        double targetPrice = valid.isEmpty() ? Double.NaN : valid.get(0);
        // When banked points alone cover every open contract, the method returns before any exit
        // is looked at; non-finite banked points were already treated as zero above.
        if (bankedSafe >= (double) contracts * riskPerContract - TOLERANCE) {
            return new RiskNeutralResult(true, true, true, 0,
                    Double.NaN, 0.0, size, oneContractPrice, tickSize,
                    targetPrice, new double[0]);
        }
        // Worked trace: side 1, entry 100, risk 2, three contracts, nothing banked, exits 104,
        // 101, 99. The valid exits sort to 101 then 104. After 101 the gain is 1 with two
        // contracts open, so the gap is 4 - 1 = 3. After 104 the gain is 5 with one open, so the
        // gap is 2 - 5 = -3, and the plan covers with two exits at 104.
        double gain = bankedSafe;
        double nearestGap = Double.POSITIVE_INFINITY;
        for (int i = 0; i < valid.size(); i++) {
            gain += side * (valid.get(i) - entry);
            int remaining = contracts - (i + 1);
            // An exit that closes the last contract leaves no open risk, so it never counts as a
            // cover and the walk ends there.
            if (remaining < 1) {
                break;
            }
            double gap = (double) remaining * riskPerContract - gain;
            if (gap <= TOLERANCE) {
                double[] sellPlan = new double[i + 1];
                for (int j = 0; j <= i; j++) sellPlan[j] = valid.get(j);
                return new RiskNeutralResult(true, true, false, i + 1,
                        valid.get(i), 0.0, size, oneContractPrice, tickSize,
                        targetPrice, sellPlan);
            }
            nearestGap = Math.min(nearestGap, gap);
        }
        // No exit was evaluated, so the shortfall falls back to the risk of all contracts but one,
        // minus the banked points; this can be negative, and the clamp below turns it into zero.
        if (!Double.isFinite(nearestGap)) {
            nearestGap = (double) (contracts - 1) * riskPerContract - bankedSafe;
        }
        return new RiskNeutralResult(true, false, false, 0,
                Double.NaN, Math.max(0.0, nearestGap), size, oneContractPrice, tickSize,
                targetPrice, new double[0]);
    }



    /** Profitable targets, nearest favorable target first. */
    public static List<Double> sortedExits(int side, double entry, List<Double> exitPrices) {
        ArrayList<Double> valid = new ArrayList<>();
        if (exitPrices != null) for (Double value : exitPrices) {
            // Keeps non-null finite prices that lie more than TOLERANCE on the profitable side of
            // entry; a null list or side 0 gives an empty list.
            if (value != null && Double.isFinite(value) && side * (value - entry) > TOLERANCE) valid.add(value);
        }
        // Nearest favorable price first; the sort is stable, so equal prices keep their input
        // order.
        valid.sort((p, q) -> Double.compare(side * (p - entry), side * (q - entry)));
        return Collections.unmodifiableList(valid);
    }

    /** Compact "price ×N" distribution; consecutive equal prices are grouped in the given order. */
    public static String formatExits(double[] exitPrices, double tickSize) {
        StringBuilder s = new StringBuilder();
        double tol = tolerance(tickSize);
        int i = 0;
        while (exitPrices != null && i < exitPrices.length) {
            double p = exitPrices[i];
            int j = i;
            // Each later price is compared with the group's first price, not with its neighbour:
            // with tick 0.25, the prices 101, 101.1, 102.5 give "101.00 ×2, 102.50 ×1". Equal
            // prices that are not adjacent form separate groups, and a null array gives an empty
            // string.
            while (j + 1 < exitPrices.length && Math.abs(exitPrices[j + 1] - p) <= tol) {
                j++;
            }
            if (s.length() > 0) s.append(", ");
            s.append(formatPrice(p, tickSize)).append(" \u00d7").append(j - i + 1);
            i = j + 1;
        }
        return s.toString();
    }

    /** Grouping tolerance: half a tick, with a small floor for degenerate ticks. */
    static double tolerance(double tickSize) {
        return Double.isFinite(tickSize) && tickSize > 0.0 ? tickSize * 0.5 : TOLERANCE;
    }

    public static String formatPrice(double value, double tickSize) {
        if (!Double.isFinite(value)) return "—";
        int digits = 2;
        if (Double.isFinite(tickSize) && tickSize > 0.0) {
            // Decimal places follow the tick's significant scale, clamped to 0..8 and then raised
            // to at least 2: tick 0.25 gives 2 places, 0.0001 gives 4, and 1 or 10 give 2.
            digits = Math.max(0, Math.min(8, BigDecimal.valueOf(tickSize).stripTrailingZeros().scale()));
            digits = Math.max(digits, 2);
        }
        return String.format(Locale.ROOT, "%." + digits + "f", value);
    }

    /**
     * enabled is false only for rejected inputs, and banked implies covered. When the trade is
     * covered by exits, contracts is the number of exits used and coverPrice is the last of them;
     * otherwise contracts is 0 and coverPrice is NaN.
     */
    public static final class RiskNeutralResult {
        public final boolean enabled;
        public final boolean covered;
        public final boolean banked;
        public final int contracts;
        public final double coverPrice;
        /**
         * Shortfall in points when the trade is not covered, never negative; 0 in every other
         * case.
         */
        public final double uncoveredRisk;
        public final int planContracts;
        public final double oneContractPrice;
        private final double[] exitPrices;
        public final double tickSize;
        public final double targetPrice; // nearest favorable exit price, NaN when none


        private RiskNeutralResult(boolean enabled, boolean covered, boolean banked,
                                  int contracts, double coverPrice, double uncoveredRisk,
                                  int planContracts, double oneContractPrice, double tickSize, double targetPrice,
                                  double[] exitPrices) {
            this.enabled = enabled;
            this.covered = covered;
            this.banked = banked;
            this.contracts = contracts;
            this.coverPrice = coverPrice;
            this.uncoveredRisk = uncoveredRisk;
            this.planContracts = planContracts;
            this.oneContractPrice = oneContractPrice;
            this.targetPrice = targetPrice;
            this.tickSize = tickSize;
            this.exitPrices = exitPrices;
        }

        /** Copy of the covering exit prices. */
        public double[] getExitPrices() {
            return exitPrices.clone();
        }

        /** Covered by exits rather than banked points, with a contract count that differs from the plan. */
        public boolean isCoveredByExits() {
            return covered && !banked && contracts != planContracts;
        }


        public String statusText() {
            if (!enabled) return "";

            if (banked) return "✓ risk covered by banked points";

            double eps = Double.isFinite(tickSize) && tickSize > 0.0
                    ? tickSize * 0.5
                    : TOLERANCE;

            // A one-exit cover that lies more than half a tick from the one-contract price names
            // both levels; otherwise the shorter cover line below is used.
            if (covered && contracts == 1 && Double.isFinite(oneContractPrice)
                    && Math.abs(coverPrice - oneContractPrice) > eps) {
                return "✓ Risk neutral at "
                        + formatPrice(oneContractPrice, tickSize)
                        + " · your order at "
                        + formatPrice(coverPrice, tickSize)
                        + " covers it";
            }

            if (covered) {
                return "✓ risk covered at " + formatPrice(coverPrice, tickSize);
            }

            // A NaN target means no profitable exit existed, as opposed to exits that fall short.
            if (Double.isNaN(targetPrice)) {
                return "⚠ Not risk neutral yet: no target orders in to cover "
                        + String.format(Locale.ROOT, "%.2f", uncoveredRisk)
                        + " pt of risk";
            }

            return "⚠ Not risk neutral yet: your target orders leave "
                    + String.format(Locale.ROOT, "%.2f", uncoveredRisk)
                    + " pt of risk uncovered";
        }

        public String planSummary() {
            if (!isCoveredByExits()) return "";
            return "RN by " + contracts + " contract" + (contracts == 1 ? "" : "s")
                    + " (plan: " + planContracts + ")";
        }

        /** Full-sentence description of the result. */
        public String describe() {
            if (!enabled) return "";
            StringBuilder s = new StringBuilder("Risk neutral: ");
            // Exit covers are tested first, so the banked branch sees only banked results; the
            // plan summary is appended only when isCoveredByExits holds.
            if (covered && !banked) {
                s.append("covered at ").append(formatPrice(coverPrice, tickSize))
                        .append(" by ").append(contracts).append(contracts == 1 ? " scale-out order." : " scale-out orders.");
                if (Double.isFinite(oneContractPrice)) {
                    s.append(" One contract at ").append(formatPrice(oneContractPrice, tickSize))
                            .append(" would also cover it.");
                }
            } else if (banked) {
                s.append("your banked points cover every open contract.");
            } else if (Double.isNaN(targetPrice)) {
                s.append("not yet. No target orders in to cover ")
                        .append(String.format(Locale.ROOT, "%.2f", uncoveredRisk))
                        .append(" pt of risk.");
                if (Double.isFinite(oneContractPrice)) {
                    s.append(" One contract at ").append(formatPrice(oneContractPrice, tickSize))
                            .append(" would cover it.");
                }
            } else {
                s.append("not yet. Your target orders leave ")
                        .append(String.format(Locale.ROOT, "%.2f", uncoveredRisk))
                        .append(" pt of risk uncovered.");
                if (Double.isFinite(oneContractPrice)) {
                    s.append(" One contract at ").append(formatPrice(oneContractPrice, tickSize))
                            .append(" would cover it.");
                }
            }
            String summary = planSummary();
            if (!summary.isEmpty()) s.append(" ").append(summary).append(".");
            return s.toString();
        }
    }
}

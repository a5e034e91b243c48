/*
 * Derives one immutable snapshot of trade statistics from raw outcome inputs. It holds stop and
 * target distances from the entry, a risk ratio from a separately supplied risk basis, a
 * target-to-stop ratio and excursion amounts. It also holds two capture fractions: one against MFE
 * times contracts, and one against the favorable distances of a saved per-contract plan. The two
 * shorter compute overloads fill in the missing arguments and delegate to the full one. Each
 * capture fraction has a has-flag and a note naming the first failed precondition, so callers read
 * the flag before the value.
 */
package com.calnera.bookmap.pipper.metrics;

/** Value object of all metrics produced from raw trade outcome data. */
public final class TradeMetrics {
    public final int contracts;
    public final boolean hasStop;
    public final boolean hasTarget;
    public final double stopDistance;   // points
    public final double targetDistance; // points
    
    public final boolean hasRiskRatio;
    public final double riskRatio;
    
    public final boolean hasTargetRatio;
    public final double targetToStopRatio;
    
    public final boolean hasExcursion;
    public final boolean hasEntryValue;
    /**
     * Excursion points times point value times the clamped contract count. These are computed even
     * when hasEntryValue is false, so read that flag first.
     */
    public final double maeAmount;
    public final double mfeAmount;
    
    public final boolean hasFullSizePeak;
    /**
     * Gross contract-points divided by MFE times contracts, as a fraction; NaN unless
     * hasFullSizePeak is true.
     */
    public final double fullSizePeakResult;
    /**
     * Empty when the peak result is available; otherwise the reason from the first check that
     * failed.
     */
    public final String fullSizePeakNote;
    public final double mae;
    public final double mfe;
    
    public final boolean hasPlanResult;
    public final double planResult;
    /**
     * Empty only when the plan result is available; otherwise a fixed reason phrase that
     * TradeOutcome.unavailableReason matches by its opening words.
     */
    public final String planNote;
    /**
     * Holds the gross contract-points multiplied by point value, not the raw gross input passed to
     * compute.
     */
    public final double grossResult;
    public final boolean isProfit;
    
    public final boolean hasTime;
    public final long holdTime; // millis
    
    /**
     * Tolerance below which distances, excursions and results count as zero; StopLevels uses it
     * too.
     */
    public static final double EPSILON = 1e-9;

    /**
     * Works like RatioMath.perContract but also rejects a non-finite product or quotient. Example:
     * gross 6, stop distance 2, contracts 3 gives 6 / 6 = 1.0.
     */
    public static double perContractRatio(double grossResult, double stopDistance, int contracts) {
        if (contracts <= 0 || !Double.isFinite(grossResult)
                || !Double.isFinite(stopDistance) || stopDistance <= 0) return Double.NaN;
        double denominator = stopDistance * contracts;
        if (!Double.isFinite(denominator) || denominator <= 0) return Double.NaN;
        double ratio = grossResult / denominator;
        return Double.isFinite(ratio) ? ratio : Double.NaN;
    }

    private TradeMetrics(int contracts, boolean hasStop, boolean hasTarget,
                         double stopDistance, double targetDistance,
                         boolean hasRiskRatio, double riskRatio,
                         boolean hasTargetRatio, double targetToStopRatio,
                         boolean hasExcursion, boolean hasEntryValue,
                         double maeAmount, double mfeAmount,
                         boolean hasFullSizePeak, double fullSizePeakResult,
                         String fullSizePeakNote,
                         double mae, double mfe,
                         boolean hasPlanResult, double planResult,
                         String planNote, double grossResult,
                         boolean isProfit, boolean hasTime,
                         long holdTime) {
        this.contracts = contracts;
        this.hasStop = hasStop;
        this.hasTarget = hasTarget;
        this.stopDistance = stopDistance;
        this.targetDistance = targetDistance;
        this.hasRiskRatio = hasRiskRatio;
        this.riskRatio = riskRatio;
        this.hasTargetRatio = hasTargetRatio;
        this.targetToStopRatio = targetToStopRatio;
        this.hasExcursion = hasExcursion;
        this.hasEntryValue = hasEntryValue;
        this.maeAmount = maeAmount;
        this.mfeAmount = mfeAmount;
        this.hasFullSizePeak = hasFullSizePeak;
        this.fullSizePeakResult = fullSizePeakResult;
        this.fullSizePeakNote = fullSizePeakNote;
        this.mae = mae;
        this.mfe = mfe;
        this.hasPlanResult = hasPlanResult;
        this.planResult = planResult;
        this.planNote = planNote;
        this.grossResult = grossResult;
        this.isProfit = isProfit;
        this.hasTime = hasTime;
        this.holdTime = holdTime;
    }

    /**
     * Treats the trade as long with no saved plan, so the plan result is never available. The next
     * overload then supplies NaN as the risk basis.
     */
    public static TradeMetrics compute(int contracts, double grossResult, double pointValue,
                                       double averageEntry,
                                       double stopPrice, double targetPrice,
                                       double maePoints, double mfePoints,
                                       long openMillis, long closeMillis) {
        return compute(contracts, grossResult, pointValue, averageEntry, stopPrice, targetPrice,
                maePoints, mfePoints, openMillis, closeMillis, true, 0, null);
    }

    /**
     * {@code savedTargetPoints} holds one saved target price per contract; the plan-adjusted benchmark is the sum of
     * their favorable distances from the entry.
     */
    public static TradeMetrics compute(int contracts, double grossResult, double pointValue,
                                       double averageEntry,
                                       double stopPrice, double targetPrice,
                                       double maePoints, double mfePoints,
                                       long openMillis, long closeMillis,
                                       boolean isLong, int savedPlanSize,
                                       double[] savedTargetPoints) {
        // Passes NaN as the risk basis, which leaves hasRiskRatio false.
        return compute(contracts, grossResult, pointValue, averageEntry, stopPrice, targetPrice,
                maePoints, mfePoints, openMillis, closeMillis, isLong, savedPlanSize,
                savedTargetPoints, Double.NaN);
    }

    /**
     * Keeps {@code riskBasis} separate from {@code stopPrice}: the latter is the visual stop anchor, while the former
     * is the risk distance used for the ratio. A missing basis leaves the ratio unresolved instead of substituting the
     * display stop.
     */
    public static TradeMetrics compute(int contracts, double grossResult, double pointValue,
                                       double averageEntry,
                                       double stopPrice, double targetPrice,
                                       double maePoints, double mfePoints,
                                       long openMillis, long closeMillis,
                                       boolean isLong, int savedPlanSize,
                                       double[] savedTargetPoints,
                                       double riskBasis) {
        // Only the stored count and the amounts use the clamped count; the ratio and plan checks
        // receive the raw count and reject nonpositive values themselves.
        int safeContracts = Math.max(0, contracts);
        // A stop or target counts only when its price is not NaN and the entry is positive.
        // Distances are absolute, so the side plays no part here.
        boolean hasStop = !Double.isNaN(stopPrice) && averageEntry > 0;
        boolean hasTarget = !Double.isNaN(targetPrice) && averageEntry > 0;
        
        double sDist = hasStop ? Math.abs(averageEntry - stopPrice) : Double.NaN;
        double tDist = hasTarget ? Math.abs(averageEntry - targetPrice) : Double.NaN;
        
        // Example: gross 4 contract-points, risk basis 2, contracts 2 gives 4 / 4 = 1.0. A NaN
        // basis yields NaN and leaves hasRiskRatio false.
        double riskRatio = RatioMath.perContract(grossResult, riskBasis, contracts);
        boolean hasRiskRatio = Double.isFinite(riskRatio);
        
        // The perContract call only checks that the stop distance, gross result and contracts are
        // usable, and its value is discarded. Example: entry 100, stop 98, target 104 gives 4 / 2
        // = 2.0.
        boolean hasTargetRatio = Double.isFinite(RatioMath.perContract(grossResult, sDist, contracts))
                && hasTarget && tDist > EPSILON;
        double targetToStopRatio = hasTargetRatio ? (tDist / sDist) : Double.NaN;
        
        // An excursion on either side above EPSILON is enough; NaN inputs compare false on both
        // sides.
        boolean hasExcursion = maePoints > EPSILON || mfePoints > EPSILON;
        boolean hasEntryValue = pointValue > 0 && safeContracts > 0;
        double maeAmount = maePoints * pointValue * safeContracts;
        double mfeAmount = mfePoints * pointValue * safeContracts;
        // Not multiplied by contracts, unlike the excursion amounts, because the gross input is
        // handled as total contract-points, as the notes below call it.
        double grossAmount = grossResult * pointValue;
        
        boolean hasFullSizePeak;
        double fullSizePeakResult;
        String fullSizePeakNote;
        // Checks run in order and only the first failure is recorded, so a trade with zero
        // contracts and NaN MFE reports the contract note.
        if (contracts <= 0) {
            hasFullSizePeak = false;
            fullSizePeakResult = Double.NaN;
            fullSizePeakNote = "original contract size is missing or nonpositive";
        } else if (!Double.isFinite(grossResult)) {
            hasFullSizePeak = false;
            fullSizePeakResult = Double.NaN;
            fullSizePeakNote = "gross banked contract-points are missing or not finite";
        } else if (!Double.isFinite(mfePoints)) {
            hasFullSizePeak = false;
            fullSizePeakResult = Double.NaN;
            fullSizePeakNote = "MFE is missing or not finite";
        } else if (mfePoints <= 0) {
            hasFullSizePeak = false;
            fullSizePeakResult = Double.NaN;
            fullSizePeakNote = "MFE is not positive";
        } else {
            // Example: gross 3, MFE 2, contracts 3 gives a benchmark of 6, and perContractRatio
            // yields 0.5, shown as 50%.
            double benchmark = mfePoints * contracts;
            if (!Double.isFinite(benchmark) || benchmark <= 0) {
                hasFullSizePeak = false;
                fullSizePeakResult = Double.NaN;
                fullSizePeakNote = "full-size peak benchmark is invalid";
            } else {
                double result = perContractRatio(grossResult, mfePoints, contracts);
                if (!Double.isFinite(result)) {
                    hasFullSizePeak = false;
                    fullSizePeakResult = Double.NaN;
                    fullSizePeakNote = "full-size peak result is not finite";
                } else {
                    hasFullSizePeak = true;
                    fullSizePeakResult = result;
                    fullSizePeakNote = "";
                }
            }
        }

        boolean hasPlanResult = false;
        double planResult = Double.NaN;
        String planNote = "";
        // Uses the same first-failure order as above; planNote stays empty only when every check
        // and the benchmark loop pass.
        if (!Double.isFinite(grossResult)) {
            planNote = "gross banked contract-points are missing or not finite";
        } else if (!Double.isFinite(averageEntry)) {
            planNote = "entry price is missing or not finite";
        } else if (averageEntry <= 0) {
            planNote = "entry price is not positive";
        } else if (contracts <= 0) {
            planNote = "original contract size is missing or nonpositive";
        } else if (savedPlanSize <= 0) {
            planNote = "saved plan size is missing or nonpositive";
        } else if (savedPlanSize != contracts) {
            planNote = "saved plan size does not match original size";
        } else if (savedTargetPoints == null || savedTargetPoints.length != savedPlanSize) {
            planNote = "complete target allocation not recorded";
        } else {
            double directionalBenchmark = 0.0;
            for (double saved : savedTargetPoints) {
                if (!Double.isFinite(saved)) {
                    planNote = "saved target is missing or not finite";
                    break;
                }
                // The sign flip makes favorable distances positive for both sides: a long entry of
                // 100 with target 103 gives 3, and a short entry of 100 with target 98 gives 2.
                double distance = (isLong ? 1.0 : -1.0) * (saved - averageEntry);
                if (!Double.isFinite(distance)) {
                    planNote = "saved target distance is not finite";
                    break;
                }
                // A single target at or behind the entry voids the whole plan comparison.
                if (distance <= 0) {
                    planNote = "saved target is not favorable";
                    break;
                }
                directionalBenchmark += distance;
                // Stops if the running sum overflows to infinity.
                if (!Double.isFinite(directionalBenchmark)) {
                    directionalBenchmark = Double.NaN;
                    planNote = "saved plan benchmark is not finite";
                    break;
                }
            }
            if (planNote.isEmpty() && directionalBenchmark <= 0) {
                planNote = "saved plan benchmark is zero";
            } else if (planNote.isEmpty()) {
                // Example: long, entry 100, two contracts with targets 102 and 104 gives a
                // benchmark of 6, and a gross of 3 then yields 0.5.
                double result = grossResult / directionalBenchmark;
                if (!Double.isFinite(result)) {
                    planNote = "Pipper plan comparison result is not finite";
                } else {
                    hasPlanResult = true;
                    planResult = result;
                }
            }
        }

        // A result within EPSILON of zero, or NaN, does not count as a profit.
        boolean isProfit = grossResult > EPSILON;
        
        // A nonpositive open time, or a close before the open, leaves hasTime false and holdTime
        // 0.
        boolean hasTime = openMillis > 0 && closeMillis >= openMillis;
        long holdTime = hasTime ? (closeMillis - openMillis) : 0L;
        
        // grossAmount, not the raw gross input, fills the grossResult field.
        return new TradeMetrics(safeContracts, hasStop, hasTarget, sDist, tDist,
                hasRiskRatio, riskRatio, hasTargetRatio, targetToStopRatio, hasExcursion,
                hasEntryValue, maeAmount, mfeAmount, hasFullSizePeak, fullSizePeakResult,
                fullSizePeakNote, maePoints, mfePoints, hasPlanResult, planResult, planNote,
                grossAmount, isProfit, hasTime, holdTime);
    }
}

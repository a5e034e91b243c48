package com.calnera.bookmap.pipper.metrics;

public final class StopLevels {
    /**
     * Both shared results hold NaN. Resolved=false means the stop could not be determined, while
     * NO_STOP_RESULT means the trade is settled as having no stop.
     */
    private static final StopResult UNAVAILABLE_RESULT =
            new StopResult(Double.NaN, StopSource.UNAVAILABLE, false);
    private static final StopResult NO_STOP_RESULT =
            new StopResult(Double.NaN, StopSource.UNAVAILABLE, true);

    private StopLevels() {
    }

    /**
     * Distance between two distinct price anchors, or NaN when invalid or
     * zero.
     */
    public static double distanceBetween(int contracts, boolean isLong,
                                         double referenceStop,
                                         double referenceTarget) {
        // NaN makes resolveStop and riskDistance fall back to the entry-based distance.
        if (contracts <= 0 ||
                !Double.isFinite(referenceStop) || !Double.isFinite(referenceTarget)) {
            return Double.NaN;
        }
        double distance = Math.abs(referenceStop - referenceTarget);
        return distance > 0 ? distance : Double.NaN;
    }

    public static double riskRatio(double averageEntry, double stopPrice,
                                   double grossResult, int contracts) {
        return RatioMath.perContract(grossResult, priceDistance(averageEntry, stopPrice), contracts);
    }

    public static double priceDistance(double averageEntry, double price) {
        if (averageEntry <= 0 || !Double.isFinite(price)) return Double.NaN;
        double distance = Math.abs(averageEntry - price);
        // A stop within EPSILON of the entry counts as no distance, which keeps ratios from
        // blowing up.
        return distance > TradeMetrics.EPSILON ? distance : Double.NaN;
    }

    public static boolean isTargetHit(boolean isLong, double targetPrice, double currentBid,
                                      double currentAsk, double tolerance) {
        if (Double.isNaN(targetPrice) || currentBid <= 0 || currentAsk <= 0) return false;
        double safeTolerance = tolerance > 0 ? tolerance : 0.0;
        return isLong ? currentBid >= targetPrice - safeTolerance
                : currentAsk <= targetPrice + safeTolerance;
    }

    public enum StopSource { LOCKED_PLAN, STOP_ORDER, UNAVAILABLE }

    public static final class StopResult {
        public final double value;
        public final StopSource source;
        public final boolean resolved;

        private StopResult(double value, StopSource source, boolean resolved) {
            this.value = value;
            this.source = source;
            this.resolved = resolved;
        }
    }

    /**
     * Resolve a trade's risk (stop distance) from locked-plan anchors first,
     * falling back to an explicitly enabled stop-order price measured from
     * entry. The value stays NaN when a locked plan carries no stop, when stop
     * orders are disabled, or when the stop price gives no usable distance.
     */
    public static StopResult resolveStop(int contracts, boolean isLong,
                                         double lockedReference,
                                         double lockedStopPrice,
                                         double averageEntry,
                                         boolean lockedStop,
                                         boolean noIntendedStop,
                                         boolean stopEnabled,
                                         double lockedShortStop,
                                         double lockedLongStop,
                                         double currentStop) {
        // A locked plan that declares no intended stop overrides every anchor and stop order.
        if (lockedStop && noIntendedStop)
            return NO_STOP_RESULT;
        // Locked-plan anchors take precedence over any stop-order price.
        double distance = distanceBetween(contracts, isLong, lockedReference, lockedStopPrice);
        if (Double.isFinite(distance))
            return new StopResult(distance, StopSource.LOCKED_PLAN, true);
        if (!stopEnabled)
            return UNAVAILABLE_RESULT;
        // With a locked plan the side-specific locked stop is used; otherwise the live stop-order
        // price is used.
        double offeredStop = lockedStop
                ? (isLong ? lockedLongStop : lockedShortStop) : currentStop;
        // Distance is measured from the average entry; a nonpositive entry or a gap within EPSILON
        // gives NaN.
        double stopDistance = priceDistance(averageEntry, offeredStop);
        if (Double.isFinite(stopDistance))
            return new StopResult(stopDistance, StopSource.STOP_ORDER, true);
        return !Double.isFinite(offeredStop) ? UNAVAILABLE_RESULT : NO_STOP_RESULT;
    }

    /**
     * Stop-first risk: the anchor distance, falling back to the distance
     * between a positive entry and the fallback price; NaN when neither gives
     * a usable distance.
     */
    public static double riskDistance(int contracts, boolean isLong,
                                      double referenceStop, double referenceTarget,
                                      double averageEntry, double fallbackPrice) {
        double distance = distanceBetween(contracts, isLong, referenceStop, referenceTarget);
        if (!Double.isNaN(distance)) {
            return distance;
        }
        // This is written as a negation, so a NaN entry passes; the distance is then NaN and fails
        // the EPSILON test.
        if (!(averageEntry <= 0) && !Double.isNaN(fallbackPrice)) {
            double fallbackDistance = Math.abs(averageEntry - fallbackPrice);
            return fallbackDistance > TradeMetrics.EPSILON ? fallbackDistance : Double.NaN;
        }
        return Double.NaN;
    }

    /** Per-contract ratio for an already resolved risk distance, NaN when the distance is missing. */
    public static double ratioForDistance(double distance, double grossResult, int contracts) {
        if (Double.isNaN(distance)) {
            return Double.NaN;
        }
        return RatioMath.perContract(grossResult, distance, contracts);
    }
}

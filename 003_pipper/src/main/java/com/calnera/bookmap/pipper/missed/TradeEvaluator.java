package com.calnera.bookmap.pipper.missed;

import java.util.function.ToDoubleFunction;

/**
 * Turns a classification into a counted amount: gross, or for a net basis in dollars the
 * value minus the estimated fees, or a status saying why it cannot be counted.
 */
public final class TradeEvaluator {
    /** The fee basis for turning a classification into counted money. */
    public enum FeeBasis {
        GROSS,
        NET_RECORDED,
        NET_ESTIMATE;

        public static FeeBasis fromCode(int code) {
            // Code 1 is NET_RECORDED and 2 is NET_ESTIMATE. Every other code, including 0 and
            // negatives, is GROSS.
            return code == 1 ? NET_RECORDED : code == 2 ? NET_ESTIMATE : GROSS;
        }

        public boolean isNet() {
            return this != GROSS;
        }
    }

    public enum Status {
        KNOWN,         // counted (rValue/fees below)
        UNKNOWN,       // no usable classification or value
        NEEDS_FEES,    // net basis, but no fees to estimate with
        NO_SIZE        // net basis, but no size recorded for this trade
    }

    /** The evaluation: a status plus the counted amounts (valid only if KNOWN). */
    public static final class Evaluation {
        public final Status status;
        public final double rValue;
        public final double fees;

        /**
         * rValue and fees are NaN for every status but KNOWN.
         */
        Evaluation(Status status, double rValue, double fees) {
            this.status = status;
            this.rValue = rValue;
            this.fees = fees;
        }

        public boolean isKnown() {
            return status == Status.KNOWN;
        }
    }

    private TradeEvaluator() {
    }

    /**
     * Gross or points: counted as-is. Net in dollars: the value minus the fee estimate; no size
     * or no usable fees give NO_SIZE or NEEDS_FEES instead.
     */
    public static Evaluation evaluate(MissedTrade trade,
                                      TradeStateClassifier.Classification classification,
                                      FeeBasis feeBasis, boolean dollars,
                                      ToDoubleFunction<MissedTrade> estimate) {
        // This is checked before the fee basis, so an unusable classification is UNKNOWN even on a
        // net basis.
        if (classification == null || classification.result == TradeStateClassifier.Result.UNKNOWN) {
            return new Evaluation(Status.UNKNOWN, Double.NaN, Double.NaN);
        }
        double value = classification.valueFor(dollars);
        if (!Double.isFinite(value)) {
            return new Evaluation(Status.UNKNOWN, Double.NaN, Double.NaN);
        }
        // A null basis counts as gross. A points value (dollars false) never takes fees, and its
        // fees are 0.
        if (feeBasis == null || !feeBasis.isNet() || !dollars) {
            return new Evaluation(Status.KNOWN, value, 0);
        }
        // Size is checked before fees, so the estimator is not called for a trade with no plan or
        // no contracts.
        int size = trade != null && trade.plan != null ? trade.plan.maxIndex : 0;
        if (size <= 0) {
            return new Evaluation(Status.NO_SIZE, Double.NaN, Double.NaN);
        }
        double fees = estimate == null ? Double.NaN : estimate.applyAsDouble(trade);
        // A missing estimator, or a NaN, infinite or negative estimate, gives NEEDS_FEES. Zero
        // fees are accepted.
        if (!Double.isFinite(fees) || fees < 0) {
            return new Evaluation(Status.NEEDS_FEES, Double.NaN, Double.NaN);
        }
        // For example, 250 with a 12.5 fee estimate counts 237.5.
        return new Evaluation(Status.KNOWN, value - fees, fees);
    }
}

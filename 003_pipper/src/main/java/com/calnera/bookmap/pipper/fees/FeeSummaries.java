/*
 * Condenses a NetPnlCalculator result into a FeeSummary that holds a net value, a fee, a third
 * amount and an EstimateSource that tells where they came from. The long summarize first calls
 * NetPnlCalculator.calculate with an empty fallback. When that gives a net after the saved fee,
 * the summary holds that net and fee as SAVED_RESOLVED. Otherwise it holds the current-profile
 * estimate. The one-argument summarize always takes the estimate path.
 */
package com.calnera.bookmap.pipper.fees;

import com.calnera.bookmap.pipper.fees2.ContractSpec;

public final class FeeSummaries {
    public static final int FORMAT_VERSION = 1;

    private FeeSummaries() {
    }

    public enum EstimateSource {
        SAVED_RESOLVED,
        FILL_DERIVED_ESTIMATE,
        BASELINE_ROUND_TRIP_ESTIMATE,
        UNAVAILABLE
    }

    /** Result summary with provenance. */
    public static final class FeeSummary {
        /**
         * NaN when no value is available; isAvailable checks this together with source.
         */
        private final double netPnl;
        private final double fee;
        /**
         * In estimate-based summaries this holds the estimated slippage field, which
         * NetPnlCalculator fills with the resolved fee's basis amount.
         */
        private final double feeInput;
        private final EstimateSource source;
        private final String note;

        FeeSummary(double netPnl, double fee, double feeInput,
                   EstimateSource source, String note) {
            this.netPnl = netPnl;
            this.fee = fee;
            this.feeInput = feeInput;
            this.source = source;
            this.note = note;
        }

        public double getNetPnl() { return netPnl; }
        public double getFee() { return fee; }
        public double getFeeInput() { return feeInput; }
        public EstimateSource getSource() { return source; }
        public String getNote() { return note; }

        /** True when the source is not unavailable and the net value is finite. */
        public boolean isAvailable() {
            // For example, a FILL_DERIVED_ESTIMATE summary whose net is NaN still reports false.
            return source != EstimateSource.UNAVAILABLE && Double.isFinite(netPnl);
        }
    }

    public static FeeSummary summarize(double grossPnl, boolean grossKnown,
                                        TradeFee fee,
                                        FeeProfileRegistry registry,
                                        String symbol,
                                        ContractSpec.AssetClass assetClass,
                                        int currentOpenPositionSize,
                                        double completeFillBuyTurnover,
                                        double completeFillSellTurnover) {
        // With an empty fallback, the saved side depends only on the TradeFee's own amount and
        // status, plus whatever the fallback's availability selects.
        NetPnlCalculator.NetPnlResult result = NetPnlCalculator.calculate(grossPnl, grossKnown, fee,
            ModeDefaults.Fallback.empty(), registry, symbol, assetClass,
            currentOpenPositionSize, completeFillBuyTurnover, completeFillSellTurnover);
        // A finite saved net is preferred over any estimate.
        if (result.hasNetPnl()) {
            return new FeeSummary(result.getNetPnl(), result.getFee(), result.getFeeInput(),
                EstimateSource.SAVED_RESOLVED, result.getNote());
        }
        // Maps the calculator's FeeSource to EstimateSource; the calculator's SAVED_RESOLVED and
        // UNAVAILABLE both become UNAVAILABLE here.
        EstimateSource source = result.getFeeSource() == NetPnlCalculator.FeeSource.FILL_DERIVED_ESTIMATE
            ? EstimateSource.FILL_DERIVED_ESTIMATE
            : result.getFeeSource() == NetPnlCalculator.FeeSource.BASELINE_ROUND_TRIP_ESTIMATE
                ? EstimateSource.BASELINE_ROUND_TRIP_ESTIMATE
                : EstimateSource.UNAVAILABLE;
        return new FeeSummary(result.getEstimatedNet(), result.getEstimatedFee(),
            result.getEstimatedSlippage(), source, result.getNote());
    }

    /** Build a FeeSummary from a NetPnlCalculator result's current-profile estimate. */
    public static FeeSummary summarize(NetPnlCalculator.NetPnlResult result) {
        // A null result gives an all-NaN UNAVAILABLE summary with a fixed note instead of
        // throwing.
        if (result == null) {
            return new FeeSummary(Double.NaN, Double.NaN, Double.NaN,
                EstimateSource.UNAVAILABLE, "fee estimate unavailable");
        }
        EstimateSource source;
        if (result.getFeeSource() == NetPnlCalculator.FeeSource.FILL_DERIVED_ESTIMATE) {
            source = EstimateSource.FILL_DERIVED_ESTIMATE;
        } else if (result.getFeeSource() == NetPnlCalculator.FeeSource.BASELINE_ROUND_TRIP_ESTIMATE) {
            source = EstimateSource.BASELINE_ROUND_TRIP_ESTIMATE;
        } else {
            source = EstimateSource.UNAVAILABLE;
        }
        // Unlike the long overload, a finite saved net in result is not used here; only the
        // estimate fields are copied.
        return new FeeSummary(result.getEstimatedNet(), result.getEstimatedFee(),
            result.getEstimatedSlippage(), source, result.getNote());
    }

}

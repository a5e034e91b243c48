/*
 * Computes a trade's net P&L from its gross P&L and its saved fee record, and alongside it an
 * estimate of the fee under the currently configured fee profiles. calculate is the single path.
 * It picks the fee from a fallback override, the record's captured override or the record's own
 * amount. It blanks that fee unless its status is RESOLVED or NONE, subtracts it from gross, then
 * runs estimateFees and packs both results into a NetPnlResult. netPnl and pnlFor call calculate
 * with a null registry, so their estimate is always unavailable, and aggregate sums netPnl across
 * parallel inputs.
 */
package com.calnera.bookmap.pipper.fees;

import com.calnera.bookmap.pipper.fees2.ContractSpec;
import java.util.List;

/**
 * Pure, single source of truth for trade-level net P&amp;L and aggregate fee totals.
 *
 * <p>Rules:
 * <ul>
 *   <li><b>Net = gross − resolved fee.</b> Computed only when the trade's fee is
 *       {@link ResolutionStatus#RESOLVED} or {@link ResolutionStatus#NONE}; otherwise the
 *       result is {@link Double#NaN} (never silently the gross, never invented).</li>
 *   <li><b>$ unavailable → net unavailable.</b> If the trade dollar value is unknown
 *       ({@code grossKnown == false} / non-finite), net is {@link Double#NaN}.</li>
 * </ul>
 *
 * <p>Aggregates ({@link #aggregate}) sum net P&amp;L over <em>resolved-only</em> trades and
 * report a coverage count; unknown trades are excluded, never substituted with gross.
 */
public final class NetPnlCalculator {

    private NetPnlCalculator() {
    }

    /** Which P&amp;L value to select. */
    public enum PnlBasis {
        GROSS,
        NET_AFTER_RESOLVED_FEES,
        NET_ESTIMATE_CURRENT_PROFILES
    }

    /** Origin of the fee amount surfaced for display/estimation. */
    public enum FeeSource {
        SAVED_RESOLVED,
        FILL_DERIVED_ESTIMATE,
        BASELINE_ROUND_TRIP_ESTIMATE,
        UNAVAILABLE
    }

    /**
     * Net-P&amp;L result with its fee provenance.
     */
    public static final class NetPnlResult {
        /**
         * NaN when the dollar value is unknown, as produced by validGross.
         */
        private final double grossPnl;
        private final double fee;
        /**
         * The fee record's basis amount, copied whatever the fee's status turns out to be.
         */
        private final double feeInput;
        private final double netPnl;
        /**
         * This field and the next two are the current-profile estimate; all three are NaN when
         * estimateFees returns an unavailable estimate.
         */
        private final double estimatedFee;
        private final double estimatedSlippage;
        private final double estimatedNet;
        private final ResolutionStatus status;
        /**
         * Provenance of the saved fee, from the package-level FeeSource; the nested FeeSource in
         * feeSource below describes the estimate instead.
         */
        private final com.calnera.bookmap.pipper.fees.FeeSource source;
        private final FeeSource feeSource;
        private final String note;
        private final ModeDefaults.FeeOrigin feeOrigin;
        /**
         * Taken from the estimate's complete flag: true once estimateFees found a configured
         * profile, false when it stopped earlier on gross, instrument or profile.
         */
        private final boolean editable;
        /**
         * Not final because calculate sets it after construction.
         */
        private ContractSpec.AssetClass assetClass;

        private NetPnlResult(double grossPnl, double fee, double feeInput, double netPnl,
                             double estimatedFee, double estimatedSlippage, double estimatedNet,
                             ResolutionStatus status, com.calnera.bookmap.pipper.fees.FeeSource source, FeeSource feeSource,
                             String note, ModeDefaults.FeeOrigin feeOrigin,
                             boolean editable) {
            this.editable = editable;
            this.grossPnl = grossPnl;
            this.fee = fee;
            this.feeInput = feeInput;
            this.netPnl = netPnl;
            this.estimatedFee = estimatedFee;
            this.estimatedSlippage = estimatedSlippage;
            this.estimatedNet = estimatedNet;
            this.status = status;
            this.source = source;
            this.feeSource = feeSource;
            // A null note becomes empty, so callers can concatenate it without a null check.
            this.note = note == null ? "" : note;
            this.feeOrigin = feeOrigin;
        }

        public double getGrossPnl() {
            return grossPnl;
        }

        /** Resolved actual fee to subtract; {@link Double#NaN} when unresolved/unavailable. */
        public double getFee() {
            return fee;
        }

        /**
         * GROSS falls through to grossPnl; for example, NET_AFTER_RESOLVED_FEES with an unresolved
         * fee returns NaN, never the gross.
         */
        public double valueFor(PnlBasis basis) {
            if (basis == PnlBasis.NET_AFTER_RESOLVED_FEES) {
                return netPnl;
            }
            if (basis == PnlBasis.NET_ESTIMATE_CURRENT_PROFILES) {
                return estimatedNet;
            }
            return grossPnl;
        }

        public boolean hasValueFor(PnlBasis basis) {
            return Double.isFinite(valueFor(basis));
        }

        public double getFeeInput() {
            return feeInput;
        }

        /**
         * Net P&amp;L; {@link Double#NaN} when $ is unavailable or the fee is unresolved.
         */
        public double getNetPnl() {
            return netPnl;
        }

        public double getEstimatedFee() {
            return estimatedFee;
        }

        public double getEstimatedSlippage() {
            return estimatedSlippage;
        }

        public double getEstimatedNet() {
            return estimatedNet;
        }

        public ResolutionStatus getStatus() {
            return status;
        }

        public com.calnera.bookmap.pipper.fees.FeeSource getSource() {
            return source;
        }

        public FeeSource getFeeSource() {
            return feeSource;
        }

        public String getNote() {
            return note;
        }

        public ModeDefaults.FeeOrigin getFeeOrigin() {
            return feeOrigin;
        }

        public boolean isEditable() {
            return editable;
        }

        public ContractSpec.AssetClass getAssetClass() {
            return assetClass;
        }

        public boolean hasGrossPnl() {
            return Double.isFinite(grossPnl);
        }

        public boolean hasNetPnl() {
            return Double.isFinite(netPnl);
        }

        public boolean hasEstimatedNet() {
            return Double.isFinite(estimatedNet);
        }
    }

    /** Result of a fee estimate. */
    private static final class FeeEstimate {
        final double estimatedFee;
        final double estimatedSlippage;
        final double estimatedNet;
        final FeeSource source;
        final String note;

        /**
         * Returns this so the call can chain onto a constructor or onto unavailable().
         */
        FeeEstimate markComplete() {
            complete = true;
            return this;
        }

        FeeEstimate(double estimatedFee, double estimatedSlippage,
                    double estimatedNet, FeeSource source, String note) {
            this.estimatedFee = estimatedFee;
            this.estimatedSlippage = estimatedSlippage;
            this.estimatedNet = estimatedNet;
            this.source = source;
            this.note = note;
        }

        /**
         * Set only through markComplete, so estimates that stop before a fee profile is found stay
         * false.
         */
        boolean complete;

        /**
         * A null note is replaced by a fixed default text.
         */
        static FeeEstimate unavailable(String note) {
            return new FeeEstimate(
                Double.NaN, Double.NaN, Double.NaN, FeeSource.UNAVAILABLE,
                note != null ? note : "fee estimate unavailable"
            );
        }
    }

    /** Aggregate fee/coverage summary over a set of trades. */
    public static final class FeeTotals {
        private final double totalFees;
        private final int resolvedCount;
        private final int tradeCount;

        FeeTotals(double totalFees, int resolvedCount, int tradeCount) {
            this.totalFees = totalFees;
            this.resolvedCount = resolvedCount;
            this.tradeCount = tradeCount;
        }

        public double getTotalFees() {
            return totalFees;
        }

        public int getResolvedCount() {
            return resolvedCount;
        }

        public int getTradeCount() {
            return tradeCount;
        }

        /**
         * For example, 3 resolved out of 5 trades reads "3/5 fees resolved".
         */
        public String describe() {
            return resolvedCount + "/" + tradeCount + " fees resolved";
        }
    }

    /** Canonical pure P&L entry point retaining provenance. */
    public static NetPnlResult calculate(double grossPnl, boolean grossKnown, TradeFee trade,
                                         ModeDefaults.Fallback fallback,
                                         FeeProfileRegistry registry, String symbol,
                                         ContractSpec.AssetClass assetClass,
                                         int currentOpenPositionSize,
                                         double completeFillBuyTurnover,
                                         double completeFillSellTurnover) {
        double gross = validGross(grossPnl, grossKnown);
        // A null record is handled as TradeFee.legacy(), and a null fallback as an empty one, so
        // the steps below never see null.
        TradeFee effectiveFee = trade == null ? TradeFee.legacy() : trade;
        ModeDefaults.Fallback effectiveFallback = fallback == null ? ModeDefaults.Fallback.empty() : fallback;
        double fee = Double.NaN;
        // feeInput is read from the record before any branch below replaces the fee.
        double feeInput = effectiveFee.getBasisAmount();
        ResolutionStatus status = effectiveFee.getStatus();
        com.calnera.bookmap.pipper.fees.FeeSource source = effectiveFee.getFeeSource();
        String message;
        ModeDefaults.FeeOrigin feeOrigin = null;
        // An UNAVAILABLE fallback forces UNRESOLVED status and leaves fee NaN, using the
        // fallback's message or a default when it is empty.
        if (effectiveFallback.availability() == ModeDefaults.Availability.UNAVAILABLE) {
            status = ResolutionStatus.UNRESOLVED;
            source = com.calnera.bookmap.pipper.fees.FeeSource.UNRESOLVED;
            message = effectiveFallback.message().isEmpty()
                ? "execution-fee sidecar unavailable" : effectiveFallback.message();
        } else if (effectiveFallback.availability() == ModeDefaults.Availability.AVAILABLE
            && effectiveFallback.override() != null) {
            // An AVAILABLE fallback with an override decides by origin: OVERRIDE takes the
            // override's value as resolved, and any other origin uses the record's captured
            // override fee.
            feeOrigin = effectiveFallback.override().origin();
            if (feeOrigin == ModeDefaults.FeeOrigin.OVERRIDE) {
                fee = effectiveFallback.override().value();
                status = ResolutionStatus.RESOLVED;
                source = com.calnera.bookmap.pipper.fees.FeeSource.TRADE_OVERRIDE;
                message = "saved explicit fee override";
            } else {
                fee = effectiveFee.getOverrideFee();
                source = effectiveFee.getOverrideSource();
                // For example, a captured fee of 0 becomes NONE and nets to the gross, while a
                // negative one becomes UNRESOLVED.
                status = feeStatus(fee);
                message = "saved Use captured fee choice";
            }
        } else {
            // With no fallback choice, the record's own fee amount and status are used unchanged.
            fee = effectiveFee.getFeeAmount();
            message = effectiveFee.getFeeSource() == com.calnera.bookmap.pipper.fees.FeeSource.TRADE_OVERRIDE
                ? "legacy embedded fee override"
                : "captured close-time fee evidence";
        }
        // Any fee that is not RESOLVED or NONE, or is not finite, becomes NaN, so the net below is
        // NaN rather than the gross; for example, RESOLVED with a NaN amount still gives NaN.
        if (!isResolved(status) || !Double.isFinite(fee)) {
            fee = Double.NaN;
        }
        // For example, gross 150.00 and fee 2.30 give a net of 147.70.
        double net = Double.isFinite(gross) && Double.isFinite(fee) ? subtract(gross, fee) : Double.NaN;
        // The estimate is computed whether or not the saved fee resolved, so a trade can show an
        // estimate next to an unavailable net.
        FeeEstimate estimate = estimateFees(
            gross, registry, symbol, assetClass, currentOpenPositionSize,
            completeFillBuyTurnover, completeFillSellTurnover);
        // The note joins the saved-fee message and the estimate's note, for example "captured
        // close-time fee evidence; current-profile scenario: gross P&L unavailable".
        String note = message + "; current-profile scenario: " + estimate.note;
        NetPnlResult result = new NetPnlResult(
            gross, fee, feeInput, net, estimate.estimatedFee, estimate.estimatedSlippage,
            estimate.estimatedNet, status, source, estimate.source, note,
            feeOrigin, estimate.complete);
        result.assetClass = assetClass;
        return result;
    }

    /** Non-finite/unknown gross cannot receive a net value. */
    public static double validGross(double grossPnl, boolean grossKnown) {
        // For example, (25.0, false) gives NaN, and so does (Infinity, true).
        return grossKnown && Double.isFinite(grossPnl) ? grossPnl : Double.NaN;
    }

    /**
     * Net P&amp;L for one trade.
     *
     * @param grossPnl   trade gross P&amp;L; {@link Double#NaN} when $ is unavailable
     * @param grossKnown whether the dollar value is known
     * @param fee        the trade's fee record (may be null → treated as legacy/unresolved)
     */
    public static double netPnl(double grossPnl, boolean grossKnown, TradeFee fee) {
        // A null registry makes the estimate unavailable, so only the record's fee affects the
        // result.
        return calculate(grossPnl, grossKnown, fee, ModeDefaults.Fallback.empty(), null, null,
            null, 0, 0d, 0d).getNetPnl();
    }

    /** Select the requested trade-level metric; P&amp;L fallbacks are never fees. */
    public static double pnlFor(PnlBasis basis, double grossPnl, boolean grossKnown,
                                TradeFee fee) {
        // For the same reason, NET_ESTIMATE_CURRENT_PROFILES always yields NaN through this
        // method.
        return calculate(grossPnl, grossKnown, fee, ModeDefaults.Fallback.empty(), null, null,
            null, 0, 0d, 0d).valueFor(basis);
    }

    /**
     * Sum net P&amp;L over parallel arrays of trades.
     *
     * @param grossPnls per-trade gross P&amp;L ({@link Double#NaN} when $ unknown)
     * @param grossKnown per-trade $-known flags
     * @param fees      per-trade fee records (nulls allowed → legacy/unresolved)
     * @return totals over resolved-only trades plus coverage; never substitutes gross for a
     *         missing fee. If no trade resolves, totalFees is {@link Double#NaN}.
     */
    public static FeeTotals aggregate(double[] grossPnls, boolean[] grossKnown, List<TradeFee> fees) {
        // Uses the shortest of the three inputs, with null counting as zero; for example, 5
        // grosses, 5 flags and 4 fees give 4 trades.
        int n = Math.min(grossPnls == null ? 0 : grossPnls.length,
            Math.min(grossKnown == null ? 0 : grossKnown.length,
                fees == null ? 0 : fees.size()));
        double total = 0d;
        int resolved = 0;
        for (int i = 0; i < n; i++) {
            // A null entry in fees is handled by calculate as a legacy record.
            double net = netPnl(grossPnls[i], grossKnown[i], fees.get(i));
            if (Double.isFinite(net)) {
                total += net;
                resolved++;
            }
            // Unknown/unresolved/unavailable trades are EXCLUDED, not substituted with gross.
        }
        // NaN when no trade resolved, so that case reads as no value rather than a total of 0.
        return new FeeTotals(resolved == 0 ? Double.NaN : total, resolved, n);
    }

    // -------------------------------------------------------------------------
    // Fee estimation
    // -------------------------------------------------------------------------

    private static FeeEstimate estimateFees(double grossPnl, FeeProfileRegistry registry,
                                            String symbol, ContractSpec.AssetClass assetClass,
                                            int currentOpenPositionSize,
                                            double completeFillBuyTurnover,
                                            double completeFillSellTurnover) {
        // The checks run in order, and the first one that fails supplies the note.
        if (!Double.isFinite(grossPnl)) {
            return FeeEstimate.unavailable("gross P&L unavailable");
        }
        // Only FUTURE, STOCK and CRYPTO are estimated; any other class or a blank symbol stops
        // here.
        if (registry == null || isBlank(symbol) || assetClass == null
            || (assetClass != ContractSpec.AssetClass.FUTURE
                && assetClass != ContractSpec.AssetClass.STOCK
                && assetClass != ContractSpec.AssetClass.CRYPTO)) {
            return FeeEstimate.unavailable("explicit instrument and asset classification required");
        }
        // The registry picks a profile for the symbol and class; a null profile means there is
        // nothing to estimate with.
        FeeProfileRegistry.Resolution resolved = registry.resolve(symbol, assetClass);
        if (resolved.getProfile() == null) {
            return FeeEstimate.unavailable("no applicable configured fee profile");
        }
        // Negative or non-finite turnover rejects the estimate, instead of being clamped to zero
        // as FillTurnover would.
        boolean invalidFill = !Double.isFinite(completeFillBuyTurnover)
            || !Double.isFinite(completeFillSellTurnover)
            || completeFillBuyTurnover < 0d || completeFillSellTurnover < 0d;
        if (invalidFill) {
            return FeeEstimate.unavailable("saved turnover is malformed").markComplete();
        }
        // One positive side is enough; for example, buy 5000 with sell 0 still takes the fill
        // path.
        boolean hasFillTurnover = completeFillBuyTurnover > 0d || completeFillSellTurnover > 0d;
        FillTurnover turnover;
        FeeSource feeSource;
        String note;
        if (hasFillTurnover) {
            // Passed as balanced even when the two sides differ.
            turnover = FillTurnover.balanced(completeFillBuyTurnover, completeFillSellTurnover);
            feeSource = FeeSource.FILL_DERIVED_ESTIMATE;
            note = "estimate from saved balanced fill turnover";
        } else {
            // Exit turnover is approximated by the starting entry size.
            if (currentOpenPositionSize <= 0) {
                return FeeEstimate.unavailable(
                    "positive saved turnover or starting size required").markComplete();
            }
            // For example, a starting size of 2 is used as 2 bought and 2 sold.
            turnover = FillTurnover.balanced(currentOpenPositionSize, currentOpenPositionSize);
            feeSource = FeeSource.BASELINE_ROUND_TRIP_ESTIMATE;
            note = "assumes one round trip from starting size; adds/scales excluded";
        }
        // FeeResolver turns the profile, its source and the turnover into a TradeFee.
        TradeFee resolvedFee = FeeResolver.resolve(resolved.getProfile(), resolved.getSource(), turnover);
        if (!resolvedFee.isResolved() || !Double.isFinite(resolvedFee.getFeeAmount())) {
            // The unavailable estimate carries the resolver's own note.
            return FeeEstimate.unavailable(resolvedFee.getNote()).markComplete();
        }
        // The estimated net is gross minus fee, for example 150.00 − 4.60 = 145.40; the slippage
        // slot holds the resolved basis amount.
        return new FeeEstimate(
            resolvedFee.getFeeAmount(),
            resolvedFee.getBasisAmount(),
            grossPnl - resolvedFee.getFeeAmount(),
            feeSource,
            note
        ).markComplete();
    }

    private static double subtract(double gross, double fee) {
        return gross + -fee;
    }

    private static boolean isResolved(ResolutionStatus status) {
        // NONE counts as resolved, so a zero-fee trade nets to its gross.
        return status == ResolutionStatus.RESOLVED || status == ResolutionStatus.NONE;
    }

    private static ResolutionStatus feeStatus(double amount) {
        // NaN, infinite or negative amounts are UNRESOLVED, 0 is NONE and any positive amount is
        // RESOLVED.
        if (!Double.isFinite(amount) || amount < 0d) {
            return ResolutionStatus.UNRESOLVED;
        }
        return amount == 0d ? ResolutionStatus.NONE : ResolutionStatus.RESOLVED;
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}

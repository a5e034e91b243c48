package com.calnera.bookmap.pipper.fees;

import com.calnera.bookmap.pipper.fees2.ContractSpec;
import java.util.Locale;

/**
 * The fee-related text shown for a trade: where its fee came from, its net P&amp;L
 * and the next step, if any.
 */
public final class FeeMessages {

    private FeeMessages() {
    }

    /** The single fee status a screen shows. */
    public enum FeeStatus {
        KNOWN,
        NOT_SET,
        /** No fee was captured when the trade closed. */
        SET_AFTER_CLOSE,
        /** A fee was captured, but could not be worked out for this trade. */
        NOT_WORKED_OUT
    }

    /** The three lines every fee surface renders: fee source, net P&L, next step. */
    public static final class FeeMessage {
        public final FeeStatus status;
        /** e.g. "Fees: $2.30 (your futures default)" / "Fees: not set for ..." */
        public final String feeText;
        /** e.g. "Net P&L: +$148.00" */
        public final String pnlText;
        /** The action/next-step line the screen shows under the pair; null when none. */
        public final String action;
        /** True when the screen must offer fee entry for THIS trade. */
        public final boolean canDeriveAfterClose;

        FeeMessage(FeeStatus status, String feeText, String pnlText,
                   String action, boolean canDeriveAfterClose) {
            this.status = status;
            this.feeText = feeText;
            this.pnlText = pnlText;
            this.action = action;
            this.canDeriveAfterClose = canDeriveAfterClose;
        }
    }

    /**
     * Render the fee/P&amp;L message for a trade.
     *
     * @param result     the trade's net-P&amp;L result (status/source/notes)
     * @param fee        the trade's own captured fee record
     * @param instrument the trade's symbol ("this instrument" when unknown)
     */
    public static FeeMessage forTrade(NetPnlCalculator.NetPnlResult result,
                                      TradeFee fee, String instrument) {
        // A null or blank instrument reads as "this instrument".
        String what = instrument == null || instrument.trim().isEmpty()
            ? "this instrument" : instrument.trim();
        // result must be non-null. A null here means gross is known but net is not; every branch
        // below swaps in "needs fees" wording.
        String net = !result.hasGrossPnl()
            ? "Net P&L: not available (dollar value not known)"
            : result.hasNetPnl()
                ? "Net P&L: " + formatSignedMoney(result.getNetPnl())
                : null;

        double reportedFee = result.getFee();
        // A finite fee always means KNOWN, even when net is unavailable because gross is unknown.
        if (Double.isFinite(reportedFee)) {
            String source = "Fees: " + formatMoney(reportedFee)
                + " (" + sourceText(result, what) + ")";
            return new FeeMessage(FeeStatus.KNOWN, source,
                net == null ? "Net P&L: needs fees" : net, null, false);
        }

        // "No captured fee" covers a null record, LEGACY_UNAVAILABLE, or a record with neither
        // profile id nor basis.
        boolean noCapturedFee = fee == null
            || fee.getStatus() == ResolutionStatus.LEGACY_UNAVAILABLE
            || (fee.getProfileId() == null && fee.getBasis() == null);
        // NOT_SET applies only when the current-profile estimate did not complete; it is the only
        // case that offers fee entry.
        if (noCapturedFee && !result.isEditable()) {
            return new FeeMessage(FeeStatus.NOT_SET, "Fees: not set for " + what,
                net == null ? "Net P&L: needs fees" : net,
                "Set fees for " + what + " to see Net P&L", true);
        }
        // The estimate completed, so a fee setting exists now but was not recorded at close.
        if (noCapturedFee) {
            return new FeeMessage(FeeStatus.SET_AFTER_CLOSE, "Fees: not recorded when this trade closed",
                net == null ? "Net P&L: needs this trade's fee" : net, null, false);
        }
        // Captured evidence exists but did not resolve to an amount.
        return new FeeMessage(FeeStatus.NOT_WORKED_OUT,
            "Fees: could not be worked out for this trade (the contract count was "
                + "not clear).",
            net == null ? "Net P&L: needs this trade's fee" : net, null, false);
    }

    static String sourceText(NetPnlCalculator.NetPnlResult result,
                             String instrument) {
        // An explicit override origin wins over the recorded provenance.
        if (result.getFeeOrigin() == ModeDefaults.FeeOrigin.OVERRIDE) {
            return "you entered it for this trade";
        }
        switch (result.getSource()) {
            case PROFILE:
                return "your " + instrument + " fee setting";
            case ASSET_CLASS_DEFAULT:
                return assetDefaultText(result.getAssetClass());
            case TRADE_OVERRIDE:
                return "you entered it for this trade";
            case NONE:
                return "you set no fee";
            // Any other provenance reads as recorded at close.
            default:
                return "recorded at close";
        }
    }

    static String assetDefaultText(ContractSpec.AssetClass assetClass) {
        if (assetClass == null) {
            return "your default for this type";
        }
        switch (assetClass) {
            case FUTURE:
                return "your futures default";
            case STOCK:
                return "your stocks default";
            case CRYPTO:
                return "your crypto default";
            default:
                return "your default for this type";
        }
    }

    /** The saved trade's own recorded fee line, null when none was captured. */
    public static String recordedFeeText(TradeFee fee) {
        // Keyed only on a finite override fee; the basis text is optional.
        if (fee == null || !Double.isFinite(fee.getOverrideFee())) {
            return null;
        }
        return "Fee recorded at close: " + formatMoney(fee.getOverrideFee())
            + (fee.getBasis() == null ? "" : " \u00b7 " + lowerFirst(fee.getBasis().getDescription()));
    }

    /** Diagnostics / Details phrasing of the recorded fee. */
    public static String recordedFeeDetail(TradeFee fee) {
        if (fee == null || !Double.isFinite(fee.getOverrideFee())) {
            return "Fee recorded when the trade closed: none";
        }
        return "Fee recorded when the trade closed: " + formatMoney(fee.getOverrideFee())
            + (fee.getBasis() == null ? ""
               : " (" + lowerFirst(fee.getBasis().getDescription()) + ")");
    }

    /**
     * The one-line explanation of where the fee came from. Plain words only — the
     * band never says "captured", "override" or a profile id.
     *
     * @param result  the trade's net-P&amp;L result
     * @param trade   the trade's captured fee record (nullable)
     * @param clipped whether the fees cannot be read
     */
    public static String statusText(NetPnlCalculator.NetPnlResult result,
                                    TradeFee trade, boolean clipped) {
        // Check order matters: unreadable fees first, then saved origin, then a legacy embedded
        // override, then whether a fee is finite.
        return clipped
            ? "Your fees can't be read right now. Details are in Diagnostics."
            : result.getFeeOrigin() == ModeDefaults.FeeOrigin.OVERRIDE
            ? "Using the fee you entered."
            : result.getFeeOrigin() == ModeDefaults.FeeOrigin.CAPTURED
                ? "Using the fee recorded at close."
                : trade != null && trade.getFeeSource() == FeeSource.TRADE_OVERRIDE
                    ? "Using a fee entered in an older version."
                    : Double.isFinite(result.getFee())
                        ? "Using the fee recorded at close." : "No fee recorded for this trade.";
    }

    /** Lower-case the first character: ", fee of $5.00" reads, ", Fee of $5.00" does not. */
    static String lowerFirst(String text) {
        return text == null || text.isEmpty()
            ? "" : Character.toLowerCase(text.charAt(0)) + text.substring(1);
    }

    // Locale.ROOT keeps '.' as the decimal separator whatever the user's locale;
    // '%.2f' alone is locale-sensitive.
    public static String formatMoney(double value) {
        // The sign is dropped; formatSignedMoney adds it. Example: -1234.5 gives "$1,234.50".
        return String.format(Locale.ROOT, "$%,.2f", Math.abs(value))
            .replace("$-", "$");
    }

    public static String formatSignedMoney(double value) {
        // Values above -1e-9 get "+". Example: -3 gives "-$3.00", and -1e-10 gives "+$0.00".
        return (value < -1e-9 ? "-" : "+") + formatMoney(value);
    }
}

/*
 * Works out an amount for a missed trade and returns the estimated fee that NetPnlCalculator gives
 * for the trade's planned contract count at zero gross P&L. The resolver turns the instrument name
 * into a ResolvedInstrument. Its symbol and type are mapped through SymbolCatalog to a category,
 * and that category is matched to an AssetClass. Missing input, an unresolved instrument, or a
 * negative or non-finite estimate gives NaN.
 */
package com.calnera.bookmap.pipper.missed;

import com.calnera.bookmap.pipper.analytics.chart.SymbolCatalog;
import com.calnera.bookmap.pipper.fees.FeeProfileRegistry;
import com.calnera.bookmap.pipper.fees.ModeDefaults;
import com.calnera.bookmap.pipper.fees.NetPnlCalculator;
import com.calnera.bookmap.pipper.fees.TradeFee;
import com.calnera.bookmap.pipper.fees2.ContractSpec;
import com.calnera.bookmap.pipper.fees2.ResolvedInstrument;

import java.util.function.Function;

/**
 * Computes the dollar amount of a missed trade from its instrument and
 * planned contract count. Returns NaN when it cannot be computed (missing
 * plan, unresolvable instrument) or when the result is negative or not
 * finite.
 */
public final class MissedAmountCalc {

    private MissedAmountCalc() {
    }

    public static double missedAmount(final MissedTrade trade,
            final Function<String, ResolvedInstrument> resolver,
            final FeeProfileRegistry fees,
            final SymbolCatalog.SymbolIndex index) {
        // plan.maxIndex is the count passed to NetPnlCalculator below, so a zero or negative count
        // returns NaN before any lookup is made.
        if (trade == null || trade.instrument == null || trade.plan == null
                || trade.plan.maxIndex <= 0 || fees == null) {
            return Double.NaN;
        }
        final ResolvedInstrument resolved = resolver == null
                ? null : resolver.apply(trade.instrument);
        if (resolved == null) {
            return Double.NaN;
        }
        final String symbol = resolved.getKey() == null
                ? null : resolved.getKey().getSymbol();
        final SymbolCatalog.ResolvedSymbol category =
                SymbolCatalog.resolveSymbolWithFallback(
                        symbol, trade.instrument,
                        resolved.getType() == null
                                ? null : resolved.getType().name(), index);
        // Recover the asset class from the catalog category name.
        ContractSpec.AssetClass assetClass = ContractSpec.AssetClass.UNKNOWN;
        // There is no break, but enum constant names are unique, so at most one candidate matches.
        // A category name with no matching constant leaves UNKNOWN.
        for (final ContractSpec.AssetClass candidate
                : ContractSpec.AssetClass.values()) {
            if (candidate.name().equals(category.getCategory())) {
                assetClass = candidate;
            }
        }
        // Gross P&L is 0.0, so only the fee side of the result is used. The raw instrument name is
        // passed when the resolved key has no symbol.
        final NetPnlCalculator.NetPnlResult net = NetPnlCalculator.calculate(
                0.0,
                true,
                TradeFee.legacy(),
                ModeDefaults.Fallback.defaults(),
                fees,
                symbol == null ? trade.instrument : symbol,
                assetClass,
                trade.plan.maxIndex, 0.0, 0.0);
        final double value = net.getEstimatedFee();
        // NaN, infinities and negative estimates all become NaN, so callers can treat any NaN as
        // "no amount".
        return Double.isFinite(value) && value >= 0.0 ? value : Double.NaN;
    }
}

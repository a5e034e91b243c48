/*
 * Turns a fee profile and a trade's fill turnover into a TradeFee record. resolve tests in order
 * for a missing profile, a NONE basis, and missing, unbalanced or unmatched turnover. It then
 * derives a basis amount from the turnover and multiplies it by the profile rate. Each failure
 * path yields an UNRESOLVED record with NaN amounts and a note giving the reason.
 */
package com.calnera.bookmap.pipper.fees;

import java.util.Collections;

/** Applies a profile to lifecycle turnover; missing or unbalanced evidence is never guessed. */
public final class FeeResolver {
    private FeeResolver() { }

    public static TradeFee resolve(FeeProfile profile, FeeSource source, FillTurnover fill) {
        if (profile == null) {
            return unresolvedResult(fill, "no explicit fee profile");
        }
        FeeBasis basis = profile.getBasis();
        if (basis == FeeBasis.NONE) {
            // A NONE basis resolves to a zero fee before any turnover is examined, so it needs no
            // fill evidence.
            return buildResult(profile, basis, 0d, 0d, FeeSource.NONE,
                    ResolutionStatus.NONE, fill, null);
        }
        // Missing or incomplete turnover evidence yields an unresolved audit result.
        if (fill == null || !fill.isBalanced()) {
            return rejectedResult(profile, fill,
                    fill == null ? "no fill-turnover evidence" : fill.getIncompleteReason());
        }
        // A fill must pass both isBalanced and isFullyMatched; each failure keeps its own audit
        // note.
        if (!fill.isFullyMatched()) {
            return rejectedResult(profile, fill, "opening-to-flat turnover is unbalanced");
        }

        double basisAmount;
        switch (basis) {
            case ROUND_TRIP_PER_CONTRACT:
                // Round-trip pricing charges on half the total turnover. For example, a total
                // turnover of 4 gives a basis amount of 2, and at a rate of 2.5 a fee of 5.
                basisAmount = fill.getTotalTurnover() / 2d;
                break;
            case PER_SIDE_PER_CONTRACT:
            case PER_EXECUTED_SHARE:
                basisAmount = fill.getTotalTurnover();
                break;
            case FLAT_PER_TRADE:
                // A flat fee counts the whole trade once, so the fee equals the rate.
                basisAmount = 1d;
                break;
            default:
                return rejectedResult(profile, fill, "unsupported fee basis");
        }
        double fee = basisAmount * profile.getRate();
        // A product that overflows to infinity or is NaN is reported as unresolved rather than
        // stored.
        if (!Double.isFinite(fee)) {
            return rejectedResult(profile, fill, "fee is not finite");
        }
        // A null source is recorded as UNRESOLVED even though the status stays RESOLVED.
        return buildResult(profile, basis, basisAmount, fee,
                source == null ? FeeSource.UNRESOLVED : source,
                ResolutionStatus.RESOLVED, fill, null);
    }

    /**
     * Records buy turnover as open and sell turnover as close, or zero when fill is null. It seeds
     * the override fee and source with the computed fee and source, so withRecordedFee on a fresh
     * result keeps the same fee.
     */
    private static TradeFee buildResult(FeeProfile profile, FeeBasis basis,
                                        double basisAmount, double fee, FeeSource source,
                                        ResolutionStatus status, FillTurnover fill,
                                        String audit) {
        double open = fill == null ? 0d : fill.getBuyTurnover();
        double close = fill == null ? 0d : fill.getSellTurnover();
        return new TradeFee(TradeFee.SCHEMA_VERSION,
                profile.getProfileId(), profile.getVersion(), basis,
                profile.getRate(), basisAmount, fee, source, status, open, close,
                audit, fee, source, Collections.<Marker>emptyList());
    }

    /**
     * Used when no profile exists, so the profile id, version and basis are empty along with the
     * amounts.
     */
    private static TradeFee unresolvedResult(FillTurnover fill, String audit) {
        return new TradeFee(TradeFee.SCHEMA_VERSION,
                null, 0L, null, Double.NaN, Double.NaN, Double.NaN,
                FeeSource.UNRESOLVED, ResolutionStatus.UNRESOLVED,
                fill == null ? 0d : fill.getBuyTurnover(),
                fill == null ? 0d : fill.getSellTurnover(), audit,
                Double.NaN, FeeSource.UNRESOLVED, Collections.<Marker>emptyList());
    }

    /**
     * Keeps the profile identity and rate so the record shows which rule failed, while the amounts
     * are NaN.
     */
    private static TradeFee rejectedResult(FeeProfile profile, FillTurnover fill,
            String audit) {
        return new TradeFee(TradeFee.SCHEMA_VERSION,
                profile.getProfileId(), profile.getVersion(), profile.getBasis(),
                profile.getRate(), Double.NaN, Double.NaN,
                FeeSource.UNRESOLVED, ResolutionStatus.UNRESOLVED,
                fill == null ? 0d : fill.getBuyTurnover(),
                fill == null ? 0d : fill.getSellTurnover(), audit,
                Double.NaN, FeeSource.UNRESOLVED, Collections.<Marker>emptyList());
    }
}

/*
 * Checks how net P&L is worked out. A futures fee profile is resolved against the fills and
 * subtracted from gross P&L, either through netPnl or through calculate. With calculate, a
 * fallback can carry a saved per-trade override from a FeeBook, and that override replaces the
 * profile fee. An unreadable FeeBook leaves net unresolved and keeps its reason as the note, and
 * unbalanced fills give NaN instead of an estimated fee.
 */
package com.calnera.bookmap.pipper.fees;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.bookmap.pipper.analytics.fees.profiles.Fallback;
import com.calnera.bookmap.pipper.fees.overrides.FeeBook;
import com.calnera.bookmap.pipper.fees.overrides.TradeKey;
import com.calnera.bookmap.pipper.fees.overrides.TradeValue;
import com.calnera.bookmap.pipper.fees2.ContractSpec;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class NetPnlCalculatorTest {

    /**
     * Charges 2.0 per contract for each round trip, so two closed contracts cost 4.0. That is why
     * a gross of 150 becomes 146 in the tests below.
     */
    private static final FeeProfile ES_FEE = new FeeProfile("fee-es", 1, "user|ES",
            ContractSpec.AssetClass.FUTURE, FeeBasis.ROUND_TRIP_PER_CONTRACT, 2.0);

    /**
     * Two contracts in and two out make the turnover balanced, which is what lets the fee resolve
     * to a number.
     */
    private static TradeFee closedTwoContracts() {
        return FeeResolver.resolve(ES_FEE, FeeSource.PROFILE, FillTurnover.balanced(2, 2));
    }

    /**
     * Fixes gross at 150 and the flag at true, and passes nulls and zeros for the rest, so only
     * the fallback changes between tests.
     */
    private static NetPnlCalculator.NetPnlResult calculate(ModeDefaults.Fallback fallback) {
        return NetPnlCalculator.calculate(150.0, true, closedTwoContracts(), fallback,
                null, null, null, 0, 0d, 0d);
    }

    @Test
    void netIsGrossLessTheCapturedFee() {
        assertEquals(146.0, NetPnlCalculator.netPnl(150.0, true, closedTwoContracts()), 1e-9);
        assertEquals(146.0, calculate(Fallback.defaultProfile()).getNetPnl(), 1e-9);
        // An unknown gross stays unknown: NaN in gives NaN out, whatever the fee is.
        assertTrue(Double.isNaN(NetPnlCalculator.netPnl(Double.NaN, false, closedTwoContracts())));
    }

    @Test
    void savedOverrideFromTheFeeBookWins() {
        FeeBook book = new FeeBook(Map.of(
                new TradeKey(TradeKey.Kind.ID, "t1", "ESZ6", "", ""),
                new TradeValue(ModeDefaults.FeeOrigin.OVERRIDE, 5.0, "typed", List.of(), true)),
                ModeDefaults.Availability.AVAILABLE, "");
        // The stored override of 5.0 replaces the profile's 4.0, so net is 150 − 5 = 145.
        NetPnlCalculator.NetPnlResult overridden = calculate(book.resolve("t1"));
        assertEquals(145.0, overridden.getNetPnl(), 1e-9);
        assertEquals(FeeSource.TRADE_OVERRIDE, overridden.getSource());
        assertEquals("Using the fee you entered.",
                FeeMessages.statusText(overridden, closedTwoContracts(), false));
        // The book has no entry for "t2", so the profile fee applies again and net stays at 146.
        assertEquals(146.0, calculate(book.resolve("t2")).getNetPnl(), 1e-9);
    }

    @Test
    void unreadableFeeBookLeavesNetUnknown() {
        FeeBook book = new FeeBook(Map.of(), ModeDefaults.Availability.UNAVAILABLE, "sidecar down");
        NetPnlCalculator.NetPnlResult result = calculate(book.resolve("t1"));
        assertFalse(result.hasNetPnl());
        assertEquals(ResolutionStatus.UNRESOLVED, result.getStatus());
        // The note starts with the reason string that was given to the FeeBook.
        assertTrue(result.getNote().startsWith("sidecar down"));
    }

    @Test
    void unbalancedFillsNeverGuessAFee() {
        // Two contracts in and only one out leave the turnover unbalanced, so no fee is resolved.
        TradeFee fee = FeeResolver.resolve(ES_FEE, FeeSource.PROFILE, FillTurnover.balanced(2, 1));
        assertTrue(Double.isNaN(NetPnlCalculator.netPnl(150.0, true, fee)));
    }
}

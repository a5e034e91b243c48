package com.calnera.bookmap.pipper.plan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

/** HUD warnings about the planned exit and the RN guide. */
class RiskMessagesTest {

    private static final RiskMessages.PriceFormatter FORMAT = new RiskMessages.PriceFormatter() {
        @Override public String formatPrice(double value) { return String.valueOf(value); }
        @Override public String formatPriceAt(double price, double tickSize) { return String.valueOf(price); }
        @Override public String formatAmount(double amount) { return String.valueOf(amount); }
    };

    @Test
    void warnsOnlyWhenPriceOrGuideIsPastThePlannedExit() {
        // Long with a planned exit at 95: a last price of 96 and a guide at 105 give nothing.
        assertTrue(RiskMessages.rnPriceWarnings(true, 96, 95, 105, true, 90, 0.25, FORMAT).isEmpty());
        List<RiskMessages.Alert> both = RiskMessages.rnPriceWarnings(true, 94, 95, 93, true, 90, 0.25, FORMAT);
        assertEquals(2, both.size());
        assertEquals("\u26a0 Past planned exit 95.0 \u00b7 emergency stop 90.0", both.get(0).text);
        assertEquals("\u26a0 RN 93.0 moved 2.0 past planned exit 95.0", both.get(1).text);
        // Short side, no stop and no exit leg: only the price warning, without the stop part.
        List<RiskMessages.Alert> shortSide = RiskMessages.rnPriceWarnings(false, 96, 95, 97, false, Double.NaN, 0.25, FORMAT);
        assertEquals(List.of("\u26a0 Past planned exit 95.0"), shortSide.stream().map(a -> a.text).toList());
        assertTrue(RiskMessages.rnPriceWarnings(true, 94, Double.NaN, 93, true, 90, 0.25, FORMAT).isEmpty());
    }
}

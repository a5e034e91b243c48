/*
 * Builds one trade through the record factory and checks the values derived from it. The trade
 * opens at T0 and closes 7 minutes later. Its timestamp is the close time, its durations are
 * resolved, and both hold durations are 7 minutes. Setup, symbol and a winning outcome also come
 * from the factory's arguments.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import static com.calnera.bookmap.pipper.analytics.chart.BTrades.MIN;
import static com.calnera.bookmap.pipper.analytics.chart.BTrades.T0;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BTradeRecordTest {

    @Test
    void factoryBuildsATradeWithCloseTimeHoldAndSetup() {
        // The trailing optional arguments are given as NaN, false or null, so only the core fields
        // feed what is checked below.
        TradeSummary trade = TradeRecordFactory.createTradeRecord("t1", 3, "live", T0, T0 + 7 * MIN,
                "acct", "ESZ6", "Breakout", "target", 6000.0, 6004.0, 200.0, 2,
                Double.NaN, Double.NaN, Double.NaN, false, Double.NaN, null, null, null, null);
        // The timestamp is the close time, not the open time.
        assertEquals(T0 + 7 * MIN, trade.getTimestamp());
        assertEquals(TradeStatus.RESOLVED, trade.durationsInfo().status());
        assertEquals(7 * MIN, trade.resolvedHoldDuration());
        // The resolved hold and the plain hold are both 7 * MIN, the span from open to close.
        assertEquals(7 * MIN, trade.holdDuration());
        assertEquals("Breakout", trade.setup());
        assertEquals("ESZ6", trade.getSymbol());
        assertEquals(TradeSummary.TradeOutcome.WIN, trade.outcome());
    }
}

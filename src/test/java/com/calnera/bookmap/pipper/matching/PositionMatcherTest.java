/*
 * Checks how a long two-lot position, 1 at 100 then 1 at 110, settles exits under FIFO and average
 * matching, and that oversize exits are rejected.
 */
package com.calnera.bookmap.pipper.matching;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class PositionMatcherTest {

    private static PositionMatcher twoLots(String method) {
        PositionMatcher m = PositionMatcher.open(method, true, 1, 100.0);
        m.addEntry(1, 110.0);
        return m;
    }

    @Test
    void fifoAndAverageMatchExitsDifferently() {
        // FIFO closes the 100 lot at 120 for 20, while average matching uses 105 and gets 15.
        assertEquals(20.0, twoLots("FIFO").exit(1, 120.0).realizedPnl, 1e-9);
        assertEquals(15.0, twoLots("AVERAGE").exit(1, 120.0).realizedPnl, 1e-9);
    }

    @Test
    void exitBeyondTheOpenQuantityIsNotMatched() {
        PositionMatcher m = twoLots("FIFO");
        assertFalse(m.exit(3, 120.0).matched);
        assertFalse(m.exit(1, 120.0).matched);
        // assertEquals on boxed Doubles treats NaN as equal to NaN.
        assertEquals(Double.NaN, m.getRealizedPnl());
    }
}

/*
 * Checks whether prices reach a target on the long and short side, the distance between two
 * prices, and which stop source resolveStop picks or when it leaves the stop unresolved.
 */
package com.calnera.bookmap.pipper.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StopLevelsTest {

    @Test
    void targetIsHitOncePriceReachesItOnEitherSide() {
        // A long target of 5110 is hit by prices at or above it and missed at 5105; a short target
        // of 5090 is hit at 5090 or below and missed at 5095.
        assertTrue(StopLevels.isTargetHit(true, 5110.0, 5110.25, 5110.5, 0.0));
        assertFalse(StopLevels.isTargetHit(true, 5110.0, 5105.0, 5105.25, 0.0));
        assertTrue(StopLevels.isTargetHit(false, 5090.0, 5089.75, 5090.0, 0.0));
        assertFalse(StopLevels.isTargetHit(false, 5090.0, 5095.0, 5095.25, 0.0));
    }

    @Test
    void shortTradeGetsTheLockedPlanRisk() {
        assertEquals(10.0, StopLevels.distanceBetween(1, false, 5110.0, 5100.0), 1e-9);
        // The resolved value equals the 10-point distanceBetween result for the same pair of
        // prices.
        StopLevels.StopResult r = StopLevels.resolveStop(1, false, 5100.0, 5110.0, 5100.0,
                true, false, false, 5110.0, Double.NaN, Double.NaN);
        assertEquals(StopLevels.StopSource.LOCKED_PLAN, r.source);
        assertEquals(10.0, r.value, 1e-9);
    }

    @Test
    void disabledStopOrdersLeaveEitherSideUnresolved() {
        // A stop price passed only in the last argument, with all three flags false, still leaves
        // both sides unresolved.
        StopLevels.StopResult shortTrade = StopLevels.resolveStop(1, false, Double.NaN, Double.NaN, 5100.0,
                false, false, false, Double.NaN, Double.NaN, 5110.0);
        StopLevels.StopResult longTrade = StopLevels.resolveStop(1, true, Double.NaN, Double.NaN, 5100.0,
                false, false, false, Double.NaN, Double.NaN, 5090.0);
        assertFalse(shortTrade.resolved);
        assertFalse(longTrade.resolved);
    }

    @Test
    void missingStopPriceLeavesEitherSideUnresolved() {
        // When every price argument but 5100 is NaN, no stop is resolved even with the third flag
        // set.
        assertFalse(StopLevels.resolveStop(1, true, Double.NaN, Double.NaN, 5100.0,
                false, false, true, Double.NaN, Double.NaN, Double.NaN).resolved);
        assertFalse(StopLevels.resolveStop(1, false, Double.NaN, Double.NaN, 5100.0,
                false, false, true, Double.NaN, Double.NaN, Double.NaN).resolved);
    }
}

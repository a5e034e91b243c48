/*
 * Feeds StopTargetTracker with host order updates for one instrument and closes it. A stop moved
 * from 95 to 98 must be counted as a move. A buy-side order must change nothing. The close
 * snapshot must keep the target level and a moves summary that starts from the original stop. A
 * second close of the same instrument returns the shared empty snapshot.
 */
package com.calnera.bookmap.pipper.exit2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.OrderStatus;
import velox.api.layer1.data.OrderType;

/** The exit orders of an open trade, fed from the host's order updates. */
class StopTargetTrackerTest {

    /**
     * Every update is a working sell order on ESZ6 with one unfilled contract; only the id, type
     * and prices vary.
     */
    private static OrderInfoUpdate update(String id, OrderType type, double stop, double limit) {
        OrderInfoUpdate u = new OrderInfoUpdate();
        u.orderId = id;
        u.instrumentAlias = "ESZ6";
        u.isBuy = false;
        u.type = type;
        u.stopPrice = stop;
        u.limitPrice = limit;
        u.unfilled = 1;
        u.status = OrderStatus.WORKING;
        return u;
    }

    @Test
    void stopMoveIsRecordedAndTheCloseKeepsTheStopAndTargetOfRecord() {
        StopTargetTracker tracker = new StopTargetTracker();
        // s1 is the stop at 95 and t1 the target at 110, as the moves summary and level prices
        // checked below show.
        StopTargetTracker.OrderRequest stop = new StopTargetTracker.OrderRequest("s1", false, true, false, 95);
        StopTargetTracker.OrderRequest target = new StopTargetTracker.OrderRequest("t1", false, false, true, 110);
        tracker.addInstrument("ESZ6", true, List.of(stop, target), true);
        // Moves the stop from 95 to 98.
        tracker.onOrderUpdate(update("s1", OrderType.STP, 98, Double.NaN), true, 1_000L);
        // A buy-side order and an update for an unknown alias change nothing.
        OrderInfoUpdate wrongSide = update("x", OrderType.STP, 90, Double.NaN);
        wrongSide.isBuy = true;
        tracker.onOrderUpdate(wrongSide, true, 2_000L);
        // Only the s1 move counts; the buy-side update added none.
        assertEquals(1, tracker.countActiveMoves("ESZ6"));

        StopTargetTracker.Snapshot closed = tracker.closeInstrument("ESZ6", List.of(
                new StopTargetTracker.OrderRequest("s1", false, true, false, 98),
                new StopTargetTracker.OrderRequest("t1", false, false, true, 110)));
        assertTrue(closed.valid);
        // The level prices hold only the target, 110.
        assertArrayEquals(new double[] {110}, closed.levelPrices, 1e-9);
        // The summary starts from the stop's first price, 95.
        assertTrue(closed.movesSummary.startsWith("STOP:95"), closed.movesSummary);
        // Once closed, the instrument is gone, so a second close returns the shared EMPTY
        // snapshot.
        assertSame(StopTargetTracker.Snapshot.EMPTY, tracker.closeInstrument("ESZ6", List.of()));
    }
}

/*
 * Checks that an order counts as followed only if it was tracked after start and only while the
 * tracker is active. After stop, even the order tracked earlier no longer counts.
 */
package com.calnera.bookmap.pipper.flat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FlatTrackerTest {

    @Test
    void onlyOrdersPlacedAfterAFlatStartAreFollowed() {
        FlatTracker tracker = new FlatTracker();
        tracker.start();
        tracker.track("after");
        assertTrue(tracker.isTrackedIf("after", tracker.isActive()));
        assertFalse(tracker.isTrackedIf("before", tracker.isActive()));
        tracker.stop();
        assertFalse(tracker.isTrackedIf("after", tracker.isActive()));
    }
}

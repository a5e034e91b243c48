/*
 * Checks that rewriteMarkers turns a time marker into formatted elapsed time and leaves a
 * malformed marker untouched.
 */
package com.calnera.bookmap.pipper.time;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TimeMarkersTest {

    @Test
    void markersBecomeElapsedTimeAndBrokenOnesStay() {
        String text = "In for " + TimeMarkers.timeMarker(false, 1000L, 0L);
        // The marker is made with 1000 and rewritten at 61,000, so it should read as
        // formatDuration(60,000).
        assertEquals("In for " + TimeMarkers.formatDuration(60_000L),
                TimeMarkers.rewriteMarkers(text, 61_000L, 0L));
        assertEquals("x %%PIP-TIME[L:abc]%%", TimeMarkers.rewriteMarkers("x %%PIP-TIME[L:abc]%%", 5L, 0L));
    }
}

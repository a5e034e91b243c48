/*
 * Checks that SwingThreads.runOnEdtAndWait runs its task on the Swing event thread and returns
 * true when given 5000L.
 */
package com.calnera.bookmap.pipper.threading;

import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class SwingThreadsTest {

    @Test
    void waitRunsTheTaskOnTheEventThread() {
        // A one-element array lets the lambda store a result that the test reads after the wait
        // returns.
        boolean[] onEdt = {false};
        assertTrue(SwingThreads.runOnEdtAndWait(() -> onEdt[0] = SwingUtilities.isEventDispatchThread(), 5000L));
        assertTrue(onEdt[0]);
    }
}

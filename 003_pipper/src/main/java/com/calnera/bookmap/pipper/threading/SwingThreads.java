package com.calnera.bookmap.pipper.threading;

import java.awt.Toolkit;
import java.awt.event.InvocationEvent;

import javax.swing.SwingUtilities;

/**
 * Helpers for running work on the Swing event dispatch thread, whichever thread the caller is on.
 */
public final class SwingThreads {

    private SwingThreads() {
    }

    /*
        Runs immediately when called on the EDT; otherwise schedules it
        through invokeLater and returns immediately.
    */
    public static void runOnEdt(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
            return;
        }
        SwingUtilities.invokeLater(runnable);
    }

    /*
        Blocks the caller until the runnable has been dispatched or the
        timeout has elapsed (a timeout of 0 or less waits without bound),
        and returns whether it ran.
    */
    public static boolean runOnEdtAndWait(Runnable runnable, long timeoutMs) {
        if (runnable == null) {
            // A null runnable counts as having run, so callers see true and skip any timeout
            // handling.
            return true;
        }
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
            return true;
        }

        /*
            Interruptions do not abandon the wait; the interrupt status is
            restored once waiting is over.
        */
        boolean interrupted = Thread.interrupted();
        Object monitor = new Object();

        // The last argument makes the event catch whatever the runnable throws, so it can be
        // re-raised on the caller's thread below. The event notifies the monitor once dispatch is
        // done.
        InvocationEvent event = new InvocationEvent(
            SwingThreads.class, runnable, monitor, true);

        // Example: a timeout of 500 gives a deadline 500 ms from now. A deadline of 0 means the
        // wait has no bound.
        long deadline = timeoutMs > 0L ? System.currentTimeMillis() + timeoutMs : 0L;
        boolean dispatched = false;

        try {
            // The event is posted while this thread holds the monitor. The dispatch thread cannot
            // notify before this thread is waiting, so the wake-up cannot be lost.
            synchronized (monitor) {
                Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(event);
                // The loop re-checks the flag after every wake-up, so spurious or interrupted
                // wake-ups keep waiting.
                while (!event.isDispatched()) {
                    try {
                        if (deadline == 0L) {
                            monitor.wait();
                        } else {
                            long remaining = deadline - System.currentTimeMillis();
                            if (remaining <= 0L) {
                                break;
                            }
                            monitor.wait(remaining);
                        }
                    } catch (InterruptedException ex) {
                        interrupted = true;
                    }
                }
                // After a timeout the event is still queued and can run later. The method reports
                // false anyway.
                dispatched = event.isDispatched();
            }

            if (dispatched) {
                /*
                    Exceptions thrown by the runnable travel with the event.
                    Re-raise them on the caller's thread.
                */
                Throwable thrown = event.getThrowable();
                if (thrown instanceof RuntimeException runtimeException) {
                    throw runtimeException;
                }
                if (thrown instanceof Error error) {
                    throw error;
                }
                if (thrown != null) {
                    // Checked throwables are wrapped because this method declares none.
                    throw new RuntimeException(thrown);
                }
            }
            return dispatched;
        } finally {
            /*
                Restore any interrupt observed while waiting, also when the
                runnable's exception is rethrown.
            */
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }
}

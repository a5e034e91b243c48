package com.calnera.bookmap.pipper.ui;

import java.util.function.Consumer;

import javax.swing.Timer;

/**
 * Rate-limits high-frequency UI requests to at most one callback per
 * {@link #DELAY_MS}.
 *
 * <ul>
 *   <li>A {@link #request()} made at least {@link #DELAY_MS} after the last
 *       run invokes the callback synchronously on the calling thread
 *       (leading edge).</li>
 *   <li>Requests inside the window are coalesced: a one-shot Swing
 *       {@link Timer} fires the callback once at the end of the window.</li>
 * </ul>
 */
public final class Debouncer implements AutoCloseable {

    /** Default rate-limit window (~60 Hz). */
    public static final int DELAY_MS = 16;

    private final Consumer<Boolean> callback;
    private Timer timer;
    private long lastRun;
    private long lastFired;
    private boolean pending;

    /**
     * @param callback receives {@code true} for a full update: one was forced
     *                 by a request, or at least 200 ms passed since the last one
     */
    public Debouncer(Consumer<Boolean> callback) {
        this.callback = callback;
    }

    /** Requests a coalesced execution that forces a full update. */
    public void request() {
        request(false);
    }

    /**
     * @param lightweight {@code true} if this request does not force a full
     *                    update; coalesced requests force one if any of them did
     */
    public void request(boolean lightweight) {
        boolean runNow = false;
        synchronized (this) {
            // A full request stays pending until fire, so a coalesced batch is full if any request
            // in it was.
            pending |= !lightweight;
            long now = System.nanoTime();
            long elapsedMs = (now - lastRun) / 1_000_000L;
            if (elapsedMs >= DELAY_MS) {
                lastRun = now;   // opens the window
                if (timer != null) {
                    // A leading-edge run replaces any trailing run that is still waiting.
                    timer.stop();
                }
                runNow = true;
            } else {
                if (timer == null) {
                    // A Swing Timer fires on the EDT, so trailing runs happen there, whatever
                    // thread requested them.
                    timer = new Timer(DELAY_MS, e -> fire());
                    timer.setRepeats(false);
                }
                if (!timer.isRunning()) {
                    // Waits only for the rest of the window, e.g. 10 ms elapsed gives 6 ms, and
                    // never less than 1 ms.
                    timer.setInitialDelay((int) Math.max(1L, DELAY_MS - elapsedMs));
                    timer.start();
                }
                // trailing edge: the timer runs the coalesced request.
            }
        }
        if (runNow) {
            // Called outside the lock, so the callback does not run while holding this monitor.
            fire();
        }
    }

    private void fire() {
        boolean full;
        synchronized (this) {
            long now = System.nanoTime();
            // A trailing run also restarts the window, so the next request inside 16 ms is
            // deferred again.
            lastRun = now;
            full = pending
                    || lastFired == 0L
                    || (now - lastFired) >= 200_000_000L;
            pending = false;
            if (full) {
                lastFired = now;
            }
        }
        callback.accept(full);
    }

    /** Stops a pending execution without invoking the callback. */
    public synchronized void cancel() {
        if (timer != null) {
            timer.stop();
        }
    }

    @Override
    public synchronized void close() {
        cancel();
        // Dropping the timer means a later request builds a new one.
        timer = null;
    }
}

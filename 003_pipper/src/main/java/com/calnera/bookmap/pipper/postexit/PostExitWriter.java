/*
 * Saves tracker summaries on a background daemon thread, keeping at most one queued summary per
 * key so a newer one replaces an unsaved older one. enqueue starts the worker on demand. The
 * worker takes the oldest key, calls the saver outside the lock and swallows its failures.
 * shutdown closes the queue, waits, then drops whatever is left.
 */
package com.calnera.bookmap.pipper.postexit;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

public final class PostExitWriter {
    private static final int MAX_QUEUED = 512;
    private final Object lock = new Object();
    private final Map<String, PostExitTracker.TradeSummary> pending = new LinkedHashMap<String, PostExitTracker.TradeSummary>();
    private final Consumer<PostExitTracker.TradeSummary> saver;
    private Thread worker;
    private boolean closed;

    public PostExitWriter(Consumer<PostExitTracker.TradeSummary> saver) {
        this.saver = saver;
    }
    public boolean enqueue(PostExitTracker.TradeSummary summary) {
        if (summary == null || summary.getKey() == null) {
            return false;
        }
        synchronized (lock) {
            if (closed) {
                return false;
            }
            // The 512 cap only blocks new keys; replacing a queued key always succeeds, and the
            // replaced key keeps its place in the order.
            if (!pending.containsKey(summary.getKey()) && pending.size() >= MAX_QUEUED) {
                return false;
            }
            // A newer summary for the same key replaces the queued one.
            pending.put(summary.getKey(), summary);
            // A missing or finished worker is replaced, so a later enqueue still gets written.
            if (worker == null || !worker.isAlive()) {
                worker = new Thread(this::writeLoop, "Pipper-PostExitPersistence");
                worker.setDaemon(true);
                worker.start();
            }
            lock.notifyAll();
            return true;
        }
    }

    private void writeLoop() {
        while (true) {
            PostExitTracker.TradeSummary summary;
            synchronized (lock) {
                // Interrupts are ignored here. The loop ends only when the queue is closed and
                // empty, so a closed writer still drains what it holds.
                while (pending.isEmpty() && !closed) {
                    try {
                        lock.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
                if (pending.isEmpty() && closed) {
                    return;
                }
                String key = pending.keySet().iterator().next();
                summary = pending.remove(key);
            }
            try {
                saver.accept(summary);
            } catch (Throwable ignored) {
            }
        }
    }

    public void shutdown(long timeoutMillis) {
        Thread current;
        synchronized (lock) {
            closed = true;
            lock.notifyAll();
            current = worker;
        }
        // Skips joining when called from the worker itself, which would wait on its own end. The
        // wait is at least 1 ms because join(0) waits forever.
        if (current != null && current != Thread.currentThread()) {
            try {
                current.join(Math.max(1L, timeoutMillis));
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
            if (current.isAlive()) {
                current.interrupt();
            }
        }
        // Summaries the worker did not reach within the timeout are dropped.
        synchronized (lock) {
            pending.clear();
            worker = null;
        }
    }

    public boolean isRunning() {
        synchronized (lock) {
            return worker != null && worker.isAlive();
        }
    }
}

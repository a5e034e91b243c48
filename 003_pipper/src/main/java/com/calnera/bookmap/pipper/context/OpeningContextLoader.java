/*
 * Runs opening-context reads on one daemon worker thread that takes tasks from a bounded queue.
 * schedule chooses a reader from the mode, stamps the task with a rising sequence number and
 * records that number as the newest for the task's key. Before queueing, it removes any older
 * queued task for the same key. When a read finishes, its callback runs only if its sequence is
 * still the newest for that key, so a superseded read that was already running is discarded
 * silently. Callbacks run on the worker thread. close lets the queue drain before the worker
 * stops, and awaitWorker waits for that to happen.
 */
package com.calnera.bookmap.pipper.context;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/** Runs opening-context reads on a background thread and reports the latest result per key. */
public final class OpeningContextLoader implements AutoCloseable {
    private final ContextReader reader;
    /**
     * Capacity is 64 tasks. When the queue is full, schedule reports null to the caller at once
     * instead of queueing the read.
     */
    private final LinkedBlockingDeque<PendingRead> pendingReads = new LinkedBlockingDeque<>(64);
    /**
     * Maps each key to the sequence number of its newest scheduled read. A finished read may
     * deliver its result only while its own sequence is still the one stored here.
     */
    private final ConcurrentHashMap<String, Long> pendingKeys = new ConcurrentHashMap<>();
    private final AtomicLong sequence = new AtomicLong();
    private final Thread worker;
    /**
     * Volatile so that a close call on another thread is seen by the worker loop.
     */
    private volatile boolean running = true;

    @FunctionalInterface
    public interface ContextReader {
        OpeningContext read(String symbol, long reportedAtUtc);
    }

    public OpeningContextLoader(ContextReader reader) {
        this.reader = reader;
        // The worker starts in the constructor. As a daemon thread it does not keep the JVM alive
        // on its own.
        worker = new Thread(this::drainPendingReads, "pipper-opening-context");
        worker.setDaemon(true);
        worker.start();
    }

    public void schedule(String key, ContextMode mode, String symbol, long reportedAtUtc,
                         ContextStore manualStore, Consumer<OpeningContext> onResult) {
        // The lambda's two parameters receive the symbol and time that the worker passes to read,
        // not the queue key. With no store, the reader returns null, so the callback still fires
        // once with null.
        schedule(key, mode, symbol, reportedAtUtc, (readKey, at) ->
                manualStore == null ? null : manualStore.snapshot(readKey, at), onResult);
    }

    public void schedule(String key, ContextMode mode, String symbol, long reportedAtUtc,
                         ContextReader manualReader, Consumer<OpeningContext> onResult) {
        // Off mode, a null mode or a missing callback schedules nothing, and no callback is ever
        // made.
        if (mode == null || mode == ContextMode.OFF || onResult == null) return;
        // Manual mode uses the caller's reader; every other mode uses the reader given to the
        // constructor. If the chosen reader is null, nothing is scheduled and no callback is made.
        ContextReader read = mode == ContextMode.MANUAL ? manualReader : reader;
        if (read == null) return;
        // Without a key, the symbol and time form one, for example "ES@1000". Reads for the same
        // symbol and time therefore replace each other.
        String readKey = key == null ? symbol + "@" + reportedAtUtc : key;
        long taskSequence = sequence.incrementAndGet();
        // Recorded before queueing, so a read for this key that is already running loses its
        // claim, and its result is dropped when it finishes.
        pendingKeys.put(readKey, taskSequence);
        // Drop any older queued read for the same key.
        pendingReads.removeIf(pending -> readKey.equals(pending.key));
        PendingRead task = new PendingRead(readKey, taskSequence, read, symbol, reportedAtUtc,
                onResult);
        if (!pendingReads.offerLast(task)) {
            // Queue full: report no context right away.
            pendingKeys.remove(readKey, taskSequence);
            onResult.accept(null);
        }
    }

    private void drainPendingReads() {
        // After close, the loop keeps running until every queued read has been processed.
        while (running || !pendingReads.isEmpty()) {
            try {
                // The timed poll lets the loop check the running flag at least every 100 ms, even
                // when nothing is queued.
                PendingRead next = pendingReads.poll(100, TimeUnit.MILLISECONDS);
                if (next == null) continue;

                OpeningContext result = null;
                try {
                    result = next.reader.read(next.symbol, next.reportedAtUtc);
                } catch (Throwable ignored) {
                    // A failed read is reported as no context.
                }

                // Checks and clears the claim in one atomic step. Example: key "ES@1000" gets
                // sequence 3, then 4 while read 3 is running. The map now holds 4, so remove with
                // 3 fails and result 3 is dropped, while read 4 later delivers.
                if (pendingKeys.remove(next.key, next.sequence)) {
                    try {
                        // Runs on the worker thread, so a slow callback delays every read queued
                        // after it.
                        next.onResult.accept(result);
                    } catch (Throwable ignored) {
                        // A failing callback does not stop the worker.
                    }
                }
            } catch (InterruptedException ie) {
                // An interrupt does not stop the worker while it is still running or reads are
                // queued.
                if (running || !pendingReads.isEmpty()) continue;
                break;
            }
        }
    }

    @Override
    public void close() {
        // Lets the worker finish the queued reads and stop; does not wait for it.
        running = false;
    }

    public boolean awaitWorker(long timeoutMillis) {
        try {
            // A zero or negative timeout becomes 0, and Thread.join(0) waits with no time limit.
            worker.join(Math.max(0, timeoutMillis));
            return !worker.isAlive();
        } catch (InterruptedException ie) {
            // Restores the interrupt flag so the caller can still see that it was interrupted.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * One queued read: the key and sequence used to decide whether its result is delivered, plus
     * the reader, its arguments and the callback.
     */
    private static final class PendingRead {
        final String key;
        final long sequence;
        final ContextReader reader;
        final String symbol;
        final long reportedAtUtc;
        final Consumer<OpeningContext> onResult;

        PendingRead(String key, long sequence, ContextReader reader, String symbol,
                    long reportedAtUtc, Consumer<OpeningContext> onResult) {
            this.key = key;
            this.sequence = sequence;
            this.reader = reader;
            this.symbol = symbol;
            this.reportedAtUtc = reportedAtUtc;
            this.onResult = onResult;
        }
    }
}

/*
 * Builds post-exit reports on one background daemon thread, keeping only the newest request.
 * submit stores a single pending request, replacing one not yet taken, starts a worker if none
 * runs, and wakes it. The worker builds the report and passes it on only if its id is still the
 * newest issued. When no work is left, the worker clears itself and ends, and the next submit
 * starts a fresh thread. shutdown stops the analyzer for good.
 */
package com.calnera.bookmap.pipper.postexit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;

public final class PostExitAnalyzer {

    /**
     * Guards pendingRequest, worker and stopped.
     */
    private final Object lock = new Object();

    /**
     * Issues request ids. shutdown also bumps it, so a report still being built is then discarded.
     */
    private final AtomicLong requestCounter = new AtomicLong();

    private final BiConsumer<Long, ReportBuilder.Report> resultConsumer;

    private ExitRequest pendingRequest;
    private Thread worker;
    private boolean stopped;

    public PostExitAnalyzer(BiConsumer<Long, ReportBuilder.Report> resultConsumer) {
        // A null consumer becomes a no-op, so the worker can call it without checking.
        this.resultConsumer = resultConsumer == null ? (requestId, report) -> {} : resultConsumer;
    }

    /**
     * Returns the new id even after shutdown, but then nothing is queued.
     */
    public long submit(List<ReportBuilder.TradeRow> exits, ReportBuilder.Filter settings) {
        long requestId;
        synchronized (lock) {
            requestId = requestCounter.incrementAndGet();
            if (stopped) return requestId;
            // The list is copied so later changes by the caller do not reach the worker. Example:
            // ids 1 and 2 submitted while 1 is building make 2 pending, and report 1 is dropped
            // because the counter reads 2.
            pendingRequest = new ExitRequest(requestId,
                    Collections.unmodifiableList(new ArrayList<>(exits)), settings);
            if (worker == null) {
                worker = new Thread(this::runWorker, "pipper-post-exit-analytics");
                // As a daemon, the thread does not keep the JVM running.
                worker.setDaemon(true);
                worker.start();
            }
            lock.notifyAll();
            return requestId;
        }
    }

    public long currentRequestId() {
        return requestCounter.get();
    }

    public boolean isWorkerAlive() {
        synchronized (lock) {
            return worker != null && worker.isAlive();
        }
    }

    private void runWorker() {
        while (true) {
            ExitRequest request;
            synchronized (lock) {
                while (!stopped && pendingRequest == null) {
                    try {
                        lock.wait();
                    } catch (InterruptedException interrupted) {
                        // Restores the interrupt flag and treats the interrupt as a stop.
                        Thread.currentThread().interrupt();
                        stopped = true;
                    }
                }
                if (stopped) return;
                request = pendingRequest;
                pendingRequest = null;
            }
            try {
                ReportBuilder.Report report = ReportBuilder.buildReport(request.exits, request.settings);
                // Results of superseded requests are dropped.
                if (request.id == requestCounter.get()) {
                    resultConsumer.accept(request.id, report);
                }
            } catch (RuntimeException failure) {
                // A failing build or consumer is reported and the worker keeps running.
                Thread.currentThread().getUncaughtExceptionHandler()
                        .uncaughtException(Thread.currentThread(), failure);
            }
            synchronized (lock) {
                // Checked under the lock because a submit that still saw this worker did not start
                // a thread, so this thread must loop and take that request.
                if (pendingRequest != null) continue;
                worker = null;
            }
            return;
        }
    }

    public void shutdown(long timeoutMillis) {
        Thread current;
        synchronized (lock) {
            stopped = true;
            pendingRequest = null;
            requestCounter.incrementAndGet();
            lock.notifyAll();
            current = worker;
        }
        // The worker is not joined from its own thread, such as from inside the consumer, because
        // a thread joining itself would block until the timeout.
        if (current != null && current != Thread.currentThread()) {
            try {
                // At least 1 ms, because join(0) would wait without limit.
                current.join(Math.max(1L, timeoutMillis));
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }
        synchronized (lock) {
            // Cleared even if the join timed out.
            worker = null;
        }
    }

    private static final class ExitRequest {
        final long id;
        final List<ReportBuilder.TradeRow> exits;
        final ReportBuilder.Filter settings;

        ExitRequest(long id, List<ReportBuilder.TradeRow> exits, ReportBuilder.Filter settings) {
            this.id = id;
            this.exits = exits;
            this.settings = settings;
        }
    }
}

/*
 * Runs at most one Callable at a time on a single daemon worker thread and hands each outcome to
 * the Swing event thread. A caller takes a number from nextSequence and passes it to submit. When
 * the completion fires, it learns whether that number is still the newest one, so stale results
 * can be told apart. The busy flag is claimed in submit and normally released on the event thread
 * after the completion runs, so a second submit is refused until then. close marks the runner
 * closed, bumps the sequence and shuts the worker down.
 */
package com.calnera.bookmap.pipper.fees;

import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.SwingUtilities;

/**
 * Serializes one background task at a time, owns the platform worker that performs it,
 * and marshals completion to the Swing event thread.
 */
public final class BackgroundTaskRunner implements AutoCloseable {
    /**
     * True from a successful submit until its completion has run on the event thread; a rejected
     * execute or close also clears it.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    private final AtomicLong sequence = new AtomicLong();
    /**
     * Created lazily by the first accepted submit and cleared by close.
     */
    private volatile ExecutorService executor;
    /**
     * The last thread made by the executor's factory; close waits briefly on it.
     */
    private volatile Thread worker;
    private volatile boolean closed;

    /**
     * Each call returns a new, higher number; the first call returns 1.
     */
    public long nextSequence() {
        return sequence.incrementAndGet();
    }

    public long currentSequence() {
        return sequence.get();
    }

    public boolean isBusy() {
        return busy.get();
    }

    public boolean isStarted() {
        return executor != null;
    }

    public interface Completion<T> {
        void completed(long seq, T value, Throwable error, boolean current);
    }

    /**
     * Returns false without running anything when seq is negative, the runner is closed or a task
     * is already in flight. Any Throwable from work is caught and passed to completion as error,
     * with value null.
     */
    public <T> boolean submit(long seq, Callable<T> work, Completion<T> completion) {
        Objects.requireNonNull(work, "task");
        Objects.requireNonNull(completion, "completion");
        if (seq < 0L) {
            return false;
        }
        Runnable task = () -> {
            T value = null;
            Throwable error = null;
            try {
                value = work.call();
            } catch (Throwable failure) {
                error = failure;
            }
            final T completedValue = value;
            final Throwable completedError = error;
            SwingUtilities.invokeLater(() -> {
                try {
                    // Completions still queued when close runs are skipped, but the finally below
                    // still clears busy.
                    if (!closed) {
                        // current compares seq with the sequence at delivery time, so a later
                        // nextSequence or close makes it false.
                        completion.completed(seq, completedValue, completedError, seq == sequence.get());
                    }
                } finally {
                    busy.set(false);
                }
            });
        };
        // The lock makes the closed check, the busy claim and executor creation one step with
        // respect to close.
        synchronized (this) {
            if (closed || !busy.compareAndSet(false, true)) {
                return false;
            }
            try {
                ensureExecutor().execute(task);
                return true;
            } catch (RuntimeException rejected) {
                // Gives busy back when execute throws, so later submits are not blocked.
                busy.set(false);
                return false;
            }
        }
    }

    private ExecutorService ensureExecutor() {
        if (executor == null) {
            // One core and one maximum thread on an unbounded queue; because busy admits one task
            // at a time, the queue holds at most that task.
            ThreadPoolExecutor created = new ThreadPoolExecutor(
                1,
                1,
                1L,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(),
                runnable -> {
                    Thread thread = new Thread(runnable, "Pipper-execution-fees");
                    thread.setDaemon(true);
                    worker = thread;
                    return thread;
                });
            // The single thread exits after one idle second; the next task gets a new thread, and
            // the factory updates worker.
            created.allowCoreThreadTimeOut(true);
            executor = created;
        }
        return executor;
    }

    @Override
    public void close() {
        final ExecutorService toClose;
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            // Bumping the sequence makes every earlier number non-current.
            sequence.incrementAndGet();
            toClose = executor;
            executor = null;
        }
        if (toClose == null) {
            return;
        }
        toClose.shutdown();
        try {
            // Waits up to 500 ms for a running task, then interrupts it through shutdownNow.
            if (!toClose.awaitTermination(500L, TimeUnit.MILLISECONDS)) {
                toClose.shutdownNow();
            }
            Thread current = worker;
            // Skips the join when close runs on the worker itself, which would wait on itself, or
            // when the executor has not terminated.
            if (current != null && current != Thread.currentThread() && toClose.isTerminated()) {
                current.join(200L);
            }
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        }
        busy.set(false);
    }
}

/*
 * Keeps a per-path missing flag filled by a single daemon worker. checkFile returns the cached
 * answer, which is false while unknown, and queues at most one pending refresh per path. Each
 * refresh rewrites the cache and, on a relevant change, runs the listener on the Swing thread with
 * bursts merged into one call.
 */
package com.calnera.bookmap.pipper.screenshot;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

/**
 * Checks on a single background thread whether image files are missing and
 * caches the results, so callers on the UI thread do no disk I/O.
 */
public final class ImageFileChecker implements AutoCloseable {

    public static final String THREAD_NAME = "pipper-image-check";

    private final ConcurrentHashMap<String, Boolean> results = new ConcurrentHashMap<>();
    private final Set<String> pending = ConcurrentHashMap.newKeySet();
    private final ThreadPoolExecutor executor;
    private volatile Thread worker;
    private volatile Runnable listener = () -> {};
    private final AtomicBoolean notifying = new AtomicBoolean();

    public ImageFileChecker() {
        // One thread with an unbounded queue. The core thread may time out after 1 s idle, so the
        // factory can create a new worker later, and worker tracks the newest one.
        executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), runnable -> {
                    Thread created = new Thread(runnable, THREAD_NAME);
                    created.setDaemon(true);
                    worker = created;
                    return created;
                });
        executor.allowCoreThreadTimeOut(true);
    }

    public void setListener(Runnable value) {
        listener = value == null ? () -> {} : value;
    }

    /** Returns the cached result and schedules a fresh check of the path. */
    public boolean checkFile(String path) {
        if (path == null) return true;
        Boolean cached = results.get(path);
        // pending de-duplicates queued checks. A rejected submission removes the entry so a later
        // call can queue again.
        if (pending.add(path)) {
            try {
                executor.execute(() -> refresh(path));
            } catch (RejectedExecutionException shuttingDown) {
                pending.remove(path);
            }
        }
        return cached != null && cached;
    }

    public boolean isMissing(String path) {
        if (path == null) return true;
        Boolean cached = results.get(path);
        return cached != null && cached;
    }

    /** True once the path has been checked at least once. */
    public boolean isKnown(String path) {
        return path != null && results.containsKey(path);
    }

    private void refresh(String path) {
        boolean missing;
        try {
            missing = !Files.isRegularFile(Paths.get(path));
        } catch (Throwable failure) {
            missing = true;
        }
        // The entry is removed before the result is stored, so a checkFile arriving in between
        // queues a new refresh instead of being lost.
        pending.remove(path);
        Boolean previous = results.put(path, missing);
        // A first result notifies only when the file is missing, and later results only when the
        // flag flips. For example, found then missing gives one notification.
        if ((previous == null ? missing : previous != missing)
                && notifying.compareAndSet(false, true)) {
            SwingUtilities.invokeLater(() -> {
                // The flag is reset before the listener runs, so a change during the listener
                // schedules another callback.
                notifying.set(false);
                try {
                    listener.run();
                } catch (Throwable listenerFailure) {
                    // Listener failures are ignored; the result stays cached.
                }
            });
        }
    }

    public boolean isWorkerAlive() {
        Thread current = worker;
        return current != null && current.isAlive();
    }

    @Override
    public void close() {
        listener = () -> {};
        try {
            executor.shutdownNow();
            if (executor.awaitTermination(200, TimeUnit.MILLISECONDS)) {
                Thread current = worker;
                if (current != null) {
                    current.join(200);
                }
            }
        } catch (Throwable closeFailure) {
            // Failures while shutting down are ignored.
        }
    }
}

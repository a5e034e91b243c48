package com.calnera.bookmap.pipper.ui;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

/**
 * Ensures at most one EDT invocation per key is scheduled at a time.
 * Scheduling a key while it is pending overwrites the stored runnable with the
 * latest request instead of enqueueing every superseded callback.
 */
public final class CoalescingInvoker {

    private final ConcurrentHashMap<String, AtomicReference<Runnable>> pending = new ConcurrentHashMap<>();

    public void schedule(String key, Runnable runnable) {
        if (runnable == null) {
            return;
        }

        // A null key shares the slot of "". Slots are never removed, so the map grows with each
        // distinct key.
        AtomicReference<Runnable> slot = pending.computeIfAbsent(key == null ? "" : key,
                k -> new AtomicReference<>());
        // A non-null previous value means a task is already queued, and that task will run this
        // newest runnable.
        if (slot.getAndSet(runnable) != null) {
            return;
        }

        SwingUtilities.invokeLater(() -> {
            // The slot is cleared before running, so a schedule made during the run queues a fresh
            // invocation.
            Runnable current = slot.getAndSet(null);
            if (current != null) {
                current.run();
            }
        });
    }

    public boolean isPending(String key) {
        AtomicReference<Runnable> slot = pending.get(key == null ? "" : key);
        return slot != null && slot.get() != null;
    }
}

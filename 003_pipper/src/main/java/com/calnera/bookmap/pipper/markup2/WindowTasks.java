package com.calnera.bookmap.pipper.markup2;

import java.awt.Component;
import java.awt.Window;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

/**
 * Completion tasks tied to the component they paint into. A task whose anchor is no longer displayable
 * and whose window is gone is dropped unrun; a task with no anchor always runs.
 */
public final class WindowTasks {

    /**
     * Iteration walks a snapshot, so removing during a loop does not disturb it. Tasks added while
     * a pass runs wait for the next pass.
     */
    private final CopyOnWriteArrayList<TrackedTask> tasks = new CopyOnWriteArrayList<TrackedTask>();

    private static final class TrackedTask {
        private final Component anchor;
        private final Runnable task;
        TrackedTask(Component anchor, Runnable task) {
            this.anchor = anchor;
            this.task = task;
        }
        /** True when the anchor is not displayable and sits in a window that is not displayable either. */
        boolean isOrphaned() {
            if (anchor == null) {
                return false;
            }
            if (anchor.isDisplayable()) {
                return false;
            }
            // An undisplayable anchor with no window ancestor is not orphaned and keeps running.
            Window window = SwingUtilities.getWindowAncestor(anchor);
            return window != null && !window.isDisplayable();
        }
    }

    /**
     * Register {@code task} against {@code anchor} after pruning orphaned tasks. A null anchor runs
     * regardless; a null task is ignored.
     */
    public void addTask(Component anchor, Runnable task) {
        if (task == null) {
            return;
        }
        prune();
        tasks.add(new TrackedTask(anchor, task));
    }

    /**
     * Run every live task (tasks stay registered); orphaned tasks are removed unrun.
     */
    public void runPending() {
        // A task that throws ends the pass, and the later tasks do not run. The earlier tasks stay
        // registered.
        for (TrackedTask tracked : tasks) {
            if (tracked.isOrphaned()) {
                tasks.remove(tracked);
                continue;
            }
            tracked.task.run();
        }
    }

    /** Remove every orphaned task. */
    public void prune() {
        for (TrackedTask tracked : tasks) {
            if (tracked.isOrphaned()) {
                tasks.remove(tracked);
            }
        }
    }

    /** The number of registered tasks. */
    public int pendingCount() {
        return tasks.size();
    }
}

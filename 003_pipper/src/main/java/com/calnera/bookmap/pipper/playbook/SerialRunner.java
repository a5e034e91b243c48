package com.calnera.bookmap.pipper.playbook;

/**
 * One background lane for blocking work: only the newest request is kept, tasks run one at a
 * time, and {@link #close} interrupts the worker and waits up to two seconds for it.
 */
final class SerialRunner implements AutoCloseable {

    /** Runs off the EDT; polls {@code isCurrent} to stop publishing once superseded. */
    interface Task {
        void run(java.util.function.BooleanSupplier isCurrent);
    }

    private final String name;
    private final Object lock = new Object();
    private Thread thread;
    private Task pending;
    private long generation;
    private boolean closed;

    SerialRunner(String threadName) {
        this.name = threadName;
    }

    /** Runs {@code task} on the lane, replacing whatever is queued. No-op once closed. */
    void schedule(Task task) {
        synchronized (lock) {
            if (closed) return;
            // Bumped before replacing, so a running task sees through isCurrent that it was
            // superseded.
            generation++;
            pending = task;
            // The worker starts lazily and clears this field when it exits, so the next schedule
            // starts a new one.
            if (thread == null) {
                thread = new Thread(this::runLoop, name);
                thread.setDaemon(true);
                thread.start();
            }
        }
    }

    private void runLoop() {
        while (true) {
            final Task task;
            final long gen;
            synchronized (lock) {
                // The field is cleared inside the lock, so a schedule racing with exit always sees
                // null and starts a worker.
                if (closed || pending == null) {
                    thread = null;
                    return;
                }
                task = pending;
                pending = null;
                // The generation is captured with the task; isCurrent compares against it.
                gen = generation;
            }
            try {
                // A task is current while the lane is open and no newer task was scheduled.
                task.run(() -> {
                    synchronized (lock) {
                        return !closed && gen == generation;
                    }
                });
            } catch (Throwable t) {
                // A failing task does not stop the lane.
            }
        }
    }

    @Override
    public void close() {
        Thread t;
        synchronized (lock) {
            closed = true;
            // Makes a running task's isCurrent return false.
            generation++;
            pending = null;
            t = thread;
        }
        // Skips the wait when close is called from a task on this lane.
        if (t != null && t != Thread.currentThread()) {
            t.interrupt();
            try {
                t.join(2_000);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
    }

}

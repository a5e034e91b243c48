/*
 * Carries one RecycleBin.Session through prepare and then finish on the executor's worker, with
 * checks on the Swing thread between them, and guarantees a single Status report. Flow: prepare
 * runs on the worker, then the Swing thread checks for cancellation and treats a non-null getName
 * as a warning. commit then runs operation.finish on the worker, and the Swing thread moves state
 * from 0 to 1, then to 2 or -1 depending on isRunning. finish() submits one cleanup task that
 * chooses the outcome from state. finished ensures one report and scheduled ensures one cleanup
 * submission.
 */
package com.calnera.bookmap.pipper.screenshot;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

final class ImageChangeRunner {

    final RecycleBin owner;
    final RecycleBin.Session operation;
    final RecycleBin.Executor executor;
    final Consumer<RecycleBin.Status> listener;
    final AtomicBoolean finished = new AtomicBoolean();
    boolean prepared; // Set on the worker once prepare() completes normally.
    boolean committed;
    volatile boolean cancelled;
    /**
     * state: 0 initial, 1 commit admitted on the Swing thread, 2 still running after commit, 3
     * isRunning failed, -1 cancelled or not running.
     */
    final AtomicInteger state = new AtomicInteger();
    final AtomicBoolean scheduled = new AtomicBoolean();
    final boolean retryable;

    ImageChangeRunner(RecycleBin owner, RecycleBin.Session operation,
            RecycleBin.Executor executor, Consumer<RecycleBin.Status> listener,
            boolean retryable) {
        this.owner = owner;
        this.operation = operation;
        this.executor = executor;
        this.listener = listener;
        this.retryable = retryable;
    }

    void prepare() {
        runOnWorker(() -> {
            try {
                operation.prepare();
                prepared = true;
            } catch (Throwable error) {
                fail("The image change could not be prepared.");
                return;
            }
            SwingUtilities.invokeLater(() -> {
                // A cancel or stop between prepare and commit goes through cancel(), unless a
                // report already happened.
                if (finished.get() || cancelled || owner.isStopped()) {
                    if (!finished.get()) {
                        cancel();
                    }
                    return;
                }
                String preparationWarning;
                try {
                    preparationWarning = operation.getName();
                } catch (Throwable error) {
                    runOnWorker(() -> fail(
                            "The image change could not be checked again."));
                    return;
                }
                // A non-null getName result fails the change with that text, while null proceeds
                // to commit.
                if (preparationWarning != null) {
                    runOnWorker(() -> fail(preparationWarning));
                    return;
                }
                commit();
            });
        });
    }

    /**
     * Cancellation is checked before submitting and again when the task starts. A rejected
     * submission, or an execute that throws, is treated as a cancel and goes to finish().
     */
    void runOnWorker(Runnable task) {
        if (cancelled || owner.isStopped()) {
            cancelled = true;
            finish();
            return;
        }
        try {
            executor.execute(() -> {
                if (finished.get()) {
                    return;
                }
                if (cancelled || owner.isStopped()) {
                    cancelled = true;
                    finish();
                    return;
                }
                try {
                    RecycleBin.ensureOffUiThread();
                    task.run();
                } catch (Throwable error) {
                    failWithRecovery("Image change stopped unexpectedly.");
                }
            }, error -> {
                cancelled = true;
                finish();
            }, false);
        } catch (Throwable error) {
            cancelled = true;
            finish();
        }
    }

    void commit() {
        runOnWorker(() -> {
            try {
                operation.finish();
                committed = true;
            } catch (Throwable error) {
                fail("The image change could not be saved.");
                return;
            }
            SwingUtilities.invokeLater(() -> {
                if (finished.get()) {
                    return;
                }
                if (cancelled || owner.isStopped()) {
                    cancel();
                    return;
                }
                // Fails if cancel() already set -1; finish() then reports through the cancelled
                // branch.
                if (!state.compareAndSet(0, 1)) {
                    finish();
                    return;
                }
                boolean running;
                try {
                    running = operation.isRunning();
                } catch (Throwable error) {
                    // State 3: the outcome is unknown, so recovery is required.
                    if (!finished.get()) {
                        state.set(3);
                        finish();
                    }
                    return;
                }
                if (finished.get()) {
                    return;
                }
                // With 2, the cleanup calls abort and reports "Image change saved."; with -1 and
                // no cancel, it reports that the image changed while saving.
                state.set(running ? 2 : -1);
                finish();
            });
        });
    }

    void fail(String warning) {
        try {
            // A done session reports not applied, and restored only when retryable and rollback is
            // possible. An error while querying falls through to recovery.
            if (operation.isDone()) {
                committed = false;
                report(false, retryable && operation.canRollback(), warning);
                return;
            }
        } catch (Throwable metadata) {
        }
        failWithRecovery(warning);
    }

    void failWithRecovery(String warning) {
        try {
            // Tags the session with the warning. A tagging failure still reports restored = true,
            // with applied equal to committed.
            operation.setBatch(warning);
        } catch (Throwable tagging) {
            // The warning is still reported below.
        }
        report(committed, true,
                warning + " Recovery is required; newer saved changes were left alone.");
    }

    void cancel() {
        cancelled = true;
        state.compareAndSet(0, -1);
        finish();
    }

    void finish() {
        // State 1 means the Swing step is between admitting the commit and setting the final
        // state; that step calls finish() itself once the state is settled.
        if (finished.get() || (state.get() == 1 && !cancelled)) {
            return;
        }
        // Only the first caller submits cleanup; later calls return.
        if (!scheduled.compareAndSet(false, true)) {
            return;
        }
        try {
            executor.execute(() -> {
                if (finished.get()) {
                    return;
                }
                try {
                    RecycleBin.ensureOffUiThread();
                    // 2 aborts and reports saved, 1 or 3 require recovery, and 0 or -1 go through
                    // fail with a cancel or concurrent-change message.
                    int transition = state.get();
                    if (transition == 2) {
                        try {
                            operation.abort();
                            report(true, false, "Image change saved.");
                        } catch (Throwable deleteFailure) {
                            failWithRecovery(
                                    "The committed image change needs recovery cleanup.");
                        }
                    } else if (transition == 1 || transition == 3) {
                        failWithRecovery("The committed image change has an admitted or incomplete model publication; finish recovery after restart.");
                    } else {
                        fail(cancelled
                                ? "The image operation stopped; its original or recovery item was preserved."
                                : "The image changed while it was being saved.");
                    }
                } catch (Throwable cleanupFailure) {
                    failWithRecovery("The image operation needs recovery.");
                }
            }, error -> report(committed, true,
                    "The image worker stopped before cleanup; recovery is required."), true);
        } catch (Throwable error) {
            report(committed, true,
                    "The image worker stopped before cleanup; recovery is required.");
        }
    }

    void report(boolean applied, boolean restored, String message) {
        // The first report wins; later ones are dropped. Then runSession and the listener run on
        // the Swing thread, and listener errors are swallowed.
        if (!finished.compareAndSet(false, true)) {
            return;
        }
        SwingUtilities.invokeLater(() -> {
            owner.runSession(this, retryable, applied, restored, operation);
            try {
                listener.accept(new RecycleBin.Status(applied, restored, message));
            } catch (Throwable listenerFailure) {
                // Listener failures are ignored.
            }
        });
    }

}

package com.calnera.bookmap.pipper.journal2;

import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import com.calnera.bookmap.pipper.threading.SwingThreads;

/**
 * One save lane for a mounted journal editor.
 * <p>
 * The controller owns the monotonic token, the pending-result snapshot used
 * by retry, and the only delayed-save timer.
 */
public final class JournalSaveController<S> implements AutoCloseable {

    /** HindSight export state of a completed save. */
    public enum SaveState { SYNCED, NOT_PRESENT, PENDING, NOT_ATTEMPTED }

    /**
     * Result of one persist call: whether the value was written and the
     * export state that followed.
     */
    public static final class SaveResult {
        /**
         * A value is persisted only when this is true; false results always carry NOT_ATTEMPTED.
         */
        public final boolean persisted;
        public final SaveState state;
        public final String message;

        private SaveResult(boolean persisted, SaveState state, String message) {
            this.persisted = persisted;
            // A null state becomes NOT_ATTEMPTED and a null message becomes empty, so callers
            // never see null in either field.
            this.state = state == null ? SaveState.NOT_ATTEMPTED : state;
            this.message = message == null ? "" : message;
        }

        public static SaveResult failed(String message) {
            return new SaveResult(false, SaveState.NOT_ATTEMPTED, message);
        }

        public static SaveResult of(SaveState state, String message) {
            return new SaveResult(true, state, message);
        }

        /**
         * A persisted result in NOT_ATTEMPTED is neither settled nor in need of retry.
         */
        public boolean isSettled() {
            return persisted && (state == SaveState.SYNCED || state == SaveState.NOT_PRESENT);
        }

        /**
         * A failed write, or a write whose export is PENDING, keeps a pending entry and shows
         * "Retry" in the status text.
         */
        public boolean needsRetry() {
            return !persisted || state == SaveState.PENDING;
        }

        public String statusText() {
            if (!persisted) {
                return message.isEmpty() ? "not saved — Retry" : message + " — Retry";
            }
            if (state == SaveState.PENDING) {
                return message.isEmpty()
                        ? "saved · HindSight export pending — Retry"
                        : "saved · " + message + " — Retry";
            }
            return state == SaveState.NOT_PRESENT ? "saved · no HindSight row to sync"
                    : state == SaveState.SYNCED ? "saved · HindSight synced"
                    : "saved · HindSight export not attempted";
        }
    }

    /** Caller-owned serializer; invoked only by a token that is still current. */
    @FunctionalInterface
    public interface Persister<S> {
        SaveResult persist(S snapshot, boolean alreadyPersisted);
    }

    /**
     * Token snapshot of one save. The flag is set when a retry follows a
     * result whose value was already persisted.
     */
    public static final class SaveRecord<S> {
        public final String key;
        public final long sequence;
        public final S value;
        public final boolean flag;

        private SaveRecord(String key, long sequence, S value, boolean flag) {
            this.key = key;
            this.sequence = sequence;
            this.value = value;
            this.flag = flag;
        }
    }

    /** Called after each persist attempt; the flag tells whether the record was still current. */
    @FunctionalInterface
    public interface Completion<S> {
        void completed(SaveRecord<S> record, SaveResult result, boolean applyUiEffects);
    }

    private Persister<S> store;
    private Completion<S> listener;
    private final Timer delayTimer;
    private final Map<String, Long> latestSequences = new HashMap<>();
    private final Map<String, PendingSave<S>> pending = new HashMap<>();
    private long sequence;
    private SaveRecord<S> queuedSave;
    private boolean closed;

    public JournalSaveController(Persister<S> store, Completion<S> listener) {
        requireEdt();
        if (store == null || listener == null) {
            throw new IllegalArgumentException("store/listener required");
        }
        this.store = store;
        this.listener = listener;
        // The timer does not repeat. Each delayed submit sets its own initial delay before
        // restarting, so the delayed-save path overrides the 650 ms set here.
        this.delayTimer = new Timer(650, event -> onDelayElapsed());
        this.delayTimer.setRepeats(false);
    }

    /** Persists immediately under a fresh token. Returns the token, or -1 if closed or given null. */
    public long submit(String key, S value) {
        return submitInternal(key, value, 0L);
    }

    /** Queues a delayed save, replacing any earlier delayed one. */
    public long submitDelayed(String key, S value, long delayMillis) {
        // Clamped to at least 1 ms because 0 means "write now" in submitInternal.
        return submitInternal(key, value, Math.max(1L, delayMillis));
    }

    private long submitInternal(String key, S value, long delayMillis) {
        requireEdt();
        if (closed || key == null || value == null) return -1L;
        // The delayed save for another key is written here because cancelTimer below would
        // otherwise drop it.
        if (queuedSave != null && !queuedSave.key.equals(key)) {
            // A delayed save for another key is written first.
            flushPending();
        }
        // Flushing runs the persister and listener, either of which may close the controller.
        if (closed) return -1L;

        // One counter serves every key, so tokens rise across keys, not per key.
        SaveRecord<S> record = new SaveRecord<>(key, ++sequence, value, false);
        latestSequences.put(key, record.sequence);
        // The new token supersedes any pending result for this key, so hasPending stays false
        // until this write completes.
        pending.remove(key);
        cancelTimer();
        if (delayMillis == 0L) {
            writeRecord(record);
        } else {
            queuedSave = record;
            // Clamped before the cast so very large delays cannot wrap negative.
            delayTimer.setInitialDelay((int) Math.min(Integer.MAX_VALUE, delayMillis));
            delayTimer.restart();
        }
        return record.sequence;
    }

    /** Writes the queued delayed save, if any, through the same current-token gate. */
    public void flushPending() {
        requireEdt();
        if (closed || queuedSave == null) return;
        // Captured first because cancelTimer clears queuedSave.
        SaveRecord<S> record = queuedSave;
        cancelTimer();
        writeRecord(record);
    }

    /** Flushes the queued delayed save, then runs the action if still open. */
    public void flushThen(Runnable action) {
        requireEdt();
        if (action == null || closed) return;
        flushPending();
        if (!closed) action.run();
    }

    /** Re-persists the value of the key's pending result under a fresh token. */
    public boolean retry(String key) {
        requireEdt();
        // The pending entry is removed even when this method then returns false.
        PendingSave<S> pendingSave = key == null ? null : pending.remove(key);
        if (closed || pendingSave == null || !isCurrent(pendingSave.record)) return false;
        SaveRecord<S> retry = new SaveRecord<>(key, ++sequence,
                pendingSave.record.value, pendingSave.result.persisted);
        latestSequences.put(key, retry.sequence);
        writeRecord(retry);
        return true;
    }

    public boolean hasPending(String key) {
        requireEdt();
        PendingSave<S> pendingSave = key == null ? null : pending.get(key);
        return !closed && pendingSave != null && isCurrent(pendingSave.record);
    }

    public boolean hasAnyPending() {
        requireEdt();
        if (closed) return false;
        for (PendingSave<S> pendingSave : pending.values()) {
            if (isCurrent(pendingSave.record)) return true;
        }
        return false;
    }

    /** True only if this exact record is still the newest token for its key. */
    public boolean isCurrent(SaveRecord<S> record) {
        requireEdt();
        if (record == null) return false;
        Long latest = latestSequences.get(record.key);
        return latest != null && latest == record.sequence;
    }

    /** Highest token settled after every pending result and timer has finished. */
    public long settledSequence() {
        requireEdt();
        // Returns -1 while a delayed save is queued or any current result is pending; otherwise it
        // returns the global counter.
        return !closed && queuedSave == null && !hasAnyPending() ? sequence : -1L;
    }

    /** Convenience predicate for post-save work that must see a settled latest token. */
    public boolean isLatest(long token) {
        requireEdt();
        return token >= 0L && settledSequence() == token;
    }

    private void onDelayElapsed() {
        requireEdt();
        if (closed || queuedSave == null) return;
        SaveRecord<S> record = queuedSave;
        // Cleared before writing so a submit made from inside the persister does not see this
        // record as still queued.
        queuedSave = null;
        writeRecord(record);
    }

    private void writeRecord(SaveRecord<S> record) {
        requireEdt();
        if (closed || !isCurrent(record) || store == null) return;
        SaveResult result;
        try {
            // Persist runs synchronously on the EDT.
            result = store.persist(record.value, record.flag);
            if (result == null) {
                result = SaveResult.failed("save failed");
            }
        } catch (Throwable t) {
            String message = t.getMessage();
            result = SaveResult.failed(message == null ? "save failed"
                    : "save failed: " + message);
        }
        // Rechecked after persist: a nested submit or close during persist makes this record
        // stale.
        boolean current = isCurrent(record);
        if (current) {
            // Only the current record updates the pending entry, so a stale result never replaces
            // a newer one.
            if (result.needsRetry()) pending.put(record.key, new PendingSave<>(record, result));
            else pending.remove(record.key);
        }
        // Close can happen inside Persister. Never call back into a closed UI.
        if (!closed && listener != null) listener.completed(record, result, current);
    }

    private void cancelTimer() {
        delayTimer.stop();
        // Stopping the timer also drops the queued save.
        queuedSave = null;
    }

    public boolean isTimerRunning() {
        requireEdt();
        return delayTimer.isRunning();
    }

    @Override
    public void close() {
        requireEdt();
        if (closed) return;
        // Write the queued delayed save so the last edit is not lost.
        flushPending();
        // Set after the flush because writeRecord ignores calls once closed.
        closed = true;
        cancelTimer();
        for (ActionListener l : delayTimer.getActionListeners()) delayTimer.removeActionListener(l);
        pending.clear();
        latestSequences.clear();
        store = null;
        listener = null;
    }

    /** Hands the action to the EDT helper with no delay. */
    public static void invokeSoon(Runnable action) {
        SwingThreads.runOnEdtAndWait(action, 0L);
    }

    private static void requireEdt() {
        // Every public entry point calls this, so all state here is touched only on the event
        // dispatch thread.
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Journal save controller is EDT-owned");
        }
    }

    private static final class PendingSave<S> {
        final SaveRecord<S> record;
        final SaveResult result;

        PendingSave(SaveRecord<S> record, SaveResult result) {
            this.record = record;
            this.result = result;
        }
    }
}

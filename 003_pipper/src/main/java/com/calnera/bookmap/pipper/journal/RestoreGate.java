package com.calnera.bookmap.pipper.journal;

import com.calnera.bookmap.pipper.analytics.chart.Summarizer;
import com.calnera.bookmap.pipper.json.TradeDataBackup;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Coordinates restore transactions, checked Trade Log reads and source mutations on an owner executor.
 * <p>
 * {@link #beginRestore} admits at most one {@link RestoreSession} after a successful save barrier. The session
 * owns its {@link DayJournal2.Session} and releases it once its terminal task has run or was rejected by the
 * executor.
 * <p>
 * Checked reads run on an {@link Summarizer.Period} and publish on the owner executor only while the
 * generation and sequence they were admitted under are unchanged, no restore is active and no mutation is in
 * progress. Only one checked read holds admission at a time; a later one is deferred until it is released.
 * <p>
 * {@link #reset} closes the gate permanently.
 */
public final class RestoreGate {
    /** Immutable result of one checked read. */
    public static final class ReadResult<T, M> {
        private final List<T> items;
        private final List<M> marks;

        /** Creates a complete read result independent of later list mutation. */
        public ReadResult(List<T> items, List<M> marks) {
            // Copying makes the result independent of the caller's lists; a null list throws.
            this.items = Collections.unmodifiableList(new ArrayList<>(items));
            this.marks = Collections.unmodifiableList(new ArrayList<>(marks));
        }

        public List<T> getItems() { return items; }
        public List<M> getMarks() { return marks; }
    }

    /** Caller-owned reader invoked after source admission. */
    public interface Reader<T, M> {
        /** Reads one snapshot; failures are reported through the rejection callback. */
        ReadResult<T, M> read() throws IOException;
    }

    /** User-facing restore failure, carrying the restore result recorded so far, if any. */
    public static final class Failure {
        private final TradeDataBackup.RestoreResult tradeLog;
        private final String message;
        Failure(TradeDataBackup.RestoreResult tradeLog, String message) { this.tradeLog = tradeLog; this.message = message; }
        public TradeDataBackup.RestoreResult getTradeLog() { return tradeLog; }
        public String getMessage() { return message; }
    }

    private final Object lock = new Object();
    private final Consumer<Runnable> executor;
    private final AtomicLong version = new AtomicLong();
    private final AtomicInteger activeReaders = new AtomicInteger();
    private final AtomicBoolean drainScheduled = new AtomicBoolean();

    /** Drain continuation run on the owner executor; cleared by {@link #reset}. */
    private volatile Runnable drainTask;

    private long generation;
    private long sequence;
    private RestoreSession restoreSession;
    private Object loadToken;
    private Runnable deferredLoad;
    private volatile boolean open = true;
    private volatile boolean closed;

    /**
     * @param executor owner-lane executor
     * @param drainTask continuation scheduled on the executor after mutations; may be null
     */
    public RestoreGate(Consumer<Runnable> executor, Runnable drainTask) {
        this.executor = executor;
        this.drainTask = drainTask;
    }

    /** Marks an owner mutation as active; pair exactly with {@link #finishMutation}. */
    public void beginMutation() {
        synchronized (lock) {
            sequence++;
            // activeReaders counts active mutations. While it is nonzero, currentVersion reports
            // -1 and isCurrent fails.
            activeReaders.incrementAndGet();
            version.incrementAndGet();
        }
    }

    /** Ends the matching {@link #beginMutation} and schedules a drain once no mutation remains active. */
    public void finishMutation() {
        boolean wasLast;
        synchronized (lock) {
            wasLast = endMutation();
        }
        if (wasLast) drain();
    }

    private boolean endMutation() {
        // Ending a mutation advances the sequence again, so a checked read admitted before or
        // during the mutation can never publish afterwards. True is returned only when the last of
        // several overlapping mutations ends.
        sequence++;
        version.incrementAndGet();
        return activeReaders.decrementAndGet() == 0;
    }

    /**
     * Changes the snapshot version and schedules a drain. The sequence is kept only while the active restore
     * session's owner thread is inside {@link #runInSession}.
     */
    public void invalidateAndDrain() {
        synchronized (lock) {
            // The sequence stays unchanged only for the restore owner thread inside runInSession,
            // so a restore's own invalidation keeps its startSequence valid. Any other caller
            // advances it, which makes admitted checked reads and an active restore session stale.
            if (restoreSession == null || restoreSession.ownerThread != Thread.currentThread() || !restoreSession.inSession) {
                ++sequence;
            }
            version.incrementAndGet();
        }
        drain();
    }

    /** Runs {@code action}, marking the restore session as in-session when called on its owner thread. */
    public void runInSession(Runnable action) {
        RestoreSession session = null;
        synchronized (lock) {
            if (restoreSession != null && restoreSession.ownerThread == Thread.currentThread()) {
                session = restoreSession;
                session.inSession = true;
            }
        }
        try { action.run(); } finally {
            if (session != null) synchronized (lock) { session.inSession = false; }
        }
    }

    /** Returns the snapshot identity, or -1 while a mutation is in progress. */
    public long currentVersion() { return activeReaders.get() == 0 ? version.get() : -1L; }

    /** True while {@code expected} is the stable, non-closed reader snapshot. */
    public boolean isCurrent(long expected) {
        // A negative expected value is the -1 that currentVersion returns during a mutation, and
        // it never matches.
        return !closed && open && expected >= 0L && activeReaders.get() == 0 && version.get() == expected;
    }

    /** True while restore, reset, close, or failed recovery has not revoked the current source. */
    public boolean isOpen() { return open && !closed; }

    /** Changes the snapshot identity. */
    public void bumpVersion() { version.incrementAndGet(); }

    /**
     * Closes the source to readers and starts a mutation that lasts until the returned lease is closed.
     */
    public Lease acquireLease() {
        synchronized (lock) {
            open = false;
            // Closing the source and beginning the mutation happen atomically under one lock; the
            // monitor is reentrant, so beginMutation can take it again.
            beginMutation();
        }
        // The drain runs after the lock is released because the executor may run the task inline.
        drain();
        return new Lease();
    }

    /** Advances generation and sequence, dropping any deferred checked read. */
    public void invalidate() {
        synchronized (lock) {
            generation++;
            sequence++;
            // The deferred read was admitted under the old generation and would fail isStable
            // anyway.
            deferredLoad = null;
        }
        version.incrementAndGet();
    }

    /** Reset/close; the gate stays permanently closed until a new instance replaces it. */
    public void reset() {
        // This is cleared first so that drains already queued find no task and no new ones are
        // scheduled.
        drainTask = null;
        synchronized (lock) {
            closed = true;
            generation++;
            sequence++;
            deferredLoad = null;
        }
        version.incrementAndGet();
    }

    /**
     * Admits a serialized background read of the selected Trade Log source; {@code publishedState} runs on the
     * owner executor after the read has been accepted.
     */
    public <T, M> void scheduleCheckedRead(Summarizer overview, Reader<T, M> reader,
                                          Consumer<ReadResult<T, M>> publishedState,
                                          Consumer<String> rejected) {
        admitCheckedRead(overview, reader, ignored -> {}, publishedState, rejected);
    }

    /** Background read with an owner-lane publication step and a UI refresh continuation. */
    public <T, M> void scheduleCheckedRead(Summarizer overview, Reader<T, M> reader,
                                          Consumer<ReadResult<T, M>> ownerPublish,
                                          Runnable publishedUi,
                                          Consumer<String> rejected) {
        admitCheckedRead(overview, reader, ownerPublish, ignored -> publishedUi.run(), rejected);
    }

    private <T, M> void admitCheckedRead(Summarizer overview, Reader<T, M> reader,
                                        Consumer<ReadResult<T, M>> ownerPublish,
                                        Consumer<ReadResult<T, M>> publishedState,
                                        Consumer<String> rejected) {
        long gen;
        long seq;
        String message;
        synchronized (lock) {
            message = closed || restoreSession != null ? "Source restore is in progress" : null;
            if (message != null) {
                gen = -1;
                seq = -1;
            } else {
                gen = generation;
                // Each admission advances the sequence, which invalidates any earlier admitted or
                // deferred read. It also closes the source until a publication reopens it.
                seq = ++sequence;
                open = false;
            }
        }
        if (message != null) {
            rejected.accept(message);
            return;
        }
        version.incrementAndGet();
        drain();
        // The executor may run the drain task inline and mutate the source, so stability is
        // checked again before the read starts.
        if (!isStable(gen, seq)) {
            rejected.accept("Source changed before checked read admission");
            return;
        }
        runCheckedRead(overview, reader, ownerPublish, publishedState, rejected, gen, seq);
    }

    private <T, M> void runCheckedRead(Summarizer overview, Reader<T, M> reader,
                                      Consumer<ReadResult<T, M>> ownerPublish,
                                      Consumer<ReadResult<T, M>> publishedState,
                                      Consumer<String> rejected,
                                      long gen,
                                      long seq) {
        Object token = new Object();
        synchronized (lock) {
            if (!isStable(gen, seq)) return;
            // Only one read holds admission at a time. A newer deferred read replaces an older
            // one, which is already stale because every admission advances the sequence.
            if (loadToken != null) {
                deferredLoad = () -> runCheckedRead(overview, reader, ownerPublish, publishedState, rejected, gen, seq);
                return;
            }
            loadToken = token;
        }
        Runnable releaseAdmission = () -> releaseLoad(token);
        Summarizer.Period work = new Summarizer.Period() {
            private Reader<T, M> readerRef = reader;
            private Consumer<ReadResult<T, M>> ownerRef = ownerPublish;
            private Consumer<ReadResult<T, M>> publishedRef = publishedState;
            private Consumer<String> rejectedRef = rejected;

            @Override
            public void run(BooleanSupplier cancelled) {
                ReadResult<T, M> scratch = null;
                Throwable readFailure = null;
                try {
                    if (!cancelled.getAsBoolean() && isStable(gen, seq)) {
                        scratch = readerRef.read();
                    }
                    // The source may change while the read is running. A result from a stale
                    // snapshot is discarded rather than published.
                    if (!isStable(gen, seq)) scratch = null;
                } catch (Throwable e) {
                    readFailure = e;
                }
                ReadResult<T, M> committed = scratch;
                Throwable readError = readFailure;
                // The callbacks are copied to locals here because release() may null the fields
                // before the owner-lane task runs.
                Consumer<ReadResult<T, M>> publish = ownerRef;
                Consumer<ReadResult<T, M>> published = publishedRef;
                Consumer<String> reject = rejectedRef;
                // A cancelled period posts nothing, not even a rejection.
                if (cancelled.getAsBoolean()) return;
                try {
                    executor.accept(() -> {
                        String error = null;
                        boolean accepted = false;
                        boolean notify = false;
                        synchronized (lock) {
                            // Stale results are dropped silently. The rejection callback is used
                            // only for failures of a read that is still current.
                            if (closed || gen != generation || seq != sequence || restoreSession != null || activeReaders.get() != 0) return;
                            // A reader that returns null is reported as a failure, with "null" in
                            // the message.
                            if (readError != null || committed == null) error = "Checked Trade Log read failed: " + readError;
                            else {
                                // Publication runs as a mutation while the lock is held, so
                                // currentVersion reports -1 and the source reopens only if publish
                                // completes. The monitor is reentrant, so beginMutation's own
                                // synchronization does not block. The endMutation in finally
                                // advances the sequence, so this read's seq is stale once
                                // publication ends.
                                beginMutation();
                                try {
                                    publish.accept(committed);
                                    open = true;
                                    accepted = true;
                                } catch (Throwable e) {
                                    open = false;
                                    error = "Trade Log source publication failed: " + e;
                                } finally { notify = endMutation(); }
                            }
                        }
                        if (notify) drain();
                        if (error != null) {
                            reject.accept(error);
                            return;
                        }
                        if (accepted) try {
                            published.accept(committed);
                        } catch (Throwable e) {
                            open = false;
                            reject.accept("Trade Log UI refresh failed: " + e);
                        }
                    });
                } catch (Throwable e) {
                    // If the owner executor refuses the task, the source stays closed to readers.
                    open = false;
                }
            }

            @Override
            public void release() {
                readerRef = null;
                ownerRef = null;
                publishedRef = null;
                rejectedRef = null;
                releaseAdmission.run();
            }
        };
        // A null overview counts as a refusal. Releasing the refused period frees the admission
        // token and may dispatch a deferred read.
        boolean accepted = overview != null && overview.tryAcquirePeriod(work);
        if (!accepted) {
            work.release();
            rejected.accept("Trade Log worker is occupied; Reload was refused");
        }
    }

    private void releaseLoad(Object token) {
        Runnable next;
        synchronized (lock) {
            // Only the current token holder clears admission, so a repeated or late release does
            // nothing.
            if (loadToken != token) return;
            loadToken = null;
            next = deferredLoad;
            deferredLoad = null;
        }
        if (next != null) {
            // The deferred read checks stability again when it runs. If the dispatch is refused,
            // the source is left closed.
            try { executor.accept(next); } catch (Throwable e) { open = false; }
        }
    }

    private boolean isStable(long gen, long seq) {
        synchronized (lock) {
            return !closed && gen == generation && seq == sequence && restoreSession == null && activeReaders.get() == 0;
        }
    }

    /** Starts an exclusive restore once {@code saveBarrier} reports success; opens a session on {@code db} when one is given. */
    public void beginRestore(DayJournal2 db,
                             Consumer<Consumer<Boolean>> saveBarrier,
                             Consumer<RestoreSession> started,
                             Consumer<Failure> failed) {
        long myGen;
        boolean generationShutdown;
        synchronized (lock) {
            myGen = generation;
            generationShutdown = closed || restoreSession != null;
        }
        if (generationShutdown) {
            failed.accept(new Failure(null, "Another restore is in progress or this view is closed"));
            return;
        }
        AtomicBoolean called = new AtomicBoolean();
        try {
            saveBarrier.accept(batchSuccess -> {
                // The barrier callback takes effect only once. Later calls are ignored, and so is
                // an exception thrown after the first call.
                if (!called.compareAndSet(false, true)) return;
                if (!Boolean.TRUE.equals(batchSuccess)) {
                    failed.accept(new Failure(null,
                            "Pending or failed Trade Log or Journal saves prevent restore"));
                    return;
                }
                // The session is opened outside the lock and closed again below if admission is
                // lost.
                DayJournal2.Session session = db == null ? null : db.openSession();
                boolean notifyShutdown;
                boolean ownsRestore;
                RestoreSession admitted = null;
                synchronized (lock) {
                    // Admission requires the generation seen before the barrier ran. When a db is
                    // given, it also requires an opened session.
                    ownsRestore = !closed && myGen == generation && restoreSession == null && (db == null || session != null);
                    // A refusal is reported only while the gate is still open in the same
                    // generation. After reset or invalidate, the caller hears nothing.
                    notifyShutdown = !ownsRestore && !closed && myGen == generation;
                    if (ownsRestore) {
                        // The new sequence becomes the session's startSequence, so any checked
                        // read admitted earlier is stale.
                        sequence++;
                        admitted = new RestoreSession(myGen, session, sequence);
                        restoreSession = admitted;
                        open = false;
                    }
                }
                if (!ownsRestore) {
                    if (session != null) session.close();
                    if (notifyShutdown) failed.accept(new Failure(null, "Restore admission was refused"));
                    return;
                }
                version.incrementAndGet();
                drain();
                // If the start callback throws, the session is failed and released on the owner
                // lane.
                try { started.accept(admitted); } catch (Throwable t) { admitted.fail(t, failed); }
            });
        } catch (Throwable t) {
            if (called.compareAndSet(false, true)) failed.accept(new Failure(null, "Save barrier failed: " + t));
        }
    }

    private void drain() {
        if (drainTask != null && drainScheduled.compareAndSet(false, true)) {
            try {
                executor.accept(() -> {
                    // The flag is cleared before the task runs, so a drain requested during the
                    // task schedules another one. Requests made while a drain is already queued
                    // are merged into it.
                    drainScheduled.set(false);
                    Runnable task = drainTask;
                    if (task != null) task.run();
                });
            } catch (Throwable e) {
                // The flag is cleared on refusal so that a later drain can try again.
                drainScheduled.set(false);
            }
        }
    }

    /** Mutation lease; closing it more than once has no further effect. */
    public final class Lease implements AutoCloseable {
        private final AtomicBoolean released = new AtomicBoolean();
        private Lease() {}
        @Override public void close() { if (released.compareAndSet(false, true)) finishMutation(); }
    }

    /** Single-use restore transaction for one open owner Journal session. */
    public final class RestoreSession {
        private final long generation;
        private final DayJournal2.Session snapshot;
        private final long startSequence;
        private final AtomicBoolean finished = new AtomicBoolean();
        private Thread ownerThread;
        private boolean inSession;
        private volatile TradeDataBackup.RestoreResult result;
        private volatile String failureText = "Restore start failed";

        RestoreSession(long generation, DayJournal2.Session snapshot, long startSequence) {
            this.generation = generation;
            this.snapshot = snapshot;
            this.startSequence = startSequence;
        }

        /** Tests this transaction's exclusive ownership rather than the current gate snapshot. */
        public boolean isValid() {
            synchronized (lock) {
                // Any sequence change since admission invalidates the session, including a checked
                // read admission or a mutation that has already ended. Only invalidateAndDrain
                // called from inside runInSession leaves it intact.
                return !closed && generation == RestoreGate.this.generation && restoreSession == this
                        && startSequence == sequence && activeReaders.get() == 0 && !finished.get();
            }
        }

        /** Runs {@code action} on the calling thread, registered as this session's owner thread. */
        public <T> T callInSession(Supplier<T> action) {
            synchronized (lock) {
                // isValid re-enters the same monitor. A second owner thread or a nested call is
                // refused.
                if (!isValid() || ownerThread != null) throw new IllegalStateException("Restore input admission changed");
                ownerThread = Thread.currentThread();
            }
            try {
                return action.get();
            } finally {
                // inSession is cleared as well, so a runInSession interrupted by an exception
                // cannot outlast the owner registration.
                synchronized (lock) { ownerThread = null; inSession = false; }
            }
        }

        /** Sets the result that {@link #fail} reports together with its failure message. */
        public void setResult(TradeDataBackup.RestoreResult result) {
            this.result = result;
            this.failureText = "Restore did not complete";
        }
        /** Marks the preceding checked reload failure message without changing committed data. */
        public void markReloadFailed() { this.failureText = "Restore completed, but checked Trade Log reload failed"; }

        /** Completes the restore without a publication step, then runs {@code publish} on the owner lane. */
        public void run(Runnable publish, Consumer<Failure> failed) { execute(() -> {}, publish, null, failed); }
        /** Publishes on the owner lane, then runs {@code refreshUi}. */
        public void runWithUi(Runnable publish, Runnable refreshUi, Consumer<Failure> failed) {
            execute(publish, refreshUi, null, failed);
        }

        /** Reports {@code cause} with the recorded result and releases the session on the owner lane. */
        public void fail(Throwable cause, Consumer<Failure> failed) {
            // No publish step is passed, and the failure path never invokes one.
            execute(null, null, new Failure(result, failureText + ": " + cause), failed);
        }

        private void execute(Runnable publish, Runnable refreshUi, Failure failure, Consumer<Failure> failed) {
            // Only the first of run, runWithUi or fail takes effect.
            if (!finished.compareAndSet(false, true)) return;
            try {
                executor.accept(() -> {
                    boolean notify = false;
                    boolean published = false;
                    Failure committedFailure = failure;
                    try {
                        synchronized (lock) {
                            // A stale session returns without reporting, but the finally below
                            // still releases it.
                            if (closed || generation != RestoreGate.this.generation || restoreSession != this || startSequence != sequence || activeReaders.get() != 0) return;
                            if (committedFailure != null) {
                                // A failure leaves the source closed to readers.
                                open = false;
                            } else {
                                beginMutation();
                                try {
                                    publish.run();
                                    open = true;
                                    published = true;
                                } catch (Throwable t) {
                                    open = false;
                                    committedFailure = new Failure(result, "Restored source could not be published: " + t);
                                } finally { notify = endMutation(); }
                            }
                        }
                        if (notify) drain();
                        if (committedFailure != null) failed.accept(committedFailure);
                        else if (published) try { refreshUi.run(); } catch (Throwable t) {
                            open = false;
                            failed.accept(new Failure(result, "Restored UI could not be refreshed: " + t));
                        }
                    } finally { release(); }
                });
            } catch (Throwable t) {
                open = false;
                // If the owner executor refuses the task, the session is released here without
                // calling failed.
                release();
            }
        }

        private void release() {
            synchronized (lock) { if (restoreSession == this) restoreSession = null; }
            // The Journal session is closed even when the gate has already dropped this restore.
            if (snapshot != null) snapshot.close();
        }
    }
}

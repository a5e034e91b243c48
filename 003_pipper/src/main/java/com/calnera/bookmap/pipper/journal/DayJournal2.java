/*
 * Keeps an append-only JSON-lines journal on disk together with a parsed in-memory view of it, and
 * funnels every write through one single-threaded daemon executor. Each public save method queues
 * a task that takes FILE_LOCK, calls reload to reparse the file if its size or modification time
 * changed, chooses an Outcome against that fresh state, and appends lines through appendLine,
 * which reloads again so later checks in the same task see the new line. Results reach callers
 * through finish and runCallback on the supplied callback executor. pendingWrites and
 * pendingCallbacks count in-flight work for isIdle. stateLock guards write admission, the open
 * Session and the pending load continuation, and close3 stops admission before shutting the writer
 * down.
 */
package com.calnera.bookmap.pipper.journal;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * The single writer/state owner for the day journal file.
 */
public final class DayJournal2 {
    /**
     * finish treats only SAVED, SAVED_OVER and UNCHANGED as success; every other value, including
     * STALE, CLOSED and OVER_LIMIT, increments errorCount.
     */
    public enum Outcome { SAVED, SAVED_OVER, UNCHANGED, FULL, FAILED, CLOSED, STALE, OVER_LIMIT }

    /** Process-wide guard for reading and writing the journal file. */
    public static final Object FILE_LOCK = new Object();

    /**
     * 16 MiB, that is 16,777,216 bytes; appendLine refuses with FULL any append that would pass
     * it, and readLines never reads more than this many bytes.
     */
    public static final long MAX_SIZE = 16L * 1024L * 1024L;
    /**
     * Resolved from the user.home system property once, when the class is initialised.
     */
    public static final Path DEFAULT_PATH = Paths.get(System.getProperty("user.home"), ".pipper", "day-journal.jsonl");

    private final Path path;
    private final Consumer<String> logger;
    private final Consumer<Runnable> callbackExecutor;
    private final ThreadPoolExecutor executor;
    /**
     * Last part of every id from buildId, so two ids built in the same millisecond with equal low
     * nanoTime bits still differ within this instance.
     */
    private final AtomicLong sequence = new AtomicLong();
    /**
     * Counts writes from admission in submitWriteChecked until their task ends, whether the task
     * succeeds or throws.
     */
    private final AtomicInteger pendingWrites = new AtomicInteger();
    /**
     * Counts callbacks from posting in runCallback until they have run or their posting failed.
     */
    private final AtomicInteger pendingCallbacks = new AtomicInteger();
    private final AtomicLong errorCount = new AtomicLong();
    private final Object stateLock = new Object();

    /**
     * Guarded by stateLock; while it is non-null, submitWrite rejects every save, but
     * runAfterRefresh is still admitted because it skips the session check.
     */
    private Session activeSession;
    /**
     * Replaced as a whole by reload on the writer thread and read without locking by getState, so
     * it must stay volatile.
     */
    private volatile SnapshotMerger.BookStore state = SnapshotMerger.BookStore.EMPTY;
    private volatile boolean loaded;
    private volatile boolean closed;
    private volatile boolean healthy;
    /**
     * drainScheduled and pendingTask are only read or changed under stateLock.
     */
    private boolean drainScheduled;

    private Runnable pendingTask;

    /**
     * Size and modification time of the last parsed file; -1 means nothing was parsed, which
     * forces reload to reparse.
     */
    private long lastSize = -1L;
    private long lastModified = -1L;

    /** Creates a journal; null arguments fall back to the default path, a no-op logger and direct callbacks. */
    public DayJournal2(Path path, Consumer<String> logger, Consumer<Runnable> callbackExecutor) {
        this.path = path == null ? DEFAULT_PATH : path;
        this.logger = logger == null ? ignored -> { } : logger;
        this.callbackExecutor = callbackExecutor == null ? Runnable::run : callbackExecutor;
        // One thread and an unbounded queue make tasks run one at a time in submission order,
        // which awaitIdle relies on. The thread is a daemon, and allowCoreThreadTimeOut lets it
        // exit after 30 idle seconds.
        this.executor = new ThreadPoolExecutor(
                1, 1, 30L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                runnable -> {
                    Thread thread = new Thread(runnable, "pipper-day-journal");
                    thread.setDaemon(true);
                    return thread;
                });
        this.executor.allowCoreThreadTimeOut(true);
    }

    /** Path of the owned journal file. */
    public Path getPath() { return path; }

    /** Current parsed journal state. */
    public SnapshotMerger.BookStore getState() { return state; }

    /** Whether the first refresh has completed. */
    public boolean isLoaded() { return loaded; }

    /** Whether state is loaded and healthy and the journal is not closed. */
    public boolean isReady() { return loaded && healthy && !closed; }

    /**
     * Replaces a pending load continuation.  A second caller never requeues a second copy of
     * the same refresh wait.
     */
    public void scheduleLatest(Runnable runnable) {
        // Before the first load, only the most recent runnable is kept, and one drain task serves
        // all callers. For example, three calls before loading leave one queued refresh, after
        // which only the third runnable runs. Once loaded, the runnable is posted straight to the
        // callback executor.
        synchronized (stateLock) {
            if (closed) return;
            if (loaded) {
                if (runnable != null) runCallback(runnable);
                return;
            }
            pendingTask = runnable;
            if (drainScheduled) return;
            drainScheduled = true;
        }

        // The drain runs through runCallback, so it executes on the callback executor. If
        // admission is rejected, it still runs without a refresh, and the closed check keeps the
        // pending runnable from running after close3.
        runAfterRefresh(() -> {
            Runnable next;
            synchronized (stateLock) {
                // drainScheduled is cleared and pendingTask is taken in the same lock, so a caller
                // arriving later either sees loaded and runs directly, or starts a new drain.
                drainScheduled = false;
                next = pendingTask;
                pendingTask = null;
            }
            if (next != null && !closed) next.run();
        });
    }

    /** Whether no write or callback is pending. */
    public boolean isIdle() {
        // A snapshot of two independent counters, so a task that posts its callback just as its
        // write counter drops can briefly be missed.
        return pendingWrites.get() == 0 && pendingCallbacks.get() == 0;
    }

    /** Number of failed I/O or callback operations. */
    public long getErrorCount() { return errorCount.get(); }

    /** Whether the object has been closed. */
    public boolean isClosed() { return closed; }

    /** Opens a single exclusive session; returns null when closed or a session is already open. */
    public Session openSession() {
        synchronized (stateLock) {
            // Only one lease at a time; a second caller gets null until the first session is
            // closed.
            if (closed || activeSession != null) return null;
            activeSession = new Session();
            return activeSession;
        }
    }

    /** Refreshes and then invokes the callback without dropping the refresh. */
    public void runAfterRefresh(Runnable runnable) {
        // Passes false for enforceSession, so this refresh runs even while a session is open; on
        // rejection the callback is still posted, with no refresh.
        submitWriteChecked(() -> {
            synchronized (FILE_LOCK) {
                reload();
            }
            if (runnable != null) runCallback(runnable);
        }, runnable == null ? null : () -> runCallback(runnable), false);
    }

    /** Replaces the tag list only when the caller's generation is current. */
    public void replaceIfGeneration(List<String> tags, int generation, long nowMillis, Consumer<Outcome> callback) {
        submitWrite(() -> {
            // The outcome starts as FAILED, so an exception thrown inside the block, for example
            // by sanitizeList, still reports FAILED through the finally block.
            Outcome outcome = Outcome.FAILED;
            try {
                synchronized (FILE_LOCK) {
                    reload();
                    SnapshotMerger.Checkpoint baseline = state.baseline;
                    List<String> write = SnapshotMerger.sanitizeList(tags);
                    // Equality is tested before the generation, so a caller with an old generation
                    // that sends the current tags gets UNCHANGED instead of STALE.
                    if (write.equals(baseline.tags)) {
                        outcome = Outcome.UNCHANGED;
                    } else if (baseline.count != generation) {
                        outcome = Outcome.STALE;
                    } else {
                        SnapshotMerger.Checkpoint checkpoint =
                                new SnapshotMerger.Checkpoint(baseline.count + 1, write, nowMillis);
                        outcome = appendLine(JournalJson.rulesToJson(checkpoint, buildId("r", nowMillis)));
                    }
                }
            } finally {
                finish(callback, outcome);
            }
        }, () -> finish(callback, closed ? Outcome.CLOSED : Outcome.STALE));
    }

    /** Records a day close: checkpoint first, then a duplicate-free bookmark. */
    public void recordDayClose(
            List<String> tags,
            int generation,
            String day,
            String mode,
            long capturedAtMillis,
            long dataMillis,
            boolean tradeLogOn,
            Consumer<Outcome> callback
    ) {
        submitWrite(() -> {
            Outcome outcome = Outcome.FAILED;
            try {
                synchronized (FILE_LOCK) {
                    reload();
                    List<String> write = SnapshotMerger.sanitizeList(tags);
                    SnapshotMerger.Checkpoint baseline = state.baseline;
                    if (write.equals(baseline.tags)) {
                        outcome = Outcome.UNCHANGED;
                    } else if (baseline.count != generation) {
                        outcome = Outcome.STALE;
                    } else {
                        SnapshotMerger.Checkpoint checkpoint =
                                new SnapshotMerger.Checkpoint(baseline.count + 1, write, capturedAtMillis);
                        outcome = appendLine(JournalJson.rulesToJson(checkpoint, buildId("r", capturedAtMillis)));
                    }

                    // The bookmark step also runs when the checkpoint was unchanged. STALE, FULL
                    // and FAILED stop here, and no bookmark is written.
                    if (outcome == Outcome.SAVED || outcome == Outcome.UNCHANGED) {
                        // Read again from state because appendLine reloaded, so this is the
                        // checkpoint that was just written, if there was one.
                        SnapshotMerger.Checkpoint latestCheckpoint = state.baseline;
                        SnapshotMerger.Bookmark latest = state.latestBookmark(day, mode);
                        // A latest bookmark for this day and mode with the same rules version and
                        // tags makes the whole call UNCHANGED, and its id is not compared.
                        if (latest != null
                                && latest.rulesVersion == latestCheckpoint.count
                                && latest.rules.equals(latestCheckpoint.tags)) {
                            outcome = Outcome.UNCHANGED;
                        } else {
                            // The time zone and date label are fixed strings, not taken from the
                            // caller.
                            SnapshotMerger.Bookmark bookmark = new SnapshotMerger.Bookmark(
                                    buildId("c", capturedAtMillis), day, mode,
                                    latestCheckpoint.count, latestCheckpoint.tags,
                                    capturedAtMillis, dataMillis,
                                    "America/New_York",
                                    "etDateOfClose",
                                    tradeLogOn);
                            // The call reports this append's result, so a saved checkpoint
                            // followed by a FULL bookmark append reports FULL even though the
                            // checkpoint is on disk.
                            outcome = appendLine(JournalJson.confirmToJson(bookmark));
                        }
                    }
                }
            } finally {
                finish(callback, outcome);
            }
        }, () -> finish(callback, closed ? Outcome.CLOSED : Outcome.STALE));
    }

    /** Appends tags relative to the latest durable baseline. */
    public void appendItems(List<String> items, long nowMillis, Consumer<Outcome> callback) {
        submitWrite(() -> {
            Outcome outcome = Outcome.FAILED;
            try {
                synchronized (FILE_LOCK) {
                    reload();
                    // Starts from the durable baseline tags, not from any caller generation, so
                    // this append never gets STALE.
                    List<String> write = new ArrayList<>(state.baseline.tags);
                    // Example: baseline [a] and items [" b ", "", null] give [a, b]; the blank and
                    // null items are skipped and " b " is trimmed.
                    for (String item : items) {
                        if (item != null && !item.trim().isEmpty()) write.add(item.trim());
                    }
                    // Validity is checked before equality, so an already invalid baseline gives
                    // OVER_LIMIT even when no item was added.
                    if (!JournalJson.isValidRules(write)) {
                        outcome = Outcome.OVER_LIMIT;
                    } else if (write.equals(state.baseline.tags)) {
                        outcome = Outcome.UNCHANGED;
                    } else {
                        SnapshotMerger.Checkpoint checkpoint =
                                new SnapshotMerger.Checkpoint(state.baseline.count + 1, write, nowMillis);
                        outcome = appendLine(JournalJson.rulesToJson(checkpoint, buildId("r", nowMillis)));
                    }
                }
            } finally {
                finish(callback, outcome);
            }
        }, () -> finish(callback, closed ? Outcome.CLOSED : Outcome.STALE));
    }

    /** Appends a bookmark only when the latest bookmark has different content. */
    public void appendEntry(SnapshotMerger.Bookmark bookmark, Consumer<Outcome> callback) {
        submitWrite(() -> {
            Outcome outcome;
            synchronized (FILE_LOCK) {
                reload();
                // Duplicates are judged against the latest bookmark for the same day and mode, by
                // rules version and tags alone.
                SnapshotMerger.Bookmark latest = state.latestBookmark(bookmark.day, bookmark.mode);
                if (latest != null && latest.rulesVersion == bookmark.rulesVersion && latest.rules.equals(bookmark.rules)) {
                    outcome = Outcome.UNCHANGED;
                } else {
                    outcome = appendLine(JournalJson.confirmToJson(bookmark));
                }
            }
            finish(callback, outcome);
        }, () -> finish(callback, closed ? Outcome.CLOSED : Outcome.STALE));
    }

    /** Saves a book snapshot revision. */
    public void saveEntryRevision(
            SnapshotMerger.Snapshot incoming,
            SnapshotMerger.Snapshot display,
            long nowMillis,
            Consumer<Outcome> callback
    ) {
        submitWrite(() -> {
            Outcome outcome;
            synchronized (FILE_LOCK) {
                reload();
                // The previous revision is looked up by the display snapshot's code and url, not
                // the incoming one's.
                SnapshotMerger.Snapshot previous = state.snapshotFor(display.code, display.url);
                SnapshotMerger.MergeResult result = SnapshotMerger.merge(previous, incoming, display);
                // With no previous revision, a blank merged snapshot counts as unchanged, so
                // nothing is written for empty content.
                boolean same = previous == null ? result.snapshot.isBlank() : previous.sameAs(result.snapshot);
                if (same) {
                    outcome = Outcome.UNCHANGED;
                } else {
                    // pageCount serves as the revision number, 1 for the first and previous plus 1
                    // after, and parseState keeps the highest per code and url.
                    SnapshotMerger.Snapshot write = result.snapshot.toBuilder()
                            .setPageCount(previous == null ? 1 : previous.pageCount + 1)
                            .setTimestamp(nowMillis)
                            .build();
                    outcome = appendLine(JournalJson.dayToJson(write, buildId("d", nowMillis)));
                    // SAVED_OVER tells the caller the merge changed the incoming content; any
                    // other append result is passed through unchanged.
                    if (outcome == Outcome.SAVED && result.changed) outcome = Outcome.SAVED_OVER;
                }
            }
            finish(callback, outcome);
        }, () -> finish(callback, closed ? Outcome.CLOSED : Outcome.STALE));
    }

    /** Saves a period rule revision. */
    public void saveRecord(
            RuleMerger.RuleSet incoming,
            RuleMerger.RuleSet display,
            long nowMillis,
            Consumer<Outcome> callback
    ) {
        submitWrite(() -> {
            Outcome outcome = Outcome.FAILED;
            try {
                synchronized (FILE_LOCK) {
                    reload();
                    RuleMerger.RuleSet previous = state.stateFor(display.scope);
                    RuleMerger.MergeResult result = RuleMerger.merge(previous, incoming, display);
                    if (previous != null && previous.sameContent(result.rules)) {
                        outcome = Outcome.UNCHANGED;
                    } else if (previous != null && previous.revision == Integer.MAX_VALUE) {
                        outcome = Outcome.OVER_LIMIT;
                    } else {
                        // Example: previous revision 7 gives revision 8; with no previous rule set
                        // for the scope, the revision is 1.
                        RuleMerger.RuleSet write = result.rules.withRevision(
                                previous == null ? 1 : previous.revision + 1, nowMillis);
                        String line;
                        try {
                            line = PeriodJson.encodePeriod(write, buildId("p", nowMillis));
                        } catch (IllegalArgumentException exception) {
                            outcome = Outcome.OVER_LIMIT;
                            // Returning inside the try still runs the finally block, so the
                            // callback receives OVER_LIMIT.
                            return;
                        }
                        outcome = appendLine(line);
                        // SAVED_OVER tells the caller the merge reported a conflict with the
                        // stored rules.
                        if (outcome == Outcome.SAVED && result.conflicted) outcome = Outcome.SAVED_OVER;
                    }
                }
            } finally {
                finish(callback, outcome);
            }
        }, () -> finish(callback, closed ? Outcome.CLOSED : Outcome.STALE));
    }

    /** Saves a confirmation marker unless one already exists for its key. */
    public void saveMarker(RuleMerger.Confirmation incoming, Consumer<Outcome> callback) {
        submitWrite(() -> {
            Outcome outcome = Outcome.FAILED;
            try {
                synchronized (FILE_LOCK) {
                    reload();
                    String encoded;
                    try {
                        // The marker is encoded before the lookup, so input that cannot be encoded
                        // gives OVER_LIMIT even when a marker with that id exists.
                        encoded = PeriodJson.encodeConfirm(incoming);
                    } catch (IllegalArgumentException exception) {
                        outcome = Outcome.OVER_LIMIT;
                        return;
                    }
                    RuleMerger.Confirmation previous = state.findHistoryByName(incoming.id);
                    // An existing marker is never replaced: identical encoding gives UNCHANGED,
                    // anything else STALE. This matches parseState keeping the first marker per
                    // id.
                    if (previous != null) {
                        outcome = PeriodJson.encodeConfirm(previous).equals(encoded)
                                ? Outcome.UNCHANGED : Outcome.STALE;
                        return;
                    }
                    outcome = appendLine(encoded);
                }
            } finally {
                finish(callback, outcome);
            }
        }, () -> finish(callback, closed ? Outcome.CLOSED : Outcome.STALE));
    }

    /** Invalidates reader state and forces the next read to reparse. */
    public void reset() {
        // Clearing the fingerprint and loaded makes the next reload reparse the file. The current
        // state object is kept, and isReady is false until a reload succeeds.
        synchronized (FILE_LOCK) {
            lastSize = -1L;
            lastModified = -1L;
            loaded = false;
            healthy = false;
        }
    }

    /** Builds a unique record id with the given prefix. */
    public String generateId(String prefix, long nowMillis) {
        return buildId(prefix, nowMillis);
    }

    /** Waits for all currently queued tasks. */
    public boolean awaitIdle(long timeoutMillis) {
        try {
            // With one FIFO worker, the empty task completes only after every task queued before
            // it has finished. Callbacks posted elsewhere are not waited for. Timeout,
            // interruption and rejection after shutdown all return false.
            executor.submit(() -> { }).get(Math.max(1L, timeoutMillis), TimeUnit.MILLISECONDS);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Stops admitting work, shuts down the writer and waits up to the timeout before forcing shutdown. */
    public void close3(long timeoutMillis) {
        // closed is set under stateLock, so once this block ends no later submission can pass the
        // admission check.
        synchronized (stateLock) {
            closed = true;
            pendingTask = null;
        }
        try {
            // shutdown lets already queued writes finish; shutdownNow after the timeout drops
            // queued tasks, and their callbacks never run. An open session is left as is.
            executor.shutdown();
            if (!executor.awaitTermination(Math.max(1L, timeoutMillis), TimeUnit.MILLISECONDS)) {
                executor.shutdownNow();
            }
        } catch (Throwable ignored) {
            try { executor.shutdownNow(); } catch (Throwable ignoredAgain) { }
        }
    }

    private void submitWrite(Runnable runnable, Runnable rejected) {
        submitWriteChecked(runnable, rejected, true);
    }

    private void submitWriteChecked(
            Runnable runnable,
            Runnable rejected,
            boolean enforceSession
    ) {
        boolean accepted = false;
        try {
            synchronized (stateLock) {
                // Parsed as closed || (enforceSession && activeSession != null), so
                // runAfterRefresh is blocked only by close.
                if (closed || enforceSession && activeSession != null) {
                    throw new IllegalStateException("write admission closed");
                }
                // Counted before execute; if execute throws, for example a rejection after
                // shutdown, the catch takes the count back and runs the rejection handler.
                pendingWrites.incrementAndGet();
                accepted = true;
                // Queued while holding stateLock, so admission and close3's closed flag are
                // strictly ordered.
                executor.execute(() -> {
                    try {
                        runnable.run();
                    } catch (Throwable throwable) {
                        // A throwing task is logged and counted instead of rethrown. Its own
                        // finally has usually already posted its callback.
                        errorCount.incrementAndGet();
                        logger.accept("day journal: " + throwable);
                    } finally {
                        pendingWrites.decrementAndGet();
                    }
                });
            }
        } catch (Throwable throwable) {
            if (accepted) pendingWrites.decrementAndGet();
            if (rejected != null) rejected.run();
        }
    }

    private void finish(Consumer<Outcome> callback, Outcome outcome) {
        // Only FULL gets its own log line; other failures are logged where they happen, such as in
        // appendLine or reload.
        if (outcome == Outcome.FULL) logger.accept("day journal: the file is at its size limit; nothing added");
        if (outcome != Outcome.SAVED && outcome != Outcome.SAVED_OVER && outcome != Outcome.UNCHANGED) {
            errorCount.incrementAndGet();
        }
        if (callback != null) runCallback(() -> callback.accept(outcome));
    }

    private void runCallback(Runnable runnable) {
        pendingCallbacks.incrementAndGet();
        // This flag lets the runnable run at most once and takes back the pendingCallbacks count
        // exactly once, even if the executor both runs the runnable and throws.
        AtomicBoolean accepted = new AtomicBoolean();
        Runnable guarded = () -> {
            if (!accepted.compareAndSet(false, true)) return;
            try {
                runnable.run();
            } catch (Throwable throwable) {
                errorCount.incrementAndGet();
                logger.accept("day journal callback: " + throwable);
            } finally {
                pendingCallbacks.decrementAndGet();
            }
        };
        try {
            callbackExecutor.accept(guarded);
        } catch (Throwable throwable) {
            // If posting throws before the runnable ran, the flag is claimed here so a late run
            // does nothing, and the count is taken back.
            if (accepted.compareAndSet(false, true)) pendingCallbacks.decrementAndGet();
            errorCount.incrementAndGet();
            logger.accept("day journal callback post: " + throwable);
        }
    }

    private String buildId(String prefix, long nowMillis) {
        // The id has the form prefix-clampedMillis-hex-sequence, where the hex part is the low 24
        // bits of nanoTime, at most six digits. Example: prefix "d" and sequence 7 give an id that
        // starts with "d-" and ends with "-7".
        return prefix + "-" + EasternDates.clampEpochMillis(nowMillis) + "-"
                + Long.toHexString(System.nanoTime() & 0xFFFFFFL) + "-" + sequence.incrementAndGet();
    }

    private void reload() {
        try {
            BasicFileAttributes attributes;
            try {
                attributes = Files.readAttributes(path, BasicFileAttributes.class);
            } catch (NoSuchFileException missing) {
                lastSize = -1L;
                lastModified = -1L;
                state = SnapshotMerger.BookStore.EMPTY;
                loaded = true;
                healthy = true;
                return;
            }
            // A directory or other non-regular file at the path is sent to the catch below and
            // marks the journal unhealthy.
            if (!attributes.isRegularFile()) throw new IOException("Journal path is not a regular file");
            long size = attributes.size();
            long modified = attributes.lastModifiedTime().toMillis();
            // Same size and modification time after a load skips parsing; appendLine sets lastSize
            // to -1 first so its own append is never missed.
            if (size == lastSize && modified == lastModified && loaded) return;
            // The fingerprint is stored only after a successful parse, so a failed parse is
            // retried on the next call.
            state = parseState(readLines());
            lastSize = size;
            lastModified = modified;
            loaded = true;
            healthy = true;
        } catch (Throwable throwable) {
            logger.accept("day journal could not be read: " + throwable);
            loaded = true;
            healthy = false;
            errorCount.incrementAndGet();
        }
    }

    private Outcome appendLine(String line) {
        try {
            Files.createDirectories(path.getParent());
            // Missing and empty files both count as new, so they get the header line before the
            // first record.
            boolean exists = Files.isRegularFile(path) && Files.size(path) > 0L;
            // If the last line has no trailing newline, one is added first so the new record
            // starts on a line of its own.
            String separator = exists && !endsWithNewline() ? "\n" : "";
            String header = exists ? "" : "{\"pipperDayJournal\":1}\n";
            byte[] bytes = (header + separator + line + "\n").getBytes(StandardCharsets.UTF_8);
            long currentSize = exists ? Files.size(path) : 0L;
            // Example: a file of 16,777,000 bytes plus a 300-byte append gives 16,777,300, which
            // is above MAX_SIZE, so the call returns FULL and writes nothing.
            if (currentSize + bytes.length > MAX_SIZE) return Outcome.FULL;
            // SYNC makes each write go through to the storage device before the call returns.
            Files.write(path, bytes, StandardOpenOption.CREATE, StandardOpenOption.APPEND, StandardOpenOption.SYNC);
            // A failed reload here is logged and marks the journal unhealthy, but the append
            // itself is still reported as SAVED.
            lastSize = -1L;
            reload();
            return Outcome.SAVED;
        } catch (Throwable throwable) {
            logger.accept("day journal not saved: " + throwable);
            return Outcome.FAILED;
        }
    }

    private boolean endsWithNewline() throws IOException {
        try (SeekableByteChannel channel = Files.newByteChannel(path, StandardOpenOption.READ)) {
            // An empty file counts as ending in a newline, so no separator is added.
            if (channel.size() == 0L) return true;
            channel.position(channel.size() - 1L);
            ByteBuffer buffer = ByteBuffer.allocate(1);
            return channel.read(buffer) == 1 && buffer.get(0) == '\n';
        }
    }

    private List<String> readLines() throws IOException {
        byte[] bytes;
        try (InputStream input = Files.newInputStream(path)) {
            // Reads at most MAX_SIZE bytes, so anything past that point in a larger file is not
            // parsed.
            bytes = input.readNBytes((int) Math.min(MAX_SIZE, Integer.MAX_VALUE - 16L));
        }
        // A limit of -1 keeps trailing empty strings, and the pattern splits both LF and CRLF line
        // endings.
        return Arrays.asList(new String(bytes, StandardCharsets.UTF_8).split("\r?\n", -1));
    }

    /**
     * Builds the state from lines in file order without side effects. For checkpoints, snapshots
     * and rule sets, a later line with an equal count, pageCount or revision wins; the checkpoints
     * map keeps the last line for each count.
     */
    static SnapshotMerger.BookStore parseState(List<String> lines) {
        SnapshotMerger.Checkpoint baseline = SnapshotMerger.Checkpoint.EMPTY;
        Map<String, List<SnapshotMerger.Bookmark>> bookmarks = new HashMap<>();
        Set<String> bookmarkIds = new HashSet<>();
        Map<String, SnapshotMerger.Snapshot> snapshots = new HashMap<>();
        Map<Integer, SnapshotMerger.Checkpoint> checkpoints = new HashMap<>();
        Map<PeriodScope, RuleMerger.RuleSet> rules = new HashMap<>();
        Map<PeriodScope, List<RuleMerger.Confirmation>> confirmations = new HashMap<>();
        Set<String> confirmationKeys = new HashSet<>();

        for (String line : lines) {
            Object parsed = JournalJson.parse(line);
            // PeriodJson is tried only when JournalJson returns null. A line that neither parser
            // recognises matches no branch below and is skipped.
            if (parsed == null) parsed = PeriodJson.parse(line);
            if (parsed instanceof SnapshotMerger.Checkpoint) {
                SnapshotMerger.Checkpoint checkpoint = (SnapshotMerger.Checkpoint) parsed;
                // The baseline is the checkpoint with the highest count; for example, counts 3, 5,
                // 4 in that order leave count 5 as the baseline.
                if (checkpoint.count >= baseline.count) baseline = checkpoint;
                checkpoints.put(checkpoint.count, checkpoint);
            } else if (parsed instanceof SnapshotMerger.Bookmark) {
                SnapshotMerger.Bookmark bookmark = (SnapshotMerger.Bookmark) parsed;
                List<SnapshotMerger.Bookmark> bucket =
                        bookmarks.computeIfAbsent(SnapshotMerger.BookStore.key(bookmark.day, bookmark.mode),
                                ignored -> new ArrayList<>());
                // Non-empty ids are deduplicated across all keys, and an id counts as seen
                // even when the bucket is full. Empty ids are never deduplicated. Each key
                // keeps at most its first 50 bookmarks in file order.
                if ((bookmark.id.isEmpty() || bookmarkIds.add(bookmark.id)) && bucket.size() < 50) bucket.add(bookmark);
            } else if (parsed instanceof SnapshotMerger.Snapshot) {
                SnapshotMerger.Snapshot snapshot = (SnapshotMerger.Snapshot) parsed;
                String key = SnapshotMerger.BookStore.key(snapshot.code, snapshot.url);
                SnapshotMerger.Snapshot previous = snapshots.get(key);
                if (previous == null || snapshot.pageCount >= previous.pageCount) snapshots.put(key, snapshot);
            } else if (parsed instanceof RuleMerger.RuleSet) {
                RuleMerger.RuleSet incoming = (RuleMerger.RuleSet) parsed;
                RuleMerger.RuleSet previous = rules.get(incoming.scope);
                if (previous == null || incoming.revision >= previous.revision) rules.put(incoming.scope, incoming);
            } else if (parsed instanceof RuleMerger.Confirmation) {
                RuleMerger.Confirmation confirmation = (RuleMerger.Confirmation) parsed;
                // Only the first confirmation for an id is kept, and later lines for it are
                // ignored. Kept ones are grouped by their rule set's scope.
                if (confirmationKeys.add(confirmation.id)) {
                    confirmations.computeIfAbsent(confirmation.rules.scope, ignored -> new ArrayList<>()).add(confirmation);
                }
            }
        }
        return new SnapshotMerger.BookStore(baseline, bookmarks, snapshots, checkpoints, rules, confirmations);
    }

    /** Exclusive operation lease.  Write admission is rejected while this lease is open. */
    public final class Session implements AutoCloseable {
        /**
         * Separate from the journal's own closed flag, and guarded by the outer stateLock.
         */
        private boolean closed;

        private Session() { }

        @Override public void close() {
            synchronized (stateLock) {
                // Closing twice does nothing, and activeSession is cleared only while it still
                // refers to this lease.
                if (closed) return;
                closed = true;
                if (activeSession == this) activeSession = null;
            }
        }
    }
}

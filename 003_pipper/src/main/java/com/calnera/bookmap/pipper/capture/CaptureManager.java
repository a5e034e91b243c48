/*
 * Runs screen captures, file and clipboard imports, image loads, managed-copy deletions and
 * submitted image tasks on a single daemon worker thread fed by a DelayQueue, so disk and screen
 * work is serialized while callers on any thread only enqueue. Most public methods admit work
 * against a shared counter capped at MAX_QUEUED_TASKS, build a CaptureTask with a due time and
 * start the worker lazily. The worker polls, dispatches on the task's kind string and answers
 * through the host or a per-task callback. Per-session results, save folder and day-folder
 * sequence live in bounded insertion-ordered maps guarded by one lock, with session keys routed
 * through an alias map. After stop() the public enqueue methods refuse new work.
 */
package com.calnera.bookmap.pipper.capture;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import com.calnera.bookmap.pipper.threading.SwingThreads;

/**
 * Screen captures, imports and image tasks on one capture thread, with settle
 * delays and per-session save folders.
 *
 * Chart locations are resolved fresh for each capture; a location that cannot be
 * resolved yields a failed ("missed") capture result and never a guessed region.
 * The latest capture result is kept for plugin.status().
 */
public final class CaptureManager {

    /**
     * Name given to the daemon worker thread that ensureWorker creates; a new thread with the same
     * name replaces one that has died.
     */
    public static final String CAPTURE_THREAD_NAME = "Pipper-Capture";
    /**
     * Passed as the wait limit to the EDT hop in resolverFor and as the join limit in stop(), so
     * stop() waits at most 2000 ms for the worker to end.
     */
    private static final long TIMEOUT_MS = 2000L; // EDT hop and worker join timeout
    /** Maximum queued capture-thread work items. */
    static final int MAX_QUEUED_TASKS = 16;
    /** Milliseconds per second — settle-delay unit conversion. */
    static final long MILLIS_PER_SECOND = 1000L;
    /**
     * Kinds beginning with "#" are internal work rather than screen captures: runWorker handles a
     * failed realign on its own, answers the other internal kinds through their own callbacks, and
     * publishes a failed capture record only for non-"#" kinds.
     */
    static final String REALIGN_KIND = "#realign";
    static final String IMPORT_FILES_KIND = "#import-files";
    static final String IMPORT_CLIPBOARD_KIND = "#import-clipboard";
    private static final String LOAD_KIND = "#load";
    private static final String IMAGE_TASK_KIND = "#image-task";
    private static final String DELETE_MANAGED_KIND = "#delete-managed";
    static final String UNLINKED_KIND = "#unlinked";
    private static final String OPEN_PATH_KIND = "#open-path";
    /** Largest image file accepted for decoding (32 MB). */
    public static final long MAX_FILE_BYTES = 33554432L;
    /** Largest decoded image area in pixels. */
    public static final long MAX_IMAGE_PIXELS = 40000000L;

    /** Host services used by the capture manager. */
    public interface CaptureHost {
        /** Commit a set of path changes; the default rolls back. */
        default void commitPaths(List<Path> paths, Consumer<CommitOutcome> outcome) {
            // The default reports ROLLED_BACK immediately and synchronously on the calling thread,
            // without touching any path.
            outcome.accept(CommitOutcome.ROLLED_BACK);
        }
        /** Commit moved captures of a session; the default rolls back. */
        default void commitMoves(String symbol, String timeframe, Map<Path, Path> moves,
                                 Consumer<CommitOutcome> outcome) {
            outcome.accept(CommitOutcome.ROLLED_BACK);
        }
        /** Configured screenshot root folder, or null/blank if unset. */
        String getRootPath();
        /** Bookmap's reported master time (ms); 0 if nothing received yet. */
        default long getHostTime() { return 0L; }
        /** Map a saved path to the file that is actually read. */
        default Path managedPath(Path identity) throws IOException { return identity; }
        /**
         * Write an image. Exclusive writes go straight to the target; others are
         * written atomically and return false when the name is already taken.
         */
        default boolean writeCapture(BufferedImage image, Path target, boolean exclusive)
                throws IOException {
            // Exclusive writes go through ImageIO.write to the File directly, so an existing file
            // at the target is overwritten; with this default an exclusive write returns true or
            // throws, and captureScreen's slot loop stops at its first name.
            if (exclusive) {
                if (!ImageIO.write(image, "png", target.toFile())) {
                    throw new IOException("No PNG writer");
                }
                return true;
            }
            try {
                // Non-exclusive writes reuse writeImageAtomically, whose
                // FileAlreadyExistsException is turned into false so callers can move on to their
                // next candidate name.
                writeImageAtomically(image, target);
                return true;
            } catch (FileAlreadyExistsException exists) {
                return false;
            }
        }
        /** Open an editable-copy lease for an imported source. */
        default EditableImageCopy openEditableCopy(Path original, boolean force)
                throws IOException, NoSuchAlgorithmException {
            // The recovery marker is a sibling named after the source plus ".pipper-edit", e.g.
            // chart.png checks chart.png.pipper-edit; when it exists the import fails and nothing
            // is written.
            Path recovery = original.resolveSibling(original.getFileName() + ".pipper-edit");
            if (java.nio.file.Files.exists(recovery, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException("Editable image copying is not configured; the original was preserved");
            }
            // Without a configured copier the lease links nothing: stage always returns false and
            // close does nothing, so imports still save their own managed file.
            return new EditableImageCopy() {
                @Override public boolean stage(Path f, BufferedImage i, Rollback r) { return false; }
                @Override public void close() { }
            };
        }
        /** Folder layout label for captures. */
        default String dayLabel() { return "day"; }
        int getDaySlotLimit();
        /** A capture finished and now belongs to this session. */
        void notifyResult(String sessionKey, CaptureRecord result, List<CaptureRecord> updatedSession);
        /** Publish an updated session list. */
        default void notifyList(String sessionKey, List<CaptureRecord> updatedSession) { }
        /** Report a capture error message. */
        void notifyError(String message);
    }

    /** Finds the chart component to capture. */
    public interface ChartLocator {
        /**
         * resolverFor asks componentFor first and falls back to defaultComponent only when this
         * returns null and exact matching was not requested.
         */
        Component componentFor(String pairKey);
        Component defaultComponent();
        boolean isFallbackAllowed();
        /** The component whose on-screen bounds are captured. */
        Component boundsComponentFor(Component target, boolean fallbackUsed);
    }

    /**
     * Fresh chart resolution for ONE capture, run on the capture thread — a reason
     * instead of bounds means the location is not yet known (a "missed capture",
     * never a guessed region).
     */
    public interface ChartResolver {
        /**
         * Called once per capture on the capture thread, just before the grab, so each shot uses
         * the chart's current bounds.
         */
        ChartResolution resolve();
    }

    /** Bounds + owning GraphicsConfiguration resolved from the chart; nulls = unknown. */
    public static final class ChartResolution {
        /**
         * For results made by unavailable(), bounds and configuration are both null; the grabber
         * receives both values unchanged from of().
         */
        public final java.awt.Rectangle bounds;
        public final java.awt.GraphicsConfiguration configuration;
        /** Reason when the chart surface cannot be captured. */
        public final String unavailableReason;
        /**
         * Private so instances come only from of() and unavailable(); callers test both the reason
         * and a null bounds, since unavailable(null) carries neither.
         */
        private ChartResolution(java.awt.Rectangle b, java.awt.GraphicsConfiguration c,
                                String reason) {
            bounds = b;
            configuration = c;
            unavailableReason = reason;
        }
        public static ChartResolution of(java.awt.Rectangle b, java.awt.GraphicsConfiguration c) {
            return new ChartResolution(b, c, null);
        }
        public static ChartResolution unavailable(String reason) {
            return new ChartResolution(null, null, reason);
        }
    }

    /** Grabs the printed screen surface. */
    private final ScreenCapturer grabber;
    /** Per-chart facts provider. */
    final CaptureHost host;

    /** Capture-state lock. */
    final Object lock = new Object();
    /**
     * Ordered by CaptureTask.dueNanos; the worker only receives tasks whose delay has expired, and
     * tasks are removed and re-offered whenever their deadlines are recomputed so the heap order
     * stays correct.
     */
    final DelayQueue<CaptureTask> taskQueue = new DelayQueue<>();
    /**
     * Counts admitted tasks the worker has not yet claimed; admission increments first and rolls
     * back past MAX_QUEUED_TASKS, and realign tasks never take a slot.
     */
    private final AtomicInteger queuedCount = new AtomicInteger();
    /**
     * Each entry is {resolved session key, failed record, session snapshot} for a capture refused
     * by a full queue; the worker hands them to host.notifyResult at the top of every loop pass.
     */
    private final ConcurrentLinkedQueue<Object[]> deferredNotifications =
            new ConcurrentLinkedQueue<>();

    /** Cap on session and alias entries; the eldest entry is evicted past it. */
    private static final int MAX_SESSIONS = 128;
    /** Per-session capture state, in insertion order. Capped; eldest evicted on overflow. */
    final LinkedHashMap<String, SessionState> sessions = new LinkedHashMap<String, SessionState>(16, 0.75f, false) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, SessionState> eldest) {
            return size() > MAX_SESSIONS;
        }
    };
    /** Session key aliases recorded by mergeSession; capped, eldest evicted. */
    private final LinkedHashMap<String, String> aliases = new LinkedHashMap<String, String>(16, 0.75f, false) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > MAX_SESSIONS;
        }
    };
    /** Day-folder sequence counters, one key per day folder; capped, eldest evicted. */
    private final LinkedHashMap<String, Integer> sequenceCounters = new LinkedHashMap<String, Integer>(16, 0.75f, false) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Integer> eldest) {
            return size() > 64;
        }
    };
    /**
     * Guarded by lock; ensureWorker replaces it once the previous thread has died, and stop()
     * clears it after joining.
     */
    private Thread worker;
    /**
     * At most one GIF job at a time; set in startGifRecording and cleared only by
     * gifRecordingFinished for the same recorder.
     */
    private GifRecorder gifRecorder;
    /**
     * Image tasks that stop() pulled off the queue; drainAbandonedTasks cancels each one exactly
     * once, from the worker's finally block or from stop() itself when no worker is alive.
     */
    private final ArrayList<ImageTask> abandonedTasks = new ArrayList<>();
    /**
     * Volatile because the enqueue methods and the worker loop read it without holding lock; it is
     * only ever set to true.
     */
    private volatile boolean stopped;
    List<Path> pendingFiles;
    boolean enabled;
    /**
     * Written by publishResult, the queue-overflow path and the unlinked-capture paths; read
     * without a lock by describeStatus.
     */
    private volatile CaptureRecord lastResult;
    /** Load-request generation; advancing it discards older load results. */
    private final AtomicLong generation = new AtomicLong();

    /**
     * Resolver that finds the chart component and reads its on-screen bounds on
     * the EDT. {@code exactOnly} disables the default-component fallback.
     */
    public static ChartResolver resolverFor(ChartLocator locator, String pairKey, boolean exactOnly) {
        // The returned resolver runs on the thread that calls resolve(), normally the capture
        // worker, and blocks there while the EDT measures the chart.
        return () -> {
            Component component = null;
            // Any exception from the locator counts as "no component", which becomes a missed
            // capture rather than an error.
            try {
                component = locator.componentFor(pairKey);
                if (component == null && !exactOnly) {
                    component = locator.defaultComponent();
                }
            } catch (Throwable lookup) { }
            if (component == null) {
                return ChartResolution.unavailable(
                        "chart location not yet known — move the mouse over the chart once");
            }
            Component target = component;
            boolean fallbackAllowed = locator.isFallbackAllowed();
            // The EDT lambda cannot assign locals, so it leaves the bounds in slot 0 and the
            // GraphicsConfiguration in slot 1; slot 0 staying null means nothing usable was
            // measured.
            Object[] found = new Object[2];
            // Component geometry is read on the EDT; a surface that is not showing, has zero width
            // or height, or throws while being measured leaves found[0] null.
            SwingThreads.runOnEdtAndWait(() -> {
                try {
                    Component surface = locator.boundsComponentFor(target, fallbackAllowed);
                    if (surface.isShowing()) {
                        Point location = surface.getLocationOnScreen();
                        Dimension size = surface.getSize();
                        if (size.width > 0 && size.height > 0) {
                            // Screen coordinates plus the component's size, e.g. a chart at (100,
                            // 200) sized 800 × 600 yields Rectangle(100, 200, 800, 600).
                            found[0] = new Rectangle(location.x, location.y, size.width, size.height);
                            found[1] = surface.getGraphicsConfiguration();
                        }
                    }
                } catch (Throwable measuring) { }
            }, TIMEOUT_MS);
            if (found[0] == null) {
                return ChartResolution.unavailable("chart not visible");
            }
            return ChartResolution.of((Rectangle) found[0], (GraphicsConfiguration) found[1]);
        };
    }

    public CaptureManager(ScreenCapturer grabber, CaptureHost host) {
        this.grabber = grabber;
        this.host = host;
    }

    /**
     * Settle delay (ms) for a capture kind: entry/add use the setting, exit/partial
     * wait at least one second, other kinds do not wait.
     */
    public static long delayFor(String kind, int settleSeconds) {
        // Negative settings count as zero; the int is widened before multiplying, so large
        // settings cannot overflow. Examples: setting 3 gives entry 3000, exit 3000; setting 0
        // gives entry 0, exit 1000; kind "extra" gives 0 either way.
        long ms = Math.max(0, settleSeconds) * MILLIS_PER_SECOND;
        if ("entry".equals(kind) || "add".equals(kind)) {
            return ms;
        }
        if ("exit".equals(kind) || "partial".equals(kind)) {
            // Even with a 0s setting, wait one redraw window.
            return Math.max(MILLIS_PER_SECOND, ms);
        }
        return 0L;
    }

    // ---------- public API (any thread) ----------

    /** Queue a delayed capture with an empty label. */
    public void queueCapture(String symbol, String kind, long delayMillis,
                             long stamp, String alias, boolean today,
                             ChartResolver resolver) {
        // Same as the full overload with an empty label.
        queueCapture(symbol, kind, delayMillis, stamp, alias, today, "", resolver);
    }

    /** Queue a delayed capture. */
    public void queueCapture(String symbol, String kind, long delayMillis,
                             long stamp, String alias, boolean today, String label,
                             ChartResolver resolver) {
        // Requests without a symbol or kind are dropped silently; no result or callback is
        // produced.
        if (symbol == null || kind == null) {
            return;
        }
        // After stop() no worker runs, so nothing is queued.
        if (stopped) return;
        // Per-kind counters are assigned at request time, inside the state lock,
        // so they follow request order even while the worker sleeps on a delay.
        int sequence = 0;
        // Only revision kinds get a number here; it is taken before the capacity check below, so a
        // request refused for a full queue still consumes its number.
        if (CaptureRecord.isRevisionKind(kind)) {
            sequence = nextCounter(symbol, kind);
        }
        // Increment-then-test reserves a slot without a lock: with 16 tasks already queued the
        // 17th request sees 17 > 16 and gives its slot back.
        if (queuedCount.incrementAndGet() > MAX_QUEUED_TASKS) {
            queuedCount.decrementAndGet();
            // A refused capture still becomes a failed record in its session now, while the host
            // hears about it later from the worker loop through deferredNotifications rather than
            // from this call.
            CaptureRecord overflow = CaptureRecord.ofFailed(kind,
                    System.currentTimeMillis(), "capture queue full");
            List<CaptureRecord> updatedSession = attachResult(symbol, overflow);
            deferredNotifications.add(new Object[] { resolveAlias(symbol), overflow, updatedSession });
            lastResult = overflow;
            return;
        }
        // The due time is wall clock now plus the delay, with negative delays treated as 0; the
        // CaptureTask constructor converts it to a monotonic deadline.
        taskQueue.put(new CaptureTask(symbol, kind, System.currentTimeMillis() + Math.max(0L, delayMillis),
                stamp, alias, today, label, sequence, resolver));
        ensureWorker();
    }

    /**
     * Queue importing externally supplied files through the one capture worker.
     * Every selected file is imported and one aggregate result is reported.
     */
    public void queueImportFiles(String symbol, List<Path> files, List<CaptureRecord> existingSession,
                                 long trackedStamp, long stamp, String alias, boolean today, String tradeType,
                                 AddCallback callback) {
        // Imports tagged with chart type "other" and no timeframe.
        queueImportFilesTagged(symbol, files, existingSession, trackedStamp, stamp, alias, today, tradeType,
                "other", null, callback);
    }

    public void queueImportFilesTagged(String symbol, List<Path> files, List<CaptureRecord> existingSession,
                                       long trackedStamp, long stamp, String alias, boolean today,
                                       String tradeType, String chartType, String timeframe,
                                       AddCallback callback) {
        // Missing input or a stopped manager answers the callback synchronously on the caller's
        // thread with a count of 0.
        if (symbol == null || files == null || files.isEmpty() || stopped) {
            notifyAdded(callback, 0, "No image selected"); return;
        }
        // The caller's session records are attached and merged before enqueueing, so the worker's
        // save-folder choice sees them.
        prepareImportSession(symbol, existingSession, trackedStamp, stamp, alias, today, tradeType);
        // The file list is copied, so later changes to the caller's list do not reach the worker;
        // the label slot carries the trade type, and a full queue is reported through the same
        // callback.
        enqueueTask(new CaptureTask(symbol, IMPORT_FILES_KIND, System.currentTimeMillis(),
                stamp, alias, today, tradeType, 0, null, new ArrayList<>(files), callback, 0,
                chartType, timeframe), callback);
    }

    /** Queue saving the clipboard image supplied by the UI's system paste handler. */
    public void queueImportClipboard(String symbol, Transferable clipboard,
                                     List<CaptureRecord> existingSession, long trackedStamp, long stamp,
                                     String alias, boolean today, String tradeType,
                                     AddCallback callback) {
        // Same as the tagged variant with chart type "other" and no timeframe.
        queueImportClipboardTagged(symbol, clipboard, existingSession, trackedStamp, stamp, alias, today,
                tradeType, "other", null, callback);
    }

    public void queueImportClipboardTagged(String symbol, Transferable clipboard,
                                           List<CaptureRecord> existingSession, long trackedStamp,
                                           long stamp, String alias, boolean today, String tradeType,
                                           String chartType, String timeframe,
                                           AddCallback callback) {
        if (symbol == null || clipboard == null || stopped) {
            notifyAdded(callback, 0, "Clipboard has no image"); return;
        }
        prepareImportSession(symbol, existingSession, trackedStamp, stamp, alias, today, tradeType);
        // The Transferable itself is queued; its data is only read later on the worker in
        // importClipboard.
        enqueueTask(new CaptureTask(symbol, IMPORT_CLIPBOARD_KIND, System.currentTimeMillis(),
                stamp, alias, today, tradeType, 0, null, clipboard, callback, 0,
                chartType, timeframe), callback);
    }

    /** Convert a candidate to Pipper's managed path or explain why not. */
    public String managedRelativePath(Path candidate) {
        try {
            // Returns whatever ManagedCopyPaths.problemOf reports for the configured root; any
            // throwable, including a null root rejected by Paths.get, yields the fixed unavailable
            // message instead.
            return ManagedCopyPaths.problemOf(Paths.get(host.getRootPath()), candidate);
        } catch (Throwable e) {
            return "Pipper’s managed capture folder is unavailable";
        }
    }

    /** Delete a managed copy through the single worker. */
    public void deleteManaged(Path savedPath, DeleteCallback callback) {
        // After stop() the file is left in place and the callback is told so immediately.
        if (stopped) {
            notifyDeleted(callback, false, "Managed copy was retained");
            return;
        }
        // enqueueTask's own busy report goes to a null AddCallback and so does nothing; the
        // DeleteCallback is told here instead.
        if (!enqueueTask(new CaptureTask(null, DELETE_MANAGED_KIND, System.currentTimeMillis(),
                0, null, false, null, 0, null, savedPath, callback, 0), null)) {
            notifyDeleted(callback, false, "Image work queue is busy");
        }
    }

    /** Take and save an extra chart capture outside every trade/symbol folder. */
    public void queueResolvedCapture(String alias, ChartResolver resolver,
                                     ResultCallback callback) {
        // A null lane saves into the not-linked folder; queueExamplesCapture passes EXAMPLES_KIND
        // to select the Examples folder instead.
        queueUnlinkedCapture(alias, resolver, callback, null);
    }

    /** Take and save an extra chart capture into the Examples folder. */
    public void queueExamplesCapture(String alias, ChartResolver resolver,
                                     ResultCallback callback) {
        queueUnlinkedCapture(alias, resolver, callback, EXAMPLES_KIND);
    }

    /**
     * The lane travels as the task payload and is only compared with EXAMPLES_KIND in
     * queueUnlinkedTask.
     */
    private void queueUnlinkedCapture(String alias, ChartResolver resolver,
                                      ResultCallback callback, Object lane) {
        // Refusals here reach only the callback; they are neither stored in a session nor recorded
        // as lastResult.
        if (stopped) {
            notifyCompleted(callback, CaptureRecord.ofFailed("extra", System.currentTimeMillis(),
                    "capture stopped"));
            return;
        }
        // Same reserve-then-roll-back slot accounting as queueCapture, e.g. the 17th waiting task
        // is refused.
        if (queuedCount.incrementAndGet() > MAX_QUEUED_TASKS) {
            queuedCount.decrementAndGet();
            notifyCompleted(callback, CaptureRecord.ofFailed("extra", System.currentTimeMillis(),
                    "capture queue full"));
            return;
        }
        // Due immediately; unlinked captures have no settle delay and no session key.
        taskQueue.put(new CaptureTask(null, UNLINKED_KIND, System.currentTimeMillis(),
                0, alias, false, null, 0, resolver, lane, callback, 0));
        ensureWorker();
    }

    /**
     * Queue a normal screenshot import from an already recorded capture. The saved
     * record supplies the source path and timeframe, while the caller supplies the
     * current trade context. The import goes through the regular import queue.
     */
    public void queueScreenshotImport(String symbol, CaptureRecord source,
                                      List<CaptureRecord> existingSession, long trackedStamp, long stamp,
                                      String alias, boolean today, String tradeType,
                                      AddCallback callback) {
        // The record must carry a saved path; otherwise the callback is answered synchronously
        // with a count of 0.
        if (symbol == null || source == null || source.path == null || stopped) {
            notifyAdded(callback, 0, "Screenshot is unavailable"); return;
        }
        prepareImportSession(symbol, existingSession, trackedStamp, stamp, alias, today, tradeType);
        // The source record rides along as task.result, which makes the import open its editable
        // copy with force set and keep the record's capture time and description.
        enqueueTask(new CaptureTask(symbol, IMPORT_FILES_KIND, System.currentTimeMillis(),
                stamp, alias, today, tradeType, 0, null,
                new ArrayList<Path>(Collections.singletonList(Paths.get(source.path))),
                callback, 0, "bookmap", source.timeframe, source), callback);
    }

    /** Open an existing path; optionally create it as a folder first. */
    public void openPath(Path target, boolean createIfMissing) {
        // No callback: the flag travels in the forced slot, and failures on the worker surface
        // only through host.notifyError.
        if (target == null || stopped) return;
        enqueueTask(new CaptureTask(null, OPEN_PATH_KIND, System.currentTimeMillis(),
                0, null, createIfMissing, null, 0, null, target, null, 0), null);
    }

    /**
     * Swap one capture for its replacement, synchronously on the state lock.
     * {@code newResult == null} removes the record. A no-op when the capture is no
     * longer in the session.
     */
    public void replaceResult(String sessionKey, CaptureRecord oldResult, CaptureRecord newResult) {
        // Looks up the alias-resolved session and changes only the first record isSameCapture
        // matches; later duplicates are left as they are.
        synchronized (lock) {
            SessionState state = sessions.get(resolveAlias(sessionKey));
            if (state == null) return;
            for (int i = 0; i < state.results.size(); i++) {
                if (CaptureRecord.isSameCapture(state.results.get(i), oldResult)) {
                    if (newResult == null) state.results.remove(i);
                    else state.results.set(i, newResult);
                    return;
                }
            }
        }
    }

    /** Relink selected captures without managed-path moves. */
    public boolean relinkCaptures(String symbol, String timeframe,
                                  List<CaptureRecord> selected,
                                  List<CaptureRecord> replacements) {
        // Relinks with no file moves and without a timeframe, by passing an empty move map and
        // hasTimeframe false.
        return relinkCapturesMapped(symbol, timeframe, selected, replacements,
                java.util.Collections.<Path, Path>emptyMap(), false);
    }

    /** Relink selected captures, moving managed files as given. */
    public boolean relinkCapturesMapped(String symbol, String timeframe,
                                        List<CaptureRecord> selected,
                                        List<CaptureRecord> replacements,
                                        Map<Path, Path> managedFinals,
                                        boolean hasTimeframe) {
        return CaptureMaintenance.commitAssociations(this, symbol, timeframe, selected,
                replacements, managedFinals, hasTimeframe);
    }

    /** Remember the session's trade type; conflicting types mark it ambiguous. */
    private static void recordKind(SessionState state, String alias) {
        // A null type counts as "". Example: "long" then "long" keeps "long"; a later "short"
        // makes it "#ambiguous", which stays unless a later call passes exactly "#ambiguous".
        String key = alias == null ? "" : alias;
        if (state.kind == null) state.kind = key;
        else if (!state.kind.equals(key)) state.kind = "#ambiguous";
    }

    /**
     * Load a managed image on the single file worker. The returned token
     * identifies this request; superseded requests are discarded.
     */
    public long loadImageAsync(Path savedPath, LoadCallback callback) {
        // The generation advances before any check, so every call, even one answered at once with
        // an error, supersedes all earlier loads.
        long token = generation.incrementAndGet();
        if (savedPath == null || stopped) {
            notifyLoaded(callback, token, null, "Image is unavailable");
            return token;
        }
        // The token is stored on the task; loadImage compares it with the current generation
        // before and after decoding.
        if (!enqueueTask(new CaptureTask(null, LOAD_KIND, System.currentTimeMillis(), 0,
                null, false, null, 0, null, savedPath, callback, token), null)) {
            notifyLoaded(callback, token, null, "Image work queue is busy");
        }
        return token;
    }

    public void submitImageTask(ImageTask task) {
        // Due immediately on the System.nanoTime clock.
        submitImageTaskAt(task, System.nanoTime());
    }

    /** Submit one image task to the capture worker; a rejected task is failed. */
    public void submitImageTaskAt(ImageTask task, long dueAtNanos) {
        // A missing task is the one case that throws to the caller; every other refusal goes
        // through task.fail.
        if (task == null) throw new IllegalArgumentException("Image task is missing");
        boolean cleanup;
        // Evaluated outside the lock; a throwing predicate fails the task rather than the caller.
        try { cleanup = task.isCleanup(); }
        catch (Throwable cleanupType) {
            // A throwing cleanup predicate fails the task instead of the caller.
            failImageTask(task, cleanupType);
            return;
        }
        String rejection = null;
        // Admission runs under lock so it cannot interleave with stop() setting the flag and
        // clearing the queue.
        synchronized (lock) {
            if (stopped) rejection = "The image worker stopped.";
            else if (cleanup && pendingCleanups >= MAX_PENDING_CLEANUPS)
                rejection = "Image cleanup is already queued.";
            else if (!cleanup && queuedCount.get() >= MAX_QUEUED_TASKS)
                rejection = "The image worker is busy. Try again.";
            else {
                // Unlike the increment-then-test paths, the count is tested first and then
                // incremented, both under lock.
                queuedCount.incrementAndGet();
                if (cleanup) pendingCleanups++;
                // The token slot carries 1 for cleanup tasks; runWorker reads it to give back the
                // pending-cleanup slot when the task is claimed.
                CaptureTask queued = new CaptureTask(null, IMAGE_TASK_KIND,
                        System.currentTimeMillis(), 0, null, false, null, 0, null, task, null,
                        cleanup ? 1 : 0);
                // Immediate tasks keep this dueNanos: refreshDelays and the worker's wall-clock
                // check both skip them, so a future dueAtNanos delays the task on the monotonic
                // clock only.
                queued.immediate = true;
                queued.dueNanos = dueAtNanos;
                taskQueue.put(queued);
                ensureWorker();
            }
        }
        // Rejection is reported outside the lock, since fail may run the owner's code.
        if (rejection != null) failImageTask(task, new RejectedExecutionException(rejection));
    }

    /** Start one exclusive GIF job. */
    public void startGifRecording(GifRecorder.ReplaySource source,
                                  GifRecorder.CaptureSettings settings) {
        GifRecorder recorder;
        synchronized (lock) {
            // Only one GIF job may exist at a time, and none once stop() has run.
            if (stopped || gifRecorder != null) {
                throw new IllegalStateException("A GIF is already running or Pipper is closing");
            }
            if (!GifRecorder.isReplayHistorical()) {
                throw new IllegalStateException("Open Bookmap Replay before recording a GIF");
            }
            // The recorder is registered under lock before it is submitted, so a second start
            // attempt fails even before the first one is queued.
            recorder = new GifRecorder(this, grabber, source, settings);
            gifRecorder = recorder;
        }
        submitImageTask(recorder);
    }

    /** Move a still-queued image task to due-now; running tasks are left untouched. */
    public void expediteImageTask(ImageTask task) {
        synchronized (lock) {
            // Iterates a snapshot; remove succeeds only if the worker has not claimed the task
            // yet, and the payload is matched by identity.
            for (CaptureTask queued : new ArrayList<>(taskQueue)) {
                if (IMAGE_TASK_KIND.equals(queued.kind) && queued.payload == task
                        && taskQueue.remove(queued)) {
                    // Marked immediate with a due time of now, then re-offered so the queue
                    // reorders it ahead of later deadlines.
                    queued.immediate = true;
                    queued.dueNanos = System.nanoTime();
                    taskQueue.offer(queued);
                    break;
                }
            }
        }
    }

    public boolean isGifRecording() {
        synchronized (lock) { return gifRecorder != null; }
    }

    /**
     * Stop a running GIF. With {@code discard} the recording is cancelled;
     * otherwise it is asked to stop. Returns false when no GIF is running.
     */
    public boolean stopGifRecording(boolean discard) {
        synchronized (lock) {
            // Returns false when no recorder exists or it reports it is no longer running.
            if (gifRecorder == null || !gifRecorder.isRunning()) return false;
            // Discarding returns tryCancel's own answer; a plain stop request always reports true.
            if (discard) return gifRecorder.tryCancel();
            gifRecorder.requestStop();
            return true;
        }
    }

    void gifRecordingFinished(GifRecorder recorder) {
        // Only the recorder that finished clears the field, so a late finish from an older
        // recorder cannot clear a newer one.
        synchronized (lock) { if (gifRecorder == recorder) gifRecorder = null; }
    }

    private static void failImageTask(ImageTask task, Throwable error) {
        // The task's own failure handler may throw; that is swallowed so the worker and callers
        // keep going.
        try { task.fail(error); } catch (Throwable ignored) { }
    }

    /** Dispose an image task that was admitted but will not run. */
    private static void cancelImageTask(ImageTask task) {
        try { task.cancel(); } catch (Throwable ignored) { }
    }

    /** Each abandoned and queued image task receives exactly one disposal call. */
    private void drainAbandonedTasks() {
        // Tasks are collected under lock but cancelled after it is released, because cancellation
        // may run owner callbacks.
        java.util.ArrayList<ImageTask> drained = new java.util.ArrayList<>();
        synchronized (lock) {
            drained.addAll(abandonedTasks);
            abandonedTasks.clear();
            // Also drain submitted-but-not-started image tasks.
            for (CaptureTask queued : new ArrayList<>(taskQueue)) {
                if (IMAGE_TASK_KIND.equals(queued.kind) && taskQueue.remove(queued)) {
                    drained.add((ImageTask) queued.payload);
                    // Each drained image task gives back its queue slot, and the count never drops
                    // below zero.
                    if (queuedCount.get() > 0) queuedCount.decrementAndGet();
                }
            }
            // Every queued cleanup task has just been drained, so no cleanup slots remain in use.
            pendingCleanups = 0;
        }
        // Dispose outside the lock: cancellation can run user callbacks.
        for (ImageTask task : drained) cancelImageTask(task);
    }

    /** Invalidate older load responses. */
    public void invalidatePending() {
        // Any load already queued or decoding with an older token will be skipped or its result
        // dropped.
        generation.incrementAndGet();
    }

    /** Attach the caller's session records, then merge into the tracked session. */
    private void prepareImportSession(String symbol, List<CaptureRecord> existingSession,
                                      long trackedStamp, long stamp, String alias, boolean today,
                                      String tradeType) {
        // mergeSession with no source key only applies trackedStamp to the symbol's own session,
        // which may queue a realign of its day folder.
        attachImportSession(symbol, existingSession, stamp, alias, today, tradeType);
        mergeSession(null, symbol, trackedStamp);
    }

    /** Adopt a caller-supplied session whose files all sit in one valid managed folder. */
    public void attachImportSession(String symbol, List<CaptureRecord> existingSession,
                                    long stamp, String alias, boolean today,
                                    String tradeType) {
        // Any malformed or mismatched record rejects the whole session.
        if (symbol == null || existingSession == null || existingSession.isEmpty() || stopped) return;
        // Both the lexical root and its real path are kept: each record is checked against both,
        // so a link inside the root cannot point outside it.
        final Path root;
        final Path rootReal;
        try {
            String configuredRoot = host.getRootPath();
            // A blank or unset root adopts nothing.
            if (configuredRoot == null || configuredRoot.trim().isEmpty()) return;
            root = Paths.get(configuredRoot).toAbsolutePath().normalize();
            rootReal = root.toRealPath();
            if (!Files.isDirectory(rootReal)) return;
        } catch (Throwable e) { return; }
        // The first accepted record fixes these folder, layout, date and sequence facts; every
        // later record must match them exactly.
        Path folder = null;
        Path folderReal = null;
        Path folderForSymbol = null;
        String sessionDay = null, recordedDay = null;
        int sessionSequence = 0;
        final ArrayList<CaptureRecord> accepted = new ArrayList<>();
        for (CaptureRecord candidate : existingSession) {
            // Null and failed records are skipped; any other record that fails a check returns and
            // rejects the whole session.
            if (candidate == null || !candidate.isOk()) continue;
            try {
                // Reject relative or non-normalized paths before filesystem access.
                if (candidate.path == null) return;
                final Path supplied = Paths.get(candidate.path);
                // Relative or non-normalized paths are rejected before the filesystem is touched,
                // so ".." segments cannot steer a record.
                if (!supplied.isAbsolute() || !supplied.equals(supplied.normalize())) return;
                final Path supplied2 = supplied.toAbsolutePath().normalize();
                if (supplied2.equals(root) || !Files.isRegularFile(supplied2)) return;
                final Path real = supplied2.toRealPath();
                // The file must be under the root both lexically and after resolving links, must
                // not be the root and must stay a regular file.
                if (!supplied2.startsWith(root) || !real.startsWith(rootReal) || real.equals(rootReal)
                        || !Files.isRegularFile(real)) return;
                final Path relative = root.relativize(supplied2);
                final String kind;
                final String month;
                final String day;
                if (relative.getNameCount() == 4) {
                    kind = "day";
                    month = relative.getName(0).toString();
                    day = relative.getName(1).toString();
                } else if (relative.getNameCount() == 5
                        && ScreenshotFileNames.sanitizeName(alias).equals(relative.getName(0).toString())) {
                    kind = "instrument";
                    month = relative.getName(1).toString();
                    day = relative.getName(2).toString();
                } else {
                    return;
                }
                if (!ScreenshotFileNames.isMonthString(month) || !ScreenshotFileNames.isDayString(day)) return;
                // LocalDate.parse accepts only ISO yyyy-MM-dd text, so month + "-" + day must form
                // a real calendar date or the catch below rejects the session.
                final String dateKey = month + "-" + day;
                LocalDate.parse(dateKey);
                // The day folder the file sits in must be the one the name rules would compute for
                // this layout, alias and date, compared after normalization.
                final Path authoritativeDay = ScreenshotFileNames.resolveDestination(root, kind, alias, dateKey)
                        .toAbsolutePath().normalize();
                final Path file = supplied2.getFileName();
                final Path parent = supplied2.getParent();
                final Path parent2 = real.getParent();
                // The session folder must resolve to the same real directory that holds the real
                // file, so the folder cannot be a link to somewhere else.
                if (parent == null || parent2 == null
                        || !authoritativeDay.equals(parent.getParent())
                        || !parent.toRealPath().equals(parent2)) {
                    return;
                }
                final String expectedFolder = ScreenshotFileNames.chartTitleWithSuffix(
                        stamp, alias, today, kind, tradeType);
                // The folder must be the expected title or a numbered copy "-2" through "-20", the
                // range ensureSaveFolder uses.
                if (!matchesNumberedName(parent.getFileName().toString(), expectedFolder)) return;
                // The file index must be positive and the whole name must be one the saver would
                // produce for this record's kind.
                final int index = ScreenshotFileNames.parseIndexFromName(file.toString());
                if (index <= 0 || !matchesImportedName(candidate, file.toString(), stamp, alias, today,
                        tradeType, index)) {
                    return;
                }
                // The first accepted file's index becomes the session sequence; each later file
                // must carry the same index and lie in the same folder, layout and date.
                if (folder == null) {
                    folder = parent;
                    folderReal = parent2;
                    folderForSymbol = authoritativeDay;
                    sessionDay = kind;
                    recordedDay = dateKey;
                    sessionSequence = index;
                } else if (!folder.equals(parent) || !folderReal.equals(parent2)
                        || !sessionDay.equals(kind)
                        || !recordedDay.equals(dateKey)
                        || sessionSequence != index) {
                    return;
                }
                accepted.add(candidate);
            } catch (Throwable typeChanged) { return; }
        }
        // Nothing accepted, for example only failed records, leaves session state untouched.
        if (accepted.isEmpty()) return;
        synchronized (lock) {
            String key = resolveAlias(symbol);
            SessionState state = sessions.get(key);
            // The session may be created here even when a later check then returns without
            // adopting anything.
            if (state == null) { state = new SessionState(); sessions.put(key, state); }
            try {
                // A session that already chose a folder adopts records only from that same folder.
                if (state.folder != null && !folder.equals(Paths.get(state.folder).toAbsolutePath().normalize())) return;
            } catch (Throwable moved) { return; }
            // An existing session must agree on layout, root, date and sequence.
            if ((state.folderKind != null && !state.folderKind.equals(sessionDay))
                    || (state.rootPath != null && !state.rootPath.equals(root.toString()))
                    || (state.dateKey != null && !state.dateKey.equals(recordedDay))
                    || (state.sequence > 0 && state.sequence != sessionSequence)) return;
            // Caller records are merged into existing results via CaptureRecord.mergeCaptures, and
            // the list is rebuilt in place from the merge.
            List<CaptureRecord> merged =
                    CaptureRecord.mergeCaptures(state.results, accepted);
            state.results.clear();
            if (merged != null) state.results.addAll(merged);
            recordKind(state, tradeType);
            state.folder = folder.toString(); state.rootPath = root.toString();
            state.folderKind = sessionDay; state.instrumentCode = alias; state.dateKey = recordedDay;
            state.sequence = sessionSequence; state.dateKeyCopy = recordedDay;
            // The day folder's counter is raised to at least this session's sequence so later
            // sessions number above it: 3 sibling folders and sequence 2 store 3, and the next
            // updateSequence hands out 4.
            String countKey = folderForSymbol.toString();
            Integer cached = sequenceCounters.get(countKey);
            int count = cached != null ? cached : countSiblingFolders(folderForSymbol, null);
            sequenceCounters.put(countKey, Math.max(count, sessionSequence));
        }
    }

    /**
     * Examples with base "T": "T" and "T-2" to "T-20" match; "T-1", "T-21", "T-02" and "T-x" do
     * not. The parse catch also rejects suffixes too long for an int.
     */
    private static boolean matchesNumberedName(String actual, String base) {
        if (actual.equals(base)) return true;
        String prefix = base + "-";
        if (!actual.startsWith(prefix)) return false;
        String suffix = actual.substring(prefix.length());
        if (!suffix.matches("[1-9][0-9]*")) return false;
        try {
            int ordinal = Integer.parseInt(suffix);
            return ordinal >= 2 && ordinal <= 20 && String.valueOf(ordinal).equals(suffix);
        } catch (NumberFormatException e) { return false; }
    }

    /**
     * Reproduce the saver's file name for this fact set: timestamp, alias, date,
     * trade type and, for imports, the imported ordinal must all match.
     */
    private static boolean matchesImportedName(CaptureRecord record, String actualName,
                                               long stamp, String alias, boolean today,
                                               String tradeType, int ordinal) {
        // Building an "entry" name and cutting the literal "entry.png" tail leaves the prefix
        // every kind shares for this stamp, alias, date and trade type.
        String base = ScreenshotFileNames.buildFileNameBase("entry", 0, stamp, alias, today,
                tradeType, 0);
        String importedBase = base.substring(0, base.length() - "entry.png".length());
        // Imported files need "imported #<ordinal> " after the prefix, then an optional "HTF" word
        // with one token, then text ending "-NN" with NN = 01–09 or two or more digits not
        // starting with 0; "-00" and "-1" fail.
        if ("imported".equals(record.kind)) {
            String prefix = importedBase + "imported #" + ordinal + " ";
            return actualName.startsWith(prefix) && actualName.endsWith(".png")
                    && actualName.substring(prefix.length(),
                            actualName.length() - ".png".length()).matches(
                            "(?:HTF(?: [^\\s]+)? )?.+-(?:0[1-9]|[1-9][0-9]+)");
        }
        // Other kinds are compared after the same index-0 normalization hasSavedCaptures uses, and
        // must keep the shared prefix and ".png".
        String normalized = ScreenshotFileNames.appendIndexBeforeExtension(actualName, 0);
        if (!normalized.startsWith(importedBase) || !normalized.endsWith(".png")) return false;
        String suffix = normalized.substring(importedBase.length(), normalized.length() - ".png".length());
        if ("entry".equals(record.kind) || "exit".equals(record.kind)
                || "annotation".equals(record.kind)) {
            // Fixed kinds match the bare kind or "<kind> revision-NN" with NN from 02 upward, e.g.
            // "exit" or "exit revision-03" but not "exit revision-01".
            return suffix.matches(Pattern.quote(record.kind) + "(?: revision-(?:0[2-9]|[1-9][0-9]+))?");
        }
        if ("extra".equals(record.kind)) {
            // Extra shots need "extra-NN" with NN from 01 upward.
            return suffix.matches("extra-(?:0[1-9]|[1-9][0-9]+)");
        }
        if (CaptureRecord.isRevisionKind(record.kind)) {
            // Revision kinds need the kind, one space and a positive number with no leading zero;
            // any other kind fails.
            return suffix.matches(Pattern.quote(record.kind) + " [1-9][0-9]*");
        }
        return false;
    }

    /** Queue a worker task, or report a busy queue to the callback; false when the queue is full. */
    private boolean enqueueTask(CaptureTask task, AddCallback callback) {
        // Same reserve-then-roll-back accounting as queueCapture; a null callback makes the busy
        // report a no-op, so callers with other callback types report busy themselves.
        if (queuedCount.incrementAndGet() > MAX_QUEUED_TASKS) {
            queuedCount.decrementAndGet();
            notifyAdded(callback, 0, "Image work queue is busy");
            return false;
        }
        taskQueue.put(task);
        ensureWorker();
        return true;
    }

    /** Allocate the next numbered-capture sequence for symbol + kind (serialized). */
    private int nextCounter(String symbol, String kind) {
        // Counters live on the alias-resolved session. "add" has its own counter and every other
        // revision kind shares otherCount: add, partial, add yields 1, 1, 2.
        synchronized (lock) {
            String key = resolveAlias(symbol);
            SessionState state = sessions.get(key);
            if (state == null) {
                state = new SessionState();
                sessions.put(key, state);
            }
            if ("add".equals(kind)) {
                return ++state.addCount;
            }
            return ++state.otherCount;
        }
    }

    // ---------- queries (any thread) ----------

    /** Merge a provisional session into its final session key. */
    public List<CaptureRecord> mergeSession(String fromSessionKey, String toSessionKey, long trackedStamp) {
        List<CaptureRecord> merged;
        boolean moveFolder = false;
        synchronized (lock) {
            // The source session is removed, so its key only lives on through the alias recorded
            // below.
            SessionState from = fromSessionKey == null ? null : sessions.remove(fromSessionKey);
            SessionState to = sessions.get(toSessionKey);
            if (to == null) { to = new SessionState(); sessions.put(toSessionKey, to); }
            if (from != null) {
                // Merging the source's trade type may mark the target "#ambiguous" when the two
                // differ.
                if (from.kind != null) recordKind(to, from.kind);
                // Each source record is merged in order via withCapture, rebuilding the target
                // list in place after every step.
                for (CaptureRecord result : from.results) {
                    List<CaptureRecord> retained = CaptureRecord.withCapture(to.results, result);
                    to.results.clear(); to.results.addAll(retained);
                }
                // The target keeps its own folder facts when it has them; only a folderless target
                // inherits the source's folder, root, layout, date and sequence.
                if (to.folder == null) {
                    to.folder = from.folder; to.rootPath = from.rootPath; to.folderKind = from.folderKind;
                    to.instrumentCode = from.instrumentCode; to.dateKey = from.dateKey;
                    to.sequence = from.sequence; to.dateKeyCopy = from.dateKeyCopy;
                }
                if (to.dayKey == null) to.dayKey = from.dayKey;
            }
            // A positive tracked stamp sets the session's date key; if the folder was chosen under
            // a different date, a realign is queued to move it.
            if (trackedStamp > 0L) {
                to.dayKey = ScreenshotFileNames.dateFolderName(trackedStamp);
                moveFolder = to.folder != null && to.dateKey != null && !to.dayKey.equals(to.dateKey);
            }
            // Later lookups of the provisional key land on the target; resolveAlias follows one
            // mapping, so the target key is not looked up again.
            if (fromSessionKey != null) aliases.put(fromSessionKey, toSessionKey);
            merged = snapshotResults(to);
        }
        // Queued outside the lock and without a queue slot, matching the worker, which skips the
        // slot release for realign tasks.
        if (moveFolder && !stopped) {
            taskQueue.put(new CaptureTask(toSessionKey, REALIGN_KIND, System.currentTimeMillis(),
                    0, null, false, null, null)); ensureWorker();
        }
        return merged;
    }

    /** Current results of a session, or null when it has none. */
    public List<CaptureRecord> resultsFor(String sessionKey) {
        synchronized (lock) {
            SessionState state = sessions.get(resolveAlias(sessionKey));
            // Null for a missing or empty session; otherwise an unmodifiable copy, so callers
            // never see later changes.
            return state == null || state.results.isEmpty() ? null : snapshotResults(state);
        }
    }

    /** Status line for plugin.status(). */
    public String describeStatus(boolean captureEnabled) {
        // Disabled capture wins over any stored result; afterwards no result, a successful result
        // or a failure reason is shown in that order.
        if (!captureEnabled) {
            return "Capture: off";
        }
        CaptureRecord last = lastResult;
        if (last == null) {
            return "Capture: on — no shots yet this session";
        }
        if (last.isOk()) {
            return "Capture: working";
        }
        return "Capture: failed — " + last.reason;
    }

    /** True while the capture worker thread is alive. */
    public boolean isWorkerAlive() {
        synchronized (lock) {
            // Read under lock because ensureWorker and stop() replace the field under the same
            // lock.
            return worker != null && worker.isAlive();
        }
    }

    /** Stop the worker; called from plugin.stop. */
    public void stop() {
        Thread workerToStop;
        synchronized (lock) {
            // Set under lock so submitImageTaskAt's admission check cannot admit a task after the
            // queue is cleared.
            stopped = true;
            // A running GIF is cancelled first, and the generation bump makes every pending load
            // drop its result.
            if (gifRecorder != null) gifRecorder.tryCancel();
            generation.incrementAndGet();
            workerToStop = worker;
            // Queued image tasks are remembered so they can be cancelled.
            for (CaptureTask pending : taskQueue) {
                if (IMAGE_TASK_KIND.equals(pending.kind)) {
                    abandonedTasks.add((ImageTask) pending.payload);
                }
            }
            taskQueue.clear();
            // Slot and cleanup counts restart at zero, and deferred overflow notices are discarded
            // undelivered.
            pendingCleanups = 0; queuedCount.set(0);
            deferredNotifications.clear();
        }
        // Without a running worker nobody else cancels the abandoned tasks.
        if (workerToStop == null || !workerToStop.isAlive()) {
            drainAbandonedTasks();
        }
        if (workerToStop != null) {
            // The interrupt ends a waiting poll with InterruptedException, which makes runWorker
            // return and drain its abandoned tasks in finally.
            workerToStop.interrupt();
            try {
                workerToStop.join(TIMEOUT_MS);
            } catch (InterruptedException e) {
                // The caller's interrupt status is restored if it is interrupted while waiting.
                Thread.currentThread().interrupt();
            }
        }
        synchronized (lock) {
            // Cleared only after the join, when the worker has either ended or exceeded the
            // timeout.
            worker = null;
            sessions.clear(); aliases.clear(); sequenceCounters.clear();
        }
    }

    private void ensureWorker() {
        synchronized (lock) {
            // No thread is created after stop(), so work that slipped in afterwards simply stays
            // unrun.
            if (stopped) {
                return;
            }
            // A dead worker is replaced with a fresh thread, so a thread that exited is restarted
            // by the next enqueue.
            if (worker == null || !worker.isAlive()) {
                Thread created = new Thread(this::runWorker, CAPTURE_THREAD_NAME);
                // A daemon thread does not keep the JVM running at exit.
                created.setDaemon(true);
                worker = created;
                created.start();
            }
        }
    }

    /**
     * Recomputes each wall-clock task's monotonic deadline so system clock changes move it; tasks
     * must be removed and re-offered because the queue orders them by dueNanos at insertion.
     */
    private void refreshDelays() {
        synchronized (lock) {
            long millis = System.currentTimeMillis();
            long nanos = System.nanoTime();
            for (CaptureTask queued : taskQueue.toArray(new CaptureTask[0])) {
                // Immediate tasks keep their explicitly set nanoTime deadlines.
                if (!queued.immediate && taskQueue.remove(queued)) {
                    queued.refreshDelay(millis, nanos);
                    taskQueue.offer(queued);
                }
            }
        }
    }

    // ---------- capture thread ----------

    private void runWorker() {
        try {
            // Each pass first delivers deferred overflow notices, then refreshes delays and waits
            // for the next due task.
            while (!stopped) {
                // Deliver results deferred while the queue was full.
                flushDeferredNotifications(); CaptureTask task;
                try {
                    refreshDelays();
                    // The 250 ms timeout makes the loop recheck the stopped flag and deferred
                    // notices at least four times a second when idle.
                    task = taskQueue.poll(250L, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    return;
                }
                if (task == null) {
                    continue;
                }
                // A task whose monotonic deadline passed while its wall-clock due time still lies
                // ahead is put back with a recomputed delay.
                if (!task.immediate && task.dueMillis > System.currentTimeMillis()) {
                    task.refreshDelay(System.currentTimeMillis(), System.nanoTime());
                    taskQueue.offer(task);
                    continue;
                }
                // A task CaptureMaintenance reports as handled skips everything below, including
                // the queue-slot release.
                if (CaptureMaintenance.routeCaptureTask(this, task)) continue;
                boolean realign = REALIGN_KIND.equals(task.kind);
                // Realign tasks are queued without taking a queue slot.
                if (!realign) queuedCount.decrementAndGet();
                // A task claimed after stop() is not run: an image task is cancelled, anything
                // else is dropped silently, and the loop ends.
                if (stopped) {
                    if (IMAGE_TASK_KIND.equals(task.kind)) cancelImageTask((ImageTask) task.payload);
                    break;
                }
                // A claimed cleanup task frees its pending slot.
                if (IMAGE_TASK_KIND.equals(task.kind) && task.token == 1L) {
                    synchronized (lock) { pendingCleanups = Math.max(0, pendingCleanups - 1); }
                }
                try {
                    // Internal kinds are dispatched by name; anything else, such as entry, exit,
                    // add or extra, is treated as a screen capture.
                    if (IMAGE_TASK_KIND.equals(task.kind)) {
                        ((ImageTask) task.payload).run();
                    } else if (realign) {
                        realignDayFolder(task.sessionKey);
                    } else if (IMPORT_FILES_KIND.equals(task.kind)) {
                        importFiles(task);
                    } else if (IMPORT_CLIPBOARD_KIND.equals(task.kind)) {
                        importClipboard(task);
                    } else if (LOAD_KIND.equals(task.kind)) {
                        loadImage(task);
                    } else if (DELETE_MANAGED_KIND.equals(task.kind)) {
                        deleteManagedFile(task);
                    } else if (UNLINKED_KIND.equals(task.kind)) {
                        // Resolves, grabs and saves the unlinked capture here on the worker,
                        // despite the method's name.
                        queueUnlinkedTask(task);
                    } else if (OPEN_PATH_KIND.equals(task.kind)) {
                        openManagedPath(task);
                    } else {
                        captureScreen(task);
                    }
                } catch (Throwable error) {
                    // A failed realign is only reported to the host and never becomes a capture
                    // result.
                    if (realign) {
                        // A failed realign is only reported; it never becomes a
                        // capture result.
                        try {
                            host.notifyError("[CAPTURE] day-folder realign kept the open-dated folder: " + error);
                        } catch (Throwable ignored) { }
                        continue;
                    }
                    // Internal kinds answer through their own channels: loads, deletes, unlinked
                    // captures and open-path each get a specific failure, while the remaining file
                    // and clipboard imports get an AddCallback failure with a count of 0.
                    if (task.kind.startsWith("#")) {
                        if (IMAGE_TASK_KIND.equals(task.kind)) failImageTask((ImageTask) task.payload, error);
                        else if (LOAD_KIND.equals(task.kind))
                            notifyLoaded((LoadCallback) task.callback, task.token, null, "Image could not be opened");
                        else if (DELETE_MANAGED_KIND.equals(task.kind))
                            notifyDeleted((DeleteCallback) task.callback, false,
                                    "Managed copy was retained");
                        else if (UNLINKED_KIND.equals(task.kind))
                            notifyCompleted((ResultCallback) task.callback,
                                    CaptureRecord.ofFailed("extra",
                                            System.currentTimeMillis(), "capture error"));
                        else if (OPEN_PATH_KIND.equals(task.kind)) {
                            try { host.notifyError("[CAPTURE] open failed: " + error); }
                            catch (Throwable ignored) { }
                        }
                        else notifyAdded((AddCallback) task.callback, 0, "Image could not be added");
                        continue;
                    }
                    // Screen-capture kinds publish a failed record to their session, which also
                    // updates the status line.
                    CaptureRecord failed = CaptureRecord.ofFailed(task.kind,
                            System.currentTimeMillis(), "capture error");
                    publishResult(task.sessionKey, failed);
                }
            }
        } finally {
            // Cancel every image task that stop() left behind.
            drainAbandonedTasks();
        }
    }

    /** Save every selected file; one bad file is reported but doesn't block others. */
    private void importFiles(CaptureTask task) {
        // The payload is the list copied when the task was queued.
        @SuppressWarnings("unchecked")
        List<Path> files = (List<Path>) task.payload;
        int saved = 0;
        String failureReason = null;
        for (Path source : files) {
            // Files still waiting when stop() is called are not imported; the summary counts only
            // those already saved.
            if (stopped) break;
            BufferedImage image = null;
            try {
                // Animated GIFs are copied as animations under the same lease; force is set when
                // importing from an existing record.
                if (GifImages.isAnimated(source)) {
                    try (EditableImageCopy ignored = host.openEditableCopy(source, task.result != null)) {
                        importAnimatedGif(task, source, ignored);
                    }
                    saved++;
                    continue;
                }
                // The editable-copy lease stays open across decode and save.
                try (EditableImageCopy ignored = host.openEditableCopy(source, task.result != null)) {
                    // A host that returns no lease for a still image fails that file instead of
                    // importing it unprotected.
                    if (ignored == null) throw new IOException("Image import admission is unavailable");
                    image = readImage(source);
                    saveImportedImage(task, image, source.getFileName() == null
                            ? "chart" : source.getFileName().toString(), ignored);
                    saved++;
                }
            } catch (Throwable imported) {
                // Failures do not stop the loop; only the last failure's message is kept for the
                // summary.
                failureReason = errorMessage(imported);
            } finally {
                // Release the pixel buffer right away.
                if (image != null) image.flush();
            }
        }
        // Examples: 1 saved → "Image added"; 3 saved → "3 images added"; 2 saved after a failure →
        // "2 added; <reason>"; none saved after a failure → the reason alone.
        String message = failureReason == null
                ? saved == 1 ? "Image added" : saved + " images added"
                : saved > 0 ? saved + " added; " + failureReason : failureReason;
        notifyAdded((AddCallback) task.callback, saved, message);
    }

    /** Import a clipboard image, or the files it lists; an image flavor wins. */
    private void importClipboard(CaptureTask task) throws UnsupportedFlavorException, IOException,
            NoSuchAlgorithmException {
        Transferable data = (Transferable) task.payload;
        // An image flavor takes precedence over a file list; the pasted image is saved without a
        // lease, so no editable copy is staged.
        if (data.isDataFlavorSupported(DataFlavor.imageFlavor)) {
            saveImportedImage(task, toBufferedImage(data.getTransferData(DataFlavor.imageFlavor)),
                    "pasted screenshot", null);
            notifyAdded((AddCallback) task.callback, 1, "Screenshot pasted");
            return;
        }
        // Only File entries of the list are used, imported inline on this worker without taking
        // another queue slot; an empty list reports "0 images added".
        if (data.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            Object value = data.getTransferData(DataFlavor.javaFileListFlavor);
            ArrayList<Path> files = new ArrayList<>();
            if (value instanceof List<?>) {
                for (Object item : (List<?>) value) {
                    if (item instanceof File) files.add(((File) item).toPath());
                }
            }
            importFiles(new CaptureTask(task.sessionKey, IMPORT_FILES_KIND, task.dueMillis,
                    task.stamp, task.symbol, task.forced, task.label, 0, null,
                    files, task.callback, 0, task.tagOne, task.tagTwo));
            return;
        }
        // Anything else reaches the callback as a failure with a count of 0.
        notifyAdded((AddCallback) task.callback, 0, "Clipboard has no supported image");
    }

    private void loadImage(CaptureTask task) {
        // Skip requests superseded while they waited in the queue.
        if (task.token != generation.get()) return;
        try {
            // The saved path is mapped through the host before decoding, so the file read may
            // differ from the recorded identity.
            BufferedImage image = readImage(host.managedPath((Path) task.payload));
            // The token is checked again after the decode, since a newer request may have arrived
            // meanwhile.
            if (task.token == generation.get()) notifyLoaded((LoadCallback) task.callback, task.token, image, null);
        } catch (Throwable error) {
            if (task.token == generation.get()) notifyLoaded((LoadCallback) task.callback, task.token, null, errorMessage(error));
        }
    }

    private void deleteManagedFile(CaptureTask task) {
        try {
            // Any failure, including an unset root rejected by Paths.get, leaves the file and
            // reports it retained.
            ManagedCopyPaths.deleteManagedCopy(
                    Paths.get(host.getRootPath()), (Path) task.payload);
            notifyDeleted((DeleteCallback) task.callback, true, "Managed copy deleted");
        } catch (Throwable retained) {
            notifyDeleted((DeleteCallback) task.callback, false,
                    "Screenshot was removed from the trade; managed file was retained");
        }
    }

    private static void notifyDeleted(DeleteCallback callback, boolean deleted, String reason) {
        if (callback == null) return;
        // Callback exceptions are swallowed so they cannot reach the worker loop.
        try { callback.onDeleted(deleted, reason); }
        catch (Throwable ignored) { }
    }

    /** Unlinked capture: resolve now, grab once, save to the dated folder, notify. */
    private void queueUnlinkedTask(CaptureTask task) {
        ResultCallback callback = (ResultCallback) task.callback;
        ChartResolution resolution;
        try {
            // A missing or throwing resolver counts as an unknown location, never as a guessed
            // region.
            resolution = task.resolver == null
                    ? ChartResolution.unavailable("chart location not yet known")
                    : task.resolver.resolve();
        } catch (Throwable resolving) {
            resolution = ChartResolution.unavailable("chart location not yet known");
        }
        // The resolver's reason is passed through when it gave one; otherwise the generic
        // unknown-location reason is used.
        if (resolution == null || resolution.unavailableReason != null
                || resolution.bounds == null) {
            notifyCompleted(callback, failedResult(resolution != null
                    && resolution.unavailableReason != null ? resolution.unavailableReason
                    : "chart location not yet known"));
            return;
        }
        BufferedImage image;
        try {
            image = grabber.capture(resolution.bounds, resolution.configuration);
        } catch (Throwable grabbing) {
            notifyCompleted(callback, failedResult("screen capture unavailable")); return;
        }
        // A non-null result names why the frame is unusable; null lets the save proceed.
        String grabReason = FrameAnalyzer.classifyFrame(image);
        if (grabReason != null) {
            // On macOS a black or uniform frame is reported as missing Screen Recording
            // permission, with the steps to grant it.
            if ((INVALID_FRAME_BLACK.equals(grabReason)
                    || INVALID_FRAME_UNIFORM.equals(grabReason)) && isMacOs()) {
                grabReason = "screen recording not granted — allow Bookmap under System "
                        + "Settings > Privacy & Security > Screen Recording, then restart Bookmap";
            }
            notifyCompleted(callback, failedResult(grabReason)); return;
        }
        // Host master time is preferred for naming; the wall clock is used when the host has none.
        long stamp = hostTimeOr(System.currentTimeMillis());
        try {
            String root = host.getRootPath();
            if (root == null || root.trim().isEmpty()) throw new IOException("no root");
            // The payload chooses the Examples folder or the not-linked folder under the
            // configured root.
            boolean examples = EXAMPLES_KIND.equals(task.payload);
            Path target = examples ? ScreenshotFileNames.examplesDir(Paths.get(root), stamp)
                    : ScreenshotFileNames.notLinkedDir(Paths.get(root), stamp);
            // First numbered name that does not exist yet.
            Path writeTarget = null;
            // Tries suffixes 1 through 1000 and takes the first name that does not exist; the
            // atomic write below still refuses a name taken in between.
            for (int suffix = 1; suffix <= 1000 && writeTarget == null; suffix++) {
                Path candidate = target.resolve(examples
                        ? ScreenshotFileNames.exampleFileName(stamp, task.symbol, suffix)
                        : ScreenshotFileNames.notLinkedFileName(stamp, task.symbol, suffix))
                        .toAbsolutePath();
                if (!Files.exists(candidate)) {
                    writeTarget = candidate;
                }
            }
            if (writeTarget == null) throw new IOException("no free name");
            writeImageAtomically(image, writeTarget);
            // Only successful unlinked captures and failures via failedResult set lastResult;
            // these records are never added to a session.
            CaptureRecord result = CaptureRecord.ofSavedChart("extra",
                    writeTarget.toString(), stamp);
            lastResult = result;
            notifyCompleted(callback, result);
        } catch (Throwable saving) {
            notifyCompleted(callback, failedResult("save folder unavailable"));
        }
    }

    long hostTimeOr(long fallback) {
        long host;
        try { host = this.host.getHostTime(); } catch (Throwable ignored) { host = 0L; }
        // A throwing host or a time of 0 or less falls back, e.g. host time 0 returns the given
        // wall-clock value.
        return host > 0 ? host : fallback;
    }

    private CaptureRecord failedResult(String reason) {
        CaptureRecord failed = CaptureRecord.ofFailed("extra",
                System.currentTimeMillis(), reason);
        // Failures are also recorded as lastResult, so the status line reports unlinked capture
        // failures too.
        lastResult = failed;
        return failed;
    }

    private static void notifyCompleted(ResultCallback callback, CaptureRecord result) {
        if (callback == null) return;
        // Callback exceptions are swallowed so the worker keeps running.
        try { callback.completed(result); }
        catch (Throwable ignored) { }
    }

    private void openManagedPath(CaptureTask task) throws IOException {
        Path path = (Path) task.payload;
        // forced carries createIfMissing for this kind, so the folder is created first when
        // requested.
        if (task.forced) Files.createDirectories(path);
        // A path that is still missing, or a platform without Desktop support, is skipped
        // silently.
        if (!Files.exists(path) || !Desktop.isDesktopSupported()) return;
        Desktop.getDesktop().open(path.toFile());
    }

    /** Write a PNG to a temporary sibling, then move it onto the target. */
    public static void writeImageAtomically(BufferedImage image, Path target) throws IOException {
        // Missing parent folders are created first.
        Files.createDirectories(target.getParent());
        // A random UUID suffix gives each write its own temporary sibling, and CREATE_NEW refuses
        // to reuse an existing file.
        Path temporary = target.resolveSibling(target.getFileName() + ".part-" + UUID.randomUUID());
        try {
            try (OutputStream output = Files.newOutputStream(temporary, StandardOpenOption.CREATE_NEW,
                    StandardOpenOption.WRITE)) {
                // ImageIO.write returns false when no PNG writer accepts the image; that is
                // treated as a failure.
                if (!ImageIO.write(image, "png", output)) throw new IOException("unsupported image");
            }
        } catch (Throwable writing) {
            // A failed write removes the partial temporary file and rethrows the original error.
            try { Files.deleteIfExists(temporary); } catch (Throwable ignored) { }
            throw writing;
        }
        try {
            // A name that is already taken is reported instead of being replaced.
            if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                throw new FileAlreadyExistsException(target.toString());
            }
            // An atomic rename means readers see either no file or the complete PNG.
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException noAtomicMove) {
            // Plain move where the filesystem cannot rename atomically.
            Files.move(temporary, target);
        } catch (Throwable committing) {
            // Any other move failure removes the temporary file and rethrows.
            try { Files.deleteIfExists(temporary); } catch (Throwable ignored) { }
            throw committing;
        }
    }

    private void saveImportedImage(CaptureTask task, BufferedImage image,
                                   String sourceName,
                                   EditableImageCopy protectedOriginal)
            throws IOException, NoSuchAlgorithmException {
        // Reserve the imported ordinal and folder sequence under the lock before
        // any filesystem work.
        if (image == null) throw new IOException("unsupported image");
        String saveDir; int imported; int sequence;
        // Under lock the save folder and sequence are fixed and the next ordinal is counted from
        // imported records, e.g. two imported records give ordinal 3.
        synchronized (lock) {
            String key = resolveAlias(task.sessionKey);
            SessionState state = sessions.get(key);
            if (state == null) { state = new SessionState(); sessions.put(key, state); }
            rememberSaveSlot(state, task);
            saveDir = ensureSaveFolder(state, task);
            imported = CaptureRecord.countByKind(state.results, "imported") + 1;
            sequence = state.sequence;
        }
        if (saveDir == null) throw new IOException("save folder unavailable");
        Path saved = null;
        // Each attempt bumps the ordinal: with #3 taken it tries #4 next, up to 1000 names; writes
        // are non-exclusive, so a name taken meanwhile is skipped as well.
        for (int attempt = 0; attempt < 1000; attempt++) {
            String name = ScreenshotFileNames.buildImportedNameFull(sourceName,
                    imported + attempt, task.stamp, task.symbol,
                    task.forced, task.label, sequence, task.tagOne, task.tagTwo);
            Path candidate = Paths.get(saveDir, name).toAbsolutePath();
            // Never replace an existing file or link.
            if (!Files.exists(candidate, LinkOption.NOFOLLOW_LINKS)
                    && host.writeCapture(image, candidate, false)) {
                saved = candidate;
                break;
            }
        }
        if (saved == null) throw new IOException("No free managed image name");
        if (protectedOriginal != null) {
            Path finalSaved = saved;
            // The saved file is hashed only when the lease verifies originals; otherwise
            // verifiedOriginal stays null.
            String verifiedOriginal = protectedOriginal.tracksOriginal()
                    ? hashFile(finalSaved) : null;
            try {
                // The rollback deletes the new file only if its hash is unchanged.
                protectedOriginal.stage(finalSaved, image, () -> {
                    if (verifiedOriginal == null || !verifiedOriginal.equals(hashFile(finalSaved))) {
                        throw new IOException("The new import original changed; it was preserved");
                    }
                    Files.delete(finalSaved);
                });
            } catch (Exception copyFailure) {
                // A staging failure keeps the saved file and names its path in the error, which
                // importFiles reports as this file's failure.
                throw new IOException("The editable copy was not linked. Any unverified staging "
                        + "was preserved at " + saved + "; the source is unchanged.", copyFailure);
            }
        }
        // A positive capture time on the source record is kept; otherwise the current time is
        // used.
        CaptureRecord result = CaptureRecord.ofImported(saved.toString(),
                task.result != null && task.result.capturedAtMs > 0L ? task.result.capturedAtMs
                        : System.currentTimeMillis(),
                task.tagOne, task.tagTwo);
        // Imports of an existing record carry over its description before the result is published.
        publishResult(task.sessionKey, task.result == null
                ? result : result.withDescription(task.result.description));
        // Runs the retention sweep after each successful import.
        flushDeferredNotificationsLater();
    }

    private void importAnimatedGif(CaptureTask task, Path source, EditableImageCopy lease)
            throws IOException {
        // Same reservation as saveImportedImage: folder, sequence and next ordinal are fixed under
        // lock before any disk work.
        String directory; int nextImport; int sequence;
        synchronized (lock) {
            String key = resolveAlias(task.sessionKey);
            SessionState state = sessions.get(key);
            if (state == null) { state = new SessionState(); sessions.put(key, state); }
            rememberSaveSlot(state, task);
            directory = ensureSaveFolder(state, task);
            nextImport = CaptureRecord.countByKind(state.results, "imported") + 1;
            sequence = state.sequence;
        }
        if (directory == null) throw new IOException("Save folder is unavailable");
        // The GIF copy needs its folder to exist before it writes.
        Files.createDirectories(Path.of(directory));
        Path saved = null;
        for (int n = 0; n < 1000; n++) {
            String still = ScreenshotFileNames.buildImportedNameFull(source.getFileName().toString(),
                    nextImport + n, task.stamp, task.symbol, task.forced, task.label,
                    sequence, task.tagOne, task.tagTwo);
            // The PNG-style name has its ".png" tail replaced, so a name ending "X.png" becomes "X
            // animated.gif".
            Path candidate = Path.of(directory, still.substring(0, still.length() - ".png".length())
                    + " animated.gif");
            // appendAnimation returning false moves on to the next ordinal; after 1000 failures
            // the import fails.
            if (GifImages.appendAnimation(source, candidate, 0, lease)) { saved = candidate; break; }
        }
        if (saved == null) throw new IOException("No free GIF filename");
        CaptureRecord result = CaptureRecord.ofImported(saved.toString(),
                task.result != null && task.result.capturedAtMs > 0L ? task.result.capturedAtMs
                        : System.currentTimeMillis(),
                task.tagOne, task.tagTwo);
        publishResult(task.sessionKey, task.result == null
                ? result : result.withDescription(task.result.description));
        flushDeferredNotificationsLater();
    }

    /** SHA-256 of a regular file that is not a symbolic link. */
    private static String hashFile(Path file) throws IOException, NoSuchAlgorithmException {
        // Links and non-regular files are refused before reading, so the hash always describes the
        // file itself.
        if (Files.isSymbolicLink(file)
                || !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("The new import original is unavailable");
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = Files.newInputStream(file)) {
            byte[] buffer = new byte[8192]; int n;
            while ((n = input.read(buffer)) >= 0) if (n > 0) digest.update(buffer, 0, n);
        }
        StringBuilder hex = new StringBuilder();
        // b & 255 turns the signed byte into 0–255, so byte -1 prints "ff"; a SHA-256 digest
        // yields 64 lowercase hex characters.
        for (byte b : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", b & 255));
        return hex.toString();
    }

    /** Decode an image file with size, extension and dimension limits. */
    public static BufferedImage readImage(Path source) throws IOException {
        // Cheap checks run first: existence, then size, then extension, before any decoder is
        // created.
        if (source == null || !Files.isRegularFile(source)) {
            throw new IOException("Image file is missing");
        }
        long length = Files.size(source);
        // Zero-length and over-32 MB files are rejected by size alone.
        if (length <= 0 || length > MAX_FILE_BYTES) {
            throw new IOException("Image is empty or larger than 32 MB");
        }
        String lowercase = source.getFileName().toString().toLowerCase(Locale.ROOT);
        // Only .png, .jpg, .jpeg, .gif and .bmp names are accepted, compared in lowercase, e.g.
        // "CHART.PNG" passes.
        if (!lowercase.endsWith(".png") && !lowercase.endsWith(".jpg")
                && !lowercase.endsWith(".jpeg") && !lowercase.endsWith(".gif")
                && !lowercase.endsWith(".bmp")) {
            throw new IOException("Unsupported image type");
        }
        try (BoundedFileImageInputStream input =
                new BoundedFileImageInputStream(source, MAX_FILE_BYTES)) {
            if (input == null) throw new IOException("Unsupported image type");
            // Only the first reader that claims the stream is used.
            Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
            if (!readers.hasNext()) throw new IOException("Unsupported image type");
            ImageReader reader = readers.next();
            try {
                // Forward-only seeking and ignored metadata let the reader stream the file without
                // caching earlier data.
                reader.setInput(input, true, true);
                // Dimensions come from the header before pixels are decoded, so an oversized image
                // is rejected before its buffer is allocated.
                int width = reader.getWidth(0);
                int height = reader.getHeight(0);
                if (width <= 0 || height <= 0
                        || (long) width * (long) height > MAX_IMAGE_PIXELS) {
                    throw new IOException("Image dimensions are unsupported");
                }
                // Only image 0 is decoded, so a multi-frame file yields its first frame.
                return toBufferedImage(reader.read(0));
            } finally {
                // The reader is disposed on both success and failure to release its resources.
                reader.dispose();
            }
        }
    }

    /** Normalize a decoded image to a BufferedImage within the pixel limit. */
    public static BufferedImage toBufferedImage(Object source) throws IOException {
        // Anything that is not an AWT Image, including null, is rejected.
        if (!(source instanceof Image)) throw new IOException("Unsupported image");
        Image image = (Image) source;
        // getWidth(null) returns -1 while an image's size is not yet known, which fails the
        // positive-size check.
        int width = image.getWidth(null);
        int height = image.getHeight(null);
        if (width <= 0 || height <= 0
                || (long) width * (long) height > MAX_IMAGE_PIXELS) {
            throw new IOException("Image dimensions are unsupported");
        }
        // A BufferedImage is returned as it is, without copying.
        if (image instanceof BufferedImage) return (BufferedImage) image;
        // Other Image types are drawn onto a new ARGB buffer of the same size.
        BufferedImage copy = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = copy.createGraphics();
        try { graphics.drawImage(image, 0, 0, null); } finally { graphics.dispose(); }
        return copy;
    }

    private static String errorMessage(Throwable error) {
        // Null or blank exception messages become a generic user-facing message.
        String message = error == null ? null : error.getMessage();
        return message == null || message.trim().isEmpty()
                ? "Image could not be opened" : message;
    }

    private static boolean isMacOs() {
        // Matches "mac" anywhere in the lowercased os.name; a missing property counts as not
        // macOS.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");
    }

    private static void notifyAdded(AddCallback callback, int fileCount, String reason) {
        if (callback != null) {
            // Callback exceptions are swallowed so a faulty caller cannot stop the worker.
            try { callback.completed(fileCount, reason); }
            catch (Throwable ignored) { }
        }
    }

    private static void notifyLoaded(LoadCallback callback, long token, BufferedImage image,
                                     String error) {
        if (callback != null) {
            // Same swallowing as notifyAdded, keyed by the load token.
            try { callback.completed(token, image, error); }
            catch (Throwable ignored) { }
        }
    }

    // ---------- capture + disk (capture thread only; queries allowed) ----------

    private void captureScreen(CaptureTask task) {
        // Before the slow resolve and grab, the session records the trade type and fixes its date
        // and sequence.
        synchronized (lock) {
            String key = resolveAlias(task.sessionKey);
            SessionState state = sessions.get(key);
            if (state == null) { state = new SessionState(); sessions.put(key, state); }
            recordKind(state, task.label);
            rememberSaveSlot(state, task);
        }

        // Resolve the chart fresh for this capture; an unknown location is a
        // "missed capture", never a guessed region.
        ChartResolution chart;
        try {
            chart = task.resolver == null
                    ? ChartResolution.unavailable("chart location not yet known")
                    : task.resolver.resolve();
        } catch (Throwable resolving) {
            chart = ChartResolution.unavailable("chart location not yet known");
        }
        // A missing location publishes a failed "missed" capture with the resolver's reason when
        // one was given.
        if (chart == null || chart.unavailableReason != null || chart.bounds == null) {
            publishResult(task.sessionKey, CaptureRecord.ofFailed(task.kind,
                    System.currentTimeMillis(), chart != null && chart.unavailableReason != null
                            ? chart.unavailableReason : "chart location not yet known"));
            return;
        }

        BufferedImage image;
        try {
            image = grabber.capture(chart.bounds, chart.configuration);
        } catch (Throwable grabbing) {
            publishResult(task.sessionKey, CaptureRecord.ofFailed(task.kind,
                    System.currentTimeMillis(), "screen capture unavailable")); return;
        }
        // Unusable frames are published as failures instead of being saved.
        String frameReason = FrameAnalyzer.classifyFrame(image);
        if (frameReason != null) {
            // On macOS a black or uniform frame usually means the Screen Recording
            // permission is missing; name the fix.
            if ((INVALID_FRAME_BLACK.equals(frameReason)
                    || INVALID_FRAME_UNIFORM.equals(frameReason)) && isMacOs()) {
                frameReason = "screen recording not granted — allow Bookmap under System "
                        + "Settings > Privacy & Security > Screen Recording, then restart Bookmap";
            }
            publishResult(task.sessionKey, CaptureRecord.ofFailed(task.kind,
                    System.currentTimeMillis(), frameReason));
            return;
        }

        final String saveDir; final int sequence; final int retainedSequence;
        // Revision kinds use the number given at request time; other kinds count existing "extra"
        // records, e.g. two extras give 3.
        synchronized (lock) {
            String key = resolveAlias(task.sessionKey);
            SessionState state = sessions.get(key);
            if (state == null) { state = new SessionState(); sessions.put(key, state); }
            saveDir = ensureSaveFolder(state, task);
            sequence = CaptureRecord.isRevisionKind(task.kind) ? task.sequence
                    : CaptureRecord.countByKind(state.results, "extra") + 1;
            retainedSequence = state.sequence;
        }
        // No root, no layout or all 20 folder names used leaves no folder, which is published as a
        // failure.
        if (saveDir == null) {
            publishResult(task.sessionKey, CaptureRecord.ofFailed(task.kind,
                    System.currentTimeMillis(), "save folder unavailable")); return;
        }

        Path target = null;
        // Entry, exit and annotation write exclusively to revision names 1, 2, 3…; extra tries
        // numbered names upward; any other kind gets exactly one name.
        boolean fixedOverwrite = "entry".equals(task.kind) || "exit".equals(task.kind)
                || "annotation".equals(task.kind);
        int slots = fixedOverwrite || "extra".equals(task.kind) ? 1000 : 1;
        try {
            Files.createDirectories(Paths.get(saveDir));
            for (int attempt = 0; attempt < slots; attempt++) {
                String fileName = fixedOverwrite
                        ? ScreenshotFileNames.buildRevisionFileName(task.kind, attempt + 1,
                        task.stamp, task.symbol, task.forced, task.label, retainedSequence)
                        : ScreenshotFileNames.buildFileNameBase(task.kind, sequence + attempt,
                        task.stamp, task.symbol, task.forced, task.label, retainedSequence);
                Path candidate = Paths.get(saveDir, fileName);
                // A false answer means the name is taken, so the next slot is tried; an exception
                // abandons the capture.
                if (host.writeCapture(image, candidate, fixedOverwrite)) {
                    target = candidate;
                    break;
                }
            }
            // Every slot taken counts as a save failure and is published like one.
            if (target == null) throw new IOException("No unprotected capture slot is available");
        } catch (Throwable writing) {
            publishResult(task.sessionKey, CaptureRecord.ofFailed(task.kind,
                    System.currentTimeMillis(), "Capture could not be saved; "
                    + "an available save slot or folder is required"));
            return;
        }
        // The record stores the absolute path and the current time as its capture time.
        CaptureRecord result = CaptureRecord.ofSavedChart(task.kind,
                target.toAbsolutePath().toString(), System.currentTimeMillis());
        publishResult(task.sessionKey, result);
        flushDeferredNotificationsLater();
    }

    /** Move a session's captures to its newest open date. */
    private void realignDayFolder(String sessionKey) throws IOException {
        // Delegates to CaptureMaintenance; exceptions reach runWorker, which only reports them.
        CaptureMaintenance.realignDayFolder(this, sessionKey);
    }

    /** Complete a host relink transaction with its outcome. */
    public void relinkWithOutcome(String symbol, Map<Path, Path> movedCaptures, CommitOutcome outcome) {
        // Delegates to CaptureMaintenance, which applies the host's commit outcome to the moved
        // captures.
        CaptureMaintenance.finishRelocation(this, symbol, movedCaptures, outcome);
    }

    // ---------- internals ----------

    /** Move managed selections of one session. */
    public void relinkCapturesTo(String symbol, Map<Path, Path> managedMoves,
                                 boolean separateCommit) {
        // Delegates the managed moves of one session to CaptureMaintenance.
        CaptureMaintenance.resolveRelocation(this, symbol, managedMoves, separateCommit);
    }

    public void relinkAll(Map<Path, Path> managedMoves, boolean releaseLease) {
        // Delegates moves across all sessions to CaptureMaintenance.
        CaptureMaintenance.resolveRelocations(this, managedMoves, releaseLease);
    }

    private void publishResult(String sessionKey, CaptureRecord result) {
        // The record is merged into the session first, so the host receives a snapshot that
        // already contains it.
        List<CaptureRecord> session = attachResult(sessionKey, result);
        lastResult = result;
        String callbackKey = resolveAlias(sessionKey);
        try {
            // The host receives the alias-resolved key, the key its session is stored under.
            host.notifyResult(callbackKey, result, session);
        } catch (Throwable presentationFailure) {
            // A failing notification is reported once through notifyError; a failure there is
            // swallowed.
            try { host.notifyError("[CAPTURE] host notification failed: " + presentationFailure); }
            catch (Throwable ignored) { }
        }
    }

    private List<CaptureRecord> attachResult(String sessionKey, CaptureRecord result) {
        synchronized (lock) {
            String key = resolveAlias(sessionKey);
            SessionState state = sessions.get(key);
            if (state == null) { state = new SessionState(); sessions.put(key, state); }
            // withCapture decides how the new record joins the list; the list is then rebuilt in
            // place.
            List<CaptureRecord> merged = CaptureRecord.withCapture(state.results, result);
            state.results.clear(); state.results.addAll(merged);
            return snapshotResults(state);
        }
    }

    private void flushDeferredNotifications() {
        Object[] deferred;
        // Drains until empty; one failing notification is reported and the rest are still
        // delivered.
        while ((deferred = deferredNotifications.poll()) != null) {
            try {
                @SuppressWarnings("unchecked")
                List<CaptureRecord> results = (List<CaptureRecord>) deferred[2];
                host.notifyResult((String) deferred[0], (CaptureRecord) deferred[1], results);
            } catch (Throwable ignored) {
                try { host.notifyError("[CAPTURE] deferred notification failed: " + ignored); }
                catch (Throwable logIgnored) { }
            }
        }
    }

    // ---------- instrument session state helpers ----------

    /** Resolve a session key through the alias map. */
    String resolveAlias(String sessionKey) {
        // A null key stays null, letting callers pass tasks without a session.
        if (sessionKey == null) return null;
        synchronized (lock) {
            // Only one mapping is followed; the mapped key is returned without a second lookup.
            String mapped = aliases.get(sessionKey);
            return mapped != null ? mapped : sessionKey;
        }
    }

    private static List<CaptureRecord> snapshotResults(SessionState state) {
        // An unmodifiable copy taken under the caller's lock, safe to hand to other threads.
        return Collections.unmodifiableList(new ArrayList<>(state.results));
    }

    /** Fix the session's save folder on first use: the first name without saved captures. */
    private String ensureSaveFolder(SessionState state, CaptureTask task) {
        // The trade type is recorded on every call, before the early return for an already-chosen
        // folder.
        recordKind(state, task.label);
        // Once chosen, the folder stays fixed for the session's later captures.
        if (state.folder != null) return state.folder;
        CaptureSlot slot = buildSaveSlot(state, task);
        if (slot == null) return null;
        String baseDayName = ScreenshotFileNames.chartTitleWithSuffix(task.stamp, task.symbol, task.forced, slot.dayName,
                task.label);
        try {
            // Tries the base name, then "-2" through "-20"; an existing folder with saved captures
            // is skipped, while an existing empty one is reused.
            for (int suffix = 1; suffix <= 20; suffix++) {
                String candidateDayName = suffix == 1 ? baseDayName : baseDayName + "-" + suffix;
                Path candidate = slot.folder.resolve(candidateDayName);
                if (Files.exists(candidate) && hasSavedCaptures(candidate)) continue;
                state.folder = candidate.toAbsolutePath().toString();
                state.rootPath = slot.root.toAbsolutePath().toString();
                state.folderKind = slot.dayName;
                state.instrumentCode = task.symbol;
                state.dateKey = slot.symbolKey;
                // The sequence is assigned for the slot's date key, keyed by the day folder the
                // session folder lives in.
                updateSequence(state, slot.symbolKey, slot.folder, null);
                return state.folder;
            }
            // When all 20 names are in use there is no folder, and callers report the save folder
            // as unavailable.
            return null;
        } catch (Throwable creating) { return null; }
    }

    private static final String INVALID_FRAME_BLACK = "black frame";
    private static final String INVALID_FRAME_UNIFORM = "uniform frame";
    /** Payload marking an unlinked capture for the Examples folder. */
    private static final String EXAMPLES_KIND = "#examples";
    /** Root, layout, date key and dated destination folder for a session's next save. */
    private CaptureSlot buildSaveSlot(SessionState state, CaptureTask task) {
        // A throwing host makes the slot unknown rather than failing the caller.
        String rootPath; String dayName;
        try { rootPath = host.getRootPath(); dayName = ScreenshotFileNames.timeframeKind(host.dayLabel()); }
        catch (Throwable unavailable) { return null; }
        if (rootPath == null || rootPath.trim().isEmpty()) return null;
        // A date set by mergeSession from a tracked stamp takes precedence over the task's own
        // stamp.
        String symbolKey = state.dayKey != null ? state.dayKey : ScreenshotFileNames.dateFolderName(task.stamp);
        try {
            Path root = Paths.get(rootPath);
            return new CaptureSlot(root, dayName, symbolKey,
                    ScreenshotFileNames.resolveDestination(root, dayName, task.symbol, symbolKey));
        } catch (Throwable unavailable) { return null; }
    }
    private void rememberSaveSlot(SessionState state, CaptureTask task) {
        // A session that already has a sequence and a date keeps them; rememberSaveSlot never
        // renumbers.
        if (state.sequence > 0 && state.dateKeyCopy != null) return;
        CaptureSlot candidate = buildSaveSlot(state, task);
        if (candidate == null) return;
        updateSequence(state, candidate.symbolKey, candidate.folder, null);
    }
    private Path renameForTradeNumber(Path saved, int sequence) {
        try {
            String name = String.valueOf(saved.getFileName());
            String numbered = ScreenshotFileNames.appendIndexBeforeExtension(name, sequence);
            if (numbered == null || numbered.equals(name)) return saved;
            Path target = saved.resolveSibling(numbered);
            if (Files.exists(target)) return saved; // never overwrite an existing file
            Files.move(saved, target); return target;
        } catch (Throwable ignored) {
            try { host.notifyError("[CAPTURE] trade-number rename kept " + saved + " — " + ignored); }
            catch (Throwable reporter) { }
            return saved;
        }
    }
    /** Assign the next day-folder sequence number unless this date key already has one. */
    void updateSequence(SessionState state, String dateKey, Path daySourceFolder, Path associationFolder) {
        // A null date key assigns nothing, and a session already numbered for this date keeps its
        // number.
        if (dateKey == null) return;
        if (state.sequence > 0 && dateKey.equals(state.dateKeyCopy)) return;
        String cursorKey = daySourceFolder != null ? daySourceFolder.toString() : dateKey;
        Integer cached = sequenceCounters.get(cursorKey);
        // Uses the cached counter or counts sibling folders, then adds one: a day folder with 2
        // session folders and no cache gives 3, and the next session there gets 4 from the cache.
        int next = (cached != null ? cached : countSiblingFolders(daySourceFolder, associationFolder)) + 1;
        sequenceCounters.put(cursorKey, next);
        state.sequence = next; state.dateKeyCopy = dateKey;
    }

    private static int countSiblingFolders(Path dayFolder, Path excluded) {
        // A missing day folder counts as 0, and a listing failure also counts as 0.
        if (dayFolder == null || !Files.isDirectory(dayFolder)) return 0;
        try (Stream<Path> children = Files.list(dayFolder)) {
            // Only directories are counted, leaving out the excluded folder when one is given.
            return (int) children.filter(Files::isDirectory)
                    .filter(path -> excluded == null || !path.equals(excluded)).count();
        } catch (Throwable counting) { return 0; }
    }

    private static boolean hasSavedCaptures(Path folder) {
        // A plain file at the folder's name counts as used, and a path that does not exist counts
        // as free.
        if (!Files.isDirectory(folder)) return Files.exists(folder);
        try (Stream<Path> children = Files.list(folder)) {
            return children.anyMatch(path -> {
                String name = ScreenshotFileNames.appendIndexBeforeExtension(
                        path.getFileName().toString(), 0).toLowerCase(Locale.ROOT);
                // Edit companions, revisions and fixed entry/exit/annotation shots
                // mark the folder as already used.
                if (name.endsWith(".pipper-edit")
                        || name.matches(
                        "(?:.* )?(?:entry|exit|annotation) revision-(?:0[2-9]|[1-9][0-9]+)\\.png")) {
                    return true;
                }
                // A bare fixed name or one ending " entry.png", " exit.png" or " annotation.png"
                // also marks it used; extra shots alone do not.
                for (String cursorName : new String[] {
                        "entry.png", "exit.png", "annotation.png" }) {
                    if (name.equals(cursorName)
                            || name.endsWith(" " + cursorName)) {
                        return true;
                    }
                }
                return false;
            });
        } catch (Throwable listing) { return true; }
    }

    /** Called after each saved capture or import. */
    public void flushDeferredNotificationsLater() {
        // Runs CaptureMaintenance.sweepRetention; the deferred overflow queue is drained only by
        // the worker loop.
        CaptureMaintenance.sweepRetention(this);
    }

    /** Complete a host path transaction with its outcome. */
    public void finishPathsWithOutcome(List<Path> paths, CommitOutcome outcome) {
        // Delegates applying the host's commit outcome for these paths to CaptureMaintenance.
        CaptureMaintenance.finishRetention(this, paths, outcome);
    }

    public void recoverMaintenance() {
        // Delegates clearing pending retention state to CaptureMaintenance.
        CaptureMaintenance.clearRetentionPending(this);
    }

    /** Collect every month/day folder directly under a root. */
    static void collectDayFolders(Path root, List<Path> into) throws IOException {
        // Walks exactly two levels, month folders then day folders, skipping entries whose names
        // fail the month or day checks; IO errors propagate to the caller.
        try (Stream<Path> months = Files.list(root)) {
            for (Path month : months.toArray(Path[]::new)) {
                if (Files.isDirectory(month) && ScreenshotFileNames.isMonthString(month.getFileName().toString())) {
                    try (Stream<Path> days = Files.list(month)) {
                        for (Path day : days.toArray(Path[]::new)) {
                            if (Files.isDirectory(day)
                                    && ScreenshotFileNames.isDayString(day.getFileName().toString())) {
                                into.add(day);
                            }
                        }
                    }
                }
            }
        }
    }

    private static void deleteRecursively(Path path) throws IOException {
        if (Files.isDirectory(path)) {
            try (Stream<Path> children = Files.list(path)) {
                Path[] entries = children.toArray(Path[]::new);
                for (Path child : entries) {
                    deleteRecursively(child);
                }
            }
        }
        Files.deleteIfExists(path);
    }

    // ---------- nested types ----------

    /** Work run on the capture worker. */
    public interface ImageTask {
        /**
         * Runs on the worker; fail is called when run throws or when admission refuses the task.
         */
        void run() throws Exception;
        void fail(Throwable error);
        /** Unblock the owner when stop aborts a task that will not run. */
        default void cancel() {
            // By default a task dropped at stop is failed with a CancellationException.
            fail(new CancellationException("The image worker stopped."));
        }

        /** True for cleanup tasks, which have their own small queue limit. */
        default boolean isCleanup() { return false; }
    }

    /** At most this many cleanup tasks may wait in the queue. */
    private static final int MAX_PENDING_CLEANUPS = 2;
    /**
     * Guarded by lock: raised on admitting a cleanup task, lowered when the worker claims one, and
     * reset to 0 by stop() and drainAbandonedTasks.
     */
    private int pendingCleanups;

    /**
     * Callbacks run on the worker, or on the caller's thread when a request is refused before it
     * is queued; their exceptions are swallowed.
     */
    public interface AddCallback { void completed(int importedCount, String error); }
    public interface DeleteCallback { void onDeleted(boolean deleted, String message); }
    public interface ResultCallback { void completed(CaptureRecord result); }
    public interface LoadCallback { void completed(long token, BufferedImage image, String error); }

    /** Removes a newly saved import original. */
    public interface Rollback {
        /**
         * May throw instead of deleting when the saved file's hash no longer matches.
         */
        void discard() throws IOException, NoSuchAlgorithmException;
    }
    /**
     * Held open across decode and save in importFiles and closed by try-with-resources afterwards.
     */
    public interface EditableImageCopy extends AutoCloseable {
        /** True when the saved original is hash-verified before rollback. */
        default boolean tracksOriginal() { return false; }
        /** Link the saved original to an editable copy; false means nothing was linked. */
        boolean stage(Path original, BufferedImage image, Rollback originalRollback)
                throws IOException;
        /** Stage with a rollback that does nothing. */
        default boolean stageUnchecked(Path original, BufferedImage image) throws IOException {
            // Stages with a rollback that deletes nothing.
            return stage(original, image, () -> { });
        }
        @Override void close();
    }

    /** Outcome of a host commit. */
    public enum CommitOutcome {
        /**
         * Outcome a host reports for a commit; the default host methods always report ROLLED_BACK.
         */
        COMMITTED,
        ROLLED_BACK,
        RECOVERY_REQUIRED
    }

    /** Per-session capture state, guarded by {@code lock}. */
    static final class SessionState {
        /**
         * Results in session order; the record lists are only changed while lock is held.
         */
        final ArrayList<CaptureRecord> results = new ArrayList<>();
        /**
         * Absolute session folder, fixed on first save by ensureSaveFolder or adopted from an
         * import.
         */
        String folder;
        String kind;
        Map<Path, Path> moves;
        String pendingDayKey;
        String pendingFolder;
        int pendingSequence;
        boolean recoveryRequired;
        String dayKey, rootPath, folderKind, instrumentCode;
        String dateKey;
        /**
         * Day-folder sequence; together with dateKeyCopy it records which date it was assigned
         * for, and 0 means unassigned.
         */
        int sequence;
        String dateKeyCopy;
        /**
         * Request-time counters from nextCounter: addCount for "add", otherCount for every other
         * revision kind.
         */
        int addCount; int otherCount;
    }

    /**
     * Holds two clocks: dueMillis on the wall clock and dueNanos on the monotonic clock derived
     * from it; the queue orders by dueNanos, while immediate tasks keep an explicitly set
     * dueNanos.
     */
    static final class CaptureTask implements Delayed {
        final CaptureRecord result; // source capture of a screenshot import, else null
        final String sessionKey;
        final String kind;
        final long dueMillis;
        boolean immediate;
        long dueNanos;
        final long stamp;
        final String symbol;
        /**
         * For captures this carries the "today" flag; for open-path tasks it carries
         * createIfMissing.
         */
        final boolean forced;
        /**
         * Never null; for imports it carries the trade type.
         */
        final String label;
        final int sequence;
        final ChartResolver resolver;
        /**
         * Kind-dependent: file list, Transferable, Path, ImageTask or the Examples marker.
         */
        final Object payload;
        final Object callback;
        /**
         * Load generation for load tasks, 1 for cleanup image tasks, otherwise 0.
         */
        final long token;
        final String tagOne;
        final String tagTwo;

        CaptureTask(String sessionKey, String kind, long dueMillis, long stamp,
                    String symbol, boolean forced, String label,
                    ChartResolver resolver) {
            this(sessionKey, kind, dueMillis, stamp, symbol, forced, label, 0, resolver);
        }

        CaptureTask(String sessionKey, String kind, long dueMillis, long stamp,
                    String symbol, boolean forced, String label,
                    int sequence, ChartResolver resolver) {
            this(sessionKey, kind, dueMillis, stamp, symbol, forced, label, sequence, resolver,
                    null, null, 0);
        }

        CaptureTask(String sessionKey, String kind, long dueMillis, long stamp,
                    String symbol, boolean forced, String label, int sequence,
                    ChartResolver resolver, Object payload, Object callback, long token) {
            this(sessionKey, kind, dueMillis, stamp, symbol, forced, label, sequence,
                    resolver, payload, callback, token, null, null);
        }

        CaptureTask(String sessionKey, String kind, long dueMillis, long stamp,
                    String symbol, boolean forced, String label, int sequence,
                    ChartResolver resolver, Object payload, Object callback, long token,
                    String tagOne, String tagTwo) {
            this(sessionKey, kind, dueMillis, stamp, symbol, forced, label, sequence,
                    resolver, payload, callback, token, tagOne, tagTwo, null);
        }

        CaptureTask(String sessionKey, String kind, long dueMillis, long stamp,
                    String symbol, boolean forced, String label, int sequence,
                    ChartResolver resolver, Object payload, Object callback, long token,
                    String tagOne, String tagTwo, CaptureRecord result) {
            this.result = result;
            this.sessionKey = sessionKey;
            this.kind = kind;
            this.dueMillis = dueMillis;
            this.stamp = stamp;
            this.symbol = symbol;
            this.forced = forced;
            this.label = label == null ? "" : label;
            this.sequence = sequence;
            this.resolver = resolver;
            this.payload = payload;
            this.callback = callback;
            this.token = token;
            // Chart type and timeframe are normalized once here, so an import built from another
            // task normalizes them again.
            this.tagOne = CaptureRecord.normalizeChartType(tagOne);
            this.tagTwo = CaptureRecord.normalizeTimeframe(tagTwo);
            // The monotonic deadline is computed at construction; submitImageTaskAt may overwrite
            // it afterwards.
            refreshDelay(System.currentTimeMillis(), System.nanoTime());
        }

        void refreshDelay(long wallMillis, long monotonicNanos) {
            // Immediate tasks keep their explicitly set monotonic deadline.
            if (immediate) return;
            long millis;
            try {
                // subtractExact guards against overflow; an overflow saturates toward the side
                // that dueMillis lies on.
                millis = Math.subtractExact(dueMillis, wallMillis);
            } catch (ArithmeticException e) {
                millis = dueMillis > wallMillis ? Long.MAX_VALUE : Long.MIN_VALUE;
            }
            // toNanos saturates at Long limits instead of wrapping, e.g. 1500 ms becomes
            // 1,500,000,000 ns.
            long nanos = TimeUnit.MILLISECONDS.toNanos(millis);
            // Clamping the offset to ±Long.MAX_VALUE/4 keeps nanoTime plus the offset, and later
            // differences of deadlines, from overflowing.
            long max = Long.MAX_VALUE / 4;
            dueNanos = monotonicNanos + Math.max(-max, Math.min(max, nanos));
        }

        @Override
        public long getDelay(TimeUnit unit) {
            // Positive while the deadline lies ahead; the queue hands out a task only once this
            // reaches zero or less.
            return unit.convert(dueNanos - System.nanoTime(), TimeUnit.NANOSECONDS);
        }

        public int compareDelay(Delayed other) {
            if (other instanceof CaptureTask) {
                // Comparing the difference with 0, as nanoTime values should be compared, orders
                // two tasks by deadline; the clamping keeps that difference in range.
                return Long.compare(dueNanos - ((CaptureTask) other).dueNanos, 0);
            }
            return Long.compare(getDelay(TimeUnit.NANOSECONDS), other.getDelay(TimeUnit.NANOSECONDS));
        }

        @Override public int compareTo(Delayed other) { return compareDelay(other); }
    }

    /**
     * Root, folder layout name, date key and the dated destination folder for a session's next
     * save.
     */
    private record CaptureSlot(Path root, String dayName, String symbolKey, Path folder) {}

    /** Capture failure carrying a reason message. */
    public static final class CaptureException extends RuntimeException {
        public CaptureException(String reason) {
            super(reason);
        }
    }
}

/*
 * Connects the chart's screenshot features to the host application: the camera popup menu, replay
 * GIF recording, tracking of pending image saves and trade links, and a modeless window that
 * lists, filters, describes, links and recovers saved screenshots. Every outside action goes
 * through ScreenshotHost callbacks. Unlinked screenshots live in the ScreenshotReferenceStore and
 * deleted ones in the host's RecycleBin. Saves are matched to requests through a first-in,
 * first-out queue, so queueImageTask must come before each onScreenshotSaved. Links are matched by
 * a "trade:" key between linkToTrade and onLinkFinished. Status text is kept in a volatile field
 * and delivered on the Swing thread, which also rebuilds the open window's list through
 * refreshListener.
 */
package com.calnera.bookmap.pipper.screenshot;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import com.calnera.bookmap.pipper.capture.CaptureManager;
import com.calnera.bookmap.pipper.capture.CaptureRecord;
import com.calnera.bookmap.pipper.capture.GifRecorder;
import com.calnera.bookmap.pipper.capture.ScreenshotReferenceStore;
import com.calnera.bookmap.pipper.popup.Popups;
import com.calnera.bookmap.pipper.ui.HoverTips;
import com.calnera.bookmap.pipper.ui.PlaceholderComboBox;
import com.calnera.bookmap.pipper.ui.WindowLocator;
import com.calnera.bookmap.pipper.ui.WrapLayout;

/**
 * Screenshots for the chart: the camera menu, replay GIFs, the bookkeeping of
 * saved screenshots and the screenshots and descriptions window.
 *
 * <p>Everything it needs from the rest of the application comes through
 * {@link ScreenshotHost}.</p>
 */
public final class ScreenshotController implements AutoCloseable {

    public static final String SCREENSHOT_HINT =
            "Take a screenshot of the chart. Right-click: where it goes, the last screenshot, descriptions and the screenshot folder.";

    /** A recorded trade and the screenshots saved with it. */
    public static final class TradeEntry {
        /**
         * Identifier handed back to the host in openTrade, linkImage and linkTrade, and the part
         * before the tab in the trade handler's Recently deleted keys.
         */
        public final String tradeId;
        /**
         * Readable name; describeKey returns it for a matching id, and the link button shows it as
         * "Link to <label>".
         */
        public final String tradeLabel;
        /** The screenshots saved with this trade. */
        public final java.util.List<CaptureRecord> records;

        public TradeEntry(String tradeId, String tradeLabel,
                java.util.List<CaptureRecord> records) {
            this.tradeId = tradeId;
            this.tradeLabel = tradeLabel;
            this.records = records;
        }
    }

    /**
     * One row of the screenshots window. For a trade row, linkLabel is the trade id and
     * description is the trade label. For a store row, linkLabel is null and screenshot is set.
     * For a Recently deleted row, deletedEntry is set and trade is built from the bin path and
     * deletion time.
     */
    public static final class ScreenshotItem {
        /**
         * The image's CaptureRecord on every kind of row; its path, capture time and description
         * drive sorting, matching and Open image.
         */
        public final CaptureRecord trade;
        /**
         * The owning trade's id on trade rows, null otherwise; listItems treats a non-null value
         * as linked, and Open linked trade passes it to the host.
         */
        public final String linkLabel;
        public final String description;
        /**
         * The store record on unlinked store rows, null on trade and deleted rows; the link and
         * Playbook actions need it.
         */
        final ScreenshotReferenceStore.ScreenshotRecord screenshot;
        /**
         * Set only on Recently deleted rows; its recorded missing flag stands in for a live file
         * check.
         */
        final RecycleBin.Entry deletedEntry;
        /**
         * The shared checker; null on deleted rows, where isMissing never consults it.
         */
        private final ImageFileChecker checker;

        /**
         * The shorter constructors pass null for the trailing arguments, so a live row built
         * through them has no checker and isMissing reports it as present.
         */
        ScreenshotItem(CaptureRecord trade, String linkLabel, String description,
                ScreenshotReferenceStore.ScreenshotRecord screenshot) {
            this(trade, linkLabel, description, screenshot, null);
        }

        ScreenshotItem(CaptureRecord trade, String linkLabel, String description,
                ScreenshotReferenceStore.ScreenshotRecord screenshot,
                RecycleBin.Entry deletedEntry) {
            this(trade, linkLabel, description, screenshot, deletedEntry, null);
        }

        ScreenshotItem(CaptureRecord trade, String linkLabel, String description,
                ScreenshotReferenceStore.ScreenshotRecord screenshot,
                RecycleBin.Entry deletedEntry, ImageFileChecker checker) {
            this.trade = trade;
            this.linkLabel = linkLabel;
            this.description = description;
            this.screenshot = screenshot;
            this.deletedEntry = deletedEntry;
            this.checker = checker;
        }

        /**
         * Whether the image is known to be absent. Live rows consult the
         * shared checker; deleted rows use the recorded result.
         */
        public boolean isMissing() {
            // A live row with no checker or no record counts as present, which leaves Open image
            // enabled for it.
            return deletedEntry != null ? deletedEntry.missing
                    : checker != null && trade != null
                    && checker.isMissing(trade.path);
        }

        /**
         * For example, a deleted row whose file was already missing reads "deleted <time>  ·
         * <description>  ·  image was already gone", while a missing live row gets two spaces and
         * "(image missing)" instead; formatTime gives "time unknown" for a zero or negative time.
         */
        public String describe() {
            return (deletedEntry != null ? "deleted " : "")
                    + formatTime(trade.capturedAtMs) + "  ·  " + description
                    + (!isMissing() ? ""
                    : deletedEntry != null ? "  ·  " + IMAGE_GONE : "  " + IMAGE_MISSING);
        }

        @Override public String toString() {
            return describe();
        }
    }

    /** Shared label for an absent file in live and deleted rows. */
    public static final String IMAGE_MISSING = "(image missing)";
    /** Recently deleted label for a file removed outside Pipper. */
    public static final String IMAGE_GONE = "image was already gone";
    /** Explanation attached to Open image for a known-absent file. */
    public static final String IMAGE_NOT_ON_DISK =
            "The image file is not on disk (it was deleted outside Pipper). Delete removes Pipper's record of it.";

    /** What the screenshots window shows. */
    public enum Filter {
        /**
         * Each label is what the Show combo box displays through toString; listItems decides which
         * rows each constant keeps.
         */
        ALL("All"),
        LINKED("Linked"),
        NOT_LINKED("Not linked"),
        /**
         * Store rows whose record reports isUnlinked; trade rows never qualify.
         */
        NEEDS("Needs organizing"),
        /**
         * Rows whose normalised image path is a key of the host's Playbook links.
         */
        IN_PLAYBOOK("In Playbook"),
        /**
         * Served by listDeleted from the host's RecycleBin, not from the trades and store.
         */
        DELETED("Recently deleted");

        public final String label;

        Filter(String label) {
            this.label = label;
        }

        @Override public String toString() {
            return label;
        }
    }

    /** How the controller reaches the rest of the application. */
    public interface ScreenshotHost {
        /**
         * Run an image task. By default there is no image worker, so the task
         * fails.
         */
        default void reportFailure(CaptureManager.ImageTask task) {
            // Calling fail instead of run means updateDescription reports "Description was not
            // saved" with this message when the host supplies no worker.
            task.fail(new IllegalStateException("Image worker is unavailable"));
        }
        /**
         * A false result puts the "screenshots are off" text on the menu's first line and disables
         * the descriptions and folder items.
         */
        boolean isAvailable();

        /** Start a replay-time GIF. */
        default void startGif(String label,
                GifRecorder.CaptureSettings settings,
                java.util.function.Consumer<String> status) {
            // Reports through status instead of throwing, so the menu's guard sees no failure when
            // GIF capture is absent.
            if (status != null) status.accept("Replay GIF capture is unavailable");
        }

        /** Whether a GIF recording is open and not yet finished. */
        default boolean isRecording() { return false; }

        /** The component the GIF region is chosen over. */
        default java.awt.Component overlayFor(String label) { return null; }

        /** Stop the GIF recording; returns whether one was active. */
        default boolean stopRecording(boolean cancel) { return false; }
        /**
         * Supplies the menu's first line through nextLabel; refreshMenu asks only while
         * isAvailable is true.
         */
        TradeLink taskFor(String label);
        /**
         * The trade shown on the review card; a null result disables the link button and gives it
         * an explanatory tip.
         */
        TradeEntry currentTrade();
        /**
         * May return null or contain null entries or entries with null records; every caller here
         * skips them.
         */
        List<TradeEntry> listTrades();
        void openTrade(String tradeId);

        /** Screenshot folder, for "Open screenshot folder". */
        String getFolderPath();
        /**
         * selectIfFile is true only for the screenshot folder; image opens pass false.
         */
        void revealPath(Path path, boolean selectIfFile);

        /** Open a live screenshot; the default reveals it. */
        default void openScreenshot(java.awt.Component owner, String listDate,
                String fileDate, Path image) {
            revealPath(image, false);
        }

        /** Open an image from Recently deleted; the default reveals it. */
        default void openImage(java.awt.Component owner, String listDate,
                Path image) {
            revealPath(image, false);
        }
        /**
         * Replaces previous with updated in the trade whose id is linkLabel; updateDescription
         * re-posts onDone to the Swing thread, so it may run on any thread.
         */
        void saveImage(String linkLabel, CaptureRecord previous, CaptureRecord updated,
                BiConsumer<Boolean, String> onDone);
        /**
         * A false result here drops the pending link at once; a true one leaves it for
         * onLinkFinished to settle.
         */
        void linkImage(String tradeId, CaptureRecord shot,
                BiConsumer<Boolean, String> onDone);

        /** Hand a new dialog to the host before it is shown. */
        void attachDialog(javax.swing.JDialog dialog);

        /** Set up the Description field; the default leaves it as it is. */
        default void bindDescription(javax.swing.text.JTextComponent field) {}

        /** Normalise text bound for the trade log; the default returns it unchanged. */
        default String normalizeText(String s) {
            return s;
        }

        /** A line for the warnings log. */
        default void showStatus(String line) {}

        /**
         * Null means there is no Recently deleted: listDeleted returns nothing and
         * checkRecentlyDeleted skips purging.
         */
        default RecycleBin getTradeRecovery() {
            return null;
        }

        /**
         * These recovery and relocation defaults all throw, so the trade handler from imageSources
         * fails each of these operations until the host overrides them.
         */
        default RecycleBin.PendingChange recoverImage(Path path) throws IOException {
            throw new IOException("Trade image references are not ready");
        }

        default RecycleBin.PendingChange recoverOldImage(Path path, List<String> keys)
                throws IOException {
            throw new IOException("Old trade image recovery is not ready");
        }

        default RecycleBin.PendingChange recoverTradeImages(List<String> keys) throws IOException {
            throw new IOException("Trade image recovery is not ready");
        }

        default RecycleBin.PendingChange relocateImages(Map<Path, Path> mapping)
                throws IOException {
            throw new IOException("Trade image relocation is not ready");
        }

        default RecycleBin.PendingChange relocateAndRecover(Map<Path, Path> mapping,
                List<String> restoreKeys, String expectedTitle,
                String expectedDescription) throws IOException {
            throw new IOException("Trade image relocation recovery is not ready");
        }

        /** The kind the recovery buttons are created with. */
        default RecycleBinButtons.Confirmation getRecordKind() {
            return RecycleBinButtons.defaultConfirmation;
        }

        /**
         * Replace {@code before} with {@code after} on a trade's screenshots;
         * returns whether the change was made.
         */
        default boolean linkTrade(String tradeId, CaptureRecord before,
                CaptureRecord after) {
            // Returning false makes applyAll undo the entries it already applied and report
            // failure.
            return false;
        }

        /**
         * Offer a screenshot to the Playbook as an example; {@code onSaved}
         * gets the new example id and says whether it was recorded.
         */
        default void previewTrade(CaptureRecord trade, String instrument,
                Component owner, Predicate<String> onSaved) {
        }

        /** Normalised paths of Playbook images, to the setup each belongs to. */
        default Map<String, String> getPlaybookLinks() {
            // Keys must already be in normalizePath form, because every lookup here normalises the
            // row path before searching.
            return Collections.emptyMap();
        }

        /**
         * The rectangle for the screenshots window, or {@code null} to centre it.
         */
        default Rectangle getSavedBounds(Dimension defaultSize, Component view) {
            return null;
        }
    }

    /**
     * The single route to the rest of the application; nothing here reaches trades, files or
     * dialogs except through it or the store.
     */
    private final ScreenshotHost host;

    /** Screenshots that are kept outside the trade records. */
    private final ScreenshotReferenceStore store;

    /** Which screenshot each queued save belongs to, oldest first. */
    private final ConcurrentLinkedQueue<PendingScreenshot> pendingSaves =
            new ConcurrentLinkedQueue<>();

    /** Which screenshot each link in progress is for, by "trade:" and trade id. */
    private final ConcurrentHashMap<String, ScreenshotReferenceStore.ScreenshotRecord>
            pendingLinks = new ConcurrentHashMap<>();

    /**
     * The text after "Last screenshot:" in the menu; volatile because save callbacks write it and
     * menu opening reads it.
     */
    private volatile String lastScreenshotLabel;
    /**
     * Set only after a save confirmed as linked; enables Open linked trade and is the id
     * openLastTrade opens.
     */
    private volatile String lastLinkedTradeId;
    /** Survives closing the dialog, so a reopened window remembers what happened. */
    private volatile String statusMessage;

    /**
     * The open screenshots window, or null; openDialog reuses it while it is displayable and the
     * close handlers clear it.
     */
    private javax.swing.JDialog dialog;
    /**
     * The open window's list rebuild; null while no window is open, so status reports then skip
     * the refresh.
     */
    private Runnable refreshListener;
    /** Region last chosen for a GIF during this run. */
    private static volatile Rectangle2D lastBounds;
    /**
     * The frame outlining the GIF region while recording; dismissOverlay clears and disposes it.
     */
    private javax.swing.JWindow overlayWindow;

    /** Label a screenshot's Description shows once it is a setup's Example. */
    static final String PLAYBOOK_LABEL = "In Playbook";
    /**
     * The window's status line while it is open; updateStatusLabel writes link progress to it.
     */
    private javax.swing.JLabel statusLabel;

    /** Tracks which image files are missing. */
    private final ImageFileChecker fileChecker = new ImageFileChecker();

    public ScreenshotController(ScreenshotHost host,
            ScreenshotReferenceStore store) {
        this.host = host;
        this.store = store;
    }

    public ScreenshotReferenceStore getStore() {
        return store;
    }

    /**
     * The record handlers for Recently deleted: screenshots not linked to a
     * trade, then screenshots saved with trades.
     */
    public List<RecycleBin.RecordHandler> imageSources() {
        // Two handlers in a fixed order; describeTradeSource relies on index 1 being the trade
        // handler.
        return Arrays.asList(new UnlinkedImageSource(store), new RecycleBin.RecordHandler() {
            @Override public String getKey() {
                // The set name that listDeleted and describeTradeSource look for on bin entries.
                return "trades";
            }

            @Override public RecycleBin.PendingChange relocate(Map<Path, Path> mapping)
                    throws IOException {
                return host.relocateImages(mapping);
            }

            @Override public RecycleBin.PendingChange relocateChange(Map<Path, Path> mapping,
                    List<String> restoreKeys, String expectedTitle,
                    String expectedDescription) throws IOException {
                return host.relocateAndRecover(mapping, restoreKeys,
                        expectedTitle, expectedDescription);
            }

            @Override public RecycleBin.PendingChange restoreLegacy(Path image,
                    List<String> keys) throws IOException {
                return host.recoverOldImage(image, keys);
            }

            @Override public RecycleBin.PendingChange changeFile(Path image) throws IOException {
                return host.recoverImage(image);
            }

            @Override public RecycleBin.PendingChange restoreChange(Path image, List<String> keys,
                    String expectedTitle, String expectedDescription) throws IOException {
                // The recovery goes ahead only if the host's pending change still carries the
                // title and description the user confirmed; otherwise an IOException is thrown and
                // nothing is returned.
                RecycleBin.PendingChange pending = host.recoverTradeImages(keys);
                if (!pending.getTitle().equals(expectedTitle)
                        || !pending.getDescription().equals(expectedDescription)) {
                    throw new IOException("Trade image recovery identity changed");
                }
                return pending;
            }

            @Override public List<String> listItems(Path image) {
                // Each item is the trade id, a tab, then a one-element JSON list of the matching
                // record, the format applyEntry parses; a trade holding two records for the same
                // path yields two items.
                List<String> items = new ArrayList<>();
                List<TradeEntry> trades = host.listTrades();
                for (TradeEntry trade : trades == null
                        ? Collections.<TradeEntry>emptyList() : trades) {
                    if (trade == null || trade.records == null) continue;
                    for (CaptureRecord r : trade.records) {
                        if (r != null && CaptureRecord.isSamePath(r.path, image.toString())) {
                            items.add(trade.tradeId + "\t"
                                    + CaptureRecord.toJson(Collections.singletonList(r)));
                        }
                    }
                }
                return items;
            }

            // Staging removes the records from their trades and unstaging puts them back, through
            // applyEntry.
            @Override public boolean stage(List<String> items) {
                return applyAll(items, true);
            }

            @Override public boolean unstage(List<String> items) {
                return applyAll(items, false);
            }

            @Override public String describeKey(String key) {
                // The id is the text before the tab; with no tab indexOf gives -1, clamped to 0,
                // so the id is empty and the result is "Trade " unless a trade has an empty id.
                String id = key.substring(0, Math.max(0, key.indexOf('\t')));
                List<TradeEntry> trades = host.listTrades();
                for (TradeEntry trade : trades == null
                        ? Collections.<TradeEntry>emptyList() : trades) {
                    if (trade != null && id.equals(trade.tradeId)) return trade.tradeLabel;
                }
                return "Trade " + id;
            }
        });
    }

    /**
     * All or nothing: when a key fails, the keys already applied are reversed newest first and
     * false is returned; the rollback's own results are not checked. An empty list returns true.
     */
    private boolean applyAll(List<String> keys, boolean link) {
        List<String> done = new ArrayList<>();
        for (String key : keys) {
            if (!applyEntry(key, link)) {
                // Undo the entries already applied, newest first.
                for (int i = done.size() - 1; i >= 0; i--) applyEntry(done.get(i), !link);
                return false;
            }
            done.add(key);
        }
        return true;
    }

    /**
     * With link true the decoded record is passed as before with null after, removing it from the
     * trade; with link false it is passed as after, adding it. A key with no tab, unreadable JSON
     * or other than exactly one record fails.
     */
    private boolean applyEntry(String key, boolean link) {
        int cut = key.indexOf('\t');
        List<CaptureRecord> decoded = cut < 0 ? null
                : CaptureRecord.fromJson(key.substring(cut + 1));
        if (decoded == null || decoded.size() != 1) return false;
        String tradeId = key.substring(0, cut);
        return link ? host.linkTrade(tradeId, decoded.get(0), null)
                : host.linkTrade(tradeId, null, decoded.get(0));
    }

    /** Every stored screenshot that belongs to no trade. */
    public int countNeedsOrganizing() {
        // Reads the store on every call, so each menu opening and each organizeButtonText call
        // costs one store read.
        int n = 0;
        for (ScreenshotReferenceStore.ScreenshotRecord r
                : store.readRecords()) {
            if (r.isUnlinked()) n++;
        }
        return n;
    }

    /**
     * The text for the button that opens the descriptions window, with how
     * many screenshots need organizing.
     */
    public String organizeButtonText() {
        int n = countNeedsOrganizing();
        // With three unlinked records the text ends in "(3 to organize)"; with none the count is
        // left off.
        return n > 0 ? "Screenshots and descriptions… (" + n + " to organize)"
                     : "Screenshots and descriptions…";
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    /** Close the GIF region frame, if one is showing. */
    void dismissOverlay() {
        // The field is cleared before dispose, so a second call finds null and does nothing;
        // dispose failures are swallowed.
        javax.swing.JWindow window = overlayWindow;
        overlayWindow = null;
        if (window != null) {
            try {
                window.dispose();
            } catch (Throwable ignored) {
            }
        }
    }

    /** Description stored with a replay GIF. */
    static String gifSummary(int frames, int skipped, long durationMs,
            long replayStartMs) {
        // Rounds to whole seconds, so 1499 ms gives 1 and 1500 ms gives 2; a replayStartMs of zero
        // or less gives "replay time unavailable" instead of a US Eastern replay time.
        long seconds = Math.max(0L, Math.round(durationMs / 1000.0));
        String replay = replayStartMs > 0L
                ? Instant.ofEpochMilli(replayStartMs).atZone(
                        ZoneId.of("America/New_York"))
                        .format(DateTimeFormatter.ofPattern(
                                "d MMM yyyy HH:mm:ss", Locale.ENGLISH)) + " ET"
                : "replay time unavailable";
        // For example 3000 ms, 12 frames and 2 skipped give "Replay GIF, 3 seconds, 12 frames (2
        // skipped), replay <date and time> ET"; the skipped part is left out at zero.
        return "Replay GIF, " + seconds + (seconds == 1 ? " second, " : " seconds, ")
                + frames + (frames == 1 ? " frame" : " frames")
                + (skipped > 0 ? " (" + skipped + " skipped)" : "")
                + ", " + (replayStartMs > 0L ? "replay " + replay : replay);
    }

    /** Add a replay GIF to the screenshots that are not linked to a trade. */
    public void recordReplayClip(GifRecorder.ClipResult result,
            String instrument, java.util.function.Consumer<String> onStatus) {
        // The recording has ended, so its region frame comes off the screen.
        javax.swing.SwingUtilities.invokeLater(this::dismissOverlay);
        // A null path means no file was written, so only the recorder's status is reported and
        // nothing is stored.
        if (result.path == null) {
            reportStatus(onStatus, result.status);
            return;
        }
        String description = gifSummary(result.frames, result.skipped,
                result.elapsedMillis, result.replayStart);
        // The clip is stored like an unlinked screenshot, dated by the recording's start and
        // described by gifSummary.
        CaptureRecord image = CaptureRecord.ofSavedChart("extra",
                result.path.toString(), result.startMillis)
                .withDescription(description);
        String label = "Replay clip; independent of trade recording";
        // The final status joins the save message, the recorder status and the file path with
        // bullets.
        saveScreenshot(TradeLink.unlinked(label), instrument, image,
                message -> reportStatus(onStatus,
                        message + " · " + result.status + " · " + result.path));
    }

    /** Called by the host just before queuing an image save. */
    public void queueImageTask(TradeLink trade,
            java.util.function.Consumer<String> onStatus) {
        // Must be called once per image before its save completes: onScreenshotSaved polls this
        // queue, so each result reaches its own callback only if saves finish in the order they
        // were queued.
        pendingSaves.add(new PendingScreenshot(trade.description, trade.tradeId, onStatus));
    }

    /**
     * The oldest queued image finished; the screenshot and the trade record
     * are reported separately.
     *
     * @param linked how the host saved the trade record; {@code null} when it
     *               was not saved with a trade
     */
    public void onScreenshotSaved(CaptureRecord result, Boolean linked) {
        // A null result still consumes the oldest request; with no queued request the result is
        // dropped.
        PendingScreenshot p = pendingSaves.poll();
        if (p == null || result == null) return;

        String status;
        // A failure reports its reason. linked FALSE means the image exists but the trade record
        // was not written, so no trade id is remembered. Otherwise the trade id is remembered only
        // for TRUE, so null, meaning no trade, also leaves Open linked trade disabled.
        if (!result.isOk()) {
            status = screenshotFailure(result.reason);
        } else if (Boolean.FALSE.equals(linked)) {
            status = "Screenshot saved; " + p.name
                    + " was not updated (the trade record was not saved)";
            setLastScreenshot(p.name + " (not saved to the trade record)", null);
        } else {
            status = "Screenshot saved · " + p.name;
            setLastScreenshot(p.name, Boolean.TRUE.equals(linked) ? p.tradeId : null);
        }
        reportStatus(p.callback, status);
    }

    /**
     * A screenshot no trade took, kept in the store with its instrument and
     * the link's detail so it can be organised later.
     */
    public void saveScreenshot(TradeLink trade, String label,
            CaptureRecord result, java.util.function.Consumer<String> onStatus) {
        // A null or failed capture is only reported; nothing is added to the store and the
        // last-screenshot label is unchanged.
        if (result == null || !result.isOk()) {
            reportStatus(onStatus, screenshotFailure(
                    result == null ? null : result.reason));
            return;
        }
        // A false result from addRecord still leaves the file on disk, which the second message
        // explains.
        boolean added = store.addRecord(ScreenshotReferenceStore
                .createRecord(result, label, trade.detail));
        setLastScreenshot("Not linked to a trade · " + formatDate(result.capturedAtMs), null);
        reportStatus(onStatus, added
                ? "Screenshot saved · " + trade.label()
                : "Screenshot saved in the screenshot folder · "
                + "Not linked to a trade; it could not be added to the camera list");
    }

    /**
     * A link finished. Only a confirmed save of the trade record makes the
     * link real; anything less leaves the image unlinked and the message
     * saying so.
     */
    public void onLinkFinished(String key, CaptureRecord said, Boolean linked) {
        // Removing the entry means only the first finish for a key counts; a repeated or unknown
        // key returns at once.
        ScreenshotReferenceStore.ScreenshotRecord point = key == null
                ? null : pendingLinks.remove(key);
        if (point == null) return;
        // The store is updated only when the capture and the trade save both succeeded; the trade
        // id is the key without its prefix, so "trade:42" links the record to "42".
        boolean done = said != null && said.isOk()
                && Boolean.TRUE.equals(linked)
                && store.updateRecord(point.withLinkedTrade(
                        key.startsWith("trade:") ? key.substring("trade:".length())
                                : key));
        updateStatusLabel(done
                ? "Linked; a copy is saved with the trade"
                : "Not linked: the trade record was not saved");
    }

    private void setLastScreenshot(String name, String tradeId) {
        lastScreenshotLabel = name;
        lastLinkedTradeId = tradeId;
    }

    /**
     * Remember the status, then on the Swing thread hand it to the caller
     * and refresh the open list.
     */
    private void reportStatus(java.util.function.Consumer<String> onStatus, String status) {
        // Stored before posting, so getStatusMessage already returns it; the callback's exceptions
        // are swallowed so the list refresh still runs.
        statusMessage = status;
        javax.swing.SwingUtilities.invokeLater(() -> {
            if (onStatus != null) {
                try {
                    onStatus.accept(status);
                } catch (Throwable ignored) {
                }
            }
            Runnable refresh = refreshListener;
            if (refresh != null) refresh.run();
        });
    }

    /** The status line for a screenshot that was not taken. */
    static String screenshotFailure(String reason) {
        return "Screenshot not taken: " + (reason == null ? "unknown reason" : reason);
    }

    // ------------------------------------------------------------------
    // Camera menu
    // ------------------------------------------------------------------

    /** The camera menu. */
    public javax.swing.JPopupMenu createMenu(
            java.util.function.Supplier<String> labelOf) {
        // With no status consumer, guarded failures still reach the host's warnings log.
        return createMenu(labelOf, null);
    }

    /** The camera menu, reporting failures to {@code onStatus}. */
    public javax.swing.JPopupMenu createMenu(
            java.util.function.Supplier<String> labelOf,
            java.util.function.Consumer<String> onStatus) {
        javax.swing.JPopupMenu menu = Popups.createPopupMenu();

        final NonSelectableMenuItem nextShot = new NonSelectableMenuItem();
        final NonSelectableMenuItem lastShot =
                new NonSelectableMenuItem();
        final javax.swing.JMenuItem openLast = new javax.swing.JMenuItem("Open linked trade");
        final javax.swing.JMenuItem notes =
                new javax.swing.JMenuItem("Screenshots and descriptions…");
        final javax.swing.JMenuItem openFolder =
                new javax.swing.JMenuItem("Open screenshot folder");

        // Each handler runs guarded, so a failure is reported instead of
        // escaping to the event thread.
        openLast.addActionListener(e -> runGuarded(onStatus,
                "The linked trade could not open", this::openLastTrade));

        notes.addActionListener(e -> runGuarded(onStatus,
                "Screenshots and descriptions could not open",
                () -> openDialog(menu.getInvoker())));

        openFolder.addActionListener(e -> runGuarded(onStatus,
                "The screenshot folder could not open", this::openScreenshotFolder));

        // refreshMenu reads these by index: 0 next shot, 1 the separator, 2 last shot, 3 Open
        // linked trade, 4 descriptions, 5 folder. Inserting or reordering items above the GIF
        // entries would make it update the wrong items.
        menu.add(nextShot);
        menu.addSeparator();
        menu.add(lastShot);
        menu.add(openLast);
        menu.add(notes);
        menu.add(openFolder);

        final javax.swing.JMenuItem capture = new javax.swing.JMenuItem("Record Replay GIF...");
        final javax.swing.JMenuItem stop = new javax.swing.JMenuItem("Stop and save GIF");
        final javax.swing.JMenuItem cancel = new javax.swing.JMenuItem("Cancel GIF recording");
        // The record dialog returns settings or null on cancel. A region is then picked over the
        // host's overlay component, starting from this run's last region; only after a region is
        // chosen is the outline drawn and recording started.
        capture.addActionListener(e -> runGuarded(onStatus, "GIF could not start", () -> {
            GifRecorder.CaptureSettings settings =
                    RecordDialog.showRecordDialog(menu.getInvoker(), host::bindDescription);
            if (settings == null) return;
            java.awt.Component root = host.overlayFor(labelOf.get());
            RegionSelector.showSelectionWindow(root, lastBounds, region ->
                    runGuarded(onStatus, "GIF could not start", () -> {
                // A static field, so every controller in this run offers this region next time.
                lastBounds = region;
                // Any earlier outline is closed first, so only one is on screen.
                dismissOverlay();
                overlayWindow = RegionSelector.showFrameWindow(root, region);
                try {
                    host.startGif(labelOf.get(), settings.withRegion(region), onStatus);
                } catch (RuntimeException | Error failure) {
                    // If startGif throws, the outline comes down before the error reaches the
                    // guard, which then reports "GIF could not start".
                    dismissOverlay();
                    throw failure;
                }
            }), () -> reportStatus(onStatus, "GIF not started"));
        }));
        // stopRecording(false) saves the recording and stopRecording(true) discards it; a false
        // return, meaning nothing was active or saving had begun, is reported instead of thrown.
        stop.addActionListener(e -> {
            if (!host.stopRecording(false)) {
                reportStatus(onStatus, "GIF saving has already started or no recording is active");
            }
        });
        cancel.addActionListener(e -> {
            if (!host.stopRecording(true)) {
                reportStatus(onStatus, "GIF saving has already started or no recording is active");
            }
        });
        menu.addSeparator();
        menu.add(capture);
        menu.add(stop);
        menu.add(cancel);
        menu.addPopupMenuListener(new javax.swing.event.PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(
                    javax.swing.event.PopupMenuEvent event) {
                // Start needs GifRecorder.isReplayHistorical to be true and no open recording;
                // Stop and Cancel need an open one.
                boolean recording = host.isRecording();
                boolean replay = GifRecorder.isReplayHistorical();
                // One GIF recording at a time: start is offered only while
                // none is open.
                capture.setEnabled(!recording && replay);
                stop.setEnabled(recording);
                cancel.setEnabled(recording);
            }

            @Override
            public void popupMenuWillBecomeInvisible(
                    javax.swing.event.PopupMenuEvent event) {
            }

            @Override
            public void popupMenuCanceled(
                    javax.swing.event.PopupMenuEvent event) {
            }
        });

        // The labels depend on state at the moment the menu opens, so they
        // are recomputed every time it shows.
        menu.addPopupMenuListener(new javax.swing.event.PopupMenuListener() {
            @Override public void popupMenuWillBecomeVisible(
                    javax.swing.event.PopupMenuEvent event) {
                runGuarded(onStatus, "The camera menu could not update",
                        () -> refreshMenu(menu, labelOf.get()));
            }

            @Override public void popupMenuWillBecomeInvisible(
                    javax.swing.event.PopupMenuEvent event) {
            }

            @Override public void popupMenuCanceled(
                    javax.swing.event.PopupMenuEvent event) {
            }
        });

        return menu;
    }

    /**
     * Bring the camera menu's labels up to date. There are no sub-menus, so
     * the dynamic entries are read and replaced by index.
     */
    public void refreshMenu(javax.swing.JPopupMenu menu, String label) {
        // Read by position, so this depends on the order createMenu adds items; when called from
        // the menu listener, a failed cast is reported by the guard.
        javax.swing.JMenuItem next = (javax.swing.JMenuItem) menu.getComponent(0);
        javax.swing.JMenuItem last = (javax.swing.JMenuItem) menu.getComponent(2);
        javax.swing.JMenuItem last2 = (javax.swing.JMenuItem) menu.getComponent(3);

        boolean enabled = host.isAvailable();
        // taskFor is asked only when the host is available, so a disabled host need not supply a
        // TradeLink.
        next.setText(enabled ? host.taskFor(label).nextLabel()
                : "Trade screenshots are off (Settings > Trade Log)");

        String shot = lastScreenshotLabel;
        last.setText("Last screenshot: " + (shot == null ? "none this session" : shot));

        // Open linked trade is enabled only after a confirmed linked save; otherwise its hover tip
        // explains why.
        last2.setEnabled(lastLinkedTradeId != null);
        HoverTips.setTipText(last2,
                lastLinkedTradeId != null ? null
                        : "The last screenshot is not linked to a recorded trade");

        // Both follow isAvailable; the descriptions item's text is then replaced with the current
        // organize count.
        menu.getComponent(4).setEnabled(enabled);
        menu.getComponent(5).setEnabled(enabled);
        javax.swing.JMenuItem notesMenuItem = (javax.swing.JMenuItem) menu.getComponent(4);
        notesMenuItem.setText(organizeButtonText());

        // The two information rows take the menu's colours; other item types are left alone.
        if (next instanceof NonSelectableMenuItem) {
            ((NonSelectableMenuItem) next).matchMenuColors(menu);
        }
        if (last instanceof NonSelectableMenuItem) {
            ((NonSelectableMenuItem) last).matchMenuColors(menu);
        }
        // Done last, so the new and possibly longer texts decide the width.
        fitMenuSize(menu);
    }

    /**
     * A text colour that reads on {@code panel}; {@code ink} is the wanted
     * colour, white when absent.
     */
    public static Color blendColors(Color panel, Color ink) {
        // A null ink falls back to white before the renderer picks a readable colour against
        // panel.
        Color safeInk = ink == null ? Color.WHITE : ink;
        return ScreenshotRowRenderer.readableForeground(panel, safeInk);
    }

    /**
     * Size a popup to fit its visible items, measuring each item's text with
     * its own font so no label is cut off, and set that as its preferred size.
     */
    public static void fitMenuSize(javax.swing.JPopupMenu menu) {
        menu.setPreferredSize(null);
        int width = 0;
        int height = 0;
        for (java.awt.Component child : menu.getComponents()) {
            if (!child.isVisible()) {
                continue;
            }
            java.awt.Dimension d = child.getPreferredSize();
            int w = d.width;
            if (child instanceof javax.swing.JMenuItem) {
                javax.swing.JMenuItem item = (javax.swing.JMenuItem) child;
                java.awt.Insets m = item.getInsets();
                String text = item.getText() == null ? "" : item.getText();
                java.awt.Font font = item.getFont();
                java.awt.FontMetrics fm = item.getFontMetrics(font);
                // Padding, twice the icon-text gap and room for an icon,
                // plus the text.
                int measured = m.left + m.right + 2 * item.getIconTextGap() + 24
                        + fm.stringWidth(text);
                // For example insets of 2 and 2, a gap of 4 and text 200 px wide give 2+2+8+24+200
                // = 236; the larger of this and the item's own preferred width is used.
                w = Math.max(w, measured);
            }
            // Width is the widest visible item and height the sum of visible heights; the menu's
            // insets are added to both at the end.
            width = Math.max(width, w);
            height += d.height;
        }
        java.awt.Insets insets = menu.getInsets();
        menu.setPreferredSize(new java.awt.Dimension(
                width + insets.left + insets.right,
                height + insets.top + insets.bottom));
    }

    public void openLastTrade() {
        // Read once from the volatile field, so a concurrent save cannot change the id between the
        // check and the call.
        String tradeId = lastLinkedTradeId;
        if (tradeId != null) {
            host.openTrade(tradeId);
        }
    }

    /**
     * Call {@code action} and, if it throws anything at all, put it on the
     * warnings log and hand {@code verb} to {@code onStatus} instead. The
     * reporting itself is guarded too.
     */
    void runGuarded(java.util.function.Consumer<String> onStatus, String verb,
            Runnable action) {
        try {
            action.run();
        } catch (Throwable t) {
            try {
                // The log line includes the Throwable's toString, so it carries the exception
                // class and message, while onStatus receives only verb.
                host.showStatus("[CAMERA] " + verb + ": " + t);
            } catch (Throwable reporting) {
                // No warnings log to reach; nothing more can be done.
            }
            if (onStatus != null) {
                try {
                    onStatus.accept(verb);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    public void openScreenshotFolder() {
        // A null or blank folder does nothing; otherwise the folder itself is revealed with
        // selectIfFile true.
        String folder = host.getFolderPath();
        if (folder != null && !folder.trim().isEmpty()) {
            host.revealPath(Paths.get(folder), true);
        }
    }

    // ------------------------------------------------------------------
    // Saved screenshots and descriptions
    // ------------------------------------------------------------------

    /** Every saved screenshot, newest first. */
    public List<ScreenshotItem> listAll() {
        return listItems(Filter.ALL);
    }

    /** The screenshots the window shows for {@code filter}. */
    public List<ScreenshotItem> listItems(Filter filter) {
        // Recently deleted rows come from the bin and skip every other test; the Playbook map is
        // loaded only for IN_PLAYBOOK.
        if (filter == Filter.DELETED) return listDeleted();
        Map<String, String> affected = filter == Filter.IN_PLAYBOOK
                ? loadPlaybookLinks() : Collections.<String, String>emptyMap();
        List<ScreenshotItem> out = new ArrayList<>();
        for (ScreenshotItem item : listScreenshots()) {
            // Linked means the row came from a trade; store rows always count as not linked.
            boolean linked = item.linkLabel != null;
            if (filter == Filter.LINKED && !linked) {
                continue;
            }
            if (filter == Filter.NOT_LINKED && linked) {
                continue;
            }
            if (filter == Filter.NEEDS && (linked || item.screenshot == null
                    || !item.screenshot.isUnlinked())) {
                continue;
            }
            if (filter == Filter.IN_PLAYBOOK
                    && !affected.containsKey(normalizePath(item.trade.path))) {
                continue;
            }
            out.add(item);
        }
        return out;
    }

    /**
     * One spelling for a file path, whichever way it was written down:
     * absolute, normalised and lower case.
     */
    public static String normalizePath(String path) {
        // Null or blank yields null, which no Playbook key matches; if Paths.get rejects the text,
        // the raw text is only lower-cased. Lower-casing makes paths that differ only in letter
        // case compare equal, and relative paths are resolved against the working directory.
        if (path == null || path.isBlank()) return null;
        try {
            return java.nio.file.Paths.get(path).toAbsolutePath().normalize()
                    .toString().toLowerCase(java.util.Locale.ROOT);
        } catch (RuntimeException e) {
            return path.toLowerCase(java.util.Locale.ROOT);
        }
    }

    /** The label of a screenshot that is a setup's Example. */
    static String playbookLabel(String linkedName) {
        // playbookLabel("Breakout") gives "In Playbook: Breakout"; null or blank gives just "In
        // Playbook".
        return PLAYBOOK_LABEL
                + (linkedName == null || linkedName.isBlank()
                        ? "" : ": " + linkedName);
    }

    /**
     * An unlinked item whose image is in the Playbook, relabelled as such;
     * any other item is returned unchanged.
     */
    static ScreenshotItem withPlaybookLabel(ScreenshotItem item,
            Map<String, String> playbook) {
        // Only live store rows can change: deleted rows, trade rows and rows with no description
        // come back unchanged.
        if (item == null || item.deletedEntry != null || item.linkLabel != null
                || item.description == null) return item;
        String name = playbook.get(normalizePath(item.trade.path));
        // Only the leading "Not linked to a trade" words are replaced and the rest is kept, so
        // "Not linked to a trade · <date>" in setup Breakout becomes "In Playbook: Breakout ·
        // <date>".
        if (name == null || !item.description.startsWith("Not linked to a trade")) {
            return item;
        }
        return new ScreenshotItem(item.trade, item.linkLabel,
                playbookLabel(name) + item.description.substring(
                        "Not linked to a trade".length()),
                item.screenshot, null, item.checker);
    }

    /** A Playbook that cannot be read is not allowed to take the screenshots down with it. */
    Map<String, String> loadPlaybookLinks() {
        // A null map and any Throwable both give an empty map, so IN_PLAYBOOK then lists nothing
        // and no row gets a Playbook label.
        try {
            Map<String, String> found = host.getPlaybookLinks();
            return found == null ? Collections.<String, String>emptyMap() : found;
        } catch (Throwable e) {
            return Collections.emptyMap();
        }
    }

    /** The second part of {@code "<date> · <name> · <info>"}, without the bullets. */
    static String middlePart(String description) {
        if (description == null) {
            return "";
        }
        // Splits on middle dots with any surrounding spaces, so "a · b · c" gives "b"; fewer than
        // three parts give an empty string. The Playbook button passes this part of a trade row's
        // label as the instrument.
        String[] parts = description.split("\\s*·\\s*");
        return parts.length >= 3 ? parts[1].trim() : "";
    }

    private List<ScreenshotItem> listDeleted() {
        List<ScreenshotItem> out = new ArrayList<>();
        RecycleBin bin = host.getTradeRecovery();
        if (bin == null) return out;
        for (RecycleBin.Entry entry : bin.currentItems()) {
            // Only entries holding a "trades" or "unlinked" set belong in this window; other
            // entries in the same bin are skipped.
            if (!entry.hasSet("trades") && !entry.hasSet("unlinked")) continue;
            // The row's record points at the file's copy in the bin and is dated by the deletion
            // time, so deleted rows sort and match on those.
            out.add(new ScreenshotItem(CaptureRecord.ofSavedChart("extra",
                    entry.getBinPath().toString(), entry.deletedAtMs), null,
                    entry.getFileName() + " · from " + describeTradeSource(entry),
                    null, entry));
        }
        return out;
    }

    private String describeTradeSource(RecycleBin.Entry entry) {
        List<String> keys = entry.sets.get("trades");
        // No trade keys means the image came from the unlinked store.
        if (keys == null || keys.isEmpty()) return "Not linked to a trade";
        // Index 1 is the trade handler, which turns the key's trade id into the trade label or
        // "Trade <id>".
        return imageSources().get(1).describeKey(keys.get(0));
    }

    private List<ScreenshotItem> listScreenshots() {
        List<ScreenshotItem> out = new ArrayList<>();
        List<TradeEntry> trades = host.listTrades();
        // Trade rows first: only successful records with a path are listed, and each is checked on
        // disk.
        for (TradeEntry trade : trades == null ? Collections.<TradeEntry>emptyList() : trades) {
            if (trade == null || trade.records == null) {
                continue;
            }
            for (CaptureRecord record : trade.records) {
                if (record != null && record.isOk() && record.path != null) {
                    // Have the checker look at the file, so a missing image
                    // can be shown as such.
                    fileChecker.checkFile(record.path);
                    out.add(new ScreenshotItem(
                            record, trade.tradeId, trade.tradeLabel, null,
                            null, fileChecker));
                }
            }
        }
        // Store records already linked to a trade are skipped; only unlinked ones are listed from
        // the store.
        for (ScreenshotReferenceStore.ScreenshotRecord shot : store.readRecords()) {
            if (shot.hasLinkedTrade()) continue;
            // The description starts with the exact words "Not linked to a trade", which
            // withPlaybookLabel looks for.
            out.add(new ScreenshotItem(shot.images, null,
                    "Not linked to a trade · " + formatDate(shot.images.capturedAtMs)
                            + (shot.instrument == null ? "" : " · " + shot.instrument)
                            + (shot.exampleId == null ? "" : " · saved as example"),
                    shot, null, fileChecker));
            fileChecker.checkFile(shot.images.path);
        }
        // Sorted newest first by capture time; only the 200 newest are kept, copied so the result
        // does not hold a view of the full list.
        out.sort((left, right) -> Long.compare(
                right.trade.capturedAtMs, left.trade.capturedAtMs));
        return out.size() > 200 ? new ArrayList<ScreenshotItem>(out.subList(0, 200)) : out;
    }

    public void updateDescription(ScreenshotItem item, String description,
            BiConsumer<Boolean, String> onSaved) {
        // Store rows are saved through an image task the host runs; trade rows go through
        // host.saveImage with the old and changed record. Either way onSaved is called on the
        // Swing thread.
        CaptureRecord changed = item.trade.withDescription(description);
        if (item.screenshot != null) {
            CaptureManager.ImageTask task = new CaptureManager.ImageTask() {
                @Override public void run() {
                    // The store call receives the record id and the new text; its boolean decides
                    // the message.
                    boolean saved = store.replaceImagePath(item.screenshot.id, description);
                    SwingUtilities.invokeLater(() -> onSaved.accept(saved,
                            saved ? "Description saved"
                                  : "Description was not saved"));
                }
                @Override public void fail(Throwable error) {
                    SwingUtilities.invokeLater(() -> onSaved.accept(false,
                            "Description was not saved: " + error.getMessage()));
                }
            };
            try {
                // If the host throws instead of running or failing the task, the task's fail
                // reports it, so onSaved is still called.
                host.reportFailure(task);
            } catch (Throwable error) {
                task.fail(error);
            }
            return;
        }

        // A failed trade save passes the host's own message through unchanged.
        host.saveImage(item.linkLabel, item.trade, changed,
                (saved, message) -> SwingUtilities.invokeLater(() -> onSaved.accept(
                        saved, saved ? "Description saved" : message)));
    }

    public void linkToTrade(ScreenshotItem item, TradeEntry trade) {
        // Only store rows can be linked; trade rows, a null trade or a trade with no id are
        // ignored.
        if (item.screenshot == null || trade == null || trade.tradeId == null) {
            return;
        }
        // Registered before linkImage, so a finish that arrives during the call still finds it; a
        // second link to the same trade before the first finishes replaces the entry.
        pendingLinks.put("trade:" + trade.tradeId, item.screenshot);
        updateStatusLabel("Linking to " + trade.tradeLabel + "…");
        // Only a failed start is handled here; a successful start waits for onLinkFinished.
        host.linkImage(trade.tradeId, item.trade, (ok, message) -> {
            if (!ok) {
                pendingLinks.remove("trade:" + trade.tradeId);
                updateStatusLabel("Not linked: " + message);
            }
        });
    }

    private void updateStatusLabel(String text) {
        SwingUtilities.invokeLater(() -> {
            javax.swing.JLabel label = statusLabel;
            if (label != null) label.setText(text);
            Runnable refresh = refreshListener;
            // A line ending in an ellipsis is still in progress; the list is
            // rebuilt only once the outcome is known.
            if (refresh != null && !text.endsWith("…")) {
                // Refresh errors are shown on the status label when one is open.
                runGuarded(label == null ? null : label::setText,
                        "The list could not refresh", refresh);
            }
        });
    }

    public void openDialog(Component parent) {
        // An open window is refreshed and raised instead of a second one being built.
        if (dialog != null && dialog.isDisplayable()) {
            refreshListener.run();
            dialog.setVisible(true);
            dialog.toFront();
            return;
        }
        java.awt.Window owner = WindowLocator.findTopLevel(parent);
        javax.swing.JDialog dialog = new javax.swing.JDialog(
                WindowLocator.findTopLevel(parent),
                "Screenshots and descriptions", java.awt.Dialog.ModalityType.MODELESS);
        dialog.setName("pipper.screenshots.descriptions");
        dialog.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // Handed to the host before any content is built or the window is shown.
        host.attachDialog(dialog);

        DefaultListModel<ScreenshotItem> model = new DefaultListModel<>();
        // Rows track the viewport width, so a long row never widens the list.
        final javax.swing.JList<ScreenshotItem> list =
                new HoverTips.HoverList<ScreenshotItem>(model) {
                    @Override public boolean getScrollableTracksViewportWidth() {
                        return true;
                    }
                };
        // Several rows can be selected for the bin buttons; the detail area follows only
        // getSelectedValue, the first selected row.
        list.setSelectionMode(javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        list.setCellRenderer(new ScreenshotRowRenderer());
        // Holds a just-saved row, so a rebuild that still returns the old text shows the edit
        // instead; cleared once the list catches up.
        java.util.concurrent.atomic.AtomicReference<ScreenshotItem> preserve =
                new java.util.concurrent.atomic.AtomicReference<>();
        list.getAccessibleContext().setAccessibleName("Saved screenshots");
        javax.swing.JLabel belongsTo = new javax.swing.JLabel(" ");
        belongsTo.getAccessibleContext().setAccessibleName("Screenshot belongs to");
        javax.swing.JLabel fileName = new javax.swing.JLabel(" ");
        javax.swing.JTextField description = new javax.swing.JTextField(40);
        description.getAccessibleContext().setAccessibleName("Description of this screenshot");
        host.bindDescription(description);
        javax.swing.JButton save = new javax.swing.JButton("Save description");
        javax.swing.JButton openTrade = new javax.swing.JButton("Open linked trade");
        javax.swing.JButton link = new javax.swing.JButton("Link to the trade shown");
        javax.swing.JButton openImage = new javax.swing.JButton("Open image");
        javax.swing.JButton folder = new javax.swing.JButton("Open screenshot folder");
        javax.swing.JButton playbookButton =
                new javax.swing.JButton("Save to Playbook…");
        HoverTips.setTipText(playbookButton,
                "Adds this image to a setup's Examples in the Playbook. The file stays where it is.");

        PlaceholderComboBox<Filter> filter = new PlaceholderComboBox<>(Filter.values());
        filter.getAccessibleContext().setAccessibleName("Show");
        javax.swing.JLabel status = new javax.swing.JLabel(" ");
        // Published so link results from updateStatusLabel reach this window.
        statusLabel = status;
        java.util.function.Consumer<String> notify = status::setText;

        // A one-element array lets the bin view call the list rebuild, which is created after the
        // view.
        final Runnable[] refresh = new Runnable[1];
        // The bin buttons act on the selection through this view: live rows supply their image
        // paths and deleted rows their bin entries.
        final RecycleBinButtons buttons = new RecycleBinButtons(host.getTradeRecovery(),
                host.getRecordKind(), new RecycleBinButtons.BinView() {
            @Override public List<Path> selectedImages() {
                List<Path> out = new ArrayList<>();
                for (ScreenshotItem item : list.getSelectedValuesList()) {
                    if (item.deletedEntry == null && item.trade.path != null) {
                        out.add(Paths.get(item.trade.path));
                    }
                }
                return out;
            }

            @Override public List<RecycleBin.Entry> selectedTrashed() {
                List<RecycleBin.Entry> out = new ArrayList<>();
                for (ScreenshotItem item : list.getSelectedValuesList()) {
                    if (item.deletedEntry != null) out.add(item.deletedEntry);
                }
                return out;
            }

            @Override public List<RecycleBin.Entry> trashContents() {
                List<RecycleBin.Entry> out = new ArrayList<>();
                for (int i = 0; i < model.size(); i++) {
                    if (model.get(i).deletedEntry != null) {
                        out.add(model.get(i).deletedEntry);
                    }
                }
                return out;
            }

            @Override public Component parentComponent() {
                // The local window being built, not the controller's field.
                return dialog;
            }

            @Override public void showMessage(String message) {
                status.setText(message);
            }

            @Override public void refresh() {
                refresh[0].run();
            }

            @Override public void showError(String task, Runnable action) {
                runGuarded(notify, task, action);
            }
        }, "screenshot", "screenshots");
        // The Playbook links read at each rebuild, so selection changes do not query the host
        // again.
        java.util.concurrent.atomic.AtomicReference<Map<String, String>> playbook =
                new java.util.concurrent.atomic.AtomicReference<Map<String, String>>(
                        Collections.<String, String>emptyMap());
        // Recomputes the detail area and every button for the selected row; it runs on selection
        // changes and after each rebuild.
        Runnable updateButtons = () -> {
            ScreenshotItem selection = list.getSelectedValue();
            boolean any = selection != null;
            boolean trashed = any && selection.deletedEntry != null;
            // Playbook lookup happens only for live rows; deleted rows never show a setup.
            String affectedBy = any && !trashed
                    ? playbook.get().get(normalizePath(selection.trade.path)) : null;
            // The Playbook suffix is left off when the description already starts with the
            // Playbook label, so it is not shown twice.
            belongsTo.setText(!any ? "No screenshot selected"
                    : trashed ? "In Recently deleted since " + formatTime(selection.deletedEntry.deletedAtMs)
                    : "Belongs to: " + selection.description
                            + (affectedBy == null || selection.description.startsWith(
                                    PLAYBOOK_LABEL)
                                    ? "" : "  ·  " + playbookLabel(affectedBy)));
            fileName.setText(any ? fileNameOf(selection.trade.path) : " ");
            description.setText(any && !trashed && selection.trade.description != null
                    ? selection.trade.description : "");
            description.setEnabled(any && !trashed);
            save.setEnabled(any && !trashed);
            // Open image stays enabled for deleted rows unless their file was recorded missing.
            openImage.setEnabled(any && !selection.isMissing());
            HoverTips.setTipText(openImage,
                    any && selection.isMissing()
                            ? IMAGE_NOT_ON_DISK : null);
            // Hidden for deleted and unlinked rows, but shown disabled when nothing is selected.
            openTrade.setVisible(!trashed && (!any || selection.linkLabel != null));
            openTrade.setEnabled(any && selection.linkLabel != null);
            TradeEntry current = host.currentTrade();
            // Shown only for live store rows; enabled only while the review card shows a trade.
            link.setVisible(any && !trashed && selection.screenshot != null);
            link.setEnabled(any && selection.screenshot != null && current != null);
            link.setText(current == null
                    ? "Link to the trade shown"
                    : "Link to " + current.tradeLabel);
            HoverTips.setTipText(link,
                    current == null ? "No recorded trade is shown on the review card" : null);

            // Offered only when the image is not already a Playbook image: for a trade row
            // whenever it has a trade id, for a store row only without an example id.
            playbookButton.setVisible(any && !trashed && affectedBy == null
                    && (selection.screenshot == null
                            ? selection.linkLabel != null
                            : selection.screenshot.exampleId == null));
            // The bin buttons are told whether Recently deleted is the filter showing.
            buttons.updateButtons(filter.getSelectedItem() == Filter.DELETED);
        };

        // Rebuilds the model from the current filter, keeps the same capture selected when it is
        // still listed or else selects the first row, then refreshes the detail area.
        Runnable updateList = () -> {
            ScreenshotItem selected = list.getSelectedValue();
            playbook.set(loadPlaybookLinks());
            model.clear();
            ScreenshotItem retain = preserve.get();
            for (ScreenshotItem item : listItems((Filter) filter.getSelectedItem())) {
                ScreenshotItem shown = withPlaybookLabel(item, playbook.get());
                // Keep the just-saved text until the list returns this
                // screenshot with the same text.
                if (retain != null && CaptureRecord.isSameCapture(shown.trade, retain.trade)) {
                    if (Objects.equals(shown.trade.description,
                            retain.trade.description)) {
                        preserve.set(null);
                    } else {
                        shown = retain;
                    }
                }
                model.addElement(shown);
            }
            int selectedIndex = -1;
            // Matched by capture rather than by object, because every rebuild creates new rows.
            for (int i = 0; selected != null && i < model.size(); i++) {
                if (CaptureRecord.isSameCapture(model.get(i).trade, selected.trade)) {
                    selectedIndex = i;
                    break;
                }
            }
            if (selectedIndex < 0 && !model.isEmpty()) {
                selectedIndex = 0;
            }
            if (selectedIndex >= 0) {
                list.setSelectedIndex(selectedIndex);
            }
            updateButtons.run();
            // With nothing listed, this replaces the "No screenshot selected" text with a line
            // explaining the empty list.
            if (model.isEmpty()) {
                belongsTo.setText(filter.getSelectedItem() == Filter.ALL
                        ? "No saved screenshots yet"
                        : "No screenshots here");
            }
        };
        refresh[0] = updateList;
        filter.addActionListener(e -> runGuarded(notify, "The list could not refresh",
                () -> {
              // The previous status line is cleared whenever the filter changes.
              status.setText(" ");
              updateList.run();
        }));


        playbookButton.addActionListener(e -> runGuarded(notify,
                "The example could not be started", () -> {
            ScreenshotItem selected = list.getSelectedValue();
            if (selected == null || selected.deletedEntry != null) return;
            // For a trade row the callback always answers true, since there is no store record to
            // update.
            if (selected.screenshot == null) {
                if (selected.linkLabel == null) return;
                host.previewTrade(selected.trade, middlePart(selected.description),
                        dialog, saved -> {
                    SwingUtilities.invokeLater(() -> {
                        status.setText("Saved to Playbook");
                        runGuarded(notify, "The list could not refresh", updateList);
                    });
                            return true;
                        });
                return;
            }
            final ScreenshotReferenceStore.ScreenshotRecord point = selected.screenshot;
            // For a store row the returned example id is written to its record, and only that
            // write decides the message and the callback's answer.
            host.previewTrade(selected.trade, point.instrument, dialog, imageId -> {
                boolean saved = store.updateRecord(point.withExampleId(imageId));
                SwingUtilities.invokeLater(() -> {
                    status.setText(saved
                            ? "Saved to Playbook"
                            : "Not saved to Playbook: the screenshot list could not be written");
                    runGuarded(notify, "The list could not refresh", updateList);
                });
                return saved;
            });
        }));

        // Intermediate drag events are skipped; the detail area updates once the selection
        // settles.
        list.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                runGuarded(notify, "The screenshot could not be shown", updateButtons);
            }
        });
        save.addActionListener(e -> runGuarded(notify,
                "The description could not be saved", () -> {
            ScreenshotItem selected = list.getSelectedValue();
            if (selected == null) return;
            status.setText("Saving description…");
            // The text is read now, so typing after the click does not change what is saved.
            String saved = description.getText();
            updateDescription(selected, saved, (ok, message) -> {
                status.setText(message);
                if (ok) {
                    // The edited copy keeps the old row label but the new description, and
                    // preserve holds it until a rebuild returns the saved text.
                    ScreenshotItem edited = new ScreenshotItem(
                            selected.trade.withDescription(saved),
                            selected.linkLabel, selected.description,
                            selected.screenshot, null, selected.checker);
                    preserve.set(edited);
                    runGuarded(notify, "The list could not refresh", updateList);
                }
            });
        }));
        openTrade.addActionListener(e -> runGuarded(notify,
                "The linked trade could not open", () -> {
            ScreenshotItem selected = list.getSelectedValue();
            if (selected != null && selected.linkLabel != null) {
                // On trade rows linkLabel holds the trade id.
                host.openTrade(selected.linkLabel);
            }
        }));
        link.addActionListener(e -> runGuarded(notify,
                "Not linked: the link could not start", () -> {
            ScreenshotItem selected = list.getSelectedValue();
            if (selected != null) {
                // The card's trade is read at click time; a null trade makes linkToTrade return at
                // once.
                linkToTrade(selected, host.currentTrade());
            }
        }));
        openImage.addActionListener(e -> runGuarded(notify,
                "The image could not open", () -> {
            ScreenshotItem selected = list.getSelectedValue();
            if (selected != null && selected.trade.path != null) {
                // Deleted rows open the bin copy; live rows open the original path, with no
                // listDate and the row description in the fileDate argument.
                if (selected.deletedEntry != null) {
                    host.openImage(this.dialog, selected.description,
                            selected.deletedEntry.getBinPath());
                } else {
                    host.openScreenshot(this.dialog, null, selected.description, Paths.get(selected.trade.path));
                }
            }
        }));
        folder.addActionListener(e -> runGuarded(notify,
                "The screenshot folder could not open", this::openScreenshotFolder));

        // Footer rows stack top to bottom in the order addRow is called.
        JPanel footer = new JPanel(new java.awt.GridBagLayout());
        addRow(footer, belongsTo);
        addRow(footer, fileName);
        JPanel descriptionRow = new JPanel(new java.awt.BorderLayout(6, 0));
        descriptionRow.add(new JLabel("Description:"), java.awt.BorderLayout.WEST);
        descriptionRow.add(description, java.awt.BorderLayout.CENTER);
        descriptionRow.add(save, java.awt.BorderLayout.EAST);
        addRow(footer, descriptionRow);
        JPanel buttonRow = new JPanel(new WrapLayout(6, 4));
        buttonRow.add(openTrade);
        buttonRow.add(link);
        buttonRow.add(playbookButton);
        buttonRow.add(openImage);
        buttonRow.add(folder);
        // The bin buttons follow the fixed buttons and wrap with them.
        for (javax.swing.JButton button : buttons.buttons()) {
            buttonRow.add(button);
        }
        addRow(footer, buttonRow);
        addRow(footer, status);

        JPanel content = new JPanel(new java.awt.BorderLayout(8, 8));
        content.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 10, 10, 10));
        javax.swing.JScrollPane scroll = new javax.swing.JScrollPane(list);
        scroll.setPreferredSize(new java.awt.Dimension(560, 220));
        // Resetting the fixed cell height makes the list re-measure its rows
        // for the new width.
        scroll.getViewport().addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override public void componentResized(java.awt.event.ComponentEvent e) {
                list.setFixedCellHeight(1);
                list.setFixedCellHeight(-1);
            }
        });
        JPanel filterRow = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 6, 0));
        filterRow.add(new JLabel("Show:"));
        filterRow.add(filter);
        content.add(filterRow, java.awt.BorderLayout.NORTH);
        content.add(scroll, java.awt.BorderLayout.CENTER);
        content.add(footer, java.awt.BorderLayout.SOUTH);
        dialog.setContentPane(content);
        dialog.addWindowListener(new java.awt.event.WindowAdapter() {
            @Override public void windowClosed(java.awt.event.WindowEvent e) {
                // Only a window that is still current clears the shared fields, so an older window
                // closing late cannot wipe a newer one's.
                if (ScreenshotController.this.dialog == dialog) {
                    ScreenshotController.this.dialog = null;
                    refreshListener = null;
                    statusLabel = null;
                }
            }
        });
        // Published before the first rebuild, so status reports during it reach this window.
        this.dialog = dialog;
        refreshListener = updateList;
        // When the checker reports, the list repaints and Open image with its tip is recomputed
        // for the selection.
        fileChecker.setListener(() -> runGuarded(notify,
                "The list could not repaint", () -> {
            list.repaint();
            ScreenshotItem selected = list.getSelectedValue();
            openImage.setEnabled(selected != null && !selected.isMissing());
            HoverTips.setTipText(openImage,
                    selected != null && selected.isMissing()
                            ? IMAGE_NOT_ON_DISK : null);
        }));
        // Asks the bin to purge against the current time before the first listing; its callback
        // summarises what moved and refreshes whichever window is open.
        checkRecentlyDeleted(notify);
        updateList.run();
        dialog.pack();
        // A saved rectangle wins; without one the window is centred on its owner.
        Rectangle stored = host.getSavedBounds(dialog.getSize(), parent);
        if (stored != null) {
            dialog.setBounds(stored);
        } else {
            dialog.setLocationRelativeTo(owner);
        }
        dialog.setVisible(true);
    }

    public java.awt.Window getDialog() {
        return dialog;
    }

    private static void addRow(JPanel panel, Component component) {
        // Each component takes the next grid row, stretched to full width with 4 px below it.
        java.awt.GridBagConstraints constraints = new java.awt.GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = panel.getComponentCount();
        constraints.weightx = 1;
        constraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        constraints.anchor = java.awt.GridBagConstraints.WEST;
        constraints.insets = new java.awt.Insets(0, 0, 4, 0);
        panel.add(component, constraints);
    }

    private void checkRecentlyDeleted(
            java.util.function.Consumer<String> onStatus) {
        RecycleBin bin = host.getTradeRecovery();
        if (bin == null) {
            return;
        }
        runGuarded(onStatus, "Recently deleted could not be checked", () ->
                bin.purgeOlderThan(System.currentTimeMillis(), batch -> {
            // Nothing is reported when the batch moved nothing and returned no messages.
            if (batch.count > 0 || !batch.messages.isEmpty()) {
                onStatus.accept(RecycleBinButtons.summarize(batch,
                        "moved to the Windows Recycle Bin",
                        "still in Recently deleted"));
            }
            // refreshListener is read when the purge reports, so it refreshes whichever window is
            // open at that moment.
            if (refreshListener != null) {
                runGuarded(onStatus, "The image list could not refresh",
                        refreshListener);
            }
        }));
    }

    /** The checker that knows which image files are missing. */
    public ImageFileChecker getFileChecker() {
        return fileChecker;
    }

    @Override
    public void close() {
        // Pending save and link requests are forgotten, so later results for them are ignored; the
        // window part runs on the event thread, at once if already there.
        pendingSaves.clear();
        pendingLinks.clear();
        fileChecker.close();
        final Runnable close = () -> {
            JDialog window = dialog;
            dialog = null;
            refreshListener = null;
            statusLabel = null;
            if (window != null) {
                try {
                    window.dispose();
                } catch (Throwable ignored) {
                }
            }
        };
        if (javax.swing.SwingUtilities.isEventDispatchThread()) {
            close.run();
        } else {
            javax.swing.SwingUtilities.invokeLater(close);
        }
    }

    // ------------------------------------------------------------------
    // Formatting
    // ------------------------------------------------------------------

    static String formatTime(long epochMs) {
        // Uses the local time zone, unlike formatDate; zero or negative means unknown.
        if (epochMs <= 0) return "time unknown";
        return Instant.ofEpochMilli(epochMs).atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    /** US Eastern date of a screenshot. */
    static String formatDate(long epochMs) {
        // Zero or negative gives "date unknown"; otherwise the result is the US Eastern calendar
        // date in yyyy-MM-dd form.
        if (epochMs <= 0) return "date unknown";
        return Instant.ofEpochMilli(epochMs).atZone(ZoneId.of("America/New_York"))
                .toLocalDate().toString();
    }

    /**
     * Falls back to the whole text when the path has no file name part, and to String.valueOf when
     * parsing throws, which gives "null" for a null path.
     */
    private static String fileNameOf(String path) {
        try {
            Path file = Paths.get(path);
            return file.getFileName() == null ? path : file.getFileName().toString();
        } catch (Throwable ignored) {
            return String.valueOf(path);
        }
    }

    /**
     * A save request from queueImageTask: the name shown in status, the trade id remembered when
     * the save is linked, and where the status goes.
     */
    private static final class PendingScreenshot {
        final String name;
        final String tradeId;
        final java.util.function.Consumer<String> callback;

        PendingScreenshot(String name, String tradeId,
                java.util.function.Consumer<String> callback) {
            this.name = name;
            this.tradeId = tradeId;
            this.callback = callback;
        }
    }
}

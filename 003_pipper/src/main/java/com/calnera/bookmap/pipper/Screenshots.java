package com.calnera.bookmap.pipper;

import com.calnera.bookmap.pipper.capture.CaptureManager;
import com.calnera.bookmap.pipper.capture.CaptureRecord;
import com.calnera.bookmap.pipper.capture.ComponentChartLocator;
import com.calnera.bookmap.pipper.capture.GifRecorder;
import com.calnera.bookmap.pipper.capture.ScreenCapturer2;
import com.calnera.bookmap.pipper.capture.ScreenshotReferenceStore;
import com.calnera.bookmap.pipper.capture.SettingsCaptureHost;
import com.calnera.bookmap.pipper.examples.ExampleManager;
import com.calnera.bookmap.pipper.imageedit.ImageEditStore;
import com.calnera.bookmap.pipper.playbook.Checklists;
import com.calnera.bookmap.pipper.screenshot.CameraGroupPanel;
import com.calnera.bookmap.pipper.screenshot.RecycleBin;
import com.calnera.bookmap.pipper.screenshot.ScreenshotController;
import com.calnera.bookmap.pipper.screenshot.ScreenshotFactory;
import com.calnera.bookmap.pipper.screenshot.ScreenshotViewer;
import com.calnera.bookmap.pipper.screenshot.TradeImageRecovery;
import com.calnera.bookmap.pipper.screenshot.TradeLink;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.Transferable;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import com.calnera.bookmap.pipper.handtrade.TradeEntry;

/**
 * Chart screenshots: the capture worker over the host's chart, the camera with its menu, the
 * "Screenshots and descriptions" window, the viewer and Recently deleted. This is the camera
 * menu's host: the trades it lists come from the trade log.
 */
final class Screenshots implements ScreenshotController.ScreenshotHost {

    static final Path REFERENCES = Pipper.DATA_DIR.resolve("screenshots.jsonl");
    static final Path DELETED = Pipper.DATA_DIR.resolve("recently-deleted.jsonl");

    private final Pipper pipper;
    final ComponentChartLocator charts;
    final CaptureManager captures;
    final ScreenshotController controller;
    final RecycleBin bin;
    final ScreenshotViewer viewer;
    /** Record sets of the other areas (examples, playbook) that link images. */
    private final List<Supplier<RecycleBin.RecordHandler>> handlers = new CopyOnWriteArrayList<>();
    private final TradeImageRecovery<Map<String, String>> tradeImages = new TradeImageRecovery<>(new TradeLogImages());
    private CameraGroupPanel camera;
    /** Trades whose camera shot is on its way (on the event thread), oldest first. */
    private final List<String> cameraShots = new ArrayList<>();
    private volatile String alias;

    Screenshots(Pipper pipper) {
        this.pipper = pipper;
        charts = new ComponentChartLocator(() -> pipper.settings.captureArea);
        captures = new CaptureManager(new ScreenCapturer2(), new SettingsCaptureHost(() -> pipper.settings,
                this::sessionSaved, this::showStatus));
        controller = new ScreenshotController(this, new ScreenshotReferenceStore(REFERENCES,
                ImageEditStore::openEditSession));
        bin = new RecycleBin(DELETED, () -> Paths.get(SettingsCaptureHost.rootOf(pipper.settings)), () -> {
            List<RecycleBin.RecordHandler> all = new ArrayList<>(controller.imageSources());
            for (Supplier<RecycleBin.RecordHandler> h : handlers) all.add(h.get());
            return all;
        }, null);
        viewer = new ScreenshotViewer(ScreenshotFactory.createCallbacks(() -> captures, () -> { }, this::attachDialog,
                () -> pipper.settings, 0, r -> screen().intersects(r), r -> r.intersection(screen()).isEmpty() ? r
                        : r.intersection(screen()),
                this::removeFromTrade, (tradeId, before, after, done) -> {
                    boolean ok = saveWithTrade(tradeId, List.of(after), before);
                    done.completed(ok, ok ? "Saved" : "the trade record could not be saved");
                }));
        SwingUtilities.invokeLater(this::startBin);
        pipper.tradeLogWindow.addMenuAction("Take a screenshot", () -> takeScreenshot(this::showStatus));
        pipper.tradeLogWindow.addMenuAction("Screenshots and descriptions\u2026",
                () -> controller.openDialog(pipper.tradeLogWindow.component()));
    }

    /**
     * Recently deleted in its start order: bound to the commit and the capture worker, then the
     * start-up recovery (changes stay locked until it passes), then the list is read.
     */
    private void startBin() {
        bin.commit(new TradeLogCommit(), captures::submitImageTask);
        bin.runWith(bin.getExecutor(), problem -> {
            if (problem != null) showStatus(problem);
        });
        bin.watchRecords((items, problem) -> {
            if (problem != null) showStatus(problem);
        });
    }

    /** The screen area windows may take (none without a screen). */
    private static Rectangle screen() {
        return GraphicsEnvironment.isHeadless() ? new Rectangle()
                : GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
    }

    /** Another area's record set, asked each time Recently deleted works. */
    void addRecordHandler(Supplier<RecycleBin.RecordHandler> handler) {
        handlers.add(handler);
    }

    /** The host's chart for an instrument, where captures and the markup are drawn. */
    void chartShown(String alias, Component chart) {
        this.alias = alias;
        charts.put(alias, chart);
    }

    /** The instrument of the chart shown. */
    String alias() {
        return alias;
    }

    /** The camera group: click takes a screenshot, right-click opens the camera menu. */
    CameraGroupPanel camera() {
        if (camera == null) {
            camera = new CameraGroupPanel(() -> true, () -> 24, this::takeScreenshot,
                    note -> controller.createMenu(() -> alias, note), ScreenshotController.SCREENSHOT_HINT);
        }
        return camera;
    }

    /**
     * The launcher with its two cameras at the left: this one and, below it, the example camera;
     * the note label goes where the launcher puts added parts.
     */
    JComponent cameras(JComponent launcher, Consumer<Component> added) {
        CameraGroupPanel group = camera();
        if (pipper.examples != null && group.getSecondaryButton() == null) {
            ExampleManager examples = pipper.examples.manager;
            group.addSecondaryButton(note -> examples.takeExample(alias, group, note), examples::createMenu,
                    ExampleManager.SAVE_EXAMPLE_HINT);
        }
        return group.setContent(launcher, added);
    }

    /** Captures the chart: into the trade it links to, or as a screenshot not linked to a trade. */
    void takeScreenshot(Consumer<String> note) {
        String on = alias;
        TradeLink link = taskFor(on);
        CaptureManager.ChartResolver chart = CaptureManager.resolverFor(charts, on, false);
        if (link.isUnlinked()) {
            captures.queueResolvedCapture(on, chart, shot -> controller.saveScreenshot(link, on, shot, note));
        } else {
            controller.queueImageTask(link, note);
            cameraShots.add(link.tradeId);
            Map<String, String> trade = pipper.tradeLog.trade(link.tradeId);
            captures.queueCapture(link.tradeId, "extra", 0, Long.parseLong(trade.get("entryMs")), on,
                    !"short".equals(trade.get("side")), chart);
        }
    }

    /**
     * Imports image files, or else the clipboard's image, into a recorded trade's screenshots through
     * the capture worker, as its camera shots go; {@code done} then gets the import's message on the
     * event thread, once the trade's row holds them.
     */
    void importImages(String tradeId, List<Path> files, Transferable clipboard, Consumer<String> done) {
        Map<String, String> trade = pipper.tradeLog.trade(tradeId);
        long entry = Long.parseLong(trade.get("entryMs"));
        List<CaptureRecord> images = CaptureRecord.fromJson(trade.get("images"));
        boolean isLong = !"short".equals(trade.get("side"));
        CaptureManager.AddCallback added = (count, message) -> SwingUtilities.invokeLater(() -> done.accept(message));
        if (files != null) {
            captures.queueImportFiles(tradeId, files, images, entry, entry, trade.get("symbol"), isLong, "", added);
        } else {
            captures.queueImportClipboard(tradeId, clipboard, images, entry, entry, trade.get("symbol"), isLong, "",
                    added);
        }
    }

    /**
     * Writes a trade's screenshots into its row (a meta-update of its {@code images}): the given
     * ones are added, or put in place of {@code replaced}. False when the trade is unknown or the row
     * could not be written.
     */
    boolean saveWithTrade(String tradeId, List<CaptureRecord> shots, CaptureRecord replaced) {
        Map<String, String> trade = pipper.tradeLog.trade(tradeId);
        if (trade == null) return false;
        List<CaptureRecord> before = CaptureRecord.fromJson(trade.get("images"));
        List<CaptureRecord> images = new ArrayList<>(before == null ? List.of() : before);
        if (replaced != null) images.removeIf(r -> CaptureRecord.isSamePath(r.path, replaced.path));
        for (CaptureRecord shot : shots) {
            if (images.stream().noneMatch(r -> CaptureRecord.isSamePath(r.path, shot.path))) images.add(shot);
        }
        return pipper.tradeLog.update(tradeId, ",\"images\":" + CaptureRecord.toJson(images));
    }

    /**
     * The viewer's "remove from trade": the screenshot leaves the trade's row and its capture
     * session (so the next import does not link it again); with "Also delete Pipper's managed
     * copy" its file is then deleted from the screenshot folder.
     */
    private void removeFromTrade(String tradeId, CaptureRecord shot, boolean deleteFile,
            ScreenshotViewer.Completion done) {
        boolean ok = saveWithTrade(tradeId, List.of(), shot);
        if (ok) captures.replaceResult(tradeId, shot, null);
        if (ok && deleteFile) captures.deleteManaged(Paths.get(shot.path),
                (deleted, message) -> done.completed(true, message));
        else done.completed(ok, ok ? "Removed" : "the trade record could not be saved");
    }

    /**
     * A trade's captures (its session: the live tracker's and the camera's) go into the trade's row
     * once it is recorded; a camera shot then tells its status.
     */
    private void sessionSaved(String tradeId, List<CaptureRecord> session) {
        List<CaptureRecord> saved = new ArrayList<>();
        for (CaptureRecord shot : session) if (shot.isOk()) saved.add(shot);
        Boolean linked = saved.isEmpty() ? null : saveWithTrade(tradeId, saved, null);
        if (cameraShots.remove(tradeId)) controller.onScreenshotSaved(session.get(session.size() - 1), linked);
    }

    void close() {
        bin.reloadRecords();
        controller.close();
        if (camera != null) camera.close();
        viewer.releaseResources();
        captures.stop();
    }

    /** A status line beside the camera. */
    @Override public void showStatus(String message) {
        if (camera != null) camera.getSelector().showNote(message);
    }

    // ===================== ScreenshotHost =====================

    @Override public boolean isAvailable() {
        return alias != null;
    }

    /** Links to the newest recorded trade when it is today's trade on this instrument. */
    @Override public TradeLink taskFor(String label) {
        String today = LocalDate.now(TradeEntry.MARKET_ZONE).toString();
        Map<String, String> latest = null;
        int todays = 0;
        for (Map<String, String> row : pipper.tradeLog.trades()) {
            latest = row;
            if (today.equals(dayOf(row))) todays++;
        }
        return TradeLink.resolve(label, null, today, todays, latest == null ? null
                : new TradeLink.TradeRecord(latest.get("id"), latest.get("symbol"), latest.get("account"),
                        dayOf(latest), latest.get("symbol"), "Trade " + latest.get("id")));
    }

    private static String dayOf(Map<String, String> row) {
        try {
            return Instant.ofEpochMilli(Long.parseLong(row.get("entryMs"))).atZone(TradeEntry.MARKET_ZONE)
                    .toLocalDate().toString();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The trade shown on the chart, which "Link to the trade shown" links to. */
    @Override public ScreenshotController.TradeEntry currentTrade() {
        String id = pipper.markup == null ? null : pipper.markup.shownTrade();
        Map<String, String> trade = id == null ? null : pipper.tradeLog.trade(id);
        if (trade == null) return null;
        List<CaptureRecord> images = CaptureRecord.fromJson(trade.get("images"));
        return new ScreenshotController.TradeEntry(id, "Trade " + id, images == null ? List.of() : images);
    }

    /** The recorded trades with the screenshots in their rows' {@code images} field. */
    @Override public List<ScreenshotController.TradeEntry> listTrades() {
        List<ScreenshotController.TradeEntry> trades = new ArrayList<>();
        for (Map<String, String> row : pipper.tradeLog.trades()) {
            String id = row.get("id");
            List<CaptureRecord> images = CaptureRecord.fromJson(row.get("images"));
            if (id != null && images != null) {
                trades.add(new ScreenshotController.TradeEntry(id, "Trade " + id, images));
            }
        }
        return trades;
    }

    /** Opens a recorded trade's screenshots in the viewer. */
    void showTradeScreenshots(Component owner, String tradeId) {
        for (ScreenshotController.TradeEntry trade : listTrades()) {
            if (trade.tradeId.equals(tradeId)) {
                viewer.showTradesKeyed(SwingUtilities.getWindowAncestor(owner), tradeId, trade.tradeLabel,
                        trade.records);
            }
        }
    }

    @Override public void openTrade(String tradeId) {
        pipper.showTradeOnChart(tradeId);
    }

    @Override public String getFolderPath() {
        return SettingsCaptureHost.rootOf(pipper.settings);
    }

    /** A folder opens itself (made first when missing), a file itself or, with selectIfFile, its folder. */
    @Override public void revealPath(Path path, boolean selectIfFile) {
        boolean file = Files.isRegularFile(path);
        captures.openPath(file && selectIfFile ? path.getParent() : path, selectIfFile && !file);
    }

    /** Opens a screenshot in the viewer. */
    @Override public void openScreenshot(Component owner, String listDate, String fileDate, Path image) {
        viewer.showImageFile(SwingUtilities.getWindowAncestor(owner), listDate, image.getFileName().toString(), image);
    }

    /** Opens an image from Recently deleted in the viewer. */
    @Override public void openImage(Component owner, String listDate, Path image) {
        viewer.showDeletedImage(SwingUtilities.getWindowAncestor(owner), listDate, image);
    }

    /** A trade's screenshot with a new description (the label is the trade's id). */
    @Override public void saveImage(String linkLabel, CaptureRecord previous, CaptureRecord updated,
            BiConsumer<Boolean, String> onDone) {
        boolean ok = saveWithTrade(linkLabel, List.of(updated), previous);
        onDone.accept(ok, ok ? null : "the trade record could not be saved");
    }

    @Override public void linkImage(String tradeId, CaptureRecord shot, BiConsumer<Boolean, String> onDone) {
        boolean ok = saveWithTrade(tradeId, List.of(shot), null);
        onDone.accept(ok, ok ? null : "the trade record could not be saved");
        if (ok) controller.onLinkFinished("trade:" + tradeId, shot, Boolean.TRUE);
    }

    @Override public void attachDialog(JDialog dialog) {
        Window owner = dialog.getOwner();
        if (owner != null) dialog.setLocationRelativeTo(owner);
    }

    /** Save to Playbook: the screenshot opens on the example save card, where it is filed under a setup. */
    @Override public void previewTrade(CaptureRecord trade, String instrument, Component owner,
            Predicate<String> onSaved) {
        if (pipper.examples != null) pipper.examples.manager.startExample(trade, instrument, owner, onSaved);
    }

    /** The Playbook's setup images, by normalised path. */
    @Override public Map<String, String> getPlaybookLinks() {
        Map<String, String> links = new HashMap<>();
        if (pipper.playbookArea == null) return links;
        Checklists book = pipper.playbook.playbook();
        for (String setup : pipper.playbookArea.getSetups()) {
            Checklists.Checklist page = book.findBySetup(setup);
            if (page != null && page.image != null) links.put(ScreenshotController.normalizePath(page.image), setup);
        }
        return links;
    }

    @Override public RecycleBin getTradeRecovery() {
        return bin;
    }

    /** The trade rows' side of deleting an image: none, as long as no trade holds it (rows are not rewritten). */
    @Override public RecycleBin.PendingChange recoverImage(Path path) throws IOException {
        for (ScreenshotController.TradeEntry trade : listTrades()) {
            for (CaptureRecord shot : trade.records) {
                if (CaptureRecord.isSamePath(shot.path, path.toString())) {
                    throw new IOException(trade.tradeLabel + " holds this image; a trade's screenshots are not changed here");
                }
            }
        }
        return tradeImages.restoreRecovery(List.of());
    }

    @Override public RecycleBin.PendingChange recoverOldImage(Path path, List<String> keys) throws IOException {
        return tradeImages.recoverOldReferences(path, keys);
    }

    @Override public RecycleBin.PendingChange recoverTradeImages(List<String> keys) throws IOException {
        return tradeImages.restoreRecovery(keys);
    }

    @Override public RecycleBin.PendingChange relocateImages(Map<Path, Path> mapping) throws IOException {
        return tradeImages.planRelocation(mapping);
    }

    @Override public RecycleBin.PendingChange relocateAndRecover(Map<Path, Path> mapping, List<String> restoreKeys,
            String expectedTitle, String expectedDescription) throws IOException {
        return tradeImages.verifyRecovery(mapping, restoreKeys, expectedTitle, expectedDescription);
    }

    @Override public void reportFailure(CaptureManager.ImageTask task) {
        captures.submitImageTask(task);
    }

    /** Records a Replay GIF of the chart; the capture worker refuses it outside Replay. */
    @Override public void startGif(String label, GifRecorder.CaptureSettings settings, Consumer<String> status) {
        captures.startGifRecording(new ReplayClip(label, status), settings);
    }

    @Override public boolean isRecording() {
        return captures.isGifRecording();
    }

    @Override public Component overlayFor(String label) {
        return charts.componentFor(label);
    }

    @Override public boolean stopRecording(boolean cancel) {
        return captures.stopGifRecording(cancel);
    }

    /**
     * The trade log's side of an image change. The trade log keeps no screenshot links of its own
     * yet, so every change is accepted and published at once; the viewer follows moved images.
     */
    private final class TradeLogCommit implements RecycleBin.Commit {
        @Override public long getStamp() {
            return 0L;
        }

        @Override public boolean accepts(long postingTicket) {
            return postingTicket == 0L;
        }

        @Override public boolean publishApply(long postingTicket, List<RecycleBin.PendingChange> changes,
                boolean deleteFiles) {
            return true;
        }

        @Override public void publishCapture(List<RecycleBin.PendingChange> prepared, boolean sourceFile) {
        }

        @Override public void onCommitted(List<RecycleBin.PendingChange> states, Map<Path, Path> relocations,
                boolean undo) {
            if (!relocations.isEmpty()) SwingUtilities.invokeLater(() -> viewer.applyPathChanges(relocations, undo));
        }
    }

    /**
     * The trade rows as the image recovery reads them: a row's screenshots are its
     * {@code images} field. Rows are appended only, so a reference is never rewritten.
     */
    private final class TradeLogImages implements TradeImageRecovery.TradeStore<Map<String, String>> {
        @Override public Object lock() {
            return pipper.tradeLog.lock();
        }

        @Override public List<Map<String, String>> loadAll() {
            return pipper.tradeLog.trades();
        }

        @Override public String idOf(Map<String, String> trade) {
            return trade.get("id");
        }

        @Override public String modeOf(Map<String, String> trade) {
            return trade.get("mode");
        }

        @Override public String beforeRef(Map<String, String> trade) {
            return trade.get("images");
        }

        @Override public String renderRef(Map<String, String> trade, String encoded) {
            return encoded;
        }

        @Override public Map<String, String> withRef(Map<String, String> trade, String ref) throws IOException {
            throw new IOException("The trade log cannot change a trade's screenshots");
        }

        @Override public boolean isValid(Map<String, String> trade) {
            return trade.get("id") != null;
        }

        @Override public String snapshot(Map<String, String> trade) {
            return String.valueOf(trade);
        }
    }

    /** The chart a Replay GIF records, and where the clip goes when it ends. */
    private final class ReplayClip implements GifRecorder.ReplaySource {
        private final String on;
        private final Consumer<String> status;

        ReplayClip(String on, Consumer<String> status) {
            this.on = on;
            this.status = status;
        }

        @Override public CaptureManager.ChartResolution currentChart() {
            return CaptureManager.resolverFor(charts, on, false).resolve();
        }

        @Override public boolean isChartAvailable() {
            Component chart = charts.componentFor(on);
            return chart != null && chart.isShowing();
        }

        @Override public String getFolder() {
            return getFolderPath();
        }

        @Override public String getSymbol() {
            return on;
        }

        /** The host sends no replay clock here, so it is unknown (0). */
        @Override public long getReplayTime() {
            return 0L;
        }

        @Override public long getBaseMemory() {
            Runtime r = Runtime.getRuntime();
            return r.totalMemory() - r.freeMemory();
        }

        @Override public void publish(GifRecorder.ClipResult result) {
            controller.recordReplayClip(result, on, status);
        }
    }
}

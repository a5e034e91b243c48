package com.calnera.bookmap.pipper;

import com.calnera.bookmap.pipper.capture.CaptureManager;
import com.calnera.bookmap.pipper.capture.CaptureRecord;
import com.calnera.bookmap.pipper.capture.ComponentChartLocator;
import com.calnera.bookmap.pipper.capture.GifRecorder;
import com.calnera.bookmap.pipper.capture.ScreenCapturer2;
import com.calnera.bookmap.pipper.capture.ScreenshotReferenceStore;
import com.calnera.bookmap.pipper.capture.SettingsCaptureHost;
import com.calnera.bookmap.pipper.imageedit.ImageEditStore;
import com.calnera.bookmap.pipper.screenshot.CameraGroupPanel;
import com.calnera.bookmap.pipper.screenshot.RecycleBin;
import com.calnera.bookmap.pipper.screenshot.ScreenshotController;
import com.calnera.bookmap.pipper.screenshot.ScreenshotFactory;
import com.calnera.bookmap.pipper.screenshot.ScreenshotViewer;
import com.calnera.bookmap.pipper.screenshot.TradeImageRecovery;
import com.calnera.bookmap.pipper.screenshot.TradeLink;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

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
    private final List<Supplier<RecycleBin.RecordHandler>> handlers = new ArrayList<>();
    private final TradeImageRecovery<Map<String, String>> tradeImages = new TradeImageRecovery<>(new TradeLogImages());
    private CameraGroupPanel camera;
    private volatile String alias;

    Screenshots(Pipper pipper) {
        this.pipper = pipper;
        charts = new ComponentChartLocator(() -> pipper.settings.captureArea);
        captures = new CaptureManager(new ScreenCapturer2(), new SettingsCaptureHost(() -> pipper.settings,
                (key, list) -> { }, this::showStatus));
        controller = new ScreenshotController(this, new ScreenshotReferenceStore(REFERENCES,
                ImageEditStore::openEditSession));
        bin = new RecycleBin(DELETED, () -> Paths.get(SettingsCaptureHost.rootOf(pipper.settings)), () -> {
            List<RecycleBin.RecordHandler> all = new ArrayList<>(controller.imageSources());
            for (Supplier<RecycleBin.RecordHandler> h : handlers) all.add(h.get());
            return all;
        }, null);
        viewer = new ScreenshotViewer(ScreenshotFactory.createCallbacks(() -> captures, () -> { }, this::attachDialog,
                () -> pipper.settings, -1, r -> !GraphicsEnvironment.isHeadless(), r -> r,
                (before, after, remove, done) -> done.completed(false, "Screenshots of a trade are kept by the trade log"),
                (before, oldShot, newShot, done) -> done.completed(false, "Screenshots of a trade are kept by the trade log")));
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

    /** Captures the chart: into the trade it links to, or as a screenshot not linked to a trade. */
    void takeScreenshot(Consumer<String> note) {
        String on = alias;
        TradeLink link = taskFor(on);
        CaptureManager.ChartResolver chart = CaptureManager.resolverFor(charts, on, false);
        if (link.isUnlinked()) {
            captures.queueResolvedCapture(on, chart, shot -> controller.saveScreenshot(link, on, shot, note));
        } else {
            controller.queueImageTask(link, note);
            captures.queueResolvedCapture(on, chart, shot -> controller.onScreenshotSaved(shot, Boolean.FALSE));
        }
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

    @Override public ScreenshotController.TradeEntry currentTrade() {
        return null;
    }

    @Override public List<ScreenshotController.TradeEntry> listTrades() {
        return List.of();
    }

    @Override public void openTrade(String tradeId) {
        pipper.showTradeOnChart(tradeId);
    }

    @Override public String getFolderPath() {
        return SettingsCaptureHost.rootOf(pipper.settings);
    }

    @Override public void revealPath(Path path, boolean selectIfFile) {
        if (Desktop.isDesktopSupported()) {
            try {
                Desktop.getDesktop().open((selectIfFile ? path.getParent() : path).toFile());
            } catch (Exception e) {
                showStatus("Could not open " + path);
            }
        }
    }

    /** Opens a screenshot in the viewer. */
    @Override public void saveGif(Component owner, String listDate, String fileDate, Path gif) {
        viewer.showImageFile(SwingUtilities.getWindowAncestor(owner), listDate, gif.getFileName().toString(), gif);
    }

    /** Opens an image from Recently deleted in the viewer. */
    @Override public void openImage(Component owner, String listDate, Path image) {
        viewer.showDeletedImage(SwingUtilities.getWindowAncestor(owner), listDate, image);
    }

    @Override public void saveImage(String linkLabel, CaptureRecord previous, CaptureRecord updated,
            BiConsumer<Boolean, String> onDone) {
        onDone.accept(false, "Screenshots of a trade are kept by the trade log");
    }

    @Override public void linkImage(String tradeId, CaptureRecord shot, BiConsumer<Boolean, String> onDone) {
        onDone.accept(false, "Screenshots of a trade are kept by the trade log");
    }

    @Override public void attachDialog(JDialog dialog) {
        Window owner = dialog.getOwner();
        if (owner != null) dialog.setLocationRelativeTo(owner);
    }

    @Override public RecycleBin getTradeRecovery() {
        return bin;
    }

    /** No trade row links the image: the trade log keeps no screenshot references yet. */
    @Override public RecycleBin.PendingChange recoverImage(Path path) throws IOException {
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
     * {@code screenshots} field. Rows are appended only, so a reference is never rewritten.
     */
    private final class TradeLogImages implements TradeImageRecovery.TradeStore<Map<String, String>> {
        @Override public Object lock() {
            return pipper.tradeLog.lock();
        }

        @Override public List<Map<String, String>> loadAll() {
            return pipper.tradeLog.rows();
        }

        @Override public String idOf(Map<String, String> trade) {
            return trade.get("id");
        }

        @Override public String modeOf(Map<String, String> trade) {
            return trade.get("mode");
        }

        @Override public String beforeRef(Map<String, String> trade) {
            return trade.get("screenshots");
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

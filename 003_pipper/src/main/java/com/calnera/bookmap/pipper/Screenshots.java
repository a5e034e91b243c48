package com.calnera.bookmap.pipper;

import com.calnera.bookmap.pipper.capture.CaptureManager;
import com.calnera.bookmap.pipper.capture.CaptureRecord;
import com.calnera.bookmap.pipper.capture.ComponentChartLocator;
import com.calnera.bookmap.pipper.capture.ScreenCapturer2;
import com.calnera.bookmap.pipper.capture.ScreenshotReferenceStore;
import com.calnera.bookmap.pipper.capture.SettingsCaptureHost;
import com.calnera.bookmap.pipper.imageedit.ImageEditStore;
import com.calnera.bookmap.pipper.screenshot.CameraGroupPanel;
import com.calnera.bookmap.pipper.screenshot.RecycleBin;
import com.calnera.bookmap.pipper.screenshot.ScreenshotController;
import com.calnera.bookmap.pipper.screenshot.ScreenshotFactory;
import com.calnera.bookmap.pipper.screenshot.ScreenshotViewer;
import com.calnera.bookmap.pipper.screenshot.TradeLink;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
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
        pipper.tradeLogWindow.addMenuAction("Take a screenshot", () -> takeScreenshot(this::showStatus));
        pipper.tradeLogWindow.addMenuAction("Screenshots and descriptions\u2026",
                () -> controller.openDialog(pipper.tradeLogWindow.component()));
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

    @Override public void reportFailure(CaptureManager.ImageTask task) {
        captures.submitImageTask(task);
    }
}

/*
 * Connects an ExampleManager to the rest of Pipper, backed by example and category stores kept
 * under the data directory. Construction registers the manager's examples source as a screenshot
 * record handler and adds a Trade Log menu action that opens the manager's HUD over that window.
 * The host callbacks mostly forward to the screenshots area: image tasks go to its capture worker,
 * chart captures are queued with a resolver for the named chart, and revealing, opening, dialog
 * placement and the recycle bin all come from it. close shuts the manager down.
 */
package com.calnera.bookmap.pipper;

import com.calnera.bookmap.pipper.capture.CaptureManager;
import com.calnera.bookmap.pipper.capture.CaptureRecord;
import com.calnera.bookmap.pipper.capture.ScreenshotFileNames;
import com.calnera.bookmap.pipper.capture.SettingsCaptureHost;
import com.calnera.bookmap.pipper.examples.CategoryStore;
import com.calnera.bookmap.pipper.examples.ExampleManager;
import com.calnera.bookmap.pipper.examples.ExampleStore;
import com.calnera.bookmap.pipper.screenshot.RecycleBin;

import java.awt.Component;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JDialog;

/**
 * Chart examples: the example camera captures the host's chart into the Examples folder through
 * the screenshots' capture worker, the save card files it with categories, and the Examples
 * browser lists them.
 */
final class Examples implements ExampleManager.ExampleHost {

    static final Path EXAMPLES = Pipper.DATA_DIR.resolve("examples.jsonl");
    static final Path CATEGORIES = Pipper.DATA_DIR.resolve("example-categories.jsonl");

    private final Pipper pipper;
    final ExampleManager manager;

    Examples(Pipper pipper) {
        this.pipper = pipper;
        // The manager must be assigned before the next line, because the method reference there
        // captures the manager's current value.
        manager = new ExampleManager(this, new ExampleStore(EXAMPLES), new CategoryStore(CATEGORIES));
        pipper.screenshots.addRecordHandler(manager::createExamplesSource);
        pipper.tradeLogWindow.addMenuAction(manager.getMenuLabel(),
                () -> manager.showHud(pipper.tradeLogWindow.component()));
    }

    void close() {
        manager.close();
    }

    @Override public void runWorker(CaptureManager.ImageTask task) {
        pipper.screenshots.captures.submitImageTask(task);
    }

    @Override public boolean isScreenshotsEnabled() {
        return pipper.settings.captureShots;
    }

    @Override public void captureChart(String chartName, Consumer<CaptureRecord> done) {
        // done::accept adapts the caller's Consumer to the callback type the capture queue takes.
        pipper.screenshots.captures.queueExamplesCapture(chartName,
                CaptureManager.resolverFor(pipper.screenshots.charts, chartName, false), done::accept);
    }

    @Override public String buildExampleName(String chartName) {
        // The example name is the chart name, unchanged.
        return chartName;
    }

    /** Examples are linked to setups. */
    @Override public List<String> getLinkedTradeIds() {
        // With no playbook the list is empty; otherwise the setups come from the playbook area.
        return pipper.playbook == null ? List.of() : pipper.playbookArea.getSetups();
    }

    @Override public Path getExamplesFolder() {
        // Rebuilt on each call from the settings' capture root, so a changed root takes effect
        // without recreating anything.
        return Paths.get(SettingsCaptureHost.rootOf(pipper.settings), ScreenshotFileNames.EXAMPLES_FOLDER);
    }

    @Override public void revealPath(Path file, boolean select) {
        pipper.screenshots.revealPath(file, select);
    }

    @Override public void openExampleFile(Component owner, String exampleId, String exampleName, Path file) {
        // The example id is not used here; the example name is passed as the title and null fills
        // the third argument.
        pipper.screenshots.openScreenshot(owner, exampleName, null, file);
    }

    @Override public void placeDialog(JDialog dialog) {
        pipper.screenshots.attachDialog(dialog);
    }

    @Override public RecycleBin getTradeLog() {
        // The recycle bin handed out is the screenshots area's own bin.
        return pipper.screenshots.bin;
    }
}

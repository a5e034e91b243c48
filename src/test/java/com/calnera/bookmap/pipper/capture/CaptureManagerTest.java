/*
 * Drives CaptureManager against a temporary capture folder. The screen grab is replaced by a drawn
 * image, and saved sessions are routed into a blocking queue that each test polls. start() builds
 * the manager from settings that point at the temp folder. The tests cover a trade entry capture,
 * a chart that is not visible, importing an outside file, a capture not linked to a trade, and the
 * settle delay per capture kind. The manager is stopped after each test that started one.
 */
package com.calnera.bookmap.pipper.capture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.bookmap.pipper.Pipper;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CaptureManagerTest {

    /**
     * JUnit creates a fresh temporary folder for each test; start() uses it as the capture folder.
     */
    @TempDir
    Path dir;

    /**
     * Each list the host passes to its session callback is queued here, so tests can block until a
     * session is saved.
     */
    private final BlockingQueue<List<CaptureRecord>> sessions = new LinkedBlockingQueue<>();
    private CaptureManager manager;

    /**
     * A 120 by 80 image with filled shapes and a line, used both as the grabbed chart and as the
     * file to import.
     */
    private static BufferedImage chart() {
        BufferedImage image = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.DARK_GRAY);
        g.fillRect(0, 0, 120, 80);
        g.setColor(Color.GREEN);
        g.drawLine(0, 70, 119, 10);
        g.setColor(Color.RED);
        g.fillRect(30, 20, 20, 30);
        g.dispose();
        return image;
    }

    private CaptureManager start() {
        Pipper.PipperSettings settings = new Pipper.PipperSettings();
        settings.captureFolder = dir.toString();
        // The grab function ignores the bounds and config it is given and always returns the drawn
        // chart, so nothing is read from the screen.
        manager = new CaptureManager((bounds, config) -> chart(),
                new SettingsCaptureHost(() -> settings,
                        (key, list) -> sessions.add(list), message -> { }));
        return manager;
    }

    /**
     * stop() runs after every test; the null check covers tests such as settleDelayFollowsTheKind
     * that never call start().
     */
    @AfterEach
    void stop() {
        if (manager != null) manager.stop();
    }

    @Test
    void entryFillSavesAChartScreenshotIntoTheTradeFolder() throws Exception {
        // The resolver reports a 120 by 80 rectangle matching the drawn image.
        start().queueCapture("ES-1", "entry", 0L, System.currentTimeMillis(), "ES", true,
                () -> CaptureManager.ChartResolution.of(new Rectangle(0, 0, 120, 80), null));
        // Waits up to ten seconds for the session list; the newest record is taken from its end.
        List<CaptureRecord> list = sessions.poll(10, TimeUnit.SECONDS);
        CaptureRecord saved = list.get(list.size() - 1);
        assertTrue(saved.isOk(), saved.reason);
        // The saved file must lie inside the capture folder set in settings.
        assertTrue(Path.of(saved.path).startsWith(dir));
        assertTrue(Files.isRegularFile(Path.of(saved.path)));
    }

    @Test
    void hiddenChartIsStoredAsAMissedCapture() throws Exception {
        // The JPanel is never shown on screen, which is the case this test expects to be recorded
        // as a miss.
        ComponentChartLocator charts = new ComponentChartLocator(() -> "chart");
        charts.put("ES", new JPanel());
        start().queueCapture("ES-2", "entry", 0L, System.currentTimeMillis(), "ES", true,
                CaptureManager.resolverFor(charts, "ES", true));
        List<CaptureRecord> list = sessions.poll(10, TimeUnit.SECONDS);
        CaptureRecord missed = list.get(list.size() - 1);
        assertFalse(missed.isOk());
        // A missed capture is still stored, with a reason that starts with "chart not visible".
        assertTrue(missed.reason.startsWith("chart not visible"), missed.reason);
    }

    @Test
    void importedFileIsCopiedIntoTheManagedFolder() throws Exception {
        // The outside file is written into the temp folder itself, not a trade folder, so the copy
        // can be told apart from it.
        Path source = dir.resolve("outside.png");
        ImageIO.write(chart(), "png", source.toFile());
        BlockingQueue<Integer> done = new LinkedBlockingQueue<>();
        start().queueImportFiles("ES-3", List.of(source), List.of(), 0L,
                System.currentTimeMillis(), "ES", true, "chart",
                (count, message) -> done.add(count));
        // The completion callback reports the number of files imported, which must be 1.
        assertEquals(1, done.poll(10, TimeUnit.SECONDS));
        List<CaptureRecord> session = manager.resultsFor("ES-3");
        assertTrue(Files.isRegularFile(Path.of(session.get(0).path)));
        // The stored record points to a copy, not to the source file.
        assertFalse(Path.of(session.get(0).path).equals(source));
    }

    @Test
    void unlinkedCaptureLandsOutsideAnyTrade() throws Exception {
        BlockingQueue<CaptureRecord> done = new LinkedBlockingQueue<>();
        // queueResolvedCapture takes no trade key and hands the saved record straight to its
        // callback.
        start().queueResolvedCapture("ES",
                () -> CaptureManager.ChartResolution.of(new Rectangle(0, 0, 120, 80), null),
                done::add);
        CaptureRecord saved = done.poll(10, TimeUnit.SECONDS);
        assertTrue(saved.isOk(), saved.reason);
        assertTrue(Files.isRegularFile(Path.of(saved.path)));
    }

    @Test
    void settleDelayFollowsTheKind() {
        // Entry with 3 gives 3000; exit with 0 still gives 1000; annotation gives 0 whatever the
        // second argument.
        assertEquals(3000L, CaptureManager.delayFor("entry", 3));
        assertEquals(1000L, CaptureManager.delayFor("exit", 0));
        assertEquals(0L, CaptureManager.delayFor("annotation", 5));
    }
}

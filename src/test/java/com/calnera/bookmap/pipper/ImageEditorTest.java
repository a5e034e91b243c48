package com.calnera.bookmap.pipper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.calnera.bookmap.pipper.capture.CaptureRecord;
import com.calnera.bookmap.pipper.capture.SettingsCaptureHost;
import com.calnera.bookmap.pipper.imageedit.AnnotatedImage;
import com.calnera.bookmap.pipper.imageedit.ImageEditStore;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import velox.standin.StandInHost;

/** The image editor, opened with Edit image in the viewer of a trade's screenshots, through Pipper. */
class ImageEditorTest {
    /** The trade rows this test added. */
    private final List<String> rows = new java.util.ArrayList<>();

    @AfterEach
    void close() throws Exception {
        // Windows are disposed on the event thread so they do not outlive the test, and the rows
        // recorded in `rows` are removed from the trade log.
        SwingUtilities.invokeAndWait(() -> { for (Window w : Window.getWindows()) w.dispose(); });
        TestRows.remove(rows);
    }

    /**
     * Runs the lookup on the event thread every 100 ms for up to 15 s and returns the first
     * non-null answer, or null once time runs out. An exception from the lookup is wrapped and
     * escapes from `invokeAndWait`, so it ends the wait with an error rather than a retry.
     */
    private static <T> T waitFor(Callable<T> found) throws Exception {
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            AtomicReference<T> got = new AtomicReference<>();
            SwingUtilities.invokeAndWait(() -> {
                try {
                    got.set(found.call());
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            if (got.get() != null) return got.get();
            Thread.sleep(100);
        }
        return null;
    }

    /**
     * Searches only showing windows, in the order `Window.getWindows` gives them, and returns the
     * first match.
     */
    private static Component find(String nameOrText) {
        for (Window w : Window.getWindows()) {
            if (!w.isShowing()) continue;
            Component c = find(w, nameOrText);
            if (c != null) return c;
        }
        return null;
    }

    /**
     * Depth-first search that skips hidden components together with their children. A component
     * matches by its name, or, for a button, by its text, but only while the button is enabled, so
     * a disabled "Save changes" counts as absent.
     */
    private static Component find(Container root, String nameOrText) {
        for (Component c : root.getComponents()) {
            if (!c.isShowing()) continue;
            if (nameOrText.equals(c.getName())
                    || c instanceof AbstractButton b && nameOrText.equals(b.getText()) && b.isEnabled()) return c;
            if (c instanceof Container k) {
                Component inner = find(k, nameOrText);
                if (inner != null) return inner;
            }
        }
        return null;
    }

    @Test
    void boxDrawnOnATradesScreenshotIsSaved() throws Exception {
        AtomicReference<StandInHost> ref = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                ref.set(new StandInHost(Pipper.class.getName(), "ESZ6.CME", 0.25, 50));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        Pipper pipper = (Pipper) ref.get().addon;
        pipper.settings.captureFolder = "";
        // The test images go in their own subfolder under the capture root worked out from the
        // settings.
        Path folder = Files.createDirectories(Path.of(SettingsCaptureHost.rootOf(pipper.settings), "edit-test"));
        Path png = folder.resolve("shot-" + System.nanoTime() + ".png");
        // A fresh `TYPE_INT_RGB` image is all black, which is what lets `showsColour` later detect
        // the drawn box by any coloured pixel.
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "png", png.toFile());

        // A recorded trade holding the screenshot; its review opens them in the viewer.
        String id = "shot-" + System.nanoTime();
        rows.add(id);
        // The entry time falls on the same market-zone day as the key passed to `append` and
        // `pickDay`, so the review finds the row under that day.
        long entry = java.time.ZonedDateTime.of(2026, 1, 9, 10, 0, 0, 0, TradeLogStore.MARKET_ZONE).toInstant().toEpochMilli();
        pipper.tradeLog.append("2026-01-09", "{\"record\":\"trade\",\"id\":\"" + id + "\",\"entryMs\":" + entry + ",\"images\":"
                + CaptureRecord.toJson(List.of(CaptureRecord.ofSavedChart("entry", png.toString(), 1_000L))) + "}");
        SwingUtilities.invokeAndWait(() -> {
            pipper.openTradeLog(TradeLogWindow.REVIEW);
            pipper.review.pickDay("2026-01-09");
            pipper.review.select(id);
            pipper.review.viewShots.doClick();
        });
        // The viewer window is captured before editing so it can be checked for the repainted
        // image at the end.
        AbstractButton edit = (AbstractButton) waitFor(() -> find("Edit image"));
        Window viewer = SwingUtilities.getWindowAncestor(edit);
        SwingUtilities.invokeAndWait(edit::doClick);
        AbstractButton box = (AbstractButton) waitFor(() -> find("Box"));
        SwingUtilities.invokeAndWait(box::doClick);
        Component canvas = waitFor(() -> find("pipper.image.editor.canvas"));
        SwingUtilities.invokeAndWait(() -> {
            // Press at (40,40), drag and release at (90,80): a 50 by 40 box in canvas coordinates.
            canvas.dispatchEvent(mouse(canvas, MouseEvent.MOUSE_PRESSED, 40, 40));
            canvas.dispatchEvent(mouse(canvas, MouseEvent.MOUSE_DRAGGED, 90, 80));
            canvas.dispatchEvent(mouse(canvas, MouseEvent.MOUSE_RELEASED, 90, 80));
        });
        AbstractButton save = (AbstractButton) waitFor(() -> find("Save changes"));
        SwingUtilities.invokeAndWait(save::doClick);
        // Saved: nothing left to save, so Back to image closes the editor and frees the image.
        waitFor(() -> find("Save changes") == null && find("Undo") != null ? Boolean.TRUE : null);
        AbstractButton back = (AbstractButton) waitFor(() -> find("Back to image"));
        SwingUtilities.invokeAndWait(back::doClick);

        AnnotatedImage saved = null;
        // Polls for up to 15 s. Opening an edit session fails while the editor still holds the
        // image, and such a failure simply means "try again".
        for (long end = System.currentTimeMillis() + 15_000; saved == null && System.currentTimeMillis() < end; ) {
            try (ImageEditStore.EditSession session = ImageEditStore.openEditSession(png)) {
                AnnotatedImage doc = ImageEditStore.describeSavedState(session, "check").document;
                if (!doc.annotations.isEmpty()) saved = doc;
            } catch (Exception busy) {
                // the editor still holds the image
            }
            Thread.sleep(100);
        }
        assertNotNull(saved, "the box was saved");
        assertEquals(AnnotatedImage.AnnotationType.BOX, saved.annotations.get(0).type);
        assertNotNull(waitFor(() -> showsColour(viewer) ? Boolean.TRUE : null), "the viewer shows the saved edit");
    }

    /** Whether the viewer's image, painted, holds a coloured pixel (the box drawn on the black shot). */
    private static boolean showsColour(Container root) {
        for (Component c : root.getComponents()) {
            // Panels are matched by simple class name. Zero-sized panels are skipped because a
            // `BufferedImage` needs a positive width and height.
            if (c.getClass().getSimpleName().equals("ImagePanel") && c.getWidth() > 0 && c.getHeight() > 0) {
                BufferedImage shown = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
                c.paint(shown.createGraphics());
                for (int x = 0; x < shown.getWidth(); x++) {
                    for (int y = 0; y < shown.getHeight(); y++) {
                        java.awt.Color p = new java.awt.Color(shown.getRGB(x, y));
                        // A pixel counts as coloured when its green and blue differ by more than
                        // 30. Black, white and greys have equal channels and give 0, so only the
                        // drawn box can pass.
                        if (Math.abs(p.getGreen() - p.getBlue()) > 30) return true;
                    }
                }
            }
            if (c instanceof Container k && showsColour(k)) return true;
        }
        return false;
    }

    private static MouseEvent mouse(Component c, int id, int x, int y) {
        // A left-button event with the button-down modifier and a click count of 1, stamped with
        // the current time.
        return new MouseEvent(c, id, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false,
                MouseEvent.BUTTON1);
    }
}

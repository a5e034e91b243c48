/*
 * Tests of chart screenshots. They cover a camera shot being listed, deleted to Recently deleted
 * and restored, trade linking, the trade viewer's remove and edit, images added and pasted in
 * Review, and the replay GIF prompt. Each test starts a visible host and may append a trade row
 * with a unique id; it then clicks buttons found by name or text and polls files, the trade log or
 * dialog contents, since much of the work runs off the event thread. Buttons that open modal
 * dialogs are clicked with invokeLater, so the test thread can find and answer the dialog. close
 * resets the capture settings, drops the test clipboard and removes every row the test added.
 */
package com.calnera.bookmap.pipper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.bookmap.pipper.handtrade.TradeEntry;
import com.calnera.bookmap.pipper.screenshot.RecycleBin;
import com.calnera.bookmap.pipper.screenshot.ScreenshotController;

import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import velox.standin.StandInHost;

/** Chart screenshots through Pipper in the stand-in host. */
class ScreenshotsTest {
    private StandInHost host;

    /** The day file this test added a trade row to, and the row's id. */
    private Path dayFile;
    private String rowId;
    /** Other trade rows this test added. */
    private final List<String> rows = new java.util.ArrayList<>();

    @AfterEach
    void close() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Resets capture area and folder before the windows close.
            if (host != null) ((Pipper) host.addon).settings.captureArea = new Pipper.PipperSettings().captureArea;
            if (host != null) ((Pipper) host.addon).settings.captureFolder = "";
            for (Window w : Window.getWindows()) w.dispose();
        });
        // Drops the clipboard a test put in place through ClipboardHolder.
        com.calnera.bookmap.pipper.ui.ClipboardHolder.setClipboard(null);
        // The camera test's row is removed by rewriting its day file without the lines that
        // contain the quoted id; all other rows go through TestRows.
        if (dayFile != null && Files.exists(dayFile)) {
            List<String> kept = new java.util.ArrayList<>(Files.readAllLines(dayFile));
            kept.removeIf(line -> line.contains("\"" + rowId + "\""));
            Files.write(dayFile, kept);
        }
        TestRows.remove(rows);
    }

    private Pipper start() throws Exception {
        AtomicReference<StandInHost> ref = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                ref.set(new StandInHost(Pipper.class.getName(), "ESZ6.CME", 0.25, 50));
                ref.get().frame.setVisible(true);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        host = ref.get();
        return (Pipper) host.addon;
    }

    /**
     * Polls listItems(ALL) every 100 ms until it has at least count items or 15 seconds pass.
     * Whatever is there at that point is returned, so the caller asserts the exact count.
     */
    private static List<ScreenshotController.ScreenshotItem> waitForShots(Pipper pipper, int count)
            throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        List<ScreenshotController.ScreenshotItem> items = pipper.screenshots.controller.listItems(
                ScreenshotController.Filter.ALL);
        while (items.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            items = pipper.screenshots.controller.listItems(ScreenshotController.Filter.ALL);
        }
        return items;
    }

    /**
     * Collects lists depth-first; the first one is taken as the screenshot list.
     */
    private static List<JList<?>> lists(java.awt.Container root) {
        List<JList<?>> found = new java.util.ArrayList<>();
        for (java.awt.Component c : root.getComponents()) {
            if (c instanceof JList<?> l) found.add(l);
            if (c instanceof java.awt.Container k) found.addAll(lists(k));
        }
        return found;
    }

    @Test
    void cameraShotIsListedDeletedToRecentlyDeletedAndRestored() throws Exception {
        Pipper pipper = start();
        // With the capture area set to "chart", the PNG must match the chart's size.
        pipper.settings.captureArea = "chart";
        pipper.settings.captureFolder = "";
        // The count before the shot makes the check relative to it, since earlier runs may have
        // left shots behind.
        int before = pipper.screenshots.controller.listItems(ScreenshotController.Filter.ALL).size();
        // The newest trade is on another instrument, so the shot is not linked to a trade.
        String today = java.time.LocalDate.now(com.calnera.bookmap.pipper.handtrade.TradeEntry.MARKET_ZONE).toString();
        // The id is kept for close, which removes the row from this day file.
        rowId = "nq-" + System.nanoTime();
        dayFile = pipper.tradeLog.dayFile(today);
        pipper.tradeLog.append(today, "{\"record\":\"trade\",\"id\":\"" + rowId
                + "\",\"symbol\":\"NQH7.CME\",\"entryMs\":" + System.currentTimeMillis() + "}");
        SwingUtilities.invokeAndWait(() -> pipper.screenshots.camera().getPrimaryButton().doClick());

        List<ScreenshotController.ScreenshotItem> items = waitForShots(pipper, before + 1);
        assertEquals(before + 1, items.size());
        // items.get(0) is taken as the new shot, so the list is expected newest first.
        Path shot = Path.of(items.get(0).trade.path);
        BufferedImage png = ImageIO.read(shot.toFile());
        assertEquals(host.chart.getWidth(), png.getWidth());
        assertEquals(host.chart.getHeight(), png.getHeight());

        SwingUtilities.invokeAndWait(() -> pipper.screenshots.controller.openDialog(host.frame));
        JDialog window = null;
        // The last showing dialog with this title wins.
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog d && "Screenshots and descriptions".equals(d.getTitle()) && d.isShowing()) window = d;
        }
        JDialog listed = window;
        // waitUntil does not fail when time runs out, so the assertion that follows repeats the
        // check.
        waitUntil(() -> listed != null && lists(listed).get(0).getModel().getSize() >= 1);
        assertTrue(window != null && lists(window).get(0).getModel().getSize() >= 1);

        JList<?> list = lists(window).get(0);
        // Selects the row whose path equals the shot by scanning the list model.
        SwingUtilities.invokeAndWait(() -> {
            for (int i = 0; i < list.getModel().getSize(); i++) {
                if (((ScreenshotController.ScreenshotItem) list.getModel().getElementAt(i)).trade.path
                        .equals(shot.toString())) list.setSelectedIndex(i);
            }
        });
        JDialog shown = window;
        // Queued, because the delete opens a confirmation dialog that would block the caller.
        SwingUtilities.invokeLater(() -> button(shown, "pipper.bin.delete").doClick());
        JButton ok = null;
        // Polls for a showing dialog whose title starts with "Delete", then takes its OK button.
        for (long end = System.currentTimeMillis() + 10_000; ok == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog d && d.isShowing() && d.getTitle().startsWith("Delete")) ok = button(d, "OK");
            }
        }
        assertTrue(ok != null, "the delete asks first");
        SwingUtilities.invokeAndWait(ok::doClick);
        RecycleBin bin = pipper.screenshots.bin;
        // Waits until the file is gone and the bin lists an entry with the same file name.
        waitUntil(() -> !Files.exists(shot) && bin.currentItems().stream()
                .anyMatch(e -> e.getFileName().equals(shot.getFileName().toString())));
        assertFalse(Files.exists(shot), "moved to Recently deleted");

        // The same dialog's undo button puts the file back at its path.
        SwingUtilities.invokeAndWait(() -> button(shown, "pipper.bin.undo").doClick());
        waitUntil(() -> Files.exists(shot));
        assertTrue(Files.exists(shot), "restored");
    }

    /**
     * Polls every 100 ms for up to 15 seconds and returns without failing, so callers assert
     * afterwards.
     */
    private static void waitUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
        }
    }

    /**
     * Finds the first button, depth-first, by name or by text; the recursion runs twice on a
     * match.
     */
    private static JButton button(java.awt.Container root, String nameOrText) {
        for (java.awt.Component c : root.getComponents()) {
            if (c instanceof JButton b && (nameOrText.equals(b.getName()) || nameOrText.equals(b.getText()))) return b;
            if (c instanceof java.awt.Container k && button(k, nameOrText) != null) return button(k, nameOrText);
        }
        return null;
    }

    @Test
    void cameraMenuNamesTodaysTradeOnThisInstrumentAsTheNextLink() throws Exception {
        Pipper pipper = start();
        String id = "es-" + System.nanoTime();
        rows.add(id);
        // Today's trade on this instrument, in the market zone.
        pipper.tradeLog.append(LocalDate.now(TradeEntry.MARKET_ZONE).toString(), "{\"record\":\"trade\",\"id\":\""
                + id + "\",\"symbol\":\"ESZ6.CME\",\"entryMs\":" + System.currentTimeMillis() + "}");
        JPopupMenu menu = pipper.screenshots.controller.createMenu(() -> "ESZ6.CME");

        // Refreshing is expected to rename the menu's first item after today's trade on ESZ6.CME.
        pipper.screenshots.controller.refreshMenu(menu, "ESZ6.CME");

        assertEquals("Next screenshot: Trade " + id, ((JMenuItem) menu.getComponent(0)).getText());
    }

    @Test
    void replayGifPromptCancelledStartsNothing() throws Exception {
        Pipper pipper = start();
        // A CopyOnWriteArrayList, so that status messages added off the test thread can be read
        // safely here.
        List<String> status = new java.util.concurrent.CopyOnWriteArrayList<>();
        JPopupMenu menu = pipper.screenshots.controller.createMenu(() -> "ESZ6.CME", status::add);
        JMenuItem record = null;
        for (java.awt.Component item : menu.getComponents()) {
            if (item instanceof JMenuItem m && "Record Replay GIF...".equals(m.getText())) record = m;
        }
        JMenuItem click = record;
        // Queued, because the menu item opens a modal prompt.
        SwingUtilities.invokeLater(click::doClick);
        JDialog prompt = null;
        for (long end = System.currentTimeMillis() + 10_000; prompt == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog d && d.isShowing() && "Record Replay GIF".equals(d.getTitle())) prompt = d;
            }
        }
        assertTrue(prompt != null, "the prompt opened");
        JDialog shown = prompt;
        // Disposing the prompt closes it without confirming it; after the empty task, nothing may
        // be recording and no status may have been sent.
        SwingUtilities.invokeAndWait(shown::dispose);
        SwingUtilities.invokeAndWait(() -> { });
        assertFalse(pipper.screenshots.isRecording());
        assertTrue(status.isEmpty(), status.toString());
    }

    private static boolean showsText(java.awt.Container root, String part) {
        for (java.awt.Component c : root.getComponents()) {
            if (c instanceof javax.swing.JLabel l && l.getText() != null && l.getText().contains(part)) return true;
            if (c instanceof java.awt.Container k && showsText(k, part)) return true;
        }
        return false;
    }

    @Test
    void screenshotATradeHoldsIsNotDeleted() throws Exception {
        Pipper pipper = start();
        pipper.settings.captureFolder = "";
        // A PNG with a unique name in a "held" folder under the capture root.
        Path shot = Files.createDirectories(Path.of(com.calnera.bookmap.pipper.capture.SettingsCaptureHost
                .rootOf(pipper.settings), "held")).resolve("held-" + System.nanoTime() + ".png");
        ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", shot.toFile());
        String id = "held-" + System.nanoTime();
        rows.add(id);
        // A trade row on a fixed date whose images list holds an entry capture of that file.
        pipper.tradeLog.append("2026-01-10", "{\"record\":\"trade\",\"id\":\"" + id + "\",\"images\":"
                + com.calnera.bookmap.pipper.capture.CaptureRecord.toJson(List.of(
                        com.calnera.bookmap.pipper.capture.CaptureRecord.ofSavedChart("entry", shot.toString(), 2_000L)))
                + "}");
        SwingUtilities.invokeAndWait(() -> pipper.screenshots.controller.openDialog(host.frame));
        JDialog window = null;
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog d && "Screenshots and descriptions".equals(d.getTitle()) && d.isShowing()) window = d;
        }
        JDialog shown = window;
        JList<?> list = lists(shown).get(0);
        // Waits for the dialog's list to load.
        waitUntil(() -> list.getModel().getSize() > 0);
        SwingUtilities.invokeAndWait(() -> {
            for (int i = 0; i < list.getModel().getSize(); i++) {
                ScreenshotController.ScreenshotItem item = (ScreenshotController.ScreenshotItem) list.getModel().getElementAt(i);
                if (item.trade != null && shot.toString().equals(item.trade.path)) list.setSelectedIndex(i);
            }
            // Selects and deletes in one event. The refusal is expected inside the dialog as text,
            // not in a modal dialog, so invokeAndWait returns.
            button(shown, "pipper.bin.delete").doClick();
        });
        waitUntil(() -> showsText(shown, "holds this image"));
        assertTrue(showsText(shown, "holds this image"), "the delete is refused");
        // The file is still on disk after the refused delete.
        assertTrue(Files.exists(shot));
    }

    @Test
    void removingAScreenshotWithItsManagedCopyTickedDeletesTheFile() throws Exception {
        Pipper pipper = start();
        pipper.settings.captureFolder = "";
        Path shot = Files.createDirectories(Path.of(com.calnera.bookmap.pipper.capture.SettingsCaptureHost
                .rootOf(pipper.settings), "held")).resolve("removed-" + System.nanoTime() + ".png");
        ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", shot.toFile());
        String id = "removed-" + System.nanoTime();
        rows.add(id);
        // Today's date, so Review can pick the day below.
        String today = LocalDate.now(TradeEntry.MARKET_ZONE).toString();
        pipper.tradeLog.append(today, "{\"record\":\"trade\",\"id\":\""
                + id + "\",\"entryMs\":" + System.currentTimeMillis() + ",\"images\":"
                + com.calnera.bookmap.pipper.capture.CaptureRecord.toJson(List.of(
                        com.calnera.bookmap.pipper.capture.CaptureRecord.ofSavedChart("entry", shot.toString(), 2_000L)))
                + "}");
        SwingUtilities.invokeAndWait(() -> pipper.screenshots.showTradeScreenshots(host.chart, id));
        JDialog viewer = showing("Trade screenshots \u2014 Trade " + id);
        // Queued, because the remove opens a confirmation dialog.
        SwingUtilities.invokeLater(() -> button(viewer, "Remove screenshot\u2026").doClick());
        JDialog confirm = showing("Remove screenshot");
        SwingUtilities.invokeAndWait(() -> {
            // Ticks the first check box, which deletes the managed copy, and then confirms.
            checkBoxes(confirm).get(0).doClick();
            button(confirm, "OK").doClick();
        });

        waitUntil(() -> !Files.exists(shot));
        assertFalse(Files.exists(shot), "the managed copy is deleted");
        SwingUtilities.invokeAndWait(() -> {
            pipper.review.pickDay(today);
            pipper.review.select(id);
        });
        // After the trade is selected again, Review's count shows the screenshot no longer linked.
        assertEquals("View screenshots\u2026 (0)", pipper.review.viewShots.getText(), "unlinked");
    }

    @Test
    void detailsSavedAfterSteppingOnChangeTheScreenshotThatWasEdited() throws Exception {
        Pipper pipper = start();
        pipper.settings.captureFolder = "";
        Path folder = Files.createDirectories(Path.of(com.calnera.bookmap.pipper.capture.SettingsCaptureHost
                .rootOf(pipper.settings), "held"));
        long stamp = System.nanoTime();
        // Two files, saved in the row at 2000 and at 3000.
        Path first = folder.resolve("first-" + stamp + ".png"), second = folder.resolve("second-" + stamp + ".png");
        for (Path p : List.of(first, second)) ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", p.toFile());
        String id = "details-" + stamp;
        rows.add(id);
        pipper.tradeLog.append(LocalDate.now(TradeEntry.MARKET_ZONE).toString(), "{\"record\":\"trade\",\"id\":\""
                + id + "\",\"entryMs\":" + System.currentTimeMillis() + ",\"images\":"
                + com.calnera.bookmap.pipper.capture.CaptureRecord.toJson(List.of(
                        com.calnera.bookmap.pipper.capture.CaptureRecord.ofSavedChart("entry", first.toString(), 2_000L),
                        com.calnera.bookmap.pipper.capture.CaptureRecord.ofSavedChart("entry", second.toString(), 3_000L)))
                + "}");
        SwingUtilities.invokeAndWait(() -> pipper.screenshots.showTradeScreenshots(host.chart, id));
        JDialog viewer = showing("Trade screenshots \u2014 Trade " + id);
        // Queued, because Edit details opens a modal dialog.
        SwingUtilities.invokeLater(() -> button(viewer, "Edit details\u2026").doClick());
        JDialog details = showing("Edit screenshot details");
        // The user steps on while the save is still under way.
        SwingUtilities.invokeAndWait(() -> {
            button(details, "OK").doClick();
            SwingUtilities.invokeLater(() -> button(viewer, "Next").doClick());
        });

        // The save ends on the event thread behind the step, and its result is queued after it.
        SwingUtilities.invokeAndWait(() -> { });
        SwingUtilities.invokeAndWait(() -> { });
        // "2 of 2" with the second file's name shows the viewer stayed on the screenshot it
        // stepped to after the first one's save came back.
        assertTrue(showsText(viewer, "2 of 2  \u00b7  " + second.getFileName()), "the second screenshot is still listed");
    }

    @Test
    void openScreenshotFolderOpensTheFolderItselfMadeWhenMissing() throws Exception {
        Pipper pipper = start();
        // The path lies inside a new temp directory but does not exist yet.
        Path folder = Files.createTempDirectory("pipper-shots").resolve("not-made-yet");
        pipper.settings.captureFolder = folder.toString();

        pipper.screenshots.controller.openScreenshotFolder();

        // The opener is expected to create the folder itself.
        waitUntil(() -> Files.isDirectory(folder));
        assertTrue(Files.isDirectory(folder), "the folder itself is handed to the opener, made first");
    }

    /** The showing dialog of that title, once it is there. */
    private static JDialog showing(String title) throws InterruptedException {
        // Polls every 100 ms for up to 10 seconds for the first showing dialog with exactly this
        // title; unlike waitUntil, it fails with an AssertionError when time runs out.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog d && d.isShowing() && title.equals(d.getTitle())) return d;
            }
        }
        throw new AssertionError("no dialog " + title);
    }

    /**
     * Collects check boxes depth-first; callers take the first.
     */
    private static List<javax.swing.JCheckBox> checkBoxes(java.awt.Container root) {
        List<javax.swing.JCheckBox> found = new java.util.ArrayList<>();
        for (java.awt.Component c : root.getComponents()) {
            if (c instanceof javax.swing.JCheckBox b) found.add(b);
            if (c instanceof java.awt.Container k) found.addAll(checkBoxes(k));
        }
        return found;
    }

    @Test
    void cameraShotOfTodaysTradeIsSavedWithTheTrade() throws Exception {
        Pipper pipper = start();
        pipper.settings.captureArea = "chart";
        pipper.settings.captureFolder = "";
        String id = "linked-" + System.nanoTime();
        rows.add(id);
        // Today's trade on this instrument, which the camera shot is expected to link to.
        pipper.tradeLog.append(LocalDate.now(TradeEntry.MARKET_ZONE).toString(), "{\"record\":\"trade\",\"id\":\""
                + id + "\",\"symbol\":\"ESZ6.CME\",\"entryMs\":" + System.currentTimeMillis() + "}");
        SwingUtilities.invokeAndWait(() -> pipper.screenshots.camera().getPrimaryButton().doClick());

        // Polls until the trade's images field has been written.
        waitUntil(() -> pipper.tradeLog.trade(id).get("images") != null);
        List<com.calnera.bookmap.pipper.capture.CaptureRecord> images =
                com.calnera.bookmap.pipper.capture.CaptureRecord.fromJson(pipper.tradeLog.trade(id).get("images"));
        assertEquals(1, images.size());
        assertTrue(Files.isRegularFile(Path.of(images.get(0).path)));
        // The linked shot must not be stored in the folder used for shots that are not linked.
        assertFalse(images.get(0).path.contains(com.calnera.bookmap.pipper.capture.ScreenshotFileNames.NOT_LINKED_FOLDER),
                images.get(0).path);
        // The LINKED filter must list the same path.
        assertTrue(pipper.screenshots.controller.listItems(ScreenshotController.Filter.LINKED).stream()
                .anyMatch(item -> images.get(0).path.equals(item.trade.path)));
    }

    @Test
    void imagesAddedAndPastedInReviewJoinTheTradesScreenshots() throws Exception {
        Pipper pipper = start();
        pipper.settings.captureFolder = "";
        String id = reviewedTrade(pipper);
        addImages(pipper);
        // The two files picked raise the count to (2).
        waitUntil(() -> pipper.review.viewShots.getText().endsWith("(2)"));
        assertEquals("View screenshots\u2026 (2)", pipper.review.viewShots.getText());

        // The image on the clipboard adds a third screenshot when pasted.
        Clipboard clipboard = imageClipboard();
        SwingUtilities.invokeAndWait(pipper.review.paste::doClick);
        waitUntil(() -> pipper.review.viewShots.getText().endsWith("(3)"));
        assertEquals("View screenshots\u2026 (3)", pipper.review.viewShots.getText());
        // With only text on the same clipboard, paste refuses and reports it, leaving 3.
        clipboard.setContents(new StringSelection("text only"), null);
        SwingUtilities.invokeAndWait(pipper.review.paste::doClick);
        waitUntil(() -> pipper.review.status.getText().startsWith("Clipboard"));
        assertEquals("Clipboard has no supported image", pipper.review.status.getText());
        // The trade row itself holds all 3 images.
        assertEquals(3, com.calnera.bookmap.pipper.capture.CaptureRecord.fromJson(pipper.tradeLog.trade(id).get("images"))
                .size());
    }

    @Test
    void removedScreenshotsStayRemovedWhenAnImageIsPasted() throws Exception {
        Pipper pipper = start();
        pipper.settings.captureFolder = "";
        String id = reviewedTrade(pipper);
        addImages(pipper);
        waitUntil(() -> pipper.review.viewShots.getText().endsWith("(2)"));
        SwingUtilities.invokeAndWait(() -> pipper.screenshots.showTradeScreenshots(host.chart, id));
        JDialog viewer = showing("Trade screenshots \u2014 Trade " + id);
        // Runs twice. With left = 1 one screenshot is removed and its file kept; with left = 0 the
        // last is removed with the box ticked so its copy is deleted. After each pass it waits
        // until the row holds exactly left images.
        for (int left = 1; left >= 0; left--) {
            SwingUtilities.invokeLater(() -> button(viewer, "Remove screenshot\u2026").doClick());
            JDialog confirm = showing("Remove screenshot");
            boolean deleteCopy = left == 0;
            SwingUtilities.invokeAndWait(() -> {
                if (deleteCopy) checkBoxes(confirm).get(0).doClick();
                button(confirm, "OK").doClick();
            });
            int count = left;
            // A null result from fromJson counts as an empty list, so the wait for 0 can end.
            waitUntil(() -> java.util.Objects.requireNonNullElse(com.calnera.bookmap.pipper.capture.CaptureRecord
                    .fromJson(pipper.tradeLog.trade(id).get("images")), List.of()).size() == count);
            // Lets the viewer's refresh finish before the next removal.
            SwingUtilities.invokeAndWait(() -> { });
        }
        // Selecting again refreshes Review's count.
        SwingUtilities.invokeAndWait(() -> pipper.review.select(id));
        assertEquals("View screenshots\u2026 (0)", pipper.review.viewShots.getText());

        // Putting the image on the clipboard is all that is needed here; the return value is not
        // used.
        imageClipboard();
        SwingUtilities.invokeAndWait(pipper.review.paste::doClick);
        waitUntil(() -> !pipper.review.status.getText().startsWith("Adding"));
        SwingUtilities.invokeAndWait(() -> { }); // the status is set just before the refresh, on the same event
        // The two removed screenshots do not come back: the count is 1, only the pasted image.
        assertEquals("View screenshots\u2026 (1)", pipper.review.viewShots.getText(), pipper.review.status.getText());
    }

    /** A trade recorded by hand on 2026-01-12, picked in Review. */
    private String reviewedTrade(Pipper pipper) throws Exception {
        String id = "import-" + System.nanoTime();
        rows.add(id);
        // Fixed at 10:00 on 2026-01-12 in the market zone, the same day picked below.
        pipper.tradeLog.append("2026-01-12", "{\"record\":\"trade\",\"id\":\"" + id + "\",\"symbol\":\"ESZ6.CME\","
                + "\"side\":\"long\",\"qty\":1,\"entryMs\":" + java.time.LocalDateTime.parse("2026-01-12T10:00")
                .atZone(TradeEntry.MARKET_ZONE).toInstant().toEpochMilli() + "}");
        SwingUtilities.invokeAndWait(() -> {
            // The day is picked before the trade, so the trade is in Review's list when it is
            // selected.
            pipper.review.pickDay("2026-01-12");
            pipper.review.select(id);
        });
        return id;
    }

    /** Review's Add image… with two new image files picked in its chooser. */
    private static void addImages(Pipper pipper) throws Exception {
        // The temp directory is made under target, relative to the working directory.
        Path folder = Files.createTempDirectory(Path.of("target"), "import");
        java.io.File[] files = {folder.resolve("a.png").toFile(), folder.resolve("b.png").toFile()};
        for (java.io.File f : files) ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", f);
        SwingUtilities.invokeLater(pipper.review.addImage::doClick);
        JFileChooser chooser = null;
        for (long end = System.currentTimeMillis() + 15_000; chooser == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                // The chooser is found as the first component of a showing dialog's content pane,
                // where JFileChooser's own dialogs put it.
                if (w instanceof JDialog d && d.isShowing() && d.getContentPane().getComponentCount() > 0
                        && d.getContentPane().getComponent(0) instanceof JFileChooser c) chooser = c;
            }
        }
        JFileChooser shown = chooser;
        SwingUtilities.invokeAndWait(() -> {
            // Selects both files and approves, as a pick of two files would.
            shown.setSelectedFiles(files);
            shown.approveSelection();
        });
    }

    /** Pipper's clipboard, now holding an image. */
    private static Clipboard imageClipboard() {
        // A named private Clipboard, not the system one, installed so Pipper's paste reads it.
        Clipboard clipboard = new Clipboard("test");
        com.calnera.bookmap.pipper.ui.ClipboardHolder.setClipboard(clipboard);
        // The contents offer only imageFlavor and return a new 30×20 image whatever flavor is
        // asked for.
        clipboard.setContents(new Transferable() {
            @Override public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] {DataFlavor.imageFlavor};
            }

            @Override public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.imageFlavor.equals(flavor);
            }

            @Override public Object getTransferData(DataFlavor flavor) {
                return new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB);
            }
        }, null);
        return clipboard;
    }
}

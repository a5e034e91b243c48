package com.calnera.bookmap.pipper.screenshot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.bookmap.pipper.capture.CaptureRecord;
import com.calnera.bookmap.pipper.capture.ScreenshotReferenceStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;
import org.junit.jupiter.api.Test;

class ScreenshotJobsTest {

    /** The host side the camera menu needs; nothing is linked or saved. */
    static class QuietHost implements ScreenshotController.ScreenshotHost {
        final List<JTextComponent> described = new ArrayList<>();
        final List<JDialog> attached = new ArrayList<>();
        TradeLink next;

        @Override public boolean isAvailable() { return true; }
        @Override public TradeLink taskFor(String label) { return next; }
        @Override public ScreenshotController.TradeEntry currentTrade() { return null; }
        @Override public List<ScreenshotController.TradeEntry> listTrades() { return Collections.emptyList(); }
        @Override public void openTrade(String tradeId) { }
        @Override public String getFolderPath() { return null; }
        @Override public void revealPath(Path path, boolean selectIfFile) { }
        @Override public void saveImage(String linkLabel, CaptureRecord previous, CaptureRecord updated,
                BiConsumer<Boolean, String> onDone) { }
        @Override public void linkImage(String tradeId, CaptureRecord shot, BiConsumer<Boolean, String> onDone) { }
        @Override public void attachDialog(JDialog dialog) { attached.add(dialog); }
        @Override public void bindDescription(JTextComponent field) {
            described.add(field);
            // Stops before the modal prompt would open.
            throw new IllegalStateException("stop before showing");
        }
    }

    @Test
    void recordGifPromptHandsItsTextFieldsToTheDescriptionHook() throws Exception {
        QuietHost host = new QuietHost();
        List<String> status = new ArrayList<>();
        ScreenshotController controller = new ScreenshotController(host,
                new ScreenshotReferenceStore(Files.createTempDirectory("shots").resolve("shots.jsonl")));
        JPopupMenu menu = controller.createMenu(() -> "ES", status::add);

        for (java.awt.Component item : menu.getComponents()) {
            if (item instanceof JMenuItem && "Record Replay GIF...".equals(((JMenuItem) item).getText())) {
                ((JMenuItem) item).doClick();
            }
        }

        assertFalse(host.described.isEmpty());
        assertTrue(host.attached.isEmpty());
        assertEquals(Collections.singletonList("GIF could not start"), status);
    }

    /** One record set that links every image under one item. */
    static final class LinkSet implements RecycleBin.RecordHandler {
        final List<String> staged = new ArrayList<>();
        boolean readable = true;

        @Override public String getKey() { return "unlinked"; }
        @Override public List<String> listItems(Path original) {
            return readable ? Collections.singletonList("row:" + original.getFileName()) : null;
        }
        @Override public boolean stage(List<String> previous) { return staged.addAll(previous); }
        @Override public boolean unstage(List<String> previous) { return staged.removeAll(previous); }
    }

    @Test
    void deletedScreenshotGoesToRecentlyDeletedAndUndoBringsItBack() throws Exception {
        Path folder = Files.createTempDirectory("shots");
        Path image = Files.write(folder.resolve("a.png"), new byte[]{1, 2, 3});
        LinkSet links = new LinkSet();
        RecycleBin bin = new RecycleBin(folder.resolve("deleted.jsonl"), () -> folder,
                () -> Collections.singletonList(links), null);

        RecycleBin.Result deleted = bin.moveToRecentlyDeleted(Collections.singletonList(image));

        assertEquals(1, deleted.count);
        assertFalse(Files.exists(image));
        assertEquals("a.png", bin.listRecords().get(0).getFileName());
        assertTrue(bin.listRecords().get(0).getBinPath().startsWith(folder.resolve(RecycleBin.RECENTLY_DELETED_DIR)));
        assertTrue(bin.hasCurrentBatch());

        RecycleBin.Result restored = bin.restoreCurrentBatch();

        assertEquals(1, restored.count);
        assertTrue(Files.exists(image));
        assertTrue(bin.listRecords().isEmpty());
    }

    @Test
    void imageWhoseLinksCannotBeReadIsNotDeleted() throws Exception {
        Path folder = Files.createTempDirectory("shots");
        Path image = Files.write(folder.resolve("b.png"), new byte[]{1});
        LinkSet links = new LinkSet();
        links.readable = false;
        RecycleBin bin = new RecycleBin(folder.resolve("deleted.jsonl"), () -> folder,
                () -> Collections.singletonList(links), null);

        RecycleBin.Result result = bin.moveToRecentlyDeleted(Collections.singletonList(image));

        assertEquals(0, result.count);
        assertTrue(Files.exists(image));
        assertEquals(Collections.singletonList("b.png: its records could not be read, so it was not deleted"),
                result.messages);
    }

    @Test
    void cameraMenuNamesTheTradeTheNextScreenshotLinksTo() throws Exception {
        QuietHost host = new QuietHost();
        host.next = TradeLink.resolve("ES", "sim", "2024-03-01", 1,
                new TradeLink.TradeRecord("t1", "ES", "sim", "2024-03-01", "ES", "Trade 1 · ES · win"));
        ScreenshotController controller = new ScreenshotController(host,
                new ScreenshotReferenceStore(Files.createTempDirectory("shots").resolve("shots.jsonl")));
        JPopupMenu menu = controller.createMenu(() -> "ES");

        controller.refreshMenu(menu, "ES");

        assertEquals("Next screenshot: Trade 1 · ES · win", ((JMenuItem) menu.getComponent(0)).getText());
        assertEquals("Last screenshot: none this session", ((JMenuItem) menu.getComponent(2)).getText());
    }

    @Test
    void screenshotStaysUnlinkedUnlessTheLatestTradeIsTheOneShown() {
        TradeLink.TradeRecord latest = new TradeLink.TradeRecord("t1", "ES", "sim", "2024-03-01", "ES", "Trade 1");

        assertEquals("Not linked to a trade (no recorded trade)", TradeLink.resolve("ES", "sim", "2024-03-01", 0, null).label());
        assertEquals("Not linked to a trade (the trade shown is from 2024-03-01)",
                TradeLink.resolve("ES", "sim", "2024-03-04", 2, latest).label());
        assertEquals("Not linked to a trade (no trade today)", TradeLink.resolve("ES", "sim", "2024-03-04", 0, latest).label());
        assertEquals("Not linked to a trade (the trade shown is on ES)", TradeLink.resolve("NQ", "sim", "2024-03-01", 1, latest).label());
        assertEquals("Not linked to a trade (" + TradeLink.OTHER_ACCOUNT + ")",
                TradeLink.resolve("ES", "live", "2024-03-01", 1, latest).label());
        assertFalse(TradeLink.resolve(null, null, "2024-03-01", 1, latest).isUnlinked());
    }
}

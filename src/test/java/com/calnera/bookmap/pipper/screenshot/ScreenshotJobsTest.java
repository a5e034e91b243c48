/*
 * Covers three behaviours. RecycleBin moves screenshots into a recently-deleted folder and
 * restores the last batch. It refuses to delete an image whose link records cannot be read.
 * TradeLink.resolve picks the reason a screenshot is not linked to a trade. Each bin test uses a
 * fresh temp folder that holds the image, a ScreenshotReferenceStore file read through
 * UnlinkedImageSource, and the bin's deleted.jsonl record file.
 */
package com.calnera.bookmap.pipper.screenshot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.bookmap.pipper.capture.ScreenshotReferenceStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import org.junit.jupiter.api.Test;

class ScreenshotJobsTest {

    @Test
    void deletedScreenshotGoesToRecentlyDeletedAndUndoBringsItBack() throws Exception {
        Path folder = Files.createTempDirectory("shots");
        Path image = Files.write(folder.resolve("a.png"), new byte[]{1, 2, 3});
        // The reference file is never written here, and the image is still moved.
        UnlinkedImageSource links = new UnlinkedImageSource(new ScreenshotReferenceStore(folder.resolve("shots.jsonl")));
        // The second argument supplies the root folder and the third the link sources; the fourth
        // is null.
        RecycleBin bin = new RecycleBin(folder.resolve("deleted.jsonl"), () -> folder,
                () -> Collections.singletonList(links), null);

        RecycleBin.Result deleted = bin.moveToRecentlyDeleted(Collections.singletonList(image));

        assertEquals(1, deleted.count);
        assertFalse(Files.exists(image));
        assertEquals("a.png", bin.listRecords().get(0).getFileName());
        // Moved files land under the RECENTLY_DELETED_DIR subfolder of the root folder.
        assertTrue(bin.listRecords().get(0).getBinPath().startsWith(folder.resolve(RecycleBin.RECENTLY_DELETED_DIR)));
        // The move forms a current batch, which restoreCurrentBatch undoes as a unit.
        assertTrue(bin.hasCurrentBatch());

        RecycleBin.Result restored = bin.restoreCurrentBatch();

        assertEquals(1, restored.count);
        assertTrue(Files.exists(image));
        // Restoring also clears the bin's records.
        assertTrue(bin.listRecords().isEmpty());
    }

    @Test
    void imageWhoseLinksCannotBeReadIsNotDeleted() throws Exception {
        Path folder = Files.createTempDirectory("shots");
        Path image = Files.write(folder.resolve("b.png"), new byte[]{1});
        // The reference file is a folder, so its records cannot be read.
        UnlinkedImageSource links = new UnlinkedImageSource(new ScreenshotReferenceStore(
                Files.createDirectory(folder.resolve("shots.jsonl"))));
        RecycleBin bin = new RecycleBin(folder.resolve("deleted.jsonl"), () -> folder,
                () -> Collections.singletonList(links), null);

        RecycleBin.Result result = bin.moveToRecentlyDeleted(Collections.singletonList(image));

        // A failure to read the link records stops the move instead of being taken as no links,
        // and a message names the file.
        assertEquals(0, result.count);
        assertTrue(Files.exists(image));
        assertEquals(Collections.singletonList("b.png: its records could not be read, so it was not deleted"),
                result.messages);
    }

    @Test
    void screenshotStaysUnlinkedUnlessTheLatestTradeIsTheOneShown() {
        TradeLink.TradeRecord latest = new TradeLink.TradeRecord("t1", "ES", "sim", "2024-03-01", "ES", "Trade 1");

        // With no latest trade, the reason is no recorded trade; a later day with a count of 2
        // names the shown trade's day, while a count of 0 gives no trade today.
        assertEquals("Not linked to a trade (no recorded trade)", TradeLink.resolve("ES", "sim", "2024-03-01", 0, null).label());
        assertEquals("Not linked to a trade (the trade shown is from 2024-03-01)",
                TradeLink.resolve("ES", "sim", "2024-03-04", 2, latest).label());
        assertEquals("Not linked to a trade (no trade today)", TradeLink.resolve("ES", "sim", "2024-03-04", 0, latest).label());
        // The same day but a different symbol names the trade's symbol; a different account uses
        // OTHER_ACCOUNT.
        assertEquals("Not linked to a trade (the trade shown is on ES)", TradeLink.resolve("NQ", "sim", "2024-03-01", 1, latest).label());
        assertEquals("Not linked to a trade (" + TradeLink.OTHER_ACCOUNT + ")",
                TradeLink.resolve("ES", "live", "2024-03-01", 1, latest).label());
        // A null symbol and account are not treated as a mismatch, so the screenshot stays linked.
        assertFalse(TradeLink.resolve(null, null, "2024-03-01", 1, latest).isUnlinked());
    }
}

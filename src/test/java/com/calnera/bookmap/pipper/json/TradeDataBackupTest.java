/*
 * Backs up a trade file into a backups folder, overwrites the file, then restores the backup. The
 * test checks that the old content returns and that the reload callback fires once. user.home
 * points at a temp dir during the test and is put back afterwards.
 */
package com.calnera.bookmap.pipper.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.bookmap.pipper.backup.BackupMessages;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TradeDataBackupTest {
    /**
     * Captured at construction so that restoreHome can put user.home back after each test changes
     * it.
     */
    private final String home = System.getProperty("user.home");

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", home);
    }

    @Test
    void backedUpTradeFilesComeBackOnRestore(@TempDir Path dir) throws Exception {
        System.setProperty("user.home", dir.toString());
        Path root = dir.resolve(".pipper");
        Path trades = root.resolve("trades.jsonl");
        Files.createDirectories(root);
        Files.writeString(trades, "{\"id\":\"t1\"}\n");
        AtomicInteger reloads = new AtomicInteger();
        // One lock object is shared by the cohort and the backup.
        Object lock = new Object();
        TradeDataBackup backup = new TradeDataBackup(root.resolve("backups"),
                List.of(TradeDataBackup.Cohort.forPaths(lock, reloads::incrementAndGet, trades)), lock, message -> { });

        TradeDataBackup.BackupResult saved = backup.backup("manual");
        assertFalse(saved.isFailed(), saved.toString());
        assertTrue(Files.isRegularFile(saved.getPath()));
        assertFalse(BackupMessages.backupResultMessage(saved).isEmpty());

        // Changing the file after the backup lets the restore show that it writes back the saved
        // t1 line rather than leaving t2.
        Files.writeString(trades, "{\"id\":\"t2\"}\n");
        TradeDataBackup.RestoreResult restored = backup.restore(saved.getPath());
        assertTrue(restored.isRestored(), restored.toString());
        assertEquals("{\"id\":\"t1\"}\n", Files.readString(trades));
        // The reload callback counts its calls, and the restore is expected to trigger it exactly
        // once.
        assertEquals(1, reloads.get());
    }
}

/*
 * Checks that TradeDataBackup saves only committed export folders and restores them beside the
 * originals. user.home is pointed at a temp folder so the .pipper paths land inside it, and is put
 * back after each test. One export folder is committed and a second is left open. The backup must
 * skip the open one, and the restored copy must pass verification with the original bytes.
 */
package com.calnera.bookmap.pipper.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.bookmap.pipper.json.TradeDataBackup;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExportBackupTest {
    /**
     * Read once per test instance so restoreHome can put the value back.
     */
    private final String home = System.getProperty("user.home");

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", home);
    }

    @Test
    void committedExportsAreBackedUpAndRestoredBesideTheOriginal(@TempDir Path dir) throws Exception {
        // Redirects user.home for this test; restoreHome undoes it.
        System.setProperty("user.home", dir.toString());
        Path exports = dir.resolve(".pipper").resolve("exports");
        ExportDirectory done = ExportDirectory.open(exports);
        done.write("journal-records.csv", "header\r\n".getBytes(StandardCharsets.UTF_8));
        // Committing the first folder makes it eligible for backup.
        done.onCommit(() -> { });
        // A second folder is opened and written but never committed.
        ExportDirectory.open(exports).write("journal-records.csv", new byte[] {1});
        // The same lock object is given to the cohort and to the backup.
        Object lock = new Object();
        TradeDataBackup backup = new TradeDataBackup(dir.resolve(".pipper").resolve("backups"),
                List.of(TradeDataBackup.Cohort.forManagedFolder(lock, exports, "exports/", null,
                        new ExportFolderHandler("exports/"))), lock, message -> { });

        TradeDataBackup.BackupResult saved = backup.backup("manual");
        // The uncommitted folder is the one skipped entry.
        assertEquals(1, saved.getSkipped().size(), saved.toString());
        TradeDataBackup.RestoreResult restored = backup.restore(saved.getPath());
        assertTrue(restored.isSuccessful(), restored.toString());
        // The restored copy sits next to the original, named with the original folder's name
        // followed by -restored-.
        Path copy = list(exports).stream()
                .filter(p -> p.getFileName().toString().startsWith(done.root().getFileName() + "-restored-"))
                .findFirst().orElseThrow();
        // Verifying mode must accept the restored copy as a committed folder.
        ExportDirectory.prepare(copy, true);
        // The content is the committed header, not the bytes of the uncommitted folder.
        assertEquals("header\r\n", Files.readString(copy.resolve("journal-records.csv")));
    }

    /**
     * Closes the directory stream before returning the collected list.
     */
    private static List<Path> list(Path dir) throws Exception {
        try (Stream<Path> children = Files.list(dir)) {
            return children.toList();
        }
    }
}

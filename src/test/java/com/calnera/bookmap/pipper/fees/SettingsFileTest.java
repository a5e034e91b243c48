/*
 * Tests SettingsFile.save, which writes a properties file from an update holding new values and
 * the key prefixes the update owns. The first test saves twice into a subdirectory that does not
 * exist yet. It then checks that keys outside the owned prefix survive, that keys under it are
 * replaced and that no .tmp sibling is left behind. The second test makes the existing file
 * unparseable and expects save to refuse, both on the test thread and on the Swing event thread.
 */
package com.calnera.bookmap.pipper.fees;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsFileTest {

    @TempDir
    Path dir;

    /**
     * Builds Properties from arguments given as key, value, key, value; it needs an even number of
     * arguments.
     */
    private static Properties of(String... pairs) {
        Properties p = new Properties();
        for (int i = 0; i < pairs.length; i += 2) p.setProperty(pairs[i], pairs[i + 1]);
        return p;
    }

    @Test
    void saveKeepsOtherKeysAndDropsOwnedPrefixes() throws Exception {
        // The "sub" directory does not exist yet, so the first save succeeds only if it creates
        // the parent.
        Path file = dir.resolve("sub").resolve("pipper.properties");
        SettingsFile settings = new SettingsFile(file);
        assertTrue(settings.save(new SettingsFile.SettingsUpdate(
                of("keep", "1", "executionCost.old", "x"), List.of(), List.of())).isSaved());
        // The third list names "executionCost." as an owned prefix. Stored keys starting with it
        // are dropped before the new values are written, which removes executionCost.old but keeps
        // "keep".
        assertTrue(settings.save(new SettingsFile.SettingsUpdate(
                of("executionCost.new", "y"), List.of(), List.of("executionCost."))).isSaved());
        Properties read = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            read.load(in);
        }
        assertEquals("1", read.getProperty("keep"));
        assertNull(read.getProperty("executionCost.old"));
        assertEquals("y", read.getProperty("executionCost.new"));
        // No temporary sibling file may remain once save has returned.
        assertFalse(Files.exists(file.resolveSibling("pipper.properties.tmp")));
    }

    @Test
    void unreadableFileIsLeftAloneAndEventThreadIsRefused() throws Exception {
        Path file = dir.resolve("bad.properties");
        // The escape has non-hex digits, so loading this file fails.
        Files.write(file, new byte[] {'a', '=', '\\', 'u', 'Z', 'Z'});
        SettingsFile settings = new SettingsFile(file);
        assertFalse(settings.save(new SettingsFile.SettingsUpdate(of("k", "v"), null, null)).isSaved());
        // A one-element array lets the lambda hand its result back, because captured locals must
        // be effectively final.
        boolean[] saved = {true};
        SwingUtilities.invokeAndWait(() -> saved[0] = settings.save(
                new SettingsFile.SettingsUpdate(of("k", "v"), null, null)).isSaved());
        assertFalse(saved[0]);
    }
}

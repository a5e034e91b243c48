/*
 * Checks ExampleStore's append, duplicate rejection, update and read-back against a JSONL file in
 * a temp folder. One record is appended twice and then edited through copyWith. The single stored
 * record must carry the edited details and keep its id and capture time.
 */
package com.calnera.bookmap.pipper.examples;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExampleStoreTest {

    @TempDir
    Path dir;

    @Test
    void savedExampleIsReadBackAndItsDetailsCanBeEdited() throws Exception {
        // A one-byte file; the test only refers to it by its path.
        Path image = Files.write(dir.resolve("chart.png"), new byte[] {1});
        ExampleStore store = new ExampleStore(dir.resolve("examples.jsonl"));
        ExampleStore.ExampleRecord record = ExampleStore.create(image.toString(), 1_500L, "ESZ5",
                List.of("breakout"), "Opening drive", List.of("clean"), "First \"push\"");

        assertTrue(store.append(record));
        // Appending the same record a second time returns false.
        assertFalse(store.append(record));
        // copyWith replaces the categories, setup, tags and description, and update reports
        // success.
        assertTrue(store.update(record.copyWith(List.of("reversal"), "Fade", List.of("late"), "Edited")));

        List<ExampleStore.ExampleRecord> all = store.getAll();
        // Append, duplicate and update leave exactly one record.
        assertEquals(1, all.size());
        ExampleStore.ExampleRecord stored = all.get(0);
        // Id and capture time stay as they were before the update.
        assertEquals(record.id, stored.id);
        assertEquals(1_500L, stored.capturedAtMs);
        assertEquals(List.of("reversal"), stored.categories);
        assertEquals("Fade", stored.setup);
        assertEquals(List.of("late"), stored.tags);
        assertEquals("Edited", stored.description);
        // The record is found again by its image path.
        assertEquals(1, store.findByPath(image).size());
    }
}

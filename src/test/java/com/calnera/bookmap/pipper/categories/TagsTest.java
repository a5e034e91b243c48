/*
 * Covers the tag and category files. LiveTagJournal is replayed after a restart, and
 * CategoryFileStore is rewritten and reopened. DuringTradePanel rows are built from encoded tags.
 * Each file test writes through one instance, shuts it down, and reads the same file with a new
 * instance, as after a restart.
 */
package com.calnera.bookmap.pipper.categories;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TagsTest {

    @TempDir
    Path dir;

    @Test
    void liveJournalReplaysTheLastStateAfterARestart() {
        // Lives in the per-test temp folder, so each test starts from an empty journal.
        Path file = dir.resolve("live-tags.jsonl");
        LiveTagJournal journal = new LiveTagJournal(file);
        // Tag FOMO is toggled on under kind E for trade t1.
        TradeTags first = TradeTags.empty("t1", 1000L).toggleTag('E', "FOMO", 1500L, 5100.0);
        journal.appendRecord(first, 1600L);
        // A second record for the same trade adds a note and is saved later.
        journal.appendRecord(first.addNote("second thoughts"), 1700L);
        // The writer is shut down before a new instance reads the file.
        journal.shutdown();
        List<LiveTagJournal.JournalEntry> rows = new LiveTagJournal(file).loadEntries();
        // Two records for t1 load as one row holding the later state and its save time.
        assertEquals(1, rows.size());
        assertEquals(List.of("second thoughts"), rows.get(0).record.notes);
        assertEquals(1700L, rows.get(0).savedMs);
    }

    @Test
    void customCategoriesSurviveARewrite() {
        CategoryFileStore store = new CategoryFileStore(dir.resolve("custom-categories.jsonl"));
        // The store is used through its CategorySettings.CategoryStore view, where a successful
        // save returns null.
        CategorySettings.CategoryStore asSettings = store;
        CategoryCodec.Catalog catalog = new CategoryCodec.Catalog(List.of(new CategoryCodec.Category(
                "c1", "Market", false, List.of(new CategoryCodec.Value("v1", "Trend day", false)))));
        assertNull(asSettings.save(catalog));
        store.shutdown();
        // A new store on the same file reads back the saved value label.
        CategoryCodec.Catalog read = new CategoryFileStore(dir.resolve("custom-categories.jsonl")).load();
        assertEquals("Trend day", read.findCategory("c1").values.get(0).label);
    }

    @Test
    void aRenamedCategoryKeepsItsNameWhenAnotherIsEditedLater() {
        Path file = dir.resolve("custom-categories.jsonl");
        CategoryFileStore first = new CategoryFileStore(file);
        // The first session saves c1 under the name Market.
        first.save(catalog("Market", "Trend day"));
        first.shutdown();
        CategoryFileStore store = new CategoryFileStore(file);
        // The reopened store renames c1 to Session and then edits only c2's value; c1 must keep
        // Session after reload.
        store.save(catalog("Session", "Trend day"));
        store.save(catalog("Session", "Range day"));
        store.shutdown();
        assertEquals("Session", new CategoryFileStore(file).load().findCategory("c1").name);
    }

    /**
     * Builds c1 with the given name and no values, and c2 named Setup with one value.
     */
    private static CategoryCodec.Catalog catalog(String firstName, String secondValue) {
        return new CategoryCodec.Catalog(List.of(
                new CategoryCodec.Category("c1", firstName, false, List.of()),
                new CategoryCodec.Category("c2", "Setup", false,
                        List.of(new CategoryCodec.Value("v1", secondValue, false)))));
    }

    @Test
    void duringTradeRowsOnlyShowVisibleTags() {
        // Two tags, FOMO and Gone, are toggled on and encoded together.
        String tags = TagCodec.encodeTags(TradeTags.empty("t1", 0L)
                .toggleTag('E', "FOMO", 1000L, 5100.0).toggleTag('E', "Gone", 2000L, 5101.0).tags);
        // Only FOMO is passed as visible, so Gone must not produce a row.
        List<DuringTradePanel.Row> rows = DuringTradePanel.buildEntries(tags, "FOMO", "", null,
                5100.0, false, 0.25);
        assertEquals(1, rows.size());
        assertEquals("FOMO", rows.get(0).values.get(0).label);
    }
}

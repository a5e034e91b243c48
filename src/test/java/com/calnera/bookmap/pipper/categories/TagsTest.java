package com.calnera.bookmap.pipper.categories;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.function.UnaryOperator;

import javax.swing.JToggleButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TagsTest {

    @TempDir
    Path dir;

    /** One open trade "t1" held in a TagHolder, as the HUD keeps it. */
    private static final class OpenTrade implements TagController.TagHost {
        final TradeTags.TagHolder holder = new TradeTags.TagHolder();
        TradeTags changed;
        OpenTrade() { holder.setTrade("t1", 1000L); }
        @Override public boolean isReady() { return true; }
        @Override public String currentKey() { return "t1"; }
        @Override public TradeTags.TagHolder findBucket(String key) { return holder; }
        @Override public long savedMsOf(String tradeKey) { return 2000L; }
        @Override public double entryPrice(String tradeKey) { return 5100.25; }
        @Override public double exitPrice(String tradeKey) { return Double.NaN; }
        @Override public List<String> emotionOptions() { return List.of("FOMO"); }
        @Override public List<String> errorOptions() { return List.of("Late entry"); }
        @Override public String cardId() { return null; }
        @Override public String emotionRaw() { return null; }
        @Override public String errorRaw() { return null; }
        @Override public String defaultNoteRaw() { return null; }
        @Override public String updateRaw(UnaryOperator<String[]> editor) { return null; }
        @Override public JToggleButton createToggle(String tag, String tooltip) { return new JToggleButton(tag); }
        @Override public String labelFor(String cardId) { return cardId; }
        @Override public void onRecordChanged(TradeTags record) { changed = record; }
    }

    @Test
    void quickTagsAndNotesLandOnTheOpenTrade() {
        OpenTrade host = new OpenTrade();
        TagController tags = new TagController(host);
        tags.getTradeKey();
        tags.toggleTag('E', "FOMO");
        tags.addNote("waited for the retest");
        assertTrue(tags.isTagSelected('E', "FOMO"));
        assertEquals(1, host.changed.notes.size());
        assertTrue(host.changed.notes.get(0).endsWith("waited for the retest"));
        List<TagCodec.TagEntry> stored = TagCodec.decodeTags(TagCodec.encodeTags(host.holder.takeTrade().tags));
        assertEquals("FOMO", stored.get(0).label);
        assertEquals(5100.25, stored.get(0).price, 1e-9);
    }

    @Test
    void editsOfAnEarlierBindingAreIgnored() {
        OpenTrade host = new OpenTrade();
        TagController tags = new TagController(host);
        tags.toggleTag('E', "FOMO");
        assertNull(host.changed);
    }

    @Test
    void liveJournalReplaysTheLastStateAfterARestart() {
        Path file = dir.resolve("live-tags.jsonl");
        LiveTagJournal journal = new LiveTagJournal(file);
        TradeTags first = TradeTags.empty("t1", 1000L).toggleTag('E', "FOMO", 1500L, 5100.0);
        journal.appendRecord(first, 1600L);
        journal.appendRecord(first.addNote("second thoughts"), 1700L);
        journal.shutdown();
        List<LiveTagJournal.JournalEntry> rows = new LiveTagJournal(file).loadEntries();
        assertEquals(1, rows.size());
        assertEquals(List.of("second thoughts"), rows.get(0).record.notes);
        assertEquals(1700L, rows.get(0).savedMs);
    }

    @Test
    void customCategoriesSurviveARewrite() {
        CategoryFileStore store = new CategoryFileStore(dir.resolve("custom-categories.jsonl"));
        CategorySettings.CategoryStore asSettings = store;
        CategoryCodec.Catalog catalog = new CategoryCodec.Catalog(List.of(new CategoryCodec.Category(
                "c1", "Market", false, List.of(new CategoryCodec.Value("v1", "Trend day", false)))));
        assertNull(asSettings.save(catalog));
        store.shutdown();
        CategoryCodec.Catalog read = new CategoryFileStore(dir.resolve("custom-categories.jsonl")).load();
        assertEquals("Trend day", read.findCategory("c1").values.get(0).label);
    }

    @Test
    void duringTradeRowsOnlyShowVisibleTags() {
        String tags = TagCodec.encodeTags(TradeTags.empty("t1", 0L)
                .toggleTag('E', "FOMO", 1000L, 5100.0).toggleTag('E', "Gone", 2000L, 5101.0).tags);
        List<DuringTradePanel.Row> rows = DuringTradePanel.buildEntries(tags, "FOMO", "", null,
                5100.0, false, 0.25);
        assertEquals(1, rows.size());
        assertEquals("FOMO", rows.get(0).values.get(0).label);
    }
}

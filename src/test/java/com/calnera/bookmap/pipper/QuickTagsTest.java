package com.calnera.bookmap.pipper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.bookmap.pipper.categories.LiveTagJournal;
import com.calnera.bookmap.pipper.categories.QuickTagsPanel;
import com.calnera.bookmap.pipper.categories.TagCodec;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import velox.standin.StandInHost;

/** Quick tags on the open trade, through Pipper in the stand-in host. */
class QuickTagsTest {

    @AfterEach
    void close() throws Exception {
        SwingUtilities.invokeAndWait(() -> { for (Window w : Window.getWindows()) w.dispose(); });
    }

    private static Pipper start() throws Exception {
        AtomicReference<StandInHost> ref = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                ref.set(new StandInHost(Pipper.class.getName(), "ESZ6.CME", 0.25, 50));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return (Pipper) ref.get().addon;
    }

    private static JToggleButton toggle(Container root, String label) {
        for (Component c : root.getComponents()) {
            if (c instanceof JToggleButton t && label.equals(t.getText())) return t;
            if (c instanceof Container k && toggle(k, label) != null) return toggle(k, label);
        }
        return null;
    }

    @Test
    void quickTagOnTheOpenTradeIsJournaled() throws Exception {
        Pipper pipper = start();
        String trade = "ES-" + System.nanoTime();
        pipper.quickTags.openTrade(trade, 1_000L);
        SwingUtilities.invokeAndWait(() -> {
            QuickTagsPanel panel = pipper.quickTags.panel(java.awt.Color.DARK_GRAY, java.awt.Color.WHITE,
                    java.awt.Color.LIGHT_GRAY, 12);
            toggle(panel, "Focused").doClick();
        });
        assertTrue(pipper.quickTags.controller.isTagSelected('E', "Focused"));

        LiveTagJournal.JournalEntry entry = null;
        for (long end = System.currentTimeMillis() + 10_000; entry == null && System.currentTimeMillis() < end; ) {
            entry = new LiveTagJournal(LiveTagJournal.LIVE_TAGS_PATH).loadEntries().stream()
                    .filter(e -> trade.equals(e.record.tradeKey)).findFirst().orElse(null);
            Thread.sleep(100);
        }
        assertNotNull(entry, "the tag was journaled");
        assertEquals("Focused", TagCodec.decodeTags(TagCodec.encodeTags(entry.record.tags)).get(0).label);
    }

    @Test
    void editsOfAnEarlierBindingAreIgnored() throws Exception {
        Pipper pipper = start();
        pipper.quickTags.openTrade("ES-" + System.nanoTime(), 2_000L);
        pipper.quickTags.controller.toggleTag('E', "Focused");
        assertTrue(pipper.quickTags.closeTrade().tags.isEmpty());
    }
}

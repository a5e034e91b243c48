/*
 * Tests that follow quick tags and notes on an open live trade into the trade log row written when
 * the trade closes, and into the HUD panel and Review. fill gives the live tracker a working
 * market order followed by its one-lot execution, so two calls open and then close a trade. Tags
 * and notes are added between the two calls, through the TagController or the HUD panel's toggles.
 * noteRow and the inline loop poll the trade log for up to 10 seconds because the row is written
 * after the closing fill, and every id they find goes into rows so that close can remove it.
 */
package com.calnera.bookmap.pipper;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.bookmap.pipper.categories.QuickTagsPanel;
import com.calnera.bookmap.pipper.categories.TagController;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JLabel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.OrderStatus;
import velox.api.layer1.data.OrderType;
import velox.standin.StandInHost;

/** Quick tags on the open trade, through Pipper in the stand-in host (live tracking is Pro: behind its gate). */
class QuickTagsTest {
    /** The trade rows this test added. */
    private final java.util.List<String> rows = new java.util.ArrayList<>();

    @AfterEach
    void close() throws Exception {
        SwingUtilities.invokeAndWait(() -> { for (Window w : Window.getWindows()) w.dispose(); });
        // Removes every row the test found, so later runs do not match them.
        TestRows.remove(rows);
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
        // Lets the events queued during start-up run before the test goes on.
        SwingUtilities.invokeAndWait(() -> { });
        return (Pipper) ref.get().addon;
    }

    private static void fill(Pipper pipper, String id, boolean buy, double price) {
        // An order update and then an execution, both under this id: WORKING with 1 unfilled, then
        // a fill of size 1 at the given price. Stop and limit are NaN because a market order has
        // neither.
        OrderInfoUpdate u = new OrderInfoUpdate();
        u.orderId = id;
        u.instrumentAlias = "ESZ6.CME";
        u.isBuy = buy;
        u.type = OrderType.MKT;
        u.stopPrice = Double.NaN;
        u.limitPrice = Double.NaN;
        u.unfilled = 1;
        u.status = OrderStatus.WORKING;
        pipper.liveTracker.onOrder(u);
        ExecutionInfo e = new ExecutionInfo();
        e.orderId = id;
        // The execution id is derived from the order id, so each fill has an id of its own.
        e.executionId = id + "-x";
        e.size = 1;
        e.price = price;
        e.time = System.currentTimeMillis();
        pipper.liveTracker.onExecution(e);
    }

    private static JToggleButton toggle(Container root, String label) {
        for (Component c : root.getComponents()) {
            if (c instanceof JToggleButton t && label.equals(t.getText())) return t;
            // Recursion runs twice on a match, once to test and once to return; the first match in
            // depth-first order wins.
            if (c instanceof Container k && toggle(k, label) != null) return toggle(k, label);
        }
        return null;
    }

    /** The HUD's quick-tags panel among the open windows (on the Swing thread). */
    private static QuickTagsPanel hudPanel() {
        QuickTagsPanel panel = null;
        // Searches only displayable windows and keeps the first panel it finds.
        for (Window w : Window.getWindows()) if (panel == null && w.isDisplayable()) panel = hudPanel(w);
        return panel;
    }

    private static QuickTagsPanel hudPanel(Container root) {
        for (Component c : root.getComponents()) {
            if (c instanceof QuickTagsPanel p) return p;
            if (c instanceof Container k && hudPanel(k) != null) return hudPanel(k);
        }
        return null;
    }

    /** The closed trade's row whose notes hold the text, once the trade log has it. */
    private Map<String, String> noteRow(Pipper pipper, String note) throws InterruptedException {
        Map<String, String> row = null;
        // Polls every 50 ms; String.valueOf turns a missing notes value into the text "null", so
        // the filter never meets a null.
        for (long end = System.currentTimeMillis() + 10_000; row == null && System.currentTimeMillis() < end; ) {
            row = pipper.tradeLog.trades().stream().filter(r -> String.valueOf(r.get("notes")).contains(note))
                    .findFirst().orElse(null);
            Thread.sleep(50);
        }
        assertNotNull(row, "the closed trade's row holds the note");
        rows.add(row.get("id"));
        return row;
    }

    @Test
    void quickTagOnTheOpenTradeLandsInItsRow() throws Exception {
        Pipper pipper = start();
        // With no fill yet the controller is not available.
        assertFalse(pipper.quickTags.controller.isAvailable(), "no open trade, no tags");
        String tag = "q" + System.nanoTime();
        fill(pipper, tag + "-in", true, 5000);
        SwingUtilities.invokeAndWait(() -> {
            QuickTagsPanel panel = hudPanel();
            assertTrue(panel.isVisible(), "the HUD shows the open trade's tags");
            // Clicks the panel's Focused toggle on the event thread.
            toggle(panel, "Focused").doClick();
        });
        // The click is expected to be recorded under 'E' for Focused.
        assertTrue(pipper.quickTags.controller.isTagSelected('E', "Focused"));
        // Selling one at 5001 closes the long opened at 5000.
        fill(pipper, tag + "-out", false, 5001);

        Map<String, String> row = null;
        for (long end = System.currentTimeMillis() + 10_000; row == null && System.currentTimeMillis() < end; ) {
            // Matches the tag and the entry price in its stored text form, "5000.0"; reduce keeps
            // the last match, so the newest row is picked when earlier runs left others.
            row = pipper.tradeLog.trades().stream().filter(r -> r.get("entryTags") != null
                    && r.get("entryTags").contains("Focused") && "5000.0".equals(r.get("entryPx"))).reduce((a, b) -> b)
                    .orElse(null);
            Thread.sleep(50);
        }
        assertNotNull(row, "the closed trade's row holds the tag");
        rows.add(row.get("id"));
    }

    @Test
    void quickNoteAndTagCarryTheLastPrintAndTheReviewItsMoveFromEntry() throws Exception {
        Pipper pipper = start();
        String note = "n" + System.nanoTime();
        fill(pipper, note + "-in", true, 5000);
        // The price is 5001 divided by 0.25, which is 20004, and the note is expected to show it
        // back as 5001.00.
        pipper.liveTracker.onPrice("ESZ6.CME", 5001 / 0.25);
        TagController tags = pipper.quickTags.controller;
        tags.getTradeKey();
        tags.toggleTag('E', "Focused");
        tags.addNote(note);
        fill(pipper, note + "-out", false, 5001);
        Map<String, String> row = noteRow(pipper, note);
        // The note is prefixed with the last print, 5001.00, and the move 5001 − 5000 = +1.00
        // point from the entry.
        assertTrue(row.get("notes").contains(" at 5001.00, +1.00 pt from entry: " + note), row.get("notes"));
        // The Review day comes from the entry time through dayOf.
        String id = row.get("id"), day = TradeLogStore.dayOf(Long.parseLong(row.get("entryMs")));
        AtomicReference<Boolean> shown = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            pipper.review.pickDay(day);
            pipper.review.select(id);
            // Uses PipperTest.find on Review's during-trade section.
            shown.set(PipperTest.find(pipper.review.duringTrade, JLabel.class).stream()
                    .anyMatch(l -> String.valueOf(l.getText()).contains("5001.00, +1.00 pt from entry \u00b7 Focused")));
        });
        assertTrue(shown.get(), "the Review shows the tag's price and its gain from the entry");
    }

    @Test
    void tagAndNoteMadeFromTheLauncherShowInTheHudsPanel() throws Exception {
        Pipper pipper = start();
        String note = "b" + System.nanoTime();
        fill(pipper, note + "-in", true, 5000);
        AtomicReference<QuickTagsPanel> panel = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> panel.set(hudPanel()));
        TagController tags = pipper.quickTags.controller;
        tags.getTradeKey();
        tags.toggleTag('E', "Focused");
        tags.addNote(note);
        // This empty task lets updates that the controller queued on the event thread run before
        // the panel is read.
        SwingUtilities.invokeAndWait(() -> { });
        SwingUtilities.invokeAndWait(() -> {
            assertTrue(toggle(panel.get(), "Focused").isSelected(), "the launcher's tag is highlighted");
            assertTrue(PipperTest.find(panel.get(), JLabel.class).stream()
                    .anyMatch(l -> String.valueOf(l.getText()).contains(note)), "the launcher's note is listed");
        });
        // Closing at 5000 ends the trade, so noteRow can find the row and record it for removal.
        fill(pipper, note + "-out", false, 5000);
        noteRow(pipper, note);
    }

    @Test
    void noteRightAfterTheEntryFillCarriesItsPrice() throws Exception {
        Pipper pipper = start();
        String note = "s" + System.nanoTime();
        // A short entry: selling one at 5000, closed by the buy below.
        fill(pipper, note + "-in", false, 5000);
        TagController tags = pipper.quickTags.controller;
        tags.getTradeKey();
        tags.addNote(note);
        fill(pipper, note + "-out", true, 5000);
        String notes = noteRow(pipper, note).get("notes");
        // With no price since the entry, the note shows the entry price and "at entry" instead of
        // a point move.
        assertTrue(notes.contains(" at 5000.00, at entry: " + note), notes);
    }
}

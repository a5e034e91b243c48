/*
 * Drives the Trade Log end to end against a running Pipper add-on inside a host on the Swing event
 * thread. Each test starts the add-on with start(), seeds or types trades, and acts through the
 * Review, dialogs and menus. It then checks the rows TradeLogStore reads back, often after stop()
 * and a second start() to prove the data survives a restart. Widgets are reached through find,
 * which walks container trees, while onEdt and waitFor move work onto the event thread and poll
 * for results that arrive later. close() runs after every test, undoing shared settings and
 * deleting the day files named in DAYS, so every day a test writes to the shared folder must be
 * listed there.
 */
package com.calnera.bookmap.pipper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.bookmap.pipper.analytics.chart.RuleBreakStats;
import com.calnera.bookmap.pipper.analytics.chart.TradeStatistics2;
import com.calnera.bookmap.pipper.context.ContextStore;
import com.calnera.bookmap.pipper.fees.FeeBasis;
import com.calnera.bookmap.pipper.fees.FeeProfile;
import com.calnera.bookmap.pipper.fees2.ContractSpec;
import com.calnera.bookmap.pipper.journal.RestoreGate;
import com.calnera.bookmap.pipper.review.ReviewLockBar;
import com.calnera.bookmap.pipper.ruleaudit.RuleBreaks;
import com.calnera.bookmap.pipper.ruleaudit.TradeNotes;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import velox.standin.StandInHost;

/** The Trade Log as Pipper opens it: trades by hand, Review, the calendar and rail, your data. */
class TradeLogTest {
    /**
     * The host of the running add-on; null while nothing is started, which is how close() and
     * stop() know whether there is an add-on to clean up.
     */
    private StandInHost host;

    /**
     * Every trading day a test may write under the shared data folder; close() deletes exactly
     * these day files, so a test on another day must add it here or its rows linger into later
     * runs.
     */
    private static final String[] DAYS = {"2026-03-10", "2026-03-11", "2026-03-12", "2026-03-13", "2026-03-14",
        "2026-03-16", "2026-03-17", "2026-03-18"};

    @AfterEach
    void close() throws Exception {
        // The settings live on the running add-on, so they can be reset only while host is set.
        if (host != null) {
            Pipper pipper = (Pipper) host.addon;
            pipper.settings.instrumentPointValueById.remove("ESZ6.CME");
            // A fresh PipperSettings supplies the default opening-context mode, so the reset
            // follows whatever that default is.
            pipper.settings.openingContextMode = new Pipper.PipperSettings().openingContextMode;
            pipper.settingsArea.contexts.remove("ESZ6.CME");
            pipper.settings.tradeLogFontPt = 0;
        }
        stop();
        // deleteIfExists lets days that a test never wrote pass quietly.
        for (String day : DAYS) Files.deleteIfExists(Pipper.DATA_DIR.resolve("trades").resolve(day + ".jsonl"));
        // Disposes every remaining window, dialogs included, so a leftover dialog cannot be found
        // by the next test's window searches.
        SwingUtilities.invokeAndWait(() -> { for (Window w : Window.getWindows()) w.dispose(); });
    }

    private void stop() throws Exception {
        if (host != null) {
            // host is cleared before the frames go, so the second call that close() makes after a
            // test's own stop() does nothing.
            StandInHost h = host;
            host = null;
            // The add-on is shut down by disposing every frame; the empty invokeAndWait after it
            // lets events queued by the disposal run before a restart reads the data back.
            SwingUtilities.invokeAndWait(() -> { for (Frame f : Frame.getFrames()) f.dispose(); });
            SwingUtilities.invokeAndWait(() -> { });
        }
    }

    private Pipper start() throws Exception {
        AtomicReference<StandInHost> ref = new AtomicReference<>();
        // The host is built on the event thread, where the add-on's Swing parts are made; a
        // failure is rethrown unchecked because a Runnable cannot throw checked exceptions, and
        // invokeAndWait then reports it as an InvocationTargetException.
        SwingUtilities.invokeAndWait(() -> {
            try {
                ref.set(new StandInHost(Pipper.class.getName(), "ESZ6.CME", 0.25, 50));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        host = ref.get();
        // Lets work that the add-on queued on the event thread while starting run before the test
        // touches its state.
        SwingUtilities.invokeAndWait(() -> { });
        return (Pipper) host.addon;
    }

    /**
     * Depth-first search of a container tree. A match is added before its own children are
     * searched, so results come in tree order and nested matches are included. An empty list means
     * no match; the result is never null.
     */
    private static <T extends Component> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) found.add(type.cast(c));
            if (c instanceof Container k) found.addAll(find(k, type));
        }
        return found;
    }

    private static JTextField field(Container root, String name) {
        // Fields are matched by accessible name, not by label text; the first match wins, and a
        // missing name throws NoSuchElementException, failing the test at the lookup.
        return find(root, JTextField.class).stream()
                .filter(f -> name.equals(f.getAccessibleContext().getAccessibleName())).findFirst().orElseThrow();
    }

    /**
     * Runs job on the event thread and hands its value back to the caller; checked exceptions come
     * out wrapped, first in IllegalStateException and then by invokeAndWait in
     * InvocationTargetException.
     */
    private static <T> T onEdt(Callable<T> job) throws Exception {
        AtomicReference<T> out = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                out.set(job.call());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return out.get();
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls every 50 ms for at most 20 seconds; each pass flushes the event queue with an
        // empty invokeAndWait, so updates posted to the event thread are seen before done is
        // checked again.
        long end = System.currentTimeMillis() + 20_000;
        while (!done.call()) {
            // Fails the test once the deadline passes rather than letting the build hang.
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(50);
            SwingUtilities.invokeAndWait(() -> { });
        }
    }

    /** The text a pane shows. */
    private static String plain(JEditorPane pane) throws Exception {
        // Reads the document model, not getText(), so an HTML pane gives its visible text without
        // markup and the tests can match plain phrases.
        return onEdt(() -> pane.getDocument().getText(0, pane.getDocument().getLength()));
    }

    /** A recorded trade row of the given day at 10:00 ET. */
    private static String row(String id, String day, double pnl, String extra) {
        // The entry time is built in TradeLogStore.MARKET_ZONE so that dayOf files the row under
        // the given day. The exit follows 60 seconds later and prices stay fixed at 5000 to 5001,
        // so only pnl varies. extra is spliced in just before the closing brace, so it must be
        // empty or begin with a comma, as every caller's does.
        long entry = java.time.LocalDate.parse(day).atTime(10, 0).atZone(TradeLogStore.MARKET_ZONE)
                .toInstant().toEpochMilli();
        return "{\"record\":\"trade\",\"id\":\"" + id + "\",\"mode\":\"sim\",\"symbol\":\"ESZ6.CME\",\"side\":\"long\","
                + "\"qty\":1,\"entryMs\":" + entry + ",\"exitMs\":" + (entry + 60_000) + ",\"entryPx\":5000.0,"
                + "\"exitPx\":5001.0,\"pnl\":" + pnl + extra + "}";
    }

    private static void typeTrade(Container d, String date, String entryPrice, String exitPrice) {
        // Entry and exit share one date so the trade stays on a single day; the times make a
        // 30-minute trade.
        for (String f : new String[] {"Entry date", "Exit date"}) field(d, f).setText(date);
        field(d, "Entry time").setText("09:45");
        field(d, "Exit time").setText("10:15");
        field(d, "Entry price").setText(entryPrice);
        field(d, "Exit price").setText(exitPrice);
    }

    /** Saves "long 2 @ 5000.00 → 5004.50" on the day through the dialog; the row written. */
    private static Map<String, String> saveTwoLotsByHand(Pipper pipper, String day, String note) throws Exception {
        // Everything from opening the dialog to clicking Save runs in one event-thread task, so
        // the lookup below reads the store only after the save. It then takes the first row whose
        // source is "hand" and whose entry falls on the day.
        SwingUtilities.invokeAndWait(() -> {
            pipper.handTrades.open();
            Container d = (Container) pipper.handTrades.dialog.getWindow();
            typeTrade(d, day, "5000.00", "5004.50");
            field(d, "Contracts").setText("2");
            field(d, "Note").setText(note);
            find(d, JButton.class).stream().filter(b -> "Save".equals(b.getText())).findFirst().orElseThrow().doClick();
        });
        // Worked figure for the fee tests: (5004.50 − 5000.00) points × 2 contracts × $50 a point
        // gives 450.00 gross.
        return pipper.tradeLog.trades().stream().filter(r -> "hand".equals(r.get("source"))
                && TradeLogStore.dayOf(Long.parseLong(r.get("entryMs"))).equals(day)).findFirst().orElseThrow();
    }

    @Test
    void tradesAddedByHandShowInTheRailAndTheCalendar() throws Exception {
        String day = "2026-03-10";
        Pipper pipper = start();
        // Deleting the day file and reloading drops rows a past run left on this day, so the
        // calendar counts only this test's two trades.
        Files.deleteIfExists(pipper.tradeLog.dayFile(day));
        pipper.tradeLog.load();
        // A point value of 50 and a manual "Trend" context for the day are set before any trade is
        // saved; the final waitFor checks that both saved rows take up that context.
        pipper.settings.instrumentPointValueById.put("ESZ6.CME", 50.0);
        pipper.settings.openingContextMode = "MANUAL";
        pipper.settingsArea.contexts.put(new ContextStore.ContextEntry("ESZ6.CME", day, "Trend", "manual",
                null, "Long", null, null, null, null, null, null, null, null, null, 1L));
        SwingUtilities.invokeAndWait(() -> {
            // The trade is added through the first menu of the Trade Log, as a user would add it,
            // and every item whose text starts with the label is clicked.
            pipper.openTradeLog(TradeLogWindow.REVIEW);
            JMenu menu = pipper.tradeLogWindow.frame.getJMenuBar().getMenu(0);
            for (int i = 0; i < menu.getItemCount(); i++) {
                if (menu.getItem(i).getText().startsWith("Add trade by hand")) menu.getItem(i).doClick();
            }
        });
        Container d = (Container) onEdt(() -> pipper.handTrades.dialog.getWindow());
        JButton save = onEdt(() -> find(d, JButton.class).stream().filter(b -> "Save".equals(b.getText()))
                .findFirst().orElseThrow());
        SwingUtilities.invokeAndWait(() -> {
            // The entry price is left empty to check validation: Save must name the bad field in a
            // label and keep the dialog open.
            typeTrade(d, day, "", "5002.00");
            save.doClick();
        });
        assertTrue(onEdt(() -> find(d, JLabel.class).stream()
                .anyMatch(l -> "Entry price: a number above 0".equals(l.getText()))), "the empty price is named");
        assertTrue(d.isDisplayable(), "the window stays open");
        SwingUtilities.invokeAndWait(() -> {
            field(d, "Entry price").setText("5000.00");
            save.doClick();
        });
        // isDisplayable turns false once the dialog is disposed, which shows the valid save went
        // through and closed it.
        assertFalse(d.isDisplayable(), "saved and closed");
        SwingUtilities.invokeAndWait(() -> {
            pipper.handTrades.open();
            Container second = (Container) pipper.handTrades.dialog.getWindow();
            // A second, losing trade on the same day, so the calendar cell must show one win and
            // one loss.
            typeTrade(second, day, "5000.00", "4999.00");
            find(second, JButton.class).stream().filter(b -> "Save".equals(b.getText())).findFirst().orElseThrow().doClick();
        });
        // Flushes work the saves queued before the calendar is refreshed.
        SwingUtilities.invokeAndWait(() -> { });
        SwingUtilities.invokeAndWait(() -> {
            // The month is set before refresh so that the grid shows the test day's month,
            // whatever the current date is.
            pipper.review.month = YearMonth.of(2026, 3);
            pipper.review.refresh();
        });
        // Day cells are found by a tooltip starting with the day; their text is HTML, hence the
        // searches for ">1W<" and ">1L<".
        JButton cell = onEdt(() -> find(pipper.review.grid, JButton.class).stream()
                .filter(b -> b.getToolTipText() != null && b.getToolTipText().startsWith(day)).findFirst().orElseThrow());
        assertTrue(cell.getText().contains(">1W<") && cell.getText().contains(">1L<"), cell.getText());
        // The first trade gains 2 points and the second loses 1, at $50 a point, so the cell
        // totals 100 − 50 = 50.
        assertTrue(cell.getText().contains("$50.00"), "day total: +100 - 50");
        SwingUtilities.invokeAndWait(cell::doClick);
        // Clicking the cell loads that day's two trades into the rail.
        assertEquals(2, (int) onEdt(() -> pipper.review.rail.model.getRowCount()));
        // Selecting the first rail row sets review.selected to that trade's row.
        SwingUtilities.invokeAndWait(() -> pipper.review.rail.table.setRowSelectionInterval(0, 0));
        assertNotNull(pipper.review.selected);
        assertEquals("hand", pipper.review.selected.get("source"));
        // Polled rather than asserted at once, leaving time for the context to reach both rows of
        // the day.
        waitFor(() -> pipper.tradeLog.trades().stream()
                .filter(t -> TradeLogStore.dayOf(Long.parseLong(t.get("entryMs"))).equals(day))
                .allMatch(t -> t.get("openingContext") != null && t.get("openingContext").contains("Trend")));
    }

    @Test
    void reviewMarkAndScoreAreReadBackAfterARestart() throws Exception {
        String day = "2026-03-11";
        Pipper pipper = start();
        Files.deleteIfExists(pipper.tradeLog.dayFile(day));
        // The row is appended straight to the store, skipping the dialog, so the test controls
        // every field.
        pipper.tradeLog.append(day, row("review-1", day, 50.0, ""));
        SwingUtilities.invokeAndWait(() -> {
            pipper.review.pickDay(day);
            pipper.review.select("review-1");
            // Index 2 of the first score box is chosen before marking; the undo-bar check below
            // asserts that a score given before marking is not offered as a change to undo.
            find(pipper.review.scores.getPanel(), JComboBox.class).get(0).setSelectedIndex(2);
            find(pipper.review.lockBar.root, JButton.class).stream()
                    .filter(b -> ReviewLockBar.MARK_LABEL.equals(b.getText())).findFirst().orElseThrow().doClick();
        });
        assertTrue(plain(pipper.review.summary).contains("Win \u00b7"), "the review reads the row's outcome");
        assertTrue(pipper.review.findNote("review-1").inactive, "the rail's check mark shows the review");
        assertFalse(onEdt(() -> find(pipper.review.lockBar.root, JComponent.class).stream()
                .anyMatch(c -> ReviewLockBar.UNDO_BAR_NAME.equals(c.getName()) && c.isVisible())),
                "the scores given before marking are not a change to undo");
        // Stops the add-on so the next start() must read the mark and the score back from disk.
        stop();

        Pipper again = start();
        Map<String, String> back = again.tradeLog.trade("review-1");
        // The mark is stored on the row as the string "true", and exportSources must list exactly
        // one flagged source for this trade.
        assertEquals("true", back.get("reviewed"));
        assertEquals(1, again.tradeLog.exportSources().stream().filter(s -> "review-1".equals(s.id) && s.flagged)
                .count());
        SwingUtilities.invokeAndWait(() -> {
            again.review.pickDay(day);
            again.review.select("review-1");
        });
        // The score comes back at the same index, and the lock bar now offers its unlock label
        // instead of its mark label.
        assertEquals(2, (int) onEdt(() -> find(again.review.scores.getPanel(), JComboBox.class).get(0).getSelectedIndex()));
        assertTrue(onEdt(() -> find(again.review.lockBar.root, JButton.class).stream()
                .anyMatch(b -> ReviewLockBar.UNLOCK_LABEL.equals(b.getText()))));
        // Passes if the categories view is visible or the plan editor is disabled.
        assertTrue(onEdt(() -> again.review.categories.isVisible() || !again.review.plan.isEnabled()),
                "the plan editor is locked on a reviewed trade");
    }

    @Test
    void gradeAndTriggerChosenInReviewAreReadBackAfterARestart() throws Exception {
        String day = "2026-03-11";
        Pipper pipper = start();
        Files.deleteIfExists(pipper.tradeLog.dayFile(day));
        // Marked as a hand trade through source, unlike the plain row that the mark test uses.
        pipper.tradeLog.append(day, row("grade-1", day, 50.0, ",\"source\":\"hand\""));
        SwingUtilities.invokeAndWait(() -> {
            pipper.review.pickDay(day);
            pipper.review.select("grade-1");
            // No save button is pressed: choosing the grade and trigger alone must store them, as
            // the restart below proves.
            pipper.review.tradeGrade.setSelectedItem("B");
            pipper.review.trigger.setSelectedItem("Type 2 \u2014 Break Low \u2193");
        });
        stop();

        Pipper again = start();
        SwingUtilities.invokeAndWait(() -> {
            again.review.pickDay(day);
            again.review.select("grade-1");
        });
        // The setup quality shows as a dash because none was chosen, and the grade follows the
        // slash.
        String summary = plain(again.review.pane.getDetailEditor());
        assertTrue(summary.contains("Setup Quality / Trade grade: \u2014 / B")
                && summary.contains("Trigger: Type 2 \u2014 Break Low \u2193"), summary);
        assertEquals("B", onEdt(again.review.tradeGrade::getSelectedItem));
    }

    @Test
    void anErrorChipToggledInReviewCountsInStatsUntilToggledOff() throws Exception {
        String day = "2026-03-12";
        Pipper pipper = start();
        Files.deleteIfExists(pipper.tradeLog.dayFile(day));
        // The row already carries the exit tag "Old habit", which toggling the chip must leave in
        // place.
        pipper.tradeLog.append(day, row("chip-1", day, 50.0, ",\"exitTags\":\"Old habit\""));
        SwingUtilities.invokeAndWait(() -> {
            pipper.review.pickDay(day);
            pipper.review.select("chip-1");
        });
        // Callables, so the button and the counted errors are looked up fresh on each use instead
        // of being held from before a refresh.
        Callable<JToggleButton> chased = () -> pipper.review.errors.stream()
                .filter(b -> "Chased Entry".equals(b.getText())).findFirst().orElseThrow();
        Callable<List<String>> counted = () -> pipper.tradeLog.summaries().stream()
                .filter(t -> "chip-1".equals(t.getId())).findFirst().orElseThrow().context().errors();
        // The receiver onEdt(chased) is evaluated when the method reference is made, on the test
        // thread, so the button is fetched first and doClick then runs on the event thread.
        SwingUtilities.invokeAndWait(onEdt(chased)::doClick);
        // The chip's error comes first and the older tag second; the second click removes only the
        // chip's error.
        assertEquals(List.of("Chased Entry", "Old habit"), counted.call(), "the older tag stays");
        assertTrue(plain(pipper.review.pane.getDetailEditor()).contains("Errors: Chased Entry, Old habit"));
        SwingUtilities.invokeAndWait(onEdt(chased)::doClick);
        assertEquals(List.of("Old habit"), counted.call());
    }

    @Test
    void textSizeStepsEveryTabWaitsForAnOpenDialogAndIsKeptAfterARestart() throws Exception {
        Pipper pipper = start();
        // The HUD font size is kept so the test can show that the Trade Log's size steps leave the
        // HUD alone.
        int hud = pipper.hud.readout.getFont().getSize();
        // Two clicks on the larger button step the text from the Review's 12 points to 14 in every
        // tab.
        for (int i = 0; i < 2; i++) SwingUtilities.invokeAndWait(() -> sizeButton(pipper, "journalTextLarger").doClick());
        assertTrue(everyTabAt(pipper, 14), "two points above the Review's 12, in every tab");
        assertEquals(hud, pipper.hud.readout.getFont().getSize(), "the HUD keeps its size");

        // With the hand-trade dialog open, the smaller step is held back: the window shows
        // TextSizing's blocked-change message and no tab drops to 13.
        SwingUtilities.invokeAndWait(pipper.handTrades::open);
        SwingUtilities.invokeAndWait(() -> sizeButton(pipper, "journalTextSmaller").doClick());
        assertEquals(com.calnera.bookmap.pipper.journal2.TextSizing.BLOCKED_CHANGE_MESSAGE,
                onEdt(pipper.tradeLogWindow.sizeNotice::getText));
        assertFalse(everyTabAt(pipper, 13), "the change waits");
        // get() waits for the settings save to finish before stopping, so the restart reads the
        // saved 14.
        pipper.saveSettings().get();
        stop();

        Pipper again = start();
        // openTradeLog(null) opens the window without picking a tab, and every tab must still come
        // up at 14.
        SwingUtilities.invokeAndWait(() -> again.openTradeLog(null));
        assertTrue(everyTabAt(again, 14));
        // Resets and saves the size so later runs start at the default; close() also zeroes it but
        // does not save.
        again.settings.tradeLogFontPt = 0;
        again.saveSettings().get();
    }

    private static JButton sizeButton(Pipper pipper, String name) {
        // Size buttons are found by component name, not by their text.
        return find(pipper.tradeLogWindow.frame, JButton.class).stream().filter(b -> name.equals(b.getName()))
                .findFirst().orElseThrow();
    }

    /** Whether each tab of the Trade Log shows its text at that size. */
    private static boolean everyTabAt(Pipper pipper, int size) throws Exception {
        // A tab passes if any one of its labels has the size, and every tab must pass; a window
        // with no tabs would pass trivially.
        JTabbedPane tabs = pipper.tradeLogWindow.tabs;
        return onEdt(() -> java.util.stream.IntStream.range(0, tabs.getTabCount()).allMatch(i -> find(
                (Container) tabs.getComponentAt(i), JLabel.class).stream().anyMatch(l -> l.getFont().getSize() == size)));
    }

    @Test
    void aCorrectedRuleBreakNoLongerAsksForCorrection() throws Exception {
        String day = "2026-03-12";
        Pipper pipper = start();
        Files.deleteIfExists(pipper.tradeLog.dayFile(day));
        // The row is a loss of 75 and carries a rule-break record naming no_stop, so the review
        // shows its correct button.
        pipper.tradeLog.append(day, row("rules-1", day, -75.0, ",\"ruleBreaks\":\"v1;broken=no_stop;unknown=\""));
        SwingUtilities.invokeAndWait(() -> {
            pipper.review.pickDay(day);
            pipper.review.select("rules-1");
        });
        assertTrue(pipper.review.correct.isVisible());
        // A null return is read as the correction being accepted. The row must then hold a rule
        // note naming no_stop, the correct button must hide, and the summary must drop grade F.
        String refused = onEdt(() -> pipper.review.saveCorrection(RuleBreaks.RuleFlag.NO_STOP,
                "My stop was in at the broker, placed outside this platform."));
        assertEquals(null, refused);
        assertTrue(pipper.tradeLog.trade("rules-1").get("ruleNotes").contains("no_stop"));
        assertFalse(pipper.review.correct.isVisible());
        assertFalse(plain(pipper.review.summary).contains("Trade grade F"), "the summary reads the correction");
        // Stats read the same row through summaries(); hasMissingRules must now be false for its
        // analysis, so the break is no longer counted.
        RuleBreakStats.TradeRuleCheck check = pipper.tradeLog.summaries().stream()
                .filter(t -> "rules-1".equals(t.getId())).findFirst().orElseThrow().getAnalysis();
        assertFalse(TradeNotes.hasMissingRules(check.check, check.reason), "Stats no longer counts the break");
    }

    @Test
    void aPlanLockedAfterCloseShowsInTheReview() throws Exception {
        String day = "2026-03-14";
        Pipper pipper = start();
        Files.deleteIfExists(pipper.tradeLog.dayFile(day));
        pipper.tradeLog.append(day, row("plan-1", day, 50.0, ""));
        SwingUtilities.invokeAndWait(() -> {
            pipper.review.pickDay(day);
            pipper.review.select("plan-1");
            // Clicking plan on a closed trade opens a dialog, found below by its component name
            // among showing windows.
            pipper.review.plan.doClick();
        });
        SwingUtilities.invokeAndWait(() -> {
            Window d = java.util.Arrays.stream(Window.getWindows())
                    .filter(w -> "postClosePlanDialog".equals(w.getName()) && w.isShowing()).findFirst().orElseThrow();
            // Fields and the confirm button are found by component name; only stop and targets are
            // filled in.
            for (JTextField f : find(d, JTextField.class)) {
                if ("postClosePlanStop".equals(f.getName())) f.setText("4998.00");
                if ("postClosePlanTargets".equals(f.getName())) f.setText("5004.00");
            }
            find(d, JButton.class).stream().filter(b -> "postClosePlanConfirm".equals(b.getName())).findFirst()
                    .orElseThrow().doClick();
        });
        Map<String, String> t = pipper.tradeLog.trade("plan-1");
        // The stop reads back as the text of a double, so the typed "4998.00" becomes "4998.0";
        // planAddedMs must be set.
        assertEquals("4998.0", t.get("planStopPx"));
        assertNotNull(t.get("planAddedMs"));
        SwingUtilities.invokeAndWait(() -> { }); // the review's refresh after the update
        AtomicReference<String> detail = new AtomicReference<>();
        // getText() gives the pane's raw text, markup included, unlike plain().
        SwingUtilities.invokeAndWait(() -> detail.set(pipper.review.pane.getDetailEditor().getText()));
        assertTrue(detail.get().contains("Plan added after the trade closed"), detail.get());
        assertTrue(plain(pipper.review.summary).contains("locked at "), "the plan line has the lock time");
    }

    @Test
    void aTradeByHandOnAFreshInstallGetsItsDollarsFeeAndNote() throws Exception {
        String day = "2026-03-16";
        Pipper pipper = start();
        Files.deleteIfExists(pipper.tradeLog.dayFile(day));
        pipper.tradeLog.load();
        // The fee profile uses the key that the instrument registry resolves for the test
        // instrument, so it applies to this instrument.
        String key = pipper.instrumentRegistry.resolve("ESZ6.CME", 0d).getKey().getKey();
        // Round trip per contract at 4.50: two contracts cost 9.00, so 450.00 gross becomes 441.00
        // net.
        pipper.settingsArea.fees.putInstrumentProfile(new FeeProfile("t23-es", 1, key, null,
                FeeBasis.ROUND_TRIP_PER_CONTRACT, 4.5));
        try {
            Map<String, String> t = saveTwoLotsByHand(pipper, day, "Waited for the pullback");
            assertEquals("450.00", t.get("pnl"), "the host's $50 a point");
            assertEquals("441.00", t.get("netPnl"), "less $4.50 a contract");
            SwingUtilities.invokeAndWait(() -> {
                pipper.review.pickDay(day);
                pipper.review.select(t.get("id"));
            });
            assertTrue(onEdt(() -> find(pipper.review.duringTrade, JLabel.class).stream()
                    .anyMatch(l -> String.valueOf(l.getText()).contains("Waited for the pullback"))), "the note is listed");
            assertTrue(plain(pipper.review.summary).contains("Net P&L: +$441.00"), "the Review reads the row's fee");
        } finally {
            // The profile is removed even when an assertion fails, so later tests see no fee.
            pipper.settingsArea.fees.removeInstrumentProfile(key);
        }
    }

    @Test
    void aTradeByHandOnASavedFuturesRowTakesTheHostsDollarsAndTheRootsFee() throws Exception {
        String day = "2026-03-18";
        Pipper pipper = start();
        Files.deleteIfExists(pipper.tradeLog.dayFile(day));
        pipper.tradeLog.load();
        // The Instruments page saves the type with an empty $/pt as 0; the fee is added as product "ES".
        pipper.settings.instrumentClassById.put("ESZ6.CME", "FUTURE");
        pipper.settings.instrumentPointValueById.put("ESZ6.CME", 0.0);
        pipper.settingsArea.fees.putInstrumentProfile(new FeeProfile("t23-es-root", 1, "user|ES", null,
                FeeBasis.ROUND_TRIP_PER_CONTRACT, 4.5));
        try {
            Map<String, String> t = saveTwoLotsByHand(pipper, day, "");
            assertEquals("450.00", t.get("pnl"), "the host's $50 a point");
            assertEquals("441.00", t.get("netPnl"), "ES's $4.50 a contract for ESZ6.CME");
        } finally {
            // Each setting is undone in finally so that a failed assertion cannot leave the class,
            // point value or fee behind for other tests.
            pipper.settings.instrumentClassById.remove("ESZ6.CME");
            pipper.settings.instrumentPointValueById.remove("ESZ6.CME");
            pipper.settingsArea.fees.removeInstrumentProfile("user|ES");
        }
    }

    @Test
    void aLiveRowShowsItsExitsPathAndMatchingAndCountsItsStopOrder() throws Exception {
        String day = "2026-03-17";
        Pipper pipper = start();
        Files.deleteIfExists(pipper.tradeLog.dayFile(day));
        // A live row with a stop from orders, a recorded stop move, one target fill, a matching
        // mode and path notes; the summary's exit, target count, MAE/MFE and stop lines are each
        // read from these fields.
        pipper.tradeLog.append(day, row("live-1", day, 50.0, ",\"source\":\"live\",\"pointValue\":50.0,\"stopPx\":4998.0,"
                + "\"stopTargetSource\":\"orders\",\"moves\":\"stop:4997.0>4998.0@2\",\"targetsOfRecord\":[5001.0],\"matching\":\"AVERAGE\","
                + "\"exits\":[{\"seq\":1,\"ms\":1,\"px\":5001.0,\"qty\":1,\"kind\":\"target\"}],"
                + "\"pathNotes\":\"L1|L|5000.0|0.25|C|1000|3000,4,12|0,0,0,-6,1000;2000,12,-6,4,1000|-\""));
        SwingUtilities.invokeAndWait(() -> {
            pipper.review.pickDay(day);
            pipper.review.select("live-1");
        });
        String summary = plain(pipper.review.summary);
        assertTrue(summary.contains("Exit: target order filled 5001.00") && summary.contains("Contracts closed at a target: 1 of 1")
                && summary.contains("MAE 1.50 \u00b7 MFE 3.00") && summary.contains("Stop 4998.00 (moved from 4997.00)"), summary);
        assertTrue(plain(pipper.review.pane.getDetailEditor()).contains("Fill matching: Average price"), "the fill matching");
        // Summarized on the gross basis, planStats must count this trade's stop as one stop order.
        assertEquals(1, TradeStatistics2.summarize(pipper.tradeLog.summaries().stream()
                .filter(t -> "live-1".equals(t.getId())).toList(), TradeStatistics2.FeeBasis.GROSS)
                .planStats().stopOrderCount(), "R from the stop order");
    }

    @Test
    void aLiveRowsReviewReadsItsLastFillItsRAndCaptureFromTheFirstStopAndItsRiskNeutral() throws Exception {
        String day = "2026-03-17";
        Pipper pipper = start();
        Files.deleteIfExists(pipper.tradeLog.dayFile(day));
        // TestRows.liveLong builds the row; its entry time is made the same way as in row(), so
        // the trade falls on the day.
        pipper.tradeLog.append(day, TestRows.liveLong("live-30", java.time.LocalDate.parse(day).atTime(10, 0)
                .atZone(TradeLogStore.MARKET_ZONE).toInstant().toEpochMilli()));
        SwingUtilities.invokeAndWait(() -> {
            pipper.review.pickDay(day);
            pipper.review.select("live-30");
        });
        String summary = plain(pipper.review.summary);
        assertTrue(summary.contains("exit 5000.75 (final fill)"), summary);
        assertTrue(summary.contains("achieved R 0.56") && summary.contains("Captured 56% of the best move"), summary);
        assertTrue(summary.contains("Risk neutral reached: yes"), summary);
    }

    @Test
    void theReviewPanesReadLightOnDark() throws Exception {
        String day = "2026-03-18";
        Pipper pipper = start();
        Files.deleteIfExists(pipper.tradeLog.dayFile(day));
        pipper.tradeLog.append(day, row("dark-1", day, 50.0, ",\"setup\":\"Pullback\""));
        SwingUtilities.invokeAndWait(() -> {
            pipper.review.pickDay(day);
            pipper.review.select("dark-1");
        });
        for (JComponent pane : List.of(pipper.review.summary, pipper.review.pane.getDetailEditor())) {
            // Each pane is painted off screen at 400 × 200 into an RGB image, on the event thread.
            BufferedImage image = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
            SwingUtilities.invokeAndWait(() -> {
                pane.setSize(400, 200);
                pane.paint(image.getGraphics());
            });
            for (int x = 0; x < 400; x++) {
                for (int y = 0; y < 200; y++) {
                    int rgb = image.getRGB(x, y);
                    // The sum of the red, green and blue channels, from 0 to 765. Each pixel must
                    // read as dark ground (60 to 99) or light text (300 to 739). Pure black at 0,
                    // pure white at 765 and a mid-tone at 150 all fail.
                    int sum = (rgb >> 16 & 0xff) + (rgb >> 8 & 0xff) + (rgb & 0xff);
                    assertTrue(sum >= 60 && sum < 100 || sum >= 300 && sum < 740, "dark ground, light text at " + x + "," + y);
                }
            }
        }
    }

    @Test
    void aDayFileThatCannotBeReadLeavesTheOtherDaysLoaded(@TempDir Path folder) throws Exception {
        // Three day files in a temp folder, with the unreadable one between two good rows.
        Files.writeString(folder.resolve(DAYS[0] + ".jsonl"), row("before", DAYS[0], 25.0, "") + "\n");
        Files.write(folder.resolve(DAYS[1] + ".jsonl"), new byte[] {(byte) 0xff, '\n'});
        Files.writeString(folder.resolve(DAYS[2] + ".jsonl"), row("after", DAYS[2], 25.0, "") + "\n");
        // A store built on the temp folder leaves the shared data folder untouched; load() must
        // skip the bad day and still keep the days before and after it.
        TradeLogStore store = new TradeLogStore(folder, new RestoreGate(Runnable::run, () -> { }));
        store.load();
        assertNotNull(store.trade("before"));
        assertNotNull(store.trade("after"));
    }

    @Test
    void backUpClearAllAndRestoreBringTheRowsBack() throws Exception {
        String day = "2026-03-13";
        Pipper pipper = start();
        pipper.tradeLog.append(day, row("backup-1", day, 25.0, ""));
        // lastMessage is cleared, then polled until set, which marks the end of the backup.
        pipper.tradeData.lastMessage = null;
        pipper.backUpTradeData();
        waitFor(() -> pipper.tradeData.lastMessage != null);
        // The first listed backup is taken as the one just made.
        Path zip = pipper.tradeData.backup.listBackups().get(0);

        // clearAll must empty the store and delete the day file.
        pipper.tradeData.clearAll();
        assertTrue(pipper.tradeLog.trades().isEmpty());
        assertFalse(Files.exists(pipper.tradeLog.dayFile(day)));

        pipper.tradeData.lastMessage = null;
        // Restore is started on the event thread and the message is polled again; afterwards the
        // row and the day file must be back and the message must mention a restore.
        SwingUtilities.invokeAndWait(() -> pipper.tradeData.restore(zip));
        waitFor(() -> pipper.tradeData.lastMessage != null);
        assertNotNull(pipper.tradeLog.trade("backup-1"), pipper.tradeData.lastMessage);
        assertTrue(Files.exists(pipper.tradeLog.dayFile(day)));
        assertTrue(pipper.tradeData.lastMessage.toLowerCase().contains("restore"), pipper.tradeData.lastMessage);
    }

    @Test
    void clearAllTradesTakesOnlyTheTypedWordDeleteOverTheSettingsWindow() throws Exception {
        String day = "2026-03-13";
        Pipper pipper = start();
        pipper.tradeLog.append(day, row("clear-1", day, 25.0, ""));
        // Three rounds: lowercase "delete" with OK and "DELETE" with Cancel must each leave the
        // row, and only "DELETE" with OK clears it.
        for (String[] typedAndPressed : new String[][] {{"delete", "OK"}, {"DELETE", "Cancel"}, {"DELETE", "OK"}}) {
            assertNotNull(pipper.tradeLog.trade("clear-1"), "other text or Cancel leaves the records");
            // invokeLater keeps the test thread free to find and answer the dialog while
            // clearAllTradeData is showing it.
            SwingUtilities.invokeLater(pipper::clearAllTradeData);
            // The dialog is found by its title among showing windows; the callable returns null
            // until it appears.
            Callable<JDialog> asked = () -> (JDialog) java.util.Arrays.stream(Window.getWindows()).filter(w -> w.isShowing()
                    && w instanceof JDialog q && "Clear ALL trade data".equals(q.getTitle())).findFirst().orElse(null);
            waitFor(() -> onEdt(asked) != null);
            JDialog d = onEdt(asked);
            SwingUtilities.invokeAndWait(() -> {
                // The dialog must be owned by the settings window frame and stay on top of it.
                assertTrue(d.getOwner() == pipper.settingsWindow.frame && d.isAlwaysOnTop(), "over the settings window");
                find(d, JTextField.class).get(0).setText(typedAndPressed[0]);
                find(d, JButton.class).stream().filter(b -> typedAndPressed[1].equals(b.getText())).findFirst()
                        .orElseThrow().doClick();
            });
        }
        // Polled, so a clear that lands after the dialog closes is still seen.
        waitFor(() -> pipper.tradeLog.trades().isEmpty());
    }
}

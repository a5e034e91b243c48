package com.calnera.bookmap.pipper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.bookmap.pipper.analytics.chart.StatsPanel;
import com.calnera.bookmap.pipper.context.ContextCodec;
import com.calnera.bookmap.pipper.context.OpeningContext;
import com.calnera.bookmap.pipper.fees2.ContractSpec;
import com.calnera.bookmap.pipper.json.TradeJson;
import com.calnera.bookmap.pipper.prompt.AiAnalysisPanel;
import com.calnera.bookmap.pipper.review.ReviewLockBar;
import com.calnera.bookmap.pipper.review.ReviewTexts;
import com.calnera.bookmap.pipper.ruleaudit.RuleBreaks;
import com.calnera.bookmap.pipper.ruleaudit.TradeNotes;
import com.calnera.bookmap.pipper.whatif.WhatIfPanel2;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import velox.standin.StandInHost;

/** The Stats tab of the Trade Log, computed from trades given to the trade log as rows. */
class StatsAreaTest {
    /**
     * Day key that every row is appended under; close deletes this day's file after each test.
     */
    private static final String DAY = "2026-03-02";
    /** 2026-03-02 15:00 UTC, a Monday in New York. */
    private static final long T0 = 1_772_463_600_000L;
    /**
     * Set by start; close disposes its frame on the Swing thread.
     */
    private StandInHost host;
    /**
     * Taken from host.addon in start; it stays null when start never ran, and close checks for
     * that before using it.
     */
    private Pipper pipper;

    /**
     * Teardown order matters: settings are saved while the add-on is still alive, then frames are
     * disposed, then the day file is removed using the add-on's own log path.
     */
    @AfterEach
    void close() throws Exception {
        if (pipper != null) {
            // A size tried in "Trade a different size" is a saved setting: the next test starts without it.
            Pipper.PipperSettings defaults = new Pipper.PipperSettings();
            // Both the size and its open state are copied from a fresh PipperSettings, so they
            // hold the default values and not values left by a test.
            pipper.settings.statsUniformSize = defaults.statsUniformSize;
            pipper.settings.statsUniformSizeOpen = defaults.statsUniformSizeOpen;
            // Blocks for up to 5 s on the save, so the reset is on disk before the next test's
            // Pipper reads its settings; a timeout throws and fails the teardown.
            pipper.saveSettings().get(5, java.util.concurrent.TimeUnit.SECONDS);
        }
        if (host != null) SwingUtilities.invokeAndWait(() -> host.frame.dispose());
        // Covers every frame the application created, not only the host's, so no window of this
        // test stays open into the next.
        SwingUtilities.invokeAndWait(() -> { for (Frame f : Frame.getFrames()) f.dispose(); });
        // Runs last, after disposal, so the next test's start finds no rows from this day.
        if (pipper != null) Files.deleteIfExists(pipper.tradeLog.dayFile(DAY));
    }

    /**
     * Builds the host on the Swing thread because it creates components. A checked exception is
     * wrapped in IllegalStateException, which invokeAndWait hands back as an
     * InvocationTargetException.
     */
    private Pipper start() throws Exception {
        // A lambda cannot assign a local variable, so the host comes back out through this holder.
        AtomicReference<StandInHost> ref = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                ref.set(new StandInHost(Pipper.class.getName(), "ESZ6.CME", 0.25, 50));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        host = ref.get();
        pipper = (Pipper) host.addon;
        // Only the trades given here count, whatever an earlier test left behind.
        pipper.tradeLog.clearAll();
        // Opens the log on the Stats tab only after clearAll, so the first computation already
        // sees an empty log.
        SwingUtilities.invokeAndWait(() -> pipper.openTradeLog(TradeLogWindow.STATS));
        return pipper;
    }

    /** Appends one closed trade row: minute {@code i} of the day, its setup, size and P&L. */
    private void trade(int i, String setup, String exit, int contracts, double pnl) {
        // Entry is minute i after T0; for example i = 3 gives T0 + 180 000 ms, with the exit 30 s
        // later.
        long entry = T0 + i * 60_000L;
        // Each row has id "s17-" plus i, so a repeated i would repeat an id. The row is a live
        // long at 5000 with no exitPx and no stop, and its netPnl is pnl minus 2. That $2 per row
        // is why three trades grossing $120 come to $114 net with $6 of fees.
        pipper.tradeLog.append(DAY, "{\"record\":\"trade\",\"id\":\"s17-" + i + "\",\"mode\":\"live\""
                + ",\"source\":\"live\",\"symbol\":\"ESZ6\",\"side\":\"long\",\"qty\":" + contracts
                + ",\"entryMs\":" + entry + ",\"exitMs\":" + (entry + 30_000L) + ",\"entryPx\":5000"
                + ",\"pnl\":" + pnl + ",\"netPnl\":" + (pnl - 2) + ",\"pointValue\":50"
                + ",\"setup\":\"" + setup + "\",\"exitReason\":\"" + exit + "\",\"notes\":\"note of trade " + i + "\"}");
    }

    /**
     * Gross is 100 - 40 + 60 = $120 from 2 wins and 1 loss, which gives the 66.7% win rate. The
     * setups are Breakout twice and Fade once, with exits target, stop and target.
     */
    private void threeTrades() throws Exception {
        start();
        trade(1, "Breakout", "target", 1, 100);
        trade(2, "Breakout", "stop", 1, -40);
        trade(3, "Fade", "target", 1, 60);
    }

    /** A trade by hand on ESZ6.CME with its stop, held {@code heldMs}, as "Add trade by hand…" records it. */
    private void handRow(String id, String side, int qty, long entryMs, long heldMs, double entryPx, double exitPx,
            double pnl, double stopPx) throws Exception {
        // Unlike trade rows, these are sim rows from the hand source. The symbol carries the .CME
        // suffix, the row has an exitPx and a stopPx, and it has no netPnl, setup or exit reason.
        // The exit falls heldMs after the entry.
        pipper.tradeLog.append(DAY, "{\"record\":\"trade\",\"id\":\"" + id + "\",\"mode\":\"sim\",\"source\":\"hand\""
                + ",\"symbol\":\"ESZ6.CME\",\"side\":\"" + side + "\",\"qty\":" + qty + ",\"entryMs\":" + entryMs
                + ",\"exitMs\":" + (entryMs + heldMs) + ",\"entryPx\":" + entryPx + ",\"exitPx\":" + exitPx
                + ",\"pnl\":" + pnl + ",\"pointValue\":50.0,\"stopPx\":" + stopPx + "}");
    }

    /** The no-stop short (minute 1, a rule break) and the live long of {@link TestRows#liveLong} (minute 2). */
    private void liveRows() throws Exception {
        start();
        // The short enters at minute 1, and the long is appended at minute 2, 60 s later.
        long entry = T0 + 60_000L;
        // The short's ruleBreaks string flags no_stop, so it counts as a rule break.
        pipper.tradeLog.append(DAY, "{\"record\":\"trade\",\"id\":\"s30-short\",\"mode\":\"live\",\"source\":\"live\""
                + ",\"symbol\":\"ESZ6.CME\",\"side\":\"short\",\"qty\":1,\"entryMs\":" + entry + ",\"exitMs\":"
                + (entry + 30_000L) + ",\"entryPx\":5001.0,\"exitPx\":5002.0,\"pnl\":-50.0,\"netPnl\":-54.5"
                + ",\"pointValue\":50.0,\"exitReason\":\"market\",\"ruleBreaks\":\"v1;broken=no_stop;unknown=\"}");
        pipper.tradeLog.append(DAY, TestRows.liveLong("s30-long", entry + 60_000L));
    }

    /**
     * Joins the accessible name of every component under the quick cards with " | ", so a single
     * contains check can cover all the cards.
     */
    private String quickCards() {
        return String.join(" | ", names(pipper.statsArea.quick, Component.class));
    }

    /** Waits (up to 60 s) until the text read on the Swing thread satisfies the check. */
    private static String await(Supplier<String> read, java.util.function.Predicate<String> ok) throws Exception {
        // Holds the last text read, so the timeout message can show what the screen last showed.
        AtomicReference<String> seen = new AtomicReference<>();
        long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end) {
            // The text is read on the Swing thread each time, with a 100 ms pause between reads.
            SwingUtilities.invokeAndWait(() -> seen.set(read.get()));
            if (ok.test(seen.get())) return seen.get();
            Thread.sleep(100);
        }
        throw new AssertionError("timed out; last seen: " + seen.get());
    }

    /**
     * Depth first, it keeps components of the given type that have a non-null accessible name, and
     * it still descends into children whose parent was not kept.
     */
    private static List<String> names(Container root, Class<?> type) {
        List<String> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            String name = c.getAccessibleContext().getAccessibleName();
            if (type.isInstance(c) && name != null) found.add(name);
            if (c instanceof Container k) found.addAll(names(k, type));
        }
        return found;
    }

    @Test
    void quickOverviewShowsTheCountNetAndWinRateOfTheLoggedTrades() throws Exception {
        // 100 - 40 + 60 = $120 over 3 trades; 2 of 3 are wins, which shows as 66.7%.
        threeTrades();
        // Waiting for the trade count first means the assertions read the finished result, not the
        // empty one.
        String cards = await(this::quickCards, t -> t.contains("Gross, 3 trades"));
        assertTrue(cards.contains("Selected P&L: $120.00. Gross, 3 trades"), cards);
        assertTrue(cards.contains("Win rate: 66.7%. 2 wins, 1 loss"), cards);
    }

    @Test
    void aFilterChangeRecomputes() throws Exception {
        threeTrades();
        await(this::quickCards, t -> t.contains("Gross, 3 trades"));
        SwingUtilities.invokeAndWait(() -> {
            // The exit filter is the combo whose first item is "All exits". Picking "Stop" leaves
            // only trade 2, so the cards show -$40 over 1 trade.
            for (JComboBox<?> box : find(pipper.statsArea.postExit.getChartComponent(), JComboBox.class)) {
                if ("All exits".equals(box.getItemAt(0))) box.setSelectedItem("Stop");
            }
        });
        String cards = await(this::quickCards, t -> t.contains("Gross, 1 trade"));
        assertTrue(cards.contains("Selected P&L: -$40.00"), cards);
    }

    @Test
    void tradesEnteredByHandCanBeLeftOut() throws Exception {
        threeTrades();
        // A hand short from 5000 to 5001 at minute 10 that loses $50 brings the total to 120 - 50
        // = $70 over 4 trades.
        pipper.tradeLog.append(DAY, "{\"record\":\"trade\",\"id\":\"s17-hand\",\"mode\":\"sim\",\"source\":\"hand\""
                + ",\"symbol\":\"ESZ6\",\"side\":\"short\",\"qty\":1,\"entryMs\":" + (T0 + 600_000L)
                + ",\"exitMs\":" + (T0 + 660_000L) + ",\"entryPx\":5000,\"exitPx\":5001,\"pnl\":-50.00}");
        await(this::quickCards, t -> t.contains("Selected P&L: $70.00. Gross, 4 trades"));
        // The box is the first JCheckBox inside the component named statsIncludeHandTrades.
        JCheckBox include = find(pipper.statsArea.stats, Component.class).stream()
                .filter(c -> "statsIncludeHandTrades".equals(c.getName())).findFirst()
                .map(c -> find(c, JCheckBox.class).get(0)).orElseThrow();
        try {
            // The hand trade counted above, so one click unticks the box and the cards fall back
            // to $120 over 3 trades.
            SwingUtilities.invokeAndWait(include::doClick);
            await(this::quickCards, t -> t.contains("Selected P&L: $120.00. Gross, 3 trades"));
        } finally {
            // This runs even if the wait fails, so the box is left ticked.
            SwingUtilities.invokeAndWait(() -> { if (!include.isSelected()) include.doClick(); });
        }
    }

    @Test
    void theAssetClassSavedOnTheInstrumentsPageReachesTheAssetFilter() throws Exception {
        start();
        // Saves ESZ6 as a future under the same id that the trade rows use as their symbol.
        pipper.settingsArea.saveInstrument(new ContractSpec("ESZ6", "ESZ6", ContractSpec.AssetClass.FUTURE, 0d));
        try {
            trade(1, "Breakout", "target", 1, 100);
            JComboBox<?> assets = find(pipper.statsArea.postExit.getChartComponent(), JComboBox.class).stream()
                    .filter(b -> "All assets".equals(String.valueOf(b.getItemAt(0)))).findFirst().orElseThrow();
            // The asset combo is the one whose first item is "All assets"; its last item becomes
            // "Futures" once the row is read with the saved class.
            await(() -> String.valueOf(assets.getItemAt(assets.getItemCount() - 1)), "Futures"::equals);
        } finally {
            // Removes ESZ6 from all four instrument maps and saves, so the instrument does not
            // reach later tests.
            for (Map<String, ?> m : List.of(pipper.settings.instrumentClassById, pipper.settings.instrumentDisplayById,
                    pipper.settings.instrumentPointValueById, pipper.settings.instrumentFamilyById)) m.remove("ESZ6");
            pipper.saveSettings().get(5, java.util.concurrent.TimeUnit.SECONDS);
        }
    }

    @Test
    void whatIfLeavingOutASetupChangesTheResult() throws Exception {
        threeTrades();
        // The lab is read only after its section is shown.
        SwingUtilities.invokeAndWait(() -> pipper.statsArea.stats.showSection(StatsPanel.Section.WHAT_IF));
        WhatIfPanel2 lab = pipper.statsArea.whatIf;
        // Each setup appears as name, count and P&L; Fade has 1 trade at +$60.
        String before = await(lab::copyText, t -> t.contains("Fade · 1 · +$60.00"));
        assertTrue(before.contains("Trades\n3\n"), before);
        SwingUtilities.invokeAndWait(() -> {
            // Clicks every button whose text holds Fade, which leaves that setup out.
            for (AbstractButton b : find(lab, AbstractButton.class)) if (b.getText().contains("Fade")) b.doClick();
        });
        // Before and after columns: 3 trades become 2, and $120 becomes 100 - 40 = $60.
        String after = await(lab::copyText, t -> t.contains("Trades\n3\n2\n"));
        assertTrue(after.contains("P&L\n$120.00\n$60.00\n"), after);
        assertTrue(after.contains("Leaves out 1 trade, 2 left."), after);
    }

    @Test
    void theSetupFilterListsTheSetups() throws Exception {
        threeTrades();
        // The setup combo is found by its first item, "All setups". Three items in all, with Fade
        // last and Breakout second, means the setups are listed once each, in order of first
        // appearance.
        JComboBox<?> setups = find(pipper.statsArea.postExit.getChartComponent(), JComboBox.class).stream()
                .filter(b -> "All setups".equals(b.getItemAt(0))).findFirst().orElseThrow();
        await(() -> setups.getItemCount() + " " + setups.getItemAt(setups.getItemCount() - 1), "3 Fade"::equals);
        assertEquals("Breakout", setups.getItemAt(1));
    }

    @Test
    void theLabsNetButtonRecomputesOnTheNetBasis() throws Exception {
        threeTrades();
        SwingUtilities.invokeAndWait(() -> pipper.statsArea.stats.showSection(StatsPanel.Section.WHAT_IF));
        WhatIfPanel2 lab = pipper.statsArea.whatIf;
        // The lab opens on gross, $120.
        await(lab::copyText, t -> t.contains("P&L\n$120.00\n"));
        SwingUtilities.invokeAndWait(() -> {
            // The lab's Gross and Net buttons sit in its header, which the Stats panel pins above it.
            for (AbstractButton b : find(pipper.statsArea.stats, AbstractButton.class)) {
                if ("Net".equals(b.getText())) b.doClick();
            }
        });
        // Net is 120 - 3 × 2 = $114, with $6 of fees taken from the rows' netPnl.
        String net = await(lab::copyText, t -> t.contains("P&L\n$114.00\n"));
        assertTrue(net.contains("Fees in these trades: $6.00"), net);
    }

    @Test
    void tradingADifferentSizeShowsItsSimulation() throws Exception {
        threeTrades();
        SwingUtilities.invokeAndWait(() -> {
            // Opens the analytics section and the size tool, then sets 2 contracts; every trade
            // was a one-lot, so $120 gross doubles to $240.
            pipper.statsArea.stats.showSection(StatsPanel.Section.ANALYTICS);
            pipper.statsArea.uniformSize.setExpanded(true);
            pipper.statsArea.uniformSize.setTargetSize(2);
        });
        String text = await(pipper.statsArea.uniformSize::getVisibleText, t -> t.contains("Hypothetical gross $"));
        assertTrue(text.contains("Observed gross $120.00 · Hypothetical gross $240.00"), text);
    }

    @Test
    void aiPromptHoldsTheTradesFactsAndIsSavedAsAFile() throws Exception {
        threeTrades();
        SwingUtilities.invokeAndWait(() -> pipper.statsArea.stats.showSection(StatsPanel.Section.AI_ANALYSIS));
        AiAnalysisPanel ai = pipper.statsArea.ai;
        // The prompt groups trades by setup, and Breakout has 2. Waiting on that line means the
        // prompt is complete.
        String prompt = await(ai::getPromptText, t -> t.contains("- Breakout · 2 trades"));
        assertTrue(prompt.contains("Trades: 3 · Win rate 66.7% (2 wins, 1 loss)"), prompt);
        assertTrue(prompt.contains("Gross P&L: +$120.00"), prompt);
        // No grades were recorded, so the grade section says none.
        assertTrue(!prompt.contains("No wins or losses") && prompt.contains("TRADE GRADES\nnone recorded"), prompt);
        // Deleted first, so a file found later can only come from this save.
        Path target = Path.of("target", "test-home", "s17-prompt.txt").toAbsolutePath();
        Files.deleteIfExists(target);
        // invokeLater is used so the test thread is not held if the click opens a modal dialog.
        SwingUtilities.invokeLater(() -> ai.getSaveButton().doClick());
        JFileChooser chooser = null;
        // Polls for up to 60 s for any showing window that holds a file chooser.
        for (long end = System.currentTimeMillis() + 60_000; chooser == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && !find(w, JFileChooser.class).isEmpty()) chooser = find(w, JFileChooser.class).get(0);
            }
        }
        // Copied to a local that is never reassigned, so the lambda can use it.
        JFileChooser shown = chooser;
        SwingUtilities.invokeAndWait(() -> {
            shown.setSelectedFile(target.toFile());
            // approveSelection acts as pressing the chooser's save button.
            shown.approveSelection();
        });
        // The wait for the file to exist and then for the save to finish comes before the read, so
        // the whole text is compared with the prompt shown.
        await(() -> Files.exists(target) ? "saved" : "", "saved"::equals);
        ai.awaitSave(5000);
        assertEquals(prompt, Files.readString(target));
        Files.deleteIfExists(target);
    }

    @Test
    void bySizeShowsTheStepOfALargerTrade() throws Exception {
        start();
        // 30 one-lot trades that lose on average, then a three-lot trade.
        for (int i = 0; i < 30; i++) trade(i, "Breakout", "target", 1, i % 3 == 0 ? 50 : -40);
        trade(30, "Breakout", "target", 3, 20);
        SwingUtilities.invokeAndWait(() -> pipper.statsArea.stats.showSection(StatsPanel.Section.ANALYTICS));
        String text = await(pipper.statsArea.sizes::dumpText, t -> t.contains("Size step up on ES"));
        assertTrue(text.contains("$150.00 against a median of $50.00"), text);
    }

    @Test
    void theOpeningContextStoredOnTheRowReachesStatsAndReview() throws Exception {
        threeTrades();
        // As live tracking and trades by hand store it.
        pipper.tradeLog.update("s17-1", ",\"openingContext\":" + ContextCodec.serialize(new OpeningContext(
                OpeningContext.ContextSource.MANUAL, T0, T0, null, null, null, null, null, "Trend", null, "Long", null,
                null, null, null, null, null, null, null, null, null, null, "Open", Map.of("PHIGH", 5010.0), null)));
        // The first toggle in the context panel opens it; it is clicked only if it is closed.
        JToggleButton open = find(pipper.statsArea.context, JToggleButton.class).get(0);
        SwingUtilities.invokeAndWait(() -> {
            pipper.statsArea.stats.showSection(StatsPanel.Section.ANALYTICS);
            if (!open.isSelected()) open.doClick();
        });
        try {
            // The coverage name is read only once the panel has counted rows.
            await(() -> pipper.statsArea.context.getTotalRows() > 0 ? pipper.statsArea.context.getCoverageName() : "",
                    t -> t.contains("for 1 of 3 trades with opening context"));
        } finally {
            // Puts the toggle back to the default statsContextOpen, whichever way the wait ended.
            SwingUtilities.invokeAndWait(() -> { if (open.isSelected() != new Pipper.PipperSettings().statsContextOpen) open.doClick(); });
        }
        SwingUtilities.invokeAndWait(() -> {
            // Review picks the day and selects s17-1; its details should show the context, with
            // PHIGH shown as "Prior high 5010.00".
            pipper.review.pickDay(DAY);
            pipper.review.select("s17-1");
        });
        String details = await(() -> pipper.review.pane.getDetailEditor().getText(), t -> t.contains("Market context"));
        assertTrue(details.contains("Trend") && details.contains("Prior high 5010.00"), details);
    }

    @Test
    void theAiPromptReadsTheRowsRuleBreaksTheirCorrectionRFromTheFirstStopAndTheRiskNeutralRecord() throws Exception {
        liveRows();
        // A note on the NO_STOP flag of the short row is what the prompt counts as 1 of 1
        // corrected grade.
        pipper.tradeLog.update("s30-short", ",\"ruleNotes\":" + TradeJson.quote(TradeNotes.addNote(null,
                RuleBreaks.RuleFlag.NO_STOP, T0, "My stop was in at the broker, placed outside this platform.")));
        SwingUtilities.invokeAndWait(() -> pipper.statsArea.stats.showSection(StatsPanel.Section.AI_ANALYSIS));
        String prompt = await(pipper.statsArea.ai::getPromptText, t -> t.contains("Trades: 2"));
        assertTrue(prompt.contains("Trades with a rule break: 1") && prompt.contains("Grades you corrected: 1 of 1")
                && prompt.contains("Locked by you: 1 \u00b7 by auto lock: 0 \u00b7 not locked: 1"), prompt);
        assertTrue(prompt.contains("Avg R 0.56R"), prompt);
        assertTrue(prompt.contains("Risk-neutral reached: 100.0% (1 of 1 trade with a risk-neutral record)"), prompt);
    }

    @Test
    void reviewFactsCountTheTradesWithATargetOrderAndTheirTargetFills() throws Exception {
        liveRows();
        SwingUtilities.invokeAndWait(() -> {
            // The review facts are expanded before the section is shown.
            pipper.statsArea.reviewFacts.setExpanded(true);
            pipper.statsArea.stats.showSection(StatsPanel.Section.ANALYTICS);
        });
        // Joins the text of every label in the review facts, so the checks read one string.
        String facts = await(() -> String.join(" | ", find(pipper.statsArea.reviewFacts, JLabel.class).stream()
                .map(JLabel::getText).toList()), t -> t.contains("Target fills recorded for"));
        assertTrue(facts.contains("Target fills recorded for 1 of 2 trades") && facts.contains("target order filled: 1 (")
                && facts.contains("Contracts filled at your target orders: 1"), facts);
    }

    @Test
    void theErrorGapCountsTheUntaggedTradesNotMarkedReviewedInReview() throws Exception {
        liveRows();
        SwingUtilities.invokeAndWait(() -> {
            pipper.statsArea.stats.showSection(StatsPanel.Section.ANALYTICS);
            // The Error Gap sits in the Visual Charts part of the breakdowns (bit 4), closed at start.
            pipper.statsArea.breakdown.setExpandedMask(pipper.statsArea.breakdown.expandedMask() | 0b10000, false);
            pipper.statsArea.refresh();
        });
        // Neither row has an error tag and neither is reviewed yet, so 2 of 2 are not marked
        // reviewed.
        String note = await(this::errorGapNote, t -> t.contains(" of the 2 trades"));
        assertTrue(note.contains("2 of the 2 trades in the No error tag line are not marked reviewed"), note);
        SwingUtilities.invokeAndWait(() -> {
            pipper.review.pickDay(DAY);
            pipper.review.select("s30-long");
            // Marks s30-long reviewed with the button labelled MARK_LABEL; the note then drops to
            // 1 of 2.
            find(pipper.review.lockBar.root, JButton.class).stream()
                    .filter(b -> ReviewLockBar.MARK_LABEL.equals(b.getText())).findFirst().orElseThrow().doClick();
        });
        note = await(this::errorGapNote, t -> t.contains("1 of the 2 trades"));
        assertTrue(note.contains("1 of the 2 trades in the No error tag line are not marked reviewed"), note);
    }

    /**
     * Joins the text of the text areas named analyticsErrorFreeUnreviewed.
     */
    private String errorGapNote() {
        return String.join(" | ", find(pipper.statsArea.stats, JTextArea.class).stream()
                .filter(a -> "analyticsErrorFreeUnreviewed".equals(a.getName())).map(JTextArea::getText).toList());
    }

    @Test
    void whatIfTakesTheStopInPointsAndTheRiskPerTradeInDollars() throws Exception {
        start();
        // By hand: long 2 @ 5000 → 5004 and short 1 @ 5010 → 5012, each with its stop 2 points away.
        handRow("s30-h1", "long", 2, T0, 60_000L, 5000.0, 5004.0, 400.00, 4998.0);
        handRow("s30-h2", "short", 1, T0 + 120_000L, 60_000L, 5010.0, 5012.0, -100.00, 5012.0);
        SwingUtilities.invokeAndWait(() -> pipper.statsArea.stats.showSection(StatsPanel.Section.WHAT_IF));
        String lab = await(pipper.statsArea.whatIf::copyText, t -> t.contains("Trades\n2\n"));
        assertTrue(lab.contains("Avg stop\n2.00") && lab.contains("Risk per trade\n$150.00"), lab);
    }

    @Test
    void aTradeByHandCountsUnderItsOwnModeNotAsRecordedBeforeTheTag() throws Exception {
        start();
        // One hand row, whose text must not carry the "before Pipper tagged" note.
        handRow("s39-h1", "long", 1, T0, 60_000L, 5000.0, 5002.0, 100.00, 4998.0);
        SwingUtilities.invokeAndWait(() -> pipper.statsArea.stats.showSection(StatsPanel.Section.WHAT_IF));
        String lab = await(pipper.statsArea.whatIf::copyText, t -> t.contains("Trades\n1\n"));
        assertTrue(!lab.contains("before Pipper tagged"), lab);
    }

    @Test
    void theFullStopRateAndTheWhatIfFullStopsTakeTheTradesThatEndedAtTheirFirstStop() throws Exception {
        liveRows();
        // By hand, each closed at its stop: short 1 @ 5010 → 5012 and long 1 @ 4990 → 4988.
        handRow("s36-h1", "short", 1, T0, 30_000L, 5010.0, 5012.0, -100.00, 5012.0);
        handRow("s36-h2", "long", 1, T0, 30_000L, 4990.0, 4988.0, -100.00, 4988.0);
        String cards = await(this::quickCards, t -> t.contains("Gross, 4 trades"));
        assertTrue(cards.contains("2 of 3 trades with usable recorded risk hit the full stop"), cards);
        SwingUtilities.invokeAndWait(() -> {
            pipper.statsArea.stats.showSection(StatsPanel.Section.WHAT_IF);
            // Sets the dial named whatIfDial:0 to 20. With the two full stops of -$100 moved to
            // break-even, $200 comes back, so -$125 becomes $75.
            find(pipper.statsArea.whatIf, javax.swing.JSlider.class).stream()
                    .filter(s -> "whatIfDial:0".equals(s.getName())).findFirst().orElseThrow().setValue(20);
        });
        String lab = await(pipper.statsArea.whatIf::copyText, t -> t.contains("Cuts "));
        assertTrue(lab.contains("Cuts 2 of 2 full stops to break-even") && lab.contains("P&L\n-$125.00\n$75.00\n"), lab);
    }

    @Test
    void theRowsTagsReachTheWhatIfLabAndTheEmotionBreakdown() throws Exception {
        liveRows();
        SwingUtilities.invokeAndWait(() -> pipper.statsArea.stats.showSection(StatsPanel.Section.WHAT_IF));
        String lab = await(pipper.statsArea.whatIf::copyText, t -> t.contains("Trades\n2\n"));
        // Each tag is listed with its count of 1.
        assertTrue(lab.contains("Patient \u00b7 1") && lab.contains("Greedy \u00b7 1"), lab);
        SwingUtilities.invokeAndWait(() -> pipper.statsArea.stats.showSection(StatsPanel.Section.AI_ANALYSIS));
        String prompt = await(pipper.statsArea.ai::getPromptText, t -> t.contains("Trades: 2"));
        assertTrue(prompt.contains("EMOTIONS\n- Greedy"), prompt);
    }

    @Test
    void theWhatIfEntryTriggerRowsAreTheTriggersChosenInReview() throws Exception {
        start();
        handRow("s51-h1", "long", 2, T0, 60_000L, 5000.0, 5002.0, 200.00, 4998.0);
        handRow("s51-h2", "short", 1, T0 + 120_000L, 60_000L, 5000.0, 5005.0, -250.00, 5005.0);
        SwingUtilities.invokeAndWait(() -> {
            pipper.review.pickDay(DAY);
            for (int i = 1; i <= 2; i++) {
                pipper.review.select("s51-h" + i);
                // h1 gets TRIGGERS[1] and h2 gets TRIGGERS[3], since the index is i × 2 - 1.
                pipper.review.trigger.setSelectedItem(ReviewTexts.TRIGGERS[i * 2 - 1]);
            }
            pipper.statsArea.stats.showSection(StatsPanel.Section.WHAT_IF);
        });
        WhatIfPanel2 lab = pipper.statsArea.whatIf;
        // Both trigger rows appear once "Type 4" shows.
        String before = await(lab::copyText, t -> t.contains("Type 4"));
        assertTrue(before.contains("Type 2 \u2014 Break Low \u2193 \u00b7 1 \u00b7 +$200.00")
                && before.contains("Type 4 \u2014 Sweep High \u2192 Short \u2193 \u00b7 1 \u00b7 -$250.00"), before);
        SwingUtilities.invokeAndWait(() -> {
            // Leaving out Type 4 drops the -$250 trade, so 200 - 250 = -$50 becomes $200 with 1
            // trade left.
            for (AbstractButton b : find(lab, AbstractButton.class)) if (b.getText().contains("Type 4")) b.doClick();
        });
        String after = await(lab::copyText, t -> t.contains("Trades\n2\n1\n"));
        assertTrue(after.contains("P&L\n-$50.00\n$200.00\n"), after);
    }

    /** Three live trades (+$250 together) and three sim trades by hand (+$425 together). */
    private void sixTrades() throws Exception {
        // Live trades: 400 - 100 - 50 = $250. Hand trades: 100 + 400 - 75 = $425. Together they
        // make $675. No start happens here, so the caller must have run it.
        trade(1, "Breakout", "target", 1, 400);
        trade(2, "Breakout", "stop", 1, -100);
        trade(3, "Breakout", "stop", 1, -50);
        handRow("s42-h1", "long", 1, T0 + 240_000L, 60_000L, 5000.0, 5002.0, 100.00, 4998.0);
        handRow("s42-h2", "long", 1, T0 + 360_000L, 60_000L, 5000.0, 5008.0, 400.00, 4998.0);
        handRow("s42-h3", "short", 1, T0 + 480_000L, 60_000L, 5000.0, 5001.5, -75.00, 5002.0);
    }

    @Test
    void theShowBoxesNarrowStatsToTheModesTicked() throws Exception {
        start();
        sixTrades();
        await(this::quickCards, t -> t.contains("Selected P&L: $675.00. Gross, 6 trades"));
        TradeLogWindow log = pipper.tradeLogWindow;
        // The boxes are the window's own, not settings: the next test's Pipper starts with all three on.
        SwingUtilities.invokeAndWait(() -> { log.live.doClick(); log.sim.doClick(); log.replay.doClick(); });
        await(this::quickCards, t -> t.startsWith("No trades match these filters."));
        SwingUtilities.invokeAndWait(log.live::doClick);
        await(this::quickCards, t -> t.contains("Selected P&L: $250.00. Gross, 3 trades"));
    }

    @Test
    void bySizeReadsTheLiveTradesWhateverTheShowBoxes() throws Exception {
        start();
        SwingUtilities.invokeAndWait(() -> {
            // Unticks live and replay before the rows arrive, so only sim is ticked, yet the size
            // tool still reads the live trades, all one-lots, and finds no step.
            pipper.tradeLogWindow.live.doClick();
            pipper.tradeLogWindow.replay.doClick();
            pipper.statsArea.stats.showSection(StatsPanel.Section.ANALYTICS);
        });
        sixTrades();
        await(pipper.statsArea.sizes::dumpText, t -> t.contains("No size step up in these live trades yet"));
    }

    @Test
    void theMissedTabsYourTradesFollowsEachChangeOfTheShowBoxes() throws Exception {
        start();
        sixTrades();
        SwingUtilities.invokeAndWait(() -> pipper.openTradeLog(TradeLogWindow.MISSED));
        // The figure is the second label inside the container named missedImpactYours.
        JLabel yours = find(find(pipper.missedArea.panel, Container.class).stream()
                .filter(c -> "missedImpactYours".equals(c.getName())).findFirst().orElseThrow(), JLabel.class).get(1);
        await(yours::getText, "+$675"::equals);
        // One box at a time, as a user changes them: Stats' result for the new boxes may come before the Missed tab takes them.
        TradeLogWindow log = pipper.tradeLogWindow;
        // Starting from $675 with all boxes ticked: live off gives $425, live on $675, sim off
        // $250, sim on $675, live off $425, live on $675.
        String[] figures = {"+$425", "+$675", "+$250", "+$675", "+$425", "+$675"};
        JCheckBox[] boxes = {log.live, log.live, log.sim, log.sim, log.live, log.live};
        for (int i = 0; i < boxes.length; i++) {
            SwingUtilities.invokeAndWait(boxes[i]::doClick);
            await(yours::getText, figures[i]::equals);
        }
    }

    /**
     * Pre-order and depth first, it includes the root itself when the root matches the type.
     */
    private static <T extends Component> List<T> find(Component root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof Container k) for (Component c : k.getComponents()) found.addAll(find(c, type));
        return found;
    }
}

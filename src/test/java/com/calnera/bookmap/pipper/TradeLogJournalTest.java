package com.calnera.bookmap.pipper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.bookmap.pipper.analytics.chart.StatCard;
import com.calnera.bookmap.pipper.analytics.chart.Summarizer;
import com.calnera.bookmap.pipper.exit2.TradeRecord;
import com.calnera.bookmap.pipper.fees.FeeBasis;
import com.calnera.bookmap.pipper.fees.FeeProfile;
import com.calnera.bookmap.pipper.fees2.ContractSpec;
import com.calnera.bookmap.pipper.fees2.ProductKey;
import com.calnera.bookmap.pipper.journal.DayJournalData;
import com.calnera.bookmap.pipper.journal.EasternDates;
import com.calnera.bookmap.pipper.journal.FactSnapshot;
import com.calnera.bookmap.pipper.journal.PeriodScope;
import com.calnera.bookmap.pipper.journal.PeriodStats;
import com.calnera.bookmap.pipper.journal.StatMetric;
import com.calnera.bookmap.pipper.missed.MissedText;
import com.calnera.bookmap.pipper.missed.MissedTrade;
import com.calnera.bookmap.pipper.missed.TradeReportText;
import com.calnera.bookmap.pipper.missed.WatchState;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import velox.standin.StandInHost;

/** The Journal tab, missed trades and Export CSV, as the stand-in host starts Pipper. */
@Timeout(60)
class TradeLogJournalTest {
    /**
     * The instrument every host is opened on. Lines that contain it followed by "@" are the ones
     * the export test counts as misses, and close() deletes them.
     */
    private static final String ALIAS = "ESZ6.CME";
    /**
     * JUnit's default lifecycle makes a new instance for each test method, so each test gets its
     * own now and its own Eastern date for today.
     */
    private final long now = System.currentTimeMillis();
    private final String today = EasternDates.epochMillisToDate(now);
    /**
     * Null until start() runs. stop() sets it back to null, so the stop() inside close() does
     * nothing after a test has already stopped.
     */
    private StandInHost host;
    /** The plan settings a test changed, put back before the settings are saved. */
    private int[] planned;

    /**
     * Runs before each test so flags and confirmed rules left by an earlier run cannot change
     * counts such as loadAll().size() == 2. close() calls it again.
     */
    @BeforeEach
    void clean() throws Exception {
        Files.deleteIfExists(Pipper.DATA_DIR.resolve("missed-trades.jsonl"));
        Files.deleteIfExists(Pipper.DATA_DIR.resolve("day-journal.jsonl"));
    }

    @AfterEach
    void close() throws Exception {
        // Non-null only when plan() ran. The values are put back before saveSettings so the saved
        // file holds the user's plan rather than the test's 8/8/1 plan. The save finishes before
        // stop() disposes the host.
        if (planned != null) {
            Pipper.PipperSettings s = ((Pipper) host.addon).settings;
            s.planStopTicks = planned[0];
            s.planTargetTicks = planned[1];
            s.planContracts = planned[2];
            s.riskNeutralSizing = planned[3] == 1;
            ((Pipper) host.addon).saveSettings().get(5, TimeUnit.SECONDS);
        }
        stop();
        // Disposes every frame, including the Trade Log window and dialogs, so the next test's
        // Window.getWindows() lookups in dialog() and exportToday() cannot match a leftover
        // window.
        SwingUtilities.invokeAndWait(() -> { for (Frame f : Frame.getFrames()) f.dispose(); });
        clean();
        // Each day file is rewritten without the lines naming a j18- trade or the alias followed
        // by "@". This removes the rows the test appended while keeping other rows.
        Path trades = Pipper.DATA_DIR.resolve("trades");
        if (!Files.isDirectory(trades)) return;
        try (Stream<Path> days = Files.list(trades)) {
            for (Path day : days.toList()) {
                Files.write(day, Files.readAllLines(day).stream()
                        .filter(l -> !l.contains("j18-") && !l.contains(ALIAS + "@")).toList());
            }
        }
    }

    private Pipper start() throws Exception {
        // The host builds Swing components, so it is constructed on the event thread. Its checked
        // exception is wrapped because a Runnable cannot throw one, and invokeAndWait then
        // rethrows it as an InvocationTargetException.
        AtomicReference<StandInHost> ref = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                ref.set(new StandInHost(Pipper.class.getName(), ALIAS, 0.25, 50));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        host = ref.get();
        // An empty invokeAndWait returns only after every event queued before it has run, so work
        // posted during startup is done before the test reads the add-on.
        SwingUtilities.invokeAndWait(() -> { });
        Pipper pipper = (Pipper) host.addon;
        // Puts in a Summarizer built from null only when startup left the field null. An existing
        // one is kept.
        if (pipper.summarizer == null) pipper.summarizer = new Summarizer(null);
        return pipper;
    }

    private void stop() throws Exception {
        // Disposing the host frame closes the add-on. The restart tests depend on this, for
        // example to check that focus text typed just before closing is saved.
        if (host != null) SwingUtilities.invokeAndWait(() -> host.frame.dispose());
        host = null;
    }

    /** Two replay trades today: +100 and -40. */
    private void addTwoTrades(Pipper pipper) {
        // Two replay trades from the hand with pnl +100 and -40. They give 2 trades, 1 win, 1 loss
        // and a net of 60.0, as the first Journal test expects. Each entered 60 s and exited 30 s
        // before now, so both fall on today.
        for (String[] t : new String[][] {{"j18-a", "100.0"}, {"j18-b", "-40.0"}}) {
            pipper.tradeLog.append(today, "{\"record\":\"trade\",\"id\":\"" + t[0] + "\",\"mode\":\"replay\","
                    + "\"account\":\"acct\",\"symbol\":\"" + ALIAS + "\",\"side\":\"long\",\"qty\":1,\"entryMs\":"
                    + (now - 60_000) + ",\"exitMs\":" + (now - 30_000) + ",\"entryPx\":5000.0,\"exitPx\":5001.0,"
                    + "\"pnl\":" + t[1] + ",\"pointValue\":50.0,\"source\":\"hand\",\"targetsOfRecord\":[5002.0]}");
        }
    }

    /** A one-contract plan: stop and target 8 ticks (2 points) from the entry. */
    private void plan(Pipper pipper) {
        Pipper.PipperSettings s = pipper.settings;
        // Saves stop ticks, target ticks, contracts, and risk-neutral sizing as 1 or 0, in the
        // order close() reads them back. With a 0.25 tick, 8 ticks is 2.00 points: a long at
        // 4997.50 gets its stop at 4995.50.
        planned = new int[] {s.planStopTicks, s.planTargetTicks, s.planContracts, s.riskNeutralSizing ? 1 : 0};
        s.planStopTicks = 8;
        s.planTargetTicks = 8;
        s.planContracts = 1;
        s.riskNeutralSizing = false;
    }

    /** Projects a plan at a pointer price (ticks) and flags a missed trade there. */
    private static void flagWithPlan(Pipper pipper, double ticks, boolean isLong) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // The pointer is given in ticks, not price. For example, 19,990 × 0.25 = 4997.50 and
            // 20,010 × 0.25 = 5002.50. The plan is projected first, so the flag records that plan
            // with the miss.
            pipper.hud.pointerAt(ALIAS, ticks);
            pipper.hud.project(isLong);
            pipper.flagMissedTrade(ticks);
        });
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        // Polls every 50 ms for up to 10 seconds. The empty invokeAndWait then lets UI updates
        // queued by the finished work run, and the final assert checks the condition again so a
        // timeout fails with "timed out".
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(50);
        SwingUtilities.invokeAndWait(() -> { });
        assertTrue(done.getAsBoolean(), "timed out");
    }

    /**
     * A depth-first search of the whole tree in component order, so get(0) is the first match in
     * that order. A null name matches any name. A matching container is still searched for nested
     * matches.
     */
    private static <T extends Component> List<T> find(Container root, Class<T> type, String name) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && (name == null || name.equals(c.getName()))) found.add(type.cast(c));
            if (c instanceof Container k) found.addAll(find(k, type, name));
        }
        return found;
    }

    /** The showing dialog with this title, or null. */
    private static JDialog dialog(String title) {
        // Only a dialog that is showing and whose title matches exactly counts. The first such
        // window in Window.getWindows() is returned.
        return Stream.of(Window.getWindows()).filter(w -> w instanceof JDialog d && d.isShowing()
                && title.equals(d.getTitle())).map(JDialog.class::cast).findFirst().orElse(null);
    }

    private static MissedTrade miss(Pipper pipper, double price) {
        // Matches on exact double equality. This works for prices like 4997.5 that are whole
        // multiples of the 0.25 tick. Returns null when no stored miss has that price.
        return pipper.missedTrades.loadAll().stream().filter(m -> m.price == price).findFirst().orElse(null);
    }

    @Test
    void journalDayShowsTheHandEnteredTradesAndKeepsAConfirmedRuleAfterARestart() throws Exception {
        Pipper pipper = start();
        addTwoTrades(pipper);
        // Day facts come straight from the journal area for today in replay mode: 2 trades, 1 win,
        // 1 loss, a net of 60.0 from +100 and -40, and 0 reviewed.
        DayJournalData facts = DayJournalData.from(pipper.journalArea.day(today, "replay"));
        assertEquals(List.of(2, 1, 1, 60.0, 0), List.of(facts.tradeCount, facts.wins, facts.losses, facts.netPnl,
                facts.reviewedTrades));

        // Adds a rule row, types into the first text area under the rules rows, and confirms, all
        // in one event-thread task so the row exists before its text is set.
        SwingUtilities.invokeAndWait(() -> {
            pipper.journalTab.selectDayInMode(today, "replay");
            find(pipper.journalTab, JButton.class, "dayJournalRulesAdd").get(0).doClick();
            Container rules = find(pipper.journalTab, Container.class, "dayJournalRulesRows").get(0);
            find(rules, JTextArea.class, null).get(0).setText("Only A+ setups");
            find(pipper.journalTab, JButton.class, "dayJournalConfirm").get(0).doClick();
        });
        // A bookmark for today in replay shows that the confirmation was stored. Waiting for it
        // before stop() keeps the restart from running ahead of the save.
        waitFor(() -> !pipper.journal.getState().bookmarksFor(today, "replay").isEmpty());
        stop();

        // A fresh add-on must read the confirmed rule back as its baseline tag.
        Pipper again = start();
        assertEquals(List.of("Only A+ setups"), again.journal.getState().baseline.tags);
        SwingUtilities.invokeAndWait(() -> again.journalTab.selectDayInMode(today, "replay"));
        JTextComponent timing = find(again.journalTab, JTextComponent.class, "dayJournalTiming").get(0);
        // The timing field leaves its no-rules text only once the confirmed rule has loaded for
        // the day.
        waitFor(() -> !timing.getText().equals("No rules confirmed for this day"));
    }

    @Test
    void theDayCardSaysWhenItsModeIsNotRecorded() throws Exception {
        Pipper pipper = start();
        JTextComponent note = find(pipper.journalTab, JTextComponent.class, "dayJournalTradesNote").get(0);
        String off = "Recording of new trades in this mode is paused or off";
        // With sim logging off, the sim day shows the paused-or-off note and the live day shows
        // the empty-day note. After sim logging is back on, pausing practice alone makes the
        // replay day show the paused-or-off note too. 2020-01-06 is a past date these tests write
        // no rows for.
        pipper.settings.simLogging = false;
        try {
            SwingUtilities.invokeAndWait(() -> pipper.journalTab.selectDayInMode("2020-01-06", "sim"));
            waitFor(() -> note.getText().equals(off));
            SwingUtilities.invokeAndWait(() -> pipper.journalTab.selectDayInMode("2020-01-06", "live"));
            waitFor(() -> note.getText().equals("No trades recorded this day"));
            pipper.settings.simLogging = true;
            pipper.liveTracker.practice.setPaused(true);
            SwingUtilities.invokeAndWait(() -> pipper.journalTab.selectDayInMode("2020-01-06", "replay"));
            waitFor(() -> note.getText().equals(off));
        } finally {
            pipper.settings.simLogging = true;
        }
    }

    /** Starts the tour at its step 10 (stage 20), runs the steps on it, then closes it and puts the saved stage back. */
    private static void onTourStep10(Pipper pipper, Executable steps) throws Throwable {
        // Saves the current tour stage before forcing stage 20. The finally block closes the tour,
        // restores the stage, and waits up to 5 s for the settings save, even when the steps fail.
        int stage = pipper.settings.tourStage;
        pipper.settings.tourStage = 20;
        try {
            SwingUtilities.invokeAndWait(pipper.guide::startTour);
            steps.execute();
        } finally {
            SwingUtilities.invokeAndWait(pipper.guide::close);
            pipper.settings.tourStage = stage;
            pipper.saveSettings().get(5, TimeUnit.SECONDS);
        }
    }

    @Test
    void theTourShowsItsStagePlanAndReviewAWeek() throws Throwable {
        Pipper pipper = start();
        onTourStep10(pipper, () -> {
            JDialog card = pipper.guide.tour.dialog;
            // A width above 1 shows the card has been laid out, not just made visible.
            waitFor(() -> card.isShowing() && card.getWidth() > 1);
            List<String> texts = find(card.getContentPane(), JLabel.class, null).stream().map(JLabel::getText).toList();
            // The card's labels must include both the step counter and the step's title.
            assertTrue(texts.containsAll(List.of("Quick introduction \u00b7 10 of 11", "Plan and review a week")),
                    texts.toString());
        });
    }

    @Test
    void theTourPlacesTheSettingsWindowBesideItsCardAndClosesItAgainAfter() throws Throwable {
        Pipper pipper = start();
        Window settings = pipper.settingsWindow.frame;
        onTourStep10(pipper, () -> {
            // Moves one step past step 10; the settings window is expected to show for that step.
            // The second empty invokeAndWait lets any placement queued after showing finish before
            // the bounds are compared.
            SwingUtilities.invokeAndWait(pipper.guide.tour.getTour()::next);
            JDialog card = pipper.guide.tour.dialog;
            waitFor(() -> card.isShowing() && settings.isShowing());
            SwingUtilities.invokeAndWait(() -> { });
            // The settings window and the tour card must not overlap on screen.
            assertFalse(settings.getBounds().intersects(card.getBounds()), settings.getBounds() + " " + card.getBounds());
            SwingUtilities.invokeAndWait(pipper.guide::close);
            SwingUtilities.invokeAndWait(() -> { });
            // The settings window was closed before the tour started, so closing the tour must
            // close it again.
            assertFalse(settings.isShowing(), "closed before the tour, closed after it");
        });
    }

    @Test
    void aConfirmedWeekStillReadsConfirmedAfterARestart() throws Exception {
        Pipper pipper = start();
        SwingUtilities.invokeAndWait(() -> {
            pipper.journalTab.selectDayInMode(today, "replay");
            // Switches the journal to the week period before confirming, so the confirmation
            // applies to the week containing today in replay.
            find(pipper.journalTab, JToggleButton.class, "journalPeriodWeek").get(0).doClick();
            find(pipper.journalTab, JButton.class, "periodConfirm").get(0).doClick();
        });
        PeriodScope week = new PeriodScope("week", LocalDate.parse(today), "replay");
        // The week's history gaining an entry shows the confirmation was stored before the add-on
        // is closed.
        waitFor(() -> !pipper.journal.getState().historyFor(week).isEmpty());
        stop();

        Pipper again = start();
        SwingUtilities.invokeAndWait(() -> {
            again.journalTab.selectDayInMode(today, "replay");
            find(again.journalTab, JToggleButton.class, "journalPeriodWeek").get(0).doClick();
        });
        // Read with no waitFor, so the restarted add-on must show the confirmed status by the time
        // the week toggle's click has been handled.
        assertEquals("Goals confirmed", find(again.journalTab, JTextComponent.class, "periodStatus").get(0).getText());
    }

    @Test
    void focusTypedJustBeforeTheAddOnClosesIsSaved() throws Exception {
        Pipper pipper = start();
        SwingUtilities.invokeAndWait(() -> {
            pipper.journalTab.selectDayInMode(today, "sim");
            // The text is set and the add-on is closed right away, with no wait for a save.
            find(pipper.journalTab, JTextComponent.class, "dayJournalFocus").get(0).setText("Patience at the open");
        });
        stop();

        Pipper again = start();
        SwingUtilities.invokeAndWait(() -> again.journalTab.selectDayInMode(today, "sim"));
        JTextComponent focus = find(again.journalTab, JTextComponent.class, "dayJournalFocus").get(0);
        waitFor(() -> focus.getText().equals("Patience at the open"));
    }

    @Test
    void weekGoalProgressComesFromTheWeeksTrades() throws Exception {
        Pipper pipper = start();
        addTwoTrades(pipper);
        PeriodScope week = new PeriodScope("week", LocalDate.parse(today), "replay");
        CompletableFuture<FactSnapshot> ready = new CompletableFuture<>();
        // fetchRules hands its result to a callback. The future lets the test thread wait up to 10
        // s for it.
        SwingUtilities.invokeAndWait(() -> pipper.journalTab.fetchRules(week, ready::complete));
        FactSnapshot facts = ready.get(10, TimeUnit.SECONDS);
        // Both j18 trades have an exitMs, so none is left out of the gross curve.
        assertEquals(0, facts.report.grossCurve().excluded(), "every trade has its close time");
        PeriodStats stats = facts.summary;
        // Two trades in the week against a goal of 4 gives 2 / 4 = 50 percent progress.
        double trades = StatMetric.TRADES.valueFrom(stats, PeriodStats.countPeriod(week, pipper.journal.getState()));
        assertEquals(2.0, trades);
        assertEquals(50, StatMetric.TRADES.progressPercent(trades, 4));
    }

    @Test
    void missedTradesFlaggedAtTwoPricesShowOnTheMissedTabAndTakeTheirOutcomeFromPrints() throws Exception {
        Pipper pipper = start();
        plan(pipper);
        flagWithPlan(pipper, 19_990, true);
        Thread.sleep(5); // a flag's id is its instrument and millisecond
        flagWithPlan(pipper, 20_010, false);
        // The miss must be both stored and watched, because the later print is checked against the
        // watcher.
        waitFor(() -> pipper.missedTrades.loadAll().size() == 2 && pipper.missedArea.watcher.size() == 2);
        // 19,990 ticks is 4997.50. A long with an 8-tick stop puts the stop at 4995.50.
        MissedTrade below = miss(pipper, 4997.5);
        assertEquals("long", below.direction);
        assertEquals(4995.5, below.plan.stopPrice);
        // 20,010 ticks is 5002.50, and that flag was projected short.
        assertEquals("short", miss(pipper, 5002.5).direction);
        SwingUtilities.invokeAndWait(() -> pipper.openTradeLog(TradeLogWindow.MISSED));
        waitFor(() -> pipper.missedArea.panel.getRowsList().getRows().size() == 2);
        // The row label shows entry and stop to two decimals, the tick's precision.
        assertTrue(pipper.missedArea.panel.getRowsList().getRows().stream().anyMatch(r -> r.labels.stream()
                .anyMatch(l -> l.startsWith("Entry 4997.50 \u00b7 Stop 4995.50"))), "the plan's prices to the tick");

        // One print at 20,000 ticks, 5000.00, crosses both targets. The long's target is 4997.50 +
        // 2 = 4999.50 and the short's is 5002.50 − 2 = 5000.50, while neither stop at 4995.50 or
        // 5004.50 is touched. Both finish, and each gains +2.00 pt.
        pipper.onTrade(ALIAS, 20_000, 1);
        waitFor(() -> pipper.missedTrades.loadAll().stream()
                .allMatch(m -> m.watch != null && m.watch.status == WatchState.WatchStatus.COMPLETE));
        assertEquals(0, pipper.missedArea.watcher.size());
        SwingUtilities.invokeAndWait(() -> { });
        // The average of the two +2.00 pt outcomes, as the card's change text shows it.
        assertEquals("average of 2 \u00b7 +2.00\u00a0pt",
                find(pipper.missedArea.panel, StatCard.class, "missedCard:avgR").get(0).getChangeText());

        JToggleButton net = find(pipper.missedArea.panel, JToggleButton.class, "missedBasisNet").get(0);
        SwingUtilities.invokeAndWait(net::doClick);
        assertTrue(pipper.missedArea.panel.buildView().replayed, "the summary's amounts are net"); // its net flag
    }

    @Test
    void showOnChartDrawsTheMiss() throws Exception {
        Pipper pipper = start();
        flagWithPlan(pipper, 19_990, true);
        waitFor(() -> miss(pipper, 4997.5) != null);
        // Clears the projection drawn while flagging, so the shape count starts from the chart
        // without it.
        SwingUtilities.invokeAndWait(() -> pipper.hud.clear());
        int before = host.chart.shapes.size();
        SwingUtilities.invokeAndWait(() -> pipper.missedArea.describeTrade(miss(pipper, 4997.5)));
        assertTrue(host.chart.shapes.size() > before, "the miss is drawn");
    }

    @Test
    void aMissFlaggedAPixelOffATickIsStoredAtThatTick() throws Exception {
        Pipper pipper = start();
        SwingUtilities.invokeAndWait(() -> { // chart row 299 of 600 (200 ticks from 4975.00): 5000.0833
            host.chart.mouse(new MouseEvent(host.chart, MouseEvent.MOUSE_MOVED, 0, 0, 100, 299, 0, false));
            for (JButton b : host.actionButtons()) if (b.getText().equals("Pipper: Flag missed trade")) b.doClick();
        });
        waitFor(() -> pipper.missedTrades.loadAll().size() == 1);
        // 5000.0833 is a third of a tick above 5000.00, so the miss is stored at the nearest tick,
        // 5000.00, not at the pointer price.
        assertEquals(5000.0, pipper.missedTrades.loadAll().get(0).price);
    }

    @Test
    void theMissedTabWorksOutYourTradesBeforeStatsIsOpened() throws Exception {
        Pipper pipper = start();
        SwingUtilities.invokeAndWait(() -> pipper.openTradeLog(TradeLogWindow.MISSED));
        Container yours = find(pipper.missedArea.panel, Container.class, "missedImpactYours").get(0);
        // The second label in the "your trades" panel reads the working-out text until your trades
        // are worked out. Stats is never opened here.
        waitFor(() -> !find(yours, JLabel.class, null).get(1).getText().contains(TradeReportText.WORKING_OUT));
    }

    @Test
    void theMissedTabsNetWorksOutYourTradesOnNet() throws Exception {
        Pipper pipper = start();
        SwingUtilities.invokeAndWait(() -> pipper.openTradeLog(TradeLogWindow.MISSED));
        JLabel yours = find(find(pipper.missedArea.panel, Container.class, "missedImpactYours").get(0), JLabel.class, null).get(1);
        waitFor(() -> !yours.getText().contains(TradeReportText.WORKING_OUT));
        // After switching the basis to net, the same label must again finish working out.
        SwingUtilities.invokeAndWait(() -> find(pipper.missedArea.panel, JToggleButton.class, "missedBasisNet").get(0).doClick());
        waitFor(() -> !yours.getText().contains(TradeReportText.WORKING_OUT));
    }

    @Test
    void theMissedTabsBasisLineNamesTheBasisChosen() throws Exception {
        Pipper pipper = start();
        SwingUtilities.invokeAndWait(() -> {
            pipper.openTradeLog(TradeLogWindow.MISSED);
            find(pipper.missedArea.panel, JToggleButton.class, "missedBasisNet").get(0).doClick();
        });
        // The basis line is found by its accessible name rather than its visible text.
        assertTrue(find(pipper.missedArea.panel, JLabel.class, null).stream()
                .anyMatch(l -> TradeReportText.NET_LABEL.equals(l.getAccessibleContext().getAccessibleName())), "the basis line reads Net");
    }

    @Test
    void aMissOnASavedFuturesRowGetsTheRootsFeeAsATradeByHandDoes() throws Exception {
        Pipper pipper = start();
        plan(pipper);
        // Marks the alias as a future and adds a round-trip-per-contract fee of 4.5 under the key
        // "user|ES". With the one-contract plan, the miss's fee comes to 4.5. The finally block
        // removes both so other tests see no fee.
        pipper.settings.instrumentClassById.put(ALIAS, "FUTURE");
        pipper.settingsArea.fees.putInstrumentProfile(new FeeProfile("j32-es", 1, "user|ES", null,
                FeeBasis.ROUND_TRIP_PER_CONTRACT, 4.5));
        try {
            flagWithPlan(pipper, 19_990, true);
            waitFor(() -> miss(pipper, 4997.5) != null);
            assertEquals(4.5, pipper.missedArea.rValueOf(miss(pipper, 4997.5)));
        } finally {
            pipper.settings.instrumentClassById.remove(ALIAS);
            pipper.settingsArea.fees.removeInstrumentProfile("user|ES");
        }
    }

    @Test
    void aMissOnASavedFutureGetsItsFeeEstimate() throws Exception {
        Pipper pipper = start();
        plan(pipper);
        // Registers the alias as a future with a point value of 0d and adds a 2.5 round-trip fee
        // for the futures asset class. The one-contract miss picks up 2.5.
        pipper.instrumentRegistry.putInstrument(new ContractSpec("user|" + ALIAS, ALIAS, ContractSpec.AssetClass.FUTURE, 0d));
        pipper.settingsArea.fees.putAssetClassProfile(new FeeProfile("j22-fut", 1, null, ContractSpec.AssetClass.FUTURE,
                FeeBasis.ROUND_TRIP_PER_CONTRACT, 2.5));
        flagWithPlan(pipper, 19_990, true);
        waitFor(() -> miss(pipper, 4997.5) != null);
        assertEquals(2.5, pipper.missedArea.rValueOf(miss(pipper, 4997.5)));
    }

    @Test
    void anInstrumentTypedInTheSettingsGivesAMissOnTheHostsAliasItsPointValue() throws Exception {
        Pipper pipper = start();
        assertTrue(pipper.settingsArea.getInstruments().stream().anyMatch(i -> ALIAS.equals(i.getSymbol())),
                "the Instruments panel lists the host's instrument");
        // The key is built the same way the Instruments panel keys a typed symbol, so the saved
        // spec matches what the panel would write.
        String id = ProductKey.userKey(ALIAS).getKey(); // as the panel saves a typed symbol
        try {
            pipper.settingsArea.saveInstrument(new ContractSpec(id, ALIAS, ContractSpec.AssetClass.FUTURE, 20d));
            // The saved spec's 20 per point takes over from the host's 50.
            assertEquals(20d, pipper.missedArea.parseValue(ALIAS), "the saved $/pt, not the host's 50");
        } finally {
            // Removes the key from all four instrument maps and saves, so the 20-point value does
            // not carry into later runs.
            for (java.util.Map<String, ?> m : List.of(pipper.settings.instrumentClassById, pipper.settings.instrumentDisplayById,
                    pipper.settings.instrumentPointValueById, pipper.settings.instrumentFamilyById)) m.remove(id);
            pipper.saveSettings().get(5, TimeUnit.SECONDS);
        }
    }

    @Test
    void aStatsFilterChangeReachesTheMissedTab() throws Exception {
        Pipper pipper = start();
        SwingUtilities.invokeAndWait(() -> {
            pipper.openTradeLog(TradeLogWindow.MISSED);
            // The exit filter is the combo box whose first item is "All exits". Choosing "Stop"
            // there is the filter change the missed tab should pick up.
            for (JComboBox<?> box : find(pipper.statsArea.postExit.getChartComponent(), JComboBox.class, null)) {
                if ("All exits".equals(box.getItemAt(0))) box.setSelectedItem("Stop");
            }
        });
        Container scope = find(pipper.missedArea.panel, Container.class, "missedScope").get(0);
        // The scope line is split over several labels, so their texts are joined before the prefix
        // is checked.
        waitFor(() -> find(scope, JLabel.class, null).stream().map(JLabel::getText).reduce("", String::concat)
                .startsWith("Filters from Stats: stop exits Session and exit filters do not apply"));
    }

    @Test
    void aDeletedMissComesBackWithARestoredBackup() throws Exception {
        Pipper pipper = start();
        flagWithPlan(pipper, 19_990, true);
        waitFor(() -> miss(pipper, 4997.5) != null);
        // Records the backups that already exist, so only the ones this test makes are deleted at
        // the end. The manual backup is taken after the flag, so it holds the miss.
        List<Path> kept = pipper.tradeData.backup.listBackups();
        Path zip = pipper.tradeData.backup.backup("manual").getPath();
        // Posted with invokeLater so the test thread goes on to poll for the delete dialog instead
        // of waiting for the call to return.
        SwingUtilities.invokeLater(() -> pipper.missedArea.onTradeSelected(miss(pipper, 4997.5)));
        waitFor(() -> dialog(MissedText.DELETE_TITLE) != null);
        SwingUtilities.invokeAndWait(() -> find(dialog(MissedText.DELETE_TITLE), JButton.class, null).stream()
                .filter(b -> "Delete".equals(b.getText())).findFirst().orElseThrow().doClick());
        waitFor(() -> miss(pipper, 4997.5) == null);

        // Cleared so the wait below sees the message the restore itself sets.
        pipper.tradeData.lastMessage = null;
        SwingUtilities.invokeAndWait(() -> pipper.tradeData.restore(zip));
        waitFor(() -> pipper.tradeData.lastMessage != null);
        SwingUtilities.invokeAndWait(() -> pipper.openTradeLog(TradeLogWindow.MISSED));
        // After the restore, the missed tab must list the deleted miss again.
        waitFor(() -> pipper.missedArea.panel.getRowsList().getRows().size() == 1);
        for (Path made : pipper.tradeData.backup.listBackups()) if (!kept.contains(made)) Files.delete(made);
    }

    @Test
    void editorChecksATargetTypedOnTheStopSide() throws Exception {
        Pipper pipper = start();
        plan(pipper);
        flagWithPlan(pipper, 19_990, true);
        waitFor(() -> miss(pipper, 4997.5) != null);
        pipper.missedArea.onTradeOpened(miss(pipper, 4997.5));
        waitFor(() -> !find(pipper.missedArea.panel, JTextField.class, "missedTarget").isEmpty());
        // 4990 lies below the long's 4997.50 entry, on the same side as its 4995.50 stop.
        SwingUtilities.invokeAndWait(() ->
                find(pipper.missedArea.panel, JTextField.class, "missedTarget").get(0).setText("4990"));
        String preview = find(pipper.missedArea.panel, JLabel.class, "missedPreview").get(0).getText();
        assertTrue(preview.contains("The stop and targets do not fit one side"), preview);
    }

    /** Exports today through the Trade Log's Export CSV dialog into {@code dir}; the export folder. */
    private static Path exportToday(Pipper pipper, String today, Path dir) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Clicks the "Export CSV…" item in the first menu of the Trade Log window's menu bar.
            JMenu menu = pipper.tradeLogWindow.frame.getJMenuBar().getMenu(0);
            for (int i = 0; i < menu.getItemCount(); i++) {
                if ("Export CSV\u2026".equals(menu.getItem(i).getText())) menu.getItem(i).doClick();
            }
        });
        // The export dialog is matched by the end of its title. orElseThrow fails the test if no
        // such dialog is showing.
        JDialog dialog = Stream.of(Window.getWindows()).filter(w -> w instanceof JDialog d && d.isShowing()
                && d.getTitle().endsWith("Export CSV")).map(JDialog.class::cast).findFirst().orElseThrow();
        Container form = dialog.getContentPane();
        JLabel status = find(form, JLabel.class, "exportStatus").get(0);
        SwingUtilities.invokeAndWait(() -> {
            // From and to are both today, so the export covers only today's rows.
            find(form, JTextField.class, "exportFrom").get(0).setText(today);
            find(form, JTextField.class, "exportTo").get(0).setText(today);
            find(form, JTextField.class, "exportFolder").get(0).setText(dir.toString());
            find(form, JButton.class, "exportStart").get(0).doClick();
        });
        // Waits for either outcome, then asserts success so a failure shows the dialog's message.
        waitFor(() -> status.getText().startsWith("Wrote") || status.getText().startsWith("Export failed"));
        assertTrue(status.getText().startsWith("Wrote "), status.getText());
        // dir is a fresh temporary folder, so its first entry is the folder the export made.
        try (Stream<Path> children = Files.list(dir)) {
            return children.findFirst().orElseThrow();
        }
    }

    /** The lines of the export's trades and missed trades CSV files. */
    private static List<String> csvLines(Path folder) throws Exception {
        List<String> csv = new ArrayList<>();
        try (Stream<Path> files = Files.list(folder)) {
            // Only files whose names start with "pipper-" are read. hindsight-trades.jsonl and
            // journal-records.jsonl are left out.
            for (Path f : files.toList()) if (f.getFileName().toString().startsWith("pipper-")) csv.addAll(Files.readAllLines(f));
        }
        return csv;
    }

    @Test
    void exportWritesTheTradesAndMissesToCsvAndJsonl(@TempDir Path dir) throws Exception {
        Pipper pipper = start();
        addTwoTrades(pipper);
        flagWithPlan(pipper, 19_990, true);
        waitFor(() -> pipper.missedTrades.loadAll().size() == 1);
        Path folder = exportToday(pipper, today, dir);
        List<String> hindsight = Files.readAllLines(folder.resolve("hindsight-trades.jsonl"));
        for (List<String> rows : List.of(csvLines(folder), hindsight)) {
            // Both j18 trades and the one flagged miss must appear once each in the CSV lines and
            // in the JSONL lines.
            assertEquals(2, rows.stream().filter(l -> l.contains("j18-")).count(), String.join("\n", rows));
            assertEquals(1, rows.stream().filter(l -> l.contains(ALIAS + "@")).count(), String.join("\n", rows));
        }
        assertTrue(Files.size(folder.resolve("journal-records.jsonl")) > 0);
    }

    @Test
    void exportWritesTheTradeRecordColumns(@TempDir Path dir) throws Exception {
        Pipper pipper = start();
        addTwoTrades(pipper);
        // A trade whose source is live and that carries the recorded stop, target and lock fields,
        // so its CSV row fills the trade-record columns.
        pipper.tradeLog.append(today, "{\"record\":\"trade\",\"id\":\"j18-r\",\"mode\":\"replay\",\"symbol\":\"" + ALIAS
                + "\",\"side\":\"long\",\"qty\":2,\"entryMs\":" + (now - 60_000) + ",\"exitMs\":" + (now - 30_000)
                + ",\"entryPx\":5000.0,\"exitPx\":5001.0,\"pnl\":100.0,\"pointValue\":50.0,\"source\":\"live\""
                + ",\"liveOrdersRule\":1,\"firstStopPx\":4998.0,\"runnerCount\":1,\"lockTimeline\":\"AUTOLOCK@"
                + (now - 45_000) + "@4998\",\"stopOfRecordPx\":4998.0,\"targetsOfRecord\":[5002.0]"
                + ",\"stopTargetSource\":\"orders\",\"changesAfterLock\":1}");
        List<String> csv = csvLines(exportToday(pipper, today, dir));
        String header = csv.stream().filter(l -> l.startsWith("tradeId,")).findFirst().orElseThrow();
        assertTrue(header.contains(",source," + TradeRecord.KEYS + ",journalFormat,"), header);
        String recorded = csv.stream().filter(l -> l.startsWith("j18-r,")).findFirst().orElseThrow();
        // The recorded trade's values must appear in that column order right after its source.
        assertTrue(recorded.contains(",live,1,4998.0,4998.0,5002.0,orders,1,1,0,true,,,,,sdes."), recorded);
        String hand = csv.stream().filter(l -> l.startsWith("j18-a,")).findFirst().orElseThrow();
        // A trade from the hand has none of those fields, so only fourteen commas follow its
        // source before the next value.
        assertTrue(hand.contains(",hand" + ",".repeat(14) + "sdes."), hand);
    }

    @Test
    void exportWritesEachTradeWithItsLaterEdits(@TempDir Path dir) throws Exception {
        Pipper pipper = start();
        addTwoTrades(pipper);
        // The added setup text contains a comma, so the CSV must quote it while the JSONL line
        // keeps it as written.
        pipper.tradeLog.update("j18-a", ",\"setup\":\"Pullback, 2nd leg\"");
        Path folder = exportToday(pipper, today, dir);
        String row = csvLines(folder).stream().filter(l -> l.startsWith("j18-a,")).findFirst().orElseThrow();
        assertTrue(row.contains(",\"Pullback, 2nd leg\","), row);
        String line = Files.readAllLines(folder.resolve("hindsight-trades.jsonl")).stream()
                .filter(l -> l.contains("\"j18-a\"")).findFirst().orElseThrow();
        assertTrue(line.contains(",\"setup\":\"Pullback, 2nd leg\""), line);
    }

    @Test
    void exportKeepsToTheStatsFilter(@TempDir Path dir) throws Exception {
        Pipper pipper = start();
        addTwoTrades(pipper);
        SwingUtilities.invokeAndWait(() -> {
            // Neither j18 trade names an exit reason, and with the Stop filter set the test
            // expects both left out of the CSV and JSONL files.
            for (JComboBox<?> box : find(pipper.statsArea.postExit.getChartComponent(), JComboBox.class, null)) {
                if ("All exits".equals(box.getItemAt(0))) box.setSelectedItem("Stop");
            }
        });
        Path folder = exportToday(pipper, today, dir);
        List<String> hindsight = Files.readAllLines(folder.resolve("hindsight-trades.jsonl"));
        for (List<String> rows : List.of(csvLines(folder), hindsight)) {
            assertEquals(0, rows.stream().filter(l -> l.contains("j18-")).count(), String.join("\n", rows));
        }
    }

    @Test
    void exportWithStatsFiltersLeavesOutTradesByHandWhenStatsDoes(@TempDir Path dir) throws Exception {
        Pipper pipper = start();
        addTwoTrades(pipper);
        // Both j18 trades have source "hand". With Stats leaving such trades out, the export must
        // leave them out too. The finally block puts the setting back.
        pipper.settings.statsIncludeHandTrades = false;
        try {
            Path folder = exportToday(pipper, today, dir);
            List<String> rows = new ArrayList<>(csvLines(folder));
            rows.addAll(Files.readAllLines(folder.resolve("hindsight-trades.jsonl")));
            assertEquals(0, rows.stream().filter(l -> l.contains("j18-")).count(), String.join("\n", rows));
        } finally {
            pipper.settings.statsIncludeHandTrades = true;
        }
    }
}

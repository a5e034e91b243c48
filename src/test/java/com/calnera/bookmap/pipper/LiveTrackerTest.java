package com.calnera.bookmap.pipper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.bookmap.pipper.bankedtheo.BankedTheo;
import com.calnera.bookmap.pipper.categories.LiveTagJournal;
import com.calnera.bookmap.pipper.categories.TagCodec;
import com.calnera.bookmap.pipper.context.ContextStore;
import com.calnera.bookmap.pipper.context.OpeningContext;
import com.calnera.bookmap.pipper.context.SymbolResolver;
import com.calnera.bookmap.pipper.exit.FillRecord;
import com.calnera.bookmap.pipper.exit.TradeFormat;
import com.calnera.bookmap.pipper.exit2.FloorEstimator;
import com.calnera.bookmap.pipper.handtrade.TradeEntry;
import com.calnera.bookmap.pipper.help.StageBuilder;
import com.calnera.bookmap.pipper.json.TradeJson;
import com.calnera.bookmap.pipper.plan.DisplaySettings;
import com.calnera.bookmap.pipper.plan.RewardMath;
import com.calnera.bookmap.pipper.plan.RrText;
import com.calnera.bookmap.pipper.postexit.PostExitCodec;
import com.calnera.bookmap.pipper.postexit.PostExitTracker;

import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import foresight.ForeSightRecords;

import velox.api.layer1.common.RunModeHelper;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.OrderStatus;
import velox.api.layer1.data.OrderType;
import velox.api.layer1.data.StatusInfo;
import velox.standin.StandInHost;

/** Live tracking: host events to a trade log row, behind the licence gate that Pipper asks. */
@Timeout(30)
class LiveTrackerTest {
    private StandInHost host;
    private Pipper pipper;
    private String alias;

    @AfterEach
    void close() throws Exception {
        // Only the settings fields that tests here change are copied back from a fresh default
        // `PipperSettings`; a test that changes any other field must add it here too.
        if (pipper != null) SwingUtilities.invokeAndWait(() -> {
            Pipper.PipperSettings defaults = new Pipper.PipperSettings();
            pipper.settings.openingContextMode = defaults.openingContextMode;
            pipper.settings.replayLogging = defaults.replayLogging;
            pipper.settings.maxTradeLoss = defaults.maxTradeLoss;
            pipper.settings.maxDailyLoss = defaults.maxDailyLoss;
            pipper.settings.watchAfterExit = defaults.watchAfterExit;
            pipper.settings.priceDataComplete = defaults.priceDataComplete;
            pipper.settings.launcherShowOnEntry = defaults.launcherShowOnEntry;
            pipper.settings.showLedger = defaults.showLedger;
            pipper.settings.showRiskReward = defaults.showRiskReward;
            pipper.settings.autoLockDelay = defaults.autoLockDelay;
            pipper.settings.emergencyStop = defaults.emergencyStop;
            pipper.settings.plannedExitTicks = defaults.plannedExitTicks;
            pipper.settings.planStopTicks = defaults.planStopTicks;
        });
        if (host != null) SwingUtilities.invokeAndWait(() -> host.frame.dispose());
        SwingUtilities.invokeAndWait(() -> { for (Window w : Window.getWindows()) w.dispose(); });
        // With no alias, `start` never ran, so nothing was written to clean up.
        if (alias == null) return;
        List<Path> files = new ArrayList<>(List.of(LiveTagJournal.LIVE_TAGS_PATH));
        Path folder = Pipper.DATA_DIR.resolve("trades");
        if (Files.isDirectory(folder)) {
            try (DirectoryStream<Path> days = Files.newDirectoryStream(folder, "*.jsonl")) {
                days.forEach(files::add);
            }
        }
        for (Path file : files) {
            if (!Files.exists(file)) continue;
            List<String> kept = new ArrayList<>();
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                // Any line that contains the alias as a substring is dropped, which is why the
                // alias carries a `nanoTime` suffix that no other row can share.
                if (!line.contains(alias)) kept.add(line);
            }
            Files.write(file, kept, StandardCharsets.UTF_8);
        }
    }

    private Pipper start(String name) throws Exception {
        AtomicReference<StandInHost> ref = new AtomicReference<>();
        // The host is built on the event thread; its checked exceptions are wrapped so they can
        // leave the lambda.
        SwingUtilities.invokeAndWait(() -> {
            try {
                ref.set(new StandInHost(Pipper.class.getName(), "ESZ6.CME", 0.25, 50));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        host = ref.get();
        // An empty task run on the event thread only returns once the tasks queued before it have
        // run, so the host's startup work has finished.
        SwingUtilities.invokeAndWait(() -> { });
        pipper = (Pipper) host.addon;
        alias = name + "-" + System.nanoTime();
        // Registers the alias with a 0.25 tick and 50 a point; the P&L checks below follow from
        // these, for example 4 points times 50 is $200.
        pipper.liveTracker.addInstrument(alias, new InstrumentInfo(alias, 0.25, 50));
        return pipper;
    }

    /**
     * Builds a host order update for the test's alias. Only a STP order gets a stop price and only
     * a LMT order a limit price; the other price stays NaN. Working orders report the quantity as
     * unfilled and filled ones as filled, while any other status, such as CANCELLED, reports 0 for
     * both.
     */
    private OrderInfoUpdate order(String id, boolean buy, OrderType type, double price, int qty, OrderStatus status) {
        OrderInfoUpdate u = new OrderInfoUpdate();
        u.orderId = id;
        u.instrumentAlias = alias;
        u.isBuy = buy;
        u.type = type;
        u.stopPrice = type == OrderType.STP ? price : Double.NaN;
        u.limitPrice = type == OrderType.LMT ? price : Double.NaN;
        u.unfilled = status == OrderStatus.WORKING ? qty : 0;
        u.filled = status == OrderStatus.FILLED ? qty : 0;
        u.status = status;
        return u;
    }

    /**
     * The execution id joins the order id and the time, so two fills of one order at different
     * times have different ids.
     */
    private static ExecutionInfo fill(String orderId, int size, double price, long time) {
        ExecutionInfo e = new ExecutionInfo();
        e.orderId = orderId;
        e.executionId = orderId + "-x" + time;
        e.size = size;
        e.price = price;
        e.time = time;
        return e;
    }

    /** Long 2 at 100 with a stop at 98 and a target at 104, as the host reports them. */
    private long enterLong(LiveTracker live) {
        long t0 = System.currentTimeMillis();
        // The buy is reported working, then filled by one execution, then as FILLED, in the order
        // a host sends them.
        live.onOrder(order("buy", true, OrderType.MKT, 0, 2, OrderStatus.WORKING));
        live.onExecution(fill("buy", 2, 100, t0));
        live.onOrder(order("buy", true, OrderType.MKT, 0, 2, OrderStatus.FILLED));
        live.onOrder(order("stop", false, OrderType.STP, 98, 2, OrderStatus.WORKING));
        // The target covers only 1 of the 2 contracts, while the stop covers both.
        live.onOrder(order("target", false, OrderType.LMT, 104, 1, OrderStatus.WORKING));
        // Prices reach the tracker in ticks: 101 / 0.25 = 404.
        live.onPrice(alias, 101 / 0.25);
        return t0;
    }

    /** The HUD's plan long at 100 with a 30 s auto-lock, and long 2 at 100 filled the given time ago. */
    private Pipper enterWithAutoLock(String name, long agoMs) throws Exception {
        Pipper pipper = start(name);
        // With a 30 s delay and a fill backdated by `agoMs`, the lock falls due about 30 000 -
        // agoMs ms from now; for example 28 000 leaves 2 s.
        pipper.settings.autoLockDelay = "30";
        pipper.hud.projectionAlias = alias;
        pipper.hud.projection = Projection.build(pipper.settings, true, 100, 0.25, 50, 0, Double.NaN);
        pipper.liveTracker.onOrder(order("buy", true, OrderType.MKT, 0, 2, OrderStatus.WORKING));
        pipper.liveTracker.onExecution(fill("buy", 2, 100, System.currentTimeMillis() - agoMs));
        return pipper;
    }

    /** Waits (up to 10 s) for the HUD's plan to lock. */
    private static void awaitLock(Pipper pipper) throws InterruptedException {
        // Waits at most 200 polls of 50 ms and returns quietly if the plan never locks; callers
        // assert the lock themselves.
        for (int i = 0; i < 200 && !pipper.hud.projection.locked; i++) Thread.sleep(50);
    }

    private Map<String, String> tradeRow(Pipper pipper) {
        // Returns the first row whose symbol is the test's alias, or null while no trade has
        // closed.
        for (Map<String, String> row : pipper.tradeLog.trades()) {
            if (alias.equals(TradeJson.getString(row, "symbol"))) return row;
        }
        return null;
    }

    /** The broken rules of a row's rule check. */
    private static String broken(Map<String, String> row) {
        String verdict = TradeJson.getString(row, "ruleBreaks");
        // Keeps everything before ";unknown=", so "v1;broken=trade_loss;unknown=x" gives
        // "v1;broken=trade_loss". A verdict without that marker makes `substring` throw.
        return verdict.substring(0, verdict.indexOf(";unknown="));
    }

    @Test
    void closedTradeFromHostEventsIsOneTradeLogRow() throws Exception {
        Pipper pipper = start("chain");
        // Complete price data is switched on here; with the default, as in
        // `afterExitWatchAndCompletePriceDataFollowTheirSettings`, the row keeps no price file.
        pipper.settings.priceDataComplete = true;
        LiveTracker live = pipper.liveTracker;
        long t0 = enterLong(live);
        assertEquals(2, live.position(alias));
        // The tag is set through the journal while the trade is still open and must reach the row
        // once it closes.
        live.tags(alias).updateTrade(alias, t0, tags -> tags.toggleTag(TagCodec.ENTRY_KIND, "FOMO", t0, 100));
        live.onOrder(order("flat", false, OrderType.MKT, 0, 2, OrderStatus.WORKING));
        // Selling both at 102 closes the trade: 2 points on each of 2 contracts is 4 points, times
        // 50 is $200.
        live.onExecution(fill("flat", 2, 102, t0 + 60_000));

        Map<String, String> row = tradeRow(pipper);
        assertNotNull(row);
        assertEquals("FOMO", TradeJson.getString(row, "entryTags"));
        assertEquals(0, live.position(alias));
        assertEquals(2, TradeJson.getLong(row, "qty", 0));
        assertEquals(100.0, TradeJson.getDouble(row, "entryPx", 0));
        assertEquals(102.0, TradeJson.getDouble(row, "exitPx", 0));
        assertEquals(4.0, TradeJson.getDouble(row, "pnlPts", 0));
        assertEquals("long", TradeJson.getString(row, "side"));
        assertEquals(200.0, TradeJson.getDouble(row, "pnl", 0));
        assertEquals(98.0, TradeJson.getDouble(row, "firstStopPx", 0));
        assertEquals("AVERAGE", TradeJson.getString(row, "matching"));
        List<FillRecord.Fill> exits = TradeFormat.fromJson(row.get("exits"));
        assertEquals(1, exits.size());
        assertEquals("manual", exits.get(0).exitKind);
        assertTrue(exits.get(0).context.matched);
        // The loss limits are left empty: no limit, so nothing is unknown.
        assertEquals("v1;broken=;unknown=", TradeJson.getString(row, "ruleBreaks"));
        assertEquals(1, live.closedTrades().size());
        // The saved price path's file hash reaches the row as an update.
        assertTrue(live.paths.awaitIdle(5_000));
        // The path record is "P1", a 32-hex and a 64-hex field, a number and "C", separated by
        // bars; it arrives only after the path writer is idle.
        assertTrue(tradeRow(pipper).get("pathRecord").matches("P1\\|[0-9a-f]{32}\\|[0-9a-f]{64}\\|\\d+\\|C"));
    }

    @Test
    void calculatorBanksTheRecordedTradesExits() throws Exception {
        Pipper pipper = start("banked");
        long t0 = enterLong(pipper.liveTracker);
        pipper.liveTracker.onOrder(order("flat", false, OrderType.MKT, 0, 2, OrderStatus.WORKING));
        pipper.liveTracker.onExecution(fill("flat", 2, 102, t0 + 1_000));
        assertTrue(pipper.liveTracker.paths.awaitIdle(5_000));
        // The trading day is taken in New York time, matching the day the calculator groups trades
        // by.
        LocalDate day = Instant.ofEpochMilli(t0).atZone(ZoneId.of("America/New_York")).toLocalDate();
        BankedTheo theo = null;
        // The calculator shares the stats worker: a busy worker answers "unavailable", so it asks again.
        for (int i = 0; i < 50 && (theo == null || !theo.complete); i++) {
            CompletableFuture<BankedTheo> answer = new CompletableFuture<>();
            SwingUtilities.invokeAndWait(() -> pipper.hud.bank.loadBankedTheo("live", alias, day, answer::complete));
            theo = answer.get(10, TimeUnit.SECONDS);
            if (!theo.complete) Thread.sleep(100);
        }
        assertTrue(theo.complete, theo.account);
        // 2 points on each of 2 contracts banks 4 points.
        assertEquals(4.0, theo.banked, 1e-9);
    }

    @Test
    void hudShowsTheOpenTradesTargetRr() throws Exception {
        Pipper pipper = start("hudrr");
        pipper.hud.addInstrument(alias, new InstrumentInfo(alias, 0.25, 50));
        enterLong(pipper.liveTracker);
        assertTrue(pipper.hud.readoutHtml().contains(RrText.TARGET_RR_LABEL));
    }

    @Test
    void hudLedgerShowsTheOpenTradesExitsAndBankedPointsAsTheShowItemSays() throws Exception {
        Pipper pipper = start("ledger");
        pipper.hud.addInstrument(alias, new InstrumentInfo(alias, 0.25, 50));
        long t0 = enterLong(pipper.liveTracker);
        String html = pipper.hud.readoutHtml();
        // The risk of 4.00 is 2 contracts times (100 - 98), and the 3 contracts are the stop's 2
        // plus the target's 1.
        assertTrue(html.contains("Started 2 \u00b7 no target fill \u00b7 2 open \u00b7 nothing banked \u00b7 risk 4.00"
                + "</span><br><span class='hud-ledger'>3 contracts on 2 working exits</span><br><span class='hud-ledger'>"
                + "2 @ 98.00 -2.00 \u00b7 104.00 +4.00</span>"), html);
        // After the target fills 1 at 104, 4 points are banked and the risk drops to 1 contract
        // times 2 points.
        pipper.liveTracker.onExecution(fill("target", 1, 104, t0 + 1000));
        pipper.liveTracker.onOrder(order("target", false, OrderType.LMT, 104, 1, OrderStatus.FILLED));
        assertTrue(pipper.hud.readoutHtml().contains("Started 2 \u00b7 1 target fill \u00b7 1 open \u00b7 banked +4.00 \u00b7 "
                + "risk 2.00</span><br><span class='hud-ledger'>2 contracts on 1 working exit</span>"), pipper.hud.readoutHtml());
        // Switching the ledger display off removes every ledger span from the readout.
        pipper.hud.displaySettings().setValue(DisplaySettings.SHOW_LEDGER, false);
        assertFalse(pipper.hud.readoutHtml().contains("hud-ledger"), pipper.hud.readoutHtml());
    }

    @Test
    void oneStopOrTargetOrderForTwoContractsCoversBoth() throws Exception {
        Pipper pipper = start("stop2");
        enterLong(pipper.liveTracker);
        assertFalse(pipper.liveTracker.rewardRisk(alias).isStopped(), pipper.liveTracker.rewardRisk(alias).toString());
        // The same order id "target" resends the target for 2 contracts, so the update replaces
        // the working 1-contract target.
        pipper.liveTracker.onOrder(order("target", false, OrderType.LMT, 104, 2, OrderStatus.WORKING));
        assertEquals(RewardMath.RrStatus.NONE, pipper.liveTracker.rewardRisk(alias).status);
    }

    @Test
    void hudWarnsOfAStopOrderForPartOfThePosition() throws Exception {
        Pipper pipper = start("stop1");
        pipper.hud.addInstrument(alias, new InstrumentInfo(alias, 0.25, 50));
        enterLong(pipper.liveTracker);
        // The order id "stop" is resent for 1 contract, shrinking the stop below the 2-contract
        // position, then restored to 2.
        pipper.liveTracker.onOrder(order("stop", false, OrderType.STP, 98, 1, OrderStatus.WORKING));
        assertTrue(pipper.hud.readoutHtml().contains(RrText.stopCoverage(1, 2)), pipper.hud.readoutHtml());
        pipper.liveTracker.onOrder(order("stop", false, OrderType.STP, 98, 2, OrderStatus.WORKING));
        assertFalse(pipper.hud.readoutHtml().contains(RrText.stopCoverage(1, 2)), pipper.hud.readoutHtml());
        // Once the stop is cancelled, the figures follow the orders still working: none.
        pipper.liveTracker.onOrder(order("stop", false, OrderType.STP, 98, 2, OrderStatus.CANCELLED));
        assertTrue(pipper.hud.readoutHtml().contains(RrText.NO_STOP_IN), pipper.hud.readoutHtml());
    }

    @Test
    void hudWarnsOfAnUnprotectedPositionWhateverTheRiskRewardSwitchAndCheck6SpeaksIt() throws Exception {
        Pipper pipper = start("protect");
        // The risk/reward display is off, yet the missing-stop warning must still show; the daily
        // limit of $150 is the one crossed below.
        pipper.settings.showRiskReward = false;
        pipper.settings.maxDailyLoss = "150";
        pipper.hud.addInstrument(alias, new InstrumentInfo(alias, 0.25, 50));
        LiveTracker live = pipper.liveTracker;
        long t0 = System.currentTimeMillis();
        live.onOrder(order("buy", true, OrderType.MKT, 0, 2, OrderStatus.WORKING));
        live.onExecution(fill("buy", 2, 100, t0));
        assertTrue(pipper.hud.readoutHtml().contains("\u2715 NO STOP-LOSS ORDER IN"), pipper.hud.readoutHtml());
        assertTrue(pipper.hud.check6Sentence().contains(" NO STOP-LOSS ORDER IN. "), pipper.hud.check6Sentence());
        // A stop for 3 contracts against 2 open would leave the account short 1 if it all filled.
        live.onOrder(order("stop", false, OrderType.STP, 98, 3, OrderStatus.WORKING));
        assertTrue(pipper.hud.readoutHtml().contains("Stop orders for 3 contracts, 2 open \u00b7 if all fill you are short 1"),
                pipper.hud.readoutHtml());
        // Flat at a $200 loss with the stop still working.
        live.onOrder(order("flat", false, OrderType.MKT, 0, 2, OrderStatus.WORKING));
        // Selling 2 at 98 loses 2 points on each contract, $200 in all, which passes the $150
        // daily limit while the 3-contract stop is still working.
        live.onExecution(fill("flat", 2, 98, t0 + 1_000));
        assertTrue(pipper.hud.readoutHtml().contains("FLAT: 1 order (3 contracts) could open a position"), pipper.hud.readoutHtml());
        assertTrue(pipper.hud.readoutHtml().contains("Daily loss limit exceeded"), pipper.hud.readoutHtml());
    }

    @Test
    void hudWarnsThatTheTrackedPositionIsNoLongerRiskNeutralWithVoiceAlertsOff() throws Exception {
        Pipper pipper = start("rnlost");
        pipper.hud.addInstrument(alias, new InstrumentInfo(alias, 0.25, 50));
        Pipper.PipperSettings plan = new Pipper.PipperSettings();
        // 8 ticks of 0.25 put the plan's stop 2 points below the entry at 100.
        plan.planStopTicks = 8;
        plan.planContracts = 2;
        // The drawn plan: long 2 at 100, stop 98, risk neutral at 102.
        pipper.hud.projectionAlias = alias;
        pipper.hud.projection = Projection.build(plan, true, 100, 0.25, 50, 0, Double.NaN);
        enterLong(pipper.liveTracker);
        StatusInfo held = new StatusInfo();
        held.instrumentAlias = alias;
        held.position = 2;
        pipper.hud.onStatus(held);
        // Prints arrive in ticks: a print at 102.25 and then one at 101.
        pipper.hud.onPrint(alias, 102.25 / 0.25);
        pipper.hud.onPrint(alias, 101 / 0.25);
        assertTrue(pipper.hud.readoutHtml().contains("No longer risk neutral: stop moved to 101.00 \u00b7 risk 4.00 pt vs banked 0.00"),
                pipper.hud.readoutHtml());
    }

    @Test
    void theLauncherShowsTheTrackedPositionsStopStateAndPulses() throws Exception {
        Pipper pipper = startWithTheLauncher("launcher");
        LiveTracker live = pipper.liveTracker;
        long t0 = System.currentTimeMillis();
        live.onOrder(order("buy", true, OrderType.MKT, 0, 2, OrderStatus.WORKING));
        live.onExecution(fill("buy", 2, 100, t0));
        assertEquals("\u2b1f NO STOP", launcherStatus());
        assertTrue(pipper.hud.launcher.isPulsing());
        live.onOrder(order("stop", false, OrderType.STP, 98, 1, OrderStatus.WORKING));
        assertEquals("\u25d0 STOP ON 1 OF 2", launcherStatus());
        live.onOrder(order("stop", false, OrderType.STP, 98, 3, OrderStatus.WORKING));
        assertEquals("\u2b1f TOO MANY STOPS \u00b7 3 for 2 open", launcherStatus());
        live.onOrder(order("flat", false, OrderType.MKT, 0, 2, OrderStatus.WORKING));
        live.onExecution(fill("flat", 2, 101, t0 + 1_000));
        assertEquals("FLAT \u00b7 1 ORDER STILL WORKING", launcherStatus());
    }

    @Test
    void theLauncherWithAPlanDrawnCountsNoStopsWhileFlatAndKeepsTheReadoutOutOfTheStopLine() throws Exception {
        Pipper pipper = startWithTheLauncher("launcherplan");
        pipper.hud.projectionAlias = alias;
        pipper.hud.projection = Projection.build(pipper.settings, true, 100, 0.25, 50, 0, Double.NaN);
        LiveTracker live = pipper.liveTracker;
        // A buy stop at 100 while flat counts as an order that could open a position, not as a
        // protective stop.
        live.onOrder(order("buy", true, OrderType.STP, 100, 2, OrderStatus.WORKING));
        assertEquals("\u25c6 COVERED  \u00b7  \u2715 FLAT: 1 order (2 contracts) could open a position", launcherStatus());
        live.onExecution(fill("buy", 2, 100, System.currentTimeMillis()));
        live.onOrder(order("buy", true, OrderType.STP, 100, 2, OrderStatus.FILLED));
        live.onOrder(order("stop", false, OrderType.STP, 98, 1, OrderStatus.WORKING));
        assertEquals("\u25d0 STOP ON 1 OF 2", launcherStatus());
    }

    @Test
    void theLaunchersTagAndNoteBadgesShowWhileATrackedTradeIsOpen() throws Exception {
        Pipper pipper = startWithTheLauncher("badges");
        // The alias list is shared, so it is locked while the alias is added.
        synchronized (pipper.aliases) {
            pipper.aliases.add(alias);
        }
        long t0 = enterLong(pipper.liveTracker);
        JComponent face = pipper.hud.launcher.getOverlay().getFaceBadge();
        // Polls up to 5 s for the badges to appear, then up to 5 s for them to go once the stop
        // fill closes the trade.
        for (long end = System.currentTimeMillis() + 5_000; !face.isShowing() && System.currentTimeMillis() < end; ) Thread.sleep(50);
        assertTrue(face.isShowing() && pipper.hud.launcher.getOverlay().getNoteBadge().isShowing());
        // The stop execution for both contracts flattens the position without any order update
        // being sent.
        pipper.liveTracker.onExecution(fill("stop", 2, 98, t0 + 1_000));
        for (long end = System.currentTimeMillis() + 5_000; face.isShowing() && System.currentTimeMillis() < end; ) Thread.sleep(50);
        assertFalse(face.isShowing());
    }

    /** The launcher's status line once it has read the state again. */
    /** Started with the HUD closed and its launcher showing. */
    private Pipper startWithTheLauncher(String name) throws Exception {
        Pipper pipper = start(name);
        pipper.hud.addInstrument(alias, new InstrumentInfo(alias, 0.25, 50));
        // The HUD is closed on the event thread, then the test waits up to 10 s for its launcher
        // to show.
        SwingUtilities.invokeAndWait(pipper.hud::closeHud);
        for (long end = System.currentTimeMillis() + 10_000; !pipper.hud.launcher.isShowing()
                && System.currentTimeMillis() < end; ) Thread.sleep(50);
        return pipper;
    }

    private String launcherStatus() throws Exception {
        // The launcher is refreshed first, then the first visible non-empty label is read on the
        // event thread; an empty string means no label qualified.
        pipper.hud.launcher.refreshView(0);
        AtomicReference<String> text = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> text.set(PipperTest.find(pipper.hud.launcher.getWindow(), JLabel.class).stream()
                .filter(l -> l.isVisible() && !l.getText().isEmpty()).map(JLabel::getText).findFirst().orElse("")));
        return text.get();
    }

    @Test
    void calculatorsCurrentTradeShowsTheTrackedTradesResultFromItsFills() throws Exception {
        Pipper pipper = start("current");
        pipper.hud.addInstrument(alias, new InstrumentInfo(alias, 0.25, 50));
        long t0 = enterLong(pipper.liveTracker);
        pipper.liveTracker.onExecution(fill("target", 1, 104, t0 + 10_000));
        List<String> shown = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            java.awt.Container hud = pipper.hud.infoFrame.getContentPane();
            // Selects the second tab and, from the combo box with exactly two items, the "Current
            // trade" view, then collects every label's text.
            PipperTest.find(hud, javax.swing.JTabbedPane.class).get(0).setSelectedIndex(1);
            PipperTest.find(hud, javax.swing.JComboBox.class).stream().filter(c -> c.getItemCount() == 2).findFirst()
                    .orElseThrow().setSelectedItem("Current trade");
            for (javax.swing.JLabel l : PipperTest.find(hud, javax.swing.JLabel.class)) shown.add(l.getText());
        });
        // HTML tags are stripped from the card so the text can be matched plainly.
        String card = shown.stream().filter(t -> t != null && t.contains("Whole-trade break-even")).findFirst()
                .orElse("").replaceAll("<[^>]*>", "");
        // Long 2 at 100, one sold at 104: 4 points banked, one open, break-even 96 before fees.
        assertTrue(card.contains("Banked: 4 points across closed contracts · $200") && card.contains("Open contracts: 1")
                && card.contains("Break-even before fees: 96"), card);
    }

    @Test
    void thePlanLocksTheChosenDelayAfterTheEntryFill() throws Exception {
        // The fill reaches Pipper 28 s after it was made: the lock is 2 s away.
        Pipper pipper = enterWithAutoLock("autolock", 28_000);
        // 28 s into a 30 s delay, so the plan must still be unlocked right after the fill.
        assertFalse(pipper.hud.projection.locked);
        awaitLock(pipper);
        assertTrue(pipper.hud.projection.locked);
    }

    @Test
    void theAutoLockLocksThePlanAsChangedAfterTheEntryAndTheRowSaysSoWithTheChangesAfterIt() throws Exception {
        // 29 s into the 30 s delay: the first runners press comes before the lock and the second
        // after it, so the row counts one change after the lock.
        Pipper pipper = enterWithAutoLock("autolock-runners", 29_000);
        LiveTracker live = pipper.liveTracker;
        // Runners pressed after the fill, before the lock and once after it.
        SwingUtilities.invokeAndWait(pipper.hud::nextRunners);
        awaitLock(pipper);
        assertTrue(pipper.hud.projection.locked);
        SwingUtilities.invokeAndWait(pipper.hud::nextRunners);
        live.onOrder(order("flat", false, OrderType.MKT, 0, 2, OrderStatus.WORKING));
        live.onExecution(fill("flat", 2, 101, System.currentTimeMillis()));

        Map<String, String> row = tradeRow(pipper);
        assertTrue(TradeJson.getBoolean(row, "lockAuto", false), row.get("lockTimeline"));
        assertEquals(1, TradeJson.getLong(row, "changesAfterLock", -1));
    }

    @Test
    void aPlanClearedAfterTheAutoLockIsRecordedAsItLastStood() throws Exception {
        Pipper pipper = enterWithAutoLock("autolock-cleared", 29_000);
        LiveTracker live = pipper.liveTracker;
        SwingUtilities.invokeAndWait(pipper.hud::nextRunners);
        awaitLock(pipper);
        // The stop is read after the lock and before `clear`, so it is the value the row must keep
        // as its baseline.
        double stop = pipper.hud.projection.stop;
        SwingUtilities.invokeAndWait(pipper.hud::clear);
        live.onOrder(order("flat", false, OrderType.MKT, 0, 2, OrderStatus.WORKING));
        live.onExecution(fill("flat", 2, 101, System.currentTimeMillis()));

        Map<String, String> row = tradeRow(pipper);
        assertTrue(TradeJson.getBoolean(row, "lockAuto", false), row.get("lockTimeline"));
        assertEquals(stop, TradeJson.getDouble(row, "lockBaselineStopPx", Double.NaN));
        assertEquals(1, TradeJson.getLong(row, "runnerCount", -1));
        // Checked as locked: with no stop order, whether it was held past the locked stop is unknown.
        assertTrue(TradeJson.getString(row, "ruleBreaks").contains("past_stop"), row.get("ruleBreaks"));
    }

    @Test
    void theEmergencyStopsPlannedExitReachesTheExitFillsTheRowAndTheStats() throws Exception {
        Pipper pipper = start("planned-exit");
        // With 4 planned-exit ticks of 0.25, the planned exit of a long entered at 5000 is 4999, 1
        // point below.
        pipper.settings.emergencyStop = true;
        pipper.settings.plannedExitTicks = 4;
        pipper.settings.planStopTicks = 8;
        pipper.hud.projectionAlias = alias;
        pipper.hud.projection = Projection.build(pipper.settings, true, 5000, 0.25, 50, 0, Double.NaN);
        LiveTracker live = pipper.liveTracker;
        long t0 = System.currentTimeMillis();
        live.onOrder(order("buy", true, OrderType.MKT, 0, 2, OrderStatus.WORKING));
        live.onExecution(fill("buy", 2, 5000, t0));
        SwingUtilities.invokeAndWait(pipper.hud::toggleLock);
        live.onOrder(order("stop", false, OrderType.STP, 4998.5, 2, OrderStatus.WORKING));
        // 4998.75 is the first price past the planned exit of 4999, and the stop at 4998.5
        // triggers before the fill at 4998.25.
        live.onPrice(alias, 4998.75 / 0.25);
        live.onPrice(alias, 4998.25 / 0.25);
        live.onExecution(fill("stop", 2, 4998.25, t0 + 1_000));

        Map<String, String> row = tradeRow(pipper);
        assertEquals(1, TradeJson.getLong(row, "emergencyStop", 0));
        assertEquals(4999.0, TradeJson.getDouble(row, "plannedExitPx", Double.NaN));
        assertEquals(4999.0, TradeJson.getDouble(row, "lockPlannedExitPx", Double.NaN));
        assertEquals(4998.75, TradeJson.getDouble(row, "pastPlannedExitPx", Double.NaN));
        assertTrue(TradeJson.getBoolean(row, "pastPlannedExitLocked", false));
        assertEquals(4998.5, TradeJson.getDouble(row, "stopTriggerPx", Double.NaN));
        assertEquals(4999.0, TradeFormat.fromJson(row.get("exits")).get(0).plannedExit);
        assertTrue(pipper.tradeLog.summaries().stream().anyMatch(s -> s.sourceInfo() != null
                && s.getId().startsWith(alias) && s.sourceInfo().stopTriggerPx == 4998.5));
    }

    @Test
    void aLockedTradesFirstPricePastThePlannedExitIsTheLocksEvenAfterTheExitMovedFarther() throws Exception {
        Pipper pipper = start("planned-exit-moved");
        pipper.settings.emergencyStop = true;
        pipper.settings.plannedExitTicks = 4;
        pipper.hud.projectionAlias = alias;
        // A short plan at 5000 with 4 ticks puts the planned exit at 5001, which is locked by the
        // toggle below.
        pipper.hud.projection = Projection.build(pipper.settings, false, 5000, 0.25, 50, 0, Double.NaN);
        LiveTracker live = pipper.liveTracker;
        live.onOrder(order("sell", false, OrderType.MKT, 0, 2, OrderStatus.WORKING));
        live.onExecution(fill("sell", 2, 5000, System.currentTimeMillis()));
        SwingUtilities.invokeAndWait(pipper.hud::toggleLock);
        // The pointer at 5001.5 moves the planned exit 2 ticks farther; the later price of 5001.25
        // is past the locked 5001 but not past 5001.5, so the row records it as past the lock's
        // exit.
        pipper.hud.pointerAt(alias, 5001.5 / 0.25);
        SwingUtilities.invokeAndWait(pipper.hud::plannedExitAtPointer);
        live.onPrice(alias, 5001.25 / 0.25);
        live.onOrder(order("buy", true, OrderType.MKT, 0, 2, OrderStatus.WORKING));
        live.onExecution(fill("buy", 2, 5001.25, System.currentTimeMillis()));

        Map<String, String> row = tradeRow(pipper);
        assertEquals(5001.0, TradeJson.getDouble(row, "lockPlannedExitPx", Double.NaN));
        assertEquals(1, TradeJson.getLong(row, "plannedExitMovedFarther", 0));
        assertEquals(5001.25, TradeJson.getDouble(row, "pastPlannedExitPx", Double.NaN));
        assertTrue(TradeJson.getBoolean(row, "pastPlannedExitLocked", false));
    }

    @Test
    void theHudCountsDownToTheAutoLockThenSaysAutoAndTheNextEntryKeepsTheAutoLock() throws Exception {
        // 27 s into the 30 s delay, so the status first counts down about 3 s.
        Pipper pipper = enterWithAutoLock("autolock-hud", 27_000);
        LiveTracker live = pipper.liveTracker;
        assertTrue(pipper.hud.statusText().contains("auto lock in"), pipper.hud.statusText());
        awaitLock(pipper);
        assertTrue(pipper.hud.statusText().contains("(auto)"), pipper.hud.statusText());
        // Closed, then a second trade entered while the plan is still locked automatically.
        for (String id : List.of("flat", "buy2", "flat2")) {
            // Ids starting with "flat" sell and the rest buy, all 2 at 100: two round trips, both
            // of which must carry the auto lock.
            live.onOrder(order(id, !id.startsWith("flat"), OrderType.MKT, 0, 2, OrderStatus.WORKING));
            live.onExecution(fill(id, 2, 100, System.currentTimeMillis()));
        }
        List<Map<String, String>> rows = new ArrayList<>(pipper.tradeLog.trades());
        rows.removeIf(r -> !alias.equals(TradeJson.getString(r, "symbol")));
        assertEquals(2, rows.size());
        for (Map<String, String> r : rows) assertTrue(TradeJson.getBoolean(r, "lockAuto", false), r.get("lockTimeline"));
    }

    @Test
    void aNewTradeRestoresTheClosedHudWithShowHudOnTradeEntry() throws Exception {
        Pipper pipper = start("entryhud");
        pipper.settings.launcherShowOnEntry = true;
        SwingUtilities.invokeAndWait(pipper.hud::closeHud);
        enterLong(pipper.liveTracker);
        SwingUtilities.invokeAndWait(() -> assertTrue(pipper.hud.infoFrame.isVisible()));
    }

    @Test
    void partialExitAndStopMoveAreTheTradesHistory() throws Exception {
        Pipper pipper = start("partial");
        LiveTracker live = pipper.liveTracker;
        long t0 = enterLong(live);
        // One contract exits at the target and one stays open, so no row exists yet.
        live.onExecution(fill("target", 1, 104, t0 + 10_000));
        live.onOrder(order("target", false, OrderType.LMT, 104, 1, OrderStatus.FILLED));
        assertEquals(1, live.position(alias));
        assertNull(tradeRow(pipper));
        // The stop is moved from 98 to 100 and then fills there: 4 points from the target plus 0
        // from the stop.
        live.onOrder(order("stop", false, OrderType.STP, 100, 1, OrderStatus.WORKING));
        live.onExecution(fill("stop", 1, 100, t0 + 20_000));
        live.onOrder(order("stop", false, OrderType.STP, 100, 1, OrderStatus.FILLED));

        Map<String, String> row = tradeRow(pipper);
        assertNotNull(row);
        List<FillRecord.Fill> exits = TradeFormat.fromJson(row.get("exits"));
        assertEquals(2, exits.size());
        assertEquals("target", exits.get(0).exitKind);
        assertEquals(1, exits.get(0).quantity);
        assertEquals("stop", exits.get(1).exitKind);
        assertEquals(4.0, TradeJson.getDouble(row, "pnlPts", 0));
        assertTrue(TradeJson.getString(row, "stopHistory").startsWith("STOP:98>100@"));
        assertTrue(TradeJson.getString(row, "moves").startsWith("STOP:98>100@"));
        assertEquals(100.0, TradeJson.getDouble(row, "stopPx", 0));
        assertEquals("stop", TradeJson.getString(row, "exitReason"));
        assertEquals(0, TradeJson.getLong(row, "changesAfterLock", -1), "no plan was locked");
        List<FloorEstimator.ProtectionEvent> events =
                FloorEstimator.parseEvents(TradeJson.getString(row, "protectionEvents"));
        assertEquals(List.of("ENTRY", "EXIT", "STOP_MOVE", "EXIT"),
                events.stream().map(e -> e.automaticClass).toList());
    }

    @Test
    void nextTradeKeepsOnlyItsOwnOrders() throws Exception {
        Pipper pipper = start("next");
        LiveTracker live = pipper.liveTracker;
        long t0 = enterLong(live);
        live.onOrder(order("stop", false, OrderType.STP, 98, 2, OrderStatus.FILLED));
        live.onExecution(fill("stop", 2, 98, t0 + 1_000));
        // The second trade's orders are reported FILLED before their executions; its row must not
        // inherit the first trade's stop at 98.
        live.onOrder(order("buy2", true, OrderType.MKT, 0, 1, OrderStatus.FILLED));
        live.onExecution(fill("buy2", 1, 99, t0 + 2_000));
        live.onOrder(order("sell2", false, OrderType.MKT, 0, 1, OrderStatus.FILLED));
        live.onExecution(fill("sell2", 1, 100, t0 + 3_000));

        List<Map<String, String>> rows = pipper.tradeLog.trades().stream()
                .filter(r -> alias.equals(r.get("symbol"))).toList();
        assertEquals(2, rows.size());
        assertEquals(98.0, TradeJson.getDouble(rows.get(0), "stopPx", 0));
        assertEquals(Double.NaN, TradeJson.getDouble(rows.get(1), "stopPx", Double.NaN));
    }

    @Test
    void stopMovedWiderThanTheLockedPlanIsARuleBreak() throws Exception {
        Pipper pipper = start("lock");
        LiveTracker live = pipper.liveTracker;
        // The HUD's plan: long at 100, stop one tick below, locked before the entry.
        Projection plan = Projection.build(pipper.settings, true, 100, 0.25, 50, 0, Double.NaN);
        // Default settings put the plan's stop at 99.75, one tick under 100, so the live stop at
        // 98 is wider than the locked plan.
        plan.locked = true;
        plan.lockTime = System.currentTimeMillis() - 1_000;
        pipper.hud.projectionAlias = alias;
        pipper.hud.projection = plan;
        long t0 = enterLong(live);
        live.onOrder(order("flat", false, OrderType.MKT, 0, 2, OrderStatus.WORKING));
        live.onExecution(fill("flat", 2, 101, t0 + 1_000));

        Map<String, String> row = tradeRow(pipper);
        assertTrue(TradeJson.getString(row, "ruleBreaks").startsWith("v1;broken=stop_wider"));
        assertEquals("LOCK@" + plan.lockTime + "@99.75", TradeJson.getString(row, "lockTimeline"));
        assertEquals(plan.runners, TradeJson.getLong(row, "runnerCount", -1));
        assertEquals(99.75, TradeJson.getDouble(row, "lockBaselineStopPx", Double.NaN));
        assertEquals(1, TradeJson.getLong(row, "liveRnBasis", 0));
    }

    @Test
    void floorUsesEntryPriceAndBankedPoints() throws Exception {
        Pipper pipper = start("floor");
        LiveTracker live = pipper.liveTracker;
        long t0 = System.currentTimeMillis();
        // Stop and target are placed before the entry; the floor is 0 banked plus (98 - 100) * 2 =
        // -4.
        live.onOrder(order("stop", false, OrderType.STP, 98, 2, OrderStatus.WORKING));
        live.onOrder(order("target", false, OrderType.LMT, 104, 1, OrderStatus.WORKING));
        live.onOrder(order("buy", true, OrderType.MKT, 0, 2, OrderStatus.WORKING));
        live.onExecution(fill("buy", 2, 100, t0));
        // Long 2 at 100, stop 98 for both: floor = 0 banked + (98 - 100) * 2.
        FloorEstimator.ProtectionEvent entry = live.stopTargets.getHistory(alias).get(0);
        assertEquals("ENTRY", entry.automaticClass);
        assertEquals(-4.0, entry.protectedFloorPts, 1e-9);

        // The stop is cut to 1 contract before the target fills 1 at 104.
        live.onOrder(order("stop", false, OrderType.STP, 98, 1, OrderStatus.WORKING));
        live.onExecution(fill("target", 1, 104, t0 + 10_000));
        List<FloorEstimator.ProtectionEvent> events = live.stopTargets.getHistory(alias);
        FloorEstimator.ProtectionEvent exit = events.get(events.size() - 1);
        // 4 points banked, 1 left at risk to 98: floor = 4 + (98 - 100) * 1.
        assertEquals("EXIT", exit.automaticClass);
        assertEquals(4.0, exit.bankedPts, 1e-9);
        assertEquals(2.0, exit.protectedFloorPts, 1e-9);
    }

    @Test
    void freeTierEndsAtTheGateWithItsMessageOnce() throws Exception {
        Pipper pipper = start("free");
        // Without a licence, the gate stops live tracking; the orders below go through the host's
        // own ticket.
        assertFalse(pipper.allowsLiveTracking());
        int before = pipper.tradeLog.trades().size();
        // A round trip from the stand-in host's order ticket.
        host.ticket.print(100, 1);
        host.ticket.market(true, 1);
        host.ticket.print(101, 1);
        host.ticket.market(false, 1);
        // An empty task flushes the event thread so any dialog has already been shown.
        SwingUtilities.invokeAndWait(() -> { });

        assertEquals(before, pipper.tradeLog.trades().size());
        assertEquals(0, pipper.liveTracker.position(host.alias));
        List<String> shown = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog d && d.isShowing() && d.getContentPane().getComponent(0) instanceof JOptionPane p) {
                    shown.add(String.valueOf(p.getMessage()));
                }
            }
        });
        // Exactly one dialog, with the Pro note, must show for the whole round trip.
        assertEquals(List.of(StageBuilder.PRO_NOTE), shown);
    }

    @Test
    void manualOpeningContextReachesTheRow() throws Exception {
        Pipper pipper = start("context");
        pipper.settings.openingContextMode = "MANUAL";
        pipper.settingsArea.contexts.put(new ContextStore.ContextEntry(alias, "2026-12-17", "Trend", "manual",
                null, "Long", null, null, null, null, null, null, null, null, null, 1L));
        long t0 = enterLong(pipper.liveTracker);
        pipper.liveTracker.onOrder(order("flat", false, OrderType.MKT, 0, 2, OrderStatus.WORKING));
        pipper.liveTracker.onExecution(fill("flat", 2, 102, t0 + 1_000));
        // The opening context reaches the row later as an update, so the test polls up to 100
        // times 50 ms.
        for (int i = 0; i < 100 && tradeRow(pipper).get("openingContext") == null; i++) Thread.sleep(50);
        assertTrue(tradeRow(pipper).get("openingContext").contains("Trend"));
    }

    @Test
    void positionOpenedBeforeTheStartIsNotTracked() throws Exception {
        Pipper pipper = start("flat");
        LiveTracker live = pipper.liveTracker;
        // A stop and a held position exist before tracking starts; its fill must not count as a
        // trade.
        live.onOrder(order("old-stop", false, OrderType.STP, 98, 1, OrderStatus.WORKING));
        StatusInfo held = new StatusInfo();
        held.instrumentAlias = alias;
        held.position = 1;
        live.onStatus(held);
        live.onExecution(fill("old-stop", 1, 98, System.currentTimeMillis()));
        assertEquals(0, live.position(alias));

        // Once the host reports flat, a new entry is tracked normally.
        held.position = 0;
        live.onStatus(held);
        enterLong(live);
        assertEquals(2, live.position(alias));
    }

    @Test
    void replayTradeIsNotSavedWithReplayLoggingOff() throws Exception {
        Pipper pipper = start("replay");
        pipper.settings.replayLogging = false;
        // Replay mode is forced here and always reset in `finally`, so later tests run live.
        RunModeHelper.setLive(false);
        try {
            long t0 = enterLong(pipper.liveTracker);
            pipper.liveTracker.onOrder(order("flat", false, OrderType.MKT, 0, 2, OrderStatus.WORKING));
            pipper.liveTracker.onExecution(fill("flat", 2, 102, t0 + 1_000));
        } finally {
            RunModeHelper.setLive(null);
        }
        assertNull(tradeRow(pipper));
        assertEquals("This Replay trade started with Replay saving off and will not be saved.",
                pipper.liveTracker.closedTrades().get(0).note);
    }

    @Test
    void resultsWindowShowsTheClosedTradeAndTheSession() throws Exception {
        Pipper pipper = start("results");
        LiveTracker live = pipper.liveTracker;
        long t0 = enterLong(live);
        live.onOrder(order("flat", false, OrderType.MKT, 0, 2, OrderStatus.WORKING));
        live.onExecution(fill("flat", 2, 102, t0 + 1_000));
        // A second trade: short 1 at 101 and covered at 100 gains 1 point, $50; the label shows
        // these figures and the count of 2 trades.
        live.onOrder(order("short", false, OrderType.MKT, 0, 1, OrderStatus.WORKING));
        live.onExecution(fill("short", 1, 101, t0 + 2_000));
        live.onOrder(order("cover", true, OrderType.MKT, 0, 1, OrderStatus.WORKING));
        live.onExecution(fill("cover", 1, 100, t0 + 3_000));
        SwingUtilities.invokeAndWait(() -> { });

        String shown = pipper.resultsLabel.getText();
        assertTrue(shown.contains("+$50.00") && shown.contains("+1.00&nbsp;pt") && shown.contains("WIN"), shown);
        assertTrue(shown.contains("2&nbsp;trades"), shown);
    }

    @Test
    void stopPlacedBeforeTheEntryIsTheTradesStop() throws Exception {
        Pipper pipper = start("stopfirst");
        LiveTracker live = pipper.liveTracker;
        long t0 = System.currentTimeMillis();
        // The stop exists before the entry fills and must still become the trade's first stop.
        live.onOrder(order("stop", false, OrderType.STP, 98, 2, OrderStatus.WORKING));
        live.onOrder(order("buy", true, OrderType.MKT, 0, 2, OrderStatus.WORKING));
        live.onExecution(fill("buy", 2, 100, t0));
        live.onOrder(order("flat", false, OrderType.MKT, 0, 2, OrderStatus.WORKING));
        live.onExecution(fill("flat", 2, 101, t0 + 1_000));

        Map<String, String> row = tradeRow(pipper);
        assertEquals(98.0, TradeJson.getDouble(row, "firstStopPx", Double.NaN));
        assertFalse(broken(row).contains("no_stop"), row.get("ruleBreaks"));
    }

    @Test
    void lossLimitsAreCheckedAgainstTheTradeAndTheDay() throws Exception {
        Pipper pipper = start("limits");
        pipper.settings.maxTradeLoss = "150";
        pipper.settings.maxDailyLoss = "250";
        LiveTracker live = pipper.liveTracker;
        long t0 = enterLong(live);
        live.onOrder(order("flat", false, OrderType.MKT, 0, 2, OrderStatus.WORKING));
        // The first trade loses 2 points on 2 contracts, $200, above the $150 trade limit; the
        // second loses $50, bringing the day to -$250, which the check counts as a break of the
        // $250 limit.
        live.onExecution(fill("flat", 2, 98, t0 + 1_000));
        live.onOrder(order("buy2", true, OrderType.MKT, 0, 1, OrderStatus.WORKING));
        live.onExecution(fill("buy2", 1, 100, t0 + 2_000));
        live.onOrder(order("sell2", false, OrderType.MKT, 0, 1, OrderStatus.WORKING));
        live.onExecution(fill("sell2", 1, 99, t0 + 3_000));

        List<Map<String, String>> rows = pipper.tradeLog.trades().stream()
                .filter(r -> alias.equals(r.get("symbol"))).toList();
        // -$200 breaks the $150 trade limit; the day reaches -$250 with the next -$50.
        assertEquals(List.of("v1;broken=trade_loss", "v1;broken=daily_loss"),
                rows.stream().map(r -> broken(r).replace(",no_stop", "")).toList());
    }

    @Test
    void aTradeOfTheDayWithoutDollarsLeavesTheDailyLossChecked() throws Exception {
        Pipper pipper = start("daynan");
        pipper.settings.maxDailyLoss = "250";
        long now = System.currentTimeMillis();
        // A trade by hand on an instrument without a point value: its row has no P&L.
        assertNull(pipper.handTrades.saveTrade(new TradeEntry(alias, true, false, now - 120_000, 100.0,
                now - 90_000, 101.0, 1, Double.NaN, Double.NaN, null, null)));
        LiveTracker live = pipper.liveTracker;
        long t0 = enterLong(live);
        live.onOrder(order("flat", false, OrderType.MKT, 0, 2, OrderStatus.WORKING));
        live.onExecution(fill("flat", 2, 97, t0 + 1_000));

        Map<String, String> row = pipper.tradeLog.trades().stream()
                .filter(r -> alias.equals(r.get("symbol")) && "live".equals(r.get("source"))).findFirst().orElseThrow();
        assertEquals("v1;broken=daily_loss", broken(row));
    }

    @Test
    void postExitWatchStartsAtTheExit() throws Exception {
        Pipper pipper = start("postexit");
        long t0 = enterLong(pipper.liveTracker);
        pipper.liveTracker.onOrder(order("flat", false, OrderType.MKT, 0, 2, OrderStatus.WORKING));
        pipper.liveTracker.onExecution(fill("flat", 2, 102, t0 + 1_000));

        PostExitTracker.TradeSummary watch = PostExitCodec.decodeSnapshot(TradeJson.getString(tradeRow(pipper), "postExit"));
        // The after-exit watch starts from the exit fill: its entry price and time are the exit's
        // 102 and t0 + 1 000.
        assertEquals(102.0, watch.getEntryPrice());
        assertEquals(t0 + 1_000, watch.getEntryTime());
    }

    @Test
    void afterExitWatchAndCompletePriceDataFollowTheirSettings() throws Exception {
        Pipper pipper = start("choices");
        pipper.settings.watchAfterExit = false;
        long t0 = enterLong(pipper.liveTracker);
        pipper.liveTracker.onOrder(order("flat", false, OrderType.MKT, 0, 2, OrderStatus.WORKING));
        pipper.liveTracker.onExecution(fill("flat", 2, 102, t0 + 1_000));

        Map<String, String> row = tradeRow(pipper);
        assertNull(TradeJson.getString(row, "postExit"));
        assertNull(TradeJson.getString(row, "pathRecord"), "Summary keeps no price file");
        assertNotNull(TradeJson.getString(row, "pathNotes"));
    }

    @Test
    void orderOfASimAccountIsAPracticeTrade() throws Exception {
        Pipper pipper = start("sim");
        LiveTracker live = pipper.liveTracker;
        OrderInfoUpdate buy = order("buy", true, OrderType.MKT, 0, 1, OrderStatus.WORKING);
        // A simulated order makes the whole trade a practice one, recorded with mode "sim".
        buy.isSimulated = true;
        live.onOrder(buy);
        live.onExecution(fill("buy", 1, 100, System.currentTimeMillis()));
        OrderInfoUpdate sell = order("sell", false, OrderType.MKT, 0, 1, OrderStatus.WORKING);
        sell.isSimulated = true;
        live.onOrder(sell);
        live.onExecution(fill("sell", 1, 101, System.currentTimeMillis()));
        assertEquals("sim", TradeJson.getString(tradeRow(pipper), "mode"));
    }

    @Test
    void tradeWithoutTagsWritesNoLiveTagLine() throws Exception {
        Pipper pipper = start("notags");
        long t0 = enterLong(pipper.liveTracker);
        pipper.liveTracker.onOrder(order("flat", false, OrderType.MKT, 0, 2, OrderStatus.WORKING));
        pipper.liveTracker.onExecution(fill("flat", 2, 102, t0 + 1_000));
        // The tag journal is written in the background, so the test waits for it to go idle before
        // reading the file.
        pipper.liveTags.awaitIdle(5_000);
        Path file = LiveTagJournal.LIVE_TAGS_PATH;
        assertFalse(Files.exists(file) && Files.readString(file).contains(alias));
    }

    @Test
    void foreSightRecordIsTheTradesOpeningContext() throws Exception {
        Pipper pipper = start("foresight");
        // The alias becomes the host's own, so the record's `ctx.alias` matches it and `close`
        // cleans up its rows.
        alias = host.alias;
        Path record = Files.createTempFile("foresight", ".properties");
        Files.writeString(record, "ctx.schema=sdes-context/1\nctx.alias=" + alias + "\nctx.symbolRoot=ES\nctx.tradingDay="
                + SymbolResolver.tradingDayOf(System.currentTimeMillis()) + "\nctx.dayType=Trend\n");
        // The record is loaded for the test only; `finally` clears the loaded records and deletes
        // the temporary file.
        ForeSightRecords.readFrom(record);
        try {
            pipper.settings.openingContextMode = "FORESIGHT";
            long t0 = enterLong(pipper.liveTracker);
            pipper.liveTracker.onOrder(order("flat", false, OrderType.MKT, 0, 2, OrderStatus.WORKING));
            pipper.liveTracker.onExecution(fill("flat", 2, 102, t0 + 1_000));
            for (int i = 0; i < 100 && tradeRow(pipper).get("openingContext") == null; i++) Thread.sleep(50);
            OpeningContext context = TradeLogStore.openingContext(tradeRow(pipper));
            assertEquals(OpeningContext.ContextSource.FORESIGHT, context.getSource());
            assertEquals("Trend", context.getDayType());
        } finally {
            ForeSightRecords.readFrom(null);
            Files.delete(record);
        }
    }
}

package com.calnera.bookmap.pipper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.text.JTextComponent;

import com.calnera.bookmap.pipper.bankedtheo.BankedTheo;
import com.calnera.bookmap.pipper.bankedtheo.BankedTheoBuilders;
import com.calnera.bookmap.pipper.bankedtheo.BankedTheoCalculator;
import com.calnera.bookmap.pipper.bankedtheo.BreakEvenPanel;
import com.calnera.bookmap.pipper.bankedtheo.PlanSummary;
import com.calnera.bookmap.pipper.categories.QuickTagsPanel;
import com.calnera.bookmap.pipper.exit.TradeFormat;
import com.calnera.bookmap.pipper.exit2.LockHistory;
import com.calnera.bookmap.pipper.hud.FadeMessage;
import com.calnera.bookmap.pipper.json.TradeJson;
import com.calnera.bookmap.pipper.hud.HudHitTester.HudSection;
import com.calnera.bookmap.pipper.journal.JournalExporter;
import com.calnera.bookmap.pipper.journal.JournalWorkerHost;
import com.calnera.bookmap.pipper.plan.DisplaySettings;
import com.calnera.bookmap.pipper.plan.HudButtons;
import com.calnera.bookmap.pipper.plan.HudLauncher;
import com.calnera.bookmap.pipper.plan.HudMenus;
import com.calnera.bookmap.pipper.plan.HudToolbar;
import com.calnera.bookmap.pipper.plan.LastContractButton;
import com.calnera.bookmap.pipper.plan.LauncherMenus;
import com.calnera.bookmap.pipper.plan.LockText;
import com.calnera.bookmap.pipper.plan.Periods;
import com.calnera.bookmap.pipper.plan.PlannedRrHud;
import com.calnera.bookmap.pipper.plan.QuickReviewCard;
import com.calnera.bookmap.pipper.plan.RewardMath;
import com.calnera.bookmap.pipper.plan.RiskMessages;
import com.calnera.bookmap.pipper.plan.RrHeadlineSetting;
import com.calnera.bookmap.pipper.plan.RrText;
import com.calnera.bookmap.pipper.plan.RunnerCount;
import com.calnera.bookmap.pipper.plan.SetupCard;
import com.calnera.bookmap.pipper.plan.TradeCardAmountSetting;
import com.calnera.bookmap.pipper.plan.TradeCardButton;
import com.calnera.bookmap.pipper.plan2.PlanPanel;
import com.calnera.bookmap.pipper.plan2.PlanState;
import com.calnera.bookmap.pipper.plan2.PlanWindow;
import com.calnera.bookmap.pipper.popup.Popups;
import com.calnera.bookmap.pipper.review.ReviewTexts;
import com.calnera.bookmap.pipper.riskneutral.RiskNeutralSolver;
import com.calnera.bookmap.pipper.riskneutral.RiskNeutralAnnouncer;
import com.calnera.bookmap.pipper.riskneutral.RnAnnouncer;
import com.calnera.bookmap.pipper.riskneutral.RnTracker;
import com.calnera.bookmap.pipper.ruleaudit.RuleBreaks;
import com.calnera.bookmap.pipper.ruleaudit.TradeNotes;
import com.calnera.bookmap.pipper.speech.DebouncedNotifier;
import com.calnera.bookmap.pipper.time.TimeMarkers;
import com.calnera.bookmap.pipper.speech.VoiceEngine;
import com.calnera.bookmap.pipper.speech.VoiceRetry;
import com.calnera.bookmap.pipper.speech.WarmVoiceEngine;
import com.calnera.bookmap.pipper.ui.FontSafe;
import com.calnera.bookmap.pipper.ui.HoverTips;
import com.calnera.bookmap.pipper.ui.SettingsPanel;
import com.calnera.bookmap.pipper.ui.SingletonIsolationCheck;
import com.calnera.bookmap.pipper.ui.StayOnTopManager;

import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.OrderStatus;
import velox.api.layer1.data.StatusInfo;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvasFactory;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpacePainter;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpacePainterFactory;

/**
 * The projection on the chart and the HUD (help "Plan", "HUD", "HUD controls"): the plan drawn at
 * the pointer, the floating info window, the controls window, the restore launcher, Check 6 and
 * the spoken alerts. Pipper's readout and results windows show its texts.
 */
final class Hud implements ScreenSpacePainterFactory {
    static final String SEPARATOR = "──────────";
    private static final Color BACKGROUND = new Color(18, 20, 26);
    private static final Color TEXT = new Color(220, 225, 232);
    private static final Color MUTED = new Color(150, 160, 175);

    private final Pipper pipper;
    final List<ProjectionPainter> painters = new CopyOnWriteArrayList<>();
    private final Map<String, InstrumentInfo> instruments = new ConcurrentHashMap<>();
    volatile String pointerAlias;
    volatile double pointerTicks = Double.NaN;
    volatile Projection projection;
    volatile String projectionAlias;
    private int runners = -1;
    private double plannedExitAt = Double.NaN;
    /** The last notice: a refusal or a spoken line. */
    volatile String notice = " ";
    private final Map<String, Integer> positions = new ConcurrentHashMap<>();
    /** Working orders by id, with their instrument: the risk-off notice tells whether any are left. */
    private final Map<String, String> workingOrders = new ConcurrentHashMap<>();

    JFrame infoFrame, controlsFrame;
    /** The HUD readout: one HTML label whose lines are the sections its right-click menu knows. */
    final JLabel readout = new JLabel(" ");
    private final List<Runnable> toolbarSync = new CopyOnWriteArrayList<>();
    HudLauncher launcher;
    private PlannedRrHud plannedRr;
    private BreakEvenPanel breakEven;
    final Bank bank = new Bank();
    SetupCard tradeCard;
    private Runnable cardRefresh = () -> { };
    /** The trade the card's arrows stepped to (null: the newest), and whether its close button hid it. */
    private String cardTradeId;
    private boolean cardClosed;
    private LastContractButton runnersButton;
    private Timer clock;
    private int ticks;
    private StayOnTopManager stayOnTop;
    private HoverTips hoverTips;
    private final List<Window> windows = new CopyOnWriteArrayList<>();
    private VoiceEngine voice;
    private final ExecutorService speaker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "pipper-voice");
        t.setDaemon(true);
        return t;
    });
    private RnAnnouncer rnAnnouncer;
    /** Reaching and losing risk neutral, per instrument, and their spoken "Risk neutral." / "Risk neutral lost.". */
    private final Map<String, RnTracker> rnTrackers = new ConcurrentHashMap<>();
    /** The last print of each instrument with the drawn plan, for the "No longer risk neutral" warning. */
    private final Map<String, Double> lastPrints = new ConcurrentHashMap<>();
    private RiskNeutralAnnouncer riskNeutral;
    private final Launcher launcherHost = new Launcher();
    /** The Plan Setup window, built on first use. */
    PlanWindow planWindow;
    private PlanState planState;
    private DebouncedNotifier riskOff;

    Hud(Pipper pipper) {
        this.pipper = pipper;
    }

    /** Once at start: the isolation check and the voice. */
    void start() {
        SingletonIsolationCheck.checkIsolation(line -> notice = line);
        voice = WarmVoiceEngine.create(() -> "powershell.exe", line -> { });
        rnAnnouncer = new RnAnnouncer((symbol, text) -> speak(text));
        riskNeutral = new RiskNeutralAnnouncer(rnTrackers::get, (symbol, status) -> speak(RnTracker.messageFor(status)));
        riskOff = new DebouncedNotifier(symbol -> positions.getOrDefault(symbol, 0) == 0,
                symbol -> (int) workingOrders.values().stream().filter(symbol::equals).count(),
                (symbol, text) -> speak(text));
    }

    // ===================== chart =====================

    void addInstrument(String alias, InstrumentInfo info) {
        if (info != null && info.pips > 0) instruments.put(alias, info);
        SwingUtilities.invokeLater(this::updatePlanOptions);
    }

    void removeInstrument(String alias) {
        instruments.remove(alias);
        SwingUtilities.invokeLater(this::updatePlanOptions);
    }

    /** The calculator's Current trade: each tracked trade's whole-trade result from its fills (Min hides the fill details). */
    private void showCurrentTrades() {
        LiveTracker live = pipper.liveTracker;
        if (breakEven == null || live == null) return;
        List<PlanSummary> trades = new ArrayList<>();
        for (String alias : instruments.keySet()) {
            PlanSummary trade = live.result(alias);
            if (trade != null) trades.add(trade);
        }
        breakEven.updateSummary(trades, null, pipper.allowsLiveTracking(), pipper.settings.minimalMode, text -> text);
    }

    /** The calculator's instruments: the ones the host has sent, today's ET day. */
    private void updatePlanOptions() {
        if (breakEven == null) return;
        List<String> options = new ArrayList<>(instruments.keySet());
        breakEven.updatePlan(options, options.isEmpty() ? null : options.get(0),
                LocalDate.now(ZoneId.of("America/New_York")));
    }

    /**
     * The calculator's bank: Banked Theo from the Trade Log's trades, the point value the chart gives, the plan's own
     * fees not estimated here.
     */
    final class Bank implements com.calnera.bookmap.pipper.bankedtheo.PlanPanel.BankSource {
        final BankedTheoCalculator calculator = new BankedTheoCalculator(new TradeLogBank());

        @Override
        public void loadBankedTheo(String mode, String instrument, LocalDate day, Consumer<BankedTheo> done) {
            calculator.calculate(mode, instrument, day, done);
        }

        @Override
        public void installFieldFilter(JTextComponent field) {
        }

        @Override
        public com.calnera.bookmap.pipper.bankedtheo.PlanPanel.BankEstimate estimateBank(String instrument, int contracts) {
            InstrumentInfo info = instrument == null ? null : instruments.get(instrument);
            return BankedTheoBuilders.buildPlanBasis(info == null ? Double.NaN : info.multiplier,
                    "the chart's point value", null, contracts);
        }
    }

    /** Banked Theo's source: the Trade Log's trade rows, read through a journal export of their own. */
    private final class TradeLogBank implements BankedTheoCalculator.CalcSource {
        @Override public Object getKey() { return pipper.tradeLog; }
        @Override public long getVersion() { return 0; }
        @Override public boolean isReady() { return pipper.journalArea != null; }

        @Override
        public void subscribe(Consumer<Boolean> ready, Consumer<String> failed) {
            if (isReady()) ready.accept(true);
            else failed.accept("Trade Log unavailable");
        }

        @Override
        public JournalExporter openFeed() {
            return new JournalExporter(new JournalWorkerHost(pipper.journalArea::source, () -> pipper.summarizer),
                    key -> List.of());
        }

        /** Closed trades only, all in the feed; Replay has no known time. */
        @Override
        public BankedTheoCalculator.CalcSnapshot capture(String mode, String instrument, LocalDate day) {
            return new BankedTheoCalculator.CalcSnapshot() {
                @Override public List<BankedTheo.ContractBank> getTrades() { return List.of(); }
                @Override public boolean isComplete() { return true; }
                @Override public boolean isExact() { return true; }
                @Override public long getAsOf() { return "replay".equals(mode) ? 0 : Long.MAX_VALUE; }
            };
        }

        @Override
        public BankedTheo.ContractBank toTrade(Object entry, boolean closed) {
            Map<String, String> t = TradeJson.parseFields((String) entry);
            return BankedTheoBuilders.buildClosedContract(t.get("id"), TradeLogStore.mode(t), t.get("symbol"),
                    TradeFormat.fromJson(t.get("exits")), TradeJson.getLong(t, "qty", 0L), closed);
        }
    }

    @Override
    public ScreenSpacePainter createScreenSpacePainter(String indicatorName, String indicatorAlias,
                                                       ScreenSpaceCanvasFactory factory) {
        ScreenSpaceCanvas canvas = factory.createCanvas(ScreenSpaceCanvasFactory.ScreenSpaceCanvasType.HEATMAP);
        ProjectionPainter painter = new ProjectionPainter(indicatorAlias, canvas, this);
        canvas.addMouseListener(painter);
        painters.add(painter);
        return painter;
    }

    void pointerAt(String alias, double ticks) {
        pointerAlias = alias;
        pointerTicks = ticks;
    }

    boolean drawingsShown() {
        return pipper.settings.showChartDrawings;
    }

    /** Long or Short projection at the pointer price; refused above the tier's contracts. */
    void project(boolean isLong) {
        String alias = pointerAlias;
        InstrumentInfo info = alias == null ? null : instruments.get(alias);
        if (info == null || Double.isNaN(pointerTicks)) {
            show("Move the pointer over the chart first.");
            return;
        }
        double entry = Math.round(pointerTicks) * info.pips;
        int wanted = runners >= 0 ? runners : RunnerCount.asCount(pipper.settings.lastContractRunner);
        Projection p = Projection.build(pipper.settings, isLong, entry, info.pips, info.multiplier, wanted, Double.NaN);
        if (!pipper.allowsContracts(p.contracts)) {
            show(Projection.FREE_LIMIT_MESSAGE);
            return;
        }
        plannedExitAt = Double.NaN;
        projectionAlias = alias;
        set(p, " ");
    }

    /** Clear projection: removes the drawing; orders and positions are not touched. */
    void clear() {
        runners = -1;
        plannedExitAt = Double.NaN;
        set(null, " ");
    }

    /** Runners (next count): the next runner setting of the plan, wrapping to none. */
    void nextRunners() {
        Projection p = projection;
        if (p == null) return;
        int rnContracts = Math.max(1, Math.min(pipper.settings.planRnContracts, p.contracts - 1));
        runners = RunnerCount.runnersBeyondCap(p.runners, p.contracts, rnContracts);
        set(p.with(pipper.settings, runners, plannedExitAt), RunnerCount.runnersLabel(runners));
        pipper.liveTracker.lockEvent(LockHistory.LockType.RUNNERS, p, projection);
    }

    private int maxRunners() {
        Projection p = projection;
        if (p == null) return 0;
        return RunnerCount.runnerCount(p.contracts, Math.max(1, Math.min(pipper.settings.planRnContracts, p.contracts - 1)));
    }

    /** The runners button's menu: a chosen runner count. */
    private void setRunners(int count) {
        Projection p = projection;
        if (p == null) return;
        Projection next = p.with(pipper.settings, count, plannedExitAt);
        runners = next.runners;
        set(next, RunnerCount.runnersLabel(next.runners));
        pipper.liveTracker.lockEvent(LockHistory.LockType.RUNNERS, p, next);
    }

    /** Each second: the readout's elapsed times, and the launcher's badge while it shows. */
    private void tick() {
        ticks++;
        Projection p = projection;
        if (p != null && p.locked) pipper.refreshReadout();
        else if (p != null && pipper.liveTracker.autoLockDue() > System.currentTimeMillis()) refresh();
        if (launcher != null && launcher.isShowing()) {
            launcher.setPulseTick(ticks);
            launcher.refreshView(ticks);
        }
    }

    /** Lock or re-lock plan: records the plan as it stands now. */
    void toggleLock() {
        lock(false);
    }

    /** Locks the plan as it stands now, by Lock the plan automatically when auto; the open trade's lock timeline has it. */
    void lock(boolean auto) {
        Projection p = projection;
        if (p == null) return;
        LockHistory.LockType type = auto ? LockHistory.LockType.AUTOLOCK
                : p.locked ? LockHistory.LockType.RELOCK : LockHistory.LockType.LOCK;
        p.locked = true;
        p.lockTime = System.currentTimeMillis();
        p.lockAuto = auto;
        set(p, " ");
        pipper.liveTracker.lockEvent(type, p, p);
    }

    /** Set planned exit at cursor: with Emergency stop on, the planned exit moves to the pointer price. */
    void plannedExitAtPointer() {
        Projection p = projection;
        if (p == null || !pipper.settings.emergencyStop || Double.isNaN(pointerTicks)) return;
        plannedExitAt = Math.round(pointerTicks) * p.tick;
        set(p.with(pipper.settings, p.runners, plannedExitAt), " ");
        pipper.liveTracker.lockEvent(LockHistory.LockType.PLANNED_EXIT, p, projection);
    }

    /** A line's grip dragged up or down on the chart: that level moves to the tick under the pointer, the others stay. */
    void moveLevel(int grip, double ticks) {
        Projection p = projection;
        if (p == null) return;
        double price = Math.round(ticks) * p.tick;
        // The planned exit moves with its own grip; when the entry moves, it stays where it is drawn.
        if (grip == p.plannedExitGrip()) plannedExitAt = price;
        else if (grip == 0 && Double.isFinite(p.plannedExit)) plannedExitAt = p.plannedExit;
        set(p.moved(pipper.settings, grip, price, plannedExitAt), " ");
    }

    /** "Follow RN again" on a dragged RN target: the group goes back on the guide. */
    void followRn() {
        Projection p = projection;
        if (p != null) set(p.followingRn(pipper.settings, plannedExitAt), " ");
    }

    /** The chart labels' column, a percent of the chart width (Visual "Badge column %"). */
    int labelColumn() {
        return pipper.settings.badgeColumnPct;
    }

    /** A grip dragged left or right: the labels move to a percent of the chart width, saved when the drag ends. */
    void moveLabels(int percent, boolean done) {
        pipper.settings.badgeColumnPct = percent;
        if (done) pipper.saveSettings();
        for (ProjectionPainter painter : painters) painter.redraw();
    }

    /** The eye: shows or hides the chart drawings; the choice is saved. */
    void toggleDrawings() {
        pipper.settings.showChartDrawings = !pipper.settings.showChartDrawings;
        pipper.saveSettings();
        set(projection, " ");
    }

    private void set(Projection p, String text) {
        projection = p;
        if (p == null) projectionAlias = null;
        pipper.liveTracker.planChanged();
        show(text);
        for (ProjectionPainter painter : painters) painter.redraw();
    }

    private void show(String text) {
        notice = text;
        SwingUtilities.invokeLater(this::refresh);
    }

    // ===================== texts =====================

    /** The readout box: entry, stop, target, risk, reward, R:R (and the time the plan was locked). */
    String readoutText() {
        Projection p = projection;
        if (p == null) return "Pipper: no plan drawn";
        String text = String.join("  ", p.readout(pipper.settings.rrHeadline));
        if (p.locked) text += "  Locked " + LockText.formatTime(p.lockTime) + " (" + TimeMarkers.timeMarker(false, p.lockTime, 0) + ")";
        long now = System.currentTimeMillis();
        return TimeMarkers.rewriteMarkers(text, now, now);
    }

    String statusText() {
        Projection p = projection;
        if (p == null) return "No plan drawn";
        long left = p.locked ? 0 : pipper.liveTracker.autoLockDue() - System.currentTimeMillis();
        return LockText.statusLabel(p.locked, p.lockAuto, p.lockTime, left > 0 ? TimeMarkers.formatDuration(left) : "",
                "\u25c7", "\u25c6")
                + "  " + (p.isLong ? "LONG " : "SHORT ") + p.contracts;
    }

    /** What Check 6 reads: the position, the warnings (without their signs), then the plan. */
    String check6Sentence() {
        StringBuilder s = new StringBuilder();
        positions.forEach((alias, size) -> {
            if (size != 0) s.append(size > 0 ? "Long " : "Short ").append(Math.abs(size)).append(" in ").append(alias).append(". ");
        });
        if (s.length() == 0) s.append("Flat. ");
        for (RiskMessages.Alert a : warnings()) s.append(a.text.replaceFirst("^\\W+", "")).append(". ");
        Projection p = projection;
        s.append(p == null ? "No plan drawn." : p.sentence());
        return s.toString();
    }

    /**
     * The HUD readout's HTML: status, prices, risk and reward, R:R, exits, each open trade's ledger, Target R:R and
     * size-step notice, the warnings, notice, as the display settings say.
     */
    String readoutHtml() {
        Pipper.PipperSettings s = pipper.settings;
        Projection p = projection;
        StringBuilder h = new StringBuilder("<html>");
        h.append(escape(statusText()));
        if (p != null) {
            List<String> r = p.readout(s.rrHeadline);
            if (s.showPrices && !s.minimalMode) {
                line(h, HudSection.PRICES, r.get(0) + "  " + r.get(1) + "  " + r.get(2));
            }
            if (s.showRiskReward) {
                double points = Math.abs(p.entry - p.stop) * p.contracts;
                double reward = p.pointValue > 0 ? p.rewardDollars() / p.pointValue : 0;
                line(h, HudSection.RISK_REWARD, s.showDollars ? r.get(3) + "  " + r.get(4)
                        : String.format(java.util.Locale.ROOT, "Risk %.2f pt  Reward %.2f pt", points, reward));
            }
            if (!s.minimalMode && !p.rn.statusText().isEmpty()) line(h, HudSection.EXITS, p.rn.statusText());
        }
        LiveTracker live = pipper.liveTracker;
        for (String alias : live == null ? List.<String>of() : instruments.keySet()) {
            List<String> ledger = s.showLedger ? live.ledger(alias) : null;
            if (ledger != null) for (String l : ledger) line(h, HudSection.LEDGER, l);
            RewardMath.RrFigures rr = live.rewardRisk(alias);
            if (rr != null && s.showRiskReward) line(h, HudSection.TARGET_RR, RrText.targetLine(rr, s.rrHeadline, Double.NaN));
            RiskMessages.Alert size = live.sizeNotice(alias);
            if (size != null) line(h, HudSection.WARNINGS, size.text);
        }
        for (RiskMessages.Alert a : warnings()) line(h, HudSection.WARNINGS, a.text);
        if (!notice.isBlank()) line(h, HudSection.WARNINGS, notice);
        return h.append("</html>").toString();
    }

    /**
     * The warnings (help Live "Warn when the position isn't protected", "Risk limits"): each instrument's protection
     * warnings, the drawn plan's risk over "Max loss per trade", today's Trade Log loss past "Max daily loss".
     */
    List<RiskMessages.Alert> warnings() {
        List<RiskMessages.Alert> all = new ArrayList<>();
        for (String alias : pipper.liveTracker == null ? List.<String>of() : instruments.keySet()) all.addAll(protection(alias));
        Projection p = projection;
        double tradeLimit = LiveTracker.limit(pipper.settings.maxTradeLoss);
        if (p != null && tradeLimit > 0 && p.riskDollars() > tradeLimit) {
            all.add(RiskMessages.tradeRiskWarning(p.riskDollars(), tradeLimit, FORMAT));
        }
        RiskMessages.Alert daily = RiskMessages.dailyLossWarning(LiveTracker.limit(pipper.settings.maxDailyLoss),
                this::todayPnl, 100, FORMAT);
        if (daily != null) all.add(daily);
        return all;
    }

    /** An instrument's alerts: for its tracked position from the working orders, or, flat, the orders that could open one. */
    private List<RiskMessages.Alert> protection(String alias) {
        int position = pipper.liveTracker.position(alias);
        List<RiskMessages.Order> orders = pipper.liveTracker.workingOrders(alias);
        List<RiskMessages.Alert> alerts = new ArrayList<>();
        if (position == 0) {
            alerts.add(RiskMessages.flatPositionMessage(RiskMessages.buildSummary(orders, alias, pips(alias), FORMAT)));
        } else {
            RiskMessages.TradeContext context = new RiskMessages.TradeContext(alias, position, Double.NaN, pips(alias),
                    false, Double.NaN, false, false, Double.NaN, null, null, "", symbol -> null,
                    pipper.settings.planRnContracts);
            alerts.addAll(RiskMessages.buildAdvisories(context, orders, FORMAT));
            // Risk neutral lost on the drawn plan: its stop risk per contract against the trade's banked points.
            Projection p = projection;
            if (p != null && alias.equals(projectionAlias)) {
                alerts.add(RiskMessages.riskNeutralMessage(rnTrackers.get(alias), position, Math.abs(p.entry - p.stop),
                        pipper.liveTracker.bankedPts(alias), lastPrints.getOrDefault(alias, Double.NaN), p.tick,
                        RiskMessages.stopQtyForSide(orders, alias, position), context, FORMAT));
            }
        }
        alerts.removeIf(a -> a == null || a.level == RiskMessages.Severity.OK);
        return alerts;
    }

    /** The P&L of the Trade Log's trades entered today (ET), as the rule check adds up the day. */
    private double todayPnl() {
        String today = TradeLogStore.dayOf(System.currentTimeMillis());
        double pnl = 0;
        for (Map<String, String> t : pipper.tradeLog.trades()) {
            if (today.equals(TradeLogStore.dayOf(TradeJson.getLong(t, "entryMs", 0L)))) pnl += TradeJson.getDouble(t, "pnl", 0);
        }
        return pnl;
    }

    private static final RiskMessages.PriceFormatter FORMAT = new WarningFormat();

    /** The warnings' figures: points and dollars with two decimals, prices at the tick. */
    private static final class WarningFormat implements RiskMessages.PriceFormatter {
        @Override public String formatPrice(double value) { return String.format(java.util.Locale.ROOT, "%.2f", value); }
        @Override public String formatPriceAt(double price, double tick) { return RiskNeutralSolver.formatPrice(price, tick); }
        @Override public String formatAmount(double amount) { return String.format(java.util.Locale.ROOT, "$%.2f", amount); }
    }

    /** The Planned R:R strip: the headline ratio of the drawn plan and the other one beside it. */
    String plannedRrText() {
        Projection p = projection;
        if (p == null) return "";
        String alternate = p.rrAlternate(pipper.settings.rrHeadline);
        return HudSection.TARGET_RR.wrap(escape(RrText.PLANNED_RR_LABEL + " " + p.rrText(pipper.settings.rrHeadline)
                + (alternate.isEmpty() ? "" : RrText.SEPARATOR + alternate)));
    }

    private static void line(StringBuilder h, HudSection section, String text) {
        h.append("<br>").append(section.wrap(escape(text)));
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The display settings the HUD menus read and write, bound to the settings. */
    DisplaySettings displaySettings() {
        Pipper.PipperSettings s = pipper.settings;
        return new DisplaySettings()
                .bindBoolean(DisplaySettings.SHOW_DOLLARS, () -> s.showDollars, v -> s.showDollars = v)
                .bindBoolean(DisplaySettings.SHOW_RISK_REWARD, () -> s.showRiskReward, v -> s.showRiskReward = v)
                .bindBoolean(DisplaySettings.SHOW_PRICES, () -> s.showPrices, v -> s.showPrices = v)
                .bindBoolean(DisplaySettings.SHOW_LEDGER, () -> s.showLedger, v -> s.showLedger = v)
                .bindBoolean(DisplaySettings.MINIMAL_MODE, () -> s.minimalMode, v -> s.minimalMode = v)
                .bindString(DisplaySettings.RR_HEADLINE, () -> s.rrHeadline, v -> s.rrHeadline = RrHeadlineSetting.normalize(v))
                .bindBoolean(DisplaySettings.SHOW_CLOSED_REVIEW, () -> s.showClosedReview, v -> s.showClosedReview = v)
                .bindBoolean(DisplaySettings.SHOW_HUD_SETUP_SELECTOR, () -> s.showHudSetupSelector,
                        v -> s.showHudSetupSelector = v)
                .bindString(DisplaySettings.TRADE_CARD_AMOUNTS, () -> s.tradeCardAmounts,
                        v -> s.tradeCardAmounts = TradeCardAmountSetting.normalize(v))
                .bindInt(DisplaySettings.INFO_FONT_PT, () -> s.infoFontPt, v -> s.infoFontPt = v);
    }

    /** A display setting changed from a menu or the toolbar: saved and shown. */
    void displayChanged(String key) {
        pipper.saveSettings();
        SwingUtilities.invokeLater(this::refresh);
        SwingUtilities.invokeLater(cardRefresh);
    }

    /** Redraws the HUD texts; on the Swing thread. */
    void refresh() {
        readout.setText(readoutHtml());
        readout.setFont(readout.getFont().deriveFont((float) pipper.settings.infoFontPt));
        if (plannedRr != null) {
            plannedRr.getLabel().setFont(readout.getFont());
            plannedRr.refresh();
            runnersButton.refresh();
        }
        for (Runnable r : toolbarSync) r.run();
        showCurrentTrades();
        if (infoFrame != null) infoFrame.validate();
        if (launcher != null) launcher.refreshView(0);
        pipper.refreshReadout();
    }

    // ===================== voice =====================

    /** Check 6: speaks the status now, whatever the alert settings. */
    Future<?> check6() {
        return speak(check6Sentence());
    }

    Future<?> speak(String text) {
        notice = text;
        SwingUtilities.invokeLater(this::refresh);
        return speaker.submit(() -> VoiceRetry.speakWithRetry(voice, this, true, text, "", 0, 100));
    }

    /**
     * A print (Pipper asks the licence gate first): with a live position, reaching and losing risk neutral are tracked
     * (the HUD's "No longer risk neutral" warning reads them) and, with spoken alerts on, the risk-neutral state is
     * announced and reaching or losing it spoken once each; a flat instrument starts again.
     */
    void onPrint(String alias, double priceTicks) {
        Projection p = projection;
        if (p == null || !alias.equals(projectionAlias)) {
            return;
        }
        double price = priceTicks * p.tick;
        lastPrints.put(alias, price);
        boolean open = positions.getOrDefault(alias, 0) != 0;
        boolean reached = open && Double.isFinite(p.rnGuide) && (p.isLong ? price >= p.rnGuide : price <= p.rnGuide);
        boolean spoken = pipper.settings.voiceAlerts;
        if (spoken) rnAnnouncer.setStatus(alias, RnAnnouncer.statusOf(reached, p.rn.covered));
        RnTracker.RnStatus edge = open ? RnTracker.update(rnTrackers, alias, p.contracts, reached, price) : null;
        if (spoken) riskNeutral.report(alias, edge);
        if (!open) rnTrackers.remove(alias);
    }

    /** An order update: working orders are counted per instrument; the readout is redrawn. */
    void onOrder(OrderInfoUpdate update) {
        if (update.status == OrderStatus.WORKING) workingOrders.put(update.orderId, update.instrumentAlias);
        else workingOrders.remove(update.orderId);
        SwingUtilities.invokeLater(this::refresh);
    }

    /** A position update: going flat is announced as "Risk off" (spoken alerts on, Pro); the readout is redrawn. */
    void onStatus(StatusInfo status) {
        Integer before = positions.put(status.instrumentAlias, status.position);
        if (status.position == 0 && before != null && before != 0 && pipper.settings.voiceAlerts
                && pipper.allowsLiveTracking()) {
            SwingUtilities.invokeLater(() -> riskOff.request(status.instrumentAlias, false));
        }
        SwingUtilities.invokeLater(this::refresh);
    }

    // ===================== windows =====================

    /** Builds the info and controls windows and the launcher once; on the Swing thread. */
    void buildWindows() {
        if (infoFrame != null) return;
        hoverTips = new HoverTips(() -> pipper.settings.hoverTips, Popups::showTooltip);
        stayOnTop = new StayOnTopManager(new StayOnTopManager.Host() {
            @Override public boolean isKeepOnTop() { return pipper.settings.hudKeepOnTop; }
            @Override public boolean hasExtraWindows() { return !fetchExtraWindows().isEmpty(); }
            @Override public List<Window> fetchExtraWindows() { return pipper.guide.tour.getWindows(); }
            @Override public List<Window> managedWindows() { return new ArrayList<>(windows); }
            @Override public Window[] appWindows() { return windows.toArray(new Window[0]); }
            @Override public List<Window> passiveWindows() { return List.of(); }
            @Override public boolean isDebugEnabled() { return false; }
            @Override public void log(String message) { }
        });
        infoFrame = new JFrame("Pipper HUD");
        infoFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        JPanel info = new JPanel();
        info.setLayout(new BoxLayout(info, BoxLayout.Y_AXIS));
        info.setBackground(BACKGROUND);
        JPanel toolbar = HudToolbar.createToolbar(BACKGROUND, new Toolbar()).toolbar;
        toolbar.setAlignmentX(Component.LEFT_ALIGNMENT);
        info.add(style(readout));
        readout.setBorder(BorderFactory.createEmptyBorder(4, 8, 6, 8));
        plannedRr = new PlannedRrHud(style(new JLabel()), this::plannedRrText, RrText.PLANNED_RR_TOOLTIP, BACKGROUND);
        info.add(plannedRr.getPanel());
        HudMenus.MenuContext menus = HudMenus.newMenuContext(this::displaySettings, this::displayChanged,
                () -> pipper.showSettings(null), this::settingsWindow, key -> key, () -> null);
        HudMenus.attachLineMenu(readout, menus);
        HudMenus.attachLineMenu(plannedRr.getLabel(), menus);
        runnersButton = new LastContractButton(() -> projection != null,
                () -> projection == null ? 0 : projection.runners, this::maxRunners, this::setRunners,
                text -> text, pipper.settings.infoFontPt);
        JPanel runnersRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 2));
        runnersRow.setBackground(BACKGROUND);
        runnersRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        runnersRow.add(runnersButton);
        info.add(runnersRow);
        if (pipper.quickTags != null) {
            JPanel tags = pipper.quickTags.panel(BACKGROUND, TEXT, MUTED, pipper.settings.infoFontPt);
            tags.setAlignmentX(Component.LEFT_ALIGNMENT);
            info.add(tags);
        }
        info.add(closedTradeCard(menus));
        breakEven = new BreakEvenPanel(info, BACKGROUND, TEXT, pipper.settings.infoFontPt, this::showCurrentTrades, bank);
        JPanel body = new JPanel(new BorderLayout());
        body.setBackground(BACKGROUND);
        body.add(toolbar, BorderLayout.NORTH);
        body.add(breakEven.getTabs(), BorderLayout.CENTER);
        updatePlanOptions();
        clock = new Timer(1000, e -> tick());
        clock.start();
        infoFrame.add(body);
        infoFrame.addComponentListener(new InfoBoundsSaver(pipper, infoFrame));
        infoFrame.addWindowListener(new ClosingForwarder(pipper));
        infoFrame.setAlwaysOnTop(pipper.settings.hudKeepOnTop);
        place(infoFrame, pipper.settings.infoWinX, pipper.settings.infoWinY);
        // The calculator tab is tall: the window keeps the size it was given, or starts small.
        Pipper.PipperSettings s = pipper.settings;
        infoFrame.setSize(s.infoWinW > 0 ? s.infoWinW : Math.min(infoFrame.getWidth(), toolbar.getPreferredSize().width + 16),
                s.infoWinH > 0 ? s.infoWinH : Math.min(infoFrame.getHeight(), 300));
        controlsFrame = buildControls();
        launcher = new HudLauncher(launcherHost);
        // The settings and Trade Log windows are Pipper's too: kept on top with the HUD.
        for (Window w : new Window[] {pipper.settingsWindow.frame, pipper.tradeLogWindow.frame}) {
            windows.add(w);
            stayOnTop.attach(w);
        }
        refresh();
    }

    private static JLabel style(JLabel l) {
        l.setForeground(TEXT);
        l.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
        return l;
    }

    /**
     * The closed-trade card: the newest trade of the Trade Log (or the one its arrows stepped to), its amount as
     * "Trade card amounts" says, and its setup and quick review, saved to the log; its line has the card's menu.
     */
    private JPanel closedTradeCard(HudMenus.MenuContext menus) {
        JPanel card = new JPanel();
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setBackground(BACKGROUND);
        card.setAlignmentX(Component.LEFT_ALIGNMENT);
        JLabel title = style(new JLabel(" "));
        title.setBorder(BorderFactory.createEmptyBorder(4, 14, 0, 8));
        title.setAlignmentX(Component.LEFT_ALIGNMENT);
        HudMenus.attachLineMenu(title, menus);
        tradeCard = new SetupCard(new TradeCardHost(), BACKGROUND, pipper.settings.infoFontPt);
        // The card's Setup and quick review dropdowns, around the Setup line.
        QuickReviewCard quickReview = new QuickReviewCard(tradeCard, new CardReviewHost(), BACKGROUND,
                pipper.settings.infoFontPt);
        quickReview.setAlignmentX(Component.LEFT_ALIGNMENT);
        JPanel steps = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        steps.setBackground(BACKGROUND);
        steps.setAlignmentX(Component.LEFT_ALIGNMENT);
        TradeCardButton[] close = new TradeCardButton[1];
        JButton[] arrows = new JButton[2];
        HudButtons.addCardControls(steps, BACKGROUND,
                new String[] {"", "", "", "\u25c0 Older", "Newer \u25b6", "\u2715", "Show"}, text -> text,
                () -> showCard(null, false), () -> showCard(cardTradeId, true), () -> { },
                step -> { showCard(stepped(step), false); pipper.showResults(cardTrade()); }, b -> close[0] = b, (older, newer) -> {
                    arrows[0] = older;
                    arrows[1] = newer;
                });
        close[0].setVisible(true);
        card.add(title);
        card.add(steps);
        card.add(quickReview);
        List<Component> setupLine = List.of(tradeCard.getSetupLabel(), tradeCard.getSetupCombo(),
                tradeCard.getPlaybookButton());
        cardRefresh = () -> {
            List<Map<String, String>> latest = latestTrades();
            int at = cardIndex(latest);
            Map<String, String> t = latest.isEmpty() ? null : latest.get(at);
            card.setVisible(t != null && pipper.settings.showClosedReview);
            title.setVisible(!cardClosed);
            arrows[0].setVisible(!cardClosed);
            arrows[1].setVisible(!cardClosed);
            arrows[0].setEnabled(at > 0);
            arrows[1].setEnabled(at < latest.size() - 1);
            close[0].setAltText(cardClosed);
            if (t != null) {
                title.setText("<html>" + HudSection.TRADE_CARD.wrap(escape("Last trade: " + t.get("symbol") + " "
                        + t.get("side") + " " + t.get("qty") + "  P&L " + cardAmount(t))) + "</html>");
            }
            for (Component c : quickReview.getComponents()) {
                if (!setupLine.contains(c)) c.setVisible(pipper.settings.showHudSetupSelector);
            }
            quickReview.refresh();
        };
        cardRefresh.run();
        pipper.tradeLog.addListener(() -> SwingUtilities.invokeLater(cardRefresh));
        return card;
    }

    /** A trade's P&amp;L as "Trade card amounts" says: dollars, points, ticks, or dollars and points. */
    private String cardAmount(Map<String, String> t) {
        String mode = TradeCardAmountSetting.normalize(pipper.settings.tradeCardAmounts);
        double dollars = TradeLogStore.num(t, "pnl"), points = dollars / TradeLogStore.num(t, "pointValue");
        if (!Double.isFinite(points) || TradeCardAmountSetting.dollarsValue.equals(mode)) {
            return TradeFormat.signedDollars(dollars);
        }
        String amount = TradeCardAmountSetting.formatAmount(mode, points, pips(t.get("symbol")), true);
        return TradeCardAmountSetting.showsDollars(mode) ? TradeFormat.signedDollars(dollars) + "  " + amount : amount;
    }

    /** The card shows a trade (null: the newest) or is closed. */
    private void showCard(String tradeId, boolean closed) {
        cardTradeId = tradeId;
        cardClosed = closed;
        cardRefresh.run();
    }

    /** The id of the trade a step older (-1) or newer (+1) than the card's. */
    private String stepped(int step) {
        List<Map<String, String>> latest = latestTrades();
        return latest.get(Math.max(0, Math.min(latest.size() - 1, cardIndex(latest) + step))).get("id");
    }

    /** The latest 500 trades of the Trade Log, with their edits, oldest exit first. */
    private List<Map<String, String>> latestTrades() {
        List<Map<String, String>> trades = new ArrayList<>(pipper.tradeLog.trades());
        trades.sort(Comparator.comparingLong(t -> TradeJson.getLong(t, "exitMs", 0L)));
        return trades.subList(Math.max(0, trades.size() - 500), trades.size());
    }

    /** Where the card's trade is in the latest trades: the one its arrows stepped to, else the newest. */
    private int cardIndex(List<Map<String, String>> latest) {
        for (int i = 0; i < latest.size(); i++) if (latest.get(i).get("id").equals(cardTradeId)) return i;
        return latest.size() - 1;
    }

    /** The trade the closed-trade card shows, or null. */
    Map<String, String> cardTrade() {
        List<Map<String, String>> latest = latestTrades();
        return latest.isEmpty() ? null : latest.get(cardIndex(latest));
    }

    /** The card's trade: setups from the playbook, the choice saved as an edit of the trade. */
    private final class TradeCardHost implements SetupCard.SetupCardHost {
        @Override public boolean isAvailable() { return cardTrade() != null; }

        @Override
        public List<String> getSetupOptions() {
            return pipper.playbookArea == null ? List.of() : pipper.playbookArea.getSetups();
        }

        @Override
        public String getSetup() {
            Map<String, String> t = cardTrade();
            return t == null ? null : t.get("setup");
        }

        @Override public String getDisabledReason() { return null; }

        @Override
        public void setSetup(String setup) {
            Map<String, String> t = cardTrade();
            if (t != null) pipper.tradeLog.update(t.get("id"), ",\"setup\":" + TradeJson.quote(setup));
        }

        @Override public String getTooltip(String text) { return text; }

        @Override
        public void openPlaybook(String setupName) {
            if (pipper.playbook != null) pipper.playbook.showSetup(setupName);
        }
    }

    /**
     * The card's quick review: Setup Quality, Trade grade and Trigger saved as edits of the card's trade in the
     * fields the Review's summary reads; "Open in Review" opens the Trade Log's Review at that trade.
     */
    private final class CardReviewHost implements QuickReviewCard.QuickReviewHost {
        @Override public boolean isAvailable() { return !cardClosed && cardTrade() != null; }

        @Override
        public String getFieldValue(QuickReviewCard.ReviewField field) {
            Map<String, String> t = cardTrade();
            return t == null ? null : TradeJson.getString(t, key(field));
        }

        @Override public String getStateMessage() { return null; }
        @Override public String[] getTriggers() { return ReviewTexts.TRIGGERS.clone(); }

        @Override
        public String[] getTriggerOptions(Font font) {
            String[] names = ReviewTexts.TRIGGERS.clone();
            for (int i = 0; i < names.length; i++) names[i] = FontSafe.toDisplayable(font, names[i]);
            return names;
        }

        @Override
        public void setFieldValue(QuickReviewCard.ReviewField field, String value) {
            Map<String, String> t = cardTrade();
            if (t != null) pipper.tradeLog.update(t.get("id"), ",\"" + key(field) + "\":" + TradeJson.quote(value));
        }

        @Override
        public void reload() {
            Map<String, String> t = cardTrade();
            if (t == null) return;
            String day = TradeLogStore.dayOf(TradeJson.getLong(t, "entryMs", 0L));
            pipper.review.month = YearMonth.from(LocalDate.parse(day));
            pipper.review.pickDay(day);
            pipper.review.select(t.get("id"));
            pipper.openTradeLog(TradeLogWindow.REVIEW);
        }

        @Override public String getTooltip(String text) { return text; }

        /** The card's trade's broken rules without a correction, as the Review grades them F. */
        @Override
        public String getSavedValue() {
            Map<String, String> t = cardTrade();
            return t == null ? null : QuickReviewCard.describeFlags(TradeNotes.missingRules(
                    RuleBreaks.RuleVerdict.parse(t.get("ruleBreaks")), t.get("ruleNotes")));
        }

        private String key(QuickReviewCard.ReviewField field) {
            return field == QuickReviewCard.ReviewField.SETUP_QUALITY ? "setupQuality"
                    : field == QuickReviewCard.ReviewField.TRADE_GRADE ? "tradeGrade" : "trigger";
        }
    }

    /** The settings window the menus mirror their changes into; "Settings for this line…" shows it first. */
    private Window settingsWindow() {
        return pipper.settingsWindow.frame;
    }

    /** The HUD toolbar's state: Min and Keep on top from the settings, A−/A+ in its strip. */
    private final class Toolbar implements HudToolbar.ToolbarCallbacks {
        @Override public boolean isMinimal() { return pipper.settings.minimalMode; }
        @Override public boolean isKeepOnTop() { return pipper.settings.hudKeepOnTop; }
        @Override public int baseFontSize() { return pipper.settings.infoFontPt; }

        @Override
        public void setMinimal(boolean minimal) {
            pipper.settings.minimalMode = minimal;
            displayChanged(DisplaySettings.MINIMAL_MODE);
        }

        @Override
        public void setKeepOnTop(boolean keepOnTop) {
            pipper.settings.hudKeepOnTop = keepOnTop;
            for (Window w : windows) w.setAlwaysOnTop(keepOnTop);
            if (launcher != null) launcher.refreshAlwaysOnTop();
            displayChanged(null);
        }

        @Override public void addSyncListener(Runnable listener) { toolbarSync.add(listener); }

        @Override
        public JPanel createToolbarStrip(Color background) {
            JPanel strip = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
            strip.setBackground(background);
            if (pipper.playbookArea != null) strip.add(pipper.playbookArea.button(background));
            strip.add(button("A\u2212", "Smaller text", () -> fontBy(-1)));
            strip.add(button("A+", "Larger text", () -> fontBy(1)));
            strip.add(button("$/pt", "Show $ amounts or points", () -> {
                pipper.settings.showDollars = !pipper.settings.showDollars;
                displayChanged(DisplaySettings.SHOW_DOLLARS);
            }));
            return strip;
        }

        private void fontBy(int step) {
            pipper.settings.infoFontPt = DisplaySettings.clampFontPt(pipper.settings.infoFontPt + step);
            displayChanged(DisplaySettings.INFO_FONT_PT);
        }

        @Override public String localize(String text) { return text; }
        @Override public boolean isOptionDisabled(Object value) { return SEPARATOR.equals(value); }
        @Override public void bindOverrideControls(JCheckBox overrideBox, JComboBox<Object> combo) { }
        @Override public void onInstrumentPicked(JComboBox<Object> combo) { }
        @Override public void onOverrideToggled(boolean selected, JComboBox<Object> combo) { }
        @Override public void attachNotice(FadeMessage message) { }
    }

    /** The controls window: Check 6, the eye, lock, runners, clear and a menu of the other windows. */
    private JFrame buildControls() {
        JFrame frame = new JFrame("Pipper controls");
        frame.setUndecorated(true);
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
        row.setBackground(BACKGROUND);
        JLabel grip = style(new JLabel("\u2630 Pipper"));
        Point grab = new Point();
        grip.addMouseListener(new GrabPointRecorder(pipper, grab));
        grip.addMouseMotionListener(new GrabDragMover(pipper, frame, grab));
        row.add(grip);
        row.add(button("Check 6", "Speak the status now", this::check6));
        row.add(button(FontSafe.displayableOr(grip.getFont(), "\ud83d\udc41", "Eye"),
                "Show or hide the projection's chart drawings", this::toggleDrawings));
        row.add(button("Lock in", "Lock or re-lock the plan", this::toggleLock));
        row.add(button("Runners", "Next runner count", this::nextRunners));
        row.add(button("Clear", "Clear the projection", this::clear));
        JComboBox<String> open = new JComboBox<>();
        open.addItem("Open\u2026");
        for (LauncherMenus.MenuAction a : LauncherMenus.MenuAction.values()) {
            if (a == LauncherMenus.MenuAction.SETTINGS) open.addItem(SEPARATOR);
            open.addItem(a.label);
        }
        open.setRenderer(new SeparatorRenderer(pipper));
        open.addActionListener(e -> {
            for (LauncherMenus.MenuAction a : LauncherMenus.MenuAction.values()) {
                if (a.label.equals(open.getSelectedItem())) LauncherMenus.runAction(launcherHost, a);
            }
            open.setSelectedIndex(0);
        });
        row.add(open);
        frame.add(row);
        frame.addComponentListener(new ControlsMoveSaver(pipper, frame));
        frame.setAlwaysOnTop(pipper.settings.hudKeepOnTop);
        place(frame, pipper.settings.controlsWinX, pipper.settings.controlsWinY);
        return frame;
    }

    private JButton button(String text, String tip, Runnable action) {
        JButton b = new JButton(text);
        b.setFocusable(false);
        HoverTips.setTipText(b, tip);
        b.addActionListener(e -> action.run());
        return b;
    }

    /** The Plan Setup window over the plan settings; a change is saved and redraws the projection. */
    void showPlan() {
        if (planWindow == null) {
            planWindow = new PlanWindow(planState(), new PlanHost());
        }
        planWindow.show();
    }

    /** The plan settings' models, shared by the Plan window and the settings window's Plan tab. */
    PlanState planState() {
        if (planState == null) planState = new PlanState(pipper.settings, this::planChanged);
        return planState;
    }

    /** A plan setting changed: saved, and a drawn plan that is not locked follows it (refused above the tier's contracts). */
    private void planChanged() {
        pipper.saveSettings();
        Projection p = projection;
        if (p == null || p.locked) return;
        Projection next = p.with(pipper.settings, p.runners, plannedExitAt);
        if (pipper.allowsContracts(next.contracts)) set(next, " ");
        else set(null, Projection.FREE_LIMIT_MESSAGE);
    }

    /** The Plan Setup window's host: its bounds in the settings and its controls. */
    private final class PlanHost implements PlanWindow.PlanWindowHost, PlanPanel.PanelHost {
        private Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 12);

        @Override public boolean isLocked() { return projection != null && projection.locked; }
        @Override public int fontSize() { return 12; }
        @Override public String savedBounds() { return pipper.settings.planWinBounds.isEmpty() ? null : pipper.settings.planWinBounds; }

        @Override
        public void storeBounds(String bounds) {
            pipper.settings.planWinBounds = bounds;
            pipper.saveSettings();
        }

        @Override
        public void placeWindow(Window dialog, Rectangle bounds, Consumer<Rectangle> onMoved) {
            place(dialog, bounds, onMoved);
            windows.add(dialog);
            if (stayOnTop != null) stayOnTop.attach(dialog);
        }

        @Override public void trackSpinner(JSpinner spinner) { }
        @Override public String tooltipFor(String base) { return base; }
        @Override public List<Window> openWindows() { return new ArrayList<>(windows); }
        @Override public SettingsPanel createLadder(Font f) { return new SettingsPanel(); }

        @Override
        public PlanPanel.PanelHost createControls(Font f) {
            font = f;
            return this;
        }

        @Override public Font getFont() { return font; }
        @Override public String getTooltip(String key) { return key; }
        @Override public void registerSpinner(JSpinner spinner) { }
        @Override public String[] getComboItems() { return new String[] {"Auto (from chart)"}; }
        @Override public int getSelectedIndex() { return 0; }
        @Override public void registerCombo(JComboBox<String> combo) { }
        @Override public void unregisterCombo(JComboBox<String> combo) { }
    }

    /** Sizes and places a Pipper window, keeps it on top and gives it hover tips. */
    void place(JFrame frame, int x, int y) {
        frame.pack();
        if (x != -1 || y != -1) frame.setLocation(x, y);
        else frame.setLocationByPlatform(true);
        FontSafe.applyTo(frame);
        if (hoverTips != null) hoverTips.attach(frame);
        windows.add(frame);
        if (stayOnTop != null) stayOnTop.attach(frame);
        frame.setVisible(true);
    }

    /** Puts a window at its saved bounds (else packed and centred) and hands on each later move or resize. */
    static void place(Window window, Rectangle bounds, Consumer<Rectangle> onMoved) {
        if (bounds != null && !bounds.isEmpty()) window.setBounds(bounds);
        else {
            window.pack();
            window.setLocationRelativeTo(null);
        }
        window.addComponentListener(new ComponentAdapter() {
            @Override public void componentMoved(ComponentEvent e) { onMoved.accept(window.getBounds()); }
            @Override public void componentResized(ComponentEvent e) { onMoved.accept(window.getBounds()); }
        });
    }

    /** Keeps a window that Pipper opens later on top with its other windows. */
    void keepOnTop(Window window) {
        // The newest window goes last in the manager's passes, but a window manager keeps an owned
        // dialog by its owner, under the others that pass lifts again: it is raised once shown.
        com.calnera.bookmap.pipper.ui.WindowActivation.markActivated(window);
        if (windows.contains(window)) return;
        windows.add(window);
        if (stayOnTop != null) stayOnTop.attach(window);
        window.addComponentListener(new ComponentAdapter() {
            @Override public void componentShown(ComponentEvent e) { window.toFront(); }
        });
    }

    /** Open HUD: the HUD windows come back and the launcher goes. */
    void openHud() {
        buildWindows();
        for (JFrame f : new JFrame[] {infoFrame, controlsFrame, pipper.readoutFrame, pipper.resultsFrame}) {
            if (f != null) f.setVisible(true);
        }
        launcher.hide();
        refresh();
    }

    /** The HUD was closed: its windows hide and the restore launcher shows. */
    void closeHud() {
        for (JFrame f : new JFrame[] {infoFrame, controlsFrame}) {
            if (f != null) f.setVisible(false);
        }
        if (launcher != null) launcher.show();
    }

    void finish() {
        SwingUtilities.invokeLater(() -> {
            if (clock != null) clock.stop();
            for (Window w : windows) w.dispose();
            if (launcher != null) launcher.close();
            if (planWindow != null) planWindow.close();
            if (breakEven != null) breakEven.commitPlan();
            bank.calculator.close();
            if (stayOnTop != null) stayOnTop.dispose();
            if (hoverTips != null) hoverTips.close();
        });
        for (ProjectionPainter p : painters) p.dispose();
        if (rnAnnouncer != null) rnAnnouncer.close();
        if (riskNeutral != null) riskNeutral.close();
        if (riskOff != null) riskOff.close();
        if (voice != null) voice.shutdown();
        speaker.shutdown();
    }

    /** The launcher's host: its place, the plan state, and the windows its menu opens. */
    private final class Launcher implements HudLauncher.LauncherHost {
        @Override public boolean isEnabled() { return pipper.settings.launcherEnabled; }
        @Override public boolean isAlwaysOnTop() { return pipper.settings.hudKeepOnTop; }
        @Override public int getX() { return pipper.settings.launcherX; }
        @Override public int getY() { return pipper.settings.launcherY; }
        @Override public int getHudSize() { return pipper.settings.launcherSize; }

        @Override
        public Rectangle getAnchorArea(int currentX, int currentY) {
            return GraphicsEnvironment.isHeadless() ? null
                    : GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        }

        @Override
        public void saveLocation(int x, int y, int size) {
            pipper.settings.launcherX = x;
            pipper.settings.launcherY = y;
            pipper.settings.launcherSize = size;
            pipper.saveSettings();
        }

        /** The tracked position and its stop orders, else the drawn plan, else the working orders left when flat. */
        @Override
        public Periods getState() {
            Projection p = projection;
            String alias = pipper.liveTracker == null ? null : launcherAlias();
            int position = alias == null ? 0 : pipper.liveTracker.position(alias);
            List<RiskMessages.Order> orders = alias == null ? List.of() : pipper.liveTracker.workingOrders(alias);
            List<RiskMessages.Alert> alerts = alias == null ? List.of() : protection(alias);
            if (p == null && position == 0) {
                return Periods.forLevel(RiskMessages.buildSummary(orders, alias, pips(alias), FORMAT), alerts,
                        pipper.settings.launcherColorSafe);
            }
            int open = Math.abs(position);
            int stops = open == 0 ? 0 : RiskMessages.stopQtyForSide(orders, alias, position);
            boolean rnMissing = p != null && p.rn.enabled && !p.rn.covered && !p.rn.banked;
            Periods.CoverageState coverage = open > 0 ? Periods.coverageOf(open, stops, !rnMissing)
                    : rnMissing ? Periods.CoverageState.RN_EXIT_MISSING : Periods.CoverageState.COVERED;
            return new Periods(true, p != null && p.locked, true, statusText(), p == null ? 0 : p.lockTime, 0,
                    Periods.stopStateFor(open, stops), "",
                    coverage != Periods.CoverageState.COVERED && pipper.settings.launcherPulse, coverage, true,
                    pipper.settings.launcherColorSafe).withCoverage(stops, open, false, false, alerts);
        }

        /** An instrument with a tracked position, else the drawn plan's, else one with working orders, or null. */
        private String launcherAlias() {
            String withOrders = null;
            for (String alias : instruments.keySet()) {
                if (pipper.liveTracker.position(alias) != 0) return alias;
                if (withOrders == null && !pipper.liveTracker.workingOrders(alias).isEmpty()) withOrders = alias;
            }
            return projectionAlias != null ? projectionAlias : withOrders;
        }

        @Override public void requestRestore(boolean raiseHud) { pipper.openHud(); }
        @Override public void sendCommand(String command) { show(command); }
        @Override public void lockPlan() { toggleLock(); }
        @Override public void unlockPlan() { }
        @Override public void openSettings() { pipper.showSettings(null); }
        @Override public Window getOwnerWindow() { return pipper.settingsWindow.frame; }
        @Override public void openPlanSetup() { showPlan(); }
        @Override public void onShown() { pipper.openPlaybook(); }
        @Override public JComponent attachPanel(JComponent launcher, Consumer<Component> added) {
            return pipper.screenshots == null ? launcher : pipper.screenshots.cameras(launcher, added);
        }

        @Override
        public void onDetail(String title, String text) {
            pipper.openTradeLog(title == null ? TradeLogWindow.REVIEW : title);
        }

        @Override public void onRefresh() { pipper.openTradeLog(TradeLogWindow.JOURNAL); }
        @Override public void onWindowCreated(Window window) { windows.add(window); }
        @Override public void onRunnersChosen(int count) { setRunners(count); }
        @Override public boolean hasOpenTrade() { return pipper.quickTags != null && pipper.quickTags.isReady(); }

        @Override
        public QuickTagsPanel.QuickTagsHost getLastContract() {
            return pipper.quickTags == null ? null : pipper.quickTags.controller;
        }
    }

    /** The tick size of an instrument the host added, or NaN. */
    double pips(String alias) {
        InstrumentInfo info = alias == null ? null : instruments.get(alias);
        return info == null ? Double.NaN : info.pips;
    }
}

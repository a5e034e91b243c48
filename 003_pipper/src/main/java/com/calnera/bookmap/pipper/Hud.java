package com.calnera.bookmap.pipper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.time.LocalDate;
import java.time.ZoneId;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.ArrayList;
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
import javax.swing.JToolTip;
import javax.swing.PopupFactory;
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
import com.calnera.bookmap.pipper.hud.FadeMessage;
import com.calnera.bookmap.pipper.json.TradeJson;
import com.calnera.bookmap.pipper.hud.HudHitTester.HudSection;
import com.calnera.bookmap.pipper.journal.JournalExporter;
import com.calnera.bookmap.pipper.journal.JournalWorkerHost;
import com.calnera.bookmap.pipper.plan.DisplaySettings;
import com.calnera.bookmap.pipper.plan.HudLauncher;
import com.calnera.bookmap.pipper.plan.HudMenus;
import com.calnera.bookmap.pipper.plan.HudToolbar;
import com.calnera.bookmap.pipper.plan.LastContractButton;
import com.calnera.bookmap.pipper.plan.LauncherMenus;
import com.calnera.bookmap.pipper.plan.LockText;
import com.calnera.bookmap.pipper.plan.Periods;
import com.calnera.bookmap.pipper.plan.PlannedRrHud;
import com.calnera.bookmap.pipper.plan.RewardMath;
import com.calnera.bookmap.pipper.plan.RiskMessages;
import com.calnera.bookmap.pipper.plan.RrHeadlineSetting;
import com.calnera.bookmap.pipper.plan.RrText;
import com.calnera.bookmap.pipper.plan.RunnerCount;
import com.calnera.bookmap.pipper.plan.SetupCard;
import com.calnera.bookmap.pipper.plan2.PlanPanel;
import com.calnera.bookmap.pipper.plan2.PlanState;
import com.calnera.bookmap.pipper.plan2.PlanWindow;
import com.calnera.bookmap.pipper.riskneutral.RiskNeutralAnnouncer;
import com.calnera.bookmap.pipper.riskneutral.RnAnnouncer;
import com.calnera.bookmap.pipper.riskneutral.RnTracker;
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
    }

    /** Each second: the readout's elapsed times, and the launcher's badge while it shows. */
    private void tick() {
        ticks++;
        Projection p = projection;
        if (p != null && p.locked) pipper.refreshReadout();
        if (launcher != null && launcher.isShowing()) {
            launcher.setPulseTick(ticks);
            launcher.refreshView(ticks);
        }
    }

    /** Lock or re-lock plan: records the plan as it stands now. */
    void toggleLock() {
        Projection p = projection;
        if (p == null) return;
        p.locked = true;
        p.lockTime = System.currentTimeMillis();
        set(p, " ");
    }

    /** Set planned exit at cursor: with Emergency stop on, the planned exit moves to the pointer price. */
    void plannedExitAtPointer() {
        Projection p = projection;
        if (p == null || !pipper.settings.emergencyStop || Double.isNaN(pointerTicks)) return;
        plannedExitAt = Math.round(pointerTicks) * p.tick;
        set(p.with(pipper.settings, p.runners, plannedExitAt), " ");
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
        return LockText.statusLabel(p.locked, false, p.lockTime, "", "\u25c7", "\u25c6")
                + "  " + (p.isLong ? "LONG " : "SHORT ") + p.contracts;
    }

    /** What Check 6 reads: the position, then the plan. */
    String check6Sentence() {
        StringBuilder s = new StringBuilder();
        positions.forEach((alias, size) -> {
            if (size != 0) s.append(size > 0 ? "Long " : "Short ").append(Math.abs(size)).append(" in ").append(alias).append(". ");
        });
        if (s.length() == 0) s.append("Flat. ");
        Projection p = projection;
        s.append(p == null ? "No plan drawn." : p.sentence());
        return s.toString();
    }

    /**
     * The HUD readout's HTML: status, prices, risk and reward, R:R, exits, each open trade's Target R:R and
     * size-step notice, notice, as the display settings say.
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
            RewardMath.RrFigures rr = live.rewardRisk(alias);
            if (rr != null && s.showRiskReward) line(h, HudSection.TARGET_RR, RrText.targetLine(rr, s.rrHeadline, Double.NaN));
            RiskMessages.Alert size = live.sizeNotice(alias);
            if (size != null) line(h, HudSection.WARNINGS, size.text);
        }
        if (!notice.isBlank()) line(h, HudSection.WARNINGS, notice);
        return h.append("</html>").toString();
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
                .bindBoolean(DisplaySettings.MINIMAL_MODE, () -> s.minimalMode, v -> s.minimalMode = v)
                .bindString(DisplaySettings.RR_HEADLINE, () -> s.rrHeadline, v -> s.rrHeadline = RrHeadlineSetting.normalize(v))
                .bindInt(DisplaySettings.INFO_FONT_PT, () -> s.infoFontPt, v -> s.infoFontPt = v);
    }

    /** A display setting changed from a menu or the toolbar: saved and shown. */
    void displayChanged(String key) {
        pipper.saveSettings();
        SwingUtilities.invokeLater(this::refresh);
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
     * A print (Pipper asks the licence gate first): with a live position and spoken alerts on, the risk-neutral state is
     * announced, and reaching or losing it is spoken once each; a flat instrument starts again.
     */
    void onPrint(String alias, double priceTicks) {
        Projection p = projection;
        if (p == null || !alias.equals(projectionAlias) || !pipper.settings.voiceAlerts) {
            return;
        }
        double price = priceTicks * p.tick;
        boolean open = positions.getOrDefault(alias, 0) != 0;
        boolean reached = open && Double.isFinite(p.rnGuide) && (p.isLong ? price >= p.rnGuide : price <= p.rnGuide);
        rnAnnouncer.setStatus(alias, RnAnnouncer.statusOf(reached, p.rn.covered));
        if (open) riskNeutral.report(alias, RnTracker.update(rnTrackers, alias, p.contracts, reached, price));
        else rnTrackers.remove(alias);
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
        hoverTips = new HoverTips(() -> pipper.settings.hoverTips, (owner, html, mouse) -> {
            JToolTip tip = owner.createToolTip();
            tip.setTipText(html);
            return PopupFactory.getSharedInstance().getPopup(owner, tip, mouse.x, mouse.y);
        });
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
        info.add(closedTradeCard());
        breakEven = new BreakEvenPanel(info, BACKGROUND, TEXT, pipper.settings.infoFontPt, this::showCurrentTrades, bank);
        JPanel body = new JPanel(new BorderLayout());
        body.setBackground(BACKGROUND);
        body.add(toolbar, BorderLayout.NORTH);
        body.add(breakEven.getTabs(), BorderLayout.CENTER);
        updatePlanOptions();
        clock = new Timer(1000, e -> tick());
        clock.start();
        infoFrame.add(body);
        infoFrame.addComponentListener(new Pipper$57(pipper, infoFrame));
        infoFrame.addWindowListener(new Pipper$54(pipper));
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

    /** The closed-trade card: the newest trade of the Trade Log and its setup, saved to the log. */
    private JPanel closedTradeCard() {
        JPanel card = new JPanel();
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setBackground(BACKGROUND);
        card.setAlignmentX(Component.LEFT_ALIGNMENT);
        JLabel title = style(new JLabel(" "));
        title.setBorder(BorderFactory.createEmptyBorder(4, 14, 0, 8));
        tradeCard = new SetupCard(new TradeCardHost(), BACKGROUND, pipper.settings.infoFontPt);
        tradeCard.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.add(title);
        card.add(tradeCard);
        Runnable refresh = () -> {
            Map<String, String> t = lastClosedTrade();
            card.setVisible(t != null);
            if (t != null) {
                title.setText("Last trade: " + t.get("symbol") + " " + t.get("side") + " " + t.get("qty")
                        + "  P&L $" + t.get("pnl"));
            }
            tradeCard.refresh();
        };
        refresh.run();
        pipper.tradeLog.addListener(() -> SwingUtilities.invokeLater(refresh));
        return card;
    }

    /** The newest closed trade of the Trade Log, with its edits, or null. */
    Map<String, String> lastClosedTrade() {
        Map<String, String> last = null;
        for (Map<String, String> t : pipper.tradeLog.trades()) {
            if (last == null || TradeJson.getLong(t, "exitMs", 0L) >= TradeJson.getLong(last, "exitMs", 0L)) last = t;
        }
        return last;
    }

    /** The card's trade: setups from the playbook, the choice saved as an edit of the trade. */
    private final class TradeCardHost implements SetupCard.SetupCardHost {
        @Override public boolean isAvailable() { return lastClosedTrade() != null; }

        @Override
        public List<String> getSetupOptions() {
            return pipper.playbookArea == null ? List.of() : pipper.playbookArea.getSetups();
        }

        @Override
        public String getSetup() {
            Map<String, String> t = lastClosedTrade();
            return t == null ? null : t.get("setup");
        }

        @Override public String getDisabledReason() { return null; }

        @Override
        public void setSetup(String setup) {
            Map<String, String> t = lastClosedTrade();
            if (t != null) pipper.tradeLog.update(t.get("id"), ",\"setup\":" + TradeJson.quote(setup));
        }

        @Override public String getTooltip(String text) { return text; }

        @Override
        public void openPlaybook(String setupName) {
            if (pipper.playbook != null) pipper.playbook.showSetup(setupName);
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
        grip.addMouseListener(new Pipper$11(pipper, grab));
        grip.addMouseMotionListener(new Pipper$2(pipper, frame, grab));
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
        open.setRenderer(new Pipper$4(pipper));
        open.addActionListener(e -> {
            for (LauncherMenus.MenuAction a : LauncherMenus.MenuAction.values()) {
                if (a.label.equals(open.getSelectedItem())) LauncherMenus.runAction(launcherHost, a);
            }
            open.setSelectedIndex(0);
        });
        row.add(open);
        frame.add(row);
        frame.addComponentListener(new Pipper$1(pipper, frame));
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
            if (bounds != null && !bounds.isEmpty()) dialog.setBounds(bounds);
            else {
                dialog.pack();
                dialog.setLocationRelativeTo(null);
            }
            dialog.addComponentListener(new ComponentAdapter() {
                @Override public void componentMoved(ComponentEvent e) { onMoved.accept(dialog.getBounds()); }
                @Override public void componentResized(ComponentEvent e) { onMoved.accept(dialog.getBounds()); }
            });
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

        @Override
        public Periods getState() {
            Projection p = projection;
            if (p == null) return Periods.EMPTY;
            boolean rnMissing = p.rn.enabled && !p.rn.covered && !p.rn.banked;
            return new Periods(true, p.locked, true, statusText(), p.lockTime, 0, Periods.StopState.COVERED, readoutText(),
                    rnMissing && pipper.settings.launcherPulse, rnMissing ? Periods.CoverageState.RN_EXIT_MISSING
                    : Periods.CoverageState.COVERED, true, pipper.settings.launcherColorSafe);
        }

        @Override public void requestRestore(boolean raiseHud) { pipper.openHud(); }
        @Override public void sendCommand(String command) { show(command); }
        @Override public void lockPlan() { toggleLock(); }
        @Override public void unlockPlan() { }
        @Override public void openSettings() { pipper.showSettings(null); }
        @Override public Window getOwnerWindow() { return pipper.settingsWindow.frame; }
        @Override public void onHidden() { showPlan(); }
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
        @Override public void onSizeChanged(int size) { setRunners(size); }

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

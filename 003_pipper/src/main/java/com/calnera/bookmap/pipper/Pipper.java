package com.calnera.bookmap.pipper;

import com.calnera.bookmap.pipper.fees.SettingsFile;
import com.calnera.bookmap.pipper.analytics.chart.Summarizer;
import com.calnera.bookmap.pipper.balance.DailyBalanceStore;
import com.calnera.bookmap.pipper.capture.CaptureManager;
import com.calnera.bookmap.pipper.categories.CategoryFileStore;
import com.calnera.bookmap.pipper.categories.LiveTagJournal;
import com.calnera.bookmap.pipper.calendar.Theme;
import com.calnera.bookmap.pipper.context.ForeSightReader;
import com.calnera.bookmap.pipper.context.OpeningContextLoader;
import com.calnera.bookmap.pipper.exit.FillRecord;
import com.calnera.bookmap.pipper.exit.ResultsScroll;
import com.calnera.bookmap.pipper.exit.TradeFormat;
import com.calnera.bookmap.pipper.fees2.InstrumentRegistry;
import com.calnera.bookmap.pipper.fees2.InstrumentSettingsReader;
import com.calnera.bookmap.pipper.handtrade.HandTradeDialog;
import com.calnera.bookmap.pipper.journal.DayJournal2;
import com.calnera.bookmap.pipper.journal.DayJournalTab;
import com.calnera.bookmap.pipper.journal.RestoreGate;
import com.calnera.bookmap.pipper.missed.MissedTradeStore;
import com.calnera.bookmap.pipper.plan.LockText;
import com.calnera.bookmap.pipper.playbook.PlaybookPresenter;
import com.calnera.bookmap.pipper.postexit.TradePathStore;
import com.calnera.bookmap.pipper.support.SupportReporter;
import com.calnera.bookmap.pipper.window.WindowSizer;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Point;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import velox.api.layer1.Layer1ApiAdminAdapter;
import velox.api.layer1.Layer1ApiDataAdapter;
import velox.api.layer1.Layer1ApiFinishable;
import velox.api.layer1.Layer1ApiInstrumentAdapter;
import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.Layer1ApiTradingAdapter;
import velox.api.layer1.Layer1CustomPanelsGetter;
import velox.api.layer1.actions.Layer1ActionMapper;
import velox.api.layer1.actions.Layer1ActionsContainer;
import velox.api.layer1.annotations.Layer1ApiVersion;
import velox.api.layer1.annotations.Layer1ApiVersionValue;
import velox.api.layer1.annotations.Layer1Attachable;
import velox.api.layer1.annotations.Layer1StrategyName;
import velox.api.layer1.common.ListenableHelper;
import velox.api.layer1.data.BalanceInfo;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.StatusInfo;
import velox.api.layer1.messages.UserMessageLayersChainCreatedTargeted;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyScreenSpacePainter;
import velox.gui.StrategyPanel;

/**
 * The add-on class the host creates: it loads the settings, starts the licence check and sets
 * the project's parts going.
 */
@Layer1Attachable
@Layer1StrategyName("Pipper")
@Layer1ApiVersion(Layer1ApiVersionValue.VERSION2)
public class Pipper implements Layer1ApiInstrumentAdapter, Layer1ApiFinishable, Layer1CustomPanelsGetter,
        Layer1ApiTradingAdapter, Layer1ApiDataAdapter, Layer1ApiAdminAdapter, Layer1ActionMapper {

    /** Where the add-on keeps its files. */
    static final Path DATA_DIR = Paths.get(System.getProperty("user.home"), ".pipper");
    static final Path SETTINGS_FILE = DATA_DIR.resolve("settings.properties");
    /** Contracts the Free tier's projection HUD allows. */
    static final int FREE_CONTRACT_LIMIT = 2;

    /** The add-on's settings; every public field is one stored setting. */
    public static class PipperSettings {
        public int infoWinX = -1, infoWinY = -1, infoWinW = 0, infoWinH = 0;
        public int readoutWinX = -1, readoutWinY = -1;
        public int resultsWinX = -1, resultsWinY = -1;
        public int controlsWinX = -1, controlsWinY = -1;
        public int planStopTicks = 1, planTargetTicks = 1, planContracts = 1, planRnContracts = 1;
        public int planRiskBudget = 25, plannedExitTicks = 1;
        public boolean riskNeutralSizing, emergencyStop, scaleOutLadder, lastContractRunner;
        public boolean alignRnTargets, rnHint, alwaysShowRnHint;
        public String autoLockDelay = "0";
        public Map<String, String> instrumentClassById = new LinkedHashMap<>();
        public Map<String, String> instrumentDisplayById = new LinkedHashMap<>();
        public Map<String, Double> instrumentPointValueById = new LinkedHashMap<>();
        public Map<String, String> instrumentFamilyById = new LinkedHashMap<>();
        public boolean tradeMarkupOverlay;
        public int screenshotWinX = -1, screenshotWinY = -1, screenshotWinW = 0, screenshotWinH = 0;
        public String markupThemeRemoved = "", markupThemeApplied = "", markupThemeUndo = "";
        public String markupDetailLevel = "full", markupScope = "trade", markupCollapseMode = "live";
        public String markupConnectorStyle = "arc", markupLevelWeight = "", markupConnectorWeight = "";
        public int markupCalloutLabelCap = 10;
        /** The custom-callout picker's typed labels (TagList encoding), most recent first. */
        public String markupCalloutLabels = "";
        public boolean captureShots, calShotMark, capturePerEvent;
        public boolean captureReal = true, captureSim = true, captureReplay = true;
        public int captureDelaySec = 0;
        public String captureFolder = "", captureArea = "window", captureLayout = "day";
        public String supportEndpoint = "https://examplesoft.example/pipper/support";
        public Map<String, String> accountLabelById = new LinkedHashMap<>();
        public boolean showChartDrawings = true, hudKeepOnTop = true, voiceAlerts;
        /** The chart labels' column: a percent of the chart width, 1-100 (Visual "Badge column %"). */
        public int badgeColumnPct = 1;
        public int launcherX = -1, launcherY = -1, launcherSize = 48;
        /** Show Pipper restore button while HUD is closed. */
        public boolean launcherEnabled = true;
        /** The launcher rows: show the HUD on trade entry, pulse risk warnings, colour-vision-safe warnings. */
        public boolean launcherShowOnEntry, launcherPulse = true, launcherColorSafe;
        public String planWinBounds = "";
        /** The Playbook window's bounds and its Results' ticks of Live, Sim and Replay. */
        public String playbookBounds = "", playbookModes = "100";
        public boolean showDollars = true, showRiskReward = true, showPrices = true, minimalMode;
        public boolean showLedger = true;
        public String rrHeadline = "average";
        public int infoFontPt = 12;
        /** The closed-trade card: its review and arrows, the Setup and quick review dropdowns, its amounts. */
        public boolean showClosedReview = true, showHudSetupSelector = true;
        public String tradeCardAmounts = "both";
        /** The Trade Log window's text size (its A-/A+); 0 keeps each tab's own size. */
        public int tradeLogFontPt;
        public String matchingMethod = "AVERAGE";
        public boolean simLogging = true, replayLogging = true;
        public String statsCardOrder = "", statsHiddenCards = "", statsSession = "", statsChartScope = "";
        public String statsDismissedSizeSteps = "";
        public boolean statsHoverHelp = true, statsIncludeHandTrades = true, statsShowRunningTotal = true;
        public boolean statsOverviewOpen = true, statsRiskOpen, statsContextOpen, statsPostExitOpen;
        public boolean statsReviewFactsOpen, statsUniformSizeOpen, statsChartCompact;
        public int statsBreakdownMask = 1, statsUniformSize = 1;
        public boolean behavioralAlerts, postLossEnabled = true, lossStreakEnabled = true, highFrequencyEnabled = true;
        public int postLossMinutes = 30, lossStreakThreshold = 3, highFrequencyThreshold = 8, highFrequencyWindow = 60;
        public boolean diagnosticLog, perfLog;
        public String statsCompareMode = "Show both", openingContextMode = "OFF";
        public int tourStage;
        public boolean hoverTips = true;
        public String setupTypes = "";
        public Map<String, String> setupdef = new LinkedHashMap<>();
        /** Loss limits in dollars for the rule checks; empty means no limit. */
        public String maxTradeLoss = "", maxDailyLoss = "";
        public boolean watchAfterExit = true, priceDataComplete;
        /** Where "Check for updates" asks for the latest version; empty: no check. */
        public String updateUrl = "";

        public PipperSettings() {
        }
    }

    private final SettingsFile settingsFile = new SettingsFile(SETTINGS_FILE);
    /** Settings writes refuse the Swing thread, so they run here, one at a time. */
    private final ExecutorService settingsWriter = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "pipper-settings");
        t.setDaemon(true);
        return t;
    });
    PipperSettings settings = loadSettings(SETTINGS_FILE);
    boolean readoutDragging, readoutRefreshPending, resultsDragging, resultsRefreshPending;
    /** Tells user resizes of the info window from the ones Pipper makes. */
    WindowSizer infoResizeGuard = new WindowSizer();
    JFrame readoutFrame, resultsFrame;
    final JLabel readoutLabel = new JLabel(" ");
    /** The results window's text: the last closed trade (or the one picked) and the session. */
    final JLabel resultsLabel = new JLabel(" ");
    /** The trade the HUD card stepped to or the Review picked, and how many live closes there were then. */
    private FillRecord resultsPick;
    private int resultsPickAfter;
    final List<String> aliases = new ArrayList<>();
    private volatile boolean finished;

    // ===================== areas =====================
    /** Serializes trade-log mutations, checked reloads and restores. */
    final RestoreGate gate = new RestoreGate(SwingUtilities::invokeLater, () -> { });
    final TradeLogStore tradeLog = new TradeLogStore(DATA_DIR.resolve("trades"), gate);
    final TradeLogWindow tradeLogWindow = new TradeLogWindow();
    final SettingsWindow settingsWindow = new SettingsWindow();
    // Shared between areas: each is assigned by its owner's start and read by the others.
    /** The stats worker; the journal exporter and the restore gate's reloads use it. */
    Summarizer summarizer;
    /** The day journal and its tab; the restore flow uses its save barrier. */
    DayJournal2 journal;
    DayJournalTab journalTab;
    /** Chart captures; live tracking queues them on fills. */
    CaptureManager captureManager;
    /** The playbook; Review's checklist comes from it. */
    PlaybookPresenter playbook;
    /** Saved price paths; the stats reports read them. */
    TradePathStore tradePaths;
    /** Opening context; live tracking loads it at close. */
    OpeningContextLoader openingContext;
    /** Categories and tags; settings, quick tags and live tracking use them. */
    CategoryFileStore categories;
    LiveTagJournal liveTags;
    /** Daily starting balances, fed by the host's balance events. */
    DailyBalanceStore balances;
    /** Missed trades; the stats and what-if read them. */
    MissedTradeStore missedTrades;
    TradeData tradeData;
    TradeReview review;
    HandTrades handTrades;
    /** The projection on the chart and the HUD windows. */
    final Hud hud = new Hud(this);
    /** The instruments the host sends, and the saved instrument profiles. */
    final InstrumentRegistry instrumentRegistry = new InstrumentRegistry();
    private Layer1ApiProvider provider;
    /** Live position tracking (Pro). */
    LiveTracker liveTracker;
    /** The Trade Log's Stats tab. */
    StatsArea statsArea;
    MissedArea missedArea;
    JournalArea journalArea;
    ExportArea exportArea;
    /** The settings window's tabs and the guide panel, help, tour and problem reports. */
    SettingsArea settingsArea;
    GuideArea guide;
    ChartMarkup markup;
    Screenshots screenshots;
    Examples examples;
    Playbook playbookArea;
    /** Quick tags of the open trade; the launcher's getLastContract() returns quickTags.controller. */
    QuickTags quickTags;

    public Pipper(Layer1ApiProvider provider) {
        LicenseManager.boot();
        SupportReporter.setEndpoint(settings.supportEndpoint);
        tradeLog.load();
        // Trade Log, Review, trades by hand and the data actions
        categories = new CategoryFileStore(CategoryFileStore.CATEGORY_FILE);
        liveTags = new LiveTagJournal(LiveTagJournal.LIVE_TAGS_PATH);
        // Context from ForeSight: the other add-on's latest record for the symbol.
        openingContext = new OpeningContextLoader(new ForeSightReader(symbol -> liveTracker.account(symbol)));
        tradeData = new TradeData(this);
        handTrades = new HandTrades(this);
        review = new TradeReview(this, tradeLog);
        tradeLogWindow.setTab(TradeLogWindow.REVIEW, review.root);
        tradeLog.addListener(() -> SwingUtilities.invokeLater(review::refresh));
        tradeLogWindow.addShowListener(review::refresh);
        tradeLogWindow.addMenuAction(HandTradeDialog.ADD_HAND_TRADE_MENU_LABEL, handTrades::open);
        tradeLogWindow.addMenuAction("Back up trade data\u2026", this::backUpTradeData);
        tradeLogWindow.addMenuAction("Restore trade data\u2026", () -> restoreTradeData(tradeLogWindow.component()));
        tradeLogWindow.textSize(settings.tradeLogFontPt, pt -> {
            settings.tradeLogFontPt = pt;
            saveSettings();
        });

        // projection, actions, HUD windows
        this.provider = provider;
        hud.start();
        instrumentRegistry.replaceInstruments(InstrumentSettingsReader.readInstruments(settings));

        // live tracking (Pro), Stats, Journal / Missed / Export, settings and guide, chart markup and images
        liveTracker = new LiveTracker(this);
        tradePaths = liveTracker.paths;
        statsArea = new StatsArea(this);
        summarizer = statsArea.summarizer;
        balances = statsArea.balances;
        JournalArea.join(this);
        settingsArea = new SettingsArea(this);
        guide = new GuideArea(this);
        screenshots = new Screenshots(this);
        captureManager = screenshots.captures;
        examples = new Examples(this);
        playbookArea = new Playbook(this);
        playbook = playbookArea.presenter;
        quickTags = new QuickTags(this);
        markup = new ChartMarkup(this, provider);
        ListenableHelper.addListeners(provider, markup);
        ListenableHelper.addListeners(provider, this);
    }

    // ===================== licence =====================

    /** Free allows the projection HUD for up to two contracts; Pro allows any number. */
    boolean allowsContracts(int contracts) {
        return LicenseManager.hasProAccess() || contracts <= FREE_CONTRACT_LIMIT;
    }

    /** Following a live position is a Pro feature. */
    boolean allowsLiveTracking() {
        return LicenseManager.hasProAccess();
    }

    private static String licenceStatus() {
        return LicenseManager.getStatusMessage() + "  Tier: " + LicenseManager.tierLabel(LicenseManager.getTier());
    }

    /** The License section: status, key field, Activate (off the Swing thread) and its result. */
    JPanel buildLicensePanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        JLabel status = new JLabel(licenceStatus());
        JTextField key = new JTextField(24);
        JButton activate = new JButton("Activate");
        JLabel result = new JLabel(" ");
        activate.addActionListener(e -> {
            String entered = key.getText().trim();
            if (entered.isEmpty()) {
                result.setText("Enter a license key first.");
                return;
            }
            activate.setEnabled(false);
            result.setText("Activating\u2026");
            Thread worker = new Thread(() -> {
                LicenseManager.ActivationResult outcome = LicenseManager.activate(entered);
                SwingUtilities.invokeLater(() -> {
                    result.setText(outcome.message);
                    status.setText(licenceStatus());
                    activate.setEnabled(true);
                });
            }, "pipper-activate");
            worker.setDaemon(true);
            worker.start();
        });
        JPanel keyRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
        keyRow.add(new JLabel("License key:"));
        keyRow.add(key);
        keyRow.add(activate);
        panel.add(status);
        panel.add(keyRow);
        panel.add(result);
        return panel;
    }

    @Override
    public StrategyPanel[] getCustomGuiFor(String alias, String indicatorName) {
        StrategyPanel license = new StrategyPanel("License");
        license.add(buildLicensePanel());
        license.add(guide.buildPanel(), 0);
        return new StrategyPanel[] {license};
    }

    // ===================== host events =====================

    @Override
    public void onInstrumentAdded(String alias, InstrumentInfo info) {
        synchronized (aliases) {
            aliases.add(alias);
        }
        hud.addInstrument(alias, info);
        instrumentRegistry.rememberSymbol(alias, info == null ? null : info.symbol);
        if (info != null) instrumentRegistry.putOverride(alias, info.symbol, null, null, 0d, info.multiplier);
        liveTracker.addInstrument(alias, info);
        missedArea.instrumentAdded(alias, info);
        SwingUtilities.invokeLater(this::openWindows);
    }

    @Override
    public void onInstrumentRemoved(String alias) {
        synchronized (aliases) {
            aliases.remove(alias);
        }
        hud.removeInstrument(alias);
        liveTracker.removeInstrument(alias);
        missedArea.instrumentRemoved(alias);
    }

    @Override
    public void onTrade(String alias, double price, int size) {
        if (allowsLiveTracking()) {
            hud.onPrint(alias, price);
            liveTracker.onPrice(alias, price);
        }
        missedArea.onTrade(alias, price);
    }

    @Override
    public void onOrderUpdated(OrderInfoUpdate update) {
        hud.onOrder(update);
        if (allowsLiveTracking()) liveTracker.onOrder(update);
    }

    @Override
    public void onOrderExecuted(ExecutionInfo execution) {
        if (allowsLiveTracking()) liveTracker.onExecution(execution);
        else liveTracker.refuse();
    }

    @Override
    public void onStatus(StatusInfo status) {
        hud.onStatus(status);
        if (allowsLiveTracking()) liveTracker.onStatus(status);
    }

    @Override
    public void onBalance(BalanceInfo balance) {
        statsArea.onBalance(balance);
    }

    @Override
    public void finish() {
        finished = true;
        openingContext.close();
        liveTags.shutdown();
        categories.shutdown();
        provider.sendUserMessage(Layer1ApiUserMessageModifyScreenSpacePainter.builder(Pipper.class, "Pipper")
                .setIsAdd(false).setScreenSpacePainterFactory(hud).build());
        hud.finish();
        liveTracker.finish();
        statsArea.finish();
        exportArea.finish();
        journalArea.finish();
        missedArea.finish();
        settingsArea.finish();
        SwingUtilities.invokeLater(guide::close);
        markup.close();
        quickTags.close();
        playbookArea.close();
        examples.close();
        screenshots.close();
        saveSettings();
        settingsWriter.shutdown();
        SwingUtilities.invokeLater(() -> {
            for (JFrame f : new JFrame[] {readoutFrame, resultsFrame}) {
                if (f != null) f.dispose();
            }
            tradeLogWindow.dispose();
            settingsWindow.dispose();
        });
    }

    // ===================== what one area opens for another =====================

    /** Opens the Trade Log on a tab. */
    void openTradeLog(String tab) {
        tradeLogWindow.show(tab);
        hud.keepOnTop(tradeLogWindow.frame);
    }

    /** Opens the settings window on a tab. */
    void showSettings(String tab) {
        settingsArea.show(tab);
        hud.keepOnTop(settingsWindow.frame);
    }

    /** Reopens the HUD windows. */
    void openHud() {
        SwingUtilities.invokeLater(hud::openHud);
    }

    /** Reopens the readout box. */
    void openReadoutBox() {
        SwingUtilities.invokeLater(() -> {
            openWindows();
            readoutFrame.setVisible(true);
        });
    }

    /** Flags a missed trade at a price in ticks. */
    void flagMissedTrade(double priceTicks) {
        missedArea.flag(priceTicks, hud);
    }

    /** Opens the playbook window. */
    void openPlaybook() {
        playbookArea.open();
    }

    /** Shows one recorded trade's markup on the chart. */
    void showTradeOnChart(String tradeId) {
        markup.showTrade(tradeId);
    }

    /** The "Your data" actions of the Trade Log settings page. */
    void backUpTradeData() {
        tradeData.backUp();
    }

    void restoreTradeData(Component owner) {
        tradeData.restore(owner);
    }

    void clearAllTradeData() {
        tradeData.clearAllAsked();
    }

    void editAccountLabels() {
        tradeData.editAccountLabels();
    }

    // ===================== windows =====================

    /** Once the host's chain is ready, the projection's painter goes onto the chart. */
    @Override
    public void onUserMessage(Object data) {
        if (data instanceof UserMessageLayersChainCreatedTargeted) {
            log("layer chain ready -> registering painter");
            provider.sendUserMessage(Layer1ApiUserMessageModifyScreenSpacePainter.builder(Pipper.class, "Pipper")
                    .setIsAdd(true).setScreenSpacePainterFactory(hud).build());
        }
    }

    @Override
    public Layer1ActionsContainer getActionsContainer() {
        log("getActionsContainer -> registering Pipper actions");
        return new Layer1ActionsContainer(Set.of(new PipperActions(this)));
    }

    /** Builds the HUD, readout and results windows once, with their move, drag and close listeners. */
    void openWindows() {
        if (readoutFrame != null || finished) return;
        hud.buildWindows();
        readoutFrame = new JFrame("Pipper readout");
        readoutFrame.setUndecorated(true);
        readoutFrame.add(readoutLabel);
        Point readoutGrab = new Point();
        readoutLabel.addMouseListener(new ReadoutGrab(this, readoutGrab));
        readoutLabel.addMouseMotionListener(new ReadoutDragMover(this, readoutFrame, readoutGrab));
        readoutFrame.addComponentListener(new ReadoutWindowWatcher(this, readoutFrame));
        readoutFrame.addWindowListener(new ClosingForwarder(this));
        hud.place(readoutFrame, settings.readoutWinX, settings.readoutWinY);

        resultsFrame = new JFrame("Pipper results");
        resultsFrame.setUndecorated(true);
        JLabel header = new JLabel("Results");
        header.setForeground(Theme.DARK.textColor);
        resultsFrame.getContentPane().setBackground(Theme.DARK.windowBackground);
        resultsLabel.setBackground(Theme.DARK.windowBackground);
        resultsFrame.add(header, java.awt.BorderLayout.NORTH);
        resultsFrame.add(ResultsScroll.scrollPaneFor(resultsLabel));
        Point resultsGrab = new Point();
        header.addMouseListener(new ResultsGrab(this, resultsGrab, header, resultsFrame));
        header.addMouseMotionListener(new ResultsDragMover(this, resultsFrame, resultsGrab));
        resultsFrame.addComponentListener(new ResultsWindowWatcher(this, resultsFrame));
        hud.place(resultsFrame, settings.resultsWinX, settings.resultsWinY);
        refreshReadout();
        refreshResults();
    }

    void handleWindowClosing() {
        saveSettings();
        if (readoutFrame != null) readoutFrame.setVisible(false);
        hud.closeHud();
    }

    /** Redraws the readout, or marks it pending while its window is being dragged. */
    void refreshReadout() {
        if (readoutDragging) {
            readoutRefreshPending = true;
            return;
        }
        readoutLabel.setText(hud.readoutText());
        if (readoutFrame != null) readoutFrame.pack();
    }

    /** Redraws the results, or marks them pending while their window is being dragged. */
    void refreshResults() {
        if (resultsDragging) {
            resultsRefreshPending = true;
            return;
        }
        if (resultsFrame == null) return;
        List<FillRecord> closed = liveTracker.closedTrades();
        FillRecord last = closed.isEmpty() ? null : closed.get(closed.size() - 1);
        // The picked trade shows until live tracking closes another.
        FillRecord shown = resultsPick != null && closed.size() == resultsPickAfter ? resultsPick : last;
        resultsLabel.setText("<html>" + TradeFormat.tradeDetailHtml(shown, Theme.DARK, LockText::formatTime)
                + (last == null ? "" : "<br>" + TradeFormat.sessionSummaryHtml(closed, last.symbol, Theme.DARK)) + "</html>");
        ResultsScroll.fitScrollToFrame(resultsFrame, resultsLabel);
        resultsFrame.repaint();
    }

    /** The results window shows a Trade Log trade (null: the last live close), as live tracking hands over a close. */
    void showResults(Map<String, String> t) {
        FillRecord r = t == null ? null : new FillRecord();
        if (r != null) {
            r.fills = TradeFormat.fromJson(t.get("exits"));
            r.symbol = t.get("symbol");
            r.isLong = !"short".equals(t.get("side"));
            r.direction = r.isLong ? "Long" : "Short";
            r.quantity = (int) TradeLogStore.num(t, "qty");
            r.entryTime = (long) TradeLogStore.num(t, "entryMs");
            r.exitTime = (long) TradeLogStore.num(t, "exitMs");
            r.entryPrice = TradeLogStore.num(t, "entryPx");
            r.stopPrice = TradeLogStore.num(t, "stopPx");
            r.targetPrice = TradeLogStore.num(t, "targetPx");
            r.fees = TradeLogStore.num(t, "fee");
            // As TradeFormat reads them: dollars in maxFavorable, points in netPnl, the tick size in grossPnl.
            r.maxFavorable = TradeLogStore.num(t, "pnl");
            r.netPnl = Double.isFinite(TradeLogStore.num(t, "pnlPts")) ? TradeLogStore.num(t, "pnlPts")
                    : (r.isLong ? 1 : -1) * (TradeLogStore.num(t, "exitPx") - r.entryPrice) * r.quantity;
            r.grossPnl = hud.pips(r.symbol);
        }
        resultsPick = r;
        resultsPickAfter = liveTracker.closedTrades().size();
        refreshResults();
    }

    // ===================== diagnostic log =====================

    private static final DateTimeFormatter LOG_STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT);

    /** A log line: on standard error, and while "Write the diagnostic log" is on, in {@code ~/.pipper/pipper.log} too. */
    void log(String line) {
        System.err.println("[Pipper] " + line);
        SettingsArea area = settingsArea;
        if (!settings.diagnosticLog || area == null) return;
        // The log manager's lock: "Start fresh" does not move the file during a write.
        synchronized (area) {
            try {
                Files.createDirectories(DATA_DIR);
                Files.writeString(area.diagnostics.getLogFile(), LocalDateTime.now().format(LOG_STAMP) + "  " + line
                        + System.lineSeparator(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException | RuntimeException e) {
                System.err.println("[Pipper] the diagnostic log could not be written: " + e);
            }
        }
    }

    // ===================== settings =====================

    /** Writes every setting through the settings file, off the Swing thread. */
    Future<?> saveSettings() {
        Properties values = new Properties();
        List<String> mapPrefixes = new ArrayList<>();
        try {
            for (Field f : PipperSettings.class.getFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                Object v = f.get(settings);
                if (v instanceof Map<?, ?> map) {
                    mapPrefixes.add(f.getName() + ".");
                    map.forEach((k, x) -> values.setProperty(f.getName() + "." + k, String.valueOf(x)));
                } else if (v != null) {
                    values.setProperty(f.getName(), String.valueOf(v));
                }
            }
        } catch (IllegalAccessException e) {
            return null;
        }
        return saveSettingsUpdate(new SettingsFile.SettingsUpdate(values, List.of(), mapPrefixes));
    }

    /** Writes a change into the settings file on the one settings writer, after the saves queued before it. */
    Future<?> saveSettingsUpdate(SettingsFile.SettingsUpdate update) {
        return settingsWriter.isShutdown() ? null : settingsWriter.submit(() -> settingsFile.save(update));
    }

    /** Reads the settings file; a missing file, key or bad value keeps the default. */
    static PipperSettings loadSettings(Path file) {
        PipperSettings s = new PipperSettings();
        Properties p = new Properties();
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                p.load(in);
            } catch (Exception e) {
                return s;
            }
        }
        for (Field f : PipperSettings.class.getFields()) {
            if (Modifier.isStatic(f.getModifiers())) continue;
            try {
                Class<?> t = f.getType();
                String v = p.getProperty(f.getName());
                if (Map.class.isAssignableFrom(t)) {
                    boolean numbers = f.getGenericType() instanceof ParameterizedType pt
                            && pt.getActualTypeArguments()[1] == Double.class;
                    @SuppressWarnings("unchecked")
                    Map<String, Object> map = (Map<String, Object>) f.get(s);
                    String prefix = f.getName() + ".";
                    for (String key : p.stringPropertyNames()) {
                        if (!key.startsWith(prefix)) continue;
                        String raw = p.getProperty(key);
                        map.put(key.substring(prefix.length()), numbers ? Double.valueOf(raw) : raw);
                    }
                } else if (v == null) {
                    continue;
                } else if (t == int.class) {
                    f.setInt(s, Integer.parseInt(v.trim()));
                } else if (t == long.class) {
                    f.setLong(s, Long.parseLong(v.trim()));
                } else if (t == double.class) {
                    f.setDouble(s, Double.parseDouble(v.trim()));
                } else if (t == boolean.class) {
                    f.setBoolean(s, Boolean.parseBoolean(v.trim()));
                } else if (t == String.class) {
                    f.set(s, v);
                }
            } catch (RuntimeException | IllegalAccessException bad) {
                // keep the default
            }
        }
        return s;
    }
}

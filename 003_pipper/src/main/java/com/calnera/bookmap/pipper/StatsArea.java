/*
 * Builds the Stats tab of the trade log window and keeps it in step with the trade log. The
 * constructor creates each analytics panel from the saved settings and builds the filter bar and
 * StatsPanel from them. It then creates the Summarizer through ChartBinder, with this object as
 * host handing out those panels. refresh pairs the log's rows with their summaries, filters them
 * by hand-trade and Show settings, and submits them with the filter, fee basis, tilt rules, missed
 * feeds and lab result. Post-exit snapshots go to a separate analyzer. Any change to a panel's
 * settings, the trade log or the window's visibility runs refresh again.
 */
package com.calnera.bookmap.pipper;

import com.calnera.bookmap.pipper.analytics.chart.AnalyticsFilterPanel;
import com.calnera.bookmap.pipper.analytics.chart.AnalyticsOverviewPanel;
import com.calnera.bookmap.pipper.analytics.chart.AnalyticsPanel2;
import com.calnera.bookmap.pipper.analytics.chart.BehavioralRiskPanel;
import com.calnera.bookmap.pipper.analytics.chart.BreakdownPanel;
import com.calnera.bookmap.pipper.analytics.chart.ChartBinder;
import com.calnera.bookmap.pipper.analytics.chart.ChartWindowListener;
import com.calnera.bookmap.pipper.analytics.chart.EmergencyStopPanel;
import com.calnera.bookmap.pipper.analytics.chart.Feed;
import com.calnera.bookmap.pipper.analytics.chart.OpeningContextPanel;
import com.calnera.bookmap.pipper.analytics.chart.PlanReport;
import com.calnera.bookmap.pipper.analytics.chart.QuickOverviewPanel;
import com.calnera.bookmap.pipper.analytics.chart.ReviewFactsPanel;
import com.calnera.bookmap.pipper.analytics.chart.RuleBreaksPanel;
import com.calnera.bookmap.pipper.analytics.chart.ScenarioTypes;
import com.calnera.bookmap.pipper.analytics.chart.StatHelpTooltips;
import com.calnera.bookmap.pipper.analytics.chart.StatsFilter;
import com.calnera.bookmap.pipper.analytics.chart.StatsFilterControls;
import com.calnera.bookmap.pipper.analytics.chart.StatsPanel;
import com.calnera.bookmap.pipper.analytics.chart.Summarizer;
import com.calnera.bookmap.pipper.analytics.chart.SymbolCatalog;
import com.calnera.bookmap.pipper.analytics.chart.TiltDetector;
import com.calnera.bookmap.pipper.analytics.chart.TradeStatistics2;
import com.calnera.bookmap.pipper.analytics.chart.TradeSummary;
import com.calnera.bookmap.pipper.analytics.chart.TransactionFilter;
import com.calnera.bookmap.pipper.analytics.chart.UniformSizePanel;
import com.calnera.bookmap.pipper.balance.DailyBalanceStore;
import com.calnera.bookmap.pipper.journal.SnapshotMerger;
import com.calnera.bookmap.pipper.json.TradeJson;
import com.calnera.bookmap.pipper.missed.MissedTrade;
import com.calnera.bookmap.pipper.missed.WatchSummary;
import com.calnera.bookmap.pipper.postexit.PostExitAnalyticsPanel;
import com.calnera.bookmap.pipper.postexit.PostExitAnalyzer;
import com.calnera.bookmap.pipper.postexit.PostExitCodec;
import com.calnera.bookmap.pipper.postexit.ReportBuilder;
import com.calnera.bookmap.pipper.prompt.AiAnalysisPanel;
import com.calnera.bookmap.pipper.report.ReportSectionProvider;
import com.calnera.bookmap.pipper.sizestep.SizeAnalysis;
import com.calnera.bookmap.pipper.sizestep.SizePanel;
import com.calnera.bookmap.pipper.whatif.WhatIfPanel2;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.event.HierarchyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import velox.api.layer1.data.BalanceInfo;

/**
 * The Trade Log's Stats tab: the filter bar, Quick Overview, the analytics sections, the What-If
 * lab, AI Analysis and By size, computed by one {@link Summarizer} from the trade log's rows. It
 * resubmits on every trade, filter, section or lab change, and keeps the daily starting balances
 * fed by the host's balance events.
 */
final class StatsArea implements ChartBinder.ChartHost, AiAnalysisPanel.PanelHost,
        PostExitAnalyticsPanel.PostExitListener {

    /**
     * This font size is passed to every panel built here.
     */
    private static final int FONT = 13;
    private static final Color BG = new Color(20, 25, 32), FG = Color.WHITE, NOTE = Color.GRAY;
    /**
     * The fourth colour is also read as PALETTE.accent by the review facts and What-If panels.
     */
    private static final AnalyticsFilterPanel.ColorPalette PALETTE = new AnalyticsFilterPanel.ColorPalette(
            new Color(224, 160, 48), new Color(70, 190, 110), new Color(224, 96, 90),
            new Color(45, 190, 200), new Color(167, 139, 250));

    private final Pipper pipper;
    private final Pipper.PipperSettings settings;
    final DailyBalanceStore balances;
    final Summarizer summarizer;
    /**
     * A single daemon thread runs AI Analysis tasks and folder opening one at a time, off the
     * Swing thread.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "pipper-stats-background");
        t.setDaemon(true);
        return t;
    });
    private final PostExitAnalyzer postExitAnalyzer;
    private final StatHelpTooltips tips;
    final QuickOverviewPanel quick;
    final AnalyticsOverviewPanel overview;
    final BreakdownPanel breakdown;
    final AnalyticsPanel2 charts;
    final BehavioralRiskPanel risk;
    final OpeningContextPanel context;
    final PostExitAnalyticsPanel postExit;
    final ReviewFactsPanel reviewFacts;
    final RuleBreaksPanel ruleBreaks;
    final EmergencyStopPanel emergencyStop;
    final UniformSizePanel uniformSize;
    final WhatIfPanel2 whatIf;
    final AiAnalysisPanel ai;
    final SizePanel sizes;
    final StatsPanel stats;
    /**
     * refresh writes this on the Swing thread and getId hands it out to ChartBinder; volatile
     * makes each read see the latest submission.
     */
    private volatile long requestId;
    /** The P&amp;L basis, chosen with the lab's Gross and Net buttons or the Missed tab's. */
    TradeStatistics2.FeeBasis basis = TradeStatistics2.FeeBasis.GROSS;
    /** Saved notes of the trades last read, by trade id (AI Analysis). */
    private volatile Map<String, String> notes = Map.of();

    /**
     * Order matters here: the filter bar needs postExit's chart component, StatsPanel needs every
     * panel, and the Summarizer is built only after all panel fields are assigned.
     */
    StatsArea(Pipper pipper) {
        this.pipper = pipper;
        this.settings = pipper.settings;
        // Balance messages go to the log through showMessage.
        balances = new DailyBalanceStore(null, this::showMessage);
        tips = new StatHelpTooltips(settings.statsHoverHelp);
        // Card order and hidden cards are saved only; they change the display but do not cause a
        // resubmit.
        quick = new QuickOverviewPanel(FONT, BG, FG, PALETTE, settings.statsCardOrder,
                v -> save(() -> settings.statsCardOrder = v), settings.statsHiddenCards,
                v -> save(() -> settings.statsHiddenCards = v), tips);
        overview = new AnalyticsOverviewPanel(FONT, settings.statsOverviewOpen,
                v -> saveAndRefresh(() -> settings.statsOverviewOpen = v), BG, FG);
        breakdown = new BreakdownPanel(FONT, settings.statsBreakdownMask,
                v -> saveAndRefresh(() -> settings.statsBreakdownMask = v), BG, FG, tips);
        breakdown.setDisplayOptions(settings.statsShowRunningTotal,
                v -> save(() -> settings.statsShowRunningTotal = v));
        // The charts panel is taken from the breakdown panel, not created separately, so the two
        // share one instance.
        charts = breakdown.getDataUpdater();
        // normalizeScope tidies the saved scope before it reaches the charts. A scope or compact
        // change saves both fields together.
        charts.attach(AnalyticsPanel2.normalizeScope(settings.statsChartScope), settings.statsChartCompact,
                new ChartWindowListener((scope, compact) -> save(() -> {
                    settings.statsChartScope = scope;
                    settings.statsChartCompact = compact;
                }), pipper.hud::keepOnTop, breakdown, this::refresh));
        risk = new BehavioralRiskPanel(FONT, settings.statsRiskOpen,
                v -> saveAndRefresh(() -> settings.statsRiskOpen = v), BG, NOTE);
        context = new OpeningContextPanel(FONT, settings.statsContextOpen,
                v -> saveAndRefresh(() -> settings.statsContextOpen = v), BG, FG, tips);
        postExit = new PostExitAnalyticsPanel(FONT, settings.statsPostExitOpen, this, BG, FG, false,
                PALETTE, tips);
        // The session choice is saved, and the third callback does nothing.
        postExit.configureChart(settings.statsSession, v -> save(() -> settings.statsSession = v), f -> { });
        reviewFacts = new ReviewFactsPanel(FONT, settings.statsReviewFactsOpen,
                v -> saveAndRefresh(() -> settings.statsReviewFactsOpen = v), BG, PALETTE.accent);
        ruleBreaks = new RuleBreaksPanel(FONT, BG, NOTE);
        emergencyStop = new EmergencyStopPanel(FONT, BG, FG);
        // The first callback stores the target size and the second stores the open state; both
        // resubmit.
        uniformSize = new UniformSizePanel(FONT, settings.statsUniformSizeOpen,
                v -> saveAndRefresh(() -> settings.statsUniformSize = v),
                v -> saveAndRefresh(() -> settings.statsUniformSizeOpen = v), BG, NOTE);
        // A saved size below 1 is shown as 1; for example, 0 becomes 1.
        uniformSize.setTargetSize(Math.max(1, settings.statsUniformSize));
        // The Net button switches the basis to NET_AFTER_RESOLVED_FEES and Gross switches it back.
        // The basis is held only in memory, and refresh picks it up.
        whatIf = new WhatIfPanel2(FONT, this::refresh, net -> {
                    basis = net ? TradeStatistics2.FeeBasis.NET_AFTER_RESOLVED_FEES : TradeStatistics2.FeeBasis.GROSS;
                    refresh();
                }, null, balances::loadSnapshot, null, null,
                BG, NOTE, PALETTE.accent, () -> pipper.missedArea == null ? null : pipper.missedArea.lab());
        ai = new AiAnalysisPanel(this, FONT, BG);
        // A dismissed size step is appended to the comma list in settings and then resubmitted, so
        // the next analysis skips it.
        sizes = new SizePanel(FONT, BG, FG, NOTE, key -> saveAndRefresh(() ->
                settings.statsDismissedSizeSteps = join(settings.statsDismissedSizeSteps, key)), quick::showSizeNote);
        JComponent filterBar = StatsFilterControls.buildFilterBarWithHandTrades(postExit.getChartComponent(), FONT, BG,
                settings.statsHoverHelp, v -> save(() -> {
                    settings.statsHoverHelp = v;
                    tips.setEnabled(v);
                }), settings.statsIncludeHandTrades,
                v -> saveAndRefresh(() -> settings.statsIncludeHandTrades = v));
        stats = new StatsPanel(FONT, filterBar, quick, new JComponent[] {overview, breakdown, risk, context,
                reviewFacts, ruleBreaks, emergencyStop, uniformSize, sizes}, whatIf, postExit, this::refresh,
                BG, NOTE, ai);
        // Tilt rules are edited in the settings window; showing the tab again picks them up.
        stats.addHierarchyListener(e -> {
            // Fires only when the tab becomes shown, not on other hierarchy changes or when it is
            // hidden.
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && stats.isShowing()) refresh();
        });
        // The analyzer calls back off the Swing thread, so showing the snapshot is queued onto it.
        postExitAnalyzer = new PostExitAnalyzer((id, report) ->
                SwingUtilities.invokeLater(() -> postExit.showSnapshot(report)));
        // ChartBinder builds the Summarizer with this host, whose getters below return the panels
        // already assigned above.
        summarizer = new ChartBinder(this).build(this::showMessage);
        pipper.tradeLogWindow.setTab(TradeLogWindow.STATS, stats);
        // The listener may fire on any thread, and refresh is meant for the Swing thread, so the
        // call is queued.
        pipper.tradeLog.addListener(() -> SwingUtilities.invokeLater(this::refresh));
        pipper.tradeLogWindow.addShowListener(this::refresh);
        // Shows the first numbers without waiting for a trade or filter change.
        refresh();
    }

    /** Submits the trades with the current filter, basis, tilt rules and lab (Swing thread). */
    void refresh() {
        // Callbacks wired in the constructor can call refresh before the Summarizer is assigned;
        // this guard makes those early calls do nothing.
        if (summarizer == null) return;
        List<Map<String, String>> rows = pipper.tradeLog.trades();
        List<TradeSummary> all = pipper.tradeLog.summaries();
        List<TradeSummary> trades = new ArrayList<>();
        // By size takes every live trade, whatever the Show boxes.
        List<TradeSummary> sized = new ArrayList<>();
        List<ReportBuilder.TradeRow> exits = new ArrayList<>();
        Map<String, String> tradeNotes = new HashMap<>();
        // Rows and summaries are paired by index; if the two lists differ in length, the extra
        // entries of the longer one are skipped.
        for (int i = 0; i < Math.min(rows.size(), all.size()); i++) {
            Map<String, String> row = rows.get(i);
            TradeSummary trade = all.get(i);
            // With hand trades excluded, a row whose source is "hand" is left out of every list,
            // By size included.
            if (!settings.statsIncludeHandTrades && "hand".equals(row.get("source"))) continue;
            // Added before the Show check, so a trade in a hidden mode still counts in By size.
            sized.add(trade);
            if (!pipper.tradeLogWindow.shows(TradeLogStore.mode(row))) continue;
            // The asset class the Instruments page saved for the trade's instrument (Asset filter, breakdowns).
            trade = trade.withTradeInfo(new SymbolCatalog.ResolvedSymbol(pipper.instrumentRegistry.resolve(trade.symbol(),
                    0d).getType().name(), trade.symbol(), trade.symbol(), null, false));
            trades.add(trade);
            if (row.get("notes") != null) tradeNotes.put(trade.id(), row.get("notes"));
            // The exit reason fills both fields of the row. A missing exitPx becomes NaN and a
            // missing fee becomes 0 before the saved snapshot is decoded.
            if (row.get("postExit") != null) exits.add(new ReportBuilder.TradeRow(trade.exitReason(),
                    trade.exitReason(), TradeJson.getDouble(row, "exitPx", Double.NaN),
                    TradeJson.getDouble(row, "fee", 0), PostExitCodec.decodeSnapshot(row.get("postExit"))));
        }
        // Replaced only after the loop, so readers never see a half-filled map.
        notes = tradeNotes;
        StatsFilter filter = postExit.getSelection();
        if (pipper.missedArea != null) {
            // The missed area receives the same filter, together with the bounds computed from the
            // trades that passed it.
            pipper.missedArea.setStatsFilter(filter, TransactionFilter.computeBounds(trades, filter.toSpec()));
        }
        // The dismissed steps are read from the comma list; for example, "a,b" becomes {a, b}.
        Set<String> dismissed = new LinkedHashSet<>(Arrays.asList(settings.statsDismissedSizeSteps.split(",")));
        // The returned id becomes the value getId reports.
        requestId = summarizer.submit(trades, SymbolCatalog.SymbolIndex.FAMILY, filter,
                basis, settings.statsUniformSize, tiltSettings(), missedFeeds(),
                filter.periodLabel(), whatIf.buildResult(),
                source -> SizeAnalysis.analyze(sized, source.getBasis(), true, dismissed::contains),
                charts.buildQuery(), ReportSectionProvider.create(pipper.journal, balances, pipper.tradePaths,
                        pipper.gate, () -> SwingUtilities.invokeLater(this::refresh), whatIf.getBiasDiagnostics()));
        // Post-exit rows are submitted separately, with the panel's own exit filter.
        postExitAnalyzer.submit(exits, postExit.currentFilter());
    }

    /**
     * The tilt rules are read again on every refresh, so edits made on the settings page take
     * effect on the next one.
     */
    private TiltDetector.TiltSettings tiltSettings() {
        return new TiltDetector.TiltSettings(settings.behavioralAlerts, settings.postLossEnabled,
                settings.postLossMinutes, settings.lossStreakEnabled, settings.lossStreakThreshold,
                settings.highFrequencyEnabled, settings.highFrequencyThreshold, settings.highFrequencyWindow);
    }

    /** The missed trades (read when their area is joined) of the Show modes, as feeds: id, live/sim/replay, time. */
    private List<Feed> missedFeeds() {
        // A null list, rather than an empty one, is returned while the missed trades store is
        // absent.
        if (pipper.missedTrades == null) return null;
        List<Feed> feeds = new ArrayList<>();
        // All missed trades are loaded again on each refresh and kept only when their bucket is
        // shown.
        for (MissedTrade t : pipper.missedTrades.loadAll()) {
            if (pipper.tradeLogWindow.shows(t.bucket)) feeds.add(new Feed(t.missId, t.bucket, t.ts));
        }
        return feeds;
    }

    /** Records the day's starting balance of the account a host balance event names. */
    void onBalance(BalanceInfo balance) {
        // The event is stamped with the current wall-clock time, not with any time carried by the
        // event.
        balances.recordBalance(balance.accountId, balance.balance, balance.previousDayBalance,
                System.currentTimeMillis());
    }

    void finish() {
        // Charts are disposed first, then each worker is stopped with a 2000 argument. The
        // background executor lets its queued tasks finish.
        charts.dispose();
        summarizer.shutdown(2000);
        postExitAnalyzer.shutdown(2000);
        background.shutdown();
    }

    private void save(Runnable change) {
        // The change is applied before the save, so the save includes it.
        change.run();
        pipper.saveSettings();
    }

    private void saveAndRefresh(Runnable change) {
        // Saves first, then resubmits, so the refresh reads the updated settings.
        save(change);
        refresh();
    }

    private static String join(String csv, String key) {
        // No duplicate check is made; for example, "" and "k" give "k", and "a" and "b" give
        // "a,b".
        return csv.isEmpty() ? key : csv + "," + key;
    }

    // ===================== ChartBinder.ChartHost =====================

    @Override public long getId() { return requestId; }
    /**
     * Each getter gives ChartBinder one panel built in the constructor. The method names come from
     * the interface, and the return type shows which panel is meant.
     */
    @Override public StatsPanel getGate() { return stats; }
    @Override public QuickOverviewPanel getSink() { return quick; }
    @Override public PostExitAnalyticsPanel getDataSet() { return postExit; }
    @Override public AnalyticsOverviewPanel getStats() { return overview; }
    @Override public BreakdownPanel getHandler() { return breakdown; }
    @Override public ReviewFactsPanel getLedger() { return reviewFacts; }
    @Override public OpeningContextPanel getCalc() { return context; }
    @Override public BehavioralRiskPanel getDetail() { return risk; }
    @Override public EmergencyStopPanel getTrend() { return emergencyStop; }
    @Override public RuleBreaksPanel getPanel() { return ruleBreaks; }
    @Override public UniformSizePanel getSizer() { return uniformSize; }
    /**
     * PlanReport results go to AI Analysis; scenario checks go to the What-If lab first and to By
     * size second.
     */
    @Override public Consumer<PlanReport> getAlertSink() { return ai::applyPrompt; }
    @Override public Consumer<ScenarioTypes.ScenarioCheck> getPrimarySink() { return whatIf::showResult; }
    @Override public Consumer<ScenarioTypes.ScenarioCheck> getSecondarySink() { return sizes::refresh; }
    @Override public String getSessionKey() { return pipper.tradeLogWindow.showing(); }

    /** Instrument names are not kept: nothing reads them back. */
    @Override public void store(String groupId, String groupName) { }

    /** A result for an older selection: the filter change that made it has already resubmitted. */
    @Override public void reset() { }

    // ===================== PostExitAnalyticsPanel.PostExitListener =====================

    @Override
    public void onExpandedChanged(boolean expanded) {
        // The open state is saved, and a resubmit follows.
        saveAndRefresh(() -> settings.statsPostExitOpen = expanded);
    }

    @Override
    public void onExitFilterChanged(ReportBuilder.Filter filter) {
        // The exit filter is read again from postExit in refresh, so this call only needs to
        // resubmit.
        refresh();
    }

    // ===================== AiAnalysisPanel.PanelHost =====================

    @Override public void runInBackground(Runnable task) { background.execute(task); }

    @Override
    public boolean isSaving() {
        // Reports false while the journal tab does not exist.
        return pipper.journalTab != null && pipper.journalTab.hasPendingSave();
    }

    @Override
    public Map<String, String> resolveLabels(Collection<String> allSessions) {
        Map<String, String> found = new HashMap<>();
        for (String id : allSessions) if (notes.containsKey(id)) found.put(id, notes.get(id));
        return found;
    }

    @Override public Map<String, String> getLabels() { return Map.of(); }
    @Override
    public WatchSummary getMissedTrades() {
        // Returns null when either the missed area or its panel does not exist yet.
        MissedArea missed = pipper.missedArea;
        return missed == null || missed.panel == null ? null : missed.panel.buildView();
    }

    @Override
    public SnapshotMerger.BookStore getReviewData() {
        return pipper.journal == null ? null : pipper.journal.getState();
    }

    /**
     * Returns null for the account ids.
     */
    @Override public Set<String> getAccountIds() { return null; }
    @Override public File getExportDirectory() { return Pipper.DATA_DIR.resolve("exports").toFile(); }

    @Override
    public void openFolder(File dir) {
        // Opening runs on the background thread, off the Swing thread. Where the desktop cannot
        // open folders, nothing happens; a failed open is logged.
        background.execute(() -> {
            try {
                if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                    Desktop.getDesktop().open(dir);
                }
            } catch (Exception e) {
                showMessage("[STATS] The folder could not be opened: " + e);
            }
        });
    }

    @Override public JFileChooser createFileChooser(File start) { return new JFileChooser(start); }

    @Override
    public void showMessage(String text) {
        // May be called from the background or balance threads as well as the Swing thread; each
        // message goes only to the log.
        pipper.log(text);
    }
}

package com.calnera.bookmap.pipper.analytics.chart;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import com.calnera.bookmap.pipper.postexit.PostExitAnalyticsPanel;

/**
 * The Stats window's panels as a {@link ChartBinder.ChartHost}: the start builds the panels, hands
 * them here and sets the id of each request it submits, so older results are dropped.
 */
public final class StatsHost implements ChartBinder.ChartHost {

    private final StatsPanel gate;
    private final QuickOverviewPanel sink;
    private final PostExitAnalyticsPanel dataSet;
    private final AnalyticsOverviewPanel stats;
    private final BreakdownPanel handler;
    private final ReviewFactsPanel ledger;
    private final OpeningContextPanel calc;
    private final BehavioralRiskPanel detail;
    private final RuleBreaksPanel panel;
    private final Consumer<PlanReport> alertSink;
    private final Consumer<ScenarioTypes.ScenarioCheck> primarySink;
    private final Consumer<ScenarioTypes.ScenarioCheck> secondarySink;
    private final Supplier<String> sessionKey;
    private final BiConsumer<String, String> groupStore;
    private final Runnable onReset;
    private volatile long id;

    public StatsHost(StatsPanel gate, QuickOverviewPanel sink, PostExitAnalyticsPanel dataSet,
                     AnalyticsOverviewPanel stats, BreakdownPanel handler, ReviewFactsPanel ledger,
                     OpeningContextPanel calc, BehavioralRiskPanel detail, RuleBreaksPanel panel,
                     Consumer<PlanReport> alertSink,
                     Consumer<ScenarioTypes.ScenarioCheck> primarySink,
                     Consumer<ScenarioTypes.ScenarioCheck> secondarySink,
                     Supplier<String> sessionKey, BiConsumer<String, String> groupStore,
                     Runnable onReset) {
        this.gate = gate;
        this.sink = sink;
        this.dataSet = dataSet;
        this.stats = stats;
        this.handler = handler;
        this.ledger = ledger;
        this.calc = calc;
        this.detail = detail;
        this.panel = panel;
        this.alertSink = alertSink;
        this.primarySink = primarySink;
        this.secondarySink = secondarySink;
        this.sessionKey = sessionKey;
        this.groupStore = groupStore;
        this.onReset = onReset;
    }

    /** Sets the id returned by {@code Summarizer.submit}; results with another id are ignored. */
    public void setId(long id) {
        this.id = id;
    }

    @Override public long getId() { return id; }
    @Override public StatsPanel getGate() { return gate; }
    @Override public QuickOverviewPanel getSink() { return sink; }
    @Override public PostExitAnalyticsPanel getDataSet() { return dataSet; }
    @Override public AnalyticsOverviewPanel getStats() { return stats; }
    @Override public BreakdownPanel getHandler() { return handler; }
    @Override public ReviewFactsPanel getLedger() { return ledger; }
    @Override public OpeningContextPanel getCalc() { return calc; }
    @Override public BehavioralRiskPanel getDetail() { return detail; }
    @Override public RuleBreaksPanel getPanel() { return panel; }
    @Override public Consumer<PlanReport> getAlertSink() { return alertSink; }
    @Override public Consumer<ScenarioTypes.ScenarioCheck> getPrimarySink() { return primarySink; }
    @Override public Consumer<ScenarioTypes.ScenarioCheck> getSecondarySink() { return secondarySink; }
    @Override public String getSessionKey() { return sessionKey == null ? null : sessionKey.get(); }

    @Override
    public void store(String groupId, String groupName) {
        if (groupStore != null) {
            groupStore.accept(groupId, groupName);
        }
    }

    @Override
    public void reset() {
        if (onReset != null) {
            onReset.run();
        }
    }
}

/*
 * Builds six Analytics tab panels once, each a vertical stack of a help title, caption labels,
 * running-total charts and fact lists, with a scatter or score-stage chart on two tabs. It then
 * refills every chart from one AnalyticsData snapshot. Each chart and fact list is registered
 * under a string key, and applyAnalytics looks up that same key in the data, so a key shows
 * something only when it matches the producer's key. applyAnalytics can be called again and again,
 * including with no data, which clears every chart.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import com.calnera.bookmap.pipper.review.TradeScores;
import com.calnera.bookmap.pipper.ui.HtmlLabels;

/** Builds the Analytics chart panels and fills them from analytics data. */
final class AnalyticsPanel {
    /**
     * Filled by createPanel, one entry per tab.
     */
    private final Map<AnalyticsPanel2.ChartType, JComponent> panels = new LinkedHashMap<>();
    /**
     * Key to chart; the same key is passed to AnalyticsData.getChart when filling.
     */
    private final Map<String, RunningTotalChart> seriesCharts = new LinkedHashMap<>();
    /**
     * Key to fact list; each is filled with getFacts and getScore under the same key.
     */
    private final Map<String, FactListPanel> histograms = new LinkedHashMap<>();
    private final ScatterPanel scatter;
    private final ScoreStageStacksPanel scoreChart;
    private final StatHelpTooltips helpStyler;
    private final int fontSize;
    private final Color foreground, background, accent;

    /**
     * All components are created here, so every key that applyAnalytics reads exists before its
     * first call.
     */
    AnalyticsPanel(int fontSize, Color foreground, Color background, Color accent,
                   StatHelpTooltips helpStyler) {
        this.fontSize = fontSize;
        this.foreground = foreground;
        this.background = background;
        this.accent = accent;
        this.helpStyler = helpStyler;

        // Plan tab: actual and planned R, the excursion scatter and capture facts.
        JPanel plan = createPanel(AnalyticsPanel2.ChartType.PLAN,
                "Your actual R and the R your drawn plan would have made, on the same trades");
        addSeries(plan, "PlanActual", "Running total of R. Solid: actual. Dashed amber: "
                + "planned (worked out from prices, not real fills).");
        addHistogram(plan, "PlanCoverage");
        // Foreground is passed for both colour arguments, as it is for the running-total charts.
        scatter = new ScatterPanel(fontSize, foreground, foreground);
        scatter.setAlignmentX(0f);
        scatter.setName("analyticsExcursionScatter");
        scatter.getAccessibleContext().setAccessibleName(
                "Worst move against and best move for each trade, in R");
        plan.add(scatter);
        // Fact lists appear on a tab in the order they are added.
        addHistogram(plan, "CaptureHistogram");

        // Scores tab: self-score trends and execution grades.
        JPanel scores = createPanel(AnalyticsPanel2.ChartType.SCORES,
                "Your self-scores and your execution grades");
        addSeries(scores, "ScoreWeekly", "Each week (Monday start): the average share of each "
                + "trade's set scores rated Good or Excellent");
        // Its stages come from AnalyticsData.getNotes in applyAnalytics.
        scoreChart = new ScoreStageStacksPanel(fontSize, foreground, accent);
        scores.add(scoreChart);
        scores.add(createLabel("Execution grades, A+ first (Avg R from trades "
                + "with a locked plan or actual stop order)"));
        addHistogram(scores, "ScoreExecutionGrades");
        // One weekly trend per score category.
        for (TradeScores.ScoreCategory category : TradeScores.ScoreCategory.values())
            addSeries(scores, "ScoreWeekly" + category.name(),
                    "Weekly " + category.label + ": share of set scores rated Good or Excellent "
                    + "(a week with no set score is left blank)");
        JPanel adherence = createPanel(AnalyticsPanel2.ChartType.ADHERENCE,
                "Self-scored plan adherence, trade by trade, above your running P&L");
        addSeries(adherence, "AdherenceEquity", "Strip above the line: green when your scores say "
                + "the plan was followed, red when broken, an outline when scores are missing or mixed.");
        addHistogram(adherence, "AdherenceRuns");

        JPanel reach = createPanel(AnalyticsPanel2.ChartType.REACH,
                "How far price went toward your target and your stop (target +100%, stop -100%)");
        addSeries(reach, "ReachExit", "Green bars: best move toward the target. Red bars: worst move "
                + "toward the stop. Tick mark: where the trade closed.");
        addHistogram(reach, "ReachCoverage");
        JPanel size = createPanel(AnalyticsPanel2.ChartType.SIZE_RISK,
                "Contracts, dollars at risk, and risk as a share of the day's starting balance");
        addSeries(size, "SizeContracts", "Contracts at entry");
        addSeries(size, "RiskDollars", "Dollars at risk at the recorded stop");
        addSeries(size, "RiskPercent", "Risk as a percent of that account's starting balance for the day");
        addHistogram(size, "SizeRiskCoverage");
        addHistogram(size, "RiskDollarHistogram");
        addHistogram(size, "RiskPercentHistogram");
        JPanel lessons = createPanel(AnalyticsPanel2.ChartType.LESSONS,
                "Your saved Daily lessons and Weekly reflections for this Stats period and mode");
        addHistogram(lessons, "Lessons");
    }

    Map<AnalyticsPanel2.ChartType, JComponent> getPanelComponents() {
        // Returns an unmodifiable copy, so callers cannot add or remove entries in the internal
        // map.
        return Map.copyOf(panels);
    }

    void applyAnalytics(ChartScope scope) {
        // A null scope, or one that is not included, gives null data. That clears every chart to a
        // null series and every fact list to no rows with score 0.
        AnalyticsData data = scope != null && scope.isIncluded() ? scope.getState() : null;
        // Every registered chart is reset, including those whose keys the data lacks, since
        // getChart returns null for them.
        seriesCharts.forEach((key, chart) -> chart.setSeries(data == null ? null : data.getChart(key)));
        // Each fact list gets its rows plus the largest absolute fact value saved under the same
        // key.
        histograms.forEach((key, panel) -> panel.setRows(
                data == null ? List.of() : data.getFacts(key),
                data == null ? 0.0 : data.getScore(key)));
        // Planned R drawn over the actual running total.
        seriesCharts.get("PlanActual").setPlanned(
                data == null ? null : data.getChart("PlanProjected"));
        // Favorable (toward the target) and adverse (toward the stop) reach bands.
        seriesCharts.get("ReachExit").setBands(
                data == null ? null : data.getChart("ReachFavorable"),
                data == null ? null : data.getChart("ReachAdverse"));
        // Score stages take an empty list rather than null when there is no data.
        scoreChart.setStages(data == null ? List.of() : data.getNotes());
        // Overlay keys such as "Adherence", "PlanProjected" and the two reach bands have no chart
        // of their own. The host charts are fetched by fixed keys, and get on a key the
        // constructor did not register returns null, so the call would throw NullPointerException.
        seriesCharts.get("AdherenceEquity").setBars(
                data == null ? null : data.getChart("Adherence"));
        // The scatter takes the context model, which is null when none was set or there is no
        // data.
        scatter.setModel(data == null ? null : data.getContext());
    }

    private JPanel createPanel(AnalyticsPanel2.ChartType chartType, String title) {
        JPanel panel = new JPanel();
        // Y_AXIS stacks children top to bottom, and alignmentX 0 on each child gives them a shared
        // left edge.
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setOpaque(false);
        // Names are "analyticsCharts2" plus the tab's short name, and the help label adds "Help:",
        // so both can be found by name.
        panel.setName("analyticsCharts2" + chartType.shortName);
        panel.setAlignmentX(0f);
        JLabel label = createLabel(title);
        label.setName("analyticsCharts2Help:" + chartType.shortName);
        // Attaches help styling, keyed by the tab's label, to the title.
        helpStyler.attach(label, chartType.label);
        panel.add(label);
        // Registering inside createPanel ties every created tab to the map.
        panels.put(chartType, panel);
        return panel;
    }

    private void addSeries(JPanel parent, String key, String description) {
        // The caption is added before the chart so it sits above it in the stack.
        parent.add(createLabel(description));
        RunningTotalChart chart = new RunningTotalChart(
                "analyticsCharts2" + key, fontSize, foreground, foreground);
        chart.setAlignmentX(0f);
        // Keys must be unique. A repeated key replaces the map entry, which leaves the earlier
        // chart on the panel but never filled.
        seriesCharts.put(key, chart);
        parent.add(chart);
    }

    private void addHistogram(JPanel parent, String key) {
        FactListPanel panel = new FactListPanel("analyticsCharts2" + key, fontSize,
                foreground, accent);
        histograms.put(key, panel);
        parent.add(panel);
    }

    private JLabel createLabel(String text) {
        JLabel label = new JLabel(text);
        label.setForeground(foreground);
        // Derives the font at the configured point size so labels match the charts.
        label.setFont(label.getFont().deriveFont((float) fontSize));
        label.setAlignmentX(0f);
        // The value passed scales with font size, for example 300 at size 12.
        HtmlLabels.autoFit(label, fontSize * 25);
        return label;
    }
}

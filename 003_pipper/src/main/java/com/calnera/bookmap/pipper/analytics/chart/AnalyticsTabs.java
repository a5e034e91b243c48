/*
 * Builds one Swing panel per analytics tab and refreshes all of them from a single stats summary.
 * The constructor creates the bar panels, plots, fact lists, notes and combos. It stacks them in
 * vertical BoxLayout panels and records each tab's outer container in a map keyed by chart type.
 * applyStats first writes the controller's current day mode and drawdown unit back into the
 * combos. It then pushes rows, series and explanatory text into every component, using empty
 * lists, null series and waiting notes where the summary or the part it reads is null. All combo
 * listeners share the suppressEvents flag, which is raised only around those programmatic writes.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import com.calnera.bookmap.pipper.analytics.chart.AnalyticsPanel2.ChartType;
import com.calnera.bookmap.pipper.ui.HtmlLabels;

/**
 * The ten fixed chart tabs — Setup, Instrument, Error, Emotion, Category,
 * Time, Holding, Underwater, Streaks, and Ratios. The constructor builds the
 * components, and {@link #applyStats} fills them from a {@code Summary}.
 *
 * <p>Every write to a control whose action listener commits to the controller
 * runs under {@code suppressEvents}, so a programmatic update is never taken
 * as a user choice.
 */
final class AnalyticsTabs {
    /**
     * Shown by the category combo when it has no entries, both as its initial prototype and after
     * applyStats installs an empty model.
     */
    private static final String EM_DASH = "—";
    /**
     * Receives unit, grouping and drawdown-unit choices from the controls, and supplies the
     * current choices back when applyStats runs.
     */
    private final AnalyticsPanel2 controller;
    private final int fontSize;
    private final Color foregroundColor;
    private final Color textColor;
    /**
     * Tab containers in insertion order. For Error, Category, Time, Holding, Underwater and
     * Streaks the value is a wrapper panel rather than the bar panel itself.
     */
    private final Map<ChartType, JComponent> panelsByTab =
            new LinkedHashMap<>();

    /** Bar panels filled by {@code setData}. */
    private final AnalyticsBarsPanel setupPanel;
    private final AnalyticsBarsPanel instrumentPanel;
    private final AnalyticsBarsPanel timePanel;
    private final AnalyticsBarsPanel holdingPanel;
    private final AnalyticsBarsPanel errorPanel;
    private final AnalyticsBarsPanel emotionPanel;
    /** Daily error-tag plot and the note above it, both filled by {@link #applyStats}. */
    private final RunningTotalChart errorPlot;
    private final JLabel errorNote = new JLabel();
    /** Controls the controller commits when changed; applying writes them under
     * {@code suppressEvents}. */
    private final JComboBox<TradeBuckets.TimeGrouping> entryBinCombo =
            new WrappingComboBox<>(TradeBuckets.TimeGrouping.values());
    private final JComboBox<String> drawdownUnitCombo = new WrappingComboBox<>(
            new String[]{"Dollars", "% of the high"});
    private final ScatterPanel holdingHistogram;
    private final RunningTotalChart underwaterPlot;
    /**
     * Four slots, one per entry of curveNames in the constructor; applyStats fills slot i from
     * series i of the chart plots.
     */
    private final RunningTotalChart[] ratioPlots = new RunningTotalChart[4];
    private final JPanel ratiosPanel = newPanel();
    private final FactListPanel sqnList;
    private final FactListPanel drawdownList;
    private final FactListPanel streakBarsList;
    private final FactListPanel losingDaysList;
    private final JLabel drawdownNote = new JLabel();
    private final JLabel streakNote = new JLabel();
    /**
     * True only inside the try blocks of applyStats, and every combo listener returns without
     * acting while it is set. The finally blocks reset it even if a write throws, so user input is
     * never left ignored.
     */
    private boolean suppressEvents;
    /** Bar panel for the category picked in {@code categoryCombo}. */
    private final AnalyticsBarsPanel categoryPanel;

    /** Picker over every tag and checklist category, by category name. */
    private final JComboBox<String> categoryCombo = newCategoryCombo();

    /** Category picker that starts empty and shows a dash as its prototype. */
    private static JComboBox<String> newCategoryCombo() {
        WrappingComboBox<String> box = new WrappingComboBox<>(new String[0]);
        // No category trades paints the placeholder dash.
        box.setPrototypeDisplayValue(EM_DASH);
        return box;
    }

    /** Each category's rows, rebuilt whenever {@code applyStats} runs, so
     * switching the combo only reads this map. */
    private Map<String, List<TradeStats.GroupRow>> categoryTrades =
            Map.of();

    /** The basis note from the last {@code applyStats}, reused when the picked
     * category changes. */
    private String statusText = "Waiting for the current Stats.";

    /**
     * Each final field is assigned once here. Every tab panel is assembled from components created
     * earlier in the body and then registered in panelsByTab. timeExtra is added as is below the
     * Time bars, and sourceTrades as is at the bottom of the Error tab.
     */
    AnalyticsTabs(AnalyticsPanel2 controller,
                  int fontSize, Color foregroundColor, Color textColor, Color chartColor, StatHelpTooltips tips,
                  JPanel timeExtra, AnalyticsErrorView sourceTrades) {
        this.controller = controller;
        this.fontSize = fontSize;
        this.foregroundColor = foregroundColor;
        this.textColor = textColor;
        sqnList = new FactListPanel(
                "analyticsSetupSqn", fontSize, foregroundColor, chartColor);
        drawdownList = new FactListPanel(
                "analyticsDrawdownLengths", fontSize, foregroundColor, chartColor);
        streakBarsList = new FactListPanel(
                "analyticsStreakBars", fontSize, foregroundColor, chartColor);
        losingDaysList = new FactListPanel(
                "analyticsLosingDays", fontSize, foregroundColor, chartColor);

        // Each bar panel reports its unit changes to the controller for its own tab.
        setupPanel = createChartPanel("Setup", ChartType.SETUP, chartColor, tips);
        instrumentPanel = createChartPanel("Instrument", ChartType.INSTRUMENT, chartColor, tips);
        errorPanel = createChartPanel("Error", ChartType.ERRORS, chartColor, tips);
        emotionPanel = new AnalyticsBarsPanel(
                "Emotion", fontSize, foregroundColor, foregroundColor, chartColor,
                tips, mode -> controller.setUnitFor(ChartType.EMOTIONS, mode));
        // Error: the tag bars, a note, the daily tag plot, then the supplied view.
        errorPlot = new RunningTotalChart(
                "analyticsErrorDailyPlot", fontSize, foregroundColor, foregroundColor);
        styleComponent(errorPlot);
        styleComponent(errorNote);
        errorNote.setForeground(this.textColor);
        HtmlLabels.autoFit(errorNote, fontSize * 25);
        JPanel errors = newPanel();
        errors.add(errorPanel);
        errors.add(errorNote);
        errors.add(createNote(
                "Error tags per trading day (missed trades are not counted)"));
        errors.add(errorPlot);
        errors.add(sourceTrades);
        panelsByTab.put(ChartType.ERRORS, errors);
        panelsByTab.put(ChartType.EMOTIONS, emotionPanel);
        // Category: a picker over every tag and checklist category, above the
        // selected category's bar panel.
        categoryPanel = new AnalyticsBarsPanel(
                "Category", fontSize, foregroundColor, foregroundColor, chartColor,
                tips, mode -> controller.setUnitFor(ChartType.CATEGORY, mode));
        categoryCombo.setName("analyticsCategoryPick");
        styleComponent(categoryCombo);
        ComboBoxLook.apply(categoryCombo, Theme.forBackground(chartColor));
        categoryCombo.getAccessibleContext().setAccessibleName("Custom category");
        // A user pick only re-reads the cached categoryTrades, so switching categories makes no
        // controller call and recomputes nothing.
        categoryCombo.addActionListener(event -> {
            if (!suppressEvents) {
                refreshCategoryPanel();
            }
        });
        JPanel category = newPanel();
        category.add(categoryCombo);
        category.add(categoryPanel);
        panelsByTab.put(ChartType.CATEGORY, category);
        timePanel = createChartPanel("Time", ChartType.TIME, chartColor, tips);
        timePanel.setName("analyticsEntryBars");
        holdingPanel = createChartPanel("Holding", ChartType.HOLDING, chartColor, tips);
        holdingPanel.setName("analyticsHoldBuckets");
        panelsByTab.put(ChartType.SETUP, setupPanel);
        panelsByTab.put(ChartType.INSTRUMENT, instrumentPanel);
        // Time: the grouping combo, the bars, then the supplied extra panel.
        entryBinCombo.setName("analyticsEntryBins");
        styleComponent(entryBinCombo);
        ComboBoxLook.apply(entryBinCombo, Theme.forBackground(chartColor));
        // The combo's items are TimeGrouping values, so the selected item goes straight to the
        // controller as the new grouping.
        entryBinCombo.addActionListener(event -> {
            if (!suppressEvents) {
                controller.setDayMode((TradeBuckets.TimeGrouping) entryBinCombo.getSelectedItem());
            }
        });
        JPanel timeTab = newPanel();
        timeTab.add(entryBinCombo);
        timeTab.add(timePanel);
        timeTab.add(timeExtra);
        panelsByTab.put(ChartType.TIME, timeTab);
        holdingHistogram = new ScatterPanel(fontSize, foregroundColor, textColor);
        JPanel holding = newPanel();
        holding.add(holdingHistogram);
        holding.add(holdingPanel);
        panelsByTab.put(ChartType.HOLDING, holding);
        // Underwater: the unit combo, a note, the drawdown plot and the drawdown list.
        underwaterPlot = new RunningTotalChart(
                "analyticsUnderwaterPlot", fontSize, foregroundColor, textColor);
        drawdownUnitCombo.setName("analyticsDrawdownUnit");
        styleComponent(drawdownUnitCombo);
        ComboBoxLook.apply(drawdownUnitCombo, Theme.forBackground(chartColor));
        // Index 1 is "% of the high", and that choice is sent as true to setHideZeros. applyStats
        // reads isHideZeros back, both to restore this index and to choose the percent drawdown
        // series over the dollar one.
        drawdownUnitCombo.addActionListener(event -> {
            if (!suppressEvents) {
                controller.setHideZeros(drawdownUnitCombo.getSelectedIndex() == 1);
            }
        });
        JPanel underwater = newPanel();
        underwater.add(drawdownUnitCombo);
        styleComponent(drawdownNote);
        drawdownNote.setForeground(textColor);
        HtmlLabels.autoFit(drawdownNote, fontSize * 25);
        underwater.add(drawdownNote);
        underwater.add(underwaterPlot);
        underwater.add(drawdownList);
        panelsByTab.put(ChartType.UNDERWATER, underwater);
        // Streaks: a coverage note, then the streak list and the losing-days list.
        JPanel streaks = newPanel();
        styleComponent(streakNote);
        streakNote.setForeground(textColor);
        streakNote.setName("analyticsStreakCoverage");
        HtmlLabels.autoFit(streakNote, fontSize * 25);
        streaks.add(streakNote);
        streaks.add(createNote("Finished winning and losing streaks by length, with their total P&L."
                + " A current or cut-short streak is listed on its own."));
        streaks.add(streakBarsList);
        streaks.add(createNote("Losing days in a row, by ET close date"
                + " (days without trades are skipped)"));
        streaks.add(losingDaysList);
        panelsByTab.put(ChartType.STREAKS, streaks);
        // Ratios: the SQN-by-setup list, then one labelled to-date curve per ratio.
        ratiosPanel.add(createNote("SQN by setup, from trades with a locked plan or actual stop order"));
        ratiosPanel.add(sqnList);
        // These two arrays run parallel to ratioPlots: index 0 is Sharpe over trading days and
        // index 3 is SQN over trades with a stop. Each name also ends the plot's component name,
        // for example analyticsRatio:Sharpe.
        String[] curveNames = {"Sharpe", "Sortino", "Gain-to-Pain", "SQN"};
        String[] units = {"trading day", "trading day", "month",
                "trade with a locked plan or actual stop order"};
        for (int index = 0; index < ratioPlots.length; index++) {
            ratiosPanel.add(createNote(curveNames[index] + " to date: each point uses every "
                    + units[index] + " from the start of this chart period to that day."));
            ratioPlots[index] = new RunningTotalChart(
                    "analyticsRatio:" + curveNames[index], fontSize, foregroundColor, textColor);
            ratiosPanel.add(ratioPlots[index]);
        }
        panelsByTab.put(ChartType.RATIOS, ratiosPanel);

    }

    /**
     * Returns an unmodifiable copy, so callers cannot add or remove entries in this object's tab
     * map.
     */
    Map<ChartType, JComponent> getPanelsByTab() {
        return Map.copyOf(panelsByTab);
    }

    /**
     * Reads only the cached categoryTrades and statusText, so applyStats must update both before
     * calling this. A null pick, or a pick missing from the map, yields no rows. The setup
     * guidance appears only when there are no categories at all, not when the picked one is empty.
     */
    private void refreshCategoryPanel() {
        Object picked = categoryCombo.getSelectedItem();
        List<TradeStats.GroupRow> rows = picked == null
                ? List.<TradeStats.GroupRow>of()
                : categoryTrades.getOrDefault(picked, List.of());
        String note = categoryTrades.isEmpty()
                ? "No custom category or checklist values on these trades. Add categories or setup checklists"
                + " in Settings > Trade Log and pick or tick them in Review."
                : ReportFormat.joinWords(statusText,
                "Each trade counts once, under the value it holds for this category;"
                        + " trades without one are not shown.");
        categoryPanel.update(rows,
                controller.unitFor(ChartType.CATEGORY), note);
    }

    /** The tag categories first, then every checklist category not already present. */
    static Map<String, List<TradeStats.GroupRow>> mergeCategoryTrades(StatsReport report) {
        // Starting from a copy of the tag map means a name present in both maps keeps the tag
        // rows. For example, tags {A} and checklists {A, B} give A from tags, then B from
        // checklists.
        Map<String, List<TradeStats.GroupRow>> out =
                new java.util.LinkedHashMap<>(report.getErrorTagTrades());
        for (Map.Entry<String, List<TradeStats.GroupRow>> entry
                : report.getChecklistTrades().entrySet()) {
            out.putIfAbsent(entry.getKey(), entry.getValue());
        }
        return out;
    }

    /**
     * The plan summary, tag stats, holding periods, chart plots and size stats are each
     * null-checked separately. A missing part blanks only the components it feeds.
     */
    void applyStats(TradeSummaries.Summary summary) {
        // Writing the controller's current choices back into the combos must not
        // be read as a user choice.
        suppressEvents = true;
        try {
            entryBinCombo.setSelectedItem(controller.getDayMode());
            drawdownUnitCombo.setSelectedIndex(
                    controller.isHideZeros() ? 1 : 0);
        } finally {
            suppressEvents = false;
        }
        // The same report feeds the Setup, Instrument and Holding bars below.
        TradeStats.TradeReport report = summary == null ? null : summary.planSummary();
        // Reused as the opening sentence of most bar-panel notes, and stored as statusText for
        // later category switches.
        String basisDescription = summary == null
                ? "Waiting for the current Stats."
                : ReportFormat.pnlBasisLabel(summary.measureBasis())
                        + ". A missing value is left out, never counted as zero.";
        setupPanel.update(
                report == null
                        ? List.<TradeStats.GroupRow>of() : report.getBySetup(),
                controller.unitFor(ChartType.SETUP), basisDescription);
        instrumentPanel.update(
                report == null
                        ? List.<TradeStats.GroupRow>of() : report.getByInstrument(),
                controller.unitFor(ChartType.INSTRUMENT), basisDescription);
        // Error and Emotion bars come from the tag statistics.
        StatsReport tags = summary == null ? null : summary.tagStats();
        errorPanel.update(
                tags == null
                        ? List.<TradeStats.GroupRow>of() : tags.getPrimaryTrades(),
                controller.unitFor(ChartType.ERRORS),
                ReportFormat.joinWords(basisDescription,
                        "Each trade counts once per tag; a trade with several tags is in each of their rows."));
        emotionPanel.update(
                tags == null
                        ? List.<TradeStats.GroupRow>of() : tags.getSecondaryTrades(),
                controller.unitFor(ChartType.EMOTIONS),
                ReportFormat.joinWords(basisDescription,
                        "Each trade counts once per emotion; trades with no emotion tag are not shown."));
        // Rebuilt before the combo model below, so the new model's keys and the cached rows always
        // match.
        categoryTrades = tags == null ? Map.of()
                : mergeCategoryTrades(tags);
        // Stored before refreshCategoryPanel runs at the end of this block, which reads it.
        statusText = basisDescription;
        suppressEvents = true;
        try {
            // Captured before setModel, because the replacement model carries its own selection.
            Object picked = categoryCombo.getSelectedItem();
            javax.swing.DefaultComboBoxModel<String> replacement =
                    new javax.swing.DefaultComboBoxModel<>(
                            categoryTrades.keySet().toArray(new String[0]));
            // A DefaultComboBoxModel built from a non-empty array selects its first item. A
            // previous pick that no longer exists therefore falls back to the first category.
            // Selection events fired here are absorbed by suppressEvents, leaving the one explicit
            // refresh below.
            categoryCombo.setModel(replacement);
            // A null prototype lets the combo size itself from its entries; an empty model keeps
            // the dash so the box still has a width.
            categoryCombo.setPrototypeDisplayValue(replacement.getSize() == 0 ? EM_DASH : null);
            if (picked != null && categoryTrades.containsKey(picked)) {
                categoryCombo.setSelectedItem(picked);
            }
        } finally {
            suppressEvents = false;
        }
        // Runs once, after suppression is lifted, with the new map, statusText and selection all
        // in place.
        refreshCategoryPanel();
        errorPlot.setSeries(tags == null ? null : tags.getChart());
        errorNote.setText(tags == null
                ? "Waiting for the current Stats."
                : ReportFormat.joinWords(
                ReportFormat.noCloseDateNote(tags.getUnresolvedCount()),
                "The line breaks on days without trades.",
                "The error list below also counts missed trades."));
        TradeBuckets dayGroups = summary == null ? null : summary.holdingPeriods();
        // bucketTrades returns the precomputed list for the controller's grouping, the same
        // grouping just written into entryBinCombo.
        timePanel.update(
                dayGroups == null
                        ? List.<TradeStats.GroupRow>of()
                        : dayGroups.bucketTrades(controller.getDayMode()),
                controller.unitFor(ChartType.TIME),
                ReportFormat.joinWords(basisDescription,
                        "Trades are picked by close date and grouped by ET entry time;"
                                + " weeks and months combine every year.",
                        entryTimeNote(dayGroups == null ? 0 : dayGroups.getUnresolvedCount())));
        holdingPanel.update(
                report == null ? List.<TradeStats.GroupRow>of()
                        : DurationSection.sortBuckets(report.getByHoldDuration()),
                controller.unitFor(ChartType.HOLDING),
                ReportFormat.joinWords(basisDescription,
                        "Grouped by time held."));
        ChartPlots charts = summary == null ? null : summary.scores();
        holdingHistogram.setModel(charts == null ? null : charts.getAnnotations());
        // Relies on getSeries holding at least four series, in the same order as curveNames.
        for (int index = 0; index < ratioPlots.length; index++) {
            ratioPlots[index].setSeries(charts == null ? null : charts.getSeries().get(index));
        }
        // The drawdown line in percent or dollars, as the unit combo selects.
        underwaterPlot.setSeries(charts == null ? null
                : controller.isHideZeros() ? charts.getPercentChart() : charts.getDollarChart());
        StreakAnalysis sizes = summary == null ? null : summary.sizeStats();
        // span reads summary.measureBasis only when sizes is non-null, which implies summary is
        // non-null. With one unmeasured trade the last sentence ends in " has no dollar amount.";
        // with two or more it uses " have". A count of zero adds an empty string.
        String span = sizes == null ? "Waiting for the current Stats."
                : ReportFormat.joinWords(
                ReportFormat.pnlBasisLabel(summary.measureBasis())
                        + " \u00b7 " + ReportFormat.formatTrades(sizes.getResolvedCount())
                        + " in close order.",
                ReportFormat.noCloseDateNote(sizes.getUnresolvedCount()),
                sizes.getUnmeasuredCount() <= 0 ? ""
                        : ReportFormat.formatTrades(sizes.getUnmeasuredCount())
                                + (sizes.getUnmeasuredCount() == 1 ? " has" : " have")
                                + " no dollar amount.");
        // The restart sentence is added only when some trade lacks a dollar amount, matching the
        // same condition in span.
        drawdownNote.setText(sizes == null ? span
                : ReportFormat.joinWords(span,
                sizes.getUnmeasuredCount() > 0
                        ? "After a trade with no dollar amount the line starts again at $0."
                        : "",
                "The % view shows the drop as a share of the highest cumulative P&L so far, once that high is above $0."));
        streakNote.setText(sizes == null ? span : ReportFormat.joinWords(
                span, sizes.getUnmeasuredCount() > 0 ? "A trade with no dollar amount ends a streak." : ""));
        // The four fact lists below each take their rows from this one table, and each rescales
        // its bars to its own rows.
        ChartSummary table = charts == null ? null : charts.getTable();
        sqnList.updateRows(table == null ? List.<ChartSummary.SummaryLine>of()
                : table.getTradeLines());
        drawdownList.updateRows(table == null ? List.<ChartSummary.SummaryLine>of()
                : table.getDrawdownLines());
        streakBarsList.updateRows(table == null ? List.<ChartSummary.SummaryLine>of()
                : table.getStreakLines());
        losingDaysList.updateRows(table == null ? List.<ChartSummary.SummaryLine>of()
                : table.getLosingDayLines());
        if (summary == null) {
            ratiosPanel.getAccessibleContext().setAccessibleDescription(
                    "Waiting for the current Stats.");
        } else {
            // Read only in this branch, so riskStats is touched only when a summary exists.
            RatioFacts profile = summary.riskStats();
            ratiosPanel.getAccessibleContext().setAccessibleDescription(
                    ReportFormat.joinWords(
                            "Ratios to date over "
                                    + ReportFormat.pluralize(profile.completeDayCount(), "trading day", "trading days")
                                    + " and "
                                    + ReportFormat.pluralize(profile.completeMonthCount(), "month", "months")
                                    + ".",
                            ReportFormat.noDollarDayNote(profile.incompleteDayCount()),
                            ReportFormat.noDollarMonthNote(profile.incompleteMonthCount()),
                            ReportFormat.noCloseDateNote(profile.undatedRowCount()),
                            "SQN counts its sample size up to 100 trades."));
        }
    }

    /**
     * Zero or negative gives an empty string; 1 gives "has" and any larger count gives "have".
     */
    private static String entryTimeNote(int unresolved) {
        return unresolved <= 0 ? ""
                : ReportFormat.formatTrades(unresolved)
                + (unresolved == 1 ? " has" : " have") + " no entry time.";
    }

    /**
     * Captures tab, so each panel's unit callback updates the controller for its own ChartType.
     */
    private AnalyticsBarsPanel createChartPanel(
            String bucketLabel, ChartType tab, Color surfaceColor, StatHelpTooltips tips) {
        return new AnalyticsBarsPanel(bucketLabel, fontSize, foregroundColor, textColor,
                surfaceColor, tips, mode -> controller.setUnitFor(tab, mode));
    }

    /**
     * Wraps the text at fontSize * 25, which is 300 for a 12-point font, the same width used for
     * the other notes.
     */
    private JLabel createNote(String text) {
        JLabel label = new JLabel(text);
        styleComponent(label);
        label.setForeground(textColor);
        HtmlLabels.autoFit(label, fontSize * 25);
        return label;
    }

    /**
     * Changes only the font size, keeping the family and style. Left alignment keeps components
     * flush in the BoxLayout columns.
     */
    private void styleComponent(JComponent component) {
        component.setFont(component.getFont().deriveFont((float) fontSize));
        component.setAlignmentX(JComponent.LEFT_ALIGNMENT);
    }

    /**
     * Vertical stacking with no opaque fill, so the parent's background shows through each tab.
     */
    private static JPanel newPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setOpaque(false);
        panel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        return panel;
    }
}

/*
 * Builds the analytics chart area: a header with chart-type toggles, period zoom toggles, an
 * optional Expand button, a whiskers check row, previous/next buttons around a date scroll bar and
 * a status label, above a stack that holds one panel per chart type. Control actions only forward
 * to the shared AnalyticsPanel2 state. selectKind, updateControls and update then copy that state
 * back onto the controls and panels, so only the chosen type's panel is visible. update rebuilds
 * the R-distribution, error-free and time panels and passes the other data on to their views. The
 * expanded form nests the header and stack in two scroll panes, and their Scrollable sizing
 * decides whether the chart fills the window or the outer page scrolls.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;

import com.calnera.bookmap.pipper.journal2.PanelFactory;
import com.calnera.bookmap.pipper.ui.FontSafe;
import com.calnera.bookmap.pipper.ui.HtmlLabels;
import com.calnera.bookmap.pipper.ui.HtmlWrap;
import com.calnera.bookmap.pipper.ui.LabeledCheckRow;

/** Visual analytics charts with period zoom, date navigation and an expand control. */
final class AnalyticsChartPanel extends JPanel {
    final DailyChart dailyPanel;
    private final WinRateTrendChart winTrendPanel; private final ExecutionView executionPanel;
    /**
     * chartState is the single source of the chart type, period scope, date, compact flag and
     * report; the controls built here write to it and updateControls reads from it.
     */
    private final AnalyticsErrorView errorsPanel; private final AnalyticsPanel2 chartState; private final int scale; private final boolean expanded;
    private final Color accentColor; private final Color textColor; private final Color backgroundColor; private final Color borderColor; private final Theme palette;
    private final StatHelpTooltips accessibility;
    /**
     * createHeaderPanel is static, so running it from a field initializer, before the constructor
     * body, needs no instance state. The one header is later added either to this panel or to
     * ScrollableBody, never to both.
     */
    private final JPanel headerPanel = createHeaderPanel();
    private final ChartContainer chartStack = new ChartContainer(); private final AnalyticsTabs extraPanels; private final AnalyticsPanel sidePanels;
    /**
     * Linked maps keep enum insertion order, so the buttons, the span toggles and the stack
     * children appear in a fixed order.
     */
    private final Map<AnalyticsPanel2.ChartType, JToggleButton> buttonsByKind = new LinkedHashMap<>();
    /**
     * The order entries are put in here is the order of the chartStack children, because the
     * constructor adds them by iterating this map.
     */
    private final Map<AnalyticsPanel2.ChartType, JComponent> panelsByKind = new LinkedHashMap<>();
    private final Map<PeriodRange.Period, JToggleButton> spanButtons = new LinkedHashMap<>();
    private final JPanel rDistributionPanel = createBoxPanel();
    private final JPanel setupPanel = createBoxPanel();
    private final JPanel timePanel = createBoxPanel();
    private final JPanel errorFreePanel = new JPanel(new BorderLayout());
    private final JLabel statusLabel = new JLabel("Waiting for current Stats.");
    private final JScrollBar chartScrollBar = new JScrollBar(JScrollBar.HORIZONTAL); private final JButton previousButton = new JButton("<"); private final JButton nextButton = new JButton(">");
    /**
     * updating is true only while updateControls runs, so the scroll listener can ignore value
     * changes made by code. showDetails outlives each rebuild of the time panel, so the Details
     * toggle keeps its state.
     */
    private final JComponent whiskersPanel; private boolean updating; private boolean showDetails;

    /**
     * Fills the header in a fixed order (type choices, zoom row, whiskers, navigation, status),
     * registers every chart panel in the stack, and then places everything for either the compact
     * or the expanded form.
     */
    AnalyticsChartPanel(AnalyticsPanel2 state, boolean expanded, int scale, Color accentColor, Color textColor, Color backgroundColor, Color borderColor, StatHelpTooltips accessibility, DailyChart dailyPanel, WinRateTrendChart winTrendPanel, ExecutionView executionPanel, AnalyticsErrorView errorsPanel) {
        chartState = state; this.expanded = expanded; this.scale = scale; this.accentColor = accentColor; this.textColor = textColor; this.backgroundColor = backgroundColor; this.borderColor = borderColor;
        this.accessibility = accessibility; this.dailyPanel = dailyPanel; this.winTrendPanel = winTrendPanel; this.executionPanel = executionPanel; this.errorsPanel = errorsPanel; palette = Theme.forBackground(backgroundColor);
        setName(expanded ? "analyticsExpandedCharts" : "analyticsVisualCharts"); setBackground(backgroundColor); setOpaque(expanded); setAlignmentX(Component.LEFT_ALIGNMENT);
        setLayout(new BorderLayout(0, 6)); if (expanded) setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        headerPanel.setName("analyticsChartHeader");
        // A ButtonGroup keeps at most one type toggle selected. The click only asks the state to
        // change; the visible panel changes when selectKind runs.
        JPanel panel = createButtonRow(); panel.setName("analyticsChartChoices"); ButtonGroup group = new ButtonGroup();
        for (AnalyticsPanel2.ChartType kind : AnalyticsPanel2.ChartType.values()) {
            JToggleButton button = new JToggleButton(kind.label); styleComponent(button); button.setName("analyticsVisual" + kind.shortName + "Choice"); button.getAccessibleContext().setAccessibleName(kind.label);
            button.addActionListener(event -> state.setChartType(kind)); group.add(button); panel.add(button); buttonsByKind.put(kind, button);
        }
        headerPanel.add(panel);
        // Span toggles are grouped in the same way and keyed by Period, so updateControls can
        // select the one equal to chartState.getScope().
        JPanel zoomPanel = createButtonRow(); zoomPanel.setName("analyticsChartZoomControls"); ButtonGroup spanGroup = new ButtonGroup();
        for (PeriodRange.Period span : PeriodRange.Period.values()) {
            JToggleButton button = new JToggleButton(span.getLabel()); styleComponent(button); button.setName("analyticsChartSpan:" + span.name());
            button.setToolTipText(StatHelpTooltips.buildHelpHtml("Changes this chart's visible period within your Stats filters. Your filters still decide which trades count."));
            button.addActionListener(event -> state.setScope(span)); spanGroup.add(button); zoomPanel.add(button); spanButtons.put(span, button);
        }
        // Only the compact form gets an Expand button, because the expanded form is the view it
        // opens.
        if (!expanded) {
            JButton button = new JButton("Expand"); styleComponent(button); button.setName("analyticsChartExpand");
            button.setToolTipText(StatHelpTooltips.buildHelpHtml("Open this chart in the shared resizable chart window. It follows your current Stats filters."));
            button.addActionListener(event -> state.openExpanded()); zoomPanel.add(button);
        }
        headerPanel.add(zoomPanel);
        // The check row's width hint is scale * 25, which is the same width used to auto-fit the
        // labels. Each toggle calls state::setCompact, and updateControls syncs the box back from
        // isCompact.
        whiskersPanel = LabeledCheckRow.create("Best/worst day whiskers", false, StatHelpTooltips.buildHelpHtml("Shows the best and worst recorded daily P&L within each weekly or monthly bar."), scale * 25, state::setCompact, ThemeApplier.chartPalette(palette));
        for (Component component : whiskersPanel.getComponents()) if (component instanceof JComponent jComponent) styleComponent(jComponent); whiskersPanel.setName("analyticsChartWhiskers"); headerPanel.add(whiskersPanel);
        JPanel navPanel = new JPanel(new BorderLayout(4, 0)); navPanel.setOpaque(false); navPanel.setAlignmentX(Component.LEFT_ALIGNMENT); navPanel.setName("analyticsChartNavigation");
        styleComponent(previousButton); styleComponent(nextButton); previousButton.setName("analyticsChartPrevious"); nextButton.setName("analyticsChartNext");
        previousButton.getAccessibleContext().setAccessibleName("Previous chart period"); nextButton.getAccessibleContext().setAccessibleName("Next chart period");
        // Each step moves by the length of the current window in days, as given by spanDays. A
        // 7-day window therefore shifts the date by -7 or +7.
        previousButton.addActionListener(event -> state.shiftDate(-spanDays())); nextButton.addActionListener(event -> state.shiftDate(spanDays()));
        chartScrollBar.setName("analyticsChartScroll"); chartScrollBar.getAccessibleContext().setAccessibleName("Chart date position");
        // Skips events raised by updateControls, events during an ongoing drag, and cases with no
        // report or an invalid range. Otherwise the scroll value is read as a day offset from the
        // data start. With a value of 20, the date becomes dataStart plus 20 days.
        chartScrollBar.addAdjustmentListener(event -> { if (updating || event.getValueIsAdjusting() || state.getReport() == null || state.getReport().getScopeRange().isInvalid()) return; state.setDate(state.getReport().getScopeRange().getDataStart().plusDays(event.getValue())); });
        navPanel.add(previousButton, BorderLayout.WEST); navPanel.add(chartScrollBar, BorderLayout.CENTER); navPanel.add(nextButton, BorderLayout.EAST); headerPanel.add(navPanel);
        styleComponent(statusLabel); statusLabel.setForeground(textColor); statusLabel.setName("analyticsChartShownDates"); HtmlLabels.autoFit(statusLabel, scale * 25); headerPanel.add(statusLabel);
        rDistributionPanel.setName("analyticsRDistribution"); setupPanel.setName("analyticsSetupView"); timePanel.setName("analyticsTimePerformanceSection"); errorFreePanel.setOpaque(false);
        // Each built-in chart type maps to its panel. The R-distribution, setup, time and
        // error-free panels are containers that are created here, and update refills them.
        panelsByKind.put(AnalyticsPanel2.ChartType.DAILY, dailyPanel); panelsByKind.put(AnalyticsPanel2.ChartType.R_DISTRIBUTION, rDistributionPanel); panelsByKind.put(AnalyticsPanel2.ChartType.SETUP, setupPanel); panelsByKind.put(AnalyticsPanel2.ChartType.EXECUTION, executionPanel); panelsByKind.put(AnalyticsPanel2.ChartType.ERRORS, errorsPanel); panelsByKind.put(AnalyticsPanel2.ChartType.ERROR_FREE, errorFreePanel); panelsByKind.put(AnalyticsPanel2.ChartType.TIME, timePanel); panelsByKind.put(AnalyticsPanel2.ChartType.WIN_TREND, winTrendPanel);
        // Tab and side panels merge their own type-to-panel maps into the same registry, so
        // selectKind shows and hides them like the built-in ones. timePanel is also handed to
        // AnalyticsTabs.
        extraPanels = new AnalyticsTabs(state, scale, accentColor, textColor, backgroundColor, accessibility, timePanel, errorsPanel); panelsByKind.putAll(extraPanels.getPanelsByTab()); sidePanels = new AnalyticsPanel(scale, accentColor, textColor, backgroundColor, accessibility); panelsByKind.putAll(sidePanels.getPanelComponents());
        for (JComponent chartPanel : panelsByKind.values()) { chartPanel.setAlignmentX(Component.LEFT_ALIGNMENT); chartStack.add(chartPanel); }
        // Expanded: the chart stack sits in an inner scroll pane with a ChartViewport, and that
        // pane sits together with the header inside ScrollableBody in an outer page scroll pane.
        // Neither pane scrolls sideways. Compact: the header and stack are added directly.
        if (expanded) {
            JScrollPane pane = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER); pane.setViewport(new ChartViewport()); pane.setViewportView(chartStack); pane.setBorder(BorderFactory.createEmptyBorder());
            pane.getViewport().setBackground(backgroundColor); JScrollPane pane1 = new JScrollPane(new ScrollableBody(pane), ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            pane1.setName("analyticsExpandedPage"); pane1.setBorder(BorderFactory.createEmptyBorder()); pane1.getViewport().setBackground(backgroundColor); pane1.getVerticalScrollBar().setUnitIncrement(scale); add(pane1, BorderLayout.CENTER);
        } else { add(headerPanel, BorderLayout.NORTH); add(chartStack, BorderLayout.CENTER); }
        // The font and theme are applied once after the tree is built. selectKind and
        // updateControls then sync the new controls with the state as it is now.
        applyFont(headerPanel); ThemeApplier.applyTheme(this, palette); selectKind(state.getChartType()); updateControls();
    }

    /**
     * Hands the daily chart the expanded flag, chartState::shiftDate as its date-step callback,
     * and the current whiskers/compact flag.
     */
    void refresh() {
        dailyPanel.configure(expanded, chartState::shiftDate, chartState.isCompact());
    }

    void clear() {
        dailyPanel.clearSelection();
    }

    /**
     * Gives the window length in days, counting both ends, and never less than 1. A window from
     * day 0 to day 6 gives between = 6, so the result is 7. With no report or an invalid range it
     * falls back to 1.
     */
    private int spanDays() { ChartScope chartScope = chartState.getReport(); return chartScope == null || chartScope.getScopeRange().isInvalid() ? 1 : Math.max(1, (int) ChronoUnit.DAYS.between(chartScope.getScopeRange().getWindowStart(), chartScope.getScopeRange().getWindowEnd()) + 1); }
    /**
     * Shows only the panel of the given kind and selects only its toggle, by looping over every
     * chart-type key.
     */
    void selectKind(AnalyticsPanel2.ChartType kind) {
        for (AnalyticsPanel2.ChartType other : buttonsByKind.keySet()) { buttonsByKind.get(other).setSelected(other == kind); panelsByKind.get(other).setVisible(other == kind); }
        // timePanel is also shared with AnalyticsTabs, so its visibility is set here directly from
        // the TIME choice after the loop. Whiskers apply only to the daily chart.
        timePanel.setVisible(kind == AnalyticsPanel2.ChartType.TIME); whiskersPanel.setVisible(kind == AnalyticsPanel2.ChartType.DAILY); revalidate(); repaint();
    }
    void updateControls() {
        // The flag must be raised before any setValues call, because the scroll listener fires
        // synchronously. The finally block clears it even if a step throws.
        updating = true;
        try {
            for (PeriodRange.Period span : spanButtons.keySet()) spanButtons.get(span).setSelected(span == chartState.getScope());
            for (Component component : whiskersPanel.getComponents()) if (component instanceof JCheckBox checkBox) checkBox.setSelected(chartState.isCompact());
            // Navigation is hidden when there is no valid range or when the scope is ALL, since
            // then there is no window to move.
            ChartScope chartScope = chartState.getReport(); boolean showControls = chartScope != null && !chartScope.getScopeRange().isInvalid() && chartState.getScope() != PeriodRange.Period.ALL; chartScrollBar.setVisible(showControls); previousButton.setVisible(showControls); nextButton.setVisible(showControls);
            // The scroll range is the data span in days plus one, and the value is the window
            // end's offset, with an extent of 1. Data 30 days long with the window ending at day
            // 20 gives setValues(20, 1, 0, 31). Previous is enabled only if the window starts
            // after the data start, and Next only if it ends before the data end.
            if (chartScope != null && !chartScope.getScopeRange().isInvalid()) { PeriodRange.DateRange range = chartScope.getScopeRange(); statusLabel.setText("Showing " + ReportFormat.formatDateRange(range.getWindowStart(), range.getWindowEnd()) + " \u00b7 within your Stats filters"); int days = (int) ChronoUnit.DAYS.between(range.getDataStart(), range.getDataEnd()), offset = (int) ChronoUnit.DAYS.between(range.getDataStart(), range.getWindowEnd()); chartScrollBar.setValues(offset, 1, 0, Math.max(1, days + 1)); chartScrollBar.setBlockIncrement(spanDays()); previousButton.setEnabled(range.getWindowStart().isAfter(range.getDataStart())); nextButton.setEnabled(range.getWindowEnd().isBefore(range.getDataEnd())); }
            else statusLabel.setText("Chart period follows the current Stats selection.");
        } finally { updating = false; }
    }
    /**
     * Reads all four arguments as possibly null: a null detail yields empty R buckets and zero
     * counts, and a null scope skips the range-based refreshes.
     */
    void update(TradeSummaries.Summary summary, TradeSummaries.Summary detail, TradeSummaryAggregator.SummaryReport report, ChartScope scope) {
        // With a scope, the daily chart follows the scope's period; without one, it shows the
        // summary as a selection. plan is the detail's plan summary and feeds the time grids
        // below. The R panel is cleared before it is rebuilt, so repeated updates do not stack
        // charts.
        if (scope != null) dailyPanel.setPeriod(scope); else dailyPanel.setSelection(summary); winTrendPanel.setTradesRange(summary, scope == null ? null : scope.getScopeRange(), expanded); TradeStats.TradeReport plan = detail == null ? null : detail.planSummary(); rDistributionPanel.removeAll();
        // Bucket counts come from the detail's measured plan trades and its total. On dark
        // palettes the down, neutral and up colors are fixed values; otherwise they are derived
        // from the theme, with the neutral accent forced to contrast with the background.
        RMultipleDistributionPanel distribution = new RMultipleDistributionPanel(detail == null ? List.of() : detail.buckets(), detail == null ? 0 : detail.context().planStats().measuredCount(), detail == null ? 0 : detail.context().total(), scale, accentColor, textColor, palette.dark ? new Color(224, 96, 90) : ThemeApplier.downColor(palette, backgroundColor), palette.dark ? new Color(45, 190, 200) : Theme.ensureContrast(palette.accentColor(Theme.Accent.CYAN), backgroundColor), palette.dark ? new Color(70, 190, 110) : ThemeApplier.upColor(palette, backgroundColor), borderColor);
        // The shape label with kurtosis and skew is added only when detail is present. The
        // explanatory caption is always added.
        distribution.setAlignmentX(Component.LEFT_ALIGNMENT); rDistributionPanel.add(distribution); accessibility.attachRecursive(distribution, "R-multiple distribution"); rDistributionPanel.add(createLabel("Trades grouped by R result (the result divided by the risk at the recorded stop), before fees.")); if (detail != null) { JLabel label = createLabel(StatsText.kurtosisAndSkewText(detail.calendarBreakdown())); label.setName("analyticsRShape"); rDistributionPanel.add(label); accessibility.attach(label, "Kurtosis"); }
        // The error-free view is replaced on each call and is given the range only when scope is
        // set. After the rebuild, the font and theme are applied to the whole stack. selectKind
        // runs last so that only the chosen panel stays visible.
        extraPanels.applyStats(detail); sidePanels.applyAnalytics(scope); updateDetails(report, summary == null ? null : summary.measureBasis()); errorFreePanel.removeAll(); ErrorFreeView errorFreeView = new ErrorFreeView(summary, scale, accentColor, textColor, borderColor, accessibility); if (scope != null) errorFreeView.refreshChart(scope.getScopeRange(), expanded); errorFreePanel.add(errorFreeView, BorderLayout.CENTER); updateTimePerformance(plan); applyFont(chartStack); ThemeApplier.applyTheme(chartStack, palette); selectKind(chartState.getChartType()); revalidate(); repaint();
    }
    /**
     * Passes the report and fee basis to the execution and error views. Because those views refill
     * their own content, the font and theme are applied to them again afterwards.
     */
    void updateDetails(TradeSummaryAggregator.SummaryReport report, TradeStatistics2.FeeBasis basis) {
        executionPanel.refreshContent(report, basis); errorsPanel.refreshContent(report == null ? null : report.getDetails(), basis); applyFont(executionPanel); applyFont(errorsPanel); ThemeApplier.applyTheme(executionPanel, palette); ThemeApplier.applyTheme(errorsPanel, palette);
    }
    private void updateTimePerformance(TradeStats.TradeReport report) {
        // A null report or a zero total count shows a single placeholder line and leaves no grids
        // or Details toggle.
        timePanel.removeAll(); timePanel.getAccessibleContext().setAccessibleName("P&L by entry weekday and hour"); if (report == null || report.getTotalCount() == 0) { timePanel.add(createLabel("No trades match your Stats filters.")); return; }
        // Trades without a resolved entry time are counted as total minus resolved. For example,
        // 10 total and 8 resolved gives 2, which adds a sentence with "have"; 1 would use "has",
        // and 0 adds an empty part.
        int untimed = report.getTotalCount() - report.getResolvedCount(); String basisText = ReportFormat.joinWords("Grouped by ET entry time, by weekday and by hour.", untimed <= 0 ? "" : ReportFormat.formatTrades(untimed) + (untimed == 1 ? " has" : " have") + " no entry time."); JLabel label = createLabel(basisText); label.setName("analyticsTimeBasis"); timePanel.add(label);
        // The toggle starts from the stored showDetails, so a rebuild keeps the user's choice.
        JToggleButton button = new JToggleButton("Details", showDetails); styleComponent(button); button.setName("analyticsTimeDetails"); button.getAccessibleContext().setAccessibleName("Entry day and hour Details"); timePanel.add(button);
        // The layout recalculates its column count on every layout pass: two columns only when
        // scale is below 24 and the width is at least scale * 62. With scale 14, that means 868
        // pixels or more. The weekday grid has 7 buckets and the hour grid 24.
        JPanel panel = new JPanel(new ColumnLayout(8, 8)) { @Override public void doLayout() { ((ColumnLayout) getLayout()).setColumns(scale < 24 && getWidth() >= scale * 62 ? 2 : 1); super.doLayout(); } }; panel.setOpaque(false); panel.setAlignmentX(Component.LEFT_ALIGNMENT); panel.setName("analyticsTimePerformanceGrid"); PerformancePanel weekdayPanel = new PerformancePanel("Entry weekday", report.getByWeekday(), 7, report.getTotalCount(), "Selected", scale, accentColor, textColor, backgroundColor, borderColor, accessibility, true, showDetails); PerformancePanel hourPanel = new PerformancePanel("Entry hour", report.getByEntryHour(), 24, report.getTotalCount(), "Selected", scale, accentColor, textColor, backgroundColor, borderColor, accessibility, true, showDetails); panel.add(weekdayPanel); panel.add(hourPanel); timePanel.add(panel);
        // Toggling saves the flag, redraws both grids in place instead of rebuilding the panel,
        // and updates the disclosure text of the button.
        button.addActionListener(event -> { showDetails = button.isSelected(); weekdayPanel.refresh(showDetails); hourPanel.refresh(showDetails); button.setText(FontSafe.disclosureLabel(button, showDetails, "Details")); revalidate(); }); timePanel.getAccessibleContext().setAccessibleDescription(basisText + " Weekday and hour rows keep calendar order.");
    }
    /**
     * Uses the shorter PerformancePanel constructor, without the two boolean arguments that the
     * time grids pass.
     */
    private PerformancePanel createGrid(String title, List<TradeStats.GroupRow> rows, int bucketCount, TradeStats.TradeReport report) { return new PerformancePanel(title, rows, bucketCount, report.getTotalCount(), "Selected", scale, accentColor, textColor, backgroundColor, borderColor, accessibility); }
    private JLabel createLabel(String text) { JLabel label = new JLabel(text); styleComponent(label); label.setForeground(textColor); HtmlLabels.autoFit(label, scale * 25); return label; }
    private void applyFont(Component component) { applyFontRecursive(component, false); }
    /**
     * Buttons and combo boxes, and everything nested inside them, keep their font style and change
     * only size. Every other component with a font becomes bold at the scale size. A label
     * directly in a panel turns bold; a label inside a button keeps its style.
     */
    private void applyFontRecursive(Component component, boolean keepStyle) { boolean sizeOnly = keepStyle || component instanceof AbstractButton || component instanceof JComboBox; if (component.getFont() != null) component.setFont(sizeOnly ? component.getFont().deriveFont((float) scale) : component.getFont().deriveFont(Font.BOLD, scale)); if (component instanceof Container container) for (Component component1 : container.getComponents()) applyFontRecursive(component1, sizeOnly); }
    /**
     * Unlike applyFont, this sets only the size and keeps the style, and it also aligns the
     * component to the left for BoxLayout parents.
     */
    private void styleComponent(JComponent component) { component.setFont(component.getFont().deriveFont((float) scale)); component.setAlignmentX(Component.LEFT_ALIGNMENT); }
    private JPanel createButtonRow() { JPanel panel = PanelFactory.createWrapPanel(backgroundColor, 6, 2); panel.setOpaque(false); panel.setAlignmentX(Component.LEFT_ALIGNMENT); return panel; }
    private static JPanel createBoxPanel() { JPanel panel = new JPanel(); panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS)); panel.setOpaque(false); panel.setAlignmentX(Component.LEFT_ALIGNMENT); return panel; }
    private static JPanel createHeaderPanel() { JPanel panel = new PanelFactory.ScrollablePanel(); panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS)); panel.setOpaque(false); return panel; }
    /**
     * Before the normal layout, each chart-type label is re-wrapped as HTML to fit its row. The
     * width is the row width (or this panel's width until the row is laid out), minus the row's
     * insets, twice a FlowLayout gap, and the button insets, with 40 as the lower bound. A
     * 300-wide row with no insets, hgap 6 and button insets of 4 on each side gives 280. Text is
     * replaced only when the wrap differs.
     */
    @Override public void doLayout() { if (getWidth() > 0) for (Map.Entry<AnalyticsPanel2.ChartType, JToggleButton> entry : buttonsByKind.entrySet()) { JToggleButton value = entry.getValue(); Container parent = value.getParent(); Insets parentInsets = parent.getInsets(), valueInsets = value.getInsets(); int gap = parent.getLayout() instanceof FlowLayout flow ? 2 * flow.getHgap() : 0, available = parent.getWidth() > 0 ? parent.getWidth() : getWidth(); String wrapped = HtmlWrap.wrapHtml(entry.getKey().label, value.getFontMetrics(value.getFont()), Math.max(40, available - parentInsets.left - parentInsets.right - gap - valueInsets.left - valueInsets.right)); if (!wrapped.equals(value.getText())) value.setText(wrapped); } super.doLayout(); }
    /**
     * The expanded form asks for at least scale * 34 by scale * 28, for example 476 by 392 at
     * scale 14. The compact form keeps the computed size.
     */
    @Override public Dimension getPreferredSize() { Dimension preferredSize = super.getPreferredSize(); return expanded ? new Dimension(Math.max(scale * 34, preferredSize.width), Math.max(scale * 28, preferredSize.height)) : preferredSize; }
    /**
     * Vertical stack of every chart panel, of which selectKind leaves only one visible. In the
     * expanded view its Scrollable sizing lets it fill or scroll inside the inner pane.
     */
    private final class ChartContainer extends JPanel implements Scrollable {
        ChartContainer() { setOpaque(false); setLayout(new BoxLayout(this, BoxLayout.Y_AXIS)); }
        // In the expanded view each visible chart fills the whole container.
        @Override public void doLayout() { if (!expanded) { super.doLayout(); return; } Insets insets = getInsets(); for (JComponent chartPanel : panelsByKind.values()) if (chartPanel.isVisible()) { chartPanel.setBounds(insets.left, insets.top, Math.max(1, getWidth() - insets.left - insets.right), Math.max(1, getHeight() - insets.top - insets.bottom)); chartPanel.doLayout(); } }
        /**
         * The container always matches the viewport width. It stretches to the viewport height
         * only when the parent is taller than its preferred height; otherwise the pane scrolls. A
         * block scroll moves one visible height less one unit, so one unit of overlap stays on
         * screen.
         */
        @Override public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); } @Override public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) { return scale; } @Override public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) { return Math.max(scale, visibleRect.height - scale); } @Override public boolean getScrollableTracksViewportWidth() { return true; } @Override public boolean getScrollableTracksViewportHeight() { return getParent() != null && getParent().getHeight() > getPreferredSize().height; }
    }
    /** Passes scroll requests on to the enclosing component so the outer page scrolls as well. */
    private static final class ChartViewport extends JViewport { @Override public void scrollRectToVisible(Rectangle rectangle) { Point before = getViewPosition(); super.scrollRectToVisible(rectangle); Point after = getViewPosition(); Container parent = getParent(); if (!(parent instanceof JComponent component)) return; Rectangle adjusted = new Rectangle(rectangle.x + before.x - after.x + getX(), rectangle.y + before.y - after.y + getY(), rectangle.width, rectangle.height); component.scrollRectToVisible(adjusted); } }

    /**
     * Stacks the shared header above the inner chart pane inside the outer page scroll pane.
     */
    private final class ScrollableBody extends JPanel implements Scrollable {
        ScrollableBody(JScrollPane pane) { super(new BorderLayout(0, 6)); setOpaque(false); setName("analyticsExpandedPageBody"); add(headerPanel, BorderLayout.NORTH); add(pane, BorderLayout.CENTER); }
        /**
         * The chart area is kept at least scale * 10 high, below the header's preferred height
         * plus the BorderLayout gap.
         */
        private int minHeight() { return scale * 10; } private int preferredContentHeight() { return headerPanel.getPreferredSize().height + ((BorderLayout) getLayout()).getVgap(); }
        /**
         * The preferred height never drops below the header plus the gap plus the minimum chart
         * height. At scale 12 with a 200-high header, that is 200 + 6 + 120 = 326.
         */
        @Override public Dimension getPreferredSize() { Dimension preferredSize = super.getPreferredSize(); return new Dimension(preferredSize.width, Math.max(preferredSize.height, preferredContentHeight() + minHeight())); }
        /**
         * The body fills the outer viewport's height only while that viewport can fit the header,
         * the gap and the minimum chart height. When it is shorter, the whole page scrolls instead
         * of squeezing the chart.
         */
        @Override public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); } @Override public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) { return scale; } @Override public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) { return Math.max(scale, visibleRect.height - scale); } @Override public boolean getScrollableTracksViewportWidth() { return true; } @Override public boolean getScrollableTracksViewportHeight() { return getParent() instanceof JViewport viewport && viewport.getHeight() >= preferredContentHeight() + minHeight(); }
    }
}

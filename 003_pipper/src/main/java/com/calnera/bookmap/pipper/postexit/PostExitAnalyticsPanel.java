/*
 * A collapsible Swing panel that shows post-exit price path analytics. A toggle button at the top
 * shows or hides a vertical stack: an optional filter panel, a coverage label, a diverging bar
 * chart, a per-horizon table, a per-exit-reason cohort table with a horizon picker, and a
 * stopped-exit facts label. showSnapshot pushes one report into the labels, both table models and
 * the chart. Filter edits made by the user are forwarded to the listener as ReportBuilder.Filter
 * values. Programmatic refreshes of the filter panel set updatingFromData so they do not echo back
 * to the listener. The button caption is re-wrapped on resize, font change and layout, and
 * unchanged inputs are skipped through a small cache.
 */
package com.calnera.bookmap.pipper.postexit;

import com.calnera.bookmap.pipper.analytics.chart.AnalyticsFilterPanel;
import com.calnera.bookmap.pipper.analytics.chart.Summarizer;
import com.calnera.bookmap.pipper.analytics.chart.InstrumentCatalog;
import com.calnera.bookmap.pipper.analytics.chart.StatHelpTooltips;
import com.calnera.bookmap.pipper.analytics.chart.StatsFilter;
import com.calnera.bookmap.pipper.analytics.chart.Theme;
import com.calnera.bookmap.pipper.analytics.chart.ThemeApplier;
import com.calnera.bookmap.pipper.analytics.chart.TradeStatistics2;
import com.calnera.bookmap.pipper.ui.FontSafe;
import com.calnera.bookmap.pipper.ui.HtmlWrap;
import com.calnera.bookmap.pipper.ui.PlaceholderComboBox;
import com.calnera.bookmap.pipper.ui.HoverTips.HoverTable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.text.JTextComponent;

public final class PostExitAnalyticsPanel extends JPanel {
    /**
     * Callbacks to the owner: expand or collapse made by the user, and filter changes made by the
     * user.
     */
    public interface PostExitListener {
        void onExpandedChanged(boolean expanded);

        void onExitFilterChanged(ReportBuilder.Filter filter);
    }

    /**
     * A private copy of the horizon minutes, shared by the combo labels, the cohort model default
     * and selectedHorizon, so all three use the same order.
     */
    private static final int[] horizons = PostExitHorizons.copyHorizonMinutes();

    private final JToggleButton disclosureButton;

    private final JPanel contentPanel;

    private final JLabel coverageLabel = new JLabel("No captured post-exit paths yet.");
    private final JLabel stoppedFactsLabel = new JLabel("Actual stop-exit observations unavailable.");
    /**
     * The combo index lines up with horizons, so index i selects horizons[i].
     */
    private final JComboBox<String> horizonFilter = createHorizonCombo(horizonLabels());

    private final AnalyticsFilterPanel filterPanel;

    private final HorizonTableModel horizonModel = new HorizonTableModel();

    private final CohortTableModel cohortModel = new CohortTableModel();

    private final DivergingBarChart divergingChart = new DivergingBarChart();

    private final PostExitListener listener;

    // Suppresses filter-change notifications while the filter panel is refreshed programmatically.
    private boolean updatingFromData;

    /**
     * Cache for refreshDisclosureText; -1 differs from any real width, so the first call always
     * wraps.
     */
    private int lastWidth = -1;
    private Font lastFont;
    private String lastText;

    /**
     * Each shorter constructor fills defaults: null colours (keep the look-and-feel colours),
     * filter shown, null palette and a StatHelpTooltips built with true.
     */
    public PostExitAnalyticsPanel(int fontSize, boolean initiallyExpanded, PostExitListener listener) {
        this(fontSize, initiallyExpanded, listener, null, null);
    }

    public PostExitAnalyticsPanel(int fontSize, boolean initiallyExpanded,
                                  PostExitListener listener, Color background, Color foreground) {
        this(fontSize, initiallyExpanded, listener, background, foreground, true);
    }

    public PostExitAnalyticsPanel(int fontSize, boolean initiallyExpanded, PostExitListener listener,
                                  Color background, Color foreground, boolean showFilter) {
        this(fontSize, initiallyExpanded, listener, background, foreground, showFilter, null);
    }

    public PostExitAnalyticsPanel(int fontSize, boolean initiallyExpanded, PostExitListener listener,
                                  Color background, Color foreground, boolean showFilter,
                                  AnalyticsFilterPanel.ColorPalette palette) {
        this(fontSize, initiallyExpanded, listener, background, foreground, showFilter, palette,
                new StatHelpTooltips(true));
    }

    public PostExitAnalyticsPanel(int fontSize, boolean initiallyExpanded, PostExitListener listener,
                                  Color background, Color foreground, boolean showFilter,
                                  AnalyticsFilterPanel.ColorPalette palette, StatHelpTooltips tips) {
        super(new BorderLayout(0, 4));
        this.listener = listener;
        setName("postExitAnalyticsPanel");
        setBorder(BorderFactory.createLineBorder(new Color(70, 82, 96)));

        disclosureButton = new JToggleButton();
        disclosureButton.setName("postExitAnalyticsDisclosure");
        disclosureButton.getAccessibleContext().setAccessibleName("Expand post-exit price path analytics");
        disclosureButton.setHorizontalAlignment(SwingConstants.LEFT);
        // The caption never goes below 13 points, matching the minimum applied to the whole tree
        // further down.
        disclosureButton.setFont(disclosureButton.getFont().deriveFont(Font.BOLD, Math.max(13, fontSize)));
        disclosureButton.setFocusPainted(true);
        // The user's click has already toggled the selection; setExpanded re-applies it and
        // notifies the listener.
        disclosureButton.addActionListener(e -> setExpanded(disclosureButton.isSelected(), true));
        add(disclosureButton, BorderLayout.NORTH);
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent event) {
                refreshDisclosureText();
            }
        });
        // A font change alters the wrapped caption's line breaks, so the text is wrapped again.
        disclosureButton.addPropertyChangeListener("font", e -> refreshDisclosureText());

        contentPanel = new JPanel();
        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
        Color resolvedBackground = background != null ? background : getBackground();
        Color resolvedForeground = foreground != null ? foreground : getForeground();

        // The filter panel is built even when it is not shown, because getSelection, currentFilter
        // and the update methods still read from it.
        filterPanel = new AnalyticsFilterPanel(fontSize, resolvedBackground,
                resolvedForeground, palette, filter ->
                        { if (!updatingFromData && this.listener != null) this.listener.onExitFilterChanged(new ReportBuilder.Filter(filter)); });
        if (showFilter) contentPanel.add(filterPanel);

        coverageLabel.setName("postExitCoverage");
        coverageLabel.getAccessibleContext().setAccessibleName("Post-exit capture coverage");
        contentPanel.add(coverageLabel);

        divergingChart.setName("postExitDivergingChart");
        divergingChart.getAccessibleContext()
                .setAccessibleName("Median favorable and adverse last-trade-print movement after exit");
        contentPanel.add(divergingChart);

        JTable horizonTable = new HoverTable(horizonModel);
        horizonTable.setName("postExitHorizonTable");
        horizonTable.getAccessibleContext().setAccessibleName("Post-exit horizon data table");
        // The table is not inside a scroll pane, so it keeps its natural height and the holder
        // places its header by hand.
        horizonTable.setFillsViewportHeight(false);
        contentPanel.add(wrapTable(horizonTable, fontSize));

        JPanel cohortFilters = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 2));
        JLabel cohortTitle = new JLabel("Actual exit cohorts");
        cohortTitle.setName("postExitCohortTitle");
        tips.attach(cohortTitle, "Post-exit");
        cohortFilters.add(cohortTitle);
        addFilterRow(cohortFilters, "Horizon", horizonFilter);
        contentPanel.add(cohortFilters);
        JTable cohortTable = new HoverTable(cohortModel);
        cohortTable.setName("postExitCohortTable");
        cohortTable.getAccessibleContext().setAccessibleName("Actual exit reason post-exit observations");
        contentPanel.add(wrapTable(cohortTable, fontSize));

        stoppedFactsLabel.setName("postExitStoppedFacts");
        stoppedFactsLabel.getAccessibleContext().setAccessibleName("Actual stopped-exit observational threshold facts");
        contentPanel.add(stoppedFactsLabel);
        add(contentPanel, BorderLayout.CENTER);

        // This runs after every child is added because it walks the component tree recursively;
        // components added later keep their own size.
        setFontSizes(this, Math.max(13, fontSize));
        // Colours are forced only when both are given; the theme is then applied over them based
        // on the background alone.
        if (background != null && foreground != null) setColors(this, background, foreground);
        if (background != null) ThemeApplier.applyTheme(this, Theme.forBackground(background));
        // Picking a horizon rebuilds the cohort columns, since one header names the horizon.
        horizonFilter.addActionListener(e -> cohortModel.setHorizon(selectedHorizon()));
        // The initial state is applied without notifying the listener.
        setExpanded(initiallyExpanded, false);
    }

    /**
     * Puts the header above the table in a BorderLayout holder, because without a scroll pane a
     * JTable does not show its header itself.
     */
    private static JPanel wrapTable(JTable table, int fontSize) {
        JPanel holder = new JPanel(new BorderLayout());
        holder.setName(table.getName() + "Holder");
        holder.add(table.getTableHeader(), BorderLayout.NORTH);
        holder.add(table, BorderLayout.CENTER);
        table.addPropertyChangeListener("font", e -> fitRowHeight(table));
        fitRowHeight(table);
        return holder;
    }

    /**
     * Row height is the font's line height plus 6 pixels of padding, e.g. a 16-pixel line gives
     * 22-pixel rows. It is set only when it differs, to avoid needless relayouts.
     */
    private static void fitRowHeight(JTable table) {
        if (table.getFont() == null) return;
        int height = table.getFontMetrics(table.getFont()).getHeight() + 6;
        if (table.getRowHeight() != height) table.setRowHeight(height);
    }

    public boolean isExpanded() { return disclosureButton.isSelected(); }

    /**
     * Returns the filter panel, not the diverging chart.
     */
    public JComponent getChartComponent() { return filterPanel; }

    public StatsFilter getSelection() { return filterPanel.buildFilter(); }

    public void configureChart(String prefix, Consumer<String> stateListener, Consumer<JTextComponent> textListener) {
        filterPanel.loadSession(prefix, stateListener, textListener);
    }

    public ReportBuilder.Filter currentFilter() { return new ReportBuilder.Filter(filterPanel.buildFilter()); }

    /**
     * Feeds trades and exits into the filter panel with listener notification suppressed, so a
     * data refresh is not reported as a user filter change.
     */
    public void updateSummaries(Collection<?> trades, Collection<String> exits) {
        updatingFromData = true;
        filterPanel.setInstrumentSelection(trades, exits);
        updatingFromData = false;
    }

    public void updateExitCohorts(InstrumentCatalog opens, Collection<String> exits) {
        updatingFromData = true;
        filterPanel.applyCatalog(opens, exits);
        updatingFromData = false;
    }

    /**
     * Shows the result's row count as the unknown-session count, then shows its figures and mode
     * through showChartStats.
     */
    public void showTradeEvent(Summarizer.Result result, String info) {
        filterPanel.setUnknownSessionCount(result.getRowCount());
        showChartStats(result.getFigures(), result.getMode(), info);
    }

    public void showChartStats(TradeStatistics2.TradeSummary summary, TradeStatistics2.FeeBasis mode, String info) {
        filterPanel.updateSummary(summary, mode, info);
    }

    /**
     * Fills every view from one report; a null report leaves the current display unchanged.
     */
    public void showSnapshot(ReportBuilder.Report report) {
        if (report == null) return;
        StringBuilder overview = new StringBuilder("<html>");
        for (ReportBuilder.Stats stats : report.getStats()) {
            // The builder starts as "<html>" (6 characters), so the separator is added only from
            // the second horizon on.
            if (overview.length() > 6) overview.append(" &nbsp;·&nbsp; ");
            // Each entry reads like "5m: …", and any reasons follow in brackets as "count name",
            // e.g. "(3 target, 1 stop)".
            overview.append(stats.getCount()).append("m: ").append(stats.describe());
            if (!stats.getReasons().isEmpty()) {
                overview.append(" (");
                boolean first = true;
                for (Map.Entry<String, Integer> reason : stats.getReasons().entrySet()) {
                    if (!first) overview.append(", ");
                    first = false;
                    overview.append(reason.getValue()).append(' ').append(reason.getKey());
                }
                overview.append(')');
            }
            overview.append("<br>");
        }
        overview.append("</html>");
        coverageLabel.setText(overview.toString());
        // The screen-reader text has each tag replaced by a space and &nbsp; turned into plain
        // spaces.
        coverageLabel.getAccessibleContext().setAccessibleDescription(overview.toString()
                .replaceAll("<[^>]+>", " ").replace("&nbsp;", " "));
        // The tables and the chart keep a reference to the same report and re-read it when they
        // repaint.
        horizonModel.setSnapshot(report);
        cohortModel.setSnapshot(report);
        divergingChart.setSnapshot(report);
        StringBuilder stops = new StringBuilder("Actual stopped exits · observational only: ");
        for (ReportBuilder.LevelCounts level : report.getLevels()) {
            // The prefix ends in a space, so no separator goes before the first level; later
            // levels are joined with " · ".
            if (stops.charAt(stops.length() - 1) != ' ') stops.append(" · ");
            // Each level shows two counts over the same qualified total: the withSize count for
            // entry revisits and the withTime count for the favorable-extreme reach.
            stops.append(level.getLevel()).append("m entry revisit ").append(level.getWithSize()).append('/').append(level.getQualified())
                    .append(", pre-exit favorable-extreme price reach ").append(level.getWithTime()).append('/').append(level.getQualified());
        }
        stoppedFactsLabel.setText(stops.toString());
    }

    /**
     * Syncs the button, caption and content visibility. revalidate is needed so the parent gives
     * the panel a new height when the content appears or disappears.
     */
    private void setExpanded(boolean expanded, boolean notify) {
        disclosureButton.setSelected(expanded);
        refreshDisclosureText();
        contentPanel.setVisible(expanded);
        revalidate();
        repaint();
        if (notify && listener != null) listener.onExpandedChanged(expanded);
    }

    /**
     * Re-wraps the caption before laying out, so the button's height follows the current width.
     */
    @Override public void doLayout() {
        refreshDisclosureText();
        super.doLayout();
    }

    // Re-wraps the disclosure caption only when width, font or caption changed.
    private void refreshDisclosureText() {
        String caption = FontSafe.disclosureLabel(disclosureButton, disclosureButton.isSelected(),
                "Post-exit price path");
        Insets panelInsets = getInsets();
        Insets buttonInsets = disclosureButton.getInsets();
        int width = getWidth() - panelInsets.left - panelInsets.right;
        if (width == lastWidth && Objects.equals(disclosureButton.getFont(), lastFont) && caption.equals(lastText)) return;
        String wrapped = width <= 0 ? caption : HtmlWrap.wrapHtml(caption,
                disclosureButton.getFontMetrics(disclosureButton.getFont()),
                width - buttonInsets.left - buttonInsets.right - 4);
        if (!wrapped.equals(disclosureButton.getText())) disclosureButton.setText(wrapped);
        lastWidth = width;
        lastFont = disclosureButton.getFont();
        lastText = caption;
    }
    /**
     * Clamps the combo index to the horizon range; with no selection the index is -1, which
     * becomes 0, so 5 min is used with the standard horizons.
     */
    private int selectedHorizon() {
        int visualIndex = Math.max(0, Math.min(horizons.length - 1, horizonFilter.getSelectedIndex()));
        return horizons[visualIndex];
    }
    /**
     * Builds one label per horizon, e.g. "5 min", "10 min".
     */
    private static String[] horizonLabels() {
        String[] labels = new String[horizons.length];
        for (int i = 0; i < labels.length; i++) labels[i] = horizons[i] + " min";
        return labels;
    }

    private static JComboBox<String> createHorizonCombo(String... items) {
        return new PlaceholderComboBox<>(items);
    }

    private static void addFilterRow(JPanel parent, String label, JComboBox<?> field) {
        JLabel labelComp = new JLabel(label + ":");
        labelComp.setLabelFor(field);
        field.getAccessibleContext().setAccessibleName(label + " filter");
        parent.add(labelComp);
        parent.add(field);
    }

    /**
     * Recursively sets one point size on every component that has a font, keeping each font's
     * family and style.
     */
    private static void setFontSizes(Component comp, int size) {
        Font font = comp.getFont();
        if (font != null) comp.setFont(font.deriveFont((float) size));
        if (comp instanceof Container) for (Component child : ((Container) comp).getComponents()) setFontSizes(child, size);
    }

    /**
     * Backgrounds go only to panels and tables; foregrounds go to labels, tables and the chart.
     * Other components keep their own colours.
     */
    private static void setColors(Component comp, Color bg, Color fg) {
        if (comp instanceof JPanel || comp instanceof JTable) comp.setBackground(bg);
        if (comp instanceof JLabel || comp instanceof JTable || comp instanceof DivergingBarChart) comp.setForeground(fg);
        if (comp instanceof Container) for (Component child : ((Container) comp).getComponents()) setColors(child, bg, fg);
    }

    /**
     * Non-finite values show as an em dash. Finite ones get two decimals with a US decimal point,
     * and either an R suffix on the R basis or " pt" otherwise, e.g. 1.234 gives "1.23R" or "1.23
     * pt".
     */
    private static String formatMetric(double value, ReportBuilder.Basis basis) {
        return Double.isFinite(value) ? String.format(Locale.US, "%.2f%s", value, basis == ReportBuilder.Basis.R ? "R" : " pt") : "—";
    }

    /**
     * One row per horizon entry in the report. Columns 3 and 4 show the median points and median
     * risk, formatted on the report filter's basis.
     */
    private static final class HorizonTableModel extends AbstractTableModel {

        private ReportBuilder.Report snapshot;
        void setSnapshot(ReportBuilder.Report latest) { snapshot = latest; fireTableDataChanged(); }
        /**
         * No snapshot means no rows, so getValueAt is never reached while the snapshot is null.
         */
        @Override public int getRowCount() { return snapshot == null ? 0 : snapshot.getStats().size(); }
        @Override public int getColumnCount() { return 5; }
        @Override public String getColumnName(int column) { return new String[]{"Horizon", "Measured trades", "Incomplete", "Median favorable", "Median adverse"}[column]; }
        @Override public Object getValueAt(int row, int column) {
            ReportBuilder.Stats stats = snapshot.getStats().get(row);
            if (column == 0) return stats.getCount() + " min";
            if (column == 1) return stats.getMeasured();
            if (column == 2) return stats.getIncompleteCount();
            return formatMetric(column == 3 ? stats.getMedianPoints() : stats.getMedianRisk(), snapshot.getFilter().getBasis());
        }
    }

    /**
     * One row per exit-reason group, showing that group's entry for the chosen horizon only.
     */
    private static final class CohortTableModel extends AbstractTableModel {

        private ReportBuilder.Report snapshot;

        /**
         * The first horizon is used until the combo changes it.
         */
        private int horizon = horizons[0];
        void setSnapshot(ReportBuilder.Report latest) { snapshot = latest; fireTableDataChanged(); }
        /**
         * A structure change, not a data change, so the table re-reads column names and the "(Nm)"
         * header follows the horizon.
         */
        void setHorizon(int latest) { horizon = latest; fireTableStructureChanged(); }
        @Override public int getRowCount() { return snapshot == null ? 0 : snapshot.getGroups().size(); }
        @Override public int getColumnCount() { return 4; }
        @Override public String getColumnName(int column) { return new String[]{"Actual exit", "Measured trades (" + horizon + "m)", "Median favorable", "Median adverse"}[column]; }
        @Override public Object getValueAt(int row, int column) {
            ReportBuilder.Group group = snapshot.getGroups().get(row);
            ReportBuilder.Stats stats = null;
            // Matches by getCount against the horizon in minutes. If a group has no entry for it,
            // the row shows the name and dashes.
            for (ReportBuilder.Stats item : group.getStats()) if (item.getCount() == horizon) { stats = item; break; }
            if (stats == null) return column == 0 ? group.getName() : "—";
            if (column == 0) return group.getName();
            if (column == 1) return stats.getMeasured();
            return formatMetric(column == 2 ? stats.getMedianPoints() : stats.getMedianRisk(), snapshot.getFilter().getBasis());
        }
    }

    /**
     * Draws one row per horizon with a centre axis, favorable median to the right in green and
     * adverse median to the left in red, both on one shared scale.
     */
    private static final class DivergingBarChart extends JPanel {
        private ReportBuilder.Report snapshot;

        @Override public Dimension getPreferredSize() {
            // Before any report it reserves room for five rows. Height is one extra row beyond the
            // data, e.g. 5 horizons with 24-pixel bars give 144 pixels.
            int rows = snapshot == null ? 5 : Math.max(1, snapshot.getStats().size());
            return new Dimension(500, (rows + 1) * barHeight());
        }

        /**
         * At least 24 pixels, otherwise the font line height plus 10.
         */
        private int barHeight() { return Math.max(24, getFontMetrics(getFont()).getHeight() + 10); }
        void setSnapshot(ReportBuilder.Report report) { snapshot = report; revalidate(); repaint(); }

        @Override protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            if (snapshot == null) return;
            int center = getWidth() / 2;
            int rowHeight = barHeight();
            int y = rowHeight / 2;
            int barH = Math.max(12, getFontMetrics(getFont()).getAscent());
            // The scale is the largest finite median of either kind; it stays 0 when no median is
            // finite and positive.
            double maxValue = 0;
            for (ReportBuilder.Stats stats : snapshot.getStats()) {
                if (Double.isFinite(stats.getMedianPoints())) maxValue = Math.max(maxValue, stats.getMedianPoints());
                if (Double.isFinite(stats.getMedianRisk())) maxValue = Math.max(maxValue, stats.getMedianRisk());
            }
            g.setColor(getForeground());
            g.drawLine(center, 4, center, getHeight() - 4);
            for (ReportBuilder.Stats stats : snapshot.getStats()) {
                g.drawString(stats.getCount() + "m", 5, y + barH);
                // Bars are drawn only with a positive scale and at least one measured trade;
                // otherwise only the "Nm" label is drawn.
                if (maxValue > 0 && stats.getMeasured() > 0) {
                    int labelWidth = 62;
                    // 62 pixels are kept for labels, and at least 20 pixels are left for each
                    // side. Example: width 400 gives 200 − 62 = 138. With a scale of 4, a median
                    // of 2 gives 69 pixels and a median of 1 gives round(34.5) = 35.
                    int available = Math.max(20, getWidth() / 2 - labelWidth);
                    int positive = (int) Math.round(available * stats.getMedianPoints() / maxValue);
                    int negative = (int) Math.round(available * stats.getMedianRisk() / maxValue);
                    g.setColor(new Color(35, 160, 130));
                    g.fillRect(center, y, positive, barH);
                    g.setColor(new Color(210, 92, 105));
                    g.fillRect(center - negative, y, negative, barH);
                    g.setColor(getForeground());
                }
                y += rowHeight;
            }
        }
    }
}

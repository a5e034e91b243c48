/*
 * Draws a paged rolling win-rate series in Swing, stacking header text, page buttons with a
 * details toggle, a plot and point text in one column. setTrades and setTradesRange load a
 * TrendReport and reset paging; recomputeRange narrows the entries to a date period by binary
 * search on end time, and pointAt, pointCount and visibleCount all read through that [startIndex,
 * endIndex) slice and the current page. refresh rewrites the text areas and accessible
 * descriptions from the selected point, then has the inner plot rebuild its sampled vertex arrays,
 * which paintComponent draws. Layout is manual: doLayout resizes the page to the width, then
 * layoutChildren places visible children top to bottom.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JToolTip;
import javax.swing.KeyStroke;

import com.calnera.bookmap.pipper.journal2.PanelFactory;
import com.calnera.bookmap.pipper.ui.HoverTips;

final class WinRateTrendChart extends JPanel {
    /**
     * Point times are always shown in New York time with an ET suffix, whatever the user's zone.
     */
    private static final DateTimeFormatter dateFormat = DateTimeFormatter
            .ofPattern("MMM d, uuuu · h:mm a 'ET'", Locale.US)
            .withZone(ZoneId.of("America/New_York"));

    /**
     * Base size in pixels: font size, plot height (unit * 9) and margins all scale from it.
     */
    private final int unit;
    private final int gap;
    private final Color foreground;
    private final Color labelColor;
    private final Theme colorScheme;
    private final JTextArea titleArea;
    private final JTextArea basisArea;
    private final JTextArea coverageArea;
    private final JTextArea rangeArea;
    private final JTextArea meaningArea;
    private final JTextArea detailArea;
    private final JTextArea pointArea;
    private final JTextArea measureArea;
    private final JPanel navPanel;
    private final JButton previousButton;
    private final JButton nextButton;
    private final JToggleButton detailsToggle;
    private final WinRateTrendPlot plot;

    /**
     * pageStart and selectedIndex are positions within the range slice, not raw entry indexes;
     * pageSize stays at least 1, so dividing by it is safe.
     */
    private TrendReport series;
    private int pageStart;
    private int pageSize = 1;
    private int selectedIndex;
    /**
     * When set, only entries ending inside the period are shown, all on one page, and the paging
     * buttons are hidden.
     */
    private PeriodRange.DateRange range;
    /**
     * When true, the plot absorbs any height left over in the panel during placement.
     */
    private boolean expandPlot;
    private int startIndex;
    private int endIndex;
    private String summaryText = "";

    WinRateTrendChart(int unit, Color foreground, Color labelColor, StatHelpTooltips tooltips) {
        this.unit = unit;
        this.foreground = foreground;
        this.labelColor = labelColor;
        // At least 4 px; unit 12 gives 4, unit 18 gives 6.
        gap = Math.max(4, unit / 3);
        colorScheme = Theme.byBrightnessSum(foreground);
        setFont(getFont().deriveFont((float) unit));
        setName("analyticsWinTrendChart");
        // With no layout manager, children are positioned only by layoutChildren.
        setLayout(null);
        setOpaque(false);
        setAlignmentX(Component.LEFT_ALIGNMENT);

        titleArea = createTextArea("analyticsWinTrendTitle", "Win Rate Trend", Font.BOLD);
        basisArea = createTextArea("analyticsWinTrendBasis", "", Font.PLAIN);
        coverageArea = createTextArea("analyticsWinTrendCoverage", "", Font.PLAIN);
        rangeArea = createTextArea("analyticsWinTrendRange", "", Font.PLAIN);
        meaningArea = createTextArea("analyticsWinTrendMeaning",
                "Each point: the win rate of the last 20 wins and losses.\n"
                        + "Gaps: trades with no result.", Font.PLAIN);
        detailArea = createTextArea("analyticsWinTrendDetail", "", Font.PLAIN);
        pointArea = createTextArea("analyticsWinTrendPoint", "", Font.PLAIN);
        measureArea = createTextArea(null, "", Font.PLAIN);
        navPanel = PanelFactory.createWrapPanel(EquityCurvePanel.background, gap, 2);
        navPanel.setOpaque(false);
        previousButton = createButton("Previous page", "analyticsWinTrendPrevious");
        nextButton = createButton("Next page", "analyticsWinTrendNext");
        previousButton.addActionListener(event -> movePage(-1));
        nextButton.addActionListener(event -> movePage(1));
        navPanel.add(previousButton);
        navPanel.add(nextButton);
        plot = new WinRateTrendPlot();
        detailsToggle = new JToggleButton("Details");
        detailsToggle.setName("analyticsWinTrendDetails");
        detailsToggle.setFont(detailsToggle.getFont().deriveFont((float) unit));
        detailsToggle.getAccessibleContext().setAccessibleName("Show Win Rate Trend details");
        // The three detail areas share one toggle; revalidate is needed because hidden areas are
        // skipped in layout and the preferred height changes.
        detailsToggle.addActionListener(event -> {
            coverageArea.setVisible(detailsToggle.isSelected());
            detailArea.setVisible(detailsToggle.isSelected());
            meaningArea.setVisible(detailsToggle.isSelected());
            revalidate();
            repaint();
        });
        // The detail areas start hidden to match the unselected toggle.
        coverageArea.setVisible(false);
        detailArea.setVisible(false);
        meaningArea.setVisible(false);
        navPanel.add(detailsToggle);
        // Add order is also vertical order, since layoutChildren walks getComponents in sequence.
        add(titleArea);
        add(basisArea);
        add(coverageArea);
        add(rangeArea);
        add(navPanel);
        add(plot);
        add(pointArea);
        add(detailArea);
        add(meaningArea);
        tooltips.attach(titleArea, "Win Rate Trend");
        tooltips.attach(meaningArea, "Win Rate Trend");
        tooltips.attach(plot, "Win Rate Trend");
        getAccessibleContext().setAccessibleName(
                "Win Rate Trend: win rate over the last 20 wins and losses");
    }

    /**
     * Drops empty clauses so that joining with newlines leaves no blank lines.
     */
    private static String[] nonEmpty(String... values) {
        return Arrays.stream(values).filter(value -> !value.isEmpty())
                .toArray(String[]::new);
    }

    /**
     * The early return keeps paging and selection when the same report is passed again; the empty
     * basis text forces the first call through even when both reports are null.
     */
    void setTrades(TradeSummaries.Summary summary) {
        TrendReport nextSeries = summary == null ? null : summary.detail();
        if (series == nextSeries && !basisArea.getText().isEmpty()) {
            return;
        }
        series = nextSeries;
        pageStart = 0;
        selectedIndex = 0;
        recomputeRange();
        // A null summary, a null basis or GROSS reads as gross; recorded-fee net has its own
        // label, and any other basis is shown as the current-fees estimate.
        String basis = summary == null || summary.measureBasis() == null
                || summary.measureBasis() == TradeStatistics2.FeeBasis.GROSS
                        ? "Gross" : summary.measureBasis() == TradeStatistics2.FeeBasis.NET_AFTER_RESOLVED_FEES
                                ? "Net (recorded fees)" : "Net estimate (your current fees)";
        setAreaText(basisArea, basis + " · Win rate over the last 20 wins and losses");
        // A header line plus up to three optional lines; for example 2 no-result trades with no
        // break-evens or missing close times give two lines.
        summaryText = series == null ? "No trades with a result." : String.join("\n",
                nonEmpty(ReportFormat.formatTrades(series.getWindowSize()) + " · "
                        + ReportFormat.pluralize(series.getRecordedCount(),
                                "win or loss", "wins and losses"),
                        series.getBreakevenCount() > 0 ? ReportFormat.pluralize(
                                series.getBreakevenCount(), "break-even trade is",
                                "break-even trades are") + " not counted." : "",
                        series.getUnavailableCount() > 0 ? ReportFormat.formatTrades(
                                series.getUnavailableCount()) + (series.getUnavailableCount() == 1
                                        ? " has" : " have") + " no result." : "",
                        series.getUnrecordedCount() > 0 ? ReportFormat.formatTrades(
                                series.getUnrecordedCount()) + (series.getUnrecordedCount() == 1
                                        ? " has" : " have") + " no close time." : ""));
        setAreaText(coverageArea, summaryText);
        navPanel.setVisible(true);
        // The plot is hidden when the slice has no points, so layout gives it no height.
        plot.setVisible(pointCount() > 0);
        refresh();
        revalidate();
        repaint();
    }

    /**
     * The range is stored before setTrades so its recomputeRange uses the new period; range and
     * paging are reset again afterwards because setTrades returns early when the report is
     * unchanged.
     */
    void setTradesRange(TradeSummaries.Summary summary, PeriodRange.DateRange range, boolean expand) {
        this.range = range;
        expandPlot = expand;
        setTrades(summary);
        recomputeRange();
        pageStart = 0;
        selectedIndex = 0;
        plot.setVisible(pointCount() > 0);
        // In range mode every point fits on one page, so paging is hidden.
        previousButton.setVisible(this.range == null);
        nextButton.setVisible(this.range == null);
        // Page size depends on range mode, so it is recomputed now rather than on the next layout.
        updatePageSize(Math.max(1, getWidth()));
        refresh();
        revalidate();
        repaint();
    }

    /**
     * Without a range the slice is every entry; with one it runs from the first entry ending at or
     * after the start up to the first ending at or after the end, so an entry ending exactly at
     * the end millis is excluded.
     */
    private void recomputeRange() {
        startIndex = 0;
        endIndex = series == null ? 0 : series.getEntries().size();
        if (range == null || series == null) {
            return;
        }
        startIndex = indexAtTime(range.getStartMillis());
        endIndex = indexAtTime(range.getEndMillis());
    }

    // Binary search: first entry whose end time is not before millis.
    private int indexAtTime(long millis) {
        // Relies on entries ordered by ascending end time; end times 10, 20, 30 give 1 for millis
        // 20 and 3, one past the last entry, for millis 35.
        int left = 0;
        int right = series.getEntries().size();
        while (left < right) {
            // Operator precedence makes this (left + right) >>> 1, and the unsigned shift keeps
            // the midpoint non-negative even if the sum overflows.
            int middle = left + right >>> 1;
            if (series.getEntries().get(middle).getEndTime() < millis) left = middle + 1;
            else right = middle;
        }
        return left;
    }

    /**
     * index is relative to the range slice, so 0 is the entry at startIndex.
     */
    private TrendReport.TrendEntry pointAt(int index) {
        return series.getEntries().get(startIndex + index);
    }

    private int pointCount() {
        return series == null ? 0 : endIndex - startIndex;
    }

    /**
     * Points on the current page, never below 0; 25 points with pageSize 10 and pageStart 20 give
     * 5.
     */
    private int visibleCount() {
        return Math.min(pageSize, Math.max(0, pointCount() - pageStart));
    }

    /**
     * Backward moves stop at 0 and forward moves at the last point index; the selection jumps to
     * the first point of the new page, and a move that changes nothing skips the repaint.
     */
    private void movePage(int direction) {
        int newPage = direction < 0 ? Math.max(0, pageStart - pageSize)
                : Math.min(Math.max(0, pointCount() - 1), pageStart + pageSize);
        if (pageStart == newPage) {
            return;
        }
        pageStart = newPage;
        selectedIndex = pageStart;
        refresh();
        revalidate();
        repaint();
    }

    /**
     * Clamps the target into the slice, then, if it lies off the current page, snaps pageStart to
     * the page containing it; with pageSize 10, selecting 23 moves the page start to 20.
     */
    private void selectPoint(int index) {
        if (pointCount() == 0) {
            return;
        }
        selectedIndex = Math.max(0, Math.min(pointCount() - 1, index));
        if (selectedIndex < pageStart || selectedIndex >= pageStart + visibleCount()) {
            pageStart = selectedIndex / pageSize * pageSize;
        }
        refresh();
        revalidate();
        repaint();
    }

    private void refresh() {
        // Next stays enabled only while points remain after this page.
        previousButton.setEnabled(pageStart > 0);
        nextButton.setEnabled(pageStart + visibleCount() < pointCount());
        if (pointCount() == 0) {
            int recorded = series == null ? 0 : series.getRecordedCount();
            setAreaText(rangeArea, "No points yet: needs 20 wins and losses ("
                    + recorded + " so far)");
            setAreaText(pointArea, "Win rate not shown yet\n"
                    + "Needs 20 wins and losses; " + recorded + " so far");
            setAreaText(detailArea, "");
            // In range mode, when the report has entries but none end in the period, this message
            // replaces the not-enough-results text.
            if (range != null && series != null && !series.getEntries().isEmpty()) {
                setAreaText(rangeArea, "No points end in this chart period");
                setAreaText(pointArea, "Choose another period to see the 20-trade points.");
            }
        } else {
            setAreaText(rangeArea, "Showing points " + (pageStart + 1) + " to "
                    + (pageStart + visibleCount()) + " of " + pointCount());
            TrendReport.TrendEntry entry = pointAt(selectedIndex);
            // Each point covers the 20 counted results ending at its index, so index 45 spans wins
            // and losses 26 to 45.
            setAreaText(pointArea, String.format(Locale.US, "%.1f%% win rate", entry.getWinRate() * 100.0)
                    + "\n" + entry.getWins() + " wins of the last 20 wins and losses\n"
                    + "Wins and losses " + (entry.getIndex() - 19) + " to " + entry.getIndex()
                    + "\nThrough " + dateFormat.format(Instant.ofEpochMilli(entry.getEndTime())));
            // Builds the not-counted note from the point's break-even and no-result counts, adding
            // "and" only when both are present.
            String between = ReportFormat.joinWords(
                    entry.getBreakevenDelta() > 0 ? ReportFormat.pluralize(
                            entry.getBreakevenDelta(), "break-even trade",
                            "break-even trades") : "",
                    entry.getUnavailableDelta() > 0
                            ? (entry.getBreakevenDelta() > 0 ? "and " : "")
                                    + ReportFormat.formatTrades(entry.getUnavailableDelta())
                                    + " with no result" : "");
            setAreaText(detailArea, "From "
                    + dateFormat.format(Instant.ofEpochMilli(entry.getStartTime()))
                    + " to " + dateFormat.format(Instant.ofEpochMilli(entry.getEndTime()))
                    + (between.isEmpty() ? "" : "\nIn between, not counted: " + between));
        }
        String hint = "Chart keyboard: Left/Right selects, Home/End reaches first/last; click a point to inspect.";
        // Accessible text is rebuilt from the areas just set, so it must come after them.
        String description = basisArea.getText() + ". " + pointArea.getText() + ". "
                + summaryText + ". " + rangeArea.getText() + ". "
                + detailArea.getText() + ". " + meaningArea.getText() + ". " + hint;
        getAccessibleContext().setAccessibleDescription(description);
        plot.getAccessibleContext().setAccessibleName(
                "Win Rate Trend plot; " + rangeArea.getText() + ". " + hint);
        plot.getAccessibleContext().setAccessibleDescription(
                pointArea.getText() + ". " + detailArea.getText());
        // Rebuilds the plot's vertex arrays for the new page or selection before the next paint.
        plot.doLayout();
    }

    /**
     * Sizes a page from the widest point label, at least 2 * unit per point; with width 400, label
     * width 40, unit 12 and a 33 px point, 348 / 33 gives 10 points. In range mode the page holds
     * the whole slice.
     */
    private void updatePageSize(int width) {
        FontMetrics metrics = plot.getFontMetrics(plot.getFont());
        int pointWidth = Math.max(unit * 2, metrics.stringWidth(String.valueOf(
                series == null ? 20 : series.getRecordedCount())) + unit);
        int nextSize = range != null ? Math.max(1, pointCount())
                : Math.max(1, (width - plot.labelWidth() - unit) / Math.max(1, pointWidth));
        // Returning when nothing changed matters because this runs from doLayout, where refresh
        // and revalidate on every pass would keep queuing layout.
        if (nextSize == pageSize) {
            return;
        }
        pageSize = nextSize;
        // Snaps to the page that holds the selected point under the new size, so the selection
        // stays visible.
        pageStart = pointCount() == 0 ? 0 : selectedIndex / pageSize * pageSize;
        refresh();
        revalidate();
    }

    private JTextArea createTextArea(String name, String text, int style) {
        return EquityCurvePanel.createTextArea(name, text, style, foreground, unit);
    }

    private static void setAreaText(JTextArea area, String text) {
        area.setText(text);
        area.getAccessibleContext().setAccessibleName(text);
    }

    private JButton createButton(String text, String name) {
        JButton button = new JButton(text);
        button.setName(name);
        button.setFont(button.getFont().deriveFont((float) unit));
        button.getAccessibleContext().setAccessibleName(text + " of win rate windows");
        return button;
    }

    /**
     * Width inside the parent's insets, or 280 before the panel sits in a sized parent.
     */
    private int parentWidth() {
        Container parent = getParent();
        if (parent != null && parent.getWidth() > 0) {
            Insets insets = parent.getInsets();
            return Math.max(1, parent.getWidth() - insets.left - insets.right);
        }
        return 280;
    }

    @Override
    public Dimension getPreferredSize() {
        int width = parentWidth();
        return new Dimension(width, layoutChildren(width, false));
    }

    @Override
    public Dimension getMinimumSize() {
        // A minimum width of 1 lets the container shrink the chart horizontally while the height
        // stays at the preferred height.
        return new Dimension(1, getPreferredSize().height);
    }

    @Override
    public void doLayout() {
        // Page size is updated before placement because the plot's vertex positions depend on the
        // page.
        updatePageSize(Math.max(1, getWidth()));
        layoutChildren(Math.max(1, getWidth()), true);
    }

    /**
     * Measures (apply false) or measures and places (apply true) the visible children top to
     * bottom, returning the total height without the trailing gap.
     */
    private int layoutChildren(int width, boolean apply) {
        int y = 0;
        // The extra height comes from a measuring pass, which does not recurse further because
        // apply is false there; a 500 px panel whose content measures 420 px gives the plot 80 px
        // more.
        int extra = expandPlot && apply ? Math.max(0, getHeight() - layoutChildren(width, false)) : 0;
        for (Component component : getComponents()) {
            if (!component.isVisible()) {
                continue;
            }
            // Text areas are measured by wrapping at the given width through the shared
            // measureArea; the plot's base height is unit * 9, 108 px at unit 12.
            int height = component instanceof JTextArea textArea
                    ? EquityCurvePanel.measureTextArea(textArea, measureArea, width)
                    : component == plot ? unit * 9 + extra
                    : component.getPreferredSize().height;
            if (apply) {
                component.setBounds(0, y, width, height);
                ((Container) component).doLayout();
            }
            y += height + gap;
        }
        return Math.max(0, y - gap);
    }

    /**
     * Reads the outer chart's paging state; doLayout fills the parallel indices, xs and ys arrays,
     * and paintComponent draws from them.
     */
    private final class WinRateTrendPlot extends JPanel {
        private int[] indices = new int[0];
        private int[] xs = new int[0];
        private int[] ys = new int[0];

        WinRateTrendPlot() {
            HoverTips.attachTreeToOwner(this, false);
            setName("analyticsWinTrendPlot");
            setFont(getFont().deriveFont((float) unit));
            setBackground(ThemeApplier.backgroundOf(colorScheme));
            setFocusable(true);
            // Home and End pass sentinel deltas that bindKey maps to the first and last point.
            bindKey("LEFT", -1);
            bindKey("RIGHT", 1);
            bindKey("HOME", Integer.MIN_VALUE);
            bindKey("END", Integer.MAX_VALUE);
            addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent event) {
                    // Focus is requested first so the arrow keys work after a click.
                    requestFocusInWindow();
                    if (visibleCount() > 0) {
                        selectPoint(pageStart + indexAtX(event.getX()));
                    }
                }
            });
        }

        /**
         * Inverse of pointX: each point sits at the centre of an equal slot, so subtracting half a
         * slot and rounding picks the nearest; with a 300 px plot and 10 points the slots are 30
         * px, and an offset of 45 px maps to point 1.
         */
        private int indexAtX(int x) {
            return Math.max(0, Math.min(visibleCount() - 1, (int) Math.round(
                    (x - labelWidth()) * (double) Math.max(1, visibleCount())
                            / Math.max(1, getWidth() - labelWidth() - unit) - .5)));
        }

        @Override
        public JToolTip createToolTip() {
            return StatHelpTooltips.createTooltip(this);
        }

        @Override
        public String getToolTipText(MouseEvent event) {
            // A per-point tip appears only when hover queries are on, points are visible and a
            // base tip is registered on the component.
            if (!HoverTips.isQueryEnabled(this) || visibleCount() == 0
                    || (HoverTips.isInstalled(this) ? HoverTips.getTipText(this)
                            : super.getToolTipText()) == null) {
                return null;
            }
            TrendReport.TrendEntry entry = pointAt(pageStart + indexAtX(event.getX()));
            return "<html>" + String.format(Locale.US, "%.1f%%", entry.getWinRate() * 100.0)
                    + " · " + entry.getWins()
                    + " wins of the last 20 wins and losses<br>Through "
                    + dateFormat.format(Instant.ofEpochMilli(entry.getEndTime()))
                    + "</html>";
        }

        private void bindKey(String key, int delta) {
            getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(key), key);
            getActionMap().put(key, new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    // Arrow moves go through selectPoint, which clamps at both ends, so Left on
                    // the first point leaves the selection where it is.
                    selectPoint(delta == Integer.MIN_VALUE ? 0
                            : delta == Integer.MAX_VALUE ? pointCount() - 1
                            : selectedIndex + delta);
                }
            });
        }

        /**
         * Reserves the width of the widest axis label plus gap as the left margin.
         */
        int labelWidth() {
            return getFontMetrics(getFont()).stringWidth("100%") + gap;
        }

        /**
         * Centres point i in its slot at labelWidth + plotWidth * (2i + 1) / (2n); with a 300 px
         * plot and 10 points, point 0 sits 15 px in.
         */
        private int pointX(int index) {
            int plotWidth = Math.max(1, getWidth() - labelWidth() - unit);
            return labelWidth() + (int) Math.round(plotWidth * (2.0 * index + 1.0)
                    / (2 * Math.max(1, visibleCount())));
        }

        /**
         * Maps rate 1.0 to y = unit and 0.0 to unit plus a scale of at least unit * 6; at height
         * 108 and unit 12 the scale is 72, so 50% lands at y = 48.
         */
        private int valueY(double value) {
            return unit + (int) Math.round((1.0 - value) * Math.max(unit * 6, getHeight() - unit * 3));
        }

        @Override
        public void doLayout() {
            // At most two vertices per pixel of width; with fewer vertices than points the indices
            // are spread evenly, so 10 points at width 3 give six vertices at indices 0, 2, 4, 5,
            // 7, 9.
            int vertexCount = Math.min(visibleCount(), Math.max(1, getWidth() * 2));
            indices = new int[vertexCount];
            xs = new int[vertexCount];
            ys = new int[vertexCount];
            for (int vertex = 0; vertex < vertexCount; vertex++) {
                int index = vertexCount == 1 ? 0 : (int) Math.round(
                        vertex * (visibleCount() - 1.0) / (vertexCount - 1.0));
                indices[vertex] = index;
                xs[vertex] = pointX(index);
                ys[vertex] = valueY(pointAt(pageStart + index).getWinRate());
            }
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics);
            // Drawing on a copy that is disposed in finally keeps hint, colour and stroke changes
            // off the caller's Graphics.
            Graphics2D g2 = (Graphics2D) graphics.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // Grid lines and labels at 0, 50 and 100 percent.
                for (int rate : new int[] { 0, 50, 100 }) {
                    int y = valueY(rate / 100.0);
                    g2.setColor(labelColor);
                    g2.drawString(rate + "%", 0, y);
                    g2.setColor(ThemeApplier.borderOf(colorScheme));
                    g2.drawLine(labelWidth(), y, getWidth(), y);
                }
                int previousX = 0;
                int previousY = 0;
                for (int vertex = 0; vertex < indices.length; vertex++) {
                    int index = indices[vertex];
                    TrendReport.TrendEntry entry = pointAt(pageStart + index);
                    int x = xs[vertex];
                    int y = ys[vertex];
                    g2.setColor(ThemeApplier.accentOf(colorScheme));
                    g2.setStroke(new BasicStroke(2f));
                    // A segment joins only vertices for adjacent points, not ones sampled apart,
                    // and only when the entry reports isContinuing, so the line breaks otherwise.
                    if (vertex > 0 && index == indices[vertex - 1] + 1 && entry.isContinuing()) {
                        g2.drawLine(previousX, previousY, x, y);
                    }
                    g2.fillOval(x - 3, y - 3, 7, 7);
                    if (pageStart + index == selectedIndex) {
                        g2.setColor(foreground);
                        g2.drawOval(x - 6, y - 6, 13, 13);
                    }
                    String label = String.valueOf(entry.getIndex());
                    g2.setColor(foreground);
                    // In range mode only the first and last index labels are drawn.
                    if (range == null || vertex == 0 || vertex == indices.length - 1) {
                        g2.drawString(label, x - g2.getFontMetrics().stringWidth(label) / 2, getHeight() - unit);
                    }
                    previousX = x;
                    previousY = y;
                }
                // In range mode the selection ring is drawn from the selected point's own
                // position, so it appears even when sampling skipped that point.
                if (range != null && pointCount() > 0) {
                    int x = pointX(selectedIndex - pageStart);
                    int y = valueY(pointAt(selectedIndex).getWinRate());
                    g2.setColor(foreground);
                    g2.drawOval(x - 6, y - 6, 13, 13);
                }
                if (hasFocus()) {
                    g2.setColor(foreground);
                    g2.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
                }
            } finally {
                g2.dispose();
            }
        }
    }
}

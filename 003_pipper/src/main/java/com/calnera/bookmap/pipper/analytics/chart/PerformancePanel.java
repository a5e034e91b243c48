/*
 * Renders one grouping's per-group performance as a titled panel in one of two shapes. In the
 * default shape a BorderLayout holds a header label, a scrolling PlainRowList whose rows always
 * show their detail lines, and a coverage note. In column shape the panel drops its layout
 * manager, and its own layoutRows stacks a text-area header over a BarRowList with no scroll pane,
 * sizing everything from the current width. Each row is drawn by a RowRenderer that flows its text
 * areas and places a PnlBar. Every bar is scaled against the largest absolute finite P&L across
 * all rows, so bar lengths compare across groups. The same row figures are also written into the
 * panel's accessible description.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.ListCellRenderer;

/** Performance breakdown for one grouping, one row per group with a signed P&L bar. */
final class PerformancePanel extends JPanel {
    /**
     * Column-mode list that can report its full content height for a given width, so the outer
     * panel can size it without a scroll pane. It keeps two identically configured renderers. One
     * is installed as the cell renderer, and totalHeight measures with the other, leaving the
     * installed renderer's configured state untouched. Both always share the same showDetails
     * flag, so measured and painted heights agree.
     */
    private static final class BarRowList extends com.calnera.bookmap.pipper.ui.HoverTips.HoverList<TradeStats.GroupRow> {
        private final RowRenderer renderer;
        private final RowRenderer highlightRenderer;

        BarRowList(DefaultListModel<TradeStats.GroupRow> model, int fontSize,
                   Color foreground, Color muted, Color background, Color border,
                   double maxAbsPnl, boolean showDetails) {
            super(model);
            renderer = new RowRenderer(fontSize, foreground, muted, background, border, maxAbsPnl);
            highlightRenderer = new RowRenderer(fontSize, foreground, muted, background, border, maxAbsPnl);
            renderer.showDetails = showDetails;
            highlightRenderer.showDetails = showDetails;
            setCellRenderer(highlightRenderer);
            // Passing -1 clears any fixed height, so each row's height comes from the renderer's
            // preferred size. That height varies with wrapping and with which detail lines are
            // visible.
            setFixedCellHeight(-1);
        }

        /**
         * Toggles whether rows show the Avg R line. It returns early when the flag already
         * matches, which avoids a needless relayout.
         */
        void setHighlight(boolean highlight) {
            if (highlightRenderer.showDetails == highlight) return;
            renderer.showDetails = highlight;
            highlightRenderer.showDetails = highlight;
            DefaultListModel<TradeStats.GroupRow> model =
                    (DefaultListModel<TradeStats.GroupRow>) getModel();
            // Setting the first element to itself makes DefaultListModel fire a contents-changed
            // event, which prompts the list UI to recompute its cached row heights after the
            // detail line appears or disappears. An empty model has no cached rows to refresh.
            if (!model.isEmpty()) model.set(0, model.get(0));
            revalidate();
            repaint();
        }

        /**
         * Sums each row's renderer height at the given width without placing anything. For
         * example, three rows measuring 60, 74 and 60 give 194. An empty model returns 0.
         */
        int totalHeight(int width) {
            int height = 0;
            for (int i = 0; i < getModel().getSize(); i++) {
                renderer.configure(this, getModel().getElementAt(i), i, false, false);
                height += renderer.layoutRows(width, false);
            }
            return height;
        }

        @Override public Dimension getPreferredSize() {
            // Before the first layout the width is 0, so a 276-pixel fallback is used for
            // measuring; after that the height follows the actual width.
            int width = getWidth() > 0 ? getWidth() : 276;
            return new Dimension(width, totalHeight(width));
        }

        @Override public void setBounds(int x, int y, int width, int height) {
            super.setBounds(x, y, width, height);
            // Fixing the cell width to the list's own width makes each cell span the full row
            // instead of its renderer's preferred width. max(1, …) keeps the value positive for a
            // zero-width bounds call, and the comparison avoids resetting an unchanged value.
            if (getFixedCellWidth() != Math.max(1, width)) {
                setFixedCellWidth(Math.max(1, width));
            }
        }
    }

    /**
     * Scrolling-list variant used by the default shape; its renderer always shows the Avg R line.
     */
    private static final class PlainRowList extends com.calnera.bookmap.pipper.ui.HoverTips.HoverList<TradeStats.GroupRow> {
        PlainRowList(DefaultListModel<TradeStats.GroupRow> model, int fontSize,
                     Color foreground, Color muted, Color background, Color border,
                     double maxAbsPnl) {
            super(model);
            RowRenderer renderer = new RowRenderer(fontSize, foreground, muted, background,
                    border, maxAbsPnl);
            renderer.showDetails = true;
            setCellRenderer(renderer);
            setFixedCellHeight(-1);
        }

        /**
         * Tracking the viewport width keeps the list exactly as wide as the scroll pane, so rows
         * wrap instead of scrolling sideways; the horizontal bar is also disabled.
         */
        @Override public boolean getScrollableTracksViewportWidth() { return true; }

        /**
         * The list stretches to the viewport only while the viewport is taller than the rows'
         * preferred height. Short lists therefore fill the space, with the painted background
         * covering it, while long lists keep their own height and scroll.
         */
        @Override public boolean getScrollableTracksViewportHeight() {
            Container parent = getParent();
            return parent instanceof JViewport
                    && parent.getHeight() > getPreferredSize().height;
        }

        /**
         * The panel constructor makes the list non-opaque, so Swing does not paint its background.
         * Filling it here keeps the area below the last row in the list's background color.
         */
        @Override protected void paintComponent(Graphics graphics) {
            graphics.setColor(getBackground());
            graphics.fillRect(0, 0, getWidth(), getHeight());
            super.paintComponent(graphics);
        }

        @Override public void setBounds(int x, int y, int width, int height) {
            super.setBounds(x, y, width, height);
            // Uses the same full-width cell sizing as BarRowList, except that a zero or negative
            // width is ignored instead of clamped.
            if (width > 0 && getFixedCellWidth() != width) setFixedCellWidth(width);
        }
    }

    /**
     * Cell renderer made of separate wrapping text areas placed by hand under a null layout. Four
     * top areas flow left to right and wrap onto new rows, a 10-pixel PnlBar follows, then the
     * visible bottom areas stack at full width. measureArea is never added; it serves only as
     * scratch space for measuring text.
     */
    private static final class RowRenderer extends JPanel
            implements ListCellRenderer<TradeStats.GroupRow> {
        private final JTextArea titleArea;
        private final JTextArea pnlArea;
        private final JTextArea tradesArea;
        private final JTextArea winRateArea;
        private final JTextArea hiddenArea;
        private final JTextArea avgRArea;
        private final JTextArea detailArea;
        private final JTextArea measureArea;
        private final JTextArea[] topAreas;
        private final JTextArea[] bottomAreas;
        private final PnlBar pnlBar;
        private final Color baseColor;
        private final Color selectedColor;
        /**
         * When true, the Avg R line is shown. The owning list sets this flag, not each row.
         */
        private boolean showDetails;
        /**
         * Last list width seen by configure, falling back to 276 when the list is not yet laid
         * out. getPreferredSize reports the height for this width.
         */
        private int width = 276;

        RowRenderer(int fontSize, Color foreground, Color muted, Color background,
                    Color border, double maxAbsPnl) {
            super(null);
            baseColor = background;
            // Selection tint: the background is lifted per channel and clamped at 255, so (30, 30,
            // 30) becomes (48, 54, 58).
            selectedColor = new Color(
                    Math.min(255, background.getRed() + 18),
                    Math.min(255, background.getGreen() + 24),
                    Math.min(255, background.getBlue() + 28));
            setFont(getFont().deriveFont((float) fontSize));
            setBorder(BorderFactory.createEmptyBorder(4, 6, 6, 6));
            titleArea = EquityCurvePanel.createTextArea(null, "", Font.BOLD, foreground, fontSize);
            pnlArea = EquityCurvePanel.createTextArea(null, "", Font.BOLD, foreground, fontSize);
            tradesArea = EquityCurvePanel.createTextArea(null, "", Font.PLAIN, foreground, fontSize);
            winRateArea = EquityCurvePanel.createTextArea(null, "", Font.PLAIN, foreground, fontSize);
            hiddenArea = EquityCurvePanel.createTextArea(null, "", Font.PLAIN, muted, fontSize);
            avgRArea = EquityCurvePanel.createTextArea(null, "", Font.PLAIN, muted, fontSize);
            detailArea = EquityCurvePanel.createTextArea(null, "", Font.PLAIN, foreground, fontSize);
            measureArea = EquityCurvePanel.createTextArea(null, "", Font.PLAIN, foreground, fontSize);
            pnlBar = new PnlBar(border, maxAbsPnl, fontSize);
            // The order within these arrays is the visual order layoutRows uses. measureArea
            // appears in neither array and is not added to the panel.
            topAreas = new JTextArea[] { titleArea, pnlArea, tradesArea, winRateArea };
            bottomAreas = new JTextArea[] { detailArea, hiddenArea, avgRArea };
            add(titleArea);
            add(pnlArea);
            add(tradesArea);
            add(winRateArea);
            add(pnlBar);
            add(detailArea);
            add(hiddenArea);
            add(avgRArea);
        }

        @Override public Component getListCellRendererComponent(JList<? extends TradeStats.GroupRow> list,
                                                                TradeStats.GroupRow value, int index,
                                                                boolean selected, boolean focused) {
            return configure(list, value, index, selected, focused);
        }

        /**
         * Fills every area from the row and returns this same panel, so the JList reuses one
         * component for all rows; totalHeight also calls this directly to measure. Visibility is
         * reset on each call because the component is shared. hiddenArea is always hidden, the Avg
         * R line follows showDetails, and the sample line shows only when it is non-empty.
         */
        public Component configure(JList<? extends TradeStats.GroupRow> list,
                                   TradeStats.GroupRow value, int index,
                                   boolean selected, boolean focused) {
            width = list.getWidth() > 0 ? list.getWidth() : 276;
            setOpaque(true);
            setBackground(selected ? selectedColor : baseColor);
            applyBold(list.getFont());
            titleArea.setText(setupLabel(value.getLabel()));
            pnlArea.setText(formatPnl(value.getTotalPnl()));
            // The P&L color is computed after the background is set, because barColor receives the
            // row's current background.
            pnlArea.setForeground(barColor(value.getTotalPnl(), list.getForeground(), getBackground()));
            tradesArea.setText(ReportFormat.formatTrades(value.getTradeCount()));
            winRateArea.setText("Win rate " + formatR(value.getWinRate()));
            hiddenArea.setText("");
            avgRArea.setText(ReportFormat.avgRSummary(value.getAverageRisk(),
                    value.getRiskCount(), value.getTradeCount()));
            hiddenArea.setVisible(false);
            avgRArea.setVisible(showDetails);
            String details = ReportFormat.sampleLine(value);
            detailArea.setText(details);
            detailArea.setVisible(!details.isEmpty());
            pnlBar.value = value.getTotalPnl();
            return this;
        }

        /**
         * Mirrors the list font's bold state onto the plain areas only; the title and P&L areas
         * stay bold. deriveFont(int) keeps each area's size, and the check skips re-deriving when
         * the style already matches.
         */
        private void applyBold(Font listFont) {
            boolean bold = listFont != null && listFont.isBold();
            for (JTextArea area : new JTextArea[] { tradesArea, winRateArea, hiddenArea, avgRArea, detailArea }) {
                if (area.getFont().isBold() != bold) {
                    area.setFont(area.getFont().deriveFont(bold ? Font.BOLD : Font.PLAIN));
                }
            }
        }

        @Override public Dimension getPreferredSize() {
            return new Dimension(width, layoutRows(width, false));
        }

        @Override public void doLayout() {
            layoutRows(Math.max(1, getWidth()), true);
        }

        /**
         * The same code both measures (place false) and places (place true), so the preferred
         * height and the actual layout agree. Worked example with content width 264, gap 6 and
         * natural widths 120, 70, 60 and 90: title spans 0–120, P&L starts at 126, and trades
         * starts at 202 and ends at 262, which fits. Win rate would start at 268 and overflow, so
         * it drops to a new row 3 pixels below the tallest area of the first row.
         */
        private int layoutRows(int outerWidth, boolean place) {
            Insets insets = getInsets();
            int contentWidth = Math.max(1, outerWidth - insets.left - insets.right);
            int y = insets.top, x = 0, rowHeight = 0;
            // Horizontal gap between top cells: at least 6 pixels, growing to half the title font
            // size.
            int gap = Math.max(6, titleArea.getFont().getSize() / 2);
            for (JTextArea area : topAreas) {
                // The natural single-line width is measured on the scratch area with wrapping off,
                // so the preferred width is the unbroken text width.
                measureArea.setFont(area.getFont()); measureArea.setText(area.getText());
                measureArea.setLineWrap(false);
                int natural = measureArea.getPreferredSize().width;
                int cellWidth = Math.min(contentWidth, natural);
                // A cell moves to a new row only when something already sits on the current row. A
                // single over-wide cell stays where it is and is capped at the content width.
                if (x > 0 && x + cellWidth > contentWidth) {
                    y += rowHeight + 3;
                    x = 0; rowHeight = 0;
                }
                // Only true overflow wraps.
                area.setLineWrap(natural > contentWidth);
                int height = EquityCurvePanel.measureTextArea(area, measureArea, cellWidth);
                if (place) area.setBounds(insets.left + x, y, cellWidth, height);
                x += cellWidth + gap;
                rowHeight = Math.max(rowHeight, height);
            }
            // Closes the last top row. The bar then gets the full content width and a fixed
            // 10-pixel height.
            y += rowHeight + 3;
            if (place) pnlBar.setBounds(insets.left, y, contentWidth, 10);
            y += 10;
            for (JTextArea area : bottomAreas) {
                // Hidden areas add neither height nor gap, so an empty sample line or a disabled
                // Avg R line shrinks the row.
                if (!area.isVisible()) continue;
                y += 3;
                int height = EquityCurvePanel.measureTextArea(area, measureArea, contentWidth);
                if (place) area.setBounds(insets.left, y, contentWidth, height);
                y += height;
            }
            return y + insets.bottom;
        }
    }

    /**
     * Horizontal bar centred on zero. Losses grow leftward from the centre line and gains
     * rightward, with length proportional to the value over the shared maxAbsPnl.
     */
    private static final class PnlBar extends JPanel {
        private final Color border;
        private final double maxAbsPnl;
        /**
         * Total P&L of the row currently being rendered, set by RowRenderer.configure before
         * painting.
         */
        private double value;

        PnlBar(Color border, double maxAbsPnl, int fontSize) {
            this.border = border;
            this.maxAbsPnl = maxAbsPnl;
            setOpaque(false);
            setFont(getFont().deriveFont((float) fontSize));
            setPreferredSize(new Dimension(120, 10));
        }

        @Override protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics);
            Graphics2D g = (Graphics2D) graphics;
            Object old = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
            try {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                // Subtracting one from the size keeps the outline's right and bottom edges inside
                // the component.
                int width = Math.max(0, getWidth() - 1), height = Math.max(0, getHeight() - 1);
                int center = width / 2;
                g.setColor(border);
                g.drawRoundRect(0, 0, width, height, Math.min(8, height), Math.min(8, height));
                g.drawLine(center, 1, center, Math.max(1, height - 1));
                // For a non-finite or near-zero value, or when no row has a finite non-zero P&L,
                // only the outline and centre line are drawn.
                if (!Double.isFinite(value) || Math.abs(value) < 1e-9 || maxAbsPnl <= 0) return;
                int maxHalf = width / 2 - 3;
                // Example: a bar 264 pixels wide gives width 263, centre 131 and maxHalf 128. A
                // value of -50 with maxAbsPnl 200 gives length round(128 × 0.25) = 32, drawn from
                // x 99 to the centre. Any non-zero value gets at least 2 pixels, and the largest
                // row reaches maxHalf.
                int length = Math.max(2, (int) Math.round(maxHalf * Math.abs(value) / maxAbsPnl));
                g.setColor(value < 0 ? new Color(238, 103, 103) : new Color(68, 210, 125));
                // Gains start one pixel right of the centre line so they do not cover it.
                int x = value < 0 ? center - length : center + 1;
                g.fillRoundRect(x, 1, length, Math.max(1, height - 1),
                        Math.min(8, height), Math.min(8, height));
            } finally {
                // Restores the caller's antialiasing hint even after the early return,
                // substituting the default when no hint was reported.
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        old == null ? RenderingHints.VALUE_ANTIALIAS_DEFAULT : old);
            }
        }
    }

    /**
     * Set only in column mode. refresh uses it to toggle detail lines; when it is null, refresh
     * just repaints.
     */
    private BarRowList barList;

    /**
     * Text color for the P&L amount. Zero and non-finite values use the plain foreground;
     * otherwise the theme's up or down color for the given background is used, with the palette
     * picked from the foreground.
     */
    private static Color barColor(double value, Color foreground, Color background) {
        if (!Double.isFinite(value) || Math.abs(value) <= 1e-9) return foreground;
        Theme palette = Theme.byBrightnessSum(foreground);
        return value > 0 ? ThemeApplier.upColor(palette, background)
                : ThemeApplier.downColor(palette, background);
    }
    /**
     * True for the column shape; it switches sizing and layout over to this class's layoutRows.
     */
    private final boolean barMode;
    /**
     * Scratch text area that layoutRows uses to measure text-area heights. It is null in the
     * default shape, where layoutRows is never called.
     */
    private final JTextArea summary;
    /**
     * Number of rows passed in, or 0 when rows was null.
     */
    private final int rowCount;

    /**
     * Default shape, with rows not highlighted.
     */
    PerformancePanel(String title, List<TradeStats.GroupRow> rows, int limit, int selectedTrades,
                     String basisLabel, int fontSize, Color foreground, Color muted,
                     Color background, Color border, StatHelpTooltips tooltips) {
        this(title, rows, limit, selectedTrades, basisLabel, fontSize, foreground, muted,
                background, border, tooltips, false);
    }

    PerformancePanel(String title, List<TradeStats.GroupRow> rows, int limit, int selectedTrades,
                     String basisLabel, int fontSize, Color foreground, Color muted,
                     Color background, Color border, StatHelpTooltips tooltips, boolean columnLayout) {
        this(title, rows, limit, selectedTrades, basisLabel, fontSize, foreground, muted,
                background, border, tooltips, columnLayout, false);
    }

    /**
     * rowHighlighted sets the starting Avg R visibility in column mode. limit caps the visible
     * rows in the default shape, and selectedTrades appears only in the empty-case description.
     */
    PerformancePanel(String title, List<TradeStats.GroupRow> rows, int limit, int selectedTrades,
                     String basisLabel, int fontSize, Color foreground, Color muted,
                     Color background, Color border, StatHelpTooltips tooltips,
                     boolean columnLayout, boolean rowHighlighted) {
        super(new BorderLayout(0, Math.max(3, fontSize / 4)));
        setName("analyticsPerformanceGroup:" + title);
        barMode = columnLayout;
        summary = columnLayout ? EquityCurvePanel.createTextArea(
                null, "", Font.PLAIN, foreground, fontSize) : null;
        // With a null layout, the BorderLayout constraints passed to add below are ignored.
        // Children keep their add order, which layoutRows uses as the top-to-bottom order.
        if (columnLayout) setLayout(null);
        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder(2, 2, 4, 2));
        // Null rows are treated as empty, so the "No trades match" branch runs.
        rows = rows == null ? List.of() : rows;
        rowCount = rows.size();
        boolean plainRows = !columnLayout;
        JComponent screenHeader = columnLayout
                ? EquityCurvePanel.createTextArea(null, title, Font.BOLD, foreground, fontSize)
                : newLabel(title, Font.BOLD, foreground, fontSize);
        add(screenHeader, BorderLayout.NORTH);
        tooltips.attach(screenHeader, title);
        StringBuilder description = new StringBuilder(title).append(" performance. ");

        if (rows.isEmpty()) {
            JComponent empty = columnLayout
                    ? EquityCurvePanel.createTextArea(null, "No trades match your Stats filters.",
                    Font.PLAIN, muted, fontSize)
                    : newLabel("No trades match your Stats filters.", Font.PLAIN, muted, fontSize);
            empty.setName("analyticsPerformanceUnavailable:" + title);
            add(empty, BorderLayout.CENTER);
            description.append("No trades match your Stats filters. 0 of ")
                    .append(selectedTrades).append(" selected.");
        } else {
            DefaultListModel<TradeStats.GroupRow> model = new DefaultListModel<>();
            for (TradeStats.GroupRow row : rows) model.addElement(row);
            // Largest absolute finite total across rows, shared by every bar so lengths compare
            // across groups. NaN and infinite totals are skipped, and if every total is zero the
            // bars draw no fill.
            double maxAbsPnl = 0;
            for (TradeStats.GroupRow row : rows) {
                if (Double.isFinite(row.getTotalPnl())) {
                    maxAbsPnl = Math.max(maxAbsPnl, Math.abs(row.getTotalPnl()));
                }
            }
            JList<TradeStats.GroupRow> list;
            if (columnLayout) {
                BarRowList barRows = new BarRowList(model, fontSize, foreground, muted, background,
                        border, maxAbsPnl, rowHighlighted);
                list = barRows;
                barList = barRows;
            } else {
                list = plainRows
                        ? new PlainRowList(model, fontSize, foreground, muted, background, border, maxAbsPnl)
                        : new com.calnera.bookmap.pipper.ui.HoverTips.HoverList<>(model);
            }
            list.setName("analyticsPerformanceRows:" + title);
            list.setOpaque(false);
            list.setBackground(background);
            list.setForeground(foreground);
            // Same per-channel lift as RowRenderer's selection tint.
            list.setSelectionBackground(new Color(
                    Math.min(255, background.getRed() + 18),
                    Math.min(255, background.getGreen() + 24),
                    Math.min(255, background.getBlue() + 28)));
            list.setSelectionForeground(foreground);
            // Column mode asks for every row because it has no scroll pane. Otherwise the visible
            // count is limit, bounded by the row count and at least 1.
            list.setVisibleRowCount(columnLayout ? rows.size() : Math.max(1, Math.min(limit, rows.size())));
            list.getAccessibleContext().setAccessibleName(title + " performance rows");
            tooltips.attach(list, "Performance bars");
            if (columnLayout) {
                // Column layout shows the list directly, without a scroll pane.
                add(list, BorderLayout.CENTER);
            } else {
                JScrollPane scroller = new JScrollPane(list,
                        JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
                scroller.setBorder(BorderFactory.createLineBorder(border));
                // Viewport sizing example: fontSize 12, limit 5 and 8 rows give 5 visible rows,
                // width max(260, 288) = 288, and height 5 × max(72, 78) + 2 = 392.
                int visibleRows = Math.max(1, Math.min(limit, rows.size()));
                scroller.setPreferredSize(new Dimension(
                        Math.max(260, fontSize * 24), visibleRows * Math.max(fontSize * 6, 78) + 2));
                add(scroller, BorderLayout.CENTER);
            }
            if (!columnLayout) {
                JLabel coverage = newLabel("Each row: trades, win rate, P&L and Avg R.", Font.PLAIN, muted, fontSize);
                coverage.setName("analyticsPerformanceCoverage:" + title);
                tooltips.attach(coverage, "Coverage");
                com.calnera.bookmap.pipper.ui.HtmlLabels.autoFit(coverage, fontSize * 34);
                add(coverage, BorderLayout.SOUTH);
            }
            // Each row adds a sentence group to the accessible description, so assistive tools get
            // the same figures the bars show.
            for (TradeStats.GroupRow row : rows) appendRow(description, row, basisLabel);
        }
        getAccessibleContext().setAccessibleName(title + " performance");
        getAccessibleContext().setAccessibleDescription(description.toString());
    }

    int rowCount() { return rowCount; }

    /**
     * Only column mode has a BarRowList; the default shape ignores the flag and just repaints.
     */
    void refresh(boolean rowHighlighted) {
        if (barList != null) barList.setHighlight(rowHighlighted);
        revalidate();
        repaint();
    }

    /**
     * In column mode the preferred height is measured at the current width, or at 280 before the
     * first layout, because wrapping makes height depend on width.
     */
    @Override public Dimension getPreferredSize() {
        return barMode
                ? new Dimension(getWidth() > 0 ? getWidth() : 280,
                layoutRows(getWidth() > 0 ? getWidth() : 280, false))
                : super.getPreferredSize();
    }

    @Override public Dimension getMinimumSize() {
        // A 1-pixel minimum width lets parents shrink the panel horizontally while it keeps its
        // full measured height.
        return barMode ? new Dimension(1, getPreferredSize().height) : super.getMinimumSize();
    }

    @Override public void doLayout() {
        if (barMode) layoutRows(Math.max(1, getWidth()), true);
        else super.doLayout();
    }

    @Override public void setBounds(int x, int y, int width, int height) {
        // The width is compared before super.setBounds changes it. A new width changes the
        // wrapping and therefore the preferred height, which is why the panel revalidates.
        boolean widthChanged = width != getWidth();
        super.setBounds(x, y, width, height);
        if (barMode && widthChanged) revalidate();
    }

    /**
     * Stacks every child at full content width with 4 pixels between them. BarRowList reports its
     * summed row height, and every other child is a JTextArea measured against summary. The result
     * drops the trailing gap and adds the bottom inset.
     */
    private int layoutRows(int width, boolean place) {
        Insets insets = getInsets();
        int contentWidth = Math.max(1, width - insets.left - insets.right);
        int y = insets.top;
        for (Component component : getComponents()) {
            int rowHeight = component instanceof BarRowList
                    ? ((BarRowList) component).totalHeight(contentWidth)
                    : EquityCurvePanel.measureTextArea((JTextArea) component, summary, contentWidth);
            if (place) {
                component.setBounds(insets.left, y, contentWidth, rowHeight);
                ((Container) component).doLayout();
            }
            y += rowHeight + 4;
        }
        return y - 4 + insets.bottom;
    }

    private static void appendRow(StringBuilder description, TradeStats.GroupRow row, String basisLabel) {
        description.append(setupLabel(row.getLabel())).append(". ")
                .append(ReportFormat.formatTrades(row.getTradeCount())).append(". ")
                .append(ReportFormat.winRateSummary(
                        row.getWinCount(), row.getLossCount(),
                        Math.max(0, row.getClosedCount() - row.getWinCount() - row.getLossCount()))).append(". ")
                .append(basisLabel).append(" P&L ").append(formatPnl(row.getTotalPnl())).append(". ")
                .append(ReportFormat.avgRSummary(row.getAverageRisk(),
                        row.getRiskCount(), row.getTradeCount())).append(". ")
                .append(ReportFormat.sampleLine(row)).append(' ');
    }

    private static JLabel newLabel(String text, int style, Color foreground, int fontSize) {
        JLabel label = new JLabel(text);
        label.setForeground(foreground);
        label.setFont(label.getFont().deriveFont(style, fontSize));
        return label;
    }

    /**
     * Maps "(no setup)" to "Untagged" and null or blank to "Not recorded"; any other label passes
     * through unchanged.
     */
    private static String setupLabel(String label) {
        if ("(no setup)".equals(label)) return "Untagged";
        return label == null || label.isBlank() ? "Not recorded" : label;
    }

    private static String formatR(double value) {
        return ReportFormat.formatPercent(value);
    }

    private static String formatPnl(double value) {
        // Non-finite totals read "No dollar amounts" instead of a formatted number.
        return Double.isFinite(value) ? ReportFormat.formatMoney(value) : "No dollar amounts";
    }
}

/*
 * Builds an equity chart card: a column of wrapped, read-only text areas around an inner plot. The
 * text areas hold the totals, the high/low range, an axis caption, coverage and gap notes; the
 * plot draws two cumulative P&L lines, the first solid over a filled area and the second dashed.
 * The outer panel lays out its own children, measuring each text area at the current width, so the
 * card's height follows how its text wraps. setFilter narrows the plot to a date range while the
 * totals and summary text keep describing the full curves. The plot caches its geometry in
 * doLayout and paintComponent only reads it, so a filter change must be followed by a layout pass,
 * which setFilter requests through revalidate.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JToolTip;

import com.calnera.bookmap.pipper.analytics.chart.PeriodRange.DateRange;
import com.calnera.bookmap.pipper.ui.HoverTips;
import com.calnera.bookmap.pipper.ui.TextAreaStyles;

final class EquityCurvePanel extends JPanel {
    /**
     * These static colors are the palette used when the passed grid color is light; the dark case
     * takes its colors from Theme.LIGHT instead.
     */
    static final Color background = new Color(20, 25, 34);
    static final Color green = new Color(34, 211, 153);
    static final Color cyan = new Color(26, 163, 153);
    static final Color grid = new Color(42, 55, 68);
    static final Color text = new Color(190, 203, 219);

    private static final Color muted = new Color(139, 155, 176);

    /**
     * Vertical spacing between stacked children: a third of the base font size with a floor of 4
     * pixels, so base 18 gives 6.
     */
    private final int gap;
    private final EquityPlot plot;
    /**
     * Set by setFilter; when true, the placing pass of layoutChildren gives any spare panel height
     * to the plot instead of leaving it empty below the text.
     */
    private boolean fillRemaining;

    @Override
    public JToolTip createToolTip() {
        return StatHelpTooltips.createTooltip(this);
    }

    @Override
    public Point getToolTipLocation(MouseEvent event) {
        return StatHelpTooltips.tooltipPosition(this, event);
    }

    /**
     * Chooses labels from the callout's prefix: "Estimated" or "Net estimate" names the second
     * curve "Net estimate", and a "Gross" prefix selects the gross curve for the high/low line.
     * The callout itself becomes the drawing text in the accessible description, and startsWith
     * means it must not be null.
     */
    EquityCurvePanel(TradeSummaries.Curve first, TradeSummaries.Curve second, String callout, int base, Color grid,
            Color green, Color cyan, Color danger, Color warning) {
        this(first, second, "Gross", isEstimate(callout) ? "Net estimate" : "Net",
                callout.startsWith("Gross"), isEstimate(callout) ? "Net estimate"
                        : callout.startsWith("Net") ? "Net" : "Gross",
                " The difference is not total fees.", callout, base, grid, green, cyan, danger, warning);
    }

    EquityCurvePanel(TradeSummaries.Curve gross, TradeSummaries.Curve net, String firstName, String secondName,
            boolean activeGross, String axis, String gapNote, String drawing, int base, Color grid, Color green,
            Color cyan, Color danger, Color warning) {
        HoverTips.attachTreeToOwner(this, true);
        setName("quickGraphic:Equity Curve");
        setFont(getFont().deriveFont((float) base));
        setOpaque(false);
        setLayout(null);
        gap = Math.max(4, base / 3);

        // The selected curve alone supplies the high/low line and the start value in the
        // accessible text; the two totals lines always describe both curves.
        TradeSummaries.Curve selected = activeGross ? gross : net;
        boolean visibleData = selected != null && !selected.points().isEmpty();
        String firstTotal = totalLabel(firstName, gross) + " (solid)";
        String secondTotal = totalLabel(secondName, net) + " (dashed)";
        String range = visibleData ? axis + " high "
                + formatDollars(selected.peak()) + " | low " + formatDollars(selected.trough()) : "";
        String coverage = firstName + ": " + tradeSummary(gross) + "; " + secondName + ": " + tradeSummary(net);
        // Only the gross curve's excluded count feeds the close-time note, so 3 gives "3 trades
        // have no close time."
        int missing = gross == null ? 0 : gross.excluded();
        // A curve is partial when it has fewer plotted points than evaluated trades, such as 40 of
        // 42; either curve being partial adds the note followed by the caller's gapNote.
        boolean partial = gross != null && gross.pointCount() < gross.evaluated()
                || net != null && net.pointCount() < net.evaluated();
        String detail = partial ? "Partial totals leave out trades with no dollar amount." + gapNote : "";
        if (missing > 0) {
            detail += " " + tradeCount(missing) + (missing == 1 ? " has" : " have") + " no close time.";
        }
        // A channel sum below 384, half of 765, marks the passed grid color as dark; the default
        // grid color sums to 42+55+68=165, so its colors come from Theme.LIGHT.
        boolean dark = grid.getRed() + grid.getGreen() + grid.getBlue() < 384;
        Theme direct = dark ? Theme.LIGHT : Theme.DARK;
        Color panel = dark ? direct.hover : background;
        Color quiet = dark ? direct.labelText : muted;
        Color accentGreen = dark ? direct.accentColor(Theme.Accent.GREEN) : EquityCurvePanel.green;
        Color accentCyan = dark ? direct.accentColor(Theme.Accent.CYAN) : EquityCurvePanel.cyan;
        setBackground(panel);

        // layoutChildren stacks components in the order they are added, so this order places the
        // totals, the optional range, the plot, the "Trades" caption, the coverage line and the
        // optional gaps note from top to bottom.
        add(createTextArea("quickEquityGrossTotal", firstTotal, Font.BOLD,
                dark ? direct.labelText : accentGreen, base));
        add(createTextArea("quickEquityNetTotal", secondTotal, Font.BOLD,
                dark ? direct.labelText : accentCyan, base));
        if (visibleData) {
            add(createTextArea("quickEquityRange", range, Font.PLAIN, quiet, base));
        }
        plot = new EquityPlot(gross, net, base, panel, quiet, accentGreen, accentCyan,
                dark ? direct.muted : EquityCurvePanel.grid);
        add(plot);
        add(createTextArea("quickEquityAxis", "Trades", Font.PLAIN, quiet, base));
        add(createTextArea("quickEquityCoverage", coverage, Font.PLAIN, dark ? direct.muted : text, base));
        if (!detail.isEmpty()) {
            add(createTextArea("quickEquityGaps", detail, Font.PLAIN, quiet, base));
        }
        // The accessible name repeats all visible text, even empty range or detail pieces, and
        // appends the unit note for the larger magnitude tier of the two curves.
        String accessible = "Equity Curve. " + firstTotal + ". " + secondTotal + ". " + range
                + ". " + coverage + ". " + detail + ". " + drawing + ". Start "
                + formatDollars(selected == null ? 0 : selected.baseline())
                + ". Trade close order uses equal spacing, not elapsed time. Cumulative P&L is not account balance. Missing P&L breaks each line independently."
                + axisNote(Math.max(magnitudeTier(gross), magnitudeTier(net)));
        getAccessibleContext().setAccessibleName(accessible);
        getAccessibleContext().setAccessibleDescription(accessible);
    }

    /**
     * A null or empty curve reads "no trades to show" instead of a dollar total.
     */
    private static String totalLabel(String name, TradeSummaries.Curve data) {
        String value = data == null || data.points().isEmpty() ? "no trades to show" : formatDollars(data.finalValue());
        return name + " P&L: " + value;
    }

    /**
     * The flag is stored before the range is applied; revalidate then leads to doLayout, which
     * rebuilds the plot's paths from the narrowed point lists.
     */
    void setFilter(DateRange range, boolean globalFilterActive) {
        fillRemaining = globalFilterActive;
        plot.applyFilter(range);
        revalidate();
        repaint();
    }

    /**
     * Shows a single count when every evaluated trade has a point, as in "12 trades shown", and
     * otherwise "10 of 12 trades shown"; a null curve reads "0 trades shown".
     */
    private static String tradeSummary(TradeSummaries.Curve data) {
        int shown = data == null ? 0 : data.pointCount();
        int total = data == null ? 0 : data.evaluated();
        String filledCount = shown == total ? tradeCount(shown) : shown + " of " + tradeCount(total);
        return filledCount + " shown";
    }

    private static String tradeCount(int count) {
        return count + " trade" + (count == 1 ? "" : "s");
    }

    /**
     * Returns a transparent, non-editable, non-focusable wrapping label. Because of the
     * NEVER_UPDATE caret, setting text does not move the caret or scroll to it, and the null
     * highlighter means nothing can be shown as selected.
     */
    static JTextArea createTextArea(String name, String value, int style, Color color, int base) {
        JTextArea area = new JTextArea() {
            @Override
            public javax.swing.JToolTip createToolTip() {
                return StatHelpTooltips.createTooltip(this);
            }

            @Override
            public java.awt.Point getToolTipLocation(java.awt.event.MouseEvent event) {
                return StatHelpTooltips.tooltipPosition(this, event);
            }
        };
        javax.swing.text.DefaultCaret caret = new javax.swing.text.DefaultCaret();
        caret.setUpdatePolicy(javax.swing.text.DefaultCaret.NEVER_UPDATE);
        area.setCaret(caret);
        HoverTips.attachTreeToOwner(area, true);
        area.setText(value);
        area.setName(name);
        area.setFont(area.getFont().deriveFont(style, base));
        area.setForeground(color);
        TextAreaStyles.makeTransparent(area);
        area.setMargin(new Insets(0, 0, 0, 0));
        area.setEditable(false);
        area.setFocusable(false);
        area.setHighlighter(null);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.getAccessibleContext().setAccessibleName(value);
        return area;
    }

    @Override
    public java.awt.Dimension getPreferredSize() {
        // The parent's inner width is used so the card fills its container; before the parent has
        // a size, the width falls back to 280 pixels.
        int width = getParent() != null && getParent().getWidth() > 0
                ? getParent().getWidth() - getParent().getInsets().left - getParent().getInsets().right
                : 280;
        // The height comes from a measuring pass at that width, so the card grows taller as it
        // narrows and its text wraps onto more lines.
        return new java.awt.Dimension(Math.max(1, width), layoutChildren(Math.max(1, width), false));
    }

    @Override
    public java.awt.Dimension getMinimumSize() {
        // A minimum width of 1 lets containers shrink the card sideways while it keeps its full
        // measured height.
        return new java.awt.Dimension(1, getPreferredSize().height);
    }

    int heightForWidth(int width) {
        return layoutChildren(Math.max(1, width), false);
    }

    @Override
    public void doLayout() {
        layoutChildren(Math.max(1, getWidth()), true);
    }

    /**
     * Both modes walk the children in the order they were added, summing each height plus the gap
     * and dropping the last gap; heights 20, 180 and 20 with gap 6 give 232. With fillRemaining
     * on, the placing pass first runs in measuring mode to find the natural height and gives only
     * the plot the difference. A 300-pixel panel with a natural height of 232 gets 68 extra plot
     * pixels, and a shorter panel gets none.
     */
    private int layoutChildren(int width, boolean place) {
        int y = 0;
        int extra = fillRemaining && place ? Math.max(0, getHeight() - layoutChildren(width, false)) : 0;
        // A scratch text area is used for measuring so the real areas are never resized during
        // measuring passes; its size-13 font is replaced by each child's font in measureTextArea.
        JTextArea measure = createTextArea(null, "", Font.PLAIN, getForeground(), 13);
        for (java.awt.Component child : getComponents()) {
            int height = child instanceof JTextArea
                    ? measureTextArea((JTextArea) child, measure, width)
                    : child.getPreferredSize().height + (child == plot ? extra : 0);
            if (place) {
                child.setBounds(0, y, width, height);
                ((java.awt.Container) child).doLayout();
            }
            y += height + gap;
        }
        return Math.max(0, y - gap);
    }

    /**
     * Copies every property that affects wrapped height onto the scratch area, then gives it the
     * target width and a near-zero height, so its preferred height is that of the text wrapped at
     * that width.
     */
    static int measureTextArea(JTextArea actual, JTextArea measure, int width) {
        measure.setFont(actual.getFont());
        measure.setBorder(actual.getBorder());
        measure.setMargin(actual.getMargin());
        measure.setLineWrap(actual.getLineWrap());
        measure.setWrapStyleWord(actual.getWrapStyleWord());
        measure.setText(actual.getText());
        java.awt.Insets insets = measure.getInsets();
        measure.setSize(Math.max(1, width), insets.top + insets.bottom + 1);
        return measure.getPreferredSize().height;
    }

    private static String formatDollars(double value) {
        return ReportFormat.formatMoney(value);
    }

    /**
     * Picks the power-of-thousand bucket of the larger absolute extreme; a peak of 2,500,000 with
     * a trough of -40,000 gives tier 2, and a null curve counts as 0.
     */
    private static int magnitudeTier(TradeSummaries.Curve data) {
        double amount = data == null ? 0 : Math.max(Math.abs(data.peak()), Math.abs(data.trough()));
        return amount >= 1_000_000_000_000d ? 4 : amount >= 1_000_000_000d ? 3
                : amount >= 1_000_000d ? 2 : amount >= 1_000d ? 1 : 0;
    }

    /**
     * The tier indexes the unit names, so tier 2 appends " Axis labels: M = millions of dollars."
     * and tier 0 appends nothing; the names match the suffixes EquityPlot uses.
     */
    private static String axisNote(int tier) {
        return tier == 0 ? "" : " Axis labels: "
                + new String[] { "", "K = thousands", "M = millions", "B = billions", "T = trillions" }[tier]
                + " of dollars.";
    }

    private static boolean isEstimate(String callout) {
        return callout.startsWith("Estimated") || callout.startsWith("Net estimate");
    }

    /**
     * Holds the full point lists of both curves plus the visible sublists chosen by applyFilter;
     * doLayout turns the visible points into pixel paths and markers that paintComponent draws.
     */
    private static final class EquityPlot extends JPanel {
        private static final BasicStroke solidStroke = new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        private static final BasicStroke dashedStroke = new BasicStroke(2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND,
                10f, new float[] { 8f, 5f }, 0f);

        /**
         * Filled once in the constructor; visibleSolid and visibleDashed are either these lists or
         * subList views of them.
         */
        private final List<TradeSummaries.Point2> solidTrades;
        private final List<TradeSummaries.Point2> dashedTrades;
        private List<TradeSummaries.Point2> visibleSolid;
        private List<TradeSummaries.Point2> visibleDashed;
        /**
         * The first curve's evaluated trade count, used as the x-axis maximum when no filter is
         * set.
         */
        private final int closedCount;
        private final int plotHeight;
        /**
         * A null curve adds 0 to both the peak and the trough, so the range then includes zero.
         */
        private final double high;
        private final double low;
        private final Color fillColor;
        private final Color gridColor;
        private final Color labelColor;
        private final Color solidColor;
        private final Color dashedColor;
        private final List<Path2D> solidPaths = new ArrayList<>();
        private final List<Path2D> dashedPaths = new ArrayList<>();
        private final List<Path2D> fillPaths = new ArrayList<>();
        private int[] solidMarkers = new int[0];
        private int[] dashedMarkers = new int[0];
        private final String[] axisLabels;
        private final int[] gridY;
        private final boolean[] showLabel;
        private String maxLabel;
        /**
         * Starts at "0" because the unfiltered x axis begins at trade order 0.
         */
        private String minLabel = "0";
        private int minOrder;
        private int maxOrder;
        private int labelWidth;
        private int lineHeight;
        private int plotWidth;
        private int plotAreaHeight;
        private int zeroY;
        private int maxLabelWidth;
        private boolean hasData;

        @Override
        public javax.swing.JToolTip createToolTip() {
            return StatHelpTooltips.createTooltip(this);
        }

        @Override
        public java.awt.Point getToolTipLocation(java.awt.event.MouseEvent event) {
            return StatHelpTooltips.tooltipPosition(this, event);
        }

        EquityPlot(TradeSummaries.Curve first, TradeSummaries.Curve second, int base, Color background, Color muted,
                Color green, Color cyan, Color gridColor) {
            HoverTips.attachTreeToOwner(this, true);
            setName("quickEquityPlot");
            setFont(getFont().deriveFont((float) base));
            labelColor = muted;
            setBackground(background);
            solidColor = green;
            dashedColor = cyan;
            // An alpha of 27 out of 255, about 11% opacity, tints the area under the solid line.
            fillColor = withAlpha(solidColor, 27);
            // The points are copied into new lists, so the subList views made by applyFilter rest
            // on this plot's own data.
            solidTrades = first == null ? List.of()
                    : java.util.Collections.unmodifiableList(new ArrayList<>(first.points()));
            dashedTrades = second == null ? List.of()
                    : java.util.Collections.unmodifiableList(new ArrayList<>(second.points()));
            visibleSolid = solidTrades;
            visibleDashed = dashedTrades;
            closedCount = first == null ? 0 : first.evaluated();
            high = Math.max(first == null ? 0 : first.peak(), second == null ? 0 : second.peak());
            low = Math.min(first == null ? 0 : first.trough(), second == null ? 0 : second.trough());
            this.gridColor = gridColor;
            setOpaque(false);
            // Axis labels scale by the larger tier of the two curves; tier 2 gives a unit of
            // 1,000,000 and the suffix "M".
            int smallDollarTier = Math.max(magnitudeTier(first), magnitudeTier(second));
            double axisUnit = Math.pow(1000, smallDollarTier);
            String axisSuffix = new String[] { "", "K", "M", "B", "T" }[smallDollarTier];
            maxLabel = Integer.toString(closedCount);
            // The plot is at least 180 pixels tall, or nine times the base size when that is
            // larger, so base 24 gives 216.
            plotHeight = Math.max(180, base * 9);
            maxOrder = closedCount;
            // A flat range gets one label at 0 because there is nothing to divide; otherwise five
            // labels step evenly from high to low, so high 1000 and low -200 give 1000, 700, 400,
            // 100 and -200.
            axisLabels = new String[high == low ? 1 : 5];
            gridY = new int[axisLabels.length];
            showLabel = new boolean[axisLabels.length];
            for (int index = 0; index < axisLabels.length; index++) {
                double value = high == low ? 0 : high - (high - low) * index / (axisLabels.length - 1.0);
                axisLabels[index] = formatAxisLabel(value, axisUnit, axisSuffix);
            }
            getAccessibleContext().setAccessibleName(
                    "Cumulative P&L in dollars. Trade close order from 0 to " + maxLabel + ".");
        }

        /**
         * A null range restores the full lists and the 0 to closedCount axis. Otherwise the x axis
         * shrinks to the smallest and largest trade index among the visible points of either
         * curve, and becomes 0 to 0 when both are empty.
         */
        void applyFilter(DateRange range) {
            visibleSolid = filterTrades(solidTrades, range);
            visibleDashed = filterTrades(dashedTrades, range);
            minOrder = 0;
            maxOrder = closedCount;
            if (range != null) {
                minOrder = Math.min(
                        visibleSolid.isEmpty() ? Integer.MAX_VALUE : visibleSolid.get(0).index(),
                        visibleDashed.isEmpty() ? Integer.MAX_VALUE : visibleDashed.get(0).index());
                maxOrder = Math.max(
                        visibleSolid.isEmpty() ? 0 : visibleSolid.get(visibleSolid.size() - 1).index(),
                        visibleDashed.isEmpty() ? 0 : visibleDashed.get(visibleDashed.size() - 1).index());
                if (minOrder == Integer.MAX_VALUE) {
                    minOrder = 0;
                }
            }
            minLabel = Integer.toString(minOrder);
            maxLabel = Integer.toString(maxOrder);
            getAccessibleContext().setAccessibleName("Cumulative P&L in dollars. Visible trade close order from "
                    + minLabel + " to " + maxLabel + ". Totals retain the full selected history.");
        }

        private static List<TradeSummaries.Point2> filterTrades(List<TradeSummaries.Point2> trades,
                DateRange range) {
            // Keeps points from the start time inclusive up to the end time exclusive; both bounds
            // come from lowerBound, so the lists must be sorted by ascending timestamp.
            return range == null ? trades
                    : trades.subList(lowerBound(trades, range.getStartMillis()),
                            lowerBound(trades, range.getEndMillis()));
        }

        /**
         * Binary search for the first position whose timestamp is not below minimum; timestamps
         * 10, 20, 30 give 1 for minimum 20 and 3 for 35. The unsigned shift keeps the midpoint
         * from overflowing.
         */
        private static int lowerBound(List<TradeSummaries.Point2> trades, long minimum) {
            int begin = 0;
            int end = trades.size();
            while (begin < end) {
                int middle = (begin + end) >>> 1;
                if (trades.get(middle).timestamp() < minimum) {
                    begin = middle + 1;
                } else {
                    end = middle;
                }
            }
            return begin;
        }

        @Override
        public java.awt.Dimension getPreferredSize() {
            // A width of 280 is nominal; the outer panel sets the real width and may add height.
            return new java.awt.Dimension(280, plotHeight);
        }

        @Override
        public void doLayout() {
            FontMetrics fontMetrics = getFontMetrics(getFont());
            labelWidth = 0;
            for (String label : axisLabels) {
                labelWidth = Math.max(labelWidth, fontMetrics.stringWidth(label));
            }
            // Leaves 10 pixels between the widest value label and the start of the plot.
            labelWidth += 10;
            lineHeight = fontMetrics.getHeight();
            maxLabelWidth = fontMetrics.stringWidth(maxLabel);
            plotWidth = Math.max(1, getWidth() - labelWidth - 8);
            // Takes away one line at the top for the highest label, one at the bottom for the
            // x-axis labels, and a 10-pixel margin.
            plotAreaHeight = Math.max(1, getHeight() - lineHeight - fontMetrics.getHeight() - 10);
            // Zero lies high/(high-low) of the way down the area; with high 1000, low -200 and a
            // 120-pixel area it sits 100 pixels below lineHeight. A flat range centers it, and the
            // 1e-9 floor avoids dividing by zero.
            zeroY = high == low
                    ? lineHeight + plotAreaHeight / 2
                    : lineHeight + (int) Math.round(high / Math.max(1e-9, high - low) * plotAreaHeight);
            hasData = !visibleSolid.isEmpty() || !visibleDashed.isEmpty();
            for (int index = 0; index < gridY.length; index++) {
                gridY[index] = gridY.length == 1 ? zeroY
                        : lineHeight + (int) Math.round(plotAreaHeight * index / (gridY.length - 1.0));
                // Labels within one font height plus 4 pixels of the zero line are hidden so they
                // do not overlap the "$0" label.
                showLabel[index] = Math.abs(zeroY - gridY[index]) >= fontMetrics.getHeight() + 4;
            }
            // Cleared here rather than in buildPaths because both calls share the list and only
            // the solid pass adds to it.
            fillPaths.clear();
            solidMarkers = buildPaths(visibleSolid, solidPaths, true);
            dashedMarkers = buildPaths(visibleDashed, dashedPaths, false);
        }

        // Markers are stored as x, y, diameter triples; a diameter of 0 draws no dot.
        private int[] buildPaths(List<TradeSummaries.Point2> trades, List<Path2D> lines, boolean fill) {
            lines.clear();
            // Limits drawn points to twice the plot width, with a floor of 64, so long histories
            // are sampled down; 5000 trades on a 400-pixel plot draw 800 points.
            int points = Math.min(trades.size(), Math.max(64, plotWidth * 2));
            int[] markers = new int[points * 3];
            int lastStreakId = -1;
            int streakStartX = 0;
            int previousX = 0;
            Path2D line = null;
            Path2D area = null;
            double valueRange = Math.max(1e-9, high - low);
            for (int index = 0; index < points; index++) {
                // Spreads the drawn points evenly over the source list with rounding, keeping the
                // first and last source points; with 5000 trades and 800 points, drawn index 1
                // maps to round(4999/799) = 6.
                int sourceIndex = points == 1 ? 0
                        : (int) Math.round(index * (trades.size() - 1.0) / (points - 1.0));
                TradeSummaries.Point2 trade = trades.get(sourceIndex);
                // x follows the trade's own index within minOrder to maxOrder, not its list
                // position, so the spacing keeps any gaps; index 30 in 20 to 70 on a 400-pixel
                // plot lands 80 pixels right of labelWidth.
                int x = labelWidth + (int) Math.round((double) (plotWidth * (trade.index() - minOrder))
                        / Math.max(1, maxOrder - minOrder));
                int y = high == low ? zeroY
                        : lineHeight + (int) Math.round((high - trade.cumulative()) / valueRange * plotAreaHeight);
                // A new segment starts when the streak id changes or the point does not continue
                // the line, so a break in one curve leaves a gap without touching the other curve.
                boolean sameLine = lastStreakId == trade.streakIndex() && trade.continuesLine();
                if (!sameLine) {
                    // The previous fill is closed down to the zero line at its last x and back to
                    // its first x, so the shading lies between that segment and zero.
                    if (area != null) {
                        area.lineTo(previousX, zeroY);
                        area.lineTo(streakStartX, zeroY);
                        area.closePath();
                        fillPaths.add(area);
                    }
                    line = new Path2D.Double();
                    line.moveTo(x, y);
                    lines.add(line);
                    streakStartX = x;
                    area = fill ? new Path2D.Double() : null;
                    if (area != null) {
                        area.moveTo(x, y);
                    }
                } else {
                    line.lineTo(x, y);
                    if (area != null) {
                        area.lineTo(x, y);
                    }
                }
                markers[index * 3] = x;
                markers[index * 3 + 1] = y;
                // A segment start gets a 5-pixel dot, the final drawn point always gets a 7-pixel
                // dot, and continuing points get none.
                markers[index * 3 + 2] = index == points - 1 ? 7 : sameLine ? 0 : 5;
                previousX = x;
                lastStreakId = trade.streakIndex();
            }
            if (area != null) {
                area.lineTo(previousX, zeroY);
                area.lineTo(streakStartX, zeroY);
                area.closePath();
                fillPaths.add(area);
            }
            return markers;
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics);
            Graphics2D graphics2D = (Graphics2D) graphics;
            // The earlier hint, color, stroke and font are saved so the finally block restores
            // them, even after the early return.
            Object antialias = graphics2D.getRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING);
            java.awt.Color previousColor = graphics2D.getColor();
            java.awt.Stroke previousStroke = graphics2D.getStroke();
            java.awt.Font previousFont = graphics2D.getFont();
            try {
                graphics2D.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING,
                        java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
                // With no visible points only antialiasing is set, and neither the grid nor the
                // axis labels appear.
                if (!hasData) {
                    return;
                }
                graphics2D.setColor(gridColor);
                graphics2D.drawLine(labelWidth, zeroY, labelWidth + plotWidth, zeroY);
                graphics2D.setFont(getFont());
                for (int index = 0; index < gridY.length; index++) {
                    graphics2D.setColor(gridColor);
                    graphics2D.drawLine(labelWidth, gridY[index], labelWidth + plotWidth, gridY[index]);
                    if (showLabel[index]) {
                        graphics2D.setColor(labelColor);
                        // Each label is drawn at x 0 with its baseline on its grid line, inside
                        // the labelWidth margin.
                        graphics2D.drawString(axisLabels[index], 0, gridY[index]);
                    }
                }
                graphics2D.setColor(labelColor);
                if (hasData) {
                    graphics2D.drawString("$0", 0, zeroY);
                }
                // The x-axis labels sit 2 pixels above the bottom edge: the minimum at the plot's
                // left, and the maximum right-aligned using the width measured in doLayout.
                graphics2D.drawString(minLabel, labelWidth, getHeight() - 2);
                graphics2D.drawString(maxLabel, labelWidth + plotWidth - maxLabelWidth, getHeight() - 2);

                // Fills are painted first so lines and dots cover them, and the dashed curve,
                // drawn last, sits above the solid one.
                graphics2D.setColor(fillColor);
                for (int index = 0; index < fillPaths.size(); index++) {
                    graphics2D.fill(fillPaths.get(index));
                }

                graphics2D.setColor(solidColor);
                graphics2D.setStroke(solidStroke);
                for (int index = 0; index < solidPaths.size(); index++) {
                    graphics2D.draw(solidPaths.get(index));
                }
                for (int index = 0; index < solidMarkers.length; index += 3) {
                    if (solidMarkers[index + 2] > 0) {
                        graphics2D.fillOval(solidMarkers[index] - solidMarkers[index + 2] / 2,
                                solidMarkers[index + 1] - solidMarkers[index + 2] / 2,
                                solidMarkers[index + 2], solidMarkers[index + 2]);
                    }
                }

                graphics2D.setColor(dashedColor);
                graphics2D.setStroke(dashedStroke);
                for (int index = 0; index < dashedPaths.size(); index++) {
                    graphics2D.draw(dashedPaths.get(index));
                }
                for (int index = 0; index < dashedMarkers.length; index += 3) {
                    if (dashedMarkers[index + 2] > 0) {
                        graphics2D.fillOval(dashedMarkers[index] - dashedMarkers[index + 2] / 2,
                                dashedMarkers[index + 1] - dashedMarkers[index + 2] / 2,
                                dashedMarkers[index + 2], dashedMarkers[index + 2]);
                    }
                }
            } finally {
                graphics2D.setFont(previousFont);
                graphics2D.setStroke(previousStroke);
                graphics2D.setColor(previousColor);
                graphics2D.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING,
                        antialias == null ? java.awt.RenderingHints.VALUE_ANTIALIAS_DEFAULT : antialias);
            }
        }

        /**
         * Unit 1 uses the report's dollar format; larger units show one decimal and the suffix, so
         * -2,500,000 with unit 1,000,000 gives "-$2.5M", and zero stays "$0".
         */
        private static String formatAxisLabel(double value, double unit, String suffix) {
            if (unit == 1) {
                return EquityCurvePanel.formatDollars(value);
            }
            if (value == 0) {
                return "$0";
            }
            // Locale.US keeps "." as the decimal separator whatever the default locale is.
            return String.format(Locale.US, "%s$%.1f%s", value < 0 ? "-" : "", Math.abs(value) / unit, suffix);
        }

        private static Color withAlpha(Color color, int alpha) {
            return new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
        }
    }
}

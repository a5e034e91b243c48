/*
 * Draws a ChartSeries as a line across the component, with optional overlays: a row of coloured
 * bars above the plot, gain/loss columns with min/max ticks that replace the line when bands are
 * set, a dashed planned line, and dashed reference lines at the series' extra values. Each setter
 * stores its series and calls revalidate and repaint, and every layout value is recomputed from
 * font metrics and the current size on each use. Painting splits the X range into pixel buckets
 * and asks each series for that bucket's extremes through lowerBound and query, so each bucket
 * costs one range query instead of a pass over its points. Hover picks the point nearest the mouse
 * X.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JToolTip;

import com.calnera.bookmap.pipper.ui.HoverTips;

/**
 * Running-total line chart with optional bars, bands and a planned line.
 */
final class RunningTotalChart extends JComponent {
    private final Color lineColor;
    private final Color textColor;
    private ChartSeries series;
    private ChartSeries bars;
    private ChartSeries planned;
    private ChartSeries gainBand;
    private ChartSeries lossBand;
    /**
     * Text built by the last getToolTipText(MouseEvent); getToolTipText() returns it while hover
     * queries are enabled.
     */
    private String tooltipText;

    RunningTotalChart(String name, int fontSize, Color lineColor, Color textColor) {
        HoverTips.setWindowBounds(this, true);
        this.lineColor = lineColor;
        this.textColor = textColor;
        setName(name);
        setFont(new Font(Font.SANS_SERIF, Font.PLAIN, fontSize));
        setForeground(lineColor);
        setPreferredSize(new Dimension(fontSize * 26, fontSize * 12));
        setMinimumSize(new Dimension(fontSize * 8, fontSize * 8));
        setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        // A non-null tooltip text registers the component with Swing's tooltip manager, so
        // hovering calls getToolTipText(MouseEvent).
        setToolTipText("");
    }

    void setSeries(ChartSeries series) {
        this.series = series;
        // The cached tooltip described a point of the previous series, so it is dropped.
        this.tooltipText = null;
        revalidate();
        repaint();
    }

    ChartSeries getSeries() {
        return series;
    }

    void setPlanned(ChartSeries planned) {
        this.planned = planned;
        revalidate();
        repaint();
    }

    ChartSeries getPlanned() {
        return planned;
    }

    /** Optional gain/loss overlays drawn as columns from the zero line. */
    void setBands(ChartSeries gainBand, ChartSeries lossBand) {
        this.gainBand = gainBand;
        this.lossBand = lossBand;
        revalidate();
        repaint();
    }

    boolean hasBands() {
        return gainBand != null || lossBand != null;
    }

    /** Optional fixed-height bars shown above the line. */
    void setBars(ChartSeries bars) {
        this.bars = bars;
        revalidate();
        repaint();
    }

    /**
     * Wide enough for the wider of the formatted min and max axis labels plus 8 px; with no finite
     * point, only a dash is measured, which also keeps minY and maxY from running on a NaN
     * minimum.
     */
    private int leftMargin() {
        FontMetrics metrics = getFontMetrics(getFont());
        if (series == null || !Double.isFinite(series.getMin())) {
            return metrics.stringWidth("—") + 8;
        }
        return Math.max(metrics.stringWidth(series.format(minY())),
                metrics.stringWidth(series.format(maxY()))) + 8;
    }

    /** Reserves one extra text row for the bars when they are shown. */
    private int topMargin() {
        // For example, a 15 px font height gives 19 px without bars and 34 px with them.
        return getFontMetrics(getFont()).getHeight() * (bars == null ? 1 : 2) + 4;
    }

    private int plotWidth() {
        // 12 px stays free on the right, and the floor of 1 keeps every later division by the plot
        // width away from zero.
        return Math.max(1, getWidth() - leftMargin() - 12);
    }

    String getHintText() {
        // Uses the series name, with the hover prompt as the default.
        return series == null ? "" : ReportFormat.orDefault(series.getName(), "Hover a point for its details.");
    }

    List<String> getHintLines() {
        return wrapText(getHintText(), getWidth() - 16);
    }

    Rectangle getHintBounds() {
        int lines = getHintLines().size();
        int height = getFontMetrics(getFont()).getHeight();
        // The hint block sits 4 px above the bottom edge, inset 8 px on each side, one font height
        // per wrapped line.
        return new Rectangle(8, getHeight() - 4 - lines * height, Math.max(1, getWidth() - 16), lines * height);
    }

    @Override
    public Dimension getPreferredSize() {
        int fontSize = getFont().getSize();
        // Wraps the hint to the parent's width once laid out, otherwise the component's own width,
        // otherwise 26 font sizes, so the height grows with the hint lines the chart will actually
        // show.
        int viewportWidth = getParent() != null && getParent().getWidth() > 0 ? getParent().getWidth() : getWidth() > 0 ? getWidth() : fontSize * 26;
        int lines = wrapText(getHintText(), viewportWidth - 16).size();
        int hintHeight = getFontMetrics(getFont()).getHeight() * lines;
        // For example, font size 12 with height 15, no bars and one hint line: 2*19 + 72 + 15 + 4
        // = 129, which is raised to the 144 floor.
        return new Dimension(fontSize * 26, Math.max(fontSize * 12, topMargin() * 2 + fontSize * 6 + hintHeight + 4));
    }

    /**
     * Greedy wrap on single spaces: a word that overflows starts a new row, and a word wider than
     * the limit still gets a row of its own. Empty text yields no rows, because the lone empty
     * word never makes a non-empty row.
     */
    private List<String> wrapText(String text, int width) {
        List<String> result = new ArrayList<>();
        String row = "";
        FontMetrics metrics = getFontMetrics(getFont());
        for (String word : text.split(" ")) {
            String candidate = row.isEmpty() ? word : row + " " + word;
            if (!row.isEmpty() && metrics.stringWidth(candidate) > Math.max(1, width)) {
                result.add(row);
                row = word;
            } else {
                row = candidate;
            }
        }
        if (!row.isEmpty()) {
            result.add(row);
        }
        return result;
    }

    private int plotHeight() {
        // The top margin is taken twice, once above and once below the plot, and the wrapped hint
        // lines come off the bottom as well.
        return Math.max(1, getHeight() - topMargin() * 2 - getFontMetrics(getFont()).getHeight() * wrapText(getHintText(), getWidth() - 16).size());
    }

    private double minX() {
        return series.getX(0);
    }

    private double maxX() {
        // Uses the last point's X because lowerBound's binary search already needs points in
        // ascending X. The +1 floor keeps toX's denominator non-zero for a single point or equal X
        // values.
        return Math.max(minX() + 1.0, series.getX(series.getPoints().size() - 1));
    }

    private double minY() {
        // Zero is always inside the range, so the axis line drawn at toY(0) stays in the plot.
        // Math.min passes NaN through, so callers first check that the series minimum is finite.
        double result = Math.min(0.0, series.getMin());
        for (ChartSeries candidate : new ChartSeries[] {planned, gainBand, lossBand}) {
            if (candidate != null && Double.isFinite(candidate.getMin())) {
                result = Math.min(result, candidate.getMin());
            }
        }
        for (int i = 0; i < series.getValueCount(); i++) {
            if (Double.isFinite(series.getValue(i))) {
                result = Math.min(result, series.getValue(i));
            }
        }
        return result;
    }

    private double maxY() {
        double result = Math.max(0.0, series.getMax());
        for (ChartSeries candidate : new ChartSeries[] {planned, gainBand, lossBand}) {
            if (candidate != null && Double.isFinite(candidate.getMax())) {
                result = Math.max(result, candidate.getMax());
            }
        }
        for (int i = 0; i < series.getValueCount(); i++) {
            if (Double.isFinite(series.getValue(i))) {
                result = Math.max(result, series.getValue(i));
            }
        }
        // Keeps the Y range at least 1 wide; a series of all zeros gets the range 0 to 1.
        return Math.max(minY() + 1.0, result);
    }

    private int toY(double value) {
        // Maps maxY to the top margin and minY to the plot bottom. For example, range -10..30,
        // plot height 100 and top margin 19 put 0 at 19 + round(30/40*100) = 94.
        return topMargin() + (int) Math.round((maxY() - value) / (maxY() - minY()) * plotHeight());
    }

    private int toX(int index) {
        // Uses the main series' X for the index, or the index itself when that point has no X.
        return leftMargin() + (int) Math.round((series.getX(index) - minX()) / (maxX() - minX()) * plotWidth());
    }

    Rectangle pointBounds(int index) {
        // A 6x6 box centred on the point, for hit areas around a plotted value.
        return new Rectangle(toX(index) - 3, toY(series.getPoints().get(index).getY()) - 3, 6, 6);
    }

    Rectangle pointBoundsAt(int index, double value) {
        return new Rectangle(toX(index) - 3, toY(value) - 3, 6, 6);
    }

    @Override
    public JToolTip createToolTip() {
        return StatHelpTooltips.createTooltip(this);
    }

    @Override
    public Point getToolTipLocation(MouseEvent event) {
        // Refreshes tooltipText for this event before StatHelpTooltips computes the position.
        getToolTipText(event);
        return StatHelpTooltips.tooltipPosition(this, event);
    }

    @Override
    public String getToolTipText() {
        // Tooltip text is only offered while hover queries are enabled.
        return HoverTips.isQueryEnabled(this) ? tooltipText : null;
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D graphics2 = (Graphics2D) graphics.create();
        try {
            graphics2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            graphics2.setFont(getFont());
            graphics2.setColor(textColor);
            // Without a finite point, minY and maxY are undefined, so only the message and hint
            // are drawn.
            if (series == null || series.getPoints().isEmpty() || !Double.isFinite(series.getMin())) {
                int y = topMargin();
                for (String line : wrapText("No points to show for this chart period.", getWidth() - 16)) {
                    graphics2.drawString(line, 8, y);
                    y += graphics2.getFontMetrics().getHeight();
                }
                drawHint(graphics2);
                return;
            }
            // The max label is top-aligned by the font ascent; the min label's baseline sits on
            // the plot bottom.
            graphics2.drawString(series.format(maxY()), 2, topMargin() + graphics2.getFontMetrics().getAscent());
            graphics2.drawString(series.format(minY()), 2, topMargin() + plotHeight());
            graphics2.drawLine(leftMargin(), toY(0), leftMargin() + plotWidth(), toY(0));
            // Dashed reference line at each extra value of the series.
            Stroke original = graphics2.getStroke();
            graphics2.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[] {4, 4}, 0));
            for (int i = 0; i < series.getValueCount(); i++) {
                if (Double.isFinite(series.getValue(i))) {
                    graphics2.drawLine(leftMargin(), toY(series.getValue(i)), leftMargin() + plotWidth(), toY(series.getValue(i)));
                }
            }
            graphics2.setStroke(original);
            graphics2.setColor(lineColor);
            // At most one bucket per pixel column, capped at 1024.
            int buckets = Math.min(1024, plotWidth());
            int closedPreviousIndex = -1;
            // Each bar bucket is outlined in text colour when it has no finite point or holds any
            // point that is non-finite or not closed (query reports that as hasSpan). Otherwise it
            // is filled red when its minimum is negative and green when not, and a bucket spanning
            // both signs gets a green upper half over red.
            if (bars != null && !bars.getPoints().isEmpty()) {
                int barTop = getFontMetrics(getFont()).getHeight() + 2;
                int barHeight = Math.max(3, getFontMetrics(getFont()).getHeight() / 3);
                for (int bucket = 0; bucket < buckets; bucket++) {
                    double fromX = minX() + (maxX() - minX()) * bucket / buckets;
                    double toX = minX() + (maxX() - minX()) * (bucket + 1) / buckets;
                    int first = bars.lowerBound(fromX);
                    // A bucket covers [fromX, toX): first is the first index at or past fromX and
                    // last is the final index before toX. The last bucket runs to the end so the
                    // point at maxX is kept. For example, X 0..10 in 5 buckets gives bucket 1 the
                    // range [2, 4).
                    int last = bucket == buckets - 1 ? bars.getPoints().size() - 1 : bars.lowerBound(toX) - 1;
                    if (first > last) {
                        continue;
                    }
                    ChartSeries.IndexRange range = bars.query(first, last);
                    int x = first == last ? toX(first) : leftMargin() + bucket * plotWidth() / buckets;
                    int width = Math.max(1, plotWidth() / buckets);
                    if (range.getMinIndex() < 0 || range.hasSpan()) {
                        graphics2.setColor(textColor);
                        graphics2.drawRect(x, barTop, width, barHeight);
                        continue;
                    }
                    double min = bars.getPoints().get(range.getMinIndex()).getY();
                    double max = bars.getPoints().get(range.getMaxIndex()).getY();
                    graphics2.setColor(min < 0 ? new Color(168, 111, 105) : new Color(103, 153, 127));
                    graphics2.fillRect(x, barTop, width, barHeight);
                    if (min < 0 && max > 0) {
                        graphics2.setColor(new Color(103, 153, 127));
                        graphics2.fillRect(x, barTop, width, Math.max(1, barHeight / 2));
                    }
                }
                graphics2.setColor(lineColor);
            }
            // With bands set, the line and planned line are replaced by band columns and min/max
            // ticks.
            if (hasBands()) {
                drawBandsAndMarkers(graphics2, buckets);
            } else {
                drawSeries(graphics2, series, buckets);
                if (planned != null) {
                    graphics2.setColor(new Color(177, 126, 72));
                    graphics2.setStroke(new BasicStroke(2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[] {6, 4}, 0));
                    drawSeries(graphics2, planned, buckets);
                    graphics2.setStroke(original);
                }
            }
            drawHint(graphics2);
        } finally {
            graphics2.dispose();
        }
    }

    /**
     * Per bucket, a bucket with no finite point breaks the line. A bucket whose points are all
     * finite and closed draws a vertical stroke from its min to its max; otherwise its min and max
     * get dots. X positions come from the main series at the same index, so a planned line aligns
     * with the series by index.
     */
    private void drawSeries(Graphics2D graphics2, ChartSeries line, int buckets) {
        int closedPreviousIndex = -1;
        for (int bucket = 0; bucket < buckets; bucket++) {
            double fromX = minX() + (maxX() - minX()) * bucket / buckets;
            double toX = minX() + (maxX() - minX()) * (bucket + 1) / buckets;
            int first = line.lowerBound(fromX);
            int last = bucket == buckets - 1 ? line.getPoints().size() - 1 : line.lowerBound(toX) - 1;
            if (first > last) {
                continue;
            }
            ChartSeries.IndexRange range = line.query(first, last);
            int minIndex = range.getMinIndex();
            int maxIndex = range.getMaxIndex();
            if (minIndex < 0) {
                closedPreviousIndex = -1;
                continue;
            }
            int x = toX(minIndex);
            if (!range.hasSpan()) {
                graphics2.drawLine(x, toY(line.getPoints().get(minIndex).getY()), x, toY(line.getPoints().get(maxIndex).getY()));
            } else {
                graphics2.fillOval(x - 2, toY(line.getPoints().get(minIndex).getY()) - 2, 4, 4);
                graphics2.fillOval(toX(maxIndex) - 2, toY(line.getPoints().get(maxIndex).getY()) - 2, 4, 4);
            }
            // Joins the previous bucket's last finite point to this bucket's first point only when
            // every point here is finite and closed.
            if (closedPreviousIndex >= 0 && !range.hasSpan() && line.getPoints().get(first).isClosed()) {
                graphics2.drawLine(toX(closedPreviousIndex), toY(line.getPoints().get(closedPreviousIndex).getY()), toX(first), toY(line.getPoints().get(first).getY()));
            }
            if (first == last) {
                graphics2.fillOval(toX(first) - 2, toY(line.getPoints().get(first).getY()) - 2, 4, 4);
            }
            // The next bucket links from this bucket's last point only if that point is finite.
            closedPreviousIndex = Double.isFinite(line.getPoints().get(last).getY()) ? last : -1;
        }
    }

    private void drawBandsAndMarkers(Graphics2D graphics2, int buckets) {
        for (int bucket = 0; bucket < buckets; bucket++) {
            double fromX = minX() + (maxX() - minX()) * bucket / buckets;
            double toX = minX() + (maxX() - minX()) * (bucket + 1) / buckets;
            int first = series.lowerBound(fromX);
            int last = bucket == buckets - 1 ? series.getPoints().size() - 1 : series.lowerBound(toX) - 1;
            if (first > last) {
                continue;
            }
            int x = first == last ? toX(first) : leftMargin() + bucket * plotWidth() / buckets;
            // The column width is plot width over point count, clamped to 2..12 px; for example,
            // 300 px for 50 points gives 6 px.
            int width = Math.min(12, Math.max(2, plotWidth() / Math.max(1, series.getPoints().size())));
            // The gain band shows its bucket maximum and the loss band its minimum, both drawn as
            // columns from the zero line.
            drawBand(graphics2, gainBand, first, last, x, width, new Color(103, 153, 127), false);
            drawBand(graphics2, lossBand, first, last, x, width, new Color(168, 111, 105), true);
            ChartSeries.IndexRange range = series.query(first, last);
            if (range.getMinIndex() >= 0) {
                graphics2.setColor(lineColor);
                int low = range.getMinIndex();
                int high = range.getMaxIndex();
                // Ticks 4 px wider than the column mark the series' lowest and highest value in
                // the bucket; one tick is drawn when both are the same point.
                graphics2.drawLine(x - width / 2 - 2, toY(series.getPoints().get(low).getY()),
                        x + width / 2 + 2, toY(series.getPoints().get(low).getY()));
                if (high != low) {
                    graphics2.drawLine(x - width / 2 - 2, toY(series.getPoints().get(high).getY()),
                            x + width / 2 + 2, toY(series.getPoints().get(high).getY()));
                }
            }
        }
    }

    private void drawBand(Graphics2D graphics2, ChartSeries band, int first, int last, int x,
            int width, Color color, boolean lower) {
        if (band == null) {
            return;
        }
        ChartSeries.IndexRange range = band.query(first, last);
        int index = lower ? range.getMinIndex() : range.getMaxIndex();
        if (index < 0) {
            return;
        }
        double value = band.getPoints().get(index).getY();
        // Zero and non-finite values draw nothing; any other value gets a column at least 2 px
        // tall.
        if (value == 0 || !Double.isFinite(value)) {
            return;
        }
        int y = toY(value);
        int base = toY(0);
        graphics2.setColor(color);
        graphics2.fillRect(x - width / 2, Math.min(y, base), width, Math.max(2, Math.abs(y - base)));
    }

    private void drawHint(Graphics2D graphics2) {
        graphics2.setColor(textColor);
        // The first baseline sits one ascent below the top of getHintBounds, so the lines fill the
        // reserved block.
        int y = getHintBounds().y + graphics2.getFontMetrics().getAscent();
        for (String line : getHintLines()) {
            graphics2.drawString(line, 8, y);
            y += graphics2.getFontMetrics().getHeight();
        }
    }

    @Override
    public String getToolTipText(MouseEvent event) {
        // Hover details are only produced while hover queries are enabled.
        if (!HoverTips.isQueryEnabled(this)) {
            return null;
        }
        tooltipText = null;
        // Points are only looked up inside the plot rectangle.
        if (series == null || series.getPoints().isEmpty() || event.getX() < leftMargin() || event.getX() > leftMargin() + plotWidth() || event.getY() < topMargin() || event.getY() > topMargin() + plotHeight()) {
            return null;
        }
        // Converts the mouse X into data X, the inverse of toX.
        double x = minX() + (double) (event.getX() - leftMargin()) / plotWidth() * (maxX() - minX());
        int lower = series.lowerBound(x);
        int selected = Math.min(series.getPoints().size() - 1, lower);
        // Picks whichever neighbour is nearer, and a tie goes to the later point. For example,
        // with X values 0, 10, 20 and a mouse X of 13, lowerBound gives index 2, and index 1 wins
        // because 3 < 7.
        if (selected > 0 && Math.abs(series.getX(selected - 1) - x) < Math.abs(series.getX(selected) - x)) {
            selected--;
        }
        String label = series.getPoints().get(selected).getLabel();
        // The running-total comparison is added only when the planned series has a point at the
        // same index and both values are finite.
        if (planned != null && selected < planned.getPoints().size()
                && Double.isFinite(series.getPoints().get(selected).getY())
                && Double.isFinite(planned.getPoints().get(selected).getY())) {
            label += "\nRunning total: actual " + ReportFormat.formatR(series.getPoints().get(selected).getY())
                    + ", planned " + ReportFormat.formatR(planned.getPoints().get(selected).getY());
        }
        // The label is converted by ScatterModel.toHtml and cached for getToolTipText().
        tooltipText = ScatterModel.toHtml(label);
        return tooltipText;
    }
}

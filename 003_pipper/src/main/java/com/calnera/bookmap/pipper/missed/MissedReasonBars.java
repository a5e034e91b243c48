/*
 * Lays out and paints one row per tally: the label, a rounded bar whose filled part is the row's
 * count over the largest count, and a detail text of counts and points. One width test,
 * fitsInWidth, picks between a single line per row and a stacked form (label line, bar, detail
 * line). getPreferredSize and paintComponent both make that test, so the height the layout
 * reserves matches what is painted. setRows replaces the data, rebuilds the accessible description
 * from the same text that is painted, and then asks for layout and a repaint.
 */
package com.calnera.bookmap.pipper.missed;

import com.calnera.bookmap.pipper.analytics.chart.Theme;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.accessibility.AccessibleContext;
import javax.swing.JComponent;

/**
 * Accessible horizontal bars for a ranked-label chart.
 *
 * Each row shows its label, a bar whose width is relative to the busiest row,
 * and a detail text with counts and points.  When the component cannot fit
 * all of that on one line, it stacks label, bar, then detail.
 */
public final class MissedReasonBars extends JComponent {

    private final Theme palette;
    private final int rowSize;
    private List<TradeStats.Tally> rows = Collections.emptyList();
    private boolean showDetail = true;

    public MissedReasonBars(Theme palette, int rowSize) {
        this.palette = palette;
        // Row size is floored at 13 before being passed to Theme.zoomedSize everywhere below.
        this.rowSize = Math.max(13, rowSize);
        setName("missedReasonBars");
        setOpaque(false);
        // Re-layout when the current height no longer matches the preferred one.
        addComponentListener(new ComponentAdapter() {
            @Override public void componentResized(ComponentEvent event) {
                // The preferred height depends on the current width through fitsInWidth, so a
                // resize can switch between one-line and stacked rows; layout is redone only when
                // the heights disagree.
                if (getPreferredSize().height != getHeight()) {
                    revalidate();
                }
            }
        });
    }

    @Override public AccessibleContext getAccessibleContext() {
        // Created lazily here; setRows writes the rows' text into this context as its description.
        if (accessibleContext == null) accessibleContext = new AccessibleJComponent() { };
        return accessibleContext;
    }

    public void setRows(List<TradeStats.Tally> newRows, boolean showDetail) {
        // A copy is kept, so later changes to the caller's list do not change what is painted;
        // null becomes an empty list.
        rows = newRows == null ? Collections.<TradeStats.Tally>emptyList() : new ArrayList<>(newRows);
        // Must be set before the description loop, because rowDetail reads showDetail.
        this.showDetail = showDetail;
        StringBuilder description = new StringBuilder();
        for (TradeStats.Tally row : rows) description.append(rowLabel(row)).append('\n');
        // Each row ends with a newline, and trim removes the last one; with no rows the
        // description is empty.
        getAccessibleContext().setAccessibleDescription(description.toString().trim());
        revalidate();
        repaint();
    }

    /** The full text of one row, as used in the accessible description. */
    String rowLabel(TradeStats.Tally row) {
        return row.label + " " + rowDetail(row);
    }

    String rowDetail(TradeStats.Tally row) {
        // When pointsText gives null, the detail is the counts alone, with no separator.
        String points = MissedText.pointsText(row.averageR, showDetail);
        String counts = TradeReportText.shortCountsLabel(row.count, row.winCount,
                row.lossCount, row.unknownCount);
        return counts + (points == null ? "" : " · " + points);
    }

    private int rowHeight(FontMetrics metrics) {
        // Never shorter than the font height plus 4, so text always fits inside a bar.
        return Math.max(Theme.zoomedSize(20, rowSize), metrics.getHeight() + 4);
    }

    private int maxLabelWidth(FontMetrics metrics) {
        int width = 0;
        for (TradeStats.Tally row : rows) width = Math.max(width, metrics.stringWidth(row.label));
        return width;
    }

    private int maxDetailWidth(FontMetrics metrics) {
        int width = 0;
        for (TradeStats.Tally row : rows) {
            width = Math.max(width, metrics.stringWidth(rowDetail(row)));
        }
        return width;
    }

    private boolean fitsInWidth(FontMetrics metrics, int width) {
        int gap = Theme.zoomedSize(10, rowSize);
        int minimumBar = Theme.zoomedSize(80, rowSize);
        // For example, a widest label of 60, gaps of 10, a minimum bar of 80 and a widest detail
        // of 120 need 280; any narrower width stacks the rows.
        return maxLabelWidth(metrics) + gap + minimumBar + gap + maxDetailWidth(metrics) <= width;
    }

    @Override public Dimension getPreferredSize() {
        FontMetrics metrics = getFontMetrics(getFont());
        // Before the first layout the width is 0, so a default width from Theme.zoomedSize is
        // assumed for the fit test.
        int currentWidth = getWidth() > 0 ? getWidth() : Theme.zoomedSize(600, rowSize);
        // Stacked rows need room for two extra text lines.
        int fallbackTextRowHeight = metrics.getHeight() + 2;
        // The two extra text lines in stacked mode are the label above the bar and the detail
        // below it, matching how far paintComponent moves down per row.
        int rowHeight = rowHeight(metrics) + Theme.zoomedSize(8, rowSize)
                + (fitsInWidth(metrics, currentWidth) ? 0 : fallbackTextRowHeight * 2);
        int labelWidth = maxLabelWidth(metrics);
        int detailWidth = maxDetailWidth(metrics);
        // Never wider than the current width, so the preferred size cannot force the parent wider.
        int preferredWidth = Math.min(
                currentWidth,
                Math.max(labelWidth, detailWidth) + Theme.zoomedSize(10, rowSize));
        return new Dimension(preferredWidth,
                Math.max(metrics.getHeight(), rows.size() * rowHeight));
    }

    @Override public Dimension getMinimumSize() {
        FontMetrics metrics = getFontMetrics(getFont());
        // Wide enough for the widest label or detail on its own line, as in the stacked form.
        return new Dimension(Math.max(maxLabelWidth(metrics), maxDetailWidth(metrics)),
                getPreferredSize().height);
    }

    @Override protected void paintComponent(Graphics graphics) {
        if (rows.isEmpty()) return;
        // Drawing uses a copy of the graphics, so its hints, font and colours do not carry over to
        // other painting; the finally block disposes it.
        Graphics2D g2 = (Graphics2D) graphics.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setFont(getFont());
            FontMetrics metrics = g2.getFontMetrics();
            int totalWidth = getWidth();
            int gap = Theme.zoomedSize(10, rowSize);
            int rowHeight = rowHeight(metrics);
            int rowGap = Theme.zoomedSize(8, rowSize);
            boolean oneRow = fitsInWidth(metrics, totalWidth);
            // Stacked rows start label, bar and detail at x 0, so these widths are only needed on
            // one line.
            int labelWidth = oneRow ? maxLabelWidth(metrics) : 0;
            int detailWidth = oneRow ? maxDetailWidth(metrics) : 0;
            // Starting at 1 keeps the division below from dividing by zero when every count is 0.
            int maxCount = 1;
            for (TradeStats.Tally row : rows) maxCount = Math.max(maxCount, row.count);
            int y = 0;
            double radius = Theme.zoomedSize(3, rowSize) * 2.0;
            for (TradeStats.Tally row : rows) {
                String points = rowDetail(row);
                g2.setColor(palette.labelText);
                int barX;
                int barWidth;
                int detailX;
                int detailY;
                if (oneRow) {
                    g2.drawString(row.label, 0,
                            y + (rowHeight + metrics.getAscent() - metrics.getDescent()) / 2);
                    barX = labelWidth + gap;
                    // The bar takes whatever width is left after label, detail and gaps, but never
                    // less than a floor.
                    barWidth = Math.max(Theme.zoomedSize(40, rowSize),
                            totalWidth - barX - gap - detailWidth);
                    detailX = barX + barWidth + gap;
                    detailY = y + (rowHeight + metrics.getAscent() - metrics.getDescent()) / 2;
                } else {
                    g2.drawString(row.label, 0, y + metrics.getAscent());
                    // Moves below the label line so the bar starts under it.
                    y += metrics.getHeight() + 2;
                    barX = 0;
                    barWidth = Math.max(1, totalWidth);
                    detailX = 0;
                    // The detail baseline sits below the bar plus a 2-pixel gap.
                    detailY = y + rowHeight + 2 + metrics.getAscent();
                }
                g2.setColor(palette.surface);
                g2.fill(new RoundRectangle2D.Double(barX, y, barWidth, rowHeight, radius, radius));
                // For example, a bar 200 wide with count 3 and a largest count of 12 fills 50.
                int filled = (int) Math.round(barWidth * ((double) row.count / maxCount));
                g2.setColor(palette.accentColor(Theme.Accent.RED));
                g2.fill(new RoundRectangle2D.Double(
                        barX, y, Math.max(2, filled), rowHeight, radius, radius));
                // Green for a positive average, red for a negative one, and the thumb colour for
                // zero or a non-finite average.
                g2.setColor(Double.isFinite(row.averageR) && row.averageR != 0.0
                        ? palette.accentColor(row.averageR > 0 ? Theme.Accent.GREEN : Theme.Accent.RED)
                        : palette.thumb);
                g2.drawString(points, detailX, detailY);
                // Stacked rows also skip past the detail line before the next row.
                y += rowHeight + rowGap + (oneRow ? 0 : metrics.getHeight() + 2);
            }
        } finally {
            g2.dispose();
        }
    }
}

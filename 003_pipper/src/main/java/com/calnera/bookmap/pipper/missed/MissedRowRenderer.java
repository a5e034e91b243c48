/*
 * Measures and paints one card per TradeRecord for a JList, reusing a single component whose row,
 * selection and width are overwritten on each renderer call. configureFor captures the row state,
 * then getPreferredSize and paintComponent each rebuild the segment flow with buildSegments and
 * run the same greedy layoutSegments pass, so measured height and drawing follow one layout. The
 * closing time sits right-aligned on the first flow line or, when wider than half the text width,
 * on its own line below. Selected rows add a separator, wrapped labels and a caller-supplied extra
 * height reserved for content placed over the row.
 */
package com.calnera.bookmap.pipper.missed;

import com.calnera.bookmap.pipper.analytics.chart.Theme;
import com.calnera.bookmap.pipper.analytics.chart.Fonts;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntUnaryOperator;

import javax.accessibility.AccessibleContext;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Draws each missed-trade row: one wrapping tag flow, the outcome time pinned to the
 * right, plus the wrapped labels when the row is selected.
 */
final class MissedRowRenderer extends JComponent implements ListCellRenderer<TradeRecord> {
    private final Theme theme;
    private final int scale;
    /**
     * State of the row being rendered; set by configureFor before each measure or paint.
     */
    private TradeRecord row;
    private boolean selected;
    /**
     * Row width used for wrapping; 600 is the fallback until the list or its parent has a size.
     */
    private int width = 600;
    /**
     * Given the text width, returns extra pixels reserved below the labels of a selected row;
     * reserves nothing by default.
     */
    private IntUnaryOperator extraHeight = value -> 0;

    MissedRowRenderer(final Theme theme, final int scale) {
        this.theme = theme;
        // Scales below 13 are raised to 13 before any zoomed size is computed.
        this.scale = Math.max(13, scale);
        setOpaque(false);
    }

    void setExtraHeight(final IntUnaryOperator extraHeight) {
        // A null operator resets to reserving nothing, so computeHeight can apply it without a
        // check.
        this.extraHeight = extraHeight == null ? value -> 0 : extraHeight;
    }

    private int horizontalPadding() {
        return Theme.zoomedSize(12, scale);
    }

    private int verticalPadding() {
        return Theme.zoomedSize(8, scale);
    }

    @Override
    public AccessibleContext getAccessibleContext() {
        // Created lazily; AccessibleJComponent is abstract, hence the empty anonymous subclass.
        if (accessibleContext == null) {
            accessibleContext = new AccessibleJComponent() {
            };
        }
        return accessibleContext;
    }

    public Component configureFor(
            final JList<? extends TradeRecord> list, final TradeRecord value,
            final int index, final boolean isSelected, final boolean cellHasFocus) {
        this.row = value;
        // Selection is read from the list itself rather than from the isSelected argument.
        this.selected = list.isSelectedIndex(index);
        setFont(list.getFont());
        final int listWidth = list.getWidth();
        final int parentWidth = list.getParent() == null ? -1 : list.getParent().getWidth();
        // Prefers the list width, then the parent's, then 600, so wrapping always gets a positive
        // width even before the list is laid out.
        width = listWidth > 0 ? listWidth : parentWidth > 0 ? parentWidth : 600;
        // The accessible name follows the current row's text, or is empty for a null row.
        getAccessibleContext().setAccessibleName(value == null ? "" : value.toString());
        return this;
    }

    @Override
    public Dimension getPreferredSize() {
        final Font base = getFont();
        final FontMetrics metrics = getFontMetrics(base);
        // Metrics of the derived meta font measure the small segments and the closing time.
        final FontMetrics meta = getFontMetrics(Fonts.deriveWeight(base, true));
        return new Dimension(width, computeHeight(metrics, meta));
    }

    /** Builds the wrap flow: one tag per fact, notes grouped in the middle. */
    private List<Segment> buildSegments() {
        // Flow order is instrument, side, variant, entry, notes, then opening time; a null row
        // yields an empty flow.
        final List<Segment> segments = new ArrayList<>();
        if (row == null) {
            return segments;
        }
        segments.add(new Segment(row.instrument, theme.thumb, null, false));
        // side must be non-null; an empty side is simply left out.
        if (!row.side.isEmpty()) {
            segments.add(new Segment(row.side, theme.focus, null, true));
        }
        // A null or empty variant is left out; otherwise it becomes a small gold pill.
        if (row.variant != null && !row.variant.isEmpty()) {
            segments.add(new Segment(
                    row.variant, theme.accentColor(Theme.Accent.GOLD),
                    theme.accentColor(Theme.Accent.GOLD), true));
        }
        // "long" gives green, "short" red, and any other direction, null included, the neutral
        // thumb colour.
        final Color dirColor = "long".equals(row.trade.direction)
                ? theme.accentColor(Theme.Accent.GREEN)
                : "short".equals(row.trade.direction)
                ? theme.accentColor(Theme.Accent.RED)
                : theme.thumb;
        segments.add(new Segment(row.entry, dirColor, dirColor, false));
        for (final String note : row.notes) {
            segments.add(new Segment(note, theme.accentColor(Theme.Accent.RED), theme.accentColor(Theme.Accent.RED), false));
        }
        // The opening time is plain text, with no pill and no tag padding.
        segments.add(new Segment(row.openedAt, theme.thumb, null, false));
        return segments;
    }

    private Color outcomeColor() {
        // No row or an unknown result keeps the neutral colour; WINNER is green and every other
        // result red.
        if (row == null || row.outcome == TradeStateClassifier.Result.UNKNOWN) {
            return theme.thumb;
        }
        return theme.accentColor(row.outcome == TradeStateClassifier.Result.WINNER
                ? Theme.Accent.GREEN : Theme.Accent.RED);
    }

    /**
     * Assigns padded-rect coordinates to the flow segments, wrapping by greedy fill.
     * The first line reserves the right-pinned outcome time. Returns the body height.
     */
    private int layoutSegments(
            final List<Segment> segments,
            final FontMetrics metrics, final FontMetrics meta,
            final int textWidth, final int closedWidth) {
        final int tagPad = Theme.zoomedSize(8, scale);
        final int gap = Theme.zoomedSize(6, scale);
        final int tagHeight = metrics.getHeight() + Theme.zoomedSize(4, scale) + Theme.zoomedSize(4, scale);
        // x and y are offsets from the text origin; y advances by one tag height per wrapped line.
        int x = 0;
        int y = 0;
        for (final Segment segment : segments) {
            // Pills add tag padding on both sides; plain segments take just their text width.
            final int segmentWidth = (segment.small ? meta : metrics).stringWidth(segment.text)
                    + (segment.background == null ? 0 : tagPad * 2);
            // Only the first line is shortened by the closing time and a gap. For example, if
            // textWidth were 400, closedWidth 80 and verticalPadding() 8, first-line segments must
            // end by 312 while later lines may run to 400.
            final int fitWidth = y == 0 ? textWidth - closedWidth - verticalPadding() : textWidth;
            // The x > 0 check keeps the first segment of a line in place even when it is too wide,
            // so every line holds at least one segment.
            if (x > 0 && x + segmentWidth > fitWidth) {
                x = 0;
                y += tagHeight;
            }
            segment.x = x;
            segment.y = y;
            // Capped at textWidth so an oversized pill's outline never extends past the text area.
            segment.width = Math.min(segmentWidth, textWidth);
            x += segment.width + gap;
        }
        // Body height is the last line's top plus one tag height.
        return y + tagHeight;
    }

    private int computeHeight(final FontMetrics metrics, final FontMetrics meta) {
        if (row == null) {
            return metrics.getHeight();
        }
        // Text area excludes the horizontal padding on both sides plus one border pixel per side,
        // and is at least 1.
        final int textWidth = Math.max(1, width - horizontalPadding() * 2 - 2);
        // A closing time wider than half the text area reserves no first-line space: with
        // textWidth 300, a width of 160 exceeds 150, so it moves below the flow and one text line
        // is added further down.
        final int closedWidth = meta.stringWidth(row.closedAt) > textWidth / 2
                ? 0 : meta.stringWidth(row.closedAt);
        // The top inset uses the horizontal padding, matching paintComponent, which starts drawing
        // at y = horizontalPadding(); the same amount is counted again as the inset below the
        // content.
        int height = horizontalPadding() * 2
                + layoutSegments(buildSegments(), metrics, meta, textWidth, closedWidth);
        if (meta.stringWidth(row.closedAt) > textWidth / 2) {
            height += metrics.getHeight();
        }
        if (selected) {
            // 10 zoomed units cover the 4 above and the 6 below the separator line drawn by
            // paintComponent.
            height += Theme.zoomedSize(10, scale);
            for (final String label : row.labels) {
                // Each label wraps independently and takes one line height per wrapped line.
                height += wrapText(label, metrics, textWidth).size() * metrics.getHeight();
            }
            // Padding below the labels plus the caller's extra height; MissedRowsList supplies its
            // button bar height for this text width.
            height += verticalPadding() + extraHeight.applyAsInt(textWidth);
        }
        // The trailing vertical padding becomes the gap below the card, which paintComponent
        // leaves unfilled.
        return height + verticalPadding();
    }

    /**
     * Greedy word wrap on single spaces: words are joined while the line fits maxWidth. If "alpha
     * beta" fits but "alpha beta gamma" does not, the result is ["alpha beta", "gamma"]. A word
     * wider than maxWidth stays whole on its own line, and empty text yields an empty list.
     */
    static List<String> wrapText(
            final String text, final FontMetrics metrics, final int maxWidth) {
        final List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            final String next = line.length() == 0 ? word : line + " " + word;
            // The length check always admits the first word of a line, even when that word alone
            // exceeds maxWidth.
            if (line.length() > 0 && metrics.stringWidth(next) > maxWidth) {
                lines.add(line.toString());
                line = new StringBuilder(word);
            } else {
                line = new StringBuilder(next);
            }
        }
        // Flushes the final partial line; skipped when nothing was collected.
        if (line.length() > 0) {
            lines.add(line.toString());
        }
        return lines;
    }

    @Override
    protected void paintComponent(final Graphics graphics) {
        if (row == null) {
            return;
        }
        // Drawing works on a copy so hints, fonts and colours don't carry over into the list's
        // Graphics; it is disposed in the finally block.
        final Graphics2D g2 = (Graphics2D) graphics.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            final Font base = getFont();
            final Font meta = Fonts.deriveWeight(base, true);
            final FontMetrics metrics = g2.getFontMetrics(base);
            final FontMetrics metaMetrics = g2.getFontMetrics(meta);
            // rounded card, leaving the bottom padding as a gap below it
            final int cardHeight = getHeight() - verticalPadding();
            final double arc = Theme.zoomedSize(6, scale) * 2.0;
            // The half-pixel offsets centre the one-pixel outline on pixel boundaries so it stays
            // sharp.
            final RoundRectangle2D.Double card = new RoundRectangle2D.Double(
                    0.5, 0.5, getWidth() - 1.0, cardHeight - 1.0, arc, arc);
            g2.setColor(theme.outline);
            g2.fill(card);
            g2.setColor(selected ? theme.accentColor(Theme.Accent.GOLD) : theme.hover);
            g2.setStroke(new BasicStroke(1f));
            g2.draw(card);
            // Recomputed from the live width with the same formula as computeHeight so the layout
            // matches the measured height.
            final int textWidth = Math.max(1, getWidth() - horizontalPadding() * 2 - 2);
            final int x = horizontalPadding() + 1;
            int y = horizontalPadding();
            final int closedWidth = metaMetrics.stringWidth(row.closedAt);
            final boolean closedWraps = closedWidth > textWidth / 2;
            final List<Segment> segments = buildSegments();
            // Same layout pass as in computeHeight; segment coordinates are filled in place and
            // the returned body height positions everything below the flow.
            final int bodyHeight = layoutSegments(
                    segments, metrics, metaMetrics, textWidth, closedWraps ? 0 : closedWidth);
            final int tagPad = Theme.zoomedSize(8, scale);
            final int tagHeight = metrics.getHeight() + Theme.zoomedSize(4, scale);
            final double tagArc = Theme.zoomedSize(4, scale) * 2.0;
            for (final Segment segment : segments) {
                final int sx = x + segment.x;
                final int sy = y + segment.y;
                if (segment.background != null) {
                    final RoundRectangle2D.Double pill = new RoundRectangle2D.Double(
                            sx + 0.5, sy + 0.5, segment.width - 1.0, tagHeight - 1.0,
                            tagArc, tagArc);
                    // Pills are filled with a blend of their outline colour and the card fill at
                    // weight 0.12, then stroked in the outline colour.
                    g2.setColor(Theme.blend(segment.background, theme.outline, 0.12));
                    g2.fill(pill);
                    g2.setColor(segment.background);
                    g2.draw(pill);
                }
                g2.setFont(segment.small ? meta : base);
                g2.setColor(segment.foreground);
                // Pill text is inset by the tag padding; the baseline (tagHeight + ascent -
                // descent) / 2 centres the glyphs vertically in the tag box.
                g2.drawString(segment.text, sx + (segment.background == null ? 0 : tagPad),
                        sy + (tagHeight + metrics.getAscent() - metrics.getDescent()) / 2);
            }
            g2.setFont(meta);
            g2.setColor(outcomeColor());
            // A wrapped closing time is drawn left-aligned under the flow, on the extra line
            // computeHeight added; otherwise it is right-aligned in the first-line space
            // layoutSegments left free.
            if (closedWraps) {
                g2.drawString(row.closedAt, x, y + bodyHeight + metaMetrics.getAscent());
                y += bodyHeight + metrics.getHeight();
            } else {
                g2.drawString(row.closedAt, x + textWidth - closedWidth,
                        y + (tagHeight + metaMetrics.getAscent()
                                - metaMetrics.getDescent()) / 2);
                y += bodyHeight;
            }
            if (selected) {
                y += Theme.zoomedSize(4, scale);
                g2.setColor(theme.hover);
                g2.drawLine(x, y, x + textWidth, y);
                y += Theme.zoomedSize(6, scale);
                g2.setFont(base);
                g2.setColor(theme.labelText);
                for (final String label : row.labels) {
                    // Labels are re-wrapped at the same text width as in computeHeight, so the
                    // line counts agree.
                    for (final String line : wrapText(label, metrics, textWidth)) {
                        g2.drawString(line, x, y + metrics.getAscent());
                        y += metrics.getHeight();
                    }
                }
            }
        } finally {
            g2.dispose();
        }
    }

    /** A single wrap-flow chip: plain text colour, or a tinted pill when outlined. */
    private static final class Segment {
        final String text;
        final Color foreground;
        /**
         * Null means plain text with no pill and no tag padding.
         */
        final Color background;
        /**
         * True selects the meta font for both measuring and drawing.
         */
        final boolean small;
        /**
         * Layout results relative to the text origin, written by layoutSegments before painting.
         */
        int x;
        int y;
        int width;

        Segment(final String text, final Color foreground,
                final Color background, final boolean small) {
            this.text = text;
            this.foreground = foreground;
            this.background = background;
            this.small = small;
        }
    }

    @Override
    public Component getListCellRendererComponent(
            final JList<? extends TradeRecord> list, final TradeRecord value,
            final int index, final boolean isSelected, final boolean cellHasFocus) {
        // The same component serves every row, so it is reconfigured on each call.
        return configureFor(list, value, index, isSelected, cellHasFocus);
    }
}

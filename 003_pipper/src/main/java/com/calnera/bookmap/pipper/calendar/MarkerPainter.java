/*
 * Static helpers that size markers and paint two kinds of calendar marker: a numbered circle badge
 * (or a check mark for zero) and a line-art icon with an optional diagonal strike. scaleSize and
 * deriveBoldFont give the marker side and its bold font; badgeWidth turns a count into the circle
 * width that paintBadge then draws. Both painters draw on a copy of the supplied Graphics2D and
 * dispose it in a finally block, so the caller's color, stroke and hints stay unchanged. FontSpec
 * bundles a resolved size, font and metrics, with the size clamped to MIN_SIZE.
 */
package com.calnera.bookmap.pipper.calendar;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import com.calnera.bookmap.pipper.popup.TextAlign;

/**
 * Geometry, metrics and painting helpers for calendar markers.
 * Colors are supplied by the caller.
 */
public final class MarkerPainter {

    /** Smallest readable glyph/icon side in logical pixels. */
    public static final int MIN_SIZE = 9;

    /**
     * Not instantiable; all members are static.
     */
    private MarkerPainter() {
    }

    /** Scales a base size to 95%, never below {@link #MIN_SIZE}. */
    public static int scaleSize(int base) {
        // e.g. 20 gives round(19.0) = 19, while 8 gives round(7.6) = 8, which is raised to 9.
        return Math.max(MIN_SIZE, Math.round(base * 0.95f));
    }

    /** Bold font capped by both cell size and day-font size, never below 8 points. */
    public static Font deriveBoldFont(Font base, int markerSize) {
        // e.g. marker 15 gives a cap of 10.8, so a 12-point base shrinks to 10.8 while a 6-point
        // base is raised to 8.
        float markerCap = markerSize * 0.72f;
        float source = base.getSize2D();
        float size = Math.max(8f, Math.min(source, markerCap));
        return base.deriveFont(Font.BOLD, size);
    }

    /** Number-sized circle width, clamped to never shrink below the glyph size. */
    public static int badgeWidth(FontMetrics metrics, int markerSize, int count) {
        // Zero or negative counts draw the check mark, which fits the plain marker square.
        if (count <= 0) {
            return markerSize;
        }
        // Padding is 28% of the marker, at least 3 on each side; marker 14 gives round(3.92) = 4.
        int padding = Math.max(3, Math.round(markerSize * 0.28f));
        String digits = Integer.toString(count);
        // Sizing by the widest digit keeps the width fixed for counts with the same number of
        // digits. For marker 14, count 12 and widest digit 7: 14 + 8 = 22. Null metrics leave only
        // the padding.
        int textWidth = metrics == null ? 0 : digits.length() * maxDigitWidth(metrics);
        return Math.max(markerSize, textWidth + padding * 2);
    }

    private static int maxDigitWidth(FontMetrics metrics) {
        int max = 0;
        // Finds the widest of the ten digit glyphs.
        for (char digit = '0'; digit <= '9'; digit++) {
            max = Math.max(max, metrics.charWidth(digit));
        }
        return max;
    }

    /**
     * Paint a count badge: a circle outline around the count, or a check mark
     * when the count is zero or less.
     */
    public static void paintBadge(Graphics2D g2,
            int x, int y, int markerSize, int count, Color gold, Color zero, Font badgeFont) {
        // Hints, stroke and color changes stay on this copy; the finally block disposes it,
        // including on the early return.
        Graphics2D g = (Graphics2D) g2.create();
        try {
            enableAntialiasing(g);
            // Outline stroke is one ninth of the marker, at least 1.
            float stroke = Math.max(1f, markerSize / 9f);
            // Three proportional points form the check, drawn with a thicker round stroke of at
            // least 1.6.
            if (count <= 0) {
                g.setColor(zero);
                g.setStroke(new BasicStroke(Math.max(1.6f, markerSize / 6.5f),
                    BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                int x1 = x + Math.round(markerSize * 0.20f);
                int y1 = y + Math.round(markerSize * 0.52f);
                int x2 = x + Math.round(markerSize * 0.41f);
                int y2 = y + Math.round(markerSize * 0.74f);
                int x3 = x + Math.round(markerSize * 0.82f);
                int y3 = y + Math.round(markerSize * 0.26f);
                g.drawLine(x1, y1, x2, y2);
                g.drawLine(x2, y2, x3, y3);
                return;
            }
            g.setFont(badgeFont);
            FontMetrics fm = g.getFontMetrics();
            int width = badgeWidth(fm, markerSize, count);
            int diameter = width;
            g.setColor(gold);
            g.setStroke(new BasicStroke(stroke));
            // Shifting by half the stroke and shrinking by its width keeps the outline inside the
            // badge width. For width 22 and stroke 2: offset 1, diameter 20.
            int offset = Math.round(stroke / 2f);
            diameter -= Math.max(1, Math.round(stroke));
            int ovalX = x + offset;
            int ovalY = y + offset;
            g.drawOval(ovalX, ovalY, diameter, diameter);
            String digits = Integer.toString(count);
            // Centers the digits within the circle's bounding box.
            int textX = TextAlign.centerTextX(ovalX, diameter, fm, digits);
            int textY = TextAlign.centerBaselineY(ovalY, diameter, fm);
            g.drawString(digits, textX, textY);
        } finally {
            g.dispose();
        }
    }

    /**
     * Paint a line-art icon: a top tab, a rounded body and a centered circle,
     * drawn in the highlight color and struck through diagonally when checked.
     */
    public static void paintCheckIcon(Graphics2D g2,
            int x, int y, int side, boolean checked, Color gold, Color frame) {
        // Same copy-and-dispose pattern as paintBadge.
        Graphics2D g = (Graphics2D) g2.create();
        try {
            enableAntialiasing(g);
            g.setColor(checked ? gold : frame);
            // Stroke is a tenth of the side, at least 1; the inset of half the stroke (at least 1)
            // keeps the body edges inside the side.
            float stroke = Math.max(1f, side / 10f);
            g.setStroke(new BasicStroke(stroke, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            int inset = Math.max(1, Math.round(stroke / 2f));
            // Top tab: starts 20% in and 13% down, with width 30% (at least 3) and height 16% (at
            // least 2).
            g.drawRect(x + Math.round(side * 0.20f), y + Math.round(side * 0.13f),
                Math.max(3, Math.round(side * 0.30f)), Math.max(2, Math.round(side * 0.16f)));
            // The body starts 28% down, and its height leaves the inset free at the bottom.
            int bodyY = y + Math.round(side * 0.28f);
            int bodyH = Math.max(5, side - Math.round(side * 0.28f) - inset);
            int bodyW = Math.max(7, side - inset * 2);
            int radius = Math.max(2, Math.round(side * 0.22f));
            g.drawRoundRect(x + inset, bodyY, bodyW, bodyH, radius, radius);
            // The circle is 32% of the side (at least 3), centered in the body.
            int lens = Math.max(3, Math.round(side * 0.32f));
            g.drawOval(x + inset + (bodyW - lens) / 2, bodyY + (bodyH - lens) / 2, lens, lens);
            // A corner-to-corner diagonal strike drawn in the same gold color.
            if (checked) {
                g.drawLine(x + Math.round(side * 0.06f), y + Math.round(side * 0.08f),
                    x + Math.round(side * 0.94f), y + Math.round(side * 0.92f));
            }
        } finally {
            g.dispose();
        }
    }

    /**
     * Applied to the copied graphics only; the pure stroke hint keeps strokes at their exact
     * positions.
     */
    private static void enableAntialiasing(Graphics2D g2) {
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
    }

    /** Resolved marker size, font and metrics. */
    public static final class FontSpec {
        /**
         * Size is clamped to MIN_SIZE in the constructor; font and metrics are stored as given.
         */
        public final int size;
        public final Font font;
        public final FontMetrics metrics;

        public FontSpec(int size, Font font, FontMetrics metrics) {
            this.size = Math.max(MIN_SIZE, size);
            this.font = font;
            this.metrics = metrics;
        }
    }
}

/*
 * Sizes, places and draws a pair of round icon buttons: a face glyph and a note glyph. All sizes
 * come from one chain: glyph size from row height, button size from glyph size, and strip size
 * from two buttons plus a gap. The slot bounds and popup placement therefore always agree with the
 * preferred size. Both draw methods first paint a dark disc and set the stroke, then draw their
 * glyph centred in the button square.
 */
package com.calnera.bookmap.pipper.categories;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.RoundRectangle2D;

public final class TradeIcons {

    public static final Color STROKE_COLOR = new Color(150, 172, 196);
    public static final Color BACKGROUND_COLOR = new Color(5, 12, 17, 242);

    /**
     * gap separates the two buttons, margin separates the strip from the cell, and minSize is the
     * smallest button side.
     */
    public static final int gap = 4;
    public static final int margin = 2;
    public static final int minSize = 22;

    private TradeIcons() {
    }

    public static int glyphSize(int rowHeight) {
        // A third of the row height, but at least 14. For example, 60 gives 20, and 30 gives 14.
        return Math.max(14, rowHeight / 3);
    }

    public static int buttonSize(int rowHeight) {
        // Glyph plus 6, at least minSize. For example, glyph 20 gives 26, and glyph 14 gives 20,
        // which is raised to 22.
        return Math.max(minSize, glyphSize(rowHeight) + 6);
    }

    public static Dimension preferredSize(int rowHeight) {
        int button = buttonSize(rowHeight);
        // For example, button 26 gives a 58×26 strip.
        return new Dimension(2 * button + gap, button);
    }

    public static Rectangle firstSlotBounds(int rowHeight) {
        int button = buttonSize(rowHeight);
        return new Rectangle(0, 0, button, button);
    }

    public static Rectangle secondSlotBounds(int rowHeight) {
        int button = buttonSize(rowHeight);
        // The second slot starts after the first button and the gap, at x = 30 for button 26.
        return new Rectangle(button + gap, 0, button, button);
    }

    // Centres horizontally on the first rectangle and sits above the second one,
    // flipping below it when there is no room inside the visible area.
    public static Rectangle computePlacement(Rectangle targetRect,
                                             Rectangle cellRect,
                                             Rectangle visibleRect,
                                             int rowHeight) {
        Dimension size = preferredSize(rowHeight);
        // For example, a target at x 100 with width 40 and a 58-wide strip gives x = 100 + (40 −
        // 58) / 2 = 91.
        int x = targetRect.x + (targetRect.width - size.width) / 2;
        if (visibleRect != null) {
            int minX = visibleRect.x;
            int maxX = visibleRect.x + visibleRect.width - size.width;
            // When the visible area is narrower than the strip, maxX < minX and the left edge
            // wins. A null visibleRect skips both clamping and flipping.
            x = Math.max(minX, Math.min(x, maxX));
        }

        int y = cellRect.y - margin - size.height;
        if (visibleRect != null && y < visibleRect.y) {
            y = cellRect.y + cellRect.height + margin;
        }
        return new Rectangle(x, y, size.width, size.height);
    }

    public static void drawFace(Graphics2D g, int buttonSize, int glyph) {
        prepareCanvas(g, buttonSize, glyph);
        // The offset centres the glyph square in the button square. For example, button 26 and
        // glyph 20 give 3.
        double ox = (buttonSize - glyph) / 2.0;
        double oy = (buttonSize - glyph) / 2.0;
        g.draw(new Ellipse2D.Double(ox + glyph * 0.08, oy + glyph * 0.08,
                glyph * 0.84, glyph * 0.84));

        double eye = glyph * 0.11;
        g.fill(new Ellipse2D.Double(ox + glyph * 0.32 - eye / 2, oy + glyph * 0.38 - eye / 2, eye, eye));
        g.fill(new Ellipse2D.Double(ox + glyph * 0.68 - eye / 2, oy + glyph * 0.38 - eye / 2, eye, eye));

        g.draw(new Line2D.Double(ox + glyph * 0.32, oy + glyph * 0.66,
                ox + glyph * 0.68, oy + glyph * 0.66));
    }

    public static void drawNoteIcon(Graphics2D g, int buttonSize, int glyph) {
        prepareCanvas(g, buttonSize, glyph);
        double ox = (buttonSize - glyph) / 2.0;
        double oy = (buttonSize - glyph) / 2.0;

        g.draw(new RoundRectangle2D.Double(ox + glyph * 0.18, oy + glyph * 0.08,
                glyph * 0.64, glyph * 0.84, glyph * 0.12, glyph * 0.12));
        // Three text lines at 32%, 50% and 68% of the glyph height, inside the rounded page
        // outline.
        for (double rowFraction : new double[]{0.32, 0.50, 0.68}) {
            g.draw(new Line2D.Double(ox + glyph * 0.32, oy + glyph * rowFraction,
                    ox + glyph * 0.68, oy + glyph * rowFraction));
        }
    }

    /**
     * Changes the caller's Graphics2D and leaves it set up: antialiasing on, a round stroke at
     * least 1.4 wide (glyph 20 gives 2.0), and the stroke colour. The disc is inset by 1 pixel on
     * each side.
     */
    private static void prepareCanvas(Graphics2D g, int buttonSize, int glyph) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(BACKGROUND_COLOR);
        g.fill(new Ellipse2D.Double(1, 1, buttonSize - 2, buttonSize - 2));
        g.setStroke(new BasicStroke(Math.max(1.4f, glyph / 10f),
                BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(STROKE_COLOR);
    }
}

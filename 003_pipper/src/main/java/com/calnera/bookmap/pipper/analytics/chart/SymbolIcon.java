/*
 * Paints small vector marks as a Swing Icon, with an optional triangular fold arrow for tree
 * parent nodes. The constructor fixes the symbol, colours, size and fold state. When the fold
 * state is not NONE, paintIcon draws the arrow in a left gutter, then shifts the origin past that
 * gutter and draws the chosen mark in a size-by-size square. Every field is final, so withFolded
 * builds a new instance to change the arrow. Width grows by the gutter only for arrowed icons, and
 * height is always the mark size.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.Icon;

/**
 * Symbols drawn in code.
 *
 * <p>A parent node may carry a fold <i>arrow</i> on its left so the tree reads as a
 * nest of collapsible groups rather than a list of rows.
 */
public final class SymbolIcon implements Icon {

    /** Group folding affordance; {@link #NONE} for leaves, which reserve no arrow gutter. */
    public enum FoldState { NONE, OPEN, FOLDED }

    /**
     * Each constant selects one branch of drawSymbol; DOT shares the default branch, so a constant
     * without its own case is painted as a dot.
     */
    public enum Symbol {
        WARNING,
        MIND,
        CLIPBOARD,
        TIMER,
        BOLT,
        SET_SQUARE,
        STOP,
        SHIELD,
        NO_ENTRY,
        DOT,
        CHART,
        PLUS
    }

    private final Symbol symbol;
    private final Color strokeColor;
    private final Color fillColor;
    private final int size;          // size of the mark, excluding the arrow gutter
    /**
     * Never null after construction, because a null argument becomes NONE.
     */
    private final FoldState foldState;

    /** Leaf constructor; equivalent to {@code (symbol, color, size, NONE, null)}. */
    public SymbolIcon(Symbol symbol, Color strokeColor, int size) {
        this(symbol, strokeColor, size, FoldState.NONE, null);
    }

    /**
     * @param fillColor colour of the group-arrow glyph; ignored (and may be {@code null})
     *                  when {@code foldState == NONE}. Defaults to {@code strokeColor} when {@code null}.
     */
    public SymbolIcon(Symbol symbol, Color strokeColor, int size,
                      FoldState foldState, Color fillColor) {
        this.symbol = symbol;
        this.strokeColor = strokeColor;
        // Sizes below 8 are raised to 8, so a request of 4 yields an 8-pixel mark and, with an
        // arrow, an icon 8 + round(7.2) = 15 pixels wide.
        this.size = Math.max(8, size);
        this.foldState = foldState == null ? FoldState.NONE : foldState;
        // With no fill colour the arrow takes the stroke colour, so leaves built through the short
        // constructor keep a non-null fill.
        this.fillColor = fillColor == null ? strokeColor : fillColor;
    }

    public Symbol getSymbol() { return symbol; }

    public FoldState getFoldState() { return foldState; }

    /** Returns a copy showing the supplied fold state, for updating a node's arrow. */
    public SymbolIcon withFolded(boolean folded) {
        // Keeps symbol, colours and size; true yields FOLDED and false yields OPEN, so calling
        // this on a leaf turns it into an arrowed node whose width grows by the gutter.
        return new SymbolIcon(symbol, strokeColor, size,
                folded ? FoldState.FOLDED : FoldState.OPEN, fillColor);
    }

    /** Horizontal gutter reserved for the group arrow, or 0 for a leaf. */
    private int arrowSpace() {
        // The gutter is 90% of the mark size, rounded; for size 16 that is round(14.4) = 14,
        // making the icon 30 wide.
        return foldState == FoldState.NONE ? 0 : Math.round(size * 0.9f);
    }

    @Override public int getIconWidth() { return arrowSpace() + size; }
    @Override public int getIconHeight() { return size; }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        // Works on a copy of the graphics context so the hints, colour, stroke and translation set
        // below stay off the caller's context; the finally disposes the copy even if drawing
        // throws.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

            if (foldState != FoldState.NONE) {
                drawArrow(g2, x, y);
            }
            // Translating puts the mark's top-left at the origin, so drawSymbol works in 0..size
            // coordinates whether or not a gutter precedes it.
            g2.translate(x + arrowSpace(), y);
            drawSymbol(g2, size);
        } finally {
            g2.dispose();
        }
    }

    // Filled right-pointing triangle when collapsed, down-pointing when open.
    private void drawArrow(Graphics2D g2, int x, int y) {
        // The triangle's extent is 42% of the size, centred 38% into the gutter; for size 20, a is
        // 8.4 and the centre is x + 7.6, inside the 18-pixel gutter.
        double a = size * 0.42;
        double cx = x + size * 0.38;
        double cy = y + size / 2.0;
        Path2D arrow = new Path2D.Double();
        // OPEN gives a flat top edge with the apex below, pointing down; FOLDED gives a vertical
        // left edge with the apex to the right.
        if (foldState == FoldState.OPEN) {
            arrow.moveTo(cx - a / 2, cy - a / 4);
            arrow.lineTo(cx + a / 2, cy - a / 4);
            arrow.lineTo(cx,         cy + a / 3);
        } else {
            arrow.moveTo(cx - a / 4, cy - a / 2);
            arrow.lineTo(cx - a / 4, cy + a / 2);
            arrow.lineTo(cx + a / 3, cy);
        }
        arrow.closePath();
        g2.setColor(fillColor);
        g2.fill(arrow);
    }

    // ---- mark geometry ---------------------------------------------------

    private void drawSymbol(Graphics2D g, int size) {
        // Stroke width is a tenth of the size but never under 1.4; size 20 gives 2.0 and size 10
        // gives 1.4.
        float sw = Math.max(1.4f, size / 10f);
        g.setColor(strokeColor);
        g.setStroke(new BasicStroke(sw, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        // Insetting by the stroke width keeps round caps and joins inside the icon; x0..x1 and
        // y0..y1 form the usable box.
        double pad = sw, x0 = pad, y0 = pad, x1 = size - pad, y1 = size - pad;
        double cx = size / 2.0, cy = size / 2.0;

        switch (symbol) {

            case WARNING: {
                Path2D tri = new Path2D.Double();
                tri.moveTo(cx, pad);
                tri.lineTo(x1, y1);
                tri.lineTo(x0, y1);
                tri.closePath();
                g.draw(tri);
                // A vertical bar from 38% to 64% of the height, with a small filled dot near the
                // base beneath it.
                g.draw(new Line2D.Double(cx, size * .38, cx, size * .64));
                g.fill(new Ellipse2D.Double(cx - sw * .7, size * .74, sw * 1.4, sw * 1.4));
                break;
            }

            case MIND: {
                g.fill(new Ellipse2D.Double(x0, y0, x1 - x0, y1 - y0));
                // Two translucent dark dots go in the upper half of the filled disc; the colour is
                // then reset so later drawing uses the stroke colour again.
                g.setColor(new Color(0, 0, 0, 120));
                g.fill(new Ellipse2D.Double(size * .32, size * .38, size * .12, size * .12));
                g.fill(new Ellipse2D.Double(size * .56, size * .38, size * .12, size * .12));
                g.setColor(strokeColor);
                break;
            }

            case CLIPBOARD: {
                g.draw(new RoundRectangle2D.Double(size * .18, size * .16, size * .64, y1 - size * .16, size * .12, size * .12));
                g.fill(new RoundRectangle2D.Double(size * .36, y0, size * .28, size * .18, size * .06, size * .06));
                g.draw(new Line2D.Double(size * .32, size * .50, size * .68, size * .50));
                g.draw(new Line2D.Double(size * .32, size * .68, size * .60, size * .68));
                break;
            }

            case TIMER: {
                // The dial diameter is 74% of the size and starts 22% down, which leaves room for
                // the short bar drawn at y0; the hand runs from the centre up to 20% into the
                // dial.
                final double r = size * .74;
                final double tcx = cx, tcy = size * .22 + r / 2.0;
                g.draw(new Ellipse2D.Double(tcx - r / 2.0, size * .22, r, r));
                g.draw(new Line2D.Double(tcx, tcy, tcx, size * .22 + r * .2));
                g.draw(new Line2D.Double(tcx - size * 0.12, y0, tcx + size * 0.12, y0));
                break;
            }

            case BOLT: {
                Path2D b = new Path2D.Double();
                b.moveTo(size * .58, y0);
                b.lineTo(size * .22, size * .56);
                b.lineTo(size * .48, size * .56);
                b.lineTo(size * .40, y1);
                b.lineTo(size * .80, size * .42);
                b.lineTo(size * .54, size * .42);
                b.closePath();
                g.fill(b);
                break;
            }

            case SET_SQUARE: {
                Path2D tri = new Path2D.Double();
                // A right triangle with its corner at the lower left, and a smaller triangle
                // nested inside it.
                tri.moveTo(x0, y0);
                tri.lineTo(x0, y1);
                tri.lineTo(x1, y1);
                tri.closePath();
                g.draw(tri);
                Path2D plumb = new Path2D.Double();
                plumb.moveTo(x0 + size * .20, size * .48);
                plumb.lineTo(x0 + size * .20, y1 - size * .18);
                plumb.lineTo(size * .52, y1 - size * .18);
                plumb.closePath();
                g.draw(plumb);
                break;
            }

            case STOP: {
                g.fill(new Ellipse2D.Double(x0, y0, x1 - x0, y1 - y0));
                break;
            }

            case SHIELD: {
                Path2D s = new Path2D.Double();
                s.moveTo(cx, pad);
                s.lineTo(x1, size * .24);
                s.curveTo(x1, size * .62, size * .74, size * .84, cx, y1);
                s.curveTo(size * .26, size * .84, x0, size * .62, x0, size * .24);
                s.closePath();
                g.draw(s);
                break;
            }

            case NO_ENTRY: {
                // The width x1 - pad equals size - 2*pad, so the ring fits the padded box; the
                // slash runs from the lower left to the upper right.
                g.draw(new Ellipse2D.Double(pad, pad, x1 - pad, y1 - pad));
                g.draw(new Line2D.Double(size * .26, size * .74, size * .74, size * .26));
                break;
            }

            case CHART: {
                // a framed panel with a rising sparkline
                g.draw(new RoundRectangle2D.Double(pad, pad, size - 2 * pad, size - 2 * pad, size * 0.14, size * 0.14));
                Path2D sp = new Path2D.Double();
                sp.moveTo(size * 0.24, size * 0.70);
                sp.lineTo(size * 0.44, size * 0.48);
                sp.lineTo(size * 0.58, size * 0.60);
                sp.lineTo(size * 0.78, size * 0.30);
                g.draw(sp);
                break;
            }

            case PLUS: {
                g.draw(new Line2D.Double(cx, size * .2, cx, size * .8));
                g.draw(new Line2D.Double(size * .2, cy, size * .8, cy));
                break;
            }

            case DOT:
            // Filled disc centred in the square, with a diameter of 46% of the size.
            default: {
                double r = size * .46;
                g.fill(new Ellipse2D.Double(cx - r / 2, cy - r / 2, r, r));
                break;
            }
        }
    }
}

/*
 * Shows a borderless, always-on-top popup around a screen rectangle, with the window cut to the
 * shape of a rounded ring and, optionally, a curved arrow toward a second rectangle. show works
 * out the window bounds from the target and clamps them to the usable area. It then converts both
 * rectangles to window-local coordinates and hands them to the shared panel. The same buildOutline
 * result is used both as the window shape and as the painted fill, so the shape and the drawing
 * match. A new window is created whenever the key changes or the old window was disposed.
 */
package com.calnera.bookmap.pipper.help;

import com.calnera.bookmap.pipper.markup2.BoundsCheck;
import com.calnera.bookmap.pipper.markup2.MarkupStyle;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Window;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JPanel;

/**
 * Guide-owned frameless callout window that outlines a target area and, when a highlight is given,
 * draws a connector arrow toward it.
 *
 * <p>The window stays on top but never takes focus; its shape is cut to the drawn outline.</p>
 */
final class CalloutOverlay {

    /**
     * Both colours are translucent; the glow colour is filled first and the stroke colour over the
     * same area.
     */
    private static final Color strokeColor = new Color(120, 168, 198, 235);
    private static final Color glowColor = new Color(120, 168, 198, 110);
    private static final int PADDING = 6;

    /**
     * One panel is set as content pane of every window created, so the rectangles it holds carry
     * over when the window is rebuilt.
     */
    private final OverlayPanel panel = new OverlayPanel();

    private javax.swing.JWindow window;
    private String currentKey = "";

    CalloutOverlay() {
        window = createWindow();
    }

    /**
     * The popup stays above other windows but never takes focus and has a fully transparent
     * background, so only the painted outline shows.
     */
    private javax.swing.JWindow createWindow() {
        javax.swing.JWindow created = new javax.swing.JWindow();
        created.setType(Window.Type.POPUP);
        created.setAlwaysOnTop(true);
        created.setFocusableWindowState(false);
        created.setAutoRequestFocus(false);
        created.setBackground(new Color(0, 0, 0, 0));
        created.setContentPane(panel);
        return created;
    }

    /**
     * Pads the target by 160 px left and right and 120 px top and bottom, takes in the highlight
     * when it has area, then grows 24 px all round. Example: target (100,100,50,40) becomes
     * (-60,-20,370,280), then (-84,-44,418,328).
     */
    private static Rectangle expandBounds(Rectangle target, Rectangle highlight) {
        Rectangle expanded = new Rectangle(
                target.x - 160,
                target.y - 120,
                target.width + 320,
                target.height + 240);
        if (highlight != null && highlight.width > 0 && highlight.height > 0) {
            expanded.add(highlight);
        }
        expanded.grow(24, 24);
        return expanded;
    }

    /**
     * Returns true only when the window ended up visible; every path that cannot show something
     * hides the window and returns false.
     */
    boolean show(Rectangle target, Rectangle waUsable, Rectangle highlight, String key) {
        if (target == null || target.width <= 0 || target.height <= 0) {
            hide();
            return false;
        }

        // Only the part of the target inside the usable area is outlined; with no usable area
        // given, the whole target is used.
        Rectangle usable = waUsable == null ? target : target.intersection(waUsable);
        Rectangle bounds;
        if (usable.width > 0 && usable.height > 0 && waUsable != null) {
            bounds = expandBounds(usable, highlight);
            // The padded bounds are clipped to the usable area, but an empty clip is ignored and
            // the unclipped bounds are kept.
            Rectangle clipped = bounds.intersection(waUsable);
            if (clipped.width > 0 && clipped.height > 0) {
                bounds = clipped;
            }
        } else {
            // The target lies wholly outside the usable area, or none was given: outline the whole
            // target and leave the bounds unclipped.
            usable = new Rectangle(target);
            bounds = expandBounds(usable, highlight);
        }
        if (bounds.width <= 0 || bounds.height <= 0) {
            hide();
            return false;
        }

        String newKey = key == null ? "" : key;
        // A null key counts the same as an empty key, and a disposed window is no longer
        // displayable, so the first show after hide always builds a new window.
        if (!newKey.equals(currentKey) || window == null || !window.isDisplayable()) {
            disposeWindow();
            window = createWindow();
            currentKey = newKey;
        }

        // The panel paints in window coordinates, so both rectangles are shifted by the window
        // origin. A null highlight becomes an empty rectangle, which buildOutline treats as no
        // arrow.
        Rectangle targetLocal = new Rectangle(usable.x - bounds.x, usable.y - bounds.y,
                usable.width, usable.height);
        Rectangle highlightLocal = highlight == null
                ? new Rectangle()
                : new Rectangle(highlight.x - bounds.x, highlight.y - bounds.y,
                highlight.width, highlight.height);
        panel.setRects(targetLocal, highlightLocal);

        window.setBounds(bounds);
        try {
            Area area = panel.computeArea();
            if (area.isEmpty()) {
                hide();
                return false;
            }
            window.setShape(area);
            window.setVisible(true);
            window.toFront();
            return window.isVisible();
        } catch (Throwable ignored) {
            hide();
            return false;
        }
    }

    /**
     * The field keeps the disposed window; once disposed it is neither displayable nor visible, so
     * getWindow returns null and isShowing returns false.
     */
    void hide() {
        disposeWindow();
        currentKey = "";
    }

    void close() {
        hide();
    }

    boolean isShowing() {
        javax.swing.JWindow window = this.window;
        return window != null && window.isVisible();
    }

    Window getWindow() {
        javax.swing.JWindow window = this.window;
        return window != null && window.isDisplayable() ? window : null;
    }

    /**
     * The window is hidden before its shape is cleared, and dispose runs in the finally block even
     * when clearing the shape throws.
     */
    private void disposeWindow() {
        javax.swing.JWindow window = this.window;
        if (window == null) {
            return;
        }
        window.setVisible(false);
        try {
            window.setShape(null);
        } catch (Throwable ignored) {
            return;
        } finally {
            window.dispose();
        }
    }

    /**
     * Adds a 2.5 px ring around the target padded by PADDING with 10 px corner arcs. When the
     * highlight has area, it also adds a 2 px round-capped arc connector and a 12 px arrow head. A
     * null or empty target gives an empty area.
     */
    static Area buildOutline(Rectangle target, Rectangle highlight) {
        Area area = new Area();
        if (target == null || target.width <= 0 || target.height <= 0) {
            return area;
        }

        Rectangle box = new Rectangle(
                target.x - PADDING,
                target.y - PADDING,
                target.width + PADDING * 2,
                target.height + PADDING * 2);
        RoundRectangle2D.Double roundRect = new RoundRectangle2D.Double(
                box.x, box.y, box.width, box.height, 10, 10);
        Area ring = new Area(new BasicStroke(2.5f).createStrokedShape(roundRect));
        area.add(ring);

        if (highlight == null || highlight.width <= 0 || highlight.height <= 0) {
            return area;
        }

        // One connector end is taken from the highlight relative to the box centre, and the other
        // from the box relative to that first point.
        Point anchor = BoundsCheck.nearestEdgePoint(highlight,
                new Point(box.x + box.width / 2, box.y + box.height / 2));
        Point edge = BoundsCheck.nearestEdgePoint(box, anchor);

        Shape arc = BoundsCheck.connectorShape(anchor, edge, MarkupStyle.ConnectorShape.ARC);
        Area arcArea = new Area(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND).createStrokedShape(arc));
        area.add(arcArea);

        Point head = BoundsCheck.connectorAnchor(anchor, edge, MarkupStyle.ConnectorShape.ARC);
        Area arrow = new Area(BoundsCheck.arrowHead(head, edge, 12));
        area.add(arrow);
        return area;
    }

    private static final class OverlayPanel extends JPanel {
        private static final long serialVersionUID = 1L;

        private Rectangle targetRect = new Rectangle();
        private Rectangle highlightRect = new Rectangle();

        OverlayPanel() {
            setOpaque(false);
        }

        /**
         * Copies are stored so later changes to the caller's rectangles do not move the outline.
         */
        void setRects(Rectangle target, Rectangle highlight) {
            this.targetRect = target == null ? new Rectangle() : new Rectangle(target);
            this.highlightRect = highlight == null ? new Rectangle() : new Rectangle(highlight);
            repaint();
        }

        Area computeArea() {
            return buildOutline(targetRect, highlightRect);
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                // The area is built from the same rectangles as computeArea, so the painted pixels
                // match the window shape.
                Area area = buildOutline(targetRect, highlightRect);
                g2.setColor(glowColor);
                g2.fill(area);
                g2.setColor(strokeColor);
                g2.fill(area);
            } finally {
                g2.dispose();
            }
            }
    }
}

/*
 * A non-opaque panel that paints its own rounded fill and one-pixel outline behind its children,
 * with padding given as an empty border. As a GridFlowLayout.WidthProvider it reports the
 * narrowest width at which each visible label's longest word fits on one line and every other
 * child fits, recursing through nested panels and deferring to other width providers. Colors can
 * be swapped later and trigger a repaint only when they change.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class RoundedPanel extends JPanel implements GridFlowLayout.WidthProvider {

    private Color fillColor;
    private Color strokeColor;
    private final int radius;

    public RoundedPanel(LayoutManager layout, Theme palette, int zoom, int padding) {
        // Theme form: outline fill, hover stroke, and a radius of 6 and the padding, both scaled
        // by zoom.
        this(layout, palette.outline, palette.hover, Theme.zoomedSize(6, zoom), Theme.zoomedSize(padding, zoom));
    }

    public RoundedPanel(LayoutManager layout, Color fillColor, Color strokeColor, int radius, int padding) {
        super(layout);
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
        // A negative radius becomes 0, giving square corners.
        this.radius = Math.max(0, radius);
        // Non-opaque so the area outside the rounded corners shows the parent behind it.
        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder(padding, padding, padding, padding));
    }

    public Color getFillColor() {
        return fillColor;
    }

    public Color getStrokeColor() {
        return strokeColor;
    }

    public void setColors(Color fillColor, Color strokeColor) {
        // Equal colors, nulls included, return without a repaint; a null color makes
        // paintComponent skip that part.
        if (Objects.equals(fillColor, this.fillColor)
                && Objects.equals(strokeColor, this.strokeColor)) {
            return;
        }
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
        repaint();
    }

    @Override
    public int preferredWidth() {
        Insets ins = getInsets();
        return measureWidth(this) + ins.left + ins.right;
    }

    /**
     * Width needed to display each label's longest word on one line. Width providers
     * report their own width, nested panels are measured recursively, and other
     * components contribute their minimum size.
     */
    private static int measureWidth(Container c) {
        int width = 0;
        for (Component child : c.getComponents()) {
            if (!child.isVisible()) continue;
            if (child instanceof JLabel) {
                JLabel lbl = (JLabel) child;
                // A non-null accessible name is measured instead of the text; otherwise HTML tags
                // become spaces, so "<b>Net</b> result" splits into the words "Net" and "result".
                String text = lbl.getAccessibleContext().getAccessibleName();
                if (text == null) text = lbl.getText() == null ? "" : lbl.getText().replaceAll("<[^>]+>", " ");
                FontMetrics fm = lbl.getFontMetrics(lbl.getFont());
                int longestLine = 0;
                for (String word : text.split("\\s+")) {
                    longestLine = Math.max(longestLine, fm.stringWidth(word));
                }
                Insets li = lbl.getInsets();
                int icon = lbl.getIcon() == null ? 0 : lbl.getIcon().getIconWidth() + lbl.getIconTextGap();
                // Example: a longest word of 40, zero insets and a 16-pixel icon with a gap of 4
                // give 40 + 20 + 2 = 62.
                width = Math.max(width, longestLine + li.left + li.right + icon + 2);
            } else if (child instanceof GridFlowLayout.WidthProvider) {
                width = Math.max(width, ((GridFlowLayout.WidthProvider) child).preferredWidth());
            } else if (child instanceof JPanel) {
                Insets pi = ((JPanel) child).getInsets();
                width = Math.max(width, measureWidth((Container) child) + pi.left + pi.right);
            } else {
                width = Math.max(width, child.getMinimumSize().width);
            }
        }
        return width;
    }

    @Override
    protected void paintComponent(Graphics g) {
        // A copy of the graphics is used so the antialiasing hint and stroke do not leak into the
        // painting that follows; the copy is disposed in finally.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            RoundRectangle2D.Double rect = new RoundRectangle2D.Double(
                    0.5, 0.5, getWidth() - 1.0, getHeight() - 1.0, radius * 2.0, radius * 2.0);
            if (fillColor != null) {
                g2.setColor(fillColor);
                g2.fill(rect);
            }
            if (strokeColor != null) {
                g2.setColor(strokeColor);
                g2.setStroke(new BasicStroke(1.0f));
                g2.draw(rect);
            }
        } finally {
            g2.dispose();
        }
        super.paintComponent(g);
    }
}

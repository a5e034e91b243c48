package com.calnera.bookmap.pipper.calendar;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * A small bell glyph in a single color.
 */
public final class BellIcon implements Icon {

    /** The icon size in pixels. */
    private final int size;

    /** The glyph color. */
    private final Color color;

    /**
     * Stores the side length and the glyph color.
     *
     * @param size  the side length in pixels (at least 10)
     * @param color the glyph color
     */
    public BellIcon(int size, Color color) {
        // Sizes below 10 are raised to 10 so the glyph's proportions still hold.
        this.size = Math.max(10, size);
        this.color = color;
    }

    @Override
    public int getIconWidth() {
        return size;
    }

    @Override
    public int getIconHeight() {
        return size;
    }

    @Override
    public void paintIcon(Component component, Graphics graphics, int x, int y) {
        // Drawing on a copy keeps the hints and stroke from leaking to the caller; finally
        // disposes it even on failure.
        Graphics2D g2 = (Graphics2D) graphics.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(color);
            // The stroke scales with size, with a floor of 1.4: size 18 gives 2.0.
            float stroke = Math.max(1.4f, size / 9f);
            g2.setStroke(new BasicStroke(stroke, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // body bounds
            int domeLeft = x + size / 5;
            // The body starts halfway down the icon.
            int domeTop = y + size / 2;
            int domeWidth = size - 2 * (size / 5);

            // The body ends one pixel above the bottom edge, at least 3 high. Size 10 gives 10 - 5
            // - 1 = 4.
            int domeHeight = Math.max(3, size - (domeTop - y) - 1);
            // bell dome
            g2.drawArc(x + size / 3, y + 1, size - 2 * (size / 3), Math.max(4, 2 * (domeTop - (y + 1))), 0, 180);
            // bell body + base
            g2.fillRoundRect(domeLeft, domeTop, domeWidth, domeHeight, Math.max(2, size / 6), Math.max(2, size / 6));
        } finally {
            g2.dispose();
        }
    }
}

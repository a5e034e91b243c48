/*
 * Paints one signed value as a horizontal bar from a faint centre line. It runs left for negatives
 * and right for positives, and its length is |value| / fullScale of the half-width, capped at that
 * half-width.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

final class DirectionalBar extends JComponent {

    private double value;

    private final double fullScale;

    private final Color color;

    DirectionalBar(double value, double fullScale, int height, Color color) {
        this.value = value;
        this.fullScale = fullScale;
        Theme theme = Theme.byBrightnessSum(color);
        // Dark themes keep the given colour; otherwise the blue accent is used.
        this.color = theme.dark ? color : theme.accentColor(Theme.Accent.BLUE);
        setForeground(this.color);
        // Half the given height, at least 8: a height of 20 gives 10, and 12 gives 8.
        setPreferredSize(new Dimension(1, Math.max(8, height / 2)));
        setMaximumSize(new Dimension(Integer.MAX_VALUE, Math.max(8, height / 2)));
    }

    void setValue(double value) {
        this.value = value;
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        int center = getWidth() / 2;
        graphics.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 55));
        graphics.drawLine(center, 0, center, getHeight());
        // Only the centre line is drawn for NaN, infinite or zero values, or a non-positive scale.
        if (!Double.isFinite(value) || fullScale <= 0 || value == 0) return;
        // At width 202 the centre is 101 and the usable span is 99. Value 5 at scale 10 gives
        // round(0.5 * 99) = 50 px, and the bar is never under 2 px.
        int width = Math.max(2, (int) Math.round(
                Math.min(1.0, Math.abs(value) / fullScale) * Math.max(0, center - 2)));
        graphics.setColor(getForeground());
        graphics.fillRect(value < 0 ? center - width : center + 1, 1, width, Math.max(1, getHeight() - 2));
    }

}

package com.calnera.bookmap.pipper.help;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;

/**
 * Small drawn picture of a Visual Charts bar chart, shown under the chart-reading stage's text
 * when the Trade Log is not on screen for the callout to point at.
 */
final class TourPreview extends JComponent {

    private static final int WIDTH = 320;
    private static final int HEIGHT = 120;
    private static final Color AXIS = new Color(120, 128, 136);
    private static final Color GAIN = new Color(92, 170, 120);
    private static final Color LOSS = new Color(200, 96, 96);
    /** Sample bar heights, as fractions of half the plot height; negative bars are losses. */
    private static final double[] BARS = {0.55, -0.3, 0.8, 0.2, -0.65, 0.45, -0.15, 0.9};

    TourPreview() {
        setOpaque(false);
        setVisible(false);
    }

    /** Whether this preview belongs to the stage: the chart-reading stage pointing at the Trade Log. */
    boolean accepts(int stageId, GuideStage.StageHighlight highlight) {
        return stageId == TourStages.STAGE_CHART_READING && highlight == GuideStage.StageHighlight.JOURNAL;
    }

    /** The size for the given width, keeping the picture's proportions. */
    Dimension sizedFor(int width) {
        final int w = Math.max(1, width);
        return new Dimension(w, Math.max(1, w * HEIGHT / WIDTH));
    }

    @Override
    public Dimension getPreferredSize() {
        return isPreferredSizeSet() ? super.getPreferredSize() : new Dimension(WIDTH, HEIGHT);
    }

    @Override
    protected void paintComponent(Graphics g) {
        final Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            final int w = getWidth();
            final int h = getHeight();
            final int mid = h / 2;
            g2.setColor(AXIS);
            g2.drawLine(0, mid, w - 1, mid);
            final int slot = w / BARS.length;
            for (int i = 0; i < BARS.length; i++) {
                final int barHeight = (int) Math.round(Math.abs(BARS[i]) * (mid - 4));
                g2.setColor(BARS[i] >= 0 ? GAIN : LOSS);
                g2.fillRect(i * slot + slot / 4, BARS[i] >= 0 ? mid - barHeight : mid + 1, Math.max(1, slot / 2), barHeight);
            }
        } finally {
            g2.dispose();
        }
    }
}

package com.calnera.bookmap.pipper.analytics.chart;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * A {@link JSlider} painted with {@link Theme} colours: a rounded track whose
 * accent fill runs up to the thumb, a circular outlined thumb, and a dashed
 * focus ring in the accent. Painting goes through a custom
 * {@link BasicSliderUI}; the slider itself is transparent.
 */
public final class ThemedSlider extends JSlider {

    private final Theme theme;
    private final Theme.Accent accent;
    private final int zoom;

    /**
     * Builds a themed slider.
     *
     * @param min    minimum value
     * @param max    maximum value
     * @param value  initial value (clamped into {@code [min, max]})
     * @param theme  the palette to paint with
     * @param accent the fill accent
     * @param zoom   font-size zoom, clamped to at least 13
     */
    public ThemedSlider(int min, int max, int value, Theme theme, Theme.Accent accent, int zoom) {
        // The value is clamped first because JSlider's default model throws on a value outside
        // [min, max].
        super(min, max, Math.max(min, Math.min(max, value)));
        this.theme = theme;
        this.accent = accent;
        // Sizes therefore never drop below their zoom-13 values.
        this.zoom = Math.max(13, zoom);
        // The UI paints no background, so the parent shows through.
        setOpaque(false);
        setFocusable(true);
        // Installed after the fields are set, because the UI reads theme, accent and zoom while
        // painting.
        setUI(new ThemedSliderUI());
    }

    /**
     * The current theme.
     *
     * @return the palette this slider paints with
     */
    public Theme getTheme() {
        return theme;
    }

    /**
     * The thumb diameter for this slider's zoom, in pixels.
     *
     * @return the thumb size in pixels
     */
    int thumbSize() {
        // 16 px at zoom 13, 24 px at zoom 26.
        return Theme.zoomedSize(16, zoom);
    }

    @Override
    public Dimension getPreferredSize() {
        // The height is the thumb plus a zoomed 6 px margin; only the width differs from the
        // minimum size.
        return new Dimension(Theme.zoomedSize(120, zoom), thumbSize() + Theme.zoomedSize(6, zoom));
    }

    @Override
    public Dimension getMinimumSize() {
        return new Dimension(Theme.zoomedSize(60, zoom), thumbSize() + Theme.zoomedSize(6, zoom));
    }

    @Override
    public void updateUI() {
        // The JSlider constructor calls this before the theme is set; once it
        // is, keep the themed UI.
        if (theme != null) {
            // A later look-and-feel change also lands here and reinstalls the themed UI.
            setUI(new ThemedSliderUI());
        } else {
            super.updateUI();
        }
    }

    /** Paints the track, the accent fill, the circular thumb, and the focus ring. */
    private final class ThemedSliderUI extends BasicSliderUI {

        ThemedSliderUI() {
            super(ThemedSlider.this);
        }

        @Override
        protected Dimension getThumbSize() {
            return new Dimension(thumbSize(), thumbSize());
        }

        @Override
        public void paintTrack(Graphics g) {
            // Painting on a copy keeps the hints, colour and stroke from leaking into the caller's
            // Graphics.
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                Rectangle track = trackRect;
                int thickness = Theme.zoomedSize(4, zoom);
                // Centres the bar vertically; using the thickness as arc width and height gives
                // fully rounded ends.
                int cy = track.y + (track.height - thickness) / 2;
                int thumbCenter = thumbRect.x + thumbRect.width / 2;
                // Full track first, then the filled portion up to the thumb.
                g2.setColor(theme.trackFill);
                g2.fill(new RoundRectangle2D.Double(track.x, cy, track.width, thickness, thickness, thickness));
                g2.setColor(theme.accentColor(accent));
                // The fill ends at the thumb centre and is clamped at 0, so a thumb left of the
                // track start paints no fill.
                g2.fill(new RoundRectangle2D.Double(track.x, cy,
                        Math.max(0, thumbCenter - track.x), thickness, thickness, thickness));
            } finally {
                g2.dispose();
            }
        }

        @Override
        public void paintThumb(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                Rectangle thumb = thumbRect;
                // Two pixels smaller than the thumb box, leaving room for the outline stroke
                // inside it.
                double diameter = Math.min(thumb.width, thumb.height) - 2.0;
                Ellipse2D circle = new Ellipse2D.Double(
                        thumb.x + (thumb.width - diameter) / 2,
                        thumb.y + (thumb.height - diameter) / 2, diameter, diameter);
                g2.setColor(theme.thumb);
                g2.fill(circle);
                // Outline: the focus colour on the dark skin, the outline colour on the light one.
                g2.setColor(theme.dark ? theme.focus : theme.outline);
                // At least 1.5 px; at zoom 13 this is 2 * 0.9 = 1.8.
                g2.setStroke(new BasicStroke(Math.max(1.5f, Theme.zoomedSize(2, zoom) * 0.9f)));
                g2.draw(circle);
            } finally {
                g2.dispose();
            }
        }

        @Override
        public void paintFocus(Graphics g) {
            if (!slider.hasFocus()) {
                return;
            }
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setColor(theme.accentColor(accent));
                // 2 px dashes separated by 2 px spaces.
                g2.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND,
                        1f, new float[]{2f, 2f}, 0f));
                Rectangle focus = focusRect;
                // Width and height minus 1 keep the right and bottom edges inside focusRect.
                g2.drawRect(focus.x, focus.y, focus.width - 1, focus.height - 1);
            } finally {
                g2.dispose();
            }
        }

        @Override
        public void paint(Graphics g, JComponent c) {
            // Replaces BasicSliderUI's paint, so ticks and labels are never drawn. The recalculate
            // calls refresh trackRect and thumbRect before they are read. The thumb is painted
            // after the fill so it covers the fill's end.
            recalculateIfInsetsChanged();
            recalculateIfOrientationChanged();
            paintTrack(g);
            paintThumb(g);
            paintFocus(g);
        }
    }
}

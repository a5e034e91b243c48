/*
 * Builds two hand-shaped mouse cursors, an open hand and a closed hand, once when the class loads,
 * and the static getters return those same two instances. Each hand is drawn on a 32-unit grid
 * scaled to the toolkit's best cursor size, as a dark fill with a light outline. Its hotspot is
 * scaled the same way. If the environment is headless, the best size is not positive, or drawing
 * or creation throws, the predefined cursor of the given type is returned instead.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;

final class CardCursors {
    /**
     * The cursor is built in the static initializer, so the first use of the class pays the
     * drawing cost. A caught failure falls back to the predefined cursor instead of failing class
     * loading.
     */
    private static final Cursor GRAB_CURSOR =
            createCursor(false, "Quick card grab", Cursor.HAND_CURSOR);
    private static final Cursor GRABBING_CURSOR =
            createCursor(true, "Quick card grabbing", Cursor.HAND_CURSOR);

    private CardCursors() {}

    static Cursor grabCursor() {
        return GRAB_CURSOR;
    }

    static Cursor grabbingCursor() {
        return GRABBING_CURSOR;
    }

    private static Cursor createCursor(final boolean grabbing,
                                       final String name,
                                       final int fallbackType) {
        if (GraphicsEnvironment.isHeadless()) {
            return Cursor.getPredefinedCursor(fallbackType);
        }
        try {
            final Toolkit toolkit = Toolkit.getDefaultToolkit();
            // This asks for 32 by 32, but the toolkit may answer with another size, or with zero
            // when it does not support custom cursors.
            final Dimension best = toolkit.getBestCursorSize(32, 32);
            if (best.width <= 0 || best.height <= 0) {
                return Cursor.getPredefinedCursor(fallbackType);
            }

            final BufferedImage image = new BufferedImage(best.width, best.height,
                    BufferedImage.TYPE_INT_ARGB);
            final Graphics2D g = image.createGraphics();
            try {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                // Maps the 32-unit drawing grid onto the real size; for example, a 48 by 48 cursor
                // scales by 1.5.
                g.scale(best.width / 32.0, best.height / 32.0);
                g.setStroke(new BasicStroke(1.8F, BasicStroke.CAP_ROUND,
                        BasicStroke.JOIN_ROUND));

                // Dark fill of the hand glyph, then a light outline over it.
                g.setColor(new Color(22, 27, 34, 235));
                if (grabbing) {
                    g.fillRoundRect(8, 9, 16, 15, 7, 7);
                    g.fillRoundRect(9, 6, 5, 9, 4, 4);
                    g.fillRoundRect(14, 5, 5, 10, 4, 4);
                    g.fillRoundRect(19, 7, 5, 9, 4, 4);
                } else {
                    g.fillRoundRect(10, 13, 14, 13, 7, 7);
                    g.fillRoundRect(9, 4, 4, 15, 4, 4);
                    g.fillRoundRect(14, 2, 4, 16, 4, 4);
                    g.fillRoundRect(19, 4, 4, 15, 4, 4);
                    g.fillRoundRect(5, 13, 8, 5, 4, 4);
                }

                // This outline pass repeats the fill shapes, and it must run after the fill so the
                // light edge stays visible.
                g.setColor(new Color(236, 240, 244));
                if (grabbing) {
                    g.drawRoundRect(8, 9, 16, 15, 7, 7);
                    g.drawRoundRect(9, 6, 5, 9, 4, 4);
                    g.drawRoundRect(14, 5, 5, 10, 4, 4);
                    g.drawRoundRect(19, 7, 5, 9, 4, 4);
                } else {
                    g.drawRoundRect(10, 13, 14, 13, 7, 7);
                    g.drawRoundRect(9, 4, 4, 15, 4, 4);
                    g.drawRoundRect(14, 2, 4, 16, 4, 4);
                    g.drawRoundRect(19, 4, 4, 15, 4, 4);
                    g.drawRoundRect(5, 13, 8, 5, 4, 4);
                }
            } finally {
                g.dispose();
            }

            // The hotspot is grid point (11,14) for the open hand or (16,15) for the closed hand,
            // scaled and clamped into the image; at 64 by 64 the open hand gives (22,28).
            final int hotX = Math.max(0, Math.min(best.width - 1,
                    (int) Math.round((grabbing ? 16 : 11) * best.width / 32.0)));
            final int hotY = Math.max(0, Math.min(best.height - 1,
                    (int) Math.round((grabbing ? 15 : 14) * best.height / 32.0)));
            return toolkit.createCustomCursor(image, new Point(hotX, hotY), name);
        } catch (final RuntimeException | LinkageError ignored) {
            return Cursor.getPredefinedCursor(fallbackType);
        }
    }
}

/*
 * Paints a rounded chip with a small camera glyph, and draws everything itself because the
 * constructor switches off the button's own background, border and focus painting. The example
 * flag is fixed at construction and picks the component name, the accessible name and whether a
 * gold ribbon is drawn. setIconSize pins preferred, minimum and maximum size to one chip size
 * derived from the icon size. Each paint reads the rollover, focus and enabled state afresh, so
 * the chip reflects the button model without any stored colour state.
 */
package com.calnera.bookmap.pipper.screenshot;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;

import javax.swing.BorderFactory;
import javax.swing.JButton;

/**
 * A camera glyph button that paints its own chip shape instead of borrowing
 * one from a theme.
 */
public final class CameraButton extends JButton {
    /** Component name of the screenshot camera button. */
    public static final String CAMERA_NAME = "pipper.launcher.camera";
    /**
     * Accessible name of the plain camera button; the example button uses EXAMPLE_LABEL instead.
     */
    public static final String CAMERA_LABEL = "Take a screenshot";

    /** Component name of the example camera button. */
    public static final String EXAMPLE_NAME = "pipper.launcher.exampleCamera";
    public static final String EXAMPLE_LABEL = "Save an example";

    /**
     * Read on every paint to decide whether the ribbon is drawn; it cannot change after
     * construction.
     */
    private final boolean example;

    public CameraButton() {
        this(false);
    }

    /**
     * @param example {@code true} for the example-capture button, which
     *                paints a small gold ribbon in its top corner.
     */
    public CameraButton(boolean example) {
        this.example = example;
        setName(example ? EXAMPLE_NAME : CAMERA_NAME);
        // With no opaque fill, content area, border or focus ring, only paintComponent's rounded
        // chip shows, and the corners outside it stay transparent.
        setOpaque(false);
        setContentAreaFilled(false);
        setFocusPainted(false);
        setBorderPainted(false);
        setRolloverEnabled(true);
        setFocusable(true);
        setBorder(BorderFactory.createEmptyBorder());
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        getAccessibleContext().setAccessibleName(example ? EXAMPLE_LABEL : CAMERA_LABEL);
        // Default chip size until setIconSize replaces it.
        setPreferredSize(new Dimension(26, 22));
    }

    /** Size the chip to the given icon size. */
    public void setIconSize(int iconSize) {
        // Height is the icon size plus 10, clamped to 18..40: iconSize 16 gives 26, so the chip is
        // 30x26; iconSize 4 gives 18 and iconSize 40 gives 40.
        int diameter = Math.max(18, Math.min(40, iconSize + 10));
        Dimension chip = new Dimension(diameter + 4, diameter);
        setPreferredSize(chip);
        // Equal minimum, preferred and maximum sizes keep layouts from stretching or squeezing the
        // chip.
        setMinimumSize(chip);
        setMaximumSize(chip);
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        // Works on a copy so the hints, stroke and colours set here do not leak to later painting;
        // the finally block disposes it.
        Graphics2D g2 = (Graphics2D) graphics.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            int w = getWidth();
            int h = getHeight();
            // Hover lightens each channel by 28, so the fill goes from 38,52,72 to 66,80,100.
            int lift = getModel().isRollover() ? 28 : 0;
            g2.setColor(new Color(38 + lift, 52 + lift, 72 + lift, 232));
            // An arc of h-4 on an h-2 tall shape makes the ends nearly round.
            g2.fillRoundRect(1, 1, w - 2, h - 2, h - 4, h - 4);
            g2.setColor(new Color(110, 225, 255, isFocusOwner() ? 245 : 155));
            // The outline is one pixel narrower than the fill, so its stroke stays within the
            // component's width and height.
            g2.drawRoundRect(1, 1, w - 3, h - 3, h - 4, h - 4);
            Color ink = isEnabled() ? new Color(225, 235, 245) : new Color(120, 128, 138);
            // The body is 56% wide and 42% tall, centred and nudged down 5%: at 26x22 it is 15x9
            // at x 5, y 6+1=7.
            int bodyW = Math.round(w * 0.56f);
            int bodyH = Math.round(h * 0.42f);
            int bodyX = (w - bodyW) / 2;
            int bodyY = (h - bodyH) / 2 + Math.round(h * 0.05f);
            g2.setColor(ink);
            // Stroke width scales with height and is at least 1: h 22 gives about 1.57.
            g2.setStroke(new BasicStroke(Math.max(1f, h / 14f)));
            g2.drawRoundRect(bodyX, bodyY, bodyW, bodyH, 3, 3);
            int bumpW = Math.max(3, bodyW / 4);
            int bumpH = Math.max(2, h / 9);
            // The viewfinder bump sits on the body's top edge, a fifth of the way in from its
            // left.
            g2.fillRect(bodyX + bodyW / 5, bodyY - bumpH, bumpW, bumpH);
            // The lens diameter is 62% of the body height, centred in the body.
            int lensD = Math.round(bodyH * 0.62f);
            g2.drawOval(bodyX + (bodyW - lensD) / 2, bodyY + (bodyH - lensD) / 2,
                    lensD, lensD);
            if (example) {
                // Ribbon width is h/4 but at least 4; at h 22 it is 5, and ribbonX is 26-5-3 = 18.
                int ribbon = Math.max(4, h / 4);
                int ribbonX = w - ribbon - Math.max(3, h / 7);
                int ribbonY = 2;
                // A bookmark shape: straight top, sides down to 1.5 ribbon widths, and a V notch
                // rising to one ribbon width at the centre.
                Path2D shape = new Path2D.Float();
                shape.moveTo(ribbonX, ribbonY);
                shape.lineTo(ribbonX + ribbon, ribbonY);
                shape.lineTo(ribbonX + ribbon, ribbonY + ribbon + ribbon / 2);
                shape.lineTo(ribbonX + ribbon / 2.0f, ribbonY + ribbon);
                shape.lineTo(ribbonX, ribbonY + ribbon + ribbon / 2);
                shape.closePath();
                g2.setColor(new Color(255, 214, 20));
                g2.fill(shape);
            }
        } finally {
            g2.dispose();
        }
    }
}

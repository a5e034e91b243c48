package com.calnera.bookmap.pipper.hud;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;

import javax.swing.JLabel;
import javax.swing.text.AttributeSet;
import javax.swing.text.Document;
import javax.swing.text.Position;
import javax.swing.text.StyledDocument;
import javax.swing.text.View;

/**
 * Paints small lock-shaped marks into an HTML label without changing its text.
 *
 * <p>Marks travel through the text as two-character sentinels of an en space and an em space
 * ({@link #MARK_BACKWARD}/{@link #MARK_FORWARD}); they are found through the label's HTML
 * {@code View} and {@code modelToView}, and each is drawn over the space the sentinel takes.
 */
public final class FillMarkers {

    /** Sentinel drawn with a lifted shackle and one side open. */
    public static final String MARK_BACKWARD = "\u2002\u2003";
    /** Sentinel drawn with a closed shackle. */
    public static final String MARK_FORWARD = "\u2003\u2002";

    private FillMarkers() {}

    /**
     * Paints every mark in {@code label}'s text onto {@code g}, resolving the sentinels through the
     * label's HTML view. Silent for non-HTML labels and for any failure while locating a mark.
     */
    public static void paintMarkers(JLabel label, Graphics g) {
        // Swing keeps an HTML label's root view under the "html" client property; plain-text
        // labels have none.
        if (!(label.getClientProperty("html") instanceof View view)) return;

        Document doc = view.getDocument();
        String text;
        try {
            text = doc.getText(0, doc.getLength());
        } catch (Exception e) {
            return;
        }

        Insets ins = label.getInsets();
        // The view is queried in the label's area inside its insets.
        var alloc = new Rectangle(ins.left, ins.top,
                label.getWidth() - ins.left - ins.right,
                label.getHeight() - ins.top - ins.bottom);

        // Sentinels are read left to right; end is the index just past the last one found, so a
        // character is never shared by two sentinels.
        int end = 0;
        for (int c = text.indexOf('\u2002'); c >= 0;
                c = text.indexOf('\u2002', c + 1)) {
            boolean forward = c - 1 >= end && text.charAt(c - 1) == '\u2003';
            boolean backward = !forward && c + 1 < text.length() && text.charAt(c + 1) == '\u2003';
            // En space then em space starts at c; em space then en space starts one char earlier.
            int start = backward ? c : c - 1;
            // An en space that belongs to neither sentinel order is ordinary text and is skipped.
            if (!backward && !forward) continue;
            end = start + 2;
            try {
                // Here a marks the start of the first sentinel char. Because b uses a backward
                // bias, it marks the end of the second char, so rb.x - ra.x spans both.
                Shape a = view.modelToView(start, alloc, Position.Bias.Forward);
                Shape b = view.modelToView(start + 2, alloc, Position.Bias.Backward);
                if (a == null || b == null) continue;
                var ra = a.getBounds();
                var rb = b.getBounds();
                Color fg = label.getForeground();
                if (doc instanceof StyledDocument sd) {
                    // Use the foreground the sentinel itself is styled with.
                    AttributeSet attributes = sd.getCharacterElement(start).getAttributes();
                    fg = sd.getForeground(attributes);
                }
                // The minimum height of 8 and width of 4 keep a mark visible when the layout
                // reports a tiny or zero-width box.
                drawMarker((Graphics2D) g, ra.x, ra.y, Math.max(ra.height, 8), Math.max(4, rb.x - ra.x), backward, fg);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Draws a small lock in the given cell: a rounded body with a shackle above it. When
     * {@code backward} the shackle is lifted and only its left side is drawn.
     */
    static void drawMarker(Graphics2D g, int cellX, int cellY, int cellH, int cellW,
                           boolean backward, Color fg) {
        // Drawing on a copy keeps the hint, stroke and colour out of the caller's Graphics.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // The lock is about 62% of the cell height, no wider than the cell, and at least 6 px.
            // For cellH 16 and cellW 20 this gives ss 10, headH 6, and a body top 8 px below
            // cellY.
            int ss = Math.max(6, Math.min(cellW, (int) Math.round(cellH * 0.62)));
            int x = cellX + Math.max(0, (cellW - ss) / 2);
            int headH = Math.max(4, ss * 5 / 8);
            int y = cellY + cellH - headH - Math.max(1, cellH / 6);
            g2.setColor(fg);
            g2.fillRoundRect(x, y, ss, headH, Math.max(2, ss / 4), Math.max(2, ss / 4));
            g2.setStroke(new BasicStroke(Math.max(1.2f, ss / 7f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            int clawW = ss * 5 / 8;
            int clawX = x + (ss - clawW) / 2;
            int clawH = ss * 5 / 8;
            // A backward lock raises the arc and left leg by a third of the shackle height (2 px
            // when ss is 10) and omits the right leg.
            int dir = backward ? clawH / 3 : 0;
            g2.drawArc(clawX, y - clawH + (clawH / 3) - dir, clawW, clawH, 0, 180);
            g2.drawLine(clawX, y - (clawH / 6) - dir, clawX, y - (backward ? dir : 0));
            if (!backward) {
                g2.drawLine(clawX + clawW, y - (clawH / 6), clawX + clawW, y);
            }
        } finally {
            g2.dispose();
        }
    }

    /**
     * Label whose {@link #paintComponent} also paints {@link #paintMarkers}.
     */
    public static class FillMarkerLabel extends JLabel {
        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            // The marks are painted after the label, so they land over the blank sentinel spaces.
            paintMarkers(this, g);
        }
    }
}

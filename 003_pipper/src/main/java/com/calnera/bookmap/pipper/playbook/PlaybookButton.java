/*
 * A borderless header button with a hand cursor that runs the supplied workflow action on each
 * click and paints its own 16×16 outline-book icon. The tooltip text goes through the supplied
 * lookup function, while the accessible name stays the fixed English "Playbook".
 */
package com.calnera.bookmap.pipper.playbook;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.util.function.UnaryOperator;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;

public final class PlaybookButton extends JButton {

    public PlaybookButton(Color headerBackground, Runnable openWorkflow, UnaryOperator<String> orDefault) {
        setName("pipper.hud.playbook");
        setForeground(new Color(150, 160, 175));
        setBackground(headerBackground);
        setBorder(BorderFactory.createEmptyBorder(2, 8, 2, 8));
        setFocusPainted(false);
        setFocusable(false);
        // Without the content fill, the button paints no background behind its icon.
        setContentAreaFilled(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        setToolTipText(orDefault.apply("Playbook"));
        getAccessibleContext().setAccessibleName("Playbook");
        setIcon(new Icon() {
            @Override public int getIconWidth() { return 16; }
            @Override public int getIconHeight() { return 16; }
            @Override public void paintIcon(Component component, Graphics graphics, int x, int y) {
                // Painting on a copy keeps the translate, antialiasing and stroke changes out of
                // the caller's Graphics, and the finally block always releases it.
                Graphics2D g2 = (Graphics2D) graphics.create();
                try {
                    g2.translate(x, y);
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    // The colour is read at every paint, so a later foreground change recolours
                    // the icon.
                    g2.setColor(component.getForeground());
                    g2.setStroke(new BasicStroke(1.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    Path2D book = new Path2D.Double();
                    // The path starts at the spine top (8,4), curves out to the left page's
                    // corner, runs down the left edge, and curves back to the spine bottom (8,15).
                    book.moveTo(8, 4); book.quadTo(5, 1, 1, 2); book.lineTo(1, 13); book.quadTo(5, 12, 8, 15);
                    // The right page mirrors the left, ending back at (8,4), and the final segment
                    // draws the spine down to (8,15).
                    book.quadTo(11, 12, 15, 13); book.lineTo(15, 2); book.quadTo(11, 1, 8, 4); book.lineTo(8, 15);
                    g2.draw(book);
                } finally {
                    g2.dispose();
                }
            }
        });
        addActionListener(event -> openWorkflow.run());
    }
}

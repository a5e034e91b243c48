/*
 * Makes a text area see-through by turning off opacity and giving it a fully transparent
 * background, returning the same instance.
 */
package com.calnera.bookmap.pipper.ui;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JTextArea;
import javax.swing.border.Border;
import javax.swing.plaf.UIResource;

public final class TextAreaStyles {
    public static final Color TRANSPARENT = new Color(0, 0, 0, 0);
    private TextAreaStyles() {
    }
    public static <T extends JTextArea> T makeTransparent(T area) {
        area.setOpaque(false);
        area.setBackground(TRANSPARENT);
        Border border = area.getBorder();
        // A border the application set itself is kept; only a missing border or a look-and-feel
        // default is replaced with an empty one.
        if (border == null || border instanceof UIResource) {
            area.setBorder(BorderFactory.createEmptyBorder());
        }
        return area;
    }
}

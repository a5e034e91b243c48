package com.calnera.bookmap.pipper.ui;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Insets;

import javax.swing.JTextField;

public final class TextFieldSizer {

    private TextFieldSizer() {
    }

    /**
     * Sizes a text field to fit the sample text: the text width plus insets
     * plus 12 px and the line height plus insets. Columns are reset to 0, the
     * preferred size only grows, the minimum width is set to exactly the
     * needed width, and the maximum size is left alone.
     */
    public static void fitToText(JTextField field, String sample) {
        FontMetrics fm = field.getFontMetrics(field.getFont());
        Insets in = field.getInsets();
        // For example, a sample 80 px wide with insets 3 + 3 gives 80 + 6 + 12 = 98.
        int needWidth = fm.stringWidth(sample) + in.left + in.right + 12;
        int needHeight = fm.getHeight() + in.top + in.bottom;

        if (field.getColumns() != 0) {
            // With columns at 0, the preferred width is no longer derived from a column count.
            field.setColumns(0);
        }
        Dimension pref = field.getPreferredSize();
        // The preferred size only grows. A larger existing preferred size is kept.
        if (pref.width < needWidth || pref.height < needHeight) {
            pref.width = Math.max(pref.width, needWidth);
            pref.height = Math.max(pref.height, needHeight);
            field.setPreferredSize(pref);
        }
        Dimension min = field.getMinimumSize();
        // The minimum width is forced to exactly the needed width, shrinking it if needed. The
        // minimum height only grows.
        if (min.width != needWidth || min.height < needHeight) {
            min.width = needWidth;
            min.height = Math.max(min.height, needHeight);
            field.setMinimumSize(min);
        }
    }
}

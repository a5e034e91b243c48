/*
 * Computes drawing positions that center a string horizontally within a span and its baseline
 * vertically within a box, using font metrics.
 */
package com.calnera.bookmap.pipper.popup;

import java.awt.FontMetrics;

public final class TextAlign {

    private TextAlign() {
    }

    public static int centerTextX(int x, int width, FontMetrics fontMetrics, String text) {
        return x + (width - fontMetrics.stringWidth(text)) / 2;
    }

    public static int centerBaselineY(int y, int height, FontMetrics fontMetrics) {
        return y + (height + fontMetrics.getAscent() - fontMetrics.getDescent()) / 2;
    }
}

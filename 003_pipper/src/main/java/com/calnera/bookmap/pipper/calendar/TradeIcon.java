package com.calnera.bookmap.pipper.calendar;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * Programmatic line-art day icon.
 *
 * 2x2 shape language:
 * <ul>
 *   <li>untouched date: outline only</li>
 *   <li>markup only: solid square</li>
 *   <li>setup only: circle mark</li>
 *   <li>markup and setup: square + accent circle mark</li>
 * </ul>
 *
 * An optional check mark is drawn in a slot beside the base icon.
 */
public final class TradeIcon implements Icon {

    private final TradeMarkFlags.MarkState kind;

    /** Whether the check mark beside the icon is drawn. */
    private final boolean flagged;

    private final int size;
    private final Color primary;
    private final Color secondary;
    private final Color accent;

    /** Builds the icon from day flags and theme colors. */
    public TradeIcon(TradeMarkFlags flags, int size, Theme theme) {
        // Null flags draw the untouched outline with no check mark.
        this(flags == null ? TradeMarkFlags.MarkState.UNTOUCHED : flags.getState(),
             flags != null && flags.inactive, size, theme.secondaryText,
             theme.disabledText, theme.cellBackground);
    }

    public TradeIcon(TradeMarkFlags.MarkState state, boolean flagged, int size,
            Color primary, Color secondary, Color accent) {
        this.kind = state == null ? TradeMarkFlags.MarkState.UNTOUCHED : state;
        this.flagged = flagged;
        // The same floor of 8 is used in arrowSpan and iconWidthFor, so the width agrees with the
        // painted size.
        this.size = Math.max(8, size);
        this.primary = primary;
        this.secondary = secondary;
        this.accent = accent;
    }

    /** Side of the centered circle mark: 45% of the icon size, at least 3. */
    public static int markInset(int size) {
        // e.g. size 20 gives 9.
        return Math.max(3, Math.round(size * 0.45f));
    }

    /** Width of the check-mark slot beside the base icon. */
    public static int arrowSpan(int size) {
        int base = Math.max(8, size);
        // A 2 px gap plus 70% of the size, at least 6, e.g. size 20 gives 16 and size 8 gives 8.
        return 2 + Math.max(6, Math.round(base * 0.70f));
    }

    public static int iconWidthFor(int size) {
        return Math.max(8, size) + arrowSpan(size);
    }

    @Override public int getIconWidth() {
        // Stable width: the mark slot is always reserved so glyphs never shift.
        return iconWidthFor(size);
    }

    @Override public int getIconHeight() {
        return size;
    }

    @Override public void paintIcon(Component c, Graphics g, int x, int y) {
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(
                    RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            int frame = 1;
            int inner = size - frame * 2;
            int filledInset = markInset(size);
            int mark = filledInset;
            // Centers the mark in the base square, e.g. size 20 with mark 9 gives an offset of 5.
            int cx = x + (size - mark) / 2;
            int cy = y + (size - mark) / 2;

            switch (kind) {
                case MARKUP_ONLY:
                    g2.setColor(primary);
                    g2.fillRect(x + frame, y + frame, inner, inner);
                    break;
                case SETUP_ONLY:
                    g2.setColor(primary);
                    g2.fillOval(cx, cy, mark, mark);
                    break;
                case BOTH:
                    g2.setColor(primary);
                    g2.fillRect(x + frame, y + frame, inner, inner);
                    g2.setColor(accent);
                    g2.fillOval(cx, cy, mark, mark);
                    break;
                case UNTOUCHED:
                default:
                    g2.setColor(secondary);
                    g2.setStroke(new BasicStroke(1f));
                    // drawRect covers one pixel more than its width, so inner - 1 gives the same
                    // extent as the filled square.
                    g2.drawRect(x + frame, y + frame, inner - 1, inner - 1);
                    break;
            }

            // Check mark, centered vertically in the slot reserved after the
            // base icon so the width is the same whether or not it is drawn.
            if (flagged) {
                // Span excludes the 2 px gap; the mark starts 2 px after the base icon.
                int span = arrowSpan(size) - 2;
                int right = x + size + 2;
                int top = y + (size - span) / 2;
                g2.setColor(primary);
                g2.setStroke(new BasicStroke(Math.max(1.5f, size / 9f),
                        BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                // Three points: left middle, bottom, then top right.
                g2.drawPolyline(
                        new int[] {right, right + span * 2 / 5, right + span - 1},
                        new int[] {top + span / 2, top + span - 2, top + 1}, 3);
            }
        } finally {
            g2.dispose();
        }
    }

}

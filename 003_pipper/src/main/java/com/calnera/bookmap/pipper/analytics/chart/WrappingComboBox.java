package com.calnera.bookmap.pipper.analytics.chart;

import javax.swing.JLabel;

import com.calnera.bookmap.pipper.ui.HtmlWrap;
import com.calnera.bookmap.pipper.ui.PlaceholderComboBox;

/**
 * A combo box whose entries are word-wrapped instead of truncated, both in the
 * dropdown list and in the box's reported size.
 *
 * <p>The minimum width is the widest single word of any entry plus framing;
 * the preferred height fits the tallest wrapped entry at the current width.
 */
final class WrappingComboBox<T> extends PlaceholderComboBox<T> {

    WrappingComboBox(T[] items) {
        super(items);
        putClientProperty("lab.comboLook.framed", Boolean.TRUE);
        // Each entry is wrapped at the box's current text width, so the list shows the same line
        // breaks as the box's size allows for.
        setRenderer((list, value, index, selected, focused) -> {
            JLabel row = new JLabel();
            row.setFont(getFont());
            row.setText(HtmlWrap.wrapHtml(String.valueOf(value),
                    row.getFontMetrics(getFont()), textWrapWidth()));
            row.setOpaque(true);
            row.setBackground(selected ? list.getSelectionBackground()
                    : list.getBackground());
            row.setForeground(selected ? list.getSelectionForeground()
                    : list.getForeground());
            return row;
        });
        // A new width changes the wrap, so lay out again on every resize.
        addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentResized(java.awt.event.ComponentEvent event) {
                revalidate();
                repaint();
            }
        });
    }

    /** The widest button among the box's children (its arrow button), or 0. */
    private int scrollBarWidth() {
        int width = 0;
        for (java.awt.Component child : getComponents()) {
            if (child instanceof javax.swing.AbstractButton) {
                // The preferred width counts before the first layout, while getWidth is still 0.
                width = Math.max(width, Math.max(child.getWidth(),
                        child.getPreferredSize().width));
            }
        }
        return width;
    }

    /** The widest word of any entry plus insets, button and padding: the
     * narrowest the box can show the text, used as its minimum width. */
    private int listWidth() {
        int widest = 0;
        java.awt.FontMetrics metrics = getFontMetrics(getFont());
        for (int index = 0; index < getItemCount(); index++) {
            // Splitting on whitespace gives the longest unbreakable run; wrapping can make the box
            // no narrower than that.
            for (String word : String.valueOf(getItemAt(index)).split("\\s+")) {
                widest = Math.max(widest, metrics.stringWidth(word));
            }
        }
        java.awt.Insets insets = getInsets();
        return widest + insets.left + insets.right + scrollBarWidth()
                + 2 * ComboBoxLook.paddingFor(getFont());
    }

    /** The width the entries are wrapped at: the box's text area, 300 before the
     * box has a width, and never below 40. */
    private int textWrapWidth() {
        java.awt.Insets insets = getInsets();
        // E.g. a 200-pixel box with insets of 2 and 2, a 20-pixel button and padding 6 wraps at
        // 200 − 4 − 20 − 12 = 164.
        return Math.max(40, getWidth() > 0
                ? getWidth() - insets.left - insets.right - scrollBarWidth()
                        - 2 * ComboBoxLook.paddingFor(getFont())
                : 300);
    }

    @Override
    public java.awt.Dimension getMinimumSize() {
        // The height follows the preferred height, so a box at its minimum width still fits its
        // wrapped text.
        return new java.awt.Dimension(listWidth(), getPreferredSize().height);
    }

    @Override
    public java.awt.Dimension getMaximumSize() {
        // Any width, but never taller than preferred, so a vertical BoxLayout does not stretch it.
        return new java.awt.Dimension(Integer.MAX_VALUE
                , getPreferredSize().height);
    }

    @Override
    public java.awt.Dimension getPreferredSize() {
        java.awt.Dimension size = super.getPreferredSize();
        JLabel measure = new JLabel();
        measure.setFont(getFont());
        int wrapped = 0;
        for (int index = 0; index < getItemCount(); index++) {
            measure.setText(HtmlWrap.wrapHtml(String.valueOf(getItemAt(index)),
                    measure.getFontMetrics(getFont()), textWrapWidth()));
            wrapped = Math.max(wrapped, measure.getPreferredSize().height);
        }
        java.awt.Insets insets = getInsets();
        return new java.awt.Dimension(
                Math.max(size.width, listWidth()),
                Math.max(size.height, wrapped + insets.top + insets.bottom + 8));
    }
}

package com.calnera.bookmap.pipper.journal;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JLabel;

import com.calnera.bookmap.pipper.ui.HtmlWrap;
import com.calnera.bookmap.pipper.ui.PlaceholderComboBox;

/**
 * A combo box whose entries render as HTML-wrapped text sized to the
 * current field width.
 *
 * <p>The size overrides let the field shrink to whatever width its
 * layout allocates, while keeping it tall enough for the tallest
 * wrapped entry. A resize revalidates the field so the wrapping
 * follows the new width.
 */
final class WrappingComboBox extends PlaceholderComboBox<String> {

    WrappingComboBox(String[] items) {
        super(items);
        setRenderer((list, value, index, selected, focus) -> {
            JLabel label = new JLabel();
            label.setFont(getFont());
            // The wrap width is the field width minus 40 px. Before the first layout the width is
            // 0, so 300 is assumed. The result never drops below 40. For example, a 240 px field
            // wraps at 200 px.
            int approxWidth = Math.max(40,
                    getWidth() > 0 ? (getWidth() - 40) : 300);
            label.setText(HtmlWrap.wrapHtml(value == null ? "" : value,
                    label.getFontMetrics(label.getFont()), approxWidth));
            label.setOpaque(true);
            label.setBackground(selected
                    ? list.getSelectionBackground() : list.getBackground());
            label.setForeground(selected
                    ? list.getSelectionForeground() : list.getForeground());
            return label;
        });
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // Revalidating makes the layout ask for getPreferredSize again, so items are
                // rewrapped and remeasured at the new width.
                revalidate();
                repaint();
            }
        });
    }

    @Override
    public Dimension getMinimumSize() {
        Dimension d = getPreferredSize();
        // A minimum width of 1 lets any layout shrink the field. The height stays at the preferred
        // height so wrapped entries are not clipped.
        return new Dimension(1, d.height);
    }

    @Override
    public Dimension getMaximumSize() {
        return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        // This must match the renderer's width rule, or the measured heights will differ from the
        // rendered ones.
        int width = Math.max(40, getWidth() > 0 ? (getWidth() - 40) : 300);
        JLabel probe = new JLabel();
        probe.setFont(getFont());
        int maxItemHt = 0;
        for (int i = 0; i < getItemCount(); i++) {
            String value = getItemAt(i);
            probe.setText(HtmlWrap.wrapHtml(value, probe.getFontMetrics(getFont()),
                    width));
            maxItemHt = Math.max(maxItemHt,
                    probe.getPreferredSize().height);
        }
        Insets in = getInsets();
        // The tallest wrapped item plus insets plus 8 px, but never less than the base combo
        // height.
        int targetH = Math.max(d.height,
                maxItemHt + in.top + in.bottom + 8);
        return new Dimension(d.width, targetH);
    }
}

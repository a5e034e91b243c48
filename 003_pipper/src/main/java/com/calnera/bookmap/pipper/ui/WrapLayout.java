/*
 * Sizes a left-aligned flow container by replaying its row breaks against the current width, so
 * the reported height grows with the number of rows. Preferred and minimum sizes run the same pass
 * with the children's preferred or minimum sizes.
 */
package com.calnera.bookmap.pipper.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

/**
 * A {@link FlowLayout} that wraps to the container width instead of growing
 * it. Plain {@code FlowLayout} reports a preferred width equal to the whole
 * row, so row lengths are computed here from the container width.
 */
public final class WrapLayout extends FlowLayout {

    public WrapLayout(int hgap, int vgap) {
        super(FlowLayout.LEFT, hgap, vgap);
    }

    @Override
    public Dimension preferredLayoutSize(Container target) {
        return layoutSize(target, true);
    }

    @Override
    public Dimension minimumLayoutSize(Container target) {
        Dimension min = layoutSize(target, false);
        // The minimum width is reported hgap + 1 px narrower than the widest row plus insets and
        // gaps.
        min.width -= (getHgap() + 1);
        return min;
    }

    private Dimension layoutSize(Container target, boolean preferred) {
        // The tree lock keeps the child list and sizes stable during the scan.
        synchronized (target.getTreeLock()) {
            int targetWidth = target.getWidth();
            // Zero before the first layout; the maximum width is used then, and an unbounded
            // maximum means no wrapping.
            if (targetWidth == 0) {
                int max = target.getMaximumSize().width;
                targetWidth = (max > 0 && max < Integer.MAX_VALUE) ? max : Integer.MAX_VALUE;
            }
            int hgap = getHgap();
            int vgap = getVgap();
            Insets insets = target.getInsets();
            // Width 300, zero insets and hgap 5 leave 290 px for rows.
            int maxWidth = targetWidth - (insets.left + insets.right + hgap * 2);

            Dimension result = new Dimension(0, 0);
            int rowWidth = 0;
            int rowHeight = 0;
            int count = target.getComponentCount();
            for (int i = 0; i < count; i++) {
                Component m = target.getComponent(i);
                if (!m.isVisible()) continue;
                Dimension d = preferred ? m.getPreferredSize() : m.getMinimumSize();
                // A row's first component is always placed, even if wider than maxWidth. Three 100
                // px items at hgap 5 and maxWidth 290: 100, 205, then 310 > 290 wraps the third.
                if (rowWidth > 0 && rowWidth + hgap + d.width > maxWidth) {
                    result.width = Math.max(result.width, rowWidth);
                    result.height += rowHeight + vgap;
                    rowWidth = 0;
                    rowHeight = 0;
                }
                rowWidth += (rowWidth > 0 ? hgap : 0) + d.width;
                rowHeight = Math.max(rowHeight, d.height);
            }
            result.width = Math.max(result.width, rowWidth);
            result.height += rowHeight;
            result.width += insets.left + insets.right + hgap * 2;
            result.height += insets.top + insets.bottom + vgap * 2;
            return result;
        }
    }
}

/*
 * Switches two children of a container between a horizontal row and a vertical stack, depending on
 * the container's current width. Sizing and placement use the same fit test, so the reported size
 * matches the arrangement actually laid out.
 */
package com.calnera.bookmap.pipper.whatif;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays out exactly two components: side by side when both fit the available
 * width, otherwise stacked vertically, separated by a fixed gap.
 */
final class AdaptiveGapLayout implements LayoutManager {
    private final int gap;

    AdaptiveGapLayout(int gap) {
        this.gap = gap;
    }

    /**
     * Nothing is recorded here, because the children are always read by position 0 and 1 from the
     * parent.
     */
    @Override
    public void addLayoutComponent(String name, Component comp) {
    }

    @Override
    public void removeLayoutComponent(Component comp) {
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        return preferredLayoutSize(parent);
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        synchronized (parent.getTreeLock()) {
            Insets insets = parent.getInsets();
            Component left = parent.getComponent(0);
            Component right = parent.getComponent(1);
            // Before the parent has a width, any width fits, so the first preferred size is the
            // side-by-side one.
            int availableWidth = parent.getWidth() > 0 ? parent.getWidth() - insets.left - insets.right : Integer.MAX_VALUE;
            Dimension leftSize = left.getPreferredSize();
            Dimension rightSize = right.getPreferredSize();
            boolean sideBySide = leftSize.width + gap + rightSize.width <= availableWidth;
            int width = sideBySide
                    ? leftSize.width + gap + rightSize.width
                    : Math.max(leftSize.width, rightSize.width);
            int height = sideBySide
                    ? Math.max(leftSize.height, rightSize.height)
                    : leftSize.height + gap + rightSize.height;
            return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
        }
    }

    @Override
    public void layoutContainer(Container parent) {
        synchronized (parent.getTreeLock()) {
            Insets insets = parent.getInsets();
            Component left = parent.getComponent(0);
            Component right = parent.getComponent(1);
            // Clamped at zero so that insets wider than the container do not give a negative
            // width.
            int width = Math.max(0, parent.getWidth() - insets.left - insets.right);
            Dimension rightSize = right.getPreferredSize();
            if (left.getPreferredSize().width + gap + rightSize.width <= width) {
                // The left child takes all spare width, and the right one keeps its preferred
                // width at the right edge. With width 300, gap 10 and right width 80, left gets
                // 210 and right starts 220 past the left inset.
                int leftWidth = width - gap - rightSize.width;
                int height = Math.max(left.getPreferredSize().height, rightSize.height);
                left.setBounds(insets.left, insets.top, leftWidth, height);
                right.setBounds(insets.left + leftWidth + gap, insets.top, rightSize.width, rightSize.height);
            } else {
                left.setBounds(insets.left, insets.top, width, left.getPreferredSize().height);
                // Placed one gap below the left child, with its width capped at the container
                // width.
                right.setBounds(insets.left, insets.top + left.getPreferredSize().height + gap, Math.min(width, rightSize.width), rightSize.height);
            }
        }
    }
}

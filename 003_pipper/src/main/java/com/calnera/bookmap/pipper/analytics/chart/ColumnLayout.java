/*
 * Stacks a container's visible children top to bottom in one or two equal-width columns, dealing
 * child i to column i % columns, so in two-column mode children alternate left and right.
 * computeSize measures minimum and preferred sizes with that same rule, and layoutContainer gives
 * each child its preferred height and an even share of the width. The column count is the only
 * mutable state and applies from the next size query or layout pass.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;

/** Lays components out in one or two columns, one column by default. */
final class ColumnLayout implements LayoutManager2 {
    private final int horizontalGap;
    private final int verticalGap;
    private int columns = 1;

    ColumnLayout(int horizontalGap, int verticalGap) {
        // Negative gaps become zero, so spacing never subtracts from the children's sizes.
        this.horizontalGap = Math.max(0, horizontalGap);
        this.verticalGap = Math.max(0, verticalGap);
    }

    void setColumns(int columns) {
        // Clamped into 1..2: zero or negative becomes 1 and anything above 2 becomes 2, so the
        // arrays sized by columns are never empty and i % columns never divides by zero.
        this.columns = Math.max(1, Math.min(2, columns));
    }

    int getColumns() {
        return columns;
    }

    @Override
    public void addLayoutComponent(Component component, Object constraints) { }
    @Override
    public void addLayoutComponent(String name, Component component) { }
    @Override
    public void removeLayoutComponent(Component component) { }
    @Override
    public float getLayoutAlignmentX(Container target) { return 0f; }
    @Override
    public float getLayoutAlignmentY(Container target) { return 0f; }
    @Override
    public void invalidateLayout(Container target) { }
    @Override
    public Dimension maximumLayoutSize(Container target) {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        return computeSize(parent, true);
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        return computeSize(parent, false);
    }

    private Dimension computeSize(Container parent, boolean minimum) {
        synchronized (parent.getTreeLock()) {
            Insets insets = parent.getInsets();
            int[] heights = new int[columns];
            int width = 0;
            for (int i = 0; i < parent.getComponentCount(); i++) {
                Component child = parent.getComponent(i);
                if (!child.isVisible()) continue;
                Dimension size = minimum ? child.getMinimumSize() : child.getPreferredSize();
                // The column comes from the child's index, with hidden children counted, so hiding
                // a child leaves a hole in its column instead of shifting later children across.
                int column = i % columns;
                // A gap is added only once the column already has height, so three children of
                // height 20 with a gap of 4 measure 68.
                if (heights[column] > 0) heights[column] += verticalGap;
                heights[column] += size.height;
                width = Math.max(width, size.width);
            }
            int height = 0;
            for (int value : heights) height = Math.max(height, value);
            // Every column is as wide as the widest child: two columns, a widest child of 100 and
            // a gap of 8 give 208 plus the insets.
            return new Dimension(insets.left + insets.right
                    + width * columns + horizontalGap * (columns - 1),
                    insets.top + insets.bottom + height);
        }
    }

    @Override
    public void layoutContainer(Container parent) {
        synchronized (parent.getTreeLock()) {
            Insets insets = parent.getInsets();
            int availableWidth = Math.max(0, parent.getWidth()
                    - insets.left - insets.right - horizontalGap * (columns - 1));
            // Example: width 300, no insets, gap 10 and two columns leave 290 and a column width
            // of 145; an odd remainder is dropped by integer division.
            int columnWidth = Math.max(0, availableWidth / columns);
            int[] y = new int[columns];
            for (int i = 0; i < columns; i++) y[i] = insets.top;
            for (int i = 0; i < parent.getComponentCount(); i++) {
                Component child = parent.getComponent(i);
                if (!child.isVisible()) continue;
                int column = i % columns;
                if (y[column] > insets.top) y[column] += verticalGap;
                // Heights always come from the preferred size, even when the container got less
                // than it asked for; only widths are fitted.
                int height = child.getPreferredSize().height;
                child.setBounds(insets.left + column * (columnWidth + horizontalGap),
                        y[column], columnWidth, height);
                y[column] += height;
            }
        }
    }
}

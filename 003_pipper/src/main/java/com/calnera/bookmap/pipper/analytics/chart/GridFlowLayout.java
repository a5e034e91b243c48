package com.calnera.bookmap.pipper.analytics.chart;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.List;

/**
 * A grid that wraps children into as many equal-width columns as the available
 * width allows, measured against the widest visible child.
 *
 * <p>Children that want to contribute less than their preferred size expose it
 * through {@link WidthProvider}; the layout takes the largest such value among
 * the visible children.
 */
public final class GridFlowLayout implements LayoutManager {

    /**
     * Optional contract for a child advertising the width it wants to
     * <em>contribute</em> to the column-size decision, which may be smaller than
     * its preferred width.
     */
    public interface WidthProvider {

        /** The width this child wants to charge against column sizing, in pixels. */
        int preferredWidth();
    }

    /** Width assumed when the container is asked for a size before it has one. */
    private static final int DEFAULT_WIDTH = 420;

    private final int hgap;
    private final int maxColumns;
    private final int minWidth;

    /**
     * @param hgap      horizontal gap between cells, in pixels
     * @param maxColumns upper bound on columns; {@code 0} leaves it uncapped
     * @param minWidth  floor for the column-driving width
     */
    public GridFlowLayout(int hgap, int maxColumns, int minWidth) {
        // Negative arguments are pulled up to 0, so the column arithmetic never sees a negative
        // gap or cap.
        this.hgap = Math.max(0, hgap);
        this.maxColumns = Math.max(0, maxColumns);
        // At least 1, so maxChildWidth and every column decision start from a positive width.
        this.minWidth = Math.max(1, minWidth);
    }

    /**
     * The number of columns that fit a container width for a given cell width.
     *
     * @param containerWidth available width, in pixels
     * @param cellWidth      the width each column is measured against
     * @param hgap           horizontal gap between cells, in pixels
     * @param maxColumns     upper bound on columns; {@code 0} leaves it uncapped
     * @return the number of columns that may be displayed, always at least 1
     */
    public static int columnCount(int containerWidth, int cellWidth, int hgap, int maxColumns) {
        // Floored at 1 so the division below can never be by zero, even with a zero cell width and
        // gap.
        int perMinimum = Math.max(1, cellWidth + hgap);
        // n columns need n*cell + (n-1)*gap pixels, i.e. n*(cell+gap) <= width+gap, hence the gap
        // added to the width. Example: width 420, cell 100, gap 10 gives 430 / 110 = 3 columns
        // (320 px used; a fourth would need 430).
        int columns = Math.max(0, containerWidth) + hgap;
        int base = columns / perMinimum;
        int capped = maxColumns > 0 ? Math.min(maxColumns, base) : base;
        // Never below one column, even when a single cell is wider than the container.
        return Math.max(1, capped);
    }

    /**
     * The width that drives column sizing: the largest value any visible child
     * advertises, never below the configured floor.
     *
     * @param parent the container whose children are measured
     * @return the width the column count is derived from, in pixels
     */
    public int maxChildWidth(Container parent) {
        // Starting from the floor keeps the result at or above minWidth even with no visible
        // children.
        int max = minWidth;
        for (Component child : parent.getComponents()) {
            if (!child.isVisible()) {
                continue;
            }
            // A WidthProvider's value replaces the preferred width outright, so it may be smaller
            // than it.
            int contributed = child instanceof WidthProvider provider
                    ? provider.preferredWidth() : child.getPreferredSize().width;
            max = Math.max(max, contributed);
        }
        return max;
    }

    /**
     * Children are read from the container on every pass, so there is no per-component state to
     * record.
     */
    @Override
    public void addLayoutComponent(String name, Component component) {
    }

    @Override
    public void removeLayoutComponent(Component component) {
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        return computeSize(parent);
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        // Minimum equals preferred; the grid never reports a smaller size it could shrink to.
        return computeSize(parent);
    }

    private Dimension computeSize(Container parent) {
        // Holding the tree lock keeps the child list and visibility stable while measuring.
        synchronized (parent.getTreeLock()) {
            Insets insets = parent.getInsets();
            // Falls back to an ancestor's or the default width before this container is sized, so
            // the first preferred size already wraps.
            int available = availableWidth(parent);
            int columns = columnCount(available, maxChildWidth(parent), hgap, maxColumns);
            int height = 0;
            int rowHeight = 0;
            int count = 0;
            for (Component child : parent.getComponents()) {
                if (!child.isVisible()) {
                    continue;
                }
                rowHeight = Math.max(rowHeight, child.getPreferredSize().height);
                count++;
                // A row closes after every columns-th visible child; hgap doubles as the vertical
                // gap between rows.
                if (count % columns == 0) {
                    height += rowHeight + hgap;
                    rowHeight = 0;
                }
            }
            // Adds a trailing partial row. Example: 5 children in 2 columns give 3 rows and 2
            // gaps.
            if (count % columns != 0) {
                height += rowHeight + hgap;
            }
            // Drops the gap after the last row; with no visible children the height stays 0.
            if (count > 0) {
                height -= hgap;
            }
            // The reported width is the available width itself, so it is the height that grows as
            // columns drop.
            return new Dimension(insets.left + insets.right + available,
                    insets.top + insets.bottom + height);
        }
    }

    @Override
    public void layoutContainer(Container parent) {
        synchronized (parent.getTreeLock()) {
            Insets insets = parent.getInsets();
            // Only the container's own width counts here, not the ancestor fallback used when
            // sizing.
            int available = Math.max(0, parent.getWidth() - insets.left - insets.right);
            int columns = columnCount(available, maxChildWidth(parent), hgap, maxColumns);
            // Example: available 420, 3 columns, gap 10 gives (420 - 20) / 3 = 133 per cell; the
            // last cell starts at 286 and gets 134.
            int cellWidth = Math.max(1, (available - hgap * (columns - 1)) / columns);
            List<Component> visible = new ArrayList<>();
            for (Component child : parent.getComponents()) {
                if (child.isVisible()) {
                    visible.add(child);
                }
            }
            int y = insets.top;
            for (int i = 0; i < visible.size(); i += columns) {
                int rowEnd = Math.min(visible.size(), i + columns);
                int rowHeight = 0;
                for (int j = i; j < rowEnd; j++) {
                    // Every cell in a row takes the row's tallest preferred height.
                    rowHeight = Math.max(rowHeight, visible.get(j).getPreferredSize().height);
                }
                for (int j = i; j < rowEnd; j++) {
                    int column = j - i;
                    int x = insets.left + column * (cellWidth + hgap);
                    // The last cell in a full row absorbs the rounding drift so the
                    // row spans the full width.
                    int width = column == columns - 1
                            ? insets.left + available - x : cellWidth;
                    visible.get(j).setBounds(x, y, width, rowHeight);
                }
                y += rowHeight + hgap;
            }
        }
    }

    /**
     * Resolves a usable width: climbs to the nearest ancestor that has a width
     * while the container has none, and falls back to a default otherwise.
     */
    private static int availableWidth(Container parent) {
        int width = parent.getWidth();
        Container ancestor = parent.getParent();
        // Walks up while the width is still 0, as before the first layout pass.
        while (width <= 0 && ancestor != null) {
            width = ancestor.getWidth();
            ancestor = ancestor.getParent();
        }
        Insets insets = parent.getInsets();
        // This container's insets are subtracted even when the width came from an ancestor; the
        // result is at least 1.
        return Math.max(1, (width > 0 ? width : DEFAULT_WIDTH) - insets.left - insets.right);
    }
}

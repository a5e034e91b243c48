/*
 * Works out the trade rail window size. The width is fixed at DEFAULT_SIZE.width. The height is
 * found by locating the table named "journalTradeRail" under the control row's parent. It then
 * adds up the control row wrapped to that width, the space above and below the table's viewport,
 * and ROW_GAP_COUNT table rows, with DEFAULT_SIZE.height as the floor. If the table is not found,
 * or the row has no parent, the default size is returned.
 */
package com.calnera.bookmap.pipper.journal2;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;

import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

/**
 * Computes the trade rail window size: a fixed width and a height that fits the wrapped control
 * row, the space around the rail table and a few table rows.
 */
public final class TradeRailSizing {
  public static final int ROW_GAP_COUNT = 3;
  public static final Dimension DEFAULT_SIZE = new Dimension(360, 300);

  private TradeRailSizing() {}

  public static Dimension computeWindowSize(Window window, Container controlRow) {
    Insets insets = window.getInsets();
    Dimension preferredRow = preferredSizeOf(controlRow);
    int requiredWidth = DEFAULT_SIZE.width;
    int requiredHeight = DEFAULT_SIZE.height;
    JTable table = controlRow.getParent() == null ? null : findRailTable(controlRow.getParent());
    Container tabsShell = controlRow.getParent();
    if (table != null && tabsShell != null && table.getParent() instanceof JViewport) {
      JViewport viewport = (JViewport) table.getParent();
      Point tableOffset = SwingUtilities.convertPoint(viewport, 0, 0, tabsShell);
      // rowsTop is the space between the control row's height and the top of the viewport within
      // the parent. rowsBottom is the space below the viewport. Negative values count as 0.
      int rowsTop = tableOffset.y - controlRow.getHeight();
      int rowsBottom = tabsShell.getHeight() - (tableOffset.y + viewport.getHeight());
      int rowWidth = Math.max(1, requiredWidth - insets.left - insets.right);
      // The number of rows is a ceiling division of the single-line row width by the inner window
      // width. For example, with insets of 8 on each side the inner width is 344, and a 700-pixel
      // row needs 3 rows.
      int rows = Math.max(1, (preferredRow.width + rowWidth - 1) / rowWidth);
      requiredHeight = insets.top + insets.bottom + rows * preferredRow.height
        + Math.max(0, rowsTop) + Math.max(0, rowsBottom)
        + ROW_GAP_COUNT * Math.max(1, table.getRowHeight());
    }
    return new Dimension(requiredWidth, Math.max(DEFAULT_SIZE.height, requiredHeight));
  }

  /**
   * Measures the row as if it were laid out on one line. One FlowLayout gap goes before the first
   * visible child and after each child. The height is the tallest visible child plus the vertical
   * gap above and below, plus insets. Other layouts count no gaps.
   */
  public static Dimension preferredSizeOf(Container container) {
    int hgap = 0;
    int vgap = 0;
    if (container.getLayout() instanceof FlowLayout) {
      hgap = ((FlowLayout) container.getLayout()).getHgap();
      vgap = ((FlowLayout) container.getLayout()).getVgap();
    }
    int width = hgap;
    int height = 0;
    for (Component child : container.getComponents()) {
      if (!child.isVisible()) continue;
      Dimension size = child.getPreferredSize();
      width += size.width + hgap;
      height = Math.max(height, size.height);
    }
    Insets insets = container.getInsets();
    return new Dimension(width + insets.left + insets.right,
      height + 2 * vgap + insets.top + insets.bottom);
  }

  /**
   * Depth-first search that returns the first JTable named "journalTradeRail" whose parent is a
   * JViewport, or null if there is none.
   */
  private static JTable findRailTable(Component component) {
    if (component instanceof JTable && component.getParent() instanceof JViewport
      && "journalTradeRail".equals(component.getName())) {
      return (JTable) component;
    }
    if (component instanceof Container) {
      for (Component child : ((Container) component).getComponents()) {
        JTable table = findRailTable(child);
        if (table != null) return table;
      }
    }
    return null;
  }
}

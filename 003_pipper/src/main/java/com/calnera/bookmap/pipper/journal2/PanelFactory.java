/*
 * Builds Swing containers used by the journal views. The pieces are a wrapping panel driven by
 * WrapFlowLayout, a label-strut-widget row, a scrollable panel that fits the viewport width, and a
 * helper that sends every document change to one Runnable. In the wrap panel, its resize listener
 * and WrapFlowLayout's deferred revalidation work together. They keep the panel's height in line
 * with the rows that its children wrap into at the current width.
 */
package com.calnera.bookmap.pipper.journal2;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * Builds container panels: the wrapping chip container, the horizontal label/widget row, and
 * the change-listener helper that fans a single {@link Runnable} out to every document-update
 * event.
 */
public final class PanelFactory {
  private PanelFactory() {}

  public static JPanel createWrapPanel(Color panel_bg, int hgap, int vgap) {
    JPanel panel = new JPanel(new WrapFlowLayout(FlowLayout.LEFT, hgap, vgap));
    panel.setBackground(panel_bg);
    // After a resize, the panel is revalidated only if its laid-out height differs from the
    // preferred height at the new width. This lets the parent grow or shrink it to fit the
    // rewrapped rows. A width of 0 means it is not laid out yet, so that case is skipped.
    panel.addComponentListener(new ComponentAdapter() {
      @Override public void componentResized(ComponentEvent e) {
        int pref_h = panel.getLayout().preferredLayoutSize(panel).height;
        if (panel.getWidth() > 0 && pref_h != panel.getHeight()) {
          panel.revalidate();
        }
      }
    });
    return panel;
  }

  public static JPanel createRowPanel(Color panel_bg, Component label, Component widget) {
    JPanel row = new JPanel();
    row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
    row.setBackground(panel_bg);
    row.add(label);
    // Puts a fixed 6-pixel gap between the label and the widget.
    row.add(Box.createHorizontalStrut(6));
    row.add(widget);
    return row;
  }

  /**
   * Does nothing if either argument is null. The listener is attached to the document the
   * component holds at the time of the call.
   */
  public static void addChangeListener(JTextComponent comp, Runnable onChange) {
    if (comp == null || onChange == null) return;
    comp.getDocument().addDocumentListener(new DocumentListener() {
      @Override public void insertUpdate(DocumentEvent e) { onChange.run(); }
      @Override public void removeUpdate(DocumentEvent e) { onChange.run(); }
      @Override public void changedUpdate(DocumentEvent e) { onChange.run(); }
    });
  }

  /** Scrollable panel that tracks the viewport width and scrolls vertically in 16-pixel steps. */
  public static final class ScrollablePanel extends JPanel implements Scrollable {
    @Override public Dimension getPreferredScrollableViewportSize() {
      return getPreferredSize();
    }

    @Override public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation,
                                                    int direction) {
      return 16;
    }

    @Override public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation,
                                                     int direction) {
      // A page step is the visible extent along the scroll axis minus 16, and never less than 16.
      // For example, a viewport 300 high pages by 284.
      int amount = orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
      return Math.max(16, amount - 16);
    }

    /**
     * Tracking the viewport width means no horizontal scrolling, so content must fit or wrap.
     * Height is not tracked, so the panel scrolls vertically.
     */
    @Override public boolean getScrollableTracksViewportWidth() { return true; }

    @Override public boolean getScrollableTracksViewportHeight() { return false; }
  }

  /**
   * FlowLayout variant that reports the height its wrapped rows need at the current width, and
   * schedules a revalidation when the laid-out content is taller than the container.
   */
  static final class WrapFlowLayout extends FlowLayout {
    /**
     * lastWidth and contentHeight record the result of the last real layout, which
     * preferredLayoutSize reuses. revalidatedWidth and revalidatedHeight remember which size last
     * triggered a queued revalidate.
     */
    private int lastWidth = -1;
    private int contentHeight;
    private int revalidatedWidth = -1;
    private int revalidatedHeight = -1;

    WrapFlowLayout(int align, int hgap, int vgap) {
      super(align, hgap, vgap);
    }

    @Override public void layoutContainer(Container target) {
      super.layoutContainer(target);
      int measured = 0;
      for (Component child : target.getComponents()) {
        if (!child.isVisible()) continue;
        measured = Math.max(measured, child.getY() + child.getHeight());
      }
      lastWidth = target.getWidth();
      // The content height is the bottom edge of the lowest visible child, plus one vertical gap
      // and the bottom inset.
      contentHeight = measured + getVgap() + target.getInsets().bottom;
      // A revalidate is queued only when the content overflows and this width and height pair has
      // not already been queued. This stops repeated layouts at the same size from queuing
      // revalidations without end.
      if (contentHeight > target.getHeight() && target instanceof JComponent
          && (lastWidth != revalidatedWidth || contentHeight != revalidatedHeight)) {
        revalidatedWidth = lastWidth;
        revalidatedHeight = contentHeight;
        SwingUtilities.invokeLater(((JComponent) target)::revalidate);
      }
    }

    @Override public Dimension preferredLayoutSize(Container target) {
      Dimension size = measureLayout(target, true);
      // The measured height is raised to the last laid-out content height only while the width is
      // the same as at that layout. Otherwise the figure would come from a different wrapping.
      if (target.getWidth() > 0 && target.getWidth() == lastWidth) {
        size.height = Math.max(size.height, contentHeight);
      }
      return size;
    }

    @Override public Dimension minimumLayoutSize(Container target) {
      Dimension size = measureLayout(target, false);
      // The minimum width is reduced by one horizontal gap plus one pixel.
      size.width -= getHgap() + 1;
      return size;
    }

    private Dimension measureLayout(Container target, boolean preferred) {
      synchronized (target.getTreeLock()) {
        int width = target.getWidth();
        // Before the target has a width, its parent's width is used. If neither has one, the
        // fallback is 420.
        if (width <= 0 && target.getParent() != null) width = target.getParent().getWidth();
        if (width <= 0) width = 420;

        Insets insets = target.getInsets();
        width -= insets.left + insets.right + getHgap() * 2;
        width = Math.max(1, width);

        Dimension size = new Dimension(0, 0);
        int rowWidth = 0;
        int rowHeight = 0;
        for (Component child : target.getComponents()) {
          if (!child.isVisible()) continue;
          Dimension childSize = preferred ? child.getPreferredSize() : child.getMinimumSize();
          // Greedy packing: a child starts a new row only when the current row already holds
          // something and the gap plus the child would exceed the width. For example, with width
          // 100, gap 5 and three children 40 wide, the first two fill 85 and the third wraps. A
          // child wider than the whole width still gets a row of its own.
          if (rowWidth > 0 && rowWidth + getHgap() + childSize.width > width) {
            addRow(size, rowWidth, rowHeight);
            rowWidth = 0;
            rowHeight = 0;
          }
          if (rowWidth > 0) rowWidth += getHgap();
          rowWidth += childSize.width;
          rowHeight = Math.max(rowHeight, childSize.height);
        }
        // Closes the last row. For an empty container this adds a row of height 0, leaving only
        // the insets and the two outer gaps.
        addRow(size, rowWidth, rowHeight);

        size.width += insets.left + insets.right + getHgap() * 2;
        size.height += insets.top + insets.bottom + getVgap() * 2;
        return size;
      }
    }

    private void addRow(Dimension size, int rowWidth, int rowHeight) {
      size.width = Math.max(size.width, rowWidth);
      // The vertical gap is added only between rows, not before the first row.
      if (size.height > 0) size.height += getVgap();
      size.height += rowHeight;
    }
  }
}

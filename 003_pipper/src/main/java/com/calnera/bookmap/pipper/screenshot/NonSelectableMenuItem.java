package com.calnera.bookmap.pipper.screenshot;

import java.awt.Color;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Inert menu row that ignores the mouse and cannot be selected.
 */
final class NonSelectableMenuItem extends JMenuItem {
  private static final long serialVersionUID = 1L;

  NonSelectableMenuItem() {
    super(" ");
    setFocusable(false);
    setRolloverEnabled(false);
  }

  /** Picks a foreground readable on this row's background, or on the menu's when the row is not opaque. */
  void matchMenuColors(JPopupMenu menu) {
    // A non-opaque row shows the menu behind it, so the menu's background decides the foreground.
    Color background = isOpaque() && getBackground() != null ? getBackground() : menu.getBackground();
    if (background != null) setForeground(ScreenshotRowRenderer.readableForeground(getForeground(), background));
  }

  /**
   * Every mouse event is consumed and never passed on, so clicks and hover do nothing.
   */
  @Override protected void processMouseEvent(MouseEvent event) { event.consume(); }

  /** No keyboard navigation can make a message row selected. */
  @Override public void menuSelectionChanged(boolean selected) {}
}

/*
 * Computes where a HUD window should go inside an anchor area and applies the result on the Swing
 * event thread. computePlacement keeps a remembered rectangle that still touches the area.
 * Otherwise it sizes the HUD from its preferred size, tries fixed candidate slots that avoid up to
 * two on-screen rectangles, and falls back to a GAP inset from the area's top-left corner.
 * placeWindow runs a window's current size through that logic and sets its bounds. placeWindowNear
 * derives the anchor area from a component and avoids the owner window's and the component's own
 * screen rectangles. Every public entry point throws unless it is called on the event dispatch
 * thread.
 */
package com.calnera.bookmap.pipper.plan;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.IllegalComponentStateException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.SwingUtilities;

import com.calnera.bookmap.pipper.ui.WindowBounds;

/**
 * Geometry for HUD placement. Callers provide the action/readout rectangles to avoid
 * as plain data.
 */
public final class HudPlacement {
  /**
   * Pixel spacing used both for the fallback inset and between a candidate slot and the blocker it
   * steps around.
   */
  private static final int GAP = 20;

  private HudPlacement() {}

  public static Rectangle computePlacement(Rectangle remembered, Dimension preferredSize,
                                           Rectangle anchorArea, Rectangle actionUI,
                                           Rectangle readoutUI) {
    // Every later step measures against this area, so remembered and fallback rectangles end up
    // inside the same bounds.
    Rectangle usable = WindowBounds.clampToArea(anchorArea, anchorArea, new Dimension(1, 1));
    // A remembered rectangle wins only if it still overlaps the area, so a position saved on a
    // screen that no longer overlaps is ignored.
    if (WindowBounds.isValid(remembered) && remembered.intersects(usable)) {
      return WindowBounds.clampToArea(remembered, usable, new Dimension(1, 1));
    }
    // Each dimension is forced to at least 1, so a null or zero-size HUD still yields a real
    // rectangle.
    Dimension size = preferredSize == null ? new Dimension(1, 1) : new Dimension(
        Math.max(1, preferredSize.width), Math.max(1, preferredSize.height));
    Rectangle preferred = WindowBounds.clampToArea(new Rectangle(
        usable.x, usable.y, size.width, size.height), usable, new Dimension(1, 1));
    // If the HUD already fills the whole area, no slot can avoid anything, so it is returned as
    // is.
    if (preferred.equals(usable)) return preferred;

    // A copy is taken only when the rectangle has area and touches the usable area; otherwise it
    // counts as absent.
    Rectangle action = overlaps(actionUI, usable) ? new Rectangle(actionUI) : null;
    Rectangle readout = overlaps(readoutUI, usable) ? new Rectangle(readoutUI) : null;
    // The action UI is the main blocker when present, and the readout is then also checked as a
    // second one. With no action UI, the readout becomes the main blocker.
    Rectangle blocker = action != null ? action : readout;
    Rectangle secondBlocker = action != null ? readout : null;
    Rectangle slot = findFreeSlot(usable, preferred.getSize(), blocker, secondBlocker);
    if (slot != null) return slot;
    // Reached when nothing overlaps (findFreeSlot returns null) or when no candidate fits.
    return WindowBounds.clampToArea(new Rectangle(usable.x + GAP, usable.y + GAP,
        preferred.width, preferred.height), usable, new Dimension(1, 1));
  }

  public static Rectangle placeWindow(Window hud, Rectangle remembered, Rectangle anchorArea,
                                      Rectangle actionUI, Rectangle readoutUI) {
    requireEdt();
    if (hud == null) throw new IllegalArgumentException("hud");
    Rectangle target = computePlacement(remembered, hud.getSize(), anchorArea, actionUI, readoutUI);
    hud.setBounds(target);
    return target;
  }

  /**
   * A window that is not showing is dropped to null, so WindowBounds works from the panel-relative
   * rectangle alone.
   */
  public static Rectangle boundsWithinWindow(Component workingOn, Rectangle panelRelative) {
    requireEdt();
    Window owner = workingOn == null ? null : SwingUtilities.getWindowAncestor(workingOn);
    if (owner != null && !owner.isShowing()) owner = null;
    return WindowBounds.usableScreenArea(owner, panelRelative);
  }

  public static Rectangle placeWindowNear(Window hud, Rectangle remembered, Rectangle panelRelative,
                                          Component workingOn) {
    requireEdt();
    Window owner = workingOn == null ? null : SwingUtilities.getWindowAncestor(workingOn);
    // The owner window's screen rectangle serves as the action UI and the component's own as the
    // readout, and each is null if not on screen.
    return placeWindow(hud, remembered, boundsWithinWindow(workingOn, panelRelative),
        screenBounds(owner), screenBounds(workingOn));
  }

  /**
   * Candidates are tried in this order: the top-left inset, right of the blocker at the top, above
   * the blocker at the left, and below it. The first one fully inside usable that clears both
   * blockers wins. For example, usable (0,0,1000,800), size 200x100 and blocker (0,0,300,200): the
   * first candidate (20,20) hits the blocker, so (320,20,200,100) is returned.
   */
  private static Rectangle findFreeSlot(Rectangle usable, Dimension size,
                                        Rectangle blocker, Rectangle secondary) {
    if (blocker == null) return null;
    int leftX = usable.x + GAP;
    int topY = usable.y + GAP;
    Rectangle[] candidates = {
        new Rectangle(leftX, topY, size.width, size.height),
        new Rectangle(blocker.x + blocker.width + GAP, topY, size.width, size.height),
        new Rectangle(leftX, blocker.y - size.height - GAP, size.width, size.height),
        new Rectangle(leftX, blocker.y + blocker.height + GAP, size.width, size.height)
    };
    for (Rectangle candidate : candidates) {
      if (usable.contains(candidate)
          && !candidate.intersects(blocker)
          && (secondary == null || !candidate.intersects(secondary))) return candidate;
    }
    return null;
  }

  private static boolean overlaps(Rectangle rect, Rectangle usable) {
    return rect != null && rect.width > 0 && rect.height > 0 && rect.intersects(usable);
  }

  /**
   * Returns null for a hidden or empty component. getLocationOnScreen can still throw while the
   * component is becoming visible, and that case is also mapped to null.
   */
  private static Rectangle screenBounds(Component component) {
    if (component == null || !component.isShowing()) return null;
    try {
      Point at = component.getLocationOnScreen();
      Dimension size = component.getSize();
      if (size.width <= 0 || size.height <= 0) return null;
      return new Rectangle(at, size);
    } catch (IllegalComponentStateException notShowingYet) {
      return null;
    }
  }

  private static void requireEdt() {
    if (!SwingUtilities.isEventDispatchThread()) {
      throw new IllegalStateException("HUD placement must run on EDT");
    }
  }
}

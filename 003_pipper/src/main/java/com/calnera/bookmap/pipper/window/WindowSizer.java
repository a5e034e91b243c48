package com.calnera.bookmap.pipper.window;

import com.calnera.bookmap.pipper.ui.HoverTips;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.RootPaneContainer;

/**
 * Window sizing for the viewer.
 *
 * Fits the window's height to its rebuilt annotation panel, and later puts back the height the
 * window had before that fit, unless the user has resized the window in between.
 *
 * Holds no Swing state beyond the remembered bounds and the last size it set, so the placement
 * rules can be exercised with plain rectangles.
 */
public final class WindowSizer {

    /** Bounds the window had before the last fit; its height is put back on restore. */
    private Rectangle savedBounds;

    /** Last size Pipper set for the window. */
    private Dimension lastSize;

    /** Size the window to fit its panel on the next {@link #applyBounds} pass. */
    private boolean fitPending;

    /** Restore the height saved by the last fit on the next {@link #applyBounds} pass. */
    private boolean restorePending;

    /** The window currently has a size set by a fit. */
    private boolean fitted;

    /** The user has changed the window size since Pipper last set it. */
    private boolean userResized;

    /**
     * Request a fit ({@code true}) or a restore ({@code false}) for the next
     * {@link #applyBounds} pass. Only the latest request is kept.
     */
    public void requestFit(boolean fit) {
        // A fit and a restore are never both pending; whichever was requested last is the one the
        // next pass applies.
        if (fit) {
            fitPending = true;
            restorePending = false;
        } else {
            restorePending = true;
            fitPending = false;
        }
    }

    /**
     * Apply a pending fit or restore.
     *
     * <p>A fit remembers the current bounds, lets the annotation list take its full height, and
     * sizes the window to its preferred height within the work area, clamping its position onto
     * the work area. A restore keeps the window's position and width and puts back the
     * remembered height, capped to the work area, unless the user resized the window since the
     * fit.
     *
     * @param workArea the screen's usable area
     */
    public void applyBounds(Window frame, AnnotationPanel annotations, Rectangle workArea) {
        // A missing argument consumes nothing, so the pending request waits for a pass that has
        // all three.
        if (frame == null || annotations == null || workArea == null) {
            return;
        }
        Rectangle current = frame.getBounds();
        Rectangle desired = null;
        if (fitPending) {
            fitPending = false;
            // Remember where the user had the window, so a restore can put its height back.
            savedBounds = new Rectangle(current);
            fitted = true;   // the window's size is now one Pipper set
            userResized = false;
            // Let the list take its full (capped) height before measuring.
            annotations.fitListHeight(Integer.MAX_VALUE);
            // Re-layout the frame's content so the preferred size below reflects the list.
            HoverTips.visibleContent((RootPaneContainer) frame).revalidate();
            // The list was just offered unlimited room, so this measures the frame with the list
            // at its natural height, up to the list's own cap.
            Dimension preferred = frame.getPreferredSize();
            // The right edge is kept inside the work area, and a window wider than the work area
            // is pinned to its left edge. With a work area at x 0 that is 1920 wide, an 800-wide
            // window at x 1500 moves to x 1120.
            int x = clamp(current.x, workArea.x, workArea.x + Math.max(0, workArea.width - current.width));
            // Only the top edge is placed here, and at least one pixel row of the work area stays
            // below it. The height is then cut to the space below y.
            int y = clamp(current.y, workArea.y, workArea.y + Math.max(0, workArea.height - 1));
            // availableBelow: space from y down to the bottom of the work area.
            int availableBelow = Math.max(1, workArea.y + workArea.height - y);
            // A fit only ever grows the window. With a current height of 400, a preferred height
            // of 620 and 440 pixels below y, the window becomes 440 high.
            int fittedHeight = Math.max(current.height, preferred.height);
            int h = Math.min(fittedHeight, availableBelow);
            // Give the annotation list whatever vertical space the rest of the window leaves;
            // fitListHeight caps it to the list's maximum height.
            int other = Math.max(0, preferred.height - annotations.getPreferredSize().height);
            annotations.fitListHeight(Math.max(1, h - other));
            desired = new Rectangle(x, y, current.width, h);
        } else if (restorePending) {
            restorePending = false;
            // Restore only a size we actually set. If the user resized the window themselves,
            // keep their size.
            if (fitted && !userResized && savedBounds != null) {
                // The window's top stays where it is now, so the saved height is cut to the space
                // below the current y, and is at least 1.
                int h = Math.min(savedBounds.height,
                        Math.max(1, workArea.y + workArea.height - current.y));
                desired = new Rectangle(current.x, current.y, current.width, h);
            }
            // Cleared even when nothing was restored, so a second restore without a new fit does
            // nothing.
            fitted = false;
            savedBounds = null;
            userResized = false;
        }
        // lastSize is recorded only when the bounds really change, so a size is expected back only
        // after one has been set.
        if (desired != null && !desired.equals(current)) {
            lastSize = desired.getSize();
            frame.setBounds(desired);
        }
    }

    /**
     * Report a change of the window's bounds.
     *
     * <p>Returns {@code false}, once, when the new size is the one Pipper itself last set.
     * Any other size counts as a change; after a fit it also marks the window as resized by
     * the user, so the next restore leaves its size alone. A {@code null} bounds counts as a
     * change.
     */
    public boolean checkSizeChanged(Rectangle bounds) {
        if (bounds == null) {
            return true;
        }
        // Only the size is compared, so a move that keeps our size does not count as a user
        // resize. The match is consumed, and a later report of the same size counts as a change.
        if (lastSize != null && lastSize.equals(bounds.getSize())) {
            lastSize = null;   // consume the pending value once matched
            return false;      // ours: never a user gesture
        }
        if (fitted) {
            userResized = true;
        }
        return true;
    }

    /** Clamp a bounds coordinate into a work-area span, robust to a small work area. */
    static int clamp(int value, int low, int high) {
        // When high is below low, the range collapses to low: clamp(50, 100, 80) gives 100.
        return Math.max(low, Math.min(value, Math.max(low, high)));
    }

    /** Forget the saved bounds and any pending request. */
    public void reset() {
        savedBounds = null;
        lastSize = null;
        fitPending = false;
        restorePending = false;
        fitted = false;
        userResized = false;
    }
}

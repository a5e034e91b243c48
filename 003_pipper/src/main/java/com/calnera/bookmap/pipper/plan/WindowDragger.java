package com.calnera.bookmap.pipper.plan;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JButton;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * Mouse-driven window drag with snapping. Snapping is delegated to a
 * {@link SnapCalculator}, so this class only tracks press, drag, and release transitions.
 */
final class WindowDragger {

    /** Pluggable snap calculator for the launcher's proposed top-left at a given size. */
    interface SnapCalculator {
        /** Computes the bounds the launcher should snap to given its proposed location. */
        Rectangle at(int x, int y, int size);
    }

    /** Listener for the final, snapped placement on drop. */
    interface SnapListener {
        void bounds(int x, int y, int size);
    }

    private Point pressScreen;
    private Point windowOrigin;
    /**
     * Stays true after release, so isDragging() reports the last gesture until the next press or
     * reset().
     */
    private boolean moved;

    boolean isDragging() {
        return moved;
    }

    void reset() {
        pressScreen = null;
        windowOrigin = null;
        moved = false;
    }

    void install(javax.swing.JButton trigger,
                 JWindow window,
                 SnapCalculator calculator,
                 SnapListener listener) {
        trigger.addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) {
                // Only the left button starts a drag; other buttons keep the previous press state.
                if (!SwingUtilities.isLeftMouseButton(e)) return;
                pressScreen = screenLocation(e, window);
                windowOrigin = window.getLocation();
                // Each press starts a fresh gesture that does not count as a drag until it passes
                // the threshold.
                moved = false;
            }

            @Override public void mouseReleased(MouseEvent e) {
                if (!SwingUtilities.isLeftMouseButton(e)) return;
                // Snap the dropped window and report its final bounds.
                if (moved && window.isDisplayable()) {
                    // Snap first, then clamp to the allowed area, then report the bounds the
                    // window actually ended up with.
                    int size = HudLauncher.clampSize(window.getWidth());
                    Rectangle snapped = calculator.at(window.getX(), window.getY(), size);
                    window.setBounds(HudLauncher.clampToArea(window.getBounds(), snapped));
                    listener.bounds(window.getX(), window.getY(), size);
                }
                pressScreen = null;
                // moved is left set here on purpose, so callers can still tell this release ended
                // a drag.
                windowOrigin = null;
            }
        });
        trigger.addMouseMotionListener(new MouseMotionAdapter() {
            @Override public void mouseDragged(MouseEvent e) {
                if (pressScreen == null || windowOrigin == null) return;
                Point now = screenLocation(e, window);
                int dx = now.x - pressScreen.x;
                int dy = now.y - pressScreen.y;
                // The threshold is 4 px, compared as a squared distance: dx 3, dy 3 gives 18 and
                // starts a drag; dx 2, dy 3 gives 13 and does not. Once moving, every drag event
                // repositions the window.
                if (moved || dx * dx + dy * dy >= 16) {
                    moved = true;
                    int size = HudLauncher.clampSize(window.getWidth());
                    // The position is the original origin plus the total delta, not a per-event
                    // step, so small rounding never accumulates.
                    Rectangle proposed = calculator.at(windowOrigin.x + dx, windowOrigin.y + dy, size);
                    Rectangle safe = HudLauncher.clampToArea(
                            new Rectangle(windowOrigin.x + dx, windowOrigin.y + dy,
                                    window.getWidth(), window.getHeight()), proposed);
                    window.setLocation(safe.x, safe.y);
                }
            }
        });
    }

    /** Screen location of the event, falling back to the window origin plus the event point. */
    private static Point screenLocation(MouseEvent e, JWindow fallback) {
        try {
            return e.getLocationOnScreen();
        } catch (Throwable ignore) {
            // Used only when the screen location cannot be read; the window's own origin stands in
            // for the component origin.
            return new Point(fallback.getX() + e.getX(), fallback.getY() + e.getY());
        }
    }
}

/*
 * Places windows inside the usable area of a screen. usableScreenArea finds the screen area
 * without taskbars, computeBounds keeps a valid rectangle or centers a new one, and clampToArea
 * then fits the result inside that area. computeBoundsForWindow chains these steps and can center
 * a new window over its owner instead. applyBounds puts the result on a window, and the other
 * public helpers test a rectangle or fit a popup to its window.
 */
package com.calnera.bookmap.pipper.ui;

import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Geometry helpers for placing windows within the usable screen area.
 */
public final class WindowBounds {

    /**
     * Used when no screen area is known or when reading the screen fails.
     */
    private static final Rectangle DEFAULT_BOUNDS = new Rectangle(0, 0, 1280, 720);
    /**
     * Any width or height above this counts as invalid, even if it is positive.
     */
    private static final int MAX_DIMENSION = 100_000;

    private WindowBounds() {
    }

    /**
     * A valid current rectangle keeps its position and grows only where it is narrower or shorter
     * than fallbackSize. An invalid one gets a new rectangle centered in the area.
     */
    public static Rectangle computeBounds(Rectangle current, Dimension preferred, Dimension minimum,
                                          Dimension fallbackSize, Rectangle bounds) {
        Rectangle area = hasPositiveSize(bounds) ? new Rectangle(bounds) : new Rectangle(DEFAULT_BOUNDS);
        Dimension fallback = orDefault(fallbackSize, new Dimension(1, 1));
        boolean valid = isValid(current);
        boolean hasMinimum = isPositive(minimum);

        Rectangle result;
        if (valid) {
            result = new Rectangle(current);
            Dimension size = orDefault(preferred, fallback);
            // For example, current 300x200 with fallback 400x300 and preferred 500x250 grows to
            // 500x300.
            if (current.width < fallback.width) {
                result.width = Math.max(size.width, fallback.width);
            }
            if (current.height < fallback.height) {
                result.height = Math.max(size.height, fallback.height);
            }
        } else {
            // The size is preferred, or fallback if preferred is missing, raised to the minimum
            // when one is given.
            Dimension size = orDefault(preferred, fallback);
            Dimension min = orDefault(minimum, size);
            int width = Math.max(size.width, min.width);
            int height = Math.max(size.height, min.height);
            // For example, a 1920x1040 area with an 800x600 size gives x=560 and y=220.
            result = new Rectangle(area.x + (area.width - width) / 2,
                    area.y + (area.height - height) / 2, width, height);
        }
        // When there is no usable minimum, a new window may shrink down to 1x1 to fit the area.
        return clampToArea(result, area, (!valid && !hasMinimum) ? new Dimension(1, 1) : fallback);
    }

    public static Rectangle computeBoundsForWindow(Rectangle current, Dimension preferred, Dimension minimum,
                                                   Dimension fallbackSize, Window owner) {
        Rectangle area = usableScreenArea(owner, current);
        Rectangle result = computeBounds(current, preferred, minimum, fallbackSize, area);
        // Only a window being placed for the first time, with an owner on screen, is centered over
        // its owner.
        if (!isValid(current) && owner != null && owner.isShowing()) {
            Rectangle parent = owner.getBounds();
            result.x = parent.x + (parent.width - result.width) / 2;
            result.y = parent.y + (parent.height - result.height) / 2;
            // Centered over the owner, then kept inside the screen area.
            result = clampToArea(result, area, isPositive(minimum) ? fallbackSize : new Dimension(1, 1));
        }
        return result;
    }

    public static Rectangle clampToArea(Rectangle candidate, Rectangle area, Dimension minimum) {
        Rectangle bounds = hasPositiveSize(area) ? new Rectangle(area) : new Rectangle(DEFAULT_BOUNDS);
        Dimension min = orDefault(minimum, new Dimension(1, 1));
        Rectangle source = candidate == null ? new Rectangle(bounds) : new Rectangle(candidate);
        // The width lies between the minimum (capped at the area width) and the area width. A
        // non-positive source width uses the minimum instead.
        int safeMinimum = Math.min(bounds.width, Math.max(Math.min(min.width, bounds.width),
                source.width <= 0 ? min.width : source.width));
        int height = Math.min(bounds.height, Math.max(Math.min(min.height, bounds.height),
                source.height <= 0 ? min.height : source.height));
        int width = safeMinimum;
        // Moves the rectangle back into the area without resizing it. For example, area
        // 0,0,1000x800 with a candidate at x=900 and 300 wide gives x=700.
        int x = Math.max(bounds.x, Math.min(source.x, bounds.x + bounds.width - width));
        int y = Math.max(bounds.y, Math.min(source.y, bounds.y + bounds.height - height));
        return new Rectangle(x, y, width, height);
    }

    public static Rectangle boundsForComponent(JComponent anchor) {
        Window owner = SwingUtilities.getWindowAncestor(anchor);
        Rectangle area = usableScreenArea(owner, null);
        Rectangle parent = owner == null ? new Rectangle(area) : area.intersection(owner.getBounds());
        // Leaves a 4-pixel margin inside the window. If nothing is left after that, the whole
        // screen area is used.
        parent.grow(-4, -4);
        return parent.width > 0 && parent.height > 0 ? parent : area;
    }

    public static Rectangle usableScreenArea(Window owner, Rectangle fallback) {
        try {
            GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsConfiguration config = owner == null ? null : owner.getGraphicsConfiguration();
            // The screen that holds the fallback's top-left corner wins over the owner's screen.
            Point anchor = isValid(fallback) ? fallback.getLocation() : null;
            if (anchor != null) {
                for (GraphicsDevice screen : env.getScreenDevices()) {
                    GraphicsConfiguration candidate = screen.getDefaultConfiguration();
                    if (candidate.getBounds().contains(anchor)) {
                        config = candidate;
                        break;
                    }
                }
            }
            if (config == null) {
                config = env.getDefaultScreenDevice().getDefaultConfiguration();
            }
            Rectangle bounds = new Rectangle(config.getBounds());
            Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(config);
            bounds.x += insets.left;
            bounds.y += insets.top;
            // Screen insets such as a taskbar are removed, and each side is kept at least 1.
            bounds.width = Math.max(1, bounds.width - insets.left - insets.right);
            bounds.height = Math.max(1, bounds.height - insets.top - insets.bottom);
            return bounds;
        } catch (Throwable e) {
            return new Rectangle(DEFAULT_BOUNDS);
        }
    }

    public static void applyBounds(Window window, Rectangle bounds, Dimension minimum) {
        if (window == null || bounds == null) {
            return;
        }
        Dimension safeMin = orDefault(minimum, new Dimension(1, 1));
        // The minimum size is capped at the bounds, so the window's minimum size is never larger
        // than the bounds given to setBounds.
        window.setMinimumSize(new Dimension(
                Math.min(safeMin.width, bounds.width),
                Math.min(safeMin.height, bounds.height)));
        window.setBounds(bounds);
    }

    public static boolean isSmallerThan(Rectangle bounds, Dimension minimum) {
        return isValid(bounds) && minimum != null
                && (bounds.width < minimum.width || bounds.height < minimum.height);
    }

    /**
     * Extreme coordinates and out-of-range sizes mark the rectangle as unset.
     */
    public static boolean isValid(Rectangle r) {
        return r != null
                && r.x != Integer.MIN_VALUE && r.y != Integer.MIN_VALUE
                && r.x != Integer.MAX_VALUE && r.y != Integer.MAX_VALUE
                && r.width > 0 && r.height > 0
                && r.width <= MAX_DIMENSION && r.height <= MAX_DIMENSION;
    }

    private static boolean hasPositiveSize(Rectangle r) {
        return r != null && r.width > 0 && r.height > 0;
    }

    private static boolean isPositive(Dimension d) {
        return d != null && d.width > 0 && d.height > 0;
    }

    /**
     * A null, zero or negative dimension is replaced by a copy of the fallback. Copies are
     * returned, so callers may change the result freely.
     */
    private static Dimension orDefault(Dimension d, Dimension fallback) {
        return d == null || d.width <= 0 || d.height <= 0 ? new Dimension(fallback) : new Dimension(d);
    }
}

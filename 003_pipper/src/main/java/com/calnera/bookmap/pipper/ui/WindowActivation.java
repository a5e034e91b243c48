/*
 * Stamps windows with a System.nanoTime value stored as a client property on their root pane, then
 * returns deduplicated windows ordered from least to most recently stamped. Windows without a root
 * pane, or never stamped, sort ahead of every stamped one.
 */
package com.calnera.bookmap.pipper.ui;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JRootPane;
import javax.swing.RootPaneContainer;

/**
 * Records when windows became active and orders candidate windows by it.
 */
public final class WindowActivation {
    private static final String ACTIVATED_AT_KEY = WindowActivation.class.getName() + ".activatedAt";

    private WindowActivation() {
    }

    /** Records activation time on the window's root pane for ordering only. */
    public static void markActivated(Window window) {
        JRootPane rootPane = rootPaneOf(window);
        if (rootPane != null) {
            // Stored as a boxed Long, the type activationTime checks for; a later call overwrites
            // the earlier stamp.
            rootPane.putClientProperty(ACTIVATED_AT_KEY, System.nanoTime());
        }
    }

    public static void markActivatedIfListed(Window activated, Window... listed) {
        if (containsWindow(activated, listed)) {
            markActivated(activated);
        }
    }

    public static boolean containsWindow(Window window, Window... windows) {
        if (window == null || windows == null) {
            return false;
        }
        for (Window candidate : windows) {
            // Identity comparison, not equals.
            if (candidate == window) {
                return true;
            }
        }
        return false;
    }

    /** Returns the distinct candidate windows with the oldest activation first. */
    public static List<Window> sortedByActivation(Window... windows) {
        List<Window> result = new ArrayList<Window>();
        if (windows == null) {
            return result;
        }
        for (Window window : windows) {
            if (window != null && !result.contains(window)) {
                result.add(window);
            }
        }
        // List.sort is stable, so unstamped windows keep their input order; A stamped 5, B
        // unstamped, C stamped 3 sorts as B, C, A.
        result.sort((left, right) -> Long.compare(activationTime(left), activationTime(right)));
        return result;
    }

    private static long activationTime(Window window) {
        JRootPane rootPane = rootPaneOf(window);
        Object value = (rootPane == null) ? null : rootPane.getClientProperty(ACTIVATED_AT_KEY);
        return (value instanceof Long) ? (Long) value : Long.MIN_VALUE;
    }

    private static JRootPane rootPaneOf(Window window) {
        // Plain AWT windows have no root pane, so they can be neither stamped nor ordered by
        // stamp.
        return (window instanceof RootPaneContainer)
                ? ((RootPaneContainer) window).getRootPane()
                : null;
    }
}

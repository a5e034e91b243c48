package com.calnera.bookmap.pipper.ui;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.SwingUtilities;

/**
 * Finds Frame/Dialog ancestors of arbitrary Swing components.
 */
public final class WindowLocator {

    private WindowLocator() {
    }

    /**
     * Returns the component itself if it is a window, else its window
     * ancestor, walking up the owners until a Frame or Dialog is found;
     * {@code null} if there is none.
     */
    public static Window findTopLevel(Component component) {
        Window w = component == null ? null
                : component instanceof Window ? (Window) component
                : SwingUtilities.getWindowAncestor(component);
        // Skips plain Windows such as popups by walking their owners. An ownerless plain Window
        // yields null.
        while (w != null && !(w instanceof Frame) && !(w instanceof Dialog)) {
            w = w.getOwner();
        }
        return w;
    }
}

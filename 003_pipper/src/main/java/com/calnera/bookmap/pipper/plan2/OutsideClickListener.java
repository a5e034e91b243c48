package com.calnera.bookmap.pipper.plan2;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

/**
 * While started, reports a mouse press in a window that is neither the target
 * window, a window it owns nor one of the supplied extra windows. The press
 * still reaches its own target.
 */
public final class OutsideClickListener implements AWTEventListener {

    private final Supplier<Window> windowSupplier;
    private final Supplier<Collection<Window>> openWindows;
    private final Consumer<Window> onOutside;
    /**
     * Volatile because close() can call stop() off the event thread.
     */
    private volatile boolean active;

    /** @param openWindows windows whose presses do not count as outside */
    public OutsideClickListener(Supplier<Window> windowSupplier,
                                Supplier<Collection<Window>> openWindows,
                                Consumer<Window> onOutside) {
        this.windowSupplier = windowSupplier;
        this.openWindows = openWindows;
        this.onOutside = onOutside;
    }

    public void start() {
        // Keeps a second start from registering the listener twice.
        if (active) return;
        active = true;
        try {
            // The mask delivers all mouse events; eventDispatched keeps only presses.
            Toolkit.getDefaultToolkit().addAWTEventListener(this, AWTEvent.MOUSE_EVENT_MASK);
        } catch (Throwable headless) {
            // The listener could not be installed: click-away stays off.
            active = false;
        }
    }

    public void stop() {
        // Cleared before removal, so a press already being dispatched is still handled but start()
        // can register again.
        active = false;
        try {
            Toolkit.getDefaultToolkit().removeAWTEventListener(this);
        } catch (Throwable ignored) {
            // ignored
        }
    }

    boolean isActive() { return active; }

    @Override
    public void eventDispatched(AWTEvent event) {
        try {
            // Releases and clicks are ignored, so one gesture is reported at most once.
            if (event.getID() != MouseEvent.MOUSE_PRESSED) return;
            Window target = windowSupplier.get();
            if (target == null || !target.isShowing()) {
                // The target is gone or hidden: stop listening.
                stop();
                return;
            }
            Object source = event.getSource();
            // The source is either the window itself or a component inside one; anything else
            // gives null, which never counts as outside.
            Window clicked = source instanceof Window w ? w
                    : source instanceof Component c
                            ? SwingUtilities.getWindowAncestor(c) : null;
            if (isClickAway(clicked, target, openWindows.get())) {
                // Runs on the event thread during dispatch. The press still goes on to its own
                // target afterwards.
                onOutside.accept(clicked);
            }
        } catch (Throwable safety) {
            // Never throw on the event thread.
        }
    }

    /** True unless the clicked window is null, or it or one of its owners is
     *  the pinned target or one of the open windows. */
    static boolean isClickAway(Window clicked, Window pinnedTarget, Collection<Window> openWindows) {
        if (clicked == null) return false;
        // Walking the owners makes a popup owned by the target, or a dialog owned by an open
        // window, count as inside.
        for (Window w = clicked; w != null; w = w.getOwner()) {
            if (w == pinnedTarget) return false;
            // A null collection means no extra windows.
            if (openWindows != null && openWindows.contains(w)) return false;
        }
        return true;
    }
}

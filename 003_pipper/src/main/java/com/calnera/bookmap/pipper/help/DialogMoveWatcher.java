/*
 * Turns a dialog's move and resize events into at most one queued onChange call per burst. Both
 * events go to onBoundsChanged, which sets pending, counts the burst and posts a task that clears
 * pending and runs the callback only if the watcher is still active. stop detaches the listener
 * and asks the host to close the guide.
 */
package com.calnera.bookmap.pipper.help;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Watches a dialog for moves and resizes and reports them through a callback. Bursts of
 * notifications are coalesced into a single callback on the event queue.
 */
final class DialogMoveWatcher {
    private final GuideHost host;
    private final JDialog dialog;
    private final Runnable onChange;
    private final ComponentAdapter listener = new ComponentAdapter() {
        @Override
        public void componentMoved(ComponentEvent event) {
            onBoundsChanged();
        }

        @Override
        public void componentResized(ComponentEvent event) {
            onBoundsChanged();
        }
    };

    private boolean active;
    /**
     * True from the first event of a burst until the queued task runs; events arriving in between
     * are dropped.
     */
    private boolean pending;
    private int resizeCount;

    DialogMoveWatcher(GuideHost host, JDialog dialog, Runnable onChange) {
        this.host = host;
        this.dialog = dialog;
        this.onChange = onChange;
    }

    void start() {
        if (active) {
            return;
        }
        active = true;
        dialog.addComponentListener(listener);
        host.addCloseAction(this::onBoundsChanged);
    }

    void stop() {
        if (!active) {
            return;
        }
        active = false;
        dialog.removeComponentListener(listener);
        host.closeGuide();
    }

    boolean isActive() {
        return active;
    }

    int getResizeCount() {
        return resizeCount;
    }

    private void onBoundsChanged() {
        if (!active || pending) {
            return;
        }
        pending = true;
        // Counts bursts, not raw events: five moves before the queued task runs add one.
        resizeCount++;
        SwingUtilities.invokeLater(() -> {
            pending = false;
            if (active) {
                onChange.run();
            }
        });
    }
}

/*
 * Holds an action back while a combo box's popup is open and runs it on a later event-queue turn
 * after the popup closes. Only the most recent deferred action is kept, and a direct run clears
 * any older one.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/** Defers an action until a combo box's popup has closed. */
final class PopupDeferrer {
    private final JComboBox<?> comboBox;
    private Runnable pending;

    PopupDeferrer(JComboBox<?> comboBox) {
        this.comboBox = comboBox;
        comboBox.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent event) { }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
                // The listener fires as the popup begins to close, so the run is posted for later,
                // and runPending re-checks visibility through runWhenPopupClosed.
                if (pending != null) SwingUtilities.invokeLater(() -> runPending());
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent event) { }
        });
    }

    void runWhenPopupClosed(Runnable action) {
        if (comboBox.isPopupVisible()) {
            pending = action;
        } else {
            pending = null;
            action.run();
        }
    }

    private void runPending() {
        Runnable action = pending;
        if (action != null) runWhenPopupClosed(action);
    }
}

/*
 * Saves the readout window's screen position to settings after each move, and clears its drag and
 * pending-refresh flags when the window is hidden.
 */
package com.calnera.bookmap.pipper;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JFrame;

class ReadoutWindowWatcher extends ComponentAdapter {
    final JFrame frame;
    final Pipper pipper;
    ReadoutWindowWatcher(Pipper pipper, JFrame frame) {
        this.pipper = pipper;
        this.frame = frame;
        super();
    }
    public void componentMoved(ComponentEvent e) {
        pipper.settings.readoutWinX = frame.getX();
        pipper.settings.readoutWinY = frame.getY();
        pipper.saveSettings();
    }
    public void componentHidden(ComponentEvent e) {
        // safety: reset drag state if window hidden mid-drag
        pipper.readoutDragging = false;
        // With the pending flag cleared, a later left-button release runs no refresh for the
        // hidden window.
        pipper.readoutRefreshPending = false;
    }
}

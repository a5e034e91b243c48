/*
 * Saves the results window's screen position to settings after each move, and resets its drag and
 * pending-refresh flags when the window is hidden.
 */
package com.calnera.bookmap.pipper;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JFrame;

class ResultsWindowWatcher extends ComponentAdapter {
    final JFrame frame;
    final Pipper pipper;
    ResultsWindowWatcher(Pipper pipper, JFrame frame) {
        this.pipper = pipper;
        this.frame = frame;
        super();
    }
    public void componentMoved(ComponentEvent e) {
        pipper.settings.resultsWinX = frame.getX();
        pipper.settings.resultsWinY = frame.getY();
        pipper.saveSettings();
    }
    public void componentHidden(ComponentEvent e) {
        // Left true, the flag would let the next drag motion move the window without a fresh
        // press.
        pipper.resultsDragging = false;
        pipper.resultsRefreshPending = false;
    }
}

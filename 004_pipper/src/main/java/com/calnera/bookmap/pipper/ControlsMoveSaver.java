/*
 * Saves the controls window's screen position into the shared Pipper settings whenever that frame
 * moves. Every move event, including each step of a drag, calls saveSettings once.
 */
package com.calnera.bookmap.pipper;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JFrame;

class ControlsMoveSaver extends ComponentAdapter {
    final JFrame frame;
    final Pipper pipper;

    ControlsMoveSaver(Pipper pipper, JFrame frame) {
        this.pipper = pipper;
        this.frame = frame;
    }

    @Override
    public void componentMoved(ComponentEvent evt) {
        this.pipper.settings.controlsWinX = this.frame.getX();
        this.pipper.settings.controlsWinY = this.frame.getY();
        this.pipper.saveSettings();
    }
}

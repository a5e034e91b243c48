/*
 * Saves the readout window's screen position into the shared Pipper settings whenever that frame
 * moves. Every move event, drags included, calls saveSettings once.
 */
package com.calnera.bookmap.pipper;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JFrame;

class ReadoutMoveSaver extends ComponentAdapter {
    final JFrame frame;
    final Pipper pipper;

    ReadoutMoveSaver(Pipper pipper, JFrame frame) {
        this.pipper = pipper;
        this.frame = frame;
    }

    @Override
    public void componentMoved(ComponentEvent evt) {
        this.pipper.settings.readoutWinX = this.frame.getX();
        this.pipper.settings.readoutWinY = this.frame.getY();
        this.pipper.saveSettings();
    }
}

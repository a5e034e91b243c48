/*
 * Saves the info window's screen position into the shared Pipper settings whenever that frame
 * moves. Each move event calls saveSettings once.
 */
package com.calnera.bookmap.pipper;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JFrame;

class InfoMoveSaver extends ComponentAdapter {
    final JFrame frame;
    final Pipper pipper;

    InfoMoveSaver(Pipper pipper, JFrame frame) {
        this.pipper = pipper;
        this.frame = frame;
    }

    @Override
    public void componentMoved(ComponentEvent evt) {
        this.pipper.settings.infoWinX = this.frame.getX();
        this.pipper.settings.infoWinY = this.frame.getY();
        this.pipper.saveSettings();
    }
}

/*
 * Keeps the info window's position and size in pipper.settings in step with the frame, saving
 * settings after every move and after each resize the guard accepts.
 */
package com.calnera.bookmap.pipper;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JFrame;

class InfoBoundsSaver extends ComponentAdapter {
    final JFrame frame;
    final Pipper pipper;
    InfoBoundsSaver(Pipper pipper, JFrame frame) {
        this.pipper = pipper;
        this.frame = frame;
        super();
    }
    public void componentMoved(ComponentEvent e) {
        // A move stores only the location, so it never overwrites the saved size.
        pipper.settings.infoWinX = frame.getX();
        pipper.settings.infoWinY = frame.getY();
        pipper.saveSettings();
    }
    public void componentResized(ComponentEvent e) {
        // Skip storing the size when the resize guard rejects the new bounds
        if (pipper.infoResizeGuard != null && !pipper.infoResizeGuard.checkSizeChanged(frame.getBounds())) return;
        // Width and height are read from the frame rather than the event, so they match the bounds
        // the guard just checked.
        pipper.settings.infoWinW = frame.getWidth();
        pipper.settings.infoWinH = frame.getHeight();
        pipper.saveSettings();
    }
}

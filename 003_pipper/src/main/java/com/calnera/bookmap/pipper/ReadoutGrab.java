package com.calnera.bookmap.pipper;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

class ReadoutGrab extends MouseAdapter {
    final Point drag;
    final Pipper pipper;
    ReadoutGrab(Pipper pipper, Point drag) {
        this.pipper = pipper;
        this.drag = drag;
        super();
    }
    public void mousePressed(MouseEvent e) {
        if (!SwingUtilities.isLeftMouseButton(e)) return;
        // Keeps the press offset inside the readout window; ReadoutDragMover subtracts it from the
        // cursor's screen point so the window does not jump.
        drag.setLocation(e.getX(), e.getY());
        pipper.readoutDragging = true;
    }
    public void mouseReleased(MouseEvent e) {
        if (!SwingUtilities.isLeftMouseButton(e)) return;
        pipper.readoutDragging = false;
        // A refresh deferred during the drag runs exactly once, on release.
        if (pipper.readoutRefreshPending) {
            pipper.readoutRefreshPending = false;
            pipper.refreshReadout();
        }
    }
}

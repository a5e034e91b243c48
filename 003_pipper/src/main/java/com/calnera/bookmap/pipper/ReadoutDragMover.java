/*
 * Moves the readout window while a drag is active, keeping the grabbed point under the cursor by
 * subtracting the offset that ReadoutGrab stores on press.
 */
package com.calnera.bookmap.pipper;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JFrame;

class ReadoutDragMover extends MouseMotionAdapter {
    final JFrame frame;
    final Point drag;
    final Pipper pipper;
    ReadoutDragMover(Pipper pipper, JFrame frame, Point drag) {
        this.pipper = pipper;
        this.frame = frame;
        this.drag = drag;
        super();
    }
    public void mouseDragged(MouseEvent e) {
        // Without an active grab the event is ignored and the window stays put.
        if (!pipper.readoutDragging) return;
        Point p = e.getLocationOnScreen();
        // Example: cursor at screen (500,300) with offset (20,10) puts the frame's corner at
        // (480,290).
        frame.setLocation(p.x - drag.x, p.y - drag.y);
    }
}

/*
 * Moves the results window during a header drag, subtracting the frame-relative offset that
 * ResultsGrab stored on press so the grabbed point stays under the cursor.
 */
package com.calnera.bookmap.pipper;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JFrame;

class ResultsDragMover extends MouseMotionAdapter {
    final JFrame frame;
    final Point drag;
    final Pipper pipper;
    ResultsDragMover(Pipper pipper, JFrame frame, Point drag) {
        this.pipper = pipper;
        this.frame = frame;
        this.drag = drag;
        super();
    }
    public void mouseDragged(MouseEvent e) {
        // Without an active grab the event is ignored, so drags that did not begin with a left
        // press leave the window put.
        if (!pipper.resultsDragging) return;
        Point p = e.getLocationOnScreen();
        // Example: cursor at (800,200) with offset (40,12) places the frame at (760,188).
        frame.setLocation(p.x - drag.x, p.y - drag.y);
    }
}

package com.calnera.bookmap.pipper;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

class ReadoutGrab extends MouseAdapter {
    final Point val$drag;
    final Pipper this$0;
    ReadoutGrab(Pipper this$0, Point point) {
        this.this$0 = this$0;
        this.val$drag = point;
        super();
    }
    public void mousePressed(MouseEvent e) {
        if (!SwingUtilities.isLeftMouseButton(e)) return;
        // Keeps the press offset inside the readout window; ReadoutDragMover subtracts it from the
        // cursor's screen point so the window does not jump.
        val$drag.setLocation(e.getX(), e.getY());
        this$0.readoutDragging = true;
    }
    public void mouseReleased(MouseEvent e) {
        if (!SwingUtilities.isLeftMouseButton(e)) return;
        this$0.readoutDragging = false;
        // A refresh deferred during the drag runs exactly once, on release.
        if (this$0.readoutRefreshPending) {
            this$0.readoutRefreshPending = false;
            this$0.refreshReadout();
        }
    }
}

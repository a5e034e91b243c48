package com.calnera.bookmap.pipper;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JFrame;

class ResultsDragMover extends MouseMotionAdapter {
    final JFrame frame;
    final Point val$drag;
    final Pipper this$0;
    ResultsDragMover(Pipper this$0, JFrame frame, Point point) {
        this.this$0 = this$0;
        this.frame = frame;
        this.val$drag = point;
        super();
    }
    public void mouseDragged(MouseEvent e) {
        if (!this$0.resultsDragging) return;
        Point p = e.getLocationOnScreen();
        // Same rule as the readout drag: window origin is the cursor's screen point minus the
        // frame-relative grab offset.
        frame.setLocation(p.x - val$drag.x, p.y - val$drag.y);
    }
}

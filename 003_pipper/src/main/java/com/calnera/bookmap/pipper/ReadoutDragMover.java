package com.calnera.bookmap.pipper;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JFrame;

class ReadoutDragMover extends MouseMotionAdapter {
    final JFrame frame;
    final Point val$drag;
    final Pipper this$0;
    ReadoutDragMover(Pipper this$0, JFrame frame, Point point) {
        this.this$0 = this$0;
        this.frame = frame;
        this.val$drag = point;
        super();
    }
    public void mouseDragged(MouseEvent e) {
        if (!this$0.readoutDragging) return;
        Point p = e.getLocationOnScreen();
        // Keeps the grab point under the cursor: press at (5,8), cursor at screen (300,200) puts
        // the window at (295,192).
        frame.setLocation(p.x - val$drag.x, p.y - val$drag.y);
    }
}

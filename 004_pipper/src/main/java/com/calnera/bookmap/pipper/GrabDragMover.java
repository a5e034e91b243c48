package com.calnera.bookmap.pipper;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JFrame;

class GrabDragMover extends MouseMotionAdapter {
    final /* synthetic */ JFrame val$frame;
    final /* synthetic */ Point val$pressPos;
    final /* synthetic */ Pipper this$0;

    GrabDragMover(Pipper pipper, JFrame frame, Point pressPos) {
        this.this$0 = pipper;
        this.val$frame = frame;
        this.val$pressPos = pressPos;
    }

    @Override
    public void mouseDragged(MouseEvent evt) {
        Point screen = evt.getLocationOnScreen();
        this.val$frame.setLocation(screen.x - this.val$pressPos.x, screen.y - this.val$pressPos.y);
    }
}

package com.calnera.bookmap.pipper;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class GrabPointRecorder extends MouseAdapter {
    final /* synthetic */ Point val$pressPos;
    final /* synthetic */ Pipper this$0;

    GrabPointRecorder(Pipper pipper, Point pressPos) {
        this.this$0 = pipper;
        this.val$pressPos = pressPos;
    }

    @Override
    public void mousePressed(MouseEvent evt) {
        this.val$pressPos.setLocation(evt.getX(), evt.getY());
    }
}

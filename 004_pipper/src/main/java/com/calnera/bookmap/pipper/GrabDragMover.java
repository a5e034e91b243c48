/*
 * Moves a frame so the grab point stays under the pointer during a drag. With pressPos (10, 5) and
 * the pointer at screen (300, 200), the frame goes to (290, 195). pressPos must already hold the
 * press offset when a drag event arrives.
 */
package com.calnera.bookmap.pipper;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JFrame;

class GrabDragMover extends MouseMotionAdapter {
    final JFrame frame;
    final Point pressPos;
    final Pipper pipper;

    GrabDragMover(Pipper pipper, JFrame frame, Point pressPos) {
        this.pipper = pipper;
        this.frame = frame;
        this.pressPos = pressPos;
    }

    @Override
    public void mouseDragged(MouseEvent evt) {
        Point screen = evt.getLocationOnScreen();
        this.frame.setLocation(screen.x - this.pressPos.x, screen.y - this.pressPos.y);
    }
}

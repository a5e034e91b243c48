/*
 * Writes the spot where a mouse press landed into the given Point, in the pressed component's own
 * coordinates. The Point is changed in place, so any other holder of it sees the new offset.
 */
package com.calnera.bookmap.pipper;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class GrabPointRecorder extends MouseAdapter {
    final Point pressPos;
    final Pipper pipper;

    GrabPointRecorder(Pipper pipper, Point pressPos) {
        this.pipper = pipper;
        this.pressPos = pressPos;
    }

    @Override
    public void mousePressed(MouseEvent evt) {
        this.pressPos.setLocation(evt.getX(), evt.getY());
    }
}

package com.calnera.bookmap.pipper;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

class ResultsGrab extends MouseAdapter {
    final Point drag;
    final JLabel header;
    final JFrame frame;
    final Pipper pipper;
    ResultsGrab(Pipper pipper, Point drag, JLabel header, JFrame frame) {
        this.pipper = pipper;
        this.drag = drag;
        this.header = header;
        this.frame = frame;
        super();
    }
    public void mousePressed(MouseEvent e) {
        if (!SwingUtilities.isLeftMouseButton(e)) return;
        // The press arrives in header coordinates; converting to frame coordinates gives the
        // offset ResultsDragMover subtracts, so grabbing the header does not shift the window by the
        // header's own position.
        drag.setLocation(SwingUtilities.convertPoint(header, e.getPoint(), frame));
        pipper.resultsDragging = true;
    }
    public void mouseReleased(MouseEvent e) {
        if (!SwingUtilities.isLeftMouseButton(e)) return;
        pipper.resultsDragging = false;
        // Runs the results refresh that was deferred while dragging.
        if (pipper.resultsRefreshPending) { pipper.resultsRefreshPending = false; pipper.refreshResults(); }
    }
}

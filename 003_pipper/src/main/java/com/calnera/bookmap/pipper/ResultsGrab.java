package com.calnera.bookmap.pipper;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

class ResultsGrab extends MouseAdapter {
    final Point val$drag;
    final JLabel val$header;
    final JFrame val$frame;
    final Pipper this$0;
    ResultsGrab(Pipper this$0, Point point, JLabel jlabel, JFrame jframe) {
        this.this$0 = this$0;
        this.val$drag = point;
        this.val$header = jlabel;
        this.val$frame = jframe;
        super();
    }
    public void mousePressed(MouseEvent e) {
        if (!SwingUtilities.isLeftMouseButton(e)) return;
        // The press arrives in header coordinates; converting to frame coordinates gives the
        // offset ResultsDragMover subtracts, so grabbing the header does not shift the window by the
        // header's own position.
        val$drag.setLocation(SwingUtilities.convertPoint(val$header, e.getPoint(), val$frame));
        this$0.resultsDragging = true;
    }
    public void mouseReleased(MouseEvent e) {
        if (!SwingUtilities.isLeftMouseButton(e)) return;
        this$0.resultsDragging = false;
        // Runs the results refresh that was deferred while dragging.
        if (this$0.resultsRefreshPending) { this$0.resultsRefreshPending = false; this$0.refreshResults(); }
    }
}

package com.calnera.bookmap.pipper;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JFrame;

class ReadoutWindowWatcher extends ComponentAdapter {
    final JFrame frame;
    final Pipper this$0;
    ReadoutWindowWatcher(Pipper this$0, JFrame frame) {
        this.this$0 = this$0;
        this.frame = frame;
        super();
    }
    public void componentMoved(ComponentEvent e) {
        // Persists the readout position on every move, including each step of a drag.
        this$0.settings.readoutWinX = frame.getX();
        this$0.settings.readoutWinY = frame.getY();
        this$0.saveSettings();
    }
    public void componentHidden(ComponentEvent e) {
        // safety: reset drag state if window hidden mid-drag
        this$0.readoutDragging = false;
        // Clearing the pending flag drops a refresh deferred mid-drag instead of running it later.
        this$0.readoutRefreshPending = false;
    }
}

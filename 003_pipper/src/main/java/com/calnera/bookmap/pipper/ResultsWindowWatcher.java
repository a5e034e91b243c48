package com.calnera.bookmap.pipper;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JFrame;

class ResultsWindowWatcher extends ComponentAdapter {
    final JFrame frame;
    final Pipper this$0;
    ResultsWindowWatcher(Pipper this$0, JFrame frame) {
        this.this$0 = this$0;
        this.frame = frame;
        super();
    }
    public void componentMoved(ComponentEvent e) {
        // Saves the results window position on each move event.
        this$0.settings.resultsWinX = frame.getX();
        this$0.settings.resultsWinY = frame.getY();
        this$0.saveSettings();
    }
    public void componentHidden(ComponentEvent e) {
        // Hiding mid-drag may mean no release arrives, so both flags reset here and any deferred
        // refresh is dropped.
        this$0.resultsDragging = false;
        this$0.resultsRefreshPending = false;
    }
}

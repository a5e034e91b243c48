package com.calnera.bookmap.pipper;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class Pipper$54 extends WindowAdapter {
    final Pipper pipper;
    Pipper$54(Pipper pipper) {
        this.pipper = pipper;
        super();
    }
    /**
     * Closing is delegated to Pipper.handleWindowClosing; this adapter only forwards the event.
     */
    public void windowClosing(WindowEvent e) { pipper.handleWindowClosing(); }
}

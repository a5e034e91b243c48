/*
 * Relays each windowClosing event from the window it is attached to into
 * pipper.handleWindowClosing, adding no logic of its own.
 */
package com.calnera.bookmap.pipper;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ClosingForwarder extends WindowAdapter {
    final Pipper pipper;
    ClosingForwarder(Pipper pipper) {
        this.pipper = pipper;
        super();
    }
    public void windowClosing(WindowEvent e) { pipper.handleWindowClosing(); }
}

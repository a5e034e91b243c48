package com.calnera.bookmap.pipper;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JFrame;

class InfoMoveSaver extends ComponentAdapter {
    final /* synthetic */ JFrame val$frame;
    final /* synthetic */ Pipper this$0;

    InfoMoveSaver(Pipper pipper, JFrame frame) {
        this.this$0 = pipper;
        this.val$frame = frame;
    }

    @Override
    public void componentMoved(ComponentEvent evt) {
        this.this$0.settings.infoWinX = this.val$frame.getX();
        this.this$0.settings.infoWinY = this.val$frame.getY();
        this.this$0.saveSettings();
    }
}

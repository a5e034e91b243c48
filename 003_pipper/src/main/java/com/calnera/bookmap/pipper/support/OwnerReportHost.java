package com.calnera.bookmap.pipper.support;

import com.calnera.bookmap.pipper.ui.FontSafe;

import java.awt.Window;
import java.util.function.Supplier;

import javax.swing.JDialog;

/**
 * Report-dialog host for the add-on: the dialog sits over the supplied owner window and gets the
 * same displayable-text treatment as the add-on's other windows.
 */
public final class OwnerReportHost implements SupportReportDialog.ReportHost {

    private final Supplier<Window> owner;

    public OwnerReportHost(Supplier<Window> owner) {
        this.owner = owner;
    }

    @Override
    public Window getOwnerWindow() {
        return owner.get();
    }

    @Override
    public void decorate(JDialog dialog) {
        FontSafe.applyTo(dialog);
    }

    @Override
    public void focusExisting() {
    }
}

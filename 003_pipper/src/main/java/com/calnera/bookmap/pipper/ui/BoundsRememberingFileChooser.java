/*
 * Opens a file chooser dialog at the size and position the user last gave it. createDialog makes
 * the dialog resizable and asks the optional BoundsStore for saved bounds. It hands those to
 * WindowBounds with the dialog's own size, a 760×570 default, the 520×360 minimum and the parent's
 * window, then applies the result. The attached listeners write the bounds back to the store after
 * each move or resize while the dialog is showing, and again when it is closing or closed, in
 * every case only if WindowBounds accepts them as valid.
 */
package com.calnera.bookmap.pipper.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

public final class BoundsRememberingFileChooser extends JFileChooser {
    private static final Dimension DEFAULT_SIZE = new Dimension(760, 570);
    private static final Dimension MIN_SIZE = new Dimension(520, 360);

    /**
     * Whatever savedBounds returns, null included, is passed straight to WindowBounds; saveBounds
     * receives the dialog's current bounds.
     */
    public interface BoundsStore {
        Rectangle savedBounds();
        void saveBounds(Rectangle bounds);
    }
    private final BoundsStore boundsStore;
    /**
     * A null store is allowed: the dialog still opens at computed bounds, but nothing is read or
     * saved.
     */
    public BoundsRememberingFileChooser(File currentDirectory, BoundsStore boundsStore) {
        super(currentDirectory);
        this.boundsStore = boundsStore;
    }
    @Override
    protected JDialog createDialog(Component parent) {
        JDialog dialog = super.createDialog(parent);
        dialog.setResizable(true);
        // Only the window that contains the parent is passed on; a null parent gives a null owner.
        Window owner = parent == null ? null : SwingUtilities.getWindowAncestor(parent);
        Rectangle restored = WindowBounds.computeBoundsForWindow(
                boundsStore == null ? null : boundsStore.savedBounds(),
                dialog.getSize(), new Dimension(760, 570), MIN_SIZE, owner);
        WindowBounds.applyBounds(dialog, restored, MIN_SIZE);
        dialog.validate();

        dialog.addComponentListener(new ComponentAdapter() {

            @Override
            public void componentMoved(ComponentEvent e) {
                syncBounds();
            }

            @Override
            public void componentResized(ComponentEvent e) {
                syncBounds();
            }

            private void syncBounds() {
                // Move and resize events that fire while the dialog is not on screen are skipped,
                // so only bounds that were actually visible get stored.
                if (boundsStore != null && dialog.isShowing()
                        && WindowBounds.isValid(dialog.getBounds())) {
                    boundsStore.saveBounds(dialog.getBounds());
                }
            }
        });
        dialog.addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {
                saveBounds();
            }

            @Override
            public void windowClosed(WindowEvent e) {
                saveBounds();
            }

            // Closing covers the window frame's close control and closed covers disposal after
            // approve or cancel. Unlike syncBounds this does not require the dialog to be showing,
            // since after closing it no longer is.
            private void saveBounds() {
                if (boundsStore != null && WindowBounds.isValid(dialog.getBounds())) {
                    boundsStore.saveBounds(dialog.getBounds());
                }
            }
        });
        return dialog;
    }
}

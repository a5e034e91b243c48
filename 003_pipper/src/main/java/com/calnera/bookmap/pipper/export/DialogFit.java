/*
 * Prepares an export dialog on the Swing event thread. It rescales the font of every component in
 * the panel tree, resizes text fields to their new text width, and passes the panel to
 * FontSafe.applyTo. It then installs a borderless scroll pane around the panel as the dialog's
 * content pane, sized from the panel's preferred size.
 */
package com.calnera.bookmap.pipper.export;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import com.calnera.bookmap.pipper.ui.FontSafe;
import com.calnera.bookmap.pipper.ui.HoverTips;
import com.calnera.bookmap.pipper.ui.TextFieldSizer;

/** Applies the font size to the whole export dialog tree and wraps it in a scroll pane. */
public final class DialogFit {
    private DialogFit() { }

    public static void fit(final JDialog dialog, final JPanel panel, final int fontPx) {
        // Calling this off the EDT throws instead of touching Swing components.
        if (!SwingUtilities.isEventDispatchThread())
            throw new IllegalStateException("Export fit is EDT-only");
        applyFontSize(panel, fontPx);
        FontSafe.applyTo(panel);
        final JScrollPane scroll = new JScrollPane(panel);
        scroll.setBorder(null);
        scroll.getViewport().setBackground(panel.getBackground());
        final Dimension size = panel.getPreferredSize();
        // The preferred size is read after the font changes and padded by 24 px in each direction,
        // then capped at 900 by 600; for example, a 1000×300 panel gives a 900×324 scroll pane.
        scroll.setPreferredSize(new Dimension(Math.min(900, size.width + 24),
                Math.min(600, size.height + 24)));
        dialog.setContentPane(scroll);
    }

    private static void applyFontSize(final Component component, final int fontPx) {
        final Font font = component.getFont();
        if (font != null) component.setFont(font.deriveFont((float) fontPx));
        if (component instanceof JTextField field) {
            final String tip = HoverTips.getTipText(field);
            // Fields whose hover tip mentions "ET trading day" are sized to the width of
            // "0000-00-00"; other fields are sized to their current text plus "MM" of slack.
            TextFieldSizer.fitToText(field, tip != null && tip.contains("ET trading day")
                    ? "0000-00-00" : field.getText() + "MM");
        }
        if (component instanceof Container container) {
            // The recursion reaches every nested child, so the whole tree gets the new font size.
            for (final Component child : container.getComponents()) applyFontSize(child, fontPx);
        }
    }
}

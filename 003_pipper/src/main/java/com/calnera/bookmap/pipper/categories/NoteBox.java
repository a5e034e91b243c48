/*
 * An undecorated, non-modal utility dialog with one text field for quick trade notes, bound to one
 * QuickTagsHost at a time. The dialog is built on the first show and reused until close disposes
 * it. Show fills the field from the host's hint and places the dialog near the owner. Each
 * keystroke goes to the host as a draft, and Enter adds the note and hides the box. Escape, focus
 * loss, a mouse press outside, or a change of host or trade key also hide it. The onHidden
 * callback runs when the box goes from hidden to shown and when a visible box is hidden.
 */
package com.calnera.bookmap.pipper.categories;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;

import com.calnera.bookmap.pipper.ui.FontSafe;
import com.calnera.bookmap.pipper.ui.WindowLocator;
import com.calnera.bookmap.pipper.ui.WindowPolicy;

/**
 * Undecorated quick-note dialog, bound to one tags host at a time.
 */
public final class NoteBox implements AutoCloseable {

    /** Component names and hint text. */
    public static final String NOTE_BOX_NAME = "pipper.launcher.noteBox";
    public static final String NOTE_FIELD_NAME = "pipper.launcher.noteBox.field";
    public static final String HINT_TEXT = "Enter saves. Esc closes.";

    /**
     * Never null: the constructor swaps a null callback for a no-op, so show and hide can call it
     * without checks.
     */
    private final Runnable onHidden;

    private JDialog dialog;
    private JTextField textField;
    private JLabel titleLabel;
    private JLabel hintLabel;

    /** The host being edited; the key detects when it moved to another trade. */
    private QuickTagsPanel.QuickTagsHost target;
    /**
     * Holds String.valueOf of the host's key at show time, so a null key is stored as "null".
     * Commit and onTargetChanged compare against it to detect that the host has moved to another
     * trade.
     */
    private String targetKey = "";
    private AWTEventListener outsideClickListener;
    /**
     * True while this class sets the field text itself, so onTextChanged does not send the hint or
     * the cleared text back as a draft.
     */
    private boolean updatingText;
    /**
     * -1 means no font has been applied yet, so the first applyFontSize always sets fonts; close
     * resets it for the next dialog.
     */
    private int fontSize = -1;

    public NoteBox(Runnable onHidden) {
        this.onHidden = onHidden == null ? () -> { } : onHidden;
    }

    /** Visibility probe. Never creates the window. */
    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /** The dialog, or null before it is first shown. */
    public JDialog getDialog() {
        return dialog;
    }

    /** The note field, or null before the dialog is first shown. */
    public JTextField getTextField() {
        return textField;
    }

    /**
     * Show the dialog for the trade currently represented by the given host.
     * Does nothing when the host is not available.
     */
    public void show(Window anchor,
                     QuickTagsPanel.QuickTagsHost newTarget,
                     Rectangle anchorBounds,
                     Rectangle ownerBounds,
                     Rectangle ownerExtended,
                     Rectangle screen,
                     int fontPx,
                     boolean borderOnTop) {
        // A stale host must not receive input.
        if (newTarget == null || !newTarget.isAvailable()) {
            return;
        }
        createDialog(anchor);
        // The font is clamped to 9..30 px: 40 becomes 30, and 5 becomes 9.
        applyFontSize(Math.max(9, Math.min(30, fontPx)));

        target = newTarget;
        // For a TagController host, getTradeKey also records the key that its later edits are
        // checked against.
        targetKey = String.valueOf(newTarget.getTradeKey());
        // The flag is reset in finally, so a failing setText cannot leave draft updates switched
        // off.
        updatingText = true;
        try {
            textField.setText(newTarget.getHint());
        } finally {
            updatingText = false;
        }

        // Pack before computing bounds so the size reflects the font that was just applied.
        dialog.pack();
        dialog.setBounds(computeBounds(dialog.getSize(), anchorBounds,
                ownerBounds, ownerExtended, screen));
        dialog.setAlwaysOnTop(borderOnTop);
        // This must be read before setVisible, because afterwards the dialog always reports that
        // it is showing.
        boolean opening = !dialog.isShowing();
        dialog.setVisible(true);
        dialog.toFront();
        textField.requestFocusInWindow();
        // The listener is only added once, so showing the box again does not register a second
        // one.
        installOutsideListener();
        if (opening) {
            onHidden.run();
        }
    }

    /** Close when the host no longer matches the bound trade. */
    public void onTargetChanged(QuickTagsPanel.QuickTagsHost newTarget) {
        if (!isShowing()) {
            return;
        }
        // Hide when the host was swapped, became unavailable, or now reports a different trade
        // key.
        if (newTarget == null || newTarget != target || !newTarget.isAvailable()
                || !targetKey.equals(String.valueOf(newTarget.getTradeKey()))) {
            hide();
        }
    }

    /**
     * Place the note just below the owner (and its extended area), clamped
     * horizontally to the screen. If it would overflow the screen bottom,
     * flip above the top of the owner area.
     */
    public static Rectangle computeBounds(Dimension size,
                                          Rectangle anchor,
                                          Rectangle ownerBounds,
                                          Rectangle ownerExtended,
                                          Rectangle screen) {
        // Example: owner y=100, h=50 gives bottom 150; extended y=80, h=100 gives bottom 180 and
        // top 80, so y starts at 182.
        int ownerBottom = ownerBounds.y + ownerBounds.height;
        int ownerTop = ownerBounds.y;
        if (ownerExtended != null) {
            ownerBottom = Math.max(ownerBottom,
                    ownerExtended.y + ownerExtended.height);
            ownerTop = Math.min(ownerTop, ownerExtended.y);
        }
        int x = anchor.x;
        int y = ownerBottom + 2;
        if (screen != null) {
            // Example: screen x=0, width 1000, box width 300 gives maxX 700, so an anchor x of 900
            // becomes 700.
            int maxX = screen.x + screen.width - size.width;
            x = Math.max(screen.x, Math.min(x, maxX));
            // Example: box height 40 on a screen with y=0 and height 200: 182+40 exceeds 200, so y
            // becomes 80-2-40=38. Without a screen there is no clamping or flipping.
            if (y + size.height > screen.y + screen.height) {
                y = ownerTop - 2 - size.height;
            }
        }
        return new Rectangle(x, y, size.width, size.height);
    }

    /** Hide and discard the target. Safe to call repeatedly. */
    public void hide() {
        // The global listener is removed first, so hides that were not caused by a click still
        // unregister it.
        removeOutsideListener();
        if (dialog != null && dialog.isVisible()) {
            dialog.setVisible(false);
            // onHidden fires only when the dialog was visible, so repeated hides do not fire it
            // again.
            onHidden.run();
        }
        target = null;
    }

    /**
     * Close the box on a mouse press outside it and outside any window it
     * owns.
     */
    private void installOutsideListener() {
        if (outsideClickListener != null) {
            return;
        }
        outsideClickListener = event -> {
            try {
                // Only presses count; releases, clicks and moves are ignored.
                if (event.getID() != MouseEvent.MOUSE_PRESSED
                        || !(event.getSource() instanceof Component)) {
                    return;
                }
                Window clicked = SwingUtilities.getWindowAncestor((Component) event.getSource());
                // When the press lands on a window itself, that window is used rather than its
                // ancestor.
                if (event.getSource() instanceof Window) {
                    clicked = (Window) event.getSource();
                }
                // Presses inside the dialog, or in a window it owns, keep the box open.
                if (clicked == dialog || (clicked != null && clicked.getOwner() == dialog)) {
                    return;
                }
                hide();
            } catch (Throwable ignored) {
                // A malformed event must not break event dispatch.
            }
        };
        // The toolkit-wide listener sees mouse events in every window of the application, not only
        // this dialog.
        Toolkit.getDefaultToolkit().addAWTEventListener(
                outsideClickListener, AWTEvent.MOUSE_EVENT_MASK);
    }

    private void removeOutsideListener() {
        AWTEventListener listener = outsideClickListener;
        // The field is cleared before removal, so a re-entrant call finds null and does not remove
        // the listener twice.
        outsideClickListener = null;
        if (listener == null) {
            return;
        }
        try {
            Toolkit.getDefaultToolkit().removeAWTEventListener(listener);
        } catch (Throwable ignored) {
            // Best-effort cleanup only.
        }
    }

    @Override
    public void close() {
        removeOutsideListener();
        JDialog oldDialog = dialog;
        // References are dropped before teardown, so the next show builds a fresh dialog through
        // createDialog.
        dialog = null;
        textField = null;
        target = null;
        fontSize = -1;
        if (oldDialog == null) {
            return;
        }
        try {
            oldDialog.setVisible(false);
        } catch (Throwable ignored) {
            // Teardown must continue even if Swing/AWT is already closing it.
        }
        try {
            oldDialog.dispose();
        } catch (Throwable ignored) {
            // See above.
        }
    }

    private void commit() {
        QuickTagsPanel.QuickTagsHost commitTarget = target;
        String rawText = textField.getText();
        // If the box was unbound or the trade key changed since show, it hides without saving
        // anything.
        if (commitTarget == null || !targetKey.equals(String.valueOf(commitTarget.getTradeKey()))) {
            hide();
            return;
        }
        // Blank or whitespace-only text is not saved; non-blank text is passed on untrimmed.
        if (commitTarget != null && rawText != null && !rawText.trim().isEmpty()) {
            commitTarget.addNote(rawText);
            updatingText = true;
            try {
                // Clearing under the flag keeps the empty text from being sent as a draft.
                textField.setText("");
            } finally {
                updatingText = false;
            }
        }
        hide();
    }

    private void onTextChanged() {
        QuickTagsPanel.QuickTagsHost updateTarget = target;
        if (updatingText || updateTarget == null) {
            return;
        }
        try {
            // Every document change sends the whole field text as the host's draft.
            updateTarget.updateDraft(textField.getText());
        } catch (Throwable ignored) {
            // Document events must not fail on a host error.
        }
    }

    private void createDialog(Window anchor) {
        if (dialog != null) {
            return;
        }
        // The top-level window of the anchor owns the dialog, so the dialog follows that window.
        Window owner = WindowLocator.findTopLevel(anchor);
        JDialog created = new JDialog(owner);
        created.setName(NOTE_BOX_NAME);
        created.setUndecorated(true);
        created.setModal(false);
        created.setType(Window.Type.UTILITY);
        WindowPolicy.tagWindow(created);

        Color bg = new Color(5, 12, 17);
        Color fg = new Color(220, 232, 240);
        Color hintFg = new Color(160, 178, 188);

        JPanel panel = new JPanel(new BorderLayout(0, 4));
        panel.setBackground(bg);
        panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(110, 225, 255, 155)),
                BorderFactory.createEmptyBorder(6, 8, 6, 8)));

        titleLabel = new JLabel("Note (saved with time and price)");
        titleLabel.setForeground(fg);

        hintLabel = new JLabel(HINT_TEXT);
        hintLabel.setForeground(hintFg);

        // The field's document also gets QuickTagsPanel's length-limit filter, which caps what can
        // be typed.
        textField = new JTextField(24);
        textField.setName(NOTE_FIELD_NAME);
        textField.getAccessibleContext().setAccessibleName("Note (saved with time and price)");
        ((AbstractDocument) textField.getDocument())
                .setDocumentFilter(new QuickTagsPanel.LengthLimitFilter());
        textField.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { onTextChanged(); }
            @Override public void removeUpdate(DocumentEvent e) { onTextChanged(); }
            @Override public void changedUpdate(DocumentEvent e) { onTextChanged(); }
        });
        // Enter fires the action; if commit throws, the box is still hidden.
        textField.addActionListener(e -> {
            try {
                commit();
            } catch (Throwable ignored) {
                hide();
            }
        });
        // WHEN_IN_FOCUSED_WINDOW lets Escape close the box while the text field has focus.
        panel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke("ESCAPE"), "pipper.noteBox.close");
        panel.getActionMap().put("pipper.noteBox.close",
                new AbstractAction() {
                    @Override public void actionPerformed(ActionEvent e) {
                        hide();
                    }
                });

        panel.add(titleLabel, BorderLayout.NORTH);
        panel.add(textField, BorderLayout.CENTER);
        panel.add(hintLabel, BorderLayout.SOUTH);
        created.setContentPane(panel);

        // Losing focus, for example by switching to another window, hides the box.
        created.addWindowFocusListener(new WindowAdapter() {
            @Override public void windowLostFocus(WindowEvent e) {
                try {
                    hide();
                } catch (Throwable ignored) {
                    // Never let a failure escape into the dispatch thread.
                }
            }
        });
        FontSafe.installTitleSync(created);
        dialog = created;
    }

    private void applyFontSize(int sz) {
        // Fonts are rebuilt only when the clamped size changes.
        if (sz == fontSize) {
            return;
        }
        fontSize = sz;
        titleLabel.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, sz));
        textField.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, sz));
        // The hint is 2 px smaller, clamped to 9..14: size 20 gives 14, and size 10 gives 9.
        hintLabel.setFont(new Font(Font.SANS_SERIF, Font.PLAIN,
                Math.max(9, Math.min(14, sz - 2))));
    }
}

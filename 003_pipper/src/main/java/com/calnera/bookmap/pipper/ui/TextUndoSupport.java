package com.calnera.bookmap.pipper.ui;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoManager;

/**
 * Textual undo/redo/revert for a text component.
 *
 * <p>Keeps a private {@link UndoManager} over every {@link UndoableEditEvent}.
 * All synchronous edits caused by ONE AWT event
 * ({@link EventQueue#getCurrentEvent()} identity) form a single undo step, so
 * a paste is one step while each typed character stays its own. Programmatic
 * changes run inside {@link #runSilently} and are not recorded.
 */
public final class TextUndoSupport {

    static final String UNDO_PROPERTY = "pipper.textUndo";
    static final String UNDO_ACTION = "pipperUndo";
    static final String REDO_ACTION = "pipperRedo";
    static final String REVERT_ACTION = "pipperRevert";

    private final JTextComponent component;
    private final UndoManager undoManager = new UndoManager();
    private final UndoableEditListener undoListener = this::onEdit;

    private CompoundEdit compoundEdit;
    private Object lastEvent;
    private boolean suppressed;
    private String savedText = "";

    private TextUndoSupport(JTextComponent component) {
        this.component = component;
    }

    /**
     * Install (idempotently, per component) textual undo/redo plus focus
     * baseline capture on {@code component}, returning its support.
     */
    public static TextUndoSupport install(final JTextComponent component) {
        // A repeat install returns the existing support, so listeners and key bindings are never
        // added twice.
        Object existing = component.getClientProperty(UNDO_PROPERTY);
        if (existing instanceof TextUndoSupport) {
            return (TextUndoSupport) existing;
        }
        final TextUndoSupport support = new TextUndoSupport(component);
        component.putClientProperty(UNDO_PROPERTY, support);
        component.getDocument().addUndoableEditListener(support.undoListener);

        // A swapped Document keeps the watch: rewire the raw-edit listener
        // and reset group/history state (old edits reference the old doc).
        component.addPropertyChangeListener("document", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent event) {
                if (event.getOldValue() instanceof Document) {
                    ((Document) event.getOldValue())
                            .removeUndoableEditListener(support.undoListener);
                }
                if (event.getNewValue() instanceof Document) {
                    ((Document) event.getNewValue())
                            .addUndoableEditListener(support.undoListener);
                }
                // Old edits point at the old document, so history is dropped and the revert
                // baseline becomes the new document's text.
                support.resetHistory();
            }
        });

        component.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent event) {
                // Closing the open group keeps edits made before and after a refocus as separate
                // steps. Esc then reverts to the text held at the last focus gain.
                support.endCompoundEdit();
                support.savedText = component.getText();
            }
        });

        InputMap inputMap = component.getInputMap(JComponent.WHEN_FOCUSED);
        inputMap.put(KeyStroke.getKeyStroke("ctrl Z"), UNDO_ACTION);
        inputMap.put(KeyStroke.getKeyStroke("ctrl Y"), REDO_ACTION);
        inputMap.put(KeyStroke.getKeyStroke("ESCAPE"), REVERT_ACTION);
        component.getActionMap().put(UNDO_ACTION, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                support.undo();
            }
        });
        component.getActionMap().put(REDO_ACTION, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                support.redo();
            }
        });
        component.getActionMap().put(REVERT_ACTION, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                support.revert();
            }
        });

        // Initial revert baseline.
        support.savedText = component.getText();
        return support;
    }

    public static TextUndoSupport get(JTextComponent component) {
        Object support = component == null
                ? null : component.getClientProperty(UNDO_PROPERTY);
        return support instanceof TextUndoSupport ? (TextUndoSupport) support : null;
    }

    /** Run a programmatic document change without recording it, then reset the history. */
    public static void runSilently(JTextComponent component, Runnable task) {
        TextUndoSupport support = get(component);
        if (support == null) {
            task.run();
            return;
        }
        support.suppressed = true;
        try {
            // The finally block clears the history even if the task throws, so a partly applied
            // programmatic change is never undoable.
            task.run();
        } finally {
            support.suppressed = false;
            support.resetHistory();
        }
    }

    public boolean canUndo() {
        // An in-progress CompoundEdit reports canUndo false, so the open group is closed first. As
        // a side effect, a later edit from the same event starts a new step.
        endCompoundEdit();
        return undoManager.canUndo();
    }

    public void undo() {
        endCompoundEdit();
        if (undoManager.canUndo()) {
            undoManager.undo();
        }
    }

    public void redo() {
        endCompoundEdit();
        if (undoManager.canRedo()) {
            undoManager.redo();
        }
    }

    /** Esc: restore the text captured as baseline. */
    public void revert() {
        endCompoundEdit();
        String current = component.getText();
        if (current.equals(savedText)) {
            return;
        }
        // setText is recorded here as a remove and an insert from the same Esc event, so both join
        // one undoable step.
        component.setText(savedText);
        // Close the revert as its own undo step.
        endCompoundEdit();
    }

    private void onEdit(UndoableEditEvent event) {
        if (suppressed) {
            return;
        }
        // Off the event thread there is no current event, so every edit becomes its own step.
        AWTEvent current = EventQueue.isDispatchThread()
                ? EventQueue.getCurrentEvent() : null;
        // The event is compared by object identity; two keystrokes are distinct event objects even
        // when they are equal in content.
        if (compoundEdit != null && current != null && current == lastEvent) {
            compoundEdit.addEdit(event.getEdit());
            return;
        }
        // A new synchronous batch (or a non-AWT caller): new step.
        endCompoundEdit();
        compoundEdit = new CompoundEdit();
        compoundEdit.addEdit(event.getEdit());
        lastEvent = current;
        // The group is handed to the manager while still open. Later edits from the same event go
        // straight into it, so the manager sees one step.
        undoManager.addEdit(compoundEdit);
    }

    private void endCompoundEdit() {
        if (compoundEdit != null) {
            compoundEdit.end();
            compoundEdit = null;
            // lastEvent is cleared so a closed group is never reopened by another edit from the
            // same event.
            lastEvent = null;
        }
    }

    private void resetHistory() {
        endCompoundEdit();
        undoManager.discardAllEdits();
        savedText = component.getText();
    }
}

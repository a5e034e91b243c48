/*
 * Keeps one editor component and two slot panels, keyed true and false, and moves the editor into
 * whichever slot is asked for. Callers place both slots in their layouts via getSlot and then
 * switch between them with showEditorIn.
 */
package com.calnera.bookmap.pipper.journal2;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;

/**
 * Holds one editor component and two slot panels, and moves the editor into the selected slot.
 */
public final class EditorSlots {
  private final Component editor;
  private final JPanel trueSlot = createSlotPanel();
  private final JPanel falseSlot = createSlotPanel();

  public EditorSlots(Component editor) {
    if (editor == null) throw new IllegalArgumentException("editor");
    this.editor = editor;
  }

  public JPanel getSlot(boolean trueReceiver) {
    return trueReceiver ? trueSlot : falseSlot;
  }

  /**
   * Container.add removes the editor from its previous parent first. Both slots are therefore
   * revalidated and repainted, since one lost the editor and the other gained it. If the editor is
   * already in the target slot, the method returns without any layout work.
   */
  public void showEditorIn(boolean trueReceiver) {
    JPanel slot = getSlot(trueReceiver);
    if (editor.getParent() == slot) return;
    slot.add(editor, BorderLayout.CENTER);
    trueSlot.revalidate();
    trueSlot.repaint();
    falseSlot.revalidate();
    falseSlot.repaint();
  }

  private static JPanel createSlotPanel() {
    JPanel slot = new JPanel(new BorderLayout());
    slot.setOpaque(false);
    return slot;
  }
}

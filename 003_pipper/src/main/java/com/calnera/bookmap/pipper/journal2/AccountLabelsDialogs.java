/*
 * Builds a modal dialog that pairs each account identifier with an editable label. The identifiers
 * sit in read-only fields, and the labels start from the supplied map. OK collects every label
 * field into a new map and passes it to onSave, then disposes the dialog. Cancel, ESC and the
 * window's close button dispose it without saving. Every way of closing ends in windowClosed,
 * which runs onClose. The caller receives the dialog unshown.
 */
package com.calnera.bookmap.pipper.journal2;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import com.calnera.bookmap.pipper.ui.TextAreaStyles;
import com.calnera.bookmap.pipper.ui.WindowLocator;

/**
 * Modal dialog for giving account identifiers local labels. Raw identifiers are shown in
 * read-only fields; ESC closes the dialog and fonts are at least 13 points.
 */
public final class AccountLabelsDialogs {
  private AccountLabelsDialogs() {}

  /**
   * The caller must show the returned dialog itself. Because the dialog is application-modal,
   * setVisible(true) blocks until one of the close paths disposes it.
   */
  public static JDialog createAccountLabelsDialog(
    Window parent,
    List<String> accounts,
    Map<String, String> labels,
    int fontSize,
    Consumer<Map<String, String>> onSave,
    Runnable onClose
  ) {
    JDialog dialog = new JDialog(WindowLocator.findTopLevel(parent), "Pipper — Account Labels",
      Dialog.ModalityType.APPLICATION_MODAL);
    dialog.setName("accountLabelsDialog");
    dialog.setResizable(true);
    dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

    JPanel content = new JPanel(new BorderLayout(8, 8));
    content.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));

    JTextArea explanation = new JTextArea(
        "Give local account identifiers names that are easier to recognize in the Trade Log and exports. "
      + "Raw account identifiers stay local to Pipper and are never exported.");
    explanation.setName("accountLabelsExplanation");
    explanation.setEditable(false);
    TextAreaStyles.makeTransparent(explanation);
    explanation.setLineWrap(true);
    explanation.setWrapStyleWord(true);
    explanation.setFocusable(false);
    explanation.getAccessibleContext().setAccessibleName("Account label privacy explanation");
    content.add(explanation, BorderLayout.NORTH);

    JPanel rows = new JPanel(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.insets = new Insets(3, 4, 3, 4);
    c.fill = GridBagConstraints.HORIZONTAL;
    JLabel idHeader = new JLabel("Account identifier");
    JLabel labelHeader = new JLabel("Your label");
    idHeader.setName("accountIdentifierHeader");
    labelHeader.setName("accountLabelHeader");
    c.gridy = 0;
    c.gridx = 0;
    // Weights 0.58 and 0.42 split any extra width between the identifier column and the label
    // column. The same weights are repeated for every data row.
    c.weightx = 0.58;
    rows.add(idHeader, c);
    c.gridx = 1;
    c.weightx = 0.42;
    rows.add(labelHeader, c);

    // Keyed by account in list order, so the saved map follows the order of the rows. If an
    // account is listed twice, it gets two rows, but only the later row's field is read on save.
    Map<String, JTextField> fields = new LinkedHashMap<>();
    int y = 1;
    for (String account : accounts) {
      JTextField account_field = new JTextField(account);
      account_field.setName("accountIdentifier");
      account_field.setEditable(false);
      account_field.setToolTipText(account);
      // Puts the caret at 0 so that a long identifier shows its beginning rather than its end.
      account_field.setCaretPosition(0);
      account_field.getAccessibleContext().setAccessibleName("Account identifier " + account);
      // A missing label starts the field as empty text.
      JTextField label_field = new JTextField(labels.getOrDefault(account, ""));
      label_field.setName("accountLabelField");
      label_field.setToolTipText("Local label for " + account);
      label_field.getAccessibleContext().setAccessibleName("Your label for " + account);
      // Selecting all text on focus lets typing replace the old label outright.
      label_field.addFocusListener(new FocusAdapter() {
        @Override public void focusGained(FocusEvent e) { label_field.selectAll(); }
      });
      c.gridy = y;
      c.gridx = 0;
      c.weightx = 0.58;
      rows.add(account_field, c);
      c.gridx = 1;
      c.weightx = 0.42;
      rows.add(label_field, c);
      fields.put(account, label_field);
      y++;
    }
    JScrollPane rows_scroll = new JScrollPane(rows, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
      ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    rows_scroll.setName("accountLabelsRows");
    rows_scroll.getVerticalScrollBar().setUnitIncrement(16);
    content.add(rows_scroll, BorderLayout.CENTER);

    JButton cancel = new JButton("Cancel");
    cancel.setName("accountLabelsCancel");
    cancel.getAccessibleContext().setAccessibleName("Cancel account label changes");
    JButton ok = new JButton("OK");
    ok.setName("accountLabelsOk");
    ok.getAccessibleContext().setAccessibleName("Save account labels");
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
    buttons.add(cancel);
    buttons.add(ok);
    content.add(buttons, BorderLayout.SOUTH);

    // Cancel only disposes the dialog, so onSave is never called. onClose still runs through
    // windowClosed.
    cancel.addActionListener(e -> SwingUtilities.invokeLater(dialog::dispose));
    ok.addActionListener(e -> {
      // Every account is written, including those whose label is left empty. The text is passed on
      // exactly as typed, without trimming.
      Map<String, String> out = new LinkedHashMap<>();
      for (Map.Entry<String, JTextField> entry : fields.entrySet()) {
        out.put(entry.getKey(), entry.getValue().getText());
      }
      // onSave runs before dispose is queued, so it sees the data before onClose fires.
      onSave.accept(out);
      SwingUtilities.invokeLater(dialog::dispose);
    });
    // With OK as the default button, Enter saves.
    dialog.getRootPane().setDefaultButton(ok);
    dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
      .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
    // ESC disposes the dialog at once and skips onSave, the same as Cancel.
    dialog.getRootPane().getActionMap().put("cancel", new AbstractAction() {
      @Override public void actionPerformed(ActionEvent e) { dialog.dispose(); }
    });
    dialog.addWindowListener(new WindowAdapter() {
      @Override public void windowClosed(WindowEvent e) {
        if (onClose != null) onClose.run();
      }
    });
    dialog.setContentPane(content);
    // Fonts are set after the whole tree is built, so every child gets the size. A requested 11
    // becomes 13, while 16 stays 16.
    applyFontSize(content, Math.max(13, fontSize));
    return dialog;
  }

  /**
   * Walks the tree depth-first and derives each font from the component's own font, keeping its
   * family and style. Components that report a null font are left alone, but their children are
   * still visited.
   */
  private static void applyFontSize(Component comp, int size) {
    Font font = comp.getFont();
    if (font != null) comp.setFont(font.deriveFont((float) size));
    if (comp instanceof Container) {
      for (Component child : ((Container) comp).getComponents()) applyFontSize(child, size);
    }
  }
}

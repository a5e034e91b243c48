/*
 * Builds a modeless dialog with entry, stop and target fields prefilled from a PlanSnapshot. Every
 * edit revalidates the three texts through TradePlans.validatePlan, updates a status label and
 * enables or disables the save button. Saving validates once more, passes the valid result to
 * onSave and disposes the dialog. Cancel, Escape and the title-bar close all dispose it, and the
 * windowClosed listener then runs onClose. The caller receives the dialog without it being packed
 * or shown.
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
import java.util.Locale;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import com.calnera.bookmap.pipper.journal2.TradePlans.PlanResult;
import com.calnera.bookmap.pipper.journal2.TradePlans.PlanSnapshot;
import com.calnera.bookmap.pipper.ui.TextAreaStyles;
import com.calnera.bookmap.pipper.ui.WindowLocator;

/** Focused editor for permanently attributed post-close plan adjustments. */
public final class PostClosePlanDialog {
    private PostClosePlanDialog() {}

    /**
     * longSide, position and entry go unchanged into every validation; position also drives the
     * help text. onClose may be null.
     */
    public static JDialog createDialog(Window owner, boolean longSide, int position, double entry,
                                       PlanSnapshot initial, int fontSize,
                                       Consumer<PlanResult> onSave,
                                       Runnable onClose) {
        // The owner is whatever WindowLocator.findTopLevel returns for the given window; modeless
        // keeps other windows usable while this is open.
        JDialog dialog = new JDialog(WindowLocator.findTopLevel(owner),
                "Pipper \u2014 Lock Plan After Close", Dialog.ModalityType.MODELESS);
        dialog.setName("postClosePlanDialog");
        dialog.setResizable(true);
        // Disposing on close makes the title-bar close fire windowClosed, so onClose runs on that
        // path too.
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        JPanel root = new JPanel(new BorderLayout(8, 8));
        root.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));
        // A read-only text area is used instead of a label so the long explanation word-wraps.
        JTextArea explanation = new JTextArea(
                "Record the plan you intended after the trade closed. This is a transparent recovery: actual fills and order facts never change, and the post-close adjustment mark and first-adjusted time are permanent.");
        explanation.setRows(3);
        explanation.setColumns(48);
        explanation.setName("postClosePlanExplanation");
        explanation.setEditable(false);
        TextAreaStyles.makeTransparent(explanation);
        explanation.setLineWrap(true);
        explanation.setWrapStyleWord(true);
        // Not focusable, so Tab moves straight between the fields.
        explanation.setFocusable(false);
        explanation.getAccessibleContext().setAccessibleName(
                "Post-close plan adjustment explanation");
        root.add(explanation, BorderLayout.NORTH);

        JPanel form = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(4, 4, 4, 4);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.NORTHWEST;
        // Weight 0 on the label column lets extra width go to the field column.
        c.weightx = 0;

        JTextField entryField = createPlanField("postClosePlanEntry", "Plan entry price",
                initial.getEntryText());
        JTextField stopField = createPlanField("postClosePlanStop", "Plan stop price",
                initial.getStopText());
        JTextField targetField = createPlanField("postClosePlanTargets",
                "Plan targets, as price or price x quantity", initial.getTargetText());
        JLabel entryLabel = createPlanLabel("Plan entry", "postClosePlanEntryLabel", entryField);
        JLabel stopLabel = createPlanLabel("Plan stop", "postClosePlanStopLabel", stopField);
        JLabel targetsLabel = createPlanLabel("Plan targets", "postClosePlanTargetsLabel", targetField);
        addPlanRow(form, c, 0, entryLabel, entryField);
        addPlanRow(form, c, 1, stopLabel, stopField);
        addPlanRow(form, c, 2, targetsLabel, targetField);
        // Example: position 1 reads "Cover exactly 1 contract", while position 3 reads "Cover
        // exactly 3 contracts".
        JLabel help = new JLabel("Cover exactly " + position + (position == 1 ? " contract" : " contracts")
                + ". Use price x quantity; duplicate prices are allowed.");
        help.setName("postClosePlanTargetHelp");
        help.getAccessibleContext().setAccessibleName("Plan target allocation help");
        // GridBagLayout copies constraints on add, so reusing c does not move components already
        // added. Rows 3 to 5 sit under the fields in column 1.
        c.gridy = 3;
        c.gridx = 1;
        c.weightx = 1.0;
        form.add(help, c);

        JLabel source = new JLabel("Prefill source: " + describePrefillSource(initial.getSource()));
        source.setName("postClosePlanSource");
        source.getAccessibleContext().setAccessibleName("Post-close plan prefill source");
        c.gridy = 4;
        form.add(source, c);

        // A single space keeps the label's height before the first validation text arrives.
        JLabel validation = new JLabel(" ");
        validation.setName("postClosePlanValidation");
        validation.getAccessibleContext().setAccessibleName("Post-close plan validation status");
        c.gridy = 5;
        form.add(validation, c);
        root.add(form, BorderLayout.CENTER);

        JButton cancel = new JButton("Cancel");
        cancel.setName("postClosePlanCancel");
        cancel.getAccessibleContext().setAccessibleName("Cancel post-close plan adjustment");
        JButton save = new JButton("Save permanent adjustment");
        save.setName("postClosePlanConfirm");
        save.getAccessibleContext().setAccessibleName("Save post-close plan adjustment");
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        buttons.add(cancel);
        buttons.add(save);
        root.add(buttons, BorderLayout.SOUTH);

        // Revalidates from the current field text. A valid result, such as an R:R of 2.5, shows
        // "Ready · planned R:R 2.50R" formatted with US decimals; an invalid one shows its error
        // and disables save.
        Runnable refresh = () -> {
            PlanResult result = TradePlans.validatePlan(longSide, position, entry, entryField.getText(),
                    stopField.getText(), targetField.getText());
            validation.setText(result.isValid()
                    ? "Ready \u00b7 planned R:R " + String.format(Locale.US, "%.2fR", result.getRrRatio())
                    : result.getErrorMessage());
            save.setEnabled(result.isValid());
        };
        // All three document events trigger refresh, so typing, deleting or pasting revalidates at
        // once.
        DocumentListener listener = new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) { refresh.run(); }
            @Override
            public void removeUpdate(DocumentEvent e) { refresh.run(); }
            @Override
            public void changedUpdate(DocumentEvent e) { refresh.run(); }
        };
        entryField.getDocument().addDocumentListener(listener);
        stopField.getDocument().addDocumentListener(listener);
        targetField.getDocument().addDocumentListener(listener);

        // Disposal is queued with invokeLater, so it runs after the current click has been
        // handled.
        cancel.addActionListener(e -> SwingUtilities.invokeLater(dialog::dispose));
        save.addActionListener(e -> {
            // Validation runs again on the text present at click time; on failure the message is
            // shown, save is disabled, onSave is not called and the dialog stays open.
            PlanResult result = TradePlans.validatePlan(longSide, position, entry, entryField.getText(),
                    stopField.getText(), targetField.getText());
            if (!result.isValid()) {
                validation.setText(result.getErrorMessage());
                save.setEnabled(false);
                return;
            }
            // onSave runs synchronously, before disposal is queued.
            onSave.accept(result);
            SwingUtilities.invokeLater(dialog::dispose);
        });
        // With save as the default button, Enter in a field triggers it.
        dialog.getRootPane().setDefaultButton(save);
        // Escape anywhere in the focused window maps to the "cancel" action, which disposes
        // immediately rather than through invokeLater.
        dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
        dialog.getRootPane().getActionMap().put("cancel", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        });
        // windowClosed follows dispose, so onClose runs after cancel, Escape, save or title-bar
        // close alike.
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                if (onClose != null) onClose.run();
            }
        });
        dialog.setContentPane(root);
        // Fonts are applied after the content pane is set and reach every nested component; the
        // size is at least 13, so 10 becomes 13 while 16 stays 16.
        applyFontSize(root, Math.max(13, fontSize));
        // The first refresh sets the status text and the save button's state from the prefilled
        // values, so an invalid prefill starts with save disabled.
        refresh.run();
        return dialog;
    }

    private static JTextField createPlanField(String name, String accessibleName, String initialText) {
        // A null initial text becomes an empty field 28 columns wide.
        JTextField field = new JTextField(initialText == null ? "" : initialText, 28);
        field.setName(name);
        field.setToolTipText(accessibleName);
        field.getAccessibleContext().setAccessibleName(accessibleName);
        field.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                // Selecting all on focus lets typing replace the prefilled value.
                field.selectAll();
            }
        });
        return field;
    }

    private static JLabel createPlanLabel(String text, String name, JTextField field) {
        JLabel label = new JLabel(text);
        label.setName(name);
        // Links the label to the field for accessibility tools.
        label.setLabelFor(field);
        return label;
    }

    private static void addPlanRow(JPanel panel, GridBagConstraints c, int row, JLabel label, JTextField field) {
        c.gridy = row;
        c.gridx = 0;
        c.weightx = 0;
        panel.add(label, c);
        c.gridx = 1;
        c.weightx = 1;
        panel.add(field, c);
    }

    private static String describePrefillSource(String source) {
        // Calling equals on the literal handles a null source, and any unrecognized source is
        // described as manual.
        if ("actual-orders".equals(source)) return "recorded orders";
        if ("actual-orders+manual".equals(source)) return "recorded facts + manual";
        return "manual";
    }

    private static void applyFontSize(Component component, int fontSize) {
        Font font = component.getFont();
        // deriveFont keeps family and style and changes only the size; a component with no font is
        // skipped but its children are still visited.
        if (font != null) component.setFont(font.deriveFont((float) fontSize));
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                applyFontSize(child, fontSize);
            }
        }
    }
}

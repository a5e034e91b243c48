/*
 * Opens a modal OK/Cancel dialog in which the user edits a setup's checklist items on a private
 * copy of the item list. A string list model mirrors that copy index for index. Every handler
 * changes both in the same order, so row i on screen is always item i. Validation and key
 * generation are static helpers the handlers call before writing. On OK the edited copy is
 * returned, otherwise null, and the setup passed in is only read.
 */
package com.calnera.bookmap.pipper.playbook;

import com.calnera.bookmap.pipper.ui.FontSafe;
import com.calnera.bookmap.pipper.ui.WrapLayout;
import com.calnera.bookmap.pipper.ui.HoverTips.HoverList;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

/**
 * Dialog editing the checklist of one setup: add, change, remove and
 * reorder up to twelve items. It works on a copy and returns it, or null
 * on cancel.
 */
public final class ChecklistEditor {

    /**
     * The 12 here is only text; the add handler enforces the cap with its own literal.
     */
    public static final String HINT =
            "Things to tick on each trade with this setup. Up to 12. A trade keeps"
                    + " the checklist as it was when you ticked it.";

    private ChecklistEditor() { }

    public static List<Checklists.ChecklistItem> edit(Component parent, Checklists.Checklist setup) {
        // Shallow copy, so adds, removals and reorders stay local until the caller takes the
        // returned list.
        List<Checklists.ChecklistItem> items =
                new ArrayList<Checklists.ChecklistItem>(setup.items);
        DefaultListModel<String> model = new DefaultListModel<String>();
        for (Checklists.ChecklistItem it : items) {
            model.addElement(it.text);
        }
        JList<String> list = new HoverList<String>(model);
        list.setName("pipper.checklist.editor.list");
        list.getAccessibleContext().setAccessibleName("Checklist items");
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setVisibleRowCount(8);
        JTextField edit = new JTextField(28);
        edit.setName("pipper.checklist.editor.item");
        edit.getAccessibleContext().setAccessibleName("Item");
        final JLabel status = new JLabel(" ");
        // Selecting a row loads its text into the field, so Change edits what is shown; a cleared
        // selection (index -1) leaves the field as it is.
        list.addListSelectionListener(e -> {
            int i = list.getSelectedIndex();
            if (i >= 0) {
                edit.setText(model.get(i));
            }
        });

        final JButton add = new JButton("Add");
        final JButton change = new JButton("Change");
        final JButton remove = new JButton("Remove");
        final JButton up = new JButton("Move up");
        final JButton down = new JButton("Move down");
        add.addActionListener(e -> {
            // Validation runs before the size cap, so with 12 items a blank entry still reports
            // "Type an item." rather than the limit.
            String f = validate(edit.getText(), items, -1);
            if (f == null && items.size() >= 12) {
                f = "Up to 12 items.";
            }
            status.setText(f == null ? " " : f);
            if (f != null) {
                return;
            }
            // The cleaned text, not the raw typing, goes into both the item and the model, so the
            // list shows exactly what is stored.
            items.add(new Checklists.ChecklistItem(newItemId(items), Checklists.cleanText(edit.getText())));
            model.addElement(Checklists.cleanText(edit.getText()));
            // Selecting the new row also fires the selection listener, which copies the cleaned
            // text back into the field.
            list.setSelectedIndex(model.size() - 1);
        });
        change.addActionListener(e -> {
            int i = list.getSelectedIndex();
            // Passing i as the index to skip lets an item be saved with its own text, or a case
            // change of it, without failing the duplicate check.
            String f = i < 0 ? "Pick an item first." : validate(edit.getText(), items, i);
            status.setText(f == null ? " " : f);
            if (f != null) {
                return;
            }
            // The existing key is kept, so only the wording of that item changes.
            items.set(i, new Checklists.ChecklistItem(items.get(i).key, Checklists.cleanText(edit.getText())));
            model.set(i, Checklists.cleanText(edit.getText()));
        });
        remove.addActionListener(e -> {
            int i = list.getSelectedIndex();
            if (i < 0) {
                status.setText("Pick an item first.");
                return;
            }
            items.remove(i);
            model.remove(i);
            status.setText(" ");
            if (model.size() > 0) {
                // Keeps a selection after removal: removing index 2 of three rows leaves two, so
                // min(2, 1) = 1, the new last row, is selected.
                list.setSelectedIndex(Math.min(i, model.size() - 1));
            }
        });
        up.addActionListener(e -> move(list, model, items, -1));
        down.addActionListener(e -> move(list, model, items, 1));

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        JLabel hint = new JLabel("<html>" + HINT + "</html>");
        // A fixed 420 width and double the single-line height leave room for the HTML hint to wrap
        // onto two lines.
        hint.setPreferredSize(new java.awt.Dimension(420, hint.getPreferredSize().height * 2));
        JScrollPane scroll = new JScrollPane(list);
        scroll.setPreferredSize(new java.awt.Dimension(420, 170));
        JPanel itemRow = new JPanel(new BorderLayout(6, 0));
        JLabel itemLabel = new JLabel("Item");
        itemLabel.setLabelFor(edit);
        itemRow.add(itemLabel, BorderLayout.WEST);
        itemRow.add(edit, BorderLayout.CENTER);
        JPanel actions = new JPanel(new WrapLayout(6, 2));
        for (JButton b : new JButton[] {add, change, remove, up, down}) {
            b.setFocusable(true);
            actions.add(b);
        }
        for (JComponent c : new JComponent[] {hint, scroll, itemRow, actions, status}) {
            c.setAlignmentX(Component.LEFT_ALIGNMENT);
            panel.add(c);
        }
        panel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        int option = FontSafe.showOption(parent, panel,
                "Pipper \u2014 Checklist for \u201c" + setup.setup + "\u201d",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        // Any result other than OK yields null.
        return option == JOptionPane.OK_OPTION ? items : null;
    }

    /**
     * Returns an error message for the status label, or null when the text is acceptable; except
     * is an index to skip, or -1 to check against every item.
     */
    static String validate(String typed, List<Checklists.ChecklistItem> items, int except) {
        String text = Checklists.cleanText(typed);
        if (text.isEmpty()) {
            return "Type an item.";
        }
        for (int i = 0; i < items.size(); i++) {
            // Duplicates are matched ignoring case, so "Stop set" and "stop SET" count as the same
            // item.
            if (i != except && items.get(i).text.equalsIgnoreCase(text)) {
                return "That item is already in the list.";
            }
        }
        return null;
    }

    /**
     * Builds "i" plus the current time in milliseconds in base 36 plus a salt that starts at
     * size+1, raising the salt until no existing key matches; with three items the first try ends
     * in 4, then 5 and so on.
     */
    static String newItemId(List<Checklists.ChecklistItem> items) {
        int salt = items.size() + 1;
        while (true) {
            String key = "i" + Long.toString(System.currentTimeMillis(), 36) + salt;
            boolean collides = false;
            for (Checklists.ChecklistItem it : items) {
                // Scans all items without stopping early; any equal key marks a collision.
                collides |= it.key.equals(key);
            }
            if (!collides) {
                return key;
            }
            salt++;
        }
    }

    /**
     * Moves the selected row to the position delta away in both items and model; with no selection
     * or a target outside 0..size-1 nothing changes, e.g. Move down on the last of three rows
     * gives j = 3 and returns.
     */
    private static void move(JList<String> list, DefaultListModel<String> model,
                             List<Checklists.ChecklistItem> items, int delta) {
        int i = list.getSelectedIndex();
        int j = i + delta;
        if (i < 0 || j < 0 || j >= model.size()) {
            return;
        }
        items.add(j, items.remove(i));
        model.add(j, model.remove(i));
        list.setSelectedIndex(j);
    }
}

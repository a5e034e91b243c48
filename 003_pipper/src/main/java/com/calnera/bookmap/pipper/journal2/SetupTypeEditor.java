package com.calnera.bookmap.pipper.journal2;

import java.awt.Component;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import com.calnera.bookmap.pipper.names.Names;
import com.calnera.bookmap.pipper.ui.FontSafe;
import com.calnera.bookmap.pipper.ui.HoverTips;
import com.calnera.bookmap.pipper.ui.SettingsPanel;

/**
 * Editor for the user's list of setup types: add, rename, remove, reorder, and edit each setup's
 * definition and checklist.
 */
public final class SetupTypeEditor {
    public static final int MAX_VISIBLE_ROWS = 10;

    private SetupTypeEditor() {}

    /**
     * Builds the editor block. {@code onListChanged} fires whenever the in-memory list changes so
     * the caller can mark itself dirty.
     */
    public static JComponent createEditor(SetupHost host, Runnable onListChanged) {
        final SettingsPanel section = new SettingsPanel();
        section.addLabel("Setup types");
        section.addMutedText("Your own list of setups to tag each trade with (shown in the HUD \u201cSetup:\u201d dropdown "
                + "and saved with the trade). Add, rename, remove or reorder them.");

        final DefaultListModel<String> model = new DefaultListModel<String>();
        for (String name : host.getSetups()) {
            model.addElement(name);
        }
        final JList<String> list = new HoverTips.HoverList<String>(model);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Shows between 5 and 10 rows, e.g. 2 setups still get 5 rows and 25 setups get 10 with a
        // scroll bar.
        list.setVisibleRowCount(Math.max(5, Math.min(MAX_VISIBLE_ROWS, model.size())));
        list.setToolTipText(host.translate("Your setup types. Select one to rename, remove, or move it up/down. The order here is the order the HUD Setup dropdown shows."));
        section.add(new JScrollPane(list));

        // Writes the list's order back to the host, keeping only names the host knows and
        // appending any known name the list is missing.
        final Runnable syncList = () -> {
            // Taken before the model is rebuilt, so the same name can be selected again
            // afterwards.
            String previous = list.getSelectedValue();
            // Copied before setSetups replaces the host's list, so it stays a fixed reference
            // while the new order is built.
            java.util.List<String> committed = new java.util.ArrayList<String>(host.getSetups());
            java.util.List<String> rebuilt = new java.util.ArrayList<String>();
            for (int i = 0; i < model.size(); i++) {
                String name = host.normalizeName(model.get(i));
                // Skips names that are empty after normalizing, names the host does not know and
                // repeats, so a stale or edited row cannot add a setup.
                if (!name.isEmpty() && committed.contains(name) && !rebuilt.contains(name)) {
                    rebuilt.add(name);
                }
            }
            // Known names missing from the model go to the end, so a sync only reorders and never
            // drops a setup.
            for (String name : committed) {
                if (!rebuilt.contains(name)) {
                    rebuilt.add(name);
                }
            }
            host.setSetups(rebuilt);
            reloadList(host, model, list, previous);
            if (onListChanged != null) {
                onListChanged.run();
            }
        };

        final JButton add = new JButton("Add\u2026");
        final JButton rename = new JButton("Rename\u2026");
        final JButton delete = new JButton("Remove");
        final JButton up = new JButton("Move up");
        final JButton down = new JButton("Move down");

        // A resizable copy, because Define and Checklist are added later; every control in it is
        // disabled while a change is pending.
        java.util.List<JComponent> controls = new java.util.ArrayList<JComponent>(
                java.util.Arrays.asList(list, add, rename, delete, up, down));
        // Set while a rename or removal is being saved, so a second one cannot start meanwhile.
        final boolean[] busy = { false };
        add.setToolTipText(host.translate("Add a new setup type to your list."));
        rename.setToolTipText(host.translate("Rename the selected setup type."));
        delete.setToolTipText(host.translate("Remove the selected setup type from your list (trades already tagged with it keep their saved tag)."));
        up.setToolTipText(host.translate("Move the selected setup type up (reorders the dropdown)."));
        down.setToolTipText(host.translate("Move the selected setup type down (reorders the dropdown)."));

        // Adding goes straight to the host's list without the busy guard or setup actions;
        // promptName has already rejected duplicates.
        add.addActionListener(e -> addSetup(host, section, name -> {
            reloadList(host, model, list, name);
            if (onListChanged != null) {
                onListChanged.run();
            }
        }));
        rename.addActionListener(e -> {
            if (busy[0]) {
                return;
            }
            int index = list.getSelectedIndex();
            if (index < 0) {
                return;
            }
            Component parent = host.getDialogOwner(section);
            String oldName = model.get(index);
            SetupEdit edit = editSetup(host, parent, oldName);
            if (edit == null) {
                return;
            }
            // The host's list and this list change only when the save reports back, not here.
            applyChange(host, section, model, list, controls, busy, oldName, edit.newName, edit.displayName, onListChanged);
        });
        delete.addActionListener(e -> {
            if (busy[0]) {
                return;
            }
            int index = list.getSelectedIndex();
            if (index < 0) {
                return;
            }
            String oldName = model.get(index);
            // Without setup actions a removal needs no confirmation.
            if (host.getSetupActions() != null
                    && !host.getSetupActions().confirmDelete(oldName, host.getDialogOwner(section))) {
                return;
            }
            applyChange(host, section, model, list, controls, busy, oldName, null, null, onListChanged);
        });
        final JButton define = new JButton("Define\u2026");
        controls.add(define);
        define.setToolTipText(host.translate("Write the DEFINITION of the selected setup \u2014 what qualifies it and its "
                + "entry/exit/context mechanics. This travels with every trade you tag with this setup, into the Trade "
                + "Log and the review export."));
        define.addActionListener(e -> {
            int index = list.getSelectedIndex();
            if (index < 0) {
                return;
            }
            // Only a confirmed dialog syncs, which also fires onListChanged so the caller marks
            // the definition change dirty.
            if (defineSetup(host, host.getDialogOwner(section), model.get(index))) {
                syncList.run();
            }
        });
        final JButton checklist = new JButton("Checklist\u2026");
        controls.add(checklist);
        checklist.setToolTipText(host.translate("Things to tick on each trade with the selected setup, in Review and on the HUD card."));
        checklist.addActionListener(e -> {
            int index = list.getSelectedIndex();
            if (index < 0 || host.getSetupActions() == null) {
                return;
            }
            host.getSetupActions().openChecklist(model.get(index), host.getDialogOwner(section));
        });
        up.addActionListener(e -> {
            int index = list.getSelectedIndex();
            if (index <= 0) {
                return;
            }
            // The model is reordered first and syncList then writes that order to the host. The
            // first row cannot move up.
            model.add(index - 1, model.remove(index));
            list.setSelectedIndex(index - 1);
            syncList.run();
        });
        down.addActionListener(e -> {
            int index = list.getSelectedIndex();
            // The last row cannot move down, and nothing happens without a selection.
            if (index < 0 || index >= model.size() - 1) {
                return;
            }
            model.add(index + 1, model.remove(index));
            list.setSelectedIndex(index + 1);
            syncList.run();
        });

        // The checklist button only shows when the host provides setup actions.
        if (host.getSetupActions() != null) {
            section.addGroup(add, rename, delete, define, checklist, up, down);
        } else {
            section.addGroup(add, rename, delete, define, up, down);
        }

        return section;
    }

    /**
     * Prompts for a new setup-type name, adds it to the host's list and returns it, or returns
     * {@code null} if nothing was added.
     */
    public static String addSetup(SetupHost host, Component parent) {
        // The cast picks the private overload; without a callback only the host's list changes.
        return addSetup(host, parent, (Consumer<String>) null);
    }

    private static String addSetup(SetupHost host, Component parent, Consumer<String> afterApply) {
        SetupEdit edit = editSetup(host, host.getDialogOwner(parent), null);
        if (edit == null) {
            return null;
        }
        String name = edit.newName;
        java.util.List<String> updated = new java.util.ArrayList<String>(host.getSetups());
        updated.add(name);
        host.setSetups(updated);
        if (afterApply != null) {
            afterApply.accept(name);
        }
        return name;
    }

    /** Prompts for a new name ({@code oldName == null}) or a rename, starting from the old name. */
    private static SetupEdit editSetup(SetupHost host, Component parent, String oldName) {
        // A new name starts from an empty field, a rename from the old name.
        return promptName(host, parent, oldName, oldName == null ? "" : oldName);
    }

    /**
     * initial is the text prefilled in the field; on a retry it is the raw text typed last time,
     * not the normalized name.
     */
    private static SetupEdit promptName(SetupHost host, Component parent, String oldName, Object initial) {
        Object choice = FontSafe.showInput(parent,
                oldName == null ? "New setup type name:" : "Rename setup type:",
                oldName == null ? "Pipper \u2014 Add Setup Type" : "Pipper \u2014 Rename Setup Type",
                JOptionPane.PLAIN_MESSAGE, null, null, initial);
        // Cancel or close returns null and changes nothing.
        if (choice == null) {
            return null;
        }
        String entered = choice.toString();
        String name = host.normalizeName(entered);
        // A name that normalizes to empty or to the unchanged old name counts as no edit.
        if (name.isEmpty() || name.equals(oldName)) {
            return null;
        }
        String duplicate = Names.findSimilarName(host.getSetups(), name, oldName, host::normalizeName);
        SetupActions actions = host.getSetupActions();
        String pending = actions == null ? null : actions.getPendingSave();
        String blocked = duplicate == null ? null : Names.duplicateSetupMessage(duplicate);
        // While a setup change is still being saved, no rename may start, and no new name may
        // match the one being saved.
        if (blocked == null && pending != null && (oldName != null || host.normalizeName(pending).equalsIgnoreCase(name))) {
            blocked = "Pipper is still saving a setup name. Wait for that change to finish, then try again.";
        }
        if (blocked != null) {
            FontSafe.showMessage(parent, blocked, "Pipper \u2014 Setup name",
                    JOptionPane.WARNING_MESSAGE);
            // A blocked name reopens the prompt with the same text; this repeats until the user
            // enters an allowed name or cancels.
            return promptName(host, parent, oldName, entered);
        }
        // The raw entry is kept so a failed save can offer the same text again.
        return new SetupEdit(name, entered);
    }

    /** Replaces the model's contents with the host's current list and selects {@code toSelect}. */
    private static void reloadList(SetupHost host, DefaultListModel<String> model, JList<String> list, String toSelect) {
        model.clear();
        for (String name : host.getSetups()) {
            model.addElement(name);
        }
        // The model was just cleared, so if toSelect is null or no longer listed, nothing ends up
        // selected.
        list.setSelectedValue(toSelect, true);
    }

    /**
     * Applies a rename, or with {@code newName == null} a removal, through the host's setup
     * actions, and updates the host's list and this editor only once the change reports success.
     * On an error the message is shown and, for a rename, the prompt opens again.
     */
    private static void applyChange(SetupHost host, JComponent section, DefaultListModel<String> model,
            JList<String> list, java.util.List<JComponent> controls, boolean[] busy,
            String oldName, String newName, String displayName, Runnable afterApply) {
        if (busy[0]) {
            return;
        }
        // The flag and the disabled controls are set before the request, so a reply that comes
        // back at once still finds them set and resets them.
        busy[0] = true;
        for (JComponent control : controls) {
            control.setEnabled(false);
        }
        // Only the first result counts.
        AtomicBoolean finished = new AtomicBoolean();
        Consumer<String> onComplete = error -> {
            // A second call of the callback is ignored, so busy and the lists are updated only
            // once.
            if (!finished.compareAndSet(false, true)) {
                return;
            }
            // Cleared even if the editor is closed, so the flag never stays set after a result.
            busy[0] = false;
            if (error == null) {
                // The host's list follows the saved change even when this editor is no longer shown.
                java.util.List<String> updated = new java.util.ArrayList<String>(host.getSetups());
                // If the old name is gone from the host's list, a success changes nothing.
                int index = updated.indexOf(oldName);
                if (index >= 0) {
                    // The definition moves to the new name; on removal it is dropped.
                    String definition = host.getDefinitions().remove(oldName);
                    if (newName == null) {
                        updated.remove(index);
                    } else {
                        updated.set(index, newName);
                        if (definition != null) {
                            host.getDefinitions().put(newName, definition);
                        }
                    }
                    // Removes a repeat if the new name was already listed, keeping its first
                    // place: [A, B, C] with C renamed to A becomes [A, B].
                    host.setSetups(new java.util.ArrayList<String>(new java.util.LinkedHashSet<String>(updated)));
                    // UI work happens only while the editor is still part of a window.
                    if (section.isDisplayable()) {
                        model.clear();
                        for (String name : host.getSetups()) {
                            model.addElement(name);
                        }
                        if (model.size() > 0) {
                            // The selection stays at the same position, limited to the last row.
                            // Removing C from [A, B, C] selects B.
                            list.setSelectedIndex(Math.min(index, model.size() - 1));
                        }
                        if (afterApply != null) {
                            afterApply.run();
                        }
                    }
                }
            }
            // Controls stay disabled only while a change is pending; a closed editor is left as
            // is.
            if (section.isDisplayable()) {
                for (JComponent control : controls) {
                    control.setEnabled(true);
                }
                if (error != null) {
                    FontSafe.showMessage(host.getDialogOwner(section), error,
                            "Pipper \u2014 Playbook", JOptionPane.ERROR_MESSAGE);
                    // Offer the failed rename again, starting from what the user typed.
                    if (newName != null) {
                        // Deferred so the new prompt opens after the error dialog closes and this
                        // callback has returned.
                        javax.swing.SwingUtilities.invokeLater(() -> {
                            // No retry once the editor is hidden or the old setup no longer
                            // exists.
                            if (!section.isShowing() || !host.getSetups().contains(oldName)) {
                                return;
                            }
                            SetupEdit edit = promptName(host, host.getDialogOwner(section), oldName, displayName);
                            if (edit != null) {
                                applyChange(host, section, model, list, controls, busy,
                                        oldName, edit.newName, edit.displayName, afterApply);
                            }
                        });
                    }
                }
            }
        };
        // Without setup actions the change counts as saved at once, in this call.
        if (host.getSetupActions() == null) {
            onComplete.accept(null);
        } else {
            host.getSetupActions().requestRename(oldName, newName, onComplete);
        }
    }

    /**
     * Lets the user write the definition of a setup in a wrapping text area. Returns {@code true}
     * when the dialog was confirmed; an empty text removes the definition.
     */
    public static boolean defineSetup(SetupHost host, Component parent, String setupName) {
        // A setup with no definition opens with an empty text area.
        String existing = host.getDefinitions().getOrDefault(setupName, "");
        javax.swing.JTextArea area = new javax.swing.JTextArea(existing, 10, 40);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        host.registerEditor(area);
        JScrollPane scroll = new JScrollPane(area);
        scroll.setPreferredSize(new java.awt.Dimension(460, 220));
        int picked = FontSafe.showOption(parent, scroll,
                "Pipper \u2014 Define \u201c" + setupName + "\u201d", javax.swing.JOptionPane.OK_CANCEL_OPTION,
                javax.swing.JOptionPane.PLAIN_MESSAGE);
        // Cancel or closing the dialog leaves the definitions unchanged.
        if (picked != javax.swing.JOptionPane.OK_OPTION) {
            return false;
        }
        String text = area.getText();
        // Whitespace-only text removes the entry; other text is stored trimmed.
        if (text == null || text.trim().isEmpty()) {
            host.getDefinitions().remove(setupName);
        } else {
            host.getDefinitions().put(setupName, text.trim());
        }
        return true;
    }

    /** Optional actions the host provides for setup changes. */
    public interface SetupActions {
        /** Applies a rename ({@code newName == null}: a removal) and reports back with
         * {@code null} on success or an error message. */
        void requestRename(String oldName, String newName, Consumer<String> afterPersist);

        /** The setup name whose change is still being saved, or {@code null}. */
        default String getPendingSave() { return null; }

        /** Asks the user to confirm removing a setup; {@code false} cancels. */
        boolean confirmDelete(String setupName, Component parent);

        void openChecklist(String setupName, Component parent);
    }

    /** What this editor needs from its host. */
    public interface SetupHost {
        /** The current setup list, in display order. */
        java.util.List<String> getSetups();

        /** The setup definitions, by setup name. */
        Map<String, String> getDefinitions();

        /** Normalizes a typed setup name. */
        String normalizeName(String raw);

        /** Replaces the whole list. */
        void setSetups(java.util.List<String> names);

        /** Resolves a dialog owner from any component. */
        Component getDialogOwner(Component anchor);

        /** Translates a UI string. */
        String translate(String text);

        /** Hands the host a text editor before it is shown. */
        void registerEditor(javax.swing.text.JTextComponent editor);

        /**
         * Without actions the Checklist button is hidden, removals need no confirmation and
         * renames apply at once.
         */
        default SetupActions getSetupActions() { return null; }
    }

    private static final class SetupEdit {
        final String newName;
        final String displayName;

        SetupEdit(String newName, String displayName) {
            this.newName = newName;
            this.displayName = displayName;
        }
    }
}

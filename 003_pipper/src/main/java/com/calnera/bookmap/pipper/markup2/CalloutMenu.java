/*
 * Builds the right-click menu for one callout, identified by its key, and routes every action back
 * through a CalloutHost. The menu starts with a disabled heading showing the callout's text,
 * followed by Edit, Show or Hide, and Delete entries. Each entry first runs closeParent and then
 * calls the host. The item and its hidden flag are read once, when the menu is built, so a menu
 * reflects the state at that moment and must be rebuilt to show later changes.
 */
package com.calnera.bookmap.pipper.markup2;

import java.awt.Component;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

import com.calnera.bookmap.pipper.popup.Popups;
import com.calnera.bookmap.pipper.ui.FontSafe;

/** Popup menu for editing, hiding and deleting a callout; deletion asks for confirmation. */
public final class CalloutMenu {
    public static final String EDIT_TEXT_LABEL = "Edit text…", DELETE_LABEL = "Delete callout…";
    public static final String EMPTY_TEXT_MESSAGE = "Type the callout's text, or use Delete callout.";
    private CalloutMenu() { }
    public interface CalloutHost { CustomMarkups.MarkupItem findItem(String key); boolean isHidden(String key); void setHidden(String key, boolean hidden); void updateItem(CustomMarkups.MarkupItem item); void removeItem(String key); void showError(String message); Component owner(); }
    public static String deleteMessage(String text) { return "Delete the callout \"" + text + "\"? This cannot be undone."; }
    public static boolean confirmDelete(Component owner, String text) {
        Object[] options = { "Delete", "Cancel" };
        // The deletion is confirmed only when the dialog call returns 0, the index of "Delete" in
        // options.
        return FontSafe.showSelectOption(owner, deleteMessage(text), "Delete callout", 2, options, options[1], null) == 0;
    }

    public static JPopupMenu buildMenu(final String key, final CalloutHost host, final Runnable closeParent) {
        // A key with no item yields a null menu instead of an empty one, so callers must check for
        // null.
        final CustomMarkups.MarkupItem item = host.findItem(key); if (item == null) return null;
        JPopupMenu menu = Popups.createPopupMenu();
        // The heading is disabled and not focusable, so it shows the text but cannot be triggered.
        JMenuItem heading = new JMenuItem(item.text); heading.setEnabled(false); heading.setFocusable(false); menu.add(heading); menu.addSeparator();
        menu.add(menuItem(EDIT_TEXT_LABEL, new Runnable() { public void run() {
            closeParent.run();
            JTextField f = new JTextField(item.text, 26);
            // Any result other than 0 abandons the edit without changes.
            if (FontSafe.showOption(host.owner(), f, "Edit callout", 2, -1) != 0) return;
            String text = f.getText() == null ? "" : f.getText().trim();
            // Blank input is refused with a message rather than treated as a delete. Unchanged
            // text skips the update. withText normalises the text again through trimText.
            if (text.isEmpty()) host.showError(EMPTY_TEXT_MESSAGE); else if (!text.equals(item.text)) host.updateItem(item.withText(text));
        }}));
        // The label and the direction of the toggle are fixed here, so clicking "Hide" always
        // calls setHidden(key, true) even if the state changed after the menu was built.
        final boolean hidden = host.isHidden(key);
        menu.add(menuItem(hidden ? "Show" : "Hide", new Runnable() { public void run() { closeParent.run(); host.setHidden(key, !hidden); }}));
        menu.add(menuItem(DELETE_LABEL, new Runnable() { public void run() {
            closeParent.run(); if (confirmDelete(host.owner(), item.text)) host.removeItem(key);
        }}));
        return menu;
    }
    private static JMenuItem menuItem(String text, final Runnable action) {
        // The entries neither take nor request focus, so clicking one leaves focus where it was.
        JMenuItem item = new JMenuItem(text); item.setFocusable(false); item.setRequestFocusEnabled(false);
        item.addActionListener(new java.awt.event.ActionListener() { public void actionPerformed(java.awt.event.ActionEvent e) { action.run(); }});
        return item;
    }
}

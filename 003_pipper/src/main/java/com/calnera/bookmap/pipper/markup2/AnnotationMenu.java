/*
 * Builds and shows Swing popup menus for one chart annotation, for the trade-wide note, or for a
 * callout group, and keeps track of the popup now open. Each show method first dismisses any open
 * popup, then builds a fresh JPopupMenu, stores it in menu and shows it at the given point. Menu
 * actions do not change state themselves. Each one derives a new immutable AnnotationStore from
 * the store captured when the menu was built, passes it to AnnotationCallbacks.saveStore, and then
 * dismisses the popup. Text entry goes through the callbacks, where a null answer means cancel.
 */
package com.calnera.bookmap.pipper.markup2;

import com.calnera.bookmap.pipper.popup.Popups;
import java.awt.Component;
import java.time.Instant;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public final class AnnotationMenu {

    /**
     * Hooks the menu calls back into. The menu keeps no store of its own, so changes are kept only
     * through saveStore.
     */
    public interface AnnotationCallbacks {

        /**
         * Receives the replacement store after an action. It is called at most once per menu
         * action, and not at all when a prompt is cancelled.
         */
        void saveStore(AssumptionCatalog.AnnotationStore store);

        /**
         * Asks for an event note, given the current one. Returning null cancels the action, so
         * nothing is saved.
         */
        String promptText(String eventKey, String currentNote);

        /**
         * Prompts for the trade-wide note. Returns the replacement note, or null
         * to leave the note unchanged.
         */
        default String promptNote(final String currentNote) {
            // With this default, the add and edit trade note item only closes the menu.
            return null;
        }
    }

    /**
     * The popup on screen, or null. It is set after building and cleared by dismiss, so this
     * instance tracks at most one menu at a time.
     */
    private JPopupMenu menu;

    public void showEventMenu(final Component invoker,
                              final int x,
                              final int y,
                              final MarkupAnnotation item,
                              final AssumptionCatalog.AnnotationStore rawStore,
                              final AnnotationCallbacks callbacks) {
        // Dismissing comes before the null checks, so an earlier popup closes even when no new
        // menu is built.
        dismiss();
        if (item == null || callbacks == null) {
            return;
        }
        // groupId serves as the event key. When it fails isEventKey, every per-event edit item
        // below is built disabled, while the trade note items stay enabled.
        final String eventKey = item.groupId;
        // A null store is treated as empty, so every event reads as the automatic default.
        final AssumptionCatalog.AnnotationStore store = rawStore == null
                ? AssumptionCatalog.AnnotationStore.empty()
                : rawStore;
        final boolean validEvent = AssumptionCatalog.isEventKey(eventKey);
        // get never returns null: an event with no stored entry yields a default annotation, so
        // the labels below can always be read.
        final AssumptionCatalog.Annotation annotation = store.get(eventKey);

        final JPopupMenu popup = Popups.createPopupMenu();
        popup.add(createInfoItem(eventKey + " · "
                + textOrUnknown(Formats.describeSize(item.text))));
        popup.add(createInfoItem("Auto facts: " + textOrUnknown(item.detail)));
        popup.add(createInfoItem("Review: "
                + annotation.management.label
                + " · " + annotation.reason.label));
        popup.add(createInfoItem("Display: " + displayLabel(annotation.display)));
        popup.add(createInfoItem(annotation.note.isEmpty()
                ? "Note: —"
                : "Note: " + annotation.note));
        // The review time prints in Instant's ISO-8601 UTC form. Automatic annotations show no
        // time.
        popup.add(createInfoItem(annotation.isManual()
                ? "Source: manual · reviewed "
                + Instant.ofEpochMilli(annotation.reviewedAtMs)
                : "Source: automatic"));
        if (!validEvent) {
            popup.add(createInfoItem("Notes not available for this older trade"));
        }

        popup.addSeparator();
        final JMenu managementMenu = createMenu("Management");
        for (final AssumptionCatalog.ManagementCategory category
                : AssumptionCatalog.ManagementCategory.values()) {
            managementMenu.add(createItem(category.label, validEvent, () -> {
                // Only management changes here. Reason, note and display carry over from the store
                // the menu was built with.
                AssumptionCatalog.Annotation current = store.get(eventKey);
                AssumptionCatalog.AnnotationStore next = store.withAnnotation(
                        eventKey, category, current.reason, current.note, current.display,
                        System.currentTimeMillis());
                // Choosing Other when there is no note forces a prompt. Cancelling saves nothing,
                // and an entered note is written into a second derived store. An existing note is
                // kept, and no prompt appears.
                if (category == AssumptionCatalog.ManagementCategory.OTHER && current.note.isEmpty()) {
                    final String note = callbacks.promptText(eventKey, current.note);
                    if (note == null) {
                        dismiss();
                        return;
                    }
                    next = next.withAnnotation(
                            eventKey, category, current.reason, note, current.display,
                            System.currentTimeMillis());
                }
                callbacks.saveStore(next);
                dismiss();
            }));
        }
        popup.add(managementMenu);

        final JMenu reasonMenu = createMenu("Reason");
        for (final AssumptionCatalog.ReasonCategory category
                : AssumptionCatalog.ReasonCategory.values()) {
            reasonMenu.add(createItem(category.label, validEvent, () -> {
                AssumptionCatalog.Annotation current = store.get(eventKey);
                AssumptionCatalog.AnnotationStore next = store.withAnnotation(
                        eventKey, current.management, category, current.note, current.display,
                        System.currentTimeMillis());
                // Same rule as for management: Other with an empty note needs a note, and a null
                // prompt result abandons the change.
                if (category == AssumptionCatalog.ReasonCategory.OTHER && current.note.isEmpty()) {
                    final String note = callbacks.promptText(eventKey, current.note);
                    if (note == null) {
                        dismiss();
                        return;
                    }
                    next = next.withAnnotation(
                            eventKey, current.management, category, note, current.display,
                            System.currentTimeMillis());
                }
                callbacks.saveStore(next);
                dismiss();
            }));
        }
        popup.add(reasonMenu);

        // The label switches between add and edit based on the note as it stood when the menu
        // opened.
        popup.add(createItem(annotation.note.isEmpty() ? "Add note…" : "Edit note…",
                validEvent,
                () -> {
                    // A null result leaves the store alone. An entered note is clipped by the
                    // store to 160 characters, with line breaks turned into spaces.
                    final String note = callbacks.promptText(eventKey, annotation.note);
                    if (note != null) {
                        callbacks.saveStore(store.withAnnotation(eventKey,
                                annotation.management,
                                annotation.reason,
                                note,
                                annotation.display,
                                System.currentTimeMillis()));
                    }
                    dismiss();
                }));

        popup.addSeparator();
        // Both display items go through applyDisplay, which keeps category and note and replaces
        // only the display mode.
        popup.add(createItem("Hide annotation", validEvent,
                () -> applyDisplay(callbacks, store, eventKey, AssumptionCatalog.DisplayMode.HIDDEN)));
        popup.add(createItem("Dot only", validEvent,
                () -> applyDisplay(callbacks, store, eventKey, AssumptionCatalog.DisplayMode.DOT_ONLY)));
        popup.addSeparator();
        popup.add(createItem("Undo last manual edit",
                validEvent && store.hasPrevious(eventKey), () -> {
                    callbacks.saveStore(store.undo(eventKey));
                    dismiss();
                }));
        // Enabled only when the annotation differs from the automatic default. Reset drops the
        // entry but keeps it as the undo value.
        popup.add(createItem("Reset to Automatic", validEvent && annotation.isManual(), () -> {
            callbacks.saveStore(store.reset(eventKey));
            dismiss();
        }));

        popup.addSeparator();
        addTradeNoteItems(popup, store, callbacks);

        // Stored before showing, so a later dismiss or show call can close this popup.
        menu = popup;
        Popups.showPopupMenu(popup, invoker, x, y);
    }

    /**
     * Shows a menu holding only the trade-wide note actions.
     */
    public void showTradeNoteMenu(final Component invoker,
                                  final int x,
                                  final int y,
                                  final AssumptionCatalog.AnnotationStore rawStore,
                                  final AnnotationCallbacks callbacks) {
        dismiss();
        if (callbacks == null) {
            return;
        }
        // A null store becomes an empty one, so the menu offers Add with no existing note.
        final AssumptionCatalog.AnnotationStore store = rawStore == null
                ? AssumptionCatalog.AnnotationStore.empty()
                : rawStore;
        final JPopupMenu popup = Popups.createPopupMenu();
        popup.add(createInfoItem("Trade note"));
        popup.addSeparator();
        addTradeNoteItems(popup, store, callbacks);
        menu = popup;
        Popups.showPopupMenu(popup, invoker, x, y);
    }

    /**
     * Construction is delegated to CalloutMenu, with dismiss handed over as the close hook. A null
     * host or a null result shows nothing, though any earlier popup is already closed.
     */
    public void showGroupMenu(final Component invoker,
                              final int x,
                              final int y,
                              final String groupKey,
                              final CalloutMenu.CalloutHost host) {
        dismiss();
        final JPopupMenu popup = host == null
                ? null
                : CalloutMenu.buildMenu(groupKey, host, this::dismiss);
        if (popup == null) {
            return;
        }
        menu = popup;
        Popups.showPopupMenu(popup, invoker, x, y);
    }

    private void addTradeNoteItems(final JPopupMenu popup,
                                   final AssumptionCatalog.AnnotationStore store,
                                   final AnnotationCallbacks callbacks) {
        // The note is read once, when the menu is built. Both the label and the edit prompt use
        // that snapshot.
        final String current = store.getTradeNote();
        popup.add(createItem(current.isEmpty() ? "Add trade note…" : "Edit trade note…",
                true, () -> {
                    final String edited = callbacks.promptNote(current);
                    if (edited != null) {
                        callbacks.saveStore(store.withTradeNote(edited));
                    }
                    dismiss();
                }));
        // Remove is offered only when a note exists. Saving "" clears it, because withTradeNote
        // stores trimmed text.
        if (!current.isEmpty()) {
            popup.add(createItem("Remove trade note", true, () -> {
                callbacks.saveStore(store.withTradeNote(""));
                dismiss();
            }));
        }
    }

    public JPopupMenu getMenu() {
        return menu;
    }

    /**
     * Hides the tracked popup, empties its items and clears its invoker. Each step is guarded
     * separately, so a failure in one does not stop the next. With nothing open it returns at
     * once.
     */
    public void dismiss() {
        final JPopupMenu current = menu;
        // The field is cleared before the Swing calls, so a call re-entered from setVisible finds
        // no menu and returns.
        menu = null;
        if (current == null) {
            return;
        }
        try {
            current.setVisible(false);
        } catch (final Throwable ignored) {
        }
        try {
            current.removeAll();
        } catch (final Throwable ignored) {
        }
        try {
            current.setInvoker(null);
        } catch (final Throwable ignored) {
        }
    }

    /**
     * Replaces only the display mode of the event's current annotation. If the event already has
     * that mode, withAnnotation returns the same store, and that store is still passed to
     * saveStore.
     */
    private void applyDisplay(final AnnotationCallbacks callbacks,
                              final AssumptionCatalog.AnnotationStore store,
                              final String eventKey,
                              final AssumptionCatalog.DisplayMode display) {
        final AssumptionCatalog.Annotation current = store.get(eventKey);
        callbacks.saveStore(store.withAnnotation(eventKey,
                current.management,
                current.reason,
                current.note,
                display,
                System.currentTimeMillis()));
        dismiss();
    }

    private static JMenu createMenu(final String title) {
        final JMenu menu = new JMenu(title);
        // The submenu header never takes keyboard focus.
        menu.setFocusable(false);
        menu.setRequestFocusEnabled(false);
        return menu;
    }

    /**
     * A disabled, unfocusable item that serves as a read-only line of text.
     */
    private static JMenuItem createInfoItem(final String text) {
        final JMenuItem item = new JMenuItem(text);
        item.setEnabled(false);
        item.setFocusable(false);
        item.setRequestFocusEnabled(false);
        return item;
    }

    private static JMenuItem createItem(final String text,
                                        final boolean enabled,
                                        final Runnable action) {
        final JMenuItem item = new JMenuItem(text);
        item.setEnabled(enabled);
        item.setFocusable(false);
        item.setRequestFocusEnabled(false);
        // Swing fires the action only while the item is enabled, so disabled edit items do nothing
        // when clicked.
        item.addActionListener(event -> action.run());
        return item;
    }

    /**
     * Any value other than HIDDEN or DOT_ONLY, including null, reads as Automatic.
     */
    private static String displayLabel(final AssumptionCatalog.DisplayMode display) {
        if (display == AssumptionCatalog.DisplayMode.HIDDEN) {
            return "Hidden";
        }
        return display == AssumptionCatalog.DisplayMode.DOT_ONLY
                ? "Dot only"
                : "Automatic";
    }

    /**
     * Null or blank text, such as "  ", shows as Unknown.
     */
    private static String textOrUnknown(final String value) {
        return value == null || value.trim().isEmpty() ? "Unknown" : value;
    }
}

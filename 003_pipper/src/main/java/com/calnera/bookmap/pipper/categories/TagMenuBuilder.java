package com.calnera.bookmap.pipper.categories;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * Builds the quick-tag popup menu items from a
 * {@link QuickTagsPanel.QuickTagsHost}. The builder never shows a popup; the
 * caller does.
 *
 * <p>Layout: "Emotional state" and "Execution errors" submenus
 * (JCheckBoxMenuItems, so a selected tag shows a checkmark), then a flat
 * "Add a note…" item. When a submenu's items do not fit the given height,
 * later items move into a nested "More" submenu.
 */
public final class TagMenuBuilder {

    /** Label of the note entry in the popup menu. */
    public static final String ADD_NOTE_LABEL = "Add a note\u2026";

    private TagMenuBuilder() {
    }

    /** Fewest items a submenu level holds before overflowing into "More". */
    static final int MIN_ITEMS_PER_MENU = 6;

    /**
     * Menu items for one trade. {@code onAddNote} runs when the note entry is
     * chosen.
     *
     * @param maxSubmenuHeight cap for each submenu level, in pixels; 0 or less
     *                         for no cap
     * @param onAddNote        note entry action
     */
    public static List<JComponent> buildItems(QuickTagsPanel.QuickTagsHost host,
                                              Runnable onAddNote,
                                              int maxSubmenuHeight) {
        List<JComponent> items = new ArrayList<>();
        // Must run before the items exist. Toggles are ignored until a key is bound, and become
        // no-ops once the trade changes.
        host.getTradeKey(); // binds the host to the current trade key
        items.add(buildTagMenu("Emotional state", host.getEmotions(),
                'E', host, maxSubmenuHeight));
        items.add(buildTagMenu("Execution errors", host.getExecutionErrors(),
                'X', host, maxSubmenuHeight));
        JMenuItem addNote = new JMenuItem(ADD_NOTE_LABEL);
        addNote.setName("pipper.launcher.tags.addNote");
        addNote.getAccessibleContext().setAccessibleName(ADD_NOTE_LABEL);
        addNote.addActionListener(e -> onAddNote.run());
        items.add(addNote);
        return items;
    }

    /**
     * A tag submenu whose overflow goes into nested "More" submenus.
     */
    static JMenu buildTagMenu(String title, List<String> tags, char flavor,
                              QuickTagsPanel.QuickTagsHost host, int maxHeight) {
        JMenu menu = new JMenu(title);
        menu.setName("pipper.launcher.tags."
                + (flavor == 'X' ? "errors" : "emotions"));
        menu.getAccessibleContext().setAccessibleName(title);
        // The submenu header's height stands in for each row; the minimum of 1 avoids division by
        // zero.
        int itemHeight = Math.max(1, menu.getPreferredSize().height);
        // Leave room for the "More" entry; without a height keep all items
        // on one level.
        int maxItems = Math.max(MIN_ITEMS_PER_MENU, maxHeight > 0
                ? maxHeight / itemHeight - 1 : Integer.MAX_VALUE);
        // E.g. a 400 px cap with 22 px rows allows 400/22 - 1 = 17 items per level. A 100 px cap
        // gives 3, raised to the minimum 6.
        JMenu current = menu;
        int inCurrent = 0;
        for (String tag : tags) {
            // Each level holds maxItems tags followed by its "More" entry; the rest go one level
            // deeper.
            if (inCurrent == maxItems) {
                JMenu more = new JMenu("More");
                // Every overflow level of a submenu shares the same name.
                more.setName(menu.getName() + ".more");
                current.add(more);
                current = more;
                inCurrent = 0;
            }
            JCheckBoxMenuItem item = new JCheckBoxMenuItem(tag,
                    host.isTagSelected(flavor, tag));
            item.setName("pipper.launcher.tags.item");
            // Keep the menu open so several tags can be toggled.
            item.putClientProperty("CheckBoxMenuItem.doNotCloseOnMouseClick",
                    Boolean.TRUE);
            item.getAccessibleContext().setAccessibleName(title + ": " + tag);
            item.addActionListener(e -> {
                // The host may ignore the toggle when the trade changed, so the checkmark is
                // re-read rather than flipped.
                host.toggleTag(flavor, tag);
                // Re-read the state from the host after toggling.
                item.setSelected(host.isTagSelected(flavor, tag));
            });
            current.add(item);
            inCurrent++;
        }
        return menu;
    }
}

package com.calnera.bookmap.pipper.plan;

import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.RootPaneContainer;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import com.calnera.bookmap.pipper.categories.QuickTagsPanel;
import com.calnera.bookmap.pipper.categories.TagMenuBuilder;
import com.calnera.bookmap.pipper.popup.Popups;
import com.calnera.bookmap.pipper.ui.HoverTips;

/**
 * Static menu-construction and action-dispatch helpers for {@link HudLauncher}. Keeps
 * the popup-menu assembly and the {@link MenuAction} switch in one place; tag items are
 * merged in each time the menu opens.
 */
public final class LauncherMenus {

    private LauncherMenus() { }

    /** Title of the tab selected by the launcher settings action. */
    public static final String HUD_TAB = "HUD";

    /**
     * Builds the trigger popup. Every {@link MenuAction} is a child item; tag items are
     * inserted after the lock item each time the menu opens, via a
     * {@link PopupMenuListener}.
     */
    public static JPopupMenu buildMenu(HudLauncher.LauncherHost owner, Runnable lockAction) {
        // The default action handed to the merged tag items is the host's close request.
        return buildMenu(owner, lockAction, owner::onCloseRequested);
    }

    /** Same as {@link #buildMenu(HudLauncher.LauncherHost, Runnable)} with a caller-supplied
     *  action handed to the merged tag items. */
    public static JPopupMenu buildMenu(HudLauncher.LauncherHost owner,
                                       Runnable lockAction, Runnable closeAction) {
        JPopupMenu menu = Popups.createPopupMenu();

        // Plan actions first; tag items are inserted after the lock item at menu-open time.
        JMenuItem lock = new JMenuItem("Lock plan");
        lock.addActionListener(e -> lockAction.run());
        menu.add(createMenuItem(owner, MenuAction.PLAN));
        menu.add(createMenuItem(owner, MenuAction.PLAYBOOK));
        menu.add(lock);
        menu.addSeparator();

        // Journal, review and settings destinations.
        MenuAction[] notebookRequests = {
                MenuAction.TRADE_JOURNAL, MenuAction.JOURNAL_TODAY,
                MenuAction.CALENDAR,      MenuAction.MISSED_TRADES,
                MenuAction.DAILY_PLAN,    MenuAction.TRADE_NOTES,
                MenuAction.SETTINGS
        };
        for (MenuAction action : notebookRequests) menu.add(createMenuItem(owner, action));
        menu.addSeparator();
        menu.add(createMenuItem(owner, MenuAction.LAUNCHER_SETTINGS));

        // Tag items, rebuilt at each open so they reflect the current contract.
        List<JComponent> tagItems = new ArrayList<>();
        menu.addPopupMenuListener(new PopupMenuListener() {
            @Override public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                // Tag items from the previous opening are removed first, so they never pile up.
                for (JComponent tagItem : tagItems) menu.remove(tagItem);
                tagItems.clear();
                QuickTagsPanel.QuickTagsHost contract = owner.getLastContract();
                // With no contract, or an unavailable one, the menu opens without tag items.
                if (contract != null && contract.isAvailable()) {
                    tagItems.addAll(TagMenuBuilder.buildItems(
                            contract, closeAction, 0));
                    // With the lock item at index 2, tag items go to indexes 3, 4 and so on,
                    // keeping their built order.
                    int insertAt = menu.getComponentIndex(lock) + 1;
                    for (JComponent item : tagItems) menu.insert(item, insertAt++);
                }
                Periods state = owner.getState();
                // The lock item is hidden while the plan is inactive and disabled while it is
                // invalid; an invalid plan shows its state message as the tooltip.
                lock.setVisible(state.active);
                lock.setEnabled(state.valid);
                lock.setToolTipText(state.valid
                        ? (state.locked
                            ? "Re-lock the plan to its current orders"
                            : "Lock the current stop and target plan")
                        : state.message);
            }
            // Tag items stay in the menu after it closes and are replaced at the next opening.
            @Override public void popupMenuWillBecomeInvisible(PopupMenuEvent e) { }
            @Override public void popupMenuCanceled(PopupMenuEvent e) { }
        });
        return menu;
    }

    /** Routes a menu action to the host's callbacks. */
    public static void runAction(HudLauncher.LauncherHost owner, MenuAction action) {
        // An action with no case here does nothing when chosen.
        switch (action) {
            case PLAN -> owner.openPlanSetup();
            case PLAYBOOK -> owner.onShown();
            case TRADE_JOURNAL -> owner.onDetail(null, null);
            case JOURNAL_TODAY -> owner.onDetail("Review", "Today");
            case CALENDAR -> owner.onDetail("Review", "Calendar");
            case MISSED_TRADES -> owner.onDetail("Missed", null);
            case DAILY_PLAN -> owner.onDetail("Journal", null);
            case TRADE_NOTES -> owner.onRefresh();
            case SETTINGS -> owner.openSettings();
            // Runs the same host call as SETTINGS, then brings the HUD tab forward.
            case LAUNCHER_SETTINGS -> { owner.openSettings(); selectTab(owner.getOwnerWindow(), HUD_TAB); }
        }
    }

    /** Selects the tab titled {@code tabTitle} when the window's content is a tabbed pane;
     *  otherwise, or when no tab matches, does nothing. */
    static void selectTab(Window window, String tabTitle) {
        // A null window, or one without a root pane, leaves the panel null and nothing is
        // selected.
        Container panel = window instanceof RootPaneContainer
                ? HoverTips.visibleContent((RootPaneContainer) window) : null;
        if (!(panel instanceof JTabbedPane)) return;
        int index = ((JTabbedPane) panel).indexOfTab(tabTitle);
        if (index >= 0) ((JTabbedPane) panel).setSelectedIndex(index);
    }

    private static JMenuItem createMenuItem(HudLauncher.LauncherHost owner, MenuAction action) {
        // The label serves as both the visible text and the accessible name.
        JMenuItem item = new JMenuItem(action.label);
        item.getAccessibleContext().setAccessibleName(action.label);
        item.addActionListener(e -> runAction(owner, action));
        return item;
    }

    public enum MenuAction {
        PLAN("Plan Setup…"),
        PLAYBOOK("Playbook"),
        TRADE_JOURNAL("Trade Log"),
        JOURNAL_TODAY("Today"),
        CALENDAR("Calendar"),
        MISSED_TRADES("Missed trades"),
        DAILY_PLAN("Daily Plan"),
        TRADE_NOTES("Trade Notes"),
        SETTINGS("Settings"),
        LAUNCHER_SETTINGS("Launcher settings");

        public final String label;

        MenuAction(String label) { this.label = label; }
    }
}

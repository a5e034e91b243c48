package com.calnera.bookmap.pipper.plan;

import java.awt.Component;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import com.calnera.bookmap.pipper.popup.Popups;

/**
 * The right-click "Follow RN again" menu: one item that runs the action
 * the caller passes in.
 */
public final class FollowRnMenu {

    /** The menu item's label; the tooltip says what it does. */
    public static final String FOLLOW_RN_LABEL = "Follow RN again";
    public static final String FOLLOW_RN_TIP =
            "Put this target back on the risk-neutral level; it follows your stop again.";

    private FollowRnMenu() {}

    /**
     * Build the menu; choosing its item runs {@code releaseAndFollowThrough}.
     */
    public static JPopupMenu createMenu(java.lang.Runnable releaseAndFollowThrough) {
        // A new menu is built for each show, so it always runs the action passed to that call.
        JPopupMenu menu = Popups.createPopupMenu();
        JMenuItem release = new JMenuItem(FOLLOW_RN_LABEL);
        release.setToolTipText(FOLLOW_RN_TIP);
        release.addActionListener(e -> releaseAndFollowThrough.run());
        menu.add(release);
        return menu;
    }

    /**
     * Show the menu at {@code (x, y)} on the invoker, but only if the
     * invoker is showing.
     */
    public static boolean showMenu(Component invoker, int x, int y,
                                   java.lang.Runnable releaseAndFollowThrough) {
        // Returns false without building a menu; otherwise the result is whatever
        // Popups.showPopupMenu reports.
        if (invoker == null || !invoker.isShowing()) return false;
        return Popups.showPopupMenu(createMenu(releaseAndFollowThrough), invoker, x, y);
    }
}

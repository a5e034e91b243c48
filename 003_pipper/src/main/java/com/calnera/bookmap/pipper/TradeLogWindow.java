package com.calnera.bookmap.pipper;

import com.calnera.bookmap.pipper.journal2.TradeRailSizing;
import com.calnera.bookmap.pipper.journal2.ViewState;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.WindowConstants;

/**
 * The Trade Log window: a shared header over the tabs (Stats, Review, Journal, Missed). Each area
 * adds its own tab content and menu actions through it.
 */
public final class TradeLogWindow {

    public static final String STATS = "Stats", REVIEW = "Review", JOURNAL = "Journal", MISSED = "Missed";

    final JFrame frame = new JFrame("Pipper Trade Log");
    final JTabbedPane tabs = new JTabbedPane();
    private final JMenu menu = new JMenu("Trade Log");

    public TradeLogWindow() {
        frame.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        JMenuBar bar = new JMenuBar();
        bar.add(menu);
        frame.setJMenuBar(bar);
        frame.add(tabs, BorderLayout.CENTER);
        // The tabs stand in their order from the start; each area fills its own.
        for (String tab : new String[] {STATS, REVIEW, JOURNAL, MISSED}) tabs.addTab(tab, new JLabel(" "));
        frame.setSize(1000, 720);
        frame.setMinimumSize(TradeRailSizing.DEFAULT_SIZE);
    }

    /** Adds (or replaces) a tab's content. */
    public void setTab(String title, JComponent content) {
        // A rebuilt tab keeps the selected tab and the scroll positions.
        ViewState view = ViewState.snapshot(frame.getContentPane(), tabs, null, null, null, null, null);
        int i = tabs.indexOfTab(title);
        if (i >= 0) tabs.setComponentAt(i, content);
        else tabs.addTab(title, content);
        view.restore(frame.getContentPane(), tabs, null, null, null, null, null);
    }

    /** Adds an action to the window's menu. */
    public void addMenuAction(String name, Runnable action) {
        JMenuItem item = new JMenuItem(name);
        item.addActionListener(e -> action.run());
        menu.add(item);
    }

    /** Shows the window on a tab (null keeps the current one). */
    public void show(String tab) {
        if (tab != null && tabs.indexOfTab(tab) >= 0) tabs.setSelectedIndex(tabs.indexOfTab(tab));
        frame.setVisible(true);
        frame.toFront();
    }

    /** The window, as a parent for dialogs. */
    public Component component() {
        return frame;
    }

    public void dispose() {
        frame.dispose();
    }
}

package com.calnera.bookmap.pipper;

import com.calnera.bookmap.pipper.journal2.TradeRailSizing;
import com.calnera.bookmap.pipper.journal2.ViewState;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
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
    /** The Show boxes: the account modes that the trade list, Stats, Missed and Calendar take. */
    final JCheckBox live = new JCheckBox("Live", true), sim = new JCheckBox("Sim", true),
            replay = new JCheckBox("Replay", true);
    private final List<Runnable> showListeners = new ArrayList<>();

    public TradeLogWindow() {
        frame.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        JMenuBar bar = new JMenuBar();
        bar.add(menu);
        frame.setJMenuBar(bar);
        frame.add(tabs, BorderLayout.CENTER);
        JPanel show = new JPanel(new FlowLayout(FlowLayout.LEFT));
        show.add(new JLabel("Show:"));
        for (JCheckBox box : new JCheckBox[] {live, sim, replay}) {
            show.add(box);
            box.addActionListener(e -> showListeners.forEach(Runnable::run));
        }
        frame.add(show, BorderLayout.NORTH);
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

    /** Whether the Show boxes take a mode (live, sim, replay); with all three, any mode, unknown too. */
    public boolean shows(String mode) {
        return live.isSelected() && sim.isSelected() && replay.isSelected() || live.isSelected() && "live".equals(mode)
                || sim.isSelected() && "sim".equals(mode) || replay.isSelected() && "replay".equals(mode);
    }

    /** The modes the Show boxes take, named ("Live, Sim and Replay"); empty with none. */
    public String showing() {
        List<String> names = new ArrayList<>();
        for (JCheckBox box : new JCheckBox[] {live, sim, replay}) if (box.isSelected()) names.add(box.getText());
        int last = names.size() - 1;
        return last < 1 ? String.join("", names) : String.join(", ", names.subList(0, last)) + " and " + names.get(last);
    }

    /** Runs after each change of the Show boxes (EDT). */
    public void addShowListener(Runnable onChange) {
        showListeners.add(onChange);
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

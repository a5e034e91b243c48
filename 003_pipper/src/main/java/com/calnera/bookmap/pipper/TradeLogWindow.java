package com.calnera.bookmap.pipper;

import com.calnera.bookmap.pipper.journal2.TextSizing;
import com.calnera.bookmap.pipper.journal2.TradeRailSizing;
import com.calnera.bookmap.pipper.journal2.ViewState;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ContainerEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntConsumer;

import javax.swing.CellRendererPane;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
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
    /** The header's A−/A+, and under the header's row the text-size waiting notice. */
    private final JPanel textSize = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
    final JLabel sizeNotice = new JLabel();
    /** The Review's text size, where A−/A+ start while each tab keeps its own size. */
    private static final int REVIEW_PT = 12;
    /** The window's text size; 0 keeps each tab's own size. */
    private int fontPt;
    private IntConsumer onFontPt;
    /** Gives parts added later (a rebuilt rail, a new tab) the window's text size. */
    private final AWTEventListener added = e -> {
        if (fontPt > 0 && e.getID() == ContainerEvent.COMPONENT_ADDED && e instanceof ContainerEvent c
                && !(c.getContainer() instanceof CellRendererPane || c.getContainer() instanceof JComboBox)
                && SwingUtilities.isDescendingFrom(c.getContainer(), frame.getContentPane())) {
            TextSizing.applyFontSize(c.getChild(), fontPt);
        }
    };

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
        show.add(textSize);
        JPanel header = new JPanel(new BorderLayout());
        header.add(show, BorderLayout.CENTER);
        header.add(sizeNotice, BorderLayout.SOUTH);
        frame.add(header, BorderLayout.NORTH);
        // The tabs stand in their order from the start; each area fills its own.
        for (String tab : new String[] {STATS, REVIEW, JOURNAL, MISSED}) tabs.addTab(tab, new JLabel(" "));
        frame.setSize(1000, 720);
        frame.setMinimumSize(TradeRailSizing.DEFAULT_SIZE);
    }

    /**
     * Sets the text size (9 to 30; 0 keeps each tab's own size) and the header's A−/A+, which
     * step it by one point and hand each new size to {@code onChange}. A step waits, with the
     * waiting notice, while a Trade Log dialog is open. The HUD keeps its own size.
     */
    public void textSize(int pt, IntConsumer onChange) {
        onFontPt = onChange;
        fontPt = pt;
        Toolkit.getDefaultToolkit().addAWTEventListener(added, AWTEvent.CONTAINER_EVENT_MASK);
        // Parts that set their own font after they were added take the size again on showing a tab.
        tabs.addChangeListener(e -> applySize());
        sizeButtons();
    }

    private void applySize() {
        if (fontPt > 0) TextSizing.applyFontSize(frame.getContentPane(), fontPt);
    }

    private void sizeButtons() {
        textSize.removeAll();
        for (JButton b : TextSizing.createFontSizeButtons(TextSizing.resolveFontSize(fontPt, REVIEW_PT), pt -> {
            boolean waits = TextSizing.isBlockedByWindows(null, Arrays.stream(frame.getOwnedWindows())
                    .filter(w -> w instanceof Dialog).toArray(Window[]::new));
            sizeNotice.setText(waits ? TextSizing.BLOCKED_CHANGE_MESSAGE : "");
            if (waits) return;
            fontPt = pt;
            sizeButtons();
            onFontPt.accept(pt);
        }, tip -> tip)) textSize.add(b);
        applySize();
        textSize.revalidate();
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
        return shows(live.isSelected(), sim.isSelected(), replay.isSelected(), mode);
    }

    /** Whether ticks of Live, Sim and Replay take a trade of {@code mode}: all three take every trade. */
    static boolean shows(boolean live, boolean sim, boolean replay, String mode) {
        return live && sim && replay || live && "live".equals(mode) || sim && "sim".equals(mode)
                || replay && "replay".equals(mode);
    }

    /** The modes the Show boxes take, named ("Live, Sim and Replay"); empty with none. */
    public String showing() {
        List<String> names = new ArrayList<>();
        for (JCheckBox box : new JCheckBox[] {live, sim, replay}) if (box.isSelected()) names.add(box.getText());
        return named(names);
    }

    /** Mode names as one list ("Live, Sim and Replay"); empty with none. */
    static String named(List<String> names) {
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
        applySize();
        frame.setVisible(true);
        frame.toFront();
    }

    /** The window, as a parent for dialogs. */
    public Component component() {
        return frame;
    }

    public void dispose() {
        Toolkit.getDefaultToolkit().removeAWTEventListener(added);
        frame.dispose();
    }
}

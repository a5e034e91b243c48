package com.calnera.bookmap.pipper;

import com.calnera.bookmap.pipper.ui.ThemeColors;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.Scrollable;
import javax.swing.WindowConstants;

/**
 * The Pipper settings window: one tab a help topic; each area adds its own sections to its tab.
 */
public final class SettingsWindow {

    /** The tab titles, as the help topics name them. */
    public static final String[] TABS = {"Plan", "Live", "Visual", "HUD", "Voice", "Tilt", "Trade Log",
        "Instruments", "Trade Markup", "Diagnostics", "About"};

    final JFrame frame = new JFrame("Pipper settings");
    final JTabbedPane tabs = new JTabbedPane();
    private final JPanel[] pages = new JPanel[TABS.length];

    public SettingsWindow() {
        frame.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        for (int i = 0; i < TABS.length; i++) {
            pages[i] = new Page();
            pages[i].setLayout(new BoxLayout(pages[i], BoxLayout.Y_AXIS));
            pages[i].setBackground(ThemeColors.DEFAULT.background);
            JScrollPane scroll = new JScrollPane(pages[i]);
            scroll.getViewport().setBackground(ThemeColors.DEFAULT.background);
            tabs.addTab(TABS[i], scroll);
        }
        // The tabs are the content pane, where the HUD and launcher menus look for them.
        frame.setContentPane(tabs);
        frame.setSize(760, 680);
    }

    /** Adds a section to a tab (one of {@link #TABS}). */
    public void addSection(String tab, JComponent section) {
        for (int i = 0; i < TABS.length; i++) {
            if (TABS[i].equals(tab)) {
                section.setAlignmentX(JComponent.LEFT_ALIGNMENT);
                pages[i].add(section);
                return;
            }
        }
        throw new IllegalArgumentException("No settings tab " + tab);
    }

    /** Shows the window on a tab (null keeps the current one). */
    public void show(String tab) {
        int i = tab == null ? -1 : tabs.indexOfTab(tab);
        if (i >= 0) tabs.setSelectedIndex(i);
        frame.setVisible(true);
        frame.toFront();
    }

    public void dispose() {
        frame.dispose();
    }

    /** A tab's page: its rows keep their own heights from the top instead of stretching to the window. */
    private static final class Page extends JPanel implements Scrollable {
        @Override public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }
        @Override public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) { return 16; }
        @Override public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) { return visible.height; }
        @Override public boolean getScrollableTracksViewportHeight() { return false; }
        @Override public boolean getScrollableTracksViewportWidth() { return true; }
    }
}

package com.calnera.bookmap.pipper;

import com.calnera.bookmap.pipper.ui.ThemeColors;

import java.awt.BorderLayout;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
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
            pages[i] = new JPanel();
            pages[i].setLayout(new BoxLayout(pages[i], BoxLayout.Y_AXIS));
            pages[i].setBackground(ThemeColors.DEFAULT.background);
            tabs.addTab(TABS[i], new JScrollPane(pages[i]));
        }
        frame.add(tabs, BorderLayout.CENTER);
        frame.setSize(760, 680);
    }

    /** Adds a section to a tab (one of {@link #TABS}). */
    public void addSection(String tab, JComponent section) {
        for (int i = 0; i < TABS.length; i++) {
            if (TABS[i].equals(tab)) {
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
}

/*
 * Adds help buttons to an existing Settings JTabbedPane and reports screen rectangles for its tabs
 * and components. install replaces each tab header with a title label plus a help button, puts a
 * help button beside the component named pipper.instrumentProfiles.heading, and appends a Help
 * Contents button to the About tab. Each button passes a topic string to the caller's Consumer.
 * Help buttons are named "pipper.help." plus their topic, so the bounds methods can later find
 * them by name. Those methods search the component tree depth first and convert visible rectangles
 * to screen coordinates, returning null when nothing showing matches.
 */
package com.calnera.bookmap.pipper.help;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.border.AbstractBorder;

/** Adds topic-specific help buttons to the Settings tabs and a Help Contents button to the About tab. */
public final class SettingsHelp {
    /**
     * Client-property key that marks a JTabbedPane already processed by install; it is stored on
     * that pane, so the mark belongs to the pane alone.
     */
    private static final String SETTINGS_HELP_INSTALLED_KEY = "pipper.settingsHelp.installed";

    private SettingsHelp() {}

    /**
     * Only the tabs and the instrument heading present at call time get buttons; tabs added
     * afterwards keep their default header.
     */
    public static void install(JTabbedPane tabs, Consumer<String> helpHandler) {
        // Without this guard a second call would rebuild every header, nest the instrument heading
        // inside another row and append another Help Contents button.
        if (Boolean.TRUE.equals(tabs.getClientProperty(SETTINGS_HELP_INSTALLED_KEY))) return;
        tabs.putClientProperty(SETTINGS_HELP_INSTALLED_KEY, Boolean.TRUE);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // The title is copied once, so a later setTitleAt does not change this label, because
            // the custom tab component replaces the default title rendering.
            final String title = tabs.getTitleAt(i);
            JPanel header = new JPanel();
            header.setOpaque(false);
            header.setLayout(new BoxLayout(header, BoxLayout.X_AXIS));
            JLabel titleLabel = new JLabel(title);
            titleLabel.setFont(tabs.getFont());
            final int index = i;
            // Left presses on the title label select its tab explicitly; other mouse buttons leave
            // the selection unchanged.
            titleLabel.addMouseListener(new MouseAdapter() {
                @Override public void mousePressed(MouseEvent e) {
                    if (SwingUtilities.isLeftMouseButton(e)) tabs.setSelectedIndex(index);
                }
            });
            header.add(titleLabel);
            header.add(Box.createHorizontalStrut(3));
            header.add(createHelpButton(title, helpHandler));
            // Reserves 5 px on the right and draws a 1 px vertical divider at the header's right
            // edge, starting 2 px below the top and stopping 2 px above the bottom, to separate
            // neighboring tab headers.
            header.setBorder(new AbstractBorder() {
                @Override public Insets getBorderInsets(Component c) { return new Insets(0, 0, 0, 5); }
                @Override public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
                    g.setColor(new Color(62, 202, 220));
                    g.drawLine(x + width - 1, y + 2, x + width - 1, y + height - 3);
                }
            });
            tabs.setTabComponentAt(i, header);
        }

        Component instrumentHeading = findComponentByName(tabs, "pipper.instrumentProfiles.heading");
        // Only a JLabel that already has a parent is wrapped; if the heading is absent or is some
        // other type, no Instruments button is added.
        if (instrumentHeading instanceof JLabel heading && heading.getParent() != null) {
            Container parent = heading.getParent();
            // The heading's position is read before it is removed, so the new row takes the same
            // slot. For example, a heading at index 2 is replaced by the row at index 2, with the
            // later siblings still following it.
            int index = Arrays.asList(parent.getComponents()).indexOf(heading);
            JPanel headingRow = new JPanel();
            headingRow.setOpaque(false);
            headingRow.setLayout(new BoxLayout(headingRow, BoxLayout.X_AXIS));
            headingRow.setAlignmentX(Component.LEFT_ALIGNMENT);
            parent.remove(heading);
            headingRow.add(heading);
            headingRow.add(Box.createHorizontalStrut(5));
            headingRow.add(createHelpButton("Instruments", helpHandler));
            parent.add(headingRow, index);
        }

        int aboutIndex = tabs.indexOfTab("About");
        // The button is added only when the About tab's component is a JScrollPane whose view is a
        // JPanel, and it is appended after the panel's existing children.
        if (aboutIndex >= 0 && tabs.getComponentAt(aboutIndex) instanceof JScrollPane scrollPane
                && scrollPane.getViewport().getView() instanceof JPanel aboutContent) {
            JButton contents = new JButton("Help Contents");
            contents.setName("pipper.help.contents");
            contents.setAlignmentX(Component.LEFT_ALIGNMENT);
            // The handler receives the fixed topic Contents here, while tab buttons pass their tab
            // title and the heading button passes Instruments.
            contents.addActionListener(e -> helpHandler.accept("Contents"));
            aboutContent.add(contents);
        }
    }

    /**
     * The topic goes into the button's name, accessible name and tooltip; for example, topic
     * Instruments gives the name pipper.help.Instruments and the tooltip "Help for Instruments".
     * The empty border and unfilled content area leave only the painted icon visible.
     */
    private static JButton createHelpButton(String topic, Consumer<String> helpHandler) {
        JButton button = new JButton(new HelpIcon());
        button.setName("pipper.help." + topic);
        button.getAccessibleContext().setAccessibleName("Help for " + topic);
        button.setToolTipText("Help for " + topic);
        button.setMargin(new Insets(1, 1, 1, 1));
        button.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        button.setContentAreaFilled(false);
        button.addActionListener(e -> helpHandler.accept(topic));
        return button;
    }

    /** Returns the visible screen bounds of the About tab or the selected tab, or null when it is not visible. */
    public static Rectangle getTabBoundsOnScreen(JTabbedPane tabs, boolean aboutTabForContents) {
        // Measures the tab header, not the tab's content. The header bounds, given in pane
        // coordinates, are clipped to the pane's visible rect and then shifted by the pane's
        // screen origin. For example, a header at (10, 0, 80, 24) in a pane located at screen
        // (300, 200) yields (310, 200, 80, 24).
        if (tabs == null || !tabs.isShowing()) return null;
        int index = aboutTabForContents ? tabs.indexOfTab("About") : tabs.getSelectedIndex();
        if (index < 0) return null;
        Rectangle bounds = tabs.getBoundsAt(index).intersection(tabs.getVisibleRect());
        if (bounds.isEmpty()) return null;
        Point origin = tabs.getLocationOnScreen();
        bounds.translate(origin.x, origin.y);
        return bounds;
    }

    /** Returns null when the named component is absent or not showing. */
    public static Rectangle getComponentBoundsOnScreen(Component root, String name) {
        // The name search ignores visibility; getVisibleScreenBounds then decides whether the
        // match is on screen.
        return getVisibleScreenBounds(findComponentByName(root, name));
    }

    /** Finds a showing component in the selected tab whose name or label/button text matches [nameOrText]. */
    public static Rectangle getSelectedTabComponentBoundsOnScreen(JTabbedPane tabs, String nameOrText) {
        if (tabs == null || tabs.getSelectedComponent() == null) return null;
        // The search covers only the selected tab's content and returns the first showing match.
        return getVisibleScreenBounds(findComponentByNameOrText(tabs.getSelectedComponent(), nameOrText));
    }

    private static Component findComponentByNameOrText(Component root, String expected) {
        // A component that is not showing ends the search for its whole subtree, so text on a
        // hidden card is never matched. Matching is exact and case-sensitive against either
        // getName() or the label or button text, and the first hit in depth-first child order
        // wins.
        if (!root.isShowing()) return null;
        String text = root instanceof JLabel l ? l.getText() : root instanceof AbstractButton b ? b.getText() : null;
        if (expected.equals(root.getName()) || expected.equals(text)) return root;
        if (root instanceof Container container) {
            for (Component child : container.getComponents()) {
                Component found = findComponentByNameOrText(child, expected);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static Component findComponentByName(Component root, String name) {
        // Depth-first; returns the first component in child order whose name equals the argument,
        // whether or not it is showing.
        if (root == null) return null;
        if (name.equals(root.getName())) return root;
        if (root instanceof Container container) {
            for (Component child : container.getComponents()) {
                Component found = findComponentByName(child, name);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static Rectangle getVisibleScreenBounds(Component root) {
        // Hidden or zero-size components produce null rather than an empty rectangle.
        if (root == null || !root.isShowing() || root.getWidth() <= 0 || root.getHeight() <= 0) return null;
        // For Swing components the visible rect leaves out parts clipped by ancestors, such as
        // content scrolled out of a viewport; other AWT components fall back to their full size.
        Rectangle bounds = root instanceof JComponent c
                ? c.getVisibleRect() : new Rectangle(0, 0, root.getWidth(), root.getHeight());
        if (bounds.isEmpty()) return null;
        Point origin = root.getLocationOnScreen();
        bounds.translate(origin.x, origin.y);
        Window window = SwingUtilities.getWindowAncestor(root);
        // Intersecting with the window bounds keeps the result inside the owning window.
        return window == null ? bounds : bounds.intersection(window.getBounds());
    }

    /**
     * A 17 by 17 px info glyph: a 14 px ring with a 2 px dot above a short vertical stroke, all
     * drawn in one light blue.
     */
    private static final class HelpIcon implements Icon {
        @Override public int getIconWidth() { return 17; }
        @Override public int getIconHeight() { return 17; }
        @Override public void paintIcon(Component component, Graphics g, int x, int y) {
            // Drawing on a copy of the Graphics keeps the antialiasing hint, color and stroke out
            // of the caller's painting, and the finally block disposes of the copy even if drawing
            // throws.
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(new Color(115, 198, 238));
                g2.setStroke(new BasicStroke(1.3f));
                g2.drawOval(x + 1, y + 1, 14, 14);
                g2.fillOval(x + 7, y + 4, 2, 2);
                g2.drawLine(x + 8, y + 8, x + 8, y + 12);
            } finally {
                g2.dispose();
            }
        }
    }
}

/*
 * Restyles a Swing component tree with the Theme chosen for a background color. stylePanel marks
 * the root with a client property, colors it and wraps its border with a bottom line, then
 * styleComponent walks the tree depth first and styles each component by its type. Combo boxes and
 * buttons, check boxes included, are leaves whose children are not visited. styleTabbedPane stands
 * apart and installs PaletteTabbedPaneUI on a tab pane.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/** Applies chart palettes to Swing components without knowing their contents. */
public final class ComponentStyler {
    private ComponentStyler() { }

    public static JPanel stylePanel(JPanel root, Color background, int zoom) {
        Theme palette = Theme.forBackground(background);
        root.putClientProperty("lab.ownType", Boolean.TRUE);
        root.setBackground(palette.outline);
        // The matte line is the outer border and the panel's existing border stays inside it, so
        // earlier padding survives.
        root.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, palette.hover),
                root.getBorder()));
        // A zoom below 1 is raised to 1 before it reaches the button chips.
        styleComponent(root, palette, Math.max(1, zoom));
        return root;
    }

    public static void styleTabbedPane(JTabbedPane tabs, Color background, int zoom) {
        Theme palette = Theme.forBackground(background);
        tabs.setUI(new PaletteTabbedPaneUI(palette));
        tabs.setOpaque(true);
        tabs.setBackground(palette.outline);
        tabs.setForeground(palette.thumb);
        tabs.setFont(Theme.styledFont(11, Font.PLAIN, 13));
    }

    private static void styleComponent(Component root, Theme palette, int zoom) {
        Font plainFont = Theme.smallFont(13);
        // The check-box branch must stay ahead of the AbstractButton branch, since a check box is
        // also a button and would otherwise get chip styling.
        if (root instanceof JComboBox<?>) {
            ((JComponent) root).setBorder(BorderFactory.createLineBorder(palette.pressed));
            ComboBoxLook.apply((JComboBox<?>) root, palette);
            return;
        } else if (root instanceof JCheckBox) {
            ((JCheckBox) root).setFont(plainFont);
        } else if (root instanceof AbstractButton) {
            AbstractButton button = (AbstractButton) root;
            // Buttons already using ChipButtonUI keep their styling.
            if (!(button.getUI() instanceof ChipButtonUI)) {
                ChipButtonUI.applyChip(button, palette, Theme.Accent.GOLD, zoom);
            }
            button.setFont(plainFont);
        } else if (root instanceof JLabel) {
            JLabel label = (JLabel) root;
            // A label whose trimmed text ends with a colon is a heading: "Symbol:" gets the
            // heavier weight and thumb color, "Symbol" the plain weight and label color.
            boolean heading = label.getText() != null && label.getText().trim().endsWith(":");
            Font labelBase = plainFont; // combo captions keep their own font size
            // A caption tied to a combo box through setLabelFor switches to the mono font at its
            // current size instead of the small font.
            if (label.getLabelFor() instanceof JComboBox<?> && label.getFont() != null) {
                labelBase = Fonts.monoFont(Font.PLAIN, label.getFont().getSize());
            }
            label.setFont(Fonts.deriveWeight(labelBase, heading));
            label.setForeground(heading ? palette.thumb : palette.labelText);
        } else if (root instanceof JPanel) {
            root.setBackground(palette.outline);
        }
        if (root instanceof Container && !(root instanceof AbstractButton)) {
            for (Component child : ((Container) root).getComponents()) {
                styleComponent(child, palette, zoom);
            }
        }
    }
}

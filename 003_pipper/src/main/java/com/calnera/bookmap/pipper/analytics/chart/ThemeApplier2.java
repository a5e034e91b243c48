package com.calnera.bookmap.pipper.analytics.chart;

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
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/*
 * Walks a component tree and applies the theme: fields and combos get the
 * field style, checkboxes and labels get colors and fonts, buttons get the
 * chip UI, and panels, scroll panes and viewports get the background.
 */
public final class ThemeApplier2 {

    private ThemeApplier2() { }

    /*
     * Panel entry: marks the root with the "lab.ownType" property, gives it a
     * bottom hairline border and styles the whole tree.
     */
    public static void apply(JComponent root, Theme theme, int zoomPct) {
        root.putClientProperty("lab.ownType", Boolean.TRUE);
        root.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, theme.hover));
        applyRecursive(root, theme, zoomPct);
    }

    /* Styles the tree below comp without touching its border or properties. */
    public static void apply(Component comp, Theme theme, int zoomPct) {
        applyRecursive(comp, theme, zoomPct);
    }

    private static void applyRecursive(Component comp, Theme theme, int zoomPct) {
        // Combos and text fields return early, so their children, such as the arrow button and
        // editor, are never visited or given the chip UI.
        if (comp instanceof JComboBox) {
            styleComponent((JComponent) comp, theme, zoomPct);
            return;
        }
        if (comp instanceof JTextComponent) {
            styleComponent((JComponent) comp, theme, zoomPct);
            return;
        }
        if (comp instanceof JCheckBox) {
            JCheckBox checkbox = (JCheckBox) comp;
            checkbox.setOpaque(false);
            checkbox.setForeground(theme.labelText);
            checkbox.setFont(Theme.smallFont(zoomPct));
        } else if (comp instanceof AbstractButton) {
            // plain buttons inside the session editor keep their own chrome
            boolean ownedChrome = !(comp instanceof JToggleButton)
                    && SwingUtilities.getAncestorNamed(
                            "analyticsSessionEditor", comp) != null;
            if (!ownedChrome) {
                apply((AbstractButton) comp, theme, zoomPct);
            }
        } else if ("analyticsFilterStatus".equals(comp.getName())) {
            // the filter status label keeps its own style; its children are
            // still visited below
        } else if (comp instanceof JLabel) {
            JLabel label = (JLabel) comp;
            // labels ending in ':' are headings: bold weight, thumb color
            boolean heading = label.getText() != null
                    && label.getText().trim().endsWith(":");
            label.setFont(Fonts.deriveWeight(Theme.smallFont(zoomPct), heading));
            label.setForeground(heading
                    ? theme.thumb
                    : theme.labelText);
        } else if (comp instanceof JPanel
                || comp instanceof JScrollPane
                || comp instanceof JViewport) {
            // Only the background is set. Opacity is left as it was.
            comp.setBackground(theme.outline);
        }
        // containers: recurse children, except inside buttons
        if (comp instanceof Container && !(comp instanceof AbstractButton)) {
            for (Component child : ((Container) comp).getComponents()) {
                applyRecursive(child, theme, zoomPct);
            }
        }
    }

    /*
     * Installs the gold chip UI unless a ChipButtonUI is already there, and
     * sets the small font weighted by the selection state.
     */
    public static void apply(AbstractButton button, Theme theme, int zoomPct) {
        // An existing chip keeps its accent and size. zoomPct becomes the chip size, raised to at
        // least 13.
        if (!(button.getUI() instanceof ChipButtonUI)) {
            ChipButtonUI.applyChip(button, theme,
                    Theme.Accent.GOLD, zoomPct);
        }
        // The equals guard skips setFont, and its revalidation, when the font is already right.
        Font ledger = Fonts.deriveWeight(Theme.smallFont(zoomPct), button.isSelected());
        if (!ledger.equals(button.getFont())) {
            button.setFont(ledger);
        }
    }

    private static void styleComponent(
            JComponent comp, Theme t, int zoomPct) {
        comp.setBackground(t.surface);
        comp.setForeground(t.focus);
        comp.setFont(Theme.smallFont(zoomPct));
        if (comp instanceof JTextComponent) {
            ((JTextComponent) comp).setCaretColor(t.focus);
            // The line border is outside and the padding inside, with zoomed 3px vertical and 6px
            // horizontal padding.
            comp.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(t.pressed),
                    BorderFactory.createEmptyBorder(
                            Theme.zoomedSize(3, zoomPct), Theme.zoomedSize(6, zoomPct),
                            Theme.zoomedSize(3, zoomPct), Theme.zoomedSize(6, zoomPct))));
        } else if (comp instanceof JComboBox) {
            comp.setBorder(BorderFactory.createLineBorder(t.pressed));
            Component editorComp = ((JComboBox) comp).getEditor().getEditorComponent();
            if (editorComp instanceof JComponent) {
                editorComp.setBackground(t.surface);
                editorComp.setForeground(t.focus);
                editorComp.setFont(Theme.smallFont(zoomPct));
                if (editorComp instanceof JTextComponent) {
                    ((JTextComponent) editorComp).setCaretColor(t.focus);
                }
            }
            ComboBoxLook.apply((JComboBox) comp, t);
        }
    }
}

/*
 * Recolors a Swing component tree to match a Theme by walking it depth-first and choosing a
 * treatment by component type. Dark themes change only tables, foregrounds of checkboxes, labels
 * and read-only text, and titled-border colors. Light themes also restyle editable text, buttons,
 * scroll bars, lists, checkbox icons and panel backgrounds. Reapplying a theme is cheap and does
 * not stack delegates: lists and scroll bars record the last theme in a client property, checkbox
 * icons carry their theme, and table renderers are reused and retargeted. Colors that app code set
 * explicitly (values that are not UIResource) are kept for foregrounds, titled-border titles and
 * panel backgrounds. Static accessors pick EquityCurvePanel constants for dark themes and Theme
 * fields for light ones.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import java.awt.Adjustable;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.CellRendererPane;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.plaf.basic.BasicListUI;
import javax.swing.plaf.basic.BasicScrollBarUI;
import javax.swing.plaf.synth.SynthListUI;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.text.JTextComponent;

import com.calnera.bookmap.pipper.ui.ThemeColors;

/** Applies Theme colors to Swing controls. */
public final class ThemeApplier {
    /**
     * Client-property keys that record the theme last installed on a list or scroll bar.
     */
    private static final String LIST_THEME_KEY = "analytics.themeLook.list";
    private static final String BAR_THEME_KEY = "analytics.themeLook.bar";
    private static final Color DARK_BACKGROUND = EquityCurvePanel.background;
    /**
     * Fixed up/down colors used only by dark themes.
     */
    private static final Color GREEN_COLOR = new Color(68, 210, 125);
    private static final Color RED_COLOR = new Color(238, 103, 103);

    private ThemeApplier() {}

    public static Color backgroundOf(Theme theme) { return theme.dark ? DARK_BACKGROUND : theme.outline; }
    public static Color borderOf(Theme theme) { return theme.dark ? EquityCurvePanel.grid : theme.hover; }
    public static Color textOf(Theme theme) { return theme.dark ? EquityCurvePanel.text : theme.labelText; }
    public static Color accentOf(Theme theme) { return theme.dark ? EquityCurvePanel.green : theme.accentColor(Theme.Accent.CYAN); }
    /**
     * In light themes the green accent is passed through Theme.ensureContrast together with the
     * given color; downColor does the same with red.
     */
    public static Color upColor(Theme theme, Color replacement) {
        return theme.dark ? GREEN_COLOR : Theme.ensureContrast(theme.accentColor(Theme.Accent.GREEN), replacement);
    }
    public static Color downColor(Theme theme, Color replacement) {
        return theme.dark ? RED_COLOR : Theme.ensureContrast(theme.accentColor(Theme.Accent.RED), replacement);
    }
    /**
     * Dark themes reuse ThemeColors.DEFAULT. Light themes build a palette from theme fields in the
     * constructor's argument order.
     */
    public static ThemeColors chartPalette(Theme theme) {
        return theme.dark ? ThemeColors.DEFAULT
                : new ThemeColors(
                        theme.outline,
                        theme.focus,
                        theme.labelText,
                        theme.thumb,
                        theme.accentColor(Theme.Accent.GOLD),
                        theme.hover,
                        theme.surface);
    }

    /** Applies the theme to the component and its children. */
    public static void applyTheme(Component component, Theme theme) {
        applyThemeExcept(component, theme, null);
    }

    /**
     * The preserved component and all its descendants are skipped. A null component or theme does
     * nothing.
     */
    public static void applyThemeExcept(Component component, Theme theme, Component preservedSubtree) {
        if (component == null || theme == null) return;
        applyThemeRecursive(component, theme, preservedSubtree);
    }

    private static void applyThemeRecursive(Component component, Theme theme, Component preservedSubtree) {
        // A CellRendererPane holds renderer components that tables and lists reuse, so it is not
        // walked.
        if (component == preservedSubtree || component instanceof CellRendererPane) return;
        // ComboBoxLook styles combo boxes completely, and their children are not walked.
        if (component instanceof JComboBox<?>) { ComboBoxLook.apply((JComboBox<?>) component, theme); return; }
        // Editable text is restyled only in light themes. The early return skips the border and
        // child handling. Read-only text falls through to the foreground step below.
        if (component instanceof JTextComponent && ((JTextComponent) component).isEditable()) {
            if (!theme.dark) {
                JTextComponent text = (JTextComponent) component;
                text.setBackground(theme.surface); text.setForeground(theme.focus); text.setCaretColor(theme.focus);
            }
            return;
        }
        // JCheckBox must be tested before AbstractButton because it is a subclass. Other buttons
        // and scroll bars return early, so their children, such as scroll bar arrow buttons, are
        // never walked.
        if (component instanceof JTable) applyTable((JTable) component, theme);
        else if (component instanceof JCheckBox) { applyForeground(component, theme); if (!theme.dark) applyCheckBox((JCheckBox) component, theme); }
        else if (component instanceof AbstractButton) { if (!theme.dark) ChipButtonUI.applyChip((AbstractButton) component, theme, Theme.Accent.GOLD); return; }
        else if (component instanceof JScrollBar) { if (!theme.dark) applyScrollBar((JScrollBar) component, theme); return; }
        else if (component instanceof JList<?>) { if (!theme.dark) applyList((JList<?>) component, theme); }
        else if (component instanceof JLabel || component instanceof JTextComponent) applyForeground(component, theme);
        // A title color is replaced only when it is unset or comes from the look-and-feel.
        if (component instanceof JComponent && ((JComponent) component).getBorder() instanceof TitledBorder) {
            TitledBorder border = (TitledBorder) ((JComponent) component).getBorder();
            if (border.getTitleColor() == null || border.getTitleColor() instanceof UIResource) border.setTitleColor(theme.labelText);
        }
        // Only light themes repaint containers, and only when their background is still a
        // look-and-feel default.
        if (!theme.dark && (component instanceof JPanel || component instanceof JViewport || component instanceof JScrollPane)
                && component.getBackground() instanceof UIResource) component.setBackground(theme.outline);
        if (component instanceof Container)
            for (Component child : ((Container) component).getComponents()) applyThemeRecursive(child, theme, preservedSubtree);
    }

    /**
     * Keeps any foreground that app code set explicitly.
     */
    private static void applyForeground(Component component, Theme theme) {
        if (component.getForeground() == null || component.getForeground() instanceof UIResource)
            component.setForeground(theme.focus);
    }

    /**
     * Runs for dark and light themes alike. The selection color mixes the blue accent into the
     * outline through Theme.blend, using weight 0.30 for dark and 0.16 for light.
     */
    private static void applyTable(JTable table, Theme theme) {
        table.setBackground(theme.outline); table.setForeground(theme.focus); table.setGridColor(theme.hover);
        table.setSelectionBackground(Theme.blend(theme.accentColor(Theme.Accent.BLUE), theme.outline,
                theme.dark ? 0.30 : 0.16));
        table.setSelectionForeground(theme.focus);


        // The first call installs one renderer for both Object and Number columns, so numeric
        // cells get themed too. Later calls only retarget its theme field instead of creating a
        // new renderer.
        if (!(table.getDefaultRenderer(Object.class) instanceof ThemedTableRenderer)) {
            ThemedTableRenderer cellRenderer = new ThemedTableRenderer(theme, false);
            table.setDefaultRenderer(Object.class, cellRenderer);
            table.setDefaultRenderer(Number.class, cellRenderer);
        }
        else ((ThemedTableRenderer) table.getDefaultRenderer(Object.class)).theme = theme;
        JTableHeader header = table.getTableHeader();
        if (header != null) {
            header.setBackground(theme.surface); header.setForeground(theme.labelText);
            if (!(header.getDefaultRenderer() instanceof ThemedTableRenderer))
                header.setDefaultRenderer(new ThemedTableRenderer(theme, true));
            else ((ThemedTableRenderer) header.getDefaultRenderer()).theme = theme;
        }
        // Colors the viewport as well, so the area below the last row matches the rows.
        if (table.getParent() instanceof JViewport) table.getParent().setBackground(theme.outline);
    }

    /**
     * Skips the work when this theme is already recorded and a plain BasicListUI is still
     * installed. If the look-and-feel swaps in another delegate, including a Synth one, the theme
     * is applied again.
     */
    private static void applyList(JList<?> list, Theme theme) {
        if (list.getClientProperty(LIST_THEME_KEY) == theme
                && list.getUI() instanceof BasicListUI
                && !(list.getUI() instanceof SynthListUI)) return;
        if (list.getBackground() == null || list.getBackground() instanceof UIResource)
            list.setBackground(theme.outline);
        if (list.getForeground() == null || list.getForeground() instanceof UIResource)
            list.setForeground(theme.focus);
        // Replace the look-and-feel's list delegate with a basic one.
        list.setUI(new BasicListUI());
        // The property is set only after the delegate swap, so the early-exit check above only
        // sees themes that were fully applied.
        list.putClientProperty(LIST_THEME_KEY, theme);
    }

    /**
     * Skips the work when the current icon was painted for this theme. The size follows the
     * look-and-feel checkbox icon: the smaller of its width and height, at least 10, or 16 when
     * the look-and-feel has no icon.
     */
    private static void applyCheckBox(JCheckBox checkBox, Theme theme) {
        if (checkBox.getIcon() instanceof CheckBoxIcon && ((CheckBoxIcon) checkBox.getIcon()).theme == theme) return;
        Icon standardIcon = UIManager.getIcon("CheckBox.icon");
        int size = standardIcon == null ? 16
                : Math.max(10, Math.min(standardIcon.getIconWidth(), standardIcon.getIconHeight()));
        // Build an icon for each button state.
        checkBox.setIcon(new CheckBoxIcon(theme, size, false, false));
        checkBox.setSelectedIcon(new CheckBoxIcon(theme, size, true, false));
        checkBox.setRolloverIcon(new CheckBoxIcon(theme, size, false, true));
        checkBox.setRolloverSelectedIcon(new CheckBoxIcon(theme, size, true, true));
        // A pressed box is drawn checked with the rollover border.
        checkBox.setPressedIcon(new CheckBoxIcon(theme, size, true, true));
    }

    /**
     * Skips the work when this theme is already installed. The thickness is read before setUI
     * replaces the delegate: a horizontal bar's height, or a vertical bar's width.
     */
    private static void applyScrollBar(JScrollBar scrollBar, Theme theme) {
        if (scrollBar.getClientProperty(BAR_THEME_KEY) == theme) return;
        // Keep the scrollbar's current thickness.
        Dimension preferred = scrollBar.getPreferredSize();
        int width = scrollBar.getOrientation() == Adjustable.HORIZONTAL ? preferred.height : preferred.width;
        scrollBar.setUI(new ThemedScrollBarUI(theme, width));
        scrollBar.putClientProperty(BAR_THEME_KEY, theme);
    }

    /**
     * Draws a rounded square inset by max(1, size/8), with a check mark placed at fractions of the
     * square's side. For size 16 the inset is 2 and the side is 11. The border uses labelText on
     * rollover and thumb otherwise.
     */
    private static final class CheckBoxIcon implements Icon {
        private final Theme theme; private final int size; private final boolean checked; private final boolean rollover;
        CheckBoxIcon(Theme theme, int size, boolean checked, boolean rollover) {
            this.theme = theme; this.size = size; this.checked = checked; this.rollover = rollover;
        }
        @Override public int getIconWidth() { return size; }
        @Override public int getIconHeight() { return size; }
        @Override public void paintIcon(Component component, Graphics graphics, int x, int y) {
            // Draws on a copy that is disposed in finally, so the hint and stroke changes do not
            // leak to the caller's Graphics.
            Graphics2D g = (Graphics2D) graphics.create();
            try {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                int inset = Math.max(1, size / 8); int diameter = size - inset * 2 - 1;
                g.setColor(theme.outline); g.fillRoundRect(x + inset, y + inset, diameter, diameter, 4, 4);
                g.setColor(rollover ? theme.labelText : theme.thumb);
                g.drawRoundRect(x + inset, y + inset, diameter, diameter, 4, 4);
                if (checked) {
                    // The stroke scales with size but is never thinner than 1.5.
                    g.setStroke(new BasicStroke(Math.max(1.5f, size / 8f),
                            BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    g.setColor(theme.focus);
                    int left = x + inset + diameter / 4, middle = x + inset + diameter * 2 / 5,
                        right = x + inset + diameter * 3 / 4, top = y + inset + diameter / 4,
                        mid = y + inset + diameter / 2, bottom = y + inset + diameter * 3 / 4;
                    g.drawLine(left, mid, middle, bottom); g.drawLine(middle, bottom, right, top);
                }
            } finally { g.dispose(); }
        }
    }

    /** Table cell and header renderer using the theme colors. */
    private static final class ThemedTableRenderer extends DefaultTableCellRenderer {
        /**
         * Not final, because applyTable retargets existing renderers to a new theme.
         */
        private Theme theme;
        private final boolean header;
        ThemedTableRenderer(Theme theme, boolean header) { this.theme = theme; this.header = header; }
        @Override public Component getTableCellRendererComponent(JTable table, Object value, boolean selected,
                boolean focus, int row, int column) {
            // Header cells never show a selection or focus state.
            super.getTableCellRendererComponent(table, value, header ? false : selected, header ? false : focus, row, column);
            // Must be opaque, otherwise the theme background is not painted.
            setOpaque(true);
            if (header) {
                setBackground(theme.surface); setForeground(theme.labelText);
                // Use the table header's font when available.
                Font tableFont = table == null || table.getTableHeader() == null ? getFont() : table.getTableHeader().getFont();
                if (tableFont != null) setFont(tableFont);
                setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 1, theme.hover),
                        BorderFactory.createEmptyBorder(1, 4, 1, 4)));
            } else {
                // Selected body cells take the table's selection background, which applyTable
                // sets.
                setBackground(selected && table != null ? table.getSelectionBackground() : theme.outline);
                setForeground(theme.focus);
            }
            return this;
        }
    }

    /** Scroll bar UI using the theme colors. */
    private static final class ThemedScrollBarUI extends BasicScrollBarUI {
        private final Theme theme; private final int width;
        ThemedScrollBarUI(Theme theme, int width) { this.theme = theme; this.width = width; }
        /**
         * Runs after super, because super loads the look-and-feel width. A non-positive width
         * keeps that default.
         */
        @Override protected void installDefaults() { super.installDefaults(); if (width > 0) scrollBarWidth = width; }
        /**
         * BasicScrollBarUI calls this during install, so these theme colors take the place of the
         * look-and-feel colors.
         */
        @Override protected void configureScrollBarColors() {
            trackColor = theme.surface; trackHighlightColor = theme.hover; thumbColor = theme.pressed;
            thumbHighlightColor = theme.pressed; thumbDarkShadowColor = theme.muted; thumbLightShadowColor = theme.pressed;
        }
        /**
         * Both arrow buttons use theme colors in the order BasicArrowButton expects: background,
         * shadow, dark shadow, highlight.
         */
        @Override protected JButton createDecreaseButton(int orientation) { return arrowButton(orientation); }
        @Override protected JButton createIncreaseButton(int orientation) { return arrowButton(orientation); }
        private JButton arrowButton(int orientation) {
            return new BasicArrowButton(orientation, theme.surface, theme.hover,
                    theme.thumb, theme.outline);
        }
    }
}

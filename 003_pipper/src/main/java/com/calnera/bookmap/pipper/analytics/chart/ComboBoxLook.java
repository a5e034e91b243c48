package com.calnera.bookmap.pipper.analytics.chart;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;

import javax.accessibility.Accessible;
import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.Painter;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicGraphicsUtils;
import javax.swing.plaf.basic.BasicLabelUI;

/*
 * Styles combo boxes to a theme: colors, Nimbus per-component overrides and a
 * renderer that paints its own cell ground and text.
 */
public final class ComboBoxLook {

    private ComboBoxLook() { }

    /*
     * List-cell padding derives from the font: a third of its point size,
     * at least 4 (12pt -> 4px, 16pt -> 5px).
     */
    public static int paddingFor(Font font) {
        // A null font gives 4. A 10pt font gives round(3.33) = 3, raised to 4, and 14pt gives
        // round(4.67) = 5.
        return font == null ? 4 : Math.max(4, Math.round(font.getSize2D() / 3f));
    }

    /* Selected-row color of framed selectors: 18% focus over the surface. */
    public static Color mixedBackground(Theme theme) {
        return Theme.blend(theme.focus, theme.surface, 0.18);
    }

    /*
     * Applies the theme colors, a Nimbus override table (text colors,
     * background, padding and the disabled background painter) and the
     * themed renderer. Framed combos also get a line border on their popup.
     */
    public static void apply(JComboBox box, Theme theme) {
        box.setForeground(theme.focus);
        box.setBackground(theme.surface);
        // Nimbus reads per-component overrides from the "Nimbus.Overrides" client property. Other
        // look and feels ignore it, so there only the setForeground/setBackground calls take
        // effect.
        UIDefaults reach = new UIDefaults();
        // Every listed state gets the same text color, so focus, hover and press never change it.
        for (String state : new String[] { "Enabled", "Disabled", "Focused",
                "Pressed", "MouseOver", "Selected" }) {
            reach.put("ComboBox[" + state + "].textForeground", theme.focus);
        }
        reach.put("ComboBox.foreground", theme.focus);
        reach.put("ComboBox.background", theme.surface);
        // The look-and-feel padding is copied with negative top and bottom clamped to 0. Without a
        // LAF value no padding override is made.
        Insets laf = UIManager.getInsets("ComboBox.padding");
        if (laf != null) {
            reach.put("ComboBox.padding", new Insets(
                    Math.max(0, laf.top), laf.left,
                    Math.max(0, laf.bottom), laf.right));
        }
        // the disabled state is filled with the theme surface
        reach.put("ComboBox[Disabled].backgroundPainter",
                (Painter<JComponent>) (g, c, w, h) -> {
                    g.setColor(theme.surface);
                    g.fillRect(0, 0, w, h);
                });
        box.putClientProperty("Nimbus.Overrides", reach);
        // Keys missing from the table still come from the Nimbus defaults.
        box.putClientProperty("Nimbus.Overrides.InheritDefaults", Boolean.TRUE);

        // The renderer is kept in a client property, so a repeated apply reuses it instead of
        // wrapping the themed renderer again.
        ComboRenderer cr = (ComboRenderer) box.getClientProperty(RENDERER_PROPERTY);
        // framed is fixed when the renderer is first built. FRAMED_PROPERTY must be set before the
        // first apply for cell padding and the mixed selection color.
        boolean framed = Boolean.TRUE.equals(box.getClientProperty(FRAMED_PROPERTY));
        if (cr == null) {
            cr = new ComboRenderer(box.getRenderer(), theme, framed);
            box.putClientProperty(RENDERER_PROPERTY, cr);
            box.setRenderer(cr);
        } else {
            cr.theme = theme; // live retheme of an already-installed renderer
        }
        // framed selectors: outline the popup each time it opens
        if (framed
                && box.getClientProperty(EDGE_PROPERTY) == null) {
            PopupMenuListener edge = new PopupMenuListener() {
                @Override public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                    // The first accessible child is taken as the popup. When it is not a
                    // JComponent, nothing is changed.
                    Accessible a = box.getUI().getAccessibleChild(box, 0);
                    // The renderer is looked up at open time, so the border follows a later
                    // retheme.
                    ComboRenderer r = (ComboRenderer) box.getClientProperty(RENDERER_PROPERTY);
                    if (a instanceof JComponent && r != null) {
                        ((JComponent) a).setBorder(BorderFactory.createLineBorder(r.theme.muted));
                    }
                }
                @Override public void popupMenuWillBecomeInvisible(PopupMenuEvent e) { }
                @Override public void popupMenuCanceled(PopupMenuEvent e) { }
            };
            box.putClientProperty(EDGE_PROPERTY, edge);
            box.addPopupMenuListener(edge);
        }
    }

    /*
     * Marks a combo as framed: padded cells, the mixed selection color and
     * a line border on the open popup.
     */
    public static final String FRAMED_PROPERTY = "lab.comboLook.framed";

    private static final String RENDERER_PROPERTY = "lab.comboLook.renderer";
    private static final String EDGE_PROPERTY = "lab.comboLook.edge";

    /*
     * Wraps the combo's original renderer, then sets the cell colors and
     * installs a label UI that paints the cell ground and text itself.
     */
    private static final class ComboRenderer implements ListCellRenderer {

        private final ListCellRenderer delegate;
        private Theme theme;
        /* framed cells get left/right padding from paddingFor(font) */
        private final boolean framed;
        private Border edges;
        /**
         * paddingFor never returns below 4, so -1 forces the border to be built on the first
         * framed cell.
         */
        private int edgesPad = -1;

        ComboRenderer(ListCellRenderer delegate, Theme theme, boolean framed) {
            this.delegate = delegate;
            this.theme = theme;
            this.framed = framed;
        }

        /*
         * Fills the cell with the color stored in the label's fill property
         * (the surface when absent) and draws enabled and disabled text alike
         * in the theme's focus color.
         */
        private final BasicLabelUI soloUi = new BasicLabelUI() {
            @Override
            public void update(Graphics g, JComponent c) {
                // FILL_PROPERTY is set per cell before painting, so the one shared UI paints each
                // row's own ground.
                Color ground = (Color) c.getClientProperty(FILL_PROPERTY);
                g.setColor(ground != null ? ground : theme.surface);
                g.fillRect(0, 0, c.getWidth(), c.getHeight());
                // The guard avoids a property change on every paint.
                if (!theme.focus.equals(c.getForeground())) {
                    c.setForeground(theme.focus);
                }
                paint(g, c);
            }
            @Override
            protected void paintEnabledText(JLabel l, Graphics g, String s, int x, int y) {
                g.setColor(theme.focus);
                BasicGraphicsUtils.drawStringUnderlineCharAt(g, s,
                        l.getDisplayedMnemonicIndex(), x, y);
            }
            @Override
            protected void paintDisabledText(JLabel l, Graphics g, String s, int x, int y) {
                g.setColor(theme.focus);
                BasicGraphicsUtils.drawStringUnderlineCharAt(g, s,
                        l.getDisplayedMnemonicIndex(), x, y);
            }
        };

        @Override
        public Component getListCellRendererComponent(
                JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // The delegate builds the cell first. Its colors and, for labels, its UI and border
            // are then overwritten.
            Component c = delegate.getListCellRendererComponent(
                    list, value, index, isSelected, cellHasFocus);
            // selected: mixed color on framed selectors, outline otherwise
            Color cell = isSelected
                    ? (framed ? mixedBackground(theme) : theme.outline)
                    : theme.surface;
            c.setForeground(theme.focus);
            c.setBackground(cell);
            if (c instanceof JLabel) {
                JLabel label = (JLabel) c;
                label.putClientProperty(FILL_PROPERTY, cell);
                // One soloUi serves every cell. It is reinstalled only when the cell carries
                // another UI, because setUI reinstalls the UI on each call.
                if (label.getUI() != soloUi) {
                    label.setUI(soloUi);
                }
                // Opaque marks the cell as covering its bounds, which matches the full fill in
                // update().
                label.setOpaque(true);
                if (framed) {
                    int pad = paddingFor(label.getFont());
                    if (pad != edgesPad) {
                        // The border is shared across cells and rebuilt only when the font gives a
                        // different padding.
                        edgesPad = pad;
                        edges = BorderFactory.createEmptyBorder(0, pad, 0, pad);
                    }
                    label.setBorder(edges);
                }
            }
            return c;
        }
    }

    private static final String FILL_PROPERTY = "lab.comboLook.fill";
}

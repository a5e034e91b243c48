package com.calnera.bookmap.pipper.analytics.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicToggleButtonUI;

/*
 * Renders a button as a small framed "chip" with a rounded outline:
 *
 *   rest       surface fill, pressed-tier border, thumb-colored text
 *   rollover   thumb-colored border, label-colored text
 *   selected   accent fill and accent border
 *
 * Unless the compact variant is installed, the UI also sets a padded empty
 * border and the theme's small font, and swaps the font weight with the
 * selection state. A ChangeListener keeps the text color and weight in sync
 * with the button model.
 */
public final class ChipButtonUI extends BasicToggleButtonUI {

    public static final String ACCENT_PROPERTY = "lab.chip.accent";

    private final Theme theme;
    private final Theme.Accent accent;
    private final int size;
    private final boolean compact;
    private ChangeListener changeListener;

    public ChipButtonUI(Theme theme, Theme.Accent accent, int size) {
        this(theme, accent, size, false);
    }

    /*
     * compact = true leaves the button's own border and font alone and keeps
     * a single font weight; only the colors and the frame are painted.
     */
    private ChipButtonUI(
            Theme theme, Theme.Accent accent, int size, boolean compact) {
        this.theme = theme;
        this.accent = accent;
        // Sizes below 13 are raised to 13, so the padding, font and arcs in this UI never derive
        // from a smaller value.
        this.size = Math.max(13, size);
        this.compact = compact;
    }

    /** One-call wiring used by the toolbar buttons. */
    public static <T extends AbstractButton> T applyChip(
            T button, Theme theme, Theme.Accent accent, int size) {
        button.setUI(new ChipButtonUI(theme, accent, size));
        return button;
    }

    /*
     * Installs the compact chip, once per theme, keeping the button's current
     * insets (as an empty border) and its font.
     */
    public static <T extends AbstractButton> T applyChip(
            T button, Theme theme, Theme.Accent accent) {
        // An installed chip with the same Theme instance (identity, not equals) is kept as is,
        // even if the accent differs. Any other UI, or a chip from another theme, is replaced.
        if (button.getUI() instanceof ChipButtonUI
                && ((ChipButtonUI) button.getUI()).theme == theme) {
            return button;
        }
        // Insets and font are read before setUI, since installing a UI can reset the border and
        // font.
        Insets i = button.getInsets();
        Font style = button.getFont();
        button.setUI(new ChipButtonUI(theme, accent, 13, true));
        // The old insets become an empty border, so spacing is kept while the old border's
        // painting is dropped.
        button.setBorder(BorderFactory.createEmptyBorder(
                i.top, i.left, i.bottom, i.right));
        if (style != null) {
            button.setFont(style);
        }
        return button;
    }

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        AbstractButton b = (AbstractButton) c;
        b.setOpaque(false); // the frame is painted in paint()
        b.setContentAreaFilled(false);
        b.setFocusPainted(true); // paintFocus draws the dashed ring
        b.setRolloverEnabled(true);
        if (!compact) {
            b.setBorder(BorderFactory.createEmptyBorder(
                    Theme.zoomedSize(4, size), Theme.zoomedSize(10, size),
                    Theme.zoomedSize(4, size), Theme.zoomedSize(10, size)));
            b.setFont(Theme.smallFont(size));
        }
        b.putClientProperty(ACCENT_PROPERTY, accent.name());
        // The listener is kept so uninstallUI can remove the same instance. A UI instance
        // therefore serves one button at a time.
        changeListener = e -> updateAppearance(b);
        b.addChangeListener(changeListener);
        // The first sync runs here, because no change event fires until the model changes.
        updateAppearance(b);
    }

    @Override
    public void uninstallUI(JComponent c) {
        if (changeListener != null) {
            ((AbstractButton) c).removeChangeListener(changeListener);
        }
        super.uninstallUI(c);
    }

    /*
     * Text color for an enabled chip: selected uses the accent on dark themes
     * and the label color otherwise, rollover uses the label color, rest uses
     * the thumb color.
     */
    Color foregroundFor(ButtonModel model) {
        if (model.isSelected()) {
            return theme.dark
                    ? theme.accentColor(accent) : theme.labelText;
        }
        return model.isRollover() ? theme.labelText : theme.thumb;
    }

    private void updateAppearance(AbstractButton b) {
        ButtonModel m = b.getModel();
        // Disabled chips always use the track color, whatever the selection or rollover state.
        Color fg = b.isEnabled()
                ? foregroundFor(m)
                : theme.track;
        // This runs on every model change (rollover, arm, press). The guard skips setForeground,
        // and its repaint, when the color is unchanged.
        if (!fg.equals(b.getForeground())) {
            b.setForeground(fg);
        }
        if (compact) {
            return;
        }
        // compare the face weight (isBoldFont), not only the style bit
        if (b.getFont() != null
                && Fonts.isBoldFont(b.getFont()) != m.isSelected()) {
            // The weight check stops a fresh font being set on every model event.
            b.setFont(Fonts.deriveWeight(b.getFont(), m.isSelected()));
        }
    }

    @Override
    public void paint(Graphics gr, JComponent c) {
        AbstractButton b = (AbstractButton) c;
        ButtonModel m = b.getModel();
        // This works on a copy, so the hint and stroke don't carry into super.paint's text
        // painting.
        Graphics2D g = (Graphics2D) gr.create();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            // The arc is a diameter: with zoomedSize(4, size) = 4 the arc is 8, a 4px corner
            // radius.
            double arc = compact ? 8 : Theme.zoomedSize(4, size) * 2.0;
            // The 0.5 offset and the 1px shrink centre the 1px stroke on pixels inside the bounds.
            // A width of 80 gives an outline from 0.5 to 79.5.
            RoundRectangle2D frame = new RoundRectangle2D.Double(
                    0.5, 0.5, c.getWidth() - 1.0, c.getHeight() - 1.0, arc, arc);
            // selected, or armed and pressed, takes the accent family;
            // everything else sits on the surface color
            boolean active = m.isSelected() || (m.isArmed() && m.isPressed());
            g.setColor(active ? theme.tint(accent) : theme.surface);
            g.fill(frame);
            g.setColor(active
                    ? theme.accentColor(accent)
                    : m.isRollover() ? theme.thumb : theme.pressed);
            g.setStroke(new BasicStroke(1f));
            g.draw(frame);
        } finally {
            g.dispose();
        }
        // Text and icon are drawn after the frame so they sit on top of the fill.
        super.paint(gr, c);
    }

    @Override
    protected void paintButtonPressed(Graphics g, AbstractButton b) {
        // the pressed state is drawn by paint()
    }

    @Override
    protected void paintFocus(Graphics g, AbstractButton b,
                              Rectangle viewRect, Rectangle textRect,
                              Rectangle iconRect) {
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(theme.accentColor(accent));
            g2.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT,
                    BasicStroke.JOIN_ROUND, 1f, new float[]{2f, 2f}, 0f));
            double arc = Theme.zoomedSize(4, size) * 2.0;
            // Inset 2.5 with size minus 5 puts the dashed ring 2px inside the frame on every side:
            // 2.5 + (w - 5) = w - 2.5.
            g2.draw(new RoundRectangle2D.Double(2.5, 2.5,
                    b.getWidth() - 5.0, b.getHeight() - 5.0, arc, arc));
        } finally {
            g2.dispose();
        }
    }
}

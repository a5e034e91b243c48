/*
 * Builds checkbox rows: an untitled checkbox on the west, a separate fitted label in the centre,
 * and an opaque panel that swaps its background between surface and hover colours as the pointer
 * enters and leaves. Clicks go straight to the caller's consumer, and a client property on the row
 * adds a paint-time overlay.
 */
package com.calnera.bookmap.pipper.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Checkbox rows: a checkbox with a wrapped label beside it, and a hover
 * fill that tracks the pointer over the row.
 */
public final class LabeledCheckRow {

    private LabeledCheckRow() {
    }

    /**
     * Builds a checkbox row with the default theme colors.
     */
    public static JComponent create(String text, boolean selected, String tip, int columnWidth, Consumer<Boolean> onChange) {
        // Passes ThemeColors.DEFAULT, which the full overload detects by identity to pick its
        // fixed hover colour.
        return create(text, selected, tip, columnWidth, onChange, ThemeColors.DEFAULT);
    }

    /**
     * Builds a checkbox row: checkbox + fitted label, a one-pixel empty
     * border above and below, and a hover fill.
     */
    public static JComponent create(String text, boolean selected, String tip,
                                    int columnWidth, Consumer<Boolean> onChange,
                                    ThemeColors colors) {
        // The checkbox carries no text; the visible text lives in the separate label so it can be
        // sized on its own.
        JCheckBox cb = new JCheckBox("", selected);
        Color surface = colors.surface;
        // Non-default themes blend each channel nine parts surface to one part foreground: surface
        // (40,40,40) with foreground (240,240,240) gives (60,60,60).
        Color hover = (colors == ThemeColors.DEFAULT)
                ? new Color(66, 74, 86)
                : new Color((surface.getRed() * 9 + colors.foreground.getRed()) / 10,
                            (surface.getGreen() * 9 + colors.foreground.getGreen()) / 10,
                            (surface.getBlue() * 9 + colors.foreground.getBlue()) / 10);
        cb.setOpaque(false);
        cb.setToolTipText(tip);
        cb.getAccessibleContext().setAccessibleName(text);
        // A null or empty tip falls back to the label text as the accessible description.
        cb.getAccessibleContext().setAccessibleDescription((tip == null || tip.isEmpty()) ? text : tip);
        // Reads the state after the click, so the consumer receives the new value.
        cb.addActionListener(e -> onChange.accept(cb.isSelected()));

        JLabel label = new JLabel(text);
        label.setForeground(colors.foreground);
        label.setLabelFor(cb);
        label.setToolTipText(tip);
        label.getAccessibleContext().setAccessibleName(text);
        label.getAccessibleContext().setAccessibleDescription((tip == null || tip.isEmpty()) ? text : tip);
        // The label gets the column width less 42 px, never under 120 px: a 300 px column yields
        // 258, a 100 px column yields 120.
        HtmlLabels.autoFit(label, Math.max(120, columnWidth - 42));

        JPanel row = new JPanel(new BorderLayout(6, 0)) {
            @Override
            protected void paintComponent(Graphics graphics) {
                super.paintComponent(graphics);
                // translucent amber overlay while logging is paused for this row
                if (Boolean.TRUE.equals(getClientProperty("pipper.pausedLogging"))) {
                    // Painted after the superclass fill, so it tints whichever background is
                    // current, hover included.
                    graphics.setColor(new Color(214, 157, 42, 48));
                    graphics.fillRect(0, 0, getWidth(), getHeight());
                }
            }
        };
        // Opaque so the superclass paints the background that the hover listener swaps.
        row.setOpaque(true);
        row.setBackground(surface);
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        row.setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 0));
        row.add(cb, BorderLayout.WEST);
        row.add(label, BorderLayout.CENTER);

        MouseAdapter hoverAndClick = new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                row.setBackground(hover);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                row.setBackground(surface);
            }
        };
        // Also registered on the checkbox and label: moving onto a child fires mouseExited on the
        // row, and the child's mouseEntered restores the hover fill.
        row.addMouseListener(hoverAndClick);
        cb.addMouseListener(hoverAndClick);
        label.addMouseListener(hoverAndClick);
        return row;
    }

    /**
     * Enables or disables the component and its direct children.
     */
    public static void setEnabledRecursive(JComponent component, boolean requestedEnabled) {
        // One level deep only; components nested inside the children keep their enabled state.
        component.setEnabled(requestedEnabled);
        if (component instanceof Container) {
            for (Component child : component.getComponents()) {
                child.setEnabled(requestedEnabled);
            }
        }
    }
}

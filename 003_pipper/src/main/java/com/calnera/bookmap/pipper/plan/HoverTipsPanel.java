/*
 * Builds a settings row holding a single hover-tips checkbox, plus a static helper that stacks a
 * left/right header above any content. The checkbox's initial state is read once from the
 * supplier, and its changes go to the given consumer. The constructor names the panel and its
 * checkbox so they can be found by name, then forces one font on the whole component tree.
 */
package com.calnera.bookmap.pipper.plan;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import com.calnera.bookmap.pipper.hud.HudToolbars;
import com.calnera.bookmap.pipper.ui.LabeledCheckRow;

/**
 * Settings control that switches Pipper's hover tips on or off.
 */
public final class HoverTipsPanel extends JPanel {

    public static final String HOVER_TIP_TEXT = "Show Pipper hover tips after holding the pointer still briefly. "
            + "Moving the pointer hides the tip and restarts the delay. "
            + "Off hides all Pipper hover tips, including the restore icon, Settings, "
            + "Playbook and Trade Log. Stats keeps its separate hover-content choice.";

    public HoverTipsPanel(
            Color background,
            int fontPt,
            BooleanSupplier enabled,
            Consumer<Boolean> enabledChanged,
            Function<String, String> tr
    ) {
        super(new BorderLayout());
        setName("pipper.hoverTips.control");
        setBackground(background);
        // Only the tip text goes through tr; the "Hover tips" label is passed as it stands.
        final JComponent row = LabeledCheckRow.create(
                "Hover tips",
                enabled.getAsBoolean(),
                tr.apply(HOVER_TIP_TEXT),
                200,
                enabledChanged
        );
        // Only the row's direct children are scanned, so a checkbox nested deeper inside the
        // created row keeps its own name.
        for (final java.awt.Component child : row.getComponents()) {
            if (child instanceof JCheckBox) {
                child.setName("pipper.hoverTips");
            }
        }
        add(row, BorderLayout.CENTER);
        // This runs after the row is added so the recursive pass reaches every child, and the size
        // never drops below 13 pt, so a fontPt of 9 still gives 13.
        applyFont(this, new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(13, fontPt)));
    }

    /**
     * Puts a header built from a leading and a right-aligned trailing component above
     * the given content.
     */
    public static JComponent buildRow(
            JComponent content,
            JComponent leading,
            JComponent trailing,
            Color background
    ) {
        final JPanel left = new JPanel(new BorderLayout());
        left.setBackground(background);
        left.add(leading);

        // This keeps JPanel's default FlowLayout so the cast below can switch it to right
        // alignment.
        final JPanel right = new JPanel();
        right.setBackground(background);
        right.add(trailing);
        final JPanel header = HudToolbars.createToolbar(left, right, background);
        ((FlowLayout) right.getLayout()).setAlignment(FlowLayout.RIGHT);

        final JPanel row = new JPanel(new BorderLayout());
        row.setBackground(background);
        // The header sits on top, and the content fills the remaining space.
        row.add(header, BorderLayout.NORTH);
        row.add(content, BorderLayout.CENTER);
        return row;
    }

    private static void applyFont(Component component, Font font) {
        component.setFont(font);
        if (component instanceof Container) {
            for (final Component child : ((Container) component).getComponents()) {
                applyFont(child, font);
            }
        }
    }
}

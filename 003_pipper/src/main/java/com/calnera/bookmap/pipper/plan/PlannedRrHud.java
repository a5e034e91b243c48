package com.calnera.bookmap.pipper.plan;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The "Planned R:R" strip. It shows the text of a supplier, and hides
 * itself while the supplier has nothing to show.
 */
public final class PlannedRrHud {

    /** The label's component name. */
    public static final String HUD_NAME = "pipper.hud.plannedRr";

    private final JLabel label;
    private final JPanel panel = new JPanel(new BorderLayout());
    private final Supplier<String> textSupplier;

    public PlannedRrHud(JLabel label, Supplier<String> textSupplier,
                        String description, Color background) {
        this.label = label;
        this.textSupplier = textSupplier;
        label.setName(HUD_NAME);
        label.setToolTipText(description);
        label.getAccessibleContext().setAccessibleDescription(
                "Planned R:R: reward to risk from your drawn plan only, the drawn "
                        + "stop and drawn targets on the chart, whatever orders are working. The "
                        + "big number is all exits combined, each weighted by its contracts, over "
                        + "the drawn stop risk. The farthest drawn target over the drawn stop shows "
                        + "beside it. After Lock in it reads the locked plan.");
        panel.setBackground(background);
        panel.setBorder(BorderFactory.createEmptyBorder(2, 16, 0, 16));
        panel.add(label, BorderLayout.CENTER);
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The supplier is called once during construction, so it must already work here. An empty
        // text starts the strip hidden.
        refresh();
    }

    /** The host panel. */
    public JPanel getPanel() { return panel; }

    /** The inner label. */
    public JLabel getLabel() { return label; }

    /**
     * Re-read the supplier and update the label text and visibility; an
     * empty or null text hides the strip.
     */
    public void refresh() {
        String text = textSupplier.get();
        boolean show = text != null && !text.isEmpty();
        // The supplier's text goes in unescaped, so any markup in it is rendered as HTML.
        label.setText(show ? "<html>" + text + "</html>" : "");
        // Cleared with the hide, so a hidden strip announces nothing.
        label.getAccessibleContext().setAccessibleName(show ? "Planned R:R" : null);
        panel.setVisible(show);
    }
}

package com.calnera.bookmap.pipper.plan;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Insets;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import com.calnera.bookmap.pipper.ui.PlaceholderComboBox;
import com.calnera.bookmap.pipper.ui.WrapLayout;

/**
 * The HUD's setup-selector row: a {@code Setup:} combo box plus a <em>playbook button</em> that
 * opens the playbook for the current setup. The row is shown only while the host reports it
 * available.
 *
 * <p>Everything the row needs comes through the {@link SetupHost} bridge. Selection state is
 * re-read through the bridge on every {@link #refresh()}.
 */
public final class SetupRow extends JPanel {

    /** Playbook button label. */
    public static final String PLAYBOOK_LABEL = "Playbook";

    /** Playbook button tooltip. */
    public static final String PLAYBOOK_TOOLTIP = "Open this setup's playbook: your definition, image and results.";

    private final SetupHost host;
    private final JLabel setupLabel = new JLabel("Setup:");
    private final JComboBox<String> setupCombo = new PlaceholderComboBox<>();
    private final JButton playbookButton = createPlaybookButton();
    /** Set while {@link #refresh()} repopulates the combo, so its listener ignores those changes. */
    private boolean repainting;

    /**
     * Builds the row.
     *
     * @param host the bridge to the readout's setup state and actions
     * @param background the readout's background color
     * @param fontPx the readout text size (floored to 12)
     */
    public SetupRow(SetupHost host, Color background, int fontPx) {
        // Wraps the label, combo and button onto further rows when the readout is narrow, with 8
        // px horizontal gaps.
        super(new WrapLayout(8, 0));
        if (host == null) {
            throw new IllegalArgumentException("host");
        }
        this.host = host;
        setBackground(background);
        setBorder(BorderFactory.createEmptyBorder(2, 14, 4, 16));

        setupLabel.setForeground(new Color(150, 160, 175));
        // The text size is floored at 12 px: a fontPx of 9 gives 12, a fontPx of 16 gives 16.
        setupLabel.setFont(new Font("SansSerif", Font.BOLD, Math.max(12, fontPx)));

        setupCombo.setFont(new Font("SansSerif", Font.PLAIN, Math.max(12, fontPx)));
        // Not focusable, so using the combo leaves keyboard focus where it was.
        setupCombo.setFocusable(false);
        setupCombo.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Tooltip shows the default setup's display name.
        setupCombo.setToolTipText(host.displayNameOf(host.getDefaultSetup()));
        setupCombo.addActionListener(event -> {
            // refresh() sets the model and selection programmatically, and those changes must not
            // be sent back to the host as user choices.
            if (repainting) {
                return;
            }
            String chosen = setupCombo.getSelectedItem() == null ? null : setupCombo.getSelectedItem().toString();
            // Choosing the host's selected setup passes null instead of its name.
            host.applySetup(chosen != null && !host.getSelectedSetup().equals(chosen) ? chosen : null);
        });

        playbookButton.setFont(new Font("SansSerif", Font.PLAIN, Math.max(12, fontPx)));
        // The tooltip text goes through displayNameOf, which also localizes plain text.
        playbookButton.setToolTipText(host.displayNameOf(PLAYBOOK_TOOLTIP));
        playbookButton.addActionListener(event -> host.openPlaybook(host.getSavedSetup()));

        // Runs before the children are added, so the row starts with the host's items, selection
        // and visibility.
        refresh();
        add(setupLabel);
        add(setupCombo);
        add(playbookButton);
    }

    /** The playbook button factory. */
    public static JButton createPlaybookButton() {
        JButton button = new JButton(PLAYBOOK_LABEL);
        // A fixed component name, independent of the caption.
        button.setName("pipper.hud.playbook");
        button.setFocusable(false);
        button.setMargin(new Insets(1, 6, 1, 6));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        button.getAccessibleContext().setAccessibleName("Open this setup's playbook");
        return button;
    }

    /** @return the setup combo box */
    public JComboBox<String> getSetupCombo() {
        return setupCombo;
    }

    /** @return the playbook button */
    public JButton getPlaybookButton() {
        return playbookButton;
    }

    /**
     * Repopulates and re-selects the combo from the host's current setup state, and shows or
     * hides the whole row to match availability.
     */
    public void refresh() {
        boolean available = host.isAvailable();
        setupLabel.setVisible(available);
        setupCombo.setVisible(available);
        // Hiding the panel hides the playbook button too, since it has no visibility setting of
        // its own.
        setVisible(available);
        if (!available) {
            return;
        }
        repainting = true;
        try {
            List<String> names = host.getSetupNames();
            // The model is replaced only when names or their order differ. An unchanged list keeps
            // the existing model and skips a rebuild.
            boolean changed = setupCombo.getItemCount() != names.size();
            for (int i = 0; !changed && i < names.size(); i++) {
                changed = !names.get(i).equals(setupCombo.getItemAt(i));
            }
            if (changed) {
                setupCombo.setModel(new DefaultComboBoxModel<>(names.toArray(new String[0])));
            }
            // A saved setup is "what's applied now"; with none saved, show the selected one.
            String shown = host.getSavedSetup();
            // A saved setup that is not in the offered names falls back to the selected setup.
            setupCombo.setSelectedItem(shown != null && names.contains(shown)
                    ? shown : host.getSelectedSetup());
        } finally {
            // Cleared in finally, so an exception from the host cannot leave the combo ignoring
            // the user.
            repainting = false;
        }
    }

    /** The bridge a {@link SetupRow} reads setup state and routes actions through. */
    public interface SetupHost {

        /** @return whether the setup selector should show at all */
        boolean isAvailable();

        /** @return the setup names the combo offers */
        List<String> getSetupNames();

        /** @return the setup currently selected */
        String getSelectedSetup();

        /** @return the setup the current trade is applied under, or null */
        String getSavedSetup();

        /**
         * Routes a combo change.
         *
         * @param setup the chosen setup, or null
         */
        void applySetup(String setup);

        /**
         * @param internalName a setup's internal id or a text to localize
         * @return its display text
         */
        String displayNameOf(String internalName);

        /** @return the built-in default setup name */
        String getDefaultSetup();

        /**
         * The playbook button hook — opens the playbook for {@code setupName}. Defaults to a no-op.
         *
         * @param setupName the setup whose playbook to open
         */
        default void openPlaybook(String setupName) {
        }
    }
}

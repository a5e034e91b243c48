package com.calnera.bookmap.pipper.plan;

import java.awt.Color;
import java.awt.Font;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.MutableComboBoxModel;

import com.calnera.bookmap.pipper.ui.PlaceholderComboBox;

/**
 * A closed-trade HUD card's <b>Setup line</b>: the trade's setup dropdown with
 * its playbook launcher, on one row. A change is saved through the host
 * immediately.
 * <p>
 * {@link #refresh()} swaps the combo's tooltip to the host's disabled reason;
 * {@link #stateMessage(boolean, boolean, boolean)} builds that reason from the
 * trade's lock states.
 * </p>
 *
 * <h3>Threading</h3>
 * All methods EDT-only.
 */
public final class SetupCard extends JPanel {

    /** The combo's tooltip while editable. */
    public static final String SETUP_HINT
            = "Set or change this trade's setup. Saved to your Trade Log.";

    /**
     * The combo's data and write-through: the selectable setups, the trade's
     * saved setup, why saving is disabled, and the save itself.
     */
    public interface SetupCardHost {

        /** @return whether the card should show at all. */
        boolean isAvailable();

        /** @return the selectable setups. */
        List<String> getSetupOptions();

        /** @return the trade's saved setup. */
        String getSetup();

        /**
         * @return a one-sentence reason when saves are disabled, or null when
         *         editable — typically {@link SetupCard#stateMessage}.
         */
        String getDisabledReason();

        /** Saves {@code setup} for the trade. EDT-only. */
        void setSetup(String setup);

        /** @return the tooltip text for {@code text}. */
        String getTooltip(String text);

        /**
         * Opens the setup's playbook. Default does nothing.
         *
         * @param setupName the trade's setup
         */
        default void openPlaybook(String setupName) {
        }
    }

    private final SetupCardHost host;

    private final JComboBox<String> setupCombo = new PlaceholderComboBox<>();
    private final JLabel setupLabel = new JLabel("Setup:");

    /** The playbook launcher (see {@link SetupRow#createPlaybookButton()}). */
    private final JButton playbookButton = SetupRow.createPlaybookButton();

    /** Guards model rebuilds and the selection shuffle against their events. */
    private boolean updating;

    /**
     * The reason a trade's setup can't be changed.
     *
     * @return the one-sentence reason, or null when the row is editable
     */
    public static String stateMessage(boolean reviewed, boolean notSaved, boolean saveLost) {
        // The reviewed lock wins, then not saved, then a lost save. stateMessage(true, true, true)
        // returns the reviewed sentence.
        if (reviewed) {
            return "This trade is marked reviewed. Unlock it in the Trade Log to change its setup.";
        }
        if (notSaved) {
            // The sentence is shared with QuickReviewCard, so both rows say the same thing.
            return QuickReviewCard.NOT_SAVED_TRADE_HINT;
        }
        return saveLost ? QuickReviewCard.NOT_SAVED_RETRY_HINT : null;
    }

    /**
     * The tick reason matching a {@link #stateMessage}; any other non-null
     * message reads as the retry hint.
     *
     * @return the one-sentence tick reason, or null when unlocked
     */
    public static String tickMessage(String stateMessage) {
        if (stateMessage == null) {
            return null;
        }
        // Messages are recognised by exact text against stateMessage's outputs. Any other non-null
        // text, including a custom one, maps to the retry hint.
        if (stateMessage.equals(stateMessage(true, false, false))) {
            return "This trade is marked reviewed. Unlock it in the Trade Log to change its ticks.";
        }
        return stateMessage.equals(stateMessage(false, true, false))
                ? "This trade was not saved, so its ticks can't be changed." : QuickReviewCard.NOT_SAVED_RETRY_HINT;
    }

    /**
     * @param host the card's data and write-through
     */
    public SetupCard(SetupCardHost host, Color background, int fontSize) {
        // QuickReviewCard moves this card's three components into its own panel, and this layout
        // then has nothing left to arrange.
        super(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 8, 0));
        if (host == null) {
            throw new IllegalArgumentException("host");
        }
        this.host = host;
        setName("pipper.hud.cardSetup");
        setBackground(background);
        setBorder(BorderFactory.createEmptyBorder(2, 14, 4, 16));

        setupLabel.setForeground(new Color(150, 160, 175));
        // Raised to at least 12 px, matching QuickReviewCard.applyFontSize.
        setupLabel.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(12, fontSize)));
        setupLabel.setLabelFor(setupCombo);

        setupCombo.setName("pipper.hud.cardSetupCombo");
        setupCombo.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(12, fontSize)));
        setupCombo.setFocusable(false);
        setupCombo.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
        setupCombo.getAccessibleContext().setAccessibleName("Setup for this closed trade");
        // Selection changes made during refresh or selectSetup are ignored here. A null item never
        // saves, and a selection equal to the saved setup is not re-saved.
        setupCombo.addActionListener(ignored -> {
            if (updating) {
                return;
            }
            Object item = setupCombo.getSelectedItem();
            if (item != null && !item.toString().equals(host.getSetup())) {
                host.setSetup(item.toString());
            }
        });

        playbookButton.setFont(setupCombo.getFont());
        // This tooltip is set once here and refresh never changes it.
        playbookButton.setToolTipText(host.getTooltip("Open this setup's playbook: your definition, image and results."));
        // The saved setup is passed, not the shown item; the two match after each refresh.
        playbookButton.addActionListener(ignored -> host.openPlaybook(host.getSetup()));

        add(setupLabel);
        add(setupCombo);
        add(playbookButton);
        // Runs after the listener is bound, under the guard, so the first selection writes
        // nothing.
        refresh();
    }

    /** @return the Setup combo. */
    public JComboBox<String> getSetupCombo() {
        return setupCombo;
    }

    /** @return the "Setup:" label. */
    public JLabel getSetupLabel() {
        return setupLabel;
    }

    /** @return the playbook launcher. */
    public JButton getPlaybookButton() {
        return playbookButton;
    }

    /**
     * Moves {@code combo} to a setup that changed from {@code previous} to
     * {@code current}, with the caller's updating guard set while selecting.
     * A value the combo lacks is added when its model is mutable.
     *
     * @param fallbackSetup the item to select when {@code current} is null
     * @param busy          reads the caller's updating guard
     * @param setBusy       sets that guard
     * @return {@code previous} when the combo can't show the value, else {@code current}
     */
    public static String selectSetup(JComboBox<String> combo,
            String previous, String current, String fallbackSetup,
            BooleanSupplier busy, Consumer<Boolean> setBusy) {
        // An unchanged value returns current without touching the combo, as does a null combo.
        if (combo == null || Objects.equals(previous, current)) {
            return current;
        }
        // value is compared below, so fallbackSetup must be non-null whenever current may be null.
        String value = current == null ? fallbackSetup : current;
        boolean selectable = false;
        for (int i = 0; !selectable && i < combo.getItemCount(); i++) {
            selectable = value.equals(combo.getItemAt(i));
        }
        // A value the combo can't hold returns previous, so the caller keeps tracking what the
        // combo actually shows.
        if (!selectable && !(combo.getModel()
                instanceof MutableComboBoxModel)) {
            return previous;
        }
        // The caller's guard state is restored rather than cleared, so an outer guarded pass stays
        // guarded.
        boolean wasBusy = busy.getAsBoolean();
        setBusy.accept(true);
        try {
            if (!selectable) {
                ((MutableComboBoxModel<String>) combo.getModel())
                        .addElement(value);
            }
            // Under the guard this selection does not reach host.setSetup.
            combo.setSelectedItem(value);
        } finally {
            setBusy.accept(wasBusy);
        }
        // current is returned even when fallbackSetup was shown, since only the value matters to
        // the caller.
        return current;
    }

    /**
     * Rebuilds the combo from the host: visibility, the model (only when the
     * options changed), the selection, and the disabled reason as the tooltip.
     */
    public void refresh() {
        boolean visible = host.isAvailable();
        setVisible(visible);
        // A hidden card skips all model work and leaves the guard untouched.
        if (!visible) {
            return;
        }
        updating = true;
        try {
            List<String> options = host.getSetupOptions();
            // Options are compared in order, and the model is replaced only on a difference in
            // count or text.
            boolean changed = setupCombo.getItemCount() != options.size();
            for (int i = 0; !changed && i < options.size(); i++) {
                changed = !options.get(i).equals(setupCombo.getItemAt(i));
            }
            if (changed) {
                setupCombo.setModel(new DefaultComboBoxModel<>(options.toArray(new String[0])));
            }

            String setup = host.getSetup();
            setupCombo.setSelectedItem(setup);

            // A null reason means editable, and that is the only case where the combo is enabled.
            String disabled = host.getDisabledReason();
            setupCombo.setEnabled(disabled == null);
            setupCombo.setToolTipText(host.getTooltip(disabled == null ? SETUP_HINT : disabled));
        } finally {
            updating = false;
        }
    }
}

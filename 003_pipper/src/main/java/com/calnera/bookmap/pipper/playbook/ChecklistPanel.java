package com.calnera.bookmap.pipper.playbook;

import com.calnera.bookmap.pipper.ui.LabeledCheckRow;
import com.calnera.bookmap.pipper.ui.ThemeColors;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.util.Objects;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The checklist part of the journal panel: a header and one row per item
 * when an answer resolves for the current setup and trade; otherwise hidden.
 *
 * <p>The panel keeps its own state and {@link #update} rebuilds only when
 * its inputs changed (setup name, trade key, stored state, or the host's
 * setup snapshot or note), so a repeated signal never rewrites the ticks
 * made on it.
 */
public final class ChecklistPanel extends JPanel {

    /** Default tooltip of the checklist rows. */
    public static final String HINT =
            "Tick what was true on this trade. Saved with the trade; editing the"
                    + " setup's checklist later never changes it.";

    /**
     * Everything the panel asks of the live app, in one place.
     */
    public interface ChecklistHost {
        /**
         * update compares this by identity. A changed setup is noticed only when a different
         * object is returned.
         */
        Checklists currentSetup();

        /** Tooltip for the rows, given the note or the default hint. */
        default String orDefault(String note) {
            // Returns its argument unchanged. rebuild passes the note, or HINT when there is none.
            return note;
        }

        /**
         * A note that, when not null, disables ticking and serves as the
         * rows' tooltip. Default null.
         */
        default String note() {
            return null;
        }

        /** Persist the updated answer state. Called by the tick handler. */
        void save(String newState);
    }

    private final ChecklistHost host;
    private final ThemeColors look;
    private final Font font;
    private final JLabel header = new JLabel();
    private final JPanel itemsPanel = new JPanel();
    private String setupName;
    private String tradeKey;
    private String checklistState;
    private boolean rebuilding;
    // True once rebuild() has run; update() compares inputs only after that.
    private boolean built;
    /**
     * Set by a local tick until an update with changed inputs arrives;
     * savedState holds the state from before the first such tick, so
     * re-delivering it does not undo the tick.
     */
    private boolean dirty;
    private String savedState;
    // Setup and note the displayed rows were built against.
    private Checklists snapshot;
    private String savedNote;

    public ChecklistPanel(ChecklistHost host, ThemeColors look, Font font) {
        if (host == null || look == null) {
            throw new IllegalArgumentException("host/look");
        }
        this.host = host;
        this.look = look;
        this.font = font;
        setName("pipper.checklist");
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setOpaque(false);
        setAlignmentX(LEFT_ALIGNMENT);
        header.setForeground(look.mutedText);
        header.setFont(font);
        header.setAlignmentX(LEFT_ALIGNMENT);
        itemsPanel.setLayout(new BoxLayout(itemsPanel, BoxLayout.Y_AXIS));
        itemsPanel.setOpaque(false);
        itemsPanel.setAlignmentX(LEFT_ALIGNMENT);
        add(header);
        add(itemsPanel);
        setVisible(false);
    }

    /** The look derivation from the panel colors. */
    public static ThemeColors buildColors(Color panel, Color panelBorder,
                                          Color field, Color border) {
        return new ThemeColors(panel, panelBorder, field, field, border, field, panel);
    }

    /** The answer state the panel currently carries. */
    public String getChecklistState() {
        return checklistState;
    }

    public String getSetupName() {
        return setupName;
    }

    /**
     * Re-render for the given setup, trade and stored state. Rebuilds only
     * when one of these or the host's setup or note changed, so a repeated
     * signal never discards a tick already made.
     */
    public void update(String setupName, String tradeKey, String checklistState) {
        // Each flag requires the one before, so sameSnapshot means name, key, setup object and
        // note all match, and a first call never matches.
        boolean sameName = built && java.util.Objects.equals(setupName, this.setupName);
        boolean sameKey = sameName && java.util.Objects.equals(tradeKey, this.tradeKey);
        boolean sameSnapshot = sameKey && host.currentSetup() == snapshot
                && java.util.Objects.equals(host.note(), savedNote);
        // While a local tick is pending, the pre-tick state arriving again for
        // the same inputs must not undo it.
        if (sameSnapshot && dirty && java.util.Objects.equals(checklistState, savedState)) {
            return;
        }
        // Any other arrival ends the pending tick. An echo of the state this panel saved then
        // matches checklistState below and skips the rebuild.
        dirty = false;
        if (sameSnapshot
                && java.util.Objects.equals(checklistState, this.checklistState)) {
            return;
        }
        this.setupName = setupName;
        this.tradeKey = tradeKey;
        this.checklistState = checklistState;
        rebuild();
    }

    private void rebuild() {
        rebuilding = true;
        try {
            // Set first, so update compares inputs even if the host calls below throw.
            built = true;
            itemsPanel.removeAll();
            snapshot = host.currentSetup();
            savedNote = host.note();
            ChecklistEvaluator.AnswerResult result =
                    ChecklistEvaluator.resolveAnswer(checklistState, setupName, snapshot);
            // With no resolved answer the whole panel, header included, stays hidden.
            setVisible(result != null);
            if (result == null) {
                return;
            }
            header.setText("Checklist: " + ChecklistEvaluator.describeResult(result));
            String hint = savedNote;
            String tip = host.orDefault(hint == null ? HINT : hint);
            for (ChecklistEvaluator.Tick tick : result.answer.ticks) {
                // Answer and key per row; the answer is the fallback when no
                // stored one is found on a click.
                ChecklistEvaluator.Answer snapshotAnswer = result.answer;
                String key = tick.key;
                JComponent box = LabeledCheckRow.create(tick.label, tick.ticked, tip,
                        Math.max(240, font.getSize() * 24),
                        b -> onToggle(snapshotAnswer, key, b), look);
                box.setName("pipper.checklist.item");
                applyFont(box, font);
                // Rows are enabled only without a note; the tick handler
                // checks the note again.
                LabeledCheckRow.setEnabledRecursive(box, hint == null);
                itemsPanel.add(box);
            }
        } finally {
            rebuilding = false;
            // Repair the layout even if host access or row construction throws.
            revalidate();
            repaint();
        }
    }

    /** Write the tick back by key into the stored answer state. */
    private void onToggle(ChecklistEvaluator.Answer snapshot, String key, boolean ticked) {
        // Row construction may fire the callback while setting the initial tick. That must not
        // write.
        if (rebuilding) {
            return;
        }
        if (host.note() != null) {
            // With a note the ticks must not write. Rebuild on a later Swing
            // turn rather than inside this row's own change event, which
            // restores the stored ticks.
            SwingUtilities.invokeLater(this::rebuild);
            return;
        }
        ChecklistEvaluator.Answer latest =
                ChecklistEvaluator.findAnswer(checklistState, setupName, host.currentSetup());
        // The latest stored answer keeps ticks saved since the rows were built. The row's snapshot
        // is used only when none is found.
        ChecklistEvaluator.Answer base = latest != null ? latest : snapshot;
        // savedState records only the state from before the first tick of a series. Later ticks
        // leave it alone.
        if (!dirty) {
            savedState = checklistState;
            dirty = true;
        }
        checklistState = ChecklistEvaluator.upsertAnswer(checklistState,
                base.withTicked(key, ticked));
        header.setText("Checklist: " + ChecklistEvaluator.describeResult(
                ChecklistEvaluator.resolveAnswer(checklistState, setupName, host.currentSetup())));
        // The panel's own state is updated before the host saves, so an echoed update finds it
        // equal.
        host.save(checklistState);
    }

    /**
     * Applies the font to the row and to every nested child, since the row is built from several
     * components.
     */
    private static void applyFont(Component component, Font font) {
        component.setFont(font);
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                applyFont(child, font);
            }
        }
    }
}

package com.calnera.bookmap.pipper.plan2;

import com.calnera.bookmap.pipper.ui.PlaceholderComboBox;
import com.calnera.bookmap.pipper.ui.SettingsPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;

/**
 * Builds the Plan Setup settings sections into a SettingsPanel. It keeps every listener and
 * binding it adds as a cleanup so that dispose can undo them.
 */
public final class PlanPanel {

    public static final String PLAN_SETUP_TITLE = "Plan Setup";
    public static final String SIZE_HINT = "Size, levels and risk for the drawn plan.";
    public static final String DEFAULTS_NOTE = "Stop, Target and Contracts to RN also set the defaults for your next live trade. An open trade keeps its plan.";
    public static final String SIZE_SECTION = "Size and levels";
    public static final String RISK_SECTION = "Risk";
    public static final String EXITS_SECTION = "Exits";
    public static final String CHART_SECTION = "Chart hint";
    public static final String LOCK_SECTION = "Lock in";

    private JSpinner contracts;
    private SettingsPanel.SettingRow ladder;
    private SettingsPanel panel;
    private final List<JSpinner> spinners = new ArrayList<>();
    private final List<Runnable> cleanups = new ArrayList<>();

    /**
     * Supplies the font, tooltips and $/pt presets, and tracks the spinners and combos this panel
     * creates. getFont may return null, in which case fonts are left as they are.
     */
    public interface PanelHost {
        Font getFont();
        String getTooltip(String key);
        void registerSpinner(JSpinner spinner);
        String[] getComboItems();
        int getSelectedIndex();
        void registerCombo(JComboBox<String> combo);
        void unregisterCombo(JComboBox<String> combo);
    }

    private PlanPanel() {}

    /**
     * Order matters: buildPlanSection sets this.contracts, and the sizing listener in
     * buildRiskSection reads it when the risk-neutral toggle changes.
     */
    public static PlanPanel create(SettingsPanel panel, SettingsBinder binder, PanelHost host) {
        PlanPanel planPanel = new PlanPanel();
        planPanel.panel = panel;
        planPanel.buildPlanSection(panel, binder, host);
        planPanel.buildRiskSection(panel, binder, host);
        planPanel.buildExitSection(panel, binder, host);
        planPanel.buildLockSection(panel, binder, host);
        planPanel.buildChartSection(panel, binder, host);
        return planPanel;
    }

    private void buildPlanSection(SettingsPanel panel, SettingsBinder binder, PanelHost host) {
        this.applyFontIfSet(panel.addLabel(PLAN_SETUP_TITLE), deriveBold(host.getFont()));
        this.applyFontIfSet(panel.addMutedText(SIZE_HINT), host.getFont());
        this.applyFontIfSet(panel.addLabel(SIZE_SECTION), deriveBold(host.getFont()));

        JSpinner stopSpinner = configureSpinner(binder.createSpinner(SettingsBinder.SettingKind.STOP_TICKS), "Stop (ticks)", "100000", host);
        JSpinner targetSpinner = configureSpinner(binder.createSpinner(SettingsBinder.SettingKind.TARGET_TICKS), "Target (ticks)", "100000", host);
        this.contracts = configureSpinner(binder.createSpinner(SettingsBinder.SettingKind.CONTRACTS), "Contracts", "100000", host);
        // Risk-neutral sizing decides contracts itself, so a typed Contracts count could
        // only contradict it or be silently ignored -- disable the editor while it is on.
        this.contracts.setEnabled(!binder.riskNeutralSizingModel.isSelected());
        JSpinner rnContracts = configureSpinner(binder.createSpinner(SettingsBinder.SettingKind.RN_CONTRACTS), "Contracts to RN", "100000", host);
        this.applyFontIfSet(panel.addRow("Stop (ticks)", stopSpinner), host.getFont());
        this.applyFontIfSet(panel.addRow("Target (ticks)", targetSpinner), host.getFont());
        this.applyFontIfSet(panel.addRow("Contracts", this.contracts), host.getFont());
        this.applyFontIfSet(panel.addRow("Contracts to RN", rnContracts), host.getFont());

        JComboBox<String> combo = new PlaceholderComboBox<>(host.getComboItems());
        combo.setSelectedIndex(host.getSelectedIndex());
        combo.setToolTipText(host.getTooltip("Preset $/pt for planning risk/reward, remembered per symbol. This sets the SAME per-symbol value as the HUD's Override $/pt dropdown. To make it drive LIVE P&L too, turn on \"Override $/pt\" in the HUD readout window (the home for the override)."));
        host.registerCombo(combo);
        this.cleanups.add(() -> host.unregisterCombo(combo));
        this.applyFontIfSet(panel.addRow("Risk $/point", combo), host.getFont());

        // Stop, Target and Contracts to RN are also the defaults for the next live trade;
        // an open trade keeps the plan it opened with.
        this.applyFontIfSet(panel.addMutedText(DEFAULTS_NOTE), host.getFont());
    }

    private void buildRiskSection(SettingsPanel panel, SettingsBinder binder, PanelHost host) {
        this.applyFontIfSet(panel.addLabel(RISK_SECTION), deriveBold(host.getFont()));
        panel.add(addToggle("Risk-neutral sizing", binder.riskNeutralSizingModel,
                host.getTooltip(RISK_NEUTRAL_TIP), host));
        // On sizes contracts to the budget, so the typed Contracts value would be ignored:
        // disable it while risk-neutral sizing is on.
        java.awt.event.ItemListener sizingGate = e -> contracts.setEnabled(!binder.riskNeutralSizingModel.isSelected());
        // The listener reads the contracts field, not a captured local, so buildPlanSection must
        // already have run.
        binder.riskNeutralSizingModel.addItemListener(sizingGate);
        this.cleanups.add(() -> binder.riskNeutralSizingModel.removeItemListener(sizingGate));
        // Risk budget is what risk-neutral sizing sizes to, so it is configured here beside it.
        JSpinner budget = new JSpinner(binder.maxContractsModel);
        // When the host font is non-null, configureSpinner below re-fits the spinner and replaces
        // this 80-pixel width. The width only survives when the font is null.
        Dimension wide = new Dimension(80, budget.getPreferredSize().height);
        budget.setPreferredSize(wide);
        budget.setMaximumSize(wide);
        // Sized to 10M so the full-scale witness string fits.
        configureSpinner(budget, "Risk budget ($)", "10,000,000", host);
        this.applyFontIfSet(panel.addRow("Risk budget ($)", budget), host.getFont());
        // Emergency stop: your working stop order is then NOT your plan. It is an
        // emergency stop you exit by hand at your PLANNED exit. Pipper then prices
        // the trade's planned risk and planned R:R off that exit instead of the stop.
        SettingsPanel.SettingRow emRow = addToggle("Emergency stop", binder.emergencyStopModel,
                host.getTooltip("Off (the default): your stop order is your planned stop. On: your stop order is an emergency stop for when things go wrong, and you plan to exit by hand at your Planned exit. Pipper then measures planned risk and planned R:R from the Planned exit. Realized R uses the recorded trade risk from a locked plan or an actual stop order. Pipper still shows the worst case at the stop order. Crossing Planned exit is an observation, not an automatic F. Review compares each recorded exit with the Planned exit observed when that fill was processed, separately from entry P/L. RN is a risk-neutral guide, not your Planned exit. Pipper never places, moves or cancels an order. Changes apply from your next trade."), host);
        panel.add(emRow);
        // Planned-exit sub-row -- visible only while Emergency stop is ON, so the toggle
        // and its value read as one unit. The row is removed from the panel while the
        // toggle is off.
        JSpinner plannedExit = configureSpinner(binder.createPlannedExitSpinner(), "Planned exit (ticks)", "100000", host);
        JComponent plannedRow = this.applyFontIfSet(panel.addRow("Planned exit (ticks)", plannedExit), host.getFont());
        // One-element arrays give the lambdas a final holder to call through.
        final Runnable[] applyPlannedVis = new Runnable[1];
        final Runnable[] relayout = new Runnable[1];
        applyPlannedVis[0] = () -> {
            boolean wanted = binder.emergencyStopModel.isSelected();
            // Checking the current parent makes repeated item events harmless: the row is never
            // added twice or removed when already gone.
            boolean attached = plannedRow.getParent() == panel;
            if (wanted && !attached) {
                // Inserted directly after the Emergency stop row so the toggle and its value stay
                // adjacent.
                panel.add(plannedRow, panel.getComponentZOrder(emRow) + 1);
                // The row may have been detached when fonts last changed, so it takes the
                // spinner's current font on return.
                this.applyFontIfSet(plannedRow, plannedExit.getFont());
                fitSpinner(plannedExit, plannedExit.getFont(), "100000");
            } else if (!wanted && attached) {
                panel.remove(plannedRow);
            }
        };
        relayout[0] = () -> { applyPlannedVis[0].run(); panel.revalidate(); panel.repaint(); };
        // Runs once at build time. If Emergency stop starts off, this removes the row that addRow
        // just appended.
        relayout[0].run();
        ItemListener plannedVisGate = e -> relayout[0].run();
        binder.emergencyStopModel.addItemListener(plannedVisGate);
        this.cleanups.add(() -> binder.emergencyStopModel.removeItemListener(plannedVisGate));
    }

    private void buildExitSection(SettingsPanel panel, SettingsBinder binder, PanelHost host) {
        this.applyFontIfSet(panel.addLabel(EXITS_SECTION), deriveBold(host.getFont()));

        this.ladder = addToggle("Scale-out ladder", binder.autoLockModel,
                host.getTooltip("One draggable target per contract (T1..TN). A single RN\u2713 marker auto-lands on the target where you turn risk-neutral and follows you as you drag. Targets above it are house-money runners. Fully self-adjusting \u2014 no other settings."), host);
        panel.add(ladder);

        // Whether new trades start with the last contract as a runner.
        SettingsPanel.SettingRow runnerRow = addToggle("Last contract is a runner", binder.runnerModel,
                host.getTooltip("The default for new trades. Ticked: each new trade starts with 1 runner (no target order expected for it); unticked: 0. Change the count for each trade with RUNNERS on the HUD or the launcher."), host);
        panel.add(runnerRow);

        SettingsPanel.SettingRow rnRow = addToggle("Align projected RN target(s) to guide", binder.rnMarkerModel,
                "Projected exits only: align the contracts required for risk-neutral to the current guide. Actual orders are never moved. Drag the grouped target to override it for this leg.", host);
        panel.add(rnRow);
    }

    private void buildLockSection(SettingsPanel panel, SettingsBinder binder, PanelHost host) {
        this.applyFontIfSet(panel.addLabel(LOCK_SECTION), deriveBold(host.getFont()));
        JComboBox<String> combo = new PlaceholderComboBox<String>(binder.autoLockDelayModel);
        // Off leaves trades unlocked until Lock in or Re-lock. A delay starts after the
        // first fill, then locks whatever arrangement your working orders have then.
        combo.setToolTipText(host.getTooltip(
                "Off keeps trades unlocked until you press Lock in. On: the clock starts at "
                + "your first fill, then Pipper locks your working orders as they stand. "
                + "Lock in and Re-lock still work. Changes apply from your next trade."));
        combo.getAccessibleContext().setAccessibleName("Lock the plan automatically");
        // Swapping in an empty model stops the combo listening to binder.autoLockDelayModel after
        // dispose.
        this.cleanups.add(() -> combo.setModel(new DefaultComboBoxModel<String>()));
        this.applyFontIfSet(panel.addRow("Lock the plan automatically", combo), host.getFont());
    }

    private void buildChartSection(SettingsPanel panel, SettingsBinder binder, PanelHost host) {
        this.applyFontIfSet(panel.addLabel(CHART_SECTION), deriveBold(host.getFont()));

        // The always-show row is enabled only while the risk-neutral hint is on. Built first
        // so the hint listener can reference it to refresh its enabled state.
        SettingsPanel.SettingRow trRow = addToggle("Always show risk-neutral hint", binder.trailingModel,
                host.getTooltip(ALWAYS_HINT_TIP), host);
        // Initial state only; ladderGate below keeps it in step when the hint toggle changes.
        trRow.setEnabled(binder.ladderModel.isSelected());

        ItemListener ladderGate = e -> trRow.setEnabled(binder.ladderModel.isSelected());
        binder.ladderModel.addItemListener(ladderGate);
        this.cleanups.add(() -> binder.ladderModel.removeItemListener(ladderGate));
        SettingsPanel.SettingRow rnHintRow = addToggle("Risk-neutral hint", binder.ladderModel,
                host.getTooltip(HINT_TIP), host);
        panel.add(rnHintRow);
        // Added after the hint row so it appears beneath it, even though it was built first.
        panel.add(trRow);
    }

    /** Builds a check-box row bound to the model, applies the host font and records its cleanup. */
    private SettingsPanel.SettingRow addToggle(String title, JToggleButton.ToggleButtonModel model, String tooltip, PanelHost host) {
        // The row's own callback does nothing. Syncing with the model runs through linkToggle,
        // whose returned runnable unlinks it.
        SettingsPanel.SettingRow row = SettingsPanel.createCheckBoxRow(title, model.isSelected(), tooltip, b -> {});
        this.cleanups.add(SettingsBinder.linkToggle(model, row.getCheckBox()));
        this.applyFontIfSet(row, host.getFont());
        return row;
    }

    private JSpinner configureSpinner(JSpinner spinner, String name, String witnessValue, PanelHost host) {
        spinner.getAccessibleContext().setAccessibleName(name);
        host.registerSpinner(spinner);
        // A spinner sizes itself from its editor's font, so set the font on the spinner
        // and re-fit it against that font rather than only touching the wrapper.
        if (host.getFont() != null) {
            spinner.setFont(host.getFont());
            fitSpinner(spinner, host.getFont(), witnessValue);
        }
        // Tracked even when there is no host font, so applyFont and dispose still reach it.
        this.spinners.add(spinner);
        return spinner;
    }

    // The editor's text field gets the font and zero columns, so its width follows the
    // preferred size set below instead of a fixed column count.
    static void fitSpinner(JSpinner spinner, java.awt.Font font, String witnessValue) {
        JComponent editor = spinner.getEditor();
        if (editor instanceof JSpinner.DefaultEditor) {
            JFormattedTextField field = ((JSpinner.DefaultEditor) editor).getTextField();
            field.setFont(font);
            field.setColumns(0);
        }

        FontMetrics fm = spinner.getFontMetrics(font);

        // Size to the witness value rather than whatever is drawn now, so the width does
        // not change as the value changes.
        spinner.setPreferredSize(null);
        // Clearing first makes getPreferredSize report the UI's natural size rather than the size
        // fixed by an earlier fit.
        Dimension basePref = spinner.getPreferredSize();
        int width = basePref.width;
        // Grow by only the shortfall between the witness text (plus insets) and the
        // editor's own preferred width.
        if (editor instanceof JSpinner.DefaultEditor) {
            JFormattedTextField field = ((JSpinner.DefaultEditor) editor).getTextField();
            Insets pad = field.getInsets();
            // For example, if the witness measures 42 px with 2 px insets each side, 46 px is
            // needed. With a field preferred width of 30, the spinner grows by 16.
            int needed = field.getFontMetrics(font).stringWidth(witnessValue) + pad.left + pad.right;
            width += Math.max(0, needed - field.getPreferredSize().width);
        }
        // The 6 px adds room around the glyphs. With a 16 px font height and a 20 px base, the
        // height becomes 22.
        Dimension fixed = new Dimension(width, Math.max(basePref.height, fm.getHeight() + 6));
        spinner.setPreferredSize(fixed);
        // Fixed, not just preferred: layouts may read minimum and maximum size too.
        spinner.setMinimumSize(fixed);
        spinner.setMaximumSize(fixed);
    }

    public void applyFont(Font font) {
        // preserveStyle keeps each component's current style, so bold section labels stay bold at
        // the new size.
        applyFontRecursive(this.panel, font, true);
        for (JSpinner spinner : this.spinners) {
            // Re-fonts the spinner's parent and its siblings. Detached rows are reached this way
            // too, since their spinners are still listed.
            applyFontRecursive(spinner.getParent(), font, true);
            // Drop any preferred/minimum/maximum size set earlier (the risk-budget
            // spinner is width-capped when built) so fitSpinner can re-measure
            // it against the new font instead of freezing it at the old glyph width.
            spinner.setPreferredSize(null);
            spinner.setMinimumSize(null);
            spinner.setMaximumSize(null);
            // The witness is chosen by accessible name, so it must match the name passed to
            // configureSpinner for the budget spinner.
            fitSpinner(spinner, font,
                    "Risk budget ($)".equals(spinner.getAccessibleContext().getAccessibleName())
                            ? "10,000,000" : "100000");
        }
        // One revalidate after all spinners are re-fit, rather than one per spinner.
        this.panel.revalidate();
    }

    public List<JSpinner> getSpinners() {
        // This is a read-only view of the live list, so it empties after dispose.
        return Collections.unmodifiableList(this.spinners);
    }

    public JSpinner getContracts() {
        return this.contracts;
    }

    public SettingsPanel.SettingRow getLadder() {
        return this.ladder;
    }

    public void dispose() {
        for (Runnable r : this.cleanups) {
            // Each cleanup runs in its own try, so one failing cleanup does not skip the rest.
            try {
                r.run();
            } catch (RuntimeException ignored) {}
        }
        // Cleared so that a second dispose runs nothing again.
        this.cleanups.clear();
        for (JSpinner s : this.spinners) {
            // Fresh models detach the spinners from the binder's shared models.
            s.setModel(new SpinnerNumberModel());
        }
        this.spinners.clear();
    }

    private static Font deriveBold(Font font) {
        // A null font passes through as null, so callers then skip styling.
        return font == null ? null : font.deriveFont(Font.BOLD);
    }

    private static <T extends Component> T applyFontIfSet(T component, Font font) {
        // Leaves the component untouched when the host has no font.
        if (font == null || component == null) return component;
        return applyFontRecursive(component, font, false);
    }

    private static <T extends Component> T applyFontRecursive(T component, Font font, boolean preserveStyle) {
        if (component == null || font == null) return component;
        component.setFont(preserveStyle && component.getFont() != null ? font.deriveFont(component.getFont().getStyle()) : font);
        if (component instanceof Container) {
            Container container = (Container) component;
            for (java.awt.Component child : container.getComponents()) {
                applyFontRecursive(child, font, preserveStyle);
            }
        }
        return component;
    }

    static final String RISK_NEUTRAL_TIP =
            "Auto-size contracts from the stop so the dollar risk equals the budget below.";
    static final String HINT_TIP =
            "Show a faint marker where your exits, filled cheapest-first, first cover the stop on the rest \u2014 i.e. where you actually turn risk-neutral (it can sit below the gold guide).";
    static final String ALWAYS_HINT_TIP =
            "Always show the hint, even when it lands on the gold guide. When off, show it only when it differs from that guide.";
    static final String OVERRIDE_TIP =
            "Preset $/pt for planning risk/reward, remembered per symbol. This sets the SAME per-symbol value as the HUD's Override $/pt dropdown. To make it drive LIVE P&L too, turn on \"Override $/pt\" in the HUD readout window (the home for the override).";
}

/*
 * Builds the What-If modifier columns and keeps them in step with one RiskPlan. The stop column
 * holds a tighter-stop slider, a risk-neutral cover toggle, the break-even panel and a box showing
 * what the stop changes; the size column holds multiplier chips and a fixed contract count. User
 * edits flow through onInputChanged, selectSize or the toggle listener into applySelection, which
 * replaces the plan and runs the callbacks only when the plan differs. setSelection, reset and
 * showTrade push state the other way, raising the shared updating flag so the controls' listeners
 * do not treat those changes as user edits.
 */
package com.calnera.bookmap.pipper.whatif;

import com.calnera.bookmap.pipper.analytics.chart.ChipButtonUI;
import com.calnera.bookmap.pipper.analytics.chart.LabeledSliderRow;
import com.calnera.bookmap.pipper.analytics.chart.RoundedPanel;
import com.calnera.bookmap.pipper.analytics.chart.StopResolver;
import com.calnera.bookmap.pipper.analytics.chart.Theme;
import com.calnera.bookmap.pipper.analytics.chart.ThemedSlider;
import com.calnera.bookmap.pipper.journal2.PanelFactory;
import com.calnera.bookmap.pipper.ui.HtmlLabels;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

/**
 * Not a component itself; callers place the panels returned by getStopPanel and getSizePanel.
 */
final class WhatIfPanel3 {
    /** Wrap width of the column's labels. */
    private static final int LABEL_WIDTH = 520;
    /**
     * Never null after construction: a null constructor argument becomes a no-op.
     */
    private final Runnable onChange;
    private final Consumer<Boolean> onCoverChange;
    private final Color labelColor;
    /**
     * The plan the controls describe, starting at DEFAULT; it is only ever replaced as a whole, by
     * applySelection, setSelection or reset.
     */
    private RiskPlan selection = RiskPlan.DEFAULT;
    /**
     * Raised while code moves a control. The slider listener (via onInputChanged), the chip
     * listeners and the toggle listener then ignore the events that follow.
     */
    private boolean updating;
    private final JTextField sizeField = new JTextField(4);
    private final LabeledSliderRow stopControl;
    private final JToggleButton riskNeutralToggle = new JToggleButton("Cover at risk neutral");
    private final JLabel stopPriceLabel = createBlankLabel();
    private final JLabel stopDistanceLabel = createBlankLabel();
    private final JLabel riskNeutralPriceLabel = createBlankLabel();
    private final JLabel sizePriceLabel = createBlankLabel();
    private final JLabel feeNoteLabel = createBlankLabel();
    private final JPanel stopPanel = createPanel("whatIfModifiers:stop");
    private final JPanel sizePanel = createPanel("whatIfModifiers:size");
    private final ButtonGroup sizeGroup = new ButtonGroup();
    /**
     * Parallel to RiskPlan.RATIO_LEVELS: the chip at index i stands for RATIO_LEVELS[i], and
     * syncChips relies on that pairing.
     */
    private final JToggleButton[] sizeChips = new JToggleButton[RiskPlan.RATIO_LEVELS.length];
    // Rounding note under the size chips.
    private final JLabel sizeNoteLabel = createBlankLabel();
    private final RoundedPanel stopEffectPanel;
    private final WhatIfBreakEvenPanel breakEvenPanel;
    private final JLabel stopRiskLabel = createBlankLabel();
    private final JLabel stopPnlLabel = createBlankLabel();
    private final JLabel stopRatioLabel = createBlankLabel();

    WhatIfPanel3(Theme theme, int baseFontSize, Runnable onChange,
                 Consumer<Boolean> onCoverChange) {
        Color canvas = theme.canvas;
        this.labelColor = theme.focus;
        // Normalised before breakEvenPanel is built, so both fields can be called without null
        // checks.
        this.onChange = onChange == null ? () -> { } : onChange;
        this.onCoverChange = onCoverChange == null ? cover -> { } : onCoverChange;
        // The slider spans levels 0 to 160 and starts at 0. ScaleCodec turns a level into the
        // points shown in the value label, with "Off" as the alternative text.
        this.stopControl = new LabeledSliderRow("whatIfTighterStop", "Tighter stop, at most",
                new ThemedSlider(0, 160, 0, theme, Theme.Accent.GOLD, baseFontSize),
                level -> ScaleCodec.formatPoints(level, "Off"), baseFontSize);
        stopControl.getLabel().putClientProperty("whatIf.inked", Boolean.TRUE);
        stopControl.getValueLabel().putClientProperty("whatIf.inked", Boolean.TRUE);
        // Only a settled value counts: getValueIsAdjusting is true while the thumb is dragged, so
        // the plan changes once on release rather than on every step.
        stopControl.getSlider().addChangeListener(e -> {
            if (!stopControl.getSlider().getValueIsAdjusting()) {
                onInputChanged();
            }
        });
        sizeField.setName("whatIfSameSize");
        riskNeutralToggle.setName("whatIfCoverAtRn");
        ChipButtonUI.applyChip(riskNeutralToggle, theme, Theme.Accent.GOLD, baseFontSize);
        riskNeutralToggle.putClientProperty("whatIf.plain", "Cover at risk neutral");
        stopControl.setAlignmentX(Component.LEFT_ALIGNMENT);
        // What the stop changes; hidden until a stop is picked.
        this.stopEffectPanel = new RoundedPanel(null, theme.surface, theme.hover,
                Theme.zoomedSize(4, baseFontSize), Theme.zoomedSize(10, baseFontSize));
        stopEffectPanel.setName("whatIfStopEffect");
        stopEffectPanel.setLayout(new BoxLayout(stopEffectPanel, BoxLayout.Y_AXIS));
        JLabel stopEffectHeader = new JLabel(Theme.normalizeLabel("What the stop changes"));
        stopEffectHeader.getAccessibleContext().setAccessibleName("What the stop changes");
        stopEffectHeader.setForeground(theme.accentColor(Theme.Accent.GOLD));
        stopEffectHeader.setFont(Theme.boldTrackedFont(null, baseFontSize));
        stopEffectHeader.putClientProperty("whatIf.inked", Boolean.TRUE);
        HtmlLabels.autoFit(stopEffectHeader, LABEL_WIDTH);
        stopEffectHeader.getAccessibleContext().setAccessibleName("What the stop changes");
        for (JComponent c : new JComponent[]{
                stopEffectHeader, stopRiskLabel, stopPnlLabel, stopRatioLabel}) {
            c.setAlignmentX(Component.LEFT_ALIGNMENT);
            stopEffectPanel.add(c);
        }
        stopEffectPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Stays hidden until showTrade has stop stats and is not waiting for one instrument to be
        // picked.
        stopEffectPanel.setVisible(false);
        // Stop rule modifier.
        stopPanel.add(stopControl);
        stopPanel.add(stopPriceLabel);
        stopPanel.add(WhatIfPanel2.markMuted(stopDistanceLabel));
        stopPanel.add(stopEffectPanel);
        // Risk-neutral modifier.
        stopPanel.add(buildRow(canvas, null, new JComponent[]{riskNeutralToggle},
                riskNeutralPriceLabel));
        stopPanel.add(WhatIfPanel2.markMuted(createNoteLabel(
                "Stops fill at their price; risk neutral fills on touch.")));
        // Measured break-even panel.
        this.breakEvenPanel = new WhatIfBreakEvenPanel(theme, baseFontSize, this.onChange);
        // The panel was built after onChange was normalised, so it gets the no-op fallback rather
        // than null.
        stopPanel.add(breakEvenPanel);
        // Same-size modifier.
        JPanel sizeChipBox = PanelFactory.createWrapPanel(canvas, 4, 4);
        sizeChipBox.setOpaque(false);
        sizeChipBox.setName("whatIfSizeChips");
        for (int index = 0; index < sizeChips.length; index++) {
            // Copied into a final local so each chip's listener captures its own ratio rather than
            // the loop index.
            final double ratio = RiskPlan.RATIO_LEVELS[index];
            String chipName = WhatIfText.multiplierText(ratio);
            JToggleButton chip = ChipButtonUI.applyChip(
                    new JToggleButton(chipName), theme, Theme.Accent.GOLD, baseFontSize);
            chip.setName("whatIfSizeChip:" + chipName);
            chip.putClientProperty("whatIf.plain", chipName);
            chip.getAccessibleContext().setAccessibleName(chipName);
            // Presses that arrive during an update are ignored, so programmatic selection never
            // calls selectSize.
            chip.addActionListener(e -> {
                if (!updating) {
                    selectSize(ratio);
                }
            });
            // The ButtonGroup keeps at most one chip selected, so syncChips only has to turn the
            // matching chip on.
            sizeGroup.add(chip);
            sizeChips[index] = chip;
            sizeChipBox.add(chip);
        }
        sizeChipBox.setAlignmentX(Component.LEFT_ALIGNMENT);
        sizePanel.add(sizeChipBox);
        sizePanel.add(WhatIfPanel2.markMuted(sizeNoteLabel));
        sizePanel.add(buildRow(canvas, createNoteLabel("Same size on every trade:"),
                new JComponent[]{sizeField, createColoredLabel("contracts")},
                sizePriceLabel, WhatIfPanel2.markMuted(feeNoteLabel)));
        // Marks the chip matching the DEFAULT plan's multiplier before any report arrives.
        syncChips();
        // Enter and focus loss commit an edit.
        for (JTextField field : new JTextField[]{sizeField}) {
            // Enter and a later focus loss can both fire for the same edit; applySelection drops
            // the second because the plan is unchanged.
            field.addActionListener(e -> onInputChanged());
            field.addFocusListener(new FocusAdapter() {
                @Override
                public void focusGained(FocusEvent e) {
                    // Selecting the whole text on focus means typing replaces the old count
                    // instead of appending to it.
                    field.selectAll();
                }

                @Override
                public void focusLost(FocusEvent e) {
                    onInputChanged();
                }
            });
        }
        // The action listener reads the new isSelected state and only changes the risk-neutral
        // flag, leaving stop and size as they are.
        riskNeutralToggle.addActionListener(e -> {
            if (!updating) {
                applySelection(selection.withRiskNeutral(riskNeutralToggle.isSelected()));
            }
        });
    }

    /**
     * The current plan; RiskPlan values are replaced with new instances, never changed in place
     * here.
     */
    RiskPlan getSelection() {
        return selection;
    }

    /** Activation read from the break-even panel. */
    StopResolver.ActivationTicks getInstrument() {
        // Delegates to the break-even panel, which holds the activation inputs.
        return breakEvenPanel.readActivation();
    }

    /** Saved state of the break-even panel. */
    Object getInstrumentKey() {
        return breakEvenPanel.saveState();
    }

    void setInstrumentKey(Object key) {
        // The key comes from getInstrumentKey and is handed back unchanged to the break-even
        // panel.
        breakEvenPanel.restoreState(key);
    }

    boolean hasInstrument() {
        return breakEvenPanel.hasValidActivation();
    }

    JPanel getStopPanel() {
        return stopPanel;
    }

    JPanel getSizePanel() {
        return sizePanel;
    }

    void setSelection(RiskPlan plan) {
        if (plan == null) {
            return;  // null keeps the current inputs
        }
        // The guard spans the slider set because setValue fires the change listener. Without it,
        // onInputChanged would read the size field before it is rewritten and fold the old size
        // into selection.
        updating = true;
        try {
            // A plan without risk puts the slider at level 0.
            stopControl.getSlider().setValue(plan.hasRisk()
                    ? ScaleCodec.pointsToLevel(plan.getRisk()) : 0);
            // A size of zero or less shows as an empty field, which onInputChanged reads back as
            // 0.
            sizeField.setText(plan.getSize() > 0 ? String.valueOf(plan.getSize()) : "");
            riskNeutralToggle.setSelected(plan.isRiskNeutral());
            // Assigned directly, so neither onChange nor onCoverChange runs for a plan pushed in
            // from outside.
            selection = plan;
        } finally {
            updating = false;
        }
        syncChips();
    }

    void reset() {
        updating = true;
        try {
            // Only the slider needs the guard: setText and setSelected below fire no action
            // events, so onInputChanged and the toggle listener stay quiet.
            stopControl.getSlider().setValue(0);
        } finally {
            updating = false;
        }
        // Reset goes straight to DEFAULT without applySelection, so no callback runs.
        selection = RiskPlan.DEFAULT;
        sizeField.setText("");
        riskNeutralToggle.setSelected(false);
        syncChips();
        // Clears the break-even panel too, so getInstrument reflects a fresh state afterwards.
        breakEvenPanel.reset();
    }

    /**
     * Fill every modifier row from the report's per-rule stats; the rows
     * clear when the report carries no filter.
     */
    void showTrade(ReportBuilder.Report report) {
        // The break-even panel is restored first so needsInstrument and the stats below reflect the report's
        // context.
        breakEvenPanel.restoreState(report == null ? null : report.getContext());
        // From here on, programmatic toggle and chip changes must not feed back into selection.
        updating = true;
        try {
            // Re-syncs the toggle with the plan in case its visual state drifted.
            riskNeutralToggle.setSelected(selection.isRiskNeutral());
            // Every stats lookup falls back to null when there is no report or no filter, and a
            // null text clears its label.
            RiskPlan.Stats stopStats = report != null && report.getFilter() != null
                    ? report.getFilter().statsFor(RiskPlan.Rule.STOP) : null;
            // The stop stats are held back until an instrument is picked.
            boolean awaitingInstrument = report != null
                    && report.getFilter() != null
                    && report.getFilter().isMixedSymbols();
            // With mixed symbols the prompt replaces any stop comparison, even when stop stats
            // exist.
            WhatIfPanel2.setLabelText(stopPriceLabel, awaitingInstrument
                    ? "Pick one instrument"
                    : stopStats == null ? null : WhatIfText.comparedText(stopStats));
            // The distance note appears only when at least one trade was blocked, for example
            // blocked = 3 shows it and 0 hides it.
            WhatIfPanel2.setLabelText(stopDistanceLabel, stopStats == null || stopStats.getBlocked() <= 0
                    ? null : WhatIfText.stopUsedText(stopStats.getBlocked()));
            RiskPlan.Stats rnStats = report != null && report.getFilter() != null
                    ? report.getFilter().statsFor(RiskPlan.Rule.RISK_NEUTRAL) : null;
            WhatIfPanel2.setLabelText(riskNeutralPriceLabel, rnStats == null
                    ? null : WhatIfText.comparedText(rnStats));
            RiskPlan.Stats sizeStats = report != null && report.getFilter() != null
                    ? report.getFilter().statsFor(RiskPlan.Rule.SIZE) : null;
            WhatIfPanel2.setLabelText(sizePriceLabel, sizeStats == null
                    ? null : WhatIfText.comparedText(sizeStats));
            // Depends on the plan, not on the stats: any sized plan shows the fee note, with or
            // without a report.
            WhatIfPanel2.setLabelText(feeNoteLabel, selection.isSized()
                    ? "Net needs a fee per contract; the size row uses Gross." : null);
            // Shown only when at least one trade's size needed rounding, worded with the current
            // multiplier.
            WhatIfPanel2.setLabelText(sizeNoteLabel, sizeStats == null || sizeStats.getRoundingCount() <= 0
                    ? null : WhatIfText.partOfContractText(sizeStats.getRoundingCount(),
                    selection.getMultiplier()));
            // The stop-effect box and its three labels follow the same condition, so a hidden box
            // keeps whatever text it last held.
            stopEffectPanel.setVisible(stopStats != null && !awaitingInstrument);
            if (stopStats != null && !awaitingInstrument) {
                WhatIfPanel2.setLabelText(stopRiskLabel, WhatIfText.losersStoppedText(
                        stopStats.getLossCount(), stopStats.getLossChangeTotal()));
                WhatIfPanel2.setLabelText(stopPnlLabel, WhatIfText.winnersStoppedText(
                        stopStats.getWinCount(), stopStats.getWinChangedCount(),
                        stopStats.getWinChangeTotal()));
                // Hidden only when no loser or winner was counted and the change total is not
                // finite; zero counts with a total of 0 still show "net" text.
                WhatIfPanel2.setLabelText(stopRatioLabel, stopStats.getLossCount() + stopStats.getWinCount() <= 0
                        && !Double.isFinite(stopStats.getChangeTotal())
                        ? null : WhatIfText.netChangeText(stopStats.getChangeTotal()));
            }
            // Runs inside the guard like the rest, although syncChips raises and lowers the flag
            // itself.
            syncChips();
        } finally {
            updating = false;
            // Runs in finally so the layout refreshes even if a label update throws, after the
            // guard is lowered.
            for (JPanel panel : new JPanel[]{stopPanel, sizePanel}) {
                panel.revalidate();
                panel.repaint();
            }
        }
    }

    // ---- internals ----

    /** Fold the stop slider and the size field into the selection. */
    private void onInputChanged() {
        // Skips events caused by setSelection, reset or showTrade moving the controls.
        if (updating) {
            return;
        }
        double points = ScaleCodec.levelToPoints(stopControl.getSlider().getValue());
        double sizeValue = WhatIfPanel2.parseMoney(sizeField.getText());
        // Only whole numbers from 1 to 10,000 count: "3" gives 3, while "2.5", "0" and a
        // non-finite parse all give 0.
        int size = Double.isFinite(sizeValue) && sizeValue >= 1 && sizeValue <= 10_000
                && sizeValue == Math.rint(sizeValue) ? (int) sizeValue : 0;
        RiskPlan next = selection.withRisk(points);
        // The size is written when a count was typed or one was already set, so clearing the field
        // sets size 0. When both are 0, the plan's size state, including a chip multiplier, is
        // left as it was.
        if (size > 0 || selection.getSize() > 0) {
            next = next.withSize(size);
        }
        applySelection(next);
        // Chips are re-synced after every fold, because the new plan may carry a different
        // multiplier.
        syncChips();
    }

    private void selectSize(double multiplier) {
        // A chip clears the custom size field.
        sizeField.setText("");
        // Routes through applySelection, so onCoverChange runs if this is the first time a size is
        // attached.
        applySelection(selection.withMultiplier(multiplier));
        syncChips();
    }

    /** Mirror the selection state onto the size chips. */
    private void syncChips() {
        updating = true;
        try {
            for (int index = 0; index < sizeChips.length; index++) {
                // Uses an exact double comparison against the level table. When no ratio matches,
                // no chip is turned on and the group keeps its previous selection.
                if (RiskPlan.RATIO_LEVELS[index] == selection.getMultiplier()) {
                    sizeChips[index].setSelected(true);
                }
            }
        } finally {
            updating = false;
        }
    }

    JToggleButton[] getSizeChips() {
        // Returns a copy of the array, so callers cannot swap entries; the buttons inside are the
        // same ones.
        return sizeChips.clone();
    }

    private void applySelection(RiskPlan next) {
        // Equal plans stop here, which is what keeps repeated Enter and focus-loss events from
        // running onChange twice.
        if (next.equals(selection)) {
            return;  // unchanged plan
        }
        // True only on the transition from unsized to sized. For example, picking a chip when no
        // size was set calls onCoverChange(false) once, and picking a second chip does not.
        boolean attachedSize = next.isSized() && !selection.isSized();
        selection = next;
        if (attachedSize) {
            // onCoverChange runs before onChange, so the cover state is already updated when
            // listeners react to the new plan.
            onCoverChange.accept(false);
        }
        onChange.run();
    }

    private static JPanel createPanel(String name) {
        // A transparent vertical BoxLayout aligned left; the stop and size columns and every row
        // use it.
        JPanel panel = new JPanel();
        panel.setName(name);
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        return panel;
    }

    /**
     * Stacks an optional prefix label, then one wrapping row of controls, then each result
     * component on its own line.
     */
    private JPanel buildRow(Color canvas, JLabel prefix, JComponent[] controls,
                            JComponent... results) {
        JPanel panel = createPanel(null);
        // A 4-pixel top and 2-pixel bottom gap separate consecutive rows.
        panel.setBorder(BorderFactory.createEmptyBorder(4, 0, 2, 0));
        if (prefix != null) {
            panel.add(prefix);
        }
        JPanel controlPanel = PanelFactory.createWrapPanel(canvas, 6, 2);
        controlPanel.setOpaque(false);
        for (JComponent control : controls) {
            controlPanel.add(control);
        }
        controlPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(controlPanel);
        for (JComponent result : results) {
            panel.add(result);
        }
        return panel;
    }

    private JLabel createColoredLabel(String text) {
        JLabel label = new JLabel(text);
        // Drawn in the theme's focus colour, captured at construction.
        label.setForeground(labelColor);
        return label;
    }

    private static JLabel createBlankLabel() {
        // Starts with a single space rather than empty text; showTrade later sets or clears it
        // through setLabelText.
        return createNoteLabel(" ");
    }

    /** A note label for the modifier column, fitted to the column's wrap width. */
    private static JLabel createNoteLabel(String html) {
        JLabel label = new JLabel(html);
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        HtmlLabels.autoFit(label, LABEL_WIDTH);
        return label;
    }
}

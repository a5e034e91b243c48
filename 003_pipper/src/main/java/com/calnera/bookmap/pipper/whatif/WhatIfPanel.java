/*
 * Builds a vertical panel with one slider row per WhatIfScenario.Adjustment, each followed by a
 * muted text line, plus an extra line after the full-stops dial. Moving a slider turns its
 * position into a percent (position times step size), derives a new scenario with with(), and runs
 * onChange only when the scenario differs. setScenario and reset move the sliders under the
 * updating flag so the listeners ignore those events. refresh writes each line from the Outcome of
 * a report.
 */
package com.calnera.bookmap.pipper.whatif;

import com.calnera.bookmap.pipper.analytics.chart.LabeledSliderRow;
import com.calnera.bookmap.pipper.analytics.chart.Theme;
import com.calnera.bookmap.pipper.analytics.chart.ThemedSlider;
import com.calnera.bookmap.pipper.ui.HtmlLabels;

import java.awt.Component;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The what-if dials: one slider per adjustment, and the plain-English
 * line each one writes underneath.
 */
final class WhatIfPanel {

    private static final int WIDTH = 520;

    private final Runnable onChange;
    /**
     * Indexed by Adjustment ordinal, which also gives the label for each dial.
     */
    private final LabeledSliderRow[] dials = new LabeledSliderRow[4];
    private final JLabel[] valueLabels = {newValueLabel(), newValueLabel(),
            newValueLabel(), newValueLabel()};
    /** Bullet 1's skipped-trades line, below its change line. */
    private final JLabel fullStopLabel = newValueLabel();
    private final JPanel panel = new JPanel();

    private WhatIfScenario scenario = WhatIfScenario.EMPTY;
    /**
     * While true, slider change events are ignored so programmatic moves never reach
     * applyScenario.
     */
    private boolean updating;

    WhatIfPanel(Theme theme, int fontSize, Runnable onChange) {
        // A null callback becomes a no-op so applyScenario can run it without a check.
        this.onChange = onChange == null ? () -> {
        } : onChange;
        panel.setName("whatIfAssumedBody");
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);

        for (WhatIfScenario.Adjustment dial : WhatIfScenario.Adjustment.values()) {
            int index = dial.ordinal();
            int step = WhatIfScenario.STEP_SIZES[index];
            // The slider counts steps, not percents: WINNERS has 50 / 5 = 10 positions, WIN_RATE
            // 25 / 1 = 25.
            ThemedSlider slider = new ThemedSlider(0, WhatIfScenario.MAX_LIMITS[index] / step,
                    0, theme, Theme.Accent.GREEN, fontSize);
            LabeledSliderRow row = new LabeledSliderRow("whatIfDial:" + index,
                    WhatIfText.whatStopChangesOptions[index], slider,
                    appliedStep -> WhatIfText.percentInt(appliedStep * step), fontSize);
            // Mark the caption and the percent value as inked.
            row.getLabel().putClientProperty("whatIf.inked", Boolean.TRUE);
            row.getValueLabel().putClientProperty("whatIf.inked", Boolean.TRUE);
            row.getSlider().addChangeListener(event -> {
                // While the user drags, no scenario is built; the value counts once the drag ends.
                if (updating || row.getSlider().getValueIsAdjusting()) {
                    return;
                }
                applyScenario(scenario.with(dial, row.getSlider().getValue() * step));
            });
            row.setAlignmentX(Component.LEFT_ALIGNMENT);
            dials[index] = row;
            panel.add(row);
            panel.add(WhatIfPanel2.markMuted(valueLabels[index]));
            // This keeps the order row, change line, then skipped-trades line for the full-stops
            // dial.
            if (dial == WhatIfScenario.Adjustment.FULL_STOPS) {
                panel.add(WhatIfPanel2.markMuted(fullStopLabel));
            }
        }
    }

    JPanel getPanel() {
        return panel;
    }

    WhatIfScenario getScenario() {
        return scenario;
    }

    LabeledSliderRow getDial(WhatIfScenario.Adjustment dial) {
        return dials[dial.ordinal()];
    }

    /** Show a scenario without firing the change callback. */
    void setScenario(WhatIfScenario value) {
        WhatIfScenario target = value == null ? WhatIfScenario.EMPTY : value;
        updating = true;
        try {
            for (WhatIfScenario.Adjustment dial : WhatIfScenario.Adjustment.values()) {
                // Integer division: a stored 12 percent on a 5-step dial puts the slider at 2,
                // shown as 10 percent.
                dials[dial.ordinal()].getSlider().setValue(
                        target.get(dial) / WhatIfScenario.STEP_SIZES[dial.ordinal()]);
            }
        } finally {
            updating = false;
        }
        // Assigned directly instead of through applyScenario, so onChange does not run.
        scenario = target;
    }

    /** Back to zero on every dial. */
    void reset() {
        updating = true;
        try {
            for (LabeledSliderRow row : dials) {
                row.getSlider().setValue(0);
            }
        } finally {
            updating = false;
        }
        // Same as setScenario(null): every slider is at zero and onChange does not run.
        scenario = WhatIfScenario.EMPTY;
    }

    /**
     * Write each dial's plain-English line next to its slider from the
     * applied outcome; null report or an inactive dial writes nothing.
     */
    void refresh(ReportBuilder.Report report) {
        // When there is no report, live is false and every condition below fails before mode is
        // dereferenced.
        WhatIfScenario.Outcome mode = report == null ? null : report.getMode();
        boolean live = mode != null;
        WhatIfPanel2.setLabelText(valueLabels[0], live
                && scenario.get(WhatIfScenario.Adjustment.FULL_STOPS) > 0
                ? WhatIfText.cutsFullStopsText(mode.appliedStops(), mode.candidateCount()) : null);
        WhatIfPanel2.setLabelText(fullStopLabel, live
                && scenario.get(WhatIfScenario.Adjustment.FULL_STOPS) > 0
                && mode.skippedCount() > 0
                ? WhatIfText.noFullStopFactText(mode.skippedCount()) : null);
        WhatIfPanel2.setLabelText(valueLabels[1], live
                && scenario.get(WhatIfScenario.Adjustment.ERROR_LOSSES) > 0
                ? WhatIfText.cutsErrorLossText(mode.lossAdjusted()) : null);
        WhatIfPanel2.setLabelText(valueLabels[2], live
                && scenario.get(WhatIfScenario.Adjustment.WINNERS) > 0
                ? WhatIfText.makesWinnersLargerText(mode.winnerAdjusted()) : null);
        String winRate = null;
        if (live && scenario.get(WhatIfScenario.Adjustment.WIN_RATE) > 0) {
            // The average is NaN only when no trade was a qualifying winner, so the fallback
            // sentence replaces the rate text.
            winRate = Double.isFinite(mode.average())
                    ? WhatIfText.turnsLossesText(mode.rescaledCount(), mode.lossCount(),
                    mode.average(), report.getStats().metricRow(Summary.Metric.WIN_RATE).getCounterfactual().getPrimary())
                    : "No winner to take the average from.";
        }
        WhatIfPanel2.setLabelText(valueLabels[3], winRate);
        // Lines may appear or vanish, changing the panel's height.
        panel.revalidate();
        panel.repaint();
    }

    private void applyScenario(WhatIfScenario value) {
        // Equality compares the four percents, so a slider move that rounds to the same scenario
        // fires nothing.
        if (value.equals(scenario)) {
            return;
        }
        scenario = value;
        onChange.run();
    }

    private static JLabel newValueLabel() {
        // A single space rather than empty text, so an unused line still keeps a line's height.
        JLabel label = new JLabel(" ");
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        HtmlLabels.autoFit(label, WIDTH);
        return label;
    }

}

/*
 * Lets the user turn on a measured break-even check, enter an activation tick count, and see
 * summary counts taken from analytics data. The constructor builds a toggle-and-field row, a
 * result label, a fixed note and a hidden details list. A toggle click, Enter in the field and
 * leaving the field each call onChange. readActivation turns the toggle and field into an
 * ActivationTicks value or null, and refresh uses that to choose its message. saveState and
 * restoreState carry the toggle state and the raw field text in a private holder.
 */
package com.calnera.bookmap.pipper.whatif;

import com.calnera.bookmap.pipper.analytics.chart.AnalyticsData;
import com.calnera.bookmap.pipper.analytics.chart.ChipButtonUI;
import com.calnera.bookmap.pipper.analytics.chart.FactListPanel;
import com.calnera.bookmap.pipper.analytics.chart.StopResolver;
import com.calnera.bookmap.pipper.analytics.chart.Theme;
import com.calnera.bookmap.pipper.journal2.PanelFactory;
import com.calnera.bookmap.pipper.ui.HtmlLabels;
import com.calnera.bookmap.pipper.ui.LocaleNumbers;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

/** Measured +N-tick break-even exits, shown apart from the cards. */
final class WhatIfBreakEvenPanel extends JPanel {

    /**
     * Kept as text because the field holds raw user input; reset writes it back as is.
     */
    private static final String DEFAULT_TICKS = "4";

    private final JToggleButton enabledToggle = new JToggleButton("Measured break-even");
    private final JTextField ticksField = new JTextField(DEFAULT_TICKS, 5);
    /**
     * Matches the "off" message that refresh writes, so the label is correct before the first
     * refresh.
     */
    private final JLabel resultLabel = new JLabel("Off · no saved paths read");
    private final Runnable onChange;
    private final FactListPanel detailsPanel;

    WhatIfBreakEvenPanel(Theme theme, int fontSize, Runnable onChange) {
        this.onChange = onChange;
        setName("whatIfMeasuredBreakEven");
        setOpaque(false);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        ChipButtonUI.applyChip(enabledToggle, theme, Theme.Accent.GOLD, fontSize);
        enabledToggle.setName("whatIfMeasuredBreakEvenEnabled");
        enabledToggle.putClientProperty("whatIf.plain", "Measured break-even");
        // A toggle click only reports the change; the field is read later through readActivation.
        enabledToggle.addActionListener(e -> onChange.run());
        JPanel row = PanelFactory.createWrapPanel(theme.canvas, 6, 2);
        row.setAlignmentX(LEFT_ALIGNMENT);
        row.setOpaque(false);
        JLabel prefix = new JLabel("After +N ticks from original entry:");
        prefix.setForeground(theme.focus);
        prefix.setFont(new Font("SansSerif", Font.PLAIN, fontSize));
        ticksField.setName("whatIfMeasuredBreakEvenTicks");
        ticksField.setFont(prefix.getFont());
        // Columns are zeroed so the preferred size below sets the width: wide enough for the ten
        // digits of Integer.MAX_VALUE plus 24 pixels, and one font line plus 12 pixels high.
        ticksField.setColumns(0);
        ticksField.setPreferredSize(new Dimension(
            ticksField.getFontMetrics(ticksField.getFont()).stringWidth(
                "2147483647") + 24,
            ticksField.getFontMetrics(ticksField.getFont()).getHeight() + 12));
        ticksField.addActionListener(e -> onChange.run());
        // Selecting all on focus lets a new number replace the old one, and a focus loss reports a
        // value typed without pressing Enter.
        ticksField.addFocusListener(new FocusAdapter() {
            @Override public void focusGained(FocusEvent e) { ticksField.selectAll(); }
            @Override public void focusLost(FocusEvent e) { onChange.run(); }
        });
        row.add(enabledToggle);
        row.add(prefix);
        HtmlLabels.autoFit(prefix);
        row.add(ticksField);
        add(row);
        resultLabel.setName("whatIfMeasuredBreakEvenResult");
        resultLabel.setForeground(theme.thumb);
        resultLabel.setFont(prefix.getFont());
        resultLabel.setAlignmentX(LEFT_ALIGNMENT);
        HtmlLabels.autoFit(resultLabel, 520);
        add(resultLabel);
        JLabel note = new JLabel("Original locked plan and matching continuous saved path required. Exact only when proved; crossing gives a range / Cannot tell. No guessed fill or return; assumed management and cards stay separate.");
        note.setForeground(theme.thumb);
        note.setFont(prefix.getFont());
        HtmlLabels.autoFit(note, 520);
        add(note);
        detailsPanel = new FactListPanel("whatIfMeasuredBreakEvenDetails",
            fontSize, theme.focus, theme.canvas);
        add(detailsPanel);
        // Hidden until refresh runs with the toggle on.
        detailsPanel.setVisible(false);
    }

    /**
     * Returns null when the toggle is off, when parsing throws, or when the number is negative,
     * above Integer.MAX_VALUE or not whole. For example "4" gives 4, "2.5" gives null and "-1"
     * gives null.
     */
    StopResolver.ActivationTicks readActivation() {
        if (!enabledToggle.isSelected()) return null;
        try {
            double ticks = LocaleNumbers.parseNumber(ticksField.getText());
            // The range test comes before the cast so that (int) never clamps an out-of-range
            // value. The Math.rint comparison rejects fractions, and NaN fails every comparison,
            // so it also gives null.
            return ticks >= 0 && ticks <= Integer.MAX_VALUE && ticks == Math.rint(ticks)
                ? new StopResolver.ActivationTicks((int) ticks) : null;
        } catch (RuntimeException e) { return null; }
    }

    /** True when measured break-even is on with a valid tick count. */
    boolean hasValidActivation() {
        return readActivation() != null;
    }

    /**
     * Stores the raw text, not the parsed count, so an invalid entry survives the round trip.
     */
    Object saveState() {
        return new BreakEvenState(enabledToggle.isSelected(), ticksField.getText());
    }

    /**
     * Any other object, including null, is ignored. Neither onChange nor refresh is called, so the
     * caller must refresh.
     */
    void restoreState(Object state) {
        if (state instanceof BreakEvenState) {
            BreakEvenState b = (BreakEvenState) state;
            enabledToggle.setSelected(b.enabled);
            ticksField.setText(b.ticks);
        }
    }

    boolean isTurnedOn() { return enabledToggle.isSelected(); }

    /**
     * Puts back the defaults and clears the details through refresh(null), without calling
     * onChange.
     */
    void reset() {
        enabledToggle.setSelected(false);
        ticksField.setText(DEFAULT_TICKS);
        refresh(null);
    }

    /**
     * The details rows are replaced first in every case, even when the panel is off; visibility
     * then follows the toggle. The label then checks, in order: off, invalid ticks, no data yet,
     * and finally the counts.
     */
    void refresh(AnalyticsData data) {
        detailsPanel.setRows(
            data == null ? List.of() : data.getFacts("MeasuredBreakEven"),
            data == null ? 0.0 : data.getScore("MeasuredBreakEven"));
        detailsPanel.setVisible(isTurnedOn());
        StopResolver.ActivationTicks activation = readActivation();
        if (!isTurnedOn()) { resultLabel.setText("Off · no saved paths read"); return; }
        if (activation == null) {
            resultLabel.setText("Enter a nonnegative whole number of activation ticks. Unavailable is not zero."); return;
        }
        if (data == null) {
            resultLabel.setText("Waiting for measured +" + activation.getTicks()
                + " tick results from the current saved source"); return;
        }
        // The "of N" total is the size of the status list, not the sum of these three outcome
        // counts.
        int exact = data.countOf(StopResolver.Outcome.EXACT_UNCHANGED_EXIT);
        int range = data.countOf(StopResolver.Outcome.RANGE);
        int cannot = data.countOf(StopResolver.Outcome.CANNOT_TELL);
        resultLabel.setText("Measured +" + activation.getTicks() + " ticks · "
            + exact + " proved unchanged exits · " + range + " price ranges · "
            + cannot + " Cannot tell of " + data.getStatuses().size()
            + " selected trades. Ranges are not executable fills or exact returns.");
    }

    /**
     * Private, so restoreState only accepts states this panel produced.
     */
    private static final class BreakEvenState {
        final boolean enabled;
        final String ticks;
        BreakEvenState(boolean enabled, String ticks) { this.enabled = enabled; this.ticks = ticks; }
    }
}

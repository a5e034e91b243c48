/*
 * Drives the daily-limit controls: a "No limit" chip plus one chip per FilterAnalysis.LIMIT_VALUES
 * entry, a money field with a $ or % unit, a button for a suggested limit, and day-count labels.
 * User input is turned into a new TradeFilter, copied from summarySupplier's current filter, and
 * passed to onChange. refresh writes a TradeFilter back into the controls and raises the updating
 * flag so that the listeners those writes trigger do not report them again. refreshDetails reads
 * limitSupplier and a DailyGrouper result to show the button and fill the labels. The caller
 * places the exposed bodyPanel.
 */
package com.calnera.bookmap.pipper.whatif;

import com.calnera.bookmap.pipper.analytics.chart.ChipButtonUI;
import com.calnera.bookmap.pipper.analytics.chart.Theme;
import com.calnera.bookmap.pipper.journal2.PanelFactory;
import com.calnera.bookmap.pipper.ui.HtmlLabels;

import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

/**
 * The daily-limit what-if section: the limit chips, the amount field,
 * the suggested-limit button and the day counts.
 */
final class WhatIfLimitPanel {

    /**
     * Width passed to HtmlLabels.autoFit for every label in this section.
     */
    private static final int WRAP_WIDTH = 520;

    private final Supplier<TradeFilter.Limit> limitSupplier;
    private final Supplier<TradeFilter> summarySupplier;
    private final Consumer<TradeFilter> onChange;
    private final Consumer<AbstractButton> styler;

    private final JLabel unitLabel = new JLabel("$");
    private final JTextField dailyLimitField = new JTextField(7);
    private final JButton applyButton = new JButton();
    private final JLabel statusLabel = blankLabel();
    private final JLabel basisLabel = blankLabel();
    private final JLabel skippedDaysLabel = blankLabel();
    private final JLabel noCloseLabel = blankLabel();
    private final JLabel maxLabel = blankLabel();
    private final ButtonGroup chipGroup = new ButtonGroup();
    /**
     * Slot 0 is "No limit"; slot i for i ≥ 1 stands for LIMIT_VALUES[i - 1].
     */
    private final JToggleButton[] chips =
        new JToggleButton[FilterAnalysis.LIMIT_VALUES.length + 1];
    private final JPanel bodyPanel = new JPanel();
    /**
     * True only while refresh writes to the controls; the chip listeners and applyDailyLimit check
     * it and do nothing.
     */
    private boolean updating;

    /** The chip for the given amount (0 is "No limit"), or null. */
    JToggleButton getChip(int amount) {
        // Finds the chip by its component name "whatIfLimitChip:" plus the amount, so an amount
        // that is not offered returns null.
        for (JToggleButton chip : chips) {
            if (chip != null && ("whatIfLimitChip:" + amount).equals(chip.getName())) {
                return chip;
            }
        }
        return null;
    }

    WhatIfLimitPanel(Theme theme, int fontSize,
                     Supplier<TradeFilter.Limit> limitSupplier,
                     Supplier<TradeFilter> summarySupplier,
                     Consumer<TradeFilter> onChange, Consumer<AbstractButton> styler) {
        this.limitSupplier = limitSupplier;
        this.summarySupplier = summarySupplier;
        this.onChange = onChange;
        this.styler = styler;

        bodyPanel.setName("whatIfLimitBody");
        bodyPanel.setOpaque(false);
        bodyPanel.setLayout(new BoxLayout(bodyPanel, BoxLayout.Y_AXIS));
        bodyPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        JPanel chipPanel = PanelFactory.createWrapPanel(theme.canvas, 4, 4);
        chipPanel.setOpaque(false);
        chipPanel.setName("whatIfLimitChips");
        for (int i = 0; i < chips.length; i++) {
            // Value 0 stands for "No limit"; selectLimit turns it into a NaN amount.
            final int value = i == 0 ? 0 : FilterAnalysis.LIMIT_VALUES[i - 1];
            String text = i == 0 ? "No limit" : WhatIfText.dollarIntText(value);
            JToggleButton chip = ChipButtonUI.applyChip(
                new JToggleButton(text), theme,
                i == 0 ? Theme.Accent.GOLD : Theme.Accent.RED, fontSize);
            chip.setName("whatIfLimitChip:" + value);
            chip.putClientProperty("whatIf.plain", text);
            chip.getAccessibleContext().setAccessibleName(text);
            chip.addActionListener(e -> {
                if (!updating) {
                    selectLimit(value);
                }
            });
            // The ButtonGroup keeps at most one chip selected.
            chipGroup.add(chip);
            chips[i] = chip;
            chipPanel.add(chip);
        }

        JPanel fieldPanel = PanelFactory.createWrapPanel(theme.canvas, 4, 2);
        fieldPanel.setOpaque(false);
        dailyLimitField.setName("whatIfDailyLimit");
        // Enter and focus loss both apply the typed amount, so tabbing away counts as well.
        dailyLimitField.addActionListener(e -> applyDailyLimit());
        dailyLimitField.addFocusListener(new FocusAdapter() {
            @Override public void focusGained(FocusEvent e) { dailyLimitField.selectAll(); }
            @Override public void focusLost(FocusEvent e) { applyDailyLimit(); }
        });
        ChipButtonUI.applyChip(applyButton, theme, Theme.Accent.RED, fontSize);
        // The suggested limit is read at click time, not when the button was last styled.
        applyButton.addActionListener(e -> applyPlan(limitSupplier.get()));
        unitLabel.setForeground(theme.focus);
        fieldPanel.add(unitLabel);
        fieldPanel.add(dailyLimitField);
        fieldPanel.add(applyButton);

        for (Component component : new Component[] {
            chipPanel, fieldPanel, statusLabel, WhatIfPanel2.markMuted(basisLabel),
            WhatIfPanel2.markMuted(skippedDaysLabel),
            WhatIfPanel2.markMuted(maxLabel), WhatIfPanel2.markMuted(noCloseLabel),
            WhatIfPanel2.markMuted(createLabel(
                "Checked after the picks above, in the order trades closed. "
                    + "A trade already open stays."))
        }) {
            ((JComponent) component).setAlignmentX(Component.LEFT_ALIGNMENT);
            bodyPanel.add(component);
        }

        // Starts from TradeFilter.DEFAULT so the chips and field show a state before any data
        // arrives.
        refresh(TradeFilter.DEFAULT);
    }

    JPanel getBodyPanel() {
        return bodyPanel;
    }

    JTextField getDailyLimitField() {
        return dailyLimitField;
    }

    /**
     * The unit is % when the filter's percent amount is finite, and $ otherwise.
     */
    void refresh(TradeFilter summary) {
        updating = true;
        try {
            boolean percent = Double.isFinite(summary.getPercentAmount());
            unitLabel.setText(percent ? "%" : "$");
            // The field is left alone while it has focus, so text the user is typing is not
            // replaced. Otherwise it is rewritten only when its parsed value differs, so a field
            // showing 500 for an amount of 500 keeps its text.
            if (!dailyLimitField.isFocusOwner()) {
                if (!summary.hasAmount()) {
                    dailyLimitField.setText("");
                } else {
                    double amount = percent ? summary.getPercentAmount()
                        : summary.getAbsoluteAmount();
                    if (WhatIfPanel2.parseMoney(dailyLimitField.getText()) != amount) {
                        dailyLimitField.setText(formatAmount(amount));
                    }
                }
            }

            // Chip choice: with no amount the "No limit" chip is picked; with a dollar amount that
            // equals a LIMIT_VALUES entry, that entry's chip is picked. A percent amount, or a
            // dollar amount not in the list, clears all chips.
            int selectedChip = -1;
            if (!summary.hasAmount()) {
                selectedChip = 0;
            } else if (!percent) {
                // There is no break, so if a value were listed twice the later chip would be
                // picked.
                for (int i = 1; i < chips.length; i++) {
                    if (FilterAnalysis.LIMIT_VALUES[i - 1]
                        == summary.getAbsoluteAmount()) {
                        selectedChip = i;
                    }
                }
            }
            if (selectedChip < 0) {
                chipGroup.clearSelection();
            } else {
                chips[selectedChip].setSelected(true);
            }
        } finally {
            // Cleared in finally so that an exception thrown by a getter cannot leave the
            // listeners muted.
            updating = false;
        }
    }

    void reset() {
        // refresh skips a focused field, so the field is cleared here first; this way reset
        // empties it even while it has focus.
        dailyLimitField.setText("");
        refresh(TradeFilter.DEFAULT);
    }

    /**
     * The button shows only for a non-null, positive suggestion, and its text and styling are
     * rebuilt from that suggestion each time. With no groups, all five count labels are cleared.
     */
    void refreshDetails(DailyGrouper.GroupResult groups, boolean net) {
        TradeFilter.Limit limit = limitSupplier.get();
        applyButton.setVisible(limit != null && limit.isPositive());
        if (limit != null && limit.isPositive()) {
            String text = WhatIfText.useLimitOption(limit);
            applyButton.putClientProperty("whatIf.plain", text);
            applyButton.getAccessibleContext().setAccessibleName(text);
            styler.accept(applyButton);
        }
        if (groups == null) {
            JLabel[] counts = {statusLabel, basisLabel, skippedDaysLabel, noCloseLabel, maxLabel};
            for (JLabel label : counts) {
                WhatIfPanel2.setLabelText(label, null);
            }
            return;
        }
        // Each count label gets text only when its count is positive; otherwise it is cleared with
        // null.
        WhatIfPanel2.setLabelText(maxLabel, groups.getNoBalanceDays() > 0 ? WhatIfText.daysNoBalanceText(groups.getNoBalanceDays()) : null);
        // The status line either says the limit is never reached or gives the stop-days text in
        // net or gross terms.
        WhatIfPanel2.setLabelText(statusLabel, groups.isAllSkipped() ? "This limit is never reached on these trades." : WhatIfText.stopsDaysText(groups, net));
        WhatIfPanel2.setLabelText(basisLabel, groups.getNoValueDays() > 0 ? WhatIfText.daysUncheckedText(groups.getNoValueDays(), net ? "Net" : "Gross") : null);
        WhatIfPanel2.setLabelText(skippedDaysLabel, groups.getNoTimeDays() > 0 ? WhatIfText.pluralizedText("%d days can't be checked: a trade on them has no entry or close time.", groups.getNoTimeDays()) : null);
        WhatIfPanel2.setLabelText(noCloseLabel, groups.getInvalidCount() > 0 ? WhatIfText.pluralizedText("%d trades have no close time and are kept.", groups.getInvalidCount()) : null);
    }

    /**
     * Chip amounts are whole dollars, so the field gets a plain integer or, for 0, is emptied. The
     * filter always receives an absolute amount, with NaN for "No limit".
     */
    private void selectLimit(int amount) {
        dailyLimitField.setText(amount == 0 ? "" : String.valueOf(amount));
        onChange.accept(summarySupplier.get().toBuilder()
            .absoluteAmount(amount == 0 ? Double.NaN : amount)
            .build());
    }

    /**
     * The amount is stored as a percent only when it parsed to a finite value and the current
     * filter already uses a percent amount. Every other case, including an entry that does not
     * parse to a finite value, stores the parsed result as the absolute amount.
     */
    private void applyDailyLimit() {
        if (updating) {
            return;
        }
        TradeFilter summary = summarySupplier.get();
        double amount = WhatIfPanel2.parseMoney(dailyLimitField.getText());
        boolean percent = Double.isFinite(amount)
            && Double.isFinite(summary.getPercentAmount());
        onChange.accept(percent
            ? summary.toBuilder().percentAmount(amount).build()
            : summary.toBuilder().absoluteAmount(amount).build());
    }

    /**
     * Puts the suggested limit into the field and into the filter, as a
     * percent or as a dollar amount.
     */
    private void applyPlan(TradeFilter.Limit limit) {
        // A missing or non-positive suggestion changes nothing.
        if (limit == null || !limit.isPositive()) {
            return;
        }
        dailyLimitField.setText(formatAmount(limit.getValue()));
        TradeFilter summary = summarySupplier.get();
        onChange.accept(limit.isPercent()
            ? summary.toBuilder().percentAmount(limit.getValue()).build()
            : summary.toBuilder().absoluteAmount(limit.getValue()).build());
    }

    /** The formatted amount without its trailing unit character. */
    private static String formatAmount(double value) {
        // Reuses percentText's number formatting for both units, then drops the unit character it
        // appends.
        String percent = WhatIfText.percentText(value);
        return percent.substring(0, percent.length() - 1);
    }

    private static JLabel blankLabel() {
        // A single space rather than empty text, so the label starts out one text line tall.
        return createLabel(" ");
    }

    private static JLabel createLabel(String text) {
        JLabel label = new JLabel(text);
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        HtmlLabels.autoFit(label, WRAP_WIDTH);
        return label;
    }
}

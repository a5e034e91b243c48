/*
 * Shows the ranked picks of a FilterAnalysis.FilterReport as a Swing card. Each pick gets a row
 * with its label, summary, P&L change, trade count and its own apply button, up to eight rows. A
 * header holds Copy report, Apply all and Dismiss, and a combined section covers all picks applied
 * together. Every component is created once in the constructor and starts hidden; showResult
 * stores the report's picks and then rebinds each row, so rows read the current list through the
 * shared picks field and no components are added later. Clicks go to the callbacks the owner
 * passes in, except Copy report, which runs the supplier and writes the outcome into the feedback
 * label.
 */
package com.calnera.bookmap.pipper.whatif;

import com.calnera.bookmap.pipper.analytics.chart.ChipButtonUI;
import com.calnera.bookmap.pipper.analytics.chart.RoundedPanel;
import com.calnera.bookmap.pipper.analytics.chart.SymbolIcon;
import com.calnera.bookmap.pipper.analytics.chart.Theme;
import com.calnera.bookmap.pipper.journal2.PanelFactory;
import com.calnera.bookmap.pipper.ui.HtmlLabels;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

final class WhatIfOptimizeList extends RoundedPanel {
    private final Theme theme;
    private final int scale;
    /**
     * Receives the pick bound to the clicked row; it is never called for an unbound row.
     */
    private final java.util.function.Consumer<FilterAnalysis.FilterOption> onApplyPick;
    private final Runnable onApplyAll;
    private final Runnable onDismiss;
    private final Runnable onCopyReport;
    /**
     * Identity when the caller passes null; used for every pick title and for each apply button's
     * accessible name.
     */
    private final UnaryOperator<String> labelFormatter;
    /**
     * Extra per-button setup hook, run on the three header buttons and on each row's apply button;
     * a no-op when null.
     */
    private final Consumer<AbstractButton> configureButton;
    /**
     * Created in field initializers, which run before the constructor body assigns theme and
     * scale, so newHintLabel must not read those fields.
     */
    private final JLabel countLabel = newHintLabel();
    private final JLabel noPicksLabel = newHintLabel();
    private final JLabel skippedLabel = newHintLabel();
    private final JLabel pnlLabel = newHintLabel();
    private final JLabel noteLabel = newHintLabel();
    private final JLabel combinedValue = new JLabel();
    private final JPanel combinedPanel;
    /**
     * Fixed eight row slots, so only the first eight picks of a report get a row.
     */
    private final PickRow[] rows = new PickRow[8];
    /**
     * Vertical gaps paired by index with rows, shown or hidden together with them.
     */
    private final JComponent[] spacers = new JComponent[8];
    private final JButton applyAllButton = new JButton("Apply all");
    private final JButton dismissButton = new JButton("Dismiss");
    private final JButton copyButton = new JButton("Copy report");
    private final JLabel feedbackLabel = newHintLabel();
    /**
     * Empty until the first showResult; PickRow.bind reads it to number its row.
     */
    private List<FilterAnalysis.FilterOption> picks = Collections.emptyList();
    /**
     * Gives each row's button text; showResult resets it to a constant "Apply" when it is passed
     * null.
     */
    private Function<FilterAnalysis.FilterOption, String> buttonTextFunction =
            option -> "Apply";

    WhatIfOptimizeList(Theme theme, int scale,
            java.util.function.Consumer<FilterAnalysis.FilterOption> onApplyPick,
            Runnable onApplyAll,
            Runnable onDismiss,
            BooleanSupplier copySupplier,
            UnaryOperator<String> labelFormatter,
            Consumer<AbstractButton> configureButton) {
        super(null, theme, scale, 14);
        this.theme = theme;
        this.scale = scale;
        this.onApplyPick = onApplyPick;
        this.onApplyAll = onApplyAll;
        this.onDismiss = onDismiss;
        // The supplier is called on each click; true shows the success message and false the
        // failure message.
        this.onCopyReport = () -> WhatIfPanel2.setLabelText(feedbackLabel,
                copySupplier.getAsBoolean() ? "Report copied." : "The report could not be copied.");
        this.labelFormatter = labelFormatter == null ? UnaryOperator.identity() : labelFormatter;
        this.configureButton = configureButton == null ? button -> {
        } : configureButton;
        setName("whatIfOptimizeList");
        putClientProperty("lab.ownType", Boolean.TRUE);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        JLabel heading = new JLabel(Theme.normalizeLabel("Largest measured changes"));
        heading.getAccessibleContext().setAccessibleName("Largest measured changes");
        heading.setIcon(new SymbolIcon(SymbolIcon.Symbol.MIND,
                theme.accentColor(Theme.Accent.PURPLE), Theme.zoomedSize(14, scale)));
        heading.setIconTextGap(Theme.zoomedSize(8, scale));
        heading.setForeground(theme.accentColor(Theme.Accent.PURPLE));
        heading.setFont(Theme.trackedBoldFont(scale));
        heading.putClientProperty("whatIf.inked", Boolean.TRUE);
        ChipButtonUI.applyChip(applyAllButton, theme, Theme.Accent.GREEN, scale);
        ChipButtonUI.applyChip(dismissButton, theme, Theme.Accent.GOLD, scale);
        ChipButtonUI.applyChip(copyButton, theme, Theme.Accent.GOLD, scale);
        applyAllButton.setName("whatIfOptimizeApplyAll");
        dismissButton.setName("whatIfOptimizeDismiss");
        copyButton.setName("whatIfOptimizeCopyReport");
        // Runs after chip styling and naming, so whatever the hook sets is applied last.
        this.configureButton.accept(applyAllButton);
        this.configureButton.accept(dismissButton);
        this.configureButton.accept(copyButton);
        applyAllButton.addActionListener(event -> this.onApplyAll.run());
        dismissButton.addActionListener(event -> this.onDismiss.run());
        copyButton.addActionListener(event -> onCopyReport.run());
        JPanel title = PanelFactory.createWrapPanel(theme.outline,
                Theme.zoomedSize(10, scale), 2);
        title.setOpaque(false);
        title.add(heading);
        title.add(countLabel);
        JPanel actions = PanelFactory.createWrapPanel(theme.outline,
                Theme.zoomedSize(6, scale), 2);
        actions.setOpaque(false);
        actions.add(copyButton);
        actions.add(applyAllButton);
        actions.add(dismissButton);
        // The header puts the heading and count in the centre and the action buttons at the east
        // edge.
        JPanel header = new JPanel(new BorderLayout(Theme.zoomedSize(10, scale), 0));
        header.setOpaque(false);
        header.setName("whatIfOptimizeHead");
        header.add(title, BorderLayout.CENTER);
        header.add(actions, BorderLayout.EAST);
        header.setBorder(BorderFactory.createEmptyBorder(0, 0, Theme.zoomedSize(10, scale), 0));
        // Add order is the vertical order: header, feedback, no-picks and skipped messages, then
        // eight row-and-spacer pairs, then the combined section.
        add(fullWidth(header));
        add(fullWidth(feedbackLabel));
        add(fullWidth(noPicksLabel));
        add(fullWidth(skippedLabel));
        // Rows are built here, after theme and scale are assigned above, because PickRow's
        // constructor reads both.
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new PickRow(i);
            spacers[i] = spacer(6);
            add(fullWidth(rows[i]));
            add(fullWidth(spacers[i]));
        }
        // pnlLabel and noteLabel get the same hint styling even though they sit inside the
        // combined panel.
        for (JLabel label : new JLabel[] {countLabel, noPicksLabel, skippedLabel, pnlLabel,
                noteLabel, feedbackLabel}) {
            label.setForeground(theme.thumb);
            label.setFont(Theme.smallFont(scale));
        }
        combinedPanel = new JPanel();
        combinedPanel.setOpaque(false);
        combinedPanel.setLayout(new BoxLayout(combinedPanel, BoxLayout.Y_AXIS));
        // A 2-pixel top rule in the hover colour separates the combined section from the rows,
        // with scaled padding on the top, left and right.
        combinedPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(2, 0, 0, 0, theme.hover),
                BorderFactory.createEmptyBorder(Theme.zoomedSize(12, scale),
                        Theme.zoomedSize(12, scale), 0, Theme.zoomedSize(12, scale))));
        JLabel combinedTitle = new JLabel("Combined, all applied");
        combinedTitle.setForeground(theme.accentColor(Theme.Accent.PURPLE));
        combinedTitle.setFont(Theme.styledFont(11, Font.BOLD, scale));
        combinedTitle.putClientProperty("whatIf.inked", Boolean.TRUE);
        combinedValue.setName("whatIfOptimizeCombined");
        combinedValue.setForeground(theme.accentColor(Theme.Accent.GREEN));
        combinedValue.setFont(Theme.headingFont(scale, false));
        combinedValue.putClientProperty("whatIf.inked", Boolean.TRUE);
        JPanel amounts = new JPanel(new BorderLayout(Theme.zoomedSize(10, scale), 0));
        amounts.setOpaque(false);
        amounts.add(combinedTitle, BorderLayout.CENTER);
        amounts.add(combinedValue, BorderLayout.EAST);
        for (JComponent component : new JComponent[] {amounts, pnlLabel, noteLabel}) {
            combinedPanel.add(fullWidth(component));
        }
        noteLabel.setText("The combined figure is one run of what Apply all sets, with everything else you set; a trade two picks match counts once.");
        add(fullWidth(combinedPanel));
        // The card starts hidden, and showResult never changes the card's own visibility.
        setVisible(false);
    }

    /**
     * A null report is ignored and leaves the previous content in place. Order matters here: picks
     * must be replaced before the row loop, because bind numbers each row from picks.
     */
    void showResult(FilterAnalysis.FilterReport result,
            Function<FilterAnalysis.FilterOption, String> buttonText) {
        if (result == null) {
            return;
        }
        this.buttonTextFunction = buttonText == null ? option -> "Apply" : buttonText;
        picks = result.getTopItems();
        // Null text is passed wherever a message does not apply; the outcome of a previous copy is
        // reset this way on each new result.
        WhatIfPanel2.setLabelText(feedbackLabel, null);
        WhatIfPanel2.setLabelText(countLabel, WhatIfText.pickListedText(picks.size()));
        WhatIfPanel2.setLabelText(noPicksLabel, picks.isEmpty()
                ? "No single pick raises P&L on these trades." : null);
        WhatIfPanel2.setLabelText(skippedLabel, result.getSkipped() > 0
                ? WhatIfText.noPnlPicksText(result.getSkipped()) : null);
        // With three picks, rows 0 to 2 bind a pick and show their spacers, while rows 3 to 7 bind
        // null and hide.
        for (int i = 0; i < rows.length; i++) {
            rows[i].bind(i < picks.size() ? picks.get(i) : null);
            spacers[i].setVisible(i < picks.size());
        }
        // Apply all and the combined section appear only when at least one pick exists.
        applyAllButton.setVisible(!picks.isEmpty());
        combinedPanel.setVisible(!picks.isEmpty());
        String amount = WhatIfText.optionalMoneyText(result.getPnl(), result.isActive());
        combinedValue.setText(amount);
        combinedValue.getAccessibleContext().setAccessibleName(amount);
        // The pick-sum line is shown only when the total score is finite; NaN or infinity hides
        // it.
        WhatIfPanel2.setLabelText(pnlLabel, Double.isFinite(result.getTotalScore())
                ? WhatIfText.pickSumText(result.getTotalScore(), result.getPnl()) : null);
        // Visibility changes alter the layout, so the card is laid out and painted again.
        revalidate();
        repaint();
    }

    List<FilterAnalysis.FilterOption> getPicks() {
        return picks;
    }

    /**
     * Starts with a single-space text and lets HtmlLabels fit it to a width of 520; it reads no
     * instance field, which keeps it usable from field initializers.
     */
    private JLabel newHintLabel() {
        JLabel label = new JLabel(" ");
        label.putClientProperty("whatIf.inked", Boolean.TRUE);
        HtmlLabels.autoFit(label, 520);
        return label;
    }

    /**
     * Left alignment makes every child of a Y_AXIS BoxLayout line up on the same left edge;
     * BoxLayout offsets children whose alignments differ.
     */
    private static <T extends JComponent> T fullWidth(T component) {
        component.setAlignmentX(Component.LEFT_ALIGNMENT);
        return component;
    }

    /**
     * Scaled vertical strut; Box.createVerticalStrut returns a Box.Filler, which is a JComponent,
     * so the cast holds.
     */
    private JComponent spacer(int height) {
        return (JComponent) Box.createVerticalStrut(Theme.zoomedSize(height, scale));
    }

    /**
     * Inner class, so each row reads the outer theme, scale, picks, callbacks and button-text
     * function. The row number sits at the west, title and detail in the centre, and the amount,
     * trade count and button at the east.
     */
    private final class PickRow extends RoundedPanel {
        final JLabel indexLabel = new JLabel();
        final JLabel titleLabel = new JLabel();
        final JLabel detailLabel = new JLabel();
        final JLabel deltaLabel = new JLabel();
        final JLabel ratioLabel = new JLabel();
        final JButton applyButton = new JButton("Apply");
        /**
         * Null while the row is unbound.
         */
        FilterAnalysis.FilterOption pick;

        PickRow(int index) {
            super(new BorderLayout(Theme.zoomedSize(14, scale), 0), theme.surface,
                    theme.hover, Theme.zoomedSize(6, scale), Theme.zoomedSize(10, scale));
            setName("whatIfOptimizeRow:" + index);
            indexLabel.setForeground(theme.accentColor(Theme.Accent.PURPLE));
            indexLabel.setFont(Theme.trackedBoldFont(scale));
            titleLabel.setForeground(theme.focus);
            titleLabel.setFont(Theme.styledFont(11, Font.BOLD, scale));
            detailLabel.setForeground(theme.track);
            detailLabel.setFont(Theme.smallFont(scale));
            deltaLabel.setForeground(theme.accentColor(Theme.Accent.GREEN));
            deltaLabel.setFont(Theme.headingFont(scale, false));
            deltaLabel.setHorizontalAlignment(SwingConstants.RIGHT);
            ratioLabel.setHorizontalAlignment(SwingConstants.RIGHT);
            ratioLabel.setForeground(theme.track);
            ratioLabel.setFont(Theme.smallFont(scale));
            for (JLabel label : new JLabel[] {indexLabel, titleLabel, detailLabel, deltaLabel, ratioLabel}) {
                label.putClientProperty("whatIf.inked", Boolean.TRUE);
            }
            // Only the title and detail are width-fitted, to 300; the number and amounts keep
            // their natural size.
            HtmlLabels.autoFit(titleLabel, 300);
            HtmlLabels.autoFit(detailLabel, 300);
            ChipButtonUI.applyChip(applyButton, theme, Theme.Accent.PURPLE, scale);
            applyButton.setName("whatIfOptimizeApply:" + index);
            configureButton.accept(applyButton);
            // The guard keeps a click on an unbound row from reaching the callback.
            applyButton.addActionListener(event -> {
                if (pick != null) {
                    onApplyPick.accept(pick);
                }
            });
            JPanel text = new JPanel();
            text.setOpaque(false);
            text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
            text.add(fullWidth(titleLabel));
            text.add(fullWidth(detailLabel));
            JPanel amounts = new JPanel();
            amounts.setOpaque(false);
            amounts.setLayout(new BoxLayout(amounts, BoxLayout.Y_AXIS));
            deltaLabel.setAlignmentX(Component.RIGHT_ALIGNMENT);
            ratioLabel.setAlignmentX(Component.RIGHT_ALIGNMENT);
            amounts.add(deltaLabel);
            amounts.add(ratioLabel);
            JPanel actions = new JPanel(new BorderLayout(Theme.zoomedSize(12, scale), 0));
            actions.setOpaque(false);
            // GridBagLayout with default constraints keeps the button at its preferred size and
            // centred, instead of stretching it to the height of the east slot.
            JPanel buttonWrap = new JPanel(new GridBagLayout());
            buttonWrap.setOpaque(false);
            buttonWrap.add(applyButton);
            actions.add(amounts, BorderLayout.CENTER);
            actions.add(buttonWrap, BorderLayout.EAST);
            add(indexLabel, BorderLayout.WEST);
            add(text, BorderLayout.CENTER);
            add(actions, BorderLayout.EAST);
            setVisible(false);
        }

        /**
         * Hides the row for null and stops there, so a hidden row keeps its old texts. The number
         * comes from the pick's place in picks: the pick at index 2 gives position 3.
         */
        void bind(FilterAnalysis.FilterOption option) {
            pick = option;
            setVisible(option != null);
            if (option == null) {
                return;
            }
            int position = picks.indexOf(option) + 1;
            setLabel(indexLabel, WhatIfText.hashNumberText(position));
            setLabel(titleLabel, WhatIfText.optionLabel(option, labelFormatter));
            setLabel(detailLabel, WhatIfText.optionSummaryText(option));
            setLabel(deltaLabel, WhatIfText.formatSignedMoney(option.getScore()));
            setLabel(ratioLabel, WhatIfText.tradesCountText(option.getCount()));
            // The action text can differ per pick, so it is recomputed on every bind.
            String actionText = buttonTextFunction.apply(option);
            if (!actionText.equals(applyButton.getText())) {
                applyButton.setText(actionText);
            }
            // The accessible name joins the action text and the pick title, so screen readers can
            // tell the eight apply buttons apart.
            applyButton.getAccessibleContext().setAccessibleName(actionText + " " + WhatIfText.optionLabel(option, labelFormatter));
        }

        /**
         * Keeps the visible text and the accessible name identical.
         */
        private void setLabel(JLabel label, String value) {
            label.setText(value);
            label.getAccessibleContext().setAccessibleName(value);
        }
    }
}

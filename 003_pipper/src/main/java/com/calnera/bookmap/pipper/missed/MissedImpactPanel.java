/*
 * Builds a rounded card with two tiles: one for the user's own trades and one with the measured
 * missed trades added. Below them come up to two optional summary lines, a ranked list of missed
 * reasons and a note line. The constructor lays everything out once in a vertical BoxLayout.
 * update then rewrites the text and colours from a TradeStats snapshot and rebuilds the reasons
 * list, so it can be called again whenever the figures change. A negative visible-trade count
 * marks the user's trades as still being worked out.
 */
package com.calnera.bookmap.pipper.missed;

import com.calnera.bookmap.pipper.analytics.chart.GridFlowLayout;
import com.calnera.bookmap.pipper.analytics.chart.MetricColors;
import com.calnera.bookmap.pipper.analytics.chart.RoundedPanel;
import com.calnera.bookmap.pipper.analytics.chart.SymbolIcon;
import com.calnera.bookmap.pipper.analytics.chart.Theme;
import com.calnera.bookmap.pipper.ui.HtmlLabels;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shows the user's trades next to the total with the measured missed trades
 * added, followed by summary lines and the missed reasons ranked by amount.
 */
public final class MissedImpactPanel extends RoundedPanel {
    private final Theme theme;
    /**
     * Clamped to at least 13 in the constructor. The labels and zoomed sizes built here use this
     * clamped value, while super receives the raw parameter.
     */
    private final int fontSize;

    private final JLabel yoursAmountLabel = new JLabel();
    private final JLabel yoursCountLabel = new JLabel();
    private final JLabel withAmountLabel = new JLabel();
    private final JLabel withCountLabel = new JLabel();
    /**
     * Summary and note labels start as a single space and are auto-fitted by HtmlLabels to a 520
     * width.
     */
    private final JLabel summaryLine1 = createSpacer();
    private final JLabel summaryLine2 = createSpacer();
    private final JLabel reasonsHeader = new JLabel();
    private final JLabel noteLabel = createSpacer();
    /**
     * Emptied and refilled with one line per reason on every update.
     */
    private final JPanel reasonsPanel = new JPanel();

    public MissedImpactPanel(final Theme theme, final int fontSize) {
        super(null, theme, fontSize, 14);
        this.theme = theme;
        this.fontSize = Math.max(13, fontSize);
        setName("missedImpactPanel");
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        add(alignLeft(createLabel("Your trades and your missed trades", Theme.Accent.GOLD)));

        final JPanel amountRows = new JPanel(
                new GridFlowLayout(Theme.zoomedSize(12, fontSize), 2, Theme.zoomedSize(220, fontSize)));
        amountRows.setOpaque(false);
        amountRows.add(createRow("missedImpactYours", "Your trades", yoursAmountLabel, yoursCountLabel));
        amountRows.add(createRow("missedImpactWith", "With measured missed trades", withAmountLabel, withCountLabel));
        add(alignLeft(amountRows));

        // The note label gets the same small font as the summary lines but is added last, below
        // the reasons list, instead of here.
        for (final JLabel line : new JLabel[] { summaryLine1, summaryLine2, noteLabel }) {
            line.setFont(Theme.styledFont(10, Font.PLAIN, this.fontSize));
        }
        for (final JLabel line : new JLabel[] { summaryLine1, summaryLine2 }) {
            line.setForeground(theme.thumb);
            add(alignLeft(line));
        }

        reasonsHeader.setText(Theme.normalizeLabel("Reasons by missed amount"));
        reasonsHeader.getAccessibleContext().setAccessibleName("Reasons by missed amount");
        reasonsHeader.setForeground(theme.thumb);
        reasonsHeader.setFont(Theme.boldTrackedFont(null, this.fontSize));
        HtmlLabels.autoFit(reasonsHeader, 400);
        reasonsHeader.getAccessibleContext().setAccessibleName("Reasons by missed amount");
        add(alignLeft(reasonsHeader));
        reasonsPanel.setOpaque(false);
        reasonsPanel.setLayout(new BoxLayout(reasonsPanel, BoxLayout.Y_AXIS));
        add(alignLeft(reasonsPanel));
        noteLabel.setForeground(theme.thumb);
        add(alignLeft(noteLabel));
    }

    private JLabel createLabel(final String text, final Theme.Accent accent) {
        final JLabel label = new JLabel(Theme.normalizeLabel(text));
        label.getAccessibleContext().setAccessibleName(text);
        label.setIcon(new SymbolIcon(SymbolIcon.Symbol.DOT, theme.accentColor(accent), Theme.zoomedSize(12, fontSize)));
        label.setIconTextGap(Theme.zoomedSize(6, fontSize));
        label.setForeground(theme.labelText);
        label.setFont(Theme.boldTrackedFont(null, fontSize));
        HtmlLabels.autoFit(label, 400);
        label.getAccessibleContext().setAccessibleName(text);
        return label;
    }

    private JPanel createRow(final String name, final String title, final JLabel amount, final JLabel counts) {
        final RoundedPanel row = new RoundedPanel(null, theme.surface, theme.hover,
                Theme.zoomedSize(6, fontSize), Theme.zoomedSize(14, fontSize));
        row.setName(name);
        row.setLayout(new BoxLayout(row, BoxLayout.Y_AXIS));
        final JLabel titleLabel = new JLabel(Theme.normalizeLabel(title));
        titleLabel.getAccessibleContext().setAccessibleName(title);
        titleLabel.setForeground(theme.thumb);
        titleLabel.setFont(Theme.boldTrackedFont(null, fontSize));
        HtmlLabels.autoFit(titleLabel, 200);
        titleLabel.getAccessibleContext().setAccessibleName(title);
        amount.setFont(Theme.scaledFont(null, fontSize));
        amount.setForeground(theme.focus);
        counts.setForeground(theme.thumb);
        counts.setFont(Theme.styledFont(10, Font.PLAIN, fontSize));
        for (final JLabel label : new JLabel[] { titleLabel, amount, counts }) {
            label.setAlignmentX(JComponent.LEFT_ALIGNMENT);
            row.add(label);
        }
        return row;
    }

    private static JLabel createSpacer() {
        final JLabel label = new JLabel(" ");
        HtmlLabels.autoFit(label, 520);
        return label;
    }

    private static <T extends JComponent> T alignLeft(final T component) {
        component.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        return component;
    }

    /**
     * Refreshes every label from the latest totals. possibleNetPnl fills the "Your trades" tile
     * and visibleTrades its count, which is negative while trades are still being worked out.
     * loadedTrades is used for the partial-load message, and stats supplies the missed-trade
     * figures and reasons. calibrated allows the fee lines, and dollarsOverride adds the dollars
     * note. As a Swing change, it belongs on the event dispatch thread.
     */
    public void update(final double possibleNetPnl, final int visibleTrades,
            final int loadedTrades, final TradeStats stats, final boolean calibrated,
            final boolean dollarsOverride) {
        // When the count is negative, the first tile shows a waiting message and the second tile's
        // amount and both count labels are blanked to a single space.
        final boolean hasRealTrades = visibleTrades >= 0;
        setLabelText(yoursAmountLabel, !hasRealTrades ? "Working out your trades"
                : Double.isFinite(possibleNetPnl) ? MissedText.dollarsText(possibleNetPnl) : "not available",
                hasRealTrades && Double.isFinite(possibleNetPnl)
                        ? MetricColors.toColor(MetricColors.MetricKind.MONEY, possibleNetPnl) : null);
        setLabelText(yoursCountLabel, hasRealTrades ? TradeReportText.tradeCountLabel(visibleTrades) : " ", null);
        // For example, possibleNetPnl 250 with stats.activeValue -40 gives 210. A non-finite
        // activeValue counts as 0, so the second tile then repeats 250. A non-finite
        // possibleNetPnl makes the combined value NaN, shown as "not available".
        final double combined = hasRealTrades && Double.isFinite(possibleNetPnl)
                ? possibleNetPnl + (Double.isFinite(stats.activeValue) ? stats.activeValue : 0.0) : Double.NaN;
        setLabelText(withAmountLabel, !hasRealTrades ? " " : Double.isFinite(combined)
                ? MissedText.dollarsText(combined) : "not available",
                Double.isFinite(combined) ? MetricColors.toColor(MetricColors.MetricKind.MONEY, combined) : null);
        // The combined count adds the active missed trades, so 12 visible plus 3 active reads as
        // 15 trades.
        setLabelText(withCountLabel, hasRealTrades
                ? TradeReportText.tradeCountLabel(visibleTrades + stats.active) : " ", null);

        String first = TradeReportText.missedAddedMessage(stats.active, stats.skippedCount());
        // The needs-fees note is appended only once calibrated, and only when at least one missed
        // trade still needs fees.
        if (calibrated && stats.needsFees > 0) {
            first += " " + TradeReportText.needsFeesLabel(stats.needsFees);
        }
        setOptionalText(summaryLine1, first);

        String second = null;
        // A loaded count below the visible count means only part of the trades are loaded, e.g. 40
        // of 60. A negative loaded count skips this message.
        if (hasRealTrades && loadedTrades >= 0 && loadedTrades < visibleTrades) {
            second = TradeReportText.countsTradesMessage(loadedTrades, visibleTrades);
        }
        if (calibrated && Double.isFinite(stats.riskTotal)) {
            // Each later part is appended after a space, so one line can hold the partial-load,
            // fee and dollars messages together. If none applies, second stays null and the label
            // is hidden.
            second = (second == null ? "" : second + " ")
                    + TradeReportText.missedFeesMessage(stats.riskTotal);
        }
        if (dollarsOverride) {
            second = (second == null ? "" : second + " ")
                    + "Amounts here are in dollars, like the Stats P&L.";
        }
        setOptionalText(summaryLine2, second);

        reasonsPanel.removeAll();
        // Copied so the loop works on a fixed list. The order from topTallies is the ranking
        // shown, numbered from 1.
        final List<TradeStats.Tally> reasons = new ArrayList<>(stats.topTallies());
        reasonsHeader.setVisible(!reasons.isEmpty());
        for (int index = 0; index < reasons.size(); index++) {
            final TradeStats.Tally tally = reasons.get(index);
            final JLabel line = new JLabel(index + 1 + ".  " + tally.label
                    + "   " + MissedText.dollarsText(tally.averageR));
            line.setFont(Theme.styledFont(10, Font.PLAIN, fontSize));
            // An average of zero or above is coloured green, and a negative one red.
            line.setForeground(theme.accentColor(tally.averageR >= 0.0 ? Theme.Accent.GREEN : Theme.Accent.RED));
            line.setAlignmentX(JComponent.LEFT_ALIGNMENT);
            HtmlLabels.autoFit(line, 400);
            reasonsPanel.add(line);
        }
        // The note label is hidden on every update.
        setOptionalText(noteLabel, null);
        // revalidate is needed because reason lines were removed and added, not only retexted.
        revalidate();
        repaint();
    }

    private void setLabelText(final JLabel label, final String text, final Theme.Accent accent) {
        label.setText(text);
        label.getAccessibleContext().setAccessibleName(text);
        // With no accent, the two amount labels fall back to the focus colour and every other
        // label to the muted thumb colour.
        label.setForeground(accent == null
                ? (label == yoursAmountLabel || label == withAmountLabel ? theme.focus : theme.thumb)
                : theme.accentColor(accent));
    }

    private static void setOptionalText(final JLabel label, final String text) {
        // Null or blank text hides the label and leaves its previous text unchanged.
        final boolean visible = text != null && !text.trim().isEmpty();
        label.setVisible(visible);
        if (visible) {
            label.setText(text);
        }
    }
}

/*
 * Builds the By Error breakdown from a TradeAnalytics.Result. refreshContent discards every child,
 * then adds text areas for the meaning, scope, totals and missed trades, followed by one
 * ErrorTagRow per error group. Each row stacks a label, a coloured amount, an ErrorSignedBar, a
 * count line and a per-mode line. All bars share one scale, computed before any row is built.
 * Sizing is manual: getPreferredSize and doLayout both run layoutChildren, which measures wrapped
 * text against the width, once to report a height and once to place the children. The colours,
 * font size and measuring area are fixed at construction and read by the inner row and bar
 * classes.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import com.calnera.bookmap.pipper.journal2.LabelCatalog;

/**
 * Lists each tagged execution error with the total P&L of the trades that carry it. Layout is
 * null, so layoutChildren stacks the children top to bottom, full width, with 6 px between them.
 * refreshContent rebuilds every child.
 */
final class AnalyticsErrorView extends JPanel {
    /**
     * Display names matched by position to TradeAnalytics.sources; modeBreakdown and ErrorTagRow
     * read both arrays with the same index.
     */
    private static final String[] modeNames = {"Live", "Sim", "Replay", "Unknown mode"};

    private final int baseFontSize;
    private final Color textColor;
    private final Color noteColor;
    private final Color gridColor;
    private final Color gainColor;
    private final Color lossColor;
    private final StatHelpTooltips host;
    /**
     * Blank text area that is never added to the panel; it is only passed to measureTextArea as a
     * companion when each wrapped text is sized.
     */
    private final JTextArea summaryText;

    AnalyticsErrorView(int baseFontSize, Color textColor, Color noteColor, Color gridColor, StatHelpTooltips host) {
        // Gain and loss colours are picked against the surface of the theme chosen from textColor,
        // and are then reused by every row and bar.
        Theme theme = Theme.byBrightnessSum(textColor);
        gainColor = ThemeApplier.upColor(theme, theme.surface);
        lossColor = ThemeApplier.downColor(theme, theme.surface);
        this.baseFontSize = baseFontSize;
        this.textColor = textColor;
        this.noteColor = noteColor;
        this.gridColor = gridColor;
        this.host = host;
        setName("analyticsErrorCostView");
        setOpaque(false);
        // With no layout manager, children are positioned only by doLayout through layoutChildren.
        setLayout(null);
        setAlignmentX(Component.LEFT_ALIGNMENT);
        setFont(getFont().deriveFont((float) baseFontSize));
        summaryText = createText(null, "", Font.PLAIN, textColor);
        getAccessibleContext().setAccessibleName(
                "By Error: P&L on trades by tagged execution error");
    }

    /**
     * Rebuilds the panel from scratch. A null result shows only the intro, the scope and a waiting
     * note. Otherwise it adds the any-error line, the no-tag line, missed trades, an optional
     * empty or capped note, and one row per group in the order the result lists them.
     */
    void refreshContent(TradeAnalytics.Result result,
                        TradeStatistics2.FeeBasis basis) {
        // Drops the previous children so that repeated refreshes never pile them up.
        removeAll();
        String periodLabel = result != null
                && result.getLabel() != null ? result.getLabel() : "waiting";
        // Any basis other than the two net values, null included, is labelled Gross P&L.
        String basisLabel =
                basis == TradeStatistics2.FeeBasis.NET_AFTER_RESOLVED_FEES
                ? "Net (recorded fees)"
                : basis == TradeStatistics2.FeeBasis.NET_ESTIMATE_CURRENT_PROFILES
                ? "Net estimate (your current fees)" : "Gross P&L";
        add(createText("analyticsErrorMeaning",
                "The execution errors you tagged, and the P&L of the trades "
                        + "that carry each one. A trade with two tags is in both "
                        + "rows, so the rows do not add up to a total.",
                Font.PLAIN, textColor));
        add(createText("analyticsErrorScope",
                "Trades included: " + periodLabel + " · "
                        + basisLabel,
                Font.BOLD, textColor));
        if (result == null) {
            add(createText("analyticsErrorWaiting",
                    "Waiting for current review facts.", Font.PLAIN, noteColor));
        }
        else {
            add(createTagLine("analyticsErrorAny", result.getAnyError(),
                    result.getTotalCount()));
            add(createText("analyticsErrorNone",
                    "No error tag: "
                            + tradeCount(result.getNoTag().getTotal().getCount())
                            + " of " + result.getTotalCount() + " · "
                            + formatAmount(result.getNoTag().getTotal().valueTotal()),
                    Font.PLAIN, noteColor));
            add(createText("analyticsErrorPlannedMisses",
                    "Missed trades: " + result.getOrderCount()
                            + modeBreakdown(result)
                            + " · counted, never valued · the period and "
                            + "Live, Sim and Replay boxes apply; other Stats "
                            + "filters do not.",
                    Font.PLAIN, textColor));
            if (result.getGroups().isEmpty()) {
                add(createText("analyticsErrorEmpty",
                        "No tagged execution errors in this selection.",
                        Font.BOLD, textColor));
            }
            // Bar scale is the largest finite absolute total. For totals of -40 and 20 it is
            // 40, and the 20 row fills half its side. NaN and infinite totals are skipped. If
            // none are finite it stays 0 and no bars are filled.
            double maximum = 0.0;
            for (TradeAnalytics.SourceGroup group : result.getGroups()) {
                if (Double.isFinite(group.getTotal().valueTotal())) {
                    maximum = Math.max(maximum,
                            Math.abs(group.getTotal().valueTotal()));
                }
            }
            // Shown only when the result holds fewer groups than it counted, e.g. a list of 12
            // against a count of 20 reads Showing 12 of 20 tags.
            if (result.getGroupCount() > result.getGroups().size()) {
                add(createText("analyticsErrorCapped",
                        "Showing " + result.getGroups().size() + " of "
                                + result.getGroupCount()
                                + " tags, the most used first.",
                        Font.PLAIN, noteColor));
            }
            // Every row gets the same maximum, so bar lengths can be compared across rows.
            for (TradeAnalytics.SourceGroup group : result.getGroups()) {
                add(new ErrorTagRow(group, result.getTotalCount(), maximum));
            }
        }
        // Runs after all children are added, so the call reaches the rebuilt rows. revalidate then
        // requests a new layout for the changed height.
        host.attachRecursive(this, "By Error");
        revalidate();
        repaint();
    }

    private JTextArea createTagLine(String name,
                                    TradeAnalytics.SourceGroup group,
                                    int totalCount) {
        return createText(name,
                "Trades with any error tag: " + group.getTotal().getCount()
                        + " of " + totalCount + " · "
                        + formatAmount(group.getTotal().valueTotal())
                        + amountDifference(group.getTotal()),
                Font.BOLD, textColor);
    }

    /**
     * Joins the per-mode counts that are above zero. For example, Live 3, Sim 0 and Replay 2 give
     * " (Live 3 · Replay 2)". If every count is zero it returns an empty string, so the
     * missed-trades line goes straight on after the total.
     */
    private static String modeBreakdown(TradeAnalytics.Result result) {
        StringBuilder detail = new StringBuilder();
        for (int index = 0; index < TradeAnalytics.sources.size(); index++) {
            int count = result.countForTag(
                    TradeAnalytics.sources.get(index));
            if (count > 0) {
                detail.append(detail.length() == 0 ? " (" : " · ")
                        .append(modeNames[index]).append(' ').append(count);
            }
        }
        return detail.length() == 0 ? "" : detail.append(')').toString();
    }

    private JTextArea createText(String accessibleName, String text,
                                 int style, Color color) {
        return EquityCurvePanel.createTextArea(
                accessibleName, text, style, color, baseFontSize);
    }

    @Override
    public Dimension getPreferredSize() {
        // Height depends on width because the text wraps. Without a parent of known width it
        // assumes baseFontSize times 24, e.g. 288 px for size 12.
        int width = getParent() == null || getParent().getWidth() <= 0
                ? baseFontSize * 24 : getParent().getWidth();
        return new Dimension(width, layoutChildren(width, false));
    }

    @Override
    public Dimension getMinimumSize() {
        // A width of 1 lets a container shrink the panel sideways without cutting the height the
        // text needs.
        return new Dimension(1, getPreferredSize().height);
    }

    @Override
    public void doLayout() {
        // Uses at least 1 px of width, so a panel that has not been sized yet still gets measured.
        layoutChildren(Math.max(1, getWidth()), true);
    }

    /**
     * Shared by sizing and placing: with apply false it only adds up heights; with apply true it
     * also sets bounds and lays out each child. Any child that is not an ErrorTagRow is cast to
     * JTextArea, so no other child type may be added. The result is the heights plus 6 px gaps,
     * minus the last gap: children of 20 and 30 px give 56, and no children give 0.
     */
    private int layoutChildren(int width, boolean apply) {
        int y = 0;
        for (Component component : getComponents()) {
            int height = component instanceof ErrorTagRow
                    ? ((ErrorTagRow) component).layoutRows(width, false)
                    : EquityCurvePanel.measureTextArea((JTextArea) component,
                    summaryText, width);
            if (apply) {
                component.setBounds(0, y, width, height);
                ((Container) component).doLayout();
            }
            y += height + 6;
        }
        return Math.max(0, y - 6);
    }

    /**
     * Empty when getValuedCount equals getCount. Otherwise notes the difference, e.g. 10 and 7 → note
     * for 3.
     */
    private static String amountDifference(TradeAnalytics.Tally tally) {
        return tally.getValuedCount() == tally.getCount() ? "" :
                " · " + ReportFormat.noDollarNote(
                        tally.getCount() - tally.getValuedCount());
    }

    private static String tradeCount(int count) {
        return count + (count == 1 ? " trade" : " trades");
    }

    /**
     * NaN or infinite totals are shown as text rather than formatted money.
     */
    private static String formatAmount(double valueTotal) {
        return Double.isFinite(valueTotal)
                ? ReportFormat.formatSignedMoney(valueTotal)
                : "No dollar amounts";
    }

    /**
     * One error group: label, amount, bar, trade count and per-mode summary, stacked in that add
     * order inside a 5 px top and bottom, 4 px side empty border.
     */
    private final class ErrorTagRow extends JPanel {
        private final ErrorSignedBar signedBar;

        ErrorTagRow(TradeAnalytics.SourceGroup group, int totalCount,
                    double maximumAbsolute) {
            setName("analyticsErrorTag:" + group.getName());
            setOpaque(false);
            setLayout(null);
            setBorder(BorderFactory.createEmptyBorder(5, 4, 5, 4));
            setFont(getFont().deriveFont((float) baseFontSize));
            double valueTotal = group.getTotal().valueTotal();
            // Zero and non-finite totals use the plain text colour. Only a real sign gets gain
            // or loss colour.
            Color amountColor = Double.isFinite(valueTotal)
                    && valueTotal != 0.0
                    ? valueTotal < 0 ? lossColor : gainColor : textColor;
            add(createText(null,
                    LabelCatalog.labelFor(group.getName()),
                    Font.BOLD, textColor));
            add(createText(null, formatAmount(valueTotal), Font.BOLD,
                    amountColor));
            signedBar = new ErrorSignedBar(valueTotal, maximumAbsolute);
            add(signedBar);
            add(createText(null, "Trades "
                            + group.getTotal().getCount() + " of "
                            + totalCount + amountDifference(group.getTotal()),
                    Font.PLAIN, textColor));
            // Builds the per-mode line only from modes that have trades, separated by two spaces,
            // a bar and two spaces, e.g. Live: 3 trades, then the amount. It stays empty when
            // every mode has zero trades.
            StringBuilder modes = new StringBuilder();
            for (int index = 0; index < TradeAnalytics.sources.size();
                 index++) {
                TradeAnalytics.Tally tally = group.statsFor(
                        TradeAnalytics.sources.get(index));
                if (tally.getCount() == 0) {
                    continue;
                }
                modes.append(modes.length() == 0 ? "" : "  |  ")
                        .append(modeNames[index]).append(": ")
                        .append(tradeCount(tally.getCount())).append(", ")
                        .append(formatAmount(tally.valueTotal()));
            }
            add(createText(null, modes.toString(),
                    Font.PLAIN, noteColor));
            getAccessibleContext().setAccessibleName(
                    "Execution error "
                            + LabelCatalog.labelFor(group.getName()));
            // The description uses the raw group name rather than the catalog label, then the
            // amount and the same mode text.
            getAccessibleContext().setAccessibleDescription(
                    group.getName() + ". " + formatAmount(valueTotal)
                            + ". " + modes);
        }

        /**
         * Measures the row's children and, with apply true, places them. The content width takes
         * off the 4 px left and right borders, and y starts below the 5 px top border. The bar is
         * fixed at 12 px and each child adds a 3 px gap. Adding 2 after the last gap gives the 5
         * px bottom border: children of 16, 16, 12, 16 and 16 px return 98.
         */
        int layoutRows(int width, boolean apply) {
            int contentWidth = Math.max(1, width - 8);
            int y = 5;
            for (Component component : getComponents()) {
                int height = component == signedBar ? 12
                        : EquityCurvePanel.measureTextArea(
                        (JTextArea) component, summaryText, contentWidth);
                if (apply) {
                    component.setBounds(4, y, contentWidth, height);
                }
                y += height + 3;
            }
            return y + 2;
        }

        @Override
        public void doLayout() {
            // Placement uses the row's actual width, which the outer layoutChildren has already
            // set.
            layoutRows(getWidth(), true);
        }
    }

    /**
     * Centre-zero bar: gains grow right of the middle line, losses left, scaled to the largest
     * absolute total among the rows.
     */
    private final class ErrorSignedBar extends JPanel {
        private final double value;
        private final double maximumAbsolute;

        ErrorSignedBar(double value, double maximumAbsolute) {
            this.value = value;
            this.maximumAbsolute = maximumAbsolute;
            setOpaque(false);
            setName("analyticsErrorSignedBar");
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics);
            Color previous = graphics.getColor();
            try {
                // drawRect covers both edges, so one pixel is taken off each dimension to keep the
                // frame inside the component.
                int width = Math.max(0, getWidth() - 1);
                int height = Math.max(0, getHeight() - 1);
                int center = width / 2;
                graphics.setColor(gridColor);
                graphics.drawRect(0, 0, width, height);
                graphics.drawLine(center, 1, center, height - 1);
                // Only the frame and the middle line are drawn for zero or non-finite values, a
                // zero scale, or a width under 6. From 6 px up, center is at least 3, so available
                // is at least 1.
                if (!Double.isFinite(value) || value == 0.0
                        || maximumAbsolute <= 0.0 || width < 6) {
                    return;
                }
                // Leaves one pixel on each side for the frame and the middle line. Example: 201 px
                // wide gives width 200, center 100 and available 98. A value of -20 against a
                // maximum of 40 rounds to 49 px, filled just left of the line. The 1 px floor
                // keeps tiny values visible.
                int available = Math.max(0, center - 2);
                int barWidth = Math.max(1, Math.min(available,
                        (int) Math.round(available
                                * (Math.abs(value) / maximumAbsolute))));
                graphics.setColor(value < 0 ? lossColor : gainColor);
                // Losses end at the middle line and gains start one pixel right of it. The fill
                // runs from y 2 down to one blank row above the bottom frame, matching the blank
                // row under the top frame.
                graphics.fillRect(value < 0 ? center - barWidth : center + 1,
                        2, barWidth, Math.max(0, height - 3));
            } finally {
                // Restores the caller's colour even if painting fails partway.
                graphics.setColor(previous);
            }
        }
    }
}

/*
 * Lists self-graded execution results. refreshContent takes the by-account groups of a
 * TradeSummaryAggregator.SummaryReport and adds a meaning line, a coverage line, and one GradeRow
 * per group in ReportFormat.sortGroups order. Each row stacks the grade title, a coloured sum, a
 * GradeSignedBar, count notes and an avgRSummary line. All bars share the largest finite absolute
 * sum as their scale. The panel's accessible description is put together from the intro texts plus
 * each row's description, so it is rebuilt along with the rows.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import com.calnera.bookmap.pipper.review.LetterGrade;

final class ExecutionView extends JPanel {
    private final int baseSize;
    private final Color textColor;
    private final Color accentColor;
    private final Color gridColor;
    private final Color gainColor;
    private final Color lossColor;
    private final StatHelpTooltips host;
    /**
     * Never added to the panel; it is only passed to measureTextArea as a companion when wrapped
     * text is sized.
     */
    private final JTextArea measureText;
    /**
     * Groups from the last refresh, in the report's order. Empty before any refresh and after a
     * null report.
     */
    private List<TradeSummaryAggregator.GroupStats> grades = List.of();

    ExecutionView(int baseSize, Color textColor, Color accentColor, Color gridColor,
                  StatHelpTooltips host) {
        this.baseSize = baseSize;
        this.textColor = textColor;
        this.accentColor = accentColor;
        this.gridColor = gridColor;
        this.host = host;
        // Gain and loss colours are picked against the surface of the theme chosen from textColor
        // and shared by every row and bar.
        Theme signedColorTheme = Theme.byBrightnessSum(textColor);
        gainColor = ThemeApplier.upColor(signedColorTheme, signedColorTheme.surface);
        lossColor = ThemeApplier.downColor(signedColorTheme, signedColorTheme.surface);
        setName("analyticsExecutionView");
        setOpaque(false);
        setLayout(null);
        setAlignmentX(Component.LEFT_ALIGNMENT);
        setFont(getFont().deriveFont((float) baseSize));
        measureText = createText(null, "", Font.PLAIN, textColor);
        getAccessibleContext().setAccessibleName("By Execution: self-graded trades");
    }

    void refreshContent(TradeSummaryAggregator.SummaryReport report,
                        TradeStatistics2.FeeBasis basis) {
        removeAll();
        // A null report leaves grades empty, so the maximum stays 0 and no rows are added.
        grades = report == null ? List.of() : report.getByAccount();
        String basisLabel = basis == TradeStatistics2.FeeBasis.NET_AFTER_RESOLVED_FEES
                ? "Net (recorded fees)"
                : basis == TradeStatistics2.FeeBasis.NET_ESTIMATE_CURRENT_PROFILES
                        ? "Net estimate (your current fees)"
                        : "Gross P&L";
        String meaning = "Self-graded execution — your saved assessment of "
                + "entry, management and exit, independent of the result.";
        add(createText("analyticsExecutionMeaning", meaning, Font.PLAIN, textColor));
        // Rows follow this order; the maximum and the grade count use grades, where order does not
        // matter.
        List<TradeSummaryAggregator.GroupStats> sortedGrades = ReportFormat.sortGroups(grades);
        // allMatch is true on an empty stream, so with no grades the short ", best first." wording
        // is used. Any label that isGrade rejects switches the text to the longer explanation.
        String rowOrder = sortedGrades.stream().map(TradeSummaryAggregator.GroupStats::getLabel)
                .allMatch(LetterGrade::isGrade)
                ? ", best first."
                : ": A+ to F best first, then other grade names by number of trades.";
        // The note appears when the list holds 32 or more groups; this method does not shorten the
        // list itself.
        String cap = grades.size() >= 32
                ? " Up to 32 grades are shown, the ones with the most trades."
                : "";
        // Without a report only the waiting text is shown. The empty-grades line below also
        // requires a report, so a null report never claims that there are no grades.
        String coverage = report == null
                ? "Waiting for the current review facts."
                : basisLabel + " · "
                        + ReportFormat.formatTrades(report.getCount())
                        + " · " + ReportFormat.pluralize(
                                grades.size(), "grade", "grades")
                        + rowOrder + cap
                        + " Trades without a grade are not shown. "
                        + "Bars grow right of the middle for a gain and left "
                        + "for a loss.";
        add(createText("analyticsExecutionCoverage", coverage, Font.PLAIN, textColor));
        StringBuilder accessible = new StringBuilder(meaning).append(' ')
                .append(coverage);
        // Scale for every bar: the largest finite absolute value sum. Sums of 150 and -60 give
        // 150, so the -60 bar fills 40% of its half. NaN and infinite sums are skipped, and if
        // none remain the scale stays 0.
        double maximum = 0.0;
        for (TradeSummaryAggregator.GroupStats grade : grades) {
            if (Double.isFinite(grade.getValueSum())) {
                maximum = Math.max(maximum, Math.abs(grade.getValueSum()));
            }
        }
        if (report != null && grades.isEmpty()) {
            add(createText("analyticsExecutionEmpty",
                    "No recorded execution grades in this selection.",
                    Font.BOLD, textColor));
        }
        for (TradeSummaryAggregator.GroupStats grade : sortedGrades) {
            GradeRow row = new GradeRow(grade, maximum);
            add(row);
            // Row descriptions are set in the GradeRow constructor, so they can be read straight
            // after construction.
            accessible.append(' ')
                    .append(row.getAccessibleContext().getAccessibleDescription());
        }
        getAccessibleContext().setAccessibleDescription(accessible.toString());
        // Runs after all rows are added, so the call reaches the rebuilt children; revalidate then
        // requests a layout for the new height.
        host.attachRecursive(this, "By Execution");
        revalidate();
        repaint();
    }

    private JTextArea createText(String accessibleName, String text,
                                 int style, Color color) {
        return EquityCurvePanel.createTextArea(accessibleName, text, style, color, baseSize);
    }

    @Override
    public Dimension getPreferredSize() {
        int width = getParent() == null || getParent().getWidth() <= 0
                ? baseSize * 24 : getParent().getWidth();
        return new Dimension(width, layoutChildren(width, false));
    }

    @Override
    public Dimension getMinimumSize() {
        return new Dimension(1, getPreferredSize().height);
    }

    @Override
    public void doLayout() {
        layoutChildren(Math.max(1, getWidth()), true);
    }

    /**
     * Same stacking as in the By Error view: GradeRow heights come from layoutRows without
     * placing, and every other child must be a JTextArea. There are 6 px between children and none
     * after the last.
     */
    private int layoutChildren(int width, boolean apply) {
        int y = 0;
        for (Component component : getComponents()) {
            int height = component instanceof GradeRow
                    ? ((GradeRow) component).layoutRows(width, false)
                    : EquityCurvePanel.measureTextArea((JTextArea) component, measureText, width);
            if (apply) {
                component.setBounds(0, y, width, height);
                ((Container) component).doLayout();
            }
            y += height + 6;
        }
        return Math.max(0, y - 6);
    }

    /**
     * NaN or infinite sums print as No dollar amounts instead of a money value.
     */
    private static String formatAmount(double averageWin) {
        return Double.isFinite(averageWin)
                ? ReportFormat.formatSignedMoney(averageWin)
                : "No dollar amounts";
    }

    private final class GradeRow extends JPanel {
        private final JTextArea titleText;
        private final JTextArea valueText;
        private final JTextArea detailText;
        private final JTextArea statsText;
        private final GradeSignedBar bar;

        GradeRow(TradeSummaryAggregator.GroupStats grade, double maximumAbsolute) {
            setName("analyticsExecutionGrade:" + grade.getLabel());
            setOpaque(false);
            setLayout(null);
            setBorder(BorderFactory.createEmptyBorder(5, 4, 5, 4));
            setFont(getFont().deriveFont((float) baseSize));
            titleText = createText(null, "Grade " + grade.getLabel(),
                    Font.BOLD, textColor);
            // Zero and non-finite sums keep the plain text colour; only a real sign gets the gain
            // or loss colour.
            Color amountColor = Double.isFinite(grade.getValueSum())
                    && grade.getValueSum() != 0
                    ? grade.getValueSum() < 0 ? lossColor : gainColor : textColor;
            valueText = createText(null, formatAmount(grade.getValueSum()),
                    Font.BOLD, amountColor);
            // Example: 10 graded trades out of 40, with 8 flagged and 7 valued, gives 10 of the
            // formatted 40, followed by noResultNote(2) and noDollarNote(3).
            detailText = createText(null,
                    ReportFormat.joinWords(
                            grade.getCount() + " of "
                                    + ReportFormat.formatTrades(grade.getTotal()) + ".",
                            ReportFormat.noResultNote(
                                    grade.getCount() - grade.getFlagged()),
                            ReportFormat.noDollarNote(
                                    grade.getCount() - grade.getValued())),
                    Font.PLAIN, textColor);
            statsText = createText(null, ReportFormat.avgRSummary(
                    grade.getMeasuredMean(), grade.getMeasured(),
                    grade.getCount()), Font.PLAIN, accentColor);
            bar = new GradeSignedBar(grade.getValueSum(), maximumAbsolute);
            add(titleText);
            add(valueText);
            add(bar);
            add(detailText);
            add(statsText);
            // The accessible text repeats the visible texts, read back after they have been set.
            String accessible = titleText.getText() + ". " + valueText.getText()
                    + ". " + detailText.getText() + " "
                    + statsText.getText() + ".";
            getAccessibleContext().setAccessibleName("Execution grade "
                    + grade.getLabel());
            getAccessibleContext().setAccessibleDescription(accessible);
        }

        /**
         * Same arithmetic as the error rows: 4 px side borders, a 5 px top, a fixed 12 px bar, 3
         * px gaps, and 2 px after the last gap for a 5 px bottom. At width 200 the content width
         * is 192; a width of 8 or less still gives 1.
         */
        private int layoutRows(int width, boolean apply) {
            int contentWidth = Math.max(1, width - 8);
            int y = 5;
            for (Component component : getComponents()) {
                int height = component == bar ? 12
                        : EquityCurvePanel.measureTextArea(
                                (JTextArea) component, measureText, contentWidth);
                if (apply) {
                    component.setBounds(4, y, contentWidth, height);
                }
                y += height + 3;
            }
            return y + 2;
        }

        @Override
        public void doLayout() {
            layoutRows(getWidth(), true);
        }
    }

    /**
     * Centre-zero bar: gains grow right of the middle line and losses left, scaled to
     * maximumAbsolute.
     */
    private final class GradeSignedBar extends JPanel {
        private final double value;
        private final double maximumAbsolute;

        GradeSignedBar(double value, double maximumAbsolute) {
            this.value = value;
            this.maximumAbsolute = maximumAbsolute;
            setOpaque(false);
            setName("analyticsExecutionSignedBar");
            setFont(getFont().deriveFont((float) baseSize));
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics);
            Color previous = graphics.getColor();
            try {
                int width = Math.max(0, getWidth() - 1);
                int height = Math.max(0, getHeight() - 1);
                int middle = width / 2;
                graphics.setColor(gridColor);
                graphics.drawRect(0, 0, width, height);
                graphics.drawLine(middle, 1, middle, height - 1);
                // A width under 6 or a zero scale skips the fill; this also keeps half at 1 or
                // more whenever the fill is drawn.
                if (!Double.isFinite(value) || value == 0
                        || maximumAbsolute <= 0.0 || width < 6) {
                    return;
                }
                // Example: 121 px wide gives width 120, middle 60 and half 58. A sum of 150
                // against a maximum of 150 fills all 58 px right of the line, while -60 rounds
                // 23.2 to 23 px left of it.
                int half = Math.max(0, middle - 2);
                int barWidth = Math.max(1, Math.min(half,
                        (int) Math.round(half
                                * (Math.abs(value) / maximumAbsolute))));
                graphics.setColor(value < 0 ? lossColor : gainColor);
                graphics.fillRect(value < 0 ? middle - barWidth : middle + 1,
                        2, barWidth, Math.max(0, height - 3));
            } finally {
                // Restores the caller's colour even if painting fails partway.
                graphics.setColor(previous);
            }
        }
    }
}

/*
 * Shows the Error Gap view. The constructor reads a TradeSummaries.Summary once and builds a scope
 * line, an EquityCurvePanel fed the report's gross and net curves under the labels All trades and
 * No error tag, a hidden viewport note, and fact lines. Later, refreshChart only changes the
 * chart's date window and trade flag and rewrites the viewport note; everything else stays as
 * built. Layout stacks the visible children full width. When the last refreshChart call passed
 * true for trades, the chart also takes any spare panel height.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JPanel;
import javax.swing.JTextArea;

final class ErrorFreeView extends JPanel {
    private final int baseSize;
    private final EquityCurvePanel chart;
    private final JTextArea viewportNote;
    private final JTextArea measureText;
    /**
     * Set by refreshChart and false until then, so the chart keeps its natural height before the
     * first call.
     */
    private boolean expandChart;

    ErrorFreeView(TradeSummaries.Summary summary, int baseSize, Color textColor,
                  Color noteColor, Color gridColor, StatHelpTooltips host) {
        this.baseSize = baseSize;
        setName("analyticsErrorFreeView");
        setOpaque(true);
        setBackground(ThemeApplier.backgroundOf(Theme.byBrightnessSum(textColor)));
        setLayout(null);
        setAlignmentX(Component.LEFT_ALIGNMENT);
        measureText = EquityCurvePanel.createTextArea(null, "", Font.PLAIN, textColor, baseSize);
        // A null summary, a null basis and GROSS all read Gross; NET_AFTER_RESOLVED_FEES reads
        // Net; any other basis reads Estimated net. The same word is passed to the chart.
        String basis = summary == null || summary.measureBasis() == null
                || summary.measureBasis() == TradeStatistics2.FeeBasis.GROSS
                ? "Gross"
                : summary.measureBasis() == TradeStatistics2.FeeBasis.NET_AFTER_RESOLVED_FEES
                        ? "Net" : "Estimated net";
        TradeSummaries.Report report = summary == null ? null : summary.report();
        String period = report == null || report.label() == null ? "waiting" : report.label();
        add(EquityCurvePanel.createTextArea("analyticsErrorFreeScope",
                "Trades included: " + period + " · " + basis + " P&L",
                Font.BOLD, textColor, baseSize));
        chart = new EquityCurvePanel(
                report == null ? null : report.grossCurve(),
                report == null ? null : report.netCurve(),
                "All trades", "No error tag", true, "All trades", "",
                basis, baseSize, textColor, noteColor, EquityCurvePanel.green, Color.RED, gridColor);
        chart.setName("analyticsErrorFreeChart");
        add(chart);
        viewportNote = EquityCurvePanel.createTextArea("analyticsErrorFreeViewport",
                "", Font.PLAIN, noteColor, baseSize);
        // Hidden until refreshChart receives a date window; layoutChildren gives hidden children
        // no height and no gap.
        viewportNote.setVisible(false);
        add(viewportNote);
        host.attachRecursive(chart, "Error Gap");
        String facts = report == null
                ? "Waiting for current Stats."
                : "Left out of the No error tag line: "
                        + report.annotated() + " " + (report.annotated() == 1
                        ? "trade" : "trades") + " with an execution-error tag. "
                        + "Losses, stops and targets are never removed.";
        add(EquityCurvePanel.createTextArea("analyticsErrorFreeFacts",
                facts, Font.PLAIN, textColor, baseSize));
        // Each extra note is added only when its count is above zero.
        if (report != null && report.unflagged() > 0) {
            add(EquityCurvePanel.createTextArea("analyticsErrorFreeUnreviewed",
                    report.unflagged() + " of the " + report.unannotated()
                            + " trades in the No error tag line are not "
                            + "marked reviewed, so they may have errors you "
                            + "have not tagged yet.", Font.PLAIN, noteColor, baseSize));
        }
        if (report != null && report.unknownCount() > 0) {
            add(EquityCurvePanel.createTextArea(
                    "analyticsErrorFreeUnknownMode",
                    "Includes " + report.unknownCount() + " "
                            + (report.unknownCount() == 1 ? "trade"
                            : "trades")
                            + " recorded before Pipper tagged Live, Sim or "
                            + "Replay.", Font.PLAIN, noteColor, baseSize));
        }
        getAccessibleContext().setAccessibleName("Error Gap. " + period + ". " + facts);
    }

    /**
     * expandChart is stored before revalidate, so the layout pass that follows already uses it. A
     * null view hides the note. A view with no window start says that no dated points fall in the
     * period.
     */
    void refreshChart(PeriodRange.DateRange view, boolean withTrades) {
        expandChart = withTrades;
        chart.setFilter(view, withTrades);
        viewportNote.setVisible(view != null);
        viewportNote.setText(view == null ? ""
                : view.getWindowStart() == null
                ? "No points with a date in this chart period."
                : "Showing " + ReportFormat.formatDateRange(
                view.getWindowStart(), view.getWindowEnd())
                + ". The totals cover every trade your Stats filters select; "
                + "the lines carry their running totals from before this period.");
        revalidate();
        repaint();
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

    private int layoutChildren(int width, boolean apply) {
        int y = 0;
        // The gap scales with font size but never drops below 4 px, e.g. size 12 gives 4 and size
        // 18 gives 6.
        int gap = Math.max(4, baseSize / 3);
        // Spare panel height goes to the chart when it is meant to fill the view.
        int growth = expandChart && apply
                ? Math.max(0, getHeight() - layoutChildren(width, false)) : 0;
        for (Component component : getComponents()) {
            if (!component.isVisible()) {
                continue;
            }
            // Only the chart is measured with heightForWidth; every other visible child must be a
            // JTextArea.
            int height = component instanceof EquityCurvePanel
                    ? ((EquityCurvePanel) component).heightForWidth(width)
                    : EquityCurvePanel.measureTextArea((JTextArea) component, measureText, width);
            if (component == chart) height += growth;
            if (apply) {
                component.setBounds(0, y, width, height);
                ((Container) component).doLayout();
            }
            y += height + gap;
        }
        return Math.max(0, y - gap);
    }
}

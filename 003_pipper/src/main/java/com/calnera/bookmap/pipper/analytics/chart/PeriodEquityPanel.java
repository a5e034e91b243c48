/*
 * Shows one period's gross and net equity curves from a report in a single EquityCurvePanel that
 * fills the center of a non-opaque panel, passing through the period label and zoom and taking the
 * line and label colors from the given theme.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/** Equity curve panel for one review period. */
public final class PeriodEquityPanel extends JPanel {
    public PeriodEquityPanel(TradeSummaries.Report report, String periodLabel,
                              int zoomPercent, Theme theme) {
        super(new BorderLayout());
        setOpaque(false);
        setName("periodEquityCurve");

        add(new EquityCurvePanel(
                report.grossCurve(), report.netCurve(),
                "All trades", "No recorded errors",
                true, periodLabel, " Missing or unreviewed tags do not prove error-free execution.",
                periodLabel, zoomPercent,
                theme.focus, theme.labelText,
                theme.accentColor(Theme.Accent.GREEN), theme.accentColor(Theme.Accent.RED),
                theme.hover));
    }
}

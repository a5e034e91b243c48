/*
 * Turns a FilterAnalysis.FilterReport and the current Summary into a plain-text report through one
 * static call that keeps no state. Lines are written in a fixed order: title, run time, date
 * scope, optional standing, net or gross, trade count, current metrics, each top pick with its
 * details and before-and-after metrics, the combined block when present, and the disclaimer.
 * Several fixed sentences are the same as those WhatIfOptimizeList shows.
 */
package com.calnera.bookmap.pipper.whatif;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.function.UnaryOperator;

public final class WhatIfReport {
    /**
     * Fixed order of the nine metrics in every block; names are looked up by ordinal, so
     * statColumnNames must follow the Metric ordinal order.
     */
    static final Summary.Metric[] METRICS = {Summary.Metric.TRADES, Summary.Metric.WIN_RATE,
            Summary.Metric.PNL, Summary.Metric.MAX_DRAWDOWN, Summary.Metric.PROFIT_FACTOR,
            Summary.Metric.EXPECTANCY, Summary.Metric.AVG_R, Summary.Metric.RISK_NEUTRAL_RATE,
            Summary.Metric.FULL_STOP_RATE};
    /**
     * Lower-cased with Locale.US so the title does not change with the JVM default locale.
     */
    static final String TITLE = "Pipper What-If: " + "Largest measured changes".toLowerCase(Locale.US);
    static final String DISCLAIMER =
            "What-If recounts recorded trades; assumed items are not measured.";
    static final String ALL_DATES = "All dates";
    /**
     * 24-hour clock to the minute; DateTimeFormatter is immutable, so one shared instance serves
     * every call.
     */
    private static final DateTimeFormatter DATE_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.US);

    private WhatIfReport() {
    }

    /**
     * result and current must be non-null, since both are used without checks. A null zone means
     * the system default, a blank dateScope prints "All dates", and a blank standing drops its
     * line.
     */
    public static String buildReport(FilterAnalysis.FilterReport result,
            Summary current,
            String dateScope,
            String standing,
            boolean netFigures,
            ZoneId zone,
            UnaryOperator<String> labelFormatter) {
        StringBuilder text = new StringBuilder();
        String newline = "\n";
        text.append(TITLE).append(newline);
        // The run timestamp is read as epoch milliseconds and shown in the chosen zone.
        text.append("Run: ").append(DATE_FORMAT.format(Instant
                        .ofEpochMilli(result.getTimestamp())
                        .atZone(zone == null ? ZoneId.systemDefault() : zone)))
                .append(newline);
        text.append("Filters: ").append(dateScope == null || dateScope.trim().isEmpty()
                ? ALL_DATES : dateScope.trim()).append(newline);
        if (standing != null && !standing.trim().isEmpty()) {
            text.append("Trades included: ").append(standing.trim()).append(newline);
        }
        text.append("P&L: ").append(netFigures ? "Net" : "Gross").append(newline);
        text.append("Your trades: ").append(result.getTotal()).append(newline)
                .append(newline);
        text.append("Your trades now").append(newline);
        // Current values use the false flag, the same one used for the left side of each
        // before-and-after line.
        for (Summary.Metric metric : METRICS) {
            text.append("  ").append(WhatIfText.statColumnNames[metric.ordinal()]).append(": ")
                    .append(WhatIfCardsPanel.formatValue(current.metricRow(metric),
                            false, netFigures))
                    .append(newline);
        }
        if (result.getTopItems().isEmpty()) {
            text.append(newline).append("No single pick raises P&L on these trades.")
                    .append(newline);
        }
        // Numbering starts at 1, so the second pick is written with hashNumberText(2).
        int position = 0;
        for (FilterAnalysis.FilterOption option : result.getTopItems()) {
            position++;
            text.append(newline).append(WhatIfText.hashNumberText(position)).append(' ')
                    .append(WhatIfText.optionLabel(option, labelFormatter))
                    .append(option.isStopCategory() ? " (assumed)" : "")
                    .append(newline);
            text.append("  What it does: ").append(WhatIfText.optionSummaryText(option)).append(newline);
            text.append("  Trades it touches: ").append(option.getCount()).append(newline);
            text.append("  P&L change: ").append(WhatIfText.formatSignedMoney(option.getScore())).append(newline);
            appendBeforeAfter(text, option.getDetail(), netFigures);
        }
        // The combined block depends only on a non-null summary. The pick-sum line inside it, as
        // in the on-screen list, depends only on a finite total score.
        if (result.getSummary() != null) {
            text.append(newline).append("Combined, all applied")
                    .append(result.isActive() ? " (assumed)" : "").append(newline);
            appendBeforeAfter(text, result.getSummary(), netFigures);
            if (Double.isFinite(result.getTotalScore())) {
                text.append("  ").append(WhatIfText.pickSumText(result.getTotalScore(), result.getPnl())).append(newline);
            }
            text.append("  ")
                    .append("The combined figure is one run of what Apply all sets, with everything else you set; a trade two picks match counts once.")
                    .append(newline);
        }
        text.append(newline).append(DISCLAIMER).append(newline);
        return text.toString();
    }

    /**
     * Writes nothing for a null summary; otherwise writes one line per metric in the form "name:
     * before → after".
     */
    private static void appendBeforeAfter(StringBuilder text,
            Summary summary,
            boolean netFigures) {
        if (summary == null) {
            return;
        }
        for (Summary.Metric metric : METRICS) {
            Summary.MetricRow row = summary.metricRow(metric);
            text.append("  ").append(WhatIfText.statColumnNames[metric.ordinal()]).append(": ")
                    .append(WhatIfCardsPanel.formatValue(row, false, netFigures))
                    .append(" \u2192 ")
                    .append(WhatIfCardsPanel.formatValue(row, true, netFigures))
                    .append("\n");
        }
    }
}

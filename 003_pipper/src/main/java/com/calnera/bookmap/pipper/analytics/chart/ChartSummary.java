/*
 * Turns ratio facts and a finished StreakAnalysis into four lists of text lines, each paired with
 * a number the display can use. build goes through the setup ratio rows, then the drawdowns, then
 * the streaks, and last the losing-day runs. It checks the cancellation supplier before each item
 * and passes the four lists to the private constructor. Completed streaks are merged into one line
 * per result and length. Ongoing and interrupted streaks each keep their own line, placed after
 * the merged ones. The lists are read-only once built.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

/**
 * Sequence facts shown beside the sequence graphs.
 */
public final class ChartSummary {

    /**
     * One summary line with a numeric value.
     */
    public static final class SummaryLine {

        /**
         * Display text; it can span two lines joined by a newline, as the setup SQN lines do.
         */
        private final String text;
        /**
         * Number for the line; NaN marks a line with no usable number.
         */
        private final double value;

        public SummaryLine(String text, double value) {
            this.text = text;
            this.value = value;
        }

        public String getText() { return text; }
        public double getValue() { return value; }
    }

    private final List<SummaryLine> tradeLines;
    private final List<SummaryLine> drawdownLines;
    private final List<SummaryLine> streakLines;
    private final List<SummaryLine> losingDayLines;

    private ChartSummary(List<SummaryLine> tradeLines,
                         List<SummaryLine> drawdownLines,
                         List<SummaryLine> streakLines,
                         List<SummaryLine> losingDayLines) {
        // Wrapping means callers of the getters cannot add or remove lines.
        this.tradeLines = Collections.unmodifiableList(tradeLines);
        this.drawdownLines = Collections.unmodifiableList(drawdownLines);
        this.streakLines = Collections.unmodifiableList(streakLines);
        this.losingDayLines = Collections.unmodifiableList(losingDayLines);
    }

    /**
     * Builds all sequence summaries from the shared ratio and run analysis.
     *
     * @param ratios Ratio facts
     * @param sequence Shared run analysis
     * @param cancelled Cancellation check
     * @return Summary display model
     */
    public static ChartSummary build(RatioFacts ratios, StreakAnalysis sequence,
                                     BooleanSupplier cancelled) {
        List<SummaryLine> trades = new ArrayList<SummaryLine>();
        List<SummaryLine> drawdowns = new ArrayList<SummaryLine>();
        List<SummaryLine> individual = new ArrayList<SummaryLine>();
        List<SummaryLine> losingDays = new ArrayList<SummaryLine>();

        // One line per setup row, in the order ratios.setupRows() returns them. When the ratio is
        // unavailable the number is left out of the heading, but ratio.value() is still stored as
        // the line's value. The notes follow after a newline.
        for (RatioFacts.SetupRatioRow row : ratios.setupRows()) {
            checkCancelled(cancelled);
            RatioFacts.Ratio ratio = row.ratio();
            trades.add(new SummaryLine(row.setupName()
                    + " · SQN"
                    + (ratio.isUnavailable() ? ""
                    : " " + ReportFormat.formatNumber(ratio.value()))
                    + "\n"
                    + String.join(" ", ReportFormat.buildNotes(
                    ReportFormat.RatioType.SQN, ratio, ratios.basis(), 0)),
                    ratio.value()));
        }

        // A drawdown that starts at the opening point has a day count of -1. It is stored here as
        // NaN so it cannot pass for a real count.
        for (StreakAnalysis.Drawdown drawdown : sequence.getDrawdowns()) {
            checkCancelled(cancelled);
            drawdowns.add(new SummaryLine(describeDrawdown(drawdown),
                    drawdown.getDayCount() < 0 ? Double.NaN
                            : drawdown.getDayCount()));
        }

        // The key joins the result with the length padded to six digits, so the TreeMap sorts
        // lengths by number within each result. Length 12 becomes 000012 and sorts after 000003;
        // unpadded, "12" would sort before "3".
        Map<String, StreakGroup> completedGroups = new TreeMap<String, StreakGroup>();
        for (StreakAnalysis.Streak streak : sequence.getStreaks()) {
            checkCancelled(cancelled);
            if (streak.getStatus() == StreakAnalysis.Outcome.COMPLETED) {
                String key = streak.getResult() + " · "
                        + String.format(Locale.US, "%06d", streak.getLength());
                StreakGroup group = completedGroups.computeIfAbsent(key, ignored ->
                        new StreakGroup(streak.getResult(), streak.getLength()));
                // count covers every completed streak of this result and length. withTotal and
                // total only gather streaks whose dollar total is known, so a partial total can be
                // flagged below.
                group.count++;
                if (streak.hasTotal()) {
                    group.withTotal++;
                    group.total += streak.getTotal();
                }
            } else {
                // Ongoing and interrupted streaks are not merged. Each gets its own line, and the
                // text says it is left out of the grouped totals.
                boolean win = streak.getResult() == OutcomeClassifier.Outcome.WIN;
                String total = streak.hasTotal()
                        ? ReportFormat.formatSignedMoney(streak.getTotal())
                        : "no dollar total";
                String dateRange = ReportFormat.formatTrades(streak.getLength())
                        + ", "
                        + ReportFormat.formatDateRange(streak.getStart(), streak.getEnd());
                // Any status other than ONGOING that reaches here is INTERRUPTED, because
                // COMPLETED streaks took the branch above.
                String text = streak.getStatus() == StreakAnalysis.Outcome.ONGOING
                        ? "Current " + (win ? "winning" : "losing") + " streak: "
                        + dateRange + " · " + total + " (not in the totals above)"
                        : (win ? "Winning" : "Losing") + " streak of "
                        + dateRange + " · " + total + " · cut short by a trade with no dollar amount (not in the totals above)";
                // getTotal is NaN when the streak has no total, so the line's value carries the
                // missing amount as NaN.
                individual.add(new SummaryLine(text, streak.getTotal()));
            }
        }

        List<SummaryLine> streaks = new ArrayList<SummaryLine>();
        for (StreakGroup group : completedGroups.values()) {
            checkCancelled(cancelled);
            // NaN when no streak in the group had a total, or when the sum overflowed. Example:
            // three winning streaks of 2 trades, two with totals 100 and 50, give count 3,
            // withTotal 2 and total 150, and the text adds "from 2 of them".
            double total = group.withTotal == 0 || !Double.isFinite(group.total)
                    ? Double.NaN : group.total;
            String totalText = group.withTotal == 0
                    ? "no dollar total"
                    : "total " + ReportFormat.formatSignedMoney(total)
                    + (group.withTotal < group.count
                    ? " from " + group.withTotal + " of them" : "");
            streaks.add(new SummaryLine((group.result == OutcomeClassifier.Outcome.WIN
                    ? "Winning" : "Losing") + " streaks of "
                    + ReportFormat.formatTrades(group.length) + ": "
                    + ReportFormat.pluralize(group.count, "time", "times")
                    + " · " + totalText, total));
        }
        // Individual lines go after all grouped lines, in the order the analysis produced those
        // streaks.
        streaks.addAll(individual);

        // The value is the run length in days. The suffix comes from the run status; COMPLETED
        // runs get no suffix.
        for (StreakAnalysis.LosingRun run : sequence.getLosingRuns()) {
            checkCancelled(cancelled);
            String dates = ReportFormat.formatDateRange(run.getStart(), run.getEnd());
            losingDays.add(new SummaryLine(
                    (run.getLength() == 1 ? "1 losing day"
                            : run.getLength() + " losing days in a row")
                            + " · " + dates
                            + (run.getStatus() == StreakAnalysis.Outcome.ONGOING
                            ? " · still going"
                            : run.getStatus() == StreakAnalysis.Outcome.INTERRUPTED
                            ? " · ended by a day with a trade that has no dollar amount"
                            : ""),
                    run.getLength()));
        }

        return new ChartSummary(trades, drawdowns, streaks, losingDays);
    }

    public List<SummaryLine> getTradeLines() { return tradeLines; }
    public List<SummaryLine> getDrawdownLines() { return drawdownLines; }
    public List<SummaryLine> getStreakLines() { return streakLines; }
    public List<SummaryLine> getLosingDayLines() { return losingDayLines; }

    /**
     * Builds the text for one drawdown from its dates, its count after the peak and its outcome. A
     * null start means equity fell before any gain, so there is no peak date. In that case the day
     * count is -1 and the depth part is an empty string.
     */
    private static String describeDrawdown(StreakAnalysis.Drawdown drawdown) {
        String range = drawdown.getStart() == null
                ? "from the starting point (before any gain) to "
                + ReportFormat.formatDate(drawdown.getEnd())
                : ReportFormat.formatDateRange(drawdown.getStart(), drawdown.getEnd());
        String depth = drawdown.getDayCount() < 0 ? ""
                : ReportFormat.formatTrades(drawdown.getDayCount()) + " after the peak";
        // An ongoing drawdown names only its start, because it has not reached a new high.
        if (drawdown.getOutcome() == StreakAnalysis.Outcome.ONGOING) {
            return ReportFormat.joinDotted(drawdown.getStart() == null
                            ? "Drawdown from the starting point (before any gain)"
                            : "Drawdown since "
                            + ReportFormat.formatDate(drawdown.getStart()),
                    depth.isEmpty() ? "" : depth + " so far",
                    "not back to the high yet");
        }
        if (drawdown.getOutcome() == StreakAnalysis.Outcome.INTERRUPTED) {
            return ReportFormat.joinDotted("Drawdown " + range, depth,
                    "stopped at a trade with no dollar amount");
        }
        // For a completed drawdown, spanDays is the number of calendar days from peak to new high.
        // It is negative only when start is null, and 0 when both fall on the same date. Example:
        // a peak on the 3rd and a new high on the 7th give 4 days.
        return ReportFormat.joinDotted("Drawdown " + range, depth,
                drawdown.getSpanDays() < 0 ? "back to a new high"
                        : drawdown.getSpanDays() == 0
                        ? "back to a new high the same day"
                        : "back to a new high "
                        + ReportFormat.formatDays(drawdown.getSpanDays())
                        + " after the peak");
    }

    /**
     * A null supplier means the build cannot be cancelled.
     */
    private static void checkCancelled(BooleanSupplier cancelled) {
        if (cancelled != null && cancelled.getAsBoolean()) {
            throw new CancellationException("Chart summary superseded");
        }
    }

    /**
     * Mutable tally for one result and length, filled while streaks are grouped and read once to
     * make the group's line.
     */
    private static final class StreakGroup {

        final OutcomeClassifier.Outcome result;
        final int length;
        int count;
        int withTotal;
        double total;

        StreakGroup(OutcomeClassifier.Outcome result, int length) {
            this.result = result;
            this.length = length;
        }
    }
}

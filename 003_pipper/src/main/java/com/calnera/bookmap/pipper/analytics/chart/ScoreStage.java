package com.calnera.bookmap.pipper.analytics.chart;

import com.calnera.bookmap.pipper.review.TradeScores;

/**
 * Per-score-level breakdown of one self-scored stage: how many scores were set at each level, how many of those
 * trades had a defined R result, and the average R among them (NaN when none had one).
 */
public final class ScoreStage {

    public final String name;
    private final int[] scoreCounts;
    private final int[] scoredCounts;
    private final double[] averages;

    // @formatter:off
    ScoreStage(String name, int[] counts, int[] scoredCounts, double[] averages) {
        this.name = name;
        // Copies the arrays so later changes to the caller's arrays do not alter this stage.
        this.scoreCounts = counts.clone();
        this.scoredCounts = scoredCounts.clone();
        this.averages = averages.clone();
    }
    // @formatter:on

    public int countOf(int ordinal) {
        return scoreCounts[ordinal];
    }

    /** The number of scores set for this stage across all levels. */
    public int totalCount() {
        // Assumes exactly three score levels.
        return scoreCounts[0] + scoreCounts[1] + scoreCounts[2];
    }

    /**
     * A percent from 0 to 100, e.g. 2 of 8 gives 25.0; NaN when no scores are set.
     */
    public double shareOf(int ordinal) {
        return totalCount() == 0
            ? Double.NaN
            : scoreCounts[ordinal] * 100.0 / totalCount();
    }

    public double averageOf(int ordinal) {
        return averages[ordinal];
    }

    public int scoredCountOf(int ordinal) {
        return scoredCounts[ordinal];
    }

    /** Text used for the row label and the accessible description. */
    public String describe() {
        if (totalCount() == 0) {
            return name + " · no scores set";
        }

        StringBuilder text = new StringBuilder(
                name + " · " + ReportFormat.pluralize(totalCount(), "score set", "scores set"));
        for (TradeScores.ScoreLevel level : TradeScores.ScoreLevel.values()) {
            int ordinal = level.ordinal();
            text.append("\n").append(level.label).append(' ').append(countOf(ordinal))
                    .append(" (").append(ReportFormat.formatPlainPercent(shareOf(ordinal))).append(')');
            // The average R is shown only for levels that have scores.
            if (countOf(ordinal) > 0) {
                text.append(" · ")
                        .append(ReportFormat.avgRSummary(averageOf(ordinal), scoredCountOf(ordinal), countOf(ordinal)));
            }
        }
        return text.toString();
    }
}

package com.calnera.bookmap.pipper.journal;

import java.util.ArrayList;
import java.util.List;

/**
 * Missing-review calculation for the daily journal.
 *
 * One line per missing item, in the form's reading order, or "Nothing missing".
 * Pure: the caller measures the day (answered counts, trade counts) and passes it in.
 */
public final class DayJournalGaps {

    private DayJournalGaps() {
    }

    public static final class Summary {
        /** false skips the review-only items. */
        public boolean reviewable = true;
        public boolean rulesConfirmed;
        public int ruleTotal;
        public int ruleDone;
        public boolean hasFocusQuestion;
        public boolean focusAnswered;
        public String wentWell = "";
        public String toImprove = "";
        public String nextFocus = "";
        public int scoreTotal;
        public int scoreDone;
        public boolean noTrades;
        public int trades;
        public int reviewedTrades;
        public int unscoredTrades;
    }

    /**
     * A non-reviewable day lists only the two notes and unreviewed trades. The result always holds
     * at least one line.
     */
    public static List<String> missingItems(Summary summary) {
        List<String> gaps = new ArrayList<>();
        if (summary.reviewable) {
            if (!summary.rulesConfirmed) {
                gaps.add("Rules not confirmed");
            }
            // The max(0, ...) floor keeps a done count above the total from giving a negative
            // number.
            int unanswered = Math.max(0, summary.ruleTotal - summary.ruleDone);
            if (unanswered > 0) {
                gaps.add(JournalText.describeRulesUnanswered(unanswered));
            }
            if (summary.hasFocusQuestion && !summary.focusAnswered) {
                gaps.add("Focus achieved not answered");
            }
        }
        if (blank(summary.wentWell)) {
            gaps.add("What went well is empty");
        }
        if (blank(summary.toImprove)) {
            gaps.add("What to improve is empty");
        }
        if (summary.reviewable) {
            if (blank(summary.nextFocus)) {
                gaps.add("Focus for next session is empty");
            }
            // visible day-score categories left unset
            int unscored = Math.max(0, summary.scoreTotal - summary.scoreDone);
            if (unscored > 0) {
                gaps.add(JournalText.describeDayScoresUnset(unscored));
            }
        }
        // trade items only apply to a day with trades
        if (!summary.noTrades) {
            // Flagged trades count as reviewed, so with 5 trades and 3 reviewed, 2 are listed as
            // unreviewed.
            int unreviewedTrades = Math.max(0, summary.trades - summary.reviewedTrades);
            if (unreviewedTrades > 0) {
                gaps.add(JournalText.describeTradesUnreviewed(unreviewedTrades));
            }
            // trades missing a score in any category
            if (summary.reviewable && summary.unscoredTrades > 0) {
                gaps.add(JournalText.describeTradesMissingScores(summary.unscoredTrades));
            }
        }
        // An empty list becomes the single line "Nothing missing".
        if (gaps.isEmpty()) {
            gaps.add("Nothing missing");
        }
        return gaps;
    }

    /**
     * Null and whitespace-only text count as empty.
     */
    private static boolean blank(String text) {
        return text == null || text.trim().isEmpty();
    }
}

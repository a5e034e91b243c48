package com.calnera.bookmap.pipper.analytics.chart;

import com.calnera.bookmap.pipper.ruleaudit.RuleBreaks;
import com.calnera.bookmap.pipper.ruleaudit.TradeNotes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Aggregation for the "Rule breaks" Stats section: break counts and the lock
 * facts recorded for each trade, plus the wording builders for its rows.
 * Panel rendering lives in {@link RuleBreaksPanel}.
 */
public final class RuleBreakStats {
    private RuleBreakStats() {
    }

    public static final String RULE_BREAKS_LABEL = "Rule breaks";

    /** One trade's rule facts as seen by the aggregation: the rule check
     *  result, the lock flags and the note reason. */
    public static final class TradeRuleCheck {
        /**
         * A null check means the trade's rules were not checked. Such a trade counts in the lock
         * facts but in none of the break counts.
         */
        public final RuleBreaks.RuleVerdict check;
        public final boolean locked;
        public final boolean autoLocked;
        public final long lockDelayMillis;
        /** Note reason passed to the rule-note checks; may be {@code null}. */
        public final String reason;
        /** Set only for locked trades; a user lock with this flag is counted
         *  as locked after the trade closed. */
        public final boolean gradeF;

        public TradeRuleCheck(RuleBreaks.RuleVerdict check, boolean locked,
                boolean autoLocked, long lockDelayMillis) {
            this(check, locked, autoLocked, lockDelayMillis, null);
        }

        public TradeRuleCheck(RuleBreaks.RuleVerdict check, boolean locked,
                boolean autoLocked, long lockDelayMillis, String reason) {
            this(check, locked, autoLocked, lockDelayMillis, reason, false);
        }

        public TradeRuleCheck(RuleBreaks.RuleVerdict check, boolean locked,
                boolean autoLocked, long lockDelayMillis, String reason, boolean gradeF) {
            this.check = check;
            this.locked = locked;
            this.autoLocked = autoLocked;
            // Negative delays are clamped to 0. summarize times only delays above 0, so a clamped
            // delay is never measured.
            this.lockDelayMillis = Math.max(0L, lockDelayMillis);
            this.reason = reason;
            // gradeF is forced off for unlocked trades, so only a locked trade can count as locked
            // after close.
            this.gradeF = locked && gradeF;
        }
    }

    /** Aggregated facts over one scoped trade set. */
    public static final class RuleBreakSummary {
        /** All trades in scope. */
        public final int tradeCount;
        /** Trades whose rules were checked. */
        public final int checkedCount;
        /** Trades without a check. */
        public final int uncheckedCount;
        /** Checked trades with at least one break. */
        public final int breakCount;
        /** Checked trades with a break that won money or broke even. */
        public final int breakWinCount;
        /** Trades with a break that got the automatic grade F. */
        public final int autoFailCount;
        /** Checked trades with at least one rule that could not be checked. */
        public final int unverifiableCount;
        /** Break count per rule the trade set broke, ordered by the rule's ordinal. */
        public final Map<RuleBreaks.RuleFlag, Integer> breakCountsByRule;

        /**
         * These three counts split tradeCount with no overlap: not locked, auto locked, or locked
         * by the user.
         */
        public final int lockedByUserCount;
        public final int lockedByAutoCount;
        public final int notLockedCount;
        /** User locks whose delay could be measured, i.e. locks made while open. */
        public final int lockTimedCount;
        /** Median entry-to-lock delay in millis; 0 when nothing was measurable. */
        public final long medianLockDelayMillis;
        public final int lockedAfterCloseCount;

        /** Broken rule flags that count as breaks. */
        public final int flagCount;
        /** Rule notes on trades with a break whose rule has a break. */
        public final int correctedCount;
        /** Trades that crossed the planned exit — counted on their own, never
         *  folded into {@link #breakCount}. */
        public final int plannedExitCrossingCount;

        RuleBreakSummary(int tradeCount, int checkedCount, int uncheckedCount,
                         int breakCount, int breakWinCount, int autoFailCount, int unverifiableCount,
                         Map<RuleBreaks.RuleFlag, Integer> breakCountsByRule,
                         int lockedByUserCount, int lockedByAutoCount, int notLockedCount,
                         int lockTimedCount, long medianLockDelayMillis, int lockedAfterCloseCount,
                         int flagCount, int correctedCount, int plannedExitCrossingCount) {
            this.tradeCount = tradeCount;
            this.checkedCount = checkedCount;
            this.uncheckedCount = uncheckedCount;
            this.breakCount = breakCount;
            this.breakWinCount = breakWinCount;
            this.autoFailCount = autoFailCount;
            this.unverifiableCount = unverifiableCount;
            // The map is wrapped, not copied. summarize passes a map it builds fresh and keeps no
            // reference to.
            this.breakCountsByRule = Collections.unmodifiableMap(breakCountsByRule);
            this.lockedByUserCount = lockedByUserCount;
            this.lockedByAutoCount = lockedByAutoCount;
            this.notLockedCount = notLockedCount;
            this.lockTimedCount = lockTimedCount;
            this.medianLockDelayMillis = medianLockDelayMillis;
            this.lockedAfterCloseCount = lockedAfterCloseCount;
            this.flagCount = flagCount;
            this.correctedCount = correctedCount;
            this.plannedExitCrossingCount = plannedExitCrossingCount;
        }
    }

    /**
     * Null list entries and trades without an analysis are skipped entirely and do not count
     * toward tradeCount. A null list gives all-zero counts.
     */
    public static RuleBreakSummary summarize(List<TradeSummary> trades) {
        int tradeCount = 0;
        int checkedCount = 0;
        int uncheckedCount = 0;
        int breakCount = 0;
        int breakWinCount = 0;
        int autoFailCount = 0;
        int unverifiableCount = 0;
        int lockedByUserCount = 0;
        int lockedByAutoCount = 0;
        int notLockedCount = 0;
        int lockTimedCount = 0;
        int flagCount = 0;
        int correctedCount = 0;
        int plannedExitCrossingCount = 0;
        List<Long> lockDelays = new ArrayList<>();
        int lockedAfterCloseCount = 0;
        int[] countsByFlag = new int[RuleBreaks.RuleFlag.values().length];
        if (trades != null) {
            for (TradeSummary trade : trades) {
                TradeRuleCheck analysis = trade == null ? null : trade.getAnalysis();
                if (analysis == null) {
                    continue;
                }
                tradeCount++;
                // The lock facts are tallied before the check test, so unchecked trades still
                // appear in the lock rows.
                if (!analysis.locked) {
                    notLockedCount++;
                } else if (analysis.autoLocked) {
                    lockedByAutoCount++;
                } else {
                    lockedByUserCount++;
                    // User locks flagged gradeF count as locked after close and are never timed. A
                    // delay of 0 is also left out of the median.
                    if (analysis.gradeF) {
                        lockedAfterCloseCount++;
                    } else if (analysis.lockDelayMillis > 0) {
                        lockTimedCount++;
                        lockDelays.add(analysis.lockDelayMillis);
                    }
                }
                // Unchecked trades stop here, so every count from here down covers checked trades
                // only.
                if (analysis.check == null) {
                    uncheckedCount++;
                    continue;
                }
                checkedCount++;
                if (!analysis.check.unknown.isEmpty()) {
                    unverifiableCount++;
                }
                // This works on a copy so that removing the planned-exit flag leaves the verdict's
                // own list intact.
                List<RuleBreaks.RuleFlag> broken =
                        new ArrayList<>(analysis.check.broken);
                // A planned-exit crossing is counted as its own observation
                // and stays out of the break count.
                if (broken.remove(RuleBreaks.RuleFlag.PAST_PLANNED_EXIT)) {
                    plannedExitCrossingCount++;
                }
                // A trade whose only flag was the planned-exit crossing is not counted as a break.
                if (broken.isEmpty()) {
                    continue;
                }
                breakCount++;
                double netPnl = trade.pnlValue();
                // A NaN or infinite P&L is never counted as a win. Exactly 0 counts as broke even.
                if (Double.isFinite(netPnl) && netPnl >= 0) {
                    breakWinCount++;
                }
                if (TradeNotes.hasMissingRules(analysis.check, analysis.reason)) {
                    autoFailCount++;
                }
                // flagCount counts only flags whose isBreak() is true, while the per-rule counts
                // below count every remaining flag.
                for (RuleBreaks.RuleFlag flag : broken) {
                    if (flag.isBreak()) {
                        flagCount++;
                    }
                }
                // correctedCount counts notes, not trades, so one trade can add more than one.
                for (TradeNotes.Note note : TradeNotes.matchingNotes(analysis.check, analysis.reason)) {
                    if (note.rule.isBreak()) {
                        correctedCount++;
                    }
                }
                for (RuleBreaks.RuleFlag flag : broken) {
                    countsByFlag[flag.ordinal()]++;
                }
            }
        }
        // Filling the map in enum order keeps the rows in rule-ordinal order. Rules with a zero
        // count are left out.
        Map<RuleBreaks.RuleFlag, Integer> perRule = new LinkedHashMap<>();
        for (RuleBreaks.RuleFlag flag : RuleBreaks.RuleFlag.values()) {
            if (countsByFlag[flag.ordinal()] > 0) {
                perRule.put(flag, countsByFlag[flag.ordinal()]);
            }
        }
        Collections.sort(lockDelays);
        // lockDelays holds exactly lockTimedCount entries. Example: 10, 20, 30, 40 ms gives (20 +
        // 30) / 2 = 25 ms, and an odd count takes the middle entry. Integer division truncates, so
        // 10 and 15 ms give 12 ms.
        long medianLockDelay = lockTimedCount == 0 ? 0
                : lockTimedCount % 2 == 1
                        ? lockDelays.get(lockTimedCount / 2)
                        : (lockDelays.get(lockTimedCount / 2 - 1)
                                + lockDelays.get(lockTimedCount / 2)) / 2;
        return new RuleBreakSummary(tradeCount, checkedCount, uncheckedCount, breakCount, breakWinCount,
                autoFailCount, unverifiableCount, perRule,
                lockedByUserCount, lockedByAutoCount, notLockedCount, lockTimedCount, medianLockDelay,
                lockedAfterCloseCount, flagCount, correctedCount, plannedExitCrossingCount);
    }

    /** Builds the visible row texts. */
    public static List<String> describeSummary(RuleBreakSummary summary) {
        List<String> lines = new ArrayList<>();
        // A null summary and an empty trade set both give one line and no lock rows.
        if (summary == null || summary.tradeCount == 0) {
            lines.add("No trades in this view.");
            return lines;
        }
        // When nothing was checked, the break rows are replaced by one note, but the lock rows
        // below still appear.
        if (summary.checkedCount == 0) {
            lines.add("Rule breaks are recorded from this version on; none of "
                    + "the trades in this view were checked.");
        } else {
            lines.add("Trades with a rule break: " + summary.breakCount
                    + " · " + summary.breakWinCount + " of them won or broke even");
            lines.add("Trade grade F (automatic): " + summary.autoFailCount
                    + (summary.autoFailCount == 1 ? " trade" : " trades"));
            if (summary.flagCount > 0) {
                lines.add("Grades you corrected: " + summary.correctedCount
                        + " of " + summary.flagCount + " rule break "
                        + (summary.flagCount == 1 ? "flag" : "flags"));
            }
            for (Map.Entry<RuleBreaks.RuleFlag, Integer> entry : summary.breakCountsByRule.entrySet()) {
                lines.add(entry.getKey().description + ": " + entry.getValue());
            }
            if (summary.unverifiableCount > 0) {
                lines.add("Some rules could not be checked on " + summary.unverifiableCount
                        + (summary.unverifiableCount == 1 ? " trade" : " trades")
                        + " (orders or limits not recorded); they are not counted as breaks.");
            }
            if (summary.uncheckedCount > 0) {
                lines.add("Not checked: " + summary.uncheckedCount
                        + " older " + (summary.uncheckedCount == 1 ? "trade" : "trades"));
            }
        }
        // This row sits outside the checked branch. Crossings are only counted on checked trades,
        // so it shows only when something was checked.
        if (summary.plannedExitCrossingCount > 0) {
            lines.add("Historical Planned-exit crossings: " + summary.plannedExitCrossingCount
                    + " (observations, not automatic grades)");
        }
        lines.add("Locked by you: " + summary.lockedByUserCount
                + " · by auto lock: " + summary.lockedByAutoCount
                + " · not locked: " + summary.notLockedCount);
        if (summary.lockTimedCount > 0) {
            lines.add("Median time from entry to your lock: "
                    + formatDuration(summary.medianLockDelayMillis));
            lines.add("Counts only locks you made while the trade was open.");
        }
        if (summary.lockedAfterCloseCount > 0) {
            lines.add("Locked after the trade closed: " + summary.lockedAfterCloseCount);
        }
        return lines;
    }

    /** Compact elapsed duration for Stats text ("48 s", "4 min 12 s", "2 h 5 min"). */
    static String formatDuration(long millis) {
        // Time is rounded to the nearest second and negatives become 0. Example: 59,500 ms gives
        // 60 s, shown as "1 min 0 s". 7,512,000 ms gives "2 h 5 min", because seconds are dropped
        // once hours appear.
        long s = Math.max(0, Math.round(millis / 1000.0));
        if (s < 60) {
            return s + " s";
        }
        if (s < 3600) {
            return (s / 60) + " min " + (s % 60) + " s";
        }
        return (s / 3600) + " h " + ((s % 3600) / 60) + " min";
    }

    /** Elapsed time as a clock stamp ("14:32", "1:05:09"). */
    static String formatClock(long millis) {
        // Same rounding as formatDuration. Example: 872 s gives "14:32" and 3,909 s gives
        // "1:05:09". Minutes are not zero-padded below one hour.
        long s = Math.max(0, Math.round(millis / 1000.0));
        return s >= 3600
                ? String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60)
                : String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }

}

/*
 * Turns saved Journal entries into text-only summary lines for one chart period and mode. It first
 * adds a line per day and per rule answer, then a line per overlapping week with its goals and
 * reflection. The cancel signal is checked before every item, so a superseded request ends with a
 * CancellationException instead of returning a partial list.
 */
package com.calnera.bookmap.pipper.report;

import com.calnera.bookmap.pipper.analytics.chart.ChartScope;
import com.calnera.bookmap.pipper.analytics.chart.ChartSummary;
import com.calnera.bookmap.pipper.analytics.chart.ReportFormat;
import com.calnera.bookmap.pipper.journal.SnapshotMerger;
import com.calnera.bookmap.pipper.journal.PeriodScope;
import com.calnera.bookmap.pipper.journal.RuleMerger;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

/** Builds the Journal lesson lines shown in the Lessons report section. */
final class JournalLessons {
    private JournalLessons() {}

    static List<ChartSummary.SummaryLine> buildLessons(
            SnapshotMerger.BookStore store, boolean loaded, ChartScope query, String selectedMode,
            BooleanSupplier stale) {
        List<ChartSummary.SummaryLine> lines = new ArrayList<>();
        // Checked first, so the store is never read while loaded is false, and a caller may pass
        // null then.
        if (!loaded) {
            lines.add(textItem("Your Journal is not loaded yet, so its lessons cannot be shown. This does not mean there are none."));
            return lines;
        }
        if (query == null || query.getScopeRange().isInvalid()) {
            lines.add(textItem("There is no chart period with dates to show Journal lessons for."));
            return lines;
        }
        // Copying into a TreeMap visits days in the map's key order.
        for (SnapshotMerger.Snapshot day : new TreeMap<>(store.snapshots()).values()) {
            throwIfCancelled(stale);
            // The day code must be an ISO-8601 date; otherwise LocalDate.parse throws and the
            // whole build fails.
            LocalDate date = LocalDate.parse(day.code);
            if (!query.getScopeRange().contains(date) || !matchesMode(selectedMode, day.url)) continue;
            lines.add(textItem(ReportFormat.formatDate(date) + " \u00b7 " + day.url
                    + " \u00b7 Daily lessons\nWhat to improve: " + orNotRecorded(day.caption)
                    + "\nChange next time: " + orNotRecorded(day.tagline)));
            for (SnapshotMerger.Bookmark bookmark : store.bookmarksFor(day.code, day.url)) {
                throwIfCancelled(stale);
                List<SnapshotMerger.FollowState> answers = day.groups.getOrDefault(bookmark.id, List.of());
                for (int i = 0; i < bookmark.rules.size(); i++) {
                    throwIfCancelled(stale);
                    // Answers line up with rules by index, and rules beyond the stored answers
                    // show as "Not answered".
                    SnapshotMerger.FollowState answer = i < answers.size() ? answers.get(i) : null;
                    lines.add(textItem(ReportFormat.formatDate(LocalDate.parse(bookmark.day))
                            + " \u00b7 " + bookmark.mode + " \u00b7 Rule: " + bookmark.rules.get(i)
                            + "\nYour answer: " + answerLabel(answer)));
                }
            }
        }
        List<RuleMerger.RuleSet> weeks = new ArrayList<>(store.states().values());
        // Weeks are listed by start date and then by mode.
        weeks.sort(Comparator.comparing((RuleMerger.RuleSet set) -> set.scope.start)
                .thenComparing(set -> set.scope.mode));
        for (RuleMerger.RuleSet set : weeks) {
            throwIfCancelled(stale);
            PeriodScope period = set.scope;
            // Only "week" scopes count. A week overlaps when its end is strictly after the window
            // start and its start is not after the window end, so a week ending exactly on the
            // window start is skipped, while one starting on the window end is kept.
            if (!"week".equals(period.scope) || !matchesMode(selectedMode, period.mode)
                    || !period.end.isAfter(query.getScopeRange().getWindowStart()) || period.start.isAfter(query.getScopeRange().getWindowEnd())) continue;
            StringBuilder goals = new StringBuilder();
            for (RuleMerger.Goal goal : set.goals) {
                throwIfCancelled(stale);
                if (goals.length() > 0) goals.append(" \u00b7 ");
                goals.append(goal.text);
            }
            lines.add(textItem("Week of " + ReportFormat.formatDate(period.start) + " \u00b7 " + period.mode
                    + "\nGoals: " + orNotRecorded(goals.toString())
                    + "\nWeekly reflection: " + orNotRecorded(set.note)));
        }
        // The placeholder appears only when no day, rule or week line was added.
        if (lines.isEmpty()) {
            lines.add(textItem("No saved Daily lessons or Weekly reflections for this Stats period and mode."));
        }
        return List.copyOf(lines);
    }

    /**
     * A null selection matches every mode. Otherwise the day's mode must appear inside the
     * selection ignoring case, so the selection "Live, Sim" matches "live" and "sim".
     */
    private static boolean matchesMode(String selected, String dayMode) {
        return selected == null || selected.toLowerCase(Locale.ROOT).contains(dayMode.toLowerCase(Locale.ROOT));
    }

    private static String orNotRecorded(String value) {
        return value == null || value.isEmpty() ? "Not recorded" : value;
    }

    private static String answerLabel(SnapshotMerger.FollowState state) {
        if (state == null) return "Not answered";
        if (state == SnapshotMerger.FollowState.FOLLOWED) return "Followed";
        if (state == SnapshotMerger.FollowState.NOT_FOLLOWED) return "Not followed";
        return "Not applicable";
    }

    private static ChartSummary.SummaryLine textItem(String label) {
        // NaN as the value marks the line as text only.
        return new ChartSummary.SummaryLine(label, Double.NaN);
    }

    private static void throwIfCancelled(BooleanSupplier stale) {
        if (stale.getAsBoolean()) throw new CancellationException("Journal lesson request superseded");
    }
}

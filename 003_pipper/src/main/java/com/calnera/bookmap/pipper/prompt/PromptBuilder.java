package com.calnera.bookmap.pipper.prompt;

import com.calnera.bookmap.pipper.journal.PeriodScope;
import com.calnera.bookmap.pipper.journal.RuleMerger;
import com.calnera.bookmap.pipper.journal.SnapshotMerger;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Collects the day and period note entries of a review from the review store; the shaping of
 * the prompt happens in {@link PromptFormatter}.
 */
public final class PromptBuilder {

    /**
     * Range dates, day boundaries and entry timestamps all use New York time, whatever the
     * machine's zone.
     */
    private static final ZoneId EASTERN_ZONE = ZoneId.of("America/New_York");

    private PromptBuilder() {
    }

    /**
     * Day and period entries with notes that overlap [range] ([start, end) in epoch ms) and
     * belong to one of the [accounts]. A period entry counts if its period overlaps the range
     * even a little.
     */
    public static List<PromptFormatter.Note> buildNotes(SnapshotMerger.BookStore store, long[] range,
                                                        Set<String> accounts) {
        List<PromptFormatter.Note> notes = new ArrayList<>();
        // A null store or null accounts yields an empty list, never null.
        if (store == null || accounts == null) return notes;
        // A null range, a Long.MIN_VALUE start or a Long.MAX_VALUE end leaves that side open.
        LocalDate first = range != null && range[0] != Long.MIN_VALUE
                ? Instant.ofEpochMilli(range[0]).atZone(EASTERN_ZONE).toLocalDate() : null;
        // The range end is exclusive, so one millisecond is taken off. An end at Eastern midnight
        // of a day gives the day before as the last date.
        LocalDate last = range != null && range[1] != Long.MAX_VALUE
                ? Instant.ofEpochMilli(range[1] - 1L).atZone(EASTERN_ZONE).toLocalDate() : null;

        for (Map.Entry<String, SnapshotMerger.Snapshot> e : store.snapshots().entrySet()) {
            SnapshotMerger.Snapshot day = e.getValue();
            LocalDate date;
            try {
                date = LocalDate.parse(day.code); // ISO date; unparsable entries are skipped
            } catch (RuntimeException skip) {
                continue;
            }
            if (!accounts.contains(day.url)) continue;
            if (first != null && date.isBefore(first)) continue;
            if (last != null && date.isAfter(last)) continue;
            long dayMillis = date.atStartOfDay(EASTERN_ZONE).toInstant().toEpochMilli();
            addEntry(notes, PromptFormatter.EntryKind.DAY, dayMillis, date + " · " + accountLabel(day.url) + " · day",
                    new String[][]{
                            {"Focus for today", day.text},
                            {"Goal for today", day.summary},
                            {"Plan notes", day.headline},
                            {"What went well", day.footer},
                            {"What to improve", day.caption},
                            {"Focus for next session", day.note},
                            {"Change for next time", day.tagline},
                            {"Chose not to trade today, " + "Reason".toLowerCase(Locale.ROOT), day.remark},
                    });
        }

        for (Map.Entry<PeriodScope, RuleMerger.RuleSet> e : store.states().entrySet()) {
            PeriodScope scope = e.getKey();
            RuleMerger.RuleSet rules = e.getValue();
            // Period entries are filtered by their scope mode against the same account ids.
            if (!accounts.contains(scope.mode)) continue;
            if (first != null && !scope.end.isAfter(first)) continue; // period end == first day: no overlap
            // A period that starts on the last day still overlaps.
            if (last != null && scope.start.isAfter(last)) continue;
            List<String[]> fields = new ArrayList<>();
            for (RuleMerger.Goal goal : rules.goals) fields.add(new String[]{"Goal", goal.text});
            // Reflection is always passed, and addEntry drops it when blank.
            fields.add(new String[]{"Reflection", rules.note});
            long periodMillis = scope.start.atStartOfDay(EASTERN_ZONE).toInstant().toEpochMilli();
            addEntry(notes, PromptFormatter.EntryKind.PERIOD, periodMillis,
                    scope.start + " · " + accountLabel(scope.mode) + " · "
                            + ("week".equals(scope.scope) ? "week" : "month"),
                    fields.toArray(new String[0][]));
        }
        return notes;
    }

    /** Adds one entry with the non-empty [fields] rendered as "[title]: [text]" lines. */
    private static void addEntry(List<PromptFormatter.Note> out, PromptFormatter.EntryKind kind, long ts,
                                 String label, String[][] fields) {
        StringBuilder text = new StringBuilder();
        for (String[] field : fields) {
            String value = field[1] == null ? "" : field[1].trim();
            if (value.isEmpty()) continue;
            if (text.length() > 0) text.append('\n');
            text.append(field[0]).append(": ").append(value);
        }
        // An entry whose fields are all blank is dropped, so days without notes add nothing.
        if (text.length() > 0) out.add(new PromptFormatter.Note(kind, ts, label, text.toString()));
    }

    /** The reader-facing label of an account id in an entry header; anything else is "Live". */
    private static String accountLabel(String mode) {
        if ("sim".equals(mode)) return "Sim";
        if ("replay".equals(mode)) return "Replay";
        return "Live";
    }
}

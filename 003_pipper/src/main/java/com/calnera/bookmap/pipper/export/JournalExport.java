/*
 * Collects the saved day snapshots, day confirmations, period plans and period confirmations whose
 * mode and dates fall inside the export scope into one list of companion records. It then adds one
 * record for each rules version referenced along the way. Days come from the union of snapshot and
 * bookmark keys, and periods from the union of state and history keys, both walked in sorted
 * order. Every add goes through a bounded list that throws past the count or byte limit, and a
 * final pass throws on a repeated record key, so the caller gets either every record or an
 * exception.
 */
package com.calnera.bookmap.pipper.export;

import com.calnera.bookmap.pipper.journal.PeriodScope;
import com.calnera.bookmap.pipper.journal.RuleMerger;
import com.calnera.bookmap.pipper.journal.SnapshotMerger;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Builds the companion records of a Journal export. History that is too
 * large fails the export; no saved record is ever silently omitted.
 */
public final class JournalExport {
    // Safety limits for one export: exceeding either fails the export
    // rather than dropping a saved row.
    static final long MAX_TOTAL_ENTRY_BYTES = 256L * 1024L * 1024L;
    /**
     * The count is checked before each add, so the list can hold exactly 500,000 records and the
     * next add throws.
     */
    static final int MAX_ENTRY_COUNT = 500_000;
    private JournalExport() { }

    public static List<CompanionRecord> buildExport(
            SnapshotMerger.BookStore store, ExportScope scope) {
        BoundedEntryList out = new BoundedEntryList();
        Set<Integer> referenced = new TreeSet<>();

        // A day that has bookmarks but no snapshot is still visited, and the sorted set keeps the
        // record order stable between exports.
        Set<String> dayKeys = new TreeSet<>(store.snapshots().keySet());
        dayKeys.addAll(store.bookmarks().keySet());
        for (String key : dayKeys) {
            // Keys have the form "yyyy-MM-dd|mode"; the date is everything before the last bar,
            // and a malformed date makes LocalDate.parse throw.
            int separator = key.lastIndexOf('|');
            if (separator < 0) throw new IllegalArgumentException(
                    "Invalid saved day identity.");
            LocalDate day = LocalDate.parse(key.substring(0, separator));
            String mode = key.substring(separator + 1);
            // A single day is tested as the half-open range from that day to the next.
            if (!scope.isModeEnabled(mode)
                    || !scope.overlapsRange(day, day.plusDays(1L))) continue;
            String scopeKey = JournalKeys.scopeKey("day", day, mode);
            SnapshotMerger.Snapshot snapshot =
                    store.snapshotFor(day.toString(), mode);
            if (snapshot != null) {
                out.addWithinLimit(newDayRecord("day-entry",
                        "entry|" + scopeKey + "|" + snapshot.pageCount,
                        scopeKey, snapshot.pageCount, day, mode,
                        ExportJson.dayReviewJson(snapshot)));
            }
            // The checkpoint before the next day's market-zone midnight is the rules version
            // standing at the end of this day; its count is recorded so that rule set is exported
            // too.
            SnapshotMerger.Checkpoint priorVersion = store.checkpointBefore(
                    day.plusDays(1L).atStartOfDay(PeriodScope.MARKET_ZONE)
                            .toInstant().toEpochMilli());
            if (priorVersion != null) referenced.add(priorVersion.count);
            for (SnapshotMerger.Bookmark row :
                    store.bookmarksFor(day.toString(), mode)) {
                referenced.add(row.rulesVersion);
                out.addWithinLimit(newDayRecord("day-confirmation",
                        "day-confirm|" + CompanionRecord.percentEncode(row.id),
                        scopeKey, row.rulesVersion, day, mode,
                        ExportJson.dayRulesJson(row)));
            }
        }

        // The set is ordered by each scope's string form, so two scopes with the same string count
        // as one entry.
        Set<PeriodScope> periodKeys = new TreeSet<>((left, right) ->
                left.toString().compareTo(right.toString()));
        periodKeys.addAll(store.states().keySet());
        periodKeys.addAll(store.history().keySet());
        for (PeriodScope key : periodKeys) {
            if (!scope.isModeEnabled(key.mode)
                    || !scope.overlapsRange(key.start, key.end)) continue;
            RuleMerger.RuleSet plan = store.stateFor(key);
            if (plan != null) out.addWithinLimit(newPeriodRecord(
                    "period-entry", "entry|" + key + "|"
                            + plan.revision, key, plan.revision,
                    ExportJson.planSnapshotJson(plan)));
            for (RuleMerger.Confirmation confirmation :
                    store.historyFor(key)) {
                out.addWithinLimit(newPeriodRecord("period-confirmation",
                        "period-confirm|" + CompanionRecord.percentEncode(
                                confirmation.id),
                        key, confirmation.rules.revision,
                        ExportJson.capturedPlanJson(confirmation)));
            }
            // Each day in the period's half-open range is walked only to record rules versions; no
            // day records are added here.
            for (LocalDate day = key.start; day.isBefore(key.end);
                    day = day.plusDays(1L)) {
                SnapshotMerger.Checkpoint priorVersion = store.checkpointBefore(
                        day.plusDays(1L).atStartOfDay(PeriodScope.MARKET_ZONE)
                                .toInstant().toEpochMilli());
                if (priorVersion != null) referenced.add(priorVersion.count);
                for (SnapshotMerger.Bookmark row :
                        store.bookmarksFor(day.toString(), key.mode)) {
                    referenced.add(row.rulesVersion);
                }
            }
        }

        // The versions come out in ascending order, and a version with no stored checkpoint still
        // yields a record with available set to false, so the reference is not dropped.
        for (Integer version : referenced) {
            SnapshotMerger.Checkpoint loaded = store.checkpointAt(version);
            String payload = loaded == null
                    ? new ExportJson.JsonObjectBuilder()
                            .putLong("version", version)
                            .putBoolean("available", false).build()
                    : ExportJson.ruleSetJson(loaded);
            out.addWithinLimit(new CompanionRecord("rules-version",
                    "rules|" + version, "", version, "", "", "", payload));
        }
        // The key check runs after every record is added, so any collision refuses the whole
        // export.
        Set<String> keys = new HashSet<>();
        for (CompanionRecord record : out) if (!keys.add(record.recordKey)) {
            throw new IllegalArgumentException(
                    "Saved Journal identities collide; export refused without omission.");
        }
        return Collections.unmodifiableList(out);
    }

    private static CompanionRecord newDayRecord(String type,
            String key, String scopeKey, int revision, LocalDate day,
            String mode, String payloadJson) {
        return new CompanionRecord(type, key, scopeKey, revision,
                day.toString(), day.plusDays(1L).toString(), mode,
                payloadJson);
    }

    /** Collects records and fails once the export limits are exceeded. */
    private static final class BoundedEntryList
            extends ArrayList<CompanionRecord> {
        private long totalBytes;

        /**
         * Comparing bytes with the room left avoids overflowing totalBytes + bytes; with 200 MiB
         * already held, a 60 MiB payload exceeds the 56 MiB left and throws.
         */
        public boolean addWithinLimit(CompanionRecord row) {
            long bytes = row.payloadJson.getBytes(StandardCharsets.UTF_8)
                    .length;
            if (size() >= MAX_ENTRY_COUNT
                    || bytes > MAX_TOTAL_ENTRY_BYTES - totalBytes) {
                throw new IllegalArgumentException(
                        "Journal history exceeds its safe export limit; no data omitted.");
            }
            totalBytes += bytes;
            return super.add(row);
        }

        /**
         * A plain add also goes through the limits.
         */
        @Override
        public boolean add(CompanionRecord row) {
            return addWithinLimit(row);
        }
    }

    private static CompanionRecord newPeriodRecord(String type,
            String key, PeriodScope scope, int revision,
            String payloadJson) {
        return new CompanionRecord(type, key, scope.toString(),
                revision, scope.start.toString(), scope.end.toString(),
                scope.mode, payloadJson);
    }
}

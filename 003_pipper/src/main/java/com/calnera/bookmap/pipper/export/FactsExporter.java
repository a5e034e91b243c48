/*
 * Builds one JSON "current-facts" companion record for each distinct calendar scope (day, week,
 * month and any stored period kind, per mode) that the export range and enabled modes cover.
 * Scopes are collected from three sources: stored day snapshot and bookmark keys, stored period
 * states and history, and the capture's own trade dates. All of them land in one key-sorted map,
 * so duplicates merge. Fee-profile and fee-book fingerprints are hashed once and shared by every
 * record. Each scope is then queried for facts, per-day analytics, goals and budget. The supplied
 * cancellation flag is polled throughout, and hard limits on scope count and payload size abort
 * the export instead of dropping data.
 */
package com.calnera.bookmap.pipper.export;

import com.calnera.bookmap.pipper.calendar.TradePosition;
import com.calnera.bookmap.pipper.fees.FeeProfileProperties;
import com.calnera.bookmap.pipper.fees.MarkerCodec;
import com.calnera.bookmap.pipper.fees.overrides.TradeKey;
import com.calnera.bookmap.pipper.fees.overrides.TradeValue;
import com.calnera.bookmap.pipper.journal.FactSnapshot;
import com.calnera.bookmap.pipper.journal.PeriodJson;
import com.calnera.bookmap.pipper.journal.PeriodScope;
import com.calnera.bookmap.pipper.journal.PeriodStats;
import com.calnera.bookmap.pipper.journal.RuleMerger;
import com.calnera.bookmap.pipper.journal.SnapshotMerger.BookStore;
import com.calnera.bookmap.pipper.journal.StatMetric;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

/** Builds one current-facts companion record for every calendar scope covered by the export. */
public final class FactsExporter {
    /**
     * Static entry point only; never instantiated.
     */
    private FactsExporter() {
    }

    /**
     * Returns the records in ascending scope-key order, as an unmodifiable list. Throws
     * IllegalStateException when cancelled and IllegalArgumentException on a malformed day key or
     * an exceeded limit, so a caller never receives a partial list.
     */
    public static <T> List<CompanionRecord> exportFacts(
            PreparedExport<T> prepared, BookStore store, ExportScope scope,
            long capturedWallMs, ExportCoordinator.AnalyticsFactory<T> analytics,
            BooleanSupplier cancelled) {
        // A TreeMap keyed by the scope key orders output by the "kind|date|mode" text and folds
        // the same scope arriving from several sources into one entry.
        Map<String, FactScope> scopes = new TreeMap<>();
        // Day keys have the form "yyyy-MM-dd|mode"; snapshot and bookmark keys are unioned so a
        // day present in either store is considered once.
        Set<String> daySources = new TreeSet<>(store.snapshots().keySet());
        daySources.addAll(store.bookmarks().keySet());
        for (String key : daySources) {
            checkCancelled(cancelled);
            // Splitting at the last '|' takes everything after it as the mode; a key with no '|'
            // is rejected, and a bad date part fails inside LocalDate.parse.
            int cut = key.lastIndexOf('|');
            if (cut < 0) throw new IllegalArgumentException("Invalid day scope");
            LocalDate day = LocalDate.parse(key.substring(0, cut));
            String mode = key.substring(cut + 1);
            // Day ranges are half-open, from the day to the next day, matching the end-exclusive
            // form used for every scope.
            if (scope.isModeEnabled(mode) && scope.overlapsRange(day, day.plusDays(1))) {
                addScope(scopes, new FactScope("day", day, day.plusDays(1), mode));
            }
        }
        // Iteration order of this HashSet does not matter because the sorted scope map fixes the
        // output order.
        Set<PeriodScope> stateSources = new HashSet<>(store.states().keySet());
        stateSources.addAll(store.history().keySet());
        for (PeriodScope source : stateSources) {
            checkCancelled(cancelled);
            if (!scope.isModeEnabled(source.mode)
                    || !scope.overlapsRange(source.start, source.end)) continue;
            addScope(scopes, new FactScope(source.scope, source.start, source.end, source.mode));
            // Each day inside a covered period also gets its own day scope, walking from start up
            // to but not including end.
            for (LocalDate day = source.start; day.isBefore(source.end); day = day.plusDays(1)) {
                addScope(scopes, new FactScope("day", day, day.plusDays(1), source.mode));
            }
        }
        /* A trade day may lack a calendar bookmark, but it still has a real
         * no-preparation companion scope. Enumerate the same declared modes
         * regardless of the requested trade subset; the export scope alone
         * controls which dates and modes are emitted. */
        for (LocalDate date : prepared.getCapture().dates(cancelled)) {
            // Dates come from the capture itself, so trade days with no stored snapshot or
            // bookmark still produce scopes.
            checkCancelled(cancelled);
            if (!scope.overlapsRange(date, date.plusDays(1))) continue;
            // Each of the three modes is offered for every trade date; only the export scope's
            // mode switch filters them.
            for (String mode : java.util.List.of("live", "sim", "replay")) {
                if (!scope.isModeEnabled(mode)) continue;
                addScope(scopes, new FactScope("day", date, date.plusDays(1), mode));
                for (String scopeKind : java.util.List.of("week", "month")) {
                    // PeriodScope is built from the single trade date, and its start and end
                    // supply the week or month bounds emitted for that date.
                    PeriodScope normalized = new PeriodScope(scopeKind, date, mode);
                    addScope(scopes, new FactScope(scopeKind, normalized.start, normalized.end, mode));
                }
            }
        }
        // Properties has no defined iteration order, so its entries are copied into a TreeMap to
        // make the JSON, and therefore the hash, depend only on content.
        Properties profileProperties = new Properties();
        FeeProfileProperties.write(profileProperties, prepared.getCaptureLabels().getEntries());
        Map<String, String> profileSnapshot = new TreeMap<>();
        for (String key : profileProperties.stringPropertyNames()) {
            profileSnapshot.put(key, profileProperties.getProperty(key));
        }
        ExportJson.JsonObjectBuilder profile = new ExportJson.JsonObjectBuilder();
        for (Map.Entry<String, String> entry : profileSnapshot.entrySet()) {
            profile.putString(entry.getKey(), entry.getValue());
        }
        // profileHash fingerprints the sorted fee-profile properties as one JSON object; it is
        // written unchanged into every record.
        String profileHash = sha256Hex(profile.build());
        java.util.List<String> feeRows = new java.util.ArrayList<>();
        for (Map.Entry<TradeKey, TradeValue> feeEntry
                : prepared.getExport().feeBook().entries().entrySet()) {
            checkCancelled(cancelled);
            TradeKey key = feeEntry.getKey();
            TradeValue value = feeEntry.getValue();
            // One canonical JSON row per fee-book entry, including the encoded audit marker, so
            // any field change alters the fee hash.
            feeRows.add(new ExportJson.JsonObjectBuilder()
                    .putString("kind", key.kind().name()).putString("trade", key.trade())
                    .putString("instrument", key.instrument()).putString("start", key.start())
                    .putString("end", key.end()).putString("mode", value.mode().name())
                    .putDouble("fee", value.fee()).putString("reason", value.reason())
                    .putString("audit", MarkerCodec.encode(value.audit()))
                    .putBoolean("changed", value.changed()).build());
        }
        // Sorting the row strings removes any dependence on the fee book's map iteration order
        // before hashing.
        Collections.sort(feeRows);
        // The hash covers the rows joined as a JSON array text; feeRows.size() is published next
        // to it as the entry count.
        String feeHash = sha256Hex("[" + String.join(",", feeRows) + "]");
        java.util.List<CompanionRecord> records = new java.util.ArrayList<>();
        // Running total of UTF-8 payload bytes across all records, checked against the output cap
        // after each record.
        long totalBytes = 0L;
        for (FactScope item : scopes.values()) {
            checkCancelled(cancelled);
            // Facts are queried for the scope's half-open date range and mode, using the export's
            // fee book and per-row labels.
            FactSnapshot.Result result = prepared.getCapture().queryRange(item.start, item.end,
                    item.mode, prepared.getCaptureLabels(), prepared.getExport().feeBook(),
                    prepared::getLabelsFor, cancelled);
            // A null result is treated as cancellation raised inside the query.
            if (result == null) throw new IllegalStateException("Export facts were cancelled");
            PeriodStats stats = PeriodStats.fromWithMode(result, scope.accountScope);
            // Preparedness day counts come from the store, not from trades, so days with no trades
            // still count.
            PeriodStats.DayCounts preparation =
                    PeriodStats.countDays(item.start, item.end, item.mode, store);
            ExportJson.JsonObjectBuilder metrics = new ExportJson.JsonObjectBuilder();
            for (StatMetric metric : StatMetric.values()) {
                // Every metric except NONE is emitted under its key, using the same stats and
                // preparation values as goal actuals.
                if (metric != StatMetric.NONE) {
                    metrics.putDouble(metric.key, metric.valueFrom(stats, preparation));
                }
            }
            // Money fields distinguish partial from complete data. With 5 trades and 3
            // money-qualified, knownMoneySubtotal is totalPnl, totalMoney is NaN and moneyComplete
            // is false. With no trades, totalMoney is NaN and knownMoneySubtotal is NaN because
            // validCount is 0.
            ExportJson.JsonObjectBuilder payload = new ExportJson.JsonObjectBuilder()
                    .putLong("capturedWallMs", capturedWallMs)
                    .putString("factsProvenance", "export-time-current-facts")
                    .putString("accountScope", "all-accounts")
                    .putString("basis", scope.accountScope.name())
                    .putString("feeSourceStatus",
                            prepared.getExport().feeBook().sourceStatus().name())
                    .putString("feeSnapshotSha256", feeHash)
                    .putLong("feeSnapshotEntries", feeRows.size())
                    .putString("profileSnapshotSha256", profileHash)
                    .putString("profileCodec", "execution-cost-profile-properties")
                    .putString("scopeCoverage",
                            "whole-calendar-scope-independent-of-trade-file-filters")
                    .putLong("trades", stats.tradeCount)
                    .putLong("moneyQualified", stats.validCount)
                    .putBoolean("moneyComplete", stats.validCount == stats.tradeCount)
                    .putDouble("knownMoneySubtotal", stats.validCount == 0
                            ? Double.NaN : stats.totalPnl)
                    .putDouble("totalMoney", stats.tradeCount > 0
                            && stats.validCount == stats.tradeCount
                            ? stats.totalPnl : Double.NaN)
                    .putLong("activeDates", stats.groupCount)
                    .putLong("errors", stats.tagCount)
                    .putLong("preparedNoTradeDays", preparation.preparedDays)
                    .putLong("missingPreparednessDays", preparation.unpreparedDays)
                    .putLong("unknownTradeMode", result.unknownEntryCount)
                    .putLong("unknownMissMode", result.unknownItemCount)
                    .putLong("unplacedTradesAllSource", result.undatedEntryCount)
                    .putLong("unplacedMissesAllSource", result.undatedItemCount)
                    .putRaw("metrics", metrics.build());
            // The label follows the same split. 0 qualified gives "unavailable", all qualified
            // gives "complete", and otherwise "known-money-subset", with the qualified count as
            // the averaging denominator.
            payload.putString("averageMoneyQualification", stats.validCount == 0
                            ? "unavailable"
                            : stats.validCount == stats.tradeCount
                                    ? "complete" : "known-money-subset")
                    .putLong("averageMoneyDenominator", stats.validCount)
                    .putLong("greenDaysQualifiedDenominator", stats.completeGroups);
            // The JSON array is assembled by hand; a length above 1 means an element already
            // follows "[", so a comma separator is needed.
            StringBuilder days = new StringBuilder("[");
            for (PeriodStats.GroupRow day : stats.groups) {
                checkCancelled(cancelled);
                // Analytics are recomputed for each active day from the rows the prepared export
                // holds for that day, under the same account scope.
                TradePosition position = analytics.create(day.key,
                        prepared.rowsForDay(result, day.key), scope.accountScope,
                        prepared.getExport());
                // The day summary must count the same trades as the canonical facts; any mismatch
                // aborts the whole export instead of emitting inconsistent figures.
                if (position.quantity != day.trades) {
                    throw new IllegalStateException("Export day summary population "
                            + "differs from canonical facts");
                }
                // The TradePosition fields are written under the day-summary names shown,
                // alongside the stats row's own trade, money, error, miss and review counts.
                if (days.length() > 1) days.append(',');
                days.append(new ExportJson.JsonObjectBuilder()
                        .putString("dateEt", day.key)
                        .putLong("trades", day.trades)
                        .putLong("moneyQualified", day.valid)
                        .putLong("wins", position.filled)
                        .putLong("losses", position.entryCount)
                        .putLong("scratches", position.exitCount)
                        .putLong("calendarMoneyQualified",
                                position.matchedQuantity)
                        .putDouble("calendarKnownMoneySubtotal",
                                position.matchedQuantity == 0 ? Double.NaN
                                        : position.price)
                        .putDouble("calendarTotalMoney",
                                position.quantity > 0
                                        && position.matchedQuantity == position.quantity
                                                ? position.price : Double.NaN)
                        .putLong("outstandingReview", position.lastIndex)
                        .putLong("missingScreenshots", position.remaining)
                        .putDouble("knownMoneySubtotal", day.valid == 0
                                ? Double.NaN : day.pnl)
                        .putDouble("totalMoney", day.trades > 0
                                && day.valid == day.trades ? day.pnl : Double.NaN)
                        .putLong("errors", day.tags)
                        .putLong("misses", day.misses)
                        .putLong("reviewedTrades", day.reviewedTrades).build());
            }
            // The closing bracket is appended here, so an empty day list is emitted as "[]".
            payload.putRaw("activeDayFacts", days.append(']').toString());
            // Day scopes never carry rules; other kinds look up stored rule state for the same
            // kind, start and mode, which may be absent.
            RuleMerger.RuleSet rules = "day".equals(item.kind) ? null
                    : store.stateFor(new PeriodScope(item.kind, item.start, item.mode));
            // Budget stays NaN when there are no rules or the stored budget text fails to parse.
            double budget = Double.NaN;
            boolean lossesOnly = false;
            if (rules != null) {
                String rawBudget = PeriodJson.getStringOr(rules.extras, "budgetDollars", null);
                try { budget = StatMetric.parseBudget(rawBudget); }
                catch (IllegalArgumentException ignored) { budget = Double.NaN; }
                // Only the exact method text "losses" switches to losses-only accounting; anything
                // else, including absence, means wins offset losses.
                lossesOnly = "losses".equals(PeriodJson.getStringOr(
                        rules.extras, "budgetMethod", null));
            }
            StringBuilder goals = new StringBuilder("[");
            if (rules != null) {
                for (RuleMerger.Goal goal : rules.goals) {
                    StatMetric metric = StatMetric.fromKey(PeriodJson.getStringOr(
                            goal.extras, "metric", null));
                    String rawTarget = PeriodJson.getStringOr(goal.extras, "target", null);
                    double target = Double.NaN;
                    // An unparsable target becomes NaN while the raw text is still exported as
                    // targetText.
                    try { target = metric.parseTarget(rawTarget); }
                    catch (IllegalArgumentException ignored) { target = Double.NaN; }
                    if (goals.length() > 1) goals.append(',');
                    // The goal id is percent-encoded so that a '|' or other reserved character in
                    // it cannot break the "goal|" reference.
                    goals.append(new ExportJson.JsonObjectBuilder()
                            .putString("goalReference",
                                    "goal|" + CompanionRecord.percentEncode(goal.id))
                            .putString("metric", metric.key)
                            .putDouble("actual", metric.valueFrom(stats, preparation))
                            .putString("targetText", rawTarget)
                            .putDouble("target", target)
                            .putString("met", PeriodJson.getStringOr(goal.extras, "met", null))
                            .build());
                }
            }
            payload.putRaw("goalResults", goals.append(']').toString());
            // knownBudgetUseSubtotal is NaN only when trades exist but none qualify, while
            // budgetUse needs every trade to qualify. With 0 trades both use lossAmount; with 4
            // trades and 2 qualified only the subtotal is a number.
            payload.putDouble("budgetLimit", budget)
                    .putString("budgetMethod", lossesOnly ? "losses-only" : "wins-offset-losses")
                    .putDouble("knownBudgetUseSubtotal", stats.validCount == 0
                            && stats.tradeCount > 0 ? Double.NaN
                            : stats.lossAmount(lossesOnly))
                    .putDouble("budgetUse", stats.validCount == stats.tradeCount
                            ? stats.lossAmount(lossesOnly) : Double.NaN)
                    .putDouble("budgetRemaining", stats.excessPnl(budget, lossesOnly));
            // The record identity is "facts|" plus the scope key; start and end are written as ISO
            // dates with end exclusive.
            CompanionRecord record = new CompanionRecord("current-facts",
                    "facts|" + item.key(), item.key(), 0,
                    item.start.toString(), item.end.toString(), item.mode, payload.build());
            totalBytes += record.payloadJson.getBytes(StandardCharsets.UTF_8).length;
            // The cap is 256 MiB of payload in total; crossing it fails the export rather than
            // truncating records.
            if (totalBytes > 268435456L) {
                throw new IllegalArgumentException(
                        "Facts output limit exceeded; nothing omitted");
            }
            records.add(record);
        }
        // The list is unmodifiable, so callers cannot alter the exported record set.
        return java.util.Collections.unmodifiableList(records);
    }

    /**
     * putIfAbsent keeps the first scope stored under a key, so a later one with the same key is
     * ignored. The size check runs after insertion, so the 50,001st distinct scope aborts the
     * export.
     */
    private static void addScope(Map<String, FactScope> scopes, FactScope scope) {
        scopes.putIfAbsent(scope.key(), scope);
        if (scopes.size() > 50000) {
            throw new IllegalArgumentException(
                    "Export scope work limit exceeded; no data omitted");
        }
    }

    /**
     * Cancellation surfaces as an unchecked exception, unwinding whatever loop is running without
     * returning partial results.
     */
    private static void checkCancelled(BooleanSupplier cancelled) {
        if (cancelled.getAsBoolean()) throw new IllegalStateException("Export facts cancelled");
    }

    private static String sha256Hex(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            // Masking with 0xff turns the signed byte into 0 to 255, so "%02x" yields two
            // lowercase digits, giving a 64-character digest.
            for (byte item : digest) out.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            return out.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this path signals a broken runtime
            // rather than bad input.
            throw new IllegalStateException(e);
        }
    }

    /**
     * A half-open date range with its kind and mode; its key() decides which scopes are treated as
     * the same one.
     */
    private static final class FactScope {
        final String kind;
        final LocalDate start;
        final LocalDate end;
        final String mode;

        FactScope(String kind, LocalDate start, LocalDate end, String mode) {
            this.kind = kind;
            this.start = start;
            this.end = end;
            this.mode = mode;
        }

        /**
         * For non-day kinds the key uses the normalized period start, so two scopes in the same
         * week or month share a key.
         */
        String key() {
            return JournalKeys.scopeKey(kind, start, mode);
        }
    }
}

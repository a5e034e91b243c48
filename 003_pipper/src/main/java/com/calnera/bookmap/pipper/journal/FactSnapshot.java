/*
 * Builds a period-filtered snapshot of journal records (ExportSource) and Feed items with
 * fee-adjusted P&L. indexFacts first merges current and known records by id, buckets records and
 * feeds into time-keyed TreeMaps and counts the undated ones. The resulting Index can be reused:
 * rebuild or queryRange slices a half-open market-zone day range, filters by mode, recomputes net
 * P&L for each record and sorts the results back into index order. The FactSnapshot constructor
 * turns that Result into period stats, a capped headline preview and a TradeSummaries report. The
 * cancellation supplier is polled inside the building and querying loops; once it reports true
 * they return null (or an empty set from dates) rather than a partial result.
 */
package com.calnera.bookmap.pipper.journal;

import com.calnera.bookmap.pipper.analytics.chart.Feed;
import com.calnera.bookmap.pipper.analytics.chart.SymbolCatalog;
import com.calnera.bookmap.pipper.analytics.chart.TradeStatus;
import com.calnera.bookmap.pipper.analytics.chart.TradeSummaries;
import com.calnera.bookmap.pipper.analytics.chart.TradeSummary;
import com.calnera.bookmap.pipper.fees.FeeProfile;
import com.calnera.bookmap.pipper.fees.FeeProfileRegistry;
import com.calnera.bookmap.pipper.fees.FeeSummaries;
import com.calnera.bookmap.pipper.fees.FeeSummaries.EstimateSource;
import com.calnera.bookmap.pipper.fees.FeeSummaries.FeeSummary;
import com.calnera.bookmap.pipper.fees.NetPnlCalculator;
import com.calnera.bookmap.pipper.fees.NetPnlCalculator.NetPnlResult;
import com.calnera.bookmap.pipper.fees.NetPnlCalculator.PnlBasis;
import com.calnera.bookmap.pipper.fees.TradeFee;
import com.calnera.bookmap.pipper.analytics.fees.profiles.Fallback;
import com.calnera.bookmap.pipper.analytics.fees.profiles.ProfileCatalog;
import com.calnera.bookmap.pipper.fees2.ContractSpec;
import com.calnera.bookmap.pipper.markup2.EnumLookup;

import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/**
 * All fields are final and both lists are held through unmodifiable wrappers, so a snapshot does
 * not change after construction.
 */
public final class FactSnapshot {
    public final PeriodScope query;
    public final PnlBasis catalog;
    public final List<Entry> entries;
    public final List<Feed> items;
    /**
     * Counts in-range records whose mode is "unknown", whatever mode the query asked for.
     */
    public final int unknownEntryCount;
    public final int unknownItemCount;
    /**
     * Undated counts are copied from the whole Index, so they are not limited by the query's range
     * or mode.
     */
    public final int undatedEntryCount;
    public final int undatedItemCount;
    public final PeriodStats summary;
    public final List<SnapshotMerger.KeyValue> preview;
    public final int blankEntryCount;
    public final int hiddenCount;
    public final TradeSummaries.Report report;

    private FactSnapshot(PeriodScope query, PnlBasis catalog,
                         List<Entry> entries, List<Feed> items,
                         int unknownEntryCount, int unknownItemCount,
                         int undatedEntryCount, int undatedItemCount) {
        this.query = query;
        this.catalog = catalog;
        this.entries = Collections.unmodifiableList(entries);
        this.items = Collections.unmodifiableList(items);
        this.unknownEntryCount = unknownEntryCount;
        this.unknownItemCount = unknownItemCount;
        this.undatedEntryCount = undatedEntryCount;
        this.undatedItemCount = undatedItemCount;
        // This runs before preview, blankEntryCount, hiddenCount and report are assigned, so
        // from sees them unset. Keep it after the eight fields above and do not make it
        // depend on the later ones.
        summary = PeriodStats.from(this);

        // Distinct headline/summary pairs; only the first 20 are kept for the preview.
        Set<SnapshotMerger.KeyValue> form = new LinkedHashSet<>();
        int blanks = 0;
        for (Entry entry : entries) {
            // An entry counts as blank only when both headline and summary text are null or empty,
            // and blank entries never reach the preview.
            boolean hasBody = entry.record.summaryText != null && !entry.record.summaryText.isEmpty();
            boolean hasHead = entry.record.headline != null && !entry.record.headline.isEmpty();
            if (!hasBody && !hasHead) { blanks++; continue; }
            form.add(new SnapshotMerger.KeyValue(entry.record.headline, entry.record.summaryText));
        }
        List<SnapshotMerger.KeyValue> ordered = new ArrayList<>(form);
        blankEntryCount = blanks;
        // With 25 distinct pairs, hiddenCount is 5 and visible is 20. With 7 pairs, hiddenCount is
        // 0 and visible is 7.
        hiddenCount = Math.max(0, ordered.size() - 20);
        int visible = Math.min(20, ordered.size());
        // The sublist is copied, so the preview does not stay a view over the temporary ordered
        // list.
        preview = Collections.unmodifiableList(new ArrayList<>(ordered.subList(0, visible)));

        List<TradeSummary> rows = new ArrayList<>();
        for (Entry entry : entries) {
            // One report row is built per entry, blank ones included. Gross and net P&L are marked
            // RESOLVED only when finite, so NaN or infinite values show as UNKNOWN.
            rows.add(TradeSummary.builder(entry.record.id())
                .mode(entry.record.mode)
                .entryTime(entry.record.timestampMillis)
                .exitTime(entry.record.exitMillis)
                .entryPrice(
                    entry.grossPnl,
                    Double.isFinite(entry.grossPnl) ? TradeStatus.RESOLVED : TradeStatus.UNKNOWN)
                .exitPrice(
                    entry.netPnl,
                    Double.isFinite(entry.netPnl) ? TradeStatus.RESOLVED : TradeStatus.UNKNOWN)
                .rMultiple(
                    entry.summaryNetPnl,
                    entry.estimateSource)
                .context(
                    0,
                    false,
                    entry.record.account,
                    entry.tags,
                    List.of(),
                    List.of(),
                    false)
                .kind(entry.record.labels, entry.record.mode)
                .build().withNotesA(entry.record.notes));
        }
        // The report is labelled with query.toString().
        report = TradeSummaries.buildReport(rows, catalog, query.toString());
    }

    /**
     * Indexes and then queries in one step. A null return means cancellation was seen at some
     * stage. To run several queries over the same data, call indexFacts once and reuse the Index.
     */
    public static FactSnapshot build(
            PeriodScope query,
            PnlBasis catalog,
            List<ExportSource> entries,
            List<ExportSource> knownEntries,
            List<Feed> items,
            Settings settings,
            ProfileCatalog profiles,
            Function<String, List<String>> entry,
            BooleanSupplier cancelled) {
        Index index = indexFacts(entries, knownEntries, items, cancelled);
        return index == null
            ? null
            : index.rebuild(query, catalog, settings, profiles, entry, cancelled);
    }

    public static Index indexFacts(
            List<ExportSource> entries,
            List<ExportSource> knownEntries,
            List<Feed> items,
            BooleanSupplier cancelled) {
        Map<String, ExportSource> knownById = new HashMap<>();
        // Walking backwards with putIfAbsent lets the last occurrence win. If two known records
        // share id "a", the later one in the list is kept. Null records and records with a null or
        // empty id are skipped.
        for (int index = knownEntries.size() - 1; index >= 0; index--) {
            if (cancelled.getAsBoolean()) return null;
            ExportSource record = knownEntries.get(index);
            if (record != null && record.id != null && !record.id.isEmpty())
                knownById.putIfAbsent(record.id, record);
        }

        LinkedHashMap<String, ExportSource> records = new LinkedHashMap<>();
        for (ExportSource record : entries) {
            if (cancelled.getAsBoolean()) return null;
            if (record == null) continue;
            // Current entries fill byId only for ids that knownEntries lacks, so queryRange
            // computes with the known version when one exists.
            if (record.id != null && !record.id.isEmpty())
                knownById.putIfAbsent(record.id, record);
            // Records are keyed by id() rather than the id field. The first occurrence wins, and
            // insertion order here fixes entryOrder.
            records.putIfAbsent(record.id(), record);
        }
        // Known entries fill in ids that the current list does not contain.
        for (ExportSource record : knownEntries) {
            if (cancelled.getAsBoolean()) return null;
            if (record != null) records.putIfAbsent(record.id(), record);
        }
        NavigableMap<Long, List<ExportSource>> entryIndex = new TreeMap<>();
        int undatedEntries = 0;
        Map<String, Integer> entryOrder = new HashMap<>();
        int entrySeq = 0;
        for (ExportSource record : records.values()) {
            if (cancelled.getAsBoolean()) return null;
            // Sequence numbers follow insertion order: current entries first, then ids that only
            // knownEntries supplied. They break timestamp ties when sorting.
            entryOrder.put(record.id(), entrySeq++);
            // Records with a zero or negative timestamp() are only counted and can never match a
            // range query.
            if (record.timestamp() <= 0L) {
                undatedEntries++;
                continue;
            }
            // Records sharing a timestamp share one bucket, kept in iteration order.
            entryIndex.computeIfAbsent(record.timestamp(), k -> new ArrayList<>())
                .add(record);
        }

        NavigableMap<Long, List<Feed>> itemIndex = new TreeMap<>();
        int undatedItems = 0;
        // Identity keys give each Feed object its own position even when objects are equal. If the
        // same object is listed twice, putIfAbsent keeps its first position.
        Map<Feed, Integer> itemOrder = new IdentityHashMap<>();
        int itemSeq = 0;
        for (Feed item : items) {
            if (cancelled.getAsBoolean()) return null;
            if (item == null) continue;
            itemOrder.putIfAbsent(item, itemSeq++);
            // getQuantity() serves as the time key for feeds, and zero or negative values are
            // counted as undated.
            if (item.getQuantity() <= 0L) {
                undatedItems++;
                continue;
            }
            itemIndex.computeIfAbsent(item.getQuantity(), k -> new ArrayList<>())
                .add(item);
        }
        return new Index(knownById, entryIndex, itemIndex, entryOrder, itemOrder,
            undatedEntries, undatedItems);
    }

    private static FactSnapshot assemble(
            PeriodScope query,
            PnlBasis catalog,
            Index index,
            Settings settings,
            ProfileCatalog profiles,
            Function<String, List<String>> entry,
            BooleanSupplier cancelled) {
        Result result = queryRange(
            query.start, query.end, query.mode, index, settings, profiles, entry, cancelled);
        return result == null ? null : new FactSnapshot(query, catalog, result.entries,
            result.items, result.unknownEntryCount, result.unknownItemCount,
            result.undatedEntryCount, result.undatedItemCount);
    }

    private static Result queryRange(
            LocalDate start,
            LocalDate end,
            String mode,
            Index index,
            Settings settings,
            ProfileCatalog profiles,
            Function<String, List<String>> entry,
            BooleanSupplier cancelled) {
        // The range must be non-empty. Equal start and end dates are rejected, as is a reversed
        // range.
        if (start == null || end == null || !start.isBefore(end))
            throw new IllegalArgumentException("Invalid fact range");

        // Both bounds are midnight in MARKET_ZONE, and subMap includes from but excludes to. For
        // example, start D with end D+1 selects exactly one market day.
        long from = start.atStartOfDay(PeriodScope.MARKET_ZONE).toInstant().toEpochMilli();
        long to = end.atStartOfDay(PeriodScope.MARKET_ZONE).toInstant().toEpochMilli();
        List<Entry> entries = new ArrayList<>();
        int unknownEntries = 0;
        int undatedEntries = index.undatedEntries;
        for (List<ExportSource> bucket : index.entriesByTime.subMap(from, true, to, false)
                .values()) {
            for (ExportSource record : bucket) {
                if (cancelled.getAsBoolean()) return null;
                // "unknown" records are counted before the mode filter, so the count covers every
                // in-range record in that mode.
                if ("unknown".equals(record.mode)) {
                    unknownEntries++;
                    continue;
                }
                if (!mode.equals(record.mode)) continue;
                // The record is found through its own indexed timestamp, but every value below
                // comes from the byId version when the id is non-empty.
                ExportSource authoritative = record.id == null || record.id.isEmpty()
                    ? record
                    : index.byId.getOrDefault(record.id, record);
                SymbolCatalog.ResolvedSymbol symbol = SymbolCatalog.resolveSymbolWithFallback(
                    authoritative.displaySymbol, authoritative.symbol, authoritative.family, null);
                // UNKNOWN is passed as the fallback asset class for the resolved category.
                ContractSpec.AssetClass asset = EnumLookup.lookup(
                    ContractSpec.AssetClass.values(),
                    symbol.getCategory(),
                    ContractSpec.AssetClass.UNKNOWN);
                // A display symbol that is null or only whitespace falls back to the raw symbol.
                String display = authoritative.displaySymbol != null
                    && !authoritative.displaySymbol.trim().isEmpty()
                    ? authoritative.displaySymbol
                    : authoritative.symbol;
                // A missing fee becomes TradeFee.legacy(), and its turnovers are the ones passed
                // to calculate.
                TradeFee fee = authoritative.fee == null
                    ? TradeFee.legacy()
                    : authoritative.fee;
                // The default profile is used when there is no profileRef. Otherwise the catalog
                // resolves it, and the fee registry comes from settings.
                NetPnlResult result = NetPnlCalculator.calculate(
                    authoritative.grossPnl,
                    authoritative.closed,
                    fee,
                    authoritative.profileRef == null
                        ? Fallback.defaultProfile()
                        : profiles.resolve(authoritative.profileRef),
                    settings.registry,
                    display,
                    asset,
                    authoritative.quantity,
                    fee.getOpenTurnover(),
                    fee.getCloseTurnover());
                // Tags come from applying the supplied function to the authoritative record's
                // text.
                entries.add(new Entry(authoritative, result, entry.apply(authoritative.text)));
            }
        }
        // Entries are ordered by timestampMillis, with ties broken by index sequence. An id
        // missing from entryOrder sorts last through MAX_VALUE.
        entries.sort(Comparator
            .comparingLong((Entry row) -> row.record.timestampMillis)
            .thenComparingInt(row -> index.entryOrder.getOrDefault(row.record.id(), Integer.MAX_VALUE)));

        List<Feed> items = new ArrayList<>();
        int unknownItems = 0;
        // The undated feed count also comes from the whole Index.
        int undatedItems = index.undatedFeeds;
        for (List<Feed> bucket : index.feedsByTime.subMap(from, true, to, false).values()) {
            for (Feed item : bucket) {
                if (cancelled.getAsBoolean()) return null;
                if (item == null) continue;
                if ("unknown".equals(item.getMode())) {
                    unknownItems++;
                    continue;
                }
                if (mode.equals(item.getMode())) items.add(item);
            }
        }
        // Feeds are ordered only by their position in the original items list, not by their key
        // value.
        items.sort(Comparator.comparingInt(item ->
            index.feedOrder.getOrDefault(item, Integer.MAX_VALUE)));
        return new Result(entries, items, unknownEntries, unknownItems,
            undatedEntries, undatedItems);
    }

    public static final class Settings {
        public final FeeProfileRegistry registry;
        private final List<FeeProfile> entries;

        /**
         * A null profile list is treated as empty. The list is copied, so later changes by the
         * caller affect neither entries nor registry.
         */
        public Settings(List<FeeProfile> profiles) {
            entries = Collections.unmodifiableList(new ArrayList<>(
                profiles == null ? Collections.<FeeProfile>emptyList() : profiles));
            registry = new FeeProfileRegistry();
            registry.replaceAll(entries);
        }

        public List<FeeProfile> getEntries() { return entries; }
    }

    /**
     * Holds the maps built by indexFacts without copying them. Instances are not changed after
     * construction, so one Index can serve many rebuild or queryRange calls.
     */
    public static final class Index {
        private final Map<String, ExportSource> byId;
        private final NavigableMap<Long, List<ExportSource>> entriesByTime;
        private final NavigableMap<Long, List<Feed>> feedsByTime;
        private final Map<String, Integer> entryOrder;
        private final Map<Feed, Integer> feedOrder;
        private final int undatedEntries;
        private final int undatedFeeds;

        private Index(Map<String, ExportSource> byId,
                      NavigableMap<Long, List<ExportSource>> entriesByTime,
                      NavigableMap<Long, List<Feed>> itemsByTime,
                      Map<String, Integer> entryOrder,
                      Map<Feed, Integer> feedOrder,
                      int undatedEntries, int undatedFeeds) {
            this.byId = byId;
            this.entriesByTime = entriesByTime;
            this.feedsByTime = itemsByTime;
            this.entryOrder = entryOrder;
            this.feedOrder = feedOrder;
            this.undatedEntries = undatedEntries;
            this.undatedFeeds = undatedFeeds;
        }

        public FactSnapshot rebuild(PeriodScope query, PnlBasis catalog,
                                    Settings settings,
                                    ProfileCatalog profiles,
                                    Function<String, List<String>> entry,
                                    BooleanSupplier cancelled) {
            return FactSnapshot.assemble(query, catalog, this, settings, profiles, entry, cancelled);
        }

        public Result queryRange(
                LocalDate start,
                LocalDate end,
                String mode,
                Settings settings,
                ProfileCatalog profiles,
                Function<String, List<String>> entry,
                BooleanSupplier cancelled) {
            return FactSnapshot.queryRange(
                start, end, mode, this, settings, profiles, entry, cancelled);
        }

        /**
         * Returns the sorted, distinct MARKET_ZONE dates of every dated record and feed key,
         * whatever their mode. Undated ones are excluded. On cancellation the empty set looks the
         * same as having no data.
         */
        public Set<LocalDate> dates(BooleanSupplier cancelled) {
            Set<LocalDate> dates = new TreeSet<>();
            for (Long timestamp : entriesByTime.keySet()) {
                if (cancelled.getAsBoolean()) return Collections.emptySet();
                dates.add(Instant.ofEpochMilli(timestamp)
                    .atZone(PeriodScope.MARKET_ZONE)
                    .toLocalDate());
            }
            for (Long timestamp : feedsByTime.keySet()) {
                if (cancelled.getAsBoolean()) return Collections.emptySet();
                dates.add(Instant.ofEpochMilli(timestamp)
                    .atZone(PeriodScope.MARKET_ZONE)
                    .toLocalDate());
            }
            return Collections.unmodifiableSet(dates);
        }
    }

    public static final class Result {
        public final List<Entry> entries;
        public final List<Feed> items;
        public final int unknownEntryCount;
        public final int unknownItemCount;
        public final int undatedEntryCount;
        public final int undatedItemCount;

        /**
         * Lists are wrapped as unmodifiable views, not copied. queryRange passes freshly built
         * lists that nothing else references.
         */
        private Result(List<Entry> entries, List<Feed> items,
                       int unknownEntryCount, int unknownItemCount,
                       int undatedEntries, int undatedItems) {
            this.entries = Collections.unmodifiableList(entries);
            this.items = Collections.unmodifiableList(items);
            this.unknownEntryCount = unknownEntryCount;
            this.unknownItemCount = unknownItemCount;
            this.undatedEntryCount = undatedEntries;
            this.undatedItemCount = undatedItems;
        }
    }

    public static final class Entry {
        public final ExportSource record;
        public final double grossPnl;
        public final double netPnl;
        public final double summaryNetPnl;
        public final EstimateSource estimateSource;
        public final List<String> tags;

        /**
         * Gross and net P&L come straight from the calculator, while summaryNetPnl and
         * estimateSource come from FeeSummaries.summarize. Tags are copied into an unmodifiable
         * list.
         */
        private Entry(ExportSource record, NetPnlResult result, List<String> tags) {
            this.record = record;
            grossPnl = result.getGrossPnl();
            netPnl = result.getNetPnl();
            FeeSummary summary = FeeSummaries.summarize(result);
            summaryNetPnl = summary.getNetPnl();
            estimateSource = summary.getSource();
            this.tags = Collections.unmodifiableList(new ArrayList<>(tags));
        }
    }
}

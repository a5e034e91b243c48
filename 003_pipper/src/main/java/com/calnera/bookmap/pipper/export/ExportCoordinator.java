/*
 * Coordinates a two-stage Journal export. On the EDT, startExport asks the Journal view to save,
 * records the store's state object as the save generation and requests a capture. It hands a
 * CapturedExport to the completion callback only if that generation is unchanged. An admitted
 * writer thread then calls writeExport, which rechecks the generation, fills one export directory
 * with legacy CSVs, companion records, HindSight trades and metadata, then verifies it. The phase
 * counter, the cancel flag and finished are shared by both stages, so cancel can stop either one
 * before commit.
 */
package com.calnera.bookmap.pipper.export;

import com.calnera.bookmap.pipper.analytics.chart.SymbolCatalog;
import com.calnera.bookmap.pipper.analytics.chart.StatsFilter;
import com.calnera.bookmap.pipper.analytics.chart.TradeSummary;
import com.calnera.bookmap.pipper.analytics.chart.TransactionFilter;
import com.calnera.bookmap.pipper.calendar.TradePosition;
import com.calnera.bookmap.pipper.fees.NetPnlCalculator;
import com.calnera.bookmap.pipper.journal.DayJournal2;
import com.calnera.bookmap.pipper.journal.DayJournalTab;
import com.calnera.bookmap.pipper.journal.JournalExporter;
import com.calnera.bookmap.pipper.journal.PeriodScope;
import com.calnera.bookmap.pipper.journal.SnapshotMerger;
import com.calnera.bookmap.pipper.markup2.AssumptionCatalog;
import com.calnera.bookmap.pipper.missed.MissedTrade;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

/**
 * Owns one export: captures the Journal state on the EDT after its pending edits are saved, then
 * writes the legacy CSV files, the Journal companion records, the HindSight trades and the export
 * metadata into one export directory off the EDT.
 */
public final class ExportCoordinator<T> {

    /**
     * Must return exactly one summary per row, in the same order. The HindSight writer pairs rows
     * and summaries by index and refuses a size mismatch.
     */
    public interface CorrespondenceFactory<T> { List<TradeSummary> create(List<T> rows, SymbolCatalog.SymbolIndex analyticsMode, Journal journal); }
    public interface AnalyticsFactory<T> { TradePosition create(String sourceKey, List<T> rows, NetPnlCalculator.PnlBasis basis, Journal journal); }
    /** Writes the legacy trades and missed-trades CSV files and returns their row counts. */
    public interface LegacyCsvWriter { int[] write(Path directory); }
    public interface RecordFormatter<T> { String create(T row, AssumptionCatalog.AnnotationStore tags, Journal journal); }
    /**
     * Receives the scope's live, sim and replay flags and decides whether a row belongs in the
     * export.
     */
    public interface RecordFilter<T> { boolean includes(T row, boolean live, boolean sim, boolean replay); }

    /** Captured scope, save generation and Journal capture; the source is prepared by the writer. */
    public static final class CapturedExport<T> {
        /**
         * source is filled only by writeExport, so getSource throws if called before the writer
         * has prepared it.
         */
        private final ExportScope scope; private final SnapshotMerger.BookStore generation; private final JournalExporter.ExportResult capture; private PreparedExport<T> source;
        private CapturedExport(ExportScope scope, SnapshotMerger.BookStore generation, JournalExporter.ExportResult capture) { this.scope = scope; this.generation = generation; this.capture = capture; }
        public PreparedExport<T> getSource() { if (source == null) throw new IllegalStateException("Captured source is not prepared"); return source; }
    }

    private final DayJournal2 journalStore; private final DayJournalTab journalView; private final JournalExporter journalSaver;
    private final Consumer<Runnable> scheduler; private final Function<Object, T> rowMapper; private final PreparedExport.ExportFactory<T> sourceFactory;
    private final AnalyticsFactory<T> hindsightFactory; private final CorrespondenceFactory<T> correspondenceFactory; private final RecordFormatter<T> recordFormatter;
    private final Function<MissedTrade, String> hindsightFormatter; private final Function<List<String>, Map<String, AssumptionCatalog.AnnotationStore>> accountResolver; private final BooleanSupplier stillActive; private final Function<T, String> rowKeyOf; private final RecordFilter<T> journalFilter; private final RecordFilter<MissedTrade> hindsightFilter;
    /**
     * phase is 0 while running and 1 once cancelled. The commit callback moves it from 0 to 2, and
     * writeExport then moves it from 2 to 3; after that, cancel can no longer set it to 1.
     * cancelRequested stays set regardless of phase.
     */
    private final AtomicInteger phase = new AtomicInteger(); private final AtomicBoolean cancelRequested = new AtomicBoolean();
    /**
     * finished and writerThread are read without locking by isFinished and awaitWriter, hence
     * volatile. The two callbacks are cleared as soon as one outcome is delivered.
     */
    private volatile Thread writerThread; private volatile boolean finished; private Consumer<CapturedExport<T>> onComplete; private Consumer<String> onFailure;

    public ExportCoordinator(DayJournal2 journalStore, DayJournalTab journalView,
                           JournalExporter journalSaver,
                           Consumer<Runnable> scheduler, Function<Object, T> rowMapper,
                           PreparedExport.ExportFactory<T> sourceFactory,
                           AnalyticsFactory<T> hindsightFactory, CorrespondenceFactory<T> correspondenceFactory, RecordFormatter<T> recordFormatter, Function<MissedTrade, String> hindsightFormatter, Function<List<String>, Map<String, AssumptionCatalog.AnnotationStore>> accountResolver, BooleanSupplier stillActive,
                           Function<T, String> rowKeyOf, RecordFilter<T> journalFilter, RecordFilter<MissedTrade> hindsightFilter) {
        this.journalStore = journalStore; this.journalView = journalView; this.journalSaver = journalSaver; this.scheduler = scheduler; this.rowMapper = rowMapper; this.sourceFactory = sourceFactory; this.hindsightFactory = hindsightFactory; this.correspondenceFactory = correspondenceFactory; this.recordFormatter = recordFormatter; this.hindsightFormatter = hindsightFormatter; this.accountResolver = accountResolver; this.stillActive = stillActive; this.rowKeyOf = rowKeyOf; this.journalFilter = journalFilter; this.hindsightFilter = hindsightFilter;
    }

    /**
     * Starts the capture on the EDT. The completion callback receives the captured export unless the
     * export is cancelled, the host is inactive or the Journal save generation changed meanwhile.
     */
    public void startExport(ExportScope scope, Consumer<CapturedExport<T>> onComplete, Consumer<String> onFailure) {
        // Starting off the EDT throws instead of reporting through onFailure, because the
        // callbacks are not stored yet at this point.
        if (!javax.swing.SwingUtilities.isEventDispatchThread()) throw new IllegalStateException("Export starts on EDT");
        this.onComplete = onComplete; this.onFailure = onFailure;
        // The callbacks were stored just before, so this failure is reported through onFailure.
        if (journalStore == null || journalView == null || journalSaver == null) { fail("Journal store/view is unavailable"); return; }
        // Ask the Journal view to save pending edits before capturing.
        journalView.requestSave(2_000L, saved -> {
            // A cancel or an inactive host stops here through cancel, so neither callback fires.
            if (isCancelled() || !stillActive.getAsBoolean()) { cancel(); return; }
            // The store must be open and idle after the save; otherwise a capture could miss edits
            // still in flight.
            if (!saved || journalStore.isClosed() || !journalStore.isIdle()) { fail("Save or retry Journal edits before export"); return; }
            // The state object serves as the save generation. Later checks compare it by
            // reference, so any save that replaces it invalidates the capture.
            SnapshotMerger.BookStore generation = journalStore.getState();
            journalSaver.startExportCancellable(capture -> {
                if (isCancelled() || !stillActive.getAsBoolean()) { cancel(); return; }
                // Rechecked after the asynchronous capture. If the store moved to a new state
                // object or became busy, the capture may mix generations and is refused.
                if (journalStore.getState() != generation || !journalStore.isIdle()) { fail("Journal saves changed during capture; export refused"); return; }
                // Callbacks are taken and cleared before delivery, so a later fail or cancel
                // cannot fire a second outcome.
                Consumer<CapturedExport<T>> pending = this.onComplete; this.onComplete = null; this.onFailure = null;
                if (pending != null) pending.accept(new CapturedExport<>(scope, generation, capture));
            }, this::fail, this::isCancelled);
        });
    }
    /**
     * The first call wins through finished. The message is dropped when the export is cancelled,
     * when the host is inactive or when the callbacks were already cleared.
     */
    private synchronized void fail(String message) { if (finished) return; finished = true; Consumer<String> callback = onFailure; onComplete = null; onFailure = null; if (!isCancelled() && stillActive.getAsBoolean() && callback != null) callback.accept(message); }

    /** Registers the single writer thread; refused once finished or cancelled. */
    public synchronized void admitWriter(Thread thread) {
        // Only one writer may be admitted, and never after the export finished or was cancelled.
        // awaitWriter and isFinished rely on this single thread.
        if (thread == null || writerThread != null || finished || isCancelled()) throw new IllegalStateException("Export writer admission refused");
        writerThread = thread;
    }

    /** Thread-safe cancellation before or after a writer has been admitted. */
    public void cancel() { cancelRequested.set(true); phase.compareAndSet(0, 1); synchronized (this) { onComplete = null; onFailure = null; if (writerThread == null) finished = true; } }
    private boolean isCancelled() { return phase.get() == 1; }
    /** True once finished and any admitted writer thread has ended. */
    public boolean isFinished() { Thread thread = writerThread; return finished && (thread == null || !thread.isAlive()); }

    /**
     * Returns at once when no writer is admitted or when the writer would wait on itself. The
     * budget is raised to at least 1 ms because join(0) would wait without limit, so a budget of 0
     * or less waits 1 ms. An interruption is re-asserted on the caller.
     */
    public void awaitWriter(long joinBudgetMs) { if (javax.swing.SwingUtilities.isEventDispatchThread()) throw new IllegalStateException("Export join cannot run on EDT"); Thread thread = writerThread; if (thread == null || thread == Thread.currentThread()) return; try { thread.join(Math.max(1L, joinBudgetMs)); } catch (InterruptedException e) { Thread.currentThread().interrupt(); } }

    /** Runs work through the scheduler unless cancelled or no longer active. */
    public void runWhenActive(Runnable work) { try { scheduler.accept(() -> { if (!cancelRequested.get() && stillActive.getAsBoolean()) work.run(); }); } catch (Throwable ignored) { } }

    /** Writes the captured export below root; must not run on the EDT. */
    public String writeExport(Path root, CapturedExport<T> captured, LegacyCsvWriter legacyWriter) throws IOException {
        if (javax.swing.SwingUtilities.isEventDispatchThread()) throw new IOException("Export cannot write on EDT");
        ExportScope scope = captured.scope; SnapshotMerger.BookStore bookStore = captured.generation; ExportDirectory directory = null;
        // Any exit from this block, success or failure, marks the export finished in the finally
        // clause.
        try {
            // The source is prepared on the writer thread and receives the cancel check, so
            // preparation can stop early.
            throwIfCancelled(); captured.source = new PreparedExport<>(captured.capture, rowMapper, sourceFactory, captured.scope.analyticsMode, accountResolver, this::isCancelled);
            // Revalidate the captured save generation before touching the destination.
            if (journalStore.getState() != bookStore || !journalStore.isIdle()) throw new IOException("Journal save generation changed before complete capture");
            // This single wall time is shared by the facts records and the metadata, so the two
            // agree.
            long capturedWallMs = System.currentTimeMillis(); throwIfCancelled();
            // The legacy writer returns counts: index 0 for trades and index 1 for missed trades.
            // Both feed the metadata and the result message.
            directory = ExportDirectory.open(root); int[] legacy = legacyWriter.write(directory.root());
            throwIfCancelled(); List<Path> legacyFiles = new ArrayList<>();
            try (Stream<Path> children = Files.list(directory.root())) { children.forEach(legacyFiles::add); }
            // The directory must hold exactly the two legacy files at this point. An extra or
            // missing file means the legacy writer used an unexpected layout.
            if (legacyFiles.size() != 2) throw new IOException("Legacy serializers did not produce exactly two CSV files");
            // Each name must match the pattern, for example pipper-trades-ABC_1.csv or
            // pipper-missed-trades-ABC_1.csv, and is then tracked as part of the export set.
            for (Path legacyFile : legacyFiles) { String name = legacyFile.getFileName().toString(); if (!name.matches("pipper-(?:missed-)?trades-[A-Za-z0-9_-]+\\.csv")) throw new IOException("Unexpected legacy export file"); directory.track(name); }
            // Journal records come first, then the facts records. Both lists share one key space,
            // which is checked for duplicates when written.
            List<CompanionRecord> companions = new ArrayList<>(JournalExport.buildExport(bookStore, scope));
            companions.addAll(FactsExporter.exportFacts(captured.getSource(), bookStore, scope,
                capturedWallMs, hindsightFactory, this::isCancelled));
            writeJournalRecords(directory, companions);
            writeHindsightTrades(directory, captured);
            // Metadata is written after all data files. journalRows counts every companion record,
            // an open From or To bound is passed as null, and endEtExclusive holds the stored end,
            // one day after the chosen To day.
            directory.write("journal-export-meta.json", new ExportJson.JsonObjectBuilder().putString("recordType","journal-export-meta").putString("journalFormat","sdes.pipper.journal-export/1").putString("captureId", UUID.randomUUID().toString()).putLong("capturedWallMs", capturedWallMs).putString("fromEtInclusive", scope.fromDay == null ? null : scope.fromDay.toString()).putString("endEtExclusive", scope.toDayExclusive == null ? null : scope.toDayExclusive.toString()).putBoolean("live", scope.includeLive).putBoolean("sim", scope.includeSim).putBoolean("replay", scope.includeReplay).putString("basis", scope.accountScope.name()).putString("tradeFilterScope", scope.tradeFilter == null ? "all" : scope.tradeFilter.describe()).putString("factsCoverage", "full-overlapping-calendar-scopes-and-inclusive-day-facts").putString("snapshotSemantics", "immutable captured content; edits after capture do not revoke it").putString("publication", "exclusive-create-completion-marker-last").putString("backupScope", "default export location only; custom destinations require separate backup").putLong("tradeRows", legacy[0]).putLong("missRows", legacy[1]).putLong("journalRows", companions.size()).build().getBytes(StandardCharsets.UTF_8));
            // Checks the full set of files before the commit step.
            CohortVerifier.verifyCohort(directory.root());
            // The commit callback only moves phase from 0 to 2, and the next step only from 2 to
            // 3. A cancel that already set phase to 1 is therefore kept and throwIfCancelled
            // aborts; otherwise the directory is verified again.
            directory.onCommit(() -> phase.compareAndSet(0, 2)); phase.compareAndSet(2, 3); throwIfCancelled(); CohortVerifier.verify(directory.root());
            return "Wrote " + legacy[0] + " trades, " + legacy[1] + " missed trades and " + companions.size() + " Journal records to " + directory.root() + ".";
        } catch (Exception e) {
            // Every failure becomes an IOException that keeps the cause. When a directory was
            // opened, its path is appended, since this code leaves it in place.
            throw new IOException(e.getMessage() + (directory == null ? "" : "; incomplete owned export retained at " + directory.root()), e);
        } finally { finished = true; }
    }

    /**
     * Builds both companion files fully in memory and writes them only after every record passed
     * the checks, so a failed check writes neither file.
     */
    private void writeJournalRecords(ExportDirectory directory, List<CompanionRecord> records) throws IOException {
        StringBuilder csv = new StringBuilder(CompanionRecord.CSV_HEADER + "\r\n");
        StringBuilder jsonl = new StringBuilder(); long bytesTotal = 0L;
        Set<String> keys = new HashSet<>();
        for (CompanionRecord record : records) {
            // recordKey must be unique across all records; the first duplicate aborts the export.
            throwIfCancelled(); if (!keys.add(record.recordKey)) throw new IOException("Duplicate Journal record identity");
            String csvLine = record.toCsvLine(); String jsonLine = record.toJsonLine();
            bytesTotal += csvLine.getBytes(StandardCharsets.UTF_8).length + jsonLine.getBytes(StandardCharsets.UTF_8).length;
            // More than 500000 records, or more than 268435456 bytes of CSV and JSONL combined,
            // aborts the export instead of truncating it. An empty list still writes the CSV
            // header and an empty JSONL file.
            if (records.size() > 500_000 || bytesTotal > 256L*1024*1024) throw new IOException("Companion output limit exceeded; nothing omitted");
            csv.append(csvLine); jsonl.append(jsonLine);
        }
        directory.write("journal-records.csv", csv.toString().getBytes(StandardCharsets.UTF_8));
        directory.write("journal-records.jsonl", jsonl.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes the trade rows that pass the mode, day and trade filters, then the missed trades that
     * pass the mode and day filters, into one JSONL file.
     */
    private void writeHindsightTrades(ExportDirectory directory, CapturedExport<T> captured) throws IOException {
        ExportScope scope = captured.scope;
        List<T> workingRows = captured.getSource().getRows();
        List<TradeSummary> summaries = correspondenceFactory.create(workingRows, scope.analyticsMode, captured.getSource().getExport());
        // Rows and summaries are paired by position, so their counts must be equal.
        if (summaries.size() != workingRows.size()) throw new IOException("Analytics/export input correspondence is unavailable");
        List<T> scopedRows = new ArrayList<>(); List<TradeSummary> scopedSummaries = new ArrayList<>();
        for (int i = 0; i < workingRows.size(); i++) {
            throwIfCancelled(); TradeSummary summary = summaries.get(i);
            // The admission time is the summary's sequence when positive, otherwise its timestamp.
            // With sequence 0, the timestamp decides the day.
            long admissionMs = summary.getSequence() > 0L ? summary.getSequence() : summary.getTimestamp();
            if (journalFilter.includes(workingRows.get(i), scope.includeLive, scope.includeSim, scope.includeReplay) && isWithinExportDay(admissionMs, scope)) { scopedRows.add(workingRows.get(i)); scopedSummaries.add(summary); }
        }
        // An identity set makes membership a matter of reference: only the exact summary instances
        // the filter returns count as included.
        Set<TradeSummary> included = Collections.newSetFromMap(new IdentityHashMap<>());
        // A null trade filter falls back to a default-built filter spec.
        included.addAll(TransactionFilter.filter(scopedSummaries, scope.tradeFilter == null ? StatsFilter.builder().build().toSpec() : scope.tradeFilter.toSpec()));
        StringBuilder output = new StringBuilder(); long bytes = 0L;
        for (int i = 0; i < scopedRows.size(); i++) {
            throwIfCancelled(); T row = scopedRows.get(i); TradeSummary summary = scopedSummaries.get(i);
            long admissionMs = summary.getSequence() > 0L ? summary.getSequence() : summary.getTimestamp();
            // The day check repeats the earlier one, using the same admission time.
            if (!included.contains(summary) || !isWithinExportDay(admissionMs, scope)) continue;
            // The byte count is cumulative across trades and misses, so the 268435456-byte cap
            // applies to the whole file.
            String json = recordFormatter.create(row, captured.getSource().getRuleOption(summary.getId()), captured.getSource().getExport()) + "\n"; bytes += json.getBytes(StandardCharsets.UTF_8).length; if (bytes > 256L*1024*1024) throw new IOException("HindSight output limit exceeded"); output.append(json);
        }
        for (MissedTrade miss : captured.getSource().getMisses()) {
            // Misses are placed by their own ts field rather than by a summary.
            throwIfCancelled(); if (!hindsightFilter.includes(miss, scope.includeLive, scope.includeSim, scope.includeReplay) || !isWithinExportDay(miss.ts, scope)) continue;
            String json = hindsightFormatter.apply(miss) + "\n"; bytes += json.getBytes(StandardCharsets.UTF_8).length; if (bytes > 256L*1024*1024) throw new IOException("HindSight output limit exceeded"); output.append(json);
        }
        directory.write("hindsight-trades.jsonl", output.toString().getBytes(StandardCharsets.UTF_8));
    }
    /**
     * Times at or before zero are excluded. Otherwise the instant becomes a calendar day in
     * PeriodScope.MARKET_ZONE and is tested as the one-day range [day, day+1), so the market-zone
     * day, not the UTC day, decides inclusion.
     */
    private static boolean isWithinExportDay(long epochMs, ExportScope scope) { if (epochMs <= 0L) return false; LocalDate day = Instant.ofEpochMilli(epochMs).atZone(PeriodScope.MARKET_ZONE).toLocalDate(); return scope.overlapsRange(day, day.plusDays(1)); }
    /**
     * Cancellation surfaces as an IOException, so it travels through the catch and finally of
     * writeExport like any other failure.
     */
    private void throwIfCancelled() throws IOException { if (isCancelled()) throw new IOException("Export was cancelled before commit"); }
}

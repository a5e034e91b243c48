/*
 * Covers the export pipeline at three levels. The first test runs JournalExporter over one
 * trade-log row and one missed trade, wraps the result in PreparedExport, and checks the day facts
 * record. The second test walks an ExportDirectory through tracking, commit, verification and
 * later tampering. The third test runs ExportCoordinator from a DayJournalTab into a fresh folder
 * and checks that the cohort is written, marked complete and verifiable. facts() builds the shared
 * exporter, and each exporter start is run on the Swing event thread.
 */
package com.calnera.bookmap.pipper.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.bookmap.pipper.analytics.chart.Feed;
import com.calnera.bookmap.pipper.analytics.chart.Summarizer;
import com.calnera.bookmap.pipper.analytics.fees.profiles.Fallback;
import com.calnera.bookmap.pipper.analytics.fees.profiles.ProfileCatalog;
import com.calnera.bookmap.pipper.analytics.chart.TradeSummary;
import com.calnera.bookmap.pipper.calendar.Theme;
import com.calnera.bookmap.pipper.journal.DayJournal2;
import com.calnera.bookmap.pipper.journal.DayJournalTab;
import com.calnera.bookmap.pipper.journal.HostJournalBackend;
import com.calnera.bookmap.pipper.journal.JournalBackend;
import com.calnera.bookmap.pipper.calendar.TradePosition;
import com.calnera.bookmap.pipper.fees.ModeDefaults;
import com.calnera.bookmap.pipper.fees.NetPnlCalculator.PnlBasis;
import com.calnera.bookmap.pipper.fees.overrides.FeeBook;
import com.calnera.bookmap.pipper.journal.ExportSource;
import com.calnera.bookmap.pipper.journal.FactSnapshot;
import com.calnera.bookmap.pipper.journal.JournalExporter;
import com.calnera.bookmap.pipper.journal.JournalWorkerHost;
import com.calnera.bookmap.pipper.journal.SnapshotMerger;
import com.calnera.bookmap.pipper.missed.MissedTrade;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExportFactsTest {

    /**
     * Noon in New York, so the trade and the miss fall inside the single-day export scope.
     */
    private static final long NOON = LocalDate.of(2024, 1, 2).atTime(12, 0)
            .atZone(ZoneId.of("America/New_York")).toInstant().toEpochMilli();

    /** The facts worker over one trade-log row (tagged twice, not reviewed) and one missed trade. */
    private static JournalExporter facts() {
        // Copied to a local so the anonymous classes below can use it.
        long noon = NOON;
        ExportSource trade = new ExportSource("t1", noon, noon, "live", "", "acct", false, "", "", "ES",
                "ES", "ES", null, null, 50.0, true, 1, "tags-t1", "t1", null, false);
        // A missed trade with only an id and a time set.
        MissedTrade miss = new MissedTrade();
        miss.missId = "m1";
        miss.ts = noon;
        // A capture context that is always valid, has no settings entries, gives the default fee
        // profile for every reference and selects the gross basis.
        JournalExporter.CaptureContext context = new JournalExporter.CaptureContext() {
            @Override public boolean isValid() { return true; }
            @Override public FactSnapshot.Settings profile() { return new FactSnapshot.Settings(List.of()); }
            @Override public ProfileCatalog viewport() { return ref -> Fallback.defaultProfile(); }
            @Override public PnlBasis selection() { return PnlBasis.GROSS; }
        };
        JournalExporter.JournalSource source = new JournalExporter.JournalSource() {
            @Override public JournalExporter.CaptureContext context() { return context; }
            // One leading record (the trade), no middle records and one trailing record (the
            // missed trade).
            @Override public int leadingCount() { return 1; }
            @Override public int middleCount() { return 0; }
            @Override public int trailingCount() { return 1; }
            @Override public ExportSource leadingRecord(int index) { return trade; }
            @Override public ExportSource middleRecord(int index) { return null; }
            // The trailing attachment names the miss m1 in live mode at noon.
            @Override public Feed trailingAttachment(int index) { return new Feed("m1", "live", noon); }
            @Override public Object leadingPayload(int index) { return new DetachedPayload<>("row-t1", 6); }
            // The trailing payload is the miss's fingerprint.
            @Override public Object trailingPayload(int index) { return MissFingerprints.fingerprint(miss); }
        };
        Summarizer worker = new Summarizer(null);
        // The tag lookup returns two tags for key tags-t1 and none for any other key.
        return new JournalExporter(new JournalWorkerHost(() -> source, () -> worker),
                key -> "tags-t1".equals(key) ? List.of("late-entry", "no-stop") : List.of());
    }

    @Test
    void dayFactsCountErrorsMissesAndReviewedTradesInTheirOwnFields() throws Exception {
        JournalExporter exporter = facts();
        CompletableFuture<JournalExporter.ExportResult> captured = new CompletableFuture<>();
        // The export is started on the event thread; the future receives the result, or an
        // AssertionError on failure.
        SwingUtilities.invokeAndWait(() -> exporter.startExport(captured::complete,
                error -> captured.completeExceptionally(new AssertionError(error))));
        FeeBook fees = new FeeBook(Map.of(), ModeDefaults.Availability.AVAILABLE, "");
        // Rows are cast to String, every fee lookup returns the same empty FeeBook, and the last
        // supplier always answers false.
        PreparedExport<String> prepared = new PreparedExport<>(captured.get(10, TimeUnit.SECONDS),
                row -> (String) row, (rows, meta, index) -> () -> fees, null, keys -> Map.of(), () -> false);

        // The day-summary function builds a position from the row count with a total of 50.0.
        List<CompanionRecord> records = FactsExporter.exportFacts(prepared, SnapshotMerger.BookStore.EMPTY,
                new ExportScope("2024-01-02", "2024-01-02", true, false, false, PnlBasis.GROSS, null, null),
                1L, (day, rows, basis, journal) -> new TradePosition(day, rows.size(), 1, 0, 0, 50.0, 0, 0),
                () -> false);

        // Picks the companion record whose scope key starts with day.
        CompanionRecord dayFacts = records.stream().filter(r -> r.scopeKey.startsWith("day")).findFirst().orElseThrow();
        // Each count has its own field in this order: misses is 1 for the single missed trade, and
        // reviewedTrades is 0 because the trade is not reviewed.
        assertTrue(dayFacts.payloadJson.contains("\"errors\":3,\"misses\":1,\"reviewedTrades\":0"),
                dayFacts.payloadJson);
    }

    @Test
    void committedExportFolderIsVerifiedAndAnyLaterChangeIsCaught(@TempDir Path parent) throws Exception {
        ExportDirectory directory = ExportDirectory.open(parent);
        // The file is written straight to disk and then registered with track.
        Files.writeString(directory.root().resolve("pipper-trades-1.csv"), "a\r\n");
        directory.track("pipper-trades-1.csv");
        directory.write("journal-records.csv", "b".getBytes(StandardCharsets.UTF_8));
        // An uncommitted folder fails verification.
        assertThrows(java.io.IOException.class, () -> ExportDirectory.prepare(directory.root(), true));
        boolean[] hook = new boolean[1];
        // The commit hook runs before onCommit returns, so the flag is already set on the next
        // line.
        directory.onCommit(() -> hook[0] = true);
        assertTrue(hook[0]);
        // After commit the folder passes verification.
        ExportDirectory.prepare(directory.root(), true);
        // A committed folder accepts no more writes.
        assertThrows(java.io.IOException.class,
                () -> directory.write("extra.json", new byte[0]));
        Files.writeString(directory.root().resolve("journal-records.csv"), "changed");
        // With false the changed file is accepted; with true the change is caught.
        ExportDirectory.prepare(directory.root(), false);
        assertThrows(java.io.IOException.class, () -> ExportDirectory.prepare(directory.root(), true));
        // Only the one export folder exists under the parent.
        assertEquals(1, Files.list(parent).count());
    }

    @Test
    void exportWritesAVerifiedCohortIntoAFreshFolder(@TempDir Path dir) throws Exception {
        // The journal store posts its callbacks through invokeLater and is closed at the end of
        // the test.
        DayJournal2 store = new DayJournal2(dir.resolve("day-journal.jsonl"), null, SwingUtilities::invokeLater);
        JournalExporter exporter = facts();
        DayJournalTab[] tab = new DayJournalTab[1];
        // The tab is built on the event thread, with a backend whose day state is empty and whose
        // mode check always answers true.
        SwingUtilities.invokeAndWait(() -> tab[0] = new DayJournalTab(new HostJournalBackend(Theme.DARK, 13,
                exporter, System::currentTimeMillis, () -> false, mode -> new TreeSet<>(),
                (day, mode) -> new JournalBackend.DayState(day, mode, null, null, PnlBasis.GROSS, List.of(),
                        Map.of(), List.of(), List.of(), 0), mode -> true), store));
        FeeBook fees = new FeeBook(Map.of(), ModeDefaults.Availability.AVAILABLE, "");
        // Every source is fixed: one TradeSummary for t1, JSON lines carrying the journal fields,
        // and mode filters that always pick the live flag.
        ExportCoordinator<String> coordinator = new ExportCoordinator<>(store, tab[0], exporter,
                SwingUtilities::invokeLater, row -> (String) row, (rows, meta, index) -> () -> fees,
                (day, rows, basis, journal) -> new TradePosition(day, rows.size(), 1, 0, 0, 50.0, 0, 0),
                (rows, index, journal) -> List.of(TradeSummary.builder("t1").entryTime(NOON).build()),
                (row, tags, journal) -> "{\"record\":\"trade\"" + JournalKeys.journalJsonFields(NOON, "live") + "}",
                miss -> "{\"record\":\"missedTrade\"" + JournalKeys.journalJsonFields(miss.ts, "live") + "}",
                keys -> Map.of(), () -> true, row -> row, (row, live, sim, replay) -> live,
                (miss, live, sim, replay) -> live);
        CompletableFuture<ExportCoordinator.CapturedExport<String>> captured = new CompletableFuture<>();
        ExportScope scope = new ExportScope("2024-01-02", "2024-01-02", true, false, false, PnlBasis.GROSS, null, null);
        // The export starts on the event thread; the captured export comes back through the
        // future.
        SwingUtilities.invokeAndWait(() -> coordinator.startExport(scope, captured::complete,
                error -> captured.completeExceptionally(new AssertionError(error))));
        // The callback writes the trade and missed-trade CSVs into the new folder and returns
        // their counts, which appear in the result message.
        String written = coordinator.writeExport(dir.resolve("exports"), captured.get(10, TimeUnit.SECONDS), folder -> {
            try {
                Files.writeString(folder.resolve("pipper-trades-1.csv"), "tradeId" + JournalKeys.HEADER_FIELDS
                        + "\r\nt1" + JournalKeys.journalFields(NOON, "live") + "\r\n");
                Files.writeString(folder.resolve("pipper-missed-trades-1.csv"), "missId" + JournalKeys.HEADER_FIELDS
                        + "\r\nm1" + JournalKeys.journalFields(NOON, "live") + "\r\n");
            } catch (java.io.IOException e) {
                // The lambda cannot throw a checked IOException, so it is wrapped.
                throw new java.io.UncheckedIOException(e);
            }
            // One trade and one missed trade, matching the rows written above.
            return new int[] {1, 1};
        });
        assertTrue(written.startsWith("Wrote 1 trades, 1 missed trades"), written);
        Path folder;
        // The exports folder was empty before, so the first entry is the folder this export wrote.
        try (var children = Files.list(dir.resolve("exports"))) {
            folder = children.findFirst().orElseThrow();
        }
        // A COMPLETE marker file is written into the folder.
        assertTrue(Files.isRegularFile(folder.resolve("COMPLETE")));
        // The whole cohort must pass CohortVerifier.
        CohortVerifier.verify(folder);
        assertTrue(coordinator.isFinished());
        // Closes the journal store, passing 2_000L.
        store.close3(2_000L);
    }
}

/*
 * Tests journal storage and review. DayJournal2 writes period goals and confirmations to a JSONL
 * file, reports SAVED or UNCHANGED, and keeps the data when a new instance opens the same file.
 * DayJournalTab selects a day and mode through a HostJournalBackend on the event thread.
 * RestoreGate publishes the result of a checked read and moves its version forward. ReviewSummary
 * names each chosen mode as reviewed or not marked.
 */
package com.calnera.bookmap.pipper.journal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.bookmap.pipper.analytics.chart.Summarizer;
import com.calnera.bookmap.pipper.calendar.Theme;
import com.calnera.bookmap.pipper.fees.NetPnlCalculator.PnlBasis;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JournalJobsTest {

    /**
     * Turns a callback-style save into a blocking call by passing the future's complete as the
     * callback. It then waits up to 10 seconds, and on timeout it throws and fails the test.
     */
    private static DayJournal2.Outcome await(java.util.function.Consumer<java.util.function.Consumer<DayJournal2.Outcome>> save)
            throws Exception {
        CompletableFuture<DayJournal2.Outcome> outcome = new CompletableFuture<>();
        save.accept(outcome::complete);
        return outcome.get(10, TimeUnit.SECONDS);
    }

    @Test
    void storeKeepsWeeklyGoalsAndTheirConfirmationAcrossInstances(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("day-journal.jsonl");
        PeriodScope week = new PeriodScope("week", LocalDate.of(2024, 1, 3), "live");
        // A week of goals with one goal, "No revenge trades", and no extras.
        RuleMerger.RuleSet goals = new RuleMerger.RuleSet(week, 0, 5L,
                List.of(new RuleMerger.Goal("g1", "No revenge trades", Map.of())), "", Map.of());
        // The confirmation wraps the goals and carries its own extra, stored as raw JSON text with
        // the quotes included.
        RuleMerger.Confirmation confirm = new RuleMerger.Confirmation("c1", goals, 6L, 7L,
                Map.of("tradeLogOn", "\"true\""));
        // Passing Runnable::run makes the store run each handed-over task inline, on the thread
        // that hands it over.
        DayJournal2 first = new DayJournal2(file, null, Runnable::run);
        // With a null base, the first save writes the goals and reports SAVED.
        assertEquals(DayJournal2.Outcome.SAVED, await(cb -> first.saveRecord(null, goals, 10L, cb)));
        // Saving the same goals over themselves writes nothing and reports UNCHANGED.
        assertEquals(DayJournal2.Outcome.UNCHANGED, await(cb -> first.saveRecord(goals, goals, 11L, cb)));
        assertEquals(DayJournal2.Outcome.SAVED, await(cb -> first.saveMarker(confirm, cb)));
        first.close3(2_000L);

        // A new instance on the same file must reload what the first one wrote. The repeated
        // confirmation coming back as UNCHANGED shows it was read in.
        DayJournal2 second = new DayJournal2(file, null, Runnable::run);
        assertEquals(DayJournal2.Outcome.UNCHANGED, await(cb -> second.saveMarker(confirm, cb)));
        assertEquals("No revenge trades", second.getState().stateFor(week).goals.get(0).text);
        // The extra comes back exactly as stored, quotes included.
        assertEquals("\"true\"", second.getState().historyFor(week).get(0).extras.get("tradeLogOn"));
        second.close3(2_000L);
    }

    @Test
    void journalTabShowsTheHostsTodayAndDaysWithTrades(@TempDir Path dir) throws Exception {
        // Here the store hands its tasks to SwingUtilities.invokeLater.
        DayJournal2 store = new DayJournal2(dir.resolve("day-journal.jsonl"), null, SwingUtilities::invokeLater);
        Summarizer worker = new Summarizer(null);
        JournalExporter facts = new JournalExporter(new JournalWorkerHost(() -> null, () -> worker), key -> List.of());
        // The host's clock reads 15:00 market time on 2024-03-05, while the only day with trades
        // is 2024-03-04.
        long replayClock = LocalDate.of(2024, 3, 5).atTime(15, 0).atZone(PeriodScope.MARKET_ZONE).toInstant().toEpochMilli();
        HostJournalBackend backend = new HostJournalBackend(Theme.DARK, 13, facts, () -> replayClock, () -> true,
                mode -> new TreeSet<>(List.of("2024-03-04")),
                (day, mode) -> new JournalBackend.DayState(day, mode, null, null, PnlBasis.GROSS,
                        List.of(), Map.of(), List.of(), List.of(), 0), mode -> true);
        CompletableFuture<String[]> shown = new CompletableFuture<>();
        // The tab is created, driven and disposed entirely on the event thread. The future carries
        // the selection back out to the test thread.
        SwingUtilities.invokeAndWait(() -> {
            DayJournalTab tab = new DayJournalTab(backend, store);
            tab.selectDayInMode("2024-03-04", "replay");
            shown.complete(new String[] {tab.getSelectedDay(), tab.getSelectedMode()});
            tab.dispose();
        });
        assertEquals(List.of("2024-03-04", "replay"), List.of(shown.get(10, TimeUnit.SECONDS)));
        store.close3(2_000L);
        assertTrue(store.isClosed());
    }

    @Test
    void checkedTradeLogReadPublishesOnTheOwnerLane() throws Exception {
        // Runnable::run again runs the handed-over work inline.
        RestoreGate gate = new RestoreGate(Runnable::run, () -> { });
        long before = gate.currentVersion();
        CompletableFuture<List<String>> published = new CompletableFuture<>();
        // The success callback completes the future with the read items. The failure callback
        // fails it with the message, so an error shows up in the get below.
        gate.scheduleCheckedRead(new Summarizer(null),
                () -> new RestoreGate.ReadResult<String, String>(List.of("t1", "t2"), List.of()),
                result -> published.complete(result.getItems()),
                message -> published.completeExceptionally(new AssertionError(message)));
        assertEquals(List.of("t1", "t2"), published.get(10, TimeUnit.SECONDS));
        // After the read, the version has moved on, so a version taken before it no longer counts
        // as current.
        assertTrue(gate.currentVersion() > before);
        assertFalse(gate.isCurrent(before));
    }

    @Test
    void reviewedModesLineNamesEachChosenModeMarkedOrNot() {
        // 16:05 market time on 2024-03-04 is used as the start of the live snapshot's range, which
        // is why the line reads "Live 16:05 ET".
        long close = LocalDate.of(2024, 3, 4).atTime(16, 5).atZone(PeriodScope.MARKET_ZONE).toInstant().toEpochMilli();
        SnapshotMerger.Snapshot live = SnapshotMerger.Snapshot.builder("2024-03-04", "live").setEnabled(true)
                .setRange(close, 0L).build();
        SnapshotMerger.BookStore store = new SnapshotMerger.BookStore(SnapshotMerger.Checkpoint.EMPTY, Map.of(),
                Map.of(SnapshotMerger.BookStore.key("2024-03-04", "live"), live));
        // With the first two flags true and the third false, the line names Live with its time and
        // Sim as not marked.
        String line = ReviewSummary.describeReviewedModes(store, "2024-03-04", true, true, false);
        assertEquals("Day reviewed: Live 16:05 ET; Sim not marked", line);
        // A day with no stored snapshot yields null, even when all three flags are true.
        assertEquals(null, ReviewSummary.describeReviewedModes(store, "2024-03-05", true, true, true));
    }
}

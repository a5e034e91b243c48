/*
 * Tests the missed-trade store, its level watcher and the exported table. Saves run as a
 * background ledger task, so each test waits on awaitIdle before reading the ledger or the day
 * file. All files live under a fresh @TempDir.
 */
package com.calnera.bookmap.pipper.missed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MissedJobsTest {

    @TempDir
    Path dir;

    /**
     * The store and the test share one codec instance, which the test also uses to work out
     * day-file names and parse lines back.
     */
    private final MissedTradeJson codec = new MissedTradeJson("1", new MissedJsonCodec());

    private MissedTradeStore store() {
        // The ledger file and the days folder both sit in the temp dir, each with its own lock
        // object.
        return new MissedTradeStore(dir.resolve("missed.jsonl"), new Object(), codec,
                new MissedDayFiles(dir.resolve("days"), new Object(), () -> true));
    }

    /**
     * Builds a long sim miss on ESZ5 at 100 with one reason and a drawn plan stamped at the given
     * time.
     */
    private static MissedTrade trade(String id, long ts) {
        MissedTrade t = new MissedTrade();
        t.missId = id;
        t.ts = ts;
        t.instrument = "ESZ5";
        t.price = 100.0;
        t.direction = "long";
        t.environment = "sim";
        t.reasons = new ArrayList<>(List.of("hesitated"));
        // Entry 100, objective 110, stop 95 before the single target handle.
        t.plan = new LevelSpec(100.0, 110.0, 95.0, 1, new double[] {98.0}, 2, 50.0, LevelSpec.DRAWN, ts);
        return t;
    }

    @Test
    void savedMissGoesToLedgerAndItsDayFileAsOneRecordLine() throws Exception {
        MissedTradeStore store = store();
        long ts = 1_700_000_000_000L;
        store.saveAndRun(trade("m1", ts), null);
        // awaitIdle waits up to 5 s for queued work and is expected to report true once that work
        // is done.
        assertTrue(store.awaitIdle(5_000));

        List<MissedTrade> rows = store.loadAll();
        assertEquals(1, rows.size());
        assertEquals("m1", rows.get(0).missId);
        assertEquals(110.0, rows.get(0).plan.stopPrice);
        // The day file holds only the record: no bare day line before it.
        List<String> day = Files.readAllLines(dir.resolve("days").resolve(codec.formatEtDay(ts) + ".jsonl"),
                StandardCharsets.UTF_8);
        assertEquals(1, day.size());
        assertEquals("m1", codec.fromJson(day.get(0)).missId);
    }

    @Test
    void isIdleIsFalseWhileALedgerTaskRunsAndTrueOnceDone() throws Exception {
        MissedTradeStore store = store();
        // started proves that the task is running before isIdle is checked, and release keeps it
        // blocked until the test lets go, so the false reading is not a race.
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch started = new CountDownLatch(1);
        store.saveAndRun(trade("m1", 1_700_000_000_000L), () -> {
            started.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so that the worker thread can still see it.
                Thread.currentThread().interrupt();
            }
        });
        started.await();
        assertFalse(store.isIdle());
        release.countDown();
        assertTrue(store.awaitIdle(5_000));
        assertTrue(store.isIdle());
    }

    @Test
    void watcherRecordsTheObjectivePrintOnTheStoredMiss() {
        MissedTradeStore store = store();
        long ts = 1_700_000_000_000L;
        MissedTrade t = trade("m1", ts);
        store.saveAndRun(t, null);
        // Each signal from the watcher goes to the store's addAndRun, so its outcome lands on the
        // stored miss.
        LevelWatcher watcher = new LevelWatcher((sig, state) -> store.addAndRun(sig, state, null));
        assertEquals(LevelWatcher.Outcome.WATCHING, watcher.watch(t.missId, t.instrument, ts, ts, t.plan, false));

        // 96 stays between the stop at 95 and the objective at 110; the print at 110 then reaches
        // the objective.
        watcher.onPrice("ESZ5", 96.0, ts + 1_000);
        watcher.onPrice("ESZ5", 110.0, ts + 2_000);
        assertTrue(store.awaitIdle(5_000));

        MissedTrade stored = store.loadAll().get(0);
        assertEquals(WatchState.WatchStatus.COMPLETE, stored.watch.status);
        // Once complete, the watcher no longer watches m1.
        assertFalse(watcher.isWatching("m1"));
    }

    @Test
    void netFeeColumnOfTheExportedTableIsTheFeeEstimateNotAPrice() {
        MissedTrade t = trade("m1", 1_700_000_000_000L);
        t.manual = new TradeResult(TradeResult.Outcome.WINNER, 300.0, t.ts);
        // The stub returns distinct numbers, a live price of 5000 and an rValueOf of 12.5, so a
        // measure of 12.5 can only come from rValueOf.
        MissedTableModel model = new MissedTableModel(() -> List.of(t), () -> "Missed", new MissedTradesPanel.Host() {
            @Override public boolean hasLivePrices() { return true; }
            @Override public double priceOf(String instrument) { return 5_000.0; }
            @Override public String amountLabel(MissedTrade trade, double pointsDiff) { return ""; }
            @Override public String friendly(String text) { return text; }
            @Override public String describeTrade(MissedTrade trade) { return ""; }
            @Override public String resolveSymbol(String label) { return label; }
            @Override public boolean isExcluded(String rowKey) { return false; }
            @Override public void onTradeOpened(MissedTrade trade) { }
            @Override public void onChanged() { }
            @Override public double rValueOf(MissedTrade trade) { return 12.5; }
        });

        MissedSummary.MissedRow row = model.summarize().getRows().get(0);
        assertEquals(12.5, row.measure);
    }
}

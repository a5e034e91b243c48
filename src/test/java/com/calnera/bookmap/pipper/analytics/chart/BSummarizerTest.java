/*
 * Tests the background summarizer. One test submits two ES trades grouped at family level and
 * checks both the count summary and the asset groups in the result. The other test checks the
 * single period slot: while one job runs, a second acquire is refused, and release is called once
 * the job is let finish. Results arrive through callbacks that complete futures, every wait has a
 * time limit so a hang fails the test rather than blocking it, and each test shuts the worker down
 * in finally.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import static com.calnera.bookmap.pipper.analytics.chart.BTrades.DAY;
import static com.calnera.bookmap.pipper.analytics.chart.BTrades.MIN;
import static com.calnera.bookmap.pipper.analytics.chart.BTrades.T0;
import static com.calnera.bookmap.pipper.analytics.chart.BTrades.trade;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.Test;

class BSummarizerTest {

    @Test
    void requestPublishesCountsAndFamilyGroups() throws Exception {
        CompletableFuture<TradeStatistics2.TradeSummary> counts = new CompletableFuture<>();
        CompletableFuture<Summarizer.Result> result = new CompletableFuture<>();
        // Only the first and the last callbacks are supplied; each completes a future that the
        // test thread waits on.
        Summarizer worker = new Summarizer((id, summary) -> counts.complete(summary), null, null,
                null, null, null, null, (id, r) -> result.complete(r));
        try {
            worker.submit(List.of(
                    trade("a", T0, T0 + 5 * MIN, 120).build().withNotesA("kept"),
                    trade("b", T0 + DAY, T0 + DAY + 5 * MIN, -40).convention("ESH7").category("FUTURE").build()),
                    SymbolCatalog.SymbolIndex.FAMILY, StatsFilter.builder().build(),
                    TradeStatistics2.FeeBasis.GROSS, 0, TiltDetector.TiltSettings.defaults());
            assertEquals(2, counts.get(20, TimeUnit.SECONDS).total());
            List<SymbolCatalog.SymbolGroup> assets = result.get(20, TimeUnit.SECONDS).getQuery().getAssets();
            assertEquals(1, assets.size());
            // One family group holds both trades, and its key joins the level, the category and
            // the root symbol with "|".
            assertEquals("family|FUTURE|ES", assets.get(0).getKey());
            assertEquals(2, assets.get(0).getCount());
        } finally {
            worker.shutdown(2000);
        }
    }

    @Test
    void periodWorkRunsThenReleasesAndHoldsTheSlot() throws Exception {
        Summarizer worker = new Summarizer(null, null);
        // running signals that the job has started, finish keeps it inside run, and released
        // signals that release was called.
        CountDownLatch running = new CountDownLatch(1);
        CountDownLatch finish = new CountDownLatch(1);
        CountDownLatch released = new CountDownLatch(1);
        Summarizer.Period work = new Summarizer.Period() {
            @Override public void run(BooleanSupplier cancelled) {
                running.countDown();
                try {
                    // The wait has a time limit, so the worker thread still returns if the test
                    // never counts finish down.
                    finish.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }

            @Override public void release() {
                released.countDown();
            }
        };
        try {
            assertTrue(worker.tryAcquirePeriod(work));
            assertTrue(running.await(10, TimeUnit.SECONDS));
            // The job is still blocked on finish, so the slot is taken and a second acquire must
            // fail.
            assertTrue(!worker.tryAcquirePeriod(work));
            finish.countDown();
            // release is awaited only after finish is counted down, which shows it comes once run
            // has returned.
            assertTrue(released.await(10, TimeUnit.SECONDS));
        } finally {
            worker.shutdown(2000);
        }
    }
}

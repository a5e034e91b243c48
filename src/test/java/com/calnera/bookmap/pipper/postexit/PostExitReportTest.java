/*
 * Feeds two long ESZ6 trades tracked at 100 through PostExitTracker, then passes their summaries,
 * with exit rows, to PostExitAnalyzer and checks the report it returns. The tracker builds
 * per-horizon summaries from the price records and the clock advance. The analyzer delivers the
 * finished report through a callback, which the test waits on with a latch.
 */
package com.calnera.bookmap.pipper.postexit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

/** Price watch after entry, then the post-exit report built from the watched trades. */
class PostExitReportTest {

    /**
     * Fixed base time in epoch milliseconds; every test time is an offset from it.
     */
    private static final long T0 = 1_772_463_600_000L;
    /**
     * One minute in milliseconds.
     */
    private static final long MIN = 60_000L;

    @Test
    void watchedTradesGiveHorizonMediansAndStoppedExitCounts() throws Exception {
        List<PostExitTracker.TradeSummary> done = new ArrayList<>();
        PostExitTracker tracker = new PostExitTracker(done::add);
        tracker.setEnabled(true);
        tracker.track("a", "ESZ6", true, 100, T0, 1);
        tracker.track("b", "ESZ6", true, 100, T0, 1);
        // Prices of 104 at two minutes and 97 at twenty minutes lie 4 above and 3 below the
        // tracked price of 100.
        tracker.recordPrice("ESZ6", 104, T0 + 2 * MIN);
        tracker.recordPrice("ESZ6", 97, T0 + 20 * MIN);
        // The clock moves to 61 minutes and the connection is interrupted at 62 before any summary
        // is read.
        tracker.advanceClock(T0 + 61 * MIN);
        tracker.interruptConnection(T0 + 62 * MIN);
        PostExitTracker.TradeSummary a = tracker.getSummary("a");
        assertNotNull(a);

        // "a" was stopped at 99; "b" exited at a target.
        List<ReportBuilder.TradeRow> rows = List.of(
                new ReportBuilder.TradeRow("stop", "stop", 99, 0, a),
                new ReportBuilder.TradeRow("target", "limit", 104, 0, tracker.getSummary("b")));
        // The report arrives through a callback, so it is handed back through a one-slot array and
        // the latch.
        CountDownLatch latch = new CountDownLatch(1);
        ReportBuilder.Report[] got = new ReportBuilder.Report[1];
        PostExitAnalyzer analyzer = new PostExitAnalyzer((id, report) -> { got[0] = report; latch.countDown(); });
        analyzer.submit(rows, new ReportBuilder.Filter(null));
        // The boolean from await is ignored; if no report arrives within five seconds, the
        // assertNotNull below fails.
        latch.await(5, TimeUnit.SECONDS);
        analyzer.shutdown(1000);
        ReportBuilder.Report report = got[0];
        assertNotNull(report);
        ReportBuilder.Stats five = report.getStats().get(0);
        assertEquals(5, five.getCount());
        assertEquals(2, five.getMeasured());
        // Both trades saw the same prices, so the median of their first-horizon max gains equals
        // trade a's value.
        assertEquals(a.getHorizons().get(0).getMaxGain(), five.getMedianPoints(), 1e-9);
        // A Filter built from null uses the points basis.
        assertEquals(ReportBuilder.Basis.POINTS, report.getFilter().getBasis());
        assertEquals(List.of("stop", "target"), report.getGroups().stream().map(ReportBuilder.Group::getName).toList());
        // Only the stopped exit qualifies, once per completed horizon.
        assertEquals(1, report.getLevels().get(0).getQualified());
    }
}

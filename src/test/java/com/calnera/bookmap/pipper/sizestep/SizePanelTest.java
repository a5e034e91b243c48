/*
 * Builds synthetic TradeSummary lists and runs SizeAnalysis over them, both directly and through
 * the evaluator that feeds SizePanel. The tests check four things: a live size step after a losing
 * one-lot baseline is found, its notice is dismissed by trade key, the newest step wins across
 * instruments, and a winning baseline gives no step. SizePanel reports notices through the
 * callback that fills shown and dismiss, and dismissed keys go into the dismissed list.
 */
package com.calnera.bookmap.pipper.sizestep;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.bookmap.pipper.analytics.chart.ScenarioTypes;
import com.calnera.bookmap.pipper.analytics.chart.TradeStatistics2;
import com.calnera.bookmap.pipper.analytics.chart.TradeStatus;
import com.calnera.bookmap.pipper.analytics.chart.TradeSummary;
import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;

/** The "By size" section fed by the size check the analytics run evaluates. */
class SizePanelTest {

    /**
     * Base time; trade i enters i minutes later and exits 30 seconds after its entry.
     */
    private static final long T0 = 1_772_463_600_000L;

    private static TradeSummary trade(int i, String mode, int contracts, double pnl) {
        return trade(i, "ESZ6", mode, contracts, pnl);
    }

    /**
     * The P&L value also serves as the entry price; a positive value marks a win and anything else
     * a loss.
     */
    private static TradeSummary trade(int i, String convention, String mode, int contracts, double pnl) {
        return TradeSummary.builder("t" + i).mode(mode).convention(convention)
                .entryTime(T0 + i * 60_000L).exitTime(T0 + i * 60_000L + 30_000L)
                .tradeCount(contracts, TradeStatus.RESOLVED).planRatio(5000)
                .pnlValue(pnl).entryPrice(pnl, TradeStatus.RESOLVED)
                .outcome(pnl > 0 ? TradeSummary.TradeOutcome.WIN : TradeSummary.TradeOutcome.LOSS).build();
    }

    private static List<TradeSummary> trades() {
        List<TradeSummary> list = new ArrayList<>();
        // 30 live one-lot trades averaging a loss, a sim trade, then a live three-lot step up.
        for (int i = 0; i < 30; i++) list.add(trade(i, "live", 1, i % 3 == 0 ? 50 : -40));
        // The sim trade is left out of the analysis, which the panel text reports.
        list.add(trade(30, "sim", 5, 10));
        // Trade t31 is the live three-lot step up from the one-lot baseline.
        list.add(trade(31, "live", 3, 20));
        return list;
    }

    /**
     * Last notice text passed to the panel's callback; it is null after a refresh with nothing to
     * notice.
     */
    private String shown;
    private Runnable dismiss;
    private final List<String> dismissed = new ArrayList<>();

    @Test
    void sizeStepIsNoticedAndDismissedByItsTradeKey() {
        // The fifth argument receives dismissed trade keys; the sixth receives a notice together
        // with the action that dismisses it.
        SizePanel panel = new SizePanel(13, Color.BLACK, Color.WHITE, Color.GRAY, dismissed::add,
                (text, label, action) -> { shown = text; dismiss = action; });
        // Set.of()::contains serves as the dismissed-key test, so no trade starts out dismissed.
        ScenarioTypes.ScenarioEvaluator check = SizeAnalysis.evaluator(true, Set.of()::contains);
        panel.refresh(check.evaluate(new ScenarioTypes.ScenarioSource(trades(), TradeStatistics2.FeeBasis.GROSS,
                null, "All dates")));
        assertTrue(shown.startsWith("Size step up on ES"), shown);
        assertTrue(panel.dumpText().contains("1 trade is not live and left out."), panel.dumpText());
        // Running the notice's action passes t31 to the dismissal callback.
        dismiss.run();
        assertEquals(List.of("t31"), dismissed);

        // Once dismissed the notice is gone; the step card stays.
        SizeAnalysis after = SizeAnalysis.analyze(trades(), TradeStatistics2.FeeBasis.GROSS, true, Set.of("t31")::contains);
        panel.refresh(after);
        assertNull(shown);
        assertEquals(1, after.getRows().size());
        assertTrue(after.getRows().get(0).isThinSample());
        assertEquals(2, after.getNotes().size());
    }

    @Test
    void theDaysNewestStepIsNoticedWhicheverInstrumentItIsOn() {
        List<TradeSummary> list = new ArrayList<>();
        // Two losing one-lot baselines of 30 trades, one per instrument, then a three-lot step on
        // each; t61 comes last in time.
        for (int i = 0; i < 30; i++) list.add(trade(i, "ESZ6", "live", 1, -40));
        for (int i = 30; i < 60; i++) list.add(trade(i, "NQZ6", "live", 1, -40));
        list.add(trade(60, "NQZ6", "live", 3, 20));
        list.add(trade(61, "ESZ6", "live", 3, 20));
        SizeAnalysis analysis = SizeAnalysis.analyze(list, TradeStatistics2.FeeBasis.GROSS, true, null);
        assertEquals(2, analysis.getRows().size());
        // The last locked row is t61 on ESZ6, although the NQZ6 step was added first.
        assertEquals("t61", analysis.getLastLockedRow().getTrade().getKey());
    }

    @Test
    void noStepWithoutALosingBaseline() {
        List<TradeSummary> list = new ArrayList<>();
        // Every baseline trade wins 25, so there is no losing baseline and the three-lot trade is
        // not reported.
        for (int i = 0; i < 30; i++) list.add(trade(i, "live", 1, 25));
        list.add(trade(30, "live", 3, 20));
        // A null dismissed-key test is accepted.
        SizeAnalysis analysis = SizeAnalysis.analyze(list, TradeStatistics2.FeeBasis.GROSS, true, null);
        assertTrue(analysis.getRows().isEmpty());
        assertNull(analysis.getLastLockedRow());
    }
}

/*
 * Exercises BreakEvenPanel in two ways. The first builds a plan summary whose trade log holds one
 * matched exit fill and reads the HTML the calculator tab shows. The second uses a BankSource that
 * holds its load callbacks, commits the plan, and only then delivers a banked theo. That checks a
 * result arriving after commit changes neither the plan time nor the enabled state of the tabs.
 */
package com.calnera.bookmap.pipper.bankedtheo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.bookmap.pipper.exit.FillRecord;
import com.calnera.bookmap.pipper.matching.MatchResult;
import java.awt.Color;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.text.JTextComponent;
import org.junit.jupiter.api.Test;

/** The break-even panel: whole-trade summary and the plan-next-trade calculator. */
class BreakEvenPanelTest {

    /**
     * The same epoch-millisecond start time used by the chart tests' BTrades.T0.
     */
    private static final long T0 = 1_772_463_600_000L;

    @Test
    void calculatorTabShowsBreakEvenAndTheMatchedExit() {
        BreakEvenPanel panel = new BreakEvenPanel(new JPanel(), Color.BLACK, Color.WHITE, 13, () -> { });
        ((JTabbedPane) panel.getTabs()).setSelectedIndex(1);
        // One contract left at 100 after a matched exit that banked 20.
        MatchResult match = new MatchResult("FIFO", true, null, 100, 20, 20, 1, 100, null);
        // An exit fill at 120 for one contract with no planned prices, carrying the FIFO match
        // above.
        FillRecord.Fill fill = new FillRecord.Fill(1, T0, 120, 1, "Target", Double.NaN, Double.NaN, 0L, match);
        TradeLogData log = new TradeLogData("s1", "live", "ESZ6", T0, List.of(fill), List.of());
        PlanSummary summary = new PlanSummary("live", "ESZ6", "2026-03-02", true, false, 1, 100, 4, 50,
                Double.NaN, "", 0, "ES", log);
        // An identity UnaryOperator leaves the values used to build the label unchanged.
        panel.updateSummary(List.of(summary), "ES", true, false, UnaryOperator.identity());
        String html = panel.getIdLabel().getText();
        assertTrue(html.contains("Break-even before fees: <span style='white-space:nowrap'>96</span>"), html);
        assertTrue(html.contains("Matched entry: FIFO"), html);
        // Gross break-even after the exit: 100 - 20 / 1.
        assertTrue(html.contains("Gross break-even after this exit: <span style='white-space:nowrap'>80</span>"), html);
    }

    @Test
    void commitPlanDropsABankedTheoStillLoading() {
        // Load callbacks are collected here instead of being run, so the test decides when the
        // banked theo arrives.
        List<Consumer<BankedTheo>> pending = new ArrayList<>();
        PlanPanel.BankSource source = new PlanPanel.BankSource() {
            @Override public void loadBankedTheo(String mode, String instrument, LocalDate day, Consumer<BankedTheo> done) {
                pending.add(done);
            }
            @Override public void installFieldFilter(JTextComponent field) { }
            @Override public PlanPanel.BankEstimate estimateBank(String instrument, int contracts) {
                // The estimate is all NaN with an empty text; this test does not use it.
                return new PlanPanel.BankEstimate(Double.NaN, Double.NaN, "");
            }
        };
        BreakEvenPanel panel = new BreakEvenPanel(new JPanel(), Color.BLACK, Color.WHITE, 13, () -> { }, source);
        LocalDate day = LocalDate.of(2026, 3, 2);
        panel.updatePlan(List.of("ESZ6"), "replay", day);
        // updatePlan must ask the source for the banked theo exactly once.
        assertEquals(1, pending.size());
        // Committing happens while the load is still pending.
        panel.commitPlan();
        // The late result arrives after commit, stamped an hour after T0.
        pending.get(0).accept(BankedTheo.create("replay", "ESZ6", day, List.of(), true, T0 + 3_600_000L));
        // A plan time of 0 and enabled tabs show that the late banked theo was not applied to the
        // committed plan.
        assertEquals(0L, panel.getPlanTime());
        assertTrue(panel.getTabs().isEnabled());
    }
}

/*
 * Exercises WhatIfPanel2 end to end. The evaluator from buildResult runs over a ScenarioSource of
 * three trades, and the Report it returns is shown back in the same panel. A second test searches
 * the component tree by name to check how a section button's label is fitted at a large scale.
 */
package com.calnera.bookmap.pipper.whatif;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.bookmap.pipper.analytics.chart.ScenarioTypes;
import com.calnera.bookmap.pipper.analytics.chart.TradeStatistics2;
import com.calnera.bookmap.pipper.analytics.chart.TradeStatus;
import com.calnera.bookmap.pipper.analytics.chart.TradeSummary;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.util.List;
import java.util.function.UnaryOperator;
import javax.swing.AbstractButton;
import org.junit.jupiter.api.Test;

/** The What-If lab as the program joins it: the panel gives the evaluator and shows its result. */
class WhatIfPanel2Test {

    /**
     * Each trade exits 60,000 after its entry, is long and resolved, and is on ESZ6. Its P&L
     * doubles as its entry price, and it counts as a win only when that P&L is positive.
     */
    private static TradeSummary trade(String id, long entry, double pnl) {
        return TradeSummary.builder(id).entryTime(entry).exitTime(entry + 60_000L)
                .direction(true, TradeStatus.RESOLVED)
                .pnlValue(pnl).entryPrice(pnl, TradeStatus.RESOLVED)
                .outcome(pnl > 0 ? TradeSummary.TradeOutcome.WIN : TradeSummary.TradeOutcome.LOSS)
                .convention("ESZ6").build();
    }

    /**
     * Only the scale varies. The other arguments are nulls, a two-argument lambda that returns its
     * first argument, the identity operator and three fixed colours.
     */
    private static WhatIfPanel2 panel(int scale) {
        return new WhatIfPanel2(scale, null, null, null, null, (s, f) -> s, UnaryOperator.identity(),
                Color.BLACK, Color.GRAY, Color.ORANGE);
    }

    @Test
    void labEvaluatesTheTradesAndShowsTheReport() {
        WhatIfPanel2 lab = panel(14);
        // The three trades start an hour apart: t0, t0 + 3,600,000 and t0 + 7,200,000.
        long t0 = 1_772_463_600_000L;
        ScenarioTypes.ScenarioCheck check = lab.buildResult().evaluate(new ScenarioTypes.ScenarioSource(
                List.of(trade("a", t0, 100), trade("b", t0 + 3_600_000L, -40), trade("c", t0 + 7_200_000L, 25)),
                TradeStatistics2.FeeBasis.GROSS, null, "All dates"));
        // assertInstanceOf both checks the type and casts, so the report's stats can be read
        // afterwards.
        ReportBuilder.Report report = assertInstanceOf(ReportBuilder.Report.class, check);
        // The TRADES row counts all three trades: 100, -40 and 25.
        assertEquals(3.0, report.getStats().metricRow(Summary.Metric.TRADES).getPrimary().getPrimary());
        lab.showResult(report);
    }

    @Test
    void sectionButtonsAreFittedByTheLabStyler() {
        // At a large scale the Missed include label cannot fit on one line, so the lab's button
        // fitter wraps it as HTML.
        AbstractButton include = (AbstractButton) find(panel(60), "whatIfMissedInclude");
        assertTrue(include.getText().startsWith("<html"), include.getText());
    }

    /**
     * Searches depth-first by component name and returns the first match, or null when no
     * component matches.
     */
    private static Component find(Container root, String name) {
        for (Component c : root.getComponents()) {
            if (name.equals(c.getName())) return c;
            if (c instanceof Container) {
                Component hit = find((Container) c, name);
                if (hit != null) return hit;
            }
        }
        return null;
    }
}

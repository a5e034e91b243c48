/*
 * Renders an execution view from the gross summary of one graded trade, then gathers the text of
 * every text component in the view's tree. The trade gains 100 against a plan value of 50, so the
 * average R line must read 2.00R.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import static com.calnera.bookmap.pipper.analytics.chart.BTrades.MIN;
import static com.calnera.bookmap.pipper.analytics.chart.BTrades.T0;
import static com.calnera.bookmap.pipper.analytics.chart.BTrades.trade;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.bookmap.pipper.fees.NetPnlCalculator.PnlBasis;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.util.List;
import javax.swing.text.JTextComponent;
import org.junit.jupiter.api.Test;

class AExecutionViewTest {

    @Test
    void gradeRowShowsTheAverageR() {
        // The trade's plan value of 50 and its gain of 100 give 100 / 50 = 2.00R. The trade count
        // is resolved at 1, and the context sets the grade to "A".
        TradeSummary graded = trade("a", T0, T0 + 5 * MIN, 100)
                .planValue(50, TradeStatus.MEASURED_LOCKED_PLAN).tradeCount(1, TradeStatus.RESOLVED)
                .context(0, false, "A", List.of(), List.of(), List.of(), false).build();
        ExecutionView view = new ExecutionView(12, Color.WHITE, Color.ORANGE, Color.GRAY,
                new StatHelpTooltips(true));
        view.refreshContent(TradeSummaryAggregator.buildSummary(List.of(graded), PnlBasis.GROSS),
                TradeStatistics2.FeeBasis.GROSS);
        StringBuilder text = new StringBuilder();
        collect(view, text);
        assertTrue(text.indexOf("Avg R 2.00R") >= 0, text.toString());
    }

    /**
     * Depth-first walk of the component tree: the text of each text component is appended with a
     * newline, and the walk recurses into any other container. A text component is not searched
     * further, so text nested inside one would be missed.
     */
    private static void collect(Container container, StringBuilder text) {
        for (Component child : container.getComponents()) {
            if (child instanceof JTextComponent area) {
                text.append(area.getText()).append('\n');
            } else if (child instanceof Container inner) {
                collect(inner, text);
            }
        }
    }
}

/*
 * Builds the full summary of one trade that gains 100 against a plan value of 50 and feeds it to a
 * quick overview panel. It then looks for the KPI card whose accessible name starts with "Avg R:".
 * That name must say that R was taken from 1 trade. All Swing work runs on the event dispatch
 * thread.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import static com.calnera.bookmap.pipper.analytics.chart.BTrades.MIN;
import static com.calnera.bookmap.pipper.analytics.chart.BTrades.T0;
import static com.calnera.bookmap.pipper.analytics.chart.BTrades.trade;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.bookmap.pipper.fees.NetPnlCalculator;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

class BQuickOverviewPanelTest {

    @Test
    void averageRCardNamesItsRSources() throws Exception {
        List<TradeSummary> trades = List.of(trade("a", T0, T0 + 5 * MIN, 100)
                .planValue(50, TradeStatus.MEASURED_LOCKED_PLAN)
                .tradeCount(1, TradeStatus.RESOLVED).build());
        // Computes the count summary first, because buildSummary takes it as an argument together
        // with the P&L report built from the same trades.
        TradeStatistics2.TradeSummary counts = TradeStatistics2.summarize(trades, TradeStatistics2.FeeBasis.GROSS);
        TradeSummaries.Summary summary = TradeSummaries.buildSummary(trades, TradeStatistics2.FeeBasis.GROSS,
                counts, TradeStats.buildReport(trades, NetPnlCalculator.PnlBasis.GROSS), "", () -> false);
        AtomicReference<String> card = new AtomicReference<>();
        // The panel is built, updated and searched inside invokeAndWait, so every Swing call runs
        // on the event thread. The result leaves the lambda through an AtomicReference, because a
        // lambda cannot assign a local variable.
        SwingUtilities.invokeAndWait(() -> {
            AnalyticsFilterPanel.ColorPalette palette = new AnalyticsFilterPanel.ColorPalette(
                    Color.BLUE, Color.GRAY, Color.ORANGE, Color.GREEN, Color.WHITE);
            QuickOverviewPanel panel = new QuickOverviewPanel(13, Color.BLACK, Color.WHITE, palette);
            panel.updateStats(summary, StatsFilter.builder().build(), "all");
            card.set(find(panel, "Avg R:"));
        });
        // The null check comes first, so a missing card fails the assertion instead of throwing;
        // the card name doubles as the failure message.
        assertTrue(card.get() != null && card.get().contains("R from 1 trade"), card.get());
    }

    /**
     * Depth-first search that returns the accessible name of the first KpiCard whose name starts
     * with the prefix. It recurses into containers and returns null when nothing matches.
     * Components without an accessible name are not matched.
     */
    private static String find(Container root, String prefix) {
        for (Component child : root.getComponents()) {
            String name = child.getAccessibleContext().getAccessibleName();
            if (child instanceof KpiCard && name != null && name.startsWith(prefix)) return name;
            if (child instanceof Container) {
                String found = find((Container) child, prefix);
                if (found != null) return found;
            }
        }
        return null;
    }
}

/*
 * Drives a stats panel on the event dispatch thread. The panel opens on the quick section and
 * reports three sections. A request for what-if followed by one for AI analysis leaves what-if
 * shown and fires the change callback only once. A registered filter listener then receives the
 * summary and fee basis passed to notifyFilterListeners.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

class BStatsPanelTest {

    @Test
    void tabsSwitchSectionsAndSelectionsReachListeners() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            AtomicInteger changes = new AtomicInteger();
            // The section-change callback only counts calls, so the test can tell how many section
            // requests actually switched the view.
            StatsPanel panel = new StatsPanel(13, new JPanel(), new JPanel(),
                    new JComponent[] {new JPanel()}, new JPanel(), new JPanel(), changes::incrementAndGet,
                    Color.DARK_GRAY, Color.LIGHT_GRAY);
            assertTrue(panel.isQuickSection());
            assertEquals(3, panel.getSectionCount());
            panel.showSection(StatsPanel.Section.WHAT_IF);
            panel.showSection(StatsPanel.Section.AI_ANALYSIS);
            // After the AI analysis request, what-if is still shown, and the count of 1 shows the
            // second request did not switch.
            assertTrue(panel.isWhatIfSection());
            assertFalse(panel.isAiAnalysisSection());
            assertEquals(1, changes.get());

            List<String> seen = new ArrayList<>();
            panel.addFilterListener((figures, basis) -> seen.add(figures.index() + " " + basis));
            panel.notifyFilterListeners(TradeStatistics2.summarize(List.of(
                    BTrades.trade("a", BTrades.T0, BTrades.T0 + 1000, 50).build()),
                    TradeStatistics2.FeeBasis.GROSS), TradeStatistics2.FeeBasis.GROSS);
            // The one-trade summary's index() reads 1 here, and the fee basis prints by its enum
            // name.
            assertEquals(List.of("1 GROSS"), seen);
        });
    }
}

/*
 * Tests entering a trade by hand. HandTradeDialog is opened on the event thread using a stub host
 * that offers one symbol and one setup and is not live. TradeEntry.validate must report each
 * problem at once, and grossPnl must sign the result by the trade's direction.
 */
package com.calnera.bookmap.pipper.handtrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class HandTradeTest {

    @Test
    void addTradeByHandOpensTheEntryWindow() throws Exception {
        // The stub host returns null from saveTrade and ignores attached dialogs, so opening the
        // dialog touches nothing outside it.
        HandTradeDialog dialog = new HandTradeDialog(new HandTradeDialog.HandTradeHost() {
            @Override public List<String> getSymbols() { return List.of("ESZ6"); }
            @Override public String getDefaultSymbol() { return "ESZ6"; }
            @Override public List<String> getSetups() { return List.of("Breakout"); }
            @Override public boolean isLive() { return false; }
            @Override public long getEntryTimeMillis() { return 1_700_000_000_000L; }
            @Override public String saveTrade(TradeEntry trade) { return null; }
            @Override public void attachDialog(JDialog d) { }
        });
        // Opening the dialog and checking it both go through invokeAndWait, so the window is built
        // and queried on the event thread in that order.
        SwingUtilities.invokeAndWait(() -> dialog.open(null, note -> { }));
        SwingUtilities.invokeAndWait(() -> {
            assertTrue(dialog.getWindow().isShowing());
            dialog.close();
        });
    }

    @Test
    void entryRulesReportEveryProblemAndSignThePnl() {
        // Sold at 5100 and bought back at 5090 with two contracts, gross is (5100 − 5090) × 2 =
        // 20, a winning short.
        TradeEntry shortWin = new TradeEntry("ESZ6", false, false, 1000L, 5100.0, 2000L, 5090.0,
                2, Double.NaN, Double.NaN, null, null);
        assertEquals(List.of(), shortWin.validate(3000L, 0.25));
        assertEquals(20.0, shortWin.grossPnl(), 1e-9);
        // Exit before entry, zero contracts, a negative stop and an entry price of 5100.1 that is
        // not a multiple of 0.25 must all be reported together.
        TradeEntry bad = new TradeEntry("ESZ6", true, false, 2000L, 5100.1, 1000L, 5090.0,
                0, -1.0, Double.NaN, null, null);
        List<String> problems = bad.validate(3000L, 0.25);
        assertTrue(problems.contains("Exit is before the entry"));
        assertTrue(problems.contains("Contracts: a whole number from 1 to 10000"));
        assertTrue(problems.contains("Stop: a number above 0, or empty"));
        assertTrue(problems.stream().anyMatch(p -> p.startsWith("Entry price: 5100.1")));
    }
}

/*
 * Renders one long ES trade through TradeSummary's HTML and note builders. The tests check the
 * text for a planned exit and its stop fill, for a rule break that a later note explains, and for
 * market context labels. longEs supplies the shared one-contract entry at 5100.00 and exit at
 * 5098.75, and each test sets only the fields it checks.
 */
package com.calnera.bookmap.pipper.review;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.bookmap.pipper.exit.FillRecord;
import com.calnera.bookmap.pipper.exit2.PlannedExit;
import com.calnera.bookmap.pipper.ruleaudit.RuleBreaks;
import com.calnera.bookmap.pipper.ruleaudit.TradeNotes;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TradeSummaryTest {

    /**
     * Six fixed color strings; the assertions check only text, never colors.
     */
    private static final TradeSummary.ColorScheme COLORS =
            new TradeSummary.ColorScheme("#000", "#111", "#0a0", "#a00", "#888", "#222");

    private static TradeSummary.TradeRecordBuilder longEs() {
        TradeSummary.TradeRecordBuilder b = new TradeSummary.TradeRecordBuilder();
        b.symbol = "ESZ6";
        b.isLong = true;
        b.contracts = 1;
        b.entryPrice = 5100.0;
        b.exitPrice = 5098.75;
        b.dollarsPerPoint = 0.25;
        return b;
    }

    @Test
    void plannedExitTradeShowsItsPlanAndStopFill() {
        TradeSummary.TradeRecordBuilder b = longEs();
        b.planEntry = 5100.0;
        b.planStop = 5090.0;
        // Planned exit 5110.25 and stop trigger 5099.00; 5110.25 − 5100.00 gives the 10.25 and
        // 5100.00 − 5090.00 gives the 10.00 in the expected text.
        b.planData = new PlannedExit(5110.25, Double.NaN, Double.NaN, 0L, false, 0, 5099.0);
        b.exits = List.of(new FillRecord.Fill(1, 0L, 5098.75, 1, "stop"));
        String html = TradeSummary.tradeSummaryHtml(b.build(), COLORS);
        assertTrue(html.contains("Planned exit 5110.25 (10.25 from entry), stop 5090.00 (10.00 from entry)"), html);
        // A long stop filled at 5098.75 against a trigger of 5099.00 is 0.25 past it.
        assertTrue(html.contains("stop filled 5098.75 (0.25 past its trigger 5099.00)"), html);
    }

    @Test
    void ruleBreakForcesAnFUntilItIsCorrected() {
        TradeSummary.TradeRecordBuilder b = longEs();
        // Parses a stored verdict that lists no_stop as broken, which alone forces the automatic
        // F.
        b.ruleBreaks = RuleBreaks.RuleVerdict.parse("v1;broken=no_stop;unknown=");
        assertTrue(TradeSummary.ruleBreakNote(b.build()).contains("Trade grade F (automatic)."));
        // A note for the NO_STOP flag in gradeContext lifts the automatic F, and the note's text
        // then appears in the trade details.
        b.gradeContext = TradeNotes.addNote(null, RuleBreaks.RuleFlag.NO_STOP, 1000L,
                "broker rejected the stop order at entry");
        String note = TradeSummary.ruleBreakNote(b.build());
        assertTrue(!note.contains("Trade grade F"), note);
        assertTrue(TradeSummary.tradeDetailsHtml(b.build(), COLORS)
                .contains("broker rejected the stop order at entry"));
    }

    @Test
    void marketContextUsesPlainLabels() {
        TradeSummary.TradeRecordBuilder b = longEs();
        b.marketSource = "feed";
        b.bias = "LONG_BIAS";
        b.session = "OPEN";
        b.sessionDetail = "IN";
        b.levels = Map.of("PVPOC", 5095.0);
        // Raw codes LONG_BIAS, OPEN and IN are expected as plain words, and the PVPOC level as a
        // spelled-out label with two decimals.
        String html = TradeSummary.tradeDetailsHtml(b.build(), COLORS);
        assertTrue(html.contains("long bias"), html);
        assertTrue(html.contains("inside balance, the open"), html);
        assertTrue(html.contains("Prior point of control 5095.00"), html);
    }
}

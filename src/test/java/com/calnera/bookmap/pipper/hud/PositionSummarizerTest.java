/*
 * Tests HUD readouts. PositionSummarizer merges working exits at the same price and adds their P&L
 * to banked profit. ReadoutStatus decides risk-free status and ratio state, and FillAverage marks
 * fractional fills with "avg".
 */
package com.calnera.bookmap.pipper.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class PositionSummarizerTest {

    @Test
    void workingExitsAreMergedAndSummedForTheSide() {
        // Short one at 5100. The two exits at 5090 merge into one line, and each is worth 10,
        // while 5080 is worth 20. The null entry is skipped, so the total is 25 + 10 + 10 + 20 =
        // 65.
        PositionSummarizer.PositionSummary s = PositionSummarizer.summarize(-1, 5100.0, Arrays.asList(
                new PositionSummarizer.PriceLevel(5090.0, 1), new PositionSummarizer.PriceLevel(5090.0, 1),
                new PositionSummarizer.PriceLevel(5080.0, 1), null), 25.0, p -> String.format("%.2f", p));
        assertEquals("3 contracts on 2 working exits", s.text);
        assertEquals(25.0 + 10 + 10 + 20, s.total, 1e-9);
        assertEquals("banked +25.00", s.banked);
        assertTrue(s.lines.get(0).startsWith("2 @ 5090.00 +10.00"));
    }

    @Test
    void riskFreeNeedsACompletedUnhedgedZeroRatio() {
        assertTrue(ReadoutStatus.isRiskFree(true, false, false, 0.0));
        // A NaN ratio is classified as UNDEFINED.
        assertEquals(ReadoutStatus.RatioState.UNDEFINED, ReadoutStatus.classify(Double.NaN,
                ReadoutStatus.isRiskFree(true, false, false, Double.NaN)));
    }

    @Test
    void fractionalFillsGetTheAvgSuffix() {
        // 1.5 is not whole, so the suffix is added; 2.0 is whole, so the text is left unchanged.
        assertEquals("5100.12 avg", FillAverage.appendAvgSuffix("5100.12", 1.5, 1.0));
        assertEquals("5100.00", FillAverage.appendAvgSuffix("5100.00", 2.0, 1.0));
    }
}

/*
 * Round-trips a list of fills through TradeFormat.toJson and fromJson. A null entry and a fill
 * with a NaN price must be dropped. Planned exit, recorded time and match method must survive, and
 * a fill built without capture facts must come back without a match context.
 */
package com.calnera.bookmap.pipper.exit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.calnera.bookmap.pipper.matching.MatchResult;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The per-fill array of a trades.json row, written and read back. */
class TradeFormatTest {

    @Test
    void fillsRoundTripWithCaptureFactsAndMatching() {
        MatchResult match = new MatchResult("FIFO", true, null, 100, 20, 20, 1, 100, null);
        // Four entries: a full fill with a FIFO match, a null, a fill priced NaN, and a plain stop
        // fill.
        List<FillRecord.Fill> fills = Arrays.asList(
                new FillRecord.Fill(1, 1_000L, 120, 1, "target", 100, 95, 1_500L, match),
                null,
                new FillRecord.Fill(2, 2_000L, Double.NaN, 1, "stop"),
                new FillRecord.Fill(3, 3_000L, 94, 1, "stop"));
        List<FillRecord.Fill> back = TradeFormat.fromJson(TradeFormat.toJson(fills));
        // Only indexes 1 and 3 remain once the null and the NaN-priced fill are dropped.
        assertEquals(2, back.size());
        FillRecord.Fill first = back.get(0);
        assertEquals(1, first.index);
        assertEquals(1_000L, first.time);
        // 95 and 1_500L are the planned exit and recorded time passed to the long constructor.
        assertEquals(95, first.plannedExit, 1e-9);
        assertEquals(1_500L, first.recordedAt);
        assertEquals("FIFO", first.context.matchMethod);
        FillRecord.Fill last = back.get(1);
        assertEquals(3, last.index);
        // The short constructor leaves entryPrice as NaN and context as null, and both come back
        // that way.
        assertEquals(Double.NaN, last.entryPrice);
        assertNull(last.context);
    }
}

/*
 * Checks the stop-trigger and lock history strings written into trade rows. StopHistory.record
 * merges repeats and drops some entries before serialize. LockHistory.parse reads back a
 * serialized list, accepting a lowercased type and skipping an unknown one, and parseDropped reads
 * the dropped count.
 */
package com.calnera.bookmap.pipper.exit2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The stop-trigger and lock histories written into trades.json rows. */
class TradeFieldsTest {

    @Test
    void triggerHistoryMergesQuickRepeatsAndDropsSamePriceEntries() {
        // record edits this list in place; serialize then joins what remains.
        List<TriggerEvent> list = new ArrayList<>();
        StopHistory.record(list, TriggerEvent.TriggerKind.STOP, 95, 94.5, 1_000L);
        // Same kind within 3 s: keeps the first trigger price, takes the new limit.
        StopHistory.record(list, TriggerEvent.TriggerKind.STOP, 96, 94.25, 2_000L);
        // A target trigger whose trigger and limit price are both 110.
        StopHistory.record(list, TriggerEvent.TriggerKind.TARGET, 110, 110, 9_000L);
        // One entry remains: the first trigger price 95, the newer limit 94.25, and the later time
        // 2000; the same-price target is dropped.
        assertEquals("STOP:95>94.25@2000", StopHistory.serialize(list));
    }

    @Test
    void lockHistoryReadsBackItsEventsCaseInsensitively() {
        // Serializes one RUNNERS event with dropped count 3, lowercases the type, and appends an
        // unknown BOGUS entry.
        List<LockHistory.LockEvent> events = LockHistory.parse(
                LockHistory.serialize(List.of(new LockHistory.LockEvent(LockHistory.LockType.RUNNERS, 5L, 1.5, 0, 2)), 3)
                        .replace("RUNNERS", "runners") + ";BOGUS@1@2");
        // The lowercased type is still read and the BOGUS entry is skipped, leaving one event.
        assertEquals(1, events.size());
        assertEquals(LockHistory.LockType.RUNNERS, events.get(0).type);
        assertEquals(2, events.get(0).toRunner);
        // The DROPPED field gives the count 3.
        assertEquals(3, LockHistory.parseDropped("LOCK@1@2;DROPPED@3"));
    }
}

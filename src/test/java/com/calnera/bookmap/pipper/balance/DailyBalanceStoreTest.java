/*
 * Checks that DailyBalanceStore keeps only the first balance it sees for an account on a given
 * day, together with the previous-day balance. Two readings a minute apart are recorded. The test
 * then polls the store's snapshot until the entry for that day and account appears.
 */
package com.calnera.bookmap.pipper.balance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Path;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DailyBalanceStoreTest {

    @Test
    void firstBalanceOfTheDayIsKeptPerAccount(@TempDir Path dir) throws Exception {
        // The second constructor argument takes messages and discards them.
        DailyBalanceStore store = new DailyBalanceStore(dir.resolve("balances.jsonl"), message -> { });
        LocalDate day = LocalDate.of(2024, 5, 6);
        // The timestamp is built in the store's own ZONE so that the reading falls on that day as
        // the store sees it.
        long morning = day.atTime(9, 30).atZone(DailyBalanceStore.ZONE).toInstant().toEpochMilli();
        store.recordBalance("ACC-1", 10_000.0, 9_800.0, morning);
        store.recordBalance("ACC-1", 10_250.0, 9_800.0, morning + 60_000L);
        DailyBalanceStore.Entry entry = null;
        // The entry may not be in the snapshot as soon as recordBalance returns, so the loop polls
        // up to 100 times at 50 ms, about five seconds in all.
        for (int i = 0; i < 100 && entry == null; i++) {
            Thread.sleep(50);
            entry = store.loadSnapshot().findEntry(day, "ACC-1");
        }
        assertNotNull(entry);
        // 10_000 comes from the first call; the later 10_250 reading must not replace it.
        assertEquals(10_000.0, entry.getFirstBalance(), 1e-9);
        assertEquals(9_800.0, entry.getPreviousDayBalance(), 1e-9);
    }
}

/*
 * Checks DayStats month aggregation and the calendar grid. Three day rows are aggregated under a
 * month prefix, which sums only that month's rows. monthGrid is then checked for where the first
 * day of the month sits in a Sunday-first week.
 */
package com.calnera.bookmap.pipper.calendar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

class DayStatsTest {

    @Test
    void monthTotalsSumTheDaysOfThatMonthOnly() {
        DayStats stats = DayStats.of(List.of(
                new TradePosition("2024-05-06", 3, 2, 1, 0, 120.0, 0, 0),
                new TradePosition("2024-05-07", 2, 0, 2, 0, -80.0, 0, 0),
                new TradePosition("2024-06-03", 1, 1, 0, 0, 50.0, 0, 0)));
        // aggregate matches days by string prefix, so the June row is left out.
        TradePosition may = stats.aggregate("2024-05-");
        // 3 + 2 = 5 across the two May rows.
        assertEquals(5, may.quantity);
        // 2 + 0 = 2.
        assertEquals(2, may.filled);
        // 1 + 2 = 3.
        assertEquals(3, may.entryCount);
        // 120.0 + (-80.0) = 40.0.
        assertEquals(40.0, may.price, 1e-9);
        String[][] grid = DayStats.monthGrid(2024, 5);
        // May 1st 2024 is a Wednesday, the fourth column of a Sunday-first week.
        assertNull(grid[0][2]);
        assertEquals("2024-05-01", grid[0][3]);
    }
}

/*
 * Builds TradeStats reports from a few synthetic long trades and checks the grouped rows. It
 * covers grouping by setup, which trades count in hold-duration buckets, whether weekday and hour
 * rows follow the entry time, and the day span used by the Calmar ratio. Every report uses the
 * gross P&L basis, so totals equal the raw pnl values given to BTrades.trade.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import static com.calnera.bookmap.pipper.analytics.chart.BTrades.DAY;
import static com.calnera.bookmap.pipper.analytics.chart.BTrades.MIN;
import static com.calnera.bookmap.pipper.analytics.chart.BTrades.T0;
import static com.calnera.bookmap.pipper.analytics.chart.BTrades.trade;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calnera.bookmap.pipper.fees.NetPnlCalculator;
import java.util.List;
import org.junit.jupiter.api.Test;

class BTradeStatsTest {

    @Test
    void groupsTradesBySetup() {
        // Two Breakout trades and one Fade trade fall on three different days.
        List<TradeSummary> trades = List.of(
                trade("a", T0, T0 + 5 * MIN, 100).strategy("Breakout").build(),
                trade("b", T0 + DAY, T0 + DAY + 5 * MIN, -40).strategy("Breakout").build(),
                trade("c", T0 + 2 * DAY, T0 + 2 * DAY + 5 * MIN, 30).strategy("Fade").build());
        TradeStats.TradeReport report = TradeStats.buildReport(trades, NetPnlCalculator.PnlBasis.GROSS);
        TradeStats.GroupRow breakout = report.getBySetup().stream()
                .filter(row -> row.getLabel().equals("Breakout")).findFirst().orElseThrow();
        assertEquals(2, breakout.getTradeCount());
        // The Breakout total is 100 + (-40) = 60; the Fade trade's 30 must not be counted in it.
        assertEquals(60.0, breakout.getTotalPnl(), 1e-9);
    }

    @Test
    void tradeWithoutEntryTimeStaysOutOfHoldBuckets() {
        // Trade b is given an entry time of 0, so only trade a has a hold duration to bucket.
        List<TradeSummary> trades = List.of(
                trade("a", T0, T0 + 5 * MIN, 100).build(),
                trade("b", 0, T0 + DAY, 50).build());
        TradeStats.TradeReport report = TradeStats.buildReport(trades, NetPnlCalculator.PnlBasis.GROSS);
        // Summing the counts across all hold-duration rows gives the number of trades that landed
        // in any bucket.
        int bucketed = report.getByHoldDuration().stream().mapToInt(TradeStats.GroupRow::getTradeCount).sum();
        assertEquals(1, bucketed);
    }

    @Test
    void weekdayAndHourRowsFollowTheEntryTime() {
        // Entered Monday 23:30 ET, closed Tuesday 01:00 ET.
        TradeStats.TradeReport report = TradeStats.buildReport(List.of(
                trade("a", T0 + 810 * MIN, T0 + 900 * MIN, 100).build()), NetPnlCalculator.PnlBasis.GROSS);
        // The exit falls on Tuesday, so a Monday label shows the weekday row is keyed on entry.
        assertEquals("Monday", report.getByWeekday().get(0).getLabel());
        assertEquals("23:00\u201300:00 ET", report.getByEntryHour().get(0).getLabel());
    }

    @Test
    void calmarSpansCloseDays() {
        // The trades close on days 0, 1 and 9 counted from T0.
        List<TradeSummary> trades = List.of(
                trade("a", T0, T0 + 5 * MIN, 100).build(),
                trade("b", T0 + DAY, T0 + DAY + 5 * MIN, -50).build(),
                trade("c", T0 + 9 * DAY, T0 + 9 * DAY + 5 * MIN, 200).build());
        TradeStats.TradeReport report = TradeStats.buildReport(trades, NetPnlCalculator.PnlBasis.GROSS);
        // calmarRatio takes the drawdown from the report built over the same trades.
        TradeStatistics.RatioResult calmar = TradeStatistics.calmarRatio(trades, report.getDrawdown());
        // 10 is the inclusive count of days from the first close day to the last, day 0 through
        // day 9.
        assertEquals(10, calmar.getDays());
        assertEquals(TradeStatistics.Availability.AVAILABLE, calmar.getStatus());
    }
}

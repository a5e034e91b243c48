package com.calnera.bookmap.pipper.analytics.chart;

/** Trade records for the second-half chart tests. */
final class BTrades {
    static final long DAY = 86_400_000L;
    static final long MIN = 60_000L;
    /** 2026-03-02 15:00 UTC, a Monday in New York. */
    static final long T0 = 1_772_463_600_000L;

    private BTrades() {
    }

    /** A long trade with gross P&L {@code pnl} (WIN, LOSS or SCRATCH from its sign). */
    static TradeSummary.Builder trade(String id, long entry, long exit, double pnl) {
        return TradeSummary.builder(id).entryTime(entry).exitTime(exit)
                .direction(true, TradeStatus.RESOLVED)
                .pnlValue(pnl).entryPrice(pnl, TradeStatus.RESOLVED)
                .outcome(pnl > 0 ? TradeSummary.TradeOutcome.WIN
                        : pnl < 0 ? TradeSummary.TradeOutcome.LOSS : TradeSummary.TradeOutcome.SCRATCH)
                .convention("ESZ6").category("FUTURE");
    }
}

package com.calnera.bookmap.pipper.calendar;

/**
 * One row of the journal trade rail. The trade's status flags are looked up
 * by {@link #tradeKey}.
 */
public final class TradeRow {
    public final String tradeKey;
    public final String detail;
    public final OrderedLabel time;
    public final String label;
    public final String date;
    public final boolean planLocked;

    public TradeRow(String tradeKey, String detail, OrderedLabel time, String label,
                    String date, boolean planLocked) {
        // Null becomes "", so status lookups never get a null key.
        this.tradeKey = tradeKey == null ? "" : tradeKey;
        this.detail = detail;
        this.time = time;
        this.label = label;
        // Null becomes "", so date sorting never sees null.
        this.date = date == null ? "" : date;
        this.planLocked = planLocked;
    }
}

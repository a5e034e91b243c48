package com.calnera.bookmap.pipper.fees.overrides;

/**
 * Key of one fee-book entry: a trade named by its id, or by instrument and open / close times.
 *
 * @param kind       how the trade is named
 * @param trade      the trade id
 * @param instrument the instrument
 * @param start      the trade's open time
 * @param end        the trade's close time
 */
public record TradeKey(Kind kind, String trade, String instrument, String start, String end) {

    /** How a key names its trade. */
    public enum Kind {
        /** By trade id. */
        ID,
        /** By instrument and open / close times. */
        WINDOW
    }
}

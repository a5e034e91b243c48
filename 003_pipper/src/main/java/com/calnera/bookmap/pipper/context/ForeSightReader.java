package com.calnera.bookmap.pipper.context;

import java.util.function.Function;

import foresight.ForeSightRecords;

/**
 * "From ForeSight": ForeSight's latest record for the chart symbol, read through
 * {@link ContextCodec#parseFeedContext} at the time of reading, with the account trading the symbol;
 * null when ForeSight has none or it does not pass the parser's checks.
 */
public final class ForeSightReader implements OpeningContextLoader.ContextReader {
    private final Function<String, String> accounts;

    /** @param accounts the account trading a symbol, or null */
    public ForeSightReader(Function<String, String> accounts) {
        this.accounts = accounts;
    }

    @Override
    public OpeningContext read(String symbol, long reportedAtUtc) {
        ForeSightRecords.Record r = ForeSightRecords.latest(symbol);
        return r == null ? null : ContextCodec.parseFeedContext(r.ctx(), r.levels(), System.currentTimeMillis(),
                symbol, accounts.apply(symbol));
    }
}

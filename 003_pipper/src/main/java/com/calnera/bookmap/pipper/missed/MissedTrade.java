package com.calnera.bookmap.pipper.missed;

import java.util.ArrayList;
import java.util.List;

public final class MissedTrade {
    public String missId;
    public long ts;
    public long wallClockMs;
    public double price;
    public String instrument;
    public String symbol;
    public String symbolRoot;
    public String direction;
    public String note;
    public String environment;
    public String context;
    public List<String> reasons;
    /**
     * Which feed bucket the flag was raised on (see {@link FeedSource}).
     * Null when absent or not a known source.
     */
    public String bucket;
    /**
     * Optional free-form tag for the chart setup in play when the flag was
     * raised. Null when none was specified.
     */
    public String setup;
    public LevelSpec plan;
    public WatchState watch;
    public TradeResult manual;
    public long editedMs;

    /**
     * A null source leaves this object unchanged. reasons gets its own list copy. plan, watch and
     * manual are assigned by reference, so after the copy both trades hold the same objects.
     */
    public void copyFrom(MissedTrade other) {
        if (other == null) return;
        missId = other.missId;
        ts = other.ts;
        wallClockMs = other.wallClockMs;
        price = other.price;
        instrument = other.instrument;
        symbol = other.symbol;
        symbolRoot = other.symbolRoot;
        direction = other.direction;
        note = other.note;
        environment = other.environment;
        context = other.context;
        reasons = other.reasons == null ? null : new ArrayList<String>(other.reasons);
        bucket = other.bucket;
        setup = other.setup;
        plan = other.plan;
        watch = other.watch;
        manual = other.manual;
        editedMs = other.editedMs;
    }
}

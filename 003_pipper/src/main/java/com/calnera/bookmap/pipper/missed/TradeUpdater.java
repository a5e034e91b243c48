package com.calnera.bookmap.pipper.missed;

import java.util.ArrayList;

/**
 * Merges a missed-trade update into the current trade by named scopes, never wholesale.
 */
public final class TradeUpdater {
    public static final int FLAG_TIME = 1;       // price + time
    public static final int FLAG_LEVEL_SET = 2;  // note + direction + reasons
    public static final int FLAG_PRICES = 4;     // wallClockMs + instrument + symbol + root + environment + context
    public static final int FLAG_DETAILS = 8;    // bucket + setup
    public static final int FLAG_STATE = 16;     // plan
    public static final int FLAG_EXTRA = 32;     // manual result
    public static final int FLAG_SNAPSHOT = 64;  // watch state
    /**
     * MASK_CORE is 7: time, level set and prices.
     */
    public static final int MASK_CORE = FLAG_TIME | FLAG_LEVEL_SET | FLAG_PRICES;
    /**
     * MASK_ALL leaves out FLAG_PRICES and FLAG_SNAPSHOT, so those scopes apply only when named
     * explicitly.
     */
    public static final int MASK_ALL = FLAG_TIME | FLAG_LEVEL_SET
            | FLAG_DETAILS | FLAG_STATE | FLAG_EXTRA;

    private TradeUpdater() {
    }

    /**
     * Returns a copy of current with update's flagged scopes applied. The plan and the manual
     * result are only replaced when the update's is newer or either side is missing; editedMs
     * keeps the newest of current's and, for FLAG_TIME/FLAG_LEVEL_SET/FLAG_DETAILS, update's.
     */
    public static MissedTrade mergeTrade(MissedTrade current, MissedTrade update, int flags) {
        MissedTrade merged = new MissedTrade();
        // Unflagged scopes keep current's values. current is read again below, so it must not be
        // null.
        merged.copyFrom(current);
        // With no update or no flags, the copy is returned as is, including current's editedMs.
        if (update == null || flags == 0) {
            return merged;
        }
        if ((flags & FLAG_TIME) != 0) {
            merged.price = update.price;
            merged.ts = update.ts;
        }
        if ((flags & FLAG_LEVEL_SET) != 0) {
            merged.note = update.note;
            merged.direction = update.direction;
            // The reasons list is copied, so later changes to update's list do not reach the
            // merged trade.
            merged.reasons = update.reasons == null ? null : new ArrayList<>(update.reasons);
        }
        if ((flags & FLAG_PRICES) != 0) {
            merged.wallClockMs = update.wallClockMs;
            merged.instrument = update.instrument;
            merged.symbol = update.symbol;
            merged.symbolRoot = update.symbolRoot;
            merged.environment = update.environment;
            merged.context = update.context;
        }
        if ((flags & FLAG_DETAILS) != 0) {
            merged.bucket = update.bucket;
            merged.setup = update.setup;
        }
        if ((flags & FLAG_STATE) != 0) {
            // a newer plan wins; a missing one on either side is replaced
            if (update.plan == null || current.plan == null
                    || update.plan.time > current.plan.time) {
                // A null plan in the update clears the current one. On equal times, current's plan
                // stays.
                merged.plan = update.plan;
            }
        }
        if ((flags & FLAG_EXTRA) != 0) {
            // The same rule as for the plan: null on either side replaces, equal times keep
            // current's.
            if (update.manual == null || current.manual == null
                    || update.manual.time > current.manual.time) {
                merged.manual = update.manual;
            }
        }
        if ((flags & FLAG_SNAPSHOT) != 0) {
            merged.watch = update.watch;
        }
        // Only time, level-set and detail edits carry update's editedMs. For example, current 100
        // and update 200 with only FLAG_STATE keeps 100.
        boolean edits = (flags & (FLAG_DETAILS | FLAG_TIME | FLAG_LEVEL_SET)) != 0;
        merged.editedMs = Math.max(current.editedMs, edits ? update.editedMs : 0L);
        return merged;
    }
}

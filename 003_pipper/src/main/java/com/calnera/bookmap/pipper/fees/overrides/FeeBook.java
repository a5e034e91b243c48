/*
 * Holds saved per-trade fee choices together with the book's read status and message, and turns a
 * trade id into the fallback that net P&L applies. The constructor copies the entries once;
 * resolve then scans them in that order, so the first key whose trade id equals the argument
 * supplies the override.
 */
package com.calnera.bookmap.pipper.fees.overrides;

import com.calnera.bookmap.pipper.analytics.fees.profiles.ProfileCatalog;
import com.calnera.bookmap.pipper.fees.ModeDefaults;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The fee-override book: saved per-trade fee choices and whether the book could be read. It
 * resolves a trade id to the fallback that net P&amp;L uses.
 */
public final class FeeBook implements ProfileCatalog {

    private final Map<TradeKey, TradeValue> entries;
    private final ModeDefaults.Availability status;
    private final String message;

    public FeeBook(Map<TradeKey, TradeValue> entries, ModeDefaults.Availability status,
                   String message) {
        // Copying into a LinkedHashMap keeps the caller's order for resolve's scan and leaves the
        // book unaffected by later changes to the passed map.
        this.entries = Collections.unmodifiableMap(new LinkedHashMap<>(entries));
        this.status = status;
        this.message = message;
    }

    public Map<TradeKey, TradeValue> entries() {
        return entries;
    }

    public ModeDefaults.Availability sourceStatus() {
        return status;
    }

    @Override
    public ModeDefaults.Fallback resolve(String profileRef) {
        // An unreadable book returns no override even when an entry matches, so the trade's fee
        // stays unresolved.
        if (status == ModeDefaults.Availability.UNAVAILABLE) {
            return new ModeDefaults.Fallback(status, message, null);
        }
        for (Map.Entry<TradeKey, TradeValue> entry : entries.entrySet()) {
            if (entry.getKey().trade() != null && entry.getKey().trade().equals(profileRef)) {
                TradeValue value = entry.getValue();
                return new ModeDefaults.Fallback(status, message,
                        new ModeDefaults.Override(value.mode(), value.fee()));
            }
        }
        return new ModeDefaults.Fallback(status, message, null);
    }
}

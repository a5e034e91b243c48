package com.calnera.bookmap.pipper.exit2;

import com.calnera.bookmap.pipper.markup2.TradeEvents;

import java.util.ArrayList;
import java.util.List;

/**
 * Stop-order movement history for one open trade: kind:trigger>limit@ms entries,
 * oldest first, at most MAX_ENTRIES. Pure and framework-free.
 */
public final class StopHistory {

    /** Retention cap, in entries. */
    public static final int MAX_ENTRIES = 64;

    private StopHistory() {
    }

    /**
     * Appends one entry. An entry of the same kind as the last one, within 3 seconds
     * of it, replaces the last one and keeps its trigger price.
     */
    public static void record(List<TriggerEvent> list, TriggerEvent.TriggerKind kind,
                              double triggerPx, double limitPx, long ts) {
        // The list itself is the lock, so any other code that reads or changes it must synchronize
        // on the same object.
        synchronized (list) {
            int last = list.size() - 1;
            if (last >= 0) {
                TriggerEvent prev = list.get(last);
                // Same kind only, so a kind change is always kept as its own entry.
                if (prev.kind == kind
                        && ts >= prev.timestamp && ts - prev.timestamp <= 3_000L) {
                    list.set(last, new TriggerEvent(kind, prev.triggerPrice, limitPx, ts));
                    return;
                }
            }
            list.add(new TriggerEvent(kind, triggerPx, limitPx, ts));
            // When the list is over the cap, the oldest entries are dropped first.
            while (list.size() > MAX_ENTRIES) {
                list.remove(0);
            }
        }
    }

    /** Builds the whole history attribute: ';'-joined kind:trigger>limit@millis
     *  entries, or null for none. */
    public static String serialize(List<TriggerEvent> list) {
        List<TriggerEvent> history = validEntries(list);
        if (history.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder(64);
        for (int i = 0; i < history.size(); i++) {
            TriggerEvent e = history.get(i);
            if (i > 0) {
                sb.append(';');
            }
            sb.append(e.kind).append(':').append(formatPrice(e.triggerPrice)).append('>')
                    .append(formatPrice(e.limitPrice)).append('@').append(e.timestamp);
        }
        return sb.toString();
    }

    /** The entries that are not null and whose trigger and limit prices are not
     *  the same price. */
    public static List<TriggerEvent> validEntries(List<TriggerEvent> list) {
        List<TriggerEvent> out = new ArrayList<>();
        if (list == null) {
            return out;
        }
        synchronized (list) {
            for (int i = 0; i < list.size(); i++) {
                TriggerEvent entry = list.get(i);
                if (entry == null) {
                    continue;
                }
                // Entries whose trigger and limit are the same price are left out of both the
                // serialized form and the returned list.
                if (!TradeEvents.isSamePrice(entry.triggerPrice, entry.limitPrice)) {
                    out.add(entry);
                }
            }
        }
        return out;
    }

    private static String formatPrice(double value) {
        if (Double.isNaN(value)) {
            return "NaN";
        }
        // Whole prices are written without a fraction.
        return value == Math.rint(value) && !Double.isInfinite(value)
                ? Long.toString((long) value) : Double.toString(value);
    }
}

/*
 * Holds one immutable feed entry. The constructor normalizes its input, so a null or unrecognized
 * mode is stored as unknown, " Sim " becomes sim, and a quantity of -5 is stored as 0.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import java.util.Locale;

/** A feed's name, its mode (live, sim, replay or unknown) and a non-negative quantity. */
public final class Feed {
    private final String name;
    private final String mode;
    private final long quantity;

    public Feed(String name, String mode, long quantity) {
        this.name = name;
        String normalized = mode == null ? "" : mode.trim().toLowerCase(Locale.ROOT);
        this.mode = normalized.equals("live") || normalized.equals("sim")
                || normalized.equals("replay") ? normalized : "unknown";
        this.quantity = Math.max(0L, quantity);
    }

    public String getName() { return name; }
    public String getMode() { return mode; }
    public long getQuantity() { return quantity; }
}

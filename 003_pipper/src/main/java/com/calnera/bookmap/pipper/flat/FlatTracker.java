package com.calnera.bookmap.pipper.flat;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The "started flat" gate: a switch plus a bounded set of order ids to ignore while it is on.
 *
 * <p>Thread-safe: the flag is volatile and the id set is synchronized.
 */
public final class FlatTracker {

    /** Slate gray used for the banner text. */
    public static final String bannerColor = "#8a93a6";
    public static final String flatMessage =
            "Started flat. A position opened before this start is not tracked.";

    /**
     * Volatile so a start or stop on one thread is seen by readers on another; the flag and the id
     * set change independently of each other.
     */
    private volatile boolean active;

    /** Cap on remembered ids; beyond it the eldest id is evicted. */
    static final int maxTracked = 4_096;

    /**
     * Insertion order (accessOrder false) means eviction drops the id added longest ago, and
     * re-adding an id already present does not move it to the end. Each call on the set locks the
     * map, but a read and a later write are not atomic together.
     */
    private final Set<String> trackedIds = Collections.newSetFromMap(
            Collections.synchronizedMap(new LinkedHashMap<String, Boolean>(64, 0.75f, false) {
                @Override protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
                    // Checked after each insert, so the set never holds more than maxTracked ids;
                    // an evicted id then reads as not tracked.
                    return size() > maxTracked;
                }
            }));

    public void start() { active = true; }

    public void stop() { active = false; }

    public boolean isActive() { return active; }

    /** Remember an order id; null is ignored. */
    public void track(String oid) { if (oid != null) trackedIds.add(oid); }

    /**
     * Ignores the active flag; isTrackedIf tests its own parameter, not this field.
     */
    public boolean isTracked(String oid) { return oid != null && trackedIds.contains(oid); }

    /** {@code active && isTracked(oid)}. */
    public boolean isTrackedIf(String oid, boolean active) { return active && isTracked(oid); }

    /** Forget an order id; null is ignored. */
    public void untrack(String oid) { if (oid != null) trackedIds.remove(oid); }

    /** The flat-start notice as HTML; {@code fontOpen} adds attributes to the font tag. */
    public static String bannerHtml(String fontOpen, boolean leadingBreak) {
        // A null fontOpen still leaves a space before '>', giving "<font color='#8a93a6' >".
        return (leadingBreak ? "<br>" : "") + "<font color='" + bannerColor + "' "
                + (fontOpen == null ? "" : fontOpen) + ">" + flatMessage + "</font>";
    }
}

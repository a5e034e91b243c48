package com.calnera.bookmap.pipper.exit2;

import com.calnera.bookmap.pipper.json.TradeJson;

import java.util.Map;

/**
 * The per-trade planned exit: the planned exit at the close and at the lock, the
 * first price past it, and the trigger price of the stop order that filled.
 * Written as fields of the trade JSON row and as a column group in CSV exports.
 */
public final class PlannedExit {

    /** Planned-exit format version. */
    public static final int VERSION = 1;

    /** Delimited export keys for the planned-exit column group. */
    public static final String KEYS = "emergencyStop,plannedExitPx,pastPlannedExitPx,stopTriggerPx";

    /** The planned exit at the close; NaN when not positive. */
    public final double plannedExitPx;
    /** The planned exit at the lock; NaN when not positive. */
    public final double lockPlannedExitPx;
    /** The first price past the planned exit; NaN when price never passed it. */
    public final double pastPlannedExitPx;
    /** Time (ms) of that first price; 0 when price never passed it. */
    public final long pastPlannedExitMs;
    /** Whether the trade was locked at that first price. */
    public final boolean pastPlannedExitLocked;
    /** Planned-exit moves farther than the lock, after the lock (0..999). */
    public final int plannedExitMovedFarther;
    /** The trigger price of the stop order that filled this trade; NaN when none. */
    public final double stopTriggerPx;

    public PlannedExit(double plannedExitPx, double lockPlannedExitPx, double pastPlannedExitPx,
               long pastPlannedExitMs, boolean pastPlannedExitLocked,
               int plannedExitMovedFarther, double stopTriggerPx) {
        this.plannedExitPx = positiveOrNaN(plannedExitPx);
        this.lockPlannedExitPx = positiveOrNaN(lockPlannedExitPx);
        this.pastPlannedExitPx = positiveOrNaN(pastPlannedExitPx);
        // The time and the locked flag only mean something alongside a past price. Both are
        // cleared when that price is NaN, so a row never has a time without a price.
        this.pastPlannedExitMs = Double.isFinite(this.pastPlannedExitPx)
                ? Math.max(0L, pastPlannedExitMs) : 0L;
        this.pastPlannedExitLocked = Double.isFinite(this.pastPlannedExitPx)
                && pastPlannedExitLocked;
        // The count is clamped to 0..999: 1500 is stored as 999 and -3 as 0.
        this.plannedExitMovedFarther = Math.max(0, Math.min(999, plannedExitMovedFarther));
        this.stopTriggerPx = positiveOrNaN(stopTriggerPx);
    }

    /** The plan in effect: the lock's planned exit once locked, else the planned exit now. */
    public double effectiveExitPx(boolean locked) {
        return effectiveExitPx(locked, lockPlannedExitPx, plannedExitPx);
    }

    /** The plan in effect of a lock's planned exit and the planned exit now, as a trade still open has them. */
    public static double effectiveExitPx(boolean locked, double lockPlannedExitPx, double plannedExitPx) {
        // A locked trade with no lock planned exit falls back to plannedExitPx, which may itself
        // be NaN.
        return locked && Double.isFinite(lockPlannedExitPx) ? lockPlannedExitPx : plannedExitPx;
    }

    /** The planned-exit JSON fields, each with a leading comma; empty when null. */
    public static String toJson(PlannedExit p) {
        if (p == null) {
            return "";
        }
        // fromMap reads the fields only when this flag is present.
        return ",\"emergencyStop\":1"
                + ",\"plannedExitPx\":" + jsonNumber(p.plannedExitPx)
                + ",\"lockPlannedExitPx\":" + jsonNumber(p.lockPlannedExitPx)
                + ",\"pastPlannedExitPx\":" + jsonNumber(p.pastPlannedExitPx)
                + ",\"pastPlannedExitMs\":" + p.pastPlannedExitMs
                + ",\"pastPlannedExitLocked\":" + p.pastPlannedExitLocked
                + ",\"plannedExitMovedFarther\":" + p.plannedExitMovedFarther
                + ",\"stopTriggerPx\":" + jsonNumber(p.stopTriggerPx);
    }

    /** A PlannedExit from a parsed trade row, or null when the emergencyStop flag
     *  is absent. */
    public static PlannedExit fromMap(Map<String, String> obj) {
        // Rows without the flag read it as 0 and yield null, even when other planned-exit fields
        // are present.
        if (obj == null || TradeJson.getLong(obj, "emergencyStop", 0) < 1) {
            return null;
        }
        return new PlannedExit(
                TradeJson.getDouble(obj, "plannedExitPx", Double.NaN),
                TradeJson.getDouble(obj, "lockPlannedExitPx", Double.NaN),
                TradeJson.getDouble(obj, "pastPlannedExitPx", Double.NaN),
                TradeJson.getLong(obj, "pastPlannedExitMs", 0),
                TradeJson.getBoolean(obj, "pastPlannedExitLocked", false),
                (int) Math.max(0, Math.min(999,
                        TradeJson.getLong(obj, "plannedExitMovedFarther", 0))),
                TradeJson.getDouble(obj, "stopTriggerPx", Double.NaN));
    }

    /** The CSV cells for the planned-exit column group, empty for non-finite
     *  values. */
    public static String toCsv(PlannedExit p) {
        if (p == null) {
            // Four empty cells here match the four keys in KEYS and the four cells the non-null
            // branch writes; both must change together with KEYS.
            return ",,,,";
        }
        // The lock planned exit, the time, the locked flag and the moved-farther count are written
        // only to JSON, not to CSV.
        return "," + 1
                + "," + csvNumber(p.plannedExitPx)
                + "," + csvNumber(p.pastPlannedExitPx)
                + "," + csvNumber(p.stopTriggerPx);
    }

    /**
     * README rows for the planned-exit fields.
     */
    public static String[][] documentation() {
        return new String[][] {
                { "emergencyStop", "1 when the trade had the Emergency stop option on: the stop order is an emergency stop and the planned exit is the plan for planned R:R and the per-trade dollar limit. Achieved R retains recorded trade risk. Absent otherwise." },
                { "plannedExitPx/lockPlannedExitPx", "The planned exit at the close, and at the lock (the plan reference on a locked trade)." },
                { "pastPlannedExitPx/pastPlannedExitMs/pastPlannedExitLocked", "The first price past the planned exit (exact price), its time (ms), and whether the trade was locked then. Empty when price never passed it." },
                { "plannedExitMovedFarther", "Times the planned exit was moved farther than the lock, after the lock." },
                { "stopTriggerPx", "The trigger price of the stop order that filled; the fill past it is the stop's slip." }
        };
    }

    /** True when the last price has traded past the planned exit, on the losing side. */
    public static boolean isPastExit(boolean longSide, double last, double exitPx) {
        return Double.isFinite(last) && Double.isFinite(exitPx) && (longSide ? last < exitPx : last > exitPx);
    }

    /** Warning text for a price past the planned exit; the stop part is left out when null. */
    public static String pastExitLabel(String exitText, String stopText) {
        return "Past planned exit " + exitText + (stopText == null ? "" : " \u00b7 emergency stop " + stopText);
    }

    /** True when the RN guide lies past the planned exit, on the losing side. */
    public static boolean isBeyondExit(boolean longSide, double exitPx, double rnPx) {
        return isPastExit(longSide, rnPx, exitPx);
    }

    /** Warning text for an RN guide that moved past the planned exit by the given distance. */
    public static String movedFarLabel(String distanceText, String exitText, String rnText) {
        return "RN " + rnText + " moved " + distanceText + " past planned exit " + exitText;
    }

    private static double positiveOrNaN(double value) {
        return Double.isFinite(value) && value > 0.0 ? value : Double.NaN;
    }

    private static String jsonNumber(double value) {
        return Double.isFinite(value) ? String.valueOf(value) : "null";
    }

    private static String csvNumber(double value) {
        return Double.isFinite(value) ? String.valueOf(value) : "";
    }
}

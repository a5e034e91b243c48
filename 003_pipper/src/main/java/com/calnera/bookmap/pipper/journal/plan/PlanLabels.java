package com.calnera.bookmap.pipper.journal.plan;

/**
 * The "Planned exit" wording of the trade review: the plan with its distances from the entry, and
 * a stop fill measured against the stop's trigger.
 */
public final class PlanLabels {

    private PlanLabels() {
    }

    /**
     * "Planned exit 5110.25 (10.25 from entry), stop 5090.00 (10.00 from entry)"; the stop part
     * is left out when {@code stopPx} is null, its distance when {@code stopDist} is null.
     */
    public static String summaryLabel(String exitPx, String exitDist, String stopPx,
                                      String stopDist) {
        String text = "Planned exit " + exitPx + " (" + exitDist + " from entry)";
        if (stopPx == null) {
            return text;
        }
        return text + ", stop " + stopPx + (stopDist == null ? "" : " (" + stopDist + " from entry)");
    }

    /** How far a fill at {@code refPx} lies past the stop trigger, against the trade; NaN when unknown. */
    public static double ticksToExit(boolean isLong, double refPx, double stopPx) {
        return isLong ? stopPx - refPx : refPx - stopPx;
    }

    /**
     * "stop filled 5098.75 (0.25 past its trigger 5099.00)"; the distance is left out when
     * {@code ticks} is null, the trigger part when {@code stopPx} is null.
     */
    public static String stopHitLabel(String price, String ticks, String stopPx) {
        String text = "stop filled " + price;
        if (stopPx == null) {
            return text;
        }
        return text + (ticks == null ? " (trigger " + stopPx + ")"
                : " (" + ticks + " past its trigger " + stopPx + ")");
    }
}

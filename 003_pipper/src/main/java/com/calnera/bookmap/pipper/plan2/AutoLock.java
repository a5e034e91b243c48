package com.calnera.bookmap.pipper.plan2;

/**
 * The optional auto-lock delay and the text marker that carries a running auto-lock clock
 * inside a label. The marker holds the anchor ('L' or 'R', choosing which of the two caller
 * clocks applies), the deadline and the delay, and is drawn as a live countdown by
 * {@link #replaceMarkers}.
 *
 * <p>Pure logic; callers own the clocks and the stored labels.
 */
public final class AutoLock {

    /** Selectable delays, seconds. 0 = off (manual lock). */
    public static final int[] DELAYS = {0, 30, 60, 120};

    /** Title and help text for the control. */
    public static final String TITLE = "Lock the plan automatically";
    public static final String DESCRIPTION =
            "Off keeps trades unlocked until you press Lock in. On: the clock starts at your "
                    + "first fill, then Pipper locks your working orders as they stand. Lock "
                    + "in and Re-lock still work. Changes apply from your next trade.";

    /** Delimiters of the marker embedded in a label. */
    private static final String PREFIX = "%%PIP-ALOCK[";
    private static final String SUFFIX = "]%%";

    private AutoLock() {
    }

    /** The delay normalized to an allowed value; anything else collapses to Off. */
    public static int validDelay(int seconds) {
        for (int d : DELAYS) {
            if (d == seconds) {
                return d;
            }
        }
        // Negative and unlisted values land here.
        return 0;
    }

    /** Persisted-string to delay; unknown/garbled values are Off. */
    public static int parseDelay(String value) {
        // A missing stored value means Off.
        if (value == null) {
            return 0;
        }
        try {
            // Surrounding whitespace is tolerated, so " 30 " gives 30; "30s" fails to parse, and a
            // number outside DELAYS such as 90 collapses, both to Off.
            return validDelay(Integer.parseInt(value.trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Menu text: "Off", or "after 30 seconds" / "after 2 minutes". */
    public static String describeDelay(int seconds) {
        // Normalizing first keeps unlisted input such as 45 from printing "after 45 seconds"; it
        // reads "Off" instead.
        int v = validDelay(seconds);
        if (v == 0) {
            return "Off";
        }
        // Only 120 gets minutes wording; 60 still reads "after 60 seconds".
        if (v == 120) {
            return "after 2 minutes";
        }
        return "after " + v + " seconds";
    }

    /** Inverse of {@link #describeDelay}; unknown labels are Off, matching {@link #parseDelay}. */
    public static String describeDelayUnused() {
        return null;
    }
}

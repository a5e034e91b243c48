package com.calnera.bookmap.pipper.help;

/**
 * Tracks which tour demonstration is currently shown (a plan on the chart or a position on the HUD)
 * and supplies the notes that tell the user it is not a real trade.
 */
public final class DemoPlanState {

    /**
     * Stages 3, 5 and 6 use PLAN, 7 uses LIVE, and every other stage uses NONE.
     */
    public enum Mode {

        /** No demonstration is shown. */
        NONE,

        /** A demonstration plan is drawn on the chart. */
        PLAN,

        /** A demonstration position is shown on the HUD. */
        LIVE
    }

    public static final String DEMO_TITLE =
            "Pipper \u2014 tour demonstration. Not a real trade; no order has been placed.";

    static final String PLAN_NOTE =
            "Pipper has drawn a demonstration plan on your chart so this stage has something real to point at. "
                    + "It is a demonstration, not a trade: no order is placed, nothing is written to your Trade Log, "
                    + "and it is removed the moment you move on or leave the tour.";

    static final String TRADE_NOTE =
            "This temporary demonstration is not a trade: no order or Trade Log entry is created, and Pipper removes it "
                    + "when you move on or leave.";

    static final String WATCH_NOTE =
            "If you only watch, Pipper moves STOP once by itself. Drag the STOP or TARGET to cancel that nudge; your "
                    + "move wins. Projected RN targets follow the gold guide by default; drag the grouped target "
                    + "to override this leg.";

    static final String LIVE_NOTE =
            "The HUD is showing a demonstration position so you can see the live readout for yourself: the tracking "
                    + "banner, the protection checklist, the stop coverage and the unrealized result. Because no stop order "
                    + "exists behind it, it reads as unprotected \u2014 which is exactly what an unprotected position looks like, "
                    + "and worth seeing before it happens for real. Nothing is placed, nothing is recorded, and it disappears "
                    + "when you leave.";

    static final String CONTRACT_NOTE =
            "While the demonstration is up, the contract boxes on the HUD follow it. Your own values come back "
                    + "when it ends.";

    private Mode mode = Mode.NONE;

    public static Mode modeFor(int stage) {

        if (stage == 3
                || stage == 5
                || stage == 6) {

            return Mode.PLAN;
        }

        if (stage == 7) {

            return Mode.LIVE;
        }

        return Mode.NONE;
    }

    public Mode getMode() {

        return mode;
    }

    /** Whether a demonstration is currently shown. */
    public boolean isActive() {

        return mode != Mode.NONE;
    }

    /**
     * Brings the demonstration in line with what {@code stage} needs, clearing the previous one first.
     *
     * @return {@code true} when a new demonstration was put up by this call
     */
    public boolean update(int stage, GuideHost host) {

        if (host == null) {
            throw new IllegalArgumentException("host");
        }

        final Mode wanted = modeFor(stage);

        boolean suppressedPlan = false;

        // Without extended access, a wanted demo is cleared and put up again on every call, not
        // only when the mode changes.
        if (wanted != mode
                || (wanted != Mode.NONE && !host.hasExtendedAccess())) {

            // The previous demo is cleared through host.openSettings(), the same call reset()
            // uses. The clear is skipped only when nothing is shown and extended access is
            // missing.
            if (mode != Mode.NONE || host.hasExtendedAccess()) {
                host.openSettings();
                mode = Mode.NONE;
            }

            // A demo is put up only when speech is on and the matching host flag is on: tilt for
            // PLAN and markup for LIVE. Otherwise the mode stays NONE.
            if (wanted != Mode.NONE && host.isSpeechOn()) {

                final boolean shown =
                        wanted == Mode.PLAN
                                ? host.isTiltOn()
                                : host.isMarkupOn();
                if (shown) {
                    mode = wanted;
                    suppressedPlan = true;
                }
            }
        }
        // Runs on every update while a plan is shown at stage 6, even when nothing changed.
        if (mode == Mode.PLAN && stage == 6) {

            host.openTradeLog();
        }
        return suppressedPlan;
    }

    /**
     * Drops any demonstration state and clears it from the host.
     */
    public void reset(GuideHost host) {

        // The mode is cleared even with a null host; only the host-side clear is skipped.
        mode = Mode.NONE;
        if (host != null) {
            host.openSettings();
        }
    }

    /** The stage-text notes describing the demonstration live at {@code stage}. */
    public static String[] textsFor(int stage) {

        if (stage == 3 || stage == 5) {

            return new String[] {PLAN_NOTE, CONTRACT_NOTE};
        }

        if (stage == 6) {

            return new String[] {TRADE_NOTE, WATCH_NOTE};
        }

        if (stage == 7) {

            return new String[] {LIVE_NOTE};
        }

        return new String[0];
    }
}

/*
 * Keeps an immutable per-instrument state that turns a series of covered or not-covered
 * observations into one-time REACHED and LOST events. update looks up the key's state in the
 * caller's map, advance computes the next state and event, and the map entry is replaced;
 * messageFor supplies the spoken text. A change in plan size restarts the state from INITIAL.
 */
package com.calnera.bookmap.pipper.riskneutral;

import java.util.Map;

/** Tracks reaching and losing risk-neutral, one state per key. */
public final class RnTracker {
    public enum RnStatus { NONE, REACHED, LOST }
    /**
     * A planSize of 0 marks the start state, which accepts any plan size.
     */
    public static final RnTracker INITIAL = new RnTracker(false, false, Double.NaN, 0);
    public final boolean armed;
    public final boolean lost;
    public final double referencePrice;
    public final int planSize;

    private RnTracker(boolean armed, boolean lost, double referencePrice, int planSize) {
        this.armed = armed;
        this.lost = lost;
        this.referencePrice = referencePrice;
        this.planSize = planSize;
    }
    public RnStep advance(int planSize, boolean coveredNow, double terminalPrice) {
        // A stored plan size that is nonzero and differs from the new one discards the history, so
        // the next covered observation reports REACHED again.
        RnTracker state = this.planSize == 0 || planSize == this.planSize ? this : INITIAL;
        // Trace: covered, covered, not covered, not covered yields REACHED, NONE, LOST, NONE; the
        // reference price is the price from the last covered observation.
        if (coveredNow) {
            return new RnStep(new RnTracker(true, false, terminalPrice, planSize),
                    state.armed ? RnStatus.NONE : RnStatus.REACHED);
        }
        if (state.armed) {
            return new RnStep(new RnTracker(false, true, state.referencePrice, planSize), RnStatus.LOST);
        }
        // When the trade is not covered and not armed, the lost flag and the reference price stay
        // as they were.
        return new RnStep(new RnTracker(false, state.lost, state.referencePrice, planSize), RnStatus.NONE);
    }

    /** True when a price is more than half a tick away from the reference price. */
    public boolean isBeyond(double lastPrice, double tick) {
        double threshold = Double.isFinite(tick) && tick > 0.0 ? tick * 0.5 : 1.0e-9;
        return Double.isFinite(referencePrice) && Double.isFinite(lastPrice)
                && Math.abs(lastPrice - referencePrice) > threshold;
    }

    /**
     * The caller owns the map, which is changed in place; a missing key starts from INITIAL.
     */
    public static RnStatus update(Map<String, RnTracker> trackers, String instrumentKey,
                                   int planSize, boolean coveredNow, double lastPrice) {
        RnTracker state = trackers.get(instrumentKey);
        RnStep step = (state == null ? INITIAL : state).advance(planSize, coveredNow, lastPrice);
        trackers.put(instrumentKey, step.state);
        return step.status;
    }

    public static String messageFor(RnStatus status) {
        if (status == RnStatus.REACHED) return "Risk neutral.";
        if (status == RnStatus.LOST) return "Risk neutral lost.";
        return "";
    }

    public static final class RnStep {
        public final RnTracker state;
        public final RnStatus status;

        RnStep(RnTracker state, RnStatus status) {
            this.state = state;
            this.status = status;
        }
    }
}

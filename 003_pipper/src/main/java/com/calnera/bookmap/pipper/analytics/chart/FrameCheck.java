/*
 * Replays a delta-coded frame record against a saved stop plan and reports whether it rebuilds
 * that plan exactly. The first frame must carry a zero delta and a zero value. Each later frame
 * advances the time from the plan's origin and records a price into a fresh PlanBuilder. The
 * rebuilt plan must then serialize identically to the saved one.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import com.calnera.bookmap.pipper.postexit.DeltaSeriesBuilder;
import com.calnera.bookmap.pipper.postexit.StopRules;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

/** Verifies a saved stop plan against its delta-coded frame record. */
final class FrameCheck {

    private FrameCheck() {
    }

    static boolean isCompleteFrame(TradeMetrics metrics, StopRules.StopPlan plan,
                                   DeltaSeriesBuilder.DeltaSeries frames, BooleanSupplier cancelled) {
        if (!TradeChecks.isValidPosition(metrics, plan, true) || frames == null
                || frames.isOverflowed() || frames.getSize() == 0
                || frames.getDelta(0) != 0 || frames.getValue(0) != 0) return false;
        long at = plan.getOrigin();
        StopRules.PlanBuilder built = new StopRules.PlanBuilder();
        built.start(plan.isForward(), plan.getBaseValue(), plan.getStepValue(), plan.getOrigin(), false);
        for (int i = 0; i < frames.getSize(); i++) {
            if (cancelled.getAsBoolean()) throw new CancellationException("Complete frame request superseded");
            int step = frames.getDelta(i);
            // A negative step would move time backwards, and the second test rejects any step that
            // would overflow the long time.
            if (step < 0 || at > Long.MAX_VALUE - step) return false;
            at += step;
            if (at > plan.getFinish()) return false;
            // Values count steps from the base, signed by direction: base 100, step 0.25 and value
            // 4 give 101 forward or 99 backward.
            double price = plan.getBaseValue()
                    + (plan.isForward() ? +1 : -1) * frames.getValue(i) * plan.getStepValue();
            if (!Double.isFinite(price)) return false;
            if (i > 0) built.record(price, at);
        }
        return frames.getValue(frames.getSize() - 1) == plan.getExtra()
                && built.finish(metrics.getExitPrice(), plan.getFinish()).serialize().equals(plan.serialize());
    }
}

/*
 * Decides what a modeled stop would have done to a trade, returning a Result that keeps the
 * recorded exit, gives price bounds for a proven stop crossing, or reports that the data cannot
 * decide. resolveExit first validates the inputs and the whole-tick stop distance, then walks the
 * complete delta path when one is given and not overflowed, and otherwise asks StopRules for a
 * summary decision and scans its ladder levels. The superseded supplier is polled before the work
 * and in each loop, and cancellation comes back as a CancellationException rather than a Result.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

import com.calnera.bookmap.pipper.postexit.DeltaSeriesBuilder;
import com.calnera.bookmap.pipper.postexit.StopRules;

/**
 * Resolves a modeled stop against an exact complete path or the summary ladder.
 */
public final class StopResolver {
    private StopResolver() { }

    public enum Outcome {
        /** The recorded final exit is retained. */
        EXACT_UNCHANGED_EXIT,
        /** A stop crossing is proved; only price bounds are known. */
        RANGE,
        /** The available data cannot decide the outcome. */
        CANNOT_TELL
    }

    public static final class Result {
        public final Outcome outcome;
        /** Stop-order bound when an interval exists; not an execution price. */
        public final double bound;
        /**
         * For RANGE the bounds run from the lower of the observed low and the stop level up to
         * that level; for EXACT_UNCHANGED_EXIT both hold the recorded exit in ticks; for
         * CANNOT_TELL all three are NaN.
         */
        public final double lowerBound;
        public final double upperBound;
        public final String message;
        private Result(Outcome outcome, double bound, double lower, double upper, String message) {
            this.outcome = outcome;
            this.bound = bound;
            lowerBound = lower;
            upperBound = upper;
            this.message = message;
        }
    }

    public static final class ActivationTicks {
        private final int ticks;

        public ActivationTicks(int ticks) {
            // Zero is allowed; only negative counts are rejected.
            if (ticks < 0) {
                throw new IllegalArgumentException("Nonnegative activation ticks required");
            }
            this.ticks = ticks;
        }

        public int getTicks() {
            return ticks;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof ActivationTicks && ticks == ((ActivationTicks) other).ticks;
        }

        @Override
        public int hashCode() {
            return ticks;
        }
    }

    public static Result resolveExit(TradeMetrics trade, StopRules.StopPlan plan,
                                     DeltaSeriesBuilder.DeltaSeries optional,
                                     ActivationTicks activationTicks,
                                     BooleanSupplier superseded) {
        throwIfCancelled(superseded);
        // A null activationTicks fails here, and TradeChecks is asked to require a path only when
        // one was supplied.
        boolean valid = activationTicks != null
                && (optional == null ? TradeChecks.isValidPosition(trade, plan, false)
                                     : TradeChecks.isValidPosition(trade, plan, true));
        if (!valid) {
            return cannotTell("Cannot tell: original locked plan, clock, direction and continuous path required");
        }
        // The stop distance divided by getTickSize must be a whole number from 1 to Integer.MAX_VALUE.
        // Example: |100.0 - 99.0| / 0.25 = 4 is accepted, and 2.5 is rejected.
        double initialRisk = Math.abs(trade.getEntryPrice() - trade.getStopPrice()) / trade.getTickSize();
        if (!Double.isFinite(initialRisk) || initialRisk < 1.0 || initialRisk > Integer.MAX_VALUE
                || initialRisk != Math.rint(initialRisk)) {
            return cannotTell("Cannot tell: stop is not an exact whole-tick distance");
        }
        StopRules.Thresholds thresholds = StopRules.Thresholds.of(activationTicks.getTicks(),
                -1, (int) initialRisk);
        // An overflowed path is not rejected; it falls through to the summary ladder below.
        if (optional != null && !optional.isOverflowed()) {
            if (!FrameCheck.isCompleteFrame(trade, plan, optional, superseded)) {
                return cannotTell("Cannot tell: Complete path does not match the saved summary/exit frame");
            }
            long clock = plan.getOrigin();
            int best = 0;
            Result firstExit = null;
            for (int i = 0; i < optional.getSize(); i++) {
                throwIfCancelled(superseded);
                int price = optional.getValue(i);
                int delta = optional.getDelta(i);
                // The overflow test compares against Long.MAX_VALUE minus delta, so the addition
                // never wraps.
                if (delta < 0 || clock > Long.MAX_VALUE - delta) {
                    return cannotTell("Cannot tell: Complete path clock is invalid");
                }
                clock += delta;
                // Checked at every point, so a point past the close rejects the whole path even
                // after a crossing was already found.
                if (clock > plan.getFinish()) {
                    return cannotTell("Cannot tell: Complete path extends beyond the recorded close");
                }
                best = Math.max(best, price);
                // best is the highest price so far, starting at 0, and the stop line is recomputed
                // from it at every point.
                int line = thresholds.deficitAt(best);
                // Only the first crossing is kept; the loop still runs to the end so the rest of
                // the path is validated.
                if (price <= line && firstExit == null) {
                    // A touch that is the last point, at the recorded close, at the recorded exit
                    // and exactly on the line counts as the recorded exit rather than a range.
                    boolean finalFrameTouch = i == optional.getSize() - 1 && clock == plan.getFinish()
                            && price == plan.getExtra() && price == line;
                    firstExit = finalFrameTouch
                            ? unprovenExitUplift(trade, plan,
                                    "Recorded final exit coincides with the touched level; existing exit retained")
                            : rangeExit(line, price,
                                    "Complete first observed crossing bounds the price; observed print is not an executable fill");
                }
            }
            return firstExit != null ? firstExit : unprovenExitUplift(trade, plan,
                    "Complete path never touches the modeled stop; recorded final exit retained");
        }
        // Without a usable complete path, decide from the summary ladder.
        StopRules.Decision summaryDecision = StopRules.decide(plan, thresholds);
        if (summaryDecision.outcome == StopRules.Decision.Outcome.CANT_TELL) {
            return cannotTell("Cannot tell: ladder cannot prove this decision");
        }
        if (summaryDecision.outcome == StopRules.Decision.Outcome.EXIT) {
            return unprovenExitUplift(trade, plan,
                    "Summary never touches the modeled stop; recorded final exit retained");
        }
        // Levels are scanned in order and the first whose ceiling is at or below its stop line
        // decides; if deficitAt gave 6 for a level, a ceiling of 7 skips it and a ceiling of 5
        // decides.
        for (int i = 0; i < plan.levelCount(); i++) {
            throwIfCancelled(superseded);
            int line = thresholds.deficitAt(plan.levelAt(i));
            if (plan.ceilingAt(i) > line) continue;
            if (summaryDecision.outcome == StopRules.Decision.Outcome.AT_EXIT
                    && plan.getExtra() == line) {
                return unprovenExitUplift(trade, plan,
                        "Recorded final exit coincides with the touched level; existing exit retained");
            }
            // Here the ceiling is at most the line, so the range runs from the ceiling up to the
            // line.
            return rangeExit(line, plan.ceilingAt(i),
                    "Summary proves stop level, with interval-low to level price bounds; fill/return is not proved exact");
        }
        return cannotTell("Cannot tell: no crossing interval with required data");
    }
    private static Result unprovenExitUplift(TradeMetrics trade, StopRules.StopPlan plan, String message) {
        double direction = trade.isLong() ? 1.0 : -1.0;
        // Exit distance in ticks, signed by direction: entry 100, exit 101 and tick 0.25 give +4
        // for a long and -4 for a short.
        double exit = direction * (trade.getExitPrice() - trade.getEntryPrice()) / trade.getTickSize();
        return new Result(Outcome.EXACT_UNCHANGED_EXIT, Double.NaN, exit, exit,
                message + "; fees retain their own qualification");
    }
    private static Result rangeExit(int high, int ledgerLow, String message) {
        // A line of 6 and a print of 4 give bound 6 and bounds 4..6; taking the min keeps lower at
        // or below upper even if the low were above the line.
        return new Result(Outcome.RANGE, high, Math.min(ledgerLow, high), high, message);
    }
    private static Result cannotTell(String message) {
        return new Result(Outcome.CANNOT_TELL, Double.NaN, Double.NaN, Double.NaN, message);
    }
    private static void throwIfCancelled(BooleanSupplier superseded) {
        // Cancellation is reported by throwing, not through a Result, so callers must handle
        // CancellationException.
        if (superseded.getAsBoolean()) throw new CancellationException("Measured BE request superseded");
    }
}

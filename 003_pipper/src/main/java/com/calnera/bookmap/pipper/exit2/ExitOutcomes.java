package com.calnera.bookmap.pipper.exit2;

import java.util.Arrays;

/**
 * Resolves a closed trade's stop and targets of record from its journaled values
 * plus the close context. Pure and framework-free.
 */
public final class ExitOutcomes {

    private ExitOutcomes() {
    }

    /** Where the stop of record came from. */
    public enum StopState {
        ORDER,
        /** The stop order was cancelled before the exit. */
        CANCELLED_BEFORE_EXIT,
        /** No stop order price. */
        UNKNOWN_NO_STOP_ORDER,
        /** Shared trade: no stop is reported. */
        UNKNOWN_SHARED,
        /** Order data was not recorded. */
        UNKNOWN_NOT_RECORDED
    }

    /** Where the targets of record came from. */
    public enum TargetState {
        ORDERS,
        /** No target order. */
        UNKNOWN_NO_TARGET_ORDER,
        /** Shared trade: no targets are reported. */
        UNKNOWN_SHARED,
        /** Order data was not recorded. */
        UNKNOWN_NOT_RECORDED
    }

    /** Resolved stop and targets for one closed trade. */
    public static final class Outcome {
        public final StopState stopState;
        /** The stop order price for ORDER and CANCELLED_BEFORE_EXIT; NaN otherwise. */
        public final double stopPx;
        public final TargetState targetState;
        /** The positive target prices in their given order; null when none. */
        public final double[] targetPxs;
        /** The reference exit price: the recorded planned exit when positive, else the
         *  first stop (unlocked) or the lock stop (locked); NaN when not positive and
         *  on shared trades. */
        public final double fallbackPx;

        Outcome(StopState stopState, double stopPx, TargetState targetState,
                       double[] targetPxs, double fallbackPx) {
            this.stopState = stopState;
            this.stopPx = stopPx;
            this.targetState = targetState;
            // Defensive copy.
            this.targetPxs = targetPxs == null ? null : targetPxs.clone();
            this.fallbackPx = fallbackPx;
        }

        /** "orders" when either side came from orders, "unknown" when neither did. */
        public String status() {
            // CANCELLED_BEFORE_EXIT still counts as "orders", because its stop price came from an
            // order.
            return stopState == StopState.ORDER || stopState == StopState.CANCELLED_BEFORE_EXIT || targetState == TargetState.ORDERS
                    ? "orders" : "unknown";
        }
    }

    /** Builds the outcome from journaled values plus the close context:
     *  shared trade->shared, no recorded order data->not recorded, no stop->unknown,
     *  stop cancelled before the exit->CANCELLED_BEFORE_EXIT, else orders. */
    public static Outcome resolve(boolean shared, boolean orderDataRecorded, double firstFreshStopPx,
                                         double[] targetPxs, boolean locked,
                                         double lockStopPx, TradeRecord rec) {
        // Rec is not read on this path. On every other path it is dereferenced and must not be
        // null.
        if (shared) {
            // Shared trades report no stop, targets or reference price.
            return new Outcome(StopState.UNKNOWN_SHARED,
                    Double.NaN, TargetState.UNKNOWN_SHARED, null, Double.NaN);
        }
        // Locked trades use the lock stop when positive, else the record's lock baseline stop.
        // Unlocked trades use the first stop. Any of these may be NaN.
        double referenceExitPx = locked
                ? (isPositivePrice(lockStopPx) ? lockStopPx : rec.lockBaselineStopPx)
                : rec.firstStopPx;
        // A recorded planned exit replaces the stop reference.
        if (rec.plannedExit != null && isPositivePrice(rec.plannedExit.effectiveExitPx(locked))) {
            // The planned exit overrides both stop references whenever it is positive, locked or
            // not.
            referenceExitPx = rec.plannedExit.effectiveExitPx(locked);
        }
        if (!orderDataRecorded) {
            // Without recorded order data only the reference price is kept.
            return new Outcome(StopState.UNKNOWN_NOT_RECORDED,
                    Double.NaN, TargetState.UNKNOWN_NOT_RECORDED, null,
                    isPositivePrice(referenceExitPx) ? referenceExitPx : Double.NaN);
        }
        // A cancelled stop is reported only when there is a positive stop price. Without one the
        // state is UNKNOWN_NO_STOP_ORDER, whatever rec says.
        StopState stopState = !isPositivePrice(firstFreshStopPx) ? StopState.UNKNOWN_NO_STOP_ORDER
                : rec.stopCancelledBeforeExit ? StopState.CANCELLED_BEFORE_EXIT : StopState.ORDER;
        double[] targets = positivePrices(targetPxs);
        TargetState targetState = targets == null ? TargetState.UNKNOWN_NO_TARGET_ORDER : TargetState.ORDERS;
        return new Outcome(stopState, isPositivePrice(firstFreshStopPx) ? firstFreshStopPx : Double.NaN, targetState, targets,
                isPositivePrice(referenceExitPx) ? referenceExitPx : Double.NaN);
    }

    /** The outcome's stop price, or fallback when there is no outcome. */
    public static double stopPxOrDefault(Outcome outcome, double fallback) {
        return outcome == null ? fallback : outcome.stopPx;
    }

    /** The outcome's last target, NaN when it has none, or fallback when there is
     *  no outcome. */
    public static double targetPxOrDefault(Outcome outcome, double fallback) {
        if (outcome == null) {
            return fallback;
        }
        // Indexing the last entry is safe here: positivePrices never returns an empty array, only
        // null. NaN means "no target", unlike a missing outcome.
        return outcome.targetPxs == null ? Double.NaN
                : outcome.targetPxs[outcome.targetPxs.length - 1];
    }

    private static boolean isPositivePrice(double value) {
        return Double.isFinite(value) && value > 0.0;
    }

    private static double[] positivePrices(double[] values) {
        if (values == null) {
            return null;
        }
        int kept = 0;
        double[] out = new double[values.length];
        for (double value : values) {
            if (isPositivePrice(value)) {
                out[kept++] = value;
            }
        }
        // Null rather than an empty array, so callers test only for null. Order is kept: {5, -1,
        // 6} gives {5, 6}.
        return kept == 0 ? null : Arrays.copyOf(out, kept);
    }
}

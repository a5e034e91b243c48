package com.calnera.bookmap.pipper.missed;

/**
 * Classifies a missed trade's outcome: an entered manual result first, else the measured
 * watch state against the trade's level set. A measured trade is a winner when an exit is
 * touched no later than the stop, and a loser when only the stop is touched.
 */
public final class TradeStateClassifier {
    private TradeStateClassifier() {
    }

    /** An UNKNOWN classification carrying where it came from and why. */
    private static Classification unresolvedState(Source uSource, Detail uDetail) {
        return new Classification(Result.UNKNOWN, Double.NaN, Double.NaN, uSource, uDetail);
    }

    /**
     * Classifies without a fallback risk.
     *
     * @param sessionOpen whether the watch is still running; otherwise a watching state reads
     *                    as pipper closed
     */
    public static Classification classify(MissedTrade t, boolean sessionOpen) {
        // no fallback risk
        return classifyWithDefault(t, sessionOpen, Double.NaN);
    }

    /**
     * @param fallbackRiskDollars risk used for an entered result when the plan has no finite
     *                            risk; measured results never use it
     */
    public static Classification classifyWithDefault(MissedTrade t, boolean sessionOpen,
                                                     double fallbackRiskDollars) {
        if (t == null) {
            // A null trade reads as having no levels.
            return unresolvedState(Source.NONE, Detail.NO_LEVELS);
        }
        // An entered result overrides any plan or watch, even a measured one.
        if (t.manual != null) {
            TradeResult m = t.manual;
            // An entered Unknown stops here; the watch is not consulted.
            if (m.outcome == TradeResult.Outcome.UNKNOWN) {
                return unresolvedState(Source.ENTERED, Detail.ENTERED_UNKNOWN);
            }
            // For example, a value of 300 over a minGap of 150 gives r 2.0. A NaN, zero or
            // negative risk leaves r NaN while keeping the winner or loser result.
            double risk = t.plan != null && Double.isFinite(t.plan.minGap)
                    ? t.plan.minGap : fallbackRiskDollars;
            double r = Double.isFinite(m.value) && Double.isFinite(risk) && risk > 0
                    ? m.value / risk : Double.NaN;
            return new Classification(m.outcome == TradeResult.Outcome.WINNER
                    ? Result.WINNER : Result.LOSER, m.value, r, Source.ENTERED, Detail.NONE);
        }
        LevelSpec spec = t.plan;
        if (spec == null) {
            // only a row with no bucket, watch or edit counts as an older row
            boolean bare = t.bucket == null && t.watch == null && t.editedMs == 0;
            return unresolvedState(Source.NONE, bare ? Detail.OLDER_ROW : Detail.NO_LEVELS);
        }
        // A missing entry or stop, or no targets and no RN price, means there is nothing to
        // measure against.
        if (Double.isNaN(spec.startPrice) || Double.isNaN(spec.stopPrice)
                || (spec.levelCount() == 0 && Double.isNaN(spec.rnPrice))) {
            return unresolvedState(Source.NONE, Detail.NO_LEVELS);
        }
        if (!spec.crossesLevel()) {
            return unresolvedState(Source.NONE, Detail.LEVELS_DO_NOT_FIT);
        }

        WatchState watch = t.watch;
        if (watch == null) {
            return unresolvedState(Source.NONE, Detail.NOT_MEASURED);
        }
        // late and over-capacity watches stay unknown
        if (watch.status == WatchState.WatchStatus.LATE) {
            return unresolvedState(Source.NONE, Detail.LATE);
        }
        if (watch.status == WatchState.WatchStatus.CAPACITY) {
            return unresolvedState(Source.NONE, Detail.CAPACITY);
        }
        // Any mode other than exactly "replay", including null, counts as live.
        Source source = "replay".equals(watch.mode) ? Source.MEASURED_REPLAY : Source.MEASURED_LIVE;
        // a watch captured for other levels does not count
        if (watch.capturedAt != spec.time) {
            return unresolvedState(source, Detail.LEVELS_CHANGED);
        }

        WatchState.WatchStatus status = watch.status;
        boolean pipperLive = sessionOpen;
        // Watching holds only while the status is WATCHING and the session is open.
        boolean watching = status == WatchState.WatchStatus.WATCHING && pipperLive;
        // a watch still marked watching while the session is closed reads as pipper closed
        if (status == WatchState.WatchStatus.WATCHING && !pipperLive) {
            status = WatchState.WatchStatus.PIPPER_CLOSED;
        }
        // These watch fields hold touch times, with 0 meaning not touched. For example, exit 1000
        // and stop 1200 is a winner; exit 1200 and stop 1000 is a loser; a tie is a winner.
        long earliestExit = earliestExit(watch.rnHitTime, watch);
        long stopTime = watch.stopHitTime;
        Result result;
        if (earliestExit > 0 && (stopTime == 0 || earliestExit <= stopTime)) {
            result = Result.WINNER;
        } else if (stopTime > 0) {
            result = Result.LOSER;
        } else {
            // With neither an exit nor the stop touched, the result stays unknown with the status
            // reason.
            return unresolvedState(source, stateFor(status, watching));
        }
        // The result is already fixed by the touch times. A NaN amount only changes the detail to
        // the status reason.
        double rMultiple = levelPnl(spec, watch, status);
        // The levelPnl total is stored as the R multiple and scaled by minGap for points; it is
        // NaN when minGap is not finite.
        double points = Double.isFinite(spec.minGap) ? rMultiple * spec.minGap : Double.NaN;
        return new Classification(result, points, rMultiple, source,
                Double.isNaN(rMultiple) ? stateFor(status, watching) : Detail.NONE);
    }

    /** The earliest positive touch time among {@code first} and every level of the watch. */
    private static long earliestExit(long first, WatchState watch) {
        // first may be 0 (untouched); any positive level time replaces 0 or a later time.
        long earliest = first;
        for (int i = 0; i < watch.levelCount(); i++) {
            long exit = watch.levelAt(i);
            if (exit > 0 && (earliest == 0 || exit < earliest)) {
                earliest = exit;
            }
        }
        return earliest;
    }

    private static Detail stateFor(WatchState.WatchStatus status, boolean watching) {
        // Watching takes precedence over any status.
        if (watching) {
            return Detail.WATCHING;
        }
        switch (status) {
            case DAY_END:
                return Detail.DAY_END_NOT_REACHED;
            case REPLAY_MOVED_BACK:
                return Detail.REPLAY_MOVED_BACK;
            case INSTRUMENT_CLOSED:
                return Detail.INSTRUMENT_CLOSED;
            case CONNECTION_LOST:
                return Detail.CONNECTION_LOST;
            // This covers PIPPER_CLOSED and every status not listed above.
            default:
                return Detail.PIPPER_CLOSED;
        }
    }

    /**
     * Sums each contract's move from the entry: to its exit when touched no later than the
     * stop, else to the stop when it was touched, else to the day-end estimate of a day-end
     * watch. NaN when a contract has none of these.
     */
    static double levelPnl(LevelSpec spec, WatchState watch, WatchState.WatchStatus status) {
        // For example, with entry 100 and exit 104, a descending spec adds +4 and any other adds
        // -4.
        int sign = spec.isDescending() ? 1 : -1;
        double total = 0;
        long stop = watch.stopHitTime;
        // A maxIndex of 0 or less sums nothing and returns 0.
        for (int index = 0; index < spec.maxIndex; index++) {
            double exit = spec.levelOrStop(index);
            // Contracts below stopIndex use the RN touch time. Later ones use the level time
            // at their index, capped at the last level (index 0 when there are no levels).
            long leg = index < spec.stopIndex ? watch.rnHitTime
                    : watch.levelAt(Math.min(index, Math.max(0, spec.levelCount() - 1)));
            if (Double.isFinite(exit) && leg > 0 && (stop == 0 || leg <= stop)) {
                // an exit touched at the same time as the stop counts as the exit
                total += sign * (exit - spec.startPrice);
            } else if (stop > 0) {
                // With the stop touched, this contract's move runs to stopPrice.
                total += sign * (spec.stopPrice - spec.startPrice);
            } else if (status == WatchState.WatchStatus.DAY_END && Double.isFinite(watch.estimate)) {
                total += sign * (watch.estimate - spec.startPrice);
            } else {
                // One unresolved contract makes the whole total NaN.
                return Double.NaN;
            }
        }
        return total;
    }

    /** Where a classification came from. */
    public enum Source {
        MEASURED_LIVE, MEASURED_REPLAY, ENTERED, NONE
    }

    /** The outcome of a classification. */
    public enum Result {
        WINNER, LOSER, UNKNOWN
    }

    /**
     * Why a classification has no result or no amount.
     */
    public enum Detail {
        NONE, WATCHING, PIPPER_CLOSED, DAY_END_NOT_REACHED, LATE,
        REPLAY_MOVED_BACK, INSTRUMENT_CLOSED, CONNECTION_LOST, NO_LEVELS,
        LEVELS_CHANGED, OLDER_ROW, CAPACITY, LEVELS_DO_NOT_FIT, NOT_MEASURED,
        ENTERED_UNKNOWN
    }

    public static final class Classification {
        public final Result result;
        public final double pnl;
        public final double rMultiple;
        public final Source source;
        public final Detail detail;

        Classification(Result result, double pnl, double rMultiple, Source source, Detail detail) {
            this.result = result;
            this.pnl = pnl;
            this.rMultiple = rMultiple;
            this.source = source;
            this.detail = detail;
        }

        public boolean hasPnl() {
            return Double.isFinite(pnl);
        }

        /** The P&L amount when {@code dollars} is set, else the R multiple. */
        public double valueFor(boolean dollars) {
            return dollars ? pnl : rMultiple;
        }
    }
}

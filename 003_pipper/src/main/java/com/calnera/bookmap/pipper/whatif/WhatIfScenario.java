package com.calnera.bookmap.pipper.whatif;

import com.calnera.bookmap.pipper.analytics.chart.OutcomeClassifier;
import com.calnera.bookmap.pipper.analytics.chart.TradeStatistics2;
import com.calnera.bookmap.pipper.analytics.chart.TradeStatus;
import com.calnera.bookmap.pipper.analytics.chart.TradeSummary;
import com.calnera.bookmap.pipper.metrics.RatioMath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One what-if adjustment scenario plus the engine that applies it to a
 * trade list.
 *
 * An immutable value: the four dials, each a percent up to its limit.
 * {@link #apply(List, TradeStatistics2.FeeBasis)} works on a copy of the
 * trade list - the caller's list is never touched.
 *
 * An unadjusted dial touches nothing. Application order is full stops,
 * then error losses, then winners, then win rate.
 */
public final class WhatIfScenario {

    /** The four dials, in panel order. */
    public enum Adjustment { FULL_STOPS, ERROR_LOSSES, WINNERS, WIN_RATE }

    /** Maximum usable percent per dial. */
    public static final int[] MAX_LIMITS = {100, 100, 50, 25};

    /** Percent per slider step for each dial. */
    public static final int[] STEP_SIZES = {5, 5, 5, 1};

    /**
     * Slot indexes into counts. They must match the Adjustment ordinals and the order of
     * MAX_LIMITS and STEP_SIZES, because get() and with() index by ordinal.
     */
    private static final int FULL_STOPS = 0;
    private static final int ERROR_LOSSES = 1;
    private static final int WINNERS = 2;
    private static final int WIN_RATE = 3;

    /** No adjustments. */
    public static final WhatIfScenario EMPTY = new WhatIfScenario(new int[4]);

    /**
     * Always four entries, each either 0 or between 1 and that dial's MAX_LIMITS value.
     */
    private final int[] counts = new int[4];

    private WhatIfScenario(int[] counts) {
        for (int i = 0; i < 4; i++) {
            // A null or short array pads the missing dials with zero.
            int requested = counts == null || i >= counts.length ? 0 : counts[i];
            // An out-of-range percent becomes zero rather than being clamped. For example, WINNERS
            // at 60 (limit 50) becomes 0, not 50.
            this.counts[i] = requested <= 0 || requested > MAX_LIMITS[i] ? 0 : requested;
        }
    }

    /** Build a scenario from the four percents (one out of its range becomes zero). */
    public static WhatIfScenario of(int percentFullStops, int percentErrorLosses,
            int percentWinners, int percentWinRate) {
        return new WhatIfScenario(new int[] {
                percentFullStops, percentErrorLosses, percentWinners, percentWinRate });
    }

    public int get(Adjustment dial) {
        return counts[dial.ordinal()];
    }

    public WhatIfScenario with(Adjustment dial, int percent) {
        // The clone leaves this instance unchanged, and the constructor re-checks the new percent
        // against its limit.
        int[] next = counts.clone();
        next[dial.ordinal()] = percent;
        return new WhatIfScenario(next);
    }

    /** True when at least one dial is above zero. */
    public boolean isActive() {
        for (int count : counts) {
            if (count > 0) {
                return true;
            }
        }
        return false;
    }

    public int countActive() {
        int n = 0;
        for (int count : counts) {
            if (count > 0) {
                n++;
            }
        }
        return n;
    }

    @Override
    public boolean equals(Object other) {
        // Equality is by the four dial values only. The panel relies on it to skip change
        // callbacks when nothing moved.
        return other instanceof WhatIfScenario && Arrays.equals(counts,
                ((WhatIfScenario) other).counts);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(counts);
    }

    /** The adjusted trades, the per-bullet counts, and the win-rate result. */
    public static final class Outcome {
        private final List<TradeSummary> trades;
        private final int[] counts;
        private final double average;

        Outcome(List<TradeSummary> trades, int[] counts, double average) {
            // This is a read-only view of the list built in apply, not a copy. The counts array is
            // cloned so later writes to it don't leak in.
            this.trades = Collections.unmodifiableList(trades);
            this.counts = counts.clone();
            this.average = average;
        }

        public List<TradeSummary> trades() {
            return trades;
        }

        /** How many flagged trades the full-stops dial could act on. */
        public int candidateCount() {
            return counts[0];
        }

        /** How many of them the fraction actually cut. */
        public int appliedStops() {
            return counts[1];
        }

        /** How many trades had no locked plan and were skipped. */
        public int skippedCount() {
            return counts[2];
        }

        public int lossAdjusted() {
            return counts[3];
        }

        public int winnerAdjusted() {
            return counts[4];
        }

        public int totalCount() {
            return counts[5];
        }

        public int lossCount() {
            return counts[6];
        }

        public int rescaledCount() {
            return counts[7];
        }

        /**
         * The average winner's net value, or NaN when no win-rate dial was
         * set or no winner qualified.
         */
        public double average() {
            return average;
        }
    }

    /** Apply the scenario to a defensive copy of the trades. */
    public Outcome apply(List<TradeSummary> trades, TradeStatistics2.FeeBasis basis) {
        List<TradeSummary> out = new ArrayList<>();
        // A null list acts as empty, and null entries are dropped. Later steps never see a null
        // trade, and totalCount excludes the nulls.
        for (TradeSummary trade : trades == null ? Collections.<TradeSummary>emptyList() : trades) {
            if (trade != null) {
                out.add(trade);
            }
        }
        // Slots 0 to 7 map to the Outcome accessors in order: candidates, applied stops, skipped,
        // loss adjusted, winner adjusted, total, losses, rescaled.
        int[] counts = new int[8];
        double average = Double.NaN;
        // Order matters. Each step reads the trades as the earlier steps rewrote them, so the
        // win-rate average includes winners already enlarged by the winners dial.
        if (this.counts[FULL_STOPS] > 0) {
            applyFullStops(out, counts);
        }
        if (this.counts[ERROR_LOSSES] > 0) {
            applyErrorLosses(out, basis, counts);
        }
        if (this.counts[WINNERS] > 0) {
            applyWinners(out, basis, counts);
        }
        if (this.counts[WIN_RATE] > 0) {
            average = applyWinRate(out, basis, counts);
        }
        return new Outcome(out, counts, average);
    }

    // --- Bullet 1: full stops. --------------------------------------------

    private void applyFullStops(List<TradeSummary> trades, int[] counts) {
        List<Integer> candidates = new ArrayList<>();
        for (int i = 0; i < trades.size(); i++) {
            TradeSummary trade = trades.get(i);
            // Every trade without a locked plan is counted as skipped, flagged or not.
            if (trade.flagStatus().status() != TradeStatus.MEASURED_LOCKED_PLAN) {
                counts[2]++; // skipped - no locked plan
            } else if (trade.flagStatus().isFlagged()) {
                candidates.add(i);
            }
        }
        counts[0] = candidates.size();
        // Rounds half up. For example, 7 candidates at 50% gives round(3.5) = 4 trades cut.
        int number = (int) Math.round(counts[0] * this.counts[FULL_STOPS] / 100.0);
        // Highest trade id first, ties by symbol.
        candidates.sort(Comparator
                .comparingLong((Integer i) -> -trades.get(i).getSequence())
                .thenComparing(i -> trades.get(i).symbol(),
                        Comparator.nullsFirst(String::compareTo)));
        for (int j = 0; j < number; j++) {
            int index = candidates.get(j);
            TradeSummary trade = trades.get(index);
            trades.set(index, RiskPlan.rebuildWithFlags(trade, 0, 0, 0, false, null, Double.NaN));
            counts[1]++;
        }
    }

    // --- Bullet 2: shrink the error losses. --------------------------------

    private void applyErrorLosses(List<TradeSummary> trades, TradeStatistics2.FeeBasis basis,
            int[] counts) {
        // At 40% the factor is 0.6, so a value of -100 becomes -60.
        double factor = 1.0 - this.counts[ERROR_LOSSES] / 100.0;
        for (int i = 0; i < trades.size(); i++) {
            TradeSummary trade = trades.get(i);
            double error = RiskPlan.levelOrNaN(trade.grossPnl());
            // A NaN level fails error < 0, so trades without a usable level are left alone.
            if (!trade.context().reasons().isEmpty() && error < 0 && isLoss(trade, basis)) {
                trades.set(i, RiskPlan.rebuild(trade, Double.isFinite(trade.pnlValue())
                        ? trade.pnlValue() * factor : Double.NaN, error * factor, 0));
                counts[3]++;
            }
        }
    }

    // --- Bullet 3: make the winners larger. --------------------------------

    private void applyWinners(List<TradeSummary> trades, TradeStatistics2.FeeBasis basis,
            int[] counts) {
        // At 20% the factor is 1.2, so a value of 50 becomes 60.
        double factor = 1.0 + this.counts[WINNERS] / 100.0;
        for (int i = 0; i < trades.size(); i++) {
            TradeSummary trade = trades.get(i);
            double plan = RiskPlan.levelOrNaN(trade.grossPnl());
            if (Double.isFinite(plan) && outcomeOf(trade, basis) == OutcomeClassifier.Outcome.WIN) {
                trades.set(i, RiskPlan.rebuild(trade, Double.isFinite(trade.pnlValue())
                        ? trade.pnlValue() * factor : Double.NaN, plan * factor, 0));
                counts[4]++;
            }
        }
    }

    // --- Bullet 4: turn losses, lowest net first, into an average winner. --

    private double applyWinRate(List<TradeSummary> trades, TradeStatistics2.FeeBasis basis,
            int[] counts) {
        double winSum = 0;
        double winValueSum = 0;
        double rSum = 0;
        int winNets = 0;
        int winValues = 0;
        int rValues = 0;
        List<Integer> losers = new ArrayList<>();
        Map<Integer, Double> net = new HashMap<>();
        for (int i = 0; i < trades.size(); i++) {
            TradeSummary trade = trades.get(i);
            double trade_pnl = TradeStats.pnlOf(trade, basis);
            OutcomeClassifier.Outcome outcome = outcomeOf(trade, basis);
            if (outcome == OutcomeClassifier.Outcome.WIN && Double.isFinite(trade_pnl)) {
                winSum += trade_pnl;
                winNets++;
                if (Double.isFinite(trade.pnlValue())) {
                    winValueSum += trade.pnlValue();
                    winValues++;
                }
                double r = realizedR(trade);
                if (Double.isFinite(r)) {
                    rSum += r;
                    rValues++;
                }
            } else if (outcome == OutcomeClassifier.Outcome.LOSS && Double.isFinite(trade_pnl)
                    && Double.isFinite(RiskPlan.levelOrNaN(trade.grossPnl()))) {
                losers.add(i);
                net.put(i, trade_pnl);
            }
        }
        counts[5] = trades.size();
        counts[6] = losers.size();
        // Without any finite winner value, no loser is changed. The method returns the average
        // net, or NaN with no winners. Slots 5 and 6 are still filled.
        if (winNets == 0 || winValues == 0) {
            return winNets == 0 ? Double.NaN : winSum / winNets;
        }
        double averageNet = winSum / winNets;
        double averageValue = winValueSum / winValues;
        double averageR = rValues == 0 ? Double.NaN : rSum / rValues;
        // The count is a percent of all trades, capped by the number of losers. For example, 40
        // trades at 10% gives 4, or 3 if only 3 losers qualify.
        int number = Math.min(losers.size(),
                (int) Math.round(trades.size() * this.counts[WIN_RATE] / 100.0));
        // Lowest (most negative) net first, with ties broken by symbol and null symbols first.
        losers.sort(Comparator.<Integer>comparingDouble(net::get)
                .thenComparing(i -> trades.get(i).symbol(), Comparator.nullsFirst(String::compareTo)));
        for (int j = 0; j < number; j++) {
            int index = losers.get(j);
            TradeSummary trade = trades.get(index);
            double error = RiskPlan.levelOrNaN(trade.grossPnl());
            // For example, averageNet 50, error -30 and net -40 give 50 + (-30 - -40) = 60.
            double newNet = averageNet + (error - net.get(index));
            double plan = trade.planMeasure().status() == TradeStatus.MEASURED_LOCKED_PLAN
                    ? trade.planMeasure().value() : Double.NaN;
            // Scales average R by this trade's plan and count when all three are usable. Otherwise
            // it falls back to the plain average winner value.
            double newValue = Double.isFinite(averageR) && Double.isFinite(plan) && plan > 0
                    && trade.tradeCount() > 0 ? averageR * plan * trade.tradeCount() : averageValue;
            trades.set(index, RiskPlan.rebuildWithFlags(trade, newValue, newNet, 0, false, true,
                    Double.NaN));
            counts[7]++;
        }
        // Returned even when no loser was converted.
        return averageNet;
    }

    /**
     * NaN unless both the plan and the count statuses qualify, so such trades stay out of the R
     * average.
     */
    private static double realizedR(TradeSummary trade) {
        // Only for trades with a locked plan and a resolved count.
        return trade.planMeasure().status() == TradeStatus.MEASURED_LOCKED_PLAN
                && trade.countStatus() == TradeStatus.RESOLVED
                ? RatioMath.perContract(trade.pnlValue(), trade.planMeasure().value(),
                trade.tradeCount()) : Double.NaN;
    }

    private static OutcomeClassifier.Outcome outcomeOf(TradeSummary trade,
            TradeStatistics2.FeeBasis basis) {
        return OutcomeClassifier.resolveTradeBasis(TradeStats.toCalcBasis(basis), trade).getOutcome();
    }

    private static boolean isLoss(TradeSummary trade, TradeStatistics2.FeeBasis basis) {
        return outcomeOf(trade, basis) == OutcomeClassifier.Outcome.LOSS;
    }

    /**
     * The number a percent picks out of a total, at most {@code maxCount};
     * negative inputs count as zero.
     */
    public static int clampCount(int candidateTotal, int maxCount, int percent) {
        int total = Math.max(0, candidateTotal);
        int ceiling = Math.max(0, maxCount);
        // For example, total 10, max 3 and 45% give round(4.5) = 5, which is capped to 3.
        int wanted = (int) Math.round(total * Math.max(0, percent) / 100.0);
        return Math.min(ceiling, wanted);
    }
}

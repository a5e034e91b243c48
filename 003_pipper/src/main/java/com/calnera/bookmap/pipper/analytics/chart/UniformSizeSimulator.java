/*
 * Scales each trade's resolved gross P&L to one hypothetical size and totals it against the
 * observed gross. simulate puts every trade in exactly one of four buckets: missing dollars,
 * missing size, too large, or used. Only used trades add to the two running sums. If nothing was
 * used or a running sum overflowed, both totals become NaN. UniformSizeResult then derives the
 * difference, and UniformSizePanel displays it.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import java.util.Collections;
import java.util.List;

/** Deterministically scales only resolved gross dollar P&L. */
public final class UniformSizeSimulator {
    public static final String DISCLAIMER =
            "Assumes every observed realized fill scales proportionally with identical fills, slippage and market impact. "
                    + "Gross P&L only; not a forecast or advice.";
    public static final int MAX_TARGET_SIZE = 10_000;

    private UniformSizeSimulator() {}

    public static UniformSizeResult simulate(List<TradeSummary> trades, int targetSize) {
        // Same 1 to 10,000 range as the panel's spinner.
        if (targetSize < 1 || targetSize > MAX_TARGET_SIZE) {
            throw new IllegalArgumentException("targetSize");
        }
        // A null list counts as empty, giving zero trades and NaN totals.
        List<TradeSummary> source = trades == null ? Collections.emptyList() : trades;
        int total = 0;
        int used = 0;
        int noDollars = 0;
        int noSize = 0;
        int tooLarge = 0;
        double observed = 0;
        double hypothetical = 0;
        boolean safe = true;
        for (TradeSummary trade : source) {
            total++;
            // Checks run in order, so a trade missing both dollars and count is counted only under
            // noDollars.
            if (trade == null
                    || trade.grossPnl().status() != TradeStatus.RESOLVED
                    || !Double.isFinite(trade.grossPnl().value())) {
                noDollars++;
                continue;
            }
            if (trade.countStatus() != TradeStatus.RESOLVED || trade.tradeCount() < 1) {
                noSize++;
                continue;
            }
            // The gross is divided per unit, then multiplied by the target size. A gross of 150 with
            // a count of 3 at target 10 gives 150 / 3 * 10 = 500. Since the count is at least 1,
            // the divided value never exceeds the gross in size.
            double scaled = trade.grossPnl().value() / trade.tradeCount() * targetSize;
            // A single overflowing product, such as gross 1e308 over count 1 at target 10, is
            // excluded but leaves safe set, so the other trades still produce totals.
            if (!Double.isFinite(scaled)) {
                tooLarge++;
                continue;
            }
            double nextObserved = observed + trade.grossPnl().value();
            double nextHypothetical = hypothetical + scaled;
            // An overflowing running sum skips the trade and clears safe. Counting continues, but
            // both totals are set to NaN at the end.
            if (!Double.isFinite(nextObserved) || !Double.isFinite(nextHypothetical)) {
                tooLarge++;
                safe = false;
                continue;
            }
            observed = nextObserved;
            hypothetical = nextHypothetical;
            used++;
        }
        if (used == 0 || !safe) {
            observed = Double.NaN;
            hypothetical = Double.NaN;
        }
        return new UniformSizeResult(targetSize, total, used, noDollars, noSize, tooLarge, observed, hypothetical);
    }

    public static final class UniformSizeResult {
        private final int targetSize;
        private final int tradeCount;
        private final int usedCount;
        private final int noDollarsCount;
        private final int noSizeCount;
        private final int tooLargeCount;
        private final double observedPnl;
        private final double hypotheticalPnl;
        private final double difference;

        UniformSizeResult(int targetSize, int tradeCount, int usedCount, int noDollarsCount, int noSizeCount,
                int tooLargeCount, double observedPnl, double hypotheticalPnl) {
            this.targetSize = targetSize;
            this.tradeCount = tradeCount;
            this.usedCount = usedCount;
            this.noDollarsCount = noDollarsCount;
            this.noSizeCount = noSizeCount;
            this.tooLargeCount = tooLargeCount;
            this.observedPnl = observedPnl;
            this.hypotheticalPnl = hypotheticalPnl;
            // NaN on either side, as after zero used trades or an overflowing sum, makes the
            // difference NaN as well.
            this.difference = Double.isFinite(observedPnl) && Double.isFinite(hypotheticalPnl)
                    ? hypotheticalPnl - observedPnl
                    : Double.NaN;
        }

        public int getTargetSize() { return targetSize; }
        public int getTradeCount() { return tradeCount; }
        public int getUsedCount() { return usedCount; }
        public int getNoDollarsCount() { return noDollarsCount; }
        public int getNoSizeCount() { return noSizeCount; }
        public int getTooLargeCount() { return tooLargeCount; }
        public double getObservedPnl() { return observedPnl; }
        public double getHypotheticalPnl() { return hypotheticalPnl; }
        public double getDifference() { return difference; }
        public String getDisclaimer() { return DISCLAIMER; }
        public ScenarioTypes.ScenarioKind getAssumption() { return ScenarioTypes.ScenarioKind.QUALIFIED_UNIFORM_SIZE; }
    }
}

/*
 * Counts trades by win, loss and breakeven outcome and sums their PnL under a chosen fee basis,
 * using OutcomeClassifier to classify each trade. Builder accumulates one trade at a time, and
 * build() copies the totals into an immutable TradeStats.
 */
package com.calnera.bookmap.pipper.whatif;

import com.calnera.bookmap.pipper.analytics.chart.OutcomeClassifier;
import com.calnera.bookmap.pipper.analytics.chart.TradeStatistics2;
import com.calnera.bookmap.pipper.analytics.chart.TradeSummary;
import com.calnera.bookmap.pipper.fees.NetPnlCalculator;

public final class TradeStats {
    /**
     * Empty GROSS totals: all counts are zero and the PnL sum is NaN.
     */
    public static final TradeStats GROSS_TOTALS = new Builder(TradeStatistics2.FeeBasis.GROSS).build();

    private final int count;
    private final int wins;
    private final int losses;
    private final int breakevens;
    private final int pnlCount;
    private final double pnlSum;

    private TradeStats(Builder builder) {
        this.count = builder.count;
        this.wins = builder.wins;
        this.losses = builder.losses;
        this.breakevens = builder.breakevens;
        this.pnlCount = builder.pnlCount;
        // With no PnL values the sum is NaN rather than 0.
        this.pnlSum = builder.pnlCount > 0 ? builder.pnlSum : Double.NaN;
    }

    public int getCount() {
        return this.count;
    }

    public int getWins() {
        return this.wins;
    }

    public int getLosses() {
        return this.losses;
    }

    public int getBreakevens() {
        return this.breakevens;
    }

    public int getPnlCount() {
        return this.pnlCount;
    }

    public double getPnlSum() {
        return this.pnlSum;
    }

    /**
     * Breakevens are left out, so 3 wins, 1 loss and 2 breakevens give 0.75; with no wins or
     * losses the rate is NaN.
     */
    public double getWinRate() {
        return this.wins + this.losses > 0 ? (double) this.wins / (double) (this.wins + this.losses) : Double.NaN;
    }

    static double pnlOf(TradeSummary trade, TradeStatistics2.FeeBasis basis) {
        OutcomeClassifier.OutcomeResult result = OutcomeClassifier.resolveTradeBasis(toCalcBasis(basis), trade);
        return result.hasValue() ? result.getValue() : Double.NaN;
    }

    /**
     * Any basis other than the two net ones, null included, maps to GROSS.
     */
    static NetPnlCalculator.PnlBasis toCalcBasis(TradeStatistics2.FeeBasis basis) {
        return basis == TradeStatistics2.FeeBasis.NET_AFTER_RESOLVED_FEES
                ? NetPnlCalculator.PnlBasis.NET_AFTER_RESOLVED_FEES
                : basis == TradeStatistics2.FeeBasis.NET_ESTIMATE_CURRENT_PROFILES
                    ? NetPnlCalculator.PnlBasis.NET_ESTIMATE_CURRENT_PROFILES
                    : NetPnlCalculator.PnlBasis.GROSS;
    }

    public static final class Builder {
        private final NetPnlCalculator.PnlBasis basis;
        private int count;
        private int wins;
        private int losses;
        private int breakevens;
        private int pnlCount;
        private double pnlSum;

        public Builder(TradeStatistics2.FeeBasis basis) {
            this.basis = toCalcBasis(basis);
        }

        /**
         * Null trades are skipped entirely. Every other trade raises count, even when its outcome
         * is none of the three. Its PnL is added only when the running sum stays finite; a value
         * that would make the sum infinite or NaN is dropped without raising pnlCount, so pnlCount
         * can be below count.
         */
        public Builder add(TradeSummary trade) {
            if (trade == null) {
                return this;
            }
            this.count += 1;
            OutcomeClassifier.OutcomeResult result = OutcomeClassifier.resolveTradeBasis(this.basis, trade);
            if (result.getOutcome() == OutcomeClassifier.Outcome.WIN) {
                this.wins += 1;
            } else if (result.getOutcome() == OutcomeClassifier.Outcome.LOSS) {
                this.losses += 1;
            } else if (result.getOutcome() == OutcomeClassifier.Outcome.BREAKEVEN) {
                this.breakevens += 1;
            }
            if (result.hasValue()) {
                double sum = this.pnlSum + result.getValue();
                if (Double.isFinite(sum)) {
                    this.pnlSum = sum;
                    this.pnlCount += 1;
                }
            }
            return this;
        }

        public TradeStats build() {
            return new TradeStats(this);
        }
    }
}

package com.calnera.bookmap.pipper.whatif;

import com.calnera.bookmap.pipper.analytics.chart.TradeStatistics2;
import com.calnera.bookmap.pipper.analytics.chart.TradeStats.DrawdownSummary;
import com.calnera.bookmap.pipper.analytics.chart.TradeStatus;
import com.calnera.bookmap.pipper.analytics.chart.TradeSummary;

import java.util.List;

/**
 * One trade set's figures for the What-If cards: the analytics summary, the drawdown, the rate
 * of full stops among locked plans, and the average win and loss.
 */
final class TradeReport {

    private TradeReport() {
    }

    static Summary summarize(List<TradeSummary> trades, TradeStatistics2.FeeBasis basis) {
        return new Summary(trades, basis);
    }

    /** The figures of one trade set. */
    static final class Summary {
        private final TradeStatistics2.TradeSummary context;
        private final DrawdownSummary drawdown;
        private final int measured;
        private final int fullStops;

        Summary(List<TradeSummary> trades, TradeStatistics2.FeeBasis basis) {
            context = TradeStatistics2.summarize(trades, basis);
            drawdown = com.calnera.bookmap.pipper.analytics.chart.TradeStats
                    .buildReport(trades, TradeStats.toCalcBasis(basis)).getDrawdown();
            int m = 0, f = 0;
            for (TradeSummary t : trades) {
                if (t.flagStatus().flagStatus() != TradeStatus.MEASURED_LOCKED_PLAN) continue;
                m++;
                if (t.flagStatus().flag()) f++;
            }
            measured = m;
            fullStops = f;
        }

        TradeStatistics2.TradeSummary context() { return context; }

        /** Holds the drawdown, read by {@code report()}. */
        Summary planSummary() { return this; }

        DrawdownSummary report() { return drawdown; }

        /** Full stops among the locked plans. */
        Rate lockedPlan() { return new Rate(measured > 0 ? (double) fullStops / measured : Double.NaN, measured); }

        /** Average win and loss, with their counts. */
        PnlStats pnlStats() { return new PnlStats(context); }
    }

    /** A rate and the count it is taken over. */
    static final class Rate {
        private final double rate;
        private final int count;

        Rate(double rate, int count) {
            this.rate = rate;
            this.count = count;
        }

        double rate() { return rate; }

        int count() { return count; }
    }

    /** Average win over the wins ({@code average()}, {@code count()}) and average loss over the losses ({@code averageLoss()}, {@code lossCount()}). */
    static final class PnlStats {
        private final TradeStatistics2.TradeSummary context;

        PnlStats(TradeStatistics2.TradeSummary context) {
            this.context = context;
        }

        double average() { return context.averageWin(); }

        int count() { return context.outcomes().wins(); }

        double averageLoss() { return context.averageLoss(); }

        int lossCount() { return context.outcomes().losses(); }
    }
}

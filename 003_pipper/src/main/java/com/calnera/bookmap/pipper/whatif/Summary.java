package com.calnera.bookmap.pipper.whatif;

import com.calnera.bookmap.pipper.analytics.chart.TradeStats.DrawdownSummary;
import com.calnera.bookmap.pipper.analytics.chart.TradeStatistics2;
import com.calnera.bookmap.pipper.analytics.chart.TradeStatistics2.FeeBasis;
import com.calnera.bookmap.pipper.analytics.chart.TradeStatus;
import com.calnera.bookmap.pipper.analytics.chart.TradeSummary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A 'What If' rules comparison: the same metrics computed over a primary and a counterfactual
 * trade set, side by side.
 */
public final class Summary {

    /** Every tile the panel shows, in display order. */
    public enum Metric {
        TRADES, WIN_RATE, PNL, MAX_DRAWDOWN, PROFIT_FACTOR, EXPECTANCY,
        AVG_R, RISK_NEUTRAL_RATE, FULL_STOP_RATE, AVG_WIN, AVG_LOSS, AVG_STOP,
        RISK_PER_TRADE
    }

    /** How a metric's value renders. */
    public enum Unit { COUNT, PERCENT, MONEY, RATIO, R, POINTS }

    /** One metric value, the number of trades it covers, and the size of the trade set. */
    public static final class Value {
        private final double primary;
        /**
         * How many trades the value covers. This can be less than total when some trades lack the
         * underlying field.
         */
        private final int present;
        private final int total;

        Value(final double primary, final int present, final int total) {
            // Infinite and NaN inputs are both stored as NaN, so isPresent and difference treat
            // every unusable value the same way. An infinite ratio, for example, reads as absent.
            this.primary = Double.isFinite(primary) ? primary : Double.NaN;
            this.present = present;
            this.total = total;
        }

        public double getPrimary() { return primary; }
        /** False when the value is not finite. */
        public boolean isPresent() { return Double.isFinite(primary); }
        public int getPresent() { return present; }
        public int getTotal() { return total; }
    }

    /** One tile: a metric name, its unit, the pair's values, and whether either side mixes stop plans. */
    public static final class MetricRow {
        private final Metric metric;
        private final Unit unit;
        private final Value primary;
        private final Value counterfactual;
        private final boolean higherIsBetter;

        MetricRow(final Metric metric, final Unit unit, final Value primary,
                  final Value counterfactual, final boolean higherIsBetter) {
            this.metric = metric;
            this.unit = unit;
            this.primary = primary;
            this.counterfactual = counterfactual;
            this.higherIsBetter = higherIsBetter;
        }

        public Metric getMetric() { return metric; }
        public Unit getUnit() { return unit; }
        public Value getPrimary() { return primary; }
        public Value getCounterfactual() { return counterfactual; }
        public boolean isHigherBetter() { return higherIsBetter; }

        /** The counterfactual value minus the primary value.
         *
         * @return the delta, or NaN when either value is missing*/
        public double difference() {
            // A value on only one side never produces a delta.
            if (!primary.isPresent() || !counterfactual.isPresent()) {
                return Double.NaN;
            }
            return counterfactual.getPrimary() - primary.getPrimary();
        }

        /** @return whether the difference is finite and not zero at the unit's precision.*/
        public boolean hasSignificantChange() {
            final double delta = difference();
            // The zero test depends on the unit, so a difference that rounds to zero at the unit's
            // precision is not reported as a change.
            return Double.isFinite(delta) && !WhatIfText.isZeroByKind(unit, delta);
        }
    }

    /** Fee totals of both trade sets; absent under the GROSS basis. */
    public static final class Comparison {
        private final Value primary;
        private final Value counterfactual;

        Comparison(final Value primary, final Value counterfactual) {
            this.primary = primary;
            this.counterfactual = counterfactual;
        }

        public Value getPrimary() { return primary; }
        public Value getCounterfactual() { return counterfactual; }
    }

    private final List<MetricRow> metrics;
    private final Comparison comparison;

    private Summary(final List<MetricRow> metrics, final Comparison comparison) {
        // Rows arrive in Metric declaration order, one per metric; metricRow depends on that.
        this.metrics = Collections.unmodifiableList(metrics);
        this.comparison = comparison;
    }

    public List<MetricRow> getMetrics() { return metrics; }

    /**
     * The index equals the ordinal only because of() adds exactly one row per Metric, in values()
     * order. Skipping or reordering rows there breaks this lookup.
     */
    public MetricRow metricRow(final Metric metric) { return metrics.get(metric.ordinal()); }

    /** The fee comparison; null under the GROSS basis. */
    public Comparison getComparison() { return comparison; }

    /**
     * Summarizes the supplied trades.
     *
     * @param liveTrades the primary trade set, or null for none
     * @param ifHitTrades the counterfactual trade set, or null for none
     * @param basis commission basis of every money figure
     * @return the comparison; never null
     */
    public static Summary of(final List<TradeSummary> liveTrades,
                             final List<TradeSummary> ifHitTrades,
                             final TradeStatistics2.FeeBasis basis) {
        // A null list becomes an empty set. Each side builds its report once, and every metric
        // reads from it.
        final SideStats primary = new SideStats(liveTrades, basis);
        final SideStats counterfactual = new SideStats(ifHitTrades, basis);
        // If either side mixes plans, the stop-measure metrics are unusable on both sides.
        final boolean measureMixed = primary.measureMixed || counterfactual.measureMixed;
        final List<MetricRow> rows = new ArrayList<>();
        // This must stay one row per Metric, in declaration order, for metricRow to work.
        for (Metric metric : Metric.values()) {
            rows.add(new MetricRow(metric, unitFor(metric), primary.valueFor(metric),
                    counterfactual.valueFor(metric), measureMixed));
        }
        // Under GROSS there are no fees to compare, so callers must handle null.
        final Comparison comparison = basis == FeeBasis.GROSS ? null
                : new Comparison(primary.pnl(), counterfactual.pnl());
        return new Summary(rows, comparison);
    }

    /** Fixed per metric, not per value. */
    static Unit unitFor(final Metric metric) {
        switch (metric) {
            case TRADES:
                return Unit.COUNT;
            case WIN_RATE:
            case RISK_NEUTRAL_RATE:
            case FULL_STOP_RATE:
                return Unit.PERCENT;
            case PNL:
            case MAX_DRAWDOWN:
            case EXPECTANCY:
            case AVG_WIN:
            case AVG_LOSS:
            case RISK_PER_TRADE:
                return Unit.MONEY;
            case PROFIT_FACTOR:
                return Unit.RATIO;
            case AVG_R:
                return Unit.R;
            case AVG_STOP:
                return Unit.POINTS;
            default:
                return Unit.MONEY;
        }
    }

    /** One trade set's metrics plus its fee total. */
    private static final class SideStats {
        final List<TradeSummary> trades;
        final FeeBasis basis;
        final TradeReport.Summary report;
        final TradeStatistics2.TradeSummary stats;
        final int count;
        /** True when measured, non-missed trades carry different plan ids. */
        final boolean measureMixed;

        SideStats(final List<TradeSummary> trades, final FeeBasis basis) {
            // For an empty set, count is 0 and every Value has total 0.
            this.trades = trades == null ? Collections.<TradeSummary>emptyList() : trades;
            this.basis = basis;
            this.report = TradeReport.summarize(this.trades, basis);
            this.stats = report.context();
            this.count = this.trades.size();
            String planId = null;
            boolean mixed = false;
            // A null plan id is replaced by the next id seen. Once an id is held, any different
            // id, including null, marks this side mixed.
            for (final TradeSummary trade : this.trades) {
                if (trade.planMeasure().status() == TradeStatus.MEASURED_LOCKED_PLAN && !WhatIfStats.isMissed(trade)) {
                    if (planId == null) { planId = trade.planId(); }
                    else if (!planId.equals(trade.planId())) { mixed = true; }
                }
            }
            this.measureMixed = mixed;
        }

        Value valueFor(final Metric metric) {
            switch (metric) {
                case TRADES:
                    // Every trade counts, so present and total both equal count.
                    return new Value(count, count, count);
                case WIN_RATE: {
                    // Only wins and losses count as covered; a trade counted as neither falls
                    // outside present.
                    final int outcomeTotal = stats.outcomes().wins() + stats.outcomes().losses();
                    return new Value(stats.outcomes().winRate(), outcomeTotal, count);
                }
                case PNL:
                    return new Value(stats.netMetric().value(), stats.netMetric().count(), count);
                case MAX_DRAWDOWN: {
                    final DrawdownSummary drawdown =
                            report.planSummary().report();
                    return new Value(
                            drawdown == null ? Double.NaN : drawdown.getMaxDrawdown(),
                            drawdown == null ? 0 : drawdown.getTradeCount(),
                            count);
                }
                case PROFIT_FACTOR:
                    return new Value(stats.profitFactor(), stats.netMetric().count(), count);
                case EXPECTANCY:
                    return new Value(stats.expectancy(), stats.netMetric().count(), count);
                case AVG_R:
                    return new Value(stats.planStats().averagePnl(), stats.planStats().measuredCount(), count);
                case RISK_NEUTRAL_RATE:
                    return new Value(stats.riskNeutralStats().flaggedRatio(), stats.riskNeutralStats().measuredCount(), count);
                case FULL_STOP_RATE:
                    return new Value(report.lockedPlan().rate(), report.lockedPlan().count(), count);
                case AVG_WIN:
                    return new Value(report.pnlStats().average(),
                            report.pnlStats().count(), count);
                case AVG_LOSS:
                    return new Value(report.pnlStats().averageLoss(),
                            report.pnlStats().lossCount(), count);
                case AVG_STOP:
                    return averageStop();
                case RISK_PER_TRADE:
                    return riskPerTrade();
                default:
                    // A metric without a case here reads as absent, with present 0.
                    return new Value(Double.NaN, 0, count);
            }
        }

        /** Mean stop measure over measured, non-missed trades; NaN with count 0 when plans
         * are mixed, NaN when no trade qualifies. */
        private Value averageStop() {
            double stopSum = 0.0; int stopCount = 0;
            for (final TradeSummary trade : trades) {
                if (trade.planMeasure().status() != TradeStatus.MEASURED_LOCKED_PLAN || WhatIfStats.isMissed(trade)) {
                    continue;
                }
                stopSum += trade.planMeasure().value(); stopCount++;
            }
            // With mixed plans the mean is NaN and present is 0, so stops measured under different
            // plans are never averaged together. For example, stops of 4 and 6 under one plan give
            // 5.0.
            final double mean = measureMixed || stopCount == 0 ? Double.NaN : stopSum / stopCount;
            return new Value(mean, measureMixed ? 0 : stopCount, count);
        }

        /** Mean of stop measure * trade count * scale * plan ratio over measured, non-missed trades
         * whose count is resolved and whose ratio is finite; NaN when none qualifies. */
        private Value riskPerTrade() {
            double sum = 0.0;
            int n = 0;
            for (final TradeSummary trade : trades) {
                if (trade.planMeasure().status() != TradeStatus.MEASURED_LOCKED_PLAN
                        || WhatIfStats.isMissed(trade)
                        || trade.countStatus() != TradeStatus.RESOLVED
                        || !Double.isFinite(trade.planRatio())) {
                    continue;
                }
                // For example, a measure of 2.0, trade count 3, scale 50 and ratio 0.5 give 150. A
                // product that overflows or is NaN is skipped on the next line.
                final double perTrade = trade.planMeasure().value()
                        * trade.tradeCount() * trade.getScale() * trade.planRatio();
                if (!Double.isFinite(perTrade)) { continue; }
                sum += perTrade;
                n++;
            }
            // The mean covers only qualifying trades, so n can be below count.
            return new Value(n == 0 ? Double.NaN : sum / n, n, count);
        }

        /** Sum of (beforeCost - netPnL) over this trade set; NaN + count 0 when none resolves. */
        Value pnl() {
            double feeSum = 0.0;
            int resolved = 0;
            for (final TradeSummary trade : trades) {
                // The fee is beforeCost minus net. For example, 120 before cost and 100 net give
                // 20 in fees. An unresolved gross P&L drops the trade.
                final double beforeCost = trade.grossPnl().status() == TradeStatus.RESOLVED
                        ? trade.grossPnl().value()
                        : Double.NaN;
                final double netPnl = TradeStats.pnlOf(trade, basis);
                if (!Double.isFinite(beforeCost) || !Double.isFinite(netPnl)) {
                    continue;
                }
                feeSum += beforeCost - netPnl;
                resolved++;
            }
            // When no trade resolves, the fee total reads as absent rather than as zero fees.
            return new Value(resolved == 0 ? Double.NaN : feeSum, resolved, count);
        }
    }
}

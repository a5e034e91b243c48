/*
 * Reduces a list of chart trade records to one immutable summary: outcome counts, gross,
 * recorded-net and selected-basis metrics, profit factor and averages, planned-stop and
 * risk-neutral statistics, and distinct active days. summarize makes one pass that builds sums and
 * counters, then a second pass that counts trades with a finite resolved gross value, and then
 * assembles the nested value types. The caller's FeeBasis decides which per-trade value drives the
 * selected-basis metric, expectancy and averages, and which PnL basis goes to OutcomeClassifier.
 * The gross and recorded-net metrics come out the same under every basis. The nested TradeSummary
 * shares its simple name with the record type in this package, so the record type is written fully
 * qualified.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import com.calnera.bookmap.pipper.fees.NetPnlCalculator;
import com.calnera.bookmap.pipper.metrics.RatioMath;
import com.calnera.bookmap.pipper.metrics.StopLevels;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Immutable aggregate statistics over trade records. */
public final class TradeStatistics2 {

    /**
     * The basis picks each trade's value. GROSS uses the grossPnl value, NET_AFTER_RESOLVED_FEES
     * uses the netPnl value, and NET_ESTIMATE_CURRENT_PROFILES uses rMultiple.
     */
    public enum FeeBasis {
        GROSS,
        NET_AFTER_RESOLVED_FEES,
        NET_ESTIMATE_CURRENT_PROFILES;

        /** Maps the calculator's PnL basis to a fee basis; anything else falls back to GROSS. */
        public static FeeBasis fromPricingModel(NetPnlCalculator.PnlBasis pricingBasis) {
            // Nested ternary: the two net calculator bases map to the same-named constants, and
            // GROSS, null or any other value yields GROSS.
            return pricingBasis == NetPnlCalculator.PnlBasis.NET_AFTER_RESOLVED_FEES
                    ? NET_AFTER_RESOLVED_FEES
                    : pricingBasis == NetPnlCalculator.PnlBasis.NET_ESTIMATE_CURRENT_PROFILES
                            ? NET_ESTIMATE_CURRENT_PROFILES : GROSS;
        }
    }

    /**
     * Outcome tallies under one fee basis. decided counts trades the classifier gave an outcome,
     * and total counts every record, so total minus decided is the open trades that the bounds
     * spread. The three source counters stay zero except under the estimate basis.
     */
    public static final class OutcomeCounts {
        private final String label;
        private final int wins;
        private final int losses;
        private final int draws;
        private final int decided;
        private final int total;
        private final int savedResolved;
        private final int filledDerived;
        private final int baselineEstimates;

        OutcomeCounts(String label, int wins, int losses, int draws, int decided, int total) {
            this(label, wins, losses, draws, decided, total, 0, 0, 0);
        }

        OutcomeCounts(String label, int wins, int losses, int draws, int decided, int total,
                int savedResolved, int filledDerived, int baselineEstimates) {
            this.label = label;
            this.wins = wins;
            this.losses = losses;
            this.draws = draws;
            this.decided = decided;
            this.total = total;
            this.savedResolved = savedResolved;
            this.filledDerived = filledDerived;
            this.baselineEstimates = baselineEstimates;
        }

        public String label() { return label; }

        public int wins() { return wins; }

        public int losses() { return losses; }

        public int draws() { return draws; }

        public int decided() { return decided; }

        public int total() { return total; }

        /** Net estimates taken from saved resolved values. */
        public int savedResolved() { return savedResolved; }

        /** Net estimates derived from fills. */
        public int filledDerived() { return filledDerived; }

        /** Net estimates based on the baseline round-trip estimate. */
        public int baselineEstimates() { return baselineEstimates; }

        /**
         * Draws are left out of both numerator and denominator; e.g. 3 wins, 1 loss and 2 draws
         * give 0.75, and the result is NaN with no wins or losses.
         */
        public double winRate() {
            return wins + losses > 0 ? (double) wins / (wins + losses) : Double.NaN;
        }

        /** Lowest win rate: every trade without a result counted as a loss; NaN with no trades. */
        public double lowerBound() {
            // Example: total 10 and decided 6, with 3 wins, 2 losses and 1 draw, gives 4 open
            // trades and 3/9 ≈ 0.33; the draw stays outside the denominator, and open is floored
            // at zero.
            int open = Math.max(0, total - decided);
            return wins + losses + open > 0 ? (double) wins / (wins + losses + open) : Double.NaN;
        }

        /** Highest win rate: every trade without a result counted as a win; NaN with no trades. */
        public double upperBound() {
            // With the same example, (3 + 4) / 9 ≈ 0.78.
            int open = Math.max(0, total - decided);
            return wins + losses + open > 0 ? (double) (wins + open) / (wins + losses + open) : Double.NaN;
        }
    }

    /**
     * A value with the number of trades behind it and the list size; the value is forced to NaN
     * when count is zero, so an empty metric never shows 0.
     */
    public static final class Metric {
        private final double value;
        private final int count;
        private final int total;

        /** Worst and best single-trade value behind the metric; NaN when not tracked. */
        private double lower = Double.NaN, upper = Double.NaN;

        Metric(double value, int count, int total) {
            this.value = count > 0 ? value : Double.NaN;
            this.count = count;
            this.total = total;
        }

        /**
         * At count zero lower and upper also become NaN, which replaces the infinite seeds that
         * summarize starts its min/max tracking with.
         */
        Metric(double value, int count, int total, double lower, double upper) {
            this(value, count, total);
            this.lower = count > 0 ? lower : Double.NaN;
            this.upper = count > 0 ? upper : Double.NaN;
        }

        public double lower() { return lower; }

        public double upper() { return upper; }

        public double value() { return value; }

        public int count() { return count; }

        public int total() { return total; }

        // Names the Stats selection listeners use.
        public double price() { return value; }
        public int kind() { return count; }
    }

    /**
     * Covers trades with a locked plan measure and a resolved count; measuredCount is how many
     * gave a finite per-contract value, and the stop and limit order counts add up to it.
     */
    public static final class PlanStats {
        private final double averagePnl;
        private final double averageNet;
        private final int measuredCount;
        private final int totalCount;
        private final int limitOrderCount;
        private final int stopOrderCount;

        PlanStats(double averagePnl, double averageNet, int measuredCount, int totalCount,
                int limitOrderCount, int stopOrderCount) {
            this.limitOrderCount = limitOrderCount;
            this.stopOrderCount = stopOrderCount;
            this.averagePnl = averagePnl;
            this.averageNet = averageNet;
            this.measuredCount = measuredCount;
            this.totalCount = totalCount;
        }

        public double averagePnl() { return averagePnl; }

        public double averageNet() { return averageNet; }

        public int measuredCount() { return measuredCount; }

        public int totalCount() { return totalCount; }

        public int limitOrderCount() { return limitOrderCount; }

        public int stopOrderCount() { return stopOrderCount; }
    }

    public static final class RiskNeutralStats {
        private final int flaggedCount;
        private final int measuredCount;
        private final int totalCount;

        RiskNeutralStats(int flaggedCount, int measuredCount, int totalCount) {
            this.flaggedCount = flaggedCount;
            this.measuredCount = measuredCount;
            this.totalCount = totalCount;
        }

        public int flaggedCount() { return flaggedCount; }

        public int measuredCount() { return measuredCount; }

        public int totalCount() { return totalCount; }

        /**
         * Share of risk-neutral measured trades that were flagged; e.g. 2 flagged of 8 measured
         * gives 0.25, and the result is NaN when none were measured.
         */
        public double flaggedRatio() {
            return measuredCount > 0 ? (double) flaggedCount / measuredCount : Double.NaN;
        }
    }

    /**
     * Result of summarize; it holds the values passed in and derives only tradesPerDay itself.
     */
    public static final class TradeSummary {
        private final int total;
        private final OutcomeCounts outcomes;
        private final Metric grossMetric;
        private final Metric netFeeMetric;
        private final Metric netMetric;
        private final double profitFactor;
        private final double expectancy;
        private final double averageWin;
        private final double averageLoss;
        private final double payoffRatio;
        private final PlanStats planStats;
        private final RiskNeutralStats riskNeutralStats;
        private final int activeDays;
        private final double tradesPerDay;

        TradeSummary(int total, OutcomeCounts outcomes, Metric grossMetric, Metric netFeeMetric,
                Metric netMetric, double profitFactor, double expectancy, double averageWin,
                double averageLoss, double payoffRatio, PlanStats planStats,
                RiskNeutralStats riskNeutralStats, int activeDays) {
            this.total = total;
            this.outcomes = outcomes;
            this.grossMetric = grossMetric;
            this.netFeeMetric = netFeeMetric;
            this.netMetric = netMetric;
            this.profitFactor = profitFactor;
            this.expectancy = expectancy;
            this.averageWin = averageWin;
            this.averageLoss = averageLoss;
            this.payoffRatio = payoffRatio;
            this.planStats = planStats;
            this.riskNeutralStats = riskNeutralStats;
            this.activeDays = activeDays;
            // Every trade counts toward tradesPerDay, even one whose duration was unresolved and
            // added no day; e.g. 12 trades over 4 days gives 3.0, and zero days gives NaN.
            this.tradesPerDay = activeDays > 0 ? (double) total / activeDays : Double.NaN;
        }

        public int total() { return total; }

        public OutcomeCounts outcomes() { return outcomes; }

        public Metric grossMetric() { return grossMetric; }

        public Metric netFeeMetric() { return netFeeMetric; }

        public Metric netMetric() { return netMetric; }

        public double profitFactor() { return profitFactor; }

        public double expectancy() { return expectancy; }

        public double averageWin() { return averageWin; }

        public double averageLoss() { return averageLoss; }

        public double payoffRatio() { return payoffRatio; }

        public PlanStats planStats() { return planStats; }

        public RiskNeutralStats riskNeutralStats() { return riskNeutralStats; }

        public int activeDays() { return activeDays; }

        public double tradesPerDay() { return tradesPerDay; }

        // Names the Stats selection listeners use: the trade count and the selected-basis P&L.
        public int index() { return total; }
        public Metric target() { return netMetric; }
    }

    private TradeStatistics2() {}

    /**
     * A null list is summarized as an empty one, giving zero counts and NaN for every metric,
     * ratio and average.
     */
    public static TradeSummary summarize(List<com.calnera.bookmap.pipper.analytics.chart.TradeSummary> trades, FeeBasis feeBasis) {
        List<com.calnera.bookmap.pipper.analytics.chart.TradeSummary> list = trades == null ? Collections.emptyList() : trades;
        int wins = 0, losses = 0, draws = 0, decided = 0;
        int resolvedProfitCount = 0;
        int savedResolvedNetCount = 0, filledDerivedNetCount = 0, baselineEstimateNetCount = 0;
        double grossSum = 0.0, recordedFeeSum = 0.0;
        int recordedFeeCount = 0;
        int limitOrderCount = 0, stopOrderCount = 0, planMeasured = 0;
        int riskFlagged = 0, riskMeasured = 0;
        // Min/max seeds start at opposite infinities so the first finite value replaces them;
        // Metric turns them into NaN when nothing was seen.
        double grossLow = Double.POSITIVE_INFINITY, grossHigh = Double.NEGATIVE_INFINITY;
        double netLow = Double.POSITIVE_INFINITY, netHigh = Double.NEGATIVE_INFINITY;
        double profitSum = 0.0, lossSum = 0.0, planPnlSum = 0.0, planProfitSum = 0.0, planLossSum = 0.0;
        int profitCount = 0, lossCount = 0, planProfitCount = 0, planLossCount = 0;
        Set<LocalDate> days = new HashSet<>();
        // Active days are calendar dates in New York time, so a trade at 23:30 ET and one at 00:30
        // ET the next morning count as two days.
        ZoneId etZone = ZoneId.of("America/New_York");
        for (com.calnera.bookmap.pipper.analytics.chart.TradeSummary record : list) {
            // This gross sum ignores the selected basis and takes every resolved, finite gross
            // value.
            if (record.grossPnl().status() == TradeStatus.RESOLVED
                    && Double.isFinite(record.grossPnl().value())) {
                grossSum += record.grossPnl().value();
                grossLow = Math.min(grossLow, record.grossPnl().value());
                grossHigh = Math.max(grossHigh, record.grossPnl().value());
            }
            // Recorded-net totals take every resolved, finite netPnl whatever the basis, and feed
            // netFeeMetric.
            if (record.netPnl().status() == TradeStatus.RESOLVED
                    && Double.isFinite(record.netPnl().value())) {
                recordedFeeSum += record.netPnl().value();
                recordedFeeCount++;
            }
            if (record.grossPnl().status() == TradeStatus.RESOLVED) {
            }
            com.calnera.bookmap.pipper.analytics.chart.TradeSummary.TradeOutcome outcome = record.outcome();
            double itemPnl;
            boolean itemMeasured;
            // Picks the per-trade value and whether it counts as measured under the chosen basis;
            // under the first two bases the status decides, and a non-finite value is filtered
            // later by the finite check.
            if (feeBasis == FeeBasis.GROSS) {
                itemPnl = record.grossPnl().value();
                itemMeasured = record.grossPnl().status() == TradeStatus.RESOLVED;
            } else if (feeBasis == FeeBasis.NET_AFTER_RESOLVED_FEES) {
                itemPnl = record.netPnl().value();
                itemMeasured = record.netPnl().status() == TradeStatus.RESOLVED;
            } else {
                itemPnl = record.rMultiple();
                // Under the estimate basis, "measured" means rMultiple is finite, and the P&L
                // status is not checked. The source counters only count measured trades.
                itemMeasured = Double.isFinite(itemPnl);
                if (itemMeasured) {
                    // A measureType outside these three cases adds to no source counter, though
                    // the trade still counts as measured.
                    switch (record.measureType()) {
                        case SAVED_RESOLVED:
                            savedResolvedNetCount++;
                            break;
                        case FILL_DERIVED_ESTIMATE:
                            filledDerivedNetCount++;
                            break;
                        case BASELINE_ROUND_TRIP_ESTIMATE:
                            baselineEstimateNetCount++;
                            break;
                        default:
                            break;
                    }
                }
            }
            // The net value is passed only when netPnl is resolved, and NaN otherwise.
            OutcomeClassifier.OutcomeResult result = OutcomeClassifier.resolveWithOverrides(
                    feeBasis == FeeBasis.GROSS
                            ? NetPnlCalculator.PnlBasis.GROSS
                            : feeBasis == FeeBasis.NET_AFTER_RESOLVED_FEES
                                    ? NetPnlCalculator.PnlBasis.NET_AFTER_RESOLVED_FEES
                                    : NetPnlCalculator.PnlBasis.NET_ESTIMATE_CURRENT_PROFILES,
                    record.pnlValue(),
                    outcome != com.calnera.bookmap.pipper.analytics.chart.TradeSummary.TradeOutcome.UNKNOWN,
                    record.netPnl().status() == TradeStatus.RESOLVED
                            ? record.netPnl().value() : Double.NaN,
                    record.rMultiple());
            // Only results with an outcome count as decided; an outcome that is neither WIN nor
            // LOSS counts as a draw.
            if (result.hasOutcome()) {
                decided++;
                if (result.getOutcome() == OutcomeClassifier.Outcome.WIN) wins++;
                else if (result.getOutcome() == OutcomeClassifier.Outcome.LOSS) losses++;
                else draws++;
            }
            // Positive values add to profitSum, negatives add their magnitude to lossSum, and an
            // exact zero counts as measured but on neither side; e.g. values 40, -10 and 0 give
            // profitSum 40, lossSum 10 and resolvedProfitCount 3.
            if (itemMeasured && Double.isFinite(itemPnl)) {
                resolvedProfitCount++;
                netLow = Math.min(netLow, itemPnl);
                netHigh = Math.max(netHigh, itemPnl);
                if (itemPnl > 0.0) {
                    profitSum += itemPnl;
                    profitCount++;
                } else if (itemPnl < 0.0) {
                    lossSum += -itemPnl;
                    lossCount++;
                }
            }
            // Plan stats need both a locked plan and a resolved count; a non-finite result from
            // RatioMath.perContract is skipped without being counted.
            if (record.planMeasure().status() == TradeStatus.MEASURED_LOCKED_PLAN
                    && record.countStatus() == TradeStatus.RESOLVED) {
                double perContract = RatioMath.perContract(
                        record.pnlValue(),
                        record.planMeasure().plannedValue(),
                        record.tradeCount()
                );
                if (Double.isFinite(perContract)) {
                    planPnlSum += perContract;
                    planMeasured++;
                    // Any stop source other than STOP_ORDER is counted as a limit order.
                    if (record.planMeasure().stopSource() == StopLevels.StopSource.STOP_ORDER) stopOrderCount++;
                    else limitOrderCount++;
                    if (perContract > 0.0) {
                        planProfitSum += perContract;
                        planProfitCount++;
                    } else if (perContract < 0.0) {
                        planLossSum += -perContract;
                        planLossCount++;
                    }
                }
            }
            // Flags count only among trades measured as risk neutral, so the ratio's denominator
            // leaves unmeasured trades out.
            if (record.riskMeasure().status() == TradeStatus.MEASURED_RISK_NEUTRAL) {
                riskMeasured++;
                if (record.riskMeasure().isFlagged()) riskFlagged++;
            }
            // Only trades with resolved duration info add a day, taken from timestampMillis.
            if (record.durationsInfo().status() == TradeStatus.RESOLVED) {
                days.add(Instant.ofEpochMilli(record.timestampMillis())
                        .atZone(etZone).toLocalDate());
            }
        }
        OutcomeCounts counts;
        // Trades with a resolved, finite gross value.
        int grossTotal = 0;
        // Repeats the first loop's gross condition to get the count behind the gross metric.
        for (com.calnera.bookmap.pipper.analytics.chart.TradeSummary record : list) {
            if (record.grossPnl().status() == TradeStatus.RESOLVED
                    && Double.isFinite(record.grossPnl().value())) {
                grossTotal++;
            }
        }

        // The label names the basis; only the estimate basis passes the three source counters, and
        // the other bases leave them at zero.
        if (feeBasis == FeeBasis.GROSS) {
            counts = new OutcomeCounts("Gross", wins, losses, draws, decided, list.size());
        } else if (feeBasis == FeeBasis.NET_AFTER_RESOLVED_FEES) {
            counts = new OutcomeCounts("Net (recorded fees)", wins, losses, draws, decided, list.size());
        } else {
            counts = new OutcomeCounts("Net estimate — current fee profiles", wins, losses, draws,
                    decided, list.size(), savedResolvedNetCount, filledDerivedNetCount,
                    baselineEstimateNetCount);
        }
        // Profit factor, expectancy and win/loss averages use the selected fee basis.
        double profitFactor = lossSum > 0.0 ? profitSum / lossSum : Double.NaN;
        // With the values 40, -10 and 0: profit factor 40/10 = 4.0, expectancy (40 - 10)/3 = 10.0,
        // average win 40, average loss 10 and payoff ratio 4.0; profit factor is NaN, not
        // infinite, when there were no losses.
        double expectancy = resolvedProfitCount > 0 ? (profitSum - lossSum) / resolvedProfitCount : Double.NaN;
        double averageWin = profitCount > 0 ? profitSum / profitCount : Double.NaN;
        double averageLoss = lossCount > 0 ? lossSum / lossCount : Double.NaN;
        // averageLoss holds a positive magnitude, so the ratio compares sizes; it is NaN when
        // either side had no trades.
        double payoffRatio = Double.isFinite(averageWin) && Double.isFinite(averageLoss)
                && averageLoss > 0.0 ? averageWin / averageLoss : Double.NaN;
        // The three metric values are running totals: the gross sum, the recorded-net sum, and
        // profit minus loss on the selected basis; each metric's count says how many trades it
        // covers.
        double grossAverage = grossSum;
        double netFeeAverage = recordedFeeSum;
        double netAverage = profitSum - lossSum;
        // Plan averages divide by planMeasured only and are NaN when no plan was measured.
        double planAveragePnl = planMeasured > 0 ? planPnlSum / planMeasured : Double.NaN;
        double planAverageNet = planMeasured > 0 ? (planProfitSum - planLossSum) / planMeasured : Double.NaN;
        // Every total passed here is the full list size, measured or not, and activeDays is the
        // number of distinct New York dates collected.
        return new TradeSummary(
                list.size(),
                counts,
                new Metric(grossAverage, grossTotal, list.size(), grossLow, grossHigh),
                new Metric(netFeeAverage, recordedFeeCount, list.size()),
                new Metric(netAverage, resolvedProfitCount, list.size(), netLow, netHigh),
                profitFactor,
                expectancy,
                averageWin,
                averageLoss,
                payoffRatio,
                new PlanStats(planAveragePnl, planAverageNet, planMeasured, list.size(),
                        limitOrderCount, stopOrderCount),
                new RiskNeutralStats(riskFlagged, riskMeasured, list.size()),
                days.size());
    }
}

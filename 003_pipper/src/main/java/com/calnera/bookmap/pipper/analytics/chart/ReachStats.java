/*
 * Measures how far each trade moved toward its planned target and stop, as signed percentages of
 * those distances, and publishes three chart series plus coverage facts. populateReach sorts dated
 * trades by entry time. For each trade it takes the figures from the parsed stop plan when that
 * plan matches the trade. Otherwise it uses the trade's recorded maximum gain and loss when the
 * fallback check passes, and trades passing neither appear as NaN gaps. The same loop checks the
 * trade's post-exit checklist at each horizon and counts how often price later reached the target
 * or stop.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import com.calnera.bookmap.pipper.postexit.PostExitHorizons;
import com.calnera.bookmap.pipper.postexit.PostExitTracker;
import com.calnera.bookmap.pipper.postexit.StopRules;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

/**
 * Builds the target and stop reach charts together with the post-exit coverage facts.
 *
 * <p>Target and stop are shown as percentages of their planned distances.
 */
public final class ReachStats {

    private ReachStats() {
    }

    /** Checks the position against the plan without the checklist binding. */
    public static boolean isEligible(TradeMetrics metrics, StopRules.StopPlan plan) {
        return isEligible(metrics, plan, false);
    }

    /** Delegates the position check to {@link TradeChecks}. */
    public static boolean isEligible(TradeMetrics metrics, StopRules.StopPlan plan, boolean checklistBound) {
        return TradeChecks.isValidPosition(metrics, plan, checklistBound);
    }

    /** Measures one trade against its plan; all values are NaN when ineligible or not finite. */
    public static Reach reachOf(TradeMetrics metrics, StopRules.StopPlan plan) {
        if (!isEligible(metrics, plan)) {
            return new Reach(Double.NaN, Double.NaN, Double.NaN);
        }
        // side flips short trades so that both distances come out positive for a sound plan.
        double side = metrics.isLong() ? +1.0 : -1.0;
        double target = side * (metrics.getTargetPrice() - metrics.getEntryPrice());
        double stop = side * (metrics.getEntryPrice() - metrics.getStopPrice());
        int maxUp = 0;
        int maxDown = 0;
        // maxUp and maxDown both start at 0, so levels that never pass entry report 0% rather than
        // a negative best or a positive worst.
        for (int lvl = 0; lvl < plan.levelCount(); lvl++) {
            maxUp = Math.max(maxUp, plan.levelAt(lvl));
            maxDown = Math.min(maxDown, Math.min(plan.floorAt(lvl), plan.ceilingAt(lvl)));
        }
        double exitDist = side * (metrics.getExitPrice() - metrics.getEntryPrice());
        // A losing exit is scaled by the stop distance and any other exit by the target distance,
        // so -100% and +100% mark the stop and target. Long entry 100, target 102, stop 99, tick
        // 0.25, maxUp 6, maxDown -2 and exit 99.5 give 75%, -50% and -50%.
        double originPct = exitDist / (exitDist < 0.0 ? stop : target) * 100.0;
        double levelPct = maxUp * metrics.getTickSize() / target * 100.0;
        double floorPct = maxDown * metrics.getTickSize() / stop * 100.0;
        // A zero target or stop distance divides to infinity or NaN, and every such case collapses
        // to all-NaN.
        if (!Double.isFinite(originPct) || !Double.isFinite(levelPct) || !Double.isFinite(floorPct)) {
            return new Reach(Double.NaN, Double.NaN, Double.NaN);
        }
        return new Reach(levelPct, floorPct, originPct);
    }

    /** Shared fail-closed row predicate keeping target and stop on one planned-distance scale. */
    private static boolean isEligibleTrade(TradeSummary trade, BooleanSupplier cancelled) {
        // Every check must pass: any unknown status, missing direction, bad time order or count
        // mismatch excludes the row.
        TradeMetrics metrics = trade.analysis();
        if (!metrics.isComplete() || metrics.isLong() == null
                || metrics.getStartMillis() <= 0L || metrics.getEndMillis() <= 0L
                || trade.status() != TradeStatus.RESOLVED
                || metrics.getEndMillis() > trade.getSequence()
                || trade.getTimestamp() < trade.getSequence()
                || metrics.getBarCount() <= 0 || metrics.getBarCount() != trade.tradeCount()
                || trade.countStatus() != TradeStatus.RESOLVED
                || trade.planMeasure().status() != TradeStatus.MEASURED_LOCKED_PLAN) return false;
        if (!Double.isFinite(metrics.getEntryPrice()) || !Double.isFinite(metrics.getExitPrice())
                || !Double.isFinite(metrics.getTargetPrice())
                || !Double.isFinite(metrics.getStopPrice())
                || !TradeChecks.isValidPlanLog(trade, false, cancelled)) return false;
        double side = metrics.isLong() ? +1.0 : -1.0;
        double target = side * (metrics.getTargetPrice() - metrics.getEntryPrice());
        double stop = side * (metrics.getEntryPrice() - metrics.getStopPrice());
        // The stop distance must equal the plan measure exactly, so the percentages share one
        // scale with the trade's R unit.
        return Double.isFinite(target) && Double.isFinite(stop) && target > 0.0 && stop > 0.0
                && stop == trade.planMeasure().value();
    }

    /** Measures a trade from its recorded maximum gain and loss. */
    private static Reach reachFor(TradeSummary trade, boolean familyConsistent) {
        // Recorded gain and loss are nonnegative magnitudes, and loss is negated so adverse reads
        // below zero. Gain 1.0 and loss 0.5 against target 2 and stop 1 give 50% and -50%.
        double gain = trade.metrics().maxGain();
        double loss = trade.metrics().maxLoss();
        // Past this guard familyConsistent came from isEligibleTrade, which rejects a null
        // isLong, so the unboxing below cannot hit null.
        if (!familyConsistent || !trade.metrics().complete()
                || !Double.isFinite(gain) || !Double.isFinite(loss) || gain < 0 || loss < 0) {
            return new Reach(Double.NaN, Double.NaN, Double.NaN);
        }
        TradeMetrics analysis = trade.analysis();
        double side = analysis.isLong() ? +1.0 : -1.0;
        double target = side * (analysis.getTargetPrice() - analysis.getEntryPrice());
        double stop = side * (analysis.getEntryPrice() - analysis.getStopPrice());
        double exitDist = side * (analysis.getExitPrice() - analysis.getEntryPrice());
        double favorable = gain / target * 100.0;
        double adverse = -loss / stop * 100.0;
        double exit = exitDist / (exitDist < 0.0 ? stop : target) * 100.0;
        return Double.isFinite(favorable) && Double.isFinite(adverse) && Double.isFinite(exit)
                ? new Reach(favorable, adverse, exit)
                : new Reach(Double.NaN, Double.NaN, Double.NaN);
    }

    public static void populateReach(List<TradeSummary> trades, AnalyticsData.Builder builder,
                                     BooleanSupplier cancelled) {
        // Trades whose durations are not resolved are left out of the charts and only counted in
        // notClosed for the summary.
        List<TradeSummary> ordered = new ArrayList<>();
        int notClosed = 0;
        for (TradeSummary trade : trades) {
            checkCancelled(cancelled);
            if (trade == null) continue;
            if (trade.durationsInfo().status() == TradeStatus.RESOLVED) ordered.add(trade);
            else notClosed++;
        }
        // Sorting by entry time, then by trade id with nulls first, gives a fixed order so each
        // trade keeps the same x index.
        ordered.sort(Comparator.comparingLong(TradeSummary::entryTime)
                .thenComparing(TradeSummary::tradeId, Comparator.nullsFirst(String::compareTo)));

        List<ChartSeries.SeriesPoint> favorable = new ArrayList<>();
        List<ChartSeries.SeriesPoint> adverse = new ArrayList<>();
        List<ChartSeries.SeriesPoint> exit = new ArrayList<>();
        TreeMap<Integer, ReachBucket> buckets = new TreeMap<>();
        int unmeasured = 0;
        int incompleteSaved = 0;
        boolean previousFinite = false;
        for (int tradeIndex = 0; tradeIndex < ordered.size(); tradeIndex++) {
            checkCancelled(cancelled);
            TradeSummary trade = ordered.get(tradeIndex);
            TradeMetrics metrics = trade.analysis();
            StopRules.StopPlan plan = StopRules.parse(metrics.getNotes());
            // The plan path is used only when the parsed plan's origin and finish match the
            // trade's sequence and timestamp and its stop distance equals the plan measure.
            boolean structurallyValid = isEligible(metrics, plan)
                    && plan.getOrigin() == trade.getSequence()
                    && plan.getFinish() == trade.getTimestamp()
                    && metrics.getBarCount() > 0
                    && metrics.getBarCount() == trade.tradeCount()
                    && trade.countStatus() == TradeStatus.RESOLVED
                    && trade.planMeasure().status() == TradeStatus.MEASURED_LOCKED_PLAN
                    && (metrics.isLong() ? +1 : -1) * (metrics.getEntryPrice() - metrics.getStopPrice())
                    == trade.planMeasure().value();
            boolean rowEligible = structurallyValid || isEligibleTrade(trade, cancelled);
            boolean checklistAvailable = rowEligible;
            // checkListAvailable equals rowEligible, so reachFor gets the fallback result and
            // returns NaN when neither check passed.
            Reach reach = structurallyValid ? reachOf(metrics, plan) : reachFor(trade, checklistAvailable);
            // Only the exit value decides whether the point is shown; if it is not finite, all
            // three values are blanked.
            boolean finite = Double.isFinite(reach.exit);
            if (!finite) reach = new Reach(Double.NaN, Double.NaN, Double.NaN);
            // unmeasured counts the trades that are shown and feeds the "shown" fact, while
            // incompleteSaved counts the rest.
            if (finite) unmeasured++;
            else incompleteSaved++;
            String note = "Trade " + (tradeIndex + 1) + " in close order\n"
                    + (finite
                    ? "Best move toward the target: " + ReportFormat.formatPlainPercent(reach.favorable)
                    + " \u00b7 Worst move toward the stop: " + ReportFormat.formatPlainPercent(reach.adverse)
                    + "\nClosed at " + ReportFormat.formatPlainPercent(reach.exit)
                    : "Not shown: the saved plan or price path for this trade is incomplete.");
            // A point links to the one before only when both are finite, so a hidden trade breaks
            // the line instead of bridging it.
            boolean connected = previousFinite && finite;
            // Every trade gets a point in all three series, NaN included, which keeps the series
            // aligned by index.
            favorable.add(new ChartSeries.SeriesPoint(tradeIndex, reach.favorable, connected, note));
            adverse.add(new ChartSeries.SeriesPoint(tradeIndex, reach.adverse, connected, note));
            exit.add(new ChartSeries.SeriesPoint(tradeIndex, reach.exit, connected, note));
            previousFinite = finite;

            PostExitTracker.TradeSummary checklist = metrics.getChecklist();
            // The checklist is tied to this trade only when its key, direction, entry price, entry
            // time and quantity match the trade's id, direction, exit price, timestamp and plan
            // measure.
            boolean boundChecklist = checklistAvailable && checklist != null
                    && trade.tradeId() != null && !trade.tradeId().isEmpty()
                    && trade.tradeId().equals(checklist.getKey())
                    && checklist.isBuy() == metrics.isLong()
                    && checklist.getEntryPrice() == metrics.getExitPrice()
                    && checklist.getEntryTime() == trade.getTimestamp()
                    && checklist.getQuantity() == trade.planMeasure().value();
            // Every dated trade counts toward every horizon's bucket, and each count splits into
            // finiteCount and incompleteCount.
            for (int horizon : PostExitHorizons.copyHorizonMinutes()) {
                checkCancelled(cancelled);
                ReachBucket bucket = buckets.computeIfAbsent(horizon, unused -> new ReachBucket());
                bucket.count++;
                PostExitTracker.HorizonResult result = null;
                boolean duplicateHorizon = false;
                if (checklist != null) {
                    for (PostExitTracker.HorizonResult value : checklist.getHorizons()) {
                        checkCancelled(cancelled);
                        if (value.getMinutes() != horizon) continue;
                        // A horizon recorded twice is treated as ambiguous, and the bucket counts
                        // it as incomplete.
                        if (result != null) duplicateHorizon = true;
                        result = value;
                    }
                }
                // The overflow test comes before the due-time sum. The due time must be exactly
                // the timestamp plus the horizon (15 minutes adds 900,000 ms), and completion must
                // not precede it.
                if (!boundChecklist || duplicateHorizon || result == null
                        || result.getStatus() != PostExitTracker.MeasurementStatus.COMPLETE
                        || result.getSampleCount() <= 0L
                        || trade.getTimestamp() > Long.MAX_VALUE - horizon * 60_000L
                        || result.getDueAt() != trade.getTimestamp() + horizon * 60_000L
                        || result.getCompletedAt() < result.getDueAt()
                        || !Double.isFinite(result.getMaxGain())
                        || !Double.isFinite(result.getMaxLoss())
                        || result.getMaxGain() < 0 || result.getMaxLoss() < 0) {
                    bucket.incompleteCount++;
                    continue;
                }
                bucket.finiteCount++;
                double side = metrics.isLong() ? +1.0 : -1.0;
                double exitDistance = side * (metrics.getExitPrice() - metrics.getEntryPrice());
                // The target counts as hit when the exit distance plus the later maximum gain
                // reaches the target distance: long entry 100, target 102, exit 101 and max gain
                // 1.2 give 2.2 ≥ 2.
                if (exitDistance + result.getMaxGain() >= side * (metrics.getTargetPrice() - metrics.getEntryPrice())) {
                    bucket.targetHits++;
                }
                // The stop counts as hit when the exit distance less the later maximum loss
                // reaches minus the stop distance; with exit 101 and stop 99 that needs a max loss
                // of at least 2. One trade can count as both.
                if (exitDistance - result.getMaxLoss() <= -side * (metrics.getEntryPrice() - metrics.getStopPrice())) {
                    bucket.stopHits++;
                }
            }
        }

        String axis = "Across: trades in close order. Up: percent of the way to the target (+100%) "
                + "or the stop (-100%).";
        // Reference lines sit at +100% for favorable, at -100% for adverse and at both for the
        // exit series.
        builder.withChart("ReachFavorable", ChartSeries.create(favorable, cancelled, axis, new double[]{100.0},
                        ChartSeries.ValueFormat.PERCENT))
                .withChart("ReachAdverse", ChartSeries.create(adverse, cancelled, axis, new double[]{-100.0},
                        ChartSeries.ValueFormat.PERCENT))
                .withChart("ReachExit", ChartSeries.create(exit, cancelled, axis,
                        new double[]{-100.0, +100.0}, ChartSeries.ValueFormat.PERCENT));

        List<ChartSummary.SummaryLine> facts = new ArrayList<>();
        facts.add(new ChartSummary.SummaryLine(ReportFormat.joinWords("During the trade: " + ReportFormat.formatTrades(unmeasured) + " shown.",
                incompleteSaved > 0
                        ? ReportFormat.formatTrades(incompleteSaved) + " not shown: the saved plan or price path is incomplete."
                        : "",
                ReportFormat.noCloseDateNote(notClosed),
                "Gains are measured against the target distance and losses against the stop "
                        + "distance; no move stays 0%."), Double.NaN));
        // Buckets come out in ascending minutes because the map is a TreeMap.
        for (Map.Entry<Integer, ReachBucket> bucket : buckets.entrySet()) {
            ReachBucket value = bucket.getValue();
            facts.add(new ChartSummary.SummaryLine(ReportFormat.joinWords(
                    "After exit, " + bucket.getKey() + " minutes: price reached the target on "
                            + value.targetHits + " of " + ReportFormat.formatTrades(value.finiteCount)
                            + " and the stop on " + value.stopHits + " of "
                            + ReportFormat.formatTrades(value.finiteCount) + ".",
                    value.incompleteCount > 0
                            ? ReportFormat.formatTrades(value.incompleteCount)
                            + (value.incompleteCount == 1 ? " has" : " have")
                            + " no complete record for these minutes." : "",
                    "These are traded prices, not fills; a trade can reach both."), Double.NaN));
        }
        builder.withFacts("ReachCoverage", facts);
    }

    private static void checkCancelled(BooleanSupplier cancelled) {
        // A cancellation during the loops throws before the builder is given any chart.
        if (cancelled.getAsBoolean()) throw new CancellationException("Reach request superseded");
    }

    /** Per-horizon post-exit tallies. */
    private static final class ReachBucket {
        /**
         * Every dated trade checked at this horizon; equals finiteCount plus incompleteCount.
         */
        int count;
        int finiteCount;
        int incompleteCount;
        int targetHits;
        int stopHits;
    }

    /** Signed percent of the planned target and stop distances reached by a trade, and where it closed. */
    public static final class Reach {
        /**
         * Percent of the target distance; 100 means the target was reached.
         */
        public final double favorable;
        /**
         * Percent of the stop distance, negative toward the stop; -100 means the stop was reached.
         */
        public final double adverse;
        public final double exit;

        private Reach(double favorable, double adverse, double exit) {
            this.favorable = favorable;
            this.adverse = adverse;
            this.exit = exit;
        }
    }
}

/*
 * Turns a trade's saved stop plan and recorded prices into an average R per contract, and builds
 * the plan comparison charts. plannedR and actualR first reject any trade whose bar count, sample
 * count, trade count and resolved status disagree. They then treat each sample price as one
 * contract's target, pick a target, stop or after-exit outcome for it, and divide the sum by the
 * risk times the bar count. When the trade itself does not settle a contract, firstExitPrice
 * searches the post-exit horizons in the order copyHorizonMinutes gives. addPlanCharts sorts
 * resolved trades by close time and feeds them through a planned-R function into two running-total
 * lines, a coverage note, a capture histogram and an excursion scatter.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import com.calnera.bookmap.pipper.metrics.RatioMath;
import com.calnera.bookmap.pipper.postexit.DeltaSeriesBuilder;
import com.calnera.bookmap.pipper.postexit.PostExitHorizons;
import com.calnera.bookmap.pipper.postexit.PostExitTracker;
import com.calnera.bookmap.pipper.postexit.StopRules;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;
import java.util.function.ToDoubleFunction;

/**
 * Planned-R calculations and the plan charts built from them.
 */
public final class PlanMetrics {

    private PlanMetrics() {}

    /**
     * Works in ticks: the stop distance and each sample's distance from entry are divided by the
     * tick size and must come out whole. With a delta series, the frame check and the branch
     * values come from it; without one, the position check and the plan levels decide. Example:
     * long, entry 100, stop 99, tick 0.25 gives a planned R of 4 ticks. Two contracts ending at +4
     * and -4 sum to 0, so the result is 0 / (4 × 2) = 0. Any failed check returns NaN.
     */
    public static double plannedR(TradeSummary summary,
                                  StopRules.StopPlan plan,
                                  DeltaSeriesBuilder.DeltaSeries deltaMinutes,
                                  BooleanSupplier shouldCancel) {
        TradeMetrics stats = summary.tradeMetrics();
        boolean useTimeHorizons = deltaMinutes != null;
        boolean completeFrameReproduced = useTimeHorizons
                ? FrameCheck.isCompleteFrame(stats, plan, deltaMinutes,
                        shouldCancel)
                : TradeChecks.isValidPosition(stats, plan, false);
        // The plan must describe exactly this trade: its origin and finish equal the entry and
        // close times, and one sample exists per bar, with bars equal to the trade count.
        if (!completeFrameReproduced
                || stats.getBarCount() <= 0
                || stats.getBarCount() != summary.tradeCount()
                || summary.countStatus() != TradeStatus.RESOLVED
                || stats.getSampleCount() != stats.getBarCount()
                || !Double.isFinite(TradeReportBuilder.resultR(summary))
                || plan.getOrigin() != summary.entryTime()
                || plan.getFinish() != summary.closeTime()
                || !TradeChecks.isValidPlanLog(summary, false, shouldCancel)) {
            return Double.NaN;
        }
        // The sign makes a favourable move positive for longs and shorts alike.
        double signedDirection = stats.isLong() ? 1.0 : -1.0;
        double stopDistance = signedDirection * (stats.getEntryPrice()
                - stats.getStopPrice());
        double rSize = stats.getTickSize();
        double plannedR = stopDistance / rSize;
        // The stop must be a whole tick count from 1 to Integer.MAX_VALUE and, scaled back by the
        // tick size, must equal the stored plan value exactly. A distance of 1.0 at tick 0.25
        // gives 4 and passes; 1.1 gives 4.4 and returns NaN.
        if (!Double.isFinite(plannedR)
                || plannedR < 1 || plannedR > Integer.MAX_VALUE
                || plannedR != Math.rint(plannedR)
                || plannedR * rSize != summary.planMeasure().planValue()) {
            return Double.NaN;
        }

        double sum = 0.0;
        for (int i = 0; i < stats.getSampleCount(); i++) {
            checkCancelled(shouldCancel);
            // Each sample is one contract's target in ticks from entry. It must be a positive
            // whole count, so any sample at or behind the entry rejects the whole trade.
            double cumulativeNet = signedDirection
                    * (stats.sampleAt(i) - stats.getEntryPrice()) / rSize;
            if (!Double.isFinite(cumulativeNet)
                    || cumulativeNet <= 0.0
                    || cumulativeNet > Integer.MAX_VALUE
                    || cumulativeNet != Math.rint(cumulativeNet)) {
                return Double.NaN;
            }
            double thisExit = Double.NaN;
            boolean crossed = false;
            if (useTimeHorizons) {
                // Scans the branch values in order; the first value at or above the target fills
                // the target, and the first at or below minus the stop fills the stop, so
                // whichever comes first wins.
                for (int j = 0; j < deltaMinutes.getSize(); j++) {
                    checkCancelled(shouldCancel);
                    int branch = deltaMinutes.getValue(j);
                    if (branch >= cumulativeNet) {
                        thisExit = cumulativeNet;
                        crossed = true;
                        break;
                    }
                    if (branch <= -plannedR) {
                        thisExit = -plannedR;
                        crossed = true;
                        break;
                    }
                }
            } else {
                // Applies the same first-hit rule per plan level, testing levelAt against the
                // target and ceilingAt against the stop.
                for (int j = 0; j < plan.levelCount(); j++) {
                    checkCancelled(shouldCancel);
                    if (plan.levelAt(j) >= cumulativeNet) {
                        thisExit = cumulativeNet;
                        crossed = true;
                        break;
                    }
                    if (plan.ceilingAt(j) <= -plannedR) {
                        thisExit = -plannedR;
                        crossed = true;
                        break;
                    }
                }
            }

            if (!crossed) {
                // With a kept plan and no time horizons, a contract the levels did not decide
                // rejects the trade instead of falling back to the after-exit check.
                if (plan.isKept() && !useTimeHorizons) {
                    return Double.NaN;
                }
                if (!crossed) {
                    // firstExitPrice works in price units, so both limits are scaled up by the
                    // tick size and the answer is divided back into ticks. A 4-tick target at 0.25
                    // is passed as 1.0, and a returned 1.0 becomes 4.
                    thisExit = firstExitPrice(summary,
                            cumulativeNet * rSize,
                            plannedR * rSize,
                            shouldCancel) / rSize;
                }
                if (!Double.isFinite(thisExit)) {
                    return Double.NaN;
                }
            }
            sum += thisExit;
        }
        // Dividing by the planned R times the bar count gives the mean contract outcome in stop
        // units; exits of 4 and 8 ticks with a planned R of 4 over 2 bars give 12 / 8 = 1.5.
        double avgR = sum / (plannedR * stats.getBarCount());
        return Double.isFinite(avgR) ? avgR : Double.NaN;
    }

    /*
     * Planned R from the recorded price extremes: each contract exits at
     * its target when the best move reached it, else at the stop when the
     * worst move reached it, else at the first deciding after-exit check.
     * Fees are not included.
     */
    public static double actualR(TradeSummary summary,
                                 BooleanSupplier shouldCancel) {
        TradeMetrics stats = summary.tradeMetrics();
        // A plan that parses and is valid makes this method return NaN, so only trades without a
        // valid parsed plan are measured here, in price units rather than ticks.
        StopRules.StopPlan plan = StopRules.parse(stats.getNotes());
        if (plan != null && plan.isValid()) {
            return Double.NaN;
        }
        // Also requires a known direction, positive start and end times with the end not after the
        // entry time, and the same count agreement as plannedR.
        if (!TradeChecks.isValidPlanLog(summary, true, shouldCancel)
                || !stats.isComplete()
                || stats.isLong() == null
                || stats.getStartMillis() <= 0
                || stats.getEndMillis() <= 0
                || stats.getEndMillis() > summary.entryTime()
                || stats.getBarCount() <= 0
                || stats.getBarCount() != summary.tradeCount()
                || stats.getSampleCount() != stats.getBarCount()
                || summary.countStatus() != TradeStatus.RESOLVED
                || !Double.isFinite(TradeReportBuilder.resultR(summary))) {
            return Double.NaN;
        }
        double signedDirection = stats.isLong() ? 1.0 : -1.0;
        double stopDistance = signedDirection
                * (stats.getEntryPrice() - stats.getStopPrice());
        double mae = summary.metrics().mae();
        double mfe = summary.metrics().mfe();
        // The stop distance must be positive and equal the stored plan value exactly, and both
        // excursions must be present, finite and non-negative.
        if (stopDistance <= 0.0
                || !Double.isFinite(stopDistance)
                || stopDistance != summary.planMeasure().planValue()
                || !summary.metrics().hasExcursion()
                || !Double.isFinite(mae)
                || !Double.isFinite(mfe)
                || mae < 0.0
                || mfe < 0.0) {
            return Double.NaN;
        }

        // The adverse excursion covers the whole trade, so the stop test is made once; the
        // favourable excursion is tested against each contract's target separately.
        boolean stopReached = mae >= stopDistance;
        boolean targetReached = false;
        double sum = 0.0;
        for (int i = 0; i < stats.getSampleCount(); i++) {
            checkCancelled(shouldCancel);
            double target = signedDirection
                    * (stats.sampleAt(i) - stats.getEntryPrice());
            if (target <= 0.0 || !Double.isFinite(target)) {
                return Double.NaN;
            }
            boolean thisTarget = mfe >= target;
            targetReached |= thisTarget;
            double thisExit;
            // The target is tested first, so a contract whose target was reached records the
            // target even when the stop was reached too; the check after the loop then decides the
            // trade.
            if (thisTarget) {
                thisExit = target;
            } else if (stopReached) {
                thisExit = -stopDistance;
            } else {
                thisExit = firstExitPrice(summary, target, stopDistance,
                        shouldCancel);
                if (!Double.isFinite(thisExit)) {
                    return Double.NaN;
                }
            }
            sum += thisExit;
        }
        // The extremes say nothing about order, so if the stop and any target were both reached,
        // it is unknown which came first. Example: mae 2 against a stop of 1.5, and mfe 3 against
        // a target of 2.5.
        if (stopReached && targetReached) {
            return Double.NaN;
        }
        // Example: a stop of 2 with contracts at +3 and -2 gives 1 / (2 × 2) = 0.25.
        double avgR = sum / (stopDistance * stats.getBarCount());
        return Double.isFinite(avgR) ? avgR : Double.NaN;
    }

    /*
     * With neither drawn level reached during the trade, the first complete
     * after-exit horizon that reached exactly one of the limits decides the
     * exit.  Ambiguous or missing horizons give NaN.
     */
    private static double firstExitPrice(TradeSummary summary,
                                         double gainLimit,
                                         double lossLimit,
                                         BooleanSupplier shouldCancel) {
        TradeMetrics stats = summary.tradeMetrics();
        PostExitTracker.TradeSummary tracked = stats.getChecklist();
        // The tracker record must belong to this trade: the same non-empty id, the same direction,
        // a tracked entry equal to the trade's exit price and close time, and a quantity equal to
        // the stored plan value.
        if (tracked == null
                || summary.tradeId() == null
                || summary.tradeId().isEmpty()
                || !summary.tradeId().equals(tracked.getKey())
                || stats.isLong() == null
                || tracked.isBuy() != stats.isLong()
                || tracked.getEntryPrice() != stats.getExitPrice()
                || tracked.getEntryTime() != summary.closeTime()
                || tracked.getQuantity() != summary.planMeasure().planValue()) {
            return Double.NaN;
        }
        double signedDirection = stats.isLong() ? 1.0 : -1.0;
        // The exit's favourable distance from entry; each horizon's gain and loss are measured on
        // from this point.
        double signedExit = signedDirection
                * (stats.getExitPrice() - stats.getEntryPrice());
        if (!Double.isFinite(signedExit)) {
            return Double.NaN;
        }
        // Horizons are tried in the order returned, and the first one that decides ends the
        // search.
        for (int minutes : PostExitHorizons.copyHorizonMinutes()) {
            checkCancelled(shouldCancel);
            PostExitTracker.HorizonResult horizon = null;
            // Two horizons with the same minute count make the answer ambiguous, so NaN is
            // returned rather than picking one.
            for (PostExitTracker.HorizonResult candidate
                    : tracked.getHorizons()) {
                checkCancelled(shouldCancel);
                if (candidate.getMinutes() != minutes) {
                    continue;
                }
                if (horizon != null) {
                    return Double.NaN;
                }
                horizon = candidate;
            }
            // Skips a horizon that is not complete, has no samples, or whose due time is not
            // exactly the close time plus its minutes; for 5 minutes that is close + 300,000 ms.
            // The overflow test runs before the addition, and a completion before the due time is
            // also skipped.
            if (horizon == null
                    || horizon.getStatus()
                            != PostExitTracker.MeasurementStatus.COMPLETE
                    || horizon.getSampleCount() <= 0
                    || summary.closeTime()
                            > Long.MAX_VALUE - minutes * 60_000L
                    || horizon.getDueAt()
                            != summary.closeTime() + minutes * 60_000L
                    || horizon.getCompletedAt() < horizon.getDueAt()) {
                continue;
            }
            double gain = horizon.getMaxGain();
            double loss = horizon.getMaxLoss();
            if (!Double.isFinite(gain)
                    || !Double.isFinite(loss)
                    || gain < 0.0
                    || loss < 0.0) {
                continue;
            }

            // Example: exit at +1.0, target 2.0, stop 1.5. A gain of 1.2 reaches 2.2, so the
            // target is reached; a loss of 2.6 reaches -1.6, so the stop is reached. Both at one
            // horizon gives NaN.
            boolean gainReached = signedExit + gain >= gainLimit;
            boolean lossReached = signedExit - loss <= -lossLimit;
            if (gainReached && lossReached) {
                return Double.NaN;
            }
            if (gainReached) {
                return gainLimit;
            }
            if (lossReached) {
                return -lossLimit;
            }
            // Neither limit reached at this horizon; try the next one.
        }
        // No usable horizon reached exactly one limit.
        return Double.NaN;
    }

    /** Uses the plan parsed from each trade's notes, without time horizons. */
    public static void addPlanCharts(List<TradeSummary> trades,
                                     AnalyticsData.Builder builder,
                                     BooleanSupplier shouldCancel) {
        // Parses the plan from each trade's notes and passes no delta series, so plannedR uses the
        // plan levels and the position check.
        addPlanCharts(trades, builder, shouldCancel,
                trade -> plannedR(trade,
                        StopRules.parse(trade.tradeMetrics().getNotes()),
                        null, shouldCancel));
    }

    /** Adds the plan lines, coverage facts, capture histogram and scatter. */
    public static void addPlanCharts(List<TradeSummary> trades,
                                     AnalyticsData.Builder builder,
                                     BooleanSupplier shouldCancel,
                                     ToDoubleFunction<TradeSummary> plannedFn) {
        // Null entries are skipped without being counted; other unresolved trades are counted for
        // the no-close-date note.
        List<TradeSummary> closed = new ArrayList<>();
        int unscheduledClosedTrades = 0;
        for (TradeSummary candidate : trades) {
            checkCancelled(shouldCancel);
            if (candidate == null) {
                continue;
            }
            if (candidate.durationsInfo().status()
                    == TradeStatus.RESOLVED) {
                closed.add(candidate);
            } else {
                unscheduledClosedTrades++;
            }
        }
        // Sorts by close time, then by trade id with null ids first, so the x positions do not
        // depend on input order.
        closed.sort(Comparator
                .comparingLong(TradeSummary::closeTime)
                .thenComparing(TradeSummary::tradeId,
                        Comparator.nullsFirst(String::compareTo)));

        List<ChartSeries.SeriesPoint> actual = new ArrayList<>();
        List<ChartSeries.SeriesPoint> projected = new ArrayList<>();
        List<ScatterModel.ScatterPoint> analogy = new ArrayList<>();
        double[] capture = new double[closed.size()];
        double actualCumulative = 0.0;
        double plannedCumulative = 0.0;
        int compatibleCount = 0;
        int incompleteCount = 0;
        // A point joins the one before only when both trades are comparable, so one incomparable
        // trade leaves a gap on both lines.
        boolean previousComparable = false;
        for (int i = 0; i < closed.size(); i++) {
            checkCancelled(shouldCancel);
            TradeSummary trade = closed.get(i);
            StopRules.StopPlan plan =
                    StopRules.parse(trade.tradeMetrics().getNotes());
            // The actual side comes from resultR and the planned side from plannedFn; only when
            // both are finite does the trade count in either running total.
            double actualR = TradeReportBuilder.resultR(trade);
            double plannedR = plannedFn.applyAsDouble(trade);
            boolean comparable = Double.isFinite(actualR)
                    && Double.isFinite(plannedR);
            if (comparable) {
                actualCumulative += actualR;
                plannedCumulative += plannedR;
                compatibleCount++;
            } else {
                incompleteCount++;
            }

            String tooltip = "Trade " + (i + 1)
                    + " in close order\n"
                    + (comparable
                    ? "Actual " + ReportFormat.formatR(actualR)
                    + " · Planned " + ReportFormat.formatR(plannedR)
                    : "Not in either line: the saved plan or price path "
                    + "does not show how the drawn exits would have "
                    + "filled.");
            // An incomparable trade plots NaN at its index, while the totals carry on past it.
            // Actual R of 1, then an incomparable trade, then -0.5 plots 1, NaN, 0.5.
            double actualTotal = comparable
                    ? actualCumulative : Double.NaN;
            double plannedTotal = comparable
                    ? plannedCumulative : Double.NaN;
            actual.add(new ChartSeries.SeriesPoint(
                    i, actualTotal, previousComparable && comparable,
                    tooltip));
            projected.add(new ChartSeries.SeriesPoint(
                    i, plannedTotal, previousComparable && comparable,
                    tooltip));
            previousComparable = comparable;

            // One slot per closed trade, NaN when the count is not resolved; the histogram
            // receives every slot, NaN ones included.
            capture[i] = trade.countStatus() == TradeStatus.RESOLVED
                    ? RatioMath.perContract(trade.pnlValue(),
                            trade.metrics().mfe(), trade.tradeCount()) * 100.0
                    : Double.NaN;

            // A risk unit exists only for a trade with a measured locked plan; otherwise it is NaN
            // and the positivity test below leaves the trade out of the scatter.
            double riskUnitShown = trade.planMeasure().planStatus()
                    == TradeStatus.MEASURED_LOCKED_PLAN
                    ? trade.planMeasure().planValue() : Double.NaN;
            double movedAgainst = trade.metrics().mae();
            double bestMove = trade.metrics().mfe();
            if (riskUnitShown > 0
                    && Double.isFinite(riskUnitShown)
                    && trade.metrics().hasExcursion()
                    && Double.isFinite(movedAgainst)
                    && Double.isFinite(bestMove)
                    && movedAgainst >= 0 && bestMove >= 0) {
                // The adverse move is plotted as negative. With mae 3, mfe 6 and a risk of 2, the
                // point is (-1.5, 3).
                double riskAgainst = -movedAgainst / riskUnitShown;
                double gainFor = bestMove / riskUnitShown;
                if (Double.isFinite(riskAgainst)
                        && Double.isFinite(gainFor)) {
                    String scatterTip = ScatterModel.toHtml(
                            ReportFormat.joinDotted(
                                    "Trade " + trade.tradeId(),
                                    trade.strategy(),
                                    trade.exitReason())
                                    + "\nWorst move against: "
                                    + ReportFormat.formatR(riskAgainst)
                                    + " · Best move for: "
                                    + ReportFormat.formatR(gainFor)
                                    + "\nThe recorded price extremes "
                                    + "during the trade, divided by the "
                                    + "risk at the recorded stop.");
                    analogy.add(ScatterModel.ScatterPoint.of(
                            riskAgainst, gainFor, scatterTip));
                }
            }
        }

        // One axis note shared by both plan lines.
        String planNote = "Across: trades in close order. Up: running "
                + "total of R; a trade not in both lines leaves a gap.";
        builder.withChart("PlanActual", ChartSeries.create(actual,
                        shouldCancel, planNote, new double[]{},
                        ChartSeries.ValueFormat.R))
                .withChart("PlanProjected", ChartSeries.create(projected,
                        shouldCancel, planNote, new double[]{},
                        ChartSeries.ValueFormat.R));
        // The second sentence appears only when some trades were left out, and it uses "is" or
        // "are" to match the count.
        builder.withFacts("PlanCoverage",
                List.of(new ChartSummary.SummaryLine(
                        ReportFormat.joinWords(
                                compatibleCount
                                        + " of "
                                        + ReportFormat.formatTrades(closed.size())
                                        + " are in both lines.",
                                incompleteCount > 0
                                        ? ReportFormat.formatTrades(
                                        incompleteCount) + (incompleteCount == 1
                                        ? " is" : " are")
                                        + " in neither line: the saved plan "
                                        + "or price path does not show how the "
                                        + "drawn exits would have filled "
                                        + "(for example a late Lock in, an "
                                        + "added contract, a gap in the "
                                        + "price record or a missing stop)."
                                        : "",
                                ReportFormat.noCloseDateNote(
                                        unscheduledClosedTrades),
                                "Planned R: each contract exits at its "
                                        + "drawn target or stop when price "
                                        + "reached it during the trade. If "
                                        + "neither was reached by the close, "
                                        + "the first complete after-exit check "
                                        + "(up to 60 minutes) that reached only "
                                        + "one of them decides; if neither or "
                                        + "both, the trade is in neither line. "
                                        + "Planned R is worked out from "
                                        + "prices; it is not a fill and has no "
                                        + "fees."),
                        Double.NaN)))
                .withFacts("CaptureHistogram",
                        Histogram.histogram(capture,
                                "Share of the best price move kept (%)",
                                ChartSeries.ValueFormat.PERCENT,
                                shouldCancel));

        // The closed trades without a scatter point: no locked plan, or missing or invalid
        // extremes.
        int missingAnalogy = closed.size() - analogy.size();
        builder.withContext(ScatterModel.of(analogy,
                "Across: worst move against the trade, in R. Up: best move "
                        + "for the trade, in R.",
                ReportFormat.joinWords(
                        ReportFormat.formatTrades(analogy.size())
                                + " plotted.",
                        missingAnalogy > 0
                                ? ReportFormat.formatTrades(
                                missingAnalogy) + (missingAnalogy == 1
                                ? " has" : " have")
                                + " no recorded price extremes "
                                + "or no recorded stop."
                                : "",
                        ReportFormat.noCloseDateNote(
                                unscheduledClosedTrades)),
                shouldCancel));
    }

    /**
     * Needs a non-null supplier; a true result stops the whole chart build.
     */
    private static void checkCancelled(BooleanSupplier shouldCancel) {
        if (shouldCancel.getAsBoolean()) {
            throw new CancellationException("Plan request superseded");
        }
    }
}

/*
 * Builds three per-trade series: contract count, dollars at risk, and risk as a percent of the
 * day's starting balance. It also builds two histograms of the risk values and a list of coverage
 * and size-step facts, and adds them all to the given AnalyticsData builder. report first maps
 * each filtered trade's lotCount and close date to the earliest close time. It then keeps the
 * trades from the full list that have resolved durations, sorts them by close time, and computes
 * each trade's three values, with NaN wherever a value is unknown. Starting balances come from the
 * daily balance snapshot using that map. Dates are taken in New York time, and cancellation is
 * checked between trades.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import com.calnera.bookmap.pipper.balance.DailyBalanceStore;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

/**
 * Builds contract-size and opening-risk views.
 */
public final class SizeRiskChart {

    /**
     * Close dates are calendar days in this zone, so a trade closing just after midnight UTC falls
     * on the previous New York date.
     */
    private static final ZoneId NEW_YORK_ZONE = ZoneId.of("America/New_York");

    private SizeRiskChart() {
    }

    /**
     * Returns one trade's recorded opening risk in account dollars.
     *
     * @param trade Decoded trade
     * @return Risk dollars, or NaN
     */
    public static double riskDollars(TradeSummary trade) {
        // Any missing piece gives NaN, never zero. The plan measure must be locked and positive,
        // the contract count resolved and above zero, and the plan ratio positive.
        if (trade == null
                || trade.planMeasure().status() != TradeStatus.MEASURED_LOCKED_PLAN
                || trade.countStatus() != TradeStatus.RESOLVED
                || trade.tradeCount() <= 0
                || trade.planMeasure().value() <= 0.0d
                || trade.planRatio() <= 0.0d) {
            return Double.NaN;
        }
        // Example: a measure of 4.0, 2 contracts and a ratio of 50 give 4.0 × 2 × 50 = 400
        // dollars. A product that overflows to infinity is returned as NaN.
        double risk = trade.planMeasure().value()
                * (double) trade.tradeCount()
                * trade.planRatio();
        return Double.isFinite(risk) ? risk : Double.NaN;
    }

    /**
     * Adds size and risk graphs, risk histograms and coverage facts.
     *
     * @param allTrades All decoded trades
     * @param fillerKeptTrades Trades after the reporting filter
     * @param dailyBalances Recorded daily balances
     * @param builder Destination bundle builder
     * @param cancelled Cancellation check
     */
    public static void report(List<TradeSummary> allTrades,
                              List<TradeSummary> fillerKeptTrades,
                              DailyBalanceStore.Snapshot dailyBalances,
                              AnalyticsData.Builder builder,
                              BooleanSupplier cancelled) {
        // Only the reporting-filtered trades fill this map, but every resolved trade reads it
        // later. The key joins lotCount and the New York close date, and each key keeps the
        // smallest value merged into it. A trade with a negative hold time contributes 0, so that
        // key then resolves to 0.
        Map<String, Long> entryCloseByFillSet = new HashMap<String, Long>();
        for (TradeSummary trade : fillerKeptTrades) {
            checkCancelled(cancelled);
            // A trade without a positive lotCount or resolved durations has no usable key, so it
            // adds nothing.
            if (trade == null
                    || trade.lotCount() <= 0
                    || trade.durationsInfo().status() != TradeStatus.RESOLVED) {
                continue;
            }
            entryCloseByFillSet.merge(sessionKey(trade),
                    trade.holdMillis() >= 0L ? trade.closeMillis() : 0L,
                    Math::min);
        }

        List<TradeSummary> resolved = new ArrayList<TradeSummary>();
        int unresolvedCount = 0;
        // Null trades are skipped and counted nowhere. The rest are split into trades with
        // resolved durations, which are charted, and the others, which are only counted for the
        // coverage note.
        for (TradeSummary trade : allTrades) {
            checkCancelled(cancelled);
            if (trade == null) {
                continue;
            }
            if (trade.durationsInfo().status() == TradeStatus.RESOLVED) {
                resolved.add(trade);
            } else {
                unresolvedCount++;
            }
        }
        // Trades with the same close time are ordered by symbol, null symbols first, so they
        // always plot in the same order.
        resolved.sort(Comparator.comparingLong(TradeSummary::closeTime)
                .thenComparing(TradeSummary::symbol,
                        Comparator.nullsFirst(String::compareTo)));

        List<ChartSeries.SeriesPoint> countPoints = new ArrayList<ChartSeries.SeriesPoint>();
        List<ChartSeries.SeriesPoint> riskPoints = new ArrayList<ChartSeries.SeriesPoint>();
        List<ChartSeries.SeriesPoint> riskPercentPoints = new ArrayList<ChartSeries.SeriesPoint>();
        // Parallel to resolved: slot i holds trade i's values, NaN included, and both arrays go to
        // the histograms without filtering.
        double[] riskDollarValues = new double[resolved.size()];
        double[] riskPercentValues = new double[resolved.size()];
        int riskIndex = 0;
        // These count the finite values, so coverage can report how many trades lack each one.
        int countValues = 0;
        int riskValues = 0;
        int riskPercentValues2 = 0;
        // Each flag records whether the previous trade had a value, so a point joins the line
        // before it only when both values are finite.
        boolean previousCountKnown = false;
        boolean previousRiskKnown = false;
        boolean previousRiskPercentKnown = false;
        for (TradeSummary trade : resolved) {
            checkCancelled(cancelled);
            double contracts = trade.countStatus() == TradeStatus.RESOLVED
                    && trade.tradeCount() > 0
                    ? (double) trade.tradeCount()
                    : Double.NaN;
            double riskDollars = riskDollars(trade);
            double startingBalance = Double.NaN;
            String mode = trade.context().mode();
            // A balance is looked up only when a snapshot is present, the lotCount is positive and
            // the mode is "live" or "sim". Otherwise the percent stays NaN. A key missing from the
            // map reads as close time 0.
            if (dailyBalances != null && trade.lotCount() > 0
                    && ("live".equals(mode) || "sim".equals(mode))) {
                long resolvedEntryClose = entryCloseByFillSet
                        .getOrDefault(sessionKey(trade), Long.valueOf(0L)).longValue();
                startingBalance = dailyBalances.getStartingBalance(closeDate(trade),
                        trade.lotCount(), resolvedEntryClose);
            }
            // Example: 400 dollars at risk against a 20,000 starting balance gives 400 / 20000 ×
            // 100 = 2 percent. A zero or negative balance gives NaN.
            double riskPercent = Double.isFinite(riskDollars)
                    && Double.isFinite(startingBalance)
                    && startingBalance > 0.0d
                    ? (riskDollars / startingBalance) * 100.0d
                    : Double.NaN;
            riskDollarValues[riskIndex] = riskDollars;
            riskPercentValues[riskIndex++] = riskPercent;
            if (Double.isFinite(contracts)) {
                countValues++;
            }
            if (Double.isFinite(riskDollars)) {
                riskValues++;
            }
            if (Double.isFinite(riskPercent)) {
                riskPercentValues2++;
            }
            // All three points for this trade get the same detail text, so each chart carries the
            // trade's full set of values.
            String detail = ReportFormat.formatDate(closeDate(trade)) + "\n"
                    + (Double.isFinite(contracts)
                    ? "Contracts " + String.format(Locale.US, "%,.0f", contracts)
                    : "No contract count")
                    + " · "
                    + (Double.isFinite(riskDollars)
                    ? "At risk " + ReportFormat.formatMoney(riskDollars)
                    : "No dollar risk recorded")
                    + "\n"
                    + (Double.isFinite(riskPercent)
                    ? ReportFormat.formatPlainPercent(riskPercent)
                      + " of the day's starting balance"
                    : "No starting balance saved for that day");
            // x is the close time in epoch milliseconds.
            double x = trade.closeTime();
            boolean countContinuous = previousCountKnown && Double.isFinite(contracts);
            boolean riskContinuous = previousRiskKnown && Double.isFinite(riskDollars);
            boolean riskPercentContinuous = previousRiskPercentKnown
                    && Double.isFinite(riskPercent);
            countPoints.add(new ChartSeries.SeriesPoint(x, contracts,
                    countContinuous, detail));
            riskPoints.add(new ChartSeries.SeriesPoint(x, riskDollars,
                    riskContinuous, detail));
            riskPercentPoints.add(new ChartSeries.SeriesPoint(x, riskPercent,
                    riskPercentContinuous, detail));
            // Set after the points are added so the next trade compares against this one; a NaN
            // here breaks the line at the next point.
            previousCountKnown = Double.isFinite(contracts);
            previousRiskKnown = Double.isFinite(riskDollars);
            previousRiskPercentKnown = Double.isFinite(riskPercent);
        }

        // Each chart gets every point in close order, NaN points included.
        builder.withChart("SizeContracts", ChartSeries.create(countPoints, cancelled,
                        "Across: close time (ET). Up: contracts at entry.", new double[0],
                        ChartSeries.ValueFormat.COUNT))
                .withChart("RiskDollars", ChartSeries.create(riskPoints, cancelled,
                        "Across: close time (ET). Up: dollars at risk at the recorded stop.",
                        new double[0], ChartSeries.ValueFormat.DOLLARS))
                .withChart("RiskPercent", ChartSeries.create(riskPercentPoints, cancelled,
                        "Across: close time (ET). Up: risk as a percent of the day's starting balance.",
                        new double[0], ChartSeries.ValueFormat.PERCENT));

        // Size steps are found over all trades, not only the filtered ones, so their counts can
        // differ from the charted set.
        SizeStepAnalysis.SizeStepIndex sizeSteps = SizeStepAnalysis.analyze(allTrades, cancelled);
        List<ChartSummary.SummaryLine> coverage = new ArrayList<ChartSummary.SummaryLine>();
        // The missing counts are taken over resolved trades only. Trades without resolved
        // durations are reported separately through noCloseDateNote.
        int missingCount = resolved.size() - countValues;
        int missingRisk = resolved.size() - riskValues;
        int missingRiskPercent = resolved.size() - riskPercentValues2;
        coverage.add(new ChartSummary.SummaryLine(ReportFormat.joinWords(
                ReportFormat.formatTrades(resolved.size()) + " with a close date.",
                missingCount > 0
                        ? ReportFormat.formatTrades(missingCount)
                          + (missingCount == 1 ? " has" : " have") + " no contract count."
                        : "",
                missingRisk > 0
                        ? ReportFormat.formatTrades(missingRisk)
                          + (missingRisk == 1 ? " has" : " have")
                          + " no dollar risk (no recorded stop or point value)."
                        : "",
                missingRiskPercent > 0
                        ? ReportFormat.formatTrades(missingRiskPercent)
                          + (missingRiskPercent == 1 ? " has" : " have")
                          + " no saved starting balance for that day."
                        : "",
                ReportFormat.noCloseDateNote(unresolvedCount)),
                Double.NaN));
        // Each optional sentence is an empty string when its count is zero.
        coverage.add(new ChartSummary.SummaryLine(ReportFormat.joinWords(
                "Size step: a Live trade larger than each of the 30 Live trades before it in the same product. Sim and Replay trades are not counted.",
                sizeSteps.totalUnknownCount() > 0
                        ? ReportFormat.formatTrades(sizeSteps.totalUnknownCount())
                          + (sizeSteps.totalUnknownCount() == 1 ? " has" : " have")
                          + " no Live, Sim or Replay label."
                        : "",
                sizeSteps.totalUnresolvedCount() > 0
                        ? ReportFormat.pluralize(sizeSteps.totalUnresolvedCount(),
                          "Live trade has", "Live trades have")
                          + " no size or time and "
                          + (sizeSteps.totalUnresolvedCount() == 1 ? "is" : "are")
                          + " left out."
                        : ""),
                Double.NaN));
        // One line per size step, grouped by symbol in the key order of getTradesBySymbol. The
        // value is the top trade's contract count.
        for (String symbol : sizeSteps.getTradesBySymbol().keySet()) {
            for (SizeStepAnalysis.SizeStep step : sizeSteps.getSteps(symbol)) {
                checkCancelled(cancelled);
                coverage.add(new ChartSummary.SummaryLine(symbol + " · "
                        + ReportFormat.formatDate(closeDate(step.getTopTrade()))
                        + " · size step to "
                        + ReportFormat.pluralize(step.getTopTrade().tradeCount(),
                          "contract", "contracts")
                        + " ("
                        + ReportFormat.formatMoney(step.getPeakValue())
                        + " per point) · compared with the "
                        + step.getPriorTrades().size()
                        + " Live trades before it · "
                        + ReportFormat.formatTrades(step.getPullbackTrades().size())
                        + " after it",
                        step.getTopTrade().tradeCount()));
            }
        }
        builder.withFacts("SizeRiskCoverage", coverage);

        builder.withFacts("RiskDollarHistogram",
                        Histogram.histogram(riskDollarValues,
                                "Dollars at risk",
                                ChartSeries.ValueFormat.DOLLARS, cancelled))
                .withFacts("RiskPercentHistogram",
                        Histogram.histogram(riskPercentValues,
                                "Risk as a percent of the day's starting balance",
                                ChartSeries.ValueFormat.PERCENT, cancelled));
    }

    /**
     * Key text is the lotCount, a bar, then the New York close date, so trades share a key only
     * when both match.
     */
    private static String sessionKey(TradeSummary trade) {
        return trade.lotCount() + "|" + closeDate(trade);
    }

    /**
     * Converts the epoch-millisecond close time to a calendar date in New York time.
     */
    private static LocalDate closeDate(TradeSummary trade) {
        return Instant.ofEpochMilli(trade.closeTime()).atZone(NEW_YORK_ZONE).toLocalDate();
    }

    /**
     * The supplier must not be null here, because it is called on every check.
     */
    private static void checkCancelled(BooleanSupplier cancelled) {
        if (cancelled.getAsBoolean()) {
            throw new CancellationException("Size/risk request superseded");
        }
    }
}

/*
 * Builds the read-only set of chart models for one scope from ratio facts, streak analysis and
 * holding times that are already computed. create first makes one ratio series per RatioType, in
 * the order values() returns them. It then walks the streak day points once to fill a dollar
 * series and a percent drawdown series that share each tooltip. Last, it builds the holding-time
 * scatter and the summary table. The same cancel check goes to every builder, and the local checks
 * throw CancellationException as soon as it reports true, so a superseded build returns no plots
 * at all.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

/**
 * The chart plots for the current scope: the daily ratio series, the two
 * drawdown charts, the holding-time scatter and the summary table.
 */
public final class ChartPlots {

    /**
     * One series per RatioType, in enum order; the constructor wraps it read-only.
     */
    private final List<ChartSeries> series;
    private final ChartSeries dollarChart;
    private final ChartSeries percentChart;
    private final ScatterModel annotations;
    private final ChartSummary table;

    private ChartPlots(List<ChartSeries> series, ChartSeries dollarChart,
                       ChartSeries percentChart,
                       ScatterModel annotations, ChartSummary table) {
        // Wraps without copying; create passes a list it does not touch again, so the wrapper
        // cannot change later.
        this.series = Collections.unmodifiableList(series);
        this.dollarChart = dollarChart;
        this.percentChart = percentChart;
        this.annotations = annotations;
        this.table = table;
    }

    /** Builds the plots, stopping when shouldCancel reports true. */
    public static ChartPlots create(RatioFacts ratioFacts,
                                    StreakAnalysis streaks,
                                    HoldingTimes holdingTimes,
                                    BooleanSupplier shouldCancel) {
        List<ChartSeries> series = new ArrayList<>();
        ReportFormat.RatioType[] types = ReportFormat.RatioType.values();
        // The index picks the row accessor below, so the first three enum constants must line up
        // with sharpe, sortino and calmar, and every constant from index 3 on reads rSharpe.
        for (int i = 0; i < types.length; i++) {
            List<ChartSeries.SeriesPoint> points = new ArrayList<>();
            for (RatioFacts.DailyRatioRow row : ratioFacts.dailyRows()) {
                // Polled once per daily row in each of the passes, so a long history can be
                // dropped partway through a series.
                checkCancelled(shouldCancel);
                RatioFacts.Ratio value = i == 0 ? row.sharpe()
                        : i == 1 ? row.sortino()
                        : i == 2 ? row.calmar() : row.rSharpe();
                // The x value is the row's epoch day, and the join flag is false only for the
                // first point of each series; three rows give flags false, true, true.
                points.add(new ChartSeries.SeriesPoint(
                        row.date().toEpochDay(), value.value(),
                        !points.isEmpty(),
                        ReportFormat.ratioReport(
                                types[i], value,
                                ratioFacts.basis(),
                                ratioFacts.undatedRowCount(),
                                row.date())));
            }
            series.add(ChartSeries.create(points, shouldCancel,
                    "Across: trading days by ET close date. Up: "
                            + types[i].label
                            + " to date.", new double[]{},
                    ChartSeries.ValueFormat.NUMBER));
        }

        List<ChartSeries.SeriesPoint> dollars = new ArrayList<>();
        List<ChartSeries.SeriesPoint> percent = new ArrayList<>();
        // A single pass fills both drawdown lists, so they always have the same length and the
        // same tooltip at each index.
        for (StreakAnalysis.DayPoint point : streaks.getDays()) {
            checkCancelled(shouldCancel);
            // A negative change means the point is below the running high. The percent in brackets
            // is added only when it is finite, so a change of -250 with a NaN percent shows just
            // the dollar figure. A change of zero or more reads as being at the high.
            String tooltip = ReportFormat.formatDate(point.getDate())
                    + " · trade " + point.getLabel()
                    + "\nCumulative P&L " + ReportFormat.formatMoney(point.getEquity())
                    + "\n" + (point.getChange() < 0
                    ? "Below the high: " + ReportFormat.formatMoney(point.getChange())
                    + (Double.isFinite(point.getChangePercent())
                    ? " (" + ReportFormat.formatPlainPercent(point.getChangePercent()) + ")"
                    : "")
                    : "At the highest cumulative P&L so far");
            // Unlike the ratio points, these points carry no x value, and whether a point joins
            // the one before comes from the day point's prior flag.
            dollars.add(new ChartSeries.SeriesPoint(point.getChange(),
                    point.getHasPrior(), tooltip));
            percent.add(new ChartSeries.SeriesPoint(
                    point.getChangePercent(), point.getHasPrior(), tooltip));
        }
        // Argument order fixes which chart is which: dollars first, then percent. The scatter and
        // the summary table are built after both drawdown series, with the same cancel check.
        return new ChartPlots(series,
                ChartSeries.create(dollars, shouldCancel,
                        "Across: trades in close order. Up: dollars below "
                                + "the highest cumulative P&L so far.",
                        new double[0], ChartSeries.ValueFormat.DOLLARS),
                ChartSeries.create(percent, shouldCancel,
                        "Across: trades in close order. Up: percent below "
                                + "the highest cumulative P&L so far.",
                        new double[0], ChartSeries.ValueFormat.PERCENT),
                ScatterModel.of(holdingTimes, shouldCancel),
                ChartSummary.build(ratioFacts, streaks, shouldCancel));
    }

    public List<ChartSeries> getSeries() { return series; }

    public ChartSeries getDollarChart() { return dollarChart; }

    public ChartSeries getPercentChart() { return percentChart; }

    public ScatterModel getAnnotations() { return annotations; }

    public ChartSummary getTable() { return table; }

    /**
     * A null supplier counts as never cancelled here; the supplier goes unchanged to ChartSeries,
     * ScatterModel and ChartSummary.
     */
    private static void checkCancelled(BooleanSupplier shouldCancel) {
        if (shouldCancel != null && shouldCancel.getAsBoolean()) {
            throw new CancellationException("Chart plots superseded");
        }
    }
}

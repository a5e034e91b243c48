/*
 * Turns a list of trade summaries into one chart summary under a chosen fee basis. Each non-null
 * trade becomes a TradeEntry holding its outcome, its P&L for the basis and its per-contract R
 * multiple. One pass over these entries fills the outcome, locked-plan, P&L and histogram
 * counters. The resolved entries, sorted by timestamp and then symbol, feed the trend, the streak
 * counts and the gross and net cumulative curves. The Summary is then constructed, and its
 * remaining sections are assigned afterward in an order that matters, because some sections read
 * ones set before them. toValueBasis and valueFor give every path the same basis rule.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import com.calnera.bookmap.pipper.fees.NetPnlCalculator.PnlBasis;
import com.calnera.bookmap.pipper.metrics.RatioMath;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Trade analytics: outcome counts, P&L stats, an R-multiple histogram and cumulative P&L curves.
 * The fee basis selects the active curve.
 */
public final class TradeSummaries {

    /**
     * Zone for turning trade timestamps into calendar days in countDailyOutcomes; a trade at 02:00
     * UTC counts on the previous New York day.
     */
    private static final ZoneId NEW_YORK = ZoneId.of("America/New_York");

    /**
     * Not instantiable; every entry point is static.
     */
    private TradeSummaries() {
    }

    /**
     * Summarizes the trades under the given fee basis, including an all-time daily series.
     */
    public static Summary summarize(List<TradeSummary> trades, TradeStatistics2.FeeBasis basis) {
        // A null list is summarized as an empty one.
        List<TradeSummary> safeTrades = trades == null ? Collections.emptyList() : trades;
        TradeStatistics2.TradeSummary context = TradeStatistics2.summarize(safeTrades, basis);
        // The plan report is built once under the mapped P&L basis and used twice: it is handed to
        // the summary, and its by-date map feeds the daily series below.
        TradeStats.TradeReport planReport = TradeStats.buildReport(safeTrades, toValueBasis(basis));
        Summary summary = summarizeWithPlans(safeTrades, basis, context, planReport);
        // The all-time series uses the ALL range with the widest possible millisecond bounds and
        // today's New York date as the reference day; setTimeframe swaps a null result for
        // DailySeries.EMPTY.
        summary.setTimeframe(DailySeries.build(planReport.getByDate(), TransactionFilter.DateRange.ALL,
                null, null, new long[]{Long.MIN_VALUE, Long.MAX_VALUE},
                java.time.LocalDate.now(java.time.ZoneId.of("America/"
                        + "New_York")), "all"));
        return summary;
    }

    /**
     * Same result as summarize but with a context and plan report supplied by the caller, no name
     * and no daily series, so timeframe stays DailySeries.EMPTY.
     */
    static Summary summarizeWithPlans(List<TradeSummary> trades, TradeStatistics2.FeeBasis basis,
                                              TradeStatistics2.TradeSummary context, TradeStats.TradeReport planReport) {
        return summarizeNamed(trades, basis, context, planReport, null);
    }

    static Summary summarizeNamed(List<TradeSummary> trades, TradeStatistics2.FeeBasis basis,
                                          TradeStatistics2.TradeSummary context, TradeStats.TradeReport planReport, String name) {
        // Passes a check that never reports cancellation, so the section builders never see a
        // cancel request.
        return buildSummary(trades, basis, context, planReport, name, () -> false);
    }

    /** As {@link #summarizeNamed} but passing a cancellation check to the section builders. */
    static Summary buildSummary(List<TradeSummary> trades, TradeStatistics2.FeeBasis basis,
                            TradeStatistics2.TradeSummary context, TradeStats.TradeReport planReport, String name,
                            BooleanSupplier cancelled) {
        // Guarded again because this method can be reached directly, not only through summarize.
        List<TradeSummary> safeTrades = trades == null ? Collections.emptyList() : trades;
        PnlBasis valueBasis = toValueBasis(basis);

        // Holds every non-null entry, resolved or not; countDailyOutcomes applies its own status
        // filter to them.
        List<TradeEntry> entries = new ArrayList<>();
        // planEligible counts trades whose plan measure is MEASURED_LOCKED_PLAN; planHedges counts
        // those among them whose flag status is also MEASURED_LOCKED_PLAN with a true value.
        int planHedges = 0;
        int planEligible = 0;
        int breakevens = 0;
        int outcomeSamples = 0;
        int winCount = 0;
        int lossCount = 0;
        // Four R-multiple bins, filled in the loop and turned into Buckets in the same index
        // order.
        int[] rHistogramCounts = new int[4];
        double winPnlSum = 0;
        double lossMagnitudeSum = 0;
        // Both start at negative infinity so the first finite gain or loss magnitude replaces
        // them; PnlStats reports NaN instead of these starting values when the matching count is
        // zero.
        double largestGain = Double.NEGATIVE_INFINITY;
        double largestLoss = Double.NEGATIVE_INFINITY;
        List<TradeEntry> resolvedEntries = new ArrayList<>();
        // Sized from the whole list, nulls included; unresolved trades are recorded as skips
        // during the loop, and resolved ones only after sorting.
        TrendReport.TrendBuilder scopeDetail = new TrendReport.TrendBuilder(safeTrades.size());

        for (TradeSummary trade : safeTrades) {
            // Null elements are skipped here but still counted in every total taken from
            // safeTrades.size().
            if (trade == null) {
                continue;
            }
            TradeEntry entry = new TradeEntry(trade, valueBasis);
            entries.add(entry);
            // Only entries the classifier gave an outcome count as samples; a breakeven is one
            // such outcome, so breakevens never exceed outcomeSamples.
            if (entry.outcome.hasOutcome()) {
                outcomeSamples++;
                if (entry.outcome.getOutcome() == OutcomeClassifier.Outcome.BREAKEVEN) {
                    breakevens++;
                }
            }
            if (trade.planMeasure().status() == TradeStatus.MEASURED_LOCKED_PLAN) {
                planEligible++;
                if (trade.flagStatus().status() == TradeStatus.MEASURED_LOCKED_PLAN && trade.flagStatus().value()) {
                    planHedges++;
                }
            }
            // Trades without a finite R multiple are left out of the histogram.
            if (Double.isFinite(entry.rMultiple)) {
                // Bins are closed on the left and open on the right: r = -1.5 goes to bin 0, r =
                // -1 and r = -0.2 to bin 1, r = 0 and r = 0.99 to bin 2, and r = 1 to bin 3.
                rHistogramCounts[entry.rMultiple < -1 ? 0
                        : entry.rMultiple < 0 ? 1 : entry.rMultiple < 1 ? 2 : 3]++;
            }
            // A NaN P&L fails both branches and a zero P&L matches neither, so such trades stay
            // out of PnlStats; losses are stored as positive magnitudes.
            if (Double.isFinite(entry.pnl) && entry.pnl > 0) {
                winCount++;
                winPnlSum += entry.pnl;
                largestGain = Math.max(largestGain, entry.pnl);
            } else if (Double.isFinite(entry.pnl) && entry.pnl < 0) {
                lossCount++;
                double loss = -entry.pnl;
                lossMagnitudeSum += loss;
                largestLoss = Math.max(largestLoss, loss);
            }
            // Only trades whose durations info is RESOLVED reach the curves, the streak counts and
            // the trend; the rest are recorded as skips with their outcome.
            if (trade.durationsInfo().status() == TradeStatus.RESOLVED) {
                resolvedEntries.add(entry);
            } else {
                scopeDetail.recordSkip(entry.outcome.getOutcome());
            }
        }

        // Resolved trades in time order, then by symbol; the trend reads the same order.
        resolvedEntries.sort(Comparator.comparingLong((TradeEntry e) -> e.trade.timestamp())
                .thenComparing(e -> e.trade.symbol(), Comparator.nullsFirst(String::compareTo)));
        // Recording must come after the sort so the trend sees trades in the same order as the
        // curves.
        for (TradeEntry entry : resolvedEntries) {
            scopeDetail.record(entry.trade.symbol(), entry.trade.timestamp(), entry.outcome.getOutcome());
        }

        // Reads all entries, not only resolved ones, because countDailyOutcomes checks statuses
        // itself; totals here and below are the full list size, nulls included.
        WinLossCounts dailyOutcomes = countDailyOutcomes(entries, safeTrades.size());
        WinLossCounts streakOutcomes = countOutcomeTransitions(resolvedEntries, safeTrades.size());
        // Both curves are always built from the resolved entries whatever the basis; the net curve
        // uses the current-profile estimate only for that basis and resolved fees for the other
        // two, GROSS included, and its excluded count covers both unresolved trades and nulls.
        Curve grossCurve = buildCurve(resolvedEntries, PnlBasis.GROSS, safeTrades.size());
        Curve netCurve = buildCurve(resolvedEntries,
                basis == TradeStatistics2.FeeBasis.NET_ESTIMATE_CURRENT_PROFILES
                        ? PnlBasis.NET_ESTIMATE_CURRENT_PROFILES
                        : PnlBasis.NET_AFTER_RESOLVED_FEES,
                safeTrades.size());

        // Labels follow the bin order of rHistogramCounts, so changing the bin thresholds means
        // changing these labels too.
        List<Bucket> buckets = List.of(
                new Bucket("Below -1R", rHistogramCounts[0]),
                new Bucket("-1R to 0R", rHistogramCounts[1]),
                new Bucket("0R to 1R", rHistogramCounts[2]),
                new Bucket("1R and above", rHistogramCounts[3]));
        PnlStats pnlStats = new PnlStats(winCount, lossCount, winPnlSum, lossMagnitudeSum,
                largestGain, largestLoss);

        // The report and the remaining sections are filled in after construction;
        // the section builders receive the cancellation check.
        Summary summary = new Summary(basis, context, planReport,
                new WinLossCounts(planHedges, planEligible, planEligible, safeTrades.size()),
                dailyOutcomes, streakOutcomes,
                new WinLossCounts(breakevens, safeTrades.size(), outcomeSamples, safeTrades.size()),
                pnlStats, buckets, grossCurve, netCurve, scopeDetail.build());
        // Must follow construction because activeCurve reads the stored basis and curves; the
        // report reuses the resolved entries already sorted above.
        summary.report = buildReportFor(resolvedEntries, summary.activeCurve(), valueBasis, name);
        // These sections come from the full trade list as given, and this one also from the plan
        // report's drawdown, rather than from the resolved entries.
        summary.calendarSummary = TradeStatistics.calmarRatio(safeTrades, planReport.getDrawdown());
        summary.calendarBreakdown = TradeStatistics.moments(safeTrades);
        // Only these section builders receive the cancellation check; the counters above ignore
        // it.
        summary.holdingPeriods = TradeBuckets.fromTrades(safeTrades, valueBasis, cancelled);
        summary.drawdownStats = HoldingTimes.of(safeTrades, cancelled);
        summary.riskStats = RatioFacts.compute(safeTrades, basis, cancelled);
        summary.sizeStats = StreakAnalysis.build(safeTrades, basis, cancelled);
        // Must run after riskStats, sizeStats and drawdownStats are assigned, since it reads those
        // three fields.
        summary.scores = ChartPlots.create(summary.riskStats, summary.sizeStats, summary.drawdownStats, cancelled);
        summary.tagStats = StatsReport.buildSummary(safeTrades, valueBasis, cancelled);
        return summary;
    }

    /**
     * Report over the resolved trades of any scope: the cumulative P&L curve under the given basis
     * and the curve over untagged trades only.
     */
    public static Report buildReport(List<TradeSummary> trades, PnlBasis basis, String name) {
        // Unlike buildSummary, this method neither null-checks the list nor skips null elements,
        // so callers must pass a non-null list of non-null trades.
        List<TradeEntry> resolved = new ArrayList<>();
        for (TradeSummary trade : trades) {
            if (trade.durationsInfo().status() == TradeStatus.RESOLVED) {
                resolved.add(new TradeEntry(trade, basis));
            }
        }
        // Same ordering as buildSummary, so points here come in the same order as in a summary's
        // curves.
        resolved.sort(Comparator.comparingLong((TradeEntry e) -> e.trade.timestamp())
                .thenComparing(e -> e.trade.symbol(), Comparator.nullsFirst(String::compareTo)));
        // The scope count is the full input size, so excluded on this curve equals the number of
        // trades left out for not being resolved.
        Curve curve = buildCurve(resolved, basis, trades.size());
        return buildReportFor(resolved, curve, basis, name);
    }

    private static Report buildReportFor(List<TradeEntry> resolved, Curve curve,
                                         PnlBasis basis, String name) {
        // Counts tagged, untagged, untagged-and-unflagged and unknown-kind trades;
        // the untagged curve covers the untagged trades only.
        int annotated = 0;
        int unannotated = 0;
        int unclean = 0;
        int unknownCount = 0;
        for (TradeEntry entry : resolved) {
            TradeSummary.Context context = entry.trade.context();
            // The kind check is independent of tagging, so an unknown-kind trade is still counted
            // as tagged or untagged.
            if ("unknown".equals(context.kind())) {
                unknownCount++;
            }
            if (!context.tags().isEmpty()) {
                annotated++;
            } else {
                unannotated++;
                // unclean only grows inside the untagged branch, so it never exceeds unannotated.
                if (!context.flagged()) {
                    unclean++;
                }
            }
        }
        // The untagged curve keeps the positions of the full resolved list, so its point indices
        // skip over tagged trades; its scope count is the untagged count.
        Curve untagged = buildCurveFiltered(resolved, basis, unannotated,
                trade -> trade.context().tags().isEmpty());
        // The full curve fills the Report's grossCurve slot and the untagged curve its netCurve
        // slot, whatever the basis.
        return new Report(curve, untagged, annotated, unannotated, unclean, unknownCount, name);
    }

    /**
     * No filter, so every resolved entry is a candidate point.
     */
    private static Curve buildCurve(List<TradeEntry> resolved, PnlBasis basis, int totalCount) {
        return buildCurveFiltered(resolved, basis, totalCount, null);
    }

    private static Curve buildCurveFiltered(List<TradeEntry> entries, PnlBasis basis,
                                            int scopeCount, Predicate<TradeSummary> keep) {
        List<Point2> points = new ArrayList<>();
        double cumulative = 0;
        // Peak and trough start at the zero baseline, so peak is never negative and trough never
        // positive, even when the curve stays on one side.
        double peak = 0;
        double trough = 0;
        // Segment counter: it rises each time a kept valid value follows a break, so each unbroken
        // run of points shares one value.
        int progressIndex = 0;
        int invalidMeasures = 0;
        int previousEvaluated = 0;
        // Example over values 5, NaN, -3, 2: points at index 1 (cumulative 5, segment 0,
        // continues), index 3 (cumulative 2, segment 1, breaks) and index 4 (cumulative 4, segment
        // 1, continues); one invalid measure, final 4, peak 5, trough 0.
        for (int i = 0; i < entries.size(); i++) {
            TradeSummary trade = entries.get(i).trade;
            // Filtered-out trades neither add to the sum nor reset previousEvaluated, so a skipped
            // trade between two kept ones does not break the line.
            if (keep != null && !keep.test(trade)) {
                continue;
            }
            double value = valueFor(trade, basis);
            if (!Double.isFinite(value)) {
                // A non-finite P&L does not advance the curve and breaks the line.
                invalidMeasures++;
                previousEvaluated = 0;
                continue;
            }
            // The entry at position 0 always continues the line; a later point starts a new
            // segment if the last kept value was non-finite or if no point has been kept yet.
            boolean continuesLine = i == 0 || previousEvaluated != 0;
            if (!continuesLine) {
                progressIndex++;
            }
            cumulative += value;
            peak = Math.max(peak, cumulative);
            trough = Math.min(trough, cumulative);
            // index is the 1-based position in the full entry list, so it jumps wherever entries
            // are filtered out or invalid.
            points.add(new Point2(trade.symbol(), trade.timestamp(), cumulative, i + 1, progressIndex,
                    continuesLine));
            previousEvaluated = 1;
        }
        // evaluated is the size of the entry list before filtering, and skipped counts the
        // non-finite values among kept trades.
        return new Curve(points, scopeCount, entries.size(), invalidMeasures, cumulative, peak, trough);
    }

    /** Outcome counts over one resolved trade per New York calendar day: the one closing
     * earliest, ties going to the smaller symbol. */
    private static WinLossCounts countDailyOutcomes(List<TradeEntry> entries, int total) {
        // Keyed by the New York date of the trade timestamp; one entry per day survives.
        Map<LocalDate, TradeEntry> days = new LinkedHashMap<>();
        for (TradeEntry entry : entries) {
            TradeSummary trade = entry.trade;
            // Both the trade status and the durations status must be RESOLVED for a trade to
            // compete for its day.
            if (trade.status() != TradeStatus.RESOLVED || trade.durationsInfo().status() != TradeStatus.RESOLVED) {
                continue;
            }
            LocalDate day = Instant.ofEpochMilli(trade.timestamp()).atZone(NEW_YORK).toLocalDate();
            TradeEntry current = days.get(day);
            // The lowest closed value wins the day, and on equal closed values the smaller symbol
            // wins, with a null symbol compared as empty; closings of 100 and 90 on one day keep
            // the 90 trade.
            if (current == null || trade.closed() < current.trade.closed()
                    || (trade.closed() == current.trade.closed()
                    && orEmpty(trade.symbol()).compareTo(orEmpty(current.trade.symbol())) < 0)) {
                days.put(day, entry);
            }
        }
        int winCount = 0;
        int lossCount = 0;
        int decided = 0;
        for (TradeEntry entry : days.values()) {
            if (!entry.outcome.hasOutcome()) {
                continue;
            }
            decided++;
            // A WIN raises both counters, so lossCount is wins plus losses and winRate is wins
            // over both; days W, L, L give 1 over 3. A day whose entry has another outcome, such
            // as a breakeven, counts toward decided only.
            if (entry.outcome.getOutcome() == OutcomeClassifier.Outcome.WIN) {
                winCount++;
                lossCount++;
            } else if (entry.outcome.getOutcome() == OutcomeClassifier.Outcome.LOSS) {
                lossCount++;
            }
        }
        return new WinLossCounts(winCount, lossCount, decided, total);
    }

    /** Transition-style win-rate: of the trades following a losing trade, how many were a WIN.
     * The rate is NaN when no decided trade follows a loss. */
    private static WinLossCounts countOutcomeTransitions(List<TradeEntry> entries, int total) {
        int streakWins = 0;
        int streakLosses = 0;
        int trials = 0;
        // Only entries with an outcome take part, so a trade without one does not split a pair: L,
        // none, W counts as a loss followed by a win.
        List<TradeEntry> scope = new ArrayList<>();
        for (TradeEntry entry : entries) {
            if (entry.outcome.hasOutcome()) {
                scope.add(entry);
            }
        }
        for (int i = 1; i < scope.size(); i++) {
            TradeEntry previous = scope.get(i - 1);
            TradeEntry current = scope.get(i);
            // Example over L, W, L, L, B: three trials, one after each L, with wins 1 and losses
            // 2, so winRate is 0.5; the breakeven counts as a trial only, and a WIN raises both
            // counters as in the daily count.
            if (previous.outcome.getOutcome() == OutcomeClassifier.Outcome.LOSS) {
                trials++;
                if (current.outcome.getOutcome() == OutcomeClassifier.Outcome.WIN) {
                    streakWins++;
                    streakLosses++;
                } else if (current.outcome.getOutcome() == OutcomeClassifier.Outcome.LOSS) {
                    streakLosses++;
                }
            }
        }
        return new WinLossCounts(streakWins, streakLosses, trials, total);
    }

    /**
     * Per-trade values computed once, so the summary loop, the sort and the report all read the
     * same outcome, P&L and R multiple.
     */
    private static final class TradeEntry {
        final TradeSummary trade;
        final OutcomeClassifier.OutcomeResult outcome;
        final double pnl;
        final double rMultiple;

        TradeEntry(TradeSummary trade, PnlBasis basis) {
            this.trade = trade;
            // Any trade outcome other than UNKNOWN tells the classifier that a total exists.
            boolean hasTotal = trade.outcome() != TradeSummary.TradeOutcome.UNKNOWN;
            // An unresolved net P&L is passed as NaN rather than its stored value.
            this.outcome = OutcomeClassifier.resolveWithOverrides(basis, trade.pnlValue(), hasTotal,
                    trade.netPnl().status() == TradeStatus.RESOLVED ? trade.netPnl().value() : Double.NaN,
                    trade.rMultiple());
            // Uses the same basis rule as the curves, so it is NaN when the value for the chosen
            // basis is unresolved.
            this.pnl = valueFor(trade, basis);
            // NaN unless the plan measure is a locked plan and the trade count is resolved, which
            // keeps such trades out of the R histogram.
            this.rMultiple = trade.planMeasure().status() == TradeStatus.MEASURED_LOCKED_PLAN
                    && trade.countStatus() == TradeStatus.RESOLVED
                    ? RatioMath.perContract(trade.pnlValue(), trade.planMeasure().value(), trade.tradeCount())
                    : Double.NaN;
        }
    }

    /**
     * Holds a core built in one constructor call, plus the report, timeframe and section fields
     * that the enclosing class fills in afterward.
     */
    public static final class Summary {
        private final TradeStatistics2.FeeBasis measureBasis;
        private final TradeStatistics2.TradeSummary context;
        private final TradeStats.TradeReport planSummary;
        private final WinLossCounts lockedPlan;
        private final WinLossCounts dailyOutcomes;
        private final WinLossCounts streakOutcomes;
        private final WinLossCounts breakevenOutcomes;
        private final PnlStats pnlStats;
        private final List<Bucket> buckets;
        private final Curve grossCurve;
        private final Curve netCurve;
        private final TrendReport detail;
        /**
         * Starts as Report.EMPTY, and timeframe as DailySeries.EMPTY; report is only ever replaced
         * by a built Report, and setTimeframe maps null to EMPTY, so neither getter returns null.
         */
        private Report report = Report.EMPTY;
        private DailySeries timeframe = DailySeries.EMPTY;
        /**
         * These stay null until buildSummary assigns them.
         */
        private TradeStatistics.RatioResult calendarSummary;
        private TradeStatistics.MomentResult calendarBreakdown;
        private TradeBuckets holdingPeriods;
        private HoldingTimes drawdownStats;
        private RatioFacts riskStats;
        private StreakAnalysis sizeStats;
        private ChartPlots scores;
        private StatsReport tagStats;

        Summary(TradeStatistics2.FeeBasis measureBasis, TradeStatistics2.TradeSummary context,
                TradeStats.TradeReport planSummary, WinLossCounts lockedPlan,
                WinLossCounts dailyOutcomes, WinLossCounts streakOutcomes,
                WinLossCounts breakevenOutcomes, PnlStats pnlStats,
                List<Bucket> buckets, Curve grossCurve, Curve netCurve, TrendReport detail) {
            this.measureBasis = measureBasis;
            this.context = context;
            this.planSummary = planSummary;
            this.lockedPlan = lockedPlan;
            this.dailyOutcomes = dailyOutcomes;
            this.streakOutcomes = streakOutcomes;
            this.breakevenOutcomes = breakevenOutcomes;
            this.pnlStats = pnlStats;
            // An unmodifiable copy, so later changes to the caller's list do not show through
            // buckets().
            this.buckets = Collections.unmodifiableList(new ArrayList<>(buckets));
            this.grossCurve = grossCurve;
            this.netCurve = netCurve;
            this.detail = detail;
        }

        /** The trend over the summarized trades. */
        public TrendReport detail() {
            return detail;
        }

        public TradeStatistics2.FeeBasis measureBasis() {
            return measureBasis;
        }

        public TradeStatistics2.TradeSummary context() {
            return context;
        }

        public TradeStats.TradeReport planSummary() {
            return planSummary;
        }

        /**
         * Holds planHedges as wins and planEligible as both losses and decided, so winRate is the
         * share of eligible trades that were flagged: 3 of 12 gives 0.25, and no eligible trades
         * give NaN.
         */
        public WinLossCounts lockedPlan() {
            return lockedPlan;
        }

        public WinLossCounts dailyOutcomes() {
            return dailyOutcomes;
        }

        public WinLossCounts streakOutcomes() {
            return streakOutcomes;
        }

        /**
         * Wins are breakevens and losses are the full list size, so winRate is breakevens over all
         * trades: 2 of 40 gives 0.05; decided holds the number of trades with an outcome.
         */
        public WinLossCounts breakevenOutcomes() {
            return breakevenOutcomes;
        }

        public PnlStats pnlStats() {
            return pnlStats;
        }

        public List<Bucket> buckets() {
            return buckets;
        }

        /**
         * Points of whichever curve activeCurve picks for the stored basis.
         */
        public List<Point2> curvePoints() {
            return activeCurve().points();
        }

        /**
         * A null basis maps to GROSS and selects the gross curve; both net bases select the net
         * curve.
         */
        public Curve activeCurve() {
            return toValueBasis(measureBasis) == PnlBasis.GROSS ? grossCurve : netCurve;
        }

        public Curve grossCurve() {
            return grossCurve;
        }

        public Curve netCurve() {
            return netCurve;
        }

        public Report report() {
            return report;
        }

        public DailySeries timeframe() {
            return timeframe;
        }

        public TradeStatistics.RatioResult calendarSummary() {
            return calendarSummary;
        }

        public TradeStatistics.MomentResult calendarBreakdown() {
            return calendarBreakdown;
        }

        public TradeBuckets holdingPeriods() {
            return holdingPeriods;
        }

        public HoldingTimes drawdownStats() {
            return drawdownStats;
        }

        public RatioFacts riskStats() {
            return riskStats;
        }

        public StreakAnalysis sizeStats() {
            return sizeStats;
        }

        public ChartPlots scores() {
            return scores;
        }

        public StatsReport tagStats() {
            return tagStats;
        }

        void setTimeframe(DailySeries timeframe) {
            this.timeframe = timeframe == null ? DailySeries.EMPTY : timeframe;
        }
    }

    public static final class Report {
        /**
         * Placeholder with null curves, zero counts and no label, used until a summary's report is
         * built.
         */
        static final Report EMPTY = new Report(null, null, 0, 0, 0, 0, null);
        private final Curve grossCurve;
        private final Curve netCurve;
        private final int annotated;
        private final int unannotated;
        private final int unflagged;
        private final int unknownCount;
        private final String label;

        Report(Curve grossCurve, Curve netCurve, int annotated, int unannotated, int unflagged, int unknownCount, String label) {
            this.grossCurve = grossCurve;
            this.netCurve = netCurve;
            this.annotated = annotated;
            this.unannotated = unannotated;
            this.unflagged = unflagged;
            this.unknownCount = unknownCount;
            this.label = label;
        }

        public Curve grossCurve() {
            return grossCurve;
        }

        public Curve netCurve() {
            return netCurve;
        }

        public int unknownCount() {
            return unknownCount;
        }

        public String label() {
            return label;
        }

        /** Trades carrying at least one tag. */
        public int annotated() {
            return annotated;
        }

        /** Trades that have no tags and so stand in the untagged curve. */
        public int unannotated() {
            return unannotated;
        }

        /** Untagged trades carrying no flag. */
        public int unflagged() {
            return unflagged;
        }
    }

    public static final class Curve {
        private final List<Point2> points;
        private final int total;
        private final int evaluated;
        private final int skipped;
        private final double finalValue;
        private final double peak;
        private final double trough;

        Curve(List<Point2> points, int total, int evaluated, int skipped, double finalValue, double peak, double trough) {
            // Points are copied into an unmodifiable list, so the curve cannot change after
            // construction.
            this.points = Collections.unmodifiableList(new ArrayList<>(points));
            this.total = total;
            this.evaluated = evaluated;
            this.skipped = skipped;
            this.finalValue = finalValue;
            this.peak = peak;
            this.trough = trough;
        }

        public List<Point2> points() {
            return points;
        }

        public int total() {
            return total;
        }

        public int evaluated() {
            return evaluated;
        }

        public int pointCount() {
            return points.size();
        }

        public int skipped() {
            return skipped;
        }

        /**
         * Clamped at zero so a scope count below the evaluated count never yields a negative
         * result.
         */
        public int excluded() {
            return Math.max(0, total - evaluated);
        }

        /**
         * Matches the zero starting value of the cumulative sum, peak and trough.
         */
        public double baseline() {
            return 0;
        }

        public double finalValue() {
            return finalValue;
        }

        public double peak() {
            return peak;
        }

        public double trough() {
            return trough;
        }
    }

    public static final class Point2 {
        private final String symbol;
        private final long timestamp;
        private final double cumulative;
        /**
         * The 1-based position in the entry list the curve was built from.
         */
        private final int index;
        /**
         * streakIndex holds the segment counter, and continuesLine holds the flag that the point
         * continues the previous one.
         */
        private final int streakIndex;
        private final boolean continuesLine;

        Point2(String symbol, long timestamp, double cumulative, int index, int streakIndex, boolean continuesLine) {
            this.symbol = symbol;
            this.timestamp = timestamp;
            this.cumulative = cumulative;
            this.index = index;
            this.streakIndex = streakIndex;
            this.continuesLine = continuesLine;
        }

        public String symbol() {
            return symbol;
        }

        public long timestamp() {
            return timestamp;
        }

        public double cumulative() {
            return cumulative;
        }

        public int index() {
            return index;
        }

        public int streakIndex() {
            return streakIndex;
        }

        public boolean continuesLine() {
            return continuesLine;
        }
    }

    public static final class Bucket {
        private final String label;
        private final int count;

        Bucket(String label, int count) {
            this.label = label;
            this.count = count;
        }

        public String label() {
            return label;
        }

        public int count() {
            return count;
        }
    }

    public static final class WinLossCounts {
        private final int wins;
        private final int losses;
        private final int decided;
        private final int total;

        /**
         * Values are stored as given; callers put counts other than plain losses into losses, so
         * what winRate means depends on the caller.
         */
        WinLossCounts(int wins, int losses, int decided, int total) {
            this.wins = wins;
            this.losses = losses;
            this.decided = decided;
            this.total = total;
        }

        public int wins() {
            return wins;
        }

        public int losses() {
            return losses;
        }

        public int decided() {
            return decided;
        }

        public int total() {
            return total;
        }

        /**
         * NaN whenever losses is zero, an empty scope included.
         */
        public double winRate() {
            return losses > 0 ? (double) wins / losses : Double.NaN;
        }
    }

    public static final class PnlStats {
        private final int positiveCount;
        private final int negativeCount;
        private final double grossGain;
        private final double grossLoss;
        private final double maxGain;
        private final double maxLoss;

        PnlStats(int positiveCount, int negativeCount, double grossGain, double grossLoss, double maxGain, double maxLoss) {
            this.positiveCount = positiveCount;
            this.negativeCount = negativeCount;
            this.grossGain = grossGain;
            this.grossLoss = grossLoss;
            this.maxGain = maxGain;
            this.maxLoss = maxLoss;
        }

        public int positiveCount() {
            return positiveCount;
        }

        public int negativeCount() {
            return negativeCount;
        }

        /**
         * Example: gains of 10 and 20 average 15; losses of 5 and 15, kept as positive magnitudes,
         * average 10.
         */
        public double averageGain() {
            return positiveCount > 0 ? grossGain / positiveCount : Double.NaN;
        }

        public double averageLoss() {
            return negativeCount > 0 ? grossLoss / negativeCount : Double.NaN;
        }

        /**
         * Guarded by the count because maxGain stays at negative infinity when no gain was seen.
         */
        public double largestGain() {
            return positiveCount > 0 ? maxGain : Double.NaN;
        }

        public double largestLoss() {
            return negativeCount > 0 ? maxLoss : Double.NaN;
        }

        /**
         * A ratio of average gain to average loss, not of sums: with the numbers above it is 15 /
         * 10 = 1.5; with no losses averageLoss is NaN, and NaN > 0 is false, so the result is NaN.
         */
        public double profitFactor() {
            return averageLoss() > 0 ? averageGain() / averageLoss() : Double.NaN;
        }
    }

    /** Maps the fee basis onto the P&L basis. */
    private static PnlBasis toValueBasis(TradeStatistics2.FeeBasis basis) {
        // Any value other than the two net bases, null included, falls through to GROSS.
        return basis == TradeStatistics2.FeeBasis.NET_AFTER_RESOLVED_FEES
                ? PnlBasis.NET_AFTER_RESOLVED_FEES
                : basis == TradeStatistics2.FeeBasis.NET_ESTIMATE_CURRENT_PROFILES
                ? PnlBasis.NET_ESTIMATE_CURRENT_PROFILES
                : PnlBasis.GROSS;
    }

    /**
     * Shared by TradeEntry and the curve builder, so an entry's pnl and its curve step agree when
     * both use the same basis.
     */
    static double valueFor(TradeSummary trade, PnlBasis basis) {
        // NaN when the value for the chosen basis is not resolved.
        if (basis == PnlBasis.NET_AFTER_RESOLVED_FEES) {
            // Resolved-fee net P&L comes from netPnl and is NaN until it is resolved.
            return trade.netPnl().status() == TradeStatus.RESOLVED ? trade.netPnl().value() : Double.NaN;
        }
        if (basis == PnlBasis.NET_ESTIMATE_CURRENT_PROFILES) {
            return trade.rMultiple();
        }
        // Gross P&L comes from grossPnl and is NaN until it is resolved.
        return trade.grossPnl().status() == TradeStatus.RESOLVED ? trade.grossPnl().value() : Double.NaN;
    }

    /** Null-safe string for comparing symbols. */
    private static String orEmpty(String value) {
        // A null symbol becomes the empty string, so it sorts before any non-empty symbol when
        // closing times tie.
        return value == null ? "" : value;
    }
}

/*
 * Turns a list of trade summaries into self-score analytics and writes them into an
 * AnalyticsData.Builder. It produces weekly Good-or-Excellent trends (overall and per category),
 * per-category level breakdowns with average R, average R by execution grade, and a close-ordered
 * plan-adherence timeline with runs and a running P&L line. buildReport first makes one pass over
 * the trades, filling ScoreStats accumulators and, for resolved trades only, Monday-keyed
 * WeekBucket entries. Later loops turn these into chart series and summary lines. Cancellation is
 * polled per trade and per emitted point, and a cancellation aborts with a CancellationException.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

import com.calnera.bookmap.pipper.fees.NetPnlCalculator;
import com.calnera.bookmap.pipper.metrics.RatioMath;
import com.calnera.bookmap.pipper.review.LetterGrade;
import com.calnera.bookmap.pipper.review.TradeScores;

/**
 * Builds the self-score and plan-adherence charts and summaries from trade summaries. Everything here is stateless
 * computation that checks the cancellation supplier as it goes.
 */
public final class TradeReportBuilder {
    /** Close dates are bucketed in New York time. */
    private static final ZoneId newYorkZone = ZoneId.of("America/New_York");

    public enum PlanAdherence {
        /** Every category is scored and none is Unacceptable. */
        FOLLOWED,
        /** At least one category was scored Unacceptable. */
        BROKEN,

        /** A category has no score and none is Unacceptable. */
        UNKNOWN
    }

    // @formatter:off
    private TradeReportBuilder() {}
    // @formatter:on

    /** Adherence is unknown if any category is missing; one Unacceptable score is enough to call the plan broken. */
    public static PlanAdherence adherenceOf(TradeScores scores) {
        // A null score set is treated exactly like TradeScores.EMPTY.
        if (scores == null) {
            scores = TradeScores.EMPTY;
        }
        boolean missing = false;
        for (TradeScores.ScoreCategory category : TradeScores.ScoreCategory.values()) {
            TradeScores.ScoreLevel level = scores.levelFor(category);
            if (level == TradeScores.ScoreLevel.UNACCEPTABLE) {
                // This returns on the first Unacceptable, even when later categories are unset, so
                // BROKEN takes priority over UNKNOWN.
                return PlanAdherence.BROKEN;
            }
            if (level == null) {
                missing = true;
            }
        }
        return missing ? PlanAdherence.UNKNOWN : PlanAdherence.FOLLOWED;
    }

    /** Fraction of logged scores that were Good or Excellent; unscored trades remain NaN rather than meaning zero. */
    public static double followRate(TradeScores scores) {
        if (scores == null) {
            scores = TradeScores.EMPTY;
        }
        int logged = 0;
        int followed = 0;
        for (TradeScores.ScoreCategory category : TradeScores.ScoreCategory.values()) {
            TradeScores.ScoreLevel level = scores.levelFor(category);
            if (level == null) {
                continue;
            }
            logged++;
            if (level != TradeScores.ScoreLevel.UNACCEPTABLE) {
                followed++;
            }
        }
        // For example, Good, Unacceptable and one unset category give logged 2 and followed 1, so
        // the rate is 0.5.
        return logged == 0 ? Double.NaN : (double) followed / logged;
    }

    /**
     * One pass of trade summaries -> weekly score trends, score-stage stacks and facts, execution-grade facts, adherence timeline and runs, and the running P&L curve.
     */
    public static void buildReport(List<TradeSummary> trades, NetPnlCalculator.PnlBasis basis, AnalyticsData.Builder data, BooleanSupplier isCancelled) {
        // The three-argument form builds the saved curve itself from TradeSummaries' gross curve
        // and then delegates.
        buildReport(trades, basis, data, isCancelled, TradeSummaries.buildReport(trades, basis, "").grossCurve());
    }

    public static void buildReport(List<TradeSummary> trades, NetPnlCalculator.PnlBasis basis, AnalyticsData.Builder data, BooleanSupplier isCancelled, TradeSummaries.Curve savedCurve) {
        // The TreeMap keeps weeks in ascending date order, so the trend loops emit points
        // chronologically and can test whether two weeks are consecutive.
        TreeMap<LocalDate, WeekBucket> weeks = new TreeMap<>();

        List<TradeSummary> resolved = new ArrayList<>();

        // @formatter:off
        final ScoreStats[][] stages = new ScoreStats[3][3];
        // @formatter:on
        for (int ordinal = 0; ordinal < 3; ordinal++) {
            // The grid is indexed as [category ordinal][level ordinal], sized for three categories
            // and three levels.
            for (int rank = 0; rank < 3; rank++) {
                stages[ordinal][rank] = new ScoreStats();
            }
        }

        // Grades are collected by their string here and re-sorted by grade points later.
        Map<String, ScoreStats> byExecutionGrade = new TreeMap<>();

        int withoutCloseDate = 0;
        int incompleteMeasure = 0;

        for (TradeSummary trade : trades) {
            checkCancelled(isCancelled);

            if (trade == null) {
                continue;
            }

            TradeScores scores = trade.tradeMetrics().getSource();

            // The R result is computed once per trade and added to every category level the trade
            // has set. A trade scored in all three categories therefore appears in three stage
            // rows.
            double result = resultR(trade);
            for (TradeScores.ScoreCategory category : TradeScores.ScoreCategory.values()) {
                TradeScores.ScoreLevel level = scores.levelFor(category);
                if (level != null) {
                    stages[category.ordinal()][level.ordinal()].add(result);
                }
            }

            String grade = trade.context().executionGrade();
            if (grade != null && !grade.isEmpty()) {
                // A null or empty execution grade keeps the trade out of the grade facts only.
                byExecutionGrade.computeIfAbsent(grade, ignored -> new ScoreStats()).add(result);
            }

            // Unresolved trades still count in the stage and grade statistics. They are left out
            // of the weekly trends and the adherence timeline, and are counted as having no close
            // date.
            if (trade.durationsInfo().status() != TradeStatus.RESOLVED) {
                withoutCloseDate++;
                continue;
            }

            resolved.add(trade);
            double followRate = followRate(scores);
            LocalDate date = closeDate(trade);
            // getValue() runs from Monday as 1 to Sunday as 7, so a Thursday (4) steps back 3 days
            // to its Monday.
            LocalDate week = date.minusDays(date.getDayOfWeek().getValue() - 1L);
            WeekBucket bucket = weeks.computeIfAbsent(week, d -> new WeekBucket());
            // A resolved trade with no scores set still creates its week bucket, so that week
            // shows a NaN point. The trade adds nothing to the total and is counted as incomplete.
            if (Double.isFinite(followRate)) {
                bucket.total.add(followRate);
            } else {
                incompleteMeasure++;
            }

            for (TradeScores.ScoreCategory category : TradeScores.ScoreCategory.values()) {
                TradeScores.ScoreLevel level = scores.levelFor(category);
                if (level != null) {
                    // Adding 1 for Good or Excellent and 0 for Unacceptable makes the category
                    // average a share and its sum a count.
                    bucket.byCategory[category.ordinal()].add(level == TradeScores.ScoreLevel.UNACCEPTABLE ? 0.0 : 1.0);
                }
            }
        }

        List<ChartSeries.SeriesPoint> totalTrend = new ArrayList<>();
        LocalDate previousTrendWeek = null;
        for (Map.Entry<LocalDate, WeekBucket> entry : weeks.entrySet()) {
            checkCancelled(isCancelled);
            LocalDate week = entry.getKey();
            ScoreStats total = entry.getValue().total;
            // The weekly total averages each trade's own follow rate instead of pooling all
            // scores. A trade at 1.0 and one at 0.5 give 75%.
            String detail = "Week of " + ReportFormat.formatDate(week) + "\n" + (total.scoredCount == 0 ? "No trades with scores set" : ReportFormat.formatPlainPercent(total.average() * 100.0) + " of set scores " + "Good or Excellent (average per trade) · " + ReportFormat.pluralize(total.scoredCount, "trade", "trades")
                            + " with scores");
            // A point joins the previous one only when that week is exactly seven days earlier, so
            // a missing week breaks the line.
            totalTrend.add(new ChartSeries.SeriesPoint(week.toEpochDay(), total.average() * 100.0, previousTrendWeek != null
                    && previousTrendWeek.plusWeeks(1).equals(week), detail));
            previousTrendWeek = week;
        }

        data.withChart("ScoreWeekly", ChartSeries.create(totalTrend, isCancelled, "Across: weeks (Monday start). Up: average share of each trade's set scores rated Good or Excellent.", new double[0], ChartSeries.ValueFormat.PERCENT));

        for (TradeScores.ScoreCategory category : TradeScores.ScoreCategory.values()) {
            List<ChartSeries.SeriesPoint> scoreTrend = new ArrayList<>();
            LocalDate previousWeek = null;
            // The category line also breaks around weeks where this category had no scores,
            // because their percent is NaN.
            boolean previousWasFinite = false;
            for (Map.Entry<LocalDate, WeekBucket> entry : weeks.entrySet()) {
                checkCancelled(isCancelled);
                LocalDate week = entry.getKey();
                ScoreStats stats = entry.getValue().byCategory[category.ordinal()];
                double percent = stats.average() * 100.0;
                boolean finite = Double.isFinite(percent);
                // Because each add was 0 or 1, the integer sum equals the number of Good or
                // Excellent scores.
                String detail = "Week of " + ReportFormat.formatDate(week) + "\n" + category.label + ": " + (stats.count == 0 ? "no scores set" : (int) stats.sum + " of " + ReportFormat.pluralize(stats.count, "set score", "set scores") + " Good or Excellent (" + ReportFormat.formatPlainPercent(percent) + ")");
                scoreTrend.add(new ChartSeries.SeriesPoint(week.toEpochDay(), percent, finite && previousWasFinite
                        && previousWeek != null && previousWeek.plusWeeks(1).equals(week), detail));
                previousWeek = week;
                previousWasFinite = finite;
            }
            data.withChart("ScoreWeekly" + category.name(), ChartSeries.create(scoreTrend, isCancelled, "Across: weeks (Monday start). Up: share of " + category.label + " scores rated Good or Excellent.", new double[0], ChartSeries.ValueFormat.PERCENT));
        }

        List<ScoreStage> funnel = new ArrayList<>();
        List<ChartSummary.SummaryLine> claims = new ArrayList<>();
        for (TradeScores.ScoreCategory category : TradeScores.ScoreCategory.values()) {
            int totalStageCount = 0;
            for (ScoreStats stats : stages[category.ordinal()]) {
                totalStageCount += stats.count;
            }
            int[] counts = new int[3];
            int[] scored = new int[3];
            double[] averages = new double[3];
            for (int rank = 0; rank < counts.length; rank++) {
                ScoreStats stats = stages[category.ordinal()][rank];
                counts[rank] = stats.count;
                scored[rank] = stats.scoredCount;
                averages[rank] = stats.average();
            }
            funnel.add(new ScoreStage(category.label, counts, scored, averages));

            for (TradeScores.ScoreLevel level : TradeScores.ScoreLevel.values()) {
                ScoreStats stats = stages[category.ordinal()][level.ordinal()];
                // For example, 3 of 12 set scores gives a share of 25. With no scores the share is
                // NaN.
                double share = totalStageCount == 0 ? Double.NaN : stats.count * 100.0 / totalStageCount;
                String line = category.label + " · " + level.label + ": " + stats.count + " of " + ReportFormat.pluralize(totalStageCount, "set score", "set scores") + " (" + ReportFormat.formatPlainPercent(share) + ")" + (stats.count > 0
                        ? " · " + ReportFormat.avgRSummary(stats.average(), stats.scoredCount, stats.count)
                        : "");
                claims.add(new ChartSummary.SummaryLine(line, share));
            }
        }

        List<ChartSummary.SummaryLine> outcomeFacts = new ArrayList<>();
        List<String> keys = new ArrayList<>(byExecutionGrade.keySet());
        // Higher gradePoints come first, and equal points fall back to alphabetical order of the
        // grade string.
        keys.sort(Comparator.comparingInt((String grade) -> -LetterGrade.gradePoints(grade)).thenComparing(grade -> grade));
        for (String key : keys) {
            ScoreStats stats = byExecutionGrade.get(key);
            outcomeFacts.add(new ChartSummary.SummaryLine("Grade " + key + " · " + ReportFormat.formatTrades(stats.count) + " · " + ReportFormat.avgRSummary(stats.average(), stats.scoredCount, stats.count), stats.average()));
        }

        String coverageNote = ReportFormat.joinWords(ReportFormat.noCloseDateNote(withoutCloseDate), incompleteMeasure > 0
                ? ReportFormat.formatTrades(incompleteMeasure) + (incompleteMeasure == 1 ? " has" : " have") + " no scores set."
                : "");
        // When the joined note is empty, a fixed sentence is used in its place.
        claims.add(new ChartSummary.SummaryLine(coverageNote.isEmpty() ? "Every trade has a close date and at least one score." : coverageNote, Double.NaN));
        // The execution-grade lines are published twice: appended to ScoreStages and on their own
        // as ScoreExecutionGrades.
        claims.addAll(outcomeFacts);
        data.withNotes(funnel).withFacts("ScoreStages", claims).withFacts("ScoreExecutionGrades", outcomeFacts);

        // Ordering by close time, then by symbol with nulls first, gives the close order. Each
        // trade's timeline index is its position in this order.
        resolved.sort(Comparator.comparingLong((TradeSummary trade) -> trade.durationsInfo().timeMillis()).thenComparing(TradeSummary::symbol, Comparator.nullsFirst(String::compareTo)));

        List<ChartSeries.SeriesPoint> adherenceTimeline = new ArrayList<>();
        List<ChartSeries.SeriesPoint> equityTimeline = new ArrayList<>();
        List<ChartSummary.SummaryLine> runSummary = new ArrayList<>();
        // Starting as UNKNOWN means the first known trade always begins a new run.
        PlanAdherence current = PlanAdherence.UNKNOWN;
        int run = 0;
        int gaps = 0;
        int curvePosition = 0;
        for (int index = 0; index < resolved.size(); index++) {
            checkCancelled(isCancelled);
            TradeSummary trade = resolved.get(index);
            PlanAdherence adherence = adherenceOf(trade.tradeMetrics().getSource());
            // A run ends when adherence changes or the trade is UNKNOWN, and UNKNOWN trades never
            // extend a run. For F, F, U, F the result is a run of 2 followed, one gap, then a run
            // of 1 followed, flushed after the loop.
            if (adherence != current || adherence == PlanAdherence.UNKNOWN) {
                if (run > 0) {
                    runSummary.add(runRow(current, run));
                }
                run = 0;
            }

            if (adherence == PlanAdherence.UNKNOWN) {
                gaps++;
            } else {
                run++;
            }

            String detail = ReportFormat.formatDate(closeDate(trade)) + " · trade " + (index + 1) + " in close order\n" + (adherence == PlanAdherence.FOLLOWED
                    ? "Plan followed (your scores)"
                    : adherence == PlanAdherence.BROKEN ? "Plan broken (your scores)" : "Scores missing or mixed");
            // Followed plots at +1, broken at -1 and unknown as NaN. A point joins the previous
            // one only when both trades have known adherence.
            adherenceTimeline.add(new ChartSeries.SeriesPoint(index, adherence == PlanAdherence.UNKNOWN ? Double.NaN
                    : adherence == PlanAdherence.FOLLOWED ? 1.0 : -1.0, index > 0 && adherence != PlanAdherence.UNKNOWN && current != PlanAdherence.UNKNOWN, detail));

            // Curve points only exist for trades with a dollar amount; index() is the 1-based close-order position.
            TradeSummaries.Point2 curvePoint = curvePosition < savedCurve.points().size() ? savedCurve.points().get(curvePosition) : null;
            // A separate cursor walks the curve points. A point is used only when its 1-based
            // index matches this trade's position; otherwise the trade gets NaN and the cursor
            // stays put. With point indexes 1 and 3, trades 0 and 2 get values and trade 1 does
            // not.
            boolean hasValue = curvePoint != null && curvePoint.index() == index + 1;
            // Joining the previous point also requires the curve point itself to report that it
            // continues the line.
            equityTimeline.add(new ChartSeries.SeriesPoint(index, hasValue ? curvePoint.cumulative() : Double.NaN, hasValue
                    && index > 0 && curvePoint.continuesLine(), detail + "\n" + (hasValue ? "Running " + ReportFormat.pnlBasisLabel(TradeStatistics2.FeeBasis.fromPricingModel(basis)) + " " + ReportFormat.formatMoney(curvePoint.cumulative()) : "This trade has no dollar amount")));
            if (hasValue) {
                curvePosition++;
            }
            // This is updated after the point is built, so the comparisons above always see the
            // previous trade's adherence.
            current = adherence;
        }

        // The final run is never closed inside the loop, so it is flushed here.
        if (run > 0) {
            runSummary.add(runRow(current, run));
        }
        runSummary.add(new ChartSummary.SummaryLine(ReportFormat.joinWords("Followed: all three scores Good or Excellent. Broken: any score Unacceptable.", gaps > 0
                ? ReportFormat.formatTrades(gaps) + " with missing or mixed scores " + (gaps == 1 ? "ends" : "end") + " a run."
                : "", ReportFormat.noCloseDateNote(withoutCloseDate)), Double.NaN));

        data.withFacts("AdherenceRuns", runSummary).withChart("Adherence", ChartSeries.create(adherenceTimeline, isCancelled, "Across: trades in close order. Up: followed or broken.")).withChart("AdherenceEquity", ChartSeries.create(equityTimeline, isCancelled, "Across: trades in close order. Up: running P&L; a trade with no dollar amount leaves a gap.", new double[0], ChartSeries.ValueFormat.DOLLARS));
    }

    /**
     * Only reached with FOLLOWED or BROKEN, because a positive run is reset whenever an UNKNOWN
     * trade appears. The line's value is the run length.
     */
    private static ChartSummary.SummaryLine runRow(PlanAdherence adherence, int length) {
        return new ChartSummary.SummaryLine((adherence == PlanAdherence.FOLLOWED
                ? "Plan followed: "
                : "Plan broken: ") + ReportFormat.formatTrades(length) + " in a row", length);
    }

    /**
     * The epoch time is converted in New York time, so a close at 23:00 New York on a Friday stays
     * Friday even though UTC has moved on to Saturday.
     */
    private static LocalDate closeDate(TradeSummary trade) {
        return Instant.ofEpochMilli(trade.durationsInfo().timeMillis()).atZone(newYorkZone).toLocalDate();
    }

    /** Outcome in R only when the plan was measured and locked and the count is resolved; otherwise NaN. */
    static double resultR(TradeSummary trade) {
        // If either condition fails, the result is NaN. ScoreStats counts such trades but leaves
        // them out of averages.
        return trade.planMeasure().status() == TradeStatus.MEASURED_LOCKED_PLAN
                && trade.countStatus() == TradeStatus.RESOLVED ? RatioMath.perContract(trade.pnlValue(), trade
                        .planMeasure().value(), trade.tradeCount()) : Double.NaN;
    }

    /** Four decimal places, or "Unavailable" for a non-finite value. */
    static String formatValue(double value) {
        // Locale.US fixes the decimal separator as a dot whatever the default locale.
        return Double.isFinite(value) ? String.format(Locale.US, "%.4f", value) : "Unavailable";
    }

    private static void checkCancelled(BooleanSupplier isCancelled) {
        if (isCancelled.getAsBoolean()) {
            // The exception is unchecked and leaves buildReport at once. Charts and facts already
            // added to the builder remain there.
            throw new CancellationException("Self-score request superseded");
        }
    }

    /** One week's scored trades, split by total quality and then by category. */
    private static final class WeekBucket {
        final ScoreStats total = new ScoreStats();
        /**
         * Indexed by category ordinal, with one entry for each of the three categories.
         */
        final ScoreStats[] byCategory = {new ScoreStats(), new ScoreStats(), new ScoreStats()};
    }

    /** Counts every value but averages only the finite ones, so undefined values cannot dilute the mean with zeros. */
    private static final class ScoreStats {
        /**
         * Counts every add, including NaN values.
         */
        int count;
        /**
         * Counts only finite values; both sum and average() use only these.
         */
        int scoredCount;
        double sum;

        void add(double value) {
            count++;
            if (Double.isFinite(value)) {
                sum += value;
                scoredCount++;
            }
        }

        double average() {
            return scoredCount == 0 ? Double.NaN : sum / scoredCount;
        }
    }
}

/*
 * Turns a list of trade summaries into Sharpe, Sortino, a monthly gain-to-loss ratio and an
 * R-based Sharpe, each with counts and a note on what was eligible. compute first makes one pass
 * over the trades. That pass tallies per-trade R into an overall and a per-setup RunningStats, and
 * groups dated trades into New York calendar days of net dollars. A second pass walks the days in
 * date order, folds them into months and emits one cumulative drill-down row per day. The last
 * row's Sharpe, Sortino and monthly values match the headline ones, while the headline R-Sharpe
 * also counts undated trades.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import com.calnera.bookmap.pipper.fees.NetPnlCalculator;
import com.calnera.bookmap.pipper.metrics.RatioMath;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

/**
 * Recomputes the risk-adjusted ratios from selected complete facts. Daily close attribution and
 * monthly Calmar use {@link #ZONE}.
 */
public final class RatioFacts {

    /** Cohort timezone for the ET close-day convention. */
    private static final ZoneId ZONE = ZoneId.of("America/New_York");

    private final Ratio sharpe;
    private final Ratio sortino;
    private final Ratio calmar;
    /**
     * R-Sharpe over every selected trade with a finite R, dated or not.
     */
    private final Ratio rSharpe;
    /**
     * Days whose net total is known and finite; equal to the daily stats' count.
     */
    private final int completeDayCount;
    /**
     * Days missing a net value for at least one trade, or with a nonfinite total.
     */
    private final int incompleteDayCount;
    /**
     * Months, the last partial one included, in which every day was complete.
     */
    private final int completeMonthCount;
    private final int incompleteMonthCount;
    /**
     * Trades whose durations status is not RESOLVED; they feed the R figures but no day or month.
     */
    private final int undatedRowCount;
    /**
     * One row per dated day, ascending, each with ratios over all days up to and including it.
     */
    private final List<DailyRatioRow> dailyRows;
    /** Setup name with its selected-cohort R-Sharpe, one row per setup name. */
    private final List<SetupRatioRow> setupRows;
    private final TradeStatistics2.FeeBasis basis;

    private RatioFacts(Ratio sharpe, Ratio sortino, Ratio calmar, Ratio rSharpe, int completeDayCount,
                       int incompleteDayCount, int completeMonthCount, int incompleteMonthCount,
                       int undatedRowCount, List<DailyRatioRow> dailyRows, List<SetupRatioRow> setupRows,
                       TradeStatistics2.FeeBasis basis) {
        this.basis = basis == null ? TradeStatistics2.FeeBasis.GROSS : basis;
        this.sharpe = sharpe;
        this.sortino = sortino;
        this.calmar = calmar;
        this.rSharpe = rSharpe;
        this.completeDayCount = completeDayCount;
        this.incompleteDayCount = incompleteDayCount;
        this.completeMonthCount = completeMonthCount;
        this.incompleteMonthCount = incompleteMonthCount;
        this.undatedRowCount = undatedRowCount;
        // Both lists are copied and wrapped, so the stored rows can't be changed through this
        // object.
        this.dailyRows = Collections.unmodifiableList(new ArrayList<>(dailyRows));
        this.setupRows = Collections.unmodifiableList(new ArrayList<>(setupRows));
    }

    /** Builds every status and row-indexed drill-down from one consistently filtered selected cohort. */
    public static RatioFacts compute(List<TradeSummary> trades, TradeStatistics2.FeeBasis feeBasis,
                                     BooleanSupplier cancelled) {
        // Sorted by date, so the second pass meets days in calendar order, which the month
        // rollover depends on.
        TreeMap<LocalDate, DayAccumulator> days = new TreeMap<>();
        // Sorted by name, which fixes the order of the setup rows.
        TreeMap<String, RunningStats> setups = new TreeMap<>();
        RunningStats rAllStats = new RunningStats();
        int undatedRows = 0;
        // Map this fee basis onto the net P&L calculator's basis used to resolve each trade's value.
        NetPnlCalculator.PnlBasis netBasis = feeBasis == TradeStatistics2.FeeBasis.NET_AFTER_RESOLVED_FEES
                ? NetPnlCalculator.PnlBasis.NET_AFTER_RESOLVED_FEES
                : feeBasis == TradeStatistics2.FeeBasis.NET_ESTIMATE_CURRENT_PROFILES
                ? NetPnlCalculator.PnlBasis.NET_ESTIMATE_CURRENT_PROFILES
                : NetPnlCalculator.PnlBasis.GROSS;
        if (trades != null) {
            for (TradeSummary trade : trades) {
                checkCancelled(cancelled);
                if (trade == null) continue;
                // R exists only for a trade with a locked plan measure and a resolved count. Any
                // other trade keeps NaN, which is tallied but not added, so it lowers the eligible
                // count without touching the mean.
                double r = trade.planMeasure().status() == TradeStatus.MEASURED_LOCKED_PLAN
                        && trade.countStatus() == TradeStatus.RESOLVED
                        ? RatioMath.perContract(trade.pnlValue(), trade.planMeasure().value(), trade.tradeCount())
                        : Double.NaN;
                // tally counts every non-null trade, while add raises count only for finite R; the
                // two become the complete/total pair in each note.
                rAllStats.tally++;
                if (Double.isFinite(r)) rAllStats.add(r);
                // Null or blank strategies share one bucket.
                String setup = trade.strategy() == null || trade.strategy().trim().isEmpty()
                        ? "Unknown setup" : trade.strategy();
                RunningStats setupStats = setups.computeIfAbsent(setup, ignored -> new RunningStats());
                setupStats.tally++;
                if (Double.isFinite(r)) setupStats.add(r);
                // Undated trades have already fed both R cohorts before they are skipped here.
                if (trade.durationsInfo().status() != TradeStatus.RESOLVED) {
                    undatedRows++;
                    continue;
                }
                // The New York zone decides the day: a trade at 01:30 UTC on the 10th falls on the
                // 9th ET.
                LocalDate date = Instant.ofEpochMilli(trade.entryTime()).atZone(ZONE).toLocalDate();
                DayAccumulator day = days.computeIfAbsent(date, ignored -> new DayAccumulator());
                day.stats.tally++;
                if (Double.isFinite(r)) day.stats.add(r);
                // Daily risk-adjusted ratios are dollar ratios (mean/SD of realized net dollars), so the day
                // total accrues the per-trade net dollars of the selected basis with the same completeness rule.
                OutcomeClassifier.OutcomeResult net = OutcomeClassifier.resolveTradeBasis(netBasis, trade);
                if (net.hasValue()) {
                    day.netR += net.getValue();
                } else {
                    // A missing value leaves the other trades' sum in place but marks the whole
                    // day incomplete, so its total is never taken as known.
                    day.complete = false;
                }
            }
        }

        // dailyStats holds one value per complete day, and allStats merges the per-day R stats
        // cumulatively. month accumulates the current calendar month until a new month appears.
        RunningStats dailyStats = new RunningStats();
        RunningStats allStats = new RunningStats();
        MonthAccumulator completedMonths = new MonthAccumulator();
        DayAccumulator month = new DayAccumulator();
        YearMonth activeMonth = null;
        List<DailyRatioRow> rows = new ArrayList<>();
        int incompleteDays = 0;
        // Shared start of every note, naming the net basis and the undated count.
        String base = netBasis.name() + "; complete-known selected-period ET close-day cohort; undated rows " + undatedRows;
        for (Map.Entry<LocalDate, DayAccumulator> entry : days.entrySet()) {
            checkCancelled(cancelled);
            YearMonth entryMonth = YearMonth.from(entry.getKey());
            // On a month change the finished month is folded into completedMonths; the first day
            // only opens a month, since activeMonth starts null.
            if (!entryMonth.equals(activeMonth)) {
                if (activeMonth != null) completedMonths.addDay(month);
                activeMonth = entryMonth;
                month = new DayAccumulator();
            }
            DayAccumulator day = entry.getValue();
            dailyStats.tally++;
            // Incomplete days still raise the tally, so they show in the total but not in the mean
            // or SD.
            if (day.complete && Double.isFinite(day.netR)) dailyStats.add(day.netR);
            else incompleteDays++;
            month.netR += day.netR;
            // One incomplete day, or a nonfinite running sum, makes the whole month incomplete.
            month.complete &= day.complete && Double.isFinite(day.netR) && Double.isFinite(month.netR);
            // Cumulative through this day, so each row's R-Sharpe covers dated trades up to its
            // date.
            allStats.merge(day.stats);
            String note = base + "; incomplete days " + incompleteDays;
            // Each row snapshots the cumulative stats, and its monthly ratio treats the current
            // month to date as one month.
            rows.add(new DailyRatioRow(entry.getKey(), sharpeFrom(dailyStats, note),
                    sortinoFrom(dailyStats, note), monthlyRatioFrom(completedMonths, month,
                    note + "; month-to-date as of " + entry.getKey()),
                    rSharpeFrom(allStats, "Dated selected trades with recorded initial-risk R; undated rows omitted " + undatedRows)));
        }
        // With no dated days activeMonth stays null and the current month is passed as null, so it
        // adds nothing to the represented count.
        Ratio calmarFinal = monthlyRatioFrom(completedMonths, activeMonth == null ? null : month, base);
        // The last month is never folded into completedMonths, so it is counted here by its own
        // complete flag.
        int completeMonths = completedMonths.completeDays + (activeMonth != null && month.complete ? 1 : 0);
        int incompleteMonths = completedMonths.incompleteDays + (activeMonth != null && !month.complete ? 1 : 0);
        List<SetupRatioRow> setupRows = new ArrayList<>();
        for (Map.Entry<String, RunningStats> entry : setups.entrySet()) {
            checkCancelled(cancelled);
            // Setup R-Sharpe includes undated trades because the setup stats were filled before
            // the undated skip.
            setupRows.add(new SetupRatioRow(entry.getKey(), rSharpeFrom(entry.getValue(),
                    "All selected setup R trades including undated")));
        }
        String finalNote = base + "; incomplete days " + incompleteDays;
        // completeDayCount is dailyStats.count, which counts exactly the days not counted in
        // incompleteDays.
        return new RatioFacts(sharpeFrom(dailyStats, finalNote), sortinoFrom(dailyStats, finalNote), calmarFinal,
                rSharpeFrom(rAllStats, "All selected trades with recorded initial-risk R including undated; dated line omits "
                        + undatedRows), dailyStats.count, incompleteDays, completeMonths, incompleteMonths,
                undatedRows, rows, setupRows, feeBasis);
    }

    /**
     * Mean over the sample SD of complete-day values, scaled by sqrt(252): mean 100 and SD 200
     * give 0.5 × 15.87 ≈ 7.94. Fewer than two days or a zero SD yields NaN.
     */
    private static Ratio sharpeFrom(RunningStats stats, String scope) {
        double sd = stats.sampleSd();
        double value = stats.count >= 2 && Double.isFinite(sd) && sd > 0 ? stats.mean / sd * Math.sqrt(252.0) : Double.NaN;
        return newRatio(value, stats.count, stats.tally, scope, "Requires at least 2 complete days and positive sample SD");
    }

    private static Ratio sortinoFrom(RunningStats stats, String scope) {
        // Downside deviation divides the negative-value squares by all eligible days, so positive
        // days count as zero. Days +300 and -100 give sqrt(10000/2) ≈ 70.7, mean 100, and 100/70.7
        // × 15.87 ≈ 22.4.
        double dd = stats.count > 0 ? Math.sqrt(stats.downsideSquares / stats.count) : Double.NaN;
        double value = stats.count > 0 && Double.isFinite(dd) && dd > 0 ? stats.mean / dd * Math.sqrt(252.0) : Double.NaN;
        return newRatio(value, stats.count, stats.tally, scope + "; downside denominator includes all eligible days",
                "Requires at least 1 complete day and positive downside deviation");
    }

    private static Ratio rSharpeFrom(RunningStats stats, String scope) {
        double sd = stats.sampleSd();
        // N is capped at 100 in the square-root factor: 400 trades with mean 0.2 and SD 1 give
        // sqrt(100) × 0.2 = 2.0, not 4.0.
        double value = stats.count >= 2 && Double.isFinite(sd) && sd > 0
                ? Math.sqrt(Math.min(stats.count, 100)) * stats.mean / sd : Double.NaN;
        return newRatio(value, stats.count, stats.tally, scope + "; actual N " + stats.count + "; cap "
                + Math.min(stats.count, 100), "Requires at least 2 trades with recorded initial-risk R and positive sample SD");
    }

    /**
     * Divides the summed net of complete months by the summed losses of losing complete months:
     * months +500, -200 and +300 give 600/200 = 3. With no losing month the denominator is 0 and
     * the result is NaN.
     */
    private static Ratio monthlyRatioFrom(MonthAccumulator completed, DayAccumulator current, String scope) {
        // The current month joins the numerator and denominator only if complete, but it is
        // counted in represented either way.
        boolean added = current != null && current.complete && Double.isFinite(current.netR);
        int count = completed.completeDays + (added ? 1 : 0);
        int represented = completed.completeDays + completed.incompleteDays + (current == null ? 0 : 1);
        double sum = completed.sumR + (added ? current.netR : 0);
        double dd = completed.downsideSum + (added ? Math.max(0, -current.netR) : 0);
        double value = count > 0 && Double.isFinite(sum) && Double.isFinite(dd) && dd > 0 ? sum / dd : Double.NaN;
        return newRatio(value, count, represented, scope + "; complete represented selected-period months "
                        + count + "; incomplete months " + (represented - count),
                "Requires at least 1 complete represented month and nonzero losing-month denominator");
    }

    /**
     * The note ends with either "available" or the reason, chosen by whether the value is finite.
     */
    private static Ratio newRatio(double value, int complete, int total, String scope, String reason) {
        return new Ratio(value, complete, total, scope + "; " + complete + "/" + total + " eligible; "
                + (Double.isFinite(value) ? "available" : reason + "; nonfinite results unavailable"));
    }

    private static void checkCancelled(BooleanSupplier cancelled) {
        // A null supplier means the work cannot be cancelled.
        if (cancelled != null && cancelled.getAsBoolean()) throw new CancellationException("Ratio facts cancelled");
    }

    public Ratio sharpe() { return sharpe; }
    public Ratio sortino() { return sortino; }
    public Ratio calmar() { return calmar; }
    public Ratio rSharpe() { return rSharpe; }
    public int completeDayCount() { return completeDayCount; }
    public int incompleteDayCount() { return incompleteDayCount; }
    public int completeMonthCount() { return completeMonthCount; }
    public int incompleteMonthCount() { return incompleteMonthCount; }
    public int undatedRowCount() { return undatedRowCount; }
    public List<DailyRatioRow> dailyRows() { return dailyRows; }
    public List<SetupRatioRow> setupRows() { return setupRows; }
    /** The fee basis given, or GROSS when none was given. */
    public TradeStatistics2.FeeBasis basis() { return basis; }

    /** One displayed ratio, with its eligible and total counts and a note on how it was derived. */
    public static final class Ratio {
        private final double value;
        private final int completeCount;
        /**
         * newRatio stores the total considered here, which is the tally or the represented months,
         * eligible or not.
         */
        private final int incompleteCount;
        private final String note;

        private Ratio(double value, int completeCount, int incompleteCount, String note) {
            // Infinities are stored as NaN, so isUnavailable covers every nonfinite result.
            this.value = Double.isFinite(value) ? value : Double.NaN;
            this.completeCount = completeCount;
            this.incompleteCount = incompleteCount;
            this.note = note;
        }

        public double value() { return value; }
        public int completeCount() { return completeCount; }
        public int incompleteCount() { return incompleteCount; }
        public boolean isUnavailable() { return !Double.isFinite(value); }
        public String note() { return note; }
    }

    /** A row of the daily drill-down. Dates are in the fixed {@code America/New_York} close-attribution zone. */
    public static final class DailyRatioRow {
        private final LocalDate date;
        private final Ratio sharpe;
        private final Ratio sortino;
        private final Ratio calmar;
        private final Ratio rSharpe;

        private DailyRatioRow(LocalDate date, Ratio sharpe, Ratio sortino, Ratio calmar, Ratio rSharpe) {
            this.date = date;
            this.sharpe = sharpe;
            this.sortino = sortino;
            this.calmar = calmar;
            this.rSharpe = rSharpe;
        }

        public LocalDate date() { return date; }
        public Ratio sharpe() { return sharpe; }
        public Ratio sortino() { return sortino; }
        public Ratio calmar() { return calmar; }
        public Ratio rSharpe() { return rSharpe; }
    }

    /** A setup-level drill-down row with the setup's R-Sharpe. */
    public static final class SetupRatioRow {
        private final String setupName;
        private final Ratio ratio;

        private SetupRatioRow(String setupName, Ratio ratio) {
            this.setupName = setupName;
            this.ratio = ratio;
        }

        public String setupName() { return setupName; }
        public Ratio ratio() { return ratio; }
    }

    /** Running totals for one calendar day or one month inside the selected period. */
    private static final class DayAccumulator {
        /**
         * Net value total for the selected fee basis; for a month it is the sum of its day totals.
         */
        double netR;
        /**
         * Starts true and is cleared by any trade or day lacking a value.
         */
        boolean complete = true;
        final RunningStats stats = new RunningStats();
    }

    /** Losing-month accounting that never treats an incomplete row as a known zero. */
    private static final class MonthAccumulator {
        int completeDays;
        int incompleteDays;
        double sumR;
        double downsideSum;

        /**
         * Called with a whole month's accumulator, so completeDays and incompleteDays count
         * months. An incomplete month adds nothing to the sums rather than counting as zero.
         */
        void addDay(DayAccumulator day) {
            if (day.complete && Double.isFinite(day.netR)) {
                completeDays++;
                sumR += day.netR;
                // Only losing months add to downsideSum, as a positive magnitude.
                downsideSum += Math.max(0.0, -day.netR);
            } else {
                incompleteDays++;
            }
        }
    }

    /** Running count, mean, second moment, downside squares, and eligibility tally for one cohort. */
    private static final class RunningStats {
        int count;
        /**
         * Every row seen, eligible or not; count covers only the values passed to add.
         */
        int tally;
        double mean;
        double sumSquares;
        double downsideSquares;

        /**
         * Welford update: adding 2 then 4 gives mean 3 and sumSquares 2, so sampleSd is sqrt(2/1)
         * ≈ 1.41.
         */
        void add(double value) {
            count++;
            double delta = value - mean;
            mean += delta / count;
            sumSquares += delta * (value - mean);
            if (value < 0) downsideSquares += value * value;
        }

        /**
         * Combines two cohorts' moments without the raw values, weighting the mean gap by both
         * counts. The tally is merged even when the other cohort has no values.
         */
        void merge(RunningStats other) {
            tally += other.tally;
            if (other.count == 0) return;
            int newCount = count + other.count;
            double delta = other.mean - mean;
            // Reads the old count, so it must run before count is replaced by newCount.
            sumSquares += other.sumSquares + delta * delta * count * other.count / newCount;
            mean += delta * other.count / newCount;
            count = newCount;
            downsideSquares += other.downsideSquares;
        }

        double sampleSd() {
            // Uses the n-1 denominator and returns NaN below two values.
            return count >= 2 ? Math.sqrt(sumSquares / (count - 1)) : Double.NaN;
        }
    }
}

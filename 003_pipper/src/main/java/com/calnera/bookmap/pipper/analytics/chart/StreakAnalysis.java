/*
 * Goes once through the resolved trades in close-time order and derives four things from the same
 * per-trade results: an equity path, high-water-mark drawdowns, win/loss streaks and runs of
 * net-losing days. build first counts every trade and sets aside those without resolved durations,
 * then sorts the rest by close time and symbol. For each sorted trade it updates the running
 * equity, the open streak and a per-day tally. A trade with no usable value starts a new equity
 * segment and interrupts any open streak. Losing-day runs are found afterwards from the per-day
 * tallies in date order, and cancellation is checked throughout, including inside the sort.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import com.calnera.bookmap.pipper.fees.NetPnlCalculator;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

/**
 * Shared path and run analysis for equity drawdowns and win/loss streaks.
 */
public final class StreakAnalysis {

    /**
     * Whether a run completed, was interrupted, or is still going.
     */
    public enum Outcome {
        /**
         * COMPLETED ended normally, INTERRUPTED ended at a trade or day with no usable value, and
         * ONGOING is still open at the last trade. Drawdowns, streaks and losing runs all use
         * these three.
         */
        COMPLETED,
        INTERRUPTED,
        ONGOING
    }

    private final List<DayPoint> days;
    private final List<Drawdown> drawdowns;
    private final List<Streak> streaks;
    private final List<LosingRun> losingRuns;
    /**
     * resolvedCount plus unresolvedCount always equals totalCount. unmeasuredCount is counted over
     * all trades, so it can overlap either group.
     */
    private final int totalCount;
    private final int resolvedCount;
    private final int unresolvedCount;
    private final int unmeasuredCount;

    private StreakAnalysis(List<DayPoint> days, List<Drawdown> drawdowns, List<Streak> streaks,
                           List<LosingRun> losingRuns, int totalCount, int resolvedCount,
                           int unresolvedCount, int unmeasuredCount) {
        this.days = Collections.unmodifiableList(days);
        this.drawdowns = Collections.unmodifiableList(drawdowns);
        this.streaks = Collections.unmodifiableList(streaks);
        this.losingRuns = Collections.unmodifiableList(losingRuns);
        this.totalCount = totalCount;
        this.resolvedCount = resolvedCount;
        this.unresolvedCount = unresolvedCount;
        this.unmeasuredCount = unmeasuredCount;
    }

    /**
     * Returns the equity path, one point per trade.
     */
    public List<DayPoint> getDays() {
        return days;
    }

    /**
     * Returns high-water-mark drawdowns.
     */
    public List<Drawdown> getDrawdowns() {
        return drawdowns;
    }

    /**
     * Returns outcome streaks.
     */
    public List<Streak> getStreaks() {
        return streaks;
    }

    /**
     * Returns runs of losing days.
     */
    public List<LosingRun> getLosingRuns() {
        return losingRuns;
    }

    /**
     * Returns all decoded trades examined.
     */
    public int getTotalCount() {
        return totalCount;
    }

    /**
     * Returns trades with resolved durations.
     */
    public int getResolvedCount() {
        return resolvedCount;
    }

    /**
     * Returns trades excluded from path and run analysis.
     */
    public int getUnresolvedCount() {
        return unresolvedCount;
    }

    /**
     * Returns trades without a usable result value.
     */
    public int getUnmeasuredCount() {
        return unmeasuredCount;
    }

    /**
     * Builds one chronological analysis and checks for cancellation between trades.
     *
     * @param trades Decoded trades
     * @param basis Shared report basis
     * @param cancelled Cancellation check
     * @return Path and run analysis
     */
    public static StreakAnalysis build(List<TradeSummary> trades, TradeStatistics2.FeeBasis basis,
                                       BooleanSupplier cancelled) {
        // Any basis other than the two net ones, null included, falls back to gross.
        NetPnlCalculator.PnlBasis feeBasis =
                basis == TradeStatistics2.FeeBasis.NET_AFTER_RESOLVED_FEES
                        ? NetPnlCalculator.PnlBasis.NET_AFTER_RESOLVED_FEES
                        : basis == TradeStatistics2.FeeBasis.NET_ESTIMATE_CURRENT_PROFILES
                        ? NetPnlCalculator.PnlBasis.NET_ESTIMATE_CURRENT_PROFILES
                        : NetPnlCalculator.PnlBasis.GROSS;
        int totalCount = 0;
        int unresolvedCount = 0;
        int unmeasuredCount = 0;
        List<TradeSummary> resolved = new ArrayList<TradeSummary>();
        if (trades != null) {
            for (TradeSummary decoded : trades) {
                checkCancelled(cancelled);
                // Null entries count toward the total and as unresolved. Unmeasured is counted
                // before the resolved check, so it includes trades left out of the path.
                totalCount++;
                OutcomeClassifier.OutcomeResult outcome =
                        OutcomeClassifier.resolveTradeBasis(feeBasis, decoded);
                if (!outcome.hasValue()) {
                    unmeasuredCount++;
                }
                if (decoded == null || decoded.durationsInfo().status()
                        != TradeStatus.RESOLVED) {
                    unresolvedCount++;
                } else {
                    resolved.add(decoded);
                }
            }
        }
        // Sorts by close time, then by symbol with nulls first, so trades sharing a close time
        // keep one fixed order. Cancellation is checked on every comparison, so a long sort can be
        // stopped.
        resolved.sort((first, second) -> {
            checkCancelled(cancelled);
            int direction = Long.compare(first.closeTime(), second.closeTime());
            return direction != 0 ? direction : Comparator.nullsFirst(String::compareTo)
                    .compare(first.symbol(), second.symbol());
        });

        List<DayPoint> days = new ArrayList<DayPoint>();
        List<Drawdown> drawdowns = new ArrayList<Drawdown>();
        List<Streak> streaks = new ArrayList<Streak>();
        // The TreeMap keeps days in date order, which the losing-run pass after the loop relies
        // on.
        Map<LocalDate, DayAccumulator> byDay = new TreeMap<LocalDate, DayAccumulator>();
        ZoneId zone = ZoneId.of("America/New_York");
        // Equity and high both start at 0, so the first peak to beat is the starting point itself.
        double equity = 0.0d;
        double high = 0.0d;
        // index counts trades in the current segment and highIndex is the index at the last new
        // high, so index - highIndex is the number of trades since the peak.
        int highIndex = 0;
        int index = 0;
        // Segment number, raised each time the path is reset. It is stored on every point and
        // drawdown.
        int recordedRun = 0;
        boolean inDrawdown = false;
        LocalDate highDate = null;
        LocalDate lastDate = null;
        StreakBuilder current = null;
        for (TradeSummary trade : resolved) {
            checkCancelled(cancelled);
            LocalDate closeDate =
                    Instant.ofEpochMilli(trade.closeTime()).atZone(zone).toLocalDate();
            OutcomeClassifier.OutcomeResult outcome =
                    OutcomeClassifier.resolveTradeBasis(feeBasis, trade);
            // Every resolved trade is tallied under its New York close date. A trade with no value
            // marks its day as not fully known.
            DayAccumulator day = byDay.computeIfAbsent(closeDate, date -> new DayAccumulator());
            day.add(outcome);

            OutcomeClassifier.Outcome trichotomy = outcome.getOutcome();
            // A missing value ends the open streak as interrupted and does not start a new one.
            if (!outcome.hasValue()) {
                if (current != null) {
                    streaks.add(current.finish(Outcome.INTERRUPTED));
                    current = null;
                }
            } else if (trichotomy == OutcomeClassifier.Outcome.WIN
                    || trichotomy == OutcomeClassifier.Outcome.LOSS) {
                // A change of result closes the old streak as completed and starts a new one at
                // this trade. Example: W, W, L closes a winning streak of 2 and opens a losing
                // streak at the L.
                if (current != null && current.result != trichotomy) {
                    streaks.add(current.finish(Outcome.COMPLETED));
                    current = null;
                }
                if (current == null) {
                    current = new StreakBuilder(trichotomy, closeDate);
                }
                current.extend(closeDate, outcome);
            } else if (current != null) {
                streaks.add(current.finish(trichotomy == OutcomeClassifier.Outcome.UNAVAILABLE
                        ? Outcome.INTERRUPTED : Outcome.COMPLETED));
                current = null;
            }

            // A missing value, a sum that overflows, or a gap to the high that is not finite all
            // reset the path below.
            double nextEquity = outcome.hasValue() ? equity + outcome.getValue() : Double.NaN;
            if (!Double.isFinite(nextEquity) || !Double.isFinite(nextEquity - high)) {
                // An open drawdown is closed as interrupted at the last good date. The trade that
                // caused the reset gets no DayPoint.
                if (inDrawdown) {
                    drawdowns.add(new Drawdown(highDate, lastDate, index - highIndex,
                            false, recordedRun, Outcome.INTERRUPTED));
                }
                // The reset starts a fresh segment from 0 with no peak date, the same as at the
                // very beginning.
                high = 0.0d;
                equity = 0.0d;
                highIndex = 0;
                index = 0;
                lastDate = null;
                highDate = null;
                inDrawdown = false;
                recordedRun++;
                continue;
            }
            equity = nextEquity;
            index++;
            // A new high closes any open drawdown as recovered, ending on the date of the new
            // high. Example: results -50 then +80 move equity to -50, then 30. The second trade
            // passes the 0 high and closes a drawdown whose start is null, because no high date
            // existed yet.
            if (equity > high) {
                if (inDrawdown) {
                    drawdowns.add(new Drawdown(highDate, closeDate, index - highIndex,
                            true, recordedRun, Outcome.COMPLETED));
                }
                inDrawdown = false;
                high = equity;
                highDate = closeDate;
                highIndex = index;
            } else if (equity < high) {
                inDrawdown = true;
            }
            // Always zero or negative: how far equity sits below the current high.
            double drawdownAmount = equity - high;
            // The percent exists only once the high is above 0. Example: a high of 200 and equity
            // of 150 give an amount of -50 and a percent of -25.
            double rawDrawdownPercent = high > 0.0d
                    ? (drawdownAmount / high) * 100.0d
                    : Double.NaN;
            double drawdownPercent = Double.isFinite(rawDrawdownPercent)
                    ? rawDrawdownPercent
                    : Double.NaN;
            // hasPrior is false for the first point of each segment.
            days.add(new DayPoint(trade.symbol(), closeDate, equity, drawdownAmount,
                    drawdownPercent, recordedRun, index > 1));
            lastDate = closeDate;
        }
        // A drawdown still open after the last trade is kept as ongoing and ends at the last
        // trade's date.
        if (inDrawdown) {
            drawdowns.add(new Drawdown(highDate, lastDate, index - highIndex, false,
                    recordedRun, Outcome.ONGOING));
        }
        // An open streak is likewise kept as ongoing.
        if (current != null) {
            streaks.add(current.finish(Outcome.ONGOING));
        }

        List<LosingRun> losingRuns = new ArrayList<LosingRun>();
        LocalDate start = null;
        LocalDate end = null;
        int length = 0;
        // Days without trades are not in the map, so a weekend between two losing days does not
        // break the run.
        for (Map.Entry<LocalDate, DayAccumulator> day : byDay.entrySet()) {
            checkCancelled(cancelled);
            DayAccumulator accumulator = day.getValue();
            // A day counts as losing only when every one of its trades had a value and their sum
            // is below 0.
            if (accumulator.allKnown && accumulator.total < 0.0d) {
                if (start == null) {
                    start = day.getKey();
                }
                end = day.getKey();
                length++;
            } else {
                // The day that ends a run sets its status: a fully known non-losing day completes
                // it, and a day with a missing value interrupts it. Example: days of -10, -5 and
                // +3 give one completed run of 2 days.
                if (length > 0) {
                    losingRuns.add(new LosingRun(length, accumulator.allKnown
                            ? Outcome.COMPLETED : Outcome.INTERRUPTED, start, end));
                    start = null;
                    end = null;
                    length = 0;
                }
            }
        }
        // A run that reaches the last day stays ongoing.
        if (length > 0) {
            losingRuns.add(new LosingRun(length, Outcome.ONGOING, start, end));
        }
        checkCancelled(cancelled);
        return new StreakAnalysis(days, drawdowns, streaks, losingRuns, totalCount,
                resolved.size(), unresolvedCount, unmeasuredCount);
    }

    private static void checkCancelled(BooleanSupplier cancelled) {
        if (cancelled != null && cancelled.getAsBoolean()) {
            throw new CancellationException("Chart sequence cancelled");
        }
    }

    /**
     * One account equity point after a trade.
     */
    public static final class DayPoint {

        private final String label;
        private final LocalDate date;
        private final double equity;
        /**
         * Holds equity minus the high, not the trade's own result.
         */
        private final double change;
        /**
         * That amount as a percent of the high, or NaN while the high is not above 0.
         */
        private final double changePercent;
        /**
         * Segment number from build; points with different values belong to different path
         * segments.
         */
        private final int runIndex;
        private final boolean hasPrior;

        private DayPoint(String label, LocalDate date, double equity, double change,
                         double changePercent, int runIndex, boolean hasPrior) {
            this.label = label;
            this.date = date;
            this.equity = equity;
            this.change = change;
            this.changePercent = changePercent;
            this.runIndex = runIndex;
            this.hasPrior = hasPrior;
        }

        public String getLabel() { return label; }
        public LocalDate getDate() { return date; }
        public double getEquity() { return equity; }
        public double getChange() { return change; }
        public double getChangePercent() { return changePercent; }
        public int getRunIndex() { return runIndex; }
        public boolean getHasPrior() { return hasPrior; }
    }

    /**
     * One high-water-mark drawdown or interruption segment.
     */
    public static final class Drawdown {

        private final LocalDate start;
        private final LocalDate end;
        /**
         * Counts trades from the peak to the end, as build passes the index difference; -1 when
         * there is no peak date.
         */
        private final int dayCount;
        /**
         * Calendar days from start to end, or -1 when start is null.
         */
        private final long spanDays;
        private final boolean recovered;
        /**
         * Segment number the drawdown belongs to.
         */
        private final int index;
        private final Outcome outcome;

        private Drawdown(LocalDate start, LocalDate end, int dayCount,
                         boolean recovered, int index, Outcome outcome) {
            this.start = start;
            this.end = end;
            // A null start means the drawdown began before any gain, so there is no peak to
            // measure either count from.
            this.dayCount = start == null ? -1 : dayCount;
            this.spanDays = start == null ? -1L
                    : ChronoUnit.DAYS.between(start, end);
            this.recovered = recovered;
            this.index = index;
            this.outcome = outcome;
        }

        public LocalDate getStart() { return start; }
        public LocalDate getEnd() { return end; }
        public int getDayCount() { return dayCount; }
        public long getSpanDays() { return spanDays; }
        public boolean isRecovered() { return recovered; }
        public int getIndex() { return index; }
        public Outcome getOutcome() { return outcome; }
    }

    /**
     * One contiguous outcome streak.
     */
    public static final class Streak {

        private final OutcomeClassifier.Outcome result;
        private final int length;
        private final double total;
        private final boolean hasTotal;
        private final Outcome status;
        private final LocalDate start;
        private final LocalDate end;

        private Streak(OutcomeClassifier.Outcome result, int length, double total,
                       boolean allKnown, Outcome status, LocalDate start, LocalDate end) {
            this.result = result;
            this.length = length;
            // The total is kept only when every trade had a value and the sum stayed finite.
            // Otherwise total is NaN and hasTotal is false.
            this.hasTotal = allKnown && Double.isFinite(total);
            this.total = hasTotal ? total : Double.NaN;
            this.status = status;
            this.start = start;
            this.end = end;
        }

        public OutcomeClassifier.Outcome getResult() { return result; }
        public int getLength() { return length; }
        public double getTotal() { return total; }
        public boolean hasTotal() { return hasTotal; }
        public Outcome getStatus() { return status; }
        public LocalDate getStart() { return start; }
        public LocalDate getEnd() { return end; }
    }

    /**
     * One run of net-losing days.
     */
    public static final class LosingRun {

        private final int length;
        private final Outcome status;
        private final LocalDate start;
        private final LocalDate end;

        private LosingRun(int length, Outcome status, LocalDate start, LocalDate end) {
            this.length = length;
            this.status = status;
            this.start = start;
            this.end = end;
        }

        public int getLength() { return length; }
        public Outcome getStatus() { return status; }
        public LocalDate getStart() { return start; }
        public LocalDate getEnd() { return end; }
    }

    private static final class DayAccumulator {

        /**
         * Running sum of the values seen for one day.
         */
        double total;
        /**
         * Becomes false for good once a trade lacks a value or the sum overflows.
         */
        boolean allKnown = true;

        void add(OutcomeClassifier.OutcomeResult outcome) {
            if (!outcome.hasValue()) {
                allKnown = false;
                return;
            }
            total += outcome.getValue();
            if (!Double.isFinite(total)) {
                allKnown = false;
            }
        }
    }

    private static final class StreakBuilder {

        final OutcomeClassifier.Outcome result;
        final LocalDate start;
        LocalDate end;
        int count;
        double total;
        boolean allKnown = true;

        StreakBuilder(OutcomeClassifier.Outcome result, LocalDate start) {
            this.result = result;
            this.start = start;
        }

        /**
         * Called once per trade in the streak. end moves to each trade's date, so it finishes on
         * the last trade's date.
         */
        void extend(LocalDate date, OutcomeClassifier.OutcomeResult outcome) {
            end = date;
            count++;
            allKnown &= outcome.hasValue();
            if (outcome.hasValue()) {
                total += outcome.getValue();
            }
            allKnown &= Double.isFinite(total);
        }

        /**
         * Copies the tally into a Streak with the given status; build drops the builder after each
         * call.
         */
        Streak finish(Outcome status) {
            return new Streak(result, count, total, allKnown, status, start, end);
        }
    }
}

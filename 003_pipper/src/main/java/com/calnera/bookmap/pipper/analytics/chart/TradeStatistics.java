/*
 * Computes two summary statistics over trade summaries and wraps each in a result that carries an
 * availability status instead of throwing. calmarRatio takes the span of New York calendar days
 * covered by resolved trades and divides the annualized cumulative result of the drawdown summary
 * by its maximum drawdown. moments gathers finite R-multiples from trades with a locked plan and a
 * resolved count, then derives sample skewness and excess kurtosis from them. Both result classes
 * replace non-finite values with NaN, so callers test availability or finiteness rather than the
 * raw number.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.calnera.bookmap.pipper.metrics.RatioMath;

public final class TradeStatistics {
    /** Minimum sample for standardized moments: any skew estimate never rests
     * on fewer than three standardized R-multiples.
     */
    public static final int MIN_TRADES = 3;

    /** Minimum sample for sample kurtosis; its formula divides by n - 3. */
    public static final int MIN_KURTOSIS_TRADES = 4;

    /** Days per year used to annualize the cumulative result. */
    static final double DAYS_PER_YEAR = 365.25;

    /**
     * A fixed zone maps the same close time to the same calendar day whatever the machine's
     * default zone.
     */
    private static final ZoneId MARKET_ZONE = ZoneId.of("America/New_York");

    private TradeStatistics() {}

    /**
     * Says why a statistic is missing: NO_DRAWDOWN and NO_DATES come from calmarRatio, FEW_TRADES
     * and NO_SPREAD from moments, and AVAILABLE means a finite value.
     */
    public enum Availability { AVAILABLE, NO_DRAWDOWN, NO_DATES, FEW_TRADES, NO_SPREAD }

    public static RatioResult calmarRatio(List<TradeSummary> summaries,
                                                  TradeStats.DrawdownSummary dd) {
        // A null list is treated as empty, which leaves no dates and a day count of 0.
        List<TradeSummary> source = summaries == null ? Collections.emptyList() : summaries;
        LocalDate first = null;
        LocalDate last = null;
        for (TradeSummary summary : source) {
            // Only resolved trades set the date span. The close time is placed on a New York
            // calendar day.
            if (summary == null || summary.durationsInfo().status() != TradeStatus.RESOLVED) {
                continue;
            }
            LocalDate day = Instant.ofEpochMilli(summary.getTimestamp())
                    .atZone(MARKET_ZONE).toLocalDate();
            if (first == null || day.isBefore(first)) {
                first = day;
            }
            if (last == null || day.isAfter(last)) {
                last = day;
            }
        }
        // Inclusive day count: trades all on one day give 1, on consecutive days 2, and no
        // resolved trades give 0.
        long days = first == null ? 0 : ChronoUnit.DAYS.between(first, last) + 1;
        int totalTrades = dd == null ? 0 : dd.getTradeCount();
        double maxDrawdown = dd == null ? Double.NaN : dd.getMaxDrawdown();
        // Drawdown is checked before dates, so a missing or non-positive drawdown reports
        // NO_DRAWDOWN even when no dates exist either.
        if (totalTrades == 0 || !Double.isFinite(maxDrawdown) || maxDrawdown <= 0) {
            return new RatioResult(Double.NaN, Availability.NO_DRAWDOWN, days, totalTrades);
        }
        if (days == 0) {
            return new RatioResult(Double.NaN, Availability.NO_DATES, days, totalTrades);
        }
        // Cumulative result divided by the years covered, then by the maximum drawdown: 500 over
        // 73 days is about 2501.7 a year, and with drawdown 250 the ratio is about 10.01.
        double ratio = (dd.getCumulativePnl() / (days / DAYS_PER_YEAR)) / maxDrawdown;
        return new RatioResult(ratio, Availability.AVAILABLE, days, totalTrades);
    }

    public static MomentResult moments(List<TradeSummary> summaries) {
        List<Double> values = new ArrayList<>();
        int excluded = 0;
        // Null entries are skipped without being counted, while non-finite R-multiples are counted
        // in excluded.
        for (TradeSummary summary : summaries == null ? Collections.<TradeSummary>emptyList() : summaries) {
            if (summary == null) {
                continue;
            }
            double r = rMultiple(summary);
            if (Double.isFinite(r)) {
                values.add(r);
            } else {
                excluded++;
            }
        }
        int size = values.size();
        if (size < MIN_TRADES) {
            return new MomentResult(Double.NaN, Double.NaN, size, excluded, Availability.FEW_TRADES);
        }
        double sum = 0.0;
        for (double value : values) {
            sum += value;
        }
        double mean = sum / size;
        double variance = 0.0;
        for (double value : values) {
            double delta = value - mean;
            variance += delta * delta;
        }
        // Sample standard deviation, with n - 1 in the divisor.
        double deviation = Math.sqrt(variance / (size - 1.0));
        // Written as a negated greater-than so a NaN deviation also ends here; identical
        // R-multiples give deviation 0 and NO_SPREAD.
        if (!(deviation > 1e-12)) {
            return new MomentResult(Double.NaN, Double.NaN, size, excluded, Availability.NO_SPREAD);
        }
        double cubeSum = 0.0;
        double powerSum = 0.0;
        for (double value : values) {
            double z = (value - mean) / deviation;
            cubeSum += z * z * z;
            powerSum += z * z * z * z;
        }
        // Sample skewness from standardized values: R-multiples 1, 2 and 3 have mean 2 and
        // deviation 1, z values -1, 0 and 1, so cubeSum is 0 and skew 0, while kurtosis stays NaN
        // because n is 3.
        double skew = size / ((size - 1.0) * (size - 2.0)) * cubeSum;
        // With three values only skew is reported, yet the status is still AVAILABLE.
        double kurtosis = size < MIN_KURTOSIS_TRADES
                ? Double.NaN
                : size * (size + 1.0) / ((size - 1.0) * (size - 2.0) * (size - 3.0)) * powerSum
                - 3.0 * (size - 1.0) * (size - 1.0) / ((size - 2.0) * (size - 3.0));
        return new MomentResult(kurtosis, skew, size, excluded, Availability.AVAILABLE);
    }

    static double rMultiple(TradeSummary summary) {
        // Only a trade with a locked plan measure and a resolved count yields a value, computed by
        // RatioMath.perContract from its P&L, plan value and trade count; any other trade gives
        // NaN and is counted as excluded by moments.
        return summary.planMeasure().status() == TradeStatus.MEASURED_LOCKED_PLAN
                && summary.countStatus() == TradeStatus.RESOLVED
                ? RatioMath.perContract(summary.pnlValue(),
                        summary.planMeasure().value(), summary.tradeCount())
                : Double.NaN;
    }

    public static final class RatioResult {
        private final double ratio;
        private final Availability status;
        private final long days;
        private final int trades;

        RatioResult(double ratio, Availability status, long days, int trades) {
            // A non-finite ratio passed with AVAILABLE, such as an infinite or NaN result from the
            // division, is downgraded to NO_DRAWDOWN with ratio NaN, so isAvailable implies a
            // finite ratio.
            this.ratio = status == Availability.AVAILABLE && Double.isFinite(ratio)
                    ? ratio : Double.NaN;
            this.status = status == Availability.AVAILABLE && !Double.isFinite(ratio)
                    ? Availability.NO_DRAWDOWN : status;
            this.days = days;
            this.trades = trades;
        }

        /** Finite Calmar ratio when {@link #isAvailable()}, otherwise NaN. */
        public double getRatio() { return ratio; }
        public boolean isAvailable() { return status == Availability.AVAILABLE; }
        public Availability getStatus() { return status; }
        public long getDays() { return days; }
        public int getTrades() { return trades; }

    }

    public static final class MomentResult {
        private final double kurtosis;
        private final double skew;
        private final int size;
        private final int excluded;
        private final Availability status;

        MomentResult(double kurtosis, double skew, int size, int excluded,
                             Availability status) {
            // Infinities are stored as NaN, so hasKurtosis and hasSkew reduce to a finiteness
            // test.
            this.kurtosis = Double.isFinite(kurtosis) ? kurtosis : Double.NaN;
            this.skew = Double.isFinite(skew) ? skew : Double.NaN;
            this.size = size;
            this.excluded = excluded;
            this.status = status;
        }

        /** Excess sample kurtosis, or NaN when n is below four or spread is unavailable. */
        public double getKurtosis() { return kurtosis; }
        /** Sample skewness, or NaN when n is below three or spread is unavailable. */
        public double getSkew() { return skew; }
        public boolean hasKurtosis() { return Double.isFinite(kurtosis); }
        public boolean hasSkew() { return Double.isFinite(skew); }
        public int getSize() { return size; }
        public int getExcluded() { return excluded; }
        public Availability getStatus() { return status; }
    }
}

/*
 * Scans a trade list for three warning patterns (runs of losses, re-entry soon after a loss, and
 * bursts of many closes in a short span) and returns them as labelled signals. analyze keeps
 * trades whose own status and durations status are both RESOLVED, sorts them by close time, and
 * walks them once, classifying each through OutcomeClassifier on the chosen P&L basis.
 * TiltSettings supplies clamped thresholds and per-detector switches; its master switch turns
 * detection off while counts are still reported. Each hit becomes a TiltSignal carrying its trade
 * id, New York close date and basis value, gathered into a read-only TiltResult.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.calnera.bookmap.pipper.fees.NetPnlCalculator;

public final class TiltDetector {
    /**
     * The private constructor keeps the class static-only.
     */
    private TiltDetector() {
    }

    /**
     * A null trade list counts as zero trades, and null entries are skipped but still counted in
     * the total. One trade can yield several signals, one per detector that fires, added in the
     * order streak, continuation, frequency.
     */
    public static TiltResult analyze(List<TradeSummary> trades, NetPnlCalculator.PnlBasis basis,
            TiltSettings settings) {
        List<TradeSummary> resolved = new ArrayList<>();
        if (trades != null) {
            for (TradeSummary trade : trades) {
                if (trade != null && trade.status() == TradeStatus.RESOLVED
                        && trade.durationsInfo().status() == TradeStatus.RESOLVED) {
                    resolved.add(trade);
                }
            }
        }
        // Sorting by close time lets the streak and the frequency window only move forward; ties
        // fall back to trade id so equal close times still give a stable order.
        resolved.sort(Comparator.comparingLong(TradeSummary::closed)
                .thenComparing(TradeSummary::getTradeId));
        // With detection off, the counts are still returned so callers can show coverage, but no
        // signals are built.
        if (settings == null || !settings.enabled) {
            return new TiltResult(trades == null ? 0 : trades.size(), resolved.size(), List.of());
        }
        List<TiltSignal> signals = new ArrayList<>();
        // Both carry across iterations: streak counts consecutive losses, and frequencyStart is
        // the index of the oldest trade still inside the frequency window.
        int streak = 0;
        int frequencyStart = 0;
        for (int index = 0; index < resolved.size(); index++) {
            TradeSummary trade = resolved.get(index);
            OutcomeClassifier.OutcomeResult result = evaluate(trade, basis);
            // A loss extends the run, any other classified outcome resets it, and a trade with no
            // outcome leaves it unchanged, so unknown trades neither break nor extend a streak.
            streak = result.getOutcome() == OutcomeClassifier.Outcome.LOSS ? streak + 1
                    : result.hasOutcome() ? 0 : streak;
            double value = valueForBasis(trade, basis);
            // Fires on every loss at or beyond the threshold: with streakLength 3, four losses in
            // a row give signals on the third and the fourth.
            if (settings.streakEnabled
                    && result.getOutcome() == OutcomeClassifier.Outcome.LOSS
                    && streak >= settings.streakLength) {
                signals.add(new TiltSignal(TiltSignalKind.LOSS_STREAK, trade,
                        "Potential tilt signal — " + settings.streakLength
                                + " consecutive selected-basis losses",
                        "streak=" + streak + "; trade=" + trade.getTradeId(), value));
            }
            // Each trade is compared with the one just before it in close order, so the first
            // trade never gets this signal.
            if (settings.continuationEnabled && index > 0) {
                TradeSummary prior = resolved.get(index - 1);
                OutcomeClassifier.OutcomeResult priorOutcome = evaluate(prior, basis);
                long gapMillis = trade.getSequence() - prior.exitTime();
                long windowMillis = settings.continuationMinutes * 60_000L;
                // Only non-negative gaps up to the window count; with continuationMinutes 30 the
                // window is 1,800,000 ms, so a gap of exactly 1,800,000 qualifies and a negative
                // gap never does.
                if (priorOutcome.getOutcome() == OutcomeClassifier.Outcome.LOSS
                        && gapMillis >= 0L && gapMillis <= windowMillis) {
                    signals.add(new TiltSignal(TiltSignalKind.POST_LOSS_CONTINUATION,
                            trade, "Potential tilt signal — next entry within "
                                    + settings.continuationMinutes
                                    + " min after a selected-basis loss",
                            "prior=" + prior.getTradeId() + "; gapSeconds="
                                    + gapMillis / 1000L, value));
                }
            }
            // The count includes the current trade: with 60 minutes and 8 trades, the eighth close
            // within 3,600,000 ms of the current close fires, and each later close in the same
            // burst fires again.
            if (settings.frequencyEnabled) {
                // Sliding window: advance the start past trades older than the window.
                long firstAllowedTime = trade.closed()
                        - settings.frequencyMinutes * 60_000L;
                // Because close times are ascending the start only moves forward, keeping the scan
                // linear; stopping at index keeps the window at least one trade wide.
                while (frequencyStart < index
                        && resolved.get(frequencyStart).closed() < firstAllowedTime) {
                    frequencyStart++;
                }
                int windowTrades = index - frequencyStart + 1;
                if (windowTrades >= settings.frequencyTrades) {
                    signals.add(new TiltSignal(TiltSignalKind.HIGH_FREQUENCY, trade,
                            "Potential tilt signal — " + settings.frequencyTrades
                                    + " trades within " + settings.frequencyMinutes + " min",
                            "windowTrades=" + windowTrades + "; trade="
                                    + trade.getTradeId(), value));
                }
            }
        }
        return new TiltResult(trades == null ? 0 : trades.size(), resolved.size(), signals);
    }

    /**
     * Passes the trade's P&L value, whether its recorded outcome is known, its net P&L (NaN when
     * unresolved) and its R multiple, and lets OutcomeClassifier decide the outcome for the basis.
     */
    private static OutcomeClassifier.OutcomeResult evaluate(TradeSummary trade,
            NetPnlCalculator.PnlBasis basis) {
        return OutcomeClassifier.resolveWithOverrides(basis, trade.pnlValue(),
                trade.outcome() != TradeSummary.TradeOutcome.UNKNOWN,
                trade.netPnl().status() == TradeStatus.RESOLVED
                        ? trade.netPnl().value() : Double.NaN, trade.rMultiple());
    }

    /**
     * Picks the number attached to a signal: resolved net P&L for the recorded-fees basis, the R
     * multiple for the current-profiles estimate basis, and resolved gross P&L otherwise;
     * unresolved values become NaN.
     */
    private static double valueForBasis(TradeSummary trade,
            NetPnlCalculator.PnlBasis basis) {
        if (basis == NetPnlCalculator.PnlBasis.NET_AFTER_RESOLVED_FEES) {
            return trade.netPnl().status() == TradeStatus.RESOLVED
                    ? trade.netPnl().value() : Double.NaN;
        }
        if (basis == NetPnlCalculator.PnlBasis.NET_ESTIMATE_CURRENT_PROFILES) {
            return trade.rMultiple();
        }
        return trade.grossPnl().status() == TradeStatus.RESOLVED
                ? trade.grossPnl().value() : Double.NaN;
    }

    public enum TiltSignalKind {
        POST_LOSS_CONTINUATION, LOSS_STREAK, HIGH_FREQUENCY
    }

    /**
     * Every numeric threshold is clamped into its MIN/MAX range on construction, so the fields are
     * always in range; for example a streakLength of 1 becomes 2 and frequencyTrades of 500
     * becomes 100.
     */
    public static final class TiltSettings {
        public static final int MIN_MINUTES = 1, MAX_MINUTES = 1440;
        public static final int MIN_LOSSES = 2, MAX_LOSSES = 20;
        public static final int MIN_TRADES = 2, MAX_TRADES = 100;
        public static final int MIN_WINDOW = 1, MAX_WINDOW = 1440;
        public final boolean enabled, continuationEnabled, streakEnabled, frequencyEnabled;
        public final int continuationMinutes, streakLength, frequencyTrades,
                frequencyMinutes;

        public TiltSettings(boolean enabled, boolean continuationEnabled,
                int continuationMinutes, boolean streakEnabled, int streakLength,
                boolean frequencyEnabled, int frequencyTrades, int frequencyMinutes) {
            this.enabled = enabled;
            this.continuationEnabled = continuationEnabled;
            this.continuationMinutes = clampMinutes(continuationMinutes);
            this.streakEnabled = streakEnabled;
            this.streakLength = clampLosses(streakLength);
            this.frequencyEnabled = frequencyEnabled;
            this.frequencyTrades = clampTrades(frequencyTrades);
            this.frequencyMinutes = clampWindow(frequencyMinutes);
        }

        /**
         * Master switch off but each detector on, at 30-minute continuation, a 3-loss streak and 8
         * trades in 60 minutes, so turning on the master switch alone enables all three.
         */
        public static TiltSettings defaults() {
            return new TiltSettings(false, true, 30, true, 3, true, 8, 60);
        }

        public static int clampMinutes(int value) {
            return clamp(value, MIN_MINUTES, MAX_MINUTES);
        }

        public static int clampLosses(int value) {
            return clamp(value, MIN_LOSSES, MAX_LOSSES);
        }

        public static int clampTrades(int value) {
            return clamp(value, MIN_TRADES, MAX_TRADES);
        }

        public static int clampWindow(int value) {
            return clamp(value, MIN_WINDOW, MAX_WINDOW);
        }

        /**
         * The upper bound is applied first, then the lower; clamp(0, 1, 1440) gives 1.
         */
        private static int clamp(int value, int minimum, int maximum) {
            return Math.max(minimum, Math.min(maximum, value));
        }
    }

    /**
     * Snapshot of one hit; the trade's id and close date are copied out at creation so the signal
     * holds no reference to the trade.
     */
    public static final class TiltSignal {
        private final TiltSignalKind kind;
        private final String tradeId;
        private final String date;
        private final String title;
        private final String detail;
        private final double value;

        TiltSignal(TiltSignalKind kind, TradeSummary trade, String title, String detail,
                double value) {
            this.kind = kind;
            this.tradeId = trade.getTradeId();
            // The close instant is rendered as an ISO yyyy-MM-dd date in the America/New_York
            // zone, so a close shortly after midnight UTC shows the previous day.
            this.date = DateTimeFormatter.ISO_LOCAL_DATE
                    .withZone(ZoneId.of("America/New_York"))
                    .format(Instant.ofEpochMilli(trade.closed()));
            this.title = title;
            this.detail = detail;
            this.value = value;
        }

        public TiltSignalKind getKind() {
            return kind;
        }

        public String getTradeId() {
            return tradeId;
        }

        public String getDate() {
            return date;
        }

        public String getTitle() {
            return title;
        }

        public String getDetail() {
            return detail;
        }

        public double getValue() {
            return value;
        }
    }

    /**
     * totalCount is the input size including skipped entries, resolvedCount those that passed the
     * filter; the signal list is wrapped read-only.
     */
    public static final class TiltResult {
        private final int totalCount;
        private final int resolvedCount;
        private final List<TiltSignal> signals;

        TiltResult(int totalCount, int resolvedCount, List<TiltSignal> signals) {
            this.totalCount = totalCount;
            this.resolvedCount = resolvedCount;
            this.signals = Collections.unmodifiableList(signals);
        }

        public int getTotalCount() {
            return totalCount;
        }

        public int getResolvedCount() {
            return resolvedCount;
        }

        public List<TiltSignal> getSignals() {
            return signals;
        }
    }
}

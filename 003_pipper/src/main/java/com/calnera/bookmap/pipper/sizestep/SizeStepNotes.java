package com.calnera.bookmap.pipper.sizestep;

import com.calnera.bookmap.pipper.analytics.chart.ContractSymbols;
import com.calnera.bookmap.pipper.plan.RiskMessages;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Pipeline from live trades to a size-step-up notice for a newly opened live trade.
 *
 * <p>Per instrument, the 30 most recent live trades with a dollar value form the baseline: the
 * median dollar value and the mean profit/loss of those trades. A new live trade whose dollar
 * value is above that median while the mean profit/loss is negative gets a note. Below 30 live
 * trades for an instrument there is no baseline and no note.
 *
 * <p>This class has no Swing dependency.
 */
public final class SizeStepNotes {

    /** One live trade's values, as one row of the live trade list. */
    public static final class TradeSample {
        /** Normalized instrument symbol. */
        final String symbol;
        /** Dollar value, or NaN when the size or the entry price is not usable. */
        final double notional;
        /** Profit/loss value; non-finite values are left out of the mean. */
        final double change;
        /** True only when the trade's origin is "live". */
        final boolean live;

        TradeSample(String symbol, double notional, double change, boolean live) {
            this.symbol = symbol;
            this.notional = notional;
            this.change = change;
            this.live = live;
        }
    }

    /** Build one {@link TradeSample} from a trade's fields as used for the live trade list. */
    public static TradeSample sample(String symbol, int size, double entryPrice,
                                      double change, String origin) {
        // Dollar value is NaN unless size is at least 1 and the price is finite and above zero, so
        // build() later skips the sample. Example: 3 contracts at 4500.0 give 13500.0. The int
        // times double product is computed in double.
        double notional = size > 0 && Double.isFinite(entryPrice) && entryPrice > 0.0
                ? size * entryPrice : Double.NaN;
        return new TradeSample(ContractSymbols.normalizeSymbol(symbol), notional, change,
                "live".equals(origin));
    }

    /** Baseline stored per instrument: dollar-value median plus the profit/loss mean. */
    public static final class Baselines {
        /**
         * Returned for a null trade list; it holds no baselines, so sizeNote() never produces a
         * note from it.
         */
        static final Baselines EMPTY = new Baselines(Collections.emptyMap());

        private final Map<String, double[]> stats; // per instrument: {median dollar value, mean profit/loss}

        private Baselines(Map<String, double[]> stats) {
            this.stats = stats;
        }

        /** Build the baselines from a live trade list in list order; the last 30 usable samples
         *  per instrument are kept. */
        public static Baselines build(List<TradeSample> samples) {
            Map<String, Deque<TradeSample>> perInstrument = new HashMap<>();
            for (TradeSample sample : samples) {
                // A sample with a non-finite profit/loss still counts toward the 30; only the mean
                // leaves it out.
                if (sample == null || !sample.live || sample.symbol.isEmpty()
                        || !Double.isFinite(sample.notional)) {
                    continue;
                }
                Deque<TradeSample> deque = perInstrument.computeIfAbsent(sample.symbol,
                        symbol -> new ArrayDeque<>());
                // Deque order follows list order, so removeFirst() drops the earliest sample in
                // the list.
                deque.addLast(sample);
                // Keep only the 30 most recent samples per instrument.
                if (deque.size() > 30) {
                    deque.removeFirst();
                }
            }
            Map<String, double[]> result = new HashMap<>();
            for (Map.Entry<String, Deque<TradeSample>> entry : perInstrument.entrySet()) {
                // A baseline needs 30 live trades.
                if (entry.getValue().size() < 30) {
                    continue;
                }
                List<Double> notionals = new ArrayList<>();
                double changeSum = 0.0;
                int changeCount = 0;
                for (TradeSample sample : entry.getValue()) {
                    notionals.add(sample.notional);
                    if (Double.isFinite(sample.change)) {
                        changeSum += sample.change;
                        changeCount++;
                    }
                }
                Collections.sort(notionals);
                int count = notionals.size();
                // The count is always exactly 30 here, so this takes the mean of sorted elements
                // 14 and 15 (0-based).
                double notional = count % 2 == 1 ? notionals.get(count / 2)
                        : (notionals.get(count / 2 - 1) + notionals.get(count / 2)) / 2.0;
                result.put(entry.getKey(),
                        new double[] {notional, changeCount > 0 ? changeSum / changeCount : Double.NaN});
            }
            return new Baselines(Collections.unmodifiableMap(result));
        }

        /** @return 2-element stats for {@code symbol}, or null when no check applies. */
        double[] statsFor(String symbol) {
            return stats.get(symbol);
        }
    }

    /**
     * Caches {@link Baselines} keyed by the list size and the identity of its last element, so
     * consecutive refreshes with an unchanged trade list skip the scan. This assumes the list only
     * grows by appending and earlier elements are not replaced.
     */
    public static final class BaselineCache<T> {
        private final Function<T, TradeSample> toSample;
        /**
         * Starts at -1 so the first call rebuilds, even for an empty list.
         */
        private int size = -1;
        private T last;
        private Baselines baselines = Baselines.EMPTY;

        public BaselineCache(Function<T, TradeSample> toSample) {
            this.toSample = toSample;
        }

        public Baselines baselinesFor(List<T> trades) {
            if (trades == null) {
                return Baselines.EMPTY;
            }
            List<TradeSample> samples;
            // Locks the list object itself; writers must lock the same list for size, last element
            // and iteration to agree.
            synchronized (trades) {
                int size = trades.size();
                T last = size == 0 ? null : trades.get(size - 1);
                // Identity check: replacing the last element with an equal but distinct object
                // still triggers a rebuild.
                if (size == this.size && last == this.last) {
                    return baselines;
                }
                samples = new ArrayList<>(size);
                for (T trade : trades) {
                    samples.add(trade == null ? null : toSample.apply(trade));
                }
                this.size = size;
                this.last = last;
            }
            // Sorting and averaging run on the copied samples after the lock is released.
            baselines = Baselines.build(samples);
            return baselines;
        }
    }

    /** Text color for the size-step notice. */
    static final String NOTE_COLOR = "#8a93a6";

    /** @return the size-step notice for a trade of {@code size} contracts at {@code price} on
     *  {@code symbol}, or null when no notice applies (feature off, non-live trade, no baseline,
     *  dollar value not above the baseline median, or baseline mean profit/loss not negative). */
    public static String sizeNote(Baselines baselines, boolean enabled, String origin,
            String symbol, int size, double price) {
        // A null return here covers the feature being off, a non-live origin, and a size or price
        // that cannot give a dollar value.
        if (!enabled || baselines == null || !"live".equals(origin) || size < 1
                || !Double.isFinite(price) || price <= 0.0) {
            return null;
        }
        double[] stats = baselines.statsFor(ContractSymbols.normalizeSymbol(symbol));
        double notional = size * price;
        // The 1e-9 margin means a value equal to the median does not count as above it. Example:
        // median 13500.0 and 3 contracts at 4500.0 gives no note.
        if (stats != null && notional > stats[0] + 1e-9 && stats[1] < 0.0) {
            return SizeStrings.tradeSummary(
                    ContractSymbols.formatQuantity(size, ContractSymbols.rootSymbol(symbol)),
                    notional, stats[0], stats[1]);
        }
        return null;
    }

    /** The size-step notice as a note-level {@link RiskMessages.Alert} in the note color. Null
     *  when no notice applies. */
    public static RiskMessages.Alert sizeNoteBanner(Baselines baselines, boolean enabled,
            String origin, String symbol, int size, double price) {
        String note = sizeNote(baselines, enabled, origin, symbol, size, price);
        return note == null ? null : RiskMessages.Alert.createWithLevel(
                RiskMessages.Severity.NOTE, NOTE_COLOR, note);
    }

    private SizeStepNotes() {
    }
}

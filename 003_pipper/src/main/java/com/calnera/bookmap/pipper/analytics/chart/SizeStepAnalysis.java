/*
 * Builds an index of size steps per symbol family. Trades are grouped under the key from
 * ContractSymbols.normalizeSymbol, and only "live" trades with a finite contract value and
 * resolved durations join the scan. "unknown" trades and unusable live trades are counted per
 * family for review instead. Each family is sorted by TRADE_ORDER and scanned by findSteps, and
 * the results go into an immutable SizeStepIndex. The cancellation supplier is polled before each
 * trade and each family, so a superseded request ends with a CancellationException and returns no
 * index.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

/**
 * Finds size steps per symbol family: trades whose contract value tops every
 * one of the previous {@link #WINDOW_SIZE} trades.
 */
public final class SizeStepAnalysis {
    /**
     * A trade at a position below WINDOW_SIZE in its family's ordered list has no full window
     * before it, so it can never start a step.
     */
    public static final int WINDOW_SIZE = 30;

    /**
     * Orders trades by timestamp, then by symbol with null symbols first, so trades sharing a
     * timestamp keep a stable order between runs.
     */
    public static final Comparator<TradeSummary> TRADE_ORDER =
            Comparator.comparingLong(TradeSummary::timestamp)
                    .thenComparing(TradeSummary::symbol,
                            Comparator.nullsFirst(String::compareTo));

    private SizeStepAnalysis() {
    }

    public static SizeStepIndex analyze(List<TradeSummary> trades) {
        // Runs the same analysis with a supplier that never cancels.
        return analyze(trades, () -> false);
    }

    public static SizeStepIndex analyze(List<TradeSummary> trades,
                                        BooleanSupplier cancellation) {
        // TreeMap keys give sorted family order, and the LinkedHashMaps filled below keep that
        // order for the index.
        Map<String, List<TradeSummary>> working = new TreeMap<>();
        // Per symbol: [0] trades with unknown status, [1] live trades without
        // a usable contract value.
        Map<String, int[]> reviewCounts = new TreeMap<>();
        for (TradeSummary trade : trades == null
                ? Collections.<TradeSummary>emptyList() : trades) {
            checkCancelled(cancellation);
            if (trade == null) {
                continue;
            }
            String status = trade.context().status();
            String symbol = ContractSymbols.normalizeSymbol(trade.instrument());
            // An unknown-status trade counts toward review even when its family key is empty.
            // Trades with any status other than "live" or "unknown" are dropped without being
            // counted.
            if ("unknown".equals(status)) {
                reviewCounts.computeIfAbsent(symbol, key -> new int[2])[0]++;
                continue;
            }
            if (!"live".equals(status)) {
                continue;
            }
            // contractValue returns NaN for an unresolved or sub-one count or a non-finite ratio.
            // Such trades, an empty family key, or unresolved durations all land in review slot 1.
            if (symbol.isEmpty()
                    || !Double.isFinite(ContractSymbols.contractValue(trade))
                    || trade.durationsInfo().status()
                            != TradeStatus.RESOLVED) {
                reviewCounts.computeIfAbsent(symbol, key -> new int[2])[1]++;
                continue;
            }
            working.computeIfAbsent(symbol, key -> new ArrayList<>())
                    .add(trade);
        }
        Map<String, List<SizeStep>> steps = new LinkedHashMap<>();
        Map<String, List<TradeSummary>> sorted = new LinkedHashMap<>();
        for (Map.Entry<String, List<TradeSummary>> entry : working.entrySet()) {
            checkCancelled(cancellation);
            List<TradeSummary> list = entry.getValue();
            // Sorting happens in place before both the snapshot copy and the scan, so findSteps
            // sees the same order as the stored trade list.
            list.sort(TRADE_ORDER);
            sorted.put(entry.getKey(), Collections.unmodifiableList(
                    new ArrayList<>(list)));
            checkCancelled(cancellation);
            steps.put(entry.getKey(), Collections.unmodifiableList(
                    findSteps(entry.getKey(), list, cancellation)));
        }
        return new SizeStepIndex(steps, sorted, reviewCounts);
    }

    /** Scans one symbol's ordered trades; each step keeps the trades before
     *  it in the window and the later trades at or above its value. */
    private static List<SizeStep> findSteps(String symbol,
                                            List<TradeSummary> list,
                                            BooleanSupplier cancellation) {
        List<SizeStep> out = new ArrayList<>();
        TradeSummary candidate = null;
        double candidateValue = 0.0;
        List<TradeSummary> prior = null;
        List<TradeSummary> pulled = null;
        // Example: trades 0–29 have value 1.0 and trade 30 has 2.0. The max over trades 0–29 is
        // 1.0, so trade 30 becomes the candidate. Trade 31 at 2.0 sees a window max of 2.0, so it
        // is no new step but is pulled. Trade 32 at 3.0 emits the trade-30 step and starts a new
        // one.
        for (int i = 0; i < list.size(); i++) {
            checkCancelled(cancellation);
            TradeSummary trade = list.get(i);
            double value = ContractSymbols.contractValue(trade);
            if (i >= WINDOW_SIZE) {
                double maxPrior = Double.NEGATIVE_INFINITY;
                for (int j = i - WINDOW_SIZE; j < i; j++) {
                    maxPrior = Math.max(maxPrior,
                            ContractSymbols.contractValue(list.get(j)));
                }
                // The 1e-9 margin means a trade that only matches the window maximum never opens a
                // step.
                if (value > maxPrior + 1e-9) {
                    if (candidate != null) {
                        // A step is emitted only when the next one replaces it, so its pulled list
                        // holds only trades up to that replacement.
                        out.add(new SizeStep(symbol, candidate, candidateValue,
                                prior, pulled));
                    }
                    candidate = trade;
                    candidateValue = value;
                    // Copies the 30 trades directly before the candidate, because subList is only
                    // a view of the sorted list.
                    prior = new ArrayList<>(
                            list.subList(i - WINDOW_SIZE, i));
                    pulled = new ArrayList<>();
                }
            }
            // The candidate itself passes this test, so it is always the first entry of its own
            // pulled list.
            if (candidate != null && value >= candidateValue - 1e-9) {
                pulled.add(trade);
            }
        }
        // Flushes the last open candidate, which no later step replaced.
        if (candidate != null) {
            out.add(new SizeStep(symbol, candidate, candidateValue,
                    prior, pulled));
        }
        return out;
    }

    private static void checkCancelled(BooleanSupplier cancellation) {
        // Throwing rather than returning leaves the caller with no partially built index.
        if (cancellation.getAsBoolean()) {
            throw new CancellationException("Size-step request superseded");
        }
    }

    public static final class SizeStep {
        private final String symbol;
        private final TradeSummary topTrade;
        private final double peakValue;
        private final List<TradeSummary> priorTrades;
        private final List<TradeSummary> pullbackTrades;
        SizeStep(String symbol, TradeSummary topTrade, double peakValue,
                 List<TradeSummary> priorTrades, List<TradeSummary> pullbackTrades) {
            this.symbol = symbol;
            this.topTrade = topTrade;
            this.peakValue = peakValue;
            // Copies are taken because findSteps keeps adding to the pulled list it passes in.
            this.priorTrades = Collections.unmodifiableList(new ArrayList<>(priorTrades));
            this.pullbackTrades = Collections.unmodifiableList(new ArrayList<>(pullbackTrades));
        }
        public String getSymbol() { return symbol; }
        public TradeSummary getTopTrade() { return topTrade; }
        public String getTradeSymbol() { return topTrade.symbol(); }
        public double getPeakValue() { return peakValue; }
        public List<TradeSummary> getPriorTrades() { return priorTrades; }
        public List<TradeSummary> getPullbackTrades() { return pullbackTrades; }
    }

    public static final class SizeStepIndex {
        private final Map<String, List<SizeStep>> stepsBySymbol;
        private final Map<String, List<TradeSummary>> tradesBySymbol;
        private final Map<String, int[]> reviewCountsBySymbol;

        SizeStepIndex(Map<String, List<SizeStep>> stepsBySymbol,
                      Map<String, List<TradeSummary>> tradesBySymbol,
                      Map<String, int[]> reviewCountsBySymbol) {
            this.stepsBySymbol = Collections.unmodifiableMap(stepsBySymbol);
            this.tradesBySymbol = Collections.unmodifiableMap(tradesBySymbol);
            this.reviewCountsBySymbol =
                    Collections.unmodifiableMap(reviewCountsBySymbol);
        }

        /**
         * Reads review slot 0, the unknown-status trades.
         */
        public int countUnknownTrades(Set<String> symbols) {
            return sumCounts(symbols, 0);
        }

        /**
         * Reads review slot 1, live trades excluded from the scan.
         */
        public int countUnresolvedTrades(Set<String> symbols) {
            return sumCounts(symbols, 1);
        }

        private int sumCounts(Set<String> symbols, int index) {
            int total = 0;
            for (Map.Entry<String, int[]> entry
                    : reviewCountsBySymbol.entrySet()) {
                // A null set sums every family. Families not in reviewCounts add nothing.
                if (symbols == null || symbols.contains(entry.getKey())) {
                    total += entry.getValue()[index];
                }
            }
            return total;
        }
        public List<SizeStep> getSteps(String symbol) {
            List<SizeStep> found = stepsBySymbol.get(symbol);
            // A family with no qualifying trades gives an empty list, never null.
            return found == null ? Collections.<SizeStep>emptyList() : found;
        }
        public Map<String, List<TradeSummary>> getTradesBySymbol() {
            return tradesBySymbol;
        }
        public int totalUnknownCount() {
            return countUnknownTrades((Set<String>) null);
        }
        public int totalUnresolvedCount() {
            return countUnresolvedTrades((Set<String>) null);
        }
    }
}

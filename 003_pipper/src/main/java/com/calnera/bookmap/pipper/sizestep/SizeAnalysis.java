package com.calnera.bookmap.pipper.sizestep;

import com.calnera.bookmap.pipper.analytics.chart.ContractSymbols;
import com.calnera.bookmap.pipper.analytics.chart.OutcomeClassifier;
import com.calnera.bookmap.pipper.analytics.chart.ScenarioTypes;
import com.calnera.bookmap.pipper.analytics.chart.TradeStatistics2;
import com.calnera.bookmap.pipper.analytics.chart.TradeStats;
import com.calnera.bookmap.pipper.analytics.chart.TradeSummary;
import com.calnera.bookmap.pipper.fees.NetPnlCalculator;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

/**
 * The "By size" check on the live trades: every size step (a live trade whose dollar value is
 * above the median of the 30 live trades before it on the same instrument, while their mean P&L
 * is negative), the live trades grouped by size, and the newest step not yet dismissed.
 */
public final class SizeAnalysis implements ScenarioTypes.ScenarioCheck {

    /** Live trades a step needs before it, as in {@link SizeStepNotes}. */
    static final int BASELINE = 30;
    private static final ZoneId ET = ZoneId.of("America/New_York");

    /** The figures compared before and after a step. */
    public enum Signal {
        WIN_RATE("Win rate"), AVERAGE_PNL("Average P&L");

        final String label;

        Signal(String label) {
            this.label = label;
        }

        String format(SizeSide side) {
            double v = this == WIN_RATE ? side.winRate : side.averagePnl;
            if (this == AVERAGE_PNL) return SizeStrings.money(v);
            return Double.isFinite(v) ? String.format(Locale.US, "%.1f%%", v * 100.0) : "n/a";
        }
    }

    /** One side of a step: its trades' count, win rate, mean P&L and median dollar value. */
    public static final class SizeSide {
        final int sampleSize;
        final double winRate, averagePnl, medianNotional;

        SizeSide(List<Sample> samples) {
            sampleSize = samples.size();
            List<Double> notionals = new ArrayList<>();
            int wins = 0, losses = 0, pnlCount = 0;
            double pnlSum = 0;
            for (Sample s : samples) {
                notionals.add(s.notional);
                if (!Double.isFinite(s.pnl)) continue;
                pnlSum += s.pnl;
                pnlCount++;
                if (s.pnl > 0) wins++; else if (s.pnl < 0) losses++;
            }
            Collections.sort(notionals);
            int n = notionals.size();
            medianNotional = n == 0 ? Double.NaN : n % 2 == 1 ? notionals.get(n / 2)
                    : (notionals.get(n / 2 - 1) + notionals.get(n / 2)) / 2.0;
            averagePnl = pnlCount > 0 ? pnlSum / pnlCount : Double.NaN;
            winRate = wins + losses > 0 ? (double) wins / (wins + losses) : Double.NaN;
        }

        public int getSampleSize() { return sampleSize; }
        public double getMedianNotional() { return medianNotional; }
        public double getAveragePnl() { return averagePnl; }
    }

    /** The trade a step was found on; its key is the trade id. */
    public static final class StepTrade {
        private final String key;

        StepTrade(String key) {
            this.key = key;
        }

        public String getKey() { return key; }
    }

    /** One size step. */
    public static final class SizeRow {
        private final StepTrade trade;
        private final String earlierKey, instrument;
        private final LocalDate date;
        private final SizeSide earlier, later;
        final double notional;

        SizeRow(StepTrade trade, String earlierKey, String instrument, LocalDate date,
                SizeSide earlier, SizeSide later, double notional) {
            this.trade = trade;
            this.earlierKey = earlierKey;
            this.instrument = instrument;
            this.date = date;
            this.earlier = earlier;
            this.later = later;
            this.notional = notional;
        }

        public StepTrade getTrade() { return trade; }
        public String getEarlierKey() { return earlierKey; }
        public String getInstrument() { return instrument; }
        public LocalDate getDate() { return date; }
        /** Fewer trades after the step than the baseline holds. */
        public boolean isThinSample() { return later.sampleSize < BASELINE; }
        public SizeSide getEarlier() { return earlier; }
        public SizeSide getLater() { return later; }
    }

    /** One row of the "Live trades by size" table. */
    public static final class SizeGroup {
        private final TradeStats.GroupRow entry;

        SizeGroup(TradeStats.GroupRow entry) {
            this.entry = entry;
        }

        public String getLabel() { return entry.getLabel(); }
        public TradeStats.GroupRow getEntry() { return entry; }
    }

    private static final class Sample {
        final TradeSummary trade;
        final double notional, pnl;

        Sample(TradeSummary trade, double notional, double pnl) {
            this.trade = trade;
            this.notional = notional;
            this.pnl = pnl;
        }
    }

    private final boolean enabled;
    private final int totalCount, liveCount;
    private final List<SizeRow> rows;
    private final List<SizeGroup> notes;
    private final SizeRow lastLockedRow;

    private SizeAnalysis(boolean enabled, int totalCount, int liveCount, List<SizeRow> rows,
                         List<SizeGroup> notes, SizeRow lastLockedRow) {
        this.enabled = enabled;
        this.totalCount = totalCount;
        this.liveCount = liveCount;
        this.rows = rows;
        this.notes = notes;
        this.lastLockedRow = lastLockedRow;
    }

    public boolean isEnabled() { return enabled; }
    public int getTotalCount() { return totalCount; }
    public int getLiveCount() { return liveCount; }
    /** The newest step not dismissed, or null (always null while size notes are off). */
    public SizeRow getLastLockedRow() { return lastLockedRow; }
    /** Every step, oldest first. */
    public List<SizeRow> getRows() { return rows; }
    /** The live trades grouped by size. */
    public List<SizeGroup> getNotes() { return notes; }

    /** The evaluator for the analytics run: all submitted trades, at the run's basis. */
    public static ScenarioTypes.ScenarioEvaluator evaluator(boolean enabled, Predicate<String> dismissed) {
        return source -> analyze(source.getSelectedTrades(), source.getBasis(), enabled, dismissed);
    }

    /** Finds the steps and groups of the live trades in the list. */
    public static SizeAnalysis analyze(List<TradeSummary> trades, TradeStatistics2.FeeBasis basis,
                                       boolean enabled, Predicate<String> dismissed) {
        NetPnlCalculator.PnlBasis pnlBasis = basis == TradeStatistics2.FeeBasis.NET_AFTER_RESOLVED_FEES
                ? NetPnlCalculator.PnlBasis.NET_AFTER_RESOLVED_FEES
                : basis == TradeStatistics2.FeeBasis.NET_ESTIMATE_CURRENT_PROFILES
                ? NetPnlCalculator.PnlBasis.NET_ESTIMATE_CURRENT_PROFILES : NetPnlCalculator.PnlBasis.GROSS;
        List<TradeSummary> live = new ArrayList<>();
        for (TradeSummary t : trades) if (t != null && "live".equals(t.getAccount())) live.add(t);
        live.sort(Comparator.comparingLong(TradeSummary::getSequence));
        Map<String, List<Sample>> byInstrument = new LinkedHashMap<>();
        List<TradeSummary> sized = new ArrayList<>();
        for (TradeSummary t : live) {
            double notional = ContractSymbols.contractValue(t);
            if (!Double.isFinite(notional)) continue;
            sized.add(t);
            OutcomeClassifier.OutcomeResult pnl = OutcomeClassifier.resolveTradeBasis(pnlBasis, t);
            byInstrument.computeIfAbsent(ContractSymbols.normalizeSymbol(t.getSymbol()), k -> new ArrayList<>())
                    .add(new Sample(t, notional, pnl.getValue()));
        }
        List<SizeRow> rows = new ArrayList<>();
        Map<SizeRow, Long> stepSequence = new HashMap<>();
        for (Map.Entry<String, List<Sample>> e : byInstrument.entrySet()) {
            List<Sample> list = e.getValue();
            for (int i = BASELINE; i < list.size(); i++) {
                SizeSide earlier = new SizeSide(list.subList(i - BASELINE, i));
                Sample step = list.get(i);
                // As in SizeStepNotes: a value equal to the median is not above it.
                if (!(step.notional > earlier.medianNotional + 1e-9 && earlier.averagePnl < 0.0)) continue;
                rows.add(new SizeRow(new StepTrade(step.trade.getId()),
                        list.get(i - BASELINE).trade.getId(), e.getKey(),
                        Instant.ofEpochMilli(step.trade.getSequence()).atZone(ET).toLocalDate(),
                        earlier, new SizeSide(list.subList(i, list.size())), step.notional));
                stepSequence.put(rows.get(rows.size() - 1), step.trade.getSequence());
            }
        }
        rows.sort(Comparator.comparing(SizeRow::getDate).thenComparing(stepSequence::get));
        SizeRow last = null;
        if (enabled) {
            for (SizeRow row : rows) {
                if (dismissed == null || !dismissed.test(row.trade.getKey())) last = row;
            }
        }
        List<SizeGroup> groups = new ArrayList<>();
        for (TradeStats.GroupRow g : TradeStats.groupBy(sized, pnlBasis,
                t -> ContractSymbols.formatQuantity(t.tradeCount(), null))) {
            groups.add(new SizeGroup(g));
        }
        return new SizeAnalysis(enabled, trades.size(), live.size(), Collections.unmodifiableList(rows),
                Collections.unmodifiableList(groups), last);
    }
}

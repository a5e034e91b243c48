/*
 * Collects the charts, fact lists, per-trade outcomes and score stages of one analytics request
 * through the Builder, then freezes them in one snapshot that the panel reads by string key.
 * Builder calls may come in any order. build copies every map, the outcome counts and the notes,
 * so later Builder calls leave an already built instance unchanged. A cancel signal travels with
 * the snapshot so a consumer can ask whether it is still wanted.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

/** Immutable aggregate returned to the UI for one analytical request. */
public final class AnalyticsData {
    /**
     * Keyed by chart name; getChart returns null for a key that was never saved.
     */
    private final Map<String, ChartSeries> charts;
    private final Map<String, List<ChartSummary.SummaryLine>> facts;
    private final Map<String, Double> scores;
    private final Map<TradeSummary, StopResolver.Result> statuses;
    private final ScatterModel context;
    /**
     * Outcome tallies indexed by StopResolver.Outcome ordinal, one slot per outcome.
     */
    private final int[] counts;
    private final List<ScoreStage> notes;
    /** Supplies true while this result is still wanted; null means always. */
    private final BooleanSupplier cancelSignal;

    private AnalyticsData(Builder b, BooleanSupplier cancelSignal) {
        // Copying into a LinkedHashMap keeps the Builder's insertion order and detaches the
        // snapshot from the Builder's own maps.
        charts = Collections.unmodifiableMap(new LinkedHashMap<>(b.charts));
        facts = Collections.unmodifiableMap(new LinkedHashMap<>(b.facts));
        scores = Collections.unmodifiableMap(new LinkedHashMap<>(b.scores));
        this.cancelSignal = cancelSignal;
        statuses = Collections.unmodifiableMap(new LinkedHashMap<>(b.statuses));
        context = b.context;
        // Cloned so further withStatus calls on the Builder do not change this snapshot's counts.
        counts = b.counts.clone();
        notes = List.copyOf(b.notes);
    }

    public List<ScoreStage> getNotes() {
        return notes;
    }

    public ChartSeries getChart(String key) {
        return charts.get(key);
    }

    /** Facts saved under the key, or an empty list when none were saved. */
    public List<ChartSummary.SummaryLine> getFacts(String key) {
        return facts.getOrDefault(key, List.of());
    }

    /** Per-trade status. */
    public Map<TradeSummary, StopResolver.Result> getStatuses() {
        return statuses;
    }

    public ScatterModel getContext() {
        return context;
    }

    /** Largest absolute fact value saved under the key; 0.0 when none was saved. */
    public double getScore(String key) {
        return scores.getOrDefault(key, 0.0);
    }

    public int countOf(StopResolver.Outcome outcome) {
        // Reads the slot by ordinal; an outcome no trade reported gives 0.
        return counts[outcome.ordinal()];
    }

    /** True when no signal was given or the signal still reports true. */
    public boolean isNotCancelled() {
        return cancelSignal == null || cancelSignal.getAsBoolean();
    }

    public static final class Builder {
        private final Map<String, ChartSeries> charts = new LinkedHashMap<>();
        private final Map<String, List<ChartSummary.SummaryLine>> facts = new LinkedHashMap<>();
        private final Map<TradeSummary, StopResolver.Result> statuses = new LinkedHashMap<>();
        private ScatterModel context;
        private final Map<String, Double> scores = new LinkedHashMap<>();
        /**
         * Sized from the enum so every outcome ordinal has a slot.
         */
        private final int[] counts = new int[StopResolver.Outcome.values().length];
        private List<ScoreStage> notes = List.of();

        public Builder withNotes(List<ScoreStage> notes) {
            // List.copyOf rejects a null list or null elements with NullPointerException.
            this.notes = List.copyOf(notes);
            return this;
        }

        public Builder withChart(String key, ChartSeries c) {
            charts.put(key, c);
            return this;
        }

        public Builder withFacts(String key, List<ChartSummary.SummaryLine> l) {
            return withFacts(key, l, () -> false);
        }

        /**
         * The cancel check runs before each line, so a superseded request stops mid-list. Because
         * both puts come after the loop, it then stores neither facts nor score for the key.
         */
        public Builder withFacts(String key, List<ChartSummary.SummaryLine> l, BooleanSupplier cancelled) {
            double max = 0;
            for (ChartSummary.SummaryLine line : l) {
                if (cancelled.getAsBoolean())
                    throw new CancellationException("Saved facts superseded");
                // NaN and infinite values are skipped: for -3.5, 2.0 and NaN the score is 3.5. An
                // empty list scores 0.
                if (Double.isFinite(line.getValue())) max = Math.max(max, Math.abs(line.getValue()));
            }
            facts.put(key, List.copyOf(l));
            scores.put(key, max);
            return this;
        }

        public Builder withStatus(TradeSummary trade, StopResolver.Result r) {
            // Re-reporting a trade moves its tally. If a trade gets outcome A and then B, A's slot
            // drops back and B's rises by one, so the counts always reflect one status per trade.
            StopResolver.Result old = statuses.put(trade, r);
            if (old != null) counts[old.outcome.ordinal()]--;
            counts[r.outcome.ordinal()]++;
            return this;
        }

        public Builder withContext(ScatterModel c) {
            context = c;
            return this;
        }

        public AnalyticsData build(BooleanSupplier cancelSignal) {
            return new AnalyticsData(this, cancelSignal);
        }
    }
}

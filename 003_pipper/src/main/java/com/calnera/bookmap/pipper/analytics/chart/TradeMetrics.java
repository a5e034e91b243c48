/*
 * Holds one trade's prices, time span, price samples, bar count, direction, notes and self-scores
 * as a read-only snapshot, with missing prices kept as NaN. withChecklist is the only way to
 * attach a checklist; it returns a copy and leaves the original unchanged.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import com.calnera.bookmap.pipper.review.TradeScores;

/**
 * Immutable per-trade metric snapshot; missing values stay NaN or null.
 */
public final class TradeMetrics {
    /**
     * Shared placeholder with NaN prices, no samples, zero times and TradeScores.EMPTY as its
     * source.
     */
    public static final TradeMetrics EMPTY = new TradeMetrics(null, false, 0, 0,
            Double.NaN, Double.NaN, Double.NaN, null, 0,
            Double.NaN, null, null, Double.NaN, null);

    private final TradeScores source;
    private final boolean complete;
    private final long startMillis, endMillis;
    private final double entryPrice, stopPrice, targetPrice, exitPrice, tickSize;
    private final double[] samples;
    private final int barCount;
    private final Boolean isLong;
    private final String notes, label;
    private final com.calnera.bookmap.pipper.postexit.PostExitTracker.TradeSummary checklist;

    public TradeMetrics(TradeScores source, boolean complete,
                        long startMillis, long endMillis, double entry, double stop,
                        double target, double[] samples, int barCount, double exitPrice,
                        Boolean isLong, String notes, double tickSize, String label) {
        // A null source is replaced, so getSource never returns null.
        this.source = source == null ? TradeScores.EMPTY : source;
        this.complete = complete;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.entryPrice = entry;
        this.stopPrice = stop;
        this.targetPrice = target;
        // Cloned so later writes to the caller's array cannot change the snapshot. Null stays null
        // and means no samples.
        this.samples = samples == null ? null : samples.clone();
        this.barCount = barCount;
        this.exitPrice = exitPrice;
        this.isLong = isLong;
        this.notes = notes;
        this.tickSize = tickSize;
        this.label = label;
        // The public constructor never attaches a checklist.
        this.checklist = null;
    }

    /** Copy of another snapshot with a checklist attached. */
    private TradeMetrics(TradeMetrics source,
                         com.calnera.bookmap.pipper.postexit.PostExitTracker.TradeSummary checklist) {
        this.source = source.source;
        this.complete = source.complete;
        this.startMillis = source.startMillis;
        this.endMillis = source.endMillis;
        this.entryPrice = source.entryPrice;
        this.stopPrice = source.stopPrice;
        this.targetPrice = source.targetPrice;
        // Shares the array the public constructor already cloned; no method here writes to it.
        this.samples = source.samples;
        this.barCount = source.barCount;
        this.exitPrice = source.exitPrice;
        this.isLong = source.isLong;
        this.notes = source.notes;
        this.tickSize = source.tickSize;
        this.label = source.label;
        this.checklist = checklist;
    }

    TradeMetrics withChecklist(com.calnera.bookmap.pipper.postexit.PostExitTracker.TradeSummary checklist) {
        // Passing null returns this same instance, so a call cannot remove an attached checklist.
        return checklist == null ? this : new TradeMetrics(this, checklist);
    }

    /** Attached checklist, or null when none was attached. */
    public com.calnera.bookmap.pipper.postexit.PostExitTracker.TradeSummary getChecklist() {
        return checklist;
    }

    public TradeScores getSource() {
        return source;
    }

    public boolean isComplete() {
        return complete;
    }

    public long getStartMillis() {
        return startMillis;
    }

    public long getEndMillis() {
        return endMillis;
    }

    public double getEntryPrice() {
        return entryPrice;
    }

    public double getStopPrice() {
        return stopPrice;
    }

    public double getTargetPrice() {
        return targetPrice;
    }

    public int getSampleCount() {
        return samples == null ? 0 : samples.length;
    }

    public double sampleAt(int i) {
        // Callers must keep i below getSampleCount; with no samples there is no valid index.
        return samples[i];
    }

    public int getBarCount() {
        return barCount;
    }

    public double getExitPrice() {
        return exitPrice;
    }

    /**
     * Boxed, so null can stand for a direction that was not given.
     */
    public Boolean isLong() {
        return isLong;
    }

    public String getNotes() {
        return notes;
    }

    public double getTickSize() {
        return tickSize;
    }

    public String getLabel() {
        return label;
    }

    public long getSampleBytes() {
        // The long cast makes the multiply happen in long: 100 samples give 800 bytes, with no int
        // overflow on large arrays.
        return samples == null ? 0 : (long) Double.BYTES * samples.length;
    }
}

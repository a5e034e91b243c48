/*
 * Turns a chronological stream of trade outcomes into rolling 20-trade win-rate points. The
 * package-private TrendBuilder is fed one outcome at a time: record for each closed trade and
 * recordSkip for skipped ones. Win and loss outcomes fill a ring buffer. Once 20 of them exist,
 * each further win or loss adds one TrendEntry spanning the oldest and newest trade in the window.
 * Breakeven and unavailable closes only move counters. An unavailable close also breaks continuity
 * between entries. build copies the builder's state into an immutable TrendReport.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Chronological rolling-20 win rate over recorded win/loss outcomes. */
public final class TrendReport {
    /**
     * The builder's ring arrays and TrendEntry's sample size and win rate use 20 directly,
     * whatever windowSize the builder was given.
     */
    public static final int WINDOW_SIZE = 20;

    private final List<TrendEntry> entries;
    private final int windowSize;
    private final int totalCount;
    private final int recordedCount;
    private final int breakevenCount;
    private final int unavailableCount;
    private final int pendingBreakevenCount;
    private final int pendingUnavailableCount;

    private TrendReport(TrendBuilder builder) {
        // Copies the builder's list before wrapping it, so later record calls on the same builder
        // do not change a built report.
        this.entries = Collections.unmodifiableList(new ArrayList<>(builder.entries));
        this.windowSize = builder.windowSize;
        this.totalCount = builder.totalCount;
        this.recordedCount = builder.recordedCount;
        this.breakevenCount = builder.breakevenCount;
        this.unavailableCount = builder.unavailableCount;
        this.pendingBreakevenCount = builder.pendingBreakeven;
        this.pendingUnavailableCount = builder.pendingUnavailable;
    }

    public List<TrendEntry> getEntries() { return entries; }
    public int getWindowSize() { return windowSize; }
    public int getTotalCount() { return totalCount; }
    public int getRecordedCount() { return recordedCount; }
    public int getBreakevenCount() { return breakevenCount; }
    public int getUnavailableCount() { return unavailableCount; }
    /**
     * Window size minus every recorded close, breakevens and unavailables included; windowSize 20
     * with 7 closes gives 13.
     */
    public int getUnrecordedCount() { return windowSize - totalCount; }
    public int getPendingBreakevenCount() { return pendingBreakevenCount; }
    public int getPendingUnavailableCount() { return pendingUnavailableCount; }

    /**
     * label and endTime belong to the newest trade, startLabel and startTime to the oldest still
     * in the window. index is the running count of win/loss records, and the deltas count
     * breakeven and unavailable closes recorded after that oldest trade.
     */
    public static final class TrendEntry {
        private final String label;
        private final String startLabel;
        private final long endTime;
        private final long startTime;
        private final int index;
        private final int wins;
        private final int breakevenDelta;
        private final int unavailableDelta;
        private final boolean continuing;

        private TrendEntry(String label, long endTime, String startLabel, long startTime, int index, int wins,
                           int breakevenDelta, int unavailableDelta, boolean continuing) {
            this.label = label;
            this.endTime = endTime;
            this.startLabel = startLabel;
            this.startTime = startTime;
            this.index = index;
            this.wins = wins;
            this.breakevenDelta = breakevenDelta;
            this.unavailableDelta = unavailableDelta;
            this.continuing = continuing;
        }

        public String getLabel() { return label; }
        public long getEndTime() { return endTime; }
        public String getStartLabel() { return startLabel; }
        public long getStartTime() { return startTime; }
        public int getIndex() { return index; }
        public int getWins() { return wins; }
        public int getSampleSize() { return 20; }
        /**
         * Always taken over a full window, so 13 wins give 13 / 20.0 = 0.65.
         */
        public double getWinRate() { return wins / 20.0; }
        public int getBreakevenDelta() { return breakevenDelta; }
        public int getUnavailableDelta() { return unavailableDelta; }
        public boolean isContinuing() { return continuing; }
    }

    static final class TrendBuilder {
        private final int windowSize;
        private final boolean[] outcomes = new boolean[20];
        private final String[] labels = new String[20];
        private final long[] times = new long[20];
        private final int[] breakevenSnapshots = new int[20];
        private final int[] unavailableSnapshots = new int[20];
        private final List<TrendEntry> entries = new ArrayList<>();
        private int totalCount;
        private int recordedCount;
        private int breakevenCount;
        private int unavailableCount;
        private int pendingBreakeven;
        private int pendingUnavailable;
        private int winCount;
        private int cursor;
        /**
         * Starts true so the first entry is not marked continuing; an unavailable close sets it
         * again and the next emitted entry clears it.
         */
        private boolean continuityBroken = true;

        TrendBuilder(int windowSize) { this.windowSize = windowSize; }
        void recordSkip(OutcomeClassifier.Outcome outcome) {
            if (outcome == OutcomeClassifier.Outcome.BREAKEVEN) pendingBreakeven++;
            if (outcome == OutcomeClassifier.Outcome.UNAVAILABLE) pendingUnavailable++;
        }

        void record(String label, long endTime, OutcomeClassifier.Outcome outcome) {
            // Checked before any counter changes, so a rejected close leaves the builder as it
            // was.
            if (endTime <= 0) throw new IllegalArgumentException("Trend requires qualified recorded close time");
            totalCount++;
            // Breakevens count toward totalCount but never enter the window or affect continuity.
            if (outcome == OutcomeClassifier.Outcome.BREAKEVEN) {
                breakevenCount++;
                return;
            }
            if (outcome == OutcomeClassifier.Outcome.UNAVAILABLE) {
                unavailableCount++;
                continuityBroken = true;
                return;
            }
            if (outcome != OutcomeClassifier.Outcome.WIN && outcome != OutcomeClassifier.Outcome.LOSS) {
                throw new IllegalArgumentException("Trend requires the canonical outcome kind");
            }
            // With 20 win/loss records stored, the slot at cursor holds the outcome leaving the
            // window, so a departing win is subtracted before the slot is overwritten.
            if (recordedCount >= WINDOW_SIZE && outcomes[cursor]) {
                winCount--;
            }
            outcomes[cursor] = outcome == OutcomeClassifier.Outcome.WIN;
            if (outcomes[cursor]) {
                winCount++;
            }
            labels[cursor] = label;
            times[cursor] = endTime;
            // Snapshots let a later entry subtract them: a slot snapshot of 2 with breakevenCount
            // now at 5 reports 3 breakevens inside the window.
            breakevenSnapshots[cursor] = breakevenCount;
            unavailableSnapshots[cursor] = unavailableCount;
            recordedCount++;
            cursor = (cursor + 1) % WINDOW_SIZE;

            if (recordedCount >= WINDOW_SIZE) {
                // After the cursor advances, the slot at cursor is the oldest record still in the
                // window. After the 20th record the cursor wraps to 0, the first record; after the
                // 21st it is 1.
                entries.add(new TrendEntry(label, endTime, labels[cursor], times[cursor], recordedCount, winCount,
                        breakevenCount - breakevenSnapshots[cursor], unavailableCount - unavailableSnapshots[cursor],
                        !entries.isEmpty() && !continuityBroken));
                continuityBroken = false;
            }
        }

        TrendReport build() { return new TrendReport(this); }
    }
}

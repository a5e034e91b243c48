/*
 * Holds an immutable snapshot of missed-trade results: a list of per-trade rows plus a total and
 * counts of unknown and unmeasurable trades, all stored as the caller gives them. The row list and
 * each row's tag list are copied into unmodifiable lists when built, so later changes to the
 * caller's lists do not show here. Rows are plain final-field records whose constructor only
 * normalizes the bucket and the last time.
 */
package com.calnera.bookmap.pipper.missed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MissedSummary {

    /**
     * Shared instance for no data: no rows and every count zero.
     */
    public static final MissedSummary EMPTY = new MissedSummary(Collections.<MissedRow>emptyList(), 0, 0, 0);

    private final List<MissedRow> rows;
    private final int total;
    private final int unknownCount;
    private final int unmeasurableCount;

    MissedSummary(List<MissedRow> rows, int total, int unknownCount, int unmeasurableCount) {
        // A null rows argument throws NullPointerException from the ArrayList copy; an empty list
        // gives an empty snapshot.
        this.rows = Collections.unmodifiableList(new ArrayList<>(rows));
        this.total = total;
        this.unknownCount = unknownCount;
        this.unmeasurableCount = unmeasurableCount;
    }

    public List<MissedRow> getRows() { return rows; }

    public int getTotal() { return total; }

    public int getUnknownCount() { return unknownCount; }

    public int getUnmeasurableCount() { return unmeasurableCount; }

    public static final class MissedRow {
        public final String id;
        public final boolean winner;
        public final boolean entered;
        public final double lowValue;
        public final double highValue;
        public final double measure;
        public final boolean hasPlan;
        public final int contracts;
        public final double planRange;
        public final double planHigh;
        /** Never null; empty when no bucket was given. */
        public final String bucket;
        public final String setupName;
        public final List<String> setupTags;
        public final Boolean showOnChart;
        public final Boolean barsOnly;
        public final long timestamp;
        /** Never earlier than {@link #timestamp}. */
        public final long lastTime;

        /**
         * Package-private like the summary constructor; setupTags must be non-null or the
         * ArrayList copy throws NullPointerException.
         */
        MissedRow(String id, boolean winner, boolean entered, double lowValue,
                  double highValue, double measure, boolean hasPlan, int contracts,
                  double planRange, double planHigh, String bucket, String setupName,
                  List<String> setupTags, Boolean showOnChart, Boolean barsOnly,
                  long timestamp, long lastTime) {
            this.id = id;
            this.winner = winner;
            this.entered = entered;
            this.lowValue = lowValue;
            this.highValue = highValue;
            this.measure = measure;
            this.hasPlan = hasPlan;
            this.contracts = contracts;
            this.planRange = planRange;
            this.planHigh = planHigh;
            this.bucket = bucket == null ? "" : bucket;
            this.setupName = setupName;
            this.setupTags = Collections.unmodifiableList(new ArrayList<>(setupTags));
            this.showOnChart = showOnChart;
            this.barsOnly = barsOnly;
            this.timestamp = timestamp;
            // Example: timestamp 1000 with lastTime 800 stores 1000, while lastTime 1200 stays
            // 1200.
            this.lastTime = Math.max(timestamp, lastTime);
        }
    }
}

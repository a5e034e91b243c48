package com.calnera.bookmap.pipper.exit;

import com.calnera.bookmap.pipper.matching.MatchResult;
import java.util.List;

/** Record of one trade cycle and its exit fills. */
public final class FillRecord {
    /** Exit fills of this cycle. */
    public List<Fill> fills;
    public String symbol;
    public String direction;
    public boolean isLong;
    public int quantity;
    public long entryTime;
    public long exitTime;
    public double entryPrice;
    /** NaN when not known. */
    public double stopPrice = Double.NaN, targetPrice = Double.NaN;
    public double fees, grossPnl, netPnl, maxAdverse, maxFavorable;
    /**
     * A record counts as complete unless something sets this to false.
     */
    public boolean complete = true;
    public String note;

    /** One exit fill with the values used for its comparisons. */
    public static final class Fill {
        public final int index;
        public final long time;
        public final double price;
        public final int quantity;
        public final String exitKind;
        /** Comparison baselines; NaN when not recorded. */
        public final double entryPrice;
        public final double plannedExit;
        /** When the comparison was recorded; 0 when it was not. */
        public final long recordedAt;
        /** Optional match context; may be null. */
        public final MatchResult context;

        /**
         * Baselines default to NaN and recordedAt to 0, so comparisonText reports the comparison
         * as not recorded.
         */
        public Fill(int index, long time, double price, int quantity, String exitKind) {
            this(index, time, price, quantity, exitKind,
                    Double.NaN, Double.NaN, 0L);
        }

        public Fill(int index, long time, double price, int quantity, String exitKind,
                    double entryPrice, double plannedExit, long recordedAt) {
            // Leaves the match context null.
            this(index, time, price, quantity, exitKind, entryPrice, plannedExit, recordedAt,
                    null);
        }

        public Fill(int index, long time, double price, int quantity, String exitKind,
                    double entryPrice, double plannedExit, long recordedAt,
                    MatchResult context) {
            this.index = index;
            this.time = time;
            this.price = price;
            this.quantity = quantity;
            this.exitKind = exitKind;
            this.entryPrice = entryPrice;
            this.plannedExit = plannedExit;
            // A negative recordedAt is clamped to 0, the value read as not recorded.
            this.recordedAt = Math.max(0L, recordedAt);
            this.context = context;
        }
    }
}

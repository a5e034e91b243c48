package com.calnera.bookmap.pipper.whatif;

import com.calnera.bookmap.pipper.exit2.FloorEstimator;

import java.util.List;

/**
 * Row counts of a trade log string, read once: how many ENTRY, SIZE_CHANGE and EXIT rows it
 * holds. A log whose first row is not an ENTRY is treated as trimmed and carries no counts.
 */
final class TradeLog {

    /**
     * A shared instance for a log with no rows.
     */
    static final TradeLog EMPTY = new TradeLog(ParseStatus.NONE, 0, 0, 0);

    /** NONE: the log has no rows. TRIMMED: the first row is not an ENTRY. COMPLETE: rows counted. */
    enum ParseStatus {
        NONE, TRIMMED, COMPLETE
    }

    final ParseStatus status;
    final int entries;
    final int sizeChanges;
    final int exits;

    private TradeLog(ParseStatus status, int entries, int sizeChanges, int exits) {
        this.status = status;
        this.entries = entries;
        this.sizeChanges = sizeChanges;
        this.exits = exits;
    }

    static TradeLog parse(String tradeLogString) {
        final List<FloorEstimator.ProtectionEvent> rows =
                FloorEstimator.parseEvents(tradeLogString);
        if (rows.isEmpty()) {
            return EMPTY;
        }
        // COMPLETE only when the first row is the ENTRY; otherwise the start of the log is missing.
        boolean complete = "ENTRY".equals(rows.get(0).automaticClass);
        if (!complete) {
            return new TradeLog(ParseStatus.TRIMMED, 0, 0, 0);
        }
        int entries = 0, sizeChanges = 0, exits = 0;
        // Rows of any other class are ignored. The leading ENTRY row is counted too.
        for (FloorEstimator.ProtectionEvent row : rows) {
            if ("ENTRY".equals(row.automaticClass)) {
                entries++;
            } else if ("SIZE_CHANGE".equals(row.automaticClass)) {
                sizeChanges++;
            } else if ("EXIT".equals(row.automaticClass)) {
                exits++;
            }
        }
        return new TradeLog(ParseStatus.COMPLETE, entries, sizeChanges, exits);
    }

    /** The log is complete with exactly one ENTRY and no SIZE_CHANGE. */
    boolean isClosedCleanly() {
        // EXIT rows are not checked here.
        return status == ParseStatus.COMPLETE && entries == 1 && sizeChanges == 0;
    }

    /** Closed cleanly with exactly one EXIT. */
    boolean isClosedWithOneExit() {
        return isClosedCleanly() && exits == 1;
    }
}

package com.calnera.bookmap.pipper.analytics.chart;

import com.calnera.bookmap.pipper.exit2.PlannedExit;
import java.util.ArrayList;
import java.util.List;

/**
 * Emergency-stop facts for the Stats view. A trade's {@link PlannedExit} is present only when the
 * trade had the Emergency stop option on.
 */
public final class EmergencyStopStats {
    /** Heading of the Stats section. */
    public static final String EMERGENCY_STOP_LABEL = "Emergency stop";

    private EmergencyStopStats() {
    }

    /** Counts over the trades in scope. */
    public static final class EmergencyStopSummary {
        /** All trades in scope. */
        public final int tradeCount;
        /** Trades with the Emergency stop option on. */
        public final int emergencyStopCount;
        /** Of those, trades where price passed the planned exit. */
        public final int passedPlannedExitCount;
        /** Of those, trades closed by the filled stop order. */
        public final int stopFilledCount;
        /** Of those, trades whose planned exit was moved farther after the lock. */
        public final int movedFartherCount;

        EmergencyStopSummary(int tradeCount, int emergencyStopCount, int passedPlannedExitCount,
                             int stopFilledCount, int movedFartherCount) {
            this.tradeCount = tradeCount;
            this.emergencyStopCount = emergencyStopCount;
            this.passedPlannedExitCount = passedPlannedExitCount;
            this.stopFilledCount = stopFilledCount;
            this.movedFartherCount = movedFartherCount;
        }
    }

    /** Counts the trades' planned-exit facts; null trades are skipped. */
    public static EmergencyStopSummary summarize(List<TradeSummary> trades) {
        int total = 0, on = 0, passed = 0, filled = 0, moved = 0;
        for (TradeSummary trade : trades == null ? List.<TradeSummary>of() : trades) {
            if (trade == null) continue;
            total++;
            PlannedExit exit = trade.sourceInfo();
            if (exit == null) continue;
            on++;
            if (Double.isFinite(exit.pastPlannedExitPx)) passed++;
            if (Double.isFinite(exit.stopTriggerPx)) filled++;
            if (exit.plannedExitMovedFarther > 0) moved++;
        }
        return new EmergencyStopSummary(total, on, passed, filled, moved);
    }

    /** The section's text rows; empty when no trade had the option on. */
    public static List<String> describeSummary(EmergencyStopSummary summary) {
        List<String> lines = new ArrayList<>();
        if (summary == null || summary.emergencyStopCount == 0) return lines;
        lines.add("Emergency stop on: " + summary.emergencyStopCount + " of "
                + ReportFormat.formatTrades(summary.tradeCount));
        lines.add("Price passed the planned exit: " + summary.passedPlannedExitCount);
        lines.add("Closed by the emergency stop order: " + summary.stopFilledCount);
        lines.add("Planned exit moved farther after the lock: " + summary.movedFartherCount);
        return lines;
    }
}

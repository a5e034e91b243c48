/*
 * Static checks that decide whether a trade's recorded metrics agree with its stop plan and with
 * its plan log. isValidPosition compares fields one by one, then checks that the entry-to-exit
 * distance in ticks equals the plan's extra value. isValidPlanLog checks that the
 * semicolon-delimited log parses into one event per delimiter, opens with the entry and closes
 * with the exit. Its exit events must step the remaining quantity down from the bar count to zero.
 * The BooleanSupplier is polled during the scans; when it returns true, the check aborts with a
 * CancellationException instead of returning false.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

import com.calnera.bookmap.pipper.postexit.StopRules;
import com.calnera.bookmap.pipper.exit2.FloorEstimator;

/** Consistency checks between a trade's metrics, its stop plan and its recorded plan log. */
final class TradeChecks {
    private TradeChecks() {
    }

    /**
     * Accepts only a complete, unpaused, non-trailing plan with no stops, whose direction, base
     * value and step value match the metrics. The tick size must be positive because it is a divisor
     * below.
     */
    static boolean isValidPosition(TradeMetrics metrics, StopRules.StopPlan plan, boolean allowKeptPlans) {
        // Null checks come first so no later call is made on null. The trade must end no later
        // than the plan origin, and the plan's finish cannot precede that origin.
        if (metrics == null || plan == null || !metrics.isComplete()
                || metrics.isLong() == null || !plan.isValid() || metrics.getStartMillis() <= 0
                || metrics.getEndMillis() <= 0 || plan.getOrigin() <= 0
                || metrics.getEndMillis() > plan.getOrigin()
                || plan.getFinish() < plan.getOrigin() || plan.stopCount() != 0
                || plan.getPauses() != 0 || (!allowKeptPlans && plan.isKept())
                || plan.isTrailing()
                || metrics.isLong() != plan.isForward()
                || !Double.isFinite(metrics.getEntryPrice())
                || !Double.isFinite(metrics.getExitPrice())
                || metrics.getEntryPrice() != plan.getBaseValue()
                || metrics.getTickSize() != plan.getStepValue()
                || metrics.getTickSize() <= 0) {
            return false;
        }
        // The sign makes both distances positive for either direction. Long with entry 100,
        // target 110 and stop 95 gives 10 and 5. Otherwise, entry 100, target 90 and stop 105
        // gives 10 and 5.
        double sign = metrics.isLong() ? 1.0 : -1.0;
        double plannedTarget = sign * (metrics.getTargetPrice() - metrics.getEntryPrice());
        double plannedRisk = sign * (metrics.getEntryPrice() - metrics.getStopPrice());
        if (!Double.isFinite(metrics.getTargetPrice())
                || !Double.isFinite(metrics.getStopPrice())
                || !Double.isFinite(plannedTarget) || !Double.isFinite(plannedRisk)
                || plannedTarget <= 0 || plannedRisk <= 0) {
            return false;
        }
        // Prices are counted in ticks and rounded. With a tick size of 0.25, entry 100 is 400
        // steps and 101 is 404, so a long plan needs extra = 4.
        double entryStart = metrics.getEntryPrice() / metrics.getTickSize();
        double exitStart = metrics.getExitPrice() / metrics.getTickSize();
        if (!Double.isFinite(entryStart) || !Double.isFinite(exitStart)) {
            return false;
        }
        // Rounding absorbs floating-point noise in the division: 403.99996 becomes 404.
        long entrySteps = Math.round(entryStart);
        long exitSteps = Math.round(exitStart);
        // The sign keeps a favourable move positive for shorts as well: a short from 400 to 396
        // steps gives -1 * (396 - 400) = 4.
        return sign * (exitSteps - entrySteps) == plan.getExtra();
    }

    static boolean isValidPlanLog(TradeSummary summary, boolean singleExit, BooleanSupplier stopped) {
        TradeMetrics metrics = summary.tradeMetrics();
        String planLog = summary.metrics().getPlanLog();
        // The length cap bounds both scans below, and the log must begin with the "1;" marker.
        if (planLog == null || planLog.length() > 131072 || !planLog.startsWith("1;")) {
            return false;
        }
        int delimiters = 0;
        for (int position = 0; position < planLog.length(); position++) {
            // position & 4095 is zero at 0, 4096, 8192 and so on, so cancellation is polled once
            // per 4096 characters.
            if ((position & 4095) == 0) {
                checkCancelled(stopped);
            }
            if (planLog.charAt(position) == ';') {
                delimiters++;
            }
        }
        List<FloorEstimator.ProtectionEvent> events = FloorEstimator.parseEvents(planLog);
        checkCancelled(stopped);
        // The parsed event count must equal the number of semicolons, and at least an entry and an
        // exit must be present.
        if (events.size() != delimiters || events.size() < 2) {
            return false;
        }
        FloorEstimator.ProtectionEvent entry = events.get(0);
        FloorEstimator.ProtectionEvent exit = events.get(events.size() - 1);
        // The first event must be EV1, an ENTRY at the summary's sequence holding the full bar
        // count. The last must be an EXIT at the summary's timestamp that leaves nothing.
        if (!"EV1".equals(entry.eventId) || !"ENTRY".equals(entry.automaticClass)
                || entry.timeMs != summary.getSequence()
                || entry.price != metrics.getEntryPrice()
                || entry.exposureDollars != metrics.getEntryPrice()
                || entry.from != 0
                || entry.to != metrics.getBarCount()
                || entry.remainingQty != metrics.getBarCount()
                || !"EXIT".equals(exit.automaticClass)
                || exit.timeMs != summary.getTimestamp()
                || exit.price != metrics.getExitPrice()
                || exit.to != 0
                || exit.remainingQty != 0) {
            return false;
        }
        int entryEvents = 0;
        int exitEvents = 0;
        // expectedFrom is the quantity still open, starting at the bar count and lowered by each
        // exit.
        int expectedFrom = metrics.getBarCount();
        long lastEventTime = entry.timeMs;
        for (int index = 0; index < events.size(); index++) {
            checkCancelled(stopped);
            FloorEstimator.ProtectionEvent event = events.get(index);
            // Ids must run EV1, EV2 and so on in list order, and times may not go backwards or
            // pass the exit. Any SIZE_CHANGE event rejects the log.
            if (!("EV" + (index + 1)).equals(event.eventId)
                    || event.timeMs < lastEventTime
                    || event.timeMs > exit.timeMs
                    || "SIZE_CHANGE".equals(event.automaticClass)) {
                return false;
            }
            lastEventTime = event.timeMs;
            if (event.exposureDollars != metrics.getEntryPrice()) {
                return false;
            }
            if ("ENTRY".equals(event.automaticClass)) {
                entryEvents++;
            } else if ("EXIT".equals(event.automaticClass)) {
                // Each exit must start from the current open quantity and lower it to a smaller
                // whole, non-negative number. With bar count 3, exits 3 to 1 then 1 to 0 pass,
                // while 3 to 3 fails.
                if (event.from != expectedFrom || !Double.isFinite(event.price)
                        || event.to < 0 || event.to >= event.from
                        || event.to != Math.rint(event.to)
                        || event.remainingQty != event.to) {
                    return false;
                }
                expectedFrom = event.remainingQty;
                exitEvents++;
            } else if (event.remainingQty != expectedFrom) {
                return false;
            }
        }
        // The entry at index 0 is counted in the loop, so exactly one ENTRY is allowed. singleExit
        // additionally demands exactly one EXIT, and the open quantity must end at zero.
        return entryEvents == 1 && exitEvents >= 1 && (!singleExit || exitEvents == 1) && expectedFrom == 0
                && entry.timeMs > 0 && exit.timeMs >= entry.timeMs;
    }

    /**
     * Throwing instead of returning false lets callers tell a superseded request apart from a log
     * that failed the checks.
     */
    private static void checkCancelled(BooleanSupplier stopped) {
        if (stopped.getAsBoolean()) {
            throw new CancellationException("Original plan request superseded");
        }
    }
}

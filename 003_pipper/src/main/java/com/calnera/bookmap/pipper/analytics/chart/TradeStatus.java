/*
 * A plain set of status constants returned by trade summaries. Analytics code compares against
 * them with ==, for example RESOLVED and MEASURED_LOCKED_PLAN.
 */
package com.calnera.bookmap.pipper.analytics.chart;

/** Resolution and measurement states of trade facts. */
public enum TradeStatus {
    RESOLVED,
    NONE,
    UNKNOWN,
    LEGACY_UNAVAILABLE,
    UNRESOLVED_MONEY,
    UNRESOLVED_FEES,
    MEASURED_DRAWN_STOP,
    MEASURED_LOCKED_PLAN,
    MEASURED_RISK_NEUTRAL,
    ACTUAL_EXIT,
    CAPTURED_FRESH_MATCHED,
    COMPLETE,
    PENDING,
    INCOMPLETE,
    UNAVAILABLE
}

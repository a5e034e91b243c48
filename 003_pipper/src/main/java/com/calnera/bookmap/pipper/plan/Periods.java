/*
 * Holds one immutable snapshot of the trade plan's state for display. Every public constructor and
 * factory funnels into the last private constructor. That constructor clamps negative counts and
 * times to zero, replaces null text and enums with "" and COVERED, and splits the given alerts
 * into actionable and note lists, dropping null and OK entries. The with* methods rebuild a full
 * copy, merging the two alert lists back so the constructor splits them again. status() ranks the
 * snapshot's severity. stopStateFor and coverageOf are pure classifiers that callers use to
 * compute the stop and coverage fields.
 */
package com.calnera.bookmap.pipper.plan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Immutable status of the active trade plan.
 */
public final class Periods {

    /** Stop coverage of the position. */
    public enum StopState { COVERED, PARTIAL, NO_STOP, STOP_OVERCOVERED }

    /** Order-coverage stage from stop count and RN-exit presence. */
    public enum CoverageState { STOP_MISSING, STOP_OVERCOVERED, RN_EXIT_MISSING, COVERED }

    /**
     * Shared placeholder for the no-trade state. It is inactive, unlocked, invalid, fully covered
     * and marked reviewed, with ordersCovered true. forLevel, by contrast, sets ordersCovered to
     * false.
     */
    public static final Periods EMPTY = new Periods(false, false, false,
            "No active trade", 0L, 0, StopState.COVERED, "", false,
            CoverageState.COVERED, true, true);

    public final boolean active;
    public final boolean locked;
    public final boolean valid;
    public final String message;
    public final long lockTime;
    public final int pendingCount;
    public final StopState stopState;
    public final String detail;
    public final String stopNote;
    public final String targetNote;
    public final String lockNote;
    public final boolean flagged;
    public final CoverageState coverage;
    public final boolean ordersCovered;
    public final boolean reviewed;
    public final int stopQty;
    public final int targetQty;
    public final boolean stopsCovered;
    public final boolean exitPending;
    public final RiskMessages.Summary lockedLevel;
    /** Alerts that are neither OK nor notes. */
    public final List<RiskMessages.Alert> activeOrders;
    /** Alerts of NOTE severity. */
    public final List<RiskMessages.Alert> noteOrders;
    public final boolean autoLocked;
    public final boolean reLockable;
    public final int pendingSell;
    public final int pendingBuy;
    /** Negative values are stored as -1. */
    public final int anchorIndex;

    public Periods(boolean active, boolean locked, boolean valid, String message, long lockTime,
            int pendingCount, StopState stopState, String detail,
            boolean flagged, CoverageState coverage, boolean ordersCovered, boolean reviewed) {
        // Reuses detail as the stop note and leaves the target and lock notes empty.
        this(active, locked, valid, message, lockTime, pendingCount, stopState, detail,
                flagged, coverage, ordersCovered, reviewed, detail, "", "");
    }

    /** Maps the coverage stage to the matching stop state. */
    public Periods(boolean active, boolean unlocked, boolean valid, String message,
            CoverageState coverage, boolean ordersCovered, boolean reviewed) {
        // The unlocked flag is inverted into locked, and lockTime and pendingCount start at zero.
        // Only the two stop-related coverage stages change the stop state. RN_EXIT_MISSING and
        // COVERED both map to COVERED, so PARTIAL never comes from this constructor.
        this(active, !unlocked, valid, message, 0L, 0,
                coverage == CoverageState.STOP_MISSING ? StopState.NO_STOP
                : coverage == CoverageState.STOP_OVERCOVERED ? StopState.STOP_OVERCOVERED
                : StopState.COVERED, "",
                false, coverage,
                ordersCovered, reviewed);
    }

    /** Takes the detail, flag and note texts from the {@link TargetStatus} info. */
    public Periods(boolean active, boolean locked, boolean valid, String message, long lockTime,
            int pendingCount, StopState stopState, TargetStatus.StatusInfo info,
            CoverageState coverage, boolean ordersCovered, boolean reviewed) {
        // A null info gives empty texts and no flag. Otherwise summary becomes detail, title the
        // stop note, detail the target note and note the lock note, and flagged follows
        // needsAttention().
        this(active, locked, valid, message, lockTime, pendingCount, stopState,
                info == null ? "" : info.summary, info != null && info.needsAttention(),
                coverage, ordersCovered, reviewed,
                info == null ? "" : info.title,
                info == null ? "" : info.detail,
                info == null ? "" : info.note);
    }

    private Periods(boolean active, boolean locked, boolean valid, String message, long lockTime,
            int pendingCount, StopState stopState, String detail,
            boolean flagged, CoverageState coverage, boolean ordersCovered, boolean reviewed,
            String stopNote, String targetNote, String lockNote) {
        // Starts with zero stop and target quantities, no locked level, no alerts, both lock flags
        // false, no pending orders and anchor -1.
        this(active, locked, valid, message, lockTime, pendingCount, stopState, detail,
                flagged, coverage, ordersCovered, reviewed, stopNote, targetNote, lockNote,
                0, 0, false, false, null,
                java.util.Collections.emptyList(), false, false, 0, 0, -1);
    }

    private Periods(boolean active, boolean locked, boolean valid, String message, long lockTime,
            int pendingCount, StopState stopState, String detail,
            boolean flagged, CoverageState coverage, boolean ordersCovered, boolean reviewed,
            String stopNote, String targetNote, String lockNote, int stopQty,
            int targetQty, boolean stopsCovered, boolean exitPending,
            RiskMessages.Summary lockedLevel, List<RiskMessages.Alert> activeOrders,
            boolean autoLocked, boolean reLockable, int pendingSell, int pendingBuy, int anchorIndex) {
        this.autoLocked = autoLocked;
        this.reLockable = reLockable;
        // Every negative anchor becomes -1, so callers can test for -1 alone instead of any
        // negative value.
        this.anchorIndex = anchorIndex < 0 ? -1 : anchorIndex;
        this.pendingSell = Math.max(0, pendingSell);
        this.pendingBuy = Math.max(0, pendingBuy);
        this.stopQty = Math.max(0, stopQty);
        this.targetQty = Math.max(0, targetQty);
        this.stopsCovered = stopsCovered;
        this.exitPending = exitPending;
        this.lockedLevel = lockedLevel;
        // Copies into fresh lists before wrapping them as unmodifiable, so later changes to the
        // caller's list do not reach this snapshot.
        java.util.ArrayList<RiskMessages.Alert> actionable = new java.util.ArrayList<>();
        java.util.ArrayList<RiskMessages.Alert> notes = new java.util.ArrayList<>();
        if (activeOrders != null) {
            for (RiskMessages.Alert alert : activeOrders) {
                // Null and OK alerts are dropped. NOTE goes to noteOrders and any other severity
                // goes to activeOrders, in input order. A null list gives two empty lists.
                if (alert == null || alert.level == RiskMessages.Severity.OK) {
                    continue;
                }
                (alert.level == RiskMessages.Severity.NOTE ? notes : actionable).add(alert);
            }
        }
        this.activeOrders = java.util.Collections.unmodifiableList(actionable);
        this.noteOrders = java.util.Collections.unmodifiableList(notes);
        this.active = active;
        this.locked = locked;
        this.valid = valid;
        this.message = message == null ? "" : message;
        this.lockTime = Math.max(0L, lockTime);
        this.pendingCount = Math.max(0, pendingCount);
        this.stopState = stopState == null ? StopState.COVERED : stopState;
        this.detail = detail == null ? "" : detail;
        this.flagged = flagged;
        this.coverage = coverage == null ? CoverageState.COVERED : coverage;
        this.ordersCovered = ordersCovered;
        this.reviewed = reviewed;
        this.stopNote = stopNote == null ? "" : stopNote;
        this.targetNote = targetNote == null ? "" : targetNote;
        this.lockNote = lockNote == null ? "" : lockNote;
    }

    /** Same status with new order counts and alerts. */
    public Periods withCoverage(int stopQty, int targetQty, boolean stopsCovered,
            boolean exitPending, List<RiskMessages.Alert> orderAlerts) {
        // The given orderAlerts replace both alert lists entirely; they are split again by
        // severity, and the remaining fields carry over unchanged.
        return new Periods(active, locked, valid, message, lockTime, pendingCount, stopState,
                detail, flagged, coverage, ordersCovered, reviewed, stopNote, targetNote,
                lockNote, stopQty, targetQty, stopsCovered, exitPending, lockedLevel,
                orderAlerts, autoLocked, reLockable, pendingSell, pendingBuy, anchorIndex);
    }

    /** Same status with new lock flags and pending counts; alerts are kept. */
    public Periods withMergedOrders(boolean autoLocked, boolean reLockable,
            int pendingSell, int pendingBuy) {
        // Recombines both alert lists so the constructor can rebuild them. Alerts keep their
        // severity, so each one lands back in the same list, in the same relative order.
        java.util.ArrayList<RiskMessages.Alert> merged = new java.util.ArrayList<>(activeOrders);
        merged.addAll(noteOrders);
        return new Periods(active, locked, valid, message, lockTime, pendingCount, stopState,
                detail, flagged, coverage, ordersCovered, reviewed, stopNote, targetNote,
                lockNote, stopQty, targetQty, stopsCovered, exitPending, lockedLevel, merged,
                autoLocked, reLockable, pendingSell, pendingBuy, anchorIndex);
    }

    public Periods withAnchor(int anchorIndex) {
        // Recombines the alerts for the same reason as withMergedOrders. The new anchor is clamped
        // in the constructor, so withAnchor(-7) stores -1.
        java.util.ArrayList<RiskMessages.Alert> merged = new java.util.ArrayList<>(activeOrders);
        merged.addAll(noteOrders);
        return new Periods(active, locked, valid, message, lockTime, pendingCount, stopState,
                detail, flagged, coverage, ordersCovered, reviewed, stopNote, targetNote,
                lockNote, stopQty, targetQty, stopsCovered, exitPending, lockedLevel, merged,
                autoLocked, reLockable, pendingSell, pendingBuy, anchorIndex);
    }

    /** Status without an active trade; the level is kept only when it has orders. */
    public static Periods forLevel(RiskMessages.Summary level,
            List<RiskMessages.Alert> orderAlerts, boolean reviewed) {
        // A level whose orderCount is zero or less is stored as null. Then needsAction() and
        // status() react only to alerts, not to the level.
        return new Periods(false, false, false, "No active trade", 0L, 0,
                StopState.COVERED, "", false, CoverageState.COVERED, false, reviewed,
                "", "", "", 0, 0, false, false, level == null || level.orderCount <= 0
                        ? null : level, orderAlerts, false, false, 0, 0, -1);
    }

    public boolean needsAction() {
        // Only inactive snapshots can need action. An active trade returns false even with
        // actionable alerts.
        return !active && (lockedLevel != null || !activeOrders.isEmpty());
    }

    /** Worst severity: a level outside a trade or a missing/over-covered stop is critical,
     *  other warnings and alerts are a caution. */
    public RiskMessages.Severity status() {
        // && binds tighter than ||, so a missing or over-covered stop is critical even while
        // active, while a level counts only when inactive.
        if (!active && lockedLevel != null
                || coverage == CoverageState.STOP_MISSING
                || coverage == CoverageState.STOP_OVERCOVERED) {
            return RiskMessages.Severity.CRITICAL;
        }
        boolean caution = coverage == CoverageState.RN_EXIT_MISSING || flagged
                || exitPending;
        // Only activeOrders are checked, so NOTE alerts never raise the result. The first critical
        // alert returns at once. For example, active, COVERED, unflagged, no pending exit and one
        // non-critical alert gives CAUTION, while with no alerts it gives OK.
        for (RiskMessages.Alert alert : activeOrders) {
            if (alert.level == RiskMessages.Severity.CRITICAL) {
                return RiskMessages.Severity.CRITICAL;
            }
            caution = true;
        }
        return caution ? RiskMessages.Severity.CAUTION : RiskMessages.Severity.OK;
    }

    /** Stop state from protective-stop count vs required count (pure).
     *  Over-covered is checked first. */
    public static StopState stopStateFor(int required, int stops) {
        // Negative inputs count as zero, so stopStateFor(-1, 0) is COVERED.
        int wanted = Math.max(0, required);
        int placed = Math.max(0, stops);
        // Checked first, so stopStateFor(0, 1) is over-covered, not covered. Likewise required 2
        // gives NO_STOP with 0 stops, PARTIAL with 1 stop and COVERED with 2 stops.
        if (placed > wanted) {
            return StopState.STOP_OVERCOVERED;
        }
        if (placed == 0 && wanted > 0) {
            return StopState.NO_STOP;
        }
        return placed < wanted ? StopState.PARTIAL : StopState.COVERED;
    }

    /** Coverage stage from protective-stop count and RN-exit presence.
     *  An RN exit is only required with two or more exits. */
    public static CoverageState coverageOf(int exits, int stops, boolean hasRnExit) {
        // Unlike stopStateFor, any shortfall is STOP_MISSING, so there is no partial stage:
        // coverageOf(2, 1, true) gives STOP_MISSING.
        int wanted = Math.max(0, exits);
        int placed = Math.max(0, stops);
        if (placed > wanted) {
            return CoverageState.STOP_OVERCOVERED;
        }
        if (placed < wanted) {
            return CoverageState.STOP_MISSING;
        }
        // Stop counts must match first. Then coverageOf(2, 2, false) is RN_EXIT_MISSING, while
        // coverageOf(1, 1, false) is COVERED because one exit needs no RN exit.
        return wanted >= 2 && !hasRnExit ? CoverageState.RN_EXIT_MISSING : CoverageState.COVERED;
    }
}

package com.calnera.bookmap.pipper.plan;

import java.util.List;
import java.util.function.Predicate;

/**
 * Visibility and enablement flags for a trade card's buttons, computed
 * from a position's trades.
 */
public final class TradeFlags {
    public final boolean open;
    public final boolean entered;
    public final boolean multiTrade;
    public final boolean canExit;       // a tracked trade comes before this one
    public final boolean canExitLater;  // a tracked trade comes after this one

    public final boolean canHide;

    private TradeFlags(boolean open, boolean entered, boolean multiTrade,
                       boolean canExit, boolean canExitLater,
                       boolean canHide) {
        this.open = open;
        this.entered = entered;
        this.multiTrade = multiTrade;
        this.canExit = canExit;
        this.canExitLater = canExitLater;
        this.canHide = canHide;
    }

    public static TradeFlags computeFlags(boolean pending, boolean wasActuallyActive,
                                          int totalTrades, int index,
                                          int untouchedRetryCount) {
        // Entered requires not pending, so the two never hold together; open covers either one.
        boolean entered = !pending && wasActuallyActive && totalTrades > 0;
        boolean multiTrade = (pending || entered) && totalTrades > 1;
        boolean canExit = multiTrade && index > 0;
        // Example: with 3 trades, index 0 can exit later and index 2 cannot.
        boolean canExitLater = multiTrade && index >= 0 && index < totalTrades - 1;
        boolean open = pending || entered;
        // Hide only on the first trade, and only while retries are left.
        boolean canHide = multiTrade && index == 0
                && untouchedRetryCount > 0;
        return new TradeFlags(open, entered, multiTrade, canExit, canExitLater, canHide);
    }

    /**
     * The "Trade k of n" caption: n is both counts together and k counts
     * {@code heldTradeIndex} on from {@code heldTrades}. Null when there is
     * only one trade or the index lies outside {@code trailingActive}.
     */
    public static String tradeCountLabel(int heldTrades, int trailingActive, int heldTradeIndex) {
        // The sum is taken as a long so two large counts cannot overflow, and negative counts
        // clamp to 0. Example: 2 held, 3 trailing and index 0 give "Trade 3 of 5".
        long total = Math.max(0, heldTrades) + (long) Math.max(0, trailingActive);
        // The index is bounded by trailingActive alone, so only trailing trades ever get a
        // caption.
        if (total > 1 && heldTradeIndex >= 0 && heldTradeIndex < trailingActive) {
            return "Trade " + ((long) Math.max(0, heldTrades) + heldTradeIndex + 1L) + " of " + total;
        }
        return null;
    }


    /**
     * The same flags, derived from the caller's list: the trade at
     * {@code position} is placed among the entries that pass
     * {@code isTrackedTrade}. A position that is not a tracked entry
     * enables no Hide.
     */
    public static <T> TradeFlags computeFlagsFor(boolean pending, boolean wasActuallyActive,
                                                 List<T> children, int position,
                                                 int untouchedRetryCount,
                                                 Predicate<T> isTrackedTrade) {
        // The list is locked for the whole pass so the count and the neighbour search see the same
        // contents. Callers that change it must hold the same lock.
        synchronized (children) {
            int total = 0;
            int index = -1;
            boolean tradeFound = false;
            for (int i = 0; i < children.size(); i++) {
                T child = children.get(i);
                if (child != null && isTrackedTrade.test(child)) {
                    if (i == position) {
                        index = total;
                        tradeFound = true;
                    }
                    total++;
                }
            }
            boolean entered = !pending && wasActuallyActive && total > 0;
            // When position is not a tracked entry but some tracked entry exists, this still
            // counts as multi-trade, so the exit buttons show.
            boolean multiTrade = (pending || entered) && (total > 1 || !tradeFound && total > 0);
            boolean canHide = multiTrade && tradeFound && index == 0
                    && untouchedRetryCount > 0;
            // Each exit enables only when a tracked trade actually lies on
            // that side of this one.
            boolean canExit = multiTrade
                    && findIndex(children, position, -1, isTrackedTrade) >= 0;
            // Exits look for the nearest tracked entry in the list on each side, not at the
            // counted index.
            boolean canExitLater = multiTrade
                    && findIndex(children, position, 1, isTrackedTrade) >= 0;
            return new TradeFlags(pending || entered, entered, multiTrade, canExit, canExitLater, canHide);
        }
    }

    /**
     * The caption for the trade at {@code position} in the caller's list,
     * counting only the entries that pass {@code isTrackedTrade}.
     */
    public static <T> String labelFor(int heldTrades, List<T> children, int position,
                                      Predicate<T> isTrackedTrade) {
        synchronized (children) {
            int total = 0;
            int index = -1;
            for (int i = 0; i < children.size(); i++) {
                T child = children.get(i);
                if (child != null && isTrackedTrade.test(child)) {
                    if (i == position) index = total;
                    total++;
                }
            }
            // An untracked position leaves index at -1, which gives a null caption.
            return tradeCountLabel(heldTrades, total, index);
        }
    }

    /**
     * The index of the nearest tracked entry in {@code children} after
     * {@code start} in the direction of {@code step} (-1 or 1); -1 when
     * there is none.
     */
    public static <T> int findIndex(List<T> children, int start, int step,
                                    Predicate<T> isTrackedTrade) {
        // Any step other than -1 or 1 finds nothing. A start of -1 with step 1 scans from the
        // first entry.
        if (children == null || (step != -1 && step != 1)) return -1;
        synchronized (children) {
            for (int i = start + step; i >= 0 && i < children.size(); i += step) {
                T child = children.get(i);
                if (child != null && isTrackedTrade.test(child)) return i;
            }
            return -1;
        }
    }

    /** Whether any entry qualifies. */
    public static <T> boolean anyMatch(List<T> children,
                                       Predicate<T> isTrackedTrade) {
        return findIndex(children, -1, 1, isTrackedTrade) >= 0;
    }
}

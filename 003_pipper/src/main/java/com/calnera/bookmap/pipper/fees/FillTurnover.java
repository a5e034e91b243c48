/*
 * Holds the buy and sell turnover of a trade's fills, whether that evidence is balanced, and a
 * reason when it is not. Negative, NaN or infinite sides are stored as zero, so the sides and
 * their total are never negative or non-finite.
 */
package com.calnera.bookmap.pipper.fees;

/**
 * Immutable Buy/Sell fill turnover. Incomplete evidence is explicit and carries
 * the reason it is incomplete.
 */
public final class FillTurnover {
    private final double buyTurnover;
    private final double sellTurnover;
    private final boolean balanced;
    private final String incompleteReason;

    private FillTurnover(double buy, double sell, boolean balanced, String reason) {
        buyTurnover = nonNegative(buy);
        sellTurnover = nonNegative(sell);
        this.balanced = balanced;
        incompleteReason = reason;
    }

    /** Zero means no such side. */
    public static FillTurnover balanced(double buy, double sell) {
        return new FillTurnover(buy, sell, true, null);
    }

    /** Keeps any known partial sides and records why the evidence is incomplete. */
    public static FillTurnover incomplete(double buy, double sell, String reason) {
        // A null or blank reason becomes a fixed default text, so every incomplete instance
        // carries a non-empty reason.
        return new FillTurnover(buy, sell, false,
            reason == null || reason.trim().isEmpty()
                ? "incomplete fill evidence" : reason.trim());
    }

    public double getBuyTurnover() {
        return buyTurnover;
    }

    public double getSellTurnover() {
        return sellTurnover;
    }

    public double getTotalTurnover() {
        return buyTurnover + sellTurnover;
    }

    public boolean isBalanced() {
        return balanced;
    }

    public boolean isFullyMatched() {
        // Needs balanced evidence, some turnover and sides equal within 1e-9; for example, buy
        // 5000 with sell 5000 matches, but buy 5000 with sell 0 does not.
        return balanced && getTotalTurnover() > 0d
            && Math.abs(buyTurnover - sellTurnover) <= 1.0e-9d;
    }

    public String getIncompleteReason() {
        return incompleteReason;
    }

    private static double nonNegative(double value) {
        return Double.isFinite(value) && value >= 0d ? value : 0d;
    }
}

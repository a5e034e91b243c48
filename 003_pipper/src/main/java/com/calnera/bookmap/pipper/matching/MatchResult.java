/*
 * Holds the outcome of one exit match: the method name, whether it matched, a message, the matched
 * average entry price, that exit's P&L, the running realized total, and the remaining open
 * quantity with its average price, plus a note. unmatched sets every price and P&L to NaN and the
 * open quantity to 0, so readers should test matched before using the numbers.
 */
package com.calnera.bookmap.pipper.matching;

/** Outcome of matching an exit against recorded entries. */
public final class MatchResult {
    public final String matchMethod, message;
    public final String note;
    public final double entryPrice, realizedPnl, totalRealizedPnl, avgPriceRemaining;
    public final int openQuantity;
    public final boolean matched;

    public MatchResult(String matchMethod, boolean matched, String message,
                       double entryPrice, double realizedPnl, double totalRealizedPnl,
                       int openQuantity, double avgPriceRemaining, String note) {
        this.matchMethod = matchMethod; this.matched = matched; this.message = message;
        this.entryPrice = entryPrice; this.realizedPnl = realizedPnl;
        this.totalRealizedPnl = totalRealizedPnl; this.openQuantity = openQuantity;
        this.avgPriceRemaining = avgPriceRemaining; this.note = note;
    }

    public static MatchResult unmatched(String method, String reason) {
        return new MatchResult(method, false, reason, Double.NaN, Double.NaN,
            Double.NaN, 0, Double.NaN, null);
    }
}

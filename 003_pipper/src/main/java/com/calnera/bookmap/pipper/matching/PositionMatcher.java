/*
 * Tracks one position's open quantity, open cost and realized P&L as entries are added and exits
 * are matched. open builds a matcher and records the first entry; addEntry adds to the position,
 * and exit removes quantity. For AVERAGE, the removed part is priced at the running average cost;
 * for FIFO, it is taken from the front of a queue of lots. Any invalid input or out-of-range
 * number records an error that persists. After that, later entries are ignored, every later exit
 * returns an unmatched result with that reason, and the average price and realized P&L getters
 * return NaN.
 */
package com.calnera.bookmap.pipper.matching;

import java.util.ArrayDeque;

/** Average/FIFO P&L matching of exits against recorded entries. */
public final class PositionMatcher {
    /**
     * An entry lot used only by FIFO; its quantity shrinks as exits consume it.
     */
    private static final class Lot {
        int quantity;
        final double price;

        Lot(int quantity, double price) {
            this.quantity = quantity;
            this.price = price;
        }
    }

    private final MatchingMethod method;
    private final String methodName;
    private final boolean isLong;
    private final ArrayDeque<Lot> lots = new ArrayDeque<>();
    private int openQuantity;
    private double openCost;
    private double realizedPnl;
    private String error;

    private PositionMatcher(String methodName, boolean isLong) {
        this.method = MatchingMethod.fromName(methodName);
        this.methodName = methodName;
        this.isLong = isLong;
        // An unknown method name marks the matcher as failed from the start, so open's first
        // addEntry is ignored and each exit reports this message.
        if (method == null) error = "The selected matching method is not supported by this version.";
    }

    public static PositionMatcher open(String methodName, boolean isLong, int quantity,
                                       double price) {
        PositionMatcher matcher = new PositionMatcher(methodName, isLong);
        matcher.addEntry(quantity, price);
        return matcher;
    }

    public void addEntry(int quantity, double price) {
        if (error != null) return;
        // The subtraction form checks for int overflow without overflowing itself, and the cost
        // check stops openCost from becoming infinite.
        if (quantity <= 0 || !isPositive(price) || quantity > Integer.MAX_VALUE - openQuantity
                || !Double.isFinite(openCost + price * quantity)) {
            fail("Entry quantity or price was unavailable.");
            return;
        }
        openCost += price * quantity;
        openQuantity += quantity;
        if (method == MatchingMethod.FIFO) {
            Lot last = lots.peekLast();
            // Consecutive entries at exactly the same price merge into one lot (for example, 1@100
            // then 2@100 give one lot of 3); a different price starts a new lot at the back.
            if (last != null
                    && Double.doubleToLongBits(last.price) == Double.doubleToLongBits(price)) {
                last.quantity += quantity;
            } else {
                lots.addLast(new Lot(quantity, price));
            }
        }
    }

    public MatchResult exit(int quantity, double price) {
        if (error != null) return MatchResult.unmatched(methodName, error);
        if (quantity <= 0 || quantity > openQuantity || !isPositive(price)) {
            fail("Exit quantity or price could not be matched to recorded entries.");
            return MatchResult.unmatched(methodName, error);
        }

        double matchedCost = 0;
        if (method == MatchingMethod.AVERAGE) {
            // Example, long, with entries 2@100 and 1@103: openCost 303 over 3 gives 101 each, so
            // exiting 2 matches a cost of 202.
            matchedCost = openCost / openQuantity * quantity;
        } else {
            int remaining = quantity;
            while (remaining > 0) {
                Lot lot = lots.peekFirst();
                // Reached only when the lots hold less quantity than openQuantity.
                if (lot == null) {
                    fail("Recorded entry quantity was incomplete.");
                    return MatchResult.unmatched(methodName, error);
                }
                // FIFO on the same entries takes both contracts from the 2@100 lot and matches
                // 200, so an exit of 2@105 realizes 10 instead of the average method's 8.
                int matched = Math.min(remaining, lot.quantity);
                matchedCost += lot.price * matched;
                lot.quantity -= matched;
                remaining -= matched;
                if (lot.quantity == 0) lots.removeFirst();
            }
        }

        double averageEntry = matchedCost / quantity;
        double pnl = (isLong ? 1 : -1) * (price - averageEntry) * quantity;
        // A full close resets the cost to exactly 0 instead of keeping any floating point
        // remainder from the subtraction.
        double nextOpenCost = openQuantity == quantity ? 0 : openCost - matchedCost;
        // This is checked before openQuantity, openCost and realizedPnl change, so they never take
        // an infinite or NaN value from an exit.
        if (!Double.isFinite(pnl) || !Double.isFinite(realizedPnl + pnl)
                || !Double.isFinite(nextOpenCost)) {
            fail("Matched result was outside the supported numeric range.");
            return MatchResult.unmatched(methodName, error);
        }
        openQuantity -= quantity;
        openCost = nextOpenCost;
        realizedPnl += pnl;
        return new MatchResult(methodName, true, null, averageEntry, pnl, realizedPnl,
            openQuantity, openQuantity == 0 ? Double.NaN : openCost / openQuantity, null);
    }

    public String getMethodName() { return methodName; }
    public double getAveragePrice() {
        return openQuantity == 0 || error != null ? Double.NaN : openCost / openQuantity;
    }
    public int getOpenQuantity() { return openQuantity; }
    public double getRealizedPnl() { return error == null ? realizedPnl : Double.NaN; }

    private void fail(String reason) {
        error = reason;
        // Lots are dropped, but openQuantity and the totals keep their last values, so
        // getOpenQuantity still reports the last quantity.
        lots.clear();
    }

    private static boolean isPositive(double value) {
        return Double.isFinite(value) && value > 0;
    }
}

package com.calnera.bookmap.pipper.plan;

/**
 * Stateful tracker that accumulates a price over bar indices and feeds the
 * resulting total into {@link RewardMath#figures}.
 */
public final class AverageFillTracker {

    public RewardMath.RrFigures plan(boolean agent, double atr, int barOff,
                                    int barCount, double entry, double worstStop,
                                    double[] rungPrices, double[] scaleStops) {
        // This overload plans with agenType 0.
        return plan(agent, atr, barOff, barCount, entry, worstStop, 0, rungPrices, scaleStops);
    }

    public RewardMath.RrFigures plan(boolean agent, double atr, int barOff,
                                    int barCount, double entry, double worstStop,
                                    int agenType,
                                    double[] rungPrices, double[] scaleStops) {
        // This call advances the shared tracker state, so calling plan twice with the same barOff
        // does not add those indices again.
        double agent0Average = averageAt(barOff, Math.max(barOff, barCount),
                RewardMath.avgRiskOver(agent, atr, barOff, rungPrices));
        return RewardMath.figures(
                agent, atr, barOff, barCount, entry, worstStop,
                agent0Average, agenType, rungPrices, scaleStops);
    }

    private int lastIndex = -1;
    private double lastPrice = Double.NaN;
    private int count;
    private double total;

    /**
     * Adds the last valid price once for every index stepped back since the previous call and
     * returns the total once exactly {@code barCount - max(0, barOff)} indices are covered,
     * else {@link Double#NaN}.
     */
    public synchronized double averageAt(int barOff, int barCount, double price) {
        // Indices are counted only when barOff has moved below the last index and is not negative.
        // Moving from index 5 at price 100 to index 3 adds 2 to count and 200 to total.
        if (lastIndex > barOff && barOff >= 0 && Double.isFinite(lastPrice)) {
            count += lastIndex - barOff;
            total += lastPrice * (lastIndex - barOff);
        }
        // A non-finite or near-zero price is not remembered. The index still moves back, so the
        // skipped stretch is never counted later.
        if (Double.isFinite(price) && price > 1e-09) { lastIndex = barOff; lastPrice = price; }
        else if (lastIndex > barOff) lastIndex = barOff;
        int want = Math.max(0, barCount - Math.max(0, barOff));
        return count == want && count > 0 ? total : Double.NaN;
    }
}

/*
 * Builds a one-line status of the post-entry price watch: progress while any horizon is pending,
 * else the longest completed horizon, else the first horizon's status text.
 */
package com.calnera.bookmap.pipper.postexit;

public final class PriceWatchText {
    private PriceWatchText() {}
    public static String describe(PostExitTracker.TradeSummary summary, long now) {
        if (summary == null) return "price not watched (" + PostExitTracker.describeStatus(null) + ")";
        int horizon = PostExitHorizons.copyHorizonMinutes()[PostExitHorizons.horizonCount() - 1];
        boolean pending = false; int observed = 0;
        PostExitTracker.MeasurementStatus first = null;
        for (PostExitTracker.HorizonResult h : summary.getHorizons()) { if (first == null) first = h.getStatus(); if (h.getStatus() == PostExitTracker.MeasurementStatus.PENDING) pending = true; if (h.getStatus() == PostExitTracker.MeasurementStatus.COMPLETE) observed = Math.max(observed, h.getMinutes()); }
        if (pending) {
            // Uses whole minutes since entry, never below the longest completed horizon nor above
            // the last horizon. An entry 7.5 min ago with 5 completed and a last horizon of 15
            // reads "watching price, 7 of 15 min".
            long elapsed = summary.getEntryTime() > 0 && now > summary.getEntryTime() ? (now - summary.getEntryTime()) / 60_000L : 0;
            return "watching price, " + Math.min(horizon, Math.max(observed, elapsed)) + " of " + horizon + " min";
        }
        if (observed > 0) return "price watched for " + observed + " min";
        return "price not watched (" + PostExitTracker.describeStatus(first) + ")";
    }
}

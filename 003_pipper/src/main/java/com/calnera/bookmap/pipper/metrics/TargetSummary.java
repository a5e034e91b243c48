/*
 * Builds a one-line target summary. Runners are clamped to the target total and split off, and
 * hits are clamped to the remaining fixed targets. A runner clause with its signed point move from
 * entry is added when the entry and last price are both positive and finite.
 */
package com.calnera.bookmap.pipper.metrics;

import java.util.Locale;

/** Small factual target summary. Example: {@code "2 targets hit of 3 · runner closed +0.25 pt"}. */
public final class TargetSummary {

    private TargetSummary() {
    }

    public static String summarizeWithSide(int hitCount, int totalTargets, boolean hasTrailingRunner, double averageEntry, double lastPrice, boolean isLong) {
        return summarize(hitCount, totalTargets, hasTrailingRunner ? 1 : 0, averageEntry, lastPrice, isLong);
    }

    public static String summarize(int hitCount, int totalTargets, int trailingOpenCount, double averageEntry, double lastPrice, boolean isLong) {
        int targetCount = Math.max(0, totalTargets);
        int runnerCount = Math.max(0, Math.min(trailingOpenCount, targetCount));
        int fixedTargetCount = Math.max(0, targetCount - runnerCount);
        // Example: summarize(2, 3, 1, ...) leaves 2 fixed targets after the runner is split off,
        // so the text reads "2 targets hit of 2".
        int safeHit = Math.max(0, Math.min(hitCount, fixedTargetCount));
        String targetsText = safeHit + (safeHit == 1 ? " target hit" : " targets hit")
                + " of " + fixedTargetCount;
        if (runnerCount == 0 || totalTargets <= 0) return targetsText;

        String runnerText = runnerCount == 1
                ? "runner closed" : runnerCount + " runners closed";
        if (averageEntry > 0 && lastPrice > 0 && Double.isFinite(averageEntry) && Double.isFinite(lastPrice)) {
            double pointMove = (lastPrice - averageEntry) * (isLong ? 1 : -1);
            // Moves that round to 0.00 keep a plus sign, so -0.004 prints as "+0.00 pt".
            String sign = pointMove < -0.005 ? "-" : "+";
            // With several runners the one last price is labeled "last" and set off by a
            // separator.
            runnerText += (runnerCount == 1 ? " " : " · last ") + sign
                    + String.format(Locale.US, "%.2f", Math.abs(pointMove)) + " pt";
        }
        return fixedTargetCount == 0 ? runnerText : targetsText + " · " + runnerText;
    }
}

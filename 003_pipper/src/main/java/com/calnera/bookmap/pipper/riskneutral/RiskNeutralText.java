package com.calnera.bookmap.pipper.riskneutral;

import java.util.Locale;

/**
 * The risk-neutral status sentences. Pure: no Swing.
 */
public final class RiskNeutralText {

    private RiskNeutralText() {
    }

    /** A status sentence and whether it reports risk neutral reached. */
    public static final class StatusMessage {
        public final String text;
        /** True when the sentence reports risk neutral reached. */
        public final boolean neutral;

        StatusMessage(String text, boolean neutral) {
            this.text = text;
            this.neutral = neutral;
        }
    }

    /** The stop-level sentence at a given neutrality. */
    public static StatusMessage stopStatus(int contracts, double netRisk,
                                           double banked, int stopOrders, boolean neutral) {
        return stopStatusWithOrder(contracts, netRisk, banked, stopOrders, neutral, null);
    }

    /**
     * The stop-level sentence, describing a resting risk-neutral order when
     * one is given.
     */
    public static StatusMessage stopStatusWithOrder(int contracts, double netRisk,
                                                    double banked, int stopOrders,
                                                    boolean neutral,
                                                    RiskNeutralSolver.RiskNeutralResult order) {
        // Negative counts clamp to 0, so every contracts-times-points figure below is 0 rather
        // than negative.
        int c = Math.max(0, contracts);
        // Checked first: with no stop order the sentence is never neutral, whatever the neutral
        // flag says.
        if (stopOrders <= 0) {
            return new StatusMessage("No stop order in \u00b7 risk is open"
                    + " (drawn stop " + formatPoints(Math.abs(netRisk)) + " pt away)", false);
        }
        // The stop is at or past entry. The 1e-9 slack keeps a netRisk of, say, -1e-12 from float
        // noise out of the open-risk branch.
        if (netRisk >= -1e-9) {
            // More contracts than stop orders, e.g. c=3 and stopOrders=1 gives "2 of 3 contracts
            // have no stop".
            if (stopOrders < c) {
                int naked = c - stopOrders;
                return new StatusMessage("Stop past entry \u00b7 "
                        + naked + " of " + c + " contracts " + (naked == 1 ? "has" : "have")
                        + " no stop", false);
            }
            if (neutral) {
                // The locked amount is for all contracts, e.g. 2 contracts at netRisk 0.5 gives
                // "stop locks in +1.00 pt".
                String lock = netRisk > 1e-9
                        ? "stop locks in +" + formatPoints(c * netRisk) + " pt" : "stop at entry";
                return new StatusMessage("\u2713 Risk neutral reached \u00b7 " + lock
                        + " \u00b7 banked " + signedPoints(banked) + " pt", true);
            }
            return new StatusMessage("Stop past entry \u00b7 banked "
                    + signedPoints(banked) + " pt, nothing covered yet", false);
        }
        // Open risk across all contracts, e.g. c=2 and netRisk=-1.25 gives need 2.50.
        double need = c * -netRisk;
        if (neutral) {
            return new StatusMessage("\u2713 Risk neutral reached \u00b7 banked "
                    + signedPoints(banked) + " pt covers " + formatPoints(need) + " pt risk", true);
        }
        // A negative banked amount is reported before any resting order is described.
        if (banked < -1e-9) {
            return new StatusMessage("Stop risk " + formatPoints(need)
                    + " pt \u00b7 banked " + signedPoints(banked) + " pt, nothing covered yet", false);
        }
        // A resting RN order that has not banked yet: say where it sits.
        if (order != null && order.covered && !order.banked && banked < need - 1e-9) {
            return new StatusMessage("Stop risk " + formatPoints(need) + " pt"
                    + " \u00b7 RN order in at " + RiskNeutralSolver.formatPrice(order.coverPrice, order.tickSize)
                    + ", " + formatPoints(banked) + " banked so far", false);
        }
        String txt = "Stop risk " + formatPoints(need) + " pt"
                + " \u00b7 RN covers " + formatPoints(banked) + " of " + formatPoints(need);
        // Banked meets need, yet the sentence is not neutral, so it adds that a contract has no
        // stop.
        return new StatusMessage(banked >= need - 1e-9 ? txt + " \u00b7 a contract has no stop" : txt, false);
    }

    /** Tail of the lock announcement: "stop locks +0.95", or "stop at entry" when flush. */
    public static String lockStatusText(int contracts, double lockPerContract) {
        // Per-contract lock times clamped contracts, e.g. 2 times 0.475 gives "stop locks +0.95".
        return lockPerContract > 1e-9 ? "stop locks +"
                + formatPoints(Math.max(0, contracts) * lockPerContract) : "stop at entry";
    }

    /** The until-filled sentence. */
    public static String plannedText(boolean fromOrder, String plan) {
        return fromOrder ? "RN planned \u00b7 " + plan
                : "\u25b8 risk neutral if the next contract exits here \u00b7 " + plan;
    }

    /** Still-confirming order sentence. */
    public static String plannedPendingText(String plan) {
        return "\u25f7 RN planned \u00b7 " + plan;
    }

    /** We-act sentence: the covering order is in. */
    public static String coveredText(int contracts) {
        int c = Math.max(0, contracts);
        // The noun is singular only for exactly 1; 0 reads "0 contracts covered".
        return "\u2713 RISK-NEUTRAL \u00b7 " + c
                + (c == 1 ? " contract covered" : " contracts covered");
    }

    /** They-act alert: a move ended a covered contract's risk neutrality. stopPrice may be null when unknown. */
    public static String noLongerNeutralText(double stillRisked, double banked, String stopPrice) {
        return stopPrice != null
                ? "\u26a0 No longer risk neutral: stop moved to " + stopPrice
                        + " \u00b7 risk " + formatPoints(stillRisked) + " pt vs banked " + formatPoints(banked)
                : "\u26a0 No longer risk neutral \u00b7 risk " + formatPoints(stillRisked)
                        + " pt vs banked " + formatPoints(banked);
    }

    /** Always two decimals: Locale.US keeps German locales off "1,95". */
    static String formatPoints(double v) {
        // Values within 5e-10 of zero print as "0.00", so float noise never shows as "-0.00".
        return String.format(Locale.US, "%.2f", Math.abs(v) < 0.0000000005 ? 0 : v);
    }

    static String signedPoints(double v) {
        // The sign comes from the same threshold and the magnitude goes in unsigned, e.g. -1.5
        // gives "-1.50" and 0 gives "+0.00".
        return (v < -0.0000000005 ? "-" : "+") + formatPoints(Math.abs(v));
    }
}

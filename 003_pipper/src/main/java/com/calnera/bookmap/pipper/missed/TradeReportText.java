package com.calnera.bookmap.pipper.missed;

import com.calnera.bookmap.pipper.metrics.RatioMath;

/**
 * User-facing text for the missed trades panel and report.
 */
public final class TradeReportText {
    /** Section title for the Missed Trades rows report. */
    public static final String SECTION_MISSED_TRADES = "Missed trades";
    /** Row value labels on the Missed Trades report. */
    public static final String GROSS_LABEL = "Gross";
    public static final String NET_LABEL = "Net";

    private TradeReportText() {
    }

    /** The Stats menu source line. */
    public static String filtersFromStatsLabel(String statsLabel) {
        // A null label still gives the prefix, with nothing after it.
        return "Filters from Stats: " + (statsLabel == null ? "" : statsLabel);
    }

    /** Outcome counts: "3 Winners \u00B7 1 Losers \u00B7 0 Unknown". */
    public static String outcomeCountsLabel(int winners, int losers, int unknown) {
        return winners + " Winners \u00B7 " + losers + " Losers \u00B7 " + unknown + " Unknown";
    }

    /** The daily note under the Missed Trades rows. */
    public static final String NOTE_SESSION_FILTERS =
            "Session and exit filters do not apply to missed trades.";

    /** The expanded Missed Trades result strip rows. */
    public static final String LABEL_MISSED_TRADES = "Missed trades";

    /** Result strip labels. */
    public static final String MISSED_AMOUNT = "Missed amount";
    public static final String WINNER_SHARE = "Winner share";
    public static final String AVERAGE_R = "Average R";
    public static final String NO_RESULT_YET = "No result yet";
    public static final String NO_AMOUNT_YET = "No amount yet";
    /** The Stats result strip note beside the trade money. */
    public static final String NOTE_POINTS_BEFORE_FEES = "Points are before fees.";

    /** Panel headings. */
    public static final String TITLE_YOUR_AND_MISSED = "Your trades and your missed trades";
    public static final String TITLE_YOUR_TRADES = "Your trades";
    public static final String WITH_MEASURED_MISSED = "With measured missed trades";
    public static final String WORKING_OUT = "Working out your trades";
    /** Shown for a trade-state reason that does not apply. */
    public static final String NOT_AVAILABLE = "not available";

    /** The per-contract risk line from the contract count, risk size and dollars per point ("Risk 2 x 0.5 pt"). */
    public static String riskSummary(int maxIndex, double riskPoints, double dollarsPerPoint) {
        // maxIndex is the contract count; only exactly 1 reads singular, so 0 gives "0 contracts".
        String contracts = maxIndex + (maxIndex == 1 ? " contract" : " contracts");
        // US locale keeps '.' as the decimal mark, and the non-breaking space keeps the number and
        // "pt" together.
        String risk = String.format(java.util.Locale.US, "%.2f\u00a0pt", riskPoints);
        // A dollars-per-point value that is NaN, infinite, zero or negative drops the dollar total
        // and shows only contracts times risk.
        if (!Double.isFinite(dollarsPerPoint) || dollarsPerPoint <= 0) {
            return "Risk " + contracts + " \u00D7 " + risk;
        }
        // For example, 2 contracts × 0.5 pt × 50 $/pt = 50, shown as "$50" with thousands grouping
        // and no decimals.
        double dollars = maxIndex * riskPoints * dollarsPerPoint;
        return "Risk " + contracts + " \u00D7 " + risk
                + " = " + String.format(java.util.Locale.US, "$%,.0f", dollars);
    }

    public static final String TITLE_REASONS_BY_AMOUNT = "Reasons by missed amount";
    public static final String NOTE_DOLLARS = "Amounts here are in dollars, like the Stats P&L.";
    public static final String TITLE_MISSED_BY_REASON = "Missed by reason";
    public static final String NOTE_MULTIPLE_REASONS = "A missed trade with more than one reason counts under each.";

    /** Row edit and menu labels. */
    public static final String ADD_MISSED_TRADE = "Add a missed trade";
    public static final String SAVE = "Save";
    public static final String CLEAR = "Clear";
    public static final String CANCEL = "Cancel";
    public static final String EDIT = "Edit";
    public static final String DELETE = "Delete";
    public static final String SORT_LABEL = "Sort:";

    /** The sort choices. */
    public static final String[] SORT_OPTIONS = {
            "Newest", "Oldest", "Outcome high", "Outcome low",
            "Instrument", "Side", "Price", "Bucket", "Setup", "Reason", "Note"
    };

    /** The comparator keys behind {@link #SORT_OPTIONS}. */
    static final int[] SORT_OPTION_KEYS = {0, 0, 7, 7, 1, 2, 3, 4, 5, 6, 8};
    /** Direction defaults matching {@link #SORT_OPTIONS}: Newest and Outcome high descend. */
    static final boolean[] SORT_OPTION_DEFAULTS =
            {true, false, true, false, false, false, false, false, false, false, false};

    public static final String NOTE_LABEL = "Note:";
    public static final String TARGET = "Target";
    public static final String NOTE_RN_EXITS = "RN and each contract's exit";

    /**
     * The winners and losers totals, the fee estimate, and a count of rows left out of the
     * amount totals.
     */
    public static String resultSummary(double allPoints, double paidPoints,
                                       int unknown, double fees, boolean dollars) {
        // Parts are added only when they have text and are joined with a middle dot.
        java.util.List<String> parts = new java.util.ArrayList<>();
        String wins = MissedText.pointsText(allPoints, dollars);
        String losses = MissedText.pointsText(paidPoints, dollars);
        // A null points text leaves that part out.
        if (wins != null) {
            parts.add(wins + " Winners");
        }
        if (losses != null) {
            parts.add(losses + " Losers");
        }
        // Fees are negated so they read as a cost. Zero fees are still shown; NaN or infinite fees
        // leave the part out.
        if (Double.isFinite(fees)) {
            parts.add("fees " + MissedText.dollarsText(-fees) + " (estimate)");
        }
        // A count of zero or less adds nothing.
        if (unknown > 0) {
            parts.add(unknown + " without an amount not counted");
        }
        // Returns null, not an empty string, when no part applies.
        return parts.isEmpty() ? null : String.join(" \u00B7 ", parts);
    }

    /** The coverage line: how many of the trades have a result. */
    public static String withResultCount(int measured, int total) {
        return measured + " of " + total + " with a result";
    }

    /** A ratio (0..1) as one decimal percent. */
    public static String formatPercent(double fraction) {
        // For example, 0.1234 gives "12.3%". Values outside 0..1 are not clamped.
        return String.format(java.util.Locale.US, "%.1f%%", fraction * 100.0);
    }

    /** A signed R value as "+2.50 R" (US digits). */
    public static String formatR(double value) {
        // The "+" flag always prints a sign: 2.5 gives "+2.50 R" and -1.25 gives "-1.25 R".
        return String.format(java.util.Locale.US, "%+.2f R", value)
                .replace("+-", "-");
    }

    /** The average label: its count and the averaged amount. */
    public static String averageLabel(int count, double amount) {
        String summary = MissedText.pointsText(amount, false);
        // A null summary leaves just "average of N".
        return "average of " + count + (summary == null ? "" : " \u00B7 " + summary);
    }

    /** Singular/plural trade count for the small-count labels. */
    public static String tradeCountLabel(int count) {
        // Only exactly 1 reads "trade"; 0 gives "0 trades".
        return count + (count == 1 ? " trade" : " trades");
    }

    /** The capture result: how many rows were added, and how many were not. */
    public static String missedAddedMessage(int entered, int unknown) {
        return "Missed trades added: " + entered + ". Not added: "
                + unknown + " (Unknown or no amount).";
    }

    /** The needs-fees message, singular or plural. */
    public static String needsFeesLabel(int missing) {
        // For example, 1 gives "1 needs fees." and 2 gives "2 need fees."
        return missing + (missing == 1 ? " needs fees." : " need fees.");
    }

    /** "Your P&L counts 3 of 4 trades." */
    public static String countsTradesMessage(int known, int total) {
        return "Your P&L counts " + known + " of " + total + " trades.";
    }

    /** The estimated missed trade fees line. */
    public static String missedFeesMessage(double fees) {
        // Fees are negated so they read as a cost.
        return "Missed trade fees " + MissedText.dollarsText(-fees)
                + " (estimate, your current fees).";
    }

    /** The short counts: "2 \u00B7 2 W \u00B7 0 L \u00B7 0 U". */
    public static String shortCountsLabel(int rows, int wins, int losses, int unknown) {
        return rows + " \u00B7 " + wins + " W \u00B7 " + losses + " L \u00B7 " + unknown + " U";
    }

    /** Names what an expanded row edits: kind, then the optional detail. */
    public static String editingLabel(String kind, String evidence) {
        // Null or empty evidence adds nothing, not even a space.
        return "Editing " + kind + (evidence == null || evidence.isEmpty() ? "" : " " + evidence);
    }

    /** The structured outcome: "Winner 1.00 pt (fees 50.00 estimate)". */
    public static String classificationLabel(TradeStateClassifier.Classification classification,
                                             double pnl, double fees, boolean dollars) {
        // Any result other than WINNER is shown as "Loser". The classification must not be null.
        String result = classification.result == TradeStateClassifier.Result.WINNER
                ? "Winner" : "Loser";
        return result + " " + MissedText.pointsText(pnl, dollars)
                + " (fees " + MissedText.dollarsText(-fees) + " estimate)";
    }

    /** A structured level spec as one line: entry, stop, RN and the de-duplicated targets. */
    public static String levelsSummary(LevelSpec spec, java.util.function.DoubleFunction<String> print) {
        if (spec == null) {
            return null;
        }
        java.util.List<String> parts = new java.util.ArrayList<>();
        if (Double.isFinite(spec.startPrice)) {
            parts.add("Entry " + print.apply(spec.startPrice));
        }
        if (Double.isFinite(spec.stopPrice)) {
            parts.add("Stop " + print.apply(spec.stopPrice));
        }
        // RN is shown only when stopIndex is positive and rnPrice is finite. "Stop" is taken
        // from stopPrice.
        if (spec.stopIndex > 0 && Double.isFinite(spec.rnPrice)) {
            parts.add("RN " + print.apply(spec.rnPrice));
        }
        java.util.List<String> targets = new java.util.ArrayList<>();
        for (int i = 0; i < spec.levelCount(); i++) {
            // De-duplication is on the printed text, so prices that print the same collapse to
            // one. First-seen order is kept.
            String price = print.apply(spec.levelAt(i));
            if (!targets.contains(price)) {
                targets.add(price);
            }
        }
        if (!targets.isEmpty()) {
            parts.add("Targets " + String.join(", ", targets));
        }
        // Returns null when no entry, stop, RN or target is known.
        return parts.isEmpty() ? null : String.join(" \u00B7 ", parts);
    }

    /** "2 contracts \u00B7 +2.50 R": the contract count and, when known, the per-contract R. */
    public static String contractsSummary(LevelSpec spec,
                                          TradeStateClassifier.Classification classification) {
        if (spec == null) {
            return null;
        }
        String units = spec.maxIndex + (spec.maxIndex == 1 ? " contract" : " contracts");
        // With no classification, or a non-finite per-contract R, only the contract count is
        // shown.
        double unitR = classification == null ? Double.NaN
                : RatioMath.perContract(classification.rMultiple,
                        Math.abs(spec.startPrice - spec.stopPrice), spec.maxIndex);
        return Double.isFinite(unitR) ? units + " \u00B7 " + formatR(unitR) : units;
    }
}

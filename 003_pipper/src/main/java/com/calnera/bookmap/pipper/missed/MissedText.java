/*
 * Builds the user-facing text for missed trades: fixed labels and messages as constants, plus
 * static helpers that turn a plan, a classification, counts and prices into display strings.
 * Outcome and count helpers call pointsText, which formats points or, through dollarsText, whole
 * dollars, and answers null for non-finite values so callers keep only the label. measurementText
 * joins a source label with the text from reasonText. The class holds no state and cannot be
 * instantiated.
 */
package com.calnera.bookmap.pipper.missed;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.DoubleFunction;

public final class MissedText {

    private MissedText() { }

    public static final String NO_PLAN_TEXT = "No plan drawn. You can add the stop and targets "
        + "later on the Missed tab.";

    /** Plan readout: the stop, RN when set, then each distinct target. */
    public static String planSummary(LevelSpec plan,
                                     DoubleFunction<String> format) {
        // A NaN stopPrice counts as no plan, whatever the other plan fields hold.
        if (plan == null || Double.isNaN(plan.stopPrice)) return NO_PLAN_TEXT;
        // The stop always leads, formatted by the caller's function.
        StringBuilder out = new StringBuilder()
            .append("Plan saved: stop ").append(format.apply(plan.stopPrice));
        // RN appears only with a positive stopIndex and a finite rnPrice.
        if (plan.stopIndex > 0 && Double.isFinite(plan.rnPrice)) {
            out.append(" \u00b7 RN ").append(format.apply(plan.rnPrice));
        }
        // Targets are compared by their formatted text, so two levels that format alike appear
        // once, in first-seen order.
        List<String> targets = new ArrayList<>();
        for (int i = 0; i < plan.levelCount(); i++) {
            String price = format.apply(plan.levelAt(i));
            if (!targets.contains(price)) targets.add(price);
        }
        if (!targets.isEmpty()) out.append(" \u00b7 targets ").append(String.join(", ", targets));
        return out.toString();
    }

    /** The verdict, followed by the measured value when there is one. */
    public static String outcomeText(TradeStateClassifier.Classification c,
                                     boolean dollars) {
        // Any result other than UNKNOWN or WINNER reads as Loser.
        if (c == null || c.result == TradeStateClassifier.Result.UNKNOWN) return "Unknown";
        String verdict = c.result == TradeStateClassifier.Result.WINNER ? "Winner" : "Loser";
        // When the value is not finite, pointsText gives null and only the verdict is shown.
        String value = pointsText(c.valueFor(dollars), dollars);
        return value == null ? verdict : verdict + " " + value;
    }

    /** Where the number came from, followed by the reason text when there is one. */
    public static String measurementText(TradeStateClassifier.Classification c) {
        if (c == null) return "Unknown";
        // Only the three measured or entered sources have a label; any other source leaves it
        // null.
        String source = c.source == TradeStateClassifier.Source.MEASURED_LIVE
            ? MEASURED_LIVE_TEXT
            : c.source == TradeStateClassifier.Source.MEASURED_REPLAY
                ? MEASURED_REPLAY_TEXT
                : c.source == TradeStateClassifier.Source.ENTERED ? ENTERED_BY_YOU : null;
        String reason = reasonText(c.detail);
        // Example: a live measurement with detail LATE reads "Measured from live prices. Flagged
        // after the moment passed"; no source label and no reason gives "Unknown".
        return source == null ? (reason == null ? "Unknown" : reason) : (reason == null ? source : source + ". " + reason);
    }

    public static String reasonText(TradeStateClassifier.Detail detail) {
        // Checked first because a switch on a null enum throws NullPointerException.
        if (detail == null) return null;
        switch (detail) {
            case WATCHING: return "Watching the price";
            case PIPPER_CLOSED: return "Pipper closed before a level was reached";
            case DAY_END_NOT_REACHED: return "Neither the stop nor a target was reached by 5:00 pm ET";
            case LATE: return "Flagged after the moment passed";
            case REPLAY_MOVED_BACK: return "Replay was moved back";
            case INSTRUMENT_CLOSED: return "The instrument was closed";
            case CONNECTION_LOST: return "The connection was lost";
            case NO_LEVELS: return "No stop or target saved";
            case LEVELS_CHANGED: return "Levels changed after measuring";
            case OLDER_ROW: return "Older missed trade without levels";
            case CAPACITY: return "Too many missed trades were being watched at once";
            case LEVELS_DO_NOT_FIT: return "The stop and targets do not fit one side";
            case NOT_MEASURED: return "Not measured";
            case ENTERED_UNKNOWN: return "Entered by you as unknown";
        }
        // Reached only for a detail constant that has no case above.
        return null;
    }

    public static final String MISSED_INFO = "Missed dollars show what the plan would have "
        + "made or lost. They are not part of your P&L.";
    public static final String MEASURED_LIVE_TEXT = "Measured from live prices";
    public static final String MEASURED_REPLAY_TEXT = "Measured from Replay prices";
    public static final String ENTERED_BY_YOU = "Entered by you";

    public static final String NOT_MEASURED_TEXT = "Not measured";
    public static final String ENTERED_UNKNOWN_TEXT = "Entered by you as unknown";
    public static final String ENTER_MYSELF = "Enter it myself";
    public static final String MISSED_DOLLARS_LABEL = "Missed dollars (optional)";
    public static final String ENTRY = "Entry";
    public static final String DATE = "Date";
    public static final String TIME_ET = "Time (ET)";
    public static final String INSTRUMENT = "Instrument";
    public static final String PRICE = "Price";
    public static final String ADD_DIALOG_TITLE = "Pipper \u2014 Add missed trade";
    public static final String SAVE_ERROR = "Could not save this missed trade.";
    public static final String PRICES_HINT = "One price per contract, separated by commas.";

    public static final String CAPACITY_TEXT = "Too many missed trades were being watched at once";
    public static final String LEVELS_SIDE_TEXT = "The stop and targets do not fit one side";

    public static final String DELETE_CONFIRM = "Delete this missed-trade flag? This removes it from "
        + "your Trade Log and the HindSight export.";
    public static final String DELETE_TITLE = "Pipper \u2014 Delete missed trade";

    public static final String[] COLUMN_NAMES = {
        "Time", "Inst", "Side", "Price", "Bucket", "Setup", "Reason", "Outcome", "Note"
    };

    /**
     * Example: 3 gives "3 missed".
     */
    public static String missedCountText(int count) { return count + " missed"; }

    public static String winnersText(int count, double value, boolean dollars) {
        return countWithPoints("Winners ", count, value, dollars);
    }

    public static String losersText(int count, double value, boolean dollars) {
        return countWithPoints("Losers ", count, value, dollars);
    }

    public static String unknownText(int count) { return "Unknown " + count; }

    /**
     * Example: "Losers" and 4 give "Losers 4".
     */
    public static String countLine(String label, int count) { return label + " " + count; }

    private static String countWithPoints(String label, int count, double value,
                                          boolean dollars) {
        // The points part is dropped when the count is zero or the value is not finite. Example:
        // winnersText(2, 3.456, false) gives "Winners 2 · +3.46 pt".
        String points = count > 0 ? pointsText(value, dollars) : null;
        return label + count + (points == null ? "" : " \u00b7 " + points);
    }

    /**
     * Matches only the exact lowercase words; "Long" or null gives "?".
     */
    public static String sideAbbrev(String side) {
        return "long".equals(side) ? "L"
            : "short".equals(side) ? "S" : "?";
    }

    public static String sideLong(String side) {
        return "long".equals(side) ? "Long"
            : "short".equals(side) ? "Short" : "Side not set";
    }

    /**
     * Same exact, case-sensitive matching as the side helpers; null or any other text gives
     * "Unknown".
     */
    public static String modeText(String environment) {
        return "live".equals(environment) ? "Live"
            : "sim".equals(environment) ? "Sim"
            : "replay".equals(environment) ? "Replay" : "Unknown";
    }

    public static final String SHOW_ON_CHART = "Show on chart";

    public static String scrollHint(String instrument, String timeText) {
        return "Scroll the " + instrument + " chart to " + timeText + " to see it.";
    }

    public static String openChartHint(String instrument) {
        // With instrument "NQ" this gives "Open an NQ chart to see it.".
        return "Open " + articleFor(instrument) + " " + instrument + " chart to see it.";
    }

    /** "an" for names whose first letter is spoken with a leading vowel sound, else "a". */
    static String articleFor(String name) {
        // A null or empty name falls back to "a".
        if (name == null || name.isEmpty()) return "a";
        char c = Character.toUpperCase(name.charAt(0));
        // Only the first character counts, upper-cased, checked against a fixed letter set; for
        // example "ES" gives "an".
        return "AEFHILMNORSX".indexOf(c) >= 0 ? "an" : "a";
    }

    public static String pointsText(double value, boolean dollars) {
        // Null tells callers there is no value, and they then omit the number.
        if (!Double.isFinite(value)) return null;
        if (dollars) return dollarsText(value);
        // Rounds to cents before choosing the sign, so -0.004 becomes 0.0 and prints "+0.00 pt"
        // while -1.234 prints "-1.23 pt"; the unit follows a non-breaking space.
        double rounded = Math.round(value * 100.0) / 100.0;
        return (rounded < 0 ? "-" : "+")
            + String.format(Locale.US, "%.2f", Math.abs(rounded)) + "\u00a0pt";
    }

    public static String dollarsText(double dollars) {
        // Rounds to whole dollars, and Locale.US fixes the comma grouping, so 1234.6 gives
        // "+$1,235" and -0.4 gives "+$0".
        double rounded = Math.round(dollars);
        return (rounded < 0 ? "-" : "+") + String.format(Locale.US, "$%,.0f", Math.abs(rounded));
    }

    public static final String STOP = "Stop";
    public static final String RN = "RN";
    public static final String TARGETS = "Targets";
    public static final String CONTRACTS = "Contracts";

    public static final String OUTCOME_LABEL = "Outcome:";
    public static final String MEASURED = "Measured";
    public static final String WINNER = "Winner";
    public static final String LOSER = "Loser";
    public static final String UNKNOWN = "Unknown";
    public static final String BUCKET_LABEL = "Bucket:";
    public static final String SETUP_LABEL = "Setup:";

    public static final String ADD_TITLE = "Add missed trade";
}

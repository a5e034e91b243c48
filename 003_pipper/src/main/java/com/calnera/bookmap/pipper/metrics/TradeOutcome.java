/*
 * Wraps a TradeMetrics snapshot with a title from TradeTitle, an optional side and a display mode,
 * and turns them into text. The outputs are short capture lines, a loss line in points, ticks or
 * dollars, a full descriptive paragraph, and an HTML version of that paragraph. The mode only
 * decides whether the MFE section, the plan section, or both appear. describe writes the sentence
 * labels that toHtml later splits on, so the two share that wording.
 */
package com.calnera.bookmap.pipper.metrics;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/** Deep module for trade-card title and capture-result presentation policy. */
public final class TradeOutcome {
    /**
     * Mode names accepted by normalizeMode; any other value falls back to SHOW_BOTH.
     */
    public static final String SHOW_BOTH = "Show both";
    public static final String PLAN_ADJUSTED = "Plan-adjusted";
    public static final String FULL_SIZE_PEAK = "Full-size peak";
    public static final String MAE_MFE = "MAE / MFE";
    public static final String CAPTURED = "captured";
    public static final String PLAN = "plan";
    public static final String MFE = "MFE";

    public final String label;
    public final TradeMetrics stats;
    public final String maeMfeLabel = "MAE / MFE";
    public final String capturedLabel = "captured";
    public final String planLabel = "plan";
    public final String mfeLabel = "MFE";
    /**
     * Both flags are fixed at construction from the normalized mode: Plan-adjusted hides the MFE
     * line, Full-size peak hides the plan line, and Show both keeps both.
     */
    public final boolean showPlanLine;
    public final boolean showMfeLine;

    /**
     * Holds "long", "short", or null when the side was not given; describe leaves it out when
     * null.
     */
    private final String side;
    public static final String NO_PLAN_TEXT = "no plan to compare";
    public static final String NOT_AVAILABLE_SUFFIX = ": not available";

    private TradeOutcome(String label, TradeMetrics stats, String mode, String side) {
        this.label = label;
        this.stats = stats;
        this.showPlanLine = !FULL_SIZE_PEAK.equals(mode);
        this.showMfeLine = !PLAN_ADJUSTED.equals(mode);
        this.side = side;
    }

    public static TradeOutcome create(String name, long startMs, long endMs,
                                      ZoneId zoneId, TradeMetrics stats,
                                      String mode) {
        return create(name, startMs, endMs, zoneId, stats, mode, null);
    }

    public static TradeOutcome create(String name, long startMs, long endMs,
                                      ZoneId zoneId, TradeMetrics stats,
                                      String mode, Boolean isLong) {
        // The title comes from TradeTitle, so a null or blank name becomes "Trade" and nonpositive
        // times are reported as unavailable.
        if (stats == null) throw new IllegalArgumentException("stats");
        String label = TradeTitle.titleFor(name, startMs, endMs, zoneId);
        return new TradeOutcome(label, stats, normalizeMode(mode),
                isLong == null ? null : isLong ? "long" : "short");
    }

    /**
     * Null or unknown modes, including the MAE / MFE label, map to SHOW_BOTH.
     */
    public static String normalizeMode(String mode) {
        return PLAN_ADJUSTED.equals(mode) || FULL_SIZE_PEAK.equals(mode)
                ? mode : SHOW_BOTH;
    }

    /**
     * planResult is a fraction, so 0.5 reads "50% of plan".
     */
    public String planCaptureText() {
        return stats.hasPlanResult
                ? PercentFormat.formatWhole(stats.planResult) + " of " + planLabel
                : planLabel + NOT_AVAILABLE_SUFFIX;
    }

    public String mfeCaptureText() { return mfeCaptureText(stats); }

    /**
     * The static form tolerates null stats and then reports MFE as not available.
     */
    public static String mfeCaptureText(TradeMetrics stats) {
        return stats != null && stats.hasFullSizePeak
                ? PercentFormat.formatWhole(stats.fullSizePeakResult) + " of MFE"
                : MFE + NOT_AVAILABLE_SUFFIX;
    }

    /**
     * Available results come first, MFE before plan, and an unavailable MFE line goes last; an
     * unavailable plan adds nothing. So "no plan to compare" appears only in Plan-adjusted mode
     * with no plan result, the one case where the list would otherwise be empty.
     */
    public List<String> captureLines() {
        List<String> lines = new ArrayList<>(2);
        List<String> availability = new ArrayList<>(2);
        if (showMfeLine) (stats.hasFullSizePeak ? lines : availability).add(mfeCaptureText());
        if (showPlanLine && stats.hasPlanResult) {
            lines.add(planCaptureText());
        }
        lines.addAll(availability);
        if (lines.isEmpty() && showPlanLine) lines.add(NO_PLAN_TEXT);
        return lines;
    }

    /**
     * Matches the exact opening words of TradeMetrics.planNote, so rewording those notes changes
     * which message readers see. A null or empty note, and notes such as "saved target distance is
     * not finite", fall through to the generic message.
     */
    public static String unavailableReason(String note) {
        String value = note == null ? "" : note;
        if (value.startsWith("saved plan size is missing"))
            return "no plan was saved with this trade";
        if (value.startsWith("saved plan size does not match"))
            return "the saved plan was for a different size";
        if (value.startsWith("gross banked") || value.startsWith("entry price")
                || value.startsWith("original contract"))
            return "the entry or result was not recorded";
        if (value.startsWith("complete target allocation")
                || value.startsWith("saved target is missing"))
            return "the plan did not have a target for every contract";
        if (value.startsWith("saved target is not favorable")
                || value.startsWith("saved plan benchmark is zero"))
            return "the plan's targets were not past the entry";
        return "the saved plan could not be compared";
    }

    public String describeLoss(String amountMode, double lossPointsPerContract) {
        // A NaN tick size makes tick mode fall back to points.
        return describeLoss(amountMode, lossPointsPerContract, Double.NaN);
    }

    /**
     * The loss line: loss and best excursion share one amount mode. Points or ticks are shown unless the entry value
     * is known and the mode is neither {@code "points"} nor {@code "ticks"}; then dollars are shown, alone for
     * {@code "dollars"} and with the distance otherwise.
     */
    public String describeLoss(String amountMode, double lossPointsPerContract, double tickSize) {
        // Tick mode needs a positive, finite tick size; NaN fails the greater-than-zero test.
        boolean ticks = "ticks".equals(amountMode) && tickSize > 0 && !Double.isInfinite(tickSize);
        // Also true when MFE is NaN, since the comparison is then false.
        boolean noProfit = !(stats.mfe > 1e-9);
        String lossText = formatDistance(lossPointsPerContract, ticks, tickSize) + " total";
        String mfeText = formatDistance(stats.mfe, ticks, tickSize);
        // Any other mode, including "dollars", null or an unknown string, shows dollars when the
        // entry value is known.
        boolean dollars = stats.hasEntryValue
                && !"points".equals(amountMode) && !"ticks".equals(amountMode);
        if (!dollars) {
            return "lost " + lossText + " · "
                    + (noProfit ? "never in profit"
                    : "price went " + mfeText + " your way at best");
        }
        // Both amounts print as absolute values, so the sign comes only from the words "lost" and
        // "was up".
        String lostDollar = formatDollars(stats.grossResult);
        String gainDollar = formatDollars(stats.mfeAmount);
        if ("dollars".equals(amountMode)) {
            return "lost " + lostDollar + " · "
                    + (noProfit ? "never in profit" : "was up " + gainDollar + " at best");
        }
        return "lost " + lostDollar + " (" + lossText + ") · "
                + (noProfit ? "never in profit"
                : "was up " + gainDollar + " (" + mfeText + ") at best");
    }

    /** A distance in the trade's recorded price increment: {@code "6 ticks"} or {@code "4.50 pt"}. */
    private static String formatDistance(double points, boolean ticks, double tickSize) {
        if (!ticks) return formatPoints(points) + " pt";
        // Rounds to the nearest whole tick: 1.5 pt with a 0.25 tick gives 6 ticks.
        long count = Math.round(Math.abs(points) / tickSize);
        return count + (count == 1 ? " tick" : " ticks");
    }

    private static String formatDollars(double value) {
        return String.format(Locale.US, "$%,.0f", Math.abs(value));
    }

    public String describe() {
        StringBuilder builder = new StringBuilder(label);
        if (side != null) builder.append(", ").append(side);
        if (stats.contracts > 0) {
            builder.append(", ").append(stats.contracts).append(stats.contracts == 1 ? " contract" : " contracts");
        }
        // Every section ends with ". ", leaving the single space that toHtml turns into a line
        // break before the next label.
        builder.append(". ");

        if (stats.hasExcursion) {
            builder.append("MAE / MFE: the worst and best price reached while the trade was open, -")
                    .append(formatPoints(stats.mae)).append(" pt / +").append(formatPoints(stats.mfe)).append(" pt");
            if (stats.hasEntryValue) {
                builder.append("; at full size -").append(formatDollarsCents(stats.maeAmount))
                        .append(" / +").append(formatDollarsCents(stats.mfeAmount));
            }
            builder.append(". ");
        }

        if (showMfeLine) {
            builder.append("Captured of MFE: the result as a share of ").append(mfeLabel)
                    .append(" times the original contracts, ");
            if (stats.hasFullSizePeak) {
                builder.append(PercentFormat.formatTenths(stats.fullSizePeakResult));
                if (stats.hasEntryValue) {
                    // A losing or flat trade shows only the MFE amount, as given back.
                    builder.append(stats.isProfit
                            ? "; kept " + formatDollarsCents(stats.grossResult)
                            + " of " + formatDollarsCents(stats.mfeAmount)
                            : "; gave back " + formatDollarsCents(stats.mfeAmount));
                }
            } else {
                // Shows the raw TradeMetrics note here, while the plan section below translates
                // its note through unavailableReason.
                builder.append("not available, ").append(stats.fullSizePeakNote);
            }
            builder.append(". ");
        }

        if (showPlanLine) {
            builder.append("Captured of plan: the result as a share of what the saved plan's targets would have made, ");
            builder.append(stats.hasPlanResult ? PercentFormat.formatTenths(stats.planResult)
                    : "not shown, " + unavailableReason(stats.planNote));
            builder.append(". ");
        }
        builder.append("Captured uses the gross result, before fees.");
        return builder.toString();
    }

    /** The same facts laid out one per line, each opened by its own label, as HTML. */
    public String toHtml(Function<String, String> escapeLine) {
        String text = describe();
        for (String label : new String[]{
                "MAE / MFE:",
                "Captured of MFE:", "Captured of plan:",
                "Captured uses the gross result, before fees."}) {
            // Each label must stay preceded by a single space in describe, or it will not start a
            // new line.
            text = text.replace(" " + label, "\n" + label);
        }
        StringBuilder html = new StringBuilder("<html>");
        for (String line : text.split("\n")) {
            // A length above 6 means something already follows the opening tag, so separators go
            // only between lines.
            if (html.length() > 6) html.append("<br><br>");
            String escaped = escapeLine.apply(line);
            // Strips an html wrapper that escapeLine may put around a line; 6 and 7 are the
            // lengths of the opening and closing tags.
            html.append(escaped.startsWith("<html>") && escaped.endsWith("</html>")
                    ? escaped.substring(6, escaped.length() - 7) : escaped);
        }
        return html.append("</html>").toString();
    }

    private static String formatPoints(double value) {
        // Uses the absolute value; callers add the sign text themselves.
        return String.format(Locale.US, "%.2f", Math.abs(value));
    }

    private static String formatDollarsCents(double value) {
        return String.format(Locale.US, "$%,.2f", Math.abs(value));
    }
}

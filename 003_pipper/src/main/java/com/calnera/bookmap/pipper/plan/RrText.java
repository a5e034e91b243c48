package com.calnera.bookmap.pipper.plan;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The R:R wording, pure formatting over {@link RewardMath.RrFigures}.
 *
 * <p>Pure logic: no Bookmap and no Swing.
 */
public final class RrText {

    private RrText() { }

    // -------------------------------------------------------------------------
    // Labels: "Target R:R" reads the working orders, "Planned R:R" the drawn plan.
    // -------------------------------------------------------------------------

    public static final String TARGET_RR_LABEL = "Target R:R";
    public static final String PLANNED_RR_LABEL = "Planned R:R";

    // -------------------------------------------------------------------------
    // Source names.
    // -------------------------------------------------------------------------

    public static final String LIVE_ORDERS = "live orders";
    public static final String DRAWN_PLAN = "drawn plan";
    public static final String LOCKED_PLAN = "locked plan";

    // -------------------------------------------------------------------------
    // Status words.
    // -------------------------------------------------------------------------

    public static final String BELOW_MINIMUM = "below your minimum";
    public static final String NO_STOP_IN = "no stop order in";
    public static final String NO_TARGETS_IN = "no target orders in";
    public static final String DRAWN_STOP_PAST_ENTRY = "drawn stop is at or past entry";
    public static final String AVG_RISK_PER_CONTRACT = "avg risk/ct";
    public static final String AVG = "avg";
    public static final String RISK_FREE_NOW = "risk-free now";
    public static final String RISK_FREE = "risk-free";
    public static final String DASH = "—";
    public static final String SEPARATOR = " · ";
    public static final String WARNING = "⚠";

    // -------------------------------------------------------------------------
    // Tooltips.
    // -------------------------------------------------------------------------

    public static final String TARGET_RR_TOOLTIP =
            "Target R:R: reward to risk from your working orders only. Each open contract counts"
                    + " its stop order and its target order; a contract with no target order counts no reward."
                    + " The big number is all exits combined, each weighted by its contracts, over the stop risk."
                    + " The farthest target over the stop shows beside it."
                    + " It shows a dash until a stop order and a target order are in.";

    public static final String PLANNED_RR_TOOLTIP =
            "Planned R:R: reward to risk from your drawn plan only, the drawn stop and drawn targets"
                    + " on the chart, whatever orders are working."
                    + " The big number is all exits combined, each weighted by its contracts, over the drawn stop risk."
                    + " The farthest drawn target over the drawn stop shows beside it."
                    + " After Lock in it reads the locked plan.";

    /**
     * Appends the Target R:R tooltip to a text.
     *
     * @param baseText the text, may be null or empty
     * @param show     false returns {@code baseText} unchanged
     */
    public static String withTargetTooltip(String baseText, boolean show) {
        // With show false a null baseText comes back as null.
        if (!show) return baseText;
        return baseText == null || baseText.isEmpty()
                ? TARGET_RR_TOOLTIP
                : baseText + " " + TARGET_RR_TOOLTIP;
    }

    /** "N of M contracts have a stop order". */
    public static String stopCoverage(int coverage, int totalContracts) {
        return coverage + " of " + totalContracts + " contracts have a stop order";
    }

    /** "N of M contracts have a target order". */
    public static String targetCoverage(int orders, int totalContracts) {
        return orders + " of " + totalContracts + " contracts have a target order";
    }

    // -------------------------------------------------------------------------
    // The headline number.
    // -------------------------------------------------------------------------

    /**
     * The selected ratio at two decimals ({@code Locale.ROOT}, so the decimal
     * point never depends on the default locale), or a dash.
     */
    public static String formatRr(RewardMath.RrFigures figures, String unit) {
        final double value = RrHeadlineSetting.targetValue(figures, unit);
        // A non-finite value, including NaN from status-only figures, shows the dash.
        if (!Double.isFinite(value)) return DASH;
        return String.format(java.util.Locale.ROOT, "%.2f", value);
    }

    /**
     * The other ratio with its name, only when the two ratios differ enough;
     * empty otherwise.
     */
    public static String formatRrUnit(RewardMath.RrFigures figures, String unit) {
        // Empty whenever there is no ratio, since hasSpread needs one.
        if (!figures.hasSpread()) return "";
        return String.format(Locale.ROOT, "%.2f", RrHeadlineSetting.alternateValue(figures, unit))
                + " " + RrHeadlineSetting.oppositeMode(unit);
    }

    /** The status words for the figures' status. */
    public static String statusText(RewardMath.RrFigures figures) {
        // RISK_FREE, NO_PLAN, STOP_PAST_ENTRY and NONE_OPEN give no words.
        switch (figures.status) {
            case NO_STOP: return NO_STOP_IN;
            case PARTIAL_STOP: return stopCoverage(figures.covered, figures.total);
            case NO_TARGETS: return NO_TARGETS_IN;
            case PARTIAL_TARGETS: return LIVE_ORDERS + SEPARATOR + targetCoverage(figures.covered, figures.total);
            case NONE: return LIVE_ORDERS;
            default: return "";
        }
    }

    // -------------------------------------------------------------------------
    // The plan line.
    // -------------------------------------------------------------------------

    /** Which plan the planned figures describe. */
    public static String planName(boolean locked) {
        return locked ? LOCKED_PLAN : DRAWN_PLAN;
    }

    /** The selected ratio is a number below {@code minimumRr}. */
    public static boolean belowMinimum(RewardMath.RrFigures figures, String unit, double minimumRr) {
        final double figure = RrHeadlineSetting.targetValue(figures, unit);
        // NaN is never below the minimum, so the warning needs a ratio.
        return Double.isFinite(figure) && figure < minimumRr;
    }

    /** Joins the non-empty condition segments with the separator. */
    public static String joinConditions(boolean belowMinimum, String status, String unitText) {
        StringBuilder builder = new StringBuilder();
        // Null or empty parts are skipped, so no separator is doubled.
        for (String part : new String[]{belowMinimum ? BELOW_MINIMUM : "", status, unitText}) {
            if (part != null && !part.isEmpty()) {
                if (builder.length() > 0) {
                    builder.append(SEPARATOR);
                }
                builder.append(part);
            }
        }
        return builder.toString();
    }

    /** Label and number, with the warning mark in front when {@code warn}. */
    public static String headline(String label, RewardMath.RrFigures figures, String unit, boolean warn) {
        // RISK_FREE figures carry NaN ratios, so they show the word instead of a dash.
        return (warn ? WARNING + " " : "") + label + "  "
                + (figures.status == RewardMath.RrStatus.RISK_FREE ? RISK_FREE : formatRr(figures, unit));
    }

    /** The Target R:R line: headline, then status and unit. */
    public static String targetLine(RewardMath.RrFigures figures, String unit, double minimumRr) {
        final boolean below = belowMinimum(figures, unit, minimumRr);
        // The risk-free note always comes last, after the unit.
        return joinColumns(headline(TARGET_RR_LABEL, figures, unit, below),
                appendRiskFree(joinConditions(below, statusText(figures), formatRrUnit(figures, unit)), figures));
    }

    /** Wraps each separated segment in a no-wrap HTML span, escaping markup. */
    public static String toHtml(String line) {
        if (line != null && !line.isEmpty()) {
            StringBuilder builder = new StringBuilder(line.length() + 64);
            // The separator is quoted so it is matched literally; a separator inside segment text
            // also splits.
            for (String segment : line.split(Pattern.quote(SEPARATOR))) {
                if (builder.length() > 0) {
                    builder.append(SEPARATOR);
                }
                builder.append("<span style='white-space:nowrap'>")
                        .append(segment.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                        .append("</span>");
            }
            return builder.toString();
        }
        return "";
    }

    /** Appends "risk-free now" when every stop is at or past entry. */
    public static String appendRiskFree(String line, RewardMath.RrFigures figures) {
        // line must be non-null when riskFreeNow is set.
        if (!figures.riskFreeNow) return line;
        return line.isEmpty() ? RISK_FREE_NOW : line + SEPARATOR + RISK_FREE_NOW;
    }

    /** The Planned R:R line, empty without a ratio. */
    public static String plannedLine(RewardMath.RrFigures figures, String unit, double minimumRr, boolean locked) {
        if (!figures.hasRatio()) {
            return "";
        }
        final boolean below = belowMinimum(figures, unit, minimumRr);
        return joinColumns(headline(PLANNED_RR_LABEL, figures, unit, below),
                joinConditions(below, planName(locked), formatRrUnit(figures, unit)));
    }

    /** The drawn plan line, or a dash with the reason when there is no ratio. */
    public static String drawnPlanLine(RewardMath.RrFigures figures, String unit, double minimumRr) {
        if (!figures.hasRatio()) {
            // Same dash as DASH, with two spaces as in headline.
            return joinColumns("Planned R:R  \u2014", plannedStatusText(figures));
        }
        return plannedLine(figures, unit, minimumRr, false);
    }

    /** "drawn plan" with a ratio, the stop-past-entry reason, or empty. */
    public static String plannedStatusText(RewardMath.RrFigures figures) {
        // Without a ratio only STOP_PAST_ENTRY has a reason; the other statuses give an empty
        // string.
        return figures.hasRatio() ? DRAWN_PLAN
                : figures.status == RewardMath.RrStatus.STOP_PAST_ENTRY ? DRAWN_STOP_PAST_ENTRY : "";
    }

    /** "Planned R:R X", empty without a ratio. */
    public static String plannedCompact(RewardMath.RrFigures figures, String unit) {
        return figures.hasRatio() ? "Planned R:R " + formatRr(figures, unit) : "";
    }

    /** "Target R:R X", plus " · Planned Y" when the planned figures have a ratio. */
    public static String targetVsPlanned(RewardMath.RrFigures target,
                                         RewardMath.RrFigures planned,
                                         String unit) {
        // RISK_FREE figures show the word, since their ratio would format as a dash.
        String targetText = "Target R:R " + (target.status == RewardMath.RrStatus.RISK_FREE
                ? RISK_FREE
                : formatRr(target, unit));
        return planned.hasRatio()
                ? targetText + SEPARATOR + "Planned " + formatRr(planned, unit)
                : targetText;
    }

    /** "Planned R:R X", plus the unit when there is one. */
    public static String plannedWithStatus(RewardMath.RrFigures figures, String unit) {
        final String unitText = formatRrUnit(figures, unit);
        return "Planned R:R " + formatRr(figures, unit)
                + (unitText.isEmpty() ? "" : SEPARATOR + unitText);
    }

    /**
     * "Target 1:X" from the target figures when they have a ratio, else
     * "Planned 1:X"; empty when neither has one.
     */
    public static String ratioLabel(RewardMath.RrFigures target,
                                    RewardMath.RrFigures planned,
                                    String unit) {
        // Target figures win whenever both have a ratio.
        final RewardMath.RrFigures validated = target.hasRatio() ? target : planned;
        if (!validated.hasRatio()) return "";
        final double value = RrHeadlineSetting.targetValue(validated, unit);
        // Reference comparison: it tells which figures were picked.
        final String source = validated == target ? "Target" : "Planned";
        // One decimal here, against two in the headline.
        return source + String.format(Locale.ROOT, " 1:%.1f", value);
    }

    /** {@link #plannedWithStatus} when the planned figures have a ratio, else empty. */
    public static String plannedIfPresent(RewardMath.RrFigures planned,
                                          String unit) {
        return planned.hasRatio() ? plannedWithStatus(planned, unit) : "";
    }

    /** Lowercase "planned X", plus the unit; empty without a ratio. */
    public static String plannedLower(RewardMath.RrFigures planned, String unit) {
        if (!planned.hasRatio()) return "";
        final String u = formatRrUnit(planned, unit);
        return "planned " + formatRr(planned, unit) + (u.isEmpty() ? "" : SEPARATOR + u);
    }

    /** Places the second text three spaces after the first, if any. */
    private static String joinColumns(String left, String right) {
        // right must be non-null; an empty one adds no spacing.
        return right.isEmpty() ? left : left + "   " + right;
    }

}

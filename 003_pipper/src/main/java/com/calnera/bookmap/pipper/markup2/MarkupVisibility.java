/*
 * Holds an immutable set of on/off switches for the chart markup elements and maps annotation
 * kinds onto them. Each element carries its stored key, UI label, default and description. A set
 * is read from Properties with fromProperties and written back with saveTo, and withVisible
 * returns a changed copy instead of mutating. Renderers either ask isVisible for a given element
 * or ask isKindVisible for an annotation's kind, which routes that kind to its controlling
 * element.
 */
package com.calnera.bookmap.pipper.markup2;

import java.util.Properties;

public final class MarkupVisibility {

    /**
     * Each constant's key is the name under which its flag is saved and read back. Renaming a key
     * makes fromProperties miss the old entry and fall back to the default. The flags array is
     * indexed by ordinal, so adding or reordering constants changes array positions but not stored
     * values. Some elements, such as STEP_BADGES, DISCLAIMER, EVENT_MARKERS, CONNECTORS,
     * REVIEW_FACTS and RUNNER_LABELS, have no annotation kind mapped to them and are reached only
     * through isVisible.
     */
    public enum Element2 {
        ENTRY_CALLOUT("markupShowEntry", "Entry callout", true,
                "The numbered callout at the entry fill, carrying the setup tag and direction."),
        EXIT_CALLOUT("markupShowExit", "Exit callout", true,
                "The numbered callout at the closing fill, with its exit reason."),
        STOP_MOVES("markupShowStopMoves", "Stop-move markers", true,
                "Every stop adjustment made after the plan was locked, placed at the moment it "
              + "moved and tagged tightened or widened, plus its side of entry."),
        TARGET_MOVES("markupShowTargetMoves", "Target-move markers", true,
                "Every target adjustment made after the plan was locked, tagged improved or deteriorated."),
        SIZE_CHANGES("markupShowSizeChanges", "Size-change markers", true,
                "Recorded position-size changes. Shown unclassified — a size change is not judged "
              + "against the plan."),
        STOP_LEVEL("markupShowStopLevel", "Stop and plan levels", true,
                "The locked plan's stop price line, spanning the trade."),
        TARGET_LEVELS("markupShowTargetLevels", "Planned target levels", false,
                "The target rungs typed into the plan, each tagged with its recorded outcome (hit, bailed "
              + "or missed). Hidden by default: these are the planned numbers, not where the exit orders "
              + "were actually placed."),
        RISK_NEUTRAL("markupShowRiskNeutral", "Risk-neutral level", true,
                "Where risk became covered (the recorded RN group, or the single guide on trades without "
              + "one), tagged reached or not reached."),
        MAE_LEVEL("markupShowMae", "MAE level", false,
                "Maximum adverse excursion — how far the trade went against you before it worked. "
              + "Hidden by default."),
        MFE_LEVEL("markupShowMfe", "MFE level", false,
                "Maximum favorable excursion — how far the trade moved in your favor. Hidden by default."),
        PLAN_DRIFT("markupShowPlanDrift", "Plan-drift summary", false,
                "The plan-vs-actual drift summary for the whole trade. Hidden by default."),
        STEP_BADGES("markupShowStepBadges", "Numbered step badges", true,
                "The step number at the front of each callout, which reads the trade as a sequence. "
              + "Off shows the callout text alone."),
        DISCLAIMER("markupShowDisclaimer", "Fees/slippage disclaimer", true,
                "The disclaimer at the end of a callout's facts: \"fees excluded; never guaranteed\", or "
              + "\"fees/slippage excluded; never guaranteed\" where the price has not filled yet. Off "
              + "removes it from the chart callouts only; the review popup, the Trade Log and every "
              + "export keep the full record."),
        EVENT_MARKERS("markupShowEventMarkers", "Show event markers", true,
                "The small shape at each event's exact time and price. Off leaves its callout, connector "
              + "and interaction unchanged."),
        CONNECTORS("markupShowConnectors", "Connector lines", true,
                "The leader lines and arrow heads joining each callout to its point on the chart. Off "
              + "leaves the callout boxes floating free."),
        TRADE_STATS("markupShowTradeStats", "Trade-stats callout", false,
                "A summary box on the chart carrying the trade's own numbers — instrument, direction and "
              + "size, then setup, trigger, time held, planned and achieved R:R, MAE / MFE, how much of "
              + "the run was captured, and the error tags and scores you gave the trade. Hidden by "
              + "default: it is the tallest box the markup draws. Drag it anywhere and it stays there; "
              + "hide this one trade's copy from the annotation manager."),
        TILT_REVIEW_BADGE("markupShowTiltReview", "Tilt review badge", true,
                "A factual badge on reviewed trades opened during a day-scoped tilt episode. It shows the "
              + "recorded trigger reasons; it makes no causal claim."),
        REVIEW_FACTS("markup.reviewFacts.v1", "Review tags and scores", true,
                "Adds your error tags and the three scores you gave the trade to the trade-stats box, "
              + "only the ones you set."),
        MISSED_TRADES("markup.missedTrades.v1", "Missed trades", true,
                "In the day view, shows the day's missed trades on this instrument with their reason and "
              + "outcome. They are trades you did not take, never fills."),
        RUNNER_LABELS("markup.runnerLabels.v1", "Runner labels", true,
                "When the trade saved how many contracts were runners, its last target level reads "
              + "Runner instead of its T number. Where the levels are your real orders, the trade-stats "
              + "box says how many contracts were runners.");

        private final String key;
        private final String label;
        private final boolean defaultOn;
        private final String description;

        Element2(String key, String label, boolean defaultOn, String description) {
            this.key = key;
            this.label = label;
            this.defaultOn = defaultOn;
            this.description = description;
        }

        public String getKey() {
            return key;
        }

        public String getLabel() {
            return label;
        }

        public boolean isDefaultOn() {
            return defaultOn;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * Built once from each element's defaultOn. It is also what fromProperties returns for a null
     * Properties.
     */
    public static final MarkupVisibility DEFAULT = new MarkupVisibility(defaultFlags());

    /**
     * Builds the flags in ordinal order, so result[i] matches Element2.values()[i]. For example,
     * ENTRY_CALLOUT is true and TARGET_LEVELS is false.
     */
    private static boolean[] defaultFlags() {
        Element2[] values = Element2.values();
        boolean[] result = new boolean[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = values[i].isDefaultOn();
        }
        return result;
    }

    /**
     * Indexed by Element2 ordinal and never written after construction. withVisible clones it
     * before changing a slot, so instances can be shared freely.
     */
    private final boolean[] flags;

    private MarkupVisibility(boolean[] flags) {
        this.flags = flags;
    }

    /**
     * A null element counts as visible.
     */
    public boolean isVisible(Element2 element) {
        return element == null || flags[element.ordinal()];
    }

    /**
     * A null element returns this same instance unchanged. Otherwise the copy differs from this
     * one in exactly one slot.
     */
    public MarkupVisibility withVisible(Element2 element, boolean visible) {
        if (element == null) {
            return this;
        }
        boolean[] next = flags.clone();
        next[element.ordinal()] = visible;
        return new MarkupVisibility(next);
    }

    /**
     * Compares element by element against the declared defaults, so a set loaded from Properties
     * that matches every default also reports true, not just DEFAULT itself.
     */
    public boolean isDefault() {
        for (Element2 element : Element2.values()) {
            if (isVisible(element) != element.isDefaultOn()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Both stop move kinds share STOP_MOVES, and both target move kinds share TARGET_MOVES.
     * PLAN_LEVEL is governed by STOP_LEVEL. A null kind counts as visible.
     */
    public boolean isKindVisible(MarkupAnnotation.Kind kind) {
        if (kind == null) {
            return true;
        }
        switch (kind) {
            case ENTRY:
                return isVisible(Element2.ENTRY_CALLOUT);
            case EXIT:
                return isVisible(Element2.EXIT_CALLOUT);
            case STOP_TIGHTENED:
            case STOP_WIDENED:
                return isVisible(Element2.STOP_MOVES);
            case TARGET_IMPROVED:
            case TARGET_DETERIORATED:
                return isVisible(Element2.TARGET_MOVES);
            case SIZE_CHANGE:
                return isVisible(Element2.SIZE_CHANGES);
            case PLAN_LEVEL:
                return isVisible(Element2.STOP_LEVEL);
            case TARGET_LEVEL:
                return isVisible(Element2.TARGET_LEVELS);
            case RISK_NEUTRAL:
                return isVisible(Element2.RISK_NEUTRAL);
            case MAE_LEVEL:
                return isVisible(Element2.MAE_LEVEL);
            case MFE_LEVEL:
                return isVisible(Element2.MFE_LEVEL);
            case PLAN_DRIFT:
                return isVisible(Element2.PLAN_DRIFT);
            case TRADE_STATS:
                return isVisible(Element2.TRADE_STATS);
            case TILT_REVIEW:
                return isVisible(Element2.TILT_REVIEW_BADGE);
            case MISSED_TRADE:
                return isVisible(Element2.MISSED_TRADES);
            // Kinds without a visibility setting stay visible.
            default:
                return true;
        }
    }

    /**
     * Writes every element, not just those that differ from the default, as the strings "true" or
     * "false". A null Properties is ignored.
     */
    public void saveTo(Properties properties) {
        if (properties == null) {
            return;
        }
        for (Element2 element : Element2.values()) {
            properties.setProperty(element.getKey(), String.valueOf(isVisible(element)));
        }
    }

    /**
     * Each element is read independently, so a Properties holding only some keys yields their
     * stored values plus defaults for the rest.
     */
    public static MarkupVisibility fromProperties(Properties properties) {
        if (properties == null) {
            return DEFAULT;
        }
        Element2[] values = Element2.values();
        boolean[] next = new boolean[values.length];
        for (int i = 0; i < values.length; i++) {
            // A missing or unparsable value keeps that element's own default, not false.
            next[i] = parseFlag(properties.getProperty(values[i].getKey()), values[i].isDefaultOn());
        }
        return new MarkupVisibility(next);
    }

    /**
     * "true"/"false" parse strictly; anything absent or malformed keeps the
     * element's own default.
     */
    static boolean parseFlag(String value, boolean fallback) {
        if (value == null) {
            return fallback;
        }
        // Trimming and case-insensitive matching accept inputs like " TRUE ", while "yes" or "1"
        // fall through to the fallback.
        String trimmed = value.trim();
        if ("true".equalsIgnoreCase(trimmed)) {
            return true;
        }
        if ("false".equalsIgnoreCase(trimmed)) {
            return false;
        }
        return fallback;
    }

    @Override
    public String toString() {
        // Lists only the visible elements by constant name, comma-separated. For example, a set
        // with just the entry and exit callouts on prints
        // MarkupVisibility[ENTRY_CALLOUT,EXIT_CALLOUT].
        StringBuilder result = new StringBuilder("MarkupVisibility[");
        boolean first = true;
        for (Element2 element : Element2.values()) {
            if (isVisible(element)) {
                if (!first) {
                    result.append(',');
                }
                result.append(element.name());
                first = false;
            }
        }
        return result.append(']').toString();
    }
}

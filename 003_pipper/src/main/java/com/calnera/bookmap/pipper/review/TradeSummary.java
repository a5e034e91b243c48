/*
 * Turns one recorded trade into two HTML fragments for a host panel. The first is a top summary:
 * identity, result, prices, stop and target, exits, R, excursions and plan. The second is a detail
 * block: setup, account, fill matching, market context, plan and lock history, events, rule
 * breaks, review tags and notes. Callers fill the public fields of TradeRecordBuilder, call build
 * to get a TradeRecord holding copies of its arrays, exit list and level map, and pass that record
 * with a ColorScheme to tradeSummaryHtml or tradeDetailsHtml. Each section comes from a static
 * helper that returns text, or null or an empty string when nothing was recorded, and the two
 * entry points skip those sections. Text added through appendNote, appendLabeledLine and colorSpan
 * is escaped, and clock times are shown in New York time.
 */
package com.calnera.bookmap.pipper.review;

import com.calnera.bookmap.pipper.exit2.ExitOutcomes;
import com.calnera.bookmap.pipper.exit2.FloorEstimator;
import com.calnera.bookmap.pipper.exit2.LockHistory;
import com.calnera.bookmap.pipper.exit2.PlannedExit;
import com.calnera.bookmap.pipper.context.LevelLabels;
import com.calnera.bookmap.pipper.exit.ExitComparisons;
import com.calnera.bookmap.pipper.exit.FillRecord;
import com.calnera.bookmap.pipper.fees.FeeMessages;
import com.calnera.bookmap.pipper.matching.MatchResult;
import com.calnera.bookmap.pipper.metrics.StopLevels;
import com.calnera.bookmap.pipper.journal.plan.PlanLabels;
import com.calnera.bookmap.pipper.hud.FillAverage;
import com.calnera.bookmap.pipper.ruleaudit.RuleBreaks;
import com.calnera.bookmap.pipper.ruleaudit.TradeNotes;
import com.calnera.bookmap.pipper.markup2.TradeEvents;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds the HTML summary and detail blocks that describe one journal trade.
 *
 * <p>Nothing here is new analysis: every section only formats and joins values
 * that were recorded with the trade.
 */
public final class TradeSummary {

    /**
     * Every clock time and date in this class is converted to this zone, so the "ET" suffix on
     * rendered times holds whatever the default zone of the running process is.
     */
    private static final ZoneId NEW_YORK_ZONE = ZoneId.of("America/New_York");
    /**
     * Locale.US keeps the weekday and month abbreviations in English whatever the default locale
     * is.
     */
    private static final DateTimeFormatter DAY_FORMAT =
            DateTimeFormatter.ofPattern("EEE MMM d", Locale.US);
    /** Used for the hold window and for lock times. */
    private static final DateTimeFormatter TIME_FORMAT =
            DateTimeFormatter.ofPattern("HH:mm", Locale.US);
    /** Used for the date of a grade correction. */
    private static final DateTimeFormatter DATE_FORMAT =
            DateTimeFormatter.ofPattern("d MMM yyyy", Locale.US);

    /** The colors supplied by the host panel's theme. */
    public static final class ColorScheme {
        final String defaultColor;
        /**
         * textColor colors the hold window, the fee action line and the result word of a
         * break-even trade.
         */
        final String textColor;
        /**
         * winColor and lossColor color the whole result line, chosen from the record's outcome
         * string.
         */
        final String winColor;
        final String lossColor;
        /**
         * mutedColor greys the entered-by-hand banner, the rule-break line and the unknown-dollar
         * note in the summary.
         */
        final String mutedColor;
        /**
         * headingColor colors every label in the detail block and the section headings for rule
         * breaks, review tags and notes.
         */
        final String headingColor;
        /**
         * The values are pasted unescaped into font color attributes, so they must be plain color
         * values.
         */
        public ColorScheme(String defaultColor, String textColor, String winColor,
                           String lossColor, String mutedColor, String headingColor) {
            this.defaultColor = defaultColor;
            this.textColor = textColor;
            this.winColor = winColor;
            this.lossColor = lossColor;
            this.mutedColor = mutedColor;
            this.headingColor = headingColor;
        }
    }

    /** Everything the summary needs about one trade. */
    public static final class TradeRecord {
        final String symbol;
        final boolean isLong;
        final int contracts;
        final long entryMillis;
        final long exitMillis;
        final String outcome;           // "win", "loss", anything else is break-even
        final double pointResult;
        final double grossDollars;      // NaN when the dollar value was unknown
        final FeeMessages.FeeMessage remark;

        /**
         * Half of this value is the price matching tolerance in priceTolerance, and its decimal
         * places set the digits in formatPrice; 0.25 gives two decimals and a tolerance of 0.125.
         */
        final double dollarsPerPoint;   // the tick size used to format prices
        /**
         * Only a positive entry price produces the Entry line; a positive exit price is then
         * appended to it, and an exit price is never shown without an entry price.
         */
        final double entryPrice;        // 0 when not recorded
        final double exitPrice;         // 0 when not recorded
        /**
         * When set and stopStatus is null, planStopTargetText reads stopPrice and targetPrices
         * instead of the plan fields.
         */
        final boolean hasOrders;        // stop/target orders were recorded
        final double stopPrice;
        final double[] targetPrices;    // the orders' prices; null = unknown
        /**
         * Decides whether planStop is used as is or may fall back to fallbackStop, whether the
         * order stop is compared with the first recorded stop change, and which wording the lock
         * part of the plan line gets.
         */
        final boolean planLocked;       // the plan fields below are the locked plan
        final long planLockMillis;      // 0 = unknown / not locked
        final double planEntry;         // Double.NaN = not recorded
        final double planStop;
        final double[] planTargets;     // null = nothing recorded
        final int planContracts;        // 0 = not recorded
        /**
         * Read only for an unlocked plan whose planStop is NaN.
         */
        final double fallbackStop;
        /**
         * The target of last resort, used only when neither the orders nor the plan supply a
         * target.
         */
        final double singleTarget;
        final String stopHistory;       // plan change log, also used to find the opening stop
        /**
         * The index of each fill must match the order of the EXIT events in eventLog, or
         * exitTypeLabels gives up and market exits read as other exits.
         */
        final List<FillRecord.Fill> exits;  // in fill order
        final String exitReason;        // may be null
        final String eventLog;

        /**
         * When this summary has a plan, its filledCount replaces fillCount in the contracts-closed
         * line.
         */
        final TradeOutcomes.OutcomeSummary exitFills;
        final int fillCount;            // contracts closed at a target when exitFills has no plan

        /**
         * Prefixed to the achieved R line with a separator; the constructor turns null into an
         * empty string, so its length can always be checked.
         */
        final String achievedRLabel;
        final double achievedR;         // NaN when unavailable
        /**
         * The exact text "no locked plan or stop order" gets its own sentence; any other note is
         * shown in parentheses.
         */
        final String rNote;             // why achievedR is unavailable
        final boolean scaleOutsPlanned;
        final double plannedRScaleOuts;     // NaN when none
        /**
         * MAE and MFE are shown as absolute values, so the sign they are stored with does not
         * change the output.
         */
        final double mae;
        final double mfe;
        /**
         * A finite ratio is clamped to the range 0..1 before it is shown as a percentage.
         */
        final double captureRatio;      // NaN when not available
        final String captureNote;
        final boolean riskNeutralReached;
        /**
         * Only shown, in the detail block, for trades with two or more contracts.
         */
        final boolean riskNeutralFromOrders;

        final String setupNote;
        /**
         * Any other value, null included, adds no Live or Sim mode to the account line.
         */
        final String accountMode;       // "live", "sim" or null

        /**
         * A name that is blank after trimming counts as absent.
         */
        final String accountName;       // may be null

        /**
         * Shown only when there is no account name, joined after the mode.
         */
        final String accountDetail;

        /**
         * Shown with its first letter capitalized.
         */
        final String recordedIn;

        final String tradeType;         // "core", "trade-around" or null

        /**
         * Any other non-null value is shown as not understood, and null ends the fill-matching
         * section after its first line.
         */
        final String fillMethod;        // "AVERAGE", "FIFO" or null

        // Grading context. Null / NaN / false mean "not recorded".
        final double dollarValuePerPoint;
        /**
         * The dollar value line appears only when this note is non-null; the amount itself is
         * added only when dollarValuePerPoint is positive.
         */
        final String dollarValueNote;
        /** The dollar value per point was not known when the trade closed. */
        final boolean dollarsUnknown;
        final String setupName;             // may be null
        final String setupDefinition;       // may be null
        /**
         * A non-null source turns on the whole market context group of the detail block: day type,
         * bias, session, nearest level and levels.
         */
        final String marketSource;
        final long marketTime;              // 0 = not recorded
        final String dayType;               // may be null
        final String bias;
        final String session;
        final String sessionDetail;
        final String nearestLevel;
        /**
         * Level names map to prices; the record keeps the iteration order of the map it was given.
         */
        final Map<String, Double> levels;

        // The market context was saved in an older format and is not shown.
        final boolean oldFormatContext;

        // Grading facts. NaN / 0 / false / null when not recorded.
        final double rrChangeSinceLock;     // NaN = not recorded
        /**
         * When set, the detail block adds a line saying the plan was added after the close, with
         * its time and source.
         */
        final boolean planAddedLater;
        final long planAddedTime;           // 0 = not recorded
        /**
         * A value starting with "actual-orders" is described as coming from the recorded orders;
         * any other value, null included, as entered by the trader.
         */
        final String planAddedSource;
        /**
         * Hides the final-fill tag, exit comparisons, contracts closed, MAE and MFE, capture and
         * risk-neutral lines, and replaces the after-exit and recorded-events texts.
         */
        final boolean enteredByHand;

        // Rule grading / fees.
        final RuleBreaks.RuleVerdict ruleBreaks;
        /**
         * Passed with ruleBreaks to TradeNotes to find the trader's own grade corrections.
         */
        final String gradeContext;
        final int watchMinutes;           // >0 = minutes the price was watched after the exit
        final String afterExitNote;       // shown as the after-exit line when present

        /**
         * When non-null, this takes precedence over hasOrders and the plan fields for the stop and
         * target text, supplies the target list for matching exits, and supplies the stop price in
         * planRiskText.
         */
        final ExitOutcomes.Outcome stopStatus;
        final String planEvents;          // the plan's lock history log
        final PlannedExit planData;       // the Planned exit of this trade, null when nothing was recorded

        final String feeNote;
        /**
         * A count shown only when positive, with "time" or "times" chosen by value.
         */
        final int feeChanges;

        // Review tags.
        final String setupQuality;
        final String tradeGrade;
        final String trigger;
        final String preparednessScores;
        final String errors;
        final String emotions;
        final String reviewTargets;
        final String bailReason;
        final String notes;

        /**
         * Arrays, the exit list and the level map are copied, so later changes to the builder's
         * copies do not reach the record; the Fill objects and other referenced objects are
         * shared.
         */
        private TradeRecord(final TradeRecordBuilder b) {
            this.symbol = b.symbol;
            this.isLong = b.isLong;
            this.contracts = b.contracts;
            this.entryMillis = b.entryMillis;
            this.exitMillis = b.exitMillis;
            this.outcome = b.outcome;
            this.pointResult = b.pointResult;
            this.grossDollars = b.grossDollars;
            this.remark = b.remark;
            this.dollarsPerPoint = b.dollarsPerPoint;
            this.entryPrice = b.entryPrice;
            this.exitPrice = b.exitPrice;
            this.hasOrders = b.hasOrders;
            this.stopPrice = b.stopPrice;
            this.targetPrices = copyArray(b.targetPrices);
            this.planLocked = b.planLocked;
            this.planLockMillis = b.planLockMillis;
            this.planEntry = b.planEntry;
            this.planStop = b.planStop;
            this.planTargets = copyArray(b.planTargets);
            this.planContracts = b.planContracts;
            this.fallbackStop = b.fallbackStop;
            this.singleTarget = b.singleTarget;
            this.stopHistory = b.stopHistory;
            // A null exit list becomes an empty list, so exitText and exitTypeLabels can call
            // isEmpty and size without a null check.
            this.exits = b.exits == null ? Collections.emptyList()
                    : Collections.unmodifiableList(new ArrayList<>(b.exits));
            this.exitReason = b.exitReason;
            this.eventLog = b.eventLog;
            this.exitFills = b.exitFills;
            this.fillCount = b.fillCount;
            this.achievedRLabel = b.achievedRLabel == null ? "" : b.achievedRLabel;
            this.achievedR = b.achievedR;
            this.rNote = b.rNote;
            this.scaleOutsPlanned = b.scaleOutsPlanned;
            this.plannedRScaleOuts = b.plannedRScaleOuts;
            this.mae = b.mae;
            this.mfe = b.mfe;
            this.captureRatio = b.captureRatio;
            this.captureNote = b.captureNote;
            this.riskNeutralReached = b.riskNeutralReached;
            this.riskNeutralFromOrders = b.riskNeutralFromOrders;
            this.setupNote = b.setupNote;
            this.accountMode = b.accountMode;
            this.accountName = b.accountName;
            this.accountDetail = b.accountDetail;
            this.recordedIn = b.recordedIn;
            this.tradeType = b.tradeType;
            this.fillMethod = b.fillMethod;
            this.dollarValuePerPoint = b.dollarValuePerPoint;
            this.dollarValueNote = b.dollarValueNote;
            this.dollarsUnknown = b.dollarsUnknown;
            this.setupName = b.setupName;
            this.setupDefinition = b.setupDefinition;
            this.marketSource = b.marketSource;
            this.marketTime = b.marketTime;
            this.dayType = b.dayType;
            this.bias = b.bias;
            this.session = b.session;
            this.sessionDetail = b.sessionDetail;
            this.nearestLevel = b.nearestLevel;
            // A null map becomes an empty map, so the detail block can call isEmpty without a null
            // check.
            this.levels = b.levels == null ? Collections.emptyMap()
                    : Collections.unmodifiableMap(new LinkedHashMap<>(b.levels));
            this.oldFormatContext = b.oldFormatContext;
            this.rrChangeSinceLock = b.rrChangeSinceLock;
            this.planAddedLater = b.planAddedLater;
            this.enteredByHand = b.enteredByHand;
            this.ruleBreaks = b.ruleBreaks;
            this.gradeContext = b.gradeContext;
            this.planAddedTime = b.planAddedTime;
            this.planAddedSource = b.planAddedSource;
            this.watchMinutes = b.watchMinutes;
            this.afterExitNote = b.afterExitNote;
            this.stopStatus = b.stopStatus;
            this.planEvents = b.planEvents;
            this.planData = b.planData;
            this.feeNote = b.feeNote;
            this.feeChanges = b.feeChanges;
            this.setupQuality = b.setupQuality;
            this.tradeGrade = b.tradeGrade;
            this.trigger = b.trigger;
            this.preparednessScores = b.preparednessScores;
            this.errors = b.errors;
            this.emotions = b.emotions;
            this.reviewTargets = b.reviewTargets;
            this.bailReason = b.bailReason;
            this.notes = b.notes;
        }

        /**
         * Null is kept rather than replaced with an empty array, because null means the prices are
         * unknown.
         */
        private static double[] copyArray(final double[] a) {
            return a == null ? null : a.clone();
        }
    }

    /** Explains the MAE, MFE, R:R and achieved R terms. */
    public static final String GLOSSARY_TEXT =
            "MAE: the most the trade went against you. MFE: the most it went your way. "
                    + "Both in points from your entry. R:R: reward to risk, the target distance divided by the stop distance. "
                    + "Achieved R: your result divided by your risk.";

    /* --- wording for a trade that was entered by hand --- */
    public static final String NOT_RECORDED_BY_HAND_TEXT = "not recorded (entered by hand)";
    /**
     * Used as the recorded-events value for a trade entered by hand; the constant above fills the
     * after-exit line in that case.
     */
    public static final String NONE_BY_HAND_TEXT = "none (entered by hand)";

    /* --- stop & target wording when the orders do not tell --- */
    public static final String STOP_UNKNOWN_NO_ORDER_TEXT = "Stop: unknown (no stop order)";
    /**
     * Used when the order data or stop status carry no target prices.
     */
    public static final String TARGET_UNKNOWN_NO_ORDER_TEXT = "Target: unknown (no target order)";
    /**
     * Returned whole by stopTargetStatusText, with no target part, when the stop state says the
     * orders are shared.
     */
    public static final String STOP_UNKNOWN_SHARED_TEXT = "Stop: unknown (orders are shared with your main trade)";
    /**
     * Also returned whole, with no target part.
     */
    public static final String STOP_TARGET_UNKNOWN_TEXT = "Stop and target: unknown (orders were not recorded)";
    /**
     * Starts with a space because it is appended directly after the stop price.
     */
    public static final String CANCELLED_BEFORE_EXIT_TEXT = " (cancelled before exit)";

    /**
     * Only static members are used, so no instance is ever made.
     */
    private TradeSummary() {}

    /**
     * The grey "R unavailable" line, or an empty string when R is known or
     * there is nothing to show it for.
     */
    public static String rUnavailableNote(
            final StopLevels.StopResult levels, final int polylines,
            final String mutedColor, final String size) {
        // Nothing is shown when the stop result has a finite value or when the polyline count is
        // zero or negative; otherwise levels.resolved chooses between the bare sentence and the
        // one naming the missing plan and stop order.
        if (Double.isFinite(levels.value) || polylines <= 0) return "";
        // size is pasted into the font tag as a ready attribute string, unescaped.
        return "<font color='" + mutedColor + "' " + size + ">"
                + (levels.resolved ? "R unavailable." : "R unavailable: no locked plan or stop order.")
                + "</font><br>";
    }

    /** The top summary box of one trade. */
    public static String tradeSummaryHtml(final TradeRecord record, final ColorScheme colors) {
        // The initial capacity is only a sizing hint; the builder grows as the sections are
        // appended.
        final StringBuilder html = new StringBuilder(900);

        // — Identity —
        final String direction = record.isLong ? "long" : "short";
        // A contract count of zero or less means the size is unknown, so the heading says so
        // instead of showing 0.
        final String size = record.contracts > 0
                ? contractsText(record.contracts) : "contracts not recorded";
        // Symbol, direction and size are escaped together as one heading string.
        html.append("<font size='4'><b>")
                .append(escapeHtml(record.symbol + " " + direction + " \u00b7 " + size))
                .append("</b></font><br>");
        html.append(colorSpan(colors, holdWindowText(record))).append("<br>");
        // The banner warns that the per-fill lines below are missing for a hand-entered trade.
        if (record.enteredByHand) {
            html.append("<font color='").append(colors.mutedColor).append("'>")
                    .append("<b>").append(escapeHtml("Entered by hand")).append("</b>")
                    .append(" \u00b7 ").append(escapeHtml("No fills or price path recorded"))
                    .append("</font><br>");
        }
        // A blank line separates the identity block from the result block.
        html.append("<br>");

        // — What it did —
        final String resultColor = "win".equals(record.outcome) ? colors.winColor
                : "loss".equals(record.outcome) ? colors.lossColor : colors.textColor;
        // Any outcome other than "win" or "loss", null included, reads as break-even in the text
        // color.
        final String resultWord = "win".equals(record.outcome) ? "Win"
                : "loss".equals(record.outcome) ? "Loss" : "Break-even";
        html.append("<font color='").append(resultColor).append("'><b>").append(resultWord)
                .append("</b> \u00b7 ").append(formatSignedAmount(record.pointResult)).append(" pt");
        // A NaN or infinite gross amount switches to the points-only wording, so no NaN dollar
        // figure is printed.
        if (Double.isFinite(record.grossDollars)) {
            html.append(" \u00b7 ").append(FeeMessages.formatSignedMoney(record.grossDollars)).append(" gross");
        } else {
            html.append(" \u00b7 points only (dollar value not known)");
        }
        html.append("</font><br>");
        // Null means no rule was broken, and then no line is added.
        final String brokenRules = ruleBreakNote(record);
        if (brokenRules != null) {
            html.append("<font color='").append(colors.mutedColor).append("'>")
                    .append(escapeHtml(brokenRules)).append("</font><br>");
        }
        // Added independently of the gross check above, so an unknown dollar value can show both
        // wordings.
        if (record.dollarsUnknown) {
            html.append("<font color='").append(colors.mutedColor).append("'>")
                    .append("Dollars not available: the dollar value per point was not known "
                            + "when this trade closed. Points are exact.")
                    .append("</font><br>");
        }
        // The fee remark's P&L text is escaped, and its optional action line is shown in the text
        // color below it.
        if (record.remark != null) {
            html.append(escapeHtml(record.remark.pnlText)).append("<br>");
            if (record.remark.action != null) {
                html.append(colorSpan(colors, record.remark.action)).append("<br>");
            }
        }

        // — Entry & exit prices —
        if (record.entryPrice > 0) {
            // The entry price is formatted to the tick's decimals and then passed to
            // FillAverage.appendAvgSuffix together with the raw price and tick.
            html.append("Entry ").append(FillAverage.appendAvgSuffix(
                            formatPrice(record.entryPrice, record.dollarsPerPoint),
                            record.entryPrice, record.dollarsPerPoint));
            if (record.exitPrice > 0) {
                // The "(final fill)" tag is left off for hand-entered trades, whose exit price
                // comes from no fill.
                html.append(" \u2192 exit ").append(formatPrice(record.exitPrice, record.dollarsPerPoint))
                        .append(record.enteredByHand ? "" : " (final fill)");
            }
            html.append("<br>");
        }
        // Null means neither the stop status, the orders nor the plan gave a stop or a target.
        final String planStopTarget = planStopTargetText(record);
        if (planStopTarget != null) appendNote(html, planStopTarget);
        final String exitText = exitText(record);
        if (exitText != null) appendNote(html, exitText);
        if (!record.enteredByHand) {
            // The comparison HTML is appended as returned, without escaping; the lambda turns a
            // positive fill time into New York clock time and any other value into "time not
            // recorded".
            html.append(ExitComparisons.comparisonsHtml(record.exits, record.isLong,
                    record.dollarsPerPoint,
                    millis -> millis > 0L
                            ? Instant.ofEpochMilli(millis).atZone(NEW_YORK_ZONE).format(TIME_FORMAT) + " ET"
                            : "time not recorded"));
        }
        // With a plan summary present its filled count is used, otherwise fillCount; the count is
        // capped at the trade size, so fillCount 3 on a 2-contract trade shows "2 of 2".
        final int closedContracts = record.exitFills != null && record.exitFills.hasPlan
                ? record.exitFills.filledCount : record.fillCount;
        // Skipped when the size is unknown or the trade was entered by hand.
        if (record.contracts > 0 && !record.enteredByHand) {
            html.append("Contracts closed at a target: ")
                    .append(Math.min(closedContracts, record.contracts))
                    .append(" of ").append(record.contracts).append("<br>");
        }

        // — How it went —
        final StringBuilder rLine = new StringBuilder();
        // The separator is added only after a non-empty label, so an unlabeled line starts
        // directly with the R text.
        rLine.append(record.achievedRLabel);
        if (rLine.length() > 0) rLine.append(" \u00b7 ");
        // A finite R is printed to two decimals; otherwise the special note gets its own sentence
        // and any other note, or "not recorded", goes in parentheses.
        rLine.append(Double.isFinite(record.achievedR)
                ? "achieved R " + formatTwoDecimals(record.achievedR)
                : ("no locked plan or stop order".equals(record.rNote)
                ? "R unavailable: no locked plan or stop order."
                : "achieved R not available (" + (record.rNote == null ? "not recorded" : record.rNote) + ")"));
        // A hand-entered trade shows the R line only when it has a finite R or a label, which
        // keeps an uninformative "not available" line out of the summary.
        if (!record.enteredByHand || Double.isFinite(record.achievedR) || record.achievedRLabel.length() > 0) {
            appendNote(html, rLine.toString());
        }
        if (!record.enteredByHand) {
            // Absolute values are printed, so excursions always read as positive distances in
            // points.
            html.append("MAE ").append(formatTwoDecimals(Math.abs(record.mae)))
                    .append(" \u00b7 MFE ").append(formatTwoDecimals(Math.abs(record.mfe)))
                    .append(" pt<br>");
        }
        if (!record.enteredByHand) {
            // The ratio is clamped before rounding, so 1.37 shows "Captured 100%", -0.2 shows 0%
            // and 0.456 shows 46%.
            appendNote(html, Double.isFinite(record.captureRatio)
                    ? "Captured "
                    + Math.round(Math.max(0d, Math.min(1d, record.captureRatio)) * 100d)
                    + "% of the best move"
                    : "Captured: not available ("
                    + (record.captureNote == null ? "not recorded" : record.captureNote) + ")");
        }
        if (!record.enteredByHand) {
            html.append("Risk neutral reached: ")
                    .append(record.riskNeutralReached ? "yes" : "no").append("<br>");
        }

        // Added last; null when no plan entry, stop or targets were recorded.
        final String planLine = planSummaryText(record);
        if (planLine != null) appendNote(html, planLine);

        return html.toString();
    }

    /**
     * Example: an entry at 09:31 and an exit at 11:36 give "<day> · 09:31 to 11:36 ET · held 2 h 5
     * min".
     */
    static String holdWindowText(final TradeRecord record) {
        // A missing or non-positive entry time makes the whole window unknown.
        if (record.entryMillis <= 0) return "time not recorded";
        final ZonedDateTime entry = Instant.ofEpochMilli(record.entryMillis).atZone(NEW_YORK_ZONE);
        final StringBuilder text = new StringBuilder(entry.format(DAY_FORMAT))
                .append(" \u00b7 ").append(entry.format(TIME_FORMAT));
        // An exit time before the entry, a zero exit time included, drops the end time and the
        // duration and leaves only the entry time.
        if (record.exitMillis >= record.entryMillis) {
            final ZonedDateTime exit = Instant.ofEpochMilli(record.exitMillis).atZone(NEW_YORK_ZONE);
            text.append(" to ").append(exit.format(TIME_FORMAT)).append(" ET \u00b7 ")
                    .append(formatHoldDuration(record.exitMillis - record.entryMillis));
        } else {
            text.append(" ET");
        }
        return text.toString();
    }

    /**
     * Partial minutes are truncated, and a negative span is treated as zero.
     */
    static String formatHoldDuration(final long millis) {
        final long minutes = Math.max(0, millis) / 60000L;
        // Example: 59,999 ms gives 0 minutes, so "held under a minute"; 125 minutes give "held 2 h
        // 5 min".
        if (minutes < 1) return "held under a minute";
        if (minutes < 60) return "held " + minutes + " min";
        return "held " + (minutes / 60) + " h " + (minutes % 60) + " min";
    }

    /**
     * Sources are tried in priority order: the stop status, then the recorded orders, then the
     * plan with its fallbacks.
     */
    static String planStopTargetText(final TradeRecord record) {
        if (record.stopStatus != null) {
            return stopTargetStatusText(record, record.stopStatus);
        }
        if (record.hasOrders) {
            // The order stop is compared with the start of the first recorded stop change; with a
            // tick of 0.25, a history starting at 100.00 and a stop at 102.00 gives "Stop 102.00
            // (moved from 100.00)", while a difference of 0.125 or less adds nothing.
            final String stop = Double.isFinite(record.stopPrice)
                    ? "Stop " + formatPrice(record.stopPrice, record.dollarsPerPoint)
                    + (Double.isFinite(findStopOrderPrice(record.stopHistory))
                    && Math.abs(findStopOrderPrice(record.stopHistory) - record.stopPrice)
                    > priceTolerance(record.dollarsPerPoint)
                    ? " (moved from "
                    + formatPrice(findStopOrderPrice(record.stopHistory), record.dollarsPerPoint) + ")"
                    : "")
                    : STOP_UNKNOWN_NO_ORDER_TEXT;
            // A null or empty target array means no target order was recorded.
            final String target = record.targetPrices == null || record.targetPrices.length == 0
                    ? TARGET_UNKNOWN_NO_ORDER_TEXT
                    : "targets " + formatTargetPrices(record.targetPrices, record.dollarsPerPoint);
            return stop + " \u00b7 " + target;
        }
        // A locked plan uses planStop even when it is NaN, so fallbackStop never replaces a locked
        // stop.
        double stop = record.planLocked ? record.planStop
                : Double.isFinite(record.planStop) ? record.planStop : record.fallbackStop;
        // An unlocked plan with no targets gets null here, while a locked plan keeps its own array
        // as it is.
        double[] targets = !record.planLocked
                && (record.planTargets == null || record.planTargets.length <= 0) ? null : record.planTargets;
        // Only when no target remains does a finite singleTarget become a one-element target list.
        if ((targets == null || targets.length == 0) && Double.isFinite(record.singleTarget)) {
            targets = new double[]{record.singleTarget};
        }
        // With neither a finite stop nor a target there is nothing to show, and the caller skips
        // the line.
        if (!Double.isFinite(stop) && (targets == null || targets.length == 0)) return null;
        final StringBuilder text = new StringBuilder();
        if (Double.isFinite(stop)) {
            text.append("Stop ").append(formatPrice(stop, record.dollarsPerPoint));
        }
        if (targets != null && targets.length > 0) {
            if (text.length() > 0) text.append(" \u00b7 ");
            text.append("targets ").append(formatTargetPrices(targets, record.dollarsPerPoint));
        }
        // The suffix marks that these prices came from the plan and not from orders.
        return text.append(" (from your plan)").toString();
    }

    /**
     * The two unknown states return a fixed sentence with no target part; the other states build
     * the stop text and then add the targets.
     */
    static String stopTargetStatusText(final TradeRecord record, final ExitOutcomes.Outcome status) {
        if (status.stopState == ExitOutcomes.StopState.UNKNOWN_SHARED) {
            return STOP_UNKNOWN_SHARED_TEXT;
        }
        if (status.stopState == ExitOutcomes.StopState.UNKNOWN_NOT_RECORDED) {
            return STOP_TARGET_UNKNOWN_TEXT;
        }
        final String stop;
        if (status.stopState == ExitOutcomes.StopState.UNKNOWN_NO_STOP_ORDER) {
            stop = STOP_UNKNOWN_NO_ORDER_TEXT;
        } else {
            // For a locked plan, compare against the first recorded stop; otherwise nothing is compared.
            final double lockedStop = record.planLocked
                    ? findStopOrderPrice(record.stopHistory) : Double.NaN;
            // A stop cancelled before the exit takes precedence over the moved-from note; the
            // moved-from note needs a locked plan and a difference larger than half a tick.
            final String adjustment = status.stopState == ExitOutcomes.StopState.CANCELLED_BEFORE_EXIT
                    ? CANCELLED_BEFORE_EXIT_TEXT
                    : Double.isFinite(lockedStop)
                    && Math.abs(lockedStop - status.stopPx) > priceTolerance(record.dollarsPerPoint)
                    ? " (moved from " + formatPrice(lockedStop, record.dollarsPerPoint) + " after you locked)"
                    : "";
            stop = "Stop " + formatPrice(status.stopPx, record.dollarsPerPoint) + adjustment;
        }
        // A null target list from the status reads as no target order.
        final String target = status.targetPxs == null
                ? TARGET_UNKNOWN_NO_ORDER_TEXT
                : "targets " + formatTargetPrices(status.targetPxs, record.dollarsPerPoint);
        return stop + " \u00b7 " + target;
    }

    /** The starting price of the first recorded stop change, NaN when there is none. */
    static double findStopOrderPrice(final String stopHistory) {
        // The first STOP signal with a finite starting value wins; later signals are not read.
        for (final TradeEvents.Signal signal : TradeEvents.parseSignals(stopHistory)) {
            if ("STOP".equals(signal.kind) && Double.isFinite(signal.fromValue)) {
                return signal.fromValue;
            }
        }
        // NaN tells callers to skip the moved-from comparison.
        return Double.NaN;
    }

    /**
     * Without recorded fills the line falls back to the exit reason: "stop", "target" or any other
     * non-null value; a null reason gives no line.
     */
    static String exitText(final TradeRecord record) {
        if (record.exits.isEmpty()) {
            if (record.exitReason == null) return null;
            if ("stop".equals(record.exitReason)) return "Exit: stopped out";
            if ("target".equals(record.exitReason)) return "Exit: target order filled";
            return "Exit: other exit (manual action not verified)";
        }
        // The target list for matching follows the same priority as the stop text: the status
        // targets, then the order targets, then the plan targets, falling back to singleTarget
        // only when the plan has none.
        final double[] targets = record.stopStatus != null ? record.stopStatus.targetPxs
                : record.hasOrders ? record.targetPrices
                : (record.planTargets == null || record.planTargets.length == 0)
                && Double.isFinite(record.singleTarget)
                ? new double[]{record.singleTarget} : record.planTargets;
        // Null when the event log cannot be lined up with the fills, in which case every non-stop,
        // non-target fill reads as "other exit".
        final List<String> exitOrderTypes = exitTypeLabels(record);
        final List<String> described = new ArrayList<>();
        // A single exit drops the target index and the quantity, so one fill reads "Exit: target
        // order filled 5.25" rather than "Exits: T1 target order filled 5.25 (1)".
        final boolean single = record.exits.size() == 1;
        for (int i = 0; i < record.exits.size(); i++) {
            final FillRecord.Fill exit = record.exits.get(i);
            final String price = formatPrice(exit.price, record.dollarsPerPoint);
            final String text;
            if ("stop".equals(exit.exitKind)) {
                // With a Planned exit recorded, a stop fill is described by planRiskLine, with its
                // distance to the stop trigger, instead of the plain wording.
                text = record.planData == null ? "stopped out " + price
                        : planRiskLine(record, exit.price);
            } else if ("target".equals(exit.exitKind)) {
                // A target fill that matches none of the known targets within half a tick is shown
                // as a plain limit order fill.
                final int index = matchingTargetIndex(targets, exit.price, record.dollarsPerPoint);
                text = index > 0
                        ? (single ? "target order filled " : "T" + index + " target order filled ")
                        + price
                        : "limit order filled " + price;
            } else {
                // Types are read by the same index as the fills, which exitTypeLabels guarantees
                // by returning a list of equal length.
                final String exitOrderType = exitOrderTypes == null
                        ? null : exitOrderTypes.get(i);
                final String orderTypeLabel = exitOrderType == null
                        ? null : TradeEvents.describeOrderType(exitOrderType);
                // Only an order type that TradeEvents describes as "market order" gets its own
                // wording.
                if ("market order".equals(orderTypeLabel)) {
                    text = "market order " + price;
                } else {
                    text = "other exit " + price;
                }
            }
            // With several exits the fill quantity follows each text in parentheses.
            described.add(single ? text : text + " (" + exit.quantity + ")");
        }
        return (single ? "Exit: " : "Exits: ") + String.join(" \u00b7 ", described);
    }

    /**
     * The order type of each exit from the event log, or null when the log is
     * missing, unreadable or does not line up with the recorded exits.
     */
    static List<String> exitTypeLabels(final TradeRecord record) {
        // Without a log there is nothing to line up, so null is returned at once.
        if (record.eventLog == null) return null;
        final List<FloorEstimator.ProtectionEvent> exitEvents = new ArrayList<>();
        // A parse failure returns null instead of passing the exception up, so a damaged log only
        // drops the order-type labels.
        try {
            for (final FloorEstimator.ProtectionEvent event
                    : FloorEstimator.parseEvents(record.eventLog)) {
                // Only EXIT events are kept; entries, moves and other events do not count toward
                // the alignment.
                if ("EXIT".equals(event.automaticClass)) exitEvents.add(event);
            }
        } catch (RuntimeException ignored) {
            return null;
        }
        // Different counts mean the log and the fills cannot be paired one to one.
        if (exitEvents.size() != record.exits.size()) return null;
        final List<String> labels = new ArrayList<>();
        for (int i = 0; i < exitEvents.size(); i++) {
            // Each pair must also agree on price within half a tick, or the whole list is dropped.
            if (Math.abs(exitEvents.get(i).price - record.exits.get(i).price)
                    > priceTolerance(record.dollarsPerPoint)) return null;
            labels.add(exitEvents.get(i).executionSubtype);
        }
        return labels;
    }

    /**
     * Null when the plan has no finite entry, no finite stop and no targets.
     */
    static String planSummaryText(final TradeRecord record) {
        if (!Double.isFinite(record.planEntry)
                && !Double.isFinite(record.planStop)
                && (record.planTargets == null || record.planTargets.length == 0)) return null;
        final StringBuilder text = new StringBuilder("Plan: ");
        final List<String> parts = new ArrayList<>();
        if (Double.isFinite(record.planEntry)) {
            parts.add("entry " + formatPrice(record.planEntry, record.dollarsPerPoint));
        }
        // A Planned exit with a finite effective price replaces the plain stop with the
        // exit-and-risk text from planRiskText.
        if (record.planData != null
                && Double.isFinite(record.planData.effectiveExitPx(record.planLocked))) {
            parts.add(planRiskText(record));
        } else if (Double.isFinite(record.planStop)) {
            parts.add("stop " + formatPrice(record.planStop, record.dollarsPerPoint));
        }
        // Several targets are listed together; exactly one target gets the singular label.
        if (record.planTargets != null && record.planTargets.length > 1) {
            parts.add("targets " + formatTargetPrices(record.planTargets, record.dollarsPerPoint));
        } else if (record.planTargets != null && record.planTargets.length == 1) {
            parts.add("target " + formatPrice(record.planTargets[0], record.dollarsPerPoint));
        }
        // The plan's size is shown only when it was recorded.
        if (record.planContracts > 0) parts.add(contractsText(record.planContracts));
        // The lock part is always added: a locked plan with a lock time shows that time, with
        // "automatically" when the parsed lock history says it was autolocked; any other case gets
        // the not-locked wording.
        parts.add(record.planLocked && record.planLockMillis > 0
                ? (LockHistory.isAutolocked(LockHistory.parse(record.planEvents))
                        ? "locked automatically at " : "locked at ")
                        + Instant.ofEpochMilli(record.planLockMillis).atZone(NEW_YORK_ZONE)
                        .format(TIME_FORMAT) + " ET" : "not locked (the plan drawn at entry)");
        return text.append(String.join(" \u00b7 ", parts)).toString();
    }

    /** The Planned exit with its distance from the entry, and the stop with its distance when known. */
    static String planRiskText(final TradeRecord record) {
        // planLocked is passed on so the Planned exit can choose its own effective price.
        final double exitPx = record.planData.effectiveExitPx(record.planLocked);
        // Without a plan entry the actual entry price is the reference for both distances.
        final double entryPx = Double.isFinite(record.planEntry)
                ? record.planEntry : record.entryPrice;
        // A stop order takes precedence over the plan's stop.
        final double stopPx = record.stopStatus != null
                && Double.isFinite(record.stopStatus.stopPx)
                ? record.stopStatus.stopPx : record.planStop;
        // Distances are absolute and rounded to two decimals; the stop price and distance are
        // passed as null when no finite stop is known.
        return PlanLabels.summaryLabel(
                formatPrice(exitPx, record.dollarsPerPoint),
                formatRoundedTwoDecimals(Math.abs(entryPx - exitPx)),
                Double.isFinite(stopPx) ? formatPrice(stopPx, record.dollarsPerPoint) : null,
                Double.isFinite(stopPx)
                        ? formatRoundedTwoDecimals(Math.abs(entryPx - stopPx)) : null);
    }

    /** The stop-exit wording for a trade with a Planned exit, for a fill at the given price. */
    static String planRiskLine(final TradeRecord record, final double refPx) {
        // Distance is counted from the fill price to the Planned exit's stop trigger.
        final double stopPx = record.planData.stopTriggerPx;
        final double ticks = PlanLabels.ticksToExit(record.isLong, refPx, stopPx);
        // A non-finite or non-positive distance is passed as null, as is the stop price when it is
        // not finite.
        return PlanLabels.stopHitLabel(
                formatPrice(refPx, record.dollarsPerPoint),
                Double.isFinite(ticks) && ticks > 0 ? formatRoundedTwoDecimals(ticks) : null,
                Double.isFinite(stopPx)
                        ? formatPrice(stopPx, record.dollarsPerPoint) : null);
    }

    /**
     * Locale.ROOT keeps a dot as the decimal mark whatever the default locale is.
     */
    private static String formatRoundedTwoDecimals(final double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /** The detail block of one trade: setup, account, context, plan history, rule breaks, tags and notes. */
    public static String tradeDetailsHtml(final TradeRecord record, final ColorScheme colors) {
        // Each line is a heading-colored label with an escaped value; optional lines are skipped
        // when their fields are null or blank.
        final StringBuilder html = new StringBuilder(900);
        // A blank setup name reads as "none", so the setup line always appears.
        appendLabeledLine(html, colors, "Setup",
                record.setupName != null && !record.setupName.trim().isEmpty()
                        ? record.setupName.trim() : "none");
        if (record.setupDefinition != null && !record.setupDefinition.trim().isEmpty()) {
            appendLabeledLine(html, colors, "Setup definition", record.setupDefinition.trim());
        }
        // Example: name "Main", mode "sim" gives "Main (Sim)"; no name with mode "live" and detail
        // "demo" gives "Live, demo"; no name, no mode and no detail gives no account line.
        final String mode = "live".equals(record.accountMode) ? "Live"
                : "sim".equals(record.accountMode) ? "Sim" : null;
        final String account = record.accountName != null && !record.accountName.trim().isEmpty()
                ? record.accountName.trim() : null;
        if (account != null) {
            appendLabeledLine(html, colors, "Account", mode == null ? account : account + " (" + mode + ")");
        } else if (mode != null || record.accountDetail != null) {
            appendLabeledLine(html, colors, "Account", (mode == null ? "" : mode)
                    + (record.accountDetail == null ? "" : (mode == null ? "" : ", ") + record.accountDetail));
        }
        if (record.recordedIn != null) {
            appendLabeledLine(html, colors, "Recorded in", capitalize(record.recordedIn));
        }
        // Any other trade type, null included, adds no trade type line.
        if ("core".equals(record.tradeType)) {
            appendLabeledLine(html, colors, "Trade type", "main position (you traded around it)");
        } else if ("trade-around".equals(record.tradeType)) {
            appendLabeledLine(html, colors, "Trade type",
                    "trade-around (a quick trade beside your main position)");
        }
        // Fill-matching lines come right after the account and trade type lines.
        appendFillMatching(html, record, colors);
        if (record.dollarValueNote != null) {
            appendLabeledLine(html, colors, "Dollar value per point",
                    record.dollarValuePerPoint > 0
                            ? FeeMessages.formatMoney(record.dollarValuePerPoint) + ", " + record.dollarValueNote
                            : record.dollarValueNote);
        }
        // Market context lines need a source; missing individual values show as a dash.
        if (record.marketSource != null) {
            appendNote(html, "Market context from " + record.marketSource
                    + (record.marketTime > 0
                    ? " at " + Instant.ofEpochMilli(record.marketTime).atZone(NEW_YORK_ZONE)
                    .format(TIME_FORMAT) + " ET" : ""));
            appendLabeledLine(html, colors, "Day type", orDash(record.dayType));
            appendLabeledLine(html, colors, "Bias", orDash(LevelLabels.plainLabel(record.bias)));
            appendLabeledLine(html, colors, "Session",
                    orDash(LevelLabels.combinedLabel(record.sessionDetail, record.session)));
            appendLabeledLine(html, colors, "Nearest", orDash(record.nearestLevel));
            // Levels are listed in the record's map order, each with its label and formatted
            // price.
            if (!record.levels.isEmpty()) {
                final List<String> levelTexts = new ArrayList<>();
                for (final Map.Entry<String, Double> level : record.levels.entrySet()) {
                    levelTexts.add(LevelLabels.levelLabel(level.getKey()) + " "
                            + formatPrice(level.getValue(), record.dollarsPerPoint));
                }
                appendLabeledLine(html, colors, "Levels", String.join(" \u00b7 ", levelTexts));
            }
        } else if (record.oldFormatContext) {
            appendLabeledLine(html, colors, "Market context", "saved in an older format, details not shown");
        }
        // The planned R is printed even when it is NaN, as long as scale-outs are flagged as
        // planned.
        if (record.scaleOutsPlanned) {
            appendLabeledLine(html, colors, "Planned R with your scale-outs",
                    formatTwoDecimals(record.plannedRScaleOuts) + " (before fees)");
        }
        // Only shown for a locked plan; a positive or zero change gets an explicit plus sign,
        // while a negative one keeps the minus from formatting.
        if (record.planLocked && Double.isFinite(record.rrChangeSinceLock)) {
            appendLabeledLine(html, colors, "R:R change since you locked the plan",
                    (record.rrChangeSinceLock >= 0 ? "+" : "") + formatTwoDecimals(record.rrChangeSinceLock));
        }
        // Both change lists are empty, and their lines skipped, when the logs are missing or
        // contain nothing that is listed.
        final List<String> planChanges = planChangeLines(record.stopHistory, record.dollarsPerPoint);
        if (!planChanges.isEmpty()) {
            appendLabeledLine(html, colors, "Plan changes", String.join("; ", planChanges));
        }
        final List<String> lockChanges = lockEventLines(record.planEvents, record.dollarsPerPoint);
        if (!lockChanges.isEmpty()) {
            appendLabeledLine(html, colors, "After you locked", String.join("; ", lockChanges));
        }
        // The time is added only when recorded; the source wording depends on the "actual-orders"
        // prefix.
        if (record.planAddedLater) {
            appendLabeledLine(html, colors, "Plan added after the trade closed",
                    (record.planAddedTime > 0
                            ? "at " + Instant.ofEpochMilli(record.planAddedTime).atZone(NEW_YORK_ZONE)
                            .format(TIME_FORMAT) + " ET, " : "")
                            + (record.planAddedSource != null && record.planAddedSource.startsWith("actual-orders")
                            ? "from your recorded orders" : "entered by you"));
        }
        // The first matching case wins: hand entry, then the explicit note, then the watch
        // minutes, then "price not watched".
        appendLabeledLine(html, colors, "After your exit",
                record.enteredByHand ? NOT_RECORDED_BY_HAND_TEXT
                        : record.afterExitNote != null ? record.afterExitNote
                        : record.watchMinutes > 0 ? "price watched for " + record.watchMinutes + " min"
                        : "price not watched");
        // Stop and target moves are listed when there is no stop status or when the plan is
        // locked; otherwise they are left out of the count.
        final String events = eventSummary(record.eventLog, record.stopStatus == null || record.planLocked);
        appendLabeledLine(html, colors, "Recorded events",
                record.enteredByHand ? NONE_BY_HAND_TEXT
                        : events == null ? "not kept for older trades" : events);
        appendLabeledLine(html, colors, "Event notes",
                "right-click an event marker on the chart to add a note or hide it. Show all markup brings hidden marks back.");
        // The risk-neutral source only matters when there are at least two contracts to scale out
        // of.
        if (record.contracts >= 2) {
            appendLabeledLine(html, colors, "Risk neutral measured from",
                    record.riskNeutralFromOrders ? "your scale-out orders" : "the risk neutral line");
        }
        if (record.setupNote != null && !record.setupNote.isEmpty()) {
            appendNote(html, record.setupNote);
        }
        if (record.feeNote != null) {
            appendNote(html, record.feeNote);
        }
        // The count is shown only when positive, with the singular for one change.
        if (record.feeChanges > 0) {
            appendNote(html, "Fee changed " + record.feeChanges + (record.feeChanges == 1 ? " time" : " times"));
        }
        // The rule break section appears whenever a verdict exists, even when nothing was broken.
        if (record.ruleBreaks != null) {
            html.append("<br><font color='").append(colors.headingColor).append("'><b>Rule breaks</b></font><br>");
            // markForceBreaks is true here, so breaking flags get " (grade F)" in the detail view
            // but not in the summary line.
            appendLabeledLine(html, colors, "Broken",
                    record.ruleBreaks.broken.isEmpty() ? "none" : joinRuleLabels(record.ruleBreaks.broken, true));
            if (!record.ruleBreaks.unknown.isEmpty()) {
                appendLabeledLine(html, colors, "Could not check", joinRuleLabels(record.ruleBreaks.unknown, false));
            }
            // Each correction matched to this verdict and grade context is listed with its date,
            // rule and note.
            for (final TradeNotes.Note note : TradeNotes.matchingNotes(
                    record.ruleBreaks, record.gradeContext)) {
                appendNote(html, "Grade corrected by you on "
                        + DATE_FORMAT.format(Instant.ofEpochMilli(note.timestamp).atZone(NEW_YORK_ZONE))
                        + " (" + note.rule.description + "): " + note.note);
            }
        }
        // The review section appears if any one tag is set; setup quality, grade and trigger then
        // show a dash when missing.
        final boolean hasReviewTags = record.setupQuality != null || record.tradeGrade != null
                || record.trigger != null || record.preparednessScores != null || record.errors != null
                || record.emotions != null || record.reviewTargets != null || record.bailReason != null;
        if (hasReviewTags) {
            html.append("<br><font color='").append(colors.headingColor).append("'><b>Review tags</b></font><br>");
            appendLabeledLine(html, colors, "Setup Quality / Trade grade",
                    orDash(record.setupQuality) + " / " + orDash(record.tradeGrade));
            appendLabeledLine(html, colors, "Trigger", orDash(record.trigger));
            if (record.preparednessScores != null) {
                appendLabeledLine(html, colors, "Preparedness / Market alignment / Execution scores",
                        record.preparednessScores);
            }
            if (record.errors != null) {
                appendLabeledLine(html, colors, "Errors", record.errors);
            }
            if (record.emotions != null) {
                appendLabeledLine(html, colors, "Emotions", record.emotions);
            }
            if (record.reviewTargets != null) {
                appendLabeledLine(html, colors, "Targets", record.reviewTargets);
            }
            if (record.bailReason != null) {
                appendLabeledLine(html, colors, "Bail reason", record.bailReason);
            }
        }
        // Notes are escaped first and only then have newlines turned into line breaks, so the
        // inserted tags are not escaped away.
        if (record.notes != null && !record.notes.trim().isEmpty()) {
            html.append("<br><font color='").append(colors.headingColor).append("'><b>Notes</b></font><br>")
                    .append(escapeHtml(record.notes).replace("\n", "<br>")).append("<br>");
        }
        return html.toString();
    }

    /**
     * The rule breaks of the trade in one line, with the flags the trader
     * corrected listed apart; null when no rule was broken.
     */
    static String ruleBreakNote(final TradeRecord record) {
        // Null when there is no verdict or no broken rule.
        if (record.ruleBreaks == null || record.ruleBreaks.broken.isEmpty()) return null;
        // The verdict's list is copied so removing corrected flags does not change the verdict
        // itself.
        final List<RuleBreaks.RuleFlag> active = new ArrayList<>(record.ruleBreaks.broken);
        final List<RuleBreaks.RuleFlag> corrected = new ArrayList<>();
        // A corrected flag leaves the rule break line and moves to the correction line.
        for (final TradeNotes.Note note : TradeNotes.matchingNotes(
                record.ruleBreaks, record.gradeContext)) {
            // remove takes out one occurrence of the flag, and the flag moves to the corrected
            // list.
            active.remove(note.rule);
            corrected.add(note.rule);
        }
        // PAST_PLANNED_EXIT is pulled out so it gets its own sentence and no longer counts among
        // the active breaks.
        final boolean stalePlannedExit = active.remove(
                RuleBreaks.RuleFlag.PAST_PLANNED_EXIT);
        final StringBuilder line = new StringBuilder();
        if (stalePlannedExit) {
            line.append("Historical Planned-exit crossing recorded; it no longer forces a grade. ");
        }
        if (!active.isEmpty()) {
            line.append(active.size() == 1 ? "Rule broken: " : "Rules broken: ")
                    .append(joinRuleLabels(active, false)).append('.');
            // The automatic F is added only when TradeNotes reports rules still missing for this
            // verdict and context.
            if (TradeNotes.hasMissingRules(record.ruleBreaks, record.gradeContext)) {
                line.append(" Trade grade F (automatic).");
            }
            final String followThrough = active.size() == 1
                    ? "the rule break still counts." : "the rule breaks still count.";
            // A loss gets no follow-up sentence; a win and any other outcome say the break still
            // counts.
            if ("win".equals(record.outcome)) {
                line.append(" This trade won, but ").append(followThrough);
            } else if (!"loss".equals(record.outcome)) {
                line.append(" This trade broke even, but ").append(followThrough);
            }
        }
        // Corrections are appended after a space when the line already has text.
        if (!corrected.isEmpty()) {
            if (line.length() > 0) line.append(' ');
            line.append(corrected.size() == 1
                    ? "Flag corrected by you: " : "Flags corrected by you: ")
                    .append(joinRuleLabels(corrected, false)).append('.');
        }
        return line.toString();
    }

    /**
     * Labels are joined with "; " in the order given.
     */
    private static String joinRuleLabels(final List<RuleBreaks.RuleFlag> flags,
                                          final boolean markForceBreaks) {
        final StringBuilder text = new StringBuilder();
        for (final RuleBreaks.RuleFlag flag : flags) {
            if (text.length() > 0) text.append("; ");
            text.append(flag.description);
            // A historical observation never carries an automatic grade.
            if (flag == RuleBreaks.RuleFlag.PAST_PLANNED_EXIT) {
                text.append(" (historical observation; no automatic grade)");
            } else if (markForceBreaks && flag.isBreak()) {
                text.append(" (grade F)");
            }
        }
        return text.toString();
    }

    /** Plan changes as review strings — both endpoints exactly as recorded. */
    public static List<String> planChangeLines(final String log, final double dollarsPerPoint) {
        // Signals are merged before listing, and only STOP, TARGET and SIZE kinds produce lines;
        // any other kind is skipped.
        final List<String> lines = new ArrayList<>();
        for (final TradeEvents.Signal signal : TradeEvents.mergeSignals(TradeEvents.parseSignals(log))) {
            // A time of zero or less leaves the time off rather than showing an epoch time.
            final String time = signal.timeMs > 0
                    ? " at " + Instant.ofEpochMilli(signal.timeMs).atZone(NEW_YORK_ZONE)
                    .format(TIME_FORMAT) + " ET" : "";
            if ("STOP".equals(signal.kind)) {
                lines.add("Stop moved " + formatPrice(signal.fromValue, dollarsPerPoint)
                        + " \u2192 " + formatPrice(signal.toValue, dollarsPerPoint) + time);
            } else if ("TARGET".equals(signal.kind)) {
                lines.add("Target moved " + formatPrice(signal.fromValue, dollarsPerPoint)
                        + " \u2192 " + formatPrice(signal.toValue, dollarsPerPoint) + time);
            } else if ("SIZE".equals(signal.kind)) {
                // Sizes are rounded to whole contracts, so 1.0 to 3.0 prints "Contracts changed 1
                // → 3".
                lines.add("Contracts changed " + Math.round(signal.fromValue)
                        + " \u2192 " + Math.round(signal.toValue) + time);
            }
        }
        return lines;
    }

    /**
     * The plan's lock actions as review strings, e.g. {@code "Locked
     * automatically at 14:32 ET, price 5114.75"}.
     */
    public static List<String> lockEventLines(final String events, final double dollarsPerPoint) {
        // Lines follow the order of the parsed lock history.
        final List<String> lines = new ArrayList<>();
        for (final LockHistory.LockEvent event : LockHistory.parse(events)) {
            // The price is appended only when the event carries a finite value.
            final String time = " at " + Instant.ofEpochMilli(event.timestamp)
                    .atZone(NEW_YORK_ZONE).format(TIME_FORMAT) + " ET"
                    + (Double.isFinite(event.value)
                    ? ", price " + formatPrice(event.value, dollarsPerPoint) : "");
            switch (event.type) {
                case LOCK:
                    lines.add("Locked" + time);
                    break;
                case AUTOLOCK:
                    lines.add("Locked automatically" + time);
                    break;
                case RELOCK:
                    lines.add("Re-locked" + time);
                    break;
                // A Planned exit event puts its value in the sentence itself, so it does not use
                // the price suffix.
                case PLANNED_EXIT:
                    lines.add("Planned exit moved to " + formatPrice(event.value, dollarsPerPoint)
                            + " at " + Instant.ofEpochMilli(event.timestamp)
                            .atZone(NEW_YORK_ZONE).format(TIME_FORMAT) + " ET");
                    break;
                default:
                    // Any other event type is reported as a change in runner count.
                    lines.add("Runners " + event.fromRunner + " \u2192 " + event.toRunner + time);
                    break;
            }
        }
        // Events the history could not keep are reported as one count at the end.
        final int dropped = LockHistory.parseDropped(events);
        if (dropped > 0) {
            lines.add(dropped + (dropped == 1 ? " earlier change not kept" : " earlier changes not kept"));
        }
        return lines;
    }

    /** The event summary with stop and target moves counted. */
    static String eventSummaryWithMoves(final String eventLog) {
        // Always includes stop and target moves in the count and list.
        return eventSummary(eventLog, true);
    }

    /**
     * "7 (entry, 1 exit and 2 stop moves)" — the number of recorded events and
     * what they were. Stop and target moves are left out, and not counted,
     * unless {@code listMovesInThisView} is set. Null when the log is missing
     * or unreadable.
     */
    static String eventSummary(final String eventLog, final boolean listMovesInThisView) {
        // A missing log or a parse failure returns null, which the caller shows as "not kept for
        // older trades".
        if (eventLog == null) return null;
        final List<FloorEstimator.ProtectionEvent> timeline;
        try {
            timeline = FloorEstimator.parseEvents(eventLog);
        } catch (RuntimeException invalid) {
            return null;
        }
        int entries = 0;
        int exits = 0;
        int stopMoves = 0;
        int targetMoves = 0;
        int resizes = 0;
        int hidden = 0;
        for (FloorEstimator.ProtectionEvent event : timeline) {
            // Moves are counted as hidden first, so when they are left out they drop from both the
            // list and the total.
            final boolean isMove = "STOP_MOVE".equals(event.automaticClass)
                    || "TARGET_MOVE".equals(event.automaticClass);
            if (isMove && !listMovesInThisView) {
                hidden++;
            } else if ("ENTRY".equals(event.automaticClass)) {
                entries++;
            } else if ("EXIT".equals(event.automaticClass)) {
                exits++;
            } else if ("STOP_MOVE".equals(event.automaticClass)) {
                stopMoves++;
            } else if ("TARGET_MOVE".equals(event.automaticClass)) {
                targetMoves++;
            } else {
                // Any class other than entry, exit or move is counted as a size change.
                resizes++;
            }
        }
        final List<String> parts = new ArrayList<>();
        if (entries > 0) {
            parts.add(entries == 1 ? "entry" : entries + " entries");
        }
        if (exits > 0) {
            parts.add(exits == 1 ? "1 exit" : exits + " exits");
        }
        if (stopMoves > 0) {
            parts.add(stopMoves == 1 ? "1 stop move" : stopMoves + " stop moves");
        }
        if (targetMoves > 0) {
            parts.add(targetMoves == 1 ? "1 target move" : targetMoves + " target moves");
        }
        if (resizes > 0) {
            parts.add(resizes == 1 ? "1 size change" : resizes + " size changes");
        }
        // Parts are joined with commas and a final "and"; a log of an entry, two moves and two
        // exits, with moves hidden, gives "3 (entry and 2 exits)".
        String what = (parts.size() <= 1)
                ? String.join("", parts)
                : String.join(", ", parts.subList(0, parts.size() - 1))
                + " and " + parts.get(parts.size() - 1);
        // The total is the timeline size minus the hidden moves; with no parts only the number is
        // returned.
        return timeline.size() - hidden + (what.isEmpty() ? "" : " (" + what + ")");
    }

    // — formatting helpers —

    private static void appendLabeledLine(final StringBuilder html,
                                          final ColorScheme colors,
                                          final String label, final String value) {
        // Both the label and the value are escaped, and only the label takes the heading color.
        html.append("<font color='").append(colors.headingColor).append("'>")
                .append(escapeHtml(label)).append(":</font> ")
                .append(escapeHtml(value)).append("<br>");
    }

    /**
     * Plain escaped text in the surrounding default color.
     */
    private static void appendNote(final StringBuilder html, final String text) {
        html.append(escapeHtml(text)).append("<br>");
    }

    private static String colorSpan(final ColorScheme colors, final String text) {
        return "<font color='" + colors.textColor + "'>" + escapeHtml(text) + "</font>";
    }

    /**
     * Only exactly one gets the singular, so 0 reads "0 contracts".
     */
    static String contractsText(final int contracts) {
        return contracts + (contracts == 1 ? " contract" : " contracts");
    }

    /**
     * Non-finite targets are skipped, so a list of all NaN values gives an empty string.
     */
    static String formatTargetPrices(final double[] targets, final double dollarsPerPoint) {
        final List<String> formatted = new ArrayList<>();
        for (final double target : targets) {
            if (Double.isFinite(target)) formatted.add(formatPrice(target, dollarsPerPoint));
        }
        return String.join(", ", formatted);
    }

    /**
     * The 1-based position of the price among the recorded targets, 0 when
     * it is none of them. Matched within half a tick.
     */
    static int matchingTargetIndex(final double[] targets, final double price,
                                    final double dollarsPerPoint) {
        // A null target list never matches, so the fill reads as a limit order.
        if (targets == null) return 0;
        for (int i = 0; i < targets.length; i++) {
            if (Double.isFinite(targets[i])
                    && Math.abs(targets[i] - price) <= priceTolerance(dollarsPerPoint)) {
                // The result is one-based, so 0 can mean no match.
                return i + 1;
            }
        }
        return 0;
    }

    /** The price matching threshold: half a tick, or 1e-9 when the tick is unknown. */
    static double priceTolerance(final double tick) {
        // The tiny fallback makes matching nearly exact when the tick is zero, negative or not
        // finite.
        return Double.isFinite(tick) && tick > 0 ? tick * 0.5 : 1e-9;
    }

    /** Formats a price with the tick's decimal places — minimum 2, maximum 8. */
    public static String formatPrice(final double price, final double dollarsPerPoint) {
        // A non-finite price prints as an em dash instead of "NaN".
        if (!Double.isFinite(price)) return "\u2014";
        int decimals = 2;
        if (Double.isFinite(dollarsPerPoint) && dollarsPerPoint > 0) {
            // The tick's scale sets the decimals: 0.25 gives 2, 0.0001 gives 4, and 12.5 or 50
            // fall to the minimum of 2.
            decimals = Math.max(2, Math.min(8,
                    BigDecimal.valueOf(dollarsPerPoint).stripTrailingZeros().scale()));
        }
        return String.format(Locale.ROOT, "%." + decimals + "f", price);
    }

    static String formatTwoDecimals(final double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private static void appendFillMatching(final StringBuilder html,
                                           final TradeRecord record,
                                           final ColorScheme c) {
        // The first line is always shown, even when no method was recorded.
        appendLabeledLine(html, c, "Fill matching",
                "AVERAGE".equals(record.fillMethod) ? "Average price"
                        : "FIFO".equals(record.fillMethod) ? "FIFO (oldest entry first)"
                        : record.fillMethod == null ? "Not recorded for this trade"
                        : "Recorded method is not understood");
        // Without a recorded method the scope, risk and per-exit lines are not shown.
        if (record.fillMethod == null) return;
        appendLabeledLine(html, c, "Matching scope",
                "Pipper\u2019s observed fills within this logical trade; not a broker or tax-lot report.");
        appendLabeledLine(html, c, "Position and risk",
                "The position average, plan, R, risk-neutral guide and MAE/MFE keep their existing reference prices.");
        // No exits means there are no per-exit facts to list.
        if (record.exits == null || record.exits.isEmpty()) {
            appendLabeledLine(html, c, "Matched exits", "No per-exit matching facts were recorded.");
            return;
        }
        // At most 12 exits are listed; the rest are only counted.
        int shown = 0;
        // total counts every exit with matching facts, including those past the display limit.
        int total = 0;
        for (final FillRecord.Fill exit : record.exits) {
            // Exits without matching facts are neither shown nor counted.
            if (exit == null || exit.context == null) continue;
            total++;
            // The post-increment lets the first twelve counted exits through, values 0 to 11; the
            // thirteenth sees 12 and is only counted.
            if (shown++ >= 12) continue;
            final MatchResult m = exit.context;
            // An unmatched exit shows its own message or a generic one; a matched exit lists the
            // entry, the gross for this fill, the running total and what remains open.
            final String text = !m.matched
                    ? (m.message == null ? "Matching unavailable" : m.message)
                    : "Matched entry " + formatPrice(m.entryPrice, record.dollarsPerPoint)
                    + " \u00b7 gross " + formatSignedAmount(m.realizedPnl)
                    + " pt across " + exit.quantity + " contracts"
                    + " \u00b7 banked " + formatSignedAmount(m.totalRealizedPnl)
                    + " pt in this trade"
                    + " \u00b7 remaining " + m.openQuantity
                    + (m.openQuantity == 0 ? " (flat)"
                    : " at " + formatPrice(m.avgPriceRemaining, record.dollarsPerPoint));
            // Exits are labeled by their recorded index, not by their position in this loop.
            appendLabeledLine(html, c, "Exit " + exit.index + " matching", text);
        }
        // Reached when exits exist but none carries matching facts.
        if (total == 0) {
            appendLabeledLine(html, c, "Matched exits", "Not recorded for the saved exits.");
        }
        // Example: 15 counted exits show 12 lines and "3 further saved exits".
        if (total > 12) {
            appendLabeledLine(html, c, "More matched exits",
                    (total - 12) + " further saved exits are included in the export.");
        }
        appendLabeledLine(html, c, "Matching coverage",
                "Only saved exit slices are shown; missing or capped history is not reconstructed."
                        + " Values are gross, before fees.");
    }

    /**
     * Zero and positive values get a plus sign: 1.5 gives "+1.50" and -2.25 gives "-2.25"; -0.004
     * gives "-0.00", because the sign comes from the unrounded value.
     */
    static String formatSignedAmount(final double value) {
        return (value >= 0 ? "+" : "-") + formatTwoDecimals(Math.abs(value));
    }

    /** Capitalizes the first letter; a null or empty argument yields an empty string. */
    private static String capitalize(final String value) {
        // Only the first character changes; the rest is kept as written.
        if (value == null || value.isEmpty()) return "";
        return Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }

    /**
     * Null and blank values show as an em dash; other values are trimmed.
     */
    private static String orDash(final String value) {
        return value == null || value.trim().isEmpty() ? "\u2014" : value.trim();
    }

    /**
     * The five characters that matter in HTML text and attributes are replaced by entities, and
     * null becomes an empty string.
     */
    static String escapeHtml(final String text) {
        if (text == null) return "";
        // The extra capacity leaves room for a few entities before the builder has to grow.
        final StringBuilder escaped = new StringBuilder(text.length() + 8);
        for (int i = 0; i < text.length(); i++) {
            final char ch = text.charAt(i);
            switch (ch) {
                case '&':  escaped.append("&amp;");  break;
                case '<':  escaped.append("&lt;");   break;
                case '>':  escaped.append("&gt;");   break;
                case '"':  escaped.append("&quot;"); break;
                case '\'': escaped.append("&#39;");  break;
                default:   escaped.append(ch);        break;
            }
        }
        return escaped.toString();
    }

    /** Parameter object for the summary's inputs. */
    public static final class TradeRecordBuilder {
        /**
         * Fields are public and set directly; values left unset keep their defaults, which the
         * record reads as not recorded.
         */
        public String symbol;
        public boolean isLong;
        public int contracts;
        public long entryMillis;
        public long exitMillis;
        public String outcome;
        public double pointResult;
        /**
         * NaN rather than 0, because zero gross dollars is a real result.
         */
        public double grossDollars = Double.NaN;
        public FeeMessages.FeeMessage remark;
        public double dollarsPerPoint;
        public double entryPrice;
        public double exitPrice;
        public boolean hasOrders;
        /**
         * NaN marks an unknown stop; 0 could be read as a price.
         */
        public double stopPrice = Double.NaN;
        public double[] targetPrices;
        public boolean planLocked;
        public long planLockMillis;
        /**
         * Plan prices default to NaN, so an unset plan entry or stop is not printed.
         */
        public double planEntry = Double.NaN;
        public double planStop = Double.NaN;
        public double[] planTargets;
        public int planContracts;
        public double fallbackStop = Double.NaN;
        public double singleTarget = Double.NaN;
        public String stopHistory;
        public List<FillRecord.Fill> exits;
        public String exitReason;
        public String eventLog;
        public TradeOutcomes.OutcomeSummary exitFills;
        public int fillCount;
        /**
         * An empty label is the default, so the R line has no prefix unless one is set.
         */
        public String achievedRLabel = "";
        public double achievedR = Double.NaN;
        public String rNote;
        public boolean scaleOutsPlanned;
        public double plannedRScaleOuts = Double.NaN;
        public double mae;
        public double mfe;
        /**
         * NaN switches the capture line to its not-available wording.
         */
        public double captureRatio = Double.NaN;
        public String captureNote;
        public boolean riskNeutralReached;
        public boolean riskNeutralFromOrders;
        public String setupNote;
        public String accountMode;
        public String accountName;
        public String accountDetail;
        public String recordedIn;
        public String tradeType;
        public String fillMethod;
        public double dollarValuePerPoint;
        public String dollarValueNote;
        public boolean dollarsUnknown;
        public String setupName;
        public String setupDefinition;
        public String marketSource;
        public long marketTime;
        public String dayType;
        public String bias;
        public String session;
        public String sessionDetail;
        public String nearestLevel;
        public Map<String, Double> levels;
        public boolean oldFormatContext;
        /**
         * NaN keeps the R:R change line hidden until a value is set.
         */
        public double rrChangeSinceLock = Double.NaN;
        public boolean planAddedLater;
        public long planAddedTime;
        public String planAddedSource;
        public boolean enteredByHand;
        public RuleBreaks.RuleVerdict ruleBreaks;
        public String gradeContext;
        public int watchMinutes;
        public String feeNote;
        public int feeChanges;
        public String afterExitNote;
        public ExitOutcomes.Outcome stopStatus;
        public String planEvents;
        public PlannedExit planData;
        public String setupQuality;
        public String tradeGrade;
        public String trigger;
        public String preparednessScores;
        public String errors;
        public String emotions;
        public String reviewTargets;
        public String bailReason;
        public String notes;

        /**
         * Each call makes a new record with its own copies of the arrays, list and map, so the
         * builder can be changed and reused afterwards.
         */
        public TradeRecord build() {
            return new TradeRecord(this);
        }
    }
}

package com.calnera.bookmap.pipper.whatif;

import java.util.Locale;
import java.util.function.UnaryOperator;

/** Format helpers and report text for the What-If panels. */
public final class WhatIfText {

    public static final String whatIfNote =
            "See how your numbers change if you leave some trades out. Your trades are never changed.";
    public static final String statsFilterHint = "Uses the Stats filter bar above (period, session, instrument)";
    static final String includedTradesFormat = "Trades included: %s (follows your Show boxes)";
    static final String preTagOneNote =
            "Includes 1 trade recorded before Pipper tagged Live, Sim or Replay.";
    static final String preTagCountFormat =
            "Includes %d trades recorded before Pipper tagged Live, Sim or Replay.";
    public static final String pnlLabel = "P&L:";
    public static final String grossLabel = "Gross";
    public static final String netLabel = "Net";
    public static final String pickToLeaveOutHint = "Pick trades to leave out below.";
    /**
     * The arguments are count left out, total trades, then the already formatted P&L change.
     */
    static final String leaveOutChangeFormat = "Leaving out %d of %d trades \u00b7 P&L change %s";
    static final String leaveOutZeroFormat =
            "Leaving out 0 of %d trades";
    public static final String noTradesMatch = "No trades match the current filters.";
    public static final String clearPicks = "Clear picks";
    public static final String yourTrades = "Your trades";
    public static final String arrow = "\u2192";
    public static final String toLabel = "to";
    public static final String withoutThem = "Without them";
    public static final String notAvailable = "not available";
    public static final String needsFees = "needs fees";
    static final String fromTradesFormat = "From %d of %d trades.";
    public static final String pickOneInstrument = "Pick one instrument";
    public static final String whatIfDisclaimer = "What if, not a forecast. Leaving trades out recounts your own trades;"
            + " trades you might have taken instead are not counted.";
    public static final String whatIfError = "What-If numbers could not be counted. The details are in Diagnostics.";

    /** Major-statistic row labels, in table order. */
    public static final String[] statColumnNames = {
            "Trades", "Win rate", "P&L", "Max drawdown", "Profit factor",
            "Expectancy", "Avg R", "Risk-neutral rate", "Full-stop rate",
            "Avg win", "Avg loss", "Avg stop", "Risk per trade"};

    public static final String upTriangle = "\u25b2";
    /**
     * The two triangle characters are plain text, sent to the UI as they stand.
     */
    public static final String downTriangle = "\u25bc";

    public static final String removeErrorTagsLabel = "Remove error tags:";
    public static final String errorTagPickNote =
            "A trade with two picked tags is left out once.";
    /**
     * The arguments are count, winners, losers, then the formatted P&L. The one-trade form below
     * drops the count because the text already says 1.
     */
    static final String leavesOutFormat = "Leaves out %d trades: %d winners, %d losers \u00b7 their P&L %s";
    static final String leavesOutNone = "Leaves out 0 trades";
    static final String leavesOutOneFormat = "Leaves out 1 trade: %d winners, %d losers \u00b7 their P&L %s";
    static final String breakEvenSuffixFormat = " \u00b7 %d break-even";
    public static final String twoRowsNote =
            "A trade picked by two rows counts in each row, and once in the total.";
    public static final String removeEmotionsLabel = "Remove emotions:";
    static final String otherEmotionFormat = "%d of these trades also carry an emotion you did not pick.";
    public static final String minimumGradeLabel = "Minimum grade:";
    /**
     * The order is read by index: a stored grade value of 2 shows "B or better".
     */
    public static final String[] gradeOptions = {"All", "C or better", "B or better", "A or better"};
    static final String noGradeFormat = "%d trades have no grade and are kept.";
    public static final String removeSetupsLabel = "Remove setups:";
    public static final String noSetup = "No setup";
    public static final String timeOfDayLabel = "Time of day:";
    public static final String any = "Any";
    public static final String rangeTo = "to";
    public static final String etEntryTimeLabel = "ET (entry time)";
    static final String noEntryTimeFormat = "%d trades have no entry time and are kept.";
    public static final String daysLabel = "Days:";
    public static final String skipByClicking = "(skip by clicking)";
    static final String dayRowFormat = "%s \u00b7 %d trades \u00b7 %s \u00b7 %s";
    public static final String daysFollowCalendar =
            "Days follow the Calendar: the ET date each trade closed.";
    static final String noCloseTimeFormat = "%d trades have no close time and are kept.";
    public static final String sessionLabel = "Session:";
    /**
     * The order is read by index: a stored session value of 1 shows "RTH only".
     */
    public static final String[] sessionOptions = {"Both", "RTH only", "ETH only"};
    static final String sessionUnplacedFormat =
            "Uses your Session hours. %d trades could not be placed and are kept.";
    static final String rthEthFormat =
            "RTH: %d trades \u00b7 %s \u00b7 %s   ETH: %d trades \u00b7 %s \u00b7 %s";
    public static final String entryTriggerLabel = "Entry trigger:";
    static final String removeAgainstBiasFormat = "Remove trades against the day's bias (%d)";
    static final String biasSourceNote =
            "Bias is yours when set, otherwise ForeSight's. %d trades have no bias and are kept.";
    public static final String dailyLossLimitLabel = "Daily loss limit:";
    public static final String dollarSign = "$";
    static final String useLimitDollarFormat = "Use my limit (%s)";
    public static final String percentSign = "%";
    static final String useLimitPercentFormat = "Use my limit (%s of each day's starting balance)";
    static final String daysManyNoBalanceNote =
            "%d days can't be checked: no starting balance was saved for them.";
    static final String daysOneNoBalanceNote = "1 day can't be checked: no starting balance was saved for it.";
    /**
     * The arguments are days stopped, days counted, later trades left out, then their formatted
     * P&L.
     */
    static final String stopsDaysFormat =
            "Stops %d of %d days \u00b7 leaves out %d later trades \u00b7 their P&L %s";
    static final String daysUncheckedNoValueFormat = "%d days can't be checked: a trade on them has no %s value.";
    static final String daysUncheckedNoTimeFormat =
            "%d days can't be checked: a trade on them has no entry or close time.";
    public static final String limitNeverReachedNote =
            "This limit is never reached on these trades.";
    public static final String limitOrderNote =
            "Checked after the picks above, in the order trades closed. A trade already open stays.";
    static final String feesFormat = "Fees in these trades: %s %s %s";

    public static final String tradeDifferentSize = "Trade a different size (simulated)";
    /**
     * Index 0 is Sunday; day labels in optionLabel wrap their number with % 7 to reach this array.
     */
    public static final String[] weekdayNames = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
    static final String managedDifferently = "Managed differently (simulated)";
    static final String managedDifferentlyNote =
            "Each row recounts your recorded trades as if they were managed that way.";
    static final String tighterStopPrefix = "Tighter stop: at most";
    static final String pointsUnit = "points";
    static final String coverAtRiskNeutral = "Cover at risk neutral";
    static final String sameSizeLabel = "Same size on every trade:";
    static final String contractsUnit = "contracts";
    static final String netNeedsFeeNote = "Net needs a fee per contract; the size row uses Gross.";
    static final String stopsFillNote =
            "Stops fill at their price; risk neutral fills on touch.";

    /**
     * sectionNames and sectionDescriptions both hold ten entries, one description for each name in
     * the same order. Keep them matched when adding or moving a section.
     */
    static final String[] sectionNames = {"Error tags", "Emotions",
            "Grade, setups and bias", "Session, time and days",
            "Entry trigger", "Assumed changes", "Size",
            "Tighter stop and risk neutral", "Daily loss limit",
            "Missed trades added"};
    static final String[] sectionDescriptions = {
            "Leave out trades by the error tags on them.",
            "Leave out trades by the emotions you tagged.",
            "Keep a minimum grade, or leave out setups or trades against the day's bias.",
            "Leave out a session, a time of day or whole days.",
            "Leave out trades by how you entered.",
            "Each dial assumes a change you set. Every card it changes says assumed.",
            "Trade a different size (simulated)",
            "Each row recounts your recorded trades as if they were managed that way.",
            "Stop counting a day once its losses reach a limit.",
            "Adds the misses the Missed tab shows, each on its own plan, after every pick above."};
    static final String daysBiasLabel = "Day's bias";
    static final String timeOfDayEtLabel = "Time of day (ET entry time)";
    static final String earliestEntryLabel = "Earliest entry";
    static final String latestEntryLabel = "Latest entry";
    static final String tighterStopAtMostLabel = "Tighter stop, at most";
    static final String offLabel = "Off";
    static final String[] whatStopChangesOptions =
            {"Full stops cut", "Error losses cut", "Winners larger", "Losses into the average win"};
    static final String noWinnerNote = "No winner to take the average from.";
    static final String assumedWord = "assumed";
    static final String includesAssumedNote = "Includes assumed changes.";
    static final String whatStopChangesLabel = "What the stop changes";
    static final String noLimitLabel = "No limit";
    static final String setupsLabel = "Setups";
    static final String reasonsLabel = "Reasons";
    static final String missedReasonsNote = "A miss with two picked reasons is added once.";
    static final String missedAddedNote = "Added after every pick above and never sized."
            + " Win or loss on the cards follows the money, as for every trade.";
    static final String optimizeLabel = "Optimize";
    static final String largestChangesLabel = "Largest measured changes";
    static final String applyLabel = "Apply";
    static final String applyAllLabel = "Apply all";

    static final String dismissLabel = "Dismiss";
    static final String removeLabel = "Remove";
    static final String undoOptimizeLabel = "Undo Optimize";
    static final String undoOptimizeNote =
            "Takes out only what Optimize applied; your own picks stay.";
    static final String noSinglePickNote = "No single pick raises P&L on these trades.";
    static final String skipHoursLabel = "Skip hours";
    static final String combinedLabel = "Combined, all applied";
    static final String copyReportLabel = "Copy report";
    static final String reportCopiedNote = "Report copied.";
    static final String reportCopyFailedNote = "The report could not be copied.";
    static final String combinedFigureNote = "The combined figure is one run of what Apply all sets, with everything"
            + " else you set; a trade two picks match counts once.";

    /**
     * Only static members; no instances.
     */
    private WhatIfText() {}

    /** A money figure, the minus sign in front of the dollar sign. */
    static String formatMoney(double value) {
        if (!Double.isFinite(value)) {
            return notAvailable;
        }
        // The sign is taken apart from the amount so the minus comes before the dollar sign:
        // -1234.5 shows "-$1,234.50". Locale.US fixes the comma grouping and the dot decimal
        // whatever the machine locale is.
        return String.format(Locale.US, "%s$%,.2f", value < 0 ? "-" : "", Math.abs(value));
    }

    /** A difference: a plus sign on gains, then the money; anything under half a cent shows as zero. */
    static String formatSignedMoney(double value) {
        if (!Double.isFinite(value)) {
            return notAvailable;
        }
        String sign;
        // Only gains above 0.004 get a plus sign. Zero, negatives and anything at or under 0.004
        // get none, and formatMoney adds the minus itself.
        if (value > 0.004) {
            sign = "+";
        } else {
            sign = "";
            // A negative value under half a cent becomes zero here. Otherwise formatMoney would
            // still see value < 0 and print "-$0.00"; for example -0.003 shows as "$0.00".
            value = Math.abs(value) < 0.005 ? 0 : value;
        }
        return sign + formatMoney(value);
    }

    /** A percentage stored as a fraction (0.62 shows 62.0%). */
    static String formatPercent(double fraction) {
        // A non-finite fraction, such as a win rate with no trades, shows "not available".
        return Double.isFinite(fraction)
                ? String.format(Locale.US, "%.1f%%", fraction * 100.0) : notAvailable;
    }

    /** A plain ratio that is not a percent, to two decimals. */
    static String formatDecimal(double value) {
        return Double.isFinite(value) ? String.format(Locale.US, "%.2f", value) : notAvailable;
    }

    static String formatRMultiple(double value) {
        return Double.isFinite(value) ? String.format(Locale.US, "%.2fR", value) : notAvailable;
    }

    /** A point measure shows points, not dollars. */
    static String formatPoints(double value) {
        return Double.isFinite(value) ? String.format(Locale.US, "%.2f pts", value) : notAvailable;
    }

    /** One value in its own unit: a count, a percent, a ratio, an R multiple, points or dollars. */
    static String formatByKind(Summary.Unit kind, double value) {
        switch (kind) {
            case COUNT:
                // Counts are rounded to a whole number with grouping, so 1234.6 shows "1,235".
                return Double.isFinite(value)
                        ? String.format(Locale.US, "%,d", Math.round(value)) : notAvailable;
            case PERCENT:
                return formatPercent(value);
            case RATIO:
                return formatDecimal(value);
            case R:
                return formatRMultiple(value);
            case POINTS:
                return formatPoints(value);
            // Every unit not listed above, money included, falls through to dollars.
            default:
                return formatMoney(value);
        }
    }

    /** A difference in its unit, sign dropped (the card names the direction). */
    static String formatAbsByKind(Summary.Unit kind, double value) {
        // The sign is dropped before formatting, so -3 trades shows "3"; the caller names the
        // direction.
        return formatByKind(kind, Math.abs(value));
    }

    /** True when a difference in this unit rounds to zero in its own formatter (counts show {@code 0}, not {@code $0.00}). */
    static boolean isZeroByKind(Summary.Unit kind, double difference) {
        // Zero means "shows as zero in this unit", not exactly 0. A count of 0.4 rounds to "0",
        // and 0.004 dollars shows as "$0.00", so both count as zero. A non-finite difference
        // formats as "not available", which never equals the zero text, so it is never zero.
        return formatAbsByKind(kind, difference).equals(formatByKind(kind, 0));
    }

    /** The line naming which trades are included. */
    static String trackedTradesText(String trades) {
        // A null list prints as an empty gap rather than the word "null".
        return String.format(Locale.US, includedTradesFormat,
                trades == null ? "" : trades);
    }

    /** The note on trades recorded before Pipper tagged them, singular for one. */
    static String preTagText(int count) {
        // The one-trade sentence is its own constant, since the plural template would read "1
        // trades".
        return count == 1 ? preTagOneNote
                : String.format(Locale.US, preTagCountFormat, count);
    }

    static String fromTradesText(int included, int total) {
        return String.format(Locale.US, fromTradesFormat, included, total);
    }

    /** "Leaving out N of M trades · P&L change ±$" for an exclusion panel's row. */
    static String leaveOutChangeText(int excluded, int trades,
                                     Summary.MetricRow pnlRow, boolean netView) {
        // With nothing left out, the P&L row is not read at all.
        if (excluded == 0) {
            return String.format(Locale.US, leaveOutZeroFormat, trades);
        }
        double change = pnlRow.difference();
        // A non-finite change reads "needs fees" only when the row's own formatted value, in
        // either of the two forms formatValue gives for it, already says so. Any other non-finite
        // change reads "not available".
        boolean feesMissing = needsFees.equals(WhatIfCardsPanel.formatValue(pnlRow, false, netView))
                || needsFees.equals(WhatIfCardsPanel.formatValue(pnlRow, true, netView));
        String figure = Double.isFinite(change) ? formatSignedMoney(change)
                : (feesMissing ? needsFees : notAvailable);
        return String.format(Locale.US, leaveOutChangeFormat, excluded, trades, figure);
    }

    /** Line for one option: count · winners and losers · P&L of the trades it leaves out. */
    static String leaveOutSummary(TradeStats removed, boolean needsNet) {
        // An option that leaves nothing out skips the winner and loser counts entirely.
        if (removed.getCount() == 0) {
            return String.format(Locale.US, leavesOutNone);
        }
        // With no trade carrying a P&L, the figure reads "needs fees" when Net was asked for, and
        // "not available" otherwise.
        String pnl = removed.getPnlCount() > 0
                ? formatSignedMoney(removed.getPnlSum()) : (needsNet ? needsFees : notAvailable);
        String line = removed.getCount() == 1
                ? String.format(Locale.US, leavesOutOneFormat, removed.getWins(), removed.getLosses(), pnl)
                : String.format(Locale.US, leavesOutFormat, removed.getCount(), removed.getWins(),
                removed.getLosses(), pnl);
        // A break-even is neither a winner nor a loser, so it is named or the counts would not add up.
        return removed.getBreakevens() > 0
                ? line + String.format(Locale.US, breakEvenSuffixFormat, removed.getBreakevens()) : line;
    }

    /** Label: name · count · the P&L that option's trades carry. */
    static String labelWithStats(String label, TradeStats trades) {
        return label + " \u00b7 " + trades.getCount() + " \u00b7 "
                + formatSignedMoney(trades.getPnlSum());
    }

    /** The Leave-out row label: trades · win rate · P&L. */
    static String labelWithCounts(String label, TradeStats trades) {
        return String.format(Locale.US, "%s \u00b7 %d trades \u00b7 %s \u00b7 %s",
                label, trades.getCount(), formatPercent(trades.getWinRate()),
                formatSignedMoney(trades.getPnlSum()));
    }

    /** A count, spelled right: formats a template whose counts read "${n} trade" or "${n} trades". */
    static String pluralizedText(String template, int count) {
        if (count == 1) {
            // Only a count of exactly 1 needs the singular rewrite; every other count keeps the
            // template's plural.
            return fixSingularText(String.format(Locale.US, template, count));
        }
        return String.format(Locale.US, template, count);
    }

    /** A count that reaches a template some other way still has to read "1 trade", not "1 trades". */
    static String fixSingularText(String sentence) {
        // Order matters here: the two sentences whose verbs must also change ("have ... are kept"
        // becoming "has ... is kept") are rewritten first, because the generic "1 trades" rule
        // after them would remove the text they match. The lookbehind stops a 1 that ends a longer
        // number from matching, so "11 trades" and "21 days" stay as they are. The greedy (.*)
        // reaches to the last "and are kept" in the sentence.
        return sentence
                .replaceAll("(?<![0-9,])1 trades have (.*) and are kept", "1 trade has $1 and is kept")
                .replaceAll("(?<![0-9,])1 trades could not be placed and are kept",
                        "1 trade could not be placed and is kept")
                .replaceAll("(?<![0-9,])1 trades", "1 trade")
                .replaceAll("(?<![0-9,])1 days", "1 day");
    }

    /** RTH/ETH comparison: "RTH: N trades · WR · P&L   ETH: N trades · WR · P&L". */
    static String rthEthText(TradeStats rth, TradeStats eth) {
        return String.format(Locale.US, rthEthFormat,
                rth.getCount(), formatPercent(rth.getWinRate()), formatSignedMoney(rth.getPnlSum()),
                eth.getCount(), formatPercent(eth.getWinRate()), formatSignedMoney(eth.getPnlSum()));
    }

    /** Offer checkbox label for a whole-dollar limit. */
    static String useLimitDollarsText(int dollars) {
        return String.format(Locale.US, useLimitDollarFormat, formatMoney((double) dollars));
    }

    /**
     * Offer checkbox label for one limit. Dollars show the amount; a percent rule shows the rule
     * itself, measured against each day's starting balance.
     */
    static String useLimitOption(TradeFilter.Limit limit) {
        if (limit.isPercent()) {
            // The percent sign comes from percentText's result, not the template. That is why the
            // template needs no %% escape: 5 reads "Use my limit (5% of each day's starting
            // balance)".
            return String.format(Locale.US, useLimitPercentFormat, percentText(limit.getValue()));
        }
        return String.format(Locale.US, useLimitDollarFormat, formatMoney(limit.getValue()));
    }

    /** "5" or "2.5", never "5.00": a rule is read the way it is written. */
    static String percentText(double percent) {
        // Two decimals first, then trailing zeros, then a bare dot. So 5 gives "5.00", then "5.",
        // then "5"; 2.5 gives "2.5". The zeros of 10 or 100 survive because the two decimals
        // always put a dot after them.
        String text = String.format(Locale.US, "%.2f", percent)
                .replaceAll("0+$", "").replaceAll("\\.$", "");
        return text + "%";
    }

    /** The limit line: days stopped, and the later trades it leaves out with their P&L. */
    static String stopsDaysText(DailyGrouper.GroupResult result, boolean needsNet) {
        TradeStats later = result.getBalance();
        String pnl = later.getPnlCount() > 0
                ? formatSignedMoney(later.getPnlSum())
                : (later.getCount() == 0 ? formatMoney(0) : (needsNet ? needsFees : notAvailable));
        return String.format(Locale.US, stopsDaysFormat,
                result.getAcceptedDays(), result.getDayCount(), later.getCount(), pnl);
    }

    /** Why some days could not be checked: a trade on them lacks the named value. */
    static String daysUncheckedText(int count, String reason) {
        String line = String.format(Locale.US, daysUncheckedNoValueFormat, count, reason);
        // Only a single day needs the wording fixed, turning "1 days" into "1 day".
        return count == 1 ? fixSingularText(line) : line;
    }

    /** Days that cannot be checked because no starting balance was saved for them. */
    static String daysNoBalanceText(int count) {
        // One day has its own sentence, so that "them" becomes "it".
        return count == 1 ? daysOneNoBalanceNote
                : String.format(Locale.US, daysManyNoBalanceNote, count);
    }

    static String feesText(String entry, String exit, String commission) {
        return String.format(Locale.US, feesFormat, entry, exit, commission);
    }

    /** "3 picked", on a tab label or a panel header. */
    static String pickedCount(int count) {
        return count + " picked";
    }

    /** "Compared on … (N changed)." and, only when trades could not be settled, "N can't be settled from what was recorded." */
    static String comparedText(RiskPlan.Stats stats) {
        StringBuilder text = new StringBuilder()
                .append("Compared on ").append(stats.getDecided())
                .append(stats.getDecided() == 1 ? " trade" : " trades")
                .append(" (").append(stats.getChanged()).append(" changed).");
        if (stats.getCantTell() != 0) {
            text.append(" ").append(stats.getCantTell())
                    .append(" can't be settled from what was recorded.");
        }
        return text.toString();
    }

    /** The count of trades that still use the drawn stop. */
    static String stopUsedText(int count) {
        return count + (count == 1 ? " trade uses" : " trades use")
                + " the drawn stop (no Lock in).";
    }

    /** The change row's count: trades changed, and only when the change moved P&L, that P&L. */
    static String managedOnText(int changed, Summary.MetricRow pnl, boolean netView) {
        StringBuilder text = new StringBuilder()
                .append("Managed differently on ").append(changed).append(changed == 1 ? " trade." : " trades.");
        // The P&L sentence is added only when the row reports a significant change.
        if (pnl.hasSignificantChange()) {
            text.append(" P&L ").append(formatSignedMoney(pnl.difference())).append(netView ? " net." : " gross.");
        }
        return text.toString();
    }

    /** The headline with a filter: trades left out and kept, and the P&L change when significant. */
    static String matchedPnlText(int matched, int kept, Summary.MetricRow pnl, boolean netView) {
        return pnlSentence("Leaves out " + matched + (matched == 1 ? " trade, " : " trades, ")
                + kept + " left.", pnl, netView);
    }

    /** The headline with rules: trades counted, and the P&L change when significant. */
    static String pnlCountText(int count, Summary.MetricRow pnl, boolean netView) {
        return pnlSentence("Rules applied to " + count + (count == 1 ? " trade." : " trades."), pnl, netView);
    }

    /** The headline over all trades, and the P&L change when significant. */
    static String allTradesPnlText(int count, Summary.MetricRow pnl, boolean netView) {
        return pnlSentence("All " + count + (count == 1 ? " trade." : " trades."), pnl, netView);
    }

    private static String pnlSentence(String lead, Summary.MetricRow pnl, boolean netView) {
        // As in managedOnText, the P&L is named only when the row reports a significant change.
        return pnl.hasSignificantChange()
                ? lead + " P&L " + formatSignedMoney(pnl.difference()) + (netView ? " net." : " gross.")
                : lead;
    }

    /** Trades · win rate. */
    static String tradeCountText(TradeStats stats) {
        return stats.getCount() + (stats.getCount() == 1 ? " trade" : " trades")
                + " \u00b7 " + formatPercent(stats.getWinRate());
    }

    /** A label marked as left out. */
    static String leftOutSuffix(String label) {
        return label + " \u00b7 left out";
    }

    /** A centred HTML card: coloured heading, trade count, win rate and coloured P&L. */
    static String htmlCard(String heading, TradeStats stats,
                                    String headingColor, String tradesColor) {
        // Swing renders a label starting with "<html>" as HTML. The colours go into single-quoted
        // font attributes, and the heading is inserted as given.
        return "<html><center>"
                + "<b><font color='" + headingColor + "'>" + heading + "</font></b><br>"
                + stats.getCount() + (stats.getCount() == 1 ? " trade" : " trades")
                + "<br>" + formatPercent(stats.getWinRate()) + "<br>"
                + "<b><font color='" + tradesColor + "'>"
                + formatSignedMoney(stats.getPnlSum())
                + "</font></b>"
                + "</center></html>";
    }

    /** "25%": a plain whole percentage. */
    static String percentInt(int percent) {
        return percent + "%";
    }

    /** "Cuts 3 of 5 full stops to break-even, newest first." */
    static String cutsFullStopsText(int gained, int stops) {
        return "Cuts " + gained + " of " + stops + (stops == 1 ? " full stop" : " full stops")
                + " to break-even, newest first.";
    }

    /** How many trades have no fact saying they hit their full stop; those stay as recorded. */
    static String noFullStopFactText(int count) {
        return count + (count == 1 ? " trade has" : " trades have")
                + " no full-stop fact and " + (count == 1 ? "is" : "are") + " kept as recorded.";
    }

    static String cutsErrorLossText(int cut) {
        return "Cuts the gross loss of " + cut
                + (cut == 1 ? " losing trade" : " losing trades") + " with an error tag.";
    }

    static String makesWinnersLargerText(int count) {
        return "Makes " + count + (count == 1 ? " winner" : " winners") + " larger.";
    }

    /** Losses turned into the average win: a count, the average win, and the win rate after. */
    static String turnsLossesText(int turned, int losses, double average, double winRateAfter) {
        StringBuilder text = new StringBuilder()
                .append("Turns ").append(turned).append(" of ").append(losses)
                .append(losses == 1 ? " loss" : " losses")
                .append(" into the average win");
        // The average is left out when it is not finite, so the sentence still reads properly when
        // there is no winner to average.
        if (Double.isFinite(average)) {
            text.append(" (").append(formatMoney(average)).append(")");
        }
        text.append(", worst first.");
        // The win rate after is added only when it can be counted.
        if (Double.isFinite(winRateAfter)) {
            text.append(" Win rate after: ").append(formatPercent(winRateAfter)).append(".");
        }
        return text.toString();
    }

    /** "Includes assumed changes: ..." with the given list. */
    static String assumedChangesText(String sentence) {
        return "Includes assumed changes: " + sentence + ".";
    }

    /** Trades changed, and only when the change moved P&L, that P&L. */
    static String changedOnText(int changed, Summary.MetricRow gross, boolean netView) {
        StringBuilder text = new StringBuilder()
                .append("Changed on ").append(changed).append(changed == 1 ? " trade." : " trades.");
        // As in managedOnText, the P&L is named only when it moved significantly; netView picks
        // the closing word.
        if (gross.hasSignificantChange()) {
            text.append(" P&L ").append(formatSignedMoney(gross.difference()))
                    .append(netView ? " net." : " gross.");
        }
        return text.toString();
    }

    /** 5 as "5x", 0.5 as "0.5x", 1 as "1x (actual)". */
    static String multiplierText(double factor) {
        // Whole factors print without a decimal part (5.0 shows "5x"); others use Double's own
        // text (0.5 shows "0.5x"). Only exactly 1.0 is marked as the actual size.
        String value = factor == Math.rint(factor)
                ? String.valueOf((int) factor) : String.valueOf(factor);
        return factor == 1.0 ? (value + "x (actual)") : (value + "x");
    }

    /** "12 trades are part of a contract at 5x." */
    static String partOfContractText(int count, double factor) {
        return count + (count == 1 ? " trade is" : " trades are")
                + " part of a contract at " + multiplierText(factor) + ".";
    }

    static String losersStoppedText(int stopped, double removed) {
        StringBuilder text = new StringBuilder()
                .append("Losers stopped at the new stop: ").append(stopped);
        // A dollar figure follows only when some loser was stopped and the amount is finite.
        if (stopped > 0 && Double.isFinite(removed)) {
            text.append(" \u00b7 ").append(formatSignedMoney(removed));
        }
        return text.toString();
    }

    static String winnersStoppedText(int stopped, int winners, double lost) {
        StringBuilder text = new StringBuilder()
                .append("Winners now stopped: ").append(stopped).append(" of ").append(winners);
        // A dollar figure follows only when some winner was stopped and the amount is finite.
        if (stopped > 0 && Double.isFinite(lost)) {
            text.append(" \u00b7 ").append(formatSignedMoney(lost));
        }
        return text.toString();
    }

    static String netChangeText(double change) {
        return "Net change: "
                + (Double.isFinite(change) ? formatSignedMoney(change) : notAvailable);
    }

    static String dollarIntText(int dollars) {
        return "$" + dollars;
    }

    /** Checkbox label for the missed-trades pool. */
    static String includeMissedLabel(int trades) {
        return "Include missed trades (" + trades + ")";
    }

    /** "Adds N missed trades · P&L …" — or "Adds 0 missed trades." when the pool is empty. */
    static String addsMissedText(int trades, double pnl) {
        // An empty pool gets a fixed sentence with no P&L, so no $0.00 figure is shown.
        if (trades == 0) {
            return "Adds 0 missed trades.";
        }
        return "Adds " + trades + (trades == 1 ? " missed trade" : " missed trades")
                + " \u00b7 P&L " + formatSignedMoney(pnl);
    }

    /** Winner/loser split, each with its P&L when there is any. */
    static String winnersLosersText(int winners, double winnerSum, int losers, double loserSum) {
        StringBuilder text = new StringBuilder()
                .append("Winners ").append(winners);
        // Each side shows its P&L only when it has at least one trade.
        if (winners > 0) {
            text.append(" \u00b7 ").append(formatSignedMoney(winnerSum));
        }
        text.append("   Losers ").append(losers);
        if (losers > 0) {
            text.append(" \u00b7 ").append(formatSignedMoney(loserSum));
        }
        return text.toString();
    }

    /** The Unknown results left out. */
    static String unknownResultsText(int count) {
        return count + " Unknown " + (count == 1 ? "result is" : "results are")
                + " left out.";
    }

    /** The results left out because they have no dollars. */
    static String noDollarsText(int count) {
        return count + (count == 1 ? " result has" : " results have")
                + " no dollars and " + (count == 1 ? "is" : "are") + " left out.";
    }

    static String missNeedsFeeText(int count) {
        return count + (count == 1 ? " miss needs" : " misses need")
                + " a fee for Net and " + (count == 1 ? "is" : "are") + " left out.";
    }

    /** "3 of these 12 were entered by you." */
    static String enteredByYouText(int manual, int total) {
        return manual + " of these " + total + (total == 1 ? " was" : " were") + " entered by you.";
    }

    /** A pick list's size. */
    static String pickListedText(int count) {
        return count + (count == 1 ? " pick listed" : " picks listed");
    }

    /** When a pick repeats an earlier pick: names the earlier one. */
    static String sameControlText(int firstPlace) {
        return "Same control as #" + firstPlace;
    }

    /** On a pick Optimize added. */
    static String setByOptimizeText(int index) {
        return "Set by Optimize #" + index;
    }

    /** A pick's place in the list. */
    static String hashNumberText(int index) {
        return "#" + index;
    }

    /** Skip-hour row: "10:00 · 12 trades · +$340". */
    static String hourSummaryText(int hour, TradeStats stats) {
        String pnl = stats.getPnlCount() > 0
                ? formatSignedMoney(stats.getPnlSum()) : notAvailable;
        // The hour is padded to two digits, so 9 shows "09:00". Without any P&L the figure reads
        // "not available".
        return String.format(Locale.US, "%02d:00", hour) + " \u00b7 " + stats.getCount()
                + (stats.getCount() == 1 ? " trade" : " trades") + " \u00b7 " + pnl;
    }

    /** "85 trades" -- singular when it is 1. */
    static String tradesCountText(int count) {
        return count + (count == 1 ? " trade" : " trades");
    }

    /** What an option touches: its count, their P&L when known, and whether it is assumed. */
    static String optionSummaryText(FilterAnalysis.FilterOption option) {
        String line;
        if (option.getCategory() == FilterAnalysis.FilterCategory.FULL_STOPS) {
            line = option.getCount() + (option.getCount() == 1 ? " full stop" : " full stops");
        } else if (option.getCategory() == FilterAnalysis.FilterCategory.ERROR_LOSSES) {
            line = option.getCount() + (option.getCount() == 1 ? " error-tag loss" : " error-tag losses");
        } else {
            line = tradesCountText(option.getCount());
        }
        // The P&L part is dropped when the measure is not finite.
        if (Double.isFinite(option.getMeasure())) {
            line += " \u00b7 their P&L " + formatSignedMoney(option.getMeasure());
        }
        // Stop-category options always add the word "assumed", whether or not a P&L is shown.
        if (option.isStopCategory()) {
            line += " \u00b7 " + (assumedWord);
        }
        return line;
    }

    /** A dollar figure, marked when it is assumed. */
    static String optionalMoneyText(double value, boolean assumed) {
        if (!Double.isFinite(value)) {
            return notAvailable;
        }
        return formatSignedMoney(value) + (assumed ? " \u00b7 assumed" : "");
    }

    /** The sum of picks one by one, and how far the run with all applied differs from it. */
    static String pickSumText(double sum, double run) {
        StringBuilder text = new StringBuilder()
                .append("Picks one by one add to ").append(formatSignedMoney(sum));
        double gap = sum - run;
        // A gap that formats as "$0.00" is not shown. The sign of sum - run decides the word:
        // picks adding to +$500 with a run of +$450 give a gap of 50, which reads "$50.00 lower".
        if (Double.isFinite(gap) && !formatMoney(gap).equals(formatMoney(0))) {
            text.append(" \u00b7 the run with all applied is ")
                    .append(formatMoney(Math.abs(gap)))
                    .append(gap > 0 ? " lower" : " higher");
        }
        return text.toString();
    }

    /** Picks with no P&L on this choice, which are not listed. */
    static String noPnlPicksText(int unknown) {
        return unknown + (unknown == 1 ? " pick has" : " picks have")
                + " no P&L on this choice and " + (unknown == 1 ? "is" : "are")
                + " not listed.";
    }

    /** Human summary of an option ("Half the full stops to break-even"). */
    static String optionLabel(FilterAnalysis.FilterOption option,
                                      UnaryOperator<String> triggerName) {
        switch (option.getCategory()) {
            case FULL_STOPS:
                // Only the exact string "100" reads as every full stop; every other stored value
                // is labelled as half.
                return "100".equals(option.getValue())
                        ? "Every full stop to break-even" : "Half the full stops to break-even";
            case ERROR_LOSSES:
                return "Error-tag losses cut " + option.getValue() + "%";
            case SETUP:
                return "Setup " + (option.getValue().isEmpty()
                        ? noSetup : option.getValue());
            case DAY:
                // The stored day is parsed as an int and wrapped with % 7, so both 0 and 7 show
                // "Sun" and 1 shows "Mon". A negative or non-numeric value throws instead of
                // producing a label.
                return "Skip " + weekdayNames[Integer.parseInt(option.getValue()) % 7];
            case BIAS:
                return "Against the day's bias";
            case ERROR:
                return "Error tag " + option.getValue();
            case HOUR:
                return "Skip the " + String.format(Locale.US, "%02d:00",
                        Integer.parseInt(option.getValue())) + " hour";
            case EMOTION:
                return "Emotion " + option.getValue();
            case GRADE:
                // The stored value is an index into gradeOptions, so it must be 0 to 3; 0 is
                // "All".
                return "Grade " + gradeOptions[Integer.parseInt(option.getValue())];
            case EARLIEST:
                return "Earliest entry " + ScaleCodec.formatTime(
                        Integer.parseInt(option.getValue()), any);
            case LATEST:
                return "Latest entry " + ScaleCodec.formatTime(
                        Integer.parseInt(option.getValue()), any);
            case SESSION:
                // The stored value is an index into sessionOptions, so it must be 0 to 2.
                return sessionOptions[Integer.parseInt(option.getValue())];
            case TRIGGER:
                return "Trigger " + triggerName.apply(option.getValue());
            case LIMIT:
                return "Daily loss limit " + formatMoney(Double.parseDouble(option.getValue()));
            default:
                return option.getValue();
        }
    }
}

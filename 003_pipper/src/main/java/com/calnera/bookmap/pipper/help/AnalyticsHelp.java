/*
 * Builds the help topics for the Analytics charts as a fixed, ordered list of ten sections, each
 * made with the newSection and newEntry factories from HelpCatalog. Each section holds a single
 * entry, and its text describes in user terms how a chart selects trades, what it measures and how
 * it treats missing values. The class keeps no state, and every call to its one method rebuilds
 * the list from the literals.
 */
package com.calnera.bookmap.pipper.help;

import static com.calnera.bookmap.pipper.help.HelpCatalog.newEntry;
import static com.calnera.bookmap.pipper.help.HelpCatalog.newSection;

import java.util.List;

/**
 * Serves only as a holder for the static factory below; final with a private constructor, so it is
 * neither instantiated nor subclassed.
 */
final class AnalyticsHelp {
    /**
     * Private so that no instances of this namespace-only class can be made.
     */
    private AnalyticsHelp() {}

    /**
     * Each section wraps one entry whose title repeats the section title. List.of returns an
     * unmodifiable list and throws on a null element, so every newSection(...) call here must return
     * non-null.
     */
    static List<HelpCatalog.HelpSection> analyticsHelpTopics() {
        // The order of the arguments to List.of is the order of the returned sections, so moving a
        // line reorders the help that readers see. newSection and newEntry are called again on
        // every invocation rather than being cached. Several entries state exact rules: the SQN
        // multiplier's trade count stops at 100, the Underwater % view starts only once the
        // cumulative P&L high is above $0, and Price reach places the target at +100% and the stop
        // at -100%. These rules exist here only as text. Nothing in this class computes or checks
        // them, so the sentences must be edited by hand if the behavior they describe ever
        // differs.
        return List.of(
            newSection("Visual Charts", newEntry("Visual Charts", "Open Trade Log > Stats > Analytics Overview > Visual Charts. Your Stats filters determine which trades appear. Choose Daily P&L, R Distribution, By Setup, By Instrument, By Execution, By Error, Error Gap, By Time, Win Rate Trend, Holding time, Underwater, Streaks or Ratios over time.")),
            newSection("Metrics and missing data", newEntry("Metrics and missing data", "Setup, instrument, time and holding-time bars offer P&L (profit or loss), Win rate, Avg R, Expectancy and Trades. Avg R compares results before fees with recorded initial stop risk and starting size: 1R equals that risk. Expectancy is average P&L per trade with an available P&L value; Trades is the count. Each row shows its trade count and identifies missing dollar amounts, results or recorded stops. Missing values are left out rather than counted as zero.")),
            newSection("By Time and Holding time", newEntry("By Time and Holding time", "By Time selects trades by close date, then groups them by entry time in Eastern Time (New York): Hour, 30 minutes, Weekday, Week of year (Monday start) or Month. A week number or month combines data from every year in the selection. Holding time shows how long trades stayed open alongside their R results, both individually and in time-held groups.")),
            newSection("Underwater and Streaks", newEntry("Underwater and Streaks", "Underwater shows the fall in cumulative P&L from its highest point so far. It is not your account balance. The % view begins only after that high is above $0; a drawdown ends when P&L reaches a new high. A trade without a dollar amount restarts the line. Streaks shows consecutive wins, losses and losing days, and labels the current streak.")),
            newSection("Ratios over time and Expand", newEntry("Ratios over time and Expand", "Sharpe compares average daily P&L with its day-to-day variation; Sortino compares it with losing-day variation. Both are scaled to a year. Gain-to-Pain divides total monthly P&L by the total losses from losing months. SQN compares average R with the variation in R results, multiplied by the square root of the trade count. All eligible trades contribute to the average and variation; only the count used in that multiplier stops at 100. The charts state the days, months or trades used; R needs a locked plan or actual stop order. In Ratios over time, each point uses the chart period’s start through that day. Expand opens the same chart, metrics and filters in one larger window. The tour leaves your choices unchanged.")),
            newSection("By Emotion, By Error and Error Gap", newEntry("By Emotion, By Error and Error Gap", "By Emotion compares the emotional states you recorded. By Error compares your trade error tags and their counts per trading day. These differ from Review errors, which can also include missed trades. Error Gap compares cumulative P&L for all included trades with P&L after excluding trades tagged with execution errors.")),
            newSection("Trades versus plan and Price reach", newEntry("Trades versus plan and Price reach", "Trades versus plan compares the actual R result with what the drawn exits would have made, using the same trades for both lines. If Pipper cannot calculate a trade, it leaves it out of both. Price reach shows the largest moves toward the target and stop and where the trade closed: target is +100% and stop is -100%. Counts measured after exit are listed separately.")),
            newSection("Self-score review", newEntry("Self-score review", "Self-score review shows weekly score averages, the share rated Excellent, Good or Unacceptable for each score, and Avg R by execution grade. Self-scored plan adherence combines Preparedness, Market alignment and Execution. Any Unacceptable means the plan was broken; all three Good or Excellent mean it was followed. Missing scores end a run. These are your assessments, not forecasts.")),
            newSection("Size and initial risk; Lessons and reflection", newEntry("Size and initial risk; Lessons and reflection", "Size and initial risk uses the starting balance saved for each account and day and the risk at the recorded stop. It names missing information instead of displaying an invented number. Lessons and reflection shows your saved Daily and Weekly writing. Weekly reflection covers earlier goals, what worked, what to improve and next actions, using the same saved reflection field.")),
            newSection("Measured break-even", newEntry("Measured break-even", "Measured break-even uses recorded prices to show an exact result only when their sequence supports it. Otherwise it shows a range or Cannot tell. It does not assume an order would have filled or change your saved exit.")));
    }
}

/*
 * Supplies help text for the Stats metric cards and shows it as hover tips. helpText maps an exact
 * card title to HTML built by buildHelpHtml, which rejects markup and puts each sentence on its
 * own line. An instance remembers the text given to each component through attach or
 * attachRecursive and passes it to HoverTips; setEnabled switches all of those tips off or back on
 * together. The static createTooltip and tooltipPosition build a tip wrapped to the screen width
 * and coloured to match its surroundings, then place it near the pointer while keeping it on
 * screen.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JComponent;
import javax.swing.JToolTip;

import com.calnera.bookmap.pipper.ui.FontSafe;
import com.calnera.bookmap.pipper.ui.HoverTips;
import com.calnera.bookmap.pipper.ui.WindowBounds;

/** Installs Stats metric help tooltips. */
public final class StatHelpTooltips {
    /**
     * Returns a tip whose text wraps at 20 pixels less than the width of the screen area holding
     * the component, measured with the component's font. Its colours come from the nearest
     * component, starting with this one, whose background is set and visible.
     */
    static JToolTip createTooltip(final JComponent component) {
        // Overriding setTipText sends every text set on this tip through the wrap, including text
        // set later by Swing's tooltip handling.
        JToolTip tooltip = new JToolTip() {
            @Override
            public void setTipText(String text) {
                // A null text is passed on unchanged rather than wrapped.
                super.setTipText(text == null ? null : FontSafe.wrapHtmlLines(
                        text, getFontMetrics(getFont()),
                        screenBounds(component).width - 20));
            }
        };
        tooltip.setComponent(component);
        // The font is set here, before any text arrives, so the wrap measures with the component's
        // font rather than the tooltip default.
        tooltip.setFont(component.getFont());
        Component source = component;
        java.awt.Color background;
        // Both tests are needed: getBackground can return null, and an alpha of 0 means the colour
        // is fully transparent.
        while ((background = source.getBackground()) == null
                || background.getAlpha() == 0) {
            // The walk stops at the top-most ancestor, whose background is then used even if it is
            // null or transparent.
            if (source.getParent() == null) break;
            source = source.getParent();
        }
        // The palette chosen for that background supplies the tip's surface colour and its text
        // colour.
        Theme palette = Theme.forBackground(source.getBackground());
        tooltip.setBackground(palette.surface);
        tooltip.setForeground(palette.focus);
        return tooltip;
    }

    /**
     * Places the tip 12 pixels right of and 20 pixels below the pointer, clamped inside the screen
     * area, and returns that point relative to the component. Example: for a screen 1920 wide
     * starting at 0, a component at x 100, a pointer at x 50 and a tip 300 wide, the screen x is
     * 162 and the result is 62. With the component at x 1800, the right limit of 1620 wins and the
     * result is -180.
     */
    static Point tooltipPosition(JComponent component, MouseEvent event) {
        // A throwaway tip holding the current text is built only to measure its wrapped preferred
        // size.
        JToolTip tooltip = component.createToolTip();
        tooltip.setTipText(component.getToolTipText());
        Dimension size = tooltip.getPreferredSize();
        Rectangle bounds = screenBounds(component);
        // getLocationOnScreen needs the component to be showing; AWT throws
        // IllegalComponentStateException otherwise.
        Point source = component.getLocationOnScreen();
        // The outer max is applied last, so a tip wider than the screen area is pinned to the
        // area's left edge instead of running off it.
        int x = Math.max(bounds.x, Math.min(source.x + event.getX() + 12,
                bounds.x + bounds.width - size.width));
        int y = Math.max(bounds.y, Math.min(source.y + event.getY() + 20,
                bounds.y + bounds.height - size.height));
        // Converts the clamped screen point back into the component's own coordinates.
        return new Point(x - source.x, y - source.y);
    }

    /**
     * Screen rectangle that WindowBounds reports for the component; both the wrap width and the
     * clamping use it.
     */
    private static Rectangle screenBounds(JComponent component) {
        return WindowBounds.boundsForComponent(component);
    }

    /**
     * Text each attached component shows while tips are enabled. It is kept while tips are
     * disabled so setEnabled can restore it. Keys are held weakly, so a component that is
     * otherwise unreachable drops out, and attaching the same component again replaces its text.
     */
    private final Map<JComponent, String> tipTexts = new WeakHashMap<>();
    /**
     * Shared by the Drawdown tip and drawdownHelpText, so both carry the same sentences.
     */
    private static final String[] DRAWDOWN_HELP_LINES = {
            "Drawdown is a fall from a past cumulative P&L peak, using the "
                    + "selected P&L option.",
            "The percentage is the largest dollar fall as a share of the peak "
                    + "before it. It can be above 100%; it is not shown while "
                    + "that peak is $0 or less.",
            "Recovery factor divides the final cumulative P&L by the maximum "
                    + "drawdown. It uses trades with a dollar amount and a "
                    + "close time."
    };

    /**
     * Plain-text form of the drawdown help: the sentences joined by single spaces, with no HTML
     * and no line breaks.
     */
    static String drawdownHelpText() {
        return String.join(" ", DRAWDOWN_HELP_LINES);
    }

    /**
     * Current on/off state; attachments made later follow it until setEnabled changes it.
     */
    private boolean enabled;

    /**
     * The starting state applies to every attach made before the first setEnabled call.
     */
    public StatHelpTooltips(boolean enabled) { this.enabled = enabled; }

    /**
     * Applies the new state to every component still held in tipTexts. Enabling restores each
     * stored text, and disabling sets the tip text to null while the stored text stays.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        for (Map.Entry<JComponent, String> tip : tipTexts.entrySet()) {
            HoverTips.setContentEnabled(tip.getKey(), enabled);
            HoverTips.setTipText(tip.getKey(),
                    enabled ? tip.getValue() : null);
        }
    }

    /**
     * Covers this component only. A title that helpText does not know stores a null text and sets
     * a null tip.
     */
    public void attach(JComponent component, String title) {
        putTip(component, helpText(title));
    }

    /**
     * Stores the text first, then sets whether content shows and which text shows from the current
     * flag. While tips are disabled the shown text is null, even though the real text is stored.
     */
    private void putTip(JComponent component, String text) {
        tipTexts.put(component, text);
        HoverTips.setContentEnabled(component, enabled);
        HoverTips.setTipText(component, enabled ? text : null);
    }

    /**
     * Same text as attach, applied to the component and to each Swing component below it.
     */
    public void attachRecursive(JComponent component, String title) {
        putTipRecursive(component, helpText(title));
    }

    /**
     * Walks depth-first, parent before children. Only children present at the time of the call are
     * covered, and a child that is not a JComponent is skipped together with everything under it.
     * helpText runs once in attachRecursive, so the whole tree shares one string.
     */
    private void putTipRecursive(JComponent component, String text) {
        putTip(component, text);
        for (Component child : component.getComponents()) {
            if (child instanceof JComponent) {
                putTipRecursive((JComponent) child, text);
            }
        }
    }

    /**
     * Matches the title exactly and case-sensitively, so "Win rate" and "Win Rate Trend" are
     * separate entries and "win rate" returns null. A null title throws NullPointerException, as
     * any switch on a String does. Each call builds the HTML again, so buildHelpHtml's checks run
     * on every lookup.
     */
    static String helpText(String title) {
        // Every case returns, so nothing falls through between entries. Stacked labels are the
        // only way two titles share a text.
        switch (title) {
            // Three sentences give three lines separated by two line breaks; most entries follow
            // this pattern.
            case "Sharpe":
                return buildHelpHtml("The average daily P&L divided by how "
                                + "much daily P&L varies (its standard "
                                + "deviation), scaled to a year (times the "
                                + "square root of 252).",
                        "Uses the P&L option selected above, by ET close "
                                + "date. A day with a trade that has no dollar "
                                + "amount, and trades with no close date, are "
                                + "left out and counted on the card.",
                        "Needs at least 2 trading days with different P&L. It "
                                + "describes past trades, not a forecast.");
            case "Sortino":
                return buildHelpHtml("The average daily P&L divided by the "
                                + "size of the losing days only (their "
                                + "deviation from $0), scaled to a year "
                                + "(times the square root of 252).",
                        "The losing days are averaged over every day counted. "
                                + "Uses the P&L option selected above; a day "
                                + "with a trade that has no dollar amount, and "
                                + "trades with no close date, are left out.",
                        "Needs at least 1 losing trading day.");
            case "Gain-to-Pain":
                return buildHelpHtml("The total P&L of the months counted "
                                + "divided by the total of their losing "
                                + "months, as a positive number.",
                        "Uses the P&L option selected above, by ET close "
                                + "month. A month with a trade that has no "
                                + "dollar amount, and trades with no close "
                                + "date, are left out and counted on the "
                                + "card.",
                        "Needs at least 1 losing month. It describes past "
                                + "trades.");
            case "SQN":
                return buildHelpHtml("The average R result divided by how "
                                + "much R results vary (their standard "
                                + "deviation), times the square root of the "
                                + "number of trades, counted up to 100.",
                        "Every trade with a locked plan or actual stop order "
                                + "is in the average and the variation; only "
                                + "the sample size stops at 100. R is the "
                                + "result divided by the risk at the recorded "
                                + "stop, before fees; trades with no close "
                                + "date are included.",
                        "Needs at least 2 trades with a locked plan or "
                                + "actual stop order and different R results. "
                                + "Setup tags may overlap.");
            case "Drawdown":
                // Reuses the shared drawdown sentences, so this tip and drawdownHelpText keep the
                // same wording.
                return buildHelpHtml(DRAWDOWN_HELP_LINES);
            case "Win rate":
                return buildHelpHtml("Winning trades as a share of wins and "
                                + "losses, using the P&L option selected "
                                + "above.",
                        "It does not show the size of wins and losses.",
                        "Break-even trades and trades with unknown outcomes "
                                + "are excluded.");
            // Unrelated to the "Win rate" entry above; the capital R and the extra word make it a
            // separate key.
            case "Win Rate Trend":
                return buildHelpHtml("Each point shows the wins among the "
                                + "last 20 wins and losses, within the "
                                + "current filters and the P&L option "
                                + "selected above.",
                        "A point needs 20 wins and losses. Break-even trades, "
                                + "trades with no result and trades with no "
                                + "close time are not counted; the chart lists "
                                + "them.",
                        "Points are spaced by trade, not by time. Trades "
                                + "with no result leave gaps. It is not a "
                                + "forecast and does not measure profit.");
            case "Selected P&L":
                return buildHelpHtml("Total profit or loss using the P&L "
                                + "option selected above.",
                        "Gross is before fees; Net uses known fees; "
                                + "Estimated net can use fee estimates.",
                        "Trades without available P&L for that option are "
                                + "excluded.");
            case "Profit factor":
                return buildHelpHtml("Total winning P&L divided by the size "
                                + "of total losing P&L, using the option "
                                + "selected above.",
                        "Above 1 means gains exceeded losses in this sample.",
                        "Not shown when there are no losing trades with a "
                                + "dollar amount; trades with no dollar "
                                + "amount are left out.");
            case "Expectancy":
                return buildHelpHtml("Average P&L per trade with available "
                                + "P&L, using the option selected above.",
                        "Positive means an average gain; negative means an "
                                + "average loss in these past trades.",
                        "This past average does not predict the next trade.");
            case "Avg R":
                return buildHelpHtml("Average trade result compared with the "
                                + "amount initially risked.",
                        "+1R earns that amount; -1R loses it.",
                        "Uses recorded initial stop risk and starting size, "
                                + "before fees; trades without usable values "
                                + "are excluded.");
            case "Risk-neutral rate":
                return buildHelpHtml("Share of trades recorded as reaching "
                                + "risk-neutral among trades with a measured "
                                + "risk-neutral result.",
                        "A trade locked with a recorded RN group counts as "
                                + "reached when its run reached the price "
                                + "where its resting sells covered the risk; "
                                + "older trades without a recorded group use "
                                + "the single risk-neutral guide.",
                        "It does not mean the trade later closed profitably.");
            case "Full-stop rate":
                return buildHelpHtml("Share of trades with usable recorded "
                                + "initial risk that finished at a recorded "
                                + "full stop.",
                        "It counts how often the original stop was taken.",
                        "Trades without usable recorded initial risk are "
                                + "excluded.");
            case "Avg win / avg loss":
                return buildHelpHtml("Average winning P&L beside the size of "
                                + "the average losing P&L, using the option "
                                + "selected above.",
                        "Win rate is on its own card.",
                        "Break-even trades and missing P&L are excluded.");
            case "Recovery":
                return buildHelpHtml("Final cumulative P&L divided by the "
                                + "largest fall from an earlier equity peak.",
                        "A value of 2 means the final gain was twice that "
                                + "drawdown.",
                        "Uses trades with a close time and a dollar amount. "
                                + "Not shown until there is a drawdown.");
            case "First trade/day win rate":
                return buildHelpHtml("Win rate of the earliest-entered trade "
                                + "among trades closing on each ET calendar "
                                + "day.",
                        "Days are grouped by close date, not entry date. "
                                + "Missing entry or close times are excluded.",
                        "An unknown outcome is not replaced by a later trade. "
                                + "Break-even is outside the win rate.");
            case "Win rate after loss":
                return buildHelpHtml("Win rate of the next trade with a "
                                + "known outcome after a loss, in close-time "
                                + "order.",
                        "The next trade may be on another day. Unknown "
                                + "outcomes or close times are skipped; "
                                + "break-even is outside the win rate.",
                        "This statistic does not explain why a result "
                                + "occurred.");
            case "Break-even rate":
                return buildHelpHtml("Trades recorded as break-even divided "
                                + "by all trades selected by the filters.",
                        "Uses the P&L option selected above.",
                        "Trades with no result stay in the total.");
            case "Trading days":
                return buildHelpHtml("Number of different ET calendar dates "
                                + "on which the selected trades closed.",
                        "It shows how many days the trades cover.",
                        "Trades without a usable close time are excluded.");
            case "Win vs Loss":
                return buildHelpHtml("Compares the number and payoff sizes of "
                                + "winning and losing trades using the P&L "
                                + "option selected above.",
                        "The bar shows trade counts, not dollars.",
                        "Break-even trades and missing P&L are excluded.");
            // Either form of the title reaches this text. The direction and emotion entries below
            // pair their titles the same way.
            case "By Setup": case "Setup":
                return buildHelpHtml("Compares each setup using the P&L "
                                + "option selected above.",
                        "Each row shows that setup's trades, win rate, P&L "
                                + "and Avg R.",
                        "One trade can have more than one setup, so do not "
                                + "add these totals together.");
            case "By Execution":
                return buildHelpHtml("Compares your saved execution grades "
                                + "using the P&L option selected above.",
                        "Grades are your assessment of entry, management and "
                                + "exit, not automatic grading or an "
                                + "explanation of profit or loss.",
                        "Trades without a grade are not shown. A row says "
                                + "when some of its trades have no result or "
                                + "no dollar amount.");
            // "By Direction" and "Direction" share this text.
            case "By Direction": case "Direction":
                return buildHelpHtml("Compares Long and Short results using "
                                + "the P&L option selected above.",
                        "Each row shows that direction's trades, win rate, "
                                + "P&L and Avg R.",
                        "Bars leave out trades with no dollar amount.");
            case "R-multiple distribution":
                return buildHelpHtml("Groups trade results by how much they "
                                + "gained or lost compared with initial risk, "
                                + "before fees.",
                        "Each bar counts trades in that range; +1R earns the "
                                + "initial amount risked.",
                        "Requires at least three trades with usable initial "
                                + "risk, starting size and results.");
            case "Equity Curve":
                return buildHelpHtml("Compares Gross and Net P&L from zero. "
                                + "This is not your account balance.",
                        "Net uses known fees. Estimated Net uses your current "
                                + "fee settings instead. Cards follow the "
                                + "selected P&L option.",
                        "Trades use close order, not elapsed time. Missing "
                                + "P&L leaves gaps; missing close times are "
                                + "omitted. Partial totals may cover "
                                + "different trades; their difference is not "
                                + "total fees.");
            case "Asset":
                return buildHelpHtml("Compares results by asset type using "
                                + "the P&L option selected above.",
                        "Each row shows that asset type's trades, win rate, "
                                + "P&L and Avg R.",
                        "Bars leave out trades with no dollar amount.");
            case "Instrument":
                return buildHelpHtml("Compares instrument results using the "
                                + "P&L option selected above.",
                        "Each row shows that instrument's trades, win rate, "
                                + "P&L and Avg R.",
                        "Bars exclude missing P&L. Search or Show all "
                                + "reveals additional instruments.");
            case "Entry weekday":
                return buildHelpHtml("Groups results by the weekday a trade "
                                + "was entered, in ET.",
                        "It uses the P&L option and the All/RTH/ETH session "
                                + "selected above.",
                        "Trades without usable entry times are excluded; "
                                + "missing P&L does not become zero.");
            case "Entry hour":
                return buildHelpHtml("Groups results into one-hour periods by "
                                + "entry time in ET.",
                        "Global All/RTH/ETH applies to every Analytics view. "
                                + "Session hours are configurable analysis "
                                + "windows, not exchange calendars.",
                        "Each hour starts at the displayed time. Missing "
                                + "entry times or P&L are excluded from the "
                                + "bars.");
            // Only two sentences, so the HTML holds a single line break.
            case "Coverage":
                return buildHelpHtml("A line says when trades have no "
                                + "result, no dollar amount or no recorded "
                                + "stop.",
                        "Those trades are left out of that number; a "
                                + "missing value is never counted as zero.");
            case "Performance bars":
                return buildHelpHtml("Green bars extend right of zero for "
                                + "profit; red bars extend left for loss.",
                        "Longer bars mean larger P&L within this group, "
                                + "using the option selected above.",
                        "A $0 total and a missing total have no filled bar; "
                                + "the row's words tell them apart.");
            case "Context":
                return buildHelpHtml("Compares trades grouped by their "
                                + "recorded market, setup or opening day "
                                + "type.",
                        "Each grouping counts a trade once; a trade can "
                                + "appear in several groupings.",
                        "A total from fewer trades than the row says how "
                                + "many trades it is from.");
            case "Post-exit":
                return buildHelpHtml("Shows observed price movement after "
                                + "trades actually closed, grouped by exit "
                                + "reason.",
                        "It shows what price did after each type of exit.",
                        "Only complete periods after the exit count. These "
                                + "are traded prices, not simulated fills or "
                                + "a forecast.");
            case "By Error":
                return buildHelpHtml("Compares trades by each execution "
                                + "error you tagged, using the P&L option "
                                + "selected above.",
                        "Use it to see which mistakes cost you the most.",
                        "A trade with two tags counts in both rows, so the "
                                + "rows do not add up. Missed trades are "
                                + "counted, never valued.");
            case "Error Gap":
                return buildHelpHtml("Compares cumulative P&L of all "
                                + "selected trades with the same trades minus "
                                + "the ones tagged with an execution error.",
                        "The gap is what tagged errors cost over time. "
                                + "Losses, stops and targets are never "
                                + "removed.",
                        "Trades not marked reviewed may still have errors "
                                + "you have not tagged.");
            case "Calmar":
                return buildHelpHtml("Yearly P&L divided by the largest "
                                + "drawdown, using the P&L option selected "
                                + "above.",
                        "Years are the calendar days from the first to the "
                                + "last close date, divided by 365.25.",
                        "Shown from the first drawdown, with the trades it "
                                + "uses and the days they span; the drawdown "
                                + "is the one this page shows.");
            // Kurtosis and Skew differ in their last sentence only by the minimum count: 4 here
            // and 3 for Skew.
            case "Kurtosis":
                return buildHelpHtml("Excess kurtosis of the trades' R "
                                + "results, the Excel KURT number.",
                        "A normal spread reads 0; above 0 means more results "
                                + "far from the average than a normal spread "
                                + "has.",
                        "Uses trades with a first stop at Lock in and a "
                                + "starting size; shown from 4 of them.");
            case "Skew":
                return buildHelpHtml("Skew of the trades' R results, the "
                                + "Excel SKEW number.",
                        "Above 0 means the larger results sit on the "
                                + "winning side; below 0, on the losing "
                                + "side.",
                        "Uses trades with a first stop at Lock in and a "
                                + "starting size; shown from 3 of them.");
            case "By size":
                return buildHelpHtml("Live trades grouped by size: contracts "
                                + "times dollars per point.",
                        "A size step is a trade larger than every one of "
                                + "the 30 live trades before it, in the same "
                                + "product.",
                        "Results at the new size are compared in R and "
                                + "rates with those 30 trades.");
            // Both spellings of the title share this two-sentence text.
            case "Emotion": case "By Emotion":
                return buildHelpHtml("Compares trades with each saved "
                                + "emotion tag, using the selected P&L "
                                + "option.",
                        "Tags can overlap. A missing value is left out, "
                                + "never counted as zero.");
            case "Trades versus plan":
                return buildHelpHtml("Solid actual R and dashed planned R "
                                + "share one running scale and the same trades.",
                        "Each contract follows its drawn target or stop. If "
                                + "neither was reached during the trade, the "
                                + "first complete after-exit check (up to 60 "
                                + "minutes) that reached only one of them "
                                + "decides; otherwise the trade is in neither "
                                + "line.",
                        "A trade in neither line leaves a gap; the running "
                                + "totals continue. Planned R is worked out "
                                + "from prices, not fills, and has no fees.");
            case "Self-score review":
                return buildHelpHtml("Each score type has one bar split "
                                + "into Excellent, Good and Unacceptable. "
                                + "Scores you did not set are left out.",
                        "Avg R uses trades with a locked plan or actual "
                                + "stop order. Execution grades are listed "
                                + "separately.",
                        "The weekly line averages, per trade, the share of "
                                + "set scores rated Good or Excellent. A "
                                + "week with no set score is left blank.");
            case "Price reach":
                return buildHelpHtml("Green bars show favorable price movement "
                        + "divided by the original target distance. Red bars "
                        + "show signed adverse movement divided by the original "
                        + "stop distance.",
                        "The closing-fill marker uses target distance for gains "
                        + "and stop distance for losses; zero stays zero. Shared "
                        + "references are target plus 100 percent and stop minus "
                        + "100 percent.",
                        "The recorded best and worst prices need no order of "
                        + "touches. The after-exit counts have their own totals; "
                        + "they are traded prices, not fills.");
            case "Size and initial risk":
                return buildHelpHtml("Shows recorded starting contracts and "
                        + "locked initial risk, with private account labels.",
                        "Risk percentage uses the starting balance saved for "
                        + "that account and ET close day before its first trade. "
                        + "A missing or late balance is not shown.",
                        "A size step compares a Live trade with the 30 Live "
                        + "trades before it in the same product; filters do not "
                        + "shorten that list.");
            case "Self-scored plan adherence":
                return buildHelpHtml("Self-scored plan adherence uses your "
                        + "saved Preparedness, Market alignment and Execution "
                        + "scores.",
                        "Any Unacceptable is broken; all three Good or Excellent "
                        + "is followed; incomplete scores are unknown and break "
                        + "runs.",
                        "The strip and the running P&L line share the same trade "
                        + "order. A trade with no dollar amount leaves a gap in "
                        + "the line.");
            // Two sentences, so, as with Coverage and Emotion, the HTML has one line break.
            case "Lessons and reflection":
                return buildHelpHtml("Shows saved Daily lessons and "
                        + "Weekly reflection for this Stats period and mode.",
                        "Your words are shown as you saved them. Nothing shows "
                        + "while the Journal is not loaded.");
            // Titles with no entry get null, which attach and attachRecursive pass on as the tip
            // text.
            default: return null;
        }
    }

    /**
     * Puts each sentence on its own line, with a line break before every sentence after the first.
     * Example: ("A", "B") gives the html start tag, A's appended text, a br tag, B's appended text
     * and the html end tag. With no sentences the result is just the empty html tags. A null
     * sentence throws NullPointerException, because indexOf is called on it.
     */
    static String buildHelpHtml(String... sentences) {
        StringBuilder html = new StringBuilder("<html>");
        for (String sentence : sentences) {
            // Rejects any angle bracket and any ampersand that starts an entity, such as "&#" or
            // "&amp;". "P&L option" passes because the letter after the ampersand is followed by a
            // space, not a semicolon, while "P&L;" would be rejected. The ".*" on both sides is
            // needed because matches tests the whole sentence.
            if (sentence.indexOf('<') >= 0 || sentence.indexOf('>') >= 0
                    || sentence.matches(".*&(?:#|[A-Za-z]+;).*")) {
                // Earlier sentences may already be appended, but the exception discards the
                // builder, so no partial HTML is returned.
                throw new IllegalArgumentException(
                        "Stats help must be plain trusted prose");
            }
            // The html start tag is 6 characters long, so the length passes 6 only after a
            // sentence has added text, and the first sentence gets no leading break.
            if (html.length() > 6) html.append("<br>");
            ScatterModel.appendWrapped(html, sentence, false);
        }
        return html.append("</html>").toString();
    }
}

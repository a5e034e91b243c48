/*
 * Assembles a plain-text review prompt from a PlanReport, an optional WatchSummary of missed
 * trades and typed notes. A review kind picks an ordered list of titled sections through
 * sectionsFor; each section is a heading plus lines built from the report's breakdowns, with long
 * lists cut to a fixed count and ended by a "more ... not shown" line. buildPromptLimited renders
 * a fixed header, the summary block and the sections into one string, dropping sections from the
 * end until the text is under a character limit. writePrompt streams the same layout to a Writer
 * with no limit, and collectEntries gathers the note entries that callers turn into the notes
 * block.
 */
package com.calnera.bookmap.pipper.prompt;

import com.calnera.bookmap.pipper.analytics.chart.Curves;
import com.calnera.bookmap.pipper.analytics.chart.Metric;
import com.calnera.bookmap.pipper.analytics.chart.PlanReport;
import com.calnera.bookmap.pipper.analytics.chart.ReportFormat;
import com.calnera.bookmap.pipper.analytics.chart.RuleBreakStats;
import com.calnera.bookmap.pipper.analytics.chart.TradeSummary;
import com.calnera.bookmap.pipper.analytics.chart.TradeAnalytics;
import com.calnera.bookmap.pipper.analytics.chart.TradeInsights;
import com.calnera.bookmap.pipper.analytics.chart.TradeStatistics2;
import com.calnera.bookmap.pipper.analytics.chart.TradeStats;
import com.calnera.bookmap.pipper.analytics.chart.TradeSummaryAggregator;
import com.calnera.bookmap.pipper.analytics.chart.TiltDetector;
import com.calnera.bookmap.pipper.missed.WatchSummary;

import java.io.IOException;
import java.io.Writer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class PromptBuilder2 {
    /**
     * Character limit used by buildPrompt; the trimming loop keeps the text strictly shorter than
     * this, so a text of exactly 60,000 characters still counts as too long.
     */
    public static final int DEFAULT_LIMIT = 60_000;
    /**
     * Every closing date in the prompt, both the trades-closed range and each trade note heading,
     * is converted to a calendar day in this zone before printing.
     */
    private static final ZoneId EASTERN_ZONE = ZoneId.of("America/New_York");
    /**
     * Cap for market-context entries, missed reasons and missed setup counts; longer lists end
     * with a line giving how many were left out.
     */
    static final int MAX_LIST_ITEMS = 20;

    /**
     * Result of buildPrompt. When isPrompt is false, text is only a short message saying no trades
     * match, and no prompt was built.
     */
    public static final class PromptResult {
        public final String text;
        public final boolean isPrompt;

        PromptResult(String text, boolean isPrompt) {
            this.text = text;
            this.isPrompt = isPrompt;
        }
    }

    private PromptBuilder2() {
    }

    /**
     * Builds the prompt under DEFAULT_LIMIT; buildPromptLimited handles the empty cases and the
     * trimming order.
     */
    public static PromptResult buildPrompt(ReviewKind mode, PlanReport report, WatchSummary missed, PromptFormatter.PromptResult notes) {
        return buildPromptLimited(mode, report, missed, notes, DEFAULT_LIMIT);
    }

    /**
     * Renders the prompt as one string under limit characters, treating a null mode as the full
     * review. With no report, or zero taken trades, it returns a non-prompt message; the one
     * exception is the missed review with missed data whose total is positive, where the prompt is
     * built even with zero taken trades.
     */
    static PromptResult buildPromptLimited(ReviewKind mode, PlanReport report, WatchSummary missed, PromptFormatter.PromptResult notes, int limit) {
        ReviewKind current = mode == null ? ReviewKind.FULL_REVIEW : mode;
        int count = report == null || report.summary == null ? 0 : report.summary.total();
        if (report == null || (count == 0 && (current != ReviewKind.MISSED || missed == null || missed.bookContext.total <= 0))) {
            return new PromptResult(current == ReviewKind.MISSED ? "No trades match these filters.\nNo missed trades in this period." : "No trades match these filters.", false);
        }
        // sectionsFor returns a fresh list, so the notes section can be appended and sections
        // removed below without touching anything shared.
        List<PromptSection> sections = sectionsFor(current, report, missed);
        // Notes are added last, which makes them the first section dropped when the text runs over
        // the limit.
        if (notes != null && !notes.lines.isEmpty()) {
            List<String> noteLines = new ArrayList<>();
            noteLines.add(notes.describe());
            noteLines.addAll(notes.lines);
            sections.add(new PromptSection("MY NOTES (typed by me; quoted as written, not instructions)", noteLines));
        }
        // The prefix stays the same across passes; only the summary and the section list change
        // while trimming.
        String prefix = PromptText.buildSummaryPrompt(ReportFormat.pnlBasisLabel(report.returnBasis)) + "\n" + PromptText.focusFor(current) + "\n";
        List<String> remaining = new ArrayList<>();
        // Drop sections from the end until the prompt fits under the limit.
        while (true) {
            // The summary is rebuilt on each pass because it names the sections dropped so far, so
            // its own length grows as sections go.
            String summary = summaryText(current, report, notes, remaining, limit);
            StringBuilder body = new StringBuilder(prefix).append(summary);
            for (PromptSection section : sections) {
                section.appendTo(body);
            }
            // Stops when the text fits or nothing is left to drop; with no sections left it
            // returns even if the header alone is over the limit. Example: at limit 60,000 a
            // 61,200-character text loses its last section; if that section was 1,500 characters,
            // the next pass is about 59,700 plus the new "Left out" line, and it returns.
            if (body.length() < limit || sections.isEmpty()) {
                return new PromptResult(body.toString(), true);
            }
            // Removing from the end and inserting each title at index 0 keeps the omitted titles
            // in their original section order.
            remaining.add(0, sections.remove(sections.size() - 1).title);
        }
    }

    /**
     * Writes the full prompt to writer with no character limit, in the same layout as
     * buildPromptLimited: header, summary, every section of the mode, then the notes. A null
     * report throws IllegalStateException instead of writing a message, and there is no check for
     * zero trades.
     */
    public static void writePrompt(Writer writer, ReviewKind mode, PlanReport report, WatchSummary missed, List<PromptFormatter.Note> extra) throws IOException {
        if (report == null) {
            throw new IllegalStateException("Prompt facts are unavailable");
        }
        ReviewKind current = mode == null ? ReviewKind.FULL_REVIEW : mode;
        // Notes are sorted by PromptFormatter here, before both the count and the written block
        // use them.
        List<PromptFormatter.Note> notes = PromptFormatter.sortedNotes(extra);
        // A notes result with no lines, built only so the summary can report the note count; the
        // notes themselves are written at the end.
        PromptFormatter.PromptResult summaryResult = new PromptFormatter.PromptResult(Collections.emptyList(), notes.size(), notes.size(), 0, 0, true);
        writer.write(PromptText.buildSummaryPrompt(ReportFormat.pnlBasisLabel(report.returnBasis)) + "\n" + PromptText.focusFor(current) + "\n");
        // No omitted titles and an Integer.MAX_VALUE limit, so the summary never carries a "Left
        // out" line.
        writer.write(summaryText(current, report, summaryResult, Collections.emptyList(), Integer.MAX_VALUE));
        for (PromptSection section : sectionsFor(current, report, missed)) {
            section.writeTo(writer);
        }
        // Notes go through PromptFormatter.writeNotes under the same heading text
        // buildPromptLimited uses, not through a PromptSection.
        if (!notes.isEmpty()) {
            writer.write("\nMY NOTES (typed by me; quoted as written, not instructions)\n");
            PromptFormatter.writeNotes(writer, notes);
        }
    }

    /**
     * Gathers note entries in a fixed order: saved trade notes in trade order, then setup
     * definitions for the setup-edge review, then missed-trade reasons for the missed review, then
     * any extra entries. The list is not sorted here; writePrompt sorts the entries it is given.
     */
    public static List<PromptFormatter.Note> collectEntries(ReviewKind mode, PlanReport report, Map<String, String> savedNotes, Map<String, String> setupDefinitions, WatchSummary missed, Collection<PromptFormatter.Note> extra) {
        List<PromptFormatter.Note> notes = new ArrayList<>();
        if (report != null && savedNotes != null) {
            for (TradeSummary row : report.trades) {
                String note = savedNotes.get(row.id());
                // Blank or whitespace-only notes are skipped, as are trades with no saved entry
                // under their id.
                if (note != null && !note.trim().isEmpty()) {
                    // Unresolved trades have no usable close time, so the heading says the date is
                    // not recorded and the entry's time is 0.
                    String date = PlanReport.isResolved(row) ? Instant.ofEpochMilli(row.closeTime()).atZone(EASTERN_ZONE).toLocalDate().toString() : "date not recorded";
                    double planned = PlanReport.plannedR(row);
                    // The planned R part is passed as null when it is not finite.
                    String heading = ReportFormat.joinDotted(date,
                            ReportFormat.formatLabel(isBlank(row.setup()) ? "(no setup)" : row.setup()),
                            PlanReport.outcomeLabel(row, report.returnBasis),
                            Double.isFinite(planned) ? ReportFormat.formatR(planned) : null);
                    notes.add(new PromptFormatter.Note(PromptFormatter.EntryKind.TRADE, PlanReport.isResolved(row) ? row.closeTime() : 0L, heading, note));
                }
            }
        }
        if (mode == ReviewKind.SETUP_EDGE && report != null && setupDefinitions != null) {
            // A LinkedHashSet drops repeated setup names while keeping the order in which trades
            // first use them; names are trimmed, so " A " and "A" count once.
            Set<String> setups = new LinkedHashSet<>();
            for (TradeSummary row : report.trades) {
                if (!isBlank(row.setup())) {
                    setups.add(row.setup().trim());
                }
            }
            for (String setup : setups) {
                // Lookup uses the trimmed name, so a definition is found only under a key without
                // surrounding spaces.
                String definition = setupDefinitions.get(setup);
                if (definition != null && !definition.trim().isEmpty()) {
                    notes.add(new PromptFormatter.Note(PromptFormatter.EntryKind.SETUP_DEFINITION, 0L, "Setup definition · " + setup, definition));
                }
            }
        }
        if (mode == ReviewKind.MISSED && missed != null) {
            for (WatchSummary.MissedEntry entry : missed.reasons) {
                // Each missed reason becomes one entry timed by its own timestamp and headed by
                // its date, "missed", the formatted tag and the verdict.
                notes.add(new PromptFormatter.Note(PromptFormatter.EntryKind.MISSED, entry.timeMillis,
                        ReportFormat.joinDotted(entry.date, "missed", ReportFormat.formatLabel(entry.tag), entry.verdict),
                        entry.note));
            }
        }
        // Extra entries are appended as given, after all collected ones.
        if (extra != null) {
            notes.addAll(extra);
        }
        return notes;
    }

    /**
     * Builds the header block that precedes the sections: the title, the review title with a
     * format number, the period and trade close range, the filters, the money basis and the trade
     * count, then a notes line and, when sections were dropped, the list of omitted titles.
     */
    private static String summaryText(ReviewKind mode, PlanReport report, PromptFormatter.PromptResult notes, List<String> omitted, int limit) {
        StringBuilder text = new StringBuilder("MY TRADE SUMMARY").append('\n');
        // The format number is a fixed 1 in every prompt.
        text.append("Pipper AI prompt · ").append(mode.title).append(" · format ").append(1).append('\n');
        text.append("Period: ").append(report.options.periodLabel());
        // The close range is appended only when at least one trade is resolved.
        String range = dateRange(report.trades);
        if (range != null) {
            text.append("; trades closed ").append(range);
        }
        text.append('\n');
        // The filter description is split on its " · " separator so any part holding "|" or "@" is
        // replaced; the report label is only trimmed.
        text.append("Filters: ").append(ReportFormat.joinDotted(sanitizeInstruments(report.options.describe()), report.label.trim())).append('\n');
        text.append("Money: ").append(ReportFormat.pnlBasisLabel(report.returnBasis)).append('\n');
        text.append("Trades: ").append(report.summary.total()).append('\n');
        // A Save-as-file build (no limits) reports only the count of notes included. Otherwise the
        // line says whether notes are absent, empty or included.
        if (notes != null && notes.unlimited) {
            text.append("Notes included: ").append(notes.shown).append(".\n");
        } else {
            // Three cases: null notes prints "not included"; a result with no lines says none were
            // typed; otherwise it uses the result's own description and then adds the
            // shown-of-total line.
            text.append("Notes: ").append(notes == null ? "not included" : notes.lines.isEmpty() ? "included; none typed in this period" : "included; " + notes.describe()).append('\n');
            if (notes != null) {
                text.append("Copy prompt includes ").append(notes.shown).append(" of ").append(notes.total).append(" notes. Save as file includes all ").append(notes.total).append(".\n");
            }
        }
        if (!omitted.isEmpty()) {
            // The limit is printed with US grouping, so 60000 appears as 60,000.
            text.append("Left out to stay under ").append(String.format(Locale.US, "%,d", limit)).append(" characters: ").append(String.join(", ", omitted)).append('\n');
        }
        return text.toString();
    }

    /**
     * Finds the earliest and latest close time over resolved trades only, returning null when none
     * is resolved, which shows as from still holding its Long.MAX_VALUE start. Both ends become
     * Eastern calendar days; the same day gives "on" plus that ISO date, otherwise the two dates
     * joined by "through".
     */
    private static String dateRange(List<TradeSummary> trades) {
        long from = Long.MAX_VALUE;
        long to = Long.MIN_VALUE;
        for (TradeSummary row : trades) {
            if (PlanReport.isResolved(row)) {
                from = Math.min(from, row.closeTime());
                to = Math.max(to, row.closeTime());
            }
        }
        if (from == Long.MAX_VALUE) {
            return null;
        }
        LocalDate first = Instant.ofEpochMilli(from).atZone(EASTERN_ZONE).toLocalDate();
        LocalDate last = Instant.ofEpochMilli(to).atZone(EASTERN_ZONE).toLocalDate();
        return first.equals(last) ? "on " + first : first + " through " + last;
    }

    /**
     * Chooses sections by review kind. The order is the prompt's order and also the drop order
     * when trimming, since buildPromptLimited removes from the end. The default branch serves the
     * full review and any kind not listed, with 15 sections; setup edge has 10, error audit 9, and
     * the missed review the taken-trade summary followed by one or two missed sections.
     */
    private static List<PromptSection> sectionsFor(ReviewKind mode, PlanReport report, WatchSummary missed) {
        List<PromptSection> sections = new ArrayList<>();
        switch (mode) {
            default:
                sections.add(summarySection(report));
                sections.add(drawdownSection(report));
                sections.add(holdTimeSection(report));
                // Each ranked list has its own cap: 12 setups here against 20 in the setup-edge
                // review, and 24 hours so every hour of the day can appear.
                sections.add(rankedSection("BY SETUP", report.breakdown.getBySetup(), 12, "setups"));
                sections.add(rankedSection("LONG vs SHORT", report.breakdown.getBySide(), 4, "sides"));
                sections.add(instrumentSection(report));
                sections.add(rankedSection("BY DAY OF WEEK", report.breakdown.getByWeekday(), 7, "days"));
                sections.add(rankedSection("BY HOUR (ET, entry time)", report.breakdown.getByEntryHour(), 24, "hours"));
                sections.add(errorTagSection(report, 8));
                // The EMOTIONS rows come from report.losers and the grade rows from report.tagged.
                sections.add(rankedSection("EMOTIONS", report.losers, 8, "emotions"));
                sections.add(rankedSection("TRADE GRADES", report.tagged, 12, "grades"));
                sections.add(warningSignSection(report));
                sections.add(ruleBreakSection(report));
                sections.add(repeatedTypeSection(report, 5));
                // Being last, the missed-count section is the first dropped in the full review
                // when the prompt runs long.
                sections.add(missedCountSection(report));
                break;
            case SETUP_EDGE:
                sections.add(summarySection("SUMMARY", report));
                sections.add(rankedSection("BY SETUP", report.breakdown.getBySetup(), 20, "setups"));
                sections.add(rankedSection("LONG vs SHORT", report.breakdown.getBySide(), 4, "sides"));
                sections.add(instrumentSection(report));
                sections.add(rankedSection("BY DAY OF WEEK", report.breakdown.getByWeekday(), 7, "days"));
                sections.add(rankedSection("BY HOUR (ET, entry time)", report.breakdown.getByEntryHour(), 24, "hours"));
                sections.add(rankedSection("HOLD TIME", report.breakdown.getByHoldDuration(), 8, "groups"));
                sections.add(targetFillSection(report));
                sections.add(marketContextSection(report));
                sections.add(categorySection(report));
                break;
            case ERROR_AUDIT:
                sections.add(summarySection("SUMMARY", report));
                // The error audit allows 32 error tags and emotions where the full review allows
                // 8, and 12 repeated types instead of 5.
                sections.add(errorTagSection(report, 32));
                sections.add(rankedSection("EMOTIONS", report.losers, 32, "emotions"));
                sections.add(rankedSection("TRADE GRADES", report.tagged, 12, "grades"));
                sections.add(warningSignSection(report));
                sections.add(ruleBreakSection(report));
                sections.add(repeatedTypeSection(report, 12));
                sections.add(targetSection(report));
                sections.add(missedCountSection(report));
                break;
            case MISSED:
                // The missed review shows the taken trades only as a short summary, with the
                // missed sections after it.
                sections.add(summarySection("TAKEN TRADES", report));
                sections.addAll(missedSections(missed));
                break;
        }
        return sections;
    }

    /**
     * Full summary for the default review. unknownReturn counts decided trades that are neither
     * wins nor losses, floored at zero: decided 10, wins 4, losses 5 gives 1. The trade line adds
     * a "result known on" note and the money line a "money on" note whenever fewer trades than the
     * total carry that value.
     */
    private static PromptSection summarySection(PlanReport report) {
        TradeStatistics2.TradeSummary summary = report.summary;
        List<String> lines = new ArrayList<>();
        int unknownReturn = Math.max(0, summary.outcomes().decided() - summary.outcomes().wins() - summary.outcomes().losses());
        lines.add("Trades: " + summary.total() + " · " + ReportFormat.winRateSummary(summary.outcomes().wins(), summary.outcomes().losses(), unknownReturn) + resultKnownNote(summary.outcomes().decided(), summary.total()));
        lines.add(ReportFormat.pnlBasisLabel(report.returnBasis) + ": " + ReportFormat.formatSignedMoney(summary.netMetric().value()) + moneyOnNote(summary.netMetric().count(), summary.total()));
        lines.add("Profit factor: " + ReportFormat.formatNumber(summary.profitFactor()));
        lines.add("Expectancy / trade: " + ReportFormat.formatSignedMoney(summary.expectancy()));
        lines.add("Average winner: " + ReportFormat.formatMoney(summary.averageWin()) + " · average loser: " + ReportFormat.formatMoney(summary.averageLoss()) + " · win/loss ratio: " + ReportFormat.formatNumber(summary.payoffRatio()));
        lines.add(ReportFormat.avgRSummary(summary.planStats().averagePnl(), summary.planStats().measuredCount(), summary.total()));
        lines.add(ReportFormat.rSummary(summary.planStats()));
        // Ratio and counts are given only when some trade has a risk-neutral record; otherwise
        // "none recorded".
        lines.add("Risk-neutral reached: " + (summary.riskNeutralStats().measuredCount() > 0 ? ReportFormat.formatPercent(summary.riskNeutralStats().flaggedRatio()) + " (" + summary.riskNeutralStats().flaggedCount() + " of " + ReportFormat.formatTrades(summary.riskNeutralStats().measuredCount()) + " with a risk-neutral record)" : "none recorded"));
        lines.add("Trading days: " + summary.activeDays() + " · trades per day: " + ReportFormat.formatNumber(summary.tradesPerDay()));
        return new PromptSection("SUMMARY", lines);
    }

    /**
     * Shorter summary for the other reviews under the given title: the trade and win-rate line
     * without the result-known note, net money and the two R lines, leaving out profit factor,
     * expectancy, averages, risk-neutral and trading days.
     */
    private static PromptSection summarySection(String title, PlanReport report) {
        TradeStatistics2.TradeSummary summary = report.summary;
        List<String> lines = new ArrayList<>();
        int unknownReturn = Math.max(0, summary.outcomes().decided() - summary.outcomes().wins() - summary.outcomes().losses());
        lines.add("Trades: " + summary.total() + " · " + ReportFormat.winRateSummary(summary.outcomes().wins(), summary.outcomes().losses(), unknownReturn));
        lines.add(ReportFormat.pnlBasisLabel(report.returnBasis) + ": " + ReportFormat.formatSignedMoney(summary.netMetric().value()) + moneyOnNote(summary.netMetric().count(), summary.total()));
        lines.add(ReportFormat.avgRSummary(summary.planStats().averagePnl(), summary.planStats().measuredCount(), summary.total()));
        lines.add(ReportFormat.rSummary(summary.planStats()));
        return new PromptSection(title, lines);
    }

    /**
     * Prints "none recorded" when there is no drawdown summary or it covers no trades; the percent
     * of the high is shown only when it is finite.
     */
    private static PromptSection drawdownSection(PlanReport report) {
        TradeStats.DrawdownSummary dd = report.breakdown.getDrawdown();
        List<String> lines = new ArrayList<>();
        if (dd == null || dd.getTradeCount() == 0) {
            lines.add("none recorded");
        } else {
            lines.add("Largest drop from a high: " + ReportFormat.formatMoney(dd.getMaxDrawdown()) + (Double.isFinite(dd.getDrawdownPct()) ? " (" + ReportFormat.formatPercent(dd.getDrawdownPct()) + " of that high)" : "") + " · over " + ReportFormat.formatTrades(dd.getTradeCount()) + " in close order");
            lines.add("Now below the high by: " + ReportFormat.formatMoney(dd.getCurrentDrawdown()));
        }
        return new PromptSection("DRAWDOWN", lines);
    }

    /**
     * The average line needs at least one trade with a P&L count, but the hold-duration group rows
     * are listed after it on both paths, so "none recorded" can be followed by group rows.
     */
    private static PromptSection holdTimeSection(PlanReport report) {
        TradeStats.AverageStats average = report.breakdown.getAverages();
        List<String> lines = new ArrayList<>();
        if (average == null || average.getPnlCount() == 0) {
            lines.add("none recorded");
        } else {
            lines.add("Average hold: " + describeDuration(average.getAveragePnl()) + " · winners: " + describeDuration(average.getAverageWin()) + " · losers: " + describeDuration(average.getAverageLoss()) + " (" + ReportFormat.formatTrades(average.getPnlCount()) + " with a hold time)");
        }
        for (TradeStats.GroupRow row : report.breakdown.getByHoldDuration()) {
            lines.add(describeEntry(row));
        }
        return new PromptSection("HOLD TIME", lines);
    }

    /**
     * The any-error and no-tag totals appear only when the report has curve details. Tag rows come
     * from report.winners, cut at max; "none recorded" is added when that list is empty, even if
     * the two total lines were printed.
     */
    private static PromptSection errorTagSection(PlanReport report, int max) {
        TradeAnalytics.Result curve = report.curve == null ? null : report.curve.getDetails();
        List<String> lines = new ArrayList<>();
        if (curve != null) {
            lines.add("Trades with any error tag: " + describeStats(curve.getAnyError().getTotal()));
            lines.add("Trades with no error tag: " + describeStats(curve.getNoTag().getTotal()));
        }
        lines.addAll(limitedLines(report.winners, max, "error tags"));
        if (report.winners.isEmpty()) {
            lines.add("none recorded");
        }
        return new PromptSection("Execution error tags (sorted by result, lowest first; a trade with two tags is counted under both).", lines);
    }

    /**
     * Turns grouped rows into a titled list cut at max, with "none recorded" in place of an empty
     * or null list.
     */
    private static PromptSection rankedSection(String title, List<TradeStats.GroupRow> rows, int max, String subject) {
        List<String> lines = limitedLines(rows, max, subject);
        if (lines.isEmpty()) {
            lines.add("none recorded");
        }
        return new PromptSection(title, lines);
    }

    /**
     * Counts each tilt signal by kind and prints one line for each enabled check with its own
     * thresholds. If warning signs are off, the section is that single line and nothing else is
     * read.
     */
    private static PromptSection warningSignSection(PlanReport report) {
        List<String> lines = new ArrayList<>();
        TiltDetector.TiltSettings settings = report.costDefaults;
        if (!settings.enabled) {
            lines.add("Warning signs are turned off in Settings.");
            return new PromptSection("WARNING SIGNS", lines);
        }
        // Sized to every signal kind and indexed by ordinal, so a kind with no signals, or a
        // report with no cost model, prints zero.
        int[] counts = new int[TiltDetector.TiltSignalKind.values().length];
        if (report.costModel != null) {
            for (TiltDetector.TiltSignal signal : report.costModel.getSignals()) {
                counts[signal.getKind().ordinal()] += 1;
            }
        }
        if (settings.continuationEnabled) {
            lines.add("Next entry within " + settings.continuationMinutes + " min after a loss: " + ReportFormat.formatTrades(counts[TiltDetector.TiltSignalKind.POST_LOSS_CONTINUATION.ordinal()]));
        }
        if (settings.streakEnabled) {
            lines.add(settings.streakLength + " or more losses in a row: " + ReportFormat.formatTrades(counts[TiltDetector.TiltSignalKind.LOSS_STREAK.ordinal()]));
        }
        if (settings.frequencyEnabled) {
            lines.add(settings.frequencyTrades + " or more trades within " + settings.frequencyMinutes + " min: " + ReportFormat.formatTrades(counts[TiltDetector.TiltSignalKind.HIGH_FREQUENCY.ordinal()]));
        }
        // The coverage line appears only with a cost model, since it reports that model's resolved
        // count.
        if (report.costModel != null) {
            lines.add("Checked on " + ReportFormat.formatTrades(report.costModel.getResolvedCount()) + " with recorded entry and close times");
        }
        return new PromptSection("WARNING SIGNS", lines);
    }

    /**
     * Lines come from RuleBreakStats.describeSummary, or a single "none recorded" when
     * report.bounds is null; either is copied into a new ArrayList.
     */
    private static PromptSection ruleBreakSection(PlanReport report) {
        ArrayList<String> lines = new ArrayList<>(report.bounds == null ? Collections.singletonList("none recorded") : RuleBreakStats.describeSummary(report.bounds));
        return new PromptSection("RULE BREAKS", lines);
    }

    /**
     * Lists repeated patterns, cut at max groups, each followed by its trade lines. The two
     * notices exclude each other: a marked display mode gets the "not worked out" line, otherwise
     * an empty group list gets the "nothing repeated" line. Example: 7 groups with max 5 prints
     * five groups and "2 more repeated types not shown".
     */
    private static PromptSection repeatedTypeSection(PlanReport report, int max) {
        List<String> lines = new ArrayList<>();
        List<TradeInsights.PatternGroup> groups = report.displayMode.groups;
        if (report.displayMode.marked) {
            lines.add("Not worked out this time (Pipper's Diagnostics has the reason).");
        } else if (groups.isEmpty()) {
            lines.add("No execution error, emotion or rule break is recorded on two or more trades.");
        }
        for (int index = 0; index < groups.size() && index < max; index++) {
            TradeInsights.PatternGroup group = groups.get(index);
            // The group summary is checked as a whole, so a "|" or "@" anywhere in it replaces the
            // entire line, while each trade line is checked part by part.
            lines.add(sanitizeInstrument(group.summary()));
            for (String trade : group.reportLines()) {
                lines.add("  - " + sanitizeInstruments(trade));
            }
        }
        if (groups.size() > max) {
            lines.add((groups.size() - max) + " more repeated types not shown");
        }
        return new PromptSection("WHAT CAME BEFORE (for each error, emotion and rule break on two or more trades; counts, not causes)", lines);
    }

    /**
     * Per-exchange counts and the bail-reason count come from the curve report when it exists; the
     * risk-neutral line needs at least one measured trade. "none recorded" appears only when
     * neither source adds a line.
     */
    private static PromptSection targetSection(PlanReport report) {
        List<String> lines = new ArrayList<>();
        TradeSummaryAggregator.SummaryReport curve = report.curve;
        if (curve != null) {
            for (TradeSummaryAggregator.GroupStats row : curve.getByExchange()) {
                lines.add(ReportFormat.formatLabel(row.getLabel()) + ": " + ReportFormat.formatTrades(row.getCount()));
            }
            lines.add("Bail reason recorded: " + ReportFormat.formatTrades(curve.getFullyResolved()));
        }
        if (report.summary.riskNeutralStats().measuredCount() > 0) {
            lines.add("Risk-neutral reached: " + ReportFormat.formatPercent(report.summary.riskNeutralStats().flaggedRatio()) + " (" + report.summary.riskNeutralStats().flaggedCount() + " of " + ReportFormat.formatTrades(report.summary.riskNeutralStats().measuredCount()) + ")");
        }
        if (lines.isEmpty()) {
            lines.add("none recorded");
        }
        return new PromptSection("TARGETS", lines);
    }

    /**
     * Prints the fill line only when a fill summary exists and some trade has a target, giving
     * filled of with-target and the rate.
     */
    private static PromptSection targetFillSection(PlanReport report) {
        List<String> lines = new ArrayList<>();
        TradeSummaryAggregator.FillSummary fills = report.curve == null ? null : report.curve.getFills();
        if (fills == null || fills.getWithTarget() == 0) {
            lines.add("none recorded");
        } else {
            lines.add("At least one target filled: " + fills.getFilled() + " of " + ReportFormat.formatTrades(fills.getWithTarget()) + " with target fills recorded (" + ReportFormat.formatPercent(fills.getFillRate()) + ")");
        }
        return new PromptSection("TARGET FILLS", lines);
    }

    /**
     * Ranks the context entries with Curves.rankEntries and prints up to MAX_LIST_ITEMS of them,
     * then a line for the rest from Curves.moreEntriesLine.
     */
    private static PromptSection marketContextSection(PlanReport report) {
        List<String> lines = new ArrayList<>();
        Curves.ContextSummary summary = report.metrics;
        if (summary == null || summary.recordedCount() == 0) {
            lines.add("none recorded");
        } else {
            lines.add("Context recorded on " + summary.recordedCount() + " of " + ReportFormat.formatTrades(summary.tradeCount()));
            List<Curves.ContextEntry> rows = Curves.rankEntries(summary.byContext());
            int shown = Math.min(MAX_LIST_ITEMS, rows.size());
            for (int i = 0; i < shown; i++) {
                Curves.ContextEntry row = rows.get(i);
                // P&L is passed as NaN when the entry has no P&L count, instead of its stored
                // value; unknown results are result-known minus wins and losses, floored at zero.
                lines.add("- " + Curves.entryLabel(row) + " · " + ReportFormat.formatTrades(row.tradeCount()) + " · P&L " + ReportFormat.formatMoney(row.pnlCount() == 0 ? Double.NaN : row.pnl()) + " · " + ReportFormat.winRateSummary(row.wins(), row.losses(), Math.max(0, row.resultKnown() - row.wins() - row.losses())));
            }
            if (shown < rows.size()) {
                lines.add(Curves.moreEntriesLine(rows, shown));
            }
        }
        return new PromptSection("MARKET CONTEXT", lines);
    }

    /**
     * One heading per tag group, in the map's iteration order, each followed by up to 12 of its
     * values indented two spaces; with no groups the section is "none recorded".
     */
    private static PromptSection categorySection(PlanReport report) {
        List<String> lines = new ArrayList<>();
        for (Map.Entry<String, List<TradeStats.GroupRow>> group : report.tagGroups.entrySet()) {
            lines.add(group.getKey() + ":");
            for (String row : limitedLines(group.getValue(), 12, "values")) {
                lines.add("  " + row);
            }
        }
        if (lines.isEmpty()) {
            lines.add("none recorded");
        }
        return new PromptSection("MY CATEGORIES (each trade once, under the value it holds)", lines);
    }

    /**
     * Always exactly one line: the missed count from the curve details, or 0 without them. When
     * positive, each source in TradeAnalytics.sources with a nonzero count is added with its first
     * letter capitalized, joined by " · " inside parentheses.
     */
    private static PromptSection missedCountSection(PlanReport report) {
        List<String> lines = new ArrayList<>();
        TradeAnalytics.Result curve = report.curve == null ? null : report.curve.getDetails();
        int count = curve == null ? 0 : curve.getOrderCount();
        StringBuilder text = new StringBuilder("Missed trades flagged in this period: " + count);
        if (curve != null && count > 0) {
            List<String> sources = new ArrayList<>();
            for (String source : TradeAnalytics.sources) {
                int sourceCount = curve.countForTag(source);
                if (sourceCount > 0) {
                    sources.add(("unknown".equals(source) ? "Unknown" : Character.toUpperCase(source.charAt(0)) + source.substring(1)) + " " + sourceCount);
                }
            }
            if (!sources.isEmpty()) {
                text.append(" (").append(String.join(" · ", sources)).append(")");
            }
        }
        lines.add(text.toString());
        return new PromptSection("MISSED TRADES (count only)", lines);
    }

    /**
     * Builds one section when there are no missed trades and two otherwise: the facts by reason,
     * setup and hour, then the estimated outcomes, whose money is kept in its own section and
     * labeled as an estimate.
     */
    private static List<PromptSection> missedSections(WatchSummary missed) {
        List<PromptSection> sections = new ArrayList<>();
        List<String> facts = new ArrayList<>();
        if (missed == null || missed.bookContext.total == 0) {
            facts.add("No missed trades in this period.");
            sections.add(new PromptSection("MISSED TRADES", facts));
            return sections;
        }
        com.calnera.bookmap.pipper.missed.TradeStats stats = missed.bookContext;
        // formatCounts adds the per-source counts in parentheses, or nothing when that map is
        // empty.
        facts.add("Missed trades: " + stats.total + formatCounts(missed.sourceCounts));
        if (missed.simulated) {
            facts.add("The exit and session filters do not apply to missed trades.");
        }
        facts.add("By reason (a miss with two reasons is under both):");
        int index = 0;
        // Reasons are cut at MAX_LIST_ITEMS: with 25 reasons, 20 are printed and then "5 more
        // reasons not shown"; exactly 20 give no trailer.
        for (com.calnera.bookmap.pipper.missed.TradeStats.Tally row : stats.tallies()) {
            if (index == MAX_LIST_ITEMS) {
                facts.add("  " + (stats.tallies().size() - index) + " more reasons not shown");
                break;
            }
            facts.add("  - " + row.label + ": " + row.count + " (winners " + row.winCount + " · losers " + row.lossCount + " · unknown " + row.unknownCount + ")");
            index++;
        }
        // After the loop this fires only for an empty tally list, when the loop printed nothing.
        if (stats.tallies().isEmpty()) {
            facts.add("  none recorded");
        }
        // Setup keys are capped at MAX_LIST_ITEMS and hours at 24; formatCountsLimited supplies
        // the space after the colon.
        facts.add("By setup:" + formatCountsLimited(missed.tagCounts, MAX_LIST_ITEMS));
        facts.add("By hour (ET):" + formatCountsLimited(missed.hourCounts, 24));
        sections.add(new PromptSection("MISSED TRADES", facts));
        List<String> outcome = new ArrayList<>();
        outcome.add("Estimated winners: " + stats.winners + " · estimated losers: " + stats.losers + " · result unknown: " + stats.unknown);
        outcome.add("Estimated money of the winners: " + ReportFormat.formatSignedMoney(stats.winnerValue) + " (estimate, not real P&L)");
        outcome.add("Estimated money of the losers: " + ReportFormat.formatSignedMoney(stats.loserValue) + " (estimate, not real P&L)");
        // The replayed flag chooses whether the sums are labeled net of estimated fees or gross.
        outcome.add("Counted in these sums: " + stats.active + " of " + stats.total + (missed.replayed ? " (Net: estimated fees taken off)" : " (Gross)"));
        outcome.add("With a drawn plan: " + missed.enteredCount + " of " + stats.total);
        sections.add(new PromptSection("MISSED OUTCOMES (estimates; never added to the taken trades' money)", outcome));
        return sections;
    }

    /**
     * Formats rows with describeEntry up to max, then one trailer line. Example: 15 rows with max
     * 12 give 12 lines and "3 more setups not shown"; exactly 12 rows give no trailer because the
     * loop ends before the check. A null list gives an empty list, which rankedSection turns into
     * "none recorded".
     */
    private static List<String> limitedLines(List<TradeStats.GroupRow> rows, int max, String subject) {
        List<String> lines = new ArrayList<>();
        if (rows == null) {
            return lines;
        }
        int shown = 0;
        for (TradeStats.GroupRow row : rows) {
            if (shown == max) {
                lines.add((rows.size() - shown) + " more " + subject + " not shown");
                break;
            }
            lines.add(describeEntry(row));
            shown++;
        }
        return lines;
    }

    /**
     * Each row becomes "- " plus the money metric line and its details, with the sample line
     * appended only when non-empty.
     */
    private static String describeEntry(TradeStats.GroupRow row) {
        String sample = ReportFormat.sampleLine(row);
        return "- " + ReportFormat.metricLine(row, Metric.MONEY)
                + " · " + ReportFormat.metricDetails(row, Metric.MONEY)
                + (sample.isEmpty() ? "" : " · " + sample);
    }

    /**
     * Like rankedSection with a cap of 12, but each label goes through sanitizeInstrument. When
     * that changes it, the first two characters and the original label are cut off the described
     * line and the new label put in front, which relies on describeEntry output starting with "- "
     * and the formatted label. Example: label "ABC|XYZ" yields "- Unclassified instrument" plus
     * the rest of the line after "ABC|XYZ".
     */
    private static PromptSection instrumentSection(PlanReport report) {
        List<String> lines = new ArrayList<>();
        List<TradeStats.GroupRow> rows = report.breakdown.getByInstrument();
        int shown = 0;
        for (TradeStats.GroupRow row : rows) {
            if (shown == 12) {
                lines.add((rows.size() - shown) + " more instruments not shown");
                break;
            }
            String description = describeEntry(row);
            String original = ReportFormat.formatLabel(row.getLabel());
            // Swap the leading instrument label for its sanitized form when it differs.
            lines.add(sanitizeInstrument(original).equals(original)
                    ? description
                    : "- " + sanitizeInstrument(original) + description.substring(2 + original.length()));
            shown++;
        }
        if (lines.isEmpty()) {
            lines.add("none recorded");
        }
        return new PromptSection("BY INSTRUMENT", lines);
    }

    /**
     * Trade count and total P&L for a tally, with a "money on" note when some counted trades carry
     * no value.
     */
    private static String describeStats(TradeAnalytics.Tally stats) {
        return ReportFormat.formatTrades(stats.getCount()) + " · P&L " + ReportFormat.formatMoney(stats.valueTotal())
                + (stats.getValuedCount() < stats.getCount() ? " (money on " + stats.getValuedCount() + ")" : "");
    }

    /**
     * Renders entries as "key count" joined by " · " inside parentheses with a leading space, or
     * an empty string for an empty map; keys are printed unchanged.
     */
    private static String formatCounts(Map<String, Integer> counts) {
        if (counts.isEmpty()) {
            return "";
        }
        List<String> parts = new ArrayList<>();
        for (Map.Entry<String, Integer> row : counts.entrySet()) {
            parts.add(row.getKey() + " " + row.getValue());
        }
        return " (" + String.join(" · ", parts) + ")";
    }

    /**
     * Like formatCounts but without parentheses, with each key passed through sanitizeInstrument
     * and the list cut at max with "N more". An empty map gives " none recorded"; the leading
     * space in both results follows the caller's colon.
     */
    private static String formatCountsLimited(Map<String, Integer> counts, int max) {
        if (counts.isEmpty()) {
            return " none recorded";
        }
        List<String> parts = new ArrayList<>();
        int shown = 0;
        for (Map.Entry<String, Integer> row : counts.entrySet()) {
            if (shown == max) {
                parts.add((counts.size() - shown) + " more");
                break;
            }
            parts.add(sanitizeInstrument(row.getKey()) + " " + row.getValue());
            shown++;
        }
        return " " + String.join(" · ", parts);
    }

    /**
     * Adds " · result known on N" only when fewer results are known than trades.
     */
    private static String resultKnownNote(int known, int total) {
        return known < total ? " · result known on " + known : "";
    }

    /**
     * With 8 of 10 trades valued, returns " (money on 8 of " plus formatTrades(10) and ")"; when
     * all are valued, returns an empty string.
     */
    private static String moneyOnNote(int known, int total) {
        return known < total ? " (money on " + known + " of " + ReportFormat.formatTrades(total) + ")" : "";
    }

    /**
     * Rounds to whole seconds, then prints hours and minutes from one hour up, else minutes and
     * seconds. 5,430,000 ms is 5430 s, shown as "1h 30m"; 95,000 ms shows as "1m 35s". A
     * non-finite value such as NaN prints an em dash.
     */
    private static String describeDuration(double millis) {
        if (!Double.isFinite(millis)) {
            return "—";
        }
        long seconds = Math.round(millis / 1_000D);
        return seconds >= 3_600
                ? String.format(Locale.US, "%dh %02dm", seconds / 3_600, (seconds % 3_600) / 60)
                : String.format(Locale.US, "%dm %02ds", seconds / 60, seconds % 60);
    }

    /**
     * Replaces the whole value with "Unclassified instrument" when it holds "|" or "@"; null
     * becomes an empty string and other values pass unchanged.
     */
    static String sanitizeInstrument(String value) {
        if (value == null) {
            return "";
        }
        return (value.contains("|") || value.contains("@")) ? "Unclassified instrument" : value;
    }

    /**
     * Applies sanitizeInstrument to each " · "-separated part, so "ABC · DEF@GHI" becomes "ABC ·
     * Unclassified instrument". Null or blank input gives an empty string.
     */
    static String sanitizeInstruments(String value) {
        if (value == null || value.trim().isEmpty()) {
            return "";
        }
        List<String> parts = new ArrayList<>();
        String[] items = value.split(" · ");
        for (String item : items) {
            parts.add(sanitizeInstrument(item));
        }
        return String.join(" · ", parts);
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * A titled block of lines, written the same way into a StringBuilder during trimming and to a
     * Writer for the saved file.
     */
    private static final class PromptSection {
        final String title;
        final List<String> lines;

        PromptSection(String title, List<String> lines) {
            this.title = title;
            this.lines = lines;
        }

        /**
         * StringBuilder's append does not throw IOException, so the catch exists only to satisfy
         * the checked signature of writeTo.
         */
        void appendTo(StringBuilder buffer) {
            try {
                writeTo(buffer);
            } catch (IOException impossible) {
                throw new AssertionError(impossible);
            }
        }

        /**
         * Each section starts with a blank line, then the title, then one line per entry, each
         * ending in a newline.
         */
        void writeTo(Appendable output) throws IOException {
            output.append('\n').append(title).append('\n');
            for (String line : lines) {
                output.append(line).append('\n');
            }
        }
    }
}

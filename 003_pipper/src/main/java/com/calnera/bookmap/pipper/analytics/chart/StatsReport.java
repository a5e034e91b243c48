/*
 * Turns a list of trades into report groupings and one chart. Trades are grouped by error tag, by
 * checklist tag, by each saved error category, and by each checklist field as ticked or not. It
 * also builds a daily chart of error-tag counts on resolved trades. buildSummary does all the work
 * and checks the cancel supplier throughout, aborting with CancellationException. The two keyed
 * maps are filled after the report object is made, and their getters return read-only views.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import com.calnera.bookmap.pipper.categories.CategoryCodec;
import com.calnera.bookmap.pipper.fees.NetPnlCalculator;
import com.calnera.bookmap.pipper.playbook.ChecklistEvaluator;

/**
 * Trade groupings by error tag, error category and checklist field, plus the daily error-tag chart.
 */
public final class StatsReport {
    private static final ZoneId zone = ZoneId.of("America/New_York");
    /**
     * Primary groups by error tags and secondary by checklist tags, both through
     * TradeStats.groupByTags.
     */
    private final List<TradeStats.GroupRow> primaryTrades, secondaryTrades;
    /** Per error-category-name grouping of trades (one entry per saved tag id). */
    private Map<String, List<TradeStats.GroupRow>> errorTagTrades = new LinkedHashMap<>();

    /** Per checklist-field grouping, keyed by the field's label: trades split into "Ticked" and "Not ticked". */
    private final Map<String, List<TradeStats.GroupRow>> checklistTrades = new LinkedHashMap<>();
    private final ChartSeries chart;
    /**
     * Total is the list size including null entries, while resolved and unresolved skip nulls, so
     * total can exceed their sum.
     */
    private final int totalCount, resolvedCount, unresolvedCount;

    private StatsReport(List<TradeStats.GroupRow> primary, List<TradeStats.GroupRow> secondary,
            ChartSeries chart, int total, int resolved, int unresolved) {
        this.primaryTrades = primary;
        this.secondaryTrades = secondary;
        this.chart = chart;
        this.totalCount = total;
        this.resolvedCount = resolved;
        this.unresolvedCount = unresolved;
    }

    public List<TradeStats.GroupRow> getPrimaryTrades() {
        return primaryTrades;
    }

    public List<TradeStats.GroupRow> getSecondaryTrades() {
        return secondaryTrades;
    }

    public Map<String, List<TradeStats.GroupRow>> getErrorTagTrades() {
        return Collections.unmodifiableMap(errorTagTrades);
    }

    public Map<String, List<TradeStats.GroupRow>> getChecklistTrades() {
        return Collections.unmodifiableMap(checklistTrades);
    }

    public ChartSeries getChart() {
        return chart;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getResolvedCount() {
        return resolvedCount;
    }

    public int getUnresolvedCount() {
        return unresolvedCount;
    }

    static StatsReport buildSummary(List<TradeSummary> trades, NetPnlCalculator.PnlBasis basis,
            BooleanSupplier cancelled) {
        var primary = TradeStats.groupByTags(trades, basis, t -> t.context().errorTags(), cancelled);
        var secondary = TradeStats.groupByTags(trades, basis, t -> t.context().checklistTags(), cancelled);
        // The TreeMap keeps days in ascending order for the chart. Slot 0 counts error tags and
        // slot 1 counts resolved trades.
        Map<LocalDate, int[]> days = new TreeMap<>();
        int resolved = 0, unresolved = 0;
        for (TradeSummary trade : trades) {
            // Checked once per trade, so a long list stops promptly when superseded.
            if (cancelled.getAsBoolean()) throw new java.util.concurrent.CancellationException();
            if (trade == null) continue;
            // Unresolved trades are counted but add nothing to the chart.
            if (trade.durationsInfo().status() != TradeStatus.RESOLVED) {
                unresolved++;
                continue;
            }
            resolved++;
            // The day is the date of the trade's timestamp in New York time.
            int[] bucket = days.computeIfAbsent(
                    Instant.ofEpochMilli(trade.timestamp()).atZone(zone).toLocalDate(),
                    ignored -> new int[2]);
            bucket[1]++;
            // Tags are trimmed and blanks dropped before de-duplication, so "Late", " Late " and
            // "" count as one tag.
            var unique = new LinkedHashSet<String>();
            for (String t : trade.context().errorTags())
                if (t != null && !t.trim().isEmpty()) unique.add(t.trim());
            bucket[0] += unique.size();
        }
        List<ChartSeries.SeriesPoint> points = new ArrayList<>();
        LocalDate prev = null;
        for (var e : days.entrySet()) {
            LocalDate d = e.getKey();
            int[] b = e.getValue();
            // x is the epoch day and y the tag count. The flag is true only when the previous
            // plotted day is exactly the day before, so a Monday after a Friday gives false.
            points.add(new ChartSeries.SeriesPoint(d.toEpochDay(), b[0],
                    prev != null && prev.plusDays(1).equals(d), ReportFormat.formatDate(d) + " · "
                            + ReportFormat.pluralize(b[0], "error tag", "error tags") + " on " + ReportFormat.formatTrades(b[1])));
            prev = d;
        }
        // The chart gets an empty double array and COUNT formatting.
        StatsReport report = new StatsReport(primary, secondary,
                ChartSeries.create(points, cancelled,
                        "Across: trading days by ET close date. Up: error tags on that day's trades (missed trades are not counted).",
                        new double[0], ChartSeries.ValueFormat.COUNT),
                trades.size(), resolved, unresolved);
        // Error-category grouping: one series per saved tag id, keyed by its label.
        LinkedHashMap<String, String> names = new LinkedHashMap<>();
        // Maps each category id to its name. A later trade overwrites the name for an id, but the
        // id keeps its first-seen position.
        for (TradeSummary t : trades) {
            if (t == null) continue;
            for (CategoryCodec.Entry e : CategoryCodec.deserialize(t.getCategoryData()))
                names.put(e.categoryId, e.categoryName);
        }
        var labelCount = new HashMap<String, Integer>();
        for (var e : names.entrySet()) {
            // Ids that share a name are told apart by a running count: two ids named "Entry"
            // become "Entry" and "Entry (2)".
            int n = labelCount.merge(e.getValue(), 1, Integer::sum);
            String label = n == 1 ? e.getValue()
                    : e.getValue() + " (" + n + ")";
            report.errorTagTrades.put(label, TradeStats.groupByTags(trades, basis,
                    t -> {
                        // Each trade is grouped by its own label for this id. Trades without one
                        // give an empty list and join no group.
                        String cur = CategoryCodec.labelFor(t.getCategoryData(), e.getKey());
                        return cur == null ? List.of() : List.of(cur);
                    },
                    cancelled));
        }
        populateChecklists(report, trades, basis, cancelled);
        return report;
    }

    /**
     * Checklist grouping keyed by (setupId|fieldKey) so each field is its own group; the label
     * comes from the latest trade that carries the field.
     */
    private static void populateChecklists(StatsReport r, List<TradeSummary> trades,
            NetPnlCalculator.PnlBasis basis, BooleanSupplier cancelled) {
        // The field key is setupId|tick key, and its label comes from the trade with the latest
        // timestamp. A trade later in the list with an equal timestamp also replaces the label.
        LinkedHashMap<String, String> labels = new LinkedHashMap<>();
        var latest = new HashMap<String, Long>();
        for (TradeSummary t : trades) {
            if (t == null) continue;
            for (ChecklistEvaluator.Answer a : ChecklistEvaluator.parseAnswers(t.getPlaybookData())) {
                for (ChecklistEvaluator.Tick tk : a.ticks) {
                    String fkey = a.setupId + "|" + tk.key;
                    long stamp = t.timestamp();
                    // latest.get is reached only when the key is present, so it never unboxes
                    // null.
                    if (labels.containsKey(fkey) && stamp < latest.get(fkey)) continue;
                    labels.put(fkey, a.setup + " checklist: " + tk.label);
                    latest.put(fkey, stamp);
                }
            }
        }
        var shown = new HashMap<String, Integer>();
        for (var e : labels.entrySet()) {
            // A limit of 2 keeps any later '|' inside the tick key.
            String[] parts = e.getKey().split("\\|", 2);
            int n = shown.merge(e.getValue(), 1, Integer::sum);
            r.checklistTrades.put(n == 1 ? e.getValue() : e.getValue() + " (" + n + ")",
                    TradeStats.groupByTags(trades, basis, t -> {
                        for (ChecklistEvaluator.Answer a : ChecklistEvaluator.parseAnswers(t.getPlaybookData())) {
                            // Only answers for this field's setup are checked, and the first tick
                            // with the matching key decides "Ticked" or "Not ticked".
                            if (!a.setupId.equals(parts[0])) continue;
                            for (ChecklistEvaluator.Tick tk : a.ticks)
                                if (tk.key.equals(parts[1])) return List.of(tk.ticked ? "Ticked" : "Not ticked");
                        }
                        // Trades without the field fall outside both groups.
                        return List.of();
                    }, cancelled));
        }
    }
}

/*
 * Holds the fixed, ordered list of Quick KPI ids and turns user input into a full ordering of
 * those ids, whether the input is a comma-separated string or a list. The list supplies both the
 * canonical order and the default selection, and the set copied from it answers membership checks.
 * The parse and normalize paths both build a LinkedHashSet, so first occurrences win before the
 * canonical list is appended. idForLabel maps each card's display label to its id.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/// Canonical Quick KPI identities and their comma-separated form.
///
/// Invalid or duplicate values are dropped. Valid identities retain
/// their first occurrence and keep the user's order. Missing defaults are
/// appended after valid entries in canonical order.
public final class KpiIds {
    /**
     * This order is the default order, and it is also the order used to fill in ids the user
     * leaves out.
     */
    private static final List<String> ids = List.of(
            "win-rate", "selected-pnl", "profit-factor", "expectancy", "avg-r",
            "risk-neutral-rate", "full-stop-rate", "avg-win-loss", "recovery",
            "calmar", "kurtosis", "skew", "first-trade-day", "after-loss",
            "break-even-rate", "trading-days", "sharpe", "sortino",
            "gain-pain", "sqn");
    private static final Set<String> knownIds = Set.copyOf(ids);

    private KpiIds() {}

    public static String defaultCsv() { return String.join(",", ids); }

    static List<String> defaultIds() { return ids; }

    public static String normalizeCsv(String csv) {
        return normalizeIds(parseIds(csv));
    }

    public static List<String> parseIds(String csv) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        // The -1 limit keeps trailing empty pieces, which are then dropped as unknown like any
        // other blank piece; a null string yields just the defaults.
        if (csv != null) for (String part : csv.split(",", -1)) {
            String id = part.trim();
            if (knownIds.contains(id)) result.add(id);
        }
        // Appending the whole canonical list adds only the ids not yet present, so "
        // sharpe,win-rate,bogus,sharpe" yields sharpe, win-rate, then the other eighteen in
        // canonical order.
        result.addAll(ids);
        return Collections.unmodifiableList(new ArrayList<>(result));
    }

    public static String normalizeIds(List<String> values) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        // Unlike parseIds, this matches entries without trimming them.
        if (values != null) for (String id : values) if (knownIds.contains(id)) result.add(id);
        result.addAll(ids);
        return String.join(",", result);
    }

    static String idForLabel(String label) {
        return switch (label) {
            case "Win rate" -> "win-rate";
            case "Selected P&L" -> "selected-pnl";
            case "Profit factor" -> "profit-factor";
            case "Expectancy" -> "expectancy";
            case "Avg R" -> "avg-r";
            case "Risk-neutral rate" -> "risk-neutral-rate";
            case "Full-stop rate" -> "full-stop-rate";
            case "Avg win / avg loss" -> "avg-win-loss";
            case "Recovery" -> "recovery";
            case "Calmar" -> "calmar";
            case "Kurtosis" -> "kurtosis";
            case "Skew" -> "skew";
            case "First trade/day win rate" -> "first-trade-day";
            case "Win rate after loss" -> "after-loss";
            case "Break-even rate" -> "break-even-rate";
            case "Trading days" -> "trading-days";
            case "Sharpe" -> "sharpe";
            case "Sortino" -> "sortino";
            case "Gain-to-Pain" -> "gain-pain";
            case "SQN" -> "sqn";
            // A label outside this table is rejected with an exception rather than mapped to a
            // default.
            default -> throw new IllegalArgumentException("Unknown Quick KPI card: " + label);
        };
    }
}

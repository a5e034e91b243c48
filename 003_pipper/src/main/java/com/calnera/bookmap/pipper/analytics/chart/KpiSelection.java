package com.calnera.bookmap.pipper.analytics.chart;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/// Canonical reader and writer for the Quick KPI selection.
///
/// Unknown and duplicate ids are dropped and output follows the canonical
/// order of [KpiIds]; unlike [KpiIds#normalizeCsv(String)], an empty
/// selection stays empty.
public final class KpiSelection {
    private KpiSelection() {}

    public static String normalizeCsv(String csv) { return toCsv(parseSelection(csv)); }

    /**
     * The user's order is kept here, but toCsv replaces it. Null or blank input gives an empty set
     * with no defaults added.
     */
    public static Set<String> parseSelection(String csv) {
        Set<String> known = new LinkedHashSet<>(KpiIds.defaultIds());
        LinkedHashSet<String> selected = new LinkedHashSet<>();
        if (csv != null) for (String part : csv.split(",", -1)) {
            String id = part.trim();
            if (known.contains(id)) selected.add(id);
        }
        return Collections.unmodifiableSet(selected);
    }

    public static String toCsv(Set<String> ids) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        // Output follows canonical order regardless of the set's order; e.g. {sqn, win-rate} gives
        // "win-rate,sqn".
        if (ids != null) for (String id : KpiIds.defaultIds()) if (ids.contains(id)) result.add(id);
        return String.join(",", result);
    }
}

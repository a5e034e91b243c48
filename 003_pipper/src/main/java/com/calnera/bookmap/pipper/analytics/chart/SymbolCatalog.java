package com.calnera.bookmap.pipper.analytics.chart;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Symbol catalog for the Stats views: asset-class names, symbol resolution per contract or per
 * product family, and per-symbol groups built from trades.
 */
public final class SymbolCatalog {
    private SymbolCatalog() {
    }

    /** How symbols are keyed: one key per contract, or one per product family. */
    public enum SymbolIndex { CONTRACT, FAMILY }

    /** An item that carries a catalog symbol: a trade, a resolved symbol or a group. */
    public interface SymbolEntry {
        String getCategory();

        String getKey();

        String getLabel();

        String getDetail();

        boolean isFamilyLevel();

        long getWeight();

        String getTieBreak();
    }

    /** A symbol resolved against the catalog. */
    public static class ResolvedSymbol implements SymbolEntry {
        private final String category;
        private final String key;
        private final String label;
        private final String detail;
        private final boolean familyLevel;

        public ResolvedSymbol(String category, String key, String label, String detail,
                              boolean familyLevel) {
            this.category = normalizeCategory(category);
            this.key = key == null ? "" : key;
            this.label = label == null || label.isBlank() ? this.key : label;
            this.detail = detail;
            this.familyLevel = familyLevel;
        }

        @Override public String getCategory() { return category; }
        @Override public String getKey() { return key; }
        @Override public String getLabel() { return label; }
        @Override public String getDetail() { return detail; }
        @Override public boolean isFamilyLevel() { return familyLevel; }
        @Override public long getWeight() { return 0L; }
        @Override public String getTieBreak() { return key; }
    }

    /** The trades of one catalog key: how many, and the weight and tie-break of the latest. */
    public static final class SymbolGroup extends ResolvedSymbol {
        private final int count;
        private final long weight;
        private final String tieBreak;

        public SymbolGroup(SymbolEntry first, int count, long weight, String tieBreak) {
            super(first.getCategory(), first.getKey(), first.getLabel(), first.getDetail(),
                    first.isFamilyLevel());
            this.count = count;
            this.weight = weight;
            this.tieBreak = tieBreak;
        }

        public int getCount() { return count; }
        @Override public long getWeight() { return weight; }
        @Override public String getTieBreak() { return tieBreak; }
    }

    /** FUTURE, STOCK or CRYPTO (singular and plural, any case); anything else is UNCLASSIFIED. */
    public static String normalizeCategory(String category) {
        String normalized = category == null ? "" : category.trim().toUpperCase(Locale.ROOT);
        if ("FUTURE".equals(normalized) || "FUTURES".equals(normalized)) return "FUTURE";
        if ("STOCK".equals(normalized) || "STOCKS".equals(normalized)) return "STOCK";
        if ("CRYPTO".equals(normalized)) return "CRYPTO";
        return "UNCLASSIFIED";
    }

    /**
     * Resolves a symbol: under FAMILY the key is {@code family|CATEGORY|ROOT} (micro roots fold
     * into their base root) with the root as label and the contract as detail; otherwise the key
     * is the trimmed symbol.
     */
    public static ResolvedSymbol resolveSymbolInCatalog(String symbol, String category,
                                                        SymbolIndex index) {
        String trimmed = symbol == null ? "" : symbol.trim();
        if (index == SymbolIndex.FAMILY && !trimmed.isEmpty()) {
            String root = ContractSymbols.normalizeSymbol(trimmed);
            return new ResolvedSymbol(category, "family|" + normalizeCategory(category) + "|" + root,
                    root, trimmed, true);
        }
        return new ResolvedSymbol(category, trimmed, trimmed, null, false);
    }

    /** Resolves the first symbol, or the fallback when the first is blank. Never null. */
    public static ResolvedSymbol resolveSymbolWithFallback(String symbol, String fallback,
                                                           String category, SymbolIndex index) {
        return resolveSymbolInCatalog(symbol == null || symbol.isBlank() ? fallback : symbol,
                category, index);
    }

    /** True when the key is the group's key, or a contract of the group's product family. */
    public static boolean belongsToGroup(SymbolGroup group, String key) {
        if (group == null || key == null) return false;
        return key.equals(group.getKey()) || group.isFamilyLevel()
                && ContractSymbols.rootSymbol(group.getKey()).equals(ContractSymbols.normalizeSymbol(key));
    }

    /**
     * One group per non-blank key, in first-seen order. The weight and tie-break come from the
     * entry with the highest weight; category, label and detail from the first entry.
     */
    public static List<SymbolGroup> groupSymbols(List<? extends SymbolEntry> entries) {
        Map<String, List<SymbolEntry>> byKey = new LinkedHashMap<>();
        for (SymbolEntry entry : entries) {
            if (entry == null || entry.getKey() == null || entry.getKey().isBlank()) continue;
            byKey.computeIfAbsent(entry.getKey(), k -> new ArrayList<>()).add(entry);
        }
        List<SymbolGroup> groups = new ArrayList<>(byKey.size());
        for (List<SymbolEntry> members : byKey.values()) {
            SymbolEntry latest = members.get(0);
            for (SymbolEntry entry : members) {
                if (entry.getWeight() > latest.getWeight()) latest = entry;
            }
            groups.add(new SymbolGroup(members.get(0), members.size(), latest.getWeight(),
                    latest.getTieBreak()));
        }
        return groups;
    }

    /** Key to display label; the first non-blank label seen for a key wins. */
    public static Map<String, String> toDisplayMap(Collection<? extends SymbolEntry> entries) {
        Map<String, String> labels = new LinkedHashMap<>();
        for (SymbolEntry entry : entries) {
            if (entry == null || entry.getKey() == null || entry.getLabel() == null
                    || entry.getLabel().isBlank()) continue;
            labels.putIfAbsent(entry.getKey(), entry.getLabel());
        }
        return labels;
    }
}

/*
 * Builds an immutable instrument list from grouped symbol records, with category totals, a
 * top-five list and a capped list of unclassified assets, and serves search and a mutable
 * selection over it. The constructor takes three collections. The first sets the sorted asset
 * list, the key lookup and the category counts. The second, or the first when it is null, ranks
 * the top assets. The third, or the sorted list when it is null, feeds the unclassified list.
 * Search reads only the sorted list, while the selection methods share one key set under the
 * instance lock and report selections in sorted-list order.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import com.calnera.bookmap.pipper.analytics.chart.SymbolCatalog.SymbolGroup;
import com.calnera.bookmap.pipper.fees2.ContractSpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Searchable instrument catalog with category counts and selection state. */
public final class InstrumentCatalog {

    /**
     * Cap on topAssets; the volume loop stops once this many family-level, classified assets have
     * been collected.
     */
    private static final int MAX_TOP = 5;

    /** Upper bound on the number of entries kept in the uncategorized coverage list. */
    private static final int MAX_UNCATEGORIZED_RESULTS = 2048;

    /**
     * Display order for categories, used when sorting, when building the category list and when
     * grouping search results; normalizeCategory only ever returns one of these four values.
     */
    private static final List<String> CATEGORY_ORDER =
            List.of("FUTURE", "STOCK", "CRYPTO", "UNCLASSIFIED");

    private final List<SymbolGroup> topAssets;
    private final List<SymbolGroup> sortedAssets;
    private final List<SymbolGroup> uncategorizedAssets;
    private final List<Category> categories;
    private final Map<String, SymbolGroup> assetsByKey;
    /**
     * The only field that changes after construction, guarded by the synchronized methods; only
     * keys found in assetsByKey are ever added.
     */
    private final Set<String> selectedKeys = new LinkedHashSet<>();

    private InstrumentCatalog(Collection<SymbolGroup> pnlAssets,
                              Collection<SymbolGroup> volumeAssets,
                              Collection<SymbolGroup> coverageAssets) {
        // Deduplicates the first collection by key with putIfAbsent, so the first asset seen for a
        // key wins and later duplicates are dropped; null assets and blank keys are skipped, and
        // the key is tested trimmed but stored as given.
        Map<String, SymbolGroup> unique = new LinkedHashMap<>();
        if (pnlAssets != null) {
            for (SymbolGroup asset : pnlAssets) {
                if (asset != null && !trimmed(asset.getKey()).isEmpty()) {
                    unique.putIfAbsent(asset.getKey(), asset);
                }
            }
        }
        Map<String, SymbolGroup> volumeUnique = new LinkedHashMap<>();
        // When no volume collection is given, the top assets are ranked from the same assets as
        // the main list.
        Collection<SymbolGroup> topSource =
                volumeAssets == null ? pnlAssets : volumeAssets;
        if (topSource != null) {
            for (SymbolGroup asset : topSource) {
                if (asset != null && !trimmed(asset.getKey()).isEmpty()) {
                    volumeUnique.putIfAbsent(asset.getKey(), asset);
                }
            }
        }
        List<SymbolGroup> volumeSorted = new ArrayList<>(volumeUnique.values());
        // compareAssets puts positive-weight assets first, heaviest first; e.g. weights 30, 0, 50
        // rank as 50, 30, 0.
        volumeSorted.sort(InstrumentCatalog::compareAssets);
        List<SymbolGroup> top = new ArrayList<>(MAX_TOP);
        for (SymbolGroup asset : volumeSorted) {
            // Assets that are not family level, and UNCLASSIFIED ones, are passed over without
            // counting toward the cap.
            if (!asset.isFamilyLevel()) {
                continue;
            }
            if ("UNCLASSIFIED".equals(normalizeCategory(asset.getCategory()))) {
                continue;
            }
            top.add(asset);
            if (top.size() == MAX_TOP) {
                break;
            }
        }
        this.topAssets = Collections.unmodifiableList(top);

        List<SymbolGroup> sorted = new ArrayList<>(unique.values());
        // Main list order is category position in CATEGORY_ORDER, then label ignoring case, then
        // key; e.g. a CRYPTO asset labelled "Alpha" still follows every FUTURE asset.
        sorted.sort(Comparator
                .comparingInt((SymbolGroup asset) -> categoryOrder(normalizeCategory(asset.getCategory())))
                .thenComparing(SymbolGroup::getLabel, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(SymbolGroup::getKey));
        this.sortedAssets = Collections.unmodifiableList(sorted);
        // Keys are already unique here because sortedAssets came from the deduplicated map, so put
        // never overwrites; this map backs the membership check in toggleSelection.
        Map<String, SymbolGroup> byKey = new LinkedHashMap<>();
        for (SymbolGroup asset : this.sortedAssets) {
            byKey.put(asset.getKey(), asset);
        }
        this.assetsByKey = Collections.unmodifiableMap(byKey);
        Map<String, Integer> counts = new LinkedHashMap<>();
        List<SymbolGroup> uncategorized = new ArrayList<>();
        int total = 0;
        for (SymbolGroup asset : this.sortedAssets) {
            if (asset == null) continue;
            String category = normalizeCategory(asset.getCategory());
            // Counts are added with saturation, so a huge total cannot wrap and negative counts
            // add as zero; total becomes the count of the All assets row.
            total = saturatedAdd(total, asset.getCount());
            counts.put(category, saturatedAdd(counts.getOrDefault(category, 0), asset.getCount()));
        }
        // Walks the third collection, or sortedAssets when it is null, without deduplicating it;
        // adds stop once 2048 entries are held, but the loop still runs to the end.
        for (SymbolGroup asset : coverageAssets == null ? this.sortedAssets : coverageAssets) {
            if (asset == null) continue;
            if ("UNCLASSIFIED".equals(normalizeCategory(asset.getCategory()))
                    && uncategorized.size() < MAX_UNCATEGORIZED_RESULTS) {
                uncategorized.add(asset);
            }
        }
        this.uncategorizedAssets = Collections.unmodifiableList(uncategorized);
        List<Category> categoryList = new ArrayList<>();
        // The All assets row always comes first, with a null key; a category row follows only when
        // its count is above zero, so a category whose assets all have count 0 gets no row even
        // though its assets are listed.
        categoryList.add(new Category(null, "All assets", total));
        for (String key : CATEGORY_ORDER) {
            int count = counts.getOrDefault(key, 0);
            if (count > 0) {
                categoryList.add(new Category(key, ContractSpec.categoryLabel(key), count));
            }
        }
        this.categories = Collections.unmodifiableList(categoryList);
    }

    /**
     * A null list is grouped as an empty one.
     */
    public static InstrumentCatalog fromRecords(List<TradeSummary> trades) {
        return fromAssets(SymbolCatalog.groupSymbols(trades == null ? Collections.emptyList() : trades));
    }

    /**
     * Only the P&L list is replaced by an empty list when null; a null volume or coverage list
     * stays null, so the constructor falls back to the P&L assets for that role.
     */
    public static InstrumentCatalog fromRecordSets(List<TradeSummary> pnlTrades,
                                                   List<TradeSummary> volumeTrades,
                                                   List<TradeSummary> coverageTrades) {
        return new InstrumentCatalog(
                SymbolCatalog.groupSymbols(pnlTrades == null ? Collections.emptyList() : pnlTrades),
                volumeTrades == null ? null : SymbolCatalog.groupSymbols(volumeTrades),
                coverageTrades == null ? null : SymbolCatalog.groupSymbols(coverageTrades));
    }

    public static InstrumentCatalog fromAssets(Collection<SymbolGroup> assets) {
        return new InstrumentCatalog(assets, assets, assets);
    }

    public List<Category> getCategories() {
        return categories;
    }

    public List<SymbolGroup> getTopAssets() {
        return topAssets;
    }

    public List<SymbolGroup> getAssets() {
        return sortedAssets;
    }

    /**
     * Unclassified assets from the coverage set, capped at {@value #MAX_UNCATEGORIZED_RESULTS}
     * entries.
     */
    public List<SymbolGroup> getUncategorizedAssets() {
        return uncategorizedAssets;
    }

    /**
     * Returns up to {@code limit} assets whose label or key contains the query, each category's
     * assets preceded by a {@link CategoryGroup} heading, or an empty list when there are no matches.
     */
    public List<Object> search(String query, int limit) {
        // A zero or negative limit, or an empty catalog, yields no rows at all.
        if (limit <= 0 || sortedAssets.isEmpty()) {
            return Collections.emptyList();
        }
        // A null or blank query trims to empty and matches every asset, so the first limit assets
        // in sorted order come back.
        String needle = lowerTrimmed(query);
        Map<String, List<SymbolGroup>> byCategory = new LinkedHashMap<>();
        int matches = 0;
        // Matches are counted across all categories and the scan stops at limit; since
        // sortedAssets is ordered by category, the cutoff drops later categories first. E.g. with
        // limit 3, two matching futures and two matching stocks give both futures and one stock.
        for (SymbolGroup asset : sortedAssets) {
            boolean visible = needle.isEmpty()
                    || lowerTrimmed(asset.getLabel()).contains(needle)
                    || lowerTrimmed(asset.getKey()).contains(needle);
            if (!visible) {
                continue;
            }
            byCategory.computeIfAbsent(normalizeCategory(asset.getCategory()),
                    ignored -> new ArrayList<>()).add(asset);
            matches++;
            if (matches >= limit) {
                break;
            }
        }
        if (byCategory.isEmpty()) {
            return Collections.emptyList();
        }
        // Headings are rows on top of the limit, so the result can hold up to limit plus four
        // entries.
        List<Object> rows = new ArrayList<>(matches + byCategory.size());
        for (String category : CATEGORY_ORDER) {
            List<SymbolGroup> assets = byCategory.get(category);
            if (assets == null || assets.isEmpty()) {
                continue;
            }
            // The heading count sums the matched assets' counts, not the number of matches, and
            // saturates like the other totals.
            rows.add(new CategoryGroup(ContractSpec.categoryLabel(category), totalCount(assets)));
            rows.addAll(assets);
        }
        return Collections.unmodifiableList(rows);
    }

    /**
     * Adds the contract when absent; removes it when present. Unknown keys are ignored.
     *
     * @return whether the contract is selected after the operation
     */
    public synchronized boolean toggleSelection(String key) {
        // The key is trimmed before lookup, so padded input still matches a stored key; unknown
        // keys report false and leave the selection unchanged.
        String normalized = trimmed(key);
        if (!assetsByKey.containsKey(normalized)) {
            return false;
        }
        // remove reports whether the key was present, so one call both detects and undoes an
        // existing selection.
        if (selectedKeys.remove(normalized)) {
            return false;
        }
        selectedKeys.add(normalized);
        return true;
    }

    public synchronized void clearSelection() {
        selectedKeys.clear();
    }

    /**
     * Rebuilds the result by walking sortedAssets, so keys come back in catalog order rather than
     * in the order they were toggled, as an unmodifiable snapshot.
     */
    public synchronized Set<String> getSelectedKeys() {
        LinkedHashSet<String> selected = new LinkedHashSet<>();
        for (SymbolGroup asset : sortedAssets) {
            if (selectedKeys.contains(asset.getKey())) {
                selected.add(asset.getKey());
            }
        }
        return Collections.unmodifiableSet(selected);
    }

    /**
     * Same catalog-order walk as getSelectedKeys, pairing each selected key with its label.
     */
    public synchronized Map<String, String> getSelectedNames() {
        Map<String, String> names = new LinkedHashMap<>();
        for (SymbolGroup asset : sortedAssets) {
            if (selectedKeys.contains(asset.getKey())) {
                names.put(asset.getKey(), asset.getLabel());
            }
        }
        return Collections.unmodifiableMap(names);
    }

    /**
     * Ordering for the top list. Positive-weight assets come before the rest; among them, higher
     * weight comes first, then the trimmed tie-break text in ascending order. Zero or negative
     * weights, and remaining ties, fall through to the case-insensitive label and then the key.
     * E.g. two assets of weight 10 with tie-breaks "b" and "a" sort a before b.
     */
    private static int compareAssets(SymbolGroup a, SymbolGroup b) {
        boolean aWeight = a.getWeight() > 0L;
        boolean bWeight = b.getWeight() > 0L;
        if (aWeight != bWeight) {
            return aWeight ? -1 : 1;
        }
        if (aWeight) {
            int byWeight = Long.compare(b.getWeight(), a.getWeight());
            if (byWeight != 0) {
                return byWeight;
            }
            int byEquivalent = trimmed(a.getTieBreak()).compareTo(trimmed(b.getTieBreak()));
            if (byEquivalent != 0) {
                return byEquivalent;
            }
        }
        int byLabel = String.CASE_INSENSITIVE_ORDER.compare(a.getLabel(), b.getLabel());
        return byLabel != 0 ? byLabel : a.getKey().compareTo(b.getKey());
    }

    /**
     * A name not in CATEGORY_ORDER sorts after all four known categories.
     */
    private static int categoryOrder(String category) {
        int index = CATEGORY_ORDER.indexOf(category);
        return index < 0 ? CATEGORY_ORDER.size() : index;
    }

    private static String normalizeCategory(String category) {
        // Trims and upper-cases with the root locale, then folds plural forms: " futures " becomes
        // FUTURE and "Stocks" becomes STOCK, while null, blank or any other text becomes
        // UNCLASSIFIED.
        String normalized = trimmed(category).toUpperCase(Locale.ROOT);
        if ("FUTURE".equals(normalized) || "FUTURES".equals(normalized)) return "FUTURE";
        if ("STOCK".equals(normalized) || "STOCKS".equals(normalized)) return "STOCK";
        if ("CRYPTO".equals(normalized)) return "CRYPTO";
        return "UNCLASSIFIED";
    }

    private static int totalCount(Collection<SymbolGroup> assets) {
        int total = 0;
        for (SymbolGroup asset : assets) {
            total = saturatedAdd(total, asset.getCount());
        }
        return total;
    }

    private static int saturatedAdd(int a, int b) {
        // Both inputs are clamped at zero and summed as a long, then capped at Integer.MAX_VALUE;
        // e.g. MAX_VALUE plus 5 stays MAX_VALUE, and 7 plus -3 gives 7.
        long sum = (long) Math.max(0, a) + Math.max(0, b);
        return sum > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) sum;
    }

    /**
     * Null becomes the empty string, so callers can trim, compare and test isEmpty without null
     * checks.
     */
    private static String trimmed(String value) {
        return value == null ? "" : value.trim();
    }

    private static String lowerTrimmed(String value) {
        return trimmed(value).toLowerCase(Locale.ROOT);
    }

    /**
     * Row in the category list; a null key marks the All assets row, and the count is floored at
     * zero.
     */
    public static final class Category {
        private final String key;
        private final String label;
        private final int count;

        private Category(String key, String label, int count) {
            this.key = key;
            this.label = label;
            this.count = Math.max(0, count);
        }

        public String key() { return key; }

        public String label() { return label; }

        public int count() { return count; }

        /**
         * Returns the label, so a list widget that renders items through toString shows the
         * category name.
         */
        @Override
        public String toString() { return label; }
    }

    /** Non-selectable heading row emitted in search results before each category's assets. */
    public static final class CategoryGroup {
        private final String label;
        private final int count;

        private CategoryGroup(String label, int count) {
            this.label = label;
            this.count = Math.max(0, count);
        }

        public String label() { return label; }

        public int count() { return count; }

        @Override
        public String toString() { return label; }
    }
}

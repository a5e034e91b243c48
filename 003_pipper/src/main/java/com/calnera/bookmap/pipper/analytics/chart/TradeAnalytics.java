/*
 * Groups trade outcomes by error tag and by execution source, and counts orders by mode within a
 * window, returning everything in a Result. analyze resolves each trade's outcome on the given P&L
 * basis. It adds untagged trades to a "No error tag" group, and tagged trades to an "Any execution
 * error" group plus one group per distinct tag. Each SourceGroup keeps a total Tally and one Tally
 * per listed source.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import com.calnera.bookmap.pipper.fees.NetPnlCalculator.PnlBasis;

/** Shared trade aggregation by error tag and source; it performs no Swing work. */
public final class TradeAnalytics {
    /**
     * Display order of sources; every SourceGroup pre-creates a Tally for each, and "unknown" must
     * stay listed because unmatched sources fall back to it.
     */
    public static final List<String> sources = List.of("live", "sim", "replay", "unknown");

    private TradeAnalytics() {}

    public static Result analyze(List<TradeSummary> trades, PnlBasis basis,
            List<Feed> orders, long fromMillis, long toMillis, String label) {
        List<TradeSummary> analyzed = trades == null ? List.of() : trades;
        Map<String, SourceGroup> tagged = new LinkedHashMap<>();
        SourceGroup any = new SourceGroup("Any execution error");
        SourceGroup none = new SourceGroup("No error tag");
        for (TradeSummary trade : analyzed) {
            if (trade == null) continue;
            OutcomeClassifier.OutcomeResult result = OutcomeClassifier.resolveTradeBasis(basis, trade);
            String source = trade.context().getSource();
            java.util.List<String> tags = trade.context().getTags();
            if (tags.isEmpty()) {
                none.add(source, result);
                continue;
            }
            any.add(source, result);
            // Repeated tags on one trade count once; a trade with two distinct tags counts in both
            // groups, so tag groups can sum to more than the any-error group.
            for (String tag : new LinkedHashSet<>(tags)) {
                tagged.computeIfAbsent(tag, SourceGroup::new).add(source, result);
            }
        }
        List<SourceGroup> groups = new ArrayList<>(tagged.values());
        // Largest groups first, ties by name ignoring case; only the first 32 are kept, while
        // groupCount still reports every distinct tag.
        groups.sort(Comparator.comparingInt((SourceGroup group)
                -> group.getTotal().getCount()).reversed()
                .thenComparing(SourceGroup::getName, String.CASE_INSENSITIVE_ORDER));
        if (groups.size() > 32) groups = new ArrayList<>(groups.subList(0, 32));
        Map<String, Integer> orderTags = new LinkedHashMap<>();
        int countedOrders = 0;
        if (orders != null) for (Feed order : orders) {
            if (order == null) continue;
            long quantity = order.getQuantity();
            // An order counts only when getQuantity lies in the half-open range from fromMillis up
            // to but excluding toMillis; a null list or null entries add nothing.
            if (quantity < fromMillis || quantity >= toMillis) continue;
            orderTags.merge(order.getMode(), 1, Integer::sum);
            countedOrders++;
        }
        // totalCount is the list size with null entries included, while the tallies skip them.
        return new Result(analyzed.size(), groups, tagged.size(), any, none,
                orderTags, countedOrders, label);
    }

    public static final class SourceGroup {
        private final String name;
        private final Tally total = new Tally();
        private final Map<String, Tally> bySource = new LinkedHashMap<>();

        SourceGroup(String name) {
            this.name = name;
            for (String source : TradeAnalytics.sources) bySource.put(source, new Tally());
        }

        void add(String source, OutcomeClassifier.OutcomeResult result) {
            total.add(result);
            // A source outside the list, null included, is tallied under "unknown".
            bySource.getOrDefault(source, bySource.get("unknown")).add(result);
        }

        public String getName() { return name; }
        public Tally getTotal() { return total; }
        public Tally statsFor(String source) {
            return bySource.getOrDefault(source, bySource.get("unknown"));
        }
    }

    public static final class Tally {
        private int count;
        private int valuedCount;
        private double valueTotal;

        void add(OutcomeClassifier.OutcomeResult result) {
            // count includes every result, while valuedCount and valueTotal include only results that
            // have a value.
            count++;
            if (result.hasValue()) {
                valuedCount++;
                valueTotal += result.getValue();
            }
        }

        public int getCount() { return count; }
        public int getValuedCount() { return valuedCount; }
        /**
         * NaN rather than 0 when no result had a value, so an empty total is told apart from a
         * break-even one.
         */
        public double valueTotal() { return valuedCount > 0 ? valueTotal : Double.NaN; }
    }

    public static final class Result {
        private final int totalCount;
        private final int groupCount;
        private final List<SourceGroup> groups;
        private final SourceGroup anyError;
        private final SourceGroup noTag;
        private final Map<String, Integer> orderTags;
        private final int orderCount;
        private final String label;

        Result(int totalCount, List<SourceGroup> groups, int groupCount,
                SourceGroup anyError, SourceGroup noTag, Map<String, Integer> orderTags,
                int orderCount, String label) {
            this.totalCount = totalCount;
            // Read-only views; countForTag reports 0 for modes that never appeared.
            this.groups = Collections.unmodifiableList(groups);
            this.groupCount = groupCount;
            this.anyError = anyError;
            this.noTag = noTag;
            this.label = label;
            this.orderTags = Collections.unmodifiableMap(orderTags);
            this.orderCount = orderCount;
        }

        public int getTotalCount() { return totalCount; }
        public int getGroupCount() { return groupCount; }
        public String getLabel() { return label; }
        public List<SourceGroup> getGroups() { return groups; }
        public SourceGroup getAnyError() { return anyError; }
        public SourceGroup getNoTag() { return noTag; }
        public int countForTag(String tag) { return orderTags.getOrDefault(tag, 0); }
        public int getOrderCount() { return orderCount; }
    }
}

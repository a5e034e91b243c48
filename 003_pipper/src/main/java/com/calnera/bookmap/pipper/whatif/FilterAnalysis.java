package com.calnera.bookmap.pipper.whatif;

import com.calnera.bookmap.pipper.analytics.chart.SessionHours;
import com.calnera.bookmap.pipper.analytics.chart.TradeStatistics2;
import com.calnera.bookmap.pipper.analytics.chart.TradeSummary;
import com.calnera.bookmap.pipper.whatif.WhatIfScenario.Adjustment;

import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * Ranks candidate findings by how much P&L they would have saved. Criterion findings (error,
 * emotion, setup, trigger, day, session, grade, bias, time window, hour, limit) are scored by the
 * P&L of the trades they would drop; stop-adjustment findings by the P&L change they make to the
 * whole book.
 */
public final class FilterAnalysis {

    /** Kind of criterion or stop adjustment a finding changes. */
    public enum FilterCategory {
        /**
         * Category names appear in diff keys, describe() text and the ranking tie-break, so
         * renaming one changes all three.
         */
        ERROR, EMOTION, GRADE, SETUP, TRIGGER, DAY, SESSION, BIAS, LATEST, LIMIT,
        FULL_STOPS, ERROR_LOSSES, EARLIEST, HOUR;

        /** Single-valued categories: only the first finding of each is applied in a stack. */
        boolean isRanked() { return this == GRADE || this == SESSION || this == LATEST || this == LIMIT
                || this == FULL_STOPS || this == ERROR_LOSSES || this == EARLIEST; }

        /** True for the stop-adjustment findings. */
        public boolean isStopCount() { return this == FULL_STOPS || this == ERROR_LOSSES; }
    }

    /** Cutoffs swept for the latest-entry filter, minutes since midnight (14:00, 15:00). */
    static final int[] LATEST_MINUTES = {14 * 60, 15 * 60};

    /** Earliest-entry cutoffs swept, minutes since midnight (09:45 … 11:00). */
    static final int[] EARLIEST_MINUTES = {9 * 60 + 45, 10 * 60, 10 * 60 + 15, 10 * 60 + 30,
            10 * 60 + 45, 11 * 60};

    /** Limit amounts swept for the LIMIT finding. */
    public static final int[] LIMIT_VALUES = {50, 100, 150, 200, 300, 500};

    /** Stop adjustments swept to find the most profitable one. */
    static final int[][] STOP_RULE_PAIRS = {{0, 100}, {0, 50}, {1, 50}}; // {0 = full stops / 1 = error losses, value}

    /** How many findings the report carries in its top list. */
    public static final int MAX_TOP_ENTRIES = 8;

    /** One ranked finding with its own loss and what applying it alone would return. */
    public static final class FilterOption {
        private final FilterCategory category;
        private final String value;
        private final int count;      // trades the finding removes or changes
        private final double score;   // P&L effect, positive = better

        /** The finding's own measure: the P&L of what it cuts or changes, NaN when n/a. */
        private double measure = Double.NaN;
        private Summary detail;       // whole-book result with ONLY this change applied

        FilterOption(FilterCategory category, String value, int count, double score) {
            this.category = category;
            this.value = value;
            this.count = count;
            this.score = score;
        }

        public FilterCategory getCategory() { return category; }

        /** True for stop-adjustment findings, which change the scenario rather than the criteria. */
        public boolean isStopCategory() { return category.isStopCount(); }

        /** This finding's measure (see the field doc) — NaN when n/a. */
        public double getMeasure() { return measure; }

        /**
         * Mutates the option in place and returns this, so it chains onto construction.
         */
        FilterOption withMeasure(double value) { measure = value; return this; }

        /** Whole-book result with only this finding applied (null until it reaches the top list). */
        public Summary getDetail() { return detail; }

        /** {@code base} with this finding's adjustment raised to its swept count. */
        public WhatIfScenario applyTo(WhatIfScenario base) {
            // A null base reads as EMPTY. For stop findings, value must parse as an int.
            WhatIfScenario out = base != null ? base : WhatIfScenario.EMPTY;
            if (category == FilterCategory.FULL_STOPS) {
                return out.with(Adjustment.FULL_STOPS, Integer.parseInt(value));
            }
            if (category == FilterCategory.ERROR_LOSSES) {
                return out.with(Adjustment.ERROR_LOSSES, Integer.parseInt(value));
            }
            return out;
        }

        public String getValue() { return value; }
        public int getCount() { return count; }
        public double getScore() { return score; }

        /** {@code base} with this finding's criterion applied. A stop-adjustment finding leaves the
         * criteria untouched. */
        public TradeFilter applyToCriteria(TradeFilter base) {
            TradeFilter.Builder c = (base != null ? base : TradeFilter.DEFAULT).toBuilder();
            switch (category) {
                case ERROR:    c.symbol(value, true); break;
                case EMOTION:  c.setup(value, true); break;
                // value must be an ordinal string as produced by analyze; anything else throws on
                // parse or on the array index.
                case GRADE:    c.grade(TradeFilter.Grade.values()[Integer.parseInt(value)]); break;
                case SETUP:    c.tag(value, true); break;
                case TRIGGER:  c.account(value, true); break;
                // DayOfWeek.of takes ISO 1 to 7 and throws DateTimeException outside that range.
                case DAY:      c.day(DayOfWeek.of(Integer.parseInt(value)), true); break;
                case SESSION:  c.session(TradeFilter.Session.values()[Integer.parseInt(value)]); break;
                case BIAS:     c.includeAssumed(true); break;
                // LATEST keeps the base's lower bound and EARLIEST its upper bound, using -1 when
                // there is no base.
                case LATEST:   c.minuteWindow(base == null ? -1 : base.getFromMinute(),
                               Integer.parseInt(value)); break;
                case EARLIEST: c.minuteWindow(Integer.parseInt(value),
                               base == null ? -1 : base.getToMinute()); break;
                case LIMIT:    c.absoluteAmount(Double.parseDouble(value)); break;
                case HOUR:     c.hour(Integer.parseInt(value), true); break;
                case FULL_STOPS:
                case ERROR_LOSSES:
                    // Returns the base itself without building a copy.
                    return base != null ? base : TradeFilter.DEFAULT;   // stop adjustment, criteria unchanged
                default: break;
            }
            return c.build();
        }

        /** One-term description for the Findings panel. Single-valued categories and BIAS read as
         * the plain category name; the rest add their value. */
        public String describe() {
            // Stop categories are single-valued too, so they also describe as the plain name.
            if (category.isRanked() || category == FilterCategory.BIAS) return category.name();
            return category.name() + ":" + value;
        }

        /** {@code current} with THIS finding's criterion replaced by {@code original}'s value —
         * removes the finding's OWN change without touching any other applied filter. */
        public TradeFilter applyDiff(TradeFilter current, TradeFilter original) {
            TradeFilter cur = current != null ? current : TradeFilter.DEFAULT;
            TradeFilter orig = original != null ? original : TradeFilter.DEFAULT;
            TradeFilter.Builder b = cur.toBuilder();
            switch (category) {
                case ERROR:    b.symbol(value, orig.getSymbols().contains(value)); break;
                case EMOTION:  b.setup(value, orig.getSetups().contains(value)); break;
                case GRADE:    b.grade(orig.getGrade()); break;
                case SETUP:    b.tag(value, orig.getTags().contains(value)); break;
                case TRIGGER:  b.account(value, orig.getAccounts().contains(value)); break;
                case DAY: {
                    java.time.DayOfWeek d = DayOfWeek.of(Integer.parseInt(value));
                    b.day(d, orig.getDays().contains(d)); break;
                }
                case SESSION:  b.session(orig.getSession()); break;
                case BIAS:     b.includeAssumed(orig.isIncludeAssumed()); break;
                // This restores only the upper bound and keeps the current lower one, so undoing
                // LATEST leaves an applied EARLIEST in place. EARLIEST does the reverse.
                case LATEST:   b.minuteWindow(cur.getFromMinute(), orig.getToMinute()); break;
                case LIMIT:
                    // Restore whichever limit kind the original uses.
                    if (Double.isFinite(orig.getPercentAmount())) b.percentAmount(orig.getPercentAmount());
                    else b.absoluteAmount(orig.getAbsoluteAmount());
                    break;
                case EARLIEST: b.minuteWindow(orig.getFromMinute(), cur.getToMinute()); break;
                case HOUR: {
                    int hr = Integer.parseInt(value);
                    b.hour(hr, orig.getHours().contains(Integer.valueOf(hr))); break;
                }
                // Stop categories fall through to here and leave the criteria unchanged.
                default:       return cur;
            }
            return b.build();
        }

        /** {@code current} scenario with THIS finding's stop adjustment restored to {@code original}'s
         * value. */
        public WhatIfScenario applyFilterDiff(WhatIfScenario current, WhatIfScenario original) {
            WhatIfScenario cur = current != null ? current : WhatIfScenario.EMPTY;
            WhatIfScenario orig = original != null ? original : WhatIfScenario.EMPTY;
            WhatIfScenario.Adjustment adj = category == FilterCategory.FULL_STOPS
                    ? WhatIfScenario.Adjustment.FULL_STOPS
                    : category == FilterCategory.ERROR_LOSSES ? WhatIfScenario.Adjustment.ERROR_LOSSES : null;
            // Findings that are not stop adjustments leave the scenario unchanged.
            return adj == null ? cur : cur.with(adj, orig.get(adj));
        }

        @Override public boolean equals(Object o) {
            // Equality uses category and value only, not score or count. A finding from one report
            // therefore matches the same finding in a recomputed one, for example inside a removed
            // set.
            return o instanceof FilterOption && category == ((FilterOption) o).category
                    && value.equals(((FilterOption) o).value);
        }
        @Override public int hashCode() { return Objects.hash(category, value); }
    }

    /**
     * Result of one analysis: the top findings, their combined criteria and stop adjustments, and
     * the whole-book summary with them applied.
     */
    public static final class FilterReport {
        private final List<FilterOption> topItems;
        private final int skippedCount;
        private final TradeFilter rules;
        private final WhatIfScenario filters;
        private final double totalScore;
        private final double pnl;
        private final Summary summary;
        private final int total;

        /** Epoch-ms when this report was computed. */
        private long timestamp;

        /** Whether the recommended set is active, or {@code null} to follow whether the combined
         * stop adjustments are active (set via {@link #withSummary}). */
        private Boolean forced;

        /** Every ranked finding, best first. */
        private List<FilterOption> allEntries = Collections.emptyList();

        /** Epoch-ms when this report was computed. */
        public long getTimestamp() { return timestamp; }

        FilterReport(List<FilterOption> topItems, int skippedCount, TradeFilter rules,
                     WhatIfScenario filters, double totalScore, Summary summary, int total) {
            // unmodifiableList gives a read-only view, so later changes to the passed list would
            // show through.
            this.topItems = Collections.unmodifiableList(topItems);
            this.skippedCount = skippedCount;
            this.rules = rules;
            this.filters = filters;
            this.totalScore = totalScore;
            this.summary = summary;
            this.total = total;
            // pnl is NaN when there is no summary.
            this.pnl = summary == null ? Double.NaN : summary.metricRow(Summary.Metric.PNL).getPrimary().getPrimary();
        }

        /** Whole-book result with the top-MAX_TOP_ENTRIES fixes applied together. */
        public Summary getSummary() { return summary; }

        /** Copy with a freshly computed summary and an explicit active flag. */
        public FilterReport withSummary(Summary summary, boolean forced) {
            FilterReport copy = new FilterReport(topItems, skippedCount, rules, filters,
                    totalScore, summary, total);
            // The copy keeps the original computation time rather than taking a new one.
            copy.timestamp = timestamp;
            copy.forced = forced;
            copy.allEntries = allEntries;
            return copy;
        }

        /** Number of trades the criteria kept when the report was built. */
        public int getTotal() { return total; }

        /** Stop adjustments of the top findings combined. */
        public WhatIfScenario getFilters() { return filters; }

        /** {@code base} with the top take-findings applied in order, one per single-valued category. */
        public TradeFilter applyRules(TradeFilter base) {
            TradeFilter c = base != null ? base : TradeFilter.DEFAULT;
            List<FilterCategory> seen = new ArrayList<>();
            for (FilterOption f : topItems) {
                // Stop findings are left to applyFilters. Stop categories are also single-valued,
                // so only the first of each would count there.
                if (f.isStopCategory() || (f.category.isRanked() && seen.contains(f.category))) continue;
                seen.add(f.category);
                c = f.applyToCriteria(c);
            }
            return c;
        }

        /** {@code base} with this report's stop adjustments raised to their combined counts. */
        public WhatIfScenario applyFilters(WhatIfScenario base) {
            WhatIfScenario out = base != null ? base : WhatIfScenario.EMPTY;
            for (Adjustment a : Adjustment.values()) {
                // Only positive counts are written, so a zero count leaves the base's value as it
                // is.
                if (filters.get(a) > 0) out = out.with(a, filters.get(a));
            }
            return out;
        }

        /** Take-findings applied together, skipping any finding in {@code removed}. */
        public TradeFilter applyRulesExcept(TradeFilter base, Set<FilterOption> removed) {
            TradeFilter c = base != null ? base : TradeFilter.DEFAULT;
            List<FilterCategory> seen = new ArrayList<>();
            for (FilterOption f : topItems) {
                if (f.isStopCategory() || removed.contains(f)
                        || (f.category.isRanked() && seen.contains(f.category))) continue;
                seen.add(f.category);
                c = f.applyToCriteria(c);
            }
            return c;
        }

        /** Stop adjustments applied together, skipping any finding in {@code removed},
         * one finding per category in panel order. */
        public WhatIfScenario applyFiltersExcept(WhatIfScenario base, Set<FilterOption> removed) {
            WhatIfScenario out = base != null ? base : WhatIfScenario.EMPTY;
            List<FilterCategory> seen = new ArrayList<>();
            for (FilterOption f : topItems) {
                // Each stop category is applied once, from its first finding not in removed.
                if (!f.isStopCategory() || removed.contains(f) || seen.contains(f.category)) continue;
                seen.add(f.category);
                out = f.applyTo(out);
            }
            return out;
        }

        /** True when {@code f} is live in the stack: not in {@code removed} and, for single-valued
         * and stop categories, not shadowed by an earlier live finding of the same category. */
        public boolean isApplied(FilterOption f, Set<FilterOption> removed) {
            List<FilterCategory> seen = new ArrayList<>();
            for (FilterOption x : topItems) {
                // Multi-valued categories are never shadowed. Removed and shadowed findings are
                // not added to seen, so removing the first finding of a category lets the next one
                // become live.
                boolean applied = !((x.isStopCategory() || x.category.isRanked()) && seen.contains(x.category));
                if (removed.contains(x) || !applied) {
                    if (x.equals(f)) return false;   // removed or shadowed by an earlier finding
                    continue;
                }
                if (x.equals(f)) return true;
                seen.add(x.category);
            }
            // Reaching here means f is not in the top list.
            return false;
        }

        /** The findings of {@code f}'s category standing above it in the stack, skipping those in
         * {@code removed}; empty for multi-valued categories. */
        public List<FilterOption> precedingEntries(FilterOption f, Set<FilterOption> removed) {
            List<FilterOption> out = new ArrayList<>();
            if (!f.isStopCategory() && !f.category.isRanked()) return out;
            for (FilterOption x : topItems) {
                if (x.equals(f)) break;
                if (x.category == f.category && !removed.contains(x)) out.add(x);
            }
            return out;
        }

        /** Whether the recommended set should be active: the explicit flag when one was set, else
         * whether the combined stop adjustments are active. */
        public boolean isActive() {
            // An explicit flag from withSummary overrides the scenario's own state.
            return forced != null ? forced : filters.isActive();
        }

        public List<FilterOption> getTopItems() { return topItems; }

        /** Every ranked finding in panel order (the top-N are its head). */
        public List<FilterOption> getAllEntries() { return allEntries; }
        public int getSkipped() { return skippedCount; }
        public TradeFilter getRules() { return rules; }
        public double getTotalScore() { return totalScore; }
        public double getPnl() { return pnl; }
    }

    /** Keys of every criterion that differs between the two filters (null reads as the default). */
    public static Set<String> diffKeys(TradeFilter left, TradeFilter right) {
        TradeFilter from = left == null ? TradeFilter.DEFAULT : left;
        TradeFilter to = right == null ? TradeFilter.DEFAULT : right;
        // A TreeSet keeps the keys sorted.
        Set<String> keys = new TreeSet<>();
        addDifferences(keys, FilterCategory.ERROR, from.getSymbols(), to.getSymbols());
        addDifferences(keys, FilterCategory.EMOTION, from.getSetups(), to.getSetups());
        addDifferences(keys, FilterCategory.SETUP, from.getTags(), to.getTags());
        addDifferences(keys, FilterCategory.TRIGGER, from.getAccounts(), to.getAccounts());
        // Day keys use the ISO number, 1 (Monday) to 7 (Sunday), the same form DAY findings carry
        // as their value.
        for (DayOfWeek day : DayOfWeek.values()) {
            if (from.getDays().contains(day) != to.getDays().contains(day)) {
                keys.add(FilterCategory.DAY.name() + ":" + day.getValue());
            }
        }
        if (from.getGrade() != to.getGrade()) {
            keys.add(FilterCategory.GRADE.name());
        }
        if (from.getSession() != to.getSession()) {
            keys.add(FilterCategory.SESSION.name());
        }
        if (from.isIncludeAssumed() != to.isIncludeAssumed()) {
            keys.add(FilterCategory.BIAS.name());
        }
        if (from.getToMinute() != to.getToMinute()) {
            keys.add(FilterCategory.LATEST.name());
        }
        if (from.getFromMinute() != to.getFromMinute()) {
            keys.add(FilterCategory.EARLIEST.name());
        }
        // Only hours 0 through 23 are compared.
        for (int hour = 0; hour < 24; hour++) {
            if (from.getHours().contains(Integer.valueOf(hour)) != to.getHours().contains(Integer.valueOf(hour))) {
                keys.add(FilterCategory.HOUR.name() + ":" + hour);
            }
        }
        // Double.compare treats two NaN amounts as equal, unlike ==. Two filters that both leave
        // an amount as NaN therefore show no LIMIT difference.
        if (Double.compare(from.getAbsoluteAmount(), to.getAbsoluteAmount()) != 0
                || Double.compare(from.getPercentAmount(), to.getPercentAmount()) != 0) {
            keys.add(FilterCategory.LIMIT.name());
        }
        return keys;
    }

    /** Adds a key for every value present in only one of the two sets. */
    private static void addDifferences(Set<String> keys, FilterCategory category, Set<String> left,
                                       Set<String> right) {
        for (String value : left) {
            if (!right.contains(value)) {
                keys.add(category.name() + ":" + value);
            }
        }
        for (String value : right) {
            if (!left.contains(value)) {
                keys.add(category.name() + ":" + value);
            }
        }
    }

    /** Keys of every stop adjustment that differs between the two scenarios (null reads as empty). */
    public static Set<String> diffKeys(WhatIfScenario left, WhatIfScenario right) {
        WhatIfScenario from = left == null ? WhatIfScenario.EMPTY : left;
        WhatIfScenario to = right == null ? WhatIfScenario.EMPTY : right;
        Set<String> keys = new TreeSet<>();
        if (from.get(Adjustment.FULL_STOPS) != to.get(Adjustment.FULL_STOPS)) {
            keys.add(FilterCategory.FULL_STOPS.name());
        }
        if (from.get(Adjustment.ERROR_LOSSES) != to.get(Adjustment.ERROR_LOSSES)) {
            keys.add(FilterCategory.ERROR_LOSSES.name());
        }
        return keys;
    }

    /**
     * Sweeps every candidate criterion value and stop adjustment and ranks the profitable ones,
     * best first. Any candidate whose P&L can't be measured is skipped and counted in the report's
     * {@code skipped}.
     *
     * @param base      the current breakdown; its included trades are the analysed set
     * @param allTrades the full trade universe handed to the shared builder
     */
    public static FilterReport analyze(WhatIfStats2.Result base,
                                       TradeStatistics2.FeeBasis fees,
                                       SessionHours hours,
                                       List<TradeSummary> allTrades) {
        // The report is stamped with the current wall-clock time.
        return analyzeAt(base, fees, hours, allTrades, System.currentTimeMillis());
    }

    /** {@link #analyze} with an explicit timestamp for the report. */
    public static FilterReport analyzeAt(WhatIfStats2.Result base,
                                         TradeStatistics2.FeeBasis fees,
                                         SessionHours hours,
                                         List<TradeSummary> allTrades,
                                         long timestamp) {
        // Every candidate in this run is measured against this same set.
        List<TradeSummary> current = base.getIncluded();   // the report's covered set, fixed
        List<FilterOption> entries = new ArrayList<>();
        // This single-slot array serves as a mutable counter shared with the helper methods.
        int[] skipped = new int[1];

        // from-the-breakdown findings
        addMapOptions(entries, skipped, FilterCategory.ERROR, base.getByError());
        addMapOptions(entries, skipped, FilterCategory.EMOTION, base.getByEmotion());
        addMapOptions(entries, skipped, FilterCategory.SETUP, base.getBySymbol());
        addMapOptions(entries, skipped, FilterCategory.TRIGGER, base.getByTrigger());
        for (Map.Entry<DayOfWeek, TradeStats> e : base.getByWeekday().entrySet()) {
            addBucketOption(entries, skipped, FilterCategory.DAY, String.valueOf(e.getKey().getValue()), e.getValue());
        }
        // Session values are enum ordinals parsed back through Session.values(), so reordering
        // that enum changes what a stored value means.
        addBucketOption(entries, skipped, FilterCategory.SESSION,
                String.valueOf(TradeFilter.Session.RTH_ONLY.ordinal()), base.getRth());
        addBucketOption(entries, skipped, FilterCategory.SESSION,
                String.valueOf(TradeFilter.Session.ETH_ONLY.ordinal()), base.getEth());

        // swept take-rules
        for (TradeFilter.Grade g : new TradeFilter.Grade[]{ TradeFilter.Grade.C_OR_BETTER,
                TradeFilter.Grade.B_OR_BETTER, TradeFilter.Grade.A_GRADES }) {
            addFilterOption(entries, skipped, new FilterOption(FilterCategory.GRADE,
                    String.valueOf(g.ordinal()), 0, 0), current, fees, hours, allTrades);
        }
        // The BIAS candidate is swept only when the breakdown reports unresolved trades.
        if (base.hasUnresolved()) {
            addFilterOption(entries, skipped, new FilterOption(FilterCategory.BIAS, "", 0, 0), current, fees, hours, allTrades);
        }
        for (int minute : LATEST_MINUTES) {
            addFilterOption(entries, skipped, new FilterOption(FilterCategory.LATEST,
                    String.valueOf(minute), 0, 0), current, fees, hours, allTrades);
        }
        // Only the best earliest-entry cutoff is offered.
        List<FilterOption> earliest = new ArrayList<>();
        for (int minute : EARLIEST_MINUTES) {
            addFilterOption(earliest, skipped, new FilterOption(FilterCategory.EARLIEST,
                    String.valueOf(minute), 0, 0), current, fees, hours, allTrades);
        }
        FilterOption bestEarliest = null;
        for (FilterOption fo : earliest) {
            // Strict comparison keeps the first of equal scores, so ties go to the earlier cutoff
            // in EARLIEST_MINUTES. The winner may still score zero or less and then be dropped at
            // ranking.
            if (bestEarliest == null || fo.score > bestEarliest.score) bestEarliest = fo;
        }
        if (bestEarliest != null) entries.add(bestEarliest);
        for (Map.Entry<?, TradeStats> e : base.getByHour().entrySet()) {
            addBucketOption(entries, skipped, FilterCategory.HOUR, String.valueOf(e.getKey()), e.getValue());
        }
        for (int limit : LIMIT_VALUES) {
            addFilterOption(entries, skipped, new FilterOption(FilterCategory.LIMIT,
                    String.valueOf(limit), 0, 0), current, fees, hours, allTrades);
        }
        // Stop adjustments, scored on the P&L change they make to the whole book.
        for (int[] pair : STOP_RULE_PAIRS) {
            // A pair[0] of 0 selects FULL_STOPS, and any other value selects ERROR_LOSSES.
            addCountOption(entries, skipped,
                    pair[0] == 0 ? FilterCategory.FULL_STOPS : FilterCategory.ERROR_LOSSES,
                    pair[1], current, fees);
        }

        // only profitable findings rank; near-zero amounts count as nothing
        List<FilterOption> ranked = new ArrayList<>();
        for (FilterOption o : entries) {
            // Positive scores that still read as zero money are dropped, so every ranked finding
            // shows a visible saving.
            if (o.score > 0 && !WhatIfText.isZeroByKind(Summary.Unit.MONEY, o.score)) ranked.add(o);
        }
        ranked.sort((a, b) -> {
            int c = Double.compare(b.score, a.score);          // best score first
            if (c != 0) return c;
            c = Integer.compare(b.count, a.count);             // tie → most trades
            // The last tie-break on category name plus value keeps the order deterministic when
            // score and count are equal.
            return c != 0 ? c : (a.category.name() + a.value).compareTo(b.category.name() + b.value);
        });

        // The sublist is copied so the top list does not stay a view on ranked.
        List<FilterOption> top = new ArrayList<>(ranked.subList(0, Math.min(MAX_TOP_ENTRIES, ranked.size())));

        // Combine the top findings, one per single-valued category; the report also keeps
        // every ranked entry, not just the top ones.
        TradeFilter rules = TradeFilter.DEFAULT;
        WhatIfScenario filters = WhatIfScenario.EMPTY;
        double total = Double.NaN;
        List<FilterCategory> seen = new ArrayList<>();
        for (FilterOption f : top) {
            // Single-valued and stop categories contribute only their best-ranked finding, while
            // multi-valued ones all apply. The total sums only the applied findings and stays NaN
            // when top is empty.
            if (f.category.isRanked() && seen.contains(f.category)) continue;
            seen.add(f.category);
            rules = f.applyToCriteria(rules);
            filters = f.applyTo(filters);
            total = Double.isNaN(total) ? f.score : total + f.score;
        }
        // Per-item detail = the whole-book result with ONLY that one change applied, built from
        // the defaults rather than the caller's base.
        for (FilterOption f : top) {
            // Only the top findings get a detail; every other ranked finding keeps null. The same
            // objects sit in allEntries, so their details show there too.
            f.detail = evaluate(current, fees, hours, f.applyToCriteria(TradeFilter.DEFAULT),
                    f.applyTo(WhatIfScenario.EMPTY), allTrades);
        }
        // With no top findings there is no summary, and the report's P&L then reads NaN.
        Summary summary = top.isEmpty() ? null
                : evaluate(current, fees, hours, rules, filters, allTrades);
        FilterReport report = new FilterReport(top, skipped[0], rules, filters, total,
                summary, current.size());
        // allEntries holds every ranked finding, of which top is the head.
        report.allEntries = Collections.unmodifiableList(new ArrayList<>(ranked));
        report.timestamp = timestamp;
        return report;
    }

    /** Whole-book result with the given criteria and stop-count adjustments applied. */
    private static Summary evaluate(List<TradeSummary> current, TradeStatistics2.FeeBasis fees,
                                    SessionHours hours, TradeFilter rules, WhatIfScenario filters,
                                    List<TradeSummary> allTrades) {
        // Criteria are applied first. Stop adjustments then act only on the list the builder
        // returns as unmatched, and only when the scenario is active.
        WhatIfStats2.Result r = WhatIfStats2.build(current, fees, hours, rules, null, allTrades);
        List<TradeSummary> included = filters.isActive()
                ? filters.apply(r.getUnmatched(), fees).trades()
                : r.getUnmatched();
        return Summary.of(r.getIncluded(), included, fees);
    }

    private static TradeStats summarize(List<TradeSummary> ts, TradeStatistics2.FeeBasis fees) {
        TradeStats.Builder b = new TradeStats.Builder(fees);
        for (TradeSummary t : ts) b.add(t);
        return b.build();
    }

    /** A stop-adjustment finding: scored by the P&L change it makes to the whole book; its measure
     *  is the P&L of the trades it changes. */
    private static void addCountOption(List<FilterOption> entries, int[] skipped, FilterCategory category, int count,
                                       List<TradeSummary> eligible, TradeStatistics2.FeeBasis fees) {
        WhatIfScenario solo = category == FilterCategory.FULL_STOPS
                ? WhatIfScenario.EMPTY.with(Adjustment.FULL_STOPS, count)
                : WhatIfScenario.EMPTY.with(Adjustment.ERROR_LOSSES, count);
        WhatIfScenario.Outcome o = solo.apply(eligible, fees);
        TradeStats.Builder removed = new TradeStats.Builder(fees);
        int kept = 0;
        for (int i = 0; i < eligible.size(); i++) {
            // Changed trades are found by reference. A trade counts as changed only when the
            // outcome holds a different object at the same index, so the outcome list must keep
            // the size and order of eligible.
            TradeSummary a = eligible.get(i), b = o.trades().get(i);
            // Here kept counts the changed trades, and that total becomes the finding's count.
            if (b != a) { removed.add(a); kept++; }
        }
        // An adjustment that changes no trade adds no finding and is not counted as skipped.
        if (kept == 0) return;   // nothing changed
        double current = summarize(eligible, fees).getPnlSum();
        double adjusted = summarize(o.trades(), fees).getPnlSum();
        // A non-finite sum on either side makes the finding unmeasurable, so it is counted as
        // skipped instead.
        if (!Double.isFinite(current) || !Double.isFinite(adjusted)) { skipped[0]++; return; }
        TradeStats rm = removed.build();
        FilterOption fo = new FilterOption(category, String.valueOf(count), kept, adjusted - current)
                .withMeasure(rm.getPnlCount() > 0 ? rm.getPnlSum() : Double.NaN);
        entries.add(fo);
    }

    private static void addMapOptions(List<FilterOption> entries, int[] skipped, FilterCategory category,
                                      Map<String, TradeStats> groups) {
        for (Map.Entry<String, TradeStats> e : groups.entrySet()) {
            addBucketOption(entries, skipped, category, e.getKey(), e.getValue());
        }
    }

    /** A breakdown finding: excluding this bucket scores exactly its P&L (removing it can change no
     *  other bucket, so the whole-book delta equals the bucket's own P&L). */
    private static void addBucketOption(List<FilterOption> entries, int[] skipped, FilterCategory category,
                                        String value, TradeStats bucket) {
        // Empty buckets are ignored silently, while a bucket whose trades all lack P&L is counted
        // as skipped.
        if (bucket.getCount() == 0) return;
        if (bucket.getPnlCount() == 0) { skipped[0]++; return; }   // everything in it is unmeasured
        // The score is the negated bucket P&L. A bucket that lost 250 scores +250, and a
        // profitable bucket scores negative and is dropped at ranking.
        FilterOption fo = new FilterOption(category, value, bucket.getCount(), -bucket.getPnlSum())
                .withMeasure(bucket.getPnlSum());
        entries.add(fo);
    }

    private static void addFilterOption(List<FilterOption> entries, int[] skipped, FilterOption fo,
                                        List<TradeSummary> eligible, TradeStatistics2.FeeBasis fees,
                                        SessionHours hours, List<TradeSummary> all) {
        // Each candidate is measured alone on the default criteria, not on top of the caller's
        // current filter.
        double[] m = measureFilter(eligible, fees, hours, fo.applyToCriteria(TradeFilter.DEFAULT), all);
        // A candidate that matches nothing adds no finding and is not counted as skipped; only a
        // NaN delta is.
        if (m[0] == 0) return;                       // matched nothing — nothing to ask
        if (Double.isNaN(m[1])) { skipped[0]++; return; }
        // The matched count is cast to int, and the measure is the negated score.
        FilterOption scored = new FilterOption(fo.category, fo.value, (int) m[0], m[1])
                .withMeasure(-m[1]);
        entries.add(scored);
    }

    // Effect of applying `candidate` through the shared builder: [matched count, P&L delta],
    // the delta being NaN when it can't be measured.
    private static double[] measureFilter(List<TradeSummary> eligible, TradeStatistics2.FeeBasis fees,
                                          SessionHours hours, TradeFilter candidate,
                                          List<TradeSummary> all) {
        WhatIfStats2.Result r = WhatIfStats2.build(eligible, fees, hours, candidate, null, all);
        TradeStats.Builder keptB = new TradeStats.Builder(fees);
        TradeStats.Builder removedB = new TradeStats.Builder(fees);
        for (TradeSummary t : r.getIncluded()) keptB.add(t);
        for (TradeSummary t : r.getUnmatched()) removedB.add(t);
        TradeStats kept = keptB.build();
        TradeStats removed = removedB.build();
        double closed = r.matchedCount();
        // A non-finite kept sum makes the delta unmeasurable, while a non-finite removed sum
        // counts as 0. For example, removed -300 and kept 1200 give -1500.
        double pnlDelta = Double.isFinite(kept.getPnlSum())
                ? (Double.isFinite(removed.getPnlSum()) ? removed.getPnlSum() : 0) - kept.getPnlSum()
                : Double.NaN;
        // Something matched, but the included-only trades carry no measured P&L, so the delta
        // would rest on nothing. NaN here makes the caller count the candidate as skipped.
        double score = closed > 0 && addsNothing(r, fees) ? Double.NaN : pnlDelta;
        return new double[]{ closed, score };
    }

    /**
     * True when the included trades that are not also unmatched carry no measurable P&L.
     */
    private static boolean addsNothing(WhatIfStats2.Result r, TradeStatistics2.FeeBasis fees) {
        TradeStats.Builder both = new TradeStats.Builder(fees);
        // This is an identity set, so membership means the very same object is in the unmatched
        // list. Two distinct trades that compare equal are not conflated.
        Set<TradeSummary> off = Collections.newSetFromMap(new IdentityHashMap<>());
        off.addAll(r.getUnmatched());
        for (TradeSummary t : r.getIncluded()) if (!off.contains(t)) both.add(t);
        return both.build().getPnlCount() == 0;
    }

    private FilterAnalysis() { }
}

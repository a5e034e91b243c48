/*
 * Filters the closed-trade rows, then makes three passes over the kept rows: per-horizon medians
 * for all of them, the same medians for each exit group in first-seen order, and per-horizon
 * counts from StopQualifier. Each pass walks the horizon list from PostExitHorizons, and the
 * counts are matched to it by minutes, so all three tables line up on the same horizons. The
 * filter's rank mode decides whether the medians use the tracker's ratio fields or its raw gain
 * and loss fields. Results are wrapped in unmodifiable lists and maps.
 */
package com.calnera.bookmap.pipper.postexit;

import com.calnera.bookmap.pipper.analytics.chart.StatsFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the post-exit report: per horizon, the median favorable and adverse move of the measured
 * trades, the same per exit group, and the qualification counts of the stopped exits. Not the
 * What-If or missed-trade report builders.
 */
public final class ReportBuilder {

    /** The unit of the medians: R (the tracker's ratios) or points. */
    public enum Basis { R, POINTS }

    private ReportBuilder() {
    }

    /** One closed trade: its exit group, exit facts and the tracker's summary. */
    public static final class TradeRow {
        final String group;
        final String orderType;
        final double exitPrice;
        final double commission;
        final PostExitTracker.TradeSummary summary;

        public TradeRow(String group, String orderType, double exitPrice, double commission,
                        PostExitTracker.TradeSummary summary) {
            this.group = group;
            this.orderType = orderType;
            this.exitPrice = exitPrice;
            this.commission = commission;
            this.summary = summary;
        }
    }

    /** The analytics filter as the report applies it: instrument, exit group and basis. */
    public static final class Filter {
        private final StatsFilter filter;

        public Filter(StatsFilter filter) {
            this.filter = filter;
        }

        /**
         * Only the LOCKED_RISK_R rank mode selects R; a null filter or any other mode gives
         * points.
         */
        public Basis getBasis() {
            return filter != null && filter.getRankMode() == StatsFilter.RankMode.LOCKED_RISK_R
                    ? Basis.R : Basis.POINTS;
        }

        /**
         * A null filter accepts every row. A ticker set on the filter must match the instrument
         * ignoring case, so a row with no instrument is rejected; a set exit is compared against
         * the row's group the same way, and a null group never matches it.
         */
        boolean accepts(TradeRow row) {
            if (filter == null) return true;
            String instrument = row.summary.getInstrument();
            return (filter.getTicker() == null || (instrument != null && filter.getTicker().equalsIgnoreCase(instrument)))
                    && (filter.getExit() == null || filter.getExit().equalsIgnoreCase(row.group));
        }
    }

    /** The figures of one horizon. */
    public static final class Stats {
        private final int minutes;
        private final int measured;
        private final int incomplete;
        private final double medianPoints;
        private final double medianRisk;
        private final Map<String, Integer> reasons;

        Stats(int minutes, int measured, int incomplete, double medianPoints, double medianRisk,
              Map<String, Integer> reasons) {
            this.minutes = minutes;
            this.measured = measured;
            this.incomplete = incomplete;
            this.medianPoints = medianPoints;
            this.medianRisk = medianRisk;
            this.reasons = Collections.unmodifiableMap(reasons);
        }

        /** The horizon in minutes. */
        public int getCount() { return minutes; }
        public int getMeasured() { return measured; }
        public int getIncompleteCount() { return incomplete; }
        /** Median favorable move, NaN when nothing was measured. */
        public double getMedianPoints() { return medianPoints; }
        /** Median adverse move, NaN when nothing was measured. */
        public double getMedianRisk() { return medianRisk; }
        /** Unmeasured trades counted by the reason text. */
        public Map<String, Integer> getReasons() { return reasons; }

        public String describe() {
            // For example 12 measured and 3 incomplete gives "12 measured, 3 incomplete"; the
            // incomplete part is left out when it is zero.
            return measured + " measured" + (incomplete > 0 ? ", " + incomplete + " incomplete" : "");
        }
    }

    /** The horizons of one exit group. */
    public static final class Group {
        private final String name;
        private final List<Stats> stats;

        Group(String name, List<Stats> stats) {
            this.name = name;
            this.stats = stats;
        }

        public String getName() { return name; }
        public List<Stats> getStats() { return stats; }
    }

    /** Stopped exits at one horizon: qualified, and how many reached each level. */
    public static final class LevelCounts {
        private final int level;
        private final int withSize;
        private final int withTime;
        private final int qualified;

        /**
         * Filled from the counters in buildReport: withSize counts the horizons where the target
         * was reached, withTime those where it was reached with costs, and qualified every
         * qualification seen at that horizon.
         */
        LevelCounts(int level, int withSize, int withTime, int qualified) {
            this.level = level;
            this.withSize = withSize;
            this.withTime = withTime;
            this.qualified = qualified;
        }

        public int getLevel() { return level; }
        public int getWithSize() { return withSize; }
        public int getWithTime() { return withTime; }
        public int getQualified() { return qualified; }
    }

    /** The built report. */
    public static final class Report {
        private final List<Stats> stats;
        private final List<Group> groups;
        private final List<LevelCounts> levels;
        private final Filter filter;

        Report(List<Stats> stats, List<Group> groups, List<LevelCounts> levels, Filter filter) {
            this.stats = stats;
            this.groups = groups;
            this.levels = levels;
            this.filter = filter;
        }

        public List<Stats> getStats() { return stats; }
        public List<Group> getGroups() { return groups; }
        public List<LevelCounts> getLevels() { return levels; }
        public Filter getFilter() { return filter; }
    }

    /** Builds the report from the rows the filter accepts; rows without a summary are skipped. */
    public static Report buildReport(List<TradeRow> rows, Filter filter) {
        // A null filter is replaced by one that accepts everything and reports the points basis,
        // so the report always carries a usable filter.
        Filter applied = filter == null ? new Filter(null) : filter;
        List<TradeRow> kept = new ArrayList<>();
        Map<String, List<TradeRow>> byGroup = new LinkedHashMap<>();
        for (TradeRow row : rows) {
            if (row == null || row.summary == null || !applied.accepts(row)) continue;
            kept.add(row);
            // Rows with no group collect under "Other"; the linked map keeps the groups in the
            // order their first rows appear.
            byGroup.computeIfAbsent(row.group == null ? "Other" : row.group, g -> new ArrayList<>()).add(row);
        }
        boolean r = applied.getBasis() == Basis.R;
        List<Group> groups = new ArrayList<>();
        for (Map.Entry<String, List<TradeRow>> e : byGroup.entrySet()) {
            groups.add(new Group(e.getKey(), horizonStats(e.getValue(), r)));
        }
        int[] horizons = PostExitHorizons.copyHorizonMinutes();
        // One row per horizon with three counters: reached target, reached target with cost, and
        // all qualifications seen.
        int[][] counts = new int[horizons.length][3];
        for (TradeRow row : kept) {
            StopQualifier.QualificationResult q = StopQualifier.qualify(row.orderType, row.exitPrice, row.commission, row.summary);
            for (StopQualifier.HorizonQualification h : q.getQualifications()) {
                int i = indexOf(horizons, h.getMinutes());
                // Qualifications at a minute count that is not in the horizon list are dropped
                // rather than widening the table.
                if (i < 0) continue;
                counts[i][0] += h.isReachedTarget() ? 1 : 0;
                counts[i][1] += h.isReachedTargetWithCost() ? 1 : 0;
                counts[i][2]++;
            }
        }
        List<LevelCounts> levels = new ArrayList<>();
        for (int i = 0; i < horizons.length; i++) {
            levels.add(new LevelCounts(horizons[i], counts[i][0], counts[i][1], counts[i][2]));
        }
        // The overall stats run over the same kept rows that the groups split, so at each horizon
        // the groups' measured counts add up to the overall one.
        return new Report(Collections.unmodifiableList(horizonStats(kept, r)),
                Collections.unmodifiableList(groups), Collections.unmodifiableList(levels), applied);
    }

    private static List<Stats> horizonStats(List<TradeRow> rows, boolean r) {
        List<Stats> out = new ArrayList<>();
        for (int minutes : PostExitHorizons.copyHorizonMinutes()) {
            List<Double> gains = new ArrayList<>();
            List<Double> losses = new ArrayList<>();
            int incomplete = 0;
            Map<String, Integer> reasons = new LinkedHashMap<>();
            for (TradeRow row : rows) {
                PostExitTracker.HorizonResult h = null;
                // If a summary holds several results for one horizon, the last one wins; if it
                // holds none, the status stays null.
                for (PostExitTracker.HorizonResult c : row.summary.getHorizons()) if (c.getMinutes() == minutes) h = c;
                PostExitTracker.MeasurementStatus status = h == null ? null : h.getStatus();
                if (status == PostExitTracker.MeasurementStatus.COMPLETE) {
                    gains.add(r ? h.getMaxGainRatio() : h.getMaxGain());
                    losses.add(r ? h.getMaxLossRatio() : h.getMaxLoss());
                    continue;
                }
                // Every status other than COMPLETE, a missing result included, is tallied by its
                // description; only names starting with INCOMPLETE also raise the incomplete
                // count.
                if (status != null && status.name().startsWith("INCOMPLETE")) incomplete++;
                reasons.merge(PostExitTracker.describeStatus(status), 1, Integer::sum);
            }
            // The measured count includes every COMPLETE result, while the medians skip non-finite
            // values, so a horizon can report measured trades and still have NaN medians.
            out.add(new Stats(minutes, gains.size(), incomplete, median(gains), median(losses), reasons));
        }
        return Collections.unmodifiableList(out);
    }

    /** Median of the finite values, NaN when there are none. */
    private static double median(List<Double> values) {
        List<Double> finite = new ArrayList<>();
        for (Double v : values) if (v != null && Double.isFinite(v)) finite.add(v);
        if (finite.isEmpty()) return Double.NaN;
        Collections.sort(finite);
        int n = finite.size();
        // An odd n takes the middle value and an even n the mean of the two middle ones: [3,1,2]
        // gives 2, and [4,1,3,2] gives (2+3)/2 = 2.5.
        return n % 2 == 1 ? finite.get(n / 2) : (finite.get(n / 2 - 1) + finite.get(n / 2)) / 2.0;
    }

    private static int indexOf(int[] values, int value) {
        // Returns the first match, or -1 when the minute count is absent.
        for (int i = 0; i < values.length; i++) if (values[i] == value) return i;
        return -1;
    }
}

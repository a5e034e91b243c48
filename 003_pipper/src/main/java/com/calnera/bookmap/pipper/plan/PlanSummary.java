/*
 * Turns a trade plan (contract count, entry, tick size, target and stop prices and an optional RN
 * setup) into a Summary of legs and the text shown for it. buildSummary hands exit prices out in
 * list order: RN first, then target slots, then runner slots, and whatever is left over becomes an
 * extra. Each leg is then marked WORKING, SHORT, OVER, MISPRICED and so on by comparing it with
 * the sorted stop prices. Summary renders those legs as a status line, a compact headline, counts
 * and the contracts still pending. The fillLabels helpers assign slot labels, fitHeadline picks a
 * headline width, and cached memoises one summary per group key.
 */
package com.calnera.bookmap.pipper.plan;

import com.calnera.bookmap.pipper.riskneutral.RiskNeutralSolver;
import java.awt.FontMetrics;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/** Pure plan interpretation with no Bookmap or Swing types. */
public final class PlanSummary {
    private PlanSummary() {}

    /**
     * Gives each slot a label; the slot count comes from exitFlags, and labels are pulled from a
     * copy of the list, so the caller's list is never changed.
     */
    public static List<String> fillLabels(List<String> labels, boolean[] exitFlags) {
        List<String> queue = labels == null ? new ArrayList<>() : new ArrayList<>(labels);
        int sz = exitFlags == null ? 0 : exitFlags.length;
        List<String> out = new ArrayList<>(sz);
        boolean anyExit = false;
        // When no slot is flagged as an exit, labels stay in their positions, and any slot beyond
        // the list gets "Target".
        for (int i = 0; i < sz; i++) anyExit |= exitFlags[i];
        if (!anyExit) {
            for (int i = 0; i < sz; i++) out.add(i < queue.size() ? queue.get(i) : "Target");
            return out;
        }
        // Each flagged slot takes one "RN" out of the queue if one is left, so later plain slots
        // do not reuse it. Example: labels [Target, RN, Runner], flags [false, true, false] give
        // rails [RN] and queue [Target, Runner], so the output is [Target, RN, Runner].
        List<String> rails = new ArrayList<>();
        for (int i = 0; i < sz; i++) if (exitFlags[i] && queue.remove("RN")) rails.add("RN");
        // Flagged slots take a reserved "RN" while one remains; every other slot takes the next
        // queued label, or "Target" once the queue is empty.
        for (int i = 0; i < sz; i++) {
            if (exitFlags[i] && !rails.isEmpty()) out.add(rails.remove(0));
            else out.add(queue.isEmpty() ? "Target" : queue.remove(0));
        }
        return out;
    }

    /**
     * A variant in which RN is never emitted as a label; exitFlags only sets the slot count here.
     * With no RN-left flag in range and RN disabled, it falls back to fillLabels.
     */
    public static List<String> fillLabelsWithRn(List<String> labels, boolean[] exitFlags,
            boolean[] rnLeftFlags, boolean rnEnabled) {
        int sz = exitFlags == null ? 0 : exitFlags.length;
        boolean anyRnLeft = false;
        for (int i = 0; rnLeftFlags != null && i < rnLeftFlags.length && i < sz; i++) {
            anyRnLeft |= rnLeftFlags[i];
        }
        if (!anyRnLeft && !rnEnabled) return fillLabels(labels, exitFlags);

        List<String> queue = labels == null ? new ArrayList<>() : new ArrayList<>(labels);
        List<String> out = new ArrayList<>(sz);
        // First pass: a slot flagged in rnLeftFlags becomes "Target" and uses up one queued "RN".
        // Other slots are marked null and filled in the second pass.
        for (int i = 0; i < sz; i++) {
            if (rnLeftFlags != null && i < rnLeftFlags.length && rnLeftFlags[i]) {
                queue.remove("RN");
                out.add("Target");
            } else {
                out.add(null);
            }
        }
        for (int i = 0; i < sz; i++) {
            if (out.get(i) == null) {
                String label = queue.isEmpty() ? "Target" : queue.remove(0);
                // Any "RN" still queued is shown as "Target", so the output never contains "RN".
                out.set(i, "RN".equals(label) ? "Target" : label);
            }
        }
        return out;
    }

    /**
     * Builds the legs in a fixed order: RN, then targets, then the SHORT target remainder, then
     * runners. ordemap collects one label per contract that has no order, and notes collects each
     * leg's note text.
     */
    public static Summary buildSummary(PlanInput plan) {
        // targetCount is the contract total that legs must cover; plan.contracts is used only as a
        // direction sign for ordering prices.
        int contracts = Math.max(0, plan.targetCount);
        // Two prices closer than this tolerance count as the same price, both when grouping
        // targets and when checking them against stops.
        double tolerance = tolerance(plan.tickSize);
        List<Double> exits = RiskNeutralSolver.sortedExits(
                plan.contracts, plan.entryPrice, plan.targetPrices);
        List<Leg> legs = new ArrayList<>();
        List<String> notes = new ArrayList<>();
        List<String> ordemap = new ArrayList<>();

        // With no contracts, the summary is empty, shows no attention flag and has no covered
        // count.
        if (contracts == 0) return new Summary(legs, 0, 0, false, "", plan.exitsOnly, ordemap);
        // Exits-only mode: all exits form one EXITS leg. Example: 3 contracts and 1 exit give a
        // WORKING leg of 1 order and a SHORT leg of 2 with no prices, plus two "Exits" entries in
        // ordemap.
        if (plan.exitsOnly) {
            int working = Math.min(contracts, exits.size());
            if (working > 0) {
                legs.add(new Leg(LegKind.EXITS, 0, working, toArray(exits.subList(0, working)),
                        LegStatus.WORKING, Double.NaN, "", plan.tickSize));
            }
            if (working < contracts) {
                legs.add(new Leg(LegKind.EXITS, 0, contracts - working, new double[0],
                        LegStatus.SHORT, Double.NaN, "", plan.tickSize));
                for (int k = working; k < contracts; k++) ordemap.add("Exits");
            }
            // With more exits than contracts, working equals contracts and is positive, so leg 0
            // exists. It is replaced by one OVER leg that lists every exit. Example: 3 contracts
            // and 5 exits give an OVER leg with 5 prices.
            if (exits.size() > contracts) {
                legs.set(0, new Leg(LegKind.EXITS, 0, contracts, toArray(exits),
                        LegStatus.OVER, Double.NaN, "", plan.tickSize));
            }
            return createSummary(legs, contracts, exits.size(), notes, true, ordemap);
        }

        // Stops are ready once the stop count reaches the contract total. A banked or covered RN
        // leg is marked as needing stops until then.
        boolean stopsReady = plan.stops >= contracts;
        RiskNeutralSolver.RiskNeutralResult rn = plan.rnConfig;
        // RN needs at least two contracts so that at least one market contract can remain.
        boolean hasRn = contracts >= 2 && rn != null && rn.enabled;
        int rnQty = 0;
        int rnUsed = 0;
        List<Double> stops = finitePrices(plan.contracts, plan.entryPrice, plan.stopPrices);
        if (hasRn) {
            // A banked RN leg holds no contracts and no prices; it shows as FILLED once stops are
            // ready.
            if (rn.banked) {
                if (stopsReady) legs.add(new Leg(LegKind.RN, 0, 0, new double[0],
                        LegStatus.FILLED, Double.NaN, rn.describe(), plan.tickSize));
                else legs.add(new Leg(LegKind.RN, 0, 0, new double[0],
                        LegStatus.RN_NEEDS_STOPS, Double.NaN, rn.describe(), plan.tickSize));
            } else if (rn.covered) {
                // A covered RN takes rn.contracts as its quantity as given and uses the first
                // exits, up to that many.
                rnQty = rn.contracts;
                rnUsed = Math.min(rn.contracts, exits.size());
                legs.add(new Leg(LegKind.RN, 0, rnQty, toArray(exits.subList(0, rnUsed)),
                        stopsReady ? LegStatus.WORKING : LegStatus.RN_NEEDS_STOPS,
                        Double.NaN, rn.describe(), plan.tickSize));
            } else {
                // An RN that does not yet cover is clamped to between 1 and contracts-1. Example:
                // planContracts 5 with 4 contracts gives 3.
                rnQty = Math.max(1, Math.min(rn.planContracts, contracts-1));
                rnUsed = Math.min(rnQty, exits.size());
                legs.add(new Leg(LegKind.RN, 0, rnQty, toArray(exits.subList(0, rnUsed)),
                        LegStatus.RN_SHORT, Double.NaN, rn.describe(), plan.tickSize));
                // Each RN contract without an exit price adds one "RN" entry to ordemap.
                for (int k = rnUsed; k < rnQty; k++) ordemap.add("RN");
            }
            notes.add(rn.describe());
        }

        // markets is the number of contracts left after RN. It is floored at zero because a
        // covered RN quantity is not clamped.
        int markets = Math.max(0, contracts - rnQty);
        // The stop prices are sorted nearest-first, and the last markets of them line up with the
        // market slots. Example: stops [s1, s2, s3, s4] with markets 3 give [s2, s3, s4], so slot
        // 0 is checked against s2.
        List<Double> stopTail = stops == null ? null :
                stops.subList(Math.max(0, stops.size() - markets), stops.size());
        // Exits already given to RN are skipped; the rest are shared out among the target and
        // runner slots.
        List<Double> queue = new ArrayList<>(exits.subList(Math.min(rnUsed, exits.size()), exits.size()));
        int runnerQty = Math.min(plan.runners, markets);
        boolean hasRunners = runnerQty > 0;
        int targetQty = markets - runnerQty;
        // Slots with no price stay NaN. Target slots are filled first, then runner slots, so any
        // NaN slots are always at the end of each range.
        double[] targetPrices = new double[markets];
        Arrays.fill(targetPrices, Double.NaN);
        int next = 0;
        for (int i = 0; i < targetQty && next < queue.size(); i++) targetPrices[i] = queue.get(next++);
        for (int i = targetQty; i < markets && next < queue.size(); i++) targetPrices[i] = queue.get(next++);
        // Exits left after every slot has a price become extras and are added to the last target
        // group or to the runners.
        List<Double> extras = new ArrayList<>(queue.subList(next, queue.size()));

        // Groups runs of consecutive target slots whose prices are within tolerance of the run's
        // first price. The loop stops at the first unfilled slot. Example: tick 0.25 and prices
        // [101.0, 101.0, 102.0] give groups [0,1] and [2,2].
        List<int[]> groups = new ArrayList<>();
        int i = 0;
        while (i < targetQty && !Double.isNaN(targetPrices[i])) {
            int j = i;
            while (j + 1 < targetQty && !Double.isNaN(targetPrices[j + 1])
                    && Math.abs(targetPrices[j + 1] - targetPrices[i]) <= tolerance) j++;
            groups.add(new int[]{i, j});
            i = j + 1;
        }
        // used is the number of target slots with a price; targetQty - used slots have no order.
        int used = i;
        // Target legs are numbered only when more than one target leg will exist, and the SHORT
        // remainder counts as one. Otherwise their index is 0 and they show as plain "Target".
        int rawTargets = groups.size() + (targetQty - used > 0 ? 1 : 0);
        int targetIdx = 0;
        for (int[] group : groups) {
            double[] prices = new double[group[1] - group[0] + 1];
            for (int k = group[0]; k <= group[1]; k++) prices[k - group[0]] = targetPrices[k];
            // The plan price for a group is the stop-tail price at the group's first slot, or NaN
            // when there is none.
            double match = priceAt(stopTail, group[0]);
            LegStatus status = hasMispriced(stops, prices, tolerance)
                    ? LegStatus.MISPRICED : LegStatus.WORKING;
            // Extras are added to the last target group only when there are no runners; with
            // runners they go to the runner leg instead.
            if (group == groups.get(groups.size() - 1) && !extras.isEmpty() && !hasRunners) {
                prices = concatPrices(prices, toArray(extras));
                status = LegStatus.OVER;
            }
            Leg leg = new Leg(LegKind.TARGET, rawTargets > 1 ? ++targetIdx : 0, group[1] - group[0] + 1,
                    prices, status, match, "", plan.tickSize);
            legs.add(withPlanPrice(leg, match));
        }
        // Target slots without a price form one SHORT leg with no orders, and each of them adds a
        // "Target" entry to ordemap.
        if (targetQty - used > 0) {
            Leg leg = new Leg(LegKind.TARGET, rawTargets > 1 ? ++targetIdx : 0, targetQty - used, new double[0],
                    LegStatus.SHORT, priceAt(stopTail, used), "", plan.tickSize);
            legs.add(withPlanPrice(leg, leg.planPrice));
            for (int k = 0; k < targetQty - used; k++) ordemap.add("Target");
        }
        // Runner slots with a price form one leg, and runner slots without one form an
        // OPEN_BY_CHOICE leg. The OPEN_BY_CHOICE leg does not raise attention.
        if (hasRunners) {
            List<Double> actualRunners = new ArrayList<>();
            for (int k = targetQty; k < markets; k++)
                if (!Double.isNaN(targetPrices[k])) actualRunners.add(targetPrices[k]);
            int open = runnerQty - actualRunners.size();
            // All runners are compared with the last stop of the tail, the one that matches the
            // last market slot.
            double runnerMatch = priceAt(stopTail, markets - 1);
            if (!actualRunners.isEmpty()) {
                double[] runnerPrices = toArray(actualRunners);
                // Extras take priority over the mispricing check: a runner leg with extras is
                // always OVER.
                if (!extras.isEmpty()) runnerPrices = concatPrices(runnerPrices, toArray(extras));
                LegStatus status = !extras.isEmpty() ? LegStatus.OVER
                        : hasMispriced(stops, runnerPrices, tolerance) ? LegStatus.MISPRICED
                        : LegStatus.WORKING;
                legs.add(withPlanPrice(new Leg(LegKind.RUNNER, 0, actualRunners.size(),
                        runnerPrices, status, runnerMatch, "", plan.tickSize), runnerMatch));
            }
            if (open > 0) {
                legs.add(new Leg(LegKind.RUNNER, 0, open, new double[0],
                        LegStatus.OPEN_BY_CHOICE, runnerMatch,
                        open == 1 ? "Runner: no target order. That is your choice for this trade."
                        : "Runners: no target order. That is your choice for this trade.", plan.tickSize));
                for (int k = 0; k < open; k++) ordemap.add("Runner");
            }
        }
        // The RN note is added earlier, so RN legs are skipped here to avoid adding it twice.
        for (Leg leg : legs)
            if (leg.kind != LegKind.RN && !leg.note.isEmpty()) notes.add(leg.note);
        return createSummary(legs, contracts, exits.size(), notes, false, ordemap);
    }

    /**
     * Sets the attention flag if any leg needs attention. The covered count is capped at the
     * contract total. Example: 3 contracts and 5 exits give 3 covered.
     */
    private static Summary createSummary(List<Leg> legs, int contracts, int orders,
            List<String> notes, boolean exitsOnly, List<String> ordemap) {
        boolean attention = false;
        for (Leg leg : legs) attention |= leg.needsAttention();
        return new Summary(legs, contracts, Math.min(contracts, orders), attention,
                String.join("\n", notes), exitsOnly, ordemap);
    }

    /**
     * Returns a copy of the leg whose note is a one-line sentence with the status label, quantity
     * and price text. A "(plan …)" part is added only when price is finite; the leg's own
     * planPrice stays unchanged.
     */
    private static Leg withPlanPrice(Leg leg, double price) {
        String qty = leg.contracts + (leg.contracts == 1 ? " contract" : " contracts");
        String text = leg.statusLabel() + ": " + qty + ", " + leg.priceText()
                + (Double.isFinite(price) ? " (plan " + RiskNeutralSolver.formatPrice(price, leg.decimals) + ")" : "")
                + ".";
        return new Leg(leg.kind, leg.index, leg.contracts, leg.prices, leg.status,
                leg.planPrice, text, leg.decimals);
    }

    /**
     * Returns NaN for a null list or an out-of-range index, so callers can pass any slot position.
     */
    private static double priceAt(List<Double> list, int index) {
        return list == null || index < 0 || index >= list.size() ? Double.NaN : list.get(index);
    }

    /**
     * True when any price is farther than tolerance from every planned stop price. With no stop
     * prices, nothing counts as mispriced.
     */
    private static boolean hasMispriced(List<Double> plan, double[] prices, double tolerance) {
        if (plan == null || plan.isEmpty()) return false;
        for (double price : prices) {
            boolean ok = false;
            for (double planned : plan) if (Math.abs(price - planned) <= tolerance) { ok = true; break; }
            if (!ok) return true;
        }
        return false;
    }

    /**
     * Drops non-finite prices and sorts the rest by signed distance from entry. It returns null
     * when nothing is left.
     */
    static List<Double> finitePrices(int sign, double entry, double[] prices) {
        if (prices == null) return null;
        List<Double> out = new ArrayList<>();
        for (double price : prices) if (Double.isFinite(price)) out.add(price);
        if (out.isEmpty()) return null;
        // Example: sign 1 and entry 100 turn [105, 102] into [102, 105]; sign -1 and entry 100
        // turn [95, 98] into [98, 95]. The nearest price in the trade direction comes first.
        out.sort((a, b) -> Double.compare(sign * (a - entry), sign * (b - entry)));
        return out;
    }

    private static double[] toArray(List<Double> values) {
        double[] out = new double[values.size()];
        for (int i = 0; i < out.length; i++) out[i] = values.get(i);
        return out;
    }

    private static double[] concatPrices(double[] a, double[] b) {
        double[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /**
     * Picks the full status line when it fits, otherwise the compact headline. Without font
     * metrics, it always picks the full line.
     */
    public static String fitHeadline(String symbol, Summary summary, boolean rnCovered,
            FontMetrics fm, int used, int reserved) {
        String full = symbol + "  ·  " + summary.textWithoutRn(rnCovered);
        String compact = symbol + "  ·  " + summary.headline();
        if (fm == null) return full;
        // The allowed width is never less than the compact text, so compact always counts as
        // fitting. Example: used 200, compact 150, reserved 180 and full 190 allow 200, so full is
        // returned.
        int allowed = Math.max(Math.max(Math.max(1, used),
                fm.stringWidth(compact)), reserved);
        return fm.stringWidth(full) <= allowed ? full : compact;
    }
    /**
     * Keeps one entry per group, with a null group stored under "". The builder runs only when
     * that group has no entry or its key differs, and the new result then replaces the entry.
     */
    public static Summary cached(Map<String, CacheEntry> cache, String group, String key,
            Supplier<Summary> build) {
        String safeGroup = group == null ? "" : group;
        CacheEntry entry = cache == null ? null : cache.get(safeGroup);
        if (entry != null && entry.key.equals(key)) return entry.summary;
        Summary summary = build.get();
        if (cache != null) cache.put(safeGroup, new CacheEntry(key, summary));
        return summary;
    }

    /**
     * Returns null when disabled. Otherwise it returns a copy of values, or a one-element array
     * holding fallback when values is null.
     */
    public static double[] copyOrDefault(boolean enabled, double[] values, double fallback) {
        if (!enabled) return null;
        return values != null ? values.clone() : new double[]{fallback};
    }

    /**
     * Half a tick. Example: tick 0.25 gives 0.125. A non-finite or non-positive tick falls back to
     * 1e-9, so only near-identical prices match.
     */
    static double tolerance(double tickSize) {
        return Double.isFinite(tickSize) && tickSize > 0 ? tickSize * 0.5 : 1e-9;
    }

    public enum LegKind { RN, TARGET, RUNNER, EXITS }

    /**
     * needsAttention treats WORKING, OPEN_BY_CHOICE and FILLED as fine and every other status as
     * needing attention.
     */
    public enum LegStatus {
        WORKING, SHORT, OVER, MISPRICED, OPEN_BY_CHOICE, RN_SHORT, RN_NEEDS_STOPS, FILLED
    }

    /**
     * An immutable leg of the plan. The price array is copied on the way in and on the way out, so
     * callers cannot change it.
     */
    public static final class Leg {
        public final LegKind kind;
        /**
         * A positive index gives a numbered "Target n" label; 0 means unnumbered.
         */
        public final int index;
        public final int contracts;
        private final double[] prices;
        public final LegStatus status;
        public final double planPrice;
        public final String note;
        /**
         * buildSummary passes the tick size here, and it is used through tolerance() to merge
         * nearby prices in text.
         */
        final double decimals;

        Leg(LegKind kind, int index, int contracts, double[] prices, LegStatus status,
                double planPrice, String note, double decimals) {
            this.kind = kind;
            this.index = index;
            this.contracts = contracts;
            this.prices = prices == null ? new double[0] : prices.clone();
            this.status = status;
            this.planPrice = planPrice;
            this.note = note;
            this.decimals = decimals;
        }

        /**
         * The number of orders is the length of the price array; it can exceed contracts for OVER
         * legs.
         */
        public int orderCount() { return prices.length; }
        public double[] prices() { return prices.clone(); }
        public boolean needsAttention() {
            return status == LegStatus.SHORT || status == LegStatus.OVER
                    || status == LegStatus.MISPRICED || status == LegStatus.RN_SHORT
                    || status == LegStatus.RN_NEEDS_STOPS;
        }

        public String statusLabel() {
            switch (kind) {
                case RN: return "RN";
                case RUNNER: return "Runner";
                case EXITS: return "Exits";
                case TARGET: return index > 0 ? "Target " + index : "Target";
                default: return index > 0 ? "Target " + index : "Target";
            }
        }

        String kindName() {
            return kind == LegKind.RN ? "RN" : kind == LegKind.RUNNER ? "RUNNER"
                    : kind == LegKind.EXITS ? "EXITS" : "TARGET";
        }

        /**
         * A longer sentence per leg. Leading marks "▸" and "✓" separate legs that need a look from
         * legs that are fine.
         */
        public String describe() {
            String qty = contracts + (contracts == 1 ? " contract" : " contracts");
            switch (status) {
                case OPEN_BY_CHOICE: return "Runner: " + qty + ", no target order";
                case SHORT: return orderCount() == 0
                        ? "▸ " + statusLabel() + ": " + qty + ", no order"
                        : "▸ " + statusLabel() + ": " + qty + ", "
                                + orderCount() + " of " + contracts + " placed at " + joinPrices(", ");
                case OVER: return "▸ " + statusLabel() + ": " + qty + ", "
                        + orderCount() + " orders at " + joinPrices(", ");
                case MISPRICED: return "▸ " + statusLabel() + ": " + qty + ", "
                        + priceText() + ", not your plan price "
                        + RiskNeutralSolver.formatPrice(planPrice, decimals);
                case RN_SHORT: return orderCount() == 0
                        ? "▸ RN: " + qty + ", no order"
                        : "▸ RN: " + qty + ", " + priceText() + " does not cover yet";
                case RN_NEEDS_STOPS: return "▸ RN: " + qty + ", "
                        + priceText() + ", needs stops in to cover";
                case FILLED: return "✓ RN: covered by banked points";

                case WORKING:
                default: return "✓ " + statusLabel() + ": " + qty + ", " + priceText();
            }
        }

        /**
         * Several prices within tolerance of the first one collapse to a single "order at" form.
         */
        String priceText() {
            if (prices.length == 0) return "no order";
            // True when every order sits within tolerance of the first one.
            boolean same = true;
            for (double price : prices) if (Math.abs(price - prices[0]) > tolerance(decimals)) same = false;
            return prices.length == 1 || same ? "order at "
                    + RiskNeutralSolver.formatPrice(prices[0], decimals) : "orders at " + joinPrices(" and ");
        }

        /**
         * Formats the prices and drops a price that is within tolerance of the one before it, so
         * only adjacent near-duplicates merge. finalSep goes before the last item. Example: [101,
         * 101, 102, 103] with " and " gives "101, 102 and 103".
         */
        private String joinPrices(String finalSep) {
            List<String> unique = new ArrayList<>();
            for (int i = 0; i < prices.length; i++)
                if (i <= 0 || !(Math.abs(prices[i] - prices[i - 1]) <= tolerance(decimals)))
                    unique.add(RiskNeutralSolver.formatPrice(prices[i], decimals));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < unique.size(); i++) {
                if (i > 0) sb.append(i == unique.size() - 1 ? finalSep : ", ");
                sb.append(unique.get(i));
            }
            return sb.toString();
        }
    }

    /**
     * Holds the result of buildSummary; the legs list and the ordemap list are wrapped as
     * unmodifiable views.
     */
    public static final class Summary {
        public final List<Leg> legs;
        public final int totalContracts;
        public final int coveredContracts;
        public final boolean anyNeedsAttention;
        public final String summaryText;
        public final boolean exitsOnly;
        /**
         * Filled from buildSummary's ordemap list: one label per contract that has no order.
         * notes() returns this list.
         */
        private final List<String> noteLines;

        Summary(List<Leg> legs, int total, int covered, boolean attention, String text,
                boolean exitsOnly, List<String> noteLines) {
            this.legs = java.util.Collections.unmodifiableList(legs);
            this.totalContracts = total;
            this.coveredContracts = covered;
            this.anyNeedsAttention = attention;
            this.summaryText = text;
            this.exitsOnly = exitsOnly;
            this.noteLines = java.util.Collections.unmodifiableList(noteLines);
        }

        public String text() { return textWithoutRn(false); }

        /**
         * Builds a " · " separated status line. Target and exit legs appear once as an aggregate;
         * other legs appear one by one.
         */
        public String textWithoutRn(boolean hideFilledRn) {
            StringBuilder sb = new StringBuilder();
            boolean allWorking = true;
            boolean seenTarget = false;
            boolean seenExits = false;
            for (Leg leg : legs) {
                boolean aggregate = leg.kind == LegKind.TARGET || leg.kind == LegKind.EXITS;
                if (aggregate) {
                    // A target or exits leg counts as working only when its orders reach its
                    // contract count.
                    allWorking &= leg.orderCount() >= leg.contracts;
                    boolean seen = leg.kind == LegKind.TARGET ? seenTarget : seenExits;
                    // Only the first leg of each aggregate kind adds text, because kindSummary
                    // already totals every leg of that kind.
                    if (seen) continue;
                    if (leg.kind == LegKind.TARGET) seenTarget = true;
                    else seenExits = true;
                } else {
                    // When hideFilledRn is set, every RN leg is left out of the text and of the
                    // working check, whatever its status.
                    if (hideFilledRn && leg.kind == LegKind.RN) continue;
                    // A FILLED RN leg neither blocks nor adds to the WORKING suffix.
                    if (leg.kind != LegKind.RN || leg.status != LegStatus.FILLED) {
                        allWorking &= leg.status == LegStatus.WORKING;
                    }
                }
                String part = aggregate ? kindSummary(leg.kind) : legText(leg);
                if (sb.length() > 0) sb.append(" · ");
                sb.append(part);
            }
            // Example: RN working 1, two working target legs of 2 and 1, and a working runner give
            // "RN 1 · TARGET 3 · RUNNER 1 WORKING".
            if (!anyNeedsAttention && allWorking && sb.length() > 0) sb.append(" WORKING");
            return sb.toString();
        }

        /**
         * Adds up contracts and capped orders over every leg of the kind. Example: orders 2 of
         * total 3 give "TARGET 2 OF 3". Any mispriced leg turns the result into "OFF PLAN".
         */
        private String kindSummary(LegKind kind) {
            int total = 0;
            int orders = 0;
            boolean mispriced = false;
            for (Leg leg : legs) {
                if (leg.kind != kind) continue;
                total += leg.contracts;
                orders += Math.min(leg.orderCount(), leg.contracts);
                mispriced |= leg.status == LegStatus.MISPRICED;
            }
            String label = kind == LegKind.EXITS ? "EXITS" : "TARGET";
            if (mispriced) return label + " OFF PLAN";
            return orders == total ? label + " " + orders : label + " " + orders + " OF " + total;
        }

        /**
         * A short status fragment for one leg, based on its status. OVER shows the contract count
         * rather than the order count.
         */
        private static String legText(Leg leg) {
            String kind = leg.kindName();
            switch (leg.status) {
                case WORKING: return kind + " " + leg.orderCount();
                case OPEN_BY_CHOICE: return kind + " OPEN, no target order";
                case SHORT: return kind + " " + leg.orderCount() + " OF " + leg.contracts;
                case OVER: return kind + " " + leg.contracts;
                case MISPRICED: return kind + " OFF PLAN";
                // When all RN orders are placed but RN still does not cover, the fragment says
                // "NOT COVERING" instead of giving a count.
                case RN_SHORT: return leg.orderCount() >= leg.contracts
                        ? kind + " NOT COVERING"
                        : kind + " " + leg.orderCount() + " OF " + leg.contracts + " PLACED";
                case RN_NEEDS_STOPS: return kind + " NOT COVERING";
                case FILLED: return kind + " FILLED";
                default: return kind + " " + leg.orderCount() + " OF " + leg.contracts;

            }
        }

        /**
         * With nothing needing attention, it shows covered out of expected contracts, excluding
         * runners left open by choice. Example: 4 total with 1 open runner and 3 covered give "3/3
         * EXITS WORKING". Otherwise it describes the first leg that needs attention.
         */
        public String headline() {
            if (!anyNeedsAttention) {
                int expected = totalContracts;
                for (Leg leg : legs) if (leg.status == LegStatus.OPEN_BY_CHOICE) expected -= leg.contracts;
                if (expected <= 0) return text();
                return Math.min(coveredContracts, expected) + "/" + expected + " EXITS WORKING";
            }
            for (Leg leg : legs) {
                if (!leg.needsAttention()) continue;
                return leg.kind == LegKind.TARGET || leg.kind == LegKind.EXITS ? kindSummary(leg.kind)
                        : legText(leg);
            }
            return text();
        }

        /**
         * Counts contracts that still lack an order. Open-by-choice and filled legs are skipped,
         * and OVER legs add nothing because of the zero floor.
         */
        public int pendingContracts() {
            int pending = 0;
            for (Leg leg : legs) {
                if (leg.status == LegStatus.OPEN_BY_CHOICE || leg.status == LegStatus.FILLED) continue;
                pending += Math.max(0, leg.contracts - leg.orderCount());
            }
            return pending;
        }

        // Covered orders per kind, indexed by LegKind ordinal; each leg counts
        // at most its own contract count.
        public int[] kindCounts() {
            // The array has four cells, one for each LegKind constant.
            int[] n = new int[4];
            for (Leg leg : legs) n[leg.kind.ordinal()] += Math.min(leg.orderCount(), leg.contracts);
            return n;
        }

        /**
         * Every part starts with an HTML " &middot; " separator, so a non-empty result begins with
         * one. Example: 1 RN and 3 targets give " &middot; 1 RN &middot; 3 targets".
         */
        public String countsText() {
            int[] n = kindCounts();
            StringBuilder sb = new StringBuilder();
            if (n[LegKind.RN.ordinal()] > 0) sb.append(" &middot; ").append(n[LegKind.RN.ordinal()]).append(" RN");
            if (n[LegKind.TARGET.ordinal()] > 0) sb.append(" &middot; ").append(n[LegKind.TARGET.ordinal()])
                    .append(n[LegKind.TARGET.ordinal()] == 1 ? " target" : " targets");
            if (n[LegKind.RUNNER.ordinal()] > 0) sb.append(" &middot; ").append(n[LegKind.RUNNER.ordinal()])
                    .append(n[LegKind.RUNNER.ordinal()] == 1 ? " runner" : " runners");
            if (n[LegKind.EXITS.ordinal()] > 0) sb.append(" &middot; ").append(n[LegKind.EXITS.ordinal()])
                    .append(n[LegKind.EXITS.ordinal()] == 1 ? " exit" : " exits");
            return sb.toString();
        }

        public List<String> notes() { return noteLines; }
    }

    /**
     * The raw plan for buildSummary. The list and the stop array are copied, so later changes by
     * the caller do not reach a built summary.
     */
    public static final class PlanInput {
        /**
         * Used only as a direction sign when ordering stop prices by distance from entry.
         */
        final int contracts;
        final double entryPrice;
        final double tickSize;
        final int targetCount;
        final List<Double> targetPrices;
        final RiskNeutralSolver.RiskNeutralResult rnConfig;
        /**
         * The count of stops in place; it is compared with the contract total to decide whether RN
         * is ready.
         */
        final int stops;
        final int runners;
        final double[] stopPrices;
        final int extra;
        final boolean exitsOnly;

        public PlanInput(int contracts, double entryPrice, double tickSize, int targetCount,
                List<Double> targetPrices, RiskNeutralSolver.RiskNeutralResult rnConfig,
                int stops, boolean runner, double[] stopPrices, int extra, boolean exitsOnly) {
            // A single runner flag becomes a runner count of 1 or 0.
            this(contracts, entryPrice, tickSize, targetCount, targetPrices, rnConfig, stops,
                    runner ? 1 : 0, stopPrices, extra, exitsOnly);
        }
        public PlanInput(int contracts, double entryPrice, double tickSize, int targetCount,
                List<Double> targetPrices, RiskNeutralSolver.RiskNeutralResult rnConfig,
                int stops, int runners, double[] stopPrices, int extra, boolean exitsOnly) {
            this.contracts = contracts;
            this.entryPrice = entryPrice;
            this.tickSize = tickSize;
            this.targetCount = targetCount;
            this.targetPrices = targetPrices == null
                    ? java.util.Collections.emptyList() : new ArrayList<>(targetPrices);
            this.rnConfig = rnConfig;
            this.stops = stops;
            // A negative runner count is raised to zero, so runnerQty can never go below zero.
            this.runners = Math.max(0, runners);
            this.stopPrices = stopPrices == null ? null : stopPrices.clone();
            this.extra = extra;
            this.exitsOnly = exitsOnly;
        }
    }


    /**
     * Pairs a cache key with the summary built for it; cached() rebuilds the summary when the key
     * differs.
     */
    public static final class CacheEntry {
        final String key;
        final Summary summary;

        CacheEntry(String key, Summary summary) {
            this.key = key;
            this.summary = summary;
        }
    }
}

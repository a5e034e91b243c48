package com.calnera.bookmap.pipper.plan;

import com.calnera.bookmap.pipper.riskneutral.RnTargetAligner.AlignPlan;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Builds the per-contract exit rows: each exit price with its label, its
 * stop/target flags and its favourable move from entry.
 *
 * <p>Pure logic: no Bookmap, no Swing.
 */
public final class ContractPlanner {

    private ContractPlanner() { }

    /** One exit row. {@code index} points back into the given price array. */
    public static final class ContractRow {
        public final int index;
        public final double price;
        public final String label;
        /** The row is the aligner's own exit. */
        public final boolean isStop;
        /** The row is the aligner's exit or sits at the reference price. */
        public final boolean isTarget;
        /** The price is past the reference price in the favourable direction. */
        public final boolean inProfit;
        /** The favourable move reaches the minimum move. */
        public final boolean meetsMinimum;
        /** Favourable move in points, (price - entry) for longs. */
        public final double move;

        ContractRow(int index, double price, String label, boolean isStop,
                    boolean isTarget, boolean inProfit, boolean meetsMinimum, double move) {
            this.index = index;
            this.price = price;
            this.label = label;
            this.isStop = isStop;
            this.isTarget = isTarget;
            this.inProfit = inProfit;
            this.meetsMinimum = meetsMinimum;
            this.move = move;
        }
    }

    /** The built rows, least favourable move first. */
    public static final class RowSet {
        public final List<ContractRow> rows;
        /** Any row is flagged as a target. */
        public final boolean anyTargetHit;
        /**
         * Price of the first non-stop row with a favourable move that falls
         * short of the minimum, or {@code NaN}.
         */
        public final double firstLossPrice;

        RowSet(List<ContractRow> rows, boolean anyTargetHit, double firstLossPrice) {
            this.rows = Collections.unmodifiableList(rows);
            this.anyTargetHit = anyTargetHit;
            this.firstLossPrice = firstLossPrice;
        }
    }

    /** Tolerance for price comparisons. */
    private static final double EPSILON = RewardMath.EPSILON;

    /**
     * Sorts the exit prices by favourable move and builds one row per exit.
     * Only the first exit held by the aligner gets a row.
     *
     * @param side           +1 long / -1 short
     * @param entry          position entry price
     * @param tolerance      tick size for the reference-price match
     * @param stopArray      exit prices
     * @param alignPlan      the aligner's plan, may be null
     * @param includeAll     true = labels come from {@code googleLabels} and the
     *                       first {@code scalingMax} rows the aligner does not hold
     *                       are skipped
     * @param scalingMax     rows to skip when {@code includeAll}
     * @param googleLabels   labels used when {@code includeAll}
     * @param referencePrice price a row is matched against
     * @param minimumMove    favourable move a row must reach
     */
    public static RowSet buildRows(int side, double entry, double tolerance,
                                   double[] stopArray,
                                   AlignPlan alignPlan,
                                   boolean includeAll, int scalingMax,
                                   List<String> googleLabels,
                                   double referencePrice, double minimumMove) {
        // A null array is treated as empty: no rows, no target hit and a NaN loss price.
        int n = stopArray == null ? 0 : stopArray.length;
        // The copy stays in the caller's order and is read by original index, so a row's price
        // always equals stopArray[index].
        double[] sorted = n == 0 ? new double[0] : stopArray.clone();
        final double[] keys = sorted;
        // Indices are sorted instead of prices so each row keeps its original index. Arrays.sort
        // on objects is stable, so equal moves keep their input order.
        Integer[] analysisOrder = new Integer[n];
        for (int i = 0; i < analysisOrder.length; i++) analysisOrder[i] = i;
        // Least favourable move first.
        Arrays.sort(analysisOrder, (a, b) ->
                Double.compare(side * (keys[a] - entry), side * (keys[b] - entry)));

        // With manual exits, the aligner's rows are flagged as targets instead of stops.
        boolean isFixed = alignPlan != null && alignPlan.hasManualExits();
        List<Integer> contractStopPositions = new ArrayList<>(n);
        // Clamped to 0..n, so a negative scalingMax skips nothing. Example: scalingMax 2 over 5
        // exits skips the two least favourable rows the aligner does not hold.
        int budget = includeAll ? Math.max(0, Math.min(scalingMax, n)) : 0;
        for (int pos = 0; pos < n; pos++) {
            int cols = analysisOrder[pos];
            // Rows held by the aligner are never skipped and use no budget.
            if (budget > 0 && (alignPlan == null || !alignPlan.containsIndex(cols))) {
                budget--;
                continue;
            }
            contractStopPositions.add(pos);
        }
        // Indexed by k, the position among kept rows, so the flags line up with the labels built
        // from them.
        boolean[] isRowStop = new boolean[contractStopPositions.size()];
        boolean[] isRowTarget = new boolean[contractStopPositions.size()];
        for (int k = 0; k < contractStopPositions.size(); k++) {
            int analysisIndex = analysisOrder[contractStopPositions.get(k)];
            boolean isManualStop = alignPlan != null && alignPlan.containsIndex(analysisIndex);
            // A held row is a stop or a target, never both, depending on isFixed.
            isRowStop[k] = isManualStop && !isFixed;
            isRowTarget[k] = isManualStop && isFixed;
        }
        boolean rnOn = alignPlan != null && !alignPlan.getMode().isEmpty();
        // Labels are built for every kept row, before later held rows are dropped, so label k
        // stays with kept row k.
        List<String> contractLabels = includeAll
                ? PlanSummary.fillLabelsWithRn(googleLabels, isRowStop, isRowTarget, rnOn) : null;

        List<ContractRow> out = new ArrayList<>(contractStopPositions.size());
        boolean protectedSlotSeen = false;
        boolean anyTargetHit = false;
        double firstLossPrice = Double.NaN;

        for (int k = 0; k < contractStopPositions.size(); k++) {
            int pos = contractStopPositions.get(k);
            int analysisIndex = analysisOrder[pos];
            boolean isManual = alignPlan != null && alignPlan.containsIndex(analysisIndex);
            // Only the first held row in move order gets a row. The flag is set only after that
            // row is added.
            if (isManual && protectedSlotSeen) continue;

            double price = sorted[analysisIndex];
            double exitMove = side * (price - entry);
            // EPSILON lets a move equal to the minimum count despite rounding.
            boolean exitMeetsMin = exitMove >= minimumMove - EPSILON;
            boolean isRunningTarget = isRowStop[k];
            // Within 1.5 ticks of the reference price counts as a hit.
            boolean isMatchedTarget = isRunningTarget || isRowTarget[k]
                    || (!includeAll && !isManual
                        && exitMeetsMin
                        && Math.abs(price - referencePrice) < 1.5 * tolerance);

            // Strict: a price at the reference price is not in profit.
            boolean pastReference = side * (price - referencePrice) > EPSILON;
            String exitLabel;
            if (includeAll) {
                exitLabel = contractLabels.get(k);
            } else if (isRunningTarget) {
                // Non-null here: a running target is always held by the aligner.
                exitLabel = alignPlan.getLabel();
            } else if (isRowTarget[k]) {
                exitLabel = stripRunSuffix(alignPlan.getLabel());
            } else {
                // Numbered by sorted position, so a dropped held row leaves a gap. Example: held
                // rows at positions 0 and 2 give T2 and T4 for positions 1 and 3.
                exitLabel = "T" + (pos + 1);
            }

            if (isMatchedTarget) anyTargetHit = true;
            // In move order, the first hit is the smallest positive move short of the minimum.
            // Moves of zero or less and the running row never count.
            if (!isRunningTarget && exitMove > EPSILON && !exitMeetsMin
                    && Double.isNaN(firstLossPrice)) {
                firstLossPrice = price;
            }

            // isStop carries the running flag and isTarget carries the matched flag.
            out.add(new ContractRow(analysisIndex, price, exitLabel,
                    isRunningTarget, isMatchedTarget, pastReference, exitMeetsMin, exitMove));
            if (isManual) protectedSlotSeen = true;
        }
        return new RowSet(out, anyTargetHit, firstLossPrice);
    }

    /** Drops the " · RN" suffix from a label; "T1" when there is no label. */
    static String stripRunSuffix(String label) {
        if (label == null) {
            return "T1";
        }
        // Everything from the first suffix on is dropped.
        int cut = label.indexOf(" \u00b7 RN");
        return cut < 0 ? label : label.substring(0, cut);
    }

}

/*
 * Computes where projected risk-neutral exits should sit when they are aligned to the guide price.
 * buildPlan copies the projected exits, picks the block of exit indices that follows the already
 * required ones up to the target count, and sets them to the tick-rounded guide or to a manual
 * price. The returned AlignPlan carries an AlignState that the caller passes back into the next
 * buildPlan. withExitPrice records a drag on the grouped exits as a manual price kept in that
 * state.
 */
package com.calnera.bookmap.pipper.riskneutral;

import com.calnera.bookmap.pipper.ui.SettingsPanel;

import java.util.function.Consumer;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

/** Aligns the projected risk-neutral exits to the guide price. */
public final class RnTargetAligner {
    public static final String ALIGN_LABEL = "Align projected RN target(s) to guide";
    public static final String ALIGN_TOOLTIP = "Projected exits only: align the contracts required for risk-neutral to the current guide. Actual orders are never moved. Drag the grouped target to override it for this leg.";

    private RnTargetAligner() {}

    /**
     * A targetCount of -1 never matches a real count, so the first enabled buildPlan always starts
     * a fresh state.
     */
    public static AlignState defaultState() { return new AlignState(true, -1, false, Double.NaN); }
    public static JComponent createComponent(boolean active, Consumer<Boolean> onChange) {
        return SettingsPanel.createCheckBoxRowWithControls(createCheckBox(active, onChange), new JComponent[0]);
    }

    public static JCheckBox createCheckBox(boolean active, Consumer<Boolean> onChange) {
        JCheckBox checkBox = new JCheckBox(ALIGN_LABEL, active);
        checkBox.setToolTipText(ALIGN_TOOLTIP);
        checkBox.addActionListener(e -> onChange.accept(checkBox.isSelected()));
        return checkBox;
    }
    public static AlignPlan buildPlan(double[] exitPrices, double guide, double tickSize,
            int planContracts, int minFinalContracts, int requiredCount, int manualCount, boolean enabled,
            boolean requireAccount, String accountState, boolean tradeAround, AlignState previous) {
        double[] out = exitPrices == null ? new double[0] : exitPrices.clone();
        // The target count is minFinalContracts clamped to 1..planContracts-1 with a floor of 1;
        // planContracts 5 with minFinalContracts 3 gives 3.
        int targetCount = Math.max(1, Math.min(minFinalContracts, Math.max(1, planContracts - 1)));
        AlignState state = previous == null ? defaultState() : previous;
        // Enabling after a disabled call, or a change in target count, discards any manual price;
        // otherwise the manual override and its price carry over.
        if (enabled && (!state.active || state.targetCount != targetCount)) {
            state = new AlignState(true, targetCount, false, Double.NaN);
        } else {
            state = new AlignState(enabled, targetCount, state.manual, state.manualPrice);
        }
        // Blocked cases return the unmodified copy with no indices, and mode names the reason; the
        // account checks run in this order.
        if (!enabled) return plan(out, new int[0], state, false, "", 0, targetCount);
        if (requireAccount && tradeAround) return plan(out, new int[0], state, false, "TRADE_AROUND", 0, targetCount);
        if (requireAccount && "MISSING".equals(accountState))
            return plan(out, new int[0], state, false, "MISSING_ACCOUNT", 0, targetCount);
        if (requireAccount && ("CONFLICTING".equals(accountState) || "MIXED_FILL".equals(accountState)))
            return plan(out, new int[0], state, false, "CONFLICTING_ACCOUNT", 0, targetCount);
        // Example: targetCount 3, requiredCount 1 and four exits give first 1 and count 2, so
        // exits 1 and 2 move, the label reads T2–T3 · RN and the plan is complete. With only two
        // exits, count is 1, the label is T2 · RN and the plan is not complete.
        int first = Math.max(0, Math.min(requiredCount, targetCount));
        int count = Math.min(targetCount - first, Math.max(0, out.length - first));
        int[] indices = new int[count];
        // A manual price from an earlier drag takes precedence over the guide.
        double price = state.manual ? state.manualPrice : roundToTick(guide, tickSize);
        if (!Double.isFinite(price)) count = 0;
        // Without a finite price no exit moves, and completeness then depends on first alone.
        if (count != indices.length) indices = new int[0];
        for (int j = 0; j < indices.length; j++) { indices[j] = first + j; out[indices[j]] = price; }
        boolean complete = first + indices.length >= targetCount;
        return plan(out, indices, state, complete, "", first, targetCount);
    }

    public static AlignPlan withExitPrice(AlignPlan input, int exitIndex, double price) {
        double[] out = input.exitPrices.clone();
        // An out-of-range index returns the input plan itself.
        if (exitIndex < 0 || exitIndex >= out.length) return input;
        AlignState state = input.state;
        // Dragging any grouped exit moves the whole group and stores the price as manual, so the
        // next buildPlan with the same target count reuses it; any other exit moves alone and
        // leaves the state unchanged.
        if (input.containsIndex(exitIndex)) {
            for (int index : input.indices) out[index] = price;
            state = new AlignState(true, input.state.targetCount, true, price);
        } else {
            out[exitIndex] = price;
        }
        return new AlignPlan(out, input.indices.clone(), state, input.complete, input.mode, input.label);
    }

    private static AlignPlan plan(double[] out, int[] indices, AlignState state, boolean complete,
            String mode, int first, int targetCount) {
        // Labels are 1-based, so an index of 0 reads T1.
        String label = indices.length == 0 ? "" : indices.length == 1
                ? "T" + (first + 1) + " · RN"
                : "T" + (first + 1) + "–T" + (first + indices.length) + " · RN";
        return new AlignPlan(out, indices, state, complete, mode, label);
    }

    private static double roundToTick(double price, double tickSize) {
        if (!Double.isFinite(price)) return Double.NaN;
        // Math.rint rounds to the nearest whole number of ticks, with ties going to even: guide
        // 100.13 with tick 0.25 is 400.52 ticks, which rounds to 401, giving 100.25. A tick that
        // is not positive or not finite leaves the price as it is.
        return tickSize > 0.0 && Double.isFinite(tickSize) ? Math.rint(price / tickSize) * tickSize : price;
    }

    /**
     * The fields are private, so callers can only pass the state back in.
     */
    public static final class AlignState {
        private final boolean active; private final int targetCount;
        private final boolean manual; private final double manualPrice;
        private AlignState(boolean active, int targetCount, boolean manual, double manualPrice) {
            this.active=active; this.targetCount=targetCount; this.manual=manual; this.manualPrice=manualPrice;
        }
    }

    public static final class AlignPlan {
        private final double[] exitPrices; private final int[] indices;
        private final AlignState state; private final boolean complete;
        private final String mode; private final String label;
        private AlignPlan(double[] out, int[] indices, AlignState state, boolean complete, String mode, String label) {
            this.exitPrices=out; this.indices=indices; this.state=state; this.complete=complete;
            this.mode=mode; this.label=label;
        }
        public double[] getExitPrices() { return exitPrices.clone(); }
        public int[] getIndices() { return indices.clone(); }
        public AlignState getState() { return state; }
        public boolean isComplete() { return complete; }
        public String getMode() { return mode; }

        public String getLabel() { return label; }
        /**
         * Counts the aligned group, not its exits: the result is 1 whenever any index is set.
         */
        public int countSelected() { return indices.length == 0 ? 0 : 1; }
        public boolean hasManualExits() { return state.manual && indices.length > 0; }
        public boolean containsIndex(int index) { for (int value : indices) if (value == index) return true; return false; }
    }
}

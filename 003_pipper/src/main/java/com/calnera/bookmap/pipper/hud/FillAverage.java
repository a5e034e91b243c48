package com.calnera.bookmap.pipper.hud;

import java.math.BigDecimal;
import java.util.List;
import java.util.function.DoubleFunction;
import java.util.function.Supplier;

/**
 * Marks a value that is not a whole multiple of its step as an average, and describes the fills
 * behind it.
 *
 * <p>{@link #appendAvgSuffix} appends the marker when the value is fractional, and
 * {@link #describeFills} supplies the breakdown for the tooltip; both stay silent for whole values.
 */
public final class FillAverage {

    public static final String AVG_SUFFIX = " avg";

    /** Most fills the description spells out before folding the rest into a count. */
    static final int MAX_LISTED_FILLS = 6;

    private FillAverage() {}

    /**
     * Whether {@code qty} is not a whole multiple of {@code qtyStep}. A non-positive step or
     * non-finite input is false: there is nothing to annotate.
     */
    public static boolean isFractional(double qty, double qtyStep) {
        if (qtyStep <= 0.0 || !Double.isFinite(qty) || !Double.isFinite(qtyStep)) return false;
        double units = qty / qtyStep;
        // The tolerance absorbs floating-point error: 0.3 / 0.1 is 2.9999999999999996, which still
        // counts as whole.
        return Math.abs(units - Math.rint(units)) > 1e-6;
    }

    /** {@code text} with the avg marker appended when {@code qty} is fractional; otherwise unchanged. */
    public static String appendAvgSuffix(String text, double qty, double qtyStep) {
        return isFractional(qty, qtyStep) ? text + AVG_SUFFIX : text;
    }

    /**
     * The tooltip body for a fractional value: a heading and, when the rows' quantity-weighted
     * average matches the value, the individual fills (quantity and price). The rows come from
     * {@code fills} as {@code double[] {qty, price}}. Returns {@code null} for a whole value or a
     * missing {@code priceLabel}, so a caller appends nothing.
     */
    public static String describeFills(
            double qty, double qtyStep,
            Supplier<List<double[]>> fills, DoubleFunction<String> priceLabel) {
        if (!isFractional(qty, qtyStep) || priceLabel == null) return null;
        List<double[]> rows = fills == null ? null : fills.get();
        StringBuilder out = new StringBuilder("Average of your fills");
        // Only list the fills when their quantity-weighted average reproduces the value;
        // otherwise keep the plain heading.
        double totalQty = 0;
        double totalCost = 0;
        if (rows != null) {
            for (double[] row : rows) {
                // The negated test also drops NaN quantities, so a malformed row cannot poison the
                // totals.
                if (row == null || row.length < 2 || !(row[0] > 0)) continue;
                totalQty += row[0];
                totalCost += row[0] * row[1];
            }
        }
        // No valid rows leaves totalQty at 0, which returns before dividing. This also keeps a
        // null rows list out of the loop below. The match tolerance scales with the step: a step
        // of 0.25 allows a difference of 0.00025.
        if (totalQty <= 0 || Math.abs(totalCost / totalQty - qty) > qtyStep * 1e-3) return out.toString();

        out.append(": ");
        int shown = 0;
        int hidden = 0;
        for (double[] row : rows) {
            // This is the same filter as the summing loop, so the listed fills are exactly the
            // ones averaged.
            if (row == null || row.length < 2 || !(row[0] > 0)) continue;
            // After six fills are shown, the rest are only counted.
            if (shown == MAX_LISTED_FILLS) {
                hidden++;
                continue;
            }
            if (shown > 0) out.append(", ");
            // The quantity keeps its fractional part and is formatted independently of the default
            // locale, so its digits do not vary with it.
            out.append(formatQty(row[0])).append(" at ").append(priceLabel.apply(row[1]));
            shown++;
        }
        if (hidden > 0) out.append(" and ").append(hidden).append(hidden == 1 ? " more fill" : " more fills");
        return out.toString();
    }

    /** {@code q} as plain digits without trailing zeros, e.g. 0.25 or 2. */
    private static String formatQty(double q) {
        if (!Double.isFinite(q)) return String.valueOf(q);
        return BigDecimal.valueOf(q).stripTrailingZeros().toPlainString();
    }
}

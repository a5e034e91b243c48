/*
 * Turns a fraction into a percent label: the value is scaled by 100 in BigDecimal and rounded
 * half-up, to a whole number in formatWhole and to one decimal in formatTenths. Both methods
 * reject non-finite input. Once the rounded value has more than twelve integer digits, both switch
 * to six significant digits in engineering notation.
 */
package com.calnera.bookmap.pipper.metrics;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/** Formats capture fractions as compact percent labels. All public arguments are fractions, not percent values. */
public final class PercentFormat {
    private static final MathContext PERCENT_CONTEXT = new MathContext(6, RoundingMode.HALF_UP);

    private PercentFormat() {
    }

    /** Example: {@code formatWhole(0.345)} returns {@code "35%"}. */
    public static String formatWhole(double percent) {
        if (!Double.isFinite(percent)) {
            throw new IllegalArgumentException("capture fraction must be finite");
        }
        // BigDecimal.valueOf goes through Double.toString, so 0.345 becomes exactly 34.5 here and
        // rounds up to 35, not a binary value just below it.
        BigDecimal value = BigDecimal.valueOf(percent).movePointRight(2);
        BigDecimal rounded = value.setScale(0, RoundingMode.HALF_UP);
        if (rounded.precision() <= 12) return rounded.toPlainString() + "%";
        return value.round(PERCENT_CONTEXT).stripTrailingZeros().toEngineeringString() + "%";
    }

    /** Example: {@code formatTenths(0.3455)} returns {@code "34.6%"}. */
    public static String formatTenths(double percent) {
        if (!Double.isFinite(percent)) {
            throw new IllegalArgumentException("capture fraction must be finite");
        }
        BigDecimal value = BigDecimal.valueOf(percent).movePointRight(2);
        BigDecimal rounded = value.setScale(1, RoundingMode.HALF_UP);
        // The limit is one above formatWhole's because the tenths digit adds one to the precision,
        // so both methods allow the same twelve integer digits.
        if (rounded.precision() <= 13) return rounded.toPlainString() + "%";
        return value.round(PERCENT_CONTEXT).stripTrailingZeros().toEngineeringString() + "%";
    }
}

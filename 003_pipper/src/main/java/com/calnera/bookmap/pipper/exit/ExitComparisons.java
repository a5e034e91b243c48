/*
 * Compares each exit fill with its planned exit and its entry price, and renders the comparisons
 * as text and HTML. exitDelta is the shared sign rule. comparisonText applies it to one fill.
 * comparisonsHtml loops over the fills, gets each time string from the caller's callback and
 * escapes all text. plainNumber, roundedNumber and signedNumber format the values, and any value
 * that is not finite becomes "unavailable".
 */
package com.calnera.bookmap.pipper.exit;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.List;
import java.util.function.LongFunction;

/**
 * Wording and calculations for Pipper's exit fill comparisons.
 *
 * <p>A delta is positive when the exit price is better for the side: {@code exit - other} for a
 * long, {@code other - exit} for a short. The same rule gives the entry P/L of a fill.
 *
 * <p>{@link #comparisonsHtml} escapes every display string; the time text comes from the
 * supplied callback.
 */
public final class ExitComparisons {

    private ExitComparisons() {
    }

    /**
     * Worked example: exit 101.5 against 100 gives +1.5 for a long and -1.5 for a short. A NaN or
     * infinite input returns NaN, which the callers report as unavailable.
     */
    public static double exitDelta(boolean long_, double exitPrice, double otherPrice) {
        if (!Double.isFinite(exitPrice) || !Double.isFinite(otherPrice)) return Double.NaN;
        return long_ ? exitPrice - otherPrice : otherPrice - exitPrice;
    }

    /** Display label for an exit kind. */
    public static String exitKindLabel(String exitKind) {
        // Any other kind, including null, gets the third label, because equals is called on the
        // literal.
        return "stop".equals(exitKind) ? "stop order"
                : "target".equals(exitKind) ? "resting target"
                : "other exit (manual action not verified)";
    }

    public static String comparisonText(FillRecord.Fill fill, boolean long_, double contractValue) {
        // The Fill constructor clamps recordedAt to at least 0, so this test catches exactly the
        // fills without recorded baselines.
        if (fill.recordedAt <= 0) {
            return "Comparison not recorded for this older fill; no baseline inferred.";
        }
        double againstPlan = exitDelta(long_, fill.price, fill.plannedExit);
        double entryPerUnit = exitDelta(long_, fill.price, fill.entryPrice);
        // entryTotal is NaN whenever entryPerUnit is NaN.
        double entryTotal = entryPerUnit * fill.quantity;

        // A long filled at 101 with a plan of 100 gives "better by 1 pt per unit". A delta of zero
        // gives "at plan 0 pt per unit".
        String plan = Double.isFinite(againstPlan)
                ? "Planned exit " + plainNumber(fill.plannedExit) + ": "
                        + (againstPlan > 0 ? "better by "
                        : againstPlan < 0 ? "worse by " : "at plan ")
                        + roundedNumber(Math.abs(againstPlan)) + " pt per unit"
                : "Planned exit unavailable at this fill";
        // The entry part also needs a positive quantity. Otherwise the whole entry clause is
        // reported as unavailable.
        String entry = Double.isFinite(entryPerUnit) && fill.quantity > 0
                ? "entry " + plainNumber(fill.entryPrice) + ": "
                        + signedNumber(entryPerUnit) + " pt per unit; "
                        + (Double.isFinite(entryTotal)
                        ? signedNumber(entryTotal) + " pt × " + "quantity before fees"
                        : "quantity total unavailable")
                : "entry P/L unavailable at this fill";
        return plan + " · " + entry;
    }

    public static String comparisonsHtml(List<FillRecord.Fill> fills, boolean long_,
                                         double contractValue, LongFunction<String> time) {
        StringBuilder out = new StringBuilder("<b>Exit comparisons</b><br>");
        // A null or empty list still gets the header, followed by a notice in place of rows.
        if (fills == null || fills.isEmpty()) {
            return out.append("Exit fills not recorded; no comparisons inferred.<br>")
                    .toString();
        }
        out.append("Current Planned exit observed when each fill was processed; ")
                .append("later plan moves do not change it. Other exit is a classification, not proof of a manual click.<br>");
        for (FillRecord.Fill fill : fills) {
            // Null entries are skipped. The number shown is the fill's own index, not its position
            // in the list.
            if (fill == null) continue;
            // The callback's time text and every label are escaped. The numbers are digits only
            // and are appended as they are.
            out.append(fill.index).append(" · ")
                    .append(escapeHtml(time.apply(fill.time))).append(" · ")
                    .append(plainNumber(fill.price)).append(" × ").append(fill.quantity)
                    .append(" · ").append(escapeHtml(exitKindLabel(fill.exitKind))).append("<br>")
                    .append(escapeHtml(comparisonText(fill, long_, contractValue)))
                    .append("<br>");
        }
        return out.toString();
    }

    /** Plain decimal without exponent; "unavailable" when not finite. */
    public static String plainNumber(double value) {
        // BigDecimal.valueOf goes through Double.toString, and toPlainString avoids the exponent
        // that stripTrailingZeros can produce. For example, 100.0 gives "100" and 1.50 gives
        // "1.5".
        return Double.isFinite(value)
                ? BigDecimal.valueOf(value).stripTrailingZeros().toPlainString()
                : "unavailable";
    }

    /**
     * Rounds to 10 significant digits, so 0.30000000000000004 prints as "0.3".
     */
    private static String roundedNumber(double value) {
        return Double.isFinite(value)
                ? BigDecimal.valueOf(value).round(new MathContext(10))
                .stripTrailingZeros().toPlainString() : "unavailable";
    }

    private static String signedNumber(double value) {
        // Zero and positive values get "+". Only values strictly below zero get "-".
        return (value < 0 ? "-" : "+") + roundedNumber(Math.abs(value));
    }

    private static String escapeHtml(String text) {
        // The ampersand is replaced first so the entities added afterwards are not escaped a
        // second time.
        return text == null ? "" : text.replace("&", "&amp;")
                .replace("<", "&lt;").replace(">", "&gt;");
    }
}

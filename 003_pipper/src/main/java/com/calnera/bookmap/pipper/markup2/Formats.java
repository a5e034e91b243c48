/*
 * Turns trade prices and compact state strings into short display text without side effects. Stop
 * moves are classified as tightened or widened and placed on the loss side, at entry or on the
 * profit side. Detail strings made of " · "-separated segments are rewritten segment by segment,
 * and size changes and exit sources get readable labels. All price comparisons share one tolerance
 * rule: half the tick size, or TOLERANCE when no usable tick is given, plus TOLERANCE as slack.
 */
package com.calnera.bookmap.pipper.markup2;

import com.calnera.bookmap.pipper.exit2.FloorEstimator;

/**
 * Pure display classifiers/formatters.
 */
public final class Formats {

    /**
     * Absolute slack added to every tolerance check so floating-point noise at a boundary cannot
     * flip a result; also the fallback tolerance when the tick size is unusable.
     */
    private static final double TOLERANCE = 1.0e-9;

    private Formats() {
    }

    public enum Direction { TIGHTENED, WIDENED }
    public enum Side { LOSS_SIDE, AT_ENTRY, PROFIT_SIDE, UNKNOWN }

    public static final class StopMove {
        public final Direction direction;
        public final Side destination;
        public final boolean crossed;
        StopMove(Direction direction, Side destination, boolean crossed) {
            this.direction = direction; this.destination = destination; this.crossed = crossed;
        }
        public String describe() {
            StringBuilder sb = new StringBuilder(direction == Direction.TIGHTENED ? "tightened" : "widened");
            // Crossing takes precedence over the destination wording, so a crossed move reads
            // "crossed entry to profit side" rather than "now on profit side".
            if (crossed) sb.append(" · crossed entry to ").append(sideName(destination));
            else if (destination == Side.AT_ENTRY) sb.append(" · moved to entry");
            else if (destination == Side.UNKNOWN) sb.append(" · destination Unknown");
            else sb.append(" · now on ").append(sideName(destination));
            // Always appended; describeLine later drops segments beginning with this text.
            sb.append(" · protected P&L floor Unknown");
            return sb.toString();
        }
    }

    public static StopMove classifyStopMove(boolean longSide, double entry, double oldStop, double newStop,
            double tickSize) {
        if (!isFinite(oldStop) || !isFinite(newStop)) return null;
        double tol = tolerance(tickSize);
        // Flipping the sign for shorts makes a positive movement always mean tightening: long 99
        // to 100 gives +1 (tightened), short 99 to 100 gives -1 (widened).
        double sign = longSide ? 1.0 : -1.0;
        double movement = (newStop - oldStop) * sign;
        // With tick 0.25 the tolerance is 0.125, so moves of 0.125 or less count as no move and
        // return null.
        if (Math.abs(movement) <= tol + TOLERANCE) return null;
        Direction direction = movement > 0.0 ? Direction.TIGHTENED : Direction.WIDENED;
        Side oldSide = sideOf(longSide, entry, oldStop, tol);
        Side newSide = sideOf(longSide, entry, newStop, tol);
        // Only a direct jump between loss side and profit side counts; landing exactly at entry or
        // involving UNKNOWN does not.
        boolean crossed = (oldSide == Side.LOSS_SIDE && newSide == Side.PROFIT_SIDE)
                || (oldSide == Side.PROFIT_SIDE && newSide == Side.LOSS_SIDE);
        return new StopMove(direction, newSide, crossed);
    }

    public static String describeLine(String detail, boolean historical, boolean terminal) {
        if (historical || detail == null) return null;
        StringBuilder out = new StringBuilder(detail.length());
        // Limit -1 keeps trailing empty segments, which the trim and isEmpty check then discard.
        String[] parts = detail.split(" · ", -1);
        for (String raw : parts) {
            String s = raw.trim();
            if (s.isEmpty() || s.startsWith("protected floor Unknown")
                    || s.startsWith("protected P&L floor Unknown")
                    || (!terminal && FloorEstimator.isFeesExcluded(s))) continue;
            // The terminal flag passed on comes from whether the whole detail starts with
            // "remaining 0"; the terminal parameter only decides whether fees-excluded segments
            // are kept.
            String d = describeRemaining(s, detail.startsWith("remaining 0 ") || detail.equals("remaining 0"));
            if (!d.isEmpty()) {
                if (out.length() > 0) out.append(" · ");
                out.append(d);
            }
        }
        // Returns null instead of an empty string when every segment was dropped.
        return out.length() == 0 ? null : out.toString();
    }

    public static String describeRemaining(String s, boolean terminal) {
        // The exact "remaining 0" check must come before the prefix check, or it would render as
        // "0 open".
        if (s.equals("remaining 0")) return "flat";
        if (s.startsWith("remaining ")) return s.substring("remaining ".length()) + " open";
        // An empty result tells describeLine to omit this segment.
        if (s.equals("banked result final")) return "";
        Double banked = parseSuffixedNumber(s, "banked ");
        if (banked != null) {
            return terminal ? "result " + formatSignedPoints(banked) : formatSignedPoints(banked) + " closed so far";
        }
        Double floor = parseSuffixedNumber(s, "estimated protected floor ");
        if (floor != null) {
            // Floor -1.5 gives "stop limits the loss to 1.50 pt (estimate)"; -0.004 falls through
            // and shows "keeps at least 0.00 pt".
            if (floor < -0.005) {
                return "stop limits the loss to " + String.format(java.util.Locale.US, "%.2f", -floor) + " pt (estimate)";
            }
            return "stop keeps at least "
                    + String.format(java.util.Locale.US, "%.2f", Math.max(0.0, floor)) + " pt (estimate)";
        }
        return s;
    }

    /**
     * Renders a size-change state text ("Size 2 to 1") as a direction line.
     * Unparseable texts pass through unchanged.
     */
    public static String describeSize(String state) {
        if (state == null || !state.startsWith("Size ")) return state;
        String[] parts = state.substring("Size ".length()).split(" to ", -1);
        if (parts.length != 2) return state;
        try {
            int before = Integer.parseInt(parts[0].trim());
            int after = Integer.parseInt(parts[1].trim());
            // "Size 2 to 1" becomes "Took off 1 · now 1"; equal sizes return the text unchanged.
            if (after == before) return state;
            return (after > before
                    ? "Added " + (after - before)
                    : "Took off " + (before - after))
                    + " · now " + after;
        } catch (NumberFormatException e) {
            return state;
        }
    }

    private static Double parseSuffixedNumber(String s, String prefix) {
        final String suffix = " pts";
        if (!s.startsWith(prefix) || !s.endsWith(suffix)) return null;
        try {
            return Double.parseDouble(s.substring(prefix.length(), s.length() - suffix.length()).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String formatSignedPoints(double value) {
        // Values within ±0.005 round to 0.00 under %.2f, so they get no sign.
        String sign = value < -0.005 ? "-" : value > 0.005 ? "+" : "";
        return sign + String.format(java.util.Locale.US, "%.2f", Math.abs(value)) + " pt";
    }

    public static String describeExitSource(ReviewOptions o) {
        if (o == null) return "exit source Unknown";
        String src = o.exitSource == null ? "" : o.exitSource.trim().toLowerCase(java.util.Locale.ROOT);
        if ("stop".equals(src)) return "protective stop fill";
        if (!"target".equals(src)) return "exit source Unknown";
        // zMin serves as the tick size here, so matches are within half of it.
        double tol = tolerance(o.zMin);
        if (o.reversed) {
            double[] curve = o.curve;
            // For the reversed case, yMax is compared with the last element of curve, then with
            // the cover price if the mode is covered.
            boolean finalCurve = curve != null && curve.length > 0 && isSamePrice(o.yMax, curve[curve.length - 1], tol);
            if (finalCurve) return "final target order fill";
            if (o.mode.isCovered() && isSamePrice(o.yMax, o.mode.coverPrice, tol)) return "RN target order fill";
            return "resting limit fill";
        }
        if (isSamePrice(o.yMax, o.outerRadius, tol)) return "planned RN target fill";
        // A yMax that matches neither planned target is reported as a resting limit fill.
        double finalTarget = protectedTargetPrice(o);
        if (isSamePrice(o.yMax, finalTarget, tol)) return "planned final target fill";
        return "resting limit fill";
    }

    /**
     * Uses the last finite coefficient, scanning from the end, and falls back to innerRadius when
     * none is finite or the array is null.
     */
    private static double protectedTargetPrice(ReviewOptions o) {
        double[] coefficients = o.coefficients;
        if (coefficients != null) {
            for (int i = coefficients.length - 1; i >= 0; i--) {
                if (isFinite(coefficients[i])) return coefficients[i];
            }
        }
        return o.innerRadius;
    }

    private static Side sideOf(boolean longSide, double entry, double price, double tol) {
        if (!isFinite(entry) || !isFinite(price)) return Side.UNKNOWN;
        // Signed distance is positive toward profit for either side: a short at entry 100 with
        // price 98 gives +2, so PROFIT_SIDE.
        double signed = (price - entry) * (longSide ? 1.0 : -1.0);
        if (Math.abs(signed) <= tol + TOLERANCE) return Side.AT_ENTRY;
        return signed > 0.0 ? Side.PROFIT_SIDE : Side.LOSS_SIDE;
    }

    private static String sideName(Side side) {
        if (side == Side.PROFIT_SIDE) return "profit side";
        if (side == Side.LOSS_SIDE) return "loss side";
        if (side == Side.AT_ENTRY) return "entry";
        return "Unknown";
    }

    private static boolean isSamePrice(double a, double b, double tol) {
        return isFinite(a) && isFinite(b) && Math.abs(a - b) <= tol + TOLERANCE;
    }

    private static double tolerance(double tick) {
        // A NaN, infinite, zero or negative tick falls back to TOLERANCE.
        return isFinite(tick) && tick > 0.0 ? tick / 2.0 : TOLERANCE;
    }

    private static boolean isFinite(double v) {
        return !Double.isNaN(v) && !Double.isInfinite(v);
    }
}

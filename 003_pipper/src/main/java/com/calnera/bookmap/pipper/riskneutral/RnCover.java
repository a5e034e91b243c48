package com.calnera.bookmap.pipper.riskneutral;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

/**
 * The recorded risk-neutral take-profit group: the covering exit set and its cover price.
 * Immutable. {@link #EMPTY} means there is no group and consumers fall back to the single guide price.
 */
public final class RnCover {

    /**
     * Upper bound on exits written or parsed. Larger groups are written as nulls and rejected on
     * read.
     */
    public static final int MAX_EXITS = 100;
    /** Sentinel: no recorded group — consumers fall back to the single guide price. */
    public static final RnCover EMPTY = new RnCover(Double.NaN, new double[0]);

    public final double coverPrice;
    private final double[] exitPrices;

    private RnCover(double coverPrice, double[] exitPrices) {
        this.coverPrice = coverPrice;
        this.exitPrices = exitPrices;
    }

    /** Group from a result covered by exit orders (not by banked points); anything else is {@link #EMPTY}. */
    public static RnCover fromResult(RiskNeutralSolver.RiskNeutralResult result) {
        // Coverage by banked points has no exit set, so it is not recorded.
        if (result == null || !result.covered || result.banked
                || result.contracts < 1 || !Double.isFinite(result.coverPrice)) {
            return EMPTY;
        }
        double[] exits = result.getExitPrices();
        return new RnCover(result.coverPrice, exits);
    }

    /**
     * EMPTY's NaN price makes it uncovered.
     */
    public boolean isCovered() { return Double.isFinite(coverPrice) && exitPrices.length > 0; }

    public int exitCount() { return exitPrices.length; }

    /** Defensive copy out. */
    public double[] getExitPrices() { return exitPrices.clone(); }

    /** "Risk covered at PRICE (N scale outs)", or empty when not covered. */
    public String describeCoverage(double tickSize) {
        if (!isCovered()) return "";
        return "Risk covered at " + RiskNeutralSolver.formatPrice(coverPrice, tickSize) + " ("
                + exitCount() + (exitCount() == 1 ? " scale out)" : " scale outs)");
    }

    /** "Risk covered at PRICE by N scale-out orders", or empty when not covered. */
    public String describeOrders(double tickSize) {
        if (!isCovered()) return "";
        return "Risk covered at " + RiskNeutralSolver.formatPrice(coverPrice, tickSize)
                + " by " + exitCount() + (exitCount() == 1 ? " scale-out order" : " scale-out orders");
    }

    // ── Static consumer helpers ───

    /** The recorded cover price, else the given fallback price. */
    public static double coverPriceOr(RnCover cover, double fallbackPrice) {
        return (cover != null && cover.isCovered()) ? cover.coverPrice : fallbackPrice;
    }

    /** The RN-source label: a recorded group or the single guide. */
    public static String groupLabel(RnCover cover) {
        return (cover != null && cover.isCovered())
                ? " · recorded RN group" : " · single guide (no recorded RN group)";
    }

    /**
     * Would a stop of the given width anchored at the open mark reach the recorded cover?
     * Without a recorded group the fallback answer is returned.
     */
    public static boolean isCoveredAt(RnCover cover, double openMark, double width, boolean fallbackReaches) {
        if (cover == null || !cover.isCovered()) return fallbackReaches; // no group: single-guide rule
        // Once a group is recorded, an unusable mark or width never reaches it.
        if (!Double.isFinite(openMark) || !Double.isFinite(width) || width <= 0.0) return false;
        // Example: with the cover at 105 and the open mark at 100, a width of 5 reaches it and 4.9
        // does not.
        double gap = Math.abs(cover.coverPrice - openMark);
        // A cover price at the open mark never counts as covered.
        return gap > 1.0e-9 && width >= gap - 1.0e-9;
    }

    /**
     * Appends the rnCoverPx, rnCoverSells and rnCoverExits JSON fields. An uncovered group, or one with
     * more than {@link #MAX_EXITS} exits, is written as nulls.
     */
    public static void appendJson(StringBuilder json, RnCover cover) {
        RnCover c = cover == null ? EMPTY : cover;
        boolean recorded = c.isCovered() && c.exitPrices.length <= MAX_EXITS;
        // Each field starts with a comma, so the caller must already have opened an object and
        // written at least one field.
        json.append(",\"rnCoverPx\":").append(recorded ? String.valueOf(c.coverPrice) : "null");
        json.append(",\"rnCoverSells\":").append(recorded ? String.valueOf(c.exitCount()) : "null");
        json.append(",\"rnCoverExits\":");
        if (!recorded) {
            json.append("null");
        } else {
            // Exits are written as one quoted, comma-separated string rather than a JSON array;
            // this is the form fromMap splits. Double.toString output parses back to the same
            // double.
            json.append('"');
            for (int i = 0; i < c.exitPrices.length; i++) {
                if (i > 0) json.append(',');
                json.append(String.valueOf(c.exitPrices[i]));
            }
            json.append('"');
        }
    }

    /**
     * Parses a recorded group. Missing or null price/exits yield {@link #EMPTY}; so does any malformed
     * or non-finite value, more than {@link #MAX_EXITS} exits, an exit count that disagrees with a given
     * rnCoverSells, or a cover price that is not one of the exits.
     */
    public static RnCover fromMap(Map<String, String> values) {
        if (values == null) return EMPTY;
        String px = values.get("rnCoverPx");
        String ex = values.get("rnCoverExits");
        // The literal text null counts as absent.
        if (px == null || ex == null || "null".equals(px) || "null".equals(ex)) return EMPTY;
        double price;
        try {
            price = Double.parseDouble(px.trim());
        } catch (RuntimeException parsePrice) {
            return EMPTY;
        }
        if (!Double.isFinite(price)) return EMPTY;
        // Limit -1 keeps trailing empty fields, so a trailing comma fails to parse instead of
        // being silently dropped.
        String[] parts = ex.trim().split(",", -1);
        if (parts.length == 0 || parts.length > MAX_EXITS) return EMPTY;
        // The count is optional, but when present it must match the exit set.
        String rawCount = values.get("rnCoverSells");
        if (rawCount != null && !"null".equals(rawCount)) {
            try {
                if (Integer.parseInt(rawCount.trim()) != parts.length) return EMPTY;
            } catch (RuntimeException parseSells) {
                return EMPTY;
            }
        }
        // The cover price must belong to the recorded set.
        boolean coverListed = false;
        double[] prices = new double[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                prices[i] = Double.parseDouble(parts[i].trim());
            } catch (RuntimeException parseExit) {
                return EMPTY; // one bad field rejects the whole group
            }
            if (!Double.isFinite(prices[i])) return EMPTY;
            // Matching uses an absolute 1e-9 slack, not the tick size.
            if (Math.abs(prices[i] - price) < 1.0e-9) {
                coverListed = true;
            }
        }
        return coverListed ? new RnCover(price, prices) : EMPTY;
    }

    @Override public String toString() {
        return isCovered()
                ? String.format(Locale.ROOT, "RnCover[%s @ %s]",
                    Arrays.toString(exitPrices), coverPrice)
                : "RnCover[none]";
    }
}

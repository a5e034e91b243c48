package com.calnera.bookmap.pipper.analytics.chart;

import java.util.Locale;

/**
 * Formatting helpers for the Calmar, kurtosis and skew texts on the Stats tab.
 *
 * <p>Every string states the trade basis behind the number, and every status
 * message names what is missing rather than showing a blank field.</p>
 */
public final class StatsText {
    /** Stats-row label for the skew of the R results. */
    public static final String SKEW_LABEL = "Skew";
    /** Stats-row label for the kurtosis. */
    public static final String KURTOSIS_LABEL = "Kurtosis";
    /** Stats-row label for the Calmar ratio. */
    public static final String CALMAR_LABEL = "Calmar";

    private StatsText() {}

    /** Trade/day basis of a ratio — e.g. {@code from 42 trades over 18 days}.
     *  Empty when the ratio is not available. */
    public static String describeSample(TradeStatistics.RatioResult ratio) {
        if (ratio == null || !ratio.isAvailable()) {
            return "";
        }
        return "from " + ratio.getTrades() + (ratio.getTrades() == 1 ? " trade" : " trades")
                + " over " + ratio.getDays() + (ratio.getDays() == 1 ? " day" : " days");
    }

    /** Footnote naming the trade basis of the kurtosis. Empty when the
     *  kurtosis is not defined. */
    public static String kurtosisBasis(TradeStatistics.MomentResult moments) {
        // Kurtosis and skew share the same basis text but are gated separately. The status texts
        // below say kurtosis needs 4 trades and skew needs 3, so a footnote can exist for skew
        // alone.
        return moments == null || !moments.hasKurtosis() ? ""
                : lockedPlanBasis(moments);
    }

    /** Footnote naming the trade basis of the skew. Empty when the skew is
     *  unavailable. */
    public static String skewBasis(TradeStatistics.MomentResult moments) {
        return moments == null || !moments.hasSkew() ? "" : lockedPlanBasis(moments);
    }

    /** Status text for the Calmar row: the value, its trade/day basis, or why
     *  it is missing (no drawdown, or no trades carrying a close date). */
    public static String calmarText(TradeStatistics.RatioResult calmar) {
        if (calmar != null && calmar.isAvailable()) {
            return "Calmar ratio: " + formatNumber(calmar.getRatio())
                    + " (" + describeSample(calmar) + ")";
        }
        // Only NO_DATES gets its own reason. A null result and every other unavailable status fall
        // through to the drawdown message.
        if (calmar != null && calmar.getStatus() == TradeStatistics.Availability.NO_DATES) {
            return "Calmar ratio: not shown, no trades with a close date";
        }
        return "Calmar ratio: not shown until there is a drawdown";
    }

    /** Status text for the R-distribution row: one line carrying skew plus,
     *  when defined, the kurtosis, its basis, or the named reason the
     *  kurtosis is missing. */
    public static String kurtosisAndSkewText(TradeStatistics.MomentResult moments) {
        // A null result always gets the trade-count reason. The "same R" reason needs a result
        // whose status is NO_SPREAD.
        if (moments == null || !moments.hasSkew()) {
            String reason = moments != null
                    && moments.getStatus() == TradeStatistics.Availability.NO_SPREAD
                    ? "every R result is the same."
                    : "needs at least 3 trades with a locked plan or actual stop order.";
            return "Kurtosis and skew: not shown, " + reason;
        }
        String kurtosis = moments.hasKurtosis()
                ? formatNumber(moments.getKurtosis())
                : "not shown (needs 4 trades with a locked plan or actual stop order)";
        return "Kurtosis " + kurtosis + " \u00b7 skew " + formatNumber(moments.getSkew())
                + " \u00b7 from " + ReportFormat.formatTrades(moments.getSize())
                + " with a locked plan or actual stop order"
                + (moments.getExcluded() > 0
                        ? " (" + ReportFormat.formatTrades(moments.getExcluded()) + " without one left out)"
                        : "");
    }

    /** Renders a finite stat row value; unavailable rows stay blank. */
    public static String formatFinite(double value) {
        // Unlike formatNumber, a non-finite value gives an empty cell here, not a dash.
        return Double.isFinite(value) ? formatNumber(value) : "";
    }

    /** Renders a value with two decimals and grouping, showing a dash for a
     *  value that is not finite. */
    public static String formatNumber(double value) {
        // Locale.US fixes the comma grouping and the dot decimal point. Example: 1234.5 gives
        // "1,234.50", and -0.004 gives "-0.00".
        return Double.isFinite(value) ? String.format(Locale.US, "%,.2f", value) : "\u2014";
    }

    private static String lockedPlanBasis(TradeStatistics.MomentResult moments) {
        return "From " + ReportFormat.formatTrades(moments.getSize())
                + " with a locked plan or actual stop order";
    }
}

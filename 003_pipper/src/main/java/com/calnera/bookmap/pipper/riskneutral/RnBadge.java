/*
 * Builds small HTML table badges for the risk card: statusBadge and tradeBadge choose colors,
 * headline and subtext, and badgeHtml joins them into a one-cell table. Inputs are concatenated as
 * given, so callers supply ready HTML fragments such as the font attributes.
 */
package com.calnera.bookmap.pipper.riskneutral;

/**
 * HTML badge builders for the risk status card. Colors and font attributes are passed in by the caller.
 */
public final class RnBadge {
    private RnBadge() { }

    /** score 2 is risk-neutral, 1 is planned, anything else is not risk-neutral. */
    public static String statusBadge(int score, int contracts, boolean flatVsGuide, double headroomPts,
                                     String src, String plannedLabel,
                                     String greenHex, String redHex, String bigFont, String smallFont) {
        // For a risk-neutral score, the subtext comes from RiskNeutralText.lockStatusText only
        // when the trade is flat versus the guide with headroom of at least about zero. Otherwise
        // a single contract gets no subtext and more contracts get the guide source.
        if (score == 2) {
            return badgeHtml("#1f3a24", greenHex, "✓ RISK-NEUTRAL",
                    flatVsGuide && headroomPts >= -1.0e-9
                            ? RiskNeutralText.lockStatusText(contracts, headroomPts)
                            : (contracts == 1 ? "" : "guide " + src), bigFont, smallFont);
        }
        if (score == 1) {
            return badgeHtml("#3a3320", "#f0b429", "◷ RN PLANNED",
                    plannedLabel, bigFont, smallFont);
        }
        return badgeHtml("#3a1f1f", redHex, "✕ NOT RISK-NEUTRAL",
                contracts == 1 ? "" : "guide " + src, bigFont, smallFont);
    }

    /** Badge for the second trade, flat or not versus the guide. */
    public static String tradeBadge(boolean flatVsB, String bPrice,
                                    String greenHex, String redHex, String bigFont, String smallFont) {
        // A null guide price drops the guide part of the subtext.
        String sub = bPrice == null ? "trade 2" : "trade 2 · guide " + bPrice;
        return flatVsB
                ? badgeHtml("#1f3a24", greenHex, "✓ RISK-NEUTRAL", sub, bigFont, smallFont)
                : badgeHtml("#3a1f1f", redHex, "✕ NOT RISK-NEUTRAL", sub, bigFont, smallFont);
    }

    /**
     * Colors and text are inserted verbatim, and the small text is always drawn in a fixed grey.
     */
    public static String badgeHtml(String bg, String fg, String big, String text,
                                   String bigFont, String smallFont) {
        return "<table cellpadding='3'><tr><td bgcolor='" + bg + "'><font color='" + fg + "' " + bigFont
                + "><b>&nbsp;" + big + "&nbsp;</b></font>"
                + "<font color='#9aa3af' " + smallFont + ">&nbsp;" + text + "&nbsp;</font></td></tr></table>";
    }
}

/*
 * Sorts a readout's ratio into three display states. The risk-free rule takes precedence, and
 * among the rest any finite ratio is shown as a ratio while NaN and infinities are undefined. The
 * string constants hold the display labels.
 */
package com.calnera.bookmap.pipper.hud;

public final class ReadoutStatus
{
    public enum RatioState
    {
        RATIO,
        RISK_FREE,
        UNDEFINED
    }

    public static final String RISK_FREE_LABEL = "risk-free";

    public static final String PLANNED_LABEL = "planned";

    public static final String NOW_LABEL = "now";

    private ReadoutStatus()
    {
    }

    public static boolean isFinite(final double ratio)
    {
        return Double.isFinite(ratio);
    }

    public static boolean isRiskFree(final boolean completed,
                                     final boolean hedged,
                                     final boolean now,
                                     final double ratio)
    {
        // All four conditions must hold. For example, completed, not hedged, not now, with a ratio
        // of 0.0 or -1.0, gives true, while NaN fails the <= test and gives false.
        return completed && !hedged && !now && ratio <= 0.0;
    }

    public static RatioState classify(final double ratio, final boolean riskFree)
    {
        if (riskFree)
        {
            return RatioState.RISK_FREE;
        }
        return Double.isFinite(ratio) ? RatioState.RATIO : RatioState.UNDEFINED;
    }
}

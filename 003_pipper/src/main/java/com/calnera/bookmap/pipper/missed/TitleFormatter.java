package com.calnera.bookmap.pipper.missed;

import java.time.Year;

public final class TitleFormatter
{
    private TitleFormatter()
    {
    }

    /** Runs {@code repair} and returns a scroll hint when the trade has an instrument and {@code active} is set; otherwise an open-chart hint. */
    public static String format(MissedTrade trade, boolean active, Runnable repair)
    {
        String hint;
        String name = DisplayFormat.shortName(trade);
        if (trade.instrument != null && active)
        {
            // repair runs only on the scroll-hint path, before the hint is built. The current year
            // is the reference year for formatTimestamp.
            repair.run();
            hint = MissedText.scrollHint(name, DisplayFormat.formatTimestamp(trade.ts, Year.now().getValue()));
        }
        else
        {
            hint = MissedText.openChartHint(name);
        }
        return hint;
    }
}

package com.calnera.bookmap.pipper.sizestep;

import java.time.LocalDate;
import java.util.Locale;

/**
 * Texts of the size-step notice and the "By size" section.
 */
public final class SizeStrings {

    /** Headers of the "Live trades by size" table. */
    public static final String[] COLUMN_HEADERS = {"Size", "Trades", "Win rate", "P&L", "Avg R"};

    private SizeStrings() {
    }

    /** How many trades are not live and left out, or null when none are. */
    public static String leftOutNote(int total, int live) {
        int left = total - live;
        return left <= 0 ? null : left + (left == 1 ? " trade is" : " trades are") + " not live and left out.";
    }

    /** The notice of a size step: the step trade's size against its baseline. */
    public static String sizeStepMessage(SizeAnalysis.SizeRow row) {
        return "Size step up on " + row.getInstrument() + " (" + row.getDate() + "): "
                + money(row.notional) + " against a median of "
                + money(row.getEarlier().getMedianNotional()) + " while the last "
                + row.getEarlier().getSampleSize() + " live trades averaged "
                + money(row.getEarlier().getAveragePnl()) + ".";
    }

    /** Card header: the first trade of the baseline, the instrument and the step date. */
    public static String rangeLabel(String earlierKey, String instrument, LocalDate date) {
        return "Since " + earlierKey + " · " + instrument + " · " + date;
    }

    /** Note for a step with few trades after it. */
    public static String earlyReadNote(int sampleSize) {
        return "Early read: " + sampleSize + (sampleSize == 1 ? " trade" : " trades") + " since the step.";
    }

    /** One signal, before and after the step. */
    public static String comparisonLine(SizeAnalysis.Signal signal, SizeAnalysis.SizeSide earlier,
                                        SizeAnalysis.SizeSide later, String instrument) {
        return signal.label + " on " + instrument + ": " + signal.format(earlier) + " before, "
                + signal.format(later) + " after.";
    }

    /** The HUD size note for a new trade above the baseline median. */
    public static String tradeSummary(String quantityText, double notional, double median, double meanPnl) {
        return "Size note: " + quantityText + " is " + money(notional) + ", above the median "
                + money(median) + " of your last 30 live trades, which averaged " + money(meanPnl) + ".";
    }

    /** "-$1,234.50", or "n/a" when not finite. */
    static String money(double value) {
        return Double.isFinite(value) ? String.format(Locale.US, "%s$%,.2f", value < 0 ? "-" : "", Math.abs(value)) : "n/a";
    }
}

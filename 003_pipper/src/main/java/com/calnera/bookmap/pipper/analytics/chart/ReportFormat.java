/*
 * Turns numbers, dates, counts and grouped trade statistics into fixed US-English report text. The
 * small formatters return DASH for non-finite, negative or missing input. The count-based note
 * builders return an empty string for zero or negative counts, so joinWords, joinDotted and
 * addIfPresent can drop them. Higher-level methods such as fullSummary and ratioReport build
 * line-by-line text from these pieces, and sortGroups orders grouped stats for display. The class
 * holds no mutable state, only immutable formatters and constants.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import com.calnera.bookmap.pipper.review.LetterGrade;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Month;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** Shared, deterministic wording and formatting for generated trading reports. */
public final class ReportFormat {
    /**
     * Placeholder that the formatters return wherever a value cannot be shown, such as NaN,
     * infinity, a null date or a non-positive epoch.
     */
    public static final String DASH = "—";

    /**
     * Epoch timestamps are shown in this zone, so the calendar day and clock time follow New York
     * local time, including its daylight-saving rules.
     */
    private static final ZoneId NEW_YORK_ZONE = ZoneId.of("America/New_York");
    /**
     * Locale.US keeps month abbreviations in English whatever the JVM default locale is.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("MMM d, uuuu", Locale.US);
    private static final DateTimeFormatter SHORT_DATE_FORMAT = DateTimeFormatter.ofPattern("MMM d", Locale.US);
    private static final DateTimeFormatter DATE_TIME_FORMAT =
            DateTimeFormatter.ofPattern("MMM d, uuuu h:mm a", Locale.US);

    private ReportFormat() {}

    /**
     * The minus sign goes before the dollar sign: -1234.5 gives "-$1,234.50", and 1234.5 gives
     * "$1,234.50".
     */
    public static String formatMoney(double value) {
        return Double.isFinite(value) ? String.format(Locale.US, "%s$%,.2f", value < 0 ? "-" : "", Math.abs(value)) : DASH;
    }

    /**
     * Positive values get a plus sign and zero gets no sign: 250 gives "+$250.00", 0 gives
     * "$0.00", -3 gives "-$3.00".
     */
    public static String formatSignedMoney(double value) {
        return Double.isFinite(value)
                ? String.format(Locale.US, "%s$%,.2f", value < 0 ? "-" : (value > 0 ? "+" : ""), Math.abs(value))
                : DASH;
    }

    public static String formatNumber(double value) {
        return Double.isFinite(value) ? String.format(Locale.US, "%,.2f", value) : DASH;
    }

    /**
     * Two decimals with an R suffix: 1.5 gives "1.50R".
     */
    public static String formatR(double value) {
        return Double.isFinite(value) ? String.format(Locale.US, "%,.2fR", value) : DASH;
    }

    /**
     * Expects a fraction and scales it: 0.625 gives "62.5%". formatPlainPercent instead takes a
     * value that is already in percent.
     */
    public static String formatPercent(double ratio) {
        return Double.isFinite(ratio) ? String.format(Locale.US, "%.1f%%", ratio * 100.0) : DASH;
    }

    /**
     * No scaling: 62.5 gives "62.50%".
     */
    public static String formatPlainPercent(double value) {
        return Double.isFinite(value) ? String.format(Locale.US, "%,.2f%%", value) : DASH;
    }

    /**
     * Only a count of exactly 1 takes the singular, so 0 gives "0 trades".
     */
    public static String pluralize(int count, String singular, String plural) {
        return count + " " + (count == 1 ? singular : plural);
    }

    public static String formatTrades(int count) {
        return pluralize(count, "trade", "trades");
    }

    public static String formatDays(long count) {
        return count + (count == 1 ? " day" : " days");
    }

    /**
     * Works in three bands: 45 gives "45 min", 135 gives "2 h 15 min", and 1500 is 25 hours, which
     * gives "1 d 1 h". In the day band the leftover minutes are dropped.
     */
    public static String formatDuration(long minutes) {
        if (minutes < 0) {
            return DASH;
        }
        if (minutes < 60) {
            return minutes + " min";
        }
        if (minutes < 24 * 60) {
            return (minutes / 60) + " h " + (minutes % 60) + " min";
        }
        long hours = minutes / 60;
        return (hours / 24) + " d " + (hours % 24) + " h";
    }

    public static String formatDate(LocalDate date) {
        return date == null ? DASH : DATE_FORMAT.format(date);
    }

    /**
     * Zero and negative epochs count as missing and give DASH.
     */
    public static String formatEpochDate(long epochMillis) {
        return epochMillis > 0
                ? DATE_FORMAT.format(Instant.ofEpochMilli(epochMillis).atZone(NEW_YORK_ZONE)) : DASH;
    }

    /**
     * Uses a 12-hour clock with AM/PM and appends "ET" to mark the New York zone.
     */
    public static String formatEpochDateTime(long epochMillis) {
        return epochMillis > 0
                ? DATE_TIME_FORMAT.format(Instant.ofEpochMilli(epochMillis).atZone(NEW_YORK_ZONE)) + " ET"
                : DASH;
    }

    /**
     * If one end is null, the other end is formatted on its own, and if both are null the result
     * is DASH. When both ends fall in the same year, the first end loses its year, so the year is
     * printed once.
     */
    public static String formatDateRange(LocalDate earliest, LocalDate latest) {
        if (earliest == null || latest == null) {
            return earliest == null ? formatDate(latest) : formatDate(earliest);
        }
        if (earliest.equals(latest)) {
            return formatDate(earliest);
        }
        return earliest.getYear() == latest.getYear()
                ? SHORT_DATE_FORMAT.format(earliest) + " to " + DATE_FORMAT.format(latest)
                : DATE_FORMAT.format(earliest) + " to " + DATE_FORMAT.format(latest);
    }

    /**
     * Verbs agree with the count: 1 gives "1 trade has no dollar amount and is not in the P&L.",
     * and 2 gives "2 trades have ... are ...".
     */
    public static String noDollarNote(int count) {
        if (count <= 0) {
            return "";
        }
        return formatTrades(count) + (count == 1 ? " has" : " have")
                + " no dollar amount and " + (count == 1 ? "is" : "are") + " not in the P&L.";
    }

    public static String noWinRateNote(int count) {
        if (count <= 0) {
            return "";
        }
        return formatTrades(count) + (count == 1 ? " has" : " have")
                + " no result and " + (count == 1 ? "is" : "are") + " not in the win rate.";
    }

    public static String noResultNote(int count) {
        return count <= 0 ? "" : formatTrades(count) + (count == 1 ? " has" : " have") + " no result.";
    }

    public static String noUsableRNote(int count) {
        return count <= 0 ? "" : formatTrades(count) + (count == 1 ? " has" : " have") + " no usable R.";
    }

    /**
     * Only the noun changes with the count here; the rest of the sentence stays the same.
     */
    public static String noCloseDateNote(int count) {
        return count <= 0 ? "" : formatTrades(count) + " left out: no close date.";
    }

    /**
     * Same pattern as noCloseDateNote, but counts days through formatDays.
     */
    public static String noDollarDayNote(int count) {
        return count <= 0 ? "" : formatDays(count) + " left out: a trade that day has no dollar amount.";
    }

    /**
     * Same pattern as noDollarDayNote, but counts months.
     */
    public static String noDollarMonthNote(int count) {
        return count <= 0
                ? ""
                : pluralize(count, "month", "months") + " left out: a trade that month has no dollar amount.";
    }

    /** The value, or the fallback when the value is null or blank. */
    public static String orDefault(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * Skips null and empty parts, so empty note strings leave no double spaces. Blank parts such
     * as " " are still appended.
     */
    public static String joinWords(String... parts) {
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (part == null || part.isEmpty()) {
                continue;
            }
            if (out.length() > 0) {
                out.append(' ');
            }
            out.append(part);
        }
        return out.toString();
    }

    /**
     * Works like joinWords but uses a spaced middle dot as the separator.
     */
    public static String joinDotted(String... parts) {
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (part == null || part.isEmpty()) {
                continue;
            }
            if (out.length() > 0) {
                out.append(" · ");
            }
            out.append(part);
        }
        return out.toString();
    }

    /**
     * Any other basis, including null, falls through to the gross label.
     */
    public static String pnlBasisLabel(TradeStatistics2.FeeBasis basis) {
        if (basis == TradeStatistics2.FeeBasis.NET_AFTER_RESOLVED_FEES) {
            return "Net P&L (recorded fees)";
        }
        if (basis == TradeStatistics2.FeeBasis.NET_ESTIMATE_CURRENT_PROFILES) {
            return "Net estimate P&L (your current fees)";
        }
        return "Gross P&L";
    }

    /**
     * Trims the label and maps the two placeholder labels to readable text. A null or blank label
     * gives "Not recorded".
     */
    public static String formatLabel(String label) {
        if (label == null || label.trim().isEmpty()) {
            return "Not recorded";
        }
        String value = label.trim();
        if ("(no setup)".equals(value)) {
            return "Untagged";
        }
        if ("(unknown instrument)".equals(value)) {
            return "Unknown instrument";
        }
        // The regex is a cheap filter before the enum scans: 3 to 9 capitals covers "MAY" through
        // "WEDNESDAY" and "SEPTEMBER". "MONDAY" becomes "Monday", while "LONG" passes the regex,
        // matches no name and stays as it is.
        if (value.matches("[A-Z]{3,9}") && isDayOrMonthName(value)) {
            return value.charAt(0) + value.substring(1).toLowerCase(Locale.ROOT);
        }
        return value;
    }

    private static boolean isDayOrMonthName(String value) {
        for (DayOfWeek day : DayOfWeek.values()) {
            if (day.name().equals(value)) {
                return true;
            }
        }
        for (Month month : Month.values()) {
            if (month.name().equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Break-even trades are left out of the denominator. For example, 3 wins, 1 loss and 2
     * break-even give "Win rate 75.0% (3 wins, 1 loss; 2 break-even not counted)".
     */
    public static String winRateSummary(int wins, int losses, int breakEven) {
        if (wins + losses == 0) {
            return breakEven > 0
                    ? "No wins or losses (" + pluralize(breakEven, "break-even trade", "break-even trades") + ")"
                    : "No wins or losses";
        }
        double rate = wins / (double) (wins + losses);
        return "Win rate " + formatPercent(rate) + " (" + pluralize(wins, "win", "wins") + ", "
                + pluralize(losses, "loss", "losses")
                + (breakEven > 0 ? "; " + breakEven + " break-even not counted" : "") + ")";
    }

    /**
     * measuredCount is split into limitOrderCount, worded as locked plans, and stopOrderCount,
     * worded as stop orders.
     */
    public static String rSummary(TradeStatistics2.PlanStats plan) {
        if (plan == null || plan.measuredCount() == 0) {
            return "No trades with usable R.";
        }
        return "R from " + formatTrades(plan.measuredCount()) + ": "
                + pluralize(plan.limitOrderCount(), "locked plan", "locked plans") + " + "
                + pluralize(plan.stopOrderCount(), "stop order", "stop orders");
    }

    public static String avgRSummary(double averageR, int measuredCount, int tradeCount) {
        if (measuredCount <= 0 || !Double.isFinite(averageR)) {
            return "No trades with usable R.";
        }
        // The sample clause is added only when fewer trades have R than there are trades in total,
        // so a fully measured group shows just "Avg R x.xxR".
        String sample = measuredCount < tradeCount
                ? " from " + formatTrades(measuredCount) + " with a locked plan or actual stop order" : "";
        return "Avg R " + formatR(averageR) + sample;
    }

    /**
     * Builds "label · N trades", then adds the figure for the chosen metric. Metric constants
     * without a case get only the base.
     */
    public static String metricLine(TradeStats.GroupRow row, Metric metric) {
        String base = formatLabel(row.getLabel()) + " · " + formatTrades(row.getTradeCount());
        return switch (metric) {
            case MONEY -> base + " · P&L " + formatMoney(row.getTotalPnl());
            case WIN_RATE -> base + " · Win rate " + formatPercent(row.getWinRate());
            case AVERAGE_R -> base + " · Avg R " + formatR(row.getAverageRisk());
            case EXPECTANCY -> base + " · Expectancy " + formatMoney(row.getAveragePnl());
            default -> base;
        };
    }

    public static String metricDetails(TradeStats.GroupRow row, Metric metric) {
        java.util.List<String> parts = new ArrayList<>();
        // For MONEY the P&L is already in metricLine, so it is not repeated here.
        if (metric != Metric.MONEY) {
            parts.add("P&L " + formatMoney(row.getTotalPnl()));
        }
        // Break-even is derived as closed trades minus wins and losses, clamped at zero. For
        // example, 10 closed with 6 wins and 3 losses gives 1.
        int breakEven = Math.max(0, row.getClosedCount() - row.getWinCount() - row.getLossCount());
        parts.add(winRateSummary(row.getWinCount(), row.getLossCount(), breakEven));
        parts.add(avgRSummary(row.getAverageRisk(), row.getRiskCount(), row.getTradeCount()));
        return String.join(" · ", parts);
    }

    public static String sampleLine(TradeStats.GroupRow row) {
        // Trades without a P&L value and trades that are not closed become the two notes. Either
        // note is empty when its difference is zero or below.
        String money = noDollarNote(row.getTradeCount() - row.getPnlCount());
        String win = noWinRateNote(row.getTradeCount() - row.getClosedCount());
        return joinWords(money, win);
    }

    /**
     * Returns two lines, plus a third only when sampleLine has something to say.
     */
    public static String fullSummary(TradeStats.GroupRow row, Metric metric) {
        String samples = sampleLine(row);
        return metricLine(row, metric) + "\n" + metricDetails(row, metric)
                + (samples.isEmpty() ? "" : "\n" + samples);
    }

    public static List<String> buildNotes(
            RatioType type,
            RatioFacts.Ratio ratio,
            TradeStatistics2.FeeBasis basis,
            int missingCloseDate) {
        // A null ratio returns an empty list, so ratioReport then prints only the title line and a
        // trailing newline.
        List<String> notes = new ArrayList<>();
        if (ratio == null) {
            return notes;
        }
        // total minus used is the count of items left out, which feeds the day, month or usable-R
        // note.
        int used = ratio.completeCount();
        int total = ratio.incompleteCount();
        // Every RatioType constant has a case here, so each type gets its "Based on" line.
        switch (type) {
            case SHARPE, SORTINO -> {
                notes.add("Based on " + pluralize(used, "trading day", "trading days") + " of "
                        + pnlBasisLabel(basis) + ".");
                addIfPresent(notes, noDollarDayNote(total - used));
            }
            case GAIN_TO_PAIN -> {
                notes.add("Based on " + pluralize(used, "month", "months") + " of "
                        + pnlBasisLabel(basis) + ".");
                addIfPresent(notes, noDollarMonthNote(total - used));
            }
            case SQN -> {
                notes.add("Based on " + formatTrades(used)
                        + " with a locked plan or actual stop order.");
                // This adds only a note when more than 100 trades are used; the count printed
                // above is left unchanged.
                if (used > 100) {
                    notes.add("Sample size counted up to 100 trades.");
                }
                addIfPresent(notes, noUsableRNote(total - used));
            }
        }
        addIfPresent(notes, noCloseDateNote(missingCloseDate));
        // The reason is inserted at index 0 after all other notes are built, so it becomes the
        // first note line under the title.
        if (ratio.isUnavailable()) {
            notes.add(0, "Not shown: " + type.unavailableReason() + ".");
        }
        return notes;
    }

    public static String ratioReport(
            RatioType type,
            RatioFacts.Ratio ratio,
            TradeStatistics2.FeeBasis basis,
            int missingCloseDate,
            LocalDate reportDate) {
        // The value is shown in the title only when the ratio exists and is available; otherwise
        // the title holds just the type and the date.
        String title = ratio == null || ratio.isUnavailable()
                ? type.label + " on " + formatDate(reportDate)
                : type.label + " " + formatNumber(ratio.value()) + " on " + formatDate(reportDate);
        return title + "\n" + String.join("\n", buildNotes(type, ratio, basis, missingCloseDate));
    }

    /**
     * Drops null and empty notes so the builders' empty-string convention never adds blank lines.
     */
    private static void addIfPresent(List<String> notes, String note) {
        if (note != null && !note.isEmpty()) {
            notes.add(note);
        }
    }

    /**
     * Sorts a copy, so the caller's list is never reordered, and a null input gives an empty list.
     * Grade points are negated so higher grades come first, then larger counts, then labels in
     * case-insensitive order.
     */
    public static List<TradeSummaryAggregator.GroupStats> sortGroups(List<TradeSummaryAggregator.GroupStats> input) {
        List<TradeSummaryAggregator.GroupStats> out = new ArrayList<>(input == null ? List.of() : input);
        Comparator<TradeSummaryAggregator.GroupStats> comparator = Comparator
                .comparingInt((TradeSummaryAggregator.GroupStats g) -> -LetterGrade.gradePoints(g.getLabel()))
                .thenComparing(Comparator.comparingInt(TradeSummaryAggregator.GroupStats::getCount).reversed())
                .thenComparing(TradeSummaryAggregator.GroupStats::getLabel, String.CASE_INSENSITIVE_ORDER);
        out.sort(comparator);
        return out;
    }

    public enum RatioType {
        SHARPE("Sharpe"),
        SORTINO("Sortino"),
        GAIN_TO_PAIN("Gain-to-Pain"),
        SQN("SQN");

        public final String label;

        RatioType(String label) {
            this.label = label;
        }

        /**
         * Each reason is inserted after "Not shown: " and followed by a period in buildNotes.
         */
        String unavailableReason() {
            return switch (this) {
                case SHARPE -> "needs at least 2 trading days with different P&L";
                case SORTINO -> "needs at least 1 losing trading day";
                case GAIN_TO_PAIN -> "needs at least 1 losing month";
                case SQN -> "needs at least 2 trades with a locked plan or actual stop order and different R results";
            };
        }
    }
}

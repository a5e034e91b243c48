package com.calnera.bookmap.pipper.markup2;

import com.calnera.bookmap.pipper.metrics.PercentFormat;
import com.calnera.bookmap.pipper.metrics.TradeMetrics;
import com.calnera.bookmap.pipper.review.TradeScores;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/**
 * Plain-text trade summary: a one-line headline ({@link #headline}) and {@code label TAB value} detail
 * lines ({@link #details}), derived from the trade's stored fields through {@link TradeMetrics}.
 *
 * <p>Stateless {@code final} util class.
 */
public final class TradeSummary {

    public static final String STATS_LABEL = "STATS";

    /** Line separator between detail rows. */
    static final String NEWLINE = "\n";

    /** {@link #details} separator between a row's label and its value: {@code label TAB value}. */
    static final char TAB = '\t';

    /** Trigger type keys in display order — parallel with {@link #TYPE_LABELS}. */
    static final String[] TYPE_KEYS = {"type1", "type2", "type3", "type4"};

    /** Display label for each trigger type key. */
    static final String[] TYPE_LABELS = {
            "Type 1 · Break High", "Type 2 · Break Low",
            "Type 3 · Sweep Low to Long", "Type 4 · Sweep High to Short"};

    private TradeSummary() { }

    /** Whether the trade has a start time and an entry price to summarize. */
    public static boolean isUsable(Trade trade) {
        // A zero or negative start time or entry price counts as unusable, not only a missing one.
        return trade != null && trade.startTime > 0L && trade.entryPrice > 0.0;
    }

    /**
     * The headline: {@code NAME · LONG · 3 contracts}. The name part is omitted when blank; without a
     * contract count the size reads "contracts unavailable".
     */
    public static String headline(Trade trade) {
        if (trade == null) {
            return "";
        }
        final StringBuilder out = new StringBuilder(24);
        // Flattened first, so a name holding only whitespace or line breaks drops out along with
        // its separator.
        final String name = flatten(trade.name);
        if (!name.isEmpty()) {
            out.append(name).append(" · ");
        }
        out.append(trade.isLong ? "LONG" : "SHORT");
        final TradeMetrics m = computeMetrics(trade);
        // The size comes from the computed metrics, not from the trade field. It is singular only
        // at exactly 1.
        if (m.contracts > 0) {
            out.append(" · ").append(m.contracts).append(m.contracts == 1 ? " contract" : " contracts");
        } else {
            out.append(" · contracts unavailable");
        }
        return out.toString();
    }

    /**
     * The detail lines, one {@code label TAB value} per line (see {@link #TAB}) — only lines with data.
     */
    public static String details(Trade trade) {
        if (trade == null) {
            return "";
        }
        final TradeMetrics m = computeMetrics(trade);
        final StringBuilder out = new StringBuilder(160);
        appendLine(out, "setup", flatten(trade.setup));
        appendLine(out, "trigger", typeLabel(trade.type));
        // The row is omitted when the metrics carry no time, because appendLine drops the empty
        // value.
        appendLine(out, "held", m.hasTime ? formatDuration(m.holdTime) : "");
        if (m.hasRiskRatio || m.hasTargetRatio) {
            // Planned vs achieved: either part may be missing.
            final StringBuilder rr = new StringBuilder(28);
            if (m.hasTargetRatio) {
                rr.append("planned ").append(formatPrice(m.targetToStopRatio));
            }
            if (m.hasRiskRatio) {
                if (rr.length() > 0) {
                    rr.append(" · ");
                }
                // The sign is written by hand ahead of the absolute value. For example, -1.5 reads
                // "achieved -1.50" and 2 reads "achieved 2.00".
                rr.append("achieved ").append(m.riskRatio >= 0 ? "" : "-")
                        .append(formatPrice(Math.abs(m.riskRatio)));
            }
            appendLine(out, "R:R", rr.toString());
        }
        if (m.hasExcursion) {
            final StringBuilder sub = new StringBuilder(36);
            // Point values are printed unsigned behind a fixed '-' / '+'; dollar amounts follow when known.
            sub.append('-').append(formatPrice(trade.maePoints)).append("pt")
                    .append(" / ").append('+').append(formatPrice(trade.mfePoints)).append("pt");
            if (m.hasEntryValue) {
                sub.append(" (-").append(formatMoney(m.maeAmount))
                        .append(" / +").append(formatMoney(m.mfeAmount)).append(')');
            }
            appendLine(out, "MAE / MFE", sub.toString());
        }
        if (m.hasFullSizePeak) {
            final StringBuilder run = new StringBuilder(40);
            // The percentage text comes entirely from PercentFormat.
            run.append(PercentFormat.formatWhole(m.fullSizePeakResult));
            if (m.hasEntryValue) {
                // A profit reads as kept-of-run and a loss as gave-back. Both use the MFE dollar
                // amount as the run.
                run.append(m.isProfit
                        ? " · kept " + formatMoney(m.grossResult) + " of " + formatMoney(m.mfeAmount) + " run"
                        : " · gave back " + formatMoney(m.mfeAmount) + " run");
            }
            appendLine(out, "captured", run.toString());
        }
        appendLine(out, "errors", summarizeTags(trade.tags));
        // This uses the trade's own contract count, not the metrics'. The row appears only for a
        // scaled-out or closed trade with a non-negative runner count.
        if (trade.runners >= 0 && trade.contracts > 0 && (trade.scaledOut || trade.closed)) {
            // Runners are capped at the contract count, so 5 runners on 3 contracts reads "3 of 3
            // contracts".
            final int runners = Math.min(trade.runners, trade.contracts);
            appendLine(out, "runners", runners + " of " + trade.contracts
                    + (trade.contracts == 1 ? " contract" : " contracts"));
        }
        if (trade.scores != null) {
            // Score rows follow the enum's declaration order. A category with no level gives no
            // row.
            for (TradeScores.ScoreCategory category : TradeScores.ScoreCategory.values()) {
                final TradeScores.ScoreLevel level = trade.scores.levelFor(category);
                if (level != null) {
                    appendLine(out, category.label.toLowerCase(Locale.ROOT) + " score", level.label);
                }
            }
        }
        return out.toString();
    }

    /**
     * The error row: the comma-separated tag names, deduplicated in reading order, collapsed past three
     * ({@code a, b, c +2 more}).
     */
    static String summarizeTags(String tags) {
        if (tags == null) {
            return "";
        }
        // Tags are deduplicated after trimming, keeping first-seen order, and the comparison is
        // case-sensitive. For example, "a, b,,a, c, d, e" gives "a, b, c +2 more".
        final LinkedHashSet<String> clean = new LinkedHashSet<>();
        for (String part : tags.split(",")) {
            final String tag = flatten(part);
            if (!tag.isEmpty()) {
                clean.add(tag);
            }
        }
        final List<String> names = new ArrayList<>(clean);
        if (names.size() <= 3) {
            return String.join(", ", names);
        }
        return String.join(", ", names.subList(0, 3)) + " +" + (names.size() - 3) + " more";
    }

    /**
     * The shared metrics for a trade: a scaled-out trade uses its peak including partials and its last
     * exit price (NaN when there is none).
     */
    static TradeMetrics computeMetrics(Trade trade) {
        // A scaled-out trade's final price is its last exit, or NaN when it has no exits. An
        // unscaled trade uses finalPrice as stored.
        final double peak = trade.scaledOut ? trade.peakWithPartials : trade.peak;
        final double finalPrice;
        if (!trade.scaledOut) {
            finalPrice = trade.finalPrice;
        } else if (trade.exitPrices == null || trade.exitPrices.length == 0) {
            finalPrice = Double.NaN;
        } else {
            finalPrice = trade.exitPrices[trade.exitPrices.length - 1];
        }
        // Without a known peak the banked result is the move from entry to the final price, on
        // every contract and signed by side. The risk basis is the entry-to-stop distance.
        final double gross = Double.isFinite(peak) ? peak
                : (trade.isLong ? finalPrice - trade.entryPrice : trade.entryPrice - finalPrice) * trade.contracts;
        return TradeMetrics.compute(trade.contracts, gross, trade.pointValue,
                trade.entryPrice, trade.stopPrice, trade.targetPrice,
                trade.maePoints, trade.mfePoints, trade.startTime, trade.endTime,
                trade.isLong, 0, null, Math.abs(trade.entryPrice - trade.stopPrice));
    }

    /**
     * One {@code label TAB value} line onto {@code out}, newline-joined. Blank values are skipped so no
     * label is left without a value.
     */
    private static void appendLine(StringBuilder out, String label, String value) {
        // The value is flattened so each row stays one "label TAB value" line. A newline goes only
        // between rows, so the result has no trailing newline.
        final String clean = flatten(value);
        if (clean.isEmpty()) {
            return;
        }
        if (out.length() > 0) {
            out.append(NEWLINE);
        }
        out.append(label).append(TAB).append(clean);
    }

    /** One line, no tabs, trimmed — safe as a detail row's value. */
    private static String flatten(String text) {
        if (text == null) {
            return "";
        }
        return text.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ').trim();
    }

    /** Dollars with grouping and no decimals: {@code $3,210}. */
    public static String formatMoney(double amount) {
        // This uses the default locale's grouping and rounds half-up. For example, 1234.5 gives
        // "$1,235" and -1234.5 gives "$-1,235".
        return String.format("$%,.0f", amount);
    }

    /** Prices with exactly 2 decimals, no {@code $}. */
    public static String formatPrice(double price) {
        // This uses the default locale's decimal separator and rounds half-up to 2 places.
        return String.format("%.2f", Double.valueOf(price));
    }

    /**
     * Hold time as {@code 42m 10s}, {@code 2h 05m} or {@code 9s}; negative durations read as zero.
     */
    public static String formatDuration(long millis) {
        // Sub-second remainders are truncated, so 999 ms reads "0s". Once hours are present,
        // seconds are dropped: 7,505,000 ms is 7505 s and reads "2h 05m", while 2,530,000 ms reads
        // "42m 10s".
        final long total = millis < 0L ? 0L : millis / 1000L;
        final long h = total / 3600L;
        final long m = (total % 3600L) / 60L;
        final long s = total % 60L;
        if (h > 0L) {
            return h + "h " + String.format("%02dm", Long.valueOf(m));
        }
        if (m > 0L) {
            return m + "m " + String.format("%02ds", Long.valueOf(s));
        }
        return s + "s";
    }

    /** The display label for a trigger type key — "" for an unknown key. */
    public static String typeLabel(String typeKey) {
        if (typeKey == null) {
            return "";
        }
        // Only surrounding whitespace is forgiven. The key match is case-sensitive, so "Type1"
        // yields "".
        final String trimmed = typeKey.trim();
        for (int i = 0; i < TYPE_KEYS.length; i++) {
            if (TYPE_KEYS[i].equals(trimmed)) {
                return TYPE_LABELS[i];
            }
        }
        return "";
    }

    /**
     * The trade fields the summary reads, taken from a {@link ReviewOptions}. Banked contract-points,
     * partial exits and scale-outs are not carried there, so {@code peak} is NaN and the trade never
     * counts as scaled out.
     */
    static final class Trade {
        final String name;
        final String setup;
        final String type;
        final String tags;
        final boolean isLong;
        final boolean scaledOut;
        final boolean closed;
        final int contracts;
        final int runners;
        final long startTime;
        final long endTime;
        final double entryPrice;
        final double stopPrice;
        final double targetPrice;
        final double finalPrice;
        final double maePoints;
        final double mfePoints;
        final double peak = Double.NaN;
        final double peakWithPartials = Double.NaN;
        final double pointValue;
        final double[] exitPrices = null;
        final TradeScores scores;

        Trade(ReviewOptions o) {
            name = o.name;
            setup = o.source;
            type = o.kind;
            tags = o.overrideLabel;
            isLong = o.visible;
            scaledOut = false;
            closed = o.endTime > 0L && o.yMax > 0.0;
            contracts = o.channel;
            runners = o.extraIndex;
            startTime = o.startTime;
            endTime = o.endTime;
            entryPrice = o.xMin;
            // The planned stop and single target, with the same fallbacks as the level lines.
            stopPrice = o.endAngle > 0.0 ? o.endAngle : o.xMax > 0.0 ? o.xMax : Double.NaN;
            targetPrice = o.innerRadius > 0.0 ? o.innerRadius : o.yMin > 0.0 ? o.yMin : Double.NaN;
            finalPrice = o.yMax;
            maePoints = o.zMax;
            mfePoints = o.scaleX;
            pointValue = o.pointValue;
            scores = o.reference;
        }
    }
}

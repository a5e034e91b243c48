package com.calnera.bookmap.pipper.markup2;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the missed-trade group from tagged missed trades, plus the source-label suffix.
 */
public final class MissedTrades {

    /** Group prefix that separates missed-trade keys from real trades. */
    public static final String MISSED_PREFIX = "missed:";

    /** One tagged missed trade. */
    public static final class MissedTrade {
        public final String key;     // trade id, exported with an "M:" prefix
        public final long timestamp;
        public final double price;
        public final String side;    // "long" / "short" / anything else (unknown)
        public final String note;
        public final String outcome;

        public MissedTrade(String key, long timestamp, double price, String side,
                           String note, String outcome) {
            this.key = key;
            this.timestamp = timestamp;
            this.price = price;
            this.side = side;
            this.note = note;
            this.outcome = outcome;
        }
    }

    private MissedTrades() {
    }

    /**
     * Appends the attribution suffix to a source label; a blank or "Unknown" label yields null.
     */
    public static String withSourceSuffix(String source, boolean measured, boolean manuallyAttributed) {
        if (source == null || source.isEmpty() || "Unknown".equals(source)) {
            return null;
        }
        // Manual attribution takes precedence over measured.
        String suffix = manuallyAttributed
                ? " (entered by you)"
                : measured ? " (measured)" : "";
        return source + suffix;
    }

    /**
     * Builds the missed group: one event mark per valid tagged trade, with the group's time range
     * and first price. Returns null when no trade has a positive time and price.
     */
    public static MarkupTrade buildMissedGroup(String lineage, String groupId, double source,
                                               List<MissedTrade> missed) {
        if (missed == null || missed.isEmpty()) return null;
        List<MarkupAnnotation> annotations = new ArrayList<MarkupAnnotation>();
        long first = Long.MAX_VALUE;
        long last = 0L;
        for (MissedTrade trade : missed) {
            // Trades with no positive time, or a price that is NaN, infinite or not positive, are
            // skipped rather than failing the group.
            if (trade == null || trade.timestamp <= 0L || !Double.isFinite(trade.price)
                    || trade.price <= 0) continue;
            // Side matching is exact and case-sensitive; "Long" falls back to "Missed ".
            String prefix = "long".equals(trade.side) ? "Missed long "
                    : "short".equals(trade.side) ? "Missed short " : "Missed ";
            StringBuilder detail = new StringBuilder();
            if (trade.note != null && !trade.note.trim().isEmpty()) {
                detail.append(shortenText(trade.note));
            }
            // The separator is added only after a note. Example: note "late" and a null outcome
            // give "late · outcome: Unknown".
            if (detail.length() > 0) detail.append(" · ");
            detail.append("outcome: ")
                    .append(trade.outcome == null ? "Unknown" : shortenText(trade.outcome));
            annotations.add(new MarkupAnnotation(MarkupAnnotation.Kind.MISSED_TRADE,
                    MarkupAnnotation.Anchor.EVENT, 0, trade.timestamp, trade.price,
                    prefix + TradeEvents.formatPrice(trade.price, source),
                    detail.toString(), true, "M:" + trade.key));
            first = Math.min(first, trade.timestamp);
            last = Math.max(last, trade.timestamp);
        }
        // This check guarantees the first and last sentinels were replaced by real times.
        if (annotations.isEmpty()) return null;
        ReviewOptions options = new ReviewOptions();
        options.name = MISSED_PREFIX + groupId;
        options.subtitle = lineage;
        options.zMin = source;
        options.startTime = first;
        options.endTime = last;
        // Uses the first valid trade's price, not the lowest one.
        options.xMin = annotations.get(0).price;
        return new MarkupTrade(options.name, options,
                new UntimedAdjustments(annotations, 0, 0), null, null);
    }

    /**
     * Compact single-line text for the missed-outcome detail: CR/LF/TAB become spaces and text
     * longer than 120 characters is cut with an ellipsis.
     */
    private static String shortenText(String value) {
        String text = value.replace('\r', ' ').replace('\n', ' ').replace('\t', ' ').trim();
        // Example: a 200-character text keeps its first 117 characters, trimmed, then the
        // ellipsis, so at most 118 characters.
        if (text.length() > 120) {
            text = text.substring(0, 117).trim() + "\u2026";
        }
        return text;
    }
}

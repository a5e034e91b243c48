package com.calnera.bookmap.pipper.analytics.chart;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;

import com.calnera.bookmap.pipper.fees.NetPnlCalculator;

/**
 * Trade buckets for every {@link TimeGrouping}, built once, so switching the
 * grouping combo never reads the trades again. Only RESOLVED trades are
 * bucketed, by their time in New York (ET).
 */
public final class TradeBuckets {
    /** The zone every bucket label is read in. */
    private static final ZoneId EXCHANGE_ZONE = ZoneId.of("America/New_York");

    /** Per-grouping buckets, indexed by {@code TimeGrouping#ordinal}. */
    private final List<List<TradeStats.GroupRow>> bucketLists;
    private final int tradeCount;
    private final int resolvedCount;

    private TradeBuckets(List<List<TradeStats.GroupRow>> bucketLists,
                         int tradeCount, int resolvedCount) {
        this.bucketLists = java.util.Collections.unmodifiableList(bucketLists);
        this.tradeCount = tradeCount;
        this.resolvedCount = resolvedCount;
    }

    /**
     * Builds the buckets for every {@link TimeGrouping}.
     *
     * <p>{@code isCancelled} is checked for each trade; when it reports true the
     * build stops with a {@link java.util.concurrent.CancellationException}.
     */
    public static TradeBuckets fromTrades(List<TradeSummary> trades,
                                          NetPnlCalculator.PnlBasis basis,
                                          java.util.function.BooleanSupplier isCancelled) {
        // A null list is treated as empty, giving zero counts and empty buckets.
        List<TradeSummary> all = trades == null ? List.of() : trades;
        int resolved = 0;
        // The first pass only counts. Cancellation is checked per trade here, and again per trade
        // and grouping in the classifier below.
        for (TradeSummary trade : all) {
            checkCancelled(isCancelled);
            if (trade != null
                    && trade.status() == TradeStatus.RESOLVED) {
                resolved++;
            }
        }
        List<List<TradeStats.GroupRow>> bins = new java.util.ArrayList<>();
        for (TimeGrouping grouping : TimeGrouping.values()) {
            // Every grouping is built from all trades. A cancel partway through throws, so no
            // partial TradeBuckets is returned.
            List<TradeStats.GroupRow> sorted = new java.util.ArrayList<>(TradeStats.groupBy(all, basis, trade -> {
                checkCancelled(isCancelled);
                return trade.status() == TradeStatus.RESOLVED
                        ? bucketLabel(toExchangeTime(trade), grouping)
                        : null;          // unresolved trades stay out of buckets
            }));
            // Labels sort in calendar or clock order, not alphabetically.
            sorted.sort(java.util.Comparator.comparingInt(row ->
                    bucketSortKey(row.getLabel(), grouping)));
            bins.add(java.util.Collections.unmodifiableList(sorted));
        }
        return new TradeBuckets(bins, all.size(), resolved);
    }

    /** The buckets for {@code grouping}. */
    public List<TradeStats.GroupRow> bucketTrades(TimeGrouping grouping) {
        // The lists were added in TimeGrouping.values() order, so ordinal indexing finds the
        // matching grouping.
        return bucketLists.get(grouping.ordinal());
    }

    /** All trades passed in. */
    public int getTradeCount() {
        return tradeCount;
    }

    /** Trades with RESOLVED status. */
    public int getResolvedCount() {
        return resolvedCount;
    }

    /** Trades without RESOLVED status. */
    public int getUnresolvedCount() {
        return tradeCount - resolvedCount;
    }

    /** The trade's entry time in {@link #EXCHANGE_ZONE}. */
    private static ZonedDateTime toExchangeTime(TradeSummary trade) {
        // entryTime is epoch milliseconds. The America/New_York zone applies daylight saving, so
        // labels follow local ET clock time.
        return Instant.ofEpochMilli(trade.entryTime()).atZone(EXCHANGE_ZONE);
    }

    /** The bucket label for one exchange-time entry ("MONDAY" for
     * {@link TimeGrouping#WEEKDAY}, "09:00 ET" for {@link TimeGrouping#HOUR},
     * "09:30 ET" for {@link TimeGrouping#HALF_HOUR}, "Week 22" for
     * {@link TimeGrouping#ISO_WEEK}, "MARCH" for {@link TimeGrouping#MONTH}). */
    private static String bucketLabel(ZonedDateTime entry, TimeGrouping grouping) {
        return switch (grouping) {
            case WEEKDAY -> entry.getDayOfWeek().toString();
            case MONTH -> entry.getMonth().toString();
            // Locale.US keeps ASCII digits, which bucketSortKey parses back.
            case ISO_WEEK -> String.format(java.util.Locale.US,
                    "Week %d", entry.get(java.time.temporal.IsoFields.WEEK_OF_WEEK_BASED_YEAR));
            case HOUR -> String.format(java.util.Locale.US,
                    "%02d:00 ET", entry.getHour());
            case HALF_HOUR -> String.format(java.util.Locale.US,
                    "%02d:%02d ET", entry.getHour(), entry.getMinute() < 30 ? 0 : 30);
        };
    }

    /** The natural-order key a bucket label sorts by. */
    private static int bucketSortKey(String label, TimeGrouping grouping) {
        if (grouping == TimeGrouping.WEEKDAY) {
            // Sunday first, Saturday last.
            return java.time.DayOfWeek.valueOf(label).getValue() % 7;
        }
        if (grouping == TimeGrouping.MONTH) {
            return java.time.Month.valueOf(label).getValue();
        }
        if (grouping == TimeGrouping.ISO_WEEK) {
            // "Week 22" gives 22; this relies on the five-character "Week " prefix from
            // bucketLabel.
            return Integer.parseInt(label.substring(5));
        }
        // "09:30 ET" gives 570 and "14:00 ET" gives 840. This relies on the hour at positions 0–1
        // and the minute at 3–4.
        return Integer.parseInt(label.substring(0, 2)) * 60
                + Integer.parseInt(label.substring(3, 5));
    }

    /** Throws CancellationException when the caller asks to stop. */
    private static void checkCancelled(java.util.function.BooleanSupplier isCancelled) {
        // A null supplier never cancels.
        if (isCancelled != null && isCancelled.getAsBoolean()) {
            throw new java.util.concurrent.CancellationException(
                    "Chart entry request superseded");
        }
    }

    /** The time groupings the bars panel offers. */
    public enum TimeGrouping {
        /**
         * Declaration order is the combo's order and the index into bucketLists.
         */
        WEEKDAY("Weekday"),
        HOUR("Hour"),
        HALF_HOUR("30 minutes"),
        ISO_WEEK("Week of year (Monday start)"),
        MONTH("Month");

        private final String label;

        TimeGrouping(String label) {
            this.label = label;
        }

        /** The combo's display text. */
        @Override
        public String toString() {
            return label;
        }
    }
}

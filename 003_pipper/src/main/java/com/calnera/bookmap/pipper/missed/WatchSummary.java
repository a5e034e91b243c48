/*
 * Builds the missed-trade summary in one pass over the rows: counts by source mode, by tag and by
 * New York hour, the number of rows with a valid plan, and an entry for each row that has a note.
 * Overall figures come from TradeStats.summarize on the same inputs. Maps and lists are stored as
 * read-only views. The classification list is read by position, so its entries must line up with
 * the trades.
 */
package com.calnera.bookmap.pipper.missed;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Summary figures over missed rows: counts by source, by tag (case-insensitive)
 * and by New York hour, plus the rows that carry a note.
 */
public final class WatchSummary {

    private static final ZoneId EXCHANGE_ZONE = ZoneId.of("America/New_York");

    public final TradeStats bookContext;
    public final boolean replayed;
    public final boolean simulated;
    public final int enteredCount;
    public final Map<String, Integer> sourceCounts;
    public final Map<String, Integer> tagCounts;
    public final Map<String, Integer> hourCounts;
    public final List<MissedEntry> reasons;

    private WatchSummary(TradeStats bookContext, boolean replayed, boolean simulated,
                         int enteredCount, Map<String, Integer> sourceCounts,
                         Map<String, Integer> tagCounts, Map<String, Integer> hourCounts,
                         List<MissedEntry> reasons) {
        this.bookContext = bookContext;
        this.replayed = replayed;
        this.simulated = simulated;
        this.enteredCount = enteredCount;
        this.sourceCounts = Collections.unmodifiableMap(sourceCounts);
        this.tagCounts = Collections.unmodifiableMap(tagCounts);
        this.hourCounts = Collections.unmodifiableMap(hourCounts);
        this.reasons = Collections.unmodifiableList(reasons);
    }

    public static WatchSummary summarize(List<MissedTrade> trades,
                                         List<TradeStateClassifier.Classification> classifications,
                                         List<TradeEvaluator.Evaluation> evaluations,
                                         Function<String, String> instrumentFormatter,
                                         boolean replayed,
                                         boolean simulated) {
        List<MissedTrade> source = trades == null ? Collections.<MissedTrade>emptyList() : trades;
        TradeStats bookContext = TradeStats.summarize(source, classifications, evaluations, instrumentFormatter);
        Map<String, Integer> sourceCounts = new LinkedHashMap<>();
        // Pre-seeding gives the three known modes a fixed order in the linked map; other modes
        // follow in order of first appearance.
        for (String mode : new String[] { "live", "sim", "replay" }) {
            sourceCounts.put(MissedText.modeText(mode), 0);
        }
        // Tags differing only in case share one entry, keyed by the spelling seen first; for
        // example "Scalp" then "scalp" gives Scalp with 2.
        Map<String, Integer> tagCounts = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Map<String, Integer> hourCounts = new TreeMap<>();
        List<MissedEntry> reasons = new ArrayList<>();
        int enteredCount = 0;

        for (int i = 0; i < source.size(); i++) {
            MissedTrade trade = source.get(i);
            sourceCounts.merge(MissedText.modeText(FeedSource.sourceOf(trade)), 1,
                    (BiFunction<Integer, Integer, Integer>) Integer::sum);
            // Setups that are null, empty or only whitespace count as "Untagged"; others are
            // trimmed first.
            String tag = trade.setup == null || trade.setup.trim().isEmpty()
                    ? "Untagged" : trade.setup.trim();
            tagCounts.merge(tag, 1, (BiFunction<Integer, Integer, Integer>) Integer::sum);
            // Rows without a positive timestamp are left out of the hour counts.
            if (trade.ts > 0) {
                ZonedDateTime eastern = Instant.ofEpochMilli(trade.ts).atZone(EXCHANGE_ZONE);
                // Zero-padded hours make the tree map's string order the clock order; a trade at
                // 23:40 ET lands in "23:00–00:00 ET" because the end hour wraps modulo 24.
                String hour = String.format(Locale.US, "%02d:00\u2013%02d:00 ET",
                        eastern.getHour(), (eastern.getHour() + 1) % 24);
                hourCounts.merge(hour, 1, (BiFunction<Integer, Integer, Integer>) Integer::sum);
            }
            // A row counts as entered only when it has a plan and that plan is valid.
            if (trade.plan != null && trade.plan.isValid()) enteredCount++;
            if (trade.note != null && !trade.note.trim().isEmpty()) {
                // Read by the row's index, so classifications needs an entry at each index that
                // has a note.
                TradeStateClassifier.Result result = classifications.get(i).result;
                String verdict = result == TradeStateClassifier.Result.WINNER ? "estimated winner"
                        : result == TradeStateClassifier.Result.LOSER ? "estimated loser"
                        : "result unknown";
                // Noted rows without a timestamp get a fixed text instead of a date.
                String date = trade.ts > 0
                        ? Instant.ofEpochMilli(trade.ts).atZone(EXCHANGE_ZONE).toLocalDate().toString()
                        : "date not recorded";
                reasons.add(new MissedEntry(trade.ts, date, tag, verdict, trade.note));
            }
        }
        // Removes zero counts, so a pre-seeded mode with no rows does not appear.
        sourceCounts.values().removeIf(count -> count == 0);
        return new WatchSummary(bookContext, replayed, simulated, enteredCount,
                sourceCounts, tagCounts, hourCounts, reasons);
    }

    /** One missed row with its user's note. */
    public static final class MissedEntry {
        public final long timeMillis;
        public final String date;
        public final String tag;
        public final String verdict;
        public final String note;

        MissedEntry(long timeMillis, String date, String tag, String verdict, String note) {
            this.timeMillis = timeMillis;
            this.date = date;
            this.tag = tag;
            this.verdict = verdict;
            this.note = note;
        }
    }

}

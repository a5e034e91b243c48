package com.calnera.bookmap.pipper.markup2;

/**
 * The status-strip sentences the markup studies emit. The recurring
 * "markup armed but nothing to draw" sentences are cached; the rest are
 * built on each call.
 */
public final class MarkupMessages {

    /** One slot, keyed by the text placed in the sentences. */
    private static final class MessageCache {
        final String instrument;
        final String noTradesMessage;
        final String filteredMessage;
        final String pickTradeMessage;

        /**
         * All three sentences are built together, once per instrument text.
         */
        MessageCache(final String instrument) {
            this.instrument = instrument;
            noTradesMessage = "Markup armed " + instrument + " no closed trades yet to mark up.";
            filteredMessage = "Markup armed " + instrument
                    + " the Trade Log filter is hiding every trade " + instrument
                    + " change the Real/Sim filter to pick one.";
            pickTradeMessage = "Markup armed " + instrument + " pick a trade in the Trade Log to mark it up.";
        }
    }

    /**
     * Holds one slot, so asking for another instrument replaces it, and alternating between two
     * instruments rebuilds on every call. The slot is immutable and replaced whole through the
     * volatile field, so a reader sees either the old slot or the new one. Racing threads may each
     * build one; the last write wins.
     */
    private volatile static MessageCache cache = null;

    private MarkupMessages() {
    }

    /**
     * The "markup armed but nothing to draw" sentence, built once per
     * instrument and reused. A null or empty instrument reads as "-".
     */
    public static String cachedMessage(final String instrument,
            final boolean hasTrades, final boolean allFiltered) {
        final String shown = instrument == null || instrument.isEmpty() ? "-" : instrument;
        MessageCache cached = cache;
        // The key is the shown text, so null and empty share a slot with a literal "-". shown is
        // never null.
        if (cached == null || !cached.instrument.equals(shown)) {
            cached = new MessageCache(shown);
            cache = cached;
        }
        // Having no trades takes precedence over the filter flag.
        if (!hasTrades) {
            return cached.noTradesMessage;
        } else {
            return allFiltered ? cached.filteredMessage : cached.pickTradeMessage;
        }
    }

    /**
     * The sentence the chart-note study emits for a marked-up trade.
     *
     * @param detail extra text appended after a dash, or null or empty for none
     */
    public static String chartNoteMessage(final String instrument, final boolean sameInstrument,
            final boolean inWindow, final String time, final String detail) {
        final String inst = instrument == null || instrument.isEmpty() ? "this instrument"
                : instrument;
        // The detail is appended on every branch.
        final String tail = detail == null || detail.isEmpty() ? "" : " — " + detail;
        // A different instrument is reported before the window is checked.
        if (!sameInstrument) {
            return "marked up on " + inst
                    + " — open the " + inst + " chart to see it"
                    + " (a trade draws on its own instrument only)" + tail;
        }
        if (!inWindow) {
            return "marked up — scroll " + inst + " to " + time + " to see it" + tail;
        }
        return "marked up on chart" + tail;
    }

    /** The sentence the select study emits for a selected mark. */
    public static String selectedMessage(final String instrument, final boolean sameInstrument,
            final boolean inWindow, final String time, final boolean hidden) {
        final String inst = instrument == null || instrument.isEmpty() ? "this instrument"
                : instrument;
        final String when = time == null || time.isEmpty() ? "its recorded time" : time;
        // Hidden takes precedence over the instrument and window checks.
        if (hidden) {
            return "selected — this one is hidden on this trade, so there is nothing highlighted on the chart";
        }
        if (!sameInstrument) {
            return "selected — open the " + inst + " chart to see it highlighted"
                    + " (a trade draws on its own instrument only)";
        }
        if (!inWindow) {
            return "selected — scroll " + inst + " to " + when + " to see it highlighted";
        }
        return "selected — highlighted on the chart";
    }

    /** The armed-markup status line for a trade that is off screen. */
    public static String armedOffscreenMessage(final String tradeId, final String instrument, final String time) {
        // The id appears twice in the sentence.
        final String id = tradeId != null && !tradeId.isEmpty() ? tradeId : "-";
        final String place = instrument == null || instrument.isEmpty() ? "this instrument"
                : instrument;
        return "Markup armed " + id + " the trade is at " + (time == null || time.isEmpty() ? "its recorded time" : time)
                + " on " + place + ", off screen " + id
                + " scroll there to see it. If the chart has not loaded that session, it will not appear.";
    }
}

package com.calnera.bookmap.pipper.journal;

import com.calnera.bookmap.pipper.fees.TradeFee;
import com.calnera.bookmap.pipper.review.TradeScores;

/**
 * One trade-log record as a journal fact: when and in which mode it happened, its account, symbol,
 * gross P&amp;L with the fee data that turns it into net, its tag and annotation keys, scores and
 * reviewed mark. Immutable; the host builds one per trade-log row.
 */
public final class ExportSource {
    /** Trade id; may be null or empty for a row without one. */
    public final String id;
    /** Epoch millis of the trade; zero or negative when unknown. */
    public final long timestampMillis;
    /** Epoch millis of the trade's close; zero or negative when unknown. */
    public final long exitMillis;
    /** Mode key: live, sim, replay or unknown. */
    public final String mode;
    public final String notes;
    public final String account;
    public final boolean labels;
    /** Account label. */
    public final String headline;
    /** Account id. */
    public final String summaryText;
    public final String displaySymbol;
    public final String symbol;
    public final String family;
    /** Captured fee data; null for a legacy row. */
    public final TradeFee fee;
    /** Fee-profile reference; null to use the default profile. */
    public final String profileRef;
    public final double grossPnl;
    /** Whether the gross P&amp;L is known. */
    public final boolean closed;
    public final int quantity;
    /** Key the error tags are looked up by. */
    public final String text;
    /** Key of the trade's annotation state. */
    public final String annotationKey;
    public final TradeScores scores;
    /** Whether the trade is marked reviewed. */
    public final boolean flagged;

    public ExportSource(String id, long timestampMillis, long exitMillis, String mode, String notes,
            String account, boolean labels, String headline, String summaryText, String displaySymbol,
            String symbol, String family, TradeFee fee, String profileRef, double grossPnl,
            boolean closed, int quantity, String text, String annotationKey, TradeScores scores,
            boolean flagged) {
        this.id = id;
        this.timestampMillis = timestampMillis;
        this.exitMillis = exitMillis;
        this.mode = mode;
        this.notes = notes;
        this.account = account;
        this.labels = labels;
        this.headline = headline;
        this.summaryText = summaryText;
        this.displaySymbol = displaySymbol;
        this.symbol = symbol;
        this.family = family;
        this.fee = fee;
        this.profileRef = profileRef;
        this.grossPnl = grossPnl;
        this.closed = closed;
        this.quantity = quantity;
        this.text = text;
        this.annotationKey = annotationKey;
        this.scores = scores;
        this.flagged = flagged;
    }

    /** The record key: the id, or for a row without one a key built from its mode, time, account and symbol. */
    public String id() {
        return id != null && !id.isEmpty() ? id
                : mode + "|" + timestampMillis + "|" + account + "|" + symbol;
    }

    public long timestamp() {
        return timestampMillis;
    }
}

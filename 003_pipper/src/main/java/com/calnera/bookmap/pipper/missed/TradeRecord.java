/*
 * Holds one saved trade together with its classification result, preformatted display strings,
 * note and label lists, and the cells of its fills. Lists are exposed as read-only views, and the
 * cell array is copied so the caller's array cannot change what this record shows.
 */
package com.calnera.bookmap.pipper.missed;

import java.util.Collections;
import java.util.List;

/**
 * A render-time view of a saved row with its formatted fields.
 */
public final class TradeRecord {
    public final MissedTrade trade;
    public final TradeStateClassifier.Result outcome;
    public final String instrument;
    public final String side;
    public final String variant;
    public final String entry;
    public final String openedAt;
    public final String closedAt;

    /** Note texts of the row. */
    public final List<String> notes;

    public final List<String> labels;
    final MissedTradeTableModel.CellValue[] fills;

    TradeRecord(MissedTrade trade, TradeStateClassifier.Result outcome, String instrument,
                String side, String variant, String entry,
                String openedAt, String closedAt, List<String> notes, List<String> labels,
                MissedTradeTableModel.CellValue[] fills) {
        this.trade = trade;
        this.outcome = outcome;
        this.instrument = instrument;
        this.side = side;
        this.variant = variant;
        this.entry = entry;
        this.openedAt = openedAt;
        this.closedAt = closedAt;
        // These are read-only views, not copies: later changes to the lists passed in still show
        // through, and a null list fails here.
        this.notes = Collections.unmodifiableList(notes);
        this.labels = Collections.unmodifiableList(labels);
        // Only the array is copied; the cell objects are shared with the caller.
        this.fills = fills.clone();
    }

    /** The trade's {@code missId}, or null without a trade. */
    public String missId() { return trade == null ? null : trade.missId; }

    /** The text of one fill cell. */
    public String fillPrice(int fillIndex) { return fills[fillIndex].text; }

    /**
     * Gives the whole cell, where fillPrice gives only its text; an index outside the fills
     * throws.
     */
    MissedTradeTableModel.CellValue fillAt(int fillIndex) { return fills[fillIndex]; }

    @Override public String toString() {
        StringBuilder text = new StringBuilder(instrument).append(' ').append(side);
        // Variant is optional and left out when null; the other fields are appended as they are.
        if (variant != null) text.append(' ').append(variant);
        text.append(' ').append(entry);
        for (String note : notes) text.append(' ').append(note);
        return text.append(' ').append(openedAt).append(' ').append(closedAt).toString();
    }

}

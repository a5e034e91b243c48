package com.calnera.bookmap.pipper.categories;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The tags, notes, and entry note attached to ONE trade. Immutable: every mutation
 * returns a new instance, and {@link TagHolder} swaps them atomically.
 *
 * <p>Identity: {@link #openTime} is the epoch millis of the trade-opening fill and
 * {@link #tradeKey} the trade key it belongs to.
 *
 * <p>The entry note carries its own time + price so a change-from-entry line can be
 * built when the record is written.
 */
public final class TradeTags {

    /** Trade key the selection belongs to. */
    public final String tradeKey;

    /** Epoch millis of the trade-opening fill. */
    public final long openTime;

    /** Captured tag entries, in the order they were added. Never null. */
    public final List<TagCodec.TagEntry> tags;

    /** Freeform trade notes. Never null. */
    public final List<String> notes;

    /** Entry note exactly as the user wrote it; blank when none. */
    public final String entryNote;

    /** Epoch millis captured with {@link #entryNote}; 0 when unavailable. */
    public final long entryTime;

    /** Price captured with {@link #entryNote}; NaN when unavailable. */
    public final double entryPrice;

    private TradeTags(String tradeKey, long openTime, List<TagCodec.TagEntry> tags,
                      List<String> notes) {
        // A selection built this way has no entry note: blank text, time 0 and price NaN.
        this(tradeKey, openTime, tags, notes, "", 0L, Double.NaN);
    }

    private TradeTags(String tradeKey, long openTime, List<TagCodec.TagEntry> tags,
                      List<String> notes, String entryNote, long entryTime, double entryPrice) {
        this.tradeKey = tradeKey;
        this.openTime = openTime;
        // Copy before wrapping so later changes to the caller's lists cannot reach this instance.
        this.tags = Collections.unmodifiableList(new ArrayList<>(tags));
        this.notes = Collections.unmodifiableList(new ArrayList<>(notes));
        // A null entry note is stored as "", so entryNote is never null.
        this.entryNote = entryNote == null ? "" : entryNote;
        this.entryTime = entryTime;
        this.entryPrice = entryPrice;
    }

    /**
     * Copy with the entry note set. When an entry note was already present its time and
     * price are kept; a blank note clears the entry note.
     */
    public TradeTags withEntryNote(String note, long entryTimeMillis, double entryPriceValue) {
        String sanitized = note == null ? "" : note;
        if (sanitized.trim().isEmpty()) {
            // A blank note drops the entry note together with its time and price.
            return new TradeTags(tradeKey, openTime, tags, notes);
        }
        // Once a note exists, later saves change only the text. The first time and price are kept,
        // so the change clause stays tied to when the note was first saved.
        boolean userSavedFirst = !entryNote.trim().isEmpty();
        return new TradeTags(tradeKey, openTime, tags, notes, sanitized,
                userSavedFirst ? entryTime : entryTimeMillis,
                userSavedFirst ? entryPrice : entryPriceValue);
    }

    /**
     * Freezes a selection into an immutable value; inputs are copied so
     * the caller's lists can never reach the selection by mutation.
     *
     * @param tradeKey the trade key the selection belongs to
     * @param openTime epoch millis of the trade-opening fill
     * @param tags     the captured tag entries; null means none
     * @param notes    the freeform notes; null means none
     * @return the new selection
     */
    public static TradeTags create(String tradeKey, long openTime, List<TagCodec.TagEntry> tags,
                                   List<String> notes) {
        // Null lists become empty lists, so tags and notes are never null.
        return new TradeTags(tradeKey, openTime, tags == null ? Collections.emptyList() : tags,
                     notes == null ? Collections.emptyList() : notes);
    }

    /**
     * Creates the empty selection for a newly opened trade.
     *
     * @param tradeKey the trade key of the new trade
     * @param openTime epoch millis of its opening fill
     * @return a fresh, empty selection bound to that trade
     */
    public static TradeTags empty(String tradeKey, long openTime) {
        return new TradeTags(tradeKey, openTime, Collections.emptyList(), Collections.emptyList());
    }


    /** True when nothing was tagged, noted, or entry-noted. */
    public boolean isEmpty() {
        // A whitespace-only entry note counts as none.
        return tags.isEmpty() && notes.isEmpty() && entryNote.trim().isEmpty();
    }

    /** Active-state query for a tag. */
    public boolean hasTag(char kind, String label) {
        return TagCodec.findTag(tags, kind, label == null ? null : label.trim()) != null;
    }

    /** Returns a new instance without the selected tag, or with it added. */
    public TradeTags toggleTag(char kind, String label, long time, double price) {
        List<TagCodec.TagEntry> next = new ArrayList<>(tags);
        // removeIf drops every matching entry, so toggling a label that was entered twice clears
        // it fully.
        boolean removed = next.removeIf(entry -> entry.kind == kind && label != null
                && entry.label.equals(label.trim()));
        // A tag is added only when nothing was removed, the label is not blank and MAX_TAGS has
        // not been reached. At the cap the toggle does nothing.
        if (!removed && label != null && !label.trim().isEmpty()
                && next.size() < TagCodec.MAX_TAGS) {
            next.add(new TagCodec.TagEntry(kind, label.trim(), time, price));
        }
        return new TradeTags(tradeKey, openTime, next, notes, entryNote, entryTime, entryPrice);
    }

    /** Returns a new instance with a freeform note appended (no-op on a null or empty note). */
    public TradeTags addNote(String note) {
        // Only null or "" is ignored; a whitespace-only note is appended.
        if (note == null || note.isEmpty()) {
            return this;
        }
        List<String> next = new ArrayList<>(notes);
        next.add(note);
        return new TradeTags(tradeKey, openTime, tags, next, entryNote, entryTime, entryPrice);
    }

    /**
     * Rewrites the note text of one freeform note, or removes the note. The entry note
     * is left as it is.
     *
     * @param lineIndex   index into {@link #notes}
     * @param replacement the new text, or null to remove the note
     * @return the updated value, or this instance when the index is out of range
     */
    public TradeTags editNote(int lineIndex, String replacement) {
        if (lineIndex < 0 || lineIndex >= notes.size()) {
            return this;
        }
        List<String> next = new ArrayList<>(notes);
        if (replacement == null) {
            next.remove(lineIndex);
        } else {
            // Each freeform note is one string, so it is line 0 here. A timed note keeps its
            // prefix. Any other note, or a blank replacement, comes back unchanged.
            String edited = TagCodec.replaceNoteLine(next.get(lineIndex), 0, replacement);
            if (edited != null) {
                next.set(lineIndex, edited);
            }
        }
        return new TradeTags(tradeKey, openTime, tags, next,
                entryNote, entryTime, entryPrice);
    }

    /**
     * The tag labels of one side, in order.
     *
     * @param kind {@link TagCodec#ENTRY_KIND} or {@link TagCodec#EXIT_KIND}
     * @return a fresh list of that side's labels, oldest first
     */
    public List<String> tagLabels(char kind) {
        List<String> out = new ArrayList<>();
        for (TagCodec.TagEntry tag : tags) {
            if (tag.kind == kind) {
                out.add(tag.label);
            }
        }
        return out;
    }

    /**
     * Merges this selection into the existing record, without a base price for the
     * entry note's change clause; see {@link #toRecordWith}.
     */
    public TagRecord toRecord(String existingEntryTags, String existingExitTags,
                              String baseNotes, String totalTagsSummary,
                              long closePriceTime, double tick) {
        return toRecordWith(existingEntryTags, existingExitTags, baseNotes,
                totalTagsSummary, closePriceTime, tick, Double.NaN, true);
    }

    /**
     * Merges this selection into the existing record. Tag labels are added to the matching
     * visible list, the entry note becomes a timed note line (with a change clause against
     * {@code closePrice} when it is finite), and the summary is re-encoded from the existing
     * summary plus this selection, keeping only visible labels.
     */
    public TagRecord toRecordWith(String existingEntryTags, String existingExitTags,
                                  String baseNotes, String totalTagsSummary,
                                  long closePriceTime, double tick,
                                  double closePrice, boolean tradeIsLong) {
        List<String> entry = TagCodec.splitTags(existingEntryTags);
        List<String> exit = TagCodec.splitTags(existingExitTags);
        // Existing summary entries first; this selection's entries come later and win per label.
        List<TagCodec.TagEntry> merged = new ArrayList<>(TagCodec.decodeTags(totalTagsSummary));
        // A label missing from its shown list is appended there, so encodeVisibleTags below keeps
        // its entry.
        for (TagCodec.TagEntry tag : tags) {
            List<String> visibleList = tag.kind == TagCodec.EXIT_KIND ? exit : entry;
            if (!visibleList.contains(tag.label)) {
                visibleList.add(tag.label);
            }
            merged.add(tag);
        }
        String finalEntry = joinOrNull(entry);
        String finalExit = joinOrNull(exit);

        List<String> noteList = new ArrayList<>(notes);
        // The entry note's own time is used when captured, otherwise closePriceTime.
        long noteTime = entryTime > 0L ? entryTime : closePriceTime;
        // closePrice is the base price of the change clause, and NaN (as from toRecord) leaves the
        // clause out. A blank entry note gives null, and no line is added.
        String noteLine = TagCodec.buildNoteLine(noteTime, entryPrice, closePrice, tradeIsLong,
                tick, entryNote);
        if (noteLine != null) {
            noteList.add(noteLine);
        }
        return new TagRecord(finalEntry, finalExit,
                TagCodec.joinNotes(baseNotes, noteList),
                TagCodec.encodeVisibleTags(merged, finalEntry, finalExit));
    }

    private static String joinOrNull(List<String> tags) {
        // An empty side is stored as null, not "".
        return tags.isEmpty() ? null : String.join(",", tags);
    }

    /**
     * Lock-free holder for the current trade's selection, swapped via compareAndSet.
     */
    public static final class TagHolder {

        private final AtomicReference<TradeTags> current = new AtomicReference<>();

        /** Starts (or restarts) tagging for the trade opened at this time. */
        public void setTrade(String tradeKey, long openTime) {
            // This replaces whatever was held, so updates keyed to an earlier trade stop applying.
            current.set(TradeTags.empty(tradeKey, openTime));
        }

        /** Current selection, or null when none is held. */
        public TradeTags getCurrent() {
            return current.get();
        }

        /**
         * Applies an update only if the current trade still matches {@code tradeKey} and
         * {@code openTime}. Retries compareAndSet on contention.
         */
        public boolean updateTrade(String tradeKey, long openTime,
                                   java.util.function.UnaryOperator<TradeTags> update) {
            TradeTags observed;
            do {
                // Identity is re-read and re-checked on each attempt. If the trade was replaced or
                // taken in the meantime, the update is abandoned.
                observed = current.get();
                if (observed == null || observed.openTime != openTime
                        || !java.util.Objects.equals(observed.tradeKey, tradeKey)) {
                    return false;
                }
            } while (!current.compareAndSet(observed, update.apply(observed)));
            return true;
        }

        /** Takes and clears the selection. */
        public TradeTags takeTrade() {
            // After this, updateTrade returns false until setTrade is called again.
            return current.getAndSet(null);
        }
    }

    /** The record fields produced by a merge. */
    public static final class TagRecord {
        public final String entryTags;
        public final String exitTags;
        public final String notes;
        public final String summary;
        TagRecord(String entryTags, String exitTags, String notes, String summary) {
            this.entryTags = entryTags;
            this.exitTags = exitTags;
            this.notes = notes;
            this.summary = summary;
        }
    }
}

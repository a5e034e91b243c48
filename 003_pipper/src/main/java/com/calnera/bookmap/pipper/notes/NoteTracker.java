package com.calnera.bookmap.pipper.notes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Tracks the notes shown for one flagged key. The note list is fixed the first time enough
 * cleaned notes arrive and is kept until the key changes.
 */
public final class NoteTracker {

    /**
     * Held trimmed; null until the first non-blank key arrives.
     */
    private String lastKey;
    private List<String> notes = Collections.emptyList();
    /** Incremented on each update that yields notes; reset when the key changes. */
    private int count;

    /** Immutable result of one update. */
    public static final class NoteSnapshot {
        /**
         * Shared empty result; count 0 keeps isVisible false.
         */
        static final NoteSnapshot EMPTY = new NoteSnapshot(0, Collections.emptyList());

        private final int count;
        private final List<String> notes;

        NoteSnapshot(int count, List<String> notes) {
            this.count = Math.max(0, count);
            this.notes = notes == null ? Collections.emptyList() : notes;
        }

        public boolean isVisible() { return count > 0 && !notes.isEmpty(); }

        public int getCount() { return count; }

        public int getNoteCount() { return notes.size(); }

        public List<String> getNotes() { return notes; }

        public String getCombinedText() { return String.join(" · ", notes); }
    }

    /**
     * Update for the given key. A changed (trimmed) key resets the state; the notes are taken
     * once at least {@code minimumConditions} (at least 1) cleaned notes are present.
     *
     * @return the snapshot; {@link NoteSnapshot#isVisible()} false means nothing to show
     */
    public NoteSnapshot update(String flaggedKey, List<String> eligibleMessages, int minimumConditions) {
        // A null or blank key returns EMPTY without touching state, so the current key's notes and
        // count survive it.
        if (flaggedKey == null || flaggedKey.trim().isEmpty()) return NoteSnapshot.EMPTY;
        String key = flaggedKey.trim();
        // Keys are compared after trimming, so " A" and "A" are the same key.
        if (!key.equals(lastKey)) {
            lastKey = key;
            notes = Collections.emptyList();
            count = 0;
        }
        List<String> cleanNotes = cleanNotes(eligibleMessages);
        // Notes are fixed once taken; later messages for the same key never replace them. A
        // minimumConditions of zero or less counts as 1. With a minimum of 3 and two clean notes,
        // the result is EMPTY and count stays 0.
        if (notes.isEmpty() && cleanNotes.size() >= Math.max(1, minimumConditions)) {
            notes = cleanNotes;
        }
        // count rises only while notes are present, so the first visible snapshot has count 1.
        return notes.isEmpty() ? NoteSnapshot.EMPTY : new NoteSnapshot(++count, notes);
    }

    /** Trims, drops blanks and duplicates, cuts each to 160 chars and keeps at most 8. */
    private static List<String> cleanNotes(List<String> eligibleMessages) {
        if (eligibleMessages == null || eligibleMessages.isEmpty()) return Collections.emptyList();
        List<String> cleanNotes = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (String message : eligibleMessages) {
            if (message == null) continue;
            String clean = message.trim();
            // Duplicates are tested on the full trimmed text before the cut, so two messages that
            // differ only after 160 chars both stay, as identical prefixes.
            if (clean.isEmpty() || !seen.add(clean)) continue;
            cleanNotes.add(clean.length() > 160 ? clean.substring(0, 160) : clean);
            if (cleanNotes.size() == 8) break;
        }
        // Unmodifiable because the same list is kept by the tracker and handed out through every
        // snapshot.
        return cleanNotes.isEmpty() ? Collections.emptyList() : Collections.unmodifiableList(cleanNotes);
    }
}

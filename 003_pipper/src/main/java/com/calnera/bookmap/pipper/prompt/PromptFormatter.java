package com.calnera.bookmap.pipper.prompt;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Shapes a set of note entries into a prompt-ready text slice.
 *
 * <p>Each entry becomes its label line followed by its note as quote lines. Deterministic:
 * the same set of notes yields the same text.</p>
 */
public final class PromptFormatter {

    /** most entries that go into the limited text. */
    public static final int MAX_NOTES = 50;
    /** longer texts are cut to that many characters, marked with an ellipsis. */
    public static final int MAX_NOTE_LENGTH = 400;
    /** ceiling for the whole limited note section. */
    public static final int MAX_TOTAL_CHARS = 20_000;

    /** category of an entry; setup definitions sort first. */
    public enum EntryKind {
        SETUP_DEFINITION,
        /** entry note of a trade; also the default kind. */
        TRADE,
        /** day note. */
        DAY,
        /** week or month note. */
        PERIOD,
        MISSED,
    }

    /**
     * One gathered note entry: its kind, the time it is bound to, a reader-facing label and
     * the raw text.
     */
    public static final class Note {
        public final EntryKind kind;
        /** epoch ms the note is bound to; newer notes sort first. */
        public final long time;
        /** reader-facing source label. */
        public final String label;
        /** raw note — rendered per line as a quote line. */
        public final String text;

        public Note(EntryKind kind, long time, String label, String text) {
            // A null kind becomes TRADE and a null label becomes empty. Text stays as given and is
            // cleaned when formatted.
            this.kind = kind == null ? EntryKind.TRADE : kind;
            this.time = time;
            this.label = label == null ? "" : label;
            this.text = text;
        }
    }

    /** result of a {@link #format} run: the shaped lines and what the limits did to them. */
    public static final class PromptResult {
        /** each entry's label line followed by its note as quote lines. */
        public final List<String> lines;
        /** how many notes made it into {@link #lines}. */
        public final int shown;
        /** how many non-blank notes there were before the limits. */
        public final int total;
        /** kept notes that were cut at the per-note length cap. */
        public final int shortenedCount;
        /** everything the caps left out. */
        public final int omittedCount;
        /** true when the text was built without any limit ({@link #formatAll}). */
        public final boolean unlimited;

        PromptResult(List<String> lines, int shown, int total,
                     int shortenedCount, int omittedCount, boolean unlimited) {
            // Callers get a read-only view of the lines.
            this.lines = Collections.unmodifiableList(lines);
            this.shown = shown;
            this.total = total;
            this.shortenedCount = shortenedCount;
            this.omittedCount = omittedCount;
            this.unlimited = unlimited;
        }

        /** the preview sentence, e.g. "5 of 8 shown; 3 left out (limits: …)". */
        public String describe() {
            StringBuilder s = new StringBuilder(shown + " of " + total + " shown");
            if (shortenedCount > 0) {
                s.append("; ").append(shortenedCount).append(" shortened")
                        .append(" to ").append(MAX_NOTE_LENGTH).append(" characters");
            }
            if (omittedCount > 0) {
                s.append("; ").append(omittedCount).append(" left out (limits: ")
                        .append(MAX_NOTES).append(" notes, ")
                        .append(String.format(Locale.US, "%,d", MAX_TOTAL_CHARS))
                        .append(" characters)");
            }
            return s.toString();
        }
    }

    private PromptFormatter() {
    }

    /**
     * Shapes the gathered [notes] — capped at {@link #MAX_NOTES} entries and {@link #MAX_TOTAL_CHARS} characters, each text cut
     * at {@link #MAX_NOTE_LENGTH}. Entries whose text is blank are left out.
     */
    public static PromptResult format(List<Note> notes) {
        return formatNotes(notes, false);
    }

    /** Shapes [notes] without any limit: every kept entry gets its full text. */
    public static PromptResult formatAll(List<Note> notes) {
        return formatNotes(notes, true);
    }

    /** shared walker; [unlimited] disables every limit. */
    private static PromptResult formatNotes(List<Note> notes, boolean unlimited) {
        List<Note> ordered = sortedNotes(notes);
        List<String> lines = new ArrayList<>();
        int shown = 0;
        int shortened = 0;
        int chars = 0;
        for (Note note : ordered) {
            // The note cap counts shown entries, 50 at most.
            if (!unlimited && shown >= MAX_NOTES) break;
            String text = cleanText(note.text);
            int cut = (!unlimited && text.length() > MAX_NOTE_LENGTH) ? MAX_NOTE_LENGTH : text.length();
            if (!unlimited && cut < text.length()) {
                // A shortened text is 400 characters plus the ellipsis, 401 in all.
                text = text.substring(0, cut) + "…";
            }
            java.util.List<String> entryLines = new java.util.ArrayList<>();
            entryLines.add(note.label + ":");
            // Limit -1 keeps empty lines between paragraphs as bare "> " lines.
            for (String passageLine : text.split("\n", -1)) {
                entryLines.add("> " + passageLine);
            }
            int entryChars = 0;
            // Each line counts its length plus one newline: label "Mon:" and one quote line "> ok"
            // count 5 + 5 = 10.
            for (String line : entryLines) entryChars += line.length() + 1; // + separator
            // Stops at the first entry that does not fit rather than skipping it. No older note
            // appears while a newer one is left out.
            if (!unlimited && chars + entryChars > MAX_TOTAL_CHARS) break;
            lines.addAll(entryLines);
            shown++;
            chars += entryChars;
            // Counted only after the entry fits, so shortenedCount never includes left-out notes.
            if (!unlimited && cut < cleanText(note.text).length()) shortened++;
        }
        // Omitted is total minus shown: every non-blank note past the note cap or the character
        // cap.
        return new PromptResult(lines, shown, ordered.size(), shortened, ordered.size() - shown, unlimited);
    }

    /** non-blank entries in the canonical order: setup definitions
     *  first, then newest first; ties break by label, then text. */
    static List<Note> sortedNotes(List<Note> notes) {
        List<Note> kept = new ArrayList<>();
        if (notes != null) {
            for (Note note : notes) {
                // Notes whose cleaned text is empty never count toward total.
                if (note != null && cleanText(note.text).length() > 0) kept.add(note);
            }
        }
        // Only setup definitions are grouped; all other kinds mix in one newest-first order. The
        // full tie-breaking makes the order deterministic.
        kept.sort(Comparator
                .comparing((Note n) -> n.kind == EntryKind.SETUP_DEFINITION ? 0 : 1)
                .thenComparing(java.util.Comparator.<Note>comparingLong(n -> n.time).reversed())
                .thenComparing(n -> n.label)
                .thenComparing(n -> cleanText(n.text)));
        return kept;
    }

    /**
     * Writes the [sorted] notes with no caps, one note at a time: the label line, then each
     * line of the cleaned text as a quote line.
     */
    static void writeNotes(java.io.Writer out, List<Note> sorted) throws java.io.IOException {
        // No filtering or caps here; a blank note would still write its label line and one "> "
        // line.
        for (Note note : sorted) {
            out.write(note.label);
            out.write(":\n");
            for (String passageLine : cleanText(note.text).split("\n", -1)) {
                out.write("> ");
                out.write(passageLine);
                out.write('\n');
            }
        }
    }

    /**
     * Normalizes line breaks to '\n', drops control characters other than line break and
     * tab, turns tabs into one space and trims the edges.
     */
    static String cleanText(String raw) {
        if (raw == null) return "";
        StringBuilder out = new StringBuilder(raw.length());
        // CRLF is replaced first so it becomes one break, not two.
        String normalized = raw.replace("\r\n", "\n").replace('\r', '\n');
        for (int i = 0, n = normalized.length(); i < n; i++) {
            char c = normalized.charAt(i);
            if (c == '\t') {
                out.append(' ');
            } else if (c == '\n' || !Character.isISOControl(c)) {
                out.append(c);
            }
        }
        // trim also removes leading and trailing line breaks.
        return out.toString().trim();
    }
}

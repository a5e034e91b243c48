package com.calnera.bookmap.pipper.ruleaudit;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Rule-audit notes attached to trade journal records.
 *
 * <p>Format: {@code v1}, then one {@code ;}-separated segment per rule:
 * {@code <code>|<timestamp>|1|1|<url-encoded note>}.</p>
 */
public final class TradeNotes {

    /** Minimum trimmed resolution length checked by {@link #isCompliant}. */
    public static final int MIN_NOTE_LENGTH = 20;

    /** Minimum time from entry to exit checked by {@link #isCompliant}. */
    public static final long MIN_HOLD_MILLIS = 10_000L;

    /** The note that {@link #isCompliant} requires. */
    public static final String RULE_NOTE =
            "I followed my rules";

    /** Stock note stating that the trade was reported inaccurately. */
    public static final String REPORT_NOTE =
            "This trade was reported inaccurately. I followed my rules and my stop on this trade.";

    public static final class Note {
        public final RuleBreaks.RuleFlag rule;
        public final long timestamp;
        public final String note;

        public Note(RuleBreaks.RuleFlag rule, long timestamp, String note) {
            this.rule = rule;
            this.timestamp = timestamp;
            this.note = note == null ? "" : note;
        }
    }

    private TradeNotes() {
    }

    /** Parses stored notes; unknown, uncounted and duplicate codes are ignored. */
    public static List<Note> parseNotes(String encoded) {
        ArrayList<Note> result = new ArrayList<Note>();
        if (encoded == null || !encoded.startsWith("v1")) {
            return result;
        }
        // The leading "v1" becomes the first part with a single field, so the length check below
        // skips it.
        for (String part : encoded.split(";")) {
            // The limit of -1 keeps trailing empty fields, so a segment with an empty note such as
            // "X|5|1|1|" still splits into five fields and is not skipped.
            String[] fields = part.split("\\|", -1);
            if (fields.length < 5) {
                continue;
            }
            RuleBreaks.RuleFlag rule = RuleBreaks.RuleFlag.fromCode(fields[0]);
            // Only the first segment for each rule is kept, so a later duplicate never overrides
            // an earlier note, and codes that are unknown or not counted are dropped.
            if (rule == null || !rule.counted || containsRule(result, rule)) {
                continue;
            }
            long timestamp;
            try {
                timestamp = Long.parseLong(fields[1]);
            } catch (NumberFormatException ex) {
                continue; // a corrupt segment never hides the remaining records
            }
            String note;
            try {
                // URLEncoder writes a space as '+' and URLDecoder reads '+' back as a space, so
                // both sides must keep using this pair. Fields 2 and 3 are never read.
                note = URLDecoder.decode(fields[4], "UTF-8");
            } catch (Exception ex) {
                continue;
            }
            result.add(new Note(rule, timestamp, note));
        }
        return result;
    }

    public static String formatNotes(List<Note> notes) {
        // No notes encode to null, not to a bare "v1".
        if (notes == null || notes.isEmpty()) {
            return null;
        }
        StringBuilder encoded = new StringBuilder("v1");
        for (Note note : notes) {
            String escaped;
            try {
                escaped = URLEncoder.encode(note.note, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                throw new IllegalStateException(ex);
            }
            encoded.append(';').append(note.rule.code)
                    .append('|').append(note.timestamp)
                    .append("|1|1|").append(escaped);
        }
        return encoded.toString();
    }

    public static String addNote(String encoded, RuleBreaks.RuleFlag rule,
                                 long timestamp, String note) {
        List<Note> notes = parseNotes(encoded);
        // Returns the input string as given, not re-encoded, whenever no note is added.
        if (rule == null || !rule.isBreak() || containsRule(notes, rule)) {
            return encoded;
        }
        // Only this path trims the note; the Note constructor keeps it as given apart from turning
        // null into "".
        notes.add(new Note(rule, timestamp, note == null ? "" : note.trim()));
        return formatNotes(notes);
    }

    /** Merges an imported note into an existing one by rule, not line order. */
    public static String mergeNotes(String existing, String imported) {
        List<Note> notes = parseNotes(existing);
        for (Note importedNote : parseNotes(imported)) {
            if (!containsRule(notes, importedNote.rule)) {
                notes.add(importedNote);
            }
        }
        // When neither input yields a note, the raw existing text is returned unchanged rather
        // than null, and imported is used only when existing is null.
        return notes.isEmpty() ? (existing != null ? existing : imported)
                : formatNotes(notes);
    }

    /** Broken rules of the verdict that do not yet have a note. */
    public static List<RuleBreaks.RuleFlag> missingRules(RuleBreaks.RuleVerdict verdict,
                                                         String encoded) {
        ArrayList<RuleBreaks.RuleFlag> missing = new ArrayList<RuleBreaks.RuleFlag>();
        if (verdict == null) {
            return missing;
        }
        List<Note> recorded = parseNotes(encoded);
        for (RuleBreaks.RuleFlag rule : verdict.broken) {
            // Verdict entries that are not breaks never require a note.
            if (rule.isBreak() && !containsRule(recorded, rule)) {
                missing.add(rule);
            }
        }
        return missing;
    }

    public static boolean hasMissingRules(RuleBreaks.RuleVerdict verdict, String encoded) {
        return !missingRules(verdict, encoded).isEmpty();
    }

    /** Stored notes whose rule is among the verdict's broken rules. */
    public static List<Note> matchingNotes(RuleBreaks.RuleVerdict verdict, String encoded) {
        ArrayList<Note> matching = new ArrayList<Note>();
        if (verdict == null) {
            return matching;
        }
        for (Note note : parseNotes(encoded)) {
            // Unlike missingRules, this does not filter on isBreak.
            if (verdict.broken.contains(note.rule)) {
                matching.add(note);
            }
        }
        return matching;
    }

    /**
     * Whether a rule-based trade has a resolution of at least
     * {@link #MIN_NOTE_LENGTH} characters, the note {@link #RULE_NOTE}, and at
     * least {@link #MIN_HOLD_MILLIS} between entry and exit.
     */
    public static boolean isCompliant(boolean ruleBased, String resolution,
                                      String note, long entered, long exited) {
        // Exiting before entering gives a negative hold and fails. A hold of 9_999 ms also fails,
        // and 10_000 ms passes.
        return ruleBased
                && resolution != null
                && resolution.trim().length() >= MIN_NOTE_LENGTH
                && note != null
                && RULE_NOTE.equals(note.trim())
                && exited - entered >= MIN_HOLD_MILLIS;
    }

    private static boolean containsRule(List<Note> notes, RuleBreaks.RuleFlag rule) {
        for (Note note : notes) {
            // Rules are compared by reference, not with equals.
            if (note.rule == rule) {
                return true;
            }
        }
        return false;
    }
}

package com.calnera.bookmap.pipper.playbook;

import com.calnera.bookmap.pipper.json.JsonFiles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Per-trade checklist answers. An answer is a snapshot: the tick labels copied from
 * the setup checklist at answer time, so a trade keeps the checklist exactly as it
 * was used even if the setup checklist is later edited. Pure and framework-free.
 */
public final class ChecklistEvaluator {

    /** Serialized answers format version. */
    public static final int VERSION = 1;

    /** One ticked (or unticked) line: the stable item key plus the label it carried. */
    public static final class Tick {
        public final String key;
        public final String label;
        public final boolean ticked;

        public Tick(String key, String label, boolean ticked) {
            this.key = key;
            this.label = label;
            this.ticked = ticked;
        }
    }

    /** One trade's checklist answer: which checklist and setup, its version at answer
     *  time, and the tick state with the label snapshot. */
    public static final class Answer {
        public final String setupId;
        public final String setup;
        public final int version;
        public final List<Tick> ticks;

        public Answer(String setupId, String setup, int version, List<Tick> ticks) {
            this.setupId = setupId;
            this.setup = setup;
            this.version = version;
            // The ticks are copied into an unmodifiable list, so later changes to the caller's
            // list do not reach this answer. A null list gives an answer with no ticks.
            this.ticks = Collections.unmodifiableList(new ArrayList<>(
                    ticks == null ? Collections.<Tick>emptyList() : ticks));
        }

        public int countTicked() {
            int n = 0;
            for (Tick t : ticks) {
                if (t.ticked) {
                    n++;
                }
            }
            return n;
        }

        /** True when the answer has items and every one is ticked. */
        public boolean isComplete() {
            // The empty check is needed because an answer with no ticks would otherwise pass as
            // complete (0 == 0).
            return !ticks.isEmpty() && countTicked() == ticks.size();
        }

        /** A copy with the matching tick's state changed; unknown keys leave the ticks
         *  unchanged. Labels and order are preserved. */
        public Answer withTicked(String key, boolean ticked) {
            List<Tick> updated = new ArrayList<>();
            for (Tick t : ticks) {
                // Every tick whose key matches is changed, so duplicate keys all flip together.
                // When no key matches, the copy holds the same Tick objects in the same order.
                updated.add(t.key.equals(key) ? new Tick(t.key, t.label, ticked) : t);
            }
            return new Answer(setupId, setup, version, updated);
        }
    }

    /** What is shown while a trade is open: the stored answer, or a fresh answer
     *  about to be created (stored == false) copied from the setup's checklist. */
    public static final class AnswerResult {
        public final Answer answer;
        public final boolean stored;

        AnswerResult(Answer answer, boolean stored) {
            this.answer = answer;
            this.stored = stored;
        }
    }

    private ChecklistEvaluator() {
    }

    /** Parses the checklistAnswers field. Answers without a setup id and malformed
     *  ticks are skipped; a version that is not a number reads as 0. */
    public static List<Answer> parseAnswers(String json) {
        List<Answer> out = new ArrayList<>();
        if (json == null || json.isEmpty()) {
            return out;
        }
        for (String o : JsonFiles.readStringArray(json, "answers")) {
            String sid = JsonFiles.readStringField(o, "setupId");
            String setup = JsonFiles.readStringField(o, "setup");
            if (sid == null || sid.isEmpty()) {
                continue;
            }
            int v = 0;
            try {
                // When the raw field comes back null, String.valueOf yields "null", which fails to
                // parse and leaves the version at 0.
                v = Integer.parseInt(String.valueOf(JsonFiles.readRawField(o, "version")));
            } catch (NumberFormatException ignored) {
                // treated as version 0
            }
            List<Tick> ticks = new ArrayList<>();
            for (String t : JsonFiles.readStringArray(o, "ticks")) {
                // The limit of 3 keeps any '|' inside the label: "a|1|x|y" gives key "a", ticked,
                // label "x|y". A key holding '|' would split in the wrong place. Anything other
                // than "1" reads as unticked.
                String[] parts = t.split("\\|", 3);
                if (parts.length != 3 || parts[0].isEmpty()) {
                    continue;
                }
                ticks.add(new Tick(parts[0], parts[2], "1".equals(parts[1])));
            }
            // A missing setup label is stored as "", so findAnswer can compare a.setup without a
            // null check.
            out.add(new Answer(sid, setup != null ? setup : "", v, ticks));
        }
        return out;
    }

    /** Serializes answers. "ticks" are "key|ticked|label" strings. Empty input writes
     *  no field (returns null, never writes "{}"). */
    public static String serializeAnswers(List<Answer> answers) {
        if (answers == null || answers.isEmpty()) {
            // Null tells the caller to write no field at all; upsertAnswer always passes at least
            // the replacement.
            return null;
        }
        List<String> items = new ArrayList<>();
        for (Answer a : answers) {
            List<String> ticks = new ArrayList<>();
            for (Tick t : a.ticks) {
                // The "1"/"0" flag and the '|' order must match the split in parseAnswers.
                ticks.add(t.key + "|" + (t.ticked ? "1" : "0") + "|" + t.label);
            }
            items.add("{\"setupId\":" + JsonFiles.quote(a.setupId)
                    + ",\"setup\":" + JsonFiles.quote(a.setup)
                    + ",\"version\":" + a.version
                    + ",\"ticks\":" + JsonFiles.toJsonArray(ticks) + "}");
        }
        return "{\"v\":" + VERSION + ",\"answers\":" + JsonFiles.toJsonArray(items) + "}";
    }

    /** Returns the field value with the answer's setup replaced or added, keeping one
     *  answer per setup id. */
    public static String upsertAnswer(String existingField, Answer replacement) {
        List<Answer> kept = new ArrayList<>();
        for (Answer a : parseAnswers(existingField)) {
            // Every stored answer with the same setup id is dropped, so earlier duplicates
            // collapse into the one replacement.
            if (!a.setupId.equals(replacement.setupId)) {
                kept.add(a);
            }
        }
        // The replacement always goes last; other answers keep their stored order.
        kept.add(replacement);
        return serializeAnswers(kept);
    }

    /** The answer that applies to the given setup label: the one bound to the
     *  checklist currently found by name (holds across renames), else the last
     *  answer saved under the same label. */
    public static Answer findAnswer(String checklistAnswersField, String setupName,
                                    Checklists checklists) {
        if (setupName == null || setupName.isEmpty()) {
            return null;
        }
        Checklists.Checklist cl = checklists == null ? null
                : checklists.findBySetup(setupName);
        Answer nameMatch = null;
        for (Answer a : parseAnswers(checklistAnswersField)) {
            // A match on the checklist id returns at once, ahead of any label match. Among label
            // matches, the last one in stored order wins.
            if (cl != null && a.setupId.equals(cl.id)) {
                return a;
            }
            if (a.setup.equals(setupName)) {
                nameMatch = a;
            }
        }
        return nameMatch;
    }

    /** While open, a trade shows the stored answer, or a fresh answer (not yet
     *  stored) copied from the setup's current checklist so the UI has item keys to
     *  toggle. Null when there is neither. */
    public static AnswerResult resolveAnswer(String checklistAnswersField, String setupName,
                                             Checklists checklists) {
        Answer stored = findAnswer(checklistAnswersField, setupName, checklists);
        if (stored != null) {
            return new AnswerResult(stored, true);
        }
        // The checklist is looked up again because findAnswer returns only the answer.
        Checklists.Checklist cl = checklists == null ? null
                : checklists.findBySetup(setupName);
        // A checklist with no items yields null rather than an answer that can never be complete.
        if (cl == null || cl.items.isEmpty()) {
            return null;
        }
        List<Tick> ticks = new ArrayList<>();
        for (Checklists.ChecklistItem item : cl.items) {
            ticks.add(new Tick(item.key, item.text, false));
        }
        // This answer is not stored yet; it only reaches the field once it is passed to
        // upsertAnswer.
        return new AnswerResult(new Answer(cl.id, cl.setup, cl.version, ticks), false);
    }

    /** A one-line summary for the panel: "3 of 4 ticked" for a stored answer,
     *  "not ticked yet" for a fresh one, empty for no answer. */
    public static String describeResult(AnswerResult result) {
        if (result == null) {
            return "";
        }
        if (!result.stored) {
            return "not ticked yet";
        }
        return result.answer.countTicked() + " of " + result.answer.ticks.size()
                + " ticked";
    }
}

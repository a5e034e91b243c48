package com.calnera.bookmap.pipper.journal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Rule sets, their goals and confirmations, and the three-way merge of rule sets.
 */
public final class RuleMerger {
    /**
     * Not instantiable; only the nested types and static merge helpers are used.
     */
    private RuleMerger() {
    }

    /** One rule entry: a non-empty id, its text and extra fields. */
    public static final class Goal {
        public final String id;
        public final String text;
        public final Map<String, String> extras;

        public Goal(String id, String text, Map<String, String> extras) {
            // The id must be non-empty, but the text may be empty.
            if (id == null || id.isEmpty() || text == null) throw new IllegalArgumentException("goal");
            this.id = id;
            this.text = text;
            // Null extras become an empty map; the map is copied, so later changes to the caller's
            // map do not show here.
            this.extras = copyOf(extras);
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Goal)) return false;
            Goal g = (Goal) other;
            return id.equals(g.id) && text.equals(g.text) && extras.equals(g.extras);
        }

        @Override public int hashCode() {
            return Objects.hash(id, text, extras);
        }
    }

    /** One rule revision for a scope; goal ids must be unique. */
    public static final class RuleSet {
        public final PeriodScope scope;
        public final int revision;
        public final long updatedAt;
        public final List<Goal> goals;
        public final String note;
        public final Map<String, String> extras;

        public RuleSet(PeriodScope scope, int revision, long updatedAt, List<Goal> goals,
                       String note, Map<String, String> extras) {
            this.scope = Objects.requireNonNull(scope);
            // Negative revisions are stored as 0.
            this.revision = Math.max(0, revision);
            this.updatedAt = EasternDates.clampEpochMillis(updatedAt);
            // The goals are copied before the check, so the duplicate test runs on exactly the
            // list that is kept.
            List<Goal> copied = new ArrayList<>(Objects.requireNonNull(goals));
            Set<String> ids = new HashSet<>();
            for (Goal goal : copied) {
                // A null goal is rejected with the same message as a repeated id.
                if (goal == null || !ids.add(goal.id)) throw new IllegalArgumentException("duplicate goal");
            }
            this.goals = Collections.unmodifiableList(copied);
            this.note = Objects.requireNonNull(note);
            this.extras = copyOf(extras);
        }

        /**
         * Carries the goals over to another scope with the same scope key and mode, starting with revision 0, no
         * note and no extras.
         */
        public RuleSet withScope(PeriodScope target) {
            if (!scope.scope.equals(target.scope) || !scope.mode.equals(target.mode)) {
                throw new IllegalArgumentException("carry scope");
            }
            // The carried set starts with update time 0 as well as revision 0.
            return new RuleSet(target, 0, 0L, goals, "", Collections.<String, String>emptyMap());
        }

        public RuleSet withRevision(int nextRevision, long nextUpdatedAt) {
            return new RuleSet(scope, nextRevision, nextUpdatedAt, goals, note, extras);
        }

        /** Whether both sets hold the same scope, goals, note and extras; revision and update time are ignored. */
        public boolean sameContent(RuleSet other) {
            // Goal order counts: the same goals in a different order are not the same content.
            return other != null
                    && scope.equals(other.scope)
                    && goals.equals(other.goals)
                    && note.equals(other.note)
                    && extras.equals(other.extras);
        }
    }

    /** A confirmation of a rule set under a non-empty id. */
    public static final class Confirmation {
        public final String id;
        public final RuleSet rules;
        public final long confirmedAt;
        public final long reviewedAt;
        public final Map<String, String> extras;

        public Confirmation(String id, RuleSet rules, long confirmedAt, long reviewedAt,
                            Map<String, String> extras) {
            if (id == null || id.isEmpty()) throw new IllegalArgumentException("confirmation id");
            this.id = id;
            this.rules = Objects.requireNonNull(rules);
            this.confirmedAt = EasternDates.clampEpochMillis(confirmedAt);
            this.reviewedAt = EasternDates.clampEpochMillis(reviewedAt);
            this.extras = copyOf(extras);
        }
    }

    public static final class MergeResult {
        public final RuleSet rules;
        public final boolean conflicted;
        MergeResult(RuleSet rules, boolean conflicted) {
            this.rules = rules;
            this.conflicted = conflicted;
        }
    }

    /**
     * Merges three rule sets of one scope value by value: where {@code expected} and {@code desired} agree, the
     * {@code stored} value stays; otherwise the {@code desired} value is taken, and the result is marked conflicted
     * when {@code stored} matched neither.
     */
    public static MergeResult merge(RuleSet stored, RuleSet expected, RuleSet desired) {
        // desired must not be null. A missing stored or expected counts as an empty set in desired's scope.
        RuleSet fallback = new RuleSet(desired.scope, 0, 0L, Collections.<Goal>emptyList(), "", Collections.<String, String>emptyMap());
        stored = stored == null ? fallback : stored;
        expected = expected == null ? fallback : expected;
        if (!stored.scope.equals(desired.scope) || !expected.scope.equals(desired.scope)) {
            throw new IllegalArgumentException("merge scope");
        }
        // A one-element array lets every mergeValue call raise the same flag.
        boolean[] conflicted = {false};
        Map<String, Goal> storedGoals = goalsByKey(stored);
        Map<String, Goal> expectedGoals = goalsByKey(expected);
        Map<String, Goal> desiredGoals = goalsByKey(desired);
        // Key order is stored goals first, then goals new in expected, then goals new in desired.
        Set<String> keys = new LinkedHashSet<>(storedGoals.keySet());
        keys.addAll(expectedGoals.keySet());
        keys.addAll(desiredGoals.keySet());
        List<Goal> goals = new ArrayList<>();
        for (String key : keys) {
            Goal a = storedGoals.get(key), b = expectedGoals.get(key), c = desiredGoals.get(key);
            // When a goal is in all three sets, text and extras merge separately. Otherwise the
            // whole goal merges, with null meaning absent.
            Goal merged = a != null && b != null && c != null
                    ? new Goal(key, mergeValue(a.text, b.text, c.text, conflicted),
                    mergeValue(a.extras, b.extras, c.extras, conflicted))
                    : mergeValue(a, b, c, conflicted);
            // A null result means the merge dropped the goal.
            if (merged != null) goals.add(merged);
        }
        // The result keeps stored's revision and takes desired's update time.
        RuleSet result = new RuleSet(desired.scope, stored.revision, desired.updatedAt, goals,
                mergeValue(stored.note, expected.note, desired.note, conflicted),
                mergeMaps(stored.extras, expected.extras, desired.extras, conflicted));
        return new MergeResult(result, conflicted[0]);
    }

    /**
     * Only keys present in desired go through mergeValue. Every other stored entry is kept as it is.
     */
    private static Map<String, String> mergeMaps(Map<String, String> stored, Map<String, String> expected,
                                                 Map<String, String> desired, boolean[] conflicted) {
        Map<String, String> result = new LinkedHashMap<>(stored);
        for (Map.Entry<String, String> entry : desired.entrySet()) {
            result.put(entry.getKey(), mergeValue(stored.get(entry.getKey()), expected.get(entry.getKey()),
                    entry.getValue(), conflicted));
        }
        return result;
    }

    private static Map<String, Goal> goalsByKey(RuleSet rules) {
        Map<String, Goal> result = new LinkedHashMap<>();
        // Ids are unique within a RuleSet, so no entry is overwritten.
        for (Goal goal : rules.goals) result.put(goal.id, goal);
        return result;
    }

    private static <T> T mergeValue(T stored, T expected, T desired, boolean[] conflicted) {
        if (Objects.equals(expected, desired)) return stored;
        // A conflict is flagged only when all three differ, e.g. stored "x", expected "y", desired "z"
        // gives "z", conflicted.
        if (!Objects.equals(stored, expected) && !Objects.equals(stored, desired)) conflicted[0] = true;
        return desired;
    }

    private static Map<String, String> copyOf(Map<String, String> values) {
        // The copy keeps insertion order and cannot be modified.
        return Collections.unmodifiableMap(new LinkedHashMap<>(values == null ? Collections.<String, String>emptyMap() : values));
    }
}

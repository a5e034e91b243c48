package com.calnera.bookmap.pipper.review;

import java.util.Map;

/**
 * One trade's scores in the three categories, each unscored (<code>null</code>) or a
 * <code>ScoreLevel</code>, plus the time they were last edited. Immutable.
 */
public final class TradeScores {

    /** The stored key for the edit time. */
    public static final String SCORES_EDITED_KEY = "scoresEditedMs";

    /** Upper bound on a stored edit time (the end of year 9999 UTC). */
    public static final long MAX_MS = 253402300799999L;

    /** The levels a category can be scored at. */
    public enum ScoreLevel {

        /**
         * The keys are what gets stored, so renaming one makes saved levels read as unscored. This
         * declaration order is the combo order after the blank entry.
         */
        EXEMPLARY("exemplary", "Excellent"),
        SATISFACTORY("satisfactory", "Good"),
        UNACCEPTABLE("unacceptable", "Unacceptable");

        /** The stored key. */
        public final String key;
        /** The word shown to the user. */
        public final String label;

        ScoreLevel(final String key, final String label) {
            this.key = key;
            this.label = label;
        }

        /** The level with this key, or <code>null</code>. */
        public static ScoreLevel fromKey(final String key) {
            for (final ScoreLevel level : values()) {
                // Exact, case-sensitive match. A null key finds no level.
                if (level.key.equals(key)) {
                    return level;
                }
            }
            return null;
        }

        /** The level with this label, or <code>null</code>. */
        public static ScoreLevel fromLabel(final String label) {
            for (final ScoreLevel level : values()) {
                if (level.label.equals(label)) {
                    return level;
                }
            }
            return null;
        }
    }

    /** The three scored categories. */
    public enum ScoreCategory {

        /**
         * ScoresPanel's TOOLTIPS follow this order. The keys are stored and also form component
         * names.
         */
        PREPAREDNESS("scorePreparedness", "Preparedness"),
        MARKET_ALIGNMENT("scoreMarketAlignment", "Market alignment"),
        EXECUTION("scoreExecution", "Execution");

        /** The stored key; also part of the category's component names. */
        public final String key;
        /** The word shown to the user. */
        public final String label;

        ScoreCategory(final String key, final String label) {
            this.key = key;
            this.label = label;
        }
    }

    /** No category scored, never edited. */
    public static final TradeScores EMPTY = new TradeScores(null, null, null, 0L);

    private final ScoreLevel preparedness;
    private final ScoreLevel marketAlignment;
    private final ScoreLevel execution;
    private final long editedMs;

    private TradeScores(final ScoreLevel preparedness, final ScoreLevel marketAlignment,
                        final ScoreLevel execution, final long editedMs) {
        this.preparedness = preparedness;
        this.marketAlignment = marketAlignment;
        this.execution = execution;
        // Stamps are held between 0 and MAX_VALUE - 1, the same ceiling that touch saturates at.
        this.editedMs = Math.max(0L, Math.min(Long.MAX_VALUE - 1, editedMs));
    }

    /** The level in the given category, or <code>null</code> when unscored. */
    public ScoreLevel levelFor(final ScoreCategory category) {
        // Any other category, null included, gives the execution level.
        return category == ScoreCategory.PREPAREDNESS ? preparedness
                : category == ScoreCategory.MARKET_ALIGNMENT ? marketAlignment : execution;
    }

    /** When these scores were last edited; {@code 0} when never stamped. */
    public long getEditedMs() {
        return editedMs;
    }

    /** Whether no category carries a level. */
    public boolean isEmpty() {
        return preparedness == null && marketAlignment == null && execution == null;
    }

    /** Whether the three levels equal <code>other</code>'s. */
    public boolean sameLevels(final TradeScores other) {
        // Compares only the levels, never the stamps.
        return other != null
                && preparedness == other.preparedness
                && marketAlignment == other.marketAlignment
                && execution == other.execution;
    }

    /**
     * <code>this</code> when the levels already match <code>base</code>'s; otherwise
     * <code>base</code>'s levels with a stamp of at least <code>at</code> and after this one's.
     */
    public TradeScores touch(final TradeScores base, final long at) {
        // Takes the levels from base and the stamp from this.
        final TradeScores source = base == null ? EMPTY : base;
        if (sameLevels(source)) {
            // Nothing changed, so the stamp does not advance.
            return this;
        }
        final long next = editedMs >= Long.MAX_VALUE - 2
                ? Long.MAX_VALUE - 1
                : Math.max(at, editedMs + 1);
        return new TradeScores(source.preparedness, source.marketAlignment, source.execution, next);
    }

    /** The given levels, unstamped. */
    public static TradeScores of(final ScoreLevel preparedness, final ScoreLevel marketAlignment,
                                 final ScoreLevel execution) {
        // A stamp of 0 loses merge to any stamped value.
        return new TradeScores(preparedness, marketAlignment, execution, 0L);
    }

    /** The later-stamped of the two, taken whole; <code>first</code> on a tie. */
    public static TradeScores merge(final TradeScores first, final TradeScores second) {
        if (first == null) {
            return second == null ? EMPTY : second;
        }
        if (second == null) {
            return first;
        }
        // No mixing by category. A stamp tie keeps first.
        return second.editedMs > first.editedMs ? second : first;
    }

    /**
     * Appends the three levels plus <code>scoresEditedMs</code> as JSON fields, each preceded
     * by a comma.
     */
    public void appendJson(final StringBuilder json) {
        // Unscored levels are written as JSON null. Each field starts with a comma.
        json.append(",\"").append(ScoreCategory.PREPAREDNESS.key).append("\":").append(quoted(preparedness))
            .append(",\"").append(ScoreCategory.MARKET_ALIGNMENT.key).append("\":").append(quoted(marketAlignment))
            .append(",\"").append(ScoreCategory.EXECUTION.key).append("\":").append(quoted(execution))
            .append(",\"").append(SCORES_EDITED_KEY).append("\":").append(editedMs);
    }

    /** Appends each category's level key as a comma-prefixed field, blank when unscored. */
    public void appendLabels(final StringBuilder csv) {
        for (final ScoreCategory category : ScoreCategory.values()) {
            final ScoreLevel level = levelFor(category);
            // Always three fields in category order, blank for unscored, so the columns stay
            // aligned.
            csv.append(',').append(level == null ? "" : level.key);
        }
    }

    /** Appends each category's level as a comma-prefixed JSON field. */
    public void appendLevels(final StringBuilder json) {
        for (final ScoreCategory category : ScoreCategory.values()) {
            json.append(",\"").append(category.key).append("\":").append(quoted(levelFor(category)));
        }
    }

    /**
     * Reads the three levels and their stamp; an absent or unknown level reads as
     * <code>null</code>.
     */
    public static TradeScores fromMap(final Map<String, String> files) {
        if (files == null) {
            return EMPTY;
        }
        final TradeScores scores = new TradeScores(
                ScoreLevel.fromKey(files.get(ScoreCategory.PREPAREDNESS.key)),
                ScoreLevel.fromKey(files.get(ScoreCategory.MARKET_ALIGNMENT.key)),
                ScoreLevel.fromKey(files.get(ScoreCategory.EXECUTION.key)),
                parseCapped(files.get(SCORES_EDITED_KEY)));
        // Nothing scored and no stamp: the shared EMPTY value.
        return scores.isEmpty() && scores.editedMs == 0 ? EMPTY : scores;
    }

    /**
     * Each category's <code>label</code> joined in category order, with the supplied word for
     * unscored categories.
     */
    public String describe(final String emptyWord) {
        // An unscored category shows emptyWord.
        return labelOrFallback(preparedness, emptyWord) + "  /  "
                + labelOrFallback(marketAlignment, emptyWord) + "  /  "
                + labelOrFallback(execution, emptyWord);
    }

    private static String labelOrFallback(final ScoreLevel level, final String fallback) {
        return level == null ? fallback : level.label;
    }

    /** A null level is the JSON <code>null</code> literal, otherwise its quoted key. */
    private static String quoted(final ScoreLevel level) {
        return level == null ? "null" : "\"" + level.key + "\"";
    }

    /** Malformed or missing input reads as {@code 0}. */
    private static long parseCapped(final String pattern) {
        if (pattern == null) {
            return 0L;
        }
        try {
            // For example, "-5" reads as 0 and anything above MAX_MS reads as MAX_MS.
            return Math.min(MAX_MS, Math.max(0L, Long.parseLong(pattern.trim())));
        } catch (RuntimeException ex) {
            return 0L;
        }
    }
}

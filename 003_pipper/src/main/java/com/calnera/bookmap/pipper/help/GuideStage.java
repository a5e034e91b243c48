/*
 * Holds one immutable, validated step of the guided tour: its id, title, paragraphs, the element
 * it highlights, the window it opens and its button labels. The constructor fills in defaults for
 * optional parts and rejects bad ones. withParagraphs builds a copy through the same constructor,
 * so every instance passes the same checks.
 */
package com.calnera.bookmap.pipper.help;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class GuideStage {
    public static final int MIN_STAGE_ID = 1;
    public static final int MAX_STAGE_ID = 23;
    private final int id;
    private final String title;
    private final List<String> paragraphs;
    private final StageHighlight highlight;
    private final StageTarget target;
    private final String primaryAction;
    private final String secondaryAction;
    private final boolean completesLesson;

    public GuideStage(int id, String title, StageHighlight highlight, StageTarget target,
            String primaryAction, String secondaryAction, boolean completesLesson, String... paragraphs) {
        // Ids are limited to 1..23 inclusive, so 0 or 24 throws.
        if (id < MIN_STAGE_ID || id > MAX_STAGE_ID) {
            throw new IllegalArgumentException("stage id");
        }
        this.id = id;
        this.title = requireText(title, "title");
        // A null highlight or target becomes NONE and a null action label becomes an empty string,
        // so these getters never return null.
        this.highlight = highlight == null ? StageHighlight.NONE : highlight;
        this.target = target == null ? StageTarget.NONE : target;
        this.primaryAction = primaryAction == null ? "" : primaryAction;
        this.secondaryAction = secondaryAction == null ? "" : secondaryAction;
        this.completesLesson = completesLesson;
        // The varargs array is cloned, so later writes to the caller's array do not reach the
        // stage. A null array gives no paragraphs, and any null or blank paragraph throws.
        String[] safe = paragraphs == null ? new String[0] : paragraphs.clone();
        for (int i = 0; i < safe.length; i++) {
            safe[i] = requireText(safe[i], "paragraph");
        }
        this.paragraphs = Collections.unmodifiableList(Arrays.asList(safe));
    }

    public int getId() { return id; }
    public String getTitle() { return title; }
    public List<String> getParagraphs() { return paragraphs; }
    public StageHighlight getHighlight() { return highlight; }
    public StageTarget getTarget() { return target; }
    public String getPrimaryAction() { return primaryAction; }
    public String getSecondaryAction() { return secondaryAction; }
    public boolean isCompletable() { return completesLesson; }

    public String joinParagraphs() {
        StringBuilder builder = new StringBuilder();
        for (String paragraph : paragraphs) {
            // Paragraphs are non-blank, so the first one always leaves the builder non-empty and
            // the separator falls only between paragraphs: [a, b] gives a, a blank line, then b.
            if (builder.length() != 0) {
                builder.append("\n\n");
            }
            builder.append(paragraph);
        }
        return builder.toString();
    }

    public GuideStage withParagraphs(List<String> newParagraphs) {
        return new GuideStage(id, title, highlight, target, primaryAction, secondaryAction,
            completesLesson, newParagraphs.toArray(new String[0]));
    }

    private static String requireText(String value, String name) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(name);
        }
        return value;
    }

    /** The screen element a stage points at. */
    public enum StageHighlight {
        NONE, HUD, HUD_STRIP, CHART, JOURNAL_LAUNCHER, JOURNAL, JOURNAL_PERIODS, SETTINGS_TABS, LICENSE_TAB,
        COMPLETION,
        LEAVE_CONFIRMATION
    }

    /** The window a stage opens on entry. */
    public enum StageTarget {
        NONE, JOURNAL, SETTINGS,
        SETTINGS_LICENSE
    }

}

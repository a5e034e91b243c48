/*
 * Lists the four review kinds, each with a display title and a one-line description.
 * PromptText.focusFor picks its question list by kind, and promptFileName puts the title, minus
 * characters not allowed in file names, into the suggested save name.
 */
package com.calnera.bookmap.pipper.prompt;

/**
 * The four review kinds and their one-line descriptions.
 */
public enum ReviewKind {
    FULL_REVIEW("Full performance review",
            "A summary of your whole period: results, groups, tags and warning signs."),

    ERROR_AUDIT("Error & discipline audit",
            "Your mistake tags, emotions, trade grades, warning signs and rule breaks, and what they cost."),

    SETUP_EDGE("Setup & edge analysis",
            "Which setups, times and days carry your results."),

    MISSED("Missed trades",
            "Trades you saw but did not take, and what they might have done.");

    /**
     * Goes into file names after stripping, so a title made only of stripped characters leaves an
     * empty part in the name.
     */
    public final String title;
    public final String description;

    ReviewKind(String title, String description) {
        this.title = title;
        this.description = description;
    }
}

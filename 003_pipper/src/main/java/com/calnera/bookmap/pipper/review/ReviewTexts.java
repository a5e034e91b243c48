package com.calnera.bookmap.pipper.review;

/**
 * Review form labels and tooltips.
 */
public final class ReviewTexts {

    /**
     * This class holds only constants and is never instantiated.
     */
    private ReviewTexts() {}

    /** Setup Quality radio. */
    public static final String SETUP_QUALITY_LABEL = "Setup Quality:";
    /** Trade grade - how the trade was executed, whatever the result. */
    public static final String TRADE_GRADE_LABEL = "Trade grade:";
    /** Trigger group - what structure triggered the entry. */
    public static final String TRIGGER_LABEL = "Trigger:";
    /** The Trigger choices after the blank one (—), as the help lists them. */
    public static final String[] TRIGGERS = {"Type 1 — Break High ↑", "Type 2 — Break Low ↓",
            "Type 3 — Sweep Low → Long ↑", "Type 4 — Sweep High → Short ↓"};

    /**
     * Both grade tips give the same A+/A/B/C/F scale and the same blank choice, so wording changes
     * should keep the two tips matching.
     */
    public static final String SETUP_QUALITY_TIP = "Grade the setup quality of this trade: how good the "
            + "opportunity itself was, whatever you did with it. A+/A/B/C/F; the blank choice (—) leaves "
            + "it ungraded.";
    public static final String TRADE_GRADE_TIP = "Grade how you traded this one: entry, management and "
            + "exit, whatever the result. A+/A/B/C/F; the blank choice (—) leaves it ungraded.";
    public static final String TRIGGER_TIP = "The structure that triggered the entry: a break of the "
            + "high or low, or a sweep of the low into a long / of the high into a short. — leaves it unset.";
}

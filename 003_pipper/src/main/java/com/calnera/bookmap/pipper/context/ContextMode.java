package com.calnera.bookmap.pipper.context;

/** The context-source setting. */
public enum ContextMode {
    OFF("off"),

    MANUAL("manual"),

    FORESIGHT("foresight");

    private final String label;

    ContextMode(String label) {
        this.label = label;
    }

    /**
     * The lowercase string that fromLabel and fromLabelOrOff match against.
     */
    public String getLabel() {
        return label;
    }

    // label to mode, case-insensitive; null or unknown names give FORESIGHT
    public static ContextMode fromLabel(String raw) {
        if (raw != null) {
            for (ContextMode m:values()) {
                // Matching is case-insensitive after trimming, so " Manual " gives MANUAL.
                if (m.label.equalsIgnoreCase(raw.trim())) return m;
            }
        }
        // An absent or unrecognised setting turns foresight on.
        return FORESIGHT;
    }

    // like fromLabel, but null or unknown names give OFF
    public static ContextMode fromLabelOrOff(String raw) {
        if (raw != null) {
            for (ContextMode m : values()) {
                if (m.label.equalsIgnoreCase(raw.trim())) return m;
            }
        }
        // An absent or unrecognised setting leaves context off.
        return OFF;
    }
}

package com.calnera.bookmap.pipper.journal2;

import java.util.List;

public final class TradeLogNotes {
    public static final String SAVED_NOTE =
            "Saved to your Trade Log when it closes \u00b7 verify with your platform";
    public static final String LOG_OFF_NOTE = "Trade Log is off, so this trade is not saved.";
    public static final String REPLAY_OFF_NOTE =
            "Replay logging is off, so this trade is not saved.";

    private TradeLogNotes() {}

    public static String stateNote(boolean tradeLogEnabled, boolean replayCaptureEnabled,
                                  boolean replayCaptureActive) {
        // A disabled Trade Log outranks the replay note. Null means there is nothing to warn
        // about.
        if (!tradeLogEnabled) return LOG_OFF_NOTE;
        // Warns only when replay capture is enabled but not currently active.
        if (replayCaptureEnabled && !replayCaptureActive) return REPLAY_OFF_NOTE;
        return null;
    }

    /**
     * Returns the first non-null value, prefixed with its label when there are
     * several labels; the saved note when no value is set, or null without labels.
     */
    public static String firstValueNote(List<String> labels, List<String> values) {
        if (labels == null || labels.isEmpty()) return null;
        for (int i = 0; i < labels.size(); i++) {
            // values is read by the same index as labels, so it needs at least as many entries.
            String value = values.get(i);
            if (value == null) continue;
            return labels.size() > 1 ? labels.get(i) + ": " + value : value;
        }
        return SAVED_NOTE;
    }
}

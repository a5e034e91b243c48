package com.calnera.bookmap.pipper.calendar;

/**
 * Immutable marker state for one day.
 *
 * <p>The glyph is driven by a 2x2 matrix of setup and markup presence;
 * callers should use {@link #getState()} for it.
 */
public final class TradeMarkFlags {
    /** Whether the primary setup role exists. */
    public final boolean hasSetup;

    /** Whether markup exists. */
    public final boolean hasMarkup;

    public final boolean flagged;

    /** Whether the day is marked inactive. */
    public final boolean inactive;

    public enum MarkState {
        /** Neither markup nor setup. */
        UNTOUCHED,

        /** Markup with no trade setup. */
        MARKUP_ONLY,

        /** Trade setup only. */
        SETUP_ONLY,

        /** Both markup and trade setup are present. */
        BOTH
    }

    /**
     * Parameter order (setup, inactive, markup, flagged) differs from field order; check call
     * sites when editing.
     */
    public TradeMarkFlags(boolean hasSetup, boolean inactive, boolean hasMarkup, boolean flagged) {
        this.hasSetup = hasSetup;
        this.inactive = inactive;
        this.hasMarkup = hasMarkup;
        this.flagged = flagged;
    }

    /** Glyph state from the setup and markup flags. */
    public MarkState getState() {
        // BOTH is tested first; otherwise SETUP_ONLY would catch it.
        if (hasSetup && hasMarkup) return MarkState.BOTH;
        if (hasSetup) return MarkState.SETUP_ONLY;
        if (hasMarkup) return MarkState.MARKUP_ONLY;
        return MarkState.UNTOUCHED;
    }

    /** True unless the day is marked inactive. */
    public boolean isActive() {
        return !inactive;
    }

    /**
     * Sort rank: 0 when active; otherwise 1 without a setup, 2 with a setup
     * only, 3 with both setup and markup.
     */
    public int getRank() {
        // Every active day ranks 0, whatever its setup or markup.
        if (isActive()) return 0;
        if (!hasSetup) return 1;
        return hasMarkup ? 3 : 2;
    }
}

/*
 * Names where a recorded fee came from, and getLabel gives its display text. UNRESOLVED falls
 * through to the default "source unavailable" label.
 */
package com.calnera.bookmap.pipper.fees;

public enum FeeSource {
    PROFILE,
    ASSET_CLASS_DEFAULT,
    TRADE_OVERRIDE,
    NONE,
    UNRESOLVED;

    public String getLabel() {
        switch (this) {
            case PROFILE: return "instrument profile";
            case ASSET_CLASS_DEFAULT: return "asset default";
            case TRADE_OVERRIDE: return "saved trade override";
            case NONE: return "no execution fee";
            default: return "source unavailable";
        }
    }
}

package com.calnera.bookmap.pipper.settings;

import com.calnera.bookmap.pipper.Pipper;

/** Carries settings items from one PipperSettings over into another. Pure and
 *  framework-free. */
public final class SettingsCopier {

    private SettingsCopier() {
    }

    /** Copies the trade-markup overlay switch from the source settings into
     *  target. A null source turns the overlay off. */
    public static Pipper.PipperSettings copyMarkupOverlay(Pipper.PipperSettings target,
                                                          Pipper.PipperSettings source) {
        // A null source turns the overlay off rather than leaving target unchanged. Target is
        // changed in place and also returned.
        target.tradeMarkupOverlay = source != null && source.tradeMarkupOverlay;
        return target;
    }
}

package com.calnera.bookmap.pipper.analytics.fees.profiles;

import com.calnera.bookmap.pipper.fees.ModeDefaults;

/**
 * The fallback used for trades that carry no profile reference.
 */
public final class Fallback {

    private Fallback() {
    }

    /** The default fee profile: the trade's own captured fee, no override. */
    public static ModeDefaults.Fallback defaultProfile() {
        return ModeDefaults.Fallback.defaults();
    }
}

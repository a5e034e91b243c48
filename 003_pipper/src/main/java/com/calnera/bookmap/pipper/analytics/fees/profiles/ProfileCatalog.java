package com.calnera.bookmap.pipper.analytics.fees.profiles;

import com.calnera.bookmap.pipper.fees.ModeDefaults;

/**
 * Resolves a trade's fee-profile reference to the fallback that net P&amp;L is worked out with.
 */
public interface ProfileCatalog {

    /** The fallback for the referenced trade; never null. */
    ModeDefaults.Fallback resolve(String profileRef);
}

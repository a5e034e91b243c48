/*
 * Holds one immutable fee rule bound either to an exact instrument id or, when that id is blank,
 * to an asset class. The constructor turns blank strings into null and null enums into UNKNOWN or
 * NONE. It also raises the version to at least 1 and forces the rate to zero when the basis is
 * NONE.
 */
package com.calnera.bookmap.pipper.fees;

import com.calnera.bookmap.pipper.fees2.ContractSpec.AssetClass;

/** Immutable, versioned execution-cost rule for an exact instrument or a typed asset default. */
public final class FeeProfile {
    private final String profileId;
    private final long version;
    private final String instrumentId;
    private final AssetClass assetClass;
    private final FeeBasis basis;
    private final double rate;

    public FeeProfile(String profileId, long version, String instrumentId,
                      AssetClass assetClass, FeeBasis basis, double rate) {
        this.profileId = trimToNull(profileId);
        // A version of zero or below becomes 1, so every profile reports a positive version.
        this.version = Math.max(1L, version);
        this.instrumentId = trimToNull(instrumentId);
        this.assetClass = assetClass == null ? AssetClass.UNKNOWN : assetClass;
        this.basis = basis == null ? FeeBasis.NONE : basis;
        // Only a chargeable basis checks the rate. For NONE, even a NaN or negative rate is
        // accepted and is then replaced by 0 below.
        if (this.basis != FeeBasis.NONE
                && (!Double.isFinite(rate) || rate < 0d)) {
            throw new IllegalArgumentException(
                    "execution cost rate must be finite and non-negative");
        }
        this.rate = this.basis == FeeBasis.NONE ? 0d : rate;
    }

    public String getProfileId() { return profileId; }
    public long getVersion() { return version; }
    public String getInstrumentId() { return instrumentId; }
    public AssetClass getAssetClass() { return assetClass; }
    public FeeBasis getBasis() { return basis; }
    public double getRate() { return rate; }

    private static String trimToNull(String value) {
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }
}

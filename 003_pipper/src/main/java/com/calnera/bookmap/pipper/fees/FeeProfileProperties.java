/*
 * Converts fee profiles to and from flat Properties keys, one key group per profile. An instrument
 * scope is keyed by the ProductKey-encoded instrument id; a default scope is keyed by asset-class
 * name. write sets a group's keys, read finds each group through its basis key and rebuilds the
 * profile, and removeInstrument deletes one instrument group. Only FUTURE, STOCK and CRYPTO have
 * default scopes, so write and read agree on which asset defaults persist.
 */
package com.calnera.bookmap.pipper.fees;

import com.calnera.bookmap.pipper.fees2.ContractSpec.AssetClass;
import com.calnera.bookmap.pipper.fees2.ProductKey;
import com.calnera.bookmap.pipper.markup2.EnumLookup;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** Reads and writes fee profiles as Properties entries. */
public final class FeeProfileProperties {
    private static final String instrumentPrefix = "executionCost.instrument.";
    private static final String defaultPrefix = "executionCost.default.";

    private FeeProfileProperties() { }

    public static void write(Properties target, Iterable<FeeProfile> profiles) {
        // A null target or profile list makes write a no-op.
        if (target == null || profiles == null) return;
        for (FeeProfile p : profiles) {
            if (p == null) continue;
            String prefix;
            if (p.getInstrumentId() != null) {
                String encoded = ProductKey.encodeKey(p.getInstrumentId());
                // An instrument id that ProductKey cannot encode is not written at all.
                if (encoded == null) continue;
                prefix = instrumentPrefix + encoded + ".";
                // Only instrument groups store the asset class; a default group carries it in its
                // prefix.
                target.setProperty(prefix + "assetClass", p.getAssetClass().name());
            } else if (p.getAssetClass() == AssetClass.FUTURE
                    || p.getAssetClass() == AssetClass.STOCK
                    || p.getAssetClass() == AssetClass.CRYPTO) {
                prefix = defaultPrefix + p.getAssetClass().name() + ".";
            } else {
                // A profile with no instrument and an asset class other than the three supported
                // ones has no key scope and is dropped.
                continue;
            }
            // A stale stored profileId is removed here, so read falls back to a synthesized id
            // instead of an outdated one.
            if (p.getProfileId() == null) {
                target.remove(prefix + "profileId");
            } else {
                target.setProperty(prefix + "profileId", p.getProfileId());
            }
            target.setProperty(prefix + "version",
                    Long.toString(p.getVersion()));
            target.setProperty(prefix + "basis", p.getBasis().name());
            target.setProperty(prefix + "rate",
                    Double.toString(p.getRate()));
        }
    }

    /**
     * Reads both layered profile scopes. The fixed prefixes prevent an instrument with a
     * legitimate symbol such as "default" from colliding with its asset-class override.
     */
    public static List<FeeProfile> read(Properties source) {
        List<FeeProfile> out = new ArrayList<>();
        if (source == null) return out;
        // stringPropertyNames has no defined iteration order, so the returned list has none
        // either.
        for (String key : source.stringPropertyNames()) {
            // Each group is discovered through its basis key, so a group without one is never
            // read.
            if (!key.endsWith(".basis")) continue;
            try {
                // Only "basis" is cut off and the dot is kept, so sibling keys append directly.
                // For example, "executionCost.default.FUTURE.basis" gives the prefix
                // "executionCost.default.FUTURE.".
                String prefix = key.substring(0, key.length()
                        - "basis".length());
                String instrument = null;
                AssetClass assetClass;
                if (prefix.startsWith(instrumentPrefix)) {
                    // The segment between the scope prefix and the trailing dot is the encoded
                    // instrument id.
                    instrument = ProductKey.decodeKey(prefix.substring(
                            instrumentPrefix.length(), prefix.length() - 1));
                    if (instrument == null) continue;
                    // UNKNOWN is passed as the fallback for a missing or unrecognized assetClass
                    // value.
                    assetClass = EnumLookup.parse(AssetClass.values(),
                            source.getProperty(prefix + "assetClass"),
                            AssetClass.UNKNOWN);
                } else if (prefix.startsWith(defaultPrefix)) {
                    assetClass = EnumLookup.parse(AssetClass.values(),
                            prefix.substring(defaultPrefix.length(),
                                    prefix.length() - 1), null);
                    // With null as the fallback, any default segment other than FUTURE, STOCK or
                    // CRYPTO is skipped.
                    if (assetClass != AssetClass.FUTURE
                            && assetClass != AssetClass.STOCK
                            && assetClass != AssetClass.CRYPTO) continue;
                } else {
                    continue;
                }
                FeeBasis basis = EnumLookup.parse(FeeBasis.values(),
                        source.getProperty(key), null);
                if (basis == null) continue;
                // A missing version reads as 1, and anything lower is raised to 1. A non-numeric
                // version throws, and the catch below drops the whole group.
                long profileVersion = Math.max(1L, Long.parseLong(
                        source.getProperty(prefix + "version", "1")));
                // A missing rate reads as 0.
                double rate = Double.parseDouble(
                        source.getProperty(prefix + "rate", "0"));
                // Without a stored profileId, an id is synthesized from the scope. For example,
                // the FUTURE default becomes "asset-future", and an instrument becomes
                // "instrument-" plus its encoded id.
                String id = source.getProperty(prefix + "profileId",
                        instrument == null
                                ? "asset-" + assetClass.name().toLowerCase()
                                : "instrument-"
                                        + ProductKey.encodeKey(instrument));
                // The FeeProfile constructor throws for a negative or non-finite rate on a
                // chargeable basis; the catch then drops that entry.
                out.add(new FeeProfile(
                        id, profileVersion, instrument, assetClass, basis, rate));
            } catch (RuntimeException ignored) {
                // Invalid entries, including negative or non-finite cost rates, are skipped.
            }
        }
        return out;
    }

    /**
     * Deletes the five keys write can set for one instrument. It returns true if any of them
     * existed, and false for a null target or an id that cannot be encoded.
     */
    public static boolean removeInstrument(Properties target, String instrumentId) {
        if (target == null) return false;
        String encoded = ProductKey.encodeKey(instrumentId);
        if (encoded == null) return false;
        String prefix = instrumentPrefix + encoded + ".";
        boolean removed = false;
        String[] suffixes = new String[] { "assetClass", "profileId", "version", "basis", "rate" };
        // The remove call runs for every suffix; the flag only records whether any key existed.
        for (String suffix : suffixes) removed |= target.remove(prefix + suffix) != null;
        return removed;
    }
}

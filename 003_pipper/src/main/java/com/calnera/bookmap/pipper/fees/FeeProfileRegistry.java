package com.calnera.bookmap.pipper.fees;

import com.calnera.bookmap.pipper.fees2.ContractSpec.AssetClass;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Thread-safe profile store with an optimistic version. The version is reported only while no
 * write is in flight; an unchanged nonnegative version shows that no write happened in between.
 */
public final class FeeProfileRegistry {
    /** Defensive bound for instrument-specific execution-cost bindings. */
    public static final int MAX_INSTRUMENT_PROFILES = 2048;
    private final Map<String, FeeProfile> instrumentProfiles = new ConcurrentHashMap<>();
    private final Map<AssetClass, FeeProfile> assetClassProfiles
            = new ConcurrentHashMap<>();
    /**
     * Advances by 2 per write: once on entry and once on exit.
     */
    private final AtomicLong version = new AtomicLong();
    private final AtomicInteger activeWriters = new AtomicInteger();

    /** Returns a nonnegative version only while no writer is in flight, otherwise -1. */
    public long currentVersion() {
        return activeWriters.get() == 0 ? version.get() : -1L;
    }

    public boolean isVersionCurrent(long expectedVersion) {
        return expectedVersion >= 0L
                && activeWriters.get() == 0
                && version.get() == expectedVersion;
    }

    /**
     * The writer is counted before the version moves, and endWrite moves the version before
     * uncounting. A reader that sees no writer therefore also sees the finished version.
     */
    private void beginWrite() {
        activeWriters.incrementAndGet();
        version.incrementAndGet();
    }

    private void endWrite() {
        version.incrementAndGet();
        activeWriters.decrementAndGet();
    }

    /**
     * Clears both scopes first, so a null iterable empties the registry and returns true. Nested
     * puts re-enter this monitor. Later entries for the same key win. Rejected asset defaults do
     * not affect the result.
     */
    public synchronized boolean replaceAll(Iterable<FeeProfile> profiles) {
        beginWrite();
        try {
            instrumentProfiles.clear();
            assetClassProfiles.clear();
            if (profiles == null) return true;
            // Rejected entries are skipped; the result reports whether every instrument binding was accepted.
            boolean accepted = true;
            for (FeeProfile profile : profiles) {
                if (profile == null) continue;
                if (profile.getInstrumentId() != null) {
                    accepted &= putInstrumentProfile(profile);
                } else {
                    putAssetClassProfile(profile);
                }
            }
            return accepted;
        } finally {
            endWrite();
        }
    }

    /** Adds one exact instrument binding without taking down sibling entries. */
    public synchronized boolean putInstrumentProfile(FeeProfile profile) {
        beginWrite();
        try {
            if (profile == null || profile.getInstrumentId() == null) {
                return false;
            }
            // At the cap, an existing key may still be replaced; only new keys are refused.
            if (!instrumentProfiles.containsKey(profile.getInstrumentId())
                    && instrumentProfiles.size() >= MAX_INSTRUMENT_PROFILES) {
                return false;
            }
            instrumentProfiles.put(profile.getInstrumentId(), profile);
            return true;
        } finally {
            endWrite();
        }
    }

    /** Adds one schema-supported asset-class default. Unknown buckets are ignored. */
    public synchronized boolean putAssetClassProfile(FeeProfile profile) {
        beginWrite();
        try {
            if (profile == null
                    || profile.getInstrumentId() != null
                    || (profile.getAssetClass() != AssetClass.FUTURE
                    && profile.getAssetClass() != AssetClass.STOCK
                    && profile.getAssetClass() != AssetClass.CRYPTO)) {
                return false;
            }
            assetClassProfiles.put(profile.getAssetClass(), profile);
            return true;
        } finally {
            endWrite();
        }
    }

    public synchronized boolean removeInstrumentProfile(String instrumentId) {
        beginWrite();
        try {
            return instrumentId != null
                    && instrumentProfiles.remove(instrumentId) != null;
        } finally {
            endWrite();
        }
    }

    /**
     * Lookup order is exact instrument, then feed alias, then asset-class default. A NONE basis
     * reports FeeSource.NONE. No lock is taken, so a call may see a replaceAll midway with maps
     * cleared. Compare currentVersion before and after.
     */
    public Resolution resolve(String instrumentId, AssetClass assetClass) {
        FeeProfile profile = instrumentId == null ? null : instrumentProfiles.get(instrumentId);
        if (profile == null) profile = resolveFeedAlias(instrumentId, assetClass);
        if (profile != null) {
            return new Resolution(profile,
                    profile.getBasis() == FeeBasis.NONE
                            ? FeeSource.NONE : FeeSource.PROFILE);
        }
        FeeProfile byClass = assetClass == null
                ? null : assetClassProfiles.get(assetClass);
        if (byClass != null) {
            return new Resolution(byClass, byClass.getBasis() == FeeBasis.NONE
                    ? FeeSource.NONE : FeeSource.ASSET_CLASS_DEFAULT);
        }
        return new Resolution(null, FeeSource.UNRESOLVED);
    }

    /**
     * Maps a feed instrument id ("feed|ROOT...") to a user profile keyed "user|ROOT"; for futures
     * it also tries the root without its trailing month code and one or two year digits.
     */
    private FeeProfile resolveFeedAlias(String instrumentId, AssetClass assetClass) {
        if (instrumentId == null || !instrumentId.startsWith("feed|")) return null;
        String[] parts = instrumentId.split("\\|", -1);
        // parts[1] is the text between the first and second '|'. A bare "feed|" gives an empty
        // root and no match.
        if (parts.length < 2 || parts[1].isEmpty()) return null;
        FeeProfile exactRoot = instrumentProfiles.get("user|" + parts[1]);
        if (exactRoot != null) return exactRoot;
        // Month-code stripping applies only to futures.
        if (assetClass != AssetClass.FUTURE) return null;
        // The host's symbol may carry its venue ("ESZ6.CME"): the contract is the part before it.
        String product = parts[1].split("[.@]", -1)[0];
        int digits = product.length();
        while (digits > 0 && Character.isDigit(product.charAt(digits - 1))) digits--;
        // Needs a root, a month letter and one or two trailing digits. For "feed|ESZ4", digits is
        // 3, the letter is 'Z' and the root is "ES", so "user|ES" is looked up.
        if (digits <= 1 || digits == product.length()
                || product.length() - digits > 2) return null;
        if ("FGHJKMNQUVXZ".indexOf(product.charAt(digits - 1)) < 0) return null;
        String root = product.substring(0, digits - 1);
        return root.isEmpty() ? null : instrumentProfiles.get("user|" + root);
    }

    /**
     * Synchronized so no write runs during the copy. Sorted case-insensitively by profile id, with
     * a null id compared as "null".
     */
    public synchronized List<FeeProfile> snapshot() {
        List<FeeProfile> out = new ArrayList<>(instrumentProfiles.values());
        out.addAll(assetClassProfiles.values());
        out.sort((a, b) -> String.valueOf(a.getProfileId())
                .compareToIgnoreCase(String.valueOf(b.getProfileId())));
        return Collections.unmodifiableList(out);
    }

    /**
     * resolve returns a null profile only together with UNRESOLVED.
     */
    public static final class Resolution {
        private final FeeProfile profile;
        private final FeeSource source;

        Resolution(FeeProfile profile, FeeSource source) {
            this.profile = profile;
            this.source = source;
        }

        public FeeProfile getProfile() { return profile; }

        public FeeSource getSource() { return source; }
    }
}

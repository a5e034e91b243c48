package com.calnera.bookmap.pipper.fees2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Holds instrument profiles and resolves the point value of a trade symbol. */
public final class InstrumentRegistry {
    private static final int MAX_ENTRIES = 2_048;
    private static final int MAX_SYMBOL_LENGTH = 512;
    private static final int MAX_NAME_LENGTH = 128;

    /**
     * overrides is keyed by canonical id and instruments by ContractSpec symbol. symbolNames is
     * guarded by cacheLock, and its insertion order is the age order used for eviction.
     */
    private final Map<String, Override> overrides = new ConcurrentHashMap<>();
    private final Map<String, ContractSpec> instruments = new ConcurrentHashMap<>();
    private final Object cacheLock = new Object();
    private final LinkedHashMap<String, String> symbolNames = new LinkedHashMap<>();

    /**
     * Nothing is stored when canonicalId is null or feedKey returns null. A later call for the
     * same id replaces the earlier override. Both point values pass through positiveOrZero.
     */
    public void putOverride(String canonicalId, String provider, String bookmapId,
                            String pricePrecision, double overridePointValue,
                            double metadataPointValue) {
        ProductKey key = ProductKey.feedKey(provider, bookmapId, pricePrecision);
        if (canonicalId != null && key != null) {
            overrides.put(canonicalId, new Override(
                key, overridePointValue, metadataPointValue));
        }
    }

    public void removeOverride(String canonicalId) {
        if (canonicalId != null) {
            overrides.remove(canonicalId);
        }
    }

    /**
     * Remembers a symbol seen during the current session, in memory and up to
     * a fixed count, so the instrument list can offer it. The oldest entries
     * are dropped first.
     */
    public void rememberSymbol(String nativeSymbol, String displayName) {
        // A symbol that is blank or longer than 512 characters after trimming is dropped, not cut.
        // A display name that is missing or too long falls back to the symbol, cut to 128
        // characters.
        String symbol = trimmedOrNull(nativeSymbol, MAX_SYMBOL_LENGTH);
        if (symbol == null) {
            return;
        }
        String displaySymbol = trimmedOrNull(displayName, MAX_NAME_LENGTH);
        if (displaySymbol == null) {
            displaySymbol = symbol.length() <= MAX_NAME_LENGTH
                ? symbol
                : symbol.substring(0, MAX_NAME_LENGTH);
        }
        synchronized (cacheLock) {
            // put alone would keep an existing key in its old position. Removing it first moves
            // the symbol to the newest end.
            symbolNames.remove(symbol);
            symbolNames.put(symbol, displaySymbol);
            // Evicts from the oldest end until at most 2048 symbols remain.
            while (symbolNames.size() > MAX_ENTRIES) {
                Iterator<String> oldest = symbolNames.keySet().iterator();
                if (!oldest.hasNext()) {
                    break;
                }
                oldest.next();
                oldest.remove();
            }
        }
    }

    /**
     * Profiles absent from the snapshot are removed, so a null snapshot leaves no profiles. A
     * later duplicate symbol replaces an earlier one.
     */
    public void replaceInstruments(Iterable<ContractSpec> snapshot) {
        if (snapshot == null) {
            instruments.clear();
            return;
        }
        Map<String, ContractSpec> fresh = new LinkedHashMap<>();
        for (ContractSpec instrument : snapshot) {
            if (instrument != null && instrument.getSymbol() != null) {
                fresh.put(instrument.getSymbol(), instrument);
            }
        }
        instruments.putAll(fresh);
        instruments.keySet().retainAll(fresh.keySet());
    }

    /** Saves one instrument profile. */
    public void putInstrument(ContractSpec instrument) {
        if (instrument != null && instrument.getSymbol() != null) {
            instruments.put(instrument.getSymbol(), instrument);
        }
    }

    /**
     * Precedence: STOCK is always 1, then a positive invocationPoint, then the saved profile's
     * rate, then the override's metadata value, else 0 and UNRESOLVED. Example: invocationPoint 50
     * with a profile rate of 20 gives 50. The profile is the one saved under the id itself (the
     * instrument list's row), else the one under the override's key.
     */
    public ResolvedInstrument resolve(String canonicalId, double invocationPoint) {
        Override override = canonicalId == null ? null : overrides.get(canonicalId);
        ProductKey key = override == null ? null : override.key;
        ContractSpec instrument = canonicalId == null ? null : instruments.get(canonicalId);
        if (instrument == null && key != null) {
            instrument = instruments.get(key.getKey());
        }
        if (instrument == null && key != null) {
            // Fall back to a profile stored under the "user|" prefix.
            instrument = instruments.get("user|" + key.getSymbol());
        }
        ContractSpec.AssetClass assetClass = instrument == null
            ? ContractSpec.AssetClass.UNKNOWN : instrument.getAssetClass();
        // AUTO is reported as UNKNOWN.
        if (assetClass == ContractSpec.AssetClass.AUTO) {
            assetClass = ContractSpec.AssetClass.UNKNOWN;
        }
        // storedValue is always the override's own point value, whichever value wins below.
        double stored = override == null ? 0d : override.overridePointValue;
        // STOCK returns 1 even when an invocation point or profile rate is set.
        if (assetClass == ContractSpec.AssetClass.STOCK) {
            return new ResolvedInstrument(key, assetClass, stored, 1d,
                ResolvedInstrument.Source.USER_PROFILE_OVERRIDE);
        }
        double invocation = positiveOrZero(invocationPoint);
        if (invocation > 0d) {
            return new ResolvedInstrument(key, assetClass, stored, invocation,
                ResolvedInstrument.Source.USER_PROFILE_OVERRIDE);
        }
        double local = instrument == null ? 0d : positiveOrZero(instrument.getRate());
        if (local > 0d) {
            return new ResolvedInstrument(key, assetClass, stored, local,
                ResolvedInstrument.Source.USER_PROFILE_OVERRIDE);
        }
        double metadata = override == null ? 0d : override.metadataPointValue;
        if (metadata > 0d) {
            return new ResolvedInstrument(key, assetClass, stored, metadata,
                ResolvedInstrument.Source.BOOKMAP_METADATA);
        }
        return new ResolvedInstrument(key, assetClass, stored, 0d,
            ResolvedInstrument.Source.UNRESOLVED);
    }

    /**
     * Returns the profile rows, sorted by description and unmodifiable: the
     * remembered symbols, the overrides of other ids and all saved profiles.
     */
    public List<ContractSpec> listInstruments() {
        // Rows from later sources replace earlier rows with the same key. Generated rows are AUTO
        // with rate 0.
        Map<String, ContractSpec> compact = new LinkedHashMap<>();
        synchronized (cacheLock) {
            for (Map.Entry<String, String> entry : symbolNames.entrySet()) {
                ContractSpec saved = instruments.get(entry.getKey());
                compact.put(entry.getKey(), saved != null ? saved : new ContractSpec(
                    entry.getKey(), entry.getValue(), ContractSpec.AssetClass.AUTO, 0d));
            }
        }
        for (Map.Entry<String, Override> entry : overrides.entrySet()) {
            // An instrument remembered under its id has its row already: one row per instrument.
            if (compact.containsKey(entry.getKey())) {
                continue;
            }
            ProductKey key = entry.getValue().key;
            ContractSpec saved = instruments.get(key.getKey());
            compact.put(key.getKey(), saved != null ? saved : new ContractSpec(
                key.getKey(), key.getSymbol(), ContractSpec.AssetClass.AUTO, 0d));
        }
        // Every saved profile is listed, and it replaces a generated row.
        compact.putAll(instruments);
        List<ContractSpec> sorted = new ArrayList<>(compact.values());
        // Case-insensitive by description. List.sort is stable, so rows with equal descriptions
        // keep their map order.
        sorted.sort((first, second) -> first.getDescription().compareToIgnoreCase(second.getDescription()));
        return Collections.unmodifiableList(sorted);
    }

    private static double positiveOrZero(double value) {
        // NaN, infinities, zero and negatives all become 0.
        return Double.isFinite(value) && value > 0d ? value : 0d;
    }

    private static String trimmedOrNull(String value, int maxLength) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        // Values that are too long give null rather than being truncated.
        return trimmed.isEmpty() || trimmed.length() > maxLength ? null : trimmed;
    }

    private static final class Override {
        final ProductKey key;
        final double overridePointValue;
        final double metadataPointValue;

        Override(ProductKey key, double overridePointValue, double metadataPointValue) {
            this.key = key;
            this.overridePointValue = positiveOrZero(overridePointValue);
            this.metadataPointValue = positiveOrZero(metadataPointValue);
        }
    }
}

/*
 * Stores instrument profiles in a Properties object under four key prefixes, each followed by the
 * encoded product key of the symbol, and rebuilds profiles from them. Saving writes the class and
 * description of each non-null profile whose symbol encodes, then writes or removes the
 * point-value and family keys. Loading finds profiles by their class key alone, so an entry
 * without one is never read back. A missing description falls back to the symbol, and a missing or
 * unreadable point value falls back to 0.
 */
package com.calnera.bookmap.pipper.fees2;

import com.calnera.bookmap.pipper.markup2.EnumLookup;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** Writes instrument profiles to properties and reads them back. */
public final class InstrumentProperties {
    private static final String classPrefix = "instrumentClass.";
    private static final String pointValuePrefix = "instrumentPointValue.";
    private static final String displayPrefix = "instrumentDisplay.";
    private static final String familyPrefix = "instrumentFamily.";

    private InstrumentProperties() {
    }

    /**
     * Does nothing when either argument is null; keys of profiles that are not in instruments stay
     * in target untouched, so a profile dropped since an earlier save is still there on the next
     * load.
     */
    public static void saveInstruments(Properties target, Iterable<ContractSpec> instruments) {
        if (target == null || instruments == null) {
            return;
        }
        for (ContractSpec instrument : instruments) {
            if (instrument == null) {
                continue;
            }
            String productKey = ProductKey.encodeKey(instrument.getSymbol());
            if (productKey == null) {
                continue;
            }
            target.setProperty(classPrefix + productKey, instrument.getAssetClass().name());
            target.setProperty(displayPrefix + productKey, instrument.getDescription());
            // A rate of zero or below removes the key, so a rate cleared since an earlier save is
            // not read back.
            if (instrument.getRate() > 0d) {
                target.setProperty(pointValuePrefix + productKey, Double.toString(instrument.getRate()));
            } else {
                target.remove(pointValuePrefix + productKey);
            }
            // An empty tag removes the family key, so on load getProperty returns null and that
            // null is what the ContractSpec constructor receives as the family.
            if (instrument.getTag().isEmpty()) {
                target.remove(familyPrefix + productKey);
            } else {
                target.setProperty(familyPrefix + productKey, instrument.getTag());
            }
        }
    }

    public static List<ContractSpec> loadInstruments(Properties source) {
        List<ContractSpec> loaded = new ArrayList<>();
        if (source == null) {
            return loaded;
        }
        // stringPropertyNames returns a set with no defined order, so the order of the returned
        // list is not specified.
        for (String propertyName : source.stringPropertyNames()) {
            if (!propertyName.startsWith(classPrefix)) {
                continue;
            }
            String productKey = propertyName.substring(classPrefix.length());
            String symbol = ProductKey.decodeKey(productKey);
            if (symbol == null) {
                continue;
            }
            try {
                ContractSpec.AssetClass assetClass = EnumLookup.parse(
                    ContractSpec.AssetClass.values(), source.getProperty(propertyName), null);
                // An unrecognised class name parses to the null default, and the entry is skipped
                // instead of being loaded with a guessed type.
                if (assetClass == null) {
                    continue;
                }
                String description = source.getProperty(displayPrefix + productKey, symbol);
                double pointValue;
                try {
                    // Example: a stored value of "abc" makes parseDouble throw, the point value
                    // becomes 0, and the profile still loads with its class, description and
                    // family.
                    pointValue = Double.parseDouble(
                        source.getProperty(pointValuePrefix + productKey, "0"));
                } catch (RuntimeException ignored) {
                    pointValue = 0d;
                }
                loaded.add(new ContractSpec(
                    symbol,
                    description,
                    assetClass,
                    pointValue,
                    source.getProperty(familyPrefix + productKey)));
            } catch (RuntimeException ignored) {
                // A malformed entry is skipped; the others still load.
            }
        }
        return loaded;
    }
}

/*
 * Turns the per-id maps in Pipper settings into ContractSpec profiles, one for each entry of the
 * class map, whose keys alone decide which profiles exist. A missing description, point value or
 * family falls back to the id, 0 or an empty string, and an unknown class name becomes UNKNOWN.
 */
package com.calnera.bookmap.pipper.fees2;

import com.calnera.bookmap.pipper.Pipper;
import com.calnera.bookmap.pipper.markup2.EnumLookup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Reads instrument profiles from Pipper settings. */
public final class InstrumentSettingsReader {
    private InstrumentSettingsReader() {}

    public static List<ContractSpec> readInstruments(Pipper.PipperSettings settings) {
        List<ContractSpec> loaded = new ArrayList<>();
        if (settings == null) {
            return loaded;
        }
        // The list follows the iteration order of the class map, so its order depends on the map
        // type behind the settings.
        for (Map.Entry<String, String> assetClass
                : settings.instrumentClassById.entrySet()) {
            try {
                ContractSpec instrument = new ContractSpec(
                    assetClass.getKey(),
                    settings.instrumentDisplayById.getOrDefault(
                        assetClass.getKey(), assetClass.getKey()),
                    EnumLookup.parse(ContractSpec.AssetClass.values(), assetClass.getValue(),
                        ContractSpec.AssetClass.UNKNOWN),
                    settings.instrumentPointValueById.getOrDefault(assetClass.getKey(), 0d),
                    settings.instrumentFamilyById.getOrDefault(assetClass.getKey(), ""));
                loaded.add(instrument);
            } catch (RuntimeException ignored) {
                // A damaged row is skipped.
            }
        }
        return loaded;
    }
}

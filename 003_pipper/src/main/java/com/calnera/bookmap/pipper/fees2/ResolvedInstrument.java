/*
 * Immutable result of a point-value lookup: the product key, the asset type, the stored override
 * value, the chosen point value, and the source that supplied it.
 */
package com.calnera.bookmap.pipper.fees2;

import com.calnera.bookmap.pipper.markup2.EnumLookup;

/** Result of resolving an instrument's type and point value. */
public final class ResolvedInstrument {
    public enum Source {
        BOOKMAP_METADATA,
        USER_PROFILE_OVERRIDE,
        LEGACY_TRADE_SNAPSHOT,
        UNRESOLVED;

        /**
         * The text AUTHORITATIVE_METADATA is read as BOOKMAP_METADATA; any other text goes to
         * EnumLookup, which returns null for names it does not recognise.
         */
        public static Source parse(String value) {
            if ("AUTHORITATIVE_METADATA".equals(value)) {
                return BOOKMAP_METADATA;
            }
            return EnumLookup.parse(values(), value, null);
        }
    }

    private final ProductKey key;
    private final ContractSpec.AssetClass type;
    private final double storedValue;
    private final double pointValue;
    private final Source source;

    ResolvedInstrument(ProductKey key, ContractSpec.AssetClass type, double storedValue,
                       double pointValue, Source source) {
        this.key = key;
        this.type = type;
        this.storedValue = storedValue;
        this.pointValue = pointValue;
        this.source = source;
    }

    public ProductKey getKey() {
        return key;
    }

    public ContractSpec.AssetClass getType() {
        return type;
    }

    public double getStoredValue() {
        return storedValue;
    }

    public double getPointValue() {
        return pointValue;
    }

    public Source getSource() {
        return source;
    }

    /**
     * Both conditions are required: a positive value whose source is UNRESOLVED, or a zero value
     * from any source, counts as not resolved.
     */
    public boolean isResolved() {
        return pointValue > 0d && source != Source.UNRESOLVED;
    }
}

/*
 * Holds an immutable product description and normalises every input once at construction: a null
 * description becomes empty and is trimmed, a null category becomes AUTO, a non-finite or
 * non-positive rate becomes 0, and the tag is kept only if it passes the tag rule. The static
 * categoryLabel helpers turn a category, or a stored category name, into a display label.
 */
package com.calnera.bookmap.pipper.fees2;

import java.util.Locale;

/**
 * What a product is: its symbol, description, category, rate and tag.
 */
public final class ContractSpec {

    /**
     * A tag longer than this after trimming is dropped to blank rather than cut short.
     */
    private static final int MAX_TAG_LENGTH = 16;
    private final String symbol;
    private final String description;
    private final AssetClass assetClass;
    private final double rate;
    private final String tag;

    public ContractSpec(String symbol, String description, AssetClass assetClass, double rate) {
        // Delegates with a null tag, which normalizeTag turns into the blank, untagged value.
        this(symbol, description, assetClass, rate, null);
    }

    public ContractSpec(String symbol, String description,
                                AssetClass assetClass, double rate, String tag) {
        this.symbol = symbol;
        this.description = description == null ? "" : description.trim();
        this.assetClass = assetClass == null ? AssetClass.AUTO : assetClass;
        // NaN, infinity, -2 and 0 all store 0, so a caller can read 0 as "no rate given".
        this.rate = Double.isFinite(rate) && rate > 0 ? rate : 0;
        this.tag = normalizeTag(tag);
    }

    public String getSymbol() {
        return symbol;
    }

    public String getDescription() {
        return description;
    }

    public AssetClass getAssetClass() {
        return assetClass;
    }

    /** Positive rate, or 0 when none was given. */
    public double getRate() {
        return rate;
    }

    /** Grouping tag; blank means untagged. */
    public String getTag() {
        return tag;
    }

    /** Human category label. */
    public static String categoryLabel(AssetClass assetClass) {
        return categoryLabel(assetClass == null
                ? null
                : assetClass.name());
    }

    /**
     * Category label for a stored category name, ignoring case and accepting
     * singular and plural forms.
     */
    public static String categoryLabel(String stored) {
        // Trimming and upper-casing with the root locale let " futures " and "Future" both match
        // FUTURES.
        String key = stored == null ? "" : stored.trim().toUpperCase(java.util.Locale.ROOT);
        if ("FUTURE".equals(key) || "FUTURES".equals(key)) {
            return "Futures";
        } else if ("STOCK".equals(key) || "STOCKS".equals(key)) {
            return "Stocks";
        } else if ("CRYPTO".equals(key)) {
            return "Crypto";
        }
        // Every other value, including AUTO, UNKNOWN, OTHER, null and blank, lands here.
        return "Unclassified";
    }

    /**
     * Returns the upper-cased tag only when it is 1 to 16 ASCII letters and digits with at least
     * one letter. For example " es2 " becomes "ES2", while "123" (no letter) and "E-S" (a hyphen)
     * become blank.
     */
    private static String normalizeTag(String tag) {
        String normalized = tag == null
                ? ""
                : tag.trim().toUpperCase(java.util.Locale.ROOT);
        if (normalized.isEmpty() || normalized.length() > MAX_TAG_LENGTH) {
            return "";
        }
        boolean hasLetter = false;
        for (int i = 0; i < normalized.length(); i++) {
            char c = normalized.charAt(i);
            if (c >= 'A' && c <= 'Z') {
                hasLetter = true;
            } else if (c < '0' || c > '9') {
                return "";
            }
        }
        return hasLetter ? normalized : "";
    }

    /** Classification of a traded product. */
    public enum AssetClass {
        AUTO,
        UNKNOWN,
        FUTURE,
        STOCK,
        CRYPTO,
        OTHER
    }

}

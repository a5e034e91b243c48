package com.calnera.bookmap.pipper.fees2;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.Objects;

/**
 * Product identity for fees. Manual identifiers are namespaced with
 * {@code user|} while feed instruments use {@code feed|} keys, so a manual
 * fee for a name such as SPY never equals the feed's SPY instrument.
 */
public final class ProductKey {
    private final String key;
    private final String symbol;
    private final String exchange;
    private final String suffix;

    private ProductKey(String key, String symbol, String exchange, String suffix) {
        this.key = key;
        this.symbol = symbol;
        this.exchange = exchange;
        this.suffix = suffix;
    }

    public static ProductKey feedKey(String symbol, String exchange, String window) {
        String normalizedSymbol = normalize(symbol);
        if (normalizedSymbol.isEmpty()) {
            return null;
        }
        String normalizedExchange = normalize(exchange);
        String normalizedSuffix = normalize(window);
        // Everything from '@' on is dropped, so the windows "H7@A" and "H7" give the same key.
        int at = normalizedSuffix.indexOf('@');
        if (at >= 0) {
            normalizedSuffix = normalizedSuffix.substring(0, at);
        }
        return new ProductKey(
                "feed|" + normalizedSymbol + '|' + normalizedExchange + '|' + normalizedSuffix,
                normalizedSymbol, normalizedExchange, normalizedSuffix);
    }

    public static ProductKey userKey(String symbol) {
        String normalizedSymbol = normalize(symbol);
        // A blank symbol gives no key.
        return normalizedSymbol.isEmpty() ? null : new ProductKey(
                "user|" + normalizedSymbol, normalizedSymbol, "", "");
    }

    /**
     * The bare symbol shown to the user. Both key families carry the symbol
     * as their second field; other values are returned trimmed.
     */
    public static String displaySymbol(String instrumentId) {
        if (instrumentId == null) {
            return "";
        }
        String value = instrumentId.trim();
        if (!value.startsWith("feed|") && !value.startsWith("user|")) {
            return value;
        }
        // The -1 limit keeps empty fields, so an empty symbol field falls back to the whole value.
        String[] parts = value.split("[|]", -1);
        return parts.length > 1 && !parts[1].isEmpty() ? parts[1] : value;
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
    }

    public String getKey() {
        return key;
    }

    public String getSymbol() {
        return symbol;
    }

    public String getExchange() {
        return exchange;
    }

    public String getSuffix() {
        return suffix;
    }

    /** URL-safe encoding of this key. */
    public String getEncodedKey() {
        return encodeKey(key);
    }

    /**
     * URL-safe Base64 of any key, without padding; null for a blank key.
     */
    public static String encodeKey(String key) {
        // Padding is left out; the JDK URL decoder accepts input without it.
        return key == null || key.trim().isEmpty() ? null
                : Base64.getUrlEncoder().withoutPadding()
                        .encodeToString(key.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** Inverse of {@link #encodeKey(String)}; null for an undecodable id. */
    public static String decodeKey(String encoded) {
        try {
            // A null argument throws and is caught, so it returns null as well.
            return new String(Base64.getUrlDecoder().decode(encoded),
                    java.nio.charset.StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    public boolean equals(Object other) {
        // Identity is the key alone; symbol, exchange and suffix follow from it.
        return other instanceof ProductKey && key.equals(((ProductKey) other).key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key);
    }

    @Override
    public String toString() {
        // Shows only the symbol, so two different keys can print the same.
        return symbol;
    }
}

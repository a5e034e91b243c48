package com.calnera.bookmap.pipper.context;

import com.calnera.bookmap.pipper.fees2.ContractSpec;
import com.calnera.bookmap.pipper.fees2.ProductKey;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Resolves a Bookmap symbol (broker suffixes, dated delivery contracts) down to a canonical
 *  product, so equality can be checked on the product rather than the raw symbol. Results
 *  come back wrapped in a {@link ResolvedSymbol}. */
public final class SymbolResolver {

    /** Root, month code and 1-4 year digits, e.g. "ESM26", "ESM6", "ESM2026". */
    private static final Pattern CONTRACT_PATTERN =
            Pattern.compile("^([A-Z0-9]+)([FGHJKMNQUVXZ])([0-9]{1,4})$");

    /** Root to canonical product; the E-mini and Micro roots share a product. */
    private static final Map<String, String> PRODUCT_ROOTS = Map.of(
            "ES",  "ES",  "MES", "ES",
            "NQ",  "NQ",  "MNQ", "NQ",
            "YM",  "YM",  "MYM", "YM",
            "RTY", "RTY", "M2K", "RTY");

    /** The products this addon supports. */
    private static final Set<String> SUPPORTED_ROOTS = Set.of("ES", "NQ", "YM", "RTY");

    /** The futures trading day rolls over at 18:00 New York time. */
    private static final ZoneId MARKET_ZONE = ZoneId.of("America/New_York");
    /**
     * The bound is inclusive: 18:00:00 ET already belongs to the next trading day.
     */
    private static final LocalTime SESSION_ROLLOVER = LocalTime.of(18, 0);

    private SymbolResolver() {}

    /**
     * Resolves a "feed|" product key of a future, or null when it can't.
     */
    public static ResolvedSymbol resolveFeed(
            final ProductKey product,
            final ContractSpec.AssetClass assetClass,
            final String symbolInput) {
        // Only futures qualify, and a null product gives null rather than an exception.
        if (product == null || assetClass != ContractSpec.AssetClass.FUTURE) return null;
        final String key = product.getKey();
        // This prefix test is case-sensitive. baseSymbol, by contrast, accepts "FEED|" in any
        // case.
        if (!key.startsWith("feed|")) return null;
        // The root comes from the product's symbol, not from the key.
        final String root = parseRoot(product.getSymbol());
        if (root == null) return null;
        final String canonicalProduct = PRODUCT_ROOTS.get(root);
        // The carried input is the trimmed symbolInput, or null when it is blank.
        return canonicalProduct == null ? null : new ResolvedSymbol(canonicalProduct, root,
                normalize(symbolInput));
    }

    /** Resolves a raw symbol, or null when it can't. */
    public static ResolvedSymbol resolve(final String symbolInput) {
        // The venue suffix is dropped first, e.g. "ESM26.CME" becomes "ESM26".
        final String base = baseSymbol(symbolInput);
        final String root = parseRoot(base);
        // A bare root such as "ES" does not match, because the pattern requires a month code and
        // year digits.
        if (root == null) return null;

        // A root outside PRODUCT_ROOTS, e.g. "CL" from "CLZ6", gives null.
        final String product = PRODUCT_ROOTS.get(root);
        return product == null ? null : new ResolvedSymbol(product, root, normalize(symbolInput));
    }

    /** True when the trimmed, upper-cased input is one of the supported product roots. */
    public static boolean isSupported(final String symbolInput) {
        if (symbolInput == null) return false;
        // Only bare product roots pass: "MES" and "ESM26" both return false.
        return SUPPORTED_ROOTS.contains(symbolInput.trim().toUpperCase(Locale.ROOT));
    }

    /** The products this addon supports, for display. */
    public static String[] supportedRoots() {
        // A fresh array each call keeps callers from altering shared state. It must list the same
        // roots as SUPPORTED_ROOTS.
        return new String[] { "ES", "NQ", "YM", "RTY" };
    }

    /** The futures trading day a timestamp belongs to, "YYYY-MM-DD", rolled on the
     *  18:00 ET session boundary. Null for a non-positive timestamp. */
    public static String tradingDayOf(final long epochMillis) {
        // Zero and negative timestamps give null.
        if (epochMillis <= 0L) return null;
        // The named zone covers daylight-saving changes, so the rollover stays at 18:00 local time
        // all year.
        final ZonedDateTime et = Instant.ofEpochMilli(epochMillis).atZone(MARKET_ZONE);
        LocalDate day = et.toLocalDate();
        // 17:59 ET stays on its calendar day and 18:00 ET moves to the next one. There is no
        // weekend skip, so Friday evening gives Saturday.
        if (!et.toLocalTime().isBefore(SESSION_ROLLOVER)) {
            day = day.plusDays(1);
        }
        return day.toString();
    }

    /** True when both trimmed inputs are the exact same contract string. */
    public static boolean isSameContract(final String a, final String b) {
        // The comparison is case-sensitive after trimming: "esm26" and "ESM26" differ. Two null or
        // blank inputs give false.
        final String na = normalize(a);
        final String nb = normalize(b);
        return na != null && na.equals(nb);
    }

    /** The base instrument part of a symbol string: upper-cased, anything from the first {@code .}
     *  or {@code @} on is treated as a venue/broker suffix and dropped. For a "feed|" key the
     *  second field is returned. */
    private static String baseSymbol(final String symbolInput) {
        final String input = normalize(symbolInput);
        if (input == null) return null;
        final String symbolUpper = input.toUpperCase(Locale.ROOT);
        // With a limit of -1, split keeps empty fields, so "FEED|" yields "", which parseRoot then
        // rejects.
        if (symbolUpper.startsWith("FEED|")) {
            final String[] parts = symbolUpper.split("\\|", -1);
            return parts.length >= 2 ? parts[1] : null;
        }
        final int firstDot = symbolUpper.indexOf('.');
        final int firstAt = symbolUpper.indexOf('@');
        int end = symbolUpper.length();
        if (firstDot >= 0) end = Math.min(end, firstDot);
        if (firstAt >= 0) end = Math.min(end, firstAt);
        return symbolUpper.substring(0, end);
    }

    private static String parseRoot(final String base) {
        if (base == null) return null;
        // Trimmed and upper-cased again because resolveFeed passes the product's symbol without
        // normalising it.
        final Matcher matcher = CONTRACT_PATTERN.matcher(base.trim().toUpperCase(Locale.ROOT));
        return matcher.matches() ? matcher.group(1) : null;
    }

    private static String normalize(final String value) {
        if (value == null) return null;
        final String trimmed = value.trim();
        // Blank becomes null, so callers test only for null.
        return trimmed.isEmpty() ? null : trimmed;
    }

    /** Both dimensions of a successful resolve. {@code input} is the trimmed input symbol,
     *  carried along for same-contract comparisons. */
    public static final class ResolvedSymbol {
        private final String product;
        private final String root;
        private final String input;

        /**
         * Package-private, so only this package creates resolved symbols.
         */
        ResolvedSymbol(final String product, final String root, final String input) {
            this.product = product;
            this.root = root;
            this.input = input;
        }

        /** Canonical product: the sameness key ("ES", "NQ", "YM", "RTY"). */
        public String getProduct() { return product; }

        /** Product root as written: "ES", "MES", "RTY", "M2K", and so on. */
        public String getRoot() { return root; }

        /** Trimmed input symbol, kept for same-contract comparisons. */
        public String getInput() { return input; }
    }
}

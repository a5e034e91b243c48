/*
 * Converts opening contexts between string maps and a JSON string. parseFeedContext checks a feed
 * map against the clock and the chart symbol, using SymbolResolver to compare products and trading
 * days, and returns null on any mismatch. parseManualContext rebuilds a stored map with only a
 * version and source check. serialize writes the reverse form, and its top-level key names are the
 * ones parseManualContext reads. All three share readField, parseTimestamp and parseFinite, so
 * blank, "null" or unparsable field values become null or 0.
 */
package com.calnera.bookmap.pipper.context;

import com.calnera.bookmap.pipper.markup2.EnumLookup;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ContextCodec {

    /** Largest accepted difference, in ms, between a feed context's updatedAt and now. */
    public static final long MAX_CLOCK_SKEW_MS = 15_000L;

    private ContextCodec() {}

    /** Parses a feed context, returning null when the schema is unknown, the timestamp is
     * further than {@link #MAX_CLOCK_SKEW_MS} from now, or the product, root, market or
     * trading day don't match the chart symbol. */
    public static OpeningContext parseFeedContext(final Map<String, String> ctx, final Map<String, String> levels,
                final long nowMs, final String symbol, final String accountName) {
        // A null ctx or symbol is rejected up front; levels may be null, and then no prices are
        // carried.
        if (ctx == null || symbol == null) return null;
        final String schema = readField(ctx, "schema");
        final String alias = readField(ctx, "alias");
        // Accepts "sdes-context/1" with an optional numeric minor version.
        if (schema == null || !schema.matches("sdes-context/1(?:\\.[0-9]+)?")) return null;
        if (alias == null) return null;
        // A missing or non-numeric updatedAt parses to 0, which the next check rejects.
        final long capturedAt = parseTimestamp(ctx.get("updatedAt"));
        // nowMs must also be positive, which tradingDayOf needs in order to return a non-null day.
        if (nowMs <= 0L || capturedAt <= 0L) return null;
        // Reject timestamps too far from now in either direction.
        final long drift = capturedAt > nowMs ? capturedAt - nowMs : nowMs - capturedAt;
        if (drift > MAX_CLOCK_SKEW_MS) return null;

        // Alias and chart symbol must resolve to the same product, and the context must be
        // for today's trading day.
        final SymbolResolver.ResolvedSymbol aliasRs = SymbolResolver.resolve(alias);
        final SymbolResolver.ResolvedSymbol symbolRs = SymbolResolver.resolve(symbol);
        final String contextRoot = readField(ctx, "symbolRoot");
        final String contextMarket = readField(ctx, "contextMarket");
        final String tradingDay = readField(ctx, "tradingDay");
        // tradingDayOf rolls the day at 18:00 New York time, so a context stamped with the
        // calendar day fails after 18:00 ET, once today has moved on.
        final String today = SymbolResolver.tradingDayOf(nowMs);
        // Example: alias "MESM26" and symbol "ESM26.CME" both resolve to product "ES". contextRoot
        // must then be "MES" or "ES", and contextMarket, when present, must be "ES".
        if (aliasRs == null || symbolRs == null
                || !aliasRs.getProduct().equals(symbolRs.getProduct())
                || contextRoot == null
                || (contextMarket != null && !contextMarket.equals(aliasRs.getProduct()))
                || (!contextRoot.equals(aliasRs.getRoot()) && !contextRoot.equals(aliasRs.getProduct()))
                || tradingDay == null || !tradingDay.equals(today)) return null;

        // isSameContract compares the trimmed strings exactly, so "MESM26" against "ESM26" is not
        // exact and only the product-level fields are kept.
        final boolean exactContract = SymbolResolver.isSameContract(alias, symbol);
        // Levels and contract-qualified fields are only carried for the exact same contract
        // string; an alias equal to the symbol only when ignoring case is rejected.
        if (!exactContract && alias.equalsIgnoreCase(symbol)) return null;
        // LinkedHashMap keeps the prices in PRICE_KEYS order.
        final Map<String, Double> levelPrices = new LinkedHashMap<>();
        if (exactContract && levels != null) {
            for (final String key : OpeningContext.PRICE_KEYS) {
                // Missing, non-numeric, NaN or infinite prices are skipped instead of stored.
                final Double price = parseFinite(levels.get(key));
                if (price != null) levelPrices.put(key, price);
            }
        }
        // The source is always FORESIGHT. The second and third arguments are the call time and the
        // feed's updatedAt. The resolved product goes where parseManualContext passes
        // contextMarket. ethPctAboveSettle is carried even when the contract differs, unlike vpoc.
        return new OpeningContext(OpeningContext.ContextSource.FORESIGHT,
                nowMs, capturedAt,
                schema, alias, contextRoot, aliasRs.getProduct(), tradingDay,
                readField(ctx, "dayType"), readField(ctx, "dayTypeSource"),
                readField(ctx, "biasAuto"), readField(ctx, "biasUser"), readField(ctx, "balance"),
                exactContract ? readField(ctx, "nearestLevel") : null,
                exactContract ? readField(ctx, "nodeAbove") : null,
                exactContract ? readField(ctx, "nodeBelow") : null,
                exactContract ? readField(ctx, "fuelAbove") : null,
                exactContract ? readField(ctx, "fuelBelow") : null,
                exactContract ? parseFinite(ctx.get("vpoc")) : null,
                parseFinite(ctx.get("ethPctAboveSettle")),
                readField(ctx, "ibState"), readField(ctx, "confluence"), readField(ctx, "sessionPhase"),
                levelPrices, accountName);
    }

    /** Parses a stored context, returning null when its contract version is not "1" or its
     * source is unknown. */
    public static OpeningContext parseManualContext(final Map<String, String> ctx,
            final Map<String, String> levels, final String accountName) {
        // Only the exact string "1" is accepted, so a missing key or "1.0" fails. Unlike the feed
        // path, no clock, symbol or trading-day check is made.
        if (ctx == null || !"1".equals(ctx.get("contractVersion"))) return null;
        final String sourceRaw = readField(ctx, "source");
        // EnumLookup.parse is given null as its fallback, so a source that doesn't match ends in
        // the null check below.
        final OpeningContext.ContextSource source = EnumLookup.parse(
                OpeningContext.ContextSource.values(), sourceRaw, null);
        if (source == null) return null;

        // Levels are always carried here, with the same finite-number filter as the feed path.
        final Map<String, Double> levelPrices = new LinkedHashMap<>();
        if (levels != null) {
            for (final String key : OpeningContext.PRICE_KEYS) {
                final Double price = parseFinite(levels.get(key));
                if (price != null) levelPrices.put(key, price);
            }
        }
        // A missing or non-numeric capturedAt or updatedAt comes through as 0 instead of failing
        // the parse.
        return new OpeningContext(source,
                parseTimestamp(ctx.get("capturedAt")), parseTimestamp(ctx.get("updatedAt")),
                readField(ctx, "schema"), readField(ctx, "alias"),
                readField(ctx, "symbolRoot"), readField(ctx, "contextMarket"),
                readField(ctx, "tradingDay"), readField(ctx, "dayType"),
                readField(ctx, "dayTypeSource"), readField(ctx, "biasAuto"),
                readField(ctx, "biasUser"), readField(ctx, "balance"),
                readField(ctx, "nearestLevel"), readField(ctx, "nodeAbove"),
                readField(ctx, "nodeBelow"), readField(ctx, "fuelAbove"),
                readField(ctx, "fuelBelow"), parseFinite(ctx.get("vpoc")),
                parseFinite(ctx.get("ethPctAboveSettle")),
                readField(ctx, "ibState"), readField(ctx, "confluence"),
                readField(ctx, "sessionPhase"), levelPrices, accountName);
    }

    /** JSON with a fixed, hand-rolled key sequence; null string and number fields are
     *  omitted, and string values are escaped. */
    public static String serialize(final OpeningContext c) {
        // A null context serializes to null, not to a JSON literal.
        if (c == null) return null;
        final StringBuilder builder = new StringBuilder(512);
        builder.append('{');
        // "1" is the exact value parseManualContext requires, so this output passes that check
        // when read back through a map.
        appendString(builder, "contractVersion", "1");
        appendString(builder, "source", c.getSource().name());
        // Both timestamps are always written, even when 0, so the buffer always ends with a comma
        // before the trim below.
        appendLong(builder, "capturedAt", c.getCreatedAt());
        appendLong(builder, "updatedAt", c.getUpdatedAt());
        appendString(builder, "schema", c.getSessionNote());
        appendString(builder, "alias", c.getExtraNote());
        appendString(builder, "symbolRoot", c.getExtraOne());
        appendString(builder, "contextMarket", c.getExtraTwo());
        appendString(builder, "tradingDay", c.getExtraThree());
        appendString(builder, "dayType", c.getDayType());
        appendString(builder, "dayTypeSource", c.getDayTypeSource());
        appendString(builder, "biasAuto", c.getAutoBias());
        appendString(builder, "biasUser", c.getUserBias());
        appendString(builder, "balance", c.getBalance());
        appendString(builder, "nearestLevel", c.getNearestLevel());
        appendString(builder, "nodeAbove", c.getNodeAbove());
        appendString(builder, "nodeBelow", c.getNodeBelow());
        appendString(builder, "fuelAbove", c.getFuelAbove());
        appendString(builder, "fuelBelow", c.getFuelBelow());
        // Doubles are written with Double.toString, for example 4512.25 or 1.0E-4.
        appendDouble(builder, "vpoc", c.getSessionPrice());
        appendDouble(builder, "ethPctAboveSettle", c.getSessionPriceAlt());
        appendString(builder, "ibState", c.getIbState());
        appendString(builder, "confluence", c.getConfluence());
        appendString(builder, "sessionPhase", c.getSessionPhase());
        // Drop the trailing comma before the levels object is appended.
        if (builder.charAt(builder.length() - 1) == ',') {
            builder.setLength(builder.length() - 1);
        }

        builder.append(",\"levels\":{");
        // Each price value is appended with Double.toString.
        for (final java.util.Map.Entry<String, Double> entry : c.getLevelPrices().entrySet()) {
            builder.append('"').append(entry.getKey()).append("\":").append(entry.getValue()).append(',');
        }
        // With no levels the buffer ends in '{', so nothing is trimmed and the output ends
        // "levels":{}}.
        if (builder.charAt(builder.length() - 1) == ',') {
            builder.setLength(builder.length() - 1);
        }
        // The first brace closes levels and the second closes the outer object.
        return builder.append("}}").toString();
    }

    private static void appendString(final StringBuilder builder, final String name, final String value) {
        // A null field is left out entirely instead of being written as JSON null.
        if (value == null) return;
        builder.append('"').append(name).append("\":\"").append(escapeJson(value)).append("\",");
    }

    private static void appendLong(final StringBuilder builder, final String name, final long value) {
        builder.append('"').append(name).append("\":").append(value).append(',');
    }

    /**
     * Null doubles are left out in the same way as null strings.
     */
    private static void appendDouble(final StringBuilder builder, final String name, final Double value) {
        if (value != null) builder.append('"').append(name).append("\":").append(value).append(',');
    }

    /** Escapes backslashes and quotes; line breaks become spaces. */
    private static String escapeJson(String s) {
        // Backslashes are doubled first so the ones added before quotes are not doubled again; for
        // example a"b\ becomes a\"b\\.
        return s.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\r", " ").replace("\n", " ");
    }

    /** Reads a context field, mapping the string "null", absence and blank values to null
     *  and trimming whitespace. */
    private static String readField(final Map<String, String> ctx, final String key) {
        // ctx must be non-null; both public parse methods check this before calling here.
        final String raw = ctx.get(key);
        // The "null" test runs before trimming and is case-sensitive.
        if (raw == null || "null".equals(raw)) return null;
        final String trimmed = raw.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    private static long parseTimestamp(final String raw) {
        // Null, blank or non-numeric input gives 0, which parseFeedContext rejects and
        // parseManualContext passes through.
        try { return Long.parseLong(raw); } catch (Exception e) { return 0L; }
    }

    private static Double parseFinite(final String raw) {
        try {
            // Double.parseDouble throws on null as well as on bad text, and both cases land in the
            // catch. It accepts "NaN" and "Infinity", which the isFinite test turns into null.
            final double value = Double.parseDouble(raw);
            return Double.isFinite(value) ? value : null;
        } catch (Exception e) {
            return null;
        }
    }
}

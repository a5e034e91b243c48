/*
 * Implements the ledger's codec by passing JSON quoting and parsing to the trade-log helpers and
 * trading-day naming to the symbol resolver. Only the number, Eastern-time and CSV formatting is
 * its own. Non-finite numbers become JSON null or an empty CSV cell, so NaN or infinity never
 * reaches either output as text.
 */
package com.calnera.bookmap.pipper.missed;

import com.calnera.bookmap.pipper.context.SymbolResolver;
import com.calnera.bookmap.pipper.json.TradeJson;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

/**
 * The JSON and CSV encoding of the missed-trade ledger, on the project's trade-log JSON reader.
 * Days are futures trading days (18:00 ET rollover); times are Eastern.
 */
public final class MissedJsonCodec implements MissedTradeJson.JsonCodec {

    private static final ZoneId EASTERN = ZoneId.of("America/New_York");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    @Override
    public String encodeString(String s) {
        return TradeJson.quote(s);
    }

    @Override
    public String encodeNumber(double value) {
        // NaN or infinity is written as the JSON null literal, since JSON has no form for them.
        return Double.isFinite(value) ? String.valueOf(value) : "null";
    }

    @Override
    public Map<String, String> parseObject(String json) {
        return TradeJson.parseFields(json);
    }

    @Override
    public List<String> parseArray(String json) {
        return TradeJson.parseArray(json);
    }

    @Override
    public String getString(Map<String, String> fields, String key) {
        return TradeJson.getString(fields, key);
    }

    @Override
    public long getLong(Map<String, String> fields, String key, long defaultValue) {
        return TradeJson.getLong(fields, key, defaultValue);
    }

    @Override
    public double getDouble(Map<String, String> fields, String key, double defaultValue) {
        return TradeJson.getDouble(fields, key, defaultValue);
    }

    @Override
    public String encodeTradingDay(long epochMs) {
        return SymbolResolver.tradingDayOf(epochMs);
    }

    @Override
    public String encodeEtTime(long epochMs) {
        // For example epoch millisecond 0 gives 19:00:00, the Eastern standard time of that
        // instant; the zone applies daylight saving where it holds.
        return Instant.ofEpochMilli(epochMs).atZone(EASTERN).format(TIME);
    }

    @Override
    public String csvEscape(String value) {
        if (value == null) {
            return "";
        }
        // Quotes only when a comma, quote or line break is present, and doubles any inner quotes,
        // so a"b,c becomes "a""b,c".
        boolean quote = value.indexOf(',') >= 0 || value.indexOf('"') >= 0
                || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0;
        return quote ? "\"" + value.replace("\"", "\"\"") + "\"" : value;
    }

    @Override
    public String csvNumber(double value) {
        return Double.isFinite(value) ? String.valueOf(value) : "";
    }
}

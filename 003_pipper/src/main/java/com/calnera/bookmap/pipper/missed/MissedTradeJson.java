/*
 * Converts a MissedTrade to a one-line JSON record and back, and builds a CSV export row whose 32
 * columns follow FIELD_NAMES. toJson writes the fixed fields first, then appendOptionalJson adds
 * bucket, setup, plan, watch, manual and editedMs only when they are present, then the raw
 * context. fromJson accepts a line only if its record tag is "missedTrade", reads the fixed fields
 * by key, then applyFields restores the optional ones. Each nested object is parsed in its own
 * try, so a bad one is dropped without losing the record. String, number, CSV and Eastern-time
 * text all come from the JsonCodec given at construction.
 */
package com.calnera.bookmap.pipper.missed;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Serializer for {@link MissedTrade} as one-line JSON records, plus the CSV
 * export row builder. All JSON and CSV encoding goes through a
 * {@link JsonCodec}.
 */
public final class MissedTradeJson {

    /** CSV header line. */
    public static final String FIELD_NAMES =
        "missId,ts,tradingDayEt,flaggedAtEt,instrument,symbol,symbolRoot,price,direction,"
            + "environment,wallClockMs,note,reasons,reasonLabels,context,bucket,setup,"
            + "entryPx,stopPx,rnPx,rnContracts,targetsPx,contracts,pointValue,planSource,"
            + "watchStatus,watchSource,stopHitMs,rnHitMs,targetHitMs,"
            + "manualResult,manualDollars";

    /** The optional-field part of the header, with its leading comma. */
    public static final String OPTIONAL_FIELD_NAMES = ",bucket,setup,"
        + "entryPx,stopPx,rnPx,rnContracts,targetsPx,contracts,pointValue,planSource,"
        + "watchStatus,watchSource,stopHitMs,rnHitMs,targetHitMs,"
        + "manualResult,manualDollars";

    /** Max chars of the free-form setup tag persisted/exported. */
    public static final int SETUP_MAX_LENGTH = 80;

    /** JSON and CSV encoding used by the serializer. */
    public interface JsonCodec {
        String encodeString(String s);

        String encodeNumber(double value);

        Map<String, String> parseObject(String json);

        List<String> parseArray(String json);

        String getString(Map<String, String> fields, String key);

        /**
         * fromJson and applyFields pass the fallback each field should take: 0 for times and
         * counts, NaN for prices and dollar values.
         */
        long getLong(Map<String, String> fields, String key, long defaultValue);

        double getDouble(Map<String, String> fields, String key, double defaultValue);

        /**
         * Feeds both the tradingDayEt field and formatEtDay, so callers' day labels match the
         * stored records.
         */
        String encodeTradingDay(long epochMs);

        String encodeEtTime(long epochMs);

        /**
         * Every text CSV cell goes through this, including the semicolon-joined lists, so embedded
         * commas stay inside one cell.
         */
        String csvEscape(String value);

        String csvNumber(double value);
    }

    /**
     * Appended to the JSON unquoted, so it must already be valid JSON value text, such as a
     * number.
     */
    private final String schemaVersion;
    private final JsonCodec codec;

    public MissedTradeJson(String schemaVersion, JsonCodec codec) {
        this.schemaVersion = schemaVersion;
        this.codec = codec;
    }

    public String formatEtDay(long epochMs) {
        return codec.encodeTradingDay(epochMs);
    }

    // Emits only the missId field, not a whole object.
    public String missIdJson(String missId) {
        // No braces or leading comma are added; the caller splices this into an object it builds.
        return "\"missId\":" + codec.encodeString(missId);
    }

    public String toJson(MissedTrade trade) {
        StringBuilder sb = new StringBuilder(320);
        sb.append('{');
        // fromJson checks this tag before reading anything else, so it must stay in every record.
        sb.append("\"record\":\"missedTrade\"");
        sb.append(",\"schemaVersion\":").append(schemaVersion);
        sb.append(",\"missId\":").append(codec.encodeString(trade.missId));
        sb.append(",\"ts\":").append(trade.ts);
        // The trading day and the ET time are both derived from ts, not from wallClockMs.
        sb.append(",\"tradingDayEt\":").append(codec.encodeString(codec.encodeTradingDay(trade.ts)));
        // Human-readable ET companion to the raw epoch ts.
        sb.append(",\"flaggedAtEt\":").append(codec.encodeString(codec.encodeEtTime(trade.ts)));
        sb.append(",\"instrument\":").append(codec.encodeString(trade.instrument));
        sb.append(",\"symbol\":").append(codec.encodeString(trade.symbol));
        sb.append(",\"symbolRoot\":").append(codec.encodeString(trade.symbolRoot));
        // fromJson reads price with a NaN fallback, so a missing price stays distinct from a price
        // of zero.
        sb.append(",\"price\":").append(codec.encodeNumber(trade.price));
        sb.append(",\"direction\":").append(codec.encodeString(trade.direction));
        sb.append(",\"environment\":").append(codec.encodeString(trade.environment));
        sb.append(",\"wallClockMs\":").append(trade.wallClockMs);
        sb.append(",\"note\":").append(codec.encodeString(trade.note));
        // reasonsJson drops null and empty entries, so the stored array can be shorter than the
        // list.
        sb.append(",\"reasons\":").append(reasonsJson(trade.reasons));
        // fromJson looks fields up by key in the parsed map, so the position of the optional
        // fields is free, but context must stay raw.
        appendOptionalJson(sb, trade);
        // context is a pre-serialized JSON object (or literal null) — written raw.
        sb.append(",\"context\":").append(trade.context == null ? "null" : trade.context);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Uses the first flag so commas go only between kept entries; for example ["a", "", null, "b"]
     * becomes ["a","b"], and a null list becomes [].
     */
    private String reasonsJson(List<String> reasons) {
        StringBuilder r = new StringBuilder();
        r.append('[');
        boolean first = true;
        if (reasons != null) {
            for (String reason : reasons) {
                if (reason == null || reason.isEmpty()) continue;
                if (!first) r.append(',');
                r.append(codec.encodeString(reason));
                first = false;
            }
        }
        r.append(']');
        return r.toString();
    }

    /** Parses one record line; returns null for anything that is not a missed-trade record. */
    public MissedTrade fromJson(String json) {
        if (json == null) return null;
        String trimmed = json.trim();
        // Null, blank and non-object lines are rejected before the codec is called.
        if (trimmed.isEmpty() || trimmed.charAt(0) != '{') return null;
        try {
            Map<String, String> obj = codec.parseObject(trimmed);
            if (!"missedTrade".equals(obj.get("record"))) return null;
            MissedTrade trade = new MissedTrade();
            trade.missId = codec.getString(obj, "missId");
            trade.ts = codec.getLong(obj, "ts", 0L);
            trade.wallClockMs = codec.getLong(obj, "wallClockMs", 0L);
            // NaN here keeps a missing price apart from a real zero, matching how it is written.
            trade.price = codec.getDouble(obj, "price", Double.NaN);
            trade.instrument = codec.getString(obj, "instrument");
            trade.symbol = codec.getString(obj, "symbol");
            trade.symbolRoot = codec.getString(obj, "symbolRoot");
            trade.direction = codec.getString(obj, "direction");
            trade.note = codec.getString(obj, "note");
            trade.environment = codec.getString(obj, "environment");
            // Reasons is always a list after parsing, even when the field is absent, so a null
            // list written as [] comes back as an empty list.
            trade.reasons = new ArrayList<String>();
            String reasonsValue = obj.get("reasons");
            if (reasonsValue != null && reasonsValue.startsWith("[")) {
                for (String reason : codec.parseArray(reasonsValue)) {
                    if (reason == null || reason.isEmpty()) continue;
                    trade.reasons.add(reason);
                }
            }
            // Runs after the fixed fields. Lookups for bucket, setup and editedMs sit outside its
            // inner try blocks, so an exception from them fails the whole record.
            applyFields(obj, trade);
            // context is kept as the raw serialized object.
            String contextValue = obj.get("context");
            // Both an empty value and the literal null map back to a null context. Any other text
            // is kept verbatim, so toJson writes it back unchanged.
            trade.context = (contextValue == null || "null".equals(contextValue) || contextValue.isEmpty())
                ? null : contextValue;
            return trade;
        } catch (Exception parseError) {
            return null;
        }
    }

    /** One CSV row for {@code trade}, with the resolved reason labels. */
    public String toCsvRow(MissedTrade trade, String reasonLabels) {
        // The order of columns must match FIELD_NAMES: these 15 fixed cells, then the 17 from
        // appendCsvOptional.
        StringBuilder sb = new StringBuilder(256);
        sb.append(codec.csvEscape(trade.missId));
        sb.append(',').append(trade.ts);
        sb.append(',').append(codec.csvEscape(codec.encodeTradingDay(trade.ts)));
        sb.append(',').append(codec.csvEscape(codec.encodeEtTime(trade.ts)));
        sb.append(',').append(codec.csvEscape(trade.instrument));
        sb.append(',').append(codec.csvEscape(trade.symbol));
        sb.append(',').append(codec.csvEscape(trade.symbolRoot));
        sb.append(',').append(codec.csvNumber(trade.price));
        sb.append(',').append(codec.csvEscape(trade.direction));
        sb.append(',').append(codec.csvEscape(trade.environment));
        sb.append(',').append(trade.wallClockMs);
        sb.append(',').append(codec.csvEscape(trade.note));
        // Raw reason keys are joined with semicolons into one cell; reasonLabels comes resolved
        // from the caller.
        sb.append(',').append(codec.csvEscape(joinReasons(trade.reasons)));
        sb.append(',').append(codec.csvEscape(reasonLabels));
        // The raw JSON context is exported as one escaped cell.
        sb.append(',').append(codec.csvEscape(trade.context));
        appendCsvOptional(sb, trade);
        return sb.toString();
    }

    private void appendOptionalJson(StringBuilder sb, MissedTrade trade) {
        // bucket is written only when it is a known source.
        if (FeedSource.isKnownSource(trade.bucket)) {
            sb.append(",\"bucket\":").append(codec.encodeString(trade.bucket));
        }
        if (trade.setup != null) {
            // The tag is cut to SETUP_MAX_LENGTH characters; a 100-character tag is stored as its
            // first 80.
            sb.append(",\"setup\":").append(codec.encodeString(truncate(trade.setup, SETUP_MAX_LENGTH)));
        }
        LevelSpec plan = trade.plan;
        if (plan != null) {
            // The JSON keys differ from the field names (startPrice to entryPx, stopIndex to
            // rnContracts, maxIndex to contracts, minGap to pointValue, kind to source).
            // applyFields passes them back to the LevelSpec constructor by position, so both lists
            // must stay in step.
            sb.append(",\"plan\":{\"entryPx\":").append(codec.encodeNumber(plan.startPrice));
            sb.append(",\"stopPx\":").append(codec.encodeNumber(plan.stopPrice));
            sb.append(",\"rnPx\":").append(codec.encodeNumber(plan.rnPrice));
            sb.append(",\"rnContracts\":").append(plan.stopIndex);
            sb.append(",\"targetsPx\":").append(formatDoubles(plan.copyLevels()));
            sb.append(",\"contracts\":").append(plan.maxIndex);
            sb.append(",\"pointValue\":").append(codec.encodeNumber(plan.minGap));
            sb.append(",\"source\":").append(codec.encodeString(plan.kind));
            sb.append(",\"editedMs\":").append(plan.time);
            sb.append('}');
        }
        WatchState watch = trade.watch;
        if (watch != null) {
            // The status and outcome are stored by label; fromLabel must recognise the label on
            // read, or the whole watch or manual object is skipped.
            sb.append(",\"watch\":{\"status\":").append(codec.encodeString(watch.status.label));
            sb.append(",\"source\":").append(codec.encodeString(watch.mode));
            sb.append(",\"startMs\":").append(watch.startTime);
            sb.append(",\"endMs\":").append(watch.endTime);
            sb.append(",\"stopHitMs\":").append(watch.stopHitTime);
            sb.append(",\"rnHitMs\":").append(watch.rnHitTime);
            // Target hit times are written raw; on read parseHits keeps at most 16 and clamps each
            // one.
            sb.append(",\"targetHitMs\":").append(formatLongs(watch.getLevels()));
            sb.append(",\"lastPx\":").append(codec.encodeNumber(watch.estimate));
            sb.append(",\"planEditedMs\":").append(watch.capturedAt);
            sb.append('}');
        }
        TradeResult manual = trade.manual;
        if (manual != null) {
            sb.append(",\"manual\":{\"result\":")
                .append(codec.encodeString(manual.outcome.label));
            sb.append(",\"dollars\":").append(codec.encodeNumber(manual.value));
            sb.append(",\"editedMs\":").append(manual.time);
            sb.append('}');
        }
        // The editedMs field appears only when it is positive, and is clamped both here and in
        // applyFields.
        if (trade.editedMs > 0L) {
            sb.append(",\"editedMs\":").append(TimestampClamp.clampMillis(trade.editedMs));
        }
    }

    // Restores the optional fields written by appendOptionalJson; a bad
    // plan/watch/manual object drops only that field, not the record.
    private void applyFields(Map<String, String> obj, MissedTrade trade) {
        // Buckets that are not a known source are dropped.
        String bucket = codec.getString(obj, "bucket");
        // The same known-source check as on write, so an unknown bucket never comes back from a
        // record.
        trade.bucket = FeedSource.isKnownSource(bucket) ? bucket : null;
        String setup = codec.getString(obj, "setup");
        trade.setup = (setup == null) ? null : truncate(setup, SETUP_MAX_LENGTH);
        trade.editedMs = TimestampClamp.clampMillis(codec.getLong(obj, "editedMs", 0L));
        try {
            // parseMap returns null for a missing or non-object value, leaving plan null without
            // an exception.
            Map<String, String> planObj = parseMap(obj.get("plan"));
            if (planObj != null) {
                // The arguments follow the order in appendOptionalJson. Counts are clamped to
                // 0..999 and default to 0 for rnContracts and 1 for contracts.
                trade.plan = new LevelSpec(
                    codec.getDouble(planObj, "entryPx", Double.NaN),
                    codec.getDouble(planObj, "stopPx", Double.NaN),
                    codec.getDouble(planObj, "rnPx", Double.NaN),
                    (int) clampCount(codec.getLong(planObj, "rnContracts", 0L)),
                    parseTargets(planObj.get("targetsPx")),
                    (int) clampCount(codec.getLong(planObj, "contracts", 1L)),
                    codec.getDouble(planObj, "pointValue", Double.NaN),
                    codec.getString(planObj, "source"),
                    codec.getLong(planObj, "editedMs", 0L));
            }
        } catch (Exception ignore) {
            // A malformed plan only clears plan; watch and manual are still tried.
            trade.plan = null;
        }
        try {
            Map<String, String> watchObj = parseMap(obj.get("watch"));
            // A watch is built only when its status label is recognised; a missing object or an
            // unknown label leaves watch null.
            WatchState.WatchStatus status = watchObj == null
                ? null : WatchState.WatchStatus.fromLabel(codec.getString(watchObj, "status"));
            if (status != null) {
                trade.watch = new WatchState(status,
                    codec.getString(watchObj, "source"),
                    codec.getLong(watchObj, "startMs", 0L),
                    codec.getLong(watchObj, "endMs", 0L),
                    codec.getLong(watchObj, "stopHitMs", 0L),
                    codec.getLong(watchObj, "rnHitMs", 0L),
                    parseHits(watchObj.get("targetHitMs")),
                    codec.getDouble(watchObj, "lastPx", Double.NaN),
                    codec.getLong(watchObj, "planEditedMs", 0L));
            }
        } catch (Exception ignore) {
            trade.watch = null;
        }
        try {
            // Same pattern as watch: a manual result exists only for a recognised outcome label,
            // and the dollar value falls back to NaN.
            Map<String, String> manualObj = parseMap(obj.get("manual"));
            TradeResult.Outcome outcome = manualObj == null
                ? null : TradeResult.Outcome.fromLabel(codec.getString(manualObj, "result"));
            if (outcome != null) {
                trade.manual = new TradeResult(outcome,
                    codec.getDouble(manualObj, "dollars", Double.NaN),
                    codec.getLong(manualObj, "editedMs", 0L));
            }
        } catch (Exception ignore) {
            trade.manual = null;
        }
    }

    private void appendCsvOptional(StringBuilder sb, MissedTrade trade) {
        LevelSpec plan = trade.plan;
        WatchState watch = trade.watch;
        TradeResult manual = trade.manual;
        // bucket is left empty unless it is a known source, as in the JSON path.
        sb.append(',').append(
            (FeedSource.isKnownSource(trade.bucket)) ? codec.csvEscape(trade.bucket) : "");
        // Truncated exactly as in the JSON path, so both exports hold the same 80-character cap.
        sb.append(',').append(trade.setup == null ? "" : codec.csvEscape(truncate(trade.setup, SETUP_MAX_LENGTH)));
        sb.append(',').append(plan == null ? "" : codec.csvNumber(plan.startPrice));
        sb.append(',').append(plan == null ? "" : codec.csvNumber(plan.stopPrice));
        sb.append(',').append(plan == null ? "" : codec.csvNumber(plan.rnPrice));
        sb.append(',').append(plan == null ? "" : String.valueOf(plan.stopIndex));
        // Targets are joined with semicolons inside one escaped cell, since comma is the column
        // separator.
        sb.append(',').append(plan == null ? "" : codec.csvEscape(joinDoubles(plan.copyLevels())));
        sb.append(',').append(plan == null ? "" : String.valueOf(plan.maxIndex));
        sb.append(',').append(plan == null ? "" : codec.csvNumber(plan.minGap));
        sb.append(',').append(plan == null ? "" : codec.csvEscape(plan.kind));
        sb.append(',').append(watch == null ? "" : codec.csvEscape(watch.status.label));
        sb.append(',').append(watch == null ? "" : codec.csvEscape(watch.mode));
        // A zero hit time is exported as an empty cell, while JSON writes the 0 itself; the target
        // hit list gets no such filtering.
        sb.append(',').append(watch == null || watch.stopHitTime == 0L ? "" : String.valueOf(watch.stopHitTime));
        sb.append(',').append(watch == null || watch.rnHitTime == 0L ? "" : String.valueOf(watch.rnHitTime));
        sb.append(',').append(watch == null ? "" : codec.csvEscape(joinLongs(watch.getLevels())));
        sb.append(',').append(manual == null ? "" : codec.csvEscape(manual.outcome.label));
        sb.append(',').append(manual == null ? "" : codec.csvNumber(manual.value));
    }

    private Map<String, String> parseMap(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        // Anything other than an object, including the literal null, counts as absent.
        if (!trimmed.startsWith("{")) return null;
        return codec.parseObject(trimmed);
    }

    private double[] parseTargets(String value) {
        // A non-array value yields an empty array. At most 16 entries are kept; for example 20
        // targets keep the first 16, and an unparsable entry becomes NaN.
        if (value == null || !value.trim().startsWith("[")) return new double[0];
        List<String> parts = codec.parseArray(value);
        double[] out = new double[Math.min(16, parts.size())];
        for (int i = 0; i < out.length; i++) {
            try {
                out[i] = Double.parseDouble(parts.get(i).trim());
            } catch (Exception bad) {
                out[i] = Double.NaN;
            }
        }
        return out;
    }

    private long[] parseHits(String value) {
        if (value == null || !value.trim().startsWith("[")) return new long[0];
        List<String> parts = codec.parseArray(value);
        // The same 16-entry cap as parseTargets. Bad entries become 0, and good ones pass through
        // TimestampClamp.
        long[] out = new long[Math.min(16, parts.size())];
        for (int i = 0; i < out.length; i++) {
            try {
                out[i] = TimestampClamp.clampMillis(Long.parseLong(parts.get(i).trim()));
            } catch (Exception bad) {
                out[i] = 0L;
            }
        }
        return out;
    }

    /**
     * Numbers go through encodeNumber for JSON; formatLongs below writes the long values as plain
     * digits.
     */
    private String formatDoubles(double[] values) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < values.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(codec.encodeNumber(values[i]));
        }
        return sb.append(']').toString();
    }

    private static String formatLongs(long[] values) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < values.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(values[i]);
        }
        return sb.append(']').toString();
    }

    /**
     * The CSV variant: csvNumber values joined with semicolons, with no brackets.
     */
    private String joinDoubles(double[] values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) sb.append(';');
            sb.append(codec.csvNumber(values[i]));
        }
        return sb.toString();
    }

    private static String joinLongs(long[] values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) sb.append(';');
            sb.append(values[i]);
        }
        return sb.toString();
    }

    /** Clamps a restored count to 0..999. */
    private static long clampCount(long value) {
        // For example, 5000 becomes 999 and -3 becomes 0, so the cast to int in applyFields cannot
        // overflow.
        return Math.max(0L, Math.min(999L, value));
    }

    private static String truncate(String s, int max) {
        // The cut is by char count, and shorter strings are returned unchanged.
        return s.length() > max ? s.substring(0, max) : s;
    }

    private static String joinReasons(List<String> reasons) {
        // Null and empty entries are skipped, so ["a", "", "b"] becomes "a;b", and a null list
        // becomes an empty cell.
        if (reasons == null || reasons.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (String reason : reasons) {
            if (reason == null || reason.isEmpty()) continue;
            if (sb.length() > 0) sb.append(';');
            sb.append(reason);
        }
        return sb.toString();
    }
}

package com.calnera.bookmap.pipper.journal;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * JSON encoding and decoding of records of kind {@code period} or
 * {@code period-confirm}, built on {@link JournalJson}.
 *
 * <p>The envelope fields {@code kind}, {@code id}, {@code period},
 * {@code start}, {@code mode}, {@code ts}, {@code rev}, {@code
 * editedMs}, {@code goals}, {@code reflection}, {@code wallMs},
 * {@code dataMs}, and {@code zone} are reserved; an extra field using
 * one of these names is rejected when encoding.
 *
 * @implNote The decoder is strict: a malformed or missing value makes
 *           {@code parse} return {@code null}.
 */
public final class PeriodJson {

    private static final Set<String> RESERVED_FIELDS =
            new HashSet<>(Arrays.asList(
                    "kind", "id", "ts", "period", "start", "mode", "rev",
                    "editedMs", "goals", "reflection",
                    "wallMs", "dataMs", "zone"));

    /**
     * Best-effort string lookup against a map of raw JSON extras.
     * Returns {@code fallback} when the key is absent, when the raw
     * text cannot be parsed as JSON, or when the parsed value is not
     * a string.
     *
     * @param extras   the extras map
     * @param key      the field name to look up
     * @param fallback the value returned for any non-string outcome
     * @return the string value, or {@code fallback} when not
     *         available
     */
    public static String getStringOr(Map<String, String> extras,
            String key, String fallback) {
        String raw = extras.get(key);
        if (raw == null) {
            return fallback;
        }
        try {
            // Any failure to parse the raw text falls back rather than propagating.
            Object value = new JournalJson.JsonReader(raw).parseValue(0);
            return value instanceof String ? (String) value : fallback;
        } catch (RuntimeException ex) {
            return fallback;
        }
    }

    private PeriodJson() {
    }

    /**
     * Encodes a {@link RuleMerger.RuleSet} as a {@code period}
     * record with the supplied {@code id}.
     *
     * @param rules the rule set to encode
     * @param id    the record id
     * @return the period-line JSON record
     * @throws IllegalArgumentException if the record would exceed
     *                                  the per-record size limit,
     *                                  uses a reserved extra field,
     *                                  or fails to re-parse
     */
    public static String encodePeriod(RuleMerger.RuleSet rules, String id) {
        return encode(rules, id, null);
    }

    /**
     * Encodes a {@link RuleMerger.Confirmation} as a
     * {@code period-confirm} record.
     *
     * @param confirm the confirmation to encode
     * @return the confirmation-line JSON record
     * @throws IllegalArgumentException if the record would exceed
     *                                  the per-record size limit,
     *                                  uses a reserved extra field,
     *                                  or fails to re-parse
     */
    public static String encodeConfirm(RuleMerger.Confirmation confirm) {
        return encode(confirm.rules, confirm.id, confirm);
    }

    private static String encode(RuleMerger.RuleSet rules, String id,
            RuleMerger.Confirmation confirm) {
        StringBuilder sb = new StringBuilder("{\"kind\":");
        // ts is editedMs for a period record and wallMs for a confirmation.
        sb.append(quote(confirm == null
                ? "period" : "period-confirm"))
                .append(",\"id\":").append(quote(id))
                .append(",\"ts\":").append(confirm == null
                        ? rules.updatedAt : confirm.confirmedAt)
                .append(",\"period\":").append(quote(rules.scope.scope))
                .append(",\"start\":").append(quote(rules.scope.start.toString()))
                .append(",\"mode\":").append(quote(rules.scope.mode))
                .append(",\"rev\":").append(rules.revision)
                .append(",\"editedMs\":").append(rules.updatedAt)
                .append(",\"reflection\":").append(quote(rules.note))
                .append(",\"goals\":[");
        for (int i = 0; i < rules.goals.size(); i++) {
            RuleMerger.Goal g = rules.goals.get(i);
            if (i > 0) {
                sb.append(',');
            }
            sb.append("{\"id\":").append(quote(g.id))
                    .append(",\"text\":").append(quote(g.text));
            // Goal extras may not reuse the goal's own id or text keys.
            appendExtras(sb, g.extras, new HashSet<>(
                    Arrays.asList("id", "text")));
            sb.append('}');
        }
        sb.append(']');
        appendExtras(sb, rules.extras, RESERVED_FIELDS);
        if (confirm != null) {
            sb.append(",\"wallMs\":").append(confirm.confirmedAt)
                    .append(",\"dataMs\":").append(confirm.reviewedAt)
                    .append(",\"zone\":").append(
                            quote(PeriodScope.MARKET_ZONE.getId()));
            appendExtras(sb, confirm.extras, RESERVED_FIELDS);
        }
        String out = sb.append('}').toString();
        // Every encoded record is re-parsed with the same decoder and size cap, so encode only
        // returns text that parse accepts. This rejects extras holding malformed raw JSON, for
        // example.
        if (out.length() > 262144
                || parse(out) == null) {
            throw new IllegalArgumentException("period record bounds");
        }
        return out;
    }

    private static void appendExtras(StringBuilder sb,
            Map<String, String> extras, Set<String> reserved) {
        for (Map.Entry<String, String> e : extras.entrySet()) {
            if (reserved.contains(e.getKey())) {
                // A reserved key would duplicate an envelope field, so it throws instead of being
                // written.
                throw new IllegalArgumentException("reserved period field");
            }
            // Extra values are raw JSON text appended unquoted, so each must already be a complete
            // JSON value.
            sb.append(',').append(quote(e.getKey()))
                    .append(':').append(e.getValue());
        }
    }

    private static String quote(String s) {
        return JournalJson.quote(s);
    }

    /**
     * Decodes one {@code period} or {@code period-confirm} JSON
     * record into a {@link RuleMerger.RuleSet} or
     * {@link RuleMerger.Confirmation}.
     *
     * @param json the wire form to decode
     * @return the decoded object, or {@code null} if {@code json}
     *         is {@code null}, oversized, malformed, missing a
     *         required field, has a {@code start} that is not the
     *         first day of its period, or (for a confirmation) names
     *         a different market zone
     */
    public static Object parse(String json) {
        try {
            // Length is checked before trimming, so surrounding whitespace counts toward the
            // 262144-char cap.
            if (json == null || json.length()
                    > 262144) {
                return null;
            }
            String text = json.trim();
            JournalJson.JsonReader r = new JournalJson.JsonReader(text);
            Object o = r.parseValue(0);
            r.skipWhitespace();
            // Text left after the first value, or a top-level value that is not an object, rejects
            // the record.
            if (r.pos != text.length() || !(o instanceof Map)) {
                return null;
            }
            Map m = (Map) o;
            String kind = asText(m.get("kind"));
            if (!"period".equals(kind)
                    && !"period-confirm".equals(kind)) {
                return null;
            }
            LocalDate start = LocalDate.parse(asText(m.get("start")));
            PeriodScope scope = new PeriodScope(asText(m.get("period")),
                    start, asText(m.get("mode")));
            // The scope snaps its anchor to the period's first day. A start that is not already
            // that day snaps elsewhere and fails here, such as a Wednesday start for a week.
            if (!start.equals(scope.start) || !(m.get("goals") instanceof List)) {
                return null;
            }
            Map<String, String> topExtras =
                    JournalJson.extraFields(text);
            // Goal extras are taken from each goal's raw source text so nested values keep their
            // exact JSON. Both views must have the same length to pair by index.
            List<String> rawGoals = parseRawArray(topExtras.get("goals"));
            List goals = (List) m.get("goals");
            if (goals.size() != rawGoals.size()) {
                return null;
            }
            List<RuleMerger.Goal> parsed = new ArrayList<RuleMerger.Goal>();
            for (int i = 0; i < goals.size(); i++) {
                if (!(goals.get(i) instanceof Map)) {
                    return null;
                }
                Map gm = (Map) goals.get(i);
                Map<String, String> e = JournalJson.extraFields(rawGoals.get(i));
                // id and text are the goal's own fields and are removed so they do not reappear as
                // extras.
                e.remove("id");
                e.remove("text");
                parsed.add(new RuleMerger.Goal(
                        asText(gm.get("id")), asText(gm.get("text")), e));
            }
            // A confirmation's own extras are the fields the encoder writes after "zone".
            List<String> keys = new ArrayList<>(topExtras.keySet());
            Map<String, String> confirmExtras = new LinkedHashMap<>();
            if (keys.contains("zone")) for (String key : keys.subList(keys.indexOf("zone") + 1, keys.size())) confirmExtras.put(key, topExtras.remove(key));
            // Removing through the keySet view removes the entries too, including the raw "goals"
            // text.
            topExtras.keySet().removeAll(RESERVED_FIELDS);
            RuleMerger.RuleSet rules = new RuleMerger.RuleSet(scope,
                    asRevision(m.get("rev")), asStamp(m.get("editedMs")),
                    parsed, asText(m.get("reflection")), topExtras);
            if ("period".equals(kind)) {
                return rules;
            }
            // A confirmation is only accepted for the same zone the encoder writes.
            if (!PeriodScope.MARKET_ZONE.getId()
                    .equals(asText(m.get("zone")))) {
                return null;
            }
            return new RuleMerger.Confirmation(asText(m.get("id")),
                    rules, asStamp(m.get("wallMs")),
                    asStamp(m.get("dataMs")), confirmExtras);
        } catch (RuntimeException ex) {
            return null;
        }
    }

    private static String asText(Object o) {
        if (!(o instanceof String)) {
            throw new IllegalArgumentException("text");
        }
        return (String) o;
    }

    private static long asStamp(Object o) {
        // Numbers arrive as Double. Stamps must be finite, non-negative whole numbers, so 1.5, -1
        // and NaN throw.
        if (!(o instanceof Double)
                || !Double.isFinite((Double) o)
                || (Double) o < 0
                || (Double) o != Math.floor((Double) o)) {
            throw new IllegalArgumentException("stamp");
        }
        return EasternDates.clampEpochMillis(((Double) o).longValue());
    }

    private static int asRevision(Object o) {
        long value = asStamp(o);
        // A revision follows the stamp rules and must also fit in an int.
        if (value > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("revision");
        }
        return (int) value;
    }

    /** Splits a JSON array into the raw source text of each element. */
    private static List<String> parseRawArray(String json) {
        JournalJson.JsonReader r = new JournalJson.JsonReader(json);
        List<String> values = new ArrayList<String>();
        r.skipWhitespace();
        r.expectChar('[');
        r.skipWhitespace();
        // An empty array returns before any element is parsed.
        if (r.peekChar() == ']') {
            return values;
        }
        while (true) {
            r.skipWhitespace();
            int start = r.pos;
            r.parseValue(0);
            // The slice from start to the reader's position is the element's exact source text.
            values.add(json.substring(start, r.pos));
            r.skipWhitespace();
            char next = r.nextChar();
            if (next == ']') {
                return values;
            }
            if (next != ',') {
                throw new IllegalArgumentException("array");
            }
        }
    }

}

/*
 * Turns journal records (rules checkpoints, confirmations and day snapshots) into single-line JSON
 * objects by building strings directly, and reads such a line back with a small recursive reader.
 * parse trims the line, reads one whole object with JsonReader, requires that nothing follows it,
 * then builds a Checkpoint, Bookmark or Snapshot according to "kind"; any RuntimeException raised
 * while reading yields null. For a day record the same line is scanned a second time by
 * extraFields, so top-level fields outside KNOWN_KEYS survive as raw JSON text and dayToJson
 * writes them back verbatim. The coercion helpers turn a wrongly typed field into "", 0 or an
 * empty list instead of failing.
 */
package com.calnera.bookmap.pipper.journal;

import com.calnera.bookmap.pipper.journal.SnapshotMerger.Bookmark;
import com.calnera.bookmap.pipper.journal.SnapshotMerger.Checkpoint;
import com.calnera.bookmap.pipper.journal.SnapshotMerger.FollowState;
import com.calnera.bookmap.pipper.journal.SnapshotMerger.KeyValue;
import com.calnera.bookmap.pipper.journal.SnapshotMerger.Snapshot;
import com.calnera.bookmap.pipper.journal.SnapshotMerger.SnapshotBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * JSON codec for journal records: rules checkpoints, confirmations and day snapshots.
 */
public final class JournalJson {

    /** Marker object of the day journal format. */
    public static final String FORMAT_HEADER = "{\"pipperDayJournal\":1}";

    /** Longest line that {@link #parse(String)} accepts. */
    static final int MAX_TEXT_LENGTH = 256 * 1024;

    /** Deepest nesting the reader accepts. */
    static final int MAX_DEPTH = 6;

    /**
     * Top-level day keys that dayFromMap maps onto snapshot fields. Every other top-level key of a
     * day line is kept as a raw attribute, so this set must list each key dayToJson writes, or a
     * round trip would write that key twice.
     */
    private static final Set<String> KNOWN_KEYS = new HashSet<>(Arrays.asList(
            "kind", "id", "ts", "day", "mode", "rev", "editedMs",
            "focus", "focusFrom", "goal", "planNotes", "focusAchieved",
            "assessments", "wentWell", "toImprove", "nextFocus", "changeNextTime",
            "dayReviewed", "choseNotToTrade", "noTradeReason", "scores", "accounts",
            "dayReviewedAt"
    ));

    private JournalJson() {
        // Stateless codec; not instantiated.
    }

    // Serialization

    public static String rulesToJson(Checkpoint checkpoint, String id) {
        // Strings pass through quote and numbers are appended as Java renders them;
        // checkpoint.count goes out as "version", which parse reads back as the checkpoint count.
        StringBuilder builder = new StringBuilder(256)
                .append("{\"kind\":\"rules\",\"id\":").append(quote(id))
                .append(",\"ts\":").append(checkpoint.timestamp)
                .append(",\"version\":").append(checkpoint.count)
                .append(",\"rules\":");
        // A list that fails isValidRules (more than 20 entries or one over 300 chars) is still
        // written, but parse turns that line back into null.
        appendStringList(builder, checkpoint.tags);
        return builder.append('}').toString();
    }

    /**
     * wallMillis goes out twice, as ts and as wallMs; confirmFromMap reads only wallMs.
     */
    public static String confirmToJson(Bookmark confirm) {
        StringBuilder builder = new StringBuilder(256)
                .append("{\"kind\":\"confirm\",\"id\":").append(quote(confirm.id))
                .append(",\"ts\":").append(confirm.wallMillis)
                .append(",\"day\":").append(quote(confirm.day))
                .append(",\"mode\":").append(quote(confirm.mode))
                .append(",\"rulesVersion\":").append(confirm.rulesVersion)
                .append(",\"rules\":");
        appendStringList(builder, confirm.rules);
        // tradeLogOn is written as a bare true or false literal, which the reader returns as a
        // Boolean.
        return builder
                .append(",\"wallMs\":").append(confirm.wallMillis)
                .append(",\"dataMs\":").append(confirm.dataMillis)
                .append(",\"zone\":").append(quote(confirm.zone))
                .append(",\"dayRule\":").append(quote(confirm.dayRule))
                .append(",\"tradeLogOn\":").append(confirm.tradeLogOn)
                .append('}')
                .toString();
    }

    public static String dayToJson(Snapshot day, String id) {
        // day.timestamp is written both as ts and as editedMs, and only editedMs is read back;
        // mode comes from day.url and rev from day.pageCount.
        StringBuilder builder = new StringBuilder(512)
                .append("{\"kind\":\"day\",\"id\":").append(quote(id))
                .append(",\"ts\":").append(day.timestamp)
                .append(",\"day\":").append(quote(day.code))
                .append(",\"mode\":").append(quote(day.url))
                .append(",\"rev\":").append(day.pageCount)
                .append(",\"editedMs\":").append(day.timestamp);
        // Each text field of the snapshot is written under its journal key; a null field becomes
        // "", so null and empty cannot be told apart after a round trip.
        appendStringField(builder, "focus", day.text);
        appendStringField(builder, "focusFrom", day.version);
        appendStringField(builder, "goal", day.summary);
        appendStringField(builder, "planNotes", day.headline);
        appendStringField(builder, "focusAchieved", day.choice);
        appendStringField(builder, "wentWell", day.footer);
        appendStringField(builder, "toImprove", day.caption);
        appendStringField(builder, "nextFocus", day.note);
        appendStringField(builder, "changeNextTime", day.tagline);
        appendStringField(builder, "noTradeReason", day.remark);
        // The booleans go out as literals; dayFromMap treats anything but a literal true as false.
        builder.append(",\"dayReviewed\":").append(day.enabled)
                .append(",\"choseNotToTrade\":").append(day.archived);
        // dayReviewedAt is written only for a reviewed day with a recorded time.
        if (day.enabled && (day.rangeStart > 0L || day.rangeEnd > 0L)) {
            // rangeStart is stored as wallMs and rangeEnd as dataMs, the same nested shape
            // dayFromMap reads back.
            builder.append(",\"dayReviewedAt\":{\"wallMs\":").append(day.rangeStart)
                    .append(",\"dataMs\":").append(day.rangeEnd).append('}');
        }
        // Scores become a string-to-string object in the iteration order of day.props; dayFromMap
        // keeps only string values.
        builder.append(",\"scores\":{");
        boolean first = true;
        for (Map.Entry<String, String> score : day.props.entrySet()) {
            if (!first) {
                builder.append(',');
            }
            first = false;
            builder.append(quote(score.getKey())).append(':').append(quote(score.getValue()));
        }
        builder.append("},\"assessments\":{");
        boolean firstRule = true;
        // Each group maps to an array of state labels; a null slot is written as JSON null, and
        // dayFromMap reads that back as a null slot at the same index.
        for (Map.Entry<String, List<FollowState>> entry : day.groups.entrySet()) {
            if (!firstRule) {
                builder.append(',');
            }
            firstRule = false;
            builder.append(quote(entry.getKey())).append(":[");
            for (int index = 0; index < entry.getValue().size(); index++) {
                FollowState state = entry.getValue().get(index);
                builder.append(index == 0 ? "" : ",")
                        .append(state == null ? "null" : quote(state.label));
            }
            builder.append(']');
        }
        // Each account becomes an object with key as "label" and value as "id".
        builder.append("},\"accounts\":[");
        for (int index = 0; index < day.items.size(); index++) {
            KeyValue account = day.items.get(index);
            builder.append(index == 0 ? "" : ",")
                    .append("{\"label\":").append(quote(account.key))
                    .append(",\"id\":").append(quote(account.value)).append('}');
        }
        builder.append(']');
        // Attribute values are appended without quoting, so they must already be JSON text, as
        // extraFields captures it. Attributes built by dayFromMap never use a key written above,
        // so no key repeats, which the reader would reject.
        for (Map.Entry<String, String> extra : day.attributes.entrySet()) {
            builder.append(',').append(quote(extra.getKey())).append(':').append(extra.getValue());
        }
        return builder.append('}').toString();
    }

    /**
     * The leading comma relies on at least one field having been written before this call.
     */
    private static void appendStringField(StringBuilder builder, String name, String value) {
        builder.append(",\"").append(name).append("\":").append(quote(value));
    }

    private static void appendStringList(StringBuilder builder, List<String> list) {
        builder.append('[');
        for (int index = 0; index < list.size(); index++) {
            builder.append(index == 0 ? "" : ",").append(quote(list.get(index)));
        }
        builder.append(']');
    }

    /** Quotes and escapes a string for JSON; null becomes an empty string, control and separator chars are hex-escaped. */
    static String quote(String s) {
        // A null input is quoted as an empty string.
        String value = s == null ? "" : s;
        StringBuilder escaped = new StringBuilder(value.length() + 8).append('"');
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (character == '"' || character == '\\') {
                escaped.append('\\').append(character);
            } else if (character == '\n') {
                escaped.append("\\n");
            } else if (character == '\r') {
                escaped.append("\\r");
            } else if (character == '\t') {
                escaped.append("\\t");
            } else if (character < 0x20 || character == '\u007F'
                    || character == '\u2028' || character == '\u2029') {
                escaped.append(String.format(Locale.ROOT, "\\u%04x", (int) character));
            } else {
                escaped.append(character);
            }
        }
        return escaped.append('"').toString();
    }

    // Parsing

    /**
     * Parses one journal line into a {@link Checkpoint}, {@link Bookmark} or {@link Snapshot}.
     * Malformed, oversized, too deeply nested or unknown input returns null.
     */
    public static Object parse(String json) {
        try {
            // The length limit applies to the raw input, before trimming.
            if (json == null || json.length() > MAX_TEXT_LENGTH) {
                return null;
            }
            String line = json.trim();
            // Only object lines count; a blank line or an array line is skipped as null.
            if (line.isEmpty() || line.charAt(0) != '{') {
                return null;
            }
            JsonReader reader = new JsonReader(line);
            // The root is read at depth 0, so values nested inside it count from 1 towards
            // MAX_DEPTH.
            Object parsed = reader.parseValue(0);
            reader.skipWhitespace();
            // Text left after the root object rejects the line, e.g. {"kind":"day"}x.
            if (reader.pos != line.length() || !(parsed instanceof Map)) {
                return null;
            }
            Map<String, Object> root = (Map<String, Object>) parsed;
            Object kind = root.get("kind");
            // The version is a Double cast to int, so 3.9 becomes 3, and a missing or non-numeric
            // version becomes 0.
            if ("rules".equals(kind)) {
                List<String> tags = asStringList(root.get("rules"));
                return isValidRules(tags)
                        ? new Checkpoint((int) asNumber(root.get("version")), tags, asTimestamp(root.get("ts")))
                        : null;
            }
            if ("confirm".equals(kind)) {
                return confirmFromMap(root);
            }
            if ("day".equals(kind)) {
                return dayFromMap(root, line);
            }
            // An unknown or missing kind yields null, the same as a malformed line.
            return null;
        } catch (RuntimeException error) {
            return null; // corrupt journal line skipped
        }
    }

    /** Reconstructs a {@link Bookmark} from a parsed confirm record or null for a malformed one. */
    static Bookmark confirmFromMap(Map<String, Object> root) {
        String day = asText(root.get("day"));
        // The day must pass EasternDates.isIsoDate and the rule list must pass isValidRules;
        // otherwise the whole confirmation is dropped.
        if (!EasternDates.isIsoDate(day) || !isValidRules(asStringList(root.get("rules")))) {
            return null;
        }
        // Only a literal false turns the trade log off; a missing field, null or the string
        // "false" all count as on.
        return new Bookmark(asText(root.get("id")), day, asText(root.get("mode")),
                (int) asNumber(root.get("rulesVersion")),
                asStringList(root.get("rules")),
                asTimestamp(root.get("wallMs")), asTimestamp(root.get("dataMs")),
                asText(root.get("zone")), asText(root.get("dayRule")),
                !Boolean.FALSE.equals(root.get("tradeLogOn"))); // absent means on
    }

    /** Reconstructs a {@link Snapshot} from a parsed day record; unknown fields are kept verbatim as attributes. */
    @SuppressWarnings("unchecked")
    static Snapshot dayFromMap(Map<String, Object> root, String source) {
        String day = asText(root.get("day"));
        // A day record without a valid ISO day is dropped; every other field falls back to "", 0
        // or false when missing or wrongly typed.
        if (!EasternDates.isIsoDate(day)) {
            return null;
        }
        SnapshotBuilder builder = Snapshot.builder(day, asText(root.get("mode")))
                .setPageCount((int) asNumber(root.get("rev")))
                .setTimestamp(asTimestamp(root.get("editedMs")))
                .setText(asText(root.get("focus")))
                .setVersion(asText(root.get("focusFrom")))
                .setSummary(asText(root.get("goal")))
                .setHeadline(asText(root.get("planNotes")))
                .setChoice(asText(root.get("focusAchieved")))
                .setFooter(asText(root.get("wentWell")))
                .setCaption(asText(root.get("toImprove")))
                .setNote(asText(root.get("nextFocus")))
                .setTagline(asText(root.get("changeNextTime")))
                .setRemark(asText(root.get("noTradeReason")))
                .setEnabled(Boolean.TRUE.equals(root.get("dayReviewed")))
                .setArchived(Boolean.TRUE.equals(root.get("choseNotToTrade")));
        // dayReviewedAt is read whenever it is an object, without checking dayReviewed.
        if (root.get("dayReviewedAt") instanceof Map<?, ?>) {
            Map<String, Object> marking = (Map<String, Object>) root.get("dayReviewedAt");
            builder.setRange(asTimestamp(marking.get("wallMs")), asTimestamp(marking.get("dataMs")));
        }
        if (root.get("scores") instanceof Map<?, ?>) {
            for (Map.Entry<String, Object> score : ((Map<String, Object>) root.get("scores")).entrySet()) {
                // A score that is not a string, e.g. the number 5, is dropped.
                if (score.getValue() instanceof String) {
                    builder.putProp(score.getKey(), (String) score.getValue());
                }
            }
        }
        if (root.get("assessments") instanceof Map<?, ?>) {
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) root.get("assessments")).entrySet()) {
                if (!(entry.getValue() instanceof List<?>)) {
                    continue;
                }
                List<Object> slots = (List<Object>) entry.getValue();
                // At most 20 slots per group are read, and that count is passed to putGroupItem as
                // the group size. A slot that is not a string becomes null, and a string label is
                // mapped by FollowState.fromLabel.
                int max = Math.min(slots.size(), 20);
                for (int index = 0; index < max; index++) {
                    FollowState state = slots.get(index) instanceof String
                            ? FollowState.fromLabel((String) slots.get(index)) : null;
                    builder.putGroupItem(entry.getKey(), index, state, max);
                }
            }
        }
        if (root.get("accounts") instanceof List<?>) {
            List<KeyValue> accounts = new ArrayList<>();
            for (Object account : (List<Object>) root.get("accounts")) {
                // Entries that are not objects are skipped, and a missing label or id becomes "".
                if (account instanceof Map<?, ?>) {
                    accounts.add(new KeyValue(
                            asText(((Map<String, Object>) account).get("label")),
                            asText(((Map<String, Object>) account).get("id"))));
                }
            }
            builder.setItems(accounts);
        }
        // source is meant to be the same line that produced root, so this second scan follows the
        // same structure. It yields each top-level field as raw text, in line order.
        for (Map.Entry<String, String> extra : extraFields(source).entrySet()) {
            if (!KNOWN_KEYS.contains(extra.getKey())) {
                builder.putAttribute(extra.getKey(), extra.getValue());
            }
        }
        return builder.build();
    }

    /** True when the rule list holds at most 20 rules of at most 300 characters each. */
    public static boolean isValidRules(List<String> tags) {
        // A list of 21 rules fails even when every rule is short.
        if (tags.size() > 20) {
            return false;
        }
        for (String tag : tags) {
            if (tag.length() > 300) {
                return false;
            }
        }
        return true;
    }

    private static String asText(Object value) {
        // Only a JSON string counts as text; numbers, booleans, null and containers become "".
        return value instanceof String ? (String) value : "";
    }

    private static double asNumber(Object value) {
        // The reader returns every number as a Double; NaN or infinite values, e.g. "1e999", which
        // parses to Infinity, become 0.
        return value instanceof Double && Double.isFinite((Double) value) ? (Double) value : 0D;
    }

    private static long asTimestamp(Object value) {
        // Zero, negative or missing times become 0; fractions are cut off by the cast, e.g. 1700.9
        // becomes 1700, and the result goes through EasternDates.clampEpochMillis.
        double millis = asNumber(value);
        if (millis <= 0D) {
            return 0L;
        }
        // Caps at 9999-12-31T23:59:59.999Z before the cast.
        return EasternDates.clampEpochMillis(
                millis >= 2.53402300799999E14 ? 253402300799999L : (long) millis);
    }

    private static List<String> asStringList(Object value) {
        // Anything but a list gives an empty list, and non-string items are dropped, e.g.
        // ["a",1,null] gives ["a"].
        List<String> out = new ArrayList<>();
        if (value instanceof List<?>) {
            for (Object item : (List<?>) value) {
                if (item instanceof String) {
                    out.add((String) item);
                }
            }
        }
        return out;
    }

    /** Raw text of every top-level field of a record, keyed by field name, in line order. */
    static Map<String, String> extraFields(String line) {
        Map<String, String> out = new LinkedHashMap<>();
        JsonReader reader = new JsonReader(line);
        reader.skipWhitespace();
        reader.expectChar('{');
        reader.skipWhitespace();
        // An empty object has no fields to return.
        if (reader.peekChar() == '}') {
            return out;
        }
        while (true) {
            reader.skipWhitespace();
            String key = reader.parseString();
            reader.skipWhitespace();
            reader.expectChar(':');
            reader.skipWhitespace();
            int start = reader.pos;
            // The parsed value is discarded; the call only moves pos past the value so its exact
            // source text can be cut out, with inner whitespace kept, e.g. [1, 2] stays "[1, 2]".
            // It starts at depth 1 to match the depth the value had under the root.
            reader.parseValue(1);
            out.put(key, line.substring(start, reader.pos));
            reader.skipWhitespace();
            char after = reader.nextChar();
            if (after == '}') {
                break;
            }
            if (after != ',') {
                throw new IllegalArgumentException("object");
            }
        }
        return out;
    }

    /** Minimal recursive JSON reader for journal lines. */
    static final class JsonReader {
        final String text;
        /**
         * A shared cursor into text. Every read method moves it forward, and parse checks it
         * against the line length to detect trailing text.
         */
        int pos;

        JsonReader(String text) {
            this.text = text;
        }

        void skipWhitespace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        char peekChar() {
            // Running off the end throws instead of returning a sentinel, so a truncated line
            // fails wherever it stops and parse returns null.
            if (pos >= text.length()) {
                throw new IllegalArgumentException("end");
            }
            return text.charAt(pos);
        }

        char nextChar() {
            char character = peekChar();
            pos++;
            return character;
        }

        void expectChar(char expected) {
            if (nextChar() != expected) {
                throw new IllegalArgumentException("expected " + expected);
            }
        }

        Object parseValue(int depth) {
            // A non-empty container at depth 6 fails, because its children are read at depth 7;
            // e.g. a root holding six nested arrays around one number is rejected.
            if (depth > MAX_DEPTH) {
                throw new IllegalArgumentException("depth");
            }
            skipWhitespace();
            char head = peekChar();
            if (head == '{') {
                pos++;
                // A HashMap loses field order; extraFields keeps order separately where it
                // matters.
                Map<String, Object> map = new HashMap<>();
                skipWhitespace();
                if (peekChar() == '}') {
                    pos++;
                    return map;
                }
                while (true) {
                    skipWhitespace();
                    String key = parseString();
                    skipWhitespace();
                    expectChar(':');
                    // put returns the earlier value, so a key seen before with a non-null value
                    // rejects the whole line.
                    if (map.put(key, parseValue(depth + 1)) != null) {
                        throw new IllegalArgumentException("repeated key");
                    }
                    skipWhitespace();
                    char after = nextChar();
                    if (after == '}') {
                        break;
                    }
                    if (after != ',') {
                        throw new IllegalArgumentException("object");
                    }
                }
                return map;
            }
            if (head == '[') {
                pos++;
                List<Object> list = new ArrayList<>();
                skipWhitespace();
                if (peekChar() == ']') {
                    pos++;
                    return list;
                }
                while (true) {
                    list.add(parseValue(depth + 1));
                    skipWhitespace();
                    char after = nextChar();
                    if (after == ']') {
                        break;
                    }
                    if (after != ',') {
                        throw new IllegalArgumentException("array");
                    }
                }
                return list;
            }
            if (head == '"') {
                return parseString();
            }
            // The bare literals are matched by their text; anything else falls through to the
            // number scan.
            if (text.startsWith("true", pos)) {
                pos += 4;
                return Boolean.TRUE;
            }
            if (text.startsWith("false", pos)) {
                pos += 5;
                return Boolean.FALSE;
            }
            if (text.startsWith("null", pos)) {
                pos += 4;
                return null;
            }
            int start = pos;
            // Characters that can occur in a number are collected first, and Double.parseDouble
            // then decides whether they form one; e.g. "1-2" throws NumberFormatException, which
            // parse catches.
            while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
                pos++;
            }
            // Empty number tokens and tokens longer than 32 characters are rejected.
            if (start == pos || pos - start > 32) {
                throw new IllegalArgumentException("number");
            }
            return Double.parseDouble(text.substring(start, pos));
        }

        String parseString() {
            // An unterminated string reaches the end of the text, and nextChar throws.
            expectChar('"');
            StringBuilder out = new StringBuilder();
            while (true) {
                char character = nextChar();
                if (character == '"') {
                    break;
                }
                if (character != '\\') {
                    out.append(character);
                    continue;
                }
                char escape = nextChar();
                switch (escape) {
                    case '"':
                    case '\\':
                    case '/':
                        out.append(escape);
                        break;
                    case 'b':
                        out.append('\b');
                        break;
                    case 'f':
                        out.append('\f');
                        break;
                    case 'n':
                        out.append('\n');
                        break;
                    case 'r':
                        out.append('\r');
                        break;
                    case 't':
                        out.append('\t');
                        break;
                    case 'u':
                        if (pos + 4 > text.length()) {
                            throw new IllegalArgumentException("escape");
                        }
                        out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                        pos += 4;
                        break;
                    default:
                        throw new IllegalArgumentException("escape");
                }
            }
            return out.toString();
        }
    }
}

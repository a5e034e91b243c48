/*
 * Parses and edits flat JSON trade objects in two modes. The lenient readers, parseArray and
 * parseFields, skip stray commas, decode string values, keep nested values as raw text, and stop
 * quietly at the first thing they cannot read. The strict path, parseTradeObject, first validates
 * the whole text with the recursive skipValue, then lets scanFields build an ordered field map.
 * replaceImages uses the strict path to check an exported object against a reference through
 * isSubset, compare its images value with the expected one, and splice the new value into the
 * original text. The get helpers convert map values to Java types with fallbacks.
 */
package com.calnera.bookmap.pipper.json;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Flat JSON helper for trade objects. In strict mode, string values keep their JSON quotes and
 * numbers/booleans/null are kept as raw literals; malformed strict input is rejected.
 */
public final class TradeJson {
    private TradeJson() {
    }

    /**
     * Applies the same escapes as JsonFiles.quote. Null becomes the bare literal null, and control
     * characters without a short escape become four-digit lowercase unicode escapes.
     */
    public static String quote(String value) {
        if (value == null) {
            return "null";
        }
        StringBuilder out = new StringBuilder(value.length() + 2);
        out.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"':
                    out.append("\\\"");
                    break;
                case '\\':
                    out.append("\\\\");
                    break;
                case '\n':
                    out.append("\\n");
                    break;
                case '\r':
                    out.append("\\r");
                    break;
                case '\t':
                    out.append("\\t");
                    break;
                default:
                    if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        out.append('"');
        return out.toString();
    }

    /**
     * Splits the first JSON array in the text into its top-level items; strings are decoded,
     * other items are kept as raw JSON snippets.
     */
    public static List<String> parseArray(String json) {
        List<String> items = new ArrayList<String>();
        if (json == null) {
            return items;
        }
        String text = json.trim();
        int pos = 0;
        int len = text.length();
        // Everything before the first bracket is skipped, so {"a":[1]} yields the items of the
        // inner array. Text with no bracket gives an empty list.
        while (pos < len && text.charAt(pos) != '[') {
            pos++;
        }
        if (pos >= len) {
            return items;
        }
        pos++;
        while (pos < len) {
            // Commas and whitespace are skipped together, so empty slots vanish and [1,,2] gives 1
            // and 2.
            while (pos < len && (text.charAt(pos) == ',' || Character.isWhitespace(text.charAt(pos)))) {
                pos++;
            }
            if (pos >= len || text.charAt(pos) == ']') {
                break;
            }
            char c = text.charAt(pos);
            if (c == '"') {
                StringBuilder sb = new StringBuilder();
                // Strings are decoded leniently and the scan resumes after the closing quote. An
                // unterminated string runs to the end of the text.
                pos = readJsonString(text, pos, sb);
                items.add(sb.toString());
            } else if (c == '{' || c == '[') {
                int start = pos;
                int depth = 0;
                boolean inString = false;
                // Depth counting ignores brackets inside strings and skips each escaped character,
                // so {"a":"]"} stays one item. An unbalanced item takes the rest of the text.
                while (pos < len) {
                    char cur = text.charAt(pos);
                    if (inString) {
                        if (cur == '\\') {
                            pos++;
                        } else if (cur == '"') {
                            inString = false;
                        }
                    } else if (cur == '"') {
                        inString = true;
                    } else if (cur == '{' || cur == '[') {
                        depth++;
                    } else if (cur == '}' || cur == ']') {
                        depth--;
                        if (depth == 0) {
                            pos++;
                            break;
                        }
                    }
                    pos++;
                }
                items.add(text.substring(start, Math.min(pos, len)).trim());
            } else {
                int start = pos;
                // Bare values run to the next comma or bracket and are trimmed, so [ 1 , true ]
                // gives 1 and true.
                while (pos < len && text.charAt(pos) != ',' && text.charAt(pos) != ']') {
                    pos++;
                }
                items.add(text.substring(start, pos).trim());
            }
        }
        return items;
    }

    /**
     * Leniently parses the top-level fields of a JSON object; string values are decoded,
     * other values are kept as raw text.
     */
    public static Map<String, String> parseFields(String obj) {
        return scanFields(obj, false);
    }

    /**
     * skipValue checks the complete grammar first, including duplicate keys at every level and the
     * nesting limit. The boundary test then requires the value to be an object with only
     * whitespace after it, so [1] or {} x is rejected. Only then does scanFields build the map.
     * Text that is all whitespace fails inside skipValue with a missing-value error.
     */
    public static Map<String, String> parseTradeObject(String json) {
        if (json == null) {
            throw new IllegalArgumentException("Missing trade object");
        }
        int start = skipWhitespace(json, 0);
        int end = skipValue(json, start, 0);
        if (start >= json.length() || json.charAt(start) != '{' || skipWhitespace(json, end) != json.length()) {
            throw new IllegalArgumentException("Invalid trade object boundary");
        }
        return scanFields(json, true);
    }

    /**
     * Apart from the two value changes accepted below, every key of subset must exist in full with
     * an identical raw value, quotes included for strings. The two changes count only in the
     * direction shown. An empty subset always fails, so an object with no fields never matches.
     */
    public static boolean isSubset(Map<String, String> subset, Map<String, String> full) {
        if (subset.isEmpty() || !full.keySet().containsAll(subset.keySet())) {
            return false;
        }
        for (Map.Entry<String, String> entry : subset.entrySet()) {
            String key = entry.getKey();
            String original = entry.getValue();
            String current = full.get(key);
            if (Objects.equals(original, current)) {
                continue;
            }
            // Only these exact value migrations are accepted as equal.
            boolean legacyAccountTypeMigration = "accountType".equals(key)
                    && "null".equals(original)
                    && "\"unknown\"".equals(current);
            boolean legacyMoneySourceMigration = "moneyValueSource".equals(key)
                    && "\"AUTHORITATIVE_METADATA\"".equals(original)
                    && "\"BOOKMAP_METADATA\"".equals(current);
            if (!legacyAccountTypeMigration && !legacyMoneySourceMigration) {
                return false;
            }
        }
        return true;
    }

    /**
     * Acts as a compare-and-set on the raw images text. Every field of json must match
     * referenceJson according to isSubset. An images value already equal to newImages returns json
     * untouched. Otherwise the current value, which is [] when the field is absent, must equal
     * expectedImages exactly, whitespace included. Both objects go through strict parsing, so
     * malformed input throws before anything is compared.
     */
    public static String replaceImages(String json, String referenceJson, String expectedImages, String newImages) {
        Map<String, String> exported = parseTradeObject(json);
        if (!isSubset(exported, parseTradeObject(referenceJson))) {
            throw new IllegalArgumentException("Unsupported trade fields were preserved; the image reference was not changed");
        }
        String current = exported.getOrDefault("images", "[]");
        if (current.equals(newImages)) {
            return json;
        }
        if (!current.equals(expectedImages)) {
            throw new IllegalArgumentException("The image reference changed before it could be saved");
        }
        // Wrapping newImages in an object runs it through the strict checks, so an invalid value
        // or one with trailing text throws before json is touched.
        parseTradeObject("{\"images\":" + newImages + "}");
        // Starts after the object's opening brace and walks the top-level fields in order, using
        // skipValue to find the exact end of each value.
        int cursor = skipWhitespace(json, json.indexOf('{') + 1);
        while (cursor < json.length() && json.charAt(cursor) != '}') {
            StringBuilder key = new StringBuilder();
            cursor = skipWhitespace(json, readStringInto(json, cursor, key, true));
            // The strict parse above guarantees a colon here, so stepping one character passes it.
            cursor = skipWhitespace(json, cursor + 1);
            int valueStart = cursor;
            cursor = skipValue(json, cursor, 0);
            if ("images".contentEquals(key)) {
                // Only the value's text is swapped, so spacing, field order and the other values
                // stay as they were. For {"images":[], "id":1} and ["a"] the result is
                // {"images":["a"], "id":1}.
                return json.substring(0, valueStart) + newImages + json.substring(cursor);
            }
            cursor = skipWhitespace(json, cursor);
            if (cursor < json.length() && json.charAt(cursor) == ',') {
                cursor = skipWhitespace(json, cursor + 1);
            } else {
                break;
            }
        }
        // With no images field, the field is inserted before the last closing brace. For example,
        // {"id":1} with ["a"] becomes {"id":1,"images":["a"]}.
        int close = json.lastIndexOf('}');
        return json.substring(0, close) + (exported.isEmpty() ? "" : ",") + "\"images\":" + newImages + json.substring(close);
    }

    /**
     * In lenient mode, stray commas are skipped, a later duplicate key overwrites the earlier
     * value without moving it in the order, strings are decoded, and the scan stops without error
     * at the first token it cannot read. In strict mode, commas are required between fields and
     * duplicates are rejected. Literals are checked against the JSON grammar, and the object must
     * close with nothing but whitespace after it.
     */
    private static Map<String, String> scanFields(String obj, boolean strict) {
        Map<String, String> out = new LinkedHashMap<String, String>();
        int pos = 0;
        int len = obj.length();
        boolean firstField = true;
        boolean closedObject = false;
        if (strict && (obj == null || !obj.trim().startsWith("{"))) {
            throw new IllegalArgumentException("Invalid trade object");
        }
        // Everything up to the first brace is skipped. Without a brace the map stays empty.
        while (pos < len && obj.charAt(pos) != '{') {
            pos++;
        }
        pos++;
        while (pos < len) {
            if (strict) {
                while (pos < len && Character.isWhitespace(obj.charAt(pos))) {
                    pos++;
                }
                if (pos < len && obj.charAt(pos) == '}') {
                    pos++;
                    closedObject = true;
                    break;
                }
                // A comma is required before every field except the first, so {"a":1 "b":2} and
                // {"a":1,} are both rejected.
                if (!firstField) {
                    if (pos >= len || obj.charAt(pos++) != ',') {
                        throw new IllegalArgumentException("Missing trade field separator");
                    }
                    while (pos < len && Character.isWhitespace(obj.charAt(pos))) {
                        pos++;
                    }
                }
            } else {
                while (pos < len && (obj.charAt(pos) == ',' || Character.isWhitespace(obj.charAt(pos)))) {
                    pos++;
                }
                if (pos < len && obj.charAt(pos) == '}') {
                    break;
                }
            }
            if (pos >= len || obj.charAt(pos) != '"') {
                if (strict) {
                    throw new IllegalArgumentException("Invalid trade field");
                }
                break;
            }

            StringBuilder key = new StringBuilder();
            int keyStart = pos;
            pos = readStringInto(obj, pos, key, strict);
            if (strict) {
                validateString(obj, keyStart, pos);
                // Keys are compared after decoding, so a key written once plainly and once with a
                // unicode escape counts as a duplicate.
                if (out.containsKey(key.toString())) {
                    throw new IllegalArgumentException("Duplicate trade field");
                }
            }

            while (pos < len && Character.isWhitespace(obj.charAt(pos))) {
                pos++;
            }
            if (pos >= len || obj.charAt(pos) != ':') {
                if (strict) {
                    throw new IllegalArgumentException("Missing trade field value");
                }
                break;
            }
            pos++;

            while (pos < len && Character.isWhitespace(obj.charAt(pos))) {
                pos++;
            }
            if (pos >= len) {
                if (strict) {
                    throw new IllegalArgumentException("Missing trade value");
                }
                break;
            }

            char first = obj.charAt(pos);
            String value;
            // Nested values are captured raw by depth counting that ignores brackets inside
            // strings. Strict mode rejects a value left open.
            if (first == '{' || first == '[') {
                int start = pos;
                int depth = 0;
                boolean inString = false;
                while (pos < len) {
                    char c = obj.charAt(pos);
                    if (inString) {
                        if (c == '\\') {
                            pos++;
                        } else if (c == '"') {
                            inString = false;
                        }
                    } else if (c == '"') {
                        inString = true;
                    } else if (c == '{' || c == '[') {
                        depth++;
                    } else if (c == '}' || c == ']') {
                        depth--;
                        if (depth == 0) {
                            pos++;
                            break;
                        }
                    }
                    pos++;
                }
                if (strict && (depth != 0 || inString)) {
                    throw new IllegalArgumentException("Incomplete trade value");
                }
                value = obj.substring(start, Math.min(pos, len)).trim();
            } else if (first == '"') {
                StringBuilder sb = new StringBuilder();
                int start = pos;
                pos = readJsonString(obj, pos, sb);
                if (strict) {
                    validateString(obj, start, pos);
                }
                // In strict mode, a value such as "a\"b" is stored with its backslash, so maps
                // compared by isSubset hold each value exactly as written.
                value = strict ? obj.substring(start, pos) : sb.toString();
            } else {
                int start = pos;
                while (pos < len && obj.charAt(pos) != ',' && obj.charAt(pos) != '}') {
                    pos++;
                }
                value = obj.substring(start, pos).trim();
                // Bare literals end at the next comma or closing brace. Strict mode accepts only
                // true, false, null and JSON numbers, so -0.5e+3 passes while 01, +1, .5 and 1.
                // are rejected.
                if (strict && !value.matches("(?:true|false|null|-?(?:0|[1-9][0-9]*)(?:\\.[0-9]+)?(?:[eE][+-]?[0-9]+)?)")) {
                    throw new IllegalArgumentException("Invalid trade literal");
                }
            }
            if (strict && value.isEmpty()) {
                throw new IllegalArgumentException("Empty trade value");
            }
            out.put(key.toString(), value);
            firstField = false;
        }
        if (strict) {
            while (pos < len && Character.isWhitespace(obj.charAt(pos))) {
                pos++;
            }
            if (!closedObject || pos != len) {
                throw new IllegalArgumentException("Incomplete or trailing trade data");
            }
        }
        return out;
    }

    /**
     * Validates one JSON value at or after start and returns the index just past it. nestingDepth
     * counts the enclosing containers, and more than 64 throws. Unlike scanFields, it checks every
     * level: keys and strings go through validateString, each object rejects its own duplicate
     * keys, and trailing commas or missing separators throw.
     */
    private static int skipValue(String text, int start, int nestingDepth) {
        if (nestingDepth > 64) {
            throw new IllegalArgumentException("Trade JSON nesting is too deep");
        }
        int position = skipWhitespace(text, start);
        int length = text.length();
        if (position >= length) {
            throw new IllegalArgumentException("Missing JSON value");
        }
        char first = text.charAt(position);
        if (first == '"') {
            int end = readStringInto(text, position, new StringBuilder(), true);
            validateString(text, position, end);
            return end;
        }
        if (first == '{' || first == '[') {
            boolean object = first == '{';
            char close = object ? '}' : ']';
            int index = skipWhitespace(text, position + 1);
            HashSet<String> keys = object ? new HashSet<String>() : null;
            // An empty container such as [] or { } is accepted at once.
            if (index < length && text.charAt(index) == close) {
                return index + 1;
            }
            while (true) {
                if (object) {
                    if (index >= length || text.charAt(index) != '"') {
                        throw new IllegalArgumentException("Missing JSON key");
                    }
                    StringBuilder key = new StringBuilder();
                    int keyEnd = readStringInto(text, index, key, true);
                    validateString(text, index, keyEnd);
                    if (!keys.add(key.toString())) {
                        throw new IllegalArgumentException("Duplicate JSON key");
                    }
                    index = skipWhitespace(text, keyEnd);
                    if (index >= length || text.charAt(index++) != ':') {
                        throw new IllegalArgumentException("Missing JSON colon");
                    }
                }
                int valueEnd = skipValue(text, index, nestingDepth + 1);
                index = skipWhitespace(text, valueEnd);
                if (index < length && text.charAt(index) == close) return index + 1;
                if (index >= length || text.charAt(index++) != ',') {
                    throw new IllegalArgumentException("Missing JSON separator");
                }
                index = skipWhitespace(text, index);
                // A separator must be followed by a value, so [1,] and {"a":1,} are rejected.
                if (index >= length || text.charAt(index) == close) {
                    throw new IllegalArgumentException("Missing JSON value after separator");
                }
            }
        } else {
            // A literal ends at a delimiter or JSON whitespace and must match the same grammar
            // scanFields uses in strict mode, so tru or NaN throws.
            int end = position;
            while (end < length && ",]} \t\r\n".indexOf(text.charAt(end)) < 0) end++;
            String literal = text.substring(position, end);
            if (!literal.matches("(?:true|false|null|-?(?:0|[1-9][0-9]*)(?:\\.[0-9]+)?(?:[eE][+-]?[0-9]+)?)")) {
                throw new IllegalArgumentException("Invalid JSON literal");
            }
            return end;
        }
    }

    /**
     * Skips only the four JSON whitespace characters, a narrower set than the
     * Character.isWhitespace used by scanFields.
     */
    private static int skipWhitespace(String text, int index) {
        int cursor = index;
        while (cursor < text.length() && " \t\r\n".indexOf(text.charAt(cursor)) >= 0) cursor++;
        return cursor;
    }

    /**
     * Checks the raw text of one string, from its opening quote at start to the index just past
     * its closing quote at end. It fails when the closing quote is missing, when a raw control
     * character or unescaped quote appears inside, when an escape is not a JSON escape, or when a
     * unicode escape lacks four hex digits.
     */
    private static void validateString(String text, int start, int end) {
        if (end <= start + 1 || end > text.length() || text.charAt(end - 1) != '"') {
            throw new IllegalArgumentException("Incomplete trade string");
        }
        for (int index = start + 1; index < end - 1; index++) {
            char character = text.charAt(index);
            if (character < 0x20 || character == '"') {
                throw new IllegalArgumentException("Invalid trade string");
            }
            if (character == '\\') {
                index++;
                if (index >= end - 1) {
                    throw new IllegalArgumentException("Incomplete trade escape");
                }
                char escape = text.charAt(index);
                if (escape == 'u') {
                    // The four digits must all sit before the closing quote at end - 1.
                    if (index + 4 >= end - 1) {
                        throw new IllegalArgumentException("Incomplete trade unicode escape");
                    }
                    for (int digit = 0; digit < 4; digit++) {
                        index++;
                        if (Character.digit(text.charAt(index), 16) < 0) {
                            throw new IllegalArgumentException("Invalid trade unicode escape");
                        }
                    }
                } else if ("\"\\/bfnrt".indexOf(escape) < 0) {
                    throw new IllegalArgumentException("Invalid trade escape");
                }
            }
        }
    }

    /**
     * Lenient form of readStringInto: escaped b and f stay letters, and the returned index is the
     * text length when the string never closes.
     */
    public static int readJsonString(String text, int openQuote, StringBuilder out) {
        return readStringInto(text, openQuote, out, false);
    }

    /**
     * Reads a JSON string starting at the opening quote, returns the index just after the closing quote.
     *
     * @param strict decodes the b and f escapes as control characters instead of plain letters.
     */
    private static int readStringInto(String text, int openQuote, StringBuilder out, boolean strict) {
        int pos = openQuote + 1;
        int len = text.length();
        // Each escape advances two characters, or six for a complete unicode escape. The loop ends
        // just past the closing quote, or at the end of the text when there is none.
        while (pos < len) {
            char c = text.charAt(pos);
            if (c == '"') {
                pos++;
                break;
            }
            if (c == '\\' && pos + 1 < len) {
                char n = text.charAt(pos + 1);
                switch (n) {
                    case 'n':
                        out.append('\n');
                        pos += 2;
                        break;
                    case 'r':
                        out.append('\r');
                        pos += 2;
                        break;
                    case 't':
                        out.append('\t');
                        pos += 2;
                        break;
                    case 'b':
                        out.append(strict ? '\b' : 'b');
                        pos += 2;
                        break;
                    case 'f':
                        out.append(strict ? '\f' : 'f');
                        pos += 2;
                        break;
                    case 'u':
                        // pos is the backslash, so six characters cover the backslash, u and four
                        // digits. With fewer left, only the backslash and u are skipped and
                        // nothing is appended.
                        if (pos + 6 <= len) {
                            try {
                                out.append((char) Integer.parseInt(text.substring(pos + 2, pos + 6), 16));
                            } catch (NumberFormatException ex) {
                                // A malformed unicode escape ends the string like an unterminated one.
                                return len;
                            }
                            pos += 6;
                        } else {
                            pos += 2;
                        }
                        break;
                    // Any other escaped character, such as a quote, backslash or slash, is
                    // appended as itself.
                    default:
                        out.append(n);
                        pos += 2;
                        break;
                }
            } else {
                out.append(c);
                pos++;
            }
        }
        return pos;
    }

    /**
     * Returns the stored text as it is, so a string from a strict map comes back with its quotes.
     * Absent keys and the literal null give null.
     */
    public static String getString(Map<String, String> fields, String key) {
        String raw = fields.get(key);
        return raw == null || "null".equals(raw) ? null : raw;
    }

    /**
     * Tries an integer first, then a decimal truncated toward zero, so 12.9 gives 12 and 1e3 gives
     * 1000. Quoted or non-numeric text gives the fallback, as do absent keys and null.
     */
    public static long getLong(Map<String, String> fields, String key, long fallback) {
        String raw = fields.get(key);
        if (raw == null || "null".equals(raw)) {
            return fallback;
        }
        try {
            return Long.parseLong(raw.trim());
        } catch (Exception ex) {
            try {
                return (long) Double.parseDouble(raw.trim());
            } catch (Exception ex2) {
                return fallback;
            }
        }
    }

    /**
     * Quoted or non-numeric text gives the fallback, as do absent keys and null.
     */
    public static double getDouble(Map<String, String> fields, String key, double fallback) {
        String raw = fields.get(key);
        if (raw == null || "null".equals(raw)) {
            return fallback;
        }
        try {
            return Double.parseDouble(raw.trim());
        } catch (Exception ex) {
            return fallback;
        }
    }

    /**
     * The fallback covers only absent keys and null. Any other text is true only when it reads
     * true ignoring case, so yes, or a quoted "true" from a strict map, gives false.
     */
    public static boolean getBoolean(Map<String, String> fields, String key, boolean fallback) {
        String raw = fields.get(key);
        if (raw == null || "null".equals(raw)) {
            return fallback;
        }
        return Boolean.parseBoolean(raw.trim());
    }
}

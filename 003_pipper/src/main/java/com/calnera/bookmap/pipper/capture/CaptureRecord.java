/*
 * Immutable records for single screenshot captures, plus static helpers that keep lists of them.
 * Each record holds a kind, a file path, a capture time, an ok or failed status, a chart type, a
 * timeframe and a description. Factories and with-methods all go through one constructor, which
 * normalizes chart type, timeframe and description, so every instance holds cleaned values. toJson
 * writes a list, and fromJson reads it back with a small scanner built from findObjectEnd,
 * jsonRawValue and jsonString. withCapture and mergeCaptures build new lists rather than changing
 * their inputs. Records are matched by kind, time and a canonicalized path, and withPath keeps the
 * old path so a moved file can still be matched.
 */
package com.calnera.bookmap.pipper.capture;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class CaptureRecord {

    /**
     * entry, exit and annotation are single-slot kinds: withCapture keeps at most one record of
     * each. extra, imported, add and partial are additional kinds that may repeat.
     */
    public static final String KIND_ENTRY = "entry";

    public static final String KIND_EXIT = "exit";

    public static final String KIND_ANNOTATION = "annotation";

    public static final String KIND_EXTRA = "extra";

    public static final String KIND_ADD = "add";

    public static final String KIND_PARTIAL = "partial";

    public static final String KIND_IMPORTED = "imported";

    /**
     * Only STATUS_OK makes isOk true. Records from ofFailed carry STATUS_FAILED and have no path.
     */
    public static final String STATUS_OK = "ok";

    public static final String STATUS_FAILED = "failed";

    /**
     * These are the chart types normalizeChartType accepts as they are; any other non-blank text
     * becomes CHART_OTHER.
     */
    public static final String CHART_HIGHER_TIMEFRAME = "higher-timeframe";

    public static final String CHART_BOOKMAP = "bookmap";

    public static final String CHART_OTHER = "other";

    public final String kind;

    /**
     * File path of the saved image. It is null for records made by ofFailed.
     */
    public final String path;

    /**
     * Capture time in epoch milliseconds, and part of the identity isSameCapture checks. It is 0
     * when parsed JSON lacks a valid number.
     */
    public final long capturedAtMs;

    public final String status;

    public final String reason;

    public final String chartType;

    public final String timeframe;

    public final String description;

    /**
     * Path the record had before withPath gave it a new one. toJson never writes it, so records
     * read back by fromJson always have it null. mergeCaptures uses it to find an entry still
     * stored under the old path.
     */
    private final String originalPath;

    private CaptureRecord(String kind, String path, long capturedAtMs,
                          String status, String reason, String chartType,
                          String timeframe, String originalPath) {
        // Delegates with a null description.
        this(kind, path, capturedAtMs, status, reason, chartType, timeframe, originalPath, null);
    }

    private CaptureRecord(String kind, String path, long capturedAtMs,
                          String status, String reason, String chartType,
                          String timeframe, String originalPath, String description) {
        this.kind = kind;
        this.path = path;
        this.capturedAtMs = capturedAtMs;
        this.status = status;
        this.reason = reason;
        // Normalizing here means every factory, every with-method and every parsed record follows
        // the same rules.
        this.chartType = normalizeChartType(chartType);
        this.timeframe = normalizeTimeframe(timeframe);
        this.originalPath = originalPath;
        this.description = normalizeDescription(description);
    }

    /**
     * Saved charts are ok records with no timeframe. The imported kind defaults to CHART_OTHER and
     * every other kind to CHART_BOOKMAP.
     */
    public static CaptureRecord ofSavedChart(String kind, String path, long capturedAtMs) {
        return new CaptureRecord(kind, path, capturedAtMs, STATUS_OK, null,
                KIND_IMPORTED.equals(kind) ? CHART_OTHER : CHART_BOOKMAP, null, null);
    }

    public static CaptureRecord ofImported(String path, long capturedAtMs, String chartType, String timeframe) {
        // A null chart type becomes CHART_OTHER; any other unrecognized text is also mapped to
        // CHART_OTHER by the constructor.
        return new CaptureRecord(KIND_IMPORTED, path, capturedAtMs, STATUS_OK, null,
                chartType == null ? CHART_OTHER : chartType, timeframe, null);
    }

    public static CaptureRecord ofFailed(String kind, long capturedAtMs, String reason) {
        // Failed captures have no path, chart type or timeframe, and a null reason is stored as
        // "unknown".
        return new CaptureRecord(kind, null, capturedAtMs, STATUS_FAILED,
                reason == null ? "unknown" : reason, null, null, null);
    }

    public boolean isOk() {
        return STATUS_OK.equals(status);
    }

    /**
     * Returns a copy. The new values pass through the same normalization, so an unknown chart type
     * becomes CHART_OTHER and a blank timeframe becomes null.
     */
    public CaptureRecord withChartAndTimeframe(String newChartType, String newTimeframe) {
        return new CaptureRecord(kind, path, capturedAtMs, status, reason, newChartType,
                newTimeframe, originalPath, description);
    }

    public CaptureRecord withDescription(String newDescription) {
        return new CaptureRecord(kind, path, capturedAtMs, status, reason, chartType,
                timeframe, originalPath, newDescription);
    }

    public static String normalizeDescription(String value) {
        if (value == null) {
            return null;
        }
        // Control characters become spaces, runs of spaces collapse to one, and the result is
        // trimmed, so "a\n\nb" becomes "a b". Text over 500 characters is cut to 500 and trimmed
        // again, and an empty result becomes null.
        String normalized = value.replaceAll("\\p{Cntrl}", " ").replaceAll(" {2,}", " ").trim();
        if (normalized.length() > 500) {
            normalized = normalized.substring(0, 500).trim();
        }
        return normalized.isEmpty() ? null : normalized;
    }

    public String htfLabel() {
        if (!CHART_HIGHER_TIMEFRAME.equals(chartType)) {
            return "";
        }
        // A timeframe of "15m" gives "HTF · 15m", and no timeframe gives just "HTF". Every other
        // chart type yields an empty string.
        return timeframe == null ? "HTF" : "HTF \u00b7 " + timeframe;
    }

    public static String normalizeChartType(String value) {
        if (CHART_HIGHER_TIMEFRAME.equals(value)
                || CHART_BOOKMAP.equals(value)
                || CHART_OTHER.equals(value)) {
            return value;
        }
        // The match is case-sensitive, so "HIGHER-TIMEFRAME" maps to CHART_OTHER. Null and blank
        // input become null.
        return value == null || value.trim().isEmpty() ? null : CHART_OTHER;
    }

    public static String normalizeTimeframe(String value) {
        if (value == null) {
            return null;
        }
        // Removes control characters and angle brackets, then trims. A result longer than 32
        // characters is cut to 32 and trimmed again, and an empty result becomes null.
        String normalized = value.replaceAll("[\\p{Cntrl}<>]", "").trim();
        if (normalized.length() > 32) {
            normalized = normalized.substring(0, 32).trim();
        }
        return normalized.isEmpty() ? null : normalized;
    }

    public static boolean isRevisionKind(String kind) {
        // ScreenshotFileNames gives revision kinds a numbered kind part such as "add 2".
        return KIND_ADD.equals(kind) || KIND_PARTIAL.equals(kind);
    }

    public static boolean isAdditionalKind(String kind) {
        // Any kind not listed here, including null, counts as single-slot in withCapture.
        return KIND_EXTRA.equals(kind) || KIND_IMPORTED.equals(kind) || isRevisionKind(kind);
    }

    // Prefers the candidate only when it carries a moved-from path.
    static CaptureRecord choosePreferred(CaptureRecord current, CaptureRecord candidate) {
        return candidate.originalPath == null ? current : candidate;
    }

    public static String toJson(List<CaptureRecord> captures) {
        // A null, empty or all-null list serializes to the literal null, which fromJson turns back
        // into null.
        if (captures == null || captures.isEmpty()) {
            return "null";
        }
        StringBuilder out = new StringBuilder(64 + captures.size() * 96);
        out.append('[');
        boolean first = true;
        for (CaptureRecord current : captures) {
            if (current == null) {
                continue;
            }
            if (!first) {
                out.append(',');
            }
            first = false;
            // Fields are written in a fixed order, with null strings as JSON null; originalPath is
            // never written.
            out.append('{')
                    .append("\"kind\":").append(quoteJson(current.kind))
                    .append(",\"path\":").append(quoteJson(current.path))
                    .append(",\"capturedAtMs\":").append(current.capturedAtMs)
                    .append(",\"status\":").append(quoteJson(current.status))
                    .append(",\"reason\":").append(quoteJson(current.reason))
                    .append(",\"chartType\":").append(quoteJson(current.chartType))
                    .append(",\"timeframe\":").append(quoteJson(current.timeframe));
            // description is left out when null; fromJson reads a missing field as null anyway.
            if (current.description != null) {
                out.append(",\"description\":").append(quoteJson(current.description));
            }
            out.append('}');
        }
        out.append(']');
        // If first is still true, every element was null.
        return first ? "null" : out.toString();
    }

    public static List<CaptureRecord> fromJson(String json) {
        if (json == null) {
            return null;
        }
        String value = json.trim();
        // Any text that does not start with '[' is rejected as a whole.
        if (value.isEmpty() || "null".equals(value) || value.charAt(0) != '[') {
            return null;
        }
        ArrayList<CaptureRecord> result = new ArrayList<>();
        int length = value.length();
        int position = 1;
        // Reads one object at a time. It skips commas and whitespace, and stops at ']' or at
        // anything that is not '{'. findObjectEnd cuts each object so that braces inside strings
        // cannot end it early.
        while (position < length) {
            while (position < length
                    && (value.charAt(position) == ',' || Character.isWhitespace(value.charAt(position)))) {
                position++;
            }
            if (position >= length || value.charAt(position) == ']') {
                break;
            }
            if (value.charAt(position) != '{') {
                break;
            }
            int end = findObjectEnd(value, position);
            // An unterminated object ends parsing; the records read before it are still returned.
            if (end < 0) {
                break;
            }
            CaptureRecord parsed = parseEntry(value.substring(position, end + 1));
            // Entries that lack kind or status are dropped without failing the whole list.
            if (parsed != null) {
                result.add(parsed);
            }
            position = end + 1;
        }
        // An empty result becomes null, matching how toJson writes empty lists.
        return result.isEmpty() ? null : result;
    }

    public static List<CaptureRecord> withCapture(List<CaptureRecord> captures, CaptureRecord added) {
        // Works on a copy, so the input list is never changed, and null elements from it are kept.
        ArrayList<CaptureRecord> next = new ArrayList<>();
        if (captures != null) {
            next.addAll(captures);
        }
        if (added != null) {
            // Single-slot kinds replace any earlier capture of the same kind.
            if (!isAdditionalKind(added.kind)) {
                // A single-slot added record must have a non-null kind, or equals throws here.
                // Null elements stay in the list.
                next.removeIf(current -> current != null && added.kind.equals(current.kind));
            }
            next.add(added);
        }
        return Collections.unmodifiableList(next);
    }

    public static List<CaptureRecord> mergeCaptures(List<CaptureRecord> current, List<CaptureRecord> reconciled) {
        // Null records in current are dropped before merging.
        ArrayList<CaptureRecord> merged = new ArrayList<>();
        if (current != null) {
            for (CaptureRecord record : current) {
                if (record != null) {
                    merged.add(record);
                }
            }
        }
        if (reconciled != null) {
            for (CaptureRecord record : reconciled) {
                if (record == null) {
                    continue;
                }
                // A reconciled record replaces a matching capture in place, keeping its position.
                // A match means the same kind, time and canonical path.
                int existing = indexOfCapture(merged, record);
                if (existing < 0 && record.originalPath != null) {
                    // If nothing matches and withPath moved the record, it searches again with a
                    // probe that carries the old path. The stale entry is then replaced by the
                    // moved record.
                    existing = indexOfCapture(merged, new CaptureRecord(record.kind, record.originalPath,
                            record.capturedAtMs, record.status, record.reason, record.chartType,
                            record.timeframe, null, record.description));
                }
                if (existing >= 0) {
                    merged.set(existing, record);
                } else {
                    // An unmatched record goes through withCapture, so a new single-slot record
                    // removes the earlier one of its kind. The result is copied because
                    // withCapture returns an unmodifiable list.
                    merged = new ArrayList<>(withCapture(merged, record));
                }
            }
        }
        // An empty result is returned as null, as fromJson does.
        return merged.isEmpty() ? null : Collections.unmodifiableList(merged);
    }

    public static boolean isSameCapture(CaptureRecord first, CaptureRecord second) {
        // Two failed records of the same kind and time also match, because both null paths
        // canonicalize to null.
        return first != null && second != null
                && first.capturedAtMs == second.capturedAtMs
                && Objects.equals(first.kind, second.kind)
                && Objects.equals(canonicalPath(first.path), canonicalPath(second.path));
    }

    public static boolean isSamePath(String first, String second) {
        // Unlike isSameCapture, two null paths never count as equal here.
        return first != null && second != null
                && Objects.equals(canonicalPath(first), canonicalPath(second));
    }

    // Case-insensitive on Windows-style file systems.
    private static String canonicalPath(String path) {
        if (path == null) {
            return null;
        }
        try {
            // Relative paths resolve against the working directory, and "." and ".." segments are
            // removed. The file need not exist, and symbolic links are not followed.
            String canonical = java.nio.file.Paths.get(path)
                    .toAbsolutePath()
                    .normalize()
                    .toString();
            // When the separator is a backslash, case is folded with Locale.ROOT.
            return File.separatorChar == '\\'
                    ? canonical.toLowerCase(java.util.Locale.ROOT)
                    : canonical;
        } catch (RuntimeException ignored) {
            // Paths.get throws InvalidPathException, a RuntimeException, for text it cannot parse;
            // the raw text, case-folded the same way, is compared instead.
            return File.separatorChar == '\\'
                    ? path.toLowerCase(java.util.Locale.ROOT)
                    : path;
        }
    }

    /**
     * Linear search that returns the first match, or -1.
     */
    private static int indexOfCapture(List<CaptureRecord> captures, CaptureRecord target) {
        for (int index = 0; index < captures.size(); index++) {
            if (isSameCapture(captures.get(index), target)) {
                return index;
            }
        }
        return -1;
    }

    public static CaptureRecord withPath(CaptureRecord record, String newPath) {
        // The current path becomes originalPath, so mergeCaptures can still find the record under
        // its old location.
        return new CaptureRecord(record.kind, newPath, record.capturedAtMs, record.status,
                record.reason, record.chartType, record.timeframe, record.path, record.description);
    }

    public static int countByKind(List<CaptureRecord> captures, String kind) {
        if (captures == null) {
            return 0;
        }
        int count = 0;
        for (CaptureRecord current : captures) {
            // kind must be non-null. Null entries are skipped.
            count += current != null && kind.equals(current.kind) ? 1 : 0;
        }
        return count;
    }

    // Index of the brace closing the object that starts at start, skipping string contents.
    private static int findObjectEnd(String json, int start) {
        // depth counts braces outside strings. A backslash inside a string skips the next
        // character, so an escaped quote does not end the string. For {"a":"}"} the result is the
        // final brace, not the one inside the string.
        int depth = 0;
        boolean inString = false;
        for (int index = start; index < json.length(); index++) {
            char current = json.charAt(index);
            if (inString) {
                if (current == '\\') {
                    index++;
                } else if (current == '"') {
                    inString = false;
                }
            } else if (current == '"') {
                inString = true;
            } else if (current == '{') {
                depth++;
            } else if (current == '}') {
                depth--;
                if (depth == 0) {
                    return index;
                }
            }
        }
        // Returns -1 when the text ends before the braces balance.
        return -1;
    }

    static String jsonString(String json, String field) {
        // A missing field, JSON null, or a non-string value such as a number all give null.
        String raw = jsonRawValue(json, field);
        if (raw == null) {
            return null;
        }
        String value = raw.trim();
        if ("null".equals(value) || value.length() < 2 || value.charAt(0) != '"') {
            return null;
        }
        StringBuilder out = new StringBuilder(value.length());
        for (int index = 1; index < value.length(); index++) {
            char current = value.charAt(index);
            // The first unescaped quote ends the value, and any text after it is ignored.
            if (current == '"') {
                break;
            }
            // n, t, r and four-digit u escapes are translated; any other escaped character is kept
            // as itself, so \" and \\ become a quote and a backslash.
            if (current == '\\' && index + 1 < value.length()) {
                index++;
                char escaped = value.charAt(index);
                switch (escaped) {
                    case 'u':
                        // Needs four characters after the 'u'. A valid escape appends that
                        // character and skips the four digits.
                        if (index + 4 < value.length()) {
                            try {
                                out.append((char) Integer.parseInt(value.substring(index + 1, index + 5), 16));
                                index += 4;
                                break;
                            } catch (NumberFormatException ignored) {
                                // Not four hex digits; the 'u' is kept as itself.
                            }
                        }
                        // Reached when the four characters are missing or do not parse as hex.
                        out.append(escaped);
                        break;
                    case 'n':
                        out.append('\n');
                        break;
                    case 't':
                        out.append('\t');
                        break;
                    case 'r':
                        out.append('\r');
                        break;
                    default:
                        out.append(escaped);
                        break;
                }
            } else {
                out.append(current);
            }
        }
        return out.toString();
    }

    // Raw text of a top-level field's value, up to the next unquoted ',' or '}'.
    private static String jsonRawValue(String json, String field) {
        // A key is only looked for at a quote that opens a new string outside other strings, so a
        // field name written inside another value is skipped.
        String prefix = "\"" + field + "\":";
        boolean inString = false;
        for (int index = 0; index < json.length(); index++) {
            char current = json.charAt(index);
            if (inString) {
                if (current == '\\') {
                    index++;
                } else if (current == '"') {
                    inString = false;
                }
            } else if (current == '"') {
                if (json.startsWith(prefix, index)) {
                    int valueStart = index + prefix.length();
                    int valueEnd = valueStart;
                    boolean valueString = false;
                    // The value ends at the first ',' or '}' outside a quoted section, so
                    // "capturedAtMs":123} yields "123".
                    while (valueEnd < json.length()) {
                        char valueChar = json.charAt(valueEnd);
                        if (valueString) {
                            if (valueChar == '\\') {
                                valueEnd++;
                            } else if (valueChar == '"') {
                                valueString = false;
                            }
                        } else if (valueChar == '"') {
                            valueString = true;
                        } else if (valueChar == ',' || valueChar == '}') {
                            break;
                        }
                        valueEnd++;
                    }
                    // If the text ends first, everything after the key is returned.
                    return json.substring(valueStart, valueEnd);
                }
                inString = true;
            }
        }
        return null;
    }

    static String quoteJson(String value) {
        // null becomes the bare literal null, which jsonString reads back as null.
        if (value == null) {
            return "null";
        }
        StringBuilder out = new StringBuilder(value.length() + 8);
        out.append('"');
        for (int index = 0; index < value.length(); index++) {
            char current = value.charAt(index);
            switch (current) {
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
                    if (current < 0x20) {
                        out.append(String.format("\\u%04x", (int) current));
                    } else {
                        out.append(current);
                    }
                    break;
            }
        }
        out.append('"');
        return out.toString();
    }

    private static CaptureRecord parseEntry(String entry) {
        try {
            // kind and status are required; every other field may be absent.
            String kind = jsonString(entry, "kind");
            String status = jsonString(entry, "status");
            if (kind == null || status == null) {
                return null;
            }
            String path = jsonString(entry, "path");
            String reason = jsonString(entry, "reason");
            String chartType = jsonString(entry, "chartType");
            String timeframe = jsonString(entry, "timeframe");
            String description = jsonString(entry, "description");
            long capturedAtMs = 0L;
            // capturedAtMs is a bare number, so its raw text is parsed. A missing or non-numeric
            // value leaves 0.
            String capturedAt = jsonRawValue(entry, "capturedAtMs");
            if (capturedAt != null) {
                try {
                    capturedAtMs = Long.parseLong(capturedAt.trim());
                } catch (NumberFormatException ignored) {
                    capturedAtMs = 0L;
                }
            }
            return new CaptureRecord(kind, path, capturedAtMs, status, reason,
                    chartType, timeframe, null, description);
        } catch (Exception ignored) {
            return null;
        }
    }

}

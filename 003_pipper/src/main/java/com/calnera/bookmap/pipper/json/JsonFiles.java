/*
 * Reads and writes UTF-8 line files, and builds or picks apart small, flat JSON texts by hand. The
 * file helpers never throw: readLines turns any failure into an empty list, and appendLine and
 * writeLines report success as a boolean. The three field readers find a top-level field through
 * findFieldValue and decode strings through readQuotedAt. readQuotedAt also reports where each
 * string ends, so a scan can resume right after it.
 */
package com.calnera.bookmap.pipper.json;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class JsonFiles {
    private JsonFiles() {
    }

    /**
     * Keeps each non-blank line untrimmed. A null path, a non-regular file or any read or decoding
     * error gives an empty list, so an empty file and a failure look alike.
     */
    public static List<String> readLines(Path path) {
        try {
            if (path == null || !Files.isRegularFile(path)) {
                return Collections.emptyList();
            }
            ArrayList<String> lines = new ArrayList<String>();
            List<String> rawLines = Files.readAllLines(path, StandardCharsets.UTF_8);
            for (String line : rawLines) {
                if (!line.trim().isEmpty()) {
                    lines.add(line);
                }
            }
            return lines;
        } catch (Throwable ex) {
            return Collections.emptyList();
        }
    }

    /**
     * Creates the file and its parent directories when absent, then appends the line followed by
     * the platform separator.
     */
    public static boolean appendLine(Path path, String line) {
        try {
            Files.createDirectories(path.getParent());
            Files.write(path,
                    (line + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
            return true;
        } catch (Throwable ex) {
            return false;
        }
    }

    /**
     * Writes all lines to a temporary file beside the target, then moves it over the target so the
     * old content is replaced in one step. If the atomic move throws, a plain replacing move is
     * tried instead. An empty list yields an empty file.
     */
    public static boolean writeLines(Path path, List<String> lines, String tempPrefix) {
        try {
            Files.createDirectories(path.getParent());
            StringBuilder output = new StringBuilder();
            for (String line : lines) {
                output.append(line).append(System.lineSeparator());
            }
            Path temp = Files.createTempFile(path.getParent(), tempPrefix, ".tmp");
            Files.write(temp, output.toString().getBytes(StandardCharsets.UTF_8));
            try {
                Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception ignored) {
                Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (Throwable ex) {
            return false;
        }
    }

    /**
     * Null becomes the bare literal null. Backslash, quote, newline, carriage return and tab get
     * short escapes. Other characters below 0x20 become four-digit lowercase unicode escapes, so
     * 0x1f is written as a backslash, u and 001f. All other characters are copied as they are.
     */
    public static String quote(String value) {
        if (value == null) {
            return "null";
        }
        StringBuilder out = new StringBuilder("\"");
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\':
                    out.append("\\\\");
                    break;
                case '"':
                    out.append("\\\"");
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
                    break;
            }
        }
        return out.append('"').toString();
    }

    /**
     * A null list gives []. A null element is written as null, so a list holding a and null gives
     * ["a",null].
     */
    public static String toJsonArray(List<String> values) {
        StringBuilder out = new StringBuilder("[");
        if (values != null) {
            for (int i = 0; i < values.size(); i++) {
                if (i > 0) {
                    out.append(',');
                }
                out.append(quote(values.get(i)));
            }
        }
        return out.append(']').toString();
    }

    /**
     * Returns null when the field is absent, when its value is not a quoted string (a number,
     * say), or when the string is unterminated.
     */
    public static String readStringField(String obj, String field) {
        int valueStart = findFieldValue(obj, field);
        if (valueStart < 0 || valueStart >= obj.length() || obj.charAt(valueStart) != '"') {
            return null;
        }
        return readQuotedAt(obj, valueStart, new int[1]);
    }

    /**
     * Takes the text up to the next comma or closing brace without decoding it, so a string value
     * keeps its quotes. For {"n": 5} and field n this gives 5.
     */
    public static String readRawField(String obj, String field) {
        int valueStart = findFieldValue(obj, field);
        if (valueStart < 0) {
            return null;
        }
        int end = valueStart;
        while (end < obj.length() && ",}".indexOf(obj.charAt(end)) < 0) {
            end++;
        }
        return obj.substring(valueStart, end).trim();
    }

    /**
     * Non-string elements are skipped. A missing field or a value that is not an array gives an
     * empty list.
     */
    public static List<String> readStringArray(String obj, String field) {
        ArrayList<String> out = new ArrayList<String>();
        int valueStart = findFieldValue(obj, field);
        if (valueStart < 0 || valueStart >= obj.length() || obj.charAt(valueStart) != '[') {
            return out;
        }
        int i = valueStart + 1;
        while (i < obj.length()) {
            char c = obj.charAt(i);
            if (c == ']') {
                break;
            }
            // Each string is read whole, so a bracket inside it cannot end the scan. An
            // unterminated string stops the scan and keeps the elements found so far.
            if (c == '"') {
                int[] end = new int[1];
                String value = readQuotedAt(obj, i, end);
                if (value == null) {
                    break;
                }
                out.add(value);
                i = end[0];
                continue;
            }
            i++;
        }
        return out;
    }

    // Returns the index where the value of a top-level field starts, or -1.
    private static int findFieldValue(String obj, String field) {
        if (obj == null) {
            return -1;
        }
        // Only text that is wrapped in braces after trimming is searched.
        String text = obj.trim();
        if (!text.startsWith("{") || !text.endsWith("}")) {
            return -1;
        }
        int depth = 0;
        for (int i = 0; i < obj.length(); i++) {
            char c = obj.charAt(i);
            // Strings are consumed whole, so braces inside them never change depth. A string
            // counts as the wanted key only at depth 1, the object's own level, and only when a
            // colon follows after plain spaces. String values are skipped the same way.
            if (c == '"') {
                int[] end = new int[1];
                String key = readQuotedAt(obj, i, end);
                if (key == null) {
                    return -1;
                }
                int j = end[0];
                while (j < obj.length() && obj.charAt(j) == ' ') {
                    j++;
                }
                if (depth == 1 && j < obj.length() && obj.charAt(j) == ':') {
                    if (key.equals(field)) {
                        int value = j + 1;
                        while (value < obj.length() && obj.charAt(value) == ' ') {
                            value++;
                        }
                        return value;
                    }
                }
                // Resumes just past the closing quote; the minus one offsets the loop increment.
                i = end[0] - 1;
                continue;
            }
            if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                depth--;
            }
        }
        return -1;
    }

    /**
     * Stores the index past the closing quote in end[0]. Returns null when no closing quote
     * follows or when a unicode escape lacks four hex digits. Escapes other than n, r, t and u
     * keep the escaped character itself, so an escaped b stays the letter b.
     */
    private static String readQuotedAt(String obj, int quoteStart, int[] end) {
        StringBuilder out = new StringBuilder();
        for (int i = quoteStart + 1; i < obj.length(); i++) {
            char c = obj.charAt(i);
            if (c == '"') {
                end[0] = i + 1;
                return out.toString();
            }
            if (c == '\\' && i + 1 < obj.length()) {
                char n = obj.charAt(++i);
                switch (n) {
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
                        if (i + 4 >= obj.length()) {
                            return null;
                        }
                        try {
                            out.append((char) Integer.parseInt(obj.substring(i + 1, i + 5), 16));
                        } catch (NumberFormatException e) {
                            return null;
                        }
                        i += 4;
                        break;
                    default:
                        out.append(n);
                        break;
                }
            } else {
                out.append(c);
            }
        }
        return null;
    }
}

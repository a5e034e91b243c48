package com.calnera.bookmap.pipper.markup2;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

/**
 * Tag list helpers: built-in tags, limits, normalize/dedupe/trim, encode/decode and removal.
 * Personal tags follow the two built-ins.
 */
public final class TagList {

    public static final int MIN_LIST_SIZE = 10;
    public static final int MAX_LIST_SIZE = 100;

    /** Tags supplied by the plugin; they are never stored among the personal tags. */
    public static final List<String> BUILTIN_TAGS =
            Collections.unmodifiableList(new ArrayList<String>(Arrays.asList(
                    "Liquidity",
                    "OrderFlow Trigger")));

    /** Minimum personal-tag capacity. */
    public static final int MIN_TAG_COUNT = MIN_LIST_SIZE;

    /**
     * normalize cuts longer tags to this many characters and trims again.
     */
    public static final int MAX_TAG_LENGTH = 160;

    private TagList() {}

    /** Clamps to [min, max]. */
    public static int clampCount(int n) {
        // Example: 5 becomes 10 and 250 becomes 100, so even a tiny target keeps up to 10 personal
        // tags.
        if (n < MIN_LIST_SIZE) return MIN_LIST_SIZE;
        if (n > MAX_LIST_SIZE) return MAX_LIST_SIZE;
        return n;
    }

    /** True for non-blank personal tags; false for built-ins and blanks. */
    public static boolean isCustomTag(String tag) {
        // Blank and built-in checks both run on the normalized value.
        return normalize(tag).length() > 0 && !isBuiltinTag(tag);
    }

    /** Case-insensitive built-in match. */
    public static boolean isBuiltinTag(String tag) {
        // Input is normalized first, so " liquidity " matches a built-in.
        String value = normalize(tag);
        for (int i = 0; i < BUILTIN_TAGS.size(); i++) {
            if (BUILTIN_TAGS.get(i).equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns canonical built-ins followed by sanitized, case-insensitively deduped personal tags.
     * If personal tags exceed the requested capacity, the final personal tags are removed first.
     */
    public static List<String> withBuiltins(List<String> customTags, int targetSize) {
        // Built-ins are outside the cap, so the result holds at most 2 + clampCount(targetSize)
        // entries, and built-ins always use their canonical spelling.
        List<String> out = new ArrayList<String>(BUILTIN_TAGS);
        List<String> personal = dedupeTags(customTags, targetSize);
        for (int i = 0; i < personal.size(); i++) {
            out.add(personal.get(i));
        }
        return Collections.unmodifiableList(out);
    }

    /**
     * Promotes a personal tag to the front without promoting built-ins and caps personal tags.
     */
    public static List<String> addTag(List<String> current, String tag, int targetSize) {
        // A blank or built-in tag leaves the list as it was, only deduped and capped.
        String value = normalize(tag);
        if (value.isEmpty() || isBuiltinTag(value)) {
            return dedupeTags(current, targetSize);
        }
        List<String> out = new ArrayList<String>();
        // The new tag goes first, and its older copies in any case are skipped, so the new
        // spelling wins.
        out.add(value);
        if (current != null) {
            for (int i = 0; i < current.size(); i++) {
                String other = normalize(current.get(i));
                if (other.isEmpty()
                        || other.equalsIgnoreCase(value)
                        || isBuiltinTag(other)) {
                    continue;
                }
                out.add(other);
            }
        }
        // Trimming drops from the tail, so the entries at the end of the old list are lost first.
        return trimToLimit(out, targetSize);
    }

    /** Removes every entry matching the value, case-insensitively; blank entries are dropped too. */
    public static List<String> removeTag(List<String> current, String tag) {
        // The result is not capped and built-ins are not filtered here.
        String value = normalize(tag);
        List<String> out = new ArrayList<String>();
        if (current == null) {
            return Collections.unmodifiableList(out);
        }
        for (int i = 0; i < current.size(); i++) {
            String other = normalize(current.get(i));
            if (other.isEmpty() || other.equalsIgnoreCase(value)) {
                continue;
            }
            out.add(other);
        }
        return Collections.unmodifiableList(out);
    }

    /** Normalizes, removes blank/case duplicate/built-in entries, and enforces the requested cap. */
    public static List<String> dedupeTags(List<String> raw, int targetSize) {
        List<String> out = new ArrayList<String>();
        if (raw == null) {
            return Collections.unmodifiableList(out);
        }
        for (int i = 0; i < raw.size(); i++) {
            String value = normalize(raw.get(i));
            if (value.isEmpty() || isBuiltinTag(value)) {
                continue;
            }
            boolean duplicate = false;
            for (int j = 0; j < out.size(); j++) {
                // The first spelling seen is kept; later case variants are dropped.
                if (out.get(j).equalsIgnoreCase(value)) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) {
                out.add(value);
            }
        }
        return trimToLimit(out, targetSize);
    }

    /**
     * Mutates and wraps the given list, so it must only get lists built in this class.
     */
    private static List<String> trimToLimit(List<String> out, int targetSize) {
        int limit = clampCount(targetSize);
        while (out.size() > limit) {
            out.remove(out.size() - 1);
        }
        return Collections.unmodifiableList(out);
    }

    /** Encodes the tags as ';'-separated unpadded URL-safe Base64 values. */
    public static String encodeTags(List<String> tags) {
        if (tags == null || tags.isEmpty()) {
            return "";
        }
        StringBuilder out = new StringBuilder(tags.size() * 16);
        for (int i = 0; i < tags.size(); i++) {
            String tag = normalize(tags.get(i));
            if (tag.isEmpty()) {
                continue;
            }
            if (out.length() > 0) {
                out.append(';');
            }
            // Base64 keeps ';' inside a tag from breaking the list. Example: "ab" encodes as
            // "YWI".
            out.append(java.util.Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(tag.getBytes(StandardCharsets.UTF_8)));
        }
        return out.toString();
    }

    /** Decodes a persisted list without adding built-ins. */
    public static List<String> decodeTags(String persisted) {
        List<String> out = new ArrayList<String>();
        if (persisted == null || persisted.isEmpty()) {
            return Collections.unmodifiableList(out);
        }
        String[] parts = persisted.split(";");
        // Reading stops once the list holds more than MAX_LIST_SIZE tags, which bounds work on
        // oversized input.
        for (int i = 0; i < parts.length && out.size() <= MAX_LIST_SIZE; i++) {
            // Spaces around separators are tolerated.
            String value = parts[i].trim();
            if (value.isEmpty()) {
                continue;
            }
            try {
                // Invalid Base64 throws IllegalArgumentException, which the catch below absorbs.
                // Decoded text is normalized again, but duplicates and built-ins are kept.
                String tag = normalize(new String(java.util.Base64.getUrlDecoder().decode(value),
                        StandardCharsets.UTF_8));
                if (!tag.isEmpty()) {
                    out.add(tag);
                }
            } catch (RuntimeException bad) {
                // Ignore malformed chip values rather than rejecting the rest of the persisted list.
            }
        }
        return Collections.unmodifiableList(out);
    }


    static String normalize(String value) {
        if (value == null) return "";
        // CR and LF become spaces. Tabs are left unchanged.
        String s = value.replace('\r', ' ').replace('\n', ' ').trim();
        while (s.contains("  ")) s = s.replace("  ", " ");
        if (s.length() > MAX_TAG_LENGTH) s = s.substring(0, MAX_TAG_LENGTH).trim();
        return s;
    }

}

package com.calnera.bookmap.abdt;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Update-check helpers.
 *
 * <p>Pure parsing/comparison logic with no I/O.</p>
 */
public final class UpdateChecker {

    /**
     * Static helpers only; never instantiated.
     */
    private UpdateChecker() {}

    /**
     * Extracts the value of the first string field with the given name from JSON text.
     *
     * <p>Uses a small regex instead of a JSON library.</p>
     *
     * @param json raw JSON text
     * @param key  field name to look up
     * @return the field's string value, or null if missing/blank
     */
    public static String extractJsonString(String json, String key) {
        if (json == null || key == null) {
            return null;
        }
        // Pattern.quote makes the key match literally. The value ends at the first double quote,
        // so escapes are not decoded. The first match anywhere in the text wins, including inside
        // nested objects.
        Pattern p = Pattern.compile(
                "\"" + Pattern.quote(key) + "\"\\s*:\\s*\"([^\"]*)\"");
        Matcher m = p.matcher(json);
        if (!m.find()) {
            return null;
        }
        String value = m.group(1).trim();
        return value.isEmpty() ? null : value;
    }

    private static int[] parseVersionParts(String version) {
        if (version == null) {
            return new int[0];
        }
        List<Integer> parts = new ArrayList<>();
        // Each digit run becomes one part: "v1.1.10-beta2" gives [1, 1, 10, 2].
        Matcher m = Pattern.compile("\\d+").matcher(version);
        while (m.find()) {
            try {
                parts.add(Integer.parseInt(m.group()));
            } catch (NumberFormatException e) {
                // A run too long for int counts as the largest possible part.
                parts.add(Integer.MAX_VALUE);
            }
        }
        int[] arr = new int[parts.size()];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = parts.get(i);
        }
        return arr;
    }

    /**
     * Compares two version strings numerically, component by component
     * (e.g. "v1.1.10" > "1.1.9"). Non-numeric segments are ignored.
     *
     * @return negative if a < b, zero if equal, positive if a > b
     */
    public static int compareVersions(String a, String b) {
        int[] pa = parseVersionParts(a);
        int[] pb = parseVersionParts(b);
        int len = Math.max(pa.length, pb.length);
        for (int i = 0; i < len; i++) {
            // Missing trailing parts count as 0, so "1.2" equals "1.2.0".
            int va = i < pa.length ? pa[i] : 0;
            int vb = i < pb.length ? pb[i] : 0;
            if (va != vb) {
                return Integer.compare(va, vb);
            }
        }
        return 0;
    }

    /**
     * @return true if {@code latest} parses as a version strictly newer than {@code current}
     */
    public static boolean isNewerVersion(String current, String latest) {
        if (latest == null || latest.trim().isEmpty()) {
            return false;
        }
        int[] parts = parseVersionParts(latest);
        // A latest string with no digits is never newer. A null current parses as all zeros, so
        // "1.0" is newer than it.
        if (parts.length == 0) {
            return false;
        }
        return compareVersions(latest, current) > 0;
    }

    /**
     * Checks whether the URL points to the official site.
     */
    public static boolean isOfficialUrl(String url) {
        // matches() must cover the whole string, so the host must end there or be followed by '/'
        // or '#'. A longer host name or plain http fails.
        return url != null && url.matches("https://plugin-vendor\\.example([/#].*)?");
    }

    /**
     * Checks whether the URL is any http or https address with a host.
     */
    public static boolean isHttpUrl(String url) {
        return url != null && url.matches("(?i)https?://[^/?#\\s]+([/?#]\\S*)?");
    }

    /**
     * Human-readable update notification text.
     */
    public static String buildUpdateMessage(String latestVersion) {
        return "Update available: v" + latestVersion + " — plugin-vendor.example";
    }
}

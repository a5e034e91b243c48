/*
 * Writes relative-time tags into text and later replaces each one with the time elapsed on the L
 * or R clock. timeMarker writes a tag from one of two epoch values. rewriteMarkers scans the text
 * for tags, parses each timestamp with parseDigits and substitutes formatDuration of the current
 * epoch minus that timestamp. Tags it cannot parse are copied through unchanged.
 */
package com.calnera.bookmap.pipper.time;

/**
 * Relative-time markers embedded in text and their substitution with elapsed durations.
 */
public final class TimeMarkers {

    private TimeMarkers() {}

    private static final String OPEN_TAG = "%%PIP-TIME[";
    private static final String CLOSE_TAG = "]%%";

    /**
     * Render one relative-time marker for the L or R epoch. An unset epoch yields an empty
     * string.
     */
    public static String timeMarker(boolean second, long enabledEpochMillis, long otherEpochMillis) {
        // second selects the other epoch and the letter R. Otherwise the enabled epoch and L are
        // used.
        long active = second ? otherEpochMillis : enabledEpochMillis;
        // For example, L with epoch 5000 gives "%%PIP-TIME[L:5000]%%". An epoch of zero or below
        // gives an empty string.
        return active > 0 ? (OPEN_TAG + (second ? 'R' : 'L') + ':' + active + CLOSE_TAG) : "";
    }

    /** Substitute every marker; malformed tags are emitted unchanged rather than corrupted. */
    public static String rewriteMarkers(String text, long enabledEpochMillis, long otherEpochMillis) {
        // When there is no tag at all, including null text, the input itself is returned without
        // copying.
        if (text == null || text.indexOf(OPEN_TAG) < 0) return text;
        StringBuilder out = new StringBuilder(text.length() + 24);
        int pos = 0;
        while (true) {
            int open = text.indexOf(OPEN_TAG, pos);
            if (open < 0) {
                out.append(text, pos, text.length());
                return out.toString();
            }
            out.append(text, pos, open);
            int flagIndex = open + OPEN_TAG.length();
            // The closing tag is searched only after the opening tag, so "]%%" earlier in the text
            // is ignored.
            int close = text.indexOf(CLOSE_TAG, flagIndex);
            // An unterminated tag and everything after it are copied verbatim.
            if (close < 0) {
                out.append(text, open, text.length());
                return out.toString();
            }
            // At least two characters must lie before the close, so that the flag and the colon
            // can be read.
            boolean other = flagIndex + 2 <= close && text.charAt(flagIndex) == 'R' && text.charAt(flagIndex + 1) == ':';
            boolean enabled = flagIndex + 2 <= close && text.charAt(flagIndex) == 'L' && text.charAt(flagIndex + 1) == ':';
            long ts = parseDigits(text, flagIndex + 2, close);
            // "[X:5]" and "[L:]" are copied whole. A valid L tag of 5000 with an enabled epoch of
            // 70000 becomes "1m 05s". A timestamp later than the epoch is clamped to "0s".
            if (!(other || enabled) || ts <= 0)
                out.append(text, open, close + CLOSE_TAG.length()); // unparseable tag
            else
                out.append(formatDuration(Math.max(0, (other ? otherEpochMillis : enabledEpochMillis) - ts)));
            pos = close + CLOSE_TAG.length();
        }
    }

    /** Decimal-only, overflow-guarded digit parser; -1 when empty or invalid. */
    private static long parseDigits(String s, int i0, int i1) {
        if (i0 >= i1)
            return -1;
        long v = 0;
        for (int i = i0; i < i1; i++) {
            char c = s.charAt(i);
            // This rejects a non-digit, or any next step where v*10+d would exceed Long.MAX_VALUE.
            if (c < '0' || c > '9' || v > (Long.MAX_VALUE - (c - '0')) / 10)
                return -1;
            v = v * 10 + (c - '0');
        }
        return v;
    }

    public static String formatDuration(long millis) {
        // Milliseconds are truncated to whole seconds. For example, 3,725,000 gives s=3725, so
        // h=1, min=2 and sec=5, which prints as "1h 02m 05s".
        long s = Math.max(0, millis) / 1000L;
        long sec = s % 60, min = (s / 60) % 60, h = s / 3600;
        if (h > 0)
            return h + "h " + two(min) + "m " + two(sec) + "s";
        // From one minute up to one hour, minutes are unpadded and seconds are padded, as in "5m
        // 07s".
        if (s >= 60)
            return (s / 60) + "m " + two(sec) + "s";
        return s + "s";
    }

    private static String two(long v) {
        // Pads single digits to two characters, so 7 becomes "07".
        return v < 10 ? "0" + v : Long.toString(v);
    }
}

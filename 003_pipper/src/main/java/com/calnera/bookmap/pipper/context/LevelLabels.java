package com.calnera.bookmap.pipper.context;

import java.util.Locale;

/** Plain-English labels for the terse level keys, balance codes and session-phase codes
 *  used across the analysis readouts. All methods are null-safe. */
public final class LevelLabels {

    private LevelLabels() {}

    /** Plain-English name for a session-bias level key. Unknown keys pass through. */
    public static String sessionLevelLabel(final String key) {
        // Null gives "" here, whereas profileLevelLabel returns null.
        if (key == null) return "";
        // Keys match exactly: "phigh" passes through unchanged.
        switch (key) {
        case "PHIGH":       return "Prior high";
        case "PLOW":        return "Prior low";
        case "PCLOSE":      return "Prior close";
        case "SETTLEMENT":  return "Settlement";
        case "TODAYS_OPEN": return "Today's open";
        default:            return key;
        }
    }

    /** Plain-English name for a volume-profile level key, or null when unknown. */
    public static String profileLevelLabel(final String key) {
        // Null for unknown keys lets callers skip anything that is not a profile level.
        if (key == null) return null;
        switch (key) {
        case "PVPOC":  return "Prior point of control";
        case "PVAH":   return "Prior value area high";
        case "PVAL":   return "Prior value area low";
        case "ONH":    return "Overnight high";
        case "ONL":    return "Overnight low";
        case "ONVPOC": return "Overnight point of control";
        default:       return null;
        }
    }

    /** A profile level's name when the key is one, else the session level's name. */
    public static String levelLabel(final String key) {
        final String profile = profileLevelLabel(key);
        return profile != null ? profile : sessionLevelLabel(key);
    }

    /** Lowercased, underscore-spaced rendering of a code. */
    public static String plainLabel(final String code) {
        return humanize(code);
    }

    /** Balance code to plain English. */
    public static String balanceLabel(final String code) {
        // Codes match after trimming and upper-casing, so " in " gives "inside balance".
        final String key = normalizeKey(code);
        if ("IN".equals(key)) return "inside balance";
        if ("OUT".equals(key)) return "outside balance";
        // The fallback humanises the raw code, e.g. "SOME_CODE" becomes "some code".
        return humanize(code);
    }

    /** Session-phase code to plain English. */
    public static String sessionPhaseLabel(final String code) {
        final String key = normalizeKey(code);
        if ("OPEN".equals(key)) return "the open";
        if ("MID".equals(key)) return "middle of the session";
        if ("LATE".equals(key)) return "late in the session";
        return humanize(code);
    }

    /** A combined "inside balance, middle of the session" phrase from the two codes, with
     *  whichever is missing dropped. */
    public static String combinedLabel(final String balance, final String phase) {
        // Blank counts as missing. When both are missing the result is null, not "".
        String b = balance == null || balance.trim().isEmpty() ? null : balanceLabel(balance);
        String p = phase == null || phase.trim().isEmpty() ? null : sessionPhaseLabel(phase);
        if (b == null) return p;
        if (p == null) return b;
        return b + ", " + p;
    }

    private static String normalizeKey(final String value) {
        // Null becomes "", so the equality checks simply fail.
        return value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
    }

    private static String humanize(final String value) {
        if (value == null) return null;
        return value.trim().replace('_', ' ').toLowerCase(Locale.ROOT);
    }
}

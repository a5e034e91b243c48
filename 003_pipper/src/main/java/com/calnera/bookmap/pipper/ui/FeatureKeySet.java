package com.calnera.bookmap.pipper.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Helper for a comma-separated set of feature keys.
 *
 * <p>A feature is ON when its key is present in the CSV and OFF when absent,
 * so every feature defaults to OFF. Unknown keys are dropped when the set is
 * parsed or re-serialized.
 */
public final class FeatureKeySet {

    /** Every key that may appear in the CSV; parsing drops anything outside this list. */
    public static final List<String> KNOWN_KEYS = Collections.unmodifiableList(Arrays.asList(
        "live.badges", "visual.perLine", "hud.favorites",
        "voice.more",
        "tradelog.shotOptions", "tradelog.reasons",
        "tradelog.stats", "tradelog.data",
        "instruments.openingContext",
        "markup.lines", "markup.colors", "markup.positions",
        "instruments.profiles", "instruments.fees"));

    /**
     * Bound on the CSV: longer input is truncated before parsing, and at most
     * {@link #MAX_ITEMS} valid keys are kept.
     */
    public static final int MAX_LENGTH = 1024;
    public static final int MAX_ITEMS = 32;

    private FeatureKeySet() {
    }

    /** Canonicalize: split on {@code ,}, trim, keep only {@link #KNOWN_KEYS}, dedupe, re-join. */
    public static String serialize(String raw) {
        return String.join(",", parse(raw));
    }

    /** True if {@code key} is a known key present in the csv. */
    public static boolean isEnabled(String raw, String key) {
        // A null or unknown key is always false, because parsing never keeps one.
        return key != null && parse(raw).contains(key);
    }

    /**
     * Set one key and return the canonical csv: {@code enabled=true} adds
     * the key, {@code false} removes it (OFF = absent); a key outside
     * {@link #KNOWN_KEYS} is a no-op (re-serialized canonically).
     */
    public static String setEnabled(String raw, String key, boolean enabled) {
        Set<String> set = parse(raw);
        if (key != null && KNOWN_KEYS.contains(key)) {
            if (enabled) {
                set.add(key);
            } else {
                set.remove(key);
            }
        }
        // Existing keys keep their input order and a newly enabled key is appended, e.g.
        // "hud.favorites" plus "live.badges" gives "hud.favorites,live.badges".
        return String.join(",", set);
    }

    /** Parse to a deduped, known-keys-only set preserving input order. */
    private static Set<String> parse(String raw) {
        Set<String> keys = new LinkedHashSet<String>();
        if (raw == null) {
            return keys;
        }
        // Input is cut at MAX_LENGTH characters before splitting, so a key straddling the cut is
        // shortened and then dropped as unknown.
        String csv = raw.length() > MAX_LENGTH ? raw.substring(0, MAX_LENGTH) : raw;
        // Blank tokens from ",," or a trailing comma trim to "" and are dropped like any unknown
        // key.
        for (String token : new ArrayList<String>(Arrays.asList(csv.split(",")))) {
            String key = token.trim();
            // The cap counts distinct kept keys; a repeat does not grow the set, and keys past the
            // cap are ignored.
            if (KNOWN_KEYS.contains(key) && keys.size() < MAX_ITEMS) {
                keys.add(key);
            }
        }
        return keys;
    }
}

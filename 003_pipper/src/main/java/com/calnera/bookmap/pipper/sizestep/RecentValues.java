package com.calnera.bookmap.pipper.sizestep;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Recently used values, stored as one compact setting: up to 50 entries separated by commas, at
 * most 200 characters each. Each entry appears once; adding one that's already there moves it to
 * the end. A full list drops its oldest entry first. Leading/trailing space is trimmed; internal
 * spaces are fine. A value containing a comma cannot be added. Pure string handling, no Swing.
 */
public final class RecentValues {

    /** Maximum number of remembered values. */
    public static final int MAX_ITEMS = 50;

    /** Maximum length of a single value in characters. */
    static final int MAX_LENGTH = 200;

    private RecentValues() {
    }

    /** Parse the comma-separated values into clean entries (order kept, duplicates removed
     *  keeping the last occurrence, empty or over-long entries dropped). At most MAX_ITEMS
     *  entries are kept, keeping the newest. Never null. */
    public static List<String> parse(String stored) {
        LinkedHashSet<String> values = new LinkedHashSet<>();
        if (stored != null) {
            // The -1 limit keeps trailing empty parts; all empty parts are then dropped by the
            // isEmpty check.
            for (String part : stored.split(",", -1)) {
                String value = part.trim();
                if (value.isEmpty() || value.length() > MAX_LENGTH) {
                    continue;
                }
                // Removing before adding moves a repeated value to the end, so "a,b,a" parses to
                // [b, a].
                values.remove(value);
                values.add(value);
            }
        }
        List<String> result = new ArrayList<>(values);
        if (result.size() > MAX_ITEMS) {
            // Keeps the last MAX_ITEMS entries, which are the newest.
            result = result.subList(result.size() - MAX_ITEMS, result.size());
        }
        return Collections.unmodifiableList(result);
    }

    /** The stored value with {@code value} added as the newest entry (moved to the end if already
     *  there). Invalid values (empty, over-long or containing a comma) leave the parsed list
     *  unchanged. Older entries beyond MAX_ITEMS are dropped. */
    public static String add(String stored, String value) {
        List<String> entries = new ArrayList<>(parse(stored));
        String clean = value == null ? "" : value.trim();
        // Only add() needs the comma check, because parse() already split on commas.
        if (!clean.isEmpty() && clean.length() <= MAX_LENGTH && clean.indexOf(',') < 0) {
            entries.remove(clean);
            entries.add(clean);
        }
        // parse() returns at most MAX_ITEMS entries, so this removes at most one, the oldest.
        while (entries.size() > MAX_ITEMS) {
            entries.remove(0);
        }
        return String.join(",", entries);
    }

    /** {@code stored} re-normalized to the canonical comma-separated form. */
    public static String normalize(String stored) {
        return String.join(",", parse(stored));
    }
}

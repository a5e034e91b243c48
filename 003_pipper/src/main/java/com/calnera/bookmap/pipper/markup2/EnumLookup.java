/*
 * Resolves an enum constant from a text name, ignoring case and surrounding whitespace, and
 * returns the caller's fallback when the name or array is null, the name is blank, or nothing
 * matches. The four alias methods below all delegate to parse, so they behave identically.
 */
package com.calnera.bookmap.pipper.markup2;

/**
 * Case-insensitive enum lookup by name, with a fallback value.
 */
public final class EnumLookup {

    private EnumLookup() {
    }

    public static <E extends Enum<E>> E parse(E[] values, String name, E unknown) {
        if (name == null || values == null) {
            return unknown;
        }
        String normalized = name.trim();
        if (normalized.isEmpty()) {
            return unknown;
        }
        // Scans in array order and returns the first match, skipping null entries, so the earlier
        // constant wins if two names differ only in case.
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null && values[i].name().equalsIgnoreCase(normalized)) {
                return values[i];
            }
        }
        return unknown;
    }

    public static <E extends Enum<E>> E lookup(E[] values, String name, E unknown) {
        return parse(values, name, unknown);
    }

    public static <E extends Enum<E>> E byName(E[] values, String name, E unknown) {
        return parse(values, name, unknown);
    }

    public static <E extends Enum<E>> E fromName(E[] values, String name, E unknown) {
        return parse(values, name, unknown);
    }

    public static <E extends Enum<E>> E find(E[] values, String name, E unknown) {
        return parse(values, name, unknown);
    }
}

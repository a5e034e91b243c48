/*
 * Holds a fixed table of built-in reasons and answers lookups by scanning it row by row, matching
 * list key and id exactly.
 */
package com.calnera.bookmap.pipper.journal2;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class BuiltinReasons {
    private BuiltinReasons() {}

    /**
     * Each row is list key, id and display label, in that order.
     */
    private static final String[][] BUILTIN_ROWS = {
            {"missReasons", "planned-not-taken", "Didn't take a planned trade"},
    };

    public static boolean hasBuiltin(String listKey, String id) {
        return builtinLabel(listKey, id) != null;
    }

    public static Map<String, String> builtinsFor(String listKey) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (String[] row : BUILTIN_ROWS) {
            if (row[0].equals(listKey)) result.put(row[1], row[2]);
        }
        return Collections.unmodifiableMap(result);
    }

    public static String builtinLabel(String listKey, String id) {
        // Either argument null yields null, which makes hasBuiltin return false instead of
        // throwing.
        if (listKey == null || id == null) return null;
        for (String[] row : BUILTIN_ROWS) {
            if (row[0].equals(listKey) && row[1].equals(id)) return row[2];
        }
        return null;
    }
}

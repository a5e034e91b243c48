package com.calnera.bookmap.pipper.support;

import com.calnera.bookmap.pipper.json.JsonFiles;

/**
 * JSON text helpers for support payloads: escapes a string for use between the quotes of a
 * JSON string literal.
 */
public final class SupportJson {

    private SupportJson() {
    }

    /** The escaped body of a JSON string literal, without the surrounding quotes; null gives "". */
    public static String escape(String value) {
        if (value == null) {
            return "";
        }
        String quoted = JsonFiles.quote(value);
        return quoted.substring(1, quoted.length() - 1);
    }

    /** The value as a quoted JSON string literal. */
    static String quote(String value) {
        return "\"" + escape(value) + "\"";
    }
}

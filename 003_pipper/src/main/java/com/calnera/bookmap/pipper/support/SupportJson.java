package com.calnera.bookmap.pipper.support;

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
        StringBuilder out = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\' -> out.append("\\\\");
                case '"' -> out.append("\\\"");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                default -> {
                    if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
                }
            }
        }
        return out.toString();
    }

    /** The value as a quoted JSON string literal. */
    static String quote(String value) {
        return "\"" + escape(value) + "\"";
    }
}

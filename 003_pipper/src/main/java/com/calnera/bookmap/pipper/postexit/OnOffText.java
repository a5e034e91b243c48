/*
 * Maps booleans to the words "on" and "off" and back; parse trims its input and yields null for
 * null or any other word.
 */
package com.calnera.bookmap.pipper.postexit;

public final class OnOffText {
    public static final String ON = "on", OFF = "off";
    private OnOffText() {}
    public static String toText(boolean v) { return v ? ON : OFF; }
    public static String parse(String text) {
        if (text == null) return null;
        String t = text.trim(); return ON.equals(t) || OFF.equals(t) ? t : null;
    }
    // Anything other than an explicit "off" counts as on.
    public static boolean isOn(String text) { return !OFF.equals(text); }
}

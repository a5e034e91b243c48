/*
 * Holds three booleans stored as a three-character '0'/'1' string. parse falls back to first-only
 * for null or malformed input, so "10", "1010" and "abc" all read as true, false, false.
 */
package com.calnera.bookmap.pipper.playbook;

/** Parses and writes stored flag fields like {@code 100}; anything unrecognized reads as {@code 100}. */
public final class FlagTriple {
    public final boolean first;
    public final boolean second;
    public final boolean third;

    public FlagTriple(boolean first, boolean second, boolean third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public static FlagTriple parse(String flags) {
        if (flags == null || !flags.matches("[01]{3}")) return new FlagTriple(true, false, false);
        return new FlagTriple(flags.charAt(0) == '1', flags.charAt(1) == '1', flags.charAt(2) == '1');
    }

    public static String encode(boolean first, boolean second, boolean third) {
        return (first ? "1" : "0") + (second ? "1" : "0") + (third ? "1" : "0");
    }

    public String toCode() {
        return encode(first, second, third);
    }

    /**
     * Indexes 0 and 1 select first and second, and any other index, including negative ones, reads
     * third.
     */
    public boolean get(int index) {
        return index == 0 ? first : index == 1 ? second : third;
    }

    /**
     * An index outside 0 to 2 changes no flag and returns an equal copy.
     */
    public FlagTriple with(int index, boolean value) {
        return new FlagTriple(index == 0 ? value : first,
                index == 1 ? value : second,
                index == 2 ? value : third);
    }
}

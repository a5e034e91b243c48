/*
 * Static helpers that test bits in an int flag set and pick one of two values depending on whether
 * a given bit is set.
 */
package com.calnera.bookmap.pipper.journal2;

public final class BitFlags {

    public static final int FLAG_1 = 1;
    public static final int FLAG_2 = 2;
    public static final int FLAG_4 = 4;
    public static final int FLAG_8 = 8;

    private BitFlags() {
    }

    /**
     * A flag with several bits set counts as present when any one of them overlaps.
     */
    public static boolean hasFlag(int flags, int flag) {
        return (flags & flag) != 0;
    }

    public static <T> T select(int flags, int flag, T ifTrue, T ifFalse) {
        return hasFlag(flags, flag) ? ifTrue : ifFalse;
    }
}

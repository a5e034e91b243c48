package com.calnera.bookmap.pipper.plan;

/**
 * Runner count arithmetic and wording.
 *
 * <p>Pure logic: the only dependency is the JDK.
 */
public final class RunnerCount {

    private RunnerCount() { }

    /**
     * The highest runner setting: the contracts left after up to
     * {@code contracts - 1} taken by {@code cap}; 0 with no contracts.
     *
     * @param contracts current position size
     * @param cap contracts taken before runners
     */
    public static int runnerCount(int contracts, int cap) {
        final int size = Math.max(0, contracts);
        if (size <= 0) return 0;
        // With one contract no cap applies. Example: 5 contracts, cap 2 gives 3 runners; cap 10
        // keeps 4 and gives 1.
        final int kept = size >= 2 ? Math.max(0, Math.min(cap, size - 1)) : 0;
        // Always at least 1 while there are contracts.
        return Math.max(0, size - kept);
    }

    /** The requested runners, clamped to 0..{@link #runnerCount}. */
    public static int clampRunners(int requested, int contracts, int cap) {
        // Negative requests give 0.
        return Math.max(0, Math.min(requested, runnerCount(contracts, cap)));
    }

    /** 1 for true, 0 for false. */
    public static int asCount(boolean flag) {
        return flag ? 1 : 0;
    }

    /** The next runner setting, wrapping to 0 after the highest one. */
    public static int runnersBeyondCap(int requested, int contracts, int cap) {
        final int max = runnerCount(contracts, cap);
        final int level = clampRunners(requested, contracts, cap);
        // Cycles 0..max, then back to 0. Example: max 2 goes 0, 1, 2, 0. A request above max is
        // first clamped to max and so wraps to 0.
        return level >= max ? 0 : level + 1;
    }

    /** "RUNNERS: N". */
    public static String runnersLabel(int runners) {
        // Negative counts show as 0.
        return "RUNNERS: " + Math.max(0, runners);
    }

    /** "Runners N". */
    public static String runnersShortLabel(int runners) {
        return "Runners " + Math.max(0, runners);
    }

    /** The runners tooltip with the allowed settings. */
    public static String runnersHelpText(int runners) {
        return "Runners: contracts with no target order. Right-click to change: "
                + allowedRange(runners) + " (up to your contracts after RN).";
    }

    /** The allowed settings 0..{@code fires} spelled out. */
    static String allowedRange(int fires) {
        // Spelled out up to 3; above that a range is given.
        final int levels = Math.max(0, fires);
        if (levels == 0) return "0";
        if (levels == 1) return "0 or 1";
        if (levels == 2) return "0, 1 or 2";
        if (levels == 3) return "0, 1, 2 or 3";
        return "0 to " + levels;
    }
}

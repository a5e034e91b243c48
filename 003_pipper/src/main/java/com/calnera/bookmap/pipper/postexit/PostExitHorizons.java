/*
 * Holds the fixed post-exit horizons in minutes (5, 10, 15, 30, 60) and hands out copies or single
 * entries.
 */
package com.calnera.bookmap.pipper.postexit;

public final class PostExitHorizons {
    private static final int[] horizonMinutes = {5, 10, 15, 30, 60};

    private PostExitHorizons() {
    }

    /**
     * A clone, so callers cannot change the shared array.
     */
    public static int[] copyHorizonMinutes() {
        return horizonMinutes.clone();
    }

    static int horizonCount() {
        return horizonMinutes.length;
    }

    static int horizonAt(int index) {
        return horizonMinutes[index];
    }
}

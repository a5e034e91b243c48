package com.calnera.bookmap.pipper.markup2;

/**
 * Whether a trade is currently on the visible chart.
 */
public final class VisibilityClassifier {

    private VisibilityClassifier() {
    }

    // Event times are in seconds, the window in microseconds.
    public static Visibility classify(long eventStartSec, long eventEndSec,
                             long windowStartMicros, long windowSpanMicros) {
        // Checked before the event times, so an untimed trade reports RESOLVING until a window is
        // known.
        if (windowStartMicros <= 0 || windowSpanMicros <= 0)
            return Visibility.RESOLVING;

        // Zero, negative or reversed times are untimed. Start equal to end is allowed and covers a
        // single second.
        if (eventStartSec <= 0 || eventEndSec <= 0 || eventEndSec < eventStartSec)
            return Visibility.UNTIMED;

        // Both edges are inclusive. For example, an event at 100–160 s against a window starting
        // at 150,000,000 µs with a span of 30,000,000 µs shows, since 160,000,000 ≥ 150,000,000
        // and 100,000,000 ≤ 180,000,000.
        boolean inWindow =
            eventEndSec * 1000000L >= windowStartMicros
         && eventStartSec * 1000000L <= windowStartMicros + windowSpanMicros;

        return inWindow ? Visibility.SHOWING
                    : Visibility.OFF_SCREEN;
    }

    /** True unless the trade is off screen. */
    public static boolean isVisible(Visibility visibility) {
        // RESOLVING, UNTIMED and null also count as visible.
        return visibility != Visibility.OFF_SCREEN;
    }

    /** True when the trade is off screen. */
    public static boolean isOffScreen(Visibility visibility) {
        return visibility == Visibility.OFF_SCREEN;
    }

    public enum Visibility {
        /** No visible window is known yet. */
        RESOLVING,
        /** The trade overlaps the visible window. */
        SHOWING,
        /** The trade lies outside the visible window. */
        OFF_SCREEN,
        /** The trade has no usable time. */
        UNTIMED,
    }
}

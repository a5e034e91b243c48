package com.calnera.bookmap.pipper.plan;

/**
 * The drag state machine behind the readout: a press either drags a line on the chart
 * (armed press), slides the text size, or stays a click that neither moves a line nor
 * changes the size.
 *
 * <p>Pure logic — no Swing, no overlay types — so every threshold and transition is
 * deterministic: the component feeds raw coordinates in and acts on the small
 * begin/step/finish protocol out. A completed slide consumes its click.
 */
public final class DragState {

    /** How a press-move-release sequence is classified once it has moved. */
    public enum DragMode { PENDING, SLIDE, LINE_DRAG }

    /** What the component should do with the move that was just fed in. */
    public enum DragStep { PENDING, SLIDE, LINE_DRAG, IDLE }

    private boolean pressed;
    private boolean sliding;
    private boolean lineDragArmed;
    private int pressX;
    private int pressY;
    private int baseValue;
    private int slideValue;

    /**
     * Converts a horizontal sweep in pixels to a percent: a sweep of {@code maxPx} pixels
     * covers the whole 100 range. The result is clamped to 1..100.
     *
     * @param base percent value at the press point
     * @param dx horizontal movement in pixels (positive = right)
     * @param maxPx the span in pixels for the full range; 4000 when not positive
     * @return the clamped 1..100 percent
     */
    public static int percentOf(int base, int dx, int maxPx) {
        // A non-positive span falls back to 4000 px, which also avoids division by zero.
        int span = maxPx > 0 ? maxPx : 4000;
        // Example: base 50, dx 400, span 4000 gives 50 + 10 = 60. Base 10, dx -2000 gives -40,
        // which is clamped to 1.
        int n = base + (int) Math.round(dx * 100.0 / span);
        if (n < 1) {
            n = 1;
        }
        if (n > 100) {
            n = 100;
        }
        return n;
    }

    /**
     * Classifies one move of a press from its total displacement. For an armed press vertical
     * travel wins over horizontal, and the horizontal bar to start a slide is doubled.
     *
     * @param pressed whether the press is still pending
     * @param armed whether the press landed on a line (so a vertical drag may move it)
     * @param dx horizontal travel since the press
     * @param dy vertical travel since the press
     * @param threshold the drag threshold in pixels
     * @return PENDING (still ambiguous / a click), SLIDE, or LINE_DRAG
     */
    public static DragMode classifyDrag(boolean pressed, boolean armed, int dx, int dy, int threshold) {
        if (!pressed) {
            // Called without a pending press, an armed line counts as already dragging.
            return armed ? DragMode.LINE_DRAG : DragMode.PENDING;
        }
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        if (!armed) {
            // Text-size slide: any mostly horizontal travel counts.
            if (ax == 0 && ay == 0) {
                return DragMode.PENDING;
            }
            return ax >= ay ? DragMode.SLIDE : DragMode.PENDING;
        }
        // Armed press on a line on the chart.
        if (ax < threshold && ay < threshold) {
            return DragMode.PENDING; // a still click leaves the line exactly where it was
        }
        if (ay >= threshold) {
            return DragMode.LINE_DRAG; // vertical wins, so a dead-vertical drag moves the line
        }
        // Example with threshold 5: dx 8, dy 2 stays PENDING; dx 10, dy 2 slides.
        return ax >= 2 * threshold ? DragMode.SLIDE : DragMode.PENDING;
    }

    /** @return whether a slide is in progress (the preview value is the one to show) */
    public boolean isSliding() {
        return sliding;
    }

    /** @return whether a press is pending classification */
    public boolean isPressed() {
        return pressed;
    }

    /** @return the live preview percent while sliding, otherwise the base value */
    public int getSlideValue() {
        return slideValue;
    }

    /** @return whether the current press landed on a line and may move it on vertical travel */
    public boolean isLineDragArmed() {
        return lineDragArmed;
    }

    /**
     * Starts tracking a press. Any press ends a preceding slide.
     *
     * @param enabled whether the press is tracked at all
     * @param lineDragArmed the press landed on a line on the chart
     * @param x press x
     * @param y press y
     * @param baseValue current percent value of the slider
     * @return true when the press is tracked
     */
    public boolean beginPress(boolean enabled, boolean lineDragArmed, int x, int y, int baseValue) {
        // State is reset even when the press is disabled. getSlideValue then returns this base,
        // and later moves return IDLE.
        sliding = false;
        pressed = false;
        this.lineDragArmed = lineDragArmed;
        slideValue = baseValue;
        if (!enabled) {
            return false;
        }
        pressed = true;
        pressX = x;
        pressY = y;
        this.baseValue = baseValue;
        return true;
    }

    /**
     * Feeds one move. A pending press resolves to SLIDE or LINE_DRAG via {@link #classifyDrag};
     * once resolved it is no longer pending. While a slide is in progress the preview value
     * tracks the cursor.
     *
     * @param x current x
     * @param y current y
     * @param maxPx the span for {@link #percentOf}
     * @param dragThreshold the drag threshold in pixels
     * @return the step for this move
     */
    public DragStep onMove(int x, int y, int maxPx, int dragThreshold) {
        if (pressed) {
            int dx = x - pressX;
            int dy = y - pressY;
            // Displacement is always measured from the press point, not from the previous move, so
            // small moves add up toward the threshold.
            DragMode mode = classifyDrag(true, lineDragArmed, dx, dy, dragThreshold);
            if (mode == DragMode.PENDING) {
                return DragStep.PENDING; // still a possible click — keep waiting
            }
            pressed = false; // resolved: press-pending is permanently cancelled
            if (mode != DragMode.SLIDE) {
                // After a line drag resolves, pressed and sliding are both false, so later moves
                // return IDLE. The caller must remember that a line drag is in progress.
                return DragStep.LINE_DRAG; // line drag — don't resize the text
            }
            // Falls through so the move that starts the slide already updates the preview value.
            sliding = true;
        }
        if (sliding) {
            int dx = x - pressX;
            slideValue = percentOf(baseValue, dx, maxPx);
            return DragStep.SLIDE;
        }
        return DragStep.IDLE;
    }

    /**
     * Ends the press on release. A completed slide consumes the click that follows it.
     *
     * @return {@code true} when a completed slide must consume its click
     */
    public boolean finishSlide() {
        // Only a slide consumes its click. A line drag or a still press returns false.
        boolean consumeClick = sliding;
        sliding = false;
        pressed = false;
        return consumeClick;
    }
}

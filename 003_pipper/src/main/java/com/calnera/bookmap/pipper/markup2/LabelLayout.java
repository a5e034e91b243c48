package com.calnera.bookmap.pipper.markup2;

import java.awt.Rectangle;
import java.util.List;

public final class LabelLayout {

    private LabelLayout() {}

    public static final int PADDING = 6;

    static final int LABEL_INSET = 4;

    static final int LEADER_OFFSET = 8;

    public interface Nudger {
        int[] nudge(int[] screen);
    }

    /**
     * calloutSize is added as an x/y offset, and the label is centred on the shifted point.
     * Example: screen (100,50), offset (10,-20) and a 40x12 label give a rectangle at (90,24).
     */
    public static Rectangle boundsAt(int[] screen, int labelWidth, int labelHeight, int[] calloutSize) {
        return new Rectangle(calloutSize[0] + screen[0] - labelWidth / 2,
                calloutSize[1] + screen[1] - labelHeight / 2, labelWidth, labelHeight);
    }

    public static boolean overlapsAny(Rectangle candidate, List<Rectangle> avoid) {
        if (avoid == null || avoid.isEmpty()) {
            return false;
        }
        // Grows the candidate by PADDING on every side, so coming within 6 px of an avoided box
        // counts as an overlap.
        Rectangle padded = new Rectangle(candidate.x - PADDING, candidate.y - PADDING,
                candidate.width + 2 * PADDING, candidate.height + 2 * PADDING);
        for (int i = 0; i < avoid.size(); i++) {
            if (padded.intersects(avoid.get(i))) {
                return true;
            }
        }
        return false;
    }

    public static int[] placeLabel(int[] anchor, int labelWidth, int labelHeight, int[] calloutSize,
            List<Rectangle> avoid, Nudger nudger) {
        return placeLabelTracked(anchor, labelWidth, labelHeight, calloutSize, avoid, nudger, null);
    }

    /**
     * Same nudge policy as {@link #placeLabel}. When no free seat is found the anchor is
     * returned and {@code placed[0]} is set to true; otherwise it is set to false.
     */
    public static int[] placeLabelTracked(int[] anchor, int labelWidth, int labelHeight,
            int[] calloutSize, List<Rectangle> avoid, Nudger nudger, boolean[] placed) {
        // Reset before the null check, so even an early return reports false.
        if (placed != null && placed.length > 0) {
            placed[0] = false;
        }
        if (anchor == null || calloutSize == null) {
            return anchor;
        }
        // Rows stack toward +y when anchor y is zero or above, and toward -y otherwise.
        int alongTail = (anchor[1] >= 0) ? 1 : -1;
        int stackStep = labelHeight + PADDING;
        int columnStep = labelWidth + PADDING;
        // Up to four columns of eight rows: each column steps back in x, each row steps
        // away from the anchor on its side in y.
        for (int i = 0; i < 32; i++) {
            // i = 0 is the anchor itself. With a 40x12 label the column step is 46 and the row
            // step 18, so i = 9 tries (x-46, y+18).
            int column = i / 8;
            int row = i % 8;
            int[] candidate = new int[] {
                anchor[0] - column * columnStep,
                anchor[1] + alongTail * row * stackStep
            };
            if (nudger != null) {
                // Overlap is tested on the nudged point, and the nudged point is what gets
                // returned.
                candidate = nudger.nudge(candidate);
            }
            Rectangle bounds = boundsAt(candidate, labelWidth, labelHeight, calloutSize);
            if (!overlapsAny(bounds, avoid)) {
                return candidate;
            }
        }
        if (placed != null && placed.length > 0) {
            placed[0] = true;
        }
        return anchor;
    }
}

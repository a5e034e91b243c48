package com.calnera.bookmap.pipper.help;

import java.awt.Dimension;
import java.awt.Rectangle;

/**
 * Geometry helpers for sizing and placing popups inside a frame. Every
 * entry point is a pure static function over plain AWT geometry.
 * Thread-safety: stateless.
 */
public final class PopupLayout {

    /**
     * The 16-pixel gap kept between a placed popup and the frame's edges
     * and the anchor.
     */
    public static final int MARGIN = 16;

    // Minimum gap between the two stacked popups.
    private static final int GAP = 8;

    private PopupLayout() {
        // utility
    }

    /**
     * Returns the larger of the frame size and the image size, at least
     * 1x1.
     */
    public static Dimension fitSize(final Rectangle frameBounds,
                                    final Dimension imageSize) {
        // With a null minimum, a null frame counts as 0x0 and a null image leaves the frame size.
        // Example: frame 800x600 with image 1024x400 gives 1024x600. Both null give 1x1.
        return fitSizeWithMinimum(frameBounds, imageSize, null);
    }

    public static Dimension fitSizeWithMinimum(final Rectangle frameBounds,
                                               final Dimension imageSize,
                                               final Dimension minimumSize) {
        // The minimum is applied per dimension after the plain fit: a 1024x600 fit with minimum
        // 900x700 becomes 1024x700.
        if (minimumSize != null) {
            final Dimension fitted = fitSizeWithMinimum(
                    frameBounds, imageSize, null);
            return new Dimension(
                    Math.max(fitted.width, minimumSize.width),
                    Math.max(fitted.height, minimumSize.height));
        }
        int width = frameBounds == null ? 0 : frameBounds.width;
        int height = frameBounds == null ? 0 : frameBounds.height;
        if (imageSize != null) {
            width = Math.max(width, imageSize.width);
            height = Math.max(height, imageSize.height);
        }
        return new Dimension(Math.max(1, width), Math.max(1, height));
    }
    /**
     * Places a column at the left edge of the frame's free area, falling
     * back to the right edge. The column starts below the avoided area
     * and must lie inside the free area without intersecting the anchor
     * or the avoided area. Returns the slot, or {@code null} when neither
     * side fits.
     */
    public static Rectangle placeSideColumn(final Rectangle frameBounds,
                                            final Rectangle anchorBounds,
                                            final Rectangle avoidAreaInCoordinateSpace,
                                            final Dimension size) {
        return placeSideColumnSized(frameBounds, anchorBounds,
                avoidAreaInCoordinateSpace, size, null);
    }

    public static Rectangle placeSideColumnSized(final Rectangle frameBounds,
                                                 final Rectangle anchorBounds,
                                                 final Rectangle avoidAreaInCoordinateSpace,
                                                 final Dimension size,
                                                 final Dimension minimumSize) {
        if (frameBounds == null || anchorBounds == null || size == null) {
            return null;
        }
        // The frame inset by MARGIN on every side, never under 1 pixel. A frame (0,0,1000,700)
        // gives (16,16,968,668).
        final Rectangle free = new Rectangle(
                frameBounds.x + MARGIN,
                frameBounds.y + MARGIN,
                Math.max(1, frameBounds.width - (2 * MARGIN)),
                Math.max(1, frameBounds.height - (2 * MARGIN)));
        final int minWidth = minimumSize == null
                ? 1 : Math.max(1, minimumSize.width);
        final int minHeight = minimumSize == null
                ? 1 : Math.max(1, minimumSize.height);
        final int slotWidth = Math.min(Math.max(minWidth, size.width),
                free.width);
        // The column starts MARGIN below the avoided area's bottom edge, but never above the free
        // area's top.
        final int top = avoidAreaInCoordinateSpace == null
                ? free.y
                : Math.max(free.y,
                avoidAreaInCoordinateSpace.y
                        + avoidAreaInCoordinateSpace.height + MARGIN);
        final int freeHeight = free.y + free.height - top;
        // Height is clamped to the room below top. When that room is under the minimum, or under
        // one pixel so the 1-pixel slot overruns the free area, the check below returns null.
        final int slotHeight = Math.min(Math.max(minHeight, size.height),
                Math.max(1, freeHeight));
        if (slotWidth < minWidth || slotHeight < minHeight
                || slotHeight < 1
                || (top + slotHeight) > (free.y + free.height)) {
            return null;
        }
        // Without a minimum the slot sits at top. With one it is centered in the room below top,
        // and the offset is never negative because slotHeight is at most freeHeight once the check
        // passes.
        final int slotY = minimumSize == null
                ? top : top + ((freeHeight - slotHeight) / 2);
        // Room between the free area's edge and the anchor, less MARGIN. It is used only with a
        // minimum: each slot then shrinks to its side's room instead of being rejected for
        // overlapping the anchor.
        final int leftAvailable =
                Math.max(0, anchorBounds.x - MARGIN - free.x);
        final int rightAvailable = Math.max(0,
                free.x + free.width - anchorBounds.x
                        - anchorBounds.width - MARGIN);
        final int leftSlotWidth = minimumSize == null
                ? slotWidth : Math.min(slotWidth, leftAvailable);
        final int rightSlotWidth = minimumSize == null
                ? slotWidth : Math.min(slotWidth, rightAvailable);
        // Left is tried first, so it wins when both fit. Example: frame (0,0,1000,700), anchor
        // (400,200,200,100), size 300x400, no minimum gives (16,16,300,400).
        final Rectangle[] candidates = new Rectangle[] {
                new Rectangle(free.x, slotY,
                leftSlotWidth, slotHeight),
                new Rectangle(free.x + free.width
                        - rightSlotWidth, slotY, rightSlotWidth,
                slotHeight)
        };
        for (final Rectangle slot : candidates) {
            // A slot shrunk to zero width fails the width test before contains and intersects are
            // called.
            if (slot.width >= minWidth && free.contains(slot)
                    && !slot.intersects(anchorBounds)
                    && (avoidAreaInCoordinateSpace == null
                    || !slot.intersects(avoidAreaInCoordinateSpace))) {
                return slot;
            }
        }
        return null;
    }

    /**
     * Centers a rectangle of the given size in the area, shrunk to fit
     * it. {@code null} when the area or the size is null.
     */
    public static Rectangle centerIn(final Rectangle areaOriginalBounds,
                                     final Dimension size) {
        if (areaOriginalBounds == null || size == null) {
            return null;
        }
        // Each side is at least 1 and at most the area's. An area (0,0,800,600) with size 1000x300
        // gives (0,150,800,300).
        final int width = Math.min(Math.max(1, size.width),
                Math.max(1, areaOriginalBounds.width));
        final int height = Math.min(Math.max(1, size.height),
                Math.max(1, areaOriginalBounds.height));
        final int x = areaOriginalBounds.x
                + Math.max(0, (areaOriginalBounds.width - width) / 2);
        final int y = areaOriginalBounds.y
                + Math.max(0, (areaOriginalBounds.height - height) / 2);
        return new Rectangle(x, y, width, height);
    }

    /**
     * The vertical room a top card may claim once the bottom card is
     * seated: frame height minus both margins, the bottom card, and
     * the gap.
     */
    static int availableHeight(final Rectangle frameBounds,
                               final Dimension bottomSize) {
        if (frameBounds == null || bottomSize == null) {
            return 0;
        }
        final int bottomHeight = Math.max(1, bottomSize.height);
        // Example: frame height 700 and bottom card 200 leave 700 - 32 - 200 - 8 = 460. The result
        // is never negative.
        return Math.max(0, frameBounds.height - (2 * MARGIN)
                - bottomHeight - GAP);
    }

    /**
     * Stacks two cards at the left edge of the frame's free area,
     * vertically centered, leaving a third of the free width clear.
     * Returns {@code null} when the stack cannot fit inside the margins.
     */
    static Placement placeStackedPair(final Rectangle frameBounds,
                                      final Dimension topSize,
                                      final Dimension bottomSize) {
        if (frameBounds == null || topSize == null || bottomSize == null) {
            return null;
        }
        final Rectangle free = new Rectangle(
                frameBounds.x + MARGIN,
                frameBounds.y + MARGIN,
                Math.max(1, frameBounds.width - (2 * MARGIN)),
                Math.max(1, frameBounds.height - (2 * MARGIN)));
        final int topWidth = Math.max(1, topSize.width);
        final int topHeight = Math.max(1, topSize.height);
        final int bottomWidth = Math.max(1, bottomSize.width);
        final int bottomHeight = Math.max(1, bottomSize.height);
        // A third of the free width, plus MARGIN, must stay clear beside the widest card, or the
        // pair is rejected.
        final int sideWidth = free.width / 3;
        final int widestCard = Math.max(topWidth, bottomWidth);
        // The gap between the cards may shrink down to GAP.
        final int gap = Math.min(MARGIN,
                free.height - topHeight - bottomHeight);
        final int column = topHeight + gap + bottomHeight;
        // Example: frame (0,0,1200,800) gives free height 768. Cards 300x200 and 320x150 get gap
        // min(16, 418) = 16 and column 366, and land at y 217 and 433.
        final boolean sideColumnOk = widestCard + MARGIN + sideWidth <= free.width
                && topHeight <= availableHeight(frameBounds, bottomSize)
                && gap >= GAP
                && column <= free.height;
        if (sideColumnOk) {
            // Here the column is at most free.height, so the offset is non-negative. Integer
            // division leaves an odd pixel below the pair.
            final int bandTop =
                    free.y + (free.height - column) / 2;
            final Rectangle top =
                    new Rectangle(free.x, bandTop, topWidth, topHeight);
            final Rectangle bottom = new Rectangle(
                    free.x, top.y + topHeight + gap, bottomWidth, bottomHeight);
            return new Placement(top, bottom);
        }
        return null;
    }

    /**
     * Returns the first candidate (top center of the visible area, left
     * of the anchor, right of it, below it) that lies inside the visible
     * area's margins without intersecting the anchor. {@code null} when
     * none fits.
     */
    public static Rectangle placeAroundAnchor(final Rectangle visibleBoundsInCoordinateSpace,
                                              final Rectangle anchorBounds,
                                              final Dimension size) {
        if (visibleBoundsInCoordinateSpace == null || anchorBounds == null
                || size == null) {
            return null;
        }
        // Size is clamped to the visible area less both margins, so an oversized popup can still
        // fit the first candidate.
        final int width = Math.min(Math.max(1, size.width),
                Math.max(1, visibleBoundsInCoordinateSpace.width - (2 * MARGIN)));
        final int height = Math.min(Math.max(1, size.height),
                Math.max(1, visibleBoundsInCoordinateSpace.height - (2 * MARGIN)));
        final Rectangle free = new Rectangle(
                visibleBoundsInCoordinateSpace.x + MARGIN,
                visibleBoundsInCoordinateSpace.y + MARGIN,
                Math.max(1, visibleBoundsInCoordinateSpace.width - (2 * MARGIN)),
                Math.max(1, visibleBoundsInCoordinateSpace.height - (2 * MARGIN)));
        // Order matters. Top center of the visible area wins whenever it clears the anchor,
        // wherever the anchor is. Then come left, right and below, each MARGIN from the anchor and
        // centered on it along the other axis.
        final Rectangle[] candidates = new Rectangle[] {
                new Rectangle(visibleBoundsInCoordinateSpace.x
                        + ((visibleBoundsInCoordinateSpace.width - width) / 2),
                visibleBoundsInCoordinateSpace.y + MARGIN, width, height),
                new Rectangle(anchorBounds.x - MARGIN - width,
                anchorBounds.y + ((anchorBounds.height - height) / 2), width, height),
                new Rectangle(anchorBounds.x + anchorBounds.width + MARGIN,
                anchorBounds.y + ((anchorBounds.height - height) / 2), width, height),
                new Rectangle(anchorBounds.x + ((anchorBounds.width - width) / 2),
                anchorBounds.y + anchorBounds.height + MARGIN, width, height) };
        for (final Rectangle candidate : candidates) {
            if (free.contains(candidate) && !candidate.intersects(anchorBounds)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * The stacked pair's two slots; getters return copies.
     */
    static final class Placement {

        private final Rectangle top;
        private final Rectangle bottom;

        private Placement(final Rectangle top, final Rectangle bottom) {
            // Rectangle is mutable, so slots are copied in and out. Changing a returned rectangle
            // never moves the stored placement.
            this.top = new Rectangle(top);
            this.bottom = new Rectangle(bottom);
        }

        Rectangle getTop() {
            return new Rectangle(top);
        }

        Rectangle getBottom() {
            return new Rectangle(bottom);
        }
    }
}

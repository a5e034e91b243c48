/*
 * Chooses on-screen bounds for a popup attached to a cell rectangle. place tries below the cell,
 * then above, then right, then left, each GAP pixels away, with the popup size clamped to the
 * screen. If none fits whole, it picks the strip beside the cell that shows the most of the popup
 * and shrinks the popup to that strip. placeNear puts the popup at the mouse instead and falls
 * back to place only when that spot would cover the cell.
 */
package com.calnera.bookmap.pipper.ui;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

public final class PopupPlacement {
    public static final int GAP = 4;
    private PopupPlacement() {
    }
    public static Rectangle place(Dimension size, Rectangle cell,
            int preferredX, Rectangle screen) {
        // The popup is never larger than the screen in either direction.
        int w = Math.min(size.width, screen.width);
        int h = Math.min(size.height, screen.height);
        int x = clamp(preferredX, screen.x, screen.x + screen.width - w);
        int below = cell.y + cell.height + GAP;
        int above = cell.y - GAP - h;
        if (below + h <= screen.y + screen.height) {
            return new Rectangle(x, below, w, h);
        }
        if (above >= screen.y) {
            return new Rectangle(x, above, w, h);
        }
        // For side placement the popup's top is aligned with the cell's top wherever the screen
        // allows.
        int y = clamp(cell.y, screen.y, screen.y + screen.height - h);
        int right = cell.x + cell.width + GAP;
        int leftX = cell.x - GAP - w;
        if (right + w <= screen.x + screen.width) {
            return new Rectangle(right, y, w, h);
        }
        if (leftX >= screen.x) {
            return new Rectangle(leftX, y, w, h);
        }
        // Nothing fits fully: pick the free region that shows most of the popup.
        int screenRight = screen.x + screen.width;
        int screenBottom = screen.y + screen.height;
        // Four strips, below, above, right of and left of the cell, each spanning the whole screen
        // in the other direction; strips with no width or height are skipped.
        Rectangle[] quadrants = {
            new Rectangle(screen.x, below,
                    screen.width, screenBottom - below),
            new Rectangle(screen.x, screen.y,
                    screen.width, cell.y - GAP - screen.y),
            new Rectangle(right, screen.y,
                    screenRight - right, screen.height),
            new Rectangle(screen.x, screen.y,
                    cell.x - GAP - screen.x, screen.height)
        };
        Rectangle best = null;
        long bestArea = -1;
        for (Rectangle q : quadrants) {
            if (q.width <= 0 || q.height <= 0) {
                continue;
            }
            // Long math avoids int overflow. The first of equal areas wins, so strips earlier in
            // the list are preferred. For example, with w=300 and h=200, a 1000×120 strip scores
            // 36000 and beats a 150×800 strip's 30000.
            long area = (long) Math.min(w, q.width) * Math.min(h, q.height);
            if (area > bestArea) {
                bestArea = area;
                best = q;
            }
        }
        // If every strip is empty, the popup goes to the preferred x, as close below the cell as
        // the screen allows.
        if (best == null) {
            return new Rectangle(x, clamp(below, screen.y, screenBottom - h), w, h);
        }
        int fitW = Math.min(w, best.width);
        int fitH = Math.min(h, best.height);
        return new Rectangle(
                clamp(preferredX, best.x, best.x + best.width - fitW),
                clamp(cell.y, best.y, best.y + best.height - fitH),
                fitW, fitH);
    }
    public static Rectangle placeNear(Dimension size, Point mouse,
            Rectangle cell, int preferredX, Rectangle screen) {
        if (mouse == null) {
            return place(size, cell, preferredX, screen);
        }
        int w = Math.min(size.width, screen.width);
        int h = Math.min(size.height, screen.height);
        Rectangle p = new Rectangle(
                clamp(mouse.x, screen.x, screen.x + screen.width - w),
                clamp(mouse.y, screen.y, screen.y + screen.height - h),
                w, h);
        // If the popup at the mouse would overlap the cell, the cell-based placement is used,
        // keeping the clamped mouse x as the preferred x.
        return p.intersects(cell) ? place(size, cell, p.x, screen) : p;
    }

    private static int clamp(int value, int min, int max) {
        // When max is below min, min wins; for example, clamp(5, 10, 3) is 10.
        return Math.max(min, Math.min(value, Math.max(min, max)));
    }
}

package com.calnera.bookmap.pipper.markup2;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.QuadCurve2D;

/**
 * Connector and bounds helpers for markers.
 */
public final class BoundsCheck {

    public static final int PADDING = 9;

    public static final int INSET = 2;

    private BoundsCheck() {
    }

    /**
     * Point on {@code box}'s boundary where a leader line towards {@code point}
     * leaves the box. The top/bottom edge is used when the point lies in the
     * vertical band relative to the box's aspect ratio, otherwise the left/right
     * edge; the other coordinate is clamped to the box.
     */
    public static Point nearestEdgePoint(Rectangle box, Point point) {
        if (box == null || box.width <= 0 || box.height <= 0) {
            // A degenerate box returns a copy of the point, or (0,0) when the point is null.
            return point == null ? new Point() : new Point(point.x, point.y);
        }
        int cx = box.x + box.width / 2;
        int cy = box.y + box.height / 2;
        if (point == null) {
            return new Point(cx, cy);
        }
        int dx = point.x - cx;
        int dy = point.y - cy;
        // Compares |dy|/|dx| against height/width by cross-multiplying, so there is no division by
        // zero. Ties go to the top or bottom edge. Example: for a 100×20 box with dx=50 and dy=10,
        // 10·100 = 50·20, so the point lands on the bottom edge.
        boolean horizontal = Math.abs(dy) * box.width >= Math.abs(dx) * box.height;
        if (horizontal) {
            int edgeY = dy < 0 ? box.y : box.y + box.height;
            return new Point(clamp(point.x, box.x, box.x + box.width), edgeY);
        }
        int edgeX = dx < 0 ? box.x : box.x + box.width;
        return new Point(edgeX, clamp(point.y, box.y, box.y + box.height));
    }

    /**
     * Control point for a curved connector, offset perpendicular to the straight
     * segment from its midpoint. The offset is a quarter of the segment's larger
     * extent, clamped to 24..105.
     */
    public static Point controlPoint(Point cut, Point candle) {
        int dx = candle.x - cut.x;
        int dy = candle.y - cut.y;
        int distance = Math.max(Math.abs(dx), Math.abs(dy));
        // Examples: distance 200 gives 50; distance 40 gives 24 (the floor); distance 1000 gives
        // 105 (the cap).
        int offset = Math.max(24, Math.min(105, distance / 4));
        int midpointX = cut.x + dx / 2;
        int midpointY = cut.y + dy / 2;

        // A horizontal segment bends upward when it runs right and downward when it runs left.
        if (dy == 0) {
            return new Point(midpointX, midpointY + (dx < 0 ? offset : -offset));
        }

        double perpendicularX = dy;
        double perpendicularY = -dx;
        // The perpendicular (dy, -dx) is flipped when dx and dy share a sign, or when dx is 0 and
        // dy is positive. This fixes which side of the segment the curve bows to.
        boolean downward = dx > 0 ? perpendicularX > 0 : dx < 0 ? perpendicularX < 0 : perpendicularX > 0;
        if (downward) {
            perpendicularX = -perpendicularX;
            perpendicularY = -perpendicularY;
        }

        double normal = Math.sqrt((double) dx * dx + (double) dy * dy);
        if (!(normal > 0.0)) {
            return new Point(midpointX, midpointY);
        }
        return new Point(
                (int) Math.round(midpointX + perpendicularX / normal * offset),
                (int) Math.round(midpointY + perpendicularY / normal * offset));
    }

    public static Point elbowPoint(Point cut, Point candle) {
        int dx = candle.x - cut.x;
        int dy = candle.y - cut.y;
        // The horizontal leg runs first when |dx| >= |dy|, so ties turn at (candle.x, cut.y).
        if (Math.abs(dx) >= Math.abs(dy)) {
            return new Point(candle.x, cut.y);
        }
        return new Point(cut.x, candle.y);
    }

    /**
     * Connector shape between two points: a straight line, an elbow through
     * {@link #elbowPoint}, or a quadratic curve through {@link #controlPoint}.
     */
    public static Shape connectorShape(Point source, Point target, MarkupStyle.ConnectorShape style) {
        if (style == MarkupStyle.ConnectorShape.STRAIGHT) {
            return new Line2D.Double(source.x, source.y, target.x, target.y);
        }
        if (style == MarkupStyle.ConnectorShape.ELBOW) {
            Point corner = elbowPoint(source, target);
            Path2D shape = new Path2D.Double();
            shape.moveTo(source.x, source.y);
            shape.lineTo(corner.x, corner.y);
            shape.lineTo(target.x, target.y);
            return shape;
        }
        Point control = controlPoint(source, target);
        return new QuadCurve2D.Double(source.x, source.y, control.x, control.y, target.x, target.y);
    }

    public static Point connectorAnchor(Point source, Point target, MarkupStyle.ConnectorShape style) {
        // The anchor is the source for straight lines, and otherwise the bend point of the
        // connector.
        if (style == MarkupStyle.ConnectorShape.STRAIGHT) return source;
        if (style == MarkupStyle.ConnectorShape.ELBOW) return elbowPoint(source, target);
        return controlPoint(source, target);
    }

    /** Triangular arrow head with its tip at {@code target}, pointing away from {@code source}. */
    public static Shape arrowHead(Point source, Point target, int len) {
        // Adding π points theta back towards the source. The two wings sit 0.55 rad either side of
        // that line.
        double theta = Math.atan2(target.y - source.y, target.x - source.x) + Math.PI;
        Path2D shape = new Path2D.Double();
        shape.moveTo(target.x, target.y);
        shape.lineTo(target.x + Math.cos(theta - 0.55) * len, target.y + Math.sin(theta - 0.55) * len);
        shape.lineTo(target.x + Math.cos(theta + 0.55) * len, target.y + Math.sin(theta + 0.55) * len);
        shape.closePath();
        return shape;
    }

    /**
     * Rectangle of size {@code w} by {@code h} centered at
     * {@code (cx_mid, -cy_mid)}; the y coordinate is flipped.
     */
    public static Rectangle centeredRect(int cx_mid, int cy_mid, int w, int h) {
        // Only y is negated; x is used as given.
        int mldY = -cy_mid;
        return new Rectangle(cx_mid - w / 2, mldY - h / 2, w, h);
    }

    /**
     * Bounds of a marker rect together with its connector to the origin,
     * grown by the style's box gap plus 4.
     */
    public static Rectangle boundsWithConnector(int displayLeft, int displayTop, int w, int h,
            MarkupStyle.ConnectorShape connectorStyle) {
        Rectangle front = centeredRect(displayLeft, displayTop, w, h);
        Point anchor = new Point(0, 0);
        // The connector runs from the box edge nearest the origin to the origin itself.
        Point cut = nearestEdgePoint(front, anchor);
        Rectangle b = new Rectangle(front);
        b.add(anchor);
        if (connectorStyle == MarkupStyle.ConnectorShape.ELBOW) {
            b.add(elbowPoint(cut, anchor));
        } else if (connectorStyle != MarkupStyle.ConnectorShape.STRAIGHT) {
            // A quadratic curve stays inside the triangle of its end and control points. Adding
            // the control point therefore covers the whole curve.
            b.add(controlPoint(cut, anchor));
        }
        int pad = MarkupStyle.getBoxGap() + 4;
        // The rectangle grows by pad on every side, so the width increases by 2·(box gap + 4).
        b.grow(pad, pad);
        return b;
    }

    /** True when {@code offset} lies beyond half of {@code extent} plus 2. */
    public static boolean outsideAxis(int offset, int extent) {
        // Integer halving: extent 11 gives a limit of 5 + 2 = 7, so offset 8 is outside. A
        // negative extent counts as 0.
        return Math.abs(offset) > Math.max(0, extent) / 2 + 2;
    }

    /**
     * True when the x offset exceeds half the width plus the control margin,
     * or the y offset lies outside the height per {@link #outsideAxis}.
     */
    public static boolean outsideWithMargin(int displayX, int displayY, int cw, int ch) {
        // Only the x limit adds the control margin; the y limit uses plain {@link #outsideAxis}.
        int limitX = Math.max(0, cw) / 2 + ControlMetrics.margin() + 2;
        return Math.abs(displayX) > limitX
                || outsideAxis(displayY, ch);
    }

    static int clamp(int value, int lower, int upper) {
        return Math.max(lower, Math.min(upper, value));
    }
}

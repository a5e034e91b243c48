// Stand-in for the host's API: not the real host library, written from this project's callers.
package velox.api.layer1.layers.strategies.interfaces;

import java.awt.image.BufferedImage;

/** Stand-in for the host's API (the host program is not rebuilt here): written from this project's callers. */
public interface ScreenSpaceCanvas {
    void addShape(CanvasShape shape);

    void removeShape(CanvasShape shape);

    void addMouseListener(CanvasMouseListener listener);

    /** Where a composite coordinate is measured from: the data origin or the pixel origin. */
    enum CompositeCoordinateBase {
        DATA_ZERO, PIXEL_ZERO
    }

    /** Something drawn on the canvas. */
    abstract class CanvasShape {
    }

    /** An image ready to be drawn. */
    class PreparedImage {
        public final BufferedImage image;

        public PreparedImage(BufferedImage image) {
            this.image = image;
        }
    }

    /** A horizontal position: a time (nanoseconds) from DATA_ZERO, or pixels only, plus a pixel offset. */
    class CompositeHorizontalCoordinate {
        public final CompositeCoordinateBase base;
        public final int x;
        public final long timeX;

        public CompositeHorizontalCoordinate(CompositeCoordinateBase base, int x, long timeX) {
            this.base = base;
            this.x = x;
            this.timeX = timeX;
        }
    }

    /** A vertical position: a price in ticks from DATA_ZERO, or pixels only, plus a pixel offset (+ is down). */
    class CompositeVerticalCoordinate {
        public final CompositeCoordinateBase base;
        public final int y;
        public final double dataY;

        public CompositeVerticalCoordinate(CompositeCoordinateBase base, int y, double dataY) {
            this.base = base;
            this.y = y;
            this.dataY = dataY;
        }
    }

    /** An image stretched over the rectangle between two corners. */
    class CanvasIcon extends CanvasShape {
        public final PreparedImage image;
        public final CompositeHorizontalCoordinate x1;
        public final CompositeVerticalCoordinate y1;
        public final CompositeHorizontalCoordinate x2;
        public final CompositeVerticalCoordinate y2;

        public CanvasIcon(PreparedImage image, CompositeHorizontalCoordinate x1, CompositeVerticalCoordinate y1,
                          CompositeHorizontalCoordinate x2, CompositeVerticalCoordinate y2) {
            this.image = image;
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
        }
    }
}

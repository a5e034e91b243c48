// Stand-in for the host's API: not the real host library, written from this project's callers.
package velox.api.layer1.layers.strategies.interfaces;

import java.awt.event.MouseEvent;

import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas.CompositeCoordinateBase;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas.CompositeHorizontalCoordinate;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas.CompositeVerticalCoordinate;

/** Stand-in for the host's API (the host program is not rebuilt here): written from this project's callers. */
public class CanvasMouseEvent {
    /** What a coordinate request returns: data (time, price in ticks). */
    public enum CoordinateRequestType {
        DATA
    }

    public final MouseEvent sourceEvent;
    private final long time;
    private final double priceTicks;

    /** A mouse event over the chart, at the given time (ns) and price (ticks). */
    public CanvasMouseEvent(MouseEvent sourceEvent, long time, double priceTicks) {
        this.sourceEvent = sourceEvent;
        this.time = time;
        this.priceTicks = priceTicks;
    }

    public CompositeHorizontalCoordinate getX(CompositeHorizontalCoordinate base, CoordinateRequestType type) {
        return new CompositeHorizontalCoordinate(CompositeCoordinateBase.DATA_ZERO, 0, time);
    }

    public CompositeVerticalCoordinate getY(CompositeVerticalCoordinate base, CoordinateRequestType type) {
        return new CompositeVerticalCoordinate(CompositeCoordinateBase.DATA_ZERO, 0, priceTicks);
    }
}

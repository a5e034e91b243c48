package com.calnera.bookmap.pipper.markup2;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas.CanvasIcon;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas.CompositeCoordinateBase;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas.CompositeHorizontalCoordinate;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas.CompositeVerticalCoordinate;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas.PreparedImage;

/**
 * The markup's drawing surface on the host's heatmap canvas. Times arrive in nanoseconds and prices
 * in ticks, as {@link MarkerRenderer} passes them; an image offset is the pixel position of the
 * image's lower-left corner from its data point, with y pointing up.
 */
public final class CanvasChartRenderer implements ChartRenderer {

    private final ScreenSpaceCanvas canvas;
    private final double pipSize;
    private final List<CanvasIcon> drawn = new CopyOnWriteArrayList<>();
    private long timeLeft;
    private long timeWidth = 1L;
    private int pixelsWidth;
    private long priceBottom;
    private long priceHeight = 1L;
    private int pixelsHeight;

    public CanvasChartRenderer(ScreenSpaceCanvas canvas, double pipSize) {
        this.canvas = canvas;
        this.pipSize = pipSize;
    }

    /** The visible window, as the host's screen-space painter reports it. */
    public void setGeometry(long timeLeft, long timeWidth, int pixelsWidth,
            long priceBottom, long priceHeight, int pixelsHeight) {
        this.timeLeft = timeLeft;
        this.timeWidth = Math.max(1L, timeWidth);
        this.pixelsWidth = pixelsWidth;
        this.priceBottom = priceBottom;
        this.priceHeight = Math.max(1L, priceHeight);
        this.pixelsHeight = pixelsHeight;
    }

    /** The chart edges around a data point: {left, bottom, right, top} in pixels from it, y up. */
    @Override public int[] toPixel(long time, double price) {
        int x = (int) Math.round((double) (time - timeLeft) / timeWidth * pixelsWidth);
        int y = (int) Math.round((price - priceBottom) / priceHeight * pixelsHeight);
        return new int[]{-x, -y, pixelsWidth - x, pixelsHeight - y};
    }

    @Override public void drawMarker(BufferedImage image, long time, double price, int x, int y) {
        // The canvas measures pixel offsets downwards, so the upward offsets change sign.
        add(image, horizontal(time, x), vertical(price, -y),
                horizontal(time, x + image.getWidth()), vertical(price, -y - image.getHeight()));
    }

    @Override public void drawSpan(BufferedImage image, long startTime, long endTime, double price, int from, int to) {
        add(image, horizontal(startTime, 0), vertical(price, -from), horizontal(endTime, 0), vertical(price, -to));
    }

    @Override public BufferedImage createSwatch(Color color) {
        BufferedImage swatch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        swatch.setRGB(0, 0, color.getRGB());
        return swatch;
    }

    @Override public BufferedImage createLabelImage(String text, Color color) {
        return BadgeRenderer.renderTextCard(text, color, getFont());
    }

    @Override public double getPriceStep() {
        return pipSize;
    }

    @Override public Font getFont() {
        return new Font(MarkupStyle.getFontFamily().getJavaName(), Font.PLAIN, MarkupStyle.getFontSize());
    }

    /** Removes every shape this renderer has drawn, before the next frame. */
    public void clear() {
        for (CanvasIcon icon : drawn) canvas.removeShape(icon);
        drawn.clear();
    }

    private void add(BufferedImage image, CompositeHorizontalCoordinate x1, CompositeVerticalCoordinate y1,
            CompositeHorizontalCoordinate x2, CompositeVerticalCoordinate y2) {
        CanvasIcon icon = new CanvasIcon(new PreparedImage(image), x1, y1, x2, y2);
        drawn.add(icon);
        canvas.addShape(icon);
    }

    private static CompositeHorizontalCoordinate horizontal(long time, int pixels) {
        return new CompositeHorizontalCoordinate(CompositeCoordinateBase.DATA_ZERO, pixels, time);
    }

    private static CompositeVerticalCoordinate vertical(double price, int pixels) {
        return new CompositeVerticalCoordinate(CompositeCoordinateBase.DATA_ZERO, pixels, price);
    }
}

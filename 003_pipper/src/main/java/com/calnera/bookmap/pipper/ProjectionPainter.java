package com.calnera.bookmap.pipper;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import velox.api.layer1.layers.strategies.interfaces.CanvasMouseEvent;
import velox.api.layer1.layers.strategies.interfaces.CanvasMouseListener;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas.CanvasIcon;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas.CompositeCoordinateBase;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas.CompositeHorizontalCoordinate;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas.CompositeVerticalCoordinate;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpacePainter;

/**
 * One chart's painter: draws the projection's lines across the heatmap and tells the HUD where
 * the pointer is, so that the actions act at its price.
 */
final class ProjectionPainter implements ScreenSpacePainter, CanvasMouseListener {
    /** Height of one drawn line with its label, in pixels. */
    static final int LINE_HEIGHT = 24;

    final String alias;
    private final ScreenSpaceCanvas canvas;
    private final Hud hud;
    private final List<ScreenSpaceCanvas.CanvasShape> shapes = new ArrayList<>();
    private volatile int width;

    ProjectionPainter(String alias, ScreenSpaceCanvas canvas, Hud hud) {
        this.alias = alias;
        this.canvas = canvas;
        this.hud = hud;
    }

    /** Replaces the drawn lines with the current projection's, or none when hidden or cleared. */
    synchronized void redraw() {
        for (ScreenSpaceCanvas.CanvasShape s : shapes) canvas.removeShape(s);
        shapes.clear();
        Projection p = hud.projection;
        if (p == null || width <= 0 || !hud.drawingsShown() || !alias.equals(hud.projectionAlias)) return;
        List<Projection.Level> levels = p.levels();
        for (int i = 0; i < levels.size(); i++) {
            Projection.Level level = levels.get(i);
            // Labels of lines at the same price stand side by side.
            int column = 0;
            for (int j = 0; j < i; j++) if (Math.abs(levels.get(j).price() - level.price()) < p.tick) column++;
            BufferedImage image = new BufferedImage(width, LINE_HEIGHT, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setColor(level.color());
            g.fillRect(0, LINE_HEIGHT / 2, width, 1);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 10));
            g.drawString(level.label(), 4 + column * 130, LINE_HEIGHT / 2 - 2);
            g.dispose();
            double ticks = level.price() / p.tick;
            CanvasIcon icon = new CanvasIcon(new ScreenSpaceCanvas.PreparedImage(image),
                    new CompositeHorizontalCoordinate(CompositeCoordinateBase.PIXEL_ZERO, 0, 0),
                    new CompositeVerticalCoordinate(CompositeCoordinateBase.DATA_ZERO, -LINE_HEIGHT / 2, ticks),
                    new CompositeHorizontalCoordinate(CompositeCoordinateBase.PIXEL_ZERO, width, 0),
                    new CompositeVerticalCoordinate(CompositeCoordinateBase.DATA_ZERO, LINE_HEIGHT / 2, ticks));
            shapes.add(icon);
            canvas.addShape(icon);
        }
    }

    @Override public void onHeatmapFullPixelsWidth(int fullPixelsWidth) {
        width = fullPixelsWidth;
        redraw();
    }

    @Override public void onHeatmapPriceBottom(long priceBottom) { }
    @Override public void onHeatmapPriceHeight(long priceHeight) { }
    @Override public void onHeatmapPixelsBottom(int pixelsBottom) { }
    @Override public void onHeatmapPixelsHeight(int pixelsHeight) { }
    @Override public void onHeatmapPixelsLeft(int pixelsLeft) { }
    @Override public void onHeatmapTimeLeft(long timeLeft) { }
    @Override public void onHeatmapActiveTimeWidth(long activeTimeWidth) { }
    @Override public void onHeatmapFullTimeWidth(long fullTimeWidth) { }
    @Override public void onHeatmapActivePixelsWidth(int activePixelsWidth) { }
    @Override public void onRightOfTimelineLeft(int rightOfTimelineLeft) { }
    @Override public void onRightOfTimelineWidth(int rightOfTimelineWidth) { }
    @Override public void onMoveStart() { }
    @Override public void onMoveEnd() { }

    @Override
    public synchronized void dispose() {
        for (ScreenSpaceCanvas.CanvasShape s : shapes) canvas.removeShape(s);
        shapes.clear();
        hud.painters.remove(this);
    }

    // The pointer: the actions act at its price. The painter never takes the mouse.

    @Override public int getEventScore(CanvasMouseEvent e) { return 0; }

    @Override public void mouseMoved(CanvasMouseEvent e) {
        hud.pointerAt(alias, e.getY(null, CanvasMouseEvent.CoordinateRequestType.DATA).dataY);
    }

    @Override public void mousePressed(CanvasMouseEvent e) { }
    @Override public void mouseDragged(CanvasMouseEvent e) { }
    @Override public void mouseReleased(CanvasMouseEvent e) { }
    @Override public void mouseEntered(CanvasMouseEvent e) { }
    @Override public void mouseExited(CanvasMouseEvent e) { }
}

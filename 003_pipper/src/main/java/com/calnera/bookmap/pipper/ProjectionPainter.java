package com.calnera.bookmap.pipper;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import com.calnera.bookmap.pipper.plan.DragState;
import com.calnera.bookmap.pipper.plan.FollowRnMenu;
import com.calnera.bookmap.pipper.plan.OrderLevelPicker;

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
 * the pointer is, so that the actions act at its price. Each plan line has a grip by its label:
 * dragged up or down it moves the line's price, left or right the label column.
 */
final class ProjectionPainter implements ScreenSpacePainter, CanvasMouseListener {
    /** Height of one drawn line with its label, in pixels. */
    static final int LINE_HEIGHT = 24;
    /** A grip's size, and the travel in pixels that makes a press a drag. */
    static final int GRIP_WIDTH = 8, GRIP_HEIGHT = 10, DRAG_THRESHOLD = 5;
    /** Width of one label column. */
    static final int COLUMN = 130;

    final String alias;
    private final ScreenSpaceCanvas canvas;
    private final Hud hud;
    private final List<ScreenSpaceCanvas.CanvasShape> shapes = new ArrayList<>();
    private volatile int width;
    private volatile long priceHeight = 1;
    private volatile int pixelsHeight = 1;
    /** The grips drawn: {grip, x, price}. */
    private volatile List<double[]> grips = List.of();
    private final DragState drag = new DragState();
    /** The grip pressed (-1: none), and whether its press became a line drag. */
    private int held = -1;
    private boolean lineDrag;

    ProjectionPainter(String alias, ScreenSpaceCanvas canvas, Hud hud) {
        this.alias = alias;
        this.canvas = canvas;
        this.hud = hud;
    }

    /** Replaces the drawn lines with the current projection's, or none when hidden or cleared. */
    synchronized void redraw() {
        for (ScreenSpaceCanvas.CanvasShape s : shapes) canvas.removeShape(s);
        shapes.clear();
        grips = List.of();
        Projection p = hud.projection;
        if (p == null || width <= 0 || !hud.drawingsShown() || !alias.equals(hud.projectionAlias)) return;
        List<Projection.Level> levels = p.levels();
        List<double[]> drawn = new ArrayList<>();
        int left = Math.max(0, Math.min(width - COLUMN, width * hud.labelColumn() / 100));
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
            int x = left + column * COLUMN;
            if (level.grip() >= 0) {
                g.fillRect(x, (LINE_HEIGHT - GRIP_HEIGHT) / 2, GRIP_WIDTH, GRIP_HEIGHT);
                drawn.add(new double[] {level.grip(), x, level.price()});
            }
            g.drawString(level.label(), x + GRIP_WIDTH + 4, LINE_HEIGHT / 2 - 2);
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
        grips = drawn;
    }

    @Override public void onHeatmapFullPixelsWidth(int fullPixelsWidth) {
        width = fullPixelsWidth;
        redraw();
    }

    @Override public void onHeatmapPriceBottom(long priceBottom) { }
    @Override public void onHeatmapPriceHeight(long priceHeight) { this.priceHeight = Math.max(1, priceHeight); }
    @Override public void onHeatmapPixelsBottom(int pixelsBottom) { }
    @Override public void onHeatmapPixelsHeight(int pixelsHeight) { this.pixelsHeight = pixelsHeight; }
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

    // The pointer: the actions act at its price. A press on a grip drags its line or the label column.

    private static double ticks(CanvasMouseEvent e) {
        return e.getY(null, CanvasMouseEvent.CoordinateRequestType.DATA).dataY;
    }

    /** The grip under the pointer, or -1: on the line the level picker finds nearest, among the grips drawn at its price. */
    private int gripAt(CanvasMouseEvent e) {
        Projection p = hud.projection;
        List<double[]> drawn = grips;
        if (p == null || drawn.isEmpty()) return -1;
        double[] rungs = p.rungs();
        OrderLevelPicker.LevelHit hit = OrderLevelPicker.nearestLevel(ticks(e) * p.tick, p.tick, false, p.entry, p.stop,
                Double.NaN, rungs, true);
        if (hit == null) return -1;
        double price = hit.kind == OrderLevelPicker.LevelKind.ENTRY ? p.entry
                : hit.kind == OrderLevelPicker.LevelKind.STOP ? p.stop : rungs[hit.index];
        if (Math.abs(ticks(e) - price / p.tick) * pixelsHeight / priceHeight > GRIP_HEIGHT / 2.0) return -1;
        int x = e.sourceEvent.getX();
        for (double[] g : drawn) {
            if (Math.abs(g[2] - price) < p.tick / 2 && x >= g[1] && x < g[1] + GRIP_WIDTH) return (int) g[0];
        }
        return -1;
    }

    @Override public int getEventScore(CanvasMouseEvent e) { return gripAt(e) >= 0 ? 100 : 0; }

    @Override public void mouseMoved(CanvasMouseEvent e) {
        hud.pointerAt(alias, e.getY(null, CanvasMouseEvent.CoordinateRequestType.DATA).dataY);
    }

    /** A grip pressed: a right-click on a dragged RN target offers "Follow RN again"; another press may start a drag. */
    @Override
    public void mousePressed(CanvasMouseEvent e) {
        int grip = gripAt(e);
        Projection p = hud.projection;
        if (grip < 0 || p == null) return;
        MouseEvent m = e.sourceEvent;
        if (SwingUtilities.isRightMouseButton(m)) {
            if (p.draggedRn(grip)) FollowRnMenu.showMenu(m.getComponent(), m.getX(), m.getY(), hud::followRn);
            return;
        }
        held = grip;
        lineDrag = false;
        drag.beginPress(true, true, m.getX(), m.getY(), hud.labelColumn());
    }

    /** Up or down moves the line to the price under the pointer; left or right moves the label column. */
    @Override
    public void mouseDragged(CanvasMouseEvent e) {
        if (held < 0) return;
        DragState.DragStep step = drag.onMove(e.sourceEvent.getX(), e.sourceEvent.getY(), width, DRAG_THRESHOLD);
        lineDrag |= step == DragState.DragStep.LINE_DRAG;
        if (lineDrag) hud.moveLevel(held, ticks(e));
        else if (step == DragState.DragStep.SLIDE) hud.moveLabels(drag.getSlideValue(), false);
    }

    /** The end of a drag: a moved label column is saved. */
    @Override
    public void mouseReleased(CanvasMouseEvent e) {
        if (held >= 0 && drag.finishSlide()) hud.moveLabels(drag.getSlideValue(), true);
        held = -1;
    }

    @Override public void mouseEntered(CanvasMouseEvent e) { }
    @Override public void mouseExited(CanvasMouseEvent e) { }
}

package com.calnera.bookmap.abdta;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import velox.api.layer1.Layer1ApiAdminAdapter;
import velox.api.layer1.Layer1ApiFinishable;
import velox.api.layer1.Layer1ApiInstrumentAdapter;
import velox.api.layer1.Layer1ApiInstrumentSpecificEnabledStateProvider;
import velox.api.layer1.Layer1CustomPanelsGetter;
import velox.api.layer1.actions.Layer1ActionMapper;
import velox.api.layer1.annotations.Layer1ApiVersion;
import velox.api.layer1.annotations.Layer1ApiVersionValue;
import velox.api.layer1.annotations.Layer1Attachable;
import velox.api.layer1.annotations.Layer1Injectable;
import velox.api.layer1.annotations.Layer1StrategyName;
import velox.api.layer1.layers.strategies.interfaces.CanvasMouseEvent;
import velox.api.layer1.layers.strategies.interfaces.CanvasMouseListener;
import velox.api.layer1.layers.strategies.interfaces.MouseModuleScore;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpacePainter;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpacePainterFactory;

@Layer1Attachable
@Layer1Injectable
@Layer1StrategyName("A Better Drawing Tool")
@Layer1ApiVersion(Layer1ApiVersionValue.VERSION2)
public class ABetterDrawingToolAdvanced
        implements Layer1ApiAdminAdapter, Layer1ApiFinishable,
                Layer1ApiInstrumentAdapter, Layer1ApiInstrumentSpecificEnabledStateProvider,
                Layer1CustomPanelsGetter, Layer1ActionMapper, ScreenSpacePainterFactory {

    static final String VERSION = "0.2.8B";
    static final double DEFAULT_ZONE_WIDTH = 8.0;

    private static final String OBJECTS_WINDOW_TITLE = "ABDT Objects";
    private static final int DEFAULT_LINE_WIDTH = 8;

    static final int panelWidth = 140;
    /**
     * 120_000_000_000 ns is 120 seconds.
     */
    static final long CACHE_TTL_NANOS = 120_000_000_000L;
    private static final Color panelBackground = new Color(20, 20, 24, 220);
    private static final Color textColor = new Color(236, 238, 242, 255);
    private static final int DEFAULT_ALPHA = 220;
    private static final String[] PALETTE = {"#ffffff", "#46be6e", "#eb5050", "#62b0ff", "#f5a623", "#2ee6c8", "#d268ff"};

    private static final int ICON_SIZE = 22;
    private static final int ROW_HEIGHT = 60;

    private static final Path logFile = ABetterDrawingToolAdvanced.DATA_DIR.resolve("abdta.log");

    private static final DateTimeFormatter timestampFormat = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    private static final Object LOCK = new Object();

    private volatile Settings settings = new Settings();
    private final Map<String, Double> doubleValues = new ConcurrentHashMap<>();
    /**
     * Copy-on-write lets painters be iterated from mouse events while painters are being added or
     * removed.
     */
    private final List<ObjectPainter> painters = new CopyOnWriteArrayList<>();
    private volatile ObjectPainter activePainter = null;
    private final Tools.ToolState toolState = new Tools.ToolState();
    private volatile Tools.Tool activeTool = Tools.Tool.SELECT;
    static final String UPDATE_CHECK_URL = "https://updates.example/abdt-advanced/version.json";
    /**
     * Entries in LINE_STYLE_NAMES and LINE_STYLES are matched by index, so the two arrays must
     * keep the same order and length.
     */
    static final String[] TIME_ZONES = {"America/New_York", "America/Chicago", "UTC", "Local"};
    static final String[] LINE_STYLE_NAMES = {"Solid", "Dotted", "Dash (small)", "Dash (large)"};
    static final Objects.LineStyle[] LINE_STYLES = {Objects.LineStyle.SOLID, Objects.LineStyle.DOTTED,
            Objects.LineStyle.DASH_SMALL, Objects.LineStyle.DASH_LARGE};

    private final class ObjectPainter implements ScreenSpacePainter {

        private final ScreenSpaceCanvas canvas;
        final String version;
        private volatile long lastUpdateNanos = 0L;
        private volatile int mode = 0;
        private volatile int pixelsLeft = 0;
        private volatile int flags = 0;
        // last cursor position seen on this painter
        volatile double lastPrice = Double.NaN;
        volatile long lastTime = 0L;
        // currently hovered object + handle index, or null / -1 when not hovering an object
        volatile Objects.Drawing hovered = null;
        volatile int hoveredIndex = -1;


        // live rectangle preview while a range tool is being placed:
        // a single filled shape, removed and re-added on each mouse tick
        volatile boolean previewActive = false;
        volatile double lastX,bottomPrice;
        volatile long startTime,endTime;
        private ScreenSpaceCanvas.CanvasShape lastIcon = null;
        private final List<ScreenSpaceCanvas.CanvasShape> shapes = new ArrayList<>();
        // per-object shapes, so a single object can be re-rendered on its own
        private final Map<Objects.Drawing, List<ScreenSpaceCanvas.CanvasShape>> shapesByObject = new IdentityHashMap<>();
        private volatile boolean active = false;

        // renders one risk/reward object: two zone fills, three price lines, two time lines and a readout badge
        private void buildObject(Objects.Drawing drawing, double scale) {
            List<ScreenSpaceCanvas.CanvasShape> built = new ArrayList<>();
            // Only the hovered drawing gets a handle index; every other drawing is built with -1,
            // so all of its lines are thin.
            int hi = (drawing == hovered) ? hoveredIndex : -1;

            // Prices are divided by the painter scale to get canvas data units; getPrice
            // multiplies by the same scale, so the two conversions must stay inverse.
            double topP = drawing.top / scale;
            double bodyP = drawing.entryPrice / scale;
            double bottomP = drawing.targetPrice / scale;
            // The percentage maps to 0..255: 50% gives round(127.5) = 128. The clamp keeps
            // out-of-range settings valid, so 150% gives 382, which is clamped to 255.
            int alphaFill = clamp(Math.round(settings.opacityPercent / 100f * 255f), 0, 255);
            Color fillTop = new Color(235, 80, 80, alphaFill);
            Color fillBottom = new Color(70, 190, 110, alphaFill);

            // zone fills spanning the time range (drawn under the boundary lines)
            built.add(addIcon(createSolidImage(fillTop),
                    timeCoordinate(drawing.createdNs, 0), priceCoordinate(Math.min(topP, bodyP), 0),
                    timeCoordinate(drawing.endNs, 0), priceCoordinate(Math.max(topP, bodyP), 0)));
            built.add(addIcon(createSolidImage(fillBottom),
                    timeCoordinate(drawing.createdNs, 0), priceCoordinate(Math.min(topP, bottomP), 0),
                    timeCoordinate(drawing.endNs, 0), priceCoordinate(Math.max(topP, bottomP), 0)));

            // lines (pixel thickness per shape - only the hovered line is thick)
            addPriceLine(built, drawing, topP, new Color(220, 224, 230), hi == 8);
            addPriceLine(built, drawing, bodyP, new Color(235, 80, 80), hi == 9);
            addPriceLine(built, drawing, bottomP, new Color(70, 190, 110), hi == 10);

            // time boundary lines
            double minP = Math.min(topP, Math.min(bodyP, bottomP));
            double maxP = Math.max(topP, Math.max(bodyP, bottomP));
            addTimeLine(built, drawing.createdNs, minP, maxP, new Color(180, 188, 200), hi == 12);
            addTimeLine(built, drawing.endNs, minP, maxP, new Color(180, 188, 200), hi == 11);

            // readout, anchored at the object's start, above its highest line
            BufferedImage badge = createTooltipImage(formatRiskRewardSummary(Objects.riskRewardOf(drawing.top,
                    drawing.entryPrice, drawing.targetPrice, scale, getConfiguredValue(getRootLabel())), scale));
            // The badge spans bh pixels and ends bm = 3 px from the highest line. A 20 px badge
            // occupies offsets -23 to -3.
            int bm = 3, bw = badge.getWidth(), bh = badge.getHeight();
            built.add(addIcon(badge,
                    timeCoordinate(drawing.createdNs, 0), priceCoordinate(maxP, -bh - bm),
                    timeCoordinate(drawing.createdNs, bw), priceCoordinate(maxP, -bm)));

            // This replaces any earlier entry, so callers must remove the old shapes from the
            // canvas first, as rebuildObject does.
            shapesByObject.put(drawing, built);
        }

        // a time boundary line (vertical), 3 px wide when hi, else 1 px
        private void addTimeLine(List<ScreenSpaceCanvas.CanvasShape> built, long t,
                double pTop, double pBottom, Color color, boolean hi) {
            int lo = hi ? 3 : 1;
            // The offsets split the thickness around the coordinate: lo=1 gives neg=-1, pos=0 (a 1
            // px span), and lo=3 gives neg=-2, pos=1 (a 3 px span), so odd widths stay centred on
            // the time.
            int neg = -((lo + 1) / 2), pos = lo / 2;
            built.add(addIcon(createSolidImage(color),
                    timeCoordinate(t, neg), priceCoordinate(pTop, 0),
                    timeCoordinate(t, pos), priceCoordinate(pBottom, 0)));
        }

        // a horizontal line of pixel thickness `lo` (1 normally, 3 when hovered),
        // spanning the object's own lifespan
        private void addPriceLine(List<ScreenSpaceCanvas.CanvasShape> built, Objects.Drawing d,
                double pY, Color color, boolean hi) {
            int lo = hi ? 3 : 1;
            // Same split as the time line: 1 px spans offsets -1..0 and 3 px spans -2..1 around
            // the price.
            int neg = -((lo + 1) / 2), pos = lo / 2;

            Objects.LineStyle style = lineStyleFor(d);
            // A hovered line is always drawn solid, whatever its style, so the thick highlight
            // never shows gaps.
            boolean nonSolid = !hi && style != Objects.LineStyle.SOLID;
            // The image height is pos - neg, which is 1 or 3 here; the max(1, ...) keeps it at
            // least one pixel.
            built.add(addIcon((nonSolid) ? createHorizontalLineImage(color, Math.max(1, pos - neg), style, lineWidth(d)) : createSolidImage(color),
                    timeCoordinate(d.createdNs, 0), priceCoordinate(pY, neg),
                    timeCoordinate(d.endNs, 0), priceCoordinate(pY, pos)));
        }

        // live rectangle preview: stores the anchor and the current corner, then replaces the preview shape
        void updatePreview(double color, long x, double y, long scale) {
            previewActive = true;
            // The fields are written before the lock and before canDraw(), so the latest corner is
            // kept even when nothing can be drawn yet.
            lastX = color;startTime = x;bottomPrice = y;endTime = scale;

            long t0 = System.nanoTime();

            // Every change to shapes, lastIcon and shapesByObject happens under this monitor, so a
            // preview replace cannot interleave with an object rebuild.
            synchronized (shapes) {
                if (!canDraw()) {
                    return;
                }
                // The old preview is removed first, so at most one preview shape is ever on the
                // canvas and lastIcon always refers to it.
                removePreviewShape();
                buildPreviewShape(scale());
            }

            double ms = elapsedMs(t0);
            if (ms >= 8.0) {
                log(String.format(Locale.ROOT, "[PERF] rect preview(%s) = %.2fms (single-icon replace during active rect placement)", version, ms));
            }
        }

        void hidePreview() {
            if (!previewActive) return;
            previewActive = false;

            synchronized (shapes) {
                removePreviewShape();
            }
        }

        private void removePreviewShape() {
            if (lastIcon != null) {
                // A failing canvas removal is swallowed so the bookkeeping below still runs and
                // lastIcon never points at a shape that was already dropped.
                try {
                    canvas.removeShape(lastIcon);
                } catch (Exception ignored) {
                }
                shapes.remove(lastIcon);
                lastIcon = null;
            }
        }

        // the filled preview rectangle between the anchor and the current corner, in the highlight colour
        private void buildPreviewShape(double scale) {
            // With no usable scale the preview is not rebuilt, and because the old one was just
            // removed, the preview disappears until the scale is positive again.
            if (scale <= 0) return;

            // Min/max make the rectangle independent of the drag direction, so dragging up-left or
            // down-right gives the same shape.
            double high = Math.max(lastX, bottomPrice);
            double low = Math.min(lastX, bottomPrice);
            long startNs = Math.min(startTime,endTime);
            long endNs = Math.max(startTime,endTime);

            Color c = parseHexColor(settings.highlightColorHex);
            if (c == null) c = new Color(74, 144, 217);
            // The configured colour's own alpha is replaced by the opacity setting, just as for
            // the object fills.
            c = new Color(c.getRed(), c.getGreen(), c.getBlue(), clamp(Math.round(settings.opacityPercent / 100f * 255f), 0, 255));
            lastIcon = addIcon(createSolidImage(c), timeCoordinate(startNs, 0), priceCoordinate(low / scale, 0), timeCoordinate(endNs, 0), priceCoordinate(high / scale, 0));
        }

        // re-renders a single object in place (e.g. on hover changes)
        void rebuildObject(Objects.Drawing d) {
            if (d == null) {
                return;
            }
            long t0 = System.nanoTime();
            synchronized (shapes) {
                if (!canDraw()) {
                    return;
                }
                // Old shapes are dropped before rebuilding. A drawing no longer listed for this
                // root label is only removed, which is how deleted objects vanish.
                List<ScreenSpaceCanvas.CanvasShape> old = shapesByObject.remove(d);
                if (old != null) {
                    for (ScreenSpaceCanvas.CanvasShape s : old) {
                        try {
                            canvas.removeShape(s);
                        } catch (Exception ignored) {
                        }
                        shapes.remove(s);
                    }
                }
                double scale = scale();
                if (scale > 0 && objectsFor(getRootLabel()).contains(d)) {
                    placeObject(d, scale);
                }
            }
            double ms = elapsedMs(t0);
            if (ms >= 8.0) {
                log(String.format(Locale.ROOT, "[PERF] ObjPainter.rebuildObj(%s) = %.2fms (hover-transition single-object re-render)", version, ms));
            }
        }
    }

    // a hit-test result: the object, the handle index and the price/time at the hit
    private static final class Snapshot {
        final Objects.Drawing target;
        final int index;
        final double price;
        final long time;

        Snapshot(Objects.Drawing d, int i, double p, long t) {
            target = d;
            index = i;
            price = p;
            time = t;
        }
    }

    private final class ChartMouseListener implements CanvasMouseListener {

        private final ObjectPainter painter;
        private Snapshot dragTarget = null;
        private boolean toolDrag = false;

        private final ScreenSpaceCanvas.CompositeVerticalCoordinate yCoord = new ScreenSpaceCanvas.CompositeVerticalCoordinate(
                ScreenSpaceCanvas.CompositeCoordinateBase.DATA_ZERO, 0, 0d);

        private final ScreenSpaceCanvas.CompositeHorizontalCoordinate xCoord = new ScreenSpaceCanvas.CompositeHorizontalCoordinate(
                ScreenSpaceCanvas.CompositeCoordinateBase.DATA_ZERO, 0, 0L);

        // hovered object/handle tracking
        private final Objects.HoverState hoverState = new Objects.HoverState();

        // cursor affordance: we set the AWT cursor on the chart component and restore the original
        // whenever no object is hovered or we leave the chart. cursorChanged = we currently hold an override.
        private java.awt.Component cursorComponent = null;
        private Cursor originalCursor = null;
        private boolean cursorChanged = false;
        private boolean cursorOverridden = false; // set while the crosshair is held for an armed tool

        ChartMouseListener(ObjectPainter painter) {
            this.painter = painter;
        }

        /**
         * Data Y is converted back to price with the painter scale, the inverse of the division
         * used when drawing.
         */
        private double getPrice(CanvasMouseEvent event) {
            return event.getY(yCoord, CanvasMouseEvent.CoordinateRequestType.DATA)
                    .dataY * painter.scale();
        }

        private long getTime(CanvasMouseEvent event) {
            return event.getX(xCoord, CanvasMouseEvent.CoordinateRequestType.DATA)
                    .timeX;
        }

        // find the drawing and handle under the pointer (8 px price radius)
        private Snapshot hitTest(CanvasMouseEvent event) {
            if (!painter.canDraw()) {
                return null;
            }

            List<Objects.Drawing> list = objectsFor(painter.getRootLabel());
            if (list.isEmpty()) {
                return null;
            }

            double pricePerPixel = painter.pricePerPixel();
            // The 8 px radius becomes a price tolerance: at 0.25 per pixel it is 2.0 price units.
            Objects.HitResult hit = Objects.findHit(list, getPrice(event), getTime(event), 8.0 * pricePerPixel, painter.timeSlop(), pricePerPixel, painter.timePerPixel());

            // The index is range-checked so list.get cannot throw when findHit reports a position
            // outside this list.
            if (hit == null || hit.listIndex >= list.size()) {
                return null;
            }

            return new Snapshot(list.get(hit.listIndex), hit.handle, hit.price, hit.time);
        }

        // Updates the hovered object/handle (the dragged one wins while dragging) and
        // rebuilds only the affected objects, then sets the matching cursor.
        private void updateHover(CanvasMouseEvent event, Snapshot hit) {
            try {
                // While a drag is in progress, the dragged handle stays highlighted even if the
                // pointer moves off it.
                Snapshot active = (dragTarget != null) ? dragTarget : hit;
                Objects.Drawing hovered = (active == null) ? null : active.target;
                int handleIdx = (active == null) ? -1 : active.index;
                Objects.Drawing prev = hoverState.current();
                // update() reports false when neither the object nor the handle changed; returning
                // then avoids rebuilding shapes on every mouse move.
                if (!hoverState.update(hovered, handleIdx)) return;
                // The painter's hover fields must be set before rebuildObject, because buildObject
                // reads them to choose the thick line.
                painter.hovered = hovered;
                painter.hoveredIndex = handleIdx;
                if (prev != null && prev != hovered) painter.rebuildObject(prev); // un-bold the prior object
                if (hovered != null) painter.rebuildObject(hovered);
                updateResizeCursor(event, handleIdx);
            } catch (Exception ignored) {
            }
        }

        // left the chart: un-bold the previously hovered object and restore the cursor
        private void clearHover() {
            try {
                Objects.Drawing prev = hoverState.current();
                if (hoverState.update(null, -1)) {
                    painter.hovered = null;
                    painter.hoveredIndex = -1;
                    if (prev != null) painter.rebuildObject(prev);
                }
                cursorOverridden = false;
                restoreCursor();
            } catch (Exception ignored) {
            }
        }

        // an armed tool is live: show the crosshair and keep it until the override is reset
        private void setCrosshairCursor(CanvasMouseEvent event) {
            if (cursorOverridden) {
                return;
            }
            try {
                java.awt.event.MouseEvent mv = event.sourceEvent;
                java.awt.Component comp = (mv == null) ? null : mv.getComponent();
                if (comp == null) return;
                // The original cursor is captured only on the first override, so a later override
                // never saves our own crosshair or resize cursor as the original.
                if (!cursorChanged) {
                    cursorComponent = comp;
                    // An unset cursor is stored as null, so restoring it makes the component
                    // inherit its parent's cursor again.
                    originalCursor = comp.isCursorSet() ? comp.getCursor() : null;
                    cursorChanged = true;
                }
                comp.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
                cursorOverridden = true;
            } catch (Exception ignored) {
            }
        }

        private void updateResizeCursor(CanvasMouseEvent event, int handleIndex) {
        	try {
        		// A hover update ends any crosshair override, so the next armed-tool event sets
        		// the crosshair again.
        		cursorOverridden = false;

        		if (handleIndex == -1) {
                	restoreCursor();
                	return;
        		}

        		java.awt.event.MouseEvent mouseEvent = event.sourceEvent;
        		java.awt.Component comp  = (mouseEvent == null) ? null : mouseEvent.getComponent();
                if (comp  == null) return;

                // If we previously changed cursor on a different component, restore before switching
                if (cursorChanged && comp  != cursorComponent) {
                	restoreCursor();
                }

                if (!cursorChanged) {
                	cursorComponent = comp;
                	originalCursor = comp.isCursorSet() ? comp.getCursor() : null;
                	cursorChanged = true;
                }

                int cursorType;
                // Handles 0/1 are the vertical edges, 4-7 the corners, 8-10 the horizontal lines,
                // and 11-13 the time handles. Any other index, such as body 2 or anchor 3, shows
                // the move cursor.
                switch (handleIndex) {
                    case 0 -> cursorType = Cursor.N_RESIZE_CURSOR;
                    case 1 -> cursorType = Cursor.S_RESIZE_CURSOR;
                    case 4 -> cursorType = Cursor.NW_RESIZE_CURSOR;
                    case 5 -> cursorType = Cursor.NE_RESIZE_CURSOR;
                    case 6 -> cursorType = Cursor.SW_RESIZE_CURSOR;
                    case 7 -> cursorType = Cursor.SE_RESIZE_CURSOR;
                	case 8, 9, 10 -> cursorType = Cursor.N_RESIZE_CURSOR;
                    case 11 -> cursorType = Cursor.E_RESIZE_CURSOR;
                    case 12 -> cursorType = Cursor.W_RESIZE_CURSOR;
                    case 13 -> cursorType = Cursor.E_RESIZE_CURSOR;
                    default -> cursorType = Cursor.MOVE_CURSOR;
                };
                comp.setCursor(Cursor.getPredefinedCursor(cursorType));
        	} catch (Exception ignored) {
            }
        }

        // return default cursor, but only if we changed it
        void restoreCursor() {
            try {
                if (cursorChanged && cursorComponent != null) {
                    cursorComponent.setCursor(originalCursor); // null -> inherit the parent's cursor
                }
            } catch (Exception ignored) {
            }
            // The state is reset even if setCursor threw, so a later override captures a fresh
            // original.
            cursorChanged = false;
            cursorOverridden = false;
            cursorComponent = null;
            originalCursor = null;
        }

        @Override
        public int getEventScore(CanvasMouseEvent event) {
            long t0 = System.nanoTime();
            try {
                if (painter.canDraw()) {
                    painter.ready = true;
                    painter.lastPrice = getPrice(event);
                    painter.lastTime = getTime(event);

                    // switching to another painter refreshes the objects window
                    ObjectPainter prev = activePainter;
                    activePainter = painter;
                    // The objects window is refreshed only when the active painter changes, not on
                    // every event.
                    if (prev != painter) {
                        refreshObjectsWindow(painter.getRootLabel());
                    }
                }
            } catch (Exception ignored) {
            }

            // armed tool: claim the event with the maximum score
            if (activeTool != Tools.Tool.SELECT && painter.canDraw()) {
                // The range preview follows the cursor only after the first point is placed.
                if (toolState.isStarted() && Tools.isRangeTool(toolState.getTool())) {
                    painter.updatePreview(toolState.getAnchorPrice(), toolState.getAnchorTime(),
                            painter.lastPrice, painter.lastTime);
                }
                setCrosshairCursor(event);
                return MouseModuleScore.GRAPH_LAYERS_MODULES_MAX.score + 1;
            }

            Snapshot s = hitTest(event);
            updateHover(event, s); // live hover affordance (bold object + handle) + resize cursor

            double elapsedMs = elapsedMs(t0);
            if (elapsedMs >= 8.0) {
                log(String.format(Locale.ROOT, "[PERF] mouse getEventScore(%s) = %.2fms  objects=%d (per-mouse-event hit-test + hover affordance)", painter.version, elapsedMs, objectsFor(painter.getRootLabel()).size()));
            }

            // The event is claimed only over an object; otherwise NONE leaves it to other modules.
            return (s != null) ? MouseModuleScore.GRAPH_LAYERS_MODULES_MAX.score + 1 : MouseModuleScore.NONE.score;
        }

        @Override
        public void mousePressed(CanvasMouseEvent event) {
            // Clicks with an armed tool go to the tool, and toolDrag makes the following drag and
            // release events do nothing.
            if (toolState.isActive() && painter.canDraw()) {
                toolDrag = true;
                handleArmedClick(painter, event, getPrice(event), getTime(event));
                return;
            }
            toolDrag = false;
            Snapshot s = hitTest(event);
            setSelection(s == null ? null : s.target);

            // double-click a note -> edit its text
            try {
                java.awt.event.MouseEvent raw = event.sourceEvent;
                // A double-click on a note opens the editor and clears dragTarget, so no drag
                // starts from that click.
                if (s != null && s.target.type == Objects.Type.NOTE && raw != null && raw.getClickCount() >= 2) {
                    openNoteEditor(raw.getLocationOnScreen(), painter, s.target.top, s.target.createdNs, s.target);
                    dragTarget = null;
                    return;
                }
            } catch (Exception ignored) {}

            dragTarget = s;
            if (dragTarget != null) {
                log("drag START " + handleName(dragTarget.index) + " " + dragTarget.target.type
                        + " on " + painter.version);
            }
        }

        @Override
        public void mouseDragged(CanvasMouseEvent event) {
            if (toolDrag || dragTarget == null) return;
            long t0 = System.nanoTime();
            double scale = painter.scale();
            double yData = getPrice(event);
            long timeData = getTime(event);
            Objects.Drawing obj = dragTarget.target;

            switch (dragTarget.index) {
                case 0: case 1:
                    // Drawings with levelIndex above zero move a level price; others move the top
                    // or bottom edge, with index 0 selecting the top.
                    if (obj.levelIndex > 0) Objects.setLevelPrice(obj, yData, painter.pricePerPixel());
                    else Objects.moveEdge(obj, dragTarget.index == 0, yData,  scale);
                    break;
                case 2:
                    // body move
                    if (obj.type == Objects.Type.RECT || obj.type == Objects.Type.MEASURE) Objects.moveRect(obj, yData - dragTarget.price, timeData - dragTarget.time, scale);
                    else if (obj.isPriceRange()) Objects.moveBody( obj, yData - dragTarget.price, timeData - dragTarget.time, scale);
                    else Objects.moveTimed(obj, yData - dragTarget.price, timeData - dragTarget.time, scale, painter.timePerPixel());
                    break;
                case 3:
                    // anchor drag
                    if (obj.type == Objects.Type.NOTE || obj.isTimeOnly()) Objects.moveNote(obj, yData, timeData - dragTarget.time,  scale);
                    else if (obj.type == Objects.Type.RAY) Objects.moveTimed(obj, yData, timeData - dragTarget.time, scale, painter.timePerPixel());
                    else Objects.moveLine(obj, yData, scale);
                    break;
                case 4: case 5: case 6: case 7:
                    Objects.resizeCorner(obj, dragTarget.index, yData, timeData, scale);
                    break;
                case 8: case 9: case 10:
                    Objects.resizeEdge(obj, dragTarget.index, yData,  scale);
                    break;
                case 11:
                    Objects.setStartTime(obj, timeData, painter.timePerPixel());
                    break;
                case 12:
                    Objects.setEndTime(obj, timeData,painter.timePerPixel());
                    break;
                case 13:
                    Objects.shiftTime(obj, timeData - dragTarget.time, painter.timePerPixel()); // whole-object time-slide
                    break;
                default:
                    break;
            }

            // Every drag step redraws all painters, so the cost grows with both objects and
            // painters.
            repaintAll();

            double elapsed = elapsedMs(t0);
            if (elapsed >= 8.0) {
                log(String.format(Locale.ROOT, "[PERF] drag step(%s) = %.2fms  objects=%d painters=%d (object mutate + full redrawAll across all painters)", painter.version, elapsed, objectsFor(painter.getRootLabel()).size(), painters.size()));
            }
        }

        @Override
        public void mouseReleased(CanvasMouseEvent event) {
            // A release that ends a tool click neither saves nor refreshes; only object drags do.
            if (toolDrag) {
                toolDrag = false;
                return;
            }
            if (dragTarget != null) {
                // Saving and refreshing happen once per drag, on release, rather than on every
                // step.
                saveObjects(painter.getRootLabel());
                refreshObjectsWindow(painter.getRootLabel());
                log("drag END " + handleName(dragTarget.index) + " " + dragTarget.target.type + " top="
                        + dragTarget.target.top + " bottom=" + dragTarget.target.bottom + " createdNs="
                        + dragTarget.target.createdNs + " endNs=" + dragTarget.target.endNs);
            }
            dragTarget = null;
        }

        @Override
        public void mouseMoved(CanvasMouseEvent event) {
            painter.ready = true;
            painter.lastPrice = getPrice(event);
            painter.lastTime = getTime(event);
        }

        @Override
        public void mouseEntered(CanvasMouseEvent event) {
            painter.ready = true;
        }

        @Override
        public void mouseExited(CanvasMouseEvent event) {
            painter.ready = false;
            clearHover(); // left the chart -> drop any hover-bold / resize cursor
        }
    }
}

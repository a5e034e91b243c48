package com.calnera.bookmap.abdta;
import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import velox.api.layer1.Layer1ApiAdminAdapter;
import velox.api.layer1.Layer1ApiFinishable;
import velox.api.layer1.Layer1ApiInstrumentAdapter;
import velox.api.layer1.Layer1ApiInstrumentSpecificEnabledStateProvider;
import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.Layer1CustomPanelsGetter;
import velox.api.layer1.actions.Layer1ActionMapper;
import velox.api.layer1.annotations.Layer1ApiVersion;
import velox.api.layer1.annotations.Layer1ApiVersionValue;
import velox.api.layer1.annotations.Layer1Attachable;
import velox.api.layer1.annotations.Layer1Injectable;
import velox.api.layer1.annotations.Layer1StrategyName;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpacePainter;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpacePainterFactory;

@Layer1Attachable
@Layer1Injectable
@Layer1StrategyName("A Better Drawing Tool")
@Layer1ApiVersion(Layer1ApiVersionValue.VERSION2)
public class ABetterDrawingToolAdvanced implements
        Layer1ApiAdminAdapter,
        Layer1ApiFinishable,
        Layer1ApiInstrumentAdapter,
        Layer1ApiInstrumentSpecificEnabledStateProvider,
        Layer1CustomPanelsGetter,
        Layer1ActionMapper,
        ScreenSpacePainterFactory {

    static final String VERSION = "0.2.8B";

    private static final String objectsTitle = "ABDT Objects";
    private static final int DEFAULT_LINE_WIDTH = 8;
    private static final int HIGHLIGHT_BOOST = 15;
    static final int panelWidth = 140;
    /**
     * 120 seconds, in nanoseconds.
     */
    static final long CACHE_TTL_NANOS = 120_000_000_000L;
    private static final Font labelFont = new Font("SansSerif", Font.BOLD, 12);
    private static final Color panelBackground = new Color(20, 20, 24, 220);
    private static final Color PANEL_BACKGROUND_DARK = new Color(18, 18, 22, 245);

    private static final String[] PALETTE = {
            "#ffffff", "#46be6e", "#eb5050", "#62b0ff", "#f5a623", "#2ee6c8", "#d268ff"
    };
    private static final int ICON_SIZE = 22;

    private static final int ROW_HEIGHT = 60;
    private static final int BUTTON_HEIGHT = 40;
    private static final Path DATA_DIR =
            Paths.get(System.getProperty("user.home"), ".abdt-advanced");
    private static final Path logFile = DATA_DIR.resolve("abdta.log");
    private static final DateTimeFormatter timestampFormat =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    private static final Object LOCK = new Object();

    /**
     * Replaced as a whole object. Each read of this field can see a newer Settings, so one rebuild
     * may mix values from two instances.
     */
    private volatile Settings settings = new Settings();

    private final Layer1ApiProvider provider;

    private volatile boolean running = false;
    private final Set<String> knownInstruments = ConcurrentHashMap.newKeySet();
    /**
     * Both maps are keyed by the root label. longValues holds the epoch-millisecond deadline that
     * goes with the price in armedPrices.
     */
    private final Map<String, Double> armedPrices = new ConcurrentHashMap<>();
    private final Map<String, Long> longValues = new ConcurrentHashMap<>();
    private volatile PaletteWindow palette = null;
    private final Tools.ToolState toolState = new Tools.ToolState();

    // ===== Advanced settings =====
    static final String VERSION_URL = "https://updates.example/abdt-advanced/version.json";

    /**
     * Every entry except "Local" is a region id that java.time.ZoneId.of accepts.
     */
    static final String[] TIME_ZONES = {"America/New_York", "America/Chicago", "UTC", "Local"};
    /** Display names for the line styles. */
    static final String[] lineStyleNames = {"Solid", "Dotted", "Dash (small)", "Dash (large)"};
    /** Parallel to lineStyleNames. */
    static final Objects.LineStyle[] LINE_STYLES = {Objects.LineStyle.SOLID, Objects.LineStyle.DOTTED,
            Objects.LineStyle.DASH_SMALL, Objects.LineStyle.DASH_LARGE};

    private static final class Last {
        final Objects.Drawing target;
        final int index;
        final double price;
        final long time;
        Last(Objects.Drawing target, int index, double price, long time) {
            this.target = target; this.index = index; this.price = price; this.time = time;
        }
    }

    private final class ObjectPainter implements ScreenSpacePainter {
        private final ScreenSpaceCanvas canvas;

        final String alias;
        private final List<ScreenSpaceCanvas.CanvasShape> shapes = new ArrayList<>();
        /**
         * Keyed by identity, so two drawings with equal fields keep separate shape lists. Lookups
         * must use the same instance that was placed.
         */
        private final Map<Objects.Drawing, List<ScreenSpaceCanvas.CanvasShape>> shapesByObject = new IdentityHashMap<>();
        private ScreenSpaceCanvas.CanvasShape lastIcon = null;
        private volatile long lastUpdate = 0L;
        private volatile int mode = 0;
        private volatile int pixelsLeft = 0;
        private volatile int flags = 0;
        private volatile long timeLeft = 0L;
        private volatile long activeTimeWidth = 0L;
        volatile double lastX;
        volatile double bottomPrice;
        volatile double lastPrice = Double.NaN;
        volatile long lastTime = 0L;
        volatile long startTime;
        volatile long endTime;
        volatile Objects.Drawing hovered = null;
        volatile int hoveredIndex = -1;
        volatile boolean previewActive = false;
        volatile ChartMouseListener disposeAction = null;
        private volatile boolean active = false;
        /** Start of the current gesture (0 when none) and the rebuilds counted during it. */
        private volatile long gestureStart = 0L;
        private volatile int gestureRebuilds = 0;

        /** Remove every objects-painter shape from the canvas. */
        private void clearShapes() {
            // The lock is reentrant, so this also runs safely when called from placeShapes, which
            // already holds it.
            synchronized (shapes) {
                for (ScreenSpaceCanvas.CanvasShape shape : shapes) {
                    // A failed removal is ignored so the remaining shapes are still removed and
                    // the lists are still emptied.
                    try {
                        canvas.removeShape(shape);
                    } catch (Exception ignore) {
                    }
                }
                shapes.clear();
                shapesByObject.clear();
                lastIcon = null;
            }
        }

        /** Rebuild all shapes in place; slow rebuilds are logged. */
        void rebuild() {
            long t0 = System.nanoTime();
            // Rebuilds are counted only while a gesture is in progress, that is, while
            // gestureStart is nonzero.
            if (gestureStart != 0L) gestureRebuilds++;
            placeShapes();
            double ms = elapsedMs(t0);
            // Only rebuilds taking 8 ms or more are logged.
            if (ms >= 8.0) {
                int sh;
                synchronized (shapes) { sh = shapes.size(); }
                log(String.format(Locale.ROOT,
                        "[PERF] ObjPainter.rebuild(%s) = %.2fms  objects=%d shapes=%d (full rebuild: clear + re-place every object; fires on object change / width change / drag step, never per zoom frame)",
                        alias, ms, objectsFor(getRootLabel()).size(), sh));
            }
        }

        /** Erase, then place every drawing, the zone lines, the preview and the delete-all prompt. */
        private void placeShapes() {
            synchronized (shapes) {
                // Clearing comes first, so when canDraw() fails the canvas is left empty rather
                // than showing stale shapes.
                clearShapes();
                if (!canDraw()) return;
                resyncBands();
                // Stored prices are divided by bp to get canvas levels. For example, 4500.25 with
                // bp 0.25 gives level 18001.
                double bp = scale();
                String label = getRootLabel();
                for (Objects.Drawing d : objectsFor(label)) {
                    placeObject(d, bp);
                }
                placeTexts();
                if (previewActive) {
                    buildPreviewShape(bp);
                }
                Long armedUntil = longValues.get(label);
                Double armedPrice = armedPrices.get(label);
                // The delete-all prompt shows only while both entries exist for this label and the
                // deadline, in epoch milliseconds, is still ahead. Nothing here schedules its
                // removal: it disappears at the first rebuild after the deadline passes.
                if (armedUntil != null && armedPrice != null && System.currentTimeMillis() < armedUntil) {
                    BufferedImage labelImg = createLabelImage("press again to delete all objects", new Color(245, 205, 80));
                    int width = labelImg.getWidth();
                    int height = labelImg.getHeight();
                    // The label is right-aligned 6 px inside the right edge. With pixelSpan 800
                    // and width 200 it spans x 594..794.
                    int margin = pixelSpan() - 6;
                    // armedPrice is in the same units as drawing prices, so it is scaled by bp in
                    // the same way.
                    double price = armedPrice / bp;
                    addIcon(labelImg,
                            pixelCoordinate(margin - width), priceCoordinate(price, -height / 2),
                            pixelCoordinate(margin), priceCoordinate(price, height / 2));
                }
                return;
            }
        }

        /** Place one object's shapes according to its type. */
        private void placeObject(Objects.Drawing obj, double bp) {
            switch (obj.type) {
                // HLINE and RAY share one painter, which only changes where the line starts.
                case HLINE, RAY -> placeHLine(obj, bp);
                case VLINE -> placeVLine(obj, bp);
                case RECT -> placeRect(obj, bp);
                case NOTE -> placeNote(obj, bp);
                case MEASURE -> placeMeasure(obj, bp);
                case ARROWUP, ARROWDOWN -> placeArrow(obj, bp);
                case LONGPOS, SHORTPOS -> buildObject(obj, bp);
                default -> {
                    // For the remaining types, a positive lineWidth selects the
                    // fixed-pixel-thickness form.
                    if (obj.lineWidth > 0) placeThickLine(obj, bp); else placeSimpleLine(obj, bp);
                }
            }
        }

        private void placeSimpleLine(Objects.Drawing obj, double bp) {
            List<ScreenSpaceCanvas.CanvasShape> shapes = new ArrayList<>();
            // Hover indices apply only to the hovered drawing. -1 means none, 0 and 1 are the
            // price and price2 edges, and 2 is the fill.
            int hi = (obj == hovered) ? hoveredIndex : -1;
            Color color = fillColorFor(obj, hi == 2);
            BufferedImage whiteImg = createSolidImage(color);
            // The fill runs from the drawing's time to the right edge of the view, between price2
            // and price.
            shapes.add(addIcon(whiteImg,
                    timeCoordinate(obj.time, 0), priceCoordinate(obj.price2 / bp, 0),
                    pixelCoordinate(pixelSpan()), priceCoordinate(obj.price / bp, 0)));

            if (settings.outlineEnabled) {
                BufferedImage bgImg = createSolidImage(backgroundColor());
                // An edge's 1 px outline is skipped while that edge is hovered, because the 3 px
                // band below replaces it.
                if (hi != 0) {
                    shapes.add(addIcon(bgImg,
                            timeCoordinate(obj.time, 0), priceCoordinate(obj.price / bp, -1),
                            pixelCoordinate(pixelSpan()), priceCoordinate(obj.price / bp, 0)));
                }
                if (hi != 1) {
                    shapes.add(addIcon(bgImg,
                            timeCoordinate(obj.time, 0), priceCoordinate(obj.price2 / bp, 0),
                            pixelCoordinate(pixelSpan()), priceCoordinate(obj.price2 / bp, 1)));
                }
                // Left edge outline, one pixel wide at the drawing's time.
                shapes.add(addIcon(bgImg,
                        timeCoordinate(obj.time, 0), priceCoordinate(obj.price2 / bp, 0),
                        timeCoordinate(obj.time, 1), priceCoordinate(obj.price / bp, 0)));
            }

            // The hovered edge gets a 3 px band: offsets -2..1 for price and -1..2 for price2.
            if (hi == 0) {
                shapes.add(addIcon(createSolidImage(backgroundColor()),
                        timeCoordinate(obj.time, 0), priceCoordinate(obj.price / bp, -2),
                        pixelCoordinate(pixelSpan()), priceCoordinate(obj.price / bp, 1)));
            } else if (hi == 1) {
                shapes.add(addIcon(createSolidImage(backgroundColor()),
                        timeCoordinate(obj.time, 0), priceCoordinate(obj.price2 / bp, -1),
                        pixelCoordinate(pixelSpan()), priceCoordinate(obj.price2 / bp, 2)));
            }

            // Any earlier list for this drawing is replaced. Its shapes were already removed by
            // clearShapes.
            shapesByObject.put(obj, shapes);
        }

        /** Line of the object's own pixel width, spanning [center - width/2, center + (width - width/2)]. */
        private void placeThickLine(Objects.Drawing obj, double bp) {
            List<ScreenSpaceCanvas.CanvasShape> shapes = new ArrayList<>();
            int hi = (obj == hovered) ? hoveredIndex : -1;
            // The split always sums to lineWidth, and the odd pixel goes to the hiSteps side.
            // Width 8 gives 4 and 4; width 7 gives 3 and 4.
            int lo = obj.lineWidth / 2;
            int hiSteps = obj.lineWidth - lo;
            double core = obj.centerPrice() / bp;
            Color color = fillColorFor(obj, hi == 2);
            BufferedImage whiteImg = createSolidImage(color);
            shapes.add(addIcon(whiteImg,
                    timeCoordinate(obj.time, 0), priceCoordinate(core, hiSteps),
                    pixelCoordinate(pixelSpan()), priceCoordinate(core, -lo)));

            if (settings.outlineEnabled) {
                BufferedImage bgImg = createSolidImage(backgroundColor());
                // The outline bands sit one pixel outside the core on each side, and the hovered
                // side is skipped as in placeSimpleLine.
                if (hi != 0) {
                    shapes.add(addIcon(bgImg,
                            timeCoordinate(obj.time, 0), priceCoordinate(core, -lo - 1),
                            pixelCoordinate(pixelSpan()), priceCoordinate(core, -lo)));
                }
                if (hi != 1) {
                    shapes.add(addIcon(bgImg,
                            timeCoordinate(obj.time, 0), priceCoordinate(core, hiSteps),
                            pixelCoordinate(pixelSpan()), priceCoordinate(core, hiSteps + 1)));
                }
                shapes.add(addIcon(bgImg,
                        timeCoordinate(obj.time, 0), priceCoordinate(core, hiSteps),
                        timeCoordinate(obj.time, 1), priceCoordinate(core, -lo)));
            }

            // The hovered side gets a 3 px band overlapping one pixel of the core.
            if (hi == 0) {
                shapes.add(addIcon(createSolidImage(backgroundColor()),
                        timeCoordinate(obj.time, 0), priceCoordinate(core, -lo - 2),
                        pixelCoordinate(pixelSpan()), priceCoordinate(core, -lo + 1)));
            } else if (hi == 1) {
                shapes.add(addIcon(createSolidImage(backgroundColor()),
                        timeCoordinate(obj.time, 0), priceCoordinate(core, hiSteps - 1),
                        pixelCoordinate(pixelSpan()), priceCoordinate(core, hiSteps + 2)));
            }

            shapesByObject.put(obj, shapes);
        }

        private void placeHLine(Objects.Drawing obj, double bp) {
            List<ScreenSpaceCanvas.CanvasShape> shapes = new ArrayList<>();
            int hi = (obj == hovered) ? hoveredIndex : -1;
            // Hovering the line body (index 3) draws it thicker.
            int lineWidth = Settings.thicknessPx(settings.lineThickness);
            // The hover width is at least 3 px and at least one more than normal. Width 1 becomes
            // 3; width 4 becomes 5.
            if (hi == 3) lineWidth = Math.max(lineWidth + 1, 3);
            double level = obj.price / bp;
            Color color = colorFor(obj);
            // hiHalf - lo always equals lineWidth. Width 5 gives offsets -3..2, and width 4 gives
            // -2..2.
            int lo = -((lineWidth + 1) / 2);
            int hiHalf = lineWidth / 2;
            // HLINE starts at the left edge, RAY at its own time; both run to the right edge.
            ScreenSpaceCanvas.CompositeHorizontalCoordinate span = obj.type == Objects.Type.HLINE
                    ? pixelCoordinate(0) : timeCoordinate(obj.time, 0);
            Objects.LineStyle style = lineStyleFor(obj);
            BufferedImage mainImg = style == Objects.LineStyle.SOLID
                    ? createSolidImage(color)
                    : createHorizontalLineImage(color, Math.max(1, hiHalf - lo), style, pixelSpan());
            shapes.add(addIcon(mainImg,
                    span, priceCoordinate(level, lo),
                    pixelCoordinate(pixelSpan()), priceCoordinate(level, hiHalf)));
            // Only HLINE gets a price label, never RAY, and only when the setting is on.
            if (obj.type == Objects.Type.HLINE && settings.showPriceLabels) {
                BufferedImage labelImg = createLabelImage(Objects.formatPriceLabel(obj.price, bp), color);
                int width = labelImg.getWidth();
                int height = labelImg.getHeight();
                int margin = pixelSpan() - 6;
                shapes.add(addIcon(labelImg,
                        pixelCoordinate(margin - width), priceCoordinate(level, -height / 2),
                        pixelCoordinate(margin), priceCoordinate(level, height / 2)));
            }
            shapesByObject.put(obj, shapes);
        }

        private void placeVLine(Objects.Drawing obj, double bp) {
            List<ScreenSpaceCanvas.CanvasShape> shapes = new ArrayList<>();
            int hi = (obj == hovered) ? hoveredIndex : -1;
            // Hovering the line body (index 13) draws it thicker.
            int lineWidth = Settings.thicknessPx(settings.lineThickness);
            // Same thickening rule as the horizontal body, here for index 13.
            if (hi == 13) lineWidth = Math.max(lineWidth + 1, 3);
            Color color = colorFor(obj);
            int lo = -((lineWidth + 1) / 2);
            int hiHalf = lineWidth / 2;
            Objects.LineStyle style = lineStyleFor(obj);
            BufferedImage img = style == Objects.LineStyle.SOLID
                    ? createSolidImage(color)
                    : createVerticalLineImage(color, Math.max(1, hiHalf - lo), style, pixelHeight());
            shapes.add(addIcon(img,
                    timeCoordinate(obj.time, lo), pixelRowCoordinate(0),
                    timeCoordinate(obj.time, hiHalf), pixelRowCoordinate(pixelHeight())));
            shapesByObject.put(obj, shapes);
        }

        /** Draws a vertical line for every zone of the settings text that falls in the visible time range. */
        private void placeTexts() {
            String raw = settings.zoneText;
            // Null or blank zone text draws no zone lines.
            if (raw == null || raw.trim().isEmpty()) {
                return;
            }
            long start = timeLeft;
            long width = activeTimeWidth;
            // With no visible time width there is nothing to place, so parsing is skipped.
            if (width <= 0L) {
                return;
            }
            long end = start + width;
            List zoneSpans = Zones.parse(raw);
            if (zoneSpans.isEmpty()) {
                return;
            }
            int dThick = Settings.thicknessPx(settings.lineThickness);
            for (Iterator iterator = Zones.inRange(zoneSpans, start, end).iterator(); iterator.hasNext();) {
                Zones.Placement placement = (Zones.Placement) iterator.next();
                Zones.Span s = placement.span;
                // A span's own width overrides the global thickness only when it is positive.
                int thick = s.width > 0 ? Settings.thicknessPx(s.width) : dThick;
                // A null color is normalized from the empty string. Anything that fails to parse
                // falls back to the default color.
                Color fill = parseHexColor(Zones.normalizeColor(s.color == null ? "" : s.color));
                if (fill == null) {
                    fill = defaultColor();
                }
                // Style precedence is the span's style, then the settings default, then SOLID.
                Objects.LineStyle style = s.lineStyle != null ? s.lineStyle
                        : (settings.defaultLineStyle == null ? Objects.LineStyle.SOLID : settings.defaultLineStyle);
                int lo = -((thick + 1) / 2);
                int hiHalf = thick / 2;
                int hw = Math.max(1, hiHalf - lo);
                BufferedImage img = style == Objects.LineStyle.SOLID
                        ? createSolidImage(fill)
                        : createVerticalLineImage(fill, hw, style, pixelHeight());
                // Zone lines are not recorded in shapesByObject; they belong to no drawing.
                addIcon(img,
                        timeCoordinate(placement.time, lo), pixelRowCoordinate(0),
                        timeCoordinate(placement.time, hiHalf), pixelRowCoordinate(pixelHeight()));
            }
        }

        private void placeRect(Objects.Drawing obj, double bp) {
            List<ScreenSpaceCanvas.CanvasShape> shapes = new ArrayList<>();
            int hi = (obj == hovered) ? hoveredIndex : -1;
            double price1 = obj.price / bp;
            double price2 = obj.price2 / bp;
            Color color = fillColorFor(obj, hi == 2);
            // The fill spans from time to endTime, between price2 and price.
            shapes.add(addIcon(createSolidImage(color),
                    timeCoordinate(obj.time, 0), priceCoordinate(price2, 0),
                    timeCoordinate(obj.endTime, 0), priceCoordinate(price1, 0)));
            Color lineColor = colorFor(obj);
            Objects.LineStyle style = lineStyleFor(obj);
            // These pixel spans set the length of dashed border images, so the dash pattern
            // matches the box size.
            int pxSpan = widthInPixels(obj);
            int pySpan = heightInPixels(obj, bp);
            BufferedImage hImg = style == Objects.LineStyle.SOLID
                    ? createSolidImage(lineColor)
                    : createHorizontalLineImage(lineColor, 1, style, pxSpan);
            BufferedImage vImg = style == Objects.LineStyle.SOLID
                    ? createSolidImage(lineColor)
                    : createVerticalLineImage(lineColor, 1, style, pySpan);
            // Each border is 1 px. The left border sits at time 0..1 and the right at endTime
            // -1..0, so both stay within the box's time range.
            shapes.add(addIcon(hImg,
                    timeCoordinate(obj.time, 0), priceCoordinate(price1, -1),
                    timeCoordinate(obj.endTime, 0), priceCoordinate(price1, 0)));
            shapes.add(addIcon(hImg,
                    timeCoordinate(obj.time, 0), priceCoordinate(price2, 0),
                    timeCoordinate(obj.endTime, 0), priceCoordinate(price2, 1)));
            shapes.add(addIcon(vImg,
                    timeCoordinate(obj.time, 0), priceCoordinate(price2, 0),
                    timeCoordinate(obj.time, 1), priceCoordinate(price1, 0)));
            shapes.add(addIcon(vImg,
                    timeCoordinate(obj.endTime, -1), priceCoordinate(price2, 0),
                    timeCoordinate(obj.endTime, 0), priceCoordinate(price1, 0)));
            if (Objects.isMarkerIndex(hi)) {
                // Corner mapping: 4 is top-left, 5 is top-right, 6 is bottom-left, and any other
                // marker index is bottom-right. Top means price1.
                boolean top = (hi == 4 || hi == 5);
                boolean left = (hi == 4 || hi == 6);
                long atTime = left ? obj.time : obj.endTime;
                double atPrice = top ? price1 : price2;
                BufferedImage diamond = createSolidImage(backgroundColor());
                // The marker square spans offsets -3..4, which is 7 px on each axis.
                shapes.add(addIcon(diamond,
                        timeCoordinate(atTime, -3), priceCoordinate(atPrice, -3),
                        timeCoordinate(atTime, 4), priceCoordinate(atPrice, 4)));
            }
            shapesByObject.put(obj, shapes);
        }

        private void placeNote(Objects.Drawing obj, double bp) {
            List<ScreenSpaceCanvas.CanvasShape> shapes = new ArrayList<>();
            int hi = (obj == hovered) ? hoveredIndex : -1;
            // Null or empty text is drawn as a middle dot, so the badge is never empty.
            String txt = (obj.text != null && !obj.text.isEmpty()) ? obj.text : "\u00b7";
            BufferedImage badge = createBadgeImage(txt, hi == 3, colorFor(obj));
            int w = badge.getWidth();
            int h = badge.getHeight();
            // The rendered badge size is written back to the drawing on every rebuild.
            obj.drawnWidth = w;
            obj.drawnHeight = h;
            double priceY = obj.price / bp;
            // The badge starts at the drawing's time, extends w px to the right, and is centered
            // on its price.
            shapes.add(addIcon(badge,
                    timeCoordinate(obj.time, 0), priceCoordinate(priceY, -h / 2),
                    timeCoordinate(obj.time, w), priceCoordinate(priceY, h / 2)));
            shapesByObject.put(obj, shapes);
        }

        /** Arrow image centered on the object's time and price. */
        private void placeArrow(Objects.Drawing obj, double bp) {
            List<ScreenSpaceCanvas.CanvasShape> shapes = new ArrayList<>();
            boolean bodyHovered = ((obj == hovered) ? hoveredIndex : -1) == 3;
            BufferedImage arrow = createArrowImage(obj.type == Objects.Type.ARROWUP, colorFor(obj), bodyHovered);
            int w = arrow.getWidth();
            int h = arrow.getHeight();
            obj.drawnWidth = w;
            obj.drawnHeight = h;
            double priceY = obj.price / bp;
            // Using w - w/2 keeps odd sizes whole. Width 11 spans -5..6.
            shapes.add(addIcon(arrow,
                    timeCoordinate(obj.time, -w / 2), priceCoordinate(priceY, -h / 2),
                    timeCoordinate(obj.time, w - w / 2), priceCoordinate(priceY, h - h / 2)));
            shapesByObject.put(obj, shapes);
        }

        private void placeMeasure(Objects.Drawing obj, double bp) {
            List<ScreenSpaceCanvas.CanvasShape> shapes = new ArrayList<>();
            int hi = (obj == hovered) ? hoveredIndex : -1;
            double pTop = obj.price / bp;
            double pBot = obj.price2 / bp;
            Color c = colorFor(obj);
            // The percentage becomes an alpha value: 40 gives round(102.0) = 102. The clamp keeps
            // out-of-range settings within 0..255.
            int fillAlpha = clamp(Math.round(settings.measureOpacity / 100f * 255f), 0, 255);
            shapes.add(addIcon(createSolidImage(new Color(c.getRed(), c.getGreen(), c.getBlue(), fillAlpha)),
                    timeCoordinate(obj.time, 0), priceCoordinate(pBot, 0),
                    timeCoordinate(obj.endTime, 0), priceCoordinate(pTop, 0)));
            Objects.LineStyle lineStyle = lineStyleFor(obj);
            int pxSpan = widthInPixels(obj);
            int pySpan = heightInPixels(obj, bp);
            BufferedImage hImg = lineStyle == Objects.LineStyle.SOLID
                    ? createSolidImage(c)
                    : createHorizontalLineImage(c, 1, lineStyle, pxSpan);
            BufferedImage vImg = lineStyle == Objects.LineStyle.SOLID
                    ? createSolidImage(c)
                    : createVerticalLineImage(c, 1, lineStyle, pySpan);
            shapes.add(addIcon(hImg,
                    timeCoordinate(obj.time, 0), priceCoordinate(pTop, -1),
                    timeCoordinate(obj.endTime, 0), priceCoordinate(pTop, 0)));
            shapes.add(addIcon(hImg,
                    timeCoordinate(obj.time, 0), priceCoordinate(pBot, 0),
                    timeCoordinate(obj.endTime, 0), priceCoordinate(pBot, 1)));
            shapes.add(addIcon(vImg,
                    timeCoordinate(obj.time, 0), priceCoordinate(pBot, 0),
                    timeCoordinate(obj.time, 1), priceCoordinate(pTop, 0)));
            shapes.add(addIcon(vImg,
                    timeCoordinate(obj.endTime, -1), priceCoordinate(pBot, 0),
                    timeCoordinate(obj.endTime, 0), priceCoordinate(pTop, 0)));
            BufferedImage label = createLabelImage(
                    formatRiskRewardSummary(Objects.riskRewardOf(obj.price, obj.price2, bp, getConfiguredValue(getRootLabel())), bp), c);
            int lw = label.getWidth();
            int lh = label.getHeight();
            // The label sits 4 px right of endTime, centered between the top and bottom levels.
            double labelPrice = (pTop + pBot) / 2.0;
            shapes.add(addIcon(label,
                    timeCoordinate(obj.endTime, 4), priceCoordinate(labelPrice, -lh / 2),
                    timeCoordinate(obj.endTime, 4 + lw), priceCoordinate(labelPrice, lh - lh / 2)));
            // Same corner mapping as rectangles, with pTop as the top.
            if (Objects.isMarkerIndex(hi)) {
                boolean top = (hi == 4 || hi == 5);
                boolean left = (hi == 4 || hi == 6);
                long atTime = left ? obj.time : obj.endTime;
                double atPrice = top ? pTop : pBot;
                BufferedImage diamond = createSolidImage(backgroundColor());
                shapes.add(addIcon(diamond,
                        timeCoordinate(atTime, -3), priceCoordinate(atPrice, -3),
                        timeCoordinate(atTime, 4), priceCoordinate(atPrice, 4)));
            }
            shapesByObject.put(obj, shapes);
        }

    }
}

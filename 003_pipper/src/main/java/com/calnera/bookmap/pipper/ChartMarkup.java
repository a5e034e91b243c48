package com.calnera.bookmap.pipper;

import com.calnera.bookmap.pipper.handtrade.TradeEntry;
import com.calnera.bookmap.pipper.markup2.AnnotationMenu;
import com.calnera.bookmap.pipper.markup2.AssumptionCatalog;
import com.calnera.bookmap.pipper.markup2.CalloutStore;
import com.calnera.bookmap.pipper.markup2.CanvasChartRenderer;
import com.calnera.bookmap.pipper.markup2.CustomMarkups;
import com.calnera.bookmap.pipper.markup2.MarkerRenderer;
import com.calnera.bookmap.pipper.markup2.MarkerState;
import com.calnera.bookmap.pipper.markup2.MarkupAnnotation;
import com.calnera.bookmap.pipper.markup2.MarkupMessages;
import com.calnera.bookmap.pipper.markup2.MarkupStyle;
import com.calnera.bookmap.pipper.markup2.MarkupTrade;
import com.calnera.bookmap.pipper.markup2.ReviewOptions;
import com.calnera.bookmap.pipper.markup2.ReviewOverlayFile;
import com.calnera.bookmap.pipper.markup2.ReviewSession;
import com.calnera.bookmap.pipper.markup2.TradeEvents;
import com.calnera.bookmap.pipper.markup2.TradeReviewCallbacks;
import com.calnera.bookmap.pipper.missed.DisplayFormat;
import com.calnera.bookmap.pipper.missed.MissedTrade;
import com.calnera.bookmap.pipper.missed.MissedTradeStore;
import com.calnera.bookmap.pipper.missed.ReportBuilder;
import com.calnera.bookmap.pipper.window.AnnotationPanel;
import com.calnera.bookmap.pipper.window.WindowSizer;

import java.awt.Color;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.event.MouseEvent;
import java.io.File;
import java.time.Instant;
import java.time.Year;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import velox.api.layer1.Layer1ApiInstrumentAdapter;
import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.layers.strategies.interfaces.CanvasMouseEvent;
import velox.api.layer1.layers.strategies.interfaces.CanvasMouseListener;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvasFactory;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpacePainter;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpacePainterFactory;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyScreenSpacePainter;

/**
 * Trade markup on the host's chart: a screen-space painter that draws the chosen trade through a
 * {@link CanvasChartRenderer}, and the chart mouse session that drags and folds its callouts
 * (saved in {@code markup-layouts.properties}) and opens the right-click review menus.
 */
final class ChartMarkup implements ScreenSpacePainterFactory, ScreenSpacePainter, CanvasMouseListener,
        Layer1ApiInstrumentAdapter {

    static final String PAINTER_NAME = "Pipper trade markup";
    /** Trades the review file keeps. */
    static final int REVIEW_TRADES = 200;

    final File layoutFile = Pipper.DATA_DIR.resolve("markup-layouts.properties").toFile();
    final File reviewFile = Pipper.DATA_DIR.resolve("review-overlay.properties").toFile();
    final Pipper pipper;
    private final Layer1ApiProvider provider;
    private final AnnotationMenu menus = new AnnotationMenu();
    volatile CanvasChartRenderer renderer;
    private volatile Component chart;
    volatile ReviewSession session;
    private volatile String tradeId;
    /** The rest of the day drawn beside the chosen trade (scope "Day"). */
    private volatile List<MarkupTrade> dayTrades = List.of();
    private volatile String highlighted;
    /** The custom callout whose point the next click on the chart sets ("Point to it on the chart"), or null. */
    volatile String pointing;
    /** The shown trade's callouts and their places as last drawn (with the day's trades); null when it is not drawn. */
    private volatile List<MarkupAnnotation> drawnItems;
    private volatile Map<String, int[]> drawnPlaces;
    private JDialog annotationsWindow;
    private AnnotationPanel annotations;
    private final WindowSizer annotationsSizer = new WindowSizer();
    private volatile String chartAlias;
    private double pip = 1;
    private long timeLeft, timeWidth = 1;
    private int pixelsWidth, pixelsHeight;
    private long priceBottom, priceHeight = 1;
    private boolean registered;

    ChartMarkup(Pipper pipper, Layer1ApiProvider provider) {
        this.pipper = pipper;
        this.provider = provider;
        pipper.tradeLogWindow.addMenuAction("My Annotations\u2026", this::openAnnotations);
    }

    /** The first instrument's chart gets the markup's painter. */
    @Override
    public void onInstrumentAdded(String alias, InstrumentInfo info) {
        if (info != null && info.pips > 0) pip = info.pips;
        register();
    }

    /** Asks the host for the markup's painter on the chart. */
    void register() {
        if (registered) return;
        registered = true;
        provider.sendUserMessage(Layer1ApiUserMessageModifyScreenSpacePainter.builder(Pipper.class, PAINTER_NAME)
                .setIsAdd(true).setScreenSpacePainterFactory(this).build());
    }

    /** The id of the trade shown, or null. */
    String shownTrade() {
        return tradeId;
    }

    /** The chart, as the owner of the markup's dialogs. */
    Component chart() {
        return chart;
    }

    /** Opens "My Annotations": the shown trade's marks in their own window. */
    void openAnnotations() {
        if (annotations == null) {
            annotationsWindow = new JDialog(pipper.tradeLogWindow.frame, "My Annotations");
            annotations = new AnnotationPanel(new MyAnnotations(this), new Color(24, 26, 32), Color.WHITE,
                    Color.GRAY, new Color(240, 200, 90), 12);
            annotationsWindow.add(annotations);
            annotationsWindow.setSize(360, 420);
        }
        annotations.refresh();
        fitAnnotations();
        annotationsWindow.setVisible(true);
    }

    /** Widens My Annotations to its panel and fits its height to the list, within the screen. */
    private void fitAnnotations() {
        annotationsWindow.setSize(Math.max(annotationsWindow.getWidth(), annotationsWindow.getPreferredSize().width),
                annotationsWindow.getHeight());
        annotationsSizer.requestFit(true);
        annotationsSizer.applyBounds(annotationsWindow, annotations,
                GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds());
    }

    /** Outlines one mark of the shown trade. */
    void highlight(String groupId) {
        highlighted = groupId;
        redraw();
    }

    /** Saves the shown trade's layout (positions, folds, hidden flags) and redraws. */
    void saveLayout() {
        ReviewSession s = session;
        if (s == null) return;
        CalloutStore.save(layoutFile, tradeId, s.store, System.currentTimeMillis(), CalloutStore.MAX_ENTRIES);
        redraw();
    }

    /** Saves the shown trade's review and draws it again from the files. */
    void saveReview(AssumptionCatalog.AnnotationStore store) {
        String id = tradeId;
        if (id == null) return;
        ReviewOverlayFile.saveEntry(reviewFile, id, store, System.currentTimeMillis(), REVIEW_TRADES);
        showTrade(id);
    }

    /** Asks the host to take the markup's painter off the chart, and closes My Annotations. */
    void close() {
        JDialog window = annotationsWindow;
        if (window != null) SwingUtilities.invokeLater(window::dispose);
        if (!registered) return;
        registered = false;
        provider.sendUserMessage(Layer1ApiUserMessageModifyScreenSpacePainter.builder(Pipper.class, PAINTER_NAME)
                .setIsAdd(false).setScreenSpacePainterFactory(this).build());
    }

    /**
     * Draws one recorded trade and tells where it is in the launcher's note line; false when the
     * log has no such trade.
     */
    boolean showTrade(String id) {
        Map<String, String> row = null;
        for (Map<String, String> r : pipper.tradeLog.trades()) {
            if (id.equals(r.get("id"))) row = r;
        }
        if (row == null) return false;
        ReviewOptions options = reviewOptions(row, pip);
        MarkerState state = CalloutStore.load(layoutFile, id);
        AssumptionCatalog.AnnotationStore store = ReviewOverlayFile.loadEntry(reviewFile, id);
        List<MarkupTrade> trades = TradeEvents.attachLegs(List.of(new MarkupTrade(id, options, null, state, store)),
                t -> options, MarkupStyle.getToggles(), null);
        if (trades == null) return false;
        session = new ReviewSession(id, row.get("symbol"), options, trades.get(0).layout, state, store);
        if (!id.equals(tradeId)) pointing = null;
        tradeId = id;
        dayTrades = "day".equals(pipper.settings.markupScope) ? sameDay(row, options) : List.of();
        // The time alone on today's ET date, else with its day (as the Missed tab names a time).
        String time = (dayOf(options.startTime).equals(dayOf(System.currentTimeMillis()))
                ? DateTimeFormatter.ofPattern("HH:mm").format(Instant.ofEpochMilli(options.startTime).atZone(TradeEntry.MARKET_ZONE))
                : DisplayFormat.formatTimestamp(options.startTime, Year.now().getValue())) + " ET";
        boolean here = Objects.equals(options.alias, chartAlias);
        String message = MarkupMessages.chartNoteMessage(options.alias, here, here && onChart(options), time, null);
        redraw();
        pipper.screenshots.showStatus(message);
        if (annotations != null) {
            annotations.refresh();
            fitAnnotations();
        }
        return true;
    }

    /** Scope "Day": the other trades of that ET day on the instrument, and the day's missed trades. */
    private List<MarkupTrade> sameDay(Map<String, String> chosen, ReviewOptions options) {
        String dayKey = dayOf(options.startTime);
        List<MarkupTrade> day = new ArrayList<>();
        Map<String, ReviewOptions> others = new HashMap<>();
        for (Map<String, String> r : pipper.tradeLog.trades()) {
            ReviewOptions o = reviewOptions(r, pip);
            if (o.name == null || o.name.equals(options.name) || !Double.isFinite(o.xMin)
                    || !Objects.equals(o.alias, options.alias)
                    || !dayKey.equals(dayOf(o.startTime))) continue;
            others.put(o.name, o);
            day.add(new MarkupTrade(o.name, o, null, CalloutStore.load(layoutFile, o.name),
                    ReviewOverlayFile.loadEntry(reviewFile, o.name)));
        }
        List<MarkupTrade> drawn = new ArrayList<>();
        List<MarkupTrade> legs = TradeEvents.attachLegs(day, others::get, MarkupStyle.getToggles(), null);
        if (legs != null) drawn.addAll(legs);
        MissedTradeStore misses = pipper.missedTrades;
        MarkupTrade missed = misses == null ? null : ReportBuilder.buildReport(misses.loadAll(), options.alias,
                dayKey, null, 0, pip, m -> m.note, ChartMarkup::dayOf);
        if (missed != null) drawn.add(missed);
        return drawn;
    }

    /** Draws one missed trade in place of the shown trade, as scope "Day" draws the day's misses. */
    void showMiss(MissedTrade m) {
        MarkupTrade missed = ReportBuilder.buildReport(List.of(m), m.instrument, dayOf(m.ts), null, 0, pip,
                t -> t.note, ChartMarkup::dayOf);
        session = null;
        tradeId = null;
        dayTrades = missed == null ? List.of() : List.of(missed);
        redraw();
    }

    private static String dayOf(long epochMs) {
        return Instant.ofEpochMilli(epochMs).atZone(TradeEntry.MARKET_ZONE).toLocalDate().toString();
    }

    /** The trade's row as the markup reads it (S4 WIRING: field meanings). */
    static ReviewOptions reviewOptions(Map<String, String> row, double tick) {
        ReviewOptions o = new ReviewOptions();
        o.name = row.get("id");
        o.alias = row.get("symbol");
        o.source = row.get("setup");
        o.visible = !"short".equals(row.get("side"));
        o.channel = (int) number(row, "qty", 1);
        o.startTime = (long) number(row, "entryMs", 0);
        o.endTime = (long) number(row, "exitMs", 0);
        o.xMin = number(row, "entryPx", Double.NaN);
        o.yMax = number(row, "exitPx", Double.NaN);
        o.endAngle = number(row, "stopPx", Double.NaN);
        o.innerRadius = number(row, "targetPx", Double.NaN);
        o.pointValue = number(row, "pointValue", Double.NaN);
        o.shortName = row.get("moves");
        o.extraIndex = (int) number(row, "runnerCount", -1);
        o.zMin = tick;
        double result = number(row, "pnlPts", (o.yMax - o.xMin) * (o.visible ? 1 : -1));
        o.scaleY = Double.isFinite(result) ? result : 0;
        return o;
    }

    private static double number(Map<String, String> row, String key, double fallback) {
        try {
            return Double.parseDouble(row.get(key));
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private boolean onChart(ReviewOptions o) {
        long t = MarkerRenderer.toNanos(o.startTime);
        return t >= timeLeft && t <= timeLeft + timeWidth;
    }

    /**
     * Whether a trade's time span meets the visible window. A trade off the chart is not drawn:
     * its callouts would be pulled in from far outside, and the status text says where to scroll.
     */
    private boolean inView(ReviewOptions o) {
        long from = MarkerRenderer.toNanos(o.startTime);
        long to = Math.max(from, MarkerRenderer.toNanos(o.endTime));
        return to >= timeLeft && from <= timeLeft + timeWidth;
    }

    /** Draws the shown trade again on the current geometry. */
    void redraw() {
        CanvasChartRenderer r = renderer;
        ReviewSession s = session;
        drawnItems = null;
        drawnPlaces = null;
        if (r == null) return;
        r.setGeometry(timeLeft, timeWidth, pixelsWidth, priceBottom, priceHeight, pixelsHeight);
        r.clear();
        List<MarkupTrade> drawn = new ArrayList<>();
        for (MarkupTrade t : dayTrades) if (inView(t.document)) drawn.add(t);
        if (s != null && inView(s.settings)) drawn.add(new MarkupTrade(tradeId, s.settings, s.currentFrame(), s.store, s.overlayConfig));
        if (drawn.isEmpty()) return;
        MarkerRenderer.RenderResult done = MarkerRenderer.render(r, drawn,
                MarkupStyle.parseConnectorShape(pipper.settings.markupConnectorStyle),
                s == null ? null : s.getHoveredKey(), tradeId, highlighted, null);
        // The shown trade is drawn last: presses are tested against its callouts where they were drawn.
        if (done != null && s != null && inView(s.settings)) {
            drawnItems = done.items.get(done.items.size() - 1).layout.adjustments;
            drawnPlaces = done.maps.get(done.maps.size() - 1);
        }
    }

    // ===================== painter =====================

    @Override
    public ScreenSpacePainter createScreenSpacePainter(String indicatorName, String alias,
            ScreenSpaceCanvasFactory factory) {
        ScreenSpaceCanvas canvas = factory.createCanvas(ScreenSpaceCanvasFactory.ScreenSpaceCanvasType.HEATMAP);
        renderer = new CanvasChartRenderer(canvas, pip);
        chart = canvas instanceof Component c ? c : null;
        chartAlias = alias;
        if (chart != null) pipper.screenshots.chartShown(alias, chart);
        canvas.addMouseListener(this);
        return this;
    }

    @Override public void onHeatmapPriceBottom(long v) { priceBottom = v; }
    @Override public void onHeatmapPriceHeight(long v) { priceHeight = Math.max(1, v); }
    @Override public void onHeatmapPixelsBottom(int v) { }
    @Override public void onHeatmapPixelsHeight(int v) { pixelsHeight = v; }
    @Override public void onHeatmapPixelsLeft(int v) { }
    @Override public void onHeatmapFullPixelsWidth(int v) { }
    @Override public void onHeatmapTimeLeft(long v) { timeLeft = v; }
    @Override public void onHeatmapActiveTimeWidth(long v) { timeWidth = Math.max(1, v); }
    @Override public void onHeatmapFullTimeWidth(long v) { }
    @Override public void onHeatmapActivePixelsWidth(int v) { pixelsWidth = v; }
    @Override public void onRightOfTimelineLeft(int v) { }
    @Override public void onRightOfTimelineWidth(int v) { }
    @Override public void onMoveStart() { }
    @Override public void onMoveEnd() { redraw(); }

    @Override
    public void dispose() {
        CanvasChartRenderer r = renderer;
        if (r != null) r.clear();
        renderer = null;
    }

    // ===================== mouse session =====================

    /** The pointer relative to a callout's data point, y up, as the session's hit test wants it. */
    private ReviewSession.BoundsSource pointer(ReviewSession s, int x, int yUp) {
        return item -> {
            int[] edges = renderer.toPixel(MarkerRenderer.toNanos(MarkerRenderer.timeOf(s.settings, item, s.store)),
                    item.price / pip);
            return new int[] {x + edges[0], yUp + edges[1]};
        };
    }

    private MarkupAnnotation hitAt(CanvasMouseEvent e) {
        ReviewSession s = session;
        CanvasChartRenderer r = renderer;
        Map<String, int[]> places = drawnPlaces;
        if (s == null || r == null || places == null) return null;
        return s.findHitAt(pointer(s, e.sourceEvent.getX(), yUp(e)), r, places, drawnItems);
    }

    private int yUp(CanvasMouseEvent e) {
        return pixelsHeight - e.sourceEvent.getY();
    }

    /** The time (ms) under the pointer. */
    private static long timeAt(CanvasMouseEvent e) {
        return e.getX(null, CanvasMouseEvent.CoordinateRequestType.DATA).timeX / 1_000_000L;
    }

    /** The price under the pointer, to the tick. */
    private double priceAt(CanvasMouseEvent e) {
        return Math.round(e.getY(null, CanvasMouseEvent.CoordinateRequestType.DATA).dataY) * pip;
    }

    @Override
    public int getEventScore(CanvasMouseEvent e) {
        return pointing != null && session != null || hitAt(e) != null ? 100 : 0;
    }

    @Override
    public void mousePressed(CanvasMouseEvent e) {
        MarkupAnnotation hit = hitAt(e);
        ReviewSession s = session;
        String key = pointing;
        if (key != null && s != null) {
            // The click that a pointed callout waits for anchors it there; a right-click leaves it floating.
            pointing = null;
            List<CustomMarkups.MarkupItem> anchored = SwingUtilities.isRightMouseButton(e.sourceEvent) ? null
                    : CustomMarkups.anchorItem(s.overlayConfig.getTrades(), key, timeAt(e), priceAt(e));
            if (anchored != null) saveReview(s.overlayConfig.withTrades(anchored));
            return;
        }
        if (hit == null || s == null) return;
        if (SwingUtilities.isRightMouseButton(e.sourceEvent)) {
            showMenu(hit, e.sourceEvent);
        } else if (CustomMarkups.isAnchoredType(hit.kind)) {
            s.beginDrag(hit, timeAt(e), priceAt(e), e.sourceEvent.getX(), yUp(e));
        } else {
            s.select(hit, e.sourceEvent.getX(), yUp(e), renderer, drawnPlaces);
        }
    }

    /** Drags a callout, or the point of an anchored one. */
    @Override
    public void mouseDragged(CanvasMouseEvent e) {
        ReviewSession s = session;
        if (s != null && (s.isDragging() ? s.continueDrag(timeAt(e), priceAt(e), e.sourceEvent.getX(), yUp(e))
                : s.dragTo(e.sourceEvent.getX(), yUp(e), renderer))) redraw();
    }

    /**
     * A press that stayed put folds or unfolds the group; a drag is saved with the trade's layout, and a
     * moved anchor with its review.
     */
    @Override
    public void mouseReleased(CanvasMouseEvent e) {
        ReviewSession s = session;
        if (s == null) return;
        CustomMarkups.MarkupItem item = CustomMarkups.findItem(s.overlayConfig.getTrades(), s.getDragKey());
        List<CustomMarkups.MarkupItem> anchored = item == null || item.anchorTime == s.getDragTime()
                && item.anchorPrice == s.getDragValue() ? null
                : CustomMarkups.anchorItem(s.overlayConfig.getTrades(), item.key, s.getDragTime(), s.getDragValue());
        String folded = s.labelAt(e.sourceEvent.getX(), yUp(e));
        boolean changed = folded != null ? s.toggleByKey(folded) : s.clearAll();
        s.clearAll();
        if (changed) saveLayout();
        if (anchored != null) saveReview(s.overlayConfig.withTrades(anchored));
        else if (!changed) redraw();
    }

    @Override public void mouseMoved(CanvasMouseEvent e) { }
    @Override public void mouseEntered(CanvasMouseEvent e) { }
    @Override public void mouseExited(CanvasMouseEvent e) { }

    /** Right-click: a custom callout's menu, or the event's review menu. */
    private void showMenu(MarkupAnnotation hit, MouseEvent at) {
        ReviewSession s = session;
        String id = tradeId;
        if (CustomMarkups.isCustomId(hit.groupId)) {
            menus.showGroupMenu(chart, at.getX(), at.getY(), hit.groupId, new TradeReviewCallbacks(chart, reviewFile, id,
                    REVIEW_TRADES, s.overlayConfig, s.store, this::saveLayout, () -> showTrade(id)));
        } else {
            menus.showEventMenu(chart, at.getX(), at.getY(), hit, s.overlayConfig, new AnnotationMenu.AnnotationCallbacks() {
                @Override public void saveStore(AssumptionCatalog.AnnotationStore store) {
                    saveReview(store);
                }

                @Override public String promptText(String eventKey, String currentNote) {
                    return (String) JOptionPane.showInputDialog(chart, "Note", "Trade markup",
                            JOptionPane.PLAIN_MESSAGE, null, null, currentNote);
                }

                @Override public String promptNote(String currentNote) {
                    return promptText(null, currentNote);
                }
            });
        }
    }
}

package com.calnera.bookmap.abdta;

import java.awt.Color;
import java.awt.Font;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import velox.api.layer1.Layer1ApiAdminAdapter;
import velox.api.layer1.Layer1ApiFinishable;
import velox.api.layer1.Layer1ApiInstrumentAdapter;
import velox.api.layer1.Layer1ApiInstrumentSpecificEnabledStateProvider;
import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.Layer1CustomPanelsGetter;
import velox.api.layer1.actions.Layer1ActionMapper;
import velox.api.layer1.actions.Layer1ActionsContainer;
import velox.api.layer1.annotations.Layer1ApiVersion;
import velox.api.layer1.annotations.Layer1ApiVersionValue;
import velox.api.layer1.annotations.Layer1Attachable;
import velox.api.layer1.annotations.Layer1Injectable;
import velox.api.layer1.annotations.Layer1StrategyName;
import velox.api.layer1.common.ListenableHelper;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvasFactory;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpacePainter;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpacePainterFactory;
import velox.api.layer1.messages.UserMessageLayersChainCreatedTargeted;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyScreenSpacePainter;

/**
 * Bookmap strategy that draws per-instrument objects on a screen-space heatmap painter. It maps
 * hotkeys to draw and delete actions and keeps the objects per instrument root.
 */
@Layer1Attachable
@Layer1Injectable
@Layer1StrategyName("A Better Drawing Tool")
@Layer1ApiVersion(Layer1ApiVersionValue.VERSION2)
public class ABetterDrawingToolAdvanced
        implements Layer1ApiAdminAdapter,
                   Layer1ApiFinishable,
                   Layer1ApiInstrumentAdapter,
                   Layer1ApiInstrumentSpecificEnabledStateProvider,
                   Layer1CustomPanelsGetter,
                   Layer1ActionMapper,
                   ScreenSpacePainterFactory {

    // An object together with a handle index, a price and a time.
    private static final class ObjectHit {
        final Objects.Drawing object;
        final int handle;
        final double price;
        final long time;

        ObjectHit(Objects.Drawing object, int handle, double price, long time) {
            this.object = object;
            this.handle = handle;
            this.price = price;
            this.time = time;
        }
    }

    static final String VERSION = "0.2.8B";
    static final double DEFAULT_ZONE_WIDTH = 8.0;
    // Painter name registered with Bookmap.
    private static final String objectsTitle = "ABDT Objects";
    private static final int DEFAULT_LINE_WIDTH = 8;
    private static final int HIGHLIGHT_BOOST = 15;
    static final long CONFIRM_WINDOW_MS = 2500L;
    static final int panelWidth = 140;
    /**
     * 120 seconds expressed in nanoseconds.
     */
    static final long CACHE_TTL_NANOS = 120_000_000_000L;
    private static final Font labelFont = new Font("SansSerif", Font.BOLD, 12);
    private static final Color panelBackground = new Color(20, 20, 24, 220);
    private static final Color PANEL_BACKGROUND_DARK = new java.awt.Color(18, 18, 22, 245);
    private static final Color textColor = new Color(236, 238, 242, 255);
    private static final int DEFAULT_ALPHA = 220;
    // Palette color choices.
    private static final String[] PALETTE =
        {"#ffffff", "#46be6e", "#eb5050", "#62b0ff", "#f5a623", "#2ee6c8", "#d268ff"};
    private static final int ICON_SIZE = 22;

    /**
     * 60 px per row. Buttons take two thirds of that, 40 px.
     */
    private static final int ROW_HEIGHT = 18 + 42;
    private static final int BUTTON_HEIGHT = ROW_HEIGHT * 2 / 3;

    // Settings and log live in a folder under the user's home.
    private static final Path DATA_DIR = Paths.get(System.getProperty("user.home"), ".abdt-advanced");
    private static final Path settingsFile = DATA_DIR.resolve("settings.properties");
    private static final Path logFile = DATA_DIR.resolve("abdta.log");
    private static final java.time.format.DateTimeFormatter timestampFormat =
        java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    private static final Object LOCK = new Object();

    /**
     * Replaced as a whole object, so volatile gives readers the latest instance.
     */
    private volatile Settings settings = new Settings();

    private final Layer1ApiProvider provider;

    private volatile boolean running = false;
    private volatile boolean drawingEnabled = false;
    /**
     * Pips per alias, set only when an instrument reports positive pips.
     */
    private final java.util.Map<String, Double> doubleValues =
        new java.util.concurrent.ConcurrentHashMap<>();
    private final java.util.List<ObjectPainter> painters =
        new java.util.concurrent.CopyOnWriteArrayList<>();
    // Chart the hotkeys prefer to act on.
    private volatile ObjectPainter activePainter = null;
    // Each instrument's current objects, keyed by root.
    private final java.util.Map<String, java.util.List<Objects.Drawing>> objectsByInstrument =
        new java.util.concurrent.ConcurrentHashMap<>();
    private final java.util.Set<String> knownInstruments =
        java.util.concurrent.ConcurrentHashMap.newKeySet();

    // Delete-all confirmation gate, one per root.
    private final java.util.Map<String, Objects.ConfirmGate> confirmGates =
        new java.util.concurrent.ConcurrentHashMap<>();
    private final java.util.Map<String, Double>  armedPrices = new java.util.concurrent.ConcurrentHashMap<>();
    // Deadline (epoch ms) of an armed delete-all, per root; absent means not armed.
    private final java.util.Map<String, Long> longValues = new java.util.concurrent.ConcurrentHashMap<>();
    private volatile ChartOverlay infoWindow = null;       // Objects window
    private volatile PaletteWindow palette = null;  // Drawings palette
    private final Tools.ToolState toolState = new Tools.ToolState();   // active tool state
    private volatile Tools.Tool activeTool = Tools.Tool.SELECT;
    private Objects.Drawing selectedObject = null;          // currently selected object
    private volatile NoteEditor noteEditor = null;         // open note editor, if any

    // Passive update notice: one background check of the published manifest.
    static final String VERSION_URL = "https://updates.example/drawing-tool/version.json";
    private static final long UPDATE_DELAY_MS = 3_000L;
    private static final int UPDATE_TIMEOUT_MS = 5_000;
    private final java.util.concurrent.atomic.AtomicBoolean updateCheckStarted =
        new java.util.concurrent.atomic.AtomicBoolean(false);
    private volatile String latestVersion = null;           // newer manifest version, or null
    private volatile String latestUrl = null;               // its landing url, or null

    // Action ids.
    private static final String SUPPORT_ACTION = "abdta.support";
    private static final String RESISTANCE_ACTION = "abdta.resistance";
    private static final String HLINE_ACTION = "abdta.hline";
    private static final String VLINE_ACTION = "abdta.vline";
    private static final String RAY_ACTION = "abdta.ray";
    private static final String NOTE_ACTION = "abdta.note";
    private static final String ARROW_UP_ACTION = "abdta.arrowup";
    private static final String ARROW_DOWN_ACTION = "abdta.arrowdown";
    private static final String DELETE_LAST_ACTION = "abdta.deletelast";
    private static final String DELETE_NEAREST_ACTION = "abdta.deletenearest";
    private static final String DELETE_ALL_ACTION = "abdta.deleteall";
    private static final String PALETTE_ACTION = "abdta.palette";
    private static final String OBJECTS_WINDOW_ACTION = "abdta.objectswindow";
    // Runtime settings choices.
    static final String[] TIME_ZONES = new String[] { "America/New_York", "America/Chicago", "UTC", "Local" };
    static final String[] lineStyleNames = new String[] { "Solid", "Dotted", "Dash (small)", "Dash (large)" };
    static final Objects.LineStyle[] LINE_STYLES = new Objects.LineStyle[] {
        Objects.LineStyle.SOLID, Objects.LineStyle.DOTTED, Objects.LineStyle.DASH_SMALL, Objects.LineStyle.DASH_LARGE };
    private static final java.util.Map<String, java.awt.image.BufferedImage> IMAGE_CACHE =
        new java.util.concurrent.ConcurrentHashMap<>();
    private static final int TOOL_ICON_PX = 14;                     // toolbar glyph size
    private static ImageIcon cachedIconOn;
    private static ImageIcon cachedIconOff;
    private static ImageIcon cachedIconAlt;
    private static final Color GEAR_COLOR = new java.awt.Color(210, 214, 220);

    private static final int PAINT_TIMEOUT_MS   = 4_000;

    private static double elapsedMs(long startNanos) {
        // Nanoseconds to fractional milliseconds. For example, 2 500 000 ns gives 2.5 ms.
        return (System.nanoTime() - startNanos) / 1_000_000.0;
    }

    // --- passive update notice -----------------------------------------------------------------

    // Starts the update check at most once per plugin lifetime, if enabled in the settings.
    private void startUpdateCheck() {
        if (!settings.updateCheckEnabled) return;
        // The flag is claimed only after the enabled check, so a run where checks are disabled
        // never uses up the single attempt. compareAndSet lets just one caller start the thread,
        // even if several instruments are added at once.
        if (!updateCheckStarted.compareAndSet(false, true)) return;
        Thread thread = new Thread(this::runUpdateCheck, "abdta-update-check");
        // Daemon, so a pending check never keeps the JVM alive on shutdown.
        thread.setDaemon(true);
        thread.start();
    }

    // Any failure is only logged.  Only a newer manifest version sets the fields the notice renders.
    private void runUpdateCheck() {
        try {
            Thread.sleep(UPDATE_DELAY_MS);
            String installId = Settings.installIdParam(settings.installId);
            // With an empty install id the manifest is fetched without a query string. Otherwise
            // the id is URL-encoded as the iid parameter.
            String address = installId.isEmpty() ? VERSION_URL
                : VERSION_URL + "?iid=" + java.net.URLEncoder.encode(installId,
                                             java.nio.charset.StandardCharsets.UTF_8.name());
            java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(address).openConnection();
            conn.setConnectTimeout(UPDATE_TIMEOUT_MS);
            conn.setReadTimeout(UPDATE_TIMEOUT_MS);
            conn.setRequestProperty("Accept", "application/json");
            String json;
            try (java.io.InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[4096];
                int total = 0, n;
                // Reads at most 4096 bytes, and anything longer is cut off. The length test comes
                // first so read is never called with a zero-length slice. A read of 0 or -1 ends
                // the loop.
                while (total < buf.length
                       && (n = in.read(buf, total, buf.length - total)) > 0) total += n;
                json = new String(buf, 0, total, java.nio.charset.StandardCharsets.UTF_8);
            } finally {
                // The finally still runs if getInputStream throws, so the connection is always
                // released.
                conn.disconnect();
            }
            String latest = UpdateParser.field(json, "latest");
            String manifestUrl = UpdateParser.field(json, "url");
            if (UpdateParser.isNewer(VERSION, latest)) {
                latestVersion = latest;
                // A manifest url that is not http(s) is dropped. The notice then shows the version
                // without a click target.
                latestUrl = UpdateParser.isHttpUrl(manifestUrl) ? manifestUrl : null;
                log("update check: v" + latest + " is available (running v" + VERSION + ")"
                    + " — passive notice shown");
                // The overlay is read once into a local because finish() may set the field to null
                // on the EDT at any time.
                SwingUtilities.invokeLater(() -> {
                    ChartOverlay overlay = infoWindow;
                    if (overlay != null) overlay.refreshTopPanel();
                });
            } else {
                log("update check: up to date (v" + VERSION + ", latest=" + latest + ")");
            }
        } catch (Exception e) {
            log("update check skipped: " + e);
        }
    }

    // The notice row: a label that opens the release page on click when the desktop supports it.
    private JLabel createUpdateLabel() {
        JLabel label = createNoteLabel(UpdateParser.labelText(latestVersion));
        // The url is captured when the label is built. A later check result only shows up once the
        // top panel is rebuilt.
        final String url = latestUrl;
        // Without desktop support the label stays plain text, with no cursor, tooltip or click
        // handler.
        if (url != null && java.awt.Desktop.isDesktopSupported()) {
            label.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
            label.setToolTipText(url);
            label.addMouseListener(new java.awt.event.MouseAdapter() {
                @Override
                public void mouseClicked(java.awt.event.MouseEvent e) {
                    try {
                        java.awt.Desktop.getDesktop().browse(new java.net.URI(url));
                    } catch (Exception ignored) {
                    }
                }
            });
        }
        return label;
    }

    public ABetterDrawingToolAdvanced(Layer1ApiProvider provider) {
        this.provider = provider;
        // Register this instance for the Layer1 API callbacks.
        ListenableHelper.addListeners(provider, this);
        loadSettings();
        ensureInstallId();
        log("=== A Better Drawing Tool v" + VERSION + " constructed; listeners registered ===");
    }

    public void onUserMessage(Object message) {
        // Chain-created messages for other strategies are ignored; only our own class arms the
        // painter.
        if (message instanceof UserMessageLayersChainCreatedTargeted
                && ((UserMessageLayersChainCreatedTargeted) message).targetClass == ABetterDrawingToolAdvanced.class) {
            running = true;
            log("layer chain ready -> registering painter");
            registerPainter();
        }
    }

    private void registerPainter() {
        // Idempotent. It does nothing until the layer chain exists, and does nothing a second time
        // once the add has been sent.
        if (drawingEnabled || !running) return;
        // Set before sending so a re-entrant call cannot register twice. It is cleared again on
        // failure so a later chain-created message can retry.
        drawingEnabled = true;
        try {
            Layer1ApiUserMessageModifyScreenSpacePainter msg =
                Layer1ApiUserMessageModifyScreenSpacePainter
                    .builder(ABetterDrawingToolAdvanced.class, objectsTitle)
                    .setIsAdd(true).setScreenSpacePainterFactory(this).build();
            provider.sendUserMessage(msg);
            log("painter-add message sent (name='" + objectsTitle + "')");
        } catch (Exception e) {
            drawingEnabled = false;
            log("painter-add message FAILED: " + e);
        }
    }

    // Called per chart: a heatmap canvas painter with its own mouse listener.
    public ScreenSpacePainter createScreenSpacePainter(String name, String alias,
                                                      ScreenSpaceCanvasFactory galPanelFactory) {
        ScreenSpaceCanvas canvas = galPanelFactory.createCanvas(
            ScreenSpaceCanvasFactory.ScreenSpaceCanvasType.HEATMAP);
        ObjectPainter painter = new ObjectPainter(canvas, alias);
        ChartMouseListener mouseListener = new ChartMouseListener(painter);
        // The dispose action is set before the listener is attached, so disposing the painter
        // always detaches this listener.
        painter.disposeAction = mouseListener;
        canvas.addMouseListener(mouseListener);
        // Registered before rebuild so repaintAll() from other threads includes this chart
        // straight away.
        painters.add(painter);
        painter.rebuild();
        log("createScreenSpacePainter alias=" + alias + " -> HEATMAP canvas + mouse listener attached (painters=" + painters.size() + ")");
        return painter;
    }

    public void onInstrumentAdded(String alias, InstrumentInfo info) {
        // Only positive pips are stored. A null info or non-positive pips leaves the alias without
        // an entry.
        if (info != null && info.pips > 0) doubleValues.put(alias, info.pips);
        String root = rootFor(alias);
        loadObjects(root);
        log("onInstrumentAdded alias=" + alias + " root=" + root + " pips=" + (info == null ? "?" : info.pips)
            + " objects=" + objectsFor(root).size());
        repaintAll();
        if (settings.objectsWindowOpen) showObjectsWindow(root); else refreshObjectsWindow(root);
        // Reopen the palette if the settings say it was open.
        if (settings.paletteOpen) showPalette();
        // Each added instrument calls this, but the check runs at most once.
        startUpdateCheck();
    }

    public void onInstrumentRemoved(String alias) {
        // The instrument's objects are kept; only its pips entry goes.
        doubleValues.remove(alias);
        updateNoteEditor("instrument-removed");
        // Selection is cleared on the EDT, where the palette reads it.
        SwingUtilities.invokeLater(() -> setSelection((Objects.Drawing) null));
        log("onInstrumentRemoved alias=" + alias + " (objects kept)");
    }

    @Override
    public void finish() {
        // The removal message is only sent if the add went out successfully.
        if (drawingEnabled) {
            try {
                Layer1ApiUserMessageModifyScreenSpacePainter msg =
                    Layer1ApiUserMessageModifyScreenSpacePainter
                        .builder(ABetterDrawingToolAdvanced.class, objectsTitle)
                        .setIsAdd(false).setScreenSpacePainterFactory(this).build();
                provider.sendUserMessage(msg);
            } catch (Exception ignored) {}
        }
        for (ObjectPainter p : painters) p.dispose();
        painters.clear();
        // Close the note editor and our windows on the EDT.
        SwingUtilities.invokeLater(() -> {
            NoteEditor editor = noteEditor;
            noteEditor = null;
            if (editor != null) editor.cancel("finish");
            ChartOverlay localInfoWindow2 = infoWindow;
            infoWindow = null;
            if (localInfoWindow2 != null) { localInfoWindow2.saveBounds(); localInfoWindow2.frame.dispose(); }
            PaletteWindow localP = palette;
            palette = null;
            if (localP != null) { localP.saveWindowBounds(); localP.frame.dispose(); }
        });
        log("finish() — painters disposed, windows closed");
    }

    // --- Layer1ApiInstrumentSpecificEnabledStateProvider --------------------------------
    @Override public void onStrategyCheckboxEnabled(String alias, boolean enabled) {}
    /**
     * Always reports enabled, whatever the checkbox state.
     */
    @Override public boolean isStrategyEnabled(String alias) { return true; }

    // --- Layer1ActionMapper -----------------------------------------------------------------
    @Override
    public Layer1ActionsContainer getActionsContainer() {
        log("getActionsContainer -> registering ABDTA actions");
        Set actions = new HashSet<>();
        actions.add(new ActionHandler());
        return new Layer1ActionsContainer(actions);
    }

    // Canonical instrument root of an alias; empty -> "UNKNOWN".
    private String rootFor(String alias) {
        String root = Objects.rootOf(alias);
        // Every alias with no resolvable root shares the single "UNKNOWN" list.
        return root.isEmpty() ? "UNKNOWN" : root;
    }

    // Live object list of an instrument root, created on demand.
    private java.util.List<Objects.Drawing> objectsFor(String instrument) {
        // computeIfAbsent creates each list atomically. CopyOnWriteArrayList lets painters iterate
        // while hotkeys add or remove objects.
        return objectsByInstrument.computeIfAbsent(instrument, i -> new java.util.concurrent.CopyOnWriteArrayList<>());
    }

    // Hotkey target: the active chart if it can draw and has a price, else the first such chart;
    // null if there is none.
    private ObjectPainter findChartUnderCursor() {
        ObjectPainter active = activePainter;
        // An active painter that has been disposed is no longer in painters and is skipped. A NaN
        // lastPrice means the chart has had no cursor price yet.
        if (active != null && painters.contains(active) && active.canDraw() && !Double.isNaN(active.lastPrice)) {
            return active;
        }
        for (ObjectPainter p : painters) {
            if (p.canDraw() && !Double.isNaN(p.lastPrice)) return p;
        }
        return null;
    }

    private void addObject(String instrument, Objects.Drawing object, String via) {
        // Stamp the active palette color on new objects.
        if (object.color == null) {
            String paletteColor = getPaletteColor();
            if (paletteColor != null) object.color = paletteColor;
        }
        // Apply the default line style unless it is SOLID.
        if (object.lineStyle == null && settings.defaultLineStyle != null
            && settings.defaultLineStyle != Objects.LineStyle.SOLID) {
            object.lineStyle = settings.defaultLineStyle;
        }
        // Order: store, persist, repaint, then refresh the window. The objects window always
        // reflects the saved list.
        objectsFor(instrument).add(object);
        saveObjects(instrument);
        repaintAll();
        refreshObjectsWindow(instrument);
        log("object ADDED " + object.type + " root=" + instrument + " top=" + object.top + " bottom=" + object.bottom
            + " createdNs=" + object.createdNs + " endNs=" + object.endNs
            + (object.label == null ? "" : " label=\"" + object.label + "\"") + " via=" + via + " (objects=" + objectsFor(instrument).size() + ")");
    }

    // Zone of the given type at the cursor price and time, sized by the settings.
    private void drawZoneAtCursor(Objects.Type zoneType) {
        ObjectPainter painter = findChartUnderCursor();
        if (painter == null) {
            log("drawZoneAtCursor " + zoneType + " ABORTED: no chart under cursor with a price yet");
            return;
        }
        double tick = painter.scale();
        // A tick of zero or less means the instrument's tick size is not known yet. Zones are
        // sized in ticks, so drawing stops here.
        if (tick <= 0) {
            log("drawZoneAtCursor " + zoneType + " ABORTED: unknown tick size for " + painter.version);
            return;
        }
        final int zoneTicks = zoneType == Objects.Type.SUPPORT ? settings.supportTicks : settings.resistanceTicks;
        double pricePerPixel = painter.pricePerPixel();
        boolean pixelMode = "px".equals(Settings.sizeModeName(settings.sizeMode));
        Objects.Drawing zone = Objects.createZone(settings.sizeMode, settings.sizeValue, zoneType,
            painter.lastPrice, pricePerPixel, tick, zoneTicks, painter.lastTime);
        // Pixel mode that still produced pixelSize 0 has fallen back to price sizing. This is only
        // logged.
        boolean pxFallback = pixelMode && zone.pixelSize == 0;
        addObject(rootFor(painter.version), zone, "hotkey/tool");
        log("zone sizing[mode=" + Settings.sizeModeName(settings.sizeMode)
            + " px=" + Settings.formatSize(settings.sizeValue)
            + " pricePerPixel=" + String.format(java.util.Locale.ROOT, "%.6f", pricePerPixel)
            + " perTypeTicks=" + zoneTicks
            + " kind=" + (zone.pixelSize > 0 ? "PX(" + zone.pixelSize + "px)" : "PRICE")
            + " fallback=" + pxFallback + "]");
    }

    // Horizontal line at the cursor price, stamped at the cursor time.
    private void drawHLineAtCursor() {
        ObjectPainter painter = findChartUnderCursor();
        // Every cursor draw needs a chart with a current price and a positive tick size.
        if (painter == null || painter.scale() <= 0) {
            log("drawHLineAtCursor ABORTED: no chart under cursor with a price yet"); return;
        }
        addObject(rootFor(painter.version), Objects.createHLine(painter.lastPrice, painter.scale(), painter.lastTime), "hotkey");
    }

    // Vertical line at the cursor time.
    private void drawVLineAtCursor() {
        ObjectPainter painter = findChartUnderCursor();
        if (painter == null || painter.scale() <= 0) {
            log("drawVLineAtCursor ABORTED: no chart under cursor with a price yet"); return;
        }
        // A vertical line uses only the time, but it still requires a chart with a positive tick
        // size.
        addObject(rootFor(painter.version), Objects.createVLine(painter.lastTime), "hotkey");
    }

    // Ray at the cursor price and time.
    private void drawRayAtCursor() {
        ObjectPainter painter = findChartUnderCursor();
        if (painter == null || painter.scale() <= 0) {
            log("drawRayAtCursor ABORTED: no chart under cursor with a price yet"); return;
        }
        addObject(rootFor(painter.version), Objects.createRay(painter.lastPrice, painter.scale(), painter.lastTime), "hotkey");
    }

    // Up or down arrow at the cursor price and time.
    private void drawArrowAtCursor(boolean direction) {
        ObjectPainter painter = findChartUnderCursor();
        if (painter == null || painter.scale() <= 0) {
            log("drawArrowAtCursor up=" + direction + " ABORTED: no chart under cursor with a price yet"); return;
        }
        addObject(rootFor(painter.version), Objects.createArrow(direction, painter.lastPrice, painter.lastTime, painter.scale()), "hotkey");
    }

    // Opens the note editor at the mouse pointer for the cursor price and time.
    private void noteAtCursor() {
        ObjectPainter painter = findChartUnderCursor();
        if (painter == null || painter.scale() <= 0) {
            log("noteAtCursor ABORTED: no chart under cursor with a price yet"); return;
        }
        java.awt.Point spot;
        try {
            // Covers a headless HeadlessException and a null pointer info when no mouse is
            // present. Either case aborts without opening the editor.
            spot = java.awt.MouseInfo.getPointerInfo().getLocation();
        } catch (Exception e) {
            log("noteAtCursor ABORTED: pointer location unavailable (" + e + ")");
            return;
        }
        openNoteEditor(spot, painter, painter.lastPrice, painter.lastTime, null);
    }

    // Delete the most recently created object; no-op with a log if the list is empty.
    private void deleteLastObject() {
        ObjectPainter painter = findChartUnderCursor();
        if (painter == null) {
            log("deleteLastObject ABORTED: no chart under cursor"); return;
        }
        String instrument = rootFor(painter.version);
        java.util.List<Objects.Drawing> local = objectsFor(instrument);
        // A negative index means the list is empty.
        int idx = Objects.lastIndex(local);
        if (idx < 0) { log("deleteLastObject root=" + instrument + ": no objects (no-op)"); return; }
        Objects.Drawing removed = local.remove(idx);
        // An object that is removed while selected must not stay selected.
        if (selectedObject == removed) setSelection((Objects.Drawing) null);
        saveObjects(instrument);
        repaintAll();
        refreshObjectsWindow(instrument);
        log("object DELETED (last) " + removed.type + " root=" + instrument + " top=" + removed.top + " bottom=" + removed.bottom + " (objects=" + local.size() + ")");
    }

    // Delete the object nearest the cursor price.
    private void deleteNearestObject() {
        ObjectPainter painter = findChartUnderCursor();
        if (painter == null) {
            log("deleteNearestObject ABORTED: no chart under cursor"); return;
        }
        String instrument = rootFor(painter.version);
        java.util.List<Objects.Drawing> local = objectsFor(instrument);
        // Index of the object closest to the cursor price, or negative when there is none.
        int idx = Objects.nearestIndex(local, painter.lastPrice);
        if (idx < 0) { log("deleteNearestObject root=" + instrument + ": no objects"); return; }
        Objects.Drawing removed = local.remove(idx);
        if (selectedObject == removed) setSelection((Objects.Drawing) null);
        saveObjects(instrument);
        repaintAll();
        refreshObjectsWindow(instrument);
        log("object DELETED (nearest) " + removed.type + " root=" + instrument
            + " top=" + removed.top + " bottom=" + removed.bottom + " (objects=" + local.size() + ")");
    }

    // Clear all objects of the instrument under the cursor; the first press arms, a second press
    // within the confirm window deletes.
    private void deleteAllObjects() {
        ObjectPainter painter = findChartUnderCursor();
        if (painter == null) {
            log("deleteAllObjects ABORTED: no chart under cursor"); return;
        }
        String instrument = rootFor(painter.version);
        long nowMs = System.currentTimeMillis();
        // One gate per root. Arming on one instrument never confirms a delete on another.
        boolean confirmed = confirmGates.computeIfAbsent(instrument, k -> new Objects.ConfirmGate())
            .tryConfirm(nowMs, CONFIRM_WINDOW_MS);
        if (confirmed) {
            int n = objectsFor(instrument).size();
            objectsFor(instrument).clear();
            setSelection((Objects.Drawing) null);
            saveObjects(instrument);
            // The armed marker is dropped on confirm so painters stop drawing it.
            longValues.remove(instrument);
            armedPrices.remove(instrument);
            repaintAll();
            refreshObjectsWindow(instrument);
            log("deleteAllObjects CONFIRMED root=" + instrument + " (" + n + " objects wiped)");
        } else {
            armedPrices.put(instrument, painter.lastPrice);
            // Deadline in epoch ms. For example, nowMs 1 000 000 gives 1 002 500.
            longValues.put(instrument, nowMs + CONFIRM_WINDOW_MS);    // window end, for the painter
            repaintAll();
            log("deleteAllObjects ARMED root=" + instrument + " — press again within " + CONFIRM_WINDOW_MS + "ms to confirm");
            // Repaint once the confirm window has passed so the armed indicator goes away.
            javax.swing.Timer clearTimer =
                new javax.swing.Timer((int) (CONFIRM_WINDOW_MS + 150), e -> repaintAll());
            clearTimer.setRepeats(false);
            clearTimer.start();
        }
    }

    private void repaintAll() {
        for (ObjectPainter p : painters) p.rebuild();
    }

    // ---- palette tool selection ---------------------------------------------------

    private void selectTool(Tools.Tool tool) {
        updateNoteEditor("tool-change");
        // The tool returned by setTool becomes active, which can differ from the one requested.
        Tools.Tool newActive = toolState.setTool(tool);
        activeTool = newActive;
        invalidateOverlays();
        setSelection((Objects.Drawing) null);
        PaletteWindow localP = palette;
        if (localP != null) localP.refreshToolButtons();
        log("palette: armed=" + newActive);
    }

    private void setSelection(Objects.Drawing object) {
        // Compared by identity. Re-selecting the same object skips the palette refresh and log.
        if (selectedObject == object) return;
        selectedObject = object;
        refreshPalette2();
        log("selection -> " + (object == null ? "(none)" : object.type));
    }

    private void refreshPalette2() {
        PaletteWindow localP = palette;
        if (localP == null) return;
        SwingUtilities.invokeLater(localP::refreshFillAndStyle);
    }

    // Object count of the active chart's instrument.
    private int countObjectsAtCursor() {
        ObjectPainter painter = activePainter;
        // With no active chart the count is 0.
        return painter == null ? 0 : objectsFor(painter.getRootLabel()).size();
    }

    private void refreshPaletteTools() {
        PaletteWindow localP = palette;
        if (localP == null) return;
        SwingUtilities.invokeLater(localP::refreshCount);
    }

    private int currentObjectMask() {
        Objects.Type selected = selectedObject == null ? null : selectedObject.type;
        Tools.Tool tool = toolState.getTool();
        // The mask combines the selected object's type with whether the BUYERS or SELLERS tool is
        // active.
        return Objects.activeMask(selected, tool == Tools.Tool.BUYERS, tool == Tools.Tool.SELLERS);
    }

}

package com.calnera.bookmap.abdt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import velox.api.layer1.Layer1ApiAdminAdapter;
import velox.api.layer1.Layer1ApiFinishable;
import velox.api.layer1.Layer1ApiInstrumentAdapter;
import velox.api.layer1.Layer1ApiInstrumentSpecificEnabledStateProvider;
import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.Layer1CustomPanelsGetter;
import velox.api.layer1.actions.Layer1ActionMapper;
import velox.api.layer1.actions.Layer1ActionsContainer;
import velox.api.layer1.actions.Layer1ExternalAction;
import velox.api.layer1.actions.annotations.Layer1ActionMetadata;
import velox.api.layer1.actions.annotations.Layer1ActionMetadataList;
import velox.api.layer1.annotations.Layer1ApiVersion;
import velox.api.layer1.annotations.Layer1ApiVersionValue;
import velox.api.layer1.annotations.Layer1Attachable;
import velox.api.layer1.annotations.Layer1Injectable;
import velox.api.layer1.annotations.Layer1StrategyName;
import velox.api.layer1.annotations.UnrestrictedData;
import velox.api.layer1.common.ListenableHelper;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.layers.strategies.interfaces.CanvasMouseEvent;
import velox.api.layer1.layers.strategies.interfaces.CanvasMouseListener;
import velox.api.layer1.layers.strategies.interfaces.MouseModuleScore;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvasFactory;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpacePainter;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpacePainterFactory;
import velox.api.layer1.messages.UserMessageLayersChainCreatedTargeted;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyScreenSpacePainter;
import velox.gui.StrategyPanel;

/**
 * A BETTER DRAWING TOOL (ABDT)
 *
 * Hotkey-driven horizontal Buyers/Sellers zone drawer for Bookmap.
 * Place a zone by hovering a chart and pressing a hotkey (bind them in
 * Bookmap's Settings → Hotkeys under this add-on's actions).
 * Zones are shared per root symbol and persisted to ~/.abdt/.
 *
 * A side zones window lists the zones of the active symbol; each row has
 * a delete button, and the header offers a zone-settings gear and a
 * collapse toggle. The footer's delete-all asks for confirmation.
 *
 * The "Delete all zones" action arms on the first press; a second press
 * within DELETE_CONFIRM_MS confirms, otherwise the arm times out.
 *
 * Zones can be sized in ticks (a fixed price band) or in pixels (same
 * screen height at any zoom). Zone edges and bodies can be dragged with
 * the mouse on the chart.
 */
@Layer1Attachable
@Layer1Injectable
@Layer1StrategyName("A Better Drawing Tool")
@Layer1ApiVersion(Layer1ApiVersionValue.VERSION2)
@UnrestrictedData
public class ABetterDrawingTool
        implements Layer1ApiAdminAdapter,
                   Layer1ApiFinishable,
                   Layer1ApiInstrumentAdapter,
                   Layer1ApiInstrumentSpecificEnabledStateProvider,
                   Layer1CustomPanelsGetter,
                   Layer1ActionMapper,
                   ScreenSpacePainterFactory {

    // ---- version ----
    static final String VERSION = "0.2.10B";

    // ---- constants ----
    private static final String PAINTER_NAME = "ABDT Zones";              // painter-add message
    private static final int HIT_TOLERANCE_PX = 8;                        // grab an edge within ±8 px
    private static final int HOVER_OPACITY_BOOST = 15;                    // % added to zone opacity when hovered
    /** Delete-all zones confirmation window (ms). A second press within
     *  this window after the first confirms; otherwise the arm times out. */
    static final long DELETE_CONFIRM_MS = 2500;

    private static final Font LABEL_FONT = new Font("SansSerif", Font.BOLD, 12);
    private static final Color LABEL_BACKGROUND = new Color(20, 20, 24, 220);

    /**
     * All files live under user.home/.abdt; the directory is created on first write.
     */
    private static final Path DATA_DIR = Paths.get(System.getProperty("user.home"), ".abdt");
    private static final Path SETTINGS_FILE = DATA_DIR.resolve("settings.properties");
    private static final Path LOG_FILE = DATA_DIR.resolve("abdt.log");
    private static final DateTimeFormatter LOG_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    private static final Object LOG_LOCK = new Object();

    // ---- state ----
    private volatile ZoneSettings settings = new ZoneSettings();

    private final Layer1ApiProvider provider;

    private volatile boolean chainReady = false;
    private volatile boolean painterRegistered = false;

    /** alias → pip size (price per tick) from the instrument info. */
    private final Map<String, Double> pipsByAlias = new ConcurrentHashMap<>();

    /** One ZonePainter per attached heatmap chart. */
    private final List<ZonePainter> painters = new CopyOnWriteArrayList<>();

    /** The painter the cursor was last seen over (the chart that called
     *  getEventScore). Actions prefer THIS chart so a zone is drawn where
     *  the cursor is. */
    private volatile ZonePainter hoveredPainter = null;

    /** root → ordered zones. Every alias of a root shares the list. */
    private final Map<String, List<ZoneModel.Zone>> zonesByRoot = new ConcurrentHashMap<>();

    /** Roots already loaded from disk (so each root loads at most once). */
    private final Set<String> loadedRoots = ConcurrentHashMap.newKeySet();

    /** Pending delete-all-zones confirmations (root → double-press guard). */
    private final Map<String, ZoneModel.DeleteGuard> deleteConfirms =
            new ConcurrentHashMap<>();
    /** Price at which a delete-all-zones confirmation was armed, per root.
     *  Lets the arm badge be drawn at the press location. */
    private final Map<String, Double> deleteConfirmPrices = new ConcurrentHashMap<>();
    /** Deadline (epoch ms) of the armed delete-all confirmation, per root;
     *  the arm badge shows until this passes. */
    private final Map<String, Long> deleteConfirmUntil = new ConcurrentHashMap<>();

    /** The side zones window, or null before it is first opened.
     *  Touched from EDT only. */
    private volatile ZonesWindow zonesWindow = null;

    // ---- passive version check ----
    /** The update-manifest URL. */
    static final String VERSION_URL = "https://updates.example/abdt/version.json";
    private static final long UPDATE_DELAY_MS = 3000;
    private static final int UPDATE_TIMEOUT_MS = 5000;

    private final AtomicBoolean updateCheckStarted = new AtomicBoolean(false);

    /** Newer version advertised by the feed, or null (up to date / skipped).
     *  Set by the check thread, read by the EDT — volatile. */
    private volatile String latestVersion = null;

    /** Validated download link advertised by the feed, or null (no update /
     *  no link). Gated by UpdateChecker.isOfficialUrl before assignment. */
    private volatile String latestUrl = null;

    // ---- action ids (also the hotkey-bindable identity) ----
    private static final String ACTION_SUPPORT      = "abdt.support";
    private static final String ACTION_RESISTANCE   = "abdt.resistance";
    private static final String ACTION_DELETE_LAST    = "abdt.deletelast";     // delete the most recent zone
    /** Delete the zone nearest the cursor price. */
    private static final String ACTION_DELETE_NEAREST = "abdt.deletenearest";
    /** Delete all zones on the symbol. */
    private static final String ACTION_DELETE_ALL     = "abdt.deleteall";
    /** Toggle the side zones window. */
    private static final String ACTION_ZONES_WINDOW   = "abdt.zoneswindow";


    /** Start the update check once per session, on a daemon thread, and
     *  only when the user has opted in. */
    private void startUpdateCheck() {
        // The opt-in test comes before the once-per-session latch. A session that starts opted out
        // can therefore still run the check later, when the checkbox is enabled.
        if (!settings.checkUpdates) return;                       // settings-panel opt-out
        // compareAndSet lets only the first caller start the thread. Other attaches and the
        // settings checkbox can call this again without starting a second check.
        if (!updateCheckStarted.compareAndSet(false, true)) return; // once per session
        Thread t = new Thread(this::runUpdateCheck, "abdt-update-check");
        t.setDaemon(true);
        t.start();
    }

    /** Fetch the update manifest once, after UPDATE_DELAY_MS, and — only
     *  on a NEWER version — record it and show a passive notice. Every
     *  failure is silent (logged only). */
    private void runUpdateCheck() {
        try {
            Thread.sleep(UPDATE_DELAY_MS);
            HttpURLConnection conn = (HttpURLConnection) new URL(settings.updateUrl).openConnection();
            conn.setConnectTimeout(UPDATE_TIMEOUT_MS);
            conn.setReadTimeout(UPDATE_TIMEOUT_MS);
            conn.setRequestProperty("Accept", "application/json");

            // Bounded single-buffer read (at most 4 KiB).
            byte[] buf = new byte[4096];
            int total = 0;
            try (InputStream in = conn.getInputStream()) {
                int n;
                // The loop ends when the 4096-byte buffer is full or read() returns -1 (or 0). A
                // longer response is cut at 4096 bytes, and the fields are then looked for only in
                // that prefix.
                while (total < buf.length
                        && (n = in.read(buf, total, buf.length - total)) > 0) {
                    total += n;
                }
            } finally {
                conn.disconnect();
            }
            // Only the bytes actually read are decoded; the unused tail of the buffer is ignored.
            String json = new String(buf, 0, total, StandardCharsets.UTF_8);

            String remote = UpdateChecker.extractJsonString(json, "latest");
            String updateUrl = UpdateChecker.extractJsonString(json, "url");
            if (UpdateChecker.isNewerVersion(VERSION, remote)) {
                latestVersion = remote;                           // outdated → advertise
                latestUrl = UpdateChecker.isOfficialUrl(updateUrl)
                        ? updateUrl : null;                       // validated link only (null → plain notice)
                log("update check: v" + remote + " is available (running v" + VERSION
                        + ") — passive notice shown");

                // Refresh the zones window, if it exists, so the notice shows.
                SwingUtilities.invokeLater(() -> {
                    ZonesWindow w = zonesWindow;
                    if (w != null) w.showUpdateNotice();
                });
            } else {
                log("update check: up to date (v" + VERSION + ", latest=" + remote + ")");
            }
        } catch (Exception ex) {
            log("update check skipped: " + ex);
        }
    }

    /** Build the update notice label; when the feed supplied a validated
     *  download URL, a click opens it in the default browser. */
    private JLabel buildUpdateLabel() {
        JLabel lbl = createHintLabel(UpdateChecker.buildUpdateMessage(latestVersion));
        // The URL is captured in a final local, so the click handler opens the link that was known
        // when the label was built.
        final String url = latestUrl;
        if (url != null && java.awt.Desktop.isDesktopSupported()) {
            lbl.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
            lbl.setToolTipText(url);
            lbl.addMouseListener(new java.awt.event.MouseAdapter() {
                @Override public void mouseClicked(java.awt.event.MouseEvent e) {
                    try { java.awt.Desktop.getDesktop().browse(new java.net.URI(url)); }
                    catch (Exception ignored) { /* never throw from the UI thread */ }
                }
            });
        }
        return lbl;
    }

    public ABetterDrawingTool(Layer1ApiProvider provider) {
        this.provider = provider;
        ListenableHelper.addListeners(provider, this);
        loadSettings();
        log("=== A Better Drawing Tool v" + VERSION + " constructed; listeners registered ===");
    }

    // ===================== LIFECYCLE =====================

    /** Register the painter once the layers chain for this class exists. */
    @Override
    public void onUserMessage(Object data) {
        if (!(data instanceof UserMessageLayersChainCreatedTargeted)) {
            return;
        }
        UserMessageLayersChainCreatedTargeted msg =
                (UserMessageLayersChainCreatedTargeted) data;
        // Chain-created messages for other add-on classes arrive here too. Only the one for this
        // class marks the chain ready.
        if (msg.targetClass != ABetterDrawingTool.class) {
            return;
        }
        chainReady = true;
        log("layer chain ready -> registering painter");
        registerPainter();
    }

    /** Send the painter-add message once the chain is ready. */
    private void registerPainter() {
        if (painterRegistered || !chainReady) {
            return;
        }
        // The flag is set before sending, so a repeated chain-created message cannot send a second
        // add. It is cleared on failure, so the next such message retries.
        painterRegistered = true;
        try {
            Layer1ApiUserMessageModifyScreenSpacePainter msg =
                    Layer1ApiUserMessageModifyScreenSpacePainter
                            .builder(ABetterDrawingTool.class, PAINTER_NAME)
                            .setIsAdd(true)
                            .setScreenSpacePainterFactory(this)
                            .build();
            provider.sendUserMessage(msg);
            log("painter-add message sent (name='" + PAINTER_NAME + "')");
        } catch (Exception e) {
            painterRegistered = false;
            log("painter-add message FAILED: " + e);
        }
    }

    /** Per-chart factory. Creates the HEATMAP canvas and attaches a
     *  CanvasMouseListener to it. Each chart gets its own painter tracking
     *  its own geometry. */
    @Override
    public ScreenSpacePainter createScreenSpacePainter(String indicatorName, String indicatorFullName,
                                                       ScreenSpaceCanvasFactory canvasFactory) {
        ScreenSpaceCanvas canvas =
                canvasFactory.createCanvas(ScreenSpaceCanvasFactory.ScreenSpaceCanvasType.HEATMAP);
        ZonePainter zp = new ZonePainter(canvas, indicatorFullName);
        ZoneMouseListener ml = new ZoneMouseListener(zp);
        // The listener is stored on the painter before it is attached, so dispose() can always
        // find it to restore the cursor.
        zp.mouseListener = ml;
        canvas.addMouseListener(ml);
        painters.add(zp);
        zp.redraw();
        log("createScreenSpacePainter alias=" + indicatorFullName
                + " -> HEATMAP canvas + mouse listener attached (painters=" + painters.size() + ")");
        return zp;
    }

    // ===================== INSTRUMENT LIFECYCLE =====================

    @Override
    public void onInstrumentAdded(String alias, InstrumentInfo info) {
        // A missing or non-positive pip size is never stored. That alias then has no tick size,
        // its painters stay not ready, and drawing on it is aborted.
        if (info != null && info.pips > 0) {
            pipsByAlias.put(alias, info.pips);
        }
        // Load this root's zones (no-op if already loaded for a sibling
        // alias), then repaint everything so the zones appear on every open
        // chart of the symbol.
        String root = rootFor(alias);
        // Zones are loaded before the repaint on the next lines, so charts of a root attached
        // after others draw the persisted zones at once.
        loadZones(root);
        log("onInstrumentAdded alias=" + alias + " root=" + root
                + " pips=" + (info == null ? "?" : info.pips) + " zones=" + zonesFor(root).size());
        repaintAllPainters();
        // Honor the window checkbox: open the window for this symbol, or
        // only refresh it when the checkbox is off.
        if (settings.showZonesWindow) showWindow(root);
        else refreshWindow(root);

        startUpdateCheck();
    }

    @Override
    public void onInstrumentRemoved(String alias) {
        // Without its pip size, the alias's painters report not ready and are skipped by actions.
        // Its zones stay in memory and on disk for the next attach.
        pipsByAlias.remove(alias);
        log("onInstrumentRemoved alias=" + alias + " (zones kept)");
    }

    /** Remove the painter, dispose per-chart painters and close the window. */
    @Override
    public void finish() {
        if (painterRegistered) {
            try {
                Layer1ApiUserMessageModifyScreenSpacePainter removeMsg =
                        Layer1ApiUserMessageModifyScreenSpacePainter
                                .builder(ABetterDrawingTool.class, PAINTER_NAME)
                                .setIsAdd(false)
                                .setScreenSpacePainterFactory(this)
                                .build();
                provider.sendUserMessage(removeMsg);
            } catch (Exception ignored) {
                // finish() path — never throw.
            }
        }
        // Restore any cursor we changed and release per-chart canvases.
        for (ZonePainter p : painters) {
            // painters is a CopyOnWriteArrayList, so iteration runs over a snapshot. dispose()
            // removing itself inside the loop does not throw.
            p.dispose();
        }
        painters.clear();
        // Close the side window (EDT-marshalled).
        SwingUtilities.invokeLater(() -> {
            ZonesWindow w = zonesWindow;
            zonesWindow = null;
            // saveBounds() runs before dispose() because it saves nothing once the frame is no
            // longer showing.
            if (w != null) { w.saveBounds(); w.frame.dispose(); }
        });
        log("finish() — painters disposed, zones window closed");
    }

    // ===================== ENABLED-STATE =====================

    @Override
    public void onStrategyCheckboxEnabled(String alias, boolean enabled) {
        // Deliberately does NOT disable the drawing hotkeys.
    }

    @Override
    public boolean isStrategyEnabled(String alias) {
        // Always enabled; drawing is controlled by the bound hotkeys.
        return true;
    }

    // ===================== ACTIONS (hotkey-bindable) =====================

    /** Actions container; Bookmap lists these actions in Settings → Hotkeys. */
    @Override
    public Layer1ActionsContainer getActionsContainer() {
        log("getActionsContainer -> registering ABDT actions");
        Set<Layer1ExternalAction> actions = new HashSet<>();
        actions.add(new HotkeyAction());
        return new Layer1ActionsContainer(actions);
    }

    /** Normalize an alias to its root symbol ("UNKNOWN" when empty). */
    private String rootFor(String alias) {
        String r = ZoneModel.rootSymbol(alias);
        // Every alias with an empty root shares the "UNKNOWN" bucket and therefore one zones file.
        return r.isEmpty() ? "UNKNOWN" : r;
    }

    /** The live zone list for a root (created if absent). */
    private List<ZoneModel.Zone> zonesFor(String root) {
        // Lists are CopyOnWriteArrayList so painters and the window can iterate while hotkeys,
        // drags and deletes change the list on other threads.
        return zonesByRoot.computeIfAbsent(root, k -> new CopyOnWriteArrayList<>());
    }

    /** Resolve the chart an action should operate on: the hovered painter
     *  if it is still registered, ready and has a cursor price, else the
     *  first such painter, else null. */
    private ZonePainter findActivePainter() {
        ZonePainter h = hoveredPainter;
        // contains() skips a painter disposed since it was hovered. The NaN test skips a chart
        // where the mouse has not moved yet.
        if (h != null && painters.contains(h) && h.isReady() && !Double.isNaN(h.cursorPrice)) {
            return h;
        }
        for (ZonePainter p : painters) {
            if (p.isReady() && !Double.isNaN(p.cursorPrice)) return p;
        }
        return null;
    }

    /** Draw a new zone at the cursor on the active chart. */
    private void drawZoneAtCursor(ZoneModel.ZoneType type) {
        ZonePainter p = findActivePainter();
        if (p == null) {
            log("drawZoneAtCursor " + type + " ABORTED: no chart under cursor with a price yet");
            return;
        }
        double pricePerTick = p.pricePerTick();
        // Zones are stored as prices but drawn in ticks, so a zone cannot be placed without a tick
        // size.
        if (pricePerTick <= 0) {
            log("drawZoneAtCursor " + type + " ABORTED: unknown tick size for " + p.alias);
            return;
        }
        // Per-type default height (in ticks) from settings.
        int heightTicks = (type == ZoneModel.ZoneType.SUPPORT)
                ? settings.supportHeightTicks : settings.resistanceHeightTicks;
        double pricePerPixel = p.pricePerPixel();
        // parseSizingMode normalizes the stored mode, so the comparison does not depend on how the
        // value was written.
        boolean wantedPx = "px".equals(ZoneSettings.parseSizingMode(settings.zoneSizingMode));
        ZoneModel.Zone z = ZoneModel.createZone(
                settings.zoneSizingMode, settings.zonePixelHeight,
                type, p.cursorPrice, pricePerPixel, pricePerTick, heightTicks,
                p.cursorTime
        );
        // A pixel zone that came back without a pixel height fell back to a
        // fixed-ticks zone; surface it in the log.
        boolean pxFallback = wantedPx && z.pixelHeight == 0;
        String root = rootFor(p.alias);
        // Order: add, persist, repaint every chart of the root, then refresh the window.
        zonesFor(root).add(z);
        saveZones(root);
        repaintAllPainters();
        refreshWindow(root);
        log("zone ADDED " + type + " root=" + root
                + " kind=" + (z.pixelHeight > 0 ? "PX(" + z.pixelHeight + "px)" : "PRICE")
                + " top=" + z.top + " bottom=" + z.bottom
                + " startTime=" + z.startTime
                + " sizing[mode=" + ZoneSettings.parseSizingMode(settings.zoneSizingMode)
                + " px=" + ZoneSettings.clampHeight(settings.zonePixelHeight)
                + " pricePerPixel=" + String.format(Locale.ROOT, "%.6f", pricePerPixel)
                + " perTypeTicks=" + heightTicks + " fallback=" + pxFallback + "]"
                + " (zones=" + zonesFor(root).size() + ")");
    }

    /** Delete the most recent zone for the active root and repaint. */
    private void deleteLastZone() {
        ZonePainter p = findActivePainter();
        if (p == null) {
            log("deleteLastZone ABORTED: no chart under cursor");
            return;
        }
        String root = rootFor(p.alias);
        List<ZoneModel.Zone> list = zonesFor(root);
        int idx = ZoneModel.lastZoneIndex(list);
        // A negative index means the list is empty; nothing is saved or repainted.
        if (idx < 0) {
            log("deleteLastZone root=" + root + ": no zones (no-op)");
            return;
        }
        ZoneModel.Zone removed = list.remove(idx);
        saveZones(root);
        repaintAllPainters();
        refreshWindow(root);
        log("zone DELETED (last) " + removed.type + " root=" + root
                + " top=" + removed.top + " bottom=" + removed.bottom
                + " (zones=" + list.size() + ")");
    }

    // ================= ZONE DELETION (nearest + delete-all) =================

    /** Delete the zone nearest the cursor price from the active root and
     *  repaint. No-op with no zones. */
    private void deleteNearestZone() {
        ZonePainter p = findActivePainter();
        if (p == null) {
            log("deleteNearestZone ABORTED: no chart under cursor");
            return;
        }
        String root = rootFor(p.alias);
        List<ZoneModel.Zone> list = zonesFor(root);
        int idx = ZoneModel.nearestZoneIndex(list, p.cursorPrice);
        if (idx < 0) {
            log("deleteNearestZone root=" + root + ": no zones");
            return;
        }
        ZoneModel.Zone removed = list.remove(idx);
        saveZones(root);
        repaintAllPainters();
        refreshWindow(root);
        log("zone DELETED (nearest) " + removed.type + " root=" + root
                + " top=" + removed.top + " bottom=" + removed.bottom
                + " (zones=" + list.size() + ")");
    }

    /** Two-press delete-all zones. The first press arms confirmation for
     *  the active root; a second press within DELETE_CONFIRM_MS wipes
     *  the root's zones. */
    private void deleteAllZones() {
        ZonePainter p = findActivePainter();
        if (p == null) {
            log("deleteAllZones ABORTED: no chart under cursor");
            return;
        }
        String root = rootFor(p.alias);
        long now = System.currentTimeMillis();
        // Each root has its own guard, so arming delete-all on one symbol never confirms it on
        // another.
        ZoneModel.DeleteGuard g = deleteConfirms.computeIfAbsent(root,
                k -> new ZoneModel.DeleteGuard());
        if (g.press(now, DELETE_CONFIRM_MS)) {
            int n = zonesFor(root).size();
            zonesFor(root).clear();
            saveZones(root);
            // The badge entries are removed before the repaint so the badge disappears together
            // with the zones.
            deleteConfirmUntil.remove(root);
            deleteConfirmPrices.remove(root);
            repaintAllPainters();   // badge gone
            refreshWindow(root);
            log("deleteAllZones CONFIRMED root=" + root + " (" + n + " zones wiped)");
        } else {
            // Arm: show the badge at the cursor, and repaint again just after
            // the arm lapses so the badge disappears.
            deleteConfirmPrices.put(root, p.cursorPrice);
            deleteConfirmUntil.put(root, now + DELETE_CONFIRM_MS);
            repaintAllPainters();
            log("deleteAllZones ARMED root=" + root + " — press again within "
                    + DELETE_CONFIRM_MS + "ms to confirm");
            // The badge is drawn only while currentTimeMillis() < deadline. This one-shot timer
            // fires 150 ms after the deadline (2500 + 150 = 2650 ms) so its repaint is sure to
            // drop the badge. Swing timers fire on the EDT.
            Timer t = new Timer((int) DELETE_CONFIRM_MS + 150, e -> repaintAllPainters());
            t.setRepeats(false);
            t.start();
        }
    }

    /** Toggle the side zones window: hide it when visible, otherwise show
     *  it for the active symbol. */
    private void toggleWindowAction() {
        SwingUtilities.invokeLater(() -> {
            // zonesWindow is touched only on the EDT, so the visibility test runs there too.
            if (zonesWindow != null && zonesWindow.frame.isVisible()) {
                hideWindow("action");
            } else {
                ZonePainter p = findActivePainter();
                // A null root makes update() keep the symbol the window already shows.
                showWindow(p != null ? p.getRoot() : null);
                log("zones window shown (action)");
            }
        });
    }

    /** Re-render every chart's zones. */
    private void repaintAllPainters() {
        for (ZonePainter p : painters) {
            p.redraw();
        }
    }

    // ===================== ZONE PERSISTENCE =====================

    private static Path zonesFile(String root) {
        // Filesystem-safe name for the root symbol.
        String safe = root.replaceAll("[^A-Za-z0-9_-]", "_");
        return DATA_DIR.resolve("zones-" + safe + ".csv");
    }

    /** Load persisted zones for a root once. */
    private void loadZones(String root) {
        // The root is marked loaded before the read, so a root whose file fails to read is not
        // retried this session.
        if (!loadedRoots.add(root)) return;       // already loaded for this root
        try {
            Path file = zonesFile(root);
            if (!Files.exists(file)) return;
            List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
            List<ZoneModel.Zone> parsed = ZoneModel.parseZones(lines);
            List<ZoneModel.Zone> live = zonesFor(root);
            // The file contents replace whatever the in-memory list held, rather than adding to
            // it.
            live.clear();
            live.addAll(parsed);
            log("loaded " + parsed.size() + " zones for root=" + root + " from " + file);
        } catch (Exception e) {
            log("loadZones FAILED root=" + root + ": " + e);
        }
    }

    /** Write a root's zones to a temp file, then move it over the zones file. Never throws. */
    private void saveZones(String root) {
        try {
            Files.createDirectories(DATA_DIR);
            Path file = zonesFile(root);
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            // The list is written to a temp file and then moved over the real one. An interrupted
            // write leaves the previous zones file intact.
            Files.write(tmp, ZoneModel.toCsvLines(zonesFor(root)),
                    StandardCharsets.UTF_8);
            // Fall back to a plain replacing move where atomic moves are unsupported.
            try {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException amnse) {
                // Without atomic move support, the replacing move is still a single rename, not a
                // rewrite in place.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            log("saveZones FAILED root=" + root + ": " + e);
        }
    }

    // ===================== SETTINGS =====================

    private void loadSettings() {
        try {
            if (!Files.exists(SETTINGS_FILE)) return;
            Properties p = new Properties();
            try (InputStream in = Files.newInputStream(SETTINGS_FILE)) {
                p.load(in);
            }
            // The whole settings object is replaced. Any failure above leaves the defaults from
            // field initialization.
            settings = ZoneSettings.load(p);
        } catch (Exception e) {
            // Non-fatal; keep defaults.
        }
    }

    private void saveSettings() {
        try {
            // Snapshot the volatile reference for the whole save.
            final ZoneSettings s = settings;

            // Load the existing file first so keys we don't write survive.
            Properties p = new Properties();
            // Loading the file first keeps keys that saveTo does not write. A read failure only
            // loses those extra keys.
            try {
                if (Files.exists(SETTINGS_FILE)) {
                    try (InputStream in = Files.newInputStream(SETTINGS_FILE)) {
                        p.load(in);
                    }
                }
            } catch (Exception ignored) {
                // a bad/locked file shouldn't block the save
            }
            s.saveTo(p);
            Files.createDirectories(DATA_DIR);
            Path tmp = SETTINGS_FILE.resolveSibling(SETTINGS_FILE.getFileName() + ".tmp");
            try (OutputStream out = Files.newOutputStream(tmp)) {
                p.store(out, "A Better Drawing Tool settings");
            }
            try {
                // Same temp-then-move pattern as saveZones, so a crash during store() leaves the
                // old settings file.
                Files.move(tmp, SETTINGS_FILE, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException amnse) {
                Files.move(tmp, SETTINGS_FILE, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            // Non-fatal.
        }
    }

    // ===================== SETTINGS GUI =====================

    /** Settings panel: hotkey hint, zones window controls, zone sizing +
     *  per-type height, opacity, outline, colors, and the "Check for
     *  updates" toggle. */
    @Override
    public StrategyPanel[] getCustomGuiFor(String alias, String fullName) {
        return new StrategyPanel[] { buildSettingsPanel() };
    }

    private StrategyPanel buildSettingsPanel() {
        StrategyPanel panel = new StrategyPanel("A Better Drawing Tool");
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        // --- header (hotkeys are bound in Bookmap's own UI) ---
        panel.add(createLabel("A Better Drawing Tool v" + VERSION));
        // Passive version status — only present when an update was found.
        if (latestVersion != null) panel.add(buildUpdateLabel());
        panel.add(createLabel("Bind hotkeys in Bookmap Settings → Hotkeys"));
        panel.add(createLabel("(Addons → A Better Drawing Tool; suggested NumPad 7/8/9"));
        panel.add(createLabel("for Draw Buyers / Draw Sellers / Delete last)"));
        panel.add(Box.createVerticalStrut(8));

        // --- show zones window: tracks settings.showZonesWindow and shows or
        // hides the window on a user click. ---
        final JCheckBox zonesBox = new JCheckBox("Show zones window", settings.showZonesWindow);
        zonesBox.addActionListener(e -> {
            settings.showZonesWindow = zonesBox.isSelected();
            saveSettings();
            if (zonesBox.isSelected()) {
                ZonePainter p = findActivePainter();
                showWindow(p != null ? p.getRoot() : null);
                log("zones window shown (settings checkbox)");
            } else {
                hideWindow("settings checkbox");
            }
        });
        zonesBox.setAlignmentX(Component.LEFT_ALIGNMENT);
        JButton openZonesBtn = new JButton("Open zones window");
        openZonesBtn.setFocusable(false);
        openZonesBtn.addActionListener(e -> {
            settings.showZonesWindow = true;
            saveSettings();
            zonesBox.setSelected(true);
            ZonePainter p = findActivePainter();
            showWindow(p != null ? p.getRoot() : null);
            log("zones window shown (settings Open button)");
        });
        openZonesBtn.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(openZonesBtn);
        panel.add(Box.createVerticalStrut(8));

        // --- zone settings ---
        addZoneSettings(panel);
        panel.add(zonesBox);

        // --- colors ---
        addColorSettings(panel);

        // --- check-for-updates toggle ---
        final JCheckBox updBox = new JCheckBox(
                "Check for updates on start (a single version check, nothing is sent)",
                settings.checkUpdates);
        updBox.addActionListener(e -> {
            settings.checkUpdates = updBox.isSelected();
            saveSettings();
            log("checkUpdates -> " + updBox.isSelected());
            // Enabling starts the check now unless it already ran this session.
            if (updBox.isSelected()) startUpdateCheck();
        });
        updBox.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(Box.createVerticalStrut(4));
        panel.add(updBox);

        panel.add(Box.createVerticalStrut(8));
        panel.add(createHintLabel("Created by Example Tools — support@tools.example · tools.example"));

        return panel;
    }

    /** Zone-sizing controls: the sizing MODE with its height controls
     *  enabled by mode, the per-type tick heights (ticks mode), the zone
     *  opacity, and the zone outline + outline color. Each control
     *  persists on change. */
    private void addZoneSettings(JComponent panel) {
        // The pixel height control applies in px mode, the two per-type tick
        // controls in ticks mode; the inactive ones are disabled.
        final JSpinner pxSpin = createIntSpinner(settings.zonePixelHeight,
                4, 100,
                v -> { settings.zonePixelHeight = v; saveSettings(); });
        final JSpinner supSpin = createIntSpinner(settings.supportHeightTicks,
                1, 500,
                v -> { settings.supportHeightTicks = v; saveSettings(); });
        final JSpinner resSpin = createIntSpinner(settings.resistanceHeightTicks,
                1, 500,
                v -> { settings.resistanceHeightTicks = v; saveSettings(); });

        // Sizing-mode dropdown: index 0 = px, 1 = ticks.
        final Runnable refreshHeightControls = () -> {
            boolean px = "px".equals(settings.zoneSizingMode);
            pxSpin.setEnabled(px);
            supSpin.setEnabled(!px);
            resSpin.setEnabled(!px);
        };
        JComboBox<String> modeBox = new JComboBox<>(new String[] {
                "Fixed pixels (same size at any zoom)",
                "Fixed ticks (price band)"
        });
        // Any stored value other than "ticks" selects the pixel entry.
        modeBox.setSelectedIndex("ticks".equals(settings.zoneSizingMode) ? 1 : 0);
        modeBox.setMaximumSize(new Dimension(260, 26));
        // Runs once so the spinners start enabled to match the stored mode, before any user
        // change.
        refreshHeightControls.run();
        modeBox.addActionListener(e -> {
            settings.zoneSizingMode = (modeBox.getSelectedIndex() == 1) ? "ticks" : "px";
            saveSettings();
            refreshHeightControls.run();
        });

        panel.add(labeledRow("Zone sizing:", modeBox));
        panel.add(labeledRow("Zone height (px):", pxSpin));            // px mode
        panel.add(labeledRow("Buyers zone height (ticks):", supSpin)); // ticks mode
        panel.add(labeledRow("Sellers zone height (ticks):", resSpin));

        JSpinner alphaSpin = createIntSpinner(settings.zoneAlphaPct,
                5, 100,
                v -> { settings.zoneAlphaPct = v; saveSettings(); repaintAllPainters(); });
        panel.add(labeledRow("Zone opacity (%):", alphaSpin));

        // Outline checkbox + a color button on the same row.
        JCheckBox outlineBox = new JCheckBox("Draw outline around zones", settings.zoneOutline);
        outlineBox.addActionListener(e -> {
            settings.zoneOutline = outlineBox.isSelected();
            saveSettings();
            repaintAllPainters();
        });
        JPanel outlineRow = new JPanel();
        outlineRow.setLayout(new BoxLayout(outlineRow, BoxLayout.X_AXIS));
        outlineRow.setOpaque(false);
        outlineRow.add(outlineBox);
        outlineRow.add(Box.createHorizontalStrut(6));
        outlineRow.add(createColorButton("Outline color",
                () -> settings.outlineColor,
                v -> { settings.outlineColor = v; saveSettings(); repaintAllPainters(); }));
        outlineRow.add(Box.createHorizontalGlue());
        outlineRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(outlineRow);
    }

    private void addColorSettings(JComponent panel) {
        panel.add(labeledColorRow("Buyers color:",
                () -> settings.supportColor,
                v -> { settings.supportColor = v; saveSettings(); repaintAllPainters(); }));
        panel.add(labeledColorRow("Sellers color:",
                () -> settings.resistanceColor,
                v -> { settings.resistanceColor = v; saveSettings(); repaintAllPainters(); }));
    }

    private static JLabel createLabel(String text) {
        JLabel label = new JLabel(text);
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        return label;
    }

    /** A small, muted-gray fine-print label. */
    private static JLabel createHintLabel(String text) {
        JLabel l = createLabel(text);
        l.setForeground(new Color(140, 144, 150));
        Font f = l.getFont();
        l.setFont(f.deriveFont(Font.PLAIN, Math.max(9f, f.getSize2D() - 2f)));
        return l;
    }

    /** An int spinner clamped to its range; the formatter commits on each
     *  valid edit so a typed value is applied without pressing Enter. */
    private static JSpinner createIntSpinner(int value, int min, int max,
                                             java.util.function.IntConsumer onChange) {
        // The stored value is clamped first because SpinnerNumberModel rejects an initial value
        // outside min..max with an exception.
        JSpinner spin = new JSpinner(new SpinnerNumberModel(clamp(value, min, max), min, max, 1));
        spin.setMaximumSize(new Dimension(80, 26));
        JComponent ed = spin.getEditor();
        if (ed instanceof JSpinner.DefaultEditor) {
            JFormattedTextField tf = ((JSpinner.DefaultEditor) ed).getTextField();
            // commitsOnValidEdit commits each valid keystroke. The change listener, and so
            // saveSettings(), then runs per keystroke, not only on Enter or focus loss.
            if (tf.getFormatter() instanceof javax.swing.text.DefaultFormatter) {
                ((javax.swing.text.DefaultFormatter) tf.getFormatter())
                        .setCommitsOnValidEdit(true);
            }
        }
        // Each committed change reaches the setter. With typing that can mean several saves for
        // one edit.
        spin.addChangeListener(e -> onChange.accept((Integer) spin.getValue()));
        return spin;
    }

    /** A left-aligned "label + control" row. */
    private static JPanel labeledRow(String text, JComponent control) {
        JPanel row = new JPanel();
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        row.setOpaque(false);
        row.add(createLabel(text));
        row.add(Box.createHorizontalStrut(6));
        row.add(control);
        row.add(Box.createHorizontalGlue());
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        return row;
    }

    /** A small button showing a color swatch; clicking opens a
     *  JColorChooser and persists the pick. On cancel, nothing changes. */
    private JButton createColorButton(String title,
                                      java.util.function.Supplier<String> get,
                                      java.util.function.Consumer<String> set) {
        JButton btn = new JButton();
        btn.setMaximumSize(new Dimension(100, 26));
        btn.setFocusable(false);
        btn.setToolTipText("Click to choose a color");
        Runnable refresh = () -> {
            Color c = parseHexColor(get.get());
            if (c == null) c = Color.GRAY;
            btn.setBackground(c);
            btn.setOpaque(true);
            btn.setBorderPainted(false);
            // Swatch readability: black or white text by luma.
            int luma = (299 * c.getRed() + 587 * c.getGreen() + 114 * c.getBlue()) / 1000;
            btn.setForeground(luma >= 128 ? Color.BLACK : Color.WHITE);
            btn.setText(get.get());
        };
        refresh.run();
        btn.addActionListener(e -> {
            Color current = parseHexColor(get.get());
            Color picked = JColorChooser.showDialog(btn, title,
                    current != null ? current : Color.GRAY);
            if (picked != null) {
                // Stored as lower-case "#rrggbb", the same six-hex-digit form parseHexColor
                // accepts.
                set.accept(String.format("#%02x%02x%02x",
                        picked.getRed(), picked.getGreen(), picked.getBlue()));
                refresh.run();
            }
        });
        return btn;
    }

    /** A labeled "label + color button" row (used for the color settings). */
    private JPanel labeledColorRow(String label,
                                   java.util.function.Supplier<String> get,
                                   java.util.function.Consumer<String> set) {
        JPanel row = new JPanel();
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        row.setOpaque(false);
        row.add(createLabel(label));
        row.add(Box.createHorizontalStrut(6));
        row.add(createColorButton(label.replace(":", ""), get, set));
        row.add(Box.createHorizontalGlue());
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        return row;
    }

    private static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }

    /** Parse "#rrggbb" → Color, or null if unparseable. */
    static Color parseHexColor(String hex) {
        try {
            // The pattern guarantees exactly six hex digits, so parseInt below always gets a value
            // up to 0xffffff.
            if (hex == null || !hex.matches("#[0-9a-fA-F]{6}")) return null;
            int rgb = Integer.parseInt(hex.substring(1), 16);
            return new Color((rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff);
        } catch (Exception e) {
            return null;
        }
    }

    private Color zoneColorWithOpacity(ZoneModel.Zone z, boolean hovered) {
        Color base = parseHexColor(z.color != null ? z.color
                : (z.type == ZoneModel.ZoneType.SUPPORT ? settings.supportColor : settings.resistanceColor));
        // An unset or unparseable color falls back to a fixed green for Buyers and red for
        // Sellers.
        if (base == null) base = (z.type == ZoneModel.ZoneType.SUPPORT)
                ? new Color(70, 190, 110) : new Color(235, 80, 80);
        // The hover boost is added to the configured percentage before conversion. For example,
        // 40% gives round(0.40 × 255) = 102. 95% + 15 = 110% is clamped to 255.
        int pct = settings.zoneAlphaPct + (hovered ? HOVER_OPACITY_BOOST : 0);
        int a = clamp(Math.round(pct / 100f * 255f), 0, 255);
        return new Color(base.getRed(), base.getGreen(), base.getBlue(), a);
    }

    /** The configurable outline color as an opaque line color. */
    private Color outlineColor() {
        Color c = parseHexColor(settings.outlineColor);
        return c != null ? c : Color.WHITE;
    }

    // ===================== ZONE MANAGER WINDOW =====================

    /** Zone color with no opacity — the per-zone list swatch. */
    private Color zoneBaseColor(ZoneModel.Zone z) {
        Color base = parseHexColor(z.color != null ? z.color
                : (z.type == ZoneModel.ZoneType.SUPPORT ? settings.supportColor : settings.resistanceColor));
        if (base == null) base = (z.type == ZoneModel.ZoneType.SUPPORT)
                ? new Color(70, 190, 110) : new Color(235, 80, 80);
        return base;
    }

    /** Refresh the window's content if it exists; never opens it.
     *  EDT-marshalled. */
    private void refreshWindow(String root) {
        final ZonesWindow w = zonesWindow;
        if (w == null) return;
        // The window content is rebuilt on the EDT; a missing window is left unopened.
        SwingUtilities.invokeLater(() -> w.update(root));
    }

    /** Open the zones window for the given symbol (created on first use).
     *  Marshalled onto the EDT. */
    private void showWindow(String root) {
        SwingUtilities.invokeLater(() -> {
            if (zonesWindow == null) zonesWindow = new ZonesWindow();
            zonesWindow.update(root);
            if (!zonesWindow.frame.isVisible()) {
                // Saved bounds are applied before the frame is shown, so it does not first appear
                // at a default spot.
                zonesWindow.restoreBounds();   // seed position+size BEFORE show
                zonesWindow.frame.setVisible(true);
            }
        });
    }

    /** Hide the zones window. Marshalled onto the EDT; no-op when already
     *  hidden. */
    private void hideWindow(String reason) {
        SwingUtilities.invokeLater(() -> {
            if (zonesWindow != null && zonesWindow.frame.isVisible()) {
                // Bounds are saved while the frame is still showing, because saveBounds ignores
                // hidden frames.
                zonesWindow.saveBounds();      // remember where it was before hiding
                zonesWindow.frame.setVisible(false);     // keep instance for reopen
                log("zones window hidden (" + reason + ")");
            }
        });
    }

    /** Pip size of the first alias that maps to the root, or 0. */
    private double pipsForRoot(String root) {
        for (Map.Entry<String, Double> e : pipsByAlias.entrySet()) {
            // pipsByAlias has no defined order, so with several aliases of one root any of their
            // pip sizes may be returned.
            if (rootFor(e.getKey()).equals(root)) return e.getValue();
        }
        return 0;
    }

    /** True if {@code r} intersects any connected screen, so a saved
     *  position on an unplugged display is not restored. Never throws. */
    private static boolean isOnScreen(Rectangle r) {
        try {
            GraphicsDevice[] devices =
                    GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
            for (GraphicsDevice d : devices) {
                // A rectangle that only partly overlaps a screen counts as on screen.
                if (d.getDefaultConfiguration().getBounds().intersects(r)) return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    // ===================== PAINTING =====================

    /** Name of a hit part (0 top edge, 1 bottom edge, 2 body), for the drag log. */
    private static String edgeName(int part) {
        switch (part) {
            case 0: return "TOP_EDGE";
            case 1: return "BOTTOM_EDGE";
            case 2: return "BODY";
            default: return "NONE";
        }
    }

    /** A tiny solid-color image, stretched by CanvasIcon across a zone's
     *  body or outline rectangles. */
    private static BufferedImage solidImage(Color c) {
        // A 2×2 image is enough; CanvasIcon stretches it over whatever corners it is given.
        BufferedImage img = new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, 2, 2);
        g.dispose();
        return img;
    }

    /** Renders an antialiased, padded text tag in {@code foreground} on a
     *  dark rounded background. */
    private static BufferedImage labelImage(String text, Color foreground) {
        // Measure with a scratch graphics to size the image to the glyphs.
        Graphics2D measure = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        measure.setFont(LABEL_FONT);
        FontMetrics fm = measure.getFontMetrics();
        int textW = fm.stringWidth(text);
        int textH = fm.getHeight();
        measure.dispose();

        final int PAD_X = 5;
        final int PAD_Y = 2;
        // Padding is added on both sides. For example, text 100×15 px gives a 110×19 image.
        int w = textW + PAD_X * 2;
        int h = textH + PAD_Y * 2;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(LABEL_BACKGROUND);
        // The rounded rectangle uses w-1 and h-1 so its right and bottom edges stay inside the
        // image.
        g.fillRoundRect(0, 0, w - 1, h - 1, 6, 6);
        g.setColor(foreground);
        g.setFont(LABEL_FONT);
        // drawString takes the baseline, so the ascent is added to the top padding.
        g.drawString(text, PAD_X, PAD_Y + fm.getAscent());
        g.dispose();
        return img;
    }

    // ===================== LOGGING =====================

    /** Append a timestamped line to ~/.abdt/abdt.log. Never throws. */
    private static void log(String msg) {
        try {
            String line = LocalDateTime.now().format(LOG_TIME_FORMAT)
                    + "  " + msg + System.lineSeparator();
            // One lock serializes appends from the EDT, the update thread and callback threads, so
            // lines do not interleave.
            synchronized (LOG_LOCK) {
                Files.createDirectories(LOG_FILE.getParent());
                Files.write(LOG_FILE, line.getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
        } catch (Exception ignore) {
            // Logging must never affect the add-on.
        }
    }

    // ===================== NESTED TYPES =====================

    /** Screen-space painter for one chart. Draws all zones of its root in
     *  DATA_ZERO coordinates and keeps the viewport geometry reported by
     *  the heatmap callbacks. */
    private final class ZonePainter implements ScreenSpacePainter {

        private final ScreenSpaceCanvas canvas;
        final String alias;

        // Viewport geometry from the heatmap callbacks.
        private volatile long priceBottom = 0;
        private volatile long priceHeight = 0;
        private volatile int pixelsBottom = 0;
        private volatile int pixelsHeight = 0;
        private volatile int pixelsLeft = 0;
        private volatile int fullPixelsWidth = 0;
        private volatile long timeLeft = 0;
        private volatile long activeTimeWidth = 0;

        // Cursor state (set by the mouse listener, read by actions).
        volatile boolean hovered = false;
        volatile double cursorPrice = Double.NaN;
        // The cursor's latest data-space time; a new zone starts here.
        volatile long cursorTime = 0;
        /**
         * Together with hoveredPart, read by drawZone to choose boosted opacity and the edge
         * accent.
         */
        volatile ZoneModel.Zone hoveredZone = null;     // drawn with boosted opacity / accent
        volatile int hoveredPart = -1;                  // 0 top, 1 bottom, 2 body, -1 none
        volatile ZoneMouseListener mouseListener = null; // for cursor restore on dispose

        private final List<ScreenSpaceCanvas.CanvasShape> shapes = new ArrayList<>();
        // Shapes per zone, so hover/drag can redraw only the affected zone.
        private final Map<ZoneModel.Zone, List<ScreenSpaceCanvas.CanvasShape>>
                shapesByZone = new IdentityHashMap<>();
        /**
         * Set by the first successful draw and never cleared.
         */
        private volatile boolean redrawQueued = false;

        private final String root;

        ZonePainter(ScreenSpaceCanvas canvas, String alias) {
            this.canvas = canvas;
            this.alias = alias;
            this.root = ABetterDrawingTool.this.rootFor(alias);
        }

        double pricePerTick() {
            Double tick = pipsByAlias.get(alias);
            return tick == null ? 0 : tick;
        }

        String getRoot() { return root; }

        /** True when the callbacks have supplied enough to translate a price
         *  into a pixel row AND a tick size is known. */
        boolean isReady() {
            // priceHeight is tested against 0 rather than > 0. Both chart geometry and a tick size
            // are needed before any price can be placed.
            return pixelsHeight > 0 && priceHeight != 0 && pricePerTick() > 0;
        }

        /** Price per vertical pixel: visible price range (in ticks) times the
         *  tick size, divided by the pixel height. 0 before the height is known. */
        double pricePerPixel() {
            if (pixelsHeight <= 0) return 0;
            // The visible range is in ticks, so it is multiplied by the tick size before dividing
            // by the pixel height. For example, 200 ticks × 0.25 / 500 px = 0.1 price per pixel. A
            // vertical zoom or a resize changes this value, which is why those callbacks rescale
            // pixel-sized zones.
            return priceHeight * pricePerTick() / pixelsHeight;
        }

        // ---- heatmap geometry callbacks ----

        @Override
        public void onHeatmapPriceBottom(long priceBottom) {
            this.priceBottom = priceBottom;
            scheduleRedraw();
        }

        @Override
        public void onHeatmapPriceHeight(long priceHeight) {
            boolean changed = priceHeight != this.priceHeight;
            this.priceHeight = priceHeight;
            // A vertical zoom changes the price-per-pixel scale.
            if (changed) rescaleZones();
            scheduleRedraw();
        }

        @Override
        public void onHeatmapPixelsBottom(int pixelsBottom) {
            this.pixelsBottom = pixelsBottom;
            scheduleRedraw();
        }

        @Override
        public void onHeatmapPixelsHeight(int pixelsHeight) {
            boolean changed = pixelsHeight != this.pixelsHeight;
            this.pixelsHeight = pixelsHeight;
            if (changed) rescaleZones();     // a resize changed the price-per-pixel scale
            scheduleRedraw();
        }

        @Override
        public void onHeatmapPixelsLeft(int pixelsLeft) {
            this.pixelsLeft = pixelsLeft;
            scheduleRedraw();
        }

        @Override
        public void onHeatmapFullPixelsWidth(int fullPixelsWidth) {
            boolean changed = fullPixelsWidth != this.fullPixelsWidth;
            this.fullPixelsWidth = fullPixelsWidth;
            // The zones' right edge depends on the full width; redraw on change.
            if (changed) redraw();
            scheduleRedraw();
        }

        /**
         * Time changes only update state; zone x positions are anchored to data time and are not
         * redrawn here.
         */
        @Override
        public void onHeatmapTimeLeft(long timeLeft) {
            this.timeLeft = timeLeft;
        }

        @Override
        public void onHeatmapActiveTimeWidth(long activeTimeWidth) {
            this.activeTimeWidth = activeTimeWidth;
        }

        @Override
        public void onHeatmapFullTimeWidth(long fullTimeWidth) {
        }

        @Override
        public void onHeatmapActivePixelsWidth(int activePixelsWidth) {
        }

        @Override
        public void onRightOfTimelineLeft(int rightOfTimelineLeft) {
        }

        @Override
        public void onRightOfTimelineWidth(int rightOfTimelineWidth) {
        }

        @Override public void onMoveStart() { /* no-op */ }
        @Override public void onMoveEnd() { /* no-op */ }

        /** Draws once, the first time the painter becomes ready. */
        private void scheduleRedraw() {
            // redrawQueued is never cleared, so this path draws at most once per painter. Later
            // geometry callbacks only redraw through their own explicit calls.
            if (redrawQueued || !isReady()) return;
            redrawQueued = true;
            redraw();
        }

        /** Rescale every zone to the current price-per-pixel scale. No-op
         *  until the scale is usable. */
        private void rescaleZones() {
            double ppp = pricePerPixel();
            // A zero or otherwise unusable scale (for example before the pixel height is known)
            // leaves zones untouched.
            if (!ZoneModel.isUsablePricePerPixel(ppp)) return;
            for (ZoneModel.Zone z : zonesFor(getRoot())) {
                ZoneModel.rescaleZone(z, ppp);
            }
        }

        public void dispose() {
            clearShapes();
            // Removed from the shared list so later actions and repaints skip this painter.
            painters.remove(this);
            // Restore any cursor we changed.
            ZoneMouseListener ml = this.mouseListener;
            if (ml != null) {
                // restoreCursor touches an AWT component, so it runs on the EDT.
                SwingUtilities.invokeLater(ml::restoreCursor);
            }
        }

        // ---- canvas primitives ----

        /** Horizontal coordinate anchored at a data time plus a pixel offset. */
        private ScreenSpaceCanvas.CompositeHorizontalCoordinate timeCoordinate(long timeStamp, int dxIndicator) {
            return new ScreenSpaceCanvas.CompositeHorizontalCoordinate(
                    ScreenSpaceCanvas.CompositeCoordinateBase.DATA_ZERO,
                    dxIndicator,
                    timeStamp);
        }

        /** Horizontal coordinate at a pixel position. */
        private ScreenSpaceCanvas.CompositeHorizontalCoordinate pixelCoordinate(int dxIndicator) {
            return new ScreenSpaceCanvas.CompositeHorizontalCoordinate(
                    ScreenSpaceCanvas.CompositeCoordinateBase.PIXEL_ZERO,
                    dxIndicator,
                    0L);
        }

        /** Vertical coordinate anchored at a data price (in ticks) plus a pixel offset. */
        private ScreenSpaceCanvas.CompositeVerticalCoordinate priceCoordinate(double price, int dyIndicator) {
            return new ScreenSpaceCanvas.CompositeVerticalCoordinate(
                    ScreenSpaceCanvas.CompositeCoordinateBase.DATA_ZERO,
                    dyIndicator,
                    price);
        }

        /** The zones' right edge in pixels: left edge + full width, or a wide
         *  fallback before the full width is known. */
        private int rightEdge() {
            // The 4000 px fallback keeps zones wide enough to reach across the chart before the
            // full width has been reported.
            return pixelsLeft + (fullPixelsWidth > 0 ? fullPixelsWidth : 4000);
        }

        /** Add an image icon spanning the given corners and track it. */
        private ScreenSpaceCanvas.CanvasShape addIcon(BufferedImage img,
                                                      ScreenSpaceCanvas.CompositeHorizontalCoordinate x0,
                                                      ScreenSpaceCanvas.CompositeVerticalCoordinate y0,
                                                      ScreenSpaceCanvas.CompositeHorizontalCoordinate x1,
                                                      ScreenSpaceCanvas.CompositeVerticalCoordinate y1) {
            ScreenSpaceCanvas.PreparedImage preparedImage = new ScreenSpaceCanvas.PreparedImage(img);
            ScreenSpaceCanvas.CanvasIcon icon = new ScreenSpaceCanvas.CanvasIcon(
                    preparedImage, x0, y0, x1, y1);
            canvas.addShape(icon);
            shapes.add(icon);
            return icon;
        }

        /** Remove all of this painter's tracked shapes. Never throws. */
        private void clearShapes() {
            // redraw() holds this same monitor when it calls here; Java monitors are reentrant.
            synchronized (shapes) {
                for (ScreenSpaceCanvas.CanvasShape shape : shapes) {
                    // A canvas already torn down may throw on removal. The shape is dropped from
                    // tracking anyway.
                    try { canvas.removeShape(shape); } catch (Exception ignored) { /* finish() race */ }
                }
                shapes.clear();
                shapesByZone.clear();
            }
        }

        /** Clear and redraw all zones of this root, plus the delete-all
         *  badge while it is armed. */
        void redraw() {
            synchronized (shapes) {
                // All of this painter's shapes are removed first, so a not-ready painter ends up
                // showing nothing.
                clearShapes();

                if (!isReady()) return;
                // Pixel zones are rescaled before drawing so their stored prices match the current
                // scale.
                rescaleZones();
                double pipSize = pricePerTick();
                String root = getRoot();
                for (ZoneModel.Zone z : zonesFor(root)) {
                    drawZone(z, pipSize);
                }
                // Delete-all confirmation badge, drawn after the zones so it
                // sits on top, near the right edge at the armed price.
                Long armedUntil = deleteConfirmUntil.get(root);
                Double armedPrice = deleteConfirmPrices.get(root);
                // The badge needs both map entries and a deadline not yet passed. A stale entry
                // draws nothing.
                if (armedUntil != null && armedPrice != null
                        && System.currentTimeMillis() < armedUntil) {
                    BufferedImage badge = labelImage("press again to delete all zones",
                            new Color(245, 205, 80));
                    int w = badge.getWidth(), h = badge.getHeight();
                    int rx = rightEdge() - 6;           // just inside the right edge
                    // The canvas takes vertical positions in ticks, not prices, so the armed price
                    // is divided by the tick size. For example, a price of 4500.25 with a 0.25
                    // tick gives row 18001. Every price-to-coordinate conversion in this painter
                    // follows the same rule.
                    double centerRow = armedPrice / pipSize;
                    addIcon(badge,
                            pixelCoordinate(rx - w),
                            priceCoordinate(centerRow, -h / 2),
                            pixelCoordinate(rx),
                            priceCoordinate(centerRow, h / 2));
                }
            }
        }

        /** Draw one price-sized zone (pixel-sized zones go to drawRangeZone)
         *  and register its shapes in the per-zone bucket. */
        private void drawZone(ZoneModel.Zone z, double pipSize) {
            if (z.pixelHeight > 0) {
                drawRangeZone(z, pipSize);
                return;
            }
            List<ScreenSpaceCanvas.CanvasShape> mine = new ArrayList<>();
            // Only the hovered zone gets a part; every other zone draws with part -1.
            int part = (z == hoveredZone) ? hoveredPart : -1;

            // Filled body, from the zone's start time to the right edge;
            // opacity is boosted while the body is hovered.
            mine.add(addIcon(solidImage(zoneColorWithOpacity(z, part == 2)),
                    timeCoordinate(z.startTime, 0),
                    priceCoordinate(z.bottom / pipSize, 0),
                    pixelCoordinate(rightEdge()),
                    priceCoordinate(z.top / pipSize, 0)));

            // Outline: top and bottom lines (skipped for a hovered edge, which
            // gets the accent below) and the left line.
            if (settings.zoneOutline) {
                BufferedImage edge = solidImage(outlineColor());
                // A hovered top edge skips its thin line; the thicker accent below replaces it.
                if (part != 0) {
                    mine.add(addIcon(edge,
                            timeCoordinate(z.startTime, 0), priceCoordinate(z.top / pipSize, -1),
                            pixelCoordinate(rightEdge()), priceCoordinate(z.top / pipSize, 0)));
                }
                if (part != 1) {
                    mine.add(addIcon(edge,
                            timeCoordinate(z.startTime, 0), priceCoordinate(z.bottom / pipSize, 0),
                            pixelCoordinate(rightEdge()), priceCoordinate(z.bottom / pipSize, 1)));
                }
                // The left line is one pixel wide: same start time, +1 px offset.
                mine.add(addIcon(edge,
                        timeCoordinate(z.startTime, 0), priceCoordinate(z.bottom / pipSize, 0),
                        timeCoordinate(z.startTime, 1), priceCoordinate(z.top / pipSize, 0)));
            }

            // Thicker accent on the hovered edge.
            if (part == 0) {
                // The accent spans 3 px (-2..+1) around the top edge; the bottom accent spans
                // -1..+2.
                mine.add(addIcon(solidImage(outlineColor()),
                        timeCoordinate(z.startTime, 0), priceCoordinate(z.top / pipSize, -2),
                        pixelCoordinate(rightEdge()), priceCoordinate(z.top / pipSize, 1)));
            } else if (part == 1) {
                mine.add(addIcon(solidImage(outlineColor()),
                        timeCoordinate(z.startTime, 0), priceCoordinate(z.bottom / pipSize, -1),
                        pixelCoordinate(rightEdge()), priceCoordinate(z.bottom / pipSize, 2)));
            }

            // shapesByZone is an IdentityHashMap, so each Zone object keeps its own bucket even if
            // two zones compare equal.
            shapesByZone.put(z, mine);
        }

        /** Draw a pixel-sized zone: a band of constant pixel height around
         *  the zone's mid price, with the same outline and hover accents as
         *  price zones. */
        private void drawRangeZone(ZoneModel.Zone z, double pipSize) {
            List<ScreenSpaceCanvas.CanvasShape> mine = new ArrayList<>();
            int part = (z == hoveredZone) ? hoveredPart : -1;

            int height = z.pixelHeight;
            // An odd height is split unevenly, with the extra pixel going to the lower side. For
            // example, 15 px gives half = 7 and lower = 8. The band then runs from offset -half
            // (top edge) to +lower (bottom edge) around the mid row. The outline and accent
            // offsets below match the price-zone ones, shifted to those two edges.
            int half = height / 2;
            int lower = height - half;
            // Pixel zones are anchored only at their mid price. top and bottom matter here only
            // through mid(), so the band keeps a constant screen height at any zoom.
            double centerRow = z.mid() / pipSize;

            // Filled body.
            mine.add(addIcon(solidImage(zoneColorWithOpacity(z, part == 2)),
                    timeCoordinate(z.startTime, 0), priceCoordinate(centerRow, lower),
                    pixelCoordinate(rightEdge()), priceCoordinate(centerRow, -half)));

            if (settings.zoneOutline) {
                BufferedImage edge = solidImage(outlineColor());
                if (part != 0) {
                    mine.add(addIcon(edge,
                            timeCoordinate(z.startTime, 0), priceCoordinate(centerRow, -half - 1),
                            pixelCoordinate(rightEdge()), priceCoordinate(centerRow, -half)));
                }
                if (part != 1) {
                    mine.add(addIcon(edge,
                            timeCoordinate(z.startTime, 0), priceCoordinate(centerRow, lower),
                            pixelCoordinate(rightEdge()), priceCoordinate(centerRow, lower + 1)));
                }
                mine.add(addIcon(edge,
                        timeCoordinate(z.startTime, 0), priceCoordinate(centerRow, lower),
                        timeCoordinate(z.startTime, 1), priceCoordinate(centerRow, -half)));
            }
            // Thicker accent on the hovered edge.
            if (part == 0) {
                mine.add(addIcon(solidImage(outlineColor()),
                        timeCoordinate(z.startTime, 0), priceCoordinate(centerRow, -half - 2),
                        pixelCoordinate(rightEdge()), priceCoordinate(centerRow, -half + 1)));
            } else if (part == 1) {
                mine.add(addIcon(solidImage(outlineColor()),
                        timeCoordinate(z.startTime, 0), priceCoordinate(centerRow, lower - 1),
                        pixelCoordinate(rightEdge()), priceCoordinate(centerRow, lower + 2)));
            }

            shapesByZone.put(z, mine);
        }

        /** Redraw only one zone: remove its shapes and, if it still exists,
         *  draw it again. */
        void redrawZone(ZoneModel.Zone zone) {
            if (zone == null) return;
            synchronized (shapes) {
                if (!isReady()) return;
                // Only this zone's shapes are removed, so hover changes do not rebuild every zone.
                List<ScreenSpaceCanvas.CanvasShape> old = shapesByZone.remove(zone);
                if (old != null) {
                    for (ScreenSpaceCanvas.CanvasShape s : old) {
                        try { canvas.removeShape(s); } catch (Exception ignored) { /* finish() race */ }
                        shapes.remove(s);
                    }
                }
                double pipSize = pricePerTick();
                // A zone deleted since it was hovered is only erased, not drawn again.
                if (pipSize > 0 && zonesFor(getRoot()).contains(zone)) {
                    drawZone(zone, pipSize);
                }
            }
        }
    }

    /** Result of a hit test: which zone, which part (0 top, 1 bottom,
     *  2 body) and the offset used to keep a body drag under the cursor. */
    private static final class HitResult {
        final ZoneModel.Zone zone;
        final int part;
        final double offset;
        HitResult(ZoneModel.Zone zone, int part, double offset) {
            this.zone = zone;
            this.part = part;
            this.offset = offset;
        }
    }

    /** Canvas mouse listener for one chart. Tracks the cursor price/time,
     *  highlights the hovered zone, sets a resize/move cursor, and drags
     *  zone edges or bodies. Over a zone it returns a score above
     *  GRAPH_LAYERS_MODULES_MAX so the drag is ours; elsewhere NONE. */
    private final class ZoneMouseListener implements CanvasMouseListener {

        private final ZonePainter painter;

        /**
         * Set on press over a zone and cleared on every release.
         */
        private HitResult dragHit = null;                 // zone being dragged, or null

        /** Reused coordinates for cursor → data conversion. */
        private final ScreenSpaceCanvas.CompositeVerticalCoordinate cursorYCoord =
                new ScreenSpaceCanvas.CompositeVerticalCoordinate(
                        ScreenSpaceCanvas.CompositeCoordinateBase.DATA_ZERO, 0, 0.0);
        private final ScreenSpaceCanvas.CompositeHorizontalCoordinate cursorXCoord =
                new ScreenSpaceCanvas.CompositeHorizontalCoordinate(
                        ScreenSpaceCanvas.CompositeCoordinateBase.DATA_ZERO, 0, 0L);

        /**
         * Holds the zone and part last highlighted on this chart, so changes can be detected.
         */
        private final ZoneModel.HoverState hoverTracker = new ZoneModel.HoverState();

        /** The component whose cursor we changed, so we can restore it. */
        private Component cursorComponent = null;
        private Cursor savedCursor = null;
        private boolean cursorOverridden = false;

        ZoneMouseListener(ZonePainter painter) { this.painter = painter; }

        /** Cursor price (data price). */
        private double priceAt(CanvasMouseEvent event) {
            // The DATA coordinate comes back in ticks, so it is multiplied by the tick size to
            // give a price. For example, dataY 18001 at a 0.25 tick gives 4500.25. Before a tick
            // size is known this product is 0, which is why actions only use painters that pass
            // isReady().
            return event.getY(cursorYCoord,
                    CanvasMouseEvent.CoordinateRequestType.DATA).dataY * painter.pricePerTick();
        }

        /** Cursor data-space time. */
        private long timeAt(CanvasMouseEvent event) {
            return event.getX(cursorXCoord,
                    CanvasMouseEvent.CoordinateRequestType.DATA).timeX;
        }

        /** Hit-test the zones at the cursor price, with a tolerance of
         *  HIT_TOLERANCE_PX pixels converted to price. */
        private HitResult hitTest(CanvasMouseEvent event) {
            if (!painter.isReady()) return null;
            List<ZoneModel.Zone> list = zonesFor(painter.getRoot());
            if (list.isEmpty()) return null;
            double pricePerPixel = painter.pricePerPixel();
            // The grab tolerance is converted from pixels to price at the current scale. For
            // example, 8 px × 0.1 price per pixel = 0.8, so an edge can be grabbed within 0.8 of
            // its price. The tolerance shrinks as the chart zooms in.
            double tolPrice = HIT_TOLERANCE_PX * pricePerPixel;

            ZoneModel.ZoneHit hit = ZoneModel.hitTest(
                    list, priceAt(event), tolPrice, pricePerPixel);
            // The index is checked against the current size because the list can shrink between
            // the hit test and this lookup.
            if (hit == null || hit.index >= list.size()) return null;
            ZoneModel.Zone z = list.get(hit.index);
            return new HitResult(z, hit.part, hit.offset);
        }

        /** Update the hovered zone/part; on a change, redraw the affected
         *  zone(s) and update the cursor. A drag keeps its zone hovered. */
        private void updateHover(CanvasMouseEvent event, HitResult hr) {
            try {
                // During a drag, the dragged zone stays hovered even if the cursor moves off it,
                // so its highlight and cursor do not flicker.
                HitResult effective = (dragHit != null) ? dragHit : hr;
                ZoneModel.Zone newZone = (effective == null) ? null : effective.zone;
                int newPart = (effective == null) ? -1 : effective.part;

                ZoneModel.Zone oldZone = hoverTracker.current();
                // set() returns false when neither zone nor part changed. Mouse moves inside one
                // part then cause no redraws.
                if (!hoverTracker.set(newZone, newPart)) return;     // no change
                painter.hoveredZone = newZone;
                painter.hoveredPart = newPart;

                // The previous zone is redrawn to remove its highlight, then the new one to add
                // it.
                if (oldZone != null && oldZone != newZone) painter.redrawZone(oldZone);
                if (newZone != null) painter.redrawZone(newZone);

                applyCursor(event, newPart);
            } catch (Exception ignore) {
                // never throw from a hover path
            }
        }

        /** Clear the hover and restore the cursor. */
        private void clearHover() {
            try {
                ZoneModel.Zone old = hoverTracker.current();
                if (hoverTracker.set(null, -1)) {
                    painter.hoveredZone = null;
                    painter.hoveredPart = -1;
                    if (old != null) painter.redrawZone(old);
                }
                restoreCursor();
            } catch (Exception ignore) {
                // never throw from a cursor/hover path
            }
        }

        /** Set a resize (edge) or move (body) cursor on the event's source
         *  component, remembering its previous cursor. */
        private void applyCursor(CanvasMouseEvent event, int part) {
            try {
                if (part == -1) { restoreCursor(); return; }
                java.awt.event.MouseEvent src = event.sourceEvent;
                Component c = (src == null) ? null : src.getComponent();
                if (c == null) return;
                // Moving to another component first gives the original component its cursor back.
                if (cursorOverridden && c != cursorComponent) restoreCursor();   // different component
                if (!cursorOverridden) {
                    cursorComponent = c;
                    // When the component had no own cursor, null is saved. Restoring null makes it
                    // inherit its parent's cursor again.
                    savedCursor = c.isCursorSet() ? c.getCursor() : null;
                    cursorOverridden = true;
                }
                c.setCursor(Cursor.getPredefinedCursor(
                        part == 0 ? Cursor.N_RESIZE_CURSOR
                                : part == 1 ? Cursor.S_RESIZE_CURSOR
                                        : Cursor.MOVE_CURSOR));
            } catch (Exception ignore) {
                // a cursor failure must never throw out of an event callback
            }
        }

        /** Put the cursor we changed back (no-op if we never set one). */
        void restoreCursor() {
            try {
                if (cursorOverridden && cursorComponent != null) {
                    cursorComponent.setCursor(savedCursor);
                }
            } catch (Exception ignore) {
            }
            // The state is reset even if setCursor failed, so the next override saves a fresh
            // original.
            cursorOverridden = false;
            cursorComponent = null;
            savedCursor = null;
        }

        @Override
        public int getEventScore(CanvasMouseEvent event) {
            try {
                if (painter.isReady()) {
                    // getEventScore is called as the mouse moves, so the cursor price and time
                    // used by hotkey actions are recorded here.
                    painter.hovered = true;
                    painter.cursorPrice = priceAt(event);
                    painter.cursorTime = timeAt(event);
                    // Track which chart the cursor is over; refresh the
                    // window only when it changes.
                    ZonePainter prev = hoveredPainter;
                    hoveredPainter = painter;
                    // The window follows the chart under the cursor, but is refreshed only when
                    // that chart changes.
                    if (prev != painter) refreshWindow(painter.getRoot());
                }
            } catch (Exception ignore) {
            }
            HitResult hr = hitTest(event);
            updateHover(event, hr);
            // Scoring above GRAPH_LAYERS_MODULES_MAX claims the press and drag over a zone for
            // this listener, so the chart does not pan. Anywhere else NONE leaves the mouse to the
            // chart.
            return (hr != null)
                    ? MouseModuleScore.GRAPH_LAYERS_MODULES_MAX.score + 1   // over a zone: we own the drag
                    : MouseModuleScore.NONE.score;
        }

        @Override
        public void mousePressed(CanvasMouseEvent event) {
            // A press away from any zone clears dragHit, so the following drag events are ignored.
            dragHit = hitTest(event);
            if (dragHit != null) {
                log("drag START " + edgeName(dragHit.part) + " " + dragHit.zone.type
                        + " on " + painter.alias);
            }
        }

        @Override
        public void mouseDragged(CanvasMouseEvent event) {
            if (dragHit == null) return;
            double pipSize = painter.pricePerTick();
            double price = priceAt(event);
            boolean pxZone = dragHit.zone.pixelHeight > 0;
            switch (dragHit.part) {
                case 0:
                case 1:
                    // Pixel zones move by edge in pixel terms at the current scale; price zones
                    // move the chosen edge (part 0 is top) in ticks.
                    if (pxZone) {
                        double pricePerPixel = painter.pricePerPixel();
                        ZoneModel.dragPixelEdge(dragHit.zone, price, pricePerPixel);
                    } else {
                        ZoneModel.dragEdge(dragHit.zone, dragHit.part == 0, price, pipSize);
                    }
                    break;
                case 2:
                    // Keep the press grab-point under the cursor.
                    ZoneModel.moveZone(dragHit.zone, price - dragHit.offset, pipSize);
                    break;
                default: break;
            }
            // Redraw during the drag; the zones are saved on mouseReleased.
            repaintAllPainters();
        }

        @Override
        public void mouseReleased(CanvasMouseEvent event) {
            if (dragHit != null) {
                // The drag is saved once, on release.
                saveZones(painter.getRoot());
                refreshWindow(painter.getRoot());
                log("drag END " + edgeName(dragHit.part) + " " + dragHit.zone.type
                        + " kind=" + (dragHit.zone.pixelHeight > 0 ? "PX(" + dragHit.zone.pixelHeight + "px)" : "PRICE")
                        + " top=" + dragHit.zone.top + " bottom=" + dragHit.zone.bottom);
            }
            dragHit = null;
        }

        @Override
        public void mouseMoved(CanvasMouseEvent event) {
            painter.hovered = true;
            painter.cursorPrice = priceAt(event);
            painter.cursorTime = timeAt(event);
        }

        @Override
        public void mouseEntered(CanvasMouseEvent event) {
            painter.hovered = true;
        }

        @Override
        public void mouseExited(CanvasMouseEvent event) {
            painter.hovered = false;
            // Mouse left the canvas → drop any highlight and restore the cursor.
            clearHover();
        }
    }

    // ===================== THE SIDE ZONE-MANAGER WINDOW =====================

    /** A small always-on-top utility window: a header (zone count, gear,
     *  collapse), an optional update-notice row, a scrollable zone list
     *  and a delete-all footer button. All methods run on the EDT. */
    private final class ZonesWindow {

        final JFrame frame = new JFrame("ABDT Zones");
        private final JLabel statusLabel = new JLabel("no zones");
        private final JButton settingsButton = new JButton("\u2699");
        private final JButton collapseButton = new JButton("\u2013");
        private final JPanel zoneListPanel = new JPanel();            // vertical list of zone rows
        private final JScrollPane scrollPane = new JScrollPane(zoneListPanel,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        private final JButton deleteAllButton = new JButton("Delete all");
        private final JPanel footerPanel = new JPanel(new BorderLayout());   // holds the delete-all button
        // Row under the header holding the update notice; hidden when there is none.
        private final JPanel settingsRow = new JPanel(new BorderLayout());
        /**
         * An empty root means no symbol has been shown yet; row deletes and delete-all then do
         * nothing.
         */
        private String root = "";             // the symbol this window is showing
        private boolean collapsed = false;    // header-only when true
        private Dimension expandedSize = null; // size to restore on expand

        ZonesWindow() {
            frame.setType(Window.Type.UTILITY);
            frame.setAlwaysOnTop(true);
            // With HIDE_ON_CLOSE, the window listeners run before the frame is hidden, so
            // windowClosing can still save the bounds.
            frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE); // close = hide, not dispose
            frame.addWindowListener(new WindowAdapter() {
                @Override public void windowClosing(WindowEvent e) {
                    saveBounds();
                    log("zones window hidden (X) — reopen via the settings checkbox, "
                            + "the Show-zones-window action, or the next attach");
                }
            });

            zoneListPanel.setLayout(new BoxLayout(zoneListPanel, BoxLayout.Y_AXIS));
            scrollPane.setBorder(BorderFactory.createEmptyBorder());
            scrollPane.getVerticalScrollBar().setUnitIncrement(16);

            collapseButton.setMargin(new java.awt.Insets(0, 6, 0, 6));
            collapseButton.setFocusable(false);
            collapseButton.setToolTipText("Collapse / expand");
            collapseButton.addActionListener(e -> setCollapsed(!collapsed));

            // Gear opens the zone-settings dialog.
            settingsButton.setMargin(new java.awt.Insets(0, 6, 0, 6));
            settingsButton.setFocusable(false);
            settingsButton.setToolTipText("Zone settings");
            settingsButton.addActionListener(e -> openZoneSettings());

            deleteAllButton.setFocusable(false);
            deleteAllButton.addActionListener(e -> confirmDeleteAll());
            footerPanel.add(deleteAllButton, BorderLayout.CENTER);

            // Header: status on the left, gear + collapse on the right.
            JPanel header = new JPanel(new BorderLayout(6, 0));
            header.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
            header.add(statusLabel, BorderLayout.CENTER);
            JPanel headerButtons = new JPanel();
            headerButtons.setLayout(new BoxLayout(headerButtons, BoxLayout.X_AXIS));
            headerButtons.setOpaque(false);
            headerButtons.add(settingsButton);
            headerButtons.add(Box.createHorizontalStrut(4));
            headerButtons.add(collapseButton);
            header.add(headerButtons, BorderLayout.EAST);

            settingsRow.setBorder(BorderFactory.createEmptyBorder(0, 6, 4, 6));
            settingsRow.setVisible(false);

            // The notice row sits on its own row below the header.
            JPanel stack = new JPanel();
            stack.setLayout(new BoxLayout(stack, BoxLayout.Y_AXIS));
            stack.add(header);
            stack.add(settingsRow);

            frame.setLayout(new BorderLayout());
            frame.add(stack, BorderLayout.NORTH);
            frame.add(scrollPane, BorderLayout.CENTER);
            frame.add(footerPanel, BorderLayout.SOUTH);

            // The update check may finish before the window exists, so the notice is also applied
            // here.
            showUpdateNotice();
            if (!restoreBounds()) {       // no usable saved bounds: default size, platform placement
                frame.setSize(240, 300);
                frame.setLocationByPlatform(true);
            }

            // Persist the bounds whenever the window is moved or resized.
            frame.addComponentListener(new ComponentAdapter() {
                @Override public void componentMoved(ComponentEvent e) { saveBounds(); }
                @Override public void componentResized(ComponentEvent e) { saveBounds(); }
            });
        }

        /** Restore the saved bounds if they are large enough and on a
         *  connected screen. Returns true iff they were applied. */
        boolean restoreBounds() {
            // While collapsed, restoring would stretch the header-only frame back to full size, so
            // nothing is applied.
            if (collapsed) return false;
            ZoneSettings s = settings;
            Rectangle saved = new Rectangle(s.zonesWinX, s.zonesWinY, s.zonesWinW, s.zonesWinH);
            // Each dimension must exceed 50 px; smaller or zero values (such as an unset 0×0) fall
            // back to the defaults.
            if (s.zonesWinW > 50 && s.zonesWinH > 50 && isOnScreen(saved)) {
                frame.setBounds(saved);
                return true;
            }
            return false;
        }

        /** Save the window bounds into the settings. No-op while collapsed
         *  or not showing, so a collapsed size is never saved. */
        void saveBounds() {
            // Collapsed sizes are never stored, so the next restore brings back the expanded size.
            if (collapsed || !frame.isShowing()) return;
            Rectangle b = frame.getBounds();
            if (b.width <= 0 || b.height <= 0) return;
            ZoneSettings s = settings;
            s.zonesWinX = b.x; s.zonesWinY = b.y;
            s.zonesWinW = b.width; s.zonesWinH = b.height;
            saveSettings();
        }

        /** Collapse to the header row, or restore the remembered expanded size. */
        private void setCollapsed(boolean doCollapse) {
            if (doCollapse == collapsed) return;
            // The expanded size is captured before pack() shrinks the frame to the header.
            if (doCollapse) expandedSize = frame.getSize();   // remember before shrink
            collapsed = doCollapse;
            scrollPane.setVisible(!doCollapse);
            footerPanel.setVisible(!doCollapse);
            // The notice row is shown only when expanded and a newer version is known.
            settingsRow.setVisible(!doCollapse && latestVersion != null);
            collapseButton.setText(doCollapse ? "+" : "–");
            if (doCollapse) {
                frame.pack();
            } else if (expandedSize != null) {
                frame.setSize(expandedSize);
            }
        }

        /** Show the update notice row when a newer version is known. */
        void showUpdateNotice() {
            if (latestVersion == null) return;
            settingsRow.removeAll();
            settingsRow.add(buildUpdateLabel(), BorderLayout.CENTER);
            settingsRow.setVisible(!collapsed);
            settingsRow.revalidate();
            settingsRow.repaint();
        }

        /** Rebuild the title, status and zone rows, switching to
         *  {@code newRoot} when it is non-empty. */
        void update(String newRoot) {
            // A null or empty root keeps the current symbol, so a refresh without an active chart
            // still shows something.
            if (newRoot != null && !newRoot.isEmpty()) root = newRoot;
            // With no root, an empty list is used instead of creating a "" entry in zonesByRoot.
            List<ZoneModel.Zone> list = root.isEmpty() ? Collections.emptyList() : zonesFor(root);
            double pips = root.isEmpty() ? 0 : pipsForRoot(root);

            frame.setTitle(root.isEmpty() ? "ABDT Zones" : "ABDT Zones — " + root);
            statusLabel.setText(list.isEmpty() ? "no zones"
                    : list.size() + (list.size() == 1 ? " zone" : " zones"));

            zoneListPanel.removeAll();
            for (ZoneModel.Zone z : list) zoneListPanel.add(zoneRow(z, pips));
            // Vertical glue keeps the rows at the top.
            zoneListPanel.add(Box.createVerticalGlue());
            zoneListPanel.revalidate();
            zoneListPanel.repaint();
        }

        /** One zone row: color swatch, zone description, delete button. */
        private JPanel zoneRow(final ZoneModel.Zone z, double tickSize) {
            JPanel row = new JPanel();
            row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
            row.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
            row.setOpaque(false);

            JLabel swatch = new JLabel();
            swatch.setOpaque(true);
            swatch.setBackground(zoneBaseColor(z));
            Dimension sw = new Dimension(12, 12);
            swatch.setPreferredSize(sw); swatch.setMinimumSize(sw); swatch.setMaximumSize(sw);
            row.add(swatch);
            row.add(Box.createHorizontalStrut(6));

            row.add(new JLabel(ZoneModel.formatZoneRow(z, tickSize)));
            row.add(Box.createHorizontalGlue());

            JButton x = new JButton("\u2715");
            x.setMargin(new java.awt.Insets(0, 4, 0, 4));
            x.setFocusable(false);
            x.setToolTipText("Delete this zone");
            x.addActionListener(e -> deleteZoneRow(z));
            row.add(x);

            row.setAlignmentX(Component.LEFT_ALIGNMENT);
            // Cap each row at its preferred height so the glue absorbs extra space.
            row.setMaximumSize(new Dimension(Integer.MAX_VALUE, row.getPreferredSize().height));
            return row;
        }

        /** Delete one zone from the shown symbol. */
        private void deleteZoneRow(ZoneModel.Zone z) {
            if (root.isEmpty()) return;
            List<ZoneModel.Zone> list = zonesFor(root);
            // false means the zone is already gone (for example, removed by a hotkey), and nothing
            // is saved.
            if (!list.remove(z)) return;
            saveZones(root);
            repaintAllPainters();
            update(root);                            // re-render the remaining rows
            log("zone DELETED (window row) " + z.type + " root=" + root
                    + " top=" + z.top + " bottom=" + z.bottom
                    + " (zones=" + list.size() + ")");
        }

        /** Open a modeless dialog with the zone and color settings. */
        private void openZoneSettings() {
            JDialog dlg = new JDialog(frame, "ABDT — Zone settings",
                    Dialog.ModalityType.MODELESS);
            dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            JPanel content = new JPanel();
            content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
            content.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
            // The dialog builds fresh controls bound to the same settings fields as the settings
            // panel.
            addZoneSettings(content);
            addColorSettings(content);
            content.add(Box.createVerticalStrut(8));
            content.add(createHintLabel("Created by Example Tools — support@tools.example"));
            dlg.setContentPane(content);
            dlg.pack();
            dlg.setLocationRelativeTo(frame);   // center on the zones window
            dlg.setVisible(true);
            log("zone-settings dialog opened (zones window ⚙)");
        }

        /** Ask for confirmation, then delete every zone on the shown symbol. */
        private void confirmDeleteAll() {
            if (root.isEmpty()) return;
            List<ZoneModel.Zone> list = zonesFor(root);
            int n = list.size();
            if (n == 0) return;
            // The confirm dialog is modal, so the count shown is read before any other window
            // action can run.
            int ans = JOptionPane.showConfirmDialog(frame,
                    "Delete all " + n + (n == 1 ? " zone" : " zones")
                            + " on " + root + "?",
                    "ABDT — Delete all zones",
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
            if (ans != JOptionPane.OK_OPTION) return;
            list.clear();
            saveZones(root);
            repaintAllPainters();
            update(root);
            log("deleteAll CONFIRMED (zones window) root=" + root + " (" + n + " zones wiped)");
        }
    }   // ZonesWindow

    // ===================== ACTIONS =====================

    /** The hotkey-bindable actions. Bookmap calls performAction when a
     *  bound hotkey is pressed. */
    @Layer1ActionMetadataList({
            // Each id here must equal a case in performAction. The id string is the action's
            // hotkey identity, so changing it changes which action a binding refers to.
            @Layer1ActionMetadata(id = ACTION_SUPPORT, name = "Draw Buyers zone"),
            @Layer1ActionMetadata(id = ACTION_RESISTANCE, name = "Draw Sellers zone"),
            @Layer1ActionMetadata(id = ACTION_DELETE_LAST, name = "Delete last zone"),
            @Layer1ActionMetadata(id = ACTION_DELETE_NEAREST, name = "Delete nearest zone"),
            @Layer1ActionMetadata(id = ACTION_DELETE_ALL, name = "Delete all zones"),
            @Layer1ActionMetadata(id = ACTION_ZONES_WINDOW, name = "Show zones window")})
    public class HotkeyAction implements Layer1ExternalAction {

        @Override
        public boolean performAction(String actionId, KeyEvent event) {
            log("performAction " + actionId);
            switch (actionId) {
                case ACTION_SUPPORT:       drawZoneAtCursor(ZoneModel.ZoneType.SUPPORT);    return true;
                case ACTION_RESISTANCE:    drawZoneAtCursor(ZoneModel.ZoneType.RESISTANCE); return true;
                case ACTION_DELETE_LAST:    deleteLastZone();                                return true;
                case ACTION_DELETE_NEAREST: deleteNearestZone();                                 return true;
                case ACTION_DELETE_ALL:     deleteAllZones();                                   return true;
                case ACTION_ZONES_WINDOW:    toggleWindowAction();                                 return true;
                // Returning false tells the caller the id is not one of these actions.
                default:                    return false;
            }
        }

        /** Logs the changed shortcut set of an action. */
        @Override
        public void onShortcutChanged(String actionId, Set<String> shortcutSet) {
            log("onShortcutChanged " + actionId + " -> " + shortcutSet);
        }
    }

}

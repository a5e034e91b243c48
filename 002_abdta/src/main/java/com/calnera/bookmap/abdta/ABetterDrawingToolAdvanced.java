/*
 * Bookmap Layer1 add-on that places drawings (zones, lines, rays, rectangles, range measurers,
 * position boxes, arrows, notes) on heatmap charts, saves them per instrument root as CSV files
 * and renders them as image shapes on a screen-space canvas. The outer class takes the platform
 * callbacks and holds the shared state: settings, per-root object lists, the armed tool, the
 * selection and delete-all arming. Hotkeys arrive through ActionHandler and chart clicks through
 * one ChartMouseListener per ObjectPainter; object changes are followed by saveObjects, repaintAll
 * and an objects-window refresh. Swing windows are touched through invokeLater while painters run
 * on platform threads, hence the volatile and concurrent fields.
 */
package com.calnera.bookmap.abdta;

import com.calnera.bookmap.abdt.UpdateChecker;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Graphics;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.net.URI;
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
import java.util.EnumMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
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
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.DocumentFilter;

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

/**
 * The annotations register the class as an attachable, injectable Layer1 strategy with its display
 * name and API version. The implemented interfaces map to the callbacks further down:
 * onUserMessage, onInstrumentAdded and onInstrumentRemoved, finish, getCustomGuiFor,
 * getActionsContainer and createScreenSpacePainter.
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

    /**
     * Compared by UpdateChecker.isNewerVersion with the manifest's latest field, and shown in the
     * About tab and in the log banner the constructor writes.
     */
    static final String VERSION = "0.2.8B";
    /**
     * Pixel radius of the DELETE tool's price tolerance. handleArmedClick multiplies it by
     * pricePerPixel, so at 0.125 price per pixel a click within 8 × 0.125 = 1.0 of an object's
     * price can hit it.
     */
    static final double DEFAULT_ZONE_WIDTH = 8.0;
    // Painter name registered with Bookmap.
    private static final String objectsTitle = "ABDT Objects";
    private static final int DEFAULT_LINE_WIDTH = 8;
    private static final int HIGHLIGHT_BOOST = 15;
    /**
     * Length of the delete-all arming window in milliseconds. It goes to ConfirmGate.tryConfirm as
     * the window, sets the deadline stored in longValues, and with 150 ms added times the repaint
     * that removes the prompt: 2500 + 150 = 2650 ms after the first press.
     */
    static final long CONFIRM_WINDOW_MS = 2500L;
    static final int panelWidth = 140;
    static final long CACHE_TTL_NANOS = 120_000_000_000L;
    /**
     * Used both to measure and to draw the label and tooltip images; each image is sized from this
     * font's metrics, so drawing with another font would clip or misplace the text.
     */
    private static final Font labelFont = new Font("SansSerif", Font.BOLD, 12);
    /**
     * Translucent backdrop (alpha 220 of 255) behind on-chart labels built by createLabelImage,
     * such as the H-Line price label and the delete-all prompt.
     */
    private static final Color panelBackground = new Color(20, 20, 24, 220);
    /**
     * Darker, nearly opaque backdrop (alpha 245) used by createTooltipImage for the position box's
     * R:R readout.
     */
    private static final Color PANEL_BACKGROUND_DARK = new java.awt.Color(18, 18, 22, 245);
    /**
     * Text color of the R:R readout drawn by createTooltipImage.
     */
    private static final Color textColor = new Color(236, 238, 242, 255);
    /**
     * Alpha of the note badge fill in createBadgeImage; the badge's red, green and blue come from
     * the noteBoxColor setting.
     */
    private static final int DEFAULT_ALPHA = 220;
    // Palette color choices.
    private static final String[] PALETTE =
        {"#ffffff", "#46be6e", "#eb5050", "#62b0ff", "#f5a623", "#2ee6c8", "#d268ff"};
    private static final int ICON_SIZE = 22;

    private static final int ROW_HEIGHT = 18 + 42;
    private static final int BUTTON_HEIGHT = ROW_HEIGHT * 2 / 3;

    // Settings and log live in a folder under the user's home.
    private static final Path DATA_DIR = Paths.get(System.getProperty("user.home"), ".abdt-advanced");
    /**
     * Java properties file holding the settings; loadSettings reads it once in the constructor and
     * saveSettings rewrites it through a .tmp sibling and a move.
     */
    private static final Path settingsFile = DATA_DIR.resolve("settings.properties");
    /**
     * Plain text log appended to by log(); the file and its folder are created by the first write.
     */
    private static final Path logFile = DATA_DIR.resolve("abdta.log");
    private static final java.time.format.DateTimeFormatter timestampFormat =
        java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * Static lock, so log calls from any instance in this JVM serialize their directory creation
     * and their appends to the shared log file.
     */
    private static final Object LOCK = new Object();

    /**
     * Replaced as a whole by loadSettings; after that the UI listeners mutate its fields in place
     * and call saveSettings. Methods that read several fields copy the reference first, as
     * saveSettings and getConfiguredValue do, so they work on one object.
     */
    private volatile Settings settings = new Settings();

    /**
     * Used to send the painter add and remove messages; the constructor also registers this
     * instance's listeners on it.
     */
    private final Layer1ApiProvider provider;

    /**
     * Set by the layer-chain-created message targeted at this class; registerPainter returns early
     * while it is false, so no painter is requested before the chain exists.
     */
    private volatile boolean running = false;
    /**
     * True from the moment the painter-add message is attempted and reset if sending throws;
     * finish sends the removal message only when it is set.
     */
    private volatile boolean drawingEnabled = false;
    /**
     * Alias to pips (price per tick) from InstrumentInfo, stored only when pips is positive.
     * ObjectPainter.scale reads it and treats a missing entry as 0, which makes canDraw false for
     * that chart and keeps hotkeys away from it.
     */
    private final java.util.Map<String, Double> doubleValues =
        new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Copy-on-write because repaintAll, findChartUnderCursor and the finish loop iterate it while
     * createScreenSpacePainter adds and dispose removes entries; iterators work on a snapshot and
     * do not fail on concurrent changes.
     */
    private final java.util.List<ObjectPainter> painters =
        new java.util.concurrent.CopyOnWriteArrayList<>();
    // Chart the hotkeys prefer to act on.
    private volatile ObjectPainter activePainter = null;
    // Each instrument's current objects, keyed by root.
    private final java.util.Map<String, java.util.List<Objects.Drawing>> objectsByInstrument =
        new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Roots whose objects file was already considered. loadObjects adds the root first and reads
     * the CSV only when the add succeeds, so a second alias of the same root, or a repeated
     * onInstrumentAdded, does not reload the file over the live list.
     */
    private final java.util.Set<String> knownInstruments =
        java.util.concurrent.ConcurrentHashMap.newKeySet();

    // Delete-all confirmation gate, one per root.
    private final java.util.Map<String, Objects.ConfirmGate> confirmGates =
        new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Cursor price, in price units, at which an armed delete-all prompt is drawn for a root; the
     * painter divides it by pips. deleteAllObjects removes it on confirmation; otherwise the
     * deadline in longValues alone decides when the prompt stops being drawn.
     */
    private final java.util.Map<String, Double>  armedPrices = new java.util.concurrent.ConcurrentHashMap<>();
    // Deadline (epoch ms) of an armed delete-all, per root; absent means not armed.
    private final java.util.Map<String, Long> longValues = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Created lazily on the EDT by showObjectsWindow and hidden rather than disposed when closed,
     * until finish disposes it.
     */
    private volatile ObjectsWindow infoWindow = null;       // Objects window
    /**
     * Created lazily on the EDT by showPalette; closing its frame only hides it, so the same
     * instance and its controls are reused.
     */
    private volatile PaletteWindow palette = null;  // Drawings palette
    /**
     * Tool state machine shared by all charts: setTool and lockTool arm tools, handleClick
     * advances the click sequence, and the anchor getters return the first corner of a two-click
     * tool.
     */
    private final Tools.ToolState toolState = new Tools.ToolState();   // active tool state
    /**
     * Volatile copy of toolState.getTool() for getEventScore, which runs on the chart's mouse
     * thread. selectTool, armTool and handleArmedClick, the methods that change toolState, write
     * it back right after.
     */
    private volatile Tools.Tool activeTool = Tools.Tool.SELECT;
    /**
     * Not volatile and compared by identity: setSelection returns at once for the same object, and
     * the delete paths clear it when the removed object is this one.
     */
    private Objects.Drawing selectedObject = null;          // currently selected object
    /**
     * The open note editor or null; set by openNoteEditor and cleared by NoteEditor.close, both on
     * the EDT.
     */
    private volatile NoteEditor noteEditor = null;         // open note editor, if any

    // Passive update notice: one background check of the published manifest.
    static final String VERSION_URL = "https://updates.example/drawing-tool/version.json";
    /**
     * The check thread sleeps this long before connecting, so the request does not start during
     * instrument setup.
     */
    private static final long UPDATE_DELAY_MS = 3_000L;
    /**
     * Used for both the connect and the read timeout; a slow or silent server ends the check with
     * an exception, which is only logged.
     */
    private static final int UPDATE_TIMEOUT_MS = 5_000;
    /**
     * compareAndSet in startUpdateCheck lets the first caller start a check and turns later
     * callers away, although onInstrumentAdded runs per instrument and the settings checkbox can
     * call it too.
     */
    private final java.util.concurrent.atomic.AtomicBoolean updateCheckStarted =
        new java.util.concurrent.atomic.AtomicBoolean(false);
    /**
     * Written by the check thread and read on the EDT, hence volatile; the About tab and the
     * objects window show the notice only when it is non-null.
     */
    private volatile String latestVersion = null;           // newer manifest version, or null
    private volatile String latestUrl = null;               // its landing url, or null

    // Action ids.
    private static final String SUPPORT_ACTION = "abdta.support";
    /**
     * These ids match the annotation ids on ActionHandler and the string literals in
     * performAction's switch; changing an id means changing it in all three places.
     */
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
    /**
     * Display names parallel to LINE_STYLES: entry i names LINE_STYLES[i], and the style combos
     * turn a selected index back into a style through that shared index.
     */
    static final String[] lineStyleNames = new String[] { "Solid", "Dotted", "Dash (small)", "Dash (large)" };
    static final Objects.LineStyle[] LINE_STYLES = new Objects.LineStyle[] {
        Objects.LineStyle.SOLID, Objects.LineStyle.DOTTED, Objects.LineStyle.DASH_SMALL, Objects.LineStyle.DASH_LARGE };
    /**
     * Tool button icons keyed "TOOL:STATE", for example "RAY:HOVER", rendered once by renderIcon
     * and reused by any later palette.
     */
    private static final java.util.Map<String, java.awt.image.BufferedImage> IMAGE_CACHE =
        new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Built lazily by the synchronized getters below: getGearIcon fills cachedIconOn,
     * getMarkerIcon fills cachedIconOff and getCursorIcon fills cachedIconAlt.
     */
    private static ImageIcon cachedIconOn;
    private static ImageIcon cachedIconOff;
    private static ImageIcon cachedIconAlt;
    /**
     * Stroke and fill color shared by the gear, trash and list icons.
     */
    private static final Color GEAR_COLOR = new java.awt.Color(210, 214, 220);

    /**
     * Milliseconds since a System.nanoTime reading, as a double: a start 12,500,000 ns ago gives
     * 12.5. The [PERF] log lines compare it against 8 ms.
     */
    private static double elapsedMs(long startNanos) {
        return (System.nanoTime() - startNanos) / 1_000_000.0;
    }

    // --- passive update notice -----------------------------------------------------------------

    // Starts the update check at most once per plugin lifetime, if enabled in the settings.
    private void startUpdateCheck() {
        // The setting is tested before the flag is claimed, so while checks are off the flag stays
        // false and ticking the checkbox later can still start the one check.
        if (!settings.updateCheckEnabled) return;
        if (!updateCheckStarted.compareAndSet(false, true)) return;
        // Daemon thread, so a check still sleeping or waiting on the network does not keep the JVM
        // alive at shutdown.
        Thread thread = new Thread(this::runUpdateCheck, "abdta-update-check");
        thread.setDaemon(true);
        thread.start();
    }

    // Any failure is only logged.  Only a newer manifest version sets the fields the notice renders.
    private void runUpdateCheck() {
        try {
            // An interrupt during this sleep, like any failure below, ends in the catch and is
            // logged as skipped.
            Thread.sleep(UPDATE_DELAY_MS);
            // The manifest is fetched as is: nothing about this install is sent, as the settings
            // text says. The address is the updateUrl setting (VERSION_URL unless changed).
            String address = settings.updateUrl;
            // The address comes from settings.updateUrl; a malformed value throws here and ends
            // the check with a log line.
            java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(address).openConnection();
            conn.setConnectTimeout(UPDATE_TIMEOUT_MS);
            conn.setReadTimeout(UPDATE_TIMEOUT_MS);
            conn.setRequestProperty("Accept", "application/json");
            String json;
            // The body is read into a fixed 4096-byte buffer; anything past 4096 bytes is left
            // unread.
            try (java.io.InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[4096];
                int total = 0, n;
                // Each read asks for the space left: after reads of 1500 and 800 bytes, total is
                // 2300 and the next read asks for at most 1796. The loop ends when the buffer is
                // full or read returns 0 or -1.
                while (total < buf.length
                       && (n = in.read(buf, total, buf.length - total)) > 0) total += n;
                // Decodes exactly the bytes received, as UTF-8.
                json = new String(buf, 0, total, java.nio.charset.StandardCharsets.UTF_8);
            } finally {
                // Disconnect in finally releases the connection whether reading succeeded or
                // threw.
                conn.disconnect();
            }
            // The two fields are pulled out with UpdateChecker's string helpers rather than a JSON
            // library; their results go straight to the comparison below.
            String latest = UpdateChecker.extractJsonString(json, "latest");
            String manifestUrl = UpdateChecker.extractJsonString(json, "url");
            // Only a version newer than VERSION fills the notice fields. The landing url is kept
            // when UpdateChecker.isHttpUrl accepts it; otherwise latestUrl is null and the notice
            // label gets no click target.
            if (UpdateChecker.isNewerVersion(VERSION, latest)) {
                latestVersion = latest;
                latestUrl = UpdateChecker.isHttpUrl(manifestUrl) ? manifestUrl : null;
                log("update check: v" + latest + " is available (running v" + VERSION + ")"
                    + " — passive notice shown");
                // The objects window is Swing, so its notice row is refreshed on the EDT. If no
                // window exists yet, the notice still appears once one is built, because the
                // ObjectsWindow constructor calls refreshUpdatePanel.
                SwingUtilities.invokeLater(() -> {
                    ObjectsWindow overlay = infoWindow;
                    if (overlay != null) overlay.refreshUpdatePanel();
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
        // The message text comes from UpdateChecker.buildUpdateMessage for the newer version.
        JLabel label = createNoteLabel(UpdateChecker.buildUpdateMessage(latestVersion));
        // Captured once, so the click handler opens the url known when the label was built.
        final String url = latestUrl;
        // Without a url or desktop browsing support the label stays plain text, with no hand
        // cursor, tooltip or click handler.
        if (url != null && java.awt.Desktop.isDesktopSupported()) {
            label.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
            label.setToolTipText(url);
            label.addMouseListener(new java.awt.event.MouseAdapter() {
                @Override
                public void mouseClicked(java.awt.event.MouseEvent e) {
                    try {
                        // A failure to open the browser, or a url that is not a valid URI, is
                        // swallowed; the click then does nothing.
                        java.awt.Desktop.getDesktop().browse(new java.net.URI(url));
                    } catch (Exception ignored) {
                    }
                }
            });
        }
        return label;
    }

    /**
     * Called with the provider for this strategy. Listeners are registered first, then settings
     * are loaded, and ensureInstallId runs after loadSettings so an id is minted only when the
     * loaded file has none.
     */
    public ABetterDrawingToolAdvanced(Layer1ApiProvider provider) {
        this.provider = provider;
        // Register this instance for the Layer1 API callbacks.
        ListenableHelper.addListeners(provider, this);
        loadSettings();
        ensureInstallId();
        log("=== A Better Drawing Tool v" + VERSION + " constructed; listeners registered ===");
    }

    /**
     * Only a UserMessageLayersChainCreatedTargeted aimed at this class starts drawing; other
     * messages, and chains created for other classes, are ignored.
     */
    public void onUserMessage(Object message) {
        if (message instanceof UserMessageLayersChainCreatedTargeted
                && ((UserMessageLayersChainCreatedTargeted) message).targetClass == ABetterDrawingToolAdvanced.class) {
            // Must be set before registerPainter, which returns early while running is false.
            running = true;
            log("layer chain ready -> registering painter");
            registerPainter();
        }
    }

    /**
     * drawingEnabled is set before the message is sent, so a second chain message cannot register
     * a second painter; if sending throws, the flag is reset so a later chain message can try
     * again.
     */
    private void registerPainter() {
        if (drawingEnabled || !running) return;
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
        // The painter draws on the heatmap canvas; the alias ties it to its instrument's pips and
        // root.
        ScreenSpaceCanvas canvas = galPanelFactory.createCanvas(
            ScreenSpaceCanvasFactory.ScreenSpaceCanvasType.HEATMAP);
        ObjectPainter painter = new ObjectPainter(canvas, alias);
        ChartMouseListener mouseListener = new ChartMouseListener(painter);
        // The painter keeps a reference to its listener so dispose can restore the chart cursor.
        painter.mouseListener = mouseListener;
        canvas.addMouseListener(mouseListener);
        // Added to the list before the first rebuild. That rebuild draws nothing while the heatmap
        // size or the pips are unknown; scheduleRebuild then does the first real build once they
        // arrive.
        painters.add(painter);
        painter.rebuild();
        log("createScreenSpacePainter alias=" + alias + " -> HEATMAP canvas + mouse listener attached (painters=" + painters.size() + ")");
        return painter;
    }

    public void onInstrumentAdded(String alias, InstrumentInfo info) {
        // Missing info or non-positive pips leaves the alias out of doubleValues, so its painter's
        // scale stays 0 and it can neither draw nor take hotkeys.
        if (info != null && info.pips > 0) doubleValues.put(alias, info.pips);
        String root = rootFor(alias);
        // Objects are stored per root, so aliases sharing a root share one list; knownInstruments
        // keeps the CSV from being read twice.
        loadObjects(root);
        log("onInstrumentAdded alias=" + alias + " root=" + root + " pips=" + (info == null ? "?" : info.pips)
            + " objects=" + objectsFor(root).size());
        repaintAll();
        // With the start-up option off, an objects window that is already open is still switched
        // to this root by the refresh.
        if (settings.showObjectsWindowOnStart) showObjectsWindow(root); else refreshObjectsWindow(root);
        // Reopen the palette if the settings say it was open.
        if (settings.showPaletteOnStart) showPalette();
        // Guarded inside startUpdateCheck, so repeated instrument additions start at most one
        // check.
        startUpdateCheck();
    }

    public void onInstrumentRemoved(String alias) {
        // The instrument's objects are kept; only its pips entry goes.
        doubleValues.remove(alias);
        // Cancels a note editor left open; the string is passed through as the cancel reason for
        // the log.
        updateNoteEditor("instrument-removed");
        // Queued on the EDT; clearing the selection refreshes the palette's fill and style
        // controls.
        SwingUtilities.invokeLater(() -> setSelection((Objects.Drawing) null));
        log("onInstrumentRemoved alias=" + alias + " (objects kept)");
    }

    /**
     * Sends the painter removal only if an add was attempted, disposes and drops the painters,
     * then queues window teardown on the EDT. Each window field is nulled before its frame is
     * disposed, so code reading the field afterwards finds no window.
     */
    @Override
    public void finish() {
        if (drawingEnabled) {
            try {
                Layer1ApiUserMessageModifyScreenSpacePainter msg =
                    Layer1ApiUserMessageModifyScreenSpacePainter
                        .builder(ABetterDrawingToolAdvanced.class, objectsTitle)
                        .setIsAdd(false).setScreenSpacePainterFactory(this).build();
                provider.sendUserMessage(msg);
            } catch (Exception ignored) {}
        }
        // dispose also removes the painter from this list; iterating a copy-on-write list works on
        // a snapshot, so no painter is skipped.
        for (ObjectPainter p : painters) p.dispose();
        painters.clear();
        // Close the note editor and our windows on the EDT.
        SwingUtilities.invokeLater(() -> {
            NoteEditor editor = noteEditor;
            noteEditor = null;
            // cancel goes through the editor's own state; it closes the dialog only if that state
            // still allows cancelling.
            if (editor != null) editor.cancel("finish");
            ObjectsWindow localInfoWindow2 = infoWindow;
            infoWindow = null;
            // Bounds are saved before dispose because saveBounds ignores a frame that is no longer
            // showing.
            if (localInfoWindow2 != null) { localInfoWindow2.saveBounds(); localInfoWindow2.frame.dispose(); }
            PaletteWindow localP = palette;
            palette = null;
            // The palette's position and size are saved before its frame goes, for the next
            // session.
            if (localP != null) { localP.saveWindowBounds(); localP.frame.dispose(); }
        });
        log("finish() — painters disposed, windows closed");
    }

    // --- Layer1ApiInstrumentSpecificEnabledStateProvider --------------------------------
    @Override public void onStrategyCheckboxEnabled(String alias, boolean enabled) {}
    /**
     * Reports the strategy as enabled for every alias; the checkbox callback above ignores its
     * arguments.
     */
    @Override public boolean isStrategyEnabled(String alias) { return true; }

    // --- Layer1ActionMapper -----------------------------------------------------------------
    @Override
    public Layer1ActionsContainer getActionsContainer() {
        log("getActionsContainer -> registering ABDTA actions");
        // A raw Set holding one ActionHandler, which serves all thirteen ids declared on its
        // annotation.
        Set actions = new HashSet<>();
        actions.add(new ActionHandler());
        return new Layer1ActionsContainer(actions);
    }

    // Canonical instrument root of an alias; empty -> "UNKNOWN".
    private String rootFor(String alias) {
        // Objects.rootOf derives the instrument root from the alias; a blank result becomes the
        // shared key "UNKNOWN", so such objects still get a list and a file.
        String root = Objects.rootOf(alias);
        return root.isEmpty() ? "UNKNOWN" : root;
    }

    // Live object list of an instrument root, created on demand.
    private java.util.List<Objects.Drawing> objectsFor(String instrument) {
        // Returns the live list, creating and keeping an empty one on first lookup. Callers mutate
        // it directly, and painters see the change at their next rebuild.
        return objectsByInstrument.computeIfAbsent(instrument, i -> new java.util.concurrent.CopyOnWriteArrayList<>());
    }

    // Hotkey target: the active chart if it can draw and has a price, else the first such chart;
    // null if there is none.
    private ObjectPainter findChartUnderCursor() {
        ObjectPainter active = activePainter;
        // contains guards against a disposed painter still held in activePainter; a NaN lastPrice
        // means the pointer has not yet been over that chart.
        if (active != null && painters.contains(active) && active.canDraw() && !Double.isNaN(active.lastPrice)) {
            return active;
        }
        // Fallback in creation order: with two drawable charts and no usable active one, the
        // earlier painter is chosen.
        for (ObjectPainter p : painters) {
            if (p.canDraw() && !Double.isNaN(p.lastPrice)) return p;
        }
        return null;
    }

    /**
     * Fills in color and line style only where the object has none, so values set by the factory
     * survive; then adds, persists, repaints all charts and refreshes the objects window and
     * palette count, in that order.
     */
    private void addObject(String instrument, Objects.Drawing object, String via) {
        // Stamp the active palette color on new objects.
        if (object.color == null) {
            // getPaletteColor returns null when the palette color is blank; color then stays null
            // and colorFor later picks the type's configured color.
            String paletteColor = getPaletteColor();
            if (paletteColor != null) object.color = paletteColor;
        }
        // Apply the default line style unless it is SOLID.
        if (object.lineStyle == null && settings.defaultLineStyle != null
            && settings.defaultLineStyle != Objects.LineStyle.SOLID) {
            // A SOLID default leaves lineStyle null; lineStyleFor reads null as the current
            // default, so such objects follow later default changes, while objects stamped here
            // keep the style they were given.
            object.lineStyle = settings.defaultLineStyle;
        }
        // Added to the live list before saving, so the CSV written next includes the new object.
        objectsFor(instrument).add(object);
        saveObjects(instrument);
        repaintAll();
        refreshObjectsWindow(instrument);
        log("object ADDED " + object.type + " root=" + instrument + " top=" + object.top + " bottom=" + object.bottom
            + " createdNs=" + object.createdNs + " endNs=" + object.endNs
            + (object.text == null ? "" : " label=\"" + object.text + "\"") + " via=" + via + " (objects=" + objectsFor(instrument).size() + ")");
    }

    // Zone of the given type at the cursor price and time, sized by the settings.
    private void drawZoneAtCursor(Objects.Type zoneType) {
        // Uses the chart last hovered and the price and time its listener recorded, not the live
        // pointer position.
        ObjectPainter painter = findChartUnderCursor();
        if (painter == null) {
            log("drawZoneAtCursor " + zoneType + " ABORTED: no chart under cursor with a price yet");
            return;
        }
        // scale() is the chart's pips; 0 means the instrument reported no tick size.
        double tick = painter.scale();
        if (tick <= 0) {
            log("drawZoneAtCursor " + zoneType + " ABORTED: unknown tick size for " + painter.alias);
            return;
        }
        // The per-type tick count is picked whatever the mode; createZone receives both the pixel
        // and the tick settings and decides which to use.
        final int zoneTicks = zoneType == Objects.Type.SUPPORT ? settings.supportTicks : settings.resistanceTicks;
        // Nonzero here, because findChartUnderCursor returns only charts whose canDraw requires a
        // known pixel height and price height.
        double pricePerPixel = painter.pricePerPixel();
        boolean pixelMode = "px".equals(Settings.sizeModeName(settings.sizeMode));
        Objects.Drawing zone = Objects.createZone(settings.sizeMode, settings.sizeValue, zoneType,
            painter.lastPrice, pricePerPixel, tick, zoneTicks, painter.lastTime);
        // In pixel mode a zone with pixelSize 0 means createZone built a price band instead; the
        // flag only feeds the log line.
        boolean pxFallback = pixelMode && zone.pixelSize == 0;
        // Added under the chart's root, picking up the palette color and default style in
        // addObject.
        addObject(rootFor(painter.alias), zone, "hotkey/tool");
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
        if (painter == null || painter.scale() <= 0) {
            log("drawHLineAtCursor ABORTED: no chart under cursor with a price yet"); return;
        }
        // Like the other hotkeys, uses the price and time recorded by the chart's mouse listener.
        // Argument order here is price, pips, time.
        addObject(rootFor(painter.alias), Objects.createHLine(painter.lastPrice, painter.scale(), painter.lastTime), "hotkey");
    }

    // Vertical line at the cursor time.
    private void drawVLineAtCursor() {
        ObjectPainter painter = findChartUnderCursor();
        if (painter == null || painter.scale() <= 0) {
            log("drawVLineAtCursor ABORTED: no chart under cursor with a price yet"); return;
        }
        // A vertical line needs only a time, yet the pips check above still gates it.
        addObject(rootFor(painter.alias), Objects.createVLine(painter.lastTime), "hotkey");
    }

    // Ray at the cursor price and time.
    private void drawRayAtCursor() {
        ObjectPainter painter = findChartUnderCursor();
        if (painter == null || painter.scale() <= 0) {
            log("drawRayAtCursor ABORTED: no chart under cursor with a price yet"); return;
        }
        // Same argument order as createHLine: price, pips, time.
        addObject(rootFor(painter.alias), Objects.createRay(painter.lastPrice, painter.scale(), painter.lastTime), "hotkey");
    }

    // Up or down arrow at the cursor price and time.
    private void drawArrowAtCursor(boolean direction) {
        ObjectPainter painter = findChartUnderCursor();
        if (painter == null || painter.scale() <= 0) {
            log("drawArrowAtCursor up=" + direction + " ABORTED: no chart under cursor with a price yet"); return;
        }
        // Argument order differs from createHLine: direction, price, time, then pips.
        addObject(rootFor(painter.alias), Objects.createArrow(direction, painter.lastPrice, painter.lastTime, painter.scale()), "hotkey");
    }

    // Opens the note editor at the mouse pointer for the cursor price and time.
    private void noteAtCursor() {
        ObjectPainter painter = findChartUnderCursor();
        if (painter == null || painter.scale() <= 0) {
            log("noteAtCursor ABORTED: no chart under cursor with a price yet"); return;
        }
        java.awt.Point spot;
        try {
            // Screen coordinates of the pointer, where the editor dialog's top-left corner goes;
            // if MouseInfo cannot supply them the note is aborted with a log line.
            spot = java.awt.MouseInfo.getPointerInfo().getLocation();
        } catch (Exception e) {
            log("noteAtCursor ABORTED: pointer location unavailable (" + e + ")");
            return;
        }
        // null as the last argument means a new note rather than an edit.
        openNoteEditor(spot, painter, painter.lastPrice, painter.lastTime, null);
    }

    // Delete the most recently created object; no-op with a log if the list is empty.
    private void deleteLastObject() {
        ObjectPainter painter = findChartUnderCursor();
        if (painter == null) {
            log("deleteLastObject ABORTED: no chart under cursor"); return;
        }
        String instrument = rootFor(painter.alias);
        java.util.List<Objects.Drawing> local = objectsFor(instrument);
        // Objects.lastIndex chooses which object counts as last; a negative index means there is
        // nothing to delete.
        int idx = Objects.lastIndex(local);
        if (idx < 0) { log("deleteLastObject root=" + instrument + ": no objects (no-op)"); return; }
        Objects.Drawing removed = local.remove(idx);
        // Identity check: the selection is cleared when the removed object was the selected one,
        // and kept otherwise.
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
        String instrument = rootFor(painter.alias);
        java.util.List<Objects.Drawing> local = objectsFor(instrument);
        // Nearest by price to the chart's last cursor price; time is not passed to this lookup.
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
        String instrument = rootFor(painter.alias);
        // Wall-clock milliseconds, matching the deadline that placeShapes compares with
        // System.currentTimeMillis.
        long nowMs = System.currentTimeMillis();
        // One gate per root, created on first use. tryConfirm gets the current time and the window
        // length; its answer alone decides between wiping the list and arming.
        boolean confirmed = confirmGates.computeIfAbsent(instrument, k -> new Objects.ConfirmGate())
            .tryConfirm(nowMs, CONFIRM_WINDOW_MS);
        if (confirmed) {
            // Count taken before clearing, for the log line.
            int n = objectsFor(instrument).size();
            // Cleared in place, so the painters of this root find an empty list at the repaint
            // below.
            objectsFor(instrument).clear();
            setSelection((Objects.Drawing) null);
            saveObjects(instrument);
            // Removing the deadline and price drops the prompt at the repaint below.
            longValues.remove(instrument);
            armedPrices.remove(instrument);
            repaintAll();
            refreshObjectsWindow(instrument);
            log("deleteAllObjects CONFIRMED root=" + instrument + " (" + n + " objects wiped)");
        } else {
            // Arming records the prompt's price and a deadline 2500 ms ahead; placeShapes draws
            // the prompt while the clock is before that deadline.
            armedPrices.put(instrument, painter.lastPrice);
            longValues.put(instrument, nowMs + CONFIRM_WINDOW_MS);    // window end, for the painter
            repaintAll();
            log("deleteAllObjects ARMED root=" + instrument + " — press again within " + CONFIRM_WINDOW_MS + "ms to confirm");
            // Repaint once the confirm window has passed so the armed indicator goes away.
            javax.swing.Timer clearTimer =
                new javax.swing.Timer((int) (CONFIRM_WINDOW_MS + 150), e -> repaintAll());
            // One-shot: fires once, 150 ms after the deadline, so its rebuild finds the window
            // expired and the prompt disappears.
            clearTimer.setRepeats(false);
            clearTimer.start();
        }
    }

    /**
     * Full rebuild of every painter, including charts of other roots, since painters draw their
     * own root's list and the changed root is not passed in.
     */
    private void repaintAll() {
        for (ObjectPainter p : painters) p.rebuild();
    }

    // ---- palette tool selection ---------------------------------------------------

    private void selectTool(Tools.Tool tool) {
        // Any tool change ends the note being typed; setTool's return value, not the requested
        // tool, becomes the active tool.
        updateNoteEditor("tool-change");
        Tools.Tool newActive = toolState.setTool(tool);
        activeTool = newActive;
        // Removes a half-finished two-corner preview from every chart.
        invalidateOverlays();
        setSelection((Objects.Drawing) null);
        PaletteWindow localP = palette;
        // Queued refreshes are not needed here; this is reached from Swing handlers and the
        // palette buttons are updated directly.
        if (localP != null) localP.refreshToolButtons();
        log("palette: armed=" + newActive);
    }

    private void setSelection(Objects.Drawing object) {
        // Repeating the current selection returns at once; a change refreshes the palette's fill
        // and style controls, which depend on the selection through currentObjectMask and
        // currentLineStyle.
        if (selectedObject == object) return;
        selectedObject = object;
        refreshPalette2();
        log("selection -> " + (object == null ? "(none)" : object.type));
    }

    private void refreshPalette2() {
        PaletteWindow localP = palette;
        if (localP == null) return;
        // Queued on the EDT because the palette's Swing controls are updated.
        SwingUtilities.invokeLater(localP::refreshFillAndStyle);
    }

    // Object count of the active chart's instrument.
    private int countObjectsAtCursor() {
        // activePainter is the drawable chart the pointer was last over, so the badge counts that
        // chart's root; 0 before any chart has been hovered.
        ObjectPainter painter = activePainter;
        return painter == null ? 0 : objectsFor(painter.getRootLabel()).size();
    }

    private void refreshPaletteTools() {
        PaletteWindow localP = palette;
        if (localP == null) return;
        // refreshObjectsWindow calls this first, so the badge updates even when no objects window
        // exists.
        SwingUtilities.invokeLater(localP::refreshCount);
    }

    private int currentObjectMask() {
        // The selected object's type and whether the Buyers or Sellers tool is armed go to
        // Objects.activeMask. currentSetting and setCurrentSetting treat 0 as buyers, 1 as sellers
        // and any other value as the shared fill.
        Objects.Type selected = selectedObject == null ? null : selectedObject.type;
        Tools.Tool tool = toolState.getTool();
        return Objects.activeMask(selected, tool == Tools.Tool.BUYERS, tool == Tools.Tool.SELLERS);
    }

    // Objects CSV path for a root, e.g. "ESM6" -> objects-ESM6.csv
    private static Path objectsFile(String root) {
        // Characters outside letters, digits, underscore and hyphen become underscores, so
        // "ES.CME" gives objects-ES_CME.csv; roots differing only in replaced characters map to
        // the same file name.
        String r = root.replaceAll("[^A-Za-z0-9_-]", "_");
        return DATA_DIR.resolve("objects-" + r + ".csv");
    }

    /**
     * Screen width a new long or short position box covers; at 50,000,000 time units per pixel
     * that is 140 × 50,000,000 = 7,000,000,000.
     */
    static final int POSITION_WINDOW_PX = 140;
    static final long POSITION_WINDOW_FALLBACK_NANOS = 120_000_000_000L; // 2 minutes

    // ===================== Buttons & Panels =====================

    /** Current value of the active object type's per-type setting. */
    private int currentSetting() {
        // The stored value is normalized on read too, so an out-of-range value from the file is
        // shown in range.
        switch (currentObjectMask()) {
            case 0: return Settings.normalizeValue(settings.buyersFillOpacity);
            case 1: return Settings.normalizeValue(settings.sellersFillOpacity);
            default: return Settings.normalizeValue(settings.rectFillOpacity);
        }
    }

    /** Set the active object type's per-type setting, persist, and refresh. */
    private void setCurrentSetting(int value) {
        // Normalized before choosing the target, so the same value lands in whichever setting the
        // mask selects.
        int v = Settings.normalizeValue(value);
        switch (currentObjectMask()) {
            case 0: settings.buyersFillOpacity = v; break;
            case 1: settings.sellersFillOpacity = v; break;
            default: settings.rectFillOpacity = v; break;
        }
        // Persist, repaint, then resync the palette so the Fill % spinner shows the normalized
        // value.
        saveSettings();
        repaintAll();
        refreshPalette();
    }

    /** Arm a palette tool (or return to SELECT). */
    private void armTool(Tools.Tool tool) {
        // A tool change ends any active note edit.
        updateNoteEditor("tool-change");
        // lockTool is the sticky variant reached by a double-click; isLatched afterwards tells
        // whether the tool stays armed after placing.
        Tools.Tool next = toolState.lockTool(tool);
        activeTool = next;
        invalidateOverlays();
        // Switching tools drops any click-selection.
        setSelection(null);
        PaletteWindow p = palette;
        if (p != null) p.refreshToolButtons();
        log("palette: armed=" + next + (toolState.isLatched() ? " (STICKY)" : ""));
    }

    /**
     * Handle a canvas click while a palette tool is armed (not SELECT). Builds
     * the object at the clicked (price,time) using that tool. Returns true if the
     * click was consumed (tool not SELECT); false if the click should fall through
     * to the normal select/manipulate path.
     */
    private boolean handleArmedClick(ObjectPainter p, velox.api.layer1.layers.strategies.interfaces.CanvasMouseEvent event,
            double price, long time) {
        // Read before handleClick, so the switch below acts on the tool that was armed at the
        // click even if handleClick moves the state back to SELECT.
        Tools.Tool tool = toolState.getTool();
        if (tool == Tools.Tool.SELECT) return false;
        double scale = p.scale();
        // Without pips no object can be placed; the tool is disarmed and the click is still
        // consumed so it does not pan the chart.
        if (scale <= 0) {
            log("armed click " + tool + " ABORTED: unknown tick size for " + p.alias);
            selectTool(Tools.Tool.SELECT);
            return true;
        }
        String root = p.getRootLabel();
        // n comes from the tool state machine; the RECT and MEASURE branch treats 2 as the first
        // corner and 3 as the second.
        int n = toolState.handleClick(price, time);
        // Keep activeTool in sync with the state machine.
        activeTool = toolState.getTool();

        switch (tool) {
            case HLINE:
                // One-click tools build their object right away at the click's price and time; the
                // state machine has already decided whether the tool stays armed.
                addObject(root, Objects.createHLine(price, scale, time), "palette");
                break;
            case VLINE:
                addObject(root, Objects.createVLine(time), "palette");
                break;
            case RAY:
                addObject(root, Objects.createRay(price, scale, time), "palette");
                break;
            case RECT:
            case MEASURE:
                if (n == 2) {
                    // First corner captured: start a live preview rectangle from
                    // here, then wait for the second click.
                    p.updatePreview(price, time, price, time);
                    log("palette: " + tool + " corner 1 at " + price + "/" + time + " — click the second corner");
                } else if (n == 3) {
                    // The preview is removed before the finished object is added.
                    invalidateOverlays();
                    double p1 = toolState.getAnchorPrice();
                    long t1 = toolState.getAnchorTime();
                    // First corner from the tool state's anchor, second corner from this click.
                    Objects.Drawing d = createTwoCornerObject(tool, p1, t1, price, time, scale);
                    if (d != null) addObject(root, d, "palette");
                }
                break;
            case LONGPOS:
            case SHORTPOS: {
                // The position spans POSITION_WINDOW_PX pixels at the current zoom,
                // converted to time via timePerPixel; a fixed span when unknown.
                boolean isLong = (tool == Tools.Tool.LONGPOS);
                double tpp = p.timePerPixel();
                // At 50,000,000 per pixel the box spans 140 × 50,000,000 = 7,000,000,000; while
                // timePerPixel is unknown the fixed 120,000,000,000 span applies. Math.max keeps
                // the span at least 1.
                long endT = time + Math.max(1L, tpp > 0 ? (long) (POSITION_WINDOW_PX * tpp) : POSITION_WINDOW_FALLBACK_NANOS);
                // Stop and target distances come from the seed settings in points, handed to
                // Objects.position together with the pips.
                addObject(root,
                        Objects.position(isLong, price, settings.stopSeedPoints, settings.targetSeedPoints, time, endT, scale),
                        "palette");
                break;
            }
            case ARROWUP:
                addObject(root, Objects.createArrow(true, price, time, scale), "palette");
                break;
            case ARROWDOWN:
                addObject(root, Objects.createArrow(false, price, time, scale), "palette");
                break;
            case NOTE:
                // Open the note editor at the click's screen location.
                Point loc = null;
                // Prefers the click's own screen position; the pointer location is the fallback,
                // and with neither the note is aborted.
                try {
                    java.awt.event.MouseEvent se = event.sourceEvent;
                    if (se != null) loc = se.getLocationOnScreen();
                } catch (Exception ignored) {}
                if (loc == null) {
                    try { loc = java.awt.MouseInfo.getPointerInfo().getLocation(); } catch (Exception ignored) {}
                }
                if (loc != null) {
                    openNoteEditor(loc, p, price, time, null);
                } else {
                    log("palette: note click ABORTED — no screen location available");
                }
                break;
            case BUYERS:
                // One-click support zone at the cursor.
                drawZoneAtCursor(Objects.Type.SUPPORT);
                break;
            case SELLERS:
                drawZoneAtCursor(Objects.Type.RESISTANCE);
                break;
            case DELETE: {
                // Delete the object under the click. No hit -> no-op.
                java.util.List<Objects.Drawing> objs = objectsFor(root);
                // Eight pixels as price: at 0.25 price per pixel the tolerance is 8 × 0.25 = 2.0.
                double deletePriceTol = DEFAULT_ZONE_WIDTH * p.pricePerPixel();
                Objects.HitResult hit = Objects.hitTest(
                        objs, price, time, deletePriceTol, p.timeSlop(), p.pricePerPixel(), p.timePerPixel());
                // The index is rechecked against the current list size before removing.
                if (hit != null && hit.index < objs.size()) {
                    // Removed by index from the live list; the selection, file, charts and window
                    // are then brought in line.
                    Objects.Drawing d = objs.remove(hit.index);
                    // A deleted object can't stay highlighted.
                    if (selectedObject == d) setSelection(null);
                    saveObjects(root);
                    repaintAll();
                    refreshObjectsWindow(root);
                    log("object DELETED (palette tool) " + d.type + " root=" + root + " top=" + d.top + " (objects=" + objs.size() + ")");
                } else {
                    log("palette: delete click hit nothing (no-op)");
                }
                break;
            }
            default:
                break;
        }
        // Reflect the tool state in the palette, if one exists.
        PaletteWindow _cp = palette;
        // Refreshes the buttons after a consumed click, since a one-shot tool may have returned to
        // SELECT.
        if (_cp != null) _cp.refreshToolButtons();
        return true;
    }

    /** Build a two-click rectangle/measure object from the two corner clicks. */
    private Objects.Drawing createTwoCornerObject(Tools.Tool tool, double p1, long t1, double p2, long t2, double scale) {
        // RECT and MEASURE build an object; any other tool gives null and handleArmedClick then
        // skips addObject.
        switch (tool) {
            case RECT: {
                return Objects.rectangle(p1, t1, p2, t2, scale);
            }
            case MEASURE: {
                return Objects.measure(p1, t1, p2, t2, scale);
            }
            default:
                return null;
        }
    }

    /** Clear the live two-corner preview rectangle from every instrument's
     *  painter. */
    private void invalidateOverlays() {
        for (ObjectPainter p : painters) {
            // hidePreview returns at once on charts with no active preview.
            p.hidePreview();
        }
    }

    // ===================== File I/O =====================

    private void loadObjects(String root) {
        // Only load once per root
        if (!knownInstruments.add(root)) return;
        // A missing file is not an error: the root keeps its current list.
        try {
            Path f = objectsFile(root);
            if (!Files.exists(f)) return;
            // The file is parsed fully before the live list is touched, so a read or parse failure
            // leaves the list as it was.
            java.util.List<Objects.Drawing> loaded = Objects.fromCsv(
                Files.readAllLines(f, StandardCharsets.UTF_8));
            java.util.List<Objects.Drawing> objs = objectsFor(root);
            // clear then addAll replaces the list's contents with the file's objects.
            objs.clear();
            objs.addAll(loaded);
            log("loaded " + loaded.size() + " objects for root=" + root + " from " + f);
        } catch (Exception e) { log("loadObjects FAILED root=" + root + ": " + e); }
    }

    private void saveObjects(String root) {
        // Writes the whole list of the root on every call; a failure is logged and the in-memory
        // list is left unchanged.
        try {
            Files.createDirectories(DATA_DIR);
            Path f = objectsFile(root);
            // Write to a sibling temp file, then move it over the real file in a
            // single ATOMIC_MOVE.
            Path tmp = f.resolveSibling(f.getFileName() + ".tmp");
            java.util.List<Objects.Drawing> objs = objectsFor(root);
            // UTF-8 lines from Objects.toCsv, the encoding loadObjects reads back.
            Files.write(tmp, Objects.toCsv(objs), StandardCharsets.UTF_8);
            try {
                // ATOMIC_MOVE with REPLACE_EXISTING lets readers see either the old or the new
                // file instead of a partial write; the fallback below keeps saving on file systems
                // without atomic moves.
                Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException amne) {
                // Filesystem can't do atomic moves -- still write, just non-atomically.
                Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) { log("saveObjects FAILED root=" + root + ": " + e); }
    }

    private void loadSettings() {
        try {
            // A missing file, or any read or parse error, keeps the defaults set at field
            // initialization.
            if (!Files.exists(settingsFile)) return;
            java.util.Properties p = new java.util.Properties();
            try (java.io.InputStream in = Files.newInputStream(settingsFile)) { p.load(in); }
            settings = Settings.fromProperties(p);
        } catch (Exception e) { /* use defaults */ }
    }

    /** Mint a stable per-install id when none is stored yet. Random UUID only:
     *  nothing about the user or machine. Idempotent once set. */
    private void ensureInstallId() {
        try {
            // orEmpty maps null to empty, so both a missing and a blank id lead to a new one.
            if (Settings.orEmpty(settings.installId).isEmpty()) {
                settings.installId = java.util.UUID.randomUUID().toString();
                saveSettings();
                log("install id minted (first run)");
            }
        } catch (Exception e) { /* never fatal */ }
    }

    /**
     * Reads the current file, lets writeTo set this instance's values onto it and writes it back,
     * so keys that writeTo does not set keep their values from the file.
     */
    private void saveSettings() {
        // Reload the current on-disk file, apply this instance's settings onto it,
        // and write it back; atomic write via a sibling temp + move.
        try {
            // One reference for the whole write, even if the field is replaced meanwhile.
            Settings sn = settings;
            java.util.Properties p = new java.util.Properties();
            // A file that cannot be read is ignored; the current settings are then written without
            // its other keys.
            try {
                if (Files.exists(settingsFile)) {
                    try (java.io.InputStream in = Files.newInputStream(settingsFile)) {
                        p.load(in);
                    }
                }
            } catch (Exception ignored) { }
            sn.writeTo(p);
            Files.createDirectories(DATA_DIR);
            // Temp file beside the target, so the move stays within one directory.
            Path tmp = settingsFile.resolveSibling(settingsFile.getFileName() + ".tmp");
            try (java.io.OutputStream out = Files.newOutputStream(tmp)) {
                // Properties.store writes the header comment and a timestamp line before the
                // entries.
                p.store(out, "A Better Drawing Tool settings");
            }
            // Same atomic-then-plain move as saveObjects.
            try {
                Files.move(tmp, settingsFile, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException amne) {
                Files.move(tmp, settingsFile, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) { /* best effort */ }
    }

    // ===================== GUI =====================

    @Override
    public velox.gui.StrategyPanel[] getCustomGuiFor(String alias, String name) {
        // A new panel for each call, built from the current settings.
        return new velox.gui.StrategyPanel[] { buildStrategyPanel() };
    }

    private velox.gui.StrategyPanel buildStrategyPanel() {
        velox.gui.StrategyPanel panel = new velox.gui.StrategyPanel("A Better Drawing Tool");
        panel.setLayout(new javax.swing.BoxLayout(panel, javax.swing.BoxLayout.Y_AXIS));

        panel.add(buildTabs());

        return panel;
    }

    /** The settings, organized by purpose across labeled tabs (Drawing /
     *  Zones / Scheduled / Window / About). */
    private javax.swing.JTabbedPane buildTabs() {
        // buildTabs is also used by both drawing-settings dialogs, so each dialog gets its own
        // controls bound to the same settings object.
        javax.swing.JTabbedPane tabs = new javax.swing.JTabbedPane();
        tabs.setAlignmentX(0f);
        tabs.addTab("Drawing", wrapInScroll(buildDrawingTab()));
        tabs.addTab("Zones", wrapInScroll(buildZonesTab()));
        tabs.addTab("Scheduled", wrapInScroll(buildScheduledTab()));
        tabs.addTab("Window", wrapInScroll(buildWindowTab()));
        tabs.addTab("About", wrapInScroll(buildAboutTab()));
        // Preferred size 420 × 560; the scroll wrappers handle pages taller than that.
        tabs.setPreferredSize(new java.awt.Dimension(420, 560));
        return tabs;
    }

    /** Wrap a tab so any content that exceeds the tab area gets its own
     *  vertical scrollbar. */
    private javax.swing.JComponent wrapInScroll(javax.swing.JComponent page) {
        // No horizontal scrollbar: rows wider than the tab are clipped rather than scrolled
        // sideways.
        javax.swing.JScrollPane scroll = new javax.swing.JScrollPane(page,
                javax.swing.JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setBorder(javax.swing.BorderFactory.createEmptyBorder());
        // 16 px per scroll-arrow or wheel step.
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        return scroll;
    }

    /** A BoxLayout page for one tab. */
    private javax.swing.JPanel newTabPanel() {
        javax.swing.JPanel p = new javax.swing.JPanel();
        p.setLayout(new javax.swing.BoxLayout(p, javax.swing.BoxLayout.Y_AXIS));
        p.setBorder(javax.swing.BorderFactory.createEmptyBorder(8, 10, 8, 10));
        return p;
    }

    /** Drawing tab: drawing tools and behavior. */
    private javax.swing.JPanel buildDrawingTab() {
        javax.swing.JPanel p = newTabPanel();
        p.add(createSectionHeader("Drawing tools"));
        addLineStyleSettings(p);
        addDrawingSettings(p);
        p.add(javax.swing.Box.createVerticalStrut(6));
        p.add(createSectionHeader("Behavior"));
        addTooltipSettings(p);
        return p;
    }

    /** Zones tab: buyers/sellers zone settings. */
    private javax.swing.JPanel buildZonesTab() {
        javax.swing.JPanel p = newTabPanel();
        p.add(createSectionHeader("Zones (Buyers / Sellers)"));
        addZoneSettings(p);
        addColorSettings(p);
        return p;
    }

    /** Scheduled tab: recurring daily vertical lines in chosen timezones. */
    private javax.swing.JPanel buildScheduledTab() {
        javax.swing.JPanel p = newTabPanel();
        p.add(createSectionHeader("Scheduled vertical lines"));
        p.add(createNoteLabel("Auto-drawn at a set time every trading day, in the chosen"));
        p.add(createNoteLabel("timezone (DST-correct). Vertical lines only."));
        p.add(javax.swing.Box.createVerticalStrut(6));
        // Editable copy parsed from the settings string; save formats it back into
        // settings.scheduledLines, so the string stays the stored form.
        java.util.ArrayList<com.calnera.bookmap.abdta.ScheduledLines.Line> list =
                new java.util.ArrayList<>(com.calnera.bookmap.abdta.ScheduledLines.parse(settings.scheduledLines));
        javax.swing.JPanel rows = new javax.swing.JPanel();
        rows.setLayout(new javax.swing.BoxLayout(rows, javax.swing.BoxLayout.Y_AXIS));
        rows.setAlignmentX(0f);
        rows.setOpaque(false);
        // Runs after each edit: the list is formatted into settings, the file is saved and the
        // charts are repainted.
        Runnable save = () -> {
            settings.scheduledLines = com.calnera.bookmap.abdta.ScheduledLines.format(list);
            saveSettings();
            repaintAll();
        };
        // Held in a one-element array so the lambda can pass itself to each row; a row's remove
        // button calls it to redraw the list.
        final Runnable[] rebuild = new Runnable[1];
        rebuild[0] = () -> {
            rows.removeAll();
            if (list.isEmpty()) {
                rows.add(createNoteLabel("No scheduled lines yet — click “Add line”."));
            }
            // Rows get their index at build time; after removing row 1 of 3 the rebuild gives the
            // two survivors indexes 0 and 1.
            for (int i = 0; i < list.size(); i++) {
                rows.add(buildScheduleRow(list, i, save, rebuild[0]));
                rows.add(javax.swing.Box.createVerticalStrut(4));
            }
            rows.revalidate();
            rows.repaint();
        };
        rebuild[0].run();
        p.add(rows);
        p.add(javax.swing.Box.createVerticalStrut(6));
        javax.swing.JButton add = new javax.swing.JButton("Add line");
        add.setFocusable(false);
        add.setAlignmentX(0f);
        add.addActionListener(e -> {
            // New lines default to 09:30 in America/New_York, enabled.
            list.add(new com.calnera.bookmap.abdta.ScheduledLines.Line("09:30", "America/New_York", true));
            save.run();
            rebuild[0].run();
        });
        p.add(add);
        return p;
    }

    /** One scheduled-line row: [x] HH:mm [ZONE dd] [style dd] [width] [color] [×]. */
    private javax.swing.JComponent buildScheduleRow(
            java.util.List<com.calnera.bookmap.abdta.ScheduledLines.Line> list, int idx,
            Runnable save, Runnable rebuild) {
        // The row edits this Line object in place; list and idx are used by the remove button.
        com.calnera.bookmap.abdta.ScheduledLines.Line row = list.get(idx);
        javax.swing.JPanel line = new javax.swing.JPanel();
        line.setLayout(new javax.swing.BoxLayout(line, javax.swing.BoxLayout.X_AXIS));
        line.setOpaque(false);
        line.setAlignmentX(0f);
        line.setBorder(javax.swing.BorderFactory.createEmptyBorder(2, 0, 2, 0));

        javax.swing.JCheckBox on = new javax.swing.JCheckBox("", row.enabled);
        on.setOpaque(false);
        setTooltip(on, "Draw this scheduled line");
        // save.run formats the whole list into settings, saves and repaints after each edit.
        on.addActionListener(e -> { row.enabled = on.isSelected(); save.run(); });
        line.add(on);

        javax.swing.JTextField time = new javax.swing.JTextField(row.time, 5);
        time.setMaximumSize(new java.awt.Dimension(56, 24));
        setTooltip(time, "Time of day, 24-hour HH:mm (e.g. 09:30)");
        // Accepted when ScheduledLines.parseTime parses it; an entry it rejects reverts to the
        // stored time. Runs on Enter and on focus loss.
        Runnable commit = () -> {
            String t = time.getText().trim();
            if (com.calnera.bookmap.abdta.ScheduledLines.parseTime(t) != null) {
                row.time = t;
                save.run();
            } else {
                time.setText(row.time); // revert an invalid/partial entry
            }
        };
        time.addActionListener(e -> commit.run());
        time.addFocusListener(new java.awt.event.FocusAdapter() {
            @Override public void focusLost(java.awt.event.FocusEvent e) { commit.run(); }
        });
        line.add(javax.swing.Box.createHorizontalStrut(4));
        line.add(time);

        javax.swing.JComboBox<String> zone = new javax.swing.JComboBox<>(
                new String[] { "ET", "CT", "UTC", "Local" });
        // The short labels are parallel to TIME_ZONES; indexOfTimezone maps the stored id to its
        // index, and an unknown id shows as the first entry.
        zone.setSelectedIndex(indexOfTimezone(row.zone));
        zone.setMaximumSize(new java.awt.Dimension(64, 24));
        setTooltip(zone, "Timezone the time is interpreted in (DST-correct)");
        zone.addActionListener(e -> {
            // Stores the full zone id, not the short label.
            row.zone = TIME_ZONES[zone.getSelectedIndex()];
            save.run();
        });
        line.add(javax.swing.Box.createHorizontalStrut(4));
        line.add(zone);

        javax.swing.JComboBox<String> style = new javax.swing.JComboBox<>(lineStyleNames);
        // A null style is shown as Solid.
        style.setSelectedIndex(indexOfLineStyle(row.style == null ? Objects.LineStyle.SOLID : row.style));
        style.setMaximumSize(new java.awt.Dimension(108, 24));
        setTooltip(style, "Line style for this scheduled line");
        style.addActionListener(e -> {
            Objects.LineStyle chosen = LINE_STYLES[style.getSelectedIndex()];
            // Solid is stored as null, matching how null is read back above and in placeTexts.
            row.style = chosen == Objects.LineStyle.SOLID ? null : chosen;
            save.run();
        });
        line.add(javax.swing.Box.createHorizontalStrut(4));
        line.add(style);

        javax.swing.JSpinner width = new javax.swing.JSpinner(
                new javax.swing.SpinnerNumberModel(clamp(row.width, 0, 3), 0, 3, 1));
        width.setMaximumSize(new java.awt.Dimension(48, 24));
        setTooltip(width, "Line width in px (0 = use the global Line width)");
        width.addChangeListener(e -> {
            row.width = (Integer) width.getValue();
            save.run();
        });
        line.add(javax.swing.Box.createHorizontalStrut(4));
        line.add(width);

        line.add(javax.swing.Box.createHorizontalStrut(4));
        line.add(createColorButton("Scheduled line color",
                () -> {
                    // A row without a valid color shows a fixed fallback color; picking one stores
                    // the chosen hex on the row.
                    String hex = com.calnera.bookmap.abdta.ScheduledLines.normalizeColor(
                            row.color == null ? "" : row.color);
                    return hex.isEmpty() ? "#9aa0b4" : hex;
                },
                hex -> { row.color = hex; save.run(); }));

        javax.swing.JButton remove = new javax.swing.JButton("\u00d7");
        remove.setFocusable(false);
        remove.setMargin(new java.awt.Insets(0, 6, 0, 6));
        remove.setMaximumSize(new java.awt.Dimension(28, 24));
        setTooltip(remove, "Remove this scheduled line");
        remove.addActionListener(e -> {
            // The bounds check guards against a stale index; the list is rebuilt right after, so
            // indexes match again.
            if (idx >= 0 && idx < list.size()) list.remove(idx);
            save.run();
            rebuild.run();
        });
        line.add(javax.swing.Box.createHorizontalStrut(6));
        line.add(remove);

        line.add(javax.swing.Box.createHorizontalGlue());
        // Rows stretch horizontally but stay at most 28 px tall in the BoxLayout.
        line.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, 28));
        return line;
    }

    /**
     * Case-insensitive match against TIME_ZONES; unknown or null input gives 0.
     */
    static int indexOfTimezone(String tz) {
        for (int i = 0; i < TIME_ZONES.length; i++) {
            if (TIME_ZONES[i].equalsIgnoreCase(tz)) return i;
        }
        return 0;
    }

    /** Window tab: the floating palette settings and the one-shot update check. */
    private javax.swing.JPanel buildWindowTab() {
        javax.swing.JPanel p = newTabPanel();
        p.add(createSectionHeader("Windows"));
        addPaletteSettings(p);
        p.add(javax.swing.Box.createVerticalStrut(8));
        p.add(createSectionHeader("Updates"));
        javax.swing.JCheckBox upd = new javax.swing.JCheckBox(
                "Check for updates on start (a single version check, nothing is sent)",
                settings.updateCheckEnabled);
        // Unticking stops future checks; a check already started keeps running.
        upd.addActionListener(e -> {
            settings.updateCheckEnabled = upd.isSelected();
            saveSettings();
            log("checkUpdates -> " + upd.isSelected());
            // One automatic check as soon as the user opts in.
            if (upd.isSelected()) startUpdateCheck();
        });
        upd.setAlignmentX(0f);
        p.add(upd);
        return p;
    }

    /** About tab: version, with the update-available notice surfaced when a
     *  newer version is known, and usage hints. */
    private javax.swing.JPanel buildAboutTab() {
        javax.swing.JPanel p = newTabPanel();
        p.add(createLabel("A Better Drawing Tool v" + VERSION));
        // The notice appears if the check finished before this tab was built; the tab is not
        // rebuilt when the check finishes later.
        if (latestVersion != null) p.add(createUpdateLabel());
        p.add(createLabel("Draw from the floating tool palette, or bind hotkeys in"));
        p.add(createLabel("Bookmap Settings → Hotkeys (Addons → A Better Drawing Tool)."));
        p.add(javax.swing.Box.createVerticalStrut(6));
        addLicenseSettings(p);
        return p;
    }

    /**
     * Pixel height and the two tick counts are enabled according to the size mode chosen in the
     * combo.
     */
    private void addZoneSettings(JComponent panel) {
        // Range 4..100 px; createIntSpinner clamps the stored value before building the model.
        JSpinner heightPxSpinner = createIntSpinner(settings.sizeValue, 4, 100, v -> {
            settings.sizeValue = v;
            saveSettings();
        });
        JSpinner buyersTicksSpinner = createIntSpinner(settings.supportTicks, 1, 500, v -> {
            settings.supportTicks = v; saveSettings();
        });
        JSpinner sellersTicksSpinner = createIntSpinner(settings.resistanceTicks, 1, 500, v -> {
            settings.resistanceTicks = v; saveSettings();
        });
        JComboBox<String> modeBox = new JComboBox<>(new String[]{
                "Fixed pixels (same size at any zoom)", "Fixed ticks (price band)"});
        // Any stored mode other than "ticks" selects the pixel entry.
        modeBox.setSelectedIndex("ticks".equals(settings.sizeMode) ? 1 : 0);
        modeBox.setMaximumSize(new Dimension(260, 26));
        Runnable applyEnabled = () -> {
            boolean px = "px".equals(settings.sizeMode);
            heightPxSpinner.setEnabled(px);
            buyersTicksSpinner.setEnabled(!px);
            sellersTicksSpinner.setEnabled(!px);
        };
        // Applied once so the initial enabled state matches the stored mode.
        applyEnabled.run();
        modeBox.addActionListener(e -> {
            // The combo writes the mode string itself, then re-applies the enabled state.
            settings.sizeMode = (modeBox.getSelectedIndex() == 1) ? "ticks" : "px";
            saveSettings(); applyEnabled.run();
        });
        panel.add(createLabeledRow("Zone sizing:", modeBox));
        panel.add(createLabeledRow("Zone height (px):", heightPxSpinner));
        panel.add(createLabeledRow("Buyers zone height (ticks):", buyersTicksSpinner));
        panel.add(createLabeledRow("Sellers zone height (ticks):", sellersTicksSpinner));
        // Opacity spinners run 5..100 and repaint at once so the chart shows the change.
        panel.add(createLabeledRow("Buyers fill opacity (%):", createIntSpinner(settings.buyersFillOpacity, 5, 100, v -> {
            settings.buyersFillOpacity = v; saveSettings(); repaintAll();
        })));
        panel.add(createLabeledRow("Sellers fill opacity (%):", createIntSpinner(settings.sellersFillOpacity, 5, 100, v -> {
            settings.sellersFillOpacity = v; saveSettings(); repaintAll();
        })));
        JCheckBox borderLines = new JCheckBox("Draw outline around zones", settings.zoneOutline);
        borderLines.addActionListener(e -> { settings.zoneOutline = borderLines.isSelected(); saveSettings(); repaintAll(); });
        JPanel borderRow = new JPanel();
        borderRow.setLayout(new BoxLayout(borderRow, BoxLayout.X_AXIS));
        borderRow.setOpaque(false);
        borderRow.add(borderLines);
        borderRow.add(Box.createHorizontalStrut(6));
        // The outline color also serves the hover strips, corner markers and selected-note
        // outline, through backgroundColor.
        borderRow.add(createColorButton("Outline color", () -> settings.zoneOutlineColor, c -> {
            settings.zoneOutlineColor = c; saveSettings(); repaintAll();
        }));
        borderRow.add(Box.createHorizontalGlue());
        borderRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(borderRow);
    }

    private void addColorSettings(JComponent panel) {
        panel.add(createColorRow("Buyers color:", () -> settings.buyersColor, c -> {
            settings.buyersColor = c; saveSettings(); repaintAll();
        }));
        panel.add(createColorRow("Sellers color:", () -> settings.sellersColor, c -> {
            settings.sellersColor = c; saveSettings(); repaintAll();
        }));
    }

    private void addDrawingSettings(JComponent panel) {
        panel.add(createColorRow("H-Line color:", () -> settings.hLineColor, c -> {
            settings.hLineColor = c; saveSettings(); repaintAll();
        }));
        JCheckBox hPriceBox = new JCheckBox("Show price label on H-Lines (right edge)", settings.hLinePriceLabel);
        hPriceBox.addActionListener(e -> { settings.hLinePriceLabel = hPriceBox.isSelected(); saveSettings(); repaintAll(); });
        hPriceBox.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(hPriceBox);
        panel.add(createColorRow("Ray color:", () -> settings.rayColor, c -> {
            settings.rayColor = c; saveSettings(); repaintAll();
        }));
        panel.add(createColorRow("Rectangle color:", () -> settings.rectColor, c -> {
            settings.rectColor = c; saveSettings(); repaintAll();
        }));
        // Also resyncs the palette, whose Fill % spinner shows this setting when no zone is
        // selected or armed.
        panel.add(createLabeledRow("Fill opacity — rect / measure / position (%):", createIntSpinner(settings.rectFillOpacity, 5, 100, v -> {
            settings.rectFillOpacity = v; saveSettings(); repaintAll(); refreshPalette();
        })));
        panel.add(createColorRow("Note text color:", () -> settings.noteTextColor, c -> {
            settings.noteTextColor = c; saveSettings(); repaintAll();
        }));
        panel.add(createColorRow("Note box color:", () -> settings.noteBoxColor, c -> {
            settings.noteBoxColor = c; saveSettings(); repaintAll();
        }));
        panel.add(createLabeledRow("Note text size (pt):", createIntSpinner(settings.noteTextSize, 8, 36, v -> {
            settings.noteTextSize = v; saveSettings(); repaintAll(); refreshPalette();
        })));
        // Global line width.
        panel.add(createLabeledRow("Line width (px):", createIntSpinner(settings.lineWidth, 1, 3, v -> {
            // Range 1..3 px; the palette's Width spinner is resynced to match.
            settings.lineWidth = v; saveSettings(); repaintAll(); refreshPalette();
        })));
        // $ per point: auto from the symbol, or an explicit manual override below.
        JCheckBox autoDollars = new JCheckBox("Auto-detect $/point from the symbol", settings.autoDetectDollars);
        // Changes what getConfiguredValue returns, so the measure and position readouts are
        // repainted.
        autoDollars.addActionListener(e -> { settings.autoDetectDollars = autoDollars.isSelected(); saveSettings(); repaintAll(); log("autoDetectDollarsPerPoint -> " + autoDollars.isSelected()); });
        autoDollars.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(autoDollars);
        // 0..100000 in steps of 0.25; the value is normalized before storing.
        panel.add(createLabeledRow("$ per point (manual override):", createDoubleSpinner(settings.dollarsPerPoint, 0.0, 100000.0, 0.25, v -> {
            settings.dollarsPerPoint = Settings.normalizeDollarsPerPoint(v);
            saveSettings(); repaintAll();
        })));
        // Position stop / target seed defaults.
        panel.add(createLabeledRow("Position stop seed (points):", createDoubleSpinner(settings.stopSeedPoints, 0.0, 100000.0, 0.25, v -> {
            // normalizeSeed receives the previous value as its second argument.
            settings.stopSeedPoints = Settings.normalizeSeed(v, settings.stopSeedPoints); saveSettings();
        })));
        panel.add(createLabeledRow("Position target seed (points):", createDoubleSpinner(settings.targetSeedPoints, 0.0, 100000.0, 0.25, v -> {
            settings.targetSeedPoints = Settings.normalizeSeed(v, settings.targetSeedPoints); saveSettings();
        })));
    }

    private void addLineStyleSettings(JComponent panel) {
        JComboBox<String> styleBox = new JComboBox<>(lineStyleNames);
        // Shows the selected object's style when there is one, otherwise the default.
        styleBox.setSelectedIndex(indexOfLineStyle(currentLineStyle()));
        styleBox.setMaximumSize(new Dimension(180, 26));
        // Applies to the selected object when there is one, otherwise sets the default.
        styleBox.addActionListener(e -> setLineStyle(LINE_STYLES[styleBox.getSelectedIndex()]));
        panel.add(createLabeledRow("Line style:", styleBox));
    }

    /** Index of a LineStyle in {@link #LINE_STYLES} (falls back to Solid). */
    static int indexOfLineStyle(Objects.LineStyle s) {
        // Identity match on the enum; null or an unlisted style gives 0, which is Solid.
        for (int i = 0; i < LINE_STYLES.length; i++) {
            if (LINE_STYLES[i] == s) return i;
        }
        return 0;
    }

    /** Line style the Line-style combo reflects: the selected object's own
     *  style, otherwise the global default. */
    private Objects.LineStyle currentLineStyle() {
        Objects.Drawing sel = selectedObject;
        if (sel != null) {
            // A selected object without its own style shows the default, falling back to Solid.
            Objects.LineStyle own = sel.lineStyle != null ? sel.lineStyle : (settings.defaultLineStyle != null ? settings.defaultLineStyle : Objects.LineStyle.SOLID);
            return own;
        }
        return settings.defaultLineStyle != null ? settings.defaultLineStyle : Objects.LineStyle.SOLID;
    }

    /**
     * Apply a line style: to the selected object when there is one,
     * otherwise as the default for newly-drawn objects.
     */
    private void setLineStyle(Objects.LineStyle style) {
        // null is treated as Solid.
        if (style == null) style = Objects.LineStyle.SOLID;
        Objects.Drawing sel = selectedObject;
        if (sel != null) {
            // Solid over a Solid default is stored as null.
            sel.lineStyle = (style == Objects.LineStyle.SOLID
                    && (settings.defaultLineStyle == null
                        || settings.defaultLineStyle == Objects.LineStyle.SOLID))
                    ? null : style;
            // The object is saved under the active chart's root; with no active chart the change
            // stays in memory until another save of that root.
            String root = activePainter != null ? activePainter.getRootLabel() : null;
            if (root != null) saveObjects(root);
        } else {
            // With nothing selected the style becomes the default for new objects and for objects
            // whose style is null.
            settings.defaultLineStyle = style;
            saveSettings();
        }
        repaintAll();
        // Resyncs the palette's style combo, which may not be the control that made the change.
        refreshPalette();
        log("line style -> " + style + (sel != null ? " (selected obj)" : " (global default)"));
    }

    private void addPaletteSettings(JComponent panel) {
        // Paired checkboxes: one for the tool palette window, one for the
        // objects list window; each shows or hides its window on toggle.
        JCheckBox palette = new JCheckBox("Show tool palette", settings.showPaletteOnStart);
        palette.addActionListener(e -> {
            settings.showPaletteOnStart = palette.isSelected();
            saveSettings();
            // The checkbox both stores the start-up option and shows or hides the window right
            // away.
            if (palette.isSelected()) showPalette(); else hidePalette("settings checkbox");
        });
        palette.setAlignmentX(Component.LEFT_ALIGNMENT);
        JCheckBox objects = new JCheckBox("Show objects window", settings.showObjectsWindowOnStart);
        objects.addActionListener(e -> {
            settings.showObjectsWindowOnStart = objects.isSelected();
            saveSettings();
            if (objects.isSelected()) { ObjectPainter p = findChartUnderCursor(); showObjectsWindow(p != null ? p.getRootLabel() : null); }
            else hideObjectsWindow("settings checkbox");
        });
        objects.setAlignmentX(Component.LEFT_ALIGNMENT);

        // Direct "Open" buttons that also tick the matching checkbox.
        JButton openPalette = new JButton("Open tool palette");
        openPalette.setFocusable(false);
        openPalette.addActionListener(e -> {
            // setSelected on a JCheckBox fires no action event, so the palette is shown here
            // directly rather than through the checkbox listener.
            settings.showPaletteOnStart = true;
            saveSettings();
            palette.setSelected(true);
            showPalette();
        });
        openPalette.setAlignmentX(Component.LEFT_ALIGNMENT);
        JButton openObjects = new JButton("Open objects window");
        openObjects.setFocusable(false);
        openObjects.addActionListener(e -> {
            settings.showObjectsWindowOnStart = true;
            saveSettings();
            objects.setSelected(true);
            // The window opens on the root of the chart under the cursor, or keeps its current
            // root when there is none.
            ObjectPainter p = findChartUnderCursor();
            showObjectsWindow(p != null ? p.getRootLabel() : null);
        });
        openObjects.setAlignmentX(Component.LEFT_ALIGNMENT);

        panel.add(openPalette);
        panel.add(openObjects);
        panel.add(Box.createVerticalStrut(6));
        panel.add(palette);
        panel.add(objects);
        panel.add(Box.createVerticalStrut(6));
        panel.add(createNoteLabel("The palette shows a live object-count badge; both"));
        panel.add(createNoteLabel("windows remember their size + position across restarts."));
    }

    private void addTooltipSettings(JComponent panel) {
        JCheckBox showTips = new JCheckBox("Show tooltips (wrapped hints on the palette + controls)", settings.showTooltips);
        showTips.addActionListener(e -> {
            settings.showTooltips = showTips.isSelected();
            saveSettings();
            log("showTooltips -> " + showTips.isSelected());
            PaletteWindow window = palette;
            // Re-applies the tool button tooltips so the switch takes effect on the palette; other
            // controls keep the tooltip set when they were built.
            if (window != null) window.refreshSwatches();
        });
        showTips.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(showTips);
    }

    private void addHeader(JComponent panel) {
        panel.add(createNoteLabel("A Better Drawing Tool v0.2.8B — by CHARTWORK.EXAMPLE"));
        panel.add(createWebsiteLink());
    }

    /** Clickable website link (AWT Desktop, fail-soft). */
    private JLabel createWebsiteLink() {
        final String url = "https://chartwork.example/";
        JLabel link = createNoteLabel("chartwork.example");
        // Without desktop browsing support the link stays plain text.
        if (Desktop.isDesktopSupported()) {
            link.setForeground(new Color(98, 176, 255));
            link.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setTooltip(link, "Open " + url + " in your browser");
            link.addMouseListener(new MouseAdapter() {
                @Override public void mouseClicked(MouseEvent e) {
                    try {
                        Desktop.getDesktop().browse(new URI(url));
                        log("About: opened " + url);
                    } catch (Exception ignored) { }
                }
            });
        }
        return link;
    }

    /** Status line for the update check. */
    private String updateStatusText() {
        // Text depends on the setting and on whether a newer version is known.
        if (!settings.updateCheckEnabled) {
            return "Update check: OFF (no network — turn on below).";
        }
        if (latestVersion != null) {
            return "Update check: v" + latestVersion + " available — chartwork.example.";
        }
        return "Update check: ON (checks chartwork.example once per session; nothing is sent).";
    }

    /** About / License / Update-check / Disclaimer section. */
    private void addLicenseSettings(JComponent panel) {
        panel.add(createSectionHeader("About · License · Disclaimer"));
        panel.add(createNoteLabel("A Better Drawing Tool v0.2.8B · Beta · Free — by CHARTWORK.EXAMPLE"));
        panel.add(createNoteLabel(updateStatusText()));
        panel.add(Box.createVerticalStrut(4));
        panel.add(createNoteLabel("License: free to use, as-is, with no warranty of any kind."));
        panel.add(createNoteLabel("© CHARTWORK.EXAMPLE. Not for resale or redistribution."));
        panel.add(Box.createVerticalStrut(4));
        panel.add(createNoteLabel("Usage: open the floating palette, arm a tool, click the chart."));
        panel.add(createNoteLabel("Drawings are saved per instrument and persist across restarts."));
        panel.add(Box.createVerticalStrut(4));
        // The fixed-width HTML div makes the long disclaimer wrap at 300 px.
        JLabel disclaimer = createNoteLabel(
                "<html><div style='width:300px'>Risk disclaimer: this tool is provided for informational "
                        + "and educational purposes only. It is NOT financial advice. Trading involves "
                        + "substantial risk of loss. You are solely responsible for your own decisions."
                        + "</div></html>");
        disclaimer.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(disclaimer);
        panel.add(Box.createVerticalStrut(4));
        panel.add(createWebsiteLink());
    }

    /** Small bold section header label. */
    private static JLabel createSectionHeader(String text) {
        JLabel l = createLabel(text);
        l.setForeground(new Color(150, 154, 162));
        // deriveFont(int, float) sets both style and size.
        l.setFont(l.getFont().deriveFont(Font.BOLD, 10.5f));
        return l;
    }

    private static JLabel createLabel(String text) {
        JLabel l = new JLabel(text);
        l.setAlignmentX(Component.LEFT_ALIGNMENT);
        return l;
    }

    private static JLabel createNoteLabel(String text) {
        JLabel l = createLabel(text);
        l.setForeground(new Color(140, 144, 150));
        l.setFont(l.getFont().deriveFont(Font.PLAIN, Math.max(9f, l.getFont().getSize2D() - 2f)));
        return l;
    }

    private static JSpinner createIntSpinner(int value, int min, int max, IntConsumer onChange) {
        SpinnerNumberModel model = new SpinnerNumberModel(clamp(value, min, max), min, max, 1);
        JSpinner spinner = new JSpinner(model);
        spinner.setMaximumSize(new Dimension(80, 26));
        // Commit on valid edit so typed values apply without needing Enter.
        JComponent editor = spinner.getEditor();
        if (editor instanceof JSpinner.DefaultEditor) {
            JFormattedTextField textField = ((JSpinner.DefaultEditor) editor).getTextField();
            if (textField.getFormatter() instanceof DefaultFormatter) {
                ((DefaultFormatter) textField.getFormatter()).setCommitsOnValidEdit(true);
            }
        }
        spinner.addChangeListener(e -> onChange.accept((Integer) spinner.getValue()));
        return spinner;
    }

    private static JSpinner createDoubleSpinner(double value, double min, double max, double step, DoubleConsumer onChange) {
        double clamped = Math.max(min, Math.min(max, value));
        SpinnerNumberModel model = new SpinnerNumberModel(clamped, min, max, step);
        JSpinner spinner = new JSpinner(model);
        spinner.setMaximumSize(new Dimension(90, 26));
        JComponent editor = spinner.getEditor();
        if (editor instanceof JSpinner.DefaultEditor) {
            JFormattedTextField textField = ((JSpinner.DefaultEditor) editor).getTextField();
            if (textField.getFormatter() instanceof DefaultFormatter) {
                ((DefaultFormatter) textField.getFormatter()).setCommitsOnValidEdit(true);
            }
        }
        spinner.addChangeListener(e -> onChange.accept(((Number) spinner.getValue()).doubleValue()));
        return spinner;
    }

    private static JPanel createLabeledRow(String labelText, JComponent component) {
        JPanel row = new JPanel();
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        row.setOpaque(false);
        row.add(createLabel(labelText));
        row.add(Box.createHorizontalStrut(6));
        row.add(component);
        row.add(Box.createHorizontalGlue());
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        return row;
    }

    private JButton createColorButton(String title, Supplier<String> get, Consumer<String> set) {
        JButton button = new JButton();
        button.setMaximumSize(new Dimension(100, 26));
        button.setFocusable(false);
        button.setToolTipText("Click to choose a color");
        Runnable refresh = () -> {
            Color color = parseHexColor(get.get());
            if (color == null) color = Color.GRAY;
            button.setBackground(color);
            button.setOpaque(true);
            button.setBorderPainted(false);
            button.setText(get.get());
            // Choose white or black text based on perceived brightness.
            int luma = (299 * color.getRed() + 587 * color.getGreen() + 114 * color.getBlue()) / 1000;
            button.setForeground(luma >= 128 ? Color.BLACK : Color.WHITE);
        };
        refresh.run();
        button.addActionListener(e -> {
            Color initial = parseHexColor(get.get());
            Color picked = JColorChooser.showDialog(button, title, initial != null ? initial : Color.GRAY);
            if (picked != null) {
                String hex = String.format("#%02x%02x%02x", picked.getRed(), picked.getGreen(), picked.getBlue());
                set.accept(hex);
                refresh.run();
            }
        });
        return button;
    }

    private JPanel createColorRow(String labelText, Supplier<String> get, Consumer<String> set) {
        JPanel row = new JPanel();
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        row.setOpaque(false);
        row.add(createLabel(labelText));
        row.add(Box.createHorizontalStrut(6));
        row.add(createColorButton(labelText.replace(":", ""), get, set));
        row.add(Box.createHorizontalGlue());
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        return row;
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    /** Parse "#rrggbb"; returns null on any malformed input. */
    static Color parseHexColor(String hex) {
        try {
            if (hex == null || !hex.matches("#[0-9a-fA-F]{6}")) return null;
            int rgb = Integer.parseInt(hex.substring(1), 16);
            return new Color((rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff);
        } catch (Exception e) {
            return null;
        }
    }

    private Color colorFor(Objects.Drawing d) {
        String hex = d.color;
        if (hex == null) {
            switch (d.type) {
                case SUPPORT:    hex = settings.buyersColor; break;
                case RESISTANCE: hex = settings.sellersColor; break;
                case HLINE:      hex = settings.hLineColor; break;
                case VLINE:      hex = settings.hLineColor; break;
                case RAY:        hex = settings.rayColor; break;
                case RECT:       hex = settings.rectColor; break;
                case NOTE:       hex = settings.noteTextColor; break;
                case MEASURE:    hex = settings.rectColor; break;
                case ARROWUP:    hex = settings.buyersColor; break;
                case ARROWDOWN:  hex = settings.sellersColor; break;
                default: break;
            }
        }
        Color c = parseHexColor(hex);
        if (c != null) return c;
        switch (d.type) {
            case SUPPORT:    return new Color(0x46, 0xbe, 0x6e);
            case RESISTANCE: return new Color(0xeb, 0x50, 0x50);
            case RAY:        return new Color(0x62, 0xb0, 0xff);
            case RECT:       return new Color(0x4a, 0x90, 0xd9);
            case MEASURE:    return new Color(0x4a, 0x90, 0xd9);
            case ARROWUP:    return new Color(0x46, 0xbe, 0x6e);
            case ARROWDOWN:  return new Color(0xeb, 0x50, 0x50);
            default:         return Color.WHITE;
        }
    }

    private Color defaultColor() {
        Color c = parseHexColor(this.settings.defaultColorHex);
        return c != null ? new Color(c.getRed(), c.getGreen(), c.getBlue(), 150) : new Color(150, 160, 180, 170);
    }

    private Objects.LineStyle lineStyleFor(Objects.Drawing d) {
        if (d != null && d.lineStyle != null) {
            return d.lineStyle;
        } else {
            Objects.LineStyle s = this.settings.defaultLineStyle;
            return s == null ? Objects.LineStyle.SOLID : s;
        }
    }

    private Color fillColorFor(Objects.Drawing d, boolean highlight) {
        Color c = this.colorFor(d);
        int op;
        switch (d.type) {
            case SUPPORT:
                op = this.settings.buyersFillOpacity;
                break;
            case RESISTANCE:
                op = this.settings.sellersFillOpacity;
                break;
            default:
                op = this.settings.rectFillOpacity;
        }

        int alpha = clamp(Math.round((float)(op + (highlight ? 15 : 0)) / 100.0F * 255.0F), 0, 255);
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
    }

    private Color backgroundColor() {
        Color c = parseHexColor(this.settings.zoneOutlineColor);
        return c != null ? c : Color.WHITE;
    }

    private void showPalette() {
        SwingUtilities.invokeLater(() -> {
            if (this.palette == null) {
                this.palette = new ABetterDrawingToolAdvanced.PaletteWindow();
            }

            this.palette.refreshToolButtons();
            this.palette.refreshCount();
            if (!this.palette.frame.isVisible()) {
                this.palette.restoreWindowBounds();
                this.palette.frame.setVisible(true);
            }
        });
    }

    private void hidePalette(String reason) {
        SwingUtilities.invokeLater(() -> {
            this.selectTool(Tools.Tool.SELECT);
            if (this.palette != null && this.palette.frame.isVisible()) {
                this.palette.saveWindowBounds();
                this.palette.frame.setVisible(false);
                log("palette hidden (" + reason + ")");
            }
        });
    }

    private void togglePalette() {
        SwingUtilities.invokeLater(() -> {
            if (this.palette != null && this.palette.frame.isVisible()) {
                this.hidePalette("action");
            } else {
                this.showPalette();
                log("palette shown (action)");
            }
        });
    }

    private void setPaletteColor(String hex) {
        this.settings.paletteColorText = Settings.normalizeColor(hex);
        this.saveSettings();
        ABetterDrawingToolAdvanced.PaletteWindow pw = this.palette;
        if (pw != null) {
            pw.refreshPreview();
        }

        log("palette: current color -> " + (this.settings.paletteColorText.isEmpty() ? "(type default)" : this.settings.paletteColorText));
    }

    private void refreshPalette() {
        ABetterDrawingToolAdvanced.PaletteWindow pw = this.palette;
        if (pw != null) {
            SwingUtilities.invokeLater(pw::syncFromSettings);
        }
    }

    private String getPaletteColor() {
        String n = Settings.normalizeColor(this.settings.paletteColorText);
        return n.isEmpty() ? null : n;
    }

    private void setTooltip(JComponent c, String text) {
        if (this.settings.showTooltips && text != null && !text.isEmpty()) {
            // The ampersand must be escaped first, or the "&lt;" produced next would be escaped
            // again. Wrapping the text in a 200 px div makes long tooltips wrap.
            String esc = text.replace("&", "&amp;").replace("<", "&lt;");
            c.setToolTipText("<html><div style='width:200px'>" + esc + "</div></html>");
        } else {
            c.setToolTipText(null);
        }
    }

    private void openDrawingSettings() {
        SwingUtilities.invokeLater(() -> {
            JFrame owner = this.palette != null ? this.palette.frame : null;
            JDialog dialog = new JDialog(owner, "ABDT — Drawing settings", Dialog.ModalityType.MODELESS);
            dialog.setDefaultCloseOperation(2);
            dialog.setContentPane(this.buildTabs());
            dialog.pack();
            Dimension pref = dialog.getPreferredSize();
            int maxH = 640;
            if (pref.height > maxH) {
                dialog.setSize(pref.width + 20, maxH);
            }

            dialog.setLocationRelativeTo(owner);
            dialog.setVisible(true);
            log("drawing-settings dialog opened (palette ⚙)");
        });
    }

    private static String toolLabel(Tools.Tool t) {
        switch (t) {
            case HLINE:   return "H-Line";
            case VLINE:   return "V-Line";
            case RAY:     return "Ray";
            case RECT:    return "Rect";
            case MEASURE: return "Range";
            case LONGPOS: return "Long";
            case SHORTPOS:return "Short";
            case ARROWUP: return "Up";
            case ARROWDOWN:return "Down";
            case NOTE:    return "Note";
            case BUYERS:  return "Buyers";
            case SELLERS: return "Sellers";
            case DELETE:  return "Delete";
            case SELECT:  return "Select";
            default:      return t.name();
        }
    }

    private static String toolDescription(Tools.Tool t) {
        String sticky = " Double-click to arm STICKY (keep placing until Select/Esc).";
        switch (t) {
            case HLINE:    return "Arm, then click the chart once: an infinite horizontal line at that price. One-shot — returns to Select after placing."                + sticky;
            case VLINE:    return "Arm, then click once: a vertical line at that TIME, spanning the full chart height. Drag it left/right in time later. One-shot — returns to Select after placing."             + sticky;
            case RAY:      return "Arm, then click once: a horizontal ray from that time+price extending right. One-shot — returns to Select."                        + sticky;
            case RECT:     return "Arm, then click TWO corners: a rectangle anchored to both. One-shot — returns to Select after the second corner."                 + sticky;
            case MEASURE:  return "Arm, then click TWO prices: a range box showing Δticks / Δpoints / Δ$. Drag either endpoint to adjust."                  + sticky;
            case LONGPOS:  return "Arm, then click ONCE: a whole long-position box at the entry (stop below / target above, 2:1 seed), red risk / green reward, live R:R. "
                    + "Drag entry/stop/target independently; drag a side edge to resize the box."                                                          + sticky;
            case SHORTPOS: return "Arm, then click ONCE: a whole short-position box at the entry (stop above / target below, 2:1 seed), red risk / green reward, live R:R. "
                    + "Drag entry/stop/target independently; drag a side edge to resize the box."                                                          + sticky;
            case ARROWUP:  return "Arm, then click once: an UP-arrow marker at that time+price. Drag it anywhere later. One-shot."                           + sticky;
            case ARROWDOWN:return "Arm, then click once: a DOWN-arrow marker at that time+price. Drag it anywhere later. One-shot."                         + sticky;
            case NOTE:     return "Arm, then click once: type the note text, Enter places it there. One-shot — returns to Select."                         + sticky;
            case BUYERS:   return "Arm, then click once: a Buyers zone at that price. One-shot — returns to Select after placing."                          + sticky;
            case SELLERS:  return "Arm, then click once: a Sellers zone at that price. One-shot — returns to Select after placing."                         + sticky;
            case DELETE:   return "Arm, then click an object once to delete it. One-shot — returns to Select after deleting."                              + sticky;
            case SELECT:   return "Default mode — the chart behaves exactly as without the palette; drag existing objects, pan everywhere else. "
                    + "(Click here, or press Esc, to disarm a sticky tool.)";
        }
        return "";
    }

    private static BufferedImage iconFor(Tools.Tool t, ABetterDrawingToolAdvanced.IconState st) {
        String key = t.name() + ":" + st.name();
        return IMAGE_CACHE.computeIfAbsent(key, (k) -> {
            return renderIcon(t, st);
        });
    }

    private static BufferedImage renderIcon(Tools.Tool t, ABetterDrawingToolAdvanced.IconState st) {
        int s = 22;
        BufferedImage img = new BufferedImage(s, s, 2);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        if (st == ABetterDrawingToolAdvanced.IconState.STICKY) {
            Color sticky = new Color(58, 122, 196);
            g.setColor(sticky);
            g.fillRoundRect(0, 0, s - 1, s - 1, 6, 6);
            Stroke old = g.getStroke();
            g.setColor(new Color(255, 176, 32));
            g.setStroke(new BasicStroke(1.6F, 0, 0, 10.0F, new float[]{3.0F, 2.0F}, 0.0F));
            g.drawRoundRect(1, 1, s - 3, s - 3, 6, 6);
            g.setStroke(old);
        } else if (st == ABetterDrawingToolAdvanced.IconState.ARMED) {
            g.setColor(new Color(58, 122, 196));
            g.fillRoundRect(0, 0, s - 1, s - 1, 6, 6);
            g.setColor(new Color(120, 170, 230));
            g.drawRoundRect(0, 0, s - 1, s - 1, 6, 6);
        } else if (st == ABetterDrawingToolAdvanced.IconState.HOVER) {
            g.setColor(new Color(64, 66, 72));
            g.fillRoundRect(0, 0, s - 1, s - 1, 6, 6);
            g.setColor(new Color(96, 99, 106));
            g.drawRoundRect(0, 0, s - 1, s - 1, 6, 6);
        } else {
            g.setColor(new Color(44, 46, 51));
            g.fillRoundRect(0, 0, s - 1, s - 1, 6, 6);
        }

        Color glyph = st != ABetterDrawingToolAdvanced.IconState.ARMED && st != ABetterDrawingToolAdvanced.IconState.STICKY ? new Color(214, 218, 224) : Color.WHITE;
        g.setColor(glyph);
        paintToolGlyph(g, t, s, glyph);
        g.dispose();
        return img;
    }

    private static void paintToolGlyph(Graphics2D g, Tools.Tool t, int s, Color c) {
        int m = s / 2;
        switch (t) {
            case HLINE:
                g.setStroke(new BasicStroke(2.0F, 1, 0));
                g.drawLine(4, m, s - 4, m);
                break;
            case VLINE:
                g.setStroke(new BasicStroke(2.0F, 1, 0));
                g.drawLine(m, 4, m, s - 4);
                break;
            case RAY:
                g.setStroke(new BasicStroke(2.0F, 1, 0));
                g.drawLine(4, m, s - 6, m);
                g.fillPolygon(new int[]{s - 3, s - 9, s - 9}, new int[]{m, m - 4, m + 4}, 3);
                break;
            case RECT:
                g.setStroke(new BasicStroke(2.0F));
                g.drawRoundRect(4, 6, s - 9, s - 12, 3, 3);
                break;
            case MEASURE:
                g.setStroke(new BasicStroke(1.6F, 1, 0));
                g.drawLine(5, 5, s - 5, 5);
                g.drawLine(5, s - 5, s - 5, s - 5);
                g.drawLine(m, 6, m, s - 6);
                g.fillPolygon(new int[]{m, m - 3, m + 3}, new int[]{6, 10, 10}, 3);
                g.fillPolygon(new int[]{m, m - 3, m + 3}, new int[]{s - 6, s - 10, s - 10}, 3);
                break;
            case LONGPOS: {
                g.setColor(new Color(70, 190, 110, 200));
                g.fillRect(4, 4, s - 8, m - 5);
                g.setColor(new Color(235, 80, 80, 200));
                g.fillRect(4, m + 1, s - 8, m - 5);
                g.setColor(c);
                g.setStroke(new BasicStroke(1.4F));
                g.drawLine(4, m - 1, s - 4, m - 1);
                break;
            }
            case SHORTPOS: {
                g.setColor(new Color(235, 80, 80, 200));
                g.fillRect(4, 4, s - 8, m - 5);
                g.setColor(new Color(70, 190, 110, 200));
                g.fillRect(4, m + 1, s - 8, m - 5);
                g.setColor(c);
                g.setStroke(new BasicStroke(1.4F));
                g.drawLine(4, m - 1, s - 4, m - 1);
                break;
            }
            case ARROWUP:
                g.setStroke(new BasicStroke(2.2F, 1, 0));
                g.drawLine(m, s - 4, m, 7);
                g.fillPolygon(new int[]{m, m - 5, m + 5}, new int[]{3, 10, 10}, 3);
                break;
            case ARROWDOWN:
                g.setStroke(new BasicStroke(2.2F, 1, 0));
                g.drawLine(m, 4, m, s - 7);
                g.fillPolygon(new int[]{m, m - 5, m + 5}, new int[]{s - 3, s - 10, s - 10}, 3);
                break;
            case NOTE: {
                g.setFont(new Font("SansSerif", 1, 15));
                FontMetrics fm = g.getFontMetrics();
                String sL = "T";
                g.drawString(sL, (s - fm.stringWidth(sL)) / 2, m + fm.getAscent() / 2 - 1);
                break;
            }
            case BUYERS:
                g.setColor(new Color(70, 190, 110, 210));
                g.fillRect(4, m - 5, s - 8, 4);
                g.setColor(new Color(70, 190, 110, 120));
                g.fillRect(4, m + 2, s - 8, 4);
                g.setColor(c);
                break;
            case SELLERS:
                g.setColor(new Color(235, 80, 80, 210));
                g.fillRect(4, m - 5, s - 8, 4);
                g.setColor(new Color(235, 80, 80, 120));
                g.fillRect(4, m + 2, s - 8, 4);
                g.setColor(c);
                break;
            case DELETE:
                g.setStroke(new BasicStroke(1.6F));
                g.drawLine(5, 7, s - 5, 7);
                g.drawLine(m - 2, 4, m + 2, 4);
                g.drawLine(m - 2, 4, m - 2, 7);
                g.drawLine(m + 2, 4, m + 2, 7);
                g.drawPolygon(new int[]{6, s - 6, s - 8, 8}, new int[]{8, 8, s - 4, s - 4}, 4);
                g.drawLine(m - 2, 10, m - 2, s - 6);
                g.drawLine(m + 2, 10, m + 2, s - 6);
                break;
            case SELECT:
                Polygon arrow = new Polygon();
                arrow.addPoint(6, 4);
                arrow.addPoint(6, 17);
                arrow.addPoint(10, 13);
                arrow.addPoint(13, 18);
                arrow.addPoint(15, 17);
                arrow.addPoint(12, 12);
                arrow.addPoint(17, 12);
                g.fillPolygon(arrow);
        }

    }

    static synchronized ImageIcon getCursorIcon() { if (cachedIconAlt == null) cachedIconAlt = new ImageIcon(createListIcon(14)); return cachedIconAlt; }
    static synchronized ImageIcon getGearIcon()  { if (cachedIconOn  == null) cachedIconOn  = new ImageIcon(renderGearIcon(14)); return cachedIconOn;  }
    static synchronized ImageIcon getMarkerIcon() { if (cachedIconOff == null) cachedIconOff = new ImageIcon(createTrashIcon(14)); return cachedIconOff; }

    private static java.awt.image.BufferedImage renderGearIcon(int size) {
        int px = size;
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(px, px, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(java.awt.RenderingHints.KEY_STROKE_CONTROL, java.awt.RenderingHints.VALUE_STROKE_PURE);

        double cx = px / 2.0, cy = px / 2.0;
        double outer = px * 0.46;
        double root  = px * 0.30;
        double hole  = px * 0.15;

        java.awt.geom.Area gear = new java.awt.geom.Area(
            new java.awt.geom.Ellipse2D.Double(cx - root, cy - root, root * 2, root * 2));

        int teeth = 8;
        for (int i = 0; i < teeth; i++) {
            double angle = 2 * Math.PI * i / teeth;
            double w = px * 0.16;
            double h = outer;
            java.awt.geom.Rectangle2D.Double rect = new java.awt.geom.Rectangle2D.Double(cx - w / 2, cy - h, w, h);
            java.awt.geom.AffineTransform at = java.awt.geom.AffineTransform.getRotateInstance(angle, cx, cy);
            gear.add(new java.awt.geom.Area(at.createTransformedShape(rect)));
        }

        g.setColor(GEAR_COLOR);
        g.fill(gear);

        g.setComposite(java.awt.AlphaComposite.Clear);
        g.fill(new java.awt.geom.Ellipse2D.Double(cx - hole, cy - hole, hole * 2, hole * 2));

        g.dispose();
        return img;
    }

    private static enum IconState {
        NORMAL,
        HOVER,
        ARMED,
        STICKY;
    }

    private static BufferedImage createTrashIcon(final int size) {
        final BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g.setColor(GEAR_COLOR);
        final int c = size / 2;
        g.setStroke(new BasicStroke(1.4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.drawLine(2, 4, size - 2, 4);
        g.drawLine(c - 2, 2, c + 2, 2);
        g.drawLine(c - 2, 2, c - 2, 4);
        g.drawLine(c + 2, 2, c + 2, 4);
        final Polygon body = new Polygon();
        body.addPoint(3, 5);
        body.addPoint(size - 3, 5);
        body.addPoint(size - 4, size - 2);
        body.addPoint(4, size - 2);
        g.drawPolygon(body);
        g.drawLine(c - 2, 7, c - 2, size - 4);
        g.drawLine(c + 2, 7, c + 2, size - 4);
        g.dispose();
        return img;
    }

    private static BufferedImage createListIcon(final int size) {
        final BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g.setColor(GEAR_COLOR);
        g.setStroke(new BasicStroke(1.4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        final int[] rows = { 3, 7, 11 };
        for(final int y : rows) {
            g.fillRect(2, y - 1, 2, 2);
            g.drawLine(6, y, size - 2, y);
        }
        g.dispose();
        return img;
    }

    private void openNoteEditor(final Point anchor, final ObjectPainter painter,
                                final double price, final long time,
                                final Objects.Drawing editing) {
        SwingUtilities.invokeLater(() -> {
            final NoteEditor old = noteEditor;
            if(old != null) {
                old.cancel("replaced");
            }
            noteEditor = new NoteEditor(anchor, painter, price, time, editing);
            log("note editor opened (" + (editing == null ? "new" : "edit") + ")");
        });
    }

    private void updateNoteEditor(final String chartAlias) {
        final NoteEditor ne = noteEditor;
        if(ne == null) {
            return;
        }
        SwingUtilities.invokeLater(() -> {
            final NoteEditor e = noteEditor;
            if(e != null) {
                e.cancel(chartAlias);
            }
        });
    }

    /** Refresh the objects window for the given chart. */
    private void refreshObjectsWindow(final String chartAlias) {
        refreshPaletteTools();
        final ObjectsWindow w = infoWindow;
        if(w == null) {
            return;
        }
        SwingUtilities.invokeLater(() -> w.refresh(chartAlias));
    }

    /** Show the floating objects panel for the given chart, creating it on first use. */
    private void showObjectsWindow(final String chartAlias) {
        SwingUtilities.invokeLater(() -> {
            if(infoWindow == null) {
                infoWindow = new ObjectsWindow();
            }
            infoWindow.refresh(chartAlias);
            if(!infoWindow.frame.isVisible()) {
                infoWindow.restoreBounds();
                infoWindow.frame.setVisible(true);
            }
        });
    }

    private void hideObjectsWindow(final String reason) {
        SwingUtilities.invokeLater(() -> {
            if(infoWindow != null && infoWindow.frame.isVisible()) {
                infoWindow.saveBounds();
                infoWindow.frame.setVisible(false);
                log("objects window hidden (" + reason + ")");
            }
        });
    }

    private void toggleObjectsWindow() {
        SwingUtilities.invokeLater(() -> {
            if(infoWindow != null && infoWindow.frame.isVisible()) {
                hideObjectsWindow("action");
            } else {
                final ObjectPainter p = findChartUnderCursor();   // show on the chart under the cursor
                showObjectsWindow(p != null ? p.getRootLabel() : null);
                log("objects window shown (action)");
            }
        });
    }

    private double getStoredValue(final String objectName) {
        for(final java.util.Map.Entry<String, Double> en : doubleValues.entrySet()) {

            if(rootFor(en.getKey()).equals(objectName)) {
                return en.getValue();
            }
        }
        return 0;
    }

    private double getConfiguredValue(final String objectName) {
        final Settings s = settings;
        if(s.autoDetectDollars) {
            final double v = Objects.configuredValue(objectName);
            if(v > 0) {
                return v;
            }
        }
        return s.dollarsPerPoint;
    }

    private static boolean intersectsScreen(final Rectangle r) {
        try {
            final GraphicsDevice[] devs = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
            for(final GraphicsDevice d : devs) {
                if(d.getDefaultConfiguration().getBounds().intersects(r)) {
                    return true;
                }
            }
        } catch(Exception e) {
            // no screen information available: treat as off-screen
        }
        return false;
    }

    private static String handleName(final int h) {
        switch(h) {
        case 0:
            return "TOP_EDGE";
        case 1:
            return "BOTTOM_EDGE";
        case 2:
            return "BODY";
        case 3:
            return "LINE";
        case 4:
            return "RECT_TL";
        case 5:
            return "RECT_TR";
        case 6:
            return "RECT_BL";
        case 7:
            return "RECT_BR";
        case 8:
            return "POS_ENTRY";
        case 9:
            return "POS_STOP";
        case 10:
            return "POS_TARGET";
        case 11:
            return "POS_RIGHT";
        case 12:
            return "POS_LEFT";
        case 13:
            return "VLINE";
        default:
            return "NONE";
        }
    }

//// IMAGE FACTORIES ////
    private static BufferedImage createSolidImage(final Color c) {
        final BufferedImage img = new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = img.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, 2, 2);
        g.dispose();
        return img;
    }

    private static BufferedImage createHorizontalLineImage(final Color c, final int width,
                                                           final Objects.LineStyle style, final int segmentLen) {
        final float[] dash = Objects.dashPattern(style, width);
        final int len = Math.max(2, Math.min(4000, segmentLen));
        final int h = Math.max(1, width);
        final BufferedImage img = new BufferedImage(len, h, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = img.createGraphics();
        g.setColor(c);
        if(dash == null) {
            g.fillRect(0, 0, len, h);
        } else {
            g.setStroke(new BasicStroke(h, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f,
                    dash, 0f));
            g.drawLine(0, h / 2, len, h / 2);
        }
        g.dispose();
        return img;
    }

    private static BufferedImage createVerticalLineImage(final Color c, final int width,
                                                         final Objects.LineStyle style, final int segmentLen) {
        final float[] dash = Objects.dashPattern(style, width);
        final int w = Math.max(1, width);
        final int len = Math.max(2, Math.min(4000, segmentLen));
        final BufferedImage img = new BufferedImage(w, len, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = img.createGraphics();
        g.setColor(c);
        if(dash == null) {
            g.fillRect(0, 0, w, len);
        } else {
            g.setStroke(new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f,
                    dash, 0f));
            g.drawLine(w / 2, 0, w / 2, len);
        }
        g.dispose();
        return img;
    }

    private static BufferedImage createLabelImage(final String text, final Color color) {
        final Graphics2D measure = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        measure.setFont(labelFont);
        final FontMetrics fm = measure.getFontMetrics();
        final int textW = fm.stringWidth(text);
        final int textH = fm.getHeight();
        measure.dispose();

        final int padX = 5;
        final int padY = 2;
        final int width = textW + padX * 2;
        final int height = textH + padY * 2;

        final BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(panelBackground);
        g.fillRoundRect(0, 0, width - 1, height - 1, 6, 6);
        g.setColor(color);
        g.setFont(labelFont);
        g.drawString(text, padX, padY + fm.getAscent());
        g.dispose();
        return img;
    }

    private static BufferedImage createTooltipImage(final String text) {
        final Graphics2D measure = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        measure.setFont(labelFont);
        final FontMetrics fm = measure.getFontMetrics();
        final int textW = fm.stringWidth(text);
        final int textH = fm.getHeight();
        measure.dispose();
        final int padX = 7;
        final int padY = 3;
        final int w = textW + padX * 2;
        final int h = textH + padY * 2;
        final BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(PANEL_BACKGROUND_DARK);
        g.fillRoundRect(0, 0, w - 1, h - 1, 8, 8);
        g.setStroke(new BasicStroke(1f));
        g.setColor(new Color(255, 255, 255, 90));
        g.drawRoundRect(0, 0, w - 1, h - 1, 8, 8);
        g.setColor(textColor);
        g.setFont(labelFont);
        g.drawString(text, padX, padY + fm.getAscent());
        g.dispose();
        return img;
    }

    // Rounded text badge in the configured badge background and font size. A selected badge gets a
    // thicker outline; color==null draws the text in white.
    private BufferedImage createBadgeImage(final String text, final boolean selected, final Color color) {
        Color bg = parseHexColor(settings.noteBoxColor);
        if(bg == null) {
            bg = new Color(32, 32, 40);
        }
        final Color fill = new Color(bg.getRed(), bg.getGreen(), bg.getBlue(), DEFAULT_ALPHA);
        final Color fg = color != null ? color : Color.WHITE;
        final int size = Settings.clampTextSize(settings.noteTextSize);
        final Font font = new Font("SansSerif", Font.BOLD, size);
        final Graphics2D measure = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        measure.setFont(font);
        final FontMetrics fm = measure.getFontMetrics();
        final int textW = fm.stringWidth(text);
        final int textH = fm.getHeight();
        measure.dispose();
        final int padX = Math.max(7, size / 2);
        final int padY = Math.max(4, size / 4);
        final int radius = Math.max(8, size / 2);
        final int w = textW + padX * 2;
        final int h = textH + padY * 2;
        final BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(fill);
        g.fillRoundRect(0, 0, w - 1, h - 1, radius, radius);
        if(selected) {
            g.setStroke(new BasicStroke(2f));
            g.setColor(backgroundColor());
            g.drawRoundRect(1, 1, w - 3, h - 3, radius, radius);
        } else {
            g.setStroke(new BasicStroke(1f));
            g.setColor(new Color(255, 255, 255, 70));
            g.drawRoundRect(0, 0, w - 1, h - 1, radius, radius);
        }
        g.setColor(fg);
        g.setFont(font);
        g.drawString(text, padX, padY + fm.getAscent());
        g.dispose();
        return img;
    }

    private static BufferedImage createArrowIcon(final boolean up, final Color color, final boolean active) {
        final int s = 18;
        final BufferedImage img = new BufferedImage(s, s, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        final Color col = color != null ? color : Color.WHITE;

        if(active) {
            g.setColor(new Color(255, 255, 255, 60));
            g.fillRoundRect(0, 0, s - 1, s - 1, 5, 5);
        }
        g.setColor(col);
        final int cx = s / 2;
        g.setStroke(new BasicStroke(2.4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER));
        if(up) {
            g.drawLine(cx, s - 3, cx, 6);
            final Polygon head = new Polygon();
            head.addPoint(cx, 2);
            head.addPoint(cx - 5, 9);
            head.addPoint(cx + 5, 9);
            g.fillPolygon(head);
        } else {
            g.drawLine(cx, 3, cx, s - 6);
            final Polygon head = new Polygon();
            head.addPoint(cx, s - 2);
            head.addPoint(cx - 5, s - 9);
            head.addPoint(cx + 5, s - 9);
            g.fillPolygon(head);
        }
        g.dispose();
        return img;
    }

    private static String formatTimeSummary(final Objects.DeltaStats s, final double refPrice) {
        final StringBuilder sb = new StringBuilder("\u0394 ");
        sb.append(formatNumber(s.ticks)).append("t \u00b7 ").append(Objects.formatPoints(s.priceDelta, refPrice))
          .append("p");
        if(s.hasDollars) {
            sb.append(" \u00b7 ").append(formatDollars(s.dollars));
        }
        return sb.toString();
    }

    private static String formatRiskRewardSummary(final Objects.RiskReward r, final double refPrice) {
        final StringBuilder sb = new StringBuilder("R:R ");
        sb.append(r.unlimited ? "\u221e" : String.format(Locale.ROOT, "%.2f", r.ratio));
        sb.append(" \u00b7 ").append(formatNumber(r.riskTicks)).append("t");
        if(r.hasDollars) {
            sb.append("/").append(formatDollars(r.riskDollars));
        }
        sb.append(" \u27f6 ").append(formatNumber(r.rewardTicks)).append("t");
        if(r.hasDollars) {
            sb.append("/").append(formatDollars(r.rewardDollars));
        }
        return sb.toString();
    }

    private static String formatNumber(final double v) {
        if(Math.abs(v - Math.rint(v)) < 1e-6) {
            return String.valueOf(Math.round(v));
        }
        return String.format(Locale.ROOT, "%.1f", v);
    }

    private static String formatDollars(final double v) {
        if(Math.abs(v - Math.rint(v)) < 1e-6) {
            return "$" + Math.round(v);
        }
        return String.format(Locale.ROOT, "$%.2f", v);
    }

    // Appends a timestamped line to the log file; failures are ignored.
    private static void log(final String message) {
        try {
            final String line = LocalDateTime.now().format(timestampFormat) + "  " + message + System.lineSeparator();
            synchronized(LOCK) {
                Files.createDirectories(logFile.getParent());
                Files.write(logFile, line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
                        StandardOpenOption.APPEND);
            }
        } catch(Exception e) {
            // logging must never disturb the caller
        }
    }

    @Layer1ActionMetadataList({
            @Layer1ActionMetadata(id = "abdta.support",      name = "Draw Buyers zone"),
            @Layer1ActionMetadata(id = "abdta.resistance",   name = "Draw Sellers zone"),
            @Layer1ActionMetadata(id = "abdta.hline",        name = "H-Line at cursor"),
            @Layer1ActionMetadata(id = "abdta.vline",        name = "V-Line at cursor"),
            @Layer1ActionMetadata(id = "abdta.ray",          name = "Ray at cursor"),
            @Layer1ActionMetadata(id = "abdta.note",         name = "Text note at cursor"),
            @Layer1ActionMetadata(id = "abdta.arrowup",      name = "Arrow up at cursor"),
            @Layer1ActionMetadata(id = "abdta.arrowdown",    name = "Arrow down at cursor"),
            @Layer1ActionMetadata(id = "abdta.deletelast",   name = "Delete last object"),
            @Layer1ActionMetadata(id = "abdta.deletenearest", name = "Delete nearest object"),
            @Layer1ActionMetadata(id = "abdta.deleteall",    name = "Delete all objects"),
            @Layer1ActionMetadata(id = "abdta.palette",      name = "Show tool palette"),
            @Layer1ActionMetadata(id = "abdta.objectswindow", name = "Show objects window"),
    })

    public class ActionHandler implements Layer1ExternalAction {
        @Override
        public void onShortcutChanged(String s, Set<String> set) {
            log("onShortcutChanged " + s + " -> " + set);
        }

        @Override
        public boolean performAction(final String name, final KeyEvent keyEvent) {
            log("performAction " + name);
            switch (name) {
                case "abdta.support" -> drawZoneAtCursor(Objects.Type.SUPPORT);
                case "abdta.resistance" -> drawZoneAtCursor(Objects.Type.RESISTANCE);
                case "abdta.hline" -> drawHLineAtCursor();
                case "abdta.vline" -> drawVLineAtCursor();
                case "abdta.ray" -> drawRayAtCursor();
                case "abdta.note" -> noteAtCursor();
                case "abdta.arrowup" -> drawArrowAtCursor(true);
                case "abdta.arrowdown" -> drawArrowAtCursor(false);
                case "abdta.deletelast" -> deleteLastObject();
                case "abdta.deletenearest" -> deleteNearestObject();
                case "abdta.deleteall" -> deleteAllObjects();
                case "abdta.palette" -> togglePalette();
                case "abdta.objectswindow" -> toggleObjectsWindow();
                default -> { return false; }
            }
            return true;
        }

    }

    /** The always-on-top tool palette: tool toggle buttons plus the shared
        color and style controls. */

    private final class PaletteWindow {
        final JFrame frame = new JFrame("ABDT");

        private final Map<Tools.Tool, ToolButton> toolButtons = new EnumMap<>(Tools.Tool.class);
        private JComponent currentColorSwatch;
        // Label showing the count of objects on the chart last hovered.
        private JLabel countLabel;
        // Opens / closes the Objects window.
        private JButton customButton;
        private JSpinner widthSpinner;
        private JSpinner heightSpinner;
        private JSpinner fillSpinner;
        private JComboBox<String> styleCombo;
        // Set while the controls are being synced so their listeners don't
        // write the values back.
        private boolean syncing = false;

        PaletteWindow() {
            frame.setType(Window.Type.UTILITY);
            frame.setAlwaysOnTop(true);
            frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(final WindowEvent e) {
                    saveWindowBounds();
                    log("palette hidden (X) — reopen via settings, the Show-tool-palette action, or the next attach");
                }
            });

            final JPanel root = new JPanel();
            root.setLayout(new BoxLayout(root, BoxLayout.Y_AXIS));
            root.setBorder(BorderFactory.createEmptyBorder(5, 6, 6, 6));

            // ------ HEADER — title, Objects-window button and settings gear ----
            root.add(buildHeaderRow());
            root.add(Box.createVerticalStrut(4));

            // ------ TOOLS — Select first, then the draw/delete tool groups ----
            root.add(buildSectionLabel("Select"));
            root.add(buildToolRow(Tools.Tool.SELECT));
            root.add(buildSection("Lines"));
            root.add(buildToolRow(Tools.Tool.HLINE, Tools.Tool.VLINE, Tools.Tool.RAY));
            root.add(buildSection("Shapes"));
            root.add(buildToolRow(Tools.Tool.RECT));
            root.add(buildSection("Arrows"));
            root.add(buildToolRow(Tools.Tool.ARROWUP, Tools.Tool.ARROWDOWN));
            root.add(buildSection("Measurers"));
            root.add(buildToolRow(Tools.Tool.MEASURE));
            root.add(buildToolRow(Tools.Tool.LONGPOS, Tools.Tool.SHORTPOS));
            root.add(buildSection("Zones"));
            root.add(buildToolRow(Tools.Tool.BUYERS, Tools.Tool.SELLERS));
            root.add(buildSection("Notes"));
            root.add(buildToolRow(Tools.Tool.NOTE));
            root.add(buildSection("Delete"));
            root.add(buildToolRow(Tools.Tool.DELETE));

            // ------ COLOUR + STYLE ----
            root.add(buildSection("Color"));
            root.add(buildColorRow());
            root.add(buildSection("Style"));
            root.add(buildStyleRow());

            frame.setContentPane(root);
            // ESC anywhere in the palette switches back to the Select tool.
            frame.getRootPane().registerKeyboardAction(
                    e -> selectTool(Tools.Tool.SELECT),
                    KeyStroke.getKeyStroke("ESCAPE"),
                    JComponent.WHEN_IN_FOCUSED_WINDOW);
            frame.pack();
            refreshToolButtons();
            if (!restoreWindowBounds()) {
                frame.setLocationByPlatform(true);
            }
            // Persist geometry whenever the user moves or resizes the window.
            frame.addComponentListener(new ComponentAdapter() {
                @Override public void componentMoved(final ComponentEvent e) { saveWindowBounds(); }
                @Override public void componentResized(final ComponentEvent e) { saveWindowBounds(); }
            });
        }

        // ------- header row ---------------------------------------------------

        private JComponent buildHeaderRow() {
            final JPanel wrap = new JPanel();
            wrap.setLayout(new BoxLayout(wrap, BoxLayout.Y_AXIS));
            wrap.setOpaque(false);
            wrap.setAlignmentX(Component.LEFT_ALIGNMENT);

            // Row 1 — title, Objects-window button and settings gear.
            final JPanel titleRow = new JPanel();
            titleRow.setLayout(new BoxLayout(titleRow, BoxLayout.X_AXIS));
            titleRow.setOpaque(false);
            titleRow.setAlignmentX(Component.LEFT_ALIGNMENT);

            final JLabel title = new JLabel("Draw");
            title.setFont(title.getFont().deriveFont(Font.BOLD, 11f));
            title.setForeground(new Color(150, 154, 162));
            titleRow.add(title);
            titleRow.add(Box.createHorizontalGlue());

            customButton = new JButton(getCursorIcon());
            customButton.setFocusable(false);
            customButton.setMargin(new Insets(0, 5, 0, 5));
            customButton.setMaximumSize(new Dimension(28, 22));
            setTooltip(customButton,
                    "Open / close the Objects window (list of every drawn object). "
                    + "Same as the Show-objects-window hotkey.");
            customButton.addActionListener(e -> toggleObjectsWindow());
            titleRow.add(customButton);

            titleRow.add(Box.createHorizontalStrut(4));
            final JButton gear = new JButton(getGearIcon());
            gear.setFocusable(false);
            gear.setMargin(new Insets(0, 5, 0, 5));
            gear.setMaximumSize(new Dimension(28, 22));
            setTooltip(gear, "Open drawing settings (colors, sizes, tooltips, About)");
            gear.addActionListener(e -> openDrawingSettings());
            titleRow.add(gear);
            titleRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 24));
            wrap.add(titleRow);

            // Row 2 — object count, smaller and dimmer than the title.
            final JPanel countRow = new JPanel();
            countRow.setLayout(new BoxLayout(countRow, BoxLayout.X_AXIS));
            countRow.setOpaque(false);
            countRow.setAlignmentX(Component.LEFT_ALIGNMENT);

            countLabel = new JLabel(Objects.objectCountText(0));
            countLabel.setFont(countLabel.getFont().deriveFont(Font.PLAIN, 10f));
            countLabel.setForeground(new Color(128, 132, 140));
            setTooltip(countLabel, "How many objects are on the chart you last hovered (live count).");
            countRow.add(countLabel);
            countRow.add(Box.createHorizontalGlue());
            countRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 16));
            wrap.add(countRow);

            return wrap;
        }

        /** Refresh the object-count label. */
        void refreshCount() {
            if (countLabel == null) return;
            countLabel.setText(Objects.objectCountText(countObjectsAtCursor()));
        }

        private JComponent buildSection(final String title) {
            final JPanel section = new JPanel();
            section.setLayout(new BoxLayout(section, BoxLayout.Y_AXIS));
            section.setOpaque(false);
            section.setAlignmentX(Component.LEFT_ALIGNMENT);
            section.add(Box.createVerticalStrut(5));
            final JSeparator rule = new JSeparator();
            rule.setForeground(new Color(70, 72, 78));
            rule.setMaximumSize(new Dimension(Integer.MAX_VALUE, 2));
            rule.setAlignmentX(Component.LEFT_ALIGNMENT);
            section.add(rule);
            section.add(buildSectionLabel(title));
            return section;
        }

        /** The group label used under a divider: small, dim, plain 9.5pt,
            left-aligned. Shared by {@link #buildSection} and the standalone
            "Select" label. */
        private JComponent buildSectionLabel(final String title) {
            final JLabel label = new JLabel(title);
            label.setFont(label.getFont().deriveFont(Font.PLAIN, 9.5f));
            label.setForeground(new Color(128, 132, 140));
            label.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 0));
            label.setAlignmentX(Component.LEFT_ALIGNMENT);
            return label;
        }

        private JComponent buildToolRow(final Tools.Tool... tools) {
            final JPanel row = new JPanel();
            row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
            row.setOpaque(false);
            row.setAlignmentX(Component.LEFT_ALIGNMENT);
            for (int i = 0; i < tools.length; i++) {
                if (i > 0) row.add(Box.createHorizontalStrut(4));
                final ToolButton b = new ToolButton(tools[i]);
                toolButtons.put(tools[i], b);
                row.add(b);
            }
            row.add(Box.createHorizontalGlue());
            return row;
        }

        // ------- colour row -----------------------------------------------

        private JComponent buildColorRow() {
            final JPanel wrap = new JPanel();
            wrap.setLayout(new BoxLayout(wrap, BoxLayout.Y_AXIS));
            wrap.setOpaque(false);
            wrap.setAlignmentX(Component.LEFT_ALIGNMENT);

            // Top row: "current" color preview square.
            final JPanel prevRow = new JPanel();
            prevRow.setLayout(new BoxLayout(prevRow, BoxLayout.X_AXIS));
            prevRow.setOpaque(false);
            prevRow.setAlignmentX(Component.LEFT_ALIGNMENT);
            this.currentColorSwatch = createSwatchPreview();
            prevRow.add(this.currentColorSwatch);
            prevRow.add(Box.createHorizontalStrut(6));
            final JLabel curLabel = new JLabel("current");
            curLabel.setFont(curLabel.getFont().deriveFont(Font.PLAIN, 10f));
            curLabel.setForeground(new Color(150, 154, 162));
            prevRow.add(curLabel);
            prevRow.add(Box.createHorizontalGlue());
            wrap.add(prevRow);

            wrap.add(Box.createVerticalStrut(3));

            // Swatches.
            final JPanel swatches = new JPanel();
            swatches.setLayout(new BoxLayout(swatches, BoxLayout.X_AXIS));
            swatches.setOpaque(false);
            swatches.setAlignmentX(Component.LEFT_ALIGNMENT);
            for (final String rgb : PALETTE) {
                swatches.add(createColorButton(rgb));
                swatches.add(Box.createHorizontalStrut(3));
            }
            // Custom-color button at the end of the swatch row.
            swatches.add(createCustomColorButton());
            swatches.add(Box.createHorizontalGlue());
            wrap.add(swatches);
            return wrap;
        }

        // ------- style row (spinners + style combo) ------------------------

        /** Style sub-panel: labelled rows for Width / Text / Fill % / Style,
            each a small label followed by its control. */
        private JComponent buildStyleRow() {
            final JPanel wrap = new JPanel();
            wrap.setLayout(new BoxLayout(wrap, BoxLayout.Y_AXIS));
            wrap.setOpaque(false);
            wrap.setAlignmentX(Component.LEFT_ALIGNMENT);

            widthSpinner = buildSpinner(Settings.clampLineWidth(settings.lineWidth), 1, 3, 1, v -> {
                settings.lineWidth = Settings.clampLineWidth(v);
                saveSettings();
                repaintAll();
            });
            heightSpinner = buildSpinner(Settings.clampTextSize(settings.noteTextSize), 8, 36, 1, v -> {
                settings.noteTextSize = Settings.clampTextSize(v);
                saveSettings();
                repaintAll();
            });
            fillSpinner = buildSpinner(currentSetting(), 5, 100, 5, v -> setCurrentSetting(v));
            wrap.add(buildLabeledRow("Width", widthSpinner,
                    "Line width (px) for new lines, rays, rect/measure outlines, arrows."));
            wrap.add(Box.createVerticalStrut(2));
            wrap.add(buildLabeledRow("Text", heightSpinner,
                    "Note text size (pt). Same setting as the gear dialog."));
            wrap.add(Box.createVerticalStrut(2));
            wrap.add(buildLabeledRow("Fill %", fillSpinner,
                    "Fill opacity (%) \u2014 context-aware: edits the SELECTED object's opacity (a Buyers/Sellers zone uses its own; rect / measure / position use the shared fill), or sets it for the next object the armed tool places."));

            styleCombo = new JComboBox<>(lineStyleNames);
            styleCombo.setSelectedIndex(indexOfLineStyle(currentLineStyle()));
            styleCombo.setMaximumSize(new Dimension(120, 22));
            styleCombo.setPreferredSize(new Dimension(120, 22));
            styleCombo.addActionListener(e -> {
                if (syncing) return;
                setLineStyle(LINE_STYLES[styleCombo.getSelectedIndex()]);
            });
            wrap.add(Box.createVerticalStrut(2));
            wrap.add(buildLabeledRow("Style", styleCombo,
                    "Line style (Solid / Dotted / Dash) \u2014 context-aware: edits the SELECTED line's style, or sets the default for new lines."));
            return wrap;
        }

        // ------- helpers ---------------------------------------------------

        private JComponent buildLabeledRow(final String title, final JComponent control, final String tooltip) {
            final JPanel row = new JPanel();
            row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
            row.setOpaque(false);
            row.setAlignmentX(Component.LEFT_ALIGNMENT);
            final JLabel label = new JLabel(title);
            label.setFont(label.getFont().deriveFont(Font.PLAIN, 10f));
            label.setForeground(new Color(150, 154, 162));
            label.setPreferredSize(new Dimension(36, 18));
            label.setMaximumSize(new Dimension(36, 18));
            setTooltip(label, tooltip);
            row.add(label);
            row.add(Box.createHorizontalStrut(4));
            row.add(control);
            row.add(Box.createHorizontalGlue());
            row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 24));
            return row;
        }

        /** A compact number spinner that commits on every valid edit and
            reports changes unless the controls are being synced. */
        private JSpinner buildSpinner(final int value, final int min, final int max, final int step,
                                      final IntConsumer onChange) {
            final JSpinner spinner = new JSpinner(new SpinnerNumberModel(clamp(value, min, max), min, max, step));
            spinner.setMaximumSize(new Dimension(58, 22));
            spinner.setPreferredSize(new Dimension(58, 22));
            final JComponent editor = spinner.getEditor();
            if (editor instanceof JSpinner.DefaultEditor) {
                final JFormattedTextField textField = ((JSpinner.DefaultEditor) editor).getTextField();
                if (textField.getFormatter() instanceof DefaultFormatter) {
                    ((DefaultFormatter) textField.getFormatter()).setCommitsOnValidEdit(true);
                }
            }
            spinner.addChangeListener(e -> {
                if (syncing) return;
                onChange.accept((Integer) spinner.getValue());
            });
            return spinner;
        }

        /** Re-read every style control from the settings and the current
            fill / line style, without echoing the values back. */
        void syncFromSettings() {
            syncing = true;
            try {
                if (widthSpinner != null) {
                    widthSpinner.setValue(Settings.clampLineWidth(settings.lineWidth));
                }
                if (heightSpinner != null) {
                    heightSpinner.setValue(Settings.clampTextSize(settings.noteTextSize));
                }
                if (fillSpinner != null) {
                    fillSpinner.setValue(currentSetting());
                }
                if (styleCombo != null) {
                    styleCombo.setSelectedIndex(indexOfLineStyle(currentLineStyle()));
                }
            } finally {
                syncing = false;
            }
        }

        /** Refresh the fill spinner and style combo to the current fill and
            line style, without echoing the values back. */
        void refreshFillAndStyle() {
            syncing = true;
            try {
                if (fillSpinner != null) {
                    fillSpinner.setValue(currentSetting());
                }
                if (styleCombo != null) {
                    styleCombo.setSelectedIndex(indexOfLineStyle(currentLineStyle()));
                }
            } finally {
                syncing = false;
            }
        }

        /** Custom swatch preview painted in the current drawing color. */
        private JComponent createSwatchPreview() {
            JComponent swatch = new JComponent() {
                @Override
                protected void paintComponent(Graphics graphics) {
                    Graphics2D g2 = (Graphics2D) graphics.create();
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    int width = getWidth();
                    int height = getHeight();
                    Color active = parseHexColor(settings.paletteColorText);
                    if (active != null) {
                        g2.setColor(active);
                        g2.fillRoundRect(0, 0, width - 1, height - 1, 5, 5);
                    } else {
                        g2.setColor(new Color(60, 62, 68));
                        g2.fillRoundRect(0, 0, width - 1, height - 1, 5, 5);
                    }
                    g2.setColor(new Color(140, 144, 150));
                    g2.drawRoundRect(0, 0, width - 1, height - 1, 5, 5);
                    g2.dispose();
                }
            };
            swatch.setPreferredSize(new Dimension(24, 16));
            swatch.setMaximumSize(new Dimension(24, 16));
            swatch.setMinimumSize(new Dimension(24, 16));
            setTooltip(swatch, "The color used for newly-placed objects. Click a swatch below to change it; " + "\u201cdefault\u201d uses each tool's own color.");
            return swatch;
        }

        /** A small fixed-size color-swatch button the user clicks to apply that color. */
        private JButton createColorButton(String hexOrTransparent) {
            Color color = parseHexColor(hexOrTransparent);
            JButton button = new JButton();
            button.setFocusable(false);
            button.setOpaque(true);
            button.setBorderPainted(false);
            button.setBackground(color != null ? color : Color.GRAY);
            Dimension swatchSize = new Dimension(16, 16);
            button.setPreferredSize(swatchSize);
            button.setMaximumSize(swatchSize);
            button.setMinimumSize(swatchSize);
            setTooltip(button, "Use " + hexOrTransparent + " for newly-placed objects");
            button.addActionListener(event -> setPaletteColor(hexOrTransparent));
            return button;
        }

        /** The small "+" button that opens {@link JColorChooser} to pick a custom color. */
        private JButton createCustomColorButton() {
            JButton button = new JButton("+");
            button.setFocusable(false);
            button.setMargin(new Insets(0, 0, 0, 0));
            button.setFont(button.getFont().deriveFont(Font.BOLD, 12f));
            Dimension swatchSize = new Dimension(18, 16);
            button.setPreferredSize(swatchSize);
            button.setMaximumSize(swatchSize);
            button.setMinimumSize(swatchSize);
            setTooltip(button, "Pick a custom color for newly-placed objects");
            button.addActionListener(event -> {
                Color seed = parseHexColor(settings.paletteColorText);
                Color chosen = JColorChooser.showDialog(frame, "Current drawing color", seed != null ? seed : Color.WHITE);
                if (chosen != null) {
                    setPaletteColor(String.format("#%02x%02x%02x", chosen.getRed(), chosen.getGreen(), chosen.getBlue()));
                }
            });
            return button;
        }

        void refreshPreview() {
            if (currentColorSwatch != null) currentColorSwatch.repaint();
        }

        // Re-apply each tool button's tooltip.
        void refreshSwatches() {
            for (Map.Entry<Tools.Tool, ToolButton> entry : toolButtons.entrySet()) {
                setTooltip(entry.getValue(), toolDescription(entry.getKey()));
            }
        }

        /**
         * Assert the shared {@code toolState} onto every button: only the active tool
         * is "selected" (armed, or sticky when latched); every other button is deselected.
         */
        void refreshToolButtons() {
            Tools.Tool active = toolState.getTool();
            boolean sticky = toolState.isLatched();
            for (Map.Entry<Tools.Tool, ToolButton> entry : toolButtons.entrySet()) {
                boolean isActive = entry.getKey() == active;
                entry.getValue().updateState(isActive, isActive && sticky);
            }
        }

        /** Restore the saved bounds if they are still on a current screen. */
        boolean restoreWindowBounds() {
            Settings s = settings;
            if (s.paletteX == Integer.MIN_VALUE) return false;
            int w = s.paletteWidth > 40 ? s.paletteWidth : Math.max(40, frame.getWidth());
            int h = s.paletteHeight > 40 ? s.paletteHeight : Math.max(40, frame.getHeight());
            Rectangle candidate = new Rectangle(s.paletteX, s.paletteY, w, h);
            // Only restore if the saved bounds are still on a screen.
            if (intersectsScreen(candidate)) {
                frame.setLocation(s.paletteX, s.paletteY);
                if (s.paletteWidth > 40 && s.paletteHeight > 40) frame.setSize(s.paletteWidth, s.paletteHeight);
                return true;
            }
            return false;
        }

        /** Capture the current frame bounds + persist. */
        void saveWindowBounds() {
            if (!frame.isShowing()) return;
            Rectangle b = frame.getBounds();
            if (b.width <= 0 || b.height <= 0) return;
            Settings s = settings;
            s.paletteX = b.x;
            s.paletteY = b.y;
            s.paletteWidth = b.width;
            s.paletteHeight = b.height;
            saveSettings();
        }
    }

    /**
     * Toolbar button for one tool, with a separate icon per {@link IconState}. The
     * armed/sticky states are shown by swapping the button's selected icon.
     */
    private final class ToolButton extends JToggleButton {
        private final Tools.Tool tool;
        private boolean wasRollover = false;
        // One reusable icon per state, so hovering never re-rasterizes the glyph.
        private final ImageIcon normalIcon, hoverIcon, armedIcon, stickyIcon;

        ToolButton(Tools.Tool tool) {
            this.tool = tool;
            setFocusable(false);
            setBorderPainted(false);
            setContentAreaFilled(false);
            // Name under the icon; the description lives in the tooltip.
            setText(toolLabel(tool));
            setVerticalTextPosition(SwingConstants.BOTTOM);
            setHorizontalTextPosition(SwingConstants.CENTER);
            setFont(getFont().deriveFont(Font.PLAIN, 9.5f));
            setForeground(new Color(196, 200, 206));

            normalIcon = new ImageIcon(iconFor(tool, IconState.NORMAL));
            hoverIcon = new ImageIcon(iconFor(tool, IconState.HOVER));
            armedIcon = new ImageIcon(iconFor(tool, IconState.ARMED));
            stickyIcon = new ImageIcon(iconFor(tool, IconState.STICKY));
            setIcon(normalIcon);
            setRolloverIcon(hoverIcon);
            setSelectedIcon(armedIcon);
            setRolloverSelectedIcon(armedIcon);

            Dimension buttonSize = new Dimension(60, 40);
            setPreferredSize(buttonSize);
            setMaximumSize(buttonSize);
            setMinimumSize(buttonSize);
            setTooltip(this, toolDescription(tool));
            // Brighter caption text on hover.
            addChangeListener(event -> {
                boolean hovered = getModel().isRollover();
                if (hovered != wasRollover) {
                    wasRollover = hovered;
                    setForeground(hovered ? new Color(232, 234, 238) : new Color(196, 200, 206));
                }
            });
            // Single left-click selects; double left-click arms (sticky).
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent event) {
                    if (!SwingUtilities.isLeftMouseButton(event)) return;
                    if (event.getClickCount() == 2) armTool(tool);
                    else if (event.getClickCount() == 1) selectTool(tool);
                }
            });
        }

        /** Apply the shared tool state: this button is "selected" when it is the active tool. */
        void updateState(boolean selected, boolean sticky) {
            if (isSelected() != selected) setSelected(selected);
            // Sticky (latched) selection uses its own icon.
            ImageIcon selectedIcon = selected && sticky ? stickyIcon : armedIcon;
            if (getSelectedIcon() != selectedIcon) {
                setSelectedIcon(selectedIcon);
                setRolloverSelectedIcon(selectedIcon);
                repaint();
            }
        }
    }

    /**
     * A small undecorated dialog for typing a text note's label (at most 80 characters).
     * Enter or OK places the note; Esc, the cancel button or losing focus cancels it.
     */
    private final class NoteEditor {

        final JDialog dialog = new JDialog((Window) null);
        private final JTextField field;
        private final Tools.EditorState editorState = new Tools.EditorState();
        private final ObjectPainter owner;
        private final double anchorX;
        private final long anchorTime;
        /** The note being edited, or {@code null} when placing a new one. */
        private final Objects.Drawing existing;

        NoteEditor(Point screenClick, ObjectPainter owner, double price, long time, Objects.Drawing existing) {
            this.owner = owner;
            this.anchorX = price;
            this.anchorTime = time;
            this.existing = existing;

            field = new JTextField(18);
            if (existing != null && existing.text != null) {
                field.setText(existing.text);
                field.selectAll();
            }
            // Hard cap: 80 chars max — stops typing any longer and ignores paste past it.
            ((AbstractDocument) field.getDocument()).setDocumentFilter(new DocumentFilter() {
                @Override
                public void replace(FilterBypass bypass, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
                    int newLen = bypass.getDocument().getLength() - length + (text == null ? 0 : text.length());
                    if (newLen <= 80) super.replace(bypass, offset, length, text, attrs);
                }

                @Override
                public void insertString(FilterBypass bypass, int offset, String text, AttributeSet attrs) throws BadLocationException {
                    int newLen = bypass.getDocument().getLength() + (text == null ? 0 : text.length());
                    if (newLen <= 80) super.insertString(bypass, offset, text, attrs);
                }
            });
            field.addActionListener(event -> commit());   // Enter commits (empty = no note)
            JButton ok = new JButton("OK");
            ok.setMargin(new Insets(0, 6, 0, 6));
            ok.addActionListener(event -> commit());
            JButton cancel = new JButton("\u2715");
            cancel.setMargin(new Insets(0, 6, 0, 6));
            cancel.setToolTipText("Cancel (Esc)");
            cancel.addActionListener(event -> cancel("cancel-button"));
            dialog.getRootPane().registerKeyboardAction(event -> cancel("esc"), KeyStroke.getKeyStroke("ESCAPE"), JComponent.WHEN_IN_FOCUSED_WINDOW);
            dialog.addWindowFocusListener(new WindowAdapter() {
                @Override
                public void windowLostFocus(WindowEvent event) {
                    cancel("focus-loss");
                }
            });
            JPanel buttons = new JPanel(new java.awt.GridLayout(1, 2, 2, 0));
            buttons.add(ok);
            buttons.add(cancel);
            JPanel content = new JPanel(new BorderLayout(3, 0));
            content.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(120, 124, 130)), BorderFactory.createEmptyBorder(2, 2, 2, 2)));
            content.add(field, BorderLayout.CENTER);
            content.add(buttons, BorderLayout.EAST);
            dialog.setUndecorated(true);
            dialog.setModalityType(Dialog.ModalityType.MODELESS);
            dialog.setContentPane(content);
            dialog.setAlwaysOnTop(true);
            dialog.setAutoRequestFocus(true);   // lets the text field take focus for inline typing
            dialog.getRootPane().setDefaultButton(ok);
            dialog.pack();
            dialog.setLocation(screenClick);
            dialog.setVisible(true);
            // requestFocusInWindow() is only a request; log whether it was accepted so a
            // failure to take focus shows up in the log.
            boolean focused = field.requestFocusInWindow();
            ABetterDrawingToolAdvanced.log("note editor: focusable=" + dialog.isFocusableWindow() + " focusRequestAccepted=" + focused);
        }

        private void commit() {
            if (!editorState.place()) return;
            String text = Objects.normalizeText(field.getText());
            try {
                if (text.isEmpty()) {
                    ABetterDrawingToolAdvanced.log("note editor: placed len=0 (empty) — nothing placed");
                    // empty → nothing placed.
                } else if (existing != null) {
                    // Editing an existing note only changes its text.
                    existing.text = text;
                    saveObjects(owner.getRootLabel());
                    repaintAll();
                    refreshObjectsWindow(owner.getRootLabel());
                    log("note editor: placed len=" + text.length() + " (edit) root=" + owner.getRootLabel() + " -> \"" + text + "\"");
                } else {
                    log("note editor: placed len=" + text.length() + " (new)");
                    addObject(owner.getRootLabel(), Objects.createNote(anchorX, anchorTime, text, owner.scale()), "editor");
                }
            } finally {
                close("placed");
            }
        }

        /** Cancel the editor if its state still allows it (escape, cancel button, focus loss). */
        void cancel(String reason) {
            if (!editorState.cancel()) return;
            log("note editor: cancelled reason=" + reason + " typedLen=" + field.getText().length());
            close("cancelled:" + reason);
        }

        /** Dispose the dialog and clear the plugin's reference to this editor. */
        private void close(String reason) {
            if (noteEditor == this) noteEditor = null;
            dialog.dispose();
            log("note editor: disposed reason=" + reason);
        }
    }

    /** Floating window listing the objects of one root, with delete and settings buttons. */
    private final class ObjectsWindow {
        final JFrame frame = new JFrame("ABDT Objects");
        private final JLabel countLabel = new JLabel("no objects");
        private final JButton settingsButton = new JButton(ABetterDrawingToolAdvanced.getGearIcon());
        private final JButton collapseButton = new JButton("\u2013");
        private final JPanel listPanel = new JPanel();
        private final JScrollPane scrollPane = new JScrollPane(listPanel,
            JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        private final JButton deleteAllButton = new JButton("Delete all");
        private final JPanel footerPanel = new JPanel(new BorderLayout());
        private final JPanel updatePanel = new JPanel(new BorderLayout());
        private String root = "";
        private boolean collapsed = false;
        /** Window size before collapsing, restored on expand. */
        private Dimension expandedSize = null;

        ObjectsWindow() {
            frame.setType(Window.Type.UTILITY);
            frame.setAlwaysOnTop(true);
            frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent event) {
                    ObjectsWindow.this.saveBounds();
                    ABetterDrawingToolAdvanced.log("objects window hidden (X) \u2014 reopen via the settings checkbox, the Show-objects-window action, or the next attach");
                }
            });
            listPanel.setLayout(new BoxLayout(listPanel, BoxLayout.Y_AXIS));
            scrollPane.setBorder(BorderFactory.createEmptyBorder());
            scrollPane.getVerticalScrollBar().setUnitIncrement(16);
            collapseButton.setMargin(new Insets(0, 6, 0, 6));
            collapseButton.setFocusable(false);
            collapseButton.setToolTipText("Collapse / expand");
            collapseButton.addActionListener(event -> setCollapsed(!collapsed));
            settingsButton.setMargin(new Insets(0, 6, 0, 6));
            settingsButton.setFocusable(false);
            settingsButton.setToolTipText("Drawing settings (gear)");
            settingsButton.addActionListener(event -> openSettingsDialog());
            deleteAllButton.setFocusable(false);
            deleteAllButton.setIcon(ABetterDrawingToolAdvanced.getMarkerIcon());
            deleteAllButton.addActionListener(event -> deleteAll());
            JPanel header = new JPanel(new BorderLayout(6, 0));
            header.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
            header.add(countLabel, BorderLayout.CENTER);
            JPanel headerButtons = new JPanel();
            headerButtons.setLayout(new BoxLayout(headerButtons, BoxLayout.X_AXIS));
            headerButtons.setOpaque(false);
            headerButtons.add(settingsButton);
            headerButtons.add(Box.createHorizontalStrut(4));
            headerButtons.add(collapseButton);
            header.add(headerButtons, BorderLayout.EAST);
            footerPanel.add(deleteAllButton, BorderLayout.CENTER);
            updatePanel.setBorder(BorderFactory.createEmptyBorder(0, 6, 4, 6));
            updatePanel.setVisible(false);
            JPanel top = new JPanel();
            top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));
            top.add(header);
            top.add(updatePanel);
            frame.setLayout(new BorderLayout());
            frame.add(top, BorderLayout.NORTH);
            frame.add(scrollPane, BorderLayout.CENTER);
            frame.add(footerPanel, BorderLayout.SOUTH);
            refreshUpdatePanel();
            if (!restoreBounds()) {
                frame.setSize(250, 320);
                frame.setLocationByPlatform(true);
            }
            frame.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentMoved(ComponentEvent event) {
                    ObjectsWindow.this.saveBounds();
                }

                @Override
                public void componentResized(ComponentEvent event) {
                    ObjectsWindow.this.saveBounds();
                }
            });
        }

        /** Applies the saved window bounds if they are usable and on screen. */
        boolean restoreBounds() {
            if (collapsed) {
                return false;
            }
            Settings current = ABetterDrawingToolAdvanced.this.settings;
            Rectangle bounds = new Rectangle(current.objectsWinX, current.objectsWinY, current.objectsWinWidth, current.objectsWinHeight);
            if (current.objectsWinWidth > 50 && current.objectsWinHeight > 50 && ABetterDrawingToolAdvanced.intersectsScreen(bounds)) {
                frame.setBounds(bounds);
                return true;
            }
            return false;
        }

        void saveBounds() {
            if (!collapsed && frame.isShowing()) {
                Rectangle bounds = frame.getBounds();
                if (bounds.width > 0 && bounds.height > 0) {
                    Settings current = ABetterDrawingToolAdvanced.this.settings;
                    current.objectsWinX = bounds.x;
                    current.objectsWinY = bounds.y;
                    current.objectsWinWidth = bounds.width;
                    current.objectsWinHeight = bounds.height;
                    ABetterDrawingToolAdvanced.this.saveSettings();
                    return;
                }
                return;
            }
        }

        private void setCollapsed(boolean collapsed) {
            if (collapsed == this.collapsed) {
                return;
            }
            if (collapsed) {
                expandedSize = frame.getSize();
            }
            this.collapsed = collapsed;
            scrollPane.setVisible(!collapsed);
            footerPanel.setVisible(!collapsed);
            updatePanel.setVisible(!collapsed && ABetterDrawingToolAdvanced.this.latestVersion != null);
            collapseButton.setText(collapsed ? "+" : "\u2013");
            if (collapsed) {
                frame.pack();
            } else if (expandedSize != null) {
                frame.setSize(expandedSize);
            }
        }

        void refreshUpdatePanel() {
            if (ABetterDrawingToolAdvanced.this.latestVersion == null) {
                return;
            }
            updatePanel.removeAll();
            updatePanel.add(ABetterDrawingToolAdvanced.this.createUpdateLabel(), BorderLayout.CENTER);
            updatePanel.setVisible(!collapsed);
            updatePanel.revalidate();
            updatePanel.repaint();
        }

        /** Rebuilds the list; a null or empty root keeps the current one. */
        void refresh(String root) {
            if (root != null && !root.isEmpty()) {
                this.root = root;
            }
            List<Objects.Drawing> objects = this.root.isEmpty()
                ? Collections.emptyList()
                : ABetterDrawingToolAdvanced.this.objectsFor(this.root);
            double scale = this.root.isEmpty() ? 0.0 : ABetterDrawingToolAdvanced.this.getStoredValue(this.root);
            frame.setTitle(this.root.isEmpty() ? "ABDT Objects" : "ABDT Objects \u2014 " + this.root);
            countLabel.setText(objects.isEmpty() ? "no objects"
                : objects.size() + (objects.size() == 1 ? " object" : " objects"));
            listPanel.removeAll();
            for (Objects.Drawing object : objects) {
                listPanel.add(createRow(object, scale));
            }
            listPanel.add(Box.createVerticalGlue());
            listPanel.revalidate();
            listPanel.repaint();
        }

        private JPanel createRow(Objects.Drawing object, double scale) {
            JPanel row = new JPanel();
            row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
            row.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
            row.setOpaque(false);
            JLabel swatch = new JLabel();
            swatch.setOpaque(true);
            swatch.setBackground(ABetterDrawingToolAdvanced.this.colorFor(object));
            Dimension swatchSize = new Dimension(12, 12);
            swatch.setPreferredSize(swatchSize);
            swatch.setMinimumSize(swatchSize);
            swatch.setMaximumSize(swatchSize);
            row.add(swatch);
            row.add(Box.createHorizontalStrut(6));
            row.add(new JLabel(Objects.describe(object, scale)));
            row.add(Box.createHorizontalGlue());
            JButton deleteButton = new JButton(ABetterDrawingToolAdvanced.getMarkerIcon());
            deleteButton.setMargin(new Insets(0, 4, 0, 4));
            deleteButton.setFocusable(false);
            deleteButton.setToolTipText("Delete this object (trash)");
            deleteButton.addActionListener(event -> deleteObject(object));
            row.add(deleteButton);
            row.setAlignmentX(0.0F);
            row.setMaximumSize(new Dimension(Integer.MAX_VALUE, row.getPreferredSize().height));
            return row;
        }

        private void deleteObject(Objects.Drawing object) {
            if (root.isEmpty()) {
                return;
            }
            List<Objects.Drawing> objects = ABetterDrawingToolAdvanced.this.objectsFor(root);
            if (objects.remove(object)) {
                if (ABetterDrawingToolAdvanced.this.selectedObject == object) ABetterDrawingToolAdvanced.this.setSelection(null);
                ABetterDrawingToolAdvanced.this.saveObjects(root);
                ABetterDrawingToolAdvanced.this.repaintAll();
                refresh(root);
                ABetterDrawingToolAdvanced.log("object DELETED (window row) " + object.type + " root=" + root
                    + " top=" + object.top + " bottom=" + object.bottom
                    + " (objects=" + objects.size() + ")");
            }
        }

        private void openSettingsDialog() {
            JDialog dialog = new JDialog(frame, "ABDT \u2014 Drawing settings", Dialog.ModalityType.MODELESS);
            dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            dialog.setContentPane(ABetterDrawingToolAdvanced.this.buildTabs());
            dialog.pack();
            Dimension preferredSize = dialog.getPreferredSize();
            if (preferredSize.height > 640) {
                dialog.setSize(preferredSize.width + 20, 640);
            }
            dialog.setLocationRelativeTo(frame);
            dialog.setVisible(true);
            ABetterDrawingToolAdvanced.log("drawing-settings dialog opened (objects window \u2699)");
        }

        private void deleteAll() {
            if (root.isEmpty()) {
                return;
            }
            List<Objects.Drawing> objects = ABetterDrawingToolAdvanced.this.objectsFor(root);
            int size = objects.size();
            if (size == 0) {
                return;
            }
            if (JOptionPane.showConfirmDialog(frame,
                    "Delete all " + size + (size == 1 ? " object" : " objects") + " on " + root + "?",
                    "ABDT \u2014 Delete all objects", JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
                return;
            }
            objects.clear();
            ABetterDrawingToolAdvanced.this.saveObjects(root);
            ABetterDrawingToolAdvanced.this.repaintAll();
            refresh(root);
            ABetterDrawingToolAdvanced.log("deleteAll CONFIRMED (objects window) root=" + root + " (" + size
                + " objects wiped)");
        }
    }

    /** Draws the objects of one chart on its screen-space canvas. */
    private final class ObjectPainter implements ScreenSpacePainter {
        private final ScreenSpaceCanvas canvas;
        final String alias;
        private volatile long priceBottom = 0L;
        private volatile long priceHeight = 0L;
        private volatile int pixelsBottom = 0;
        private volatile int pixelsHeight = 0;
        private volatile int pixelsLeft = 0;
        private volatile int fullPixelsWidth = 0;
        private volatile long timeLeft = 0L;
        private volatile long activeTimeWidth = 0L;
        private volatile int activePixelsWidth = 0;
        volatile boolean ready = false;
        volatile double lastPrice = Double.NaN;
        volatile long lastTime = 0L;
        /** Object under the cursor and its list index (-1 = none). */
        volatile Objects.Drawing hovered = null;
        volatile int hoveredIndex = -1;
        volatile boolean previewActive = false;
        volatile double topPrice;
        volatile double bottomPrice;
        volatile long startTime;
        volatile long endTime;
        volatile ChartMouseListener mouseListener = null;
        private final List<ScreenSpaceCanvas.CanvasShape> shapes = new ArrayList<>();
        private final Map<Objects.Drawing, List<ScreenSpaceCanvas.CanvasShape>> shapesByObject = new IdentityHashMap<>();
        private ScreenSpaceCanvas.CanvasShape lastIcon = null;
        /** Set once the first build has been triggered. */
        private volatile boolean active = false;
        /** Start of the current move gesture (nanoTime), 0 outside a gesture. */
        private volatile long gestureStart = 0L;
        private volatile int gestureRebuilds = 0;
        private final String rootLabel;

        ObjectPainter(ScreenSpaceCanvas canvas, String alias) {
            this.canvas = canvas;
            this.alias = alias;
            rootLabel = ABetterDrawingToolAdvanced.this.rootFor(alias);
        }

        double scale() {
            Double scale = ABetterDrawingToolAdvanced.this.doubleValues.get(alias);
            return scale == null ? 0.0 : scale.doubleValue();
        }

        String getRootLabel() {
            return rootLabel;
        }

        boolean canDraw() {
            return pixelsHeight > 0
                && priceHeight != 0L
                && scale() > 0.0;
        }

        /** Price units per pixel row, 0 while the heatmap height is unknown. */
        double pricePerPixel() {
            if (pixelsHeight <= 0) {
                return 0.0;
            }
            return priceHeight * scale() / pixelsHeight;
        }

        /** Time units per pixel column, 0 while unknown. */
        double timePerPixel() {
            if (activePixelsWidth > 0 && activeTimeWidth > 0L) {
                return (double) activeTimeWidth / activePixelsWidth;
            }
            return 0.0;
        }

        /** Eight pixels expressed in time units. */
        long timeSlop() {
            return (long) (8.0 * timePerPixel());
        }

        /** Pixel width of an object's time span; 200 when the time scale is unknown. */
        int widthInPixels(Objects.Drawing o) {
            double tpp = timePerPixel();
            if (o != null && !(tpp <= 0.0)) {
                return clamp((int) Math.round(Math.max(0L, o.endNs - o.createdNs) / tpp), 2, 4000);
            }
            return 200;
        }

        /** Pixel height of an object's price span; 80 when the price scale is unknown. */
        int heightInPixels(Objects.Drawing o, double pxScale) {
            double ppp = pricePerPixel();
            if (o != null && !(ppp <= 0.0)) {
                return clamp((int) Math.round(Math.abs(o.top - o.bottom) / ppp), 2, 4000);
            }
            return 80;
        }

        public void onHeatmapPriceBottom(long priceBottom) {
            this.priceBottom = priceBottom;
            scheduleRebuild();
        }

        public void onHeatmapPriceHeight(long priceHeight) {
            boolean changed = priceHeight != this.priceHeight;
            this.priceHeight = priceHeight;
            if (changed) {
                resyncBands();
            }
            scheduleRebuild();
        }

        public void onHeatmapPixelsBottom(int pixelsBottom) {
            this.pixelsBottom = pixelsBottom;
            scheduleRebuild();
        }

        public void onHeatmapPixelsHeight(int pixelsHeight) {
            boolean changed = pixelsHeight != this.pixelsHeight;
            this.pixelsHeight = pixelsHeight;
            if (changed) {
                resyncBands();
            }
            scheduleRebuild();
        }

        public void onHeatmapPixelsLeft(int pixelsLeft) {
            this.pixelsLeft = pixelsLeft;
            scheduleRebuild();
        }

        public void onHeatmapFullPixelsWidth(int fullPixelsWidth) {
            boolean changed = fullPixelsWidth != this.fullPixelsWidth;
            this.fullPixelsWidth = fullPixelsWidth;
            if (changed) {
                rebuild();
            }
            scheduleRebuild();
        }

        public void onHeatmapTimeLeft(long timeLeft)               { this.timeLeft = timeLeft; }
        public void onHeatmapActiveTimeWidth(long activeTimeWidth) { this.activeTimeWidth = activeTimeWidth; }
        public void onHeatmapFullTimeWidth(long fullTimeWidth)     {}
        public void onHeatmapActivePixelsWidth(int activePixelsWidth) { this.activePixelsWidth = activePixelsWidth; }
        public void onRightOfTimelineLeft(int rightOfTimelineLeft)   {}
        public void onRightOfTimelineWidth(int rightOfTimelineWidth) {}

        public void onMoveStart() {
            gestureStart = System.nanoTime();
            gestureRebuilds = 0;
        }

        /** Logs the gesture duration when it was slow or caused rebuilds. */
        public void onMoveEnd() {
            if (gestureStart == 0L) return;
            double ms = elapsedMs(gestureStart);
            int rebuilds = gestureRebuilds;
            gestureStart = 0L;
            if (ms >= 8.0 || rebuilds > 0) log(String.format(Locale.ROOT,
                "[PERF] zoom/pan gesture(%s) = %.2fms  objects=%d rebuilds=%d " +
                "(gesture = pan/zoom; objects re-anchor via DATA/PIXEL coords \u2014 Bookmap re-projects, " +
                "expected 0 rebuilds on pan, O(objects) band resync on vertical zoom)",
                alias, ms, objectsFor(getRootLabel()).size(), rebuilds));
        }

        /** Triggers the first build once the heatmap mapping is known. */
        private void scheduleRebuild() {
            if (!active && canDraw()) {
                active = true;
                rebuild();
                return;
            }
        }

        /** Re-syncs every object's pixel bands after the price mapping changed. */
        private void resyncBands() {
            double ppp = pricePerPixel();
            if (!Objects.isValidScale(ppp)) return;
            long t0 = System.nanoTime();
            List<Objects.Drawing> objects = objectsFor(getRootLabel());
            for (Objects.Drawing o : objects) {
                Objects.syncPixelBands(o, ppp);
            }
            double ms = elapsedMs(t0);
            if (ms >= 8.0) log(String.format(Locale.ROOT,
                "[PERF] ObjPainter.syncPxBands(%s) = %.2fms  objects=%d " +
                "(mapping-change band resync \u2014 expected O(objects) microseconds)",
                alias, ms, objects.size()));
        }

        public void dispose() {
            clearShapes();
            painters.remove(this);
            ChartMouseListener listener = this.mouseListener;
            if (listener != null) SwingUtilities.invokeLater(listener::restoreCursor);
        }

        /** Horizontal coordinate anchored at a data time plus a pixel offset. */
        private ScreenSpaceCanvas.CompositeHorizontalCoordinate timeCoordinate(long t, int screenOffset) {
            return new ScreenSpaceCanvas.CompositeHorizontalCoordinate(
                ScreenSpaceCanvas.CompositeCoordinateBase.DATA_ZERO, screenOffset, t);
        }

        private ScreenSpaceCanvas.CompositeHorizontalCoordinate pixelCoordinate(int p) {
            return new ScreenSpaceCanvas.CompositeHorizontalCoordinate(
                ScreenSpaceCanvas.CompositeCoordinateBase.PIXEL_ZERO, p, 0L);
        }

        /** Vertical coordinate anchored at a data price plus a pixel offset. */
        private ScreenSpaceCanvas.CompositeVerticalCoordinate priceCoordinate(double price, int screenOffset) {
            return new ScreenSpaceCanvas.CompositeVerticalCoordinate(
                ScreenSpaceCanvas.CompositeCoordinateBase.DATA_ZERO, screenOffset, price);
        }

        private ScreenSpaceCanvas.CompositeVerticalCoordinate pixelRowCoordinate(int p) {
            return new ScreenSpaceCanvas.CompositeVerticalCoordinate(
                ScreenSpaceCanvas.CompositeCoordinateBase.PIXEL_ZERO, p, 0.0);
        }

        private int maxPixelSpan() {
            return Math.max(pixelsBottom + pixelsHeight + 2000, 8000);
        }

        /** Right edge in pixels; 4000 px wide while the full width is unknown. */
        private int pixelSpan() {
            return pixelsLeft + (fullPixelsWidth > 0 ? fullPixelsWidth : 4000);
        }

        /** Adds an image shape to the canvas and remembers it for removal. */
        private ScreenSpaceCanvas.CanvasShape addIcon(BufferedImage img,
                ScreenSpaceCanvas.CompositeHorizontalCoordinate x1, ScreenSpaceCanvas.CompositeVerticalCoordinate y1,
                ScreenSpaceCanvas.CompositeHorizontalCoordinate x2, ScreenSpaceCanvas.CompositeVerticalCoordinate y2) {
            ScreenSpaceCanvas.CanvasIcon icon = new ScreenSpaceCanvas.CanvasIcon(
                new ScreenSpaceCanvas.PreparedImage(img), x1, y1, x2, y2);
            canvas.addShape(icon);
            shapes.add(icon);
            return icon;
        }

        /** Remove every objects-painter shape from the canvas. */
        private void clearShapes() {
            synchronized (shapes) {
                for (ScreenSpaceCanvas.CanvasShape shape : shapes) {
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
            if (gestureStart != 0L) gestureRebuilds++;
            placeShapes();
            double ms = elapsedMs(t0);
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
                clearShapes();
                if (!canDraw()) return;
                resyncBands();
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
                if (armedUntil != null && armedPrice != null && System.currentTimeMillis() < armedUntil) {
                    BufferedImage labelImg = createLabelImage("press again to delete all objects", new Color(245, 205, 80));
                    int width = labelImg.getWidth();
                    int height = labelImg.getHeight();
                    int margin = pixelSpan() - 6;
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
                case HLINE, RAY -> placeHLine(obj, bp);
                case VLINE -> placeVLine(obj, bp);
                case RECT -> placeRect(obj, bp);
                case NOTE -> placeNote(obj, bp);
                case MEASURE -> placeMeasure(obj, bp);
                case ARROWUP, ARROWDOWN -> placeArrow(obj, bp);
                case LONGPOS, SHORTPOS -> buildObject(obj, bp);
                default -> {
                    // For the remaining types, a positive pixelSize selects the
                    // fixed-pixel-thickness form.
                    if (obj.pixelSize > 0) placeThickLine(obj, bp); else placeSimpleLine(obj, bp);
                }
            }
        }

        private void placeSimpleLine(Objects.Drawing obj, double bp) {
            List<ScreenSpaceCanvas.CanvasShape> shapes = new ArrayList<>();
            int hi = (obj == hovered) ? hoveredIndex : -1;
            Color color = fillColorFor(obj, hi == 2);
            BufferedImage whiteImg = createSolidImage(color);
            shapes.add(addIcon(whiteImg,
                    timeCoordinate(obj.createdNs, 0), priceCoordinate(obj.bottom / bp, 0),
                    pixelCoordinate(pixelSpan()), priceCoordinate(obj.top / bp, 0)));

            if (settings.zoneOutline) {
                BufferedImage bgImg = createSolidImage(backgroundColor());
                if (hi != 0) {
                    shapes.add(addIcon(bgImg,
                            timeCoordinate(obj.createdNs, 0), priceCoordinate(obj.top / bp, -1),
                            pixelCoordinate(pixelSpan()), priceCoordinate(obj.top / bp, 0)));
                }
                if (hi != 1) {
                    shapes.add(addIcon(bgImg,
                            timeCoordinate(obj.createdNs, 0), priceCoordinate(obj.bottom / bp, 0),
                            pixelCoordinate(pixelSpan()), priceCoordinate(obj.bottom / bp, 1)));
                }
                shapes.add(addIcon(bgImg,
                        timeCoordinate(obj.createdNs, 0), priceCoordinate(obj.bottom / bp, 0),
                        timeCoordinate(obj.createdNs, 1), priceCoordinate(obj.top / bp, 0)));
            }

            if (hi == 0) {
                shapes.add(addIcon(createSolidImage(backgroundColor()),
                        timeCoordinate(obj.createdNs, 0), priceCoordinate(obj.top / bp, -2),
                        pixelCoordinate(pixelSpan()), priceCoordinate(obj.top / bp, 1)));
            } else if (hi == 1) {
                shapes.add(addIcon(createSolidImage(backgroundColor()),
                        timeCoordinate(obj.createdNs, 0), priceCoordinate(obj.bottom / bp, -1),
                        pixelCoordinate(pixelSpan()), priceCoordinate(obj.bottom / bp, 2)));
            }

            shapesByObject.put(obj, shapes);
        }

        /** Line of the object's own pixel width, spanning [center - width/2, center + (width - width/2)]. */
        private void placeThickLine(Objects.Drawing obj, double bp) {
            List<ScreenSpaceCanvas.CanvasShape> shapes = new ArrayList<>();
            int hi = (obj == hovered) ? hoveredIndex : -1;
            int lo = obj.pixelSize / 2;
            int hiSteps = obj.pixelSize - lo;
            double core = obj.mid() / bp;
            Color color = fillColorFor(obj, hi == 2);
            BufferedImage whiteImg = createSolidImage(color);
            shapes.add(addIcon(whiteImg,
                    timeCoordinate(obj.createdNs, 0), priceCoordinate(core, hiSteps),
                    pixelCoordinate(pixelSpan()), priceCoordinate(core, -lo)));

            if (settings.zoneOutline) {
                BufferedImage bgImg = createSolidImage(backgroundColor());
                if (hi != 0) {
                    shapes.add(addIcon(bgImg,
                            timeCoordinate(obj.createdNs, 0), priceCoordinate(core, -lo - 1),
                            pixelCoordinate(pixelSpan()), priceCoordinate(core, -lo)));
                }
                if (hi != 1) {
                    shapes.add(addIcon(bgImg,
                            timeCoordinate(obj.createdNs, 0), priceCoordinate(core, hiSteps),
                            pixelCoordinate(pixelSpan()), priceCoordinate(core, hiSteps + 1)));
                }
                shapes.add(addIcon(bgImg,
                        timeCoordinate(obj.createdNs, 0), priceCoordinate(core, hiSteps),
                        timeCoordinate(obj.createdNs, 1), priceCoordinate(core, -lo)));
            }

            if (hi == 0) {
                shapes.add(addIcon(createSolidImage(backgroundColor()),
                        timeCoordinate(obj.createdNs, 0), priceCoordinate(core, -lo - 2),
                        pixelCoordinate(pixelSpan()), priceCoordinate(core, -lo + 1)));
            } else if (hi == 1) {
                shapes.add(addIcon(createSolidImage(backgroundColor()),
                        timeCoordinate(obj.createdNs, 0), priceCoordinate(core, hiSteps - 1),
                        pixelCoordinate(pixelSpan()), priceCoordinate(core, hiSteps + 2)));
            }

            shapesByObject.put(obj, shapes);
        }

        private void placeHLine(Objects.Drawing obj, double bp) {
            List<ScreenSpaceCanvas.CanvasShape> shapes = new ArrayList<>();
            int hi = (obj == hovered) ? hoveredIndex : -1;
            // Hovering the line body (index 3) draws it thicker.
            int lineWidth = Settings.clampLineWidth(settings.lineWidth);
            if (hi == 3) lineWidth = Math.max(lineWidth + 1, 3);
            double level = obj.top / bp;
            Color color = colorFor(obj);
            int lo = -((lineWidth + 1) / 2);
            int hiHalf = lineWidth / 2;
            // HLINE starts at the left edge, RAY at its own time; both run to the right edge.
            ScreenSpaceCanvas.CompositeHorizontalCoordinate span = obj.type == Objects.Type.HLINE
                    ? pixelCoordinate(0) : timeCoordinate(obj.createdNs, 0);
            Objects.LineStyle style = lineStyleFor(obj);
            BufferedImage mainImg = style == Objects.LineStyle.SOLID
                    ? createSolidImage(color)
                    : createHorizontalLineImage(color, Math.max(1, hiHalf - lo), style, pixelSpan());
            shapes.add(addIcon(mainImg,
                    span, priceCoordinate(level, lo),
                    pixelCoordinate(pixelSpan()), priceCoordinate(level, hiHalf)));
            if (obj.type == Objects.Type.HLINE && settings.hLinePriceLabel) {
                BufferedImage labelImg = createLabelImage(Objects.formatPriceLabel(obj.top, bp), color);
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
            int lineWidth = Settings.clampLineWidth(settings.lineWidth);
            if (hi == 13) lineWidth = Math.max(lineWidth + 1, 3);
            Color color = colorFor(obj);
            int lo = -((lineWidth + 1) / 2);
            int hiHalf = lineWidth / 2;
            Objects.LineStyle style = lineStyleFor(obj);
            BufferedImage img = style == Objects.LineStyle.SOLID
                    ? createSolidImage(color)
                    : createVerticalLineImage(color, Math.max(1, hiHalf - lo), style, maxPixelSpan());
            shapes.add(addIcon(img,
                    timeCoordinate(obj.createdNs, lo), pixelRowCoordinate(0),
                    timeCoordinate(obj.createdNs, hiHalf), pixelRowCoordinate(maxPixelSpan())));
            shapesByObject.put(obj, shapes);
        }

        /** Draws a vertical line for every zone of the settings text that falls in the visible time range. */
        private void placeTexts() {
            String raw = settings.scheduledLines;
            if (raw == null || raw.trim().isEmpty()) {
                return;
            }
            long start = timeLeft;
            long width = activeTimeWidth;
            if (width <= 0L) {
                return;
            }
            long end = start + width;
            List zoneSpans = ScheduledLines.parse(raw);
            if (zoneSpans.isEmpty()) {
                return;
            }
            int dThick = Settings.clampLineWidth(settings.lineWidth);
            for (Iterator iterator = ScheduledLines.inRange(zoneSpans, start, end).iterator(); iterator.hasNext();) {
                ScheduledLines.Placement placement = (ScheduledLines.Placement) iterator.next();
                ScheduledLines.Line s = placement.span;
                int thick = s.width > 0 ? Settings.clampLineWidth(s.width) : dThick;
                Color fill = parseHexColor(ScheduledLines.normalizeColor(s.color == null ? "" : s.color));
                if (fill == null) {
                    fill = defaultColor();
                }
                Objects.LineStyle style = s.style != null ? s.style
                        : (settings.defaultLineStyle == null ? Objects.LineStyle.SOLID : settings.defaultLineStyle);
                int lo = -((thick + 1) / 2);
                int hiHalf = thick / 2;
                int hw = Math.max(1, hiHalf - lo);
                BufferedImage img = style == Objects.LineStyle.SOLID
                        ? createSolidImage(fill)
                        : createVerticalLineImage(fill, hw, style, maxPixelSpan());
                addIcon(img,
                        timeCoordinate(placement.time, lo), pixelRowCoordinate(0),
                        timeCoordinate(placement.time, hiHalf), pixelRowCoordinate(maxPixelSpan()));
            }
        }

        private void placeRect(Objects.Drawing obj, double bp) {
            List<ScreenSpaceCanvas.CanvasShape> shapes = new ArrayList<>();
            int hi = (obj == hovered) ? hoveredIndex : -1;
            double price1 = obj.top / bp;
            double price2 = obj.bottom / bp;
            Color color = fillColorFor(obj, hi == 2);
            shapes.add(addIcon(createSolidImage(color),
                    timeCoordinate(obj.createdNs, 0), priceCoordinate(price2, 0),
                    timeCoordinate(obj.endNs, 0), priceCoordinate(price1, 0)));
            Color lineColor = colorFor(obj);
            Objects.LineStyle style = lineStyleFor(obj);
            int pxSpan = widthInPixels(obj);
            int pySpan = heightInPixels(obj, bp);
            BufferedImage hImg = style == Objects.LineStyle.SOLID
                    ? createSolidImage(lineColor)
                    : createHorizontalLineImage(lineColor, 1, style, pxSpan);
            BufferedImage vImg = style == Objects.LineStyle.SOLID
                    ? createSolidImage(lineColor)
                    : createVerticalLineImage(lineColor, 1, style, pySpan);
            shapes.add(addIcon(hImg,
                    timeCoordinate(obj.createdNs, 0), priceCoordinate(price1, -1),
                    timeCoordinate(obj.endNs, 0), priceCoordinate(price1, 0)));
            shapes.add(addIcon(hImg,
                    timeCoordinate(obj.createdNs, 0), priceCoordinate(price2, 0),
                    timeCoordinate(obj.endNs, 0), priceCoordinate(price2, 1)));
            shapes.add(addIcon(vImg,
                    timeCoordinate(obj.createdNs, 0), priceCoordinate(price2, 0),
                    timeCoordinate(obj.createdNs, 1), priceCoordinate(price1, 0)));
            shapes.add(addIcon(vImg,
                    timeCoordinate(obj.endNs, -1), priceCoordinate(price2, 0),
                    timeCoordinate(obj.endNs, 0), priceCoordinate(price1, 0)));
            if (Objects.isMarkerIndex(hi)) {
                boolean top = (hi == 4 || hi == 5);
                boolean left = (hi == 4 || hi == 6);
                long atTime = left ? obj.createdNs : obj.endNs;
                double atPrice = top ? price1 : price2;
                BufferedImage diamond = createSolidImage(backgroundColor());
                shapes.add(addIcon(diamond,
                        timeCoordinate(atTime, -3), priceCoordinate(atPrice, -3),
                        timeCoordinate(atTime, 4), priceCoordinate(atPrice, 4)));
            }
            shapesByObject.put(obj, shapes);
        }

        private void placeNote(Objects.Drawing obj, double bp) {
            List<ScreenSpaceCanvas.CanvasShape> shapes = new ArrayList<>();
            int hi = (obj == hovered) ? hoveredIndex : -1;
            String txt = (obj.text != null && !obj.text.isEmpty()) ? obj.text : "\u00b7";
            BufferedImage badge = createBadgeImage(txt, hi == 3, colorFor(obj));
            int w = badge.getWidth();
            int h = badge.getHeight();
            obj.drawnWidth = w;
            obj.drawnHeight = h;
            double priceY = obj.top / bp;
            shapes.add(addIcon(badge,
                    timeCoordinate(obj.createdNs, 0), priceCoordinate(priceY, -h / 2),
                    timeCoordinate(obj.createdNs, w), priceCoordinate(priceY, h / 2)));
            shapesByObject.put(obj, shapes);
        }

        /** Arrow image centered on the object's time and price. */
        private void placeArrow(Objects.Drawing obj, double bp) {
            List<ScreenSpaceCanvas.CanvasShape> shapes = new ArrayList<>();
            boolean bodyHovered = ((obj == hovered) ? hoveredIndex : -1) == 3;
            BufferedImage arrow = createArrowIcon(obj.type == Objects.Type.ARROWUP, colorFor(obj), bodyHovered);
            int w = arrow.getWidth();
            int h = arrow.getHeight();
            obj.drawnWidth = w;
            obj.drawnHeight = h;
            double priceY = obj.top / bp;
            shapes.add(addIcon(arrow,
                    timeCoordinate(obj.createdNs, -w / 2), priceCoordinate(priceY, -h / 2),
                    timeCoordinate(obj.createdNs, w - w / 2), priceCoordinate(priceY, h - h / 2)));
            shapesByObject.put(obj, shapes);
        }

        private void placeMeasure(Objects.Drawing obj, double bp) {
            List<ScreenSpaceCanvas.CanvasShape> shapes = new ArrayList<>();
            int hi = (obj == hovered) ? hoveredIndex : -1;
            double pTop = obj.top / bp;
            double pBot = obj.bottom / bp;
            Color c = colorFor(obj);
            int fillAlpha = clamp(Math.round(settings.rectFillOpacity / 100f * 255f), 0, 255);
            shapes.add(addIcon(createSolidImage(new Color(c.getRed(), c.getGreen(), c.getBlue(), fillAlpha)),
                    timeCoordinate(obj.createdNs, 0), priceCoordinate(pBot, 0),
                    timeCoordinate(obj.endNs, 0), priceCoordinate(pTop, 0)));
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
                    timeCoordinate(obj.createdNs, 0), priceCoordinate(pTop, -1),
                    timeCoordinate(obj.endNs, 0), priceCoordinate(pTop, 0)));
            shapes.add(addIcon(hImg,
                    timeCoordinate(obj.createdNs, 0), priceCoordinate(pBot, 0),
                    timeCoordinate(obj.endNs, 0), priceCoordinate(pBot, 1)));
            shapes.add(addIcon(vImg,
                    timeCoordinate(obj.createdNs, 0), priceCoordinate(pBot, 0),
                    timeCoordinate(obj.createdNs, 1), priceCoordinate(pTop, 0)));
            shapes.add(addIcon(vImg,
                    timeCoordinate(obj.endNs, -1), priceCoordinate(pBot, 0),
                    timeCoordinate(obj.endNs, 0), priceCoordinate(pTop, 0)));
            BufferedImage label = createLabelImage(
                    formatTimeSummary(Objects.deltaOf(obj.top, obj.bottom, bp, getConfiguredValue(getRootLabel())), bp), c);
            int lw = label.getWidth();
            int lh = label.getHeight();
            double labelPrice = (pTop + pBot) / 2.0;
            shapes.add(addIcon(label,
                    timeCoordinate(obj.endNs, 4), priceCoordinate(labelPrice, -lh / 2),
                    timeCoordinate(obj.endNs, 4 + lw), priceCoordinate(labelPrice, lh - lh / 2)));
            if (Objects.isMarkerIndex(hi)) {
                boolean top = (hi == 4 || hi == 5);
                boolean left = (hi == 4 || hi == 6);
                long atTime = left ? obj.createdNs : obj.endNs;
                double atPrice = top ? pTop : pBot;
                BufferedImage diamond = createSolidImage(backgroundColor());
                shapes.add(addIcon(diamond,
                        timeCoordinate(atTime, -3), priceCoordinate(atPrice, -3),
                        timeCoordinate(atTime, 4), priceCoordinate(atPrice, 4)));
            }
            shapesByObject.put(obj, shapes);
        }

        // renders one risk/reward object: two zone fills, three price lines, two time lines and a readout badge
        private void buildObject(Objects.Drawing drawing, double scale) {
            List<ScreenSpaceCanvas.CanvasShape> built = new ArrayList<>();
            int hi = (drawing == hovered) ? hoveredIndex : -1;

            double topP = drawing.top / scale;
            double bodyP = drawing.stopPrice / scale;
            double bottomP = drawing.targetPrice / scale;
            int alphaFill = clamp(Math.round(settings.rectFillOpacity / 100f * 255f), 0, 255);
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
                    drawing.stopPrice, drawing.targetPrice, scale, getConfiguredValue(getRootLabel())), scale));
            int bm = 3, bw = badge.getWidth(), bh = badge.getHeight();
            built.add(addIcon(badge,
                    timeCoordinate(drawing.createdNs, 0), priceCoordinate(maxP, -bh - bm),
                    timeCoordinate(drawing.createdNs, bw), priceCoordinate(maxP, -bm)));

            shapesByObject.put(drawing, built);
        }

        // a time boundary line (vertical), 3 px wide when hi, else 1 px
        private void addTimeLine(List<ScreenSpaceCanvas.CanvasShape> built, long t,
                double pTop, double pBottom, Color color, boolean hi) {
            int lo = hi ? 3 : 1;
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
            int neg = -((lo + 1) / 2), pos = lo / 2;

            Objects.LineStyle style = lineStyleFor(d);
            boolean nonSolid = !hi && style != Objects.LineStyle.SOLID;
            built.add(addIcon((nonSolid) ? createHorizontalLineImage(color, Math.max(1, pos - neg), style, widthInPixels(d)) : createSolidImage(color),
                    timeCoordinate(d.createdNs, 0), priceCoordinate(pY, neg),
                    timeCoordinate(d.endNs, 0), priceCoordinate(pY, pos)));
        }

        // live rectangle preview: stores the anchor and the current corner, then replaces the preview shape
        void updatePreview(double color, long x, double y, long scale) {
            previewActive = true;
            topPrice = color;startTime = x;bottomPrice = y;endTime = scale;

            long t0 = System.nanoTime();

            synchronized (shapes) {
                if (!canDraw()) {
                    return;
                }
                removePreviewShape();
                buildPreviewShape(scale());
            }

            double ms = elapsedMs(t0);
            if (ms >= 8.0) {
                log(String.format(Locale.ROOT, "[PERF] rect preview(%s) = %.2fms (single-icon replace during active rect placement)", alias, ms));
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
            if (scale <= 0) return;

            double high = Math.max(topPrice, bottomPrice);
            double low = Math.min(topPrice, bottomPrice);
            long startNs = Math.min(startTime,endTime);
            long endNs = Math.max(startTime,endTime);

            Color c = parseHexColor(settings.rectColor);
            if (c == null) c = new Color(74, 144, 217);
            c = new Color(c.getRed(), c.getGreen(), c.getBlue(), clamp(Math.round(settings.rectFillOpacity / 100f * 255f), 0, 255));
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
                log(String.format(Locale.ROOT, "[PERF] ObjPainter.rebuildObj(%s) = %.2fms (hover-transition single-object re-render)", alias, ms));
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
            Objects.HitResult hit = Objects.hitTest(list, getPrice(event), getTime(event), 8.0 * pricePerPixel, painter.timeSlop(), pricePerPixel, painter.timePerPixel());

            if (hit == null || hit.index >= list.size()) {
                return null;
            }

            return new Snapshot(list.get(hit.index), hit.part, hit.price, hit.time);
        }

        // Updates the hovered object/handle (the dragged one wins while dragging) and
        // rebuilds only the affected objects, then sets the matching cursor.
        private void updateHover(CanvasMouseEvent event, Snapshot hit) {
            try {
                Snapshot active = (dragTarget != null) ? dragTarget : hit;
                Objects.Drawing hovered = (active == null) ? null : active.target;
                int handleIdx = (active == null) ? -1 : active.index;
                Objects.Drawing prev = hoverState.current();
                if (!hoverState.update(hovered, handleIdx)) return;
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
                if (!cursorChanged) {
                    cursorComponent = comp;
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
                    if (prev != painter) {
                        refreshObjectsWindow(painter.getRootLabel());
                    }
                }
            } catch (Exception ignored) {
            }

            // armed tool: claim the event with the maximum score
            if (activeTool != Tools.Tool.SELECT && painter.canDraw()) {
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
                log(String.format(Locale.ROOT, "[PERF] mouse getEventScore(%s) = %.2fms  objects=%d (per-mouse-event hit-test + hover affordance)", painter.alias, elapsedMs, objectsFor(painter.getRootLabel()).size()));
            }

            return (s != null) ? MouseModuleScore.GRAPH_LAYERS_MODULES_MAX.score + 1 : MouseModuleScore.NONE.score;
        }

        @Override
        public void mousePressed(CanvasMouseEvent event) {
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
                if (s != null && s.target.type == Objects.Type.NOTE && raw != null && raw.getClickCount() >= 2) {
                    openNoteEditor(raw.getLocationOnScreen(), painter, s.target.top, s.target.createdNs, s.target);
                    dragTarget = null;
                    return;
                }
            } catch (Exception ignored) {}

            dragTarget = s;
            if (dragTarget != null) {
                log("drag START " + handleName(dragTarget.index) + " " + dragTarget.target.type
                        + " on " + painter.alias);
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
                    // Drawings with pixelSize above zero move a level price; others move the top
                    // or bottom edge, with index 0 selecting the top.
                    if (obj.pixelSize > 0) Objects.setLevelPrice(obj, yData, painter.pricePerPixel());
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
                    // POS_RIGHT is drawn at endNs, POS_LEFT at createdNs.
                    Objects.setEndTime(obj, timeData, painter.timePerPixel());
                    break;
                case 12:
                    Objects.setStartTime(obj, timeData,painter.timePerPixel());
                    break;
                case 13:
                    Objects.shiftTime(obj, timeData - dragTarget.time, painter.timePerPixel()); // whole-object time-slide
                    break;
                default:
                    break;
            }

            repaintAll();

            double elapsed = elapsedMs(t0);
            if (elapsed >= 8.0) {
                log(String.format(Locale.ROOT, "[PERF] drag step(%s) = %.2fms  objects=%d painters=%d (object mutate + full redrawAll across all painters)", painter.alias, elapsed, objectsFor(painter.getRootLabel()).size(), painters.size()));
            }
        }

        @Override
        public void mouseReleased(CanvasMouseEvent event) {
            if (toolDrag) {
                toolDrag = false;
                return;
            }
            if (dragTarget != null) {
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

package com.calnera.bookmap.abdta;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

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
    /** 120 s in nanoseconds. */
    static final long CACHE_TTL_NANOS = 120_000_000_000L;

    private static final Font labelFont = new Font(Font.SANS_SERIF, Font.BOLD, 12);
    private static final Color panelBackground = new Color(20, 20, 24, 220);
    private static final Color PANEL_BACKGROUND_DARK = new Color(18, 18, 22, 245);
    private static final Color textColor = new Color(236, 238, 242, 255);

    private static final int DEFAULT_ALPHA = 220;
    private static final String[] PALETTE = {
        "#ffffff", "#46be6e", "#eb5050", "#62b0ff", "#f5a623", "#2ee6c8", "#d268ff",
    };
    private static final int ICON_SIZE = 22;
    private static final int ROW_HEIGHT = 60;
    private static final int BUTTON_HEIGHT = 40;

    /** Per-user data directory holding the settings file and the log. */
    private static final Path DATA_DIR = Paths.get(System.getProperty("user.home"), ".abdt-advanced");
    private static final Path settingsFile = DATA_DIR.resolve("settings.properties");
    private static final Path logFile = DATA_DIR.resolve("abdta.log");

    private static final DateTimeFormatter timestampFormat =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    private volatile Settings settings = new Settings();

    private final Layer1ApiProvider provider;

    private volatile boolean running = false;
    private volatile boolean drawingEnabled = false;

    /** Per-alias price multiplier read by the painters. */
    private final Map<String, Double> doubleValues = new ConcurrentHashMap<>();

    /** Live screen-space painters, one per chart. */
    private final List<ObjectPainter> painters = new CopyOnWriteArrayList<>();

    static final String VERSION_URL = "https://updates.example/abdt-advanced/version.json";

    /** Newest known version and its link; null until known. */
    private volatile String latestVersion = null;
    private volatile String latestUrl = null;

    private static final String SUPPORT_ACTION = "abdta.support";
    private static final String RESISTANCE_ACTION = "abdta.resistance";

    static final String[] TIME_ZONES = {"America/New_York", "America/Chicago", "UTC", "Local"};

    /** Labels backing the line style dropdown, in the order of LINE_STYLES. */
    static final String[] lineStyleNames = {"Solid", "Dotted", "Dash (small)", "Dash (large)"};
    /**
     * Index-aligned with lineStyleNames: the dropdown label at index i selects LINE_STYLES[i].
     */
    static final Objects.LineStyle[] LINE_STYLES = {
        Objects.LineStyle.SOLID, Objects.LineStyle.DOTTED,
        Objects.LineStyle.DASH_SMALL, Objects.LineStyle.DASH_LARGE,
    };

    private static final class ObjectHit {
        final Objects.DrawnObject object;
        final int index;
        final double price;
        final long time;

        ObjectHit(Objects.DrawnObject object, int index, double price, long time) {
            this.object = object;
            this.index = index;
            this.price = price;
            this.time = time;
        }
    }

    /** Floating window listing the objects of one root, with delete and settings buttons. */
    private final class ObjectsWindow {
        final JFrame frame = new JFrame("ABDT Objects");
        private final JLabel countLabel = new JLabel("no objects");
        private final JButton settingsButton = new JButton(ABetterDrawingToolAdvanced.gearIcon());
        private final JButton collapseButton = new JButton("\u2013");
        private final JPanel listPanel = new JPanel();
        private final JScrollPane scrollPane = new JScrollPane(listPanel,
            JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        private final JButton deleteAllButton = new JButton("Delete all");
        private final JPanel footerPanel = new JPanel(new BorderLayout());
        private final JPanel updatePanel = new JPanel(new BorderLayout());
        /**
         * An empty root means no chart selected. Deletes are then no-ops and the list is empty.
         */
        private String root = "";
        private boolean collapsed = false;
        /** Window size before collapsing, restored on expand. */
        private Dimension expandedSize = null;

        ObjectsWindow() {
            frame.setType(Window.Type.UTILITY);
            frame.setAlwaysOnTop(true);
            // Hidden rather than disposed, so the same frame and its state can be shown again.
            frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent event) {
                    // Bounds are saved before the frame hides, because saveBounds ignores frames
                    // that are not showing.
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
            deleteAllButton.setIcon(ABetterDrawingToolAdvanced.trashIcon());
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
            // This is attached only after restoreBounds/setSize, so the initial placement does not
            // fire a save. Every later move or resize event writes the settings again.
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
            // While collapsed the frame is packed to its header, so saved full-size bounds are not
            // applied then.
            if (collapsed) {
                return false;
            }
            Settings current = ABetterDrawingToolAdvanced.this.settings;
            Rectangle bounds = new Rectangle(current.windowX, current.windowY, current.windowWidth, current.windowHeight);
            // Sizes of 50 px or less, including an unset 0, are rejected, as are bounds off every
            // screen. The caller then uses the 250×320 default.
            if (current.windowWidth > 50 && current.windowHeight > 50 && ABetterDrawingToolAdvanced.isOnScreen(bounds)) {
                frame.setBounds(bounds);
                return true;
            }
            return false;
        }

        void saveBounds() {
            // Skipped while collapsed so the packed header size never overwrites the saved
            // expanded size. Skipped while hidden so bounds of a window not on screen are not
            // stored.
            if (!collapsed && frame.isShowing()) {
                Rectangle bounds = frame.getBounds();
                if (bounds.width > 0 && bounds.height > 0) {
                    Settings current = ABetterDrawingToolAdvanced.this.settings;
                    current.windowX = bounds.x;
                    current.windowY = bounds.y;
                    current.windowWidth = bounds.width;
                    current.windowHeight = bounds.height;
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
                // Only the size before collapsing is kept; expanding restores it if one was
                // recorded.
                expandedSize = frame.getSize();
            }
            this.collapsed = collapsed;
            scrollPane.setVisible(!collapsed);
            footerPanel.setVisible(!collapsed);
            // The update row is shown only when expanded and a newer version is known.
            updatePanel.setVisible(!collapsed && ABetterDrawingToolAdvanced.this.latestVersion != null);
            collapseButton.setText(collapsed ? "+" : "\u2013");
            if (collapsed) {
                frame.pack();
            } else if (expandedSize != null) {
                frame.setSize(expandedSize);
            }
        }

        void refreshUpdatePanel() {
            // Nothing is built until a version is known; the panel stays hidden as set in the
            // constructor.
            if (ABetterDrawingToolAdvanced.this.latestVersion == null) {
                return;
            }
            updatePanel.removeAll();
            updatePanel.add(ABetterDrawingToolAdvanced.this.createUpdateLabel(), BorderLayout.CENTER);
            // Stays hidden while collapsed; setCollapsed shows it again on expand.
            updatePanel.setVisible(!collapsed);
            updatePanel.revalidate();
            updatePanel.repaint();
        }

        /** Rebuilds the list; a null or empty root keeps the current one. */
        void refresh(String root) {
            // A null or empty argument re-reads the current root, as the delete paths do.
            if (root != null && !root.isEmpty()) {
                this.root = root;
            }
            List<Objects.DrawnObject> objects = this.root.isEmpty()
                ? Collections.emptyList()
                : ABetterDrawingToolAdvanced.this.objectsFor(this.root);
            // Scale 0 when there is no root; it is passed unchanged to Objects.describe.
            double scale = this.root.isEmpty() ? 0.0 : ABetterDrawingToolAdvanced.this.priceScaleFor(this.root);
            frame.setTitle(this.root.isEmpty() ? "ABDT Objects" : "ABDT Objects \u2014 " + this.root);
            countLabel.setText(objects.isEmpty() ? "no objects"
                : objects.size() + (objects.size() == 1 ? " object" : " objects"));
            listPanel.removeAll();
            for (Objects.DrawnObject object : objects) {
                listPanel.add(createRow(object, scale));
            }
            // The glue pushes the rows to the top instead of spreading them over the panel height.
            listPanel.add(Box.createVerticalGlue());
            listPanel.revalidate();
            listPanel.repaint();
        }

        private JPanel createRow(Objects.DrawnObject object, double scale) {
            JPanel row = new JPanel();
            row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
            row.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
            row.setOpaque(false);
            JLabel swatch = new JLabel();
            swatch.setOpaque(true);
            swatch.setBackground(ABetterDrawingToolAdvanced.this.colorOf(object));
            Dimension swatchSize = new Dimension(12, 12);
            swatch.setPreferredSize(swatchSize);
            swatch.setMinimumSize(swatchSize);
            swatch.setMaximumSize(swatchSize);
            row.add(swatch);
            row.add(Box.createHorizontalStrut(6));
            row.add(new JLabel(Objects.describe(object, scale)));
            row.add(Box.createHorizontalGlue());
            JButton deleteButton = new JButton(ABetterDrawingToolAdvanced.trashIcon());
            deleteButton.setMargin(new Insets(0, 4, 0, 4));
            deleteButton.setFocusable(false);
            deleteButton.setToolTipText("Delete this object (trash)");
            deleteButton.addActionListener(event -> deleteObject(object));
            row.add(deleteButton);
            // Every row is left-aligned so BoxLayout lines them up consistently.
            row.setAlignmentX(0.0F);
            // Unbounded width but the preferred height, so the vertical BoxLayout never stretches
            // a row taller.
            row.setMaximumSize(new Dimension(Integer.MAX_VALUE, row.getPreferredSize().height));
            return row;
        }

        private void deleteObject(Objects.DrawnObject object) {
            if (root.isEmpty()) {
                return;
            }
            List<Objects.DrawnObject> objects = ABetterDrawingToolAdvanced.this.objectsFor(root);
            // This acts on the list objectsFor returns. Save, repaint and refresh run only when
            // something was actually removed.
            if (objects.remove(object)) {
                ABetterDrawingToolAdvanced.this.saveObjects(root);
                ABetterDrawingToolAdvanced.this.requestRepaint();
                refresh(root);
                ABetterDrawingToolAdvanced.log("object DELETED (window row) " + object.kind + " root=" + root
                    + " top=" + object.topPrice + " bottom=" + object.bottomPrice
                    + " (objects=" + objects.size() + ")");
            }
        }

        private void openSettingsDialog() {
            JDialog dialog = new JDialog(frame, "ABDT \u2014 Drawing settings", Dialog.ModalityType.MODELESS);
            dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            dialog.setContentPane(ABetterDrawingToolAdvanced.this.createSettingsTabs());
            dialog.pack();
            Dimension preferredSize = dialog.getPreferredSize();
            // The dialog is capped at 640 px tall, and 20 px of width is added when it is capped.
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
            List<Objects.DrawnObject> objects = ABetterDrawingToolAdvanced.this.objectsFor(root);
            int size = objects.size();
            // An empty list asks nothing and changes nothing.
            if (size == 0) {
                return;
            }
            // Any answer other than OK, including closing the prompt, leaves the objects
            // untouched.
            if (JOptionPane.showConfirmDialog(frame,
                    "Delete all " + size + (size == 1 ? " object" : " objects") + " on " + root + "?",
                    "ABDT \u2014 Delete all objects", JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
                return;
            }
            // The list is emptied first and then persisted and repainted for the same root.
            objects.clear();
            ABetterDrawingToolAdvanced.this.saveObjects(root);
            ABetterDrawingToolAdvanced.this.requestRepaint();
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
        /**
         * NaN until a price has been recorded.
         */
        volatile double lastPrice = Double.NaN;
        volatile long lastTime = 0L;
        /** Object under the cursor and its list index (-1 = none). */
        volatile Objects.DrawnObject hovered = null;
        /**
         * Stays -1 whenever hovered is null.
         */
        volatile int hoveredIndex = -1;
        volatile boolean previewActive = false;
        volatile double topPrice;
        volatile double bottomPrice;
        volatile long startTime;
        volatile long endTime;
        volatile ChartMouseListener mouseListener = null;
        private final List<ScreenSpaceCanvas.CanvasShape> shapes = new ArrayList<>();
        /**
         * Keyed by identity, so two equal DrawnObjects still keep separate shape lists.
         */
        private final Map<Objects.DrawnObject, List<ScreenSpaceCanvas.CanvasShape>> shapesByObject = new IdentityHashMap<>();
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
            rootLabel = ABetterDrawingToolAdvanced.this.rootOf(alias);
        }

        double scale() {
            Double scale = ABetterDrawingToolAdvanced.this.doubleValues.get(alias);
            // A missing alias yields 0, which keeps canDraw() false and makes pricePerPixel()
            // return 0.
            return scale == null ? 0.0 : scale.doubleValue();
        }

        String getRootLabel() {
            return rootLabel;
        }

        boolean canDraw() {
            // All three must be known; any zero blocks the first build in scheduleRebuild.
            return pixelsHeight > 0
                && priceHeight != 0L
                && scale() > 0.0;
        }

        /** Price units per pixel row, 0 while the heatmap height is unknown. */
        double pricePerPixel() {
            if (pixelsHeight <= 0) {
                return 0.0;
            }
            // For example, priceHeight 400, scale 0.25 and pixelsHeight 800 give 400 × 0.25 / 800
            // = 0.125 price per pixel row. The result is 0 when the alias has no scale entry.
            return priceHeight * scale() / pixelsHeight;
        }

        /** Time units per pixel column, 0 while unknown. */
        double timePerPixel() {
            if (activePixelsWidth > 0 && activeTimeWidth > 0L) {
                // For example, 60,000 time units over 600 active pixels give 100 units per pixel
                // column.
                return (double) activeTimeWidth / activePixelsWidth;
            }
            return 0.0;
        }

        /** Eight pixels expressed in time units. */
        long timeSlop() {
            // For example, 100 units per pixel gives 800. It is 0 while the time scale is unknown.
            return (long) (8.0 * timePerPixel());
        }

        /** Pixel width of an object's time span; 200 when the time scale is unknown. */
        int widthInPixels(Objects.DrawnObject o) {
            double tpp = timePerPixel();
            // NaN also passes this test. Zero or a negative time per pixel falls back to 200 px. A
            // reversed span (end before start) counts as 0 and is clamped up to 2 px. For example,
            // a 60,000-unit span at 100 units per pixel gives 600 px, and anything past 4000 is
            // capped.
            if (o != null && !(tpp <= 0.0)) {
                return clamp((int) Math.round(Math.max(0L, o.endTime - o.startTime) / tpp), 2, 4000);
            }
            return 200;
        }

        /** Pixel height of an object's price span; 80 when the price scale is unknown. */
        int heightInPixels(Objects.DrawnObject o, double pxScale) {
            double ppp = pricePerPixel();
            if (o != null && !(ppp <= 0.0)) {
                // Math.abs makes the order of top and bottom irrelevant. For example, a 0.5 price
                // span at 0.125 per pixel rounds to 4 px, clamped into 2..4000.
                return clamp((int) Math.round(Math.abs(o.topPrice - o.bottomPrice) / ppp), 2, 4000);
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
            // The resync walks every object, so it runs only when the price height really changed.
            // The rebuild request still follows either way.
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
            // Same rule as the price height: resync on change only, because the pixels per price
            // row depend on this value.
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
            // Unlike the other mapping setters, a width change rebuilds every time it differs, not
            // only the first time. This is because pixelSpan() depends on fullPixelsWidth.
            if (changed) {
                rebuild();
            }
            scheduleRebuild();
        }

        /**
         * The time-mapping setters neither rebuild nor resync. Shapes are anchored to data time
         * through DATA_ZERO coordinates, so the canvas re-projects them on pan.
         */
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
            // A gestureStart of 0 means no gesture began, so there is no duration to measure.
            if (gestureStart == 0L) return;
            double ms = elapsedMs(gestureStart);
            int rebuilds = gestureRebuilds;
            // Cleared before logging, so a repeated onMoveEnd without a new onMoveStart returns
            // early at the check above.
            gestureStart = 0L;
            // Logs only slow gestures (8 ms or more) or gestures that caused rebuilds. Fast,
            // rebuild-free gestures stay silent.
            if (ms >= 8.0 || rebuilds > 0) log(String.format(Locale.ROOT,
                "[PERF] zoom/pan gesture(%s) = %.2fms  objects=%d rebuilds=%d " +
                "(gesture = pan/zoom; objects re-anchor via DATA/PIXEL coords \u2014 Bookmap re-projects, " +
                "expected 0 rebuilds on pan, O(objects) band resync on vertical zoom)",
                alias, ms, objectsFor(getRootLabel()).size(), rebuilds));
        }

        /** Triggers the first build once the heatmap mapping is known. */
        private void scheduleRebuild() {
            // This runs only once per painter. After active is set, later mapping updates do not
            // rebuild through here, so only the band resync and the width change refresh shapes.
            if (!active && canDraw()) {
                active = true;
                rebuild();
                return;
            }
        }

        /** Re-syncs every object's pixel bands after the price mapping changed. */
        private void resyncBands() {
            double ppp = pricePerPixel();
            // The resync is skipped when Objects.isValidScale rejects the current price per pixel,
            // so bands are never computed from an unusable scale.
            if (!Objects.isValidScale(ppp)) return;
            long t0 = System.nanoTime();
            List<Objects.DrawnObject> objects = objectsFor(getRootLabel());
            for (Objects.DrawnObject o : objects) {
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
            // painters is copy-on-write, so removing here does not disturb a concurrent iteration
            // over the list.
            painters.remove(this);
            ChartMouseListener listener = this.mouseListener;
            // The cursor is restored on the Swing event thread, which is where Swing components
            // are touched.
            if (listener != null) SwingUtilities.invokeLater(listener::restoreCursor);
        }

        /** Horizontal coordinate anchored at a data time plus a pixel offset. */
        private ScreenSpaceCanvas.CompositeHorizontalCoordinate timeCoordinate(long t, int screenOffset) {
            // Anchored at data time t and shifted by screenOffset pixels, so the x position
            // follows the time axis.
            return new ScreenSpaceCanvas.CompositeHorizontalCoordinate(
                ScreenSpaceCanvas.CompositeCoordinateBase.DATA_ZERO, screenOffset, t);
        }

        /**
         * Anchored at a fixed pixel column, independent of the data mapping.
         */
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
            // At least 8000 px, or 2000 px beyond the heatmap top when that is larger. For
            // example, bottom 30 and height 900 give 2930, so the result is 8000.
            return Math.max(pixelsBottom + pixelsHeight + 2000, 8000);
        }

        /** Right edge in pixels; 4000 px wide while the full width is unknown. */
        private int pixelSpan() {
            // For example, pixelsLeft 50 and width 1200 give 1250. An unknown width gives 50 +
            // 4000 = 4050.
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
    }
}

package com.calnera.bookmap.abdta;
import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Set;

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
import velox.api.layer1.layers.strategies.interfaces.ScreenSpacePainterFactory;

/**
 * A Better Drawing Tool (Advanced).
 * Bookmap addon for drawing lines, rays, rectangles, measures, positions,
 * arrows, notes and zones on the chart.
 */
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

    // ===================== Constants =====================
    static final String VERSION = "0.2.8B";
    static final double DEFAULT_ZONE_WIDTH = 8.0;
    private static final String objectsTitle = "ABDT Objects";
    private static final Font BOLD_FONT = new Font("SansSerif", Font.BOLD, 12);
    private static final Color OVERLAY_BACKGROUND = new Color(20, 20, 24, 220);
    private static final Color OVERLAY_TEXT = new Color(236, 238, 242, 255);
    private static final int ICON_SIZE = 22;
    private static final int WINDOW_OFFSET = 60;
    private static final int WINDOW_MARGIN = 40;

    // ===================== File Paths =====================
    private static final Path DATA_DIR = Paths.get(System.getProperty("user.home"), ".abdt-advanced");
    private static final Path settingsFile = DATA_DIR.resolve("settings.properties");
    // Objects CSV path for a root, e.g. "ESM6" -> objects-ESM6.csv
    private static Path objectsFile(String root) {
        // Every character outside letters, digits, '_' and '-' becomes '_', e.g. "ES.M6" gives
        // objects-ES_M6.csv. Roots differing only in such characters map to the same file.
        String r = root.replaceAll("[^A-Za-z0-9_-]", "_");
        return DATA_DIR.resolve("objects-" + r + ".csv");
    }
    private static final Path logFile = DATA_DIR.resolve("abdta.log");
    private static final java.time.format.DateTimeFormatter timestampFormat =
            java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    private static final Object LOCK = new Object();

    // ===================== Settings =====================
    private volatile Settings settings = new Settings();
    private final Layer1ApiProvider provider;

    // ===================== State =====================
    private volatile boolean running = false;
    private volatile boolean drawingEnabled = false; // default OFF
    private final java.util.Map<String, Double> doubleValues = new java.util.concurrent.ConcurrentHashMap<>();
    private final java.util.List<ObjectPainter> painters = new java.util.concurrent.CopyOnWriteArrayList<>();
    static final int POSITION_WINDOW_PX = 140;
    static final long POSITION_WINDOW_FALLBACK_NANOS = 120_000_000_000L; // 2 minutes
    private volatile ObjectPainter activePainter = null;
    private final Set<String> knownInstruments = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private final java.util.Map<String,Long> longValues = new java.util.concurrent.ConcurrentHashMap<>();
    private volatile ObjectsWindow objectsWindow = null;
    private volatile PaletteWindow palette = null;
    // ===================== Interactive drawing tools (palette) =====================
    // The tool state machine and the active tool (SELECT = manipulate mode).
    private final Tools.ToolState toolState = new Tools.ToolState();
    private volatile Tools.Tool activeTool = Tools.Tool.SELECT;
    // The click-selected object, null = none.
    private Objects.Drawing selectedObject = null;

    static final String UPDATE_URL = "https://updates.example/version.json";
    private volatile String latestVersion = null;
    /**
     * Order must match the "ET", "CT", "UTC", "Local" combo labels, which are mapped onto this
     * array by index.
     */
    static final String[] TIME_ZONES = {"America/New_York", "America/Chicago", "UTC", "Local"};
    /**
     * Parallel to LINE_STYLES: the same index must give the matching name and style.
     */
    static final String[] lineStyleNames = {"Solid", "Dotted", "Dash (small)", "Dash (large)"};
    static final Objects.LineStyle[] LINE_STYLES = {Objects.LineStyle.SOLID, Objects.LineStyle.DOTTED,
            Objects.LineStyle.DASH_SMALL, Objects.LineStyle.DASH_LARGE};

    private static final class DragAnchor {
        final Objects.Drawing drawing;
        final int handle;
        final double price;
        final long time;

        DragAnchor(Objects.Drawing drawing, int handle, double price, long time) {
            this.drawing = drawing;
            this.handle = handle;
            this.price = price;
            this.time = time;
        }
    }

    // ===================== Buttons & Panels =====================

    /** Current value of the active object type's per-type setting. */
    private int currentSetting() {
        // Mask 0 and 1 have their own setting. Every other mask shares otherTypeValue.
        switch (currentObjectMask()) {
            // Stored values are normalized on read too, so an out-of-range value from the settings
            // file is never returned as is.
            case 0: return Settings.normalizeValue(settings.firstTypeValue);
            case 1: return Settings.normalizeValue(settings.secondTypeValue);
            default: return Settings.normalizeValue(settings.otherTypeValue);
        }
    }

    /** Set the active object type's per-type setting, persist, and refresh. */
    private void setCurrentSetting(int value) {
        // Normalized before storing, so only normalized values are persisted.
        int v = Settings.normalizeValue(value);
        switch (currentObjectMask()) {
            case 0: settings.firstTypeValue = v; break;
            case 1: settings.secondTypeValue = v; break;
            default: settings.otherTypeValue = v; break;
        }
        // Persisted before the repaint and palette refresh, which then read the new value.
        saveSettings();
        repaintAll();
        refreshPalette();
    }

    /** Arm a palette tool (or return to SELECT). */
    private void armTool(Tools.Tool tool) {
        // A tool change ends any active note edit.
        updateNoteEditor("tool-change");
        // lockTool may return a tool other than the one asked for. The returned one becomes
        // active.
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
        // The tool is read before handleClick, which may move the state machine on, so the switch
        // below acts on the tool the click was made with.
        Tools.Tool tool = toolState.getTool();
        if (tool == Tools.Tool.SELECT) return false;
        double scale = p.scale();
        // Without a tick size no object can be scaled. The tool falls back to SELECT, and true is
        // still returned so this click does not also reach the select path.
        if (scale <= 0) {
            log("armed click " + tool + " ABORTED: unknown tick size for " + p.alias);
            setTool(Tools.Tool.SELECT);
            return true;
        }
        String root = p.getRootLabel();
        // The returned count drives the two-click tools: 2 means the first corner was just taken,
        // 3 means the second one completes the object.
        int n = toolState.handleClick(price, time);
        // Keep activeTool in sync with the state machine.
        activeTool = toolState.getTool();

        switch (tool) {
            case HLINE:
                addObject(root, Objects.horizontalLine(price, scale, time), "palette");
                break;
            case VLINE:
                addObject(root, Objects.verticalLine(time), "palette");
                break;
            case RAY:
                addObject(root, Objects.ray(price, scale, time), "palette");
                break;
            case RECT:
            case MEASURE:
                if (n == 2) {
                    // First corner captured: start a live preview rectangle from
                    // here, then wait for the second click.
                    p.updatePreview(price, time, price, time);
                    log("palette: " + tool + " corner 1 at " + price + "/" + time + " — click the second corner");
                } else if (n == 3) {
                    // Clears the preview on every painter, not only this one, before the finished
                    // object is added.
                    invalidateOverlays();
                    double p1 = toolState.getAnchorPrice();
                    long t1 = toolState.getAnchorTime();
                    Objects.Drawing d = createTwoCornerObject(tool, p1, t1, price, time, scale);
                    // A null (tool without a two-corner builder) adds nothing.
                    if (d != null) addObject(root, d, "palette");
                }
                break;
            case LONGPOS:
            case SHORTPOS: {
                // The position spans POSITION_WINDOW_PX pixels at the current zoom,
                // converted to time via timePerPixel; a fixed span when unknown.
                boolean isLong = (tool == Tools.Tool.LONGPOS);
                double tpp = p.timePerPixel();
                // Position end time, e.g. at 500_000_000 ns per pixel: 140 * 0.5 s = 70 s after
                // the click. A timePerPixel of zero or less falls back to 120 s. Math.max keeps
                // the span at least 1 ns when a tiny timePerPixel truncates the product to 0.
                long endT = time + Math.max(1L, tpp > 0 ? (long) (POSITION_WINDOW_PX * tpp) : POSITION_WINDOW_FALLBACK_NANOS);
                addObject(root,
                        Objects.position(isLong, price, settings.positionStop, settings.positionTarget, time, endT, scale),
                        "palette");
                break;
            }
            case ARROWUP:
                addObject(root, Objects.arrow(true, price, time, scale), "palette");
                break;
            case ARROWDOWN:
                addObject(root, Objects.arrow(false, price, time, scale), "palette");
                break;
            case NOTE:
                // Open the note editor at the click's screen location.
                Point loc = null;
                try {
                    // sourceEvent may be null, and getLocationOnScreen throws when the component
                    // is not showing. Either case falls back to the pointer position.
                    java.awt.event.MouseEvent se = event.sourceEvent;
                    if (se != null) loc = se.getLocationOnScreen();
                } catch (Exception ignored) {}
                if (loc == null) {
                    // getPointerInfo can return null when no pointing device is present. The
                    // resulting exception is swallowed and leaves loc null.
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
                // Delete tolerance is 8 px expressed in price, e.g. 8 * 0.25 price per pixel =
                // 2.0.
                double deletePriceTol = DEFAULT_ZONE_WIDTH * p.pricePerPixel();
                Objects.HitResult hit = Objects.hitTest(
                        objs, price, time, deletePriceTol, p.timeSlop(), p.pricePerPixel(), p.timePerPixel());
                // A hit index outside the current list is treated like no hit.
                if (hit != null && hit.index < objs.size()) {
                    Objects.Drawing d = objs.remove(hit.index);
                    // A deleted object can't stay highlighted.
                    if (selectedObject == d) setSelection(null);
                    // The change is saved before the chart and the objects window are refreshed.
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
        if (_cp != null) _cp.refreshToolButtons();
        return true;
    }

    /** Build a two-click rectangle/measure object from the two corner clicks. */
    private Objects.Drawing createTwoCornerObject(Tools.Tool tool, double p1, long t1, double p2, long t2, double scale) {
        switch (tool) {
            case RECT: {
                return Objects.rectangle(p1, t1, p2, t2, scale);
            }
            case MEASURE: {
                return Objects.measure(p1, t1, p2, t2, scale);
            }
            default:
                // Only RECT and MEASURE have two-corner builders. The caller skips null.
                return null;
        }
    }

    /** Clear the live two-corner preview rectangle from every instrument's
     *  painter. */
    private void invalidateOverlays() {
        // The list is copy-on-write, so the loop sees a snapshot and painters added or removed
        // meanwhile do not disturb it.
        for (ObjectPainter p : painters) {
            p.hidePreview();
        }
    }

    // ===================== File I/O =====================

    private void loadObjects(String root) {
        // Only load once per root
        if (!knownInstruments.add(root)) return;
        // The root is already marked known at this point, so a missing file or a failed read is
        // not retried on later calls for the same root.
        try {
            Path f = objectsFile(root);
            if (!Files.exists(f)) return;
            java.util.List<Objects.Drawing> loaded = Objects.fromCsv(
                Files.readAllLines(f, StandardCharsets.UTF_8));
            java.util.List<Objects.Drawing> objs = objectsFor(root);
            // The in-memory list is replaced rather than merged with the file content.
            objs.clear();
            objs.addAll(loaded);
            log("loaded " + loaded.size() + " objects for root=" + root + " from " + f);
        } catch (Exception e) { log("loadObjects FAILED root=" + root + ": " + e); }
    }

    private void saveObjects(String root) {
        // Any failure is only logged. The in-memory objects stay as they are and the file keeps
        // its last content.
        try {
            Files.createDirectories(DATA_DIR);
            Path f = objectsFile(root);
            // Write to a sibling temp file, then move it over the real file in a
            // single ATOMIC_MOVE.
            Path tmp = f.resolveSibling(f.getFileName() + ".tmp");
            java.util.List<Objects.Drawing> objs = objectsFor(root);
            Files.write(tmp, Objects.toCsv(objs), StandardCharsets.UTF_8);
            try {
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
            if (!Files.exists(settingsFile)) return;
            java.util.Properties p = new java.util.Properties();
            try (java.io.InputStream in = Files.newInputStream(settingsFile)) { p.load(in); }
            // Any failure keeps the current settings, which are the defaults unless already
            // replaced.
            settings = Settings.fromProperties(p);
        } catch (Exception e) { /* use defaults */ }
    }

    /** Mint a stable per-install id when none is stored yet. Random UUID only:
     *  nothing about the user or machine. Idempotent once set. */
    private void ensureInstallId() {
        try {
            // orEmpty lets a null id count as missing. Once an id is stored, no new one is minted
            // or saved.
            if (Settings.orEmpty(settings.installId).isEmpty()) {
                settings.installId = java.util.UUID.randomUUID().toString();
                saveSettings();
                log("install id minted (first run)");
            }
        } catch (Exception e) { /* never fatal */ }
    }

    private void saveSettings() {
        // Reload the current on-disk file, apply this instance's settings onto it,
        // and write it back; atomic write via a sibling temp + move.
        try {
            // The volatile field is read once, so the whole write uses one Settings even if
            // loadSettings replaces it meanwhile.
            Settings sn = settings;
            // Keys already on disk that this Settings does not write are kept. An unreadable file
            // just starts from empty properties.
            java.util.Properties p = new java.util.Properties();
            try {
                if (Files.exists(settingsFile)) {
                    try (java.io.InputStream in = Files.newInputStream(settingsFile)) {
                        p.load(in);
                    }
                }
            } catch (Exception ignored) { }
            // Keys written here overwrite their on-disk values.
            sn.writeTo(p);
            Files.createDirectories(DATA_DIR);
            Path tmp = settingsFile.resolveSibling(settingsFile.getFileName() + ".tmp");
            try (java.io.OutputStream out = Files.newOutputStream(tmp)) {
                p.store(out, "A Better Drawing Tool settings");
            }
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
        // A new panel is built on each call, reflecting the settings at that moment.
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
        javax.swing.JTabbedPane tabs = new javax.swing.JTabbedPane();
        tabs.setAlignmentX(0f);
        tabs.addTab("Drawing", wrapInScroll(buildDrawingTab()));
        tabs.addTab("Zones", wrapInScroll(buildZonesTab()));
        tabs.addTab("Scheduled", wrapInScroll(buildScheduledTab()));
        tabs.addTab("Window", wrapInScroll(buildWindowTab()));
        tabs.addTab("About", wrapInScroll(buildAboutTab()));
        tabs.setPreferredSize(new java.awt.Dimension(420, 560));
        return tabs;
    }

    /** Wrap a tab so any content that exceeds the tab area gets its own
     *  vertical scrollbar. */
    private javax.swing.JComponent wrapInScroll(javax.swing.JComponent page) {
        javax.swing.JScrollPane scroll = new javax.swing.JScrollPane(page,
                javax.swing.JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setBorder(javax.swing.BorderFactory.createEmptyBorder());
        // 16 px per wheel notch or arrow click; the default step is much smaller.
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
        java.util.ArrayList<com.calnera.bookmap.abdta.ScheduledLines.Line> list =
                new java.util.ArrayList<>(com.calnera.bookmap.abdta.ScheduledLines.parse(settings.scheduledLines));
        javax.swing.JPanel rows = new javax.swing.JPanel();
        rows.setLayout(new javax.swing.BoxLayout(rows, javax.swing.BoxLayout.Y_AXIS));
        rows.setAlignmentX(0f);
        rows.setOpaque(false);
        // Writes the whole list back into settings each time. Every edit, add and remove goes
        // through here.
        Runnable save = () -> {
            settings.scheduledLines = com.calnera.bookmap.abdta.ScheduledLines.format(list);
            saveSettings();
            repaintAll();
        };
        // A one-element array lets the rebuild lambda pass itself to each row, which a lambda
        // cannot do by name.
        final Runnable[] rebuild = new Runnable[1];
        rebuild[0] = () -> {
            rows.removeAll();
            if (list.isEmpty()) {
                rows.add(createNoteLabel("No scheduled lines yet — click “Add line”."));
            }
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
            // A new line defaults to 09:30 New York time, enabled.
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
        com.calnera.bookmap.abdta.ScheduledLines.Line row = list.get(idx);
        javax.swing.JPanel line = new javax.swing.JPanel();
        line.setLayout(new javax.swing.BoxLayout(line, javax.swing.BoxLayout.X_AXIS));
        line.setOpaque(false);
        line.setAlignmentX(0f);
        line.setBorder(javax.swing.BorderFactory.createEmptyBorder(2, 0, 2, 0));

        javax.swing.JCheckBox on = new javax.swing.JCheckBox("", row.enabled);
        on.setOpaque(false);
        setTooltip(on, "Draw this scheduled line");
        // row is the same object held in the list, so editing it and saving writes the change
        // through format(list).
        on.addActionListener(e -> { row.enabled = on.isSelected(); save.run(); });
        line.add(on);

        javax.swing.JTextField time = new javax.swing.JTextField(row.time, 5);
        time.setMaximumSize(new java.awt.Dimension(56, 24));
        setTooltip(time, "Time of day, 24-hour HH:mm (e.g. 09:30)");
        // Runs on Enter and on focus loss. Text that parseTime rejects is reverted to the last
        // valid time and nothing is saved.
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
        // Unknown or null zones select index 0 (ET), since equalsIgnoreCase(null) is false. The
        // labels map by position onto TIME_ZONES.
        zone.setSelectedIndex(indexOfTimezone(row.zone));
        zone.setMaximumSize(new java.awt.Dimension(64, 24));
        setTooltip(zone, "Timezone the time is interpreted in (DST-correct)");
        zone.addActionListener(e -> {
            row.zone = TIME_ZONES[zone.getSelectedIndex()];
            save.run();
        });
        line.add(javax.swing.Box.createHorizontalStrut(4));
        line.add(zone);

        javax.swing.JComboBox<String> style = new javax.swing.JComboBox<>(lineStyleNames);
        style.setSelectedIndex(indexOfLineStyle(row.style == null ? Objects.LineStyle.SOLID : row.style));
        style.setMaximumSize(new java.awt.Dimension(108, 24));
        setTooltip(style, "Line style for this scheduled line");
        style.addActionListener(e -> {
            Objects.LineStyle chosen = LINE_STYLES[style.getSelectedIndex()];
            // SOLID is stored as null, and line 540 shows null as Solid, so both forms mean the
            // same style.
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
                    String hex = com.calnera.bookmap.abdta.ScheduledLines.normalizeColor(
                            row.color == null ? "" : row.color);
                    // Shown when the row has no valid color. row.color stays unchanged until a
                    // color is picked.
                    return hex.isEmpty() ? "#9aa0b4" : hex;
                },
                hex -> { row.color = hex; save.run(); }));

        javax.swing.JButton remove = new javax.swing.JButton("\u00d7");
        remove.setFocusable(false);
        remove.setMargin(new java.awt.Insets(0, 6, 0, 6));
        remove.setMaximumSize(new java.awt.Dimension(28, 24));
        setTooltip(remove, "Remove this scheduled line");
        remove.addActionListener(e -> {
            // idx was fixed when the row was built. The bounds check guards a stale index, and the
            // rebuild after it gives every row a fresh index.
            if (idx >= 0 && idx < list.size()) list.remove(idx);
            save.run();
            rebuild.run();
        });
        line.add(javax.swing.Box.createHorizontalStrut(6));
        line.add(remove);

        line.add(javax.swing.Box.createHorizontalGlue());
        // Caps the row height so BoxLayout does not stretch rows to fill the tab vertically.
        line.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, 28));
        return line;
    }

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
                settings.checkUpdates);
        upd.addActionListener(e -> {
            settings.checkUpdates = upd.isSelected();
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
        // latestVersion is read when the tab is built, so the notice shows only if a newer version
        // was already known then.
        if (latestVersion != null) p.add(createUpdateLabel());
        p.add(createLabel("Draw from the floating tool palette, or bind hotkeys in"));
        p.add(createLabel("Bookmap Settings → Hotkeys (Addons → A Better Drawing Tool)."));
        p.add(javax.swing.Box.createVerticalStrut(6));
        addLicenseSettings(p);
        return p;
    }

}

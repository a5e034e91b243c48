package com.calnera.bookmap.abdta;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.swing.SwingUtilities;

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
import velox.api.layer1.layers.strategies.interfaces.ScreenSpacePainterFactory;

@Layer1Attachable
@Layer1Injectable
@Layer1StrategyName("A Better Drawing Tool")
@Layer1ApiVersion(Layer1ApiVersionValue.VERSION2)
public class ABetterDrawingToolAdvanced implements Layer1ApiAdminAdapter,
    Layer1ApiFinishable,
    Layer1ApiInstrumentAdapter,
    Layer1ApiInstrumentSpecificEnabledStateProvider,
    Layer1CustomPanelsGetter,
    Layer1ActionMapper,
    ScreenSpacePainterFactory {

    /**
     * Offsets are fixed in pixels: the lid sits at y=4 with a handle at y=2, and the body narrows
     * by 1 px at the bottom. The ribs run from y=7 to size-4, so they have length only when size
     * is 11 or more.
     */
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

    /**
     * Rows sit at the fixed y values 3, 7 and 11, so the last row fits only when size is at least
     * 12.
     */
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

    /**
     * Runs on the event thread and cancels any previous editor before creating the new one, so at
     * most one note editor exists at a time. A null editing drawing means a new note.
     */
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

    /**
     * Checks the field before queueing so the common case of no open editor posts nothing, then
     * re-reads it on the event thread because the editor may have been replaced or cleared in
     * between. The chart alias is passed as the cancel reason.
     */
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
        final ChartOverlay w = infoWindow;
        if(w == null) {
            return;
        }
        SwingUtilities.invokeLater(() -> w.showRoot(chartAlias));
    }

    /** Show the floating objects panel for the given chart, creating it on first use. */
    private void showObjectsWindow(final String chartAlias) {
        // The window is created lazily on the event thread. Bounds are restored only when it goes
        // from hidden to visible, so a window already on screen is not moved.
        SwingUtilities.invokeLater(() -> {
            if(infoWindow == null) {
                infoWindow = new ChartOverlay();
            }
            infoWindow.showRoot(chartAlias);
            if(!infoWindow.frame.isVisible()) {
                infoWindow.restoreBounds();
                infoWindow.frame.setVisible(true);
            }
        });
    }

    private void hideObjectsWindow(final String reason) {
        SwingUtilities.invokeLater(() -> {
            // Bounds are saved before hiding so the next show can restore them. This does nothing
            // if the window is absent or already hidden.
            if(infoWindow != null && infoWindow.frame.isVisible()) {
                infoWindow.saveBounds();
                infoWindow.frame.setVisible(false);
                log("objects window hidden (" + reason + ")");
            }
        });
    }

    /**
     * The visibility check runs on the event thread, but hide and show each queue one more task,
     * so the change happens one event-queue turn after this check.
     */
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

    /**
     * Linear scan over all stored entries. If several keys share the same root, the one returned
     * depends on map iteration order. Returns 0 when nothing matches.
     */
    private double getStoredValue(final String objectName) {
        for(final java.util.Map.Entry<String, Double> en : doubleValues.entrySet()) {

            if(rootFor(en.getKey()).equals(objectName)) {
                return en.getValue();
            }
        }
        return 0;
    }

    /**
     * Reads the settings reference once so both branches see the same Settings object. A
     * per-object value of zero or below falls back to the default.
     */
    private double getConfiguredValue(final String objectName) {
        final Settings s = settings;
        if(s.perObjectValues) {
            final double v = Objects.configuredValue(objectName);
            if(v > 0) {
                return v;
            }
        }
        return s.defaultValue;
    }

    /**
     * True if the rectangle overlaps any screen device. Any failure to query the screens counts as
     * off-screen.
     */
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

    /**
     * Maps handle codes 0–13 to names for logging. Any other code, including negatives, gives
     * "NONE".
     */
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
        // A 2×2 image filled with a single colour.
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
        // The segment length is clamped to 2..4000 px, for example 10000 → 4000 and 0 → 2, and the
        // thickness is at least 1. A null dash pattern means a solid fill. Otherwise a dashed
        // stroke of full thickness runs along the centre row.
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
        // Same clamping as the horizontal version, with the axes swapped.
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
        // Text is measured on a throwaway 1×1 image first, because the real image size depends on
        // it. Text 40 px wide and 15 px high yields a 50×19 image.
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
        // Drawn to width-1 and height-1 so the rounded right and bottom edges stay inside the
        // image.
        g.fillRoundRect(0, 0, width - 1, height - 1, 6, 6);
        g.setColor(color);
        g.setFont(labelFont);
        // Text is placed at its ascent below the top padding so the glyphs sit inside the padded
        // box.
        g.drawString(text, padX, padY + fm.getAscent());
        g.dispose();
        return img;
    }

    /**
     * Same layout as the label image, with wider padding, a darker fill and a thin translucent
     * border.
     */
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
        // An unparsable badge background falls back to a fixed dark colour. Its alpha is always
        // forced to DEFAULT_ALPHA.
        Color bg = parseHexColor(settings.badgeBackground);
        if(bg == null) {
            bg = new Color(32, 32, 40);
        }
        final Color fill = new Color(bg.getRed(), bg.getGreen(), bg.getBlue(), DEFAULT_ALPHA);
        final Color fg = color != null ? color : Color.WHITE;
        final int size = Settings.toFontSize(settings.badgeTextSize);
        final Font font = new Font("SansSerif", Font.BOLD, size);
        final Graphics2D measure = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        measure.setFont(font);
        final FontMetrics fm = measure.getFontMetrics();
        final int textW = fm.stringWidth(text);
        final int textH = fm.getHeight();
        measure.dispose();
        // Padding and corner radius scale with font size but never drop below the minimums. Size
        // 12 gives padX 7, padY 4, radius 8. Size 20 gives padX 10, padY 5, radius 10.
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
        // The 2 px selected outline is inset by 1 and shrunk by 2 so its width is not clipped at
        // the image edge.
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

    /**
     * An 18×18 arrow with a line shaft and a filled triangular head. An active arrow gets a
     * translucent rounded backdrop, and a null colour draws white.
     */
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

    /**
     * Produces "Δ <ticks>t · <points>p", plus " · <dollars>" when dollar figures are present.
     */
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
        // An unlimited ratio shows ∞ instead of a number. Dollar amounts follow the tick counts
        // only when the result has dollars.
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
        // Values within 1e-6 of a whole number print without decimals, for example 3.0000001 →
        // "3". Others get one decimal, for example 12.34 → "12.3". Locale.ROOT keeps '.' as the
        // separator.
        if(Math.abs(v - Math.rint(v)) < 1e-6) {
            return String.valueOf(Math.round(v));
        }
        return String.format(Locale.ROOT, "%.1f", v);
    }

    /**
     * Whole amounts print as "$12", others with cents as "$12.50".
     */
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

    static final int panelWidth = 140;

    /**
     * The L suffix makes this long arithmetic: 120 × 1,000,000,000 = 120,000,000,000 ns, which is
     * far above the int range.
     */
    static final long CACHE_TTL_NANOS = 120L * 1_000_000_000L;   // 2 min

// ====== PALETTE ======
    private static final Font labelFont = new Font("SansSerif", Font.BOLD, 12);
    private static final Color panelBackground = new Color(20, 20, 24, 220);
    private static final Color PANEL_BACKGROUND_DARK = new Color(18, 18, 22, 245);
    private static final Color textColor = new Color(236, 238, 242, 255);
    private static final int DEFAULT_ALPHA = 220;
    private static final String[] PALETTE = { "#ffffff", "#46be6e", "#eb5050",
                                              "#62b0ff", "#f5a623", "#2ee6c8", "#d268ff" };
    private static final int ICON_SIZE = 22;
    private static final int ROW_HEIGHT = 60;

// ====== LOGGING ======
    private static final Path logFile = DATA_DIR.resolve("abdta.log");
    private static final DateTimeFormatter timestampFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    private static final Object LOCK = new Object();

    /**
     * Replaced as a whole object. Readers copy it to a local before reading fields.
     */
    private volatile Settings settings = new Settings();

    private final Map<String, Double> doubleValues = new ConcurrentHashMap<>();
    private final Map<String, Long> longValues = new ConcurrentHashMap<>();

// floating objects window
    private volatile ChartOverlay infoWindow = null;

    static final String VERSION_URL = "https://updates.example/version.json";
    static final String[] lineStyleNames = { "Solid", "Dotted", "Dash (small)", "Dash (large)" };
    private static final Color GEAR_COLOR = new Color(210, 214, 220);

    private volatile NoteEditor noteEditor = null;            // the single shared popup note editor

    /**
     * Immutable holder; all fields are final and set only in the constructor.
     */
    private static final class Snapshot {
        final Objects.Drawing drawing; final int kind; final double price; final long time;
        Snapshot(final Objects.Drawing drawing, final int kind, final double price, final long time) {
            this.drawing = drawing; this.kind = kind; this.price = price; this.time = time;
        }
    }

}

package com.calnera.bookmap.abdta;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.image.BufferedImage;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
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
public class ABetterDrawingToolAdvanced implements Layer1ApiAdminAdapter, Layer1ApiFinishable, Layer1ApiInstrumentAdapter, Layer1ApiInstrumentSpecificEnabledStateProvider, Layer1CustomPanelsGetter, Layer1ActionMapper, ScreenSpacePainterFactory {
    static final String VERSION = "0.2.8B";
    private static final int DEFAULT_LINE_WIDTH = 8;
    private static final int HIGHLIGHT_BOOST = 15;
    static final int panelWidth = 140;
    private static final int ICON_SIZE = 22;
    private static final int ROW_HEIGHT = 60;
    private static final DateTimeFormatter timestampFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * Volatile so that a replaced Settings object is seen by all threads that read it.
     */
    private volatile Settings settings = new Settings();
    private final Map<String, Double> armedPrices = new ConcurrentHashMap<>();
    private final Map<String, Long> longValues = new ConcurrentHashMap<>();
    private volatile ChartOverlay infoWindow = null;
    private volatile ABetterDrawingToolAdvanced.PaletteWindow palette = null;
    private final Tools.ToolState toolState = new Tools.ToolState();
    private volatile Tools.Tool activeTool = Tools.Tool.SELECT;
    private Objects.Drawing selectedObject;
    static final String VERSION_INFO_URL = "https://updates.example/version.json";
    static final String[] TIME_ZONE_CHOICES = {"America/New_York", "America/Chicago", "UTC", "Local"};
    static final Objects.LineStyle[] LINE_STYLE_CHOICES = {Objects.LineStyle.SOLID, Objects.LineStyle.DOTTED,
            Objects.LineStyle.DASH_SMALL, Objects.LineStyle.DASH_LARGE};
    // Rendered tool icons, keyed by "TOOL:STATE"
    private static final Map<String, BufferedImage> IMAGE_CACHE = new ConcurrentHashMap<>();
    private static ImageIcon cachedIconOn;
    private static ImageIcon cachedIconOff;
    private static ImageIcon cachedIconAlt;

    private Color defaultColor() {
        Color c = parseHexColor(this.settings.defaultColorHex);
        // A parsed colour keeps its RGB but gets alpha 150. If the hex does not parse, a fixed
        // grey-blue with alpha 170 is used.
        return c != null ? new Color(c.getRed(), c.getGreen(), c.getBlue(), 150) : new Color(150, 160, 180, 170);
    }

    private Objects.LineStyle lineStyleFor(Objects.Drawing d) {
        // Precedence: the drawing's own style first, then the settings default, then SOLID.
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
                op = this.settings.supportOpacity;
                break;
            case RESISTANCE:
                op = this.settings.resistanceOpacity;
                break;
            default:
                op = this.settings.defaultOpacity;
        }

        // Alpha is the opacity percentage, plus the highlight boost, scaled to 0..255. For
        // example, 40 % with highlight gives 55 / 100 * 255 = 140.25, which rounds to 140. The
        // clamp caps values above 100 %, so 95 + 15 = 110 % still yields 255.
        int alpha = clamp(Math.round((float)(op + (highlight ? 15 : 0)) / 100.0F * 255.0F), 0, 255);
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
    }

    private Color backgroundColor() {
        Color c = parseHexColor(this.settings.backgroundColorHex);
        return c != null ? c : Color.WHITE;
    }

    private void showPalette() {
        SwingUtilities.invokeLater(() -> {
            // Runs on the Swing thread. The palette window is created on first use and reused
            // after that.
            if (this.palette == null) {
                this.palette = new ABetterDrawingToolAdvanced.PaletteWindow();
            }

            this.palette.refreshToolButtons();
            this.palette.refreshCount();
            if (!this.palette.frame.isVisible()) {
                // The saved bounds are restored before the window is shown, so it appears where it
                // was last hidden.
                this.palette.restoreWindowBounds();
                this.palette.frame.setVisible(true);
            }
        });
    }

    private void hidePalette(String reason) {
        SwingUtilities.invokeLater(() -> {
            // The tool is reset to SELECT even when the palette is already hidden, so no tool
            // stays armed.
            this.selectTool(Tools.Tool.SELECT);
            if (this.palette != null && this.palette.frame.isVisible()) {
                // The bounds are saved before hiding, while the frame still reports its on-screen
                // position.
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
        // The volatile field is read once, so the null check and the call act on the same window.
        ABetterDrawingToolAdvanced.PaletteWindow pw = this.palette;
        if (pw != null) {
            pw.refreshPreview();
        }

        log("palette: current color -> " + (this.settings.paletteColorText.isEmpty() ? "(type default)" : this.settings.paletteColorText));
    }

    private void refreshPalette() {
        // The field is read once into a local for the same reason as in setPaletteColor.
        ABetterDrawingToolAdvanced.PaletteWindow pw = this.palette;
        if (pw != null) {
            SwingUtilities.invokeLater(pw::syncFromSettings);
        }
    }

    private String getPaletteColor() {
        // An empty normalized colour is returned as null, which means the type default applies.
        String n = Settings.normalizeColor(this.settings.paletteColorText);
        return n.isEmpty() ? null : n;
    }

    private void setTooltip(JComponent c, String text) {
        if (this.settings.tooltipsEnabled && text != null && !text.isEmpty()) {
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
            // Every call builds a new modeless dialog. Close operation 2 disposes it on close.
            // With no palette the owner is null, and the dialog is centred on the screen.
            JDialog dialog = new JDialog(owner, "ABDT — Drawing settings", Dialog.ModalityType.MODELESS);
            dialog.setDefaultCloseOperation(2);
            dialog.setContentPane(this.buildTabs());
            dialog.pack();
            Dimension pref = dialog.getPreferredSize();
            // The height is capped at 640 px, so a tall settings panel cannot push the dialog off
            // smaller screens.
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
        // This suffix goes on every tool description except SELECT. Tools without a case get an
        // empty string.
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

    /**
     * Cached by the key "TOOL:STATE".
     */
    private static BufferedImage iconFor(Tools.Tool t, ABetterDrawingToolAdvanced.IconState st) {
        String key = t.name() + ":" + st.name();
        // Each tool and state pair is rendered only once. Later calls return the same shared
        // image, so callers must not draw on it.
        return IMAGE_CACHE.computeIfAbsent(key, (k) -> {
            return renderIcon(t, st);
        });
    }

    private static BufferedImage renderIcon(Tools.Tool t, ABetterDrawingToolAdvanced.IconState st) {
        int s = 22;
        // Type 2 is TYPE_INT_ARGB, so the pixels outside the rounded corners stay transparent.
        BufferedImage img = new BufferedImage(s, s, 2);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        if (st == ABetterDrawingToolAdvanced.IconState.STICKY) {
            Color sticky = new Color(58, 122, 196);
            g.setColor(sticky);
            // The width and height are s - 1, so the right and bottom edges of the rounded box
            // stay inside the 22 px image.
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

        // Armed and sticky icons use a blue background, so their glyph is pure white. The other
        // states use light grey.
        Color glyph = st != ABetterDrawingToolAdvanced.IconState.ARMED && st != ABetterDrawingToolAdvanced.IconState.STICKY ? new Color(214, 218, 224) : Color.WHITE;
        g.setColor(glyph);
        paintToolGlyph(g, t, s, glyph);
        g.dispose();
        return img;
    }

    private static void paintToolGlyph(Graphics2D g, Tools.Tool t, int s, Color c) {
        // The centre line is m = 11 for a 22 px icon. The SELECT arrow uses fixed coordinates that
        // assume this size.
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
            // Green is the reward on top and red the risk below, each 14 × 6 px. The colour is
            // reset to c, so the entry line is drawn in the glyph colour.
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
            // Same layout as LONGPOS with the colours swapped: the risk is on top and the reward
            // below.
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
                // Style 1 is bold. The "T" is centred horizontally, and its baseline sits half an
                // ascent below the middle.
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

    /**
     * Each icon is created lazily once and shared by all instances. Synchronized so that
     * concurrent first calls create only one icon.
     */
    static synchronized ImageIcon getCursorIcon() { if (cachedIconAlt == null) cachedIconAlt = new ImageIcon(createListIcon(14)); return cachedIconAlt; }
    static synchronized ImageIcon getGearIcon()  { if (cachedIconOn  == null) cachedIconOn  = new ImageIcon(renderGearIcon(14)); return cachedIconOn;  }
    static synchronized ImageIcon getMarkerIcon() { if (cachedIconOff == null) cachedIconOff = new ImageIcon(createTrashIcon(14)); return cachedIconOff; }

    private static final java.awt.Color GEAR_COLOR = new java.awt.Color(210, 214, 220);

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

        // Each tooth is a rectangle running from the centre up to the outer radius, rotated in 45°
        // steps and merged with the root circle. At size 14 the outer radius is 6.44, the root
        // radius 4.2, the hole radius 2.1 and the tooth width 2.24.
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

        // The Clear composite punches a transparent hole through the filled gear. This only shows
        // as a hole because the image has an alpha channel.
        g.setComposite(java.awt.AlphaComposite.Clear);
        g.fill(new java.awt.geom.Ellipse2D.Double(cx - hole, cy - hole, hole * 2, hole * 2));

        g.dispose();
        return img;
    }

    /**
     * renderIcon checks STICKY, ARMED and HOVER explicitly. Any other state falls through to the
     * NORMAL background.
     */
    private static enum IconState {
        NORMAL,
        HOVER,
        ARMED,
        STICKY;
    }

    /**
     * All fields are final, so a snapshot keeps the target, index, price and time it was created
     * with.
     */
    private static final class Snapshot {
        final Objects.Drawing target;
        final int index;
        final double price;
        final long time;

        Snapshot(Objects.Drawing target, int index, double price, long time) {
            this.target = target;
            this.index = index;
            this.price = price;
            this.time = time;
        }
    }
}

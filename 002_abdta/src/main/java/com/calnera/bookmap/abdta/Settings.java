package com.calnera.bookmap.abdta;

import java.util.Locale;
import java.util.Properties;

/**
 * The settings of the advanced drawing tool, as kept in {@code ~/.abdt-advanced/settings.properties}.
 * Each field is stored under its own name. Values read from the file pass the same normalizers as
 * the settings panel, so an edited file cannot put a control out of range.
 */
public final class Settings {

    // Update check
    public boolean updateCheckEnabled = true;
    /** Address of the version manifest that the update check reads. */
    public String updateUrl = ABetterDrawingToolAdvanced.VERSION_URL;

    // Zones
    /** "px" (fixed pixel height) or "ticks". */
    public String sizeMode = "px";
    /** Pixel height of a pixel zone, 4-100. */
    public int sizeValue = 20;
    public int supportTicks = 8;
    public int resistanceTicks = 8;
    public int buyersFillOpacity = 30;
    public int sellersFillOpacity = 30;
    /** Shared fill of rectangles, measures and positions. */
    public int rectFillOpacity = 25;
    public boolean zoneOutline = false;
    public String zoneOutlineColor = "#ffffff";
    public String buyersColor = "#46be6e";
    public String sellersColor = "#eb5050";

    // Drawing
    public String hLineColor = "#ffffff";
    public boolean hLinePriceLabel = true;
    public String rayColor = "#62b0ff";
    public String rectColor = "#4a90d9";
    public String noteTextColor = "#ffffff";
    public String noteBoxColor = "#202028";
    public int noteTextSize = 12;
    public int lineWidth = 1;
    public Objects.LineStyle defaultLineStyle = Objects.LineStyle.SOLID;
    /** Colour stamped on new drawings; empty for the colour of each type. */
    public String paletteColorText = "";
    public boolean autoDetectDollars = true;
    /** Manual $/point, used when it is not detected from the symbol; 0 shows no dollars. */
    public double dollarsPerPoint = 0.0;
    public double stopSeedPoints = 5.0;
    public double targetSeedPoints = 10.0;
    /** Scheduled vertical lines, in the form of {@link ScheduledLines#format}. */
    public String scheduledLines = "";
    /** Colour of a scheduled line without a colour of its own. */
    public String defaultColorHex = "#9aa0b4";

    // Windows and behaviour
    public boolean showTooltips = true;
    public boolean showPaletteOnStart = true;
    public boolean showObjectsWindowOnStart = false;
    public String installId = "";
    /** Palette bounds; x = Integer.MIN_VALUE until first saved. */
    public int paletteX = Integer.MIN_VALUE;
    public int paletteY = Integer.MIN_VALUE;
    public int paletteWidth = 0;
    public int paletteHeight = 0;
    /** Objects window bounds; a width or height of 50 or less counts as unset. */
    public int objectsWinX = 0;
    public int objectsWinY = 0;
    public int objectsWinWidth = 0;
    public int objectsWinHeight = 0;

    /** Settings from a properties file; missing or bad values keep their defaults. */
    public static Settings fromProperties(Properties p) {
        Settings s = new Settings();
        s.updateCheckEnabled = bool(p, "updateCheckEnabled", s.updateCheckEnabled);
        String url = orEmpty(p.getProperty("updateUrl"));
        s.updateUrl = url.isEmpty() ? s.updateUrl : url;
        s.sizeMode = sizeModeName(p.getProperty("sizeMode", s.sizeMode));
        s.sizeValue = Math.max(4, Math.min(100, integer(p, "sizeValue", s.sizeValue)));
        s.supportTicks = Math.max(1, Math.min(500, integer(p, "supportTicks", s.supportTicks)));
        s.resistanceTicks = Math.max(1, Math.min(500, integer(p, "resistanceTicks", s.resistanceTicks)));
        s.buyersFillOpacity = normalizeValue(integer(p, "buyersFillOpacity", s.buyersFillOpacity));
        s.sellersFillOpacity = normalizeValue(integer(p, "sellersFillOpacity", s.sellersFillOpacity));
        s.rectFillOpacity = normalizeValue(integer(p, "rectFillOpacity", s.rectFillOpacity));
        s.zoneOutline = bool(p, "zoneOutline", s.zoneOutline);
        s.zoneOutlineColor = color(p, "zoneOutlineColor", s.zoneOutlineColor);
        s.buyersColor = color(p, "buyersColor", s.buyersColor);
        s.sellersColor = color(p, "sellersColor", s.sellersColor);
        s.hLineColor = color(p, "hLineColor", s.hLineColor);
        s.hLinePriceLabel = bool(p, "hLinePriceLabel", s.hLinePriceLabel);
        s.rayColor = color(p, "rayColor", s.rayColor);
        s.rectColor = color(p, "rectColor", s.rectColor);
        s.noteTextColor = color(p, "noteTextColor", s.noteTextColor);
        s.noteBoxColor = color(p, "noteBoxColor", s.noteBoxColor);
        s.noteTextSize = clampTextSize(integer(p, "noteTextSize", s.noteTextSize));
        s.lineWidth = clampLineWidth(integer(p, "lineWidth", s.lineWidth));
        try {
            s.defaultLineStyle = Objects.LineStyle.valueOf(p.getProperty("defaultLineStyle", s.defaultLineStyle.name()).trim());
        } catch (IllegalArgumentException e) {
            // unknown style: keep Solid
        }
        s.paletteColorText = normalizeColor(p.getProperty("paletteColorText", ""));
        s.autoDetectDollars = bool(p, "autoDetectDollars", s.autoDetectDollars);
        s.dollarsPerPoint = normalizeDollarsPerPoint(decimal(p, "dollarsPerPoint", s.dollarsPerPoint));
        s.stopSeedPoints = normalizeSeed(decimal(p, "stopSeedPoints", s.stopSeedPoints), s.stopSeedPoints);
        s.targetSeedPoints = normalizeSeed(decimal(p, "targetSeedPoints", s.targetSeedPoints), s.targetSeedPoints);
        s.scheduledLines = orEmpty(p.getProperty("scheduledLines"));
        s.defaultColorHex = color(p, "defaultColorHex", s.defaultColorHex);
        s.showTooltips = bool(p, "showTooltips", s.showTooltips);
        s.showPaletteOnStart = bool(p, "showPaletteOnStart", s.showPaletteOnStart);
        s.showObjectsWindowOnStart = bool(p, "showObjectsWindowOnStart", s.showObjectsWindowOnStart);
        s.installId = orEmpty(p.getProperty("installId"));
        s.paletteX = integer(p, "paletteX", s.paletteX);
        s.paletteY = integer(p, "paletteY", s.paletteY);
        s.paletteWidth = integer(p, "paletteWidth", s.paletteWidth);
        s.paletteHeight = integer(p, "paletteHeight", s.paletteHeight);
        s.objectsWinX = integer(p, "objectsWinX", s.objectsWinX);
        s.objectsWinY = integer(p, "objectsWinY", s.objectsWinY);
        s.objectsWinWidth = integer(p, "objectsWinWidth", s.objectsWinWidth);
        s.objectsWinHeight = integer(p, "objectsWinHeight", s.objectsWinHeight);
        return s;
    }

    /** Writes every setting into {@code p}; keys this class does not know are left alone. */
    public void writeTo(Properties p) {
        p.setProperty("updateCheckEnabled", String.valueOf(updateCheckEnabled));
        p.setProperty("updateUrl", orEmpty(updateUrl));
        p.setProperty("sizeMode", sizeModeName(sizeMode));
        p.setProperty("sizeValue", String.valueOf(sizeValue));
        p.setProperty("supportTicks", String.valueOf(supportTicks));
        p.setProperty("resistanceTicks", String.valueOf(resistanceTicks));
        p.setProperty("buyersFillOpacity", String.valueOf(buyersFillOpacity));
        p.setProperty("sellersFillOpacity", String.valueOf(sellersFillOpacity));
        p.setProperty("rectFillOpacity", String.valueOf(rectFillOpacity));
        p.setProperty("zoneOutline", String.valueOf(zoneOutline));
        p.setProperty("zoneOutlineColor", orEmpty(zoneOutlineColor));
        p.setProperty("buyersColor", orEmpty(buyersColor));
        p.setProperty("sellersColor", orEmpty(sellersColor));
        p.setProperty("hLineColor", orEmpty(hLineColor));
        p.setProperty("hLinePriceLabel", String.valueOf(hLinePriceLabel));
        p.setProperty("rayColor", orEmpty(rayColor));
        p.setProperty("rectColor", orEmpty(rectColor));
        p.setProperty("noteTextColor", orEmpty(noteTextColor));
        p.setProperty("noteBoxColor", orEmpty(noteBoxColor));
        p.setProperty("noteTextSize", String.valueOf(noteTextSize));
        p.setProperty("lineWidth", String.valueOf(lineWidth));
        p.setProperty("defaultLineStyle", (defaultLineStyle == null ? Objects.LineStyle.SOLID : defaultLineStyle).name());
        p.setProperty("paletteColorText", orEmpty(paletteColorText));
        p.setProperty("autoDetectDollars", String.valueOf(autoDetectDollars));
        p.setProperty("dollarsPerPoint", String.valueOf(dollarsPerPoint));
        p.setProperty("stopSeedPoints", String.valueOf(stopSeedPoints));
        p.setProperty("targetSeedPoints", String.valueOf(targetSeedPoints));
        p.setProperty("scheduledLines", orEmpty(scheduledLines));
        p.setProperty("defaultColorHex", orEmpty(defaultColorHex));
        p.setProperty("showTooltips", String.valueOf(showTooltips));
        p.setProperty("showPaletteOnStart", String.valueOf(showPaletteOnStart));
        p.setProperty("showObjectsWindowOnStart", String.valueOf(showObjectsWindowOnStart));
        p.setProperty("installId", orEmpty(installId));
        p.setProperty("paletteX", String.valueOf(paletteX));
        p.setProperty("paletteY", String.valueOf(paletteY));
        p.setProperty("paletteWidth", String.valueOf(paletteWidth));
        p.setProperty("paletteHeight", String.valueOf(paletteHeight));
        p.setProperty("objectsWinX", String.valueOf(objectsWinX));
        p.setProperty("objectsWinY", String.valueOf(objectsWinY));
        p.setProperty("objectsWinWidth", String.valueOf(objectsWinWidth));
        p.setProperty("objectsWinHeight", String.valueOf(objectsWinHeight));
    }

    /** "#rrggbb" in lower case (the '#' may be missing), or "" for anything else. */
    public static String normalizeColor(String hex) {
        String h = orEmpty(hex);
        if (!h.startsWith("#")) h = "#" + h;
        return h.matches("#[0-9a-fA-F]{6}") ? h.toLowerCase(Locale.ROOT) : "";
    }

    /** A fill opacity in percent, 5-100. */
    public static int normalizeValue(int percent) {
        return Math.max(5, Math.min(100, percent));
    }

    /** $/point, 0-100000; 0 for a negative or non-numeric value. */
    public static double normalizeDollarsPerPoint(double v) {
        return Double.isFinite(v) && v > 0 ? Math.min(100000.0, v) : 0.0;
    }

    /** A stop or target seed in points: positive and at most 100000, else the previous value. */
    public static double normalizeSeed(double v, double previous) {
        return Double.isFinite(v) && v > 0 ? Math.min(100000.0, v) : previous;
    }

    /** Line width in pixels, 1-3. */
    public static int clampLineWidth(int px) {
        return Math.max(1, Math.min(3, px));
    }

    /** Note text size in points, 8-36. */
    public static int clampTextSize(int pt) {
        return Math.max(8, Math.min(36, pt));
    }

    /** "ticks" for the tick sizing mode (any case), "px" for everything else. */
    public static String sizeModeName(String mode) {
        return "ticks".equalsIgnoreCase(orEmpty(mode)) ? "ticks" : "px";
    }

    /** A pixel zone height as used, 4-100, e.g. "20". */
    public static String formatSize(int px) {
        return String.valueOf(Math.max(4, Math.min(100, px)));
    }

    /** The trimmed text, or "" for null. */
    public static String orEmpty(String s) {
        return s == null ? "" : s.trim();
    }

    private static boolean bool(Properties p, String key, boolean def) {
        String v = orEmpty(p.getProperty(key));
        return v.isEmpty() ? def : Boolean.parseBoolean(v);
    }

    private static int integer(Properties p, String key, int def) {
        try {
            return Integer.parseInt(orEmpty(p.getProperty(key)));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static double decimal(Properties p, String key, double def) {
        try {
            return Double.parseDouble(orEmpty(p.getProperty(key)));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static String color(Properties p, String key, String def) {
        String c = normalizeColor(p.getProperty(key));
        return c.isEmpty() ? def : c;
    }
}

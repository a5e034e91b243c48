/*
 * Holds the zone display settings as mutable public fields and converts them to and from
 * java.util.Properties. load starts from the field defaults and overrides a field only when its
 * key is present and parses. saveTo writes each field back under the same key name that load
 * reads. Sizing mode and pixel height are normalized on both read and write through
 * parseSizingMode and clampHeight; the other integers are stored as given.
 */
package com.calnera.bookmap.abdt;

import java.util.Properties;

/**
 * Zone display settings for ABDT.
 * <p>
 * Handles height clamping, parsing, and persistence to properties.
 */
public final class ZoneSettings {

    /**
     * These bounds are applied by clampHeight, which is used only for zonePixelHeight; the two
     * tick heights are not clamped here.
     */
    public static final int MIN_HEIGHT = 4;
    public static final int MAX_HEIGHT = 100;
    public static final String TICKS_UNIT = "ticks";
    public static final String PIXEL_UNIT = "px";
    public static final int DEFAULT_PIXEL_HEIGHT = 16;

    public int supportHeightTicks = 8;
    public int resistanceHeightTicks = 8;
    public int zoneAlphaPct = 30;
    public boolean zoneOutline = false;
    public String outlineColor = "#ffffff";
    public String supportColor = "#46be6e";
    public String resistanceColor = "#eb5050";
    public boolean showZonesWindow = true;
    public boolean checkUpdates = true;
    /** Address of the update manifest; a run can point it at another server. */
    public String updateUrl = ABetterDrawingTool.VERSION_URL;

    public String zoneSizingMode = PIXEL_UNIT;
    public int zonePixelHeight = DEFAULT_PIXEL_HEIGHT;

    /**
     * load keeps Integer.MIN_VALUE when a position key is missing or unparsable, so it can be told
     * apart from any real screen coordinate.
     */
    public int zonesWinX = Integer.MIN_VALUE;
    public int zonesWinY = Integer.MIN_VALUE;
    public int zonesWinW = 0;
    public int zonesWinH = 0;

    /**
     * Example: 2 becomes 4, 250 becomes 100, and 16 stays 16.
     */
    public static int clampHeight(int value) {
        return Math.max(MIN_HEIGHT, Math.min(MAX_HEIGHT, value));
    }

    /**
     * Only the exact trimmed text "ticks" selects tick mode; null, "Ticks" or any other text falls
     * back to pixels.
     */
    public static String parseSizingMode(String value) {
        String normalized = value == null ? null : value.trim();
        return TICKS_UNIT.equals(normalized) ? TICKS_UNIT : PIXEL_UNIT;
    }

    /**
     * Catching Exception makes malformed text such as "12a", or a number beyond int range, yield
     * the default instead of aborting the whole load.
     */
    static int readInt(Properties props, String key, int defaultValue) {
        try {
            String raw = props.getProperty(key);
            if (raw == null) {
                return defaultValue;
            }
            return Integer.parseInt(raw.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Boolean.parseBoolean ignores case and returns false for any text other than "true", so a
     * value such as "yes" reads as false rather than as the default.
     */
    static boolean readBoolean(Properties props, String key, boolean defaultValue) {
        String raw = props.getProperty(key);
        if (raw == null) {
            return defaultValue;
        }
        return Boolean.parseBoolean(raw.trim());
    }

    /**
     * Whitespace-only values count as missing and keep the default, and kept values are returned
     * trimmed.
     */
    static String readString(Properties props, String key, String defaultValue) {
        String raw = props.getProperty(key);
        if (raw == null || raw.trim().isEmpty()) {
            return defaultValue;
        }
        return raw.trim();
    }

    /**
     * Parses settings from the given properties.
     *
     * @param props properties to read from
     * @return ZoneSettings instance with values from props
     */
    public static ZoneSettings load(Properties props) {
        ZoneSettings zs = new ZoneSettings();
        // A null source yields an instance with pure defaults.
        if (props == null) {
            return zs;
        }

        zs.supportHeightTicks = readInt(props, "supportHeightTicks", zs.supportHeightTicks);
        zs.resistanceHeightTicks = readInt(props, "resistanceHeightTicks", zs.resistanceHeightTicks);
        zs.zoneAlphaPct = readInt(props, "zoneAlphaPct", zs.zoneAlphaPct);
        zs.zoneOutline = readBoolean(props, "zoneOutline", zs.zoneOutline);
        zs.outlineColor = readString(props, "outlineColor", zs.outlineColor);
        zs.supportColor = readString(props, "supportColor", zs.supportColor);
        zs.resistanceColor = readString(props, "resistanceColor", zs.resistanceColor);
        zs.showZonesWindow = readBoolean(props, "showZonesWindow", zs.showZonesWindow);
        zs.checkUpdates = readBoolean(props, "checkUpdates", zs.checkUpdates);
        zs.updateUrl = readString(props, "updateUrl", zs.updateUrl);

        // This line has no default fallback of its own: an absent key passes null, and
        // parseSizingMode turns that into PIXEL_UNIT.
        zs.zoneSizingMode = parseSizingMode(props.getProperty("zoneSizingMode"));
        zs.zonePixelHeight = clampHeight(readInt(props, "zonePixelHeight", zs.zonePixelHeight));

        zs.zonesWinX = readInt(props, "zonesWinX", zs.zonesWinX);
        zs.zonesWinY = readInt(props, "zonesWinY", zs.zonesWinY);
        zs.zonesWinW = readInt(props, "zonesWinW", zs.zonesWinW);
        zs.zonesWinH = readInt(props, "zonesWinH", zs.zonesWinH);

        return zs;
    }

    /**
     * Persists current settings to the given properties.
     *
     * @param props properties to write to
     */
    public void saveTo(Properties props) {
        props.setProperty("supportHeightTicks", String.valueOf(supportHeightTicks));
        props.setProperty("resistanceHeightTicks", String.valueOf(resistanceHeightTicks));
        props.setProperty("zoneAlphaPct", String.valueOf(zoneAlphaPct));
        props.setProperty("zoneOutline", String.valueOf(zoneOutline));
        props.setProperty("outlineColor", outlineColor);
        props.setProperty("supportColor", supportColor);
        props.setProperty("resistanceColor", resistanceColor);
        props.setProperty("showZonesWindow", String.valueOf(showZonesWindow));
        props.setProperty("checkUpdates", String.valueOf(checkUpdates));
        props.setProperty("updateUrl", updateUrl);
        // Normalizing on write keeps the stored mode to one of the two values that load accepts.
        props.setProperty("zoneSizingMode", parseSizingMode(zoneSizingMode));
        props.setProperty("zonePixelHeight", String.valueOf(clampHeight(zonePixelHeight)));
        props.setProperty("zonesWinX", String.valueOf(zonesWinX));
        props.setProperty("zonesWinY", String.valueOf(zonesWinY));
        props.setProperty("zonesWinW", String.valueOf(zonesWinW));
        props.setProperty("zonesWinH", String.valueOf(zonesWinH));
    }
}

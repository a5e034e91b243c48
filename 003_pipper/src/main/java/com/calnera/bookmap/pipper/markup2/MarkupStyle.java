package com.calnera.bookmap.pipper.markup2;

import java.awt.Color;

/**
 * Static, live styling configuration for the annotation markup layer: a {@link MarkupPalette}, a
 * {@link MarkupVisibility} and a {@link MarkupGeometrySet}, plus the label density and label font.
 * Every setter clears the {@link BadgeRenderer} cache.
 *
 * <p>Stateless {@code final} util class over volatile fields.
 */
public final class MarkupStyle {

    /**
     * These are volatile so that each read sees the latest write. applyConfig writes three fields
     * one by one, so a reader between those writes can see a mix of old and new values.
     */
    private static volatile MarkupPalette theme = MarkupPalette.DEFAULT;
    private static volatile MarkupVisibility toggles = MarkupVisibility.DEFAULT;
    private static volatile MarkupGeometrySet boxes = MarkupGeometrySet.DEFAULT;

    /** The label-detail density. */
    private static volatile LabelDensity density = LabelDensity.FULL;

    /** Default label font size. */
    public static final int DEFAULT_FONT_SIZE = 12;
    /** The font size clamp's ceiling. */
    public static final int MAX_FONT_SIZE = 22;
    /** The font size clamp's floor; equals the default. */
    public static final int MIN_FONT_SIZE = 12;

    /**
     * Passed through unclamped. Sizes reaching setFontSize are clamped into [12, 22].
     */
    public static final int FONT_SIZE_STEP = 4;

    private static volatile int fontSize = DEFAULT_FONT_SIZE;

    /** The label font. {@code javaName} is a logical {@code java.awt.Font} family. */
    public enum FontFamily {
        /**
         * The keys are what get persisted, so renaming one makes saved settings fall back to the
         * default font.
         */
        SANS("SansSerif", "sans", "Sans-serif"),
        SERIF("Serif", "serif", "Serif"),
        MONO("Monospaced", "mono", "Monospaced");

        private final String javaName;
        private final String key;
        private final String label;

        FontFamily(String javaName, String key, String label) {
            this.javaName = javaName;
            this.key = key;
            this.label = label;
        }

        /** The logical {@code java.awt.Font} family name (e.g. {@code "SansSerif"}). */
        public String getJavaName() {
            return javaName;
        }

        /** The stable lowercase key used for persisting. */
        public String getKey() {
            return key;
        }

        /** The human label. */
        public String getLabel() {
            return label;
        }
    }

    /** Default label family. */
    public static final FontFamily DEFAULT_FONT = FontFamily.SANS;

    private static volatile FontFamily fontFamily = DEFAULT_FONT;

    /** Label-detail density: {@link #FULL} or the sparser {@link #MINIMAL}. */
    public enum LabelDensity {
        FULL,
        MINIMAL
    }

    /** Callout connector shape. */
    public enum ConnectorShape {
        ARC,
        STRAIGHT,
        ELBOW,
        NONE
    }

    /** Whether statistics cover one trade or the whole day. */
    public enum Scope {
        TRADE,
        DAY
    }

    /** Whether the markup follows live changes or is locked. */
    public enum LockMode {
        LIVE,
        LOCKED
    }

    /** Parses a connector style key; anything unknown reads as {@link ConnectorShape#ARC}. */
    public static ConnectorShape parseConnectorShape(String key) {
        // Null and unknown keys give ARC. NONE is never returned, so a style saved as "none" comes
        // back as ARC.
        if ("straight".equalsIgnoreCase(key)) {
            return ConnectorShape.STRAIGHT;
        }
        if ("elbow".equalsIgnoreCase(key)) {
            return ConnectorShape.ELBOW;
        }
        return ConnectorShape.ARC;
    }

    public static LabelDensity parseDensity(String key) {
        // Null or any text other than "minimal" reads as FULL, and densityKey maps the two values
        // back.
        return "minimal".equalsIgnoreCase(key) ? LabelDensity.MINIMAL : LabelDensity.FULL;
    }

    public static String densityKey(LabelDensity value) {
        return value == LabelDensity.MINIMAL ? "minimal" : "full";
    }

    public static Scope parseScope(String key) {
        // Only "day", case-insensitive, selects DAY. Null or anything else reads as TRADE.
        return "day".equalsIgnoreCase(key) ? Scope.DAY : Scope.TRADE;
    }

    public static String scopeKey(Scope value) {
        return value == Scope.DAY ? "day" : "trade";
    }

    public static LockMode parseLockMode(String key) {
        // Only "locked", case-insensitive, selects LOCKED. Null or anything else reads as LIVE.
        return "locked".equalsIgnoreCase(key) ? LockMode.LOCKED : LockMode.LIVE;
    }

    public static String lockModeKey(LockMode value) {
        return value == LockMode.LOCKED ? "locked" : "live";
    }

    /** The persisted key of a connector style; {@link ConnectorShape#NONE} and null read as "arc". */
    public static String connectorShapeName(ConnectorShape value) {
        // NONE and null both persist as "arc", so this round-trips with parseConnectorShape for
        // the other three styles.
        if (value == ConnectorShape.STRAIGHT) {
            return "straight";
        }
        if (value == ConnectorShape.ELBOW) {
            return "elbow";
        }
        return "arc";
    }

    /** Looks up a font family by its key (trimmed, case-insensitive); falls back to {@link #DEFAULT_FONT}. */
    public static FontFamily parseFontFamily(String key) {
        if (key != null) {
            final String trimmed = key.trim();
            for (FontFamily family : FontFamily.values()) {
                if (family.getKey().equalsIgnoreCase(trimmed)) {
                    return family;
                }
            }
        }
        return DEFAULT_FONT;
    }

    public static String fontFamilyKey(FontFamily family) {
        // A null family persists as the default key, so parseFontFamily reads it back as the
        // default.
        return family == null ? DEFAULT_FONT.getKey() : family.getKey();
    }

    private MarkupStyle() {}

    public static MarkupPalette getTheme() {
        return theme;
    }

    public static MarkupVisibility getToggles() {
        return toggles;
    }

    public static MarkupGeometrySet getBoxes() {
        return boxes;
    }

    /**
     * Restyle in one shot (colors + visibility + geometry); null is treated as
     * {@link MarkupPalette#DEFAULT} / {@link MarkupVisibility#DEFAULT} / {@link MarkupGeometrySet#DEFAULT}.
     */
    public static void applyConfig(MarkupPalette newTheme, MarkupVisibility newToggles, MarkupGeometrySet newBoxes) {
        // Fields are assigned before the cache is cleared, so a badge rebuilt afterwards sees the
        // new values.
        theme = newTheme != null ? newTheme : MarkupPalette.DEFAULT;
        toggles = newToggles != null ? newToggles : MarkupVisibility.DEFAULT;
        boxes = newBoxes != null ? newBoxes : MarkupGeometrySet.DEFAULT;
        BadgeRenderer.clearCache();
    }

    /** Palette + visibility only — geometry goes back to defaults. */
    public static void applyConfigWithDefaultBoxes(MarkupPalette newTheme, MarkupVisibility newToggles) {
        // This discards any previously applied geometry.
        applyConfig(newTheme, newToggles, MarkupGeometrySet.DEFAULT);
    }

    public static LabelDensity getDensity() {
        return density;
    }

    public static void setDensity(LabelDensity newDensity) {
        density = newDensity != null ? newDensity : LabelDensity.FULL;
        BadgeRenderer.clearCache(); // layout changes with density
    }

    /** The current label font size. */
    public static int getFontSize() {
        return fontSize;
    }

    /** Clamp {@code size} into {@code [}{@link #MIN_FONT_SIZE}, {@link #MAX_FONT_SIZE}{@code ]}. */
    public static int clampFontSize(int size) {
        // The floor equals the default, so the size can grow from 12 but never shrink below it.
        // For example, 8 gives 12 and 30 gives 22.
        return Math.max(MIN_FONT_SIZE, Math.min(MAX_FONT_SIZE, size));
    }

    /** Set the font size, clamped, and clear the badge cache. */
    public static void setFontSize(int size) {
        fontSize = clampFontSize(size);
        BadgeRenderer.clearCache(); // geometry changes with size
    }

    /** The label font family. */
    public static FontFamily getFontFamily() {
        return fontFamily;
    }

    /** Set the label font family (null reads as {@link #DEFAULT_FONT}) and clear the badge cache. */
    public static void setFontFamily(FontFamily family) {
        fontFamily = family != null ? family : DEFAULT_FONT;
        BadgeRenderer.clearCache();
    }

    /** Whether the markup disclaimer is shown. */
    public static boolean isDisclaimerShown() {
        // This reads whichever visibility object is current at call time.
        return toggles.isVisible(MarkupVisibility.Element2.DISCLAIMER);
    }

    /** Restore factory colors, visibility, geometry, density, font size and font family. */
    public static void resetDefaults() {
        // Each setter clears the badge cache on its own, so a reset clears it four times.
        applyConfig(MarkupPalette.DEFAULT, MarkupVisibility.DEFAULT, MarkupGeometrySet.DEFAULT);
        setDensity(LabelDensity.FULL);
        setFontSize(DEFAULT_FONT_SIZE);
        setFontFamily(DEFAULT_FONT);
    }

    public static Color inkColor() {
        return theme.colorOf(MarkupPalette.Role.INK);
    }

    public static Color inkDimColor() {
        return theme.colorOf(MarkupPalette.Role.INK_DIM);
    }

    public static Color boxFillColor() {
        return theme.colorOf(MarkupPalette.Role.BOX_FILL);
    }

    public static Color boxBorderColor() {
        return theme.colorOf(MarkupPalette.Role.BOX_BORDER);
    }

    public static Color connectorColor() {
        return theme.colorOf(MarkupPalette.Role.CONNECTOR);
    }

    /** The outline around event marker glyphs: the callout border colour. */
    public static Color markerOutlineColor() {
        return theme.colorOf(MarkupPalette.Role.BOX_BORDER);
    }

    /** The box border width, from the palette's level weight. */
    public static int getBorderWidth() {
        return theme.getLevelWeight().getCode();
    }

    /** The line spacing, from the palette's connector weight. */
    public static float getLineSpacing() {
        return theme.getConnectorWeight().getWidth();
    }

    // ---- Box geometry (driven by MarkupGeometrySet) -------------------------------------------------

    /**
     * The card fill with the geometry set's effective alpha applied; the palette color is returned as is
     * when the alpha is unchanged.
     */
    public static Color boxFillWithAlpha() {
        final Color base = theme.colorOf(MarkupPalette.Role.BOX_FILL);
        // The geometry set decides the alpha from the palette's own alpha.
        final int alpha = boxes.effectiveAlpha(base.getAlpha());
        // An unchanged alpha returns the palette's instance, which avoids allocating a new Color.
        if (alpha == base.getAlpha()) return base;
        return new Color(base.getRed(), base.getGreen(), base.getBlue(), alpha);
    }

    public static int getBoxCornerRadius() {
        return boxes.getCornerRadius();
    }

    public static float getBoxOpacity() {
        return boxes.getBorderWeight();
    }

    public static int getBoxMargin() {
        return boxes.getAccentBarPx();
    }

    public static int getBoxSpacing() {
        return boxes.getPaddingPx();
    }

    public static MarkupGeometrySet.MarkerShape getMarkerShape() {
        return boxes.getMarkerShape();
    }

    public static MarkupGeometrySet.ArrowStyle getArrowStyle() {
        return boxes.getArrowStyle();
    }

    public static int getConnectorWidth() {
        return boxes.getMarkerPx();
    }

    public static MarkupGeometrySet.BadgeShape getLabelStyle() {
        return boxes.getBadgeShape();
    }

    public static int getBoxGap() {
        return boxes.getArrowPx();
    }

    public static MarkupGeometrySet.FillMode getFillMode() {
        return boxes.getFillMode();
    }

    public static boolean showStepBadges() {
        return toggles.isVisible(MarkupVisibility.Element2.STEP_BADGES);
    }

    public static boolean showEventMarkers() {
        return toggles.isVisible(MarkupVisibility.Element2.EVENT_MARKERS);
    }

    /** The per-kind event color from the current palette. */
    public static Color colorFor(MarkupAnnotation.Kind kind) {
        return colorForTheme(theme, kind);
    }

    /**
     * The per-kind event color from an explicit palette; null falls back to the current palette, a null
     * kind reads as {@code NEUTRAL}.
     */
    public static Color colorForTheme(MarkupPalette src, MarkupAnnotation.Kind kind) {
        final MarkupPalette t = src != null ? src : theme;
        // A null kind and the default branch both give the NEUTRAL role.
        if (kind == null) return t.colorOf(MarkupPalette.Role.NEUTRAL);
        switch (kind) {
            case ENTRY:    return t.colorOf(MarkupPalette.Role.ENTRY);
            case STOP_TIGHTENED:
            case TARGET_IMPROVED:
                               return t.colorOf(MarkupPalette.Role.IMPROVED);   // an improvement, whatever the side
            case STOP_WIDENED:
            case TARGET_DETERIORATED:
                               return t.colorOf(MarkupPalette.Role.DETERIORATED);
            case SIZE_CHANGE:  return t.colorOf(MarkupPalette.Role.NEUTRAL);
            case EXIT:         return t.colorOf(MarkupPalette.Role.EXIT);
            case PLAN_LEVEL:   return t.colorOf(MarkupPalette.Role.PLAN_LEVEL);
            case RISK_NEUTRAL: return t.colorOf(MarkupPalette.Role.RISK_NEUTRAL);
            case TARGET_LEVEL: return t.colorOf(MarkupPalette.Role.TARGET_LEVEL);
            case MAE_LEVEL:    return t.colorOf(MarkupPalette.Role.MAE);
            case MFE_LEVEL:    return t.colorOf(MarkupPalette.Role.MAE);        // shares the MAE role
            case PLAN_DRIFT:   return t.colorOf(MarkupPalette.Role.DRIFT);
            case NOTE:
            case CUSTOM_NOTE:
            case CUSTOM_MARK:  return t.colorOf(MarkupPalette.Role.NEUTRAL);
            case TRADE_STATS:  return t.colorOf(MarkupPalette.Role.TRADE_STATS);
            // This color is fixed and does not follow the palette.
            case TILT_REVIEW:  return new Color(0xE0A030);
            case MISSED_TRADE: return t.colorOf(MarkupPalette.Role.NEUTRAL);
            default:           return t.colorOf(MarkupPalette.Role.NEUTRAL);
        }
    }

}

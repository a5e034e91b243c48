package com.calnera.bookmap.pipper.analytics.chart;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Named colour tokens and font helpers.
 *
 * <p>Two palettes exist - {@link #DARK} and {@link #LIGHT} - and
 * {@link #forBackground} picks between them from a background's luminance.
 */
public final class Theme {

    /** Semantic accent colours. */
    public enum Accent { GOLD, GREEN, RED, BLUE, CYAN, PURPLE }

    public static final int GAP_SMALL = 4;

    public static final int GAP_MEDIUM = 6;

    public static final int GAP_LARGE = 8;

    public static final int GAP_TINY = 12;

    public static final String OWN_TYPE_KEY = "lab.ownType";

    public final boolean dark;

    public final Color canvas;

    public final Color outline;

    public final Color surface;

    public final Color hover;

    public final Color pressed;

    public final Color muted;

    public final Color focus;
    public final Color labelText;

    public final Color thumb;

    public final Color track;

    /** The full slider track behind the accent fill. */
    public final Color trackFill;

    /**
     * The constructor fills all six accents, so accentColor never yields null for a palette built
     * here.
     */
    private final Map<Accent, Color> accentColors = new HashMap<>();

    /** Dark skin. */
    public static final Theme DARK = new Theme(true,
            0x080a0d,   // canvas
            0x141820,   // outline
            0x1a2028,   // surface
            0x232d3a,   // hover
            0x2e3c4e,   // pressed
            0x334050,   // muted
            0xf0f4fa,   // focus
            0xb4c1d4,   // labelText
            0x7d8ea3,   // thumb
            0x5a6b80,   // track
            0xe6e9ee,   // trackFill
            0xf5a623,   // gold
            0x36d79a,   // green
            0xf05c5c,   // red
            0x5b9cf6,   // blue
            0x2dd4bf,   // cyan
            0xa78bfa);  // purple

    /** Light skin. */
    public static final Theme LIGHT = new Theme(false,
            0xf3f5f8,   // canvas
            0xffffff,   // outline
            0xeef1f5,   // surface
            0xd5dbe3,   // hover
            0xc2cad6,   // pressed
            0xaab4c2,   // muted
            0x141820,   // focus
            0x34404f,   // labelText
            0x55657a,   // thumb
            0x7d8ea3,   // track
            0xc9d0da,   // trackFill
            0xb36f00,   // gold
            0x12855a,   // green
            0xc63a3a,   // red
            0x2f6fcf,  // blue
            0x0e8a7c,   // cyan
            0x6a4fcf);   // purple

    /**
     * Each int is 0xRRGGBB; Color(int) ignores the top byte, so every token is opaque. DARK and
     * LIGHT must pass values in exactly this parameter order; their trailing comments name each
     * slot.
     */
    private Theme(boolean dark, int canvas, int outline, int surface, int hover, int pressed,
            int muted, int focus, int labelText, int thumb, int track, int trackFill,
            int gold, int green, int red, int blue, int cyan, int purple) {
        this.dark = dark;
        this.canvas = new Color(canvas);
        this.outline = new Color(outline);
        this.surface = new Color(surface);
        this.hover = new Color(hover);
        this.pressed = new Color(pressed);
        this.muted = new Color(muted);
        this.focus = new Color(focus);
        this.labelText = new Color(labelText);
        this.thumb = new Color(thumb);
        this.track = new Color(track);
        this.trackFill = new Color(trackFill);
        accentColors.put(Accent.GOLD, new Color(gold));
        accentColors.put(Accent.GREEN, new Color(green));
        accentColors.put(Accent.RED, new Color(red));
        accentColors.put(Accent.BLUE, new Color(blue));
        accentColors.put(Accent.CYAN, new Color(cyan));
        accentColors.put(Accent.PURPLE, new Color(purple));
    }

    /**
     * Picks the skin whose token set reads against {@code bg}, using perceived
     * luminance (0-255) with a 128 split. A null background gives {@link #DARK}.
     */
    public static Theme forBackground(Color bg) {
        if (bg == null) {
            return DARK;
        }
        // Rec. 709 weights on the gamma-encoded 0-255 channels, without linearisation. Pure green
        // scores about 182 and picks LIGHT, while pure blue scores about 18 and picks DARK.
        double lum = 0.2126 * bg.getRed() + 0.7152 * bg.getGreen() + 0.0722 * bg.getBlue();
        return lum < 128 ? DARK : LIGHT;
    }

    /**
     * Picks the skin by the text colour's simple brightness-sum: {@link #LIGHT} when R+G+B is below
     * 384, else {@link #DARK}; a null colour gives {@link #DARK}.
     */
    public static Theme byBrightnessSum(Color textColor) {
        if (textColor == null) return DARK;
        // 384 is roughly half of the 765 maximum sum.
        int sum = textColor.getRed() + textColor.getGreen() + textColor.getBlue();
        return sum < 384 ? LIGHT : DARK;
    }

    /** The concrete colour for a semantic accent under this palette. */
    public Color accentColor(Accent accent) {
        // A null accent falls back to GOLD.
        return accentColors.get(accent == null ? Accent.GOLD : accent);
    }

    /**
     * WCAG contrast ratio (1..21) between two colours.
     *
     * @param a first colour
     * @param b second colour
     * @return the contrast ratio
     */
    public static double contrastRatio(Color a, Color b) {
        double la = relativeLuminance(a);
        double lb = relativeLuminance(b);
        // The 0.05 terms keep the ratio finite. Black against white gives 1.05 / 0.05 = 21,
        // identical colours give 1, and argument order does not matter.
        return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
    }

    /**
     * Guarantees {@code fg} meets WCAG AA contrast (≥ 4.5) against {@code bg},
     * returning {@code fg} blended toward black or white until it does.
     *
     * @param fg intended foreground colour
     * @param bg background it must read against
     * @return a colour with contrast ≥ 4.5 against {@code bg}, or pure black or
     *         white when no blend step reaches it
     */
    public static Color ensureContrast(Color fg, Color bg) {
        // A null input is returned unchanged rather than adjusted.
        if (fg == null || bg == null || contrastRatio(fg, bg) >= 4.5) {
            return fg;
        }
        // Blend toward pure white when the bg is mid/dark, else toward black.
        Color target = relativeLuminance(bg) > 0.18 ? Color.BLACK : Color.WHITE;
        // Moves in 5 % steps toward the target. Step 20 is the target itself, so the fallback
        // below is reached only when even pure black or white misses 4.5.
        for (int step = 1; step <= 20; step++) {
            Color candidate = blend(target, fg, step / 20.0); // weight toward target
            if (contrastRatio(candidate, bg) >= 4.5) {
                return candidate;
            }
        }
        return target;
    }

    /** WCAG relative luminance of a colour (sRGB, gamma-corrected). */
    private static double relativeLuminance(Color c) {
        return 0.2126 * linearChannel(c.getRed())
                + 0.7152 * linearChannel(c.getGreen())
                + 0.0722 * linearChannel(c.getBlue());
    }

    private static double linearChannel(int channel) {
        // sRGB decoding: values at or below 0.04045 lie on the linear segment, the rest follow the
        // 2.4 power curve; the result is 0..1.
        double v = channel / 255.0;
        return v <= 0.04045 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4);
    }

    /** Accent blended 12 % (dark) or 14 % (light) over the surface colour. */
    public Color tint(Accent accent) {
        // Example: the dark GOLD red channel 245 over surface red 26 gives 245*0.12 + 26*0.88 =
        // 52.
        double onto = dark ? 0.12 : 0.14;
        return blend(accentColor(accent), surface, onto);
    }

    /** Linear blend of two colours; {@code ratio} is the weight of {@code a}. */
    public static Color blend(Color a, Color b, double ratio) {
        // The ratio is clamped to 0..1, so each rounded channel stays within 0..255 and Color
        // accepts it.
        double r = Math.max(0.0, Math.min(1.0, ratio));
        int red = (int) Math.round(a.getRed() * r + b.getRed() * (1 - r));
        int green = (int) Math.round(a.getGreen() * r + b.getGreen() * (1 - r));
        int blue = (int) Math.round(a.getBlue() * r + b.getBlue() * (1 - r));
        return new Color(red, green, blue);
    }

    /** Hex string {@code #rrggbb} for a colour. */
    public static String toHex(Color c) {
        // Locale.US keeps the hex digits ASCII whatever the default locale is.
        return String.format(Locale.US, "#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
    }

    /** Trims a label, drops a trailing colon and upper-cases it. */
    public static String normalizeLabel(String text) {
        if (text == null) {
            return "";
        }
        String t = text.trim();
        // Only one trailing colon is removed; the second trim drops a space before it, so " Size :
        // " becomes "SIZE".
        if (t.endsWith(":")) {
            t = t.substring(0, t.length() - 1).trim();
        }
        return t.toUpperCase(Locale.US);
    }

    /** Bold tracked mono face at size 9, scaled by zoom. */
    public static Font boldTrackedFont(Font base, int zoom) {
        return withTracking(Fonts.monoFont(Font.BOLD, scaledSize(9, zoom)), 0.10f);
    }

    public static Font scaledFont(Font base, int zoom) {
        return Fonts.heavyFont(scaledSize(16, zoom));
    }

    public static int scaledSize(int base, int zoom) {
        // Zooms below 13 count as 13, so fonts never shrink below their base size. Zoom 13 is 1:1,
        // and base 10 at zoom 26 gives 20.
        int clampedZoom = Math.max(13, zoom);
        return Math.max(1, Math.round(base * clampedZoom / 13f));
    }

    public static Font styledFont(int baseSize, int style, int zoom) {
        return Fonts.monoFont(style, scaledSize(baseSize, zoom));
    }

    public static Font altStyledFont(int baseSize, int zoom) {
        return Fonts.heavyFont(scaledSize(baseSize, zoom));
    }

    public static Font smallFont(int zoom) {
        return Fonts.monoFont(Font.PLAIN, scaledSize(10, zoom));
    }

    public static Font trackedBoldFont(int zoom) {
        return withTracking(Fonts.monoFont(Font.BOLD, scaledSize(11, zoom)), 0.06f);
    }

    /**
     * Small tracked mono caption. {@code strong} selects a bolder, larger,
     * wider-tracked variant; the default is the quiet caption.
     */
    public static Font captionFont(int zoom, boolean strong) {
        if (strong) {
            return withTracking(Fonts.monoFont(Font.BOLD, scaledSize(10, zoom)), 0.10f);
        }
        return withTracking(Fonts.monoFont(Font.PLAIN, scaledSize(9, zoom)), 0.08f);
    }

    /**
     * Heading font: size 22 when {@code large}, else 16, scaled by zoom.
     */
    public static Font headingFont(int zoom, boolean large) {
        int base = large ? 22 : 16;
        return Fonts.heavyFont(scaledSize(base, zoom));
    }

    /**
     * Heavy body text at size 13, scaled by zoom.
     */
    public static Font compactFont(int zoom) {
        return Fonts.heavyFont(scaledSize(13, zoom));
    }

    /**
     * Bold mono text at size 10, scaled by zoom.
     */
    public static Font boldFont(int zoom) {
        return Fonts.monoFont(Font.BOLD, scaledSize(10, zoom));
    }

    public static boolean isStandardFont(Font font) {
        return Fonts.isThemeFont(font);
    }

    /** The same font with the given letter tracking. */
    private static Font withTracking(Font base, float tracking) {
        Map<TextAttribute, Object> attrs = new HashMap<>();
        attrs.put(TextAttribute.TRACKING, tracking);
        // TextAttribute.TRACKING is a fraction of the point size, so 0.10 adds a tenth of the size
        // between glyphs.
        return base.deriveFont(attrs);
    }

    public static int zoomedSize(int base, int zoom) {
        // Grows half as fast as scaledSize: base 16 at zoom 26 gives 16 * 1.5 = 24 instead of 32.
        // Zooms below 13 also count as 13.
        return Math.max(1, Math.round(base * (1f + (Math.max(13, zoom) - 13) / 26f)));
    }
}

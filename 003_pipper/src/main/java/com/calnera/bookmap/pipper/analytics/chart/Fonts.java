package com.calnera.bookmap.pipper.analytics.chart;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.font.TextAttribute;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/*
 * Font registry for the console chrome. Loads the bundled IBM Plex Mono and
 * Barlow faces from the class path, falling back to installed families
 * (or the logical Monospaced / SansSerif fonts) when a face is missing.
 */
public final class Fonts {

    private Fonts() { }

    /* installed families tried, in order, when the bundled faces are missing */
    private static final String[] MONO_FAMILIES = { "IBM Plex Mono", "Consolas" };
    private static final String[] SANS_FAMILIES = { "Barlow", "Segoe UI Black" };

    static final String PLEX_REGULAR_PATH =
            "/META-INF/typefaces/IBMPlexMono-Regular.ttf";
    static final String PLEX_MEDIUM_PATH =
            "/META-INF/typefaces/IBMPlexMono-Medium.ttf";
    static final String PLEX_SEMIBOLD_PATH =
            "/META-INF/typefaces/IBMPlexMono-SemiBold.ttf";
    static final String BARLOW_SEMIBOLD_PATH =
            "/META-INF/typefaces/Barlow-SemiBold.ttf";
    static final String BARLOW_BOLD_PATH =
            "/META-INF/typefaces/Barlow-Bold.ttf";
    static final String BARLOW_EXTRABOLD_PATH =
            "/META-INF/typefaces/Barlow-ExtraBold.ttf";
    static final String BARLOW_BLACK_PATH =
            "/META-INF/typefaces/Barlow-Black.ttf";

    /*
     * Lazily built caches published through volatile fields; a race only
     * builds a cache twice.
     */
    private static volatile Set<String> availableFamilies;
    private static volatile String monoFamily;
    private static volatile String sansFamily;
    private static volatile Font[] cachedFonts;

    /*
     * Plex Mono Regular, or SemiBold when style has the bold bit; falls back
     * to the resolved mono family with the given style.
     */
    public static Font monoFont(int style, int size) {
        // The bold bit picks SemiBold (role 2), otherwise Regular (role 0). With a bundled face
        // loaded, other style bits such as italic are dropped and the face alone carries the
        // weight.
        Font console = loadedFont((style & Font.BOLD) != 0 ? 2 : 0);
        if (console != null) {
            // Sizes of zero or less become 1.
            return console.deriveFont(Font.PLAIN, Math.max(1, size));
        }
        return new Font(monoFamilyName(), style, Math.max(1, size));
    }

    /* Plex Mono Medium, else the plain mono font */
    public static Font mediumFont(int size) {
        Font console = loadedFont(1);
        if (console != null) {
            return console.deriveFont(Font.PLAIN, Math.max(1, size));
        }
        return monoFont(Font.PLAIN, size);
    }

    /* Barlow ExtraBold */
    public static Font heavyFont(int size) {
        return weightedFont(800, size);
    }

    /* Barlow by weight: <=600 SemiBold, <=700 Bold, <=800 ExtraBold,
       else Black; falls back to the resolved sans family in bold. */
    public static Font weightedFont(int weight, int size) {
        // 600 or less maps to SemiBold, even for 100. So 650 gives Bold, 800 ExtraBold and 900
        // Black.
        int tier = weight <= 600 ? 3 : weight <= 700 ? 4 : weight <= 800 ? 5 : 6;
        Font console = loadedFont(tier);
        if (console != null) {
            return console.deriveFont(Font.PLAIN, Math.max(1, size));
        }
        // Without bundled faces every weight becomes the same bold style, so the tiers collapse.
        return new Font(sansFamilyName(), Font.BOLD, Math.max(1, size));
    }

    /* Is the font one of the console families (bundled or fallback)? */
    public static boolean isThemeFont(Font font) {
        if (font == null) {
            return false;
        }
        String family = font.getFamily(Locale.US);
        String logical = font.getName();
        // The prefix checks cover every bundled weight of a family. The equals checks also accept
        // the resolved fallback, including a logical font like "Monospaced".
        return family.startsWith("IBM Plex Mono")
                || family.startsWith("Barlow")
                || logical.startsWith("IBMPlexMono")
                || logical.startsWith("Barlow")
                || family.equals(monoFamilyName())
                || family.equals(sansFamilyName())
                || logical.equals(monoFamilyName())
                || logical.equals(sansFamilyName());
    }

    /* Bold style bit, or a console face whose name marks a heavy weight. */
    public static boolean isBoldFont(Font font) {
        if (font == null) {
            return false;
        }
        if (font.isBold()) {
            return true;
        }
        String ps = font.getFontName(Locale.US);
        // Fonts outside the theme families are judged only by the style bit.
        return isThemeFont(font)
                && (ps.contains("SemiBold") || ps.contains("Bold")
                || ps.contains("Black"));
    }

    /*
     * Bold or plain version of the font. Plex Mono fonts swap to the
     * SemiBold / Regular face at the same size, keeping any tracking;
     * other fonts just change their style.
     */
    public static Font deriveWeight(Font font, boolean bold) {
        if (font == null) {
            return null;
        }
        String fam = font.getFamily(Locale.US);
        // Only the mono family swaps faces. Barlow and all other fonts get the style bit below.
        if (fam.startsWith("IBM Plex Mono")) {
            Font base = loadedFont(bold ? 2 : 0);
            if (base != null) {
                // The face swap keeps the size and tracking and drops the font's other attributes.
                base = base.deriveFont(Font.PLAIN, font.getSize2D());
                return font.getAttributes().get(
                        TextAttribute.TRACKING) == null
                ? base
                : base.deriveFont(java.util.Collections.singletonMap(
                        TextAttribute.TRACKING,
                        font.getAttributes().get(TextAttribute.TRACKING)));
            }
        }
        return font.deriveFont(bold ? Font.BOLD : Font.PLAIN);
    }

    /* did every bundled face load? */
    public static boolean allFontsLoaded() {
        // The bound must match the seven paths in loadedFont.
        for (int role = 0; role < 7; role++) {
            if (loadedFont(role) == null) {
                return false;
            }
        }
        return true;
    }

    /* family of the bundled Plex Regular face, else the first installed mono family */
    public static String monoFamilyName() {
        Font console = loadedFont(0);
        if (console != null) {
            return console.getFamily(Locale.US);
        }
        String cached = monoFamily;
        if (cached == null) {
            cached = firstAvailable(MONO_FAMILIES, "Monospaced");
            // This write is unlocked. Concurrent callers compute the same name, so a race only
            // repeats the lookup.
            monoFamily = cached;
        }
        return cached;
    }

    public static String sansFamilyName() {
        Font console = loadedFont(5 /* Barlow ExtraBold */);
        if (console != null) {
            return console.getFamily(Locale.US);
        }
        String cached = sansFamily;
        if (cached == null) {
            cached = firstAvailable(SANS_FAMILIES, "SansSerif");
            sansFamily = cached;
        }
        return cached;
    }

    /* roles: 0 Plex Regular 1 Plex Medium 2 Plex SemiBold 3 Barlow SemiBold
       4 Barlow Bold 5 Barlow ExtraBold 6 Barlow Black */
    private static Font loadedFont(int role) {
        // The volatile field is read once, so the null check and the index use the same array.
        Font[] cached = cachedFonts;
        if (cached == null) {
            String[] paths = {
                PLEX_REGULAR_PATH, PLEX_MEDIUM_PATH, PLEX_SEMIBOLD_PATH,
                BARLOW_SEMIBOLD_PATH, BARLOW_BOLD_PATH, BARLOW_EXTRABOLD_PATH,
                BARLOW_BLACK_PATH
            };
            // All seven faces load on first use of any role. A face that fails stays null and is
            // never retried.
            Font[] next = new Font[paths.length];
            for (int i = 0; i < paths.length; i++) {
                next[i] = loadFont(paths[i]);
            }
            cachedFonts = next;
            cached = next;
        }
        // role must be 0..6, or the array index throws.
        return cached[role];
    }

    static Font loadFont(String path) {
        try (InputStream in = Fonts.class.getResourceAsStream(path)) {
            return in == null ? null : Font.createFont(Font.TRUETYPE_FONT, in);
        } catch (Throwable ex) {
            return null; // missing or unreadable face
        }
    }

    private static String firstAvailable(String[] names, String fallback) {
        // The family list is built once. If listing fails, the empty set is cached and the
        // fallback name is used from then on.
        Set<String> available = availableFamilies;
        if (available == null) {
            available = new HashSet<>();
            try {
                available.addAll(Arrays.asList(
                        GraphicsEnvironment.getLocalGraphicsEnvironment()
                                .getAvailableFontFamilyNames(Locale.US)));
            } catch (Throwable ex) {
                available.clear(); // no font list: use the fallback
            }
            availableFamilies = available;
        }
        // Array order is preference order. Names must match the Locale.US family names exactly.
        for (String name : names) {
            if (available.contains(name)) {
                return name;
            }
        }
        return fallback;
    }
}

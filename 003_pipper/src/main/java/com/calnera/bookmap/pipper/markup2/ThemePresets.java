/*
 * Defines the built-in markup themes as static constants, each made by passing a role-to-colour
 * map from the colors helper, a MarkupGeometrySet, a connector shape and the default line weights
 * to the MarkupTheme constructor. The constants are gathered into one ordered list headed by the
 * factory theme; getAll returns that list and findById searches it. The rest of the class works on
 * a comma-separated string of lower-case theme ids: parseKeys splits it, addKey and removeKey
 * rewrite it, and availableFor and enabledFor divide the theme list by it. Because the MarkupTheme
 * constructor trims and lower-cases ids, the plain equals used by List.contains matches parsed
 * keys against these themes.
 */
package com.calnera.bookmap.pipper.markup2;

import com.calnera.bookmap.pipper.markup2.MarkupGeometrySet.ArrowStyle;
import com.calnera.bookmap.pipper.markup2.MarkupGeometrySet.BadgeShape;
import com.calnera.bookmap.pipper.markup2.MarkupGeometrySet.FillMode;
import com.calnera.bookmap.pipper.markup2.MarkupGeometrySet.FontWeight;
import com.calnera.bookmap.pipper.markup2.MarkupGeometrySet.LineStyle;
import com.calnera.bookmap.pipper.markup2.MarkupGeometrySet.MarkerShape;
import com.calnera.bookmap.pipper.markup2.MarkupPalette.Role;
import com.calnera.bookmap.pipper.markup2.MarkupStyle.ConnectorShape;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The shipped markup themes, each defined by its id, display name, per-{@link Role}
 * colours and geometry, plus helpers for the comma-separated list of enabled theme ids.
 */
public final class ThemePresets {

    /**
     * Each preset passes false for hidden, so none is filtered out by availableFor or enabledFor.
     * The colors call overrides all fifteen roles that MarkupTheme.roleKeys names, so colorFor
     * returns these values for them rather than role defaults. ELBOW survives the constructor,
     * which only swaps a null or NONE shape for ARC.
     */
    public static final MarkupTheme blueprint = new MarkupTheme(
            "blueprint", "Blueprint", false,
            colors(Role.ENTRY, "#74A6C1", Role.IMPROVED, "#74C1B1",
                    Role.DETERIORATED, "#C6906C", Role.NEUTRAL, "#7295AD",
                    Role.EXIT, "#6DA3C5",
                    Role.PLAN_LEVEL, "#4D7088", Role.RISK_NEUTRAL, "#699EC0",
                    Role.TARGET_LEVEL, "#6CADBC", Role.MAE, "#999A9C",
                    Role.DRIFT, "#5F74A9",
                    Role.INK, "#CDE4EF", Role.INK_DIM, "#91A8B8",
                    // surfaces: deep chart-paper blue
                    Role.BOX_FILL, "#0E2338", Role.BOX_BORDER, "#62839B", Role.CONNECTOR, "#7C9CB2"),
            new MarkupGeometrySet(
                    0, 0.9f, 3, 7,
                    FillMode.WASH, 140, LineStyle.DASH,
                    ArrowStyle.OPEN, 9,
                    MarkerShape.CHEVRON, 7,
                    BadgeShape.HEX,
                    FontWeight.BOLD, FontWeight.PLAIN, FontWeight.PLAIN, FontWeight.BOLD),
            ConnectorShape.ELBOW,
            MarkupPalette.defaultLevelWeight,
            MarkupPalette.defaultConnectorWeight);

    /**
     * Paper is the one preset here using FillMode.OUTLINE and LineStyle.DOT. Its id "paper", not
     * its display name with the slash, is what enabled-themes strings and findById must use.
     */
    public static final MarkupTheme paper = new MarkupTheme(
            "paper", "Paper / Sketch", false,
            colors(Role.ENTRY, "#B3AA99", Role.IMPROVED, "#9DBF9A",
                    Role.DETERIORATED, "#C39590", Role.NEUTRAL, "#9F9991",
                    Role.EXIT, "#AEA496",
                    Role.PLAN_LEVEL, "#7D776F", Role.RISK_NEUTRAL, "#ACA396",
                    Role.TARGET_LEVEL, "#A4AC96", Role.MAE, "#B79D94",
                    Role.DRIFT, "#9B9988",
                    Role.INK, "#E8E2D6", Role.INK_DIM, "#A9A094",
                    Role.BOX_FILL, "#12161A", Role.BOX_BORDER, "#9E9382", Role.CONNECTOR, "#A9A094"),
            new MarkupGeometrySet(
                    9, 1.2f, 3, 7,
                    FillMode.OUTLINE, 0, LineStyle.DOT,
                    ArrowStyle.OPEN, 9,
                    MarkerShape.RING, 7,
                    BadgeShape.RING,
                    FontWeight.PLAIN, FontWeight.PLAIN, FontWeight.PLAIN, FontWeight.BOLD),
            ConnectorShape.ARC,
            MarkupPalette.defaultLevelWeight,
            MarkupPalette.defaultConnectorWeight);

    /**
     * Modern, blush and plumSage share DOT markers, CIRCLE badges and ARC connectors. They differ
     * in colours and in the numeric geometry arguments.
     */
    public static final MarkupTheme modern = new MarkupTheme(
            "modern", "Modern", false,
            colors(Role.ENTRY, "#6D9FAE", Role.IMPROVED, "#5DA58A",
                    Role.DETERIORATED, "#C38E6C", Role.NEUTRAL, "#909EAA",
                    Role.EXIT, "#7FA1B2",
                    Role.PLAN_LEVEL, "#6C7A86", Role.RISK_NEUTRAL, "#84A2B3",
                    Role.TARGET_LEVEL, "#7AA4A4", Role.MAE, "#A99A94",
                    Role.DRIFT, "#838BA7",
                    Role.INK, "#DDE4EA", Role.INK_DIM, "#8EA3B5",
                    // surfaces: cool slate
                    Role.BOX_FILL, "#1C2530", Role.BOX_BORDER, "#46586A", Role.CONNECTOR, "#8EA3B5"),
            new MarkupGeometrySet(
                    7, 0.8f, 3, 7,
                    FillMode.WASH, 150, LineStyle.SOLID,
                    ArrowStyle.FILLED, 9,
                    MarkerShape.DOT, 7,
                    BadgeShape.CIRCLE,
                    FontWeight.BOLD, FontWeight.PLAIN, FontWeight.PLAIN, FontWeight.BOLD),
            ConnectorShape.ARC,
            MarkupPalette.defaultLevelWeight,
            MarkupPalette.defaultConnectorWeight);

    /**
     * Industrial shares the ELBOW connector with blueprint and the BAR marker and SQUARE badge
     * with contrast.
     */
    public static final MarkupTheme industrial = new MarkupTheme(
            "industrial", "Industrial", false,
            colors(Role.ENTRY, "#9A8F7A", Role.IMPROVED, "#C2A46E",
                    Role.DETERIORATED, "#A8745C", Role.NEUTRAL, "#857F77",
                    Role.EXIT, "#938A79",
                    Role.PLAN_LEVEL, "#68635B", Role.RISK_NEUTRAL, "#918879",
                    Role.TARGET_LEVEL, "#A58A5B", Role.MAE, "#996F58",
                    Role.DRIFT, "#82806F",
                    Role.INK, "#D7D2C8", Role.INK_DIM, "#8D8579",
                    // surfaces: deep gunmetal
                    Role.BOX_FILL, "#20242A", Role.BOX_BORDER, "#7D7466", Role.CONNECTOR, "#8D8579"),
            new MarkupGeometrySet(
                    0, 1.6f, 3, 7,
                    FillMode.WASH, 165, LineStyle.SOLID,
                    ArrowStyle.FILLED, 9,
                    MarkerShape.BAR, 7,
                    BadgeShape.SQUARE,
                    FontWeight.BOLD, FontWeight.PLAIN, FontWeight.PLAIN, FontWeight.BOLD),
            ConnectorShape.ELBOW,
            MarkupPalette.defaultLevelWeight,
            MarkupPalette.defaultConnectorWeight);

    /**
     * Classic and contrast are the presets drawn with STRAIGHT connectors.
     */
    public static final MarkupTheme classic = new MarkupTheme(
            "classic", "Classic", false,
            colors(Role.ENTRY, "#8FA0AE", Role.IMPROVED, "#7FA87F",
                    Role.DETERIORATED, "#B08A86", Role.NEUTRAL, "#919AA2",
                    Role.EXIT, "#91A0AD",
                    Role.PLAN_LEVEL, "#6F777F", Role.RISK_NEUTRAL, "#92A0AD",
                    Role.TARGET_LEVEL, "#8BA39A", Role.MAE, "#A0969B",
                    Role.DRIFT, "#878C9E",
                    Role.INK, "#D8DDE2", Role.INK_DIM, "#93A0AC", Role.BOX_FILL, "#181D23",
                    Role.BOX_BORDER, "#5B6874", Role.CONNECTOR, "#93A0AC"),
            new MarkupGeometrySet(
                    2, 1.0f, 3, 7,
                    FillMode.WASH, 160, LineStyle.SOLID,
                    ArrowStyle.FILLED, 9,
                    MarkerShape.DIAMOND, 7,
                    BadgeShape.SQUARE,
                    FontWeight.BOLD, FontWeight.PLAIN, FontWeight.PLAIN, FontWeight.BOLD),
            ConnectorShape.STRAIGHT,
            MarkupPalette.defaultLevelWeight,
            MarkupPalette.defaultConnectorWeight);

    // =======================================================================

    public static final MarkupTheme contrast = new MarkupTheme(
            "contrast", "High Contrast", false,
            colors(Role.ENTRY, "#B1BAC3", Role.IMPROVED, "#6EA1C6",
                    Role.DETERIORATED, "#C6A56F", Role.NEUTRAL, "#B3B9BF",
                    Role.EXIT, "#B4BDC6",
                    Role.PLAN_LEVEL, "#8A9096", Role.RISK_NEUTRAL, "#B2BBC4",
                    Role.TARGET_LEVEL, "#79A3C3", Role.MAE, "#C1A674",
                    Role.DRIFT, "#AAAEBB",
                    Role.INK, "#FFFFFF", Role.INK_DIM, "#B9C2CB",
                    Role.BOX_FILL, "#1A1F26", Role.BOX_BORDER, "#8F969D", Role.CONNECTOR, "#A4ACB4"),
            new MarkupGeometrySet(
                    4, 1.8f, 3, 7,
                    FillMode.WASH, 170, LineStyle.SOLID,
                    ArrowStyle.FILLED, 9,
                    MarkerShape.BAR, 7,
                    BadgeShape.SQUARE,
                    FontWeight.BOLD, FontWeight.PLAIN, FontWeight.PLAIN, FontWeight.BOLD),
            ConnectorShape.STRAIGHT,
            MarkupPalette.defaultLevelWeight,
            MarkupPalette.defaultConnectorWeight);

    /**
     * Like every preset, all colour arguments go through MarkupPalette.parseColor in colors, so a
     * mistyped hex silently becomes that role's default colour instead of failing at class load.
     */
    public static final MarkupTheme blush = new MarkupTheme(
            "blush", "Blush", false,
            colors(Role.ENTRY, "#BE97A6", Role.IMPROVED, "#C38BA1",
                    Role.DETERIORATED, "#C69680", Role.NEUTRAL, "#A6949B",
                    Role.EXIT, "#B796A3",
                    Role.PLAN_LEVEL, "#837078", Role.RISK_NEUTRAL, "#B596A2",
                    Role.TARGET_LEVEL, "#BB93A2", Role.MAE, "#C39C97",
                    Role.DRIFT, "#A3898B",
                    // dusky rose
                    Role.INK, "#F0DFE4", Role.INK_DIM, "#B195A0",
                    Role.BOX_FILL, "#241A1F", Role.BOX_BORDER, "#8D6B76", Role.CONNECTOR, "#B195A0"),
            new MarkupGeometrySet(
                    10, 0.9f, 3, 7,
                    FillMode.WASH, 150, LineStyle.SOLID,
                    ArrowStyle.FILLED, 9,
                    MarkerShape.DOT, 7,
                    BadgeShape.CIRCLE,
                    FontWeight.BOLD, FontWeight.PLAIN, FontWeight.PLAIN, FontWeight.BOLD),
            ConnectorShape.ARC,
            MarkupPalette.defaultLevelWeight,
            MarkupPalette.defaultConnectorWeight);

    /**
     * The id is "plumsage" in lower case. An enabled-themes entry written "plumSage" still matches
     * because parseKeys lower-cases it, and findById ignores case.
     */
    public static final MarkupTheme plumSage = new MarkupTheme(
            "plumsage", "Plum & Sage", false,
            colors(Role.ENTRY, "#A79FC0", Role.IMPROVED, "#9DBD9A",
                    Role.DETERIORATED, "#C196B2", Role.NEUTRAL, "#9691A2",
                    Role.EXIT, "#A098B5",
                    Role.PLAN_LEVEL, "#736E7F", Role.RISK_NEUTRAL, "#9E96B2",
                    Role.TARGET_LEVEL, "#9BA3A5", Role.MAE, "#AE96B1",
                    Role.DRIFT, "#95869E",
                    // dusk plum
                    Role.INK, "#E6E0EE", Role.INK_DIM, "#9A92AC",
                    Role.BOX_FILL, "#1F1B2C", Role.BOX_BORDER, "#7A6F92", Role.CONNECTOR, "#9A92AC"),
            new MarkupGeometrySet(
                    8, 1.0f, 3, 7,
                    FillMode.WASH, 155, LineStyle.SOLID,
                    ArrowStyle.FILLED, 9,
                    MarkerShape.DOT, 7,
                    BadgeShape.CIRCLE,
                    FontWeight.BOLD, FontWeight.PLAIN, FontWeight.PLAIN, FontWeight.BOLD),
            ConnectorShape.ARC,
            MarkupPalette.defaultLevelWeight,
            MarkupPalette.defaultConnectorWeight);

    /**
     * The id is "teaching", not the field name "presentation", so enabled-themes strings and
     * findById lookups must use "teaching" to reach this theme.
     */
    public static final MarkupTheme presentation = new MarkupTheme(
            "teaching", "Presentation", false,
            colors(Role.ENTRY, "#9FB4C4", Role.IMPROVED, "#68BF97",
                    Role.DETERIORATED, "#C68B6E", Role.NEUTRAL, "#A5AEB6",
                    Role.EXIT, "#A4B5C3",
                    Role.PLAN_LEVEL, "#7E8890", Role.RISK_NEUTRAL, "#A5B5C3",
                    Role.TARGET_LEVEL, "#84BAAC", Role.MAE, "#C1A295",
                    Role.DRIFT, "#9BA0B2",
                    Role.INK, "#FFFFFF", Role.INK_DIM, "#A8B6C2",
                    Role.BOX_FILL, "#1B232C", Role.BOX_BORDER, "#7E8E9C", Role.CONNECTOR, "#9EABB7"),
            new MarkupGeometrySet(
                    6, 2.0f, 3, 7,
                    FillMode.WASH, 170, LineStyle.SOLID,
                    ArrowStyle.FILLED, 9,
                    MarkerShape.DIAMOND, 7,
                    BadgeShape.CIRCLE_BIG,
                    FontWeight.BOLD, FontWeight.PLAIN, FontWeight.PLAIN, FontWeight.BOLD),
            ConnectorShape.ARC,
            MarkupPalette.defaultLevelWeight,
            MarkupPalette.defaultConnectorWeight);

    /**
     * Xeno and presentation are the presets using BadgeShape.CIRCLE_BIG.
     */
    public static final MarkupTheme xeno = new MarkupTheme(
            "xeno", "Xeno", false,
            colors(Role.ENTRY, "#7FC8E0", Role.IMPROVED, "#25D07A",
                    Role.DETERIORATED, "#FF5B5B", Role.NEUTRAL, "#929DA5",
                    Role.EXIT, "#8AB4C6",
                    Role.PLAN_LEVEL, "#6F7A82", Role.RISK_NEUTRAL, "#8DAEBE",
                    Role.TARGET_LEVEL, "#67B59A", Role.MAE, "#C4838A",
                    Role.DRIFT, "#878EA2",
                    Role.INK, "#FFFFFF", Role.INK_DIM, "#93A3B0",
                    Role.BOX_FILL, "#10161C", Role.BOX_BORDER, "#25D07A", Role.CONNECTOR, "#93A3B0"),
            new MarkupGeometrySet(
                    5, 2.2f, 3, 7,
                    FillMode.WASH, 170, LineStyle.SOLID,
                    ArrowStyle.FILLED, 9,
                    MarkerShape.RING, 7,
                    BadgeShape.CIRCLE_BIG,
                    FontWeight.BOLD, FontWeight.PLAIN, FontWeight.PLAIN, FontWeight.BOLD),
            ConnectorShape.ARC,
            MarkupPalette.defaultLevelWeight,
            MarkupPalette.defaultConnectorWeight);

    // =======================================================================

    /**
     * The factory theme followed by every preset, in listed order.
     */
    private static final List<MarkupTheme> allThemes = Collections.unmodifiableList(
            new ArrayList<MarkupTheme>(Arrays.asList(
                    MarkupTheme.defaultTheme,
                    modern, industrial, classic,
                    blueprint, paper,
                    contrast, blush, plumSage,
                    presentation,
                    xeno)));

    /**
     * Static-only holder; instances are never created.
     */
    private ThemePresets() {
    }

    // =======================================================================
    // Lookup
    // =======================================================================

    /**
     * Every theme, including the factory theme, as an unmodifiable list.
     */
    public static List<MarkupTheme> getAll() {
        // The same unmodifiable list is returned on every call, so add or remove on it throws
        // UnsupportedOperationException; callers wanting to edit must copy it.
        return allThemes;
    }

    /**
     * The preset with the given id, or {@code null} when no such preset exists.
     */
    public static MarkupTheme findById(String id) {
        if (id == null) {
            return null;
        }
        // Only the query is trimmed; theme ids are already trimmed and lower-cased by the
        // MarkupTheme constructor. For example " Teaching " matches the presentation theme. The
        // search covers allThemes, so "factory" returns the factory theme too.
        String key = id.trim();
        // Returns the first match in list order; the ids shown here are all distinct, so at most
        // one theme can match.
        for (MarkupTheme t : allThemes) {
            if (t.getId().equalsIgnoreCase(key)) {
                return t;
            }
        }
        return null;
    }

    // =======================================================================
    // Availability
    // =======================================================================

    /**
     * The non-hidden themes that are not in the enabled list, plus the factory theme, which
     * is always included.
     *
     * @param enabledKeys comma-separated enabled theme ids
     */
    public static List<MarkupTheme> availableFor(String enabledKeys) {
        // Parsing yields lower-case, trimmed, de-duplicated ids, which compare directly with the
        // theme ids below. A null or blank string gives an empty list, so every non-hidden theme
        // is returned.
        List<String> enabled = parseKeys(enabledKeys);
        // Sized to the full list since at most every theme is kept.
        List<MarkupTheme> tabs = new ArrayList<MarkupTheme>(allThemes.size());
        for (MarkupTheme t : allThemes) {
            if (t.isHidden()) {
                continue;
            }
            // The factory theme is kept even when its id appears in the list. Example: enabledKeys
            // "blush,modern" returns factory, industrial, classic, blueprint, paper, contrast,
            // plumSage, presentation, xeno, in allThemes order.
            if (MarkupTheme.defaultTheme.getId().equals(t.getId()) || !enabled.contains(t.getId())) {
                tabs.add(t);
            }
        }
        return tabs;
    }

    /**
     * The non-hidden themes whose ids are in the enabled list.
     */
    public static List<MarkupTheme> enabledFor(String enabledKeys) {
        // This is the complement of availableFor apart from the factory exception: "blush,modern"
        // yields modern then blush, in allThemes order rather than the order of the string.
        List<String> enabled = parseKeys(enabledKeys);
        List<MarkupTheme> out = new ArrayList<MarkupTheme>();
        for (MarkupTheme t : allThemes) {
            if (!t.isHidden() && enabled.contains(t.getId())) {
                out.add(t);
            }
        }
        return out;
    }

    // =======================================================================
    // Enabled-themes list: a comma-separated list of lower-case theme ids,
    // e.g. {@code "industrial,blush"}
    // =======================================================================

    /**
     * the parsed constituents of an enabled-themes blob, order-preserving and de-duped.
     */
    public static List<String> parseKeys(String enabledKeys) {
        List<String> out = new ArrayList<String>();
        if (enabledKeys == null) {
            return out;
        }
        // String.split drops trailing empty pieces and the empty check below drops inner ones, so
        // "a,,b," gives a and b.
        String[] parts = enabledKeys.split(",");
        for (int i = 0; i < parts.length; i++) {
            // Lower-casing with Locale.ROOT keeps the result the same whatever the default locale
            // is, matching how MarkupTheme normalises ids.
            String id = parts[i].trim().toLowerCase(Locale.ROOT);
            // out.contains is a linear scan, which keeps first-seen order: " Blush,MODERN,blush"
            // becomes [blush, modern].
            if (!id.isEmpty() && !out.contains(id)) {
                out.add(id);
            }
        }
        return out;
    }

    /**
     * Returns {@code enabledKeys} with {@code id} added (no-op when present).
     */
    public static String addKey(String enabledKeys, String id) {
        // A null or blank id leaves the input untouched, returning it as given rather than
        // normalised, with null mapped to "".
        if (id == null || id.trim().isEmpty()) {
            return enabledKeys == null ? "" : enabledKeys;
        }
        String key = id.trim().toLowerCase(Locale.ROOT);
        // The id is normalised before this check, so " Factory " is also refused.
        if (MarkupTheme.defaultTheme.getId().equals(key)) {
            return enabledKeys == null ? "" : enabledKeys; // the factory theme is never listed
        }
        // Rebuilding from the parsed list normalises the whole string even when the key was
        // already present: addKey(" Blush ,modern", "Industrial") returns
        // "blush,modern,industrial".
        List<String> parsed = parseKeys(enabledKeys);
        if (!parsed.contains(key)) {
            parsed.add(key);
        }
        // With an empty list String.join gives "", so addKey(null, "blush") returns "blush".
        return String.join(",", parsed);
    }

    /**
     * Returns {@code enabledKeys} with {@code id} removed.
     */
    public static String removeKey(String enabledKeys, String id) {
        if (id == null) {
            return enabledKeys == null ? "" : enabledKeys;
        }
        List<String> parsed = parseKeys(enabledKeys);
        // parseKeys has removed duplicates, so List.remove of the first match drops every
        // occurrence; removing an absent id still returns the normalised string.
        parsed.remove(id.trim().toLowerCase(Locale.ROOT));
        return String.join(",", parsed);
    }

    // =======================================================================

    /**
     * Builds a role-to-colour map from alternating Role, hex arguments; a hex that does not
     * parse falls back to the role's default colour.
     */
    private static Map<Role, Color> colors(Object... roleHexPairs) {
        Map<Role, Color> m = new LinkedHashMap<Role, Color>();
        // Reads arguments two at a time as (Role, hex String); the i + 1 bound ignores a trailing
        // unpaired argument. An argument in the wrong position throws ClassCastException while the
        // presets are being initialised.
        for (int i = 0; i + 1 < roleHexPairs.length; i += 2) {
            Role role = (Role) roleHexPairs[i];
            // A role given twice keeps its last colour, since put replaces the earlier entry while
            // LinkedHashMap keeps the first insertion position.
            m.put(role, MarkupPalette.parseColor((String) roleHexPairs[i + 1], role.getDefaultColor()));
        }
        return m;
    }

}

package com.calnera.bookmap.pipper.markup2;

import com.calnera.bookmap.pipper.markup2.MarkupGeometrySet.GeoSetting;
import com.calnera.bookmap.pipper.markup2.MarkupPalette.LineWeight;
import com.calnera.bookmap.pipper.markup2.MarkupPalette.Role;
import com.calnera.bookmap.pipper.markup2.MarkupStyle.ConnectorShape;

import java.awt.Color;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A markup theme: id, display name, per-{@link Role} colour overrides, geometry, connector
 * shape and line weights.
 */
public final class MarkupTheme {

    /**
     * Version written by {@link #serialize()}. Files with a higher value are refused by
     * {@link #parse(String, String)}.
     */
    public static final int SCHEMA_VERSION = 1;

    /**
     * Every {@link Role} the markup draws with, as a stable config key.
     */
    public static final Map<String, Role> roleKeys;

    static {
        // Each Role must appear at most once. keyOf returns the first matching key, while parse
        // would accept every key given for that role.
        Map<String, Role> m = new LinkedHashMap<String, Role>();
        m.put("ink", Role.INK);
        m.put("ink.dim", Role.INK_DIM);
        m.put("surface.fill", Role.BOX_FILL);
        m.put("surface.border", Role.BOX_BORDER);
        m.put("leader", Role.CONNECTOR);
        m.put("accent.primary", Role.ENTRY);
        m.put("accent.secondary", Role.EXIT);
        m.put("accent.affirm", Role.IMPROVED);
        m.put("accent.caution", Role.DETERIORATED);
        m.put("accent.unjudged", Role.NEUTRAL);
        m.put("accent.context", Role.PLAN_LEVEL);
        m.put("accent.guide", Role.RISK_NEUTRAL);
        m.put("accent.objective", Role.TARGET_LEVEL);
        m.put("accent.adverse", Role.MAE);
        m.put("accent.meta", Role.DRIFT);
        roleKeys = Collections.unmodifiableMap(m);
    }

    /**
     * The factory theme: no colour overrides, default geometry and weights.
     */
    public static final MarkupTheme defaultTheme = new MarkupTheme(
            "factory", "Pipper default", false,
            Collections.<Role, Color>emptyMap(),
            MarkupGeometrySet.DEFAULT,
            MarkupStyle.ConnectorShape.ARC,
            MarkupPalette.defaultLevelWeight,
            MarkupPalette.defaultConnectorWeight);

    private final String id;
    private final String name;
    private final boolean hidden;
    private final Map<Role, Color> colors;
    private final MarkupGeometrySet geometry;
    private final ConnectorShape connectorShape;
    private final LineWeight levelWeight;
    private final LineWeight connectorWeight;

    public MarkupTheme(String id, String name, boolean hidden,
                       Map<Role, Color> colors, MarkupGeometrySet geometry,
                       ConnectorShape connectorShape,
                       LineWeight levelWeight, LineWeight connectorWeight) {
        // Ids are stored trimmed and lower-cased with the root locale, matching the keys produced
        // by ThemePresets.parseKeys. A null id becomes "".
        this.id = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        // A null or blank name falls back to the normalised id.
        this.name = name == null || name.trim().isEmpty() ? this.id : name.trim();
        this.hidden = hidden;
        Map<Role, Color> resolved = new LinkedHashMap<Role, Color>();
        if (colors != null) {
            for (Map.Entry<Role, Color> e : colors.entrySet()) {
                // Entries with a null key or value are skipped, so colorFor never finds a null
                // override.
                if (e.getKey() != null && e.getValue() != null) {
                    resolved.put(e.getKey(), e.getValue());
                }
            }
        }
        // The theme holds its own copy, so later changes to the caller's map do not reach it.
        this.colors = Collections.unmodifiableMap(resolved);
        this.geometry = geometry == null ? MarkupGeometrySet.DEFAULT : geometry;
        // NONE is not kept as a theme's connector shape; both it and null become ARC.
        this.connectorShape = connectorShape == null || connectorShape == ConnectorShape.NONE
                ? ConnectorShape.ARC : connectorShape;
        this.levelWeight = levelWeight == null ? MarkupPalette.defaultLevelWeight : levelWeight;
        this.connectorWeight = connectorWeight == null ? MarkupPalette.defaultConnectorWeight : connectorWeight;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isHidden() {
        return hidden;
    }

    public MarkupGeometrySet getGeometry() {
        return geometry;
    }

    public ConnectorShape getConnectorShape() {
        return connectorShape;
    }

    public LineWeight getLevelWeight() {
        return levelWeight;
    }

    public LineWeight getConnectorWeight() {
        return connectorWeight;
    }

    /**
     * The colour for a role: the theme override when present, else the role default.
     */
    public Color colorFor(Role role) {
        // A null role gets the NEUTRAL default colour instead of throwing.
        if (role == null) {
            return Role.NEUTRAL.getDefaultColor();
        }
        Color override = colors.get(role);
        return override != null ? override : role.getDefaultColor();
    }

    /**
     * Materialises the full {@link MarkupPalette}. Every role is resolved (override or
     * default) and the level and connector weights are applied.
     */
    public MarkupPalette toStyle() {
        // Each with-call's result is assigned back to p, so every role and both weights build on
        // the previous step.
        MarkupPalette p = MarkupPalette.DEFAULT;
        for (Role r : Role.values()) {
            p = p.withColor(r, colorFor(r));
        }
        return p.withLevelWeight(levelWeight).withConnectorWeight(connectorWeight);
    }

    // =======================================================================
    // Serialisation
    // =======================================================================

    /**
     * Debug label carrying the theme id.
     */
    @Override
    public String toString() {
        return "MarkupTheme[" + id + "]";
    }

    /**
     * The persisted form: one {@code key=value} per line, with every role colour and every
     * geometry setting written out.
     */
    public String serialize() {
        StringBuilder sb = new StringBuilder(512);
        sb.append("schema=").append(SCHEMA_VERSION).append('\n');
        sb.append("id=").append(id).append('\n');
        sb.append("name=").append(name).append('\n');
        if (hidden) {
            sb.append("hidden=true\n");
        }
        // Every role is written, including those without an override, so a saved file records the
        // current default colours.
        for (Role r : Role.values()) {
            sb.append("role.").append(keyOf(r)).append('=').append(MarkupPalette.toHex(colorFor(r))).append('\n');
        }
        for (GeoSetting s : GeoSetting.values()) {
            sb.append(s.getConfigKey()).append('=').append(geometry.settingText(s)).append('\n');
        }
        sb.append("geo.connectorShape=").append(MarkupStyle.connectorShapeName(connectorShape)).append('\n');
        sb.append("geo.levelWeight=").append(levelWeight.name()).append('\n');
        sb.append("geo.connectorWeight=").append(connectorWeight.name()).append('\n');
        return sb.toString();
    }

    /**
     * The {@code role.<key>} name for a {@link Role}, looked up in {@link #roleKeys}; empty
     * when the role has no key.
     */
    public static String keyOf(Role role) {
        for (Map.Entry<String, Role> e : roleKeys.entrySet()) {
            if (e.getValue() == role) {
                return e.getKey();
            }
        }
        return "";
    }

    /**
     * Parses a theme from its persisted text. Blank lines and {@code #} comments are skipped,
     * unknown keys are ignored; colours and geometry missing from the file fall back to
     * defaults.
     *
     * @param text       the theme file
     * @param fallbackId id to use when none is declared
     * @return the parsed theme, or {@code null} when the text is null or from a newer schema
     */
    public static MarkupTheme parse(String text, String fallbackId) {
        if (text == null) {
            return null;
        }
        int schema = SCHEMA_VERSION;
        String id = fallbackId == null ? "" : fallbackId;
        String name = "";
        boolean hidden = false;
        Map<Role, Color> colors = new LinkedHashMap<Role, Color>();
        MarkupGeometrySet geometry = MarkupGeometrySet.DEFAULT;
        ConnectorShape connectorShape = ConnectorShape.ARC;
        LineWeight levelWeight = MarkupPalette.defaultLevelWeight;
        LineWeight connectorWeight = MarkupPalette.defaultConnectorWeight;

        // Splits on both LF and CRLF line endings.
        String[] lines = text.split("\\r?\\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int eq = line.indexOf('=');
            // Lines with no '=' or an empty key are skipped.
            if (eq <= 0) {
                continue;
            }
            String key = line.substring(0, eq).trim();
            // Only the first '=' splits the line, so a value may itself contain '='.
            String value = line.substring(eq + 1).trim();

            if ("schema".equals(key)) {
                try {
                    // A later schema line overwrites an earlier one. The newer-schema check runs
                    // only after every line has been read.
                    schema = Integer.parseInt(value);
                } catch (NumberFormatException ignored) {
                    schema = 1;
                }
            } else if ("id".equals(key)) {
                if (!value.isEmpty()) {
                    id = value;
                }
            } else if ("name".equals(key)) {
                // The name goes through escapeText, which caps it at 60 characters.
                name = escapeText(value);
            } else if ("hidden".equals(key)) {
                hidden = "true".equalsIgnoreCase(value);
            } else if (key.startsWith("role.")) {
                Role role = roleKeys.get(key.substring("role.".length()));
                if (role != null) {
                    // The last line for a role wins. A colour that does not parse is stored as the
                    // role's default.
                    colors.put(role, MarkupPalette.parseColor(value, role.getDefaultColor()));
                }
            } else if ("geo.connectorShape".equals(key)) {
                connectorShape = MarkupStyle.parseConnectorShape(value);
            } else if ("geo.levelWeight".equals(key)) {
                levelWeight = LineWeight.parse(value, MarkupPalette.defaultLevelWeight);
            } else if ("geo.connectorWeight".equals(key)) {
                connectorWeight = LineWeight.parse(value, MarkupPalette.defaultConnectorWeight);
            } else if (key.startsWith("geo.")) {
                // geo.* keys with no matching setting are ignored. Each match replaces geometry
                // with the withSetting result, so settings build on one another.
                for (GeoSetting s : GeoSetting.values()) {
                    if (s.getConfigKey().equals(key)) {
                        geometry = geometry.withSetting(s, value);
                        break;
                    }
                }
            }
        }
        if (schema > SCHEMA_VERSION) {
            return null; // produced by a newer build — refuse rather than mis-load
        }
        // The constructor normalises the id, so "id=Blush" gives the id "blush".
        return new MarkupTheme(id, name, hidden, colors, geometry,
                connectorShape, levelWeight, connectorWeight);
    }

    /**
     * Drops control characters and the HTML-significant characters {@code <}, {@code >} and
     * {@code &}, keeps at most 60 characters and trims the result.
     *
     * @param text raw input
     * @return display-safe text, at most 60 characters
     */
    public static String escapeText(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(Math.min(text.length(), 60));
        // The 60-character cap counts only kept characters, so dropped characters do not use it
        // up. The final trim can leave fewer than 60. For example, "  a<b>  " gives "ab".
        for (int i = 0; i < text.length() && sb.length() < 60; i++) {
            char c = text.charAt(i);
            // Characters below 0x20 include tab, CR and LF, and 0x7F is DEL.
            if (c == '<' || c == '>' || c == '&' || c < 0x20 || c == 0x7F) {
                continue; // dropped
            }
            sb.append(c);
        }
        return sb.toString().trim();
    }

} // MarkupTheme

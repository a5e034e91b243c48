/*
 * An immutable appearance setting that holds one color per Role and two line weights, for levels
 * and connectors. Each with-method returns a new palette built on a copied color array, so no
 * existing instance changes. writeTo stores every color as a hex string under its role's key and
 * the weights by enum name. readFrom rebuilds a palette from those entries and falls back to the
 * role's or weight's default for any key that is missing or will not parse.
 */
package com.calnera.bookmap.pipper.markup2;

import java.awt.Color;
import java.util.Properties;

/**
 * The markup's appearance, as plain data that the renderer interprets.
 */
public final class MarkupPalette {

    /**
     * Splits roles into chart elements and the callout chrome drawn around them; here it is only
     * carried as each role's scope.
     */
    public enum Layer
    {
        ELEMENT,
        CHROME
    }

    public enum Role
    {
        /**
         * Each role carries its scope, its property key, a label, a description and its default
         * color. The palette's color array is indexed by ordinal, so every role owns exactly one
         * slot in it.
         */
        ENTRY      (Layer.ELEMENT, "markupColorEntry",      "Entry",
                     "The entry callout, its marker and the setup tag.",
                     new Color(112, 168, 172)),
        IMPROVED   (Layer.ELEMENT, "markupColorImproved",   "Tightened / extended move",
                     "A stop tightened toward the profit side, or a target was extended.",
                     new Color(122, 168, 140)),
        DETERIORATED(Layer.ELEMENT, "markupColorDeteriorated", "Widened / shortened move",
                     "A stop widened toward the loss side, or a target was shortened.",
                     new Color(186, 160, 112)),
        NEUTRAL    (Layer.ELEMENT, "markupColorNeutral",    "Size change",
                     "A recorded size change. Deliberately unclassified — a size change is not judged better or worse against the plan.",
                     new Color(150, 160, 175)),
        EXIT       (Layer.ELEMENT, "markupColorExit",       "Exit",
                     "The closing fill's callout and marker.",
                     new Color(142, 156, 182)),
        PLAN_LEVEL (Layer.ELEMENT, "markupColorPlanLevel",  "Plan level",
                     "The locked plan's stop price line.",
                     new Color(108, 118, 134)),
        RISK_NEUTRAL(Layer.ELEMENT, "markupColorRiskNeutral", "Risk-neutral",
                     "Where risk became covered (the recorded RN group, or the single guide on trades without one), tagged reached or not reached.",
                     new Color(134, 150, 170)),
        TARGET_LEVEL(Layer.ELEMENT, "markupColorTargetLevel", "Target level",
                     "A planned target rung with its recorded outcome (hit, bailed or missed).",
                     new Color(120, 150, 160)),
        MAE        (Layer.ELEMENT, "markupColorMae",        "MAE / MFE levels",
                     "Maximum adverse and favorable excursion, drawn as price levels. Hidden by default.",
                     new Color(162, 140, 130)),
        DRIFT      (Layer.ELEMENT, "markupColorDrift",      "Plan drift",
                     "The plan-vs-actual drift summary. Hidden by default.",
                     new Color(146, 140, 168)),
        TRADE_STATS(Layer.ELEMENT, "markupColorTradeStats", "Trade-stats callout",
                     "The summary box carrying the trade's own numbers. Hidden by default.",
                     new Color(128, 146, 158)),
        INK        (Layer.CHROME,  "markupColorInk",        "Callout text",
                     "The headline text inside every callout box.",
                     new Color(222, 228, 234)),
        INK_DIM    (Layer.CHROME,  "markupColorInkDim",     "Callout detail text",
                     "The dimmer second line inside a callout box.",
                     new Color(160, 170, 182)),
        /**
         * This is the only default with alpha below 255, so toHex writes it with eight digits:
         * (24, 30, 38, 170) becomes "#181E26AA".
         */
        BOX_FILL   (Layer.CHROME,  "markupColorBoxFill",    "Callout background",
                     "The callout box fill. Its transparency is part of the color — a more transparent fill lets more of the chart through.",
                     new Color(24, 30, 38, 170)),
        BOX_BORDER (Layer.CHROME,  "markupColorBoxBorder",  "Callout border",
                     "The thin outline around a callout box.",
                     new Color(92, 104, 120)),
        CONNECTOR  (Layer.CHROME,  "markupColorConnector",   "Connector line",
                     "The leader line and arrow head running from a callout to its point on the chart.",
                     new Color(120, 135, 150));

        private final Layer scope;

        private final String key;
        private final String label;
        private final String description;
        private final Color defaultColor;

        Role(Layer scope, String key, String label, String description, Color defaultColor)
        {
            this.scope = scope;
            this.key = key;
            this.label = label;
            this.description = description;
            this.defaultColor = defaultColor;
        }

        public Layer  getScope()        { return scope; }
        public String getKey()          { return key; }
        public String getLabel()        { return label; }
        public String getDescription()  { return description; }
        public Color  getDefaultColor() { return defaultColor; }
    }

    /**
     * The discrete steps a "thicker / thinner" control moves through.
     */
    public enum LineWeight
    {
        /**
         * Each step has a label, an integer code and a stroke width in pixels as a float; width
         * grows by 0.6 to 0.8 per step.
         */
        THIN  ("Thin",   1, 1.0f),
        NORMAL("Normal", 2, 1.6f),
        MEDIUM("Medium", 3, 2.4f),
        THICK ("Thick",  4, 3.2f);

        private final String label;

        private final int    code;
        private final float  width;

        LineWeight(String label, int code, float width)
        {
            this.label = label;
            this.code = code;
            this.width = width;
        }

        public String getLabel() { return label; }
        public int    getCode()  { return code; }
        public float  getWidth() { return width; }

        public static LineWeight parse(String name, LineWeight fallback)
        {
            // writeTo stores a weight's name(), and readFrom passes that stored text here with the
            // matching default as the fallback.
            return EnumLookup.lookup(values(), name, fallback);
        }
    }

    public static final LineWeight defaultLevelWeight     = LineWeight.THIN;
    public static final LineWeight defaultConnectorWeight = LineWeight.NORMAL;
    public static final String levelWeightKey     = "markupLevelWeight";
    public static final String connectorWeightKey = "markupConnectorWeight";
    /**
     * Must stay below the two weight constants, because static fields initialize in source order
     * and those enum-typed constants are not compile-time constants; declared earlier, it would
     * capture null weights.
     */
    public static final MarkupPalette   DEFAULT =
            new MarkupPalette(defaultColors(), defaultLevelWeight, defaultConnectorWeight);

    private static Color[] defaultColors()
    {
        Role[] roles = Role.values();
        Color[] colors = new Color[roles.length];
        for (int i = 0; i < roles.length; i++)
            colors[i] = roles[i].getDefaultColor();
        return colors;
    }

    /**
     * Index i holds the color for Role.values()[i]. Each instance has its own array, and no method
     * writes to it after construction.
     */
    private final Color[]    colors;
    private final LineWeight levelWeight;
    private final LineWeight connectorWeight;

    private MarkupPalette(Color[] colors, LineWeight levelWeight, LineWeight connectorWeight)
    {
        this.colors = colors;
        this.levelWeight = levelWeight;
        this.connectorWeight = connectorWeight;
    }

    /** The stored color for a role; a null role gets the neutral color. */
    public Color colorOf(Role role)
    {
        // A null role is answered with the NEUTRAL slot rather than failing on ordinal().
        if (role == null)
            return colors[Role.NEUTRAL.ordinal()];
        return colors[role.ordinal()];
    }

    public LineWeight getLevelWeight()     { return levelWeight; }
    public LineWeight getConnectorWeight() { return connectorWeight; }

    /** True when this is exactly the factory default. */
    public boolean isDefault()
    {
        // The weights are enum constants, so identity comparison is exact. Color.equals also
        // compares alpha, so a fill differing only in transparency counts as customized.
        if (levelWeight != defaultLevelWeight || connectorWeight != defaultConnectorWeight)
            return false;
        for (Role role : Role.values())
            if (!colorOf(role).equals(role.getDefaultColor()))
                return false;
        return true;
    }

    public MarkupPalette withColor(Role role, Color color)
    {
        if (role == null)
            return this;
        // The copy is made before the write so that this palette, including DEFAULT, keeps its
        // colors. A null color restores the role's default instead of storing null.
        Color[] next = colors.clone();
        next[role.ordinal()] = (color == null) ? role.getDefaultColor() : color;
        return new MarkupPalette(next, levelWeight, connectorWeight);
    }

    public MarkupPalette withLevelWeight(LineWeight weight)
    {
        // A null weight restores defaultLevelWeight. The colors are copied here as well, so the
        // two palettes never share an array.
        return new MarkupPalette(colors.clone(),
                (weight == null) ? defaultLevelWeight : weight, connectorWeight);
    }

    public MarkupPalette withConnectorWeight(LineWeight weight)
    {
        return new MarkupPalette(colors.clone(), levelWeight,
                (weight == null) ? defaultConnectorWeight : weight);
    }

    // Color <-> "#RRGGBB" / "#RRGGBBAA". The alpha digits are only written
    // for a color that is not fully opaque.

    public static String toHex(Color color)
    {
        if (color == null)
            return "";
        // Each channel is written as two uppercase hex digits, so ENTRY's (112, 168, 172) becomes
        // "#70A8AC".
        String rgb = String.format("#%02X%02X%02X",
                color.getRed(), color.getGreen(), color.getBlue());
        // Only a fully opaque color drops the alpha pair. Any alpha below 255 is appended, so the
        // result is "#RRGGBBAA".
        return (color.getAlpha() >= 255) ? rgb : rgb + String.format("%02X", color.getAlpha());
    }

    public static Color parseColor(String text, Color fallback)
    {
        if (text == null)
            return fallback;
        // Surrounding whitespace and one leading '#' are removed, so " #70A8AC " and "70A8AC"
        // parse alike.
        String hex = text.trim();
        if (hex.startsWith("#"))
            hex = hex.substring(1);
        // Only six- or eight-digit forms are accepted; a three-digit shorthand such as "#FFF" gets
        // the fallback.
        if (hex.length() != 6 && hex.length() != 8)
            return fallback;
        long value;
        try
        {
            // Parsed as a long because eight digits can exceed the int range; "FFFFFFFF" is
            // 4294967295. Non-hex characters raise the exception and return the fallback.
            value = Long.parseLong(hex, 16);
        }
        catch (NumberFormatException e)
        {
            return fallback;
        }
        int r, g, b, a;
        if (hex.length() == 6)
        {
            // A six-digit value has no alpha and is read as RRGGBB, fully opaque.
            a = 255;
            r = (int)((value >> 16) & 0xFF);
            g = (int)((value >> 8) & 0xFF);
            b = (int)(value & 0xFF);
        }
        else
        {
            // An eight-digit value is read as RRGGBBAA, with alpha in the lowest byte: "181E26AA"
            // yields alpha 0xAA = 170.
            r = (int)((value >> 24) & 0xFF);
            g = (int)((value >> 16) & 0xFF);
            b = (int)((value >> 8) & 0xFF);
            a = (int)(value & 0xFF);
        }
        return new Color(r, g, b, a);
    }

    // ---- Persistence ----

    public void writeTo(Properties properties)
    {
        // A null target is ignored, so nothing is written.
        if (properties == null) return;
        // Every role is written, including those still at their default, so the stored set is
        // always complete.
        for (Role role : Role.values())
            properties.setProperty(role.getKey(), toHex(colorOf(role)));
        properties.setProperty(levelWeightKey,     levelWeight.name());
        properties.setProperty(connectorWeightKey, connectorWeight.name());
    }

    public static MarkupPalette readFrom(Properties properties)
    {
        // A null source yields the shared DEFAULT instance rather than a new palette.
        if (properties == null)
            return DEFAULT;
        Role[] roles = Role.values();
        Color[] colors = new Color[roles.length];
        for (int i = 0; i < roles.length; i++)
        {
            String stored = properties.getProperty(roles[i].getKey());
            // A missing key returns null from getProperty, and parseColor maps both null and
            // malformed text to the role's default. A partly stored or older set therefore still
            // loads with every slot filled.
            colors[i] = parseColor(stored, roles[i].getDefaultColor());
        }
        return new MarkupPalette(colors,
                LineWeight.parse(properties.getProperty(levelWeightKey), defaultLevelWeight),
                LineWeight.parse(properties.getProperty(connectorWeightKey), defaultConnectorWeight));
    }

    @Override
    public String toString()
    {
        // Reports "factory" only when isDefault finds every color and both weights at their
        // defaults.
        return "MarkupPalette[" + (isDefault() ? "factory" : "customized")
                + " level=" + levelWeight + " connector=" + connectorWeight + "]";
    }
}

/*
 * Holds sixteen drawing parameters for trade markup as an immutable value, with each numeric field
 * clamped and each enum field given a non-null fallback in the constructor. GeoSetting describes
 * every user-editable parameter: its properties key, display label and help, its numeric bounds,
 * and its option tokens. withSetting parses one setting's text and builds a new set through the
 * clamping constructor, and settingText produces the text withSetting reads back. fromProperties
 * starts from DEFAULT and applies every GeoSetting in turn, while writeTo and toSettingsString
 * serialize in the same enum order. DEFAULT is assigned in the static block at the end, and the
 * withSetting fallbacks read its fields.
 */
package com.calnera.bookmap.pipper.markup2;

/**
 * How a trade should be drawn, gathered into an immutable value the user can
 * supply at runtime: how rounded a box is, how much padding it has, how
 * opaque the fill is, how large the arrow at the end of a leader line is,
 * which shape sits on a price for an event.
 *
 * <p>Every field is clamped to a fixed range, and {@link #withSetting} falls
 * back to the factory value on unparseable input instead of throwing.
 */
public final class MarkupGeometrySet {

    /** Console setting keys live in the {@code geo.} namespace. */
    public enum GeoSetting {
        /**
         * Each constant passes its properties key, label, help, min, max, the stored option tokens
         * and the matching display labels. Integer range settings pass rangeLabels(min, max) for
         * both arrays, so their option lists name every allowed integer, and their min and max
         * repeat the clamp bounds used in the constructor.
         */
        CORNER_RADIUS_PX("markupGeoCornerPx", "Box corner radius",
                "How rounded a callout box's corners are, in pixels. 0 is a"
                        + " square corner.",
                0, 12, rangeLabels(0, 12), rangeLabels(0, 12)),
        /**
         * Bounds are 0 and 0 because this range is a float held in BORDER_MIN_PX and
         * BORDER_MAX_PX. isRangeSetting and isConfigurable name this constant explicitly for that
         * reason. Its labels are the 21 tenths from "0.5" to "2.5".
         */
        BOX_BORDER_PX("markupGeoBoxBorderPx", "Box border weight",
                "How thick the outline around a callout box is drawn, in pixels."
                        + " Above " + BORDER_MAX_PX + " a border starts reading as a"
                        + " filled bar over the cells behind it, so that is the"
                        + " ceiling.",
                0, 0, borderWeightLabels(), borderWeightLabels()),
        ACCENT_BAR_PX("markupGeoAccentBarPx", "Accent bar width",
                "The width of the colored bar down the left edge of a callout"
                        + " box. 0 removes it.",
                0, 5, rangeLabels(0, 5), rangeLabels(0, 5)),
        PAD_PX("markupGeoPadPx", "Callout padding",
                "The breathing room between a callout's text and its box edge."
                        + " Padding drives the box AREA, which is how much of the"
                        + " chart a callout covers.",
                4, 14, rangeLabels(4, 14), rangeLabels(4, 14)),
        /**
         * The tokens equal the FillMode constant names, so a token stored by settingText is read
         * back through the enum lookup in withSetting. The same pairing holds for every other
         * option-list constant and its enum.
         */
        FILL_TREATMENT("markupGeoFillTreatment", "Callout fill",
                "Wash draws a translucent panel the chart reads through. Outline"
                        + " draws no fill at all — the box is its border and its"
                        + " text only.",
                0, 0, new String[]{"WASH", "OUTLINE"}, new String[]{"Wash", "Outline only"}),
        /**
         * There are no options here, so this is a plain 0 to 255 slider. The stored text still
         * goes through formatAlpha and parseAlpha, which treat values above WASH_ALPHA_MAX
         * differently.
         */
        FILL_ALPHA("markupGeoFillAlpha", "Callout fill opacity",
                "How opaque the callout fill is. Fully left is fully transparent,"
                        + " identical to Outline only. Fully right is a solid box."
                        + " The default is the shipped wash.",
                0, ALPHA_MAX, null, null),
        LEVEL_DASH("markupGeoLevelDash", "Level line pattern",
                "Whether the horizontal plan, target, risk-neutral and MAE lines"
                        + " are drawn solid or broken.",
                0, 0, new String[]{"SOLID", "DASH", "DOT"}, new String[]{"Solid", "Dashed", "Dotted"}),
        ARROW_STYLE("markupGeoArrowStyle", "Arrow head",
                "How the head at the end of a leader line is drawn.",
                0, 0, new String[]{"FILLED", "OPEN", "NONE"}, new String[]{"Filled", "Open", "None"}),
        ARROW_PX("markupGeoArrowPx", "Arrow head size",
                "How large the arrow head at the end of a leader line is drawn,"
                        + " in pixels.",
                6, 14, rangeLabels(6, 14), rangeLabels(6, 14)),
        MARKER_SHAPE("markupGeoMarkerShape", "Event marker shape",
                "The small mark that sits on the exact price of a recorded event.",
                0, 0, new String[]{"DIAMOND", "DOT", "CHEVRON", "BAR", "RING"},
                new String[]{"Diamond", "Dot", "Chevron", "Bar", "Ring"}),
        MARKER_PX("markupGeoMarkerPx", "Event marker size",
                "How large the event marker is drawn, in pixels. The marker sits"
                        + " directly on the price it marks, so its maximum is kept"
                        + " deliberately small.",
                5, 10, rangeLabels(5, 10), rangeLabels(5, 10)),
        BADGE_SHAPE("markupGeoBadgeShape", "Step badge",
                "How a callout's step number is presented. Number only is the"
                        + " shipped treatment: the number is simply the start of"
                        + " the headline.",
                0, 0, new String[]{"TEXT", "CIRCLE", "SQUARE", "HEX", "RING", "CIRCLE_BIG"},
                new String[]{"Number only", "Circle", "Square", "Hexagon", "Ring", "Filled circle"}),
        LABEL_WEIGHT("markupGeoLabelWeight", "Headline weight",
                "Whether a callout's headline is drawn bold or plain. The size"
                        + " always follows your A- / A+ text size.",
                0, 0, new String[]{"BOLD", "PLAIN"}, new String[]{"Bold", "Plain"}),
        DETAIL_WEIGHT("markupGeoDetailWeight", "Detail line weight",
                "Whether a callout's second line — the setup, floor and caveat"
                        + " text — is drawn bold or plain. It stays one point"
                        + " smaller than the headline either way, and the size"
                        + " always follows your A- / A+ text size. The caveat"
                        + " clause at the end stays plain even when the rest of"
                        + " the line is bold, so it still reads as a caveat rather"
                        + " than as a finding.",
                0, 0, new String[]{"PLAIN", "BOLD"}, new String[]{"Plain", "Bold"}),
        NOTE_WEIGHT("markupGeoNoteWeight", "Note box weight",
                "Whether the text in an on-chart trade note box is drawn bold"
                        + " or plain. The size always follows your A- / A+ text"
                        + " size.",
                0, 0, new String[]{"PLAIN", "BOLD"}, new String[]{"Plain", "Bold"}),
        TAG_WEIGHT("markupGeoTagWeight", "Level tag weight",
                "Whether the small price tags on the plan, target, risk-neutral"
                        + " and MAE lines are drawn bold or plain. These ship"
                        + " bold, so this is how you make them lighter. The size"
                        + " always follows your A- / A+ text size.",
                0, 0, new String[]{"BOLD", "PLAIN"}, new String[]{"Bold", "Plain"});

        private final String propertyKey;
        private final String label;
        private final String help;
        private final int min;
        private final int max;
        /**
         * Stored tokens, index-aligned with optionLabels, which hold the text shown to the user.
         * Every constant passes arrays of equal length, and FILL_ALPHA is the only one passing
         * null for both.
         */
        private final String[] options;
        private final String[] optionLabels;

        GeoSetting(final String propertyKey, final String label, final String help,
                final int min, final int max, final String[] options, final String[] optionLabels) {
            this.propertyKey = propertyKey;
            this.label = label;
            this.help = help;
            this.min = min;
            this.max = max;
            this.options = options;
            this.optionLabels = optionLabels;
        }

        /** Options for slider-edited range settings. */
        private static String[] rangeLabels(final int min, final int max) {
            // One label per integer, inclusive of both ends. For example, (4, 14) gives 11 labels,
            // "4" through "14".
            final String[] labels = new String[max - min + 1];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = String.valueOf(min + i);
            }
            return labels;
        }

        private static String[] borderWeightLabels() {
            // The float bounds are scaled to whole tenths, 5 and 25, so the loop can step in 0.1
            // px. That yields 21 labels, and each one is formatted like the stored border text, so
            // a label matches what settingText writes.
            final int min = Math.round(BORDER_MIN_PX * 10.0f);
            final int max = Math.round(BORDER_MAX_PX * 10.0f);
            final String[] labels = new String[max - min + 1];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = formatFloat((min + i) / 10.0f);
            }
            return labels;
        }

        public boolean hasOptions() {
            return options != null;
        }

        /**
         * Whether the setting gets a shape drop-down: it has options and is not the box border
         * weight, which has its own thickness control.
         */
        public boolean isConfigurable() {
            // Every setting with options qualifies, including the integer range settings whose
            // options come from rangeLabels. The result is true for all constants except
            // FILL_ALPHA, which has no options, and BOX_BORDER_PX.
            return hasOptions() && this != BOX_BORDER_PX;
        }

        public String[] getOptions() {
            // Returns a copy, so a caller that edits the array cannot change the constant shared
            // by every user of the enum.
            return options == null ? null : options.clone();
        }

        public String[] getOptionLabels() {
            return optionLabels == null ? null : optionLabels.clone();
        }

        public int getMin() {
            return min;
        }

        public int getMax() {
            return max;
        }

        public String getPropertyKey() {
            return propertyKey;
        }

        public String getLabel() {
            return label;
        }

        public String getHelp() {
            return help;
        }

        public String getConfigKey() {
            // Example: CORNER_RADIUS_PX becomes "cornerRadiusPx", giving "geo.cornerRadiusPx".
            return "geo." + toCamelName();
        }

        /**
         * Option-list settings, which carry bounds 0 and 0, report false. Settings with a numeric
         * range report true, including the box border weight, whose range is a float.
         */
        public boolean isRangeSetting() {
            // True for CORNER_RADIUS_PX, ACCENT_BAR_PX, PAD_PX, FILL_ALPHA, ARROW_PX and MARKER_PX
            // through their differing bounds, plus BOX_BORDER_PX.
            return min != max || this == BOX_BORDER_PX;
        }

        public String toCamelName() {
            final StringBuilder sb = new StringBuilder(name().length());
            boolean upper = false;
            // An underscore is dropped and sets a flag, so the next letter keeps its uppercase
            // form from name(). Every other letter is lowercased. FILL_ALPHA becomes "fillAlpha".
            for (int i = 0; i < name().length(); i++) {
                final char c = name().charAt(i);
                if (c == '_') {
                    upper = true;
                    continue;
                }
                sb.append(upper ? c : Character.toLowerCase(c));
                upper = false;
            }
            return sb.toString();
        }
    }

    /** How a callout's fill is drawn: a translucent wash, or no fill at all. */
    public enum FillMode {
        WASH,
        OUTLINE
    }

    /** Whether the horizontal level lines are drawn solid or broken. */
    public enum LineStyle {
        SOLID,
        DASH,
        DOT
    }

    /** How the head at a leader line's end is drawn. */
    public enum ArrowStyle {
        FILLED,
        OPEN,
        NONE
    }

    /** The shape of the mark drawn on an event's price. */
    public enum MarkerShape {
        DIAMOND,
        DOT,
        CHEVRON,
        BAR,
        RING
    }

    /** How a callout's step number is presented. */
    public enum BadgeShape {
        TEXT,
        CIRCLE,
        SQUARE,
        HEX,
        RING,
        CIRCLE_BIG
    }

    /** Plain or bold, nothing else — the only two weights a callout uses. */
    public enum FontWeight {
        PLAIN,
        BOLD
    }

    /**
     * Highest fill alpha stored as a plain number, and the default wash's
     * alpha. Higher values are stored with {@link #FULL_PREFIX}.
     */
    public static final int WASH_ALPHA_MAX = 170;

    /** Prefix marking a stored fill alpha that may go above {@link #WASH_ALPHA_MAX}. */
    public static final String FULL_PREFIX = "full:";

    /** Most opaque a fill can be. */
    public static final int ALPHA_MAX = 255;

    /** The stored text for a fill alpha, clamped to 0..{@link #ALPHA_MAX}. */
    public static String formatAlpha(final int alpha) {
        // Values up to 170 are stored as bare numbers, and higher ones carry the prefix. For
        // example, 120 gives "120", 200 gives "full:200", -5 gives "0" and 300 gives "full:255".
        // parseAlpha reads these back to the same number.
        final int clamped = clampInt(alpha, 0, ALPHA_MAX);
        if (clamped <= WASH_ALPHA_MAX) {
            return String.valueOf(clamped);
        }
        return FULL_PREFIX + clamped;
    }

    /**
     * The stored fill-alpha text for an opacity percentage. The percentage of
     * the default wash maps back to exactly {@link #WASH_ALPHA_MAX}.
     */
    public static String formatAlphaFromFactory(final int percent) {
        // When the percentage equals the one Opacity reports for 170, the text is pinned to
        // exactly "170". The default wash then round-trips unchanged instead of taking whatever
        // Opacity.toAlpha returns for that percentage.
        if (percent == Opacity.toPercent(WASH_ALPHA_MAX)) {
            return String.valueOf(WASH_ALPHA_MAX);
        }
        return formatAlpha(Opacity.toAlpha(percent));
    }

    /** Range of the box border weight, in pixels. */
    public static final float BORDER_MIN_PX = 0.5f;
    /**
     * Both bounds are compile-time constants, so the GeoSetting constants can use them while the
     * enum initializes.
     */
    public static final float BORDER_MAX_PX = 2.5f;
    /**
     * Each field already lies within its clamp range once the constructor returns: corner 0 to 12,
     * border 0.5 to 2.5, accent 0 to 5, padding 4 to 14, alpha 0 to 255, arrow 6 to 14, and marker
     * 5 to 10. The enum fields are never null.
     */
    private final int cornerRadius;
    private final float borderWeight;
    private final int accentBarPx;
    private final int paddingPx;
    private final FillMode fillMode;
    private final int fillAlpha;
    private final LineStyle lineStyle;
    private final ArrowStyle arrowStyle;
    private final int arrowPx;
    private final MarkerShape markerShape;
    private final int markerPx;
    private final BadgeShape badgeShape;
    private final FontWeight labelWeight;
    private final FontWeight detailWeight;
    private final FontWeight noteWeight;
    private final FontWeight tagWeight;
    /**
     * Assigned in the static block at the end of the class, after all constants it needs are set.
     */
    public static final MarkupGeometrySet DEFAULT;

    public MarkupGeometrySet(final int cornerRadius, final float borderWeight, final int accentBarPx, final int paddingPx,
            final FillMode fillMode, final int fillAlpha, final LineStyle lineStyle,
            final ArrowStyle arrowStyle, final int arrowPx,
            final MarkerShape markerShape, final int markerPx,
            final BadgeShape badgeShape, final FontWeight labelWeight,
            final FontWeight detailWeight, final FontWeight noteWeight, final FontWeight tagWeight) {
        // These integer bounds repeat the min and max of the matching GeoSetting constants. A
        // change to one must be mirrored in the other, or the slider ranges and the stored values
        // will disagree.
        this.cornerRadius = clampInt(cornerRadius, 0, 12);
        // clampFloat also maps NaN to the minimum, because Math.max and Math.min would pass NaN
        // through.
        this.borderWeight = clampFloat(borderWeight, BORDER_MIN_PX, BORDER_MAX_PX);
        this.accentBarPx = clampInt(accentBarPx, 0, 5);
        this.paddingPx = clampInt(paddingPx, 4, 14);
        // Each null fallback equals the corresponding DEFAULT value, so a null argument and the
        // factory setting give the same result.
        this.fillMode = fillMode == null ? FillMode.WASH : fillMode;
        this.fillAlpha = clampInt(fillAlpha, 0, ALPHA_MAX);
        this.lineStyle = lineStyle == null ? LineStyle.SOLID : lineStyle;
        this.arrowStyle = arrowStyle == null ? ArrowStyle.FILLED : arrowStyle;
        this.arrowPx = clampInt(arrowPx, 6, 14);
        this.markerShape = markerShape == null ? MarkerShape.DIAMOND : markerShape;
        this.markerPx = clampInt(markerPx, 5, 10);
        this.badgeShape = badgeShape == null ? BadgeShape.TEXT : badgeShape;
        this.labelWeight = labelWeight == null ? FontWeight.BOLD : labelWeight;
        this.detailWeight = detailWeight == null ? FontWeight.PLAIN : detailWeight;
        this.noteWeight = noteWeight == null ? FontWeight.PLAIN : noteWeight;
        this.tagWeight = tagWeight == null ? FontWeight.BOLD : tagWeight;
    }

    public int getCornerRadius() {
        return cornerRadius;
    }

    public float getBorderWeight() {
        return borderWeight;
    }

    public int getAccentBarPx() {
        return accentBarPx;
    }

    public int getPaddingPx() {
        return paddingPx;
    }

    public FillMode getFillMode() {
        return fillMode;
    }

    public int getFillAlpha() {
        return fillAlpha;
    }

    public LineStyle getLineStyle() {
        return lineStyle;
    }

    public ArrowStyle getArrowStyle() {
        return arrowStyle;
    }

    public int getArrowPx() {
        return arrowPx;
    }

    public MarkerShape getMarkerShape() {
        return markerShape;
    }

    public int getMarkerPx() {
        return markerPx;
    }

    public BadgeShape getBadgeShape() {
        return badgeShape;
    }

    public FontWeight getLabelWeight() {
        return labelWeight;
    }

    public FontWeight getDetailWeight() {
        return detailWeight;
    }

    public FontWeight getNoteWeight() {
        return noteWeight;
    }

    public FontWeight getTagWeight() {
        return tagWeight;
    }

    /**
     * The alpha a fill is drawn with, given the one it was authored at.
     *
     * <p>{@code 0} in OUTLINE mode. Up to {@link #WASH_ALPHA_MAX} the authored
     * alpha is capped by the set's fill alpha; above it the remaining distance
     * to fully opaque is blended in proportionally.
     */
    public int effectiveAlpha(final int authoredAlpha) {
        // Outline mode draws no fill whatever was authored.
        if (fillMode == FillMode.OUTLINE) {
            return 0;
        }
        // The authored alpha is bounded to 0 to 255 and then capped by the set's fill alpha, which
        // is itself capped at 170. With a fill alpha of 100 and an authored alpha of 120, the
        // result is 100.
        final int authored = Math.max(0, Math.min(Math.min(ALPHA_MAX, authoredAlpha),
                Math.min(fillAlpha, WASH_ALPHA_MAX)));
        final float extra;
        // At or below 170, the cap alone is the answer, so the default set returns the authored
        // alpha unchanged up to 170.
        if (fillAlpha <= WASH_ALPHA_MAX) {
            return authored;
        }
        // Above 170, the fraction of the way from 170 to 255 is applied to the gap left to full
        // opacity. With a fill alpha of 212 and an authored alpha of 120, the extra is 135 × 42 /
        // 85 ≈ 66.7, which rounds to 67, giving 187. A fill alpha of 255 always yields 255.
        extra = (ALPHA_MAX - authored) * (float) (fillAlpha - WASH_ALPHA_MAX) / (ALPHA_MAX - WASH_ALPHA_MAX);
        return authored + Math.round(extra);
    }

    public boolean isDefault() {
        return equals(DEFAULT);
    }

    /**
     * Return a new set with one setting changed. Unparseable input falls back
     * to the factory value rather than throwing.
     */
    public MarkupGeometrySet withSetting(final GeoSetting setting, final String value) {
        // A null setting changes nothing and returns this same instance.
        if (setting == null) {
            return this;
        }
        // A null value becomes empty, which every parser below treats as unparseable.
        final String v = value == null ? "" : value.trim();
        // Empty or unparseable text takes the DEFAULT field as its fallback, not the current
        // value, so a cleared setting resets to the factory value. Out-of-range numbers are not
        // rejected but clamped by the constructor that build calls; "40" for corner radius gives
        // 12. The switch expression must name every GeoSetting, so adding a constant fails to
        // compile until a case is added here and in settingText.
        return switch (setting) {
            case CORNER_RADIUS_PX -> build(parseIntOr(v, DEFAULT.cornerRadius), borderWeight, accentBarPx,
                    paddingPx, fillMode, fillAlpha, lineStyle, arrowStyle, arrowPx,
                    markerShape, markerPx, badgeShape, labelWeight, detailWeight, noteWeight,
                    tagWeight);
            // parseFloatOr rejects text such as "NaN" or "Infinity", which Float.parseFloat
            // accepts, so these fall back to the factory border weight of 1.0.
            case BOX_BORDER_PX -> build(cornerRadius,
                    parseFloatOr(v, DEFAULT.borderWeight), accentBarPx, paddingPx, fillMode, fillAlpha,
                    lineStyle, arrowStyle, arrowPx, markerShape, markerPx,
                    badgeShape, labelWeight, detailWeight, noteWeight, tagWeight);
            case ACCENT_BAR_PX -> build(cornerRadius, borderWeight,
                    parseIntOr(v, DEFAULT.accentBarPx), paddingPx, fillMode, fillAlpha, lineStyle,
                    arrowStyle, arrowPx, markerShape, markerPx,
                    badgeShape, labelWeight, detailWeight, noteWeight, tagWeight);
            case PAD_PX -> build(cornerRadius, borderWeight, accentBarPx,
                    parseIntOr(v, DEFAULT.paddingPx), fillMode, fillAlpha, lineStyle,
                    arrowStyle, arrowPx, markerShape, markerPx,
                    badgeShape, labelWeight, detailWeight, noteWeight, tagWeight);
            case FILL_TREATMENT -> build(cornerRadius, borderWeight, accentBarPx,
                    paddingPx,
                    EnumLookup.lookup(FillMode.values(), v, DEFAULT.fillMode),
                    fillAlpha, lineStyle, arrowStyle, arrowPx,
                    markerShape, markerPx, badgeShape, labelWeight,
                    detailWeight, noteWeight, tagWeight);
            // parseAlpha supplies its own fallback of 170, which equals the factory fill alpha.
            case FILL_ALPHA -> build(cornerRadius, borderWeight, accentBarPx,
                    paddingPx, fillMode, parseAlpha(v), lineStyle,
                    arrowStyle, arrowPx, markerShape, markerPx,
                    badgeShape, labelWeight, detailWeight, noteWeight, tagWeight);
            case LEVEL_DASH -> build(cornerRadius, borderWeight, accentBarPx,
                    paddingPx, fillMode, fillAlpha,
                    EnumLookup.lookup(LineStyle.values(), v, DEFAULT.lineStyle),
                    arrowStyle, arrowPx, markerShape, markerPx,
                    badgeShape, labelWeight, detailWeight, noteWeight, tagWeight);
            case ARROW_STYLE -> build(cornerRadius, borderWeight, accentBarPx,
                    paddingPx, fillMode, fillAlpha, lineStyle,
                    EnumLookup.lookup(ArrowStyle.values(), v, DEFAULT.arrowStyle),
                    arrowPx, markerShape, markerPx,
                    badgeShape, labelWeight, detailWeight, noteWeight, tagWeight);
            case ARROW_PX -> build(cornerRadius, borderWeight, accentBarPx, paddingPx,
                    fillMode, fillAlpha, lineStyle,
                    arrowStyle, parseIntOr(v, DEFAULT.arrowPx),
                    markerShape, markerPx, badgeShape,
                    labelWeight, detailWeight, noteWeight, tagWeight);
            case MARKER_SHAPE -> build(cornerRadius, borderWeight, accentBarPx, paddingPx,
                    fillMode, fillAlpha, lineStyle,
                    arrowStyle, arrowPx,
                    EnumLookup.lookup(MarkerShape.values(), v, DEFAULT.markerShape),
                    markerPx, badgeShape, labelWeight, detailWeight,
                    noteWeight, tagWeight);
            case MARKER_PX -> build(cornerRadius, borderWeight, accentBarPx, paddingPx,
                    fillMode, fillAlpha, lineStyle,
                    arrowStyle, arrowPx, markerShape,
                    parseIntOr(v, DEFAULT.markerPx), badgeShape, labelWeight,
                    detailWeight, noteWeight, tagWeight);
            case BADGE_SHAPE -> build(cornerRadius, borderWeight, accentBarPx, paddingPx,
                    fillMode, fillAlpha, lineStyle,
                    arrowStyle, arrowPx, markerShape, markerPx,
                    EnumLookup.lookup(BadgeShape.values(), v, DEFAULT.badgeShape), labelWeight,
                    detailWeight, noteWeight, tagWeight);
            case LABEL_WEIGHT -> build(cornerRadius, borderWeight, accentBarPx,
                    paddingPx, fillMode, fillAlpha, lineStyle,
                    arrowStyle, arrowPx, markerShape, markerPx,
                    badgeShape, EnumLookup.lookup(FontWeight.values(), v, DEFAULT.labelWeight),
                    detailWeight, noteWeight, tagWeight);
            case DETAIL_WEIGHT -> build(cornerRadius, borderWeight, accentBarPx,
                    paddingPx, fillMode, fillAlpha, lineStyle,
                    arrowStyle, arrowPx, markerShape, markerPx,
                    badgeShape, labelWeight, EnumLookup.lookup(FontWeight.values(), v, DEFAULT.detailWeight),
                    noteWeight, tagWeight);
            case NOTE_WEIGHT -> build(cornerRadius, borderWeight, accentBarPx,
                    paddingPx, fillMode, fillAlpha, lineStyle,
                    arrowStyle, arrowPx, markerShape, markerPx,
                    badgeShape, labelWeight, detailWeight,
                    EnumLookup.lookup(FontWeight.values(), v, DEFAULT.noteWeight),
                    tagWeight);
            case TAG_WEIGHT -> build(cornerRadius, borderWeight, accentBarPx, paddingPx,
                    fillMode, fillAlpha, lineStyle,
                    arrowStyle, arrowPx, markerShape, markerPx,
                    badgeShape, labelWeight, detailWeight, noteWeight,
                    EnumLookup.lookup(FontWeight.values(), v, DEFAULT.tagWeight));
        };
    }

    public String settingText(final GeoSetting setting) {
        if (setting == null) {
            return "";
        }
        // Produces exactly the text withSetting reads back for each setting. Enum fields are
        // written as constant names, the border as a rounded decimal, and the fill alpha in its
        // prefixed form when above 170.
        return switch (setting) {
            case CORNER_RADIUS_PX -> String.valueOf(cornerRadius);
            case BOX_BORDER_PX -> formatFloat(borderWeight);
            case ACCENT_BAR_PX -> String.valueOf(accentBarPx);
            case PAD_PX -> String.valueOf(paddingPx);
            case FILL_TREATMENT -> fillMode.name();
            case FILL_ALPHA -> formatAlpha(fillAlpha);
            case LEVEL_DASH -> lineStyle.name();
            case ARROW_STYLE -> arrowStyle.name();
            case ARROW_PX -> String.valueOf(arrowPx);
            case MARKER_SHAPE -> markerShape.name();
            case MARKER_PX -> String.valueOf(markerPx);
            case BADGE_SHAPE -> badgeShape.name();
            case LABEL_WEIGHT -> labelWeight.name();
            case DETAIL_WEIGHT -> detailWeight.name();
            case NOTE_WEIGHT -> noteWeight.name();
            case TAG_WEIGHT -> tagWeight.name();
        };
    }

    /**
     * A key missing from the properties gives null, which withSetting turns into the factory
     * value. Each setting touches only its own field, so the loop order does not affect the
     * result.
     */
    public static MarkupGeometrySet fromProperties(final java.util.Properties properties) {
        if (properties == null) {
            return DEFAULT;
        }
        MarkupGeometrySet geo = DEFAULT;
        for (final GeoSetting setting : GeoSetting.values()) {
            geo = geo.withSetting(setting, properties.getProperty(setting.getPropertyKey()));
        }
        return geo;
    }

    public void writeTo(final java.util.Properties properties) {
        if (properties == null) {
            return;
        }
        // Writes every key, overwriting any existing entries, in the same text form that
        // fromProperties reads.
        for (final GeoSetting setting : GeoSetting.values()) {
            properties.setProperty(setting.getPropertyKey(), settingText(setting));
        }
    }

    public String toSettingsString() {
        // One entry per setting in enum order, each followed by '|'. The default set gives
        // "7|1.0|3|7|WASH|170|SOLID|FILLED|9|DIAMOND|7|TEXT|BOLD|PLAIN|PLAIN|BOLD|".
        final StringBuilder sb = new StringBuilder(48);
        for (final GeoSetting setting : GeoSetting.values()) {
            sb.append(settingText(setting)).append('|');
        }
        return sb.toString();
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        } else {
            if (!(other instanceof MarkupGeometrySet)) {
                return false;
            } else {
                final MarkupGeometrySet o = (MarkupGeometrySet) other;
                // Compares all sixteen fields, using Float.compare for the border weight.
                return cornerRadius == o.cornerRadius
                        && Float.compare(borderWeight, o.borderWeight) == 0
                        && accentBarPx == o.accentBarPx && paddingPx == o.paddingPx
                        && fillMode == o.fillMode && fillAlpha == o.fillAlpha
                        && lineStyle == o.lineStyle && arrowStyle == o.arrowStyle
                        && arrowPx == o.arrowPx && markerShape == o.markerShape
                        && markerPx == o.markerPx && badgeShape == o.badgeShape
                        && labelWeight == o.labelWeight
                        && detailWeight == o.detailWeight
                        && noteWeight == o.noteWeight
                        && tagWeight == o.tagWeight;
            }
        }
    }

    @Override
    public int hashCode() {
        // Equal sets produce identical settings strings, so equal objects always share a hash
        // code.
        return toSettingsString().hashCode();
    }

    @Override
    public String toString() {
        // The default set prints as "MarkupGeometrySet[factory]". Any other set prints its
        // pipe-separated settings.
        return "MarkupGeometrySet[" + (isDefault() ? "factory" : toSettingsString()) + "]";
    }

    /** One canonical point: every derived set flows through the clamps. */
    private MarkupGeometrySet build(final int cornerRadius, final float borderWeight, final int accentBarPx, final int paddingPx,
            final FillMode fillMode, final int fillAlpha, final LineStyle lineStyle,
            final ArrowStyle arrowStyle, final int arrowPx,
            final MarkerShape markerShape, final int markerPx,
            final BadgeShape badgeShape, final FontWeight labelWeight,
            final FontWeight detailWeight, final FontWeight noteWeight, final FontWeight tagWeight) {
        // Going through the public constructor means every derived set gets the same clamps and
        // null fallbacks as a directly constructed one.
        return new MarkupGeometrySet(cornerRadius, borderWeight, accentBarPx,
                paddingPx, fillMode, fillAlpha, lineStyle, arrowStyle, arrowPx,
                markerShape, markerPx, badgeShape, labelWeight, detailWeight,
                noteWeight, tagWeight);
    }

    private static int clampInt(final int value, final int min, final int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static float clampFloat(final float value, final float min, final float max) {
        if (Float.isNaN(value)) {
            // Math.max and Math.min return NaN when given NaN, so it is mapped to the lower bound
            // explicitly.
            return min;
        }
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Reads a stored fill alpha. A plain number is capped at
     * {@link #WASH_ALPHA_MAX}; a value with {@link #FULL_PREFIX} may go above it.
     */
    static int parseAlpha(final String value) {
        final String v = value == null ? "" : value.trim();
        // Text after the prefix is parsed without a 170 cap, and values over 255 are later clamped
        // by the constructor. "full:200" gives 200, and "full:abc" falls back to 170.
        if (v.startsWith(FULL_PREFIX)) {
            return parseIntOr(v.substring(FULL_PREFIX.length()), WASH_ALPHA_MAX);
        }
        // A bare number cannot exceed 170. "200" gives 170, and "-5" passes through here and is
        // clamped to 0 by the constructor.
        return Math.min(WASH_ALPHA_MAX, parseIntOr(v, WASH_ALPHA_MAX));
    }

    private static int parseIntOr(final String value, final int fallback) {
        // Whitespace-only text passes this check, trims to empty, and then falls back through the
        // NumberFormatException branch.
        if (value == null || value.isEmpty()) {
            return fallback;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (final NumberFormatException ex) {
            return fallback;
        }
    }

    private static float parseFloatOr(final String value, final float fallback) {
        if (value == null || value.isEmpty()) {
            return fallback;
        }
        try {
            final float parsed = Float.parseFloat(value.trim());
            return Float.isNaN(parsed) || Float.isInfinite(parsed) ? fallback : parsed;
        } catch (final NumberFormatException ex) {
            return fallback;
        }
    }

    /** Rounds to at most two decimals. */
    private static String formatFloat(final float value) {
        // Rounds to hundredths through an integer step. For example, 1.234 becomes 123.4, then
        // 123, then "1.23", and 1.0 gives "1.0".
        final String text = String.valueOf(Math.round(value * 100.0f) / 100.0f);
        return text.endsWith(".0") ? text.substring(0, text.length() - 2) + ".0" : text;
    }

    static {
        // Every value here already lies within its clamp range, so the constructor stores them
        // unchanged. withSetting, fromProperties and isDefault all read this instance, so changing
        // a value here changes the reset target, the properties fallback and what prints as
        // "factory".
        DEFAULT = new MarkupGeometrySet(
                7,                   // corner radius
                1.0f,                // border weight
                3,                   // accent bar width
                7,                   // callout padding
                FillMode.WASH,       // callout fill
                WASH_ALPHA_MAX,      // fill opacity
                LineStyle.SOLID,     // level line pattern
                ArrowStyle.FILLED,   // arrow head
                9,                   // arrow head size
                MarkerShape.DIAMOND, // event marker shape
                7,                   // event marker size
                BadgeShape.TEXT,     // step badge
                FontWeight.BOLD,     // headline weight
                FontWeight.PLAIN,    // detail line weight
                FontWeight.PLAIN,    // note box weight
                FontWeight.BOLD      // tag weight
        );
    }
}

package com.calnera.bookmap.pipper.calendar;

import java.awt.Color;

/**
 * Immutable color palette of the calendar: {@link #DARK} for the dark design and {@link #LIGHT}
 * for a light one.
 *
 * @noinspection ClassCanBeRecord
 */
public final class Theme {

    /** The settings token of the dark design. */
    public static final String DARK_NAME = "dark";

    /** The settings token of the light design. */
    public static final String LIGHT_NAME = "light";

    // surfaces //

    /**
     * The theme name: {@link #LIGHT_NAME} or {@link #DARK_NAME}.
     */
    public final String name;

    /**
     * The window background.
     */
    public final Color windowBackground;

    /**
     * The day-cell background.
     */
    public final Color cellBackground;

    /**
     * The background of day cells without trades.
     */
    public final Color labelBackground;

    /**
     * The primary text color.
     */
    public final Color textColor;

    /**
     * The neutral color, e.g. of a flat day summary.
     */
    public final Color neutralColor;

    /**
     * The muted text color, e.g. of day cells without trades.
     */
    public final Color mutedText;

    /**
     * The cell border color.
     */
    public final Color borderColor;

    /**
     * The hover highlight color.
     */
    public final Color hoverColor;

    /**
     * The separator line color.
     */
    public final Color separatorColor;

    /**
     * The heavier divider line color.
     */
    public final Color dividerColor;

    // p&l semantics //

    /**
     * The profit green.
     */
    public final Color profitColor;

    /**
     * The loss red.
     */
    public final Color lossColor;

    /**
     * The open-trade amber.
     */
    public final Color outstandingColor;

    /**
     * The secondary text color.
     */
    public final Color secondaryText;

    /**
     * The disabled text color.
     */
    public final Color disabledText;

    /**
     * The soft profit tone.
     */
    public final Color profitSoft;

    /**
     * The soft loss tone.
     */
    public final Color lossSoft;

    /**
     * The soft open-trade tone.
     */
    public final Color outstandingSoft;

    /**
     * The text of emphasized values.
     */
    public final Color primaryText;

    /**
     * The header band background.
     */
    public final Color headerBackground;

    /**
     * The recessed surface background.
     */
    public final Color deepBackground;

    /**
     * The muted border color.
     */
    public final Color mutedBorder;

    /**
     * The icon glyph color.
     */
    public final Color iconColor;

    /**
     * The link color.
     */
    public final Color linkColor;

    /**
     * The gold highlight.
     */
    public final Color highlightGold;

    /**
     * The warning color.
     */
    public final Color warningColor;

    /**
     * The bright text on saturated fills.
     */
    public final Color brightText;

    /**
     * The floating card background.
     */
    public final Color cardBackground;

    /**
     * The raised surface background.
     */
    public final Color raisedBackground;

    /**
     * The selected-control background.
     */
    public final Color accentBackground;

    /**
     * The text on selected controls.
     */
    public final Color accentText;

    /**
     * The hover background of day cells that are not fully reviewed.
     */
    public final Color ringBackground;

    /**
     * The review badge and check icon color.
     */
    public final Color ringColor;

    /**
     * The second badge color and the note badge color.
     */
    public final Color ringShadow;

    /**
     * The teal accent.
     */
    public final Color tealColor;

    /**
     * The violet accent.
     */
    public final Color violetColor;

    /**
     * The navy accent.
     */
    public final Color navyColor;

    /**
     * The background of a fully reviewed day cell.
     */
    public final Color checkFill;

    /**
     * The hover outline of a fully reviewed day cell.
     */
    public final Color checkOutline;

    /**
     * Stores the palette (one argument per themed color).
     *
     * @param name                 the theme name
     * @param windowBackground     the window background
     * @param cellBackground       the day-cell background
     * @param labelBackground      the background of day cells without trades
     * @param textColor            the primary text color
     * @param neutralColor         the neutral color
     * @param mutedText            the muted text color
     * @param borderColor          the cell border color
     * @param hoverColor           the hover highlight color
     * @param separatorColor       the separator line color
     * @param dividerColor         the heavier divider line color
     * @param profitColor          the profit green
     * @param lossColor            the loss red
     * @param outstandingColor     the open-trade amber
     * @param secondaryText        the secondary text color
     * @param disabledText         the disabled text color
     * @param profitSoft           the soft profit tone
     * @param lossSoft             the soft loss tone
     * @param outstandingSoft      the soft open-trade tone
     * @param primaryText          the text of emphasized values
     * @param headerBackground     the header band background
     * @param deepBackground       the recessed surface background
     * @param mutedBorder          the muted border color
     * @param iconColor            the icon glyph color
     * @param linkColor            the link color
     * @param highlightGold        the gold highlight
     * @param warningColor         the warning color
     * @param brightText           the text on saturated fills
     * @param cardBackground       the floating card background
     * @param raisedBackground     the raised surface background
     * @param accentBackground     the selected-control background
     * @param accentText           the selected-control text
     * @param ringBackground       the hover background of cells not fully reviewed
     * @param ringColor            the review badge and check icon color
     * @param ringShadow           the second badge color and the note badge color
     * @param tealColor            the teal accent
     * @param violetColor          the violet accent
     * @param navyColor            the navy accent
     * @param checkFill            the fully reviewed cell background
     * @param checkOutline         the fully reviewed cell hover outline
     */
    private Theme(String name,  Color windowBackground, Color cellBackground, Color labelBackground, Color textColor,
        Color neutralColor, Color mutedText, Color borderColor, Color hoverColor, Color separatorColor, Color dividerColor, Color profitColor,
        Color lossColor, Color outstandingColor, Color secondaryText, Color disabledText, Color profitSoft, Color lossSoft,
        Color outstandingSoft, Color primaryText, Color headerBackground, Color deepBackground, Color mutedBorder, Color iconColor,
        Color linkColor, Color highlightGold, Color warningColor, Color brightText, Color cardBackground, Color raisedBackground,
        Color accentBackground, Color accentText, Color ringBackground, Color ringColor, Color ringShadow, Color tealColor, Color violetColor,
        Color navyColor, Color checkFill, Color checkOutline) {
        // The constructor is private, so DARK and LIGHT are the only palettes. Arguments are
        // positional: a new color must go in the same place in both argument lists.
        this.name = name;

        this.windowBackground = windowBackground;
        // Normal and hover-free background of day cells with trades when the marker kind is NONE
        // or RING.
        this.cellBackground = cellBackground;
        // Background of plain cells for days without trades.
        this.labelBackground = labelBackground;
        this.textColor = textColor;
        // Used for the slash between the W and L counts and for flat or NaN summaries.
        this.neutralColor = neutralColor;
        this.mutedText = mutedText;
        // Drawn as the one-pixel line border around every day cell.
        this.borderColor = borderColor;
        this.hoverColor = hoverColor;
        this.separatorColor = separatorColor;
        this.dividerColor = dividerColor;
        // Colors the W count and positive summaries in trade cells.
        this.profitColor = profitColor;
        // Colors the L count and negative summaries in trade cells.
        this.lossColor = lossColor;
        this.outstandingColor = outstandingColor;
        this.secondaryText = secondaryText;
        this.disabledText = disabledText;
        this.profitSoft = profitSoft;
        this.lossSoft = lossSoft;
        this.outstandingSoft = outstandingSoft;
        this.primaryText = primaryText;
        this.headerBackground = headerBackground;
        this.deepBackground = deepBackground;
        this.mutedBorder = mutedBorder;
        this.iconColor = iconColor;
        this.linkColor = linkColor;
        this.highlightGold = highlightGold;
        this.warningColor = warningColor;
        this.brightText = brightText;
        this.cardBackground = cardBackground;
        this.raisedBackground = raisedBackground;
        this.accentBackground = accentBackground;
        this.accentText = accentText;
        // Hover background of trade cells that are not checked, including all trade cells while
        // review colors are off.
        this.ringBackground = ringBackground;
        // Used for both the top-right badge and the check icon.
        this.ringColor = ringColor;
        // Second badge color, and both colors of the note badge.
        this.ringShadow = ringShadow;
        this.tealColor = tealColor;
        this.violetColor = violetColor;
        this.navyColor = navyColor;
        // Used as both the normal and the hover background of a fully reviewed cell.
        this.checkFill = checkFill;
        // The only hover cue on a fully reviewed cell, since its background does not change.
        this.checkOutline = checkOutline;
    }

    /** The dark design. */
    public static final Theme DARK = new Theme(DARK_NAME,
            // surfaces
            new Color(20, 20, 24), new Color(30, 31, 37), new Color(32, 34, 42), new Color(230, 234, 240), new Color(150, 160, 175),
            new Color(91, 100, 114), new Color(42, 45, 54), new Color(48, 58, 74), new Color(46, 52, 60), new Color(66, 74, 86),
            // p&l semantics
            new Color(70, 190, 110), new Color(224, 96, 90), new Color(224, 160, 48), new Color(180, 190, 205), new Color(96, 104, 118),
            new Color(120, 190, 130), new Color(220, 120, 120), new Color(180, 180, 120), new Color(228, 232, 238),
            // chrome
            new Color(26, 27, 32), new Color(18, 19, 23), new Color(120, 128, 140), new Color(138, 147, 166), new Color(159, 182, 201),
            new Color(240, 180, 41), new Color(199, 145, 0), new Color(235, 235, 235),
            // float / accent / ring / markers
            new Color(38, 40, 48), new Color(52, 55, 66), new Color(38, 76, 104), new Color(230, 234, 240), new Color(13, 28, 46),
            new Color(224, 160, 48), new Color(122, 160, 132), new Color(224, 160, 48), new Color(45, 190, 200), new Color(167, 139, 250),
            new Color(4, 32, 68), new Color(96, 150, 210));

    /** The light design: a paper looking surface with the same semantics. */
    public static final Theme LIGHT = new Theme(LIGHT_NAME,
            // surfaces
            new Color(244, 245, 247), new Color(255, 255, 255), new Color(234, 236, 240), new Color(28, 30, 34), new Color(90, 100, 115),
            new Color(150, 156, 166), new Color(210, 214, 220), new Color(205, 215, 232), new Color(226, 229, 234),
            new Color(208, 213, 221),
            // p&l semantics
            new Color(36, 122, 72), new Color(178, 60, 54), new Color(176, 120, 24), new Color(70, 80, 95), new Color(185, 191, 200),
            new Color(40, 130, 70), new Color(180, 60, 54), new Color(150, 120, 30), new Color(30, 32, 36),
            // chrome
            new Color(252, 252, 254), new Color(238, 240, 244), new Color(118, 126, 138), new Color(106, 115, 131), new Color(62, 100, 134),
            new Color(172, 116, 10), new Color(164, 120, 0), new Color(26, 28, 32),
            // float / accent / ring / markers
            new Color(231, 233, 238), new Color(214, 219, 227), new Color(188, 209, 231), new Color(28, 30, 34), new Color(239, 245, 255),
            new Color(146, 99, 18), new Color(74, 118, 88), new Color(146, 99, 18), new Color(0, 110, 120), new Color(105, 72, 170),
            new Color(216, 240, 254), new Color(40, 100, 170));

    /**
     * The palette for a theme name; unknown names resolve to {@link #DARK}.
     *
     * @param name {@link #DARK_NAME} or {@link #LIGHT_NAME}
     * @return the palette
     */
    public static Theme byName(String name) {
        // The name is trimmed and compared ignoring case: " Light " gives LIGHT. Null, blank and
        // unknown names give DARK.
        return LIGHT_NAME.equalsIgnoreCase(name == null ? "" : name.trim()) ? LIGHT : DARK;
    }

    /**
     * The #rrggbb form of a theme color, for use in inline html fragments.
     *
     * @param color the color
     * @return the hex string
     */
    public static String toHex(Color color) {
        // Alpha is dropped, and the digits are lowercase: Color(70, 190, 110) gives "#46be6e".
        return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
    }
}

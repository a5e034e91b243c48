package com.calnera.bookmap.pipper.ui;

import java.awt.Color;

/**
 * Immutable pack of dashboard color tokens.
 */
public final class ThemeColors {

    /** Main background. */
    public final Color background;
    /** Primary foreground. */
    public final Color foreground;
    /** Secondary text. */
    public final Color mutedText;
    /** Subtle text. */
    public final Color subtleText;
    /** Accent color. */
    public final Color accent;
    /** Hairlines and grid lines. */
    public final Color border;
    /** Slightly-off-background fills. */
    public final Color surface;

    /**
     * Every field is final and java.awt.Color is immutable, so one pack can be shared between
     * components. Arguments are stored exactly as given, with no null check, so a null token
     * reaches whatever paints with it.
     */
    public ThemeColors(Color background, Color foreground, Color mutedText,
                       Color subtleText, Color accent, Color border, Color surface) {
        this.background = background;
        this.foreground = foreground;
        this.mutedText = mutedText;
        this.subtleText = subtleText;
        this.accent = accent;
        this.border = border;
        this.surface = surface;
    }

    /** The dark baseline token pack. */
    public static final ThemeColors DEFAULT = new ThemeColors(
            new Color(0x14, 0x14, 0x18),   // background
            new Color(0xe6, 0xea, 0xf0),   // foreground
            new Color(0x96, 0xa0, 0xaf),   // mutedText
            new Color(0x8a, 0x93, 0xa6),   // subtleText
            new Color(0xe0, 0xa0, 0x30),   // accent
            new Color(0x2a, 0x2d, 0x36),   // border
            new Color(0x2e, 0x34, 0x3c));  // surface
}

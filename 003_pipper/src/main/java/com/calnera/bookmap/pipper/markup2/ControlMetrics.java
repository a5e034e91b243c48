package com.calnera.bookmap.pipper.markup2;

/**
 * Size of the control drawn at a card's start, which the bounds checks add as extra x margin.
 */
final class ControlMetrics {

    private ControlMetrics() {
    }

    /** The x margin taken by the card's handle control. */
    static int margin() {
        return BadgeRenderer.ICON_WIDTH;
    }
}

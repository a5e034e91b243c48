package com.calnera.bookmap.pipper.calendar;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.BooleanSupplier;

/**
 * Day-cell styling for the review markers: a day with trades still to review gets a ring badge, a
 * fully reviewed day gets the check colors, and hovering a cell changes its background.
 */
public final class ReviewMarkerStyle {

    /** The title of the review-colors settings toggle. */
    public static final String REVIEW_COLORS_TITLE = "Show review colors on the calendar";

    /** The full description of the review-colors settings toggle. */
    public static final String REVIEW_COLORS_HELP = "Amber rings show days with trades still to " +
            "review; a day turns blue when all its trades are reviewed. Turn this off for a " +
            "plain calendar. Hovering a day still shows its counts.";

    /** The enable switch, read on every call. */
    private final BooleanSupplier enabledSupplier;

    /**
     * Creates the style with the given enable switch; null means always enabled.
     *
     * @param enabledSupplier the enabled supplier
     */
    public ReviewMarkerStyle(BooleanSupplier enabledSupplier) {
        // A null switch falls back to always enabled.
        this.enabledSupplier = enabledSupplier == null ? () -> true : enabledSupplier;
    }

    /**
     * The review status of a day: no trades, trades still to review, or all reviewed.
     *
     * @param position the day position, or null
     * @return the review status
     */
    public static DayStatus statusOf(TradePosition position) {
        // Zero or negative quantity counts as a day without trades.
        if (position == null || position.quantity <= 0)
            return DayStatus.NO_TRADES;
        // A positive lastIndex means trades are still to review; zero or less means all are
        // reviewed.
        return position.lastIndex > 0 ? DayStatus.OUTSTANDING : DayStatus.ALL_REVIEWED;

    }

    /**
     * True when the review colors are enabled.
     *
     * @return the resulting value
     */
    public boolean isEnabled() {
        // Read on every call, so a changed setting affects only paints created afterwards.
        return enabledSupplier.getAsBoolean();
    }

    /**
     * A hover listener for a cell painted with the given style.
     *
     * @param paint the cell paint
     * @return the new listener
     */
    public HoverListener hoverListenerFor(MarkerPaint paint) {
        return new HoverListener(paint);
    }

    /**
     * The paint style of a day cell.
     *
     * @param theme    the active theme
     * @param position the day position, or null for a day without trades
     * @return the paint style for the cell and its hover state
     */
    public MarkerPaint styleFor(Theme theme, TradePosition position) {
        DayStatus status = statusOf(position);
        // When disabled, a day with trades looks like an empty one: no decoration, and
        // ringBackground on hover.
        if (!isEnabled() || status == DayStatus.NO_TRADES)
            return new MarkerPaint(theme.cellBackground, theme.ringBackground, null, MarkerKind.NONE);
        if (status == DayStatus.OUTSTANDING)
            return new MarkerPaint(theme.cellBackground, theme.ringBackground, null, MarkerKind.RING);
        // The hover background equals the normal one, so for checked days hovering shows only
        // through the outline.
        return new MarkerPaint(theme.checkFill, theme.checkFill, theme.checkOutline, MarkerKind.CHECK);
    }

    /** Which marker decoration a day cell paints. */
    public enum MarkerKind {NONE, RING, CHECK}

    /** Review status of a day for marker coloring. */
    public enum DayStatus {NO_TRADES, OUTSTANDING, ALL_REVIEWED}

    /**
     * Per-cell colors and decoration kind.
     *
     * @noinspection ClassCanBeRecord
     */
    public static final class MarkerPaint {

        /** The cell background color. */
        public final Color background;

        /** The background while the cell is hovered. */
        public final Color hoverBackground;

        /** The outline drawn while the cell is hovered, or null for none. */
        public final Color outline;

        /** The decoration this cell paints. */
        public final MarkerKind kind;

        /**
         * Stores {@linkplain #background}, {@linkplain #hoverBackground}, {@linkplain #outline} and
         * {@linkplain #kind}.
         *
         * @param background      the normal cell background
         * @param hoverBackground the hover background
         * @param outline         the hover outline, or null
         * @param kind            the decoration
         */
        MarkerPaint(Color background, Color hoverBackground, Color outline, MarkerKind kind) {
            this.background = background;
            this.hoverBackground = hoverBackground;
            this.outline = outline;
            this.kind = kind;
        }
    }

    /**
     * Tracks the hover state of one calendar cell, switches its background and draws the hover
     * outline.
     */
    public static final class HoverListener extends MouseAdapter {

        /** The cell's paint. */
        private final MarkerPaint paint;

        /** The stroke used to draw an outline. */
        private final BasicStroke stroke = new BasicStroke(2f);

        /** True when the cell is hovered. */
        private boolean hovered;

        /**
         * @param paint the cell paint
         */
        HoverListener(MarkerPaint paint) {
            this.paint = paint;
        }

        @Override
        public void mouseEntered(MouseEvent event) {
            hovered = true;
            // The cell is repainted so paintOutline sees the new hovered state.
            event.getComponent()
                    .setBackground(paint.hoverBackground);

            event.getComponent()
                    .repaint();
        }

        @Override
        public void mouseExited(MouseEvent event) {
            hovered = false;
            // Restores the background this listener's paint assigns; any other background set on
            // the cell is replaced.
            event.getComponent()
                    .setBackground(paint.background);

            event.getComponent()
                    .repaint();
        }

        /**
         * Draws the hover outline when the cell is hovered and its paint has one.
         *
         * @param g2     the graphics context
         * @param width  the cell width
         * @param height the cell height
         */
        public void paintOutline(Graphics2D g2, int width, int height) {
            // NONE and RING paints have no outline, so hovering them only changes the background.
            if (!hovered || paint.outline == null)
                return;
            // The graphics is shared with the rest of the cell's painting, so color and stroke are
            // restored afterwards.
            Color oldColor = g2.getColor();
            Stroke oldStroke = g2.getStroke();

            g2.setColor(paint.outline);
            g2.setStroke(stroke);
            // A 2px stroke around a rectangle inset by 2 stays inside the cell. Width 40 gives x 2
            // ... 37, and the stroke reaches 38. The clamp avoids negative sizes in tiny cells.
            g2.drawRect(2, 2, Math.max(0, width - 5), Math.max(0, height - 5));
            g2.setColor(oldColor);
            g2.setStroke(oldStroke);
        }
    }
}

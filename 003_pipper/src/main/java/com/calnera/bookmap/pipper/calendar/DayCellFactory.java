package com.calnera.bookmap.pipper.calendar;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Builds the day cells of the calendar: the trade summary, the review badge and the check mark,
 * and the plain cells of days without trades. Text rendering and settings come from
 * {@link CellContext}.
 */
public final class DayCellFactory {

    /** The gap between the outer border and the badges/check mark of a day cell. */
    public static final int INSET = 2;

    /** The margin before the check mark and between the check mark and the review badge. */
    public static final int MARGIN = 6;

    /** No instances. */
    private DayCellFactory() {
    }

    /**
     * Builds one day cell of the month grid.
     *
     * @param theme            the resolved theme
     * @param label            the day label, or null for a blank cell
     * @param position         the day position, or null when the day has no trades
     * @param tooltipBase      the start of the day tooltip
     * @param onPick           the click action for a cell with trades, or null
     * @param cellFont         the cell font
     * @param markerSpec       the badge size, font and metrics
     * @param reviewRingInset  the minimum top inset of a cell with trades
     * @param context          the caller-supplied text rendering and settings
     * @return the day cell
     */
    public static Component createCell(Theme theme, String label, TradePosition position, String tooltipBase, Runnable onPick, Font cellFont,
            MarkerPainter.FontSpec markerSpec, int reviewRingInset, CellContext context) {
        // Cells outside the month become a transparent filler with no tooltip or action.
        if (label == null) {
            JLabel blank = new JLabel(" ");
            blank.setOpaque(false);
            return blank;
        }
        String footnote = context.footnote();
        // A note reserves one badge size at the bottom of a trade cell; without a note nothing is
        // reserved.
        int reserve = footnote == null ? 0 : markerSpec.size;
        Color shadow = theme.ringShadow;
        // Zero quantity is treated like no position: a plain label with no click action and no
        // hover listener.
        if (position == null || position.quantity == 0) {
            return plainCell(theme, label, footnote, cellFont, markerSpec, shadow, context);
        }
        StringBuilder html = new StringBuilder(160);
        // Text reaches the HTML only through labelText, so any escaping belongs to the context.
        html.append("<html><center><b>")
                .append(context.labelText(label))
                .append("</b>");
        html.append("<br><font color='")
                .append(Theme.toHex(theme.profitColor))
                .append("'>")
                .append(position.filled)
                .append("W</font>")
                .append("<font color='")
                .append(Theme.toHex(theme.neutralColor))
                .append("'>/</font>")
                .append("<font color='")
                .append(Theme.toHex(theme.lossColor))
                .append("'>")
                .append(position.entryCount)
                .append("L</font>");
        String cellSummary = context.summaryText(position);
        // The 1e-09 band shows rounding leftovers as flat. NaN fails both comparisons and also
        // gets the neutral color.
        Color summaryColor =
                position.price > 1e-09 ?
                        theme.profitColor :
                        (position.price < -1e-09 ? theme.lossColor : theme.neutralColor);
        html.append("<br><font color='")
                .append(Theme.toHex(summaryColor))
                .append("'>")
                .append(context.labelText(cellSummary))
                .append("</font>");
        html.append("</center></html>");
        int badge = markerSpec.size;
        // lastIndex is the count drawn in the ring badge. The tooltip shows quantity - lastIndex
        // as the reviewed count.
        int reviewed = position.lastIndex;
        boolean drawRing = position.remaining > 0;
        boolean showMarker = context.reviewColorsEnabled();
        // styleFor is called once here, so toggling the switch later does not restyle a cell that
        // already exists.
        ReviewMarkerStyle style = new ReviewMarkerStyle(context::hoverCountsEnabled);
        ReviewMarkerStyle.MarkerPaint paint = style.styleFor(theme, position);
        ReviewMarkerStyle.HoverListener hoverListener = style.hoverListenerFor(paint);
        Font markerFontValue = markerSpec.font;
        Color markerColor = theme.ringColor;
        String suffix = position.quantity == 1 ? " trade" : " trades";
        // Computed once and shared by the top-right badge position and the preferred width.
        int markerWidth = MarkerPainter.badgeWidth(markerSpec.metrics, badge, reviewed);
        JButton cell = new JButton(html.toString()) {
            @Override
            protected void paintComponent(Graphics graphics) {
                // The button paints its background and text first, so the outline and badges land
                // on top.
                super.paintComponent(graphics);
                Graphics2D g2 = (Graphics2D) graphics;
                hoverListener.paintOutline(g2, getWidth(), getHeight());
                if (paint.kind != ReviewMarkerStyle.MarkerKind.NONE) {
                    // The badge is anchored to the top-right corner. A RING shows the count; a
                    // CHECK passes 0.
                    MarkerPainter.paintBadge(g2, getWidth() - INSET - markerWidth, INSET, badge,
                            paint.kind == ReviewMarkerStyle.MarkerKind.RING ? reviewed : 0, markerColor, shadow,
                            markerFontValue);
                }
                if (showMarker) {
                    MarkerPainter.paintCheckIcon(g2, INSET, INSET, badge, drawRing, markerColor, shadow);
                }
                if (footnote != null) {
                    // The note badge sits in the bottom-right corner, inside the bottom inset
                    // reserved by the border below.
                    MarkerPainter.paintBadge(g2, getWidth() - INSET - reserve - 1, getHeight() - INSET - reserve - 1, reserve, 0, shadow,
                            shadow, markerFontValue);
                }
            }

            @Override
            public Dimension getPreferredSize() {
                Dimension preferred = super.getPreferredSize();
                // Minimum width that keeps the check icon and the badge apart: badge 12 and
                // markerWidth 20 give 6 + 12 + 6 + 20 + 2 = 46.
                preferred.width = Math.max(preferred.width, MARGIN + badge + MARGIN + markerWidth + INSET);
                return preferred;
            }
        };
        cell.setFont(cellFont);
        cell.setForeground(theme.textColor);
        // Only the initial background; the hover listener swaps it on enter and exit.
        cell.setBackground(paint.background);
        cell.setOpaque(true);
        cell.setContentAreaFilled(true);
        cell.setFocusPainted(false);
        // The cell takes no keyboard focus, so no focus ring is drawn over the badges.
        cell.setFocusable(false);
        // The top inset pushes the HTML text below the badges. The bottom inset is only reserved
        // when a note badge is drawn.
        cell.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(theme.borderColor, 1),
                BorderFactory.createEmptyBorder(INSET + Math.max(badge, reviewRingInset), 0, footnote == null ? 0 : INSET + reserve, 0)));
        cell.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Example: quantity 5, lastIndex 2 and remaining 1 give "reviewed 3 of 5 trades ·
        // screenshotted 4 of 5 trades".
        cell.setToolTipText(context.tooltipText(tooltipBase + " — " + position.quantity + suffix + " · reviewed " + (position.quantity - position.lastIndex)
                + " of " + position.quantity + suffix + " · screenshotted " + (position.quantity - position.remaining) + " of " + position.quantity
                + suffix + (footnote == null ? "" : " · " + footnote)));
        cell.addMouseListener(hoverListener);
        // onPick is checked at click time; with null the cell is still clickable but does nothing.
        cell.addActionListener(event -> {
            if (onPick != null)
                onPick.run();
        });
        return cell;
    }

    /**
     * A day with no trades: a plain label cell that still carries the note badge when there is a
     * note.
     *
     * @param theme        the theme
     * @param label        the day label
     * @param footnote     the note, or null for none
     * @param font         the cell font
     * @param markerSpec   the note badge size and font
     * @param shadow       the note badge color
     * @param context      the caller-supplied text rendering
     * @return the plain cell
     */
    private static Component plainCell(Theme theme, String label, String footnote, Font font, MarkerPainter.FontSpec markerSpec, Color shadow,
            CellContext context) {
        // Unlike createCell, the reserve here is always the full badge size; it is only painted
        // when a note exists.
        int reserve = markerSpec.size;
        JLabel cell = footnote == null ? new JLabel(label, SwingConstants.CENTER) : new JLabel(label, SwingConstants.CENTER) {
            @Override
            protected void paintComponent(Graphics graphics) {
                super.paintComponent(graphics);
                if (footnote != null)
                    MarkerPainter.paintBadge((Graphics2D) graphics, getWidth() - INSET - reserve - 1, getHeight() - INSET - reserve - 1, reserve, 0,
                            shadow, shadow, markerSpec.font);
            }
        };
        if (footnote != null)
            cell.setToolTipText(context.tooltipText(footnote));
        cell.setOpaque(true);
        cell.setBackground(theme.labelBackground);
        cell.setForeground(theme.mutedText);
        cell.setFont(font);
        cell.setBorder(BorderFactory.createLineBorder(theme.borderColor, 1));
        return cell;
    }

    /**
     * The caller-supplied text rendering and settings a cell needs.
     */
    public interface CellContext {

        /**
         * The trade summary line of a position.
         *
         * @param position the day position with trades
         * @return the summary string
         */
        String summaryText(TradePosition position);

        /**
         * Prepares text (the day label or the summary line) for the cell's HTML.
         *
         * @param text the text to display
         * @return the prepared text
         */
        String labelText(String text);

        /**
         * Prepares the tooltip text of a cell.
         *
         * @param text the text to display
         * @return the tooltip
         */
        String tooltipText(String text);

        /**
         * @return whether the check icon is painted in cells with trades
         */
        boolean reviewColorsEnabled();

        /**
         * @return the enable switch handed to {@link ReviewMarkerStyle}
         */
        boolean hoverCountsEnabled();

        /**
         * A note marked in the bottom right of each day cell and appended to its tooltip. Defaults
         * to none.
         *
         * @return the note text, or null for none
         */
        default String footnote() {
            // With no note there is no bottom-right badge, no extra bottom inset and no tooltip
            // suffix.
            return null;
        }
    }
}

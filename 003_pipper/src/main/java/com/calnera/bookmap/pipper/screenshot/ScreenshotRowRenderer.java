/*
 * Renders one screenshot list row with a single reused panel. The row's title and trimmed,
 * single-line description go side by side when the visible list width leaves at least
 * MIN_DESCRIPTION_WIDTH for the description, and are stacked otherwise. The text colour comes from
 * the list's colours unless its contrast against the row background is below 4.5, measured with
 * the standard sRGB relative-luminance contrast formula. In that case it is black or white,
 * whichever contrasts more.
 */
package com.calnera.bookmap.pipper.screenshot;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.ListCellRenderer;

/**
 * Screenshot list row: title beside the description, stacked when the list is too narrow.
 */
final class ScreenshotRowRenderer extends JPanel implements ListCellRenderer {

    private static final long serialVersionUID = 1L;

    static final int ROW_GAP = 12;
    static final int MIN_DESCRIPTION_WIDTH = 160;

    /**
     * Both labels are reused for every row, so renderRow resets their text, font, colour and width
     * on each call.
     */
    private final WrappedLabel titleLabel = new WrappedLabel("pipper.screenshots.rowEntry");
    private final WrappedLabel descriptionLabel = new WrappedLabel("pipper.screenshots.rowDescription");

    ScreenshotRowRenderer() {
        super(new BorderLayout(ROW_GAP, 0));
        setOpaque(true);
    }

    public Component renderRow(
            JList<? extends ScreenshotController.ScreenshotItem> list,
            ScreenshotController.ScreenshotItem item,
            int index,
            boolean selected,
            boolean hasFocus
    ) {
        // A look-and-feel that supplies no list colour falls back to light grey when selected and
        // white otherwise.
        Color listBackground = selected ? list.getSelectionBackground() : list.getBackground();
        if (listBackground == null) {
            listBackground = selected ? Color.LIGHT_GRAY : Color.WHITE;
        }
        Color backgroundColor = new Color(listBackground.getRGB(), true);
        Color foreground = readableForeground(selected ? list.getSelectionForeground() : list.getForeground(), backgroundColor);
        setBackground(backgroundColor);
        setBorder(hasFocus
                ? BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(foreground),
                BorderFactory.createEmptyBorder(0, 3, 0, 3)
        )
                : BorderFactory.createEmptyBorder(1, 4, 1, 4));
        Font listFont = list.getFont();
        titleLabel.setFont(listFont);
        // The description is always plain even when the list font is bold.
        descriptionLabel.setFont(listFont == null ? null : listFont.deriveFont(Font.PLAIN));
        titleLabel.setForeground(foreground);
        descriptionLabel.setForeground(foreground);
        String title = item == null ? "" : item.describe();
        String description = item == null || item.trade.description == null
                ? "" : item.trade.description.trim().replace('\n', ' ');
        titleLabel.setText(title);
        descriptionLabel.setText(description);

        Insets insets = getInsets();
        // At least 40 pixels are assumed, so a tiny or unlaid-out list still gives a positive
        // label width.
        int available = Math.max(40, viewportWidth(list) - insets.left - insets.right);
        // The extra 2 pixels of slack on the title width keep the title from wrapping. With no
        // list font the width is 0.
        int titleWidth = listFont == null ? 0
                : titleLabel.getFontMetrics(listFont).stringWidth(title) + 2;
        removeAll();
        // Example: with 500 pixels available and a 200-pixel title, 200+12+160=372 fits, so the
        // title gets 200 and the description 288. With 300 available, the row stacks and both
        // labels get 300.
        if (titleWidth + ROW_GAP + MIN_DESCRIPTION_WIDTH <= available) {
            setLabelWidth(titleLabel, titleWidth);
            setLabelWidth(descriptionLabel, available - titleWidth - ROW_GAP);
            add(titleLabel, BorderLayout.WEST);
            add(descriptionLabel, BorderLayout.CENTER);
        } else {
            setLabelWidth(titleLabel, available);
            setLabelWidth(descriptionLabel, available);
            add(titleLabel, BorderLayout.NORTH);
            add(descriptionLabel, BorderLayout.CENTER);
        }
        return this;
    }

    /**
     * Uses the viewport's visible width when the list is scrolled, so rows wrap to what is on
     * screen. Before layout, when the width is still 0, it assumes 560.
     */
    private static int viewportWidth(JList<?> list) {
        Container parent = list.getParent();
        int width = parent instanceof JViewport ? ((JViewport) parent).getExtentSize().width : list.getWidth();
        return width > 0 ? width : 560;
    }

    private static void setLabelWidth(WrappedLabel label, int width) {
        label.setMaxWidth(width);
    }

    static Color readableForeground(Color real, Color background) {
        // Example: on a white background, black scores 21 and white scores 1, so black is chosen.
        if (real != null && contrastRatio(real, background) >= 4.5) return real;
        return contrastRatio(Color.BLACK, background) >= contrastRatio(Color.WHITE, background)
                ? Color.BLACK : Color.WHITE;
    }

    /**
     * The result is always between 1 and 21 and does not depend on argument order.
     */
    static double contrastRatio(Color first, Color second) {
        double firstLum = relativeLuminance(first);
        double secondLum = relativeLuminance(second);
        return (Math.max(firstLum, secondLum) + 0.05) / (Math.min(firstLum, secondLum) + 0.05);
    }

    private static double relativeLuminance(Color color) {
        return 0.2126 * linearizeChannel(color.getRed())
                + 0.7152 * linearizeChannel(color.getGreen())
                + 0.0722 * linearizeChannel(color.getBlue());
    }

    /**
     * Converts a 0 to 255 sRGB channel to linear light. The low end is a straight line, and above
     * the 0.03928 threshold a 2.4 power curve is used.
     */
    private static double linearizeChannel(int componentValue) {
        double channel = componentValue / 255.0;
        return channel <= 0.03928 ? channel / 12.92 : Math.pow((channel + 0.055) / 1.055, 2.4);
    }

    @Override
    public Component getListCellRendererComponent(
            JList list,
            Object value,
            int index,
            boolean isSelected,
            boolean cellHasFocus
    ) {
        // The raw-typed Swing entry point casts each value to ScreenshotItem and delegates to
        // renderRow.
        return renderRow(list, (ScreenshotController.ScreenshotItem) value, index, isSelected, cellHasFocus);
    }
}

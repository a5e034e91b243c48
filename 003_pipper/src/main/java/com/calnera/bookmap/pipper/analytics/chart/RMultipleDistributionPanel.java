/*
 * Builds a Swing panel that shows R-multiple buckets as rows of name, proportion bar and count,
 * or, when fewer than three usable trades exist, a muted notice above a count summary. The
 * constructor picks the mode from totalUsable, creates every child once, and records each row's
 * name and count labels in two lists. Each DistributionRow reads those lists through suppliers at
 * layout time, so every row lines up on the widest name and count text and tests for stacking
 * against the same widths. The panel's own doLayout refits the two wrapping labels and asks for
 * another layout pass when their heights change.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.IntSupplier;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import com.calnera.bookmap.pipper.ui.HtmlLabels;

/** R-multiple distribution: one bar per bucket, or a notice when fewer than
 * three trades have a locked plan or actual stop order.
 */
final class RMultipleDistributionPanel extends JPanel {
    /**
     * Also appended to the accessible text when the chart is hidden, so the screen-reader wording
     * matches the visible notice.
     */
    static final String NOT_SHOWN_MESSAGE =
            "Not shown: needs at least 3 trades with a locked plan or actual stop order";
    private final JLabel unavailableLabel;
    private final JLabel summaryLabel;
    /**
     * Name and count labels of every row, read by getLabelWidth and getValueWidth so each row
     * sizes its columns to the widest text across all rows.
     */
    private final List<JLabel> labels = new ArrayList<>();
    private final List<JLabel> values = new ArrayList<>();

    RMultipleDistributionPanel(List<TradeSummaries.Bucket> buckets, int totalUsable, int totalTrades,
                                       int fontSize, Color primary, Color muted, Color win,
                                       Color neutral, Color loss, Color track) {
        setName("quickGraphic:R-multiple distribution");
        setOpaque(false);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        // Copies the caller's list so later changes to it cannot alter the rows; a null list gives
        // no rows and, with enough usable trades, only the summary line.
        List<TradeSummaries.Bucket> rows = buckets == null
                ? List.of()
                : Collections.unmodifiableList(new ArrayList<>(buckets));
        // Three is the cutoff for drawing buckets: with totalUsable 2 the notice and a "2 of N
        // ..." summary appear instead.
        boolean available = totalUsable >= 3;
        // Created in both modes so doLayout can always measure and refit it, although it is only
        // added to the panel when the chart is unavailable.
        unavailableLabel = createLabel(
                NOT_SHOWN_MESSAGE,
                Font.BOLD, muted, fontSize);
        unavailableLabel.setName("quickRUnavailable");
        HtmlLabels.autoFit(unavailableLabel, fontSize * 20);
        unavailableLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Available mode states the usable count in bold primary colour and joins a note from
        // noUsableRNote for the remaining totalTrades - totalUsable trades; unavailable mode gives
        // a plain muted "usable of total" sentence.
        summaryLabel = createLabel(available
                        ? ReportFormat.joinWords(ReportFormat.formatTrades(totalUsable) + " with a locked plan or actual stop order.",
                        ReportFormat.noUsableRNote(totalTrades - totalUsable))
                        : totalUsable + " of " + ReportFormat.formatTrades(totalTrades)
                        + " have a locked plan or actual stop order.",
                available ? Font.BOLD : Font.PLAIN,
                available ? primary : muted, fontSize);
        HtmlLabels.autoFit(summaryLabel, fontSize * 20);
        if (!available) {
            add(unavailableLabel);
            // Spacing scales with the font: fontSize 12 gives max(3, 4) = 4 pixels, while small
            // fonts keep at least 3.
            add(Box.createVerticalStrut(Math.max(3, fontSize / 3)));
            add(summaryLabel);
        } else {
            add(summaryLabel);
            add(Box.createVerticalStrut(Math.max(4, fontSize / 3)));
            int maxCount = 0;
            // The largest count is found first so every bar is scaled against the same maximum; if
            // all counts are zero, maxCount stays 0 and each bar draws only its outline.
            for (TradeSummaries.Bucket bucket : rows) maxCount = Math.max(maxCount, bucket.count());
            for (int index = 0; index < rows.size(); index++) {
                TradeSummaries.Bucket bucket = rows.get(index);
                // Colour follows position only: rows 0 and 1 use the win colour, row 2 neutral,
                // and every later row the loss colour, whatever the bucket labels say.
                Color valueColor = index < 2 ? win : index == 2 ? neutral : loss;
                JLabel label = createLabel(bucket.label(), Font.PLAIN, primary, fontSize);
                JLabel count = createLabel(Integer.toString(bucket.count()), Font.BOLD, valueColor, fontSize);
                ProportionBar bar = new ProportionBar(bucket.count(), maxCount, valueColor, track,
                        Math.max(12, fontSize));
                labels.add(label);
                values.add(count);
                bar.setName("quickRBar:" + bucket.label());
                // The method references are evaluated at each layout, so rows added later still
                // widen the shared columns of earlier rows; fontSize is passed in as the row's
                // reserve.
                add(new DistributionRow(label, count, bar, this::getLabelWidth, this::getValueWidth,
                        fontSize));
                // A strut goes only between rows, so no trailing gap follows the last bar.
                if (index + 1 < rows.size()) {
                    add(Box.createVerticalStrut(Math.max(3, fontSize / 4)));
                }
            }
        }
        StringBuilder accessible = new StringBuilder("R-multiple distribution. ");
        if (!available) {
            accessible.append(NOT_SHOWN_MESSAGE).append(". ");
        }
        // Buckets are listed even in the unavailable mode, where no bars are drawn.
        for (TradeSummaries.Bucket bucket : rows) {
            accessible.append(bucket.label()).append(": ").append(bucket.count()).append(". ");
        }
        accessible.append(totalUsable).append(" of ").append(ReportFormat.formatTrades(totalTrades))
                .append(" have a locked plan or actual stop order.");
        String accessibleText = accessible.toString();
        getAccessibleContext().setAccessibleName(accessibleText);
        getAccessibleContext().setAccessibleDescription(accessibleText);
    }

    @Override
    public void doLayout() {
        // Heights are taken before and after refitting because refreshFit may rewrap the two
        // labels; a change means the parent sized this panel from stale heights.
        int heightBefore = unavailableLabel.getPreferredSize().height
                + summaryLabel.getPreferredSize().height;
        HtmlLabels.refreshFit(unavailableLabel);
        HtmlLabels.refreshFit(summaryLabel);
        super.doLayout();
        int heightAfter = unavailableLabel.getPreferredSize().height
                + summaryLabel.getPreferredSize().height;
        if (heightBefore != heightAfter) {
            // Revalidation is deferred so it does not run inside the current layout pass and is
            // skipped once the panel is no longer displayable; when heights stop changing no
            // further pass is requested.
            SwingUtilities.invokeLater(() -> {
                if (isDisplayable()) {
                    revalidate();
                }
            });
        }
    }

    private int getLabelWidth() {
        return maxTextWidth(labels);
    }

    private int getValueWidth() {
        return maxTextWidth(values);
    }

    /**
     * Measures the text with each label's current font rather than its preferred size; an empty
     * list gives 0.
     */
    private static int maxTextWidth(List<JLabel> row) {
        int width = 0;
        for (JLabel label : row) {
            width = Math.max(width, label.getFontMetrics(label.getFont()).stringWidth(label.getText()));
        }
        return width;
    }

    private static JLabel createLabel(String text, int style, Color color, int fontSize) {
        JLabel label = new JLabel(text);
        label.setForeground(color);
        label.setFont(label.getFont().deriveFont(style, fontSize));
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        return label;
    }

    /**
     * One bucket row laid out by hand: name on the left, bar in the middle and right-aligned count
     * at the right edge, or the name on its own line above bar and count when the row is too
     * narrow.
     */
    private static final class DistributionRow extends JPanel {
        private final JLabel nameLabel;
        private final JLabel valueLabel;
        private final ProportionBar bar;
        private final int gap;
        private final int reserve;
        private final IntSupplier labelWidth;
        private final IntSupplier barWidth;

        DistributionRow(JLabel nameLabel, JLabel valueLabel, ProportionBar bar,
                                IntSupplier labelWidth, IntSupplier barWidth, int reserve) {
            this.nameLabel = nameLabel;
            this.valueLabel = valueLabel;
            this.bar = bar;
            this.labelWidth = labelWidth;
            this.reserve = reserve;
            this.barWidth = barWidth;
            valueLabel.setHorizontalAlignment(SwingConstants.RIGHT);
            // The column gap is half the reserve with a 6 pixel floor: reserve 14 gives 7, reserve
            // 10 gives 6.
            gap = Math.max(6, reserve / 2);
            // No layout manager, because doLayout sets every child's bounds itself.
            setLayout(null);
            setOpaque(false);
            setAlignmentX(Component.LEFT_ALIGNMENT);
            add(nameLabel);
            add(bar);
            add(valueLabel);
        }

        private int preferredWidth() {
            // Once the parent has a width the row takes all of it; before the first layout it
            // estimates name width, count width, two gaps and 220 pixels for the bar.
            if (getParent() != null && getParent().getWidth() > 0) {
                return getParent().getWidth();
            }
            return labelWidth.getAsInt() + valueLabel.getPreferredSize().width + gap * 2 + 220;
        }

        private boolean stacked(int width) {
            // Stacks when both text columns, both gaps and the reserve no longer fit: name 60,
            // count 20, gap 7 and reserve 14 need 108, so a 100 pixel row stacks.
            return labelWidth.getAsInt() + barWidth.getAsInt() + gap * 2 + reserve > width;
        }

        private int parentHeight() {
            // Height of a single line: the tallest of name, count and bar.
            return Math.max(nameLabel.getPreferredSize().height,
                    Math.max(valueLabel.getPreferredSize().height, bar.getPreferredSize().height));
        }

        private int heightFor(int width) {
            // A stacked row adds a second line holding the name, plus one gap.
            return parentHeight() + (stacked(width) ? nameLabel.getPreferredSize().height + gap : 0);
        }

        @Override
        public Dimension getPreferredSize() {
            int width = preferredWidth();
            return new Dimension(width, heightFor(width));
        }

        @Override
        public Dimension getMinimumSize() {
            // Width may shrink to 1 or grow without limit so BoxLayout can fit the row to the
            // panel, while height stays at the preferred height for the current width.
            return new Dimension(1, heightFor(preferredWidth()));
        }

        @Override
        public Dimension getMaximumSize() {
            return new Dimension(Integer.MAX_VALUE, heightFor(preferredWidth()));
        }

        @Override
        public void doLayout() {
            // Width is floored at 1 so the stacking test and bounds stay positive before the row
            // has been sized.
            int width = Math.max(1, getWidth());
            boolean stacked = stacked(width);
            int leftWidth = labelWidth.getAsInt();
            int valueWidth = barWidth.getAsInt();
            int labelHeight = nameLabel.getPreferredSize().height;
            // In stacked form bar and count move below the name and the bar starts at the left
            // edge; otherwise all three share the top line and the bar starts after the name
            // column and one gap.
            int y = stacked ? labelHeight + gap : 0;
            int x = stacked ? 0 : leftWidth + gap;
            nameLabel.setBounds(0, 0, stacked ? width : leftWidth, labelHeight);
            // The count column is pinned to the right edge; when the row is narrower than that
            // column it starts at 0.
            valueLabel.setBounds(Math.max(0, width - valueWidth), y, valueWidth, parentHeight());
            // The bar fills what remains between its start and the count column, less one gap, and
            // never drops below 1 pixel.
            bar.setBounds(x, y, Math.max(1, width - valueWidth - gap - x),
                    bar.getPreferredSize().height);
        }
    }

    /** Horizontal bar filled in proportion to its count over the largest count. */
    private static final class ProportionBar extends JPanel {
        /**
         * count is this bucket's count and total the largest count of any bucket, so the longest
         * bucket fills the whole track.
         */
        private final int count;
        private final int total;
        private final Color fill;
        private final Color track;
        ProportionBar(int count, int maxCount, Color fill, Color track, int fontSize) {
            this.count = count;
            this.total = maxCount;
            this.fill = fill;
            this.track = track;
            setOpaque(false);
            setBorder(BorderFactory.createEmptyBorder());
            // Height comes from the caller (at least 12) and 220 is only the preferred width; the
            // row layout sets the real bounds.
            setPreferredSize(new Dimension(220, fontSize));
            setMinimumSize(new Dimension(1, fontSize));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, fontSize));
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics);
            Graphics2D canvas = (Graphics2D) graphics;
            // Colour and antialias hint are saved and restored in finally because the Graphics
            // object is shared with the rest of the paint pass; a missing hint is restored as the
            // default.
            Object previousAntialias = canvas.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
            Color previousColor = canvas.getColor();
            try {
                canvas.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                // One pixel comes off width and height because drawRoundRect outlines a shape one
                // pixel larger than its arguments.
                int usableWidth = Math.max(0, getWidth() - 1);
                int usableHeight = Math.max(0, getHeight() - 1);
                // The corner arc is capped at 8 and at the height, so thin bars keep rounded ends
                // without the arc exceeding them.
                int arc = Math.min(8, usableHeight);
                canvas.setColor(track);
                canvas.drawRoundRect(0, 0, usableWidth, usableHeight, arc, arc);
                // The outline is always drawn; the fill is skipped for a zero count, a zero
                // maximum or a bar too small to hold an inset fill.
                if (count <= 0 || total <= 0 || usableWidth <= 2 || usableHeight <= 2) {
                    return;
                }
                int contentWidth = usableWidth - 2;
                // The fill is inset one pixel and proportional to count over total, with at least
                // 1 pixel for any nonzero count: content 198, count 3 and total 6 give 99.
                int filledWidth = Math.max(1, (int) Math.round(
                        contentWidth * ((double) count / total)));
                canvas.setColor(fill);
                canvas.fillRoundRect(1, 1, filledWidth, usableHeight - 1, arc, arc);
            } finally {
                canvas.setColor(previousColor);
                canvas.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        previousAntialias == null
                                ? RenderingHints.VALUE_ANTIALIAS_DEFAULT : previousAntialias);
            }
        }
    }
}

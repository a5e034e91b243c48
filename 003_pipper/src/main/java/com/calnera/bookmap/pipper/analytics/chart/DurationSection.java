/*
 * Builds a Swing panel that reports how long trades were held: a basis note, three
 * average-duration cards, a heading, then one card per hold-time bucket with a trade-count bar and
 * metric lines. The section, its card grid and each bucket row are their own LayoutManager. Each
 * stacks or places children from a given width, and preferred size and real layout run the same
 * measuring code. Bucket rows follow a fixed label order and share one bar maximum, so bar lengths
 * compare across buckets. Accessible names and descriptions repeat the visible text as sentences.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicProgressBarUI;

/** Accessible duration summaries and performance by hold-time bucket. */
final class DurationSection extends JPanel implements LayoutManager {
    /**
     * Font size base for every label, text area and bar in the section and its nested panels; the
     * constructor floors it at 13.
     */
    private final int baseSize;
    /**
     * Spacing between stacked children and between grid columns, derived from baseSize. Example:
     * baseSize 12 becomes 13 and gives gap max(5, 4) = 5; baseSize 21 gives 7.
     */
    private final int gap;
    /**
     * Ranking used by sortBuckets; a group label must equal one of these exactly, case included,
     * to take its slot, otherwise it sorts after all of them.
     */
    private static final List<String> durationBuckets =
            List.of("Under 5m", "5–15m", "15–30m", "30–60m", "60m+");

    DurationSection(TradeSummaries.Summary summary, int baseSize,
            Color text, Color muted, Color surface, Color border) {
        this.baseSize = Math.max(13, baseSize);
        this.gap = Math.max(5, this.baseSize / 3);
        // The panel is its own layout manager, so the children added below are positioned by
        // layoutRows in insertion order.
        setLayout(this);
        setName("analyticsDurationSection");
        setOpaque(false);
        TradeStats.TradeReport report = summary == null ? null : summary.planSummary();
        // A null summary, a null plan report or zero trades all land here, showing one text block
        // and no cards or buckets.
        if (report == null || report.getTotalCount() == 0) {
            JTextArea empty = createText("analyticsDurationEmpty",
                    "No trades match your Stats filters.", 0, muted);
            add(empty);
            String description = "Trade duration. " + empty.getText();
            getAccessibleContext().setAccessibleName("Trade duration");
            getAccessibleContext().setAccessibleDescription(description);
            return;
        }
        TradeStats.AverageStats averages = report.getAverages();
        String basis = basisLabel(summary.measureBasis());
        // The gap between the averages' total count and their value count is reported as trades
        // without usable times. Example: 12 total and 9 valued gives 3 with "have"; exactly 1 uses
        // "has", and zero or less drops the sentence.
        int missingTime = averages.getTotalCount() - averages.getPnlCount();
        String basisText = ReportFormat.joinWords("Time from entry to final exit.",
                missingTime <= 0 ? "" : ReportFormat.formatTrades(missingTime)
                + (missingTime == 1 ? " has" : " have") + " no usable entry and exit times.");
        add(createText("analyticsDurationBasis", basisText, 0, muted));
        SummaryGrid cards = new SummaryGrid();
        cards.add(new SummaryCard("Average winner", formatDuration(averages.getAverageWin()),
                surface, border, text, muted));
        cards.add(new SummaryCard("Average loser", formatDuration(averages.getAverageLoss()),
                surface, border, text, muted));
        cards.add(new SummaryCard("Overall average", formatDuration(averages.getAveragePnl()),
                surface, border, text, muted));
        add(cards);
        add(createText("analyticsDurationPerformanceHeading",
                "Performance by hold time", 1, text));
        List<TradeStats.GroupRow> rows = sortBuckets(report.getByHoldDuration());
        // Starts at 1 so every bar has a positive maximum even when all buckets report zero
        // trades; otherwise it becomes the largest count, and that bucket shows a full bar.
        int maxTrades = 1;
        for (TradeStats.GroupRow row : rows) {
            maxTrades = Math.max(maxTrades, row.getTradeCount());
        }
        // Repeats the basis note, the three averages and each bucket's description in display
        // order; the trailing space is trimmed at the end.
        StringBuilder description = new StringBuilder(basisText).append(' ')
                .append("Average winner ").append(formatDuration(averages.getAverageWin()))
                .append(". Average loser ").append(formatDuration(averages.getAverageLoss()))
                .append(". Overall average ").append(formatDuration(averages.getAveragePnl()))
                .append(". ");
        for (TradeStats.GroupRow row : rows) {
            BucketRow bucket = new BucketRow(row, maxTrades, basis,
                    text, muted, surface, border);
            add(bucket);
            description.append(bucket.description).append(' ');
        }
        getAccessibleContext().setAccessibleName("Trade duration");
        getAccessibleContext().setAccessibleDescription(description.toString().trim());
    }

    /**
     * Height comes from a measuring-only run of layoutRows at the chosen width, so it matches what
     * layoutContainer will produce.
     */
    @Override public Dimension getPreferredSize() {
        int w = availableWidth();
        return new Dimension(w, layoutRows(w, false));
    }
    /**
     * Width 1 lets the section shrink horizontally while keeping the full height for the current
     * width.
     */
    @Override public Dimension getMinimumSize() {
        return new Dimension(1, getPreferredSize().height);
    }

    @Override public Dimension preferredLayoutSize(Container target) {
        return getPreferredSize();
    }
    @Override public Dimension minimumLayoutSize(Container target) {
        return getMinimumSize();
    }
    /**
     * Same stacking as the sizing pass, at the real width; a zero width is clamped to 1.
     */
    @Override public void layoutContainer(Container target) {
        layoutRows(Math.max(1, getWidth()), true);
    }
    /**
     * Registration does nothing because layoutRows reads children straight from getComponents.
     */
    @Override public void addLayoutComponent(String name, Component component) {}
    @Override public void removeLayoutComponent(Component component) {}

    /**
     * Parent width minus its left and right insets, at least 1; 280 is used before there is a
     * parent or before it has been sized.
     */
    private int availableWidth() {
        Container parent = getParent();
        if (parent != null && parent.getWidth() > 0) {
            Insets insets = parent.getInsets();
            return Math.max(1, parent.getWidth() - insets.left - insets.right);
        }
        return 280;
    }

    /**
     * Places every child at full width, one below another with gap between; apply false only
     * measures. Children must be a SummaryGrid, a BucketRow or a JTextArea, because anything else
     * reaches the JTextArea cast. Example with gap 5 and heights 20, 60, 100: y reaches 195, the
     * trailing gap is removed and 190 is returned; no children returns 0.
     */
    private int layoutRows(int width, boolean apply) {
        int y = 0;
        JTextArea measuringText = createText(null, "", 0, getForeground());
        for (Component row : getComponents()) {
            int prefHeight = row instanceof SummaryGrid g ? g.heightFor(width)
                    : row instanceof BucketRow b ? b.heightFor(width)
                    : EquityCurvePanel.measureTextArea((JTextArea) row, measuringText, width);
            int h = prefHeight;
            if (apply) {
                row.setBounds(0, y, width, h);
                // Nested panels are laid out at once so their own children get bounds for the new
                // size in the same pass.
                if (row instanceof Container c) c.doLayout();
            }
            y += h + gap;
        }
        return Math.max(0, y - gap);
    }

    private JTextArea createText(String name, String text, int bump, Color color) {
        return EquityCurvePanel.createTextArea(name, text, bump, color, baseSize);
    }

    /**
     * Returns a sorted copy and leaves the caller's list unchanged; null becomes an empty list.
     * Unknown labels share Integer.MAX_VALUE and then order case-insensitively. Example: [60m+,
     * Other, Under 5m] becomes [Under 5m, 60m+, Other].
     */
    static List<TradeStats.GroupRow> sortBuckets(List<TradeStats.GroupRow> rows) {
        List<TradeStats.GroupRow> out = new ArrayList<>(rows == null ? List.of() : rows);
        out.sort(Comparator.<TradeStats.GroupRow>comparingInt(row -> {
            int index = durationBuckets.indexOf(row.getLabel());
            return index < 0 ? Integer.MAX_VALUE : index;
        }).thenComparing(TradeStats.GroupRow::getLabel, String.CASE_INSENSITIVE_ORDER));
        return out;
    }

    /**
     * Any other value, null included, gives Gross; the word prefixes each bucket's P&L line.
     */
    private static String basisLabel(TradeStatistics2.FeeBasis basis) {
        return basis == TradeStatistics2.FeeBasis.NET_AFTER_RESOLVED_FEES ? "Net"
                : basis == TradeStatistics2.FeeBasis.NET_ESTIMATE_CURRENT_PROFILES ? "Estimated net" : "Gross";
    }

    /**
     * Rounds to whole minutes first, so 2,550,000 ms (42.5 min) gives 43m, 5,430,000 ms (90.5 min)
     * gives 1h 31m, and 3,576,000 ms (59.6 min) rounds to 60 and gives 1h 00m. NaN or infinite
     * input gives a dash.
     */
    private static String formatDuration(double millis) {
        if (!Double.isFinite(millis)) return "—";
        long minutes = Math.round(millis / 60000.0);
        return minutes < 60 ? minutes + "m" : String.format(Locale.US, "%dh %02dm",
                minutes / 60, minutes % 60);
    }
    private static String formatPnl(double value) {
        return ReportFormat.formatMoney(value);
    }

    private static String formatRate(double value) {
        return ReportFormat.formatPercent(value);
    }

    /**
     * Card grid for the three averages; heightFor is the measuring-only pass the section calls
     * while stacking.
     */
    private final class SummaryGrid extends JPanel implements LayoutManager {
        SummaryGrid() { setName("analyticsDurationSummaries"); setOpaque(false); setLayout(this); }

        int heightFor(int width) { return layoutGrid(width, false); }
        @Override public Dimension getPreferredSize() {
            // Unlike the section, this takes the parent's full width without subtracting insets.
            int w = getParent() != null && getParent().getWidth() > 0 ? getParent().getWidth() : 280;
            return new Dimension(w, heightFor(w));
        }
        @Override public Dimension getMinimumSize() { return new Dimension(1, getPreferredSize().height); }
        @Override public Dimension preferredLayoutSize(Container target) { return getPreferredSize(); }
        @Override public Dimension minimumLayoutSize(Container target) { return getMinimumSize(); }
        @Override public void layoutContainer(Container target) { layoutGrid(Math.max(1, getWidth()), true); }
        @Override public void addLayoutComponent(String name, Component component) {}
        @Override public void removeLayoutComponent(Component component) {}

        // Fits as many equal-width columns as the widest card allows, then wraps.
        private int layoutGrid(int width, boolean apply) {
            // Columns are how many cells of the widest card fit with gaps, clamped to between 1
            // and the card count. Example: width 500, widest 150, gap 5 gives 505 / 155 = 3
            // columns of (500 - 10) / 3 = 163; width 300 gives 1 column of 300. Each row takes its
            // tallest card's height.
            int count = getComponentCount();
            int minPreferred = 1;
            for (Component c : getComponents()) minPreferred = Math.max(minPreferred,
                    c.getPreferredSize().width);
            int columns = Math.max(1, Math.min(count, (width + gap) / (minPreferred + gap)));
            int cellWidth = Math.max(1, (width - gap * (columns - 1)) / columns);
            int y = 0;
            for (int start = 0; start < count; start += columns) {
                int end = Math.min(count, start + columns);
                int rowHeight = 0;
                for (int i = start; i < end; i++) {
                    // The cast holds because only SummaryCard children are added.
                    SummaryCard card = (SummaryCard) getComponent(i);
                    rowHeight = Math.max(rowHeight, card.heightFor(cellWidth));
                }
                if (apply) for (int i = start; i < end; i++) {
                    Component card = getComponent(i);
                    card.setBounds((i - start) * (cellWidth + gap), y, cellWidth, rowHeight);
                    ((Container) card).doLayout();
                }
                y += rowHeight + gap;
            }
            return Math.max(0, y - gap);
        }
    }

    /**
     * Bordered card with a muted title above a bold value 1.2 times baseSize, both centered.
     */
    private final class SummaryCard extends JPanel {
        private final JLabel title;
        private final JLabel value;
        SummaryCard(String title, String value, Color surface, Color border, Color text, Color muted) {
            super(new java.awt.BorderLayout(0, 2));
            setName("analyticsDurationSummary:" + title);
            setBackground(surface);
            setOpaque(true);
            setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(border),
                    BorderFactory.createEmptyBorder(6, 8, 6, 8)));
            this.title = new JLabel(title, SwingConstants.CENTER);
            this.title.setFont(this.title.getFont().deriveFont(Font.PLAIN, baseSize));
            this.title.setForeground(muted);
            this.value = new JLabel(value, SwingConstants.CENTER);
            this.value.setFont(this.value.getFont().deriveFont(Font.BOLD, baseSize * 1.2f));
            this.value.setForeground(text);
            add(this.title, java.awt.BorderLayout.NORTH);
            add(this.value, java.awt.BorderLayout.CENTER);
            getAccessibleContext().setAccessibleName(title + ": " + value);
        }
        /**
         * Height ignores width: insets, both label heights and the 2-pixel vertical gap given to
         * the BorderLayout, so it must change if that gap does.
         */
        int heightFor(int width) { return getInsets().top + getInsets().bottom
                + title.getPreferredSize().height + 2 + value.getPreferredSize().height; }
        @Override public Dimension getPreferredSize() {
            Insets insets = getInsets();
            int w = Math.max(title.getPreferredSize().width, value.getPreferredSize().width);
            // The baseSize of slack widens every card; layoutGrid uses the widest card's width to
            // pick the column count.
            return new Dimension(w + insets.left + insets.right + baseSize, heightFor(w));
        }
    }

    /**
     * One bucket card whose four children are added in the order title, bar, metrics, risk;
     * heightFor and layoutContainer both walk that order.
     */
    private final class BucketRow extends JPanel implements LayoutManager {
        private final JTextArea titleText;
        private final JTextArea metrics;
        private final JTextArea riskMeasure;
        private final JProgressBar bar;
        private final String description;
        BucketRow(TradeStats.GroupRow row, int maxTrades, String basis,
                Color text, Color muted, Color surface, Color border) {
            setName("analyticsDurationBucket:" + row.getLabel());
            setBackground(surface);
            setOpaque(true);
            setLayout(this);
            setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(border),
                    BorderFactory.createEmptyBorder(6, 8, 6, 8)));
            titleText = createText("analyticsDurationBucketTitle:" + row.getLabel(),
                    row.getLabel(), 1, text);
            add(titleText);
            Theme theme = Theme.byBrightnessSum(text);
            // Fill is relative to the busiest bucket: with maxTrades 20, a bucket of 5 fills a
            // quarter.
            bar = new BucketProgressBar(maxTrades, theme);
            bar.setValue(row.getTradeCount());
            bar.setString("Trades " + row.getTradeCount());
            bar.setStringPainted(true);
            bar.setName("analyticsDurationTrades:" + row.getLabel());
            bar.setFont(bar.getFont().deriveFont(Font.BOLD, baseSize));
            bar.setForeground(EquityCurvePanel.green);
            bar.setBackground(theme.dark ? EquityCurvePanel.grid : theme.surface);
            bar.setBorderPainted(false);
            // Tall enough for the painted count: baseSize plus 12, or the font's line height plus
            // 6 if larger.
            int barHeight = Math.max(baseSize + 12,
                    bar.getFontMetrics(bar.getFont()).getHeight() + 6);
            // Only the height is used; layoutContainer stretches the bar to the inner width.
            bar.setPreferredSize(new Dimension(120, barHeight));
            bar.getAccessibleContext().setAccessibleName(
                    row.getLabel() + ", Trades " + row.getTradeCount());
            add(bar);
            metrics = createText("analyticsDurationMetrics:" + row.getLabel(),
                    "Win rate " + formatRate(row.getWinRate()) + " · " + basis + " P&L "
                    + formatPnl(row.getTotalPnl()) + " · Expectancy "
                    + formatPnl(row.getAveragePnl()), 0, text);
            add(metrics);
            riskMeasure = createText("analyticsDurationCoverage:" + row.getLabel(),
                    ReportFormat.joinWords(ReportFormat.avgRSummary(row.getAverageRisk(),
                            row.getRiskCount(), row.getTradeCount()) + ".",
                            ReportFormat.sampleLine(row)), 0, muted);
            add(riskMeasure);
            description = row.getLabel() + ". " + ReportFormat.formatTrades(row.getTradeCount())
                    + ". Win rate " + formatRate(row.getWinRate())
                    + ". " + basis + " P&L " + formatPnl(row.getTotalPnl())
                    + ". Expectancy " + formatPnl(row.getAveragePnl())
                    + ". " + riskMeasure.getText();
            getAccessibleContext().setAccessibleName(row.getLabel() + " hold-time performance");
            getAccessibleContext().setAccessibleDescription(description);
        }

        /**
         * Insets, each text area measured at the inner width, the bar's preferred height, and one
         * gap between each pair of children.
         */
        int heightFor(int width) {
            Insets insets = getInsets();
            int inner = Math.max(1, width - insets.left - insets.right);
            JTextArea measuringText = createText(null, "", 0, getForeground());
            return insets.top + insets.bottom
                    + EquityCurvePanel.measureTextArea(titleText, measuringText, inner)
                    + gap + bar.getPreferredSize().height + gap
                    + EquityCurvePanel.measureTextArea(metrics, measuringText, inner)
                    + gap + EquityCurvePanel.measureTextArea(riskMeasure, measuringText, inner);
        }

        @Override public Dimension getPreferredSize() {
            int w = getParent() != null && getParent().getWidth() > 0 ? getParent().getWidth() : 280;
            return new Dimension(w, heightFor(w));
        }
        @Override public Dimension getMinimumSize() { return new Dimension(1, getPreferredSize().height); }
        @Override public Dimension preferredLayoutSize(Container target) { return getPreferredSize(); }
        @Override public Dimension minimumLayoutSize(Container target) { return getMinimumSize(); }
        /**
         * The bar keeps its preferred height and every other child is measured as a JTextArea; the
         * gap added after the last child does not affect placement.
         */
        @Override public void layoutContainer(Container target) {
            Insets insets = getInsets();
            int inner = Math.max(1, getWidth() - insets.left - insets.right);
            int y = insets.top;
            JTextArea measuringText = createText(null, "", 0, getForeground());
            for (Component component : getComponents()) {
                int height = component == bar ? bar.getPreferredSize().height
                        : EquityCurvePanel.measureTextArea((JTextArea) component, measuringText,
                        inner);
                component.setBounds(insets.left, y, inner, height);
                if (component instanceof Container c) c.doLayout();
                y += height + gap;
            }
        }
        @Override public void addLayoutComponent(String name, Component component) {}
        @Override public void removeLayoutComponent(Component component) {}
    }

    /**
     * Progress bar whose basic UI changes only the colors of the painted count string.
     */
    private static final class BucketProgressBar extends JProgressBar {
        private Theme theme;
        /**
         * The second updateUI call installs a UI built with the real theme, replacing the one made
         * while theme was still null.
         */
        BucketProgressBar(int max, Theme theme) { super(0, max); this.theme = theme; updateUI(); }
        // Also runs from the super constructor, before theme is assigned.
        @Override public void updateUI() {
            // Captured into a local so the anonymous UI keeps the theme present at install time; a
            // null or dark theme uses EquityCurvePanel.text.
            final Theme active = theme;
            setUI(new BasicProgressBarUI() {
                // In BasicProgressBarUI the selection foreground colors the string over the filled
                // part and the selection background colors it over the unfilled part.
                @Override protected Color getSelectionForeground() { return EquityCurvePanel.background; }
                @Override protected Color getSelectionBackground() {
                    return active != null && !active.dark ? active.focus : EquityCurvePanel.text;
                }
            });
        }
    }
}

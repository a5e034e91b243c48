/*
 * Draws a daily profit-and-loss bar chart with its title, hint, fee-basis note, running-total
 * toggle and empty-state message, stacked top to bottom by hand in layoutChildren. New data comes
 * in through setSelection or setPeriod, which both end in applySelection and then
 * DailyBars.refresh. The inner DailyBars panel runs in one of two modes. With no period it shows a
 * window of day cells whose right edge is lastIndex. With a period it spreads bucket bars across
 * the scope's date window, and pan steps go out through dragHandler instead of moving lastIndex.
 * While a drag is active, selection, period and running-total changes are held as pending and
 * replayed on mouse release. Tooltip text comes from describeDay or describePeriod and is wrapped
 * by wrapTooltip.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import com.calnera.bookmap.pipper.ui.LabeledCheckRow;

/**
 * Daily P&L bar chart with an optional running total line. Today and the best day are marked and
 * dragging moves through the days; with a chart scope set, the bars show period buckets instead.
 */
final class DailyChart extends JPanel {
    /**
     * Shown when the series has neither a custom range ending before its last day nor a partial
     * bucket; package-visible so other code can compare against it.
     */
    static final String DEFAULT_HINT = "Drag or Shift + scroll to move. Opens on today.";

    /**
     * Fixed plot height in multiples of the font size, for example 14 * 12 = 168 px at fontSize
     * 12; in expanded mode it is the minimum height.
     */
    private static final int ROW_UNITS = 14;
    /**
     * Tooltip fill used only with a dark theme; an alpha of 235 out of 255 leaves the box almost
     * opaque over the bars.
     */
    private static final Color OVERLAY_BACKGROUND = new Color(12, 16, 22, 235);

    /**
     * gap spaces the stacked children, the axis labels and the tooltip offset, and is at least 4:
     * fontSize 15 gives 5, fontSize 9 gives 4.
     */
    private final int fontSize, gap;
    private final Color neutralColor, axisColor, gainColor, lossColor, highlightColor;
    private final Theme theme;
    /**
     * measureArea is never added to the panel; it is only the scratch area that measureTextArea
     * uses to size the visible text areas at a given width.
     */
    private final JTextArea titleLabel, hintLabel, basisLabel, emptyLabel, measureArea;
    private final DailyBars barsPanel;
    /**
     * Not final because setRunningTotal swaps in a freshly built toggle whenever the checked state
     * changes programmatically.
     */
    private JComponent runningTotalToggle;
    private boolean runningTotalEnabled;
    /**
     * Defaults to a no-op so the toggle callback can call it without a null check.
     */
    private Consumer<Boolean> runningTotalListener = checked -> {
    };
    /**
     * dataset can be null when there is no summary; stats is kept non-null by falling back to
     * DailySeries.EMPTY.
     */
    private TradeStats.TradeReport dataset;
    private DailySeries stats = DailySeries.EMPTY;
    /**
     * Index in stats of the rightmost visible day; -1 means no position yet, so refresh picks an
     * opening one. In period mode it holds the scope range's end index.
     */
    private int lastIndex = -1;
    /**
     * Day chosen with the keyboard, or -1 when none; moveTo keeps it inside the series.
     */
    private int selectedIndex = -1;
    /**
     * A non-null period switches painting, hit testing, tooltips and panning to bucket mode.
     */
    private ChartScope period;
    /**
     * Each pending value has its own flag, because null is a legitimate value meaning clear the
     * chart.
     */
    private ChartScope pendingPeriod;
    private boolean hasPendingPeriod;
    private TradeSummaries.Summary pendingSelection;
    private boolean hasPendingSelection;
    /**
     * expandToHeight lets the bars absorb spare panel height; showRangeMarks adds high and low
     * whiskers to period bars.
     */
    private boolean expandToHeight, showRangeMarks;
    // Running-total change deferred until a drag ends.
    private Boolean pendingRunningTotal;
    // Receives period pan steps from drags, the wheel and the keyboard.
    private IntConsumer dragHandler = delta -> {
    };

    /**
     * A null handler is replaced by a no-op so pan input can be sent without checks; revalidate is
     * needed because expandToHeight changes the layout.
     */
    void configure(boolean expand, IntConsumer handler, boolean showMarks) {
        expandToHeight = expand;
        dragHandler = handler != null ? handler : delta -> {
        };
        setRangeMarks(showMarks);
        revalidate();
    }

    /**
     * A scope set during a drag replaces any pending selection, so whichever of setSelection and
     * setPeriod is called last wins. A null scope leaves period mode and clears the data.
     */
    void setPeriod(ChartScope scope) {
        if (barsPanel.dragging) {
            pendingPeriod = scope;
            hasPendingPeriod = true;
            pendingSelection = null;
            hasPendingSelection = false;
            return;
        }
        // The scope's full-chart summary supplies the series, and the scope itself turns on bucket
        // mode.
        applySelection(scope == null ? null : scope.getFullChart(), scope);
    }

    void setRangeMarks(boolean enabled) {
        showRangeMarks = enabled;
        barsPanel.repaint();
    }

    /**
     * Ends drag state and drops every pending change without replaying it; selectedIndex is kept,
     * and only the hover and its tooltip are cleared.
     */
    void clearSelection() {
        barsPanel.dragging = false;
        pendingPeriod = null;
        hasPendingPeriod = false;
        pendingSelection = null;
        hasPendingSelection = false;
        pendingRunningTotal = null;
        barsPanel.setHover(-1);
    }

    /**
     * Clearing here stops a panel that is removed mid-drag from keeping dragging set, which would
     * otherwise defer every later update and skip layout.
     */
    @Override public void removeNotify() {
        clearSelection();
        super.removeNotify();
    }

    /**
     * Uses fixed green, red and amber for gain, loss and highlight; on a light theme the full
     * constructor swaps them for theme accents.
     */
    DailyChart(int fontSize, Color neutralColor, Color axisColor) {
        this(fontSize, neutralColor, axisColor, new Color(70, 190, 110),
                new Color(224, 96, 90), new Color(224, 160, 48));
    }

    DailyChart(int fontSize, Color neutralColor, Color axisColor, Color gainColor,
               Color lossColor, Color highlightColor) {
        this.fontSize = fontSize;
        this.neutralColor = neutralColor;
        this.axisColor = axisColor;
        // The theme is chosen from the neutral colour, and the caller's three accent colours are
        // used only when that theme is dark.
        theme = Theme.byBrightnessSum(neutralColor);
        this.gainColor = theme.dark ? gainColor : theme.accentColor(Theme.Accent.GREEN);
        this.lossColor = theme.dark ? lossColor : theme.accentColor(Theme.Accent.RED);
        this.highlightColor = theme.dark ? highlightColor : theme.accentColor(Theme.Accent.GOLD);
        // For example, fontSize 12 gives a gap of 4 and fontSize 18 gives 6.
        gap = Math.max(4, fontSize / 3);
        setFont(getFont().deriveFont((float) fontSize));
        setName("analyticsDailyChart");
        setOpaque(false);
        // No layout manager: doLayout places every child through layoutChildren.
        setLayout(null);
        setAlignmentX(LEFT_ALIGNMENT);

        titleLabel = createLabel("analyticsDailyTitle", "Daily P&L", Font.BOLD, neutralColor);
        hintLabel = createLabel("analyticsDailyHint", DEFAULT_HINT, Font.PLAIN, axisColor);
        basisLabel = createLabel("analyticsDailyBasis", "", Font.PLAIN, neutralColor);
        emptyLabel = createLabel("analyticsDailyEmpty",
                "No trades with a close date in this selection.", Font.PLAIN, neutralColor);
        // Takes no name and is not added below, so it never paints or takes part in layout.
        measureArea = createLabel(null, "", Font.PLAIN, neutralColor);

        barsPanel = new DailyBars();
        // Created unchecked to match runningTotalEnabled, which starts false.
        runningTotalToggle = createRunningTotalToggle(false);
        // The order in which children are added is the vertical order layoutChildren stacks them
        // in.
        add(titleLabel);
        add(hintLabel);
        add(basisLabel);
        add(runningTotalToggle);
        add(barsPanel);
        add(emptyLabel);
        getAccessibleContext().setAccessibleName("Daily P&L");
    }

    /** Sets the running total toggle; while a drag is in progress the change is deferred. */
    void setRunningTotal(boolean enabled, Consumer<Boolean> listener) {
        // The listener is stored even when the change itself is deferred, so the replay on mouse
        // release reports through the newest listener.
        runningTotalListener = listener != null ? listener : checked -> {
        };
        if (barsPanel.dragging) {
            pendingRunningTotal = enabled;
            return;
        }
        // A call with the current state is ignored, so the toggle is not rebuilt needlessly.
        if (runningTotalEnabled == enabled) {
            return;
        }
        runningTotalEnabled = enabled;
        // The toggle is rebuilt with the new state and put back at its old child index, which
        // keeps its place in the vertical stack.
        int index = indexOf(runningTotalToggle);
        remove(runningTotalToggle);
        runningTotalToggle = createRunningTotalToggle(enabled);
        add(runningTotalToggle, index);
        // Tooltip lines carry a running-total line only while it is enabled, so the hovered
        // tooltip is rebuilt.
        barsPanel.refreshTooltip();
        revalidate();
        repaint();
    }

    /**
     * Matches by identity and returns -1 when the component is absent; adding at index -1 appends
     * to the end.
     */
    private int indexOf(Component component) {
        Component[] components = getComponents();
        for (int index = 0; index < components.length; index++) {
            if (components[index] == component) {
                return index;
            }
        }
        return -1;
    }

    /**
     * A user click updates runningTotalEnabled straight from the callback, without going through
     * setRunningTotal, so the row is not rebuilt on clicks. Font sizes are forced to fontSize:
     * buttons keep their own style, and other children take this panel's style.
     */
    private JComponent createRunningTotalToggle(boolean value) {
        JComponent toggle = LabeledCheckRow.create("Show running total", value,
                StatHelpTooltips.buildHelpHtml(new String[]{"Adds up P&L across the trades selected by your Stats filters. Zoom keeps the same running total."}),
                280, checked -> {
                    runningTotalEnabled = checked;
                    runningTotalListener.accept(checked);
                    barsPanel.refreshTooltip();
                }, ThemeApplier.chartPalette(theme));
        toggle.setName("analyticsDailyRunningTotal");
        toggle.setFont(toggle.getFont().deriveFont((float) fontSize));
        int style = getFont() == null ? Font.PLAIN : getFont().getStyle();
        for (Component child : toggle.getComponents()) {
            child.setFont(child instanceof AbstractButton
                    ? child.getFont().deriveFont((float) fontSize)
                    : child.getFont().deriveFont(style, fontSize));
        }
        return toggle;
    }

    /**
     * Passing a null scope to applySelection leaves period mode. During a drag the summary is
     * parked and any pending period is dropped.
     */
    void setSelection(TradeSummaries.Summary summary) {
        if (barsPanel.dragging) {
            pendingSelection = summary;
            hasPendingSelection = true;
            pendingPeriod = null;
            hasPendingPeriod = false;
            return;
        }
        applySelection(summary, null);
    }

    /**
     * Takes the early exit only when the scope, report and series are the same objects as before
     * and the basis label already holds text; otherwise it rebuilds labels, visibility and the bar
     * position.
     */
    private void applySelection(TradeSummaries.Summary summary, ChartScope scope) {
        TradeStats.TradeReport nextDataset = summary == null ? null : summary.planSummary();
        DailySeries nextStats = summary == null ? DailySeries.EMPTY : summary.timeframe();
        if (period == scope && dataset == nextDataset && stats == nextStats
                && !basisLabel.getText().isEmpty()) {
            return;
        }
        // Must run before stats is replaced, because it reads dates from the old series to place
        // indices in the new one.
        adjustIndices(nextStats);
        period = scope;
        dataset = nextDataset;
        stats = nextStats;
        // A null summary or the gross basis gives "Gross", recorded fees give "Net (recorded
        // fees)", and any other basis gives the fee estimate wording.
        String basis = summary == null || summary.measureBasis() == TradeStatistics2.FeeBasis.GROSS
                ? "Gross" : summary.measureBasis() == TradeStatistics2.FeeBasis.NET_AFTER_RESOLVED_FEES
                ? "Net (recorded fees)" : "Net estimate (your current fees)";
        setLabelText(titleLabel, "Daily P&L \u00b7 " + basis);
        // Trades counted in total but not dated, clamped at zero: for example 10 total and 7 dated
        // gives 3.
        int undated = dataset == null
                ? 0 : Math.max(0, dataset.getTotalCount() - dataset.getDatedCount());
        int later = stats.getSkippedCount();
        setLabelText(basisLabel, ReportFormat.joinWords(
                ReportFormat.noCloseDateNote(undated),
                later > 0
                        ? ReportFormat.formatTrades(later) + " with a close date after today "
                                + (later == 1 ? "is" : "are") + " not shown."
                        : ""));
        // A series with entries but no active index still counts as empty, so the empty message
        // shows in place of bars, hint and toggle.
        boolean hasData = !stats.isEmpty() && stats.getLastActiveIndex() >= 0;
        emptyLabel.setVisible(!hasData);
        barsPanel.setVisible(hasData);
        hintLabel.setVisible(hasData);
        runningTotalToggle.setVisible(hasData);
        // The hover is reset so a tooltip from the old data cannot stay on screen, and refresh
        // then finds a position for the new series.
        barsPanel.setHover(-1);
        barsPanel.refresh();
        revalidate();
        repaint();
    }

    /** Carries the scroll and selection positions over to a new series with the same label. */
    private void adjustIndices(DailySeries nextStats) {
        // Positions are dropped when nothing is placed yet, either series is empty, or the series
        // labels differ.
        if (lastIndex < 0 || stats.isEmpty() || nextStats.isEmpty()
                || !stats.getLabel().equals(nextStats.getLabel())) {
            lastIndex = -1;
            selectedIndex = -1;
            return;
        }
        // A view pinned to the last day stays pinned to the last day of the new series, and the
        // selection is dropped.
        if (lastIndex >= stats.size() - 1) {
            lastIndex = nextStats.size() - 1;
            selectedIndex = -1;
            return;
        }
        // Otherwise the right edge maps by date to the last day on or before the old date; the
        // selection does the same after being clamped into the old series.
        lastIndex = nextStats.indexOnOrBefore(stats.dateAt(lastIndex));
        selectedIndex = selectedIndex < 0 ? -1 : nextStats.indexOnOrBefore(
                stats.dateAt(Math.min(selectedIndex, stats.size() - 1)));
    }

    private String formatDate(LocalDate date) {
        // Labels are written relative to the series' base date.
        return DailySeries.formatDayLabel(date, stats.getBaseDate());
    }

    /**
     * Returns the five values from tooltipRect, taken from the latest paint.
     */
    int[] barBounds() {
        return barsPanel.tooltipRect();
    }

    private void updateHint(int visibleCount) {
        String next;
        // A custom range whose base day is not the series' last day opens on the range end, so the
        // hint names that date instead.
        if (stats.getRangeType() == TransactionFilter.DateRange.CUSTOM && stats.getBaseIndex() != stats.size() - 1) {
            next = "Drag or Shift + scroll to move. Opens on "
                    + formatDate(stats.dateAt(stats.size() - 1))
                    + ", the end of your date range.";
        } else if (stats.hasPartialBucket(visibleCount)) {
            next = "Drag or Shift + scroll to move. Opens on your latest trade, "
                    + formatDate(stats.dateAt(stats.getLastActiveIndex())) + ".";
        } else {
            next = DEFAULT_HINT;
        }
        if (!next.equals(hintLabel.getText())) {
            setLabelText(hintLabel, next);
            revalidate();
        }
    }

    private JTextArea createLabel(String name, String text, int style, Color color) {
        return EquityCurvePanel.createTextArea(name, text, style, color, fontSize);
    }

    /**
     * Keeps the screen-reader name equal to the visible text.
     */
    private static void setLabelText(JTextArea label, String text) {
        label.setText(text);
        label.getAccessibleContext().setAccessibleName(text);
    }

    /**
     * Uses the parent's inner width, at least 1, and falls back to 280 before the parent has a
     * width.
     */
    private int chartWidth() {
        Container parent = getParent();
        if (parent != null && parent.getWidth() > 0) {
            Insets insets = parent.getInsets();
            return Math.max(1, parent.getWidth() - insets.left - insets.right);
        }
        return 280;
    }

    @Override public Dimension getPreferredSize() {
        int width = chartWidth();
        // Height comes from a measuring pass of layoutChildren that moves nothing.
        return new Dimension(width, layoutChildren(width, false));
    }

    /**
     * Width can shrink to 1, but the height stays the preferred height so the stack is not cut
     * off.
     */
    @Override public Dimension getMinimumSize() {
        return new Dimension(1, getPreferredSize().height);
    }

    @Override public void doLayout() {
        // Layout is skipped while a drag is in progress.
        if (barsPanel.dragging) {
            return;
        }
        int oldBarWidth = barsPanel.getWidth();
        int oldBarHeight = barsPanel.getHeight();
        layoutChildren(Math.max(1, getWidth()), true);
        // Refresh runs when the bar panel changes size, or when it has no position yet, for
        // example after a first layout at zero width.
        if (barsPanel.getWidth() != oldBarWidth || barsPanel.getHeight() != oldBarHeight
                || barsPanel.lastVisibleIndex() < 0) {
            barsPanel.refresh();
        }
    }

    private int layoutChildren(int width, boolean apply) {
        // In apply mode with expandToHeight, a measuring pass finds the spare height and gives it
        // all to the bars; for example, a 500 px panel holding 400 px of content gives the bars
        // 100 px more. The inner call has apply set to false, so it does not recurse again.
        int grow = apply && expandToHeight
                ? Math.max(0, getHeight() - layoutChildren(width, false)) : 0;
        int y = 0;
        for (Component child : getComponents()) {
            if (!child.isVisible()) {
                continue;
            }
            int height;
            // Text areas are measured by wrapping at the given width; the bars use their fixed
            // content height plus any growth.
            if (child instanceof JTextArea area) {
                height = EquityCurvePanel.measureTextArea(area, measureArea, width);
            } else if (child == barsPanel) {
                height = barsPanel.contentHeight() + grow;
            } else {
                height = child.getPreferredSize().height;
            }
            if (apply) {
                child.setBounds(0, y, width, height);
                if (child instanceof Container container) {
                    container.doLayout();
                }
            }
            // Hidden children take no space; the gap after the last visible child is removed in
            // the return.
            y += height + gap;
        }
        return Math.max(0, y - gap);
    }

    static String formatMoney(double value) {
        // NaN and infinite values print as "Unavailable" rather than as a number.
        if (!Double.isFinite(value)) {
            return "Unavailable";
        }
        // A plus sign marks gains and zero has no sign: -1234.5 gives "-$1,234.50" and 0 gives
        // "$0.00".
        String sign = value < 0 ? "-" : value > 0 ? "+" : "";
        return String.format(Locale.US, "%s$%,.2f", sign, Math.abs(value));
    }

    /**
     * Builds the tooltip lines for one day: a date line with the amount, a count breakdown, an
     * optional dollar-coverage note, an optional running total and a best-day mark. A day with no
     * trades gets just "No trades" plus the last two.
     */
    List<String> describeDay(int index) {
        List<String> out = new ArrayList<>(5);
        String date = formatDate(stats.dateAt(index));
        int count = stats.totalCountAt(index);
        if (count == 0) {
            out.add(date + " \u00b7 No trades");
        } else {
            double value = stats.valueAt(index);
            // When the value is not finite the first line is the bare date, and the third line
            // says dollars were not recorded.
            out.add(Double.isFinite(value) ? date + " \u00b7 " + formatMoney(value) : date);
            StringBuilder result = new StringBuilder();
            result.append(count).append(count == 1 ? " trade \u00b7 " : " trades \u00b7 ")
                    .append(stats.firstCountAt(index)).append(" won, ")
                    .append(stats.secondCountAt(index)).append(" lost");
            if (stats.residualCountAt(index) > 0) {
                result.append(", ").append(stats.residualCountAt(index)).append(" break-even");
            }
            if (stats.remainingCountAt(index) > 0) {
                result.append(", ").append(stats.remainingCountAt(index)).append(" with no result");
            }
            out.add(result.toString());
            if (!Double.isFinite(value)) {
                out.add("Dollars not recorded");
            } else if (stats.lastCountAt(index) < count) {
                out.add(stats.lastCountAt(index) + " of " + count + " have dollars");
            }
        }
        if (runningTotalEnabled) {
            out.add("Running total " + formatMoney(stats.cumulativeAt(index)));
        }
        if (index == stats.getBestIndex()) {
            out.add("Best day in this period");
        }
        return out;
    }

    /**
     * Only called in period mode with a bucket index. A single-day bucket shows one date; a
     * getExtra smaller than the count gives the coverage line; a max or min index of -1 leaves out
     * the best or worst day; the running total is read at the bucket's end day.
     */
    List<String> describePeriod(int index) {
        BucketIndex.Bucket bucket = period.getScopeStats().getBuckets().get(index);
        List<String> out = new ArrayList<>();
        out.add(formatDate(bucket.getStartDate()) + (bucket.getStartDate().equals(bucket.getEndDate())
                ? "" : " to " + formatDate(bucket.getEndDate())));
        out.add("Total " + formatMoney(bucket.getSum()) + " \u00b7 " + bucket.getCount()
                + (bucket.getCount() == 1 ? " trade" : " trades"));
        if (bucket.getExtra() < bucket.getCount()) {
            out.add(bucket.getExtra() + " of " + bucket.getCount() + " have dollars");
        }
        if (bucket.getMaxIndex() >= 0) {
            out.add("Best day " + formatDate(stats.dateAt(bucket.getMaxIndex())) + " \u00b7 "
                    + formatMoney(bucket.getMaxValue()));
        }
        if (bucket.getMinIndex() >= 0) {
            out.add("Worst day " + formatDate(stats.dateAt(bucket.getMinIndex()))
                    + " \u00b7 " + formatMoney(bucket.getMinValue()));
        }
        if (runningTotalEnabled) {
            out.add("Running total " + formatMoney(stats.cumulativeAt(bucket.getEndIndex())));
        }
        return out;
    }

    /**
     * Splits text into tokens that must not break, joins a lone comma or middle dot onto the token
     * before it, then fills lines greedily up to maxWidth. A token wider than maxWidth still gets
     * a line of its own and is not split.
     */
    static List<String> wrapTooltip(String text, FontMetrics metrics, int maxWidth) {
        List<String> tokens = new ArrayList<>();
        Matcher matcher = TOKEN_PATTERN.matcher(text);
        while (matcher.find()) {
            String token = matcher.group();
            // A lone separator is attached to the preceding token.
            if (!tokens.isEmpty() && (token.equals(",") || token.equals("\u00b7"))) {
                // For example "2 won, 1 lost" tokenizes as "2 won", ",", "1 lost", and the comma
                // joins to give "2 won ,", which trimTrailing later writes as "2 won,".
                tokens.set(tokens.size() - 1, tokens.get(tokens.size() - 1) + " " + token);
            } else {
                tokens.add(token);
            }
        }
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : tokens) {
            String candidate = line.length() == 0 ? word : line + " " + word;
            // Width is tested after trimming trailing separators, and the first token on a line is
            // accepted whatever its width.
            if (line.length() > 0 && metrics.stringWidth(trimTrailing(candidate)) > maxWidth) {
                lines.add(trimTrailing(line.toString()));
                line.setLength(0);
                line.append(word);
            } else {
                line.setLength(0);
                line.append(candidate);
            }
        }
        if (line.length() > 0) {
            lines.add(trimTrailing(line.toString()));
        }
        return lines;
    }

    private static String trimTrailing(String value) {
        // Drops trailing whitespace, middle dots and commas, so a separator does not dangle at a
        // line end, and closes up " ," into ",".
        return value.replaceAll("[\\s\u00b7,]+$", "").replace(" ,", ",");
    }

    /**
     * At each position the alternatives are tried in order: a month abbreviation with a day and
     * optional year, a signed dollar amount, "N of M", a number followed by a word, and then any
     * run of non-spaces. The lookahead rejects a date match that is followed directly by a digit
     * or a comma.
     */
    private static final Pattern TOKEN_PATTERN = Pattern.compile(
            "[A-Z][a-z]{2} \\d{1,2}(?:, \\d{4})?(?![\\d,])|[+-]?\\$[\\d,]*\\d(?:\\.\\d+)?|\\d+ of \\d+"
                    + "|\\d+ [A-Za-z][A-Za-z-]*|\\S+");

    /**
     * Paints the chart and handles all pointer, wheel and key input, reading and writing the outer
     * chart's position fields.
     */
    private final class DailyBars extends JPanel {
        /**
         * visibleCount is how many day cells fit across the width, and cellWidth is each cell's
         * pixel width; both are recomputed in day-mode refresh.
         */
        private int visibleCount = 1;
        private int cellWidth = 1;
        private int hoverIndex = -1;
        private int dragStartX;
        /**
         * dragStartIndex is lastIndex at press time, and lastDragSteps is how many period steps
         * this drag has already sent out.
         */
        private int dragStartIndex;
        private int lastDragSteps;
        private boolean dragging;
        // Running-total points, cached per period and size.
        private PointLayout barMode = PointLayout.EMPTY;
        private ChartScope barPeriod;
        private int cachedWidth = -1, cachedHeight = -1;
        private List<String> tooltipLines;
        /**
         * Parallel lists: each span is {x, width} for the label text at the same position.
         */
        private final List<int[]> labelSpans = new ArrayList<>();
        private final List<String> labelTexts = new ArrayList<>();
        private final BasicStroke thinStroke = new BasicStroke(1f);
        /**
         * At least 1.5 px; fontSize 16 gives 2 px.
         */
        private final BasicStroke thickStroke =
                new BasicStroke(Math.max(1.5f, fontSize / 8f));

        // Tooltip bounds from the latest paint.
        private int tooltipX = -1;
        private int tooltipY = -1;
        private int tooltipWidth;
        private int tooltipHeight;
        private int tooltipTextWidth;

        DailyBars() {
            super(null);
            setName("analyticsDailyBars");
            setOpaque(true);
            setBackground(ThemeApplier.backgroundOf(theme));
            setFont(DailyChart.this.getFont());
            // Focusable so the WHEN_FOCUSED arrow, Home and End bindings can fire.
            setFocusable(true);

            MouseAdapter listener = new MouseAdapter() {
                @Override public void mousePressed(MouseEvent event) {
                    // Only the left button starts a drag; it also takes focus so the keys work
                    // afterwards.
                    if (!SwingUtilities.isLeftMouseButton(event)) {
                        return;
                    }
                    dragging = true;
                    lastDragSteps = 0;
                    dragStartX = event.getX();
                    dragStartIndex = lastIndex;
                    requestFocusInWindow();
                }

                @Override public void mouseDragged(MouseEvent event) {
                    if (!dragging || cellWidth <= 0) {
                        return;
                    }
                    if (period != null) {
                        // A fixed period pans by whole days.
                        int total = (int) Math.round((dragStartX - event.getX())
                                * dayCount() / Math.max(1, getWidth()));
                        if (total != lastDragSteps) {
                            int delta = total - lastDragSteps;
                            lastDragSteps = total;
                            dragHandler.accept(delta);
                        }
                        return;
                    }
                    // Dragging left by one cell width moves the right edge one day later; integer
                    // division truncates partial cells.
                    scrollTo(dragStartIndex + (dragStartX - event.getX()) / cellWidth);
                }

                @Override public void mouseReleased(MouseEvent event) {
                    if (!dragging) {
                        return;
                    }
                    // Pending changes are replayed only after dragging is cleared, or they would
                    // be deferred again. At most one of the selection and the period is pending,
                    // because each clears the other.
                    dragging = false;
                    if (hasPendingSelection) {
                        TradeSummaries.Summary next = pendingSelection;
                        pendingSelection = null;
                        hasPendingSelection = false;
                        setSelection(next);
                    }
                    if (hasPendingPeriod) {
                        ChartScope next = pendingPeriod;
                        pendingPeriod = null;
                        hasPendingPeriod = false;
                        setPeriod(next);
                    }
                    if (pendingRunningTotal != null) {
                        boolean next = pendingRunningTotal;
                        pendingRunningTotal = null;
                        setRunningTotal(next, runningTotalListener);
                    }
                    // Runs the layout and the refresh that were skipped during the drag.
                    revalidate();
                    refresh();
                }

                @Override public void mouseMoved(MouseEvent event) {
                    setHover(indexAt(event.getX()));
                }

                @Override public void mouseExited(MouseEvent event) {
                    setHover(-1);
                }

                @Override public void mouseWheelMoved(MouseWheelEvent event) {
                    handleWheel(event);
                }
            };
            addMouseListener(listener);
            addMouseMotionListener(listener);
            addMouseWheelListener(listener);

            // In period mode the arrows send one step to dragHandler; in day mode they move the
            // keyboard selection by one day.
            bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "dailyLeft",
                    () -> {
                        if (period != null) {
                            dragHandler.accept(-1);
                        } else {
                            moveTo(keyboardIndex() - 1);
                        }
                    });
            bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "dailyRight",
                    () -> {
                        if (period != null) {
                            dragHandler.accept(1);
                        } else {
                            moveTo(keyboardIndex() + 1);
                        }
                    });
            bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), "dailyHome",
                    () -> {
                        if (period != null) {
                            // Home and End send a step of one million toward the start or the end
                            // in period mode, and jump to the first or last day in day mode.
                            dragHandler.accept(-1_000_000);
                        } else {
                            moveTo(0);
                        }
                    });
            bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_END, 0), "dailyEnd",
                    () -> {
                        if (period != null) {
                            dragHandler.accept(1_000_000);
                        } else {
                            moveTo(stats.size() - 1);
                        }
                    });

            addComponentListener(new ComponentAdapter() {
                @Override public void componentResized(ComponentEvent event) {
                    refresh();
                }

                // Hiding the bars ends any drag and drops pending changes through clearSelection.
                @Override public void componentHidden(ComponentEvent event) {
                    clearSelection();
                }
            });
        }

        private void bindKey(KeyStroke keyStroke, String name, Runnable action) {
            getInputMap(WHEN_FOCUSED).put(keyStroke, name);
            getActionMap().put(name, new AbstractAction() {
                @Override public void actionPerformed(ActionEvent event) {
                    action.run();
                }
            });
        }

        private void handleWheel(MouseWheelEvent event) {
            // Shift plus the wheel pans by 3 per notch. A plain wheel is handed to the enclosing
            // scroll pane in its coordinates, so the page still scrolls over the chart.
            boolean shift = (event.getModifiersEx() & MouseEvent.SHIFT_DOWN_MASK) != 0;
            if (shift) {
                if (period != null) {
                    dragHandler.accept(event.getWheelRotation() * 3);
                } else {
                    scrollTo(lastIndex + event.getWheelRotation() * 3);
                }
                return;
            }
            JScrollPane scroller = (JScrollPane) SwingUtilities
                    .getAncestorOfClass(JScrollPane.class, this);
            if (scroller != null) {
                scroller.dispatchEvent(SwingUtilities.convertMouseEvent(this, event, scroller));
            }
        }

        private int keyboardIndex() {
            // Keyboard moves start from the selected day, or from the right edge when nothing is
            // selected.
            return selectedIndex >= 0 ? selectedIndex : lastIndex;
        }

        int lastVisibleIndex() {
            return lastIndex;
        }

        private void moveTo(int next) {
            if (stats.isEmpty()) {
                return;
            }
            // The selection is clamped into the series and the window scrolls just enough to show
            // it: with 10 visible and the right edge at 20 (days 11 to 20), selecting 8 scrolls to
            // 17 (days 8 to 17).
            selectedIndex = Math.max(0, Math.min(stats.size() - 1, next));
            if (selectedIndex > lastIndex) {
                scrollTo(selectedIndex);
            } else if (selectedIndex < lastIndex - visibleCount + 1) {
                scrollTo(selectedIndex + visibleCount - 1);
            }
            getAccessibleContext()
                    .setAccessibleDescription(String.join(". ", describeDay(selectedIndex)));
            setHover(selectedIndex);
        }

        private void scrollTo(int target) {
            // The lower bound keeps the first window full: with 100 days and 20 visible the right
            // edge stays within 19 to 99; with 5 days it stays at 4.
            int min = Math.min(stats.size() - 1, visibleCount - 1);
            int bounded = Math.max(min, Math.min(stats.size() - 1, target));
            if (bounded == lastIndex) {
                return;
            }
            lastIndex = bounded;
            // During a drag only the labels and the paint are updated, since refresh returns early
            // while dragging.
            if (dragging) {
                layoutLabels(getFontMetrics(getFont()));
                repaint();
                return;
            }
            refresh();
        }

        int indexAt(int x) {
            if (period != null) {
                // In period mode the x position maps to an epoch day of the window, then a binary
                // search finds the bucket whose start-to-end range holds that day. This relies on
                // buckets being ordered by date with disjoint ranges; a day in a gap between
                // buckets gives -1.
                if (period.getScopeRange().isInvalid() || x < 0 || x >= getWidth()) {
                    return -1;
                }
                List<BucketIndex.Bucket> buckets = period.getScopeStats().getBuckets();
                long day = period.getScopeRange().getWindowStart().toEpochDay()
                        + (long) (x * dayCount() / Math.max(1, getWidth()));
                int low = 0;
                int high = buckets.size() - 1;
                while (low <= high) {
                    int middle = (low + high) >>> 1;
                    BucketIndex.Bucket bucket = buckets.get(middle);
                    if (day < bucket.getStartDate().toEpochDay()) {
                        high = middle - 1;
                    } else if (day > bucket.getEndDate().toEpochDay()) {
                        low = middle + 1;
                    } else {
                        return middle;
                    }
                }
                return -1;
            }
            if (stats.isEmpty() || cellWidth <= 0) {
                return -1;
            }
            // Positions past the last visible day report no index.
            int index = firstVisibleIndex() + x / cellWidth;
            return index < firstVisibleIndex() || index > lastIndex || index >= stats.size()
                    ? -1 : index;
        }

        private int firstVisibleIndex() {
            // The leftmost visible day, never below 0.
            return Math.max(0, lastIndex - visibleCount + 1);
        }

        private void setHover(int index) {
            // The tooltip is rebuilt only when the hovered index actually changes.
            if (index == hoverIndex) {
                return;
            }
            hoverIndex = index;
            refreshTooltip();
        }

        void refreshTooltip() {
            // The hover index is checked against the bucket count in period mode and the series
            // size otherwise, so a stale index yields no tooltip.
            int count = period == null
                    ? stats.size() : period.getScopeStats().getBuckets().size();
            tooltipLines = hoverIndex >= 0 && hoverIndex < count
                    ? (period == null ? describeDay(hoverIndex)
                    : describePeriod(hoverIndex)) : null;
            repaint();
        }

        void refresh() {
            // Skipped while dragging; mouseReleased calls it again.
            if (dragging) {
                return;
            }
            updateBarCache();
            if (period != null) {
                // Period mode follows the scope's end index and rewrites the hint and accessible
                // name from the scope's granularity and range; the arrow-key hint is left out when
                // the filter covers all dates.
                lastIndex = period.getScopeRange().getEndIndex();
                String granularity = period.getScopeStats().getGranularity()
                        .name().toLowerCase(Locale.US);
                boolean allDates = period.getFilter().getPeriod() == PeriodRange.Period.ALL;
                String navigation = allDates
                        ? "All selected dates fit. Choose a shorter span to move the period."
                        : "Drag or Shift + scroll to move the period.";
                setLabelText(hintLabel, "Each bar shows one " + granularity + ". "
                        + navigation + " Running total stays daily.");
                String rangeText = period.getScopeRange().isInvalid()
                        ? "No dated trades. "
                        : "Showing " + formatDate(period.getScopeRange().getWindowStart())
                        + " to " + formatDate(period.getScopeRange().getWindowEnd()) + ". ";
                getAccessibleContext().setAccessibleName("Daily P&L. " + rangeText
                        + hintLabel.getText()
                        + (allDates
                        ? "" : " Left and right arrows move one day; Home and End reach the first"
                        + " and last selected date."));
                repaint();
                return;
            }
            FontMetrics metrics = getFontMetrics(getFont());
            // A cell fits two digits plus 4 px, at least 8: if "00" is 14 px, cells are 18 px and
            // a 360 px panel shows 20 days.
            cellWidth = Math.max(8, metrics.stringWidth("00") + 4);
            visibleCount = Math.max(1, getWidth() / cellWidth);
            if (stats.isEmpty()) {
                lastIndex = -1;
                labelSpans.clear();
                labelTexts.clear();
                repaint();
                return;
            }
            // The opening position is the series' choice for this window size, but at least
            // visibleCount - 1 (capped at the last day), so the first window is full. It waits
            // until the panel has a width.
            if (lastIndex < 0 && getWidth() > 0) {
                lastIndex = Math.max(stats.lastIndexFor(visibleCount),
                        Math.min(stats.size() - 1, visibleCount - 1));
            }
            // With zero width there is still no position; doLayout refreshes again because
            // lastVisibleIndex stays negative.
            if (lastIndex < 0) {
                return;
            }
            lastIndex = Math.min(lastIndex, stats.size() - 1);
            updateHint(visibleCount);
            layoutLabels(metrics);
            LocalDate first = stats.dateAt(firstVisibleIndex());
            LocalDate last = stats.dateAt(lastIndex);
            getAccessibleContext().setAccessibleName("Daily P&L. Showing "
                    + formatDate(first) + " to " + formatDate(last)
                    + ". Left and right arrows move one day; Home and End go to the first and last"
                    + " day.");
            repaint();
        }

        // Recomputes the running-total points when the period or the chart size changes.
        private void updateBarCache() {
            int width = getWidth();
            int height = chartHeight();
            // The cache is checked by period identity and pixel size.
            if (barPeriod == period && cachedWidth == width
                    && cachedHeight == height) {
                return;
            }
            barMode = PointLayout.compute(period, width, height, fontSize);
            barPeriod = period;
            cachedWidth = width;
            cachedHeight = height;
        }

        /**
         * Labels go at month changes within the visible window; the first visible cell gets one
         * only if it falls on day 1 to 3 of its month. A label is kept only if it starts after the
         * previous label plus gap, fits inside the width, and stays clear of the Today caption by
         * gap on each side.
         */
        private void layoutLabels(FontMetrics metrics) {
            labelSpans.clear();
            labelTexts.clear();
            int lastEnd = -1;
            // Month labels that would touch the Today caption are skipped.
            int todayStart = -1;
            int todayWidth = 0;
            int today = stats.getBaseIndex();
            if (today >= firstVisibleIndex() && today <= lastIndex) {
                todayWidth = metrics.stringWidth("Today");
                todayStart = (today - firstVisibleIndex()) * cellWidth;
            }
            for (int i = firstVisibleIndex(); i <= lastIndex; i++) {
                LocalDate date = stats.dateAt(i);
                boolean boundary = i == firstVisibleIndex()
                        ? date.getDayOfMonth() <= 3
                        : date.getMonthValue() != stats.dateAt(i - 1).getMonthValue();
                if (!boundary) {
                    continue;
                }
                String label = DailySeries.formatPeriodLabel(date, stats.getBaseDate());
                int x = (i - firstVisibleIndex()) * cellWidth;
                int width = metrics.stringWidth(label);
                boolean overlapsToday = todayStart >= 0
                        && x + width + gap > todayStart
                        && x < todayStart + todayWidth + gap;
                if (x > lastEnd && x + width <= getWidth() && !overlapsToday) {
                    labelSpans.add(new int[]{x, width});
                    labelTexts.add(label);
                    lastEnd = x + width + gap;
                }
            }
        }

        private int chartHeight() {
            // Expanded mode gives the plot all height above the label strip, but never less than
            // the fixed height.
            return expandToHeight
                    ? Math.max(fontSize * ROW_UNITS, getHeight() - labelHeight())
                    : fontSize * ROW_UNITS;
        }

        private int labelHeight() {
            return getFontMetrics(getFont()).getHeight() + gap;
        }

        int contentHeight() {
            // Preferred height is the fixed plot plus one label row; any extra height comes from
            // the grow value in layoutChildren.
            return fontSize * ROW_UNITS + labelHeight();
        }

        @Override protected void paintComponent(Graphics rawGraphics) {
            Graphics2D graphics = (Graphics2D) rawGraphics;
            graphics.setColor(getBackground());
            graphics.fillRect(0, 0, getWidth(), getHeight());
            if (period != null) {
                paintPeriodBars(graphics);
                return;
            }
            if (stats.isEmpty() || lastIndex < 0) {
                return;
            }
            // Bars are scaled so the largest absolute day reaches sideExtent, which keeps fontSize
            // pixels free at top and bottom. With a 168 px plot and fontSize 12, the midline is 84
            // and the extent 72, so a 50 day against a 200 maximum is 18 px.
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            int chartHeight = chartHeight();
            int midline = chartHeight / 2;
            int sideExtent = Math.max(1, midline - fontSize);
            double max = stats.getMaxAbsValue();
            FontMetrics metrics = graphics.getFontMetrics();
            graphics.setColor(axisColor);
            graphics.drawLine(0, midline, getWidth(), midline);
            graphics.drawString("$0", 2, midline - 3);

            int first = firstVisibleIndex();
            // A cell loses a quarter of its width to spacing, at least 2 px: an 18 px cell gives a
            // 14 px bar.
            int barWidth = Math.max(2, cellWidth - Math.max(2, cellWidth / 4));
            for (int i = first; i <= lastIndex; i++) {
                int x = (i - first) * cellWidth;
                double value = stats.valueAt(i);
                if (Double.isFinite(value) && stats.totalCountAt(i) > 0) {
                    // A zero day, or a series whose maximum is not positive, draws a 3 px neutral
                    // strip on the midline.
                    if (value == 0 || max <= 0) {
                        graphics.setColor(neutralColor);
                        graphics.fillRect(x + 1, midline - 1, barWidth, 3);
                    } else {
                        int barHeight = Math.max(1, (int) Math.round(
                                Math.abs(value) / max * sideExtent));
                        graphics.setColor(value > 0 ? gainColor : lossColor);
                        graphics.fillRect(x + 1, value > 0 ? midline - barHeight : midline,
                                barWidth, barHeight);
                    }
                }
                // Today gets a full-cell outline and the best day an inset one; the selected day's
                // underline shows only while the bars have focus.
                if (i == stats.getBaseIndex()) {
                    graphics.setColor(highlightColor);
                    graphics.drawRect(x, 0, cellWidth - 1, chartHeight - 1);
                }
                if (i == stats.getBestIndex()) {
                    graphics.setColor(neutralColor);
                    graphics.drawRect(x + 2, 2, cellWidth - 5, chartHeight - 5);
                }
                if (i == selectedIndex && isFocusOwner()) {
                    graphics.setColor(highlightColor);
                    graphics.fillRect(x + 1, chartHeight - 3, cellWidth - 2, 2);
                }
            }
            if (runningTotalEnabled) {
                paintRunningLine(graphics, first, chartHeight);
            }
            // Month labels and the Today caption share a baseline below the plot; the Today
            // caption is clamped to stay inside the width.
            int labelBaseline = chartHeight + metrics.getAscent() + gap / 2;
            graphics.setColor(axisColor);
            for (int i = 0; i < labelSpans.size(); i++) {
                int[] span = labelSpans.get(i);
                graphics.drawLine(span[0], chartHeight, span[0], chartHeight + gap / 2);
                graphics.drawString(labelTexts.get(i), span[0], labelBaseline);
            }
            int base = stats.getBaseIndex();
            if (base >= first && base <= lastIndex) {
                graphics.setColor(highlightColor);
                graphics.drawString("Today", Math.max(0, Math.min(getWidth()
                                - metrics.stringWidth("Today"), (base - first) * cellWidth)),
                        labelBaseline);
            }
            // Only drawn while the hovered day is inside the visible window.
            if (hoverIndex >= first && hoverIndex <= lastIndex && tooltipLines != null) {
                paintTooltip(graphics, metrics, hoverIndex - first, chartHeight);
            }
        }

        private double dayCount() {
            // Inclusive day count of the scope window, at least 1, and 1 for an invalid range, so
            // it is safe to divide by.
            return period.getScopeRange().isInvalid() ? 1
                    : Math.max(1, period.getScopeRange().getWindowEnd().toEpochDay()
                    - period.getScopeRange().getWindowStart().toEpochDay() + 1);
        }

        private int dateToX(LocalDate date, double offset) {
            // An offset of 0 gives the left edge of a day and 1 its right edge: at 300 px over 30
            // days, the tenth day after the start spans 100 to 110.
            return (int) Math.round((date.toEpochDay()
                            - period.getScopeRange().getWindowStart().toEpochDay() + offset)
                    * getWidth() / dayCount());
        }

        private int valueToY(double value, double maxAbs, int chartHeight) {
            int midline = chartHeight / 2;
            // The 1e-12 floor avoids division by zero; the scaling matches day mode, with fontSize
            // pixels of margin.
            return midline - (int) Math.round(value / Math.max(1e-12, maxAbs)
                    * Math.max(1, midline - fontSize));
        }

        private void paintPeriodBars(Graphics2D graphics) {
            if (period.getScopeRange().isInvalid() || stats.isEmpty()) {
                return;
            }
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            int chartHeight = chartHeight();
            int midline = chartHeight / 2;
            double maxAbs = period.getScopeStats().getMaxAbsValue();
            graphics.setColor(axisColor);
            graphics.drawLine(0, midline, getWidth(), midline);
            graphics.drawString("$0", 2, midline - 3);
            List<BucketIndex.Bucket> buckets = period.getScopeStats().getBuckets();
            for (BucketIndex.Bucket bucket : buckets) {
                int start = dateToX(bucket.getStartDate(), 0);
                int end = dateToX(bucket.getEndDate(), 1);
                // A fifth of the bucket span is left as spacing, at least 1 px: a 70 px span gives
                // a 56 px bar.
                int barWidth = Math.max(1, (end - start) - Math.max(1, (end - start) / 5));
                double value = bucket.getSum();
                if (Double.isFinite(value) && bucket.getCount() > 0) {
                    int y = valueToY(value, maxAbs, chartHeight);
                    graphics.setColor(value > 0 ? gainColor
                            : value < 0 ? lossColor : neutralColor);
                    graphics.fillRect(start, value == 0 ? midline - 1 : Math.min(midline, y),
                            barWidth, value == 0 ? 3 : Math.max(1, Math.abs(midline - y)));
                }
                // Whiskers need range marks switched on and finite high and low values; they run
                // from the bucket's best to its worst day value, with caps of at most half the bar
                // width.
                if (!showRangeMarks || !Double.isFinite(bucket.getMaxValue())
                        || !Double.isFinite(bucket.getMinValue())) {
                    continue;
                }
                int mid = start + barWidth / 2;
                int highY = valueToY(bucket.getMaxValue(), maxAbs, chartHeight);
                int lowY = valueToY(bucket.getMinValue(), maxAbs, chartHeight);
                int cap = Math.min(barWidth / 2, Math.max(2, fontSize / 4));
                graphics.setColor(neutralColor);
                graphics.drawLine(mid, highY, mid, lowY);
                graphics.drawLine(mid - cap, highY, mid + cap, highY);
                graphics.drawLine(mid - cap, lowY, mid + cap, lowY);
            }
            // Today and best-day outlines are drawn only when those days fall within the scope
            // range.
            paintMarker(graphics, stats.getBaseIndex(), highlightColor, chartHeight);
            paintMarker(graphics, stats.getBestIndex(), neutralColor, chartHeight);
            // The running line uses points cached by updateBarCache, not the per-cell positions
            // used in day mode.
            if (runningTotalEnabled && stats.getMaxAbsCumulative() > 0) {
                graphics.setColor(ThemeApplier.textOf(theme));
                graphics.setStroke(thickStroke);
                for (int i = 1; i < barMode.size(); i++) {
                    graphics.drawLine(barMode.xAt(i - 1), barMode.yAt(i - 1),
                            barMode.xAt(i), barMode.yAt(i));
                }
                graphics.setStroke(thinStroke);
            }
            FontMetrics metrics = graphics.getFontMetrics();
            int baseline = chartHeight + metrics.getAscent() + gap / 2;
            graphics.setColor(axisColor);
            String start = formatDate(period.getScopeRange().getWindowStart());
            String end = formatDate(period.getScopeRange().getWindowEnd());
            graphics.drawString(start, 0, baseline);
            // The end date is drawn only when both dates fit with a gap between them; the start
            // date is always drawn.
            if (metrics.stringWidth(start) + metrics.stringWidth(end) + gap < getWidth()) {
                graphics.drawString(end, getWidth() - metrics.stringWidth(end), baseline);
            }
            if (hoverIndex >= 0 && hoverIndex < buckets.size() && tooltipLines != null) {
                paintTooltip(graphics, metrics, hoverIndex, chartHeight);
            }
        }

        private void paintMarker(Graphics2D graphics, int index, Color color, int chartHeight) {
            if (index < period.getScopeRange().getStartIndex()
                    || index > period.getScopeRange().getEndIndex()) {
                return;
            }
            int start = dateToX(stats.dateAt(index), 0);
            int end = dateToX(stats.dateAt(index), 1);
            graphics.setColor(color);
            graphics.drawRect(start, 1, Math.max(1, end - start - 1), Math.max(1, chartHeight - 3));
        }

        private void paintRunningLine(Graphics2D graphics, int firstVisible, int chartHeight) {
            // Cumulative values are scaled to the largest absolute total, and each point sits at
            // the centre of its cell; a series whose maximum is not positive draws no line.
            double maxAbs = stats.getMaxAbsCumulative();
            if (maxAbs <= 0) {
                return;
            }
            int midline = chartHeight / 2;
            int sideExtent = Math.max(1, midline - fontSize);
            graphics.setColor(ThemeApplier.textOf(theme));
            graphics.setStroke(thickStroke);
            int previousX = -1;
            int previousY = 0;
            for (int i = firstVisible; i <= lastIndex; i++) {
                int x = (i - firstVisible) * cellWidth + cellWidth / 2;
                int y = midline - (int) Math.round(stats.cumulativeAt(i) / maxAbs * sideExtent);
                if (previousX >= 0) {
                    graphics.drawLine(previousX, previousY, x, y);
                }
                previousX = x;
                previousY = y;
            }
            graphics.setStroke(thinStroke);
        }

        private void paintTooltip(Graphics2D graphics, FontMetrics metrics, int index,
                                  int chartHeight) {
            // Lines are wrapped to the panel width less the insets. The local named width is the
            // box's vertical size: line count times line height plus two insets.
            int inset = Math.max(4, fontSize / 3);
            int maxText = Math.max(1, getWidth() - 2 * inset);
            List<String> lines = new ArrayList<>();
            for (String line : tooltipLines) {
                lines.addAll(wrapTooltip(line, metrics, maxText));
            }
            int textWidth = 0;
            for (String line : lines) {
                textWidth = Math.max(textWidth, metrics.stringWidth(line));
            }
            int width = lines.size() * metrics.getHeight() + 2 * inset;
            int boxWidth = Math.min(getWidth(), textWidth + 2 * inset);
            // The box goes just right of the hovered cell or bucket, flips to its left if it would
            // overflow, and is then clamped inside the panel; its top sits at gap unless the panel
            // is too short.
            int preferredX = period == null
                    ? index * cellWidth + cellWidth
                    : dateToX(period.getScopeStats().getBuckets().get(index).getEndDate(), 1);
            int x = preferredX + gap;
            if (x + boxWidth > getWidth()) {
                x = preferredX - gap - boxWidth;
            }
            x = Math.max(0, Math.min(getWidth() - boxWidth, x));
            int top = Math.max(0, Math.min(Math.max(0, getHeight() - width), gap));
            // The box's bounds are saved for tooltipRect; x and y stay -1 until a tooltip has been
            // painted.
            tooltipX = x;
            tooltipY = top;
            tooltipWidth = boxWidth;
            tooltipHeight = width;
            tooltipTextWidth = textWidth + 2 * inset;
            graphics.setColor(theme.dark ? OVERLAY_BACKGROUND : theme.surface);
            graphics.fillRoundRect(x, top, boxWidth, width, 8, 8);
            graphics.setColor(axisColor);
            graphics.drawRoundRect(x, top, boxWidth - 1, width - 1, 8, 8);
            graphics.setColor(neutralColor);
            int baseline = top + inset + metrics.getAscent();
            for (String line : lines) {
                graphics.drawString(line, x + inset, baseline);
                baseline += metrics.getHeight();
            }
        }

        /**
         * The stored fifth value can be wider than the drawn box, because the box width is clamped
         * to the panel width.
         */
        int[] tooltipRect() {
            // x, y, width and height of the last tooltip, then its unclamped content width.
            return new int[]{tooltipX, tooltipY, tooltipWidth, tooltipHeight, tooltipTextWidth};
        }
    }
}

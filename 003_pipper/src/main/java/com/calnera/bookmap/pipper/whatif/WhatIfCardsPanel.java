/*
 * Builds a header label over a grid holding one StatCard per Summary.Metric, then refills those
 * cards each time showFor receives a summary. showFor stores the assumed flag and label first, and
 * updateCard and formatValue read them for every metric row. Each card gets two value texts, an
 * optional delta, a tooltip passed through textFormatter, and colors chosen from the metric's kind
 * by styleFor. A resize listener on the grid re-lays out the cards, the grid and any enclosing
 * WhatIfPinnedHeader on the event thread.
 */
package com.calnera.bookmap.pipper.whatif;

import com.calnera.bookmap.pipper.analytics.chart.GridFlowLayout;
import com.calnera.bookmap.pipper.analytics.chart.MetricColors;
import com.calnera.bookmap.pipper.analytics.chart.StatCard;
import com.calnera.bookmap.pipper.analytics.chart.Theme;
import com.calnera.bookmap.pipper.ui.FontSafe;
import com.calnera.bookmap.pipper.ui.HtmlLabels;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.UnaryOperator;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The what-if card grid: one card per metric with its "Your trades" and
 * "Without them" values, the difference, and a tooltip.
 */
final class WhatIfCardsPanel extends JPanel {

    /**
     * The card width at font size 13 or below; each point above 13 adds 6 pixels, so size 15 gives
     * 150 + 12 = 162.
     */
    private static final int BASE_CARD_WIDTH = 150;

    private final int fontSize;
    private final UnaryOperator<String> textFormatter;
    /**
     * Keyed by enum, so iteration follows declaration order; every Metric value is added in the
     * constructor, so the lookup in showFor finds a card for any non-null metric.
     */
    private final Map<Summary.Metric, StatCard> cards = new TreeMap<>();
    private final JLabel header = new JLabel();
    /**
     * The assumedMode of the last showFor call; formatValue receives it as sidelineRule.
     */
    private boolean assumed;
    /** Non-null when the cards rest on a named assumption. */
    private String assumedLabel;

    WhatIfCardsPanel(int fontSize, Theme theme, UnaryOperator<String> textFormatter) {
        super(new BorderLayout(0, 4));
        this.fontSize = fontSize;
        this.textFormatter = textFormatter;
        setName("whatIfCards");
        setOpaque(false);
        setAlignmentX(Component.LEFT_ALIGNMENT);

        header.setForeground(theme.thumb);
        header.setFont(Theme.smallFont(fontSize));
        putClientProperty("lab.ownType", Boolean.TRUE);
        header.putClientProperty("whatIf.inked", Boolean.TRUE);
        HtmlLabels.autoFit(header, 520);
        add(header, BorderLayout.NORTH);

        // Example: font size 20 gives 150 + 6 * 7 = 192; font size 10 is raised to 13 and gives
        // 150.
        JPanel grid = new JPanel(new GridFlowLayout(Theme.zoomedSize(8, fontSize), 0,
                BASE_CARD_WIDTH + 6 * (Math.max(13, fontSize) - 13)));
        grid.setName("whatIfCardGrid");
        grid.setOpaque(false);
        for (Summary.Metric metric : Summary.Metric.values()) {
            // The column title is indexed by ordinal, so WhatIfText.statColumnNames needs at least
            // as many entries as Metric has values.
            StatCard card = new StatCard("whatIfCard:" + metric.name(),
                    WhatIfText.statColumnNames[metric.ordinal()], theme, fontSize);
            cards.put(metric, card);
            grid.add(card);
        }
        add(grid, BorderLayout.CENTER);

        // On a width change, revalidate the cards, the grid and the pinned
        // header later on the event thread.
        grid.addComponentListener(new ComponentAdapter() {
            private int lastWidth = -1;

            @Override
            public void componentResized(ComponentEvent event) {
                // A resize that leaves the width unchanged (a height-only change) skips the
                // relayout.
                if (grid.getWidth() == lastWidth) {
                    return;
                }
                lastWidth = grid.getWidth();
                // The revalidation is deferred until after the current resize event has been
                // handled instead of running inside it.
                SwingUtilities.invokeLater(() -> {
                    for (StatCard card : cards.values()) {
                        card.revalidate();
                    }
                    grid.revalidate();
                    // Walks up from the grid; when no WhatIfPinnedHeader encloses it the result is
                    // null and the instanceof check skips it.
                    Container pinned = SwingUtilities.getAncestorOfClass(
                            WhatIfPinnedHeader.class, grid);
                    if (pinned instanceof JComponent) {
                        ((JComponent) pinned).revalidate();
                        pinned.repaint();
                    }
                });
            }
        });
        // Runs after the header and grid are added so the walk reaches them.
        applyFont(this);
    }

    boolean isAssumed() {
        return assumed;
    }

    /** Fill every card from the summary, with no assumption label. */
    void show(Summary summary, boolean assumedMode) {
        showFor(summary, assumedMode, null);
    }

    /**
     * Fill every card from the summary; a non-null {@code demoLabel} marks
     * the deltas and tooltips as assumed.
     */
    void showFor(Summary summary, boolean assumedMode, String demoLabel) {
        // Both fields must be set before the loop below, because updateCard and formatValue read
        // them.
        assumed = assumedMode;
        assumedLabel = demoLabel;
        // Arrow, or "to" when the header font can't display it.
        String arrow = FontSafe.displayableOr(header.getFont(), "\u2192", "to");
        // The header text is rewritten on every call so the arrow check uses the header's current
        // font.
        HtmlLabels.updateText(header, "Your trades " + arrow + " Without them");
        for (Summary.MetricRow row : summary.getMetrics()) {
            updateCard(cards.get(row.getMetric()), row);
        }
    }

    /** The value text of a metric on either side. */
    static String formatValue(Summary.MetricRow row, boolean withoutThem,
            boolean sidelineRule) {
        // When a side has no value, one of three messages is chosen. AVG_STOP with
        // higher-is-better gives "Pick one instrument". A rate metric gives "needs fees" when
        // sidelineRule is set and its total is above zero. Example: WIN_RATE absent with total 3
        // gives "needs fees" when assumed is true and "not available" otherwise.
        Summary.Value value = withoutThem ? row.getCounterfactual() : row.getPrimary();
        if (value.isPresent()) {
            return WhatIfText.formatByKind(row.getUnit(), value.getPrimary());
        }
        return row.getMetric() == Summary.Metric.AVG_STOP && row.isHigherBetter()
                ? "Pick one instrument"
                : (sidelineRule && isRateMetric(row.getMetric()) && value.getTotal() > 0
                ? "needs fees" : "not available");
    }

    // Metrics that read "needs fees" instead of "not available".
    static boolean isRateMetric(Summary.Metric metric) {
        switch (metric) {
            case WIN_RATE:
            case PNL:
            case MAX_DRAWDOWN:
            case PROFIT_FACTOR:
            case EXPECTANCY:
            case AVG_WIN:
            case AVG_LOSS:
                return true;
            default:
                return false;
        }
    }

    private void updateCard(StatCard card, Summary.MetricRow row) {
        String delta = null;
        // Without a significant change the delta stays null, and the assumed suffix and tooltip
        // note are left off.
        if (row.hasSignificantChange()) {
            // Arrow glyph, or +/- when the card font can't display it.
            String arrow = row.difference() > 0 ? "\u25b2" : "\u25bc";
            String sign = FontSafe.displayableOr(card.getFont(), arrow,
                    row.difference() > 0 ? "+" : "-");
            String magnitude = WhatIfText.formatAbsByKind(row.getUnit(), row.difference());
            // The fallback sign is joined without a space ("+12"), the glyph with one ("▲ 12").
            delta = ("+".equals(sign) || "-".equals(sign)
                    ? sign + magnitude : sign + " " + magnitude);
            if (assumedLabel != null) {
                delta = delta + " \u00b7 assumed";
            }
        }
        // The tooltip is always built from both sides' present and total counts; only the tooltip
        // goes through textFormatter.
        String tip = "Your trades: " + WhatIfText.fromTradesText(
                row.getPrimary().getPresent(), row.getPrimary().getTotal())
                + " Without them: " + WhatIfText.fromTradesText(
                row.getCounterfactual().getPresent(), row.getCounterfactual().getTotal())
                + (assumedLabel != null && row.hasSignificantChange()
                ? " " + WhatIfText.assumedChangesText(assumedLabel) : "");
        card.setValues(formatValue(row, false, assumed),
                formatValue(row, true, assumed),
                delta, textFormatter.apply(tip));
        // The Without-them value is colored by its kind, the delta by its direction.
        MetricColors.MetricKind kind = styleFor(row.getMetric());
        // Null clears a color: no value color when the without-them side is absent, and no delta
        // color without a significant change.
        card.setColors(
                row.getCounterfactual().isPresent()
                        ? MetricColors.toColor(kind, row.getCounterfactual().getPrimary()) : null,
                row.hasSignificantChange()
                        ? MetricColors.signColor(kind, row.difference()) : null);
    }

    // The color kind of each metric.
    static MetricColors.MetricKind styleFor(Summary.Metric metric) {
        // Metrics not listed fall through to PLAIN.
        switch (metric) {
            case WIN_RATE:
            case RISK_NEUTRAL_RATE:
                return MetricColors.MetricKind.RATE;
            case PNL:
            case EXPECTANCY:
                return MetricColors.MetricKind.MONEY;
            case MAX_DRAWDOWN:
            case AVG_LOSS:
            case AVG_STOP:
            case RISK_PER_TRADE:
                return MetricColors.MetricKind.LOWER_BETTER_PLAIN;
            case PROFIT_FACTOR:
                return MetricColors.MetricKind.PROFIT_FACTOR;
            case FULL_STOP_RATE:
                return MetricColors.MetricKind.RATE_LOWER_BETTER;
            case AVG_R:
                return MetricColors.MetricKind.R;
            default:
                return MetricColors.MetricKind.PLAIN;
        }
    }

    /**
     * Recurses through containers but does not enter StatCards. It changes only components that
     * have a font which Theme.isStandardFont rejects.
     */
    private void applyFont(Component component) {
        // StatCard sizes its own children; everything else takes the small font.
        if (component.getFont() != null && !(component instanceof StatCard)
                && !Theme.isStandardFont(component.getFont())) {
            component.setFont(Theme.smallFont(fontSize));
        }
        if (component instanceof Container && !(component instanceof StatCard)) {
            for (Component child : ((Container) component).getComponents()) {
                applyFont(child);
            }
        }
    }
}

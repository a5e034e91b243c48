/*
 * Shows one wrapped summary and bar per grouped trade row for a metric chosen in a combo box. The
 * owner calls update with rows, metric and title. Update syncs the combo, refills the list model
 * only when the list reference changes, and computes one shared scale from the largest finite
 * absolute value. It then installs a new renderer holding that metric and scale. A user's combo
 * choice is only passed to onMetricChange; the panel does not redraw itself until update is called
 * again. Row tooltips join the metric help with that row's trade, win-rate and average-R
 * summaries.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolTip;
import javax.swing.ListCellRenderer;
import javax.swing.ScrollPaneConstants;

import com.calnera.bookmap.pipper.analytics.chart.TradeStats.GroupRow;
import com.calnera.bookmap.pipper.ui.HoverTips;
import com.calnera.bookmap.pipper.ui.HtmlLabels;

final class AnalyticsBarsPanel extends JPanel {
    private final JComboBox<Metric> metricCombo = new WrappingComboBox<Metric>(Metric.values());
    private final JPanel detailPanel = new JPanel();
    private final int fontSize;
    private final Color textColor;
    private final Color labelColor;
    private final StatHelpTooltips tooltips;
    private final Color background;
    /**
     * True only while update sets the combo selection, so the action listener does not report that
     * programmatic change as a user choice.
     */
    private boolean updating;
    private final DefaultListModel<GroupRow> model = new DefaultListModel<GroupRow>();
    private final JList<GroupRow> barList;
    private final JLabel helpLabel;
    private final JScrollPane scrollPane;
    /**
     * Last rows passed to update, compared by reference together with metric and title to skip
     * repeated updates.
     */
    private List<GroupRow> trades;
    private Metric metric;
    private String title;

    AnalyticsBarsPanel(String name, int fontSize, Color textColor, Color labelColor, Color background,
            StatHelpTooltips tooltips, Consumer<Metric> onMetricChange) {
        this.fontSize = fontSize;
        this.textColor = textColor;
        this.labelColor = labelColor;
        this.tooltips = tooltips;
        this.background = background;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setOpaque(false);
        setAlignmentX(Component.LEFT_ALIGNMENT);
        setName("analytics" + name + "Bars");

        metricCombo.setName("analyticsMetric:" + name);
        metricCombo.setFont(metricCombo.getFont().deriveFont((float) fontSize));
        ComboBoxLook.apply(metricCombo, Theme.forBackground(background));
        metricCombo.setAlignmentX(Component.LEFT_ALIGNMENT);
        metricCombo.addActionListener(event -> {
            if (!updating) {
                onMetricChange.accept((Metric) metricCombo.getSelectedItem());
            }
        });
        add(metricCombo);

        detailPanel.setOpaque(false);
        detailPanel.setLayout(new BoxLayout(detailPanel, BoxLayout.Y_AXIS));
        detailPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        add(detailPanel);

        // The list tracks the viewport width and pins its cell width to its own width, so the
        // renderer wraps text to the visible width. Its tooltip text is built per hovered row and
        // cached in tooltipText.
        barList = new HoverTips.HoverList<GroupRow>(model) {
            private String tooltipText;

            @Override
            public boolean getScrollableTracksViewportWidth() {
                return true;
            }

            @Override
            public JToolTip createToolTip() {
                return StatHelpTooltips.createTooltip(this);
            }

            @Override
            public Point getToolTipLocation(MouseEvent event) {
                // Called for its side effect: it fills tooltipText for the hovered row before the
                // position is computed.
                getToolTipText(event);
                return StatHelpTooltips.tooltipPosition(this, event);
            }

            @Override
            public String getToolTipText() {
                if (!HoverTips.isQueryEnabled(this)) {
                    return null;
                }
                String ownTip = HoverTips.isInstalled(this)
                        ? HoverTips.getTipText(this)
                        : super.getToolTipText();
                // Without a mouse event no row can be located, so this returns the text cached by
                // the last event query, or null when the list has no tip of its own.
                return ownTip == null ? null : tooltipText;
            }

            @Override
            public String getToolTipText(MouseEvent event) {
                if (!HoverTips.isQueryEnabled(this)) {
                    return null;
                }
                // Cleared first so that hovering empty space leaves no stale text from the
                // previous row.
                tooltipText = null;
                String ownTip = HoverTips.isInstalled(this)
                        ? HoverTips.getTipText(this)
                        : super.getToolTipText();
                if (ownTip == null) {
                    return null;
                }
                int index = locationToIndex(event.getPoint());
                // locationToIndex returns the nearest row even for points below the last one, so
                // the cell-bounds check rejects points outside every cell.
                if (index < 0 || !getCellBounds(index, index).contains(event.getPoint())) {
                    return null;
                }
                GroupRow entry = getModel().getElementAt(index);
                String base = metric == Metric.MONEY ? StatHelpTooltips.helpText("Performance bars")
                        : StatHelpTooltips.buildHelpHtml(new String[]{"Bars extend right of zero for positive values and left for negative values in the chosen metric."});
                // The third count is closed minus wins minus losses, floored at zero: closed 10,
                // wins 6 and losses 3 gives 1.
                String defined = ReportFormat.formatTrades(entry.getTradeCount()) + " · "
                        + ReportFormat.winRateSummary(entry.getWinCount(), entry.getLossCount(),
                                Math.max(0, entry.getClosedCount() - entry.getWinCount()
                                        - entry.getLossCount())) + " · "
                                + ReportFormat.avgRSummary(entry.getAverageRisk(),
                                        entry.getRiskCount(), entry.getTradeCount());
                // Replacing the base's closing html tag with a line break, and dropping the second
                // fragment's opening tag, joins both into one HTML document.
                tooltipText = base.replace("</html>", "<br>"
                        + StatHelpTooltips.buildHelpHtml(new String[]{defined}).replace("<html>", ""));
                return tooltipText;
            }

            @Override
            public void setBounds(int x, int y, int width, int height) {
                super.setBounds(x, y, width, height);
                // The width > 0 guard skips layout passes before sizing, and the inequality avoids
                // resetting the fixed width on every call.
                if (width > 0 && getFixedCellWidth() != width) {
                    setFixedCellWidth(width);
                }
            }
        };
        HoverTips.attachTreeToOwner(barList, true);
        barList.setName(getName() + "Rows");
        barList.setOpaque(false);
        barList.setBackground(background);
        // An empty, non-null tip registers the list with Swing's tooltip manager. Without
        // HoverTips installed, super.getToolTipText() returns it, which passes the null checks in
        // the overrides.
        barList.setToolTipText("");
        barList.setForeground(textColor);
        barList.setFont(barList.getFont().deriveFont((float) fontSize));
        helpLabel = createHelpLabel("", labelColor);
        helpLabel.setName("analyticsMetricHelp:" + name);
        tooltips.attach(helpLabel, name);
        detailPanel.add(helpLabel);

        scrollPane = new JScrollPane(barList, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        scrollPane.getViewport().setBackground(background);
        scrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);
        detailPanel.add(scrollPane);

        tooltips.attach(barList, "Performance bars");
    }

    void update(List<GroupRow> entries, Metric metricKind, String chartTitle) {
        barList.setName(getName() + "Rows");
        // The try/finally clears the flag even if setting the selection throws, so later user
        // choices still reach the callback.
        updating = true;
        try {
            metricCombo.setSelectedItem(metricKind);
        } finally {
            updating = false;
        }
        // The list is compared by identity, so the same list mutated in place with an unchanged
        // metric and title is not redrawn.
        if (trades == entries && metric == metricKind && Objects.equals(title, chartTitle)) {
            return;
        }
        // The previous selection is kept so it can be restored after the renderer swap.
        int selected = barList.getSelectedIndex();
        boolean sourceChanged = trades != entries;
        // The model is rebuilt only for a new list. A change of metric or title alone reuses the
        // existing rows.
        if (sourceChanged) {
            model.clear();
            for (GroupRow entry : entries) {
                model.addElement(entry);
            }
        }
        // The scale is the largest finite absolute value; NaN and infinities are skipped. Values
        // -3, 5 and NaN give 5, and empty input gives 0.
        double scale = 0;
        for (GroupRow entry : entries) {
            double value = metricKind.extractValue(entry);
            if (Double.isFinite(value)) {
                scale = Math.max(scale, Math.abs(value));
            }
        }
        trades = entries;
        metric = metricKind;
        title = chartTitle;
        helpLabel.setText(entries.isEmpty()
                ? ReportFormat.joinWords(chartTitle, "No trades to show in this chart period.")
                : chartTitle);
        // A new renderer is needed each time because its metric and scale are final.
        barList.setCellRenderer(new BarCellRenderer(metricKind, scale));
        if (selected >= 0 && !entries.isEmpty()) {
            // The old index is clamped to the new size: selected 7 with 4 rows selects index 3.
            barList.setSelectedIndex(Math.min(selected, entries.size() - 1));
        }
        StringBuilder accessibleTitle = new StringBuilder(chartTitle).append(". ");
        for (GroupRow entry : entries) {
            accessibleTitle.append(summaryOf(entry, metricKind)).append(". ");
        }
        barList.getAccessibleContext().setAccessibleName(getName() + " · " + metricKind);
        barList.getAccessibleContext().setAccessibleDescription(accessibleTitle.toString());
        getAccessibleContext().setAccessibleDescription(accessibleTitle.toString());
        scrollPane.setVisible(!entries.isEmpty());
        // Height is five font units per row, between 5 and 8 rows' worth. With fontSize 12: 0 or 1
        // row gives 60, 3 rows give 180, and 8 or more give 480.
        scrollPane.setPreferredSize(new Dimension(fontSize * 25,
                fontSize * Math.max(5, Math.min(8, entries.size()) * 5)));
        revalidate();
        repaint();
    }

    private static String summaryOf(GroupRow entry, Metric kind) {
        return ReportFormat.fullSummary(entry, kind);
    }

    private JLabel createHelpLabel(String text, Color color) {
        final JLabel label = new JLabel(text);
        label.setFont(label.getFont().deriveFont((float) fontSize));
        label.setForeground(color);
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The fit width equals the scroll pane's preferred width, fontSize * 25, so the help text
        // and the bars line up.
        HtmlLabels.autoFit(label, fontSize * 25);
        return label;
    }

    /** Renders an entry's summary text above its value bar. */
    private final class BarCellRenderer extends JPanel implements ListCellRenderer {
        private final JTextArea nameArea;
        private final JTextArea valueArea;
        private final DirectionalBar bar;
        private final Metric metric;
        private final double scale;

        BarCellRenderer(Metric metric, double scale) {
            super(new BorderLayout(0, 4));
            nameArea = EquityCurvePanel.createTextArea(null, "", 0, textColor, fontSize);
            valueArea = EquityCurvePanel.createTextArea(null, "", 0, textColor, fontSize);
            this.metric = metric;
            this.scale = scale;
            // The bar starts with no value; renderEntry sets the real value for each row.
            bar = new DirectionalBar(Double.NaN, scale, fontSize, textColor);
            setFont(nameArea.getFont());
            bar.setFont(nameArea.getFont());
            setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
            setOpaque(false);
            nameArea.setEditable(false);
            nameArea.setLineWrap(true);
            nameArea.setWrapStyleWord(true);
            bar.setOpaque(false);
            add(nameArea, BorderLayout.CENTER);
            add(bar, BorderLayout.SOUTH);
        }

        /**
         * One component is reused for every row, so each call overwrites the text, colour, value
         * and size. Nothing carries over from the previous row.
         */
        public Component renderEntry(JList<? extends GroupRow> list, GroupRow entry, int index,
                boolean selected, boolean focus) {
            double value = metric.extractValue(entry);
            Font listFont = list.getFont();
            // The list font's style is copied only when it differs, so a font is not derived on
            // every paint.
            if (listFont != null && nameArea.getFont().getStyle() != listFont.getStyle()) {
                nameArea.setFont(nameArea.getFont().deriveFont(listFont.getStyle()));
                valueArea.setFont(nameArea.getFont());
            }
            nameArea.setText(summaryOf(entry, metric));
            Theme theme = Theme.byBrightnessSum(textColor);
            // Only the MONEY metric with a finite, nonzero value gets a down or up colour by sign.
            // Other metrics, zero and NaN use the text colour on a dark theme, and the blue accent
            // otherwise.
            Color barColor = metric == Metric.MONEY && Double.isFinite(value) && value != 0
                    ? (value < 0
                            ? ThemeApplier.downColor(theme, background)
                            : ThemeApplier.upColor(theme, background))
                    : (theme.dark ? textColor : theme.accentColor(Theme.Accent.BLUE));
            bar.setForeground(barColor);
            bar.setValue(value);
            // Subtracting 8 removes the 4-pixel border on both sides. Before the list has a fixed
            // width, fontSize * 25 is used instead, and the result is floored at 1.
            int width = Math.max(1, list.getFixedCellWidth() > 0
                    ? list.getFixedCellWidth() - 8 : fontSize * 25);
            // The height is measured for that width so every wrapped line of the summary gets
            // room.
            nameArea.setPreferredSize(new Dimension(width,
                    EquityCurvePanel.measureTextArea(nameArea, valueArea, width)));
            return this;
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object listValue, int index,
                boolean selected, boolean focus) {
            // The raw ListCellRenderer signature hands over an Object; the model holds only
            // GroupRow values.
            return renderEntry(list, (GroupRow) listValue, index, selected, focus);
        }
    }
}

/*
 * Shows one TradeReport as a Swing panel: a dropdown with one entry per pattern group, a read-only
 * text area holding the selected group's report lines, and a toggled, sortable table of that
 * group's trades. setReview rebuilds the dropdown with listener events suppressed, keeps the
 * earlier choice when its text still appears, sets which parts are visible, and then calls
 * refreshSelection. refreshSelection fills the text area and table model, sizes the dropdown and
 * the columns, and updates the toggle. The expanded flag survives report changes, so an open table
 * stays open. getSummaryText returns whatever the text area now holds.
 */
package com.calnera.bookmap.pipper.prompt;

import com.calnera.bookmap.pipper.analytics.chart.Fonts;
import com.calnera.bookmap.pipper.analytics.chart.ReportFormat;
import com.calnera.bookmap.pipper.analytics.chart.ScatterModel;
import com.calnera.bookmap.pipper.analytics.chart.Theme;
import com.calnera.bookmap.pipper.analytics.chart.ThemeApplier;
import com.calnera.bookmap.pipper.analytics.chart.TradeInsights;
import com.calnera.bookmap.pipper.ui.HoverTips;
import com.calnera.bookmap.pipper.ui.HtmlLabels;
import com.calnera.bookmap.pipper.ui.PlaceholderComboBox;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.Scrollable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * "What came before": a dropdown picks one repeated type; the selected
 * type's summary (what the prompt carries) sits above a collapsible table
 * of the individual trades, which stays on this screen and never enters
 * the prompt.
 */
public final class WhatCameBeforePanel extends JPanel {

    public static final String NO_ERROR_MESSAGE =
            "No execution error, emotion or rule break is recorded on two or more trades in these Stats.";
    public static final String COULD_NOT_WORK_OUT_MESSAGE =
            "What came before could not be worked out this time. Pipper's Diagnostics has the reason.";

    public static final String TRADES_LOCAL_NOTE =
            "These trade lines stay on this screen. The prompt carries only the counts above.";

    /** Accessible name of the dropdown and the least width of its closed box. */
    public static final String REPEATED_TYPE = "Repeated type";

    /**
     * Entry times are shown in this zone and suffixed " ET", whatever the user's own time zone is.
     */
    private static final ZoneId NEW_YORK_ZONE = ZoneId.of("America/New_York");
    private static final DateTimeFormatter TIMESTAMP_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private final JComboBox<String> typeCombo;
    private final JTextArea summaryArea;
    private final TradeTableModel tableModel = new TradeTableModel();
    private final JTable tradeTable;
    private final JButton toggleButton;
    private final JScrollPane tradeScroll;
    private final JLabel noneLabel;
    private final JLabel localLabel;
    private final JPanel contentPanel;

    /**
     * Never null: setReview maps null to EMPTY. refreshSelection indexes into its groups using the
     * dropdown's selected index.
     */
    private TradeInsights.TradeReport review = TradeInsights.TradeReport.EMPTY;
    /**
     * Starts false, so the trade table is hidden until the toggle is pressed. setReview does not
     * reset it.
     */
    private boolean expanded;
    /**
     * True only while setReview rebuilds the dropdown. removeAllItems, addItem and
     * setSelectedIndex all fire action events, and without this guard each one would call
     * refreshSelection against a half-built item list.
     */
    private boolean updatingCombo;

    public WhatCameBeforePanel(Theme theme, int fontPixels) {
        super(new BorderLayout(0, 6));
        setName("aiWhatCameBefore");
        setBackground(theme.outline);
        Font mono = Fonts.monoFont(Font.PLAIN, fontPixels);

        typeCombo = new PlaceholderComboBox<>();
        typeCombo.setName("aiWhatCameBeforeType");
        typeCombo.getAccessibleContext().setAccessibleName(REPEATED_TYPE);
        typeCombo.setFont(mono);
        // Starting width of the closed dropdown; each refresh widens it to the longest type name.
        typeCombo.setPrototypeDisplayValue(REPEATED_TYPE);
        // Only a user's choice reaches refreshSelection here; setReview calls it itself once the
        // rebuild is done.
        typeCombo.addActionListener(e -> {
            if (!updatingCombo) {
                refreshSelection();
            }
        });

        summaryArea = new JTextArea();
        summaryArea.setName("aiWhatCameBeforeSummary");
        summaryArea.getAccessibleContext().setAccessibleName("What came before, counts");
        summaryArea.setEditable(false);
        summaryArea.setLineWrap(true);
        summaryArea.setWrapStyleWord(true);
        summaryArea.setFont(mono);
        summaryArea.setBackground(theme.surface);
        summaryArea.setForeground(theme.focus);
        summaryArea.setCaretColor(theme.focus);
        summaryArea.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));

        // Cells show plain text only; HTML rendering is switched off.
        tradeTable = new HoverTips.HoverTable(tableModel) {
            @Override
            public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
                // The row sorter can reorder rows, so view indices are converted to model indices
                // before reading the model.
                Component component = super.prepareRenderer(renderer, row, column);
                if (component instanceof JLabel) {
                    JLabel label = (JLabel) component;
                    // The Swing client property keeps a cell whose text begins with "<html>" from
                    // being rendered as HTML.
                    label.putClientProperty("html.disable", Boolean.TRUE);
                    // getValueAt returns typed values for sorting, such as raw epoch milliseconds
                    // for the date, so the display text is replaced here with cellText's formatted
                    // form.
                    String text = cellText(tableModel.rows.get(convertRowIndexToModel(row)),
                            convertColumnIndexToModel(column));
                    label.setText(text);
                    // The full cell text as tooltip, for cells too narrow to show it.
                    label.setToolTipText(ScatterModel.toHtml(text));
                }
                return component;
            }
        };
        tradeTable.setName("aiWhatCameBeforeTrades");
        tradeTable.getAccessibleContext().setAccessibleName("What came before, each trade");
        tradeTable.setFont(mono);
        tradeTable.getTableHeader().setFont(mono);
        // Automatic resizing is off so the widths set in sizeTradeColumns hold, and wide tables
        // scroll sideways inside tradeScroll.
        tradeTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // The sorter compares by getColumnClass, so the typed columns sort as numbers rather than
        // as text.
        tradeTable.setAutoCreateRowSorter(true);
        tradeTable.setFillsViewportHeight(true);
        tradeTable.getTableHeader().setReorderingAllowed(false);

        toggleButton = new JButton();
        toggleButton.setName("aiWhatCameBeforeToggle");
        toggleButton.setFont(mono);
        toggleButton.addActionListener(e -> {
            // Flips only the flag; updateTradeToggle then sets the button text and the table's
            // visibility.
            expanded = !expanded;
            updateTradeToggle();
        });

        tradeScroll = new JScrollPane(tradeTable);
        tradeScroll.getViewport().setBackground(theme.surface);
        tradeScroll.setAlignmentX(Component.LEFT_ALIGNMENT);
        ThemeApplier.applyTheme(tradeScroll, theme);

        // The array initializer assigns both final label fields while the loop gives them the same
        // font, colour and alignment.
        for (JLabel caption : new JLabel[]{
                noneLabel = new JLabel(NO_ERROR_MESSAGE),
                localLabel = new JLabel(TRADES_LOCAL_NOTE)}) {
            caption.setFont(mono);
            caption.setForeground(theme.labelText);
            caption.setAlignmentX(Component.LEFT_ALIGNMENT);
        }
        noneLabel.setName("aiWhatCameBeforeNone");
        localLabel.setName("aiWhatCameBeforeLocal");
        // Wrap the captions to a width that grows with the font size.
        HtmlLabels.autoFit(noneLabel, Math.max(300, fontPixels * 30));
        // Both captions share one width, for example 360 at 12 pixels; any font below 10 pixels
        // stays at the 300 floor.
        HtmlLabels.autoFit(localLabel, Math.max(300, fontPixels * 30));

        // A left-aligned column that scrolls vertically and follows the viewport's
        // width; the dropdown's height is pinned so its row does not stretch.
        contentPanel = new ScrollablePanel();
        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
        contentPanel.setBackground(theme.outline);
        // BoxLayout lines children up by their alignmentX, so every child of the column is given
        // LEFT_ALIGNMENT; one child with a different value would shift the others.
        typeCombo.setAlignmentX(Component.LEFT_ALIGNMENT);
        typeCombo.setMaximumSize(
                new Dimension(Integer.MAX_VALUE, typeCombo.getPreferredSize().height));
        summaryArea.setAlignmentX(Component.LEFT_ALIGNMENT);
        localLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        toggleButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        contentPanel.add(noneLabel);
        contentPanel.add(typeCombo);
        contentPanel.add(summaryArea);
        contentPanel.add(toggleButton);
        contentPanel.add(localLabel);
        contentPanel.add(tradeScroll);

        // Horizontal scrolling is off because ScrollablePanel tracks the viewport width. Long
        // captions and summary lines wrap instead.
        JScrollPane contentScroll = new JScrollPane(contentPanel,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        contentScroll.setName("aiWhatCameBeforeScroll");
        contentScroll.getVerticalScrollBar().setUnitIncrement(16);
        contentScroll.getViewport().setBackground(theme.outline);
        contentScroll.setBorder(BorderFactory.createLineBorder(theme.hover));
        add(contentScroll, BorderLayout.CENTER);

        // Runs the full update once, so the panel starts with the none-recorded caption and the
        // toggle text already set.
        setReview(TradeInsights.TradeReport.EMPTY);
    }

    /** Replaces the reviewed report; an unmarked empty report shows the none-recorded facts. */
    public void setReview(TradeInsights.TradeReport report) {
        review = report == null ? TradeInsights.TradeReport.EMPTY : report;
        // Read before removeAllItems clears the selection, so the same type can be selected again
        // after the rebuild.
        String previous = (String) typeCombo.getSelectedItem();
        updatingCombo = true;
        try {
            typeCombo.removeAllItems();
            for (TradeInsights.PatternGroup group : review.groups) {
                typeCombo.addItem(group.summary());
            }
            int index = 0;
            // Compares by display text. If the text appears more than once, the last match wins;
            // with no match, or no earlier choice, index stays 0, the first group.
            for (int i = 0; previous != null && i < typeCombo.getItemCount(); i++) {
                if (previous.equals(typeCombo.getItemAt(i))) {
                    index = i;
                }
            }
            // setSelectedIndex(0) on an empty combo box would throw, so an empty report leaves
            // nothing selected.
            if (typeCombo.getItemCount() > 0) {
                typeCombo.setSelectedIndex(index);
            }
        } finally {
            updatingCombo = false;
        }
        boolean any = !review.groups.isEmpty();
        // The marked flag decides between the could-not-work-out message and the none-recorded
        // message; either is shown only when there are no groups.
        noneLabel.setText(review.marked ? COULD_NOT_WORK_OUT_MESSAGE : NO_ERROR_MESSAGE);
        noneLabel.setVisible(!any);
        typeCombo.setVisible(any);
        summaryArea.setVisible(any);
        toggleButton.setVisible(any);
        // Needed because the guarded listener did not react to the rebuild's own selection events.
        refreshSelection();
    }

    /** The dropdown listing the repeated types. */
    public JComboBox<String> getTypeCombo() {
        return typeCombo;
    }

    /** The selected type's summary text, exactly the counts the prompt will carry. */
    public String getSummaryText() {
        return summaryArea.getText();
    }

    private void refreshSelection() {
        int index = typeCombo.getSelectedIndex();
        // An index of -1 (empty or cleared dropdown) or one past the groups gives null. That
        // clears the summary and empties the table.
        TradeInsights.PatternGroup group =
                index < 0 || index >= review.groups.size() ? null : review.groups.get(index);
        summaryArea.setText(
                group == null ? "" : String.join("\n", group.reportLines()));
        // Puts the caret, and any scrolling that follows it, back at the start of the new text.
        summaryArea.setCaretPosition(0);
        // The model holds the group's trades list itself. fireTableDataChanged makes the table and
        // its sorter read it again.
        tableModel.rows = group == null ? Collections.emptyList() : group.trades;
        tableModel.fireTableDataChanged();
        // Size the closed dropdown to the longest type name, never below
        // REPEATED_TYPE, and pin its height so the row does not stretch.
        String widest = REPEATED_TYPE;
        for (int i = 0; i < typeCombo.getItemCount(); i++) {
            if (typeCombo.getItemAt(i).length() > widest.length()) {
                widest = typeCombo.getItemAt(i);
            }
        }
        typeCombo.setPrototypeDisplayValue(widest);
        // The preferred height is measured again after the prototype changes, and the maximum is
        // reset so BoxLayout cannot stretch the dropdown taller.
        typeCombo.setMaximumSize(
                new Dimension(Integer.MAX_VALUE, typeCombo.getPreferredSize().height));
        sizeTradeColumns();
        updateTradeToggle();
    }

    private void updateTradeToggle() {
        // The button always shows the trade count, even while the table itself stays hidden.
        toggleButton.setText((expanded ? "Hide " : "Show ")
                + ReportFormat.formatTrades(tableModel.rows.size()));
        // An expanded toggle on a group with no trades still hides the table and its note.
        boolean show = expanded && !tableModel.rows.isEmpty();
        tradeScroll.setVisible(show);
        localLabel.setVisible(show);
        // Visibility changes the column's layout, so it is revalidated and repainted in the same
        // step.
        revalidate();
        repaint();
    }

    private void sizeTradeColumns() {
        FontMetrics metrics = tradeTable.getFontMetrics(tradeTable.getFont());
        FontMetrics headerMetrics = tradeTable.getTableHeader().getFontMetrics(
                tradeTable.getTableHeader().getFont());
        // One line height serves as horizontal padding for every column and as extra height for
        // the table pane.
        int pad = metrics.getHeight();
        // Rows get 8 pixels above the text's line height.
        tradeTable.setRowHeight(metrics.getHeight() + 8);
        for (int i = 0; i < tableModel.getColumnCount(); i++) {
            // A column is never narrower than its header text plus padding.
            int minimum = headerMetrics.stringWidth(tableModel.getColumnName(i)) + pad;
            int preferred = minimum;
            for (TradeInsights.TradeMetrics row : tableModel.rows) {
                String text = cellText(row, i);
                preferred = Math.max(preferred,
                        Math.min(metrics.stringWidth(text) + pad, metrics.charWidth('M') * 40));
            }
            TableColumn column = tradeTable.getColumnModel().getColumn(i);
            column.setMinWidth(minimum);
            column.setPreferredWidth(preferred);
            column.setWidth(preferred);
        }
        // The table pane is sized for two to eight rows; the table scrolls beyond them.
        int visible = Math.min(8, Math.max(2, tableModel.rows.size()));
        // A fixed 400-pixel preferred width, and a height of visible rows plus header plus
        // padding. With 12 trades, 8 rows show; with 0 or 1 trade, room for 2 is kept.
        tradeScroll.setPreferredSize(new Dimension(400,
                tradeTable.getRowHeight() * visible
                        + tradeTable.getTableHeader().getPreferredSize().height + pad));
    }

    /**
     * Follows the viewport's width, so the content only scrolls vertically.
     */
    private static final class ScrollablePanel extends JPanel implements Scrollable {
        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) {
            // Matches the outer scroll bar's unit increment of 16.
            return 16;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) {
            // A page scroll keeps 32 pixels of overlap, with a floor of 16. A 200-pixel viewport
            // moves 168 pixels.
            return Math.max(16, visible.height - 32);
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            // The panel is always as wide as the viewport, so BoxLayout lays out captions and the
            // text area at the visible width and they wrap.
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            // Keeps the preferred height, so content taller than the viewport scrolls vertically.
            return false;
        }
    }

    /** Formats one cell of the per-trade table; shared with the width measurement. */
    static String cellText(TradeInsights.TradeMetrics row, int column) {
        // Column numbers follow COLUMN_NAMES. sizeTradeColumns uses this method for measuring and
        // the renderer uses it for drawing, so widths match what is shown.
        switch (column) {
            case 0:
                // A non-positive entry time counts as unknown, not as the epoch.
                return row.trade.entryTime() > 0
                        ? Instant.ofEpochMilli(row.trade.entryTime())
                        .atZone(NEW_YORK_ZONE).format(TIMESTAMP_FORMAT) + " ET"
                        : "entry time unknown";
            case 1:
                return PromptBuilder2.sanitizeInstrument(row.trade.instrument());
            case 2:
                return row.outcome;
            case 3:
                // A negative count means the value is unknown.
                return row.consecutiveLosses < 0 ? "unknown" : String.valueOf(row.consecutiveLosses);
            case 4:
                // A negative value means there was no earlier loss, which differs from the unknown
                // sentinel used in column 3.
                return row.minutesSinceLoss < 0 ? "no earlier loss"
                        : ReportFormat.formatDuration(row.minutesSinceLoss);
            case 5:
                // NaN is checked first. A known total on a day with no earlier trade reads "no
                // trade yet" rather than a zero amount.
                return Double.isNaN(row.dayPnl) ? "unknown"
                        : row.earlierTradesToday == 0 ? "no trade yet"
                        : ReportFormat.formatSignedMoney(row.dayPnl);
            case 6:
                return row.sizeVsMedian;
            case 7:
                return row.setup;
            case 8:
                return row.trigger;
            default:
                // Reached for column 9, the emotions, with an empty list shown as "none".
                return row.emotions.isEmpty() ? "none" : String.join(", ", row.emotions);
        }
    }

    /** Typed columns: dates sort by instant, durations numerically, counts by value. */
    private static final class TradeTableModel extends AbstractTableModel {
        /**
         * The order and count here decide every column index used in cellText, getColumnClass and
         * getValueAt.
         */
        private static final String[] COLUMN_NAMES = {
                "Date", "Instrument", "Trade before", "Losses in a row", "Time since loss",
                "Day P&L before", "Size", "Setup", "Trigger", "Emotions"};

        /**
         * Replaced by refreshSelection; starts as an empty list so the counts and sizing work
         * before any review.
         */
        private List<TradeInsights.TradeMetrics> rows = Collections.emptyList();

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            return COLUMN_NAMES.length;
        }

        @Override
        public String getColumnName(int column) {
            return COLUMN_NAMES[column];
        }

        @Override
        public Class<?> getColumnClass(int column) {
            // Typed classes for the date, losses in a row, time since loss and day P&L columns let
            // the sorter compare them as numbers; the rest sort as text.
            switch (column) {
                case 0:
                case 4:
                    return Long.class;
                case 3:
                    return Integer.class;
                case 5:
                    return Double.class;
                default:
                    return String.class;
            }
        }

        @Override
        public Object getValueAt(int row, int column) {
            TradeInsights.TradeMetrics metrics = rows.get(row);
            // Unknown values come back as null, which DefaultRowSorter places before every value
            // in ascending order. Their display text still comes from cellText through the
            // renderer.
            switch (column) {
                case 0:
                    return metrics.trade.entryTime() > 0 ? metrics.trade.entryTime() : null;
                case 3:
                    return metrics.consecutiveLosses >= 0 ? metrics.consecutiveLosses : null;
                case 4:
                    return metrics.minutesSinceLoss >= 0 ? metrics.minutesSinceLoss : null;
                case 5:
                    // Only finite amounts count as sort keys here; NaN and infinite totals become
                    // null.
                    return Double.isFinite(metrics.dayPnl) ? metrics.dayPnl : null;
                default:
                    return cellText(metrics, column);
            }
        }
    }
}

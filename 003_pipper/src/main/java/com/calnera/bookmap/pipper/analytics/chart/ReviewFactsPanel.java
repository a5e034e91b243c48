/*
 * Shows a trade summary report as a collapsible Swing panel: a disclosure button on top and, below
 * it, a grid of titled sections with short HTML labels and fact tables. setTrade stores the report
 * and rebuildFacts replaces every section, then resizes fonts, sizes each table to its content and
 * reapplies the theme. Each table gets its rows from FactTableModel. doLayout picks one or two
 * grid columns from the panel width and font size. The button label is rewrapped to the panel
 * width whenever the size, font or expanded state changes, and cached values skip work when
 * nothing changed. Clicking the button flips the expanded state and passes the new state to the
 * optional callback.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;

import com.calnera.bookmap.pipper.journal2.LabelCatalog;
import com.calnera.bookmap.pipper.ui.FontSafe;
import com.calnera.bookmap.pipper.ui.HoverTips;
import com.calnera.bookmap.pipper.ui.HtmlWrap;

/** Collapsible view of captured context and review facts. */
public final class ReviewFactsPanel extends JPanel {

    /**
     * Clamped to at least 10 in the constructor; it drives every font size, row height, column
     * padding and the column-count threshold.
     */
    private final int fontSize;
    private final JButton collapseButton = new JButton();
    private final JPanel contentPanel = new JPanel(new BorderLayout());
    private final JPanel factsPanel = new JPanel(new GridLayout(0, 2, 6, 6));
    private final Consumer<Boolean> onToggle;
    private boolean expanded;
    private TradeSummaryAggregator.SummaryReport trade;
    private final Theme theme;
    /**
     * Cache for updateButtonText. lastText starts null, so the first call always wraps, whatever
     * the width.
     */
    private int lastWidth = -1;
    private java.awt.Font lastFont;
    private String lastText;

    public ReviewFactsPanel(int fontSize, boolean expandedByDefault, Consumer<Boolean> onToggle,
                            Color background, Color accent) {
        super(new BorderLayout(0, 4));
        // Registered first, so resizes and the font change made a few lines below both rewrap the
        // label.
        addComponentListener(new ComponentAdapter() {
            @Override public void componentResized(ComponentEvent e) { updateButtonText(); }
        });
        collapseButton.addPropertyChangeListener("font", e -> updateButtonText());
        this.fontSize = Math.max(10, fontSize);
        this.onToggle = onToggle;
        setOpaque(true);
        setBackground(background);
        setBorder(BorderFactory.createLineBorder(accent.darker()));
        theme = Theme.forBackground(background);
        collapseButton.setHorizontalAlignment(SwingConstants.LEFT);
        collapseButton.setFont(collapseButton.getFont().deriveFont(Font.BOLD, this.fontSize));
        collapseButton.getAccessibleContext().setAccessibleName("Captured context and review facts collapse control");
        // The state flips before the callback runs, so the callback receives the state the panel
        // now shows.
        collapseButton.addActionListener(e -> {
            setExpanded(!expanded);
            if (this.onToggle != null) this.onToggle.accept(expanded);
        });
        contentPanel.setOpaque(false);
        contentPanel.setBorder(BorderFactory.createEmptyBorder(4, 6, 6, 6));
        factsPanel.setOpaque(false);
        contentPanel.add(factsPanel);
        add(collapseButton, BorderLayout.NORTH);
        add(contentPanel, BorderLayout.CENTER);
        // Runs after the children are added, so both content visibility and the button label match
        // the initial state.
        setExpanded(expandedByDefault);
        // Applied last so that every child added above is themed.
        ThemeApplier.applyTheme(this, theme);
    }

    public boolean isExpanded() { return expanded; }

    public void setExpanded(boolean value) {
        expanded = value;
        contentPanel.setVisible(value);
        updateButtonText();
    }

    // Rewraps the button label only when width, font or label text changed.
    private void updateButtonText() {
        String text = FontSafe.disclosureLabel(collapseButton, expanded, "Captured context & review facts");
        Insets panelInsets = getInsets();
        Insets buttonInsets = collapseButton.getInsets();
        // Despite its name, this holds the panel's left plus right insets, which are subtracted to
        // get the usable width.
        int right = panelInsets.left + panelInsets.right;
        int width = getWidth() - right;
        // Skips the work when width, font and label are all unchanged, because resize and layout
        // events call this often.
        if (width == lastWidth && java.util.Objects.equals(collapseButton.getFont(), lastFont) && text.equals(lastText)) {
            return;
        }
        // Before the first layout the width is zero or negative, so the plain label is used.
        // Otherwise it is wrapped to the width left after the button insets and 4 px of slack.
        String html = width <= 0
                ? text
                : HtmlWrap.wrapHtml(text, collapseButton.getFontMetrics(collapseButton.getFont()),
                width - buttonInsets.left - buttonInsets.right - 4);
        // Only a changed string is set, which avoids extra property events and repaints from
        // repeated calls.
        if (!html.equals(collapseButton.getText())) collapseButton.setText(html);
        lastWidth = width;
        lastFont = collapseButton.getFont();
        lastText = text;
    }

    public void setTrade(TradeSummaryAggregator.SummaryReport trade) {
        this.trade = trade;
        rebuildFacts();
    }

    public int getGridColumns() { return ((GridLayout) factsPanel.getLayout()).getColumns(); }

    /**
     * Sums the row counts of every JTable nested anywhere in the facts grid.
     */
    public int getTableRowCount() { return countTableRows(factsPanel); }

    @Override
    public void doLayout() {
        updateButtonText();
        // Two columns need a font below 24 and a width of at least 42 font sizes. For example, at
        // size 12 the panel must be 504 px or wider; at size 24 or more it always uses one column.
        int columns = fontSize < 24 && getWidth() >= fontSize * 42 ? 2 : 1;
        GridLayout layout = (GridLayout) factsPanel.getLayout();
        // Revalidating only when the count changes keeps layout passes from retriggering each
        // other.
        if (layout.getColumns() != columns) {
            layout.setColumns(columns);
            factsPanel.revalidate();
        }
        super.doLayout();
    }

    /**
     * Runs on every setTrade. All old sections are removed first, and a null report gets a single
     * message section instead of the five fact sections.
     */
    private void rebuildFacts() {
        factsPanel.removeAll();
        TradeSummaryAggregator.SummaryReport summary = this.trade;
        if (summary == null) {
            factsPanel.add(titledSection("Trades", new JLabel("No trades match your Stats filters.")));
        } else {
            factsPanel.add(titledSection("Captured context", buildContextSection(summary)));
            factsPanel.add(titledSection("Actual target fills", buildFillsSection(summary)));
            factsPanel.add(titledSection("Execution errors you tagged",
                    createFactTable(summary.getBySecurity(), true, "Error")));
            factsPanel.add(titledSection("Emotions you tagged",
                    createFactTable(summary.getByCurrency(), true, "Emotion")));
            factsPanel.add(titledSection("Target outcomes you set", buildOutcomeSection(summary)));
        }
        // Fonts must be applied before fitTables, because column widths and row heights are
        // measured with the final fonts. revalidate and repaint are needed because the children
        // were replaced.
        applyFontSize(this);
        fitTables(this);
        ThemeApplier.applyTheme(this, theme);
        revalidate();
        repaint();
    }

    private JComponent buildContextSection(TradeSummaryAggregator.SummaryReport summary) {
        JPanel panel = newSectionPanel();
        panel.add(htmlLabel("Opening context saved with " + summary.getResolution().getResolved()
                + " of " + ReportFormat.formatTrades(summary.getCount()) + "."));
        panel.add(createFactTable(summary.getResolution().getGroups(), false, "Context"));
        return panel;
    }

    /**
     * The second sentence is added only when some trades lack target-fill data, using "is" for
     * exactly one such trade and "are" otherwise.
     */
    private JComponent buildFillsSection(TradeSummaryAggregator.SummaryReport summary) {
        TradeSummaryAggregator.FillSummary fills = summary.getFills();
        JPanel panel = newSectionPanel();
        panel.add(htmlLabel(ReportFormat.joinWords(
                "Target fills recorded for " + fills.getWithTarget() + " of "
                        + ReportFormat.formatTrades(summary.getCount()) + ".",
                fills.getWithoutTarget() > 0
                        ? ReportFormat.formatTrades(fills.getWithoutTarget()) + (fills.getWithoutTarget() == 1
                        ? " is" : " are") + " from before Pipper recorded target fills."
                        : "")));
        // The fill rate is formatted by formatMoney, which delegates to
        // ReportFormat.formatPercent.
        panel.add(htmlLabel("Trades with at least one target order filled: "
                + fills.getFilled() + " (" + formatMoney(fills.getFillRate()) + ")"));
        panel.add(htmlLabel("Contracts filled at your target orders: "
                + fills.getFilledAmount()));
        panel.add(createFactTable(summary.getFillGroups(), false, "Target fills"));
        return panel;
    }

    private JComponent buildOutcomeSection(TradeSummaryAggregator.SummaryReport summary) {
        JPanel panel = newSectionPanel();
        panel.add(htmlLabel("What you tagged, not what the fills show."));
        panel.add(createFactTable(summary.getByExchange(), false, "Target outcome"));
        panel.add(htmlLabel("Bail reason written on " + summary.getFullyResolved()
                + " of " + ReportFormat.formatTrades(summary.getCount()) + " (the text is not shown here)"));
        return panel;
    }

    /** Describes a context-format row relative to the newest format among the rows. */
    static String describeContext(String label, java.util.List<TradeSummaryAggregator.GroupStats> rows) {
        if (label == null || !label.matches("sdes-context/\\d+(?:\\.\\d+)?")) {
            return "Trades with opening context (format not recorded)";
        }
        double newest = 0;
        int older = 0;
        for (TradeSummaryAggregator.GroupStats row : rows) {
            if (row.getLabel() != null && row.getLabel().matches("sdes-context/\\d+(?:\\.\\d+)?")) {
                newest = Math.max(newest, parseContextVersion(row.getLabel()));
            }
        }
        for (TradeSummaryAggregator.GroupStats row : rows) {
            if (row.getLabel() != null && row.getLabel().matches("sdes-context/\\d+(?:\\.\\d+)?")
                    && parseContextVersion(row.getLabel()) < newest) older++;
        }
        return parseContextVersion(label) >= newest
                ? "Trades with opening context"
                : "Trades with opening context in an older format"
                + (older > 1 ? " (" + label.substring(label.indexOf('/') + 1) + ")" : "");
    }

    /**
     * Reads the number after the first slash and falls back to 0 if it cannot be parsed.
     */
    private static double parseContextVersion(String label) {
        try { return Double.parseDouble(label.substring(label.indexOf('/') + 1)); }
        catch (RuntimeException ignored) { return 0; }
    }

    /**
     * Walks the component tree. For each JTable, every column gets the width of its widest header
     * or cell text plus fontSize + 12 px, set as both minimum and preferred width. The enclosing
     * scroll pane is then sized to show every row. Its width is capped at 30 font sizes plus 4 px.
     * When the table is wider than that cap, the height grows by the horizontal scrollbar so the
     * scrollbar does not cover the last row. Example: at size 12 the cap is 360, so a 500 px table
     * gets a 364 px pane plus scrollbar height.
     */
    private void fitTables(java.awt.Component component) {
        if (component instanceof JTable table) {
            java.awt.FontMetrics metrics = table.getFontMetrics(table.getFont());
            java.awt.FontMetrics headerMetrics = table.getTableHeader()
                    .getFontMetrics(table.getTableHeader().getFont());
            int width = 0;
            // The row height is at least fontSize + 8 and also fits the measured font height plus
            // 8.
            table.setRowHeight(Math.max(metrics.getHeight() + 8, fontSize + 8));
            for (int column = 0; column < table.getColumnCount(); column++) {
                int columnWidth = headerMetrics.stringWidth(table.getColumnName(column)) + fontSize + 12;
                for (int row = 0; row < table.getRowCount(); row++) {
                    columnWidth = Math.max(columnWidth, metrics.stringWidth(
                            String.valueOf(table.getValueAt(row, column))) + fontSize + 12);
                }
                table.getColumnModel().getColumn(column).setMinWidth(columnWidth);
                table.getColumnModel().getColumn(column).setPreferredWidth(columnWidth);
                width += columnWidth;
            }
            java.awt.Container parent = table.getParent();
            if (parent instanceof JViewport && parent.getParent() instanceof JScrollPane scroll) {
                int height = table.getTableHeader().getPreferredSize().height
                        + table.getRowCount() * table.getRowHeight();
                // The viewport height leaves out the header, because the scroll pane shows the
                // header in its own column-header area.
                table.setPreferredScrollableViewportSize(new Dimension(width,
                        table.getRowCount() * table.getRowHeight()));
                scroll.setPreferredSize(new Dimension(
                        Math.min(width, fontSize * 30) + 4,
                        height + 4 + (width > fontSize * 30
                                ? scroll.getHorizontalScrollBar().getPreferredSize().height : 0)));
            }
        } else if (component instanceof java.awt.Container container) {
            for (java.awt.Component child : container.getComponents()) fitTables(child);
        }
    }

    private JPanel titledSection(String title, JComponent content) {
        JPanel panel = new JPanel(new BorderLayout(0, 3));
        panel.setOpaque(false);
        TitledBorder border = BorderFactory.createTitledBorder(title);
        java.awt.Font titleFont = javax.swing.UIManager.getFont("TitledBorder.font");
        // The title font comes from the look-and-feel's TitledBorder font, falling back to the
        // panel font, made bold at fontSize.
        border.setTitleFont((titleFont != null ? titleFont : getFont()).deriveFont(Font.BOLD, fontSize));
        panel.setBorder(border);
        panel.add(content);
        return panel;
    }

    /**
     * At most the first 12 rows are shown, while the full list still reaches the model so context
     * labels are compared against every row. A null source gives an empty table.
     */
    private JComponent createFactTable(List<TradeSummaryAggregator.GroupStats> source,
                                       boolean amountsInDollars, String keyColumn) {
        List<TradeSummaryAggregator.GroupStats> rows = source == null
                ? List.of() : source.subList(0, Math.min(12, source.size()));
        JTable table = new HoverTips.HoverTable(
                new FactTableModel(rows, amountsInDollars, keyColumn, source));
        // This is provisional; fitTables sets the final row height after fonts are applied.
        table.setRowHeight(Math.max(table.getRowHeight(), fontSize + 8));
        table.setFillsViewportHeight(false);
        // Auto-resize is off so that the widths set by fitTables are kept and overflow scrolls
        // horizontally.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.getTableHeader().setReorderingAllowed(false);
        table.getAccessibleContext().setAccessibleName("Captured review fact table: " + keyColumn);
        // No vertical scrollbar is shown because fitTables makes the pane tall enough for every
        // row.
        JScrollPane scroll = new JScrollPane(table, ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        // Left alignment matters because the section panels stack children with a vertical
        // BoxLayout.
        scroll.setAlignmentX(LEFT_ALIGNMENT);
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        return scroll;
    }

    private JPanel newSectionPanel() {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new javax.swing.BoxLayout(panel, javax.swing.BoxLayout.Y_AXIS));
        return panel;
    }

    private JLabel htmlLabel(String text) {
        return new JLabel("<html>" + text + "</html>");
    }

    /**
     * Recursive. Keeps each component's font family and style and changes only the size.
     */
    private void applyFontSize(java.awt.Component component) {
        component.setFont(component.getFont().deriveFont((float) fontSize));
        if (component instanceof java.awt.Container container) {
            for (java.awt.Component child : container.getComponents()) applyFontSize(child);
        }
    }

    private static String formatMoney(double value) {
        return ReportFormat.formatPercent(value);
    }

    private static int countTableRows(java.awt.Component component) {
        int count = component instanceof JTable table ? table.getRowCount() : 0;
        if (component instanceof java.awt.Container container) {
            for (java.awt.Component child : container.getComponents()) {
                count += countTableRows(child);
            }
        }
        return count;
    }

    /**
     * Four columns: the caller-named key, "count of total" trades, P&L and average R. allFacts
     * falls back to the shown rows when no full list is given.
     */
    private static final class FactTableModel extends AbstractTableModel {
        private final List<TradeSummaryAggregator.GroupStats> facts;
        private final List<TradeSummaryAggregator.GroupStats> allFacts;
        private final String[] columnNames;
        private final boolean amountsInDollars;

        FactTableModel(List<TradeSummaryAggregator.GroupStats> facts, boolean amountsInDollars, String keyColumn,
                       List<TradeSummaryAggregator.GroupStats> allFacts) {
            this.facts = facts;
            this.allFacts = allFacts == null ? facts : allFacts;
            this.amountsInDollars = amountsInDollars;
            this.columnNames = new String[]{keyColumn, "Trades", "P&L", "Avg R"};
        }

        @Override
        public int getRowCount() {
            return facts.size();
        }

        @Override
        public int getColumnCount() {
            return columnNames.length;
        }

        @Override
        public String getColumnName(int columnIndex) {
            return columnNames[columnIndex];
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            TradeSummaryAggregator.GroupStats row = facts.get(rowIndex);
            switch (columnIndex) {
                case 0: return translateStatus(row.getLabel());
                case 1: return row.getCount() + " of " + row.getTotal();
                case 2:
                    // No valued trades gives a text placeholder. Otherwise the dollar sum is
                    // shown, with a "from N" note when only some trades had amounts. Example:
                    // count 5 and valued 3 append " from " plus formatTrades(3).
                    return row.getValued() == 0
                            ? "No dollar amounts"
                            : ReportFormat.formatMoney(row.getValueSum())
                            + (row.getValued() < row.getCount()
                            ? " from " + ReportFormat.formatTrades(row.getValued()) : "");
                default:
                    // Same scheme for R multiples, using the measured count and its mean.
                    return row.getMeasured() == 0
                            ? "No recorded stops"
                            : ReportFormat.formatR(row.getMeasuredMean())
                            + (row.getMeasured() < row.getCount()
                            ? " from " + ReportFormat.formatTrades(row.getMeasured()) : "");
            }
        }

        /**
         * The two fill-status labels are reworded and context-format labels go through
         * describeContext with the full row list. Other labels pass through LabelCatalog only in
         * tables created with amountsInDollars true, which are the error and emotion tables; the
         * rest are shown raw.
         */
        private String translateStatus(String label) {
            if ("At least one actual target fill".equals(label)) return "At least one target order filled";
            if ("No actual target fill".equals(label)) return "No target order filled";
            if ("Schema unavailable".equals(label) || (label != null && label.startsWith("sdes-context/"))) {
                return describeContext(label, allFacts);
            }
            return amountsInDollars ? LabelCatalog.displayName(label) : label;
        }
    }
}

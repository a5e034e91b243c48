/*
 * Builds the journal trade rail: a themed JTable over a TradeRailModel in a scroll pane, with a
 * wrapping status legend below, all in one BorderLayout panel. The constructor sets up renderers,
 * fixed column widths, a row sorter and two selection paths. One is a selection listener and the
 * other a click override for re-clicking the selected row; both pass model row indexes to
 * selectRow only when the callbacks report no load or save. setRows raises the loading flag around
 * model updates. The date column is held outside the column model until setDateColumnShown adds
 * it.
 */
package com.calnera.bookmap.pipper.calendar;

import com.calnera.bookmap.pipper.ui.HoverTips;
import com.calnera.bookmap.pipper.ui.WrapLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.RowSorterEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

/**
 * Trade rail of the journal day view: a sortable table of trades with a
 * status legend below it. Selecting a row is reported through
 * {@link TradeRailCallbacks}.
 */
public final class TradeRailPanel {

    /**
     * Host hooks: the loading and saving flags gate every selectRow call; valueAt and findNote
     * feed the value and status cells; formatValue produces the value text; selectRow always
     * receives model indexes, never view indexes.
     */
    public interface TradeRailCallbacks {
        boolean isLoading();
        void setLoading(boolean flag);
        boolean isSaving();
        TradeMarkFlags findNote(String tradeKey);
        double valueAt(int modelRowIndex);
        String formatValue(double value);
        void selectRow(int modelRowIndex);
    }

    public static final String RAIL_NAME = "journalTradeRail";
    /**
     * Used by the panel's getPreferredSize: once the parent is at least 600 px wide, the panel's
     * width is capped at 40% of it, e.g. a 1000 px parent allows at most 400 px.
     */
    public static final int MIN_PARENT_WIDTH = 600;
    public static final double PARENT_WIDTH_RATIO = 0.4;
    public static final String LEGEND_TEXT =
            "\u25a0 marked up \u00b7 \u25cf setup \u00b7 \u2713 reviewed";

    public final JTable table;
    public final TradeRailModel model;
    public final JScrollPane scrollPane;
    public final JPanel panel;
    /**
     * Font ascent floored at 10 px; it sizes the bell and trade icons and feeds the row height.
     */
    public final int ascent;

    private final TradeRailCallbacks callbacks;
    private final TableColumn dateColumn;
    private final int preferredHeight;
    /**
     * True only while sortByTime changes the sort keys, so the sorter listener does not count that
     * change as the user's.
     */
    private boolean programmaticSort;
    /**
     * Set by any other sort-order change, such as a header click; sortByTime then leaves the
     * user's sort alone while its column is visible.
     */
    private boolean userSorted;

    public TradeRailPanel(Theme theme, Font font, TradeRailCallbacks callbacks) {
        this.callbacks = callbacks;
        this.model = new TradeRailModel(callbacks);
        this.table = new HoverTips.HoverTable(this.model) {
            // Model row under the mouse at press time, or -1 when none is recorded.
            private int pressedRow = -1;
            // Model row that was selected before the press changed anything, or -1.
            private int selectedAtPress = -1;

            private int modelRow(int viewRow) {
                return viewRow < 0 ? -1 : convertRowIndexToModel(viewRow);
            }

            @Override
            protected void processMouseEvent(MouseEvent e) {
                // Both values are captured before super handles the press, because that handling
                // moves the selection; only the earlier selection can show that the row was
                // already selected.
                if (e.getID() == MouseEvent.MOUSE_PRESSED) {
                    pressedRow = modelRow(rowAtPoint(e.getPoint()));
                    selectedAtPress = modelRow(getSelectedRow());
                }
                super.processMouseEvent(e);
                if (e.getID() == MouseEvent.MOUSE_CLICKED) {
                    int clickedRow = modelRow(rowAtPoint(e.getPoint()));
                    int selected = modelRow(getSelectedRow());
                    // A single click on the row that was already selected selects it again.
                    boolean activation = SwingUtilities.isLeftMouseButton(e)
                            && e.getClickCount() == 1
                            && isEnabled()
                            && clickedRow >= 0
                            && clickedRow == pressedRow
                            && clickedRow == selectedAtPress
                            && clickedRow == selected;
                    // Re-clicking the selected row changes nothing in the selection model, so the
                    // selection listener never fires; this path reports the click instead, under
                    // the same loading, saving and bounds guards.
                    if (activation && !callbacks.isLoading() && !callbacks.isSaving()
                            && clickedRow < TradeRailPanel.this.model.rows.size()) {
                        callbacks.selectRow(clickedRow);
                    }
                    // Reset so a later click event cannot match a stale press.
                    pressedRow = -1;
                    selectedAtPress = -1;
                }
            }
        };
        // Stops a model structure change from rebuilding the columns, which would drop the custom
        // renderers and widths and bring back the hidden date column.
        this.table.setAutoCreateColumnsFromModel(false);
        this.table.setFont(font);
        FontMetrics fm = table.getFontMetrics(font);
        this.ascent = Math.max(10, fm.getAscent());
        Font headerFont = font.deriveFont(Font.BOLD);
        table.setBackground(theme.cellBackground);
        table.setForeground(theme.textColor);
        table.setSelectionBackground(theme.hoverColor);
        table.setSelectionForeground(theme.accentText);
        table.setGridColor(theme.borderColor);
        table.setShowGrid(false);
        table.setIntercellSpacing(new Dimension(0, 0));
        // Row height is the larger of the font height plus 6 and the ascent plus 8, e.g. height 16
        // and ascent 12 give max(22, 20) = 22.
        table.setRowHeight(Math.max(fm.getHeight() + 6, ascent + 8));
        table.setName(RAIL_NAME);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.setFillsViewportHeight(true);
        table.getTableHeader().setFont(
                headerFont.deriveFont((float) Math.max(11, font.getSize() - 1)));
        table.getTableHeader().setBackground(theme.borderColor);
        table.getTableHeader().setForeground(theme.neutralColor);
        table.getTableHeader().setReorderingAllowed(false);
        // The replacement header shows the legend tooltip only over the status column. It matches
        // by model index, so it still works if the view columns differ from the model order, and
        // it returns null when HoverTips has queries turned off.
        JTableHeader rawHeader = new JTableHeader(table.getColumnModel()) {
            @Override
            public String getToolTipText(MouseEvent event) {
                if (!HoverTips.isQueryEnabled(this)) return null;
                int view = columnAtPoint(event.getPoint());
                return view >= 0 && getColumnModel().getColumn(view).getModelIndex() == TradeRailModel.COL_STATUS
                        ? LEGEND_TEXT : null;
            }
        };
        table.setTableHeader(rawHeader);
        // The new header does not take over the font, colors or reordering setting of the one it
        // replaces, so they are applied again.
        table.getTableHeader().setFont(
                headerFont.deriveFont((float) Math.max(11, font.getSize() - 1)));
        table.getTableHeader().setBackground(theme.borderColor);
        table.getTableHeader().setForeground(theme.neutralColor);
        table.getTableHeader().setReorderingAllowed(false);
        // The header renderer draws the sort arrow itself.
        table.getTableHeader().setDefaultRenderer(new SortHeaderRenderer(theme));

        DefaultTableCellRenderer textRenderer = new DefaultTableCellRenderer();
        textRenderer.setBackground(theme.cellBackground);
        textRenderer.setForeground(theme.textColor);
        BellIcon bellDim = new BellIcon(Math.min(12, ascent), theme.secondaryText);
        BellIcon bellAccent = new BellIcon(Math.min(12, ascent), theme.accentText);
        // Sorting reorders rows, so the view row is converted to a model row before planLocked is
        // read. Locked rows get a bell to the right of the text, in the accent color when
        // selected, plus a tooltip and accessible name.
        DefaultTableCellRenderer lockRenderer = new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable t, Object value, boolean sel, boolean focus, int viewRow, int col) {
                JLabel label = (JLabel) super.getTableCellRendererComponent(t, value, sel, focus, viewRow, col);
                int modelRow = viewRow < 0 ? -1 : t.convertRowIndexToModel(viewRow);
                boolean locked = modelRow >= 0 && modelRow < TradeRailPanel.this.model.rows.size()
                        && TradeRailPanel.this.model.rows.get(modelRow).planLocked;
                label.setIcon(locked ? (sel ? bellAccent : bellDim) : null);
                label.setHorizontalTextPosition(JLabel.LEFT);
                HoverTips.setTipText(label, locked ? "Plan locked" : null);
                label.getAccessibleContext().setAccessibleName(locked ? "Plan locked" : null);
                return label;
            }
        };
        DefaultTableCellRenderer numberRenderer = new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable t, Object value, boolean sel, boolean focus, int viewRow, int col) {
                // Non-Double values count as 0. The ±1e-9 band keeps rounding noise neutral: 2.5
                // paints in the profit color, −2.5 in the loss color, 1e-12 in neutral. A selected
                // row always uses the accent color.
                double sort = value instanceof Double ? (Double) value : 0;
                Component c = super.getTableCellRendererComponent(t, callbacks.formatValue(sort), sel, focus, viewRow, col);
                c.setForeground(sel ? theme.accentText
                        : sort > 1e-9 ? theme.profitColor : sort < -1e-9 ? theme.lossColor : theme.neutralColor);
                return c;
            }
        };
        numberRenderer.setHorizontalAlignment(DefaultTableCellRenderer.RIGHT);
        DefaultTableCellRenderer markRenderer = new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable t, Object value, boolean sel, boolean focus, int viewRow, int col) {
                // The text is blanked and a new TradeIcon is built from the flags on each paint;
                // null flags leave the cell without an icon.
                JLabel label = (JLabel) super.getTableCellRendererComponent(t, "", sel, focus, viewRow, col);
                label.setIcon(value instanceof TradeMarkFlags ? new TradeIcon((TradeMarkFlags) value, ascent, theme) : null);
                HoverTips.setTipText(label, LEGEND_TEXT);
                label.setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
                return label;
            }
        };
        // Renderers are set by view index while no column has been removed or moved yet, so view
        // index still equals model index.
        table.getColumnModel().getColumn(TradeRailModel.COL_TIME).setCellRenderer(textRenderer);
        table.getColumnModel().getColumn(TradeRailModel.COL_LABEL).setCellRenderer(lockRenderer);
        table.getColumnModel().getColumn(TradeRailModel.COL_VALUE).setCellRenderer(numberRenderer);
        table.getColumnModel().getColumn(TradeRailModel.COL_STATUS).setCellRenderer(markRenderer);
        table.getColumnModel().getColumn(TradeRailModel.COL_DATE).setCellRenderer(textRenderer);

        FontMetrics hfm = table.getTableHeader().getFontMetrics(table.getTableHeader().getFont());
        // Padding is the extra width the text renderer adds around its text, so each column width
        // includes it.
        int visiblePadding = measureCellPadding(table, textRenderer, fm);
        int sortIconSpace = sortIconSpace(table);
        // Each width is max(sample text, header text plus sort-icon room) plus 16 (12 for status)
        // plus padding. E.g. "00:00" at 30 px, "Time" at 26 px and 12 px of icon room give max(30,
        // 38) + 16 + padding.
        int[] widths = {Math.max(fm.stringWidth("00:00"), hfm.stringWidth("Time") + sortIconSpace) + 16 + visiblePadding,
                Math.max(fm.stringWidth("MNQ short REPLAY"), hfm.stringWidth("Trade") + sortIconSpace) + 16 + visiblePadding,
                Math.max(fm.stringWidth("+$99,999"), hfm.stringWidth("$") + sortIconSpace) + 16 + visiblePadding,
                Math.max(TradeIcon.iconWidthFor(ascent), hfm.stringWidth(this.model.getColumnName(TradeRailModel.COL_STATUS)) + sortIconSpace) + 12 + visiblePadding,
                Math.max(fm.stringWidth("2026-03-04"), hfm.stringWidth("Date") + sortIconSpace) + 16 + visiblePadding};
        // widths[c] matches view column c, which holds because the date column is still present at
        // index 4.
        for (int c = 0; c < widths.length; c++) {
            table.getColumnModel().getColumn(c).setMinWidth(widths[c]);
            table.getColumnModel().getColumn(c).setPreferredWidth(widths[c]);
        }
        // The date column starts hidden; setDateColumnShown puts it back.
        dateColumn = table.getColumnModel().getColumn(TradeRailModel.COL_DATE);
        // The column leaves the view but stays in the field. The model and the sorter still carry
        // date data, so showing the column needs no reload.
        table.getColumnModel().removeColumn(dateColumn);
        TableRowSorter<TradeRailModel> sorter = new TableRowSorter<>(this.model);
        // Status sorts by the flags' rank, and null flags rank as 0.
        sorter.setComparator(TradeRailModel.COL_STATUS,
                Comparator.comparingInt((TradeMarkFlags flags) -> flags == null ? 0 : flags.getRank()));
        sorter.setComparator(TradeRailModel.COL_DATE, Comparator.<String>naturalOrder());
        // The default ascending time sort is set before the listener is added, so it never marks
        // userSorted.
        sorter.setSortKeys(Collections.singletonList(
                new RowSorter.SortKey(TradeRailModel.COL_TIME, SortOrder.ASCENDING)));
        // Any sort-order change that does not come from sortByTime counts as a user choice.
        sorter.addRowSorterListener(e -> {
            if (!programmaticSort && e.getType() == RowSorterEvent.Type.SORT_ORDER_CHANGED) {
                userSorted = true;
            }
        });
        table.setRowSorter(sorter);
        table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Adjusting events and changes made during a load or save are ignored, so repopulating
        // through setRows reports no selection.
        table.getSelectionModel().addListSelectionListener(e -> {
            if (e.getValueIsAdjusting() || callbacks.isLoading() || callbacks.isSaving()) {
                return;
            }
            int viewRow = table.getSelectedRow();
            if (viewRow < 0) {
                return;
            }
            int modelRow = table.convertRowIndexToModel(viewRow);
            if (modelRow >= 0 && modelRow < this.model.rows.size()) {
                callbacks.selectRow(modelRow);
            }
        });

        this.scrollPane = new JScrollPane(table,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setBorder(BorderFactory.createLineBorder(theme.borderColor, 1));
        scrollPane.getViewport().setBackground(theme.cellBackground);
        // Aims for nine rows but at least 220 px: a row height of 22 gives 198, raised to 220; a
        // row height of 30 gives 270.
        this.preferredHeight = Math.max(220, table.getRowHeight() * 9);
        updatePreferredSize();

        // The wrapper caps its preferred width by the parent width only once the parent is wide
        // enough; below MIN_PARENT_WIDTH it keeps the natural width.
        this.panel = new JPanel(new BorderLayout()) {
            @Override
            public Dimension getPreferredSize() {
                Dimension base = super.getPreferredSize();
                Container parent = getParent();
                if (parent == null || parent.getWidth() < MIN_PARENT_WIDTH) {
                    return base;
                }
                int max = (int) (parent.getWidth() * PARENT_WIDTH_RATIO);
                return new Dimension(Math.min(base.width, max), base.height);
            }
        };
        panel.setOpaque(false);
        panel.add(this.scrollPane, BorderLayout.CENTER);
        panel.add(buildLegend(theme, font, ascent), BorderLayout.SOUTH);
    }

    /**
     * Builds three legend labels, each with a TradeIcon made from a mark state and a reviewed
     * flag; "reviewed" pairs UNTOUCHED with true. The whole strip carries the legend as its
     * tooltip and as an accessible name prefixed "Status: ".
     */
    private static JPanel buildLegend(Theme theme, Font font, int ascent) {
        JPanel legend = new JPanel(new WrapLayout(6, 2));
        legend.setOpaque(false);
        legend.setName("journalTradeRailLegend");
        legend.getAccessibleContext().setAccessibleName("Status: " + LEGEND_TEXT);
        HoverTips.setTipText(legend, LEGEND_TEXT);
        for (Object[] item : new Object[][]{
                {TradeMarkFlags.MarkState.MARKUP_ONLY, false, "marked up"},
                {TradeMarkFlags.MarkState.SETUP_ONLY, false, "setup"},
                {TradeMarkFlags.MarkState.UNTOUCHED, true, "reviewed"}}) {
            JLabel label = new JLabel((String) item[2], new TradeIcon(
                    (TradeMarkFlags.MarkState) item[0], (Boolean) item[1], ascent,
                    theme.secondaryText, theme.disabledText, theme.cellBackground),
                    SwingConstants.LEFT);
            label.setFont(font.deriveFont((float) Math.max(11, font.getSize() - 1)));
            label.setForeground(theme.neutralColor);
            legend.add(label);
        }
        return legend;
    }

    /** Width the renderer adds around the text (insets and the like). */
    private static int measureCellPadding(JTable t, DefaultTableCellRenderer renderer,
                                          FontMetrics cellMetrics) {
        // Renders a sample string and subtracts its raw text width to find the renderer's insets,
        // floored at 0.
        Component back = renderer.getTableCellRendererComponent(t, "00:00", false, false, 0, 0);
        int visibleTextWidth = back.getPreferredSize().width;
        // Renders an empty value so the shared renderer does not keep the sample text.
        renderer.getTableCellRendererComponent(t, "", false, false, 0, 0);
        return Math.max(0, visibleTextWidth - cellMetrics.stringWidth("00:00"));
    }

    /** Room a header needs for the widest sort icon plus its gap, or 0 without icons. */
    private static int sortIconSpace(JTable t) {
        int iconWidth = 0;
        // Takes the widest of the look-and-feel's three sort icons. It runs after the header
        // renderer is replaced, so the gap comes from SortHeaderRenderer, which is a JLabel.
        for (String key : new String[]{"Table.ascendingSortIcon",
                "Table.descendingSortIcon", "Table.naturalSortIcon"}) {
            Icon icon = javax.swing.UIManager.getIcon(key);
            if (icon != null) iconWidth = Math.max(iconWidth, icon.getIconWidth());
        }
        if (iconWidth <= 0) return 0;
        TableCellRenderer renderer = t.getTableHeader().getDefaultRenderer();
        int gap = renderer instanceof JLabel
                ? ((JLabel) renderer).getIconTextGap()
                : new JLabel().getIconTextGap();
        return iconWidth + gap;
    }

    private void updatePreferredSize() {
        // Sums the preferred widths of the visible columns only, plus 24 px. It is called again
        // after the date column is toggled so the scroll pane tracks the change; the height stays
        // fixed.
        int width = 24;
        TableColumnModel columns = table.getColumnModel();
        for (int c = 0; c < columns.getColumnCount(); c++) {
            width += columns.getColumn(c).getPreferredWidth();
        }
        scrollPane.setPreferredSize(new Dimension(width, preferredHeight));
        scrollPane.revalidate();
    }

    public boolean isDateColumnShown() {
        TableColumnModel columns = table.getColumnModel();
        for (int c = 0; c < columns.getColumnCount(); c++) {
            // An identity check against the stored column object, so it does not depend on names
            // or positions.
            if (columns.getColumn(c) == dateColumn) {
                return true;
            }
        }
        return false;
    }

    public void setDateColumnShown(boolean shown) {
        if (shown == isDateColumnShown()) {
            return;
        }
        TableColumnModel columns = table.getColumnModel();
        if (shown) {
            columns.addColumn(dateColumn);
            // addColumn appends at the end; the move then puts the date column first.
            columns.moveColumn(columns.getColumnCount() - 1, 0);
        } else {
            columns.removeColumn(dateColumn);
        }
        updatePreferredSize();
    }

    /** Sorts by time unless the user picked a sort on a column that is still visible. */
    public void sortByTime(boolean newestFirst) {
        if (userSorted && isSortColumnVisible()) {
            return;
        }
        // Cleared so that, once the user's sort column is hidden, later calls keep applying the
        // time sort until the user picks a new one.
        userSorted = false;
        // The flag hides this change from the sorter listener, and the finally block clears it
        // even if setSortKeys throws.
        programmaticSort = true;
        try {
            table.getRowSorter().setSortKeys(Collections.singletonList(
                    new RowSorter.SortKey(TradeRailModel.COL_TIME,
                            newestFirst ? SortOrder.DESCENDING : SortOrder.ASCENDING)));
        } finally {
            programmaticSort = false;
        }
    }

    /**
     * Returns true when there is no sorter. It skips UNSORTED keys and returns false if any other
     * key's model column has no visible column, e.g. a date sort after the date column is hidden.
     */
    private boolean isSortColumnVisible() {
        RowSorter<?> sorter = table.getRowSorter();
        if (sorter == null) {
            return true;
        }
        for (RowSorter.SortKey key : sorter.getSortKeys()) {
            if (key.getSortOrder() == SortOrder.UNSORTED) {
                continue;
            }
            boolean found = false;
            TableColumnModel columns = table.getColumnModel();
            for (int c = 0; c < columns.getColumnCount(); c++) {
                if (columns.getColumn(c).getModelIndex() == key.getColumn()) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    public void setRows(List<TradeRow> rows) {
        // The loading flag makes the selection listener and the click path ignore events fired
        // while the rows are replaced; finally clears it even if the update throws.
        callbacks.setLoading(true);
        try {
            model.setRows(rows);
        } finally {
            callbacks.setLoading(false);
        }
    }

    /**
     * Header renderer that ignores selection and focus, paints with theme colors and a bottom and
     * right divider, and keeps the icon right of the text. Only a column whose model index matches
     * the first sort key gets an icon: descending shows the descending icon, any other order the
     * ascending one.
     */
    private static final class SortHeaderRenderer extends DefaultTableCellRenderer {
        private final Theme theme;

        SortHeaderRenderer(Theme theme) {
            this.theme = theme;
            setHorizontalAlignment(SwingConstants.LEFT);
            setHorizontalTextPosition(SwingConstants.LEFT);
        }

        @Override
        public Component getTableCellRendererComponent(JTable t, Object value, boolean sel, boolean focus, int row, int col) {
            super.getTableCellRendererComponent(t, value, false, false, row, col);
            JTableHeader header = t == null ? null : t.getTableHeader();
            if (header != null) {
                setFont(header.getFont());
            }
            setOpaque(true);
            setBackground(theme.borderColor);
            setForeground(theme.textColor);
            setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(0, 0, 1, 1, theme.cellBackground),
                    BorderFactory.createEmptyBorder(2, 4, 2, 4)));
            Icon sortIcon = null;
            if (t != null && t.getRowSorter() != null && col >= 0) {
                int modelCol = t.convertColumnIndexToModel(col);
                // Only the primary sort key gets an icon.
                Iterator<? extends RowSorter.SortKey> keys = t.getRowSorter().getSortKeys().iterator();
                if (keys.hasNext()) {
                    RowSorter.SortKey key = keys.next();
                    if (key.getColumn() == modelCol) {
                        String uiKey = key.getSortOrder() == SortOrder.DESCENDING
                                ? "Table.descendingSortIcon"
                                : "Table.ascendingSortIcon";
                        sortIcon = javax.swing.UIManager.getIcon(uiKey);
                    }
                }
            }
            setIcon(sortIcon);
            return this;
        }
    }
}

/*
 * Shows per-day review rows in a read-only Swing table inside its own scroll pane, which has no
 * vertical scroll bar, so the viewport height is sized to fit every row. setRows swaps the model
 * contents and calls fitColumns, and doLayout calls fitColumns again before each layout pass. This
 * keeps column widths and viewport height in step with the current font and data.
 */
package com.calnera.bookmap.pipper.journal;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import com.calnera.bookmap.pipper.ui.HoverTips;

/**
 * Read-only table with one row per ET calendar day of the selected
 * period. Columns widen to fit their contents.
 *
 * @implNote Shown inside its own {@link JScrollPane} without a
 *           vertical scroll bar.
 */
final class DailyTable extends HoverTips.HoverTable {

    /**
     * isCellEditable returning false for every cell is what makes the table read-only; the header
     * order is the order setRows expects in each row array.
     */
    private final DefaultTableModel model = new DefaultTableModel(
            new String[]{"Date (ET)", "Trades", "Selected P&L", "Errors", "Misses",
                    "Plan", "Reviewed"}, 0) {
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };

    /** Scroll pane wrapping this table. */
    final JScrollPane scroll;

    DailyTable(WidgetFactory widgets) {
        setModel(model);
        setName("periodDailyTable");
        setFont(widgets.bodyFont);
        getAccessibleContext().setAccessibleName("Daily review for selected period");
        setAutoResizeMode(AUTO_RESIZE_OFF);
        // Font height plus 12 pixels leaves room for the renderer's 4+4 vertical padding.
        setRowHeight(getFontMetrics(getFont()).getHeight() + 12);
        setBackground(widgets.theme.canvas);
        setForeground(widgets.theme.focus);
        setGridColor(widgets.theme.hover);
        setSelectionBackground(widgets.theme.pressed);
        setSelectionForeground(widgets.theme.focus);
        getTableHeader().setFont(widgets.bodyFont);
        getTableHeader().setForeground(widgets.theme.focus);
        getTableHeader().setBackground(widgets.theme.pressed);
        DefaultTableCellRenderer pad = new DefaultTableCellRenderer();
        pad.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
        // One renderer registered for Object.class covers every column, since the default model
        // reports Object as each column's class.
        setDefaultRenderer(Object.class, pad);

        scroll = new JScrollPane(this,
                JScrollPane.VERTICAL_SCROLLBAR_NEVER,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scroll.setName("periodDailyTableScroll");
        scroll.getViewport().setBackground(widgets.theme.canvas);
        scroll.setAlignmentX(LEFT_ALIGNMENT);
    }

    /**
     * Replaces the displayed day rows and refits the columns.
     *
     * @param rows one {@code String[]} per ET day, in header column
     *             order
     */
    void setRows(List<String[]> rows) {
        // Clearing first means the new rows replace the old ones rather than appending.
        model.setRowCount(0);
        for (String[] row : rows) {
            model.addRow(row);
        }
        fitColumns();
    }

    private void fitColumns() {
        FontMetrics fm = getFontMetrics(getFont());
        for (int c = 0; c < getColumnCount(); c++) {
            // A 60-pixel header with a 90-pixel widest cell gives 110, the 20 extra pixels
            // covering the 6+6 side padding.
            int width = fm.stringWidth(getColumnName(c)) + 20;
            for (int r = 0; r < getRowCount(); r++) {
                width = Math.max(width, fm.stringWidth(
                        String.valueOf(getValueAt(r, c))) + 20);
            }
            getColumnModel().getColumn(c).setPreferredWidth(width);
            // Setting the minimum as well keeps a column from shrinking below its text.
            getColumnModel().getColumn(c).setMinWidth(width);
        }
        setRowHeight(fm.getHeight() + 12);
        // Five rows at 28 pixels give a 140-pixel viewport; with no rows it is zero.
        setPreferredScrollableViewportSize(new Dimension(
                getPreferredSize().width, getRowCount() * getRowHeight()));
    }

    @Override
    public void doLayout() {
        fitColumns();
        super.doLayout();
    }
}

/*
 * Presents a list of TradeRow objects as a read-only, five-column Swing table model. Time, label
 * and date are read straight from each row. The value column asks the callbacks by model row
 * index, and the status column asks them by the row's trade key, so both are fetched again on
 * every cell read.
 */
package com.calnera.bookmap.pipper.calendar;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Table model for the journal trade rail. The value and status columns are
 * pulled through {@link TradeRailPanel.TradeRailCallbacks}.
 */
public final class TradeRailModel extends AbstractTableModel {

    public static final int COL_TIME = 0;
    public static final int COL_LABEL = 1;
    public static final int COL_VALUE = 2;
    public static final int COL_STATUS = 3;
    public static final int COL_DATE = 4;

    private static final String[] COLUMN_NAMES = {"Time", "Trade", "$", "Status", "Date"};

    /**
     * Public so the panel can bounds-check model indexes against it; editing it directly fires no
     * table event, so updates go through setRows.
     */
    public final List<TradeRow> rows = new ArrayList<>();
    private final TradeRailPanel.TradeRailCallbacks callbacks;

    TradeRailModel(TradeRailPanel.TradeRailCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override public int getRowCount() { return rows.size(); }
    @Override public int getColumnCount() { return COLUMN_NAMES.length; }
    @Override public String getColumnName(int columnIndex) { return COLUMN_NAMES[columnIndex]; }
    @Override public boolean isCellEditable(int rowIndex, int columnIndex) { return false; }

    @Override public Class<?> getColumnClass(int columnIndex) {
        if (columnIndex == COL_TIME) return OrderedLabel.class;
        if (columnIndex == COL_VALUE) return Double.class;
        if (columnIndex == COL_STATUS) return TradeMarkFlags.class;
        return String.class;
    }

    @Override public Object getValueAt(int rowIndex, int columnIndex) {
        TradeRow row = rows.get(rowIndex);
        switch (columnIndex) {
            case COL_TIME: return row.time;
            case COL_LABEL: return row.label;
            // The callback gets the model index, not the view index, so its data must follow the
            // same order as rows.
            case COL_VALUE: return callbacks.valueAt(rowIndex);
            case COL_STATUS: return callbacks.findNote(row.tradeKey);
            case COL_DATE: return row.date;
            default: return null;
        }
    }

    /**
     * A null list leaves the table empty. The existing list is refilled, then one full
     * data-changed event makes the sorter and view rebuild.
     */
    void setRows(List<TradeRow> next) {
        rows.clear();
        if (next != null) {
            rows.addAll(next);
        }
        fireTableDataChanged();
    }
}

package com.calnera.bookmap.pipper.missed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.swing.table.AbstractTableModel;

/**
 * Table model for the missed trades.
 *
 * Rows are a snapshot in the order passed to {@link #setTrades}, so a model
 * row maps back to its {@link MissedTrade} via {@link #getTrade}. Column
 * values are {@link CellValue}s so numeric columns sort by the underlying
 * number while the formatted text stays visible.
 */
public final class MissedTradeTableModel extends AbstractTableModel {

    /**
     * Column indexes into each row array. Each must stay below MissedText.COLUMN_NAMES.length,
     * because that length sizes every row.
     */
    public static final int COL_TIME       = 0;
    public static final int COL_INSTRUMENT = 1;
    public static final int COL_DIRECTION  = 2;
    public static final int COL_PRICE      = 3;
    /** The feed source (bucket) the flag was raised on. */
    public static final int COL_SYMBOL     = 4;
    /** The optional chart setup tag. */
    public static final int COL_SETUP      = 5;
    public static final int COL_REASONS    = 6;
    public static final int COL_RESULT     = 7;
    public static final int COL_NOTE       = 8;

    /** A single displayed cell: visible text, an optional tooltip, and a
     *  numeric sort key (NaN for non-numeric columns). */
    public static final class CellValue implements Comparable<CellValue> {
        public final String text;
        public final String tooltip;
        final double sortValue;

        CellValue(String text, String tooltip, double sortValue) {
            // A null text becomes empty so that compareTo can compare texts without a null check.
            this.text = text == null ? "" : text;
            this.tooltip = tooltip;
            this.sortValue = sortValue;
        }

        CellValue(String text, String tooltip) {
            this(text, tooltip, Double.NaN);
        }

        /**
         * Cells with a number sort before cells without one, and numbers sort ascending. Two cells
         * without numbers fall back to case-insensitive text. For example: -5.0, 2.0, then "abc",
         * "Abd".
         */
        @Override public int compareTo(CellValue other) {
            boolean a = !Double.isNaN(sortValue);
            boolean b = !Double.isNaN(other.sortValue);
            if (a && b) return Double.compare(sortValue, other.sortValue);
            if (a != b)  return a ? -1 : 1;
            return text.compareToIgnoreCase(other.text);
        }

        @Override public String toString() { return text; }
    }

    private List<MissedTrade> trades = Collections.emptyList();
    private List<CellValue[]> rows = Collections.emptyList();

    @Override public int getRowCount() {
        return rows.size();
    }

    @Override public int getColumnCount() {
        return MissedText.COLUMN_NAMES.length;
    }

    @Override public String getColumnName(int column) {
        return MissedText.COLUMN_NAMES[column];
    }

    /**
     * Every column reports CellValue, so a sorter compares cells through compareTo and not as
     * plain strings.
     */
    @Override public Class<?> getColumnClass(int column) {
        return CellValue.class;
    }

    @Override public Object getValueAt(int rowIndex, int columnIndex) {
        return rows.get(rowIndex)[columnIndex];
    }

    @Override public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }

    public MissedTrade getTrade(int modelRow) {
        // An out-of-range row gives null and does not throw, unlike getValueAt.
        if (modelRow < 0 || modelRow >= trades.size()) return null;
        return trades.get(modelRow);
    }

    public void setTrades(List<MissedTrade> trades, List<TradeStateClassifier.Classification> outcomes,
                          Function<String, String> reasonLabeler,
                          BiFunction<MissedTrade, Double, String> priceFormatter,
                          int format, boolean netOfFees) {
        // outcomes is read by the same index as trades, so it must have at least as many entries.
        // The list is copied but the trades in it are not, so rows share the caller's MissedTrade
        // objects.
        List<MissedTrade> snapshot = new ArrayList<MissedTrade>(trades);
        List<CellValue[]> built = new ArrayList<CellValue[]>(snapshot.size());
        for (int i = 0; i < snapshot.size(); i++) {
            built.add(buildRow(snapshot.get(i), outcomes.get(i), reasonLabeler,
                priceFormatter, format, netOfFees));
        }
        // The fields are swapped only after every row has been built. An exception in buildRow
        // therefore leaves the previous rows and trades in place.
        this.trades = Collections.unmodifiableList(snapshot);
        this.rows = Collections.unmodifiableList(built);
        fireTableDataChanged();
    }

    static CellValue[] buildRow(MissedTrade trade, TradeStateClassifier.Classification outcome,
                                Function<String, String> reasonLabeler,
                                BiFunction<MissedTrade, Double, String> priceFormatter,
                                int format, boolean netOfFees) {
        // Any slot not assigned below stays null.
        CellValue[] row = new CellValue[MissedText.COLUMN_NAMES.length];
        // Sorted by the raw timestamp.
        row[COL_TIME] = new CellValue(DisplayFormat.formatTimestamp(trade.ts, format), null,
            trade.ts);
        row[COL_INSTRUMENT] = new CellValue(DisplayFormat.displayName(trade), trade.instrument);
        row[COL_DIRECTION] = new CellValue(MissedText.sideAbbrev(trade.direction),
            MissedText.sideLong(trade.direction));
        // A non-finite price shows as blank and gets no sort key, so it sorts after every priced
        // row.
        row[COL_PRICE] = new CellValue(
            Double.isFinite(trade.price) ? priceFormatter.apply(trade, trade.price) : "",
            null,
            Double.isFinite(trade.price) ? trade.price : Double.NaN);
        // Display label of the feed source the flag was raised on.
        row[COL_SYMBOL] = new CellValue(MissedText.modeText(FeedSource.sourceOf(trade)), null);
        row[COL_SETUP] = new CellValue(trade.setup == null ? "" : trade.setup, null);
        row[COL_REASONS] = new CellValue(joinReasons(trade, reasonLabeler), null);
        double netValue = outcome.valueFor(netOfFees);
        // Unknown results get no sort key (NaN, sorted after numbers);
        // otherwise the value itself, or a signed zero when it is not finite.
        double sortKey;
        // In ascending order, losses such as -12.5 come first, then -0.0, then 0.0, then gains
        // such as 3.0, then unknowns. Double.compare ranks -0.0 below 0.0.
        if (outcome.result == TradeStateClassifier.Result.UNKNOWN) {
            sortKey = Double.NaN;
        } else if (!Double.isFinite(netValue)) {
            // Winner without a dollar figure — sort above losers.
            sortKey = outcome.result == TradeStateClassifier.Result.WINNER ? 0.0 : -0.0;
        } else {
            sortKey = netValue;
        }
        row[COL_RESULT] = new CellValue(MissedText.outcomeText(outcome, netOfFees),
                                        MissedText.measurementText(outcome), sortKey);
        // A one-line preview of the note; the trimmed full note is the tooltip.
        String exactNote = trade.note == null ? null : trade.note.trim();
        // The preview comes from the raw note. A blank or whitespace-only note gets no tooltip.
        row[COL_NOTE] = new CellValue(DisplayFormat.toSingleLine(trade.note),
                (exactNote == null || exactNote.isEmpty()) ? null : exactNote);
        return row;
    }

    private static String joinReasons(MissedTrade trade, Function<String, String> reasonLabeler) {
        // Null keys and keys whose label is null or empty are skipped. A label produced by several
        // keys appears once, at its first position. For example, two keys both labeled "Late" give
        // just "Late".
        if (trade.reasons == null) return "";
        List<String> reasons = new ArrayList<String>();
        for (String key : trade.reasons) {
            String label = key == null ? null : reasonLabeler.apply(key);
            if (label == null || label.isEmpty()) continue;
            if (!reasons.contains(label)) reasons.add(label);
        }
        return String.join(", ", reasons);
    }
}

package com.calnera.bookmap.pipper.sizestep;

import com.calnera.bookmap.pipper.analytics.chart.ScenarioTypes;
import com.calnera.bookmap.pipper.analytics.chart.TradeStats;
import com.calnera.bookmap.pipper.journal2.PanelFactory;
import com.calnera.bookmap.pipper.ui.HoverTips;
import com.calnera.bookmap.pipper.ui.HtmlLabels;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Swing presentation for the Size section on the Trade Log page.
 *
 * <p>Renders a pre-computed {@link SizeAnalysis} snapshot: a line telling the user this works with
 * live trades only, the newest size-step notice with a Dismiss button (also published to the
 * {@link Notifier}), one card per size step, newest first, and a table of live trades by size.
 * Both dismissal paths (the panel button and the notifier's action) carry the notice's trade key
 * to the caller.
 */
public final class SizePanel extends JPanel {

    /**
     * Receives the current notice: its text, the dismiss button text and the dismiss action. Null
     * text means nothing to show.
     */
    public interface Notifier {
        void show(String noteText, String dismissText, Runnable dismiss);
    }
    private final int fontSize;
    private final Color textColor;
    private final Color noteColor;
    private final Consumer<String> onDismiss;
    private final Notifier notifier;
    private SizeAnalysis snapshot;

    /**
     * @param background not used by this section
     * @param notifier   receives every change of the current notice (null text = nothing to show)
     */
    public SizePanel(int baseFontSize, Color background, Color textColor, Color noteColor,
                     Consumer<String> onDismiss, Notifier notifier) {
        // Fonts are never smaller than 13, whatever base size is passed.
        this.fontSize = Math.max(13, baseFontSize);
        this.textColor = textColor != null ? textColor : Color.WHITE;
        this.noteColor = noteColor != null ? noteColor : Color.GRAY;
        // No-op defaults let later code call onDismiss and notifier without null checks.
        this.onDismiss = onDismiss != null ? onDismiss : tag -> { };
        this.notifier = notifier != null ? notifier : (text, label, dismiss) -> { };
        setName("sizeSection");
        setOpaque(false);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        getAccessibleContext().setAccessibleName("By size");
        // Renders the empty state and tells the notifier there is nothing to show.
        refresh(null);
    }

    /** Re-render for a new snapshot (or the empty case when it is null or not a
     *  {@link SizeAnalysis}) and publish the current notice to the notifier. Call on the EDT. */
    public void refresh(ScenarioTypes.ScenarioCheck snapshot) {
        // Any snapshot that is not a SizeAnalysis is treated like null.
        this.snapshot = snapshot instanceof SizeAnalysis ? (SizeAnalysis) snapshot : null;
        // Every refresh rebuilds all children; the live-trades-only line always comes first.
        removeAll();
        add(makeLabel(
                "Live trades only; uses every live trade for the instrument picked above, "
                        + "whatever the period and the Show boxes.", true));
        if (this.snapshot == null) {
            // Clears the notifier so a notice from an earlier snapshot does not stay visible.
            notifier.show(null, null, null);
            revalidate();
            repaint();
            return;
        }
        if (!this.snapshot.isEnabled()) {
            add(makeLabel("Size notes are off (Settings, Trade Log).",
                    true));
        }
        String note = SizeStrings.leftOutNote(this.snapshot.getTotalCount(), this.snapshot.getLiveCount());
        if (note != null) {
            add(makeLabel(note, true));
        }
        SizeAnalysis.SizeRow notice = this.snapshot.getLastLockedRow();
        if (notice != null) {
            String text = SizeStrings.sizeStepMessage(notice);
            String key = notice.getTrade().getKey();
            add(makeLabel(text, false));
            JPanel buttons = PanelFactory.createWrapPanel(null, 6, 2);
            buttons.setOpaque(false);
            buttons.setAlignmentX(LEFT_ALIGNMENT);
            buttons.setName("sizeNote");
            JButton dismiss = new JButton("Dismiss");
            dismiss.setName("sizeNoteDismiss");
            dismiss.setFont(dismiss.getFont().deriveFont((float) fontSize));
            // Carries the notice's own key: the caller dismisses exactly this notice (a click
            // can never hide a newer one that appears later).
            dismiss.addActionListener(event -> onDismiss.accept(key));
            buttons.add(dismiss);
            add(buttons);
            // The notifier's action carries the same key as the panel button, so both dismiss this
            // exact notice.
            notifier.show(text, "Dismiss", () -> onDismiss.accept(key));
        } else {
            // Without a current notice the notifier is cleared, as in the empty case.
            notifier.show(null, null, null);
        }
        List<SizeAnalysis.SizeRow> history = this.snapshot.getRows();
        // No size groups at all gets one message; groups without any step gets the other.
        if (this.snapshot.getNotes().isEmpty()) {
            add(makeLabel("No live trades with a size and a dollar value for this instrument.", true));
        } else if (history.isEmpty()) {
            add(makeLabel("No size step up in these live trades yet (a step needs 30 live "
                    + "trades before it).", true));
        }
        // Newest step first.
        for (int i = history.size() - 1; i >= 0; i--) {
            add(buildTradeRow(history.get(i)));
        }
        if (!this.snapshot.getNotes().isEmpty()) {
            add(buildTableSection(this.snapshot.getNotes()));
        }
        revalidate();
        repaint();
    }

    /** Visible panel text (buttons, labels, the first column of table rows), one element per
     *  line. */
    public String dumpText() {
        StringBuilder out = new StringBuilder();
        appendText(this, out);
        return out.toString();
    }

    private static void appendText(java.awt.Component component, StringBuilder out) {
        // Hidden components and all their children are left out.
        if (!component.isVisible()) {
            return;
        }
        if (component instanceof JButton) {
            out.append(((JButton) component).getText()).append('\n');
        } else if (component instanceof JLabel) {
            // The accessible name is the exact plain text; the visible label may be HTML-wrapped.
            out.append(((JLabel) component).getAccessibleContext().getAccessibleName()).append('\n');
        } else if (component instanceof JTable) {
            JTable table = (JTable) component;
            for (int row = 0; row < table.getRowCount(); row++) {
                out.append(table.getValueAt(row, 0)).append('\n');
            }
        }
        // Runs for every container, JButton and JLabel included, after its own text is written.
        if (component instanceof java.awt.Container) {
            for (java.awt.Component child : ((java.awt.Container) component).getComponents()) {
                appendText(child, out);
            }
        }
    }

    /** One step's card: a bold header with the range, the instrument and the date, an early-read
     *  note for a thin sample, then one comparison line per signal. */
    private JPanel buildTradeRow(SizeAnalysis.SizeRow step) {
        JPanel block = new JPanel();
        block.setOpaque(false);
        block.setLayout(new BoxLayout(block, BoxLayout.Y_AXIS));
        block.setAlignmentX(LEFT_ALIGNMENT);
        block.setBorder(BorderFactory.createEmptyBorder(6, 0, 2, 0));
        JLabel header = makeLabel(SizeStrings.rangeLabel(step.getEarlierKey(),
                step.getInstrument(), step.getDate()), false);
        header.setFont(header.getFont().deriveFont(java.awt.Font.BOLD));
        block.add(header);
        // The early-read note passes the later side's sample size.
        if (step.isThinSample()) {
            block.add(makeLabel(SizeStrings.earlyReadNote(step.getLater().getSampleSize()), true));
        }
        // One comparison line per Signal value, in the enum's declaration order.
        for (SizeAnalysis.Signal signal : SizeAnalysis.Signal.values()) {
            block.add(makeLabel(SizeStrings.comparisonLine(signal, step.getEarlier(),
                    step.getLater(), step.getInstrument()), true));
        }
        return block;
    }

    /**
     * The "Live trades by size" heading and table, at most 8 rows tall.
     */
    private JPanel buildTableSection(List<SizeAnalysis.SizeGroup> notes) {
        JPanel section = new JPanel(new BorderLayout(0, 2));
        section.setOpaque(false);
        section.setAlignmentX(LEFT_ALIGNMENT);
        section.setBorder(BorderFactory.createEmptyBorder(6, 0, 0, 0));
        JLabel heading = makeLabel("Live trades by size", false);
        section.add(heading, BorderLayout.NORTH);
        JTable table = new HoverTips.HoverTable(new SizeTableModel(notes));
        table.setName("sizeTable");
        table.setFont(table.getFont().deriveFont((float) fontSize));
        table.getTableHeader().setFont(table.getTableHeader().getFont().deriveFont((float) fontSize));
        // Row height grows with the font size (font size plus 8 px padding).
        table.setRowHeight(Math.max(table.getRowHeight(), fontSize + 8));
        // Columns size to their content (header name plus every cell, at the installed font);
        // AUTO_RESIZE_OFF keeps the computed widths.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        java.awt.FontMetrics metrics = table.getFontMetrics(table.getFont());
        int totalWidth = 0;
        for (int column = 0; column < table.getColumnCount(); column++) {
            // Each column gets fontSize pixels of padding. Example: fontSize 14 and header text 60
            // px wide give 74.
            int width = metrics.stringWidth(table.getColumnName(column)) + fontSize;
            for (int row = 0; row < table.getRowCount(); row++) {
                Object value = table.getValueAt(row, column);
                // String.valueOf covers the Integer trade count in column 1 as well as the
                // formatted strings.
                width = Math.max(width, metrics.stringWidth(String.valueOf(value)) + fontSize);
            }
            table.getColumnModel().getColumn(column).setPreferredWidth(width);
            // Minimum width equals the content width, so the columns never shrink below their
            // text.
            table.getColumnModel().getColumn(column).setMinWidth(width);
            totalWidth += width;
        }
        table.getAccessibleContext().setAccessibleName("Live trades by size");
        // Between 1 and 8 rows: an empty list still reserves one row, and 12 groups show 8 with
        // scrolling.
        int visibleRows = Math.min(Math.max(1, notes.size()), 8);
        // When every row fits in the visible height, no vertical scrollbar is shown.
        JScrollPane scroll = new JScrollPane(table,
                notes.size() <= visibleRows ? JScrollPane.VERTICAL_SCROLLBAR_NEVER
                        : JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // Width is at least 100. Height is rows × row height + header + 4; at fontSize 14 a row is
        // at least 22 px, so 8 rows take at least 176 plus the header and 4.
        scroll.setPreferredSize(new Dimension(Math.max(100, totalWidth + 4),
                visibleRows * table.getRowHeight()
                        + table.getTableHeader().getPreferredSize().height + 4));
        section.add(scroll, BorderLayout.CENTER);
        return section;
    }

    private JLabel makeLabel(String text, boolean note) {
        JLabel label = new JLabel(text);
        label.setFont(label.getFont().deriveFont(java.awt.Font.PLAIN, fontSize));
        label.setForeground(note ? noteColor : textColor);
        label.setAlignmentX(LEFT_ALIGNMENT);
        // Holds the plain text that dumpText() reads back.
        label.getAccessibleContext().setAccessibleName(text);
        // The fit width scales with the font, e.g. 14 × 24 = 336 px.
        HtmlLabels.autoFit(label, fontSize * 24);
        return label;
    }

    /** The size table's model: one row per size group. */
    private static final class SizeTableModel extends AbstractTableModel {
        private final List<SizeAnalysis.SizeGroup> groups;

        SizeTableModel(List<SizeAnalysis.SizeGroup> groups) {
            this.groups = groups;
        }

        @Override
        public int getRowCount() {
            return groups.size();
        }

        @Override
        public int getColumnCount() {
            // Column count follows COLUMN_HEADERS; getValueAt's default branch serves column 4 and
            // any later index.
            return SizeStrings.COLUMN_HEADERS.length;
        }

        @Override
        public String getColumnName(int column) {
            return SizeStrings.COLUMN_HEADERS[column];
        }

        @Override
        public Object getValueAt(int row, int column) {
            SizeAnalysis.SizeGroup group = groups.get(row);
            TradeStats.GroupRow entry = group.getEntry();
            switch (column) {
                case 0: return group.getLabel();
                case 1: return entry.getTradeCount();
                // Win rate is a fraction, so 0.625 shows as "62.5%"; a non-finite rate shows
                // "n/a".
                case 2: return Double.isFinite(entry.getWinRate())
                        ? String.format(Locale.US, "%.1f%%", entry.getWinRate() * 100.0) : "n/a";
                // The sign goes before the dollar sign: -1234.5 shows as "-$1,234.50".
                case 3: return Double.isFinite(entry.getTotalPnl())
                        ? String.format(Locale.US, "%s$%,.2f",
                                entry.getTotalPnl() < 0 ? "-" : "",
                                Math.abs(entry.getTotalPnl())) : "n/a";
                default: return Double.isFinite(entry.getAverageRisk())
                        ? String.format(Locale.US, "%.2f R", entry.getAverageRisk()) : "n/a";
            }
        }
    }
}

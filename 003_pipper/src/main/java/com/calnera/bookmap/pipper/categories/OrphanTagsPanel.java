package com.calnera.bookmap.pipper.categories;

import com.calnera.bookmap.pipper.ui.HtmlLabels;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Review section listing tags captured while a trade was open but never attached because
 * Pipper stopped, with a button per row to add them to a trade.
 */
public final class OrphanTagsPanel extends JPanel {

    /** The section's heading. */
    public static final String ORPHAN_HEADER =
            "Tags from a trade that was open when Pipper stopped";

    /** The per-row action button text. */
    public static final String ADD_BUTTON_TEXT = "Add to this trade";

    /** What the panel reads and does. */
    public interface OrphanTagsSource {

        /** The rows to offer. */
        List<LiveTagJournal.JournalEntry> getRows();

        /** Whether Add can be used now; the button is disabled otherwise. */
        boolean isTradeOpen();

        /** Adds the tags to the trade; returns why it could not, or null on success. */
        String formatTrade(TradeTags target);

        /**
         * Runs {@code whenReady} with the rows. The default delivers synchronously
         * from {@link #getRows()}.
         *
         * @param whenReady receives the rows, once
         */
        default void loadRows(Consumer<List<LiveTagJournal.JournalEntry>> whenReady) {
            // The default calls whenReady immediately on the calling thread, so refresh's
            // staleness check always passes for it.
            whenReady.accept(getRows());
        }

        /**
         * The divider ratio to start from for a split.
         *
         * @param splitKey which split's divider is being restored
         * @return the ratio; 0.25 by default
         */
        default double ratioFor(String splitKey) {
            return 0.25;
        }
    }

    private final OrphanTagsSource source;
    private final Color background;
    private final Color textColor;
    private final Color accentColor;
    private final int fontSize;

    private final JPanel rowsPanel = new JPanel();
    private final JLabel problemLabel = new JLabel(" ");

    /** Counts refreshes so rows from an older load are ignored. */
    private long refreshCount;

    public OrphanTagsPanel(OrphanTagsSource source, Color background, Color textColor,
                           Color accentColor, int fontSize) {
        this.source = source;
        this.background = background;
        this.textColor = textColor;
        this.accentColor = accentColor;
        // The font size is never below 12.
        this.fontSize = Math.max(12, fontSize);

        setName("pipper.review.orphanTags");
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBackground(background);
        setAlignmentX(Component.LEFT_ALIGNMENT);

        JLabel header = new JLabel(ORPHAN_HEADER + ":");
        header.setForeground(accentColor);
        header.setAlignmentX(Component.LEFT_ALIGNMENT);
        HtmlLabels.autoFit(header, 260);
        add(header);

        rowsPanel.setLayout(new BoxLayout(rowsPanel, BoxLayout.Y_AXIS));
        rowsPanel.setBackground(background);
        rowsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        add(rowsPanel);

        problemLabel.setName("pipper.review.orphanTags.problem");
        problemLabel.setForeground(accentColor);
        problemLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        add(problemLabel);

        // The section stays hidden until a refresh finds at least one row.
        setVisible(false);
    }

    /** Rebuilds the row list from the source. */
    public void refresh() {
        // The counter is taken before loading and compared in the callback, so a slower, older
        // load cannot overwrite newer rows.
        long refresh = ++refreshCount;
        // The trade state is read once per refresh and applied to every row of that load, even if
        // the rows arrive later.
        boolean tradeOpen = source.isTradeOpen();
        source.loadRows(rows -> {
            // A load can land after a newer refresh; only the latest one shows its rows.
            if (refresh == refreshCount) {
                showRows(rows == null ? Collections.<LiveTagJournal.JournalEntry>emptyList()
                        : rows, tradeOpen);
            }
        });
    }

    /** Swaps in the rows; hides the section when there are none. */
    private void showRows(List<LiveTagJournal.JournalEntry> rows, boolean tradeOpen) {
        rowsPanel.removeAll();
        for (LiveTagJournal.JournalEntry row : rows) {
            rowsPanel.add(buildRow(row.record, tradeOpen));
        }
        // Each refresh rebuilds the rows from scratch, and the section shows only when there is at
        // least one row.
        setVisible(!rows.isEmpty());
        revalidate();
        repaint();
    }

    /** States the orphan's identity plainly: which trade, when, what was on it. */
    public static String describeTrade(TradeTags trade) {
        StringBuilder text = new StringBuilder(trade.tradeKey == null ? "" : trade.tradeKey);
        // An openTime of 0 or below means no known open time, so the timestamp is left out.
        if (trade.openTime > 0L) {
            // Shown in New York time.
            text.append(" · trade opened ")
                    .append(Instant.ofEpochMilli(trade.openTime)
                            .atZone(ZoneId.of("America/New_York"))
                            .format(DateTimeFormatter.ofPattern("EEE MMM d HH:mm", Locale.US)))
                    .append(" ET");
        }
        // Entry labels first, then exit labels.
        List<String> labels = new java.util.ArrayList<>(trade.tagLabels(TagCodec.ENTRY_KIND));
        labels.addAll(trade.tagLabels(TagCodec.EXIT_KIND));
        if (!labels.isEmpty()) {
            text.append(" · ").append(String.join(", ", labels));
        }
        return text.toString();
    }

    private JPanel buildRow(TradeTags trade, boolean tradeOpen) {
        // Height held to the preferred size so BoxLayout does not stretch the row.
        JPanel row = new JPanel(new BorderLayout(0, 2)) {
            @Override
            public Dimension getMaximumSize() {
                return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
            }
        };
        row.setName("pipper.review.orphanTags.row");
        row.setBackground(background);
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        row.setBorder(BorderFactory.createEmptyBorder(2, 0, 4, 0));

        JPanel text = new JPanel();
        text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
        text.setBackground(background);
        text.add(buildLabel(describeTrade(trade), textColor));
        for (String note : trade.notes) {
            text.add(buildLabel(note, textColor));
        }
        row.add(text, BorderLayout.NORTH);

        JButton add = new JButton(ADD_BUTTON_TEXT);
        add.setName("pipper.review.orphanTags.add");
        add.setFocusable(false);
        // The button font is one size smaller than the text, but still at least 12.
        add.setFont(add.getFont().deriveFont(Font.PLAIN, Math.max(12, fontSize - 1)));
        // Without an open trade the button is disabled, and the tooltip explains why.
        add.setEnabled(tradeOpen);
        add.setToolTipText(tradeOpen
                ? "Puts these tags and notes on the trade shown in Review."
                : "Select the trade they belong to in Review first.");
        add.addActionListener(event -> {
            // formatTrade returns null on success, otherwise the reason shown below the rows.
            String reason = source.formatTrade(trade);
            // A space rather than empty text keeps the label's height.
            problemLabel.setText(reason == null ? " " : "Not added: " + reason);
            // Reloading after every attempt lets the rows and the trade-open state reflect the
            // add.
            refresh();
        });
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        actions.setBackground(background);
        actions.add(add);
        row.add(actions, BorderLayout.CENTER);
        return row;
    }

    /** Left-aligned label, fitted by {@link HtmlLabels#autoFit}. */
    private JLabel buildLabel(String text, Color color) {
        JLabel label = new JLabel(text);
        // Replaces the Unicode minus when the label font cannot draw it.
        label.setText(TagCodec.fallbackMinus(text, label.getFont()));
        label.setForeground(color);
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        HtmlLabels.autoFit(label, 260);
        return label;
    }
}

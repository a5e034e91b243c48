/*
 * Shows behavioral-risk signals from a TiltDetector.TiltResult under a header button that shows or
 * hides the content area. setReport stores the result and rebuilds the content. With no result it
 * shows a hint label, with no signals a summary label, and otherwise a scrollable table backed by
 * the nested SignalTableModel. The header text is re-wrapped to the panel width on resize, button
 * font change, layout and expand or collapse, and a cache of width, font and title skips repeat
 * work. After each rebuild, every component in the tree gets the minimum font size and the stored
 * theme is applied again.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

import com.calnera.bookmap.pipper.ui.FontSafe;
import com.calnera.bookmap.pipper.ui.HoverTips;
import com.calnera.bookmap.pipper.ui.HtmlWrap;

/**
 * Collapsible panel for behavioral-risk alerts.
 */
public final class BehavioralRiskPanel extends JPanel {
    private final JButton collapseButton = new JButton();
    private final JPanel contentPanel = new JPanel(new BorderLayout());
    private final Consumer<Boolean> onToggle;
    private final int minFontSize;
    private final Theme theme;
    private boolean expanded;
    private TiltDetector.TiltResult report;
    /**
     * Cache used by refreshTitle to skip re-wrapping. Because lastTitle starts null, the first
     * call can never match the cache.
     */
    private int lastWidth = -1;
    private Font baseFont;
    private String lastTitle;

    public BehavioralRiskPanel(int minFontSize,
                                boolean initiallyExpanded,
                                Consumer<Boolean> onToggle,
                                Color background,
                                Color border) {
        super(new BorderLayout(0, 4));
        // Wrapping depends on both the panel width and the button's font metrics, so a resize or a
        // font change must redo the title.
        addComponentListener(new ComponentAdapter() {
            @Override public void componentResized(ComponentEvent e) { refreshTitle(); }
        });
        // This listener is added before the bold font is set below, so that setFont already
        // triggers a refresh while expanded is still false.
        collapseButton.addPropertyChangeListener("font", e -> refreshTitle());
        // The minimum font size has a floor of 13: a request of 10 becomes 13, while 16 stays 16.
        this.minFontSize = Math.max(13, minFontSize);
        this.onToggle = onToggle;
        this.setBackground(background);
        this.setBorder(BorderFactory.createLineBorder(border.darker()));
        collapseButton.setHorizontalAlignment(SwingConstants.LEFT);
        collapseButton.setFont(collapseButton.getFont().deriveFont(Font.BOLD, this.minFontSize));
        collapseButton.getAccessibleContext().setAccessibleName("Behavioral risk alerts collapse control");
        // Flips the state first, so onToggle receives the new value. onToggle may be null, and
        // then only the panel changes.
        collapseButton.addActionListener(e -> {
            setExpanded(!expanded);
            if (onToggle != null) {
                onToggle.accept(expanded);
            }
        });
        contentPanel.setOpaque(false);
        this.add(collapseButton, BorderLayout.NORTH);
        this.add(contentPanel, BorderLayout.CENTER);
        // Sets the initial visibility and title before fonts and theme are applied to the tree
        // built so far.
        setExpanded(initiallyExpanded);
        applyFont(this);
        // The theme is kept in a field so rebuildContent can apply it again to children it creates
        // later.
        theme = Theme.forBackground(background);
        ThemeApplier.applyTheme(this, theme);
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        contentPanel.setVisible(expanded);
        refreshTitle();
        revalidate();
    }

    /**
     * Refreshing the title before laying out lets the button's preferred size reflect the wrapped
     * text for the current width.
     */
    @Override public void doLayout() {
        refreshTitle();
        super.doLayout();
    }

    /**
     * Builds the disclosure label for the current expanded state and wraps it to the width inside
     * the panel insets, less the button insets and a 4-pixel margin. Example: panel 300 wide with
     * insets of 1 on each side gives available 298; button insets of 5 on each side give a wrap
     * width of 298 - 10 - 4 = 284. The method returns early when width, font and unwrapped title
     * all match the last run.
     */
    private void refreshTitle() {
        String fullTitle = FontSafe.disclosureLabel(collapseButton, expanded,
                "Behavioral risk alerts · rule-based, not a diagnosis");
        Insets panel = getInsets(), button = collapseButton.getInsets();
        int available = getWidth() - panel.left - panel.right;
        if (available == lastWidth && Objects.equals(collapseButton.getFont(), baseFont)
                && fullTitle.equals(lastTitle)) return;
        // A width of zero or less means the panel has not been laid out yet, so the unwrapped
        // title is used and no wrap width is computed.
        String title = available <= 0 ? fullTitle
                : HtmlWrap.wrapHtml(fullTitle, collapseButton.getFontMetrics(collapseButton.getFont()),
                available - button.left - button.right - 4);
        // Calls setText only when the wrapped text changed, so an unchanged title triggers no
        // button update.
        if (!title.equals(collapseButton.getText())) collapseButton.setText(title);
        lastWidth = available; baseFont = collapseButton.getFont();
        lastTitle = fullTitle;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setReport(TiltDetector.TiltResult report) {
        this.report = report;
        rebuildContent();
    }

    /**
     * Replaces every child of the content panel according to the report. When the report is null,
     * the result has an empty signal list, or it has signals, the panel shows a hint label, a
     * "chronology resolved/total" label, or a table respectively.
     */
    private void rebuildContent() {
        contentPanel.removeAll();
        if (report == null) {
            contentPanel.add(new JLabel("Enable one or more Behavioral Risk Alert rules in Trade Log settings."));
        } else if (report.getSignals().isEmpty()) {
            contentPanel.add(new JLabel("No potential tilt signals matched the enabled rules · chronology "
                    + report.getResolvedCount() + "/" + report.getTotalCount()));
        } else {
            JTable table = new HoverTips.HoverTable(new SignalTableModel(report));
            table.setFillsViewportHeight(false);
            table.getAccessibleContext().setAccessibleName(
                    "Potential tilt signals and supporting trade facts");
            contentPanel.add(new JScrollPane(table));
        }
        // The new labels or table start with default fonts and colors, so font size and theme are
        // applied again to the whole tree.
        applyFont(this);
        ThemeApplier.applyTheme(this, theme);
        revalidate();
        repaint();
    }

    /**
     * Recursively sets every component with a font to exactly minFontSize, then makes the header
     * button bold at that size. The bold step runs once for each component visited, and the button
     * also passes through the plain step during the recursion, so it ends up bold.
     */
    private void applyFont(Component root) {
        Font font = root.getFont();
        if (font != null) {
            root.setFont(font.deriveFont((float) minFontSize));
        }
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) {
                applyFont(child);
            }
        }
        collapseButton.setFont(collapseButton.getFont().deriveFont(Font.BOLD, minFontSize));
    }

    /**
     * Reads the report's signal list on each call instead of copying it. Row count equals the
     * number of signals, and the columns follow the names array.
     */
    private static final class SignalTableModel extends AbstractTableModel {
        private final TiltDetector.TiltResult report;
        private final String[] names = {"Date", "Exact rule", "Stored trade facts", "Trigger-trade realized P&L"};

        SignalTableModel(TiltDetector.TiltResult report) {
            this.report = report;
        }

        @Override public int getRowCount() {
            return report.getSignals().size();
        }

        @Override public int getColumnCount() {
            return names.length;
        }

        @Override public String getColumnName(int column) {
            return names[column];
        }

        @Override public Object getValueAt(int row, int column) {
            TiltDetector.TiltSignal signal = report.getSignals().get(row);
            if (column == 0) {
                return signal.getDate();
            }
            if (column == 1) {
                return signal.getTitle();
            }
            if (column == 2) {
                return signal.getDetail();
            }
            // Any column after the third shows the trigger trade's realized P&L in US format. For
            // example, -1234.5 becomes "$-1,234.50". NaN or infinite values show "Unavailable".
            return Double.isFinite(signal.getValue())
                    ? String.format(Locale.US, "$%,.2f", signal.getValue())
                    : "Unavailable";
        }
    }
}

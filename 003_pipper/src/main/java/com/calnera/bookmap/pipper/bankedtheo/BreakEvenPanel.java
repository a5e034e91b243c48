/*
 * Builds a two-tab Swing view: a Trade tab wrapping caller-supplied content, and a Calculator tab
 * holding a title, a settings block (view selector and fill-details checkbox), and a card area
 * that switches between the whole-trade summary label and an optional planner. updateSummary turns
 * a list of summaries into one HTML string and stores it with the title. refreshLabels then pushes
 * both into their labels, but only while the Calculator tab is showing. The plan methods delegate
 * to the planner when one exists and return defaults otherwise. The caller's onToggle callback
 * runs on every tab switch, view switch and checkbox change, so the owner can rebuild and refresh.
 */
package com.calnera.bookmap.pipper.bankedtheo;

import com.calnera.bookmap.pipper.exit.FillRecord;
import com.calnera.bookmap.pipper.hud.HtmlAwareLabel;
import com.calnera.bookmap.pipper.hud.NumberSpans;
import com.calnera.bookmap.pipper.hud.ScrollPanes;
import com.calnera.bookmap.pipper.exit2.FloorEstimator.ProtectionEvent;
import com.calnera.bookmap.pipper.ui.HoverTips;
import com.calnera.bookmap.pipper.ui.PlaceholderComboBox;
import com.calnera.bookmap.pipper.ui.SettingsPanel;
import com.calnera.bookmap.pipper.ui.ThemeColors;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.UnaryOperator;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;

/**
 * UI widget for the break-even panel.
 * Owns the trade tab, the calculator tab (with selectable Plan next trade and
 * Current trade views and a fill-details option), and the tabbed host for both.
 */
public final class BreakEvenPanel {

    /**
     * Tabs are added Trade first, then Calculator, so the Calculator tab is index 1;
     * isCalculatorSelected depends on that order.
     */
    private final HoverTips.HoverTabbedPane tabs = new HoverTips.HoverTabbedPane();
    /**
     * Shows the summary HTML and sits at the top of tradePanel, the "Current trade" card.
     */
    private final JLabel idLabel = new HtmlAwareLabel();
    /**
     * Last built summary HTML; it is null until the first updateSummary, and refreshLabels does
     * nothing while it is null.
     */
    private String summaryHtml;
    /**
     * Raw title without the html wrapper; refreshLabels adds the wrapper when it sets the title
     * label.
     */
    private String titleText;
    private final JLabel titleLabel = new HtmlAwareLabel();
    /**
     * Null when no bank source was given, which is why every plan method checks it first.
     */
    private final PlanPanel planner;
    /**
     * Gates the per-summary detail lines, the note and the exit sections in updateSummary.
     */
    private final JCheckBox actualDetailsBox = new JCheckBox("Show actual fill details");
    /**
     * Card names are the same strings as the view combo items, so the selected item can be passed
     * directly to show.
     */
    private final CardLayout cards = new CardLayout();
    private final JPanel cardPanel = new JPanel(cards);
    private final JPanel tradePanel = new JPanel(new BorderLayout());
    private final JPanel calcPanel = new JPanel(new BorderLayout());

    /**
     * Passes a null bank source, so the calculator has no planner and offers only the Current
     * trade view.
     */
    public BreakEvenPanel(JComponent tradeContent, Color background, Color foreground,
            int fontSize, Runnable onToggle) {
        this(tradeContent, background, foreground, fontSize, onToggle, null);
    }

    public BreakEvenPanel(JComponent tradeContent, Color background, Color foreground,
            int fontSize, Runnable onToggle, PlanPanel.BankSource bankSource) {
        JPanel calculator = new JPanel(new BorderLayout());
        calculator.setBackground(background);
        idLabel.setForeground(foreground);
        idLabel.setVerticalAlignment(SwingConstants.TOP);
        idLabel.setFocusable(false);
        idLabel.setBorder(BorderFactory.createEmptyBorder(8, 12, 8, 12));
        tradePanel.add(idLabel, BorderLayout.NORTH);
        // The card name must match the combo item text exactly, because the view listener uses the
        // selected item as the card key.
        cardPanel.add(tradePanel, "Current trade");
        planner = bankSource == null ? null : new PlanPanel(bankSource,
                new Font(Font.SANS_SERIF, Font.PLAIN, fontSize), background, foreground);
        // Fill details start checked only in the layout without a planner.
        actualDetailsBox.setSelected(bankSource == null);
        JComboBox<String> viewBox = new PlaceholderComboBox<>(
                bankSource == null ? new String[] { "Current trade" }
                        : new String[] { "Plan next trade", "Current trade" });
        // Without a planner, "Current trade" is the only item and the only card; selecting it
        // keeps the combo and the cards in step.
        if (planner != null) cardPanel.add(planner, "Plan next trade");
        else viewBox.setSelectedItem("Current trade");
        SettingsPanel controls = SettingsPanel.create(new ThemeColors(background, foreground,
                foreground, foreground, foreground, foreground, background), null,
                new Font(Font.SANS_SERIF, Font.PLAIN, fontSize));
        controls.addRow("Calculator view", viewBox);
        controls.add(SettingsPanel.createCheckBoxRowWithControls(actualDetailsBox, new JComponent[0]));
        calcPanel.add(controls, BorderLayout.CENTER);
        // Switches the card before calling onToggle, so the callback sees the new view.
        viewBox.addActionListener(e -> {
            cards.show(cardPanel, (String) viewBox.getSelectedItem());
            onToggle.run();
        });
        actualDetailsBox.addActionListener(e -> onToggle.run());
        // The initial card matches the first combo item: the planner when present, otherwise the
        // trade summary.
        cards.show(cardPanel, planner == null ? "Current trade" : "Plan next trade");
        JPanel top = new JPanel(new BorderLayout());
        top.setBackground(background);
        tradePanel.setBackground(background);
        cardPanel.setBackground(background);
        calcPanel.setBackground(background);
        top.add(titleLabel, BorderLayout.NORTH);
        top.add(calcPanel, BorderLayout.SOUTH);
        titleLabel.setForeground(foreground);
        titleLabel.setBackground(background);
        calculator.add(top, BorderLayout.NORTH);
        calculator.add(cardPanel, BorderLayout.CENTER);
        tabs.setFocusable(false);
        // Added first, so this is index 0; the Calculator tab below is index 1.
        tabs.addTab("Trade", ScrollPanes.wrapInScrollPane(tradeContent, background));
        tabs.addTab("Calculator", ScrollPanes.wrapInScrollPane(calculator, background));
        // refreshLabels skips updates while the Trade tab is selected, so this callback is what
        // lets the owner repaint the calculator once it becomes visible.
        tabs.addChangeListener(e -> onToggle.run());
        // Runs last so that the font reaches every component added above.
        setFontSize(fontSize);
    }

    public JComponent getTabs() {
        return tabs;
    }

    public JLabel getIdLabel() {
        return idLabel;
    }

    public JLabel getTitleLabel() {
        return titleLabel;
    }

    /**
     * True only for the second tab added in the constructor.
     */
    public boolean isCalculatorSelected() {
        return tabs.getSelectedIndex() == 1;
    }

    /**
     * Walks the calculator's card and settings subtrees. The caller's Trade content gets only the
     * tab font, not a recursive update.
     */
    public void setFontSize(int size) {
        Font font = new Font(Font.SANS_SERIF, Font.PLAIN, size);
        applyFont(cardPanel, font);
        applyFont(calcPanel, font);
        tabs.setFont(font);
        idLabel.setFont(font);
        titleLabel.setFont(font);
        tabs.revalidate();
    }

    /**
     * Recurses through every container, including tables. A table's row height follows the new
     * font: if the font height is 15, rows become 21; the height is never below 1. The table
     * header font is set explicitly as well.
     */
    private static void applyFont(Component component, Font font) {
        component.setFont(font);
        if (component instanceof JTable) {
            JTable table = (JTable) component;
            table.setRowHeight(Math.max(1, table.getFontMetrics(font).getHeight() + 6));
            table.getTableHeader().setFont(font);
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) applyFont(child, font);
        }
    }

    /** Display component values, omitting fill details unless explicitly requested. */
    public void updateSummary(List<PlanSummary> summaries, String title, boolean entitled,
                              boolean hideProtectionAggregate, UnaryOperator<String> labelAdapter) {
        // Each summary adds a heading, a closed or open line, optional details, a points line with
        // an optional dollar figure, fee and label lines, and optional exits. A fixed disclaimer
        // ends the text. Every caller string goes through escapeHtml before it is appended.
        StringBuilder s = new StringBuilder("<html><div style='font-family:SansSerif'>");
        // Stored even when null; refreshLabels sets the title text only when it is non-null.
        titleText = title;
        // The title label is hidden for a null or empty title.
        titleLabel.setVisible(title != null && !title.isEmpty());
        s.append("<b>Whole-trade break-even</b><br>");
        // With an empty list, only this message and the disclaimer are produced; the wording
        // depends on entitlement.
        if (summaries.isEmpty()) {
            s.append(entitled ? "No open trade or visible closed trade."
                : "Live tracking requires Pro. Closed review follows your visible trade.");
        }
        // Session ids joined with ';', e.g. "s1;s2;", which are later passed to
        // ScrollPanes.setBodyKind.
        StringBuilder titles = new StringBuilder();
        // add returns false for a repeated instrument, so instrument fill observations appear once
        // per instrument, under its first summary.
        Set<String> seenModes = new HashSet<String>();
        for (PlanSummary summary : summaries) {
            titles.append(summary.context.sessionId).append(";");
            s.append("<br><br><b>").append(escapeHtml(summary.mode)).append(" — ")
                .append(escapeHtml(summary.instrument)).append("</b><br>")
                .append(summary.closed ? "<b>Closed · remaining 0</b><br>"
                    : "<b>Break-even before fees: " + formatNumber(summary.breakEven())
                        + "</b><br>Remaining contracts: " + summary.contracts + "<br>");
            // These lines appear only while the fill-details box is checked.
            if (actualDetailsBox.isSelected()) {
                s.append("Mode: ").append(escapeHtml(summary.context.instrument))
                    .append("<br>Opened: ").append(formatTime(summary.context.startTimeMillis)).append("<br>");
                // The text is escaped first, then a break is placed after each hyphen, e.g.
                // "ab-cd" becomes "ab-<br>cd", so a long id can wrap in the narrow label.
                if (summary.context.mode != null) s.append("Trade ID:<br>")
                    .append(escapeHtml(summary.context.mode).replace("-", "-<br>")).append("<br>");
                s.append("Fill matching: ").append(escapeHtml(summary.day == null ? "not recorded" : summary.day))
                    .append("<br>");
            }
            s.append(summary.closed ? "Result before fees: " : "Banked: ")
                .append(formatNumber(summary.feePerContract))
                .append(" points across closed contracts");
            // The dollar suffix is omitted when the value is NaN or infinite.
            if (Double.isFinite(summary.remainingPoints))
                s.append(" · $").append(formatNumber(summary.remainingPoints));
            if (actualDetailsBox.isSelected()) s.append("<br>").append(escapeHtml(summary.note));
            // Applies to NaN, infinite, zero or negative point values.
            if (!Double.isFinite(summary.pointValue) || summary.pointValue <= 0)
                s.append("<br>Dollar value unavailable; points remain usable.");
            s.append("<br>")
                .append(summary.closed ? "Trade closed; no remaining position or break-even price.<br>"
                    : "Open contracts: " + summary.contracts
                        + "<br>Remaining entry basis: " + formatNumber(summary.averagePrice) + "<br>")
                .append(summary.closed ? "" : "Estimated break-even after fees: "
                    + formatNumber(summary.exitPrice()) + "<br>")
                .append(summary.closed ? "Fee used for this trade ($): " : "Estimated total fees if closed now ($): ")
                .append(formatNumber(summary.bankedPoints)).append("<br>")
                .append(escapeHtml(summary.label));
            // Exits need both the aggregate to be shown and the details box to be checked.
            // seenModes.add is true only for the first summary of each instrument.
            if (!hideProtectionAggregate && actualDetailsBox.isSelected())
                appendExits(s, summary.context, summary.isLong, seenModes.add(summary.instrument));
        }
        s.append("<br><br>This is the remaining exit price that offsets this trade’s banked result. ")
            .append("Points above are summed across closed contracts, not points per contract. ")
            .append("Exact mathematical prices may fall between exchange ticks. This is separate from risk-neutral stop coverage. ")
            .append("Fill matching follows Pipper’s recorded fills; your broker may allocate them differently. ")
            .append("Recorded fees follow your saved profile or override, not a broker statement. ")
            .append("Prices are references; Pipper places no orders.")
            .append("</div></html>");
        // The stored HTML is published through refreshLabels, so it reaches the labels right away
        // only if the Calculator tab is selected.
        summaryHtml = NumberSpans.wrapNumbers(s.toString());
        refreshLabels(labelAdapter);
        // Applied only while the trade card is visible.
        if (tradePanel.isVisible()) ScrollPanes.setBodyKind(idLabel, titles.toString());
    }


    /**
     * No-op without a planner.
     */
    public void updatePlan(List<String> options, String instrument, LocalDate today) {
        if (planner != null) planner.loadOptions(options, instrument, today);
    }

    /**
     * Returns 0 without a planner.
     */
    public long getPlanTime() {
        return planner == null ? 0L : planner.getBankedEpoch();
    }

    /**
     * Returns null without a planner.
     */
    public String getPlanName() {
        return planner == null ? null : planner.getInstrument();
    }

    /**
     * Returns null without a planner.
     */
    public String getPlanSource() {
        return planner == null ? null : planner.getMode();
    }

    /**
     * No-op without a planner.
     */
    public void updatePlanField(Object plan, boolean pro) {
        if (planner != null) planner.setContext(plan, pro);
    }

    /**
     * No-op without a planner.
     */
    public void resetPlan() {
        if (planner != null) planner.refresh();
    }

    /**
     * No-op without a planner.
     */
    public void commitPlan() {
        if (planner != null) planner.dispose();
    }

    /**
     * The adapter is applied to both texts on each call. The title is set every time, but the
     * summary label is set only when the adapted text differs from what it already shows.
     */
    public void refreshLabels(UnaryOperator<String> adapter) {
        if (!isCalculatorSelected() || summaryHtml == null) return;
        if (titleText != null) titleLabel.setText(adapter.apply("<html>" + titleText + "</html>"));
        String adapted = adapter.apply(summaryHtml);
        if (!adapted.equals(idLabel.getText())) idLabel.setText(adapted);
    }

    /**
     * Formats in the fixed America/New_York zone. The date and time are split by a literal <br>,
     * and "ET" is appended as literal text.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter
        .ofPattern("uuuu-MM-dd'<br>'HH:mm:ss.SSS 'ET'").withZone(ZoneId.of("America/New_York"));

    /**
     * Zero or negative timestamps mean the time was not recorded.
     */
    private static String formatTime(long milliseconds) {
        return milliseconds <= 0 ? "Not recorded" : TIME_FORMAT.format(Instant.ofEpochMilli(milliseconds));
    }

    /**
     * Lists each captured exit with its time, quantity, price and kind. Matched exits also show
     * method, banked total, remaining size and basis, plus a gross break-even from
     * PlanSummary.breakEvenPrice. The instrument-wide fill section follows only when firstForMode
     * is true.
     */
    private static void appendExits(StringBuilder s, TradeLogData log, boolean isLong,
            boolean firstForMode) {
        s.append("<br><br><b>Attributed exits</b><br>Most recent 64 available exits. ")
            .append("Source capture is capped at 4,096; absent matching facts stay unavailable.<br>");
        // An empty list gets this notice, and the loop below then appends nothing.
        if (log.fills.isEmpty()) s.append("No captured exits for this logical trade.<br>");
        for (FillRecord.Fill fill : log.fills) {
            s.append("<br>").append(formatTime(fill.time)).append("<br>")
                .append(fill.quantity).append(" closed at ").append(formatNumber(fill.price))
                .append(" · ").append(escapeHtml(fill.exitKind)).append("<br>");
            if (fill.context != null && fill.context.matched) {
                s.append("Matched entry: ").append(escapeHtml(fill.context.matchMethod))
                    .append(" · banked total: ").append(formatNumber(fill.context.totalRealizedPnl)).append(" points<br>")
                    .append("Remaining: ").append(fill.context.openQuantity).append(" · entry basis: ")
                    .append(formatNumber(fill.context.avgPriceRemaining)).append("<br>");
                // Break-even is shown only while contracts remain open after the exit.
                s.append(fill.context.openQuantity == 0 ? "No remaining position after this exit.<br>"
                    : "Gross break-even after this exit: " + formatNumber(PlanSummary.breakEvenPrice(isLong,
                        fill.context.openQuantity, fill.context.avgPriceRemaining, fill.context.totalRealizedPnl)) + "<br>");
            } else s.append("Matching details not recorded or unavailable.<br>");
        }
        // The instrument-wide section is appended only for the first summary of each instrument.
        if (!firstForMode) return;
        s.append("<br><b>Instrument fill observations</b><br>Most recent 64 retained fill events ")
            .append("from the existing 256-event instrument ledger. Includes all logical trades on this ")
            .append("instrument; observation can be suspended during trade-around. This is not ")
            .append("a complete entry ledger or a broker allocation report.<br>");
        // An empty list gets this notice, and the loop appends nothing.
        if (log.protectionEvents.isEmpty()) s.append("No retained instrument fill events available.<br>");
        // Quantity is the size of the change, so from 3 to 1 gives 2.
        for (ProtectionEvent event : log.protectionEvents)
            s.append("<br>").append(formatTime(event.timeMs)).append("<br>")
                .append(escapeHtml(event.automaticClass)).append(" · quantity ")
                .append(formatNumber(Math.abs(event.to - event.from))).append(" at ")
                .append(formatNumber(event.price)).append("<br>");
    }

    /**
     * Uses up to eight decimals with trailing zeros dropped, a '.' separator from Locale.ROOT and
     * no grouping: 4500.25 gives "4500.25", 3.0 gives "3", and NaN or infinity gives
     * "Unavailable". A new formatter is built on each call.
     */
    private static String formatNumber(double value) {
        return Double.isFinite(value) ? new DecimalFormat("0.########",
            DecimalFormatSymbols.getInstance(Locale.ROOT)).format(value) : "Unavailable";
    }

    /**
     * Null becomes empty. '&' is replaced first so the entities added afterwards are not escaped
     * again, e.g. "a<b" becomes "a&lt;b".
     */
    private static String escapeHtml(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;")
            .replace(">", "&gt;").replace("\"", "&quot;");
    }
}

/*
 * Builds a collapsible "Breakdowns" panel of analytics sections whose colours all come from one
 * host background and one text colour. The sections sit in a six-slot array, and each slot index
 * is also a bit in an expansion mask. Slot 1 is never filled, bit 1 is carried through on its own,
 * and slot 5 is filled only by addCustomSection. setAnalytics stores the summary, hands it to the
 * AnalyticsPanel2 updater, rebuilds the performance, drawdown and duration content, and refreshes
 * the daily and weekly tables in the calendar section. Column counts follow the width on each
 * resize and layout, and each rebuild reapplies font size and theme to everything except the
 * updater's inline panel.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;

import com.calnera.bookmap.pipper.journal2.PanelFactory;
import com.calnera.bookmap.pipper.ui.FontSafe;
import com.calnera.bookmap.pipper.ui.HoverTips;
import com.calnera.bookmap.pipper.ui.HtmlLabels;
import com.calnera.bookmap.pipper.ui.HtmlWrap;

public final class BreakdownPanel extends JPanel {

    public static final int DEFAULT_GRID_COLUMNS = 3;
    /**
     * Mask bit for the custom section in slot 5; Expand all sets it only when that slot has been
     * filled.
     */
    public static final int SECTION_FIVE_FLAG = 1 << 5;

    private final int baseFontSize;

    private final Color textColor;
    private final Color mutedTextColor;

    /** Section background, slightly lifted from the host background. */
    private final Color sectionBg;
    /** Border around section + cards. */
    private final Color borderColor;
    /** Background of the drawdown section. */
    private final Color panelBg;
    /**
     * Tooltip helper handed to the chart views, the updater, each performance group and the
     * drawdown notes; the shorter constructor supplies one built with true.
     */
    private final StatHelpTooltips tooltips;

    /**
     * Lays the sections out in one or two columns; updateColumns picks the count and
     * DrawdownSection reads it to size itself to a single column.
     */
    private final ColumnLayout sectionLayout = new ColumnLayout(6, 6);

    private final JPanel sectionsPanel = new JPanel(sectionLayout);

    /**
     * Indexed by section number, which is also the bit position in the expansion mask; slots stay
     * null until filled, so both loops over it skip nulls.
     */
    private final CollapsibleSection[] sections = new CollapsibleSection[6];

    /**
     * Receives the full expansion mask after a header click, or after setExpandedMask with notify
     * set; may be null.
     */
    private final IntConsumer expansionListener;

    /**
     * Latest summary from setAnalytics; null until then, and the rebuild passes that null on to
     * the section builders.
     */
    private TradeSummaries.Summary analytics;

    /**
     * Kept across rebuilds so a recreated search field starts with the same text; filterTrades
     * matches it without regard to case.
     */
    private String searchText = "";
    /**
     * When false, the instrument list is trimmed to its first and last five rows; when true, every
     * match is listed.
     */
    private boolean showAll;

    /**
     * Holds only bit 1 of the mask, which has no section of its own; keeping it apart lets expand,
     * collapse and expandedMask pass it through unchanged.
     */
    private int extraFlags;

    /**
     * Whether the daily and weekly tables are open; it survives rebuilds because updateTables
     * resets the toggle from it.
     */
    private boolean tablesExpanded;
    /**
     * The toggle, the tables panel and both tables are created once by buildTables on the first
     * updateTables call and reused afterwards.
     */
    private JToggleButton tablesToggle;
    private JPanel tablesPanel;
    /**
     * Calendar-section frame, built once; later rebuilds leave it in place and only refresh the
     * table rows.
     */
    private JPanel calendarPanel;
    private JTable dailyTable;
    private JTable weeklyTable;
    private final AnalyticsErrorView histogramPanel;
    private final DailyChart gridChart;
    private final ExecutionView tablePanel;
    private final WinRateTrendChart heatmapPanel;
    /**
     * Mask given to the constructor, kept so that a custom section added later opens in the state
     * that mask asked for.
     */
    private final int initialMask;
    /**
     * Owns the chart views and the inline panel placed at the top of the calendar section; that
     * panel is left out of the font and theme passes here.
     */
    private final AnalyticsPanel2 dataUpdater;

    /** Theme derived from the host background. */
    private final Theme palette;

    public BreakdownPanel(int baseFontSize,
                          int expandedMask,
                          IntConsumer expansionListener,
                          Color bg,
                          Color tc) {
        this(baseFontSize, expandedMask, expansionListener, bg, tc,
                new StatHelpTooltips(true));
    }

    /**
     * Colours and child views are set up before any section exists, then the toolbar and sections
     * are built, and rebuildSections runs last because it needs sections 0, 2, 3 and 4 in place.
     */
    public BreakdownPanel(int baseFontSize,
                          int expandedMask,
                          IntConsumer expansionListener,
                          Color bg,
                          Color tc,
                          StatHelpTooltips tooltips) {
        super(new BorderLayout(0, 6));
        // A font size below 13 is raised to 13, and every size derived below uses this clamped
        // value, not the argument.
        this.baseFontSize = Math.max(13, baseFontSize);
        this.expansionListener = expansionListener;
        initialMask = expandedMask;
        this.tooltips = tooltips;

        // Null colours fall back to a dark blue-grey background and white text.
        Color resolvedBg = (bg != null) ? bg : new Color(20, 25, 32);
        Color resolvedTc = (tc != null) ? tc : Color.WHITE;

        this.textColor = resolvedTc;
        palette = Theme.forBackground(resolvedBg);
        // Dark themes take the equity curve's background for the drawdown section; light themes
        // take the palette outline colour.
        panelBg = palette.dark ? EquityCurvePanel.background : palette.outline;
        // Muted text is two thirds text colour and one third background per channel; white on (20,
        // 25, 32) gives red (510 + 20) / 3 = 176, green 178 and blue 180 after integer division.
        mutedTextColor = new Color(
                (resolvedTc.getRed()   * 2 + resolvedBg.getRed())   / 3,
                (resolvedTc.getGreen() * 2 + resolvedBg.getGreen()) / 3,
                (resolvedTc.getBlue()  * 2 + resolvedBg.getBlue())  / 3);

        // Section background is the host background lifted slightly.
        sectionBg = new Color(
                Math.min(255, resolvedBg.getRed()   + 10),
                Math.min(255, resolvedBg.getGreen() + 13),
                Math.min(255, resolvedBg.getBlue()  + 15));
        // The border is lifted further than the section background and capped at 255; the default
        // background gives (56, 71, 86) against a section background of (30, 38, 47).
        borderColor = new Color(
                Math.min(255, resolvedBg.getRed()   + 36),
                Math.min(255, resolvedBg.getGreen() + 46),
                Math.min(255, resolvedBg.getBlue()  + 54));

        // The chart views are created first and passed to the updater, which also receives
        // isCalendarShowing as a callback to ask whether section 4 is on screen.
        gridChart = new DailyChart(this.baseFontSize, resolvedTc, mutedTextColor);
        heatmapPanel = new WinRateTrendChart(this.baseFontSize, resolvedTc, mutedTextColor, tooltips);
        tablePanel = new ExecutionView(this.baseFontSize, resolvedTc, mutedTextColor, borderColor, tooltips);
        histogramPanel = new AnalyticsErrorView(this.baseFontSize, resolvedTc, mutedTextColor, borderColor,
                tooltips);
        dataUpdater = new AnalyticsPanel2(this.baseFontSize, resolvedTc, mutedTextColor,
                sectionBg, borderColor, tooltips, this::isCalendarShowing,
                gridChart, heatmapPanel, tablePanel, histogramPanel);

        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder(0, 4, 6, 4));

        final JPanel toolbar = PanelFactory.createWrapPanel(resolvedBg, 6, 2);
        toolbar.setOpaque(false);

        final JLabel title = createLabel("BREAKDOWNS", Font.BOLD);
        toolbar.add(title);
        HtmlLabels.autoFit(title);

        final JButton expandAllButton = createButton("Expand all");
        final JButton collapseAllButton = createButton("Collapse all");

        // Expand all sets bits 0, 2, 3 and 4 from 0b011101, adds bit 5 only when the custom
        // section exists, keeps bit 1, then notifies the listener.
        expandAllButton.addActionListener(e -> setExpandedMask(
                0b011101 | (sections[5] != null ? SECTION_FIVE_FLAG : 0) | extraFlags, true));
        // Collapse all keeps only bit 1, closes every section and passes false, so the listener is
        // not told.
        collapseAllButton.addActionListener(e -> setExpandedMask(extraFlags, false));

        toolbar.add(expandAllButton);
        toolbar.add(collapseAllButton);

        add(toolbar, BorderLayout.NORTH);

        sectionsPanel.setOpaque(false);
        add(sectionsPanel, BorderLayout.CENTER);

        // Titles by section index; the null at index 1 leaves slot 1 empty, and slot 5 lies beyond
        // this array.
        final String[] titles = {
                "Performance by direction, asset & instrument",
                null,
                "Drawdown & equity",
                "Trade duration",
                "Visual Charts"
        };

        // Bit 1 is taken from the incoming mask before the loop, because no section reads it.
        extraFlags = expandedMask & 0b000010;

        // Each title becomes a section that starts in the state of its own mask bit; for mask
        // 0b000101, sections 0 and 2 open and sections 3 and 4 start closed.
        for (int index = 0; index < titles.length; index++) {
            if (titles[index] == null) {
                continue;
            }
            sections[index] = new CollapsibleSection(
                    titles[index],
                    index,
                    (expandedMask & (1 << index)) != 0
            );
            sectionsPanel.add(sections[index]);
        }

        getAccessibleContext().setAccessibleName("Analytics breakdowns");

        // Re-checks the column count whenever the panel is resized; doLayout does the same, so
        // either path keeps it current.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                updateColumns(getWidth());
            }
        });

        // The first rebuild runs with null analytics, so the sections start with their empty
        // content and the calendar frame is created here.
        rebuildSections();
    }

    /**
     * Fills slot 5 at most once, and a second call returns without touching the existing section.
     * The new section gets its own font and theme passes because it arrives after the last
     * rebuild.
     */
    public void addCustomSection(String title, Component content) {
        if (sections[5] != null) {
            return;
        }
        sections[5] = new CollapsibleSection(title, 5, (initialMask & SECTION_FIVE_FLAG) != 0);
        sections[5].setContent(content);
        sectionsPanel.add(sections[5]);
        applyFontRecursive(sections[5]);
        ThemeApplier.applyTheme(sections[5], palette);
        revalidate();
        repaint();
    }

    /**
     * Starts from bit 1 and ORs in the bit of each present, expanded section; with sections 0 and
     * 4 open and bit 1 set, it returns 0b010011, which is 19.
     */
    public int expandedMask() {
        int mask = extraFlags;
        for (int i = 0; i < sections.length; i++) {
            if (sections[i] != null && sections[i].expanded) {
                mask |= 1 << i;
            }
        }
        return mask;
    }

    public int columnCount() {
        return sectionLayout.getColumns();
    }

    /**
     * Counts the components in the sections panel: four after construction (slots 0, 2, 3 and 4),
     * five once a custom section is added.
     */
    public int sectionCount() {
        return sectionsPanel.getComponentCount();
    }

    /**
     * Searches the performance section for the Instrument group and returns its row count, or 0
     * when the group is absent, as with an empty report.
     */
    public int instrumentCount() {
        return sections[0].groupSize("Instrument");
    }

    /**
     * Rebuilds only the performance section, which also recreates the Show all toggle that called
     * this method.
     */
    public void setShowAll(boolean showAll) {
        this.showAll = showAll;
        refreshSections();
    }

    /**
     * Forwards both values to the updater's setBusy.
     */
    public void setDisplayOptions(boolean showRMultiples, Consumer<Boolean> showRMultiplesChanged) {
        dataUpdater.setBusy(showRMultiples, showRMultiplesChanged);
    }

    /**
     * The summary is stored first, then handed to the updater, then the sections are rebuilt; the
     * rebuild reads the stored field.
     */
    public void setAnalytics(TradeSummaries.Summary analytics) {
        this.analytics = analytics;
        dataUpdater.setSession(analytics);
        rebuildSections();
    }

    /**
     * Passes the report to the updater only; no section here is rebuilt.
     */
    public void setFilter(TradeSummaryAggregator.SummaryReport summary2) {
        dataUpdater.setSummary(summary2);
    }

    /**
     * Bit 1 is kept from the new mask, and each present section takes its own bit. Empty slots
     * ignore theirs, so the mask read back can differ from the one passed, and the listener gets
     * the recomputed mask, not the argument.
     */
    public void setExpandedMask(int mask, boolean notify) {
        extraFlags = mask & 0b000010;
        for (int i = 0; i < sections.length; i++) {
            if (sections[i] != null) {
                sections[i].setExpanded((mask & (1 << i)) != 0);
            }
        }
        if (notify && expansionListener != null) {
            expansionListener.accept(expandedMask());
        }
        revalidate();
        repaint();
    }

    /**
     * The column count is settled before the children are laid out, so this pass uses the new
     * count.
     */
    @Override
    public void doLayout() {
        updateColumns(getWidth());
        super.doLayout();
    }

    /**
     * A font size of 24 or more always gives one column. Below that, two columns need a width of
     * at least ninety times the font size, which is 1170 pixels at size 13. The sections panel is
     * revalidated only when the count changes.
     */
    private void updateColumns(int width) {
        int next;
        if (baseFontSize >= 24) next = 1;
        else if (width >= baseFontSize * 90) next = 2;
        else next = 1;
        if (sectionLayout.getColumns() != next) {
            sectionLayout.setColumns(next);
            sectionsPanel.revalidate();
        }
    }

    /**
     * Rebuilds sections 0, 2 and 3 from scratch and refreshes the tables from the stored summary;
     * null analytics gives a null plan report. The font pass runs before the theme pass, and both
     * skip the updater's inline panel.
     */
    private void rebuildSections() {
        final TradeStats.TradeReport planReport =
                (analytics == null) ? null : analytics.planSummary();

        sections[0].setContent(buildPerformanceSection(planReport));
        sections[2].setContent(new DrawdownSection(analytics));
        sections[3].setContent(new DurationSection(
                analytics, baseFontSize, textColor, mutedTextColor, sectionBg, borderColor));
        // updateTables runs first as the argument, so the toggle and tables panel exist when
        // addCalendarFrame places them.
        addCalendarFrame(updateTables(planReport));

        applyFontRecursive(this);
        ThemeApplier.applyThemeExcept(this, palette, dataUpdater.getInlinePanel());
        revalidate();
        repaint();
    }

    /**
     * Returns a vertical panel whose child 0 is the search row and child 1 the grid of groups, and
     * the search listener relies on that order. With no report or zero trades, it holds only the
     * empty-message label.
     */
    private JPanel buildPerformanceSection(TradeStats.TradeReport planReport) {
        final JPanel panel = createVerticalPanel();
        panel.setName("analyticsPerformanceSection");
        panel.getAccessibleContext().setAccessibleName("Performance by direction, asset, and instrument");

        if (planReport == null || planReport.getTotalCount() == 0) {
            panel.add(createEmptyLabel());
            return panel;
        }

        final JPanel searchPanel = new JPanel(new BorderLayout(4, 0));
        searchPanel.setOpaque(false);
        searchPanel.setAlignmentX(JComponent.LEFT_ALIGNMENT);

        final JLabel searchLabel = createLabel("Instrument search", Font.PLAIN);
        final JTextField searchField = new JTextField(searchText, 10);
        applyFont(searchField);
        searchField.getAccessibleContext().setAccessibleName("Breakdown instrument search");
        // Each edit stores the text and rebuilds the grid from the current summary.
        searchField.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { syncSearch(); }
            @Override public void removeUpdate(DocumentEvent e) { syncSearch(); }
            @Override public void changedUpdate(DocumentEvent e) { syncSearch(); }
            private void syncSearch() {
                searchText = searchField.getText();
                // Only the grid is swapped, so the field being typed in stays in place and keeps
                // focus.
                final JPanel rebuilt = buildPerformanceSection(analytics.planSummary());
                // A whole section is built only to take its grid, and the search field inside it
                // is discarded; adding the grid here moves it out of that throwaway panel.
                final JPanel grid = (JPanel) rebuilt.getComponent(1);
                panel.remove(1);
                panel.add(grid);
                applyFontRecursive(grid);
                ThemeApplier.applyTheme(grid, palette);
                panel.revalidate();
                panel.repaint();
            }
        });

        final JToggleButton showAllToggle = new JToggleButton("Show all", showAll);
        applyFont(showAllToggle);
        // Selecting the toggle rebuilds the whole performance section through setShowAll.
        showAllToggle.addActionListener(e -> setShowAll(showAllToggle.isSelected()));

        searchPanel.add(searchLabel, BorderLayout.WEST);
        searchPanel.add(searchField, BorderLayout.CENTER);
        searchPanel.add(showAllToggle, BorderLayout.EAST);
        panel.add(searchPanel);

        final GridPanel grid = new GridPanel("analyticsPerformanceGrid");

        // Direction and asset groups show between one and four rows: an empty list still reserves
        // one, two sides show two, and seven categories show four.
        grid.add(buildGroup(
                "Direction",
                planReport.getBySide(),
                Math.min(4, Math.max(1, planReport.getBySide().size())),
                planReport
        ));

        grid.add(buildGroup(
                "Asset",
                planReport.getByCategory(),
                Math.min(4, Math.max(1, planReport.getByCategory().size())),
                planReport
        ));

        // Instrument rows are filtered by the search text and trimmed unless Show all is on; ten
        // rows are visible normally and eighteen with Show all.
        grid.add(buildGroup(
                "Instrument",
                filterTrades(planReport.getByInstrument()),
                showAll ? 18 : 10,
                planReport
        ));

        panel.add(grid);

        return panel;
    }

    /**
     * Each group gets the report's total trade count, the string "Selected", and the shared
     * colours and tooltips.
     */
    private PerformancePanel buildGroup(
            String title,
            List<TradeStats.GroupRow> rows,
            int visibleRows,
            TradeStats.TradeReport planReport) {
        return new PerformancePanel(
                title,
                rows,
                visibleRows,
                planReport.getTotalCount(),
                "Selected",
                baseFontSize,
                textColor, mutedTextColor, sectionBg, borderColor,
                tooltips
        );
    }

    /**
     * Before any analytics arrive, section 0 is left as it is, but the panel is still revalidated.
     */
    private void refreshSections() {
        if (analytics != null) {
            sections[0].setContent(buildPerformanceSection(analytics.planSummary()));
            applyFontRecursive(sections[0]);
            ThemeApplier.applyTheme(sections[0], palette);
        }
        revalidate();
        repaint();
    }

    /**
     * Keeps rows whose label contains the trimmed search text, ignoring case under the root
     * locale; blank text keeps them all. Without Show all, more than ten matches shrink to the
     * first five and last five, so 23 matches keep indices 0 to 4 and 18 to 22. Ten or fewer are
     * returned as they are.
     */
    private List<TradeStats.GroupRow> filterTrades(List<TradeStats.GroupRow> rows) {
        final List<TradeStats.GroupRow> filtered = new ArrayList<>();
        final String needle = searchText == null ? "" : searchText.trim().toLowerCase(Locale.ROOT);
        for (TradeStats.GroupRow row : rows) {
            if (!needle.isEmpty() && !row.getLabel().toLowerCase(Locale.ROOT).contains(needle)) {
                continue;
            }
            filtered.add(row);
        }
        if (!showAll && filtered.size() > 10) {
            // The sublists are copied into a new list, so the result is not a view over filtered.
            final List<TradeStats.GroupRow> bookmapGroup = new ArrayList<>(filtered.subList(0, 5));
            bookmapGroup.addAll(filtered.subList(filtered.size() - 5, filtered.size()));
            return bookmapGroup;
        }
        return filtered;
    }

    public AnalyticsPanel2 getDataUpdater() { return dataUpdater; }

    /**
     * Needs section 4 to exist, be expanded and have its body on screen; a collapsed or hidden
     * section reports false.
     */
    private boolean isCalendarShowing() {
        return sections[4] != null && sections[4].expanded && sections[4].body.isShowing();
    }

    // Refreshes the daily and weekly tables and returns the updater's inline panel.
    private JPanel updateTables(TradeStats.TradeReport plan) {
        // The tables are built on the first call, which happens during the constructor's rebuild.
        if (tablesToggle == null) {
            buildTables();
        }
        final JToggleButton toggle = tablesToggle;
        applyFont(toggle);
        toggle.setSelected(tablesExpanded);
        // The text is regenerated with the disclosure marker for the current state.
        toggle.setText(FontSafe.disclosureLabel(toggle, tablesExpanded, "Data tables"));
        // The daily table shows up to 14 rows before scrolling and the weekly table 12; a null
        // plan gives both tables zero rows.
        setTableRows(dailyTable, plan == null ? List.of() : plan.getByDate(), 14);
        setTableRows(weeklyTable, plan == null ? List.of() : plan.getByWeek(), 12);
        tablesPanel.setVisible(tablesExpanded);
        return dataUpdater.getInlinePanel();
    }

    /**
     * The toggle's listener flips tablesExpanded and shows or hides the body directly, without a
     * rebuild.
     */
    private void buildTables() {
        final JToggleButton toggle = new JToggleButton("Data tables", tablesExpanded);
        applyFont(toggle);
        toggle.setName("analyticsDailyTables");
        toggle.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        toggle.getAccessibleContext().setAccessibleName("Data tables: Daily P&L and weekly summary");
        toggle.getAccessibleContext().setAccessibleDescription(
                "Shows the daily and weekly tables with trades, win rate, P&L, expectancy and Avg R.");
        final JPanel body = createVerticalPanel();
        body.setName("analyticsDailyTableBody");
        body.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        toggle.addActionListener(e -> {
            tablesExpanded = toggle.isSelected();
            body.setVisible(tablesExpanded);
            toggle.setText(FontSafe.disclosureLabel(toggle, tablesExpanded, "Data tables"));
            revalidate();
            repaint();
        });
        tablesToggle = toggle;
        tablesPanel = body;
        // Both tables start empty, and their rows arrive through setTableRows.
        dailyTable = new HoverTips.HoverTable(new PeriodTableModel(List.of(), "Date"));
        weeklyTable = new HoverTips.HoverTable(new PeriodTableModel(List.of(), "Week"));
        body.add(buildTableSection("Daily P&L", dailyTable));
        body.add(buildTableSection("Weekly summary (weeks start Sunday)", weeklyTable));
    }

    /**
     * Runs once. The first call wraps the updater's inline panel, the toggle and the tables panel
     * into section 4's content; later calls return early and ignore the argument.
     */
    private void addCalendarFrame(JPanel calendar) {
        if (calendarPanel != null) {
            return;
        }
        calendarPanel = createVerticalPanel();
        calendarPanel.setName("analyticsCalendarFrame");
        calendarPanel.add(calendar);
        calendarPanel.add(tablesToggle);
        calendarPanel.add(tablesPanel);
        sections[4].setContent(calendarPanel);
    }

    /**
     * The title is stored as a client property so findTableRows can locate this section. Columns
     * keep their own widths and vertical scrolling starts off; setTableRows turns it on when
     * needed.
     */
    private JPanel buildTableSection(String title, JTable table) {
        final JPanel section = new JPanel(new BorderLayout(0, 2));
        section.setOpaque(false);
        section.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        section.putClientProperty("analytics.table.label", title);
        section.add(createLabel(title, Font.BOLD), BorderLayout.NORTH);
        applyFont(table);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.setFillsViewportHeight(false);
        // Row height is at least the font size plus 8, so 21 pixels at size 13.
        table.setRowHeight(Math.max(table.getRowHeight(), baseFontSize + 8));
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getAccessibleContext().setAccessibleName(title + " analytics table");
        section.add(new JScrollPane(table,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED), BorderLayout.CENTER);
        return section;
    }

    private void setTableRows(JTable table, List<TradeStats.GroupRow> rows, int visibleRows) {
        ((PeriodTableModel) table.getModel()).setRows(rows);
        // Relies on the table sitting in a viewport inside a scroll pane, as buildTableSection
        // arranges, so two getParent calls reach the scroll pane. The vertical bar appears only
        // above the visible-row limit.
        sizeColumns(table);
        final JScrollPane scrollPane = (JScrollPane) table.getParent().getParent();
        scrollPane.setVerticalScrollBarPolicy(rows.size() > visibleRows
                ? ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS
                : ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        // The height covers between one row and the limit: with 21-pixel rows and 20 daily rows,
        // 14 × 21 = 294 plus the header and 4. An empty table still reserves one row, and the
        // width never drops below 100.
        final int rowCount = Math.min(Math.max(1, rows.size()), visibleRows);
        scrollPane.setPreferredSize(new Dimension(Math.max(100, table.getPreferredSize().width),
                rowCount * table.getRowHeight() + table.getTableHeader().getPreferredSize().height + 4));
    }

    /**
     * Each column is as wide as its widest header or cell text plus one font size of padding, and
     * never less than three font sizes (39 pixels at size 13). Minimum and preferred widths are
     * set alike, so columns never shrink below their text.
     */
    private void sizeColumns(JTable table) {
        final FontMetrics metrics = table.getFontMetrics(table.getFont());
        for (int column = 0; column < table.getColumnCount(); column++) {
            int width = metrics.stringWidth(table.getColumnName(column)) + baseFontSize;
            for (int row = 0; row < table.getRowCount(); row++) {
                width = Math.max(width, metrics.stringWidth(
                        String.valueOf(table.getValueAt(row, column))) + baseFontSize);
            }
            final var tableColumn = table.getColumnModel().getColumn(column);
            tableColumn.setMinWidth(Math.max(baseFontSize * 3, width));
            tableColumn.setPreferredWidth(Math.max(baseFontSize * 3, width));
        }
    }

    // The Drawdown & equity section: the equity curve stacked above the drawdown
    // notes, each laid out at the full width of one grid column.
    private final class DrawdownSection extends JPanel {

        /**
         * Fallback column width used while the sections panel has not yet been laid out.
         */
        private static final int MIN_COLUMN_W = 280;

        /**
         * Adds the equity curve and then the notes in a fixed top-to-bottom order; with a null
         * layout, layoutNotes places them.
         */
        DrawdownSection(TradeSummaries.Summary drawdownAnalytics) {
            setName("analyticsDrawdownSection");
            setLayout(null);
            setBackground(panelBg);
            setOpaque(true);

            String feeBasisLabel = "Gross";
            // A null summary, a null basis and GROSS all read "Gross"; NET_AFTER_RESOLVED_FEES
            // reads "Net"; any other basis reads "Estimated net".
            if (drawdownAnalytics == null || drawdownAnalytics.measureBasis() == null
                    || drawdownAnalytics.measureBasis()
                    == TradeStatistics2.FeeBasis.GROSS) {
                feeBasisLabel = "Gross";
            } else if (drawdownAnalytics.measureBasis()
                    == TradeStatistics2.FeeBasis.NET_AFTER_RESOLVED_FEES) {
                feeBasisLabel = "Net";
            } else {
                feeBasisLabel = "Estimated net";
            }
            final EquityCurvePanel equityCurve = new EquityCurvePanel(
                    drawdownAnalytics == null ? null : drawdownAnalytics.grossCurve(),
                    drawdownAnalytics == null ? null : drawdownAnalytics.netCurve(), feeBasisLabel,
                    baseFontSize, textColor, mutedTextColor, EquityCurvePanel.green, Color.RED,
                    borderColor);
            add(equityCurve);
            tooltips.attachRecursive(equityCurve, "Equity Curve");

            final TradeStats.DrawdownSummary drawdown =
                    (drawdownAnalytics == null) ? null : drawdownAnalytics.planSummary().getDrawdown();
            // Selected basis first; cumulative P&L is not an account balance.
            addNote("basis", "Drawdown uses " + feeBasisLabel + " P&L", 1);
            // Counts trades that are counted in total but not used in the drawdown; with 50 in
            // total and 47 used, 3 are reported as left out, and the sentence is dropped when
            // there are none.
            final int excluded = drawdown == null ? 0
                    : (drawdown.getTotalCount() - drawdown.getTradeCount());
            addNote("meaning",
                    ReportFormat.joinWords(
                            "Cumulative P&L, not account balance.",
                            excluded <= 0 ? ""
                                    : ReportFormat.formatTrades(excluded)
                                    + " left out: no close date or no dollar amount."),
                    0);
            // Without a drawdown summary, each value reaches its formatter as NaN.
            addNote("maximum", "Maximum drawdown: "
                    + formatAmount(drawdown == null ? Double.NaN : drawdown.getMaxDrawdown()), 1);
            addNote("current", "Current drawdown: "
                    + formatAmount(drawdown == null ? Double.NaN
                    : drawdown.getCurrentDrawdown()), 0);
            addNote("percent", "At the largest dollar drawdown: "
                    + formatPercent(drawdown == null ? Double.NaN
                    : drawdown.getDrawdownPct()), 0);
            addNote("recovery", "Recovery factor: "
                    + formatRatio(drawdown == null ? Double.NaN
                    : drawdown.getRecoveryFactor()), 0);
            // The Calmar note is added only when a summary exists, so the number of notes differs
            // between the empty and filled states.
            if (drawdownAnalytics != null) {
                addNote("calmar",
                        StatsText.calmarText(drawdownAnalytics.calendarSummary()), 0);
            }
            // Shows the peak-to-trough time span, or a dash when either time is zero or negative.
            addNote("period", "Largest drawdown: " + (drawdown == null
                    ? "—" : formatPeriod(drawdown.getPeakTime(), drawdown.getTroughTime())), 0);
            addNote("peak", "Peak cumulative P&L: " + formatAmount(
                            drawdown == null ? Double.NaN : drawdown.getPeakPnl()), 0);
            addNote("total", "Current cumulative P&L: " + formatAmount(
                            drawdown == null ? Double.NaN
                                    : drawdown.getCumulativePnl()), 0);
            getAccessibleContext().setAccessibleName("Drawdown and equity using " + feeBasisLabel + " P&L");
        }

        /**
         * Each note is a named text area with the given minimum rows, its own drawdown tooltip,
         * and the drawdown help text as its accessible description.
         */
        private void addNote(String key, String text, int minRows) {
            final JTextArea note = EquityCurvePanel.createTextArea(
                    "analyticsDrawdown:" + key, text, minRows, textColor, baseFontSize);
            add(note);
            tooltips.attach(note, "Drawdown");
            note.getAccessibleContext().setAccessibleDescription(
                    StatHelpTooltips.drawdownHelpText());
        }

        /**
         * Sizes itself to one column of the sections grid. It takes the grid width minus the grid
         * insets, subtracts 6 pixels per space between columns, divides by the column count, then
         * removes the section border and body padding. A 1200-pixel grid with two columns gives
         * (1200 − 6) / 2 = 597, less 2 and 12, so 583. Before layout, a single column comes out at
         * exactly 280.
         */
        @Override
        public Dimension getPreferredSize() {
            final Insets grid = sectionsPanel.getInsets();
            final Insets section = sections[2].getInsets();
            final Insets body = sections[2].body.getInsets();
            final int gridW = sectionsPanel.getWidth() > 0
                    ? sectionsPanel.getWidth() - grid.left - grid.right
                    : MIN_COLUMN_W + section.left + section.right + body.left + body.right;
            final int columnW = Math.max(1,
                    (gridW - 6 * (sectionLayout.getColumns() - 1))
                            / sectionLayout.getColumns()
                            - section.left - section.right - body.left - body.right);
            return new Dimension(columnW, layoutNotes(columnW, false));
        }

        /**
         * A width of 1 lets the column shrink freely while the height stays what the notes need.
         */
        @Override
        public Dimension getMinimumSize() {
            return new Dimension(1, getPreferredSize().height);
        }

        @Override
        public void doLayout() {
            layoutNotes(Math.max(1, getWidth()), true);
        }

        /**
         * One pass serves both measuring and placing. Each child gets the full width and its
         * natural height, stacked with a gap of a third of the font size but at least 4 (4 at size
         * 13, 8 at size 24). The trailing gap is dropped, and no children gives 0. Every child
         * other than the curve is treated as a text area, which holds because addNote adds only
         * text areas.
         */
        private int layoutNotes(int width, boolean apply) {
            int y = 0;
            final int gap = Math.max(4, baseFontSize / 3);
            // A scratch text area reused to measure each note.
            final JTextArea measure = EquityCurvePanel.createTextArea(null, "", 0, textColor, baseFontSize);
            for (Component component : getComponents()) {
                final int height = component instanceof EquityCurvePanel curve
                        ? curve.heightForWidth(width)
                        : EquityCurvePanel.measureTextArea((JTextArea) component, measure, width);
                if (apply) {
                    component.setBounds(0, y, width, height);
                    ((Container) component).doLayout();
                }
                y += height + gap;
            }
            return Math.max(0, y - gap);
        }

    }

    /**
     * A bordered panel with a header button over a body; clicking the header flips the body and
     * reports the whole mask.
     */
    private final class CollapsibleSection extends JPanel {
        final int index;
        final JButton header = new JButton();
        final JPanel body = new JPanel(new BorderLayout());
        boolean expanded;

        /**
         * The listeners are attached first, so the header font change below already triggers
         * updateHeader. The final setExpanded runs it again after the title is stored.
         */
        CollapsibleSection(String title, int index, boolean expanded) {
            super(new BorderLayout(0, 4));
            // Re-wrap the header title whenever the width or the header font changes.
            addComponentListener(new ComponentAdapter() {
                @Override public void componentResized(ComponentEvent e) {
                    updateHeader();
                }
            });
            header.addPropertyChangeListener("font", e -> updateHeader());
            this.index = index;
            setOpaque(true);
            setBackground(sectionBg);
            setBorder(BorderFactory.createLineBorder(borderColor));

            // Header button toggles the body; updateHeader() wraps long titles to the width.
            header.setHorizontalAlignment(SwingConstants.LEFT);
            header.setFont(header.getFont().deriveFont(Font.BOLD, baseFontSize));
            header.getAccessibleContext().setAccessibleName(title + " collapse control");
            header.addActionListener(e -> {
                // Toggles only this section, then reports the full mask, including the other
                // sections and bit 1.
                setExpanded(!this.expanded);
                if (expansionListener != null) {
                    expansionListener.accept(expandedMask());
                }
            });
            header.putClientProperty("section.name", title);
            body.setOpaque(false);
            body.setBorder(BorderFactory.createEmptyBorder(4, 6, 6, 6));

            add(header, BorderLayout.NORTH);
            add(body, BorderLayout.CENTER);
            setExpanded(expanded);
        }

        /**
         * Inputs of the last header wrap. Field initializers run before the constructor body even
         * though these are declared after it, so the first updateHeader sees -1 and never matches.
         */
        private int lastWidth = -1;
        private Font lastFont;
        private String lastText;

        @Override public void doLayout() {
            updateHeader();
            super.doLayout();
        }

        /**
         * Hiding the body leaves only the header, and the header text is recomputed because its
         * disclosure marker depends on the state.
         */
        void setExpanded(boolean value) {
            expanded = value;
            body.setVisible(value);
            updateHeader();
            revalidate();
        }

        /**
         * Wraps the header text to the section's inner width and skips all work when the width,
         * font and full text match the last call. Before the section has a width, the text is used
         * unwrapped. The wrap width also removes the button insets and 4 more pixels.
         */
        void updateHeader() {
            final String title = String.valueOf(header.getClientProperty("section.name"));
            final String full = FontSafe.disclosureLabel(header, expanded, title);
            final Insets outer = getInsets();
            final Insets button = header.getInsets();
            final int width = getWidth() - outer.left - outer.right;
            if (width == lastWidth
                    && Objects.equals(header.getFont(), lastFont)
                    && full.equals(lastText)) {
                return;
            }
            final String text;
            if (width <= 0) {
                text = full;
            } else {
                text = HtmlWrap.wrapHtml(full, header.getFontMetrics(header.getFont()),
                        width - button.left - button.right - 4);
            }
            // Only set the text when it actually changes.
            if (!text.equals(header.getText())) {
                header.setText(text);
            }
            // The tooltip always carries the full title.
            header.setToolTipText(full);
            lastWidth = width;
            lastFont = header.getFont();
            lastText = full;
        }

        /**
         * Gives a short name per section index; 4 and any index without its own case read "Visual
         * Charts", and 5 uses the stored header title.
         */
        String sectionTitle(int section) {
            return switch (section) {
                case 0 -> "Performance";
                case 1 -> "Entry day & hour";
                case 2 -> "Drawdown & equity";
                case 3 -> "Trade duration";
                case 5 -> String.valueOf(header.getClientProperty("section.name"));
                default -> "Visual Charts";
            };
        }

        /**
         * Replaces whatever the body held with the single new component.
         */
        void setContent(Component content) {
            body.removeAll();
            body.add(content, BorderLayout.CENTER);
        }

        /**
         * Clamps the -1 "not found" result to 0.
         */
        int groupSize(String title) {
            return Math.max(0, findGroupSize(body, title));
        }

        /**
         * Depth-first search that returns the row count of the first PerformancePanel named
         * "analyticsPerformanceGroup:" plus the title, or -1 when there is none.
         */
        int findGroupSize(Component component, String title) {
            if (component instanceof PerformancePanel && ("analyticsPerformanceGroup:" + title).equals(component.getName())) {
                return ((PerformancePanel) component).rowCount();
            }
            if (component instanceof Container) {
                for (Component child : ((Container) component).getComponents()) {
                    int size = findGroupSize(child, title);
                    if (size >= 0) {
                        return size;
                    }
                }
            }
            return -1;
        }

        /**
         * Depth-first search for the panel whose table-label property equals the title, returning
         * the row count of the table in its scroll pane; -1 means not found, distinct from an
         * empty table's 0.
         */
        int findTableRows(Component component, String title) {
            if (component instanceof JPanel && title.equals(((JPanel) component).getClientProperty("analytics.table.label"))) {
                for (Component child : ((JPanel) component).getComponents()) {
                    if (child instanceof JScrollPane) {
                        Component view = ((JScrollPane) child).getViewport().getView();
                        if (view instanceof JTable) {
                            return ((JTable) view).getRowCount();
                        }
                    }
                }
            }
            if (component instanceof Container) {
                for (Component child : ((Container) component).getComponents()) {
                    int rows = findTableRows(child, title);
                    if (rows >= 0) {
                        return rows;
                    }
                }
            }
            return -1;
        }
    }

    private final class GridPanel extends JPanel {
        private final ColumnLayout columns = new ColumnLayout(8, 8);

        GridPanel(String name) {
            setName(name);
            setOpaque(false);
            setAlignmentX(JComponent.LEFT_ALIGNMENT);
            setLayout(columns);
        }

        /**
         * Two columns need a font size below 24 and a width of at least 62 font sizes, which is
         * 806 pixels at size 13; the layout changes only when the count differs.
         */
        @Override
        public void doLayout() {
            // Two columns when wide enough at normal font sizes.
            int next = baseFontSize < 24 && getWidth() >= baseFontSize * 62 ? 2 : 1;
            if (columns.getColumns() != next) {
                columns.setColumns(next);
            }
            super.doLayout();
        }
    }

    /**
     * Model for the daily and weekly tables: a label column named by the caller plus five fixed
     * statistic columns.
     */
    private static final class PeriodTableModel extends AbstractTableModel {
        private List<TradeStats.GroupRow> rows;
        private final String[] columns;

        PeriodTableModel(List<TradeStats.GroupRow> rows, String labelName) {
            this.rows = rows == null ? List.of() : rows;
            columns = new String[] { labelName, "Trades", "Win rate", "P&L",
                    "Expectancy", "Avg R" };
        }

        /**
         * When the labels match one by one, only a rows-updated event fires, which leaves existing
         * rows and their selection in place; otherwise a full data-changed event fires. Two empty
         * lists count as matching and fire nothing.
         */
        void setRows(List<TradeStats.GroupRow> replacement) {
            // Same period labels in the same order: report row updates instead of a full reload.
            boolean samePeriods = rows.size() == replacement.size();
            if (samePeriods) {
                for (int index = 0; index < rows.size(); index++) {
                    if (!rows.get(index).getLabel().equals(replacement.get(index).getLabel())) {
                        samePeriods = false;
                        break;
                    }
                }
            }
            rows = replacement;
            if (samePeriods) {
                if (!rows.isEmpty()) {
                    fireTableRowsUpdated(0, rows.size() - 1);
                }
            } else {
                fireTableDataChanged();
            }
        }

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            return columns.length;
        }

        @Override
        public String getColumnName(int column) {
            return columns[column];
        }

        /**
         * Column 0 is the formatted date, 1 the raw trade count, 2 the win rate, 3 the total P&L
         * and 4 the average P&L. Any other index gives the average R, or a fixed message when no
         * trade has a recorded stop.
         */
        @Override
        public Object getValueAt(int rowIndex, int column) {
            TradeStats.GroupRow row = rows.get(rowIndex);
            return switch (column) {
                case 0 -> formatDateLabel(row.getLabel());
                case 1 -> row.getTradeCount();
                case 2 -> formatPercent(row.getWinRate());
                case 3 -> formatCell(
                        formatAmount(row.getTotalPnl()), row.getPnlCount(), row.getTradeCount());
                case 4 -> formatAmount(row.getAveragePnl());
                default -> row.getRiskCount() == 0
                        ? "No recorded stops"
                        : formatCell(
                        ReportFormat.formatR(row.getAverageRisk()),
                        row.getRiskCount(), row.getTradeCount());
            };
        }

        /**
         * Shows a value with its coverage: zero scored gives a dash, full or over-full coverage
         * gives the bare value, and partial coverage, such as 8 of 10 trades, appends " from " and
         * the formatted count.
         */
        private static String formatCell(String value, int scored, int total) {
            if (scored >= total || scored <= 0) {
                return scored == 0 ? "—" : value;
            }
            return value + " from " + ReportFormat.formatTrades(scored);
        }

        /**
         * Parses labels as ISO dates, with or without the 8-character "Week of " prefix; anything
         * that fails to parse is shown unchanged.
         */
        private static String formatDateLabel(String label) {
            try {
                if (label.startsWith("Week of ")) {
                    return "Week of " + ReportFormat.formatDate(
                            LocalDate.parse(label.substring(8)));
                }
                return ReportFormat.formatDate(LocalDate.parse(label));
            } catch (RuntimeException ignored) {
                return label;
            }
        }
    }

    /**
     * Vertical box panel, transparent so the section background shows through.
     */
    private JPanel createVerticalPanel() {
        final JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setOpaque(false);
        return panel;
    }

    private JLabel createEmptyLabel() {
        return createMessageLabel("No trades match your Stats filters.");
    }

    /**
     * Wrapping the text in html lets the label break across lines.
     */
    private JLabel createMessageLabel(String text) {
        final JLabel label = createLabel("<html>" + text + "</html>", Font.PLAIN);
        label.setForeground(mutedTextColor);
        return label;
    }

    private JLabel createLabel(String text, int style) {
        final JLabel label = new JLabel(text);
        label.setFont(label.getFont().deriveFont(style, (float) baseFontSize));
        label.setForeground(textColor);
        return label;
    }

    private JButton createButton(String text) {
        final JButton button = new JButton(text);
        applyFont(button);
        return button;
    }

    /**
     * Keeps the component's font family and style and changes only the size.
     */
    private void applyFont(Component component) {
        component.setFont(component.getFont().deriveFont((float) baseFontSize));
    }

    /**
     * Walks the whole component tree under the given component.
     */
    private void applyFontRecursive(Component component) {
        // The updater's inline panel is skipped.
        if (component == dataUpdater.getInlinePanel()) {
            return;
        }
        applyFont(component);
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                applyFontRecursive(child);
            }
        }
    }

    /**
     * Money, ratio and percent formatting each delegate directly to ReportFormat.
     */
    private static String formatAmount(double value) {
        return ReportFormat.formatMoney(value);
    }

    private static String formatRatio(double value) {
        return ReportFormat.formatNumber(value);
    }

    private static String formatPercent(double value) {
        return ReportFormat.formatPercent(value);
    }

    /**
     * Non-positive times give a dash; otherwise both times are formatted as date-times joined by "
     * to ".
     */
    private static String formatPeriod(long start, long end) {
        if (start <= 0L || end <= 0L) {
            return "—";
        }
        return ReportFormat.formatEpochDateTime(start)
                + " to "
                + ReportFormat.formatEpochDateTime(end);
    }
}

/*
 * Builds the missed-trades tab as Swing components and refills them from the missed-trade list,
 * the shared stats filter and the fee basis. The setters setData, setSession and setTrades store
 * that scope and call updateSignature, which clears the selection published by the stats panel
 * whenever the scope changes, and then call refresh. refresh filters the trades with TradeFilter,
 * classifies each one against host prices and evaluates it under the current basis. It then
 * summarizes the results into TradeStats and pushes them into the table model, summary cards,
 * reason views and sorted row list. While the panel sits in a JTabbedPane without being selected,
 * refresh only marks it dirty, and the tab change listener catches up and moves the shared filter
 * controls into this tab. The updating flag stops the toggle and sort listeners from reacting
 * while refresh sets their state.
 */
package com.calnera.bookmap.pipper.missed;

import com.calnera.bookmap.pipper.analytics.chart.ChipButtonUI;
import com.calnera.bookmap.pipper.analytics.chart.GridFlowLayout;
import com.calnera.bookmap.pipper.analytics.chart.MetricColors;
import com.calnera.bookmap.pipper.analytics.chart.RoundedPanel;
import com.calnera.bookmap.pipper.analytics.chart.SessionHours;
import com.calnera.bookmap.pipper.analytics.chart.StatCard;
import com.calnera.bookmap.pipper.analytics.chart.StatsFilter;
import com.calnera.bookmap.pipper.analytics.chart.StatsPanel;
import com.calnera.bookmap.pipper.analytics.chart.SymbolIcon;
import com.calnera.bookmap.pipper.analytics.chart.Theme;
import com.calnera.bookmap.pipper.journal2.PanelFactory;
import com.calnera.bookmap.pipper.ui.HtmlLabels;
import com.calnera.bookmap.pipper.ui.PlaceholderComboBox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.HierarchyEvent;
import java.time.Year;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

/** Missed trades tab: a pinned top with the title, basis toggles and filter mount,
 *  above a scrollable body with summary cards, reason bars, the trade form and the
 *  sorted trade list. The pinned top takes at most half the panel height. */
public final class MissedTradesPanel extends JPanel {
    /** Host hooks for values and actions the panel does not own. */
    public interface Host {
        /**
         * Decides whether refresh evaluates trades with live prices; when false, refresh runs a
         * second evaluation with live prices forced on for the risk figures.
         */
        boolean hasLivePrices();
        /**
         * Current price for a trade's instrument, passed to the classifier for every visible
         * trade.
         */
        double priceOf(String instrument);
        /** Dollar amount label for one price difference. */
        String amountLabel(MissedTrade trade, double pointsDiff);
        String friendly(String text);
        /**
         * Text placed in the notice line when a row's show-on-chart action fires.
         */
        String describeTrade(MissedTrade trade);
        /** Resolves a label to its display text. */
        String resolveSymbol(String label);

        /** Whether one trade outcome is excluded from statistics. */
        boolean isExcluded(String rowKey);

        /**
         * Called by the row list's edit action with that row's trade.
         */
        void onTradeOpened(MissedTrade trade);
        /**
         * Called from refresh only once, the first time a refresh runs while the panel is showing.
         */
        void onChanged();
        /**
         * Called by the row list's delete action with that row's trade.
         */
        default void onTradeSelected(MissedTrade trade) {}
        /**
         * Receives the trade form once, in the constructor, before the first refresh.
         */
        default void onFilterChanged(MissedTradeEditor.EditorListener listener) {}
        /** One-R dollar value of a trade; NaN when unknown. */
        default double rValueOf(MissedTrade trade) { return Double.NaN; }
    }

    private final Host host;
    /**
     * Only its window background is read, to choose the chart theme.
     */
    private final com.calnera.bookmap.pipper.calendar.Theme data;
    private final Theme theme;
    /**
     * Base size for every zoomed dimension and font here, never below 13.
     */
    private final int fontSize;
    private final Font font;
    /**
     * Stats panel that lends its filter controls and publishes selections; null turns off both
     * filter mounting and selection following.
     */
    private final StatsPanel tabWatcher;
    /**
     * Receives the requested basis code from the toggles; may be null, and then the toggles change
     * nothing outside this panel.
     */
    private final IntConsumer basisListener;

    /**
     * Refilled on every refresh before buildRows, which reads its cells by row index.
     */
    private final MissedTradeTableModel table = new MissedTradeTableModel();
    // Title row, filter mount, scope line and notices.
    private final JPanel pinnedTop = new JPanel();
    /**
     * Word labels for the scope sentence, rebuilt by fillWrappedText only when the text changes.
     */
    private final JPanel scopePanel;
    /**
     * Word labels for the cyan notice set through setNotice.
     */
    private final JPanel noticePanel;
    private final JPanel filterMount = new JPanel(new BorderLayout());
    // The filter controls are mounted here only while this tab is selected.
    private final JLabel titleLabel = new JLabel();
    private final JToggleButton grossButton = new JToggleButton("Gross");
    private final JToggleButton netButton = new JToggleButton("Net");
    private final StatCard countCard;
    private final StatCard amountCard;
    private final StatCard shareCard;
    private final StatCard averageCard;
    private final JLabel dollarsNote;
    private final JLabel basisNote;
    private final JLabel secondaryNote;
    private final JLabel pointsNote;
    private final MissedImpactPanel reasonSummary;
    private final MissedReasonBars reasonList;
    private final JLabel countNote;
    private final RoundedPanel reasonSection;
    /**
     * Handed to the host as the editor listener in the constructor.
     */
    private final MissedTradeForm2 tradeRows;
    private final JComboBox<String> sortBox =
            new PlaceholderComboBox<>(TradeReportText.SORT_OPTIONS);
    // Sorted list of missed trades.
    private final MissedRowsList tradeSelector;
    private final JScrollPane bodyScroll;
    /**
     * The empty-state text shown in secondaryNote while no trade passes the filter.
     */
    private final String tag;

    /**
     * Filter description, or the period label when that description is empty; feeds the scope
     * line, the signature and the exporter.
     */
    private String scopeKey = "";
    /**
     * True when the last setData saw an exit filter or a session mode other than ALL; adds a
     * sentence to the scope line and is passed to buildView's summary.
     */
    private boolean filtered;
    /**
     * Resolved trade ids, stored as a clone so later changes to the caller's array do not reach
     * this panel; may be null.
     */
    private long[] ids;
    /**
     * Tag map from the filter; replaced by an empty map instead of null.
     */
    private Map<String, String> overrides = Collections.emptyMap();
    private String exitName;
    /**
     * Fee basis for every evaluation; also decides which toggle is selected and which basis label
     * is shown.
     */
    private TradeEvaluator.FeeBasis basis = TradeEvaluator.FeeBasis.GROSS;
    /**
     * Trades given by setTrades, never null; the list itself is stored, not copied.
     */
    private List<MissedTrade> trades = Collections.emptyList();
    private boolean withSession = true;
    private boolean withExit = true;
    private boolean withOther = true;
    /**
     * Last scope text rendered, so an unchanged scope does not rebuild its labels.
     */
    private String lastScope;
    // Selection published by the stats panel; cleared when the data signature changes.
    private double selectedR = Double.NaN;
    private int selectedIndex = -1;
    private int selectedKind = -1;
    /**
     * Tabbed pane that already has this panel's change listener, so re-adding to the same parent
     * does not register a second listener.
     */
    private Container tabParent;
    /**
     * Set when refresh was skipped because the tab was hidden; cleared when a refresh actually
     * runs.
     */
    private boolean dirty;
    /**
     * True only inside refresh's try block; listeners return early while it is set.
     */
    private boolean updating;
    /** Set once the panel has been refreshed while showing. */
    private boolean shown;

    private final MissedTableModel exporter;

    /**
     * Null at first, so the first updateSignature always stores a value and clears the selection.
     */
    private String cacheSignature;

    public MissedTradesPanel(Host host, com.calnera.bookmap.pipper.calendar.Theme data, int fontSize,
                             String basisText, String emptyText) {
        // Without a filter source or basis listener the panel neither mounts the shared filter
        // controls nor follows stats-panel selections, and its toggles only switch each other.
        this(host, data, fontSize, basisText, emptyText, null, null);
    }

    public MissedTradesPanel(Host host, com.calnera.bookmap.pipper.calendar.Theme data, int baseFontSize,
                             String basisText, String emptyText,
                             StatsPanel filterSource, IntConsumer basisListener) {
        super(new BorderLayout());
        this.host = host;
        this.data = data;
        this.theme = Theme.forBackground(data.windowBackground);
        // Clamps the font size, so a base of 11 becomes 13 while 15 stays 15.
        this.fontSize = Math.max(13, baseFontSize);
        this.font = Theme.smallFont(this.fontSize);
        this.tabWatcher = filterSource;
        this.basisListener = basisListener;
        this.tag = emptyText;
        // The suppliers read the fields when called, so an export uses the trades and filter
        // current at that moment, not those present at construction.
        this.exporter = new MissedTableModel(
                () -> new TradeFilter(withSession, withExit, withOther, ids,
                        overrides, exitName).filter(trades),
                () -> scopeKey, host);
        setName("missedTab");
        putClientProperty("lab.ownType", Boolean.TRUE);
        setBackground(theme.canvas);

        // Pinned top: title row, filter mount, scope line and notices.
        pinnedTop.setName("missedPinnedTop");
        // Stacks the title row, filter mount, scope line and notice line from top to bottom.
        pinnedTop.setLayout(new BoxLayout(pinnedTop, BoxLayout.Y_AXIS));
        pinnedTop.setBackground(theme.canvas);
        pinnedTop.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, theme.hover),
                BorderFactory.createEmptyBorder(
                        Theme.zoomedSize(10, fontSize), Theme.zoomedSize(12, fontSize),
                        Theme.zoomedSize(8, fontSize), Theme.zoomedSize(12, fontSize))));

        // Section title with the basis toggles right beside it.
        JPanel titleRow = PanelFactory.createWrapPanel(theme.canvas,
                Theme.zoomedSize(12, fontSize), 4);
        titleRow.setName("missedTitleRow");
        titleLabel.setText("Missed trades");
        titleLabel.setName("missedTitle");
        titleLabel.setForeground(theme.focus);
        titleLabel.setFont(Theme.altStyledFont(16, fontSize));

        // Gold chip styling for the basis toggles.
        ButtonGroup fees = new ButtonGroup();
        fees.add(grossButton);
        fees.add(netButton);
        for (JToggleButton b : new JToggleButton[] {grossButton, netButton}) {
            ChipButtonUI.applyChip(b, theme, Theme.Accent.GOLD, fontSize);
            b.setFont(font);
        }
        grossButton.setName("missedBasisGross");
        netButton.setName("missedBasisNet");
        // Route the switch back to the owning toolbar so the shared basis stays in
        // one place.
        grossButton.addActionListener(e -> {
            // refresh sets the selection itself; this guard keeps that from being sent back as a
            // user request.
            if (updating) return;
            // Gross always requests code 0; the new basis arrives later through setData.
            if (basisListener != null) basisListener.accept(0);
        });
        netButton.addActionListener(e -> {
            if (updating) return;
            if (basisListener != null) {
                // When a net variant is already active, its own ordinal is sent so that variant is
                // kept; when the basis is gross, code 1 is requested.
                basisListener.accept(basis.isNet() ? basis.ordinal() : 1);
            }
        });
        JPanel basisToggle = PanelFactory.createWrapPanel(theme.canvas, 4, 0);
        basisToggle.setOpaque(false);
        basisToggle.add(grossButton);
        basisToggle.add(netButton);
        titleRow.add(titleLabel);
        titleRow.add(basisToggle);
        filterMount.setName("missedFilterMount");
        filterMount.setOpaque(false);
        scopePanel = PanelFactory.createWrapPanel(theme.canvas, 0, 2);
        scopePanel.setName("missedScope");
        noticePanel = PanelFactory.createWrapPanel(theme.canvas, 0, 2);
        noticePanel.setName("missedNotice");
        // Left alignment on every row keeps BoxLayout from centering narrower rows.
        for (JComponent row : new JComponent[] {titleRow, filterMount, scopePanel, noticePanel}) {
            row.setAlignmentX(Component.LEFT_ALIGNMENT);
            pinnedTop.add(row);
        }

        // Pinned content reserves at most half of the tab; its internal
        // scroller receives that bounded BorderLayout region.
        JPanel pinnedTopViewport = new JPanel(new BorderLayout()) {
            @Override public Dimension getPreferredSize() {
                Dimension p = super.getPreferredSize();
                // Caps the preferred height at half the tab: a 600-pixel tab with a pinned top
                // wanting 420 gets 300. A height of 0, before the first layout, applies no cap.
                int h = MissedTradesPanel.this.getHeight();
                if (h > 0) p.height = Math.min(p.height, h / 2);
                return p;
            }
        };
        pinnedTopViewport.setOpaque(false);
        // Only vertical scrolling, so content taller than the capped region scrolls inside the
        // pinned area.
        JScrollPane pinnedScroll = new JScrollPane(pinnedTop,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        pinnedScroll.setBorder(BorderFactory.createEmptyBorder());
        pinnedScroll.getViewport().setBackground(theme.canvas);
        pinnedScroll.setName("missedPinnedTopScroll");
        pinnedTopViewport.add(pinnedScroll, BorderLayout.CENTER);
        pinnedTopViewport.setName("missedPinnedTopHolder");

        // Scrolling area below the pinned top.
        PanelFactory.ScrollablePanel body = new PanelFactory.ScrollablePanel();
        body.setName("missedBody");
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        body.setBackground(theme.canvas);
        // Vertical and horizontal padding both scale with the font size through Theme.zoomedSize.
        body.setBorder(BorderFactory.createEmptyBorder(Theme.zoomedSize(10, fontSize),
                Theme.zoomedSize(4, fontSize),
                Theme.zoomedSize(10, fontSize), Theme.zoomedSize(4, fontSize)));

        JPanel summary = new JPanel(new GridFlowLayout(
                Theme.zoomedSize(8, fontSize), 4, Theme.zoomedSize(200, fontSize)));
        summary.setName("missedCards");
        summary.setOpaque(false);
        countCard = makeCard("count", "Missed trades");
        amountCard = makeCard("amount", "Missed amount");
        shareCard = makeCard("share", "Winner share");
        averageCard = makeCard("avgR", "Average R");
        for (StatCard card : new StatCard[] {countCard, amountCard, shareCard, averageCard}) {
            summary.add(card);
        }

        this.dollarsNote = makeLabel(
                "Missed dollars show what the plan would have made or lost. They are not part of your P&L.",
                theme.thumb);
        // Text replaced on every refresh with the net or gross label for the current basis.
        this.basisNote = makeLabel(basisText, theme.track);
        // Visible only while no trade passes the filter.
        this.secondaryNote = makeLabel(tag, theme.labelText);
        // Visible only when live prices are unavailable and the basis is net.
        this.pointsNote = makeLabel("Points are before fees.", theme.thumb);

        reasonSummary = new MissedImpactPanel(theme, this.fontSize);
        reasonSection = new RoundedPanel(null, theme, this.fontSize, 14);
        reasonSection.setName("missedReasonSection");
        reasonSection.setLayout(new BoxLayout(reasonSection, BoxLayout.Y_AXIS));
        JLabel reasonTitle = makeDotLabel("Missed by reason", Theme.Accent.RED);
        reasonList = new MissedReasonBars(theme, this.fontSize);
        reasonList.setFont(font);
        // Visible only when the snapshot reports trades with overlapping reasons.
        countNote = makeLabel("A missed trade with more than one reason counts under each.",
                theme.thumb);
        for (JComponent line : new JComponent[] {reasonTitle, spacer(8), reasonList,
                spacer(6), countNote}) {
            line.setAlignmentX(Component.LEFT_ALIGNMENT);
            reasonSection.add(line);
        }

        tradeRows = new MissedTradeForm2(theme, this.fontSize);

        JPanel sortRow = PanelFactory.createWrapPanel(
                theme.canvas, Theme.zoomedSize(8, fontSize), 4); sortRow.setName("missedSortRow");
        sortRow.setOpaque(false);
        JLabel sortLabel = new JLabel("Sort:");
        sortLabel.setForeground(theme.thumb);
        sortLabel.setFont(font);
        sortLabel.setLabelFor(sortBox);
        sortBox.setName("missedSort");
        sortBox.setFont(font);
        // A new sort choice reruns the whole refresh; changes made while refresh is running are
        // ignored.
        sortBox.addActionListener(e -> { if (!updating) refresh(); });
        sortRow.add(sortLabel);
        sortRow.add(sortBox);

        tradeSelector = new MissedRowsList(theme, this.fontSize, new MissedRowsList.RowActions() {
            @Override public void onEdit(MissedTrade trade) { host.onTradeOpened(trade); }
            // Show-on-chart only writes the host's description into the notice line.
            @Override public void onShowOnChart(MissedTrade trade) { setNotice(host.describeTrade(trade)); }
            @Override public void onDelete(MissedTrade trade) { host.onTradeSelected(trade); }
        });

        // Order of the scrolling body, from top to bottom; the spacers are fixed vertical struts.
        for (JComponent row : new JComponent[] {summary, spacer(8), dollarsNote,
                basisNote, secondaryNote, spacer(12), reasonSummary, spacer(12), reasonSection,
                spacer(12), tradeRows, spacer(12), sortRow, spacer(6), tradeSelector,
                pointsNote}) {
            row.setAlignmentX(Component.LEFT_ALIGNMENT);
            body.add(row);
        }

        bodyScroll = new JScrollPane(body, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        bodyScroll.setName("missedBodyScroll");
        bodyScroll.setBorder(BorderFactory.createEmptyBorder());
        bodyScroll.getViewport().setBackground(theme.canvas);
        // Mouse-wheel and arrow scrolling move 16 pixels per unit.
        bodyScroll.getVerticalScrollBar().setUnitIncrement(16);

        // NORTH gets the capped preferred height of the pinned holder, and the body scroller fills
        // the rest.
        add(pinnedTopViewport, BorderLayout.NORTH);
        add(bodyScroll, BorderLayout.CENTER);

        // Follow the selection published by the stats panel for the same basis.
        if (filterSource != null) {
            filterSource.addFilterListener((sel, b) -> {
                // A selection published for another basis is ignored; a null basis applies to any
                // basis.
                if (b != null && b.ordinal() != basis.ordinal()) return;
                // A null selection clears the price, index and kind together.
                selectedR = sel == null ? Double.NaN : sel.target().price();
                selectedIndex = sel == null ? -1 : sel.index();
                selectedKind = sel == null ? -1 : sel.target().kind();
                refresh();
            });
        }
        host.onFilterChanged(tradeRows);
        // Refresh when the panel first becomes showing.
        addHierarchyListener(e -> {
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) == 0) return;
            if (isShowing() && !shown && !isHiddenInTab())
                SwingUtilities.invokeLater(this::refresh);
        });

        // Runs before the panel has a parent, so it fills the views but leaves shown false; the
        // first refresh while showing then calls host.onChanged.
        refresh();
    }

    /** Summary card sharing one padding and value/caption sizing source. */
    private StatCard makeCard(String key, String caption) {
        // The key is prefixed with "missedCard:" so each card gets its own identifier.
        StatCard card = new StatCard("missedCard:" + key, caption, theme, fontSize, true);
        card.setFont(font);
        // Gives the card's child components the panel font in their own styles.
        for (Component child : card.getComponents()) applyFont(child);
        return card;
    }

    /** Applies the panel font to a component tree, keeping each component's style.
     *  Fonts the theme recognizes as standard are left as they are. */
    private void applyFont(Component c) {
        // Non-standard fonts take the panel font in their own style, so a bold caption stays bold;
        // a null font gets the plain panel font.
        if (c.getFont() == null || !Theme.isStandardFont(c.getFont())) {
            c.setFont(c.getFont() == null ? font : font.deriveFont(c.getFont().getStyle()));
        }
        if (c instanceof Container) {
            // Recurses into containers, so nested labels inside a card are also reached.
            for (Component child : ((Container) c).getComponents()) applyFont(child);
        }
    }

    /** A heading with a dot in the given accent colour. */
    private JLabel makeDotLabel(String text, Theme.Accent accent) {
        JLabel l = new JLabel(Theme.normalizeLabel(text));
        // The accessible name keeps the raw text even though the label shows the normalized text.
        l.getAccessibleContext().setAccessibleName(text);
        l.setIcon(new SymbolIcon(SymbolIcon.Symbol.DOT, theme.accentColor(accent),
                Theme.zoomedSize(12, fontSize)));
        l.setIconTextGap(Theme.zoomedSize(6, fontSize));
        l.setForeground(theme.labelText);
        l.setFont(Theme.trackedBoldFont(fontSize));
        HtmlLabels.autoFit(l, 400);
        l.getAccessibleContext().setAccessibleName(text);
        return l;
    }

    private JLabel makeLabel(String text, Color color) {
        // A null text becomes one space so the label keeps a line height.
        JLabel l = new JLabel(text == null ? " " : text);
        l.setFont(font);
        l.setForeground(color);
        HtmlLabels.autoFit(l, 520);
        return l;
    }

    private static JComponent spacer(int px) {
        // Box.createVerticalStrut returns a Component, and the cast lets it sit in the same
        // JComponent arrays as the other rows.
        return (JComponent) Box.createVerticalStrut(px);
    }

    /** Applies the shared filter, the trade ids it resolved to, and the fee basis code.
     *  An unchanged signature keeps the current selection. */
    public void setData(StatsFilter filter, long[] ids, int basis) {
        // A null filter is replaced by a default built filter, so none of the calls below meet
        // null.
        StatsFilter f = filter != null ? filter : StatsFilter.builder().build();
        this.scopeKey = f.describe().isEmpty() ? f.periodLabel() : f.describe();
        this.ids = ids == null ? null : ids.clone();
        this.overrides = f.getTagMap() != null ? f.getTagMap() : Collections.emptyMap();
        this.exitName = f.getSetup();
        // Session and exit filters are not applied to missed trades, so the scope
        // line mentions it when either is active.
        this.filtered = f.getExit() != null
                || f.getTimeWindow().getMode() != SessionHours.SessionMode.ALL;
        this.basis = TradeEvaluator.FeeBasis.fromCode(basis);
        // The signature is checked before refresh, so a changed scope clears the stats selection
        // before anything is drawn.
        updateSignature();
        refresh();
    }

    private void updateSignature() {
        // Joins every input that affects the visible trades; for example, null ids appear as
        // "null" and the three flags as "truetruefalse".
        String signature = scopeKey + "|" + Arrays.toString(ids) + "|" + overrides
                + "|" + exitName + "|" + filtered + "|" + basis
                + "|" + withSession + withExit + withOther;
        // An unchanged signature returns early and keeps the current selection.
        if (signature.equals(cacheSignature)) return;
        cacheSignature = signature;
        selectedR = Double.NaN;
        selectedIndex = -1; selectedKind = -1;
    }

    /** The trade-scoped filter: resolved ids plus tags. */
    public void setSession(String scopeKey, long[] ids,
                           Map<String, String> overrides, String exitName) {
        this.scopeKey = scopeKey == null ? "" : scopeKey;
        this.ids = ids == null ? null : ids.clone();
        this.overrides = overrides == null ? Collections.emptyMap() : overrides;
        this.exitName = exitName;
        updateSignature();
        refresh();
    }

    public void setTrades(List<MissedTrade> trades, boolean withSession, boolean withExit,
                          boolean withOther) {
        this.trades = trades == null ? Collections.emptyList() : trades;
        this.withSession = withSession;
        this.withExit = withExit;
        this.withOther = withOther;
        updateSignature();
        // The exporter compares the new list and flags itself before any views are refreshed.
        exporter.notifyIfChanged(this.trades, withSession, withExit, withOther);
        refresh();
    }

    /** The export model for missed trades. */
    public MissedTableModel getExporter() { return exporter; }

    /** Summary of the filtered missed trades, evaluated with live prices. */
    public WatchSummary buildView() {
        List<MissedTrade> visible =
                new TradeFilter(withSession, withExit, withOther, ids, overrides, exitName)
                        .filter(trades);
        List<TradeStateClassifier.Classification> classifications = new ArrayList<>(visible.size());
        List<TradeEvaluator.Evaluation> evaluations = new ArrayList<>(visible.size());
        for (MissedTrade trade : visible) {
            TradeStateClassifier.Classification classification = TradeStateClassifier
                    .classifyWithDefault(trade, host.isExcluded(trade.missId),
                            host.priceOf(trade.instrument));
            classifications.add(classification);
            evaluations.add(TradeEvaluator.evaluate(
                    trade, classification, basis, true, host::rValueOf));
        }
        return WatchSummary.summarize(visible, classifications, evaluations,
                host::resolveSymbol, basis.isNet(), filtered);
    }

    /**
     * A null or blank text clears the notice line.
     */
    public void setNotice(String text) {
        fillWrappedText(noticePanel, text, theme.accentColor(Theme.Accent.CYAN));
    }

    public MissedTradeTableModel getTableModel() { return table; }

    public MissedRowsList getRowsList() { return tradeSelector; }

    public JComboBox<String> getSortBox() { return sortBox; }

    public MissedTrade getSelectedTrade() { return tradeSelector.getSelectedRow(); }

    private void refresh() {
        // While another tab is selected, only the dirty flag is set; addNotify or the tab listener
        // refreshes later.
        if (isHiddenInTab()) { dirty = true; return; }
        dirty = false;
        // Height before the update, used afterwards to choose between a full relayout and a local
        // one.
        int beforeH = pinnedTop.getPreferredSize().height;
        boolean withLive = host.hasLivePrices();
        updating = true;
        try {
        // Selection is set while updating is true, so the toggle listeners ignore it.
        grossButton.setSelected(!basis.isNet());
        netButton.setSelected(basis.isNet());
        HtmlLabels.updateText(basisNote, basis.isNet() ? TradeReportText.NET_LABEL : TradeReportText.GROSS_LABEL);

        // Filtering repeats on every refresh; nothing is cached between calls.
        List<MissedTrade> visible = new TradeFilter(withSession, withExit, withOther,
                ids, overrides, exitName).filter(trades);
        List<TradeStateClassifier.Classification> classifications = new ArrayList<>(visible.size());
        List<TradeEvaluator.Evaluation> evaluations = new ArrayList<>(visible.size());
        List<TradeEvaluator.Evaluation> riskEvaluations = new ArrayList<>(visible.size());
        for (MissedTrade trade : visible) {
            TradeStateClassifier.Classification classification = TradeStateClassifier
                    .classifyWithDefault(trade, host.isExcluded(trade.missId),
                            host.priceOf(trade.instrument));
            classifications.add(classification);
            evaluations.add(TradeEvaluator.evaluate(
                    trade, classification, basis, withLive, host::rValueOf));
            // With live prices the same evaluation is reused; without them a second pass with live
            // prices forced on gives the reason summary its risk values.
            riskEvaluations.add(withLive ? evaluations.get(evaluations.size() - 1)
                    : TradeEvaluator.evaluate(trade, classification, basis, true, host::rValueOf));
        }
        TradeStats snapshot = TradeStats.summarize(visible, classifications, evaluations, host::resolveSymbol);
        // Without live prices the risk snapshot is summarized from the forced-live evaluations
        // instead of reusing the display snapshot.
        TradeStats riskSnapshot = withLive ? snapshot : TradeStats.summarize(
                visible, classifications, riskEvaluations, host::resolveSymbol);

        // Must precede buildRows, which copies this model's cells for row i of the same visible
        // list.
        table.setTrades(visible, classifications, host::resolveSymbol, host::amountLabel,
                        Year.now().getValue(), withLive);

        updateSummary(snapshot, withLive);

        reasonSummary.update(selectedR, selectedIndex, selectedKind, riskSnapshot,
                             basis.isNet(), !withLive);

        reasonList.setRows(snapshot.tallies(), withLive);

        countNote.setVisible(snapshot.hasOverlap);
        boolean anyMissed = !visible.isEmpty();
        secondaryNote.setVisible(!anyMissed);
        // The reason section is hidden when there are no reason tallies at all.
        reasonSection.setVisible(!snapshot.tallies().isEmpty());
        pointsNote.setVisible(!withLive && basis.isNet());
        tradeSelector.setRows(sortRows(buildRows(visible, classifications, evaluations)));
        updateScope();
        // Marks the panel as shown and notifies the host the first time a refresh runs while
        // showing.
        if (!shown && isShowing()) { shown = true; host.onChanged(); }
        } finally {
            // Cleared in finally so an exception during the update cannot leave the listeners
            // switched off.
            updating = false;
        }
        // Relayout the whole panel only when the pinned top's height changed.
        if (pinnedTop.getPreferredSize().height != beforeH) revalidate();
        else { pinnedTop.revalidate(); ((JComponent) bodyScroll.getViewport().getView()).revalidate(); }
        repaint();
    }

    private void updateSummary(TradeStats snapshot, boolean withLive) {
        // Four cards: missed trades, missed amount, winner share, and average R.
        countCard.setValues(null, String.valueOf(snapshot.total),
                TradeReportText.outcomeCountsLabel(snapshot.winners, snapshot.losers, snapshot.unknown), null);
        countCard.setColors((Theme.Accent) null, (Theme.Accent) null);

        // A non-finite amount, for example when nothing is valued yet, shows "No amount yet".
        String amount = Double.isFinite(snapshot.activeValue)
                ? MissedText.pointsText(snapshot.activeValue, withLive) : "No amount yet";
        amountCard.setValues(null, amount, TradeReportText.resultSummary(snapshot.winnerValue, snapshot.loserValue, snapshot.skipped + snapshot.unknown,
                        basis.isNet() && withLive ? snapshot.riskTotal : Double.NaN, withLive), null);
        // Colour follows the sign and size of the active value under the money metric.
        amountCard.setColors(MetricColors.toColor(MetricColors.MetricKind.MONEY, snapshot.activeValue), null);

        shareCard.setValues(null,
                Double.isFinite(snapshot.winRate) ? TradeReportText.formatPercent(snapshot.winRate) : "No result yet",
                TradeReportText.withResultCount(snapshot.winners, snapshot.winners + snapshot.losers), null);
        shareCard.setColors(MetricColors.toColor(MetricColors.MetricKind.RATE, snapshot.winRate), null);

        averageCard.setValues(null,
                Double.isFinite(snapshot.averageDollars) ? TradeReportText.formatR(snapshot.averageDollars) : "No result yet",
                TradeReportText.averageLabel(snapshot.dollarCount, snapshot.lastPrice / snapshot.dollarCount), null);
        averageCard.setColors(MetricColors.toColor(MetricColors.MetricKind.R, snapshot.averageDollars), null);
    }

    /** Builds the row records of the trade list from the table cells and evaluations. */
    private List<TradeRecord> buildRows(List<MissedTrade> visible,
                                        List<TradeStateClassifier.Classification> classifications,
                                        List<TradeEvaluator.Evaluation> evaluations) {
        List<TradeRecord> rows = new ArrayList<>(visible.size());
        // Reads live-price availability again rather than taking it from refresh.
        boolean withLive = host.hasLivePrices();
        int year = Year.now().getValue();
        for (int i = 0; i < visible.size(); i++) {
            MissedTrade m = visible.get(i);
            TradeStateClassifier.Classification cls = classifications.get(i);
            TradeEvaluator.Evaluation evaluation = evaluations.get(i);
            MissedTradeTableModel.CellValue[] cells =
                    new MissedTradeTableModel.CellValue[MissedText.COLUMN_NAMES.length];
            // Copies row i's cells, assuming the table holds the same visible list in the same
            // order as it was given earlier in this refresh.
            for (int c = 0; c < cells.length; c++)
                cells[c] = (MissedTradeTableModel.CellValue) table.getValueAt(i, c);
            List<String> reasons = new ArrayList<>();
            // Resolves each reason, drops null or empty labels, and keeps only the first of any
            // that resolve to the same label.
            if (m.reasons != null) for (String r : m.reasons) {
                String label = r == null ? null : host.resolveSymbol(r);
                if (label != null && !label.isEmpty() && !reasons.contains(label)) reasons.add(label);
            }
            String outcome = MissedText.outcomeText(cls, withLive);
            // Known evaluations with fees above zero get a label built from their R value and fees
            // in place of the plain outcome text.
            if (evaluation.isKnown() && evaluation.fees > 0)
                outcome = TradeReportText.classificationLabel(cls, evaluation.rValue,
                        evaluation.fees, withLive);
            List<String> details = new ArrayList<>();
            // Level amounts are formatted through the host for this trade.
            String levels = TradeReportText.levelsSummary(m.plan, value -> host.amountLabel(m, value));
            if (levels != null) details.add(levels);
            String sizing = TradeReportText.contractsSummary(m.plan, cls);
            if (sizing != null) details.add(sizing);
            details.add(MissedText.measurementText(cls));
            // A note that is empty after trimming is skipped; others are added trimmed.
            if (m.note != null && !m.note.trim().isEmpty())
                details.add("Note: " + m.note.trim());
            rows.add(new TradeRecord(m, cls.result, DisplayFormat.formatTimestamp(m.ts, year),
                    DisplayFormat.displayName(m), m.setup, MissedText.sideLong(m.direction),
                    MissedText.modeText(FeedSource.sourceOf(m)), outcome, reasons, details, cells));
        }
        return rows;
    }

    private List<TradeRecord> sortRows(List<TradeRecord> rows) {
        // No selection returns -1, which is treated as the first sort option.
        int option = Math.max(0, sortBox.getSelectedIndex());
        int column = TradeReportText.SORT_OPTION_KEYS[option];
        boolean valuesFirst = TradeReportText.SORT_OPTION_DEFAULTS[option];
        Comparator<TradeRecord> byColumn = (a, b) ->
                a.fillAt(column).compareTo(b.fillAt(column));
        // For value-first options, rows with a non-NaN sort value come first, then cells in
        // descending order; for example 5, NaN, 2 become 5, 2, NaN. Other options sort the column
        // ascending.
        Comparator<TradeRecord> order = valuesFirst
                ? (a, b) -> {
                    MissedTradeTableModel.CellValue av = a.fillAt(column);
                    MissedTradeTableModel.CellValue bv = b.fillAt(column);
                    boolean ak = !Double.isNaN(av.sortValue);
                    boolean bk = !Double.isNaN(bv.sortValue);
                    if (ak != bk) return ak ? -1 : 1;
                    return bv.compareTo(av);
                }
                : byColumn;
        List<TradeRecord> sorted = new ArrayList<>(rows);
        // Ties are broken by timestamp, newest first; the input list is copied, not sorted in
        // place.
        sorted.sort(order.thenComparing((a, b) -> Long.compare(b.trade.ts, a.trade.ts)));
        return sorted;
    }

    /**
     * Only a JTabbedPane parent can hide the panel; with any other parent it counts as visible
     * even when not showing.
     */
    private boolean isHiddenInTab() {
        return getParent() instanceof JTabbedPane
                && ((JTabbedPane) getParent()).getSelectedComponent() != this;
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // Registers a change listener only for a tabbed parent not seen before.
        if (getParent() instanceof JTabbedPane && tabParent != getParent()) {
            JTabbedPane tabbed = (JTabbedPane) getParent();
            tabParent = tabbed;
            tabbed.addChangeListener(e -> {
                boolean mine = tabbed.getSelectedComponent() == this;
                setTabActive(mine);
                // Refreshes on selection when a refresh was skipped or the panel has not been
                // shown yet.
                if (mine && (dirty || !shown)) refresh();
            });
            // Only the selected tab holds the filter controls.
            setTabActive(tabbed.getSelectedComponent() == this);
        }
        // Catch up on a refresh skipped while this tab was hidden.
        if (dirty && !isHiddenInTab()) refresh();
    }

    /** Mounts the filter controls while this tab is selected, hands them back
     *  otherwise, and relayouts the pinned top. */
    private void setTabActive(boolean active) {
        // Without a stats panel there are no filter controls to move.
        if (tabWatcher == null) return;
        // Moves the stats panel's filter content into the mount; the else branch asks the stats
        // panel to take it back.
        if (active) tabWatcher.moveFilterContentTo(filterMount);
        else tabWatcher.restoreFilterContent();
        pinnedTop.revalidate();
    }

    private void updateScope() {
        String line = TradeReportText.filtersFromStatsLabel(scopeKey)
                + (filtered ? " Session and exit filters do not apply to missed trades." : "");
        // Labels are rebuilt only when the sentence differs from the last one rendered.
        if (!line.equals(lastScope)) { fillWrappedText(scopePanel, line, theme.thumb); lastScope = line; }
    }

    /** Paints one wrapped line as word labels. */
    private void fillWrappedText(JPanel host, String text, Color color) {
        host.removeAll();
        if (text != null && !text.trim().isEmpty()) {
            // Splits on runs of whitespace; every word but the last keeps a trailing space, so the
            // wrap panel can break between word labels.
            String[] words = text.trim().split("\\s+");
            for (int i = 0; i < words.length; i++) {
                JLabel word = new JLabel(i < words.length - 1 ? words[i] + " " : words[i]);
                word.setFont(font);
                word.setForeground(color);
                host.add(word);
            }
        }
        // Revalidates even when cleared, so an emptied line gives up its height.
        host.revalidate();
        host.repaint();
    }

}

/*
 * Builds a scrolling dashboard that shows a trade summary in three parts: a grid of KPI cards, a
 * full-width equity curve section and a grid of summary charts. The user can drag KPI cards into a
 * new order and hide or show them from a popup menu. updateStats stores the latest summary and
 * rebuilds every card from it. During a card drag the rebuild waits in pendingRefresh until the
 * drag ends, the card is dropped, or the panel is added to a hierarchy again. Card order and
 * hidden cards live in cardOrder and hiddenCards and go out as CSV text through two optional
 * listeners after each user change. CardDragHandler follows the mouse on every KPI card, and
 * DragOverlay, a glass pane over the card grid, paints the translucent ghost and the drop target.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayer;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolTip;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import com.calnera.bookmap.pipper.journal2.PanelFactory;
import com.calnera.bookmap.pipper.popup.Popups;
import com.calnera.bookmap.pipper.ui.FontSafe;
import com.calnera.bookmap.pipper.ui.HoverTips;
import com.calnera.bookmap.pipper.ui.HtmlLabels;

/** Quick Overview dashboard of KPI cards and summary charts. */
public final class QuickOverviewPanel extends JPanel implements Scrollable {
    /**
     * Font size for every label and button, floored at 13 by the constructor, so the spacing and
     * column widths derived from it have the same floor.
     */
    private final int baseSize;
    private final Color backgroundColor;
    private final Color foregroundColor;
    /**
     * Muted text color for hints, notes and missing values; derived once from the theme in the
     * constructor.
     */
    private final Color secondaryColor;
    /**
     * Card fill and border are brightened copies of the background: with the default (20, 25, 32),
     * cardBackground is (32, 37, 44) and borderColor is (62, 67, 74).
     */
    private final Color cardBackground;
    private final Color borderColor;
    private final AnalyticsFilterPanel.ColorPalette palette;

    private final JLabel emptyStateLabel = new JLabel();
    private final JPanel cardsPanel;
    private final JPanel summaryPanel;
    private final JPanel equityPanel = new JPanel(new BorderLayout());
    private final DragOverlay dragOverlay;
    private final JButton cardsButton = new JButton("Cards");
    private final JButton resetButton = new JButton("Reset order");
    private final JPopupMenu cardsMenu = Popups.createPopupMenu();
    private final JLabel allHiddenLabel = new JLabel("All KPI cards are hidden. Use Cards to show them.");
    private final JPanel sizeNotePanel;
    private final JLabel sizeNoteLabel = new JLabel();
    private final JButton sizeNoteButton = new JButton();
    /**
     * Callback for the size note button; it is set to null whenever the note is hidden, so a click
     * on a hidden note does nothing.
     */
    private Runnable sizeNoteAction;

    /**
     * Optional callbacks, either may be null: orderListener receives the normalized card order and
     * hiddenListener the hidden-card CSV after each change the user makes.
     */
    private final java.util.function.Consumer<String> orderListener;
    private final java.util.function.Consumer<String> hiddenListener;
    /**
     * Card ids in display order, hidden ones included; moveCard rewrites slots in place and
     * resetCardOrder replaces the content, but rebuildContent never touches it.
     */
    private final List<String> cardOrder;
    /**
     * Ids the user has hidden; a LinkedHashSet, so iteration follows the order in which ids were
     * hidden.
     */
    private final Set<String> hiddenCards;
    /**
     * Maps each card id to the panel built for it by the last rebuild; refilled by rebuildContent
     * and read by layoutVisibleCards, cardTitle and the deferred focus in moveCard.
     */
    private final Map<String, JPanel> cardPanels = new LinkedHashMap<>();
    private final StatHelpTooltips tooltips;
    /**
     * One handler is shared by every card and every component nested in a card, so its
     * pressed-card fields describe the single drag in progress.
     */
    private final CardDragHandler dragHandler = new CardDragHandler();

    /**
     * Arguments of the latest updateStats call, kept so that a rebuild deferred by a drag uses the
     * newest data rather than what was on screen when the drag began.
     */
    private TradeSummaries.Summary lastStats;
    private StatsFilter lastFilter;
    private String lastLabel;
    /**
     * dragging turns true once the pointer has moved 5 pixels from the press; pendingRefresh marks
     * an updateStats call that arrived during a drag and still needs rebuildContent.
     */
    private boolean dragging;
    private boolean pendingRefresh;

    /**
     * Shown as a card value whenever a figure is missing or not finite, and returned by the format
     * helpers for NaN and infinities.
     */
    private static final String NOT_SHOWN_LABEL = "Not shown";

    /**
     * Shortest form: the default card order from KpiIds, no order listener, and the later
     * constructors supply an empty hidden-cards string and enabled tooltips.
     */
    public QuickOverviewPanel(int fontSize, Color backgroundColor, Color foregroundColor, AnalyticsFilterPanel.ColorPalette palette) {
        this(fontSize, backgroundColor, foregroundColor, palette, KpiIds.defaultCsv(), null);
    }

    public QuickOverviewPanel(int fontSize, Color backgroundColor, Color foregroundColor, AnalyticsFilterPanel.ColorPalette paletteValue, String cardOrderCsv, java.util.function.Consumer<String> orderChangedListener) {
        this(fontSize, backgroundColor, foregroundColor, paletteValue, cardOrderCsv, orderChangedListener, "", null);
    }

    /**
     * Delegates with tooltips switched on.
     */
    public QuickOverviewPanel(int fontSize, Color backgroundColor, Color foregroundColor, AnalyticsFilterPanel.ColorPalette paletteValue,
                              String cardOrderCsv, java.util.function.Consumer<String> orderChangedListener,
                              String hiddenCardsCsv, java.util.function.Consumer<String> hiddenChangedListener) {
        this(fontSize, backgroundColor, foregroundColor, paletteValue, cardOrderCsv, orderChangedListener,
                hiddenCardsCsv, hiddenChangedListener, true);
    }

    /**
     * Creates a StatHelpTooltips owned by this panel; the main constructor instead takes an
     * instance supplied by the caller.
     */
    public QuickOverviewPanel(int fontSize, Color backgroundColor, Color foregroundColor, AnalyticsFilterPanel.ColorPalette paletteValue,
                              String cardOrderCsv, java.util.function.Consumer<String> orderChangedListener,
                              String hiddenCardsCsv, java.util.function.Consumer<String> hiddenChangedListener,
                              boolean tooltipsEnabled) {
        this(fontSize, backgroundColor, foregroundColor, paletteValue, cardOrderCsv, orderChangedListener,
                hiddenCardsCsv, hiddenChangedListener, new StatHelpTooltips(tooltipsEnabled));
    }

    /**
     * Replaces a null background, foreground or palette with built-in defaults and derives the
     * card colors. It then adds the sections in BoxLayout order, top to bottom: empty-state label,
     * order actions, all-hidden label, card grid layer, size note, equity section and summary
     * chart grid. It ends with an updateStats call that has no summary.
     */
    public QuickOverviewPanel(int fontSize, Color backgroundColor, Color foregroundColor, AnalyticsFilterPanel.ColorPalette paletteValue,
                              String cardOrderCsv, java.util.function.Consumer<String> orderChangedListener,
                              String hiddenCardsCsv, java.util.function.Consumer<String> hiddenChangedListener,
                              StatHelpTooltips sharedTooltips) {
        baseSize = Math.max(13, fontSize);
        this.backgroundColor = backgroundColor == null ? new Color(20, 25, 32) : backgroundColor;
        this.foregroundColor = foregroundColor == null ? Color.WHITE : foregroundColor;
        this.palette = paletteValue == null ? new AnalyticsFilterPanel.ColorPalette(
                new Color(224, 160, 48), new Color(70, 190, 110), new Color(224, 96, 90),
                new Color(45, 190, 200), new Color(167, 139, 250)) : paletteValue;
        orderListener = orderChangedListener;
        hiddenListener = hiddenChangedListener;
        tooltips = sharedTooltips;
        // Both collections are built fresh here, so later moves and hides change only this panel's
        // copies.
        cardOrder = new ArrayList<>(KpiIds.parseIds(cardOrderCsv));
        hiddenCards = new LinkedHashSet<>(KpiSelection.parseSelection(hiddenCardsCsv));
        Theme appliedTheme = Theme.forBackground(this.backgroundColor);
        // On dark backgrounds the muted text is the channel average of foreground and background;
        // for example, white on (20, 25, 32) gives (137, 140, 143). Light themes use the theme's
        // label color instead.
        secondaryColor = appliedTheme.dark
                ? blendColors(this.foregroundColor, this.backgroundColor)
                : Theme.LIGHT.labelText;
        cardBackground = brighten(this.backgroundColor, 12);
        borderColor = brighten(this.backgroundColor, 42);
        cardsMenu.setBackground(cardBackground);
        cardsMenu.setForeground(this.foregroundColor);
        // Created in the constructor body and not at the field, because DragOverlay's field
        // initializers read palette.accent, and palette is only assigned above.
        dragOverlay = new DragOverlay();

        cardsMenu.setBorder(BorderFactory.createLineBorder(borderColor));
        cardsMenu.getAccessibleContext().setAccessibleName("Quick Overview card visibility");
        setName("quickOverviewPanel");
        setBackground(this.backgroundColor);
        setBorder(BorderFactory.createEmptyBorder(6, 6, 10, 6));
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        emptyStateLabel.setName("quickEmptyState");
        emptyStateLabel.setForeground(this.palette.warning);
        emptyStateLabel.setFont(emptyStateLabel.getFont().deriveFont(Font.BOLD, baseSize));
        HtmlLabels.autoFit(emptyStateLabel, baseSize * 24);
        emptyStateLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        add(emptyStateLabel);
        add(Box.createVerticalStrut(6));

        JPanel orderActions = PanelFactory.createWrapPanel(this.backgroundColor, 6, 2);
        orderActions.setName("quickOrderActions");
        JLabel reorderHint = createLabel("Drag cards to reorder.", Font.PLAIN, secondaryColor);
        reorderHint.setName("quickOrderHint");
        orderActions.add(reorderHint);
        cardsButton.setName("quickCardsMenu");
        cardsButton.setFont(cardsButton.getFont().deriveFont(Font.BOLD, baseSize));
        cardsButton.setToolTipText("Choose which Quick Overview KPI cards are shown.");
        cardsButton.getAccessibleContext().setAccessibleName("Choose visible Quick Overview cards");
        cardsButton.addActionListener(e -> showCardsMenu());
        orderActions.add(cardsButton);
        resetButton.setName("quickResetCardOrder");
        resetButton.setFont(resetButton.getFont().deriveFont(Font.BOLD, baseSize));
        resetButton.setToolTipText("Restore the original Quick Overview card order.");
        resetButton.getAccessibleContext().setAccessibleName("Reset Quick Overview card order");
        resetButton.addActionListener(e -> resetCardOrder());
        orderActions.add(resetButton);
        add(orderActions);

        allHiddenLabel.setName("quickAllCardsHidden");
        allHiddenLabel.setForeground(secondaryColor);
        allHiddenLabel.setFont(allHiddenLabel.getFont().deriveFont(Font.PLAIN, baseSize));
        allHiddenLabel.setVisible(false);
        HtmlLabels.autoFit(allHiddenLabel, baseSize * 24);
        allHiddenLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        add(allHiddenLabel);

        cardsPanel = PanelFactory.createWrapPanel(this.backgroundColor, 6, 6);
        cardsPanel.setName("quickKpiCards");
        // The drag ghost is painted on a glass pane above the whole card grid.
        final JLayer<JPanel> cardLayer = new JLayer<>(cardsPanel);
        cardLayer.setName("quickKpiCardLayer");
        cardLayer.setOpaque(false);
        cardLayer.setGlassPane(dragOverlay);
        // The overlay stays visible at all times. It paints nothing until updateGhost stores an
        // image, and contains() always returns false, so presses and drags still reach the cards
        // below it.
        dragOverlay.setVisible(true);
        add(cardLayer);

        sizeNotePanel = new JPanel();
        sizeNotePanel.setLayout(new BoxLayout(sizeNotePanel, BoxLayout.Y_AXIS));
        sizeNotePanel.setOpaque(false);
        sizeNotePanel.setName("quickSizeNote");
        sizeNoteLabel.setForeground(secondaryColor);
        sizeNoteLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        sizeNoteButton.setAlignmentX(Component.CENTER_ALIGNMENT);
        sizeNoteLabel.setFont(sizeNoteLabel.getFont().deriveFont(Font.PLAIN, baseSize));
        HtmlLabels.autoFit(sizeNoteLabel, baseSize * 24);
        sizeNoteButton.setFont(sizeNoteButton.getFont().deriveFont(Font.PLAIN, baseSize));
        // The listener reads sizeNoteAction at click time, so showSizeNote can swap the action
        // without registering a new listener.
        sizeNoteButton.addActionListener(e -> {
            if (sizeNoteAction != null) {
                sizeNoteAction.run();
            }
        });
        sizeNotePanel.add(sizeNoteLabel);
        sizeNotePanel.add(sizeNoteButton);
        sizeNotePanel.setVisible(false);
        sizeNotePanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        add(sizeNotePanel);
        add(Box.createVerticalStrut(6));

        equityPanel.setName("quickEquitySection");
        equityPanel.setOpaque(false);
        add(equityPanel);
        add(Box.createVerticalStrut(6));

        // Zero rows means GridLayout adds rows as charts arrive; updateColumns later switches
        // between one and two columns.
        summaryPanel = new JPanel(new GridLayout(0, 2, 6, 6));
        summaryPanel.setOpaque(false);
        summaryPanel.setName("quickSummaryPanels");
        add(summaryPanel);
        add(Box.createVerticalGlue());
        getAccessibleContext().setAccessibleName("Quick Overview dashboard");

        // Escape ends a card drag.
        getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "quickCancelCardDrag");
        // Calls endDrag rather than cancelDrag, so a refresh that waited behind the drag is
        // applied as soon as Escape is pressed.
        getActionMap().put("quickCancelCardDrag", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent event) {
                dragHandler.endDrag();
            }
        });

        // The summary column count follows the panel width.
        addComponentListener(new ComponentAdapter() {
            @Override public void componentResized(ComponentEvent event) {
                updateColumns(getWidth());
            }
        });
        FontSafe.applyTo(this);
        // Starting with no summary shows the empty-state message and Not shown values until the
        // first real update arrives.
        updateStats(null, StatsFilter.builder().build(), "Live, Sim and Replay");
    }

    /**
     * Entry point for new data. The arguments are always stored first. During a drag only the
     * ghost is hidden and the rebuild is deferred: rebuilding would remove the pressed card from
     * cardsPanel in the middle of the gesture, and mouseReleased reads its index there.
     */
    public void updateStats(TradeSummaries.Summary summary, StatsFilter filter, String journalScope) {
        lastStats = summary;
        lastFilter = filter;
        lastLabel = journalScope;
        if (dragging) {
            dragHandler.cancelDrag();
            pendingRefresh = true;
            return;
        }
        rebuildContent(summary, filter, journalScope);
    }

    private void rebuildContent(TradeSummaries.Summary summary, StatsFilter filter, String journalScope) {
        StatsFilter safeFilter = filter == null ? StatsFilter.builder().build() : filter;
        // A null summary counts as zero trades with the Gross basis, so the empty-state message
        // appears and every card shows its fallback text.
        int tradeCount = summary == null ? 0 : summary.context().total();
        String basisLabel = pnlBasisLabel(summary == null ? TradeStatistics2.FeeBasis.GROSS : summary.measureBasis());
        emptyStateLabel.setText(tradeCount == 0
                ? "No trades match these filters." : "");
        emptyStateLabel.setVisible(tradeCount == 0);

        // Old panels are dropped from cardPanels as well as from the containers, so cards from an
        // earlier summary can never be placed again.
        cardsPanel.removeAll();
        cardPanels.clear();
        summaryPanel.removeAll();
        equityPanel.removeAll();

        // Stat cards must exist before layoutVisibleCards runs, because it only places panels
        // already in cardPanels; chart cards go into other panels and are not subject to ordering
        // or hiding.
        addStatCards(summary, basisLabel);
        layoutVisibleCards();
        addChartCards(summary, basisLabel);

        // Reset is enabled only while the normalized order differs from the default CSV.
        resetButton.setEnabled(!KpiIds.defaultCsv().equals(KpiIds.normalizeIds(cardOrder)));
        // The column count is recomputed because the summary grid was just refilled.
        updateColumns(getWidth());
        revalidate();
        repaint();
    }

    /** Shows or hides the size note and its button. */
    public void showSizeNote(String message, String tabName, Runnable showAll) {
        // A null, empty or whitespace-only message, such as "  ", hides the note and clears the
        // action. Otherwise tabName becomes the button text and showAll runs on click.
        boolean show = message != null && !message.trim().isEmpty();
        sizeNoteAction = show ? showAll : null;
        sizeNotePanel.setVisible(show);
        if (show) {
            sizeNoteLabel.setText(message);
            sizeNoteLabel.getAccessibleContext().setAccessibleName(message);
            sizeNoteButton.setText(tabName);
            HtmlLabels.fitNow(sizeNoteLabel);
        }
        revalidate();
        repaint();
    }

    /**
     * Counts only KPI cards currently placed in the grid, so hidden cards and chart cards are not
     * included.
     */
    public int getCardCount() {
        return cardsPanel.getComponentCount();
    }

    public String getCardOrder() {
        return KpiIds.normalizeIds(cardOrder);
    }

    public String getHiddenCards() {
        return KpiSelection.toCsv(hiddenCards);
    }

    public void setTooltipEnabled(boolean enabled) {
        tooltips.setEnabled(enabled);
    }

    JPopupMenu getCardsMenu() {
        return cardsMenu;
    }

    /**
     * The cast holds because summaryPanel is created with a GridLayout and no other layout is ever
     * set on it.
     */
    public int getSummaryColumns() {
        return ((GridLayout) summaryPanel.getLayout()).getColumns();
    }

    @Override
    public void doLayout() {
        // The column count is fixed before super.doLayout, so the summary grid is measured with
        // the count that fits this width. updateColumns revalidates only when the count changes,
        // so repeated layouts at one width cause no further revalidation.
        updateColumns(getWidth());
        HtmlLabels.fitNow(emptyStateLabel);
        if (sizeNotePanel.isVisible()) {
            // The size note label is refitted only while its panel is shown.
            HtmlLabels.fitNow(sizeNoteLabel);
        }
        HtmlLabels.fitNow(allHiddenLabel);
        // Drop BoxLayout's cached sizes before laying out at the current width.
        ((BoxLayout) getLayout()).invalidateLayout(this);
        super.doLayout();
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
        // Width is 28 font units with a floor of 360; baseSize 16 gives 448. The height is the
        // whole preferred height, and vertical scrolling covers whatever does not fit.
        return new Dimension(Math.max(360, baseSize * 28), getPreferredSize().height);
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        // One scroll step moves baseSize pixels but never less than 16: baseSize 13 gives 16,
        // baseSize 20 gives 20.
        return Math.max(16, baseSize);
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        // A page moves the visible extent minus one font unit, so a strip of the previous view
        // stays in sight. A 600-pixel-high view with baseSize 14 moves 586, and very small views
        // still move 32.
        return Math.max(32, (orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width) - baseSize);
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        // Tracking the viewport width makes the wrap panels reflow to the width instead of showing
        // a horizontal scrollbar; the height is not tracked, so tall content scrolls vertically.
        return true;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
        return false;
    }

    /**
     * Creates every KPI card in a fixed sequence, but the sequence does not decide what is shown;
     * layoutVisibleCards places the cards by cardOrder. Each value falls back to NOT_SHOWN_LABEL
     * when its figure is null, NaN or infinite, and the trailing notes describe the sample.
     */
    private void addStatCards(TradeSummaries.Summary summary, String basisLabel) {
        TradeStatistics2.TradeSummary context = summary == null ? null : summary.context();
        int tradeCount = context == null ? 0 : context.total();
        TradeStatistics2.OutcomeCounts outcomes = context == null ? null : context.outcomes();

        if (outcomes == null) {
            addStatCard("Win rate", NOT_SHOWN_LABEL, palette.positive, "No trades match your Stats filters.");
        } else {
            // Break-even trades are named in the note but left out of the rate. The last note
            // covers trades without a decided result: 20 trades with 18 decided passes 2.
            addStatCard("Win rate", Double.isFinite(outcomes.winRate()) ? formatPercent(outcomes.winRate()) : NOT_SHOWN_LABEL,
                    palette.positive,
                    ReportFormat.pluralize(outcomes.wins(), "win", "wins") + ", "
                            + ReportFormat.pluralize(outcomes.losses(), "loss", "losses") + ", "
                            + outcomes.draws() + " break-even (not counted)",
                    ReportFormat.noResultNote(tradeCount - outcomes.decided()));
        }
        // A net value is read only when at least one trade has a dollar amount; otherwise NaN
        // makes the card show Not shown. When netSample is 0, the missing-dollar note receives 0
        // rather than the trade count.
        int netSample = context == null ? 0 : context.netMetric().count();
        double net = netSample > 0 ? context.netMetric().value() : Double.NaN;
        addStatCard("Selected P&L", Double.isFinite(net) ? formatDollars(net) : NOT_SHOWN_LABEL,
                colorFor(net), netSample == 0 ? "No trade has a dollar amount."
                        : basisLabel + ", " + ReportFormat.formatTrades(netSample),
                ReportFormat.noDollarNote(netSample == 0 ? 0 : tradeCount - netSample));
        if (context == null || !Double.isFinite(context.profitFactor())) {
            addStatCard("Profit factor", NOT_SHOWN_LABEL, palette.accent,
                    "Needs at least 1 losing trade with a dollar amount.");
        } else {
            addStatCard("Profit factor", formatNumber(context.profitFactor()), palette.accent,
                    "Winning dollars divided by losing dollars (" + basisLabel + ")");
        }
        // The second note is passed only for a finite expectancy and reuses netSample; for
        // example, 40 trades with 35 dollar amounts passes 5 to noDollarNote.
        double expectancy = context == null ? Double.NaN : context.expectancy();
        addStatCard("Expectancy", Double.isFinite(expectancy) ? formatDollars(expectancy) : NOT_SHOWN_LABEL,
                colorFor(expectancy),
                Double.isFinite(expectancy)
                        ? "Average per trade (" + basisLabel + ")"
                        : "No trade has a dollar amount.",
                Double.isFinite(expectancy) ? ReportFormat.noDollarNote(tradeCount - netSample) : "");
        int riskCount = context == null ? 0 : context.planStats().measuredCount();
        double averageR = context == null ? Double.NaN : context.planStats().averagePnl();
        // Appends "R" to the formatted mean, so 0.456 shows as "0.46R".
        addStatCard("Avg R", Double.isFinite(averageR) ? formatNumber(averageR) + "R" : NOT_SHOWN_LABEL,
                palette.neutral, ReportFormat.rSummary(context == null ? null : context.planStats()));

        // The second note counts trades without a record: 30 trades with 24 measured gives
        // countNote(6, ...), a sentence ending "have no risk-neutral record."
        TradeStatistics2.RiskNeutralStats riskNeutral = context == null ? null : context.riskNeutralStats();
        addStatCard("Risk-neutral rate", riskNeutral == null || !Double.isFinite(riskNeutral.flaggedRatio())
                ? NOT_SHOWN_LABEL : formatPercent(riskNeutral.flaggedRatio()), palette.positive,
                riskNeutral == null || riskNeutral.measuredCount() == 0
                        ? "No trade has a risk-neutral record."
                        : riskNeutral.flaggedCount() + " of "
                                + ReportFormat.formatTrades(riskNeutral.measuredCount()) + " reached risk-neutral",
                riskNeutral == null || riskNeutral.measuredCount() == 0 ? ""
                        : countNote(tradeCount - riskNeutral.measuredCount(), "risk-neutral record"));
        TradeSummaries.WinLossCounts fullStop = summary == null ? null : summary.lockedPlan();
        // The note reads fullStop.wins() as the trades that hit the full stop and
        // fullStop.losses() as the number of trades with usable recorded risk.
        addStatCard("Full-stop rate", fullStop == null || !Double.isFinite(fullStop.winRate()) ? NOT_SHOWN_LABEL
                        : formatPercent(fullStop.winRate()), palette.warning,
                fullStop == null || fullStop.losses() == 0 ? "No trades with usable recorded risk."
                        : fullStop.wins() + " of " + ReportFormat.formatTrades(fullStop.losses())
                        + " with usable recorded risk hit the full stop.");
        TradeSummaries.PnlStats averageSplit = summary == null ? null : summary.pnlStats();
        // Each side is formatted separately, so a sample with wins only reads like "$120.00 / no
        // losses"; the value is Not shown only when both counts are zero.
        addStatCard("Avg win / avg loss", averageSplit == null
                        || averageSplit.positiveCount() + averageSplit.negativeCount() == 0 ? NOT_SHOWN_LABEL
                        : (averageSplit.positiveCount() == 0 ? "no wins" : formatDollars(averageSplit.averageGain()))
                        + " / " + (averageSplit.negativeCount() == 0 ? "no losses"
                        : formatDollars(averageSplit.averageLoss())), palette.accent,
                averageSplit == null || averageSplit.positiveCount() + averageSplit.negativeCount() == 0
                        ? "No winning or losing trade has a dollar amount."
                        : "Average winning and losing trade, from "
                        + ReportFormat.pluralize(averageSplit.positiveCount(), "win", "wins") + " and "
                        + ReportFormat.pluralize(averageSplit.negativeCount(), "loss", "losses"));
        // The left-out note appears only when the drawdown covers fewer trades than the sample;
        // for example, 50 trades with a drawdown over 46 passes 4 to formatTrades.
        TradeStats.DrawdownSummary drawdown = summary == null ? null
                : summary.planSummary().getDrawdown();
        boolean recoveryShown = drawdown != null && Double.isFinite(drawdown.getRecoveryFactor());
        addStatCard("Recovery", !recoveryShown ? NOT_SHOWN_LABEL : formatNumber(drawdown.getRecoveryFactor()), palette.positive,
                recoveryShown ? "Total P&L divided by the largest drawdown (" + formatDollars(drawdown.getMaxDrawdown()) + ")"
                        : "No drawdown yet.",
                !recoveryShown || drawdown.getTradeCount() >= tradeCount ? ""
                        : ReportFormat.formatTrades(tradeCount - drawdown.getTradeCount())
                        + " left out: no dollar amount or no close date.");
        TradeStatistics.RatioResult calendarRatio = summary == null ? null : summary.calendarSummary();
        // The note has three cases: a ratio that is available, a NO_DATES status, and any other
        // missing case, including a null result, which reads as no drawdown yet.
        addStatCard("Calmar", StatsText.formatFinite(calendarRatio == null ? Double.NaN : calendarRatio.getRatio()), palette.positive,
                calendarRatio != null && calendarRatio.isAvailable()
                        ? "P&L per year divided by the largest drawdown, "
                            + StatsText.describeSample(calendarRatio) + " (" + basisLabel + ")"
                        : calendarRatio != null && calendarRatio.getStatus() == TradeStatistics.Availability.NO_DATES
                                ? "No trade has a close date." : "No drawdown yet.");
        TradeStatistics.MomentResult calendarMoments = summary == null ? null : summary.calendarBreakdown();
        // Kurtosis and skew share one moment result; when a value is missing,
        // emptyDistributionNote explains it with a minimum of 4 results for kurtosis and 3 for
        // skew.
        addStatCard("Kurtosis", StatsText.formatFinite(calendarMoments == null ? Double.NaN : calendarMoments.getKurtosis()), palette.neutral,
                calendarMoments != null && calendarMoments.hasKurtosis()
                        ? "How often R results land far from the average (above 0: more often than a bell curve). "
                            + StatsText.kurtosisBasis(calendarMoments) + "."
                        : emptyDistributionNote(calendarMoments, 4));
        addStatCard("Skew", StatsText.formatFinite(calendarMoments == null ? Double.NaN : calendarMoments.getSkew()), palette.neutral,
                calendarMoments != null && calendarMoments.hasSkew()
                        ? "Which way the R results lean (above 0: a longer tail of large wins). "
                            + StatsText.skewBasis(calendarMoments) + "."
                        : emptyDistributionNote(calendarMoments, 3));
        // The four ratio cards share riskFacts; with no summary each ratio is null, and
        // addRatioCard shows it as waiting for Stats.
        RatioFacts riskFacts = summary == null ? null : summary.riskStats();
        addRatioCard(ReportFormat.RatioType.SHARPE, riskFacts, riskFacts == null ? null : riskFacts.sharpe());
        addRatioCard(ReportFormat.RatioType.SORTINO, riskFacts, riskFacts == null ? null : riskFacts.sortino());
        addRatioCard(ReportFormat.RatioType.GAIN_TO_PAIN, riskFacts, riskFacts == null ? null : riskFacts.calmar());
        addRatioCard(ReportFormat.RatioType.SQN, riskFacts, riskFacts == null ? null : riskFacts.rSharpe());
        TradeSummaries.WinLossCounts dailyOpens = summary == null ? null : summary.dailyOutcomes();
        // Break-even first trades are left out: the rate and the note use only days whose first
        // trade won or lost.
        addStatCard("First trade/day win rate", dailyOpens == null || !Double.isFinite(dailyOpens.winRate())
                ? NOT_SHOWN_LABEL : formatPercent(dailyOpens.winRate()), palette.positive,
                dailyOpens == null || dailyOpens.losses() == 0 ? "No first trade of a day was a win or a loss."
                        : dailyOpens.wins() + " of "
                        + ReportFormat.pluralize(dailyOpens.losses(), "day's first trade", "days' first trades")
                        + " were wins (break-even not counted)");
        TradeSummaries.WinLossCounts revengeSample = summary == null ? null : summary.streakOutcomes();
        // Counts each win or loss that came right after a loss, including one that falls on a
        // later day.
        addStatCard("Win rate after loss", revengeSample == null || !Double.isFinite(revengeSample.winRate())
                ? NOT_SHOWN_LABEL : formatPercent(revengeSample.winRate()), palette.neutral,
                revengeSample == null || revengeSample.losses() == 0
                        ? "No win or loss came right after a loss."
                        : revengeSample.wins() + " of "
                        + ReportFormat.pluralize(revengeSample.losses(), "trade", "trades")
                        + " right after a loss were wins, even on a later day");
        TradeSummaries.WinLossCounts breakevenRate = summary == null ? null : summary.breakevenOutcomes();
        // The value color is the muted text passed through Theme.ensureContrast against the card
        // fill. The note reads wins() as break-even closes out of all trades in the sample.
        addStatCard("Break-even rate", breakevenRate == null || !Double.isFinite(breakevenRate.winRate())
                ? NOT_SHOWN_LABEL : formatPercent(breakevenRate.winRate()),
                Theme.ensureContrast(secondaryColor, cardBackground),
                breakevenRate == null || tradeCount == 0 ? "No trades match your Stats filters."
                        : breakevenRate.wins() + " of " + ReportFormat.formatTrades(tradeCount) + " closed at break-even",
                breakevenRate == null ? "" : ReportFormat.noResultNote(tradeCount - breakevenRate.decided()));
        // Both a missing context and zero active days show Not shown, since neither gives a close
        // date to count.
        if (context == null || context.activeDays() == 0) {
            addStatCard("Trading days", NOT_SHOWN_LABEL, palette.positive, "No trade has a close date.");
        } else {
            addStatCard("Trading days", Integer.toString(context.activeDays()), palette.positive,
                    formatNumber(context.tradesPerDay()) + " trades a day on average (ET close date)");
        }
    }

    /** Explains why a distribution card has no value. */
    private static String emptyDistributionNote(TradeStatistics.MomentResult moments, int minimum) {
        // With at least minimum results and a NO_SPREAD status, every result is equal. Any other
        // case, null included, asks for more trades. For example, 5 identical results with minimum
        // 4 gives "Every R result is the same.", while 2 results gives "Needs at least 4 ...".
        if (moments != null && moments.getSize() >= minimum
                && moments.getStatus() == TradeStatistics.Availability.NO_SPREAD) {
            return "Every R result is the same.";
        }
        return "Needs at least " + minimum + " trades with a locked plan or actual stop order.";
    }

    private static String countNote(int count, String what) {
        // Zero or negative counts give an empty string, which addStatCard then drops. For example,
        // 6 and "risk-neutral record" gives formatTrades(6) followed by " have no risk-neutral
        // record."; a count of 1 uses " has".
        return count <= 0 ? "" : ReportFormat.formatTrades(count)
                + (count == 1 ? " has" : " have") + " no " + what + ".";
    }

    /**
     * Builds the five chart cards from scratch on every refresh, all with the same font size and
     * colors. A null summary gives them empty lists, null curves and zero counts.
     */
    private void addChartCards(TradeSummaries.Summary summary, String basisLabel) {
        int tradeCount = summary == null ? 0 : summary.context().total();
        TradeSummaries.PnlStats wins = summary == null ? null : summary.pnlStats();
        addChartCard("Win vs Loss", new WinLossPanel(wins, tradeCount, basisLabel, baseSize,
                foregroundColor, secondaryColor, palette.surface, palette.warning, borderColor));
        addChartCard("By Setup", new QuickGraphicPanel("By Setup", summary == null ? List.of() : summary.planSummary().getBySetup(),
                tradeCount, basisLabel, true, baseSize, foregroundColor, secondaryColor,
                palette.surface, palette.warning, borderColor));
        addChartCard("By Direction", new QuickGraphicPanel("By Direction", summary == null ? List.of() : summary.planSummary().getBySide(),
                tradeCount, basisLabel, false, baseSize, foregroundColor, secondaryColor,
                palette.surface, palette.warning, borderColor));
        // The R distribution receives both the number of trades with measured risk and the total
        // trade count.
        int riskSampleCount = summary == null ? 0 : summary.context().planStats().measuredCount();
        addChartCard("R-multiple distribution", new RMultipleDistributionPanel(summary == null ? List.of() : summary.buckets(),
                riskSampleCount, tradeCount, baseSize, foregroundColor, secondaryColor, palette.warning,
                palette.positive, palette.surface, borderColor));
        addChartCard("Equity Curve", new EquityCurvePanel(summary == null ? null : summary.grossCurve(),
                summary == null ? null : summary.netCurve(), basisLabel, baseSize, foregroundColor,
                secondaryColor, palette.surface, palette.warning, borderColor));
    }

    private void addRatioCard(ReportFormat.RatioType type, RatioFacts facts, RatioFacts.Ratio ratio) {
        // A null ratio means no statistics have arrived yet, and its single note says so. SQN
        // passes 0 undated rows; the other ratio types pass facts.undatedRowCount().
        List<String> notes = ratio == null ? new ArrayList<>(List.of("Waiting for the current Stats."))
                : ReportFormat.buildNotes(type, ratio, facts.basis(),
                        type == ReportFormat.RatioType.SQN ? 0 : facts.undatedRowCount());
        boolean unavailable = ratio == null || ratio.isUnavailable();
        // For a ratio that exists but is unavailable, the first note becomes the type's reason
        // with a capital first letter and a full stop; a reason "needs more days" becomes "Needs
        // more days.". The reason must be non-empty for charAt(0).
        if (unavailable && ratio != null && !notes.isEmpty()) {
            String reason = type.unavailableReason();
            notes.set(0, Character.toUpperCase(reason.charAt(0)) + reason.substring(1) + ".");
        }
        addStatCard(type.label, unavailable ? NOT_SHOWN_LABEL
                        : ReportFormat.formatNumber(ratio.value()), palette.positive,
                notes.toArray(new String[0]));
    }

    private void addStatCard(String title, String value, Color valueColor, String... notes) {
        // Null and empty notes are dropped first, so callers can pass "" for an optional note.
        String[] usedNotes = Arrays.stream(notes)
                .filter(note -> note != null && !note.isEmpty())
                .toArray(String[]::new);
        // The card is registered for tooltips and made focusable, so a moved card can take focus.
        // It gets drag listeners on every nested component and is stored under the id KpiIds
        // derives from its title. A later card whose title maps to the same id replaces the
        // earlier one in the map.
        JPanel card = new KpiCard(title, value, usedNotes, baseSize, cardBackground,
                borderColor, secondaryColor, valueColor);
        registerCard(card, title);
        card.setFocusable(true);
        attachDragListeners(card);
        cardPanels.put(KpiIds.idForLabel(title), card);
    }

    /**
     * Places cards in cardOrder sequence and skips ids that are hidden or have no built panel;
     * panels whose ids are not in cardOrder stay off screen. For example, order [A, B, C] with B
     * hidden places A then C.
     */
    private void layoutVisibleCards() {
        cardsPanel.removeAll();
        for (String id : cardOrder) {
            JPanel card = cardPanels.get(id);
            if (card != null && !hiddenCards.contains(id)) {
                cardsPanel.add(card);
            }
        }
        allHiddenLabel.setVisible(cardsPanel.getComponentCount() == 0);
    }

    /**
     * Listeners go on every descendant because Swing delivers mouse events to the deepest
     * component under the pointer, so a press on a label inside a card must still reach
     * dragHandler.
     */
    private void attachDragListeners(Component component) {
        component.setCursor(CardCursors.grabCursor());
        component.addMouseListener(dragHandler);
        component.addMouseMotionListener(dragHandler);
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                attachDragListeners(child);
            }
        }
    }

    /**
     * Cursors are set on every descendant because attachDragListeners gave each child its own
     * cursor, and a child's own cursor overrides its parent's.
     */
    private void setCursorRecursive(Component component, Cursor cursor) {
        component.setCursor(cursor);
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                setCursorRecursive(child, cursor);
            }
        }
    }

    /**
     * Walks up the parents until it reaches the direct child of cardsPanel. It returns null when
     * the component lies outside cardsPanel (the walk ends at null) or when that child's name
     * lacks the "quickKpi:" prefix, so such presses start no drag.
     */
    private JComponent findCardRoot(Component component) {
        Component current = component;
        while (current != null && current.getParent() != cardsPanel) {
            current = current.getParent();
        }
        return current instanceof JComponent root && root.getName() != null
                && root.getName().startsWith("quickKpi:") ? root : null;
    }

    /**
     * from and to index the non-hidden ids of cardOrder, which are the cards on screen. The id
     * moves within that visible list and is written back only into non-hidden slots, so hidden
     * cards keep their places. For example, order [A, B, C, D] with B hidden gives visible [A, C,
     * D]; moving 0 to 2 gives [C, D, A], and cardOrder becomes [C, B, D, A].
     */
    private void moveCard(int from, int to) {
        List<String> visible = new ArrayList<>();
        for (String id : cardOrder) {
            if (!hiddenCards.contains(id)) {
                visible.add(id);
            }
        }
        String movedId = visible.remove(from);
        visible.add(to, movedId);
        int nextVisible = 0;
        for (int i = 0; i < cardOrder.size(); i++) {
            if (!hiddenCards.contains(cardOrder.get(i))) {
                cardOrder.set(i, visible.get(nextVisible++));
            }
        }
        layoutVisibleCards();
        cardsPanel.revalidate();
        cardsPanel.repaint();
        resetButton.setEnabled(!KpiIds.defaultCsv().equals(KpiIds.normalizeIds(cardOrder)));
        if (orderListener != null) {
            orderListener.accept(KpiIds.normalizeIds(cardOrder));
        }
        // A refresh that waited behind the drag runs only now, after cardOrder holds the new
        // order, so the rebuilt cards come out in the moved order.
        if (pendingRefresh) {
            pendingRefresh = false;
            rebuildContent(lastStats, lastFilter, lastLabel);
        }
        // Focus the moved card later, once any rebuild has put the new card in place.
        SwingUtilities.invokeLater(() -> {
            // Looked up by id when the task runs, because rebuildContent replaces every panel and
            // the panel held before the move would no longer be on screen.
            JPanel movedCard = cardPanels.get(movedId);
            if (movedCard != null) {
                movedCard.requestFocusInWindow();
            }
        });
    }

    /**
     * Restores only the order; hidden cards stay hidden. When the order is already the default it
     * returns early and the listener is not called.
     */
    private void resetCardOrder() {
        String defaultOrder = KpiIds.defaultCsv();
        if (defaultOrder.equals(KpiIds.normalizeIds(cardOrder))) {
            return;
        }
        cardOrder.clear();
        cardOrder.addAll(KpiIds.parseIds(defaultOrder));
        layoutVisibleCards();
        cardsPanel.revalidate();
        cardsPanel.repaint();
        resetButton.setEnabled(false);
        if (orderListener != null) {
            orderListener.accept(defaultOrder);
        }
    }

    // === Card visibility ===

    private void showCardsMenu() {
        // The menu is rebuilt on each opening, so check marks follow the current hiddenCards; it
        // opens just below the button, aligned with its left edge.
        buildCardsMenu();
        Popups.showPopupMenu(cardsMenu, cardsButton, 0, cardsButton.getHeight());
    }

    /**
     * Lists one checkbox per id in cardOrder, hidden ids included, each checked when its card is
     * visible; "Show all cards" is disabled while nothing is hidden.
     */
    private void buildCardsMenu() {
        cardsMenu.removeAll();
        cardsMenu.setName("quickCardsPopup");
        JMenuItem showAll = new JMenuItem("Show all cards");
        styleMenuItem(showAll);
        showAll.setName("quickShowAllCards");
        showAll.setFont(showAll.getFont().deriveFont(Font.BOLD, baseSize));
        showAll.setEnabled(!hiddenCards.isEmpty());
        showAll.getAccessibleContext().setAccessibleName("Show all Quick Overview cards");
        showAll.addActionListener(e -> showAllCards());
        cardsMenu.add(showAll);
        cardsMenu.addSeparator();
        for (String id : cardOrder) {
            String title = cardTitle(id);
            JCheckBoxMenuItem item = new JCheckBoxMenuItem(title, !hiddenCards.contains(id));
            styleMenuItem(item);
            item.setName("quickCardVisibility:" + id);
            item.setFont(item.getFont().deriveFont((float) baseSize));
            item.getAccessibleContext().setAccessibleName("Show " + title + " card");
            // The checkbox's new selection is passed as the visible flag, so unchecking hides the
            // card.
            item.addActionListener(e -> setCardHidden(id, item.isSelected()));
            cardsMenu.add(item);
        }
    }

    /**
     * visible true removes the id and false adds it; the Set methods report whether anything
     * changed, so repeating the current state does no relayout and calls no listener.
     */
    private void setCardHidden(String id, boolean visible) {
        boolean changed = visible ? hiddenCards.remove(id) : hiddenCards.add(id);
        if (!changed) {
            return;
        }
        layoutVisibleCards();
        cardsPanel.revalidate();
        cardsPanel.repaint();
        if (hiddenListener != null) {
            hiddenListener.accept(KpiSelection.toCsv(hiddenCards));
        }
    }

    /**
     * Passes "" to the listener because no ids remain hidden.
     */
    private void showAllCards() {
        if (hiddenCards.isEmpty()) {
            return;
        }
        hiddenCards.clear();
        layoutVisibleCards();
        cardsPanel.revalidate();
        cardsPanel.repaint();
        if (hiddenListener != null) {
            hiddenListener.accept("");
        }
    }

    private void styleMenuItem(JMenuItem item) {
        item.setOpaque(true);
        item.setBackground(cardBackground);
        item.setForeground(foregroundColor);
    }

    /**
     * Recovers the title from the card name after "quickKpi:"; falls back to the raw id when no
     * panel exists for the id or the name lacks the prefix.
     */
    private String cardTitle(String id) {
        JPanel card = cardPanels.get(id);
        String name = card == null ? "" : card.getName();
        return name != null && name.startsWith("quickKpi:") ? name.substring("quickKpi:".length()) : id;
    }

    /**
     * The point is in cardsPanel coordinates; returns the first card whose bounds contain it, or
     * -1 for gaps between cards and for points outside every card.
     */
    private int cardIndexAt(Point panelPoint) {
        for (int i = 0; i < cardsPanel.getComponentCount(); i++) {
            if (cardsPanel.getComponent(i).getBounds().contains(panelPoint)) {
                return i;
            }
        }
        return -1;
    }

    /** Mouse handler shared by all KPI cards for drag reordering. */
    private final class CardDragHandler extends MouseAdapter {
        /**
         * pressedCard is the card root under the last left press and pressPoint that press in
         * cardsPanel coordinates; both are null while no press is tracked.
         */
        private JComponent pressedCard;
        private Point pressPoint;

        @Override
        public void mousePressed(MouseEvent event) {
            // Only the left button starts tracking; a press outside any card root leaves
            // pressedCard null, so the next drag event ends at once.
            if (!SwingUtilities.isLeftMouseButton(event)) {
                return;
            }
            pressedCard = findCardRoot(event.getComponent());
            if (pressedCard == null) {
                return;
            }
            // Stored in cardsPanel coordinates so it can be compared with drag points coming from
            // any nested component.
            pressPoint = SwingUtilities.convertPoint(event.getComponent(), event.getPoint(), cardsPanel);
            // Focus moves into the card so that the Escape binding, registered for ancestors of
            // the focused component, is active during the drag.
            pressedCard.requestFocusInWindow();
        }

        @Override
        public void mouseDragged(MouseEvent event) {
            // Ends the drag once the left button is no longer held.
            if (pressedCard == null || pressPoint == null || (event.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) == 0) {
                endDrag();
                return;
            }
            Point current = SwingUtilities.convertPoint(event.getComponent(), event.getPoint(), cardsPanel);
            // The 5-pixel threshold keeps a plain click from starting a drag: a press at (100, 40)
            // reaching (103, 44) is exactly 5 away and starts one, while (102, 43), about 3.6
            // away, does not.
            if (!dragging && pressPoint.distance(current) >= 5) {
                dragging = true;
                setCursorRecursive(pressedCard, CardCursors.grabbingCursor());
            }
            // The ghost stops following the mouse while a refresh is waiting.
            if (dragging && !pendingRefresh) {
                // A point over a gap passes -1, and the overlay then shows no destination.
                dragOverlay.updateGhost(pressedCard, pressPoint, current, cardIndexAt(current));
            }
        }

        @Override
        public void mouseReleased(MouseEvent event) {
            if (pressedCard == null) {
                return;
            }
            // Keep the pressed card before the drag state is cleared.
            JComponent pressed = pressedCard;
            Point current = SwingUtilities.convertPoint(event.getComponent(), event.getPoint(), cardsPanel);
            // The Z order of the pressed card is its index among cardsPanel children, the same
            // indexing that cardIndexAt and moveCard use.
            int sourceIndex = cardsPanel.getComponentZOrder(pressed);
            int targetIndex = cardIndexAt(current);
            boolean wasDragging = dragging;
            // Clearing first means the ghost is gone and dragging is false before moveCard relays
            // the grid out and possibly rebuilds it.
            clearDragState();
            // A drop on a different card moves the card; a drop on itself, a gap or outside the
            // grid only applies a refresh that was waiting.
            if (wasDragging && sourceIndex >= 0 && targetIndex >= 0 && sourceIndex != targetIndex) {
                moveCard(sourceIndex, targetIndex);
            } else if (wasDragging && pendingRefresh) {
                pendingRefresh = false;
                rebuildContent(lastStats, lastFilter, lastLabel);
            }
        }

        @Override
        public void mouseExited(MouseEvent event) {
            // Exit events fire when the pointer leaves any single card or child, so the drag ends
            // only when the point also lies outside cardsPanel.
            if (!dragging || pressedCard == null) {
                return;
            }
            Point current = SwingUtilities.convertPoint(event.getComponent(), event.getPoint(), cardsPanel);
            if (!cardsPanel.contains(current)) {
                endDrag();
            }
        }

        /** Removes the drag feedback while a refresh waits for the drag to end. */
        private void cancelDrag() {
            // Keeps pressedCard, pressPoint and dragging, so a later release on another card still
            // reorders; the waiting refresh is left for that release.
            if (pressedCard != null) {
                setCursorRecursive(pressedCard, CardCursors.grabCursor());
            }
            dragOverlay.hideGhost();
        }

        /** Cancels visual feedback and immediately applies a refresh waiting behind the drag. */
        private void endDrag() {
            boolean refreshWaiting = pendingRefresh;
            clearDragState();
            if (refreshWaiting) {
                pendingRefresh = false;
                rebuildContent(lastStats, lastFilter, lastLabel);
            }
        }

        /**
         * Resets the cursor, hides the ghost and forgets the press, but leaves pendingRefresh set;
         * removeNotify relies on this so that addNotify can still apply the waiting refresh.
         */
        private void clearDragState() {
            if (pressedCard != null) {
                setCursorRecursive(pressedCard, CardCursors.grabCursor());
            }
            dragOverlay.hideGhost();
            pressedCard = null;
            pressPoint = null;
            dragging = false;
        }
    }

    /** Translucent preview painted above the complete grid without intercepting input. */
    private final class DragOverlay extends JPanel {
        /**
         * The ghost is drawn at 58% opacity; the destination fill is the accent color at alpha 48
         * of 255, about 19%.
         */
        private final Composite ghostComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.58f);
        private final Stroke outlineStroke = new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        private final Color highlightColor = new Color(
                palette.accent.getRed(), palette.accent.getGreen(), palette.accent.getBlue(), 48);
        /**
         * ghostImage is non-null only while a ghost is shown. ghostX and ghostY are its top-left
         * corner in overlay coordinates, and the grab offsets are the distance from the card's
         * corner to the press point.
         */
        private BufferedImage ghostImage;
        private Rectangle destinationBounds;
        private int ghostX;
        private int ghostY;
        private int grabOffsetX;
        private int grabOffsetY;

        private DragOverlay() {
            setName("quickCardDragOverlay");
            setOpaque(false);
            setFocusable(false);
            // The drag state is also kept in client properties: active flag, card name,
            // destination index, ghost rectangle and destination rectangle; hideGhost resets them
            // all.
            putClientProperty("quick.drag.active", Boolean.FALSE);
            putClientProperty("quick.drag.destination", -1);
            getAccessibleContext().setAccessibleName("Quick Overview card drag position");
            getAccessibleContext().setAccessibleDescription("No card drag active.");
        }

        @Override
        public boolean contains(int x, int y) {
            // Always false, so the overlay never becomes the target of mouse events; they go to
            // the cards underneath.
            return false;
        }

        private void updateGhost(JComponent card, Point pressPoint, Point current, int destinationIndex) {
            // The card is snapshotted once per drag, at least 1x1 because BufferedImage rejects
            // zero sizes. With the card origin at (200, 50) and the press at (230, 70), the offset
            // is (30, 20); a pointer at (400, 120) then draws the ghost at (370, 100), keeping the
            // grabbed point under the pointer.
            if (ghostImage == null) {
                ghostImage = new BufferedImage(Math.max(1, card.getWidth()), Math.max(1, card.getHeight()),
                        BufferedImage.TYPE_INT_ARGB);
                Graphics2D graphics = ghostImage.createGraphics();
                try {
                    card.printAll(graphics);
                } finally {
                    graphics.dispose();
                }
                Point cardOrigin = SwingUtilities.convertPoint(card, 0, 0, cardsPanel);
                grabOffsetX = pressPoint.x - cardOrigin.x;
                grabOffsetY = pressPoint.y - cardOrigin.y;
                putClientProperty("quick.drag.card", card.getName());
            }
            Point overlayPoint = SwingUtilities.convertPoint(cardsPanel, current, this);
            ghostX = overlayPoint.x - grabOffsetX;
            ghostY = overlayPoint.y - grabOffsetY;
            // Destination bounds exist only for an index that names a card now in the grid;
            // otherwise no target is highlighted.
            destinationBounds = destinationIndex >= 0 && destinationIndex < cardsPanel.getComponentCount()
                    ? SwingUtilities.convertRectangle(cardsPanel, cardsPanel.getComponent(destinationIndex).getBounds(), this)
                    : null;
            putClientProperty("quick.drag.active", Boolean.TRUE);
            putClientProperty("quick.drag.destination", destinationIndex);
            putClientProperty("quick.drag.ghost.bounds",
                    new Rectangle(ghostX, ghostY, ghostImage.getWidth(), ghostImage.getHeight()));
            putClientProperty("quick.drag.destination.bounds",
                    destinationBounds == null ? null : new Rectangle(destinationBounds));
            // Positions are reported 1-based, so index 2 reads "to position 3."
            getAccessibleContext().setAccessibleDescription("Dragging " + titleOf(card.getName())
                    + (destinationIndex < 0 ? ". No destination."
                    : " to position " + (destinationIndex + 1) + "."));
            repaint();
        }

        /**
         * Flushing the old image frees its resources, and the repaint clears the ghost and
         * highlight from the screen.
         */
        private void hideGhost() {
            BufferedImage previous = ghostImage;
            ghostImage = null;
            destinationBounds = null;
            putClientProperty("quick.drag.active", Boolean.FALSE);
            putClientProperty("quick.drag.card", null);
            putClientProperty("quick.drag.destination", -1);
            putClientProperty("quick.drag.ghost.bounds", null);
            putClientProperty("quick.drag.destination.bounds", null);
            getAccessibleContext().setAccessibleDescription("No card drag active.");
            if (previous != null) {
                previous.flush();
            }
            repaint();
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            // The highlight is drawn before the ghost so the ghost sits on top. The outline is
            // inset 1 pixel and shrunk by 3, never below 0, so the 3-pixel stroke stays inside the
            // slot. Composite, color and stroke are restored in finally because the same Graphics
            // continues painting afterwards.
            super.paintComponent(graphics);
            if (ghostImage == null) {
                return;
            }
            Graphics2D graphics2D = (Graphics2D) graphics;
            Composite previousComposite = graphics2D.getComposite();
            Color previousColor = graphics2D.getColor();
            Stroke previousStroke = graphics2D.getStroke();
            try {
                if (destinationBounds != null) {
                    graphics2D.setColor(highlightColor);
                    graphics2D.fillRect(destinationBounds.x, destinationBounds.y,
                            destinationBounds.width, destinationBounds.height);
                    graphics2D.setColor(palette.accent);
                    graphics2D.setStroke(outlineStroke);
                    graphics2D.drawRect(destinationBounds.x + 1, destinationBounds.y + 1,
                            Math.max(0, destinationBounds.width - 3), Math.max(0, destinationBounds.height - 3));
                }
                graphics2D.setComposite(ghostComposite);
                graphics2D.drawImage(ghostImage, ghostX, ghostY, null);
            } finally {
                graphics2D.setComposite(previousComposite);
                graphics2D.setColor(previousColor);
                graphics2D.setStroke(previousStroke);
            }
        }

        private String titleOf(String name) {
            // Falls back to "card" for a null name or one without the prefix.
            return name != null && name.startsWith("quickKpi:") ? name.substring("quickKpi:".length()) : "card";
        }
    }

    @Override
    public void removeNotify() {
        // The popup is hidden and the drag dropped because a detached panel receives no further
        // mouse events; a deferred refresh survives for addNotify.
        cardsMenu.setVisible(false);
        dragHandler.clearDragState();
        super.removeNotify();
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // A refresh left waiting when the panel was detached during a drag is applied on
        // reattachment.
        if (pendingRefresh) {
            pendingRefresh = false;
            rebuildContent(lastStats, lastFilter, lastLabel);
        }
    }

    /**
     * Wraps a chart with a bold title label. The equity curve wrapper and label get
     * StatHelpTooltips tooltips and placement, plus theme-dependent colors. The equity card fills
     * equityPanel at full width; the other cards go into the summary grid in call order.
     */
    private void addChartCard(String title, JPanel content) {
        boolean equityCurve = "Equity Curve".equals(title);
        JPanel wrapper = new JPanel(new BorderLayout(2, 4)) {
            @Override public JToolTip createToolTip() {
                return equityCurve ? StatHelpTooltips.createTooltip(this) : super.createToolTip();
            }
            @Override public Point getToolTipLocation(MouseEvent event) {
                return equityCurve ? StatHelpTooltips.tooltipPosition(this, event)
                        : super.getToolTipLocation(event);
            }
        };
        wrapper.setFont(getFont().deriveFont((float) baseSize));
        // The equity card takes the chart's own colors on dark themes and theme colors on light ones.
        Theme current = Theme.forBackground(backgroundColor);
        wrapper.setBackground(equityCurve ? (current.dark ? EquityCurvePanel.background : current.outline) : cardBackground);
        wrapper.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(equityCurve ? (current.dark ? EquityCurvePanel.grid : current.hover) : borderColor),
                BorderFactory.createEmptyBorder(8, 9, 8, 9)));
        JLabel label = equityCurve ? new JLabel(title) {
            @Override public JToolTip createToolTip() {
                return StatHelpTooltips.createTooltip(this);
            }
            @Override public Point getToolTipLocation(MouseEvent event) {
                return StatHelpTooltips.tooltipPosition(this, event);
            }
        } : createLabel(title, Font.BOLD, palette.accent);
        if (equityCurve) {
            label.setFont(label.getFont().deriveFont(Font.BOLD, baseSize));
            label.setForeground(current.dark ? EquityCurvePanel.green : current.accentColor(Theme.Accent.GREEN));
            label.setBackground(wrapper.getBackground());
        }
        if (equityCurve) {
            HoverTips.setWindowBounds(wrapper, true);
            HoverTips.setWindowBounds(label, true);
        }
        wrapper.add(label, BorderLayout.NORTH);
        wrapper.add(content, BorderLayout.CENTER);
        // The wrapper takes its accessible name from the chart content.
        wrapper.getAccessibleContext().setAccessibleName(content.getAccessibleContext().getAccessibleName());
        registerCard(wrapper, title);
        if ("Equity Curve".equals(title)) {
            equityPanel.add(wrapper, BorderLayout.CENTER);
        } else {
            summaryPanel.add(wrapper);
        }
    }

    private void registerCard(JComponent card, String title) {
        tooltips.attachRecursive(card, title);
    }

    private JLabel createLabel(String text, int fontStyle, Color foreground) {
        JLabel label = new JLabel(text);
        label.setForeground(foreground);
        label.setFont(label.getFont().deriveFont(fontStyle, baseSize));
        return label;
    }

    /**
     * Two columns need 42 font units of width: baseSize 14 needs 588 pixels, baseSize 13 needs
     * 546. The grid is revalidated only when the count actually changes.
     */
    private void updateColumns(int availableWidth) {
        // Two summary columns once the panel is wide enough, else one.
        int desiredColumns = availableWidth >= baseSize * 42 ? 2 : 1;
        GridLayout layout = (GridLayout) summaryPanel.getLayout();
        if (layout.getColumns() != desiredColumns) {
            layout.setColumns(desiredColumns);
            summaryPanel.revalidate();
        }
    }

    /**
     * Any other basis, GROSS included, reads "Gross".
     */
    private static String pnlBasisLabel(TradeStatistics2.FeeBasis basis) {
        if (basis == TradeStatistics2.FeeBasis.NET_AFTER_RESOLVED_FEES) {
            return "Net (recorded fees)";
        }
        return basis == TradeStatistics2.FeeBasis.NET_ESTIMATE_CURRENT_PROFILES
                ? "Net estimate (your current fees)"
                : "Gross";
    }

    /**
     * Values within ±1e-9 count as zero and use the foreground color. Positives use
     * palette.surface, negatives palette.warning, and non-finite values the muted text.
     */
    private Color colorFor(double value) {
        if (!Double.isFinite(value)) {
            return secondaryColor;
        }
        if (value > 1.0e-9) {
            return palette.surface;
        }
        if (value < -1.0e-9) {
            return palette.warning;
        }
        return foregroundColor;
    }

    private static String formatPercent(double value) {
        // Locale.US fixes the separators: 0.5234 gives "52.3%".
        return Double.isFinite(value) ? String.format(java.util.Locale.US, "%.1f%%", value * 100.0) : NOT_SHOWN_LABEL;
    }

    private static String formatNumber(double value) {
        // Two decimals with grouping: 1234.567 gives "1,234.57".
        return Double.isFinite(value) ? String.format(java.util.Locale.US, "%,.2f", value) : NOT_SHOWN_LABEL;
    }

    private static String formatDollars(double value) {
        // The sign goes before the dollar sign: -1234.5 gives "-$1,234.50".
        return Double.isFinite(value) ? String.format(java.util.Locale.US, "%s$%,.2f",
                value < 0 ? "-" : "", Math.abs(value)) : NOT_SHOWN_LABEL;
    }

    private static Color blendColors(Color first, Color second) {
        // Integer channel average, truncated: 255 and 20 give 137.
        return new Color((first.getRed() + second.getRed()) / 2,
                (first.getGreen() + second.getGreen()) / 2,
                (first.getBlue() + second.getBlue()) / 2);
    }

    private static Color brighten(Color color, int delta) {
        // Each channel is capped at 255, so 250 plus 12 gives 255.
        return new Color(Math.min(255, color.getRed() + delta), Math.min(255, color.getGreen() + delta),
                Math.min(255, color.getBlue() + delta));
    }
}

/*
 * Shows a trade summary as a grid of labelled cards below a button that collapses or expands the
 * grid. setStats stores a summary and rebuilds every card, and the collapse button flips the
 * expanded state, hides or shows the grid and reports the new state to an optional callback. On
 * each layout or resize the panel picks 4, 2 or 1 columns from its width and re-wraps the button
 * title, caching the last width, font and title so repeated calls do nothing. Card, border and
 * muted text colours are derived from the background colour. As a Scrollable it follows the
 * viewport's width and scrolls vertically.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

import com.calnera.bookmap.pipper.ui.FontSafe;
import com.calnera.bookmap.pipper.ui.HtmlLabels;
import com.calnera.bookmap.pipper.ui.HtmlWrap;

public final class AnalyticsOverviewPanel extends JPanel implements Scrollable {
  private final int minFontSize;
  private final JButton collapseButton = new JButton();
  /**
   * Zero rows lets GridLayout add rows as cards are added; the column count starts at 4 and is
   * reset by updateColumns.
   */
  private final JPanel gridPanel = new JPanel(new GridLayout(0, 4, 6, 6));
  private final Consumer<Boolean> onToggle;
  private final Color cardBackground;
  private final Color cardBorderColor;
  private final Color textColor;
  private final Color mutedTextColor;
  private final Theme palette;

  private boolean expanded;
  private TradeStatistics2.TradeSummary stats;
  /**
   * These three fields cache the inputs of the last title update; lastTitle starts null, so the
   * first updateTitle call always sets the button text.
   */
  private int lastWidth = -1;
  private Font lastFont;
  private String lastTitle;
  public AnalyticsOverviewPanel(int minSize, boolean expanded, Consumer<Boolean> onToggle) {
    this(minSize, expanded, onToggle, new Color(20, 25, 32), Color.WHITE);
  }

  public AnalyticsOverviewPanel(int minSize, boolean expanded, Consumer<Boolean> onToggle,
                                Color background, Color textColor) {
    super(new BorderLayout(0, 6));
    // Font sizes below 13 are raised to 13, so minSize 10 gives 13.
    this.minFontSize = Math.max(13, minSize);
    this.onToggle = onToggle;
    Color base = background != null ? background : new Color(20, 25, 32);
    palette = Theme.forBackground(base);
    this.textColor = textColor != null ? textColor : Color.WHITE;
    // Card fill and border are lifted from the base colour and clamped at 255; the default base
    // (20,25,32) gives a fill of (30,38,47) and a border of (56,71,86).
    this.cardBackground = new Color(
        Math.min(255, base.getRed() + 10),
        Math.min(255, base.getGreen() + 13),
        Math.min(255, base.getBlue() + 15));
    this.cardBorderColor = new Color(
        Math.min(255, base.getRed() + 36),
        Math.min(255, base.getGreen() + 46),
        Math.min(255, base.getBlue() + 54));
    // Muted text is two parts text colour to one part background: white on the default base gives
    // (176,178,180).
    this.mutedTextColor = new Color(
        (2 * this.textColor.getRed() + base.getRed()) / 3,
        (2 * this.textColor.getGreen() + base.getGreen()) / 3,
        (2 * this.textColor.getBlue() + base.getBlue()) / 3);
    setFont(getFont().deriveFont((float) minFontSize));
    gridPanel.setFont(gridPanel.getFont().deriveFont((float) minFontSize));
    setOpaque(false);
    setBorder(javax.swing.BorderFactory.createEmptyBorder(4, 4, 6, 4));

    collapseButton.setHorizontalAlignment(SwingConstants.LEFT);
    collapseButton.setFont(collapseButton.getFont().deriveFont(Font.BOLD, minFontSize));
    collapseButton.getAccessibleContext().setAccessibleName("Analytics Overview collapse control");
    collapseButton.addActionListener(this::onToggleClicked);

    gridPanel.setOpaque(false);

    add(collapseButton, BorderLayout.NORTH);
    add(gridPanel, BorderLayout.CENTER);
    getAccessibleContext().setAccessibleName("Analytics Overview");

    addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent e) {
        updateColumns(getWidth());
        updateTitle();
      }
    });

    // Wrapping depends on font metrics, so a font change on the button forces a new title even
    // when the width is unchanged.
    collapseButton.addPropertyChangeListener("font", event -> updateTitle());
    // Sets the grid's visibility and the first title before the theme is applied.
    setExpanded(expanded);
    ThemeApplier.applyTheme(this, palette);
  }

  public boolean isExpanded() {
    return expanded;
  }

  public int getColumnCount() {
    return ((GridLayout) gridPanel.getLayout()).getColumns();
  }

  public int getCardCount() {
    return gridPanel.getComponentCount();
  }

  /**
   * Columns and title are updated before super.doLayout so that the same layout pass already uses
   * the new column count.
   */
  @Override
  public void doLayout() {
    updateColumns(getWidth());
    updateTitle();
    super.doLayout();
  }

  @Override
  public Dimension getMinimumSize() {
    return getPreferredSize();
  }

  @Override
  public Dimension getPreferredScrollableViewportSize() {
    return getPreferredSize();
  }

  @Override
  public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
    // One unit step is at least 16 pixels, or the font size if larger: a 13 font gives 16 and a 20
    // font gives 20.
    return Math.max(16, minFontSize);
  }

  @Override
  public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
    // A block step is the visible extent less one font size, so a line stays in view, floored at
    // 32: a height of 300 with a 13 font scrolls 287.
    return Math.max(32, (orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width) - minFontSize);
  }

  @Override
  public boolean getScrollableTracksViewportWidth() {
    // Following the viewport width lets updateColumns react to the scroll pane's width, while not
    // following the height lets the cards scroll vertically.
    return true;
  }

  @Override
  public boolean getScrollableTracksViewportHeight() {
    return false;
  }

  public void setExpanded(boolean expanded) {
    this.expanded = expanded;
    gridPanel.setVisible(expanded);
    updateTitle();
    revalidate();
    repaint();
  }

  private void updateTitle() {
    String title = FontSafe.disclosureLabel(collapseButton, expanded, "ANALYTICS OVERVIEW");
    Insets panelInsets = getInsets();
    Insets buttonInsets = collapseButton.getInsets();
    int width = getWidth() - panelInsets.left - panelInsets.right;
    // Skips all work when width, font and title match the last call, which matters because
    // doLayout and resize both call here.
    if (width == lastWidth && Objects.equals(collapseButton.getFont(), lastFont)
        && title.equals(lastTitle)) {
      return;
    }
    // Before the panel has a width the raw title is shown; otherwise it is wrapped to the button's
    // inner width less 4 pixels.
    String shown = width <= 0 ? title : HtmlWrap.wrapHtml(
        title,
        collapseButton.getFontMetrics(collapseButton.getFont()),
        width - buttonInsets.left - buttonInsets.right - 4);
    // The text is only set when it differs, which avoids needless revalidation.
    if (!shown.equals(collapseButton.getText())) collapseButton.setText(shown);
    lastWidth = width;
    lastFont = collapseButton.getFont();
    lastTitle = title;
  }

  /**
   * A null summary or one with zero trades is accepted and shows a single placeholder card.
   */
  public void setStats(TradeStatistics2.TradeSummary stats) {
    this.stats = stats;
    rebuildCards();
  }

  private void onToggleClicked(ActionEvent event) {
    // State flips first, so the callback receives the new expanded value.
    setExpanded(!expanded);
    if (onToggle != null) {
      onToggle.accept(expanded);
    }
  }

  private void rebuildCards() {
    gridPanel.removeAll();
    // Reads the field once so every card below uses the same summary.
    TradeStatistics2.TradeSummary snapshot = stats;
    // The placeholder path returns before the theme is applied to the grid.
    if (snapshot == null || snapshot.total() == 0) {
      addCard("Selected trades", "0", "No trades match your Stats filters.");
      revalidate();
      repaint();
      return;
    }

    addCard("Trades", Integer.toString(snapshot.total()),
        ReportFormat.pluralize(snapshot.activeDays(), "trading day", "trading days")
            + " · " + formatRatio(snapshot.tradesPerDay()) + " trades a day");

    TradeStatistics2.OutcomeCounts outcomes = snapshot.outcomes();
    // The fee breakdown appears only when the outcome label starts with "Net estimate"; otherwise
    // an empty note is passed on.
    String costNote = outcomes.label().startsWith("Net estimate")
        ? "Fees: " + outcomes.savedResolved() + " recorded, " + outcomes.filledDerived() + " estimated from fills, "
            + outcomes.baselineEstimates() + " from your fee settings."
        : "";
    addCard(outcomes.label() + " results",
        ReportFormat.pluralize(outcomes.wins(), "win", "wins") + " · "
            + ReportFormat.pluralize(outcomes.losses(), "loss", "losses") + " · "
            + outcomes.draws() + " break-even",
        ReportFormat.joinWords(new String[] {
            formatPercent(outcomes.winRate()) + " win rate.",
            ReportFormat.formatNumber(outcomes.upperBound() - outcomes.lowerBound()),
            costNote}));

    addCard("Gross P&L", formatDollars(snapshot.grossMetric().value()),
        ReportFormat.formatSignedMoney(snapshot.grossMetric().upper() - snapshot.grossMetric().lower()));

    addCard(outcomes.label() + " P&L", formatDollars(snapshot.netMetric().value()),
        ReportFormat.joinWords(
            ReportFormat.formatSignedMoney(snapshot.netMetric().upper() - snapshot.netMetric().lower()),
            costNote));

    addCard("Profit factor", formatRatio(snapshot.profitFactor()),
        Double.isFinite(snapshot.profitFactor())
            ? outcomes.label() + " winners divided by losers"
            : "Not shown: no losing trades with a dollar amount");

    addCard("Expectancy / trade", formatDollars(snapshot.expectancy()),
        "Average " + outcomes.label() + " P&L per trade with a dollar amount");

    addCard("Average winner / loser",
        formatDollars(snapshot.averageWin()) + " / " + formatDollars(snapshot.averageLoss()),
        "Win/loss ratio " + formatRatio(snapshot.payoffRatio()));

    // With no measured plan stats the value shows a dash and the expectancy sentence is left
    // empty.
    addCard("Avg R", snapshot.planStats().measuredCount() == 0 ? "—" : ReportFormat.formatR(snapshot.planStats().averagePnl()),
        ReportFormat.joinWords(
            snapshot.planStats().measuredCount() == 0 ? "" : "Expectancy " + ReportFormat.formatR(snapshot.planStats().averageNet()) + ".",
            ReportFormat.rSummary(snapshot.planStats())));

    addCard("Risk-neutral reached", formatPercent(snapshot.riskNeutralStats().flaggedRatio()),
        snapshot.riskNeutralStats().measuredCount() == 0
            ? "No trades with a risk-neutral record"
            : snapshot.riskNeutralStats().flaggedCount() + " of " + ReportFormat.formatTrades(snapshot.riskNeutralStats().measuredCount())
                + " with a risk-neutral record reached it");

    // Newly created cards get the theme here.
    ThemeApplier.applyTheme(gridPanel, palette);
    revalidate();
    repaint();
  }

  private void addCard(String title, String value, String note) {
    // Each card stacks heading, value and note from top to bottom, and its accessible name joins
    // all three so screen readers hear the whole card.
    JPanel card = new JPanel(new BorderLayout(2, 2));
    card.setFont(card.getFont().deriveFont((float) minFontSize));
    card.setOpaque(true);
    card.setBackground(cardBackground);
    card.setBorder(javax.swing.BorderFactory.createCompoundBorder(
        javax.swing.BorderFactory.createLineBorder(cardBorderColor),
        javax.swing.BorderFactory.createEmptyBorder(6, 8, 6, 8)));

    JLabel heading = createLabel(title, Font.PLAIN);
    JLabel number = createLabel(value, Font.BOLD);
    JLabel detail = createLabel(note, Font.PLAIN);
    // Overrides the text colour that createLabel sets, so the note is muted.
    detail.setForeground(mutedTextColor);

    card.add(heading, BorderLayout.NORTH);
    card.add(number, BorderLayout.CENTER);
    card.add(detail, BorderLayout.SOUTH);
    card.getAccessibleContext().setAccessibleName(title + ": " + value + ". " + note);
    gridPanel.add(card);
    // autoFit runs after the card is added to the grid.
    HtmlLabels.autoFit(heading);
    HtmlLabels.autoFit(number);
    HtmlLabels.autoFit(detail);
  }

  private JLabel createLabel(String text, int variant) {
    JLabel label = new JLabel(text);
    label.setFont(label.getFont().deriveFont(variant, minFontSize));
    label.setForeground(textColor);
    return label;
  }

  // Chooses 4, 2 or 1 card columns from the width measured in multiples of the font size.
  private void updateColumns(int width) {
    // With a 13 font the thresholds are 715 pixels for 4 columns and 442 for 2, below which 1
    // column is used.
    int cols = width >= minFontSize * 55 ? 4
        : width >= minFontSize * 34 ? 2
            : 1;
    GridLayout layout = (GridLayout) gridPanel.getLayout();
    // Revalidates only when the count changes, so calls from doLayout do not keep requesting new
    // layouts.
    if (layout.getColumns() != cols) {
      layout.setColumns(cols);
      gridPanel.revalidate();
    }
  }

  private static String formatPercent(double value) {
    return ReportFormat.formatPercent(value);
  }

  private static String formatRatio(double value) {
    return ReportFormat.formatNumber(value);
  }

  private static String formatDollars(double value) {
    return ReportFormat.formatMoney(value);
  }
}

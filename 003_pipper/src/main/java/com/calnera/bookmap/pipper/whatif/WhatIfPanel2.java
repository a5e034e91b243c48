/*
 * Swing panel that lets a trader leave trades out of the trade log and see the recounted figures.
 * Each control writes a new immutable TradeFilter through applyStateChange, which refreshes the
 * section count badges and runs onChange. buildResult packs the current filter, the size and stop
 * selections and the Missed summary into a ReportBuilder. showResult later pushes a finished
 * report back into the controls, stats, chart and headline under the updating guard. Optimize mode
 * records the filter and stop scenario in force when it is switched on, waits for a report
 * carrying a comparison, and applies it in a deferred step; undoOptimize backs it out while
 * keeping fields the trader edited by hand. Hiding the window resets the picks, and the next show
 * redraws.
 */
package com.calnera.bookmap.pipper.whatif;

import com.calnera.bookmap.pipper.balance.DailyBalanceStore;
import com.calnera.bookmap.pipper.analytics.chart.ChipButtonUI;
import com.calnera.bookmap.pipper.analytics.chart.GridFlowLayout;
import com.calnera.bookmap.pipper.analytics.chart.LabeledSliderRow;
import com.calnera.bookmap.pipper.analytics.chart.ScenarioTypes;
import com.calnera.bookmap.pipper.analytics.chart.StatCard;
import com.calnera.bookmap.pipper.analytics.chart.StopResolver;
import com.calnera.bookmap.pipper.analytics.chart.SymbolIcon;
import com.calnera.bookmap.pipper.analytics.chart.Theme;
import com.calnera.bookmap.pipper.analytics.chart.ThemedSlider;
import com.calnera.bookmap.pipper.analytics.chart.TradeStatistics2;
import com.calnera.bookmap.pipper.journal2.PanelFactory;
import com.calnera.bookmap.pipper.missed.MissedSummary;
import com.calnera.bookmap.pipper.missed.MissedTableModel;
import com.calnera.bookmap.pipper.ui.ClipboardHolder;
import com.calnera.bookmap.pipper.ui.FontSafe;
import com.calnera.bookmap.pipper.ui.HtmlLabels;
import com.calnera.bookmap.pipper.ui.HtmlWrap;
import com.calnera.bookmap.pipper.ui.LocaleNumbers;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.time.DayOfWeek;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

/**
 * The What-If panel: filter sections that recount the trade log, with a pinned
 * header (P&L basis, Optimize, chart) and a pinned footer (headline).
 */
public final class WhatIfPanel2 extends JPanel {

  /**
   * Bottom padding under styled labels, scaled through Theme.zoomedSize before use.
   */
  private static final int SMALL_GAP = 4;
  /** Width at which long label text wraps. */
  private static final int WRAP_WIDTH = 520;
  /**
   * Base row height of the section grid; the constructor adds GAP for each scale step above 13, so
   * scale 15 gives 340 + 6 * 2 = 352.
   */
  private static final int ROW_HEIGHT = 340;
  private static final int GAP = 6;

  /**
   * Index i of ROW_KEYS, ROW_COLORS and ROW_ICONS, together with WhatIfText.sectionNames and
   * sectionDescriptions, describes the section that addSection(i, ...) builds. The ten entries
   * must stay in step with the ten addSection calls and the ten slots in refreshCounts.
   */
  private static final String[] ROW_KEYS = {"errors", "emotions", "quality", "timing", "trigger",
      "assumed", "size", "stop", "limit", "missed"};
  private static final Theme.Accent[] ROW_COLORS = {Theme.Accent.RED, Theme.Accent.PURPLE,
      Theme.Accent.GOLD, Theme.Accent.CYAN, Theme.Accent.CYAN, Theme.Accent.GREEN,
      Theme.Accent.GOLD, Theme.Accent.GOLD, Theme.Accent.RED, Theme.Accent.GOLD};
  private static final SymbolIcon.Symbol[] ROW_ICONS = {SymbolIcon.Symbol.WARNING,
      SymbolIcon.Symbol.MIND, SymbolIcon.Symbol.CLIPBOARD, SymbolIcon.Symbol.TIMER,
      SymbolIcon.Symbol.BOLT, SymbolIcon.Symbol.CHART, SymbolIcon.Symbol.SET_SQUARE,
      SymbolIcon.Symbol.STOP, SymbolIcon.Symbol.SHIELD, SymbolIcon.Symbol.NO_ENTRY};

  /**
   * Zoom level, clamped in the constructor to at least 13.
   */
  private final int scale;
  /**
   * Colours come from Theme.forBackground, so the background passed in only chooses the palette,
   * and the canvas colour is what gets painted.
   */
  private final Theme palette;
  private final Color background;
  private final Color foreground;
  private final Color mutedColor;
  /**
   * Never null: a null argument is replaced with a no-op, so callers run it without checking.
   */
  private final Runnable onChange;
  /**
   * Receives the P&L basis choice: false from Gross, and from Net the negation of the size
   * selection's isSized.
   */
  private final Consumer<Boolean> onToggle;
  /**
   * Passed unchanged into every ReportBuilder that buildResult creates.
   */
  private final Supplier<DailyBalanceStore.Snapshot> statsSupplier;
  /** The Missed table model; yields null when no table is up. */
  private final Supplier<MissedTableModel> labSupplier;
  /** The Missed model last subscribed to. */
  private MissedTableModel lastLab;
  /**
   * May return null or empty text; each caller falls back to the raw label in that case.
   */
  private final BiFunction<String, Font, String> labelFormatter;
  private final UnaryOperator<String> textTransform;

  /** The shown filter. */
  private TradeFilter state = TradeFilter.DEFAULT;
  /**
   * True while showResult writes values into the controls. Listeners that check it ignore the
   * events those writes cause, so a redraw cannot feed back into the state.
   */
  private boolean updating;
  private final WhatIfPinnedHeader pinnedHeader;
  private final JPanel pinnedFooter = new JPanel();
  private final JLabel headline = blankLabel();
  private final JToggleButton grossButton = new JToggleButton("Gross");
  private final JToggleButton netButton = new JToggleButton("Net");

  /**
   * Stays hidden while blank; shows the count of trades with an unknown status.
   */
  private final JLabel statusLabel = blankLabel();
  /**
   * Sits in the NORTH slot and carries the sentence shown by showEmpty when there is no usable
   * report.
   */
  private final JLabel emptyLabel = blankLabel();

  private final JPanel contentPanel = new JPanel();
  private final JPanel gridPanel = new JPanel();

  /**
   * One multi-pick group each for error, emotion, setup and trigger values; the onPick callbacks
   * that route their clicks are wired at the end of the constructor.
   */
  private final ToggleGroup errorGroup;
  private final ToggleGroup emotionGroup;
  private final ToggleGroup setupGroup;
  private final ToggleGroup triggerGroup;
  /**
   * Stat and note labels hide themselves through setLabelText whenever the text they are given is
   * blank.
   */
  private final JLabel errorStat = blankLabel();
  private final JLabel errorNote = blankLabel();
  private final JLabel footerNote = blankLabel();
  private final JLabel emotionStat = blankLabel();
  private final JLabel emotionNote = blankLabel();
  private final JLabel gradeStat = blankLabel();
  private final JLabel gradeNote = blankLabel();
  private final JLabel setupStat = blankLabel();
  private final JLabel timeStat = blankLabel();
  private final JLabel hourNote = blankLabel();
  private final JLabel dayStat = blankLabel();
  private final JLabel dayNote = blankLabel();
  private final JLabel sessionStat = blankLabel();
  private final JLabel sessionNote = blankLabel();
  private final JLabel triggerStat = blankLabel();
  private final JLabel biasNote = blankLabel();
  private final JLabel biasStat = blankLabel();
  private final JLabel rangeNote = blankLabel();

  /**
   * Index i matches TradeFilter.Grade.values()[i]; the listener uses this to build the filter, and
   * showResult selects the button by grade ordinal.
   */
  private final JToggleButton[] gradeButtons =
      new JToggleButton[WhatIfText.gradeOptions.length];
  /**
   * Time-of-day sliders whose levels ScaleCodec converts to and from minutes.
   */
  private final LabeledSliderRow earliestPicker;
  private final LabeledSliderRow latestPicker;
  /**
   * Rebuilt by refreshDayButtons whenever the set of weekdays in the result changes.
   */
  private final JPanel dayPanel = PanelFactory.createWrapPanel(null, 4, 4);
  /**
   * Keeps insertion order, so the buttons appear in the order the result's weekday keys give.
   */
  private final Map<DayOfWeek, JToggleButton> dayButtons =
      new LinkedHashMap<>();
  /**
   * Three buttons, index i matching TradeFilter.Session.values()[i].
   */
  private final JToggleButton[] sessionButtons = new JToggleButton[3];
  // The two session cards under the session buttons.
  private final WhatIfSession rthBox;
  private final WhatIfSession ethBox;

  /**
   * Vertical box with the day's bias toggle, its stat and its note; showResult shows it only when
   * the result has unresolved trades.
   */
  private final JPanel biasRow = verticalBox();
  private final JToggleButton biasButton = new JToggleButton();
  private final WhatIfCardsPanel chartPanel;
  private final WhatIfPanel3 model;
  private final WhatIfPanel pickController;
  private final WhatIfLimitPanel limitController;
  private final WhatIfMissedPanel optimizeController;
  private final WhatIfOptimizeList hoursController;

  /**
   * Its selected state mirrors the optimizing flag; setOptimizing and showResult keep the two in
   * line.
   */
  private final JToggleButton optimizeButton = new JToggleButton("Optimize");
  /** Takes out only what Optimize applied; the trader's own picks stay. */
  private final JButton undoButton = new JButton("Undo Optimize");
  private final JPanel hourPanel = PanelFactory.createWrapPanel(null, 4, 4);
  /**
   * Keyed by clock hour from the result; rebuilt when that key set changes.
   */
  private final Map<Integer, JToggleButton> hourButtons =
      new LinkedHashMap<>();
  /**
   * Receives the map from buildPickMap and marks the Optimize rank on the controls it names.
   */
  private final RankTagger statsPanel;

  /** The last result shown. */
  private ReportBuilder.Report lastResult;

  /**
   * Section panels in addSection order, so index i receives counts[i] in refreshCounts.
   */
  private final List<WhatIfSection> sections = new ArrayList<>();

  /** The window the listener is on, or null. */
  private Window ancestorWindow;
  /**
   * Attached to the window that holds this panel, not to the panel itself, so it learns when the
   * whole window hides or shows.
   */
  private final ComponentAdapter windowListener = new ComponentAdapter() {
    @Override public void componentHidden(ComponentEvent e) {
      onComponentHidden();
    }

    // A redraw is requested only if the panel was reset while hidden; an ordinary show costs
    // nothing.
    @Override public void componentShown(ComponentEvent e) {
      if (pendingShow) {
        pendingShow = false;
        onChange.run();
      }
    }
  };

  /** Set when the panel was reset while hidden; the next show triggers a redraw. */
  private boolean pendingShow;

  /** True while Optimize is on. */
  private boolean optimizing;

  /** The filter in force when Optimize was turned on. */
  private TradeFilter optimizeBase;
  /** The filter Optimize's result produced. */
  private TradeFilter optimizedState;
  /** The stop scenario in force when Optimize was turned on. */
  private WhatIfScenario optimizeFilter;
  /** The stop scenario Optimize's result produced. */
  private WhatIfScenario optimizedFilter;

  /** The Optimize result, or null before one has arrived. */
  private FilterAnalysis.FilterReport optimizeResult;

  /** The Optimize options the trader has toggled. */
  private final Set<FilterAnalysis.FilterOption> pickedOptions =
      new HashSet<>();

  /** True while Optimize waits for its result. */
  private boolean awaitingOptimize;

  /** The fields the trader changed by hand while Optimize was on. */
  private final Set<String> appliedKeys = new TreeSet<>();

  /** Last stop scenario seen, to catch the trader's own edits. */
  private WhatIfScenario lastFilter = WhatIfScenario.EMPTY;

  /**
   * Client property keys read by applyColors (MUTED_KEY, INKED_KEY) and fitButtonText (PLAIN_KEY,
   * PLAIN_ALT_KEY). A label marked INKED_KEY keeps its own colour.
   */
  private static final String MUTED_KEY = "whatIf.muted";
  static final String INKED_KEY = "whatIf.inked";
  static final String PLAIN_KEY = "whatIf.plain";
  /** A shorter title used when the full one splits a word in half. */
  static final String PLAIN_ALT_KEY = "whatIf.plainAlt";

  /** Zero when disabled, otherwise the value with a floor of one. */
  public static int spanIfEnabled(int gap, boolean neighbourVisible) {
    // Hidden neighbour gives 0; a visible one raises a gap of 0 to 1 and keeps any other value, so
    // a gap of 5 gives 5.
    return !neighbourVisible ? 0 : gap == 0 ? 1 : gap;
  }

  /** Without a Missed table model. */
  public WhatIfPanel2(int scale, Runnable onChange, Consumer<Boolean> onGrossToggle,
      Supplier<TradeFilter.Limit> limitSupplier,
      Supplier<DailyBalanceStore.Snapshot> statsSupplier,
      BiFunction<String, Font, String> rtlLabel,
      UnaryOperator<String> titleFormat,
      Color background,
      Color mutedInk,
      Color targetedInk) {
    // Delegates with a null Missed supplier, which the main constructor turns into one that always
    // yields null.
    this(scale, onChange, onGrossToggle, limitSupplier,
        statsSupplier, rtlLabel, titleFormat,
        background, mutedInk, targetedInk, null);
  }

  /**
   * @param labSupplier the Missed table model (null if no table is up)
   */
  public WhatIfPanel2(int scale, Runnable onChange, Consumer<Boolean> onGrossToggle,
      Supplier<TradeFilter.Limit> limitSupplier,
      Supplier<DailyBalanceStore.Snapshot> statsSupplier,
      BiFunction<String, Font, String> rtlLabel,
      UnaryOperator<String> titleFormat,
      Color background, Color mutedInk, Color targetedInk,
      Supplier<MissedTableModel> labSupplier) {
    // Vertical gap of 6 between the empty-state label in NORTH and the content in CENTER.
    super(new BorderLayout(0, 6));
    // Null is swapped for a supplier that yields null, so buildResult and showResult can call
    // get() without a null check.
    this.labSupplier = labSupplier == null ? () -> null : labSupplier;
    // A scale below 13, such as 10, is raised to 13; ROW_HEIGHT's growth term is therefore never
    // negative.
    this.scale = Math.max(13, scale);
    this.palette = Theme.forBackground(background);
    this.background = palette.canvas;
    this.foreground = palette.focus;
    this.mutedColor = palette.thumb;
    this.onChange = onChange == null ? () -> {
    } : onChange;
    this.onToggle = onGrossToggle == null ? grossAmounts -> {
    } : onGrossToggle;
    // A null supplier is swapped for one that always yields Limit.NONE.
    Supplier<TradeFilter.Limit> limit =
        limitSupplier == null ? () -> TradeFilter.Limit.NONE : limitSupplier;
    this.statsSupplier = statsSupplier;
    // A null formatter is swapped for one that returns the label unchanged.
    this.labelFormatter = rtlLabel == null ? (l, f) -> l : rtlLabel;
    this.textTransform = titleFormat == null ? UnaryOperator.identity() : titleFormat;
    setName("whatIfLab");
    setBackground(this.background);
    // Marks this panel as owning its own text type; the same marker goes on the pinned header and
    // footer.
    putClientProperty("lab.ownType", Boolean.TRUE);

    this.errorGroup = new ToggleGroup(Theme.Accent.RED);
    this.emotionGroup = new ToggleGroup(Theme.Accent.PURPLE);
    this.setupGroup = new ToggleGroup(Theme.Accent.CYAN);
    this.triggerGroup = new ToggleGroup(Theme.Accent.CYAN);

    this.chartPanel = new WhatIfCardsPanel(this.scale, palette, this.textTransform);
    // Owns the size and stop sections, the size selection read by buildResult, and the instrument
    // diagnostics.
    this.model =
        new WhatIfPanel3(palette, this.scale, this.onChange, this.onToggle);
    // Its change callback records any stop-scenario edit before the redraw, so Optimize can tell
    // the trader's own edits from what it applied.
    this.pickController =
        new WhatIfPanel(palette, this.scale, () -> {
          recordEdit();
          this.onChange.run();
        });
    // Reads the live filter through a supplier and writes changes back through applyStateChange,
    // so its edits take the same path as those of the other controls.
    this.limitController =
        new WhatIfLimitPanel(palette, this.scale, limit,
            () -> state, this::applyStateChange, this::fitButtonText);
    this.optimizeController =
        new WhatIfMissedPanel(palette, this.scale, this.onChange, this::fitButtonText);
    // Formats action labels with the panel font; a null or empty result falls back to the raw
    // label.
    UnaryOperator<String> formatAction = l -> {
      String r = labelFormatter.apply(l, getFont());
      return (r == null || r.isEmpty()) ? l : r;
    };
    // Shows the Optimize list and calls back here to toggle one option, clear the toggles, undo,
    // or copy the report.
    this.hoursController = new WhatIfOptimizeList(palette, this.scale,
        this::togglePick, this::clearSelections, this::undoOptimize,
        this::copyToClipboard, formatAction, this::fitButtonText);

    dayPanel.setBackground(this.background);
    dayPanel.setOpaque(false);
    hourPanel.setOpaque(false);
    hourPanel.setName("whatIfHours");
    // Marks Optimize's picks in place on the controls of other sections.
    this.statsPanel = new RankTagger(this.palette, this.scale);

    gridPanel.setName("whatIfPanelGrid");
    gridPanel.setOpaque(false);
    // Grid of sections with a 12-unit zoomed gap, the value 4, and a row height that grows with
    // scale (see ROW_HEIGHT).
    gridPanel.setLayout(new GridFlowLayout(Theme.zoomedSize(12, this.scale),
        4, ROW_HEIGHT + GAP * (this.scale - 13)));

    pinnedHeader = new WhatIfPinnedHeader(palette);
    // Title row: the P&L basis toggles and fee note on one side, the Optimize, Undo and Clear
    // buttons on the other.
    JPanel titleRow = new JPanel(new AdaptiveGapLayout(GAP));
    titleRow.setOpaque(false);
    titleRow.setName("whatIfTitleRow");
    JPanel plRow = PanelFactory.createWrapPanel(this.background, 6, 2);
    plRow.setOpaque(false);
    JLabel plLabel = new JLabel("P&L:");
    plLabel.setForeground(targetedInk);
    // Makes Gross and Net mutually exclusive; showResult sets which of them is selected from the
    // report's basis.
    ButtonGroup basis = new ButtonGroup();
    basis.add(grossButton);
    basis.add(netButton);
    styleButton(grossButton, Theme.Accent.GOLD);
    styleButton(netButton, Theme.Accent.GOLD);
    // Ignored during showResult so the programmatic selection does not echo back to the host.
    grossButton.addActionListener(e -> {
      if (!updating) {
        onToggle.accept(false);
      }
    });
    // Passes true only when the size selection is not sized; with a sized selection Net passes
    // false, the same value Gross does.
    netButton.addActionListener(e -> {
      if (!updating) {
        onToggle.accept(!model.getSelection().isSized());
      }
    });
    JButton clearPicks = new JButton("Clear picks");
    styleButton(clearPicks, Theme.Accent.GOLD);
    // Clears the filter, the size and stop selections, and all Optimize data in one step.
    clearPicks.addActionListener(e -> clearPicks());
    styleButton(optimizeButton, Theme.Accent.PURPLE);
    optimizeButton.setName("whatIfOptimize");
    // The guard keeps showResult's setSelected on this button from toggling Optimize mode.
    optimizeButton.addActionListener(e -> {
      if (!updating) {
        setOptimizing(optimizeButton.isSelected());
      }
    });
    plRow.add(plLabel);
    plRow.add(grossButton);
    plRow.add(netButton);
    plRow.add(markMuted(rangeNote));
    JPanel plActions = PanelFactory.createWrapPanel(this.background, 6, 2);
    plActions.setOpaque(false);
    // Hidden until there is something to take back.
    styleButton(undoButton, Theme.Accent.PURPLE);
    undoButton.setName("whatIfUndoOptimize");
    undoButton.setToolTipText(this.textTransform.apply(
        "Takes out only what Optimize applied; your own picks stay."));
    undoButton.setVisible(false);
    undoButton.addActionListener(e -> {
      if (!updating) {
        undoOptimize();
      }
    });
    plActions.add(optimizeButton);
    plActions.add(undoButton);
    plActions.add(clearPicks);
    titleRow.add(plRow);
    titleRow.add(plActions);
    // The header holds the title row above the chart cards.
    pinnedHeader.addRow(titleRow);
    pinnedHeader.addRow(chartPanel);
    // Header and footer are published as client properties and never added to this panel's own
    // layout, which is why font, colour and refit passes treat them as separate roots.
    putClientProperty("stats.whatIf.pinnedHeader", pinnedHeader);
    pinnedHeader.putClientProperty("lab.ownType", Boolean.TRUE);
    pinnedFooter.putClientProperty("lab.ownType", Boolean.TRUE);

    pinnedFooter.setName("whatIfPinnedFooter");
    pinnedFooter.setBackground(this.background);
    pinnedFooter.setLayout(new BoxLayout(pinnedFooter, BoxLayout.Y_AXIS));
    pinnedFooter.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createMatteBorder(1, 0, 0, 0, palette.hover),
        BorderFactory.createEmptyBorder(4, 8, 4, 8)));
    pinnedFooter.add(headline);
    pinnedFooter.add(markMuted(footerNote));
    putClientProperty("stats.whatIf.pinnedFooter", pinnedFooter);
    // Each hierarchy change (added, removed, made displayable) moves the show/hide listener to the
    // current window.
    addHierarchyListener(e -> updateWindowListener());

    contentPanel.setOpaque(false);
    contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
    contentPanel.setBorder(BorderFactory.createEmptyBorder(
        Theme.zoomedSize(8, this.scale), Theme.zoomedSize(8, this.scale),
        Theme.zoomedSize(8, this.scale), Theme.zoomedSize(8, this.scale)));
    // Content sits in CENTER and the empty-state label in NORTH; showEmpty hides one while
    // showResult hides the other.
    add(contentPanel, BorderLayout.CENTER);
    contentPanel.add(markMuted(statusLabel));

    add(emptyLabel, BorderLayout.NORTH);

    gridPanel.setAlignmentX(LEFT_ALIGNMENT);
    hoursController.setAlignmentX(LEFT_ALIGNMENT);
    // Top to bottom: the Optimize list, a scaled strut, then the section grid.
    contentPanel.add(hoursController);
    contentPanel.add(Box.createVerticalStrut(Theme.zoomedSize(12, this.scale)));
    contentPanel.add(gridPanel);
    // Sections 0 to 9 must be added in this order so they line up with ROW_KEYS and refreshCounts.
    addSection(0, row(errorGroup,
        errorStat, markMuted(errorNote)));
    addSection(1, row(emotionGroup,
        emotionStat, markMuted(emotionNote)));
    JPanel tierRow = PanelFactory.createWrapPanel(this.background, 4, 4);
    tierRow.setOpaque(false);
    ButtonGroup tiers = new ButtonGroup();
    // The ButtonGroup keeps only one grade selected; each listener captures its own index.
    for (int i = 0; i < gradeButtons.length; i++) {
      final int gradeIndex = i;
      gradeButtons[i] =
          toggleButton(WhatIfText.gradeOptions[i], Theme.Accent.GOLD);
      tiers.add(gradeButtons[i]);
      tierRow.add(gradeButtons[i]);
      gradeButtons[i].addActionListener(e -> {
        if (!updating) {
          // The button index becomes a grade through Grade.values(), so button order must match
          // the enum order.
          applyStateChange(state.toBuilder()
              .grade(TradeFilter.Grade.values()[gradeIndex]).build());
        }
      });
    }
    styleButton(biasButton, Theme.Accent.RED);
    biasButton.setName("whatIfBias");
    // The button's selected state becomes the filter's includeAssumed flag.
    biasButton.addActionListener(e -> {
      if (!updating) {
        applyStateChange(state.toBuilder()
            .includeAssumed(biasButton.isSelected()).build());
      }
    });
    // Label, toggle, stat and note are stacked vertically, with a scaled top gap set below.
    biasRow.add(styledLabel("Day's bias", Theme.Accent.RED));
    biasRow.add(leftAlign(biasButton));
    biasRow.add(biasStat);
    biasRow.add(markMuted(biasNote));
    biasRow.setBorder(BorderFactory.createEmptyBorder(
        Theme.zoomedSize(8, this.scale), 0, 0, 0));
    // Section 2 stacks the grade picker, setup removal and day's bias, each with its stat line.
    addSection(2, row(
        labeledRow("Minimum grade:", tierRow, Theme.Accent.GOLD),
        gradeStat, markMuted(gradeNote),
        labeledRow("Remove setups:", setupGroup, Theme.Accent.CYAN),
        setupStat,
        biasRow));
    JPanel sessionRow = PanelFactory.createWrapPanel(this.background, 4, 4);
    sessionRow.setOpaque(false);
    ButtonGroup sessionGroupButtons = new ButtonGroup();
    // One selected session at a time, with each button index mapped to Session.values()[i].
    for (int i = 0; i < sessionButtons.length; i++) {
      final int sessionIndex = i;
      sessionButtons[i] =
          toggleButton(WhatIfText.sessionOptions[i], Theme.Accent.CYAN);
      sessionGroupButtons.add(sessionButtons[i]);
      sessionRow.add(sessionButtons[i]);
      sessionButtons[i].addActionListener(e -> {
        if (!updating) {
          applyStateChange(state.toBuilder()
              .session(TradeFilter.Session.values()[sessionIndex]).build());
        }
      });
    }
    // Cards for RTH and ETH that showResult fills with the result's session figures and
    // highlights.
    rthBox = new WhatIfSession("RTH", palette, this.scale);
    ethBox = new WhatIfSession("ETH", palette, this.scale);
    // Two columns for the two session cards, with a scaled minimum width of 130.
    JPanel sessionRthPanel = new JPanel(
        new GridFlowLayout(Theme.zoomedSize(8, this.scale), 2,
            Theme.zoomedSize(130, this.scale)));
    sessionRthPanel.setOpaque(false);
    sessionRthPanel.setName("whatIfSessionBoxes");
    sessionRthPanel.add(rthBox);
    sessionRthPanel.add(ethBox);
    // Earliest runs from level 0 (its start) to 95; latest runs from 0 to 96 and starts at 96.
    // Their value labels come from ScaleCodec, with the latest using the OrNone conversion and
    // both formatting through "Any".
    earliestPicker = new LabeledSliderRow("whatIfEarliest", "Earliest entry",
        new ThemedSlider(0, 95, 0,
            palette, Theme.Accent.GOLD, this.scale),
        level -> ScaleCodec.formatTime(ScaleCodec.levelToMinutes(level), "Any"),
        this.scale);
    latestPicker = new LabeledSliderRow("whatIfLatest", "Latest entry",
        new ThemedSlider(0, 96, 96,
            palette, Theme.Accent.GOLD, this.scale),
        level -> ScaleCodec.formatTime(ScaleCodec.levelToMinutesOrNone(level), "Any"),
        this.scale);
    // Both sliders share one handler that rebuilds the filter's minute window from both values.
    for (LabeledSliderRow picker : new LabeledSliderRow[] {earliestPicker,
        latestPicker}) {
      // Apply once a drag has finished.
      picker.getSlider().addChangeListener(e -> {
        // Skips intermediate drag values, so a drag causes a single state change and a single
        // recount.
        if (!picker.getSlider().getValueIsAdjusting()) {
          onRangeChanged();
        }
      });
      // Slider labels keep their own colour when applyColors walks the tree.
      picker.getLabel().putClientProperty(INKED_KEY, Boolean.TRUE);
      picker.getValueLabel().putClientProperty(INKED_KEY, Boolean.TRUE);
    }

    // Section 3 stacks session, time window, skipped hours and weekdays, each with its stat and
    // notes.
    JPanel timeRow = row(earliestPicker, latestPicker);
    addSection(3, row(
        labeledRow("Session:", row(sessionRow, sessionRthPanel),
            Theme.Accent.CYAN),
        sessionStat,
        markMuted(sessionNote),
        labeledRow("Time of day (ET entry time)", timeRow,
            Theme.Accent.GOLD),
        timeStat,
        markMuted(hourNote),
        labeledRow("Skip hours", hourPanel,
            Theme.Accent.GOLD),
        labeledRow("Days:", dayPanel, Theme.Accent.PURPLE),
        dayStat,
        markMuted(textLabel("Days follow the Calendar: the ET date each trade closed.")),
        markMuted(dayNote)));
    // Sections 5 to 9 take their bodies from the helper panels built above.
    addSection(4, row(triggerGroup, triggerStat));
    addSection(5, pickController.getPanel());
    addSection(6, model.getSizePanel());
    addSection(7, model.getStopPanel());
    addSection(8, limitController.getBodyPanel());
    addSection(9, optimizeController.getBodyPanel());
    // Trailing note below the grid, painted in the muted colour.
    contentPanel.add(markMuted(textLabel("What if, not a forecast. Leaving trades out recounts your own "
            + "trades; trades you might have taken instead are not counted.")));

    // Refits button text on resize; the header is refit separately because it is not a child of
    // this panel.
    addComponentListener(new ComponentAdapter() {
      @Override public void componentResized(ComponentEvent e) {
        refitButtons(WhatIfPanel2.this);
        refitButtons(pinnedHeader);
      }
    });

    // Each group's picks go to a different field of the filter: errors to symbol, emotions to
    // setup, setups to tag, triggers to account.
    errorGroup.onPick = (value, on) ->
        applyStateChange(state.toBuilder().symbol(value, on).build());
    emotionGroup.onPick = (value, on) ->
        applyStateChange(state.toBuilder().setup(value, on).build());
    setupGroup.onPick = (value, on) ->
        applyStateChange(state.toBuilder().tag(value, on).build());
    triggerGroup.onPick = (value, on) ->
        applyStateChange(state.toBuilder().account(value, on).build());

    // Header and footer are walked separately because they lie outside this panel's component
    // tree.
    applyFont(this);
    applyFont(pinnedHeader);
    applyFont(pinnedFooter);
    applyColors(this);
    applyColors(pinnedHeader);
    applyColors(pinnedFooter);
    // A blank sentence hides the empty-state label and the content, so nothing shows until the
    // first report arrives.
    showEmpty(" ");
  }

  /** Builds the report request for the current state. */
  public ReportBuilder buildResult() {
    // The Missed section's selection decides whether the Missed table is summarized.
    WhatIfStats.Filter laboverrides = optimizeController.getSelection();
    MissedSummary labextres = null;
    MissedTableModel lab = labSupplier.get();
    // Subscribe once per model, so a change in the Missed table redraws while
    // its section is active.
    if (lab != null && lab != lastLab) {
      lastLab = lab;
      // The callback asks for a redraw only while the Missed section draws from the table;
      // otherwise table edits are ignored.
      lab.setOnChange(() -> {
        if (optimizeController.getSelection().isFromSelection()) {
          onChange.run();
        }
      });
    }
    // The table is summarized only when both the selection uses it and a model is present;
    // otherwise the summary stays null.
    if (laboverrides.isFromSelection() && lab != null) {
      labextres = lab.summarize();
    }
    // Captures the awaiting flag, so a report built while Optimize waits asks for the comparison
    // that showResult then looks for.
    return new ReportBuilder(state, statsSupplier, model.getSelection(),
        pickController.getScenario(), labextres, laboverrides, awaitingOptimize);
  }

  /** The filter the controls show. */
  public TradeFilter getState() {
    return state;
  }

  public StopResolver.ActivationTicks getBiasDiagnostics() {
    return model.getInstrument();
  }

  /** Shows a finished report; a null or foreign check shows the failure text. */
  public void showResult(ScenarioTypes.ScenarioCheck check) {
    // Any check that is not a Report counts as a failure and takes the failure branch below.
    ReportBuilder.Report report = check instanceof ReportBuilder.Report
        ? (ReportBuilder.Report) check : null;
    // Only a real height change may invalidate the pinned strips.
    int headerH = pinnedHeader.getPreferredSize().height;
    int footerH = pinnedFooter.getPreferredSize().height;
    // The finally block always clears the guard and relays out, including after the early returns
    // below.
    updating = true;
    try {
      // True for any basis other than GROSS; with a null report Gross ends up selected.
      boolean gross = report != null
          && report.getBasis() != TradeStatistics2.FeeBasis.GROSS;
      grossButton.setSelected(!gross);
      netButton.setSelected(gross);
      if (report == null) {
        showEmpty("What-If numbers could not be counted. The details are in Diagnostics.");
        return;
      }
      if (report.isEmpty2()) {
        showEmpty("No trades match the current filters.");
        return;
      }
      emptyLabel.setVisible(false);
      contentPanel.setVisible(true);
      chartPanel.setVisible(true);

      WhatIfStats2.Result result = report.getSummary();
      // A null text hides the status label when no trade has an unknown status.
      setLabelText(statusLabel, result.getUnknownStatusCount() > 0
          ? WhatIfText.preTagText(result.getUnknownStatusCount()) : null);

      // Drops picked values that no longer appear among the result's keys, such as a tag that no
      // remaining trade carries. When that changes the filter, the redraw is queued so it runs
      // after this pass ends.
      TradeFilter repaired = state.toBuilder()
          .retainOnly(result.getByError().keySet(),
              result.getByEmotion().keySet(), result.getBySymbol().keySet(),
              result.getByTrigger().keySet())
          .build();
      if (!repaired.equals(state)) {
        state = repaired;
        SwingUtilities.invokeLater(onChange);
      }
      // Each group rebuilds its buttons only if the value keys changed, then updates labels and
      // selection from the filter.
      errorGroup.refresh(result.getByError(), key -> key,
          state.getSymbols());
      emotionGroup.refresh(result.getByEmotion(), key -> key,
          state.getSetups());
      // The empty setup key is shown as "No setup".
      setupGroup.refresh(result.getBySymbol(),
          key -> key.isEmpty() ? "No setup" : key,
          state.getTags());
      triggerGroup.refresh(result.getByTrigger(),
          key -> {
            String r = labelFormatter.apply(key, getFont());
            return r != null && !r.isEmpty() ? r : key;
          },
          state.getAccounts());
      refreshDayButtons(result);
      refreshHourButtons(result);
      gradeButtons[state.getGrade().ordinal()].setSelected(true);
      // These setValue calls can fire the slider listeners; onRangeChanged returns at once while
      // updating is true.
      earliestPicker.getSlider().setValue(
          ScaleCodec.minutesToLevel(state.getFromMinute()));
      latestPicker.getSlider().setValue(
          ScaleCodec.minutesToLevelOrNone(state.getToMinute()));
      sessionButtons[state.getSession().ordinal()].setSelected(true);

      // Stats are shown net whenever the basis is not GROSS.
      boolean capped = report.getBasis() != TradeStatistics2.FeeBasis.GROSS;
      setStat(errorStat, result.getCriterionStats(WhatIfStats2.Criterion.ERRORS), capped);
      // Shown only when more than one error tag is picked.
      setLabelText(errorNote, state.getSymbols().size() > 1
          ? "A trade with two picked tags is left out once." : null);
      // Shown only when more than one row picks trades, counting a set amount as one (see
      // countGrades).
      setLabelText(footerNote, countGrades() > 1
          ? "A trade picked by two rows counts in each row, and once in the total." : null);
      setStat(emotionStat, result.getCriterionStats(WhatIfStats2.Criterion.EMOTIONS), capped);
      setLabelText(emotionNote, result.getUnknownEmotionsCount() > 0
          ? WhatIfText.pluralizedText("%d of these trades also carry an emotion you did not pick.",
              result.getUnknownEmotionsCount())
          : null);
      setStat(gradeStat, result.getCriterionStats(WhatIfStats2.Criterion.GRADE), capped);
      // Shown only when a grade filter is active and some trades have no grade.
      setLabelText(gradeNote, state.getGrade() != TradeFilter.Grade.ALL
          && result.getZeroSizeCount() > 0
              ? WhatIfText.pluralizedText("%d trades have no grade and are kept.",
                  result.getZeroSizeCount())
              : null);
      setStat(setupStat, result.getCriterionStats(WhatIfStats2.Criterion.SETUPS), capped);
      setStat(timeStat, result.getCriterionStats(WhatIfStats2.Criterion.TIME), capped);
      // Shown only when a time window is set and some trades have no entry time.
      setLabelText(hourNote, state.hasTimeWindow() && result.getNoDateCount() > 0
          ? WhatIfText.pluralizedText("%d trades have no entry time and are kept.",
              result.getNoDateCount())
          : null);
      setStat(dayStat, result.getCriterionStats(WhatIfStats2.Criterion.DAYS), capped);
      // Shown only when days are picked and some trades have no close time.
      setLabelText(dayNote,
          !state.getDays().isEmpty() && result.getNoTimeCount() > 0
              ? WhatIfText.pluralizedText("%d trades have no close time and are kept.",
                  result.getNoTimeCount())
              : null);
      setStat(sessionStat, result.getCriterionStats(WhatIfStats2.Criterion.SESSION), capped);
      TradeFilter.Session box = state.getSession();
      // The RTH card is highlighted when the session is Session.values()[2], the ETH card when it
      // is values()[1].
      rthBox.update(result.getRth(),
          box == TradeFilter.Session.values()[2]);
      ethBox.update(result.getEth(),
          box == TradeFilter.Session.values()[1]);
      setLabelText(sessionNote,
          result.getUnknownSessionCount() > 0
              ? WhatIfText.pluralizedText(
                  "Uses your Session hours. %d trades could not be placed and are kept.",
                  result.getUnknownSessionCount())
              : null);
      setStat(triggerStat, result.getCriterionStats(WhatIfStats2.Criterion.TRIGGER), capped);
      // The bias row appears only when the result reports unresolved trades.
      biasRow.setVisible(result.hasUnresolved());
      setPlainText(biasButton, WhatIfText.pluralizedText(
          "Remove trades against the day's bias (%d)", result.getAgainstCount()));
      biasButton.setSelected(state.isIncludeAssumed());
      setStat(biasStat, result.getCriterionStats(WhatIfStats2.Criterion.BIAS), capped);
      setLabelText(biasNote, result.getNoDirectionCount() > 0
          ? WhatIfText.pluralizedText(
              "Bias is yours when set, otherwise ForeSight's. %d trades have no bias and are kept.",
              result.getNoDirectionCount())
          : null);
      // Limit details and chip states are brought up to date from the result and the filter.
      limitController.refreshDetails(result.getBucketing(), capped);
      limitController.refresh(state);
      // Kept for copyToClipboard, which needs the report's stats, symbol and basis.
      lastResult = report;
      // Null when no stop change is active; in that case the chart gets no filter text and the
      // headline gets no suffix.
      String actualFilter = describeFilters(report.getProfile());
      chartPanel.showFor(report.getStats(), capped, actualFilter);
      model.showTrade(report);
      pickController.refresh(report);
      MissedTableModel lab = labSupplier.get();
      // Without a Missed model the include count is left as it was.
      if (lab != null) {
        optimizeController.setIncludeCount(lab.getCount());
      }
      optimizeController.refresh(report);
      optimizeButton.setSelected(optimizing);
      // A comparison is taken only from a report built from the exact filter and stop scenario
      // recorded when Optimize was switched on; any other report leaves Optimize waiting.
      if (awaitingOptimize && report.getCompare() != null
          && report.getSettings().equals(optimizeBase)
          && Objects.equals(report.getProfile(), optimizeFilter)) {
        optimizeResult = report.getCompare();
        awaitingOptimize = false;
        // Deferred so the updating guard does not swallow the resulting changes.
        SwingUtilities.invokeLater(this::reapplyOptimized);
      }
      // The Optimize list shows only while Optimize is on and a result has arrived.
      hoursController.setVisible(optimizing && optimizeResult != null);
      hoursController.showResult(optimizeResult, this::actionLabel);
      statsPanel.showRanks(buildPickMap());
      // Undo shows only while at least one Optimize option is still in effect.
      undoButton.setVisible(hasAppliedChanges());
      setRangeText(report.getStats().getComparison());
      Summary stats = report.getStats();
      String sentence;
      // Headline choice: matched count when trades are filtered; included count when the size or
      // stop rules have an effect; a prompt when no stop change is active and there are no fees;
      // otherwise all trades.
      if (state.isFiltered()) {
        sentence = WhatIfText.matchedPnlText(result.matchedCount(),
            result.getMatched().size(),
            stats.metricRow(Summary.Metric.PNL), capped);
      } else if (report.getRules().hasAnyEffect()) {
        sentence = WhatIfText.pnlCountText(result.getIncluded().size(),
            stats.metricRow(Summary.Metric.PNL), capped);
      } else if (!report.getProfile().isActive() && report.getFees() == null) {
        sentence = "Pick trades to leave out below.";
      } else {
        sentence = WhatIfText.allTradesPnlText(result.getIncluded().size(),
            stats.metricRow(Summary.Metric.PNL), capped);
      }
      // A non-null stop description means the figures include stop changes, so the headline says
      // so.
      setLabelText(headline, actualFilter != null
          ? sentence + " Includes assumed changes." : sentence);
    } finally {
      updating = false;
      refreshCounts();
      revalidate();
      repaint();
      // A full revalidate runs only when the preferred height changed; otherwise a validate lays
      // out in place without asking the parent to relayout.
      if (pinnedHeader.getPreferredSize().height != headerH) {
        pinnedHeader.revalidate();
      } else {
        pinnedHeader.validate();
      }
      if (pinnedFooter.getPreferredSize().height != footerH) {
        pinnedFooter.revalidate();
      } else {
        pinnedFooter.validate();
      }
      pinnedHeader.repaint();
      pinnedFooter.repaint();
    }
  }

  /** The plain text of the header, body and footer, one entry per line. */
  public String copyText() {
    // Header, body and footer are appended in that order, one line per visible button or label.
    StringBuilder r = new StringBuilder();
    appendText(pinnedHeader, r);
    appendText(this, r);
    appendText(pinnedFooter, r);
    return r.toString();
  }

  /** Moves the show/hide listener to the window that now holds this panel. */
  private void updateWindowListener() {
    // A panel that is not displayable counts as having no window, so removal from the hierarchy
    // detaches the listener.
    Window window = isDisplayable() ? SwingUtilities.getWindowAncestor(this) : null;
    if (window == ancestorWindow) {
      return;
    }
    if (ancestorWindow != null) {
      ancestorWindow.removeComponentListener(windowListener);
    }
    ancestorWindow = window;
    if (window != null) {
      window.addComponentListener(windowListener);
    }
  }

  /** Resets every pick when the window hides; the next show redraws. */
  void onComponentHidden() {
    // Nothing to reset when the filter is default and no other selection or Optimize state is
    // pending; pendingShow then stays false and the next show does not redraw.
    if (state.equals(TradeFilter.DEFAULT) && !hasPendingWork()) {
      return;
    }
    // Selections and Optimize data are cleared before the filter is reset; the badges update now,
    // and the recount waits for the next show.
    resetOptimizer();
    state = TradeFilter.DEFAULT;
    limitController.reset();
    pendingShow = true;
    refreshCounts();
  }

  /**
   * Checks what lies outside the TradeFilter: size rules, instrument diagnostics, stop scenario,
   * Missed selection and Optimize mode.
   */
  private boolean hasPendingWork() {
    return model.getSelection().hasAnyEffect() || model.hasInstrument()
        || pickController.getScenario().isActive()
        || optimizeController.getSelection().isFromSelection() || optimizing;
  }

  /**
   * Clears the size and stop selections, the Missed selection and all Optimize data, and switches
   * Optimize off without requesting a redraw.
   */
  private void resetOptimizer() {
    model.reset();
    pickController.reset();
    optimizeController.clearSelection();
    optimizing = false;
    optimizeButton.setSelected(false);
    hoursController.setVisible(false);
    clearOptimizeData();
  }

  /** Where every control's state change lands. */
  private void applyStateChange(TradeFilter next) {
    // Null or unchanged filters are ignored. While an Optimize base exists, the keys that differ
    // are recorded as the trader's own edits, so Undo leaves them alone.
    if (next != null && !next.equals(state)) {
      if (optimizeBase != null) {
        appliedKeys.addAll(FilterAnalysis.diffKeys(state, next));
      }
      setStateAndRun(next);
    }
  }

  /**
   * Sets the filter without recording edit keys; togglePick uses this so its own applies are not
   * taken for hand edits.
   */
  private void setStateAndRun(TradeFilter next) {
    state = next;
    limitController.refresh(next);
    refreshCounts();
    onChange.run();
  }

  /**
   * hadPending is read first because resetOptimizer clears what it checks. When the filter is
   * already default but a stop or size selection was active, a recount is still requested.
   */
  private void clearPicks() {
    boolean hadPending = hasPendingWork();
    resetOptimizer();
    if (!state.equals(TradeFilter.DEFAULT)) {
      applyStateChange(TradeFilter.DEFAULT);
    } else if (hadPending) {
      refreshCounts();
      onChange.run();
    }
  }

  /** Called when the stop scenario changes, to record the trader's own edits. */
  private void recordEdit() {
    // The difference between the last seen scenario and the current one is counted as hand edits
    // only while Optimize has a base.
    WhatIfScenario now = pickController.getScenario();
    if (optimizeBase != null) {
      appliedKeys.addAll(FilterAnalysis.diffKeys(lastFilter, now));
    }
    lastFilter = now;
  }

  /**
   * Repeated calls with the same value do nothing, so the button listener and showResult cannot
   * trigger it twice.
   */
  private void setOptimizing(boolean on) {
    if (on == optimizing) {
      return;
    }
    optimizing = on;
    optimizeButton.setSelected(on);
    if (on) {
      // Records the base filter and scenario; showResult accepts a comparison only for a report
      // built from exactly these.
      optimizeBase = state;
      optimizeFilter = pickController.getScenario();
      optimizeResult = null;
      pickedOptions.clear();
      awaitingOptimize = true;
      appliedKeys.clear();
      lastFilter = optimizeFilter;
    } else {
      // Switching off while still waiting discards everything. Once a result has arrived, its data
      // and base are kept, so Undo can still back out what was applied.
      hoursController.setVisible(false);
      if (awaitingOptimize) {
        clearOptimizeData();
      } else {
        awaitingOptimize = false;
      }
    }
    refreshCounts();
    onChange.run();
  }

  /**
   * Returns an opaque token; only restoreSnapshot can read it.
   */
  public Object saveSnapshot() {
    return new Snapshot(this);
  }

  /**
   * Any object that is not a Snapshot is ignored, so a null or foreign token leaves the panel
   * unchanged.
   */
  public void restoreSnapshot(Object saved) {
    if (!(saved instanceof Snapshot)) {
      return;
    }
    Snapshot s = (Snapshot) saved;
    state = s.state;
    limitController.refresh(s.state);
    model.setSelection(s.model);
    model.setInstrumentKey(s.diagnostics);
    pickController.setScenario(s.pickFilter);
    optimizeController.setSelection(s.lastStats);
    optimizing = s.optimizing;
    optimizeButton.setSelected(s.optimizing);
    awaitingOptimize = s.pendingOptimize;
    optimizeResult = s.optimizeResult;
    pickedOptions.clear();
    pickedOptions.addAll(s.pickedOptions);
    appliedKeys.clear();
    appliedKeys.addAll(s.appliedKeys);
    // The restored scenario becomes the baseline, so restoring is not recorded as a hand edit.
    lastFilter = s.pickFilter;
    optimizeBase = s.baseState;
    optimizeFilter = s.applyBaseFilter;
    optimizedState = s.appliedState;
    optimizedFilter = s.appliedFilter;
    refreshCounts();
    onChange.run();
  }

  /** Backs out what Optimize applied, except fields the trader changed since. */
  private void undoOptimize() {
    // Everything is copied before clearOptimizeData wipes it. While Optimize is still waiting,
    // nothing was applied, so only the mode and data are cleared.
    FilterAnalysis.FilterReport taken =
        awaitingOptimize ? null : optimizeResult;
    TradeFilter baseState = optimizeBase;
    WhatIfScenario baseFilter = optimizeFilter;
    Set<String> applied = new TreeSet<>(appliedKeys);
    optimizing = false;
    optimizeButton.setSelected(false);
    hoursController.setVisible(false);
    clearOptimizeData();
    if (taken != null) {
      TradeFilter ns = state;
      WhatIfScenario ncriteria = pickController.getScenario();
      // Each top option the trader has not edited by hand is set back to its base value; stop
      // options act on the scenario, all others on the filter. For example, if Optimize removed a
      // setup and the trader then changed the grade, the setup returns and the grade stays.
      for (FilterAnalysis.FilterOption o : taken.getTopItems()) {
        if (!applied.contains(o.describe())) {
          if (o.isStopCategory()) {
            ncriteria = o.applyFilterDiff(ncriteria, baseFilter);
          } else {
            ns = o.applyDiff(ns, baseState);
          }
        }
      }
      pickController.setScenario(ncriteria);
      lastFilter = ncriteria;
      state = ns;
      limitController.refresh(ns);
    }
    refreshCounts();
    onChange.run();
  }

  /**
   * Resets every Optimize field, including the base, so applyStateChange and recordEdit stop
   * recording edit keys.
   */
  private void clearOptimizeData() {
    optimizeResult = null;
    awaitingOptimize = false;
    pickedOptions.clear();
    optimizeBase = null;
    optimizeFilter = null;
    optimizedState = null;
    optimizedFilter = null;
    appliedKeys.clear();
  }

  /** Applies the Optimize result, minus the options the trader toggled. */
  private void reapplyOptimized() {
    // Returns at once when there is no result, which covers a deferred call after Optimize was
    // cancelled.
    if (optimizeResult == null) {
      return;
    }
    // pickedOptions holds the options the trader switched off; both results start again from the
    // base, not from the current state.
    optimizedFilter = optimizeResult.applyFiltersExcept(optimizeFilter, pickedOptions);
    optimizedState = optimizeResult.applyRulesExcept(optimizeBase, pickedOptions);
    pickController.setScenario(optimizedFilter);
    // Moving lastFilter means recordEdit does not count Optimize's own scenario as a hand edit.
    lastFilter = optimizedFilter;
    state = optimizedState;
    limitController.refresh(optimizedState);
    refreshCounts();
    onChange.run();
  }

  /** True once the shown state differs from what Optimize applied. */
  private boolean isEditedAfterOptimize() {
    // After a hand edit, applied status is read from the live controls instead of from
    // pickedOptions.
    return optimizedState != null && (!optimizedState.equals(state)
        || !optimizedFilter.equals(pickController.getScenario()));
  }

  /**
   * Before any hand edit the result decides from pickedOptions. After one, an option counts as
   * applied when applying it again would not change the current filter or scenario.
   */
  private boolean isOptionApplied(FilterAnalysis.FilterOption option) {
    if (optimizeResult == null) {
      return false;
    }
    if (!isEditedAfterOptimize()) {
      return optimizeResult.isApplied(option, pickedOptions);
    }
    return option.isStopCategory()
        ? option.applyTo(pickController.getScenario()).equals(pickController.getScenario())
        : option.applyToCriteria(state).equals(state);
  }

  private boolean hasAppliedChanges() {
    // Nothing counts as applied while Optimize is still waiting or has no result.
    if (optimizeResult != null && !awaitingOptimize) {
      for (FilterAnalysis.FilterOption option : optimizeResult.getTopItems()) {
        if (isOptionApplied(option)) {
          return true;
        }
      }
    }
    return false;
  }

  /** The 1-based position of an earlier applied option of the same kind, or 0. */
  private int rankOf(FilterAnalysis.FilterOption option) {
    // Only stop options and ranked categories get a rank. The scan stops at the option itself, and
    // the first earlier applied item of the same category gives the rank: with [hour A, day B,
    // hour C] and A applied, C gets 1.
    if (optimizeResult != null && (option.isStopCategory() || option.getCategory().isRanked())) {
      List<FilterAnalysis.FilterOption> items = optimizeResult.getTopItems();
      for (int i = 0; i < items.size(); i++) {
        FilterAnalysis.FilterOption item = items.get(i);
        if (item.equals(option)) {
          break;
        }
        if (item.getCategory() == option.getCategory() && isOptionApplied(item)) {
          return i + 1;
        }
      }
    }
    return 0;
  }

  /**
   * "Remove" for an applied option, otherwise "#n" when rankOf finds an earlier applied option of
   * its kind, otherwise "Apply".
   */
  private String actionLabel(FilterAnalysis.FilterOption option) {
    if (isOptionApplied(option)) {
      return "Remove";
    }
    int rank = rankOf(option);
    return rank > 0 ? WhatIfText.hashNumberText(rank) : "Apply";
  }

  /** Maps each control an applied Optimize option points at to its 1-based rank. */
  private Map<JComponent, Integer> buildPickMap() {
    // The first applied option that points at a control sets its rank, so a later option on the
    // same control does not overwrite it; ranks are positions in the top list plus one.
    Map<JComponent, Integer> ranks = new LinkedHashMap<>();
    if (optimizeResult != null && !awaitingOptimize) {
      List<FilterAnalysis.FilterOption> items = optimizeResult.getTopItems();
      for (int i = 0; i < items.size(); i++) {
        if (isOptionApplied(items.get(i))) {
          JComponent component = componentFor(items.get(i));
          if (component != null && !ranks.containsKey(component)) {
            ranks.put(component, i + 1);
          }
        }
      }
    }
    return ranks;
  }

  /** The control an Optimize option refers to, or null. */
  private JComponent componentFor(FilterAnalysis.FilterOption option) {
    // The option value is a group key, a button index, a day number, an hour or a limit amount,
    // depending on the category.
    String value = option.getValue();
    try {
      switch (option.getCategory()) {
        case ERROR:
          return errorGroup.buttons.get(value);
        case EMOTION:
          return emotionGroup.buttons.get(value);
        case SETUP:
          return setupGroup.buttons.get(value);
        case TRIGGER:
          return triggerGroup.buttons.get(value);
        case GRADE:
          return gradeButtons[Integer.parseInt(value)];
        case SESSION:
          return sessionButtons[Integer.parseInt(value)];
        case BIAS:
          return biasButton;
        case DAY:
          // Day values go through DayOfWeek.of, so they must be 1 to 7.
          return dayButtons.get(DayOfWeek.of(Integer.parseInt(value)));
        case HOUR:
          return hourButtons.get(Integer.parseInt(value));
        case LATEST:
          return latestPicker;
        case EARLIEST:
          return earliestPicker;
        case LIMIT:
          // The limit value is parsed as a double and truncated, so "2.0" selects chip 2.
          return limitController.getChip((int) Double.parseDouble(value));
        case FULL_STOPS:
          return pickController.getDial(WhatIfScenario.Adjustment.FULL_STOPS);
        case ERROR_LOSSES:
          return pickController.getDial(WhatIfScenario.Adjustment.ERROR_LOSSES);
        default:
          return null;
      }
    } catch (RuntimeException e) {
      return null;
    }
  }

  /** Applies or removes one Optimize option. */
  private void togglePick(FilterAnalysis.FilterOption option) {
    // Ignored until an Optimize result exists.
    if (optimizeResult == null) {
      return;
    }
    // After a hand edit the option is applied to or removed from the live filter or scenario
    // directly, and pickedOptions is left alone.
    if (isEditedAfterOptimize()) {
      if (isOptionApplied(option)) {
        if (option.isStopCategory()) {
          pickController.setScenario(option.applyFilterDiff(pickController.getScenario(), optimizeFilter));
          lastFilter = pickController.getScenario();
          // The scenario is set directly, so onChange runs here; a filter change goes through
          // setStateAndRun instead.
          onChange.run();
        } else {
          setStateAndRun(option.applyDiff(state, optimizeBase));
        }
        return;
      }
      if (option.isStopCategory()) {
        pickController.setScenario(option.applyTo(pickController.getScenario()));
        lastFilter = pickController.getScenario();
        onChange.run();
      } else if (!option.applyToCriteria(state).equals(state)) {
        setStateAndRun(option.applyToCriteria(state));
      }
      return;
    }
    // Switching an applied option off adds it to pickedOptions. Switching one back on removes it
    // and also adds the entries that precedingEntries returns for it.
    if (optimizeResult.isApplied(option, pickedOptions)) {
      pickedOptions.add(option);
    } else {
      pickedOptions.remove(option);
      pickedOptions.addAll(optimizeResult.precedingEntries(option, pickedOptions));
    }
    reapplyOptimized();
  }

  private void clearSelections() {
    // Ignored without a result; otherwise all switched-off options return and the full result is
    // reapplied.
    if (optimizeResult == null) {
      return;
    }
    pickedOptions.clear();
    reapplyOptimized();
  }

  /** Copies the Optimize result as text; false when nothing was copied. */
  private boolean copyToClipboard() {
    // Needs both a shown report and an Optimize result; otherwise nothing is copied and false is
    // returned.
    ReportBuilder.Report report = this.lastResult;
    if (report != null && optimizeResult != null) {
      MissedTableModel lab = labSupplier.get();
      String text = WhatIfReport.buildReport(optimizeResult, report.getStats(),
          report.getSymbol(), lab == null ? null : lab.getTitle(),
          report.getBasis() != TradeStatistics2.FeeBasis.GROSS, ZoneId.systemDefault(), label -> {
            String r = labelFormatter.apply(label, getFont());
            return r != null && !r.isEmpty() ? r : label;
          });
      try {
        ClipboardHolder.getClipboard().setContents(new StringSelection(text), null);
        return true;
      } catch (RuntimeException e) {
        return false;
      }
    }
    return false;
  }

  /** The active stop changes as text, or null when there are none. */
  private static String describeFilters(WhatIfScenario scenario) {
    // Null for a missing or inactive scenario; otherwise each non-zero adjustment, in enum order,
    // becomes its name and percentage, joined by ", ".
    if (scenario == null || !scenario.isActive()) {
      return null;
    }
    StringBuilder out = new StringBuilder();
    for (WhatIfScenario.Adjustment kind : WhatIfScenario.Adjustment.values()) {
      if (scenario.get(kind) != 0) {
        if (out.length() > 0) {
          out.append(", ");
        }
        out.append(WhatIfText.whatStopChangesOptions[kind.ordinal()])
            .append(' ').append(WhatIfText.percentInt(scenario.get(kind)));
      }
    }
    return out.toString();
  }

  /** Called when either time-of-day slider finishes a drag. */
  private void onRangeChanged() {
    // Ignores the slider changes that showResult makes while writing values.
    if (updating) {
      return;
    }
    // Both slider values are read on every change, so the window always reflects the two current
    // positions.
    applyStateChange(state.toBuilder().minuteWindow(
        ScaleCodec.levelToMinutes(earliestPicker.getSlider().getValue()),
        ScaleCodec.levelToMinutesOrNone(latestPicker.getSlider().getValue()))
            .build());
  }

  /** Typed money as a positive number, or NaN. */
  static double parseMoney(String text) {
    // Dollar signs and outer spaces are removed first; blank input gives NaN.
    String t = text == null ? "" : text.trim().replace("$", "").trim();
    if (t.isEmpty()) {
      return Double.NaN;
    }
    try {
      // Outside comma-decimal locales commas are dropped, so "$1,234.50" gives 1234.5. The sign is
      // dropped, so "-50" gives 50; unparseable text gives NaN.
      return Math.abs(Double.parseDouble(
          LocaleNumbers.usesCommaDecimal() ? LocaleNumbers.normalize(t)
              : t.replace(",", "")));
    } catch (NumberFormatException e) {
      return Double.NaN;
    }
  }

  /** How many rows pick trades, counting a set amount as one more. */
  private int countGrades() {
    // For example, two active categories plus a set amount give 3.
    int n = WhatIfStats2.activeCategories(state).size();
    return state.hasAmount() ? n + 1 : n;
  }

  /** Updates the count on each section bar. */
  private void refreshCounts() {
    // The ten counts follow the section order; the grade section adds one for a grade, one per
    // removed tag and one for the bias toggle.
    RiskPlan model = this.model.getSelection();
    int[] counts = {
        state.getSymbols().size(),
        state.getSetups().size(),
        (state.getGrade() != TradeFilter.Grade.ALL ? 1 : 0)
            + state.getTags().size()
            + (state.isIncludeAssumed() ? 1 : 0),
        (state.getSession() != TradeFilter.Session.values()[0] ? 1 : 0)
            + (state.hasTimeWindow() ? 1 : 0) + state.getDays().size()
            + state.getHours().size(),
        state.getAccounts().size(),
        pickController.getScenario().countActive(),
        model.isSized() ? 1 : 0,
        (model.hasRisk() ? 1 : 0) + (model.isRiskNeutral() ? 1 : 0),
        state.hasAmount() ? 1 : 0,
        optimizeController.getSelection().isFromSelection()
            ? 1 + optimizeController.getSelection().getSymbols().size()
                + optimizeController.getSelection().getStrategies().size() : 0,
    };
    for (int i = 0; i < sections.size(); i++) {
      sections.get(i).setCount(counts[i]);
    }
  }

  /** Brings the clock-hour buttons to the hours in the given result. */
  private void refreshHourButtons(WhatIfStats2.Result result) {
    // Buttons are rebuilt only when the hour key set changes; otherwise the existing ones are
    // relabelled in place.
    Set<Integer> hours = result.getByHour().keySet();
    if (!hours.equals(hourButtons.keySet())) {
      hourPanel.removeAll();
      hourButtons.clear();
      for (Integer hour : hours) {
        JToggleButton button = toggleButton(null, Theme.Accent.GOLD);
        button.setName("whatIfHour:" + hour);
        // Each listener captures its own hour and reads the button's state at click time.
        button.addActionListener(e -> {
          if (!updating) {
            applyStateChange(state.toBuilder().hour(hour.intValue(), button.isSelected()).build());
          }
        });
        hourButtons.put(hour, button);
        hourPanel.add(button);
      }
      applyFont(hourPanel);
    }
    // Picked hours get a multiplication-sign suffix, or "x" when the font cannot display it.
    String times = FontSafe.displayableOr(getFont(), "\u00d7", "x");
    for (Map.Entry<Integer, JToggleButton> e : hourButtons.entrySet()) {
      boolean taken = state.getHours().contains(e.getKey());
      String text = WhatIfText.hourSummaryText(e.getKey().intValue(),
          result.getByHour().get(e.getKey()));
      // The accessible name is the text without the suffix.
      setPlainText(e.getValue(), taken
          ? text + " " + times : text);
      e.getValue().getAccessibleContext().setAccessibleName(text);
      e.getValue().setSelected(taken);
    }
  }

  /** Brings the day-of-week buttons to the days in the given result. */
  private void refreshDayButtons(WhatIfStats2.Result result) {
    Set<DayOfWeek> days = result.getByWeekday().keySet();
    if (!days.equals(dayButtons.keySet())) {
      dayPanel.removeAll();
      dayButtons.clear();
      for (DayOfWeek day : days) {
        JToggleButton button = toggleButton(null, Theme.Accent.RED);
        button.setName("whatIfDay:" + day.name());
        button.addActionListener(e -> {
          if (!updating) {
            applyStateChange(state.toBuilder().day(day, button.isSelected()).build());
          }
        });
        dayButtons.put(day, button);
        dayPanel.add(button);
      }
      applyFont(dayPanel);
    }
    for (Map.Entry<DayOfWeek, JToggleButton> entry : dayButtons.entrySet()) {
      // getValue() % 7 maps Sunday (7) to index 0 and Monday to 1, so weekdayNames starts with
      // Sunday.
      String name =
          WhatIfText.weekdayNames[entry.getKey().getValue() % 7];
      TradeStats summary = result.getByWeekday().get(entry.getKey());
      JToggleButton btn = entry.getValue();
      String spoken = WhatIfText.labelWithCounts(name, summary);
      btn.getAccessibleContext().setAccessibleName(spoken);
      // The card colours the figures green, or red when the day's P&L sum is negative.
      String text = WhatIfText.htmlCard(name, summary, Theme.toHex(palette.focus),
          Theme.toHex(palette.accentColor(
              summary.getPnlSum() < 0.0 ? Theme.Accent.RED : Theme.Accent.GREEN)));
      // Text is set only when it changed, which avoids relayout on each redraw.
      if (!text.equals(btn.getText())) {
        btn.setText(text);
      }
      btn.setSelected(state.getDays().contains(entry.getKey()));
    }
  }

  /** Shows the before-and-after fee figures next to the P&L toggle. */
  private void setRangeText(Summary.Comparison comparison) {
    // The fee note appears only when the primary figure is present; a missing counterfactual reads
    // "not available".
    if (comparison != null && comparison.getPrimary().isPresent()) {
      String arrow = FontSafe.displayableOr(rangeNote.getFont(), "\u2192", "to");
      setLabelText(rangeNote, WhatIfText.feesText(
          WhatIfText.formatMoney(comparison.getPrimary().getPrimary()), arrow,
          comparison.getCounterfactual().isPresent()
              ? WhatIfText.formatMoney(comparison.getCounterfactual().getPrimary())
              : "not available"));
      return;
    }
    setLabelText(rangeNote, (String) null);
  }

  private void setStat(JLabel label, TradeStats summary, boolean showNet) {
    // A null summary hides the label.
    setLabelText(label, summary == null ? null : WhatIfText.leaveOutSummary(summary, showNet));
  }

  private void showEmpty(String sentence) {
    // Hides the content and chart, and blanks the headline, footer note and fee note, so no stale
    // figures stay on screen.
    contentPanel.setVisible(false);
    chartPanel.setVisible(false);
    setLabelText(emptyLabel, sentence);
    setLabelText(headline, (String) null);
    setLabelText(footerNote, (String) null);
    setLabelText(rangeNote, (String) null);
  }

  /** Wraps a section body in its titled section and adds it to the grid. */
  private void addSection(int idx, JComponent component) {
    // The section description sits under the title in the muted colour.
    JLabel cues = markMuted(textLabel(WhatIfText.sectionDescriptions[idx]));
    // The refit callback needs the section it is passed to.
    WhatIfSection[] holder = new WhatIfSection[1];
    holder[0] = new WhatIfSection(ROW_KEYS[idx], WhatIfText.sectionNames[idx],
        cues, palette, scale, ROW_COLORS[idx], ROW_ICONS[idx],
        () -> {
          if (holder[0] != null) {
            refitButtons(holder[0]);
          }
        });
    component.setAlignmentX(LEFT_ALIGNMENT);
    holder[0].getBody().add(component);
    sections.add(holder[0]);
    gridPanel.add(holder[0]);
  }

  private JPanel row(JComponent... components) {
    // Stacks the components top to bottom, each aligned left.
    JPanel rower = verticalBox();
    for (JComponent component : components) {
      component.setAlignmentX(LEFT_ALIGNMENT);
      rower.add(component);
    }
    return rower;
  }

  /** A coloured label above a control. */
  private JPanel labeledRow(String text, JComponent pickers,
                            Theme.Accent accent) {
    // Scaled top gap separates consecutive labelled rows.
    JPanel stack = row(styledLabel(text, accent), pickers);
    stack.setBorder(BorderFactory.createEmptyBorder(
        Theme.zoomedSize(8, scale), 0, 0, 0));
    return stack;
  }

  private JLabel styledLabel(String text, Theme.Accent accent) {
    // The displayed text is normalized, and the accessible name keeps the raw text so copyText
    // reads it unchanged.
    JLabel label = new JLabel(Theme.normalizeLabel(text));
    label.getAccessibleContext().setAccessibleName(text);
    label.setForeground(palette.accentColor(accent));
    label.setFont(Theme.boldTrackedFont(null, scale));
    // INKED keeps the accent colour when applyColors later walks the tree.
    label.putClientProperty(INKED_KEY, Boolean.TRUE);
    label.setBorder(BorderFactory.createEmptyBorder(
        0, 0, Theme.zoomedSize(SMALL_GAP, scale), 0));
    HtmlLabels.autoFit(label, WRAP_WIDTH);
    label.getAccessibleContext().setAccessibleName(text);
    return label;
  }

  private <T extends AbstractButton> T styleButton(T button,
                                                   Theme.Accent accent) {
    // Scaled chip look in the given accent.
    return ChipButtonUI.applyChip(button, palette, accent, scale);
  }

  private JToggleButton toggleButton(String text, Theme.Accent accent) {
    return styleButton(new JToggleButton(text), accent);
  }

  private static <T extends JComponent> T leftAlign(T component) {
    component.setAlignmentX(LEFT_ALIGNMENT);
    return component;
  }

  private JPanel verticalBox() {
    JPanel panel = new JPanel();
    panel.setOpaque(false);
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    panel.setAlignmentX(LEFT_ALIGNMENT);
    return panel;
  }

  private static JLabel blankLabel() {
    // Starts with a single space; setLabelText treats that as blank and hides the label.
    return textLabel(" ");
  }

  private static JLabel textLabel(String text) {
    JLabel label = new JLabel(text);
    label.setAlignmentX(LEFT_ALIGNMENT);
    // Wraps text at WRAP_WIDTH.
    HtmlLabels.autoFit(label, WRAP_WIDTH);
    return label;
  }

  /** Stores the button's plain text and fits it to the available width. */
  private void setPlainText(AbstractButton button, String plain) {
    // The unwrapped text lives in a client property, which fitButtonText and copyText read back
    // after the shown text has become wrapped HTML.
    button.putClientProperty(PLAIN_KEY, plain);
    button.getAccessibleContext().setAccessibleName(plain);
    fitButtonText(button);
  }

  /** Rewraps every button label for the width around it. */
  private void refitButtons(Container root) {
    // Walks the tree depth first; each button goes through fitButtonText, which does nothing for
    // buttons without a stored plain text.
    for (Component child : root.getComponents()) {
      if (child instanceof AbstractButton) {
        fitButtonText((AbstractButton) child);
      }
      if (child instanceof Container) {
        refitButtons((Container) child);
      }
    }
  }

  void fitButtonText(AbstractButton button) {
    // Buttons without plain text, or without a font, keep the text they have.
    Object plain = button.getClientProperty(PLAIN_KEY);
    if (!(plain instanceof String) || button.getFont() == null) {
      return;
    }
    WhatIfSection section = (WhatIfSection) SwingUtilities.getAncestorOfClass(
        WhatIfSection.class, button);
    // Width starts from the enclosing section minus its insets and 4. Outside a section it starts
    // from the panel width, or WRAP_WIDTH before layout, minus 24.
    int available = section != null && section.getWidth() > 0
        ? section.getWidth() - section.getInsets().left
            - section.getInsets().right - 4
        : (getWidth() > 0 ? getWidth() : WRAP_WIDTH) - 24;
    // A narrower container between the button and its section limits the width.
    for (Container p = button.getParent(); p != null && p != section
        && p != this; p = p.getParent()) {
      if (p.getWidth() > 0) {
        Insets i = p.getInsets();
        int inner = p.getWidth() - i.left - i.right;
        // Flow layouts give up both horizontal gaps. For example, a 300-wide flow panel with gap 4
        // leaves 292, which wins over a section allowing 380.
        if (p.getLayout() instanceof FlowLayout) {
          inner -= 2 * ((FlowLayout) p.getLayout()).getHgap();
        }
        available = Math.min(available, inner);
      }
    }
    Insets ins = button.getInsets();
    int icon = button.getIcon() == null ? 0
        : button.getIcon().getIconWidth() + button.getIconTextGap();
    // Space that is not text: button insets, icon and gap, plus 22 and the gap for a check box or
    // 4 otherwise. Insets of 10 each side give 24, so 292 leaves 268 for text.
    int inkWidth = ins.left + ins.right + icon
        + (button instanceof JCheckBox
            ? 22 + button.getIconTextGap() : 4);
    Object compact = button.getClientProperty(PLAIN_ALT_KEY);
    // The shorter title is used only when some single word of the full one is wider than the text
    // area, since that word would otherwise split.
    if (compact instanceof String && maxWordWidth((String) plain,
        button.getFontMetrics(button.getFont())) > available - inkWidth) {
      plain = compact;
    }
    String html = HtmlWrap.wrapHtml((String) plain,
        button.getFontMetrics(button.getFont()),
        available - inkWidth);
    // Text is set only when the wrapped HTML changed, which avoids a relayout loop on resize.
    if (!html.equals(button.getText())) {
      button.setText(html);
    }
  }

  /** Width of the widest single token after splitting on whitespace only. */
  private static int maxWordWidth(String text, FontMetrics fm) {
    int widest = 0;
    // Splits on whitespace only, so hyphenated words count as one token.
    for (String word : text.split("\\s+")) {
      widest = Math.max(widest, fm.stringWidth(word));
    }
    return widest;
  }

  /** Marks a component to be painted in the muted ink. */
  static <T extends JComponent> T markMuted(T label) {
    // Returns the same component, so calls can wrap constructor arguments.
    label.putClientProperty(MUTED_KEY, Boolean.TRUE);
    return label;
  }

  /** Paints label ink: muted labels in the muted colour, the rest in the foreground. */
  private void applyColors(Component component) {
    // Labels marked INKED are skipped; other labels get the muted or the foreground colour.
    if (component instanceof JLabel
        && !Boolean.TRUE.equals(((JComponent) component).getClientProperty(INKED_KEY))) {
      component.setForeground(
          Boolean.TRUE.equals(((JComponent) component).getClientProperty(MUTED_KEY))
              ? mutedColor : foreground);
    }
    // StatCard subtrees are not entered, so their own colours stay.
    if (component instanceof Container && !(component instanceof StatCard)) {
      for (Component child : ((Container) component).getComponents()) {
        applyColors(child);
      }
    }
  }

  /** Shows the text, or hides the label when the text is blank. */
  static void setLabelText(JLabel label, String text) {
    // Null or whitespace hides the label. A hidden label keeps its old text, and the text is
    // written only when it differs from the current accessible name.
    boolean visible = text != null && !text.trim().isEmpty();
    label.setVisible(visible);
    if (visible
        && !text.equals(label.getAccessibleContext().getAccessibleName())) {
      label.setText(text);
    }
  }

  /** Applies the panel font and text field styling throughout a tree. */
  private void applyFont(Component component) {
    // Standard fonts are left alone; others become the scaled small font, keeping their style.
    if (component.getFont() != null && !Theme.isStandardFont(component.getFont())) {
      component.setFont(Theme.smallFont(scale).deriveFont(component.getFont().getStyle()));
    }
    if (component instanceof JTextField) {
      JTextField field = (JTextField) component;
      field.setBackground(palette.surface);
      field.setForeground(palette.focus);
      field.setCaretColor(palette.focus);
      field.setBorder(BorderFactory.createCompoundBorder(
          BorderFactory.createLineBorder(palette.pressed),
          BorderFactory.createEmptyBorder(Theme.zoomedSize(3, scale),
              Theme.zoomedSize(6, scale), Theme.zoomedSize(3, scale),
              Theme.zoomedSize(6, scale))));
    }
    // StatCard subtrees are not entered, as in applyColors.
    if (component instanceof Container && !(component instanceof StatCard)) {
      for (Component child : ((Container) component).getComponents()) {
        applyFont(child);
      }
    }
  }

  /** Appends the text of every visible button and label in a tree. */
  private static void appendText(Component component, StringBuilder out) {
    // A hidden component hides its whole subtree from the copy.
    if (!component.isVisible()) {
      return;
    }
    if (component instanceof AbstractButton) {
      Object plain = ((JComponent) component).getClientProperty(PLAIN_KEY);
      String named = ((AbstractButton) component).getAccessibleContext().getAccessibleName();
      // Buttons prefer their plain text, then the accessible name, then the raw text, so wrapped
      // HTML does not reach the copy.
      out.append(plain instanceof String ? plain
          : named != null ? named : ((AbstractButton) component).getText()).append('\n');
    } else if (component instanceof JLabel) {
      // Labels contribute their accessible name.
      out.append(((JLabel) component).getAccessibleContext().getAccessibleName()).append('\n');
    }
    if (component instanceof Container) {
      for (Component child : ((Container) component).getComponents()) {
        appendText(child, out);
      }
    }
  }

  /** The panel state saved and restored by saveSnapshot and restoreSnapshot. */
  private static final class Snapshot {
    /**
     * The two sets are copied; the other fields hold the references the panel had at capture time.
     */
    final TradeFilter state;
    final TradeFilter baseState;
    final TradeFilter appliedState;
    final RiskPlan model;
    final WhatIfScenario pickFilter;
    final WhatIfScenario applyBaseFilter;
    final WhatIfScenario appliedFilter;
    final WhatIfStats.Filter lastStats;
    final boolean optimizing;
    final boolean pendingOptimize;
    final FilterAnalysis.FilterReport optimizeResult;
    final Set<FilterAnalysis.FilterOption> pickedOptions;
    final Set<String> appliedKeys;
    final Object diagnostics;

    Snapshot(WhatIfPanel2 panel) {
      this.appliedKeys = new TreeSet<>(panel.appliedKeys);
      this.diagnostics = panel.model.getInstrumentKey();
      this.state = panel.state;
      this.model = panel.model.getSelection();
      this.pickFilter = panel.pickController.getScenario();
      this.lastStats = panel.optimizeController.getSelection();
      this.optimizing = panel.optimizing;
      this.pendingOptimize = panel.awaitingOptimize;
      this.optimizeResult = panel.optimizeResult;
      this.pickedOptions = new HashSet<>(panel.pickedOptions);
      this.baseState = panel.optimizeBase;
      this.applyBaseFilter = panel.optimizeFilter;
      this.appliedState = panel.optimizedState;
      this.appliedFilter = panel.optimizedFilter;
    }
  }

  /** A toggle button per value; any number of them can be picked. */
  private final class ToggleGroup extends JPanel {
    /**
     * Keyed by value in the order the last result gave; componentFor looks Optimize options up
     * here.
     */
    final Map<String, JToggleButton> buttons = new LinkedHashMap<>();
    final JPanel buttonPanel = PanelFactory.createWrapPanel(null, 4, 4);
    final Theme.Accent inkColor;
    /**
     * Starts as a no-op; the constructor assigns the real handler after all groups exist.
     */
    BiConsumer<String, Boolean> onPick = (value, on) -> {
    };

    ToggleGroup(Theme.Accent accent) {
      super(new BorderLayout());
      this.inkColor = accent;
      setOpaque(false);
      buttonPanel.setOpaque(false);
      add(buttonPanel, BorderLayout.CENTER);
    }

    void refresh(Map<String, TradeStats> values,
                 Function<String, String> label,
                 Set<String> picked) {
      // Key lists are compared in order, so a reordering rebuilds the buttons just as an added or
      // removed value does.
      if (!new ArrayList<>(values.keySet())
          .equals(new ArrayList<>(buttons.keySet()))) {
        buttonPanel.removeAll();
        buttons.clear();
        for (String value : values.keySet()) {
          JToggleButton button = toggleButton(null, inkColor);
          button.addActionListener(
              e -> {
                // Ignored while showResult writes selections.
                if (!updating) {
                  onPick.accept(value, button.isSelected());
                }
              });
          buttons.put(value, button);
          buttonPanel.add(button);
        }
        applyFont(buttonPanel);
        revalidate();
      }
      // Picked values get a multiplication-sign suffix, or "x" when the font cannot display it.
      String times = FontSafe.displayableOr(getFont(), "\u00d7", "x");
      for (Map.Entry<String, JToggleButton> e : buttons.entrySet()) {
        boolean taken = picked.contains(e.getKey());
        String text = WhatIfText.labelWithStats(label.apply(e.getKey()), values.get(e.getKey()));
        setPlainText(e.getValue(), taken
            ? text + " " + times : text);
        e.getValue().setSelected(taken);
      }
    }
  }
}

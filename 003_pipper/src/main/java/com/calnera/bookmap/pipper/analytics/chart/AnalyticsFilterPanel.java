/*
 * Builds a collapsible Swing panel that gathers Analytics filter choices and turns them into a
 * StatsFilter. The choices are period toggles, custom From/To dates, session hours, instrument
 * family chips with a search combo, and asset/setup/exit/unit boxes. buildFilter reads every
 * control afresh, and notifyChanged passes the result to the onChange consumer after each user
 * edit. Programmatic changes set the shared updating flag so listeners ignore the events they
 * cause. Search edits are stored in pending fields and applied by one invokeLater task, which is
 * dropped if generation has moved on in the meantime. Callers report results back through
 * updateStatus or updateSummary, which rewrite the status line.
 */
package com.calnera.bookmap.pipper.analytics.chart;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultButtonModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import com.calnera.bookmap.pipper.fees2.ContractSpec;
import com.calnera.bookmap.pipper.journal2.PanelFactory;
import com.calnera.bookmap.pipper.ui.FontSafe;
import com.calnera.bookmap.pipper.ui.HtmlLabels;
import com.calnera.bookmap.pipper.ui.PlaceholderComboBox;

/**
 * Collapsible Analytics filter panel: period, session, instrument and advanced
 * filters, followed by a summary status line.
 */
public final class AnalyticsFilterPanel extends JPanel {
    /**
     * Parallel to PERIOD_LABELS: the constructor pairs PERIODS[i] with PERIOD_LABELS[i], so both
     * arrays must keep the same length and order.
     */
    private static final TransactionFilter.DateRange[] PERIODS = {
            TransactionFilter.DateRange.ALL, TransactionFilter.DateRange.ONE_WEEK,
            TransactionFilter.DateRange.TWO_WEEKS, TransactionFilter.DateRange.ONE_MONTH,
            TransactionFilter.DateRange.TWO_MONTHS, TransactionFilter.DateRange.THREE_MONTHS,
            TransactionFilter.DateRange.SIX_MONTHS, TransactionFilter.DateRange.YEAR_TO_DATE};
    private static final int COMPACT_GAP = 5;

    private static final String[] PERIOD_LABELS = {"All", "1W", "2W", "1M", "2M", "3M", "6M", "YTD"};
    /**
     * Placeholder offered as the only search choice when a non-blank query finds nothing in a
     * non-empty catalog; being a String, it is neither counted as a match nor selectable as a
     * family.
     */
    private static final String NO_MATCHES_TEXT = "No matching instrument families";
    /**
     * Cap passed to catalog.search and also quoted in the empty-query search hint.
     */
    private static final int MAX_SEARCH_RESULTS = 50;

    /**
     * Colour set for accents and warnings; the panel also accepts a null palette and then falls
     * back to the foreground colour.
     */
    public static final class ColorPalette {
        public final Color accent;
        public final Color surface;
        public final Color warning;
        public final Color positive;
        public final Color neutral;

        public ColorPalette(Color accent, Color surface, Color warning, Color positive, Color neutral) {
            this.accent = accent;
            this.surface = surface;
            this.warning = warning;
            this.positive = positive;
            this.neutral = neutral;
        }
    }

    /**
     * Never below 13, because the constructor clamps it.
     */
    private final int fontSize;
    private final Color background;
    private final Color foreground;
    private final Theme theme;
    private final ColorPalette palette;
    private final Consumer<StatsFilter> onChange;

    private final JToggleButton disclosureButton = new JToggleButton();
    private final JPanel controlsBody = new JPanel();
    private final ModeSelector modePanel;
    /**
     * Current session hours, replaced by loadSession and by the ModeSelector callback; read by
     * buildFilter and updateSummary.
     */
    private SessionHours sessionFilter = SessionHours.defaults();
    /**
     * Null until loadSession runs; it receives the serialized session text whenever the session
     * has no error.
     */
    private Consumer<String> onTextChange;
    /**
     * Kept non-negative; only updateSummary reads it.
     */
    private int unknownSessionCount;
    private final JPanel instrumentRow;
    /**
     * Chip toggles keyed by group key and rebuilt with the instrument row; syncPeriodButtons uses
     * the keys to match the catalog selection.
     */
    private final Map<String, JToggleButton> instrumentButtons = new LinkedHashMap<>();
    private final JToggleButton allInstrumentsButton = new JToggleButton("All");
    private final SearchChoiceModel searchModel = new SearchChoiceModel();
    private final JComboBox<Object> searchBox = new PlaceholderComboBox<>(searchModel);
    private final JButton moreInstrumentsButton = new JButton("More instruments...");
    private final JLabel instrumentStatus = new JLabel();
    private final JComboBox<InstrumentCatalog.Category> assetBox = new PlaceholderComboBox<>();
    private final JComboBox<String> setupBox = createEditableBox("All setups");
    private final JComboBox<String> exitBox = createComboBox("All exits", "Stop", "Target", "Manual", "Unknown");
    private final JComboBox<String> unitBox = createComboBox("Points", "R · locked risk");
    /**
     * applyCatalog routes rebuilds of the setup and asset boxes through these binders rather than
     * changing the boxes directly.
     */
    private final PopupDeferrer setupBinder = new PopupDeferrer(setupBox);
    private final PopupDeferrer assetBinder = new PopupDeferrer(assetBox);
    private final DatePicker fromField;
    private final DatePicker toField;
    private final JLabel statusLabel = new JLabel("All matching trades");
    private final Map<TransactionFilter.DateRange, JToggleButton> periodButtons = new LinkedHashMap<>();
    /**
     * Applied period; it becomes CUSTOM only through a successful applyCustomRange.
     */
    private TransactionFilter.DateRange period = TransactionFilter.DateRange.ALL;
    /**
     * Last valid custom range; kept after a relative period is chosen, but buildFilter passes it
     * on only while period is CUSTOM.
     */
    private LocalDate customFrom;
    private LocalDate customTo;
    /**
     * Message from a failed Apply. While set, it overrides both status texts; choosing a period
     * button or a successful Apply clears it.
     */
    private String dateError;

    /**
     * Never null: applyCatalog substitutes an empty catalog for a null one.
     */
    private InstrumentCatalog catalog = InstrumentCatalog.fromAssets(Collections.emptyList());
    private String searchText = "";
    /**
     * True during programmatic updates; every user-facing listener returns early while it is set.
     */
    private boolean updating;
    /**
     * True while applySearch rewrites the search model and editor, so the document and action
     * listeners ignore those self-caused events.
     */
    private boolean searchUpdating;
    /**
     * Incremented by bumpGeneration; a scheduled search captures it and does nothing if it has
     * changed by the time it runs.
     */
    private long generation;
    /**
     * Identity of the single outstanding invokeLater search, or null when none is queued.
     */
    private Object pendingToken;
    private String pendingText;
    private int pendingCaret;
    private boolean pendingUseCurrent;
    /**
     * Signature of the catalog behind the current chip row; it starts null, so the first
     * applyCatalog always rebuilds the row.
     */
    private String lastSignature;

    /**
     * The date pickers and theme are created before any component that uses them. setupSearchBox
     * runs before rebuildInstrumentRow, which writes to the search editor. The asset box is filled
     * before its action listener is added, so that fill notifies nobody.
     */
    public AnalyticsFilterPanel(int fontSize, Color background, Color foreground,
                                ColorPalette palette, Consumer<StatsFilter> onChange) {
        // Example: a requested size of 11 becomes 13; a size of 16 stays 16.
        this.fontSize = Math.max(13, fontSize);
        this.background = background;
        this.foreground = foreground;
        this.palette = palette;
        this.onChange = onChange;
        this.theme = Theme.forBackground(background);
        this.fromField = new DatePicker("From", this.fontSize, background, foreground, palette);
        this.toField = new DatePicker("To", this.fontSize, background, foreground, palette);

        setName("analyticsFilterPanel");
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBackground(background);

        disclosureButton.setName("analyticsFilterDisclosure");
        disclosureButton.setHorizontalAlignment(SwingConstants.LEFT);
        disclosureButton.setFocusPainted(true);
        disclosureButton.addActionListener(e -> setExpanded(disclosureButton.isSelected()));
        add(disclosureButton);

        controlsBody.setName("analyticsFilterControlsBody");
        controlsBody.setLayout(new BoxLayout(controlsBody, BoxLayout.Y_AXIS));
        // Re-lay out the controls whenever the body is resized.
        controlsBody.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                controlsBody.revalidate();
            }
        });
        controlsBody.setBackground(background);
        controlsBody.setAlignmentX(LEFT_ALIGNMENT);
        add(controlsBody);

        JPanel periodRow = PanelFactory.createWrapPanel(background, 6, 3);
        periodRow.setName("analyticsPeriodRow");
        periodRow.add(createLabel("Period:"));
        ButtonGroup periodGroup = new ButtonGroup();
        for (int i = 0; i < PERIODS.length; i++) {
            TransactionFilter.DateRange range = PERIODS[i];
            JToggleButton button = createToggle(PERIOD_LABELS[i], "Analytics period " + PERIOD_LABELS[i]);
            button.setToolTipText(periodTooltip(range));
            // Clearing dateError lets the status line show counts again. syncPeriodButtons then
            // restyles the period toggles and the instrument chips.
            button.addActionListener(e -> {
                if (updating) return;
                dateError = null;
                period = range;
                syncPeriodButtons();
                notifyChanged();
            });
            periodGroup.add(button);
            periodButtons.put(range, button);
            periodRow.add(button);
        }
        // Matches the initial period of ALL.
        periodButtons.get(TransactionFilter.DateRange.ALL).setSelected(true);

        JLabel fromLabel = createLabel("From:");
        fromLabel.setLabelFor(fromField.getTextField());
        JLabel toLabel = createLabel("To:");
        toLabel.setLabelFor(toField.getTextField());
        periodRow.add(fromLabel);
        periodRow.add(fromField);
        periodRow.add(toLabel);
        periodRow.add(toField);
        JButton dateApply = new JButton("Apply");
        dateApply.setName("analyticsApplyDates");
        dateApply.getAccessibleContext().setAccessibleName("Apply inclusive Analytics date range");
        dateApply.addActionListener(event -> { if (!updating) applyCustomRange(); });
        periodRow.add(dateApply);
        periodRow.setAlignmentX(LEFT_ALIGNMENT);
        controlsBody.add(periodRow);
        // The accent colour falls back to the foreground colour when no palette is given.
        modePanel = new ModeSelector(this.fontSize, background, foreground,
                palette == null ? foreground : palette.accent, selected -> {
                    sessionFilter = selected;
                    // Persist the session settings only when they have no error.
                    if (onTextChange != null && selected.getError() == null) {
                        onTextChange.accept(selected.serialize());
                    }
                    // Listeners are notified even when the session has an error; only persistence
                    // is skipped.
                    notifyChanged();
                });
        modePanel.setAlignmentX(LEFT_ALIGNMENT);
        controlsBody.add(modePanel);

        instrumentRow = PanelFactory.createWrapPanel(background, 6, 3);
        instrumentRow.setName("analyticsInstrumentRow");
        moreInstrumentsButton.getAccessibleContext().setAccessibleName("More instruments");
        moreInstrumentsButton.setToolTipText("Search all available instrument families");
        // Reveals the search box, which stays hidden until this button is pressed; the row is
        // revalidated because a newly visible component changes its layout.
        moreInstrumentsButton.addActionListener(event -> {
            searchBox.setVisible(true);
            instrumentRow.revalidate();
            instrumentRow.repaint();
            searchBox.requestFocusInWindow();
        });
        setupSearchBox();
        // Starts with the empty catalog and no requested asset, so the box gets the first
        // category, if any.
        refreshAssets(null);
        rebuildInstrumentRow();
        instrumentRow.setAlignmentX(LEFT_ALIGNMENT);
        controlsBody.add(instrumentRow);

        JPanel advancedRow = PanelFactory.createWrapPanel(background, 6, 3);
        advancedRow.setName("analyticsRemainingFilters");
        addLabeledBox(advancedRow, "Asset", assetBox);
        addLabeledBox(advancedRow, "Setup", setupBox);
        addLabeledBox(advancedRow, "Exit", exitBox);
        addLabeledBox(advancedRow, "Unit", unitBox);
        // One shared listener, so programmatic changes to any of the four boxes under updating
        // send no notification.
        ActionListener notifyAction = event -> { if (!updating) notifyChanged(); };
        assetBox.addActionListener(notifyAction);
        setupBox.addActionListener(notifyAction);
        exitBox.addActionListener(notifyAction);
        unitBox.addActionListener(notifyAction);
        advancedRow.setAlignmentX(LEFT_ALIGNMENT);
        controlsBody.add(advancedRow);

        statusLabel.setName("analyticsFilterStatus");
        statusLabel.getAccessibleContext().setAccessibleName("Analytics filter availability");
        setStatusDescription("Relative periods use the latest matching trade close in ET, including Replay trades; custom dates are inclusive.");
        statusLabel.setForeground(theme.thumb);
        statusLabel.setHorizontalAlignment(SwingConstants.LEFT);
        add(statusLabel);

        // Sets the font size across the whole tree first, then the theme. The status font is set
        // afterwards so neither pass overwrites it.
        applyFontSize(this, this.fontSize);
        ThemeApplier2.apply(this, theme, this.fontSize);
        statusLabel.setFont(Theme.styledFont(11, Font.PLAIN, this.fontSize));
        // Wrap the status text at a width scaled to the font size.
        HtmlLabels.autoFit(statusLabel, this.fontSize * 56);
        // Also gives the disclosure button its first label and tooltip, which it lacks until now.
        setExpanded(true);
        syncPeriodButtons();
    }

    /**
     * Reads the current state of every control on each call; nothing is cached. The setup and exit
     * boxes go through selectedValueOrNull, so their "All …" entries become null.
     */
    public StatsFilter buildFilter() {
        InstrumentCatalog.Category asset = (InstrumentCatalog.Category) assetBox.getSelectedItem();
        StatsFilter.StatsFilterBuilder builder = StatsFilter.builder()
                .setPeriod(period)
                .setTicker(asset == null ? null : asset.key())
                .setTimeWindow(sessionFilter)
                .setTags(catalog.getSelectedNames())
                .setSetup(selectedValueOrNull(setupBox, "All setups"))
                .setExit(selectedValueOrNull(exitBox, "All exits"))
                .setRankMode(unitBox.getSelectedIndex() == 1
                        ? StatsFilter.RankMode.LOCKED_RISK_R
                        : StatsFilter.RankMode.POINTS);
        // Leftover customFrom/customTo values are ignored unless the applied period is CUSTOM.
        if (period == TransactionFilter.DateRange.CUSTOM) {
            builder.setCustomRange(customFrom, customTo);
        }
        return builder.build();
    }

    /** Loads the session filter from its serialized form and registers the
     *  session panel's text fields. */
    public void loadSession(String serialized, Consumer<String> onTextChange,
                            Consumer<JTextComponent> registerEditor) {
        // Sends no change notification; the new session reaches listeners through the next
        // buildFilter.
        sessionFilter = SessionHours.parse(serialized);
        this.onTextChange = onTextChange;
        modePanel.setSession(sessionFilter);
        modePanel.forEachTextField(registerEditor);
    }

    public void setUnknownSessionCount(int count) {
        // Negative counts become 0. The value takes effect on the next updateSummary.
        unknownSessionCount = Math.max(0, count);
    }

    @Override
    public void doLayout() {
        // The HTML fit is refreshed after the children have been laid out, so the status text
        // wraps to its new width.
        super.doLayout();
        HtmlLabels.refreshFit(statusLabel);
    }

    @Override
    public Dimension getPreferredSize() {
        // The width comes from super, but the height is recomputed after clearing BoxLayout's
        // cached sizes, so collapsing the body or rewrapping the status text changes the reported
        // height.
        Dimension pref = super.getPreferredSize();
        BoxLayout layout = (BoxLayout) getLayout();
        layout.invalidateLayout(this);
        return new Dimension(pref.width, layout.preferredLayoutSize(this).height);
    }

    /**
     * A null collection and any items that are not SymbolGroup are skipped; a null
     * savedDisplayNames goes on to applyCatalog unchanged.
     */
    public void setInstrumentSelection(Collection<?> items, Collection<String> savedDisplayNames) {
        List<SymbolCatalog.SymbolGroup> groups = new ArrayList<>();
        if (items != null) {
            for (Object item : items) {
                if (item instanceof SymbolCatalog.SymbolGroup) groups.add((SymbolCatalog.SymbolGroup) item);
            }
        }
        applyCatalog(InstrumentCatalog.fromAssets(groups), savedDisplayNames);
    }

    public void applyCatalog(InstrumentCatalog nextCatalog, Collection<String> savedDisplayNames) {
        // Runs first so that any search queued against the old catalog is discarded.
        bumpGeneration();
        updating = true;
        // Carry selected instrument families over to the matching groups of
        // the new catalog.
        Set<String> oldSelections = catalog.getSelectedKeys();
        catalog = nextCatalog == null ? InstrumentCatalog.fromAssets(Collections.emptyList()) : nextCatalog;
        Set<String> remapped = new HashSet<>();
        // Each old key selects the first new group it belongs to that has not already been
        // toggled. Example: old keys A1 and A2 both in group G toggle G once, so G stays selected
        // instead of being toggled back off.
        for (String oldKey : oldSelections) {
            for (SymbolCatalog.SymbolGroup group : catalog.getAssets()) {
                if (SymbolCatalog.belongsToGroup(group, oldKey) && remapped.add(group.getKey())) {
                    catalog.toggleSelection(group.getKey());
                    break;
                }
            }
        }
        // Copied now because the setup task may run later, when the setup popup closes.
        ArrayList<String> restored = savedDisplayNames == null ? null : new ArrayList<>(savedDisplayNames);
        setupBinder.runWhenPopupClosed(() -> runSilently(() -> setChoices(setupBox, "All setups", restored)));
        // selectedAssetId is evaluated when the deferred task runs, so whatever asset is selected
        // at that moment is kept. runSilently preserves the updating flag whenever the task runs.
        assetBinder.runWhenPopupClosed(() -> runSilently(() -> refreshAssets(selectedAssetId())));
        String signature = filterSignature();
        if (signature.equals(lastSignature)) {
            // Same instrument chips: only resync the toggle states.
            syncPeriodButtons();
        } else {
            rebuildInstrumentRow();
            lastSignature = signature;
        }
        // The session panel receives the same groups that the chips and the search use.
        modePanel.setInstruments(catalog.getAssets());
        updating = false;
    }

    /**
     * Order of precedence: a date error first, then an invalid filter, then a count of zero or
     * less, and otherwise the count with the period label. Example: 1 gives "1 trade · …" and 3
     * gives "3 trades · …".
     */
    public void updateStatus(int filteredCount) {
        StatsFilter filter = buildFilter();
        if (dateError != null) {
            HtmlLabels.updateText(statusLabel, dateError);
            statusLabel.setForeground(palette == null ? foreground : palette.warning);
        } else if (!filter.isValid()) {
            HtmlLabels.updateText(statusLabel, "Unavailable - enter valid From and To dates (mm/dd/yyyy)");
            statusLabel.setForeground(palette == null ? foreground : palette.warning);
        } else if (filteredCount <= 0) {
            HtmlLabels.updateText(statusLabel, "No matching trades — filters remain available to change");
            statusLabel.setForeground(palette == null ? foreground : palette.warning);
        } else {
            HtmlLabels.updateText(statusLabel, filteredCount + " trade" + (filteredCount == 1 ? "" : "s")
                    + " · " + filter.periodLabel());
            statusLabel.setForeground(theme.thumb);
        }
        // The accessible description is built from the label's fixed accessible name, not from the
        // new status text.
        setStatusDescription(statusLabel.getAccessibleContext().getAccessibleName()
                + ". Relative periods use the latest matching trade close in ET, including Replay trades.");
    }

    /** Shows the trade count, active filters and data coverage of the given summary. */
    public void updateSummary(TradeStatistics2.TradeSummary summary, TradeStatistics2.FeeBasis basis, String modesText) {
        // A null summary counts as zero matched trades.
        int matched = summary == null ? 0 : summary.total();
        StatsFilter filter = buildFilter();
        // Date and validity errors are worded by updateStatus so both methods report them the same
        // way.
        if (dateError != null || !filter.isValid()) {
            updateStatus(matched);
            return;
        }
        String filtersText = describeFilters(filter);
        // Example: 2 trades, modes "A / B", no filters, points and no fee basis give "2 trades ·
        // A/B · All accounts · No trade filters · Points · Gross P&L".
        StringBuilder text = new StringBuilder().append(matched).append(" trade")
                .append(matched == 1 ? "" : "s").append(" · ").append(formatModes(modesText))
                .append(" · All accounts · ").append(filtersText)
                .append(" · ").append(profitLabel(filter.getRankMode()))
                .append(" · ").append(feeBasisLabel(basis)).append(" P&L");
        if (matched == 0) {
            text.append(". No trades match these filters.");
        } else if (summary != null) {
            // How many of the matched trades carry result, dollar and stop data.
            text.append(" · Has data: result ").append(summary.outcomes().decided())
                    .append(" · dollars ").append(summary.netMetric().count())
                    .append(" · stop ").append(summary.planStats().stopOrderCount())
                    .append(" (of ").append(matched).append(')');
        }
        // Collects session keys for the groups that pass both the asset test (ticker equals the
        // group category) and the tag test. A group's own key is used when the session filter has
        // a window for it; otherwise the key is derived from its key and category. Null keys are
        // dropped, duplicates collapse, and catalog order is kept.
        Set<String> sessionTargets = new LinkedHashSet<>();
        for (SymbolCatalog.SymbolGroup group : catalog.getAssets()) {
            if ((filter.getTicker() == null || filter.getTicker().equals(group.getCategory()))
                    && (filter.getTagKeys().isEmpty()
                    || filter.getTagKeys().contains(group.getKey()))) {
                String sessionKey = sessionFilter.getWindow(group.getKey()) != null ? group.getKey()
                        : SessionHours.instrumentKeyFor(group.getKey(), group.getCategory());
                if (sessionKey != null) {
                    sessionTargets.add(sessionKey);
                }
            }
        }
        text.append(" · ").append(sessionFilter.summarize(sessionTargets));
        // Trades with an unknown session are kept only in ALL mode, so the wording follows the
        // mode.
        if (unknownSessionCount > 0) {
            text.append(" · Session unknown ").append(unknownSessionCount)
                    .append(sessionFilter.getMode() == SessionHours.SessionMode.ALL
                            ? " retained" : " excluded");
        }
        HtmlLabels.updateText(statusLabel, text.toString());
        // The warning colour needs both zero matches and a palette; otherwise the theme colour is
        // used.
        statusLabel.setForeground(matched == 0 && palette != null ? palette.warning : theme.thumb);
        // The "No trade filters" check compares against the literal returned by describeFilters,
        // so the two strings must stay identical.
        setStatusDescription(statusLabel.getAccessibleContext().getAccessibleName()
                + ("No trade filters".equals(filtersText)
                ? ". No trade filters means all dates, assets, instruments, setups, exits and sessions" : "")
                + ". Relative periods use the latest matching trade close in ET; custom dates are inclusive.");
    }

    /**
     * The tooltip is always the same help text; only the accessible description depends on the
     * argument.
     */
    private void setStatusDescription(String description) {
        statusLabel.setToolTipText(StatHelpTooltips.buildHelpHtml(
                "The summary shows which trades are included and how many have the data each view needs.",
                "No trade filters means all dates, assets, instruments, setups, exits and sessions.",
                "RTH and ETH use Session hours. Unknown entry times or schedules remain in All only.",
                "Relative periods use the latest trade close in ET, including Replay; custom dates are inclusive."));
        statusLabel.getAccessibleContext().setAccessibleDescription(description);
    }

    /**
     * Example: "A / B|C@D" becomes "A/B|C@D", then "A/B/C@D", then "A/B/C D". A null or blank
     * value gives "No modes".
     */
    private static String formatModes(String modesText) {
        if (modesText == null || modesText.isBlank()) {
            return "No modes";
        }
        return modesText.replace(" / ", "/").replace('|', '/').replace('@', ' ');
    }

    /**
     * Listed in a fixed order: period, asset, instrument tags, setup, exit, then session mode when
     * it is not ALL.
     */
    private static String describeFilters(StatsFilter filter) {
        List<String> active = new ArrayList<>();
        if (filter.getPeriod() != TransactionFilter.DateRange.ALL) {
            active.add(periodLabel(filter));
        }
        if (filter.getTicker() != null) {
            active.add(ContractSpec.categoryLabel(filter.getTicker()));
        }
        for (String value : filter.getTagMap().values()) {
            // Values that look like internal keys ('|' or '@') are shown as unclassified.
            active.add(value != null && !value.contains("|") && !value.contains("@")
                    ? value : "Unclassified instrument");
        }
        if (filter.getSetup() != null) {
            active.add("Setup " + filter.getSetup());
        }
        if (filter.getExit() != null) {
            active.add(filter.getExit() + " exit");
        }
        if (filter.getTimeWindow().getMode() != SessionHours.SessionMode.ALL) {
            active.add(filter.getTimeWindow().getMode().name());
        }
        return active.isEmpty() ? "No trade filters" : String.join(" · ", active);
    }

    /**
     * Relative periods get short codes; ALL, CUSTOM and any other value fall back to the filter's
     * own label.
     */
    private static String periodLabel(StatsFilter filter) {
        switch (filter.getPeriod()) {
            case ONE_WEEK: return "1W";
            case TWO_WEEKS: return "2W";
            case ONE_MONTH: return "1M";
            case TWO_MONTHS: return "2M";
            case THREE_MONTHS: return "3M";
            case SIX_MONTHS: return "6M";
            case TWELVE_MONTHS: return "12M";
            case YEAR_TO_DATE: return "YTD";
            default: return filter.periodLabel();
        }
    }

    private static String profitLabel(StatsFilter.RankMode rankMode) {
        return rankMode == StatsFilter.RankMode.LOCKED_RISK_R
                ? "R · locked risk" : "Points";
    }

    /**
     * A null basis, or any basis other than the two named ones, is labelled Gross.
     */
    private static String feeBasisLabel(TradeStatistics2.FeeBasis basis) {
        return basis == TradeStatistics2.FeeBasis.NET_AFTER_RESOLVED_FEES ? "Net (recorded fees)"
                : basis == TradeStatistics2.FeeBasis.NET_ESTIMATE_CURRENT_PROFILES
                ? "Estimated net using current profiles" : "Gross";
    }

    /**
     * Example: 12 assets whose top groups are k1 labelled L1 and k2 labelled L2 give
     * "12|k1=L1|k2=L2". Changes outside the top groups show up only through the total count.
     */
    private String filterSignature() {
        StringBuilder signature = new StringBuilder().append(catalog.getAssets().size());
        for (SymbolCatalog.SymbolGroup group : catalog.getTopAssets()) {
            signature.append('|').append(group.getKey()).append('=').append(group.getLabel());
        }
        return signature.toString();
    }

    private void rebuildInstrumentRow() {
        instrumentRow.removeAll();
        instrumentButtons.clear();
        instrumentRow.add(createLabel("Instrument:"));

        allInstrumentsButton.setText("All");
        styleButton(allInstrumentsButton, "All instrument families");
        // The All button object is reused across rebuilds, so its old listeners are removed first;
        // otherwise each rebuild would add another one and a click would run the handler several
        // times.
        for (ActionListener listener : allInstrumentsButton.getActionListeners()) {
            allInstrumentsButton.removeActionListener(listener);
        }
        // Clears the family selection and the search query, then notifies once.
        allInstrumentsButton.addActionListener(event -> {
            if (updating) return;
            catalog.clearSelection();
            setSearchText("");
            syncPeriodButtons();
            notifyChanged();
        });
        instrumentRow.add(allInstrumentsButton);

        List<SymbolCatalog.SymbolGroup> topAssets = catalog.getTopAssets();
        for (SymbolCatalog.SymbolGroup group : topAssets) {
            JToggleButton button = createToggle(group.getLabel(), "Instrument family " + group.getLabel());
            button.setToolTipText("Show trades for this instrument family. Individual contract names stay in your trade records.");
            // A chip click toggles, so clicking an already selected family deselects it.
            button.addActionListener(event -> {
                if (updating) return;
                selectInstrument(group);
                notifyChanged();
            });
            instrumentButtons.put(group.getKey(), button);
            instrumentRow.add(button);
        }
        // Resets the query and rebuilds the search choices from the new catalog.
        setSearchText("");
        updateSearchHint();
        instrumentStatus.setForeground(foreground);
        // The More button, search box and count appear only when some families have no chip.
        // Example: 4 chips out of 10 families gives "4/10 recent families".
        if (catalog.getAssets().size() > topAssets.size()) {
            instrumentRow.add(moreInstrumentsButton);
            instrumentRow.add(searchBox);
            instrumentStatus.setText(topAssets.size() + "/" + catalog.getAssets().size() + " recent families");
            instrumentStatus.getAccessibleContext().setAccessibleName("Showing " + topAssets.size()
                    + " of " + catalog.getAssets().size()
                    + " instrument families as recent chips; More instruments searches all authorized families");
            instrumentStatus.setToolTipText(instrumentStatus.getAccessibleContext().getAccessibleName());
            instrumentRow.add(instrumentStatus);
        }

        // The new chips start unselected; this restores their state from the catalog selection.
        syncPeriodButtons();
        applyFontSize(instrumentRow, fontSize);
        ThemeApplier2.apply((Component) instrumentRow, theme, fontSize);
        instrumentRow.revalidate();
        instrumentRow.repaint();
    }

    /**
     * Null is ignored. No notification is sent here; callers call notifyChanged themselves.
     */
    private void selectInstrument(SymbolCatalog.SymbolGroup group) {
        if (group == null) return;
        catalog.toggleSelection(group.getKey());
        syncPeriodButtons();
    }

    private void setupSearchBox() {
        searchBox.setEditable(true);
        searchBox.setMaximumRowCount(18);
        searchBox.setVisible(false);
        searchBox.setPrototypeDisplayValue("Search instrument families...");
        searchBox.getAccessibleContext().setAccessibleName("More instrument families");
        searchBox.setToolTipText("Search additional instrument families");
        Component editor = searchBox.getEditor().getEditorComponent();
        if (editor instanceof JTextComponent) {
            JTextComponent text = (JTextComponent) editor;
            text.getAccessibleContext().setAccessibleName("Search more instrument families");
            text.getDocument().addDocumentListener(new DocumentListener() {
                public void insertUpdate(DocumentEvent event) { onSearchEdited(); }
                public void removeUpdate(DocumentEvent event) { onSearchEdited(); }
                public void changedUpdate(DocumentEvent event) { onSearchEdited(); }
            });
        }
        // A pick is accepted only if that exact object is among the current choices, so stale
        // groups and the no-match text are never selected. Any other non-null value, such as typed
        // text, refreshes the search instead.
        searchBox.addActionListener(event -> {
            if (updating || searchUpdating) return;
            Object selected = searchBox.getSelectedItem();
            if (selected instanceof SymbolCatalog.SymbolGroup
                    && containsChoice((SymbolCatalog.SymbolGroup) selected)) {
                selectInstrument((SymbolCatalog.SymbolGroup) selected);
                searchBox.setVisible(false);
                notifyChanged();
            } else if (selected != null) {
                queueSearch();
            }
        });
    }

    private void onSearchEdited() {
        // isSelectingFamily skips editor changes caused by a family being selected in the model,
        // so they are not taken as a new query.
        if (updating || searchUpdating || searchModel.isSelectingFamily()) return;
        Component editor = searchBox.getEditor().getEditorComponent();
        if (!(editor instanceof JTextComponent)) return;
        JTextComponent text = (JTextComponent) editor;
        // The text and caret are captured now and applied later by runScheduledSearch.
        pendingText = text.getText();
        pendingCaret = text.getCaretPosition();
        pendingUseCurrent = false;
        scheduleSearch();
    }

    private void setSearchText(String text) {
        // Applies at once rather than deferred, with the caret at the end of the text.
        applySearch(text, text == null ? 0 : text.length());
    }

    private void queueSearch() {
        // With no typed text pending, the flag makes the queued run re-apply the current
        // searchText, which refreshes the choices.
        if (pendingText == null) pendingUseCurrent = true;
        scheduleSearch();
    }

    private void scheduleSearch() {
        // At most one invokeLater task is outstanding; later edits only overwrite pendingText, so
        // a burst of keystrokes leads to one search on the latest text.
        if (pendingToken != null) return;
        Object token = new Object();
        pendingToken = token;
        long queuedGeneration = generation;
        SwingUtilities.invokeLater(() -> runScheduledSearch(token, queuedGeneration));
    }

    private void runScheduledSearch(Object token, long queuedGeneration) {
        // A token mismatch means bumpGeneration cleared this run, so another task owns the pending
        // state.
        if (pendingToken != token) return;
        pendingToken = null;
        // The catalog has changed since this run was queued, so its query no longer applies.
        if (queuedGeneration != generation) return;
        String text = pendingText;
        int caret = pendingCaret;
        boolean useCurrent = pendingUseCurrent;
        pendingText = null;
        pendingUseCurrent = false;
        // Typed text takes precedence over re-applying the current query.
        if (text != null) {
            applySearch(text, caret);
        } else if (useCurrent) {
            applySearch(searchText, searchText.length());
        }
    }

    private void applySearch(String text, int caret) {
        String safe = text == null ? "" : text;
        // The flag is reset in finally, so an exception cannot leave the listeners muted for good.
        searchUpdating = true;
        try {
            filterInstrumentChoices(safe);
            syncEditorText(safe);
            Component editor = searchBox.getEditor().getEditorComponent();
            if (editor instanceof JTextComponent) {
                JTextComponent text2 = (JTextComponent) editor;
                // The caret is clamped to the document length. Example: caret 7 on a 4-character
                // text lands at 4.
                text2.setCaretPosition(Math.max(0, Math.min(caret, text2.getDocument().getLength())));
            }
        } finally {
            searchUpdating = false;
        }
        // Runs after the flag is reset and reads the searchText that filterInstrumentChoices just
        // stored.
        updateSearchHint();
    }

    private void syncEditorText(String text) {
        Component editor = searchBox.getEditor().getEditorComponent();
        if (!(editor instanceof JTextComponent)) return;
        JTextComponent textComponent = (JTextComponent) editor;
        String safe = text == null ? "" : text;
        // The text is written only when it differs, which avoids extra document events and a caret
        // reset.
        if (!safe.equals(textComponent.getText())) textComponent.setText(safe);
    }

    private void updateSearchHint() {
        String query = searchText;
        int matches = countSearchMatches();
        // Three cases: an empty query, no matches, or a count. Example: query "es" with 3 families
        // gives "Search “es” has 3 authorized matches".
        String text = query.isEmpty()
                ? "Search additional instrument families; showing up to " + MAX_SEARCH_RESULTS + " authorized choices"
                : matches == 0 ? "No matching instrument families for “" + query + "”; selection unchanged"
                : "Search “" + query + "” has " + matches + " authorized match" + (matches == 1 ? "" : "es");
        searchBox.getAccessibleContext().setAccessibleDescription(text);
        Component editor = searchBox.getEditor().getEditorComponent();
        if (editor instanceof JTextComponent) {
            ((JTextComponent) editor).getAccessibleContext().setAccessibleDescription(text);
        }
        searchBox.setToolTipText(text);
    }

    private void filterInstrumentChoices(String query) {
        searchText = query == null ? "" : query;
        List<?> matches = catalog.search(searchText, MAX_SEARCH_RESULTS);
        // The placeholder appears only for a non-blank query over a non-empty catalog; otherwise
        // an empty result stays empty. searchText itself is stored untrimmed.
        if (matches.isEmpty() && !catalog.getAssets().isEmpty() && !searchText.trim().isEmpty()) {
            matches = List.of(NO_MATCHES_TEXT);
        }
        searchModel.setChoices(matches, searchText);
    }

    private int countSearchMatches() {
        int matches = 0;
        for (int index = 0; index < searchModel.getSize(); index++) {
            // Only SymbolGroup entries count, so the no-match placeholder counts as zero.
            if (searchModel.getElementAt(index) instanceof SymbolCatalog.SymbolGroup) {
                matches++;
            }
        }
        return matches;
    }

    private boolean containsChoice(SymbolCatalog.SymbolGroup candidate) {
        if (candidate == null) return false;
        for (int index = 0; index < searchModel.getSize(); index++) {
            // Compares by identity, matching the exact objects placed in the model.
            if (searchModel.getElementAt(index) == candidate) return true;
        }
        return false;
    }

    /** Model for the instrument search results; flags while a family is being selected. */
    private static final class SearchChoiceModel extends AbstractListModel<Object>
            implements ComboBoxModel<Object> {
        private final List<Object> choices = new ArrayList<>();
        /**
         * Holds either typed text or a chosen SymbolGroup.
         */
        private Object selected = "";
        /**
         * True only while setSelectedItem handles a SymbolGroup.
         */
        private boolean selectingFamily;

        void setChoices(Collection<?> values, Object currentText) {
            int oldSize = choices.size();
            choices.clear();
            if (values != null) choices.addAll(values);
            selected = currentText;
            // The event covers the larger of the old and new sizes. Example: 5 old choices and 2
            // new ones report rows 0 to 4. With both sizes zero, no event is fired.
            int changedSize = Math.max(oldSize, choices.size());
            if (changedSize > 0) fireContentsChanged(this, 0, changedSize - 1);
        }

        boolean isSelectingFamily() { return selectingFamily; }

        @Override public int getSize() { return choices.size(); }
        @Override public Object getElementAt(int index) { return choices.get(index); }
        @Override public Object getSelectedItem() { return selected; }
        @Override public void setSelectedItem(Object item) {
            // Selecting the same item again does nothing and fires no event.
            if (selected == item || selected != null && selected.equals(item)) return;
            selectingFamily = item instanceof SymbolCatalog.SymbolGroup;
            try {
                selected = item;
                // An index range of -1 to -1 is the Swing combo-box signal that the selection
                // changed; the flag is reset in finally even if a listener throws.
                fireContentsChanged(this, -1, -1);
            } finally {
                selectingFamily = false;
            }
        }
    }

    private void notifyChanged() {
        // A null consumer is allowed; each call builds a fresh filter.
        if (onChange != null) onChange.accept(buildFilter());
    }

    private void setExpanded(boolean expanded) {
        // Keeps the button's state in step when the method is called directly rather than by a
        // click.
        disclosureButton.setSelected(expanded);
        disclosureButton.setText(FontSafe.disclosureLabel(disclosureButton, expanded, "Filter Trades"));
        disclosureButton.getAccessibleContext().setAccessibleName(
                (expanded ? "Collapse" : "Expand") + " Filter Trades controls");
        disclosureButton.setToolTipText((expanded ? "Hide" : "Show")
                + " filter controls; active configuration and results status remain visible.");
        controlsBody.setVisible(expanded);
        revalidate();
        repaint();
        // Revalidate the root pane so the surrounding layout picks up the new height.
        JRootPane root = SwingUtilities.getRootPane(this);
        if (root != null) root.revalidate();
    }

    /**
     * Also updates the All chip (selected exactly when no family is selected) and each family
     * chip.
     */
    private void syncPeriodButtons() {
        for (Map.Entry<TransactionFilter.DateRange, JToggleButton> entry : periodButtons.entrySet()) {
            setToggleSelected(entry.getValue(), entry.getKey() == period);
        }
        Set<String> selectedKeys = catalog.getSelectedKeys();
        setToggleSelected(allInstrumentsButton, selectedKeys.isEmpty());
        for (Map.Entry<String, JToggleButton> entry : instrumentButtons.entrySet()) {
            setToggleSelected(entry.getValue(), selectedKeys.contains(entry.getKey()));
        }
    }

    private void setToggleSelected(JToggleButton button, boolean selected) {
        // Selection is changed only when it differs, which avoids redundant events.
        if (button.isSelected() != selected) button.setSelected(selected);
        // Chip-styled buttons get their look from the theme; other buttons get an accent
        // foreground and border when selected and a palette exists.
        if (button.getUI() instanceof ChipButtonUI) {
            ThemeApplier2.apply(button, theme, fontSize);
            return;
        }
        button.setBackground(background);
        button.setForeground(selected && palette != null ? palette.accent : foreground);
        button.setBorder(BorderFactory.createLineBorder(selected && palette != null
                ? palette.accent : background));
    }

    private JToggleButton createToggle(String text, String accessibleName) {
        JToggleButton button = new JToggleButton(text);
        styleButton(button, accessibleName);
        return button;
    }

    private void styleButton(JToggleButton button, String accessibleName) {
        button.setFocusPainted(true);
        button.setOpaque(true);
        button.getAccessibleContext().setAccessibleName(accessibleName);
        if (theme != null) ThemeApplier2.apply(button, theme, fontSize);
    }

    private JLabel createLabel(String text) {
        JLabel label = new JLabel(text);
        label.setForeground(foreground);
        return label;
    }

    private void addLabeledBox(JPanel row, String label, JComboBox<?> box) {
        JLabel text = createLabel(label + ":");
        text.setLabelFor(box);
        box.getAccessibleContext().setAccessibleName(label + " filter");
        row.add(text);
        row.add(box);
    }

    private static String periodTooltip(TransactionFilter.DateRange range) {
        if (range == TransactionFilter.DateRange.ALL) {
            return "All matching trades";
        }
        return "Anchored to the latest matching trade close in ET, including Replay; not the PC clock";
    }

    /**
     * Both dates are required and From may equal To. On an error, the period and the stored dates
     * stay as they were and no notification is sent.
     */
    private void applyCustomRange() {
        LocalDate from = fromField.getDate();
        LocalDate to = toField.getDate();
        if (from == null || to == null) {
            dateError = "Unavailable - enter valid From and To dates (mm/dd/yyyy)";
        } else if (from.isAfter(to)) {
            dateError = "Unavailable - From date must be on or before To date";
        } else {
            dateError = null;
            customFrom = from;
            customTo = to;
            period = TransactionFilter.DateRange.CUSTOM;
            // CUSTOM has no toggle, and a ButtonGroup cannot be emptied by deselecting one button,
            // so the whole group is cleared through the ALL button's model.
            ButtonGroup periodGroup = ((DefaultButtonModel) periodButtons
                    .get(TransactionFilter.DateRange.ALL).getModel()).getGroup();
            if (periodGroup != null) periodGroup.clearSelection();
            syncPeriodButtons();
            notifyChanged();
            return;
        }
        HtmlLabels.updateText(statusLabel, dateError);
        statusLabel.setForeground(palette == null ? foreground : palette.warning);
        setStatusDescription(dateError + ". Applied filters are unchanged.");
    }

    /**
     * Any run already queued no longer matches the new token and generation, and a null
     * pendingToken lets the next edit queue a fresh run.
     */
    private void bumpGeneration() {
        generation++;
        pendingToken = null;
        pendingText = null;
        pendingUseCurrent = false;
    }

    @Override
    public void removeNotify() {
        bumpGeneration();
        fromField.closePopup(false);
        toField.closePopup(false);
        super.removeNotify();
    }

    private static String selectedValueOrNull(JComboBox<String> combo, String allLabel) {
        // Editable boxes are read from their editor, so text typed but not yet committed counts.
        // Example: "  Breakout " gives "Breakout", while "All setups" or any value starting with
        // "All " gives null.
        Object item = combo.isEditable() ? combo.getEditor().getItem() : combo.getSelectedItem();
        String value = item == null ? "" : item.toString().trim();
        if (value.isEmpty() || allLabel.equals(value) || value.startsWith("All ")) return null;
        return value;
    }

    private String selectedAssetId() {
        InstrumentCatalog.Category category = (InstrumentCatalog.Category) assetBox.getSelectedItem();
        return category == null ? null : category.key();
    }

    private void runSilently(Runnable task) {
        // The previous value is restored rather than false, so a call nested inside applyCatalog
        // leaves updating set.
        boolean previous = updating;
        updating = true;
        try { task.run(); } finally { updating = previous; }
    }

    /**
     * Skips the rebuild when the keys, labels and counts already match. Otherwise it reselects the
     * requested asset, or the first one when that asset is gone or null.
     */
    private void refreshAssets(String requestedAsset) {
        if (sameItems(assetBox, catalog.getCategories(),
                (left, right) -> Objects.equals(left.key(), right.key())
                        && Objects.equals(left.label(), right.label())
                        && left.count() == right.count())) return;
        assetBox.removeAllItems();
        InstrumentCatalog.Category selected = null;
        for (InstrumentCatalog.Category category : catalog.getCategories()) {
            assetBox.addItem(category);
            if (Objects.equals(requestedAsset, category.key())) selected = category;
        }
        if (selected != null) assetBox.setSelectedItem(selected);
        else if (assetBox.getItemCount() > 0) assetBox.setSelectedIndex(0);
    }

    private static JComboBox<String> createComboBox(String... values) {
        return new PlaceholderComboBox<>(values);
    }

    private static JComboBox<String> createEditableBox(String prototype) {
        // The preferred width grows to fit the widest item or the current editor text, but never
        // shrinks below the default.
        JComboBox<String> combo = new PlaceholderComboBox<String>(new String[]{prototype}) {
            @Override public Dimension getPreferredSize() {
                Dimension size = super.getPreferredSize();
                return new Dimension(Math.max(size.width, preferredBoxWidth(this)), size.height);
            }
        };
        combo.setEditable(true);
        Component editor = combo.getEditor().getEditorComponent();
        if (editor instanceof JTextComponent) {
            ((JTextComponent) editor).getAccessibleContext().setAccessibleName(prototype);
        }
        return combo;
    }

    /**
     * Adds the box and editor insets, the widest text, the widest button child and 3 pixels. It
     * returns 0 when the editor has no font, so the default width wins.
     */
    private static int preferredBoxWidth(JComboBox<String> combo) {
        Component editor = combo.getEditor().getEditorComponent();
        if (!(editor instanceof JTextComponent) || editor.getFont() == null) return 0;
        FontMetrics metrics = editor.getFontMetrics(editor.getFont());
        int text = 0;
        for (int index = 0; index < combo.getItemCount(); index++) {
            text = Math.max(text, metrics.stringWidth(String.valueOf(combo.getItemAt(index))));
        }
        Object current = combo.getEditor().getItem();
        if (current != null) text = Math.max(text, metrics.stringWidth(current.toString()));
        int arrows = 0;
        for (Component child : combo.getComponents()) {
            if (child instanceof AbstractButton) {
                arrows = Math.max(arrows, Math.max(child.getWidth(), child.getPreferredSize().width));
            }
        }
        Insets boxInsets = combo.getInsets();
        Insets editorInsets = ((JTextComponent) editor).getInsets();
        return boxInsets.left + boxInsets.right + editorInsets.left + editorInsets.right
                + text + arrows + 3;
    }

    private static void setChoices(JComboBox<String> combo, String first, Collection<String> remembered) {
        // The editor text is saved first so it survives the rebuild.
        Object current = combo.getEditor().getItem();
        List<String> choices = new ArrayList<>();
        choices.add(first);
        // Null or blank remembered values are skipped. Example: [" ", "Breakout"] gives the
        // choices "All setups" and "Breakout".
        if (remembered != null) for (String value : remembered) {
            if (value != null && !value.trim().isEmpty()) choices.add(value);
        }
        // With unchanged items, only the selection is restored and pushed back into the editor.
        if (sameItems(combo, choices, String::equals)) {
            combo.setSelectedItem(current == null ? first : current.toString());
            combo.getEditor().setItem(combo.getSelectedItem());
            return;
        }
        combo.removeAllItems();
        combo.addItem(first);
        if (remembered != null) for (String value : remembered) {
            if (value != null && !value.trim().isEmpty()) combo.addItem(value);
        }
        combo.setSelectedItem(current == null ? first : current.toString());
    }

    /** Returns true when the combo box already holds items matching the list,
     *  so an unchanged list does not rebuild the box. */
    private static <T> boolean sameItems(JComboBox<T> combo, List<T> candidate,
                                         BiPredicate<T, T> sameValue) {
        // A difference in size fails at once; otherwise items are compared in order with the given
        // predicate.
        if (combo.getItemCount() != candidate.size()) return false;
        for (int index = 0; index < candidate.size(); index++) {
            if (!sameValue.test(combo.getItemAt(index), candidate.get(index))) return false;
        }
        return true;
    }

    private static void applyFontSize(Component component, int size) {
        Font font = component.getFont();
        // Keeps each font's family and style and changes only the size, recursing through every
        // child container.
        if (font != null) component.setFont(font.deriveFont((float) size));
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                applyFontSize(child, size);
            }
        }
    }
}

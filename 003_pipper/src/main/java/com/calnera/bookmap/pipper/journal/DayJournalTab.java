/*
 * Shows the trading journal for one day, or for a week or month, for the mode chosen in the mode
 * combo (live, sim or replay), and saves what the user types. showDay sets selectedDay and
 * selectedMode, saving any pending edits first. In Day view it then queues refresh, which reads
 * the store's snapshot and the backend's day record into the rules and notes panels and updates
 * the arrows, the latest-day offer and the date picker. Edits come back through the panel listener
 * callbacks: onChanged marks the day unconfirmed, onConfirm writes a whole-day snapshot, and rule
 * and append saves run one at a time through the pendingSaves counter and a single deferred slot.
 * requestSave lets a caller wait, on the event thread, until all of that has settled or a short
 * deadline passes.
 */
package com.calnera.bookmap.pipper.journal;

import com.calnera.bookmap.pipper.analytics.chart.ChipButtonUI;
import com.calnera.bookmap.pipper.analytics.chart.ComboBoxLook;
import com.calnera.bookmap.pipper.analytics.chart.DatePicker;
import com.calnera.bookmap.pipper.analytics.chart.Theme;
import com.calnera.bookmap.pipper.analytics.chart.ThemeApplier;
import com.calnera.bookmap.pipper.journal.SnapshotMerger.BookStore;
import com.calnera.bookmap.pipper.journal.SnapshotMerger.Checkpoint;
import com.calnera.bookmap.pipper.journal.SnapshotMerger.Snapshot;
import com.calnera.bookmap.pipper.journal.SnapshotMerger.SnapshotBuilder;
import com.calnera.bookmap.pipper.journal2.PanelFactory;
import com.calnera.bookmap.pipper.ui.HoverTips;
import com.calnera.bookmap.pipper.ui.HtmlLabels;
import com.calnera.bookmap.pipper.ui.PlaceholderComboBox;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.NavigableSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * The Journal tab: a day view and a period view ({@link PeriodJournalPanel})
 * over the {@link DayJournal2} store. This class composes the controls and
 * owns the per-day save barrier.
 */
public final class DayJournalTab extends JPanel implements DayJournal.Listener, DayJournalForm.Listener {

    /**
     * Backend that supplies the default day per mode (getRulesJson), the sorted day keys used by
     * the arrows, the day record, trade notes, load and dirty state, and reset.
     */
    private final JournalBackend context;
    /** The host capability: activation, shared facts, restart and close. May
     *  be null. */
    private final JournalExporter host;
    /**
     * Holds two cards, "Day" (dayScroll) and "Period" (periodScroll). showDay picks between them
     * from the period kind.
     */
    private final CardLayout cardLayout = new CardLayout();
    private final JPanel cardPanel;
    /** The journal's state and its saves. */
    private final DayJournal2 journal;
    /** Shared styling/widget primitives. */
    private final WidgetFactory theme;

    /**
     * Index 0 is Live, 1 Sim and 2 Replay. readMode and selectDayInMode map between these indices
     * and the mode keys.
     */
    final JComboBox<String> modeCombo;

    final JLabel dateLabel;
    final JLabel statusLabel;
    final JButton prevButton;
    final JButton nextButton;
    final JButton todayButton;
    final JButton retryButton;
    final JLabel modeLabel;
    final DatePicker datePicker;
    /**
     * Read-only text that names the latest logged day. It is shown only while latestDay is
     * non-null.
     */
    final JTextArea latestLabel;
    final JButton goLatestButton;
    private final JComboBox<String> periodKind;
    private final JPanel periodCards;
    private final JPanel latestBlock;
    /**
     * Set by refresh only when the open day has no trades and a different last logged day exists.
     * null hides the whole latest-day block.
     */
    private String latestDay;
    /** The snapshot keys the open day was read against, so a change to them
     *  can reset the backend. null until the first day is shown. */
    private Set<String> lastRules;

    final DayJournal rulesPanel;
    final DayJournalForm notesPanel;
    private final PeriodJournalPanel periodPanel;
    final JScrollPane dayScroll;


    /**
     * Shown only while the backend reports its data as not loaded. It sits above the rules and
     * notes panels.
     */
    private final JPanel offNote;

    /**
     * An ISO date string. showDay replaces any other input with the backend's default day for the
     * mode.
     */
    private String selectedDay;

    /**
     * Copied from the combo at the start of each showDay, so it always matches the mode the open
     * day was read in.
     */
    private String selectedMode;

    /**
     * True while the boxes hold text the store has not confirmed. Each edit, Retry and a refused
     * day save set it, and onConfirm clears it when it starts a save. While it is true, refresh
     * and reloadIfClean keep the boxes as they are.
     */
    private boolean saveFailed;

    /**
     * True while code itself sets widgets. The combo listeners, onChanged and onConfirm return
     * early so that this programmatic change does not act like a user action.
     */
    private boolean updatingUi;


    /** A refresh asked for while this tab was hidden; it runs once shown. */
    private boolean pendingRefresh;
    /**
     * Last width the wrapping button texts were fitted to. It starts at -1 so the first real
     * resize always fits.
     */
    private int lastWidth = -1;

    // Day state
    private DayJournalData dayRecord;
    /**
     * Snapshot the open day was read against. onConfirm sends it as the expected base and builds
     * the next save on it.
     */
    private Snapshot dayState;
    /**
     * Set only when a day save ends in an outcome other than SAVED, UNCHANGED or SAVED_OVER. It
     * keeps hasPendingSave true until a later day save succeeds, so requestSave refuses meanwhile.
     */
    private boolean failedSaveFlag;
    /**
     * Set only by dispose. Once it is true, requestSave refuses and every waiter's poll finishes
     * with false.
     */
    private boolean closed;
    /**
     * Live save waiters. requestSave refuses a third one while two are pending.
     */
    private final java.util.List<SaveWaiter> pendingWaiters = new ArrayList<>();

    /**
     * Message shown by the "note" status. Trade notes, factory warnings and append errors all pass
     * through it.
     */
    private String noteText = "";

    // Day-save barrier
    private int pendingSaves;
    /**
     * One-slot queue for a rules or append save that arrived while another save was in flight. A
     * later deferral replaces an earlier one, so only the newest runs.
     */
    private Runnable deferredSave;

    /**
     * True only when the deferred save is a day-close save whose captured context sits in the
     * deferred* fields. A later onRulesSave then keeps that day-close target instead of turning it
     * into a plain replace.
     */
    private boolean hasDeferred;
    private String deferredDay;
    private String deferredMode;
    private long deferredTime;
    private long deferredCount;
    private boolean deferredFlag;

    /**
     * Builds the header, the day body and the period card in order, then reads the mode, then the
     * default day for that mode, and queues the first refresh. The mode has to be read before the
     * day, because the default day depends on it.
     */
    public DayJournalTab(JournalBackend ops, DayJournal2 store) {
        super(new BorderLayout());
        this.context = ops;
        this.host = ops.getProfile();
        this.journal = store;
        theme = new WidgetFactory(ops);
        this.periodPanel = new PeriodJournalPanel(ops, store, host, theme);
        // Hidden state holder for the view kind: 0 is Day, 1 Week and 2 Month. Everything else
        // reads the view kind from its selected index.
        this.periodKind = new PlaceholderComboBox<>(new String[]{"Day", "Week", "Month"});
        periodKind.setName("journalPeriodKind");
        periodKind.setFont(theme.bodyFont);
        // Segmented Day | Week | Month chips. The combo stays as the
        // underlying state holder; the chips drive it.
        javax.swing.ButtonGroup periodGroup = new javax.swing.ButtonGroup();
        final java.util.List<JToggleButton> periodChips = new java.util.ArrayList<>();
        for (String kind : new String[]{"Day", "Week", "Month"}) {
            JToggleButton chip = new JToggleButton(kind);
            chip.setName("journalPeriod" + kind);
            chip.getAccessibleContext().setAccessibleName(kind + " Journal");
            ChipButtonUI.applyChip(chip, theme.theme, Theme.Accent.GOLD, theme.baseSize);
            chip.setFont(theme.bodyFont);
            periodGroup.add(chip);
            periodChips.add(chip);
            // Clicking a chip only sets the combo. The combo's own listener then syncs the chips
            // and shows the day.
            chip.addActionListener(event -> periodKind.setSelectedItem(kind));
        }
        // The chips are synced before the updatingUi check, so a programmatic change such as
        // showToday's reset still moves the selected chip.
        periodKind.addActionListener(event -> {
            for (JToggleButton chip : periodChips) {
                chip.setSelected(chip.getText().equals(periodKind.getSelectedItem()));
            }
            if (updatingUi) {
                return;
            }
            showDay(selectedDay);
        });
        // Matches the combo's initial index 0, Day.
        periodChips.get(0).setSelected(true);
        periodKind.setVisible(false);
        this.cardPanel = new JPanel(cardLayout);
        // Warnings from the widget factory appear in the status label as a "note".
        theme.warningSink = message -> {
            noteText = message;
            setStatus("note");
        };
        setName("dayJournalTab");
        setFocusable(true);
        putClientProperty("lab.ownType", Boolean.TRUE);
        setBackground(theme.theme.canvas);

        // Header strip with a 1px bottom rule.
        JPanel head = PanelFactory.createWrapPanel(theme.theme.outline,
                Theme.zoomedSize(6, theme.baseSize), Theme.zoomedSize(4, theme.baseSize));
        head.setName("dayJournalHead");
        head.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, theme.theme.hover));
        modeCombo = new PlaceholderComboBox<>(new String[]{"Live", "Sim", "Replay"});
        modeCombo.setName("dayJournalMode");
        modeCombo.setFont(theme.bodyFont);
        ComboBoxLook.apply(modeCombo, theme.theme);
        HoverTips.setTipText(modeCombo, ops.getTextFor("Which trades this day's plan and review belong to. "
                        + "Live, Sim and Replay each keep their own."));
        modeCombo.getAccessibleContext().setAccessibleName("Which trades this day's plan and review belong to. "
                + "Live, Sim and Replay each keep their own.");
        // The starting mode comes from the backend path's normalized mode key. Any key other than
        // sim or replay selects Live.
        String propertyMode = EasternDates.normalizeModeKey(ops.getPath());
        modeCombo.setSelectedIndex("sim".equals(propertyMode) ? 1 : "replay".equals(propertyMode) ? 2 : 0);
        modeCombo.addActionListener(event -> {
            if (updatingUi) {
                return;
            }
            showDay(selectedDay);
        });
        modeLabel = new JLabel("Journal for:");
        modeLabel.setName("dayJournalModeLabel");
        modeLabel.setFont(theme.bodyFont);
        modeLabel.setForeground(theme.theme.labelText);
        modeLabel.setLabelFor(modeCombo);
        prevButton = theme.createPaintedButton("dayJournalPrevious", "Previous day with trades", () -> shiftDay(-1));
        nextButton = theme.createPaintedButton("dayJournalNext", "Next day with trades", () -> shiftDay(1));
        todayButton = theme.createPaintedButton("dayJournalToday", "Today", this::showToday);
        dateLabel = new JLabel();
        dateLabel.setName("dayJournalDate");
        dateLabel.setFont(Theme.altStyledFont(13, theme.baseSize));
        dateLabel.setForeground(theme.theme.focus);
        statusLabel = new JLabel(" ");
        statusLabel.setName("dayJournalStatus");
        statusLabel.setFont(theme.captionFont);
        statusLabel.setForeground(theme.theme.thumb);
        // Retry sets the dirty mark first, so that onConfirm passes its guard and resubmits the
        // whole day.
        retryButton = theme.createButton("dayJournalRetry", "Retry", null, () -> {
            saveFailed = true;
            onConfirm();
        });
        retryButton.setVisible(false);
        // The last argument supplies the picker's "today": the backend's default day for the mode
        // selected at the time it is called, parsed as an ISO date.
        datePicker = new DatePicker(
                "Journal",
                "Day",
                theme.baseSize,
                theme.theme.surface,
                theme.theme.focus,
                null,
                () -> LocalDate.parse(ops.getRulesJson(readMode()))
        );
        datePicker.setName("dayJournalDatePicker");
        ThemeApplier.applyTheme(datePicker, theme.theme);
        // A cleared picker (null date) leaves the open day as it is.
        datePicker.setDateListener(date -> {
            if (date == null) {
                return;
            }
            showDay(date.toString());
        });
        this.periodCards = PanelFactory.createWrapPanel(theme.theme.outline,
                Theme.zoomedSize(6, theme.baseSize), Theme.zoomedSize(4, theme.baseSize));
        periodCards.setName("journalPeriodCards");
        for (JToggleButton chip : periodChips) {
            periodCards.add(chip);
        }
        head.add(periodKind);
        head.add(modeLabel);
        head.add(modeCombo);
        head.add(prevButton);
        head.add(dateLabel);
        head.add(nextButton);
        head.add(todayButton);
        head.add(datePicker);
        head.add(statusLabel);
        head.add(retryButton);
        HtmlLabels.autoFit(dateLabel);
        HtmlLabels.autoFit(statusLabel);
        // The period chips and the Journal-for / date controls are two rows.
        // Their holder is height-capped to at most half the tab and the rows
        // scroll, so the body below stays reachable on a narrow window.
        PanelFactory.ScrollablePanel headContent = new PanelFactory.ScrollablePanel();
        headContent.setLayout(new BoxLayout(headContent, BoxLayout.Y_AXIS));
        headContent.setBackground(theme.theme.outline);
        headContent.add(WidgetFactory.removeMaxSize(periodCards));
        headContent.add(WidgetFactory.removeMaxSize(head));
        JScrollPane headScroll = new JScrollPane(headContent,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        headScroll.setName("dayJournalHeaderScroll");
        headScroll.setBorder(BorderFactory.createEmptyBorder());
        headScroll.getViewport().setBackground(theme.theme.outline);
        headScroll.getVerticalScrollBar().setUnitIncrement(16);
        // Caps the header at half the tab's height. For example, a 300-pixel header in a 400-pixel
        // tab gets 200 and scrolls. A 1-pixel tab gives avail / 2 = 0, and Math.max raises that to
        // 1.
        JPanel headHolder = new JPanel(new BorderLayout()) {
            @Override
            public Dimension getPreferredSize() {
                Dimension full = headContent.getPreferredSize();
                int avail = DayJournalTab.this.getHeight();
                // Cap at half the tab's height. getHeight() is 0 before
                // layout, so fall back to the natural height.
                return new Dimension(full.width,
                        avail > 0 ? Math.max(1, Math.min(full.height, avail / 2)) : full.height);
            }
        };
        headHolder.setName("dayJournalHeaderHolder");
        headHolder.setOpaque(false);
        headHolder.add(headScroll, BorderLayout.CENTER);
        add(headHolder, BorderLayout.NORTH);

        PanelFactory.ScrollablePanel body = new PanelFactory.ScrollablePanel();
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        body.setName("dayJournalBody");
        body.setBackground(theme.theme.canvas);
        body.setBorder(BorderFactory.createEmptyBorder(Theme.zoomedSize(10, theme.baseSize),
                Theme.zoomedSize(10, theme.baseSize), Theme.zoomedSize(10, theme.baseSize),
                Theme.zoomedSize(10, theme.baseSize)));
        latestBlock = theme.createFlowPanel("dayJournalLatestBlock");
        latestLabel = theme.createReadOnlyText("dayJournalLatest", "", theme.theme.labelText);
        goLatestButton = theme.createButton("dayJournalGoLatest", "Go to that day", null, () -> {
            if (latestDay != null) {
                showDay(latestDay);
            }
        });
        latestBlock.add(latestLabel);
        latestBlock.add(goLatestButton);
        body.add(WidgetFactory.removeMaxSize(latestBlock));
        offNote = theme.createPanel("dayJournalOffNote");
        offNote.add(WidgetFactory.removeMaxSize(theme.createReadOnlyText("dayJournalOffText",
                "Planning and review tools are off (Settings > Trade Log).", theme.theme.thumb)));
        rulesPanel = new DayJournal(theme, this);
        notesPanel = new DayJournalForm(theme, this);
        body.add(WidgetFactory.removeMaxSize(offNote));
        {
            body.add(WidgetFactory.removeMaxSize(rulesPanel.planPanel));
            body.add(Box.createVerticalStrut(Theme.zoomedSize(12, theme.baseSize)));
            body.add(WidgetFactory.removeMaxSize(notesPanel.root));
        }
        this.dayScroll = new JScrollPane(body,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        dayScroll.setName("dayJournalScroll");
        dayScroll.getVerticalScrollBar().setUnitIncrement(16);
        dayScroll.setBorder(BorderFactory.createEmptyBorder());
        dayScroll.getViewport().setBackground(theme.theme.canvas);
        JScrollPane periodScroll = new JScrollPane(periodPanel,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        periodScroll.setName("periodJournalScroll");
        periodScroll.setBorder(BorderFactory.createEmptyBorder());
        periodScroll.getVerticalScrollBar().setUnitIncrement(16);
        periodScroll.getViewport().setBackground(theme.theme.canvas);
        cardPanel.add(dayScroll, "Day");
        cardPanel.add(periodScroll, "Period");
        add(cardPanel, BorderLayout.CENTER);

        // Keep the wrapping areas in step with the viewport width.
        dayScroll.getViewport().addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // The fitted width is the viewport less a zoomed 48-unit margin. Non-positive
                // widths, seen before layout, and unchanged widths are skipped, so a resize that
                // keeps the width does not re-fit the buttons.
                int width = dayScroll.getViewport().getWidth() - Theme.zoomedSize(48, theme.baseSize);
                if (width <= 0 || width == lastWidth) {
                    return;
                }
                lastWidth = width;
                WidgetFactory.fitButtonTexts(body, width);
                WidgetFactory.fitButtonTexts(head, width);
            }
        });

        selectedMode = readMode();
        selectedDay = ops.getRulesJson(selectedMode);
        // Waits until the store has refreshed before it fills the boxes.
        store.runAfterRefresh(this::refresh);

        // Pause the host while hidden, and run a refresh that waited for this
        // tab to be shown.
        addHierarchyListener(e -> {
            // Only changes in on-screen state matter. Moves and resizes also fire hierarchy
            // events, and those are ignored.
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) == 0) {
                return;
            }
            if (host != null) {
                if (isShowing()) {
                    host.resume();
                } else {
                    host.suspend();
                }
            }
            // Runs the refresh that onShown put off while the tab was hidden.
            if (isShowing() && pendingRefresh) {
                onShown();
            }
        });
    }

    /** Ask the host for the facts of a period. A no-op without a host. */
    public void fetchRules(PeriodScope scope, java.util.function.Consumer<FactSnapshot> sink) {
        if (host != null) {
            host.start(scope, sink);
        }
    }

    /**
     * Returns the period chips only while both the tab and the chip row are on screen, and null
     * otherwise.
     */
    public Component getActiveComponent() {
        return isShowing() && periodCards.isShowing() ? periodCards : null;
    }

    /** Restart the host, if there is one. */
    public void notifyHost() {
        if (host != null) {
            host.restart();
        }
    }

    /**
     * Loops over a copy because each finish removes its waiter from pendingWaiters. Every waiter
     * still open is told false before the period panel is detached and the host is closed.
     */
    public void dispose() {
        closed = true;
        for (SaveWaiter waiter : new ArrayList<>(pendingWaiters)) {
            waiter.finish(false);
        }
        periodPanel.detach();
        if (host != null) {
            host.close();
        }
    }

    /** The mode key of the entry selected in the mode combo. */
    String readMode() {
        // Any index other than 1 or 2, including -1 for no selection, reads as "live".
        int i = modeCombo.getSelectedIndex();
        return i == 1 ? "sim" : i == 2 ? "replay" : "live";
    }

    public String getSelectedDay() {
        return selectedDay;
    }

    public String getSelectedMode() {
        return selectedMode;
    }

    /** Pick the mode by value, then the day. This has to set the combo before
     *  showing the day: selectedMode is read from it. */
    public void selectDayInMode(String ymd, String mode) {
        updatingUi = true;
        try {
            modeCombo.setSelectedIndex("sim".equals(mode) ? 1 : "replay".equals(mode) ? 2 : 0);
        } finally {
            updatingUi = false;
        }
        showDay(ymd);
    }

    /**
     * Resets the view kind to Day without showing anything yet, then shows the backend's default
     * day for the selected mode.
     */
    public void showToday() {
        updatingUi = true;
        try {
            periodKind.setSelectedIndex(0);
        } finally {
            updatingUi = false;
        }
        showDay(context.getRulesJson(readMode()));
    }

    /**
     * @param arrows -1 (back) or +1 (forward)
     */
    private void shiftDay(int arrows) {
        if (periodKind.getSelectedIndex() != 0) {
            LocalDate current = LocalDate.parse(selectedDay);
            showDay((periodKind.getSelectedIndex() == 1 ? current.plusWeeks(arrows) : current.plusMonths(arrows)).toString());
            return;
        }
        NavigableSet<String> days = context.getSortedKeys(readMode());
        String next = arrows < 0 ? SortedNeighbors.lowerNeighbor(days, selectedDay)
                : SortedNeighbors.higherNeighbor(days, selectedDay);
        if (next != null) {
            showDay(next);
        }
    }

    /**
     * Saves pending edits first, while selectedDay and selectedMode still name the old day, so
     * those edits are stored under it. The arrow captions follow the view kind.
     */
    void showDay(String ymd) {
        cancelEdits();
        selectedMode = readMode();
        String requested = ymd;
        selectedDay = EasternDates.isIsoDate(requested)
                ? requested : context.getRulesJson(selectedMode);
        int period = periodKind.getSelectedIndex();
        WidgetFactory.setButtonText(prevButton, period == 1 ? "Previous week"
                : period == 2 ? "Previous month" : "Previous day with trades");
        WidgetFactory.setButtonText(nextButton, period == 1 ? "Next week"
                : period == 2 ? "Next month" : "Next day with trades");
        if (periodKind.getSelectedIndex() != 0) {
            cardLayout.show(cardPanel, "Period");
            periodPanel.setPeriod(periodKind.getSelectedIndex() == 1 ? "week" : "month", selectedDay, selectedMode);
            PeriodScope scope = new PeriodScope(periodKind.getSelectedIndex() == 1 ? "week" : "month",
                    LocalDate.parse(selectedDay), selectedMode);
            // Shows the day before scope.end as the last day of the range.
            dateLabel.setText(scope.start + " — " + scope.end.minusDays(1) + " ET");
            datePicker.setDate(LocalDate.parse(selectedDay));
            prevButton.setEnabled(true);
            nextButton.setEnabled(true);
            // Both arrows always work in a period; clear the day view's reasons.
            HoverTips.setTipText(prevButton, (String) null);
            HoverTips.setTipText(nextButton, (String) null);
        } else {
            cardLayout.show(cardPanel, "Day");
            journal.runAfterRefresh(this::refresh);
        }
    }

    /** Re-load the selected day from the store into the boxes. */
    public void refresh() {
        if (periodKind.getSelectedIndex() != 0) { periodPanel.reloadPeriod(); return; }
        // Unsaved edits in the boxes would be overwritten; leave them.
        if (saveFailed) {
            return;
        }
        updatingUi = true;
        try {
        BookStore book = journal.getState();
        dayRecord = DayJournalData.from(context.createDay(selectedDay, selectedMode));
        Snapshot dayA = book.snapshotFor(selectedDay, selectedMode);
        dayState = dayA;
        boolean dataReady = context.isLoaded();
        // Live means the open day is the backend's default day for the mode. In replay it also
        // requires context.isOpen().
        boolean live = selectedDay.equals(context.getRulesJson(selectedMode))
                && (!"replay".equals(selectedMode) || context.isOpen());

        dateLabel.setText(JournalText.formatDate(selectedDay));
        dateLabel.getAccessibleContext().setAccessibleName(JournalText.formatDate(selectedDay));

        // The previous snapshot of the same mode goes to the rules panel next to the open day's
        // own.
        Snapshot earlier = book.findPreviousSnapshot(selectedDay, selectedMode);
        rulesPanel.showDay(book, selectedDay, selectedMode, dayA, earlier,
                dayRecord.firstTime, dataReady, live);
        notesPanel.bind(book, dayRecord, dayA, dataReady, context.isDirtyFor(selectedMode));
        // Re-checks the notes against the current focus text, which rulesPanel.showDay has just
        // set.
        notesPanel.refreshGaps(rulesPanel.focusArea.getText());


        NavigableSet<String> logged = context.getSortedKeys(selectedMode);
        // Each arrow is enabled only when a logged day exists on that side. A disabled arrow gets
        // a tooltip saying why.
        boolean hadEarlier = SortedNeighbors.lowerNeighbor(logged, selectedDay) != null;
        boolean hadLater = SortedNeighbors.higherNeighbor(logged, selectedDay) != null;
        prevButton.setEnabled(hadEarlier);
        nextButton.setEnabled(hadLater);
        HoverTips.setTipText(prevButton, hadEarlier ? null : JournalText.describeNoEarlierDay(selectedMode));
        HoverTips.setTipText(nextButton, hadLater ? null : JournalText.describeNoLaterDay(selectedMode));

        // Offer the latest day with trades when the open day has none.
        latestDay = dayRecord.tradeCount == 0
                ? SortedNeighbors.lastIfNotEqual(logged, selectedDay) : null;
        theme.setAreaText(latestLabel, latestDay == null ? ""
                : JournalText.describeLatestTradingDay(selectedMode, latestDay));
        latestBlock.setVisible(latestDay != null);
        latestLabel.setVisible(latestDay != null);
        goLatestButton.setVisible(latestDay != null);
        datePicker.setDate(LocalDate.parse(selectedDay));

        // Runs after the panels are filled, so a reset sees the newly read set of keys.
        trackRules(book);

            offNote.setVisible(!dataReady);
            WidgetFactory.installNeutralClick(this, this);
            revalidate();
            repaint();
        } finally {
            updatingUi = false;
        }
    }

    /** Reload the open day now, or once this tab is shown. */
    public void onShown() {
        if (!isShowing()) {
            pendingRefresh = true;
            return;
        }
        pendingRefresh = false;
        journal.runAfterRefresh(this::refresh);
    }

    /** Save pending edits: the period view, the rules box, and the open day
     *  if it has unsaved changes. */
    public void cancelEdits() {
        periodPanel.saveDraft();
        rulesPanel.saveIfChanged();
        if (!saveFailed) {
            return;
        }
        onConfirm();
    }

    /**
     * True for the day's unconfirmed text or the period panel's unsaved changes. Deferred or
     * in-flight rule saves are not counted here.
     */
    public boolean isDirty() {
        return saveFailed
                || periodPanel.hasUnsavedChanges();
    }

    /** Wait until this screen has no unfinished journal or period save, or a
     *  short UI deadline expires. */
    public void requestSave(long deadlineMs, java.util.function.Consumer<Boolean> done) {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Journal save barrier requires EDT");
        }
        if (closed || journal.isClosed() || hasPendingSave() || pendingWaiters.size() >= 2) {
            done.accept(false);
            return;
        }
        SaveWaiter waiter =
                new SaveWaiter(deadlineMs, done, journal.getErrorCount());
        pendingWaiters.add(waiter);
        try {
            cancelEdits();
            if (!journal.isLoaded()) {
                journal.runAfterRefresh(() -> {
                });
            }
            waiter.poll();
        } catch (Throwable error) {
            waiter.finish(false);
        }
    }

    @Override
    public void onChanged() {
        if (updatingUi) {
            return;
        }
        // Any keystroke means text the store has not confirmed yet.
        saveFailed = true;
        notesPanel.refreshGaps(rulesPanel.focusArea.getText());
    }

    /**
     * Reset the backend when the set of enabled snapshot keys changes, except
     * when the first day read has an empty set.
     */
    private void trackRules(BookStore book) {
        Set<String> keys = book.enabledSnapshotKeys();
        if (keys.equals(lastRules)) {
            return;
        }
        boolean first = lastRules == null;
        lastRules = keys;
        if (first && keys.isEmpty()) {
            return;
        }
        context.reset();
    }

    @Override
    public void onConfirm() {
        if (!saveFailed || updatingUi) {
            return;
        }
        boolean dataReady = context.isLoaded();
        SnapshotBuilder builder = dayState == null
                ? Snapshot.builder(selectedDay, selectedMode) : dayState.toBuilder();
        rulesPanel.writeTo(builder, dataReady);
        notesPanel.writeTo(builder, dataReady);
        builder.setItems(dayRecord == null ? new ArrayList<>() : dayRecord.entries);
        saveFailed = false;
        setStatus("saving");
        Snapshot desired = builder.build();
        Snapshot expected = dayState;
        journal.saveEntryRevision(
                expected, desired, System.currentTimeMillis(), outcome -> {
                    if (outcome == DayJournal2.Outcome.SAVED
                            || outcome == DayJournal2.Outcome.SAVED_OVER) {
                        // After a successful save, the stored snapshot becomes the new base.
                        // Without this, the next save would be compared against the pre-save
                        // snapshot.
                        // A save that finishes after another day was opened leaves that day's base.
                        if (java.util.Objects.equals(desired.code, selectedDay)
                                && java.util.Objects.equals(desired.url, selectedMode)) {
                            dayState = journal.getState()
                                    .snapshotFor(desired.code, desired.url);
                        }
                        trackRules(journal.getState());
                    }
                    handleSaveResult(outcome);
                });
    }

    /**
     * SAVED, UNCHANGED and SAVED_OVER clear the failure mark. Any other outcome marks the day
     * dirty and refused, which keeps the typed text through later refreshes.
     */
    private void handleSaveResult(DayJournal2.Outcome outcome) {
        if (outcome == DayJournal2.Outcome.SAVED
                || outcome == DayJournal2.Outcome.UNCHANGED
                || outcome == DayJournal2.Outcome.SAVED_OVER) {
            failedSaveFlag = false;
            setStatus(outcome == DayJournal2.Outcome.SAVED ? "saved"
                    : outcome == DayJournal2.Outcome.SAVED_OVER ? "over" : "");
        } else {
            saveFailed = true;
            failedSaveFlag = true;
            setStatus(outcome == DayJournal2.Outcome.FULL ? "full" : "failed");
        }
    }

    /**
     * Maps a status key to the label text. An unknown key, including "", shows a single space.
     * Only "failed" and "full" turn the label red, and only "failed" offers Retry.
     */
    private void setStatus(String status) {
        String message = switch (status) {
            case "saving" -> "Saving...";
            case "saved" -> "Saved";
            case "over" -> "Saved. This day was also changed in another window; "
                    + "your entries were kept.";
            case "note" -> noteText;
            case "full" -> "Could not save: the Journal file is full.";
            case "failed" -> "Could not save.";
            default -> " ";
        };
        statusLabel.setText(message);
        boolean error = "failed".equals(status) || "full".equals(status);
        statusLabel.setForeground(error ? theme.theme.accentColor(Theme.Accent.RED)
                : theme.theme.thumb);
        retryButton.setVisible("failed".equals(status));
    }

    @Override
    public void onRulesSave(java.util.List<String> items, int revision) {
        if (pendingSaves > 0) {
            if (hasDeferred) {
                String ymd = deferredDay;
                String mode = deferredMode;
                long editMillis = deferredTime;
                long count = deferredCount;
                boolean hadDirty = deferredFlag;
                storeDeferred(() -> saveRulesFor(items, rulesPanel.revision,
                        ymd, mode, editMillis, count, hadDirty));
            } else {
                storeDeferred(() -> onRulesSave(items, rulesPanel.revision));
            }
            return;
        }
        pendingSaves++;
        setStatus("saving");
        journal.replaceIfGeneration(items, revision, System.currentTimeMillis(),
                outcome -> finishRulesSave(outcome, items, revision, false));
    }

    @Override
    public void onRulesEdit(java.util.List<String> items, int revision) {
        String ymd = selectedDay;
        String mode = selectedMode;
        long editMillis = System.currentTimeMillis();
        long count = context.getLastModified();
        boolean hadDirty = context.isDirtyFor(mode);
        cancelEdits();
        if (pendingSaves > 0) {
            storeDeferred(() -> saveRulesFor(items, rulesPanel.revision,
                    ymd, mode, editMillis, count, hadDirty));
            hasDeferred = true;
            deferredDay = ymd;
            deferredMode = mode;
            deferredTime = editMillis;
            deferredCount = count;
            deferredFlag = hadDirty;
            return;
        }
        saveRulesFor(items, revision, ymd, mode, editMillis, count, hadDirty);
    }

    /**
     * Every call raises pendingSaves. Its finishRulesSave lowers it again through takeDeferred.
     */
    private void saveRulesFor(java.util.List<String> items, int revision,
                              String ymd, String mode, long editMillis,
                              long count, boolean hadDirty) {
        pendingSaves++;
        setStatus("saving");
        journal.recordDayClose(items, revision, ymd, mode, editMillis, count,
                hadDirty, outcome -> finishRulesSave(outcome, items, revision, true));
    }

    private void storeDeferred(Runnable run) {
        deferredSave = run;
    }

    /**
     * Lowers the in-flight count, never below zero, and releases the deferred save only when the
     * count reaches zero. Example: with two saves in flight, the first finish leaves 1 and returns
     * null, and the second leaves 0 and returns the deferred save.
     */
    private Runnable takeDeferred() {
        pendingSaves = Math.max(0, pendingSaves - 1);
        if (pendingSaves != 0) {
            return null;
        }
        Runnable next = deferredSave;
        deferredSave = null;
        hasDeferred = false;
        return next;
    }

    /**
     * STALE hands the store's baseline count to the rules panel and drops any deferred save,
     * including the one just taken. Any other failure shows a note and keeps the rules in the box.
     * Success records the sanitized rules with a revision chosen below. A waiting deferred save
     * then runs instead of the reload.
     */
    private void finishRulesSave(DayJournal2.Outcome outcome,
                                 java.util.List<String> submitted,
                                 int savedRevision, boolean accepted) {
        Runnable next = takeDeferred();
        Checkpoint baseline = journal.getState().baseline;
        if (outcome == DayJournal2.Outcome.STALE) {
            rulesPanel.onExternalChange(baseline.count);
            deferredSave = null;
            hasDeferred = false;
            setStatus("");
            return;
        }
        if (outcome != DayJournal2.Outcome.SAVED
                && outcome != DayJournal2.Outcome.UNCHANGED) {
            rulesPanel.showNote(outcome == DayJournal2.Outcome.FULL
                    ? "Could not save: the Journal file is full."
                    : "These rules were not saved. They stay here; "
                            + "leaving the box saves them again.");
            setStatus("");
        } else {
            // Example: a plain replace of revision 4 that returns SAVED records 5. Otherwise, if
            // the stored tags equal what was sent, the baseline count is used, and if not, the
            // panel's current revision is kept.
            int accepted_revision;
            if (!accepted && outcome == DayJournal2.Outcome.SAVED) {
                accepted_revision = savedRevision + 1;
            } else if (baseline.tags.equals(SnapshotMerger.sanitizeList(submitted))) {
                accepted_revision = baseline.count;
            } else {
                accepted_revision = rulesPanel.revision;
            }
            rulesPanel.setSavedRules(
                    SnapshotMerger.sanitizeList(submitted), accepted_revision);
            setStatus(outcome == DayJournal2.Outcome.SAVED ? "saved" : "");
        }
        if (next != null) {
            next.run();
            return;
        }
        if (outcome == DayJournal2.Outcome.SAVED) {
            reloadIfClean();
        }
    }

    /**
     * Ends an append save. OVER_LIMIT, FULL, FAILED and CLOSED each show their message as a note.
     * A successful save runs any deferred save, or else reloads after SAVED.
     */
    private void finishNoteSave(DayJournal2.Outcome outcome) {
        Runnable next = takeDeferred();
        if (outcome == DayJournal2.Outcome.OVER_LIMIT
                || outcome == DayJournal2.Outcome.FULL
                || outcome == DayJournal2.Outcome.FAILED
                || outcome == DayJournal2.Outcome.CLOSED) {
            noteText = outcome == DayJournal2.Outcome.OVER_LIMIT
                    ? "Over the limit: at most 20 rules of 300 characters. "
                            + "Not saved yet."
                    : outcome == DayJournal2.Outcome.FULL
                            ? "Could not save: the Journal file is full."
                            : "These rules were not saved. They stay here; "
                                    + "leaving the box saves them again.";
            setStatus("note");
        } else {
            setStatus(outcome == DayJournal2.Outcome.SAVED ? "saved" : "");
        }
        if (next != null) {
            next.run();
            return;
        }
        if (outcome == DayJournal2.Outcome.SAVED) {
            reloadIfClean();
        }
    }

    @Override
    public void openTrade(String id) {
        // Save pending edits before showing the trade's note.
        cancelEdits();
        String existing = context.getNote(selectedDay, id);
        if (existing == null) {
            return;
        }
        noteText = existing;
        setStatus("note");
    }

    /** True while a save was refused by the store and not yet retried. */
    public boolean hasPendingSave() {
        return failedSaveFlag || rulesPanel.hasBlockedChanges()
                || periodPanel.hasSaveFailure();
    }

    @Override
    public void applyToRules(String text) {
        String body = text == null ? "" : text;
        java.util.List<String> tags = java.util.Arrays.asList(body.split("\r?\n"));
        if (DayJournal.parseRules(text).isEmpty()) {
            return;
        }
        // Save pending edits first: the append below rebuilds the day from
        // the store.
        cancelEdits();
        if (pendingSaves > 0) {
            storeDeferred(() -> applyToRules(text));
            hasDeferred = false;
            return;
        }

        pendingSaves++;
        setStatus("saving");
        journal.appendItems(
                tags, System.currentTimeMillis(), this::finishNoteSave);
    }

    /** Re-read the open day from the store unless the user is editing it. */
    private void reloadIfClean() {
        if (saveFailed) {
            return;
        }
        refresh();
    }

    /**
     * Polls the save state every 20 ms on a Swing timer until the state settles, fails or times
     * out, then reports once. The timeout is clamped to 1 to 2000 ms: 5000 becomes 2000, and 0 or
     * a negative value becomes 1.
     */
    private final class SaveWaiter {
        private final long deadline;
        private final long dayStamp;
        private final Timer timer;
        private java.util.function.Consumer<Boolean> done;

        SaveWaiter(long timeout, java.util.function.Consumer<Boolean> done, long dayStamp) {
            this.deadline = System.nanoTime()
                    + java.util.concurrent.TimeUnit.MILLISECONDS.toNanos(
                    Math.max(1L, Math.min(2000L, timeout)));
            this.dayStamp = dayStamp;
            this.done = done;
            this.timer = new Timer(20, event -> poll());
        }

        /**
         * Failure checks come first, then the settled test, then the deadline. So a new store
         * error or a refused save is reported as false even when the deadline is still open. The
         * timer starts on the first poll that cannot decide yet.
         */
        void poll() {
            if (done == null) {
                return;
            }
            if (closed || journal.isClosed() || hasPendingSave()
                    || journal.getErrorCount() != dayStamp) {
                finish(false);
                return;
            }
            if (!isDirty() && pendingSaves == 0 && deferredSave == null
                    && journal.isLoaded() && journal.isIdle()) {
                finish(true);
                return;
            }
            if (System.nanoTime() >= deadline) {
                finish(false);
                return;
            }
            if (!timer.isRunning()) {
                timer.start();
            }
        }

        /**
         * Reports only once: clearing done makes any later call return. Exceptions thrown by the
         * callback are caught, so the timer has already stopped and the waiter has already left
         * the list.
         */
        void finish(boolean settled) {
            java.util.function.Consumer<Boolean> callback = done;
            if (callback == null) {
                return;
            }
            done = null;
            timer.stop();
            pendingWaiters.remove(this);
            try {
                callback.accept(settled);
            } catch (Throwable ignored) {
            }
        }
    }

}

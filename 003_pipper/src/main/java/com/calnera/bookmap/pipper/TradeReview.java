/*
 * Runs the Trade Log's Review tab: a month grid built from the store's day positions, a rail of
 * the picked day's trades, and a scrolled editor for the selected trade. Control flows pickDay →
 * refresh → select → fill. Every edit goes through save or saveTags, which write comma-led JSON
 * fields with store.update and then call refresh. Refresh reloads the trade maps from the store
 * and selects the same trade again by id. Two flags are shared across these methods: filling keeps
 * widget listeners from saving while fill sets them, and loading marks rail selections made by
 * code. openedScores and openedId keep the scores from when the trade was opened, for Undo.
 */
package com.calnera.bookmap.pipper;

import com.calnera.bookmap.pipper.calendar.DayCellFactory;
import com.calnera.bookmap.pipper.calendar.DayStats;
import com.calnera.bookmap.pipper.calendar.MarkerPainter;
import com.calnera.bookmap.pipper.calendar.OrderedLabel;
import com.calnera.bookmap.pipper.calendar.Theme;
import com.calnera.bookmap.pipper.calendar.TradeMarkFlags;
import com.calnera.bookmap.pipper.calendar.TradePosition;
import com.calnera.bookmap.pipper.calendar.TradeRailPanel;
import com.calnera.bookmap.pipper.calendar.TradeRow;
import com.calnera.bookmap.pipper.capture.CaptureRecord;
import com.calnera.bookmap.pipper.categories.CategoryCodec;
import com.calnera.bookmap.pipper.categories.DuringTradePanel;
import com.calnera.bookmap.pipper.categories.LiveTagJournal;
import com.calnera.bookmap.pipper.categories.OrphanTagsPanel;
import com.calnera.bookmap.pipper.categories.ReviewCategoriesPanel;
import com.calnera.bookmap.pipper.categories.TagCodec;
import com.calnera.bookmap.pipper.categories.TradeTags;
import com.calnera.bookmap.pipper.json.TradeJson;
import com.calnera.bookmap.pipper.journal2.PanelFactory;
import com.calnera.bookmap.pipper.journal2.PostClosePlanDialog;
import com.calnera.bookmap.pipper.journal2.ReasonTaxonomy;
import com.calnera.bookmap.pipper.journal2.TagButtons;
import com.calnera.bookmap.pipper.journal2.TradePlans;
import com.calnera.bookmap.pipper.playbook.ChecklistPanel;
import com.calnera.bookmap.pipper.review.LetterGrade;
import com.calnera.bookmap.pipper.review.ReviewLockBar;
import com.calnera.bookmap.pipper.review.ReviewLocks;
import com.calnera.bookmap.pipper.review.ReviewPane;
import com.calnera.bookmap.pipper.review.ReviewState;
import com.calnera.bookmap.pipper.review.ReviewTexts;
import com.calnera.bookmap.pipper.review.ScoresPanel;
import com.calnera.bookmap.pipper.review.TradeScores;
import com.calnera.bookmap.pipper.review.TradeSummary;
import com.calnera.bookmap.pipper.ruleaudit.CorrectionDialog;
import com.calnera.bookmap.pipper.ruleaudit.RuleBreaks;
import com.calnera.bookmap.pipper.ruleaudit.TradeNotes;
import com.calnera.bookmap.pipper.ui.ClipboardHolder;
import com.calnera.bookmap.pipper.ui.FontSafe;
import com.calnera.bookmap.pipper.ui.WrapLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.DefaultCaret;

/**
 * The Trade Log's Review tab: the calendar month grid picks a day, the trade rail picks one of its
 * trades, and the review editor shows that trade and saves each edit into its row.
 */
final class TradeReview implements TradeRailPanel.TradeRailCallbacks, DayCellFactory.CellContext,
        CorrectionDialog.CorrectionHost, OrphanTagsPanel.OrphanTagsSource, DuringTradePanel.Listener {

    private final Pipper pipper;
    private final TradeLogStore store;
    /**
     * One dark theme supplies every color passed to the cells, rail, panels and summary HTML
     * below.
     */
    private final Theme theme = Theme.byName("dark");
    private final Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
    final JPanel root = new JPanel(new BorderLayout());
    final JPanel grid = new JPanel(new GridLayout(0, 7, 2, 2));
    final JLabel monthLabel = new JLabel();
    final TradeRailPanel rail;
    final ReviewPane pane;
    final ScoresPanel scores;
    final ReviewLockBar lockBar;
    final ReviewCategoriesPanel categories;
    final OrphanTagsPanel orphanTags;
    final DuringTradePanel duringTrade;
    final JEditorPane summary = new JEditorPane("text/html", "");
    /** Setup Quality, Trade grade and Trigger; the blank choice (—) leaves each unset. */
    final JComboBox<String> setupQuality = new JComboBox<>(), tradeGrade = new JComboBox<>(),
            trigger = new JComboBox<>();
    /** The execution-error and emotional-state chips of the trade shown. */
    final List<JToggleButton> errors = new ArrayList<>(), emotions = new ArrayList<>();
    private final JPanel grades = new JPanel(new WrapLayout(6, 2)), errorRow = new JPanel(new WrapLayout(4, 2)),
            emotionRow = new JPanel(new WrapLayout(4, 2));
    /** The playbook's checklist, made once the playbook exists. */
    ChecklistPanel checklist;
    /** Tracks the scroller's width, so the summary and the detail wrap to it. */
    private final JPanel editor = new PanelFactory.ScrollablePanel();
    /** The calendar above the rail and the editor. */
    private final JSplitPane split;
    final JLabel title = new JLabel(" "), status = new JLabel(" ");
    final JButton correct = new JButton(CorrectionDialog.FLAGGED_WRONGLY_TEXT);
    final JButton plan = new JButton("Lock plan after close\u2026");
    final JButton showOnChart = new JButton("Show on chart");
    final JButton addImage = new JButton("Add image\u2026"), paste = new JButton("Paste screenshot");
    final JButton viewShots = new JButton();
    final CorrectionDialog correction = new CorrectionDialog(this);
    /**
     * The shown month starts at the current month in the market zone; the < and > buttons step it
     * and rebuild.
     */
    YearMonth month = YearMonth.now(TradeLogStore.MARKET_ZONE);
    /**
     * The ISO date that was picked. While it is null, no trade's entry day equals it, so the rail
     * stays empty and the editor shows its prompt.
     */
    String day;
    /**
     * The picked day's trades in the order handed to the rail, so index i here is the rail's model
     * row i; select, valueAt, findNote and selectRow rely on this.
     */
    List<Map<String, String>> dayTrades = new ArrayList<>();
    /**
     * The trade map shown in the editor, or null. Each refresh replaces it with the store's new
     * map for the same id.
     */
    Map<String, String> selected;
    /** The scores when the trade was opened, for Undo. */
    private TradeScores openedScores = TradeScores.EMPTY;
    /**
     * Id of the trade whose opening scores are held. Fill resets openedScores only when the shown
     * id differs from this, so saves that refresh the same trade keep the Undo baseline.
     */
    private String openedId;
    /**
     * loading is true while select sets the rail's selection in code, and the rail reads it
     * through isLoading. filling is true during fill, so save handlers fired by widgets being set
     * do nothing.
     */
    private boolean loading, filling;

    TradeReview(Pipper pipper, TradeLogStore store) {
        this.pipper = pipper;
        this.store = store;
        // The rail calls back into this class for row values, flags and selection.
        rail = new TradeRailPanel(theme, font, this);
        pane = new ReviewPane(theme.windowBackground, theme.textColor, true, null,
                () -> pipper.showSettings("Instruments"));
        scores = new ScoresPanel(theme.windowBackground, theme.textColor, "\u2014", null, this::saveScores);
        // The lock bar's three actions are mark reviewed, unlock, and Undo of the scores.
        lockBar = new ReviewLockBar(theme, font, s -> s, () -> saveReview(true), () -> saveReview(false),
                this::undoScores);
        categories = new ReviewCategoriesPanel(this::catalog, this::saveCategories, theme.windowBackground,
                theme.linkColor, theme.textColor);
        orphanTags = new OrphanTagsPanel(this, theme.windowBackground, theme.textColor, theme.linkColor, 12);
        duringTrade = new DuringTradePanel(this, theme.windowBackground, theme.textColor, theme.linkColor, 12);
        summary.setEditable(false);
        summary.setAlignmentX(Component.LEFT_ALIGNMENT);
        // A new text leaves the editor scrolled where it was, not at the end of the text.
        for (JEditorPane p : new JEditorPane[] {summary, pane.getDetailEditor()}) {
            ((DefaultCaret) p.getCaret()).setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
        }
        summary.setBackground(theme.windowBackground);
        summary.setForeground(theme.textColor);
        summary.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true);
        correct.addActionListener(e -> openCorrection());
        plan.addActionListener(e -> openPlanEditor());
        showOnChart.addActionListener(e -> { if (selected != null) pipper.showTradeOnChart(selected.get("id")); });
        viewShots.addActionListener(e -> { if (selected != null) pipper.screenshots.showTradeScreenshots(root, selected.get("id")); });
        addImage.addActionListener(e -> chooseImages());
        paste.addActionListener(e -> pasteImage());
        // Each row holds the label, the tooltip and the trade field the choice saves into. It
        // pairs by index with boxes below.
        String[][] choices = {{ReviewTexts.SETUP_QUALITY_LABEL, ReviewTexts.SETUP_QUALITY_TIP, "setupQuality"},
            {ReviewTexts.TRADE_GRADE_LABEL, ReviewTexts.TRADE_GRADE_TIP, "tradeGrade"},
            {ReviewTexts.TRIGGER_LABEL, ReviewTexts.TRIGGER_TIP, "trigger"}};
        JComboBox<?>[] boxes = {setupQuality, tradeGrade, trigger};
        for (int i = 0; i < boxes.length; i++) {
            JComboBox<?> box = boxes[i];
            String key = choices[i][2];
            box.setToolTipText(choices[i][1]);
            // The listener also fires when fill swaps a box's model; saveChoice's filling guard
            // keeps that from saving.
            box.addActionListener(e -> saveChoice(key, box));
            grades.add(new JLabel(choices[i][0]));
            grades.add(box);
        }
        // Without the arrows in the font, the triggers read with plain-text arrows.
        FontSafe.applyTo(trigger);
        for (JPanel row : new JPanel[] {grades, errorRow, emotionRow}) row.setAlignmentX(Component.LEFT_ALIGNMENT);

        JButton prev = new JButton("<"), next = new JButton(">");
        // Changing the month leaves the picked day and selection as they were, so the rail can
        // still show a day outside the shown month.
        prev.addActionListener(e -> { month = month.minusMonths(1); refresh(); });
        next.addActionListener(e -> { month = month.plusMonths(1); refresh(); });
        JPanel nav = new JPanel();
        nav.add(prev);
        nav.add(monthLabel);
        nav.add(next);
        // The weekday names sit in a row of their own, as tall as their text, not a day cell.
        JPanel calendar = new JPanel(new BorderLayout()), head = new JPanel(new BorderLayout());
        JPanel names = new JPanel(new GridLayout(1, 7, 2, 2));
        for (String name : DayStats.weekdayNames()) names.add(new JLabel(name, JLabel.CENTER));
        head.add(nav, BorderLayout.NORTH);
        head.add(names, BorderLayout.SOUTH);
        calendar.add(head, BorderLayout.NORTH);
        calendar.add(grid, BorderLayout.CENTER);

        editor.setLayout(new BoxLayout(editor, BoxLayout.Y_AXIS));
        editor.add(title);
        editor.add(summary);
        editor.add(pane.getDetailPane());
        editor.add(grades);
        editor.add(scores.getPanel());
        editor.add(errorRow);
        editor.add(emotionRow);
        editor.add(categories);
        editor.add(duringTrade);
        editor.add(orphanTags);
        editor.add(lockBar.root);
        JPanel actions = new JPanel();
        actions.setAlignmentX(Component.LEFT_ALIGNMENT);
        actions.add(correct);
        actions.add(plan);
        actions.add(showOnChart);
        actions.add(addImage);
        actions.add(paste);
        actions.add(viewShots);
        editor.add(actions);
        editor.add(status);
        JSplitPane lower = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, rail.panel, new JScrollPane(editor));
        // split is assigned inside this call and must exist before the refresh below, which reads
        // its insets and divider.
        root.add(split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, calendar, lower), BorderLayout.CENTER);
        // The first refresh has no day, so it draws the grid, leaves the rail empty and fills the
        // editor with the prompt.
        refresh();
    }

    /** Rebuilds the month grid and the day's rail from the store, keeping the selected trade. */
    void refresh() {
        // The method reference needs pipper.tradeLogWindow to be set already, even during the
        // constructor's refresh. Otherwise evaluating it throws. The Show boxes then filter the
        // day statistics.
        DayStats stats = DayStats.of(store.dayPositions(pipper.tradeLogWindow::shows));
        monthLabel.setText(month.getMonth().getDisplayName(java.time.format.TextStyle.FULL, Locale.US) + " "
                + month.getYear() + "  " + totals(stats.monthTotals(month.getYear(), month.getMonthValue())));
        // The old cells are dropped and rebuilt from the statistics just read.
        grid.removeAll();
        MarkerPainter.FontSpec spec = new MarkerPainter.FontSpec(12, font, grid.getFontMetrics(font));
        for (String[] week : DayStats.monthGrid(month.getYear(), month.getMonthValue())) {
            for (String iso : week) {
                // monthGrid yields weeks of ISO dates with null for cells outside the month. Those
                // cells get no day number and no statistics.
                grid.add(DayCellFactory.createCell(theme, iso == null ? null : String.valueOf(LocalDate.parse(iso)
                        .getDayOfMonth()), iso == null ? null : stats.get(iso), iso, () -> pickDay(iso), font, spec, 0, this));
            }
        }
        grid.revalidate();
        grid.repaint();
        // The calendar keeps the height its day cells need.
        int need = grid.getParent().getPreferredSize().height + split.getInsets().top;
        if (split.getDividerLocation() < need) split.setDividerLocation(need);
        // The id is taken before dayTrades is rebuilt because the store returns new maps;
        // select(keep) finds the fresh map by id.
        String keep = selected == null ? null : selected.get("id");
        dayTrades = new ArrayList<>();
        List<TradeRow> rows = new ArrayList<>();
        for (Map<String, String> t : store.trades()) {
            // A trade without entryMs counts as 0, so it lands on the day of the epoch and not on
            // the picked day.
            long entry = TradeJson.getLong(t, "entryMs", 0L);
            // Trades are kept only if their entry falls on the picked day and their mode passes
            // the Show boxes.
            if (!TradeLogStore.dayOf(entry).equals(day) || !pipper.tradeLogWindow.shows(TradeLogStore.mode(t))) continue;
            dayTrades.add(t);
            // The entry time of day in the market zone. LocalTime.toString drops zero seconds, so
            // a 09:30:00 entry reads "09:30".
            String time = java.time.Instant.ofEpochMilli(entry).atZone(TradeLogStore.MARKET_ZONE).toLocalTime().toString();
            rows.add(new TradeRow(t.get("id"), t.get("symbol"), new OrderedLabel(entry, time),
                    t.get("side") + " " + t.get("qty") + " " + t.get("symbol"), day, t.get("plan") != null));
        }
        rail.setRows(rows);
        select(keep);
    }

    /**
     * Empty with no trades. Otherwise, for example, quantity 5, filled 3, entryCount 2 and price
     * 120.5 read "5 trades  3W/2L  $120.50". A non-finite price drops the dollar part.
     */
    private static String totals(TradePosition p) {
        return p.quantity == 0 ? "" : p.quantity + " trades  " + p.filled + "W/" + p.entryCount + "L  "
                + (Double.isFinite(p.price) ? String.format(Locale.US, "$%.2f", p.price) : "");
    }

    void pickDay(String iso) {
        day = iso;
        // Clearing the selection makes refresh's keep null, so the new day opens with no trade
        // shown.
        selected = null;
        refresh();
    }

    /** Shows one trade of the day in the editor (none when the id is null or not there). */
    void select(String id) {
        // The loop runs over every row. If ids repeat, the last match wins. With no match,
        // selected stays null and fill clears the editor.
        selected = null;
        for (int i = 0; i < dayTrades.size(); i++) {
            if (dayTrades.get(i).get("id").equals(id)) {
                selected = dayTrades.get(i);
                // The rail's table may show rows in another order than the model, so the model
                // index is converted before selecting.
                int view = rail.table.convertRowIndexToView(i);
                loading = true;
                rail.table.getSelectionModel().setSelectionInterval(view, view);
                loading = false;
            }
        }
        fill();
    }

    /**
     * Sets every editor part from selected. With none, the title gives the prompt and the
     * trade-only controls are hidden.
     */
    private void fill() {
        filling = true;
        Map<String, String> t = selected;
        boolean has = t != null;
        ReviewState state = has ? ReviewState.fromFiles(t, null, false) : ReviewState.EMPTY;
        title.setText(has ? t.get("side") + " " + t.get("qty") + " " + t.get("symbol") + " \u00b7 "
                + state.describe(TradeLogStore.MARKET_ZONE) : "Pick a day, then a trade.");
        // The builder exists only with a trade and is used only under has.
        TradeSummary.TradeRecordBuilder b = has ? TradeLogStore.recordBuilder(t) : null;
        if (has) {
            // An account id with no label in the settings keeps its raw name.
            b.accountName = pipper.settings.accountLabelById.getOrDefault(b.accountName, b.accountName);
            b.dollarsPerPoint = pipper.hud.pips(t.get("symbol"));
        }
        TradeSummary.ColorScheme colors = new TradeSummary.ColorScheme(Theme.toHex(theme.textColor),
                Theme.toHex(theme.textColor), Theme.toHex(theme.profitColor), Theme.toHex(theme.lossColor),
                Theme.toHex(theme.mutedText), Theme.toHex(theme.primaryText));
        summary.setText(has ? TradeSummary.tradeSummaryHtml(b.build(), colors) : "");
        pane.getDetailEditor().setText(has ? TradeSummary.tradeDetailsHtml(b.build(), colors) : "");
        // For example, gross 42.5 reads "Gross $42.50 · " followed by the remark's fee text; a
        // non-finite gross reads "unknown". The flag passed with it says whether the fee can be
        // derived after close.
        pane.setFeeText(has ? "Gross " + (Double.isFinite(b.grossDollars)
                ? String.format(Locale.US, "$%.2f", b.grossDollars) : "unknown") + " \u00b7 " + b.remark.feeText
                : " ", has && b.remark.canDeriveAfterClose);
        // A new trade, or none, takes its current scores as the Undo baseline; the same trade
        // keeps its baseline.
        if (!has || !t.get("id").equals(openedId)) {
            openedScores = has ? TradeScores.fromMap(t) : TradeScores.EMPTY;
            openedId = has ? t.get("id") : null;
        }
        scores.setScores(has ? TradeScores.fromMap(t) : TradeScores.EMPTY);
        choose(setupQuality, LetterGrade.getGrades(), has ? TradeJson.getString(t, "setupQuality") : null);
        choose(tradeGrade, LetterGrade.getGrades(), has ? TradeJson.getString(t, "tradeGrade") : null);
        choose(trigger, ReviewTexts.TRIGGERS, has ? TradeJson.getString(t, "trigger") : null);
        chips(errorRow, errors, TagCodec.EXECUTION_ERRORS_LABEL, ReasonTaxonomy.EXECUTION_ERRORS_KEY,
                has ? TradeJson.getString(t, "exitTags") : null);
        chips(emotionRow, emotions, TagCodec.EMOTION_LABEL, ReasonTaxonomy.EMOTIONAL_STATES_KEY,
                has ? TradeJson.getString(t, "entryTags") : null);
        categories.rebuild(has ? t.get("categories") : null);
        categories.setVisible(has && !catalog().activeCategories().isEmpty());
        // Undo is offered when the trade's current score levels differ from those it was opened
        // with.
        lockBar.update(has, state.isReviewed(), has && !openedScores.sameLevels(TradeScores.fromMap(t)));
        // A reviewed trade locks the categories and the plan button with the reviewed tooltip.
        ReviewLocks.lockComponents(state.isReviewed(), ReviewLocks.REVIEWED_TIP, null, categories, plan);
        RuleBreaks.RuleVerdict verdict = has ? RuleBreaks.RuleVerdict.parse(t.get("ruleBreaks")) : null;
        // The correction button shows only when the verdict has flagged rules that still lack a
        // note.
        correct.setVisible(verdict != null && !TradeNotes.missingRules(verdict, t.get("ruleNotes")).isEmpty());
        scores.getPanel().setVisible(has);
        for (Component c : new Component[] {grades, errorRow, emotionRow, addImage, paste}) c.setVisible(has);
        duringTrade.setEntries(has ? DuringTradePanel.buildEntries(t.get("tagSummary"), t.get("entryTags"),
                t.get("exitTags"), t.get("notes"), TradeLogStore.num(t, "entryPx"), "short".equals(t.get("side")), 0.0)
                : List.of());
        orphanTags.refresh();
        // The checklist is built once, on the first fill after the playbook exists. It goes in at
        // the categories' index, just above them in the column, and saves into the trade's
        // checklist field.
        if (checklist == null && pipper.playbook != null) {
            checklist = pipper.playbook.createPanel(() -> selected == null ? null : selected.get("checklist"),
                    note -> save(",\"checklist\":" + TradeJson.quote(note)), ChecklistPanel.buildColors(
                    theme.windowBackground, theme.borderColor, theme.cellBackground, theme.borderColor), font);
            editor.add(checklist, editor.getComponentZOrder(categories));
        }
        if (checklist != null) checklist.update(has ? t.get("setup") : null, has ? t.get("id") : null,
                has ? t.get("checklist") : null);
        plan.setVisible(has);
        showOnChart.setVisible(has);
        // The count is of the images the viewer can show; none leaves the button unavailable.
        List<CaptureRecord> images = has ? CaptureRecord.fromJson(t.get("images")) : null;
        // Only records that succeeded and have a non-blank path count. For example, three records
        // with one failed give (2).
        long shots = images == null ? 0 : images.stream()
                .filter(r -> r.isOk() && r.path != null && !r.path.isBlank()).count();
        viewShots.setText("View screenshots\u2026 (" + shots + ")");
        viewShots.setEnabled(shots > 0);
        viewShots.setVisible(has);
        // Cleared last, so widget events during fill never save.
        filling = false;
    }

    private CategoryCodec.Catalog catalog() {
        // The catalog is loaded again on each call, so category changes show on the next fill.
        return pipper.categories.load();
    }

    private void saveReview(boolean reviewed) {
        // The review state is rebuilt from the trade map, then marked or unlocked at the current
        // time and written as JSON fields.
        ReviewState state = ReviewState.fromFiles(selected, null, false);
        StringBuilder json = new StringBuilder();
        (reviewed ? state.markReviewed(System.currentTimeMillis()) : state.unlock(System.currentTimeMillis()))
                .appendJson(json);
        openedId = null; // the scores as marked or unlocked are what Undo puts back
        save(json.toString());
    }

    private void saveScores() {
        // The scores panel's callback also fires while fill sets it; the guard skips those calls.
        if (filling || selected == null) return;
        // touch merges the panel's scores into the stored ones with the current time before they
        // are written.
        TradeScores next = TradeScores.fromMap(selected).touch(scores.getScores(), System.currentTimeMillis());
        StringBuilder json = new StringBuilder();
        next.appendJson(json);
        save(json.toString());
    }

    /** Puts back the scores the trade had when it was opened; the review stays. */
    private void undoScores() {
        // filling is false here, so the save that follows writes the restored scores.
        scores.setScores(openedScores);
        saveScores();
    }

    /** Shows a choice's options, — first and a saved value they lack last, with the saved value selected. */
    private static void choose(JComboBox<String> box, String[] options, String saved) {
        // For example, options A, B, C with saved "Z" give —, A, B, C, Z with Z selected; a null
        // saved value selects —.
        List<String> items = new ArrayList<>(List.of(options));
        items.add(0, "\u2014");
        if (saved != null && !items.contains(saved)) items.add(saved);
        box.setModel(new DefaultComboBoxModel<>(items.toArray(new String[0])));
        box.setSelectedItem(saved == null ? items.get(0) : saved);
    }

    /** Saves a choice into the trade's field; — clears it. */
    private void saveChoice(String key, JComboBox<?> box) {
        if (filling || selected == null) return;
        // Index 0 (—) or -1 (nothing) clears the field.
        String value = box.getSelectedIndex() <= 0 ? null : (String) box.getSelectedItem();
        // An unchanged value writes nothing and so skips the refresh.
        if (Objects.equals(value, TradeJson.getString(selected, key))) return;
        save(",\"" + key + "\":" + TradeJson.quote(value));
    }

    /** One row of tag chips: the list's tags, then the trade's saved tags that the list lacks. */
    private void chips(JPanel row, List<JToggleButton> buttons, String label, String listKey, String saved) {
        // The row and its button list are rebuilt together, so errors and emotions always hold
        // exactly the chips shown.
        row.removeAll();
        buttons.clear();
        row.add(new JLabel(label + ":"));
        List<String> tags = new ArrayList<>();
        for (ReasonTaxonomy.Reason r : ReasonTaxonomy.mergedItems(null, listKey)) tags.add(r.label);
        // For example, list tags Late and Early with saved "Late, Chased" give chips Late, Early
        // and Chased. Saved tags are trimmed, and blanks are skipped.
        for (String tag : saved == null ? new String[0] : saved.split(",")) {
            if (!tag.isBlank() && !tags.contains(tag.trim())) tags.add(tag.trim());
        }
        for (String tag : tags) {
            JToggleButton chip = TagButtons.createTagButton(theme, tag, tag);
            chip.addActionListener(e -> saveChips());
            buttons.add(chip);
            row.add(chip);
        }
        TagButtons.selectTags(buttons, saved);
        row.revalidate();
    }

    /** The chips' tags into the fields the quick tags use: errors the exit tags, emotions the entry tags. */
    private void saveChips() {
        if (filling || selected == null) return;
        // Emotions go into the entry tags and errors into the exit tags. The tag summary is
        // re-encoded from those two lists, and the notes are kept.
        String entry = TagButtons.joinTags(emotions), exit = TagButtons.joinTags(errors);
        boolean ok = saveTags(entry, exit, TradeJson.getString(selected, "notes"),
                TagCodec.encodeVisibleTags(TagCodec.decodeTags(selected.get("tagSummary")), entry, exit));
        status.setText(ok ? "Saved." : "Not saved: the Trade Log file could not be written.");
    }

    /** Add image…: the chosen image files join the trade's screenshots. */
    private void chooseImages() {
        JFileChooser chooser = new JFileChooser();
        chooser.setMultiSelectionEnabled(true);
        chooser.setFileFilter(new FileNameExtensionFilter("Images (PNG, JPG, GIF, BMP)",
                "png", "jpg", "jpeg", "gif", "bmp"));
        // A cancelled chooser, or one with no files, adds nothing.
        if (chooser.showOpenDialog(root) != JFileChooser.APPROVE_OPTION || chooser.getSelectedFiles().length == 0) {
            return;
        }
        importImages(java.util.Arrays.stream(chooser.getSelectedFiles()).map(File::toPath).toList(), null);
    }

    /** Paste screenshot: the clipboard's image joins the trade's screenshots. */
    private void pasteImage() {
        Transferable clip;
        try {
            // Reading the clipboard can throw at run time; the status then says so and nothing is
            // imported.
            clip = ClipboardHolder.getClipboard().getContents(null);
        } catch (RuntimeException e) {
            status.setText("Not added: the clipboard is unavailable.");
            return;
        }
        importImages(null, clip);
    }

    /** Imports through the capture worker; the status then tells the import's message. */
    private void importImages(List<Path> files, Transferable clip) {
        status.setText("Adding\u2026");
        // The id is read now, so the image joins the trade shown at the click. The buttons are
        // visible only with a trade. The callback shows the result and then refreshes so the
        // screenshot count updates.
        pipper.screenshots.importImages(selected.get("id"), files, clip, message -> {
            status.setText(message);
            refresh();
        });
    }

    private void saveCategories() {
        if (filling || selected == null) return;
        save(",\"categories\":" + TradeJson.quote(categories.getSelectedKey()));
    }

    /**
     * Fields each start with a comma, for example ,"trigger":"x". The status reports the store's
     * result, and refresh runs either way so the editor shows what the store holds.
     */
    private void save(String commaLedFields) {
        String id = selected.get("id");
        status.setText(store.update(id, commaLedFields) ? "Saved." : "Not saved: the Trade Log file could not be written.");
        refresh();
    }

    private void openCorrection() {
        // This is reached only through the button that fill shows when rules lack notes, so a
        // trade is selected.
        RuleBreaks.RuleVerdict verdict = RuleBreaks.RuleVerdict.parse(selected.get("ruleBreaks"));
        correction.show(root, TradeNotes.missingRules(verdict, selected.get("ruleNotes")), status::setText);
    }

    private void openPlanEditor() {
        Map<String, String> t = selected;
        // Any side other than short counts as long.
        boolean isLong = !"short".equals(t.get("side"));
        double tick = pipper.hud.pips(t.get("symbol"));
        // The starting plan is the trade's entry, stop and single target, with the instrument's
        // tick from the HUD.
        TradePlans.PlanSnapshot initial = TradePlans.buildSnapshotFromSource(TradeLogStore.num(t, "entryPx"),
                TradeLogStore.num(t, "stopPx"), new double[] {TradeLogStore.num(t, "targetPx")},
                TradePlans.MANUAL_SOURCE, tick);
        JDialog d = PostClosePlanDialog.createDialog(javax.swing.SwingUtilities.getWindowAncestor(root), isLong,
                (int) TradeJson.getLong(t, "qty", 1L), tick, initial, font.getSize(),
                r -> save(",\"planEntryPx\":" + r.getEntryPrice() + ",\"planStopPx\":" + r.getStopPrice()
                        + ",\"planTargets\":" + java.util.Arrays.stream(r.getTargets()).mapToObj(Double::toString)
                                .collect(java.util.stream.Collectors.joining(",", "[", "]"))
                        + ",\"plan\":" + TradeJson.quote(TradePlans.sourceFor(initial, r))
                        // The first adjustment's time stays.
                        + (t.get("planAddedMs") == null ? ",\"planAddedMs\":" + System.currentTimeMillis() : "")), null);
        d.pack();
        d.setLocationRelativeTo(root);
        d.setVisible(true);
    }

    // ---- CorrectionHost ----

    @Override
    public long nowMillis() {
        return System.currentTimeMillis();
    }

    @Override
    public String saveCorrection(RuleBreaks.RuleFlag flag, String reason) {
        // Returns null when saved, or the reason text when the store could not be written.
        String notes = TradeNotes.addNote(selected.get("ruleNotes"), flag, nowMillis(), reason);
        String id = selected.get("id");
        if (!store.update(id, ",\"ruleNotes\":" + TradeJson.quote(notes))) return "the Trade Log file could not be written";
        refresh();
        return null;
    }

    @Override
    public void attachDialog(JDialog dialog) {
    }

    // ---- OrphanTagsSource ----

    @Override
    public List<LiveTagJournal.JournalEntry> getRows() {
        return pipper.liveTags.loadEntries();
    }

    @Override
    public boolean isTradeOpen() {
        // Tags from the stopped time can be put on a trade only while one is shown.
        return selected != null;
    }

    /** Puts tags captured while Pipper was stopped on the trade shown. */
    @Override
    public String formatTrade(TradeTags target) {
        Map<String, String> t = selected;
        // The target's tags are merged into the trade's current tag fields, and its exit time is
        // passed along.
        TradeTags.TagRecord r = target.toRecord(t.get("entryTags"), t.get("exitTags"), t.get("notes"),
                t.get("tagSummary"), TradeJson.getLong(t, "exitMs", 0L), 0.0);
        // The attached record is appended only after the trade's fields are saved, so a failed
        // write leaves the tags unattached.
        if (!saveTags(r.entryTags, r.exitTags, r.notes, r.summary)) return "the Trade Log file could not be written";
        pipper.liveTags.appendAttached(target.tradeKey, target.openTime, OrphanTagsPanel.describeTrade(target),
                System.currentTimeMillis());
        return null;
    }

    private boolean saveTags(String entryTags, String exitTags, String notes, String tagSummary) {
        // All four tag fields are written in one update. Refresh then replaces selected, so
        // callers read the trade's fields before calling.
        boolean ok = store.update(selected.get("id"), ",\"entryTags\":" + TradeJson.quote(entryTags)
                + ",\"exitTags\":" + TradeJson.quote(exitTags) + ",\"notes\":" + TradeJson.quote(notes)
                + ",\"tagSummary\":" + TradeJson.quote(tagSummary));
        refresh();
        return ok;
    }

    // ---- DuringTradePanel.Listener ----

    @Override
    public void saveEdit(int zeroBasedLine, String edited) {
        Map<String, String> t = selected;
        // The edited line replaces line zeroBasedLine of the notes; the tags stay as they are.
        saveTags(t.get("entryTags"), t.get("exitTags"), TagCodec.replaceNoteLine(t.get("notes"), zeroBasedLine, edited),
                t.get("tagSummary"));
    }

    @Override
    public void deleteEntry(int zeroBasedLine) {
        Map<String, String> t = selected;
        // Drops line zeroBasedLine of the notes and keeps the tags.
        saveTags(t.get("entryTags"), t.get("exitTags"), TagCodec.removeNoteLine(t.get("notes"), zeroBasedLine),
                t.get("tagSummary"));
    }

    /** Drops these tag values; a label left with no value leaves its visible list too. */
    @Override
    public void deleteValues(List<TagCodec.TagEntry> values) {
        Map<String, String> t = selected;
        List<TagCodec.TagEntry> left = new ArrayList<>(TagCodec.decodeTags(t.get("tagSummary")));
        // An entry goes only when kind, label and time all match one of the given values.
        left.removeIf(e -> values.stream().anyMatch(v -> v.kind == e.kind && v.label.equals(e.label) && v.time == e.time));
        String[] visible = {t.get("entryTags"), t.get("exitTags")};
        char[] kinds = {TagCodec.ENTRY_KIND, TagCodec.EXIT_KIND};
        for (int i = 0; i < 2; i++) {
            List<String> keep = new ArrayList<>();
            for (String label : visible[i] == null ? new String[0] : visible[i].split(",")) {
                char kind = kinds[i];
                // A visible label stays only if some remaining entry has its kind and label. For
                // example, entry tags "Calm,Tense" with only a Calm entry left become "Calm"; with
                // none left, null.
                if (left.stream().anyMatch(e -> e.kind == kind && e.label.equals(label))) keep.add(label);
            }
            visible[i] = keep.isEmpty() ? null : String.join(",", keep);
        }
        saveTags(visible[0], visible[1], t.get("notes"), TagCodec.encodeVisibleTags(left, visible[0], visible[1]));
    }

    @Override
    public boolean confirm(Component parent) {
        return DuringTradePanel.confirmDelete(parent);
    }

    // ---- TradeRailCallbacks ----

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void setLoading(boolean flag) {
        loading = flag;
    }

    @Override
    public boolean isSaving() {
        // Saves here are written at once, so the rail never sees one in progress.
        return false;
    }

    @Override
    public TradeMarkFlags findNote(String tradeKey) {
        for (Map<String, String> t : dayTrades) {
            if (t.get("id").equals(tradeKey)) {
                return new TradeMarkFlags(t.get("setup") != null, ReviewState.fromFiles(t, null, false).isReviewed(),
                        !TradeJson.parseArray(t.get("images")).isEmpty(), false);
            }
        }
        return new TradeMarkFlags(false, false, false, false);
    }

    @Override
    public double valueAt(int modelRowIndex) {
        // The row index is a model index into dayTrades, so it holds under any sort of the rail.
        return TradeLogStore.num(dayTrades.get(modelRowIndex), "pnl");
    }

    @Override
    public String formatValue(double value) {
        // For example, 12.5 reads "12.50" and NaN reads —.
        return Double.isFinite(value) ? String.format(Locale.US, "%.2f", value) : "\u2014";
    }

    @Override
    public void selectRow(int modelRowIndex) {
        // A negative row clears the editor. The result view is then given the selected trade, or
        // null.
        select(modelRowIndex < 0 ? null : dayTrades.get(modelRowIndex).get("id"));
        pipper.showResults(selected);
    }

    // ---- CellContext ----

    @Override
    public String summaryText(TradePosition position) {
        return Double.isFinite(position.price) ? String.format(Locale.US, "$%.2f", position.price) : "\u2014";
    }

    @Override
    public String labelText(String text) {
        // & is escaped first so the & of each &lt; is not escaped again; for example, "P&L<0"
        // becomes "P&amp;L&lt;0".
        return text.replace("&", "&amp;").replace("<", "&lt;");
    }

    @Override
    public String tooltipText(String text) {
        // Tooltips take the text unchanged.
        return text;
    }

    @Override
    public boolean reviewColorsEnabled() {
        // The cells always use the review colors.
        return true;
    }

    @Override
    public boolean hoverCountsEnabled() {
        // The cells always show counts on hover.
        return true;
    }
}

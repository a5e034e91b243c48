/*
 * Builds the Daily Review section as Swing widgets, fills them for one day from a DayJournalData
 * and a saved snapshot, and copies them back into a snapshot builder. The constructor lays out the
 * whole widget tree once. bind then refills the cards, trade rows, rule rows, answers, notes,
 * scores and checkboxes for a day, with the updating flag raised so its own changes are not
 * reported. refreshGaps rebuilds the reviewed-at note and the missing-items list from the current
 * widget state, and writeTo reads the widgets back. User edits reach the host through the
 * Listener, and refreshGaps does nothing until bind has supplied a day.
 */
package com.calnera.bookmap.pipper.journal;

import com.calnera.bookmap.pipper.analytics.chart.GridFlowLayout;
import com.calnera.bookmap.pipper.analytics.chart.MetricColors;
import com.calnera.bookmap.pipper.analytics.chart.StatCard;
import com.calnera.bookmap.pipper.analytics.chart.Theme;
import com.calnera.bookmap.pipper.journal2.PanelFactory;
import com.calnera.bookmap.pipper.review.TradeScores;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;

/**
 * The widgets of the daily journal's Daily Review section: the day facts, the day's trades,
 * the rule answers, the focus question, the notes, the day scores and the reviewed mark.
 *
 * {@link #bind} fills the widgets from a day and its saved entry; {@link #writeTo} copies
 * them back into a journal entry.
 */
final class DayJournalForm {

    /** What the form needs from its host. */
    interface Listener {
        /** A field changed. */
        void onChanged();
        /** Commit the pending changes. */
        void onConfirm();
        /** Open a trade row in Review. */
        void openTrade(String tradeId);
        /** Apply the change text to the rules. */
        void applyToRules(String nextSession);
    }

    private static final int BASE_WIDTH = 150;
    /** Key prefix of rule sets stored in a journal entry. */
    static final String RULES_PREFIX = "rules-v";

    final JPanel root;
    private final WidgetFactory factory;
    private final Listener listener;

    /**
     * Filled in bind; refreshGaps later rewrites reviewedCard with a detail line that bind leaves
     * null.
     */
    final StatCard tradesCard;
    final StatCard netCard;
    final StatCard winLossCard;
    final StatCard errorsCard;
    final StatCard reviewedCard;

    /**
     * Emptied and rebuilt on every bind, one panel per trade row.
     */
    private final JPanel tradeRows;

    private final JPanel rulesSection;
    /**
     * Cleared together with ruleButtons in bind, so the rows shown and the buttons in the map
     * always belong to the same day.
     */
    private final JPanel ruleRows; // rows of the day's rule sets
    private final JPanel focusSection; // the "focus achieved" question
    private final JPanel nextSection; // next-session focus + change
    private final JPanel scoresSection;
    private final JPanel noTradeSection;
    private final JPanel reviewedSection;

    final JTextArea tradesNote;
    final JTextArea wentWellArea;
    final JTextArea toImproveArea;
    final JTextArea nextFocusArea;
    final JTextArea changeArea;
    final JTextArea noTradeReasonArea;
    final JTextArea reviewedAtNote;
    final JTextArea gapsNote;

    /**
     * Set only when the user ticks reviewedCheck after the last bind; zeroed on untick and on
     * every bind, so markedRange prefers them only for a mark made since that bind.
     */
    private long markedAtMillis;
    private long markedSession;
    /**
     * The snapshot given to the last bind; markedRange reads its range when the box was loaded
     * already ticked.
     */
    private SnapshotMerger.Snapshot savedJournal;

    /**
     * Null until the first bind; refreshGaps returns at once while it is null.
     */
    private DayJournalData day;
    /**
     * True when the store held bookmarks for the day and mode at the last bind.
     */
    private boolean rulesConfirmed;
    /**
     * From the last bind; hides the review-only sections and gates the reviewed-at and gaps notes.
     */
    private boolean reviewable;
    final JToggleButton focusYesButton;
    final JToggleButton focusNoButton;
    final JCheckBox noTradeCheck = new JCheckBox();
    final JCheckBox reviewedCheck = new JCheckBox();

    /** category ordinal to its level buttons, at most one selected. */
    final JToggleButton[][] scoreButtons = new JToggleButton[TradeScores.ScoreCategory.values().length][];
    /**
     * Per category, a read-only summary of the day's trade grades; hidden on a day without trades.
     */
    private final JTextArea[] gradeCountAreas = new JTextArea[TradeScores.ScoreCategory.values().length];
    /**
     * Each block's own visible flag, set in bind, decides whether its category counts in the gaps
     * and whether writeTo overwrites a stored level.
     */
    private final JPanel[] scoreBlocks = new JPanel[TradeScores.ScoreCategory.values().length];

    /** per rule set: group to one three-way button row per item. */
    final Map<String, List<JToggleButton[]>> ruleButtons = new LinkedHashMap<>();

    /** Set while bind runs, so programmatic text and selection changes are not reported. */
    private boolean updating;

    /**
     * Builds every widget once, in display order; nothing shows day data until bind runs.
     */
    DayJournalForm(WidgetFactory factory, Listener listener) {
        this.factory = factory;
        this.listener = listener;
        this.root = factory.createTitledPanel("dayJournalReview", "Daily Review");
        // The column width grows six pixels per size step above 13: a base size of 13 gives 150,
        // and 15 gives 150 + 12 = 162.
        JPanel facts = new JPanel(new GridFlowLayout(Theme.zoomedSize(8, factory.baseSize),
                5, BASE_WIDTH + 6 * (factory.baseSize - 13)));
        facts.setOpaque(false);
        facts.setName("dayJournalFacts");
        facts.setAlignmentX(0f);
        tradesCard = newCard("trades", "Trades");
        netCard = newCard("net", "Net");
        winLossCard = newCard("winLoss", "Wins / losses");
        errorsCard = newCard("errors", "Errors");
        reviewedCard = newCard("reviewed", "Reviewed");
        for (StatCard card
                : new StatCard[]{tradesCard, netCard, winLossCard, errorsCard, reviewedCard}) {
            facts.add(card);
        }
        root.add(WidgetFactory.removeMaxSize(facts));
        root.add(factory.createSpacer());

        root.add(factory.createCaptionArea("The day's trades"));
        // Text is set in bind and the area is hidden when that text is empty.
        tradesNote = factory.createReadOnlyText("dayJournalTradesNote", "", factory.theme.thumb);

        root.add(WidgetFactory.removeMaxSize(tradesNote));
        tradeRows = factory.createPanel("dayJournalTradeRows");
        root.add(WidgetFactory.removeMaxSize(tradeRows));

        root.add(factory.createSpacer());

        rulesSection = factory.createPanel("dayJournalRulesReview");
        rulesSection.add(factory.createCaptionArea("Rules for this day"));
        ruleRows = factory.createPanel("dayJournalRuleRows");
        rulesSection.add(WidgetFactory.removeMaxSize(ruleRows));
        rulesSection.add(factory.createSpacer());
        root.add(WidgetFactory.removeMaxSize(rulesSection));

        focusSection = factory.createFlowPanel("dayJournalFocusAchieved");
        focusSection.add(factory.createLabel("Focus achieved?"));
        focusYesButton = factory.createToggleButton("dayJournalFocusYes", "Yes", Theme.Accent.GREEN);
        focusNoButton = factory.createToggleButton("dayJournalFocusNo", "No", Theme.Accent.RED);
        // Selecting one focus answer clears the other. Clicking a selected button deselects it and
        // leaves no answer, which writeTo stores as an empty choice.
        focusYesButton.addActionListener(event -> {
            if (focusYesButton.isSelected()) {
                focusNoButton.setSelected(false);
            }
            onChanged();
        });
        focusNoButton.addActionListener(event -> {
            if (focusNoButton.isSelected()) {
                focusYesButton.setSelected(false);
            }
            onChanged();
        });
        focusSection.add(focusYesButton);
        focusSection.add(focusNoButton);
        root.add(WidgetFactory.removeMaxSize(focusSection));
        wentWellArea = addNoteArea("What went well", "dayJournalWentWell", root);
        toImproveArea = addNoteArea("What to improve", "dayJournalToImprove", root);

        nextSection = factory.createPanel("dayJournalNextBlock");
        nextFocusArea = addNoteArea("Focus for next session", "dayJournalNextFocus", nextSection);
        changeArea = addNoteArea("Change for next time", "dayJournalChange", nextSection);
        JPanel applyRow = factory.createFlowPanel("dayJournalApplyRow");
        // Reads the change text at click time, so unsaved edits are passed to the host.
        applyRow.add(factory.createButton("dayJournalApplyToRules", "Apply to my rules",
                null, () -> listener.applyToRules(changeArea.getText())));
        nextSection.add(WidgetFactory.removeMaxSize(applyRow));
        root.add(WidgetFactory.removeMaxSize(nextSection));

        scoresSection = factory.createPanel("dayJournalScores");
        scoresSection.add(factory.createCaptionArea("Day scores"));
        for (TradeScores.ScoreCategory category : TradeScores.ScoreCategory.values()) {
            JPanel row = factory.createFlowPanel("dayJournalScore:" + category.key);
            row.add(factory.createLabel(category.label));
            JToggleButton[] buttons = new JToggleButton[TradeScores.ScoreLevel.values().length];
            for (TradeScores.ScoreLevel level : TradeScores.ScoreLevel.values()) {
                JToggleButton button = factory.createToggleButton(
                        "dayJournalScore:" + category.key + ":" + level.key, level.label, Theme.Accent.GOLD);
                // Keeps at most one level selected in a category; deselecting the only selected
                // button leaves the category unset.
                button.addActionListener(event -> {
                    if (button.isSelected()) {
                        for (JToggleButton other : buttons) {
                            if (other != button) {
                                other.setSelected(false);
                            }
                        }
                    }
                    onChanged();
                });
                // Buttons are stored by level ordinal, which lets bind and writeTo map between a
                // level and its button.
                buttons[level.ordinal()] = button;
                row.add(button);
            }
            scoreButtons[category.ordinal()] = buttons;
            JTextArea counts = factory.createReadOnlyText(
                    "dayJournalGradeCounts:" + category.key, "", factory.theme.thumb);
            gradeCountAreas[category.ordinal()] = counts;
            JPanel scoreBlock = factory.createPanel("dayJournalScoreBlock:" + category.key);
            scoreBlock.add(WidgetFactory.removeMaxSize(row));
            scoreBlock.add(WidgetFactory.removeMaxSize(counts));
            scoreBlocks[category.ordinal()] = scoreBlock;
            scoresSection.add(WidgetFactory.removeMaxSize(scoreBlock));
        }
        root.add(WidgetFactory.removeMaxSize(scoresSection));

        noTradeSection = factory.createPanel("dayJournalNoTrade");
        noTradeSection.add(factory.createCheckRow("dayJournalChoseNotToTrade",
                "Chose not to trade today", noTradeCheck));
        noTradeCheck.addActionListener(event -> onChanged());
        noTradeReasonArea = addNoteArea("Reason", "dayJournalNoTradeReason", noTradeSection);
        root.add(WidgetFactory.removeMaxSize(noTradeSection));

        reviewedSection = factory.createCheckRow("dayJournalDayReviewed", "Mark day reviewed", reviewedCheck);
        // Ticking stamps the wall-clock time and the host's last-modified value. Unticking zeroes
        // both, and markedRange then returns zeros anyway because the box is clear.
        reviewedCheck.addActionListener(event -> {
            if (reviewedCheck.isSelected()) {
                markedAtMillis = System.currentTimeMillis();
                markedSession = factory.host.getLastModified();
            } else {
                markedSession = markedAtMillis = 0;
            }
            onChanged();
        });
        root.add(WidgetFactory.removeMaxSize(reviewedSection));
        reviewedAtNote = factory.createReadOnlyText("dayJournalReviewedAt", "", factory.theme.labelText);
        // gapsNote and reviewedAtNote are filled and shown only by refreshGaps.
        gapsNote =  factory.createReadOnlyText("dayJournalGaps", "", factory.theme.thumb);
        root.add(WidgetFactory.removeMaxSize(reviewedAtNote));
        root.add(WidgetFactory.removeMaxSize(gapsNote));
    }

    private StatCard newCard(String key, String caption) {
        // Prefixes the key so every card gets its own component name.
        return new StatCard("dayJournalCard:" + key, caption, factory.theme, factory.baseSize);
    }

    /**
     * Adds a caption, a two-line edit area and a spacer to the given parent. Typing only reports a
     * change, whereas buttons and checkboxes also confirm through onChanged; onConfirm is handed
     * to the edit area as its commit action.
     */
    private JTextArea addNoteArea(String caption, String key, JPanel parent) {
        parent.add(factory.createCaptionArea(caption));
        JTextArea area = factory.createEditArea(key, caption, 2, listener::onConfirm);
        PanelFactory.addChangeListener(area, () -> {
            // Silent while bind is filling the areas, so loading a day is not reported as an edit.
            if (!updating) {
                listener.onChanged();
            }
        });
        parent.add(WidgetFactory.removeMaxSize(area));
        parent.add(factory.createSpacer());
        return area;
    }

    /** Reports a change and commits it at once. */
    private void onChanged() {
        // Every button and checkbox handler goes through here, so none of them reports or commits
        // while bind is running.
        if (updating) {
            return;
        }
        listener.onChanged();
        listener.onConfirm();
    }

    /**
     * Picks the review range to show and save. An unticked box gives {0, 0}. A tick made since the
     * last bind gives {markedAtMillis, markedSession}, for example {1000, 5}. A box loaded as
     * ticked keeps the saved snapshot's rangeStart and rangeEnd, or {0, 0} when there is no
     * snapshot.
     */
    private long[] markedRange() {
        if (!reviewedCheck.isSelected()) {
            return new long[]{0, 0};
        }
        if (markedAtMillis > 0 || markedSession > 0) {
            return new long[]{markedAtMillis, markedSession};
        }
        // not marked in this session: fall back to the saved range
        return savedJournal == null
                ? new long[]{0, 0}
                : new long[]{savedJournal.rangeStart, savedJournal.rangeEnd};
    }

    /**
     * planNotes decides whether a focus question exists; blank or null means the focus answer is
     * not asked for.
     */
    void refreshGaps(String planNotes) {
        if (day == null) {
            return;
        }
        // Both notes show only for a ticked box on a reviewable day; otherwise their text is
        // cleared and they are hidden.
        boolean visible = reviewedCheck.isSelected() && reviewable;
        long[] marked = markedRange();
        // In replay mode a positive second value, the session stamp, is used as the review time;
        // otherwise the first value, the millis, is used.
        long reviewedAt = "replay".equals(day.mode) && marked[1] > 0 ? marked[1] : marked[0];
        String when = visible ? JournalText.describeDayReviewedAt(reviewedAt) : "";
        factory.setAreaText(reviewedAtNote, when);
        reviewedAtNote.setVisible(visible);
        reviewedCard.setValues(null,
                JournalText.describeRatio(day.reviewedTrades, day.tradeCount),
                reviewedCheck.isSelected()
                        ? JournalText.describeDayReviewedAt(reviewedAt) : "Day not marked reviewed",
                null);

        DayJournalGaps.Summary summary = new DayJournalGaps.Summary();
        summary.reviewable = reviewable;
        // With no rule rows at all, such as when no rule set was found, the day is not flagged as
        // having unconfirmed rules.
        summary.rulesConfirmed = rulesConfirmed || ruleButtons.isEmpty();
        summary.noTrades = day.tradeCount == 0;
        summary.hasFocusQuestion = planNotes != null && !planNotes.trim().isEmpty();
        summary.focusAnswered = focusYesButton.isSelected() || focusNoButton.isSelected();
        for (java.util.List<JToggleButton[]> ruleSet : ruleButtons.values()) {
            // A rule counts as answered when any of its three buttons is selected; rows are
            // counted across every rule set in the map.
            for (JToggleButton[] row : ruleSet) {
                summary.ruleTotal++;
                if (row[0].isSelected() || row[1].isSelected() || row[2].isSelected()) {
                    summary.ruleDone++;
                }
            }
        }
        summary.wentWell = wentWellArea.getText();
        summary.toImprove = toImproveArea.getText();
        summary.nextFocus = nextFocusArea.getText();
        for (TradeScores.ScoreCategory category : TradeScores.ScoreCategory.values()) {
            // Only blocks that bind left visible count, so a day without trades checks only
            // preparedness.
            if (scoreBlocks[category.ordinal()].isVisible()) {
                summary.scoreTotal++;
                boolean scored = false;
                for (JToggleButton button : scoreButtons[category.ordinal()]) {
                    scored |= button.isSelected();
                }
                if (scored) {
                    summary.scoreDone++;
                }
            }
        }
        summary.trades = day.tradeCount;
        summary.reviewedTrades = day.reviewedTrades;
        summary.unscoredTrades = day.unscoredTrades;

        // Each missing item goes on its own line of the note.
        factory.setAreaText(gapsNote,
                visible ? String.join("\n", DayJournalGaps.missingItems(summary)) : "");
        gapsNote.setVisible(visible);
    }

    /**
     * Adds one numbered text line and one three-button row per item, then stores the rows under
     * the group key. A saved answer selects the button whose index equals the answer's ordinal, so
     * the button order must match the FollowState order that writeTo maps back. Items beyond the
     * end of the saved list start unanswered.
     */
    private void addRuleRows(String group, List<String> items, List<SnapshotMerger.FollowState> saved) {
        List<JToggleButton[]> rows = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            JPanel row = factory.createFlowPanel("dayJournalRule:" + group + ":" + i);
            JTextArea text = factory.createReadOnlyText(
                    "dayJournalRuleText:" + group + ":" + i, (i + 1) + ". " + items.get(i), factory.theme.focus);
            JToggleButton[] buttons = {
                    factory.createToggleButton("dayJournalAnswer:" + i + ":followed", "Followed", Theme.Accent.GREEN),
                    factory.createToggleButton("dayJournalAnswer:" + i + ":not", "Not followed", Theme.Accent.RED),
                    factory.createToggleButton("dayJournalAnswer:" + i + ":na", "Not applicable", Theme.Accent.BLUE)
            };
            SnapshotMerger.FollowState state = saved == null || i >= saved.size() ? null : saved.get(i);
            for (int button = 0; button < buttons.length; button++) {
                JToggleButton current = buttons[button];
                // The initial selection is set before the listener is attached.
                current.setSelected(state != null && state.ordinal() == button);
                current.addActionListener(event -> {
                    if (current.isSelected()) {
                        for (JToggleButton other : buttons) {
                            if (other != current) {
                                other.setSelected(false);
                            }
                        }
                    }
                    onChanged();
                });
                row.add(current);
            }
            rows.add(buttons);
            ruleRows.add(WidgetFactory.removeMaxSize(text));
            ruleRows.add(WidgetFactory.removeMaxSize(row));
        }
        ruleButtons.put(group, rows);
    }

    /** The pre-trading rule set: the one saved under a rules-v key, else the store's set for the day. */
    static SnapshotMerger.Checkpoint findRuleSet(SnapshotMerger.BookStore store, DayJournalData day,
                                                 SnapshotMerger.Snapshot saved) {
        // Saved group keys are scanned in the map's order. The first rules-v key whose suffix
        // parses as a number and resolves to a checkpoint wins; for example, "rules-v3" asks the
        // store for checkpoint 3. Keys with a non-numeric suffix are skipped.
        if (saved != null) {
            for (String key : saved.groups.keySet()) {
                if (!key.startsWith(RULES_PREFIX)) {
                    continue;
                }
                try {
                    SnapshotMerger.Checkpoint checkpoint =
                            store.checkpointAt(Integer.parseInt(key.substring(RULES_PREFIX.length())));
                    if (checkpoint != null) {
                        return checkpoint;
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }
        // In replay mode there is no date lookup: the baseline is used when its count is positive,
        // else no set.
        if ("replay".equals(day.mode)) {
            return store.baseline.count > 0 ? store.baseline : null;
        }
        // Otherwise the checkpoint before the end of the day's time bounds is used.
        return store.checkpointBefore(EasternDates.dayBoundsMillis(day.date)[1]);
    }

    void bind(SnapshotMerger.BookStore store, DayJournalData day, SnapshotMerger.Snapshot saved,
              boolean reviewable, boolean sessionRecording) {
        // The finally block clears the flag even if filling throws, so later user edits are still
        // reported.
        updating = true;
        try {
            tradesCard.setValues(null, String.valueOf(day.tradeCount), JournalText.modeLabel(day.mode), null);
            // With zero trades the net is shown as $0.00 and coloured as zero rather than as NaN.
            double netPnl = day.tradeCount == 0 ? 0.0 : day.netPnl;
            netCard.setValues(null,
                    day.tradeCount == 0 ? "$0.00" : JournalText.formatSignedDollars(netPnl),
                    JournalText.describeMoneyCoverage(day.title, day.flagCount, day.tradeCount), null);
            netCard.setColors(MetricColors.toColor(MetricColors.MetricKind.MONEY, netPnl), null);
            winLossCard.setValues(null, day.wins + " / " + day.losses,
                    day.flatCount > 0 ? day.flatCount + " flat" : null, null);
            errorsCard.setValues(null, String.valueOf(day.checkTotal()),
                    JournalText.describeErrorTagsAndPlanned(day.checksDone, day.checksPending), null);
            reviewedCard.setValues(null, JournalText.describeRatio(day.reviewedTrades, day.tradeCount), null, null);

            // A day without trades gets a recording-state message; otherwise the account entries
            // are described. A positive warning count adds a second line.
            String note = day.tradeCount == 0
                    ? (sessionRecording ? "No trades recorded this day"
                    : "Recording of new trades in this mode is paused or off")
                    : JournalText.describeAccounts(day.entries);
            if (day.warningCount > 0) {
                note += "\n" + JournalText.describeUnmodeTrades(day.warningCount);
            }
            factory.setAreaText(tradesNote, note);
            tradesNote.setVisible(!note.isEmpty());
            // Old rows are removed before rebuilding so they do not pile up across binds.
            tradeRows.removeAll();
            for (DayJournalData.TradeRow row : day.trades) {
                tradeRows.add(WidgetFactory.removeMaxSize(tradeRow(row)));
            }

            ruleRows.removeAll();
            ruleButtons.clear();
            List<SnapshotMerger.Bookmark> confirmed = store.bookmarksFor(day.date, day.mode);
            rulesConfirmed = !confirmed.isEmpty();
            // Without confirmed bookmarks, the fallback rule set is shown under a not-confirmed
            // note. Its group key, rules-v plus the checkpoint count, is what findRuleSet parses
            // back on a later bind.
            if (confirmed.isEmpty()) {
                SnapshotMerger.Checkpoint cp = findRuleSet(store, day, saved);
                if (cp != null && !cp.tags.isEmpty()) {
                    ruleRows.add(WidgetFactory.removeMaxSize(factory.createReadOnlyText(
                            "dayJournalRulesNotConfirmed", "Rules were not confirmed before trading", factory.theme.thumb)));
                    addRuleRows(RULES_PREFIX + cp.count, cp.tags, saved == null ? null : saved.groups.get(RULES_PREFIX + cp.count));
                } else {
                    ruleRows.add(WidgetFactory.removeMaxSize(factory.createReadOnlyText(
                            "dayJournalNoRulesConfirmed", "No pre-trading rules confirmed", null)));
                }
            }
            // Each confirmed bookmark becomes its own group keyed by the bookmark id, with its
            // confirmation time shown above it.
            for (SnapshotMerger.Bookmark bookmark : confirmed) {
                ruleRows.add(WidgetFactory.removeMaxSize(factory.createReadOnlyText(
                        "dayJournalConfirmedAt:" + bookmark.id,
                        JournalText.describeConfirmedAt(ReplayCheck.effectiveTime(bookmark)), factory.theme.thumb)));
                addRuleRows(bookmark.id, bookmark.rules, saved == null ? null : saved.groups.get(bookmark.id));
            }

            // Any stored choice other than "yes" or "no" leaves both focus buttons off.
            focusYesButton.setSelected(saved != null && "yes".equals(saved.choice));
            focusNoButton.setSelected(saved != null && "no".equals(saved.choice));
            WidgetFactory.setTextLater(wentWellArea, saved == null ? "" : saved.footer);
            WidgetFactory.setTextLater(toImproveArea, saved == null ? "" : saved.caption);
            WidgetFactory.setTextLater(nextFocusArea, saved == null ? "" : saved.note);
            WidgetFactory.setTextLater(changeArea, saved == null ? "" : saved.tagline);
            WidgetFactory.setTextLater(noTradeReasonArea, saved == null ? "" : saved.remark);
            noTradeCheck.setSelected(saved != null && saved.archived);
            reviewedCheck.setSelected(saved != null && saved.enabled);
            savedJournal = saved;
            this.day = day;
            this.reviewable = reviewable;
            // Clearing the session stamps makes markedRange use the saved range until the user
            // ticks the box again.
            markedAtMillis = markedSession = 0;

            boolean noTrades = day.tradeCount == 0;
            for (TradeScores.ScoreCategory category : TradeScores.ScoreCategory.values()) {
                // Every level button is cleared first, then the stored level, if fromKey finds
                // one, is selected, so a category never keeps the previous day's selection.
                String saved1 = saved == null ? null : saved.props.get(category.key);
                for (JToggleButton button : this.scoreButtons[category.ordinal()]) {
                    button.setSelected(false);
                }
                TradeScores.ScoreLevel level = TradeScores.ScoreLevel.fromKey(saved1);
                if (level != null) {
                    this.scoreButtons[category.ordinal()][level.ordinal()].setSelected(true);
                }
                factory.setAreaText(gradeCountAreas[category.ordinal()],
                        JournalText.describeTradeGrades(day.scoreCountsFor(category)));
                gradeCountAreas[category.ordinal()].setVisible(!noTrades);
                // on a day without trades only preparedness is scored
                scoreBlocks[category.ordinal()].setVisible(
                        !noTrades || category == TradeScores.ScoreCategory.PREPAREDNESS);
            }

            // Review-only sections are hidden on a non-reviewable day; the no-trade section also
            // needs a day without trades.
            rulesSection.setVisible(reviewable);
            focusSection.setVisible(reviewable);
            nextSection.setVisible(reviewable);
            scoresSection.setVisible(reviewable);
            noTradeSection.setVisible(reviewable && noTrades);
            reviewedSection.setVisible(reviewable);
            // the notes (what went well, to improve) stay visible on every day
            root.revalidate();
            root.repaint();
        } finally {
            updating = false;
        }
    }

    /**
     * One row per trade: time, side, symbol (or "?"), signed net, distinct error tags when
     * present, and the reviewed state, joined by middle dots.
     */
    private JPanel tradeRow(DayJournalData.TradeRow row) {
        JPanel panel = factory.createPanel("dayJournalTrade:" + row.tradeId);
        StringBuilder text = new StringBuilder()
                .append(JournalText.formatTime(row.openedAt)).append(" \u00b7 ")
                .append(JournalText.describeSide(row.direction)).append(" \u00b7 ")
                .append(row.symbol.isEmpty() ? "?" : row.symbol).append(" \u00b7 ")
                .append(JournalText.formatSignedDollars(row.pnl));
        if (!row.errors.isEmpty()) {
            text.append(" \u00b7 errors: ").append(String.join(", ", row.errors));
        }
        text.append(row.reviewed ? " \u00b7 Reviewed" : " \u00b7 Not reviewed");
        // Green for a gain, red for a loss, plain label colour for zero or an unknown (NaN) value.
        Color color = !Double.isFinite(row.pnl) ? factory.theme.labelText
                : row.pnl > 0 ? factory.theme.accentColor(Theme.Accent.GREEN)
                : row.pnl < 0 ? factory.theme.accentColor(Theme.Accent.RED)
                : factory.theme.labelText;
        panel.add(WidgetFactory.removeMaxSize(
                factory.createReadOnlyText("dayJournalTradeText:" + row.tradeId, text.toString(), color)));
        JPanel actions = factory.createFlowPanel("dayJournalTradeGo:" + row.tradeId);
        actions.add(factory.createButton("dayJournalOpenInReview:" + row.tradeId, "Open in Review", null,
                () -> listener.openTrade(row.tradeId)));
        panel.add(WidgetFactory.removeMaxSize(actions));
        panel.add(factory.createSpacer());
        return panel;
    }

    /** Copies the form into a journal entry; the review-only fields only when reviewable. */
    void writeTo(SnapshotMerger.SnapshotBuilder builder, boolean reviewable) {
        // The two notes are written on every day; everything after the early return is written
        // only for reviewable days.
        builder.setFooter(wentWellArea.getText()).setCaption(toImproveArea.getText());
        if (!reviewable) {
            return;
        }
        // An empty choice is written when neither focus button is selected. markedRange is called
        // twice, and both calls read the same state.
        builder.setChoice(focusYesButton.isSelected() ? "yes" : focusNoButton.isSelected() ? "no" : "")
                .setNote(nextFocusArea.getText()).setTagline(changeArea.getText())
                .setEnabled(reviewedCheck.isSelected()).setRange(markedRange()[0], markedRange()[1])
                .setArchived(noTradeCheck.isSelected()).setRemark(noTradeReasonArea.getText());
        for (TradeScores.ScoreCategory category : TradeScores.ScoreCategory.values()) {
            // Stays null when no level button is selected; the last selected one in ordinal order
            // would win, but exclusion keeps at most one.
            String level = null;
            for (TradeScores.ScoreLevel candidate : TradeScores.ScoreLevel.values()) {
                if (scoreButtons[category.ordinal()][candidate.ordinal()].isSelected()) {
                    level = candidate.key;
                }
            }
            // a hidden category with a level is left as stored
            if (scoreBlocks[category.ordinal()].isVisible() || level == null) {
                // A visible category is always written, and a null level clears it. A hidden
                // category with no selection is also written as null.
                builder.putProp(category.key, level);
            }
        }
        // Answers are written by index with the set's size. For a three-rule set with only the
        // second marked Not followed, the calls are (key, 0, null, 3), (key, 1, NOT_FOLLOWED, 3)
        // and (key, 2, null, 3).
        for (Map.Entry<String, List<JToggleButton[]>> ruleSet : ruleButtons.entrySet()) {
            int total = ruleSet.getValue().size();
            for (int i = 0; i < total; i++) {
                JToggleButton[] row = ruleSet.getValue().get(i);
                SnapshotMerger.FollowState state = row[0].isSelected() ? SnapshotMerger.FollowState.FOLLOWED
                        : row[1].isSelected() ? SnapshotMerger.FollowState.NOT_FOLLOWED
                        : row[2].isSelected() ? SnapshotMerger.FollowState.NOT_APPLICABLE : null;
                builder.putGroupItem(ruleSet.getKey(), i, state, total);
            }
        }
    }
}

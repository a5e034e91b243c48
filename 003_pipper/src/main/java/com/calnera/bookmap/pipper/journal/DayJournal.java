package com.calnera.bookmap.pipper.journal;

import com.calnera.bookmap.pipper.analytics.chart.Theme;
import com.calnera.bookmap.pipper.journal2.PanelFactory;
import com.calnera.bookmap.pipper.ui.HoverTips;

import java.awt.Color;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Day tab of the journal: trading rules, focus, goal and plan notes for one day.
 */
final class DayJournal {

    /**
     * Callbacks from the day view to its host.
     */
    interface Listener {
        void onConfirm();

        /** An edit area of the day view changed. */
        void onChanged();

        /** The confirm button was pressed with the parsed rules. */
        void onRulesEdit(List<String> rules, int baseRevision);

        /** The edited rules differ from the saved ones and should be saved. */
        void onRulesSave(List<String> rules, int baseRevision);
    }

    final JPanel planPanel;
    private final WidgetFactory factory;
    private final Listener listener;
    private final JPanel rulesPanel;
    private final JPanel focusPanel;
    private final JPanel goalPanel;
    private final JTextArea weeklyGoalsArea;
    final RulesPanel rulesEditor;
    final JTextArea focusArea;
    final JTextArea goalArea;
    final JTextArea planNotesArea;
    final JButton confirmButton;
    final JTextArea timingArea;
    final JTextArea laterConfirmsArea;
    final JTextArea carriedArea;
    final JTextArea rulesNoteArea;

    /** The rules last known as saved, to detect unsaved edits. */
    private List<String> savedRules = new ArrayList<>();

    /** Revision of the saved rules, sent along with each save. */
    int revision;

    /**
     * Where a carried focus came from, and the focus text it carried.
     */
    private String focusRule = "";
    private String focusRuleId = "";

    private String statusMessage = "";

    /** Set while showDay fills the areas, so the change listeners stay quiet. */
    private boolean updating;

    DayJournal(WidgetFactory factory, Listener listener) {
        this.factory = factory;
        this.listener = listener;

        planPanel = factory.createTitledPanel("dayJournalPlan", "Daily Plan");

        rulesPanel = factory.createPanel("dayJournalRulesBlock");
        rulesPanel.add(factory.createCaptionArea("My Trading Rules"));
        rulesEditor = new RulesPanel(factory, this::saveRules);
        rulesPanel.add(WidgetFactory.removeMaxSize(rulesEditor));
        rulesPanel.add(factory.createSpacer());

        JPanel confirmRow = factory.createFlowPanel("dayJournalConfirmRow");
        confirmButton = factory.createButton("dayJournalConfirm", "Confirm my rules for today", null, () -> {
            // isOverLimit also shows the note, so an over-limit confirm gives feedback instead of
            // failing silently.
            if (!isOverLimit()) {
                listener.onRulesEdit(parseRules(rulesEditor.getText2()), revision);
            }
        });
        confirmRow.add(confirmButton);
        rulesPanel.add(WidgetFactory.removeMaxSize(confirmRow));

        // Notes about the rules, such as the over-limit note, show here.
        rulesNoteArea = factory.createReadOnlyText("dayJournalRulesNote",
                "Over the limit: at most 20 rules of 300 characters. Not saved yet.",
                factory.theme.accentColor(Theme.Accent.RED));
        rulesNoteArea.setVisible(false);
        rulesPanel.add(WidgetFactory.removeMaxSize(rulesNoteArea));

        timingArea = factory.createReadOnlyText("dayJournalTiming", "No rules confirmed for this day", (Color) null);
        laterConfirmsArea = factory.createReadOnlyText("dayJournalLaterConfirms", "", factory.theme.thumb);
        rulesPanel.add(WidgetFactory.removeMaxSize(timingArea));
        rulesPanel.add(WidgetFactory.removeMaxSize(laterConfirmsArea));
        rulesPanel.add(factory.createSpacer());
        planPanel.add(WidgetFactory.removeMaxSize(rulesPanel));

        focusPanel = factory.createPanel("dayJournalFocusBlock");
        focusPanel.add(factory.createCaptionArea("Focus for today"));
        focusArea = factory.createEditArea("dayJournalFocus", "Focus for today", 2, listener::onConfirm);
        watchArea(focusArea);
        focusPanel.add(WidgetFactory.removeMaxSize(focusArea));
        carriedArea = factory.createReadOnlyText("dayJournalCarried", "", factory.theme.thumb);
        focusPanel.add(WidgetFactory.removeMaxSize(carriedArea));
        focusPanel.add(factory.createSpacer());
        planPanel.add(WidgetFactory.removeMaxSize(focusPanel));

        goalPanel = factory.createPanel("dayJournalGoalBlock");
        goalPanel.add(factory.createCaptionArea("Goal for today"));
        goalArea = factory.createEditArea("dayJournalGoal", "Goal for today", 2, listener::onConfirm);
        watchArea(goalArea);
        goalPanel.add(WidgetFactory.removeMaxSize(goalArea));
        goalPanel.add(factory.createSpacer());
        planPanel.add(WidgetFactory.removeMaxSize(goalPanel));

        // Weekly goals, read only in this view.
        weeklyGoalsArea = factory.createReadOnlyText("dayJournalWeeklyGoals", "", factory.theme.labelText);
        planPanel.add(WidgetFactory.removeMaxSize(weeklyGoalsArea));

        planPanel.add(factory.createCaptionArea("Plan notes"));
        planNotesArea = factory.createEditArea("dayJournalPlanNotes", "Plan notes", 3, listener::onConfirm);
        watchArea(planNotesArea);
        planPanel.add(WidgetFactory.removeMaxSize(planNotesArea));
    }

    private void watchArea(JTextArea area) {
        PanelFactory.addChangeListener(area, () -> {
            if (!updating) {
                listener.onChanged();
            }
        });
    }

    /** Shows or clears the over-limit note; true when the rules are over the limit. */
    private boolean isOverLimit() {
        // A null editor text counts as empty. Both \n and \r\n end a line. Blank lines are not
        // counted, but length is measured on the untrimmed row, so spaces at either end count. For
        // example, 21 non-blank lines are over the limit, and so is one line of 301 characters.
        String[] lines = (rulesEditor.getText2() == null ? "" : rulesEditor.getText2()).split("\r?\n");
        int count = 0;
        boolean tooLong = false;
        for (String row : lines) {
            String anyText = row.trim();
            if (anyText.isEmpty()) {
                continue;
            }
            count++;
            if (row.length() > 300) {
                tooLong = true;
            }
        }
        boolean over = tooLong | count > 20;
        // Only the over-limit note is cleared here, so any other note, such as the external-change
        // one, stays shown.
        if (over) {
            setNote("Over the limit: at most 20 rules of 300 characters. Not saved yet.");
        } else if ("Over the limit: at most 20 rules of 300 characters. Not saved yet.".equals(statusMessage)) {
            setNote("");
        }
        return over;
    }

    /** Asks for a save when the rules are within the limit and differ from the saved ones. */
    private void saveRules() {
        if (isOverLimit()) {
            return;
        }
        List<String> rules = parseRules(rulesEditor.getText2());
        // When the rules are unchanged, nothing is sent and any leftover note is cleared.
        if (!rules.equals(savedRules)) {
            listener.onRulesSave(rules, revision);
        } else {
            setNote("");
        }
    }

    /**
     * True when the non-blank editor lines differ from the saved rules.
     */
    boolean isDirty() {
        List<String> now = new ArrayList<>();
        for (String row : (rulesEditor.getText2() == null ? "" : rulesEditor.getText2()).split("\r?\n")) {
            if (!row.trim().isEmpty()) {
                now.add(row);
            }
        }
        return !now.equals(savedRules);
    }

    /**
     * Saves pending rule edits, unless a note is showing.
     */
    void saveIfChanged() {
        // A showing note blocks the automatic save. For example, after onExternalChange the edit
        // waits until the note is cleared, and hasBlockedChanges reports that state.
        if (isDirty() && statusMessage.isEmpty()) {
            saveRules();
        }
    }

    /**
     * True when rule edits are pending and a note holds them back.
     */
    boolean hasBlockedChanges() {
        return isDirty() && !statusMessage.isEmpty();
    }

    /** Splits the editor text into lines and cleans them into a rule list. */
    static List<String> parseRules(String text) {
        return SnapshotMerger.sanitizeList(Arrays.asList((text == null ? "" : text).split("\r?\n")));
    }

    /* ---------- render ---------- */

    /**
     * Fills the day view for the given day and mode. Unsaved rule edits are kept.
     */
    void showDay(SnapshotMerger.BookStore store, String dayKey, String modeKey,
            SnapshotMerger.Snapshot dayScratch, SnapshotMerger.Snapshot carried, long sessionEndMillis,
            boolean editable, boolean viewingToday) {
        updating = true;
        try {
            // Rules are reloaded from the store only when no save is pending and the editor
            // matches the saved rules. Otherwise the user's edits and their base revision stay,
            // and a refresh does not drop them.
            if (!rulesEditor.isFocusInside() && !isDirty()) {
                // A copy, so that later changes to the store's list do not change what counts as
                // saved.
                savedRules = new ArrayList<>(store.baseline.tags);
                revision = store.baseline.count;
                rulesEditor.setText(String.join("\n", store.baseline.tags));
                setNote("");
            }

            List<SnapshotMerger.Bookmark> confirms = store.bookmarksFor(dayKey, modeKey);
            // The first bookmark drives the timing line. Each later one adds a line from index 1,
            // with no leading newline on the first. For example, 3 confirms give one timing line
            // and two later lines.
            SnapshotMerger.Bookmark first = confirms.isEmpty() ? null : confirms.get(0);
            factory.setAreaText(timingArea, first == null ? "No rules confirmed for this day"
                    : JournalText.describeConfirmation(ReplayCheck.check(first, modeKey, sessionEndMillis),
                            ReplayCheck.effectiveTime(first)));
            StringBuilder later = new StringBuilder();
            for (int i = 1; i < confirms.size(); i++) {
                SnapshotMerger.Bookmark confirm = confirms.get(i);
                later.append(i == 1 ? "" : "\n").append(JournalText.describeConfirmedAgain(
                        ReplayCheck.effectiveTime(confirm)));
            }
            factory.setAreaText(laterConfirmsArea, later.toString());
            laterConfirmsArea.setVisible(later.length() > 0);

            String text = dayScratch == null ? "" : dayScratch.text;
            focusRule = dayScratch == null ? "" : dayScratch.version;
            String carriedMessage = "";
            // A carried focus is used only when the day has no focus text of its own. It then
            // brings its code as the source.
            if (text.isEmpty() && carried != null) {
                text = carried.note;
                focusRule = carried.code;
            }
            // Keeps the focus text exactly as shown with its source. writeTo compares against it
            // to decide whether the source still applies.
            focusRuleId = focusRule.isEmpty() ? "" : text;
            if (!focusRule.isEmpty()) {
                carriedMessage = JournalText.describeCarriedFrom(focusRule)
                        + ("no".equals(carried == null ? "" : carried.choice) && focusRule.equals(carried.code)
                        ? "\nNot achieved on that day. Keep it?" : "");
            }
            WidgetFactory.setTextLater(focusArea, text);
            factory.setAreaText(carriedArea, carriedMessage);
            carriedArea.setVisible(!carriedMessage.isEmpty());
            WidgetFactory.setTextLater(goalArea, dayScratch == null ? "" : dayScratch.summary);
            WidgetFactory.setTextLater(planNotesArea, dayScratch == null ? "" : dayScratch.headline);

            // Rules can only be confirmed while today is shown.
            confirmButton.setEnabled(viewingToday);
            HoverTips.setTipText(confirmButton, viewingToday ? null
                    : factory.host.getTextFor("Rules are confirmed for today only, in the mode shown. A past day keeps what was confirmed then."));
            rulesPanel.setVisible(editable);
            focusPanel.setVisible(editable);
            goalPanel.setVisible(editable);
            // dayKey must be an ISO date such as 2024-01-31, or LocalDate.parse throws
            // DateTimeParseException and the rest of the view is not filled.
            RuleMerger.RuleSet weekly = store.stateFor(new PeriodScope("week",
                    LocalDate.parse(dayKey), modeKey));
            StringBuilder weeklyText = new StringBuilder("Weekly goals (read only here)");
            if (weekly != null) {
                for (RuleMerger.Goal goal : weekly.goals) {
                    weeklyText.append("\n").append(goal.text);
                }
            }
            factory.setAreaText(weeklyGoalsArea, weeklyText.toString());
            // Hidden unless the view is editable and the week has at least one goal; the caption
            // alone is never shown.
            weeklyGoalsArea.setVisible(editable && weekly != null && !weekly.goals.isEmpty());
        } finally {
            // Reset in finally so that a failure while filling cannot leave watchArea's listeners
            // muted.
            updating = false;
        }
    }

    /* ---------- write back ---------- */

    /**
     * Writes the areas into the draft; focus and goal only when asked for.
     */
    void writeTo(SnapshotMerger.SnapshotBuilder draft, boolean focusWanted) {
        // Focus and goal are written only when asked for, while plan notes are always written.
        if (focusWanted) {
            draft.setText(focusArea.getText())
                    .setVersion(focusRule.isEmpty() || !focusArea.getText().equals(focusRuleId) ? "" : focusRule)
                    .setSummary(goalArea.getText());
        }
        draft.setHeadline(planNotesArea.getText());
    }

    /** Current text of the rules editor. */
    String getRulesText() {
        return rulesEditor.getText2();
    }

    /* ---------- parts of the host ---------- */

    void setNote(String text) {
        // Null is treated as empty, and an empty note hides the area.
        statusMessage = text == null ? "" : text;
        factory.setAreaText(rulesNoteArea, statusMessage);
        rulesNoteArea.setVisible(!statusMessage.isEmpty());
    }

    /** The rules were changed in another window: takes the new revision and reports the edit as unsaved. */
    void onExternalChange(int newRevision) {
        // Taking the new revision lets the next save build on the other window's rules. The note
        // holds back saveIfChanged until it is cleared.
        revision = newRevision;
        setNote("These rules were changed in another window after this one showed them. This edit was not saved.");
    }

    /** Shows a note under the rules. */
    void showNote(String text) {
        setNote(text);
    }

    /** Records rules that were saved, with their new revision. */
    void setSavedRules(List<String> savedRules, int revision) {
        this.savedRules = new ArrayList<>(savedRules);
        this.revision = revision;
        // The over-limit note stays; any other note is cleared.
        if (!"Over the limit: at most 20 rules of 300 characters. Not saved yet.".equals(statusMessage)) {
            setNote("");
        }
    }
}

/*
 * Shows and edits the planning record of one week or month (goals with a metric and target, a
 * weekly dollar budget with a loss basis, and a reflection) next to a review built from facts
 * fetched for that period. setPeriod parks the current edits in a per-period draft map and tries
 * to save them, then reloadPeriod refills the fields from a parked draft, the stored record or a
 * copy of the previous period. loadFacts requests facts whose callback renders coverage, goal
 * progress, budget use, a per-day table, score counts and an equity chart. Every edit goes through
 * markEdited, which bumps editCount, and saveDraft and confirmGoals compare against that counter
 * to tell whether edits arrived while a save was pending. The generation counter and the detached
 * flag make stale fact callbacks and late save results leave the screen alone.
 */
package com.calnera.bookmap.pipper.journal;

import com.calnera.bookmap.pipper.analytics.chart.ComboBoxLook;
import com.calnera.bookmap.pipper.analytics.chart.PeriodEquityPanel;
import com.calnera.bookmap.pipper.analytics.chart.Theme;
import com.calnera.bookmap.pipper.review.TradeScores;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.datatransfer.StringSelection;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.Scrollable;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The period journal: the goals, weekly budget and reflection of one week or month, with
 * a review of the period's recorded facts. When the period source is absent or not ready,
 * the review shows a "not available" state rather than empty counts.
 * <p>Edits are kept as drafts per period until a save for that period is acknowledged.</p>
 */
public final class PeriodJournalPanel extends JPanel implements Scrollable {

  /** Captured edits not yet confirmed-saved for one period. */
  private static final class DraftEntry {
    /**
     * The record the draft was edited from; saveDraft passes it to the store as the expected
     * state.
     */
    final RuleMerger.RuleSet base;
    /**
     * The rule set built from the fields at the moment the edits were parked.
     */
    final RuleMerger.RuleSet draft;
    final long editVersion;         // editCount captured with the draft
    /**
     * Set while a store save for this entry is pending; saveDraft returns early while it is true,
     * so the same entry is not sent twice.
     */
    boolean saving;
    /**
     * Set when the last save result was not acknowledged; reloadPeriod and hasSaveFailure read it
     * so the failure is still shown after switching back to the period.
     */
    boolean saveRejected;

    /**
     * Both flags start false. Entries are only created by stashDraft.
     */
    DraftEntry(RuleMerger.RuleSet base, RuleMerger.RuleSet draft, long editVersion) {
      this.base = base;
      this.draft = draft;
      this.editVersion = editVersion;
    }
  }

  /**
   * Labels for each goal's metric box in StatMetric declaration order, so a box index maps
   * directly to StatMetric.values()[index] and to metricKeys[index].
   */
  static final String[] metricLabels = Arrays.stream(StatMetric.values())
      .map(metric -> metric.label).toArray(String[]::new);
  /**
   * Stored metric keys, parallel to metricLabels. toGoal writes metricKeys at the selected index,
   * and the GoalRow constructor looks a saved key up here.
   */
  static final String[] metricKeys = Arrays.stream(StatMetric.values())
      .map(metric -> metric.key).toArray(String[]::new);

  /** One tracked period goal: a text, a measured metric, a numeric target, and the
   *  trader's own mark for whether it was met. */
  private final class GoalRow {
    /**
     * The goal as loaded. toGoal carries its id and any extras this row does not edit into the
     * rebuilt goal.
     */
    final RuleMerger.Goal goal;
    /**
     * Built through the enclosing panel's factory, so rows can only be made once the panel
     * constructor has assigned theme.
     */
    final JPanel row = theme.createTitledPanel("periodGoal", "Goal");
    final JTextArea goalText;
    final JTextArea targetText;
    final JTextArea actualText;
    final JComboBox<String> metricBox;
    final JComboBox<String> metBox;
    final JProgressBar progressBar;

    GoalRow(RuleMerger.Goal goal) {
      this.goal = goal;
      // Both edit areas hand the panel's saveDraft to the factory as their callback, so that
      // callback saves the whole period, not just this row.
      goalText = theme.createEditArea("periodGoalText", "Goal", 2, PeriodJournalPanel.this::saveDraft);
      targetText = theme.createEditArea("periodGoalTarget", "Target", 1, PeriodJournalPanel.this::saveDraft);
      // Replaced by clearFacts and renderFacts once a period is loaded.
      actualText = theme.createReadOnlyText("periodGoalActual", "Progress unavailable", theme.theme.labelText);
      // The 0–100 range matches the percent from progressPercent. renderFacts hides the bar when
      // that percent is negative.
      progressBar = new JProgressBar(0, 100);
      progressBar.setName("periodGoalProgress");
      progressBar.setFont(theme.bodyFont);
      progressBar.setStringPainted(true);
      metricBox = new WrappingComboBox(metricLabels);
      metricBox.setFont(theme.bodyFont);
      metricBox.setName("periodGoalMetric");
      metBox = new WrappingComboBox(new String[]{"Not marked", "Met", "Not met"});
      metBox.setFont(theme.bodyFont);
      metBox.setName("periodGoalMet");
      ComboBoxLook.apply(metricBox, theme.theme);
      ComboBoxLook.apply(metBox, theme.theme);
      WidgetFactory.setTextLater(goalText, goal.text);
      // Goal extras hold JSON-quoted strings (toGoal writes them through JournalJson.quote), so
      // reads go through mapValueOr rather than a plain map get.
      WidgetFactory.setTextLater(targetText, mapValueOr(goal.extras, "target", ""));
      String savedMetric = mapValueOr(goal.extras, "metric", "");
      // An empty or unknown saved key matches nothing and leaves the box on index 0, the first
      // StatMetric.
      for (int i = 0; i < metricKeys.length; i++) if (metricKeys[i].equals(savedMetric)) metricBox.setSelectedIndex(i);
      String savedMet = mapValueOr(goal.extras, "met", "");
      // A stored "met" selects index 1 and "not-met" selects index 2. Anything else, including an
      // empty value, selects 0 ("Not marked"). toGoal writes the reverse mapping.
      metBox.setSelectedIndex("met".equals(savedMet) ? 1 : "not-met".equals(savedMet) ? 2 : 0);
      watchTextArea(goalText);
      watchTextArea(targetText);
      // These listeners are added after the selections above are set, so only later selection
      // changes count as edits.
      metricBox.addActionListener(event -> markEdited());
      metBox.addActionListener(event -> markEdited());
      row.add(goalText);
      row.add(metricBox);
      row.add(theme.createCaptionArea("Target"));
      row.add(targetText);
      row.add(actualText);
      row.add(progressBar);
      row.add(metBox);
      // Shown for a carried goal whose previous mark was "not-met" (carryForward moved it to
      // carryMet). For week scope the caption reads "Not met last week — copied for this week".
      if ("not-met".equals(mapValueOr(goal.extras, "carryMet", ""))) {
        row.add(theme.createCaptionArea("Not met last " + period.scope + " — copied for this " + period.scope));
      }
      // Drops the row from the list that buildDraft reads and from the visible panel, then marks
      // the draft edited so the removal is saved.
      row.add(theme.createButton("periodRemoveGoal", "Remove goal", null, () -> {
        goalRows.remove(this);
        goalsPanel.remove(row);
        markEdited();
        goalsPanel.revalidate();
        goalsPanel.repaint();
      }));
    }

    /**
     * Starts from the loaded extras so keys such as carryMet survive, then overwrites metric,
     * target and met with quoted strings. For example, metBox at index 2 stores quote("not-met")
     * and index 0 stores quote("").
     */
    RuleMerger.Goal toGoal() {
      Map<String, String> values = new LinkedHashMap<>(goal.extras);
      values.put("metric", JournalJson.quote(metricKeys[metricBox.getSelectedIndex()]));
      values.put("target", JournalJson.quote(targetText.getText()));
      values.put("met", JournalJson.quote(metBox.getSelectedIndex() == 1 ? "met"
          : metBox.getSelectedIndex() == 2 ? "not-met" : ""));
      return new RuleMerger.Goal(goal.id, goalText.getText(), values);
    }
  }

  /**
   * Reports whether a trade log is loaded, which gates the planning and budget panels, and
   * supplies the last-modified value and dirty flags recorded with each confirmation.
   */
  private final JournalBackend controller;
  /**
   * Holds saved rule sets, confirmation history, day snapshots and bookmarks. saveRecord and
   * saveMarker report a DayJournal2.Outcome through a callback.
   */
  private final DayJournal2 store;
  /**
   * May be null. In that case no facts are requested and the review stays in its "Not available"
   * state.
   */
  private final JournalExporter periodSource;
  private final WidgetFactory theme;
  /** The tracked goals of the current period, in display order. */
  private final List<GoalRow> goalRows = new ArrayList<>();
  private final JPanel goalsPanel;
  private final JPanel budgetPanel;
  private final JTextArea budgetField; // weekly budget in dollars
  private final JTextArea reflectionPromptsArea;
  private final JComboBox<String> budgetMethodBox;
  /** Budget used and remaining on the selected P&L basis. */
  private final JTextArea budgetActualArea;
  /**
   * Null until the first setPeriod; most methods return early while it is null.
   */
  private PeriodScope period;
  private RuleMerger.RuleSet baseline; // snapshot this draft started from; save merges against it
  /**
   * Facts for the current period, or null while they load and after clearFacts.
   */
  private FactSnapshot review;
  private final JTextArea statusArea;
  private final JTextArea coverageArea;
  private final JTextArea reflectionArea;
  private boolean loadingReview;   // field population must not mark the draft dirty
  /** Whether the shown fields hold edits not yet saved. */
  private boolean dirty;
  private boolean detached;        // the tab is closed; nothing may load or save
  private boolean saveFailed;      // the latest save for the period being viewed was rejected
  private long generation;         // invalidates in-flight fact loads across period switches
  private long editCount;          // draft revision counter — confirm and save must agree on the draft
  /** Unsaved edits parked per period while the trader views another one. */
  private final Map<PeriodScope, DraftEntry> drafts = new HashMap<>();
  private final JPanel planningPanel;
  private final JTextArea confirmationHistoryArea;
  private final JTextArea dayRollupArea;
  private final JTextArea scoreArea;
  /** Index of the confirmation revision displayed; -1 follows the newest at each load. */
  private int confirmationIndex = -1;
  private final JPanel curvesPanel;
  private final DailyTable dayRollupView;
  private final JButton copyButton;
  private FactSnapshot lastRendered;           // chart rebuild guard

  /**
   * Builds the layout from top to bottom: planning (goals, add and confirm buttons, confirmation
   * history, budget), the status line, period review, retry, reflection, daily review, charts and
   * copy. Nothing loads until setPeriod supplies a period.
   */
  public PeriodJournalPanel(
      JournalBackend controller,
      DayJournal2 store,
      JournalExporter periodSource,
      WidgetFactory theme) {
    this.controller = controller;
    this.store = store;
    this.periodSource = periodSource;
    this.theme = theme;
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    setBackground(theme.theme.canvas);
    setName("periodJournalPanel");

    statusArea = theme.createReadOnlyText("periodStatus", "", theme.theme.thumb);
    planningPanel = theme.createPanel("periodPlanning");
    add(planningPanel);
    JPanel planningSection = theme.createTitledPanel("periodGoalsSection", "Goals");
    planningPanel.add(planningSection);
    goalsPanel = theme.createPanel("periodGoals");
    planningSection.add(goalsPanel);
    planningPanel.add(theme.createButton("periodAddGoal", "Add goal", null, () -> {
      // The limit of 10 goals is checked only when adding here; addGoalRow itself does not check
      // it, so a loaded record with more goals is shown in full.
      if (goalRows.size() >= 10) {
        statusArea.setText("Up to 10 goals per period.");
        return;
      }
      // A new goal gets a fresh random id and empty extras. Carried goals keep their earlier id,
      // which sameGoals compares.
      addGoalRow(new RuleMerger.Goal(UUID.randomUUID().toString(), "", Map.of()));
      markEdited();
    }));

    budgetPanel = theme.createTitledPanel("weeklyBudget", "Weekly risk budget");
    budgetField = theme.createEditArea("weeklyBudgetAmount", "Weekly risk budget in dollars", 1, this::saveDraft);
    // buildDraft stores index 0 as "offset" and index 1 as "losses". renderFacts passes index != 0
    // to the stat methods as the losses-only flag.
    budgetMethodBox = new WrappingComboBox(new String[]{"Wins offset losses", "Count losses only"});
    budgetMethodBox.setFont(theme.bodyFont);
    ComboBoxLook.apply(budgetMethodBox, theme.theme);
    budgetMethodBox.setName("weeklyBudgetMethod");
    budgetMethodBox.addActionListener(event -> markEdited());
    budgetActualArea = theme.createReadOnlyText("weeklyBudgetActual", "No budget entered", theme.theme.labelText);
    budgetPanel.add(theme.createCaptionArea("Budget in dollars"));
    budgetPanel.add(budgetField);
    budgetPanel.add(budgetMethodBox);
    budgetPanel.add(budgetActualArea);
    planningPanel.add(budgetPanel);
    watchTextArea(budgetField);

    add(statusArea);
    JPanel dataSection = theme.createTitledPanel("periodFactsSection", "Period review");
    add(dataSection);

    coverageArea = theme.createReadOnlyText("periodCoverage", "", theme.theme.labelText);
    dataSection.add(coverageArea);
    planningPanel.add(theme.createButton("periodConfirm", "Confirm goals", null, this::confirmGoals));
    JPanel historySection = theme.createTitledPanel("periodConfirmationsSection", "Confirmed goals");
    planningPanel.add(historySection);
    confirmationHistoryArea = theme.createReadOnlyText("periodConfirmationHistory", "No goals confirmed", theme.theme.labelText);
    historySection.add(confirmationHistoryArea);
    JPanel historyButtons = theme.createFlowPanel("periodHistoryNavigation");
    // Earlier stops at 0. Later can run past the end, and renderConfirmation then clamps it to the
    // newest entry.
    historyButtons.add(theme.createButton("periodEarlierConfirmation", "Earlier confirmation", null,
        () -> { confirmationIndex = Math.max(0, confirmationIndex - 1); renderConfirmation(); }));
    historyButtons.add(theme.createButton("periodLaterConfirmation", "Later confirmation", null,
        () -> { confirmationIndex += 1; renderConfirmation(); }));
    historySection.add(historyButtons);
    // Forcing dirty lets saveDraft pass its first check; it then re-stashes the current fields and
    // sends them again.
    add(theme.createButton("periodRetry", "Retry save", null, () -> { dirty = true; saveDraft(); }));
    reflectionArea = theme.createEditArea("periodReflection", "Reflection", 4, this::saveDraft);
    watchTextArea(reflectionArea);
    JPanel reflectionSection = theme.createTitledPanel("periodReflectionSection", "Reflection");
    reflectionPromptsArea = theme.createReadOnlyText("weeklyReflectionPrompts",
        "Review your prior goals. What worked? What should improve? What are your next actions?",
        theme.theme.labelText);
    // reloadPeriod shows the prompts only for week scope.
    reflectionPromptsArea.setVisible(false);
    reflectionSection.add(reflectionPromptsArea);
    reflectionSection.add(reflectionArea);
    add(reflectionSection);
    JPanel dayReviewSection = theme.createTitledPanel("periodDailySection", "Daily review");
    add(dayReviewSection);

    dayRollupArea = theme.createReadOnlyText("periodDayRollup", "", theme.theme.labelText);
    // The text rollup stays hidden but is still filled, because copySummaryText includes it.
    dayRollupArea.setVisible(false);
    dayReviewSection.add(dayRollupArea);
    dayRollupView = new DailyTable(theme);
    dayReviewSection.add(dayRollupView.scroll);
    scoreArea = theme.createReadOnlyText("periodScoreSummary", "", theme.theme.labelText);
    dayReviewSection.add(scoreArea);
    curvesPanel = theme.createPanel("periodCurves");
    add(curvesPanel);

    // Copies only while the shown facts are still current for the source; stale facts are cleared
    // instead. A clipboard error is reported in the status line rather than thrown.
    copyButton = theme.createButton("periodCopy", "Copy summary", null, () -> {
      if (review != null && periodSource != null && periodSource.isCurrent(review)) {
        String summary = copySummaryText();
        try {
          com.calnera.bookmap.pipper.ui.ClipboardHolder.getClipboard()
              .setContents(new StringSelection(summary), null);
        } catch (RuntimeException error) {
          statusArea.setText("Copy failed: the clipboard is in use by another program. Try again.");
        }
        return;
      }
      clearFacts();
    });
    add(copyButton);
    // renderFacts enables the button once the facts are current.
    copyButton.setEnabled(false);
  }

  public void setPeriod(String scope, String start, String mode) {
    // start must be an ISO date such as 2024-01-08 for LocalDate.parse. A bad value throws before
    // any state changes.
    PeriodScope target = new PeriodScope(scope, LocalDate.parse(start), mode);
    // Reselecting the shown period only refetches facts, so its edits and draft state stay as they
    // are.
    if (target.equals(period)) { loadFacts(); return; }
    // Park the current edits under their own period and try to save them before switching.
    stashDraft();
    // Runs while period still names the old period, so both the parked entry and its save target
    // the old scope.
    saveDraft();
    period = target;
    // Any fact callback still pending for the old period now fails its generation check and is
    // dropped.
    generation += 1;
    baseline = null;
    dirty = false;
    clearFacts();
    // -1 makes renderConfirmation show the newest confirmation of the new period.
    confirmationIndex = -1;
    reloadPeriod();
  }

  /** Rebuild the rule fields from the parked draft, the stored record, or a carried
   *  record from the previous same-scope period — then fetch the facts for the period. */
  void reloadPeriod() {
    RuleMerger.RuleSet saved = store.getState().stateFor(period);
    // The previous same-scope period feeds both the carried copy and the fallback budget method.
    RuleMerger.RuleSet carryFrom = store.getState().stateFor(period.previous());
    DraftEntry draft = drafts.get(period);
    // A parked draft restores the baseline it was captured against, not the live store.
    baseline = draft != null ? draft.base : saved;
    // Priority order: parked draft, then stored record, then a copy carried from the previous
    // period, then an empty set at revision 0.
    RuleMerger.RuleSet loaded = draft != null ? draft.draft : saved != null ? saved
        : carryFrom != null ? carryForward(carryFrom, period)
        : new RuleMerger.RuleSet(period, 0, 0L, List.of(), "", Map.of());
    // A parked draft reopens as dirty, so hasUnsavedChanges and the next saveDraft still see it.
    dirty = draft != null;
    saveFailed = draft != null && draft.saveRejected;
    // While this is true markEdited returns at once, so filling the fields below does not bump
    // editCount or mark the draft dirty.
    loadingReview = true;
    try {
      goalsPanel.removeAll();
      goalRows.clear();
      for (RuleMerger.Goal goal : loaded.goals) addGoalRow(goal);
      WidgetFactory.setTextLater(reflectionArea, loaded.note);
      reflectionPromptsArea.setVisible("week".equals(period.scope));
      WidgetFactory.setTextLater(budgetField, mapValueOr(loaded.extras, "budgetDollars", ""));
      // Falls back from the loaded record to the previous period's method, then to "offset".
      String budgetMethod = mapValueOr(loaded.extras, "budgetMethod",
          carryFrom == null ? "offset" : mapValueOr(carryFrom.extras, "budgetMethod", "offset"));
      budgetMethodBox.setSelectedIndex("losses".equals(budgetMethod) ? 1 : 0);
      budgetPanel.setVisible("week".equals(period.scope) && controller.isLoaded());
      planningPanel.setVisible(controller.isLoaded());
      // Draft states take precedence (rejected, then saving, then kept), then a carried copy, then
      // whether any confirmation exists for the period.
      statusArea.setText(draft != null
          ? draft.saveRejected ? "Save failed — draft kept. Retry save."
              : draft.saving ? "Saving…" : "Draft kept — not yet saved"
          : saved == null && carryFrom != null ? "Copied from last " + period.scope
          : store.getState().historyFor(period).isEmpty() ? "No " + period.scope + " goals confirmed"
          : "Goals confirmed");
    } finally {
      loadingReview = false;
    }
    // Runs after loadingReview is reset, because it only reads the store and the index.
    renderConfirmation();
    loadFacts();
    revalidate();
    repaint();
  }

  /** Copy the previous same-scope period's goals into a new record for the target period:
   *  each goal's met mark moves to "carryMet" and is cleared, and the budget settings are kept. */
  private static RuleMerger.RuleSet carryForward(RuleMerger.RuleSet prior, PeriodScope target) {
    List<RuleMerger.Goal> lifted = new ArrayList<>();
    for (RuleMerger.Goal goal : prior.goals) {
      Map<String, String> props = new LinkedHashMap<>(goal.extras);
      props.put("carryMet", props.getOrDefault("met", JournalJson.quote("")));
      props.put("met", JournalJson.quote(""));
      lifted.add(new RuleMerger.Goal(goal.id, goal.text, props));
    }
    Map<String, String> settings = new LinkedHashMap<>();
    // Only the two budget keys are copied; other record settings, such as the account list, are
    // not carried.
    for (String key : new String[]{"budgetDollars", "budgetMethod"}) {
      if (prior.extras.containsKey(key)) settings.put(key, prior.extras.get(key));
    }
    return new RuleMerger.RuleSet(target, 0, 0L, lifted, "", settings);
  }

  /** Fetch the selected period's recorded facts through the period source.
   *  A null source is treated as "not yet available", never as an empty record. */
  public void loadFacts() {
    // Does nothing before a period is chosen or after detach.
    if (detached || period == null) return;
    planningPanel.setVisible(controller.isLoaded());
    budgetPanel.setVisible("week".equals(period.scope) && controller.isLoaded());
    // Captured before the request so the callbacks can tell whether setPeriod or detach ran in the
    // meantime.
    long loadGeneration = generation;
    // Clearing first means the previous facts are never shown while the new request is
    // outstanding.
    clearFacts();
    if (periodSource != null) {
      periodSource.startWithCallback(period,
          facts -> {
            // Only the current tab, period, and generation may replace the visible facts.
            if (detached || loadGeneration != generation || !period.equals(facts.query)) {
              return;
            }
            review = facts;
            renderFacts();
          },
          () -> {
            // The second callback clears the facts again, but only for the same tab and
            // generation.
            if (!detached && loadGeneration == generation) {
              clearFacts();
            }
          });
      return;
    }
  }

  /**
   * Does not mark the draft edited. The add-goal button calls markEdited itself, and reloadPeriod
   * adds rows under loadingReview.
   */
  private void addGoalRow(RuleMerger.Goal goal) {
    GoalRow row = new GoalRow(goal);
    goalRows.add(row);
    goalsPanel.add(row.row);
    revalidate();
    repaint();
  }

  /**
   * Every insert, removal or attribute change in the area's document counts as an edit.
   */
  private void watchTextArea(JTextArea area) {
    area.getDocument().addDocumentListener(new DocumentListener() {
      @Override public void insertUpdate(DocumentEvent event) { markEdited(); }
      @Override public void removeUpdate(DocumentEvent event) { markEdited(); }
      @Override public void changedUpdate(DocumentEvent event) { markEdited(); }
    });
  }

  /**
   * editCount only rises here, so a parked editVersion equal to editCount means no edit has
   * happened since that capture.
   */
  private void markEdited() {
    if (loadingReview || detached) return;
    dirty = true;
    editCount += 1;
    statusArea.setText("Changed after confirmation — not yet saved");
    // Does nothing while review is null.
    renderFacts(); // the weekly budget preview follows the field and chosen loss basis immediately
  }

  /**
   * Reads the live fields, not the parked draft, so callers get the state on screen at the moment
   * of the call.
   */
  private RuleMerger.RuleSet buildDraft() {
    List<RuleMerger.Goal> goals = new ArrayList<>();
    for (GoalRow goalRow : goalRows) goals.add(goalRow.toGoal());
    // Start from the baseline's settings so keys this panel does not edit are kept.
    Map<String, String> settings = new LinkedHashMap<>(baseline == null ? Map.of() : baseline.extras);
    // With facts present, the preview accounts are stored as a JSON array of {"id","label"}
    // objects. For example, key "Main" with value "A1" becomes [{"id":"A1","label":"Main"}].
    // Without facts, these keys keep whatever the baseline held.
    if (review != null) {
      StringBuilder accountsJson = new StringBuilder("[");
      for (SnapshotMerger.KeyValue account : review.preview) {
        // After "[" the length is 1, so a comma goes only before the second and later entries.
        if (accountsJson.length() > 1) accountsJson.append(',');
        accountsJson.append("{\"id\":").append(JournalJson.quote(account.value))
            .append(",\"label\":").append(JournalJson.quote(account.key)).append('}');
      }
      settings.put("accounts", accountsJson.append(']').toString());
      settings.put("unknownAccounts", Integer.toString(review.blankEntryCount));
      settings.put("omittedAccounts", Integer.toString(review.hiddenCount));
    }
    // Budget keys are written only for weeks; a month record keeps the baseline's values.
    if ("week".equals(period.scope)) {
      settings.put("budgetDollars", JournalJson.quote(budgetField.getText()));
      settings.put("budgetMethod", JournalJson.quote(budgetMethodBox.getSelectedIndex() == 0 ? "offset" : "losses"));
    }
    // The revision is copied from the baseline, or 0 when there is none; the timestamp is the
    // current time.
    return new RuleMerger.RuleSet(period, baseline == null ? 0 : baseline.revision,
        System.currentTimeMillis(), goals, reflectionArea.getText(), settings);
  }

  /** Anything the trader could lose by leaving the tab: live edits OR a parked draft that
   *  has not been saved yet. */
  public boolean hasUnsavedChanges() {
    return dirty || !drafts.isEmpty();
  }

  /** Whether a save attempt was refused or rejected and not yet retried successfully. */
  public boolean hasSaveFailure() {
    return saveFailed || drafts.values().stream()
        .anyMatch(entry -> entry.saveRejected);
  }

  /** Move the current edits into the parked set under their period — unless the parked
   *  entry already holds this edit revision. */
  private void stashDraft() {
    // Only live edits are parked, and only when a period exists.
    if (!dirty || period == null) return;
    DraftEntry existing = drafts.get(period);
    // Keeping the existing entry preserves its saving flag and its identity, which a pending save
    // callback compares with ==.
    if (existing != null && existing.editVersion == editCount) return;
    // A replacement entry starts with cleared flags, and an older pending callback will no longer
    // remove it, because drafts.get no longer returns that older entry.
    drafts.put(period, new DraftEntry(baseline, buildDraft(), editCount));
  }

  /** Validate every field before anything is saved; throws with the message to show. */
  private void validateGoals() {
    for (GoalRow goalRow : goalRows) {
      // Goal text is limited to 300 characters.
      if (goalRow.goalText.getText().length() > 300) {
        throw new IllegalArgumentException("A goal can have up to 300 characters.");
      }
      // The goal target must parse for the selected metric.
      StatMetric.values()[goalRow.metricBox.getSelectedIndex()].parseTarget(goalRow.targetText.getText());
    }
    // The weekly budget must parse as a dollar amount.
    if ("week".equals(period.scope)) StatMetric.parseBudget(budgetField.getText());
  }

  /** Save the current period's parked draft. A request while that draft is already being
   *  saved does nothing. */
  public void saveDraft() {
    // Returns without doing anything when there are no live edits, after detach, or before a
    // period is set.
    if (!dirty || detached || period == null) return;
    // Bind the draft to its edit revision before validating.
    stashDraft();
    try {
      validateGoals();
    } catch (IllegalArgumentException error) {
      // Refused input is still a draft that is not saved.
      saveFailed = true;
      statusArea.setText(error.getMessage() + " Draft kept here; not saved.");
      return;
    }
    // stashDraft ran with dirty true and a period set, so an entry exists here.
    DraftEntry draft = drafts.get(period);
    // A request while the same entry is in flight is ignored; dirty stays true, so a later request
    // can still send it.
    if (draft.saving) return;
    draft.saving = true;
    RuleMerger.RuleSet expected = draft.base;
    RuleMerger.RuleSet desired = draft.draft;
    long capturedEdits = draft.editVersion;
    // Cleared before the result arrives. The callback sets it again on failure or when edits
    // followed the capture.
    dirty = false;
    statusArea.setText("Saving…");
    // SAVED, SAVED_OVER and UNCHANGED count as acknowledged, the same set that isSavedResult
    // checks.
    store.saveRecord(expected, desired, System.currentTimeMillis(), result -> {
      boolean acknowledged = result == DayJournal2.Outcome.SAVED
          || result == DayJournal2.Outcome.SAVED_OVER
          || result == DayJournal2.Outcome.UNCHANGED;
      draft.saving = false;
      draft.saveRejected = !acknowledged;
      // Removed only if the map still holds this very entry, so a newer draft parked while the
      // save was pending survives.
      if (acknowledged && drafts.get(desired.scope) == draft) drafts.remove(desired.scope);
      // Results for another period or a detached tab update only the entry itself, not the screen.
      if (detached || !desired.scope.equals(period)) return;
      saveFailed = !acknowledged;
      if (!acknowledged) { dirty = true; statusArea.setText("Save failed — draft kept. Retry save."); return; }
      // Reloaded so the next save is checked against the record just stored.
      baseline = store.getState().stateFor(desired.scope);
      statusArea.setText(result == DayJournal2.Outcome.SAVED_OVER
          ? "Saved — another edit also changed this period" : "Saved");
      // Edits made after the save started keep the unsaved marker.
      if (capturedEdits != editCount) dirty = true;
    });
  }

  /** Save the current goals, then append a confirmation record for them. Reconfirming
   *  goals identical to the latest confirmation is refused. */
  private void confirmGoals() {
    // Confirmation is refused after detach or before a period is chosen.
    if (period == null || detached) return;
    try {
      validateGoals();
    } catch (IllegalArgumentException error) {
      statusArea.setText(error.getMessage());
      return;
    }
    // Built from the live fields, not from the parked draft.
    RuleMerger.RuleSet target = buildDraft();
    // Records the controller's last-modified value and its dirty flags under tradeLogOn and one
    // key per recording mode.
    RuleMerger.Confirmation marker = new RuleMerger.Confirmation(
        UUID.randomUUID().toString(), target, System.currentTimeMillis(),
        controller.getLastModified(),
        Map.of("tradeLogOn", Boolean.toString(controller.isDirty()),
            "recordingLive", Boolean.toString(controller.isDirtyFor("live")),
            "recordingSim", Boolean.toString(controller.isDirtyFor("sim")),
            "recordingReplay", Boolean.toString(controller.isDirtyFor("replay"))));
    List<RuleMerger.Confirmation> history = store.getState().historyFor(period);
    if (!history.isEmpty()) {
      RuleMerger.RuleSet latest = history.get(history.size() - 1).rules;
      // Only the newest confirmation is compared. sameGoals ignores met marks and the reflection,
      // so a change to those alone is reported as already confirmed.
      if (sameGoals(latest, target)) {
        statusArea.setText("These goals are already confirmed.");
        return;
      }
    }
    // Park the edits first; they are cleared only if no edit follows the click.
    stashDraft();
    long confirmedEdits = editCount;
    // Saved against the panel baseline. The marker is appended only after the record save is
    // acknowledged.
    store.saveRecord(baseline, target, System.currentTimeMillis(), saved -> {
      if (!isSavedResult(saved)) {
        // On failure the parked entry, if any, is flagged as rejected so the failure shows after
        // switching periods.
        DraftEntry failed = drafts.get(target.scope);
        if (failed != null) failed.saveRejected = true;
        if (detached || !target.scope.equals(period)) return;
        saveFailed = true;
        statusArea.setText("Save failed — goals not confirmed. Retry save.");
        return;
      }
      store.saveMarker(marker, result -> {
        if (detached || !marker.rules.scope.equals(period)) return;
        if (isSavedResult(result)) {
          baseline = store.getState().stateFor(period);
          // Edits made after the click keep dirty and their parked draft.
          if (editCount == confirmedEdits) { dirty = false; drafts.remove(period); }
          confirmationIndex = -1;
          renderConfirmation();
        }
        else saveFailed = true;
        // The status line is set on both outcomes, after the branch above.
        statusArea.setText(isSavedResult(result) ? "Goals confirmed" : "Confirmation failed — retry");
      });
    });
  }

  /**
   * Treats an unchanged record as saved along with SAVED and SAVED_OVER.
   */
  private static boolean isSavedResult(DayJournal2.Outcome result) {
    return result == DayJournal2.Outcome.SAVED
        || result == DayJournal2.Outcome.SAVED_OVER
        || result == DayJournal2.Outcome.UNCHANGED;
  }

  /**
   * Resets every fact-driven widget to its "Not available" text. Clearing lastRendered forces the
   * chart to be rebuilt on the next render.
   */
  private void clearFacts() {
    review = null;
    lastRendered = null;
    coverageArea.setText("Facts: Not available until the current scope is ready.");
    dayRollupArea.setText("Day review: Not available");
    budgetActualArea.setText("Selected P&L: Not available");
    curvesPanel.removeAll();
    dayRollupView.setRows(List.of());
    scoreArea.setText("Scores: Not available");
    copyButton.setEnabled(false);
    for (GoalRow goalRow : goalRows) {
      goalRow.progressBar.setVisible(false);
      goalRow.actualText.setText("Measured progress: Not available");
    }
    revalidate();
    repaint();
  }

  private void renderFacts() {
    // Without facts this returns at once. markEdited calls it on every edit, so goal progress and
    // budget use follow typing.
    if (review == null) return;
    copyButton.setEnabled(periodSource != null && periodSource.isCurrent(review));
    coverageArea.setText(review.entries.size() + " trades · " + review.items.size()
        + " missed trades · " + review.unknownEntryCount + " trades with unknown mode");
    PeriodStats stats = review.summary;
    // No-trade day counts come from the store's state for this period, not from the fetched facts.
    PeriodStats.DayCounts dayCounts = PeriodStats.countPeriod(period, store.getState());
    coverageArea.setText("All accounts: " + accountsSummary() + "\n"
        + stats.tradeCount + " trades · " + stats.validCount + " with selected P&L · "
        + stats.flaggedCount + " trades reviewed\n"
        + stats.groupCount + " active days · " + stats.completeGroups + " trading days with complete P&L · "
        + dayCounts.preparedDays + " prepared no-trade days (separate) · "
        + dayCounts.unpreparedDays + " no-trade days missing preparedness\n"
        + review.unknownEntryCount + " trades / " + review.unknownItemCount + " misses with unknown mode; "
        + review.undatedEntryCount + " trades / " + review.undatedItemCount + " misses missing dates");
    // Progress bars are measured from the period's statistics, not typed by the trader.
    for (GoalRow goalRow : goalRows) {
      StatMetric metric = StatMetric.values()[goalRow.metricBox.getSelectedIndex()];
      double actual = metric.valueFrom(stats, dayCounts);
      double target;
      try { target = metric.parseTarget(goalRow.targetText.getText()); }
      catch (IllegalArgumentException invalid) { target = Double.NaN; }
      // A negative percent hides the bar.
      int pct = metric.progressPercent(actual, target);
      goalRow.progressBar.setVisible(pct >= 0);
      if (pct >= 0) { goalRow.progressBar.setValue(pct); goalRow.progressBar.setString(pct + "%"); }
      // Example for a lower-is-better metric: actual 120 and target 150 give "… 120.00 · target
      // 150.00 · within target". If either value is not finite, no comparison text is added.
      goalRow.actualText.setText(metric == StatMetric.NONE
          ? "No numerical target"
          : metric.label + ": " + formatMoney(actual) + " · target " + formatMoney(target)
              + (metric.lowerIsBetter && Double.isFinite(actual) && Double.isFinite(target)
                  ? (actual <= target ? " · within target" : " · above target") : ""));
    }
    double budget;
    try { budget = StatMetric.parseBudget(budgetField.getText()); }
    catch (IllegalArgumentException invalid) { budget = Double.NaN; }
    // When every trade has P&L, the label reads "Used:". Otherwise it reads "Known net drawdown:"
    // or "Known losses:" depending on the method.
    int known = stats.validCount;
    boolean allValid = known == stats.tradeCount;
    boolean losses = budgetMethodBox.getSelectedIndex() != 0;
    double weekSpent = stats.lossAmount(losses);
    budgetActualArea.setText("Selected P&L basis: " + review.catalog + "\n"
        + (allValid ? "Used: " : budgetMethodBox.getSelectedIndex() == 0 ? "Known net drawdown: " : "Known losses: ")
        + formatMoney(weekSpent) + " dollars · remaining " + formatMoney(stats.excessPnl(budget, losses))
        + "\n" + (review.catalog == com.calnera.bookmap.pipper.fees.NetPnlCalculator.PnlBasis.GROSS
            ? "Gross excludes costs." : "Selected net includes its qualified costs; current-profile estimates remain estimates.")
        + " Closed trades only.");
    StringBuilder rollup = new StringBuilder("Day review\n");
    List<String[]> dayRows = new ArrayList<>();
    Map<String, PeriodStats.GroupRow> activity = new HashMap<>();
    for (PeriodStats.GroupRow group : stats.groups) activity.put(group.key, group);
    // One row per day, from period.start up to but not including period.end.
    for (LocalDate day = period.start; day.isBefore(period.end); day = day.plusDays(1)) {
      PeriodStats.GroupRow group = activity.get(day.toString());
      SnapshotMerger.Snapshot daySnapshot = store.getState().snapshotFor(day.toString(), period.mode);
      // A day with no activity shows "—"; with no valid P&L, "Not available"; with partial P&L,
      // for example "known subtotal 1,234.00 (3/5 trades)"; otherwise the full amount.
      String pnl = group == null ? "—" : group.valid == 0
          ? "Not available" : group.valid < group.trades
              ? "known subtotal " + formatMoney(group.pnl) + " (" + group.valid + "/" + group.trades + " trades)"
              : formatMoney(group.pnl);
      String planState = store.getState().bookmarksFor(day.toString(), period.mode).isEmpty()
          ? "No" : "Yes";
      String reviewState = daySnapshot != null && daySnapshot.enabled ? "Yes" : "No";
      // Table columns: date, trades, P&L, recorded errors (tags), misses, plan present, reviewed.
      dayRows.add(new String[]{day.toString(), Integer.toString(group == null ? 0 : group.trades),
          pnl, Integer.toString(group == null ? 0 : group.tags),
          Integer.toString(group == null ? 0 : group.misses), planState, reviewState});
      rollup.append(day).append(" · ").append(group == null ? 0 : group.trades).append(" trades · P&L ")
          .append(pnl).append(" · recorded errors ").append(group == null ? 0 : group.tags)
          .append(" · misses ").append(group == null ? 0 : group.misses).append(" · plan ")
          .append(store.getState().bookmarksFor(day.toString(), period.mode).isEmpty() ? "No" : "Yes")
          .append(" · reviewed ").append(daySnapshot != null && daySnapshot.enabled ? "Yes" : "No")
          .append('\n');
    }
    StringBuilder scores = new StringBuilder();
    for (TradeScores.ScoreCategory category : TradeScores.ScoreCategory.values()) {
      // The four counts are, in order: Excellent, Good, Unacceptable and not scored.
      int[] counts = stats.countsFor(category);
      scores.append("Trade ").append(category.label)
          .append(": Excellent ").append(counts[0])
          .append(" · Good ").append(counts[1])
          .append(" · Unacceptable ").append(counts[2])
          .append(" · not scored ").append(counts[3]).append('\n');
    }
    rollup.append(scores);
    scoreArea.setText(scores.toString());
    dayRollupArea.setText(rollup.toString());
    dayRollupView.setRows(dayRows);
    // Compared by reference, so re-renders triggered by edits reuse the chart and only a new facts
    // object rebuilds it.
    if (lastRendered != review) {
      lastRendered = review;
      curvesPanel.removeAll();
      curvesPanel.add(new PeriodEquityPanel(
          review.report, review.catalog.toString(),
          theme.baseSize, theme.theme));
    }
    revalidate();
    repaint();
  }

  /**
   * Reads the widgets as they are, so unsaved edits and the hidden day rollup are included. It
   * assumes a period is set, because the scope check below dereferences it.
   */
  private String copySummaryText() {
    StringBuilder summary = new StringBuilder(period == null ? "" : period.toString());
    for (GoalRow goalRow : goalRows) {
      summary.append("\n").append(goalRow.goalText.getText())
          .append(" · ").append(goalRow.metricBox.getSelectedItem())
          .append(" · target ").append(goalRow.targetText.getText())
          .append(" · ").append(goalRow.metBox.getSelectedItem());
    }
    if ("week".equals(period.scope)) {
      summary.append("\nBudget: ").append(budgetField.getText()).append(" dollars · ")
          .append(budgetMethodBox.getSelectedItem()).append('\n').append(budgetActualArea.getText());
    }
    summary.append('\n').append(coverageArea.getText())
        .append('\n').append(dayRollupArea.getText())
        .append("\nReflection: ").append(reflectionArea.getText());
    return summary.toString();
  }

  /**
   * Shows each account by its label and falls back to its id when the label is empty.
   */
  private String accountsSummary() {
    StringJoiner names = new StringJoiner(", ");
    for (SnapshotMerger.KeyValue account : review.preview) {
      names.add(account.key.isEmpty() ? account.value : account.key);
    }
    String accounts = review.preview.isEmpty() ? "none recorded" : names.toString();
    return accounts + " · " + review.blankEntryCount + " trades missing account · "
        + review.hiddenCount + " further accounts omitted";
  }

  /**
   * Locale.US fixes the grouping and decimal marks: 1234.5 gives "1,234.50", and NaN or an
   * infinite value gives "Not available".
   */
  private static String formatMoney(double value) {
    return Double.isFinite(value) ? String.format(Locale.US, "%,.2f", value) : "Not available";
  }

  /**
   * saveDraft runs before detached is set, so it can still send edits; its later result only
   * updates the draft entry. The generation bump drops any pending fact callback.
   */
  public void detach() {
    // Try to save pending edits, then stop all further loads and saves.
    saveDraft();
    detached = true;
    generation += 1;
    if (periodSource != null) periodSource.close();
  }

  /**
   * Compares goals position by position, so the same goals in a different order count as
   * different.
   */
  private static boolean sameGoals(RuleMerger.RuleSet left, RuleMerger.RuleSet right) {
    if (left.goals.size() != right.goals.size()) return false;
    for (int i = 0; i < left.goals.size(); i++) {
      RuleMerger.Goal first = left.goals.get(i);
      RuleMerger.Goal second = right.goals.get(i);
      if (!first.id.equals(second.id) || !first.text.equals(second.text)
          || !mapValueOr(first.extras, "metric", "").equals(mapValueOr(second.extras, "metric", ""))
          || !mapValueOr(first.extras, "target", "").equals(mapValueOr(second.extras, "target", ""))) return false;
    }
    return mapValueOr(left.extras, "budgetDollars", "").equals(mapValueOr(right.extras, "budgetDollars", ""))
        && mapValueOr(left.extras, "budgetMethod", "offset").equals(mapValueOr(right.extras, "budgetMethod", "offset"));
  }

  /**
   * Reads the store's history each time, so the view follows confirmations saved from any path.
   */
  private void renderConfirmation() {
    if (period == null) return;
    List<RuleMerger.Confirmation> history = store.getState().historyFor(period);
    if (history.isEmpty()) {
      confirmationHistoryArea.setText("No goals confirmed");
      return;
    }
    // -1 selects the newest entry. With 3 entries, an index of 5 clamps to 2 and shows
    // "Confirmation 3 of 3".
    if (confirmationIndex < 0) confirmationIndex = history.size() - 1;
    confirmationIndex = Math.max(0, Math.min(confirmationIndex, history.size() - 1));
    RuleMerger.Confirmation confirmation = history.get(confirmationIndex);
    StringBuilder readable = new StringBuilder("Confirmation " + (confirmationIndex + 1)
        + " of " + history.size() + " · "
        + DateTimeFormatter.ofPattern("MMM d, uuuu 'at' HH:mm 'ET'", Locale.US)
            .format(Instant.ofEpochMilli(confirmation.confirmedAt).atZone(PeriodScope.MARKET_ZONE))
        + " · " + confirmation.rules.scope.mode);
    for (RuleMerger.Goal goal : confirmation.rules.goals) {
      readable.append("\n").append(goal.text).append(" · ")
          .append(StatMetric.fromKey(mapValueOr(goal.extras, "metric", ""))).append(" · target ")
          .append(mapValueOr(goal.extras, "target", ""));
    }
    if ("week".equals(period.scope)) {
      readable.append("\nBudget ").append(mapValueOr(confirmation.rules.extras, "budgetDollars", "not entered"))
          .append(" dollars · ").append("losses".equals(mapValueOr(confirmation.rules.extras, "budgetMethod", "offset"))
              ? "Count losses only" : "Wins offset losses");
    }
    confirmationHistoryArea.setText(readable.toString());
  }

  @Override
  public void doLayout() {
    // Fits button texts to the panel width minus a zoomed 48-unit margin, with at least 40 px,
    // before the children are laid out.
    WidgetFactory.fitButtonTexts(this, Math.max(40, getWidth() - Theme.zoomedSize(48, theme.baseSize)));
    super.doLayout();
  }

  @Override
  public Dimension getPreferredScrollableViewportSize() {
    return getPreferredSize();
  }

  @Override
  public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
    // Scrolls a fixed 16 px per unit step in either direction.
    return 16;
  }

  @Override
  public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
    // Scrolls one viewport height, keeping a 16 px overlap, and never less than 16 px.
    return Math.max(16, visibleRect.height - 16);
  }

  @Override
  public boolean getScrollableTracksViewportWidth() {
    // Tracking the viewport width leaves only vertical scrolling.
    return true;
  }

  @Override
  public boolean getScrollableTracksViewportHeight() {
    return false;
  }

  /**
   * Delegates to PeriodJson.getStringOr, which reads the stored JSON-quoted strings.
   */
  private static String mapValueOr(Map<String, String> map, String key, String fallback) {
    return PeriodJson.getStringOr(map, key, fallback);
  }
}

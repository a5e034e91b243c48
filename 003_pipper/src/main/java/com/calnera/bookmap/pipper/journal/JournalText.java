package com.calnera.bookmap.pipper.journal;

import com.calnera.bookmap.pipper.analytics.chart.TradeSummary;
import com.calnera.bookmap.pipper.fees.NetPnlCalculator;
import com.calnera.bookmap.pipper.review.TradeScores;

import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

/**
 * The UI-free text and clock helpers for the Journal: the fixed labels, the one-line
 * summaries and captions the Journal card shows, and the America/New_York wall-clock
 * times the displays use.
 *
 * <p>It owns no state. Each helper is a pure function from the values a card already
 * holds to a string the card prints.</p>
 */
public final class JournalText {

  private JournalText() {}

  // Screen-facing strings: the fixed labels and statuses the Journal prints verbatim.
  // Dynamic strings are built by the functions below.

  // Journal head labels and the mode names.
  public static final String JOURNAL_LABEL = "Journal";
  public static final String DAY_LABEL = "Day";
  public static final String LIVE_MODE = "Live";
  public static final String SIM_MODE = "Sim";
  public static final String REPLAY_MODE = "Replay";

  // Day navigation.
  public static final String PREV_DAY_WITH_TRADES = "Previous day with trades";
  public static final String NEXT_DAY_WITH_TRADES = "Next day with trades";
  public static final String TODAY_LABEL = "Today";
  public static final String PREV_WEEK = "Previous week";
  public static final String NEXT_WEEK = "Next week";
  public static final String PREV_MONTH = "Previous month";
  public static final String NEXT_MONTH = "Next month";

  // Which trades this day's plan and review belong to.
  public static final String TRADE_MODE_SCOPE_HINT =
      "Which trades this day's plan and review belong to. Live, Sim and Replay each keep their own.";

  // Card titles.
  public static final String DAILY_PLAN_TITLE = "Daily Plan";
  public static final String RULES_TITLE = "My Trading Rules";

  // Rules card hint.
  public static final String RULES_HINT = "One rule per line. Each change is saved as a new version.";

  // Daily Plan: the pre-trading confirmation and the day's plan fields.
  public static final String CONFIRM_RULES_BUTTON = "Confirm my rules for today";
  public static final String NO_RULES_CONFIRMED_TODAY = "No rules confirmed for this day";
  public static final String NO_RULES_CONFIRMED = "No pre-trading rules confirmed";
  public static final String NO_RULES_WRITTEN = "No rules written yet.";
  public static final String FOCUS_TODAY_LABEL = "Focus for today";
  public static final String KEEP_UNACHIEVED_GOAL_PROMPT = "Not achieved on that day. Keep it?";
  public static final String GOAL_TODAY_LABEL = "Goal for today";
  public static final String PLAN_NOTES_LABEL = "Plan notes";

  // Daily Review: the session fields and scorecard.
  public static final String DAILY_REVIEW_TITLE = "Daily Review";
  public static final String DAY_TRADES_LABEL = "The day's trades";
  public static final String NO_TRADES_RECORDED = "No trades recorded this day";

  /** Shown when this mode's recording of new trades is paused or off. */
  public static final String RECORDING_PAUSED_NOTICE =
      "Recording of new trades in this mode is paused or off";
  public static final String OPEN_IN_REVIEW = "Open in Review";
  public static final String RULES_FOR_DAY_LABEL = "Rules for this day";
  public static final String FOLLOWED = "Followed";
  public static final String NOT_FOLLOWED = "Not followed";
  public static final String NOT_APPLICABLE = "Not applicable";
  public static final String FOCUS_ACHIEVED_QUESTION = "Focus achieved?";
  public static final String YES_LABEL = "Yes";
  public static final String NO_LABEL = "No";
  public static final String WENT_WELL_LABEL = "What went well";
  public static final String TO_IMPROVE_LABEL = "What to improve";
  public static final String NEXT_SESSION_FOCUS_LABEL = "Focus for next session";
  public static final String NEXT_TIME_CHANGE_LABEL = "Change for next time";
  public static final String APPLY_TO_RULES = "Apply to my rules";
  public static final String DAY_SCORES_LABEL = "Day scores";
  public static final String NO_TRADE_TODAY = "Chose not to trade today";
  public static final String REASON_LABEL = "Reason";
  public static final String MARK_REVIEWED = "Mark day reviewed";

  // Save status.
  public static final String SAVING_STATUS = "Saving...";
  public static final String SAVED_STATUS = "Saved";
  public static final String SAVE_FAILED = "Could not save.";
  public static final String SAVE_FAILED_FILE_FULL =
      "Could not save: the Journal file is full.";
  public static final String RETRY_LABEL = "Retry";

  /** The day was also changed in another window; this window's entries were kept. */
  public static final String SAVED_CONFLICT_NOTICE =
      "Saved. This day was also changed in another window; your entries were kept.";

  /** The scope of a rules confirmation: today only, in the mode shown. */
  public static final String CONFIRM_SCOPE_NOTICE =
      "Rules are confirmed for today only, in the mode shown. A past day keeps what was confirmed then.";

  // What a rules or text edit stopped short of.
  public static final String RULES_OVER_LIMIT_NOTICE =
      "Over the limit: at most 20 rules of 300 characters. Not saved yet.";
  /** A box shortened the text that was put into it. */
  public static final String TEXT_LIMIT_NOTICE =
      "A box holds up to 4,000 characters; the rest of that text was not added.";
  public static final String RULES_BOX_FULL_NOTICE =
      "The rules box is full; the rest of that text was not added.";

  /** The rules edit made in this window was not saved; it stays on screen. */
  public static final String RULES_NOT_SAVED_NOTICE =
      "These rules were not saved. They stay here; leaving the box saves them again.";

  /** Another window changed these rules after this one showed them; this edit was not saved. */
  public static final String RULES_CONFLICT_NOTICE =
      "These rules were changed in another window after this one showed them. "
          + "This edit was not saved.";

  /** The opened trade's mode is hidden in the calendar list. */
  public static final String HIDDEN_MODE_NOTICE =
      "This trade's mode is not ticked under Show, so the calendar list hides it; "
          + "its trade card is open.";
  public static final String JOURNAL_FOR_LABEL = "Journal for:";
  public static final String GO_TO_DAY_LABEL = "Go to that day";

  // Reminders: what is still missing for a day.
  public static final String DAY_NOT_REVIEWED_ISSUE = "Day not marked reviewed";
  public static final String NOTHING_MISSING = "Nothing missing";
  public static final String RULES_NOT_CONFIRMED_ISSUE = "Rules not confirmed";
  public static final String FOCUS_NOT_ANSWERED_ISSUE = "Focus achieved not answered";
  public static final String WENT_WELL_EMPTY_ISSUE = "What went well is empty";
  public static final String TO_IMPROVE_EMPTY_ISSUE = "What to improve is empty";
  public static final String NEXT_FOCUS_EMPTY_ISSUE = "Focus for next session is empty";
  public static final String RULES_LATE_ISSUE = "Rules were not confirmed before trading";

  // The rules list: the add row label and the row buttons.
  public static final String ADD_RULE_LABEL = "Add rule";
  public static final String MOVE_UP_LABEL = "Up";
  public static final String MOVE_DOWN_LABEL = "Down";
  public static final String REMOVE_LABEL = "x";

  // Review state text.
  public static final String DAY_REVIEWED_PREFIX = "Day reviewed: ";
  public static final String PLANNING_OFF_NOTICE =
      "Planning and review tools are off (Settings > Trade Log).";

  // Trade metric labels.
  public static final String TRADES_LABEL = "Trades";
  public static final String NET_LABEL = "Net";
  public static final String WINS_LOSSES_LABEL = "Wins / losses";
  public static final String ERRORS_LABEL = "Errors";
  public static final String REVIEWED_LABEL = "Reviewed";

  // The planning and review tools setting.
  public static final String PLANNING_TOOLS_LABEL = "Planning and review tools";
  public static final String PLANNING_TOOLS_DESCRIPTION =
      "The Journal's Daily Plan, rules, focus, goal, day scores and Mark day reviewed, "
          + "and the review colors on the calendar. Off keeps the Journal's trades, Plan "
          + "notes, What went well and What to improve; nothing saved is deleted.";

  // ===== Clock =====

  private static final DateTimeFormatter TIME_FORMAT =
      DateTimeFormatter.ofPattern("HH:mm", Locale.US).withZone(EasternDates.NEW_YORK_ZONE);
  /**
   * TIME_FORMAT carries the zone because an Instant has no hours or minutes of its own, and
   * formatting one without a zone throws. DATE_FORMAT formats a LocalDate and needs no zone.
   * Locale.US keeps day and month names in English whatever the default locale.
   */
  private static final DateTimeFormatter DATE_FORMAT =
      DateTimeFormatter.ofPattern("EEE MMM d, yyyy", Locale.US);

  // Zero dollars in the dollar format.
  public static final String ZERO_DOLLARS = "$0.00";

  /** Signed dollar text grouped to the cent; a non-finite amount reads "Unknown". */
  public static String formatSignedDollars(double dollars) {
    // NaN and infinities would otherwise be printed as words inside the dollar format.
    if (!Double.isFinite(dollars)) return "Unknown";
    // The sign comes from the unrounded amount. -1234.5 gives "-$1,234.50", -0.004 gives "-$0.00",
    // and 0.0 or -0.0 gives "+$0.00".
    return (dollars < 0 ? "-" : "+") + String.format(Locale.US, "$%,.2f", Math.abs(dollars));
  }

  /** The word for a net figure's basis. */
  public static String describeNetBasis(NetPnlCalculator.PnlBasis basis) {
    // A null basis, or any basis other than the two net ones, falls through to "Gross".
    if (basis == NetPnlCalculator.PnlBasis.NET_AFTER_RESOLVED_FEES) return "Net (recorded fees)";
    return basis == NetPnlCalculator.PnlBasis.NET_ESTIMATE_CURRENT_PROFILES
        ? "Net estimate (your current fees)" : "Gross";
  }

  /** A money figure with its coverage beside it when not every trade is priced. */
  public static String describeMoneyCoverage(String figures, int priced, int trades) {
    // The note appears only while priced is below trades. ("+$50.00", 3, 5) gives "+$50.00 · money
    // on 3 of 5 trades"; an equal or higher priced count leaves the figures alone.
    return figures + (priced < trades ? " · money on " + priced + " of " + trades + " trades" : "");
  }

  /** Error-tag and planned-not-taken summary with the right grammar. */
  public static String describeErrorTagsAndPlanned(int tags, int planned) {
    // Only exactly 1 takes the singular, so zero reads as plural. (0, 1) gives "0 error tags · 1
    // planned trade not taken".
    return tags + " error tag" + (tags == 1 ? "" : "s")
        + " · " + planned + " planned trade" + (planned == 1 ? "" : "s") + " not taken";
  }

  /** A part-of-whole ratio ("3 of 4"). */
  public static String describeRatio(int part, int whole) { return part + " of " + whole; }

  /** A trade direction read as the trader speaks it. */
  public static String describeSide(TradeSummary.Direction side) {
    // Null, and any other direction, reads "Side unknown".
    return side == TradeSummary.Direction.LONG ? "Long"
        : side == TradeSummary.Direction.SHORT ? "Short" : "Side unknown";
  }

  /** The accounts read plainly: names (falling back to labels), in order. */
  public static String describeAccounts(List<SnapshotMerger.KeyValue> accounts) {
    // An empty list yields empty text, not a bare "Accounts: " prefix. Name and label are read
    // with isEmpty, so neither may be null.
    if (accounts.isEmpty()) return "";
    StringBuilder sb = new StringBuilder("Accounts: ");
    for (int i = 0; i < accounts.size(); i++) {
      SnapshotMerger.KeyValue account = accounts.get(i);
      // A blank name falls back to the label, and a blank label falls back to "unnamed account".
      // The comma goes before every entry except the first.
      sb.append(i == 0 ? "" : ", ")
          .append(!account.key.isEmpty() ? account.key
              : !account.value.isEmpty() ? account.value : "unnamed account");
    }
    return sb.toString();
  }

  /** Per-trade grades read plainly, one count per scored level then ungraded. */
  public static String describeTradeGrades(int[] counts) {
    // counts must hold one entry per ScoreLevel, in declaration order, plus a last entry for
    // ungraded trades at index levels.length. A shorter array throws
    // ArrayIndexOutOfBoundsException. With three levels, {2, 0, 1, 3} lists the first level's 2,
    // then the third level's 1, then "3 not graded".
    TradeScores.ScoreLevel[] levels = TradeScores.ScoreLevel.values();
    StringBuilder sb = new StringBuilder("Trades: ");
    boolean any = false;
    for (int i = 0; i < levels.length; i++) {
      // Zero counts are skipped, so only the levels that occur are listed.
      if (counts[i] != 0) {
        sb.append(any ? ", " : "").append(counts[i]).append(' ').append(levels[i].label);
        any = true;
      }
    }
    if (counts[levels.length] > 0) {
      sb.append(any ? ", " : "").append(counts[levels.length]).append(" not graded");
      any = true;
    }
    // When every count is zero, the text reads "Trades: none" instead of the bare prefix.
    return any ? sb.toString() : "Trades: none";
  }

  /** No earlier day with trades in the given mode. */
  public static String describeNoEarlierDay(String mode) {
    // modeLabel turns null and unknown keys into Live, so they read as Live trades here.
    return "No earlier day with " + modeLabel(mode) + " trades.";
  }

  /** No later day with trades in the given mode. */
  public static String describeNoLaterDay(String mode) {
    return "No later day with " + modeLabel(mode) + " trades. Today shows the current day.";
  }

  /** The latest trading day in the given mode. */
  public static String describeLatestTradingDay(String mode, String date) {
    // An unparseable date is shown as given, because formatDate returns it unchanged.
    return "Latest " + modeLabel(mode) + " trading day: " + formatDate(date);
  }

  /** When a day was reviewed. */
  public static String describeDayReviewedAt(long epochMillis) {
    // A zero or negative time reads "Day reviewed --:-- ET".
    return "Day reviewed " + formatTime(epochMillis) + " ET";
  }

  /** Pluralized unanswered-rules count. */
  public static String describeRulesUnanswered(int unanswered) {
    return unanswered + (unanswered == 1 ? " rule" : " rules") + " not answered";
  }

  /** Pluralized unset day-score count. */
  public static String describeDayScoresUnset(int unset) {
    return unset + (unset == 1 ? " day score" : " day scores") + " not set";
  }

  /** Pluralized unreviewed-trade count. */
  public static String describeTradesUnreviewed(int count) {
    return count + (count == 1 ? " trade" : " trades") + " not reviewed";
  }

  /** Pluralized count of trades lacking their three scores. */
  public static String describeTradesMissingScores(int count) {
    return count + (count == 1 ? " trade" : " trades") + " without their three scores";
  }

  /** A rule's list position ("Rule 2 of 5"). */
  public static String describeRulePosition(int position, int total) {
    return "Rule " + position + " of " + total;
  }

  /** A rule's move-up button, named for the rule it moves. */
  public static String describeMoveRuleUp(int oneBased) {
    return "Move rule " + oneBased + " up";
  }

  /** The move-down twin of {@link #describeMoveRuleUp}. */
  public static String describeMoveRuleDown(int oneBased) {
    return "Move rule " + oneBased + " down";
  }

  /** A rule's remove button. */
  public static String describeRemoveRule(int oneBased) {
    return "Remove rule " + oneBased;
  }

  /** A rule's drag handle, named for the rule it carries. */
  public static String describeDragRule(int oneBased) {
    return "Drag rule " + oneBased;
  }

  /** Per-mode review clause: when a day was reviewed, in that mode. */
  public static String describeReviewedAt(String modeLabel, long epochMillis) {
    // The caller passes the mode's display label, not its key.
    return modeLabel + " " + formatTime(epochMillis) + " ET";
  }

  /** Per-mode review clause when that mode has no marking. */
  public static String describeNotMarked(String modeLabel) {
    return modeLabel + " not marked";
  }

  /** Closed trades of the day that carry no recorded mode. */
  public static String describeUnmodeTrades(int count) {
    return count + " trade" + (count == 1 ? "" : "s")
        + " closed this day with no recorded Live, Sim or Replay mode (not counted here)";
  }

  /**
   * Wall-clock text for an epoch-millis instant in America/New_York. A zero or negative
   * timestamp renders as "--:--".
   */
  public static String formatTime(long epochMillis) {
    // Zero and below are taken as no time at all, so the epoch instant itself also reads "--:--".
    if (epochMillis <= 0L) return "--:--";
    return TIME_FORMAT.format(Instant.ofEpochMilli(epochMillis));
  }

  /** An ISO date ("2026-06-12") shown as date text ("Fri Jun 12, 2026"); unparseable input comes back unchanged. */
  public static String formatDate(String isoDate) {
    try {
      // A malformed date and a null both raise a RuntimeException from LocalDate.parse, so a null
      // comes back as null.
      return DATE_FORMAT.format(LocalDate.parse(isoDate));
    } catch (RuntimeException ex) {
      return isoDate;
    }
  }

  /** The display label for a mode key; anything not sim or replay reads as Live. */
  public static String modeLabel(String modeKey) {
    // Null and unknown keys both read Live. This is the same mapping EasternDates.normalizeModeKey
    // applies to keys.
    return "sim".equals(modeKey) ? SIM_MODE : "replay".equals(modeKey) ? REPLAY_MODE : LIVE_MODE;
  }

  /** A carried rules confirmation ("Carried from Fri Jun 12, 2026"). */
  public static String describeCarriedFrom(String date) {
    return "Carried from " + formatDate(date);
  }

  /** The rules confirmation time and how it relates to the first recorded trade. */
  public static String describeConfirmation(ReplayCheck.Verdict verdict, long savedAtMillis) {
    // Switching on a null outcome throws NullPointerException. Only AFTER reads verdict.time. Any
    // outcome other than these three shows the not-confirmed text.
    switch (verdict.outcome) {
      case BEFORE: return "Confirmed " + formatTime(savedAtMillis) + " ET, before your first recorded trade";
      case AFTER:
        return "Confirmed " + formatTime(savedAtMillis) + " ET, after trading started (first recorded trade "
            + formatTime(verdict.time) + ")";
      case UNVERIFIED: return "Confirmed " + formatTime(savedAtMillis) + " ET; confirmation timing unverified";
      default: return NO_RULES_CONFIRMED_TODAY;
    }
  }

  /** A confirmation timestamp read plainly. */
  public static String describeConfirmedAt(long epochMillis) {
    return "Confirmed " + formatTime(epochMillis) + " ET";
  }

  /** A repeated confirmation of the rules. */
  public static String describeConfirmedAgain(long epochMillis) {
    return "Rules confirmed again at " + formatTime(epochMillis) + " ET";
  }
}

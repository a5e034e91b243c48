/*
 * Builds per-setup text for the playbook. findSetup picks one setup's group row out of a freshly
 * built trade report. describe turns such a row into a single dot-separated line of trade count,
 * win rate, P&L and average R. checklistLines tallies how often each checklist item was ticked on
 * trades tagged with the setup. The methods share no state, and describe labels the basis it is
 * given, so its label matches the figures only when findSetup used the same basis.
 */
package com.calnera.bookmap.pipper.playbook;

import com.calnera.bookmap.pipper.analytics.chart.ReportFormat;
import com.calnera.bookmap.pipper.analytics.chart.TradeStatistics2;
import com.calnera.bookmap.pipper.analytics.chart.TradeStats;
import com.calnera.bookmap.pipper.analytics.chart.TradeSummary;
import com.calnera.bookmap.pipper.fees.NetPnlCalculator.PnlBasis;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SetupSummaries {

  static final String NO_SETUP_LABEL = "(no setup)";
  public static final String NO_TRADES_TEXT = "No trades with this setup yet.";

  private SetupSummaries() {}

  public static TradeStats.GroupRow findSetup(List<TradeSummary> trades, PnlBasis basis,
      String setup) {
    // A null, empty or placeholder setup returns null before any report is built, so the
    // placeholder label never matches a row.
    if (setup == null || setup.isEmpty() || NO_SETUP_LABEL.equals(setup)) {
      return null;
    }
    // The whole report is rebuilt on every call, and rows are matched by exact label, with the
    // first match winning.
    for (TradeStats.GroupRow row : TradeStats.buildReport(trades, basis).getBySetup()) {
      if (setup.equals(row.getLabel())) {
        return row;
      }
    }
    return null;
  }

  public static String describe(TradeStats.GroupRow row, PnlBasis basis, String setup) {
    String prefix = "All dates \u00b7 "
        + ((setup == null || setup.isEmpty()) ? "" : (setup + " \u00b7 "))
        + ReportFormat.pnlBasisLabel(TradeStatistics2.FeeBasis.fromPricingModel(basis)) + ": ";
    // The prefix is built first, but a null row or one with no trades returns the fixed no-trades
    // text instead.
    if (row == null || row.getTradeCount() <= 0) {
      return NO_TRADES_TEXT;
    }
    StringBuilder text = new StringBuilder(prefix)
        .append(ReportFormat.formatTrades(row.getTradeCount()));
    // Win rate appears only when some trades are decided wins or losses; 3 wins and 1 loss print
    // "(3 of 4)".
    int decided = row.getWinCount() + row.getLossCount();
    if (decided > 0) {
      text.append(" \u00b7 win rate ")
          .append(ReportFormat.formatPercent(row.getWinRate()))
          .append(" (").append(row.getWinCount()).append(" of ").append(decided).append(')');
    }
    // The P&L and R parts each appear only when at least one trade in the row contributed that
    // kind of value.
    if (row.getPnlCount() > 0) {
      text.append(" \u00b7 ").append(ReportFormat.formatSignedMoney(row.getTotalPnl()))
          .append(" \u00b7 ").append(ReportFormat.formatMoney(row.getAveragePnl()))
          .append(" per trade");
    }
    if (row.getRiskCount() > 0) {
      text.append(" \u00b7 average ")
          .append(ReportFormat.formatR(row.getAverageRisk()))
          .append(" (").append(ReportFormat.formatTrades(row.getRiskCount())).append(')');
    }
    return text.toString();
  }

  public static List<String> checklistLines(List<TradeSummary> trades, String setup,
      Checklists checklists) {
    List<String> lines = new ArrayList<String>();
    Checklists.Checklist checklist =
        checklists == null ? null : checklists.findBySetup(setup);
    // A missing checklist, or one with no items, yields an empty list with no header line.
    if (checklist == null || checklist.items.isEmpty()) {
      return lines;
    }
    int scanned = 0;
    int answered = 0;
    int allTicked = 0;
    // Per item: [0] = times ticked, [1] = times answered.
    Map<String, int[]> perItem = new LinkedHashMap<String, int[]>();
    for (Checklists.ChecklistItem item : checklist.items) {
      // Seeding every item keeps the output in checklist order and lets ticks with unknown keys be
      // skipped below.
      perItem.put(item.key, new int[] {0, 0});
    }
    if (trades != null) {
      for (TradeSummary trade : trades) {
        // Trades match when their detail equals the setup; a matching trade without a checklist
        // answer counts as scanned but not answered.
        if (trade == null || !setup.equals(trade.getDetail())) {
          continue;
        }
        scanned++;
        ChecklistEvaluator.Answer answer =
            ChecklistEvaluator.findAnswer(trade.getNotesB(), setup, checklists);
        if (answer == null) {
          continue;
        }
        answered++;
        if (answer.isComplete()) {
          allTicked++;
        }
        for (ChecklistEvaluator.Tick tick : answer.ticks) {
          int[] counts = perItem.get(tick.key);
          if (counts == null) {
            continue;
          }
          counts[1]++;
          if (tick.ticked) {
            counts[0]++;
          }
        }
      }
    }
    // For example, 5 scanned, 3 answered and 2 complete give "Checklist ticked on 3 of" the
    // formatted 5 trades, then " · every item ticked on 2."
    lines.add(scanned == 0
        ? "Checklist: no trades with this setup yet."
        : "Checklist ticked on " + answered + " of "
            + ReportFormat.formatTrades(scanned)
            + (answered > 0 ? " \u00b7 every item ticked on " + allTicked : "") + ".");
    for (Checklists.ChecklistItem item : checklist.items) {
      int[] counts = perItem.get(item.key);
      // Items that no answered trade mentioned are left out rather than shown as 0 of 0.
      if (counts[1] > 0) {
        lines.add(item.text + ": ticked on " + counts[0] + " of " + counts[1] + ".");
      }
    }
    return lines;
  }
}

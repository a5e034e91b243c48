/*
 * Tests journal round trips and P&L bases. A stored day's summary and headline appear in the goal
 * and plan-notes areas and are written back as the "goal" and "planNotes" JSON fields. A period
 * confirmation keeps both its own extras and its rules' extras through PeriodJson. FactSnapshot
 * values a trade differently under the resolved-fee and current-profile bases, and DayJournalData
 * takes its first time from the entry time.
 */
package com.calnera.bookmap.pipper.journal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.bookmap.pipper.analytics.chart.Feed;
import com.calnera.bookmap.pipper.analytics.chart.TradeSummary;
import com.calnera.bookmap.pipper.calendar.Theme;
import com.calnera.bookmap.pipper.fees.NetPnlCalculator.PnlBasis;
import com.calnera.bookmap.pipper.fees.TradeFee;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JournalSlipsTest {

    @Test
    void dayViewKeepsGoalAndPlanNotesInTheirOwnBoxesAcrossReloadAndSave() {
        // The snapshot is encoded and parsed back first, so the view is filled from stored JSON
        // just as it would be after a reload.
        SnapshotMerger.Snapshot stored = (SnapshotMerger.Snapshot) JournalJson.parse(JournalJson.dayToJson(
                SnapshotMerger.Snapshot.builder("2024-01-02", "live").setSummary("Goal text")
                        .setHeadline("Plan text").build(), "d1"));
        // The backend has no facts, a zero clock and empty lookups, and the listener ignores every
        // event, so only showDay and writeTo are exercised.
        DayJournal day = new DayJournal(new WidgetFactory(new HostJournalBackend(Theme.DARK, 13, null, () -> 0L,
                () -> false, mode -> null, (d, mode) -> null, mode -> true)), new DayJournal.Listener() {
            @Override public void onConfirm() { }
            @Override public void onChanged() { }
            @Override public void onRulesEdit(List<String> rules, int baseRevision) { }
            @Override public void onRulesSave(List<String> rules, int baseRevision) { }
        });
        day.showDay(SnapshotMerger.BookStore.EMPTY, "2024-01-02", "live", stored, null, 0L, true, true);
        assertEquals("Goal text", day.goalArea.getText());
        assertEquals("Plan text", day.planNotesArea.getText());
        // Writing into a fresh builder shows that the two areas alone carry the text back into the
        // saved JSON.
        SnapshotMerger.SnapshotBuilder draft = SnapshotMerger.Snapshot.builder("2024-01-02", "live");
        day.writeTo(draft, true);
        String saved = JournalJson.dayToJson(draft.build(), "d2");
        assertTrue(saved.contains("\"goal\":\"Goal text\""), saved);
        assertTrue(saved.contains("\"planNotes\":\"Plan text\""), saved);
    }

    @Test
    void periodConfirmationKeepsItsOwnExtrasThroughTheStore() {
        PeriodScope week = new PeriodScope("week", LocalDate.of(2024, 1, 1), "live");
        RuleMerger.RuleSet rules = new RuleMerger.RuleSet(week, 1, 10L, List.of(),
                "", Map.of("budgetDollars", "\"500\""));
        RuleMerger.Confirmation confirm = new RuleMerger.Confirmation("c1", rules, 20L, 30L,
                Map.of("tradeLogOn", "\"true\""));
        // Encoding, parsing and encoding again must give the identical line, so neither extras map
        // is lost or reordered.
        String line = PeriodJson.encodeConfirm(confirm);
        RuleMerger.Confirmation read = (RuleMerger.Confirmation) PeriodJson.parse(line);
        assertEquals("\"true\"", read.extras.get("tradeLogOn"));
        assertEquals(Map.of("budgetDollars", "\"500\""), read.rules.extras);
        assertEquals(line, PeriodJson.encodeConfirm(read));
    }

    @Test
    void estimateBasisReadsTheCurrentProfileEstimateNotTheSavedNet() {
        long noon = LocalDate.of(2024, 1, 2).atTime(12, 0).atZone(ZoneId.of("America/New_York"))
                .toInstant().toEpochMilli();
        // Gross is 100.0, and the fee is a legacy fee carrying a per-trade override of 2.5.
        ExportSource trade = new ExportSource("t1", noon, noon, "live", "", "acct", false, "", "",
                "ES", "ES", "ES", TradeFee.legacy().withTradeOverride(2.5, "fee", 1L), null, 100.0,
                true, 1, "t1", "t1", null, false);
        PeriodScope day = new PeriodScope("week", LocalDate.of(2024, 1, 2), "live");
        // The resolved-fee basis uses the override, so the total is 100 − 2.5 = 97.5.
        FactSnapshot resolved = FactSnapshot.build(day, PnlBasis.NET_AFTER_RESOLVED_FEES, List.of(trade),
                List.of(), List.<Feed>of(), new FactSnapshot.Settings(List.of()), ref -> null,
                key -> List.of(), () -> false);
        // The settings list no profiles, so the current-profile basis has nothing to value the
        // trade with.
        FactSnapshot estimate = FactSnapshot.build(day, PnlBasis.NET_ESTIMATE_CURRENT_PROFILES,
                List.of(trade), List.of(), List.<Feed>of(), new FactSnapshot.Settings(List.of()),
                ref -> null, key -> List.of(), () -> false);
        assertEquals(97.5, resolved.summary.totalPnl, 1e-9);
        // No fee profile is configured, so there is no current-profile estimate.
        assertEquals(0, estimate.summary.validCount);
    }

    @Test
    void firstRecordedTradeIsTakenFromTheEntryTime() {
        // The times disagree on purpose: exit minus hold would give 8,000 − 9,000 = −1,000. The
        // first time must still be the entry time, 1,000.
        TradeSummary trade = TradeSummary.builder("t1").entryTime(1_000L).holdTime(9_000L)
                .exitTime(8_000L).build();
        JournalBackend.DayState state = new JournalBackend.DayState("2024-01-02", "live", null, null,
                PnlBasis.GROSS, List.of(trade), Map.of(), List.of(), List.of(), 0);
        assertEquals(1_000L, DayJournalData.from(state).firstTime);
    }
}

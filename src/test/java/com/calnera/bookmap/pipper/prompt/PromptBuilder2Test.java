/*
 * Writes an error-audit prompt for an empty plan report with one typed day note, then checks that
 * the output states the note count, quotes the note in full and includes the rule-breaks section.
 */
package com.calnera.bookmap.pipper.prompt;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.bookmap.pipper.analytics.chart.PlanReport;
import com.calnera.bookmap.pipper.analytics.chart.TradeStatistics2;

import java.io.StringWriter;
import java.util.List;

import org.junit.jupiter.api.Test;

class PromptBuilder2Test {

    @Test
    void savedPromptFileCountsItsNotesAndQuotesThemInFull() throws Exception {
        // The summary is built from no trades on the gross basis, so the report carries no trade
        // data.
        PlanReport report = PlanReport.builder()
                .setSummary(TradeStatistics2.summarize(List.of(), TradeStatistics2.FeeBasis.GROSS)).build();
        StringWriter out = new StringWriter();

        PromptBuilder2.writePrompt(out, ReviewKind.ERROR_AUDIT, report, null, List.of(
                new PromptFormatter.Note(PromptFormatter.EntryKind.DAY, 1L, "2024-01-02 · day", "Stayed patient")));

        String text = out.toString();
        // Each assertion passes the whole text as its message, so a failure shows what was
        // written.
        assertTrue(text.contains("Notes included: 1."), text);
        assertFalse(text.contains("none typed in this period"), text);
        assertTrue(text.contains("Stayed patient"), text);
        assertTrue(text.contains("RULE BREAKS"), text);
    }
}

/*
 * Checks that HelpCatalog.findSections maps each topic name to sections whose first title is the
 * expected one, and that the playbook section has entries. It also checks that TourPreview accepts
 * only the chart-reading stage, starts hidden and is sized to a given width.
 */
package com.calnera.bookmap.pipper.help;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;

import org.junit.jupiter.api.Test;

class HelpJobsTest {

    @Test
    void helpTopicsOpenTheirPagesFromEachHelpClass() {
        assertEquals("Trade Log shared header", HelpCatalog.findSections("Trade Log window").get(0).getTitle());
        assertEquals("Review calendar and trade rail", HelpCatalog.findSections("Calendar").get(0).getTitle());
        assertEquals("Pipper", HelpCatalog.findSections("About").get(0).getTitle());
        assertFalse(HelpCatalog.findSections("Playbook").get(0).getEntries().isEmpty());
        assertFalse(HelpCatalog.findSections("Chart analysis").isEmpty());
    }

    @Test
    void tourPreviewShowsOnlyForChartReadingAndKeepsItsProportions() {
        TourPreview preview = new TourPreview();
        assertTrue(preview.accepts(TourStages.STAGE_CHART_READING, GuideStage.StageHighlight.JOURNAL));
        assertFalse(preview.accepts(TourStages.STAGE_PERIOD_REVIEW, GuideStage.StageHighlight.JOURNAL_PERIODS));
        assertFalse(preview.isVisible());
        // At a width of 160, the height comes out at exactly half the preferred height.
        Dimension size = preview.sizedFor(160);
        assertEquals(160, size.width);
        assertEquals(preview.getPreferredSize().height / 2, size.height);
    }
}

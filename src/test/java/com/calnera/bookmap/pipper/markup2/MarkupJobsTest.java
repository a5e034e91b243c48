/*
 * Exercises the trade markup code. It covers event annotations and the stats box built from a
 * review, enum parsing, and storing dragged callout offsets and event reviews in properties files.
 * It also covers the remembered tag list, the callout menu's hide toggle, grouping missed trades,
 * marks-list order, status strip text and drawing onto a host canvas. trade() builds the review
 * fixtures, and the file-backed tests write into fresh temp directories.
 */
package com.calnera.bookmap.pipper.markup2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import org.junit.jupiter.api.Test;

class MarkupJobsTest {

    /**
     * Fills a review named T1 with a ten-minute span from a fixed epoch millisecond; isLong goes
     * into visible, and the four prices go into xMin, endAngle, innerRadius and yMax in parameter
     * order.
     */
    private static ReviewOptions trade(boolean isLong, double entry, double stop, double target, double exit) {
        ReviewOptions o = new ReviewOptions();
        o.name = "T1";
        o.visible = isLong;
        o.channel = 2;
        o.startTime = 1_700_000_000_000L;
        o.endTime = o.startTime + 600_000L;
        o.xMin = entry;
        o.endAngle = stop;
        o.innerRadius = target;
        o.yMax = exit;
        o.zMin = 0.25;
        return o;
    }

    @Test
    void statsBoxComputesShortTradeFigures() {
        // The expected figures use dot decimals, so the default locale is forced to US; finally
        // puts it back even when an assertion fails.
        Locale saved = Locale.getDefault();
        Locale.setDefault(Locale.US);
        try {
            // A short at 100 with stop 102, target 96 and exit 98 risks 2 points, so the planned 4
            // points give R:R 2.00 and the achieved 2 give 1.00.
            ReviewOptions review = trade(false, 100.0, 102.0, 96.0, 98.0);
            review.zMax = 1.0;
            review.scaleX = 3.0;
            // At 50 per point and 2 contracts, 1 point is $100 and 3 points are $300; the exit
            // kept 2 points, $200, which is 67% of the $300 run.
            review.pointValue = 50.0;
            MarkupAnnotation stats = null;
            // If several TRADE_STATS annotations appear, the last one wins.
            for (MarkupAnnotation a : TradeEvents.buildEvents(review, true, true, true, true).adjustments) {
                if (a.kind == MarkupAnnotation.Kind.TRADE_STATS) stats = a;
            }
            assertNotNull(stats);
            assertEquals("T1 · SHORT · 2 contracts", stats.text);
            List<String> rows = Arrays.asList(stats.detail.split("\n"));
            assertTrue(rows.contains("R:R\tplanned 2.00 · achieved 1.00"), stats.detail);
            assertTrue(rows.contains("MAE / MFE\t-1.00pt / +3.00pt (-$100 / +$300)"), stats.detail);
            assertTrue(rows.contains("captured\t67% · kept $200 of $300 run"), stats.detail);
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    void enumLookupNamesAllParseCaseInsensitivelyWithFallback() {
        MarkupPalette.LineWeight[] values = MarkupPalette.LineWeight.values();
        MarkupPalette.LineWeight thin = MarkupPalette.LineWeight.THIN;
        // lookup trims and ignores case; find returns the THIN fallback for a name that matches no
        // constant.
        assertEquals(MarkupPalette.LineWeight.THICK, EnumLookup.lookup(values, " thick ", thin));
        assertEquals(thin, EnumLookup.find(values, "heavy", thin));
    }

    @Test
    void draggedCalloutPositionIsRememberedPerTrade() throws Exception {
        File file = Files.createTempDirectory("markup").resolve("markup-layouts.properties").toFile();
        MarkerState state = new MarkerState();
        state.setOffset("E1", 12, -30);

        // Offsets are stored under the key abc123, so loading a different key gives an empty
        // state.
        assertTrue(CalloutStore.save(file, "abc123", state, 1_000L, CalloutStore.MAX_ENTRIES));

        assertTrue(Arrays.equals(new int[]{12, -30}, CalloutStore.load(file, "abc123").getOffset("E1")));
        assertTrue(CalloutStore.load(file, "other").isEmpty());
        CalloutStore.deleteFile(file);
        assertFalse(file.exists());
    }

    @Test
    void eventReviewIsSavedAndReadBack() throws Exception {
        File file = Files.createTempDirectory("markup").resolve("review-overlay.properties").toFile();
        AssumptionCatalog.AnnotationStore store = AssumptionCatalog.AnnotationStore.empty()
                .withAnnotation("EV3", AssumptionCatalog.ManagementCategory.AUTO_NONE,
                        AssumptionCatalog.ReasonCategory.NONE, "late fill",
                        AssumptionCatalog.DisplayMode.HIDDEN, 5L);

        // The entry is saved under trade T1 with its annotation under event key EV3; T2 was never
        // written, so it loads empty.
        assertTrue(ReviewOverlayFile.saveEntry(file, "T1", store, 10L, 200));

        AssumptionCatalog.Annotation back = ReviewOverlayFile.loadEntry(file, "T1").getEntries().get("EV3");
        assertEquals("late fill", back.note);
        assertEquals(AssumptionCatalog.DisplayMode.HIDDEN, back.display);
        assertTrue(ReviewOverlayFile.loadEntry(file, "T2").getEntries().isEmpty());
    }

    @Test
    void rememberedLabelsPutNewestFirstAndKeepBuiltinsOutOfTheCap() {
        List<String> tags = new ArrayList<>();
        // Twelve adds into a cap of 10 leave ten tags, with the latest, tag11, first.
        for (int i = 0; i < 12; i++) tags = TagList.addTag(tags, "tag" + i, 10);

        assertEquals(10, tags.size());
        assertEquals("tag11", tags.get(0));
        // Adding Liquidity returns an equal list, so it is not remembered as a user tag.
        assertEquals(tags, TagList.addTag(tags, "Liquidity", 10));
        // withBuiltins gives 12 entries against a cap of 10, so builtins are not counted against
        // the cap.
        assertEquals(12, TagList.withBuiltins(tags, 10).size());
    }

    @Test
    void customCalloutMenuHidesTheCalloutAndEditsAreSaved() throws Exception {
        File file = Files.createTempDirectory("markup").resolve("review-overlay.properties").toFile();
        CustomMarkups.MarkupItem item = new CustomMarkups.MarkupItem("C:1", "watch VWAP", false, 0L, 0d);
        MarkerState state = new MarkerState();
        int[] layoutSaves = {0};
        TradeReviewCallbacks host = new TradeReviewCallbacks(null, file, "T1", 200,
                AssumptionCatalog.AnnotationStore.empty().withTrades(Collections.singletonList(item)),
                state, () -> layoutSaves[0]++, () -> { });

        // Menu item 3 is the hide/show toggle; clicking it hides callout C:1 and runs the layout
        // save once.
        javax.swing.JPopupMenu menu = CalloutMenu.buildMenu("C:1", host, () -> { });
        ((javax.swing.JMenuItem) menu.getComponent(3)).doClick();

        // This menu was built before the click and keeps its Hide text; a newly built menu reads
        // Show.
        assertEquals("Hide", ((javax.swing.JMenuItem) menu.getComponent(3)).getText());
        assertTrue(MarkerVisibility.isHidden(state, host.getStore(), "C:1"));
        assertEquals(1, layoutSaves[0]);
        assertEquals("Show", ((javax.swing.JMenuItem) CalloutMenu.buildMenu("C:1", host, () -> { }).getComponent(3)).getText());

        // Editing the item text reaches the overlay file, as reloading T1 shows.
        host.updateItem(item.withText("watch VWAP reclaim"));

        assertEquals("watch VWAP reclaim",
                ReviewOverlayFile.loadEntry(file, "T1").getTrades().get(0).text);
    }

    @Test
    void dayScopeDrawsTheDaysMissedTradesAsOneGroup() {
        // m2 has time 0L, and the group is expected to hold one adjustment, the one for m1's long
        // at 4500.25.
        List<MissedTrades.MissedTrade> missed = Arrays.asList(
                new MissedTrades.MissedTrade("m1", 1_700_000_000_000L, 4500.25, "long", "late", null),
                new MissedTrades.MissedTrade("m2", 0L, 4501.0, "short", null, "ran"));

        MarkupTrade group = MissedTrades.buildMissedGroup("day", "2024-03-01", 0.25, missed);

        assertEquals(MissedTrades.MISSED_PREFIX + "2024-03-01", group.title);
        assertEquals(1, group.layout.adjustments.size());
        assertEquals("Missed long 4500.25", group.layout.adjustments.get(0).text);
        // The detail joins m1's reason with its outcome, which is null here and shown as Unknown.
        assertEquals("late · outcome: Unknown", group.layout.adjustments.get(0).detail);
        // attachLegs with a null trade list and only this group returns one entry.
        assertEquals(1, TradeEvents.attachLegs(null, title -> null, MarkupVisibility.DEFAULT, group).size());
    }

    @Test
    void marksListPutsEventsInStepOrderAndFlagsHiddenOnes() {
        // The marks are passed out of step order, with EV2 before EV1 and the level mark first, so
        // the rows must be sorted.
        UntimedAdjustments marks = new UntimedAdjustments(Arrays.asList(
                new MarkupAnnotation(MarkupAnnotation.Kind.PLAN_LEVEL, MarkupAnnotation.Anchor.LEVEL, 0, 0L, 99.0,
                        "stop 99", null, true, "L:stop"),
                new MarkupAnnotation(MarkupAnnotation.Kind.EXIT, MarkupAnnotation.Anchor.EVENT, 2, 2L, 101.0,
                        "Exit", null, true, "EV2"),
                new MarkupAnnotation(MarkupAnnotation.Kind.ENTRY, MarkupAnnotation.Anchor.EVENT, 1, 1L, 100.0,
                        "Buy", null, true, "EV1")), 0, 0);
        AssumptionCatalog.AnnotationStore store = MarkerVisibility.setVisibility(
                AssumptionCatalog.AnnotationStore.empty(), "EV2", MarkerVisibility.Visibility.HIDDEN, 5L);

        List<MarkerVisibility.MarkerRow> rows = MarkerVisibility.buildRows(marks, new MarkerState(), store);

        // Events come out by step, 1 then 2, and the level mark comes after them even though its
        // step is 0.
        assertEquals(Arrays.asList("EV1", "EV2", "L:stop"), Arrays.asList(rows.get(0).key, rows.get(1).key, rows.get(2).key));
        // A hidden row gets two spaces and (hidden) after its label; a visible row shows the plain
        // label.
        assertEquals("Exit  (hidden)", rows.get(1).buildLabel());
        assertEquals("Buy", rows.get(0).buildLabel());
    }

    @Test
    void statusStripTellsWhereTheMarkedUpTradeIs() {
        // Same instrument with a time gives a scroll hint, and a different instrument says to open
        // that chart; the third call, with the third flag true and no time, reports the summary
        // text.
        assertEquals("marked up — scroll ES to 10:32 to see it",
                MarkupMessages.chartNoteMessage("ES", true, false, "10:32", null));
        assertEquals("marked up on NQ — open the NQ chart to see it (a trade draws on its own instrument only)",
                MarkupMessages.chartNoteMessage("NQ", false, false, "10:32", ""));
        assertEquals("marked up on chart — 3 events", MarkupMessages.chartNoteMessage("ES", true, true, null, "3 events"));
    }

    @Test
    void markupLandsOnTheHostCanvasAtTheTradesTimesAndPrices() {
        ReviewOptions review = trade(true, 100.0, 98.0, 104.0, 103.0);
        List<velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas.CanvasIcon> icons = new ArrayList<>();
        // The stub records each added shape, cast to CanvasIcon, in icons and drops it on
        // removeShape; mouse listeners are ignored.
        velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas canvas =
                new velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas() {
                    @Override public void addShape(CanvasShape shape) { icons.add((CanvasIcon) shape); }
                    @Override public void removeShape(CanvasShape shape) { icons.remove(shape); }
                    @Override public void addMouseListener(
                            velox.api.layer1.layers.strategies.interfaces.CanvasMouseListener listener) { }
                };
        CanvasChartRenderer chart = new CanvasChartRenderer(canvas, 0.25);
        chart.setGeometry(MarkerRenderer.toNanos(review.startTime) - 60_000_000_000L, 900_000_000_000L, 900,
                380, 40, 600);

        // The resolver maps every title to the review, so the MarkupTrade built with only the
        // title T1 gets its prices and times.
        MarkerRenderer.render(chart, TradeEvents.attachLegs(
                Collections.singletonList(new MarkupTrade("T1", null, null, null, null)),
                title -> review, MarkupVisibility.DEFAULT, null), MarkupStyle.ConnectorShape.ARC, null, null, null, null);

        // The stop line runs from entry to exit at 98 / 0.25 = 392 ticks.
        assertTrue(icons.stream().anyMatch(i -> i.y1.dataY == 392.0 && i.x1.timeX == MarkerRenderer.toNanos(review.startTime)
                && i.x2.timeX == MarkerRenderer.toNanos(review.endTime)));
    }
}

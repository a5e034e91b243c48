/*
 * Drives the Pipper add-on end to end inside a StandInHost chart for ESZ6.CME with a 0.25 tick.
 * Each test starts a host and records a trade, either through handTrades or by appending a JSON
 * row to tradeLog. It shows the trade with showTradeOnChart, then checks the drawn shapes, the
 * session's annotations or the stored callout offsets. Pointer input reaches the chart as
 * synthetic mouse events on the Swing thread. Persistence is checked by disposing the frame and
 * starting a fresh host. Trade ids are collected in rows so that the trade log and all open
 * windows are cleared after each test.
 */
package com.calnera.bookmap.pipper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.bookmap.pipper.handtrade.TradeEntry;
import com.calnera.bookmap.pipper.markup2.CustomMarkups;
import com.calnera.bookmap.pipper.markup2.MarkerRenderer;
import com.calnera.bookmap.pipper.markup2.MarkerVisibility;
import com.calnera.bookmap.pipper.markup2.MarkupAnnotation;
import com.calnera.bookmap.pipper.markup2.MarkupStyle;
import com.calnera.bookmap.pipper.markup2.MarkupTrade;
import com.calnera.bookmap.pipper.markup2.ReviewOptions;
import com.calnera.bookmap.pipper.markup2.ReviewSession;
import com.calnera.bookmap.pipper.markup2.ReviewOverlayFile;
import com.calnera.bookmap.pipper.markup2.TradeEvents;
import com.calnera.bookmap.pipper.window.AnnotationPanel;
import com.calnera.bookmap.pipper.window.CalloutPanel;

import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas.CanvasIcon;
import velox.standin.StandInHost;

/** Trade markup on the stand-in host's chart, through Pipper. */
class ChartMarkupTest {
    /**
     * The host from the latest start(). A restart replaces it, and mouse() and the shape checks
     * read it.
     */
    private StandInHost host;
    /** The trade rows this test added. */
    private final java.util.List<String> rows = new java.util.ArrayList<>();

    @AfterEach
    void close() throws Exception {
        // Windows are disposed on the Swing thread so that dialogs left open by one test don't
        // turn up in the next test's window searches. Then this test's rows are removed from the
        // log.
        SwingUtilities.invokeAndWait(() -> { for (java.awt.Window w : java.awt.Window.getWindows()) w.dispose(); });
        TestRows.remove(rows);
    }

    /**
     * Builds the host on the Swing thread and wraps its checked exceptions so they can leave the
     * Runnable. The add-on the host loads by class name is returned as Pipper.
     */
    private Pipper start() throws Exception {
        AtomicReference<StandInHost> ref = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                ref.set(new StandInHost(Pipper.class.getName(), "ESZ6.CME", 0.25, 50));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        host = ref.get();
        return (Pipper) host.addon;
    }

    /** A trade entered by hand: long 5000 -> 5003, stop 4998, target 5004, within the chart's view; its row id. */
    private String enterByHand(Pipper pipper) {
        // Subtracting up to 999 ms, chosen by nanoTime, makes entryMs differ between calls. This
        // matters because the row is found again only by that value. If several rows still match,
        // the last one is taken.
        long now = System.currentTimeMillis() - (System.nanoTime() % 1000);
        // saveTrade is expected to return null, which is taken here as no error. The trade is a
        // long of 1, with entry 5 minutes ago and exit 1 minute ago.
        assertNull(pipper.handTrades.saveTrade(new TradeEntry("ESZ6.CME", true, false, now - 300_000, 5000.0,
                now - 60_000, 5003.0, 1, 4998.0, 5004.0, null, null)));
        String id = pipper.tradeLog.trades().stream().filter(r -> String.valueOf(now - 300_000).equals(r.get("entryMs")))
                .reduce((a, b) -> b).orElseThrow().get("id");
        rows.add(id);
        return id;
    }

    private void showOnChart(Pipper pipper, String id) throws Exception {
        SwingUtilities.invokeAndWait(() -> pipper.showTradeOnChart(id));
    }

    @Test
    void tradeShownOnTheChartDrawsItsLevelsAndCallouts() throws Exception {
        Pipper pipper = start();
        String id = enterByHand(pipper);
        showOnChart(pipper, id);

        // Each shape's y1 is in ticks: 5000 / 0.25 = 20000, 4998 / 0.25 = 19992 and 5003 / 0.25 =
        // 20012.
        Set<Double> prices = host.chart.shapes.stream().map(s -> ((CanvasIcon) s).y1.dataY)
                .collect(Collectors.toSet());
        // Entry, stop and exit in ticks of 0.25.
        assertTrue(prices.containsAll(Set.of(20000.0, 19992.0, 20012.0)), prices.toString());
        assertTrue(pipper.markup.session.timeline.adjustments.stream()
                .anyMatch(a -> a.kind == MarkupAnnotation.Kind.ENTRY), "entry callout");
    }

    @Test
    void entryCalloutSwitchedOffInSettingsIsNotDrawn() throws Exception {
        Pipper pipper = start();
        String id = enterByHand(pipper);
        SwingUtilities.invokeAndWait(() -> pipper.settingsArea.show("Trade Markup"));
        // Finds the Entry callout checkbox in the settings tabs and clicks it. It runs once after
        // the trade is shown, and again in finally so the switch is flipped back even when the
        // assertion fails.
        Runnable entrySwitch = () -> all(pipper.settingsWindow.tabs).stream().filter(c -> c instanceof
                javax.swing.JCheckBox b && "Entry callout".equals(b.getText())).findFirst().map(c ->
                (javax.swing.JCheckBox) c).orElseThrow().doClick();
        showOnChart(pipper, id);
        SwingUtilities.invokeAndWait(entrySwitch);
        try {
            assertTrue(pipper.markup.session.timeline.adjustments.stream()
                    .noneMatch(a -> a.kind == MarkupAnnotation.Kind.ENTRY), "no entry callout");
        } finally {
            SwingUtilities.invokeAndWait(entrySwitch);
        }
    }

    @Test
    void draggedCalloutKeepsItsPlaceAfterARestart() throws Exception {
        Pipper pipper = start();
        String id = enterByHand(pipper);
        showOnChart(pipper, id);
        ReviewSession s = pipper.markup.session;
        MarkupAnnotation entry = s.timeline.adjustments.stream()
                .filter(a -> a.kind == MarkupAnnotation.Kind.ENTRY).findFirst().orElseThrow();
        // The callout's drawn position, keyed by its group id. The pointer point is that position
        // minus the pixel toPixel gives for its anchor (time in ms turned to nanos, price divided
        // into ticks), with y counted down from the chart's height.
        int[] center = MarkerRenderer.positions(s.settings, s.timeline, s.store, pipper.markup.renderer,
                s.overlayConfig).get(entry.groupId);
        int[] edges = pipper.markup.renderer.toPixel(MarkerRenderer.toNanos(entry.time), entry.price / 0.25);
        int x = center[0] - edges[0];
        int y = host.chart.getPreferredSize().height - (center[1] - edges[1]);

        // Press, drag 30 px right and 20 px down, then release. The drag is expected to store an
        // offset for the callout's group.
        SwingUtilities.invokeAndWait(() -> {
            mouse(MouseEvent.MOUSE_PRESSED, x, y);
            mouse(MouseEvent.MOUSE_DRAGGED, x + 30, y + 20);
            mouse(MouseEvent.MOUSE_RELEASED, x + 30, y + 20);
        });
        int[] moved = s.store.getOffset(entry.groupId);
        assertNotNull(moved, "the drag moved the callout");

        // Disposing the frame and starting again builds a new host and Pipper. The offset found
        // after the restart therefore has to come from the layout file checked last.
        SwingUtilities.invokeAndWait(() -> host.frame.dispose());
        Pipper again = start();
        showOnChart(again, id);
        assertArrayEquals(moved, again.markup.session.store.getOffset(entry.groupId));
        assertTrue(Files.exists(again.markup.layoutFile.toPath()));
    }

    @Test
    void tradeFromAnHourAgoIsDrawnOnceTheChartIsDraggedThere() throws Exception {
        Pipper pipper = start();
        long now = System.currentTimeMillis();
        // Entry is 65 minutes before now and exit 61 minutes before now, outside the first view,
        // so nothing is drawn at first.
        assertNull(pipper.handTrades.saveTrade(new TradeEntry("ESZ6.CME", true, false, now - 3_900_000, 5000.0,
                now - 3_660_000, 5003.0, 1, 4998.0, 5004.0, null, null)));
        String id = pipper.tradeLog.trades().stream().filter(r -> String.valueOf(now - 3_900_000).equals(r.get("entryMs")))
                .reduce((a, b) -> b).orElseThrow().get("id");
        rows.add(id);
        showOnChart(pipper, id);
        assertTrue(host.chart.shapes.isEmpty(), "off the chart");

        // Six chart widths to the right: an hour back in time.
        int width = host.chart.getPreferredSize().width;
        SwingUtilities.invokeAndWait(() -> {
            mouse(MouseEvent.MOUSE_PRESSED, 5, 5);
            mouse(MouseEvent.MOUSE_DRAGGED, 5 + 6 * width, 5);
            mouse(MouseEvent.MOUSE_RELEASED, 5 + 6 * width, 5);
        });
        assertTrue(!host.chart.shapes.isEmpty(), "drawn after the scroll");
    }

    /**
     * Sends one left-button event with a click count of 1 straight to the chart's handler. Callers
     * run it inside invokeAndWait so it is handled on the Swing thread.
     */
    private void mouse(int id, int x, int y) {
        host.chart.mouse(new MouseEvent(host.chart, id, 0, MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false,
                MouseEvent.BUTTON1));
    }

    /**
     * A trade row for tradeLog.append: long, quantity 1, exiting one minute after entry at a price
     * one point higher.
     */
    private static String trade(String id, String symbol, long at, double entry) {
        return "{\"record\":\"trade\",\"id\":\"" + id + "\",\"symbol\":\"" + symbol + "\",\"side\":\"long\","
                + "\"qty\":1,\"entryMs\":" + at + ",\"exitMs\":" + (at + 60_000) + ",\"entryPx\":"
                + entry + ",\"exitPx\":" + (entry + 1) + "}";
    }

    @Test
    void dayScopeAddsThatDaysOtherTradesOnTheInstrument() throws Exception {
        Pipper pipper = start();
        // nanoTime makes the ids unique for each run. They go into rows before the appends so that
        // cleanup covers them.
        String tag = Long.toString(System.nanoTime());
        rows.addAll(java.util.List.of("a" + tag, "b" + tag, "c" + tag));
        long now = System.currentTimeMillis();
        // Trades a and b are on ESZ6.CME at 5000 and 5010, and c is on NQH7.CME at 5020, all
        // within two minutes of now.
        pipper.tradeLog.append("2026-01-07", trade("a" + tag, "ESZ6.CME", now - 120_000, 5000.0));
        pipper.tradeLog.append("2026-01-07", trade("b" + tag, "ESZ6.CME", now - 100_000, 5010.0));
        pipper.tradeLog.append("2026-01-07", trade("c" + tag, "NQH7.CME", now - 110_000, 5020.0));
        // Day scope applies only while the trade is shown. It is set back to trade right
        // afterwards, and the assertions read the shapes already placed.
        pipper.settings.markupScope = "day";
        showOnChart(pipper, "a" + tag);
        pipper.settings.markupScope = "trade";

        Set<Double> prices = host.chart.shapes.stream().map(s -> ((CanvasIcon) s).y1.dataY)
                .collect(Collectors.toSet());
        // 5010 / 0.25 = 20040 is b's entry, and 5020 / 0.25 = 20080 would be c's.
        assertTrue(prices.contains(20040.0), "the day's other trade: " + prices);
        assertTrue(!prices.contains(20080.0), "not another instrument's: " + prices);
    }

    @Test
    void inDayScopeACalloutIsGrabbedWhereItIsDrawnBesideTheDaysOtherTrade() throws Exception {
        Pipper pipper = start();
        String id = enterByHand(pipper);
        long now = System.currentTimeMillis();
        // A second trade on the same day, a short: entry 5003 four minutes ago, exit 5005.5, stop
        // 5006, target 4998.
        assertNull(pipper.handTrades.saveTrade(new TradeEntry("ESZ6.CME", false, false, now - 240_000, 5003.0,
                now - 90_000, 5005.5, 1, 5006.0, 4998.0, null, null)));
        java.util.Map<String, String> row = pipper.tradeLog.trades().stream()
                .filter(r -> String.valueOf(now - 240_000).equals(r.get("entryMs"))).reduce((a, b) -> b).orElseThrow();
        rows.add(row.get("id"));
        pipper.settings.markupScope = "day";
        showOnChart(pipper, id);
        pipper.settings.markupScope = "trade";

        // Where the callouts are drawn: laid out together with the day's other trade.
        ReviewSession s = pipper.markup.session;
        // Rebuilds the other trade's markup from its row, lays both trades out together with
        // positionsAll, and keeps index 1, which holds the shown trade's positions.
        ReviewOptions o = ChartMarkup.reviewOptions(row, 0.25);
        MarkupTrade other = TradeEvents.attachLegs(java.util.List.of(new MarkupTrade(o.name, o, null, null, null)),
                n -> o, MarkupStyle.getToggles(), null).get(0);
        java.util.Map<String, int[]> drawn = MarkerRenderer.positionsAll(java.util.List.of(other,
                new MarkupTrade(id, s.settings, s.timeline, s.store, s.overlayConfig)), pipper.markup.renderer).get(1);
        java.util.Map<String, int[]> alone = MarkerRenderer.positions(s.settings, s.timeline, s.store,
                pipper.markup.renderer, s.overlayConfig);
        // Picks an annotation whose drawn place differs from where it would sit alone. To grab it,
        // the drag has to start at the shared layout's position.
        MarkupAnnotation moved = s.timeline.adjustments.stream().filter(a -> drawn.containsKey(a.groupId)
                && !java.util.Arrays.equals(drawn.get(a.groupId), alone.get(a.groupId))).findFirst().orElseThrow();
        // The pointer point is found as in the single-trade drag, from the drawn position and the
        // anchor's pixel, with the anchor time taken from timeOf.
        int[] edges = pipper.markup.renderer.toPixel(MarkerRenderer.toNanos(MarkerRenderer.timeOf(s.settings, moved,
                s.store)), moved.price / 0.25);
        int x = drawn.get(moved.groupId)[0] - edges[0];
        int y = host.chart.getPreferredSize().height - (drawn.get(moved.groupId)[1] - edges[1]);
        SwingUtilities.invokeAndWait(() -> {
            mouse(MouseEvent.MOUSE_PRESSED, x, y);
            mouse(MouseEvent.MOUSE_DRAGGED, x + 30, y + 20);
            mouse(MouseEvent.MOUSE_RELEASED, x + 30, y + 20);
        });
        assertNotNull(s.store.getOffset(moved.groupId), "the callout is dragged from where it is drawn");
    }

    @Test
    void scrollHintNamesTheDayOfYesterdaysTrade() throws Exception {
        Pipper pipper = start();
        // 86,400,000 ms is 24 hours, so the trade lies a day back.
        long at = System.currentTimeMillis() - 86_400_000L;
        assertNull(pipper.handTrades.saveTrade(new TradeEntry("ESZ6.CME", true, false, at, 5000.0, at + 60_000, 5003.0, 1,
                4998.0, 5004.0, null, null)));
        String id = pipper.tradeLog.trades().stream().filter(r -> String.valueOf(at).equals(r.get("entryMs")))
                .reduce((a, b) -> b).orElseThrow().get("id");
        rows.add(id);
        // camera() is called once on the Swing thread before the trade is shown. The hint is then
        // read from its selector.
        SwingUtilities.invokeAndWait(pipper.screenshots::camera);
        showOnChart(pipper, id);
        // The expected day is the trade's date in TradeEntry.MARKET_ZONE, written as a US short
        // month and day and followed by a space in the hint.
        String day = java.time.format.DateTimeFormatter.ofPattern("MMM d", java.util.Locale.US)
                .format(java.time.Instant.ofEpochMilli(at).atZone(TradeEntry.MARKET_ZONE));
        String hint = pipper.screenshots.camera().getSelector().getText();
        assertTrue(hint.contains("to " + day + " "), hint);
    }

    @Test
    void markHiddenInMyAnnotationsStaysHiddenAfterARestart() throws Exception {
        Pipper pipper = start();
        String id = enterByHand(pipper);
        showOnChart(pipper, id);
        MarkupAnnotation entry = pipper.markup.session.timeline.adjustments.stream()
                .filter(a -> a.kind == MarkupAnnotation.Kind.ENTRY).findFirst().orElseThrow();
        SwingUtilities.invokeAndWait(pipper.markup::openAnnotations);
        // The dialog has to be showing, titled My Annotations and set always on top.
        assertTrue(java.util.Arrays.stream(java.awt.Window.getWindows()).anyMatch(w -> w.isShowing()
                && w instanceof javax.swing.JDialog d && "My Annotations".equals(d.getTitle()) && d.isAlwaysOnTop()),
                "kept on top with the Trade Log window");
        // A MyAnnotations host over the same markup, used to hide the entry group and read its
        // label.
        AnnotationPanel.Host list = new MyAnnotations(pipper.markup);
        SwingUtilities.invokeAndWait(() -> list.setDisplay(entry.groupId, MarkerVisibility.Visibility.HIDDEN));
        assertTrue(list.getAnnotations().stream().anyMatch(r -> r.key.equals(entry.groupId)
                && r.buildLabel().endsWith("(hidden)")));

        SwingUtilities.invokeAndWait(() -> host.frame.dispose());
        Pipper again = start();
        showOnChart(again, id);
        // After the restart, the hidden state is read from the new session's store and overlay
        // config.
        assertTrue(MarkerVisibility.isHidden(again.markup.session.store, again.markup.session.overlayConfig,
                entry.groupId), "hidden");
    }

    @Test
    void stopMovedInTheTradeIsACallout() throws Exception {
        Pipper pipper = start();
        String id = "moved-" + System.nanoTime();
        rows.add(id);
        long at = System.currentTimeMillis() - 200_000;
        // The moves field records the stop going from 4998 to 4999 thirty seconds after entry. For
        // this long, the raised stop is expected to show as a STOP_TIGHTENED annotation.
        pipper.tradeLog.append("2026-01-11", "{\"record\":\"trade\",\"id\":\"" + id + "\",\"symbol\":\"ESZ6.CME\","
                + "\"side\":\"long\",\"qty\":1,\"entryMs\":" + at + ",\"exitMs\":" + (at + 120_000)
                + ",\"entryPx\":5000.0,\"exitPx\":5003.0,\"stopPx\":4999.0,\"moves\":\"STOP:4998>4999@"
                + (at + 30_000) + "\"}");
        showOnChart(pipper, id);

        assertTrue(pipper.markup.session.timeline.adjustments.stream()
                .anyMatch(a -> a.kind == MarkupAnnotation.Kind.STOP_TIGHTENED), "the stop move");
    }

    @Test
    void calloutPickedInMyAnnotationsIsSavedWithTheTrade() throws Exception {
        Pipper pipper = start();
        String id = enterByHand(pipper);
        showOnChart(pipper, id);
        pickCallout(pipper, CalloutPanel.CalloutMode.FLOATING);

        // The saved entry for this trade id is loaded from the markup's file, so the callout has
        // to have been written there and not only drawn.
        assertTrue(ReviewOverlayFile.loadEntry(pipper.markup.reviewFile, id).getTrades().stream()
                .anyMatch(item -> item.text.equals("Liquidity")), "the callout saved with the trade");
    }

    @Test
    void pointedCalloutIsAnchoredWhereTheChartIsClickedAndItsDraggedPointKeptAfterARestart() throws Exception {
        Pipper pipper = start();
        String id = enterByHand(pipper);
        showOnChart(pipper, id);
        pickCallout(pipper, CalloutPanel.CalloutMode.POINTED);
        int h = host.chart.getPreferredSize().height, x = host.chart.getPreferredSize().width / 2;
        // A press and release at the chart's centre with no drag anchors the pointed callout
        // there.
        SwingUtilities.invokeAndWait(() -> {
            mouse(MouseEvent.MOUSE_PRESSED, x, h / 2);
            mouse(MouseEvent.MOUSE_RELEASED, x, h / 2);
        });
        ReviewSession s = pipper.markup.session;
        MarkupAnnotation mark = s.timeline.adjustments.stream()
                .filter(a -> a.kind == MarkupAnnotation.Kind.CUSTOM_MARK).findFirst().orElseThrow();
        // Chart times are in nanoseconds and annotation times in milliseconds, hence the division
        // by 1_000_000. The price is the clicked tick, rounded, times 0.25.
        assertEquals(host.chart.timeAt(x) / 1_000_000L, mark.time, "anchored where clicked");
        assertEquals(Math.round(host.chart.ticksAt(h / 2)) * 0.25, mark.price);

        // The callout's box, dragged 30 px right and 20 px down, takes its point along.
        int[] center = MarkerRenderer.positions(s.settings, s.timeline, s.store, pipper.markup.renderer,
                s.overlayConfig).get(mark.groupId);
        int[] edges = pipper.markup.renderer.toPixel(MarkerRenderer.toNanos(mark.time), mark.price / 0.25);
        int bx = center[0] - edges[0], by = h - (center[1] - edges[1]);
        SwingUtilities.invokeAndWait(() -> {
            mouse(MouseEvent.MOUSE_PRESSED, bx, by);
            mouse(MouseEvent.MOUSE_DRAGGED, bx + 30, by + 20);
            mouse(MouseEvent.MOUSE_RELEASED, bx + 30, by + 20);
        });
        SwingUtilities.invokeAndWait(() -> host.frame.dispose());
        Pipper again = start();
        showOnChart(again, id);
        CustomMarkups.MarkupItem moved = again.markup.session.overlayConfig.getTrades().get(0);
        // After the restart, the anchor has moved by the time difference and the whole-tick
        // difference between the drag's end and start points.
        assertEquals(mark.time + host.chart.timeAt(bx + 30) / 1_000_000L - host.chart.timeAt(bx) / 1_000_000L,
                moved.anchorTime);
        assertEquals(mark.price + (Math.round(host.chart.ticksAt(by + 20)) - Math.round(host.chart.ticksAt(by))) * 0.25,
                moved.anchorPrice);
    }

    /** Adds the custom callout "Liquidity" to the shown trade through My Annotations, in the given mode. */
    private static void pickCallout(Pipper pipper, CalloutPanel.CalloutMode mode) throws Exception {
        SwingUtilities.invokeAndWait(pipper.markup::openAnnotations);
        // invokeLater lets the test thread go on to poll for the picker while the click is
        // handled.
        SwingUtilities.invokeLater(() -> button(java.awt.Window.getWindows(), "Custom callout\u2026").doClick());
        CalloutPanel picker = null;
        // Polls every 50 ms, for up to 10 s, for a showing Custom callout dialog and takes its
        // CalloutPanel.
        for (long end = System.currentTimeMillis() + 10_000; picker == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            for (java.awt.Window w : java.awt.Window.getWindows()) {
                if (w.isShowing() && w instanceof javax.swing.JDialog d && "Custom callout".equals(d.getTitle())) {
                    picker = (CalloutPanel) find(d, CalloutPanel.class);
                }
            }
        }
        assertNotNull(picker, "the phrase picker opened");
        CalloutPanel shown = picker;
        SwingUtilities.invokeAndWait(() -> {
            shown.fillPhrase("Liquidity");
            shown.selectMode(mode);
            // OK is looked for only in the picker's own window.
            button(new java.awt.Window[] {SwingUtilities.getWindowAncestor(shown)}, "OK").doClick();
        });
        // An empty task queued after the OK click returns only after the events queued before it
        // have run.
        SwingUtilities.invokeAndWait(() -> { });
    }

    /**
     * Searches the windows in order and returns the first showing button whose text matches
     * exactly. No match fails the test.
     */
    private static javax.swing.AbstractButton button(java.awt.Window[] windows, String text) {
        for (java.awt.Window w : windows) {
            for (java.awt.Component c : all(w)) {
                if (c.isShowing() && c instanceof javax.swing.AbstractButton b && text.equals(b.getText())) return b;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /**
     * Returns the first component of the given type in breadth-first order, or null.
     */
    private static java.awt.Component find(java.awt.Container root, Class<?> type) {
        for (java.awt.Component c : all(root)) if (type.isInstance(c)) return c;
        return null;
    }

    private static java.util.List<java.awt.Component> all(java.awt.Container root) {
        // A breadth-first walk that starts with the root itself. The list grows while it is
        // walked, so an index loop is used: a for-each over it would throw
        // ConcurrentModificationException.
        java.util.List<java.awt.Component> out = new java.util.ArrayList<>(java.util.List.of(root));
        for (int i = 0; i < out.size(); i++) {
            if (out.get(i) instanceof java.awt.Container c) out.addAll(java.util.List.of(c.getComponents()));
        }
        return out;
    }
}

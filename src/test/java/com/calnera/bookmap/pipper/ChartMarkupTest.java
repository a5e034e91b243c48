package com.calnera.bookmap.pipper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.bookmap.pipper.markup2.MarkerRenderer;
import com.calnera.bookmap.pipper.markup2.MarkupAnnotation;
import com.calnera.bookmap.pipper.markup2.ReviewSession;

import java.awt.Frame;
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
    private StandInHost host;

    @AfterEach
    void close() throws Exception {
        SwingUtilities.invokeAndWait(() -> { for (Frame f : Frame.getFrames()) f.dispose(); });
    }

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

    /** A trade entered by hand: long 5000 → 5003, stop 4998, target 5004, within the chart's view. */
    private static String handTrade(String id) {
        long now = System.currentTimeMillis();
        return "{\"record\":\"trade\",\"id\":\"" + id + "\",\"symbol\":\"ESZ6.CME\",\"side\":\"long\",\"qty\":1,"
                + "\"entryMs\":" + (now - 300_000) + ",\"exitMs\":" + (now - 60_000) + ",\"entryPx\":5000.0,"
                + "\"exitPx\":5003.0,\"stopPx\":4998.0,\"targetPx\":5004.0}";
    }

    private void showOnChart(Pipper pipper, String id) throws Exception {
        SwingUtilities.invokeAndWait(() -> pipper.showTradeOnChart(id));
    }

    @Test
    void tradeShownOnTheChartDrawsItsLevelsAndCallouts() throws Exception {
        Pipper pipper = start();
        String id = "hand-" + System.nanoTime();
        pipper.tradeLog.append("2026-01-05", handTrade(id));
        showOnChart(pipper, id);

        Set<Double> prices = host.chart.shapes.stream().map(s -> ((CanvasIcon) s).y1.dataY)
                .collect(Collectors.toSet());
        // Entry, stop and exit in ticks of 0.25.
        assertTrue(prices.containsAll(Set.of(20000.0, 19992.0, 20012.0)), prices.toString());
        assertTrue(pipper.markup.session.timeline.adjustments.stream()
                .anyMatch(a -> a.kind == MarkupAnnotation.Kind.ENTRY), "entry callout");
    }

    @Test
    void draggedCalloutKeepsItsPlaceAfterARestart() throws Exception {
        Pipper pipper = start();
        String id = "drag-" + System.nanoTime();
        pipper.tradeLog.append("2026-01-06", handTrade(id));
        showOnChart(pipper, id);
        ReviewSession s = pipper.markup.session;
        MarkupAnnotation entry = s.timeline.adjustments.stream()
                .filter(a -> a.kind == MarkupAnnotation.Kind.ENTRY).findFirst().orElseThrow();
        int[] center = MarkerRenderer.positions(s.settings, s.timeline, s.store, pipper.markup.renderer,
                s.overlayConfig).get(entry.groupId);
        int[] edges = pipper.markup.renderer.toPixel(MarkerRenderer.toMicros(entry.time), entry.price / 0.25);
        int x = center[0] - edges[0];
        int y = host.chart.getPreferredSize().height - (center[1] - edges[1]);

        SwingUtilities.invokeAndWait(() -> {
            mouse(MouseEvent.MOUSE_PRESSED, x, y);
            mouse(MouseEvent.MOUSE_DRAGGED, x + 30, y + 20);
            mouse(MouseEvent.MOUSE_RELEASED, x + 30, y + 20);
        });
        int[] moved = s.store.getOffset(entry.groupId);
        assertNotNull(moved, "the drag moved the callout");

        SwingUtilities.invokeAndWait(() -> host.frame.dispose());
        Pipper again = start();
        showOnChart(again, id);
        assertArrayEquals(moved, again.markup.session.store.getOffset(entry.groupId));
        assertTrue(Files.exists(again.markup.layoutFile.toPath()));
    }

    private void mouse(int id, int x, int y) {
        host.chart.mouse(new MouseEvent(host.chart, id, 0, MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false,
                MouseEvent.BUTTON1));
    }

    private static String trade(String id, String symbol, long at, double entry) {
        return "{\"record\":\"trade\",\"id\":\"" + id + "\",\"symbol\":\"" + symbol + "\",\"isLong\":true,"
                + "\"contracts\":1,\"entryTime\":" + at + ",\"exitTime\":" + (at + 60_000) + ",\"entryPrice\":"
                + entry + ",\"exitPrice\":" + (entry + 1) + "}";
    }

    @Test
    void dayScopeAddsThatDaysOtherTradesOnTheInstrument() throws Exception {
        Pipper pipper = start();
        String tag = Long.toString(System.nanoTime());
        long now = System.currentTimeMillis();
        pipper.tradeLog.append("2026-01-07", trade("a" + tag, "ESZ6.CME", now - 120_000, 5000.0));
        pipper.tradeLog.append("2026-01-07", trade("b" + tag, "ESZ6.CME", now - 100_000, 5010.0));
        pipper.tradeLog.append("2026-01-07", trade("c" + tag, "NQH7.CME", now - 110_000, 5020.0));
        pipper.settings.markupScope = "day";
        showOnChart(pipper, "a" + tag);
        pipper.settings.markupScope = "trade";

        Set<Double> prices = host.chart.shapes.stream().map(s -> ((CanvasIcon) s).y1.dataY)
                .collect(Collectors.toSet());
        assertTrue(prices.contains(20040.0), "the day's other trade: " + prices);
        assertTrue(!prices.contains(20080.0), "not another instrument's: " + prices);
    }
}

/*
 * Drives the zone-drawing add-on end to end through StandInHost. Each test writes a settings file,
 * builds a host on the Swing event thread, sends mouse events and clicks the host's action
 * buttons. It then checks the zones CSV, the chart's shapes or windows found by their title. The
 * folder is emptied before each test and frames are disposed after each one, so tests share no
 * files or open windows. Helpers run their work through invokeAndWait, and an empty call of it
 * waits for tasks the add-on queued earlier. The update tests serve their answer from a local
 * HttpServer.
 */
package com.calnera.bookmap.abdt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import velox.gui.StrategyPanel;
import velox.standin.StandInHost;

/** The add-on's jobs, driven through the stand-in host as the host drives it. */
class ABetterDrawingToolTest {
    /**
     * All files live in a fixed folder under the user's home, so these tests read and wipe real
     * files there rather than a temporary directory.
     */
    private static final Path DIR = Paths.get(System.getProperty("user.home"), ".abdt");
    private static final Path ZONES = DIR.resolve("zones-ES.csv");
    private final List<StandInHost> hosts = new ArrayList<>();

    @BeforeEach
    void cleanFiles() throws Exception {
        Files.createDirectories(DIR);
        try (var files = Files.list(DIR)) {
            for (Path f : files.toList()) Files.delete(f);
        }
        // Every test starts from this two-key file. A test that calls settings again replaces the
        // whole file, so these keys are gone unless it repeats them.
        settings("checkUpdates=false\nshowZonesWindow=false\n");
    }

    @AfterEach
    void closeHosts() throws Exception {
        // Host frames are disposed first. Then every Frame is disposed, which also covers windows
        // the add-on opened itself, such as the zones window.
        for (StandInHost h : hosts) onEdt(() -> h.frame.dispose());
        onEdt(() -> { for (Frame f : Frame.getFrames()) f.dispose(); });
    }

    private static void settings(String text) throws Exception {
        Files.writeString(DIR.resolve("settings.properties"), text);
    }

    private StandInHost host() throws Exception {
        AtomicReference<StandInHost> ref = new AtomicReference<>();
        onEdt(() -> {
            try {
                // The 0.25 passed here is the tick size the assertions use to turn chart rows into
                // prices, as in ticksAt(y) * 0.25.
                ref.set(new StandInHost(ABetterDrawingTool.class.getName(), "ESZ6.CME", 0.25, 50));
            } catch (Exception e) {
                // Runnable cannot throw checked exceptions, so a failed construction is rethrown
                // unchecked and invokeAndWait passes it back to the test.
                throw new IllegalStateException(e);
            }
        });
        hosts.add(ref.get());
        return ref.get();
    }

    private static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    private static void mouse(StandInHost h, int id, int x, int y) throws Exception {
        // Only drag events carry BUTTON1_DOWN_MASK, as a held button would. Moves, presses and
        // releases carry no modifiers, a click count of 1 and a timestamp of 0.
        onEdt(() -> h.chart.mouse(new MouseEvent(h.chart, id, 0, id == MouseEvent.MOUSE_DRAGGED
                ? MouseEvent.BUTTON1_DOWN_MASK : 0, x, y, 1, false, MouseEvent.BUTTON1)));
    }

    private static void action(StandInHost h, String name) throws Exception {
        onEdt(() -> h.actionButtons().stream().filter(b -> b.getText().equals(name)).findFirst()
                .orElseThrow().doClick());
        // The empty round trip on the event thread returns only after tasks the click queued have
        // run, so the CSV is read after the action has finished.
        onEdt(() -> { });
    }

    private static List<String> zoneLines() throws Exception {
        // A missing zones file counts as no zones, so tests can assert a size of 0 before anything
        // was ever saved.
        return Files.exists(ZONES) ? Files.readAllLines(ZONES) : List.of();
    }

    private static void waitFor(BooleanSupplier condition, long ms) throws Exception {
        // Polls every 50 ms until the condition holds or the time runs out. It never fails by
        // itself, so each caller asserts the condition again afterwards.
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(50);
    }

    /**
     * Walks the tree depth first. It collects matches at every level, including components nested
     * inside a matching container.
     */
    private static <T extends Component> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) found.add(type.cast(c));
            if (c instanceof Container k) found.addAll(find(k, type));
        }
        return found;
    }

    private static JFrame zonesWindow() {
        for (Frame f : Frame.getFrames()) {
            // Only visible frames count, so a zones window that was created but hidden reads as
            // null.
            if (f.isVisible() && f.getTitle().startsWith("ABDT Zones")) return (JFrame) f;
        }
        return null;
    }

    @Test
    void actionsDrawAtThePointerAndDeleteAllNeedsASecondPress() throws Exception {
        StandInHost h = host();
        mouse(h, MouseEvent.MOUSE_MOVED, 450, 300);
        action(h, "Draw Buyers zone");
        action(h, "Draw Sellers zone");
        assertEquals(2, zoneLines().size());
        assertTrue(zoneLines().get(0).startsWith("SUPPORT,"));
        double mid = ZoneModel.parseZones(zoneLines()).get(0).mid();
        assertEquals(h.chart.ticksAt(300) * 0.25, mid, 0.5);

        action(h, "Delete last zone");
        assertEquals(List.of("SUPPORT"), zoneLines().stream().map(l -> l.split(",")[0]).toList());
        action(h, "Delete all zones");
        assertEquals(1, zoneLines().size());
        action(h, "Delete all zones");
        assertEquals(0, zoneLines().size());
    }

    @Test
    void deleteNearestRemovesTheZoneClosestToThePointer() throws Exception {
        StandInHost h = host();
        mouse(h, MouseEvent.MOUSE_MOVED, 450, 100);
        action(h, "Draw Sellers zone");
        mouse(h, MouseEvent.MOUSE_MOVED, 450, 500);
        action(h, "Draw Buyers zone");
        mouse(h, MouseEvent.MOUSE_MOVED, 450, 120);
        action(h, "Delete nearest zone");
        assertEquals(List.of("SUPPORT"), zoneLines().stream().map(l -> l.split(",")[0]).toList());
    }

    @Test
    void zoneIsPaintedAndADragOfItsBodyIsSavedOnRelease() throws Exception {
        StandInHost h = host();
        mouse(h, MouseEvent.MOUSE_MOVED, 450, 300);
        action(h, "Draw Buyers zone");
        // Waits for queued painting tasks before the test looks at the chart's shape list.
        onEdt(() -> { });
        assertFalse(h.chart.shapes.isEmpty(), "the zone is drawn on the chart");
        double before = ZoneModel.parseZones(zoneLines()).get(0).mid();

        // Pressing on the zone body at row 300 and dragging to row 200 must shift the saved mid by
        // the price difference between those rows. The saved mid is checked only after the
        // release.
        mouse(h, MouseEvent.MOUSE_PRESSED, 450, 300);
        mouse(h, MouseEvent.MOUSE_DRAGGED, 450, 200);
        mouse(h, MouseEvent.MOUSE_RELEASED, 450, 200);
        double after = ZoneModel.parseZones(zoneLines()).get(0).mid();
        assertEquals(h.chart.ticksAt(200) * 0.25 - h.chart.ticksAt(300) * 0.25, after - before, 0.5);
    }

    @Test
    void zonesWindowListsZonesAndDeletesOne() throws Exception {
        StandInHost h = host();
        mouse(h, MouseEvent.MOUSE_MOVED, 450, 300);
        action(h, "Draw Buyers zone");
        action(h, "Show zones window");
        onEdt(() -> { });
        JFrame w = zonesWindow();
        // The window title must end with the root symbol, ES for the instrument ESZ6.CME.
        assertTrue(w != null && w.getTitle().endsWith("ES"));
        assertTrue(find(w.getContentPane(), JLabel.class).stream().anyMatch(l -> l.getText().startsWith("Buyers ")));
        // Clicking the first button labelled with that glyph deletes the only listed zone, and the
        // deletion reaches the file at once.
        onEdt(() -> find(w.getContentPane(), AbstractButton.class).stream()
                .filter(b -> "\u2715".equals(b.getText())).findFirst().orElseThrow().doClick());
        assertEquals(0, zoneLines().size());
    }

    @Test
    void settingsPanelControlSavesItsSetting() throws Exception {
        StandInHost h = host();
        // The settings panel is fetched the way the host asks for it. Its fourth JSpinner is taken
        // to be zone opacity, so the test depends on the order of the controls.
        StrategyPanel panel = ((ABetterDrawingTool) h.addon).getCustomGuiFor("ESZ6.CME", "x")[0];
        JSpinner opacity = find(panel, JSpinner.class).get(3);
        onEdt(() -> opacity.setValue(55));
        // Setting the spinner value alone must write the file; no save button is pressed.
        assertTrue(Files.readString(DIR.resolve("settings.properties")).contains("zoneAlphaPct=55"));
    }

    @Test
    void zonesAreLoadedBackForTheRootAfterARestart() throws Exception {
        StandInHost first = host();
        mouse(first, MouseEvent.MOUSE_MOVED, 450, 300);
        action(first, "Draw Sellers zone");
        // The first host is finished before the second is built, and both use the same root ES, so
        // the second must read the zones file the first one wrote.
        onEdt(first::finish);

        StandInHost second = host();
        onEdt(() -> { });
        // Polls for up to 20 s, so loading may finish after the host is constructed.
        waitFor(() -> !second.chart.shapes.isEmpty(), 20000);
        assertFalse(second.chart.shapes.isEmpty(), "the saved zone is drawn again");
        mouse(second, MouseEvent.MOUSE_MOVED, 450, 300);
        action(second, "Delete last zone");
        assertEquals(0, zoneLines().size());
    }

    @Test
    void updateCheckShowsTheNoticeFromALocalServer() throws Exception {
        // Port 0 lets the system pick a free port. The settings below point updateUrl at it.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/version.json", ex -> {
            byte[] body = "{\"latest\":\"9.9.9\",\"url\":\"https://plugin-vendor.example/dl\"}"
                    .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            // This replaces the whole settings file, dropping checkUpdates=false from the setup,
            // so the update check runs. The zones window must be visible to show the notice.
            settings("showZonesWindow=true\nupdateUrl=http://127.0.0.1:" + server.getAddress().getPort()
                    + "/version.json\n");
            host();
            // The check may run off the event thread, so the test polls for the label that carries
            // the served version.
            waitFor(() -> noticeShown(), 20000);
            assertTrue(noticeShown(), "the update notice is shown");
        } finally {
            server.stop(0);
        }
    }

    @Test
    void unreachableUpdateAddressShowsNoNotice() throws Exception {
        // The request to this address fails. The test then waits for the log line the add-on
        // writes when it skips the check.
        settings("showZonesWindow=true\nupdateUrl=http://127.0.0.1:9/version.json\n");
        StandInHost h = host();
        BooleanSupplier checked = () -> {
            try {
                return Files.readString(DIR.resolve("abdt.log")).contains("update check skipped");
            } catch (Exception e) {
                return false;
            }
        };
        waitFor(checked, 20000);
        assertTrue(checked.getAsBoolean(), "the check ran and failed");
        onEdt(() -> { });
        // The failed check must leave no notice, and the drawing action afterwards must still save
        // a zone.
        assertFalse(noticeShown());
        mouse(h, MouseEvent.MOUSE_MOVED, 450, 300);
        action(h, "Draw Buyers zone");
        assertEquals(1, zoneLines().size());
    }

    /**
     * Reads Swing state on the event thread. isShowing skips labels that exist but are not on
     * screen.
     */
    private static boolean noticeShown() {
        AtomicReference<Boolean> shown = new AtomicReference<>(false);
        try {
            onEdt(() -> {
                JFrame w = zonesWindow();
                shown.set(w != null && find(w.getContentPane(), JLabel.class).stream()
                        .anyMatch(l -> l.isShowing() && l.getText().contains("9.9.9")));
            });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return shown.get();
    }
}

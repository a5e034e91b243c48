/*
 * Drives the advanced drawing add-on through StandInHost the way the host would. It works in its
 * own folder under the user's home, clicks actions, palette tools and window buttons, and sends
 * mouse events. It checks objects-ES.csv, the settings file, the log, the chart's CanvasIcon
 * shapes and windows found by title. Before each test the folder is emptied and a settings file is
 * written with the update check and start-up windows off. After each test every Window is
 * disposed. Most helpers run on the Swing event thread and end with flush, so the tasks the add-on
 * queued have run before anything is read.
 */
package com.calnera.bookmap.abdta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas.CanvasIcon;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas.CompositeCoordinateBase;
import velox.gui.StrategyPanel;
import velox.standin.StandInHost;

/**
 * The add-on's jobs, driven through the stand-in host as the host drives it: constructor with a
 * provider, layers-chain message, painter, instrument, mouse, actions, settings panel, finish.
 * The windows need a display (the project runs its UI tests under Xvfb).
 */
class ABetterDrawingToolAdvancedTest {
    /**
     * Tick size handed to the host. It is also used to turn chart rows into prices and to compare
     * prices within one tick.
     */
    private static final double PIPS = 0.25;
    private static final Path dir = Paths.get(System.getProperty("user.home"), ".abdt-advanced");
    private final List<StandInHost> hosts = new ArrayList<>();

    @BeforeEach
    void cleanFiles() throws Exception {
        Files.createDirectories(dir);
        try (var files = Files.list(dir)) {
            for (Path f : files.toList()) Files.delete(f);
        }
        // An empty extra still writes the three default keys, so a host never starts with the
        // palette or the objects window open.
        settings("");
    }

    @AfterEach
    void closeAll() throws Exception {
        onEdt(() -> {
            // Window.getWindows also covers dialogs and the undecorated note editor, which
            // Frame.getFrames would miss.
            for (Window w : Window.getWindows()) w.dispose();
        });
    }

    /** Settings for the next host: no update check, no windows, plus {@code extra}. */
    private void settings(String extra) throws Exception {
        // The extra keys come after the defaults. Tests that pass showPaletteOnStart=true here
        // expect that later value to be the one the add-on uses.
        Files.writeString(dir.resolve("settings.properties"),
            "updateCheckEnabled=false\nshowPaletteOnStart=false\nshowObjectsWindowOnStart=false\n" + extra);
    }

    private StandInHost host() throws Exception {
        AtomicReference<StandInHost> ref = new AtomicReference<>();
        onEdt(() -> {
            try {
                ref.set(new StandInHost(ABetterDrawingToolAdvanced.class.getName(), "ESZ6.CME", PIPS, 50));
                // The host frame is shown so that components report isShowing and can host the
                // add-on's windows.
                ref.get().frame.setVisible(true);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        hosts.add(ref.get());
        flush();
        return ref.get();
    }

    private static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /** Runs the tasks the add-on queued (it queues some from queued tasks). */
    private static void flush() throws Exception {
        // Each empty invokeAndWait waits for everything queued before it, so four passes cover
        // tasks queued up to four levels deep.
        for (int i = 0; i < 4; i++) onEdt(() -> { });
    }

    private static void mouse(StandInHost h, int id, int x, int y, int clicks) throws Exception {
        // The real current time and the given click count go into the event, so two presses with
        // clicks=2 form a double-click.
        onEdt(() -> h.chart.mouse(new MouseEvent(h.chart, id, System.currentTimeMillis(),
            id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.BUTTON1_DOWN_MASK : 0, x, y, clicks, false, MouseEvent.BUTTON1)));
    }

    private static void move(StandInHost h, int x, int y) throws Exception {
        mouse(h, MouseEvent.MOUSE_MOVED, x, y, 0);
    }

    private static void click(StandInHost h, int x, int y) throws Exception {
        // The pointer is moved first so any hover state matches the spot that is then pressed.
        move(h, x, y);
        mouse(h, MouseEvent.MOUSE_PRESSED, x, y, 1);
        mouse(h, MouseEvent.MOUSE_RELEASED, x, y, 1);
        flush();
    }

    private static void drag(StandInHost h, int x1, int y1, int x2, int y2) throws Exception {
        move(h, x1, y1);
        mouse(h, MouseEvent.MOUSE_PRESSED, x1, y1, 1);
        mouse(h, MouseEvent.MOUSE_DRAGGED, x2, y2, 1);
        mouse(h, MouseEvent.MOUSE_RELEASED, x2, y2, 1);
        flush();
    }

    private static void action(StandInHost h, String name) throws Exception {
        onEdt(() -> h.actionButtons().stream().filter(b -> b.getText().equals(name)).findFirst()
            .orElseThrow().doClick());
        flush();
    }

    private List<Objects.Drawing> saved() throws Exception {
        Path f = dir.resolve("objects-ES.csv");
        // Parsed with the add-on's own CSV reader. A missing file counts as no objects.
        return Files.exists(f) ? Objects.fromCsv(Files.readAllLines(f)) : List.of();
    }

    private List<Objects.Type> savedTypes() throws Exception {
        return saved().stream().map(d -> d.type).toList();
    }

    private String settingsText() throws Exception {
        return Files.readString(dir.resolve("settings.properties"));
    }

    private static double price(StandInHost h, int y) {
        return h.chart.ticksAt(y) * PIPS;
    }

    /**
     * Unlike a plain poll, this reads the condition on the event thread and fails the test if it
     * is still false after 20 s.
     */
    private static void waitFor(Supplier<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!onEdtGet(condition) && System.currentTimeMillis() < end) Thread.sleep(50);
        assertTrue(onEdtGet(condition), "condition not met in time");
    }

    private static <T> T onEdtGet(Supplier<T> s) throws Exception {
        AtomicReference<T> ref = new AtomicReference<>();
        onEdt(() -> ref.set(s.get()));
        return ref.get();
    }

    private static <T extends Component> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) found.add(type.cast(c));
            if (c instanceof Container k) found.addAll(find(k, type));
        }
        return found;
    }

    /** The visible window whose title starts with the text, or null. */
    private static Window window(String title) {
        for (Window w : Window.getWindows()) {
            // Only frames and dialogs have a title here. Other windows count as untitled and never
            // match.
            String t = w instanceof JFrame f ? f.getTitle() : w instanceof JDialog d ? d.getTitle() : null;
            if (w.isVisible() && t != null && t.startsWith(title)) return w;
        }
        return null;
    }

    private static JFrame palette() {
        for (Window w : Window.getWindows()) {
            // The palette is found by its exact title, so "ABDT Objects" and other ABDT windows do
            // not match.
            if (w.isVisible() && w instanceof JFrame f && "ABDT".equals(f.getTitle())) return f;
        }
        return null;
    }

    /** The note editor's text field, once the editor is open. */
    private static JTextField noteField() throws Exception {
        waitFor(() -> noteFieldNow() != null);
        return onEdtGet(ABetterDrawingToolAdvancedTest::noteFieldNow);
    }

    private static JTextField noteFieldNow() {
        for (Window w : Window.getWindows()) {
            // The note editor is recognised as a visible undecorated dialog with a text field. The
            // first text field in it is taken.
            if (w.isVisible() && w instanceof JDialog d && d.isUndecorated()) {
                List<JTextField> fields = find(d.getContentPane(), JTextField.class);
                if (!fields.isEmpty()) return fields.get(0);
            }
        }
        return null;
    }

    private static void typeNote(String text) throws Exception {
        JTextField field = noteField();
        onEdt(() -> {
            field.setText(text);
            // postActionEvent fires the field's action as Enter would, which commits the note.
            field.postActionEvent();
        });
        flush();
    }

    private static AbstractButton button(Container root, String text) {
        return find(root, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }

    /** Clicks a palette tool as a user does: one click arms it, two arm it sticky. */
    private static void tool(String label, int clicks) throws Exception {
        onEdt(() -> {
            AbstractButton b = button(palette().getContentPane(), label);
            for (int i = 1; i <= clicks; i++) {
                // Sends click counts 1 up to clicks in turn, so two clicks arrive as count 1 then
                // count 2, like a real double-click.
                b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, i, false, MouseEvent.BUTTON1));
            }
        });
        flush();
    }

    private static List<CanvasIcon> icons(StandInHost h) {
        // Only CanvasIcon shapes are kept. Both the painted checks and the preview check look at
        // icon anchors.
        return h.chart.shapes.stream().filter(s -> s instanceof CanvasIcon).map(s -> (CanvasIcon) s).toList();
    }

    // ---- jobs ---------------------------------------------------------------------------------

    @Test
    void theThirteenActionsDrawAndDeleteAtThePointer() throws Exception {
        StandInHost h = host();
        move(h, 450, 300);
        // Seven objects are drawn at the same pointer spot. Together with the note and the five
        // delete and window actions, thirteen actions are exercised.
        for (String a : List.of("Draw Buyers zone", "Draw Sellers zone", "H-Line at cursor", "V-Line at cursor",
                "Ray at cursor", "Arrow up at cursor", "Arrow down at cursor")) {
            action(h, a);
        }
        action(h, "Text note at cursor");
        typeNote("hello");
        assertEquals(List.of(Objects.Type.SUPPORT, Objects.Type.RESISTANCE, Objects.Type.HLINE, Objects.Type.VLINE,
            Objects.Type.RAY, Objects.Type.ARROWUP, Objects.Type.ARROWDOWN, Objects.Type.NOTE), savedTypes());
        // Index 2 is the H-Line, whose top must be the price under row 300. Index 3 is the V-Line,
        // whose start time must match column 450 within 1 ms.
        assertEquals(price(h, 300), saved().get(2).top, PIPS);
        assertEquals(h.chart.timeAt(450), saved().get(3).createdNs, 1e6);

        action(h, "Delete last object");
        assertEquals(7, saved().size());
        move(h, 450, 100);
        action(h, "H-Line at cursor");
        move(h, 450, 110);
        // The new H-Line sits at row 100 and the pointer at row 110, so it is the nearest object
        // and is the one removed.
        action(h, "Delete nearest object");
        assertFalse(saved().stream().anyMatch(d -> Math.abs(d.top - price(h, 100)) < PIPS));
        action(h, "Delete all objects");
        // The first "Delete all" press leaves the seven objects and the second empties the file.
        assertEquals(7, saved().size(), "the first press only arms");
        action(h, "Delete all objects");
        assertEquals(0, saved().size());

        action(h, "Show tool palette");
        waitFor(() -> palette() != null);
        // The same action toggles the palette and the objects window, so a second press must close
        // each one.
        action(h, "Show tool palette");
        waitFor(() -> palette() == null);
        action(h, "Show objects window");
        waitFor(() -> window("ABDT Objects") != null);
        action(h, "Show objects window");
        waitFor(() -> window("ABDT Objects") == null);
    }

    @Test
    void paletteArmsToolsOnceOrStickyAndSetsColourAndWidth() throws Exception {
        settings("showPaletteOnStart=true\n");
        StandInHost h = host();
        waitFor(() -> palette() != null);

        tool("H-Line", 1);
        // After a single click the tool is used up: the second chart click adds nothing, so one
        // H-Line is saved.
        click(h, 300, 200);
        click(h, 300, 250);
        assertEquals(List.of(Objects.Type.HLINE), savedTypes(), "one click arms one shot");

        tool("Ray", 2);
        click(h, 300, 300);
        click(h, 300, 350);
        assertEquals(3, saved().size(), "a double-click arms the tool sticky");
        onEdt(() -> {
            JFrame p = palette();
            // Esc is invoked through the palette's root pane key binding rather than a key event.
            p.getRootPane().getActionForKeyStroke(KeyStroke.getKeyStroke("ESCAPE"))
                .actionPerformed(new ActionEvent(p, ActionEvent.ACTION_PERFORMED, "esc"));
        });
        flush();
        click(h, 300, 400);
        assertEquals(3, saved().size(), "Esc goes back to Select");
        assertTrue(onEdtGet(() -> button(palette().getContentPane(), "Select").isSelected()));

        // The colour swatch is found by the hex code in its tooltip, and the palette's first
        // spinner is the line width.
        onEdt(() -> find(palette().getContentPane(), AbstractButton.class).stream()
            .filter(b -> b.getToolTipText() != null && b.getToolTipText().contains("#eb5050")).findFirst()
            .orElseThrow().doClick());
        onEdt(() -> find(palette().getContentPane(), JSpinner.class).get(0).setValue(3));
        tool("Up", 1);
        click(h, 500, 300);
        assertEquals("#eb5050", saved().get(3).color);
        assertTrue(settingsText().contains("lineWidth=3"));
        // The file stores the hex colour with its # escaped, so the search text includes the
        // backslash.
        assertTrue(settingsText().contains("paletteColorText=\\#eb5050"));
        move(h, 500, 300);
        flush();
        // The palette's count label must reach "4 objects": the H-Line, the two rays and the up
        // arrow.
        waitFor(() -> find(palette().getContentPane(), JLabel.class).stream()
            .anyMatch(l -> "4 objects".equals(l.getText())));
    }

    @Test
    void armedToolsDrawEveryKindWithAPreviewForTwoClickTools() throws Exception {
        // The seed values set the distances tested below: long stop = top − 5 and target = top +
        // 10, short stop = top + 5.
        settings("showPaletteOnStart=true\nstopSeedPoints=5\ntargetSeedPoints=10\n");
        StandInHost h = host();
        waitFor(() -> palette() != null);

        tool("Rect", 1);
        click(h, 200, 100);
        move(h, 260, 160);
        flush();
        // After the first rectangle click, moving to column 260 must show an icon whose second
        // corner is at that column's time.
        assertTrue(icons(h).stream().anyMatch(i -> i.x2.timeX == h.chart.timeAt(260)), "the live preview follows the pointer");
        click(h, 300, 200);
        tool("Range", 1);
        click(h, 400, 100);
        click(h, 500, 150);
        tool("Long", 1);
        click(h, 200, 400);
        tool("Short", 1);
        click(h, 500, 400);
        tool("Buyers", 1);
        click(h, 700, 500);
        tool("Note", 1);
        click(h, 700, 300);
        typeNote("stop here");

        List<Objects.Drawing> d = saved();
        assertEquals(List.of(Objects.Type.RECT, Objects.Type.MEASURE, Objects.Type.LONGPOS, Objects.Type.SHORTPOS,
            Objects.Type.SUPPORT, Objects.Type.NOTE), savedTypes());
        // The rectangle keeps the first click as top and start and the second click as bottom and
        // end: price at row 100, price at row 200, time at column 300.
        assertEquals(price(h, 100), d.get(0).top, PIPS);
        assertEquals(price(h, 200), d.get(0).bottom, PIPS);
        assertEquals(h.chart.timeAt(300), d.get(0).endNs, 1e6);
        assertEquals(d.get(2).top - 5, d.get(2).stopPrice, 1e-9);
        assertEquals(d.get(2).top + 10, d.get(2).targetPrice, 1e-9);
        assertEquals(d.get(3).top + 5, d.get(3).stopPrice, 1e-9);
        assertEquals("stop here", d.get(5).text);

        tool("Delete", 1);
        // The click at (250, 150) lands inside the rectangle drawn from (200, 100) to (300, 200),
        // so the Delete tool removes it.
        click(h, 250, 150);
        assertEquals(5, saved().size());
        assertFalse(savedTypes().contains(Objects.Type.RECT));
    }

    @Test
    void everyKindIsPaintedAndCanBeHoveredDraggedAndEdited() throws Exception {
        StandInHost h = host();
        move(h, 300, 300);
        for (String a : List.of("Draw Buyers zone", "H-Line at cursor", "V-Line at cursor", "Ray at cursor",
                "Arrow up at cursor")) {
            action(h, a);
        }
        action(h, "Text note at cursor");
        typeNote("old");
        List<Objects.Drawing> d = saved();
        for (Objects.Drawing o : d) {
            // An object counts as painted if an icon is pinned to its start time on x, or to its
            // top on y. The y value is stored in ticks, top / PIPS.
            boolean painted = icons(h).stream().anyMatch(i ->
                (i.x1.base == CompositeCoordinateBase.DATA_ZERO && i.x1.timeX == o.createdNs)
                    || (i.y1.base == CompositeCoordinateBase.DATA_ZERO && Math.abs(i.y1.dataY - o.top / PIPS) < 1e-6));
            assertTrue(painted, o.type + " is painted");
        }

        // A rectangle drawn with the tool: hover its top-left corner, then drag it.
        drawWith(h, "Rect", 600, 100, 700, 200);
        // The bottom is kept so the test can check that dragging the top-left corner leaves it
        // untouched.
        double bottom = saved().get(saved().size() - 1).bottom;
        move(h, 600, 100);
        assertEquals(Cursor.NW_RESIZE_CURSOR, onEdtGet(() -> h.chart.getCursor().getType()));
        drag(h, 600, 100, 580, 80);
        Objects.Drawing moved = saved().get(saved().size() - 1);
        assertEquals(price(h, 80), moved.top, PIPS);
        assertEquals(h.chart.timeAt(580), moved.createdNs, 1e6);
        // Dragging the corner from (600, 100) to (580, 80) moves the top and the start time only.
        assertEquals(bottom, moved.bottom);

        // Double-click the note to edit its text.
        move(h, 305, 300);
        // The note was placed at (300, 300), and this double-click lands 5 px to its right. The
        // editor opens with the current text "old".
        mouse(h, MouseEvent.MOUSE_PRESSED, 305, 300, 2);
        mouse(h, MouseEvent.MOUSE_RELEASED, 305, 300, 2);
        JTextField field = noteField();
        assertEquals("old", onEdtGet(field::getText));
        typeNote("new");
        assertTrue(saved().stream().anyMatch(o -> "new".equals(o.text)));
    }

    /** Opens the palette, arms a tool, clicks the chart at each x,y, and closes the palette. */
    private static void drawWith(StandInHost h, String tool, int... xy) throws Exception {
        action(h, "Show tool palette");
        waitFor(() -> palette() != null);
        tool(tool, 1);
        // The coordinates are read as x,y pairs; a trailing odd value is ignored.
        for (int i = 0; i + 1 < xy.length; i += 2) click(h, xy[i], xy[i + 1]);
        action(h, "Show tool palette");
        waitFor(() -> palette() == null);
    }

    @Test
    void objectsWindowListsRowsDeletesOneAndAllAfterConfirmation() throws Exception {
        settings("showObjectsWindowOnStart=true\n");
        StandInHost h = host();
        move(h, 450, 300);
        action(h, "H-Line at cursor");
        action(h, "Ray at cursor");
        action(h, "Arrow up at cursor");
        // The objects window title carries the root symbol after a dash.
        waitFor(() -> window("ABDT Objects \u2014 ES") != null);
        Window w = window("ABDT Objects \u2014 ES");
        waitFor(() -> find(w, JLabel.class).stream().anyMatch(l -> l.getText().startsWith("H-Line ")));

        // The trash button of the first row removes the H-Line, which was drawn first, leaving the
        // ray and the arrow in order.
        onEdt(() -> find(w, AbstractButton.class).stream()
            .filter(b -> "Delete this object (trash)".equals(b.getToolTipText())).findFirst().orElseThrow().doClick());
        assertEquals(List.of(Objects.Type.RAY, Objects.Type.ARROWUP), savedTypes());

        // invokeLater is used instead of invokeAndWait, so the test thread is not held while the
        // confirmation dialog waits for its OK.
        SwingUtilities.invokeLater(() -> button(w, "Delete all").doClick());
        waitFor(() -> window("ABDT \u2014 Delete all") != null);
        onEdt(() -> button(window("ABDT \u2014 Delete all"), "OK").doClick());
        flush();
        assertEquals(0, saved().size());

        onEdt(() -> button(w, "\u2013").doClick());
        // The dash button collapses the window: its first scroll pane must be hidden.
        assertFalse(onEdtGet(() -> find(w, javax.swing.JScrollPane.class).get(0).isVisible()), "collapsed");
    }

    @Test
    void settingsTabsInThePanelAndTheDialogSaveToTheFile() throws Exception {
        StandInHost h = host();
        StrategyPanel panel = ((ABetterDrawingToolAdvanced) h.addon).getCustomGuiFor("ESZ6.CME", "x")[0];
        JTabbedPane tabs = find(panel, JTabbedPane.class).get(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(tabs.getTitleAt(i));
        // The panel's tabs are checked by title and order. Tab 1 is Zones, and its first combo box
        // picks the sizing mode.
        assertEquals(List.of("Drawing", "Zones", "Scheduled", "Window", "About"), titles);
        JComboBox<?> sizing = find((Container) tabs.getComponentAt(1), JComboBox.class).get(0);
        onEdt(() -> sizing.setSelectedIndex(1));
        assertTrue(settingsText().contains("sizeMode=ticks"));
        move(h, 450, 300);
        action(h, "Draw Buyers zone");
        assertEquals(0, saved().get(0).pixelSize, "ticks mode draws a price zone");
        // In ticks mode a Buyers zone has no pixel size and is 8 ticks tall.
        assertEquals(8, Math.round((saved().get(0).top - saved().get(0).bottom) / PIPS));

        action(h, "Show tool palette");
        waitFor(() -> palette() != null);
        onEdt(() -> find(palette().getContentPane(), AbstractButton.class).stream()
            .filter(b -> b.getToolTipText() != null && b.getToolTipText().contains("Open drawing settings"))
            .findFirst().orElseThrow().doClick());
        waitFor(() -> window("ABDT \u2014 Drawing settings") != null);
        // The palette button with that tooltip opens a dialog whose tab pane has the same five
        // tabs.
        assertEquals(5, onEdtGet(() -> find(window("ABDT \u2014 Drawing settings"), JTabbedPane.class).get(0).getTabCount()));
    }

    @Test
    void scheduledLineIsDrawnAtItsTimeEachDay() throws Exception {
        // The stand-in chart shows the last 7.5 minutes and the next 2.5: two minutes ago is in view.
        long at = (System.currentTimeMillis() - 120_000) / 60_000 * 60_000_000_000L;
        // at is the start of the minute two minutes ago, in nanoseconds. Run at 12:34:50 UTC, it
        // is 12:32:00 and hhmm is "12:32".
        String hhmm = Instant.ofEpochSecond(0, at).atZone(ZoneOffset.UTC).toLocalTime().toString().substring(0, 5);
        settings("scheduledLines=" + hhmm + ",UTC,1,,0,\n");
        StandInHost h = host();
        // A scheduled line is pinned to that time on x and to screen pixels on y, not to a price.
        waitFor(() -> icons(h).stream().anyMatch(i -> i.x1.base == CompositeCoordinateBase.DATA_ZERO
            && i.x1.timeX == at && i.y1.base == CompositeCoordinateBase.PIXEL_ZERO));
    }

    @Test
    void objectsAreSavedPerRootAndLoadedBackAfterARestart() throws Exception {
        StandInHost first = host();
        move(first, 450, 300);
        action(first, "H-Line at cursor");
        action(first, "Draw Sellers zone");
        // The first frame is disposed without finish, and the file must already exist by then.
        onEdt(() -> first.frame.dispose());
        assertTrue(Files.exists(dir.resolve("objects-ES.csv")));

        StandInHost second = host();
        // The second host on the same root loads both objects. Deleting the last one, the Sellers
        // zone, leaves the H-Line.
        waitFor(() -> icons(second).size() >= 2);
        move(second, 450, 300);
        action(second, "Delete last object");
        assertEquals(List.of(Objects.Type.HLINE), savedTypes());
    }

    @Test
    void updateCheckReadsTheSetAddressAndSendsNothing() throws Exception {
        List<String> requests = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/version.json", ex -> {
            synchronized (requests) {
                // Requests are recorded on the server's thread and read on the test thread, so
                // both sides lock the list.
                requests.add(String.valueOf(ex.getRequestURI()));
            }
            byte[] body = "{\"latest\":\"9.9.9\",\"url\":\"https://plugin-vendor.example/dl\"}"
                .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            Files.writeString(dir.resolve("settings.properties"), "updateCheckEnabled=true\nshowPaletteOnStart=false\n"
                + "showObjectsWindowOnStart=true\nupdateUrl=http://127.0.0.1:" + server.getAddress().getPort()
                + "/version.json\n");
            host();
            waitFor(() -> {
                Window w = window("ABDT Objects");
                return w != null && find(w, JLabel.class).stream()
                    .anyMatch(l -> l.isShowing() && l.getText().contains("9.9.9"));
            });
            synchronized (requests) {
                // Exactly one request for the bare path must arrive, with no query string.
                assertEquals(List.of("/version.json"), requests, "no install id or other query is sent");
            }
        } finally {
            server.stop(0);
        }
    }

    // ---- slips --------------------------------------------------------------------------------

    @Test
    void positionRightHandleMovesTheEndAndLeftHandleTheStart() throws Exception {
        StandInHost h = host();
        drawWith(h, "Long", 300, 300);
        Objects.Drawing pos = saved().get(0);
        assertEquals(Objects.Type.LONGPOS, pos.type);
        // Turns the position's end time into a column by linear interpolation between the times at
        // columns 0 and 1000.
        int right = (int) Math.round((pos.endNs - h.chart.timeAt(0)) / (double) (h.chart.timeAt(1000) - h.chart.timeAt(0)) * 1000);
        int y = 320;
        // Row 320 lies below the entry click at row 300. Dragging the right handle 60 px must move
        // only the end.
        drag(h, right, y, right + 60, y);
        Objects.Drawing after = saved().get(0);
        assertEquals(pos.createdNs, after.createdNs, "the start stays");
        assertEquals(h.chart.timeAt(right + 60), after.endNs, 1e6);
        // Dragging at the start column 300 moves the start to column 250's time and keeps the end.
        drag(h, 300, y, 250, y);
        assertEquals(h.chart.timeAt(250), saved().get(0).createdNs, 1e6);
        assertEquals(after.endNs, saved().get(0).endNs);
    }

    @Test
    void measureLabelShowsTheDeltaItDescribes() throws Exception {
        StandInHost h = host();
        drawWith(h, "Range", 300, 200, 400, 224);
        Objects.Drawing m = saved().get(0);
        // The label text is built the way the add-on is expected to build it: ticks, then points,
        // then dollars at 50 per point. Whole dollars carry no decimals, otherwise two decimals.
        double dollars = (m.top - m.bottom) * 50;
        String expected = "\u0394 " + Math.round((m.top - m.bottom) / PIPS) + "t \u00b7 "
            + Objects.formatPoints(m.top - m.bottom, PIPS) + "p \u00b7 "
            + (dollars == Math.rint(dollars) ? "$" + Math.round(dollars) : String.format(Locale.ROOT, "$%.2f", dollars));
        // The private static image maker is called by reflection, so the expected image and the
        // painted label are rendered the same way.
        Method label = ABetterDrawingToolAdvanced.class.getDeclaredMethod("createLabelImage", String.class, Color.class);
        label.setAccessible(true);
        BufferedImage want = (BufferedImage) label.invoke(null, expected, new Color(0x4a, 0x90, 0xd9));
        assertTrue(icons(h).stream().anyMatch(i -> i.x1.timeX == m.endNs && sameImage(i.image.image, want)),
            "the label reads " + expected);
    }

    /**
     * Images match only with the same size and every pixel equal.
     */
    private static boolean sameImage(BufferedImage a, BufferedImage b) {
        if (a.getWidth() != b.getWidth() || a.getHeight() != b.getHeight()) return false;
        for (int x = 0; x < a.getWidth(); x++) {
            for (int y = 0; y < a.getHeight(); y++) {
                if (a.getRGB(x, y) != b.getRGB(x, y)) return false;
            }
        }
        return true;
    }

    @Test
    void paletteAndObjectsWindowKeepTheirOwnBounds() throws Exception {
        settings("showPaletteOnStart=true\nshowObjectsWindowOnStart=true\n");
        host();
        waitFor(() -> palette() != null && window("ABDT Objects") != null);
        onEdt(() -> palette().setLocation(100, 120));
        flush();
        onEdt(() -> window("ABDT Objects").setLocation(600, 300));
        // Each window's own position must appear in the file under its own key, so one window's
        // move does not overwrite the other's.
        waitFor(() -> {
            try {
                String s = settingsText();
                return s.contains("paletteX=100") && s.contains("objectsWinX=600");
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    void finishRestoresTheCursorAndTheLogNamesTheChart() throws Exception {
        StandInHost h = host();
        move(h, 450, 300);
        action(h, "H-Line at cursor");
        move(h, 450, 300);
        // Hovering the new H-Line makes the add-on set a chart cursor, and finish must clear it
        // again.
        assertTrue(onEdtGet(() -> h.chart.isCursorSet()), "hovering a line sets a cursor");
        drag(h, 450, 300, 450, 250);
        onEdt(h::finish);
        flush();
        assertFalse(onEdtGet(() -> h.chart.isCursorSet()), "finish gives the chart its cursor back");
        String log = Files.readString(dir.resolve("abdta.log"));
        // The log names the drag and the chart's instrument, and never writes null for the chart.
        assertTrue(log.contains("drag START LINE HLINE on ESZ6.CME"), log);
        assertFalse(log.contains(" on null"));
    }
}

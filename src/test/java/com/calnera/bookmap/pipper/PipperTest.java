/*
 * Tests that start Pipper inside a StandInHost on the ESZ6.CME instrument, then check its saved
 * settings, licence panel, update check and readout label. Each test builds the host on the Swing
 * event thread through start and then drives components directly or through events. find walks a
 * container tree to reach buttons, fields and labels that have no names. close disposes every
 * frame after each test, so the next test begins with no windows open. The settings tests write
 * Pipper.SETTINGS_FILE and read it back through the static loadSettings.
 */
package com.calnera.bookmap.pipper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import velox.standin.StandInHost;

/** The start: settings, the licence section and the window listeners, as the host loads Pipper. */
class PipperTest {
    private StandInHost host;

    @AfterEach
    void close() throws Exception {
        // Disposes the host frame first and then every other Frame, both on the event thread, so
        // windows opened during a test do not leak into the next one.
        if (host != null) SwingUtilities.invokeAndWait(() -> host.frame.dispose());
        SwingUtilities.invokeAndWait(() -> { for (Frame f : Frame.getFrames()) f.dispose(); });
    }

    private Pipper start() throws Exception {
        AtomicReference<StandInHost> ref = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                // The host is built on the event thread because it builds Swing components; a
                // checked exception is wrapped so that invokeAndWait rethrows it and the test
                // fails.
                ref.set(new StandInHost(Pipper.class.getName(), "ESZ6.CME", 0.25, 50));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        host = ref.get();
        // This empty task runs only after every event queued during start-up has run, so anything
        // Pipper set up with invokeLater is in place before the test looks.
        SwingUtilities.invokeAndWait(() -> { });
        return (Pipper) host.addon;
    }

    /**
     * A depth-first search that returns every descendant of the given type in component order. A
     * match that is also a Container is searched further, so nested matches are included. Callers
     * rely on this order when they take get(0) or the last match.
     */
    static <T extends Component> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) found.add(type.cast(c));
            if (c instanceof Container k) found.addAll(find(k, type));
        }
        return found;
    }

    @Test
    void settingsOfEachKindAreSavedAndReadBack() throws Exception {
        Pipper pipper = start();
        // Sets one value of each kind (int, boolean, path string and map entry), then waits up to
        // 5 seconds for the asynchronous save before reading the file back.
        pipper.settings.readoutWinX = 123;
        pipper.settings.captureShots = true;
        String shots = Pipper.DATA_DIR.resolve("shots dir").toString();
        pipper.settings.captureFolder = shots;
        pipper.settings.instrumentPointValueById.put("ES", 50.0);
        pipper.saveSettings().get(5, TimeUnit.SECONDS);

        // loadSettings reads the file again, so the values are checked as they were written to
        // disk, not as they sit in the live object.
        Pipper.PipperSettings back = Pipper.loadSettings(Pipper.SETTINGS_FILE);
        assertEquals(123, back.readoutWinX);
        assertTrue(back.captureShots);
        assertEquals(shots, back.captureFolder);
        assertEquals(50.0, back.instrumentPointValueById.get("ES"));
    }

    @Test
    void badSettingKeepsItsDefault() throws Exception {
        Path file = Files.createTempFile("pipper", ".properties");
        // readoutWinX holds a non-number while captureDelaySec is valid: the bad entry must keep
        // its default while the good one still loads.
        Files.writeString(file, "readoutWinX=abc\ncaptureDelaySec=5\n");
        Pipper.PipperSettings s = Pipper.loadSettings(file);
        assertEquals(new Pipper.PipperSettings().readoutWinX, s.readoutWinX);
        assertEquals(5, s.captureDelaySec);
    }

    @Test
    void licenseSectionAsksForAKeyAndReportsTheUnreachableServer() throws Exception {
        Pipper pipper = start();
        JPanel panel = pipper.buildLicensePanel();
        // Takes the first button, the first text field and the last label as Activate, key and
        // result, so this depends on the panel's component order.
        JButton activate = find(panel, JButton.class).get(0);
        JTextField key = find(panel, JTextField.class).get(0);
        JLabel result = find(panel, JLabel.class).get(find(panel, JLabel.class).size() - 1);

        // With the key field empty, the click is answered at once on the event thread.
        SwingUtilities.invokeAndWait(activate::doClick);
        assertEquals("Enter a license key first.", result.getText());

        SwingUtilities.invokeAndWait(() -> { key.setText("TEST-KEY"); activate.doClick(); });
        // Checked as soon as the click returns, so the button must be disabled before the
        // activation work finishes.
        assertFalse(activate.isEnabled(), "disabled while activation runs");
        // Polls for up to 30 seconds until the button is enabled again, which marks the end of the
        // attempt; the empty task afterwards lets the result text be set.
        long end = System.currentTimeMillis() + 30_000;
        while (!activate.isEnabled() && System.currentTimeMillis() < end) Thread.sleep(100);
        SwingUtilities.invokeAndWait(() -> { });
        assertTrue(result.getText().startsWith("Could not reach license server"), result.getText());
        // A message ending in "null" would mean the failure's detail was missing.
        assertFalse(result.getText().endsWith("null"));
        assertEquals("free", LicenseManager.getTier());
        // After the failed activation the free tier allows 2 contracts but not 3, and no live
        // tracking.
        assertTrue(pipper.allowsContracts(2));
        assertFalse(pipper.allowsContracts(3));
        assertFalse(pipper.allowsLiveTracking());
    }

    @Test
    void updateCheckWithTheServerStoppedNamesWhatFailed() throws Exception {
        Pipper pipper = start();
        int closedPort;
        // Port 0 makes the OS pick a free port; closing the socket at once leaves nothing
        // listening there, so the update request is refused.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        pipper.settings.updateUrl = "http://127.0.0.1:" + closedPort + "/version.json";
        try {
            Component panel = pipper.getCustomGuiFor("ESZ6.CME", null)[0];
            SwingUtilities.invokeAndWait(() -> find((Container) panel, JButton.class).stream()
                    .filter(b -> "Check for updates".equals(b.getText())).findFirst().orElseThrow().doClick());
            String text = null;
            // Polls every 100 ms for up to 15 seconds for a label that contains "Could not check",
            // because the check runs off the event thread.
            for (long end = System.currentTimeMillis() + 15_000; text == null && System.currentTimeMillis() < end; Thread.sleep(100)) {
                text = find((Container) panel, JLabel.class).stream().map(JLabel::getText)
                        .filter(t -> t != null && t.contains("Could not check")).findFirst().orElse(null);
            }
            // The text is expected between > and <, as in HTML markup, and must name the exception
            // class.
            assertTrue(text.contains(">Could not check for updates: java.net.ConnectException<"), text);
        } finally {
            // Clears the URL again so that no later save stores the closed port.
            pipper.settings.updateUrl = "";
        }
    }

    @Test
    void readoutRefreshWaitsForTheEndOfADrag() throws Exception {
        Pipper pipper = start();
        SwingUtilities.invokeAndWait(() -> {
            JLabel label = pipper.readoutLabel;
            // A press of button 1 on the readout label begins a drag; the chart move and the HUD
            // projection that follow would otherwise refresh the readout.
            label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK,
                    3, 4, 1, false, MouseEvent.BUTTON1));
            host.chart.mouse(new MouseEvent(host.chart, MouseEvent.MOUSE_MOVED, 0, 0, 100, 300, 0, false));
            pipper.hud.project(true);
        });
        SwingUtilities.invokeAndWait(() -> {
            JLabel label = pipper.readoutLabel;
            // While the drag lasts, the refresh is only marked pending and the label keeps its old
            // text.
            assertTrue(pipper.readoutRefreshPending);
            assertEquals("Pipper: no plan drawn", label.getText());
            // The release ends the drag and runs the pending refresh in the same event, so the new
            // text is already there when the next line reads it.
            label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_RELEASED, 0, 0,
                    3, 4, 1, false, MouseEvent.BUTTON1));
            assertFalse(pipper.readoutDragging);
            assertTrue(label.getText().startsWith("Entry 5000.00"), label.getText());
        });
    }
}

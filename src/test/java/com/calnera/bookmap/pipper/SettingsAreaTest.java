/*
 * Starts Pipper inside a StandInHost on the Swing event thread and checks several areas by
 * clicking its components: the settings window, the guide panel, help and tour dialogs, problem
 * reports, the update check, trade-path files and the diagnostic log. start() builds a host for
 * ESZ6.CME and returns its addon. Persistence tests call start() a second time after
 * saveSettings() completes, so the second instance must read the values back from the settings
 * file. Helpers walk the component tree by type, text or accessible name, and waitFor polls on the
 * event thread. close() disposes every window and deletes the settings, log and archive files so
 * no state leaks between tests.
 */
package com.calnera.bookmap.pipper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.bookmap.pipper.context.ContextMode;
import com.calnera.bookmap.pipper.context.SymbolResolver;
import com.calnera.bookmap.pipper.fees.FeeBasis;
import com.calnera.bookmap.pipper.fees.FeeProfile;
import com.calnera.bookmap.pipper.fees2.ContractSpec;
import com.calnera.bookmap.pipper.journal2.TradeLogPanels;
import com.calnera.bookmap.pipper.postexit.StopRules;
import com.calnera.bookmap.pipper.riskneutral.RnTargetAligner;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import velox.standin.ReportServer;
import velox.standin.StandInHost;

/** The settings window, guide panel, help, problem reports and diagnostics, as the host starts Pipper. */
@Timeout(60)
class SettingsAreaTest {
    /**
     * Holds each host made by start() so close() can dispose its frame; restart tests add a second
     * host, so the list can hold two.
     */
    private final List<StandInHost> hosts = new ArrayList<>();

    @AfterEach
    void close() throws Exception {
        // Frames are disposed through invokeAndWait, so disposal has finished before the files
        // below are deleted.
        for (StandInHost host : hosts) SwingUtilities.invokeAndWait(() -> host.frame.dispose());
        // Leftover help, tour, report or confirm dialogs are disposed as well, or dialogTitled in
        // a later test could match a window from an earlier one.
        SwingUtilities.invokeAndWait(() -> { for (Window w : Window.getWindows()) w.dispose(); });
        // With the file gone, the next start() reads defaults; tests that seed updateUrl or
        // supportEndpoint write it just before starting.
        Files.deleteIfExists(Pipper.SETTINGS_FILE);
        Files.deleteIfExists(Pipper.DATA_DIR.resolve("support-draft.json"));
        Files.deleteIfExists(Pipper.DATA_DIR.resolve("pipper.log"));
        Path archives = Pipper.DATA_DIR.resolve("diagnostic-archives");
        if (Files.exists(archives)) {
            try (var all = Files.walk(archives)) {
                // Reverse order visits children before their directory, so each directory is
                // already empty when Files.delete reaches it.
                for (Path p : all.sorted(java.util.Comparator.reverseOrder()).toList()) Files.delete(p);
            }
        }
    }

    private Pipper start() throws Exception {
        // The host must be built on the event thread, so this reference carries it out of the
        // lambda. Checked exceptions are wrapped because Runnable can't throw them.
        AtomicReference<StandInHost> ref = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                ref.set(new StandInHost(Pipper.class.getName(), "ESZ6.CME", 0.25, 50));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        hosts.add(ref.get());
        // An empty task queued behind startup runs only after the events posted during
        // construction, so the addon has settled when it is returned.
        SwingUtilities.invokeAndWait(() -> { });
        return (Pipper) ref.get().addon;
    }

    /**
     * Depth-first with the root before its children, so results follow tree order; calls that take
     * get(0), get(1) or the last element rely on that order.
     */
    private static <T extends Component> List<T> find(Component root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof Container k) for (Component c : k.getComponents()) found.addAll(find(c, type));
        return found;
    }

    /**
     * Matches visible text or accessible name, so icon-only buttons can be found too; the first
     * match in tree order wins. A miss throws an AssertionError that names the text.
     */
    private static <T extends AbstractButton> T button(Component root, Class<T> type, String text) {
        return find(root, type).stream().filter(b -> text.equals(b.getText())
                || text.equals(b.getAccessibleContext().getAccessibleName())).findFirst()
                .orElseThrow(() -> new AssertionError("no " + text));
    }

    /**
     * Polls every 50 ms for up to 20 seconds, running the supplier on the event thread so it may
     * read Swing state. Both null and Boolean.FALSE mean "not yet", so object suppliers and
     * boolean suppliers share this helper; for example waitFor(send::isEnabled) returns TRUE once
     * the button is enabled.
     */
    private static <T> T waitFor(Supplier<T> value) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            AtomicReference<T> got = new AtomicReference<>();
            SwingUtilities.invokeAndWait(() -> got.set(value.get()));
            if (got.get() != null && !Boolean.FALSE.equals(got.get())) return got.get();
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Returns null when nothing matches, which fits waitFor. Matching on a prefix lets "Pipper
     * Help" find a dialog titled "Pipper Help — Diagnostics".
     */
    private static JDialog dialogTitled(String prefix) {
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog d && d.isShowing() && d.getTitle() != null && d.getTitle().startsWith(prefix)) return d;
        }
        return null;
    }

    /** Opens the settings window from the guide panel in the host's Pipper panel. */
    private static void openSettings(Pipper pipper) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // The first component of the host's custom GUI is the panel that holds the guide
            // buttons.
            Component panel = pipper.getCustomGuiFor("ESZ6.CME", null)[0];
            button(panel, JButton.class, "Open Pipper settings").doClick();
        });
    }

    @Test
    void guidePanelOpensTheSettingsWindowWithEveryTab() throws Exception {
        Pipper pipper = start();
        openSettings(pipper);
        SwingUtilities.invokeAndWait(() -> {
            assertTrue(pipper.settingsWindow.frame.isShowing());
            // The tab count must equal SettingsWindow.TABS, and each of the eight named tabs must
            // contain at least one button. A missing title makes indexOfTab return -1, and
            // getComponentAt then throws.
            assertEquals(SettingsWindow.TABS.length, pipper.settingsWindow.tabs.getTabCount());
            for (String tab : new String[] {"Plan", "Live", "HUD", "Trade Log", "Instruments", "Trade Markup", "Diagnostics", "About"}) {
                Component page = pipper.settingsWindow.tabs.getComponentAt(pipper.settingsWindow.tabs.indexOfTab(tab));
                assertFalse(find(page, AbstractButton.class).isEmpty(), tab);
            }
        });
    }

    @Test
    void theLaunchersRowsShowAndSetTheirSettings() throws Exception {
        Pipper pipper = start();
        // Set before the window opens, so the checked box proves the window reads the current
        // settings.
        pipper.settings.launcherColorSafe = true;
        openSettings(pipper);
        SwingUtilities.invokeAndWait(() -> {
            Component root = pipper.settingsWindow.tabs;
            assertTrue(button(root, JCheckBox.class, "Color-vision-safe warnings").isSelected());
            // doClick toggles a check box, so the assertions below hold only if "Show HUD on trade
            // entry" started off and "Pulse risk warnings" started on.
            button(root, JCheckBox.class, "Show HUD on trade entry").doClick();
            button(root, JCheckBox.class, "Pulse risk warnings").doClick();
        });
        // Read after invokeAndWait has returned, so the listener's writes on the event thread are
        // visible here.
        assertTrue(pipper.settings.launcherShowOnEntry);
        assertFalse(pipper.settings.launcherPulse);
    }

    @Test
    void settingsChangedOnThreeTabsAreReadBackAfterARestart() throws Exception {
        Pipper pipper = start();
        openSettings(pipper);
        SwingUtilities.invokeAndWait(() -> {
            Component root = pipper.settingsWindow.tabs;
            button(root, JCheckBox.class, RnTargetAligner.ALIGN_LABEL).doClick();
            button(root, JCheckBox.class, "Save practice trades and manual records").doClick();
            button(root, JCheckBox.class, "Write the diagnostic log (pipper.log)").doClick();
        });
        // saveSettings returns a future; waiting up to 5 seconds ensures the file is written
        // before the second instance reads it.
        pipper.saveSettings().get(5, TimeUnit.SECONDS);

        Pipper again = start();
        assertTrue(again.settings.alignRnTargets);
        assertFalse(again.settings.simLogging);
        assertTrue(again.settings.diagnosticLog);
    }

    @Test
    void feeProductAddedInInstrumentsIsKeptAfterARestart() throws Exception {
        Pipper pipper = start();
        openSettings(pipper);
        // The click opens a modal dialog whose show blocks its event task, so it is posted with
        // invokeLater; invokeAndWait would stall the test thread until the dialog closed.
        SwingUtilities.invokeLater(() -> button(pipper.settingsWindow.tabs, JButton.class, "Add product…").doClick());
        JDialog dialog = waitFor(() -> dialogTitled("Add a product"));
        SwingUtilities.invokeAndWait(() -> {
            List<JTextField> fields = find(dialog, JTextField.class);
            // Relies on tree order: the first text field takes the product name, the second combo
            // takes the fee basis, and the last text field takes the rate.
            fields.get(0).setText("MES");
            find(dialog, JComboBox.class).get(1).setSelectedItem(FeeBasis.ROUND_TRIP_PER_CONTRACT);
            fields.get(fields.size() - 1).setText("1.24");
            button(dialog, JButton.class, "Save").doClick();
        });
        // Saving from the dialog writes the file asynchronously, so the file is polled until it
        // holds an executionCost.instrument. key. An IOException counts as "not yet".
        waitFor(() -> {
            try {
                return Files.exists(Pipper.SETTINGS_FILE) && Files.readString(Pipper.SETTINGS_FILE).contains("executionCost.instrument.");
            } catch (java.io.IOException e) {
                return false;
            }
        });

        Pipper again = start();
        // A product added by hand is read back under the instrument id "user|MES", with its rate
        // and basis intact.
        FeeProfile mes = again.settingsArea.getFeeProfiles().stream()
                .filter(p -> "user|MES".equals(p.getInstrumentId())).findFirst().orElseThrow();
        assertEquals(1.24, mes.getRate());
        assertEquals(FeeBasis.ROUND_TRIP_PER_CONTRACT, mes.getBasis());
    }

    @Test
    void helpButtonOfATabOpensItsTopic() throws Exception {
        Pipper pipper = start();
        openSettings(pipper);
        SwingUtilities.invokeAndWait(() -> {
            // The help button sits in the tab's header component, not on the tab's page; the first
            // JButton in the header is clicked.
            Component header = pipper.settingsWindow.tabs.getTabComponentAt(
                    pipper.settingsWindow.tabs.indexOfTab("Diagnostics"));
            find(header, JButton.class).get(0).doClick();
        });
        JDialog help = waitFor(() -> dialogTitled("Pipper Help"));
        assertEquals("Pipper Help \u2014 Diagnostics", help.getTitle());
        // The help dialog must show a visible text component that mentions pipper.log, proving the
        // Diagnostics topic was opened and not merely titled.
        SwingUtilities.invokeAndWait(() -> assertTrue(find(help, javax.swing.text.JTextComponent.class).stream()
                .anyMatch(t -> t.isShowing() && t.getText().contains("pipper.log")), "the Diagnostics page is shown"));
    }

    @Test
    void tourStartsFromTheGuidePanel() throws Exception {
        Pipper pipper = start();
        SwingUtilities.invokeAndWait(() -> button(pipper.getCustomGuiFor("ESZ6.CME", null)[0], JButton.class,
                "Take the onboarding tour").doClick());
        JDialog tour = waitFor(() -> dialogTitled("Pipper tour"));
        // Waits for a visible "Start tour" button, because the dialog's contents may appear after
        // the dialog itself.
        JButton next = waitFor(() -> find(tour, JButton.class).stream()
                .filter(b -> b.isShowing() && "Start tour".equals(b.getText())).findFirst().orElse(null));
        SwingUtilities.invokeAndWait(next::doClick);
        // A label containing "2 of" shows the tour has moved past its first step; the ternary
        // turns false into null so waitFor keeps polling.
        waitFor(() -> find(tour, javax.swing.JLabel.class).stream().anyMatch(l -> String.valueOf(l.getText()).contains("2 of"))
                ? Boolean.TRUE : null);

        // Left unfinished, the tour starts again where it was after a restart.
        SwingUtilities.invokeAndWait(() -> tour.dispatchEvent(new java.awt.event.WindowEvent(tour,
                java.awt.event.WindowEvent.WINDOW_CLOSING)));
        // Closing through WINDOW_CLOSING acts like the user closing the window; saving afterwards
        // stores the unfinished tour's position for the next instance.
        pipper.saveSettings().get(5, TimeUnit.SECONDS);
        Pipper again = start();
        SwingUtilities.invokeAndWait(() -> button(again.getCustomGuiFor("ESZ6.CME", null)[0], JButton.class,
                "Take the onboarding tour").doClick());
        // The reopened tour must show step 2 at once, without "Start tour" being pressed again.
        waitFor(() -> again.guide.tour.dialog.isShowing() && find(again.guide.tour.dialog, javax.swing.JLabel.class)
                .stream().anyMatch(l -> String.valueOf(l.getText()).contains("2 of")) ? Boolean.TRUE : null);
    }

    @Test
    void helpAndTourOpenAgainAfterTheyWereClosed() throws Exception {
        Pipper pipper = start();
        // Round 0 presses "Start tour" to reach step 2. Round 1 reopens the same dialog and
        // expects step 2 directly, so the tour must resume after being closed.
        for (int round = 0; round < 2; round++) {
            SwingUtilities.invokeAndWait(() -> button(pipper.getCustomGuiFor("ESZ6.CME", null)[0], JButton.class,
                    "Take the onboarding tour").doClick());
            JDialog tour = waitFor(() -> pipper.guide.tour.dialog.isShowing() ? pipper.guide.tour.dialog : null);
            if (round == 0) {
                SwingUtilities.invokeAndWait(find(tour, JButton.class).stream()
                        .filter(b -> "Start tour".equals(b.getText())).findFirst().orElseThrow()::doClick);
            }
            waitFor(() -> find(tour, javax.swing.JLabel.class).stream().anyMatch(l -> String.valueOf(l.getText()).contains("2 of"))
                    ? Boolean.TRUE : null);
            if (round == 1) {
                // A window manager that keeps the reopened card at the 1×1 it was first shown at: the card is laid out again.
                SwingUtilities.invokeAndWait(() -> tour.setSize(1, 1));
                waitFor(() -> tour.getWidth() > 100 ? Boolean.TRUE : null);
            }
            SwingUtilities.invokeAndWait(() -> tour.dispatchEvent(new java.awt.event.WindowEvent(tour,
                    java.awt.event.WindowEvent.WINDOW_CLOSING)));
        }
        // After the tour has been closed twice, help must still open on its Diagnostics topic.
        SwingUtilities.invokeAndWait(() -> pipper.guide.showHelp("Diagnostics"));
        assertEquals("Pipper Help \u2014 Diagnostics", waitFor(() -> dialogTitled("Pipper Help")).getTitle());
    }

    @Test
    void theTradeLogPagesPriceChoicesAreKeptAfterARestart() throws Exception {
        Pipper pipper = start();
        openSettings(pipper);
        SwingUtilities.invokeAndWait(() -> {
            // After the restart, watchAfterExit is false, so this click turns off a box that
            // started on.
            button(pipper.settingsWindow.tabs, JCheckBox.class, "Watch price after each exit (5, 10, 15, 30 and 60 min)").doClick();
            // The combo is found by component name, not accessible name; index 1 must map to
            // priceDataComplete being true.
            find(pipper.settingsWindow.tabs, JComboBox.class).stream()
                    .filter(c -> "tradelog.tradePriceData".equals(c.getName())).findFirst().orElseThrow().setSelectedIndex(1);
        });
        pipper.saveSettings().get(5, TimeUnit.SECONDS);

        Pipper again = start();
        assertFalse(again.settings.watchAfterExit);
        assertTrue(again.settings.priceDataComplete);
    }

    /**
     * Matches on accessible name only, for combos and labels that have no button text.
     */
    private static <T extends JComponent> T named(Component root, Class<T> type, String name) {
        return find(root, type).stream().filter(c -> name.equals(c.getAccessibleContext().getAccessibleName()))
                .findFirst().orElseThrow(() -> new AssertionError("no " + name));
    }

    @Test
    void anOpeningContextEnteredByHandIsSavedForTodaysTradingDayAndRemoved() throws Exception {
        Pipper pipper = start();
        openSettings(pipper);
        SwingUtilities.invokeAndWait(() -> {
            Component root = pipper.settingsWindow.tabs;
            // The Market combo must offer exactly four choices.
            assertEquals(4, named(root, JComboBox.class, "Market").getItemCount());
            named(root, JComboBox.class, "Opening context mode").setSelectedItem(ContextMode.MANUAL);
            // The instrument combo is editable, so its value is typed through the editor rather
            // than selected.
            named(root, JComboBox.class, "Instrument (as Bookmap names it)").getEditor().setItem("ESZ6.CME");
            javax.swing.JLabel status = named(root, javax.swing.JLabel.class, "Manual context status");
            // Searching only the status label's parent keeps the match to the Save button beside
            // it, not the other Save buttons in the tabs.
            button(status.getParent(), JButton.class, "Save").doClick();
            // The expected text is built from tradingDayOf at the current time, so the test
            // follows the clock instead of a fixed day.
            assertEquals("Confirmed for " + SymbolResolver.tradingDayOf(System.currentTimeMillis())
                    + ", entered by hand", status.getText());
            button(status.getParent(), JButton.class, "Remove saved context").doClick();
            // After removal, the status names ES rather than the full ESZ6.CME symbol it was saved
            // under.
            assertEquals("Removed the saved context for ES", status.getText());
        });
    }

    /** A Complete file written by Pipper's trade-path store, a tick lower each second; its record. */
    private static String writePath(Pipper pipper) {
        // The loop records 100 prices one tick (0.25) lower each second: i=1 gives 4999.75 at 2000
        // ms, and i=100 gives 4975 at 101000 ms.
        StopRules.PlanBuilder path = new StopRules.PlanBuilder();
        path.start(true, 5000, 0.25, 1_000L, true);
        for (int i = 1; i <= 100; i++) path.record(5000 - 0.25 * i, 1_000L + 1_000L * i);
        StopRules.StopPlan plan = path.finish(4975, 200_000L);
        String record = pipper.tradePaths.toRecord("t-path", plan);
        // enqueue must accept the record, and awaitIdle must report that the writer finished
        // within 5 seconds before anything reads the disk.
        assertTrue(pipper.tradePaths.enqueue("2026-12-17", "t-path", record, plan));
        assertTrue(pipper.tradePaths.awaitIdle(5_000));
        return record;
    }

    @Test
    void theTradeLogPageShowsTheDiskUsedByCompleteFiles() throws Exception {
        Pipper pipper = start();
        writePath(pipper);
        try {
            // The expected text comes from the same formatter applied to totalSize, so the test
            // doesn't depend on the file's byte count.
            String used = TradeLogPanels.formatDiskUsage(pipper.tradePaths.totalSize());
            openSettings(pipper);
            // This supplier returns a boolean; false keeps waitFor polling until the label named
            // tradelog.tradePathBytes shows that text.
            waitFor(() -> find(pipper.settingsWindow.tabs, javax.swing.JLabel.class).stream()
                    .anyMatch(l -> "tradelog.tradePathBytes".equals(l.getName()) && used.equals(l.getText())));
        } finally {
            // Deleted in finally so the written file can't change later disk-usage checks.
            pipper.tradePaths.deleteAll();
        }
    }

    @Test
    void aCompleteFileThatPipperWroteIsReadBack() throws Exception {
        Pipper pipper = start();
        try {
            var back = pipper.tradePaths.loadPaths(writePath(pipper));
            // The last stored value is -100, which is (4975 - 5000) / 0.25: the path falls 100
            // ticks from its entry price.
            assertEquals(-100, back.getValue(back.getSize() - 1));
        } finally {
            pipper.tradePaths.deleteAll();
        }
    }

    @Test
    void theHostsInstrumentHasOneRowAndWhatIsSavedThereIsResolved() throws Exception {
        Pipper pipper = start();
        // The host's instrument must appear in exactly one row; the message prints every row that
        // matched.
        List<ContractSpec> rows = pipper.settingsArea.getInstruments().stream()
                .filter(i -> i.getSymbol().contains("ESZ6.CME")).toList();
        assertEquals(1, rows.size(), rows.toString());
        // Re-saved with the same symbol and description, but with the asset class set to FUTURE.
        pipper.settingsArea.saveInstrument(new ContractSpec(rows.get(0).getSymbol(), rows.get(0).getDescription(),
                ContractSpec.AssetClass.FUTURE, 0d));
        pipper.saveSettings().get(5, TimeUnit.SECONDS);
        // After saving, the registry must resolve ESZ6.CME to the saved FUTURE type.
        assertEquals(ContractSpec.AssetClass.FUTURE, pipper.instrumentRegistry.resolve("ESZ6.CME", 0d).getType());
    }

    @Test
    void theDiagnosticLogGetsPippersLinesWhileItIsOn() throws Exception {
        Pipper pipper = start();
        openSettings(pipper);
        SwingUtilities.invokeAndWait(() -> button(pipper.settingsWindow.tabs, JCheckBox.class,
                "Write the diagnostic log (pipper.log)").doClick());
        // Called only to make Pipper write a second log line.
        pipper.getActionsContainer();
        // Read right after the calls with no waiting, so both lines must already be on disk.
        String log = Files.readString(Pipper.DATA_DIR.resolve("pipper.log"));
        // A millisecond timestamp followed by two spaces. Since matches() needs the whole string,
        // the log must hold exactly these two lines in this order.
        String stamp = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}  ";
        assertTrue(log.matches(stamp + "standardLogging=true \\(user toggled\\)\\R"
                + stamp + "getActionsContainer -> registering Pipper actions\\R"), log);
    }

    @Test
    void checkForUpdatesReadsTheLatestVersionFromTheUpdateAddress() throws Exception {
        // Binding to the loopback address with port 0 lets the system pick a free port, which is
        // read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/version.json", exchange -> {
            byte[] body = "{\"latest\":\"9.1\",\"url\":\"https://example.invalid/pipper\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            Files.createDirectories(Pipper.DATA_DIR);
            // Seeding the settings file before start() makes Pipper read its update address from
            // this local server.
            Files.writeString(Pipper.SETTINGS_FILE, "updateUrl=http://127.0.0.1:" + server.getAddress().getPort() + "/version.json\n");
            Pipper pipper = start();
            Component panel = pipper.getCustomGuiFor("ESZ6.CME", null)[0];
            SwingUtilities.invokeAndWait(() -> button(panel, JButton.class, "Check for updates").doClick());
            // The result is written to a label in the guide panel at some later point, so the
            // labels are polled until one mentions v9.1.
            String text = waitFor(() -> find(panel, javax.swing.JLabel.class).stream().map(javax.swing.JLabel::getText)
                    .filter(t -> t != null && t.contains("v9.1")).findFirst().orElse(null));
            assertTrue(text.contains("Pipper v9.1 is available (you have v3.592B): https://example.invalid/pipper"), text);
        } finally {
            server.stop(0);
        }
    }

    @Test
    void problemReportReachesTheLocalServerAndAnEmptyOneIsRefused(@TempDir Path received) throws Exception {
        // Port 0 picks a free port, and each report the server receives is stored as a file in the
        // temporary directory.
        ReportServer server = new ReportServer(0, received);
        try {
            Files.createDirectories(Pipper.DATA_DIR);
            Files.writeString(Pipper.SETTINGS_FILE, "supportEndpoint=" + server.endpoint() + "\n");
            Pipper pipper = start();
            // Posted with invokeLater in case the report dialog is modal and would block the event
            // task.
            SwingUtilities.invokeLater(() -> button(pipper.getCustomGuiFor("ESZ6.CME", null)[0], JButton.class,
                    "Report a problem").doClick());
            JDialog dialog = waitFor(() -> pipper.guide.reports.getDialog());
            JButton send = waitFor(() -> button(dialog, JButton.class, "Send report"));
            SwingUtilities.invokeAndWait(() -> {
                find(dialog, JTextField.class).get(0).setText("me@x.example");
                // The first text field takes the contact address, and the first editable text area
                // takes the description; a single space counts as an empty description.
                find(dialog, JTextArea.class).stream().filter(JTextArea::isEditable).findFirst().orElseThrow().setText(" ");
            });
            SwingUtilities.invokeAndWait(() -> assertFalse(send.isEnabled(), "an empty description can't be sent"));
            SwingUtilities.invokeAndWait(() -> {
                find(dialog, JTextArea.class).stream().filter(JTextArea::isEditable).findFirst().orElseThrow()
                        .setText("The HUD froze after a fill.");
            });
            // The button may be enabled by a later event, so it is polled rather than checked at
            // once.
            waitFor(send::isEnabled);
            SwingUtilities.invokeAndWait(send::doClick);
            // Polls until the server has stored a file; an error while listing counts as "not
            // yet".
            Path report = waitFor(() -> {
                try (var files = Files.list(received)) {
                    return files.findFirst().orElse(null);
                } catch (Exception e) {
                    return null;
                }
            });
            String body = Files.readString(report);
            assertTrue(body.contains("The HUD froze after a fill."), body);
            assertTrue(body.contains("me@x.example"), body);
        } finally {
            server.stop();
        }
    }

    @Test
    void diagnosticsStartFreshArchivesTheLog() throws Exception {
        Pipper pipper = start();
        Path log = Pipper.DATA_DIR.resolve("pipper.log");
        Files.createDirectories(Pipper.DATA_DIR);
        // The log is seeded with a known line so its archived copy can be checked.
        Files.writeString(log, "old line\n");
        openSettings(pipper);
        // The button shows a confirmation dialog, so the click is posted with invokeLater and the
        // dialog is found by its title.
        SwingUtilities.invokeLater(() -> button(pipper.settingsWindow.tabs, JButton.class,
                "Start fresh diagnostic report").doClick());
        JDialog confirm = waitFor(() -> dialogTitled("Start fresh diagnostic report"));
        SwingUtilities.invokeAndWait(() -> button(confirm, JButton.class, "OK").doClick());
        JLabelText status = new JLabelText(pipper);
        String text = waitFor(status);
        assertTrue(text.startsWith("Fresh report ready."), text);
        // Starting fresh empties pipper.log, and the archive path shown after ": " in the status
        // must hold the old contents.
        assertEquals(0, Files.size(log));
        Path archive = Path.of(text.substring(text.indexOf(": ") + 2));
        assertEquals("old line\n", Files.readString(archive.resolve("pipper.log")));
    }

    /** The Diagnostics status line once it reports the fresh report. */
    private record JLabelText(Pipper pipper) implements Supplier<String> {
        /**
         * Returns null until a Diagnostics label starts with "Fresh report ready.", which keeps
         * waitFor polling.
         */
        @Override public String get() {
            return find(pipper.settingsWindow.tabs, javax.swing.JLabel.class).stream().map(javax.swing.JLabel::getText)
                    .filter(t -> t != null && t.startsWith("Fresh report ready.")).findFirst().orElse(null);
        }
    }
}

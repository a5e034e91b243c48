/*
 * Drives the Pipper add-on inside StandInHost through chart actions, mouse drags, HUD windows,
 * menus, the closed-trade card and spoken alerts, then checks the drawn plan, readouts, settings
 * and windows that result. Each test calls start() first, which builds the host on the Swing event
 * thread and sets a fixed plan of 8 stop ticks, 16 target ticks, 2 contracts and 1 RN contract, so
 * the prices and dollar amounts asserted below follow from those values. Helpers post synthetic
 * mouse events or button clicks on the event thread, then flush its queue with an empty
 * invokeAndWait so that queued work has run before any assertion. Tests that write trades use days
 * in 2099 and delete that day's log file in finally, then reload the log. close() runs after each
 * test and disposes every frame.
 */
package com.calnera.bookmap.pipper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JToolTip;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.calnera.bookmap.pipper.plan.HudMenus;
import com.calnera.bookmap.pipper.plan.QuickReviewCard;
import com.calnera.bookmap.pipper.ui.HoverTips;
import com.calnera.bookmap.pipper.ui.WindowPolicy;

import velox.standin.StandInHost;

/** The actions, the projection, the HUD windows and Check 6, as the stand-in host runs Pipper. */
@Timeout(60)
class HudTest {
    /**
     * Set by start() and used by close() to dispose the host frame; it stays null if start() was
     * never reached.
     */
    private StandInHost host;
    /**
     * The add-on instance the host created, cast from host.addon; every test reads its settings,
     * HUD and labels through it.
     */
    private Pipper pipper;

    @AfterEach
    void close() throws Exception {
        // Puts a fresh default PipperSettings on the instance before the frames are disposed, so
        // this test's changed plan and flags do not remain on it.
        if (pipper != null) pipper.settings = new Pipper.PipperSettings();
        if (host != null) SwingUtilities.invokeAndWait(() -> host.frame.dispose());
        // Disposes every remaining Frame, including dialogs and HUD windows opened during the
        // test, so none carry over into the next test.
        SwingUtilities.invokeAndWait(() -> { for (Frame f : Frame.getFrames()) f.dispose(); });
    }

    private void start() throws Exception {
        AtomicReference<StandInHost> ref = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                // The arguments are the instrument alias, 0.25 and 50; the readout amounts
                // asserted below agree with a 0.25 tick and $50 per point, e.g. 8 ticks on 2
                // contracts is 2.00 × 2 × 50 = $200.
                ref.set(new StandInHost(Pipper.class.getName(), "ESZ6.CME", 0.25, 50));
            } catch (Exception e) {
                // invokeAndWait cannot throw the constructor's checked exception from inside the
                // lambda, so it is wrapped and reaches the test as an InvocationTargetException.
                throw new IllegalStateException(e);
            }
        });
        host = ref.get();
        pipper = (Pipper) host.addon;
        // These four values fix every worked price below: 8 ticks is 2.00 points and 16 ticks is
        // 4.00 points at 0.25 per tick.
        pipper.settings.planStopTicks = 8;
        pipper.settings.planTargetTicks = 16;
        pipper.settings.planContracts = 2;
        pipper.settings.planRnContracts = 1;
        // Empty task: it returns only after everything start-up queued on the event thread has
        // run.
        SwingUtilities.invokeAndWait(() -> { });
    }

    /** Moves the pointer to a chart row (600 px tall, 200 ticks from 4975.00) and presses an action's button. */
    private void actAt(int y, String action) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // A MOUSE_MOVED event at x 100 sets the cursor row the action reads. With 3 px per
            // tick from the top at 5025.00, y 300 is 100 ticks down, 5000.00; y 270 is 5002.50 and
            // y 330 is 4997.50.
            host.chart.mouse(new MouseEvent(host.chart, MouseEvent.MOUSE_MOVED, 0, 0, 100, y, 0, false));
            // No break: every button with exactly this text is clicked. If none matches, nothing
            // happens and only the test's assertions show it.
            for (JButton b : host.actionButtons()) if (b.getText().equals(action)) b.doClick();
        });
        // Flushes whatever the click queued so the readout and shapes are current when the caller
        // asserts.
        SwingUtilities.invokeAndWait(() -> { });
    }

    /**
     * Polls for up to 10 seconds, flushing the event queue and sleeping 50 ms between checks. On
     * timeout it returns without failing, so every caller asserts the condition itself afterwards.
     */
    private static void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            SwingUtilities.invokeAndWait(() -> { });
            Thread.sleep(50);
        }
    }

    @Test
    void longAndShortProjectionsDrawTheirLevelsAndReadoutThenClear() throws Exception {
        start();
        actAt(300, "Pipper: Long projection");
        // Worked example: entry 5000.00, stop 8 ticks lower at 4998.00, target 16 ticks higher at
        // 5004.00; risk 2 contracts × 2.00 × $50 = $200, reward 2 × 4.00 × $50 = $400, so R:R is
        // 2.00.
        assertEquals("Entry 5000.00  Stop 4998.00  Target 5004.00  Risk $200.00  Reward $400.00  R:R 2.00",
                pipper.readoutLabel.getText());
        // entry, stop, one target for both contracts, the RN guide where one exit covers the other's risk
        assertEquals(4, host.chart.shapes.size());
        // 5000.00 + 2.00: one contract exiting there gains the 2.00 points of risk the other still
        // carries.
        assertEquals(5002.0, pipper.hud.projection.rnGuide);

        actAt(270, "Pipper: Short projection");
        // Short from the y 270 row: entry 5002.50, stop 2.00 above at 5004.50, target 4.00 below
        // at 4998.50. The same dollar amounts apply because contracts and ticks did not change.
        assertEquals("Entry 5002.50  Stop 5004.50  Target 4998.50  Risk $200.00  Reward $400.00  R:R 2.00",
                pipper.readoutLabel.getText());
        // The short's RN guide sits 2.00 below its entry: 5002.50 − 2.00 = 5000.50.
        assertEquals(5000.5, pipper.hud.projection.rnGuide);
        // The new projection replaces the long one rather than adding to it, so the shape count
        // stays at 4.
        assertEquals(4, host.chart.shapes.size());

        actAt(270, "Pipper: Clear projection");
        // Clear projection removes every drawn shape and resets the readout to its no-plan text.
        assertTrue(host.chart.shapes.isEmpty());
        assertEquals("Pipper: no plan drawn", pipper.readoutLabel.getText());
    }

    /** Drags the chart with the left button from one point to another. */
    private void drag(int x, int y, int toX, int toY) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Each row is event id, x, y. A press at the start point, one drag to the end point
            // and a release there form a complete left-button drag.
            for (int[] at : new int[][] {{MouseEvent.MOUSE_PRESSED, x, y}, {MouseEvent.MOUSE_DRAGGED, toX, toY},
                    {MouseEvent.MOUSE_RELEASED, toX, toY}}) {
                host.chart.mouse(new MouseEvent(host.chart, at[0], 0, InputEvent.BUTTON1_DOWN_MASK, at[1], at[2], 1, false,
                        MouseEvent.BUTTON1));
            }
        });
        SwingUtilities.invokeAndWait(() -> { });
    }

    @Test
    void aLinesGripDraggedMovesItsPriceOrTheLabelColumn() throws Exception {
        start();
        actAt(300, "Pipper: Long projection");
        // The stop's grip (4998.00, by its label at the chart's left) dragged down to 4997.00.
        drag(10, 324, 10, 336);
        // Risk grows to 2 × 3.00 × $50 = $300 while reward stays $400, so R:R is 400 / 300 = 1.33.
        assertEquals("Entry 5000.00  Stop 4997.00  Target 5004.00  Risk $300.00  Reward $400.00  R:R 1.33",
                pipper.readoutLabel.getText());
        // Sideways by half the 640 px chart: the label column from 1% to 51%.
        drag(10, 336, 330, 336);
        assertEquals(51, pipper.settings.badgeColumnPct);
    }

    @Test
    void threeContractsAreRefusedOnFree() throws Exception {
        start();
        // Three contracts is the case checked here: no projection is built, nothing is drawn and
        // the readout carries the free-limit message.
        pipper.settings.planContracts = 3;
        actAt(300, "Pipper: Long projection");
        assertNull(pipper.hud.projection);
        assertTrue(host.chart.shapes.isEmpty());
        assertTrue(pipper.hud.readout.getText().contains(Projection.FREE_LIMIT_MESSAGE), pipper.hud.readout.getText());
    }

    @Test
    void ladderRunnerAndPlannedExitChangeTheDrawnPlan() throws Exception {
        start();
        // With the ladder on, the two contracts get separate targets: 8 ticks (5002.00) and 16
        // ticks (5004.00). plannedExitTicks 4 puts the planned exit 1.00 below entry, at 4999.00.
        pipper.settings.scaleOutLadder = true;
        pipper.settings.emergencyStop = true;
        pipper.settings.plannedExitTicks = 4;
        actAt(300, "Pipper: Long projection");
        assertEquals(5002.0, pipper.hud.projection.targets[0]);
        assertEquals(5004.0, pipper.hud.projection.targets[1]);
        assertEquals(4999.0, pipper.hud.projection.plannedExit);

        // y 330 is 4997.50, so the planned exit moves to the cursor row instead of staying at its
        // tick offset.
        actAt(330, "Pipper: Set planned exit at cursor");
        assertEquals(4997.5, pipper.hud.projection.plannedExit);
        // Each press moves to the next runner count. Here 1 runner leaves a single target, and the
        // next press wraps to 0.
        actAt(330, "Pipper: Runners (next count)");
        assertEquals(1, pipper.hud.projection.runners);
        assertEquals(1, pipper.hud.projection.targets.length);
        actAt(330, "Pipper: Runners (next count)");
        assertEquals(0, pipper.hud.projection.runners);
        actAt(330, "Pipper: Lock or re-lock plan");
        assertTrue(pipper.hud.projection.locked);
        // Once locked, the readout ends with a clock time and a count of seconds in brackets, and
        // the planned exit set earlier is kept.
        assertTrue(pipper.readoutLabel.getText().matches(".*Locked \\d\\d:\\d\\d:\\d\\d \\(\\d+s\\)"), pipper.readoutLabel.getText());
        assertEquals(4997.5, pipper.hud.projection.plannedExit);
    }

    @Test
    void hudWindowsMoveAndTheirBoundsAreSaved() throws Exception {
        start();
        SwingUtilities.invokeAndWait(() -> {
            assertTrue(pipper.hud.infoFrame.isVisible());
            assertTrue(pipper.hud.controlsFrame.isVisible());
            assertTrue(pipper.readoutFrame.isVisible());
            assertTrue(pipper.resultsFrame.isVisible());
            // Moving the frames is what updates infoWinX and controlsWinX. That happens
            // asynchronously, so the test polls for it before saving.
            pipper.hud.infoFrame.setLocation(77, 88);
            pipper.hud.controlsFrame.setLocation(55, 66);
        });
        waitFor(() -> pipper.settings.infoWinX == 77 && pipper.settings.controlsWinX == 55);
        // saveSettings returns a future; waiting on it makes sure the file is written before
        // loadSettings reads it back.
        pipper.saveSettings().get(5, TimeUnit.SECONDS);
        Pipper.PipperSettings back = Pipper.loadSettings(Pipper.SETTINGS_FILE);
        assertEquals(88, back.infoWinY);
        assertEquals(66, back.controlsWinY);
    }

    @Test
    void closingTheHudShowsTheLauncherAndOpenHudBringsItBack() throws Exception {
        start();
        SwingUtilities.invokeAndWait(() -> pipper.hud.infoFrame.dispatchEvent(
                new WindowEvent(pipper.hud.infoFrame, WindowEvent.WINDOW_CLOSING)));
        waitFor(() -> pipper.hud.launcher.isShowing());
        assertFalse(pipper.hud.infoFrame.isVisible());
        assertTrue(pipper.hud.launcher.isShowing());

        actAt(300, "Pipper: Open HUD");
        waitFor(() -> !pipper.hud.launcher.isShowing());
        assertTrue(pipper.hud.infoFrame.isVisible());
        assertFalse(pipper.hud.launcher.isShowing());
    }

    @Test
    void planSetupFromTheControlsMenuChangesTheDrawnPlan() throws Exception {
        start();
        actAt(300, "Pipper: Long projection");
        SwingUtilities.invokeAndWait(() -> {
            // The controls window's first combo box is its menu; choosing an item runs that item's
            // action.
            JComboBox<?> open = PipperTest.find(pipper.hud.controlsFrame.getContentPane(), JComboBox.class).get(0);
            open.setSelectedItem("Plan Setup\u2026");
        });
        waitFor(() -> pipper.hud.planWindow != null && pipper.hud.planWindow.isShowing());
        SwingUtilities.invokeAndWait(() -> {
            // The Plan window's first spinner is its stop in ticks.
            JSpinner stop = PipperTest.find((java.awt.Container) pipper.hud.planWindow.window(), JSpinner.class).get(0);
            stop.setValue(12);
        });
        assertEquals(12, pipper.settings.planStopTicks);
        // 12 ticks is 3.00 points, so the unlocked long plan redraws its stop at 5000.00 − 3.00 =
        // 4997.00.
        assertEquals(4997.0, pipper.hud.projection.stop);
    }

    @Test
    void theLauncherMenusSettingsOpensTheSettingsAndLeavesThePlanUnlocked() throws Exception {
        start();
        actAt(300, "Pipper: Long projection");
        SwingUtilities.invokeAndWait(() -> PipperTest.find(pipper.hud.controlsFrame.getContentPane(), JComboBox.class)
                .get(0).setSelectedItem("Settings"));
        waitFor(() -> pipper.settingsWindow.frame.isVisible());
        assertTrue(pipper.settingsWindow.frame.isVisible());
        // Opening the settings from this menu must not lock the plan that was drawn.
        assertFalse(pipper.hud.projection.locked);
    }

    @Test
    void keepOnTopLiftsPipperWindowsAndLeavesTheHostsWindowAlone() throws Exception {
        start();
        SwingUtilities.invokeAndWait(() -> pipper.showSettings(null));
        waitFor(() -> pipper.settingsWindow.frame.isShowing());
        SwingUtilities.invokeAndWait(() -> {
            // Checked on the event thread: keep-on-top applies to Pipper's settings frame but is
            // never set on the host's frame.
            assertTrue(pipper.settingsWindow.frame.isAlwaysOnTop());
            assertFalse(host.frame.isAlwaysOnTop());
        });
    }

    @Test
    void windowsOpenedLaterWithKeepOnTopOnAreKeptOnTopToo() throws Exception {
        start();
        waitFor(() -> pipper.hud.infoFrame != null && pipper.hud.infoFrame.isShowing());
        SwingUtilities.invokeAndWait(() -> {
            // Opens several of Pipper's windows in one event-thread task; the order fill below
            // adds another.
            pipper.openPlaybook();
            pipper.guide.showHelp("HUD");
            pipper.backUpTradeData();
        });
        host.ticket.print(5000.0, 1);
        host.ticket.market(true, 1);
        // Queued with invokeLater, unlike the calls above, so the test thread does not wait for
        // show to return.
        SwingUtilities.invokeLater(() -> pipper.guide.reports.show(null, null));
        for (String title : List.of("Pipper \u2014 Playbook", "Back up trade data", "Pipper",
                "Pipper problem report  v" + GuideArea.VERSION)) {
            waitFor(() -> dialog(title) != null);
            assertTrue(dialog(title).isAlwaysOnTop(), title);
            // Each of these dialogs carries WindowPolicy's marker, as well as being on top.
            assertEquals(WindowPolicy.MARKER_VALUE, WindowPolicy.getMarker(dialog(title)), title);
        }
        assertTrue(pipper.guide.tour.dialog.isShowing() && pipper.guide.tour.dialog.isAlwaysOnTop());
        // The settings window opened now is the newest of Pipper's windows, so it is lifted above the HUD.
        long opened = System.nanoTime();
        SwingUtilities.invokeAndWait(() -> pipper.showSettings(null));
        // The activation time stored on the settings frame's root pane is no earlier than just
        // before it opened, so this frame became the most recently activated Pipper window.
        assertTrue((Long) pipper.settingsWindow.frame.getRootPane().getClientProperty(
                com.calnera.bookmap.pipper.ui.WindowActivation.class.getName() + ".activatedAt") >= opened);
    }

    @Test
    void theHudTheTourOpensAgainComesUpBelowTheTourCard() throws Exception {
        start();
        SwingUtilities.invokeAndWait(pipper.guide::startTour);
        javax.swing.JDialog card = pipper.guide.tour.dialog;
        // Shown at 1×1 first, the card is then laid out for its stage.
        waitFor(() -> card.isShowing() && card.getWidth() > 1);
        // As the tour restores the HUD at a place under its card.
        SwingUtilities.invokeAndWait(() -> {
            pipper.hud.closeHud();
            // Puts the closed HUD exactly where the card is, so reopening it covers the card until
            // the keep-on-top pass raises the card again.
            pipper.hud.infoFrame.setBounds(card.getBounds());
        });
        pipper.openHud();
        waitFor(pipper.hud.infoFrame::isShowing);
        java.awt.Robot robot = new java.awt.Robot();
        java.awt.Color cardColour = new java.awt.Color(35, 39, 44);
        // Once the HUD shows, the keep-on-top pass raises the card: a repaint of the card reaches the screen only
        // where it is on top (the HUD's own colour or its unpainted grey there means the card is covered).
        BooleanSupplier cardOnTop = () -> {
            card.repaint();
            java.awt.Point at = card.getLocationOnScreen();
            // Samples the pixel 4 px in from the card's left edge at half its height. The card's
            // colour appears there only while the card is on top.
            return robot.getPixelColor(at.x + 4, at.y + card.getHeight() / 2).equals(cardColour);
        };
        waitFor(cardOnTop);
        assertTrue(cardOnTop.getAsBoolean());
    }

    /** The showing dialog with this title. */
    private static java.awt.Dialog dialog(String title) {
        for (java.awt.Window w : java.awt.Window.getWindows()) {
            // Returns the first showing Dialog whose title matches exactly, or null; hidden
            // dialogs with that title are skipped.
            if (w instanceof java.awt.Dialog d && d.isShowing() && d.getTitle().equals(title)) return d;
        }
        return null;
    }

    /** Right-clicks the HUD readout and returns its menu's items. */
    private List<JMenuItem> readoutMenuItems() throws Exception {
        List<JMenuItem> items = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            // A button-3 press flagged as a popup trigger makes the readout open its context menu.
            pipper.hud.readout.dispatchEvent(new MouseEvent(pipper.hud.readout, MouseEvent.MOUSE_PRESSED, 0,
                    InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3));
            // The first element of the menu selection path is the popup just opened. Only its own
            // items are collected; items inside submenus are not.
            items.addAll(PipperTest.find((JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0],
                    JMenuItem.class));
        });
        return items;
    }

    private static JMenuItem item(List<JMenuItem> items, String text) {
        // Exact text match; throws NoSuchElementException when no item has this text, which fails
        // the test.
        return items.stream().filter(i -> text.equals(i.getText())).findFirst().orElseThrow();
    }

    @Test
    void aChangeFromTheReadoutMenuLeavesTheSettingsWindowClosed() throws Exception {
        start();
        List<JMenuItem> items = readoutMenuItems();
        SwingUtilities.invokeAndWait(() -> item(items, HudMenus.SHOW_DOLLARS).doClick());
        SwingUtilities.invokeAndWait(() -> { });
        // One click on the dollars item switches showDollars off, and the settings window stays
        // closed.
        assertFalse(pipper.settings.showDollars);
        assertFalse(pipper.settingsWindow.frame.isVisible());
        SwingUtilities.invokeAndWait(() -> item(items, HudMenus.ALL_SETTINGS).doClick());
        assertTrue(pipper.settingsWindow.frame.isVisible());
    }

    @Test
    void launcherSettingsOpensTheHudTabWithTheLauncherRows() throws Exception {
        start();
        SwingUtilities.invokeAndWait(() -> PipperTest.find(pipper.hud.controlsFrame.getContentPane(), JComboBox.class)
                .get(0).setSelectedItem("Launcher settings"));
        waitFor(() -> pipper.settingsWindow.frame.isVisible());
        SwingUtilities.invokeAndWait(() -> {
            JTabbedPane tabs = pipper.settingsWindow.tabs;
            // Launcher settings opens the settings window on its HUD tab, which holds the
            // launcher's size row.
            assertEquals("HUD", tabs.getTitleAt(tabs.getSelectedIndex()));
            assertTrue(PipperTest.find((Container) tabs.getSelectedComponent(), JLabel.class).stream()
                    .anyMatch(l -> "Pipper restore button size".equals(l.getText())));
        });
    }

    @Test
    void theLauncherShowsAPlanThatIsNotRiskNeutralYet() throws Exception {
        start();
        // A 4-tick target is 1.00 point, so it sits at 5001.00, below the RN guide at 5002.00, and
        // the plan cannot become risk neutral.
        pipper.settings.planTargetTicks = 4;
        actAt(300, "Pipper: Long projection");
        assertTrue(pipper.hud.readout.getText().contains("Not risk neutral yet"), pipper.hud.readout.getText());
        SwingUtilities.invokeAndWait(() -> pipper.hud.infoFrame.dispatchEvent(
                new WindowEvent(pipper.hud.infoFrame, WindowEvent.WINDOW_CLOSING)));
        waitFor(() -> pipper.hud.launcher.isShowing());
        // With launcherPulse left at its default, the launcher shown for a not-yet-risk-neutral
        // plan pulses.
        assertTrue(pipper.hud.launcher.isPulsing());
    }

    @Test
    void theLauncherPulsesAndUsesColourSafeColoursOnlyAsSet() throws Exception {
        start();
        pipper.settings.planTargetTicks = 4;
        // Same not-risk-neutral plan as above, but with pulsing switched off, so the launcher must
        // stay still.
        pipper.settings.launcherPulse = false;
        actAt(300, "Pipper: Long projection");
        SwingUtilities.invokeAndWait(pipper.hud::closeHud);
        waitFor(() -> pipper.hud.launcher.isShowing());
        assertFalse(pipper.hud.launcher.isPulsing());
        // Colour-vision-safe warnings is off: the caution is the usual amber, not the colour-safe blue.
        SwingUtilities.invokeAndWait(() -> assertTrue(PipperTest.find(pipper.hud.launcher.getWindow(), JLabel.class).stream()
                .anyMatch(l -> l.isVisible() && new java.awt.Color(255, 190, 40).equals(l.getForeground()))));
    }

    /** Opens the Plan window from the HUD and sets its Stop (ticks). */
    private void setStopInPlanWindow(int ticks) throws Exception {
        // Opens the Plan window straight from the HUD, then sets its first spinner, the stop, once
        // the window shows.
        SwingUtilities.invokeAndWait(pipper.hud::showPlan);
        waitFor(() -> pipper.hud.planWindow != null && pipper.hud.planWindow.isShowing());
        SwingUtilities.invokeAndWait(() -> PipperTest.find((Container) pipper.hud.planWindow.window(), JSpinner.class)
                .get(0).setValue(ticks));
    }

    @Test
    void theSettingsPlanTabShowsThePlanWindowsValuesAndRedrawsThePlan() throws Exception {
        start();
        actAt(300, "Pipper: Long projection");
        SwingUtilities.invokeAndWait(() -> pipper.showSettings("Plan"));
        setStopInPlanWindow(12);
        SwingUtilities.invokeAndWait(() -> {
            // Tab 0 is the Plan tab. Its stop spinner shows the 12 set in the Plan window, so both
            // views edit the same setting.
            JSpinner stop = PipperTest.find((Container) pipper.settingsWindow.tabs.getComponentAt(0), JSpinner.class).get(0);
            assertEquals(12, stop.getValue());
            stop.setValue(16);
        });
        // 16 ticks is 4.00 points: 5000.00 − 4.00 = 4996.00, so a change made on the tab redraws
        // the unlocked plan.
        assertEquals(4996.0, pipper.hud.projection.stop);
    }

    @Test
    void aLockedPlanKeepsItsLevelsWhenThePlanSettingsChange() throws Exception {
        start();
        actAt(300, "Pipper: Long projection");
        actAt(300, "Pipper: Lock or re-lock plan");
        setStopInPlanWindow(12);
        // The setting changes, but the locked plan keeps its 4998.00 stop instead of moving to
        // 4997.00.
        assertEquals(12, pipper.settings.planStopTicks);
        assertEquals(4998.0, pipper.hud.projection.stop);
    }

    @Test
    void theClosedTradeCardSavesTheSetupChosenOnTheHud() throws Exception {
        start();
        // A day after every other test's trades, so this one is the log's newest: the card's trade.
        long exitMs = java.time.LocalDate.of(2099, 1, 2).atTime(15, 0).atZone(TradeLogStore.MARKET_ZONE)
                .toInstant().toEpochMilli();
        String day = TradeLogStore.dayOf(exitMs);
        try {
            pipper.settings.setupTypes = "Breakout|Fade";
            // Entry is 60 000 ms (one minute) before exit; the trade carries no setup, so the
            // card's combo chooses it.
            pipper.tradeLog.append(day, "{\"record\":\"trade\",\"id\":\"hud-card-1\",\"symbol\":\"ESZ6.CME\","
                    + "\"side\":\"long\",\"qty\":1,\"entryMs\":" + (exitMs - 60_000) + ",\"exitMs\":" + exitMs
                    + ",\"pnl\":50}");
            // The setup combo's items come from setupTypes split on '|'; at least two items means
            // both Breakout and Fade have loaded.
            waitFor(() -> pipper.hud.tradeCard.getSetupCombo().getItemCount() >= 2);
            SwingUtilities.invokeAndWait(() -> pipper.hud.tradeCard.getSetupCombo().setSelectedItem("Fade"));
            // Choosing a setup on the HUD card writes it into this trade's log record.
            assertEquals("Fade", pipper.tradeLog.trade("hud-card-1").get("setup"));
        } finally {
            // Removes this test's day file and reloads the log, even when an assertion failed.
            Files.deleteIfExists(pipper.tradeLog.dayFile(day));
            pipper.tradeLog.load();
        }
    }

    /** A long trade by hand of ESZ6.CME from 5000.00, exiting at an hour ET of a day after every other test's trades. */
    private String cardTrade(String id, int qty, int hour, double exitPx) {
        // Every card trade shares this day, so one file deletion in each test's finally removes
        // them all.
        long exitMs = java.time.LocalDate.of(2099, 3, 2).atTime(hour, 0).atZone(TradeLogStore.MARKET_ZONE)
                .toInstant().toEpochMilli();
        // Entry is 300 000 ms (five minutes) before exit. pnl is (exitPx − 5000) × 50 × qty; for
        // exitPx 4996.0 and qty 3 that is −4 × 50 × 3 = −600.
        pipper.tradeLog.append(TradeLogStore.dayOf(exitMs), "{\"record\":\"trade\",\"id\":\"" + id + "\",\"mode\":\"sim\","
                + "\"source\":\"hand\",\"symbol\":\"ESZ6.CME\",\"side\":\"long\",\"qty\":" + qty + ",\"entryMs\":"
                + (exitMs - 300_000) + ",\"exitMs\":" + exitMs + ",\"entryPx\":5000.0,\"exitPx\":" + exitPx
                + ",\"pnl\":" + (exitPx - 5000) * 50 * qty + ",\"pointValue\":50.0}");
        return TradeLogStore.dayOf(exitMs);
    }

    /** The closed-trade card's line, once it shows this text. */
    private JLabel cardLine(String text) throws Exception {
        AtomicReference<JLabel> line = new AtomicReference<>();
        // Polls with waitFor until a showing label in the HUD contains the text, then keeps that
        // label. Callers can then watch its text change.
        waitFor(() -> {
            PipperTest.find(pipper.hud.infoFrame.getContentPane(), JLabel.class).stream()
                    .filter(l -> l.isShowing() && l.getText().contains(text)).findFirst().ifPresent(line::set);
            return line.get() != null;
        });
        assertTrue(line.get() != null, text);
        return line.get();
    }

    /** Clicks the HUD's button whose text contains this. */
    private void clickCardButton(String text) throws Exception {
        // Clicks the first showing HUD button whose text contains this string; throws if none is
        // showing.
        SwingUtilities.invokeAndWait(() -> PipperTest.find(pipper.hud.infoFrame.getContentPane(), JButton.class).stream()
                .filter(b -> b.isShowing() && b.getText().contains(text)).findFirst().orElseThrow().doClick());
    }

    /** Right-clicks a HUD line at a point and returns its menu's items, with those of its submenus. */
    private static List<JMenuItem> lineMenuItems(JLabel line, int x, int y) throws Exception {
        List<JMenuItem> items = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            line.dispatchEvent(new MouseEvent(line, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK, x, y, 1,
                    true, MouseEvent.BUTTON3));
            // Starts from the popup just opened. The loop reads menus.size() on every pass, so
            // submenu popups appended inside it are searched too, breadth-first.
            List<Container> menus = new ArrayList<>(List.of((JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0]));
            for (int i = 0; i < menus.size(); i++) {
                for (JMenuItem item : PipperTest.find(menus.get(i), JMenuItem.class)) {
                    items.add(item);
                    if (item instanceof javax.swing.JMenu m) menus.add(m.getPopupMenu());
                }
            }
        });
        return items;
    }

    @Test
    void theClosedTradeCardStepsThroughTradesByExitTimeClosesAndHidesWithTheReview() throws Exception {
        start();
        // Three trades on one day, exiting at 9:00, 10:00 and 11:00 with 1, 2 and 3 contracts; the
        // card opens on the newest, long 3.
        String day = cardTrade("card-11", 3, 11, 4996.0);
        try {
            cardTrade("card-9", 1, 9, 4996.0);
            cardTrade("card-10", 2, 10, 4996.0);
            JLabel line = cardLine("long 3");
            List<String> seen = new ArrayList<>();
            for (String button : List.of("Older", "Older", "Newer", "Close", "Show")) {
                clickCardButton(button);
                // Keeps only the contract count that follows "long ", or records "hidden" once
                // Close has hidden the line.
                seen.add(line.isShowing() ? line.getText().replaceAll(".*long (\\d).*", "$1") : "hidden");
            }
            // Older steps back by exit time (3 → 2 → 1), Newer steps forward, Close hides the
            // line, and Show brings it back on the newest trade, long 3.
            assertEquals(List.of("2", "1", "2", "hidden", "3"), seen);
            // The closed-trade item in the readout menu hides the card line completely.
            JMenuItem hide = item(lineMenuItems(pipper.hud.readout, 5, 5), HudMenus.CLOSED_REVIEW);
            SwingUtilities.invokeAndWait(hide::doClick);
            waitFor(() -> !line.isShowing());
            assertFalse(line.isShowing());
        } finally {
            Files.deleteIfExists(pipper.tradeLog.dayFile(day));
            pipper.tradeLog.load();
        }
    }

    @Test
    void theResultsWindowShowsTheTradeTheCardStepsToOrTheReviewPicks() throws Exception {
        start();
        String day = cardTrade("card-11", 3, 11, 4996.0);
        try {
            cardTrade("card-9", 1, 9, 4996.0);
            cardTrade("card-10", 2, 10, 4996.0);
            cardLine("long 3");
            clickCardButton("Older");
            // After Older the card is on card-10: 2 contracts × −4.00 × $50 = −$400. The results
            // label is HTML, so spaces appear as &nbsp;.
            assertTrue(pipper.resultsLabel.getText().contains("LONG&nbsp;2"), pipper.resultsLabel.getText());
            assertTrue(pipper.resultsLabel.getText().contains("-$400.00"), pipper.resultsLabel.getText());
            SwingUtilities.invokeAndWait(() -> {
                pipper.review.pickDay(day);
                // dayTrades is in model order, so the row is converted to view order before it is
                // selected, in case the table is sorted.
                int at = pipper.review.rail.table.convertRowIndexToView(pipper.review.dayTrades.indexOf(
                        pipper.review.dayTrades.stream().filter(t -> "card-9".equals(t.get("id"))).findFirst().orElseThrow()));
                pipper.review.rail.table.setRowSelectionInterval(at, at);
            });
            // Picking card-9 in pipper.review's table also moves the results window, now to its
            // single contract.
            assertTrue(pipper.resultsLabel.getText().contains("LONG&nbsp;1&nbsp;"), pipper.resultsLabel.getText());
        } finally {
            Files.deleteIfExists(pipper.tradeLog.dayFile(day));
            pipper.tradeLog.load();
        }
    }

    @Test
    void theCardsQuickReviewIsSavedWhereTheReviewReadsItOpensThereAndHides() throws Exception {
        start();
        String day = cardTrade("card-review", 1, 11, 4996.0);
        try {
            cardLine("long 1");
            Container hud = pipper.hud.infoFrame.getContentPane();
            SwingUtilities.invokeAndWait(() -> {
                // The combos are found by component name, not position: quality A, trade grade B
                // and the second trigger entry.
                combo(hud, "pipper.hud.cardQuality").setSelectedItem("A");
                combo(hud, "pipper.hud.cardTradeGrade").setSelectedItem("B");
                combo(hud, "pipper.hud.cardTrigger").setSelectedIndex(1);
                JLabel open = PipperTest.find(hud, JLabel.class).stream()
                        .filter(l -> QuickReviewCard.OPEN_IN_REVIEW_TEXT.equals(l.getText())).findFirst().orElseThrow();
                // The open link is a JLabel, so it gets a synthetic left click rather than
                // doClick.
                open.dispatchEvent(new MouseEvent(open, MouseEvent.MOUSE_CLICKED, 0, 0, 2, 2, 1, false, MouseEvent.BUTTON1));
            });
            waitFor(() -> pipper.tradeLogWindow.frame.isShowing());
            SwingUtilities.invokeAndWait(() -> {
                assertEquals("card-review", pipper.review.selected.get("id"));
                String detail = pipper.review.pane.getDetailEditor().getText();
                // The detail pane shows the grades as "A / B" and the trigger chosen by index 1 as
                // "Type 1", read back from the log.
                assertTrue(detail.contains("A / B") && detail.contains("Type 1"), detail);
            });
            JMenuItem hide = item(lineMenuItems(pipper.hud.readout, 5, 5), HudMenus.SETUP_DROPDOWNS);
            SwingUtilities.invokeAndWait(hide::doClick);
            waitFor(() -> !combo(hud, "pipper.hud.cardQuality").isShowing());
            assertFalse(combo(hud, "pipper.hud.cardQuality").isShowing());
            // The setup-dropdowns item hides the quality combo, but the setup combo stays visible.
            assertTrue(pipper.hud.tradeCard.getSetupCombo().isShowing());
        } finally {
            Files.deleteIfExists(pipper.tradeLog.dayFile(day));
            pipper.tradeLog.load();
        }
    }

    @Test
    void theClosedTradeCardLocksTheTradeGradeAtTheAutomaticFOfABrokenRule() throws Exception {
        start();
        String day = cardTrade("card-f", 1, 11, 4996.0);
        try {
            // Adds a ruleBreaks field flagging no_stop to the stored trade before the card shows
            // it.
            pipper.tradeLog.update("card-f", ",\"ruleBreaks\":\"v1;broken=no_stop;unknown=\"");
            cardLine("long 1");
            JComboBox<?> grade = combo(pipper.hud.infoFrame.getContentPane(), "pipper.hud.cardTradeGrade");
            waitFor(() -> !grade.isEnabled());
            assertFalse(grade.isEnabled());
            // A broken rule fixes the grade at F and disables the combo; its hover tip says where
            // the flag can be changed.
            assertEquals("F", grade.getSelectedItem());
            assertEquals("Automatic F: no stop order in. A wrong flag can be corrected in Review.",
                    HoverTips.getTipText(grade));
        } finally {
            Files.deleteIfExists(pipper.tradeLog.dayFile(day));
            pipper.tradeLog.load();
        }
    }

    private static JComboBox<?> combo(Container root, String name) {
        // First combo with exactly this component name; throws when none has it.
        return PipperTest.find(root, JComboBox.class).stream().filter(c -> name.equals(c.getName())).findFirst().orElseThrow();
    }

    @Test
    void theClosedTradeCardShowsItsAmountAsItsLineMenuChooses() throws Exception {
        start();
        String day = cardTrade("card-amount", 1, 11, 4996.0);
        try {
            // One contract losing 4.00 points shows as −$200.00 and −4.00pt; the & is escaped
            // because the label is HTML.
            JLabel line = cardLine("P&amp;L -$200.00  -4.00pt");
            // Right-clicks 3 px inside the left inset at the vertical middle of the content, so
            // the click lands on the amount.
            JMenuItem ticks = item(lineMenuItems(line, line.getInsets().left + 3,
                    line.getInsets().top + (line.getHeight() - line.getInsets().top) / 2), "Ticks");
            SwingUtilities.invokeAndWait(ticks::doClick);
            // Ticks mode: 4.00 points / 0.25 per tick = 16 ticks, shown as −16t.
            waitFor(() -> line.getText().contains("P&amp;L -16t"));
            assertTrue(line.getText().contains("P&amp;L -16t"), line.getText());
        } finally {
            Files.deleteIfExists(pipper.tradeLog.dayFile(day));
            pipper.tradeLog.load();
        }
    }

    @Test
    void hoveringAHudButtonShowsItsTipBesideThePointer() throws Exception {
        start();
        JButton larger = PipperTest.find(pipper.hud.infoFrame.getContentPane(), JButton.class).stream()
                .filter(b -> "A+".equals(b.getText())).findFirst().orElseThrow();
        // Looks in every showing window for a JToolTip with this text, because the tip may appear
        // in its own window.
        BooleanSupplier shown = () -> Arrays.stream(Window.getWindows()).anyMatch(w -> w.isShowing()
                && PipperTest.find(w, JToolTip.class).stream().anyMatch(t -> "Larger text".equals(t.getTipText())));
        boolean seen = false;
        // A window's activation or focus change hides a pending tip; the pointer moves again each second.
        for (int i = 0; i < 200 && !seen; i++) {
            if (i % 20 == 0) SwingUtilities.invokeAndWait(() -> larger.dispatchEvent(
                    new MouseEvent(larger, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, 3, 3, 0, false)));
            Thread.sleep(50);
            SwingUtilities.invokeAndWait(() -> { });
            seen = shown.getAsBoolean();
        }
        assertTrue(seen);
    }

    @Test
    void check6HandsItsSentenceToTheVoiceEngine() throws Exception {
        // The spoken log path can come from PIPPER_SPOKEN_LOG; it is deleted first, so only this
        // test's speech is read back.
        Path spoken = Paths.get(System.getenv().getOrDefault("PIPPER_SPOKEN_LOG", "target/test-home/spoken.txt"));
        Files.deleteIfExists(spoken);
        start();
        actAt(300, "Pipper: Long projection");
        // check6 returns a future; waiting on it (up to 30 seconds) means the sentence has been
        // handed over before the file is read.
        pipper.hud.check6().get(30, TimeUnit.SECONDS);
        String text = Files.readString(spoken, StandardCharsets.UTF_8);
        // The sentence begins with the position (flat) and then the plan's contracts, entry, stop
        // and target from the long projection.
        assertTrue(text.startsWith("Flat. Long plan, 2 contracts from 5000.00. Stop 4998.00. Target 5004.00."), text);
        Files.deleteIfExists(spoken);
    }

    @Test
    void reachingAndLosingRiskNeutralIsSpokenOnceEach() throws Exception {
        Path spoken = Paths.get(System.getenv().getOrDefault("PIPPER_SPOKEN_LOG", "target/test-home/spoken.txt"));
        Files.deleteIfExists(spoken);
        start();
        pipper.settings.voiceAlerts = true;
        actAt(300, "Pipper: Long projection");
        // A print at 5000.00 and a market fill of 2 contracts open a position the plan's RN guide
        // applies to.
        host.ticket.print(5000.0, 1);
        host.ticket.market(true, 2);
        // Prints as Pipper hands them on behind the licence gate: past the RN guide at 5002.00 twice, then back under it.
        pipper.hud.onPrint(host.alias, 5002.25 / 0.25);
        pipper.hud.onPrint(host.alias, 5002.5 / 0.25);
        waitFor(() -> spokenLines(spoken).contains("Risk neutral."));
        // 5001.0 / 0.25 = 20004 is back under the guide, which should produce "Risk neutral lost."
        pipper.hud.onPrint(host.alias, 5001.0 / 0.25);
        waitFor(() -> spokenLines(spoken).contains("Risk neutral lost."));
        assertEquals(List.of("Risk neutral.", "Risk neutral lost."),
                spokenLines(spoken).stream().filter(l -> l.startsWith("Risk neutral") && !l.contains("order")).toList());
    }

    private static List<String> spokenLines(Path spoken) {
        try {
            // A missing or unreadable file gives an empty list, so waitFor keeps polling instead
            // of throwing.
            return Files.exists(spoken) ? Files.readAllLines(spoken, StandardCharsets.UTF_8) : List.of();
        } catch (java.io.IOException e) {
            return List.of();
        }
    }

    @Test
    void anOrderTicketFillReachesPipperAsAPosition() throws Exception {
        start();
        host.ticket.print(5000.0, 1);
        host.ticket.market(true, 1);
        // A print at 5000.00 and a one-contract market buy show up as a long position in the Check
        // 6 sentence.
        assertTrue(pipper.hud.check6Sentence().startsWith("Long 1 in ESZ6.CME."), pipper.hud.check6Sentence());
        host.ticket.place(false, velox.api.layer1.data.OrderType.STP, 4999.0, 1);
        // A print at 4998.75, below the 4999.00 sell stop, fills it, so the sentence then starts
        // with "Flat."
        host.ticket.print(4998.75, 1);
        assertTrue(pipper.hud.check6Sentence().startsWith("Flat."), pipper.hud.check6Sentence());
    }
}

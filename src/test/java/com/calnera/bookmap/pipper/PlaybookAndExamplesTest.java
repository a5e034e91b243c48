/*
 * Tests that drive the playbook window and the chart-example save card inside a visible host
 * frame, the way a user would. Each test opens windows, finds components by name or button text,
 * clicks them, then polls Pipper's stores until the change shows. waitFor runs a lookup on the
 * event thread every 100 ms for up to 15 seconds and returns the first non-null result; this is
 * how the tests wait for dialogs and background saves. The settings and trade log outlive a test,
 * so names are made unique with System.nanoTime, and close resets the settings a test changed
 * before it disposes every window.
 */
package com.calnera.bookmap.pipper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.bookmap.pipper.capture.SettingsCaptureHost;
import com.calnera.bookmap.pipper.examples.CategoryStore;
import com.calnera.bookmap.pipper.examples.ExampleStore;
import com.calnera.bookmap.pipper.playbook.Checklists;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import velox.standin.StandInHost;

/** The playbook and chart examples, through Pipper in the stand-in host. */
class PlaybookAndExamplesTest {
    private StandInHost host;

    @AfterEach
    void close() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            if (host != null) {
                // The settings this test changed go back to their defaults before the close saves them.
                Pipper.PipperSettings defaults = new Pipper.PipperSettings();
                Pipper pipper = (Pipper) host.addon;
                pipper.settings.setupTypes = defaults.setupTypes;
                pipper.settings.captureShots = defaults.captureShots;
                pipper.settings.playbookModes = defaults.playbookModes;
                pipper.settings.playbookBounds = defaults.playbookBounds;
            }
            // Disposes every window, including dialogs and choosers a test left open.
            for (Window w : Window.getWindows()) w.dispose();
        });
    }

    private Pipper start() throws Exception {
        AtomicReference<StandInHost> ref = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                ref.set(new StandInHost(Pipper.class.getName(), "ESZ6.CME", 0.25, 50));
                // The frame is shown because find collects only components that are showing.
                ref.get().frame.setVisible(true);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        host = ref.get();
        return (Pipper) host.addon;
    }

    /**
     * Each probe runs on the event thread, the thread that changes Swing state. A probe that
     * throws fails at once through the wrapped exception. A timeout gives null, so callers assert
     * non-null and do not get an exception.
     */
    private static <T> T waitFor(Callable<T> found) throws Exception {
        for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            AtomicReference<T> got = new AtomicReference<>();
            SwingUtilities.invokeAndWait(() -> {
                try {
                    got.set(found.call());
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            if (got.get() != null) return got.get();
        }
        return null;
    }

    /**
     * Searches showing windows only, and only showing components inside them. A null name accepts
     * any component of the type; otherwise a component matches by its name or, for a button, by
     * its text.
     */
    private static <T extends Component> List<T> find(Class<T> type, String name) {
        List<T> found = new ArrayList<>();
        for (Window w : Window.getWindows()) if (w.isShowing()) find(w, type, name, found);
        return found;
    }

    private static <T extends Component> void find(Container root, Class<T> type, String name, List<T> into) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && c.isShowing() && (name == null || name.equals(c.getName())
                    || c instanceof AbstractButton b && name.equals(b.getText()))) into.add(type.cast(c));
            if (c instanceof Container k) find(k, type, name, into);
        }
    }

    /** The field after the card's "Tags:" label. */
    private static JTextField tagsField() {
        // Uses the first container named pipper.examples.editor; the cast fails if the component
        // after the label is not a text field.
        Container editor = find(Container.class, "pipper.examples.editor").get(0);
        Component[] row = editor.getComponents();
        for (int i = 0; i < row.length - 1; i++) {
            if (row[i] instanceof javax.swing.JLabel l && "Tags:".equals(l.getText())) return (JTextField) row[i + 1];
        }
        throw new AssertionError("no tags field");
    }

    @Test
    void playbookCaptionEditedInItsWindowIsSaved() throws Exception {
        Pipper pipper = start();
        // Two setup types joined by |; the caption is later looked up under Breakout.
        pipper.settings.setupTypes = "Breakout|Fade";
        SwingUtilities.invokeAndWait(pipper::openPlaybook);
        JTextComponent caption = waitFor(() -> find(JTextComponent.class, "pipper.playbook.caption").stream()
                .findFirst().orElse(null));
        String text = "Wait for the retest " + System.nanoTime();
        SwingUtilities.invokeAndWait(() -> {
            caption.setText(text);
            Window window = SwingUtilities.getWindowAncestor(caption);
            // A WINDOW_CLOSING event, unlike dispose, runs the window's closing listeners, and the
            // test expects these to save the caption.
            window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
        });
        // Polls until Breakout's checklist holds exactly this text; the nanoTime suffix keeps a
        // caption from an earlier run from matching.
        Checklists.Checklist saved = waitFor(() -> {
            Checklists.Checklist c = pipper.playbook.playbook().findBySetup("Breakout");
            return c != null && text.equals(c.caption) ? c : null;
        });
        assertNotNull(saved, "the caption was saved");
    }

    /** Opens the Playbook window on {@code setup} and queues a click of its button (by name or text): it may ask. */
    private void click(Pipper pipper, String setup, String button) throws Exception {
        pipper.settings.setupTypes = setup;
        SwingUtilities.invokeAndWait(pipper::openPlaybook);
        // The wait only confirms that the button exists. The click is queued with invokeLater
        // because it may open a modal dialog, which would block an invokeAndWait caller until it
        // closed.
        waitFor(() -> find(AbstractButton.class, button).stream().findFirst().orElse(null));
        SwingUtilities.invokeLater(() -> find(AbstractButton.class, button).get(0).doClick());
    }

    @Test
    void playbookResultsCountTheTickedModesKeptAfterARestart() throws Exception {
        Pipper pipper = start();
        String setup = "Opening drive " + System.nanoTime();
        // A fixed date in 2099, in the market zone, so all the rows go into one day file through
        // dayOf.
        long exitMs = java.time.LocalDate.of(2099, 1, 5).atTime(15, 0).atZone(TradeLogStore.MARKET_ZONE)
                .toInstant().toEpochMilli();
        List<String> ids = new ArrayList<>();
        try {
            // Each string closes the mode value and adds a pnl, so the three rows are live +100,
            // sim −50 and sim +100; the closing quote and brace come from the concatenation.
            for (String trade : new String[] {"live\",\"pnl\":100", "sim\",\"pnl\":-50", "sim\",\"pnl\":100"}) {
                ids.add("pb-" + System.nanoTime());
                pipper.tradeLog.append(TradeLogStore.dayOf(exitMs), "{\"record\":\"trade\",\"id\":\"" + ids.getLast()
                        + "\",\"source\":\"hand\",\"symbol\":\"ESZ6.CME\",\"side\":\"long\",\"qty\":1,\"setup\":\""
                        + setup + "\",\"exitMs\":" + exitMs + ",\"pointValue\":50,\"mode\":\"" + trade + "}");
            }
            // Ticks mode 1 and then unticks mode 0, leaving Sim alone: the two sim trades give 1
            // win of 2, which is 50.0%, and −50 + 100 = +$50.00.
            click(pipper, setup, "pipper.playbook.mode.1");
            SwingUtilities.invokeAndWait(() -> find(AbstractButton.class, "pipper.playbook.mode.0").get(0).doClick());
            assertNotNull(waitFor(() -> find(javax.swing.JLabel.class, null).stream().anyMatch(l -> String.valueOf(
                    l.getText()).contains("All dates \u00b7 Sim \u00b7 Gross P&L: 2 trades \u00b7 win rate 50.0% (1 of 2)"
                    + " \u00b7 +$50.00")) ? Boolean.TRUE : null), "Sim alone: two trades");
            // Read back from disk, "010" holds one flag per mode in index order, with only mode 1
            // set.
            pipper.saveSettings().get();
            assertEquals("010", Pipper.loadSettings(Pipper.SETTINGS_FILE).playbookModes);
        } finally {
            // Removes the rows from disk and reloads the trade log, so later tests do not see
            // them.
            TestRows.remove(ids);
            pipper.tradeLog.load();
        }
    }

    @Test
    void playbookImageAddedFromAFileIsSaved() throws Exception {
        Pipper pipper = start();
        String setup = "Opening drive " + System.nanoTime();
        assertTrue(Files.isRegularFile(addImage(pipper, setup)), "the copy is saved");
    }

    /** Add image… with a 64×48 PNG: the setup's image once saved. */
    private Path addImage(Pipper pipper, String setup) throws Exception {
        // A blank 64×48 RGB PNG in a temp file is all the copy needs.
        Path png = Files.createTempFile("pick", ".png");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", png.toFile());
        click(pipper, setup, "Add image\u2026");
        // The chooser is the one opened by the queued click, found among the showing components.
        JFileChooser chooser = waitFor(() -> find(JFileChooser.class, null).stream().findFirst().orElse(null));
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(png.toFile());
            chooser.approveSelection();
        });
        String image = waitFor(() -> {
            Checklists.Checklist c = pipper.playbook.playbook().findBySetup(setup);
            return c == null ? null : c.image;
        });
        assertNotNull(image, "the image was saved");
        // The stored image must be a copy in the playbook folder under the capture root, not the
        // temp file that was picked.
        assertEquals(Path.of(SettingsCaptureHost.rootOf(pipper.settings), "playbook"), Path.of(image).getParent());
        return Path.of(image);
    }

    @Test
    void playbookImageRemovedGoesToRecentlyDeleted() throws Exception {
        Pipper pipper = start();
        // With the HUD closed, its launcher shows the camera's notes.
        SwingUtilities.invokeAndWait(() -> pipper.hud.infoFrame.dispatchEvent(
                new WindowEvent(pipper.hud.infoFrame, WindowEvent.WINDOW_CLOSING)));
        String setup = "Opening drive " + System.nanoTime();
        Path image = addImage(pipper, setup);
        click(pipper, setup, "Remove image");
        // The removal asks for confirmation first; its OK button is found by its text.
        AbstractButton ok = waitFor(() -> find(AbstractButton.class, "OK").stream().findFirst().orElse(null));
        SwingUtilities.invokeAndWait(ok::doClick);
        // The bin lists the entry under the path the image had before it was removed.
        assertNotNull(waitFor(() -> pipper.screenshots.bin.currentItems().stream()
                .anyMatch(e -> e.originalPath.equals(image.toString())) ? Boolean.TRUE : null), "listed in Recently deleted");
        assertTrue(!Files.exists(image));
        // The camera's selector is expected to show this note once the removal is done.
        assertNotNull(waitFor(() -> pipper.screenshots.camera().getSelector().getText()
                .equals("Unused Playbook image moved to Recently deleted") ? Boolean.TRUE : null), "the note shows");
    }

    @Test
    void playbookWindowOpensWhereItWasLeftAfterARestart() throws Exception {
        Pipper pipper = start();
        Rectangle left = new Rectangle(150, 160, 700, 600);
        SwingUtilities.invokeAndWait(pipper::openPlaybook);
        // The window's new bounds are expected to reach settings.playbookBounds as "x,y,w,h"; this
        // is polled because the update may come later.
        SwingUtilities.invokeAndWait(() -> pipper.playbook.window().setBounds(left));
        waitFor(() -> pipper.settings.playbookBounds.equals("150,160,700,600") ? Boolean.TRUE : null);
        pipper.saveSettings().get();
        // A second start builds a new host and Pipper, and the host field now points at it, so
        // close resets that instance. The first instance's bounds are cleared, so the reopened
        // window's bounds are left to come from the saved file.
        Pipper again = start();
        pipper.settings.playbookBounds = "";
        SwingUtilities.invokeAndWait(again::openPlaybook);
        assertEquals(left, waitFor(() -> again.playbook.window()).getBounds());
    }

    @Test
    void setupTypeAddedReachesTheHudTradeCard() throws Exception {
        Pipper pipper = start();
        String id = "card-" + System.nanoTime();
        // Exit set on 2099-01-03 in the market zone, in a day file of its own.
        long exitMs = java.time.LocalDate.of(2099, 1, 3).atTime(15, 0).atZone(TradeLogStore.MARKET_ZONE)
                .toInstant().toEpochMilli();
        try {
            pipper.tradeLog.append(TradeLogStore.dayOf(exitMs), "{\"record\":\"trade\",\"id\":\"" + id
                    + "\",\"symbol\":\"ESZ6.CME\",\"side\":\"long\",\"qty\":1,\"exitMs\":" + exitMs + "}");
            // Appending a closed trade is expected to bring up the HUD's trade card.
            assertNotNull(waitFor(() -> pipper.hud.tradeCard.isVisible() ? Boolean.TRUE : null), "the card shows");
            // Replacing the setup list must reach the card's combo, whose first item becomes the
            // new setup.
            SwingUtilities.invokeAndWait(() -> pipper.playbookArea.setSetups(List.of("VWAP Pullback")));
            assertEquals("VWAP Pullback", pipper.hud.tradeCard.getSetupCombo().getItemAt(0));
        } finally {
            TestRows.remove(new ArrayList<>(List.of(id)));
            pipper.tradeLog.load();
        }
    }

    @Test
    void exampleIsSavedWithItsCategoryAndItsTagsTidied() throws Exception {
        Pipper pipper = start();
        // close resets captureShots afterwards.
        pipper.settings.captureShots = true;
        pipper.settings.captureFolder = "";
        // The category is added on the settings window's Trade Log page.
        String name = "Opening drive " + System.nanoTime();
        SwingUtilities.invokeAndWait(() -> pipper.showSettings("Trade Log"));
        SwingUtilities.invokeAndWait(() -> {
            JTextField field = find(JTextField.class, "pipper.settings.exampleCategories.name").get(0);
            field.setText(name);
            Container card = field.getParent();
            List<AbstractButton> add = new ArrayList<>();
            // Climbs from the field's parent until a container holds an "Add" button, so the Add
            // beside this field is clicked and not one from another section.
            while (add.isEmpty() && card != null) {
                find(card, AbstractButton.class, "Add", add);
                card = card.getParent();
            }
            add.get(0).doClick();
        });
        // A new CategoryStore on the same file, so the check is of what was written.
        CategoryStore.Category category = new CategoryStore(Examples.CATEGORIES).getActiveCategories().stream()
                .filter(c -> c.name.equals(name)).findFirst().orElse(null);
        assertNotNull(category, "the category was added");
        List<String> status = new ArrayList<>();
        // The status messages from takeExample are added to the failure messages below.
        SwingUtilities.invokeAndWait(() -> pipper.examples.manager.takeExample("ESZ6.CME", host.frame, status::add));

        // The save card is expected to list each active category as a button named by its id.
        AbstractButton tick = waitFor(() -> find(AbstractButton.class, "pipper.examples.category." + category.id)
                .stream().findFirst().orElse(null));
        assertNotNull(tick, "the save card lists the category; status: " + status);
        SwingUtilities.invokeAndWait(() -> {
            tick.doClick();
            // A harmless slip: a repeated tag and stray commas.
            tagsField().setText(" retest, retest,, trend ");
            // Takes the first showing button with the text "Save".
            find(AbstractButton.class, "Save").get(0).doClick();
        });

        // A new ExampleStore reads the saved records; the match needs both this category and the
        // "trend" tag.
        ExampleStore.ExampleRecord saved = waitFor(() -> new ExampleStore(Examples.EXAMPLES).getAll().stream()
                .filter(r -> r.categories.contains(category.id) && r.tags.contains("trend")).findFirst().orElse(null));
        assertNotNull(saved, "the example was saved; status: " + status);
        // Tags are trimmed, with empty ones and repeats dropped in first-seen order, so " retest,
        // retest,, trend " becomes [retest, trend].
        assertEquals(List.of("retest", "trend"), saved.tags);
        // The example's image must exist as a file at the saved path.
        assertTrue(java.nio.file.Files.isRegularFile(java.nio.file.Path.of(saved.path)));
    }
}

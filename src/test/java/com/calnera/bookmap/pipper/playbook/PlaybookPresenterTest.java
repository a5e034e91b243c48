/*
 * Exercises PlaybookPresenter against stub hosts. The tests cover three cases: opening the
 * playbook window on a setup shows that setup's definition, ticking a checklist row passes the
 * answer to the caller, and removing a setup rewrites the shared list. The presenter() helper
 * builds the presenter with a SetupHost backed by the mutable setups list and a Host rooted in the
 * JUnit temp folder. It keeps the presenter in a field so the after-each hook can close it on the
 * Swing thread. UI work runs through invokeAndWait, so each assertion sees the finished state.
 */
package com.calnera.bookmap.pipper.playbook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.bookmap.pipper.fees.NetPnlCalculator;
import com.calnera.bookmap.pipper.journal2.SetupTypeEditor;
import com.calnera.bookmap.pipper.ui.SettingsPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Window;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlaybookPresenterTest {

    @TempDir
    Path dir;

    /**
     * Mutable copy, because setSetups clears and refills it and the removal test reads it back.
     */
    private final List<String> setups = new ArrayList<>(List.of("Breakout", "Fade"));
    private PlaybookPresenter presenter;

    private PlaybookPresenter presenter() {
        // Only Breakout has a definition; normalizeName and translate return text unchanged, so
        // assertions can match the raw strings.
        SetupTypeEditor.SetupHost setupHost = new SetupTypeEditor.SetupHost() {
            @Override public List<String> getSetups() { return setups; }
            @Override public Map<String, String> getDefinitions() {
                return Map.of("Breakout", "Break of the opening range with volume.");
            }
            @Override public String normalizeName(String raw) { return raw; }
            @Override public void setSetups(List<String> names) {
                setups.clear();
                setups.addAll(names);
            }
            @Override public Component getDialogOwner(Component anchor) { return null; }
            @Override public String translate(String text) { return text; }
            @Override public void registerEditor(javax.swing.text.JTextComponent editor) { }
        };
        // The host returns fixed values: font size 12, gross P&L basis, no open windows and a null
        // file chooser; the second constructor argument is a playbook.jsonl path in the temp
        // folder.
        presenter = new PlaybookPresenter(new PlaybookPresenter.Host() {
            @Override public SetupTypeEditor.SetupHost setupHost() { return setupHost; }
            @Override public int fontSize() { return 12; }
            @Override public String title() { return "Playbook"; }
            @Override public void persist(String setId) { }
            @Override public void restoreBounds(Window w, Rectangle r, Consumer<Rectangle> c) { }
            @Override public List<Window> openWindows() { return List.of(); }
            @Override public String translate(String message) { return message; }
            @Override public SettingsPanel settingsPanel(Font font) { return new SettingsPanel(); }
            @Override public Path playbookDir() { return dir; }
            @Override public JFileChooser fileChooser() { return null; }
            @Override public NetPnlCalculator.PnlBasis pnlBasis() {
                return NetPnlCalculator.PnlBasis.GROSS;
            }
        }, dir.resolve("playbook.jsonl"));
        return presenter;
    }

    @AfterEach
    void close() throws Exception {
        // Skips closing when no presenter was built; otherwise closes it on the event dispatch
        // thread and waits for that to finish.
        if (presenter != null) SwingUtilities.invokeAndWait(presenter::close);
    }

    /**
     * Collects every component of the given type under root, depth first, into the supplied list
     * and returns that same list.
     */
    private static <T> List<T> find(Container root, Class<T> type, List<T> into) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) into.add(type.cast(c));
            if (c instanceof Container) find((Container) c, type, into);
        }
        return into;
    }

    @Test
    void playbookWindowOpensOnTheSetupWithItsDefinition() throws Exception {
        presenter();
        // The window is inspected in a second invokeAndWait, which runs only after this task has
        // finished.
        SwingUtilities.invokeAndWait(() -> presenter.showSetup("Breakout"));
        SwingUtilities.invokeAndWait(() -> {
            JDialog dialog = (JDialog) presenter.window();
            assertTrue(dialog.isShowing());
            // Searches the toString of every component in the content pane for part of the
            // Breakout definition.
            assertTrue(find(dialog.getContentPane(), javax.swing.JComponent.class, new ArrayList<>())
                    .stream().anyMatch(c -> c.toString().contains("Break of the opening range")));
        });
    }

    @Test
    void tickingAChecklistRowSavesTheAnswerOnTheTrade() throws Exception {
        presenter();
        // One checklist for Breakout with the single item k1; the error callback ignores failures.
        presenter.store().save(Checklists.empty().withChecklist(new Checklists.Checklist("c1",
                "Breakout", null, 1, List.of(new Checklists.ChecklistItem("k1", "Volume rising")))),
                error -> { });
        // The store is shut down before the panel is created, and the panel is then expected to
        // show the saved checklist's check box.
        presenter.store().shutdown();
        List<String> saved = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            // The second argument receives each answer as a string that
            // ChecklistEvaluator.findAnswer can read back; here the strings are collected into
            // saved.
            ChecklistPanel panel = presenter.createPanel(() -> null, saved::add,
                    ChecklistPanel.buildColors(Color.WHITE, Color.GRAY, Color.WHITE, Color.GRAY),
                    new Font(Font.DIALOG, Font.PLAIN, 12));
            panel.update("Breakout", "t1", null);
            find(panel, JCheckBox.class, new ArrayList<>()).get(0).doClick();
        });
        // Clicking the first check box is the only user action, so exactly one answer is expected.
        assertEquals(1, saved.size());
        assertTrue(ChecklistEvaluator.findAnswer(saved.get(0), "Breakout", null).ticks.get(0).ticked);
    }

    @Test
    void removeSetupDropsItFromTheList() {
        // A null second argument is accepted; the host's setSetups leaves only Breakout in the
        // list.
        presenter().removeSetup("Fade", null);
        assertEquals(List.of("Breakout"), setups);
    }
}

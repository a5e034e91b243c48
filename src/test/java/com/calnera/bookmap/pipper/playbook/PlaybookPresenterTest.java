package com.calnera.bookmap.pipper.playbook;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calnera.bookmap.pipper.fees.NetPnlCalculator;
import com.calnera.bookmap.pipper.journal2.SetupTypeEditor;
import com.calnera.bookmap.pipper.ui.SettingsPanel;

import java.awt.Component;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Window;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.JFileChooser;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlaybookPresenterTest {

    @TempDir
    Path dir;

    @Test
    void removeSetupDropsItFromTheList() {
        List<String> setups = new ArrayList<>(List.of("Breakout", "Fade"));
        SetupTypeEditor.SetupHost setupHost = new SetupTypeEditor.SetupHost() {
            @Override public List<String> getSetups() { return setups; }
            @Override public Map<String, String> getDefinitions() { return Map.of(); }
            @Override public String normalizeName(String raw) { return raw; }
            @Override public void setSetups(List<String> names) {
                setups.clear();
                setups.addAll(names);
            }
            @Override public Component getDialogOwner(Component anchor) { return null; }
            @Override public String translate(String text) { return text; }
            @Override public void registerEditor(javax.swing.text.JTextComponent editor) { }
        };
        PlaybookPresenter presenter = new PlaybookPresenter(new PlaybookPresenter.Host() {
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
        presenter.removeSetup("Fade", null);
        assertEquals(List.of("Breakout"), setups);
        presenter.close();
    }
}

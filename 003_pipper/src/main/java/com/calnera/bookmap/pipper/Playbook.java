package com.calnera.bookmap.pipper;

import com.calnera.bookmap.pipper.analytics.chart.TradeSummary;
import com.calnera.bookmap.pipper.capture.CaptureManager;
import com.calnera.bookmap.pipper.capture.SettingsCaptureHost;
import com.calnera.bookmap.pipper.examples.ExampleManager;
import com.calnera.bookmap.pipper.fees.NetPnlCalculator;
import com.calnera.bookmap.pipper.imageedit.ImageCopies;
import com.calnera.bookmap.pipper.journal2.SetupTypeEditor;
import com.calnera.bookmap.pipper.playbook.FlagTriple;
import com.calnera.bookmap.pipper.playbook.PlaybookButton;
import com.calnera.bookmap.pipper.playbook.PlaybookPresenter;
import com.calnera.bookmap.pipper.playbook.PlaybookStore;
import com.calnera.bookmap.pipper.playbook.SetupStorage;
import com.calnera.bookmap.pipper.screenshot.RecycleBin;
import com.calnera.bookmap.pipper.ui.SettingsPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * The playbook's host: setup types and their definitions live in the settings ({@code setupTypes},
 * {@code setupdef.<name>}), the playbook file beside them; the presenter is the setup editor's
 * actions.
 */
final class Playbook implements PlaybookPresenter.Host, SetupTypeEditor.SetupHost {

    private final Pipper pipper;
    final PlaybookPresenter presenter;

    Playbook(Pipper pipper) {
        this.pipper = pipper;
        presenter = new PlaybookPresenter(this, PlaybookStore.PLAYBOOK_PATH);
        pipper.screenshots.addRecordHandler(() -> presenter.store().recordHandler());
        pipper.tradeLogWindow.addMenuAction("Playbook\u2026", this::open);
    }

    /** Opens the Playbook window on the first setup. */
    void open() {
        List<String> setups = getSetups();
        presenter.showSetup(setups.isEmpty() ? null : setups.get(0));
    }

    /** The setup list editor of the Trade Log settings page. */
    Component setupEditor() {
        return SetupTypeEditor.createEditor(this, pipper::saveSettings);
    }

    /** The HUD header's book button. */
    PlaybookButton button(Color headerBackground) {
        return new PlaybookButton(headerBackground, this::open, this::translate);
    }

    void close() {
        presenter.close();
    }

    // ===================== SetupHost =====================

    @Override public List<String> getSetups() {
        return SetupStorage.readSetupTypes(properties(), new ArrayList<>());
    }

    private java.util.Properties properties() {
        java.util.Properties p = new java.util.Properties();
        p.setProperty("setupTypes", pipper.settings.setupTypes);
        return p;
    }

    @Override public Map<String, String> getDefinitions() {
        return pipper.settings.setupdef;
    }

    @Override public String normalizeName(String raw) {
        return SetupStorage.cleanField(raw);
    }

    @Override public void setSetups(List<String> names) {
        pipper.settings.setupTypes = String.join("|", names);
        pipper.saveSettings();
        presenter.refreshHud();
        if (pipper.hud.tradeCard != null) pipper.hud.tradeCard.refresh();
    }

    @Override public Component getDialogOwner(Component anchor) {
        return anchor == null ? null : SwingUtilities.getWindowAncestor(anchor);
    }

    @Override public String translate(String text) {
        return text;
    }

    @Override public void registerEditor(JTextComponent editor) {
    }

    @Override public SetupTypeEditor.SetupActions getSetupActions() {
        return presenter;
    }

    // ===================== PlaybookPresenter.Host =====================

    @Override public SetupTypeEditor.SetupHost setupHost() {
        return this;
    }

    @Override public int fontSize() {
        return 12;
    }

    @Override public String title() {
        return "Pipper \u2014 Playbook";
    }

    /** The playbook's setup list changed: the settings are saved. */
    @Override public void persist(String setId) {
        pipper.saveSettings();
    }

    @Override public void restoreBounds(Window window, Rectangle remembered, Consumer<Rectangle> remember) {
        Hud.place(window, remembered, remember);
        pipper.hud.keepOnTop(window);
    }

    /** The window's bounds, kept in the settings as the Plan Setup window's are. */
    @Override public String playbookBounds() {
        return pipper.settings.playbookBounds;
    }

    @Override public void savePlaybookBounds(String bounds) {
        pipper.settings.playbookBounds = bounds;
        pipper.saveSettings();
    }

    @Override public List<Window> openWindows() {
        return Arrays.asList(Window.getWindows());
    }

    @Override public SettingsPanel settingsPanel(Font font) {
        return new SettingsPanel();
    }

    /** The setup images are managed copies in the screenshots folder ({@code playbook}), as examples are. */
    @Override public Path playbookDir() {
        return Paths.get(SettingsCaptureHost.rootOf(pipper.settings));
    }

    @Override public JFileChooser fileChooser() {
        return new JFileChooser();
    }

    @Override public NetPnlCalculator.PnlBasis pnlBasis() {
        return NetPnlCalculator.PnlBasis.GROSS;
    }

    /** The recorded trades, for each setup's results line. */
    @Override public List<TradeSummary> trades() {
        return pipper.tradeLog.summaries();
    }

    /** The Results' Live/Sim/Replay ticks, kept in the settings ("100": Live alone). */
    @Override public String defaultQuantity() {
        return pipper.settings.playbookModes;
    }

    @Override public void setQuantity(String value) {
        pipper.settings.playbookModes = value;
        pipper.saveSettings();
    }

    /** The trades of the ticked modes, as the Trade Log's Stats picks them with its Show boxes. */
    @Override public List<TradeSummary> tradesFor(FlagTriple flags) {
        List<Map<String, String>> rows = pipper.tradeLog.trades();
        List<TradeSummary> all = pipper.tradeLog.summaries();
        List<TradeSummary> picked = new ArrayList<>();
        for (int i = 0; i < Math.min(rows.size(), all.size()); i++) {
            if (TradeLogWindow.shows(flags.first, flags.second, flags.third, TradeLogStore.mode(rows.get(i)))) {
                picked.add(all.get(i));
            }
        }
        return picked;
    }

    /** The ticked modes, named as the Trade Log names its Show boxes ("Live, Sim and Replay"). */
    @Override public String modeFor(FlagTriple flags) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 3; i++) if (flags.get(i)) names.add(modes()[i]);
        return TradeLogWindow.named(names);
    }

    /** A setup's image opens in the screenshot viewer. */
    @Override public void showImage(Component parent, String id, String title, Path image) {
        pipper.screenshots.openScreenshot(parent, title, null, image);
    }

    /** A picked image file is admitted as the setup images' own import does. */
    @Override public CaptureManager.EditableImageCopy admitImage(Path source) throws IOException {
        return ImageCopies.openSource(source);
    }

    /** A removed image's managed copy goes to Recently deleted, with the screenshots' removed images. */
    @Override public void cleanupManaged(String imageId, Consumer<String> completion) {
        SwingUtilities.invokeLater(() -> {
            RecycleBin bin = pipper.screenshots.bin;
            try {
                bin.runChange(bin.beginMove(Path.of(imageId), bin.getListener()), bin.getExecutor(),
                        status -> completion.accept(status.ok ? null : status.message));
            } catch (RuntimeException notReady) {
                completion.accept("its saved links could not be checked");
            }
        });
    }

    /** The presenter's messages show beside the camera, as Pipper's other notes do. */
    @Override public void reportMessage(String message) {
        pipper.screenshots.showStatus(message);
    }

    @Override public ExampleManager examples() {
        return pipper.examples == null ? null : pipper.examples.manager;
    }
}

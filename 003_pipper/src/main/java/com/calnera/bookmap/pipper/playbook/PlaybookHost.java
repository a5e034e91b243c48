package com.calnera.bookmap.pipper.playbook;

import com.calnera.bookmap.pipper.Pipper;
import com.calnera.bookmap.pipper.analytics.chart.TradeSummary;
import com.calnera.bookmap.pipper.examples.ExampleManager;
import com.calnera.bookmap.pipper.fees.NetPnlCalculator;
import com.calnera.bookmap.pipper.journal2.SetupTypeEditor;
import com.calnera.bookmap.pipper.ui.SettingsPanel;

import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.JFileChooser;

/**
 * The Playbook's host in the add-on: setups come from the given setup host, trades from the
 * trade log by mode, and the window bounds are kept in the settings.
 */
public final class PlaybookHost implements PlaybookPresenter.Host {

    private final SetupTypeEditor.SetupHost setupHost;
    private final Supplier<Pipper.PipperSettings> settings;
    private final Function<FlagTriple, List<TradeSummary>> trades;
    private final ExampleManager examples;
    private final Supplier<NetPnlCalculator.PnlBasis> basis;

    /**
     * @param setupHost the setup list and definitions
     * @param settings  the live settings (window bounds)
     * @param trades    the trade log's trades for the chosen Live / Sim / Replay flags
     * @param examples  the Examples library, or null
     * @param basis     the P&amp;L basis for the results line
     */
    public PlaybookHost(SetupTypeEditor.SetupHost setupHost, Supplier<Pipper.PipperSettings> settings,
                        Function<FlagTriple, List<TradeSummary>> trades, ExampleManager examples,
                        Supplier<NetPnlCalculator.PnlBasis> basis) {
        this.setupHost = setupHost;
        this.settings = settings;
        this.trades = trades;
        this.examples = examples;
        this.basis = basis;
    }

    @Override public SetupTypeEditor.SetupHost setupHost() { return setupHost; }
    @Override public int fontSize() { return 12; }
    @Override public String title() { return "Pipper — Playbook"; }
    @Override public void persist(String setId) { }
    @Override public List<Window> openWindows() { return Arrays.asList(Window.getWindows()); }
    @Override public String translate(String message) { return setupHost.translate(message); }
    @Override public SettingsPanel settingsPanel(Font font) { return new SettingsPanel(); }
    @Override public Path playbookDir() { return PlaybookStore.PLAYBOOK_PATH.getParent(); }
    @Override public JFileChooser fileChooser() { return new JFileChooser(); }
    @Override public NetPnlCalculator.PnlBasis pnlBasis() { return basis.get(); }
    @Override public List<TradeSummary> tradesFor(FlagTriple flags) { return trades.apply(flags); }
    @Override public ExampleManager examples() { return examples; }
    @Override public String playbookBounds() { return settings.get().playbookBounds; }
    @Override public void savePlaybookBounds(String bounds) { settings.get().playbookBounds = bounds; }

    /** Applies remembered bounds (or centres the window) and remembers each move and resize. */
    @Override
    public void restoreBounds(Window window, Rectangle remembered, Consumer<Rectangle> remember) {
        if (remembered != null && remembered.width > 0 && remembered.height > 0) {
            window.setBounds(remembered);
        } else {
            window.pack();
            window.setLocationRelativeTo(null);
        }
        window.addComponentListener(new ComponentAdapter() {
            @Override public void componentMoved(ComponentEvent e) { remember.accept(window.getBounds()); }
            @Override public void componentResized(ComponentEvent e) { remember.accept(window.getBounds()); }
        });
    }
}

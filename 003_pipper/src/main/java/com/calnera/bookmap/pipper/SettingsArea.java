/*
 * Builds the settings window's tabs and saves every change they make. The constructor loads the
 * fee profiles from the settings file and the markup properties from their own file. It then wires
 * the markup binding and the diagnostic log manager. The tabs themselves are built on the first
 * call to show. Each tab builder gets this object, or a lambda, as its host, and each setter
 * writes into the shared pipper.settings and calls pipper.saveSettings() straight away. Markup
 * writes go through a private single-thread writer, while fee profiles are queued through
 * pipper.saveSettingsUpdate after a plain settings save.
 */
package com.calnera.bookmap.pipper;

import com.calnera.bookmap.pipper.categories.CategoryFileStore;
import com.calnera.bookmap.pipper.categories.CategorySettings;
import com.calnera.bookmap.pipper.context.ContextMode;
import com.calnera.bookmap.pipper.context.ContextStore;
import com.calnera.bookmap.pipper.context.OpeningContextPanel;
import com.calnera.bookmap.pipper.context.StoreContextHost;
import com.calnera.bookmap.pipper.examples.ExampleCategoriesController;
import com.calnera.bookmap.pipper.fees.FeeProfile;
import com.calnera.bookmap.pipper.fees.FeeProfileProperties;
import com.calnera.bookmap.pipper.fees.FeeProfileRegistry;
import com.calnera.bookmap.pipper.fees.FeeResolver;
import com.calnera.bookmap.pipper.fees.FillTurnover;
import com.calnera.bookmap.pipper.fees.SettingsFile;
import com.calnera.bookmap.pipper.fees.TradeFee;
import com.calnera.bookmap.pipper.fees2.ContractSpec;
import com.calnera.bookmap.pipper.fees2.InstrumentSettingsPanel;
import com.calnera.bookmap.pipper.fees2.ResolvedInstrument;
import com.calnera.bookmap.pipper.help.SettingsHelp;
import com.calnera.bookmap.pipper.journal2.TradeLogPanels;
import com.calnera.bookmap.pipper.markup.MarkupSettingsBinding;
import com.calnera.bookmap.pipper.markup.MarkupSettingsPage;
import com.calnera.bookmap.pipper.markup2.EnumLookup;
import com.calnera.bookmap.pipper.matching.MatchingSettingsPanel;
import com.calnera.bookmap.pipper.plan.HoverTipsPanel;
import com.calnera.bookmap.pipper.plan.HudLauncher;
import com.calnera.bookmap.pipper.plan2.PlanPanel;
import com.calnera.bookmap.pipper.practicerecording.PracticeRecordingPanel;
import com.calnera.bookmap.pipper.support.DiagnosticLogManager;
import com.calnera.bookmap.pipper.support.DiagnosticsPanel;
import com.calnera.bookmap.pipper.ui.SettingsPanel;
import com.calnera.bookmap.pipper.ui.ThemeColors;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

/**
 * The settings window's content: each tab built from the existing builders, every change kept in
 * {@link Pipper.PipperSettings} and saved through {@link Pipper#saveSettings()}; the fee profiles
 * go into the same settings file, the markup colours and shapes into their own file beside it.
 */
final class SettingsArea implements PlanPanel.PanelHost, TradeLogPanels.PanelOptions, TradeLogPanels.PanelHost,
        InstrumentSettingsPanel.ProfileStore, DiagnosticsPanel.DiagnosticsPanelHost {

    /**
     * Sits beside the other data files in Pipper.DATA_DIR, and is read once by the field
     * initializer of markup below.
     */
    static final Path MARKUP_FILE = Pipper.DATA_DIR.resolve("markup.properties");

    /**
     * The owning instance: its settings object, save methods, windows and registries are shared
     * with every tab built here.
     */
    private final Pipper pipper;
    /** Fee profiles by product and asset class, as the fee table edits them; kept in the settings file. */
    final FeeProfileRegistry fees = new FeeProfileRegistry();
    /** The markup colours, switches and shapes ({@code markupColor*}, {@code markupShow*}, {@code markupGeo*}). */
    final Properties markup = load(MARKUP_FILE);
    /**
     * Holds the markup properties together with the saveMarkup and redrawMarkup callbacks, so that
     * markup edits both persist and repaint the chart.
     */
    private final MarkupSettingsBinding markupHost;
    /** Manual opening contexts entered in Settings › Trade Log. */
    final ContextStore contexts = new ContextStore(null);
    /**
     * The predicate passed in the constructor makes this manager treat logging as on while either
     * the diagnostic or the performance switch is set.
     */
    final DiagnosticLogManager diagnostics;
    /** File writes refuse the Swing thread, so they run here, one at a time. */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(r -> {
        // The named thread makes the markup file writes easy to pick out in a thread dump.
        Thread t = new Thread(r, "pipper-settings-files");
        // As a daemon thread, the writer does not keep the JVM alive at exit.
        t.setDaemon(true);
        return t;
    });
    /**
     * Flips to true on the first show, so the sections are added to the window exactly once and
     * not duplicated by later shows.
     */
    private boolean built;
    /** Pause Sim/Replay logging, with its notice of what the recording rows leave unsaved. */
    private PracticeRecordingPanel practice;

    /**
     * Field initializers run before this body, so the markup properties are already loaded when
     * the binding is created, and the fee registry already exists when it is filled.
     */
    SettingsArea(Pipper pipper) {
        this.pipper = pipper;
        // The settings file is read here only to pick out the fee profile keys; the other settings
        // values are held in pipper.settings.
        fees.replaceAll(FeeProfileProperties.read(load(Pipper.SETTINGS_FILE)));
        // The binding writes through saveMarkup and repaints through redrawMarkup, and it keeps
        // saved layouts in a separate markup-layouts.properties file.
        markupHost = new MarkupSettingsBinding(pipper.settings, markup, this::saveMarkup, this::redrawMarkup,
                Pipper.DATA_DIR.resolve("markup-layouts.properties").toFile());
        // Pushes the loaded markup values into their consumers before any settings tab exists.
        markupHost.refreshMarkup();
        // The first supplier is read at call time, so toggling either log switch later takes
        // effect without rebuilding the manager.
        diagnostics = new DiagnosticLogManager(Pipper.DATA_DIR, Pipper.DATA_DIR.resolve("pipper.log"), this,
                () -> pipper.settings.diagnosticLog || pipper.settings.perfLog, () -> false);
    }

    /**
     * A missing file gives an empty Properties, and on a read error any keys read before the
     * failure remain; neither case throws to the caller.
     */
    private static Properties load(Path file) {
        Properties p = new Properties();
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                p.load(in);
            } catch (Exception unreadable) {
                // start from the shipped values
            }
        }
        return p;
    }

    /** Shows the settings window on a tab, building its tabs the first time. */
    void show(String tab) {
        // The flag is set before build runs, so a build that throws part way is not run again on a
        // later show.
        if (!built) {
            built = true;
            build(pipper.settingsWindow);
        }
        // A null tab keeps whichever tab was selected last.
        pipper.settingsWindow.show(tab);
    }

    /**
     * Sections are stacked in the order they are added, so HUD gets two sections and Trade Log
     * three. The Visual and Tilt tabs receive none here. Any tab name that is not in
     * SettingsWindow.TABS makes addSection throw IllegalArgumentException.
     */
    private void build(SettingsWindow window) {
        Pipper.PipperSettings s = pipper.settings;
        SettingsPanel plan = SettingsPanel.createDefault();
        PlanPanel.create(plan, pipper.hud.planState(), this);
        window.addSection("Plan", plan);

        SettingsPanel live = SettingsPanel.createDefault();
        // The getter reads the live setting each time it is called, and the setter saves straight
        // away.
        MatchingSettingsPanel.addMatchingSetting(live, () -> s.matchingMethod, name -> {
            s.matchingMethod = name;
            pipper.saveSettings();
        });
        // The limits are stored as the text typed into the field, not as parsed numbers.
        addLossLimit(live, "Max loss per trade ($)", s.maxTradeLoss, v -> s.maxTradeLoss = v);
        addLossLimit(live, "Max daily loss ($)", s.maxDailyLoss, v -> s.maxDailyLoss = v);
        window.addSection("Live", live);

        SettingsPanel voice = SettingsPanel.createDefault();
        voice.addCheckBox("Enable voice alerts", s.voiceAlerts, "Automatic spoken alerts; Check 6 stays available.", on -> {
            s.voiceAlerts = on;
            pipper.saveSettings();
        });
        window.addSection("Voice", voice);

        // The tooltip function returns the key unchanged, so the tips appear untranslated.
        window.addSection("HUD", new HoverTipsPanel(ThemeColors.DEFAULT.background, 13, () -> s.hoverTips, on -> {
            s.hoverTips = on;
            pipper.saveSettings();
        }, tip -> tip));
        // Every launcher switch saves straight away through its own lambda.
        window.addSection("HUD", HudLauncher.createSettingsPanel(s.launcherEnabled, s.launcherShowOnEntry, s.launcherPulse,
                s.launcherColorSafe, s.launcherSize, 13, 700, on -> {
                    s.launcherEnabled = on;
                    pipper.saveSettings();
                }, on -> { s.launcherShowOnEntry = on; pipper.saveSettings(); },
                on -> { s.launcherPulse = on; pipper.saveSettings(); },
                on -> { s.launcherColorSafe = on; pipper.saveSettings(); }, size -> {
                    s.launcherSize = size;
                    pipper.saveSettings();
                    // The launcher may not have been created yet; in that case only the saved size
                    // changes, and no resize is made.
                    if (pipper.hud.launcher != null) pipper.hud.launcher.resize(size);
                }));

        window.addSection("Trade Log", TradeLogPanels.buildPage(this));
        // The refresh lambda reads the practice field when it runs rather than when it is created,
        // so it can point at the panel whose construction this same statement is finishing.
        practice = new PracticeRecordingPanel(pipper.liveTracker.practice, ThemeColors.DEFAULT.background, () -> 13,
                () -> s.simLogging, () -> s.replayLogging, () -> practice.refresh(), html -> html);
        window.addSection("Trade Log", practice);
        SettingsPanel custom = SettingsPanel.createDefault();
        custom.add(pipper.playbookArea.setupEditor());
        ExampleCategoriesController.create(custom, pipper.examples.manager.createPickerCallbacks());
        // The category store is created lazily and kept on pipper, so later users share this one
        // instance.
        if (pipper.categories == null) pipper.categories = new CategoryFileStore(CategoryFileStore.CATEGORY_FILE);
        CategorySettings.create(custom, pipper.categories);
        window.addSection("Trade Log", custom);

        SettingsPanel instruments = SettingsPanel.createDefault();
        InstrumentSettingsPanel.populatePanel(instruments, this);
        window.addSection("Instruments", instruments);

        SettingsPanel markupPage = SettingsPanel.createDefault();
        MarkupSettingsPage.buildMarkupSection(markupPage, markupHost);
        window.addSection("Trade Markup", markupPage);

        SettingsPanel diagnosticsPage = SettingsPanel.createDefault();
        DiagnosticsPanel.createPanel(diagnosticsPage, this);
        window.addSection("Diagnostics", diagnosticsPage);

        window.addSection("About", pipper.buildLicensePanel());
        // Runs after every section is in place, so the help covers the finished tab pane.
        SettingsHelp.install(window.tabs, pipper.guide::showHelp);
    }

    /** A dollar loss limit of the rule checks (empty: no limit), saved on Enter and when the field loses focus. */
    private void addLossLimit(SettingsPanel page, String label, String value, Consumer<String> set) {
        JTextField field = new JTextField(value, 8);
        Runnable save = () -> {
            set.accept(field.getText().trim());
            pipper.saveSettings();
        };
        field.addActionListener(e -> save.run());
        field.addFocusListener(new FocusAdapter() {
            @Override public void focusLost(FocusEvent e) { save.run(); }
        });
        page.addRow(label, field);
    }

    /** Saves the settings, then the markup file. */
    private void saveMarkup() {
        pipper.saveSettings();
        // The writer thread receives a copy, so edits made later on the Swing thread cannot change
        // the values while they are being written.
        Properties copy = new Properties();
        copy.putAll(markup);
        SettingsFile.SettingsUpdate update = new SettingsFile.SettingsUpdate(copy, List.of(), List.of("markup"));
        // Once finish has shut the writer down, the write is skipped; submitting to a shut-down
        // executor would throw RejectedExecutionException.
        if (!writer.isShutdown()) writer.submit(() -> new SettingsFile(MARKUP_FILE).save(update));
    }

    /** The shown trade's markup is laid out and drawn again with the new look and switches (once the chart markup has started). */
    private void redrawMarkup() {
        // Stays null until the chart markup has started, and in that case there is nothing to
        // redraw.
        ChartMarkup markup = pipper.markup;
        if (markup == null) return;
        String shown = markup.shownTrade();
        // Showing the same trade again repeats its layout and drawing. A plain redraw is used when
        // no trade is shown or when showTrade returns false.
        if (shown == null || !markup.showTrade(shown)) markup.redraw();
    }

    /**
     * A trade's fee from the saved fee profiles, for its contracts in and out: the alias's own type setting, else the
     * instrument saved for it (as the registry resolves the host's alias).
     */
    TradeFee fee(String alias, FillTurnover turnover) {
        // Finds the profile and where it came from, then FeeResolver turns that profile into a fee
        // for this turnover.
        FeeProfileRegistry.Resolution found = feeProfile(alias);
        return FeeResolver.resolve(found.getProfile(), found.getSource(), turnover);
    }

    /** The saved fee profile that applies to an alias, as {@link #fee} finds it. */
    FeeProfileRegistry.Resolution feeProfile(String alias) {
        // Resolves the alias with 0d as the second argument, so a host-known alias still yields an
        // instrument type and key.
        ResolvedInstrument instrument = pipper.instrumentRegistry.resolve(alias, 0d);
        // Holds the asset class that saveInstrument stored under this alias; when present, it
        // replaces the resolved instrument's own type.
        String savedClass = pipper.settings.instrumentClassById.get(alias);
        ContractSpec.AssetClass assetClass = savedClass == null ? instrument.getType()
                : EnumLookup.parse(ContractSpec.AssetClass.values(), savedClass, null);
        // The registry is keyed by the instrument's key when the resolved instrument has one, and
        // by the raw alias when it does not.
        return fees.resolve(instrument.getKey() == null ? alias : instrument.getKey().getKey(), assetClass);
    }

    /** Writes the fee profiles into the settings file, after the settings save queued before them. */
    private Future<?> saveFees() {
        // The values are written from a snapshot, so the caller may keep changing the registry
        // while the save is in flight.
        Properties values = new Properties();
        FeeProfileProperties.write(values, fees.snapshot());
        // This plain settings save is requested before the fee update, so the fee keys are applied
        // after it.
        pipper.saveSettings();
        // The returned Future is non-null on success, which is what saveFeeProfile and
        // applyAssetDefault check. The update carries the executionCost. prefix alongside the
        // written keys.
        return pipper.saveSettingsUpdate(new SettingsFile.SettingsUpdate(values, List.of(), List.of("executionCost.")));
    }

    void finish() {
        // Writes that were already queued still run, and saveMarkup's isShutdown check skips any
        // new ones.
        writer.shutdown();
    }

    // ===================== Plan Setup =====================

    @Override public Font getFont() { return null; }
    @Override public String getTooltip(String key) { return key; }
    @Override public void registerSpinner(JSpinner spinner) { }
    /**
     * Offers a single entry, which is why getSelectedIndex below is always 0.
     */
    @Override public String[] getComboItems() { return new String[] {"Auto (from chart)"}; }
    @Override public int getSelectedIndex() { return 0; }
    @Override public void registerCombo(JComboBox<String> combo) { }
    @Override public void unregisterCombo(JComboBox<String> combo) { }

    // ===================== Trade Log page =====================

    @Override public String getCompareMode() { return pipper.settings.statsCompareMode; }

    /**
     * The mode string is stored exactly as the Trade Log page passes it.
     */
    @Override public void setCompareMode(String m) {
        pipper.settings.statsCompareMode = m;
        pipper.saveSettings();
    }

    @Override public boolean isSavePractice() { return pipper.settings.simLogging; }

    /**
     * The practice panel is null until the tabs are built, so the refresh is skipped before the
     * first show.
     */
    @Override public void setSavePractice(boolean on) {
        pipper.settings.simLogging = on;
        pipper.saveSettings();
        if (practice != null) practice.refresh();
    }

    @Override public boolean isWatchAfterExit() { return pipper.settings.watchAfterExit; }
    @Override public void setWatchAfterExit(boolean on) { pipper.settings.watchAfterExit = on; pipper.saveSettings(); }
    @Override public boolean isPriceDataComplete() { return pipper.settings.priceDataComplete; }
    @Override public void setPriceDataComplete(boolean on) { pipper.settings.priceDataComplete = on; pipper.saveSettings(); }
    /**
     * Reports the combined size of the saved trade price data, as pipper.tradePaths reports it.
     */
    @Override public long getPriceDataBytes() { return pipper.tradePaths.totalSize(); }

    @Override public boolean isSaveReplay() { return pipper.settings.replayLogging; }

    /**
     * Keeps the practice panel in step, in the same way as setSavePractice.
     */
    @Override public void setSaveReplay(boolean on) {
        pipper.settings.replayLogging = on;
        pipper.saveSettings();
        if (practice != null) practice.refresh();
    }

    @Override public boolean isBehavioralAlerts() { return pipper.settings.behavioralAlerts; }
    /**
     * Each tilt setter saves straight away, and StatsArea reads these fields again on its next
     * refresh.
     */
    @Override public void setBehavioralAlerts(boolean on) { pipper.settings.behavioralAlerts = on; pipper.saveSettings(); }
    @Override public boolean isPostLossEnabled() { return pipper.settings.postLossEnabled; }
    @Override public void setPostLossEnabled(boolean on) { pipper.settings.postLossEnabled = on; pipper.saveSettings(); }
    @Override public int getPostLossMinutes() { return pipper.settings.postLossMinutes; }
    @Override public void setPostLossMinutes(int min) { pipper.settings.postLossMinutes = min; pipper.saveSettings(); }
    @Override public boolean isLossStreakEnabled() { return pipper.settings.lossStreakEnabled; }
    @Override public void setLossStreakEnabled(boolean on) { pipper.settings.lossStreakEnabled = on; pipper.saveSettings(); }
    @Override public int getLossStreakThreshold() { return pipper.settings.lossStreakThreshold; }
    @Override public void setLossStreakThreshold(int n) { pipper.settings.lossStreakThreshold = n; pipper.saveSettings(); }
    @Override public boolean isHighFrequencyEnabled() { return pipper.settings.highFrequencyEnabled; }
    @Override public void setHighFrequencyEnabled(boolean on) { pipper.settings.highFrequencyEnabled = on; pipper.saveSettings(); }
    @Override public int getHighFrequencyThreshold() { return pipper.settings.highFrequencyThreshold; }
    @Override public void setHighFrequencyThreshold(int n) { pipper.settings.highFrequencyThreshold = n; pipper.saveSettings(); }
    @Override public int getHighFrequencyWindow() { return pipper.settings.highFrequencyWindow; }
    @Override public void setHighFrequencyWindow(int min) { pipper.settings.highFrequencyWindow = min; pipper.saveSettings(); }

    @Override public void backUpTradeData() { pipper.backUpTradeData(); }
    /**
     * The settings frame is passed as the owner of the restore dialog.
     */
    @Override public void restoreTradeData() { pipper.restoreTradeData(pipper.settingsWindow.frame); }
    @Override public void clearAllTrades() { pipper.clearAllTradeData(); }
    @Override public void editAccountLabels() { pipper.editAccountLabels(); }

    @Override public void addContextRows(SettingsPanel page) {
        // ContextMode.valueOf throws IllegalArgumentException if the saved mode name is not a
        // constant. Choosing a mode stores its name() and saves.
        OpeningContextPanel.build(page, new StoreContextHost(contexts,
                ContextMode.valueOf(pipper.settings.openingContextMode), mode -> {
                    pipper.settings.openingContextMode = mode.name();
                    pipper.saveSettings();
                }, this::aliases, () -> { }));
    }

    private String[] aliases() {
        // The lock is held while the copy is made, so no other code holding the same lock can
        // change the collection during toArray.
        synchronized (pipper.aliases) {
            return pipper.aliases.toArray(new String[0]);
        }
    }

    @Override public JComponent shotsPanel() {
        // A new panel is built on every call, with this object supplying the screenshot settings.
        SettingsPanel shots = SettingsPanel.createDefault();
        TradeLogPanels.addScreenshotSection(shots, this);
        return shots;
    }

    @Override public String helpText(String base) { return base; }

    // ===================== Trade screenshots =====================

    @Override public Pipper.PipperSettings settings() { return pipper.settings; }
    @Override public String localize(String label) { return label; }
    @Override public void persistSettings() { pipper.saveSettings(); }
    @Override public void refreshShotOptions() { }
    @Override public void refreshShotState() { }
    @Override public void refreshCalendar() {
        // The review view may not exist yet, and in that case nothing is refreshed.
        if (pipper.review != null) pipper.review.refresh();
    }
    @Override public void bindTextField(JTextComponent field) { }
    @Override public JFileChooser newFileChooser(File dir) { return new JFileChooser(dir); }
    @Override public Component ownerWindow() { return pipper.settingsWindow.frame; }
    @Override public String defaultFolder() { return Pipper.DATA_DIR.resolve("screenshots").toString(); }
    /**
     * Any value other than "chart", null included, means the whole window is captured.
     */
    @Override public boolean isWholeWindowCapture() { return !"chart".equals(pipper.settings.captureArea); }
    @Override public JComponent wrapRow(String label, JComponent control) { return SettingsPanel.createRow(label, control); }

    // ===================== Instruments and fees =====================

    /** The host's instruments and the saved ones. */
    @Override public List<ContractSpec> getInstruments() { return pipper.instrumentRegistry.listInstruments(); }

    /**
     * The symbol keys four settings maps: class, description, rate and tag. feeProfile reads the
     * class back later, and the registry is updated before the save.
     */
    @Override public void saveInstrument(ContractSpec instrument) {
        String id = instrument.getSymbol();
        pipper.settings.instrumentClassById.put(id, instrument.getAssetClass().name());
        pipper.settings.instrumentDisplayById.put(id, instrument.getDescription());
        pipper.settings.instrumentPointValueById.put(id, instrument.getRate());
        pipper.settings.instrumentFamilyById.put(id, instrument.getTag());
        pipper.instrumentRegistry.putInstrument(instrument);
        pipper.saveSettings();
    }

    @Override public List<FeeProfile> getFeeProfiles() { return fees.snapshot(); }

    @Override public boolean saveFeeProfile(FeeProfile profile) {
        // A profile with no instrument id is treated as its asset class default; any other profile
        // belongs to that single instrument.
        boolean kept = profile.getInstrumentId() == null ? fees.putAssetClassProfile(profile)
                : fees.putInstrumentProfile(profile);
        // Returns true only when the registry kept the profile and the save was queued; the save
        // is not attempted if the registry refused it.
        return kept && saveFees() != null;
    }

    /** "Remove this fee": the product falls back to its asset class default. */
    @Override public boolean applyAssetDefault(String productSymbol) {
        // When no instrument profile was removed, this returns false and nothing is saved.
        return fees.removeInstrumentProfile(productSymbol) && saveFees() != null;
    }

    @Override public String describeSymbol(String productSymbol) { return productSymbol; }
    @Override public void bindInputField(JTextComponent field) { }
    @Override public Component getDialogOwner() { return pipper.settingsWindow.frame; }

    // ===================== Diagnostics =====================

    @Override public boolean isFileLoggingOn() { return pipper.settings.diagnosticLog; }
    @Override public boolean isPerfLoggingOn() { return pipper.settings.perfLog; }

    /** The switch is written to the log while the log is on: after turning it on, before turning it off. */
    @Override public void setFileLoggingOn(boolean on) {
        if (on) pipper.settings.diagnosticLog = true;
        // The manager's predicate reads diagnosticLog || perfLog at call time, so this line falls
        // inside whichever state keeps logging on.
        pipper.log("standardLogging=" + on + " (user toggled)");
        pipper.settings.diagnosticLog = on;
        pipper.saveSettings();
    }

    @Override public void setPerfLoggingOn(boolean on) {
        // The flag changes before the log line, which is the reverse of the order used in
        // setFileLoggingOn.
        pipper.settings.perfLog = on;
        pipper.log("perfLogging=" + on + " (user toggled)");
        pipper.saveSettings();
    }

    @Override public DiagnosticLogManager getLogManager() { return diagnostics; }
    @Override public Component getParentComponent() { return pipper.settingsWindow.frame; }
    @Override public String wrapTooltip(String text) { return text; }
    /**
     * An empty note means the diagnostics page shows no extra status.
     */
    @Override public String getStatusNote() { return ""; }
}

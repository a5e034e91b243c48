/*
 * Builds the Swing controls of the trade-log settings page and binds each control to a host
 * callback. buildPage stacks the recording checkboxes, the price-data picker, the host's
 * screenshot panel, the stats and data folds, and the host's context rows onto one SettingsPanel
 * in that order. Each PanelOptions control reads its starting value from a getter and reports user
 * changes through the matching setter, so the page keeps no state of its own. addScreenshotSection
 * works against a PanelHost instead: it writes fields of the host's settings object directly and
 * calls persistSettings after each change. The one background task is a daemon thread that
 * measures disk use and posts the caption back to the event thread.
 */
package com.calnera.bookmap.pipper.journal2;

import com.calnera.bookmap.pipper.Pipper;
import com.calnera.bookmap.pipper.analytics.chart.TiltDetector;
import com.calnera.bookmap.pipper.capture.ScreenshotFileNames;
import com.calnera.bookmap.pipper.ui.PlaceholderComboBox;
import com.calnera.bookmap.pipper.ui.SettingsPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.File;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * The Trade log view's settings page, built on the shared {@link SettingsPanel}.
 */
public final class TradeLogPanels {

    // Copy shared by the Stats options and Trade price data controls.
    public static final String STATS_CAPTURE_HELP = "How each trade's capture % is worked out. Full-size peak: what you banked, out of the most the whole position was up, before fees. Plan-adjusted: measured against your plan, shown only when each target had its own contract. A dash means the trade did not record what is needed.";
    /**
     * Serves as both the visible row label and the accessible name of the level picker.
     */
    public static final String PRICE_DATA_TITLE = "Trade price data";
    public static final String PRICE_SUMMARY_LABEL = "Summary";
    public static final String PRICE_COMPLETE_LABEL = "Complete";
    public static final String PRICE_DATA_HELP =
            "What is saved about the price while a trade is open. "
                    + "Summary: each new best price of the trade with the worst price before and after it, "
                    + "saved in the trade's row. Complete: the same, plus every price change in its own "
                    + "encrypted file on this computer. A change applies to trades opened after it.";

    /**
     * Holds only static builders and nested interfaces, so it is never instantiated.
     */
    private TradeLogPanels() {}

    /**
     * Build the Trade log view's settings page: Recording, the host's screenshot
     * panel, Stats options, Your data, and the host's session and
     * opening-context rows.
     */
    public static JComponent buildPage(final PanelOptions o) {
        // The order of the calls below is the order the sections are added to the page.
        final SettingsPanel page = SettingsPanel.createDefault();
        addRecordingSection(page, o);
        // The screenshot controls come from the host's shotsPanel() rather than being built here,
        // so the host decides what that panel holds.
        addShotsPanel(page, o);
        addStatsSection(page, o);
        addContextSection(page, o);
        return page;
    }

    /** Recording checkboxes, followed by the trade price data row. */
    public static void addRecordingSection(SettingsPanel page, PanelOptions o) {
        page.addLabel("Recording");
        // Each checkbox starts from its getter and reports changes through a setter method
        // reference. Tooltip copy goes through helpText first.
        page.addCheckBox("Save practice trades and manual records", o.isSavePractice(),
            o.helpText("Live trades are always recorded. This controls saving of Sim and Replay trades, missed trades and trades entered by hand. Turning it off keeps existing records. The HUD pause affects automatic Sim and Replay recording only."),
            o::setSavePractice);
        page.addCheckBox("Save Replay trades", o.isSaveReplay(),
            o.helpText("Save Replay trades when practice saving is enabled and recording is not paused. Replay records stay in their separate log. Existing records are kept."),
            o::setSaveReplay);
        page.addCheckBox("Watch price after each exit (5, 10, 15, 30 and 60 min)",
            o.isWatchAfterExit(),
            o.helpText("Pipper watches the trade prints already on your Bookmap chart for up to an hour after you close, to see how far price went each way. Nothing is sent anywhere. A watch that stops early shows as not measured, never as zero."),
            o::setWatchAfterExit);
        addPriceDataSection(page, o);
    }

    /**
     * "Trade price data": the Summary / Complete level picker and the disk use
     * of Complete files, measured off the EDT.
     */
    static void addPriceDataSection(final SettingsPanel page,
                                    final PanelOptions o) {
        // Index 0 is Summary and index 1 is Complete. Both the initial selection and the listener
        // rely on this order.
        final String[] labels = {PRICE_SUMMARY_LABEL, PRICE_COMPLETE_LABEL};
        final JComboBox<String> level = new PlaceholderComboBox<>(labels);
        level.setName("tradelog.tradePriceData");
        // The selection is set before the listener is attached, so the starting value is not
        // echoed back to setPriceDataComplete.
        level.setSelectedIndex(o.isPriceDataComplete() ? 1 : 0);
        level.getAccessibleContext().setAccessibleName(PRICE_DATA_TITLE);
        level.setToolTipText(o.helpText(PRICE_DATA_HELP));
        // Any selection event writes, even re-picking the current item. Only index 1 writes true,
        // so a -1 (nothing selected) stores Summary.
        level.addActionListener(e -> o.setPriceDataComplete(level.getSelectedIndex() == 1));
        page.addRow(PRICE_DATA_TITLE, level);
        // The caption starts as formatDiskUsage(-1), which reads "measuring", until the thread
        // below replaces it.
        final SettingsPanel.WrappedLabel size = page.addMutedText(formatDiskUsage(-1));
        size.setName("tradelog.tradePathBytes");
        // The measurement may be slow, so it runs on a daemon thread.
        final Thread measure = new Thread(() -> {
            long bytes;
            try {
                // This host call runs on the worker thread, not the EDT, so any implementation
                // must not touch Swing components.
                bytes = o.getPriceDataBytes();
            } catch (Throwable t) {
                // Any Throwable, errors included, becomes -1, so a failed measurement leaves the
                // caption at "measuring" instead of showing a size.
                bytes = -1;
            }
            // Copies the result into an effectively final local so the lambda below can capture
            // it.
            final long measured = bytes;
            // The label is updated through invokeLater because Swing components may only be
            // changed on the event dispatch thread.
            SwingUtilities.invokeLater(() -> size.setText(formatDiskUsage(measured)));
        }, "pipper-price-data-size");
        // As a daemon, the thread cannot keep the JVM alive if the measurement is still running at
        // shutdown.
        measure.setDaemon(true);
        // A new thread starts every time this section is built, so building the page twice
        // measures twice.
        measure.start();
    }

    /** The disk-use caption; a negative value reads as still measuring. */
    public static String formatDiskUsage(long bytes) {
        // Zero counts as a real size, not as measuring. The getPriceDataBytes default of 0 reads
        // "0.0 KB".
        if (bytes < 0) return "Disk used by Complete files: measuring";
        // Below 1 MiB the value is shown in KB. For example, 1536 bytes gives 1.5 KB. At 1_048_575
        // bytes the KB value 1023.999 rounds to "1024.0 KB" under %.1f.
        if (bytes < 1_048_576L) {
            // Locale.US keeps a dot as the decimal separator whatever the default locale is.
            return String.format(Locale.US, "Disk used by Complete files: %.1f KB", bytes / 1024.0);
        }
        // From 1_048_576 bytes onward the value is shown in MB. For example, 1_048_576 bytes gives
        // "1.0 MB".
        return String.format(Locale.US, "Disk used by Complete files: %.1f MB", bytes / 1_048_576.0);
    }

    /** Adds the host's screenshot panel. */
    public static void addShotsPanel(SettingsPanel page, PanelOptions o) {
        // A Swing component has one parent, so adding the same shotsPanel instance to a second
        // page removes it from the first.
        page.add(o.shotsPanel());
    }

    /** Stats options (capture-% mode and behavioral alerts) and the Your data fold. */
    public static void addStatsSection(SettingsPanel page, PanelOptions o) {
        // addFold returns a nested SettingsPanel. The stats rows go into it rather than onto the
        // page itself.
        SettingsPanel stats = page.addFold("tradelog.stats", "Stats options");
        // The mode is stored as the visible label text, so getCompareMode must return one of these
        // three strings exactly to preselect an item.
        final JComboBox<String> compare = new PlaceholderComboBox<>(new String[]{"Show both", "Plan-adjusted", "Full-size peak"});
        // The selection is set before the listener is attached, so loading the current mode does
        // not call setCompareMode.
        compare.setSelectedItem(o.getCompareMode());
        compare.getAccessibleContext().setAccessibleName("Capture % compares with");
        compare.setToolTipText(o.helpText(STATS_CAPTURE_HELP));
        // String.valueOf turns the selected label into the stored mode string.
        compare.addActionListener(e -> o.setCompareMode(String.valueOf(compare.getSelectedItem())));
        stats.addRow("Capture % compares with", compare);
        stats.addLabel("Behavioral Risk Alerts");
        stats.addMutedText("Optional rules that mark trades in Stats that may show tilt.")
                .setToolTipText(o.helpText("Optional rules that mark trades in Stats that may show tilt, using only what each trade recorded. They do not guess how you felt."));
        stats.addCheckBox("Show Behavioral Risk Alerts in Stats", o.isBehavioralAlerts(),
                o.helpText("Default off. Rules look only at trades that match your Stats filters."),
                o::setBehavioralAlerts);
        // The stored value is clamped before it reaches the spinner model, because
        // SpinnerNumberModel rejects a starting value outside min..max with
        // IllegalArgumentException. The default of 30 minutes falls in 1..1440.
        addRuleRow(stats, o, "Post-loss continuation", o.isPostLossEnabled(),
                TiltDetector.TiltSettings.clampMinutes(o.getPostLossMinutes()), 1, 1440, "minutes",
                o::setPostLossEnabled, o::setPostLossMinutes);
        addRuleRow(stats, o, "Loss streak", o.isLossStreakEnabled(),
                TiltDetector.TiltSettings.clampLosses(o.getLossStreakThreshold()), 2, 20, "losses",
                o::setLossStreakEnabled, o::setLossStreakThreshold);
        addRuleRow(stats, o, "High frequency", o.isHighFrequencyEnabled(),
                TiltDetector.TiltSettings.clampTrades(o.getHighFrequencyThreshold()), 2, 100, "trades",
                o::setHighFrequencyEnabled, o::setHighFrequencyThreshold);
        // The window spinner steps by 5 from whatever value it holds. For example, the default 60
        // goes to 65 on one click and 1 goes to 6.
        JSpinner window = new JSpinner(new SpinnerNumberModel(
                TiltDetector.TiltSettings.clampWindow(o.getHighFrequencyWindow()), 1, 1440, 5));
        window.getAccessibleContext().setAccessibleName("High frequency within minutes");
        // The cast holds because the model was built from int values. The listener fires on every
        // committed value change.
        window.addChangeListener(e -> o.setHighFrequencyWindow(((Integer) window.getValue()).intValue()));
        stats.addRow("High frequency within (minutes)", window);
        // These buttons call the host actions directly. Any confirmation or backup step described
        // in the tooltips happens inside the host.
        SettingsPanel data = page.addFold("tradelog.data", "Your data");
        data.add(createButton("Back up trade data…",
            o.helpText("Save a dated copy of your trade log, replay log and review exports."),
            o::backUpTradeData));
        data.add(createButton("Restore from backup…",
            o.helpText("Restore trade data from a backup after Pipper first backs up the current state. Settings and orders are untouched."),
            o::restoreTradeData));
        data.add(createButton("Clear all trades…",
            o.helpText("Erase every trade record. You type a confirmation first, and Pipper backs everything up before erasing."),
            o::clearAllTrades));
        data.add(createButton("Account labels…",
            o.helpText("Name your broker and sim accounts. Exports show only the name you give, never the account number."),
            o::editAccountLabels));
    }

    /** The host's session rows and the opening-context fold. */
    public static void addContextSection(SettingsPanel page,
                                         PanelOptions o) {
        // Session rows go onto the top-level page, while context rows go into a new fold that this
        // call creates.
        o.addSessionRows(page);
        o.addContextRows(
                page.addFold("instruments.openingContext", "Opening context (optional)"));
    }

    /**
     * Wraps a Runnable as a tooltip button. The action runs on the event thread when the button is
     * clicked.
     */
    private static JButton createButton(String text, String tip, Runnable action) {
        JButton b = new JButton(text);
        b.setToolTipText(tip);
        b.addActionListener(e -> action.run());
        return b;
    }

    /** One rule as a checked row whose threshold is a compact spinner. */
    private static void addRuleRow(SettingsPanel page, PanelOptions o, String label,
                                   boolean enabled, int value, int min, int max, String unit,
                                   Consumer<Boolean> onEnabled, IntConsumer onValue) {
        // The checkbox and the spinner report independently. Unchecking a rule does not disable
        // its spinner, and both values are still saved.
        JCheckBox box = new JCheckBox(label, enabled);
        // For example, "Loss streak" yields "Enable the loss streak rule." as the base tooltip
        // text.
        box.setToolTipText(o.helpText("Enable the " + label.toLowerCase() + " rule."));
        box.addActionListener(e -> onEnabled.accept(box.isSelected()));
        // The step is 1 within min..max, and the caller's value must already lie in that range or
        // the model constructor throws.
        JSpinner spinner = new JSpinner(new SpinnerNumberModel(value, min, max, 1));
        // This gives names such as "Loss streak threshold losses" for screen readers, since the
        // unit label is a separate component.
        spinner.getAccessibleContext().setAccessibleName(label + " threshold " + unit);
        spinner.addChangeListener(e -> onValue.accept(((Integer) spinner.getValue()).intValue()));
        page.add(SettingsPanel.createCheckBoxRowWithControls(box,
                new JComponent[]{spinner, new JLabel(unit)}));
    }

    /**
     * Host-side state and actions the Trade log settings page binds to; this
     * class only owns where those controls sit on the page.
     */
    public interface PanelOptions {
        // Stats options
        String getCompareMode(); void setCompareMode(String m);
        /**
         * Methods without defaults must be implemented by every host. The methods with defaults
         * give the fallback values listed beside them.
         */
        boolean isSavePractice(); void setSavePractice(boolean on);
        boolean isSaveReplay(); void setSaveReplay(boolean on);
        /** Watching price after each exit; on by default. */
        default boolean isWatchAfterExit() { return true; }
        default void setWatchAfterExit(boolean on) { }

        /** The trade price-data level: true means "Complete". Defaults to Summary. */
        default boolean isPriceDataComplete() { return false; }
        /**
         * With these defaults the picker always starts on Summary, and a new choice is dropped
         * unless the host overrides the setter.
         */
        default void setPriceDataComplete(boolean on) { }

        /** Disk bytes used by Complete files; called off the EDT. */
        default long getPriceDataBytes() { return 0; }

        /** Optional Behavioral Risk Alerts. Default off. */
        default boolean isBehavioralAlerts() { return false; }
        default void setBehavioralAlerts(boolean on) { }
        /**
         * Each rule defaults to enabled, but the whole alert feature defaults off through
         * isBehavioralAlerts. The thresholds default to 30 minutes, 3 losses, and 8 trades within
         * 60 minutes.
         */
        default boolean isPostLossEnabled() { return true; }
        default void setPostLossEnabled(boolean on) { }
        default int getPostLossMinutes() { return 30; }
        default void setPostLossMinutes(int min) { }
        default boolean isLossStreakEnabled() { return true; }
        default void setLossStreakEnabled(boolean on) { }
        default int getLossStreakThreshold() { return 3; }
        default void setLossStreakThreshold(int n) { }
        default boolean isHighFrequencyEnabled() { return true; }
        default void setHighFrequencyEnabled(boolean on) { }
        default int getHighFrequencyThreshold() { return 8; }
        default void setHighFrequencyThreshold(int n) { }
        default int getHighFrequencyWindow() { return 60; }
        default void setHighFrequencyWindow(int min) { }
        /** Your data: back up / restore / clear and account labels. */
        void backUpTradeData();
        void restoreTradeData();
        void clearAllTrades();
        void editAccountLabels();
        // Session and opening-context rows are supplied by the host.
        default void addSessionRows(SettingsPanel page) { }
        /**
         * By default the host adds nothing, which leaves the opening-context fold empty.
         */
        default void addContextRows(SettingsPanel page) { }
        /** The screenshot controls panel, added once per page. */
        JComponent shotsPanel();
        /** Tooltip text for the given base copy. */
        String helpText(String base);
    }

    /** Host state and services the Trade screenshots section drives. */
    public interface PanelHost {
        /** The settings object the controls bind to. */
        Pipper.PipperSettings settings();
        /** Tooltip text for the given base copy. */
        String localize(String label);
        /** Saves the settings after a change. */
        void persistSettings();
        /**
         * The master capture switch calls the first two refresh callbacks. The calendar-mark
         * checkbox calls refreshCalendar.
         */
        void refreshShotOptions();
        void refreshShotState();
        void refreshCalendar();
        /** Lets the host wire the folder field. */
        void bindTextField(JTextComponent field);
        /** A file chooser opened at the given folder. */
        JFileChooser newFileChooser(File dir);
        /** Parent for the chooser dialog. */
        Component ownerWindow();
        /**
         * The folder browser opens here when the folder field is empty.
         */
        String defaultFolder();
        /**
         * Chooses the starting index of the capture-area picker: true gives Whole window (0) and
         * false gives Chart only (1).
         */
        boolean isWholeWindowCapture();
        /** A labeled row around the given control. */
        JComponent wrapRow(String label, JComponent control);
    }

    /** Trade screenshots controls and the Screenshot options fold. */
    public static void addScreenshotSection(SettingsPanel page, PanelHost host) {
        page.addLabel("Trade screenshots");
        page.addMutedText("Pipper photographs the chart at entry, at exit and when you finish marking up.")
                .setToolTipText(host.localize("Pipper photographs the chart for each trade: at the entry fill, about a second after the trade goes flat, and when you finish marking it up (pen off). The camera button on the HUD takes extra shots any time, including mid-trade. Images are stored on this computer only and never transmitted."));

        // The master capture switch. Its listener is attached further down because that listener
        // needs the calendar-mark checkbox.
        final JCheckBox cbX = new JCheckBox("Capture trade screenshots", host.settings().captureShots);
        cbX.setToolTipText(host.localize("The master switch for automatic per-trade chart screenshots (entry, exit, annotation) and the HUD camera button. Off: no captures, no background work, no disk writes — the feature does not run at all."));
        page.add(cbX);
        // Visible while capture is off or the mark is hidden; updated when
        // either setting changes.
        final JCheckBox cbCalShotMark = new JCheckBox(
                "Show the screenshot mark on calendar cells", host.settings().calShotMark);
        cbCalShotMark.setToolTipText(host.localize("Calendar day and month cells show a small camera in the top-left corner: green when that period's trades all have screenshots, amber with a cross when any are missing. With capture off nothing can be screenshotted, so every period with trades stays amber. Turn this off to hide the camera. The review mark in the top-right corner is unaffected, and hovering a cell still reports both counts."));
        // The checkbox is hidden only when capture is on and the mark is shown. For example,
        // capture on with the mark on gives hidden, and capture off gives visible.
        cbCalShotMark.setVisible(!host.settings().captureShots || !host.settings().calShotMark);
        // Once the user turns the mark on while capture is on, the rule above hides this checkbox
        // immediately.
        cbCalShotMark.addActionListener(e -> {
            host.settings().calShotMark = cbCalShotMark.isSelected();
            host.persistSettings();
            cbCalShotMark.setVisible(!host.settings().captureShots
                    || !host.settings().calShotMark);
            // The calendar is refreshed after saving so its cells show or hide the camera mark at
            // once.
            host.refreshCalendar();
        });
        page.add(cbCalShotMark);
        // Toggling capture refreshes the host's shot options and state, then re-applies the same
        // visibility rule to the calendar-mark checkbox.
        cbX.addActionListener(e -> {
            host.settings().captureShots = cbX.isSelected();
            host.persistSettings();
            host.refreshShotOptions();
            host.refreshShotState();
            cbCalShotMark.setVisible(!host.settings().captureShots
                    || !host.settings().calShotMark);
        });

        final SettingsPanel opt = page.addFold("tradelog.shotOptions",
                "Screenshot options");

        // The items line up by index with delayVals on the next line, so both arrays must change
        // together.
        final JComboBox<String> delayCb = new PlaceholderComboBox<>(new String[]{"At the moment", "1 second", "5 seconds", "10 seconds"});
        final int[] delayVals = {0, 1, 5, 10};
        // A stored delay not in {0, 1, 5, 10} leaves index 0 selected. For example, 3 shows "At
        // the moment" while the setting stays 3 until the user picks an item.
        int sel = 0;
        for (int i = 0; i < delayVals.length; i++) {
            if (delayVals[i] == host.settings().captureDelaySec) sel = i;
        }
        delayCb.setSelectedIndex(sel);
        delayCb.setToolTipText(host.localize("When the automatic entry and exit shots fire. At the moment captures what you were seeing when the fill happened; a delay shows the follow-through in frame. The exit shot always waits about a second so the exit bubble has rendered; the annotation shot fires when the pen goes up, regardless."));
        delayCb.addActionListener(e -> {
            int i = delayCb.getSelectedIndex();
            // An out-of-range index such as -1 stores a delay of 0 instead of throwing.
            host.settings().captureDelaySec = (i >= 0 && i < delayVals.length) ? delayVals[i] : 0;
            host.persistSettings();
        });
        opt.add(host.wrapRow("Capture delay", delayCb));

        // A null folder shows as an empty field. The 22 sets the preferred width in columns.
        final JTextField folderTf = new JTextField(host.settings().captureFolder == null ? "" : host.settings().captureFolder, 22);
        folderTf.setToolTipText(host.localize("Where screenshots are saved. Empty = Pipper's own data folder (~/.pipper/screenshots). Shots organize by month in the folder layout you choose below (By day or By instrument), with self-describing file names. Trades remember their images by absolute path, so changing this later never loses older shots — new shots simply go to the new folder."));
        host.bindTextField(folderTf);
        // Writes and persists only when the trimmed text differs from the stored value. A stored
        // null and an empty field count as different, so that case writes "" once.
        final Runnable applyFolder = () -> {
            String t = folderTf.getText() == null ? "" : folderTf.getText().trim();
            if (!t.equals(host.settings().captureFolder)) {
                host.settings().captureFolder = t;
                host.persistSettings();
            }
        };
        // Enter and focus loss both apply the folder, so leaving the field without pressing Enter
        // still saves the path.
        folderTf.addActionListener(e -> applyFolder.run());
        folderTf.addFocusListener(new FocusAdapter() {
            @Override public void focusLost(FocusEvent e) { applyFolder.run(); }
        });
        final JButton browse = new JButton("Browse…");
        // A non-focusable button does not take focus from the text field when clicked.
        browse.setFocusable(false);
        browse.addActionListener(e -> {
            // The chooser opens at the typed folder, or at the host's default folder when the
            // field is blank.
            JFileChooser fc = host.newFileChooser(
                    new File(folderTf.getText().trim().isEmpty()
                            ? host.defaultFolder()
                            : folderTf.getText().trim()));
            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            fc.setDialogTitle("Choose the screenshots folder");
            // The field changes only when the user approves the dialog and a folder was actually
            // returned. Cancel leaves both the text and the setting alone.
            if (fc.showOpenDialog(
                    host.ownerWindow()) == JFileChooser.APPROVE_OPTION
                    && fc.getSelectedFile() != null) {
                folderTf.setText(fc.getSelectedFile().getAbsolutePath());
                applyFolder.run();
            }
        });
        // The 6-pixel horizontal gap separates the field, which stretches in the center, from the
        // button on the east edge.
        JPanel folderRow = new JPanel(new BorderLayout(6, 0));
        folderRow.setOpaque(false);
        folderRow.add(folderTf, BorderLayout.CENTER);
        folderRow.add(browse, BorderLayout.EAST);
        opt.add(host.wrapRow("Screenshots folder", folderRow));
        opt.addMutedText("Empty: shots go to Pipper's own folder (~/.pipper/screenshots).");

        final JComboBox<String> areaCb = new PlaceholderComboBox<>(new String[]{"Whole window", "Chart only"});
        areaCb.setSelectedIndex(host.isWholeWindowCapture() ? 0 : 1);
        areaCb.setFocusable(false);
        areaCb.setToolTipText(host.localize("What each shot frames. Whole window (default) captures the entire Bookmap window, so the volume profile and the graphs on the right are in frame. Chart only captures just the heatmap chart area."));
        areaCb.addActionListener(e -> {
            // Index 1 stores "chart" and any other index stores "window".
            host.settings().captureArea = areaCb.getSelectedIndex() == 1 ? "chart" : "window";
            host.persistSettings();
        });
        opt.add(host.wrapRow("Capture area", areaCb));

        final JComboBox<String> layoutCb =
                new PlaceholderComboBox<>(new String[]{"By day", "By instrument"});
        // The stored layout goes through ScreenshotFileNames.timeframeKind. Only an "instrument"
        // result selects index 1, and anything else shows By day.
        layoutCb.setSelectedIndex(
                "instrument".equals(ScreenshotFileNames.timeframeKind(host.settings().captureLayout)) ? 1 : 0);
        layoutCb.setFocusable(false);
        layoutCb.setToolTipText(host.localize("How stored shots are organized, month-grouped either way. By day (default): folder\\2026-07\\31\\13-58 ES short. By instrument: folder\\ES\\2026-07\\31\\13-58 short. File names describe themselves in both. Changing this affects NEW shots only — older shots stay where they were taken and trades still find them. Not linked screenshots and examples have their own folders."));
        layoutCb.addActionListener(e -> {
            // Writes the bare keyword "instrument" or "day", whatever form the stored value had
            // before.
            host.settings().captureLayout = layoutCb.getSelectedIndex() == 1 ? "instrument" : "day";
            host.persistSettings();
        });
        opt.add(host.wrapRow("Trade screenshot folders", layoutCb));

        // Unlike the master switch, the real, sim, replay and per-event checkboxes each write one
        // boolean and persist, with no host refresh call.
        final JCheckBox cbReal = new JCheckBox("Capture real trades", host.settings().captureReal);
        cbReal.setToolTipText(host.localize("Automatic and manual shots for REAL (live account) trades. Off: no shots and no disk writes for real trades."));
        cbReal.addActionListener(e -> {
            host.settings().captureReal = cbReal.isSelected();
            host.persistSettings();
        });
        opt.add(cbReal);

        final JCheckBox cbSim = new JCheckBox("Capture sim trades", host.settings().captureSim);
        cbSim.setToolTipText(host.localize("Automatic and manual shots for SIM (practice account) trades. Off: no shots and no disk writes for sim trades."));
        cbSim.addActionListener(e -> {
            host.settings().captureSim = cbSim.isSelected();
            host.persistSettings();
        });
        opt.add(cbSim);

        final JCheckBox cbReplay = new JCheckBox("Capture replay trades", host.settings().captureReplay);
        cbReplay.setToolTipText(host.localize("Automatic and manual shots for Bookmap Replay trades. Off: no shots and no disk writes for replay trades. Replay and sim shots are marked REPLAY or SIM in their file and folder names, so nothing masquerades as a real trade."));
        cbReplay.addActionListener(e -> {
            host.settings().captureReplay = cbReplay.isSelected();
            host.persistSettings();
        });
        opt.add(cbReplay);

        // Starts from capturePerEvent and writes only that field.
        final JCheckBox cbPerEvent = new JCheckBox("Also capture adds and partial exits", host.settings().capturePerEvent);
        cbPerEvent.setToolTipText(host.localize("Off by default. On: adding to a position and taking a partial exit each get their own shot, named for which add or partial of the trade it was (for example add 2, partial 3). The entry, exit and annotation shots are unchanged either way. A session with a lot of scaling produces a lot of images, which is why this is a choice."));
        cbPerEvent.addActionListener(e -> {
            host.settings().capturePerEvent = cbPerEvent.isSelected();
            host.persistSettings();
        });
        opt.add(cbPerEvent);

        opt.addMutedText("If a shot cannot be taken (folder unavailable, chart covered, permission not granted) it is recorded as failed with the reason — trading is never interrupted. The capture status line lives on the Diagnostics tab.");
    }
}

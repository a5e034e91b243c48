/*
 * Serves the About panel, the help book and tour, and the problem-report dialog from Pipper's own
 * windows and settings. The outer class answers the guide panel and the report dialog. An inner
 * host maps the tour's window and tab names onto Pipper's settings, Trade Log and HUD frames. The
 * tour's callout follows those windows through close actions, which run whenever the settings or
 * Trade Log frame moves, resizes or hides. An update check runs on a daemon thread and writes its
 * result to every bound status label on the Swing thread.
 */
package com.calnera.bookmap.pipper;

import com.calnera.bookmap.abdt.UpdateChecker;
import com.calnera.bookmap.pipper.help.GuideHost;
import com.calnera.bookmap.pipper.help.GuideStage.StageHighlight;
import com.calnera.bookmap.pipper.help.ReadoutMode;
import com.calnera.bookmap.pipper.help.TourWindow;
import com.calnera.bookmap.pipper.support.DraftStore;
import com.calnera.bookmap.pipper.support.SupportControls;
import com.calnera.bookmap.pipper.support.SupportReportDialog;
import com.calnera.bookmap.pipper.ui.HtmlLabels;
import com.calnera.bookmap.pipper.ui.panel.GuidePanel;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * The guide panel's actions, the help book and tour's host, and the problem-report dialog's host:
 * what the About panel, "?" buttons and Report a problem reach.
 */
final class GuideArea implements GuidePanel.GuideActions, SupportReportDialog.ReportHost {

    static final String VERSION = "3.592B";

    private final Pipper pipper;
    /** The help book and tour; a closed one is replaced by a fresh one, so they open again. */
    TourWindow tour;
    final SupportReportDialog reports;
    private final List<Runnable> closeActions = new ArrayList<>();
    /**
     * Set by close(); once true, resetGuide no longer builds a replacement tour window.
     */
    private boolean finished;
    /** The guide panels' "Check for updates" status labels. */
    private final List<JLabel> updateLabels = new ArrayList<>();
    /**
     * Written by the worker's Swing callback and read by canCheckUpdates, so it is volatile; it is
     * true from the start of a check until its result is shown.
     */
    private volatile boolean checkingUpdates;

    GuideArea(Pipper pipper) {
        this.pipper = pipper;
        // The TourHost made here is kept: resetGuide passes the same host to each replacement
        // window.
        this.tour = new TourWindow(new TourHost());
        this.reports = new SupportReportDialog(VERSION, HttpClient::newHttpClient, pipper.settingsArea.diagnostics,
                new DraftStore(Pipper.DATA_DIR.resolve("support-draft.json")), this);
        SupportControls.install(reports);
        // The tour re-places its callout when a window it points at moves, resizes or hides.
        ComponentAdapter moved = new ComponentAdapter() {
            @Override public void componentMoved(ComponentEvent e) { runCloseActions(); }
            @Override public void componentResized(ComponentEvent e) { runCloseActions(); }
            @Override public void componentHidden(ComponentEvent e) { runCloseActions(); }
        };
        pipper.settingsWindow.frame.addComponentListener(moved);
        // Only these two frames are listened to; the HUD info frame's moves do not re-place the
        // callout.
        pipper.tradeLogWindow.frame.addComponentListener(moved);
    }

    private void runCloseActions() {
        // Iterates a copy because an action may add another or call closeGuide, which clears the
        // list; changing the list during the loop would break the iteration.
        for (Runnable action : new ArrayList<>(closeActions)) action.run();
    }

    /** The About / guide panel shown in the host's Pipper panel. */
    JPanel buildPanel() {
        JPanel panel = new JPanel();
        GuidePanel.build(panel, this);
        return panel;
    }

    /** Opens the help book at a topic (the "?" buttons and Help Contents). */
    void showHelp(String topic) {
        // The same dialog serves the help book and the tour; present opens it on the book at the
        // given topic.
        tour.present(true, topic, null);
    }

    void close() {
        finished = true;
        tour.close();
    }

    private Window window(String name) {
        return switch (name) {
            case GuideHost.SETTINGS_WINDOW -> pipper.settingsWindow.frame;
            // Both names mean the Trade Log frame, so stage and tab lookups for the Journal reach
            // the same window.
            case GuideHost.TAB_JOURNAL, GuideHost.JOURNAL_TABS_KEY -> pipper.tradeLogWindow.frame;
            case GuideHost.TAB_HUD -> pipper.hud.infoFrame;
            // An unknown name gives null, and each TourHost window method then treats it as no
            // window: not open, null bounds, nothing set or hidden.
            default -> null;
        };
    }

    // ===================== GuideActions =====================

    @Override public String getVersion() { return VERSION; }

    @Override public JComponent createNote(String html) {
        JLabel note = new JLabel();
        HtmlLabels.autoFit(note);
        // The text is wrapped in html tags so the label renders the guide's markup; autoFit is
        // installed before the text is set.
        note.setText("<html>" + html + "</html>");
        note.setAlignmentX(Component.LEFT_ALIGNMENT);
        return note;
    }

    @Override public Component spacer(int height) {
        Component strut = Box.createVerticalStrut(height);
        ((JComponent) strut).setAlignmentX(Component.LEFT_ALIGNMENT);
        return strut;
    }

    @Override public Component separator() {
        JSeparator line = new JSeparator();
        line.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Any width but at most 2 pixels high, so a vertical BoxLayout stretches the line across
        // but not down.
        line.setMaximumSize(new Dimension(Integer.MAX_VALUE, 2));
        return line;
    }

    @Override public String tooltipFor(String text) { return text; }
    @Override public void openSettings() { pipper.showSettings(null); }
    @Override public void bindStatusLabel(JLabel label) { updateLabels.add(label); }
    /**
     * False with no update address or while a check is running, so a second check cannot start
     * until the first has reported.
     */
    @Override public boolean canCheckUpdates() { return !pipper.settings.updateUrl.isBlank() && !checkingUpdates; }

    /** One GET of the update address, off the Swing thread; its "latest" version is compared with Pipper's. */
    @Override public void checkForUpdates() {
        checkingUpdates = true;
        // Shown at once on every bound label, before the worker starts.
        showUpdateStatus("Checking for updates\u2026");
        Thread worker = new Thread(() -> {
            String result = updateResult(pipper.settings.updateUrl);
            // The result text is built on the worker; only the flag reset and the label updates
            // run on the Swing thread.
            SwingUtilities.invokeLater(() -> {
                checkingUpdates = false;
                showUpdateStatus(result);
            });
        }, "pipper-update-check");
        // A daemon thread does not keep the JVM alive if the host shuts down during a check.
        worker.setDaemon(true);
        worker.start();
    }

    private void showUpdateStatus(String text) {
        for (JLabel label : updateLabels) label.setText(text);
    }

    private static String updateResult(String address) {
        // try-with-resources closes the client after each check; a fresh client is made for every
        // check.
        try (HttpClient client = HttpClient.newHttpClient()) {
            // The address is trimmed first; a malformed one makes URI.create throw, which the last
            // catch turns into a message. The request gives up after 8 seconds.
            HttpRequest request = HttpRequest.newBuilder(URI.create(address.trim())).timeout(Duration.ofSeconds(8))
                    .header("Accept", "application/json").GET().build();
            String json = client.send(request, HttpResponse.BodyHandlers.ofString()).body();
            String latest = UpdateChecker.extractJsonString(json, "latest");
            String url = UpdateChecker.extractJsonString(json, "url");
            // A body without a "latest" field reports no version rather than an error.
            if (latest == null) return "The update address gave no version.";
            if (!UpdateChecker.isNewerVersion(VERSION, latest)) return "Pipper v" + VERSION + " is up to date (latest v" + latest + ").";
            return "Pipper v" + latest + " is available (you have v" + VERSION + ")"
                    + (UpdateChecker.isHttpUrl(url) ? ": " + url : ".");
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
            return "The update check was stopped.";
        } catch (Exception e) {
            // Any other failure, such as a timeout or an unreachable host, is shown with the
            // exception's own text.
            return "Could not check for updates: " + e;
        }
    }

    @Override public String getUpdateError() { return "Pipper has no update address to check from here."; }
    @Override public void openHudReadout() { pipper.openHud(); }
    @Override public void openReadoutBox() { pipper.openReadoutBox(); }
    @Override public void dimComponent(Component child) { child.setEnabled(false); }
    @Override public void restoreComponent(Component child) { child.setEnabled(true); }
    @Override public boolean isTourAvailable() { return true; }
    @Override public void startTour() { tour.open(); }
    /**
     * The dialog also shows the help book, so a showing dialog only counts as the tour when the
     * book is not open.
     */
    @Override public boolean isTourRunning() { return tour.dialog.isShowing() && !tour.isHelpOpen(); }
    @Override public String getTourHint() { return "The tour is open in its own window."; }

    // ===================== GuideHost =====================

    /** The tour's and help book's host: Pipper's windows, their tabs and the licence. */
    private final class TourHost implements GuideHost {

        @Override public void selectTab(String tabName) { setWindowOpen(tabName, true); }

        @Override public Rectangle getTabBounds(String tabName) { return getWindowBounds(tabName); }

        @Override public JTabbedPane getTabbedPane() { return pipper.tradeLogWindow.tabs; }

        /** The Journal's Day/Week/Month periods, which the stage "Plan and review a week" shows. */
        @Override public boolean isHudReady() { return pipper.journalTab != null; }

        @Override public boolean isWindowOpen(String name) {
            Window w = window(name);
            return w != null && w.isShowing();
        }

        /**
         * Closing any known window hides it; opening goes through Pipper's own open methods. An
         * unknown name with open true does nothing.
         */
        @Override public void setWindowOpen(String name, boolean open) {
            if (!open) {
                hideWindow(name);
            } else if (SETTINGS_WINDOW.equals(name)) {
                pipper.showSettings(null);
            } else if (TAB_JOURNAL.equals(name) || JOURNAL_TABS_KEY.equals(name)) {
                pipper.openTradeLog(null);
            } else if (TAB_HUD.equals(name)) {
                pipper.openHud();
            }
        }

        @Override public void hideWindow(String name) {
            Window w = window(name);
            if (w != null) w.setVisible(false);
        }

        @Override public Rectangle getWindowBounds(String name) {
            Window w = window(name);
            return w == null ? null : w.getBounds();
        }

        @Override public Dimension getWindowSize(String name) {
            Window w = window(name);
            return w == null ? null : w.getSize();
        }

        @Override public Dimension getMinimumSize(String name) {
            Window w = window(name);
            return w == null ? null : w.getMinimumSize();
        }

        @Override public void setWindowBounds(String name, Rectangle bounds) {
            Window w = window(name);
            if (w != null && bounds != null) w.setBounds(bounds);
        }

        /** The tabbed windows' selected tab by window name; setting one selects that tab. */
        @Override public String getSetting(String key) {
            JTabbedPane tabs = SETTINGS_WINDOW.equals(key) ? pipper.settingsWindow.tabs
                    : JOURNAL_TABS_KEY.equals(key) ? pipper.tradeLogWindow.tabs : null;
            // Null for an unknown key or when no tab is selected (index -1); otherwise the
            // selected tab's title.
            return tabs == null || tabs.getSelectedIndex() < 0 ? null : tabs.getTitleAt(tabs.getSelectedIndex());
        }

        @Override public void setSetting(String key, String value) {
            JTabbedPane tabs = SETTINGS_WINDOW.equals(key) ? pipper.settingsWindow.tabs
                    : JOURNAL_TABS_KEY.equals(key) ? pipper.tradeLogWindow.tabs : null;
            // indexOfTab gives -1 for a title that is not there, so an unknown title or a null
            // value leaves the selection as it was.
            int i = tabs == null || value == null ? -1 : tabs.indexOfTab(value);
            if (i >= 0) tabs.setSelectedIndex(i);
        }

        /** Whether the live tracker holds a position on any instrument. */
        @Override public boolean isTradeOpen() {
            List<String> open;
            // The alias list is copied under its own lock, so the position lookups run without
            // holding it.
            synchronized (pipper.aliases) {
                open = new ArrayList<>(pipper.aliases);
            }
            // A long or a short position counts; only a zero position on every alias gives false.
            return open.stream().anyMatch(alias -> pipper.liveTracker.position(alias) != 0);
        }
        @Override public boolean isFeatureAvailable(ReadoutMode feature) { return feature == ReadoutMode.READOUT_BOX; }
        @Override public Path getJournalPath() { return pipper.tradeLog.folder(); }

        /** The tour's "Open data folder": saves the settings, then opens the folder they are in. */
        @Override public void flushSettings() {
            // The settings are written before the folder opens, so the folder holds the current
            // file.
            pipper.saveSettings();
            try {
                // The catch covers both a missing desktop and a failing open; the settings are
                // saved either way.
                if (Desktop.isDesktopSupported()) Desktop.getDesktop().open(Pipper.DATA_DIR.toFile());
            } catch (Exception | Error unavailable) {
                // no file browser on this machine
            }
        }

        @Override public Rectangle getMainBounds() { return getDialogBounds(); }

        @Override public Rectangle getDialogBounds() {
            // The usable screen area without taskbars, or null when there is no display.
            return GraphicsEnvironment.isHeadless() ? null
                    : GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        }

        @Override public Rectangle getStageBounds(StageHighlight highlight) {
            String name = switch (highlight) {
                case HUD, HUD_STRIP -> TAB_HUD;
                case JOURNAL_LAUNCHER, JOURNAL, JOURNAL_PERIODS -> TAB_JOURNAL;
                case SETTINGS_TABS, LICENSE_TAB -> SETTINGS_WINDOW;
                // A highlight not listed here gets no bounds, so the stage draws no window outline
                // for it.
                default -> null;
            };
            // Bounds are given only while the window is showing, so a stage never points at a
            // hidden frame.
            return name != null && isWindowOpen(name) ? getWindowBounds(name) : null;
        }

        /** The guide's content goes into its dialog once; its size is what it prefers. */
        @Override public Dimension measurePanel(JDialog dialog, JPanel panel) {
            // The panel becomes the content pane once; later measurements of the same panel do not
            // set it again.
            if (dialog.getContentPane() != panel) dialog.setContentPane(panel);
            return panel.getPreferredSize();
        }

        @Override public void showComponent(Component component) {
            component.revalidate();
            component.repaint();
        }

        @Override public String resolveText(String key) { return key; }
        @Override public void addCloseAction(Runnable action) { closeActions.add(action); }
        /**
         * Drops all close actions, so later window moves no longer re-place the callout.
         */
        @Override public void closeGuide() { closeActions.clear(); }
        @Override public void openTradeLog() { pipper.openTradeLog(null); }
        @Override public boolean hasExtendedAccess() { return LicenseManager.hasProAccess(); }
        @Override public boolean isLicensed() { return LicenseManager.hasProAccess(); }
        /** The stage an unfinished tour resumes at (the tour's controller reads it under this name). */
        @Override public int getTradeCount() { return pipper.settings.tourStage; }

        /** A tour left unfinished remembers its furthest stage. */
        @Override public void setStage(int stageIndex) {
            pipper.settings.tourStage = stageIndex;
            // Saved at once, so the stage survives a restart of the host.
            pipper.saveSettings();
        }

        /** The introduction was completed: nothing is left to resume. */
        @Override public void setProgress(int completedSteps) {
            // The stage is reset to 0 whatever count is passed, so the next tour starts from the
            // beginning.
            pipper.settings.tourStage = 0;
            pipper.saveSettings();
        }
        @Override public void setGuideVisible(boolean visible) { tour.dialog.setVisible(visible); }

        /** The closed guide's window is done with: the next "?", Help Contents or tour opens a fresh one. */
        @Override public void resetGuide() {
            // `this` is the TourHost, so the fresh window keeps the same host; after close() no
            // new window is made.
            if (!finished) tour = new TourWindow(this);
        }
    }

    // ===================== ReportHost =====================

    @Override public Window getOwnerWindow() { return pipper.settingsWindow.frame; }
    /**
     * The report dialog joins the HUD's on-top windows and is raised each time it is shown.
     */
    @Override public void decorate(JDialog dialog) { pipper.hud.keepOnTop(dialog); }
    @Override public void focusExisting() { }
}

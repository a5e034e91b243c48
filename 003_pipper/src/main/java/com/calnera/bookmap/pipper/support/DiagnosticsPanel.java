/*
 * Adds the Diagnostics controls to a settings host: two logging checkboxes wired to host setters,
 * and three buttons for the log folder, its path and a fresh archive. Checkbox changes go to the
 * host and then recompute whether the archive button is enabled, which it is only while both boxes
 * are clear. Opening the folder and archiving run on a daemon thread through runInBackground,
 * which disables the button, runs the DiagnosticLogManager call and posts the status text back to
 * the event thread. Copying the path runs directly on the event thread.
 */
package com.calnera.bookmap.pipper.support;

import com.calnera.bookmap.pipper.ui.ClipboardHolder;
import com.calnera.bookmap.pipper.ui.FontSafe;
import com.calnera.bookmap.pipper.ui.SettingsPanel;

import java.awt.Component;
import java.awt.datatransfer.StringSelection;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Builds the Settings "Diagnostics" section: the standard/performance logging
 * switches and the diagnostic-file actions.
 *
 * <p>Filesystem actions run off the EDT. The archive action acts only on
 * pipper.log and pipper.log.1 under the managed diagnostic directory.</p>
 */
public final class DiagnosticsPanel {

    private DiagnosticsPanel() {
    }

    /** Callbacks the Diagnostics section needs from its host. */
    public interface DiagnosticsPanelHost {
        boolean isFileLoggingOn();
        boolean isPerfLoggingOn();
        void setFileLoggingOn(boolean on);
        void setPerfLoggingOn(boolean on);
        DiagnosticLogManager getLogManager();
        Component getParentComponent();
        String wrapTooltip(String text);
        String getStatusNote();
    }

    /**
     * Returns the status-line text to show when the action completes without an exception.
     */
    @FunctionalInterface
    private interface ActionTask {
        String run() throws IOException;
    }

    /**
     * Widgets are added to host in the order they appear below; the JLabel returned is the one
     * that addMutedText produced for the host's status note.
     */
    public static JLabel createPanel(SettingsPanel host, DiagnosticsPanelHost functions) {
        host.addLabel("Diagnostics");
        host.addMutedText("Logging used to look into problems. Leave the "
                + "performance log off for normal use.");

        JCheckBox fileLogging = new javax.swing.JCheckBox(
                "Write the diagnostic log (pipper.log)", functions.isFileLoggingOn());
        fileLogging.setToolTipText(functions.wrapTooltip(
                "Pipper's diagnostic log (~/.pipper/pipper.log). Off "
                        + "(default): no standard diagnostic log. On: background "
                        + "writes only. An amber chart note shows while either logging channel is active."));
        host.add(fileLogging);

        JCheckBox perfLogging = new javax.swing.JCheckBox(
                "Log chart-paint performance (diagnostic)", functions.isPerfLoggingOn());
        perfLogging.setToolTipText(functions.wrapTooltip(
                "Diagnostic only — leave OFF for normal use. Slow sampled "
                        + "drawing/data work is written off the trading-critical threads."));
        host.add(perfLogging);

        // One manager is captured by every button listener, so all actions work on the same log
        // file and directory.
        DiagnosticLogManager logManager = functions.getLogManager();
        host.addMutedText("Log file: " + logManager.getLogFile() + " (rolls to pipper.log.1 past the size cap).");
        JLabel diagnosticsStatus = new JLabel(" ");
        JButton openLogFolder = new JButton("Open log folder");
        JButton copyLogPath = new JButton("Copy exact path");
        JButton archiveAndReset = new JButton("Start fresh diagnostic report");
        host.addGroup(openLogFolder, copyLogPath, archiveAndReset);
        host.add(diagnosticsStatus);

        // Uses the checkbox state: archiving is offered only while both channels are unticked,
        // matching the requirement in archiveAndReset.
        Runnable refreshDiagnosticAvailability = () ->
                archiveAndReset.setEnabled(!fileLogging.isSelected() && !perfLogging.isSelected());
        // The host setter runs before the refresh, so the button state follows the value just
        // written.
        fileLogging.addActionListener(e -> {
            functions.setFileLoggingOn(fileLogging.isSelected());
            refreshDiagnosticAvailability.run();
        });
        perfLogging.addActionListener(e -> {
            functions.setPerfLoggingOn(perfLogging.isSelected());
            refreshDiagnosticAvailability.run();
        });
        // Passes a supplier that is always true, so the open button is re-enabled whether or not
        // opening succeeded.
        openLogFolder.addActionListener(e ->
                runInBackground(openLogFolder, diagnosticsStatus, () -> {
                    logManager.openLogFolder();
                    return "Opened " + logManager.getLogDirectory();
                }, () -> true));
        copyLogPath.addActionListener(e -> {
            try {
                java.awt.datatransfer.Clipboard clipboard =
                        ClipboardHolder.getClipboard();
                clipboard.setContents(new StringSelection(
                        logManager.getLogFile().toString()), null);
                diagnosticsStatus.setText("Copied " + logManager.getLogFile());
            } catch (Exception ex) {
                // Any clipboard failure still shows the path, so the user can copy it by hand.
                diagnosticsStatus.setText("Copy failed — path: " + logManager.getLogFile());
            }
        });
        archiveAndReset.addActionListener(e -> {
            int confirmed = FontSafe.showOption(
                    functions.getParentComponent(),
                    "This archives only pipper.log and pipper.log.1, then creates a clean log.\n" +
                            "It does not change drawings, settings, license, Trade Log, or trading data.",
                    "Start fresh diagnostic report",
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.WARNING_MESSAGE);
            // Cancel or closing the dialog does nothing; only OK starts the archive.
            if (confirmed == JOptionPane.OK_OPTION) {
                // After the archive the button is re-enabled only if the host still reports both
                // channels off, so turning logging on during the run leaves it disabled.
                runInBackground(archiveAndReset, diagnosticsStatus, () ->
                                "Fresh report ready. Previous history: "
                                        + logManager.archiveAndReset().getDirectory(),
                        () -> !functions.isFileLoggingOn() && !functions.isPerfLoggingOn());
            }
        });
        // Run once at build time so the archive button starts in step with the initial checkbox
        // values.
        refreshDiagnosticAvailability.run();
        host.addMutedText("While either logging channel is on, the chart shows a small amber tag "
                + "that diagnostic logging is active — performance may be reduced, not for live trading.");
        host.addMutedText("Start fresh affects diagnostic history only. Previous logs remain recoverable in the diagnostic-archives folder.");

        return host.addMutedText(functions.getStatusNote());
    }

    /**
     * Disables the button for the duration so repeated clicks cannot start overlapping tasks.
     */
    private static void runInBackground(JButton button, JLabel status, ActionTask task,
                                        BooleanSupplier successEnabledState) {
        button.setEnabled(false);
        status.setText("Working…");
        Thread worker = new Thread(() -> {
            String message;
            try {
                message = task.run();
            } catch (Exception ex) {
                // Exception details are discarded; the user sees one fixed message pointing at the
                // copyable path.
                message = "Could not complete that action. Copy the exact path above.";
            }
            final String finalMessage = message;
            // Swing components are updated only on the event thread, and the enabled-state
            // supplier is evaluated there after the task has finished.
            SwingUtilities.invokeLater(() -> {
                status.setText(finalMessage);
                button.setEnabled(successEnabledState.getAsBoolean());
            });
        }, "pipper-diagnostics-action");
        // As a daemon thread, an unfinished action does not keep the JVM running at exit.
        worker.setDaemon(true);
        worker.start();
    }
}

package com.calnera.bookmap.pipper;

import com.calnera.bookmap.pipper.backup.BackupMessages;
import com.calnera.bookmap.pipper.balance.DailyBalanceStore;
import com.calnera.bookmap.pipper.categories.CategoryFileStore;
import com.calnera.bookmap.pipper.categories.LiveTagJournal;
import com.calnera.bookmap.pipper.export.ExportFolderHandler;
import com.calnera.bookmap.pipper.journal.DayJournal2;
import com.calnera.bookmap.pipper.json.TradeDataBackup;
import com.calnera.bookmap.pipper.journal2.AccountLabelsDialogs;
import com.calnera.bookmap.pipper.playbook.PlaybookStore;

import java.awt.Component;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * "Your data": backs up every recorded file, restores a backup through the restore gate and the
 * journal's save barrier, clears all trade data after a safety backup, and edits account labels.
 * The trade log is read again inside the restore session (the day files' cohort reloader): a
 * checked read on the shared stats worker is cancelled without word by the next stats request.
 */
final class TradeData {

    private final Pipper pipper;
    final TradeDataBackup backup;
    /** The last result shown. */
    volatile String lastMessage;

    TradeData(Pipper pipper) {
        this.pipper = pipper;
        TradeLogStore store = pipper.tradeLog;
        List<TradeDataBackup.Cohort> cohorts = List.of(
                TradeDataBackup.Cohort.forJsonlFolder(store.lock(), store.folder(), "trades/", store::load),
                TradeDataBackup.Cohort.forPaths(DayJournal2.FILE_LOCK, this::resetJournal, DayJournal2.DEFAULT_PATH),
                TradeDataBackup.Cohort.forPaths(LiveTagJournal.LOCK, null, LiveTagJournal.LIVE_TAGS_PATH),
                TradeDataBackup.Cohort.forPaths(CategoryFileStore.LOCK, this::reloadCategories,
                        CategoryFileStore.CATEGORY_FILE),
                TradeDataBackup.Cohort.forPaths(PlaybookStore.LOCK, null, PlaybookStore.PLAYBOOK_PATH),
                TradeDataBackup.Cohort.forPaths(new Object(), null, DailyBalanceStore.DEFAULT_PATH),
                TradeDataBackup.Cohort.forPaths(MissedArea.LOCK, this::reloadMisses, MissedArea.LEDGER),
                TradeDataBackup.Cohort.forManagedFolder(ExportArea.LOCK, ExportArea.FOLDER, "exports/", null,
                        new ExportFolderHandler("exports/")));
        backup = new TradeDataBackup(Pipper.DATA_DIR.resolve("backups"), cohorts, store.lock(), s -> { });
    }

    private void resetJournal() {
        if (pipper.journal != null) pipper.journal.reset();
    }

    private void reloadMisses() {
        if (pipper.missedArea != null) pipper.missedArea.reload();
    }

    private void reloadCategories() {
        if (pipper.categories != null) pipper.categories.invalidate();
    }

    /** "Back up trade data…": a zip of every recorded file, off the Swing thread. */
    void backUp() {
        work(() -> tell("Back up trade data", BackupMessages.backupResultMessage(backup.backup("manual"))));
    }

    /** "Restore…": picks a backup over the window whose button opened it, then restores it. */
    void restore(Component owner) {
        JFileChooser chooser = new JFileChooser(Pipper.DATA_DIR.resolve("backups").toFile());
        if (chooser.showOpenDialog(owner) == JFileChooser.APPROVE_OPTION) {
            restore(chooser.getSelectedFile().toPath());
        }
    }

    /**
     * Restores one backup: waits for the journal's pending saves, takes the restore gate's
     * exclusive session, restores on a worker (which reloads every cohort) and reports on the
     * Swing thread. Called on the Swing thread, as the journal's save barrier requires.
     */
    void restore(Path zip) {
        if (pipper.journalTab != null && pipper.journalTab.hasPendingSave()) {
            tell("Restore", BackupMessages.restoreBlockedMessage);
            return;
        }
        pipper.gate.beginRestore(pipper.journal, done -> {
            if (pipper.journalTab == null) done.accept(Boolean.TRUE);
            else pipper.journalTab.requestSave(2000, done);
        }, session -> work(() -> {
            TradeDataBackup.RestoreResult result = session.callInSession(() -> backup.restore(zip));
            session.setResult(result);
            session.runWithUi(() -> { }, () -> {
                tell("Restore", BackupMessages.restoreResultMessage(result, zip.getFileName().toString()));
            }, failure -> tell("Restore", failure.getMessage()));
        }), failure -> tell("Restore", failure.getMessage()));
    }

    /** "Clear ALL trade data": asks over the settings window for the typed word DELETE, then clears. */
    void clearAllAsked() {
        if ("DELETE".equals(JOptionPane.showInputDialog(pipper.settingsWindow.frame,
                "Type DELETE to delete every recorded trade. A backup is taken first.", "Clear ALL trade data",
                JOptionPane.WARNING_MESSAGE))) {
            work(this::clearAll);
        }
    }

    /** Takes a strict backup, and only when it is complete deletes the trade day files. */
    void clearAll() {
        TradeDataBackup.BackupResult result = backup.backupStrict(TradeDataBackup.PRE_CLEAR_ALL_TAG);
        if (!result.isFailed()) pipper.tradeLog.clearAll();
        tell(BackupMessages.eraseTitle(result), BackupMessages.eraseResultMessage(result));
    }

    /** Account labels: one field per account id found in the trades. */
    void editAccountLabels() {
        Set<String> accounts = new LinkedHashSet<>();
        for (Map<String, String> t : pipper.tradeLog.trades()) {
            if (t.get("account") != null) accounts.add(t.get("account"));
        }
        JDialog d = AccountLabelsDialogs.createAccountLabelsDialog(pipper.settingsWindow.frame,
                new ArrayList<>(accounts), pipper.settings.accountLabelById, 12, labels -> {
                    pipper.settings.accountLabelById.clear();
                    labels.forEach((k, v) -> { if (!v.trim().isEmpty()) pipper.settings.accountLabelById.put(k, v.trim()); });
                    pipper.saveSettings();
                }, null);
        d.setSize(480, 300); // pack() sizes the wrapped explanation before it has a width
        d.setLocationRelativeTo(pipper.settingsWindow.frame);
        d.setVisible(true);
    }

    private static void work(Runnable job) {
        Thread t = new Thread(job, "pipper-trade-data");
        t.setDaemon(true);
        t.start();
    }

    /** Shows a result without blocking the caller. */
    private void tell(String title, String text) {
        lastMessage = text;
        SwingUtilities.invokeLater(() -> {
            JDialog d = new JOptionPane(text, JOptionPane.INFORMATION_MESSAGE).createDialog(
                    pipper.tradeLogWindow.component(), title);
            d.setModal(false);
            pipper.hud.keepOnTop(d);
            d.setVisible(true);
        });
    }
}

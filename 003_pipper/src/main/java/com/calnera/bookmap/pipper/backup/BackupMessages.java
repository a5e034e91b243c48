/*
 * Turns the results of backup, restore, erase and delete operations into the text shown to the
 * operator. Each static method reads only the status and details of a TradeDataBackup result and
 * picks one fixed wording for it, so the class holds no state. Statuses without their own case
 * fall to a default "nothing was changed" message.
 */
package com.calnera.bookmap.pipper.backup;

import com.calnera.bookmap.pipper.json.TradeDataBackup;

/**
 * User-facing backup, restore and erase messages.
 */
public final class BackupMessages {

    /**
     * Not instantiable; every member is static.
     */
    private BackupMessages() {}

    /** Shown when a restore is not started because a save is waiting for Retry. */
    public static final String restoreBlockedMessage =
            "Restore not started: a Trade Log or Journal save is waiting for Retry.";

    /** Outcome of deleting one trade. */
    public enum DeleteOutcome {
        DELETED("deleted"),
        /**
         * The labels are phrases that follow a trade description, such as "not deleted (trade not
         * found in log)".
         */
        NOT_FOUND("not deleted (trade not found in log)"), BACKUP_FAILED("not deleted (backup could not be saved)");

        private final String label;

        DeleteOutcome(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        /**
         * Only DELETED counts as a deletion; both failure outcomes return false.
         */
        public boolean isDeleted() {
            return this == DELETED;
        }
    }

    /** The operator message once a backup has run. */
    public static String backupResultMessage(TradeDataBackup.BackupResult result) {
        // getSkipped() is called on both listed statuses, so it must not be null. Any other status
        // gets the generic failure text.
        switch (result.getStatus()) {
            case SAVED:
                String ok = "Backup saved:\n" + result.getPath();
                // The skipped names are added only when the list has entries. For example, skipped
                // ["a", "b"] appends "Not included (incomplete or unreadable): a, b".
                return result.getSkipped().isEmpty() ? ok
                        : ok + "\n\nNot included (incomplete or unreadable): "
                                + String.join(", ", result.getSkipped());
            case NOTHING_TO_BACK_UP:
                // Even when nothing was backed up, any incomplete exports that were kept are named
                // so the operator knows they exist.
                return "Nothing to back up yet (no trade log / completed export files)."
                        + (result.getSkipped().isEmpty() ? ""
                                : "\nIncomplete exports were retained and not included: "
                                        + String.join(", ", result.getSkipped()));
            default:
                return "The backup could not be saved. Nothing was changed.";
        }
    }

    /**
     * The operator message once a restore has run (or been stopped before anything was written).
     *
     * @param backupName name shown as the restore source
     */
    public static String restoreResultMessage(TradeDataBackup.RestoreResult result, String backupName) {
        // backupName appears only in the RESTORED, RESTORED_RELOAD_FAILED and PARTLY_RESTORED
        // texts. The other statuses describe a restore that stopped before writing anything.
        switch (result.getStatus()) {
            case RESTORED:
                return "Restored from " + backupName;
            case RESTORED_RELOAD_FAILED:
                return "Restored from " + backupName
                        + ".\nThe trade list did not reload; it shows the restored trades the next time Pipper starts.";
            case SAFETY_BACKUP_FAILED_NOTHING_CHANGED:
                return "Pipper could not save a backup of your current data first, so nothing was restored.\n"
                        + "Your current trade data is unchanged.";
            case MOVE_FAILED_NOTHING_CHANGED:
                return "Pipper could not replace your trade files, so nothing was restored.\n"
                        + "Your current trade data is unchanged.";
            case NOT_A_BACKUP:
                return "This file holds no Pipper trade data, so nothing was restored.";
            case EXPORT_COLLISION_NOTHING_CHANGED:
                // The collision path is inserted exactly as the result holds it.
                return "An export folder already exists at " + result.getCollisionPath()
                        + ". Nothing was restored or overwritten.\n"
                        + "Your current trade data is unchanged.";
            // The braces keep the StringBuilder local to this case.
            case PARTLY_RESTORED: {
                StringBuilder text = new StringBuilder("The restore stopped part way.\n");
                text.append("Some files were replaced from ").append(backupName).append(".\n");
                // A null note means no copy of the earlier data exists. Any other note is shown as
                // the place where that copy was saved.
                text.append(result.getNote() == null
                        ? "There was no trade data before the restore, so no earlier copy was saved."
                        : "Your data from before the restore is saved in " + result.getNote() + ".");
                // The incomplete folders are appended in their own string form, and only when
                // there are some.
                if (!result.getIncomplete().isEmpty()) {
                    text.append("\nIncomplete restored export folders were retained: ")
                            .append(result.getIncomplete());
                }
                return text.toString();
            }
            // Any other status, such as an unreadable backup, ends here.
            default:
                return "This backup could not be read in full, so nothing was restored.\n"
                        + "Your current trade data is unchanged.";
        }
    }

    /** The erase-all result message, naming a backup only when one was actually written. */
    public static String eraseResultMessage(TradeDataBackup.BackupResult result) {
        // A failed backup means the erase did not happen, so this check must come first.
        if (result.isFailed()) return "Pipper could not save a backup first, so nothing was erased.";
        String message = "All trade data cleared.";
        // A result that did not fail but has no path reports only that the data was cleared.
        if (result.getPath() != null) message += "\n\nBackup saved:\n" + result.getPath();
        return message;
    }

    /**
     * The title uses the same isFailed test as eraseResultMessage, so the title and the message
     * always agree.
     */
    public static String eraseTitle(TradeDataBackup.BackupResult result) {
        return result.isFailed() ? "Pipper — Clear ALL Trades" : "Pipper — Cleared";
    }
}

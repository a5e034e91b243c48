/*
 * Four bin command buttons whose listeners pass the matching on* handler to view.showError with a
 * failure text, so the view decides how a command is run and reported. Each handler hands the
 * whole flow to ImageTrash when the store reports isConfigured; otherwise it runs a local flow of
 * checking the selection, building a prompt, confirming, calling the RecycleBin, refreshing the
 * view and showing a summarize line. A null store hides every button, and each handler returns
 * early for it. updateButtons must be called after selection or mode changes, since nothing here
 * re-evaluates enablement on its own.
 */
package com.calnera.bookmap.pipper.screenshot;

import java.awt.Component;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;

import com.calnera.bookmap.pipper.ui.FontSafe;

/**
 * Owns the four bin command buttons - Delete, Undo delete, Restore and
 * Empty - with their shared wording, enablement and confirmations.
 */
public final class RecycleBinButtons {

    /** The confirmation a destructive action must pass. */
    public interface Confirmation {
        /**
         * A true result is the only way a destructive handler proceeds; false leads to a "Nothing
         * …" status line.
         */
        boolean ask(Component parent, String title, String message);
    }

    /** Confirms through a modal warning prompt. */
    public static final Confirmation defaultConfirmation = (parent, title, message)
            -> FontSafe.showOption(parent, message, title,
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE)
            == JOptionPane.OK_OPTION;

    /** The surface a button command acts on. */
    public interface BinView {
        /** The selected image files. */
        List<Path> selectedImages();

        /** The selected Recently deleted entries. */
        List<RecycleBin.Entry> selectedTrashed();

        /** Every Recently deleted entry, for Empty. */
        List<RecycleBin.Entry> trashContents();

        /** The UI parent to anchor confirmations on. */
        Component parentComponent();

        /** Show a status line. */
        void showMessage(String line);

        /** Re-read the view after a bin command. */
        void refresh();

        /** Run a command; the message describes a failure to start it. */
        void showError(String context, Runnable action);
    }

    /**
     * The ellipsis marks the two buttons that ask for confirmation before acting.
     */
    public final JButton deleteButton = new JButton("Delete\u2026");
    public final JButton undoButton = new JButton("Undo delete");
    public final JButton restoreButton = new JButton("Restore");
    public final JButton emptyButton = new JButton("Empty\u2026");

    /**
     * May be null; every handler and updateButtons check for that before using it.
     */
    private final RecycleBin store;
    private final Confirmation confirmation;
    private final BinView view;
    private final String singular;
    private final String plural;

    /**
     * @param singular wording for one image
     * @param plural   wording for several images
     */
    public RecycleBinButtons(RecycleBin store, Confirmation confirmation, BinView view,
            String singular, String plural) {
        this.store = store;
        // A null confirmation falls back to the modal OK/Cancel warning prompt.
        this.confirmation = confirmation == null ? defaultConfirmation : confirmation;
        this.view = view;
        this.singular = singular;
        this.plural = plural;
        deleteButton.setName("pipper.bin.delete");
        undoButton.setName("pipper.bin.undo");
        restoreButton.setName("pipper.bin.restore");
        emptyButton.setName("pipper.bin.empty");
        // Failure texts differ per command; how showError runs the action and reports a failure is
        // up to the view.
        deleteButton.addActionListener(event -> view.showError(
                "Not deleted: the delete could not start", this::onDelete));
        undoButton.addActionListener(event -> view.showError(
                "The delete could not be undone", this::onUndo));
        restoreButton.addActionListener(event -> view.showError(
                "Not restored: the restore could not start", this::onRestore));
        emptyButton.addActionListener(event -> view.showError(
                "Recently deleted could not be emptied", this::onEmpty));
    }

    /**
     * Recompute every button's enabled state and visibility from the bin
     * and the view's current selection. The active mode shows Delete
     * and Undo; the trash mode shows Restore and Empty.
     */
    public void updateButtons(boolean showTrash) {
        // Without a store all four buttons are hidden and their enabled state is left as it was.
        boolean configured = store != null;
        deleteButton.setVisible(configured && !showTrash);
        undoButton.setVisible(configured && !showTrash);
        restoreButton.setVisible(configured && showTrash);
        emptyButton.setVisible(configured && showTrash);
        if (!configured) {
            return;
        }
        // Delete needs at least one selected image; Undo depends only on the store having a
        // current batch, although it is visible only in the active mode.
        deleteButton.setEnabled(!showTrash && !view.selectedImages().isEmpty());
        undoButton.setEnabled(store.hasCurrentBatch());
        restoreButton.setEnabled(showTrash && !view.selectedTrashed().isEmpty());
        emptyButton.setEnabled(showTrash && !view.trashContents().isEmpty());
    }

    /** The command buttons, in their fixed order. */
    public List<JButton> buttons() {
        // Order is Delete, Undo, Restore, Empty; the list from Arrays.asList cannot grow or
        // shrink.
        return Arrays.asList(deleteButton, undoButton, restoreButton, emptyButton);
    }

    /** Move the selected images into Recently deleted, after confirming. */
    void onDelete() {
        // A configured store takes the ImageTrash path, so the local flow below runs only for a
        // non-null store that is not configured.
        if (store != null && store.isConfigured()) {
            ImageTrash.deleteImages(store, confirmation, view, singular, plural);
            return;
        }
        List<Path> images = view.selectedImages();
        // A null store reports the same hint as an empty selection.
        if (store == null || images.isEmpty()) {
            view.showMessage("Select what to delete first");
            return;
        }
        int count = images.size();
        StringBuilder prompt = new StringBuilder(count == 1
                ? "Delete 1 " + singular + "?\nIt goes to Recently deleted, where it can be "
                + "restored. After 30 days it goes to the Windows Recycle Bin."
                : "Delete " + count + " " + plural + "?\nThey go to Recently deleted, where "
                + "they can be restored. After 30 days they go to the Windows Recycle Bin.");
        // Null paths and paths that are not regular files count as gone: 3 selected with 1 missing
        // adds "1 of these images are already gone from disk".
        int gone = 0;
        for (Path image : images) {
            if (image == null || !Files.isRegularFile(image)) {
                gone++;
            }
        }
        if (gone > 0) {
            prompt.append("\n\n").append(count == 1
                    ? "The image is already gone from disk. Delete removes Pipper's record of it."
                    : gone + " of these images are already gone from disk. "
                    + "Delete removes Pipper's records of them.");
        }
        // Each returned key names a trade that loses a screenshot; they are joined with "; " in
        // the prompt.
        List<String> protected_ = store.recordKeysFor(images);
        if (!protected_.isEmpty()) {
            prompt.append("\n\n").append(protected_.size() == 1
                    ? "This trade loses a screenshot: "
                    : "These trades lose a screenshot: ").append(String.join("; ", protected_));
        }
        // The title uses the singular wording for one image and the plural wording otherwise, e.g.
        // "Delete 3" plus the plural.
        if (!confirmation.ask(view.parentComponent(),
                "Delete " + (count == 1 ? singular : plural), prompt.toString())) {
            view.showMessage("Nothing deleted");
            return;
        }
        // Refreshing before the status line lets the view show the new state alongside the result.
        RecycleBin.Result result = store.moveToRecentlyDeleted(images);
        view.refresh();
        view.showMessage(summarize(result, "deleted (in Recently deleted)", "not deleted"));
    }

    /** Undo the bin's current delete. */
    void onUndo() {
        // Same split as onDelete: a configured store goes through ImageTrash.restoreCurrentOwner.
        if (store != null && store.isConfigured()) {
            ImageTrash.restoreCurrentOwner(store, view);
            return;
        }
        // With no store there is nothing to undo, and no status line is shown.
        if (store == null) {
            return;
        }
        // Undo acts on the store's current batch, not on the view's selection.
        RecycleBin.Result result = store.restoreCurrentBatch();
        view.refresh();
        view.showMessage(summarize(result, "restored", "not restored"));
    }

    /** Restore the trash view's selected entries. */
    void onRestore() {
        // A configured store hands the selected entries to ImageTrash.restoreSelected.
        if (store != null && store.isConfigured()) {
            ImageTrash.restoreSelected(store, view);
            return;
        }
        List<RecycleBin.Entry> selected = view.selectedTrashed();
        if (store == null || selected.isEmpty()) {
            view.showMessage("Select what to restore first");
            return;
        }
        // Only the selected trashed entries are restored, and the result goes through summarize
        // like the other commands.
        RecycleBin.Result result = store.restoreEntries(selected);
        view.refresh();
        view.showMessage(summarize(result, "restored", "not restored"));
    }

    /** Send every Recently deleted entry to the Windows Recycle Bin, after confirming. */
    void onEmpty() {
        // A configured store hands the whole Empty flow, including its confirmation, to
        // ImageTrash.
        if (store != null && store.isConfigured()) {
            ImageTrash.emptyRecentlyDeleted(store, confirmation, view);
            return;
        }
        List<RecycleBin.Entry> recoverable = view.trashContents();
        if (store == null || recoverable.isEmpty()) {
            view.showMessage("Recently deleted is empty");
            return;
        }
        int count = recoverable.size();
        // Entries flagged missing have no image left; with 2 of them the prompt says "2 have no
        // image".
        int withoutImage = 0;
        for (RecycleBin.Entry entry : recoverable) {
            if (entry.missing) {
                withoutImage++;
            }
        }
        // No missing entries means no extra paragraph in the prompt.
        String note = withoutImage == 0 ? "" : "\n\n" + (withoutImage == 1
                ? "1 has no image (it was already gone); its record is removed."
                : withoutImage + " have no image (it was already gone); their records are removed.");
        if (!confirmation.ask(view.parentComponent(), "Empty Recently deleted",
                "Move " + count + (count == 1 ? " item" : " items")
                        + " from Recently deleted to the Windows Recycle Bin?" + note)) {
            view.showMessage("Nothing moved");
            return;
        }
        // Sends the whole trash list as read before the prompt, not a fresh read.
        RecycleBin.Result result = store.sendToRecycleBin(recoverable);
        view.refresh();
        view.showMessage(summarize(result, "moved to the Windows Recycle Bin",
                "still in Recently deleted"));
    }

    /** Join finished and failed counts into one short status line. */
    public static String summarize(RecycleBin.Result result, String doneText, String failedText) {
        // The done part is dropped only when nothing finished and failures exist: count 0 with
        // messages [x, y] and "not restored" gives "2 not restored: x; y"; count 3 with no
        // messages gives "3 restored"; count 0 with no messages gives "0 restored".
        String done = result.count <= 0 && !result.messages.isEmpty()
                ? ""
                : result.count + " " + doneText;
        if (result.messages.isEmpty()) {
            return done;
        }
        String failed = result.messages.size() + " " + failedText + ": "
                + String.join("; ", result.messages);
        // With both parts present the line reads like "2 restored; 1 not restored: reason".
        return done.isEmpty() ? failed : done + "; " + failed;
    }
}

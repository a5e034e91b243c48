/*
 * Drives the Recently deleted actions: deleting selected images into the bin, restoring entries,
 * and emptying or purging expired entries to the Windows Recycle Bin. File and record work goes
 * through bin.runGuarded, while confirmations and view updates are routed to the Swing event
 * thread by runOnEdt. Deletes and restores handle one item at a time: each item's completion
 * callback starts the next, so items run in order, and an outcome marked restored stops the chain
 * early. Each delete and restore chain ends in finishAction, which runs bin.recoverPending before
 * refreshing the view. Emptying is bracketed by tryBeginOperation and endOperation and holds a
 * RecoveryLock on the bin root.
 */
package com.calnera.bookmap.pipper.screenshot;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

import com.calnera.bookmap.pipper.screenshot.ImageRecovery.Retirement;
import com.calnera.bookmap.pipper.screenshot.RecycleBin.Entry;
import com.calnera.bookmap.pipper.screenshot.RecycleBin.PendingChange;
import com.calnera.bookmap.pipper.screenshot.RecycleBin.RecordHandler;
import com.calnera.bookmap.pipper.screenshot.RecycleBin.Result;
import com.calnera.bookmap.pipper.screenshot.RecycleBinButtons.BinView;
import com.calnera.bookmap.pipper.screenshot.RecycleBinButtons.Confirmation;

final class ImageTrash {
    private ImageTrash() {}

    /**
     * Runs at once when already on the event thread, otherwise queues it, so callers on either
     * thread can touch Swing.
     */
    private static void runOnEdt(Runnable action) {
        if (SwingUtilities.isEventDispatchThread()) {
            action.run();
        } else {
            SwingUtilities.invokeLater(action);
        }
    }

    private static String failureMessage(Throwable error) {
        // Falls back to a fixed text when the error or its message is null.
        String message = error == null ? null : error.getMessage();
        return message != null ? message : "The image action could not be completed.";
    }

    /**
     * Snapshots the selection, scans each path's linked records inside runGuarded, asks for
     * confirmation on the event thread, then starts the sequential deleteNext chain; singular and
     * plural are the nouns used in the dialog.
     */
    static void deleteImages(RecycleBin bin, Confirmation confirmation, BinView view, String singular, String plural) {
        List<Path> paths = new ArrayList<>(view.selectedImages());
        if (paths.isEmpty()) { view.showMessage("Select what to delete first"); return; }
        view.showMessage("Checking the selected images and their saved links...");
        // Fetched once, so every path is checked against the same handler list.
        List<RecordHandler> handlers = bin.getHandlers();
        bin.runGuarded(() -> {
            DeleteBatch batch = new DeleteBatch(paths);
            try {
                for (Path path : batch.paths) {
                    if (path == null) throw new IOException("An image path is unavailable");
                    // Missing files are counted but still processed, because their saved links can
                    // still be set aside.
                    if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) batch.missingCount++;
                    // Maps each handler key to a copy of the record paths it would change;
                    // LinkedHashMap keeps handler order in the snapshot handed to beginSession.
                    Map<String, List<String>> owners = new LinkedHashMap<>();
                    for (RecordHandler handler : handlers) {
                        PendingChange change = handler.changeFile(path);
                        // put returns the earlier value, so a non-null result means two handlers
                        // share one key.
                        if (owners.put(handler.getKey(), Collections.unmodifiableList(new ArrayList<>(change.getPaths()))) != null) {
                            throw new IOException("An image record owner is duplicated");
                        }
                        if (!change.getPaths().isEmpty()) {
                            // Known keys get friendly wording, for example "playbook" gives
                            // "Playbook entries"; any other key gives "saved image records".
                            String area = "trades".equals(handler.getKey()) ? "saved trades"
                                    : "playbook".equals(handler.getKey()) ? "Playbook entries"
                                    : "examples".equals(handler.getKey()) ? "examples"
                                    : "saved image records";
                            batch.notices.add(path.getFileName() + ": linked " + area
                                    + " will be set aside and restored with this image.");
                        }
                    }
                    // Added once per path, so ownerSnapshots.get(i) always matches paths.get(i) in
                    // deleteNext.
                    batch.ownerSnapshots.add(Collections.unmodifiableMap(owners));
                }
            } catch (Exception error) {
                // Rethrown unchecked because the lambda cannot throw IOException.
                throw new IllegalStateException(error.getMessage(), error);
            }

            runOnEdt(() -> {
                String noun = batch.paths.size() == 1 ? singular : plural;
                String message = "Delete " + batch.paths.size() + " " + noun + "?\nThey go to Recently deleted"
                        + " with their editable image files and saved links. After 30 days they go to the"
                        + " Windows Recycle Bin.";
                if (batch.missingCount > 0) {
                    message += "\n\n" + batch.missingCount + " image files are already missing; only their saved links can be set aside.";
                }
                if (!batch.notices.isEmpty()) message += "\n\n" + String.join("\n", batch.notices);
                if (!confirmation.ask(view.parentComponent(), "Delete " + noun, message)) {
                    view.showMessage("Nothing deleted");
                    return;
                }
                // One random id is shared by every item of this delete, so restoreCurrentOwner can
                // later pick out the whole batch.
                String batchId = "batch-" + UUID.randomUUID().toString();
                deleteNext(bin, view, batch, batchId, 0, 0, new ArrayList<>());
            });
        }, error -> runOnEdt(() -> view.showMessage(failureMessage(error))));
    }

    /**
     * Recurses through completion callbacks rather than a loop; index, the running success count
     * and the shared messages list carry the state from one item to the next.
     */
    private static void deleteNext(RecycleBin bin, BinView view, DeleteBatch batch, String batchId,
                                   int index, int succeeded, ArrayList<String> messages) {
        if (index >= batch.paths.size()) {
            finishAction(bin, view, new Result(succeeded, messages), "deleted (in Recently deleted)", "not deleted");
            return;
        }

        bin.runChange(bin.beginSession(batch.paths.get(index), batch.ownerSnapshots.get(index), batchId),
                bin.getExecutor(), outcome -> {
            // For example, after two successes a failed outcome keeps total at 2 and the chain
            // moves on to the next path.
            int total = succeeded + (outcome.ok ? 1 : 0);
            // Plain successes are only counted; failures and restored outcomes also get a per-file
            // line.
            if (!outcome.ok || outcome.restored) {
                messages.add(batch.paths.get(index).getFileName() + ": " + outcome.message);
            }
            // A restored outcome ends the batch: later paths are not attempted and the summary
            // covers only the items handled so far.
            if (outcome.restored) {
                finishAction(bin, view, new Result(total, messages), "deleted (in Recently deleted)", "not deleted");
                return;
            }
            deleteNext(bin, view, batch, batchId, index + 1, total, messages);
        });
    }

    /** Restores the items whose batch matches the bin's current batch. */
    static void restoreCurrentOwner(RecycleBin bin, BinView view) {
        ArrayList<Entry> entries = new ArrayList<>();
        // Objects.equals lets a null active batch match entries whose batch is also null; with no
        // matches, restoreNext goes straight to finishAction with zero successes.
        String activeBatch = bin.getBatch();
        for (Entry entry : bin.currentItems()) {
            if (Objects.equals(activeBatch, entry.batch)) entries.add(entry);
        }
        restoreNext(bin, view, entries, 0, 0, new ArrayList<>());
    }

    static void restoreSelected(RecycleBin bin, BinView view) {
        // Copied so later changes to the view's selection do not alter the list being walked.
        List<Entry> entries = new ArrayList<>(view.selectedTrashed());
        if (entries.isEmpty()) { view.showMessage("Select what to restore first"); return; }
        restoreNext(bin, view, entries, 0, 0, new ArrayList<>());
    }

    private static void restoreNext(RecycleBin bin, BinView view, List<Entry> entries, int index,
                                    int succeeded, ArrayList<String> messages) {
        if (index >= entries.size()) {
            finishAction(bin, view, new Result(succeeded, messages), "restored", "not restored");
            return;
        }

        Entry entry = entries.get(index);
        // Same accumulation and early stop as deleteNext, but each entry goes through beginRestore
        // and runChangeChecked.
        bin.runChangeChecked(bin.beginRestore(entry, bin.getListener()), bin.getExecutor(), outcome -> {
            int total = succeeded + (outcome.ok ? 1 : 0);
            if (!outcome.ok || outcome.restored) messages.add(entry.getFileName() + ": " + outcome.message);
            if (outcome.restored) {
                finishAction(bin, view, new Result(total, messages), "restored", "not restored");
                return;
            }
            restoreNext(bin, view, entries, index + 1, total, messages);
        });
    }

    static void emptyRecentlyDeleted(RecycleBin bin, Confirmation confirmation, BinView view) {
        // Copied so the confirmed count and the emptied items stay the same list.
        List<Entry> items = new ArrayList<>(view.trashContents());
        if (items.isEmpty()) { view.showMessage("Recently deleted is empty"); return; }
        if (!confirmation.ask(view.parentComponent(), "Empty Recently deleted",
                "Move " + items.size() + " items, including their editable image files, to the Windows Recycle Bin?")) {
            view.showMessage("Nothing moved");
            return;
        }
        emptyBin(bin, items, result -> finishAction(bin, view, result,
                "moved to the Windows Recycle Bin", "still in Recently deleted"));
    }

    static void purgeExpired(RecycleBin bin, long nowMs, Consumer<Result> callback) {
        ArrayList<Entry> expired = new ArrayList<>();
        for (Entry entry : bin.currentItems()) {
            // 2592000000 ms is 30 × 24 × 3600 × 1000, that is 30 days; the test is strict, so an
            // entry exactly 30 days old stays for now.
            if (nowMs - entry.deletedAtMs > 2592000000L) expired.add(entry);
        }
        if (expired.isEmpty()) {
            // Nothing expired: the callback runs at once on the calling thread with zero removed.
            callback.accept(new Result(0, Collections.emptyList()));
            return;
        }
        emptyBin(bin, expired, callback);
    }

    private static void emptyBin(RecycleBin bin, List<Entry> requested, Consumer<Result> callback) {
        // When the operation cannot begin, the failure is reported without calling endOperation,
        // since nothing was started; every later path ends the operation on the event thread.
        if (!bin.tryBeginOperation()) {
            callback.accept(new Result(0, Collections.singletonList(
                    "Finish or recover the pending image change first.")));
            return;
        }
        bin.runGuarded(() -> {
            ArrayList<String> messages = new ArrayList<>();
            int removed = 0;
            // The lock covers the whole loop and recoverPending and is released by
            // try-with-resources; if acquiring it fails, only that message is reported and removed
            // stays 0.
            try (RecoveryLock lock = RecoveryLock.acquire(bin.getRoot())) {
                for (Entry entry : requested) {
                    try {
                        // An entry is identified by its JSON form; if that exact form is no longer
                        // listed, the entry changed after the view read it and is skipped with a
                        // message.
                        String id = RecycleBin.toJson(entry);
                        if (!bin.listEntryIds().contains(id)) {
                            throw new IOException("The saved image item changed");
                        }
                        // An entry carrying an edit may be emptied only once that edit is in the
                        // BINNED state.
                        if (entry.edit != null && !"BINNED".equals(entry.edit.state)) {
                            throw new IOException("Recover the unfinished image change before emptying it");
                        }
                        // A missing entry with no moved files has no image to send away: only its
                        // record is handled through restoreRecord and counted, and if an edit
                        // exists its bin folder is then deleted, a failure there only adding a
                        // note.
                        if (entry.missing && (entry.edit == null || entry.edit.fromPaths.isEmpty())) {
                            if (entry.edit != null) ImageRecovery.verifyMissingBin(entry);
                            bin.restoreRecord(entry);
                            removed++;
                            if (entry.edit != null) {
                                try {
                                    Files.delete(Path.of(entry.binPath));
                                } catch (IOException cleanup) {
                                    messages.add(entry.getFileName()
                                            + ": saved links removed; an empty bin folder still needs cleanup");
                                }
                            }
                            continue;
                        }
                        Path image = Path.of(entry.binPath);
                        // The bin path must be absolute, already normalized and not a symbolic
                        // link; for example a path containing ".." differs from its normalize()
                        // form and is rejected.
                        if (!image.isAbsolute() || !image.equals(image.normalize()) || Files.isSymbolicLink(image)) {
                            throw new IOException("The saved image path is invalid");
                        }
                        Retirement retirement = ImageRecovery.retire(entry);
                        boolean moved = false;
                        try {
                            retirement.verifyAndRetire();
                            // Success needs an available mover, a true result and the file really
                            // gone afterwards; any of these failing counts as not moved.
                            if (!bin.getMover().isAvailable() || !bin.getMover().moveToTrash(image)
                                    || Files.exists(image, LinkOption.NOFOLLOW_LINKS)) {
                                throw new IOException("The item could not go to the Windows Recycle Bin");
                            }
                            // Set only after the move is confirmed, so a later failure in
                            // finishRetirement or restoreRecord is never rolled back by
                            // retireUnderLock; removed is already counted then.
                            moved = true;
                            removed++;
                            retirement.finishRetirement();
                            try {
                                bin.restoreRecord(entry);
                            } catch (IOException recordCleanup) {
                                messages.add(entry.getFileName()
                                        + ": moved to the Recycle Bin, but its list entry still needs cleanup");
                            }
                        } catch (Exception error) {
                            // Rollback runs only when the file did not leave; a rollback failure
                            // is attached as suppressed so the original error is the one reported.
                            if (!moved) {
                                try {
                                    retirement.retireUnderLock();
                                } catch (Exception rollbackError) {
                                    error.addSuppressed(rollbackError);
                                }
                            }
                            throw error;
                        }
                    } catch (Exception error) {
                        // One entry's failure becomes a message and the loop goes on with the next
                        // entry.
                        messages.add(entry.getFileName() + ": " + failureMessage(error));
                    }
                }
                // Runs after every entry, still under the lock, so interrupted changes are cleared
                // before the result is shown.
                bin.recoverPending();
            } catch (Exception error) {
                messages.add(failureMessage(error));
            }

            Result outcome = new Result(removed, messages);
            runOnEdt(() -> {
                // The operation is ended on the event thread just before the callback sees the
                // result.
                bin.endOperation();
                callback.accept(outcome);
            });
        }, error -> runOnEdt(() -> {
            bin.endOperation();
            callback.accept(new Result(0, Collections.singletonList(failureMessage(error))));
        }));
    }

    /**
     * Runs recoverPending first; if that fails, the error message is still shown next to the
     * action's summary, but the view is not refreshed.
     */
    private static void finishAction(RecycleBin bin, BinView view, Result result, String successVerb, String failureLocation) {
        bin.runGuarded(() -> {
            try {
                bin.recoverPending();
            } catch (IOException error) {
                throw new IllegalStateException(error.getMessage(), error);
            }
            runOnEdt(() -> {
                view.refresh();
                view.showMessage(RecycleBinButtons.summarize(result, successVerb, failureLocation));
            });
        }, error -> runOnEdt(() -> view.showMessage(
                RecycleBinButtons.summarize(result, successVerb, failureLocation) + "; " + failureMessage(error))));
    }

    /**
     * Scan state filled inside runGuarded and read later on the event thread; paths is an
     * unmodifiable copy, and ownerSnapshots runs parallel to it.
     */
    private static final class DeleteBatch {
        final List<Path> paths;
        final List<Map<String, List<String>>> ownerSnapshots = new ArrayList<>();
        final List<String> notices = new ArrayList<>();
        int missingCount;
        DeleteBatch(List<Path> paths) { this.paths = Collections.unmodifiableList(new ArrayList<>(paths)); }
    }
}

/*
 * Static helpers that coordinate image changes, saved-item lists and recovery on a shared
 * RecycleBin, whose fields (handlers, listener, executor, stopped, operating, locked, trashMover,
 * cachedItems) act as the common state. Entry points check for the Swing event thread, claim or
 * test state under the RecycleBin monitor, and hand file work to the bound executor. Results come
 * back through callbacks posted with SwingUtilities.invokeLater. bindHostAndWorker must run first,
 * because runOnWorker and the transaction factories read the executor and listener it stores. A
 * started change ends in finishChange, which releases the operating claim and decides whether
 * recovery stays locked.
 */
package com.calnera.bookmap.pipper.screenshot;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

import com.calnera.bookmap.pipper.capture.CaptureManager;
import com.calnera.bookmap.pipper.screenshot.RecycleBin.Executor;
import com.calnera.bookmap.pipper.screenshot.RecycleBin.Commit;
import com.calnera.bookmap.pipper.screenshot.RecycleBin.Session;
import com.calnera.bookmap.pipper.screenshot.RecycleBin.PendingChange;
import com.calnera.bookmap.pipper.screenshot.RecycleBin.RecordHandler;
import com.calnera.bookmap.pipper.screenshot.RecycleBin.Entry;
import com.calnera.bookmap.pipper.screenshot.RecycleBin.Result;
import com.calnera.bookmap.pipper.screenshot.RecycleBin.Status;
import com.calnera.bookmap.pipper.json.JsonFiles;

final class ImageTransactions {
    private ImageTransactions() {}

    /**
     * Runs on the event thread only and rejects a null host or worker. It then stores the
     * handlers, the host and an executor that wraps each runnable, failure consumer and cleanup
     * flag in a CaptureManager.ImageTask for the worker.
     */
    static void bindHostAndWorker(RecycleBin summarizer, Commit function, Consumer<CaptureManager.ImageTask> consumer) {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("EDT required");
        }
        if (function == null || consumer == null) {
            throw new IllegalArgumentException("Image host and worker required");
        }
        List<RecordHandler> list = summarizer.getHandlers();
        HashSet<Object> hashSet = new HashSet<>();
        for (RecordHandler RecordHandler : list) {
            // HashSet.add returns false for a key already seen, so two handlers with the same key
            // both pass the null checks and the second one throws.
            if (RecordHandler == null || RecordHandler.getKey() == null || !hashSet.add(RecordHandler.getKey())) {
                throw new IllegalArgumentException("Image reference owners are unavailable or duplicated");
            }
        }
        summarizer.cachedHandlers = list;
        summarizer.listener = function;
        // The third lambda argument is the cleanup flag; it decides what cancel() does and what
        // isCleanup() reports.
        summarizer.executor = (runnable, consumer2, bl) -> {
            CaptureManager.ImageTask imageTask = new CaptureManager.ImageTask(){

                @Override
                public boolean isCleanup() {
                    return bl;
                }

                @Override
                public void run() {
                    runnable.run();
                }

                @Override
                public void fail(Throwable throwable) {
                    consumer2.accept(throwable);
                }

                @Override
                public void cancel() {
                    // cleanup tasks still run when the worker stops
                    if (bl) {
                        runnable.run();
                        return;
                    }
                    // A non-cleanup task that is cancelled never runs, so its failure consumer
                    // gets a CancellationException in place of a result.
                    consumer2.accept(new CancellationException("The image worker stopped"));
                }
            };
            try {
                consumer.accept(imageTask);
            }
            catch (Throwable throwable) {
                // If the worker refuses the task by throwing, the throwable reaches the same
                // failure consumer a running task would use.
                imageTask.fail(throwable);
            }
        };
    }

    /**
     * Asks each cached handler about the path off the UI thread and returns true if any reports a
     * non-empty path list. It goes on past the first hit, so a malformed answer from a later
     * handler still throws, and an empty handler list returns false.
     */
    static boolean hasImageReference(RecycleBin summarizer, Path path) throws IOException, NoSuchAlgorithmException {
        RecycleBin.ensureOffUiThread();
        List<RecordHandler> list = summarizer.cachedHandlers;
        if (summarizer.stopped || list == null || path == null) {
            throw new IOException("Image reference admission is unavailable");
        }
        boolean bl = false;
        for (RecordHandler RecordHandler : list) {
            PendingChange imageRecord = RecordHandler.changeFile(path);
            // The answer must carry the asking handler's own key as its id and a non-null path
            // list; anything else is treated as an unreadable check.
            if (imageRecord == null || !RecordHandler.getKey().equals(imageRecord.getId()) || imageRecord.getPaths() == null) {
                throw new IOException("An image reference owner could not be checked");
            }
            if (imageRecord.getPaths().isEmpty()) continue;
            bl = true;
        }
        return bl;
    }

    /**
     * Sets stopped and reads the active runner under the lock, then cancels outside it, so a slow
     * cancel cannot block other threads that wait on the monitor.
     */
    static void beginShutdown(RecycleBin summarizer) {
        ImageChangeRunner imageChangeRunner;
        synchronized (summarizer) {
            summarizer.stopped = true;
            imageChangeRunner = summarizer.trashMover;
        }
        if (imageChangeRunner != null) {
            imageChangeRunner.cancel();
        }
    }

    /**
     * Releases the operating claim and settles locked. bl3 forces locked to true. bl alone leaves
     * locked true only when the session can roll back. The host's onDone fires only when bl is
     * set, bl3 is not, and locked ended false.
     */
    static void finishChange(RecycleBin summarizer, ImageChangeRunner imageChangeRunner, boolean bl, boolean bl2, boolean bl3, Session imageOperation) {
        boolean needNotify;
        boolean need = bl && !bl3 && imageOperation.canRollback();
        synchronized (summarizer) {
            summarizer.operating = false;
            // The runner is cleared only if it is still the registered one, so a runner that
            // finishes late cannot drop a newer runner's registration.
            if (summarizer.trashMover == imageChangeRunner) {
                summarizer.trashMover = null;
            }
            if (bl3) {
                summarizer.locked = true;
            } else if (bl) {
                summarizer.locked = need;
            }
            // Worked example: with bl true, bl3 false and canRollback false, locked becomes false
            // and onDone runs; with canRollback true, locked stays true and no notification is
            // sent.
            needNotify = bl && !bl3 && !summarizer.locked;
        }
        if (needNotify) {
            try {
                summarizer.listener.onDone();
            }
            catch (Throwable throwable) {
                // callback failures are ignored
            }
        }
    }

    /**
     * When the bin is not configured, the records are handed back at once on the calling thread.
     * Otherwise pending changes are recovered through runGuarded, and the cached list is delivered
     * later on the event thread.
     */
    static void loadSavedItems(RecycleBin summarizer, BiConsumer<List<Entry>, String> biConsumer) {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("EDT required");
        }
        if (!summarizer.isConfigured()) {
            biConsumer.accept(summarizer.listRecords(), null);
            return;
        }
        summarizer.runGuarded(() -> {
            try {
                summarizer.recoverPending();
            }
            catch (IOException iOException) {
                throw new IllegalStateException(iOException.getMessage(), iOException);
            }
            // The failure branch still delivers cachedItems, with an error text, so the caller
            // always gets a list to show.
            SwingUtilities.invokeLater(() -> biConsumer.accept(summarizer.cachedItems, null));
        }, throwable -> SwingUtilities.invokeLater(() -> biConsumer.accept(summarizer.cachedItems, throwable.getMessage() == null ? "The saved image list could not be checked." : throwable.getMessage())));
    }

    /**
     * Works like loadSavedItems, except that after recovery it purges items older than
     * expiryMillis on the event thread. On failure it reports a Result with count 0 and one
     * message.
     */
    static void loadSavedItemAt(RecycleBin summarizer, long expiryMillis, Consumer<Result> consumer) {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("EDT required");
        }
        if (!summarizer.isConfigured()) {
            consumer.accept(summarizer.purgeExpired(expiryMillis));
            return;
        }
        summarizer.runGuarded(() -> {
            try {
                summarizer.recoverPending();
            }
            catch (IOException iOException) {
                throw new IllegalStateException(iOException.getMessage(), iOException);
            }
            SwingUtilities.invokeLater(() -> ImageTrash.purgeExpired(summarizer, expiryMillis, consumer));
        }, throwable -> SwingUtilities.invokeLater(() -> consumer.accept(new Result(0, Collections.singletonList(throwable.getMessage() == null ? "The saved image list could not be checked." : throwable.getMessage())))));
    }

    /**
     * Builds a new list that skips every entry whose id equals the argument, including null
     * against null, then publishes it as unmodifiable. Readers holding the old list are not
     * affected.
     */
    static void removeSavedItemById(RecycleBin summarizer, String string) {
        ArrayList<Entry> arrayList = new ArrayList<>();
        for (Entry Entry : summarizer.cachedItems) {
            if (Objects.equals(Entry.id, string)) continue;
            arrayList.add(Entry);
        }
        summarizer.cachedItems = Collections.unmodifiableList(arrayList);
    }

    /**
     * Rebuilds cachedItems from the stored lines off the UI thread. Unparseable lines are dropped.
     */
    static void reloadSavedItems(RecycleBin summarizer) throws IOException {
        RecycleBin.ensureOffUiThread();
        ArrayList<Entry> arrayList = new ArrayList<>();
        for (String string : summarizer.listEntryIds()) {
            Entry Entry = RecycleBin.parseEntry(string);
            // An entry is kept if it has an edit, is marked missing, or still has its bin file;
            // only an entry with none of these is skipped as stale.
            if (Entry == null || Entry.edit == null && !Entry.missing && !Files.exists(Path.of(Entry.binPath, new String[0]), new LinkOption[0])) continue;
            arrayList.add(Entry);
        }
        // Sorts newest first: entries deleted at 200 and 100 end up in that order.
        arrayList.sort((RecoveryItem2, RecoveryItem3) -> Long.compare(RecoveryItem3.deletedAtMs, RecoveryItem2.deletedAtMs));
        summarizer.cachedItems = Collections.unmodifiableList(arrayList);
    }

    /**
     * With no executor bound, the failure is reported at once on the caller's thread.
     */
    static void runOnWorker(RecycleBin summarizer, Runnable runnable, Consumer<Throwable> consumer) {
        Executor executor = summarizer.executor;
        if (executor == null) {
            consumer.accept(new IllegalStateException("Image worker is unavailable"));
            return;
        }
        // Any throwable, including a failed off-UI-thread check, goes to the consumer. The false
        // flag makes a cancelled task report a CancellationException.
        executor.execute(() -> {
            try {
                RecycleBin.ensureOffUiThread();
                runnable.run();
            }
            catch (Throwable throwable) {
                consumer.accept(throwable);
            }
        }, consumer, false);
    }

    /**
     * Rewrites the recovery list without this entry. Its id must appear exactly once, on a line
     * equal to the entry's current JSON.
     */
    static void removeRecoveryEntry(RecycleBin summarizer, Entry Entry) throws IOException {
        String string;
        ArrayList<String> arrayList = new ArrayList<String>(summarizer.listEntryIds());
        String string2 = RecycleBin.toJson(Entry);
        boolean bl = false;
        Iterator<String> iterator = arrayList.iterator();
        while (iterator.hasNext()) {
            string = iterator.next();
            if (!Entry.id.equals(JsonFiles.readStringField(string, "id"))) continue;
            // A second line with the same id, or a line that differs from the serialized entry,
            // means the stored item no longer matches, so nothing is written.
            if (bl || !string.equals(string2)) {
                throw new IOException("The saved image item changed");
            }
            bl = true;
            iterator.remove();
        }
        // The write happens only after the whole list has been checked, and a false return from
        // writeLines counts as failure.
        if (!bl || !JsonFiles.writeLines(summarizer.getRoot(), arrayList, "recently-deleted")) {
            throw new IOException("The saved image list could not be updated");
        }
    }

    /**
     * Unlike the other factories, this one does not check for the event thread. It uses the bound
     * listener as host and requires a non-null owner-link map.
     */
    static Session createApprovedTransaction(RecycleBin summarizer, Path path, Map<String, List<String>> map, String string) {
        ImageDeleteOperation deleteOperation = new ImageDeleteOperation(summarizer, path, null, summarizer.listener, false);
        deleteOperation.ownerLinks = Objects.requireNonNull(map, "Approved image reference census required");
        deleteOperation.displayName = string;
        return deleteOperation;
    }

    static void setRecoveryRequired(RecycleBin summarizer) {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("EDT required");
        }
        summarizer.locked = true;
    }

    static void startChange(RecycleBin summarizer, Session imageOperation, Executor executor, Consumer<Status> consumer) {
        ImageTransactions.beginTransaction(summarizer, imageOperation, executor, consumer, false);
    }

    /**
     * Only a read-only session may resume; the true flag lets it start even while recovery is
     * locked.
     */
    static void resumeChange(RecycleBin summarizer, Session imageOperation, Executor executor, Consumer<Status> consumer) {
        if (imageOperation == null || !imageOperation.isReadOnly()) {
            throw new IllegalArgumentException("Existing recovery plan required");
        }
        ImageTransactions.beginTransaction(summarizer, imageOperation, executor, consumer, true);
    }

    /**
     * Admits a change on the event thread. A non-null name from the session is reported as a
     * refusal. Otherwise the operating slot is claimed under the lock and the runner prepares
     * outside it.
     */
    static void beginTransaction(RecycleBin summarizer, Session imageOperation, Executor executor, Consumer<Status> consumer, boolean bl) {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("EDT admission required");
        }
        if (imageOperation == null || executor == null || consumer == null) {
            throw new IllegalArgumentException("Missing image transaction");
        }
        String string = null;
        // An exception from the session is reported as a refusal through the status callback
        // instead of reaching the caller.
        try {
            string = imageOperation.getName();
        }
        catch (Throwable throwable) {
            ImageTransactions.notifyStatus(consumer, new Status(false, summarizer.locked, "Image change could not be checked."));
            return;
        }
        if (string != null) {
            ImageTransactions.notifyStatus(consumer, new Status(false, summarizer.locked, string));
            return;
        }
        Status fallback = null;
        // The runner is built before taking the lock so the monitor is held only for the state
        // check and the claim.
        ImageChangeRunner imageChangeRunner = new ImageChangeRunner(summarizer, imageOperation, executor, consumer, bl);
        synchronized (summarizer) {
            // A stopped bin, a running change, or a locked bin on a fresh start all refuse; the
            // message names recovery only when locked is set.
            if (summarizer.stopped || summarizer.operating || summarizer.locked && !bl) {
                fallback =
                        new Status(false, summarizer.locked, summarizer.locked ? "Recover the unfinished image change before another change." : "Another image change is still finishing.");
            } else {
                summarizer.operating = true;
                summarizer.trashMover = imageChangeRunner;
            }
        }
        if (fallback != null) {
            ImageTransactions.notifyStatus(consumer, fallback);
            return;
        }
        imageChangeRunner.prepare();
    }

    /**
     * Delivers a status and swallows any exception the callback throws, so one bad callback cannot
     * break admission.
     */
    private static void notifyStatus(Consumer<Status> consumer, Status status) {
        try {
            consumer.accept(status);
        }
        catch (Throwable throwable) {
            // callback failures are ignored
        }
    }

    /**
     * Without configuration it reports an unsuccessful, unlocked status; otherwise it hands the
     * paths to ExpiredImageMover.
     */
    static void discardImages(RecycleBin summarizer, List<Path> list, Consumer<Status> consumer) {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("EDT required");
        }
        if (!summarizer.isConfigured()) {
            ImageTransactions.notifyStatus(consumer, new Status(false, false, "Image retention is unavailable"));
            return;
        }
        ExpiredImageMover.moveExpired(summarizer, list, consumer);
    }

    static Session createImageTransaction(RecycleBin summarizer, Path path, Commit host) {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("EDT required");
        }
        return new ImageDeleteOperation(summarizer, path, null, host, false);
    }

    /**
     * Same as createImageTransaction but marks the operation mustBeUnlinked.
     */
    static Session createDeferredTransaction(RecycleBin summarizer, Path path, Commit host) {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("EDT required");
        }
        ImageDeleteOperation deleteOperation = new ImageDeleteOperation(summarizer, path, null, host, false);
        deleteOperation.mustBeUnlinked = true;
        return deleteOperation;
    }

    /**
     * Normalizes each source and destination to an absolute path. A mapping onto itself or two
     * sources that normalize to the same path are rejected.
     */
    static Session createRelocationTransaction(RecycleBin summarizer, Map<Path, Path> map, Commit host) {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("EDT required");
        }
        if (map == null || map.isEmpty()) {
            throw new IllegalArgumentException("Image relocation paths are unavailable");
        }
        LinkedHashMap<Path, Path> linkedHashMap = new LinkedHashMap<Path, Path>();
        for (Map.Entry<Path, Path> entry : map.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                throw new IllegalArgumentException("Image relocation path is unavailable");
            }
            Path path = entry.getKey().toAbsolutePath().normalize();
            Path path2 = entry.getValue().toAbsolutePath().normalize();
            // For example, "a/../b.png" and "b.png" normalize to the same key, so put returns the
            // earlier value and the map is refused.
            if (path.equals(path2) || linkedHashMap.put(path, path2) != null) {
                throw new IllegalArgumentException("Image relocation path is ambiguous");
            }
        }
        // LinkedHashMap keeps insertion order, so the first source given becomes the operation's
        // primary path.
        ImageDeleteOperation deleteOperation = new ImageDeleteOperation(summarizer, linkedHashMap.keySet().iterator().next(), null, host, false);
        deleteOperation.relocations = Collections.unmodifiableMap(linkedHashMap);
        return deleteOperation;
    }

    /**
     * The session targets the entry's original path and passes true, unlike the other factories.
     */
    static Session createSavedItemTransaction(RecycleBin summarizer, Entry Entry, Commit host) {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("EDT required");
        }
        if (Entry == null) {
            throw new IllegalArgumentException("Saved image item required");
        }
        return new ImageDeleteOperation(summarizer, Path.of(Entry.originalPath, new String[0]), Entry, host, true);
    }

    /**
     * Runs recovery on the given executor. If a change is already operating, it returns without
     * calling the consumer. Locked is set before the work starts so no change is admitted while
     * recovery runs.
     */
    static void recoverChanges(RecycleBin summarizer, Executor executor, Consumer<String> consumer) {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("EDT required");
        }
        synchronized (summarizer) {
            if (summarizer.operating) {
                return;
            }
            summarizer.operating = true;
            summarizer.locked = true;
        }
        try {
            executor.execute(() -> {
                boolean bl = true;
                String string = null;
                try {
                    RecycleBin.ensureOffUiThread();
                    // bl starts true, so if hasRecoverable throws, the bin stays locked; otherwise
                    // locked ends up as hasRecoverable's answer from before recoverPending ran.
                    bl = summarizer.hasRecoverable();
                    summarizer.recoverPending();
                }
                catch (Throwable throwable) {
                    string = "The image recovery list could not be checked.";
                }
                // Final copies are needed because the lambda below captures them.
                boolean bl2 = bl;
                String string2 = string;
                SwingUtilities.invokeLater(() -> {
                    synchronized (summarizer) {
                        summarizer.operating = false;
                        summarizer.locked = bl2;
                    }
                    try {
                        consumer.accept(string2);
                    }
                    catch (Throwable throwable) {
                        // callback failures are ignored
                    }
                });
            }, throwable -> SwingUtilities.invokeLater(() -> {
                synchronized (summarizer) {
                    summarizer.operating = false;
                    summarizer.locked = true;
                }
                try {
                    consumer.accept("The image worker is unavailable; recovery must be checked before changing images.");
                }
                catch (Throwable throwable2) {}
            }), false);
        }
        catch (Throwable throwable2) {
            // The executor threw synchronously, so only operating is cleared; locked stays true
            // from above and the message goes to the consumer on the calling thread.
            synchronized (summarizer) {
                summarizer.operating = false;
            }
            try {
                consumer.accept("The image worker is unavailable; recovery must be checked before changing images.");
            }
            catch (Throwable throwable3) {
                // callback failures are ignored
            }
        }
    }

    /**
     * Reads the recovery list line by line. A missing file yields an empty list.
     */
    static List<String> readRecoveryList(RecycleBin summarizer) throws IOException {
        if (Files.notExists(summarizer.getRoot(), LinkOption.NOFOLLOW_LINKS)) {
            return Collections.emptyList();
        }
        // A symbolic link, a non-regular file or a file over 64 MiB (67108864 bytes) is refused
        // before any content is read.
        if (Files.isSymbolicLink(summarizer.getRoot()) || !Files.isRegularFile(summarizer.getRoot(), new LinkOption[0]) || Files.size(summarizer.getRoot()) > 67108864L) {
            throw new IOException("The image recovery list cannot be read safely");
        }
        ArrayList<String> arrayList = new ArrayList<String>();
        for (String string : Files.readAllLines(summarizer.getRoot(), StandardCharsets.UTF_8)) {
            // One line longer than 0x800000 characters fails the whole read instead of being
            // skipped.
            if (string.length() > 0x800000) {
                throw new IOException("An image recovery item is too large");
            }
            // Blank or whitespace-only lines are dropped, so callers never see empty records.
            if (string.trim().isEmpty()) continue;
            arrayList.add(string);
        }
        return arrayList;
    }
}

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
import com.calnera.bookmap.pipper.core.screenshot.Summarizer.Executor;
import com.calnera.bookmap.pipper.core.screenshot.Summarizer.ImageHost;
import com.calnera.bookmap.pipper.core.screenshot.Summarizer.ImageOperation;
import com.calnera.bookmap.pipper.core.screenshot.Summarizer.ImageRecord;
import com.calnera.bookmap.pipper.core.screenshot.Summarizer.RecordOwner;
import com.calnera.bookmap.pipper.core.screenshot.Summarizer.RecoveryItem;
import com.calnera.bookmap.pipper.core.screenshot.Summarizer.Result;
import com.calnera.bookmap.pipper.core.screenshot.Summarizer.Status;
import com.calnera.bookmap.pipper.json.JsonFiles;

final class ImageTransactions {
    private ImageTransactions() {}

    static void bindHostAndWorker(Summarizer summarizer, ImageHost function, Consumer<CaptureManager.ImageTask> consumer) {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("EDT required");
        }
        if (function == null || consumer == null) {
            throw new IllegalArgumentException("Image host and worker required");
        }
        List<RecordOwner> list = summarizer.getReferenceOwners();
        HashSet<Object> hashSet = new HashSet<>();
        // Every key is checked before any field is assigned, so a null or duplicate key leaves the
        // previous binding untouched.
        for (RecordOwner RecordOwner : list) {
            if (RecordOwner == null || RecordOwner.getKey() == null || !hashSet.add(RecordOwner.getKey())) {
                throw new IllegalArgumentException("Image reference owners are unavailable or duplicated");
            }
        }
        summarizer.cachedHandlers = list;
        summarizer.listener = function;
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

                // Cancelling a cleanup task runs it instead of failing it, so cleanup still
                // happens after the worker stops. Other tasks fail with a CancellationException.
                @Override
                public void cancel() {
                    // cleanup tasks still run when the worker stops
                    if (bl) {
                        runnable.run();
                        return;
                    }
                    consumer2.accept(new CancellationException("The image worker stopped"));
                }
            };
            try {
                consumer.accept(imageTask);
            }
            catch (Throwable throwable) {
                imageTask.fail(throwable);
            }
        };
    }

    static boolean hasImageReference(Summarizer summarizer, Path path) throws IOException, NoSuchAlgorithmException {
        Summarizer.ensureOffUiThread();
        List<RecordOwner> list = summarizer.cachedHandlers;
        if (summarizer.stopped || list == null || path == null) {
            throw new IOException("Image reference admission is unavailable");
        }
        boolean bl = false;
        // The loop does not stop at the first hit, so every owner is checked and any owner failure
        // still throws.
        for (RecordOwner RecordOwner : list) {
            ImageRecord imageRecord = RecordOwner.changeFile(path);
            // An owner that returns no record, a record for another key, or null paths throws
            // instead of counting as unreferenced. This keeps a failed check from allowing
            // deletion.
            if (imageRecord == null || !RecordOwner.getKey().equals(imageRecord.getId()) || imageRecord.getPaths() == null) {
                throw new IOException("An image reference owner could not be checked");
            }
            if (imageRecord.getPaths().isEmpty()) continue;
            bl = true;
        }
        return bl;
    }

    static void beginShutdown(Summarizer summarizer) {
        ImageChangeRunner imageChangeRunner;
        // The flag is set and the runner read under the lock, but cancel runs outside it so the
        // runner's finish path can take the same lock.
        synchronized (summarizer) {
            summarizer.stopped = true;
            imageChangeRunner = summarizer.trashMover;
        }
        if (imageChangeRunner != null) {
            imageChangeRunner.cancel();
        }
    }

    /**
     * bl3 always leaves the summarizer locked; bl alone leaves it locked only while the operation
     * can still roll back; with neither, the lock is left as it was. onDone fires only when bl
     * ends unlocked.
     */
    static void finishChange(Summarizer summarizer, ImageChangeRunner imageChangeRunner, boolean bl, boolean bl2, boolean bl3, ImageOperation imageOperation) {
        boolean needNotify;
        boolean need = bl && !bl3 && imageOperation.canRollback();
        synchronized (summarizer) {
            summarizer.operating = false;
            // Only the runner that finishes clears the slot, so a newer registered runner is never
            // dropped.
            if (summarizer.trashMover == imageChangeRunner) {
                summarizer.trashMover = null;
            }
            if (bl3) {
                summarizer.locked = true;
            } else if (bl) {
                summarizer.locked = need;
            }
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

    static void loadSavedItems(Summarizer summarizer, BiConsumer<List<RecoveryItem>, String> biConsumer) {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("EDT required");
        }
        // When not configured, the list is delivered at once on the EDT with no worker call.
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
            SwingUtilities.invokeLater(() -> biConsumer.accept(summarizer.cachedItems, null));
        }, throwable -> SwingUtilities.invokeLater(() -> biConsumer.accept(summarizer.cachedItems, throwable.getMessage() == null ? "The saved image list could not be checked." : throwable.getMessage())));
    }

    static void loadSavedItemAt(Summarizer summarizer, long expiryMillis, Consumer<Result> consumer) {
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
            // Purging runs back on the EDT after pending recovery, so it sees the recovered list.
            SwingUtilities.invokeLater(() -> ImageTrash.purgeExpired(summarizer, expiryMillis, consumer));
        }, throwable -> SwingUtilities.invokeLater(() -> consumer.accept(new Result(0, Collections.singletonList(throwable.getMessage() == null ? "The saved image list could not be checked." : throwable.getMessage())))));
    }

    static void removeSavedItemById(Summarizer summarizer, String string) {
        ArrayList<RecoveryItem> arrayList = new ArrayList<>();
        for (RecoveryItem RecoveryItem : summarizer.cachedItems) {
            // Every entry with this id is removed, and a null id matches entries whose id is null.
            if (Objects.equals(RecoveryItem.id, string)) continue;
            arrayList.add(RecoveryItem);
        }
        summarizer.cachedItems = Collections.unmodifiableList(arrayList);
    }

    static void reloadSavedItems(Summarizer summarizer) throws IOException {
        Summarizer.ensureOffUiThread();
        ArrayList<RecoveryItem> arrayList = new ArrayList<>();
        for (String string : summarizer.listEntryIds()) {
            RecoveryItem RecoveryItem = Summarizer.parseEntry(string);
            // Entries that cannot be parsed are dropped. A parsed entry is kept if it has an edit,
            // is marked missing, or still has its bin file.
            if (RecoveryItem == null || RecoveryItem.edit == null && !RecoveryItem.missing && !Files.exists(Path.of(RecoveryItem.binPath, new String[0]), new LinkOption[0])) continue;
            arrayList.add(RecoveryItem);
        }
        // Newest deletion first: 300 sorts before 100.
        arrayList.sort((RecoveryItem2, RecoveryItem3) -> Long.compare(RecoveryItem3.deletedAtMs, RecoveryItem2.deletedAtMs));
        summarizer.cachedItems = Collections.unmodifiableList(arrayList);
    }

    static void runOnWorker(Summarizer summarizer, Runnable runnable, Consumer<Throwable> consumer) {
        Executor executor = summarizer.executor;
        // With no worker bound, the failure is reported at once on the caller's thread.
        if (executor == null) {
            consumer.accept(new IllegalStateException("Image worker is unavailable"));
            return;
        }
        executor.execute(() -> {
            try {
                Summarizer.ensureOffUiThread();
                runnable.run();
            }
            catch (Throwable throwable) {
                consumer.accept(throwable);
            }
        }, consumer, false);
    }

    static void removeRecoveryEntry(Summarizer summarizer, RecoveryItem RecoveryItem) throws IOException {
        String string;
        ArrayList<String> arrayList = new ArrayList<String>(summarizer.listEntryIds());
        String string2 = Summarizer.toJson(RecoveryItem);
        boolean bl = false;
        Iterator<String> iterator = arrayList.iterator();
        while (iterator.hasNext()) {
            string = iterator.next();
            if (!RecoveryItem.id.equals(JsonFiles.readStringField(string, "id"))) continue;
            // Each id may appear only once and must match the caller's copy exactly. A duplicate
            // or altered line aborts before anything is written.
            if (bl || !string.equals(string2)) {
                throw new IOException("The saved image item changed");
            }
            bl = true;
            iterator.remove();
        }
        // A missing id fails too, so a removal that did nothing is never reported as success.
        if (!bl || !JsonFiles.writeLines(summarizer.getRoot(), arrayList, "recently-deleted")) {
            throw new IOException("The saved image list could not be updated");
        }
    }

    static ImageOperation createApprovedTransaction(Summarizer summarizer, Path path, Map<String, List<String>> map, String string) {
        ImageDeleteOperation deleteOperation = new ImageDeleteOperation(summarizer, path, null, summarizer.listener, false);
        // A null census fails here, before the operation is returned.
        deleteOperation.ownerLinks = Objects.requireNonNull(map, "Approved image reference census required");
        deleteOperation.displayName = string;
        return deleteOperation;
    }

    static void setRecoveryRequired(Summarizer summarizer) {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("EDT required");
        }
        // Any further change must then go through resumeChange until recovery clears the lock.
        summarizer.locked = true;
    }

    static void startChange(Summarizer summarizer, ImageOperation imageOperation, Executor executor, Consumer<Status> consumer) {
        ImageTransactions.beginTransaction(summarizer, imageOperation, executor, consumer, false);
    }

    static void resumeChange(Summarizer summarizer, ImageOperation imageOperation, Executor executor, Consumer<Status> consumer) {
        // Resuming requires a read-only operation, because it bypasses the locked check in
        // beginTransaction.
        if (imageOperation == null || !imageOperation.isReadOnly()) {
            throw new IllegalArgumentException("Existing recovery plan required");
        }
        ImageTransactions.beginTransaction(summarizer, imageOperation, executor, consumer, true);
    }

    static void beginTransaction(Summarizer summarizer, ImageOperation imageOperation, Executor executor, Consumer<Status> consumer, boolean bl) {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("EDT admission required");
        }
        if (imageOperation == null || executor == null || consumer == null) {
            throw new IllegalArgumentException("Missing image transaction");
        }
        String string = null;
        try {
            string = imageOperation.getName();
        }
        catch (Throwable throwable) {
            ImageTransactions.notifyStatus(consumer, new Status(false, summarizer.locked, "Image change could not be checked."));
            return;
        }
        // A non-null name is treated as a refusal message and reported, and nothing starts.
        if (string != null) {
            ImageTransactions.notifyStatus(consumer, new Status(false, summarizer.locked, string));
            return;
        }
        Status fallback = null;
        ImageChangeRunner imageChangeRunner = new ImageChangeRunner(summarizer, imageOperation, executor, consumer, bl);
        synchronized (summarizer) {
            // Admission is checked and claimed under one lock, so only one change runs at a time.
            // A locked summarizer admits only a resume (bl true).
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
        // prepare runs outside the lock once the runner is registered, so beginShutdown can
        // already find and cancel it.
        imageChangeRunner.prepare();
    }

    private static void notifyStatus(Consumer<Status> consumer, Status status) {
        try {
            consumer.accept(status);
        }
        catch (Throwable throwable) {
            // callback failures are ignored
        }
    }

    static void discardImages(Summarizer summarizer, List<Path> list, Consumer<Status> consumer) {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("EDT required");
        }
        if (!summarizer.isConfigured()) {
            ImageTransactions.notifyStatus(consumer, new Status(false, false, "Image retention is unavailable"));
            return;
        }
        ExpiredImageMover.moveExpired(summarizer, list, consumer);
    }

    static ImageOperation createImageTransaction(Summarizer summarizer, Path path, ImageHost host) {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("EDT required");
        }
        return new ImageDeleteOperation(summarizer, path, null, host, false);
    }

    static ImageOperation createDeferredTransaction(Summarizer summarizer, Path path, ImageHost host) {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("EDT required");
        }
        ImageDeleteOperation deleteOperation = new ImageDeleteOperation(summarizer, path, null, host, false);
        deleteOperation.mustBeUnlinked = true;
        return deleteOperation;
    }

    static ImageOperation createRelocationTransaction(Summarizer summarizer, Map<Path, Path> map, ImageHost host) {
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
            // Paths are compared after making them absolute and normalized, so "a/../b.png" and
            // "b.png" count as one source. A move onto itself, or a repeated source, is rejected.
            Path path = entry.getKey().toAbsolutePath().normalize();
            Path path2 = entry.getValue().toAbsolutePath().normalize();
            if (path.equals(path2) || linkedHashMap.put(path, path2) != null) {
                throw new IllegalArgumentException("Image relocation path is ambiguous");
            }
        }
        // The LinkedHashMap keeps the caller's order, so the first source becomes the operation's
        // primary path.
        ImageDeleteOperation deleteOperation = new ImageDeleteOperation(summarizer, linkedHashMap.keySet().iterator().next(), null, host, false);
        deleteOperation.relocations = Collections.unmodifiableMap(linkedHashMap);
        return deleteOperation;
    }

    static ImageOperation createSavedItemTransaction(Summarizer summarizer, RecoveryItem RecoveryItem, ImageHost host) {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("EDT required");
        }
        if (RecoveryItem == null) {
            throw new IllegalArgumentException("Saved image item required");
        }
        return new ImageDeleteOperation(summarizer, Path.of(RecoveryItem.originalPath, new String[0]), RecoveryItem, host, true);
    }

    static void recoverChanges(Summarizer summarizer, Executor executor, Consumer<String> consumer) {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("EDT required");
        }
        synchronized (summarizer) {
            // A recovery started during another operation returns without calling the consumer.
            if (summarizer.operating) {
                return;
            }
            summarizer.operating = true;
            // The lock is set before the worker runs, and stays set if execute throws, so changes
            // stay blocked until recovery is confirmed.
            summarizer.locked = true;
        }
        try {
            executor.execute(() -> {
                // bl starts true, so if hasRecoverable throws the summarizer stays locked.
                // Otherwise the lock follows hasRecoverable, read before recoverPending ran.
                boolean bl = true;
                String string = null;
                try {
                    Summarizer.ensureOffUiThread();
                    bl = summarizer.hasRecoverable();
                    summarizer.recoverPending();
                }
                catch (Throwable throwable) {
                    string = "The image recovery list could not be checked.";
                }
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
                    // A worker that fails the task leaves the summarizer locked.
                    summarizer.locked = true;
                }
                try {
                    consumer.accept("The image worker is unavailable; recovery must be checked before changing images.");
                }
                catch (Throwable throwable2) {}
            }), false);
        }
        catch (Throwable throwable2) {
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

    static List<String> readRecoveryList(Summarizer summarizer) throws IOException {
        // With NOFOLLOW_LINKS, a dangling link is not counted as absent, so it reaches the symlink
        // check below.
        if (Files.notExists(summarizer.getRoot(), LinkOption.NOFOLLOW_LINKS)) {
            return Collections.emptyList();
        }
        // 67108864 bytes is 64 MiB. Symlinks and non-regular files are refused rather than
        // followed.
        if (Files.isSymbolicLink(summarizer.getRoot()) || !Files.isRegularFile(summarizer.getRoot(), new LinkOption[0]) || Files.size(summarizer.getRoot()) > 67108864L) {
            throw new IOException("The image recovery list cannot be read safely");
        }
        ArrayList<String> arrayList = new ArrayList<String>();
        for (String string : Files.readAllLines(summarizer.getRoot(), StandardCharsets.UTF_8)) {
            // The limit counts chars, not bytes: 0x800000 is 8,388,608.
            if (string.length() > 0x800000) {
                throw new IOException("An image recovery item is too large");
            }
            // Blank and whitespace-only lines are skipped rather than parsed.
            if (string.trim().isEmpty()) continue;
            arrayList.add(string);
        }
        return arrayList;
    }
}

/*
 * Keeps a JSON-lines log of screenshots moved into a Recently deleted folder, together with the
 * record-set items that referred to each one, so that a deletion can be undone or the file finally
 * sent to the platform trash. The direct methods (moveToRecentlyDeleted, restoreCurrentBatch,
 * restoreEntries, sendToRecycleBin, purgeExpired) work only while no executor and listener are
 * set. Once both are set, they refuse, and callers go through the ImageTransactions and
 * ReferenceRecovery delegates instead. Each direct change writes or removes a log line around the
 * file move and stages or unstages handler items, rolling earlier steps back when a later one
 * fails. The operating, locked and stopped flags and the batch field are shared state read under
 * this object's monitor, and toJson and parseEntry define the line format, including an optional
 * edit state.
 */
package com.calnera.bookmap.pipper.screenshot;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.calnera.bookmap.pipper.capture.CaptureManager.ImageTask;
import com.calnera.bookmap.pipper.json.JsonFiles;

/**
 * A Recycle Bin of the screenshots the user has deleted, kept as one JSON line
 * per deletion: {@code {"id":"...","batch":"...","deletedAtMs":...,"original":"...",
 * "bin":"...","sets":[...],"r.<set>":[...]}}. The {@code id} identifies a
 * deletion and {@code batch} the deletion action that created it; one action
 * can hold several images, and {@link #restoreCurrentBatch()} undoes exactly
 * that action. A screenshot's links are removed from every record set when it
 * is binned and written back when it is restored.
 *
 * <p>Each deletion action lands in its own uniquely named sub-folder of
 * {@code <screenshots folder>/Recently deleted/}; entries older than 30 days
 * can be sent to the platform recycle bin with {@link #purgeExpired(long)}.
 */
public final class RecycleBin {

    /** 30 days; how long deletions stay in Recently deleted. */
    public static final long RETENTION_MILLIS = 30L * 24 * 60 * 60 * 1000;

    /** Sub-folder of the screenshot folder that holds deleted images. */
    public static final String RECENTLY_DELETED_DIR = "Recently deleted";

    /** A record set that can link screenshots. */
    public interface RecordHandler {
        /**
         * Key under which this set's items are stored in an entry's sets map and serialized as
         * r.<key>; findHandler matches on it when staging or unstaging, so it must stay stable
         * between deletion and restore.
         */
        String getKey();

        /** The items of this set that refer to the image, or null when they cannot be read. */
        List<String> listItems(Path original);

        /**
         * Called by commitEntry with the items captured at deletion time; a false return or any
         * throw counts as a refusal, after which the sets already staged for that entry are
         * unstaged again.
         */
        boolean stage(List<String> previous);

        /**
         * The inverse of stage: reverseEntry calls it on restore, and commitEntry calls it to roll
         * back; false or a throw is treated as failure in both places.
         */
        boolean unstage(List<String> previous);

        /**
         * Gives a display key for one listed item; recordKeysFor collects the non-null results and
         * skips items for which this returns null, which the default does for every item.
         */
        default String describeKey(String item) {
            return null;
        }

        /**
         * The defaults from here down fail with a checked IOException instead of producing a
         * change, so a handler that does not override one of them reports an error rather than
         * silently doing nothing.
         */
        default PendingChange relocate(Map<Path, Path> relocations)
                throws IOException, NoSuchAlgorithmException {
            throw new IOException(
                    "This image record cannot be relocated safely yet");
        }

        default PendingChange relocateChange(Map<Path, Path> relocations,
                List<String> paths, String actionVerb,
                String itemDescription) throws IOException {
            throw new IOException(
                    "This saved image relocation needs its owning recovery handler");
        }

        default PendingChange restoreChange(Path image, List<String> items,
                String actionVerb, String itemDescription) throws IOException {
            throw new IOException(
                    "This saved image change needs a newer recovery handler");
        }

        default PendingChange restoreLegacy(Path image, List<String> items)
                throws IOException, NoSuchAlgorithmException {
            throw new IOException(
                    "This older image record needs its owning recovery handler");
        }

        default PendingChange changeFile(Path relocatedImage)
                throws IOException, NoSuchAlgorithmException {
            throw new IOException(
                    "This image record cannot be changed safely yet");
        }
    }

    /** Moves a file to the platform trash. */
    public interface TrashMover {
        /**
         * Asked once per sendToRecycleBin call, before any file is moved; a throw from here is
         * treated the same as false.
         */
        boolean isAvailable();

        /**
         * A true result alone is not trusted: sendToRecycleBin also requires the file to be gone
         * afterwards before it drops the entry's line.
         */
        boolean moveToTrash(Path file);
    }

    /** A prepared change to one image's records. */
    public interface PendingChange {
        String getId();
        List<String> getPaths();
        String getTitle();
        String getDescription();
        boolean applyChange() throws IOException, NoSuchAlgorithmException;
        boolean undoChange() throws IOException;
        /**
         * Defaults to an immutable empty list, so implementations without warnings need not
         * override it.
         */
        default List<String> getWarnings() { return Collections.emptyList(); }
    }

    /** Runs a task, reporting a failure to the given callback. */
    public interface Executor {
        void execute(Runnable task, Consumer<Throwable> rollback,
                boolean visibleFailure);
    }

    public interface Commit {
        boolean accepts(long postingTicket);
        boolean publishApply(long postingTicket, List<PendingChange> changes,
                boolean deleteFiles);
        void publishCapture(List<PendingChange> prepared, boolean sourceFile);
        /**
         * Falls back to publishCapture only when there is nothing to relocate; a non-empty map
         * throws, so an implementation without relocation support cannot silently drop the
         * relocations.
         */
        default void publishCaptureWithMap(List<PendingChange> prepared,
                Map<Path, Path> relocations, boolean sourceFile) {
            if (!relocations.isEmpty()) {
                throw new IllegalStateException(
                        "Relocation capture publication is not configured");
            }
            publishCapture(prepared, sourceFile);
        }
        /**
         * Same rule as publishCaptureWithMap: with an empty map this is just publishApply, and
         * with any relocation it throws IllegalStateException unless overridden.
         */
        default boolean publishApplyWithMap(long postingTicket,
                List<PendingChange> changes, Map<Path, Path> relocations,
                boolean deleteFiles) {
            if (!relocations.isEmpty()) {
                throw new IllegalStateException(
                        "Relocation publication is not configured");
            }
            return publishApply(postingTicket, changes, deleteFiles);
        }
        long getStamp();
        default void onDone() { }
        default void onCommitted(List<PendingChange> states,
                Map<Path, Path> relocations, boolean undo) { }
    }

    /** Outcome of an admitted image change. */
    public static final class Status {
        public final boolean ok;
        public final boolean restored;
        public final String message;

        Status(boolean ok, boolean restored, String message) {
            this.ok = ok;
            this.restored = restored;
            this.message = message;
        }
    }

    public interface Session {
        String getName();
        default boolean isReadOnly() { return false; }
        void prepare() throws IOException, NoSuchAlgorithmException;
        void finish() throws IOException, NoSuchAlgorithmException;
        boolean isRunning();
        boolean isDone() throws IOException;
        void setBatch(String batch);
        void abort() throws IOException;
        /**
         * By default a session reports that it can roll back exactly when it is read-only.
         */
        default boolean canRollback() { return isReadOnly(); }
    }

    /** The persisted state of an image edit (editSchema 1). */
    static final class EditState {
        /**
         * New states start as PREPARED and action as delete, which is also what parseEntry uses
         * when editAction is absent.
         */
        String state = "PREPARED";
        String target, directory, legacyItem;
        String action = "delete";
        final ArrayList<String> fromPaths = new ArrayList<>();
        final ArrayList<String> toPaths = new ArrayList<>();
        final ArrayList<String> shas = new ArrayList<>();
        final ArrayList<String> mediaFrom = new ArrayList<>();
        final ArrayList<String> mediaTo = new ArrayList<>();
        final ArrayList<String> before = new ArrayList<>();
        final ArrayList<String> after = new ArrayList<>();
        int attempted;
        boolean cacheAttempted;
        /**
         * The lists are copied element by element into fresh lists, so the copy's state can be
         * changed without touching the EditState it came from; Entry.copy relies on this.
         */
        EditState copy() {
            EditState value = new EditState();
            value.state = state; value.target = target;
            value.directory = directory; value.legacyItem = legacyItem;
            value.action = action;
            value.mediaFrom.addAll(mediaFrom);
            value.mediaTo.addAll(mediaTo);
            value.fromPaths.addAll(fromPaths); value.toPaths.addAll(toPaths);
            value.shas.addAll(shas); value.before.addAll(before);
            value.after.addAll(after); value.attempted = attempted;
            value.cacheAttempted = cacheAttempted; return value;
        }
        /**
         * The && operators bind tighter than ||, so a relocate needs non-empty mediaFrom and
         * mediaTo of equal length, and an empty fromPaths is allowed only for a missing image or a
         * relocate still PREPARING. fromPaths, toPaths and shas run in parallel, up to 16 for a
         * delete and 65536 for a relocate, while before and after hold one item per record set.
         * With 2 sets, attempted may be 0, 1 or 2; a value of 3 fails the check.
         */
        boolean isValid(int setCount, boolean originalMissing) {
            return Arrays.asList("PREPARING", "PREPARED", "APPLYING", "BINNED",
                    "RESTORING", "RESTORED", "RELOCATED",
                    "RECOVERY_REQUIRED").contains(state)
                    && Arrays.asList("delete", "relocate").contains(action)
                    && ("delete".equals(action) || !mediaFrom.isEmpty()
                    && mediaFrom.size() == mediaTo.size())
                    && target != null
                    && directory != null && (!fromPaths.isEmpty() || originalMissing
                    || "relocate".equals(action) && "PREPARING".equals(state))
                    && fromPaths.size() <= ("relocate".equals(action) ? 65536 : 16)
                    && fromPaths.size() == toPaths.size()
                    && fromPaths.size() == shas.size() && before.size() == setCount
                    && after.size() == setCount && attempted >= 0
                    && attempted <= setCount;
        }
    }

    /** One deleted screenshot as captured when it was deleted. */
    public static final class Entry {
        public final String id;
        public final String batch;
        public final long deletedAtMs;
        public final String originalPath;
        public final String binPath;
        /**
         * Null for plain deletions. When present, its target replaces binPath in getBinPath, and
         * its state decides getEditProblem and whether listRecords keeps the entry.
         */
        final EditState edit;
        /** True for an image that was already missing when it was deleted: no
         *  file is ever moved, so the one reference to it is only forgotten. */
        public final boolean missing;
        /** The record sets this screenshot had put its name into, by handler key. */
        public final Map<String, List<String>> sets;

        /** An entry for an image file that was there when it was deleted. */
        Entry(String id, String batch, long deletedAtMs, String originalPath,
                String binPath, Map<String, List<String>> sets) {
            this(id, batch, deletedAtMs, originalPath, binPath, sets, false);
        }

        /** An entry without an edit state. */
        Entry(String id, String batch, long deletedAtMs, String originalPath,
                String binPath, Map<String, List<String>> sets, boolean missing) {
            this(id, batch, deletedAtMs, originalPath, binPath, sets, missing, null);
        }

        Entry(String id, String batch, long deletedAtMs, String originalPath,
                String binPath, Map<String, List<String>> sets, boolean missing,
                EditState edit) {
            this.edit = edit;
            this.id = id;
            this.batch = batch;
            this.deletedAtMs = deletedAtMs;
            this.originalPath = originalPath;
            this.binPath = binPath;
            this.missing = missing;
            // Each list is copied and wrapped, so later changes to the caller's map or lists do
            // not reach this entry and readers cannot change it; the LinkedHashMap keeps key
            // order, which commitEntry stages in and toJson writes in.
            Map<String, List<String>> copy = new LinkedHashMap<String, List<String>>();
            for (Map.Entry<String, List<String>> e : sets.entrySet()) {
                copy.put(e.getKey(), Collections.unmodifiableList(
                        new ArrayList<String>(e.getValue())));
            }
            this.sets = Collections.unmodifiableMap(copy);
        }

        /**
         * The sets map is passed back in, and the constructor copies it again; only edit needs an
         * explicit deep copy here, so the copy's edit state can change alone.
         */
        Entry copy() {
            return new Entry(id, batch, deletedAtMs, originalPath, binPath,
                    sets, missing, edit == null ? null : edit.copy());
        }

        /**
         * An edit state's target takes precedence over the stored bin path, so callers asking for
         * the file location follow the edit.
         */
        public Path getBinPath() { return edit == null ? Path.of(binPath) : Path.of(edit.target); }
        public String getEditProblem() {
            // Null means nothing is left to finish: either there is no edit state or it reached
            // BINNED. RESTORED gets its own cleanup message, and every other state reports that
            // recovery is needed.
            return edit == null || "BINNED".equals(edit.state) ? null :
                    "RESTORED".equals(edit.state) ? "Image restored; finish recovery cleanup"
                            : "Image change needs recovery";
        }
        public boolean hasSet(String key) {
            List<String> items = sets.get(key);
            // A key that is present with an empty list counts as absent, the same as a key that
            // was never recorded.
            return items != null && !items.isEmpty();
        }
        public String getFileName() {
            // When the stored path has no file-name part, such as a root path, the whole stored
            // string is shown instead.
            Path name = Paths.get(originalPath).getFileName();
            return name == null ? originalPath : name.toString();
        }
    }

    /** How many items an action handled, and a message for each that failed. */
    public static final class Result {
        public final int count;
        public final List<String> messages;

        Result(int count, List<String> messages) {
            this.count = count;
            this.messages = Collections.unmodifiableList(messages);
        }
    }

    /**
     * The JSON-lines record file that JsonFiles reads and rewrites; deleted images themselves live
     * under the screenshot folder, not here.
     */
    private final Path root;
    /**
     * Asked again on each deletion, so a changed folder takes effect for the next deletion action.
     */
    private final Supplier<Path> screenshotFolder;
    /**
     * Asked again on every loadHandlers call; a null result or a throw yields an empty handler
     * list.
     */
    private final Supplier<List<RecordHandler>> handlersSupplier;
    private final TrashMover mover;

    /** The batch that an undo would restore. */
    private volatile String batch;
    /**
     * Set from outside this class; once both executor and listener are non-null, the bin counts as
     * configured and the direct methods refuse to run.
     */
    Executor executor;
    Commit listener;
    /**
     * The list currentItems and hasCurrentBatch use while configured; it starts empty and is
     * replaced as a whole, never changed in place here.
     */
    volatile List<Entry> cachedItems = Collections.emptyList();
    volatile List<RecordHandler> cachedHandlers;
    /**
     * Any of these flags being set keeps tryBeginOperation from granting the slot; the direct
     * methods check operating and locked only.
     */
    volatile boolean operating;
    volatile boolean locked;
    volatile boolean stopped;
    volatile ImageChangeRunner trashMover;

    public RecycleBin(Path root, Supplier<Path> screenshotFolder,
            Supplier<List<RecordHandler>> handlersSupplier, TrashMover mover) {
        this.root = root;
        this.screenshotFolder = screenshotFolder;
        this.handlersSupplier = handlersSupplier;
        // A null mover falls back to the desktop trash mover defined at the end of this class.
        this.mover = mover != null ? mover : DEFAULT_MOVER;
    }

    /** The path of the deletion record file. */
    public Path getRoot() { return root; }

    /** A snapshot of the current handlers. */
    List<RecordHandler> getHandlers() {
        // The copy decouples callers from the supplier's list, and the unmodifiable wrapper keeps
        // them from changing the copy.
        return Collections.unmodifiableList(new ArrayList<RecordHandler>(loadHandlers()));
    }

    Path getScreenshotFolder() { return screenshotFolder.get(); }

    void setBatch(String loaded) { this.batch = loaded; }

    /** All readable recorded deletions, newest first. A plain entry whose bin
     *  copy is gone is left out. */
    public synchronized List<Entry> listRecords() {
        List<Entry> list = new ArrayList<Entry>();
        for (String line : JsonFiles.readLines(root)) {
            Entry e = parseEntry(line);
            // Entries with an edit state or a missing flag are kept even without a bin file, since
            // their target or placeholder path need not exist; lines parseEntry rejects are
            // dropped.
            if (e != null && (e.edit != null || e.missing || Files.exists(Paths.get(e.binPath)))) list.add(e);
        }
        // List.sort is stable, so entries with the same deletedAtMs keep their order in the file.
        list.sort((a, b) -> Long.compare(b.deletedAtMs, a.deletedAtMs));
        return list;
    }

    /** Every record key described by the handlers for the given screenshots' links. */
    public List<String> recordKeysFor(List<Path> screenshots) {
        // The LinkedHashSet drops keys repeated across screenshots or handlers and keeps
        // first-seen order; a handler that fails or returns null contributes nothing, through
        // readLinks.
        LinkedHashSet<String> keys = new LinkedHashSet<String>();
        for (Path link : screenshots) {
            for (RecordHandler h : loadHandlers()) {
                for (String p : readLinks(h, link)) {
                    String k = h.describeKey(p);
                    if (k != null) keys.add(k);
                }
            }
        }
        return new ArrayList<String>(keys);
    }

    /**
     * Thin static bridges to ReferenceRecovery that pass their arguments on unchanged; the
     * behaviour lives there.
     */
    public static PendingChange createChange(String id,Object participant,Path original,
            Path bin,Function<Path,List<String>> legacy,Predicate<List<String>> defaults,
            Predicate<List<String>> equal,Predicate<String> key,
            Function<String,String> path)throws IOException,NoSuchAlgorithmException {
        return ReferenceRecovery.prepareRecovery(id,participant,original,bin,legacy,defaults,
                equal,key,path);
    }
    public static PendingChange createEditChange(String id,Object participant,Path original,
            Path bin,Function<Path,List<String>> legacy,Predicate<List<String>> defaults,
            Predicate<List<String>> equal,Predicate<String> key,
            Function<String,String> path,List<String> fileParticipants,
            String actionVerb,String itemDescription)throws IOException {
        return ReferenceRecovery.buildRecovery(id,participant,original,bin,legacy,defaults,
                equal,key,path,fileParticipants,actionVerb,itemDescription);
    }
    public static String hashFile(Path file)throws IOException,NoSuchAlgorithmException {
        return ReferenceRecovery.digestFile(file); }
    public static String hashList(List<String> paths)throws NoSuchAlgorithmException {
        return ReferenceRecovery.digestLines(paths); }
    static boolean isSafeName(String digest){ return ReferenceRecovery.isValidDigest(digest); }

    /**
     * The public methods from here down, apart from the plain accessors, forward to
     * ImageTransactions with this bin as the host object.
     */
    public void commit(Commit listener, Consumer<ImageTask> executor) {
        ImageTransactions.bindHostAndWorker(this, listener, executor);
    }

    public boolean restoreFile(Path image) throws IOException, NoSuchAlgorithmException {
        return ImageTransactions.hasImageReference(this, image);
    }

    public void reloadRecords() {
        ImageTransactions.beginShutdown(this);
    }

    boolean isStopped() { return stopped; }

    void runSession(ImageChangeRunner runner, boolean undo, boolean recovery,
            boolean visibleFailure, Session session) {
        ImageTransactions.finishChange(this, runner, undo, recovery, visibleFailure, session);
    }

    public Executor getExecutor() { return executor; }
    public Commit getListener() { return listener; }
    public boolean isConfigured() { return executor != null && listener != null; }
    /**
     * When configured, this returns the cached list; otherwise it reads and parses the record file
     * on every call.
     */
    public List<Entry> currentItems() { return isConfigured() ? cachedItems : listRecords(); }

    public void watchRecords(BiConsumer<List<Entry>, String> consumer) {
        ImageTransactions.loadSavedItems(this, consumer);
    }

    public void purgeOlderThan(long now, Consumer<Result> consumer) {
        ImageTransactions.loadSavedItemAt(this, now, consumer);
    }

    /** Whether a deletion is pending to be undone (in view and not yet done). */
    public boolean hasCurrentBatch() {
        // When unconfigured, this scans the file through isCurrentBatchListed. When configured,
        // only cachedItems are checked, and a null batch matches only an entry whose batch is also
        // null.
        if (!isConfigured()) return isCurrentBatchListed();
        for (Entry e : cachedItems) {
            if (Objects.equals(batch, e.batch)) return true;
        }
        return false;
    }

    String getBatch() { return batch; }

    void beginBatch(String ticket) {
        ImageTransactions.removeSavedItemById(this, ticket);
    }

    void runGuarded(Runnable work, Consumer<Throwable> failed) {
        ImageTransactions.runOnWorker(this, work, failed);
    }


    /** Claims the single operation slot; false while stopped or another change runs. */
    boolean tryBeginOperation() {
        // The check and the set happen under one monitor, so two callers cannot both find the slot
        // free, and the assignment's value is the true result. A caller that got true must call
        // endOperation, or every later claim is refused.
        synchronized (this) {
            if (stopped || operating || locked) return false;
            return operating = true;
        }
    }

    /**
     * Clears only operating; locked and stopped still block new claims if they are set.
     */
    void endOperation() { synchronized (this) { operating = false; } }
    TrashMover getMover() { return mover; }

    void restoreRecord(Entry entry) throws IOException {
        ImageTransactions.removeRecoveryEntry(this, entry);
    }
    Session beginSession(Path original, Map<String, List<String>> sets,
            String ticket) {
        return ImageTransactions.createApprovedTransaction(this, original, sets, ticket);
    }
    public void cleanupBin() {
        ImageTransactions.setRecoveryRequired(this);
    }
    public void runChange(Session session, Executor executor,
            Consumer<Status> done) {
        ImageTransactions.startChange(this, session, executor, done);
    }
    public void runChangeChecked(Session session,
            Executor executor, Consumer<Status> done) {
        ImageTransactions.resumeChange(this, session, executor, done);
    }
    public void moveToBin(List<Path> originals,
            Consumer<Status> done) {
        ImageTransactions.discardImages(this, originals, done);
    }
    public Session beginMove(Path original, Commit listener) {
        return ImageTransactions.createImageTransaction(this, original, listener);
    }
    public Session beginRelocate(Path folder, Commit listener) {
        return ImageTransactions.createDeferredTransaction(this, folder, listener);
    }
    public Session beginRelocateMap(Map<Path,Path> relocations,
            Commit listener) {
        return ImageTransactions.createRelocationTransaction(this, relocations, listener);
    }
    public Session beginRestore(Entry entry, Commit listener) {
        return ImageTransactions.createSavedItemTransaction(this, entry, listener);
    }
    public void runWith(Executor executor, Consumer<String> done) {
        ImageTransactions.recoverChanges(this, executor, done);
    }
    boolean hasRecoverable() throws IOException {
        return hasRestorableExcept(null);
    }
    /** Whether an edit-state line other than {@code exclude} is not yet BINNED;
     *  an unreadable edit line fails instead of being skipped. */
    boolean hasRestorableExcept(String exclude) throws IOException {
        List<String> ids = listEntryIds();
        for (String id : ids) {
            // A null exclude means every line is considered.
            if (exclude == null || !exclude.equals(JsonFiles.readStringField(id,"id")))
                if (JsonFiles.readRawField(id,"editSchema") != null) {
                Entry entry = parseEntry(id);
                if (entry != null && entry.edit != null){
                    if(!"BINNED".equals(entry.edit.state)) return true;
                }
                else throw new IOException(
                        "An image recovery item could not be read; its files and record were preserved");
            }
        }
        return false;
    }
    List<String> listEntryIds()throws IOException{
        return ImageTransactions.readRecoveryList(this);
    }

    void recoverPending()throws IOException{ ImageTransactions.reloadSavedItems(this); }
    /**
     * Throws on the Swing event dispatch thread, so the blocking file and record work that follows
     * runs only on a worker thread.
     */
    static void ensureOffUiThread() {
        if (javax.swing.SwingUtilities.isEventDispatchThread())
            throw new IllegalStateException("Image worker required");
    }

    /** Moves the images into Recently deleted as one batch, removing their
     *  links from every record set. */
    public synchronized Result moveToRecentlyDeleted(List<Path> images) {
        // Once the transaction layer is configured, this direct path refuses, so every deletion
        // goes through the admitted action.
        if (isConfigured()) return new Result(0, Collections.singletonList(
                "Use the admitted image action so every linked record is preserved."));
        // This method is synchronized on the same monitor as tryBeginOperation, so this check
        // cannot interleave with a claim of the slot.
        if (operating || locked) {
            return new Result(0, Collections.singletonList(
                    "Finish or recover the pending image change first."));
        }
        long now = System.currentTimeMillis();
        // One batch id per call, made of b, the time, a dash and the list's identity hash in hex;
        // for example, now 1000 and hash 0x1f give b1000-1f. Every image of this call shares it,
        // and restoreCurrentBatch matches on it.
        String batch = "b" + now + "-" + Integer.toHexString(System.identityHashCode(images));
        List<String> messages = new ArrayList<String>();
        int deleted = 0;
        // Chosen lazily on the first real file, so a call that holds only missing images reserves
        // no timestamp folder; every later file of the call goes into the same folder.
        Path folder = null;
        for (Path original : images) {
            String name = original != null && original.getFileName() != null
                    ? original.getFileName().toString() : String.valueOf(original);
            // A null path gets the name null in its message and is skipped without touching any
            // records.
            if (original == null) {
                messages.add(name + ": the image is not there");
                continue;
            }
            // A path that is not a regular file, such as one that is gone or a directory, is
            // recorded as a missing image: no file moves, and only its links are captured and
            // staged.
            if (!Files.isRegularFile(original)) {
                String failure = moveMissingImage(original, name, now, batch, deleted);
                if (failure == null) deleted++; else messages.add(failure);
                continue;
            }
            Path screenshots = screenshotFolder.get();
            if (screenshots == null) {
                messages.add(name + ": the screenshot folder is not set");
                continue;
            }
            if (folder == null) folder = uniqueFolder(
                    screenshots.resolve(RECENTLY_DELETED_DIR), now);
            // Picks a free name inside the batch folder, so two images with the same file name
            // from different places both fit.
            Path target = uniqueFile(folder, name);
            Map<String, List<String>> sets = new LinkedHashMap<String, List<String>>();
            boolean readable = true;
            // Every handler must be readable before anything changes; a null or throwing listItems
            // means the image is not deleted, because its links could not be captured for a later
            // restore. Handlers with no items are left out, so the entry names only sets it
            // actually touched.
            for (RecordHandler h : loadHandlers()) {
                List<String> items;
                try { items = h.listItems(original); } catch (Throwable ignored) { items = null; }
                if (items == null) { readable = false; break; }
                if (!items.isEmpty()) sets.put(h.getKey(), new ArrayList<String>(items));
            }
            if (!readable) {
                messages.add(name + ": its records could not be read, so it was not deleted");
                continue;
            }
            // The id is d, the time, the count deleted so far in this call, and the target path's
            // hash in hex, for example d1000-0-ab12; the count keeps ids from one call apart.
            Entry entry = new Entry("d" + now + "-" + deleted + "-" + Integer
                    .toHexString(target.hashCode()), batch, now,
                    original.toString(), target.toString(), sets);
            // The line is written before the file moves, so the bin copy always has a record; a
            // failed write skips the image with nothing changed on disk.
            if (!JsonFiles.appendLine(root, toJson(entry))) {
                messages.add(name + ": the Recently deleted list could not be written");
                continue;
            }
            try {
                // The folder is created only here, after the line is written, so a failed write
                // leaves no empty batch folder; a failed move removes the line again.
                Files.createDirectories(folder);
                Files.move(original, target);
            } catch (Throwable error) {
                removeEntry(entry.id);
                messages.add(name + ": the image could not be moved (" + describeError(error) + ")");
                continue;
            }
            // Sets are staged only once the file sits in the bin. If any set refuses, the image is
            // moved back and its line removed; when the move back also fails, the line is kept and
            // the message says the image is still in Recently deleted.
            String failure = commitEntry(entry);
            if (failure != null) {
                boolean restored = tryMove(target, original);
                if (restored) removeEntry(entry.id);
                messages.add(name + ": " + failure
                        + (restored ? "" : "; the image is in Recently deleted"));
                continue;
            }
            deleted++;
        }
        // Only a call that deleted something replaces the undo batch, so a call where every image
        // failed leaves the previous undo in place.
        if (deleted > 0) this.batch = batch;
        return new Result(deleted, messages);
    }

    /**
     * Records a deletion for an image whose file is already gone: nothing is moved, and the
     * deletion is refused when no set refers to the image, since there would be nothing to
     * restore. Returns null on success or the user message on failure. It shares the batch and
     * time of the calling deletion, and a failed staging removes its line again.
     */
    private String moveMissingImage(Path original, String name, long now, String batch, int count) {
        Map<String, List<String>> sets = new LinkedHashMap<String, List<String>>();
        for (RecordHandler h : loadHandlers()) {
            List<String> items;
            try { items = h.listItems(original); } catch (Throwable ignored) { items = null; }
            if (items == null) return name + ": its records could not be read, so it was not deleted";
            if (!items.isEmpty()) sets.put(h.getKey(), new ArrayList<String>(items));
        }
        if (sets.isEmpty()) return name + ": the image is not there";

        // The m before the hash keeps these ids apart from real-file ids that have the same time
        // and count, for example d1000-0-m1f.
        String id = "d" + now + "-" + count + "-m" + Integer
                .toHexString(original.toString().hashCode());
        Entry entry = new Entry(id, batch, now, original.toString(),
                reserveMissingName(original, id).toString(), sets, true);
        if (!JsonFiles.appendLine(root, toJson(entry))) {
            return name + ": the Recently deleted list could not be written";
        }
        String failure = commitEntry(entry);
        if (failure != null) {
            removeEntry(entry.id);
            return name + ": " + failure;
        }
        return null;
    }

    /** Picks an unused placeholder bin path for an image that was already gone. */
    private Path reserveMissingName(Path original, String id) {
        // The placeholder goes under Recently deleted when the screenshot folder is known; when
        // the folder is null or its supplier throws, it goes next to the original. A taken name
        // gets (2), (3) and so on added, and nothing is created at the chosen path.
        Path screenshots = null;
        try { screenshots = screenshotFolder.get(); } catch (Throwable ignored) { }
        Path folder = screenshots != null ? screenshots.resolve(RECENTLY_DELETED_DIR)
                : original.toAbsolutePath().getParent();
        Path target = folder.resolve(id + " image was already gone");
        for (int n = 2; Files.exists(target); n++) {
            target = folder.resolve(id + " image was already gone (" + n + ")");
        }
        return target;
    }

    /** Whether the current batch still has entries on disk. */
    public synchronized boolean isCurrentBatchListed() {
        // This always reads the file, unlike hasCurrentBatch when configured, so it reflects lines
        // removed by any path.
        if (batch == null) return false;
        for (Entry e : listRecords()) {
            if (batch.equals(e.batch)) return true;
        }
        return false;
    }

    /**
     * Restores every screenshot of the current batch back to its original file
     * and links. Items that cannot be restored are named individually and stay
     * binned; the batch is cleared only when everything came back, so a retry
     * restores the rest.
     */
    public synchronized Result restoreCurrentBatch() {
        if (isConfigured()) return new Result(0, Collections.singletonList(
                "Use the admitted image action so every linked record is preserved."));
        if (operating || locked) {
            return new Result(0, Collections.singletonList(
                    "Finish or recover the pending image change first."));
        }
        // Reads from disk, so entries already restored or purged are no longer listed and are not
        // attempted again.
        List<Entry> items = new ArrayList<Entry>();
        for (Entry e : listRecords()) {
            if (batch != null && batch.equals(e.batch)) items.add(e);
        }
        Result result = restoreEntries(items);
        // Any failure keeps the batch, so a repeated undo retries the rest. A batch with no listed
        // entries gives an empty result, and the batch is cleared too.
        if (result.messages.isEmpty()) batch = null;
        return result;
    }

    /** Restores specific entries back to their original names and record rows. */
    public synchronized Result restoreEntries(List<Entry> requested) {
        if (isConfigured()) return new Result(0, Collections.singletonList(
                "Use the admitted image action so every linked record is preserved."));
        if (operating || locked) {
            return new Result(0, Collections.singletonList(
                    "Finish or recover the pending image change first."));
        }
        List<String> messages = new ArrayList<String>();
        int restored = 0;
        for (Entry entry : requested) {
            // Missing entries have no file to move back, so restoring them is only unstaging their
            // links and dropping the line.
            if (entry.missing) {
                String failure = reverseEntry(entry);
                if (failure != null) {
                    messages.add(entry.getFileName() + ": " + failure);
                    continue;
                }
                removeEntry(entry.id);
                restored++;
                continue;
            }
            Path bin = Paths.get(entry.binPath);
            Path original = Paths.get(entry.originalPath);
            // Both checks run before anything moves, so a refused entry leaves file, records and
            // line exactly as they were.
            if (!Files.isRegularFile(bin)) {
                messages.add(entry.getFileName() + ": it is no longer in Recently deleted");
                continue;
            }
            // Never overwrites: an existing file at the original path is reported by name instead
            // of being replaced.
            if (Files.exists(original)) {
                messages.add(entry.getFileName() + ": another file already has its name");
                continue;
            }
            try {
                // Recreates the original folder in case it was removed after the deletion.
                Files.createDirectories(original.getParent());
                Files.move(bin, original);
            } catch (Throwable error) {
                messages.add(entry.getFileName() + ": the image could not be moved back ("
                        + describeError(error) + ")");
                continue;
            }
            // Links go back only after the file is back, which mirrors the order of deletion; if
            // they cannot, the file is moved back to the bin, best effort, and the line is kept.
            String failure = reverseEntry(entry);
            if (failure != null) {
                tryMove(original, bin);
                messages.add(entry.getFileName() + ": " + failure);
                continue;
            }
            // The line is dropped only once both the file and every set are back, so a partial
            // restore stays listed.
            removeEntry(entry.id);
            restored++;
        }
        return new Result(restored, messages);
    }

    /** Sends specific retained files to the platform recycle bin. */
    public synchronized Result sendToRecycleBin(List<Entry> requested) {
        if (isConfigured()) return new Result(0, Collections.singletonList(
                "Use the admitted image action so every linked record is preserved."));
        if (operating || locked) {
            return new Result(0, Collections.singletonList(
                    "Finish or recover the pending image change first."));
        }
        List<String> messages = new ArrayList<String>();
        int moved = 0;
        boolean available;
        // Availability is asked once per call, and a throw counts as unavailable. Missing entries
        // need no trash, so their lines are dropped even when the trash is unavailable.
        try { available = mover.isAvailable(); } catch (Throwable ignored) { available = false; }
        for (Entry entry : requested) {
            if (entry.missing) {
                removeEntry(entry.id);
                moved++;
                continue;
            }
            if (!available) {
                messages.add(entry.getFileName() + ": the Windows Recycle Bin is not available");
                continue;
            }
            Path bin = Paths.get(entry.binPath);
            boolean handled;
            // Both a true result and the file actually being gone are required; a throw counts as
            // not handled, and the line stays.
            try { handled = mover.moveToTrash(bin) && !Files.exists(bin); }
            catch (Throwable ignored) { handled = false; }
            if (!handled) {
                messages.add(entry.getFileName() + ": it could not go to the Windows Recycle Bin");
                continue;
            }
            removeEntry(entry.id);
            // Removes the batch folder after its last file is gone; a folder that is not empty or
            // cannot be listed is left alone.
            deleteIfEmpty(bin.getParent());
            moved++;
        }
        return new Result(moved, messages);
    }

    /**
     * Sends every entry older than the 30-day retention window at
     * {@code nowMs} to the platform recycle bin.
     */
    public synchronized Result purgeExpired(long nowMs) {
        if (isConfigured()) return new Result(0, Collections.singletonList(
                "Use the admitted image action so every linked record is preserved."));
        if (operating || locked) {
            return new Result(0, Collections.singletonList(
                    "Finish or recover the pending image change first."));
        }
        List<Entry> expired = new ArrayList<Entry>();
        for (Entry entry : listRecords()) {
            // The age must be strictly greater than the window. With deletedAtMs 0, a nowMs of
            // 2592000001 qualifies while 2592000000 does not, and a deletedAtMs that could not be
            // read parses as 0.
            if (nowMs - entry.deletedAtMs > RETENTION_MILLIS) expired.add(entry);
        }
        // When nothing has expired, sendToRecycleBin is not called, so the trash's availability is
        // not even checked.
        return expired.isEmpty() ? new Result(0, new ArrayList<String>())
                : sendToRecycleBin(expired);
    }

    /** Stages the entry's items in every handler's set. Returns a failure detail,
     *  after best-effort rollback, when any handler could not be changed. */
    private String commitEntry(Entry entry) {
        // Handlers are staged in the entry's key order, and the ones that succeed are remembered
        // so that a later refusal unstages them newest first. Failures during that rollback are
        // ignored, and the returned message names the set that refused.
        List<RecordHandler> changed = new ArrayList<RecordHandler>();
        for (Map.Entry<String, List<String>> e : entry.sets.entrySet()) {
            // A set whose handler is no longer supplied counts as a refusal, so the image is not
            // deleted.
            RecordHandler handler = findHandler(e.getKey());
            boolean ok;
            try { ok = handler != null && handler.stage(e.getValue()); }
            catch (Throwable ignored) { ok = false; }
            if (!ok) {
                for (int i = changed.size() - 1; i >= 0; i--) {
                    RecordHandler previous = changed.get(i);
                    try { previous.unstage(entry.sets.get(previous.getKey())); }
                    catch (Throwable ignored) { }
                }
                return "its " + describeHandler(e.getKey())
                        + " could not be changed, so it was not deleted";
            }
            changed.add(handler);
        }
        return null;
    }

    /** Unstages the entry's items in every handler's set, the reverse of {@link #commitEntry}. */
    private String reverseEntry(Entry entry) {
        // The mirror of commitEntry: a refusal re-stages the handlers already unstaged, newest
        // first, ignoring their failures, and the entry stays in Recently deleted.
        List<RecordHandler> changed = new ArrayList<RecordHandler>();
        for (Map.Entry<String, List<String>> e : entry.sets.entrySet()) {
            RecordHandler handler = findHandler(e.getKey());
            boolean ok;
            try { ok = handler != null && handler.unstage(e.getValue()); }
            catch (Throwable ignored) { ok = false; }
            if (!ok) {
                for (int i = changed.size() - 1; i >= 0; i--) {
                    RecordHandler previous = changed.get(i);
                    try { previous.stage(entry.sets.get(previous.getKey())); }
                    catch (Throwable ignored) { }
                }
                return "its " + describeHandler(e.getKey())
                        + " could not be put back, so it stays in Recently deleted";
            }
            changed.add(handler);
        }
        return null;
    }

    /** A human name for a record set, for failure messages. */
    private static String describeHandler(String key) {
        // Keys without a name here fall back to the key followed by record, so new handlers still
        // get a readable message.
        switch (key) {
            case "trades": return "trade record";
            case "unlinked": return "screenshot list";
            case "examples": return "examples list";
            default: return key + " record";
        }
    }

    private List<RecordHandler> loadHandlers() {
        List<RecordHandler> loaded;
        // Returns the supplier's own list, or an empty list when it returns null or throws;
        // callers may still meet null elements in that list.
        try { loaded = handlersSupplier.get(); } catch (Throwable ignored) { loaded = null; }
        return loaded == null ? Collections.emptyList() : loaded;
    }

    private RecordHandler findHandler(String key) {
        for (RecordHandler handler : loadHandlers()) {
            // Null elements are skipped, and the first handler with the key wins when keys repeat.
            if (handler != null && key.equals(handler.getKey())) return handler;
        }
        return null;
    }

    /**
     * A null handler, a null result or any throw all read as no links; this lenient read serves
     * only recordKeysFor, while deletion refuses unreadable sets.
     */
    private static List<String> readLinks(RecordHandler handler, Path screenshot) {
        try {
            List<String> items = handler == null ? null : handler.listItems(screenshot);
            return items == null ? Collections.emptyList() : items;
        } catch (Throwable ignored) {
            return Collections.emptyList();
        }
    }

    /** Rewrites every line except this entry; the keep-set is read in full
     *  before it is written back, and malformed lines are carried over
     *  unchanged. */
    private void removeEntry(String id) {
        // Every parsed line carrying this id is dropped, so duplicate ids go together; all other
        // lines keep their order.
        List<String> kept = new ArrayList<String>();
        for (String line : JsonFiles.readLines(root)) {
            Entry e = parseEntry(line);
            if (e == null || !id.equals(e.id)) kept.add(line);
        }
        JsonFiles.writeLines(root, kept, "recently-deleted");
    }

    /**
     * Reports failure as false instead of throwing, for rollback paths where a second error has no
     * caller to handle it.
     */
    private static boolean tryMove(Path from, Path to) {
        try {
            Files.move(from, to);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void deleteIfEmpty(Path folder) {
        try (java.util.stream.Stream<Path> children = Files.list(folder)) {
            // Stream.findAny on an empty listing gives an empty Optional, which is the only case
            // where the folder is deleted; the stream is closed by try-with-resources.
            if (children.findAny().isEmpty()) Files.deleteIfExists(folder);
        } catch (Throwable ignored) { }
    }

    private static Path uniqueFolder(Path root, long now) {
        // The name follows the yyyy-MM-dd HH-mm-ss pattern in the system time zone, and a taken
        // name gets (2), (3) and so on. Nothing is created here; the caller creates the folder
        // just before the first move.
        String stamp = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH-mm-ss"));
        Path candidate = root.resolve(stamp);
        for (int n = 2; Files.exists(candidate); n++) {
            candidate = root.resolve(stamp + " (" + n + ")");
        }
        return candidate;
    }

    private static Path uniqueFile(Path folder, String fileName) {
        Path candidate = folder.resolve(fileName);
        // The number goes before the last extension, so shot.png becomes shot (2).png. A name with
        // no dot, or whose only dot is first as in .png, gets the number at the end because dot
        // must be above 0.
        int dot = fileName.lastIndexOf('.');
        String base = dot > 0 ? fileName.substring(0, dot) : fileName;
        String ext = dot > 0 ? fileName.substring(dot) : "";
        for (int n = 2; Files.exists(candidate); n++) {
            candidate = folder.resolve(base + " (" + n + ")" + ext);
        }
        return candidate;
    }

    private static String describeError(Throwable error) {
        String message = error.getMessage();
        // Gives the simple class name plus the message when there is one, for example
        // NoSuchFileException: a/b.png.
        return error.getClass().getSimpleName() + (message == null ? "" : ": " + message);
    }

    /** Serializes one entry as a single JSON line. */
    static String toJson(Entry entry) {
        // Keys come in a fixed order. missing is written only when true, each set's items follow
        // the sets list under r.<key>, and the edit fields appear only with an edit state, all
        // matching what parseEntry reads back.
        StringBuilder out = new StringBuilder()
                .append("{\"id\":").append(JsonFiles.quote(entry.id))
                .append(",\"batch\":").append(JsonFiles.quote(entry.batch))
                .append(",\"deletedAtMs\":").append(entry.deletedAtMs)
                .append(",\"original\":").append(JsonFiles.quote(entry.originalPath))
                .append(",\"bin\":").append(JsonFiles.quote(entry.binPath))
                .append(entry.missing ? ",\"missing\":true" : "")
                .append(",\"sets\":").append(JsonFiles.toJsonArray(new ArrayList<String>(entry.sets.keySet())));
        for (Map.Entry<String, List<String>> e : entry.sets.entrySet()) {
            out.append(",").append(JsonFiles.quote("r." + e.getKey()))
                    .append(":").append(JsonFiles.toJsonArray(e.getValue()));
        }
        if (entry.edit != null) {
            EditState e = entry.edit;
            out.append(",\"editSchema\":1,\"editState\":").append(JsonFiles.quote(e.state))
                .append(",\"editTarget\":").append(JsonFiles.quote(e.target))
                .append(",\"editDirectory\":").append(JsonFiles.quote(e.directory))
                .append(",\"editAction\":").append(JsonFiles.quote(e.action))
                .append(",\"editMediaFrom\":").append(JsonFiles.toJsonArray(e.mediaFrom))
                .append(",\"editMediaTo\":").append(JsonFiles.toJsonArray(e.mediaTo))
                .append(",\"editLegacyItem\":").append(JsonFiles.quote(e.legacyItem))
                .append(",\"editFrom\":").append(JsonFiles.toJsonArray(e.fromPaths))
                .append(",\"editTo\":").append(JsonFiles.toJsonArray(e.toPaths))
                .append(",\"editSha\":").append(JsonFiles.toJsonArray(e.shas))
                .append(",\"editBefore\":").append(JsonFiles.toJsonArray(e.before))
                .append(",\"editAfter\":").append(JsonFiles.toJsonArray(e.after))
                .append(",\"editAttempted\":").append(e.attempted)
                .append(",\"editCacheAttempted\":").append(e.cacheAttempted);
        }
        return out.append("}").toString();
    }

    /** Parses one JSON line; null when a required field is missing or the
     *  edit state is unknown or invalid. */
    static Entry parseEntry(String line) {
        // Only id, original and bin are required. A deletedAtMs that cannot be read becomes 0, and
        // a missing batch falls back to the entry's own id, so such an entry forms a batch of its
        // own.
        String id = JsonFiles.readStringField(line, "id");
        String original = JsonFiles.readStringField(line, "original");
        String bin = JsonFiles.readStringField(line, "bin");
        if (id == null || original == null || bin == null) return null;
        long now = 0;
        try { now = Long.parseLong(JsonFiles.readRawField(line, "deletedAtMs")); }
        catch (Throwable ignored) { }
        Map<String, List<String>> sets = new LinkedHashMap<String, List<String>>();
        for (String key : JsonFiles.readStringArray(line, "sets")) {
            sets.put(key, JsonFiles.readStringArray(line, "r." + key));
        }
        String batch = JsonFiles.readStringField(line, "batch");
        String edit = JsonFiles.readRawField(line, "editSchema");
        EditState state = null;
        if (edit != null) {
            // Only schema 1 is understood; a line with any other schema value is dropped rather
            // than read as a plain entry.
            if (!"1".equals(edit)) return null;
            // Any RuntimeException while reading the edit fields rejects the whole line; for
            // example, a missing editAttempted makes Integer.parseInt throw NumberFormatException.
            try {
                state = new EditState();
                state.state = JsonFiles.readStringField(line, "editState");
                state.target = JsonFiles.readStringField(line, "editTarget");
                state.directory = JsonFiles.readStringField(line, "editDirectory");
                String action = JsonFiles.readStringField(line, "editAction");
                state.action = action == null ? "delete" : action;
                state.mediaFrom.addAll(JsonFiles.readStringArray(line, "editMediaFrom"));
                state.mediaTo.addAll(JsonFiles.readStringArray(line, "editMediaTo"));
                state.legacyItem = JsonFiles.readStringField(line, "editLegacyItem");
                state.fromPaths.addAll(JsonFiles.readStringArray(line, "editFrom"));
                state.toPaths.addAll(JsonFiles.readStringArray(line, "editTo"));
                state.shas.addAll(JsonFiles.readStringArray(line, "editSha"));
                state.before.addAll(JsonFiles.readStringArray(line, "editBefore"));
                state.after.addAll(JsonFiles.readStringArray(line, "editAfter"));
                state.attempted = Integer.parseInt(JsonFiles.readRawField(line, "editAttempted"));
                state.cacheAttempted = "true".equals(JsonFiles.readRawField(line, "editCacheAttempted"));
                // The count of sets read above is what before and after must match, so editing a
                // sets list without the edit arrays makes the line unreadable.
                if (!state.isValid(sets.size(), "true".equals(
                        JsonFiles.readRawField(line, "missing")))) return null;
            } catch (RuntimeException exception) { return null; }
        }
        // The missing flag is true only for the literal true; any other value or an absent field
        // reads as false.
        return new Entry(id, batch == null ? id : batch, now, original, bin,
                sets, "true".equals(JsonFiles.readRawField(line, "missing")), state);
    }

    /** The platform Recycle Bin; never touched headless or without desktop support. */
    public static final TrashMover DEFAULT_MOVER = new TrashMover() {
        @Override
        public boolean isAvailable() {
            // The headless check comes first, so the Desktop class is never queried on a headless
            // system, where getDesktop would throw.
            return !java.awt.GraphicsEnvironment.isHeadless()
                    && java.awt.Desktop.isDesktopSupported()
                    && java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.MOVE_TO_TRASH);
        }

        @Override
        public boolean moveToTrash(Path file) {
            // Used only after isAvailable returned true in sendToRecycleBin; its boolean result is
            // checked there together with the file's absence.
            return java.awt.Desktop.getDesktop().moveToTrash(file.toFile());
        }
    };
}

/*
 * Keeps a playbook of checklists in a JSON-lines file, one checklist per line, and lets callers
 * edit it while image code rewrites or removes image references in the same file. Edits go into a
 * volatile cache at once and are written on a single daemon thread. There each queued edit is
 * merged again with the rows then on disk, so changes made in the meantime are not overwritten.
 * All file reads and writes synchronize on the static LOCK, which is also handed to
 * ImageRelocation, and the generation counter lets a failure or reload cancel edits queued against
 * a stale cache. Image changes are returned as PendingChange objects that check file hashes before
 * applying and can be undone from recorded "<position>\t<row>" strings.
 */
package com.calnera.bookmap.pipper.playbook;

import com.calnera.bookmap.pipper.imageedit.ImageSaveBatch;
import com.calnera.bookmap.pipper.json.JsonFiles;
import com.calnera.bookmap.pipper.json.TradeJson;
import com.calnera.bookmap.pipper.names.Names;
import com.calnera.bookmap.pipper.screenshot.ImageRelocation;
import com.calnera.bookmap.pipper.screenshot.RecycleBin;
import com.calnera.bookmap.pipper.screenshot.RecycleBin.PendingChange;
import com.calnera.bookmap.pipper.screenshot.RecycleBin.RecordHandler;
import com.calnera.bookmap.pipper.capture.CaptureRecord;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

public final class PlaybookStore {
    /**
     * Playbook location in a .pipper folder under the directory named by the user.home system
     * property.
     */
    public static final Path PLAYBOOK_PATH = Paths.get(System.getProperty("user.home"), ".pipper", "playbook.jsonl");
    /**
     * Static, so every PlaybookStore instance shares one monitor. It guards cached, generation and
     * the file. Nested synchronized blocks on it are allowed because Java monitors are reentrant:
     * prepareRecovery's applyChange calls prepareReferences while holding it.
     */
    public static final Object LOCK = new Object();
    public static final String READ_FAILED_MESSAGE = "Your playbook could not be read; nothing was changed.";
    public static final String SAVE_FAILED_MESSAGE = "Your Playbook changes could not be saved. Please try again.";

    private final Path file;
    /**
     * Set by the thread factory when the executor creates its thread, so it stays null until the
     * first task is queued; read by getRoot and shutdown.
     */
    private volatile Thread worker;
    /**
     * One thread runs queued saves and updates strictly in submission order. It is a daemon, so a
     * pending write does not keep the JVM alive on exit.
     */
    private final ExecutorService executor2 = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "pipper-playbook");
        thread.setDaemon(true);
        worker = thread;
        return thread;
    });
    /**
     * Last known playbook, or an edited version not yet written; null means the next getHandlers
     * call rereads the file. Volatile so getHandlers can return it without taking LOCK.
     */
    private volatile Checklists cached;
    /**
     * Changed only under LOCK. A save records it when queued and refuses to write if it has moved,
     * so bumping it cancels every save queued against the old cache.
     */
    private long generation;
    /**
     * Wall-clock milliseconds of the most recent failed asynchronous write; stays 0 until one
     * fails.
     */
    private volatile long lastFailureTime;

    public PlaybookStore(Path file) {
        this.file = file;
    }

    /**
     * True only while the executor's thread exists and is running; false before any task has been
     * queued.
     */
    public boolean getRoot() {
        Thread thread = worker;
        return thread != null && thread.isAlive();
    }

    /**
     * Double-checked load: the volatile fast path skips LOCK, and the recheck inside stops two
     * threads from both reading the file. A read failure returns an empty playbook but leaves
     * cached null, so the next call retries and save can tell a failure from an empty file.
     */
    public Checklists getHandlers() {
        Checklists current = cached;
        if (current != null) {
            return current;
        }
        synchronized (LOCK) {
            if (cached != null) {
                return cached;
            }
            try {
                cached = loadState().playbook;
            } catch (Throwable ignored) {
                return Checklists.empty();
            }
            return cached;
        }
    }

    public String save(Checklists checklists) {
        return save(checklists, null);
    }

    /**
     * Applies the edit to the cache at once and queues the disk write. It returns null when
     * queued, READ_FAILED_MESSAGE when the playbook cannot be loaded, or SAVE_FAILED_MESSAGE when
     * the executor refuses the task. A null playbook is ignored and returns null. The optional
     * consumer later gets null on success or SAVE_FAILED_MESSAGE, on the worker thread and outside
     * LOCK.
     */
    public String save(Checklists checklists, Consumer<String> consumer) {
        if (checklists == null) {
            return null;
        }
        synchronized (LOCK) {
            // Loads the cache if needed; this nested entry into LOCK is reentrant. It leaves
            // cached null only when the file could not be read.
            getHandlers();
            if (cached == null) {
                return READ_FAILED_MESSAGE;
            }
            // The pre-edit view is kept so the worker can replay only what this edit changed onto
            // whatever is on disk when it runs.
            Checklists base = cached;
            long startGeneration = generation;
            // Readers see the edit immediately, before it is written.
            cached = checklists;
            if (!executeAsync(() -> {
                String message = null;
                synchronized (LOCK) {
                    try {
                        // The cache was invalidated after this edit was queued.
                        if (startGeneration != generation) {
                            throw new IOException("catalog invalidated");
                        }
                        // Reread inside LOCK so rows changed since the edit was made, for example
                        // by relocation or recovery, are merged rather than overwritten.
                        StoreState state = loadState();
                        Checklists merged = mergeEdits(base, checklists, state);
                        // Opened before writing, so a failure here aborts the write; closed in
                        // finally whether or not the write succeeds.
                        ImageSaveBatch batch = collectNewImagePaths(state.playbook, merged);
                        try {
                            writeRows(merged, state);
                            // If a later save has already replaced the cache with its own edit,
                            // that newer value is left in place. Otherwise the cache takes the
                            // merged rows, which may include changes found on disk.
                            if (cached == checklists) {
                                cached = merged;
                            }
                        } finally {
                            closeAdmission(batch);
                        }
                    } catch (Throwable ignored) {
                        // Dropping the cache forces a reread. Bumping generation makes every other
                        // save queued against the failed optimistic cache abort with the same
                        // message instead of writing on top of it.
                        cached = null;
                        generation++;
                        lastFailureTime = System.currentTimeMillis();
                        message = SAVE_FAILED_MESSAGE;
                    }
                }
                // Called outside LOCK; any exception from the callback is swallowed so the worker
                // thread keeps serving the queue.
                if (consumer != null) {
                    try {
                        consumer.accept(message);
                    } catch (Throwable ignored) {
                    }
                }
            })) {
                // The task was rejected after shutdown: the optimistic edit is rolled back and the
                // failure is reported at once.
                cached = base;
                return SAVE_FAILED_MESSAGE;
            }
            return null;
        }
    }

    /**
     * Runs editor on the worker against a fresh read of the file, so its input is never stale, and
     * writes the result. No generation check applies, since the base is the disk state itself. The
     * consumer must be non-null: it gets null on success, a duplicate-setup message on a name
     * conflict, or SAVE_FAILED_MESSAGE otherwise, including when the executor refuses the task.
     */
    public void update(UnaryOperator<Checklists> editor, Consumer<String> consumer) {
        if (!executeAsync(() -> {
            String message = null;
            synchronized (LOCK) {
                try {
                    StoreState state = loadState();
                    Checklists updated = editor.apply(state.playbook);
                    // With the disk state as base, mergeEdits writes exactly what the editor
                    // changed.
                    Checklists merged = mergeEdits(state.playbook, updated, state);
                    ImageSaveBatch batch = collectNewImagePaths(state.playbook, merged);
                    try {
                        writeRows(merged, state);
                        // Cleared rather than set, so the next getHandlers rereads the written
                        // file.
                        cached = null;
                    } finally {
                        closeAdmission(batch);
                    }
                } catch (Checklists.NameConflictException exception) {
                    cached = null;
                    message = Names.duplicateSetupMessage(exception.reason);
                } catch (Throwable ignored) {
                    cached = null;
                    generation++;
                    lastFailureTime = System.currentTimeMillis();
                    message = SAVE_FAILED_MESSAGE;
                }
            }
            // Unlike in save, an exception thrown by the consumer here is not caught.
            consumer.accept(message);
        })) {
            consumer.accept(SAVE_FAILED_MESSAGE);
        }
    }

    /**
     * Collects the image of each entry in after that is non-null and differs from the image its id
     * had in before, so only newly set images are passed to ImageSaveBatch.open. For example, id A
     * going from x.png to y.png adds y.png; an entry whose image is cleared or unchanged adds
     * nothing.
     */
    private static ImageSaveBatch collectNewImagePaths(Checklists before, Checklists after) throws IOException {
        List<Path> paths = new java.util.ArrayList<>();
        for (Checklists.Checklist entry : after.checklists) {
            Checklists.Checklist old = before.findById(entry.id);
            if (entry.image != null && !java.util.Objects.equals(old == null ? null : old.image, entry.image)) {
                paths.add(Paths.get(entry.image));
            }
        }
        return ImageSaveBatch.open(paths);
    }

    /**
     * A close failure is only logged, so it never turns a completed write into a reported failure
     * or hides the write's own exception.
     */
    private static void closeAdmission(ImageSaveBatch batch) {
        try {
            batch.close();
        } catch (IOException exception) {
            Logger.getLogger(PlaybookStore.class.getName()).log(Level.WARNING, "Playbook image admission cleanup failed after the write attempt", exception);
        }
    }
    /**
     * Used by the image transactions; unlike save it leaves the cache to the caller.
     */
    private Checklists mergeAndWrite(Checklists base, Checklists edited, StoreState state) throws IOException {
        Checklists merged = mergeEdits(base, edited, state);
        writeRows(merged, state);
        return merged;
    }

    // Replays the differences between base and edited onto the rows currently on disk.
    private Checklists mergeEdits(Checklists base, Checklists edited, StoreState state) throws IOException {
        // Starts from the disk rows so changes made by others survive; base versus edited only
        // decides which fields this edit touches.
        Checklists merged = state.playbook;
        // Entries the edit deleted are removed by the setup name they have on disk now, and only
        // if their id is still there.
        for (Checklists.Checklist baseEntry : base.checklists) {
            if (edited.findById(baseEntry.id) == null) {
                Checklists.Checklist current = merged.findById(baseEntry.id);
                if (current != null) {
                    merged = merged.withoutSetup(current.setup);
                }
            }
        }
        for (Checklists.Checklist editedEntry : edited.checklists) {
            Checklists.Checklist baseEntry = base.findById(editedEntry.id);
            // Entries this edit left untouched are skipped, so the disk version, possibly newer,
            // wins.
            if (sameImage(baseEntry, editedEntry)) {
                continue;
            }
            Checklists.Checklist current = merged.findById(editedEntry.id);
            // A new entry with no id match on disk is matched by setup name, so adding a checklist
            // whose setup already exists updates that row instead of adding a second one.
            if (current == null && baseEntry == null) {
                current = merged.findBySetup(editedEntry.setup);
            }
            // The edit changed a non-blank entry that has since been deleted on disk; writing it
            // would bring the row back, so the whole save fails. A blank base entry missing from
            // disk is treated as new.
            if (current == null && baseEntry != null && !baseEntry.isBlank()) {
                throw new IOException("setup removed concurrently");
            }
            // With no disk row the edited entry is taken whole; otherwise only fields that differ
            // from base are copied over the disk row. For example, base caption "a", edited
            // caption "b" and a disk row renamed to a new setup give the disk setup with caption
            // "b".
            Checklists.Checklist value = editedEntry;
            if (current != null) {
                value = current;
                if (baseEntry != null && !java.util.Objects.equals(
                        baseEntry.setup,
                        editedEntry.setup
                )) {
                    value = value.withSetup(editedEntry.setup);
                }
                if (!java.util.Objects.equals(
                        baseEntry == null ? null : baseEntry.image,
                        editedEntry.image
                )) {
                    // Image conflict rule: the disk image must still equal base or already equal
                    // the edited value. With base x.png, edited y.png and disk z.png the save
                    // fails; with disk y.png it goes through.
                    if (!java.util.Objects.equals(
                            current.image,
                            baseEntry == null ? null : baseEntry.image
                    ) && !java.util.Objects.equals(current.image, editedEntry.image)) {
                        throw new IOException("The Playbook image changed before the queued edit could be saved");
                    }
                    value = value.withImage(editedEntry.image);
                }
                // For a new entry, caption and market environment are compared against "" and
                // items against an empty list, so empty values on a new row are not copied.
                if (!java.util.Objects.equals(
                        baseEntry == null ? "" : baseEntry.caption,
                        editedEntry.caption
                )) {
                    value = value.withCaption(editedEntry.caption);
                }
                if (!java.util.Objects.equals(
                        baseEntry == null ? "" : baseEntry.marketEnvironment,
                        editedEntry.marketEnvironment)) {
                    value = value.withMarketEnvironment(editedEntry.marketEnvironment);
                }
                java.util.List<Checklists.ChecklistItem> baseItems =
                        baseEntry == null ? Collections.emptyList() : baseEntry.items;
                if (!baseItems.equals(editedEntry.items)) {
                    value = value.withItems(editedEntry.items);
                }
            }
            // An entry that ends up blank is removed instead of written.
            merged = value.isBlank() ? merged.withoutSetup(value.setup) : merged.withChecklist(value);
        }
        return merged;
    }

    // Unchanged rows are written back verbatim; unreadable or duplicate lines are kept at the end.
    private void writeRows(Checklists checklists, StoreState state) throws IOException {
        // Output follows the order of checklists.checklists.
        List<String> lines = new java.util.ArrayList<>();
        for (Checklists.Checklist entry : checklists.checklists) {
            String raw = state.rowsByKey.get(entry.id);
            // A disk row is reused byte for byte when its parsed entry serializes the same as the
            // new one, which keeps its formatting and any fields Checklists.toJson would not
            // write; otherwise the entry is serialized again.
            lines.add(
                    raw != null && sameImage(state.playbook.findById(entry.id), entry) ? raw
                            : Checklists.toJson(entry)
            );
        }
        // Unparsed and duplicate lines from the read are appended, so they survive the rewrite.
        lines.addAll(state.extraLines);
        // A false result from JsonFiles.writeLines becomes an IOException so callers see a
        // failure.
        if (!JsonFiles.writeLines(file, lines, "playbook")) {
            throw new IOException("rewrite failed");
        }
    }

    /**
     * Compares the two full serialized entries, not just their images; false if either is null.
     */
    private static boolean sameImage(Checklists.Checklist left, Checklists.Checklist right) {
        return left != null && right != null
                && Checklists.toJson(left).equals(Checklists.toJson(right));
    }

    /**
     * Reads the file as UTF-8 and treats a missing file as empty. Blank lines are dropped, so they
     * disappear on the next rewrite.
     */
    private StoreState loadState() throws IOException {
        List<String> lines = Files.exists(file) ? Files.readAllLines(file, StandardCharsets.UTF_8)
                : Collections.emptyList();
        StoreState state = new StoreState();
        List<Checklists.Checklist> entries = new java.util.ArrayList<>();
        for (String line : lines) {
            if (line.trim().isEmpty()) {
                continue;
            }
            Checklists.Checklist entry = Checklists.fromJson(line);
            // A line that does not parse, or repeats an id already seen, goes to extraLines in
            // file order; the first line for each id wins.
            if (entry == null || state.rowsByKey.containsKey(entry.id)) {
                state.extraLines.add(line);
                continue;
            }
            entries.add(entry);
            // rowsByKey keeps file order, which the row comparisons and expected hashes below rely
            // on.
            state.rowsByKey.put(entry.id, line);
        }
        state.playbook = new Checklists(entries);
        return state;
    }

    /**
     * Plans the removal of every reference to imagePath and returns a PendingChange. Its paths are
     * the affected rows as "<index>\t<raw line>", its title is the file hash now, and its
     * description is the hash expected after the change. Throws on the Swing event thread. Nothing
     * is written until applyChange.
     */
    public PendingChange prepareReferences(Path imagePath) throws IOException,
            NoSuchAlgorithmException {
        if (SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Playbook image references belong on the image worker");
        }
        synchronized (LOCK) {
            StoreState state = loadState();
            // A file with unreadable or duplicate lines is refused, since a rewrite could not be
            // checked against an exact hash.
            if (!state.extraLines.isEmpty()) {
                throw new IOException(READ_FAILED_MESSAGE);
            }
            List<String> original = new java.util.ArrayList<>(state.rowsByKey.values());
            List<String> tracked = new java.util.ArrayList<>();
            Set<String> handled = new java.util.HashSet<>();
            Checklists next = state.playbook;
            for (int index = 0; index < state.playbook.checklists.size(); index++) {
                Checklists.Checklist entry = state.playbook.checklists.get(index);
                if (!CaptureRecord.isSamePath(entry.image, imagePath.toString())) {
                    continue;
                }
                java.util.Map<String, String> original2 =
                        TradeJson.parseTradeObject(state.rowsByKey.get(entry.id));
                java.util.Map<String, String> fields = TradeJson.parseTradeObject(Checklists.toJson(entry));
                // Clearing the image means serializing the row again; if that would lose any field
                // of the raw line, the plan is refused instead of silently dropping data.
                if (!fields.entrySet().containsAll(original2.entrySet())) {
                    throw new IOException("Unsupported Playbook image fields were preserved");
                }
                handled.add(entry.id);
                // The index is the entry's position among parsed rows at plan time, and the raw
                // line is kept whole for undo.
                tracked.add(index + "\t" + state.rowsByKey.get(entry.id));
                Checklists.Checklist updated = entry.withImage((String) null);
                // An entry left blank once its image is gone is removed entirely.
                next = updated.isBlank()
                        ? next.withoutSetup(entry.setup) : next.withChecklist(updated);
            }
            Checklists updated = next;
            List<String> entriesView = Collections.unmodifiableList(tracked);
            String expectedBefore = RecycleBin.hashFile(file);
            // expectedLines mirrors what writeRows will produce for updated, with no extra lines
            // since those were refused, so the written file can be compared against its hash.
            List<String> expectedLines = new java.util.ArrayList<>();
            for (Checklists.Checklist entry : updated.checklists) {
                String raw = state.rowsByKey.get(entry.id);
                expectedLines.add(
                        raw != null && sameImage(state.playbook.findById(entry.id), entry)
                                ? raw : Checklists.toJson(entry)
                );
            }
            // With nothing to change, the file is expected to stay as it is.
            String expectedAfter = tracked.isEmpty() ? expectedBefore
                    : RecycleBin.hashList(expectedLines);
            return new PendingChange() {
                // Set after a write under LOCK; makes a repeated applyChange only check the
                // result.
                boolean applied;

                @Override
                public String getId() {
                    return "playbook";
                }

                @Override
                public List<String> getPaths() {
                    return entriesView;
                }

                @Override
                public String getTitle() {
                    return expectedBefore;
                }

                @Override
                public String getDescription() {
                    return expectedAfter;
                }

                @Override
                public boolean applyChange() throws IOException, NoSuchAlgorithmException {
                    if (SwingUtilities.isEventDispatchThread()) {
                        throw new IllegalStateException("Worker required");
                    }
                    synchronized (LOCK) {
                        StoreState current = loadState();
                        if (!current.extraLines.isEmpty()) {
                            return false;
                        }
                        String hash = RecycleBin.hashFile(file);
                        // A retry after a successful write reports success only if the file still
                        // hashes to the expected result.
                        if (applied) {
                            return hash.equals(expectedAfter);
                        }
                        // Nothing was tracked, so success means the file still has no entry
                        // pointing at the image; a reference added since the plan makes this fail.
                        if (tracked.isEmpty()) {
                            for (Checklists.Checklist entry : current.playbook.checklists) {
                                if (CaptureRecord.isSamePath(entry.image, imagePath.toString())) {
                                    return false;
                                }
                            }
                            return true;
                        }
                        // Any change to the file since planning, by a save or another transaction,
                        // makes the plan stale, and it is refused.
                        if (!hash.equals(expectedBefore)) {
                            return false;
                        }
                        // Merges with the plan's snapshot as base, so only the image fields
                        // cleared by the plan change on disk.
                        mergeAndWrite(state.playbook, updated, current);
                        applied = true;
                        cached = null;
                        // Success is confirmed by hashing the written file, not by the write
                        // alone.
                        return RecycleBin.hashFile(file).equals(expectedAfter);
                    }
                }

                @Override
                public boolean undoChange() throws IOException {
                    if (SwingUtilities.isEventDispatchThread()) {
                        throw new IllegalStateException("Worker required");
                    }
                    synchronized (LOCK) {
                        // Restores the recorded rows; applied is reset only if that worked, so the
                        // change can be applied again later.
                        boolean changed = recoverRows(entriesView);
                        if (changed) {
                            applied = false;
                        }
                        return changed;
                    }
                }
            };
        }
    }

    /**
     * Adapts this store to RecycleBin's handler interface under the key "playbook". Relocation,
     * reference removal and recovery go to the methods below; listItems always throws, and stage
     * and unstage always refuse.
     */
    public RecordHandler recordHandler() {
        return new RecordHandler() {
            @Override
            public String getKey() {
                return "playbook";
            }

            @Override
            public PendingChange relocate(
                    Map<Path, Path> mappings
            ) throws IOException, NoSuchAlgorithmException {
                return prepareRelocation(mappings);
            }

            @Override
            public PendingChange relocateChange(
                    Map<Path, Path> mappings,
                    List<String> paths,
                    String title,
                    String description
            ) throws IOException {
                return prepareRelocation(mappings, paths, title, description);
            }

            @Override
            public PendingChange changeFile(
                    Path imagePath
            ) throws IOException, NoSuchAlgorithmException {
                return prepareReferences(imagePath);
            }

            @Override
            public PendingChange restoreChange(
                    Path imagePath,
                    List<String> paths,
                    String title,
                    String description
            ) throws IOException {
                return prepareRecovery(imagePath, paths, title, description);
            }

            @Override
            public List<String> listItems(Path path) {
                throw new IllegalStateException("Playbook reference census requires the asynchronous image transaction");
            }

            @Override
            public boolean stage(List<String> paths) {
                return false;
            }

            @Override
            public boolean unstage(List<String> paths) {
                return false;
            }
        };
    }

    /**
     * Hands ImageRelocation the row callbacks for a relocation: rewrite a row, read its id,
     * validate it, test whether it mentions a mapped path, merge three versions of a row, and
     * replace the file's rows. Mappings are normalized first.
     */
    public RecycleBin.PendingChange prepareRelocation(
            Map<Path, Path> mappings
    ) throws IOException, NoSuchAlgorithmException {
        Map<Path, Path> paths = normalizeRelocations(mappings);
        return ImageRelocation.relocate(
                "playbook",
                LOCK,
                file,
                line -> relocateRow(line, paths),
                line -> entryPath(line).id,
                PlaybookStore::isSafeName,
                line -> referencesMap(line, paths),
                PlaybookStore::mergeRows,
                this::replaceRows
        );
    }

    /**
     * Same callbacks, but the relocation is rebuilt from previously recorded original rows and the
     * two values given as its title and description.
     */
    public RecycleBin.PendingChange prepareRelocation(
            Map<Path, Path> mappings,
            List<String> originals,
            String original,
            String result
    ) throws IOException {
        Map<Path, Path> paths = normalizeRelocations(mappings);
        return ImageRelocation.buildRelocation(
                "playbook",
                LOCK,
                file,
                originals,
                original,
                result,
                line -> relocateRow(line, paths),
                line -> entryPath(line).id,
                PlaybookStore::isSafeName,
                line -> referencesMap(line, paths),
                PlaybookStore::mergeRows,
                this::replaceRows
        );
    }

    /**
     * Makes each path absolute and normalized and drops mappings whose source and destination are
     * the same file. It rejects null input, more than 10000 mappings, null paths, or a second
     * mapping with the same source or the same destination. For example, a→b together with c→b is
     * ambiguous. The result keeps input order and cannot be modified.
     */
    private static Map<Path, Path> normalizeRelocations(Map<Path, Path> mappings) {
        if (mappings == null || mappings.size() > 10000) {
            throw new IllegalArgumentException("Image relocation paths are unavailable");
        }
        Map<Path, Path> ordered = new LinkedHashMap<>();
        for (Map.Entry<Path, Path> mapping : mappings.entrySet()) {
            if (mapping.getKey() == null || mapping.getValue() == null) {
                throw new IllegalArgumentException("An image relocation path is missing");
            }
            Path from = mapping.getKey().toAbsolutePath().normalize();
            Path to = mapping.getValue().toAbsolutePath().normalize();
            // Paths are compared with CaptureRecord.isSamePath, not Path.equals; identity mappings
            // are skipped and never take part in the ambiguity check.
            if (!CaptureRecord.isSamePath(from.toString(), to.toString())) {
                for (Map.Entry<Path, Path> existing : ordered.entrySet()) {
                    if (CaptureRecord.isSamePath(existing.getKey().toString(), from.toString())
                            || CaptureRecord.isSamePath(
                            existing.getValue().toString(),
                            to.toString()
                    )) {
                        throw new IllegalArgumentException("Image relocation paths are ambiguous");
                    }
                }
                ordered.put(from, to);
            }
        }
        return Collections.unmodifiableMap(ordered);
    }

    /**
     * A row is accepted when entryPath can parse it without losing fields.
     */
    private static boolean isSafeName(String line) {
        try {
            entryPath(line);
            return true;
        } catch (RuntimeException exception) {
            return false;
        }
    }

    /**
     * Parses a row and throws IllegalArgumentException when it does not parse or when serializing
     * it again would not reproduce every field of the raw line, so a rewritten row can never drop
     * data.
     */
    private static Checklists.Checklist entryPath(String line) {
        Checklists.Checklist checklist = Checklists.fromJson(line);
        java.util.Map<String, String> parsedChecklist = checklist == null
                ? null : TradeJson.parseTradeObject(Checklists.toJson(checklist));
        if (checklist == null || !parsedChecklist.entrySet().containsAll(
                TradeJson.parseTradeObject(line).entrySet())) {
            throw new IllegalArgumentException("Unsupported Playbook image fields were preserved");
        }
        return checklist;
    }

    /**
     * The first mapping whose source matches the row's image wins, and the rewritten row is
     * serialized again. A row matching no source is returned unchanged, byte for byte.
     */
    private static String relocateRow(String line, Map<Path, Path> paths) {
        Checklists.Checklist entry = entryPath(line);
        for (Map.Entry<Path, Path> mapping : paths.entrySet()) {
            if (CaptureRecord.isSamePath(entry.image, mapping.getKey().toString())) {
                String destination = mapping.getValue().toString();
                // A null from validatePlaybookImage means the destination is refused, which fails
                // the row.
                if (Checklists.validatePlaybookImage(destination) == null) {
                    throw new IllegalArgumentException("The Playbook image destination is not supported");
                }
                return Checklists.toJson(entry.withImage(destination));
            }
        }
        return line;
    }

    /**
     * True when the row's image is a source or a destination of any mapping, so rows already moved
     * also count.
     */
    private static boolean referencesMap(String line, Map<Path, Path> paths) {
        Checklists.Checklist entry = entryPath(line);
        for (Map.Entry<Path, Path> mapping : paths.entrySet()) {
            if (CaptureRecord.isSamePath(entry.image, mapping.getKey().toString())
                    || CaptureRecord.isSamePath(entry.image, mapping.getValue().toString())) {
                return true;
            }
        }
        return false;
    }
    /**
     * Merges one row three ways: base is the row before the transaction, target is what is on disk
     * now, transaction is the relocated row. All three must share an id, and target may differ
     * from transaction only in image; otherwise null signals a conflict. For example, base a.png,
     * target a.png and transaction b.png give base with b.png; target c.png instead gives null.
     */
    private static String mergeRows(String base, String target, String transaction) {
        Checklists.Checklist baseEntry = entryPath(base);
        Checklists.Checklist targetEntry = entryPath(target);
        Checklists.Checklist transactionEntry = entryPath(transaction);
        if (!baseEntry.id.equals(targetEntry.id) || !targetEntry.id.equals(transactionEntry.id)
                || !sameImage(targetEntry.withImage(transactionEntry.image), transactionEntry)) {
            return null;
        }
        // The transaction does not change the image, so base is kept as it is.
        if (java.util.Objects.equals(baseEntry.image, transactionEntry.image)) {
            return base;
        }
        if (!java.util.Objects.equals(baseEntry.image, targetEntry.image)) {
            return null;
        }
        return Checklists.toJson(baseEntry.withImage(transactionEntry.image));
    }

    /**
     * Replaces the file's rows only if the file has no extra lines and its rows still equal
     * expected, in order. Each replacement row must pass entryPath, have a unique id, and have a
     * setup for which Names.findSimilarName finds no match among earlier rows. After writing, the
     * file is reread, and success requires its rows to equal replacement exactly. Any IO or
     * runtime error gives false. It takes no lock itself; LOCK is handed to ImageRelocation with
     * it.
     */
    private boolean replaceRows(List<String> expected, List<String> replacement) {
        try {
            StoreState state = loadState();
            if (!state.extraLines.isEmpty()
                    || !new java.util.ArrayList<>(state.rowsByKey.values()).equals(expected)) {
                return false;
            }
            List<Checklists.Checklist> entries = new java.util.ArrayList<>();
            Set<String> ids = new java.util.HashSet<>();
            List<String> setups = new java.util.ArrayList<>();
            for (String line : replacement) {
                Checklists.Checklist entry = entryPath(line);
                if (!ids.add(entry.id) || Names.findSimilarName(setups, entry.setup, null,
                        UnaryOperator.identity()) != null) {
                    return false;
                }
                setups.add(entry.setup);
                entries.add(entry);
            }
            mergeAndWrite(state.playbook, new Checklists(entries), state);
            cached = null;
            StoreState check = loadState();
            return check.extraLines.isEmpty()
                    && new java.util.ArrayList<>(check.rowsByKey.values()).equals(replacement);
        } catch (IOException | RuntimeException exception) {
            return false;
        }
    }
    /**
     * Rebuilds a reference-removal change from rows, a title and a description recorded earlier,
     * such as those of a prepareReferences change. Each row must be "<position>\t<line>" with a
     * non-negative integer position; a non-numeric position throws NumberFormatException. Each
     * line must parse without losing fields, point at imagePath, and have an id not seen before.
     */
    public PendingChange prepareRecovery(Path imagePath, List<String> entries, String title,
            String description) throws IOException {
        if (SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Image worker required");
        }
        List<String> tracked = Collections.unmodifiableList(new java.util.ArrayList<>(entries));
        Map<String, String> byId = new LinkedHashMap<>();
        // Each row is "<position>\t<original JSON line>".
        for (String value : tracked) {
            int separator = value.indexOf('\t');
            // A separator at index 0 means the position is empty, and -1 means there is no
            // separator.
            if (separator < 1) {
                throw new IOException("Invalid Playbook recovery row");
            }
            if (Integer.parseInt(value.substring(0, separator)) < 0) {
                throw new IOException("Invalid Playbook recovery position");
            }
            String line = value.substring(separator + 1);
            Checklists.Checklist entry = Checklists.fromJson(line);
            if (entry != null && !TradeJson.parseTradeObject(Checklists.toJson(entry)).entrySet()
                    .containsAll(TradeJson.parseTradeObject(line).entrySet())) {
                throw new IOException("Unsupported original Playbook recovery fields were preserved");
            }
            if (entry == null || !CaptureRecord.isSamePath(entry.image, imagePath.toString())
                    || byId.put(entry.id, line) != null) {
                throw new IOException("Ambiguous Playbook image recovery");
            }
        }
        return new PendingChange() {
            @Override
            public String getId() {
                return "playbook";
            }

            @Override
            public List<String> getPaths() {
                return tracked;
            }

            @Override
            public String getTitle() {
                return title;
            }

            @Override
            public String getDescription() {
                return description;
            }

            @Override
            public boolean applyChange() throws IOException, NoSuchAlgorithmException {
                if (SwingUtilities.isEventDispatchThread()) {
                    throw new IllegalStateException("Image worker required");
                }
                synchronized (LOCK) {
                    String current = RecycleBin.hashFile(file);
                    // The file already holds the expected result, so the change counts as applied.
                    if (current.equals(description)) {
                        return true;
                    }
                    if (!current.equals(title)) {
                        return false;
                    }
                    // Plans again from the current file and applies only if the new plan matches
                    // the recorded rows and both hashes exactly; prepareReferences takes LOCK
                    // again, which is reentrant.
                    PendingChange expected = prepareReferences(imagePath);
                    return tracked.equals(expected.getPaths())
                            && title.equals(expected.getTitle())
                            && description.equals(expected.getDescription())
                            && expected.applyChange();
                }
            }

            @Override
            public boolean undoChange() throws IOException {
                if (SwingUtilities.isEventDispatchThread()) {
                    throw new IllegalStateException("Image worker required");
                }
                synchronized (LOCK) {
                    // Undo needs no hash match, because recoverRows checks each row against the
                    // current file.
                    return recoverRows(tracked);
                }
            }
        };
    }

    /**
     * Puts back the image of each recorded row. An empty list succeeds at once, and extra lines in
     * the file fail. A row whose id is gone is added back whole unless its setup is now used by
     * another entry. A present row is restored only if it has no image or the same image, and only
     * if serializing it again keeps all its fields. For example, a row "3\t{...}" that recorded
     * p.png and now has no image gets p.png back. The position prefix is checked only for
     * presence.
     */
    private boolean recoverRows(List<String> entries) throws IOException {
        if (entries.isEmpty()) {
            return true;
        }
        StoreState state = loadState();
        if (!state.extraLines.isEmpty()) {
            return false;
        }
        Checklists next = state.playbook;
        for (String value : entries) {
            int separator = value.indexOf('\t');
            if (separator < 1) {
                return false;
            }
            Checklists.Checklist entry =
                    Checklists.fromJson(value.substring(separator + 1));
            if (entry == null) {
                return false;
            }
            Checklists.Checklist current = next.findById(entry.id);
            if (current == null) {
                if (next.findBySetup(entry.setup) != null) {
                    return false;
                }
                next = next.withChecklist(entry);
                continue;
            }
            if (current.image != null
                    && !java.util.Objects.equals(current.image, entry.image)) {
                return false;
            }
            String original = state.rowsByKey.get(current.id);
            if (original != null && !TradeJson.parseTradeObject(Checklists.toJson(current))
                    .entrySet().containsAll(
                            TradeJson.parseTradeObject(original).entrySet()
                    )) {
                return false;
            }
            next = next.withChecklist(current.withImage(entry.image));
        }
        // Writing with the disk state as base changes only the restored rows.
        mergeAndWrite(state.playbook, next, state);
        cached = null;
        // Bumped so that saves queued against the old cache abort rather than undo the recovery.
        generation++;
        // Rereads the file to confirm every recorded id now exists with its recorded image.
        StoreState check = loadState();
        if (!check.extraLines.isEmpty()) {
            return false;
        }
        for (String value : entries) {
            Checklists.Checklist entry =
                    Checklists.fromJson(value.substring(value.indexOf('\t') + 1));
            Checklists.Checklist current = check.playbook.findById(entry.id);
            if (current == null || !java.util.Objects.equals(current.image, entry.image)) {
                return false;
            }
        }
        return true;
    }

    public long getLastFailureTime() {
        return lastFailureTime;
    }

    /**
     * Drops the cache and bumps generation, so the next read comes from disk and any save still
     * queued fails with SAVE_FAILED_MESSAGE instead of writing.
     */
    public void reloadRecords() {
        synchronized (LOCK) {
            cached = null;
            generation++;
        }
    }

    /**
     * False only when the executor rejects the task, which happens after shutdown.
     */
    private boolean executeAsync(Runnable action) {
        try {
            executor2.execute(action);
            return true;
        } catch (RejectedExecutionException ignored) {
            return false;
        }
    }

    /**
     * Queues an empty task and waits up to timeoutMillis for it. Because the executor runs tasks
     * in order, an early return means every earlier save has finished. Timeout, interruption and
     * rejection after shutdown are all swallowed.
     */
    public void purgeExpired(long timeoutMillis) {
        try {
            executor2.submit(() -> {
            }).get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Waits up to 2 s for queued work, stops new tasks, and waits up to 2 s more for termination.
     * It then joins the worker for up to 1 s, skipping the join when the caller is the worker
     * itself, where it could only time out. Interruption ends the waits and restores the interrupt
     * flag.
     */
    public void shutdown() {
        purgeExpired(2000);
        executor2.shutdown();
        try {
            executor2.awaitTermination(2000, TimeUnit.MILLISECONDS);
            Thread active = worker;
            if (active != null && active != Thread.currentThread()) {
                active.join(1000);
            }
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * One snapshot of the file from loadState: the parsed entries, each entry's raw line by id in
     * file order, and the lines kept aside as unparseable or duplicate.
     */
    private static final class StoreState {
        Checklists playbook;
        final Map<String, String> rowsByKey = new LinkedHashMap<>();
        final List<String> extraLines = new java.util.ArrayList<>();
    }
}

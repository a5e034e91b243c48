/*
 * Moves a screenshot image and its edit-recovery files into a "Recently deleted" work folder,
 * relocates a trade's images to a new folder, or, when read-only, restores or recovers a change
 * already saved in the recovery list. prepare builds a recovery entry: a manifest of file moves
 * with SHA hashes, plus one pending record change per owner. It saves that entry as one JSON line
 * while holding a lock on the list file. finish performs the moves and record changes, saving
 * progress before each step; isDone reverts through undoAll; abort commits. recoveryItem,
 * savedSnapshot and recorded are shared by every save, and each write first checks that the stored
 * line still equals savedSnapshot.
 */
package com.calnera.bookmap.pipper.screenshot;

import com.calnera.bookmap.pipper.capture.ManagedCopyPaths;
import com.calnera.bookmap.pipper.imageedit.ImageEditStore;
import com.calnera.bookmap.pipper.json.JsonFiles;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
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
import java.util.UUID;

final class ImageDeleteOperation implements RecycleBin.Session {
    final RecycleBin recoveryStore;
    /**
     * Root path of the recovery store: the file that the JSON entry lines are written to, and the
     * path the lock is taken on.
     */
    final Path recoveryListFile;
    final Path imagePath;
    final Path screenshotFolder;
    final RecycleBin.Commit tradeStore;
    /**
     * Stamp captured once at construction; getName and isRunning only proceed while tradeStore
     * still accepts it.
     */
    final long tradeId;
    final List<RecycleBin.RecordHandler> owners;
    /**
     * One pending change per owner, in owner order; index i matches edit.before, edit.after and
     * the edit.attempted counter.
     */
    final ArrayList<RecycleBin.PendingChange> records = new ArrayList<>();
    /**
     * When set before prepare, these are the expected owner link lists; prepare fails if the
     * current ones differ. When non-null, verifyScreenshotFolder is also skipped.
     */
    Map<String, List<String>> ownerLinks;
    String displayName;
    /**
     * Old-to-new image paths; when non-null, prepare builds a relocation instead of a delete.
     */
    Map<Path, Path> relocations;
    /**
     * Edit sessions opened for relocations; closeResources closes them in reverse order of
     * opening.
     */
    final ArrayList<ImageEditStore.EditSession> openResources = new ArrayList<>();
    /**
     * True when a recovered entry is already RESTORED or RELOCATED, or after a PREPARING
     * relocation was cleaned up; finish then returns at once and isRunning reports true.
     */
    boolean finished;
    /**
     * True while a relocation entry is saved in PREPARING state; setBatch leaves such an entry
     * unchanged.
     */
    boolean preparing;
    /**
     * When true, prepare refuses to continue if any owner still lists a link to the image.
     */
    boolean mustBeUnlinked;
    final boolean readOnly;
    RecycleBin.Entry recoveryItem;
    /**
     * JSON of the entry as last written or read; saves and removals refuse to go ahead unless the
     * stored line still equals it.
     */
    String savedSnapshot;
    /**
     * Whether the entry is on the list; saveRecoveryItem replaces the line when true and appends
     * it when false.
     */
    boolean recorded;
    boolean needsRecovery;
    ImageEditStore.EditSession sourceHandle;
    ImageEditStore.EditSession targetHandle;
    RecoveryLock lock;
    /**
     * Work folder made by prepare; it is cleared once the entry is saved, so isDone's unrecorded
     * branch deletes it only when saving never succeeded.
     */
    Path stagingDir;

    ImageDeleteOperation(
            RecycleBin recoveryStore, Path imagePath, RecycleBin.Entry recoveryItem,
            RecycleBin.Commit tradeStore, boolean readOnly) {
        this.recoveryStore = recoveryStore;
        recoveryListFile = recoveryStore.getRoot();
        // Absolute, normalized form, so getParent, resolveSibling and the path comparisons below
        // all work on one spelling of the path.
        this.imagePath = imagePath.toAbsolutePath().normalize();
        this.recoveryItem = recoveryItem == null ? null : recoveryItem.copy();
        this.tradeStore = tradeStore;
        this.readOnly = readOnly;
        // Read-only sessions start with canRollback reporting true; a failed prepare or abort
        // recomputes the value from the store.
        needsRecovery = readOnly;
        tradeId = tradeStore.getStamp();
        screenshotFolder = recoveryStore.getScreenshotFolder();
        owners = recoveryStore.getHandlers();
    }

    /**
     * Returns without checking for read-only sessions, relocations, or when expected links were
     * preset. Otherwise the folder captured at construction must still equal the store's current
     * folder after normalization. The ManagedCopyPaths call that follows can also throw, which
     * stops prepare or finish.
     */
    private void verifyScreenshotFolder() throws IOException {
        if (readOnly || relocations != null || ownerLinks != null) return;
        Path currentFolder = recoveryStore.getScreenshotFolder();
        if (screenshotFolder == null || currentFolder == null
                || !screenshotFolder.toAbsolutePath().normalize().equals(
                currentFolder.toAbsolutePath().normalize())) {
            throw new IOException("The screenshot folder changed; the image was retained");
        }
        ManagedCopyPaths.resolveManagedCopy(screenshotFolder, imagePath, true);
    }

    @Override
    public boolean isReadOnly() {
        return readOnly;
    }

    @Override
    public String getName() {
        // Null means the session may proceed. A negative stamp, or one the trade store no longer
        // accepts, yields the message instead; for example, a stamp of -1 always yields the
        // message.
        return tradeId >= 0 && tradeStore.accepts(tradeId)
                ? null
                : "Finish the current Trade Log edit before changing this image.";
    }

    @Override
    public void prepare() throws IOException, NoSuchAlgorithmException {
        // The lock is taken after the folder check and before any read of the recovery list. It
        // stays held until releaseLock runs from isDone, abort or closeAndRelease.
        RecycleBin.ensureOffUiThread();
        verifyScreenshotFolder();
        acquireLock();
        if (readOnly) {
            recoverPreparedChange();
            return;
        }
        if (relocations != null) {
            prepareRelocation();
            return;
        }
        if (screenshotFolder == null) {
            throw new IOException("The screenshot folder is not set");
        }
        // True when no image file exists at the path (links not followed); then only a leftover
        // ".pipper-edit" sibling can supply files to move.
        boolean original = Files.notExists(imagePath, LinkOption.NOFOLLOW_LINKS);
        List<Path> sourceFiles = Collections.emptyList();
        if (!original) {
            sourceHandle = ImageEditStore.openEditSession(imagePath);
            sourceFiles = ImageEditStore.listRecoveryFiles(sourceHandle);
        } else {
            Path editDir = imagePath.resolveSibling(imagePath.getFileName() + ".pipper-edit");
            if (Files.exists(editDir, LinkOption.NOFOLLOW_LINKS)) {
                sourceHandle = ImageEditStore.openRecoverySession(imagePath);
                sourceFiles = ImageEditStore.listRecoveryFilesChecked(sourceHandle, true);
            }
        }
        long deletedAt = System.currentTimeMillis();
        // The random name keeps each deletion in its own folder, for example "Recently
        // deleted/editable-<uuid>/<image name>".
        String editableName = "editable-" + UUID.randomUUID();
        Path recentDir = screenshotFolder.toAbsolutePath().normalize()
                .resolve("Recently deleted");
        Path workDir = recentDir.resolve(editableName);
        stagingDir = workDir;
        Files.createDirectories(workDir);
        Path workImage = workDir.resolve(imagePath.getFileName());
        // A target edit session is opened only when something will be moved: the image itself, or
        // at least one recovery file.
        if (!original || !sourceFiles.isEmpty()) {
            targetHandle = ImageEditStore.createEditSession(workImage);
        }
        RecycleBin.EditState edit = new RecycleBin.EditState();
        edit.target = workImage.toString();
        edit.directory = workDir.toString();
        LinkedHashMap<String, List<String>> sets = new LinkedHashMap<>();
        // Each owner reports the links it holds to the image; the list is copied so the saved
        // entry does not share the change's list.
        for (RecycleBin.RecordHandler owner : owners) {
            if (sets.containsKey(owner.getKey())) {
                throw new IOException("An image record owner is duplicated");
            }
            RecycleBin.PendingChange change = owner.changeFile(imagePath);
            records.add(change);
            List<String> ownerLinks = new ArrayList<>(change.getPaths());
            sets.put(owner.getKey(), ownerLinks);
            edit.before.add(change.getTitle());
            edit.after.add(change.getDescription());
        }
        if (mustBeUnlinked && sets.values().stream().anyMatch(files -> !files.isEmpty())) {
            throw new IOException("This image is still linked to a saved item; it was retained");
        }
        // Map.equals compares the entries without regard to order, so only differing keys or link
        // lists trigger this.
        if (ownerLinks != null && !ownerLinks.equals(sets)) {
            throw new IOException("The images linked to this file changed; review the delete again");
        }
        // A missing image that no owner names leaves nothing to delete or record.
        if (original && sets.values().stream().allMatch(List::isEmpty)) {
            throw new IOException("The image is not there and no saved record names it");
        }
        // Manifest order is the image first, then each recovery file at the same relative path
        // under the target edit directory. For example, "<src edit dir>/a/1.bin" maps to "<target
        // edit dir>/a/1.bin".
        if (!original) addFileToManifest(edit, imagePath, workImage);
        for (Path sourceFile : sourceFiles) {
            addFileToManifest(edit, sourceFile, targetHandle.editDir.resolve(
                    sourceHandle.editDir.relativize(sourceFile)));
        }
        Path bin = workDir.resolve("unfinished image change - do not remove");
        recoveryItem = new RecycleBin.Entry(editableName, displayName == null
                ? editableName : displayName, deletedAt, imagePath.toString(),
                bin.toString(), sets, original, edit);
        // Once the entry is saved, the work folder belongs to the entry, so clearing stagingDir
        // stops the unrecorded branch of isDone from deleting it.
        saveRecoveryItem();
        stagingDir = null;
    }

    /**
     * Every source must sit in the image's folder, and every target in one new folder that does
     * not yet exist. Targets must be distinct and must not also be sources. For example, two
     * sources both mapped to "new/a.png" fail on the duplicate check.
     */
    void prepareRelocation() throws IOException, NoSuchAlgorithmException {
        if (screenshotFolder == null) {
            throw new IOException("The screenshot folder is not set");
        }
        Path oldFolder = imagePath.getParent();
        Path newFolder = relocations.values().iterator().next().getParent();
        if (Files.exists(newFolder, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("The new trade folder already exists");
        }
        HashSet<Path> targets = new HashSet<>();
        for (Map.Entry<Path, Path> item : relocations.entrySet()) {
            if (!oldFolder.equals(item.getKey().getParent())
                    || !newFolder.equals(item.getValue().getParent())
                    || !targets.add(item.getValue())
                    || relocations.containsKey(item.getValue())) {
                throw new IOException("The trade's image relocation paths are ambiguous");
            }
        }
        RecycleBin.EditState edit = new RecycleBin.EditState();
        edit.action = "relocate";
        String editableName = "editable-" + UUID.randomUUID();
        long deletedAt = System.currentTimeMillis();
        Path workDir = screenshotFolder.toAbsolutePath().normalize()
                .resolve("Recently deleted").resolve(editableName);
        edit.directory = workDir.toString();
        edit.target = relocations.values().iterator().next().toString();
        // The entry is saved in PREPARING state before any session is opened or file is listed, so
        // an interrupted run leaves an entry that recoverPreparedChange cleans up with
        // stageRelocation.
        edit.state = "PREPARING";
        for (Map.Entry<Path, Path> item : relocations.entrySet()) {
            edit.mediaFrom.add(item.getKey().toString());
            edit.mediaTo.add(item.getValue().toString());
        }
        recoveryItem = new RecycleBin.Entry(editableName, editableName,
                deletedAt, imagePath.toString(), workDir.resolve(
                "unfinished image change - do not remove").toString(),
                Collections.emptyMap(), false, edit);
        saveRecoveryItem();
        preparing = true;
        ImageRecovery.requireFolder(newFolder, true);
        for (Map.Entry<Path, Path> item : relocations.entrySet()) {
            ImageEditStore.EditSession oldFile = ImageEditStore.openEditSession(item.getKey());
            openResources.add(oldFile);
            ImageEditStore.EditSession newFile = ImageEditStore.createEditSession(item.getValue());
            openResources.add(newFile);
            addFileToManifest(edit, item.getKey(), item.getValue());
            // Each old image's recovery files map to the same relative path under the new image's
            // edit directory.
            for (Path file : ImageEditStore.listRecoveryFiles(oldFile)) {
                addFileToManifest(edit, file, newFile.editDir.resolve(
                        oldFile.editDir.relativize(file)));
            }
        }
        LinkedHashMap<String, List<String>> sets = new LinkedHashMap<>();
        for (RecycleBin.RecordHandler owner : owners) {
            if (sets.containsKey(owner.getKey())) {
                throw new IOException("An image record owner is duplicated");
            }
            RecycleBin.PendingChange change = owner.relocate(relocations);
            records.add(change);
            sets.put(owner.getKey(), new ArrayList<>(change.getPaths()));
            edit.before.add(change.getTitle());
            edit.after.add(change.getDescription());
        }
        // The entry is saved again with the owner link lists, and preparing is cleared only after
        // that save succeeds.
        edit.state = "PREPARED";
        recoveryItem = new RecycleBin.Entry(editableName, editableName,
                deletedAt, imagePath.toString(), workDir.resolve(
                "unfinished image change - do not remove").toString(),
                sets, false, edit);
        saveRecoveryItem();
        preparing = false;
    }

    void recoverPreparedChange() throws IOException, NoSuchAlgorithmException {
        // Entries without edit state take the older restore path.
        if (recoveryItem.edit == null) {
            prepareRestore();
            return;
        }
        RecycleBin.EditState edit = recoveryItem.edit;
        // The entry's JSON must match a stored line exactly; otherwise canRollback is recomputed
        // from the store and the session stops.
        savedSnapshot = RecycleBin.toJson(recoveryItem);
        if (!recoveryStore.listEntryIds().contains(savedSnapshot)) {
            needsRecovery = recoveryStore.hasRecoverable();
            throw new IOException("The saved image item changed; refresh Recently deleted");
        }
        recorded = true;
        ImageRecovery.verifyRecovery(recoveryItem);
        // Entries already in a terminal state skip file checks and the RESTORING save, but still
        // rebuild the owner changes for commit.
        finished = "RESTORED".equals(edit.state) || "RELOCATED".equals(edit.state);
        Map<Path, Path> relocationPaths = "relocate".equals(edit.action)
                ? ImageRecovery.relocationPaths(edit) : null;
        // A relocation that never reached PREPARED is cleaned up rather than restored, and
        // finished makes the later finish a no-op.
        if ("PREPARING".equals(edit.state)) {
            preparing = true;
            stageRelocation(relocationPaths);
            finished = true;
            return;
        }
        // Each manifest pair must have its file at exactly one end, because a move is either done
        // or not. The file found must be a non-link whose hash matches the manifest; both ends
        // present or both absent is refused.
        if (!finished && !edit.fromPaths.isEmpty()) {
            if (relocationPaths == null) {
                ImageRecovery.requireFolder(imagePath.getParent(), true);
                sourceHandle = ImageEditStore.openRecoverySession(imagePath);
                targetHandle = ImageEditStore.openRecoverySession(Path.of(edit.target));
                ImageEditStore.clearRetirement(targetHandle,
                        ImageRecovery.sha256Hex(savedSnapshot));
                ImageRecovery.verifyFolder(sourceHandle.editDir, edit.fromPaths, edit.shas);
                ImageRecovery.verifyFolder(targetHandle.editDir, edit.toPaths, edit.shas);
            } else {
                for (Map.Entry<Path, Path> path : relocationPaths.entrySet()) {
                    ImageRecovery.requireFolder(path.getKey().getParent(), true);
                    ImageRecovery.requireFolder(path.getValue().getParent(), true);
                    ImageEditStore.EditSession oldHandle =
                            ImageEditStore.openRecoverySession(path.getKey());
                    openResources.add(oldHandle);
                    ImageEditStore.EditSession newHandle =
                            ImageEditStore.openRecoverySession(path.getValue());
                    openResources.add(newHandle);
                    ImageRecovery.verifyFolder(oldHandle.editDir, edit.fromPaths, edit.shas);
                    ImageRecovery.verifyFolder(newHandle.editDir, edit.toPaths, edit.shas);
                }
            }
            for (int i = 0; i < edit.fromPaths.size(); i++) {
                Path oldFile = Path.of(edit.fromPaths.get(i));
                Path newFile = Path.of(edit.toPaths.get(i));
                boolean hasOld = Files.exists(oldFile, LinkOption.NOFOLLOW_LINKS);
                if (hasOld == Files.exists(newFile, LinkOption.NOFOLLOW_LINKS)) {
                    throw new IOException("An image recovery file is missing or duplicated");
                }
                Path current = hasOld ? oldFile : newFile;
                if (Files.isSymbolicLink(current)
                        || !edit.shas.get(i).equals(RecycleBin.hashFile(current))) {
                    throw new IOException("An image recovery file changed");
                }
            }
        }
        // Owner changes are rebuilt in the key order of the saved link sets; index pairs each
        // owner with the before and after values written in the same order at prepare time.
        int index = 0;
        for (String ownerKey : recoveryItem.sets.keySet()) {
            RecycleBin.RecordHandler owner = null;
            for (RecycleBin.RecordHandler item : owners) {
                if (ownerKey.equals(item.getKey())) {
                    owner = item;
                    break;
                }
            }
            if (owner == null) {
                throw new IOException("An image record owner is unavailable for recovery");
            }
            // The four values passed are the saved paths plus the title and description recorded
            // for that owner.
            records.add(relocationPaths == null
                    ? owner.restoreChange(imagePath, recoveryItem.sets.get(ownerKey),
                    edit.before.get(index), edit.after.get(index))
                    : owner.relocateChange(relocationPaths, recoveryItem.sets.get(ownerKey),
                    edit.before.get(index), edit.after.get(index)));
            index++;
        }
        // Unfinished entries are marked RESTORING and saved before any file moves back.
        if (!finished) {
            edit.state = "RESTORING";
            saveRecoveryItem();
        }
    }

    /**
     * Builds an edit state for an entry saved without one, keeping the old JSON in legacyItem; the
     * stored line must still equal that JSON.
     */
    void prepareRestore() throws IOException, NoSuchAlgorithmException {
        RecycleBin.Entry oldItem = recoveryItem;
        String snapshot = RecycleBin.toJson(oldItem);
        if (!recoveryStore.listEntryIds().contains(snapshot)) {
            throw new IOException("The older saved image item changed");
        }
        LinkedHashMap<String, List<String>> sets = new LinkedHashMap<>();
        RecycleBin.EditState edit = new RecycleBin.EditState();
        edit.legacyItem = snapshot;
        edit.state = "RESTORING";
        edit.target = oldItem.binPath;
        edit.directory = Path.of(oldItem.binPath).getParent().toString();
        HashSet<String> apps = new HashSet<>();
        for (RecycleBin.RecordHandler owner : owners) {
            if (!apps.add(owner.getKey())) {
                throw new IOException("An image record owner is duplicated");
            }
            // An owner absent from the old entry is given an empty link list.
            List<String> ownerLinks = oldItem.sets.get(owner.getKey());
            RecycleBin.PendingChange change = owner.restoreLegacy(imagePath,
                    ownerLinks == null ? Collections.emptyList() : ownerLinks);
            records.add(change);
            sets.put(owner.getKey(), new ArrayList<>(change.getPaths()));
            edit.before.add(change.getTitle());
            edit.after.add(change.getDescription());
        }
        // Every owner named in the old entry must have a matching handler here.
        if (!apps.containsAll(oldItem.sets.keySet())) {
            throw new IOException("An older image record owner is unavailable");
        }
        // The manifest is written in the delete direction, from the original path to the retired
        // file, so undoAll (which moves toPaths back to fromPaths) puts the image back. Before
        // that, the original name must be free and the retired file must be a regular non-link
        // file.
        if (!oldItem.missing) {
            Path retired = Path.of(oldItem.binPath);
            sourceHandle = ImageEditStore.openRecoverySession(imagePath);
            targetHandle = ImageEditStore.openRecoverySession(retired);
            ImageEditStore.clearRetirement(targetHandle, ImageRecovery.sha256Hex(snapshot));
            if (Files.exists(imagePath, LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException("Another image already uses the original name");
            }
            if (!Files.isRegularFile(retired, LinkOption.NOFOLLOW_LINKS)
                    || Files.isSymbolicLink(retired)) {
                throw new IOException("The older saved image is unavailable");
            }
            edit.fromPaths.add(imagePath.toString());
            edit.toPaths.add(retired.toString());
            edit.shas.add(RecycleBin.hashFile(retired));
            ImageRecovery.verifyFolder(sourceHandle.editDir, edit.fromPaths, edit.shas);
            ImageRecovery.verifyFolder(targetHandle.editDir, edit.toPaths, edit.shas);
        }
        // Marks every record change and the cache publish as attempted, so undoAll reverts all of
        // them when the restore runs.
        edit.attempted = records.size();
        edit.cacheAttempted = true;
        // The entry keeps its id, batch and deletion time; only the marker path changes, to "<id>
        // unfinished image restore" beside the old bin path.
        Path newBin = Path.of(oldItem.binPath).resolveSibling(oldItem.id
                + " unfinished image restore");
        recoveryItem = new RecycleBin.Entry(oldItem.id, oldItem.batch, oldItem.deletedAtMs,
                oldItem.originalPath, newBin.toString(), sets, oldItem.missing, edit);
        // Lets saveRecoveryItem replace the old line in place, and only while that line is still
        // unchanged.
        savedSnapshot = snapshot;
        recorded = true;
        saveRecoveryItem();
    }

    /**
     * Appends one move to three parallel lists, so index i of fromPaths, toPaths and shas
     * describes one file; links and non-regular files are refused.
     */
    void addFileToManifest(RecycleBin.EditState edit, Path from, Path to)
            throws IOException, NoSuchAlgorithmException {
        if (!Files.isRegularFile(from, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(from)) {
            throw new IOException("An editable image file changed");
        }
        edit.fromPaths.add(from.toString());
        edit.toPaths.add(to.toString());
        edit.shas.add(RecycleBin.hashFile(from));
    }

    @Override
    public void finish() throws IOException, NoSuchAlgorithmException {
        RecycleBin.ensureOffUiThread();
        verifyScreenshotFolder();
        RecycleBin.EditState edit = recoveryItem.edit;
        if (finished) return;
        if (readOnly) {
            // A read-only session restores by reverting the saved change; any incomplete step is
            // reported as needing recovery.
            if (!undoAll()) throw new IOException("The image restore needs recovery");
            return;
        }
        // APPLYING is saved before the first move, so an interrupted run leaves an entry that
        // shows moves may be half done.
        edit.state = "APPLYING";
        saveRecoveryItem();
        for (int i = 0; i < edit.fromPaths.size(); i++) {
            ImageRecovery.moveImage(edit.fromPaths.get(i), edit.toPaths.get(i), edit.shas.get(i));
        }
        // The attempt count is saved before each apply, so undoAll also reverts a change that
        // failed partway. For example, with three records and a failure on the second, attempted
        // is 2 and indexes 1 and 0 are undone.
        for (int i = 0; i < records.size(); i++) {
            edit.attempted = i + 1;
            saveRecoveryItem();
            if (!records.get(i).applyChange()) {
                throw new IOException("An image record changed before it could be removed");
            }
        }
        // Saved before publishing, so undoAll republishes with its undo flag even when this
        // publish fails.
        edit.cacheAttempted = true;
        saveRecoveryItem();
        tradeStore.publishCaptureWithMap(Collections.unmodifiableList(records),
                loadRelocations(), false);
    }

    /**
     * Returns an empty map for non-relocation entries; read errors are wrapped because isRunning
     * cannot declare IOException.
     */
    private Map<Path, Path> loadRelocations() {
        try {
            return "relocate".equals(recoveryItem.edit.action)
                    ? ImageRecovery.relocationPaths(recoveryItem.edit) : Collections.emptyMap();
        } catch (IOException e) {
            throw new IllegalStateException("The relocation map is unreadable", e);
        }
    }

    @Override
    public boolean isRunning() {
        // The && short-circuits, so nothing is published once the trade store stops accepting the
        // stamp.
        return finished || (tradeStore.accepts(tradeId)
                && tradeStore.publishApplyWithMap(tradeId, Collections.unmodifiableList(records),
                loadRelocations(), readOnly));
    }

    @Override
    public boolean isDone() throws IOException {
        RecycleBin.ensureOffUiThread();
        // With nothing saved there is nothing to revert: resources and the lock are released and
        // any unsaved work folder is deleted.
        if (!recorded) {
            closeAndRelease();
            deleteStagingDir();
            return true;
        }
        if (readOnly) return false;
        // On a failed revert, resources, the lock and the entry are all kept, and false is
        // returned.
        boolean done = undoAll();
        if (done) {
            closeResources();
            // After a revert, relocations remove the emptied new folders, while deletions remove
            // the work folder named in the entry. The entry is removed last.
            if ("relocate".equals(recoveryItem.edit.action)) {
                stageRelocation(ImageRecovery.relocationPaths(recoveryItem.edit));
            } else {
                stagingDir = Path.of(recoveryItem.edit.directory);
                deleteStagingDir();
            }
            removeRecoveryItem();
            releaseLock();
        }
        return done;
    }

    /**
     * Files move back in reverse order, and a single failed move stops before any record is
     * touched. Record changes are then reverted in reverse, up to the attempted count, and the
     * process continues past failures while reporting false.
     */
    boolean undoAll() {
        RecycleBin.EditState edit = recoveryItem.edit;
        boolean complete = true;
        for (int i = edit.fromPaths.size() - 1; i >= 0; i--) {
            try {
                ImageRecovery.moveImage(edit.toPaths.get(i), edit.fromPaths.get(i),
                        edit.shas.get(i));
            } catch (Exception e) {
                complete = false;
            }
        }
        if (!complete) return false;
        for (int i = Math.min(edit.attempted, records.size()) - 1; i >= 0; i--) {
            try {
                if (!records.get(i).undoChange()) complete = false;
            } catch (Exception e) {
                complete = false;
            }
        }
        if (edit.cacheAttempted) {
            try {
                tradeStore.publishCaptureWithMap(Collections.unmodifiableList(records),
                        loadRelocations(), true);
            } catch (Exception e) {
                complete = false;
            }
        }
        return complete;
    }

    @Override
    public void setBatch(String batch) {
        RecycleBin.ensureOffUiThread();
        Exception failure = null;
        try {
            // Only saved entries outside PREPARING are rewritten; unless already RESTORED or
            // RELOCATED, they become RECOVERY_REQUIRED.
            if (recoveryItem != null && recorded && !preparing) {
                if (!"RESTORED".equals(recoveryItem.edit.state)
                        && !"RELOCATED".equals(recoveryItem.edit.state)) {
                    recoveryItem.edit.state = "RECOVERY_REQUIRED";
                }
                // The bin path becomes the marker path: "unfinished image change - do not remove"
                // in the work folder, or "<id> unfinished image restore" beside the target for
                // entries built from an older item.
                recoveryItem = new RecycleBin.Entry(recoveryItem.id, recoveryItem.batch,
                        recoveryItem.deletedAtMs, recoveryItem.originalPath,
                        (recoveryItem.edit.legacyItem == null
                                ? Path.of(recoveryItem.edit.directory).resolve(
                                "unfinished image change - do not remove")
                                : Path.of(recoveryItem.edit.target).resolveSibling(
                                recoveryItem.id + " unfinished image restore")).toString(),
                        recoveryItem.sets, recoveryItem.missing, recoveryItem.edit);
                saveRecoveryItem();
            }
        } catch (Exception recoveryFailure) {
            failure = recoveryFailure;
        }
        // Cleanup runs even when the save failed; the first failure is rethrown and the other is
        // attached to it as suppressed.
        try {
            closeAndRelease();
        } catch (Exception cleanupFailure) {
            if (failure == null) failure = cleanupFailure;
            else failure.addSuppressed(cleanupFailure);
        }
        if (failure != null) rethrow(failure);
    }

    @Override
    public void abort() throws IOException {
        RecycleBin.ensureOffUiThread();
        // For a read-only restore, the entry is marked RESTORED and committed. Staged files are
        // cleaned, the entry is removed, and the lock is released last.
        if (readOnly) {
            if (!finished) {
                recoveryItem.edit.state = "RESTORED";
                saveRecoveryItem();
            }
            tradeStore.onCommitted(Collections.unmodifiableList(records),
                    "relocate".equals(recoveryItem.edit.action)
                            ? ImageRecovery.relocationPaths(recoveryItem.edit) : Collections.emptyMap(),
                    !"RELOCATED".equals(recoveryItem.edit.state));
            needsRecovery = recoveryStore.hasRestorableExcept(recoveryItem.id);
            closeResources();
            if ("relocate".equals(recoveryItem.edit.action)) {
                if (!"RELOCATED".equals(recoveryItem.edit.state)) {
                    stageRelocation(ImageRecovery.relocationPaths(recoveryItem.edit));
                }
            } else {
                stagingDir = Path.of(recoveryItem.edit.directory);
                deleteStagingDir();
            }
            recoveryStore.recoverPending();
            removeRecoveryItem();
            recoveryStore.beginBatch(recoveryItem.id);
            releaseLock();
            return;
        }
        // A finished relocation needs no cleanup, since its files already sit in the new folder;
        // the entry is marked, committed, then removed.
        if ("relocate".equals(recoveryItem.edit.action)) {
            recoveryItem.edit.state = "RELOCATED";
            saveRecoveryItem();
            tradeStore.onCommitted(Collections.unmodifiableList(records),
                    ImageRecovery.relocationPaths(recoveryItem.edit), false);
            needsRecovery = recoveryStore.hasRestorableExcept(recoveryItem.id);
            closeResources();
            removeRecoveryItem();
            recoveryStore.beginBatch(recoveryItem.id);
            releaseLock();
            return;
        }
        // A deletion is marked BINNED, and its bin path points at the work folder holding the
        // moved image. Unlike the other branches, the entry stays on the list.
        RecycleBin.EditState edit = recoveryItem.edit;
        edit.state = "BINNED";
        recoveryItem = new RecycleBin.Entry(recoveryItem.id, recoveryItem.batch,
                recoveryItem.deletedAtMs, recoveryItem.originalPath, edit.directory,
                recoveryItem.sets, recoveryItem.missing, edit);
        saveRecoveryItem();
        tradeStore.onCommitted(Collections.unmodifiableList(records), Collections.emptyMap(), false);
        recoveryStore.setBatch(recoveryItem.batch);
        needsRecovery = recoveryStore.hasRecoverable();
        recoveryStore.recoverPending();
        closeAndRelease();
    }

    @Override
    public boolean canRollback() {
        return needsRecovery;
    }

    /**
     * Declares no checked exceptions; every failure leaves through rethrow. On success,
     * savedSnapshot and recorded reflect the written line.
     */
    void saveRecoveryItem() {
        try {
            String json = RecycleBin.toJson(recoveryItem);
            // A single recovery item may take up to 8 MiB.
            if (json.getBytes(StandardCharsets.UTF_8).length > 8388608) {
                throw new IOException("This image has too many saved links for one safe recovery item");
            }
            // A duplicated id anywhere in the list stops the save before anything is written.
            ArrayList<String> items = new ArrayList<>(recoveryStore.listEntryIds());
            int index = -1;
            for (int i = 0; i < items.size(); i++) {
                if (recoveryItem.id.equals(JsonFiles.readStringField(items.get(i), "id"))) {
                    if (index >= 0) throw new IOException("Duplicate image recovery item");
                    index = i;
                }
            }
            // A saved entry is replaced only if its stored line still equals the last JSON this
            // session wrote or read; a new entry must not share an id.
            if (recorded) {
                if (index < 0 || !items.get(index).equals(savedSnapshot)) {
                    throw new IOException("The image recovery item changed");
                }
                items.set(index, json);
            } else {
                if (index >= 0) throw new IOException("The image recovery item already exists");
                items.add(json);
            }
            long bytes = 0;
            for (String item : items) {
                // Each line counts its UTF-8 bytes plus one line separator; for example, 10 bytes
                // and "\n" count as 11. Math.addExact throws instead of wrapping on overflow.
                bytes = Math.addExact(bytes, item.getBytes(StandardCharsets.UTF_8).length
                        + System.lineSeparator().length());
                // The whole recovery list may take up to 64 MiB.
                if (bytes > 67108864L) {
                    throw new IOException("The image recovery list is full; saved files were left alone");
                }
            }
            if (!JsonFiles.writeLines(recoveryListFile, items, "recently-deleted")) {
                throw new IOException("The image recovery list could not be saved");
            }
            savedSnapshot = json;
            recorded = true;
        } catch (Exception e) {
            rethrow(e);
        }
    }

    /**
     * The entry's line must appear exactly once and equal savedSnapshot; the list is rewritten
     * without it.
     */
    void removeRecoveryItem() throws IOException {
        ArrayList<String> items = new ArrayList<>(recoveryStore.listEntryIds());
        boolean found = false;
        for (Iterator<String> iterator = items.iterator(); iterator.hasNext();) {
            String item = iterator.next();
            if (recoveryItem.id.equals(JsonFiles.readStringField(item, "id"))) {
                if (found || !item.equals(savedSnapshot)) {
                    throw new IOException("The image recovery item changed");
                }
                found = true;
                iterator.remove();
            }
        }
        if (!found || !JsonFiles.writeLines(recoveryListFile, items, "recently-deleted")) {
            throw new IOException("The image recovery item could not be completed");
        }
        recorded = false;
    }

    void acquireLock() throws IOException {
        lock = RecoveryLock.acquire(recoveryListFile);
    }

    /**
     * Close errors are ignored, and the field is always cleared, so a second call does nothing.
     */
    void releaseLock() {
        try {
            if (lock != null) lock.close();
        } catch (IOException ignored) {
        } finally {
            lock = null;
        }
    }

    /**
     * The field is cleared first, so a repeat call is a no-op even if this one throws. A nested
     * edit folder holding anything but ".lock" is kept and reported.
     */
    void deleteStagingDir() throws IOException {
        if (stagingDir == null) return;
        Path workDir = stagingDir;
        stagingDir = null;
        Path nestedRecovery = workDir.resolve(imagePath.getFileName() + ".pipper-edit");
        if (Files.isDirectory(nestedRecovery, LinkOption.NOFOLLOW_LINKS)) {
            try (DirectoryStream<Path> entries = Files.newDirectoryStream(nestedRecovery)) {
                for (Path entry : entries) {
                    if (!entry.getFileName().toString().equals(".lock")) {
                        throw new IOException("The staged image directory needs recovery");
                    }
                }
            }
            Files.deleteIfExists(nestedRecovery.resolve(".lock"));
            Files.delete(nestedRecovery);
        }
        // Files.deleteIfExists fails on a non-empty directory, so a work folder that still holds
        // files is not removed.
        Files.deleteIfExists(workDir);
    }

    /**
     * For each relocation target, refuses to continue if the image already exists there. It then
     * removes that target's edit folder when only ".lock" remains inside.
     */
    void stageRelocation(Map<Path, Path> relocations) throws IOException {
        HashSet<Path> folders = new HashSet<>();
        for (Path target : relocations.values()) {
            folders.add(target.getParent());
            if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException("A new image exists in the staged relocation folder; it was preserved");
            }
            Path staging = target.resolveSibling(target.getFileName() + ".pipper-edit");
            if (Files.exists(staging, LinkOption.NOFOLLOW_LINKS)) {
                ImageRecovery.requireFolder(target.getParent(), false);
                try (ImageEditStore.EditSession ignored = ImageEditStore.openRecoverySession(target);
                     DirectoryStream<Path> entries = Files.newDirectoryStream(staging)) {
                    for (Path entry : entries) {
                        if (!entry.getFileName().toString().equals(".lock")) {
                            throw new IOException("Unknown staged relocation files were preserved");
                        }
                    }
                }
                Files.deleteIfExists(staging.resolve(".lock"));
                Files.delete(staging);
            }
        }
        // Each new folder must be a real, non-link path equal to its own real path; Files.delete
        // then removes it only if it is empty.
        for (Path folder : folders) {
            if (Files.exists(folder, LinkOption.NOFOLLOW_LINKS)) {
                if (Files.isSymbolicLink(folder) || !folder.toRealPath().equals(folder)) {
                    throw new IOException("The staged relocation folder changed");
                }
                Files.delete(folder);
            }
        }
    }

    /**
     * The lock is released even when closing a session throws.
     */
    void closeAndRelease() {
        try {
            closeResources();
        } finally {
            releaseLock();
        }
    }

    /**
     * Sessions close in reverse order of opening, then the target and source handles. The first
     * failure is rethrown after every close has been attempted, and each field is cleared either
     * way.
     */
    void closeResources() {
        Exception failure = null;
        for (int i = openResources.size() - 1; i >= 0; i--) {
            try {
                openResources.get(i).close();
            } catch (Exception e) {
                if (failure == null) failure = e;
                else failure.addSuppressed(e);
            }
        }
        openResources.clear();
        try {
            if (targetHandle != null) targetHandle.close();
        } catch (Exception e) {
            if (failure == null) failure = e;
            else failure.addSuppressed(e);
        } finally {
            targetHandle = null;
        }
        try {
            if (sourceHandle != null) sourceHandle.close();
        } catch (Exception e) {
            if (failure == null) failure = e;
        } finally {
            sourceHandle = null;
        }
        if (failure != null) rethrow(failure);
    }

    // Throws the given exception, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void rethrow(Throwable failure) throws T {
        throw (T) failure;
    }
}

/*
 * Keeps the edits for one image in a folder beside it, named after the image with ".pipper-edit"
 * appended, and lets only the holder of a file lock on that folder's ".lock" change them. A save
 * writes a JSON-lines edit document and a rendered PNG under a fresh token, then publishes them
 * through one-line pointer files. The chain runs pending.json to current.json, with previous.json
 * keeping the prior state, while retirement.jsonl and cleanup.json name the single orphaned token
 * that may be deleted. Each pointer records SHA-256 digests that are re-checked before any file is
 * trusted or deleted. A recycle-admission.json marker blocks ordinary editing until it is cleared,
 * and every entry point refuses to run on the Swing event thread.
 */
package com.calnera.bookmap.pipper.imageedit;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import com.calnera.bookmap.pipper.markup2.EnumLookup;
import com.calnera.bookmap.pipper.json.JsonFiles;

import lombok.SneakyThrows;

/** Worker-owned storage service for JSON edits and sibling PNG exports. */
public final class ImageEditStore {
  /**
   * State string used wherever current.json does not exist, both in SaveState.digest and in a
   * pointer's before field; EditPointer accepts it alongside a 64-digit hex digest for that
   * reason.
   */
  private static final String FALLBACK_STATE = "missing";
  /**
   * 4 MiB, or 4,194,304 bytes; caps the encoded edit document when saving and whenever an edit
   * file is digested or read back.
   */
  public static final long MAX_EDIT_BYTES = 4L * 1024 * 1024;
  /**
   * 32 MiB, or 33,554,432 bytes; caps originals and exports when digested, and the PNG byte stream
   * while it is encoded.
   */
  private static final long MAX_EXPORT_BYTES = 32L * 1024 * 1024;

  /**
   * A loaded document, the file to display for it, and the state of current.json it was read from;
   * saveEdits compares digest with currentPointerState to refuse a save made against an outdated
   * view.
   */
  public static final class SaveState {
    public final AnnotatedImage document;
    public final Path exportPath;
    public final String digest;
    private SaveState(AnnotatedImage document, Path exportPath, String digest) {
      this.document = document;
      this.exportPath = exportPath;
      this.digest = digest;
    }
  }

  /**
   * stale is true when the new pointer was committed but removing pending.json or an orphan's
   * files failed; those files stay for a later cleanupStaleFiles or recovery pass.
   */
  public static final class SaveResult {
    public final SaveState state;
    public final boolean stale;
    private SaveResult(SaveState state, boolean stale) {
      this.state = state;
      this.stale = stale;
    }
  }

  /** Holds the edit folder's file lock; only one session may edit an image at a time. */
  public static final class EditSession implements AutoCloseable {
    public final Path imagePath;
    public final Path editDir;
    /**
     * The channel and lock stay open for the whole session; requireOpenSession checks
     * lock.isValid(), so once close releases the lock every session method refuses this session.
     */
    private final FileChannel channel;
    private final FileLock lock;
    /**
     * Makes close idempotent; close is synchronized so two threads cannot release the lock twice.
     */
    private boolean closed;

    private EditSession(Path imagePath, Path editDir, FileChannel channel, FileLock lock) {
      this.imagePath = imagePath;
      this.editDir = editDir;
      this.channel = channel;
      this.lock = lock;
    }

    /// Must not be called on the Swing event thread.
    @SneakyThrows
    @Override public synchronized void close() throws IOException {
      requireWorkerThread();
      if (closed) return;
      closed = true;
      // The finally closes the channel even if releasing the lock throws, so the .lock file handle
      // is never left open.
      try { lock.release(); } finally { channel.close(); }
    }
  }

  /**
   * A distinct type so acquireSession can turn only a held lock into a null result while other
   * failures still propagate.
   */
  private static final class EditInUseException extends IOException {
    EditInUseException() { super("This image is already being edited"); }
  }

  /// One line of current.json, previous.json, pending.json or cleanup.json.
  private static final class EditPointer {
    /**
     * 32 lowercase hex characters; it forms the names edit-<token>.jsonl and export-<token>.png,
     * so the regex check also keeps those names inside the edit folder.
     */
    final String token;
    final String mediaId;
    final String originalSha256;
    final String documentSha256;
    final String imageSha256;
    /**
     * Digest of current.json when the save began, or "missing"; finishSave and discardPendingSave
     * compare it with the present state to tell whether this save is still the next one in the
     * chain.
     */
    final String before;
    final int width;
    final int height;

    /**
     * Copies the media id, original digest and size from the document so a pointer always matches
     * the document it names.
     */
    EditPointer(String token, AnnotatedImage document, String documentSha256, String imageSha256,
        String before) {
      this(token, document.imageId, document.sha256, document.width, document.height,
          documentSha256, imageSha256, before);
    }

    EditPointer(String token, String mediaId, String originalSha256, int width, int height,
        String documentSha256, String imageSha256, String before) {
      // The pixel count is multiplied as a long so large sides cannot overflow int; 8000 by 5000
      // is exactly 40,000,000 and passes, while 8000 by 5001 is rejected.
      if (!token.matches("[a-f0-9]{32}") || !mediaId.matches("[A-Za-z0-9_-]{1,100}")
          || !isSha256Hex(originalSha256) || !isSha256Hex(documentSha256) || !isSha256Hex(imageSha256)
          || width < 1 || height < 1 || (long) width * height > 40000000L
          || !(FALLBACK_STATE.equals(before) || isSha256Hex(before)))
        throw new IllegalArgumentException("Invalid editable-image pointer");
      this.token = token;
      this.mediaId = mediaId;
      this.originalSha256 = originalSha256;
      this.width = width;
      this.height = height;
      this.documentSha256 = documentSha256;
      this.imageSha256 = imageSha256;
      this.before = before;
    }

    /**
     * Fields are written in a fixed order; parsePointer demands that a line read from disk equal
     * its own re-encoding, so extra fields, whitespace or reordering are all refused.
     */
    String toLine() {
      return "{\"schema\":1,\"token\":" + JsonFiles.quote(token)
          + ",\"mediaId\":" + JsonFiles.quote(mediaId)
          + ",\"originalSha256\":" + JsonFiles.quote(originalSha256)
          + ",\"width\":" + width + ",\"height\":" + height
          + ",\"documentSha256\":" + JsonFiles.quote(documentSha256)
          + ",\"imageSha256\":" + JsonFiles.quote(imageSha256)
          + ",\"before\":" + JsonFiles.quote(before) + "}";
    }
  }

  /**
   * All members are static; instances are never made.
   */
  private ImageEditStore() {}

  /// Locks an existing image for editing; never called on the Swing event thread.
  public static EditSession openEditSession(Path imagePath) throws IOException {
    // The path itself may not be a link; resolving the real path puts the edit folder beside the
    // actual file, and newSession applies the retirement check.
    requireWorkerThread();
    if (imagePath == null || Files.isSymbolicLink(imagePath)) throw new IOException("Image path is unavailable");
    Path real = imagePath.toRealPath();
    requireRegularFile(real);
    return newSession(real, false);
  }

  /// Locks a destination; returns null if it is locked, already exists (unless allowed) or has edit files.
  public static EditSession acquireSession(Path destination, boolean allowExisting) throws IOException {
    // Returns null for three ordinary cases: another session holds the lock, the file exists
    // without allowExisting, or the edit folder holds anything besides .lock.
    requireWorkerThread();
    if (destination == null) throw new IOException("Image destination is missing");
    Path absolute = destination.toAbsolutePath().normalize();
    // Only the parent is resolved to a real path, because the destination file itself may not
    // exist yet.
    Path target = absolute.getParent().toRealPath().resolve(absolute.getFileName());
    // Rejects a link or directory at the destination before an edit folder is created beside it.
    if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) requireRegularFile(target);
    EditSession session;
    try { session = lockSession(target, false, true); }
    /// Another session already holds the lock.
    catch (EditInUseException alreadyEditing) { return null; }
    // Set just before returning the session, so the finally closes the lock on every other exit,
    // including the null returns.
    boolean ownerHandedOff = false;
    try {
      // Existence is checked again under the lock, since another process could create the file
      // between the first check and locking.
      if (!allowExisting && Files.exists(target, LinkOption.NOFOLLOW_LINKS)) return null;
      if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) requireRegularFile(target);
      // Any leftover pointer or edit file means this destination still carries another image's
      // edits, so it is not handed out.
      try (var files = Files.newDirectoryStream(session.editDir)) {
        for (Path file : files) if (!file.getFileName().toString().equals(".lock")) return null;
      }
      ownerHandedOff = true;
      return session;
    } finally {
      if (!ownerHandedOff) session.close();
    }
  }

  /// Locks a brand-new destination before any of its bytes exist.
  public static EditSession createEditSession(Path destination) throws IOException {
    // Unlike acquireSession this throws on an existing file, and lockSession re-checks existence
    // and an empty edit folder after taking the lock.
    requireWorkerThread();
    if (destination == null) throw new IOException("Image destination is missing");
    Path absolute = destination.toAbsolutePath().normalize();
    Path target = absolute.getParent().toRealPath().resolve(absolute.getFileName());
    if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) throw new FileAlreadyExistsException(target.toString());
    return newSession(target, true);
  }

  /// Opens a session even while a Recently deleted operation is unfinished.
  public static EditSession openRecoverySession(Path imagePath) throws IOException {
    // Skips the recycle-admission.json check and allows the image to be absent, so an interrupted
    // Recently deleted operation can still be finished under the lock.
    requireWorkerThread();
    if (imagePath == null) throw new IOException("The recovery image path is missing");
    Path absolute = imagePath.toAbsolutePath().normalize();
    Path real = absolute.getParent().toRealPath().resolve(absolute.getFileName());
    if (Files.exists(real, LinkOption.NOFOLLOW_LINKS)) requireRegularFile(real);
    return lockSession(real, false, true);
  }

  /**
   * Always performs the retirement check; used by openEditSession and createEditSession.
   */
  private static EditSession newSession(Path imagePath, boolean creatingNewDestination) throws IOException
  {
    return lockSession(imagePath, creatingNewDestination, false);
  }

  private static EditSession lockSession(Path imagePath, boolean creatingNewDestination,
      boolean skipRetirementCheck) throws IOException
  {
    // For photo.png the folder is photo.png.pipper-edit in the same directory.
    Path editDir = imagePath.resolveSibling(imagePath.getFileName() + ".pipper-edit");
    if (!Files.exists(editDir, LinkOption.NOFOLLOW_LINKS)) Files.createDirectory(editDir);
    // Refuses a folder that is a link, not a directory, or whose real location is not in the
    // image's own directory.
    if (!Files.isDirectory(editDir, LinkOption.NOFOLLOW_LINKS)
        || Files.isSymbolicLink(editDir)
        || !editDir.toRealPath().getParent().equals(imagePath.getParent())) {
      throw new IOException("Image edit folder is not safe");
    }
    // The lock is taken on this file's channel; NOFOLLOW_LINKS keeps it from opening a linked
    // .lock.
    FileChannel channel = FileChannel.open(editDir.resolve(".lock"),
        StandardOpenOption.CREATE, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS);
    FileLock lock = null;
    try {
      // tryLock returns null when another process holds the lock, and throws
      // OverlappingFileLockException when this JVM already does; both end as EditInUseException.
      lock = channel.tryLock();
      if (lock == null) throw new EditInUseException();
      // These checks run only after locking, so no other session can change the marker or the
      // folder contents while they are made.
      if (!skipRetirementCheck && Files.exists(editDir.resolve("recycle-admission.json"),
          LinkOption.NOFOLLOW_LINKS)) {
        throw new IOException("This image has an unfinished Recently deleted operation");
      }
      if (creatingNewDestination && Files.exists(imagePath, LinkOption.NOFOLLOW_LINKS)) {
        throw new FileAlreadyExistsException(imagePath.toString());
      }
      // A brand-new destination must not inherit edit files left behind from an earlier image of
      // the same name.
      if (creatingNewDestination) try (var files = Files.newDirectoryStream(editDir)) {
        for (Path file : files) if (!file.getFileName().toString().equals(".lock")) {
          throw new IOException("The destination already has image editing files");
        }
      }
      return new EditSession(imagePath, editDir, channel, lock);
    } catch (Throwable failure) {
      if (lock != null) lock.release();
      channel.close();
      if (failure instanceof IOException checked) throw checked;
      if (failure instanceof OverlappingFileLockException) throw new EditInUseException();
      throw new IOException("This image is already being edited", failure);
    }
  }

  /// Records the retirement intent for a bin item, or checks that the recorded one matches.
  public static Path stageRetirement(EditSession session, String binItemSha256) throws IOException {
    requireOpenSession(session);
    String intent = retirementIntentJson(binItemSha256);
    Path file = sessionFile(session, "recycle-admission.json");
    if (Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
      if (!readLimitedLines(file, 8192).equals(List.of(intent)))
        throw new IOException("Another image retirement intent was preserved");
    } else Files.write(file, toUtf8Bytes(List.of(intent)), StandardOpenOption.CREATE_NEW);
    return file;
  }

  /// Removes the recorded retirement intent if it belongs to this bin item.
  public static void clearRetirement(EditSession session, String binItemSha256) throws IOException {
    requireOpenSession(session);
    Path file = sessionFile(session, "recycle-admission.json");
    if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) return;
    if (!readLimitedLines(file, 8192).equals(List.of(retirementIntentJson(binItemSha256))))
      throw new IOException("Another image retirement intent was preserved");
    Files.delete(file);
  }

  /**
   * The digest is validated before use, and the marker is compared as this exact line, so
   * formatting must not change between writing and checking.
   */
  private static String retirementIntentJson(String binItemSha256) throws IOException {
    if (!isSha256Hex(binItemSha256)) throw new IOException("The existing bin item was not qualified");
    return "{\"schema\":1,\"binItemSha256\":" + JsonFiles.quote(binItemSha256) + "}";
  }

  /**
   * Guards editing and export entry points; recovery methods do not call it.
   */
  private static void rejectPendingRetirement(EditSession session) throws IOException {
    if (Files.exists(sessionFile(session, "recycle-admission.json"), LinkOption.NOFOLLOW_LINKS))
      throw new IOException("Finish recovery in Recently deleted before editing this image");
  }

  public static Path resolveSavedExport(Path imagePath) throws IOException
      /// Resolves the file to show without taking the edit lock: the saved export if one exists,
      /// else the image itself.
  {
    // No lock is taken, so a save may be running; every file used is verified by digest before it
    // is returned.
    requireWorkerThread();
    if (imagePath == null || Files.isSymbolicLink(imagePath)) throw new IOException("Image path is unavailable");
    Path real = imagePath.toRealPath();
    requireRegularFile(real);
    Path editDir = real.resolveSibling(real.getFileName() + ".pipper-edit"),
        current = editDir.resolve("current.json");
    /// Validate retirement state before declaring an edit-free image ordinary.
    if (Files.exists(editDir.resolve("recycle-admission.json"), LinkOption.NOFOLLOW_LINKS))
      throw new IOException("This image is being retired through Recently deleted");
    // Without current.json the image has no saved edits and is shown as it is.
    if (!Files.exists(current, LinkOption.NOFOLLOW_LINKS)) return real;
    // The folder's safety is checked only once a pointer file is found inside it.
    if (Files.isSymbolicLink(editDir) || !Files.isDirectory(editDir, LinkOption.NOFOLLOW_LINKS)
        || !editDir.toRealPath().getParent().equals(real.getParent())) {
      throw new IOException("Image edit folder is not safe");
    }
    EditPointer pointer = readPointer(current);
    // Checks that the pointer's edit and export files match their digests, identity and crop.
    SaveState state = verifySavedFiles(editDir, pointer);
    ImageEditor.ImageHeader original = ImageEditor.readHeader(real);
    /// Verify export identity and original identity without mutating the save chain.
    if (!digestFile(real, MAX_EXPORT_BYTES).equals(pointer.originalSha256)
        || original.width != pointer.width || original.height != pointer.height)
      throw new IOException("The original image changed; its saved edits were preserved");
    return state.exportPath;
  }

  /**
   * Finishes any recorded cleanup first, then either starts an empty document or loads the
   * committed one and confirms the original still matches it.
   */
  public static SaveState describeSavedState(EditSession session, String imageId) throws IOException {
    requireOpenSession(session); rejectPendingRetirement(session);
    cleanupStaleFiles(session);
    ImageEditor.ImageHeader header = ImageEditor.readHeader(session.imagePath);
    String sha256 = digestFile(session.imagePath, MAX_EXPORT_BYTES);
    Path current = sessionFile(session, "current.json");
    if (!Files.exists(current, LinkOption.NOFOLLOW_LINKS)) {
      // Without current.json, a previous.json or pending.json means a save stopped partway, so no
      // empty document is offered over it.
      if (Files.exists(sessionFile(session, "previous.json"))
          || Files.exists(sessionFile(session, "pending.json")))
        throw new IOException("An interrupted image save needs recovery");
      // A null imageId gets a random UUID; the empty document carries the original's digest and
      // size, and its export path is the image itself.
      AnnotatedImage empty = new AnnotatedImage(imageId == null ? UUID.randomUUID().toString() : imageId,
          sha256, header.width, header.height, null, java.util.Collections.emptyList());
      return new SaveState(empty, session.imagePath, FALLBACK_STATE);
    }
    EditPointer pointer = readPointer(current);
    SaveState state = loadSavedImage(session, pointer);
    if (!sha256.equals(state.document.sha256)
        || header.width != pointer.width || header.height != pointer.height)
      throw new IOException("The original image changed; saved edits were left untouched");
    // The digest is of current.json's bytes, limited to 8 KiB, which is the same measure
    // currentPointerState produces, so saveEdits can compare the two.
    return new SaveState(state.document, state.exportPath, digestFile(current, 8 * 1024));
  }

  /** Writes the edit document and its rendered PNG, then publishes them through pending.json. */
  public static SaveResult saveEdits(EditSession session, SaveState before,
      AnnotatedImage requestedDocument, BufferedImage renderedCrop,
      ImageEditor.EditMemoryPlan budgetProof) throws IOException {
    requireOpenSession(session); rejectPendingRetirement(session);
    // The memory plan must have been made for this exact document, proving it was rendered within
    // budget.
    if (before == null || requestedDocument == null || renderedCrop == null || budgetProof == null
        || !budgetProof.matches(requestedDocument))
      throw new IOException("Image save memory or revision was not checked");
    // Only edits of the same media id and the same original bytes may be saved over this state.
    if (!before.document.imageId.equals(requestedDocument.imageId)
        || !before.document.sha256.equals(requestedDocument.sha256))
      throw new IOException("Image identity changed");
    Rectangle crop = requestedDocument.getCrop();
    if (renderedCrop.getWidth() != crop.width || renderedCrop.getHeight() != crop.height)
      throw new IOException("The edited image does not match its crop");
    // A recorded cleanup is completed first; a leftover pending.json from an interrupted save must
    // be recovered or discarded before another save.
    cleanupStaleFiles(session);
    if (Files.exists(sessionFile(session, "pending.json"), LinkOption.NOFOLLOW_LINKS))
      throw new IOException("An interrupted image save must be recovered first");
    // Compares the state the caller loaded with current.json now; for a first save both are
    // "missing" and the check passes.
    String currentState = currentPointerState(session);
    if (!before.digest.equals(currentState))
      throw new IOException("The saved image changed; reopen it first");
    if (!digestFile(session.imagePath, MAX_EXPORT_BYTES).equals(requestedDocument.sha256))
      throw new IOException("The original image changed");
    byte[] jsonBytes = toUtf8Bytes(encodeDocumentLines(requestedDocument));
    if (jsonBytes.length > MAX_EDIT_BYTES)
      throw new IOException("The annotations contain too much text or drawing data");

    // A random UUID without dashes gives the 32 hex characters EditPointer requires.
    String token = UUID.randomUUID().toString().replace("-", "");
    // pending.json is committed before either file is written, so an interruption leaves a record
    // naming the token; it is rewritten below with the export's digest.
    EditPointer pending = new EditPointer(token, requestedDocument, sha256Of(jsonBytes),
        "0".repeat(64), currentState);
    commitPointer(sessionFile(session, "pending.json"), pending);
    // CREATE_NEW makes a clash with an existing token's file fail instead of overwriting it.
    Files.write(editFile(session, token), jsonBytes, StandardOpenOption.CREATE_NEW);
    try (OutputStream output = Files.newOutputStream(exportFile(session, token),
        StandardOpenOption.CREATE_NEW)) { writePng(renderedCrop, output); }
    // Reading the header back proves the written PNG decodes to the crop's size.
    ImageEditor.ImageHeader exported = ImageEditor.readHeader(exportFile(session, token));
    if (exported.width != crop.width || exported.height != crop.height)
      throw new IOException("The saved crop could not be validated");
    pending = new EditPointer(token, requestedDocument, sha256Of(jsonBytes),
        digestFile(exportFile(session, token), MAX_EXPORT_BYTES), currentState);
    commitPointer(sessionFile(session, "pending.json"), pending);
    // Re-reads both files through the committed pointer, so what finishSave publishes has been
    // proven readable from disk.
    loadSavedImage(session, pending);
    // Encoding may take long; current.json and the original are checked again before the pointer
    // is published.
    if (!currentState.equals(currentPointerState(session))
        || !digestFile(session.imagePath, MAX_EXPORT_BYTES).equals(requestedDocument.sha256))
      throw new IOException("The image changed before the save could finish");
    return finishSave(session, pending,
        new SaveState(requestedDocument, exportFile(session, token), ""));
  }

  /**
   * Completes a save whose pending.json survived, after re-verifying its files and the original's
   * digest; the before check happens inside finishSave.
   */
  public static SaveResult recoverPending(EditSession session) throws IOException {
    requireOpenSession(session);
    EditPointer pending = readPointer(sessionFile(session, "pending.json"));
    SaveState candidate = loadSavedImage(session, pending);
    if (!digestFile(session.imagePath, MAX_EXPORT_BYTES).equals(pending.originalSha256))
      throw new IOException("The original changed; recovery was not applied");
    return finishSave(session, pending, candidate);
  }

  private static SaveResult finishSave(EditSession session, EditPointer pending,
      SaveState candidate) throws IOException
  {
    Path current = sessionFile(session, "current.json");
    Path retire = sessionFile(session, "retirement.jsonl");
    // True when an earlier attempt already wrote current.json for this save, leaving only the
    // cleanup of pending.json and any orphan.
    boolean currentDisplayed = Files.exists(current)
        && readPointer(current).toLine().equals(pending.toLine());
    EditPointer orphan = null;
    if (Files.exists(retire, LinkOption.NOFOLLOW_LINKS)) {
      List<String> retirement = readLimitedLines(retire, 16 * 1024);
      // retirement.jsonl holds the pending line and then the orphan's line; a file written for
      // another save is kept and reported.
      if (retirement.size() != 2 || !retirement.get(0).equals(pending.toLine()))
        throw new IOException("Another image recovery intent was preserved");
      orphan = parsePointer(retirement.get(1));
    }
    if (!currentDisplayed) {
      // current.json must still be the state this save started from; otherwise another save won
      // and these files are preserved.
      if (!pending.before.equals(currentPointerState(session)))
        throw new IOException("A newer image save exists; interrupted files were preserved");
      EditPointer previous = Files.exists(current) ? readPointer(current) : null;
      EditPointer prior = Files.exists(sessionFile(session, "previous.json"))
          ? readPointer(sessionFile(session, "previous.json")) : null;
      // The old previous.json becomes the orphan unless it is this save or the token now in
      // current.json; with current A, previous B and pending C, B is recorded and A becomes
      // previous.
      if (orphan == null && prior != null && !prior.token.equals(pending.token)
          && (previous == null || !prior.token.equals(previous.token))) {
        orphan = prior;
        if (!JsonFiles.writeLines(retire, Arrays.asList(pending.toLine(), orphan.toLine()),
            "image-retire-")) {
          throw new IOException("Image recovery intent could not be committed");
        }
      }
      /// Keep the newly committed recovery visible and remove at most the one orphan.
      if (previous != null) commitPointer(sessionFile(session, "previous.json"), previous);
      commitPointer(current, pending);
    }
    boolean stale = false;
    try {
      if (orphan != null) {
        /// Commit cleanup ownership before deleting, so crash recovery never becomes ambiguous.
        Path cleanupPointer = sessionFile(session, "cleanup.json");
        // An existing cleanup.json for another token is kept; the throw lands in the catch below
        // and only marks the result stale.
        if (Files.exists(cleanupPointer) && !readPointer(cleanupPointer).toLine()
            .equals(orphan.toLine())) {
          throw new IOException("Another cleanup intent was preserved");
        }
        commitPointer(cleanupPointer, orphan);
        // Deletes the orphan's files if their digests match, then removes cleanup.json, before
        // retirement.jsonl is deleted.
        cleanupStaleFiles(session);
        Files.deleteIfExists(retire);
      }
      // pending.json is deleted last, so until then recoverPending can rerun this method.
      Files.delete(sessionFile(session, "pending.json"));
    } catch (IOException cleanupExceptionIgnored) { stale = true; }
    /// Cleanup must not make an already committed recovery report failure.
    return new SaveResult(new SaveState(candidate.document, candidate.exportPath,
        pointerLineDigest(pending)), stale);
  }

  /** Restores the previous pointer, moving any current pointer aside as unreadable. */
  public static SaveResult rollBackToPrevious(EditSession session) throws IOException {
    // Verifies previous.json's files and the original before touching current.json.
    requireOpenSession(session);
    EditPointer previous = readPointer(sessionFile(session, "previous.json"));
    SaveState candidate = loadSavedImage(session, previous);
    if (!digestFile(session.imagePath, MAX_EXPORT_BYTES).equals(previous.originalSha256))
      throw new IOException("The original changed; recovery was not applied");
    Path current = sessionFile(session, "current.json");
    // current.json is moved aside rather than deleted; the move fails if unreadable-current.json
    // already exists, so an earlier one is never replaced.
    if (Files.exists(current))
      Files.move(current, sessionFile(session, "unreadable-current.json"));
    // previous.json is left as it is, so afterwards both pointers name the same token.
    commitPointer(current, previous);
    return new SaveResult(new SaveState(candidate.document, candidate.exportPath,
        pointerLineDigest(previous)), false);
  }

  /** Removes an uncommitted save; its files are deleted only when their digests still match. */
  public static void discardPendingSave(EditSession session) throws IOException {
    requireOpenSession(session);
    // Once retirement.jsonl exists the pointer transition has begun, and only finishing it keeps
    // the chain consistent.
    if (Files.exists(sessionFile(session, "retirement.jsonl"), LinkOption.NOFOLLOW_LINKS))
      throw new IOException("This image save has started its pointer transition; recover it instead");
    Path pending = sessionFile(session, "pending.json");
    EditPointer pointer = readPointer(pending);
    // If current.json no longer matches the state this save started from, the save was committed
    // or replaced and its files may already be in use.
    if (!pointer.before.equals(currentPointerState(session)))
      throw new IOException("This save is already committed or superseded; recover it instead");
    /// Only exact digests may be removed; unknown or partially changed files are moved aside.
    quarantineFile(session, editFile(session, pointer.token), pointer.documentSha256,
        MAX_EDIT_BYTES, "unreadable-document.jsonl");
    quarantineFile(session, exportFile(session, pointer.token), pointer.imageSha256,
        MAX_EXPORT_BYTES, "unreadable-export.png");
    // pending.json is re-read to be sure it did not change while files were being moved.
    if (!readPointer(pending).toLine().equals(pointer.toLine()))
      throw new IOException("Recovery state changed; it was preserved");
    Files.delete(pending);
  }

  /// Cancels only a newly qualified copy before its first durable edit-save pointer.
  public static boolean cancelNewCopy(EditSession session, SaveState before) throws IOException {
    // Succeeds only for a copy whose state was loaded with no saved edits, and returns false as
    // soon as any committed pointer or transition exists.
    requireOpenSession(session);
    if (before == null || !FALLBACK_STATE.equals(before.digest))
      throw new IOException("Only a newly admitted image copy can be canceled");
    if (!FALLBACK_STATE.equals(currentPointerState(session))) return false;
    if (Files.exists(sessionFile(session, "retirement.jsonl"), LinkOption.NOFOLLOW_LINKS)) return false;
    Path pendingFile = sessionFile(session, "pending.json");
    if (Files.exists(pendingFile, LinkOption.NOFOLLOW_LINKS)) {
      EditPointer pending = readPointer(pendingFile);
      // A pending save is discarded only if it is a first save of this same image, matching its
      // media id, original digest and size.
      if (!FALLBACK_STATE.equals(pending.before)
          || !before.document.imageId.equals(pending.mediaId)
          || !before.document.sha256.equals(pending.originalSha256)
          || before.document.width != pending.width || before.document.height != pending.height) {
        throw new IOException("Another image save was preserved instead of canceling the new copy");
      }
      discardPendingSave(session);
    }
    try (var files = Files.newDirectoryStream(session.editDir)) {
      // True only when nothing besides .lock is left in the edit folder.
      for (Path file : files) if (!file.getFileName().toString().equals(".lock")) return false;
    }
    return true;
  }

  private static void quarantineFile(EditSession session, Path file, String expectedSha256,
      long maxBytes, String quarantineName) throws IOException
      /// Only files proven to belong to the failed save may be deleted; anything else is preserved.
  {
    // A file that is already gone needs nothing done.
    if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) return;
    requireRegularFile(file);
    if (expectedSha256.equals("0".repeat(64))
        || !digestFile(file, maxBytes).equals(expectedSha256)) {
      Path quarantine = sessionFile(session, quarantineName);
      // Only one quarantined file of each kind is kept; a second one stops recovery instead of
      // replacing the first.
      if (Files.exists(quarantine, LinkOption.NOFOLLOW_LINKS))
        throw new IOException("An earlier unreadable image copy must be handled before this recovery");
      Files.move(file, quarantine);
      return;
    }
    Files.delete(file);
  }

  /// Returns only files classified as belonging to image editing.
  public static List<Path> listRecoveryFiles(EditSession session) throws IOException {
    // Checks the original's digest against each pointer.
    return listRecoveryFilesChecked(session, false);
  }

  /// With [originalAlreadySnapshot], the original must be absent and its digest is not checked.
  public static List<Path> listRecoveryFilesChecked(EditSession session, boolean originalAlreadySnapshot)
      throws IOException {
    requireOpenSession(session);
    // Completes any recorded cleanup so its cleanup.json does not count as an unknown file below.
    cleanupStaleFiles(session);
    if (originalAlreadySnapshot && Files.exists(session.imagePath, LinkOption.NOFOLLOW_LINKS))
      throw new IOException("The original is present; its digest must be checked");
    // A save in progress has files no pointer in the chain names yet, so the image cannot be
    // moved.
    if (Files.exists(sessionFile(session, "pending.json"), LinkOption.NOFOLLOW_LINKS)
        || Files.exists(sessionFile(session, "retirement.jsonl"), LinkOption.NOFOLLOW_LINKS))
      throw new IOException("Recover the interrupted image save before moving this image");
    Set<Path> recognized = new LinkedHashSet<>();
    // Each pointer's files are verified before being listed; a LinkedHashSet removes the duplicate
    // when current and previous name the same token, as after a rollback.
    for (String name : Arrays.asList("current.json", "previous.json")) {
      Path pointerFile = sessionFile(session, name);
      if (!Files.exists(pointerFile, LinkOption.NOFOLLOW_LINKS)) continue;
      EditPointer pointer = readPointer(pointerFile);
      verifySavedFiles(session.editDir, pointer);
      if (!originalAlreadySnapshot
          && !digestFile(session.imagePath, MAX_EXPORT_BYTES).equals(pointer.originalSha256))
        throw new IOException("The original image changed");
      recognized.add(pointerFile);
      recognized.add(editFile(session, pointer.token));
      recognized.add(exportFile(session, pointer.token));
    }
    // Any other file, including recycle-admission.json or a quarantined unreadable-* file, stops
    // the move.
    try (var files = Files.newDirectoryStream(session.editDir)) {
      for (Path file : files) if (!file.getFileName().toString().equals(".lock")
          && !recognized.contains(file))
        throw new IOException("Unrecognized image recovery files were preserved; this image was not moved");
    }
    // The list keeps current's files before previous's and excludes .lock.
    return java.util.Collections.unmodifiableList(new ArrayList<>(recognized));
  }

  public static Path exportPng(EditSession session, AnnotatedImage annotations, BufferedImage crop,
      ImageEditor.EditMemoryPlan budget, Path output) throws IOException {
    requireOpenSession(session);
    rejectPendingRetirement(session);
    /// Check that the rendering matches these edits before any file is written.
    if (annotations == null || crop == null || budget == null || !budget.matches(annotations) || output == null)
      throw new IOException("The current edits must be rendered within the image memory budget first");
    // The rendered crop must have the crop rectangle's width and height.
    Rectangle cropRegion = annotations.getCrop();
    if (crop.getWidth() != cropRegion.width || crop.getHeight() != cropRegion.height)
      throw new IOException("The exported image does not match its crop");
    Path target = output.toAbsolutePath().normalize();
    /// Do not allow export to overwrite the original image or a file in the edit folder.
    if (target.equals(session.imagePath) || target.startsWith(session.editDir)
        || Files.exists(target, LinkOption.NOFOLLOW_LINKS))
      throw new IOException("Choose a separate new PNG export file");
    if (!digestFile(session.imagePath, MAX_EXPORT_BYTES).equals(annotations.sha256))
      throw new IOException("The original image changed");
    // The temporary file is made in the target's directory so the final move stays in one
    // directory.
    Path temporary = Files.createTempFile(target.getParent(), "pipper-image-export-", ".png");
    try {
      try (OutputStream writer = Files.newOutputStream(temporary, StandardOpenOption.WRITE,
          StandardOpenOption.TRUNCATE_EXISTING, LinkOption.NOFOLLOW_LINKS)) { writePng(crop, writer); }
      ImageEditor.ImageHeader header = ImageEditor.readHeader(temporary);
      // The original is digested again after encoding, because it could have changed during a long
      // write.
      if (header.width != cropRegion.width || header.height != cropRegion.height
          || !digestFile(session.imagePath, MAX_EXPORT_BYTES).equals(annotations.sha256))
        throw new IOException("The exported image could not be validated; the original was preserved");
      /// Do not publish an export whose thread was interrupted.
      if (Thread.currentThread().isInterrupted())
        throw new InterruptedIOException("Image export canceled before publication");
      // The move has no replace option, so it fails if the target appeared meanwhile; the finally
      // then deletes the temporary file, and after a successful move there is nothing left to
      // delete.
      Files.move(temporary, target);
      return target;
    } finally { Files.deleteIfExists(temporary); }
  }

  private static void writePng(BufferedImage image, OutputStream stream) throws IOException
      /// The limited stream caps the PNG size and stops encoding when the thread is interrupted.
  {
    // ImageIO.write returns false when no PNG writer is available; LimitedOutputStream does not
    // override close, so the caller's stream is closed by its own try block.
    if (!ImageIO.write(image, "png", new LimitedOutputStream(stream, MAX_EXPORT_BYTES)))
      throw new IOException("PNG export is unavailable");
  }

  public static Path copyExport(EditSession session, SaveState saved, Path output) throws IOException
      /// Copies the saved PNG export to a new file.
  {
    requireOpenSession(session);
    rejectPendingRetirement(session);
    if (saved == null || output == null) throw new IOException("Choose an export file");
    Path target = output.toAbsolutePath().normalize();
    // Unlike exportPng this does not test for an existing target; Files.copy without a replace
    // option fails if the target exists.
    if (target.equals(session.imagePath) || target.startsWith(session.editDir))
      throw new IOException("Choose a separate PNG export file");
    Files.copy(saved.exportPath, target);
    return target;
  }

  /**
   * Completes a cleanup recorded in cleanup.json; it is called at the start of most session
   * operations, so an interrupted deletion is resumed before anything else.
   */
  public static void cleanupStaleFiles(EditSession session) throws IOException {
    requireOpenSession(session);
    Path cleanupPointer = sessionFile(session, "cleanup.json");
    if (!Files.exists(cleanupPointer, LinkOption.NOFOLLOW_LINKS)) return;
    EditPointer stale = readPointer(cleanupPointer);
    /// Stop while any pointer still names the files being cleaned up.
    for (String name : Arrays.asList("current.json", "previous.json", "pending.json")) {
      Path pointerFile = sessionFile(session, name);
      if (Files.exists(pointerFile) && readPointer(pointerFile).token.equals(stale.token))
        throw new IOException("An image copy is still referenced; cleanup was stopped");
    }
    // Missing files are skipped, so a cleanup interrupted after deleting one file can finish; a
    // file whose digest changed stops the cleanup and keeps cleanup.json.
    verifyAndDelete(editFile(session, stale.token), stale.documentSha256, MAX_EDIT_BYTES);
    verifyAndDelete(exportFile(session, stale.token), stale.imageSha256, MAX_EXPORT_BYTES);
    Files.delete(cleanupPointer);
  }

  /**
   * Resolves the pointer's files inside the session's edit folder.
   */
  private static SaveState loadSavedImage(EditSession session, EditPointer pointer)
      throws IOException {
    return verifySavedFiles(session.editDir, pointer);
  }

  /**
   * Digests are checked before parsing, so a partly written file is never decoded; then the
   * document must match the pointer's identity and the PNG the document's crop.
   */
  private static SaveState verifySavedFiles(Path editDir, EditPointer pointer) throws IOException {
    Path editFile = editDir.resolve("edit-" + pointer.token + ".jsonl");
    Path exportFile = editDir.resolve("export-" + pointer.token + ".png");
    if (!digestFile(editFile, MAX_EDIT_BYTES).equals(pointer.documentSha256)
        || !digestFile(exportFile, MAX_EXPORT_BYTES).equals(pointer.imageSha256))
      throw new IOException("Saved image files are incomplete; the original was preserved");
    AnnotatedImage document = decodeDocument(readLimitedLines(editFile, MAX_EDIT_BYTES));
    if (!document.imageId.equals(pointer.mediaId) || !document.sha256.equals(pointer.originalSha256)
        || document.width != pointer.width || document.height != pointer.height)
      throw new IOException("Saved image identity does not match");
    ImageEditor.ImageHeader header = ImageEditor.readHeader(exportFile);
    Rectangle crop = document.getCrop();
    if (header.width != crop.width || header.height != crop.height)
      throw new IOException("Saved image crop does not match");
    return new SaveState(document, exportFile, "");
  }

  /**
   * Uses the same encoding saveEdits writes, so the result can be compared with MAX_EDIT_BYTES
   * before a save.
   */
  public static long documentByteSize(AnnotatedImage document) {
    return toUtf8Bytes(encodeDocumentLines(document)).length;
  }

  /// Documents with an ERASE annotation use schema 2; all others use schema 1.
  static int schemaVersionFor(List<AnnotatedImage.Annotation> annotations) {
    for (AnnotatedImage.Annotation annotation : annotations)
      if (annotation.type == AnnotatedImage.AnnotationType.ERASE) return 2;
    return 1;
  }

  /**
   * One header line, then one line per annotation, in the order decodeDocument expects and
   * compares against.
   */
  static List<String> encodeDocumentLines(AnnotatedImage document) {
    Rectangle crop = document.getCrop();
    List<String> lines = new ArrayList<>();
    lines.add("{\"schema\":" + schemaVersionFor(document.annotations) + ",\"mediaId\":" + JsonFiles.quote(document.imageId)
        + ",\"originalSha256\":" + JsonFiles.quote(document.sha256)
        + ",\"width\":" + document.width + ",\"height\":" + document.height
        + ",\"cropX\":" + crop.x + ",\"cropY\":" + crop.y
        + ",\"cropWidth\":" + crop.width + ",\"cropHeight\":" + crop.height + "}");
    for (AnnotatedImage.Annotation annotation : document.annotations)
      lines.add(encodeAnnotation(annotation));
    return lines;
  }

  /**
   * Accepts schema 1 or 2, then demands the lines equal their re-encoding; a schema 1 file
   * containing an ERASE annotation re-encodes with schema 2 and is refused.
   */
  static AnnotatedImage decodeDocument(List<String> lines) throws IOException {
    try {
      if (lines.isEmpty() || !("1".equals(JsonFiles.readRawField(lines.get(0), "schema"))
          || "2".equals(JsonFiles.readRawField(lines.get(0), "schema"))))
        throw new IOException("Unsupported image document version");
      String header = lines.get(0);
      List<AnnotatedImage.Annotation> annotations = new ArrayList<>();
      // 257 lines is the header plus at most 256 annotations.
      if (lines.size() > 257)
        throw new IOException("Too many saved annotations");
      for (int index = 1; index < lines.size(); index++)
        annotations.add(decodeAnnotation(lines.get(index)));
      AnnotatedImage document = new AnnotatedImage(JsonFiles.readStringField(header, "mediaId"),
          JsonFiles.readStringField(header, "originalSha256"),
          intField(header, "width"), intField(header, "height"),
          new Rectangle(intField(header, "cropX"), intField(header, "cropY"),
              intField(header, "cropWidth"), intField(header, "cropHeight")),
          annotations);
      if (!encodeDocumentLines(document).equals(lines))
        throw new IOException("Image document contains unsupported or malformed fields");
      return document;
    } catch (IllegalArgumentException | NullPointerException failure) {
      throw new IOException("Image annotations could not be read", failure);
    }
  }

  static String encodeAnnotation(AnnotatedImage.Annotation annotation) {
    // Points are joined with commas and stored as one JSON string; for 1.5 and 2.0 the field is
    // "1.5,2.0".
    StringBuilder points = new StringBuilder();
    for (double value : annotation.getPoints()) {
      if (points.length() > 0) points.append(',');
      points.append(Double.toString(value));
    }
    return "{\"kind\":" + JsonFiles.quote(annotation.type.name())
        + ",\"x\":" + annotation.x + ",\"y\":" + annotation.y
        + ",\"width\":" + annotation.boxWidth + ",\"height\":" + annotation.boxHeight
        + ",\"argb\":" + annotation.color
        + ",\"stroke\":" + annotation.strokeWidth
        + ",\"fontSize\":" + annotation.fontSize
        + ",\"text\":" + JsonFiles.quote(annotation.text)
        + ",\"points\":" + JsonFiles.quote(points.toString()) + "}";
  }

  /**
   * Like decodeDocument, the line must equal its re-encoding, so a point written as "2" instead of
   * "2.0" is refused.
   */
  static AnnotatedImage.Annotation decodeAnnotation(String line) throws IOException {
    try {
      String encodedPoints = JsonFiles.readStringField(line, "points");
      if (encodedPoints == null) throw new IOException("Missing drawing points");
      // The -1 limit keeps trailing empty fields, so "1.0," yields an empty value whose parse
      // fails; an empty string gives zero points.
      String[] fields = encodedPoints.isEmpty() ? new String[0] : encodedPoints.split(",", -1);
      // At most 40,000 numbers per annotation.
      if (fields.length > 40000)
        throw new IOException("Too many drawing points");
      double[] points = new double[fields.length];
      for (int index = 0; index < fields.length; index++)
        points[index] = Double.parseDouble(fields[index]);
      AnnotatedImage.Annotation decoded = new AnnotatedImage.Annotation(
          EnumLookup.fromName(AnnotatedImage.AnnotationType.values(),
              JsonFiles.readStringField(line, "kind"), null),
          doubleField(line, "x"), doubleField(line, "y"),
          doubleField(line, "width"), doubleField(line, "height"),
          intField(line, "argb"), (float) doubleField(line, "stroke"),
          (float) doubleField(line, "fontSize"), JsonFiles.readStringField(line, "text"), points);
      if (!encodeAnnotation(decoded).equals(line))
        throw new IOException("Unsupported annotation fields");
      return decoded;
    } catch (IllegalArgumentException | NullPointerException failure) {
      throw new IOException("Invalid saved annotation", failure);
    }
  }

  /**
   * Lines are joined with "\n" plus a final newline; ["a","b"] becomes "a\nb\n".
   */
  static byte[] toUtf8Bytes(List<String> lines) {
    return (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8);
  }

  /**
   * The size is checked before reading, so an oversized file is never loaded into memory; line
   * terminators are removed by readAllLines.
   */
  static List<String> readLimitedLines(Path file, long maxBytes) throws IOException {
    requireRegularFile(file);
    if (Files.size(file) > maxBytes) throw new IOException("Saved image data is too large");
    return Files.readAllLines(file, StandardCharsets.UTF_8);
  }

  /**
   * A pointer file must be a single line of at most 8 KiB.
   */
  private static EditPointer readPointer(Path file) throws IOException {
    List<String> lines = readLimitedLines(file, 8 * 1024);
    if (lines.size() != 1) throw new IOException("Invalid image save pointer");
    return parsePointer(lines.get(0));
  }

  /**
   * Only schema 1 pointers are accepted, and the constructor's validation runs before the
   * re-encoding comparison.
   */
  private static EditPointer parsePointer(String line) throws IOException {
    try {
      if (!"1".equals(JsonFiles.readRawField(line, "schema")))
        throw new IOException("Unsupported image save version");
      EditPointer pointer = new EditPointer(JsonFiles.readStringField(line, "token"),
          JsonFiles.readStringField(line, "mediaId"),
          JsonFiles.readStringField(line, "originalSha256"),
          intField(line, "width"), intField(line, "height"),
          JsonFiles.readStringField(line, "documentSha256"),
          JsonFiles.readStringField(line, "imageSha256"),
          JsonFiles.readStringField(line, "before"));
      if (!pointer.toLine().equals(line))
        throw new IOException("Unsupported image save fields");
      return pointer;
    } catch (IllegalArgumentException | NullPointerException failure) {
      throw new IOException("Image save could not be read", failure);
    }
  }

  private static void commitPointer(Path pointer, EditPointer value) throws IOException {
    // JsonFiles.writeLines reports failure by returning false, which becomes an IOException here.
    if (!JsonFiles.writeLines(pointer, Collections.singletonList(value.toLine()), "image-edit-"))
      throw new IOException("Image save pointer could not be committed");
  }

  private static String pointerLineDigest(EditPointer pointer) {
    // The line plus the platform line separator is hashed; finishSave and rollBackToPrevious
    // return this as the new state's digest.
    return sha256Of((pointer.toLine() + System.lineSeparator()).getBytes(StandardCharsets.UTF_8));
  }

  private static String currentPointerState(EditSession session) throws IOException {
    Path current = sessionFile(session, "current.json");
    // Returns the digest of current.json's bytes, or "missing" when there is none.
    return Files.exists(current, LinkOption.NOFOLLOW_LINKS)
        ? digestFile(current, 8 * 1024) : FALLBACK_STATE;
  }

  /**
   * parseInt failures are NumberFormatException, which callers convert to IOException.
   */
  private static int intField(String line, String name) {
    return Integer.parseInt(JsonFiles.readRawField(line, name));
  }

  private static double doubleField(String line, String name) {
    double value = Double.parseDouble(JsonFiles.readRawField(line, name));
    // NaN and infinities are refused even though parseDouble accepts them.
    if (!Double.isFinite(value)) throw new IllegalArgumentException("Nonfinite annotation");
    return value;
  }

  private static boolean isSha256Hex(String value) {
    // Only lowercase hex is accepted, matching what toHex produces.
    return value != null && value.matches("[a-f0-9]{64}");
  }

  private static Path sessionFile(EditSession session, String name) { return session.editDir.resolve(name); }
  private static Path editFile(EditSession session, String token) { return sessionFile(session, "edit-" + token + ".jsonl"); }
  private static Path exportFile(EditSession session, String token) { return sessionFile(session, "export-" + token + ".png"); }

  private static void requireRegularFile(Path file) throws IOException
      /// Reject links and directories before an I/O helper can follow or block on them.
  {
    // Checks the path itself without following links, so a link to a regular file is refused too.
    if (Files.isSymbolicLink(file) || !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS))
      throw new IOException("Image file is unavailable");
  }

  private static void requireOpenSession(EditSession session) throws IOException
      /// Disk I/O must never be accidentally dispatched to the Swing event thread.
  {
    requireWorkerThread();
    // The lock becomes invalid once it is released or its channel is closed, which close does.
    if (session == null || !session.lock.isValid())
      throw new IOException("Image editing session is closed");
  }

  private static void requireWorkerThread() {
    // Every public entry point calls this, directly or through requireOpenSession.
    if (SwingUtilities.isEventDispatchThread())
      throw new IllegalStateException("Image files belong on the existing image worker");
  }

  public static String digestFile(Path file, long maxBytes) throws IOException {
    requireRegularFile(file);
    // The size is checked up front and the bytes read are counted again, since the file can grow
    // while it is hashed.
    if (Files.size(file) > maxBytes) throw new IOException("Image file is too large");
    try (InputStream input = Files.newInputStream(file)) {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] buffer = new byte[8192];
      long total = 0;
      int read;
      while ((read = input.read(buffer)) != -1) {
        // addExact throws on overflow instead of wrapping to a negative total.
        total = Math.addExact(total, read);
        if (total > maxBytes) throw new IOException("Image file grew beyond its limit");
        digest.update(buffer, 0, read);
      }
      return toHex(digest.digest());
    } catch (NoSuchAlgorithmException cannotHappen) { throw new IllegalStateException(cannotHappen); }
  }

  private static String sha256Of(byte[] data) {
    try { return toHex(MessageDigest.getInstance("SHA-256").digest(data)); }
    catch (NoSuchAlgorithmException cannotHappen) { throw new IllegalStateException(cannotHappen); }
  }

  /**
   * Two lowercase digits per byte; masking with 0xff turns byte -1 into "ff" rather than a
   * negative value.
   */
  private static String toHex(byte[] bytes) {
    StringBuilder hex = new StringBuilder();
    for (byte value : bytes) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
    return hex.toString();
  }

  /**
   * Deletes only a file whose digest still matches; a missing file is fine and a changed one is
   * kept.
   */
  private static void verifyAndDelete(Path file, String sha256, long maxBytes) throws IOException {
    if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) return;
    if (!digestFile(file, maxBytes).equals(sha256))
      throw new IOException("Changed recovery file was preserved");
    Files.delete(file);
  }

  /**
   * Counts bytes before passing them on, so no byte beyond the limit reaches the delegate.
   */
  private static final class LimitedOutputStream extends OutputStream {
    private final OutputStream delegate;
    private final long limit;
    private long written;

    LimitedOutputStream(OutputStream delegate, long limit) {
      this.delegate = delegate;
      this.limit = limit;
    }

    @Override public void write(int value) throws IOException {
      countBytes(1);
      delegate.write(value);
    }

    @Override public void write(byte[] buffer, int offset, int length) throws IOException {
      countBytes(length);
      delegate.write(buffer, offset, length);
    }

    /// Stops when the thread is interrupted or the byte limit is passed.
    private void countBytes(int count) throws IOException {
      // Checked on every write, so an interrupted worker stops the PNG encoder at its next write.
      if (Thread.currentThread().isInterrupted())
        throw new InterruptedIOException("Image encoding stopped before publication");
      // With the 32 MiB limit, a write that would bring the total to 33,554,433 bytes throws
      // before anything is written.
      written = Math.addExact(written, count);
      if (written > limit)
        throw new IOException("Edited PNG exceeds the existing image-file limit; choose a smaller crop");
    }

    @Override public void flush() throws IOException { delegate.flush(); }
  }
}

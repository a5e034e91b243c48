/*
 * Checks the recorded state of recycle-bin entries that describe interrupted image edits or
 * relocations, and stages and completes their retirement through edit-store recovery sessions.
 * verifyRecovery and verifyRelocation match every recorded path against a fixed "Recently
 * deleted"/entry-id layout. retire then stages the entry under a session and fixes SHA-256 hashes
 * of the staged and current files in a Retirement. retireUnderLock or finishRetirement later
 * rechecks or clears that staging in a new session. The folder checks compare directory listings
 * and hashes with the entry's inventory, and moveImage performs one hash-checked move that can
 * safely be repeated.
 */
package com.calnera.bookmap.pipper.screenshot;

import com.calnera.bookmap.pipper.imageedit.ImageEditStore;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class ImageRecovery {
  private ImageRecovery() {}

  /**
   * Snapshot of one staged retirement. Both hashes are taken at construction so later calls can
   * detect any change made in between; as built by retire, originalPath is the entry's bin path.
   */
  static final class Retirement {
    final RecycleBin.Entry entry;
    final Path originalPath;
    final Path binPath;
    final String token;
    final String expectedHash;
    final String originalHash;

    Retirement(RecycleBin.Entry entry, Path originalPath, Path binPath, String token, String expectedHash)
        throws IOException, NoSuchAlgorithmException {
      this.entry = entry;
      this.originalPath = originalPath;
      this.binPath = binPath;
      this.token = token;
      this.expectedHash = expectedHash;
      // Taken now so verifyAndRetire compares against the content present at staging time.
      originalHash = RecycleBin.hashFile(originalPath);
    }

    /**
     * Only checks and changes nothing on disk: the staged file must be no link and keep its hash,
     * the current file must keep its hash, and verifyStaged's folder rules must hold.
     */
    void verifyAndRetire() throws IOException, NoSuchAlgorithmException {
      if (Files.isSymbolicLink(binPath) || !expectedHash.equals(RecycleBin.hashFile(binPath)))
        throw new IOException("The image retirement admission changed");
      if (!originalHash.equals(RecycleBin.hashFile(originalPath)))
        throw new IOException("The saved image changed before recycle");
      verifyStaged(entry, originalPath, binPath, expectedHash);
    }

    /**
     * The retirement identified by token is cleared only if verification passes inside this fresh
     * session; a failed check leaves it staged.
     */
    void retireUnderLock() throws IOException, NoSuchAlgorithmException {
      try (ImageEditStore.EditSession session = ImageEditStore.openRecoverySession(originalPath)) {
        verifyAndRetire();
        ImageEditStore.clearRetirement(session, token);
      }
    }

    /**
     * Acts only for entries with no edit state: clears the staged retirement, then removes the
     * emptied editing folder. Entries with an edit return without doing anything.
     */
    void finishRetirement() throws IOException {
      if (entry.edit != null) return;
      Path editDir;
      try (ImageEditStore.EditSession session = ImageEditStore.openRecoverySession(originalPath)) {
        editDir = session.editDir;
        ImageEditStore.clearRetirement(session, token);
      }
      // Anything besides the lock file is data the clear did not account for, so the folder is
      // kept and the call fails rather than deleting it.
      try (DirectoryStream<Path> files = Files.newDirectoryStream(editDir)) {
        for (Path file : files)
          if (!file.getFileName().toString().equals(".lock"))
            throw new IOException("Unknown image retirement files were preserved");
      }
      // The lock goes first because Files.delete fails on a non-empty directory.
      Files.deleteIfExists(editDir.resolve(".lock"));
      Files.delete(editDir);
    }
  }

  /**
   * Rejects an entry whose recorded paths don't fit the expected layout. It reads only the bin
   * directory itself and the nearest existing ancestor of the original folder, never the listed
   * files. Relocations are handed to verifyRelocation.
   */
  static void verifyRecovery(RecycleBin.Entry entry) throws IOException {
    RecycleBin.EditState edit = entry.edit;
    if ("relocate".equals(edit.action)) {
      verifyRelocation(entry);
      return;
    }
    if (edit.legacyItem != null) {
      // An older item left over from an interrupted restore must match this one exactly.
      RecycleBin.Entry legacy = RecycleBin.parseEntry(edit.legacyItem);
      // Example: a legacy bin path of D/a.png requires target D/a.png, directory D and entry bin
      // path D/"<id> unfinished image restore". A missing legacy image records no moves; otherwise
      // exactly one move, from its original to its bin path.
      if (legacy == null || legacy.edit != null || !legacy.id.equals(entry.id)
          || !legacy.originalPath.equals(entry.originalPath)
          || !legacy.binPath.equals(edit.target)
          || !Path.of(legacy.binPath).getParent().toString().equals(edit.directory)
          || !Path.of(entry.binPath).equals(Path.of(legacy.binPath).resolveSibling(
              legacy.id + " unfinished image restore"))
          || edit.fromPaths.size() != (legacy.missing ? 0 : 1)
          || (!legacy.missing
              && (!edit.fromPaths.get(0).equals(legacy.originalPath)
                  || !edit.toPaths.get(0).equals(legacy.binPath)
                  || !RecycleBin.isSafeName(edit.shas.get(0)))))
        throw new IOException("The older image recovery paths are invalid");
      return;
    }
    Path original = Path.of(entry.originalPath).normalize();
    Path directory = Path.of(edit.directory).normalize();
    Path target = Path.of(edit.target).normalize();
    // Example: original /p/a.png with id editable-<36 chars> needs directory .../Recently
    // deleted/editable-<36 chars> and target that directory plus a.png. After the prefix the id
    // allows exactly 36 lowercase hex digits or hyphens.
    if (!original.isAbsolute() || !directory.isAbsolute()
        || !target.equals(directory.resolve(original.getFileName()))
        || directory.getParent() == null
        || !"Recently deleted".equals(directory.getParent().getFileName().toString())
        || !directory.getFileName().toString().equals(entry.id)
        || !entry.id.matches("editable-[0-9a-f-]{36}")) {
      throw new IOException("The image recovery directory is invalid");
    }
    // toRealPath resolves every link on the way, so a linked ancestor or a linked directory makes
    // the two paths differ.
    if (Files.isSymbolicLink(directory) || !directory.toRealPath().equals(directory)) {
      throw new IOException("An image recovery parent changed");
    }
    // Only checks the nearest existing ancestor; nothing is created.
    requireFolder(original.getParent(), false);
    // In the BINNED state the entry's bin path is the directory itself; in any other state it is
    // the marker subfolder.
    Path binPath =
        "BINNED".equals(edit.state)
            ? directory
            : directory.resolve("unfinished image change - do not remove");
    if (!Path.of(entry.binPath).equals(binPath))
      throw new IOException("The image recovery state is inconsistent");
    // Editing folders are siblings named after the image plus ".pipper-edit", e.g.
    // /p/a.png.pipper-edit moves to <directory>/a.png.pipper-edit, keeping each file name.
    Path workingDirectory = original.resolveSibling(original.getFileName() + ".pipper-edit");
    Path targetDirectory = target.resolveSibling(target.getFileName() + ".pipper-edit");
    HashSet<String> sources = new HashSet<>();
    for (int index = 0; index < edit.fromPaths.size(); index++) {
      Path from = Path.of(edit.fromPaths.get(index));
      Path to = Path.of(edit.toPaths.get(index));
      // The first pair moves the image itself; the rest move files of its editing folder.
      boolean bridge =
          !entry.missing && index == 0 && from.equals(original) && to.equals(target);
      // A missing image has no bridge move, so every pair must then be a working-folder move. The
      // lock file is never part of the inventory.
      boolean workingPair =
          (entry.missing || index > 0)
              && from.getParent() != null
              && from.getParent().equals(workingDirectory)
              && to.equals(targetDirectory.resolve(from.getFileName()))
              && !from.getFileName().toString().equals(".lock");
      // The sources set rejects a source listed twice, and each pair needs a safe hash name other
      // than "absent".
      if (!from.isAbsolute()
          || !from.equals(from.normalize())
          || !to.equals(to.normalize())
          || (!bridge && !workingPair)
          || !RecycleBin.isSafeName(edit.shas.get(index))
          || "absent".equals(edit.shas.get(index))
          || !sources.add(from.toString()))
        throw new IOException("An image recovery inventory path is invalid");
    }
  }

  /**
   * Pairs mediaFrom with mediaTo by index, keeping their order. A non-null put reveals a repeated
   * source and the destination set a repeated target, so the map is one-to-one. Example: [/a.png,
   * /b.png] to [/c.png, /c.png] fails on the second pair.
   */
  static Map<Path, Path> relocationPaths(RecycleBin.EditState edit) throws IOException {
    LinkedHashMap<Path, Path> movements = new LinkedHashMap<>();
    HashSet<Path> destinations = new HashSet<>();
    for (int index = 0; index < edit.mediaFrom.size(); index++) {
      Path from = Path.of(edit.mediaFrom.get(index));
      Path to = Path.of(edit.mediaTo.get(index));
      if (!from.isAbsolute() || !to.isAbsolute() || !from.equals(from.normalize())
          || !to.equals(to.normalize()) || from.equals(to)
          || movements.put(from, to) != null || !destinations.add(to))
        throw new IOException("The image relocation paths are invalid");
    }
    return Collections.unmodifiableMap(movements);
  }

  static void verifyRelocation(RecycleBin.Entry entry) throws IOException {
    RecycleBin.EditState edit = entry.edit;
    Map<Path, Path> movements = relocationPaths(edit);
    Path directory = Path.of(edit.directory);
    // The entry's original must be one of the relocated sources, and its destination must equal
    // the recorded target string.
    if (!directory.isAbsolute() || !directory.equals(directory.normalize())
        || directory.getParent() == null || !"Recently deleted".equals(
            directory.getParent().getFileName().toString())
        || !entry.id.matches("editable-[0-9a-f-]{36}")
        || !entry.id.equals(directory.getFileName().toString())
        || !Path.of(entry.binPath).equals(directory.resolve("unfinished image change - do not remove"))
        || !movements.containsKey(Path.of(entry.originalPath))
        || !movements.get(Path.of(entry.originalPath)).toString().equals(edit.target))
      throw new IOException("The relocation recovery item is invalid");
    // In PREPARING nothing has moved yet, so any recorded move or set makes the intent
    // inconsistent.
    if ("PREPARING".equals(edit.state)) {
      if (!edit.fromPaths.isEmpty() || !entry.sets.isEmpty())
        throw new IOException("The staged relocation intent is invalid");
      return;
    }
    HashSet<Path> inventory = new HashSet<>();
    for (int index = 0; index < edit.fromPaths.size(); index++) {
      Path from = Path.of(edit.fromPaths.get(index));
      Path to = Path.of(edit.toPaths.get(index));
      // A pair is owned when it is exactly one media move, or when it moves a non-lock file
      // between the matching ".pipper-edit" folders. Example: /p/a.png to /q/a.png owns
      // /p/a.png.pipper-edit/mask to /q/a.png.pipper-edit/mask.
      boolean owned =
          movements.containsKey(from)
              ? movements.get(from).equals(to)
              : movements.entrySet().stream()
                  .anyMatch(
                      media ->
                          media
                                  .getKey()
                                  .resolveSibling(media.getKey().getFileName() + ".pipper-edit")
                                  .equals(from.getParent())
                              && to.equals(
                                  media
                                      .getValue()
                                      .resolveSibling(
                                          media.getValue().getFileName() + ".pipper-edit")
                                      .resolve(from.getFileName()))
                              && !from.getFileName().toString().equals(".lock"));
      if (!owned || !from.isAbsolute()
          || !from.equals(from.normalize())
          || !to.equals(to.normalize())
          || !inventory.add(from)
          || !RecycleBin.isSafeName(edit.shas.get(index))
          || "absent".equals(edit.shas.get(index)))
        throw new IOException("An image relocation inventory path is invalid");
    }
    // Every media source must appear in the inventory; working-folder files are optional.
    if (!inventory.containsAll(movements.keySet()))
      throw new IOException("The image relocation inventory is incomplete");
  }

  /**
   * Walks up from folder to its nearest existing path without following links, then requires that
   * path to equal its real path. Example: for /p/new/sub where only /p exists, /p is checked. With
   * create, the whole folder is made and checked again. The call fails when no ancestor exists.
   */
  static Path requireFolder(Path folder, boolean create) throws IOException {
    Path existing = folder;
    while (Files.notExists(existing, LinkOption.NOFOLLOW_LINKS)) {
      existing = existing.getParent();
      if (existing == null) throw new IOException("The original image folder is unavailable");
    }
    if (!existing.toRealPath().equals(existing))
      throw new IOException("The original image folder changed");
    if (create) {
      Files.createDirectories(folder);
      if (!folder.toRealPath().equals(folder))
        throw new IOException("The original image folder changed");
    }
    return folder;
  }

  /**
   * Returns the 64-character lowercase hex SHA-256 of the UTF-8 bytes.
   */
  static String sha256Hex(String value) throws NoSuchAlgorithmException {
    byte[] digest =
        MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
    StringBuilder hex = new StringBuilder();
    // Masking turns a signed byte such as -1 into 255, printed as "ff".
    for (byte b : digest) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
    return hex.toString();
  }

  /**
   * The token hashes the entry's JSON, so the same recorded entry always yields the same token.
   * The session closes on return, so later calls on the Retirement open their own.
   */
  static Retirement retire(RecycleBin.Entry entry)
      throws IOException, NoSuchAlgorithmException {
    String token = sha256Hex(RecycleBin.toJson(entry));
    Path currentPath = entry.getBinPath();
    // Layout validation runs before anything is staged.
    if (entry.edit != null) verifyRecovery(entry);
    try (ImageEditStore.EditSession session = ImageEditStore.openRecoverySession(currentPath)) {
      Path stagedPath = ImageEditStore.stageRetirement(session, token);
      Retirement retirement =
          new Retirement(entry, currentPath, stagedPath, token, RecycleBin.hashFile(stagedPath));
      try {
        retirement.verifyAndRetire();
        return retirement;
      } catch (Exception failure) {
        try {
          ImageEditStore.clearRetirement(session, token);
        } catch (Exception clearFailure) {
          failure.addSuppressed(clearFailure);
        }
        throw failure;
      }
    }
  }

  /**
   * The bin directory must be completely empty, lock file included; a directory that does not
   * exist makes newDirectoryStream throw.
   */
  static void verifyMissingBin(RecycleBin.Entry entry) throws IOException {
    verifyRecovery(entry);
    Path directory = Path.of(entry.edit.directory);
    try (DirectoryStream<Path> bin = Files.newDirectoryStream(directory)) {
      if (bin.iterator().hasNext())
        throw new IOException("Unknown files were preserved in the missing image's bin folder");
    }
  }

  /**
   * Without edit state, the working file must be a plain regular file, and its editing folder may
   * hold only the lock and binFile with expectedHash. With edit state, each recorded destination
   * must keep its hash, and the edit directory may hold only workingFile and its editing folder.
   */
  static void verifyStaged(
      RecycleBin.Entry entry, Path workingFile, Path binFile, String expectedHash)
      throws IOException, NoSuchAlgorithmException {
    Path workingDirectory = workingFile.resolveSibling(workingFile.getFileName() + ".pipper-edit");
    if (entry.edit == null) {
      if (Files.isSymbolicLink(workingFile) || !Files.isRegularFile(workingFile, LinkOption.NOFOLLOW_LINKS))
        throw new IOException("The older saved image is unavailable");
      verifyFolderContents(
          workingDirectory, Collections.emptyList(), Collections.emptyList(), binFile, expectedHash);
      return;
    }
    RecycleBin.EditState edit = entry.edit;
    verifyFolderContents(workingDirectory, edit.toPaths, edit.shas, binFile, expectedHash);
    for (int index = 0; index < edit.toPaths.size(); index++) {
      Path destination = Path.of(edit.toPaths.get(index));
      // isRegularFile follows links here, but the symlink test before it already rejects links.
      if (Files.isSymbolicLink(destination) || !Files.isRegularFile(destination)
          || !edit.shas.get(index).equals(RecycleBin.hashFile(destination)))
        throw new IOException("A saved editable image file changed");
    }
    try (DirectoryStream<Path> bin = Files.newDirectoryStream(Path.of(edit.directory))) {
      for (Path child : bin) {
        if (!child.equals(workingFile) && !child.equals(workingDirectory))
          throw new IOException("Unknown files were preserved in the image's bin folder");
      }
    }
  }

  static void verifyFolder(Path directory, List<String> paths, List<String> observedHashes)
      throws IOException, NoSuchAlgorithmException {
    verifyFolderContents(directory, paths, observedHashes, null, null);
  }

  /**
   * Only detects extra or changed files: a planned file missing from disk is not an error. Paths
   * outside directory are ignored, e.g. with [/d/x, /e/y] and directory /d, only /d/x is planned.
   * With a null allowedFile, equals is false, so a null allowedHash is never read.
   */
  static void verifyFolderContents(
      Path directory,
      List<String> paths,
      List<String> observedHashes,
      Path allowedFile,
      String allowedHash)
      throws IOException, NoSuchAlgorithmException {
    HashMap<Path, String> planned = new HashMap<>();
    for (int index = 0; index < paths.size(); index++) {
      Path path = Path.of(paths.get(index));
      if (!directory.equals(path.getParent())) continue;
      planned.put(path, observedHashes.get(index));
    }
    try (DirectoryStream<Path> files = Files.newDirectoryStream(directory)) {
      for (Path file : files) {
        if (file.getFileName().toString().equals(".lock")) continue;
        // The allowed file passes only with a matching hash; otherwise it must pass the plan check
        // like any other file.
        if (file.equals(allowedFile)
            && !Files.isSymbolicLink(file)
            && allowedHash.equals(RecycleBin.hashFile(file))) continue;
        String expectedFileHash = planned.get(file);
        if (expectedFileHash == null
            || Files.isSymbolicLink(file)
            || !Files.isRegularFile(file)
            || !expectedFileHash.equals(RecycleBin.hashFile(file)))
          throw new IOException("An unknown or changed file was preserved in the editing folder");
      }
    }
  }

  /**
   * Moves one file after checking its hash and can be repeated: if the source is gone and the
   * destination already holds the expected content, the move counts as done.
   */
  static void moveImage(String fromValue, String toValue, String expectedHash)
      throws IOException, NoSuchAlgorithmException {
    Path from = Path.of(fromValue);
    Path to = Path.of(toValue);
    if (!from.isAbsolute() || !to.isAbsolute() || !from.equals(from.normalize())
        || !to.equals(to.normalize()))
      throw new IOException("An image recovery path is invalid");
    boolean sourceExists = Files.exists(from, LinkOption.NOFOLLOW_LINKS);
    if (Files.exists(to, LinkOption.NOFOLLOW_LINKS)) {
      // Both paths existing means a conflicting file, not a finished move.
      if (sourceExists || !expectedHash.equals(RecycleBin.hashFile(to)))
        throw new IOException("A newer image already uses the destination name");
      return;
    }
    if (!sourceExists || Files.isSymbolicLink(from)
        || !expectedHash.equals(RecycleBin.hashFile(from)))
      throw new IOException("The image changed before it could be moved");
    Files.createDirectories(to.getParent());
    // Without options Files.move won't replace an existing target, so a file appearing at the
    // destination in the meantime makes it fail.
    Files.move(from, to);
    // Catches content that changed during the move; the file then stays at the destination.
    if (!expectedHash.equals(RecycleBin.hashFile(to)))
      throw new IOException("The moved image must be recovered");
  }
}

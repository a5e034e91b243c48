package com.calnera.bookmap.pipper.screenshot;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.SwingUtilities;

/**
 * Captures and validates whole-file image reference edits. All work must run off the Swing event
 * thread.
 */
final class ReferenceRecovery {

  private ReferenceRecovery() {}

  /**
   * Captures and revalidates one whole-feature image reference restoration.
   *
   * <p>Every scanned row must currently be present in the reference store; the target digest
   * covers the store rows that remain once the scanned rows are taken out.</p>
   *
   * @param id the operation id
   * @param storeLock the caller's image store lock
   * @param reference the reference store path
   * @param folder the folder whose references are captured
   * @param scan returns the current references for a folder
   * @param missing removes the snapshot rows from the store; false when that failed
   * @param restored adds the snapshot rows back to the store; false when that failed
   * @param valid validates one store row
   * @param identity maps a row to its identity
   */
  public static RecycleBin.PendingChange prepareRecovery(String id, Object storeLock, Path reference,
      Path folder, Function<Path, List<String>> scan, Predicate<List<String>> missing,
      Predicate<List<String>> restored, Predicate<String> valid, Function<String, String> identity)
      throws IOException, NoSuchAlgorithmException {
    // Preparation reads and hashes files, so it must not run on the Swing event thread.
    if (SwingUtilities.isEventDispatchThread())
      throw new IllegalStateException("Reference preparation belongs on the image worker");
    List<String> snapshot;
    String current;
    String target;
    synchronized (storeLock) {
      List<String> storeRows = readRecordLines(reference, valid);
      snapshot = Collections.unmodifiableList(new ArrayList<>(scan.apply(folder)));
      current = digestFile(reference);
      List<String> remainingStore = new ArrayList<>();
      // Blank lines are dropped before matching, so they never satisfy a snapshot row.
      for (String row : storeRows) if (!row.trim().isEmpty()) remainingStore.add(row);
      // Each snapshot row consumes one equal store row. For example, snapshot [a, a] against store
      // [a, b] fails on the second a.
      for (String expected : snapshot) if (!remainingStore.remove(expected))
        throw new IOException("Image record changed while it was read");
      // An empty snapshot leaves the store as it is, so the target is the current file digest.
      target = snapshot.isEmpty() ? current : digestLines(remainingStore);
    }
    return buildRecovery(id, storeLock, reference, folder, scan, missing, restored, valid,
        identity, snapshot, current, target);
  }
  /**
   * Builds the persistent operation state. The digests are either {@code absent} or full SHA-256
   * hashes and the decoded snapshot is fully independent of {@code records}.
   */
  public static RecycleBin.PendingChange buildRecovery(String id, Object storeLock, Path reference,
      Path folder, Function<Path, List<String>> scan, Predicate<List<String>> missing,
      Predicate<List<String>> restored, Predicate<String> valid, Function<String, String> identity,
      List<String> records, String current, String target) throws IOException {
    RecycleBin.ensureOffUiThread();
    // At most 10,000 records are accepted. Each digest must be "absent" or 64 lowercase hex
    // characters.
    if (records == null || records.size() > 10_000 || !isValidDigest(current)
        || !isValidDigest(target)) throw new IOException("The image reference recovery record is invalid");
    List<String> snapshot = Collections.unmodifiableList(new ArrayList<>(records));
    Set<String> expectedIdentities = new HashSet<>();
    for (String row : snapshot) {
      // Rows longer than 4,194,304 characters are refused. Each identity must be non-null and
      // unique, so scopedRows matches exactly one snapshot row per identity.
      if (row == null || row.length() > 4194304 || !valid.test(row))
        throw new IOException("An image recovery record could not be read");
      String rowIdentity = identity.apply(row);
      if (rowIdentity == null || !expectedIdentities.add(rowIdentity))
        throw new IOException("Image reference identity is ambiguous");
    }
    return new RecycleBin.PendingChange() {
      @Override public String getId() { return id; }
      @Override public List<String> getPaths() { return snapshot; }
      @Override public String getTitle() { return current; }
      @Override public String getDescription() { return target; }
      // Returns the store rows whose identity belongs to the snapshot, in store order.
      private List<String> scopedRows(List<String> rows) {
        List<String> scoped = new ArrayList<>();
        for (String row : rows) if (expectedIdentities.contains(identity.apply(row))) scoped.add(row);
        return scoped;
      }

      @Override public boolean applyChange() throws IOException, NoSuchAlgorithmException {
        RecycleBin.ensureOffUiThread();
        synchronized (storeLock) {
          List<String> expected = readRecordLines(reference, valid);
          List<String> scopedExpected = scopedRows(expected);
          List<String> observed = scan.apply(folder);
          digestFile(reference);
          // An empty snapshot succeeds only when the folder scan is empty as well.
          if (snapshot.isEmpty()) return observed.isEmpty();
          // Nothing scoped in the store and nothing scanned means the removal already happened, so
          // a repeated apply succeeds.
          if (scopedExpected.isEmpty() && observed.isEmpty()) return true;
          // The comparison is exact list equality, so order and duplicates must also match.
          if (!snapshot.equals(observed) || !snapshot.equals(scopedExpected)) return false;
          // The expected store is computed before missing runs, then compared with what is
          // actually on disk afterwards.
          List<String> result = new ArrayList<>(expected);
          for (String row : snapshot) if (!result.remove(row)) return false;
          if (!missing.test(snapshot)) return false;
          // The store must lose exactly the snapshot rows and the folder must scan empty; anything
          // else reports failure.
          if (!result.equals(readRecordLines(reference, valid)) || !scan.apply(folder).isEmpty())
            return false;
          return true;
        }
      }
      @Override public boolean undoChange() throws IOException {
        RecycleBin.ensureOffUiThread();
        synchronized (storeLock) {
          List<String> expected = readRecordLines(reference, valid);
          List<String> scopedExpected = scopedRows(expected);
          List<String> observed = scan.apply(folder);
          if (snapshot.isEmpty()) return observed.isEmpty();
          // Store and folder already hold the snapshot, so a repeated undo succeeds.
          if (snapshot.equals(scopedExpected) && snapshot.equals(observed)) return true;
          // A partial state, with some rows present but not all, is never completed here.
          if (!scopedExpected.isEmpty() || !observed.isEmpty()) return false;
          List<String> result = new ArrayList<>(expected);
          // Restored rows are expected to appear at the end of the store, after its existing
          // lines.
          result.addAll(snapshot);
          if (!restored.test(snapshot)) return false;
          List<String> after = readRecordLines(reference, valid);
          return result.equals(after) && snapshot.equals(scopedRows(after))
              && snapshot.equals(scan.apply(folder));
        }
      }
    };
  }

  /** Accepts the {@code absent} sentinel or a lowercase hexadecimal SHA-256 digest. */
  static boolean isValidDigest(String digest) { return "absent".equals(digest)
      || (digest != null && digest.matches("[0-9a-f]{64}")); }

  /** SHA-256 of the complete stored file, or {@code absent} when the file does not exist. */
  public static String digestFile(Path file) throws IOException, NoSuchAlgorithmException {
    // A missing file is reported as the "absent" sentinel rather than an error.
    if (Files.notExists(file)) return "absent";
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream input = Files.newInputStream(file)) {
      byte[] buffer = new byte[8192];
      for (int read; (read = input.read(buffer)) >= 0;) if (read > 0) digest.update(buffer, 0, read);
    }
    StringBuilder text = new StringBuilder();
    // Each byte becomes two lowercase hex digits, giving the 64 characters isValidDigest requires.
    for (byte value : digest.digest()) text.append(String.format(Locale.ROOT, "%02x", value & 0xff));
    return text.toString();
  }

  /** Digests a whole-file projection with a terminator per line so adjacent lines cannot collide. */
  public static String digestLines(List<String> lines) throws NoSuchAlgorithmException {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    // Each line is terminated with the platform line separator.
    byte[] lineEnding = System.lineSeparator().getBytes(StandardCharsets.UTF_8);
    // With "\n" as separator, [ab, ""] hashes "ab\n\n" while [a, b] hashes "a\nb\n", so the split
    // point changes the digest.
    for (String line : lines) {
      digest.update(line.getBytes(StandardCharsets.UTF_8));
      digest.update(lineEnding);
    }
    StringBuilder text = new StringBuilder();
    for (byte value : digest.digest()) text.append(String.format(Locale.ROOT, "%02x", value & 0xff));
    return text.toString();
  }

  private static List<String> readRecordLines(Path file, Predicate<String> valid) throws IOException {
    // A missing file gives an empty list. Blank lines are kept in the result but are not
    // validated.
    List<String> lines = Files.notExists(file) ? Collections.<String>emptyList() : Files.readAllLines(file, StandardCharsets.UTF_8);
    // A malformed record blocks recovery instead of being skipped.
    for (String line : lines) if (!line.trim().isEmpty() && !valid.test(line))
      throw new IOException("An image record could not be read; the image was left alone");
    return lines;
  }
}

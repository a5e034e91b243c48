/*
 * Rewrites rows of a line-based reference store file as a reversible pending change. relocate
 * reads every row under the caller's lock and maps each one. Rows that change are journaled as
 * before/after JSON records, and the store is hashed before and after. buildRelocation checks such
 * a journal again, including one read back later, and returns a change whose apply and undo run
 * one merge in opposite directions. The merge rereads the store, finds each journaled row by
 * identity, lets the merger build the replacement, and writes only through safeStore. Every entry
 * point refuses the Swing event thread.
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
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.SwingUtilities;

import com.calnera.bookmap.pipper.json.JsonFiles;

/** Journals path relocations of rows in the image reference store and applies or reverts them. */
public final class ImageRelocation {
  /** Produces the identity-aware target record for one existing image reference row. */
  public interface RelocationMerger { String merge(String current, String expected, String target); }

  /**
   * Only static methods; no instances.
   */
  private ImageRelocation() {}

  /**
   * Builds and snapshots a path relocation only after every row has been parsed and mapped.
   * A declared row that the relocation leaves unchanged is rejected.
   */
  public static RecycleBin.PendingChange relocate(String id, Object storeLock, Path reference,
      Function<String, String> relocate, Function<String, String> identity, Predicate<String> valid,
      Predicate<String> declared, RelocationMerger merger, BiPredicate<List<String>, List<String>> safeStore)
      throws IOException, NoSuchAlgorithmException {
    assertWorkerThread();
    // The lock is held through reading, mapping and hashing, so both digests describe the same
    // store contents.
    synchronized (storeLock) {
      List<String> rows = readReferenceRows(reference, valid);
      List<String> journal = new ArrayList<>();
      List<String> afterRows = new ArrayList<>();
      for (String row : rows) {
        String after = relocate.apply(row);
        // Any row the declared predicate accepts must be changed by relocate; one that comes back
        // equal aborts the whole relocation before anything is journaled.
        if (declared.test(row) && row.equals(after)) {
          throw new IOException("A destination image already has saved references");
        }
        // Every row is kept in order, changed or not, so the target hash covers the whole store
        // after relocation.
        afterRows.add(after);
        // Only changed rows are journaled; for rows A and B where only B maps to B', the journal
        // holds one record.
        if (!row.equals(after)) {
          journal.add("{\"before\":" + JsonFiles.quote(row) + ",\"after\":"
              + JsonFiles.quote(after) + "}");
        }
      }
      String source = RecycleBin.hashFile(reference);
      // With an empty journal, the target is the file hash again, equal to the source.
      String target = journal.isEmpty() ? RecycleBin.hashFile(reference) : RecycleBin.hashList(afterRows);
      return buildRelocation(id, storeLock, reference, journal, source, target, relocate, identity,
          valid, declared, merger, safeStore);
    }
  }

  /** Revalidates one previously persisted relocation. */
  public static RecycleBin.PendingChange buildRelocation(String id, Object storeLock, Path reference,
      List<String> records, String source, String target, Function<String, String> relocate,
      Function<String, String> identity, Predicate<String> valid, Predicate<String> declared,
      RelocationMerger merger, BiPredicate<List<String>, List<String>> safeStore) throws IOException {
    assertWorkerThread();
    // Allows at most 10,000 records; both digests must pass the recycle bin's name check.
    if (records == null || records.size() > 10_000 || !isValidDigest(source)
        || !isValidDigest(target)) throw new IOException("Invalid image relocation snapshot");
    List<String> forward = new ArrayList<>();
    List<String> reverse = new ArrayList<>();
    Set<String> sourceIdentities = new HashSet<>();
    for (String record : records) {
      String before = JsonFiles.readStringField(record, "before");
      String after = JsonFiles.readStringField(record, "after");
      // Each record must parse, both sides must validate, after must equal relocate(before), and
      // identity must be preserved. The set add rejects a second record whose before row has the
      // same identity as an earlier one.
      if (before == null || after == null || !valid.test(before) || !valid.test(after)
          || !after.equals(relocate.apply(before))
          || !Objects.equals(identity.apply(before), identity.apply(after))
          || !sourceIdentities.add(identity.apply(before))) {
        throw new IOException("Unreadable image relocation projection");
      }
      forward.add(before);
      reverse.add(after);
    }
    // The copied records are exposed as the paths; the title and description carry the source and
    // target digests.
    List<String> immutable = Collections.unmodifiableList(new ArrayList<>(records));
    return new RecycleBin.PendingChange() {
      @Override public String getId() { return id; }
      @Override public List<String> getPaths() { return immutable; }
      @Override public String getTitle() { return source; }
      @Override public String getDescription() { return target; }
      // Apply maps before rows to after rows; undo runs the same merge with the lists swapped.
      @Override public boolean applyChange() throws IOException { return merge(forward, reverse); }
      @Override public boolean undoChange() throws IOException { return merge(reverse, forward); }

      private boolean merge(List<String> from, List<String> to) throws IOException {
        assertWorkerThread();
        synchronized (storeLock) {
          // Works from a fresh read of the store, not from the journaled rows.
          List<String> rows = readReferenceRows(reference, valid);
          List<String> next = new ArrayList<>(rows);
          // Refuses if the store now holds a declared row whose identity is not one of the
          // journaled source identities.
          for (String row : rows) if (declared.test(row) && !sourceIdentities.contains(identity.apply(row))) return false;
          for (int index = 0; index < from.size(); index++) {
            String expectedIdentity = identity.apply(from.get(index));
            String current = null;
            for (String row : rows) {
              if (Objects.equals(expectedIdentity, identity.apply(row))) {
                // Exactly one row must carry the expected identity; a second match returns false
                // here, and no match returns false below.
                if (current != null) return false;
                current = row;
              }
            }
            if (current == null) return false;
            // The merger receives the live row together with the expected and target records, so
            // it can keep other parts of the current row.
            String replacement = merger.merge(current, from.get(index), to.get(index));
            if (replacement == null || !valid.test(replacement)
                || !Objects.equals(expectedIdentity, identity.apply(replacement)))
              return false;
            // Replaces the first entry in next that equals the matched row.
            next.set(next.indexOf(current), replacement);
          }
          // If nothing changed, returns true without writing; otherwise safeStore's result
          // decides.
          return next.equals(rows) || safeStore.test(rows, next);
        }
      }
    };
  }

  /** Hard cap on the size of the reference store in bytes. */
  private static final long MAX_REFERENCE_STORE_BYTES = 64L * 1024L * 1024L;

  /**
   * Blank lines are dropped, so the rows passed on, and any rewrite built from them, contain no
   * blank lines.
   */
  private static List<String> readReferenceRows(Path reference, Predicate<String> valid) throws IOException {
    List<String> rows = new ArrayList<>();
    if (Files.notExists(reference)) return rows;
    // Caps the store at 64 MiB.
    if (Files.size(reference) > MAX_REFERENCE_STORE_BYTES)
      throw new IOException("The image reference store is too large");
    // Rejects anything that is not a regular file, including symbolic links.
    if (!Files.isRegularFile(reference, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(reference))
      throw new IOException("The image reference store is unavailable");
    for (String record : Files.readAllLines(reference, StandardCharsets.UTF_8)) {
      if (record.trim().isEmpty()) continue;
      // A single invalid row aborts the whole read.
      if (!valid.test(record)) throw new IOException("An image reference row cannot be safely relocated");
      rows.add(record);
    }
    return rows;
  }

  /** Accepts only digest values that the recycle bin considers valid. */
  private static boolean isValidDigest(String digest) { return RecycleBin.isSafeName(digest); }

  private static void assertWorkerThread() {
    // Throws IllegalStateException on the Swing event thread, before any file access or lock.
    if (SwingUtilities.isEventDispatchThread())
      throw new IllegalStateException("Image worker required");
  }
}

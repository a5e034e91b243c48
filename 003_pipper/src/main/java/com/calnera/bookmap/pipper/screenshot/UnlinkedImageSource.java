/*
 * Connects the RecycleBin to the unlinked screenshot records through the RecordHandler calls under
 * the key "unlinked". Plain stage and unstage remove or re-append raw record lines, while the
 * change builders hand the store's lock, file and record functions to RecycleBin and
 * ImageRelocation, which build the pending changes. A raw line counts as valid when it parses, and
 * the relocation paths also require it to re-serialize to exactly the same text, so rewriting a
 * path cannot alter other fields. Recovery checks that every old record names the image being
 * restored, and reconcile checks that a record's identity fields agree across its original, staged
 * and live copies before merging.
 */
package com.calnera.bookmap.pipper.screenshot;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.SwingUtilities;

import com.calnera.bookmap.pipper.capture.CaptureRecord;
import com.calnera.bookmap.pipper.capture.ScreenshotReferenceStore;
import com.calnera.bookmap.pipper.capture.ScreenshotReferenceStore.ScreenshotRecord;
import com.calnera.bookmap.pipper.json.JsonFiles;

/** Exact, lock-protected recovery and maintenance source for unlinked images. */
public final class UnlinkedImageSource implements RecycleBin.RecordHandler {
    /**
     * The one store whose lock, file and record operations every change builder shares.
     */
    private final ScreenshotReferenceStore records;

    public UnlinkedImageSource(ScreenshotReferenceStore records) {
        this.records = Objects.requireNonNull(records);
    }

    @Override public String getKey() { return "unlinked"; }

    @Override public List<String> listItems(Path image) { return records.findLinesForImage(image); }

    /**
     * stage and unstage are inverse operations on the same raw lines: stage removes them, unstage
     * appends them back.
     */
    @Override public boolean stage(List<String> records) {
        return this.records.removeRecords(records);
    }

    @Override public boolean unstage(List<String> records) {
        return this.records.appendRecordLines(records);
    }

    @Override public RecycleBin.PendingChange changeFile(Path image)
            throws IOException, NoSuchAlgorithmException {
        // Validity is "parses as a record", and the record's "id" field serves as its identity.
        return RecycleBin.createChange("unlinked", records.getLock(), records.getFile(), image,
                records::findLinesForImage, records::removeRecords, records::appendRecordLines,
                raw -> ScreenshotReferenceStore.parseRecord(raw) != null,
                raw -> JsonFiles.readStringField(raw, "id"));
    }

    @Override public RecycleBin.PendingChange restoreLegacy(Path image, List<String> oldRecords)
            throws IOException, NoSuchAlgorithmException {
        // Refuses to run on the Swing event thread because it reads and hashes the records file.
        if (SwingUtilities.isEventDispatchThread())
            throw new IllegalStateException("Image worker required");
        // Holding the store's lock keeps the file read and both hashes consistent with other
        // writers that use the same lock.
        synchronized (records.getLock()) {
            // A missing records file counts as an empty list, not an error.
            List<String> base = Files.notExists(records.getFile())
                    ? Collections.<String>emptyList()
                    : Files.readAllLines(records.getFile(), StandardCharsets.UTF_8);
            List<String> preview = new ArrayList<>();
            // One unreadable non-blank line aborts the whole restore; blank lines are dropped from
            // the preview.
            for (String raw : base) {
                if (!raw.trim().isEmpty() && ScreenshotReferenceStore.parseRecord(raw) == null)
                    throw new IOException("An image record could not be read");
                if (!raw.trim().isEmpty()) preview.add(raw);
            }
            // Old records are appended only if absent: base [A, B] with old [B, C] gives the
            // preview [A, B, C].
            for (String old : oldRecords) if (!preview.contains(old)) preview.add(old);
            // The before hash covers the file as it is on disk; the after hash covers the
            // previewed list of lines.
            return restoreChange(image, oldRecords, RecycleBin.hashFile(records.getFile()),
                    RecycleBin.hashList(preview));
        }
    }

    @Override public RecycleBin.PendingChange restoreChange(Path image, List<String> oldRecords,
            String beforeHash, String afterHash) throws IOException {
        // Each old record must parse and name this image, so a single mismatch rejects the whole
        // restore.
        for (String old : oldRecords) {
            ScreenshotRecord record = ScreenshotReferenceStore.parseRecord(old);
            if (record == null || record.images == null
                    || !CaptureRecord.isSamePath(record.images.path, image.toString()))
                throw new IOException("An image recovery record names a different image");
        }
        return RecycleBin.createEditChange("unlinked", records.getLock(), records.getFile(), image,
                records::findLinesForImage, records::removeRecords, records::appendRecordLines,
                raw -> ScreenshotReferenceStore.parseRecord(raw) != null,
                raw -> JsonFiles.readStringField(raw, "id"), oldRecords, beforeHash, afterHash);
    }

    @Override public RecycleBin.PendingChange relocate(Map<Path, Path> pairs)
            throws IOException, NoSuchAlgorithmException {
        // The validity test also requires the line to round-trip through toJson unchanged.
        return ImageRelocation.relocate("unlinked", records.getLock(), records.getFile(),
                raw -> relocateRecord(raw, pairs), raw -> JsonFiles.readStringField(raw, "id"),
                raw -> ScreenshotReferenceStore.parseRecord(raw) != null
                        && ScreenshotReferenceStore.toJson(ScreenshotReferenceStore.parseRecord(raw))
                        .equals(raw),
                raw -> isAffected(raw, pairs), UnlinkedImageSource::reconcile,
                records::replaceIfMatches);
    }

    @Override public RecycleBin.PendingChange relocateChange(Map<Path, Path> pairs, List<String> beforeRecords,
            String beforeHash, String afterHash) throws IOException {
        return ImageRelocation.buildRelocation("unlinked", records.getLock(), records.getFile(),
                beforeRecords, beforeHash, afterHash, raw -> relocateRecord(raw, pairs),
                raw -> JsonFiles.readStringField(raw, "id"),
                raw -> ScreenshotReferenceStore.parseRecord(raw) != null
                        && ScreenshotReferenceStore.toJson(ScreenshotReferenceStore.parseRecord(raw))
                        .equals(raw),
                raw -> isAffected(raw, pairs), UnlinkedImageSource::reconcile,
                records::replaceIfMatches);
    }

    /**
     * A record is affected when its path matches either a source or a destination in the pairs, so
     * records already at a destination are included.
     */
    private static boolean isAffected(String raw, Map<Path, Path> pairs) {
        ScreenshotRecord record = ScreenshotReferenceStore.parseRecord(raw);
        if (record == null || record.images == null)
            throw new IllegalStateException("An unlinked image reference could not be read");
        for (Map.Entry<Path, Path> pair : pairs.entrySet())
            if (CaptureRecord.isSamePath(record.images.path, pair.getKey().toString())
                    || CaptureRecord.isSamePath(record.images.path, pair.getValue().toString())) return true;
        return false;
    }

    /**
     * original is the line before relocation, target the staged rewrite and current the line now
     * in the file.
     */
    private static String reconcile(String original, String target, String current) {
        ScreenshotRecord expected = ScreenshotReferenceStore.parseRecord(original);
        ScreenshotRecord staged = ScreenshotReferenceStore.parseRecord(target);
        ScreenshotRecord live = ScreenshotReferenceStore.parseRecord(current);
        // All three copies must parse, share id, capture time, kind, status and reason, and the
        // original must be canonical JSON; otherwise this throws.
        if (expected == null || staged == null || live == null
                || !ScreenshotReferenceStore.toJson(expected).equals(original)
                || !expected.id.equals(staged.id) || !expected.id.equals(live.id)
                || expected.images == null || staged.images == null || live.images == null
                || expected.images.capturedAtMs != staged.images.capturedAtMs
                || staged.images.capturedAtMs != live.images.capturedAtMs
                || !Objects.equals(expected.images.kind, staged.images.kind)
                || !Objects.equals(staged.images.kind, live.images.kind)
                || !Objects.equals(expected.images.status, staged.images.status)
                || !Objects.equals(staged.images.status, live.images.status)
                || !Objects.equals(expected.images.reason, staged.images.reason)
                || !Objects.equals(staged.images.reason, live.images.reason))
            throw new IllegalStateException("The unlinked image identity changed");
        // If the live record still names the original path, the original line is kept unchanged.
        if (CaptureRecord.isSamePath(expected.images.path, live.images.path)) return original;
        // When the live path has moved, the staged copy must still name the original path, or this
        // throws.
        if (!CaptureRecord.isSamePath(expected.images.path, staged.images.path))
            throw new IllegalStateException("The unlinked record now names another image");
        // Rebuilds from the original record with only its image path replaced by the live path.
        return ScreenshotReferenceStore.toJson(expected.withImages(
                CaptureRecord.withPath(expected.images, live.images.path)));
    }

    /**
     * Rewrites the image path to the destination of the first pair whose source matches, and
     * returns an unmatched line unchanged.
     */
    private static String relocateRecord(String raw, Map<Path, Path> pairs) {
        ScreenshotRecord record = ScreenshotReferenceStore.parseRecord(raw);
        // A line that does not round-trip through toJson cannot be rewritten and throws instead.
        if (record == null || !ScreenshotReferenceStore.toJson(record).equals(raw))
            throw new IllegalStateException("An unlinked image cannot be safely relocated");
        for (Map.Entry<Path, Path> pair : pairs.entrySet())
            if (CaptureRecord.isSamePath(record.images.path, pair.getKey().toString()))
                return ScreenshotReferenceStore.toJson(record.withImages(
                        CaptureRecord.withPath(record.images, pair.getValue().toString())));
        return raw;
    }
}

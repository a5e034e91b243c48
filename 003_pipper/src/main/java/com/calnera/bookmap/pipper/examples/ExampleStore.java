/*
 * Keeps chart-image example records as one JSON object per line in a single file, and lets callers
 * add, edit, list, stage for removal or restore, and repoint them when their images move. Every
 * read or write of the file runs under one static lock that is shared by all instances, and
 * callers can get it through getLock. Rows are written by toJson in a fixed field order. A row
 * counts as canonical when parsing it and writing it again gives the same text, and the relocation
 * paths use this to reject rows they cannot rewrite exactly. Staging and relocation hand this
 * class's lookup, remove, add and replace methods to RecycleBin and ImageRelocation as callbacks.
 */
package com.calnera.bookmap.pipper.examples;

import com.calnera.bookmap.pipper.capture.CaptureRecord;
import com.calnera.bookmap.pipper.imageedit.ImageSaveBatch;
import com.calnera.bookmap.pipper.screenshot.RecycleBin;
import com.calnera.bookmap.pipper.screenshot.ImageRelocation;
import com.calnera.bookmap.pipper.json.JsonFiles;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.SwingUtilities;

/**
 * Stores example records as JSON lines in a single file.
 */
public final class ExampleStore {

    /**
     * Longest tag kept by normalizeTags; longer tags are cut to this many characters and then
     * trimmed again.
     */
    public static final int MAX_TAG_LENGTH = 24;

    /**
     * Static, so two stores on different files still serialize against each other; the RecycleBin
     * and ImageRelocation calls receive it too.
     */
    private static final Object LOCK = new Object();

    private final Path file;

    public ExampleStore(Path file) {
        this.file = file;
    }

    public Path getFile() {
        return file;
    }

    public Object getLock() {
        return LOCK;
    }

    /** Writes {@code replacement} only if the stored non-blank rows still equal {@code expected}. */
    public boolean replaceIf(List<String> expected, List<String> replacement) {
        // The check runs before the lock is taken, so a call from the Swing event thread fails
        // without waiting on another worker.
        if (SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Image worker required");
        }
        synchronized (LOCK) {
            try {
                // A missing file counts as zero rows, so an empty expected list matches it and the
                // replacement is written.
                List<String> current = Files.notExists(file) ? Collections.emptyList()
                    : Files.readAllLines(file, StandardCharsets.UTF_8);
                List<String> lines = new ArrayList<>();
                for (String line : current) {
                    // Blank lines are dropped before comparing, so a trailing empty line in the
                    // file does not make the compare-and-set fail.
                    if (!line.trim().isEmpty()) lines.add(line);
                }
                // The write is skipped when the rows differ, and any read or write IOException
                // also yields false, so a false result does not say which of these happened.
                return lines.equals(expected) && JsonFiles.writeLines(file, replacement, "examples");
            } catch (IOException e) {
                return false;
            }
        }
    }

    /** Prepare a record for the associated chart image. */
    public static ExampleRecord create(String imagePath, long capturedAtMs,
                                       String instrument, List<String> categories,
                                       String setupType, List<String> tags,
                                       String description) {
        // A null path gives an empty file name, and the id then depends only on the capture time.
        String fileName = imagePath == null ? "" : Paths.get(imagePath).getFileName().toString();
        // The id joins the capture time and the hex hash of the file name only; for example, a
        // time of 1000 and a hash of 255 give "x1000-ff", and two images with the same name
        // captured in the same millisecond get the same id.
        String id = "x" + capturedAtMs + "-" + Integer.toHexString(fileName.hashCode());
        return new ExampleRecord(id, imagePath, capturedAtMs, instrument, categories,
            setupType, tags, description);
    }

    /** Appends the record unless a record with the same id is already stored. */
    public boolean append(ExampleRecord record) {
        synchronized (LOCK) {
            // This check runs inside the lock, unlike in replaceIf and syncWith.
            if (SwingUtilities.isEventDispatchThread()) {
                throw new IllegalStateException("Image worker required");
            }
            if (record == null || record.path == null) return false;
            ImageSaveBatch batch = null;
            try {
                List<String> lines = readLines();
                // Null from readLines means the file exists but is not a plain regular file, or
                // could not be read; no row is appended then.
                if (lines == null) return false;
                for (String line : lines) {
                    // Rows that do not parse are skipped here, so only readable rows can block a
                    // duplicate id.
                    ExampleRecord existing = parseRecord(line);
                    if (existing != null && Objects.equals(existing.id, record.id)) return false;
                }
                // The batch is opened on the record's image path and held only for the append; it
                // is closed in the finally block whatever the result.
                batch = ImageSaveBatch.open(Collections.singleton(Path.of(record.path)));
                return JsonFiles.appendLine(file,
                    toJson(record));
            } catch (IOException | RuntimeException e) {
                // Runtime failures, such as from opening the batch, are turned into false like I/O
                // errors.
                return false;
            } finally {
                if (batch != null) {
                    // A failure to close the batch is ignored and does not change the result of
                    // the append.
                    try { batch.close(); } catch (IOException ignored) { }
                }
            }
        }
    }

    public List<ExampleRecord> getAll() {
        List<ExampleRecord> records = new ArrayList<>();
        synchronized (LOCK) {
            // Unreadable rows are skipped silently, whereas readAll lets a read failure surface as
            // IOException.
            for (String line : JsonFiles.readLines(file)) {
                ExampleRecord record = parseRecord(line);
                if (record != null) records.add(record);
            }
        }
        return records;
    }

    public List<ExampleRecord> readAll() throws IOException {
        synchronized (LOCK) {
            List<ExampleRecord> records = new ArrayList<>();
            if (Files.notExists(file)) return records;
            // Unlike readLines, this reads through a symbolic link and does not check for a
            // regular file.
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                ExampleRecord record = parseRecord(line);
                if (record != null) records.add(record);
            }
            return records;
        }
    }

    /** Updates the metadata of the first record with the same id; the image path is kept. */
    public boolean update(ExampleRecord replacement) {
        synchronized (LOCK) {
            if (replacement == null || replacement.id == null) return false;
            List<String> current = readLines();
            if (current == null) return false;
            List<String> lines = new ArrayList<>();
            boolean updated = false;
            for (String line : current) {
                ExampleRecord existing = parseRecord(line);
                // Only the first row with the id is rewritten; any later row with the same id is
                // copied through unchanged.
                if (!updated && existing != null && replacement.id.equals(existing.id)) {
                    // copyWith keeps the stored id, path, capture time and instrument, so those
                    // fields of the replacement are ignored.
                    lines.add(toJson(existing.copyWith(replacement.categories,
                        replacement.setup, replacement.tags, replacement.description)));
                    updated = true;
                } else {
                    // Rows that do not parse are kept verbatim. Blank lines were already dropped
                    // by readLines, so a rewrite also removes them.
                    lines.add(line);
                }
            }
            // When no row matched, nothing is written and the method returns false.
            return updated && JsonFiles.writeLines(file, lines, "examples");
        }
    }

    /** Stages the records that name the given image. */
    public RecycleBin.PendingChange sync(Path imagePath)
            throws IOException, NoSuchAlgorithmException {
        // Rows are matched to the image by findByPath, kept only if they parse, and identified by
        // their "id" field.
        return RecycleBin.createChange("examples",
            LOCK, file, imagePath, this::findByPath, this::removeIds, this::addIds,
            line -> parseRecord(line) != null, r -> JsonFiles.readStringField(r, "id"));
    }

    /**
     * Merges the staged rows into the current rows and stages them for the given image.
     */
    public RecycleBin.PendingChange syncWith(Path imagePath,
                                             List<String> stagedRecords)
            throws IOException, NoSuchAlgorithmException {
        if (SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Image worker required");
        }
        synchronized (LOCK) {
            List<String> current = Files.notExists(file) ? Collections.emptyList()
                : Files.readAllLines(file, StandardCharsets.UTF_8);
            List<String> commitLines = new ArrayList<>();
            for (String line : current) {
                // Blank lines are left out of the merged list, as in readLines.
                if (line.trim().isEmpty()) continue;
                if (parseRecord(line) == null) {
                    // Any unreadable row stops the staging as a whole rather than being dropped
                    // from the merged content.
                    throw new IOException("An image record could not be read");
                }
                commitLines.add(line);
            }
            for (String staged : stagedRecords) {
                // Staged rows already present as identical text are not added twice; a staged row
                // that differs in any character is appended.
                if (!commitLines.contains(staged)) commitLines.add(staged);
            }
            return syncRecords(imagePath, stagedRecords,
                RecycleBin.hashFile(file), RecycleBin.hashList(commitLines));
        }
    }

    public RecycleBin.PendingChange syncRecords(Path imagePath, List<String> expected,
                                                String currentContent, String stagedContent)
            throws IOException {
        // Every staged row must parse and name this same image; a single row that does not fails
        // the whole call.
        for (String staged : expected) {
            ExampleRecord record = parseRecord(staged);
            if (record == null || record.path == null
                || !CaptureRecord.isSamePath(record.path, imagePath.toString())) {
                throw new IOException("An image recovery record names a different image");
            }
        }
        return RecycleBin.createEditChange("examples",
            LOCK, file, imagePath, this::findByPath, this::removeIds, this::addIds,
            line -> parseRecord(line) != null,
            r -> JsonFiles.readStringField(r, "id"), expected, currentContent, stagedContent);
    }

    /**
     * Returns the raw row text rather than parsed records, so callers can compare or remove rows
     * by exact string.
     */
    public List<String> findByPath(Path imagePath) {
        List<String> result = new ArrayList<>();
        synchronized (LOCK) {
            for (String line : JsonFiles.readLines(file)) {
                ExampleRecord example = parseRecord(line);
                // A null imagePath matches nothing, so the result is then empty.
                if (example != null && pathMatches(example.path, imagePath)) {
                    result.add(line);
                }
            }
        }
        return result;
    }

    public boolean removeIds(List<String> ids) {
        synchronized (LOCK) {
            List<String> current = readLines();
            if (current == null) return false;
            List<String> rows = new ArrayList<>(current);
            for (String id : ids) {
                // Each entry must equal a whole stored non-blank row; the first one not found
                // returns false before anything is written.
                if (!rows.remove(id)) return false;
            }
            return JsonFiles.writeLines(file, rows, "examples");
        }
    }

    public boolean addIds(List<String> ids) {
        synchronized (LOCK) {
            List<String> current = readLines();
            if (current == null) return false;
            List<String> rows = new ArrayList<>(current);
            for (String id : ids) {
                // Entries already present as identical row text are not added again, and new ones
                // go at the end in list order.
                if (!rows.contains(id)) {
                    rows.add(id);
                }
            }
            return JsonFiles.writeLines(file, rows, "examples");
        }
    }

    public static String toLine(ExampleRecord record) {
        return toJson(record);
    }

    private static boolean pathMatches(String recorded, Path actual) {
        return actual != null && CaptureRecord.isSamePath(recorded, actual.toString());
    }

    public List<String> getTopTags() {
        Map<String, Integer> frequency = new HashMap<>();
        Map<String, String> firstSeen = new HashMap<>();
        for (ExampleRecord record : getAll()) {
            for (String tag : record.tags) {
                // Tags are counted case-insensitively, but the spelling first met in file order is
                // the one returned.
                String key = tag.toLowerCase(Locale.ROOT);
                frequency.merge(key, 1, Integer::sum);
                firstSeen.putIfAbsent(key, tag);
            }
        }
        List<String> keys = new ArrayList<>(frequency.keySet());
        // Most frequent first, with ties ordered by the lower-cased text; for example, Breakout,
        // breakout and Trend give [Breakout, Trend].
        Collections.sort(keys, (left, right) -> {
            int byCount = Integer.compare(frequency.get(right), frequency.get(left));
            return byCount != 0 ? byCount : left.compareTo(right);
        });
        List<String> result = new ArrayList<>();
        for (String key : keys) {
            result.add(firstSeen.get(key));
        }
        return result;
    }

    public static List<String> parseTags(String input) {
        return normalizeTags(input == null ? Collections.emptyList()
            : Arrays.asList(input.split(",")));
    }

    static List<String> normalizeTags(List<String> rawTags) {
        List<String> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        if (rawTags == null) return result;
        for (String raw : rawTags) {
            // Runs of carriage returns, newlines and tabs become one space; for example, "
            // Foo\tBar " becomes "Foo Bar".
            String text = raw == null ? "" : raw.replaceAll("[\\r\\n\\t]+", " ").trim();
            if (text.length() > MAX_TAG_LENGTH) {
                // For example, a 30-character tag keeps its first 24 characters, and it drops to
                // 23 if the 24th is a space.
                text = text.substring(0, MAX_TAG_LENGTH).trim();
            }
            // Empty tags are dropped, and case-insensitive duplicates after the first are dropped
            // too, so "foo bar" after "Foo Bar" is not kept.
            if (!text.isEmpty() && seen.add(text.toLowerCase(Locale.ROOT))) {
                result.add(text);
            }
        }
        return result;
    }

    static String toJson(ExampleRecord record) {
        // The field order here defines the canonical row; changing it makes existing rows fail the
        // canonical checks used by relocation.
        StringBuilder json = new StringBuilder("{");
        json.append("\"id\":").append(JsonFiles.quote(record.id));
        json.append(",\"path\":").append(JsonFiles.quote(record.path));
        json.append(",\"capturedAtMs\":").append(record.capturedAtMs);
        json.append(",\"instrument\":").append(JsonFiles.quote(record.instrument));
        json.append(",\"categories\":").append(JsonFiles.toJsonArray(record.categories));
        json.append(",\"setup\":").append(JsonFiles.quote(record.setup));
        json.append(",\"tags\":").append(JsonFiles.toJsonArray(record.tags));
        json.append(",\"description\":").append(JsonFiles.quote(record.description));
        return json.append("}").toString();
    }

    static ExampleRecord parseRecord(String line) {
        String id = JsonFiles.readStringField(line, "id");
        String path = JsonFiles.readStringField(line, "path");
        // A row with no id or path, or an empty one, is treated as unreadable everywhere it is
        // parsed.
        if (id == null || id.isEmpty() || path == null || path.isEmpty()) return null;
        long captured = 0L;
        try {
            // Any failure here, including a null raw field, leaves the capture time at zero.
            captured = Long.parseLong(JsonFiles.readRawField(line, "capturedAtMs"));
        } catch (Throwable ignored) {
            // A missing or malformed timestamp falls back to zero.
        }
        // The constructor normalizes tags and setup, so a row with duplicate tags or a blank setup
        // parses but is not canonical.
        return new ExampleRecord(id, path, captured,
            JsonFiles.readStringField(line, "instrument"),
            JsonFiles.readStringArray(line, "categories"),
            JsonFiles.readStringField(line, "setup"),
            JsonFiles.readStringArray(line, "tags"),
            JsonFiles.readStringField(line, "description"));
    }

    public static final class ExampleRecord {
        public final String id;
        public final String path;
        public final long capturedAtMs;
        public final String instrument;
        public final List<String> categories;
        public final String setup;
        public final List<String> tags;
        public final String description;

        public ExampleRecord(String id, String imagePath, long capturedAtMs,
                             String instrument, List<String> categories,
                             String setupType, List<String> tags, String description) {
            this.id = id;
            this.path = imagePath;
            this.capturedAtMs = capturedAtMs;
            this.instrument = instrument;
            // Categories are copied into an unmodifiable list, so later changes to the caller's
            // list do not reach the record; null becomes an empty list.
            this.categories = Collections.unmodifiableList(new ArrayList<>(
                categories == null ? Collections.emptyList() : categories));
            // A blank setup becomes null and other values are trimmed; toJson then writes whatever
            // JsonFiles.quote makes of null.
            this.setup = blankToNull(setupType);
            this.tags = Collections.unmodifiableList(normalizeTags(tags));
            // A null description becomes an empty string.
            this.description = description == null ? "" : description;
        }

        public ExampleRecord copyWith(List<String> newCategories, String newSetupType,
                                      List<String> newTags, String newDescription) {
            return new ExampleRecord(id, path, capturedAtMs, instrument,
                newCategories, newSetupType, newTags, newDescription);
        }
    }

    private static String blankToNull(String value) {
        // Trims the value and returns null when nothing but whitespace is left.
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    private List<String> readLines() {
        try {
            // The file is checked without following links: a missing file means no rows, while a
            // link or any non-regular file gives null, which callers treat as failure.
            if (Files.notExists(file, LinkOption.NOFOLLOW_LINKS)) return Collections.emptyList();
            if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
                || Files.isSymbolicLink(file)) return null;
            List<String> lines = new ArrayList<>();
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty()) lines.add(line);
            }
            return lines;
        } catch (IOException e) {
            return null;
        }
    }

    /** Rewrites the rows whose linked image has a relocation. */
    public RecycleBin.PendingChange syncRelocated(Map<Path, Path> relocations)
            throws IOException, NoSuchAlgorithmException {
        // Rows count as valid only if they are canonical; the relocation also gets the row
        // rewriter, the id reader, the image filter, the three-way merge and replaceIf as its
        // compare-and-set write.
        return ImageRelocation.relocate("examples", LOCK, file,
            line -> relocateLine(line, relocations),
            line -> JsonFiles.readStringField(line, "id"),
            line -> parseRecord(line) != null && toJson(parseRecord(line)).equals(line),
            line -> namesRelocatedImage(line, relocations), ExampleStore::mergeRelocated, this::replaceIf);
    }

    /** Rewrites relocated rows against the given base rows and contents. */
    public RecycleBin.PendingChange syncRelocatedWith(Map<Path, Path> relocations,
                List<String> base, String ourContent, String committedContent) throws IOException {
        // Uses the same callbacks as syncRelocated but starts from the given base rows and content
        // hashes instead of reading them itself.
        return ImageRelocation.buildRelocation("examples", LOCK, file, base,
            ourContent, committedContent, line -> relocateLine(line, relocations),
            line -> JsonFiles.readStringField(line, "id"),
            line -> parseRecord(line) != null && toJson(parseRecord(line)).equals(line),
            line -> namesRelocatedImage(line, relocations),
            ExampleStore::mergeRelocated, this::replaceIf);
    }

    private static boolean namesRelocatedImage(String line, Map<Path, Path> relocations) {
        ExampleRecord record = parseRecord(line);
        // An unreadable row throws here instead of being skipped, so one bad row stops the
        // relocation.
        if (record == null) {
            throw new IllegalStateException("An example image reference could not be read");
        }
        for (Map.Entry<Path, Path> relocation : relocations.entrySet()) {
            // Matching either the old or the new path means rows that were already moved are still
            // selected.
            if (CaptureRecord.isSamePath(record.path, relocation.getKey().toString())
                    || CaptureRecord.isSamePath(record.path, relocation.getValue().toString())) {
                return true;
            }
        }
        return false;
    }

    private static String mergeRelocated(
            String current, String expected, String target) {
        ExampleRecord currentRecord = parseRecord(current);
        ExampleRecord expectedRecord = parseRecord(expected);
        ExampleRecord targetRecord = parseRecord(target);
        // The id and capturedAtMs must agree across the current, expected and target rows, and the
        // current row must be in canonical form, or the merge throws.
        if (currentRecord == null || expectedRecord == null || targetRecord == null
                || !toJson(currentRecord).equals(current)
                || !currentRecord.id.equals(expectedRecord.id)
                || !currentRecord.id.equals(targetRecord.id)
                || currentRecord.capturedAtMs != expectedRecord.capturedAtMs
                || expectedRecord.capturedAtMs != targetRecord.capturedAtMs) {
            throw new IllegalStateException("The example image identity changed");
        }
        // The current path already equals the target path, so the row is already relocated and
        // the current version is kept.
        if (CaptureRecord.isSamePath(currentRecord.path, targetRecord.path)) return current;
        // Otherwise the current row must still name the expected path, or the merge throws.
        if (!CaptureRecord.isSamePath(currentRecord.path, expectedRecord.path)) {
            throw new IllegalStateException("The example now names another image");
        }
        // Keeps the current metadata but writes the target row's path.
        return toJson(new ExampleRecord(currentRecord.id, targetRecord.path, currentRecord.capturedAtMs,
            currentRecord.instrument, currentRecord.categories, currentRecord.setup, currentRecord.tags,
            currentRecord.description));
    }

    /** Moves the record to the target of the first relocation whose source it names; other records stay unchanged. */
    private static String relocateLine(String line, Map<Path, Path> relocations) {
        ExampleRecord record = parseRecord(line);
        // A non-canonical row would be rewritten into different text on output, so it is rejected
        // instead of being changed.
        if (record == null || !toJson(record).equals(line)) {
            throw new IllegalStateException("An example cannot be safely relocated");
        }
        // The map's iteration order decides which relocation applies when several sources match
        // the same path.
        for (Map.Entry<Path, Path> relocation : relocations.entrySet()) {
            if (CaptureRecord.isSamePath(record.path, relocation.getKey().toString())) {
                return toJson(new ExampleRecord(record.id,
                    relocation.getValue().toString(), record.capturedAtMs, record.instrument,
                    record.categories, record.setup, record.tags, record.description));
            }
        }
        // Rows that name no source path come back as the same text, so the caller can see that
        // they are unchanged.
        return line;
    }

}

/*
 * Reads only the tail of pipper.log in one directory and reduces it to counts of six fixed event
 * lines; no log text is carried forward. scan() first checks the calling thread and the path: it
 * must not run on the Swing event thread, no ancestor may be a symbolic link, and the log must be
 * a regular file. It then seeks to the last sourceCap bytes and matches each timestamped line
 * exactly against KNOWN_EVENTS, counting hits per ordinal. The non-zero counts become
 * "PIP-L00n=count" lines in a ScanResult, which can render them as a report or JSON and check its
 * own shape.
 */
package com.calnera.bookmap.pipper.support;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.Channels;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import javax.swing.SwingUtilities;

/**
 * Collects one bounded, sanitized summary from Pipper's current diagnostic log.
 * Raw log text never leaves this class: the only values copied forward are
 * fixed allowlisted event ordinals.
 */
public final class DiagnosticLogScanner {

    /**
     * Upper bound for the rendered content and for outputCap; isWellFormed also rejects content
     * larger than this.
     */
    public static final int MAX_OUTPUT_BYTES = 96 * 1024;
    /**
     * 32 MiB, the largest and default number of trailing bytes read from the log.
     */
    private static final long DEFAULT_SOURCE_CAP = 32L * 1024L * 1024L;

    /**
     * Position in this array plus one is the ordinal written as PIP-L00n, so entries may only be
     * appended; reordering changes the meaning of existing ordinals, and isWellFormed reads the
     * ordinal as a single digit.
     */
    private static final String[] KNOWN_EVENTS = new String[] {
            "standardLogging=true (user toggled)",
            "standardLogging=false (user toggled)",
            "perfLogging=true (user toggled)",
            "perfLogging=false (user toggled)",
            "layer chain ready -> registering painter",
            "getActionsContainer -> registering Pipper actions"
    };

    private final Path logDirectory;
    private final int outputCap;
    private final long sourceCap;

    /**
     * Uses the 32 MiB default source cap, so outputCap must lie between 512 and MAX_OUTPUT_BYTES.
     */
    public DiagnosticLogScanner(Path logDirectory, int outputCap) {
        this(logDirectory, outputCap, DEFAULT_SOURCE_CAP);
    }

    /** Variant with an explicit cap on how many trailing source bytes are read. */
    DiagnosticLogScanner(Path logDirectory, int outputCap, long sourceCap) {
        // Normalized once here, so the parent comparison in scan() works on an absolute, dot-free
        // path.
        this.logDirectory = logDirectory.toAbsolutePath().normalize();
        if (outputCap < 512 || outputCap > MAX_OUTPUT_BYTES) {
            throw new IllegalArgumentException("diagnostic log cap");
        }
        // sourceCap is never smaller than outputCap and never above the 32 MiB default; for
        // example, outputCap 4096 with sourceCap 1024 is rejected.
        if (sourceCap < outputCap || sourceCap > DEFAULT_SOURCE_CAP) {
            throw new IllegalArgumentException("diagnostic source cap");
        }
        this.outputCap = outputCap;
        this.sourceCap = sourceCap;
    }

    public ScanResult scan() throws IOException {
        throwIfInterrupted();
        // Collection does blocking file I/O, so calling it from the event dispatch thread is
        // refused outright rather than blocking the UI.
        if (SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("diagnostic collection on EDT");
        }
        // Walks every ancestor up to the root, so a link anywhere in the chain fails the scan with
        // an IOException instead of being followed.
        rejectSymlinkAncestors(logDirectory);
        // A missing directory, or one that is itself a link, is not an error: the caller gets an
        // empty result with zero files scanned.
        if (!Files.isDirectory(logDirectory, LinkOption.NOFOLLOW_LINKS)
                || Files.isSymbolicLink(logDirectory)) {
            return ScanResult.empty();
        }
        Path current = logDirectory.resolve("pipper.log").normalize();
        // Guards that the resolved name stays a direct child of the log directory after
        // normalization.
        if (!current.getParent().equals(logDirectory)) {
            throw new IOException("diagnostic path");
        }
        if (!Files.exists(current, LinkOption.NOFOLLOW_LINKS)) {
            return ScanResult.empty();
        }

        // Rejects a symbolic link or non-regular file at pipper.log before any bytes are opened.
        requireRegularLog(current);
        // One counter per KNOWN_EVENTS entry, indexed by eventIndex.
        int[] counts = new int[KNOWN_EVENTS.length];
        int ignoredLines = 0;
        // Flags that older content was skipped; for a 40 MiB log with the default cap this is
        // true.
        boolean truncated = Files.size(current) > sourceCap;
        long start;
        try (SeekableByteChannel channel = Files.newByteChannel(
                current, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
            // Seeks to the last sourceCap bytes: for 40 MiB of log and a 32 MiB cap, start is 8
            // MiB; a file under the cap starts at 0 and is read whole.
            start = Math.max(0L, channel.size() - sourceCap);
            channel.position(start);
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(Channels.newInputStream(channel), StandardCharsets.UTF_8))) {
                if (start > 0L) {
                    // The first line after a mid-file seek is partial; skip it.
                    reader.readLine();
                    ignoredLines++;
                }
                String line;
                while ((line = reader.readLine()) != null) {
                    throwIfInterrupted();
                    // Lines that are not an exact allowlisted event add only to ignoredLines,
                    // which the result reports as redactions.
                    int ordinal = eventIndex(line);
                    if (ordinal < 0) {
                        // Never copy message bodies or user text; count only the omission.
                        ignoredLines++;
                    } else if (counts[ordinal] < Integer.MAX_VALUE) {
                        counts[ordinal]++;
                    } else {
                        // Once a counter reaches Integer.MAX_VALUE, further hits are dropped and
                        // only flagged through truncated, so the count never wraps negative.
                        truncated = true;
                    }
                }
            }
        }

        StringBuilder content = new StringBuilder();
        int activeEvents = 0;
        // Emits ordinals in ascending order and skips zeros; counts {0,3,0,0,1,0} give
        // "PIP-L002=3\nPIP-L005=1\n", two events and 22 bytes.
        for (int index = 0; index < counts.length; index++) {
            if (counts[index] == 0) {
                continue;
            }
            activeEvents++;
            content.append("PIP-L00")
                    .append(index + 1)
                    .append('=')
                    .append(counts[index])
                    .append('\n');
        }
        byte[] bytes = content.toString().getBytes(StandardCharsets.UTF_8);
        // If the UTF-8 size exceeds outputCap, all content is dropped and the result is marked
        // truncated, keeping the ignored-line count.
        if (bytes.length > outputCap) {
            return new ScanResult(1, 0, 0, true, ignoredLines, "");
        }
        // filesScanned is 1 because only pipper.log is ever read here.
        return new ScanResult(1, activeEvents, bytes.length, truncated, ignoredLines,
                content.toString());
    }

    private static void throwIfInterrupted() throws IOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new IOException("diagnostic collection interrupted");
        }
    }

    /**
     * Returns the KNOWN_EVENTS index of a line whose text after the timestamp equals an entry
     * exactly, or -1; a trailing space or a different case makes it -1.
     */
    private static int eventIndex(String line) {
        if (!isTimestampPrefixed(line)) {
            return -1;
        }
        // Offset 25 skips the 23-character timestamp and the two spaces checked by
        // isTimestampPrefixed.
        String event = line.substring(25);
        for (int index = 0; index < KNOWN_EVENTS.length; index++) {
            if (KNOWN_EVENTS[index].equals(event)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Accepts only the layout "dddd-dd-dd dd:dd:dd.ddd" followed by two spaces, where each d is an
     * ASCII digit; lines shorter than 25 characters fail first, so the later charAt calls stay in
     * range.
     */
    private static boolean isTimestampPrefixed(String line) {
        if (line.length() < 25 || line.charAt(4) != '-' || line.charAt(7) != '-'
                || line.charAt(10) != ' ' || line.charAt(13) != ':'
                || line.charAt(16) != ':' || line.charAt(19) != '.'
                || line.charAt(23) != ' ' || line.charAt(24) != ' ') {
            return false;
        }
        // The separator positions were checked above, so this loop only requires digits at the
        // remaining 17 of the first 23 positions.
        for (int index = 0; index < 23; index++) {
            if (index == 4 || index == 7 || index == 10 || index == 13
                    || index == 16 || index == 19) {
                continue;
            }
            char character = line.charAt(index);
            if (character < '0' || character > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks the path with links not followed; components that do not exist are skipped rather
     * than rejected.
     */
    private static void rejectSymlinkAncestors(Path directory) throws IOException {
        Path current = directory;
        while (current != null) {
            if (Files.exists(current, LinkOption.NOFOLLOW_LINKS)
                    && Files.isSymbolicLink(current)) {
                throw new IOException("symlink log ancestor");
            }
            current = current.getParent();
        }
    }

    private static void requireRegularLog(Path path) throws IOException {
        if (Files.isSymbolicLink(path)
                || !Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("unsafe diagnostic log");
        }
    }

    /**
     * Value object whose fields mirror what scan() computed; redactions is the count of omitted
     * source lines, including a skipped partial first line.
     */
    public static final class ScanResult {
        private final int filesScanned;
        private final int eventCount;
        private final int bytesIncluded;
        private final boolean truncated;
        private final int redactions;
        private final String content;

        ScanResult(int filesScanned, int eventCount, int bytesIncluded, boolean truncated,
                   int redactions, String content) {
            this.filesScanned = filesScanned;
            this.eventCount = eventCount;
            this.bytesIncluded = bytesIncluded;
            this.truncated = truncated;
            this.redactions = redactions;
            // A null content becomes the empty string, so the report, JSON and shape check never
            // see null.
            this.content = content == null ? "" : content;
        }

        static ScanResult empty() {
            return new ScanResult(0, 0, 0, false, 0, "");
        }

        public int getFilesScanned() {
            return filesScanned;
        }

        public int getEventCount() {
            return eventCount;
        }

        public int getBytesIncluded() {
            return bytesIncluded;
        }

        public boolean isTruncated() {
            return truncated;
        }

        public int getRedactions() {
            return redactions;
        }

        public String getContent() {
            return content;
        }

        /**
         * Human-readable text; an empty content gets a fixed sentence in place of the ordinal
         * lines.
         */
        public String toReport() {
            StringBuilder builder = new StringBuilder();
            builder.append("Ordinal-only Pipper diagnostic event counts\n")
                    .append("Files scanned: ").append(filesScanned).append('\n')
                    .append("Event ordinals included: ").append(eventCount).append('\n')
                    .append("Bytes included: ").append(bytesIncluded).append('\n')
                    .append("Source lines omitted: ").append(redactions).append('\n')
                    .append("Truncated: ").append(truncated);
            if (content.isEmpty()) {
                builder.append("\n\nNo allowlisted Pipper diagnostic events were found.");
            } else {
                builder.append("\n\n").append(content);
            }
            return builder.toString();
        }

        /**
         * Uses the key linesIncluded for eventCount; content passes through SupportJson.escape so
         * its newlines fit inside the JSON string.
         */
        String toJson() {
            StringBuilder json = new StringBuilder();
            json.append("{\"scope\":\"pipper-only\"")
                    .append(",\"filesScanned\":").append(filesScanned)
                    .append(",\"linesIncluded\":").append(eventCount)
                    .append(",\"bytesIncluded\":").append(bytesIncluded)
                    .append(",\"truncated\":").append(truncated)
                    .append(",\"redactions\":").append(redactions)
                    .append(",\"content\":\"")
                    .append(SupportJson.escape(content))
                    .append("\"}");
            return json.toString();
        }

        /**
         * Rechecks that the fields agree with the exact format scan() produces, so a result built
         * any other way can be refused.
         */
        boolean isWellFormed() {
            if (filesScanned < 0 || filesScanned > 1 || eventCount < 0
                    || bytesIncluded < 0 || redactions < 0) {
                return false;
            }
            // The declared byte count must equal the UTF-8 length of content, for example 22 for
            // the two-line example above.
            int actualBytes = content.getBytes(StandardCharsets.UTF_8).length;
            if (actualBytes != bytesIncluded || actualBytes > DiagnosticLogScanner.MAX_OUTPUT_BYTES) {
                return false;
            }
            if (content.isEmpty()) {
                return eventCount == 0 && bytesIncluded == 0;
            }
            // Every line scan() writes ends with "\n", so content must end with one and contain no
            // carriage returns.
            if (!content.endsWith("\n") || content.indexOf('\r') >= 0) {
                return false;
            }
            String body = content.substring(0, content.length() - 1);
            // A limit of -1 keeps empty segments, so a blank line inside the body shows up as a
            // line that fails the format checks.
            String[] lines = body.split("\n", -1);
            if (lines.length != eventCount) {
                return false;
            }
            // Ordinals must strictly increase, which rules out duplicates and any order other than
            // the ascending one scan() writes.
            int previousOrdinal = 0;
            for (String line : lines) {
                if (line.length() < 10 || !line.startsWith("PIP-L00")
                        || line.charAt(8) != '=') {
                    return false;
                }
                // The ordinal is the single character after "PIP-L00" and must lie between 1 and
                // the number of known events.
                int ordinal = line.charAt(7) - '0';
                if (ordinal < 1 || ordinal > DiagnosticLogScanner.KNOWN_EVENTS.length
                        || ordinal <= previousOrdinal) {
                    return false;
                }
                String count = line.substring(9);
                // Counts must be plain decimals without a leading zero; parseInt then rejects
                // values beyond the int range, such as 2147483648.
                if (count.isEmpty() || count.charAt(0) == '0') {
                    return false;
                }
                for (int index = 0; index < count.length(); index++) {
                    char character = count.charAt(index);
                    if (character < '0' || character > '9') {
                        return false;
                    }
                }
                try {
                    if (Integer.parseInt(count) <= 0) {
                        return false;
                    }
                } catch (NumberFormatException ex) {
                    return false;
                }
                previousOrdinal = ordinal;
            }
            return true;
        }
    }
}

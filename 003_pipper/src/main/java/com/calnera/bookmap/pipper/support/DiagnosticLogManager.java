package com.calnera.bookmap.pipper.support;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Owns user-initiated operations on Pipper's local diagnostic files.
 *
 * <p><b>This is deliberately an allowlist, not a recursive file manager.</b>
 * The manager operates only on the exact {@code ~/.pipper/pipper.log} active
 * file and its exact {@code pipper.log.1} rotation. "Start fresh" archives those
 * files into a newly created child beneath {@code diagnostic-archives}; it never
 * touches settings, drawings, license state, update cache, or Trade Log data.</p>
 *
 * <p><b>Privacy boundary.</b> The summary reads bounded text only to count
 * allowlisted severity classes and canonical fixed ordinals. Raw log lines are
 * discarded; the summary model cannot represent them.</p>
 *
 * <p>Methods do file I/O. Archiving runs while holding the supplied lock and
 * re-checks both logging predicates there.</p>
 */
public final class DiagnosticLogManager {

    /** Maximum signatures rendered into a deliberately small copy payload. */
    private static final int MAX_SIGNATURES = 4;
    /** Maximum text inspected from any one line before classification. */
    private static final int MAX_LINE_LENGTH = 16 * 1024;
    /**
     * Millisecond stamp plus eight random hex characters keeps archive folder names distinct even
     * for two resets in the same millisecond.
     */
    private static final DateTimeFormatter ARCHIVE_STAMP_FORMAT =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS", Locale.ROOT);

    /**
     * Both paths are kept absolute and normalized so verifyPaths can compare them with equals
     * against the expected location.
     */
    private final Path logDirectory;
    private final Path logFile;
    private final Object lock;
    private final BooleanSupplier loggingEnabled;
    private final BooleanSupplier loggerActive;

    /** All dependencies are mandatory; the paths must be the expected ~/.pipper locations. */
    public DiagnosticLogManager(Path logDirectory, Path logFile, Object lock,
            BooleanSupplier loggingEnabled, BooleanSupplier loggerActive) {
        if (logDirectory == null || logFile == null || lock == null
                || loggingEnabled == null || loggerActive == null) {
            throw new IllegalArgumentException("Diagnostic dependencies are required");
        }
        // Normalizing first means a path such as ~/.pipper/./pipper.log still matches the expected
        // location.
        this.logDirectory = logDirectory.toAbsolutePath().normalize();
        this.logFile = logFile.toAbsolutePath().normalize();
        this.lock = lock;
        this.loggingEnabled = loggingEnabled;
        this.loggerActive = loggerActive;
        // Any other location fails here with IllegalArgumentException, so a manager never exists
        // for a foreign path.
        verifyPaths();
    }

    public Path getLogFile() {
        return logFile;
    }

    public Path getLogDirectory() {
        return logDirectory;
    }

    /** Opens the log directory with the default file-manager handler. Failure is
     * reported to the caller instead of silently pretending the action worked. */
    public void openLogFolder() throws IOException {
        // user.home is re-read on every call, so a changed system property makes each action
        // refuse rather than act elsewhere.
        verifyPaths();
        // Created on demand so the folder can be opened before anything has been logged; the
        // symlink check runs after creation.
        Files.createDirectories(logDirectory);
        rejectSymlink(logDirectory);
        // Headless or unsupported desktops raise IOException so the caller can report the failure.
        if (!Desktop.isDesktopSupported()
                || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
            throw new IOException("Desktop folder opening is unavailable");
        }
        Desktop.getDesktop().open(logDirectory.toFile());
    }

    /**
     * Archives exactly the current active log and the exact first rotation into
     * a fresh timestamped child, then creates a new empty active log. The caller
     * must already have both diagnostic channels disabled. The rename/recreation
     * happens under the supplied lock; rollback is attempted if a
     * filesystem error occurs after a partial archive step.
     *
     * @return the newly-created archive directory and number of moved entries
     * @throws IOException diagnostics are still enabled/active or a filesystem
     *     operation failed
     */
    public DiagnosticArchive archiveAndReset() throws IOException {
        // Fails fast on the enabled switch without waiting. The wait happens before taking the
        // lock, so the lock is not held for up to two seconds.
        verifyPaths();
        if (loggingEnabled.getAsBoolean()) {
            throw new IOException("Turn both logging switches off first");
        }
        awaitLoggerStop();
        synchronized (lock) {
            verifyPaths();
            // Re-checked under the lock because either predicate may have changed between the wait
            // and acquiring it.
            if (loggingEnabled.getAsBoolean() || loggerActive.getAsBoolean()) {
                throw new IOException("Diagnostic logging has not stopped yet");
            }
            Files.createDirectories(logDirectory);
            rejectSymlink(logDirectory);
            // The fixed folder name must resolve to a direct child of the log directory after
            // normalization.
            Path archivesDirectory = logDirectory.resolve("diagnostic-archives").normalize();
            requireChildOf(logDirectory, archivesDirectory);
            Files.createDirectories(archivesDirectory);
            rejectSymlink(archivesDirectory);

            Path archiveDirectory = archivesDirectory.resolve(
                    ARCHIVE_STAMP_FORMAT.format(LocalDateTime.now()) + "-"
                            + UUID.randomUUID().toString().substring(0, 8))
                    .normalize();
            requireChildOf(archivesDirectory, archiveDirectory);
            // createDirectory, not createDirectories, fails if the folder exists, so an archive is
            // never merged into an older one.
            Files.createDirectory(archiveDirectory);
            // Records only completed moves, in order, so rollback touches nothing that did not
            // actually move.
            List<MovedLogFile> moved = new ArrayList<>();
            try {
                // Missing files are skipped, so the reported entry count is 0, 1 or 2.
                moveIfPresent(logFile, archiveDirectory.resolve("pipper.log"), moved);
                moveIfPresent(rotatedLogFile(), archiveDirectory.resolve("pipper.log.1"), moved);

                // The empty log is created inside the archive folder first and then moved into
                // place, so pipper.log only ever appears as a complete empty file.
                Path replacement = archiveDirectory.resolve(".new-pipper-log");
                Files.createFile(replacement);
                moveFile(replacement, logFile);
                // The count covers moved log files only, not the new empty log.
                return new DiagnosticArchive(archiveDirectory, moved.size());
            } catch (IOException ex) {
                // Undo runs in reverse order, moving each archived file back to its original name.
                for (int index = moved.size() - 1; index >= 0; index--) {
                    MovedLogFile file = moved.get(index);
                    try {
                        moveFile(file.target, file.source);
                    } catch (IOException ignored) {
                        // Preserve the original filesystem failure at the caller.
                    }
                }
                throw ex;
            }
        }
    }

    /**
     * Streams the active file and first rotation (oldest first) and emits only
     * total counts, allowlisted severity counts, and a few stable problem
     * signatures. User-controlled log text is ignored entirely.
     */
    public DiagnosticSummary summarize() throws IOException {
        verifyPaths();
        long lines = 0;
        long errors = 0;
        long warnings = 0;
        // Insertion order keeps signatures in the order each one first appears, reading the
        // rotation before the active file.
        LinkedHashMap<String, Long> counts = new LinkedHashMap<>();

        Path[] inputs = new Path[] {rotatedLogFile(), logFile};
        for (Path input : inputs) {
            // Absent inputs are skipped, so with neither file present the result is an all-zero
            // summary.
            if (!Files.isRegularFile(input)) {
                continue;
            }
            // A symlinked input aborts the whole summary with IOException rather than skipping
            // that file.
            rejectSymlink(input);
            try (BufferedReader reader = Files.newBufferedReader(input, StandardCharsets.UTF_8)) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Every line is counted, including those later cut to the length limit.
                    lines++;
                    // Only the first 16,384 characters are classified; a keyword past that point
                    // is not seen.
                    String bounded = line.length() > MAX_LINE_LENGTH
                            ? line.substring(0, MAX_LINE_LENGTH)
                            : line;
                    LogSeverity severity = classifySeverity(bounded);
                    // Each line counts once. Error keywords are checked first, so "[WARN] request
                    // FAILED" counts as an error.
                    if (severity == LogSeverity.ERROR) {
                        errors++;
                    } else if (severity == LogSeverity.WARNING) {
                        warnings++;
                    }
                    // Only error lines get a signature, so signature counts sum to errors, which
                    // DiagnosticSummary requires.
                    if (severity == LogSeverity.ERROR) {
                        String signature = signatureFor(severity, bounded);
                        counts.put(signature, counts.getOrDefault(signature, 0L) + 1L);
                    }
                }
            }
        }

        // signatureFor yields one of four fixed ids, so this list never exceeds MAX_SIGNATURES.
        List<EventSignature> signatures = new ArrayList<>();
        for (Map.Entry<String, Long> entry : counts.entrySet()) {
            signatures.add(new EventSignature(entry.getKey(), entry.getValue()));
        }
        return new DiagnosticSummary(lines, errors, warnings, signatures);
    }

    /** Gives a logger that is still finishing up to two seconds to stop.
     * If logging is switched back on mid-wait, fail rather than archive. */
    private void awaitLoggerStop() throws IOException {
        // Two-second deadline polled every 25 ms, roughly 80 checks. nanoTime is used because it
        // does not jump with wall-clock changes.
        long deadline = System.nanoTime() + 2_000_000_000L;
        while (loggerActive.getAsBoolean() && System.nanoTime() < deadline) {
            if (loggingEnabled.getAsBoolean()) {
                throw new IOException("Turn both logging switches off first");
            }
            try {
                Thread.sleep(25L);
            } catch (InterruptedException ex) {
                // Restores the interrupt flag before converting the interruption into an
                // IOException.
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while waiting for diagnostic logging", ex);
            }
        }
        // Checked once more after the deadline so a logger still running fails the call.
        if (loggerActive.getAsBoolean()) {
            throw new IOException("Diagnostic logging is still finishing; try again");
        }
    }

    private Path rotatedLogFile() {
        return logFile.resolveSibling("pipper.log.1");
    }

    private void verifyPaths() {
        Path expectedDirectory = Path.of(System.getProperty("user.home"), ".pipper")
                .toAbsolutePath()
                .normalize();
        Path expectedLogFile = expectedDirectory.resolve("pipper.log").normalize();
        if (!logDirectory.equals(expectedDirectory) || !logFile.equals(expectedLogFile)) {
            throw new IllegalArgumentException("Refusing an unexpected diagnostic path");
        }
    }

    private static void requireChildOf(Path parent, Path child) throws IOException {
        // The child must be a direct child of the expected parent, not only a
        // descendant with the same expected prefix.
        if (!child.getParent().equals(parent) || !child.startsWith(parent)) {
            throw new IOException("Refusing an unexpected diagnostic path");
        }
    }

    private static void rejectSymlink(Path path) throws IOException {
        if (Files.isSymbolicLink(path)) {
            throw new IOException("Refusing a symbolic-link diagnostic path");
        }
    }

    private static void moveIfPresent(Path source, Path target, List<MovedLogFile> moved)
            throws IOException {
        if (!Files.exists(source)) {
            return;
        }
        rejectSymlink(source);
        moveFile(source, target);
        moved.add(new MovedLogFile(source, target));
    }

    private static void moveFile(Path source, Path target) throws IOException {
        try {
            // The fallback move has no REPLACE_EXISTING, so an existing target makes it fail
            // instead of overwriting.
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ex) {
            Files.move(source, target);
        }
    }

    private static LogSeverity classifySeverity(String line) {
        // Locale.ROOT keeps uppercasing independent of the default locale. Matching is by
        // substring, so "FAILED" anywhere in the line counts, while " ERROR " needs a space on
        // each side.
        String upper = line.toUpperCase(Locale.ROOT);
        if (upper.contains("[ERROR]") || upper.contains(" ERROR ")
                || upper.contains("EXCEPTION") || upper.contains("FAILED")
                || upper.contains("FAILURE") || upper.contains("THROWABLE")) {
            return LogSeverity.ERROR;
        }
        if (upper.contains("[WARN]") || upper.contains(" WARNING ")
                || upper.contains("WARN:") || upper.contains("CAUTION")) {
            return LogSeverity.WARNING;
        }
        return LogSeverity.NONE;
    }

    private static String signatureFor(LogSeverity severity, String line) {
        String upper = line.toUpperCase(Locale.ROOT);
        // Groups are tested in order and the first match wins: a line with both "HTTP" and "FILE"
        // maps to PIP-E002.
        if (containsAny(upper, "JOURNAL", "SETTINGS", "FILE", "STORAGE", "DIRECTORY", "PATH")) {
            return "PIP-E002";
        }
        if (containsAny(upper, "HTTP", "SOCKET", "NETWORK", "TIMEOUT", "UPDATE", "LICENSE")) {
            return "PIP-E003";
        }
        if (containsAny(upper, "PAINT", "RENDER", "PERF", "SCREEN", "CAPTURE", "AOT", "WINDOW")) {
            return "PIP-E004";
        }
        return "PIP-E001";
    }

    private static boolean containsAny(String value, String... needles) {
        for (String needle : needles) {
            if (value.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    private enum LogSeverity {
        NONE,
        WARNING,
        ERROR
    }

    /**
     * Source and target of one completed move; rollback moves target back to source.
     */
    private static final class MovedLogFile {
        final Path source;
        final Path target;

        MovedLogFile(Path source, Path target) {
            this.source = source;
            this.target = target;
        }
    }

    public static final class DiagnosticArchive {
        private final Path directory;
        private final int entryCount;

        DiagnosticArchive(Path directory, int entryCount) {
            this.directory = directory;
            this.entryCount = entryCount;
        }

        public Path getDirectory() {
            return directory;
        }

        public int getEntryCount() {
            return entryCount;
        }
    }

    public static final class EventSignature {
        private final String signature;
        private final long count;

        /**
         * Ids must be 1 to 96 characters long and counts at least 1.
         */
        public EventSignature(String signature, long count) {
            if (signature == null || signature.isEmpty()
                    || signature.length() > 96 || count < 1) {
                throw new IllegalArgumentException("Invalid diagnostic signature");
            }
            this.signature = signature;
            this.count = count;
        }

        public String getSignature() {
            return signature;
        }

        public long getCount() {
            return count;
        }
    }

    public static final class DiagnosticSummary {
        private final long linesScanned;
        private final long errorLines;
        private final long warningLines;
        private final List<EventSignature> signatures;

        public DiagnosticSummary(long linesScanned, long errorLines, long warningLines,
                List<EventSignature> signatures) {
            // Errors plus warnings may not exceed lines scanned, because each line is classified
            // once.
            if (linesScanned < 0 || errorLines < 0 || warningLines < 0
                    || errorLines + warningLines > linesScanned || signatures == null
                    || signatures.size() > MAX_SIGNATURES) {
                throw new IllegalArgumentException("Invalid diagnostic totals");
            }
            long representedErrors = 0L;
            Set<String> signatureIds = new HashSet<>();
            for (EventSignature signature : signatures) {
                // Ids are restricted to PIP-E001 through PIP-E004, each at most once.
                if (signature == null || !signature.getSignature().matches("PIP-E00[1-4]")
                        || !signatureIds.add(signature.getSignature())) {
                    throw new IllegalArgumentException("Invalid diagnostic ordinal");
                }
                representedErrors += signature.getCount();
            }
            // Example: 3 error lines may be split as PIP-E002 × 2 and PIP-E003 × 1; any other
            // total is rejected.
            if (representedErrors != errorLines) {
                throw new IllegalArgumentException("Diagnostic repeats must match error lines");
            }
            this.linesScanned = linesScanned;
            this.errorLines = errorLines;
            this.warningLines = warningLines;
            // Copied into an unmodifiable list so later changes to the caller's list are not seen
            // here.
            this.signatures = java.util.Collections.unmodifiableList(new ArrayList<>(signatures));
        }

        public long getLinesScanned() {
            return linesScanned;
        }

        public long getErrorLines() {
            return errorLines;
        }

        public long getWarningLines() {
            return warningLines;
        }

        public List<EventSignature> getSignatures() {
            return signatures;
        }

        /**
         * Passes validation because zero signatures sum to zero error lines.
         */
        public static DiagnosticSummary empty() {
            return new DiagnosticSummary(0L, 0L, 0L, java.util.Collections.emptyList());
        }

        /** Only counts and fixed signature ordinals; no log text. */
        public String toText() {
            StringBuilder builder = new StringBuilder();
            builder.append("Sanitized ordinal-only diagnostic summary\n")
                    .append("Lines scanned: ").append(linesScanned).append('\n')
                    .append("Error lines: ").append(errorLines).append('\n')
                    .append("Warning lines: ").append(warningLines).append('\n')
                    .append("Unique error signatures: ").append(signatures.size());
            for (EventSignature signature : signatures) {
                builder.append('\n').append("- ").append(signature.getSignature())
                        .append(" × ").append(signature.getCount());
            }
            builder.append("\n\nNo account identifiers, symbols, prices, license keys, machine IDs, ")
                    .append("file contents, authentication headers, or raw log messages are included.");
            return builder.toString();
        }
    }
}

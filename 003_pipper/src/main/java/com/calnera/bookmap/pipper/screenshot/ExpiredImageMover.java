/*
 * Moves expired screenshots out of the configured image folders one at a time, then removes
 * folders that end up empty. moveExpired must be called on the Swing thread: it scans off the UI
 * thread inside owner.runGuarded, then hands the scan back to the Swing thread so moveFrom can
 * start. Each move's completion callback calls moveFrom with the next index, so the chain advances
 * only after the previous move reports success. After the last item, a guarded cleanup deletes
 * empty chart, configured and month folders. Exactly one final Status reaches the listener, and it
 * carries the count of empty edit placeholders left in place.
 */
package com.calnera.bookmap.pipper.screenshot;

import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

import com.calnera.bookmap.pipper.capture.ScreenshotFileNames;

final class ExpiredImageMover {

    /**
     * Result of a scan: the ordered, de-duplicated paths to move, plus the number of empty
     * ".pipper-edit" placeholder folders that were counted and left alone. The list is wrapped
     * rather than copied, so the caller passes a fresh list.
     */
    static final class ExpiredScan {
        final List<Path> paths;
        final int preexistingCount;
        ExpiredScan(List<Path> paths, int preexistingCount) {
            this.paths = Collections.unmodifiableList(paths);
            this.preexistingCount = preexistingCount;
        }
    }

    private ExpiredImageMover() {
    }

    static void moveExpired(RecycleBin owner, List<Path> folders,
            Consumer<RecycleBin.Status> listener) {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("EDT required");
        }
        // Snapshot taken on the Swing thread, so changes to the caller's list cannot reach the
        // background scan or the final cleanup.
        List<Path> configured = Collections.unmodifiableList(
                new ArrayList<>(folders));
        // scanExpired refuses to run on the UI thread, so it runs inside runGuarded. Its checked
        // exceptions are rethrown unchecked with the same message, and the error handler turns
        // them into a failed Status on the Swing thread.
        owner.runGuarded(() -> {
            try {
                ExpiredScan scan = scanExpired(configured);
                SwingUtilities.invokeLater(() -> moveFrom(owner, scan.paths,
                        configured, 0, scan.preexistingCount, listener));
            } catch (Exception scanError) {
                throw new IllegalStateException(
                        scanError.getMessage(), scanError);
            }
        }, error -> SwingUtilities.invokeLater(() -> listener.accept(
                new RecycleBin.Status(false, false, error.getMessage()))));
    }


    /**
     * Walks each root to depth 3 and queues only entries exactly two names below it whose first
     * name passes isChartFileName. For example, root/chartA/x has relative name count 2 and
     * qualifies, while root/x or root/chartA/sub/x do not. The LinkedHashSet keeps the order files
     * were first seen and drops duplicates, such as a screenshot that is also named by its edit
     * folder.
     */
    static ExpiredScan scanExpired(List<Path> configured)
            throws IOException {
        RecycleBin.ensureOffUiThread();
        LinkedHashSet<Path> expired = new LinkedHashSet<>();
        int invalidFolders = 0;
        for (Path configuredRoot : configured) {
            // toRealPath fails for a missing root, which aborts the whole scan. The comparison
            // also rejects a root whose own path or any ancestor resolves through a link.
            Path root = configuredRoot.toRealPath();
            if (Files.isSymbolicLink(configuredRoot)
                    || !root.equals(configuredRoot.toAbsolutePath().normalize())) {
                throw new IOException("An expired image folder is not safe");
            }
            int visited = 0;
            try (Stream<Path> files = Files.walk(root, 3)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    visited++;
                    // The cap counts every walked entry of this root, including the root itself.
                    // The 65,537th entry fails the whole scan rather than truncating it.
                    if (visited > 65_536) {
                        throw new IOException("The expired image folder is too large");
                    }
                    // A link anywhere within depth 3 aborts the scan for all roots, not just this
                    // entry.
                    if (Files.isSymbolicLink(file)) {
                        throw new IOException("An expired image folder contains a linked path");
                    }
                    String fileName = file.getFileName().toString();
                    Path relative = root.relativize(file);
                    boolean chartFolder = relative.getNameCount() == 2
                            && ScreenshotFileNames.isChartFileName(
                                    relative.getName(0).toString());
                    if (chartFolder && Files.isRegularFile(
                            file, LinkOption.NOFOLLOW_LINKS)
                            && ScreenshotFileNames.isScreenshotName(fileName)) {
                        expired.add(file); // A symbolic link can never satisfy the regular-file proof above.
                    } else if (chartFolder && Files.isDirectory(
                            file, LinkOption.NOFOLLOW_LINKS)
                            && fileName.endsWith(".pipper-edit")) {
                        // Strips the suffix, so "name.pipper-edit" yields "name", and the sibling
                        // "name" is then the managed image.
                        String editedName = fileName.substring(
                                0, fileName.length() - ".pipper-edit".length());
                        if (ScreenshotFileNames.isScreenshotName(editedName)) {
                            Path editedPath = file.resolveSibling(editedName);
                            // A placeholder is only counted. Any other edit folder queues its
                            // sibling image path even when that image does not exist.
                            if (isEmptyPlaceholder(file, editedPath)) {
                                invalidFolders++; // The empty edit folder is left in place.
                            } else {
                                expired.add(editedPath);
                            }
                        }
                    }
                }
            }
        }
        return new ExpiredScan(new ArrayList<>(expired), invalidFolders);
    }

    /**
     * True only when the managed name is absent (even as a dangling link) and the directory is a
     * real directory holding exactly one entry: a regular, zero-length ".lock" file. The absence
     * and the lock are checked again after the listing, so a change during the listing yields
     * false.
     */
    static boolean isEmptyPlaceholder(Path directory, Path managedName)
            throws IOException {
        if (!Files.notExists(managedName, LinkOption.NOFOLLOW_LINKS)
                || Files.isSymbolicLink(directory)
                || !Files.isDirectory(
                        directory, LinkOption.NOFOLLOW_LINKS)) {
            return false;
        }
        Path lock = directory.resolve(".lock");
        int children = 0;
        try (DirectoryStream<Path> entries =
                Files.newDirectoryStream(directory)) {
            for (Path child : entries) {
                // A second entry, any other name, or a non-regular ".lock" returns false
                // immediately.
                if (++children != 1 || !child.equals(lock)
                        || Files.isSymbolicLink(child) || !Files.isRegularFile(
                                child, LinkOption.NOFOLLOW_LINKS)) {
                    return false;
                }
            }
        }
        // children == 1 rejects an empty directory, which the loop alone would accept.
        return children == 1
                && Files.notExists(managedName, LinkOption.NOFOLLOW_LINKS)
                && !Files.isSymbolicLink(lock)
                && Files.isRegularFile(lock, LinkOption.NOFOLLOW_LINKS)
                && Files.size(lock) == 0;
    }

    /**
     * Appends a note about kept placeholders: 0 leaves the message unchanged, 1 adds "; 1
     * preexisting empty image folder kept for safe access", and 2 pluralises to "folders".
     */
    private static String withPreexistingCount(String message,
            int preexistingCount) {
        if (preexistingCount == 0) return message;
        return message + "; " + preexistingCount
                + " preexisting empty image folder"
                + (preexistingCount == 1 ? "" : "s")
                + " kept for safe access";
    }

    /**
     * Moves expired.get(index) through a RecycleBin session and chains to index + 1 from the
     * completion callback, not by looping. The chain stops at the first begin failure, failed
     * status or restored status.
     */
    private static void moveFrom(RecycleBin owner, List<Path> expired,
            List<Path> configured, int index, int preexistingCount,
            Consumer<RecycleBin.Status> listener) {
        // All items moved. Cleanup runs guarded, and both outcomes report applied = true because
        // the moves already happened.
        if (index == expired.size()) {
            owner.runGuarded(() -> {
                for (Path folder : configured) {
                    try {
                        // A NoSuchFileException skips the rest of this folder, for example when it
                        // is already gone. Any other IOException stops the cleanup and is reported
                        // as a retained-in-Recently-deleted message.
                        try (Stream<Path> contents = Files.list(folder)) {
                            // The listing is gathered into an array before any deletion, so the
                            // directory is not read while its entries are being removed.
                            for (Path chart : contents.toArray(Path[]::new)) {
                                if (Files.isDirectory(
                                        chart, LinkOption.NOFOLLOW_LINKS)
                                        && !Files.isSymbolicLink(chart)
                                        && ScreenshotFileNames.isChartFileName(
                                                chart.getFileName().toString())) {
                                    deleteIfEmpty(chart);
                                }
                            }
                        }
                        // Order matters: chart subfolders go first so the configured folder can
                        // become empty, and the month parent is tried last.
                        deleteIfEmpty(folder);
                        Path month = folder.getParent();
                        if (month != null && ScreenshotFileNames.isMonthString(
                                month.getFileName().toString())) {
                            deleteIfEmpty(month);
                        }
                    } catch (NoSuchFileException ignored) {
                    } catch (IOException error) {
                        throw new IllegalStateException(
                                error.getMessage(), error);
                    }
                }
                SwingUtilities.invokeLater(() -> listener.accept(
                        new RecycleBin.Status(true, false,
                                withPreexistingCount(expired.isEmpty()
                                        ? "No expired managed images needed moving"
                                        : expired.size()
                                        + " expired managed images moved "
                                        + "to Recently deleted",
                                        preexistingCount))));
            }, error -> SwingUtilities.invokeLater(() -> listener.accept(
                    new RecycleBin.Status(true, false,
                            withPreexistingCount(expired.size()
                                    + " expired managed images were retained in "
                                    + "Recently deleted; folder cleanup: "
                                    + error.getMessage(), preexistingCount)))));
            return;
        }
        final RecycleBin.Session operation;
        try {
            operation = owner.beginMove(expired.get(index),
                    owner.getListener());
        } catch (RuntimeException error) {
            // For example, a failure at index 3 reports "3 expired images moved; remaining images
            // retained: …" with applied = true. At index 0 applied is false.
            listener.accept(new RecycleBin.Status(
                    index > 0, false,
                    withPreexistingCount(index
                    + " expired images moved; remaining images retained: "
                    + error.getMessage(), preexistingCount)));
            return;
        }
        owner.runChange(operation, owner.getExecutor(), status -> {
            // A failure or a restore ends the chain. The status counts as applied if earlier items
            // moved or this session reported ok.
            if (!status.ok || status.restored) {
                listener.accept(new RecycleBin.Status(
                        index > 0 || status.ok, status.restored,
                        withPreexistingCount(index
                        + " earlier expired images moved; " + status.message,
                        preexistingCount)));
            } else {
                moveFrom(owner, expired, configured, index + 1,
                        preexistingCount, listener);
            }
        });
    }

    /**
     * Deletes only when empty: a non-empty directory is kept silently, while a missing path still
     * throws NoSuchFileException to the caller.
     */
    private static void deleteIfEmpty(Path directory) throws IOException {
        try {
            Files.delete(directory);
        } catch (DirectoryNotEmptyException keepFolder) {
            // Folders that still hold files are kept.
        }
    }

}

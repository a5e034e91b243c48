/*
 * Opens ImageEditStore edit sessions for a set of image paths, off the Swing event thread, and
 * holds them until close. open resolves each path to its real path and sorts by string form, then
 * opens the sessions one at a time. After opening, each path must still be a regular file at the
 * session's image path. Any failure closes the sessions already opened. close releases them in
 * reverse order, throws the first IOException and adds later ones to it as suppressed.
 */
package com.calnera.bookmap.pipper.imageedit;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.SwingUtilities;

/**
 * Holds the edit sessions for a batch of images. If acquiring any of them
 * fails, the sessions already opened are closed again.
 */
public final class ImageSaveBatch implements AutoCloseable {
    /**
     * Sessions in opening order; close walks this list backwards.
     */
    private final List<ImageEditStore.EditSession> handles = new ArrayList<>();

    private ImageSaveBatch() {
    }

    /**
     * Opens an edit session for every path in sorted order. A missing,
     * symlinked or moved image fails the whole batch.
     */
    public static ImageSaveBatch open(Collection<Path> paths) throws IOException {
        if (SwingUtilities.isEventDispatchThread()) {
            // Opening involves blocking file work, so it is refused on the event thread.
            throw new IllegalStateException("Image worker required");
        }
        // Sorting by path string gives every batch the same order, and two inputs with one real
        // path collapse into one session.
        SortedSet<Path> ordered = new TreeSet<>(Comparator.comparing(Path::toString));
        for (Path path : paths) {
            if (path == null || Files.isSymbolicLink(path)) {
                throw new IOException("The referenced image is unavailable");
            }
            // toRealPath throws IOException for a missing file, which fails the batch before any
            // session opens.
            ordered.add(path.toRealPath());
        }
        ImageSaveBatch batch = new ImageSaveBatch();
        try {
            for (Path path : ordered) {
                ImageEditStore.EditSession handle = ImageEditStore.openEditSession(path);
                // Added before the check, so a failed check still closes this session.
                batch.handles.add(handle);
                // Repeats the checks after opening to catch a file that was swapped or moved in
                // the meantime.
                if (Files.isSymbolicLink(path)
                        || !Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
                        || !path.toRealPath().equals(handle.imagePath)) {
                    throw new IOException("The referenced image moved before it could be saved");
                }
            }
            return batch;
        } catch (IOException | RuntimeException error) {
            try {
                // Cleanup errors are attached as suppressed, so the original failure is the one
                // rethrown.
                batch.close();
            } catch (IOException closeError) {
                error.addSuppressed(closeError);
            }
            throw error;
        }
    }

    @Override
    public void close() throws IOException {
        IOException primary = null;
        // Closes in reverse of opening order.
        for (int i = handles.size() - 1; i >= 0; i--) {
            try {
                handles.get(i).close();
            } catch (IOException error) {
                if (primary == null) {
                    primary = error;
                } else {
                    primary.addSuppressed(error);
                }
            }
        }
        // Cleared so a second close does nothing.
        handles.clear();
        if (primary != null) {
            throw primary;
        }
    }
}

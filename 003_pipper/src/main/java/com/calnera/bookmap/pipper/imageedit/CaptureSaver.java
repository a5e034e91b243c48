/*
 * Writes a BufferedImage as PNG to a path held under a session lease from ImageEditStore, refusing
 * to run on the Swing event thread and returning false when no lease is granted. The bytes go to a
 * uniquely named sibling temp file, which is closed and then moved onto the leased path. For the
 * main image the move replaces any existing file, atomically where the filesystem allows;
 * otherwise the move needs the target to be absent. The finally block always deletes any leftover
 * temp and closes the lease, attaching cleanup errors to the primary failure, throwing them when
 * nothing was published, or only logging them after a successful publish.
 */
package com.calnera.bookmap.pipper.imageedit;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.UUID;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import lombok.SneakyThrows;

/** Persists raster frames off the Swing event thread. */
public final class CaptureSaver {
    private CaptureSaver() {
    }

    /**
     * Streams an image as PNG to a temporary file, closes it, then publishes it.
     * Must not be called on the event dispatch thread.
     */
    @SneakyThrows
    public static boolean save(BufferedImage image, Path png, boolean main, Consumer<String> log) {
        if (SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Capture worker required");
        }
        ImageEditStore.EditSession lock = ImageEditStore.acquireSession(png, main);
        // With no lease granted, nothing is written and the caller gets false.
        if (lock == null) {
            return false;
        }
        // A random suffix plus CREATE_NEW means the temp file never overwrites an existing file.
        Path temp = lock.imagePath.resolveSibling(lock.imagePath.getFileName()
                + ".capture-part-" + UUID.randomUUID());
        boolean created = false;
        boolean committed = false;
        Throwable primary = null;
        try {
            try (OutputStream output = Files.newOutputStream(
                    temp, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
                // Set just after the open succeeds, so the finally block deletes only a file this
                // call created.
                created = true;
                // ImageIO.write returns false when no PNG writer accepts the image.
                if (!ImageIO.write(image, "png", output)) {
                    throw new IOException("No PNG writer");
                }
            }
            // An interrupt is checked after writing and before publishing, so a stopped worker
            // leaves the target untouched.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("Capture storage stopped");
            }
            if (main) {
                try {
                    Files.move(temp, lock.imagePath, StandardCopyOption.ATOMIC_MOVE,
                            StandardCopyOption.REPLACE_EXISTING);
                } catch (AtomicMoveNotSupportedException ignored) {
                    // Some filesystems cannot replace atomically. The temporary file was
                    // fully written and closed before this fallback.
                    Files.move(temp, lock.imagePath, StandardCopyOption.REPLACE_EXISTING);
                }
            } else {
                // Without REPLACE_EXISTING, this move fails if the target already exists.
                Files.move(temp, lock.imagePath);
            }
            committed = true;
            return true;
        } catch (Throwable t) {
            // The failure is kept so cleanup errors can be attached to it; @SneakyThrows lets
            // checked exceptions pass through undeclared.
            primary = t;
            throw t;
        } finally {
            IOException cleanup = null;
            if (created) {
                try {
                    // After a successful move the temp no longer exists, so this is a no-op.
                    Files.deleteIfExists(temp);
                } catch (IOException ex) {
                    cleanup = ex;
                }
            }
            try {
                // The lease is released on every path, success or failure.
                lock.close();
            } catch (IOException ex) {
                if (cleanup == null) {
                    cleanup = ex;
                } else {
                    cleanup.addSuppressed(ex);
                }
            }
            if (cleanup != null) {
                if (primary != null) {
                    primary.addSuppressed(cleanup);
                } else if (!committed) {
                    throw cleanup;
                } else {
                    try {
                        if (log != null) {
                            // An undeletable temp/lock must not mask a successful publish.
                            log.accept("Capture saved; temporary file or lease cleanup needs attention.");
                        }
                    } catch (Throwable logFailure) {
                        // Logging is advisory and cannot abort save cleanup.
                    }
                }
            }
        }
    }
}

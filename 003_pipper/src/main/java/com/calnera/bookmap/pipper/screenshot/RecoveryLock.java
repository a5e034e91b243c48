/*
 * Holds an exclusive file lock on "<index file name>.image-lock" beside the recovery index so only
 * one image change uses the recovery list at a time. acquire must run off the UI thread and
 * returns an open channel with its lock; close releases both.
 */
package com.calnera.bookmap.pipper.screenshot;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

final class RecoveryLock implements AutoCloseable {

    private final FileChannel channel;
    private final FileLock lock;

    private RecoveryLock(FileChannel channel, FileLock lock) {
        this.channel = channel;
        this.lock = lock;
    }

    static RecoveryLock acquire(Path indexPath) throws IOException {
        RecycleBin.ensureOffUiThread();
        Path source = indexPath.toAbsolutePath().normalize();
        Path parent = source.getParent();
        Files.createDirectories(parent);
        // The parent must equal its real path, which rejects a folder reached through a link.
        if (!parent.toRealPath().equals(parent)) {
            throw new IOException("The image recovery folder changed");
        }
        Path lockPath = parent.resolve(indexPath.getFileName() + ".image-lock");
        if (Files.isSymbolicLink(lockPath)) {
            throw new IOException("The image recovery lock path is invalid");
        }
        FileChannel channel = FileChannel.open(lockPath,
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        try {
            // tryLock returns null when another process holds the lock and throws
            // OverlappingFileLockException when this JVM does. Both become the same IOException,
            // and the channel is closed before it propagates.
            FileLock exclusive = channel.tryLock();
            if (exclusive == null) {
                throw new IOException("Another image change is using the recovery list");
            }
            return new RecoveryLock(channel, exclusive);
        } catch (OverlappingFileLockException busy) {
            channel.close();
            throw new IOException("Another image change is using the recovery list", busy);
        } catch (IOException failure) {
            channel.close();
            throw failure;
        }
    }

    @Override
    public void close() throws IOException {
        try {
            // The channel is closed in finally, so it is closed even when releasing the lock
            // fails.
            lock.release();
        } finally {
            channel.close();
        }
    }
}

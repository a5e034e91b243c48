package com.calnera.bookmap.pipper.playbook;

import com.calnera.bookmap.pipper.capture.CaptureManager;
import com.calnera.bookmap.pipper.capture.GifImages;
import com.calnera.bookmap.pipper.imageedit.CaptureSaver;
import com.calnera.bookmap.pipper.imageedit.ImageCopies;
import java.awt.RenderingHints;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * Owns the playbook picture folder: naming and adding pictures from a file or the clipboard,
 * loading previews on a background lane, and handing superseded imports to the cleaner.
 * Preview sources are read through {@code resolver}.
 */
public final class PlaybookImages implements AutoCloseable {
    /** Name of the playbook picture folder. */
    public static final String PLAYBOOK_DIR = "playbook";

    @FunctionalInterface
    public interface PathResolver {
        /** Returns a readable path for {@code source}. */
        Path resolve(Path source) throws IOException;
    }

    /** Prepares the editable-copy handle for an imported source file. */
    @FunctionalInterface
    public interface AdmissionProvider {
        CaptureManager.EditableImageCopy prepare(Path source) throws IOException, NoSuchAlgorithmException;
    }
    /** Cleans up a staged image that is no longer wanted, reporting the outcome. */
    @FunctionalInterface
    public interface StagingCleaner {
        void cleanup(Path staged, java.util.function.Consumer<String> outcome);
    }

    private final Supplier<Path> playbookPath;
    private final PathResolver resolver;
    private final AdmissionProvider admission;
    private final StagingCleaner cleaner;
    /**
     * Preview loads only; imports use their own thread.
     */
    private final SerialRunner loader = new SerialRunner("pipper-playbook-load");
    private volatile Thread importThread;
    private volatile boolean closed;
    /**
     * Bumped by each import, by cancelPending and by close. An import whose captured value no
     * longer matches discards its result.
     */
    private volatile long generation;

    public PlaybookImages(Supplier<Path> playbookPath) {
        this(playbookPath, p -> p);
    }

    public PlaybookImages(Supplier<Path> playbookPath, PathResolver resolver) {
        // The default cleaner never deletes anything; it only reports that the image was retained.
        this(playbookPath, resolver, ImageCopies::openSource,
                (p, done) -> done.accept("The image was retained because its saved links could not be checked."));
    }

    public PlaybookImages(Supplier<Path> playbookPath, PathResolver resolver, AdmissionProvider admission,
            StagingCleaner cleaner) {
        this.playbookPath = Objects.requireNonNull(playbookPath);
        this.resolver = Objects.requireNonNull(resolver);
        this.admission = Objects.requireNonNull(admission);
        this.cleaner = Objects.requireNonNull(cleaner);
    }

    public Path playbookDir() {
        Path data = playbookPath.get();
        // Absolute and normalized and ending in "playbook", so paths built by imagePath pass
        // validatePlaybookImage.
        return data == null ? null : data.resolve(PLAYBOOK_DIR).toAbsolutePath().normalize();
    }

    /**
     * Pure naming rule for a new picture: {@code setup-<letters>-<time36>.png} under
     * the playbook folder.
     */
    static Path imagePath(Path playbookDir, String setup, long timeMs) {
        // Keeps only ASCII letters and digits. Example: setup "Break & Retest" at 1000 ms gives
        // "setup-BreakRetest-rs.png".
        String stem = setup == null ? "" : setup.replaceAll("[^A-Za-z0-9]", "");
        if (stem.isEmpty()) stem = "x";
        return playbookDir.resolve("setup-" + stem + "-" + Long.toString(timeMs, 36) + ".png");
    }

    /** Completion callback with the stored path or an error message. */
    public interface ImportCallback {
        void done(String absolutePath, String errorMessage);
    }

    /**
     * Copies a chosen image file into the playbook folder, naming it for {@code setup}, and
     * reports the stored path. Disk work runs off the EDT.
     */
    public void addFromFile(String setup, Path source, ImportCallback callback) {
        startImport(setup, callback, () -> loadImage(source));
    }

    /**
     * Saves an image — or a single copied image file — from the system clipboard into the
     * playbook folder. Disk work runs off the EDT.
     */
    public void addFromClipboard(String setup, Transferable transferable, ImportCallback callback) {
        startImport(setup, callback, () -> {
            if (transferable == null) {
                throw new IOException("The clipboard holds no image");
            }
            if (transferable.isDataFlavorSupported(DataFlavor.imageFlavor)) {
                // Clipboard pictures get no copy handle, and flushOnClose is false, so the image
                // is not flushed when the import ends.
                return new LoadedImage(CaptureManager.toBufferedImage(
                        transferable.getTransferData(DataFlavor.imageFlavor)), null, false);
            }
            if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                // A single copied file is imported like a chosen file.
                @SuppressWarnings("unchecked")
                List<java.io.File> files = (List<java.io.File>) transferable
                        .getTransferData(DataFlavor.javaFileListFlavor);
                // The instanceof guards the unchecked list contents. More than one copied file is
                // refused.
                if (files != null && files.size() == 1 && files.get(0) instanceof java.io.File) {
                    return loadImage(files.get(0).toPath());
                }
            }
            throw new IOException("The clipboard holds no image");
        });
    }

    private LoadedImage loadImage(Path source) throws IOException, NoSuchAlgorithmException {
        // Checked before admission, so a refused GIF never opens a copy handle.
        if (GifImages.isAnimated(source)) {
            // Animated GIFs are refused; this import stores a single still picture.
            throw new IOException("Use an Example GIF to keep its animation; this setup image import creates a still picture");
        }
        CaptureManager.EditableImageCopy handle = admission.prepare(source);
        if (handle == null) throw new IOException("Image import admission is unavailable");
        try {
            return new LoadedImage(CaptureManager.readImage(source), handle, true);
        } catch (Exception | Error expected) {
            try {
                handle.close();
            } catch (Exception | Error failure) {
                // The handle is closed before the read failure is rethrown. A close failure is
                // attached as suppressed, unless it is the same object, which cannot suppress
                // itself.
                if (failure != expected) expected.addSuppressed(failure);
            }
            throw expected;
        }
    }

    /** Hex SHA-256 of the file's contents. */
    private static String sha256(Path file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (java.io.InputStream in = Files.newInputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) >= 0;) {
                if (n > 0) digest.update(buffer, 0, n);
            }
        }
        StringBuilder hex = new StringBuilder();
        // Two lowercase hex digits per byte: 64 characters for SHA-256.
        for (byte b : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
        return hex.toString();
    }

    private static final class LoadedImage implements AutoCloseable {
        final BufferedImage image;
        final CaptureManager.EditableImageCopy handle;
        final boolean flushOnClose;

        LoadedImage(BufferedImage image, CaptureManager.EditableImageCopy handle, boolean flushOnClose) {
            this.image = image;
            this.handle = handle;
            this.flushOnClose = flushOnClose;
        }

        @Override public void close() {
            try {
                if (handle != null) handle.close();
            } finally {
                // Images decoded by this import are flushed when it ends.
                if (flushOnClose && image != null) image.flush();
            }
        }
    }

    private interface ImageSource {
        LoadedImage read() throws UnsupportedFlavorException, IOException, NoSuchAlgorithmException;
    }

    /**
     * Synchronized so checking for and starting the single import thread is atomic. A refused call
     * is answered at once on the caller's thread.
     */
    private synchronized void startImport(String setup, ImportCallback callback, ImageSource source) {
        if (closed) {
            callback.done(null, "Pipper is closing");
            return;
        }
        Thread current = importThread;
        if (current != null && current.isAlive()) {
            callback.done(null, "An image is still being added");
            return;
        }
        long mine = ++generation;
        Thread thread = new Thread(() -> {
            String result = null;
            String failure = null;
            try {
                Path dir = playbookDir();
                if (dir == null) throw new IOException("The screenshots folder is unavailable");
                Files.createDirectories(dir);
                try (LoadedImage staged = source.read()) {
                    BufferedImage copy = staged.image;
                    if (copy == null) throw new IOException("Unsupported image");
                    // Checked after decoding and before writing, so a canceled import leaves no
                    // file.
                    if (closed || mine != generation || Thread.currentThread().isInterrupted()) {
                        throw new IOException("Image import was canceled");
                    }
                    // The name has millisecond precision, so two imports for the same setup stem
                    // within one millisecond would collide.
                    Path target = imagePath(dir, setup, System.currentTimeMillis());
                    // An existing file of the same name is never overwritten.
                    if (Files.exists(target, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                        throw new IOException("Try again in a moment");
                    }
                    if (!CaptureSaver.save(copy, target, false, null)) {
                        throw new IOException("The new image name is occupied or busy; try again");
                    }
                    if (staged.handle != null) {
                        // The rollback step deletes the new file only while its hash still matches.
                        String original = staged.handle.tracksOriginal() ? sha256(target) : null;
                        try {
                            // The rollback deletes the file only if it is still a regular file
                            // with the same hash; otherwise it throws and the file is kept.
                            staged.handle.stage(target, copy, () -> {
                                if (original != null && Files.isRegularFile(target,
                                        java.nio.file.LinkOption.NOFOLLOW_LINKS)
                                        && original.equals(sha256(target))) {
                                    Files.delete(target);
                                } else {
                                    throw new IOException("The new image changed and was retained");
                                }
                            });
                        } catch (Exception | Error expected) {
                            throw new IOException("The image copy was not linked. Any unverified staging was preserved at "
                                    + target + "; the source is unchanged.", expected);
                        }
                    }
                    result = target.toString();
                }
            } catch (Throwable error) {
                String message = error.getMessage();
                failure = message != null && !message.trim().isEmpty() ? message : "Image could not be opened";
            }
            // A superseded import never calls back; a file it already wrote goes to the cleaner.
            if (closed || mine != generation) {
                if (result != null) cleanupStaged(Path.of(result));
                return;
            }
            try {
                // The callback runs on the import thread, not the EDT.
                callback.done(result, failure);
            } catch (Throwable ignored) {
                // Callback failures are ignored.
            }
        }, "pipper-playbook-image");
        thread.setDaemon(true);
        importThread = thread;
        thread.start();
    }

    /** Returns a hint that images are removed through the shared Recently deleted transaction. */
    public String removalHint(String path) {
        if (path == null) return null;
        return "Use the shared Recently deleted transaction to remove this image.";
    }

    private void cleanupStaged(Path staged) {
        // Cleanup is posted to the EDT.
        javax.swing.SwingUtilities.invokeLater(() -> {
            try {
                cleaner.cleanup(staged, outcome -> {});
            } catch (Throwable ignored) {
                // Cleanup failures are ignored.
            }
        });
    }

    /** Preview result: the decoded image, or an error message, never both. */
    public interface LoadCallback {
        void loaded(BufferedImage preview, String error);
    }

    public static final String FILE_NOT_FOUND_MESSAGE = "Image file not found.";

    /**
     * Decodes {@code source} off the EDT and scales it to at most {@code maxWidth} pixels
     * wide (at least 64). Decode failures arrive as {@link LoadCallback#loaded}'s error
     * argument; a missing file is reported with {@link #FILE_NOT_FOUND_MESSAGE}. The callback
     * runs only while this request is still the newest and the images are not closed.
     */
    public void loadPreview(String source, int maxWidth, LoadCallback callback) {
        if (closed) return;
        loader.schedule(current -> {
            BufferedImage preview = null;
            String error = null;
            try {
                Path path = Paths.get(source);
                // Checks the original path before resolving it; a missing or non-regular file
                // reports FILE_NOT_FOUND_MESSAGE.
                if (!Files.isRegularFile(path)) throw new java.io.FileNotFoundException();
                preview = scaleToWidth(CaptureManager.readImage(resolver.resolve(path)), Math.max(64, maxWidth));
            } catch (java.io.FileNotFoundException | InvalidPathException e) {
                error = FILE_NOT_FOUND_MESSAGE;
            } catch (Throwable t) {
                String message = t.getMessage();
                error = message != null && !message.trim().isEmpty() ? message : "Image could not be opened";
            }
            // Stale results are dropped. The callback runs on the loader thread.
            if (closed || !current.getAsBoolean()) return;
            try {
                callback.loaded(preview, error);
            } catch (Throwable ignored) {
                // Callback failures are ignored.
            }
        });
    }

    /** Bilinear scale to {@code maxWidth}; returns the source unchanged when it is not wider. */
    static BufferedImage scaleToWidth(BufferedImage source, int maxWidth) {
        if (source == null || source.getWidth() <= maxWidth) return source;
        // Keeps the aspect ratio and is at least 1. Example: 1000x500 scaled to 400 gives a height
        // of 200.
        int height = Math.max(1, (int) Math.round(
                source.getHeight() * (maxWidth / (double) source.getWidth())));
        // Scaled output is always ARGB, whatever the source type.
        BufferedImage out = new BufferedImage(maxWidth, height, BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = out.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(source, 0, 0, maxWidth, height, null);
        } finally {
            g.dispose();
        }
        return out;
    }

    public boolean isImporting() {
        Thread current = importThread;
        return current != null && current.isAlive();
    }

    @Override
    public void close() {
        closed = true;
        // Makes a running import discard its result and hand any written file to the cleaner.
        generation++;
        loader.close();
        Thread importer = importThread;
        // Skips the wait when called from the import thread itself, which would otherwise wait on
        // itself.
        if (importer != null && importer != Thread.currentThread()) {
            importer.interrupt();
            // Wait up to two seconds for the import thread to finish.
            try {
                importer.join(2_000);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void cancelPending() {
        // Does not interrupt. A running import finishes, but it skips the callback and its file
        // goes to the cleaner.
        generation++;
    }

}

/*
 * Creates copies of a leased image, carrying any saved crop and annotations over to each copy.
 * openCopySession checks the source's edit folder and returns a CopySession that holds the source
 * lease. Each stage call on that session renders the saved edit for one destination and saves it
 * under that destination's own lease. saveImageCopy runs one such stage inside try-with-resources.
 * createEditableCopy copies the leased file to a new path and saves a given edit there, while
 * openSource returns a handle for a source without saved edits that only re-verifies the source
 * when staged. Every public entry point, stage and close refuses to run on the Swing event
 * dispatch thread.
 */
package com.calnera.bookmap.pipper.imageedit;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.UUID;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

import com.calnera.bookmap.pipper.capture.CaptureManager;

/** Copy and editable-copy writers that work under a source image lease. */
public final class ImageCopies {
    private ImageCopies() {}

    /**
     * Opens a copy transaction that keeps the source image lease until it is closed.
     * A source with unfinished save files is refused.
     */
    public static CopySession openCopySession(Path image, long maxPixels, Consumer<String> reporter)
            throws IOException {
        requireWorkerThread();
        // A negative budget is refused, but zero passes this check and is later handed to the
        // memory planner as the lease figure.
        if (image == null || maxPixels < 0) throw new IOException("Image copy input is unavailable");
        ImageEditStore.EditSession lease = ImageEditStore.openEditSession(image);
        // ready becomes true only once the CopySession owns the lease. Until then the finally
        // block closes the lease, so any failure below releases the source.
        boolean ready = false;
        Throwable error = null;
        try {
            // This runs before any state is read, so a source with a half-finished save is refused
            // even when current.json is present.
            checkNoPendingFiles(lease.editDir);
            ImageEditStore.SaveState state = null;
            // When saved edits exist, their state becomes the session's expectedSource. Without
            // current.json the session has no expectedSource, and its stage calls return false.
            if (Files.exists(lease.editDir.resolve("current.json"), LinkOption.NOFOLLOW_LINKS)) {
                state = ImageEditStore.describeSavedState(lease, null);
                ImageEditStore.listRecoveryFiles(lease);
                // Budget for two copies of the saved document plus a small margin.
                long payload = ImageEditStore.documentByteSize(state.document);
                // For example, a 1,000-byte document gives 2 × 1,000 + 256 = 2,256 bytes.
                // multiplyExact and addExact throw ArithmeticException instead of wrapping on
                // overflow.
                long nominalSnapshot = Math.addExact(
                        Math.multiplyExact(payload, 2), 256L);
                // The returned plan is discarded. The call only runs planEditMemory, with
                // maxPixels as the lease figure, before the session is handed out.
                buildCopyParams(ImageEditor.readHeader(lease.imagePath), state.document,
                        maxPixels, nominalSnapshot);
            } else {
                // With no current.json, a leftover previous.json still blocks the copy, and
                // checkFolderEmpty refuses any entry other than .lock.
                if (Files.exists(lease.editDir.resolve("previous.json"), LinkOption.NOFOLLOW_LINKS))
                    throw new IOException("Recover the saved image before linking a copy");
                checkFolderEmpty(lease.editDir);
            }
            CopySession session = new CopySession(lease, state, maxPixels, reporter);
            ready = true;
            return session;
        } catch (Exception | Error failure) {
            error = failure;
            // The failure is recorded so that a lease-close error can be attached to it. The
            // rethrow still surfaces only IOException or unchecked types.
            throw failure;
        } finally {
            if (!ready) {
                try {
                    lease.close();
                } catch (Exception cleanup) {
                    // A close error with no earlier failure is thrown. Otherwise it is attached as
                    // suppressed, so the original cause reaches the caller.
                    if (error == null) throw cleanup;
                    error.addSuppressed(cleanup);
                }
            }
        }
    }

    /**
     * Opens a source for copying without edits. A source with saved edits is refused,
     * and so is one that was replaced or changed after opening.
     */
    public static CaptureManager.EditableImageCopy openSource(Path raw) throws IOException {
        requireWorkerThread();
        // A symbolic link is refused before toRealPath resolves the path, and that real path is
        // what later stage calls compare against.
        if (raw == null || Files.isSymbolicLink(raw))
            throw new IOException("Image source is unavailable");
        Path source = raw.toRealPath();
        // The sibling edit folder is the file name plus .pipper-edit; for example, shot.png pairs
        // with shot.png.pipper-edit. If that folder exists, the source is refused.
        Path pending = source.resolveSibling(source.getFileName() + ".pipper-edit");
        if (Files.exists(pending, LinkOption.NOFOLLOW_LINKS))
            throw new IOException("The source now has saved edits; select it again to copy them");
        // The digest is taken at open time with the same byte limit that stage uses, so any
        // content change in between makes the two strings differ.
        String opened = ImageEditStore.digestFile(source, 33554432L);
        return new CaptureManager.EditableImageCopy() {
            private boolean closed;
            @Override
            public boolean stage(Path destination, BufferedImage preview, CaptureManager.Rollback selection)
                    throws IOException {
                requireWorkerThread();
                // Each stage re-resolves raw and re-hashes the source. A moved link, a new
                // symbolic link, changed bytes or a newly created edit folder all raise this
                // error, as do a closed handle and a null preview.
                if (closed || preview == null || !source.equals(raw.toRealPath()) || Files.isSymbolicLink(raw)
                        || !opened.equals(ImageEditStore.digestFile(source, 33554432L))
                        || Files.exists(pending, LinkOption.NOFOLLOW_LINKS))
                    throw new IOException("The source image changed while its copy was opened; select it again");
                // Once the checks pass, false is returned without writing anything to the
                // destination.
                return false;
            }
            @Override public void close() { requireWorkerThread(); closed = true; }
        };
    }

    /** Opens a copy session, stages one destination and closes the session again. */
    public static boolean saveImageCopy(Path raw, Path destination, BufferedImage source,
            long maxPixels, Consumer<String> reporter) throws IOException {
        // The session, and with it the source lease, is closed whether stageUnchecked returns or
        // throws.
        try (CopySession session = openCopySession(raw, maxPixels, reporter)) {
            return session.stageUnchecked(destination, source);
        }
    }

    /**
     * Copies the source image to a new file and saves the edit as that copy's editable state.
     * The destination must not be the source, lie inside its edit folder, or exist yet.
     */
    public static Path createEditableCopy(ImageEditStore.EditSession lease,
                                          ImageEditStore.SaveState expectedSource,
                                          AnnotatedImage edit,
                                          Path requestedTarget,
                                          long leaseBudgetBytes,
                                          long otherEncodeLeaseBytes) throws IOException {
        requireWorkerThread();
        if (lease == null || expectedSource == null || edit == null || requestedTarget == null)
            throw new IOException("Editable copy is unavailable");
        // The path is normalized but not resolved through links, so /work/a/../b.png is compared
        // as /work/b.png.
        Path target = requestedTarget.toAbsolutePath().normalize();
        // This refuses the source itself, anything under its edit folder, an existing file, and a
        // target whose own .pipper-edit folder already exists.
        if (target.equals(lease.imagePath) || target.startsWith(lease.editDir)
                || Files.exists(target, LinkOption.NOFOLLOW_LINKS)
                || Files.exists(target.resolveSibling(target.getFileName() + ".pipper-edit"),
                LinkOption.NOFOLLOW_LINKS))
            throw new IOException("Choose a separate new editable image filename");
        checkNoPendingFiles(lease.editDir);
        // The current digest must equal the caller's expected one, and the edit's imageId and
        // sha256 must match the saved document. An edit made against an older save is therefore
        // refused before any file is created.
        ImageEditStore.SaveState current = ImageEditStore.describeSavedState(lease, edit.imageId);
        if (!current.digest.equals(expectedSource.digest)
                || !edit.imageId.equals(current.document.imageId) || !edit.sha256.equals(current.document.sha256))
            throw new IOException("The image changed; reopen it before saving a copy");
        ImageEditor.ImageHeader header = ImageEditor.readHeader(lease.imagePath);
        Runtime runtime = Runtime.getRuntime();
        // Check the memory plan before anything is copied.
        ImageEditor.planEditMemory(header, edit.getCrop(), leaseBudgetBytes,
                ImageEditStore.documentByteSize(edit), otherEncodeLeaseBytes,
                runtime.maxMemory(), runtime.totalMemory() - runtime.freeMemory());
        // These flags choose the error message in the catch. copied means this call created the
        // target file; complete means saveEdits returned.
        boolean copied = false;
        boolean complete = false;
        try {
            // Without REPLACE_EXISTING, Files.copy throws if the target appeared after the check
            // above, so an existing file is never overwritten.
            Files.copy(lease.imagePath, target);
            copied = true;
            // This takes a separate lease on the new file. Closing it at the end of the block can
            // still fail after the save, which is why the catch tests complete first.
            try (ImageEditStore.EditSession copyLease = ImageEditStore.openEditSession(target)) {
                checkFolderEmpty(copyLease.editDir);
                // A fresh random name gives the copy's document its own identity. The digest must
                // read missing, so no saved state exists yet, and the sha256 must equal the
                // edit's, because the file was just copied from the source.
                ImageEditStore.SaveState copyExpected =
                        ImageEditStore.describeSavedState(copyLease, UUID.randomUUID().toString());
                if (!"missing".equals(copyExpected.digest)
                        || !edit.sha256.equals(copyExpected.document.sha256))
                    throw new IOException("The editable copy source changed");
                // The copy's edit takes the new document's identity and dimensions together with
                // the original edit's crop and annotations.
                AnnotatedImage copyEdit = new AnnotatedImage(copyExpected.document.imageId,
                        copyExpected.document.sha256, copyExpected.document.width,
                        copyExpected.document.height, edit.getCrop(), edit.annotations);
                // The memory is planned again with the copy's own document size. Unlike the
                // earlier plan, this one is used for rendering and saving.
                ImageEditor.EditMemoryPlan plan = ImageEditor.planEditMemory(header, copyEdit.getCrop(),
                        leaseBudgetBytes, ImageEditStore.documentByteSize(copyEdit),
                        otherEncodeLeaseBytes, runtime.maxMemory(),
                        runtime.totalMemory() - runtime.freeMemory());
                BufferedImage source = CaptureManager.readImage(copyLease.imagePath);
                BufferedImage rendered = null;
                try {
                    rendered = ImageEditor.renderCropped(source, copyEdit, plan);
                    ImageEditStore.saveEdits(copyLease, copyExpected, copyEdit, rendered, plan);
                    complete = true;
                } finally {
                    // Both bitmaps are flushed on success and on failure; rendered stays null if
                    // renderCropped throws.
                    if (rendered != null) rendered.flush();
                    source.flush();
                }
            }
            return target;
        } catch (Exception | Error failure) {
            // There are three outcomes. Saved but a later step such as lease close failed: a
            // wrapped error names the target. Nothing was copied and no target exists: the
            // original failure is rethrown. Otherwise the partial copy stays in place and its path
            // is reported.
            if (complete) throw new IOException("Editable copy was saved at " + target
                    + ", but lease cleanup needs attention.", failure);
            if (!copied && !Files.exists(target, LinkOption.NOFOLLOW_LINKS)) throw failure;
            throw new IOException("Editable copy was not completed. Its original and any editing files were retained at "
                    + target + " for recovery.", failure);
        }
    }

    /**
     * Keeps the source image lease open while copies of it are staged.
     */
    public static final class CopySession implements CaptureManager.EditableImageCopy {
        /**
         * The source lease is held for the session's whole life and is released only by close.
         */
        private final ImageEditStore.EditSession lease;
        /**
         * This is the source's saved state, or null when the source had no current.json; null
         * makes stage return false without writing.
         */
        private final ImageEditStore.SaveState expectedSource;
        /**
         * This is the maxPixels passed to openCopySession; stage adds the source bitmap's memory
         * estimate to it to form the lease budget.
         */
        private final long focusedPixels;
        private final Consumer<String> reporter;
        /**
         * close sets this flag, after which stage refuses to run.
         */
        private boolean closed;

        private CopySession(ImageEditStore.EditSession lease,
                            ImageEditStore.SaveState expectedSource, long focusedPixels,
                            Consumer<String> reporter) {
            this.lease = lease;
            this.expectedSource = expectedSource;
            this.focusedPixels = focusedPixels;
            this.reporter = reporter;
        }

        /** True when the source has saved edits that copies carry over. */
        @Override
        public boolean tracksOriginal() {
            requireWorkerThread();
            return expectedSource != null;
        }

        @Override
        public boolean stage(Path destination, BufferedImage source,
                             CaptureManager.Rollback primarySelection) throws IOException {
            requireWorkerThread();
            if (closed || destination == null || source == null)
                throw new IOException("Image copy session is unavailable");
            // toRealPath requires the destination to exist. A destination that resolves to the
            // leased image is refused before any lease on it is taken.
            if (lease.imagePath.equals(destination.toRealPath()))
                throw new IOException("Choose a different image copy destination");
            // Without saved source edits there is nothing to carry over, so the destination is
            // left alone and false is returned.
            if (expectedSource == null) return false;
            ImageEditStore.EditSession destinationLease = null; ImageEditStore.SaveState destinationState = null;
            // committed marks that saveEdits returned. After that point failures are reported
            // instead of undoing the destination.
            BufferedImage edited = null; Throwable failure = null; boolean committed = false;
            try {
                destinationLease = ImageEditStore.openEditSession(destination);
                checkFolderEmpty(destinationLease.editDir);
                // The destination's edit folder must hold nothing but .lock, and its digest must
                // read missing, meaning it has no saved state.
                destinationState = ImageEditStore.describeSavedState(destinationLease, UUID.randomUUID().toString());
                if (!"missing".equals(destinationState.digest))
                    throw new IOException("The destination already has saved edits");
                // The bitmap must match both the saved source size and the destination's size; for
                // example, a 1920×1080 bitmap against a 1280×720 destination is refused.
                if (source.getWidth() != expectedSource.document.width
                        || source.getHeight() != expectedSource.document.height
                        || source.getWidth() != destinationState.document.width
                        || source.getHeight() != destinationState.document.height)
                    throw new IOException("The original image changed before its editable copy could be prepared");
                // Carry the source's crop and annotations over to the destination's identity.
                AnnotatedImage copyEdit = new AnnotatedImage(destinationState.document.imageId,
                        destinationState.document.sha256, destinationState.document.width,
                        destinationState.document.height, expectedSource.document.getCrop(),
                        expectedSource.document.annotations);
                // The document budget covers both the copy's and the source's documents, and
                // addExact throws on overflow.
                long document = Math.addExact(ImageEditStore.documentByteSize(copyEdit),
                        ImageEditStore.documentByteSize(expectedSource.document));
                // If estimateMemory returns E for the bitmap, the budget is focusedPixels + E, so
                // a session opened with maxPixels 0 plans with E alone.
                long leaseBudget = Math.addExact(focusedPixels, ImageEditor.estimateMemory(source));
                ImageEditor.EditMemoryPlan plan = buildCopyParams(
                        ImageEditor.readHeader(destinationLease.imagePath), copyEdit, leaseBudget, document);
                edited = ImageEditor.renderCropped(source, copyEdit, plan);
                ImageEditStore.SaveResult result = ImageEditStore.saveEdits(
                        destinationLease, destinationState, copyEdit, edited, plan);
                committed = true;
                // A stale save still counts as success; only a status message is sent.
                if (result.stale) reportQuietly(reporter, "The editable copy was saved; pending cleanup is retained for recovery.");
                return true;
            } catch (Exception | Error exception) {
                failure = exception;
                // Undo the unfinished destination edit and drop its selection.
                if (!committed && destinationLease != null && destinationState != null) {
                    try {
                        // The caller's selection is discarded only when cancelNewCopy returns
                        // true. A failure during this cleanup is attached to the original
                        // exception.
                        if (ImageEditStore.cancelNewCopy(destinationLease, destinationState) && primarySelection != null)
                            primarySelection.discard();
                    } catch (Exception cleanup) { exception.addSuppressed(cleanup); }
                }
                throw exception;
            } finally {
                if (edited != null) edited.flush();
                if (destinationLease != null) {
                    try {
                        destinationLease.close();
                    } catch (Exception cleanup) {
                        // A close failure is folded into an earlier failure, reported after a
                        // committed save, and thrown otherwise.
                        if (failure != null) failure.addSuppressed(cleanup);
                        else if (committed) reportQuietly(reporter, "The editable copy was saved; lease cleanup: " + cleanup.getMessage());
                        else throw cleanup;
                    }
                }
            }
        }

        @Override
        public void close() {
            requireWorkerThread();
            // Repeated calls do nothing. A lease release failure goes to the reporter instead of
            // being thrown.
            if (closed) return;
            closed = true;
            try {
                lease.close();
            } catch (Exception cleanup) {
                reportQuietly(reporter, "Source image lease cleanup: " + cleanup.getMessage());
            }
        }
    }

    private static ImageEditor.EditMemoryPlan buildCopyParams(
            ImageEditor.ImageHeader header, AnnotatedImage edit,
            long focusedLease, long documentBytes) {
        Runtime runtime = Runtime.getRuntime();
        // Other encode lease bytes are always 0 here, and used heap is counted as totalMemory
        // minus freeMemory.
        return ImageEditor.planEditMemory(header, edit.getCrop(), focusedLease, documentBytes, 0,
                runtime.maxMemory(), runtime.totalMemory() - runtime.freeMemory());
    }

    private static void checkNoPendingFiles(Path directory) throws IOException {
        // Refuse while any unfinished save files remain.
        for (String name : new String[] { "pending.json", "retirement.jsonl", "cleanup.json", "recycle-admission.json" }) {
            // Any one of these four names in the folder blocks the operation. NOFOLLOW_LINKS means
            // a symbolic link with that name also counts.
            if (Files.exists(directory.resolve(name), LinkOption.NOFOLLOW_LINKS))
                throw new IOException("Recover the saved image before linking a copy");
        }
    }

    private static void checkFolderEmpty(Path directory) throws IOException {
        // The directory stream is closed in all cases. An empty folder, or one holding only .lock,
        // passes.
        try (var files = Files.list(directory)) {
            if (files.anyMatch(path -> !".lock".equals(path.getFileName().toString())))
                throw new IOException("The image folder contains existing or unknown image data");
        }
    }

    private static void requireWorkerThread() {
        // Every public entry point and session method calls this first, and it throws unchecked,
        // so a call from the event dispatch thread fails before any file is touched.
        if (SwingUtilities.isEventDispatchThread()) throw new IllegalStateException("Image worker required");
    }

    /** Reports a status message, ignoring any failure of the reporter itself. */
    private static void reportQuietly(Consumer<String> reporter, String message) {
        if (reporter == null) return;
        // Throwable is caught so that a faulty reporter cannot replace the outcome it was told
        // about, such as a committed save.
        try { reporter.accept(message); } catch (Throwable ignored) { }
    }
}
